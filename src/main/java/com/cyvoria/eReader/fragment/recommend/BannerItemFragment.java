/*
 * Shows one banner image in a pager page and, for banners of type "0", opens the banner's link in
 * an in-app web page fragment when it is tapped. onCreateView reads the argument bundle: "extra"
 * picks the analytics category and where type comes from (from the arguments when it contains
 * "mission", a fixed "0" when it contains "home"). onViewCreated then loads pic_url into the image
 * view. A tap that passes the demo and network checks is logged to analytics and to the banner
 * log.
 */
package com.cyvoria.eReader.fragment.recommend;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.setting.OfficialWebsiteFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.imageloader.ShePicasso;

public class BannerItemFragment extends BaseFragment {

	private static final String TAG = "BannerItemFragment";
	private ImageView bannerImg;
	private View rootView;
	private String type;
	private String pic_url;
	private String web_url;
	private String extra;
	private String bannerId;
	private String bannerTitle;
	String ga_category = "";
	String ga_action = "";

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Only a non-empty URL is loaded; the placeholder shows while loading, and fit with
		// centerCrop scales the picture to the view's measured bounds.
		if (bannerImg != null && pic_url != null && pic_url.length() > 0) {
			ShePicasso.getInstance().load(pic_url).placeholder(R.drawable.cover_white_bg).fit().centerCrop().into(bannerImg);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Bundle args = getArguments();
		// extra must be present, since contains is called on it directly; if it holds neither
		// word, ga_category stays "" and type stays null, so the banner gets no click handler.
		extra = args.getString("extra");
		// "mission" is tested first, so an extra containing both words takes this branch.
		if (extra.contains("mission")) {
			ga_category = (getString(R.string.category_recommend) + "_banner");
		} else if (extra.contains("home")) {
			ga_category = (getString(R.string.category_booklist) + "_banner");
		}
		ga_action = getActivity().getString(R.string.action_click);
		rootView = inflater.inflate(R.layout.banner_pager_item_v5, container,
				false);
		bannerImg = (ImageView) rootView.findViewById(R.id.banner_image);

		if (extra.contains("mission")) {
			type = args.getString("type", null);
			pic_url = args.getString("pic", null);
			web_url = args.getString("url", null);
			bannerId = args.getString("dataId", null);
			bannerTitle = args.getString("title", null);
		} else if (extra.contains("home")) {
			// Home banners are forced to type "0", so they are always clickable.
			type = "0";
			pic_url = args.getString("pic", null);
			web_url = args.getString("url", null);
			bannerId = args.getString("dataId", null);
			bannerTitle = args.getString("title", null);
		}

		// consume touches so they don't reach the views underneath
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});

		// Only type "0" gets a click listener; other types just show the image.
		if ("0".equals(type)) {
			bannerImg.setOnClickListener(v -> {
				
				// Returning here comes before the try, so the finally block's logging is skipped
				// as well.
				if (BuildFlag.IS_DEMO_LIMIT_ON) {
					// demo builds don't open the website
					return;
				}

				// Without a network the tap is dropped before the try, so nothing is logged.
				if (SystemManager.checkNetWorkState(getActivity()) == false) {
					return;
				}
				
				try {
					// URLUtil.isValidUrl returns false for a null or empty string, so a missing
					// "url" argument only produces the debug log.
					if (!URLUtil.isValidUrl(web_url)) {
						Log.d(TAG, "This is not a valid link: " + web_url);
					} else {						
						// The page can only be pushed through a host that implements
						// OnFragmentAction; otherwise the tap only logs.
						if (getActivity() != null && getActivity() instanceof OnFragmentAction) {
							
							OfficialWebsiteFragment officialWebsiteFragment = OfficialWebsiteFragment.newInstance("", web_url, "", false);
							((OnFragmentAction) getActivity()).addFragment(
									officialWebsiteFragment,
									R.anim.right_in, R.anim.fragment_out,
									R.anim.fragment_out, R.anim.right_out);
						}
					}

				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), "系統沒有適當的瀏覽器可以開啟這個網頁。",
							Toast.LENGTH_LONG).show();
				}finally{
					// finally runs for an invalid URL, a host that cannot push, or the caught
					// exception, so each tap that reaches the try is logged once. The banner log
					// joins id, title and URL with slashes, and missing fields appear as "null".
					HBApplication.setFirebaseLogEvent(ga_category, ga_action, bannerId, "");
					BookLogManager.getInstance().saveLogBanner(bannerId + "/" + bannerTitle + "/" + web_url);
				}
				
			});
		}
		return rootView;
	}
}
