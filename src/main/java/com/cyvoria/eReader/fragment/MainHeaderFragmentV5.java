/*
 * Builds the main screen's header bar: a title shown as text or as a remote image, a menu icon
 * chosen by page type, and buttons for downloads, search, settings and mission records. Clicks on
 * header views are mapped to a MainHeaderV5Tab and passed to the registered
 * OnMainHeaderTabListener, except the mission record button, which opens its fragment through the
 * host activity's OnFragmentAction. Two CursorLoaders feed the download count and push message
 * count into fields that the refresh methods turn into badges. From onAttach to onDetach the
 * fragment listens on the event bus, and login changes restart both loaders. Views exist only
 * after onCreateView, so setTitle and the refresh and show methods must be called after it.
 */
package com.cyvoria.eReader.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.mission.MissionRecordFragment;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.ActionEvent.ShowOperationTipsEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;

/**
 * MainHeader 顯示標題&tab按鈕 
 */
public class MainHeaderFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>{

	
	public enum TitleType{
		LIST,
		SHELF,
		MISSION,
		BLOG,
		AUDIO,
		SETTING,
	}
	
	//CursorLoader tag
	private static final int MonitorDownloadCount = 1;
	/**
	 * Loader ids; onCreateLoader and onLoadFinished switch on them to pick the query and the field
	 * that receives its count.
	 */
	private static final int MonitorPushMessageCount = 2;
	
	private boolean 
		isPad = false;
	protected View 
		rootView, download_list_btn, 
        search_btn, 
        setting_btn, 
        mission_record_btn,
        titleLayout,
        menu_layout;
    protected ImageView menu_icon;
    protected TextView menu_new_hint;
    protected ImageView title_imgV;
    protected TextView title_txtV;
	private TextView 		
		notify_download_count_TxV, 			// 主要旗標(下載
		notify_push_msg_count_TxV;          // 次要旗標(推播
	/**
	 * downloadCount and pushMessageCount keep the last value read from their loaders and are left
	 * unchanged when a cursor is empty or lacks the count column; olddownloadCount records the
	 * last positive download count.
	 */
	private int 	
		olddownloadCount = 0, 
		downloadCount = 0,
		pushMessageCount = 0;

	/**
	 * Set in onAttach and cleared in onDetach, so onClick checks it for null before use.
	 */
	OnFragmentAction onFragmentAction;
	protected OnMainHeaderTabListener mTabListener;
	protected Handler mHandler;

	private boolean isShowNotifyBtn = true, isShowSettingBtn = true;

	/**
	 * Stays null until the three-argument setTitle runs, and hasDropDownMenu returns false while
	 * it is null.
	 */
	private TitleType titleType;
	
	//==================================================================================
	// Life Cycle
	//==================================================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_main_header_v5_3, container, false);
		
		isPad = SystemManager.getInstance().isPad();
		// onLoginStatusChange posts to this handler so that the loader restarts run on the main
		// thread, whichever thread posted the event.
		mHandler = new Handler(Looper.getMainLooper());
		
		// findView must run first, because init attaches listeners to the views it looks up.
		findView();
        init();

		return rootView;
	}

	private void findView() {
		download_list_btn = rootView.findViewById(R.id.main_header_download_list_btn);
        search_btn = rootView.findViewById(R.id.main_header_search_btn);
        setting_btn = rootView.findViewById(R.id.main_header_setting_btn);
        titleLayout = rootView.findViewById(R.id.main_header_title_layout);
        menu_layout = rootView.findViewById(R.id.main_header_menu_btn);
        menu_icon = (ImageView) rootView.findViewById(R.id.main_header_menu_img);
        menu_new_hint = (TextView) rootView.findViewById(R.id.notify_new_pkg_count_TxV);
        title_txtV = (TextView) rootView.findViewById(R.id.main_header_title_txtV);
        title_imgV = (ImageView) rootView.findViewById(R.id.main_header_title_iv);
        mission_record_btn = rootView.findViewById(R.id.main_header_mission_record_btn);
        notify_download_count_TxV = (TextView) rootView.findViewById(R.id.notify_download_count_TxV);
        notify_push_msg_count_TxV = (TextView) rootView.findViewById(R.id.notify_push_msg_count_TxV);
	}
	
	private void init() {
		download_list_btn.setOnClickListener(this);
		search_btn.setOnClickListener(this);
		setting_btn.setOnClickListener(this);
		titleLayout.setOnClickListener(this);
		menu_layout.setOnClickListener(this);

        notify_download_count_TxV.setOnClickListener(this);
		
		mission_record_btn.setOnClickListener(this);

		// Only the download count loader is started here; the push message loader is first created
		// by restartLoader when a login status change arrives.
		LoaderManager.getInstance(this).initLoader(MonitorDownloadCount, null, this);
		
		setMissionRecordBtn();

		if (StaticResource.IS_ALLOW_OVERLAY) {
			// Watches the settings button for touches that arrive while another window covers the
			// screen, and only while the static warning flag is set.
			setting_btn.setOnTouchListener((v, event) -> {
				if (MainActivityV5.showScreenOverlaysWarningFlag) {

					if (BookShelfLogic.getInstance().isMotionEventWindowsObscured(event)) {
                        // Reacting only on ACTION_UP shows at most one dialog per gesture rather
                        // than one for each down and move event.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
							KollectDialogFragment hintDialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
							hintDialogFragment.setCancelable(false);
							hintDialogFragment
									.setTitle(getString(SystemManager.getInstance().isPad() ? R.string.overlays_detected_warning_pad : R.string.overlays_detected_warning_phone));
							hintDialogFragment.setLeftButton(getString(R.string.overlays_detected_warning_left_btn), view -> {
								// Clearing the static flag stops this warning for the rest of the
								// activity's use of that flag, not just for this dialog.
								MainActivityV5.showScreenOverlaysWarningFlag = false;
								hintDialogFragment.dismiss();
							});
							hintDialogFragment.setRightButton(getString(R.string.overlays_detected_warning_right_btn), view -> hintDialogFragment.dismiss());
							hintDialogFragment.show(getChildFragmentManager(), "KollectDialogFragment");
						}
					}
				}

				// Returning false leaves the event unconsumed, so the normal click still reaches
				// onClick even after the warning is shown.
				return false;
			});
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // Paired with the unregister in onDetach, so bus events are only delivered while the
        // fragment is attached.
        BusProvider.getInstance().register(this);

		try {
			onFragmentAction = (OnFragmentAction) activity;
		} catch (ClassCastException e) {
			// Fails fast with a clear message if the host activity cannot open fragments for the
			// mission button.
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentAction");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
	}
	
    @Override
    public void onClick(View v) {
    	MainHeaderV5Tab tab = null;
		// The mission button is handled apart from the tab mapping; tab stays null for it, so the
		// listener is not called.
		if (mission_record_btn == v) {
			if (!BuildFlag.IS_DEMO_LIMIT_ON) {
				if (PersonalLogic.getInstance().isExperience()){
					// In experience mode the toast appears only when the world book day check does
					// not return true.
					if((BookLogic.getInstance().checkWorldBookDayForLBSInMission(MainHeaderFragmentV5.this.getActivity(), getChildFragmentManager()) != true)){
						Activity act = MainHeaderFragmentV5.this.getActivity();
						if (act instanceof MainActivityV5) {
							((MainActivityV5)act).showToast(getResources().getString(R.string.experience_toast_no_favorite));
						}
					}
				} else if (onFragmentAction != null) {
					onFragmentAction.addFragment(new MissionRecordFragment(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
				}
			}
		}

		// Each view matches at most one of these checks, so the order of the ifs does not change
		// the chosen tab.
		if (download_list_btn == v || notify_download_count_TxV == v)
            tab = MainHeaderV5Tab.DOWNLOAD_LIST;
		if (titleLayout == v || menu_layout == v)
            tab = MainHeaderV5Tab.TITLE;
		if (search_btn == v)
            tab = MainHeaderV5Tab.SEARCH;
		// With the demo limit on, both the settings button and the mission button do nothing.
		if (!BuildFlag.IS_DEMO_LIMIT_ON) {
			if (setting_btn == v)
				tab = MainHeaderV5Tab.SETTING;
		}

        if(tab != null && mTabListener !=null){
        	mTabListener.onClickTab(tab, null);
        }
    }
    
    public interface OnMainHeaderTabListener {
    	public void onClickTab(MainHeaderV5Tab tab, Object ctrl);
    }
    
	public enum MainHeaderV5Tab{
        DOWNLOAD_LIST,
        SEARCH,
        TITLE,
        NOTIFY,
        SETTING
    }
    
	public void setOnMainHeaderTabListener(OnMainHeaderTabListener listener){
    	mTabListener = listener;
    }

	/**
	 * Always switches to the text title and hides any title image set earlier.
	 */
	public void setTitle(String title){
		title_txtV.setText(title);
		title_imgV.setVisibility(View.GONE);
		title_txtV.setVisibility(View.VISIBLE);
	}
	
	public void setTitle(String title, TitleType type, String titleImgURL){
		titleType = type;
		
		// A null or empty title keeps the previous text, so a caller can change only the type or
		// the image.
		if(title!=null && title.length()>0){
			title_txtV.setText(title);
		}
		
		switch(titleType){
		case LIST:	 menu_icon.setImageResource(R.drawable.icon_menu); break;
		case SHELF:	 menu_icon.setImageResource(R.drawable.icon_menu); break;
		case MISSION:menu_icon.setImageResource(R.drawable.hd_event); break;
		case BLOG:	 menu_icon.setImageResource(R.drawable.hd_blog); break;
		case AUDIO:	 menu_icon.setImageResource(R.drawable.hd_listen); break;
		case SETTING:menu_icon.setImageResource(R.drawable.hd_setting); break;
		}
		
		// The settings button is hidden on the settings page itself and shown for every other
		// type.
		setting_btn.setVisibility(titleType==TitleType.SETTING ? View.GONE : View.VISIBLE);

		// titleImgURL must not be null, because contains is called on it; only URLs containing
		// this host substring show an image, and any other value keeps the text title.
		if(titleImgURL.contains("ebookstore.example")){
			setTitleImage(titleImgURL);
			title_imgV.setVisibility(View.VISIBLE);
			title_txtV.setVisibility(View.GONE);
		}
		else{
			title_imgV.setVisibility(View.GONE);
			title_txtV.setVisibility(View.VISIBLE);
		}
	}
	
	private void setTitleImage(String url){
		// Loads the image scaled to fit the view; on failure it falls back to the text title so
		// the header is not left blank.
		ShePicasso.getInstance().load(url).fit().centerInside().into(title_imgV, new Callback() {
			@Override
			public void onSuccess() {
			}
			
			@Override
			public void onError() {
				title_imgV.setVisibility(View.GONE);
				title_txtV.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Only list and shelf pages offer the drop-down menu behind the title.
	 */
	public boolean hasDropDownMenu(){
		return titleType == TitleType.LIST || titleType == TitleType.SHELF;
	}

	//==================================================================
	// Loader
	//==================================================================
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		switch (id){
			case MonitorDownloadCount:
				cursorLoader = DownloadLogic.getInstance().getMonitorDownloadCountCursorLoader(getActivity());
				break;
			case MonitorPushMessageCount:
				cursorLoader = DownloadLogic.getInstance().getMonitorPushMessageCountCursorLoader(getActivity());
				break;
		}

		if (cursorLoader != null) {
			// Limits how often content changes are delivered to at most once every 100 ms.
			cursorLoader.setUpdateThrottle(100L);
		}

		// An unknown id returns null and starts no query.
		return cursorLoader;
	}

	@Subscribe
	public void onLoginStatusChange(final LoginStatusChangeEvent event){
		// mHandler is null before onCreateView, so an event arriving between onAttach and
		// onCreateView is dropped.
		if(mHandler!=null){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					// restartLoader discards the old query and builds a new one, so the counts
					// follow the account now logged in.
					LoaderManager.getInstance(MainHeaderFragmentV5.this).restartLoader(MonitorDownloadCount, null, MainHeaderFragmentV5.this);
					LoaderManager.getInstance(MainHeaderFragmentV5.this).restartLoader(MonitorPushMessageCount, null, MainHeaderFragmentV5.this);
				}
			});
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int count = 0;
		if(cursor!=null){
			switch (loader.getId()) {
				case MonitorDownloadCount:
					// An empty cursor keeps the previous count, but the badge is still redrawn.
					if(cursor.moveToFirst()){
						try {
							// A missing count column throws IllegalArgumentException, which is
							// logged and leaves the old value in place.
							count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
							downloadCount = count;
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
					refreshDownloadLayout();
					break;
				case MonitorPushMessageCount:
					if(cursor.moveToFirst()){
						try {
							count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
							pushMessageCount = count;
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
					refreshPushLayout();
					break;
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
			case MonitorDownloadCount:
				break;
		}
	}
	
	//=====================================================================
	// UI update
	//=====================================================================
	public void refreshArrowNumberLayout(boolean hasNew, boolean isVisible) {
		// The "N" text also stores the state, which the one-argument overload reads back.
		menu_new_hint.setText(hasNew?"N":"");
		menu_new_hint.setVisibility(hasNew && isVisible ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void refreshArrowNumberLayout(boolean isVisible) {
		// Reuses the stored "N" text, so it can only show a hint that the two-argument overload
		// set earlier.
		boolean hasNew = menu_new_hint.getText().toString().equalsIgnoreCase("N");
		menu_new_hint.setVisibility(hasNew && isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 更新下載旗標
	 */
	private void refreshDownloadLayout() {
		// Counts of ten or more become "N": 12 shows "N", while 3 shows "3".
		if (downloadCount >= 10) {
			notify_download_count_TxV.setText("N");
		} else {
			notify_download_count_TxV.setText(downloadCount + "");
		}
		
		if (downloadCount > 0) {
			download_list_btn.setVisibility(View.VISIBLE);
			// Any positive count shows the download button; zero hides it and frees its space with
			// GONE.
			olddownloadCount = downloadCount;

			// The operation tip is requested on every positive load until the tip is recorded as
			// shown.
			if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.DOWNLOAD_MANAGER_BTN)) {
				BusProvider.getInstance().post(new ShowOperationTipsEvent(OperationTipsFragment.TipsType.DOWNLOAD_MANAGER_BTN));
			}

		} else {
			download_list_btn.setVisibility(View.GONE);
		}
	}
	
	public void refreshPushLayout(){
		if(pushMessageCount > 0){
			notify_push_msg_count_TxV.setVisibility(View.VISIBLE);
			// Counts above 99 are capped in the text: 150 shows "99+", 42 shows "42".
			String pushMessageCountStr = pushMessageCount>99 ? "99+" : pushMessageCount+"";
			notify_push_msg_count_TxV.setText(pushMessageCountStr);
		} else {
			// INVISIBLE keeps the badge's space so the layout does not shift when messages arrive.
			notify_push_msg_count_TxV.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showMissionHeader(boolean show){
		// Showing requires both a logged-in user and show being true; otherwise the button is
		// hidden.
		if(PersonalLogic.getInstance().isLogin() && show)
			showMissionRecordBtn();
		else
			hideMissionRecordBtn();
	}

	public void showSearchButton(boolean show) {
		search_btn.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setMissionRecordBtn() {
		// The button is shown only when the user is logged in and the last shelf position saved in
		// preferences is the footer's mission position.
		int lastTabPosition = UserPreferencesManager.getInstance().getUserLastShelfPosition();
		if (PersonalLogic.getInstance().isLogin()
		&& lastTabPosition == MainFooterFragmentV5.FOOTER_BTN_POSITION_MISSION){
			showMissionRecordBtn();
		}
		else{
			hideMissionRecordBtn();
		}
	}
    
    public void showMissionRecordBtn(){
    	mission_record_btn.setVisibility(View.VISIBLE);
    }
    
    public void hideMissionRecordBtn(){
		mission_record_btn.setVisibility(View.GONE);
    }
	
	public void setIsShowNotifyBtn(boolean isShowNotifyBtn){
		this.isShowNotifyBtn = isShowNotifyBtn;
	}

}
