/*
 * Shows a mission fragment in a rounded card over a transparent window. The PARAM_MISSION_TYPE
 * extra selects the fragment: ACTIVITY or AWARDS. onCreate sizes the card to 60% of the screen
 * width and h_scale_by_type of its height, and inflates the content layout into it. It writes the
 * card width back into the extras bundle under PARAM_LAYOUT_WIDTH_PAD and clears the back stack.
 * It then adds the fragment under ADD_CONTENT_TAG with that bundle as its arguments. getFragment
 * finds the fragment again by the same tag. The login and addFragment hooks of OnFragmentAction do
 * nothing here.
 */
package com.cyvoria.eReader.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.mission.MissionActivityFragment;
import com.cyvoria.eReader.fragment.mission.MissionAwardsFragment;
import com.cyvoria.eReader.fragment.mission.MissionFragment;

public class MissionContentActivity extends BaseActivity implements
		OnFragmentAction {

	/**
	 * Tag that the single content fragment is added under and later looked up by in getFragment.
	 */
	public static final String ADD_CONTENT_TAG = "add_content_frame";
	public static final String PARAM_LAYOUT_WIDTH_PAD = "layout_width_pad";

	public static final String PARAM_MISSION_ID = "mission_id";
	public static final String PARAM_MISSION_TYPE = "mission_type";
	public static final String PARAM_RECORD_TYPE = "record_type";
	public static final String PARAM_AWARDS_TYPE = "awards_type";
	public static final String PARAM_ACTIVITY_TYPE = "activity_type";

	public static final String PARAM_CHECK_IN_TYPE = "check_in_type";

	public static final String PARAM_ACTIVITY_ISEXPIRED = "activity_isexpired";

	public static final String PARAM_IMAGE_POINTER = "image_pointer";
	public static final String PARAM_IMAGE_TYPE = "image_type";
	public static final String PARAM_AWARDS_POINTS = "awards_points";

	View rootView;
	
	/**
	 * Fraction of the screen height given to the card; for example, a 1920-pixel-high display
	 * gives (int)(1920 * 0.8) = 1536.
	 */
	private float h_scale_by_type = 0.8f;
	
	public Fragment getFragment() {

		return getSupportFragmentManager().findFragmentByTag(ADD_CONTENT_TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Fragment fragment = null;
		// The extras must be present and carry PARAM_MISSION_TYPE; a null bundle or type throws at
		// the switch. Any type other than ACTIVITY or AWARDS leaves fragment null, so setArguments
		// then throws.
		Bundle data = getIntent().getExtras();
		
		MissionFragment.MissionType type = (MissionFragment.MissionType) data.getSerializable(PARAM_MISSION_TYPE);
		
		switch (type) {
		case ACTIVITY:
			fragment = new MissionActivityFragment();
			break;
		case AWARDS:
			fragment = new MissionAwardsFragment();
			break;
		default:
			break;
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example, a 1200-pixel-wide display gives (int)(1200 * 0.6f) = 720 pixels of card
		// width.
		int w = (int) ( dm.widthPixels * 0.6f );
		int h = (int) ( dm.heightPixels * h_scale_by_type );

		CardView cardView = new CardView(this);
		cardView.setRadius(12.0f);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, h);
		rootView = View.inflate(this,R.layout.activity_mission_content, null);
		cardView.addView(rootView, params);
		// Stored in the same bundle that becomes the fragment's arguments below, so the fragment
		// can read the card width.
		data.putInt(PARAM_LAYOUT_WIDTH_PAD, w);

		setContentView(cardView);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();

		// Pops every back-stack entry, so the new fragment starts on an empty stack.
		fragmentManager.popBackStackImmediate(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);

		fragment.setArguments(data);
		ft.add(R.id.container, fragment,
				ADD_CONTENT_TAG);

		ft.commit();
		// Runs the add at once, so the fragment can be found by ADD_CONTENT_TAG as soon as
		// onCreate returns.
		fragmentManager.executePendingTransactions();
	}

	@Override
	public void onBackPressed() {
		FragmentManager manager = getSupportFragmentManager();
		Fragment curFrag = manager.findFragmentByTag(ADD_CONTENT_TAG);

		super.onBackPressed();
	}

	@Override
	public void login() {

	}

	@Override
	public void addFragment(Fragment fragment, int... animations) {

	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
