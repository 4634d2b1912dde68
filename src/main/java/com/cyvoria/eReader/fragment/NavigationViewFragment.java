/*
 * Shows one page of an image guide, chosen by parsing mContent as an integer: -1 shows the main
 * navigation image and a close button wired to listner, 0 to 3 show navigation_1 to navigation_4,
 * and any other number leaves the image unset. newInstance sets both fields directly. The content
 * survives re-creation through the saved-state bundle under KEY_CONTENT, and the listener is
 * restored from the parent fragment in onAttach.
 */
package com.cyvoria.eReader.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;

public final class NavigationViewFragment extends BaseFragment {
	private static final String KEY_CONTENT = "TestFragment:Content";

	private String mContent = "???";
	private View.OnClickListener listner;

	/**
	 * The content must be an integer string, because onViewCreated passes it to Integer.parseInt,
	 * which throws NumberFormatException on anything else.
	 */
	public static NavigationViewFragment newInstance(String content, View.OnClickListener listner) {
		NavigationViewFragment fragment = new NavigationViewFragment();

		fragment.mContent = content;
		fragment.listner = listner;

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		// Set before super.onAttach so that the inherited tag names the page.
		LOGTAG = "NavigationViewFragment | " + mContent;
		super.onAttach(activity);
		// A page the system re-creates has lost the listener given to newInstance: the guide
		// holding it hands it on again.
		if (listner == null && getParentFragment() instanceof View.OnClickListener) {
			listner = (View.OnClickListener) getParentFragment();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A restored bundle wins over the value from newInstance.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}

		return inflater.inflate(R.layout.navigation_view, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ImageView img = (ImageView) view.findViewById(R.id.navigation_img);

		switch (Integer.parseInt(mContent)) {
		case -1:
			img.setImageBitmap(BitmapUtil.readBitmap(img.getContext(), R.drawable.navigation));
			Button btnClose = (Button) view.findViewById(R.id.btnClose);
			btnClose.setVisibility(Button.VISIBLE);
			// The close button gets the same listener the guide passed in or handed on in
			// onAttach.
			btnClose.setOnClickListener(listner);
			break;
		case 0:
			img.setImageBitmap(BitmapUtil.readBitmap(img.getContext(), R.drawable.navigation_1));
			break;

		case 1:
			img.setImageBitmap(BitmapUtil.readBitmap(img.getContext(), R.drawable.navigation_2));
			break;

		case 2:
			img.setImageBitmap(BitmapUtil.readBitmap(img.getContext(), R.drawable.navigation_3));
			break;

		case 3:
			img.setImageBitmap(BitmapUtil.readBitmap(img.getContext(), R.drawable.navigation_4));
			break;
		default:
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}
}
