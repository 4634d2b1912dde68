/*
 * Shows the About screen with the app name and version and a back button that pops the back stack.
 * It also has a hidden toggle: each tenth tap on the image flips the static DEBUG_MODE_OPEN flag
 * and copies it to SystemManager.DBG_MSG. Pad and phone layouts are chosen at runtime, so both
 * must hold the same view ids. The flag is static and so outlives this fragment, while the tap
 * count starts again with each new fragment instance.
 */
package com.cyvoria.eReader.fragment.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;

public class AboutFragment extends BaseFragment {

	/**
	 * Static, so it is shared by every instance and keeps its value for as long as the class stays
	 * loaded.
	 */
	public static boolean DEBUG_MODE_OPEN = false;
	private static final int DEBUG_ACTIVATE_TESTING_LAB = 6;
	private static final int DEBUG_ACTIVATE_COUNT = 10;

	/**
	 * Counts taps since the last toggle; it is per instance and reset to zero on every toggle.
	 */
	private int debugClickCount = 0;
	private int testingLabIpClickCount = 0;
	private LinearLayout rootLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (SystemManager.getInstance().isPad()) {
			rootLayout = (LinearLayout) inflater.inflate(
					R.layout.fragment_about_pad, null);
		} else {
			rootLayout = (LinearLayout) inflater.inflate(
					R.layout.fragment_about_phone, null);
		}
		// Stretches the layout to fill its container, whatever size its XML gives.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout layout = (LinearLayout) rootLayout.findViewById(R.id.layout);
		layout.setLayoutParams(params);
		// set button actions
		Button btGoBack = (Button)rootLayout.findViewById(R.id.btGoBack);
		btGoBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.d("Fate", "close AboutFragment");
				// Closes this screen only if it was added with a back-stack entry.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		final TextView tvAboutVersion = (TextView)rootLayout.findViewById(R.id.tvAboutVersion);
		final ImageView about_img = (ImageView) rootLayout.findViewById(R.id.about_img);
		about_img.setVisibility(View.VISIBLE);
		about_img.setBackgroundResource(R.drawable.about);
		// tapping the image repeatedly toggles debug mode
		about_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				debugClickCount++;
				// Example: taps one to nine only count; the tenth flips false to true and resets
				// the count, and ten more taps flip it back.
				if(debugClickCount >= DEBUG_ACTIVATE_COUNT) {
					DEBUG_MODE_OPEN = !DEBUG_MODE_OPEN;
					SystemManager.DBG_MSG = DEBUG_MODE_OPEN;
					debugClickCount = 0;
					Toast.makeText(getActivity(), "debug mode: " + DEBUG_MODE_OPEN, Toast.LENGTH_LONG).show();
				}

			}
		});
		// Joins the app name and the version string resources with a single space.
		tvAboutVersion.setText(getString(R.string.app_name_hami) + " "+ getString(R.string.current_app_version_txt));

		// consume touches so they don't reach the views underneath
		rootLayout.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		return rootLayout;
	}

}
