/*
 * Keeps a small queue of status messages and shows the most urgent one in a fragment's header: a
 * book-list sync failure or timeout as text with a retry image, or a not-logged-in panel with
 * member and LBS login buttons. Other code adds and clears messages through toggleMsg and
 * removeMsg, and both end in refreshMsgText, which redraws from the queue head. Clicks pass a
 * shared three-second throttle, then start login, retry the sync on a new thread, or shrink the
 * login panel. A delayed runnable on the static handler shrinks that panel once, using the
 * animation loaded in onResume.
 */
package com.cyvoria.eReader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LocationUtil;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

public class MessageFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Declaration order is the display priority, because MsgQsort compares ordinals: the two sync
	 * messages come before UnLoginMsg, and None is only used when the queue is empty.
	 */
	public enum msgType {
		SyncBookListFailMsg, SyncBookListTimeoutMsg, UnLoginMsg, None;
	};

	msgType mMsgType = null;

	static class MsgQsort implements Comparator<msgType> {

		@Override
		public int compare(msgType lhs, msgType rhs) {
			// A smaller ordinal sorts first, so with UnLoginMsg (2) and SyncBookListTimeoutMsg (1)
			// both queued, peek returns the timeout message.
			return lhs.ordinal() - rhs.ordinal();
		}
	}

	Comparator<? super msgType> mMsgQsort = new MsgQsort();

	TextView mMsgTv;
	ImageView mMsgImg;
	Button mMemberLoginButton;
	Button mLbsLoginButton;
	ImageView mMemberImage;
	ImageView mLbsImage;
	Button mShrinkButton;
	LinearLayout mUnlogingLayout;
	LinearLayout mLbsLayout;
	LinearLayout mMemberLayout;
	/**
	 * Static, so every instance shares it and each onAttach replaces it; the shrink runnable is
	 * posted to and removed from this handler.
	 */
	private static MessageHandler mHandler;
	/**
	 * Starts at 0, so the first click always passes the throttle in onClick.
	 */
	private long mLastClickTime;

	/**
	 * PriorityQueue does not reject duplicates by itself; toggleMsg checks for an existing entry
	 * before adding.
	 */
	PriorityQueue<msgType> msgQ = new PriorityQueue<msgType>(4, mMsgQsort);

	private Activity mActivity;
	private Animation mLbsShrinkAnimation;
	/**
	 * 10,000 ms before the not-logged-in panel shrinks by itself.
	 */
	private static final int UNLOGIN_MSG_SHRINK_DELAY_TIME = 10 * 1000;

	@Override
	public void onAttach(Activity activity) {
		mActivity = activity;
		// The host must be a MainActivityV5, or this cast throws ClassCastException.
		mHandler = new MessageHandler((MainActivityV5) activity);
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_msg, container, false);
		mMsgTv = (TextView) v.findViewById(R.id.title_msg_tv);
		mMsgImg = (ImageView) v.findViewById(R.id.title_msg_img);
		mUnlogingLayout = (LinearLayout) v.findViewById(R.id.layout_unlogin);
		mShrinkButton = (Button) v.findViewById(R.id.btn_shrink);
		mMemberLoginButton = (Button) v.findViewById(R.id.btn_login_member);
		mLbsLoginButton = (Button) v.findViewById(R.id.btn_login_lbs);
		mMemberImage = (ImageView) v.findViewById(R.id.img_member);
		mLbsImage = (ImageView) v.findViewById(R.id.img_lbs);
		mMemberLayout = (LinearLayout) v.findViewById(R.id.layout_member);
		mLbsLayout = (LinearLayout) v.findViewById(R.id.layout_lbs);
		v.findViewById(R.id.title_msg_img).setOnClickListener(this);
		v.findViewById(R.id.btn_shrink).setOnClickListener(this);
		v.findViewById(R.id.btn_login_member).setOnClickListener(this);
		v.findViewById(R.id.btn_login_lbs).setOnClickListener(this);
		v.findViewById(R.id.img_member).setOnClickListener(this);
		v.findViewById(R.id.img_lbs).setOnClickListener(this);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		ft.show(this);
		// commitAllowingStateLoss lets the show go through even if the activity has already saved
		// its state.
		ft.commitAllowingStateLoss();

		Log.d("MessageFragment", "onViewCreated mMsgTv:" + mMsgTv);
		// A message set through toggleMsg before the views existed is replayed here; toggleMsg
		// finds it already queued, so only the redraw happens.
		if (mMsgType != null) {
			toggleMsg(mMsgType);
		}
	}

	private boolean isShrinked = false;

	private Runnable mShrinkUnloginMsgRunnable = new Runnable() {
		@Override
		public void run() {
			// The shrink runs only once; nothing in this class sets isShrinked back to false.
			if (isShrinked) {
				return;
			}

			isShrinked = true;
			// Cancels the pending delayed post, so a shrink from the button does not run the
			// runnable a second time later.
			mHandler.removeCallbacks(this);
			// Relies on onResume having loaded mLbsShrinkAnimation.
			mUnlogingLayout.startAnimation(mLbsShrinkAnimation);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		mLbsShrinkAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.shrink_lbs_login);
		mLbsShrinkAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The end state of the shrink is the compact panel: the shrink button and both
				// images hidden and both rows set to a white background.
				mShrinkButton.setVisibility(View.GONE);
				mMemberImage.setVisibility(View.GONE);
				mLbsImage.setVisibility(View.GONE);
				mMemberLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				mLbsLayout.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		});

	}

	@Override
	public void onClick(View view) {
		long nowClickTime = System.currentTimeMillis();
		long clickTimeDif = nowClickTime - mLastClickTime;
		// Integer division: a 2,999 ms gap gives 2 and the click is dropped, while 3,000 ms gives
		// 3 and it is handled. Every button shares this one throttle.
		if (clickTimeDif / 1000 < 3) {
			return;
		}
		mLastClickTime = nowClickTime;

		// Read before the branch, so the retry image acts on the message that was on screen when
		// it was clicked.
		msgType msg = msgQ.peek();
		if (view.getId() == R.id.btn_shrink) {
			mHandler.post(mShrinkUnloginMsgRunnable);
		} else if (view.getId() == R.id.btn_login_member || view.getId() == R.id.img_member) {
			performMemberLogin();
		} else if (view.getId() == R.id.btn_login_lbs || view.getId() == R.id.img_lbs) {
			String strSSID = "";
			if (LocationUtil.getInstance().isAnyProviderAvailable(getActivity()))
				performLBSLogin(strSSID);
			else
				Toast.makeText(getActivity(), getString(R.string.toast_notify_turn_on_gps_message), Toast.LENGTH_LONG).show();
		} else if (view.getId() == R.id.title_msg_img) {
			if (null == msg) {
				return;
			}
			if (msg == msgType.UnLoginMsg) {
				if (UserPreferencesManager.getInstance().isSessionExist())
					return;

				boolean network_state = SystemManager.checkNetWorkState(getActivity());
				if (!network_state) {
					return;
				}

				// The message is dropped only when there is no session and the network is up;
				// otherwise it stays and is shown again below.
				msgQ.poll();
			} else if ((msg == msgType.SyncBookListFailMsg || msg == msgType.SyncBookListTimeoutMsg)
					&& SystemManager.checkNetWorkState(getActivity())) {
				SystemManager sm = SystemManager.getInstance();
				String memid = sm.getCurrentUser();
				// The status is set to updating before the sync thread starts, and the retry
				// removes the head only when the network check passes.
				SyncDataLogic.getInstance().setAPPUpdateStatus(memid, SyncDataLogic.AppUpdateState.APP_UPDATEING);

				msgQ.poll();
				new Thread(new Runnable() {
					@Override
					public void run() {
						SyncDataLogic.getInstance().syncBookList(getActivity(), false);
					}
				}).start();
			}
		}

		// After any click, the header is redrawn from whatever is now at the head of the queue.
		if (msgQ.size() > 0) {
			msgType item = msgQ.peek();
			toggleMsg(item);
		} else {
			if (null != mMsgTv) {
				mMsgTv.setVisibility(View.GONE);
			}
			if (null != mMsgImg) {
				mMsgImg.setVisibility(View.GONE);
			}
		}
	}

	private void performMemberLogin() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), WebLoginActivity.class);
		startActivity(intent);
	}

	private void performLBSLogin(String strSSID) {
		BookShelfLogic.getInstance().performLBSLogin(getActivity(), strSSID);
	}

	public void toggleMsg(msgType type) {
		// Remembered so that onViewCreated can replay it.
		mMsgType = type;
		boolean exist = false;
		Iterator<msgType> it = msgQ.iterator();
		while (it.hasNext()) {
			msgType item = it.next();
			if (item == type) {
				exist = true;
				break;
			}
		}

		if (exist == false) {
			msgQ.add(type);
		}

		// Redraws from the queue head, which may be a higher-priority message than the type just
		// added.
		refreshMsgText();

	}

	private void refreshMsgText() {
		msgType type = msgQ.peek();
		if (null == type) {
			type = msgType.None;
		}

		// UnLoginMsg shows the login panel, a sync failure shows its text and the retry image, and
		// an empty queue (None) hides them.
		switch (type) {
		case SyncBookListFailMsg:
		case SyncBookListTimeoutMsg:
			if (null != mMsgTv) {
				mMsgTv.setText(type == msgType.SyncBookListFailMsg ? "書單同步失敗，點選圖示重試" : "書單同步逾時，點選圖示重試");
				mMsgTv.setVisibility(View.VISIBLE);
				mMsgImg.setVisibility(View.VISIBLE);
			}

			break;

		case UnLoginMsg:
			// Once shrunk, the panel is only made visible again, with no new tips and no new
			// shrink timer.
			if (isShrinked) {
				if (null != mUnlogingLayout) {
					mUnlogingLayout.setVisibility(View.VISIBLE);
				}
			} else {
				// The operation tip is shown only until PersonalLogic reports it has been shown in
				// full.
				if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.UNLOGIN)) {
					if (mActivity instanceof MainActivityV5)
						((MainActivityV5) mActivity).showOperationTips(OperationTipsFragment.TipsType.UNLOGIN);
				}
				if (mMsgTv != null) {
					mMsgTv.setVisibility(View.GONE);
				}

				if (null != mMsgImg) {
					mMsgImg.setVisibility(View.GONE);
				}

				if (null != mUnlogingLayout) {
					mUnlogingLayout.setVisibility(View.VISIBLE);
					mShrinkButton.setVisibility(View.VISIBLE);
					mMemberImage.setVisibility(View.VISIBLE);
					mLbsImage.setVisibility(View.VISIBLE);
					mMemberLayout.setBackgroundColor(Color.parseColor("#b0de82"));
					mLbsLayout.setBackgroundColor(Color.parseColor("#86d3fa"));
					// Starts the automatic shrink; the runnable's isShrinked guard stops it from
					// running twice.
					mHandler.postDelayed(mShrinkUnloginMsgRunnable, UNLOGIN_MSG_SHRINK_DELAY_TIME);
				}
			}

			break;

		case None:
			if (null != mMsgTv) {
				mMsgTv.setText("");
				mMsgTv.setVisibility(View.GONE);
				mMsgImg.setVisibility(View.GONE);
			}

			break;
		}

	}

	public void removeMsg(msgType type) {

		switch (type) {
		case UnLoginMsg:
			if (null != mUnlogingLayout) {
				mUnlogingLayout.setVisibility(View.GONE);
			}
			break;

		case SyncBookListFailMsg:
		case SyncBookListTimeoutMsg:
			if (null != mMsgTv) {
				mMsgTv.setVisibility(View.GONE);
			}
			if (null != mMsgImg) {
				mMsgImg.setVisibility(View.GONE);
			}
			break;

		}

		boolean isEmpty = msgQ.isEmpty();
		// On an empty queue, only the views are hidden and no redraw happens.
		if (!isEmpty) {
			msgQ.remove(type);
			refreshMsgText();
		}
	}

	private static class MessageHandler extends Handler {
		/**
		 * A weak reference, so the static handler does not keep the activity alive.
		 */
		private final WeakReference<MainActivityV5> mActivity;

		public MessageHandler(MainActivityV5 activity) {
			mActivity = new WeakReference<MainActivityV5>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivityV5 theActivity = mActivity.get();
		}
	}

	public int getMsgCount() {
		if (msgQ == null) {
			return 0;
		}
		Iterator<msgType> it = msgQ.iterator();
		while (it.hasNext()) {
			msgType item = it.next();
			Log.d("", "mMsgFragment: " + item);
		}
		// Each queued message is logged first, in the queue's internal order, which is not sorted.
		return msgQ.size();
	}
}
