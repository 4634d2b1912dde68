/*
 * Drives the main screen's bottom tab bar: a tap maps the tab's view id to a position constant,
 * logs it, restyles every tab on the main thread and reports old and new position to an
 * OnMainFooterTabListener. The starting tab comes from mCurrentPosition, which setCurrentPosition
 * can change before the view is built; init then simulates a click on that tab. While a user is
 * logged in, a cursor loader counts downloaded books never read and shows the count as a badge on
 * the shelf tab. An event bus subscription, live between onAttach and onDetach, reloads or clears
 * that badge when login status changes.
 */
package com.cyvoria.eReader.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.squareup.otto.Subscribe;

public class MainFooterFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Loader id for the downloaded-books query; onCreateLoader returns null for any other id and
	 * onLoadFinished ignores it.
	 */
	private static final int ID_NEW_DOWNLOAD	=	1000;
	
	/**
	 * Tab positions passed to the listener. RECOMMEND is what onClick reports for a view that
	 * matches no tab, and SETTING has no button here, so init reports it without a click.
	 */
	public static final int FOOTER_BTN_POSITION_RECOMMEND	=	0;
	public static final int FOOTER_BTN_POSITION_BOOKLIST	=	1;
	public static final int FOOTER_BTN_POSITION_MY_SHELF	=	2;
	public static final int FOOTER_BTN_POSITION_SETTING		=	3;
	public static final int FOOTER_BTN_POSITION_MISSION		=	4;
	public static final int FOOTER_BTN_POSITION_BLOG		=	5;
	public static final int FOOTER_BTN_POSITION_AUDIO		=	6;
	
	public interface OnMainFooterTabListener {
		public void onClickTab(int oldPosition, int newPosition, Object data);
	}
	
    protected View		rootView;
    protected RelativeLayout tab2_layout, tab3_layout, tab4_layout, tab5_layout, tab6_layout, tab7_layout;
    protected ImageView tab2_imgV, tab3_imgV, tab4_imgV, tab5_imgV, tab6_imgV, tab7_imgV;
    protected TextView tab2_txtV, tab3_txtV, tab4_txtV, tab5_txtV, tab6_txtV, tab7_txtV, tab3_tipsV, tab5_tipsV;
    /**
     * Must be set before onCreateView for init's first simulated click to be reported.
     */
    protected OnMainFooterTabListener mTabListener;
    
    /**
     * Starts on the book list; init reads it to pick the first tab and onClick reports it as the
     * old position.
     */
    protected int mCurrentPosition = FOOTER_BTN_POSITION_BOOKLIST;

	/**
	 * Created in onCreateView; refreshBtn does nothing while it is null.
	 */
	private Handler mHandler;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registration lets onLoginStatusChange receive events; onDetach undoes it.
		BusProvider.getInstance().register(this);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		BusProvider.getInstance().unregister(this);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	rootView = inflater.inflate(R.layout.fragment_main_footer_v5, container, false);
    	// The handler must exist before init, because init's simulated click reaches refreshBtn,
    	// which skips restyling when there is no handler.
    	mHandler = new Handler(Looper.getMainLooper());
    	
    	// findView must run before init, which attaches click listeners to the views found here.
    	findView();
    	init();
    	
    	if(PersonalLogic.getInstance().isLogin()){
			restartLoader(ID_NEW_DOWNLOAD);
    	}
    	
		return rootView;
	}
	
	private void findView(){
		tab2_layout = (RelativeLayout) rootView.findViewById(R.id.main_footer_tab2_layout);
		tab3_layout = (RelativeLayout) rootView.findViewById(R.id.main_footer_tab3_layout);
		tab5_layout = (RelativeLayout) rootView.findViewById(R.id.main_footer_tab5_layout);
		tab6_layout = (RelativeLayout) rootView.findViewById(R.id.main_footer_tab6_layout);
		tab7_layout = (RelativeLayout) rootView.findViewById(R.id.main_footer_tab7_layout);
		
		tab2_imgV = (ImageView) rootView.findViewById(R.id.main_footer_tab2_imgV);
		tab3_imgV = (ImageView) rootView.findViewById(R.id.main_footer_tab3_imgV);
		tab5_imgV = (ImageView) rootView.findViewById(R.id.main_footer_tab5_imgV);
		tab6_imgV = (ImageView) rootView.findViewById(R.id.main_footer_tab6_imgV);
		tab7_imgV = (ImageView) rootView.findViewById(R.id.main_footer_tab7_imgV);
		
		tab2_txtV = (TextView) rootView.findViewById(R.id.main_footer_tab2_txtV);
		tab3_txtV = (TextView) rootView.findViewById(R.id.main_footer_tab3_txtV);
		tab5_txtV = (TextView) rootView.findViewById(R.id.main_footer_tab5_txtV);
		tab6_txtV = (TextView) rootView.findViewById(R.id.main_footer_tab6_txtV);
		tab7_txtV = (TextView) rootView.findViewById(R.id.main_footer_tab7_txtV);
		
		tab3_tipsV = (TextView) rootView.findViewById(R.id.main_footer_tab3_tips_txtV);
		tab5_tipsV = (TextView) rootView.findViewById(R.id.main_footer_tab5_tips_txtV);
	}
	
	private void init(){
		tab2_layout.setOnClickListener(this);
		tab3_layout.setOnClickListener(this);
		tab5_layout.setOnClickListener(this);
		tab6_layout.setOnClickListener(this);
		tab7_layout.setOnClickListener(this);

		if(mCurrentPosition == FOOTER_BTN_POSITION_BOOKLIST) {
			// performClick runs onClick synchronously, so the listener is told about the starting
			// tab.
			tab2_layout.performClick();
		} else if(mCurrentPosition == FOOTER_BTN_POSITION_MY_SHELF) {
			tab3_layout.performClick();
		} else if(mCurrentPosition == FOOTER_BTN_POSITION_SETTING) {
			// setting has no tab button; notify the listener directly
			if(mTabListener!=null) {
				// Unlike the click paths, the old position is reported as -1 and refreshBtn is not
				// called, so no tab is restyled.
				mTabListener.onClickTab(-1, FOOTER_BTN_POSITION_SETTING, null);
			}
		} else if(mCurrentPosition == FOOTER_BTN_POSITION_MISSION) {
			tab5_layout.performClick();
		} else if(mCurrentPosition == FOOTER_BTN_POSITION_BLOG) {
			tab6_layout.performClick();
		} else if(mCurrentPosition == FOOTER_BTN_POSITION_AUDIO) {
			tab7_layout.performClick();
		} else {
			tab2_layout.performClick();
		}
	}
	
	private void restartLoader(int loaderId){
		// Skips the restart when the fragment is not added or no one is logged in, so logged-out
		// users never query downloads.
		if(isAdded() && PersonalLogic.getInstance().isLogin()){
			LoaderManager.getInstance(this).restartLoader(loaderId, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == ID_NEW_DOWNLOAD)
			return BookShelfLogic.getInstance().getLocalDownloadedContentLoader("-1", "-1", "false", "0");
		return null;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> lder, Cursor cursor) {
		if (lder.getId() == ID_NEW_DOWNLOAD) {
			// A null or closed cursor hides the badge instead of counting.
			if(cursor != null && !cursor.isClosed()) {
				int newDownload = 0;
				if(cursor.getCount()!=0)
				{
					// count downloaded books that have never been read
					int index = cursor.getColumnIndex("lastReadTime");
					// Rewinds before the loop, since the cursor may already have been moved by an
					// earlier pass.
					cursor.moveToPosition(-1);
					while(cursor.moveToNext()) {
						String s = "";
						if (index != -1)
							s = cursor.getString(index);
						if (s == null)
							s = "0";
						if (s.equals("0"))
							++newDownload;
					}
				}
				// Login is checked again because it may have ended while the query ran; when
				// logged out the badge is hidden.
				setDownloadedTipsCount(PersonalLogic.getInstance().isLogin()?newDownload:0);
	    	} else {
	    		setDownloadedTipsCount(0);
	    	}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> lder) {
		
	}
	
	@Override
	public void onClick(View v) {
		// A view that matches no tab falls through with RECOMMEND and a null title.
		int position = FOOTER_BTN_POSITION_RECOMMEND;
		String title = null;

		String categoryStr = "";
		// Category and action stay empty except for the blog and audio tabs.
		String actionStr = "";
		if(v.getId() == R.id.main_footer_tab2_layout) {
			position = FOOTER_BTN_POSITION_BOOKLIST;
			title = "書單";
		} else if(v.getId() == R.id.main_footer_tab3_layout) {
			position = FOOTER_BTN_POSITION_MY_SHELF;
			title = "書櫃";
		} else if(v.getId() == R.id.main_footer_tab5_layout) {
			position = FOOTER_BTN_POSITION_MISSION;
			title = "任務";
		} else if(v.getId() == R.id.main_footer_tab6_layout) {
			categoryStr = getString(R.string.category_blog);
			actionStr = getString(R.string.action_click);
			position = FOOTER_BTN_POSITION_BLOG;
			title = "快讀";
		} else if(v.getId() == R.id.main_footer_tab7_layout) {
			categoryStr = getString(R.string.category_audiobook);
			actionStr = getString(R.string.action_click);
			position = FOOTER_BTN_POSITION_AUDIO;
			title = "聽書";
		}

		HBApplication.setFirebaseLogEvent(categoryStr,actionStr , "", null);

		//save footer area log
		BookLogManager.getInstance().saveLogFooterTab(title);
		
		// cancel book list loading when leaving the book list tab
		if (mCurrentPosition == FOOTER_BTN_POSITION_BOOKLIST && mCurrentPosition != position) {
			BusProvider.getInstance().post(new NotifyBookListCancelLoaderEvent());
		}
		
		// Read before the update so the listener gets both values; on init's simulated click they
		// are equal, such as 1 and 1 for the default book list tab.
		final int oldPosition = mCurrentPosition;
		mCurrentPosition = position;
		
		refreshBtn(position);
		
		if (mTabListener != null)
			mTabListener.onClickTab(oldPosition, position, null);
	}
	
	/**
	 * Posts the restyling to the main looper, so it runs after the current call returns even on
	 * the main thread. Each tab other than the one at position gets the plain background, icon and
	 * unselected text color; the matching tab gets the highlighted set. A position with no button,
	 * such as SETTING or RECOMMEND, leaves all tabs plain.
	 */
	public void refreshBtn(final int position) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if(position != FOOTER_BTN_POSITION_BOOKLIST) {
						tab2_layout.setBackgroundResource(R.drawable.footer_btn_bg);
						tab2_imgV.setImageResource(R.drawable.footer_btn_booklist);
						tab2_txtV.setTextColor(getResources().getColor(R.color.list_text_color_unselect));
					} else {
						tab2_layout.setBackgroundResource(R.drawable.footer_btn_bg_over);
						tab2_imgV.setImageResource(R.drawable.tool_booklist_over);
						tab2_txtV.setTextColor(getResources().getColor(R.color.list_text_color_select));
					}

					if(position != FOOTER_BTN_POSITION_MY_SHELF) {
						tab3_layout.setBackgroundResource(R.drawable.footer_btn_bg);
						tab3_imgV.setImageResource(R.drawable.footer_btn_shelf);
						tab3_txtV.setTextColor(getResources().getColor(R.color.list_text_color_unselect));
					} else {
						tab3_layout.setBackgroundResource(R.drawable.footer_btn_bg_over);
						tab3_imgV.setImageResource(R.drawable.tool_my_over);
						tab3_txtV.setTextColor(getResources().getColor(R.color.list_text_color_select));
					}
					
					//Mission tab button
					if(position != FOOTER_BTN_POSITION_MISSION) {
						tab5_layout.setBackgroundResource(R.drawable.footer_btn_bg);
						tab5_imgV.setImageResource(R.drawable.footer_btn_mission);
						tab5_txtV.setTextColor(getResources().getColor(R.color.list_text_color_unselect));
					} else {
						tab5_layout.setBackgroundResource(R.drawable.footer_btn_bg_over);
						tab5_imgV.setImageResource(R.drawable.tool_mission_over);
						tab5_txtV.setTextColor(getResources().getColor(R.color.list_text_color_select));
					}
					
					//Blog tab button (speedreading)
					if(position != FOOTER_BTN_POSITION_BLOG) {
						tab6_layout.setBackgroundResource(R.drawable.footer_btn_bg);
						tab6_imgV.setImageResource(R.drawable.footer_btn_blog);
						tab6_txtV.setTextColor(getResources().getColor(R.color.list_text_color_unselect));
					} else {
						tab6_layout.setBackgroundResource(R.drawable.footer_btn_bg_over);
						tab6_imgV.setImageResource(R.drawable.tool_speedread_over);
						tab6_txtV.setTextColor(getResources().getColor(R.color.list_text_color_select));
					}
					
					//Audio tab button (audiobook)
					if(position != FOOTER_BTN_POSITION_AUDIO) {
						// The unselected audio icon shows the "on" image only when the player is
						// running and playing. The cast requires the host activity to be
						// MainActivityV5 and still attached when the runnable runs.
						MainActivityV5 activity = ((MainActivityV5)getActivity());
						PlayerManager playerManager = activity.getPlayerManager();
						boolean playerAvailable = playerManager.isRunning();
						tab7_layout.setBackgroundResource(R.drawable.footer_btn_bg);
						if (playerAvailable) {
							if (playerManager.isPlaying()) {
								tab7_imgV.setImageResource(R.drawable.footer_btn_audio_on);
							} 
							else {
								tab7_imgV.setImageResource(R.drawable.footer_btn_audio);
							}
						}
						else {
							tab7_imgV.setImageResource(R.drawable.footer_btn_audio);
						}
						tab7_txtV.setTextColor(getResources().getColor(R.color.list_text_color_unselect));
					} else {
						tab7_layout.setBackgroundResource(R.drawable.footer_btn_bg_over);
						tab7_imgV.setImageResource(R.drawable.tool_audiobook_over);
						tab7_txtV.setTextColor(getResources().getColor(R.color.list_text_color_select));
					}
				}
			});
		}
	}
	
	public void setOnMainFooterTabListener(OnMainFooterTabListener listener) {
		this.mTabListener = listener;
	}
	
	public OnMainFooterTabListener getListener() {
		return this.mTabListener;
	}
	
	/**
	 * Takes effect only when init next runs in onCreateView; it does not restyle tabs or notify
	 * the listener.
	 */
	public void setCurrentPosition(int position) {
		this.mCurrentPosition = position;
	}
	
	public int getCurrentPosition() {
		return this.mCurrentPosition;
	}
	
	/**
	 * Counts above 99 show as "N", so 7 shows "7" and 150 shows "N"; zero or negative hides the
	 * badge.
	 */
	public void setMissionTipsCount(int num){
		if(num > 0){
			String ret = num > 99 ? "N" : String.valueOf(num);
			tab5_tipsV.setVisibility(View.VISIBLE);
			tab5_tipsV.setText(ret);
		}else{
			tab5_tipsV.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shelf tab badge fed by onLoadFinished and the login handler, with the same 99 cap and hiding
	 * rule as the mission badge.
	 */
	public void setDownloadedTipsCount(int newDownload){
		if(newDownload > 0){
			String ret = newDownload > 99 ? "N" : String.valueOf(newDownload);
			tab3_tipsV.setVisibility(View.VISIBLE);
			tab3_tipsV.setText(ret);
		}else{
			tab3_tipsV.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same audio tab styling as refreshBtn, but applied at once on the calling thread, so it must
	 * be called on the main thread after the view exists and with a MainActivityV5 host attached.
	 */
	public void refreshAudioTabButton() {
		if(mCurrentPosition != FOOTER_BTN_POSITION_AUDIO) {
			MainActivityV5 activity = ((MainActivityV5)getActivity());
			PlayerManager playerManager = activity.getPlayerManager();
			boolean playerAvailable = playerManager.isRunning();
			tab7_layout.setBackgroundResource(R.drawable.footer_btn_bg);
			if (playerAvailable) {
				if (playerManager.isPlaying()) {
					tab7_imgV.setImageResource(R.drawable.footer_btn_audio_on);
				} 
				else {
					tab7_imgV.setImageResource(R.drawable.footer_btn_audio);
				}
			}
			else {
				tab7_imgV.setImageResource(R.drawable.footer_btn_audio);
			}
			tab7_txtV.setTextColor(getResources().getColor(R.color.list_text_color_unselect));
		} else {
			tab7_layout.setBackgroundResource(R.drawable.footer_btn_bg_over);
			tab7_imgV.setImageResource(R.drawable.tool_audiobook_over);
			tab7_txtV.setTextColor(getResources().getColor(R.color.list_text_color_select));
		}
	}
	
	@Subscribe
	public void onLoginStatusChange(LoginStatusChangeEvent event){
		if(PersonalLogic.getInstance().isLogin()){
			restartLoader(ID_NEW_DOWNLOAD);
		}else{
			setDownloadedTipsCount(0);
		}
	}
}
