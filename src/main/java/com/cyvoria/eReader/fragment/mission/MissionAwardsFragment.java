/*
 * Shows one mission award as a full-screen page. The award type from the arguments picks a layout,
 * and two cursor loaders keyed by the mission id fill in the serial number and the award text. The
 * action button then closes the page, opens a link, or requests a one-time code. onCreateView
 * reads the arguments first because both the loaders and the layout switch depend on them.
 * Behaviour splits on SystemManager.isPad(): on a pad the page closes through the hosting
 * activity's back press, while on a phone it is a back-stack fragment inside MainActivityV5 whose
 * pull-to-refresh is off while attached. Bus events go through BusProvider, and this page receives
 * them only between onResume and onPause.
 */
package com.cyvoria.eReader.fragment.mission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.MissionContentActivity;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventCouponExchange;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionOTP;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventMissionActivityList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventMissionExchangeList;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

/**
 * Acts as its own loader callbacks and click listener, so one onClick routes every button by view
 * id.
 */
public class MissionAwardsFragment extends BaseDialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private LinearLayout mRootView;

    private TextView mAwardTitleTextView;
    private TextView mAwardNameTextView;

    private TextView mAwardDescTextView;
    private TextView mAwardNoticeTextView;

    private TextView mAwardPointTextView;
    private TextView mTrialTicketTextView;
    private TextView mExpiredDaysTextView;
    private TextView mExpiredDateTextView;
    private TextView mSerialNumberTextView;
    private TextView mGiftNameTextView;
    private LinearLayout mSerialNumberCotainer;
    private Button mCopyButton;

    private LinearLayout mDotList;

    private ImageButton mBackButton;

    private Button mActionButton;
    private ImageView mMissionImage;

    private Activity mActivity;
    private MissionFragment.MissionAwardsType mAwardsType;

    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on: 0 is the resources cursor
     * (serial number, reply status) and 1 is the content cursor (texts, action type and pointer).
     */
    private final int MISSION_LOADER_ID_RESOURCES = 0;
    private final int MISSION_LOADER_ID_CONTENT = 1;

    /**
     * mActionType and mActionUrl only take meaning once the content loader delivers a row; until
     * then mActionType is 0, which matches no case in doAction, so the button does nothing.
     */
    private String mSerialNumber = "";
    private String mMissionId = "";
    private String mImageType = "";
    private String mImagePointer = "";
    private String mAwardsPoints = "";
    private int mActionType = 0;
    private String mActionUrl = "";

    /**
     * Firebase event parts; category and action are built from string resources in onCreateView,
     * while ga_label keeps its empty default within this class.
     */
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";

    /**
     * Cleared for a GIFT award whose reply_status is not "3"; nothing sets it back, so the action
     * button stays inert for the rest of this fragment's life.
     */
    private boolean canClickActionButton = true;
    /**
     * Lets onPause unregister only what onResume registered.
     */
    private boolean isOttoRegistered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(inflater, viewGroup, savedInstanceState);

        mActivity = getActivity();
        // Passing false turns pull-to-refresh and swipe off on phones while this page is shown;
        // onDetach passes true to restore them.
        setRefreshDisable(false);

        // The arguments are read without null checks, so the caller must supply at least
        // awards_type and image_type: findViews switches on mAwardsType and calls equals on
        // mImageType.
        Bundle arguments = getArguments();
        mAwardsType = (MissionFragment.MissionAwardsType) arguments.getSerializable("awards_type");
        mMissionId = (String) arguments.getSerializable("mission_id");
        mImageType = (String) arguments.getSerializable("image_type");
        mImagePointer = (String) arguments.getSerializable("image_pointer");
        mAwardsPoints = (String) arguments.getSerializable("awards_points");

        ga_category = getString(R.string.category_mission) + "_" + getString(R.string.category_mission_award);
        ga_action = getString(R.string.action_mission_execute);

        // Loaders start after the arguments are read because onCreateLoader passes mMissionId to
        // both queries.
        initLoader();
        initViews();

        return mRootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        setRefreshDisable(true);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.back_btn) {
            closePage();
        }
        else if(v.getId() == R.id.button_action) {
            doAction();
        }
        else if(v.getId() == R.id.tv_serial_number_container || v.getId() == R.id.tv_serial_number || v.getId() == R.id.action_copy) { //產品序號的複製按鈕
            // The copied value is whatever the serial-number view currently shows, as set by the
            // resources loader.
            mSerialNumber = mSerialNumberTextView.getText().toString();

            //複製到剪貼簿
            StringUtil.copyToClipboard(getActivity(), mSerialNumber);
            Toast.makeText(getActivity(), getString(R.string.mission_copy_sn_text_to_clipboard), Toast.LENGTH_LONG).show();
        }
    }

    private void initViews() {
        findViews();
    }

    private void findViews() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each award type inflates its own layout and binds only the views that layout has. Fields
        // for views missing from the chosen layout stay null, which is why onLoadFinished
        // null-checks them. BOOK_DISCOUNT binds no tv_title, and any other type falls to the
        // points layout with tv_award_points.
        switch (mAwardsType) {
            case GIFT:
                mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_mission_awards_gift, null);
                mGiftNameTextView = mRootView.findViewById(R.id.gift_name);
                mAwardTitleTextView = mRootView.findViewById(R.id.tv_title);
                break;
            case TRIAL:
                mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_mission_awards_trial, null);
                mTrialTicketTextView = mRootView.findViewById(R.id.tv_trial_ticket);
                mExpiredDaysTextView = mRootView.findViewById(R.id.tv_expired_days);
                mSerialNumberTextView = mRootView.findViewById(R.id.tv_serial_number);
                mSerialNumberTextView.setOnClickListener(this);
                mSerialNumberCotainer = mRootView.findViewById(R.id.tv_serial_number_container);
                mSerialNumberCotainer.setOnClickListener(this);
                mCopyButton = mRootView.findViewById(R.id.action_copy);
                mCopyButton.setOnClickListener(this);
                mAwardTitleTextView = mRootView.findViewById(R.id.tv_title);
                break;
            case BOOK_ANY:
                mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_mission_awards_any, null);
                mTrialTicketTextView = mRootView.findViewById(R.id.tv_trial_ticket);
                mExpiredDaysTextView = mRootView.findViewById(R.id.tv_expired_days);
                mSerialNumberTextView = mRootView.findViewById(R.id.tv_serial_number);
                mSerialNumberTextView.setOnClickListener(this);
                mSerialNumberCotainer = mRootView.findViewById(R.id.tv_serial_number_container);
                mSerialNumberCotainer.setOnClickListener(this);
                mCopyButton = mRootView.findViewById(R.id.action_copy);
                mCopyButton.setOnClickListener(this);
                mAwardTitleTextView = mRootView.findViewById(R.id.tv_title);
                break;
            case BOOK_SPECIFY:
                mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_mission_awards_specify, null);
                mTrialTicketTextView = mRootView.findViewById(R.id.tv_trial_ticket);
                mExpiredDaysTextView = mRootView.findViewById(R.id.tv_expired_days);
                mSerialNumberTextView = mRootView.findViewById(R.id.tv_serial_number);
                mSerialNumberTextView.setOnClickListener(this);
                mSerialNumberCotainer = mRootView.findViewById(R.id.tv_serial_number_container);
                mSerialNumberCotainer.setOnClickListener(this);
                mCopyButton = mRootView.findViewById(R.id.action_copy);
                mCopyButton.setOnClickListener(this);
                mAwardTitleTextView = mRootView.findViewById(R.id.tv_title);
                break;
            case BOOK_DISCOUNT:
                mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_mission_awards_discount, null);
                mTrialTicketTextView = mRootView.findViewById(R.id.tv_trial_ticket);
                mExpiredDaysTextView = mRootView.findViewById(R.id.tv_expired_days);
                mSerialNumberTextView = mRootView.findViewById(R.id.tv_serial_number);
                mSerialNumberTextView.setOnClickListener(this);
                mSerialNumberCotainer = mRootView.findViewById(R.id.tv_serial_number_container);
                mSerialNumberCotainer.setOnClickListener(this);
                mCopyButton = mRootView.findViewById(R.id.action_copy);
                mCopyButton.setOnClickListener(this);
                break;
            default:
                mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_mission_awards_point, null);
                mAwardPointTextView = mRootView.findViewById(R.id.tv_award_points);
                mAwardTitleTextView = mRootView.findViewById(R.id.tv_title);
        }

        // An image_type of "0" picks a bundled drawable per award type; any other value fetches
        // mImagePointer from the mission domain in the background.
        mMissionImage = mRootView.findViewById(R.id.iv_pic);
        if(mImageType.equals("0")) {
            setDefaultImageType();
        }
        else {
            String imagePath = FeedApiURL.getMissionDomain() + mImagePointer;
            new LoadBitmap().execute(imagePath, null, null);
        }

        mActionButton = mRootView.findViewById(R.id.button_action);

        // tv_expired_date, tv_name and awards_desc are used without null checks in onLoadFinished,
        // so every layout must contain them.
        mExpiredDateTextView = mRootView.findViewById(R.id.tv_expired_date);
        mAwardNameTextView = mRootView.findViewById(R.id.tv_name);
        mAwardDescTextView = mRootView.findViewById(R.id.awards_desc);
        mAwardNoticeTextView = mRootView.findViewById(R.id.awards_notice);

        LinearLayout dialogLayout = mRootView.findViewById(R.id.layout);
        dialogLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        mDotList = mRootView.findViewById(R.id.dot_list);
        // Adds 30 dot images to the dot row. BOOK_SPECIFY uses the dot2 drawable and every other
        // type uses dot.
        for (int i = 0; i < 30; i++) {
            ImageView dot = new ImageView(getContext());
            if(mAwardsType == MissionFragment.MissionAwardsType.BOOK_SPECIFY) {
                dot.setImageDrawable(getResources().getDrawable(R.drawable.dot2));
            }
            else {
                dot.setImageDrawable(getResources().getDrawable(R.drawable.dot));
            }
            mDotList.addView(dot);
        }

        mBackButton = mRootView.findViewById(R.id.back_btn);
        // On a pad the back button is hidden and never gets a listener.
        if(SystemManager.getInstance().isPad()) {
            mBackButton.setVisibility(View.GONE);
        }
        else {
            mBackButton.setOnClickListener(this);
        }
        mActionButton.setOnClickListener(this);

        // Returning true consumes touches that reach the root, so they do not fall through to
        // views behind this full-screen page.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void initLoader() {
        // initLoader reuses an existing loader with the same id, so a recreated view attaches to
        // the running query instead of starting another.
        LoaderManager.getInstance(this).initLoader(MISSION_LOADER_ID_RESOURCES, null, this);
        LoaderManager.getInstance(this).initLoader(MISSION_LOADER_ID_CONTENT, null, this);

        switch(mAwardsType) {
            case TRIAL:
                break;
            case BOOK_ANY:
                break;
            case BOOK_DISCOUNT:
                break;
            case BOOK_SPECIFY:
                break;
            case GIFT:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null for an unknown id; initLoader only ever requests ids 0 and 1.
        Loader<Cursor> cl = null;
        switch (id) {
            case MISSION_LOADER_ID_RESOURCES:
                cl = BookShelfLogic.getInstance().getMissionAwardResourecsLoader(SystemManager.getInstance().getCurrentUser(), mMissionId);
                break;
            case MISSION_LOADER_ID_CONTENT:
                cl = BookShelfLogic.getInstance().getMissionAwardContentLoader(SystemManager.getInstance().getCurrentUser(), mMissionId);
                break;
        }
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        if(cursor != null) {
            Log.d("###", "MissionAwardsFragment onLoadFinished cursor count:" + cursor.getCount());
        }

        switch (loader.getId()) {
            case MISSION_LOADER_ID_RESOURCES:
                // Only the first row is used; an empty cursor leaves the views as inflated.
                if (cursor.getCount() == 0 || cursor.moveToFirst() == false) {
                    return;
                }

                final String serial_no = cursor.getString(cursor.getColumnIndex("serial_no"));
                // For a GIFT, only reply_status "3" keeps the action button usable; null or any
                // other value disables it.
                if(mAwardsType == MissionFragment.MissionAwardsType.GIFT) {
                    String reply_status = cursor.getString(cursor.getColumnIndex("reply_status"));
                    if (reply_status != null && reply_status.equals("3")) {
                    }
                    else {
                        canClickActionButton = false;
                    }
                }

                // Applied on the UI thread and skipped for layouts without a serial-number view,
                // namely GIFT and the default points layout.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mSerialNumberTextView != null) {
                            mSerialNumberTextView.setText(serial_no);
                        }
                    }
                });
                break;
            case MISSION_LOADER_ID_CONTENT:
                if (cursor.getCount() == 0 || cursor.moveToFirst() == false) {
                    return;
                }

                final String expiration = cursor.getString(cursor.getColumnIndex("expiration"));
                final String title = cursor.getString(cursor.getColumnIndex("title"));
                final String description = cursor.getString(cursor.getColumnIndex("description"));
                final String notice = cursor.getString(cursor.getColumnIndex("notice"));
                final int action_type = cursor.getInt(cursor.getColumnIndex("action_type"));
                final String action_pointer = cursor.getString(cursor.getColumnIndex("action_pointer"));
                final String button_label = cursor.getString(cursor.getColumnIndex("button_label"));
                final String figure_label = cursor.getString(cursor.getColumnIndex("figure_label"));
                final String slogan = cursor.getString(cursor.getColumnIndex("slogan"));
                final String info_name = cursor.getString(cursor.getColumnIndex("info_name"));

                // Stored for doAction and the OTP handler, so the button acts on whichever content
                // row was delivered last.
                mActionType = action_type;
                mActionUrl = action_pointer;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Keeps the part before the first space and swaps dashes for slashes, so a
                        // value shaped yyyy-MM-dd HH:mm:ss shows as yyyy/MM/dd.
                        String tmp = expiration.split(" ")[0].replace("-", "/");
                        mExpiredDateTextView.setText(getString(R.string.mission_awards_expired_date) + " " + tmp);
                        mAwardNameTextView.setText(info_name);

                        if (mAwardTitleTextView != null && title != null) {
                            mAwardTitleTextView.setText(title);
                        }
                        mAwardDescTextView.setText(description);
                        if (mAwardNoticeTextView != null && notice != null) {
                            mAwardNoticeTextView.setText(notice);
                        }
                        if (mActionButton != null) {
                            mActionButton.setText(button_label);
                        }
                        // figure_label goes to whichever of the points, trial-ticket or gift-name
                        // views the chosen layout has; the others are null and skipped.
                        if (mAwardPointTextView != null) {
                            mAwardPointTextView.setText(figure_label);
                        }
                        if (mTrialTicketTextView != null) {
                            mTrialTicketTextView.setText(figure_label);
                        }
                        if (mGiftNameTextView != null) {
                            mGiftNameTextView.setText(figure_label);
                        }
                        if (mExpiredDaysTextView != null) {
                            mExpiredDaysTextView.setText(slogan);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Fetches the award image off the main thread and shows it in onPostExecute; a null bitmap
     * from BitmapUtil leaves the image view empty.
     */
    public class LoadBitmap extends AsyncTask<String, Integer, Bitmap> { // 網址

        @Override
        protected Bitmap doInBackground(String... params) {
            return BitmapUtil.getBitmapFromURL(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap){
            mMissionImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Static handler created in doAction's pad branches to run the delayed bus posts. Each such
     * click replaces it with a new instance wrapping the current activity.
     */
    private static H mHandler;
    private static class H extends Handler {
        /**
         * Held weakly so the static handler does not keep the activity reachable.
         */
        private final WeakReference<MissionContentActivity> mActivity;

        public H(MissionContentActivity activity) {
            mActivity = new WeakReference<MissionContentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MissionContentActivity activity = mActivity.get();
        }
    }

    /**
     * A true argument re-enables refresh and swipe. A false argument disables both and stops any
     * running refresh spinner. Pads are left untouched either way.
     */
    private void setRefreshDisable(boolean enable) {
        if(SystemManager.getInstance().isPad() == false) {
            if(enable) {
                MainActivityV5.setRefreshEnable(true);
                MainActivityV5.setRefreshSwipeEnable(true);
            }
            else {
                MainActivityV5.setRefreshEnable(false);
                MainActivityV5.setRefreshSwipeEnable(false);
                MainActivityV5.setRefreshing(false);
            }
        }
    }

    private void sendGAEvent() {
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
    }

    private void doAction() {
        // Once onLoadFinished has marked a GIFT unusable, clicks are ignored.
        if(canClickActionButton == false) {
            return;
        }

        // mActionType comes from the content row; 0 or any value outside 1 to 5 does nothing.
        switch(mActionType) {
            case 1://關閉, 進入活動一覽頁
                closePage();
                if(SystemManager.getInstance().isPad()) {
                    mHandler = new H((MissionContentActivity) mActivity);
                    // The bus event is posted 500 ms after closePage queues the close on the root
                    // view, so it follows the close. On a pad the host must be a
                    // MissionContentActivity, or this cast throws.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            BusProvider.getInstance().post(new RequestEventMissionActivityList(RequestEventMissionActivityList.EventType.SUCCESS));
                        }
                    }, 500);
                }
                else {
                    // Phones post the same delayed event through a main-looper handler instead of
                    // the static one.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BusProvider.getInstance().post(new RequestEventMissionActivityList(RequestEventMissionActivityList.EventType.SUCCESS));
                        }
                    }, 500);
                }
                break;
            case 2://關閉, 進入兌換一覽頁
                closePage();
                if(SystemManager.getInstance().isPad()) {
                    mHandler = new H((MissionContentActivity) mActivity);
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            BusProvider.getInstance().post(new RequestEventMissionExchangeList(RequestEventMissionExchangeList.EventType.SUCCESS));
                        }
                    }, 500);
                }
                else {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BusProvider.getInstance().post(new RequestEventMissionExchangeList(RequestEventMissionExchangeList.EventType.SUCCESS));
                        }
                    }, 500);
                }
                break;
            case 3:// 啟用瀏覽器
                // Opens mActionUrl in a browser only when the network is up;
                // startNewActivityAndExit then closes the page.
                if (SystemManager.checkNetWorkState(mActivity) && mActionUrl != null) {
                    startNewActivityAndExit(new Intent(Intent.ACTION_VIEW, Uri.parse(mActionUrl)));
                }
                break;
            case 4://需要OTP再加載
                if (SystemManager.checkNetWorkState(mActivity) && mActionUrl != null) {
                    // Only sends the request. The browser opens later in onGetMissionOTPEvent,
                    // when the bus delivers a successful result.
                    getMissionOTP();
                }
                break;
            case 5://關閉, 通知券卡兌換成功
                closePage();
                if(SystemManager.getInstance().isPad()) {
                    mHandler = new H((MissionContentActivity) mActivity);
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            BusProvider.getInstance().post(new RequestEventCouponExchange(RequestEventCouponExchange.EventType.SUCCESS));
                        }
                    }, 500);
                }
                else {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BusProvider.getInstance().post(new RequestEventCouponExchange(RequestEventCouponExchange.EventType.SUCCESS));
                        }
                    }, 500);
                }
                break;
        }
    }

    private void setDefaultImageType() {
        // Fallback images used when image_type is "0"; BOOK_DISCOUNT and BOOK_SPECIFY share the
        // coupon picture.
        switch (mAwardsType) {
            case TRIAL:
                mMissionImage.setImageResource(R.drawable.pic_experience);
                break;
            case BOOK_ANY:
                mMissionImage.setImageResource(R.drawable.pic_book);
                break;
            case BOOK_DISCOUNT:
            case BOOK_SPECIFY:
                mMissionImage.setImageResource(R.drawable.pic_coupon);
                break;
            case GIFT:
                mMissionImage.setImageResource(R.drawable.pic_gift);
                break;
            default:
                mMissionImage.setImageResource(R.drawable.pic_gotpoint);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the page subscribes only while resumed, an OTP result that arrives while it is
        // paused is not received here.
        BusProvider.getInstance().register(this);
        isOttoRegistered = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(isOttoRegistered) {
            BusProvider.getInstance().unregister(this);
        }
        isOttoRegistered = false;
    }

    private void getMissionOTP() {
        SyncDataLogic.getInstance().getMissionOTPRequest();
    }

    @Subscribe
    public void onGetMissionOTPEvent(RequestEventGetMissionOTP event) {
        // The link is mission domain + mActionUrl + "&OTP=" + otp, so mActionUrl must already
        // carry a query string. For example, path?id=7 becomes <domain>path?id=7&OTP=<otp>.
        // Results other than SUCCESS are ignored.
        if (event.type == RequestEventGetMissionOTP.EventType.SUCCESS) {
            String otp = event.getOtp();
            if (SystemManager.checkNetWorkState(mActivity) && mActionUrl != null) {
                startNewActivityAndExit(new Intent(Intent.ACTION_VIEW, Uri.parse(FeedApiURL.getMissionDomain() + mActionUrl + "&OTP=" + otp)));
            }
        }
    }

    private void startNewActivityAndExit(Intent intent) {
        // Pads launch the intent directly. Phones hand it to MainActivityV5 through
        // setMissionIntent, so the phone host must be that activity. In both cases the page then
        // closes.
        if(SystemManager.getInstance().isPad()) {
            startActivity(intent);
        }
        else {
            ((MainActivityV5) getActivity()).setMissionIntent(intent);
        }
        closePage();
    }

    private void closePage() {
        // Posting to the root view defers the close until the current click or event handling
        // returns. Pads close through the activity's back press; phones pop the activity's
        // fragment back stack.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                if(SystemManager.getInstance().isPad()) {
                    mActivity.onBackPressed();
                }
                else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
    }
}
