/*
 * Builds and runs the settings screen. onCreateView inflates the layout and binds every row and
 * switch to one shared click listener. It then fills in login state, book-list update time,
 * storage use and the unread-push badge from UserPreferencesManager, shared preferences and two
 * cursor loaders. A tap either flips a saved preference and repaints its switch through
 * setBtnStatus, or pushes another fragment through the host activity's OnFragmentAction. Login
 * pages report back through the SSO and login listeners. Book-list sync progress arrives as a
 * local APP_UPDATE_STATUS broadcast, and onResume re-reads everything on screen.
 */
package com.cyvoria.eReader.fragment.setting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic.AppUpdateState;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.DeviceSpace;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.NavigationFragment;
import com.cyvoria.eReader.fragment.QrCodeFragment;
import com.cyvoria.eReader.fragment.setting.LoginFragment.LoginStatusListener;
import com.cyvoria.eReader.fragment.setting.SSOFragment.SSOEventListener;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyLoginRefreshUIEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder.CustomAlertDialogListener;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements LoaderCallbacks so the two loader ids below feed onLoadFinished. The host activity
 * must implement OnFragmentAction, or onAttach throws.
 */
public class SettingFragmentV5 extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader ids. onCreateLoader and onLoadFinished both switch on them, so each must stay
     * distinct. Id 1 watches the current user's package rows and id 2 watches the unread
     * push-message count.
     */
    private static final int MonitorGetUserPackage = 1;
    private static final int MonitorPushMessageCount = 2;

    /**
     * Time of the last accepted tap in mOnClickListener. It starts at 0, so the first tap always
     * clears the half-second debounce.
     */
    private long onClickTime = 0;

    private ScrollView scrollView;
    private RelativeLayout rlExperienceInfo, rlAccountInfo, rlChangeAccount, rlUpdateBookList, rlPushMsgCenter, rlMemoryManagement, rlDayNightMode,
            rlSetPassword, rlNoExchange, rlGoogleIAP, rlWebBuyBook, rlNotifyManagement, rlLineLife, rlFBFans, rlQA, rlNavigation,
            rlTermsAndConditions, rlPrivacyPolicy, rlHamiTermsAndConditions, rlHamiPrivacyPolicy,
            rlHamiPersonalDataCollectionNotice, rlContactUs, rlSystemSetting,rlLBSButtonSpace;
    /**
     * The account label is hidden in onPause for logged-in users and shown again in onResume; the
     * update-booklist label is shown by mReceiver when a sync ends.
     */
    private TextView tvExperienceDeadLine, tvExperienceRegister, tvAccount, tvUpdateBookList, tvAppVersion, tvLastMemory, tvCompanyName;
    /**
     * ivUpdateBookList is the book-list sync spinner. Its visibility also serves as the
     * in-progress flag checked before another sync can start.
     */
    private ImageView ivAccountIcon, ivUpdateBookList, ivAppIcon;
    /**
     * Switch-style buttons whose background setBtnStatus flips between the open and close
     * drawables. btnPushMsgCount is the unread badge, filled by the push-count loader.
     */
    private Button btnLogin, btnAutoLogin, btnPushMsg, btnPushMsgCount, btnSyncNote, btnSyncLastRead, btnEPaperMode, btnScreenCapture,btnLoginLBS;
    /**
     * Written by the worker thread in getDeviceSpace and read only inside the Runnable that thread
     * posts afterwards, so the read follows the write.
     */
    private DeviceSpace mDeviceSpace;
    private LinearLayout rootLayout;
    /**
     * Main-looper handler created first in onCreateView. Every deferred or cross-thread UI update
     * goes through it, and removeAllCallbacks drops whatever is still queued.
     */
    private Handler mHandler;
    /**
     * Host activity, cast in onAttach and cleared in onDetach. This is why every navigation branch
     * checks it for null first.
     */
    OnFragmentAction onFragmentAction;
    /**
     * Static, so the debug toggle is shared by every instance and survives recreating this
     * fragment. Each flip is mirrored into SystemManager.DBG_MSG.
     */
    public static boolean DEBUG_MODE_OPEN = false;
    /**
     * Taps on the app icon since the last toggle. The count never decays over time, so ten taps
     * spread over any period will flip debug mode.
     */
    private int debugClickCount = 0;
    /**
     * Number of icon taps that flips debug mode; the counter resets to 0 at each flip.
     */
    private static final int DEBUG_ACTIVATE_COUNT = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Created before findView and refreshLoginStatus because both call setBtnStatus, which
        // does nothing while mHandler is null.
        mHandler = new Handler(Looper.getMainLooper());

        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_setting_v5, container, false);

        // 攔截觸控事件，避免穿透到下層畫面 //
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true marks the event as consumed. Child views still get touches first,
                // so only touches no child claims stop at the root.
                return true;
            }
        });

        // findView must run first, because every later call here writes to the views it looks up.
        findView();
        // Starts a background storage query. The label fills in later through mHandler.
        getDeviceSpace();
        // Shows the cached last-update text. The spinner image stays hidden until a sync is
        // started from the update row.
        refreshBookListLastUpdateTime();

        // Besides the account area, this also paints the push, note-sync, last-read-sync and
        // auto-login switches from stored preferences.
        refreshLoginStatus();
        // Registered here and unregistered only in onDestroy, so sync results still arrive while
        // the fragment is paused or stopped.
        registerReceiver();

		/* Register the cursor loaders */
        LoaderManager.getInstance(this).initLoader(MonitorGetUserPackage, null, this);
        // initLoader reuses an existing loader with the same id. A recreated view therefore
        // reattaches to running queries instead of starting new ones; results land in
        // onLoadFinished.
        LoaderManager.getInstance(this).initLoader(MonitorPushMessageCount, null, this);

        // Must follow findView. It replaces ivAppIcon's shared click listener with its own, so
        // icon taps skip the half-second debounce in mOnClickListener.
        addDebugTrigger();

        // Analytics category for the push-toggle events in the click listener, which pair it with
        // ga_action.
        ga_category = getString(R.string.category_setting) + "_" + getString(R.string.category_gcm);

        // 初始化 FB//
        KBFacebookSDK.getInstance().init(getActivity());

        return rootLayout;
    }

    /**
     * Reads lastUpdateTime_from4.0 from the update booklist preferences and appends it to the
     * label prefix. When the key is absent, the label shows only the prefix. Gives the same result
     * as refreshLastUpdateTime.
     */
    public void refreshBookListLastUpdateTime() {
        String lastUpdateTime = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE).getString("lastUpdateTime_from4.0", "");
        tvUpdateBookList.setText(getResources().getString(R.string.setting_lastUpdateTime) + lastUpdateTime);
    }

    /**
     * Otto bus callback. Each posted NotifyLoginRefreshUIEvent re-reads login state and repaints
     * the account area and switches.
     */
    @Subscribe
    public void OnNotifyLoginRefreshUIEvent(NotifyLoginRefreshUIEvent ev) {
        refreshLoginStatus();
    }

    /**
     * Masks part of an account for display. For a mail address, a local part over 4 characters has
     * indices 4 to 6 starred, otherwise only index 1; the domain is kept. Phone numbers follow the
     * same rule over the whole string. Any other text comes back unchanged, and null or empty
     * input returns an empty string.
     */
    private String maskAccount(String account) {

        if (account == null || account.length() == 0) {
            return "";
        }

        // Splits at the first @, so any later @ stays in the domain part; an empty local part such
        // as @x comes back as @x.
        if (account.contains("@")) {
            // mail account

            String subMail = account.substring(0, account.indexOf("@"));
            String subDomain = account.substring(account.indexOf("@") + 1);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < subMail.length(); i++){
                char c = subMail.charAt(i);

                // Worked examples: abcdefgh becomes abcd***h; abcde has only index 4 starred,
                // giving abcd*; abc becomes a*c; a one-character local part is left as is, since
                // index 1 never occurs.
                if(subMail.length() > 4){
                    if(i > 3 && i < 7) c = '*';

                    sb.append(c);
                }else{
                    if(i == 1) c = '*';

                    sb.append(c);
                }
            }
            account = sb.toString() + "@" + subDomain;

        } else if (Patterns.PHONE.matcher(account).matches()) {
            // phone number account
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < account.length(); i++){
                char c = account.charAt(i);

                if(account.length() > 4){
                    if(i > 3 && i < 7) c = '*';

                    sb.append(c);

                }else{
                    if(i == 1) c = '*';
                    sb.append(c);
                }
            }
            account = sb.toString();
        }

        return account;
    }

    /**
     * Refresh the Login status between UI and UserPreferencesManager
     */
    private void refreshLoginStatus() {
        // Session checks come first. A session without usable data is cleared and then treated as
        // logged out for the rest of this method.
        final UserPreferencesManager mUPM = UserPreferencesManager.getInstance();
        boolean isSessionExist = mUPM.isSessionExist();
        boolean isDataAvailable = mUPM.isDataAvailable();
        if (isSessionExist){
            if (!isDataAvailable){
                // Clears stored user data, so later isSessionExist checks no longer see a
                // half-valid login.
                mUPM.clearData();
                isSessionExist = false;
            }
        }

        if (isSessionExist) {
            /* 顯示帳號與登出按鈕 */
            try {
                // The stored email is URL-encoded UTF-8. It is decoded and then trimmed to get the
                // displayed account.
                String account = URLDecoder.decode(mUPM.getEmail(), "utf-8").trim();
                String display_account = account;
                if (account.startsWith("(")){
                    display_account = display_account.substring(display_account.indexOf(")")+1);
                }
                int TPAId = mUPM.getTPAId();

                // Only TPA id 6 keeps the login label while a session exists. Case 6 below also
                // blanks the account text and shows the experience row.
                if (TPAId != 6) {
                    btnLogin.setText(R.string.setting_logout);
                }
                else {
                    btnLogin.setText(R.string.setting_login);
                }

                // Masking runs before the provider tags are added, so a tag is never starred.
                display_account = maskAccount(display_account);

                // Only cases 2 and 3 change the account text, and only case 5 shows an icon. Every
                // other id, including unknown ones, hides the icon.
                switch (TPAId) {

                    case 1:

                        ivAccountIcon.setVisibility(View.GONE);

                        break;
                    /**
                     * Facebook登入
                     */
                    case 2:

                        ivAccountIcon.setVisibility(View.GONE);
                        display_account = "(Facebook)" + display_account;

                        break;
                    /**
                     * Google登入
                     */
                    case 3:

                        ivAccountIcon.setVisibility(View.GONE);
                        display_account = "(Google)" + display_account;

                        break;
                    /**
                     * TW 微博登入
                     */
                    case 4:

                        ivAccountIcon.setVisibility(View.GONE);

                        break;
                    /**
                     * CHT SSO
                     */
                    case 5:

                        // Decodes the icon bitmap through BitmapUtil each time this case runs,
                        // which is on every refresh.
                        ivAccountIcon.setImageBitmap(BitmapUtil.readBitmap(HBApplication.getAppContext(), R.drawable.icon_cht));
                        ivAccountIcon.setVisibility(View.VISIBLE);

                        break;
                    // Shows an empty account text and the experience row with its deadline.
                    // rlExperienceInfo is shown only here, so other TPA ids leave its previous
                    // visibility while logged in.
                    case 6:

                        ivAccountIcon.setVisibility(View.GONE);
                        display_account = "";
                        rlExperienceInfo.setVisibility(View.VISIBLE);
                        updateExperienceUI();

                        break;
                    case 7:

                        ivAccountIcon.setVisibility(View.GONE);

                        break;
                    default:

                        ivAccountIcon.setVisibility(View.GONE);

                        break;

                }

                tvAccount.setText(display_account);
                rlAccountInfo.setVisibility(View.VISIBLE);

                // The change-account row appears only when getSubNo returns true.
                int changeAccountVisibility = mUPM.getSubNo() ? View.VISIBLE : View.GONE;
                rlChangeAccount.setVisibility(changeAccountVisibility);

            } catch (UnsupportedEncodingException e) {
                // If decoding throws, the account text, icon, button label and rows keep their
                // previous state. The location-login space below is still hidden.
                e.printStackTrace();
            }

            // The location-login area is offered only while logged out.
            rlLBSButtonSpace.setVisibility(View.GONE);

        } else {
            /* 顯示登入按鈕 */

            // set experience view invisible.
            rlExperienceInfo.setVisibility(View.GONE);

            // Resets every account widget to the logged-out state, including the experience row
            // hidden just above.
            ivAccountIcon.setVisibility(View.GONE);
            tvAccount.setText(R.string.setting_page_account);
            btnLogin.setText(R.string.setting_login);
            rlAccountInfo.setVisibility(View.GONE);
            rlChangeAccount.setVisibility(View.GONE);

            // Makes room for the location-login button, which the click handler uses to start a
            // login without a session.
            rlLBSButtonSpace.setVisibility(View.VISIBLE);
        }

        /*-------將使用者的設定推播同步等狀態顯示在按鈕上-------*/
        setBtnStatus(btnPushMsg, mUPM.getPushServer());
        // These run on every refresh, so the switches follow stored preferences even after another
        // screen changes them.
        setBtnStatus(btnSyncNote, mUPM.getMyDocSyncServer());
        setBtnStatus(btnSyncLastRead, mUPM.getLastReadSyncServer());
        setBtnStatus(btnAutoLogin,mUPM.getAuto3GLogin());
    }

    /**
     * Posts the background change instead of applying it directly. Any thread can call it, and the
     * change always lands on a later main-loop pass. Nothing happens when mHandler or the view is
     * null, for example before onCreateView.
     */
    private void setBtnStatus(final View v, final boolean status) {
        if (mHandler != null && v != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    v.setBackgroundResource(status ? R.drawable.setting_open : R.drawable.setting_close);
                }
            });
        }
    }

    /**
     * Queries storage use on a new thread on every call, which happens at creation and at each
     * onResume, then posts the label update to the main thread. A RuntimeException in the query
     * leaves the previous label in place.
     */
    private void getDeviceSpace() {
        new Thread(new Runnable() {
            public void run() {
                /* 查看目前個人區空間使用狀況 */
                try {
                    mDeviceSpace = PersonalLogic.getInstance().getBookDownloadedCount();
                    try {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Context appContext = HBApplication.getAppContext();
                                // The label is the prefix string followed directly by
                                // areaAvailableSpace as DeviceSpace holds it.
                                tvLastMemory.setText(appContext.getString(R.string.setting_PersonalAreaAvailableSpace) + mDeviceSpace.areaAvailableSpace);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows a confirmation dialog with the given title, using the logout-confirm text as its
     * button label. Its callbacks are empty, so both buttons only close it.
     */
    private void showDilogMsg(String title) {

        CustomAlertDialogBuilder alterDlg = new CustomAlertDialogBuilder(getActivity(),
                R.style.ShelfBookInfoDialog,
                title,
                getString(R.string.tool_logout_confirm),
                new CustomAlertDialogListener() {
                    @Override
                    public void onLeftBtnOnClick() {
                    }
                    @Override
                    public void onRightBtnOnClick() {
                    }
                });
        alterDlg.show();

    }

    /**
     * Kept so onDestroy can unregister mReceiver from the same manager instance.
     */
    LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Listens only for the local APP_UPDATE_STATUS action, bound to the activity's
     * LocalBroadcastManager.
     */
    private void registerReceiver() {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("APP_UPDATE_STATUS");
        mLocalBroadcastManager.registerReceiver(mReceiver, mFilter);
    }

    /**
     * Ends the book-list sync indicator. Success, timeout, failure and session-key failure all
     * hide and stop the spinner, show the label and reload the stored time. Only success passes
     * true to setLastUpdateTime. APP_UPDATEING is ignored, and any other value, null included,
     * asks SyncDataLogic for the user's current status.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("APP_UPDATE_STATUS")) {
                // The state arrives as an AppUpdateState name string and is compared against each
                // constant's toString below.
                String state = intent.getStringExtra("appUpdateState");
                String userId = SystemManager.getInstance().getCurrentUser();

                SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE);
                if(AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(state)){

                    tvUpdateBookList.setVisibility(View.VISIBLE);
                    ivUpdateBookList.setVisibility(View.GONE);
                    // clearAnimation stops any animation on the image as well as hiding it, so a
                    // later sync starts from a clean view.
                    ivUpdateBookList.clearAnimation();
                    PersonalLogic.getInstance().setLastUpdateTime(true);
                    // Called after setLastUpdateTime, so the label reads the update booklist
                    // preferences after that call returns.
                    refreshLastUpdateTime();

                } else if(AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(state)){

                    tvUpdateBookList.setVisibility(View.VISIBLE);
                    ivUpdateBookList.setVisibility(View.GONE);
                    ivUpdateBookList.clearAnimation();
                    PersonalLogic.getInstance().setLastUpdateTime(false);
                    refreshLastUpdateTime();

                } else if (AppUpdateState.APP_UPDATE_FAIL.toString().equals(state)) {

                    // Failure and session-key failure also null the userId,pushBookId entry in the
                    // update booklist preferences before the row is reset. commit writes
                    // synchronously.
                    sp.edit().putString("userId,pushBookId", null).commit();
                    tvUpdateBookList.setVisibility(View.VISIBLE);
                    ivUpdateBookList.setVisibility(View.GONE);
                    ivUpdateBookList.clearAnimation();
                    PersonalLogic.getInstance().setLastUpdateTime(false);
                    refreshLastUpdateTime();

                } else if (AppUpdateState.APP_UPDATEING.toString().equals(state)) {
                    // 更新中，不需處理
                } else if (AppUpdateState.APP_SESSION_KEY_FAIL.toString().equals(state)) {

                    sp.edit().putString("userId,pushBookId", null).commit();
                    tvUpdateBookList.setVisibility(View.VISIBLE);
                    ivUpdateBookList.setVisibility(View.GONE);
                    ivUpdateBookList.clearAnimation();
                    PersonalLogic.getInstance().setLastUpdateTime(false);
                    refreshLastUpdateTime();

                } else {
                    // Fallback for unknown or missing states, null included. It queries status for
                    // the current user instead of touching the UI.
                    SyncDataLogic.getInstance().getAPPUpdateStatus(userId);
                }

                if (state != null) {
                    if (AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(state)) {

                    } else if (AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(state)) {

                    } else if (AppUpdateState.APP_UPDATE_FAIL.toString().equals(state)) {

                    }
                }
            }
        }
    };


    /**
     * One listener serves every row and switch, dispatching by comparing the tapped view with each
     * field. Taps are debounced. Most network-bound actions first call
     * SystemManager.checkNetWorkState and simply return when it reports no connection.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            String msg = null;

            // abs means a clock set backwards cannot block taps for long. Example: with the last
            // accepted tap at t=1000, a tap at 1300 gives 300 and is dropped, while one at 1600
            // gives 600 and is handled.
            long duration = Math.abs(onClickTime - System.currentTimeMillis());

            // SECOND_IN_MILLIS / 2 is 500 ms. Dropped taps do not move onClickTime, so the window
            // is always measured from the last accepted tap.
            if (duration < DateUtils.SECOND_IN_MILLIS / 2) {
                return;
            }

            onClickTime = System.currentTimeMillis();

            // Fetched once per tap. The dialog callbacks below capture this reference.
            final UserPreferencesManager mUPM = UserPreferencesManager.getInstance();
            /**
             *  LoginStatusChange 帳號中~~~~~~~~~~~~~~~~~~
             *  **/

            if (v == tvExperienceRegister) {

                // Experience accounts see the limit dialog here instead of any registration flow.
                BookLogic.getInstance().showExperienceLimitDlg(getActivity(),
                        getResources().getString(R.string.experience_dialog_limit_msg_1));

            }else if (v == btnLogin) {

                // Logged out: opens the SSO chooser. Its two listeners route each chosen login
                // page and the login result back into this fragment.
                if (!mUPM.isSessionExist()) {

                    if (!SystemManager.checkNetWorkState(getActivity())) {
                        return;
                    }

                    // login 畫面
                    SSOFragment f = new SSOFragment();
                    f.setListener(mSSOEventListener);
                    f.setLoginStatusListener(mLoginListener);

                    if (null != onFragmentAction) {
                        onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                    }

                }else {

                    // logout
                    // 判斷是否為體驗會員
                    if(PersonalLogic.getInstance().isExperience()){

                        // The use(er) is experience member.
                        // showToast
                        BookLogic.getInstance().showExperienceLimitDlg(getActivity(),
                                getResources().getString(R.string.experience_dialog_limit_msg_1));

                    }else {

                        // The use(er) is normal member.
                        String account = null;
                        // Logout path for logged-in, non-experience accounts. Decodes the email,
                        // strips a (Facebook) prefix of 10 characters or a (Google) prefix of 8,
                        // and masks the rest for the confirm text. If decoding throws, account
                        // stays null and maskAccount turns it into an empty string.
                        try {
                            account = URLDecoder.decode(mUPM.getEmail(), "utf-8");
                            if(account.startsWith("(Facebook)")){
                                account = account.substring(10);
                            }else if(account.startsWith("(Google)")){
                                account = account.substring(8);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        String displayAccount = maskAccount(account);

                        // The confirm dialog appears only with a network connection. Without one,
                        // nothing visible happens.
                        if (SystemManager.checkNetWorkState(getActivity())) {
                            CustomAlertDialogBuilder alterDlg = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog, getString(R.string.tool_logout_tip, displayAccount),
                                    getString(R.string.tool_logout_cancel),
                                    getString(R.string.tool_logout_confirm),
                                    new CustomAlertDialogListener() {
                                        @Override
                                        public void onLeftBtnOnClick() {
                                        }

                                        @Override
                                        public void onRightBtnOnClick() {

                                            // On confirm, the current user's queued downloads are
                                            // cancelled before logout, then the screen repaints as
                                            // logged out.
                                            String user = SystemManager.getInstance().getCurrentUser();
                                            // 取消書籍下載
                                            DownloadLogic.getInstance().cancelAllDownloadQueue(user);
                                            // 登出
                                            PersonalLogic.getInstance().logout();
                                            refreshLoginStatus();
                                        }
                                    });
                            alterDlg.show();
                        }

                        // For Facebook accounts, the SDK session is logged out at tap time,
                        // regardless of the dialog's buttons and of connectivity. The SDK is
                        // initialised first if it is not yet.
                        if (mUPM.getTPAId() == UserPreferencesManager.TPAID_FACEBOOK) {
                            if (!KBFacebookSDK.getInstance().isInitialized()) {
                                KBFacebookSDK.getInstance().init(SettingFragmentV5.this.getActivity());
                            }
                            KBFacebookSDK.getInstance().logout();
                        }

                    }

                }
            }else if (v == rlSystemSetting) {

                // Opens the device's system settings in a new task. This row gets the listener
                // only when StaticResource.IS_SHOW_SYSTEM_SETTING is true.
                Intent intent = new Intent (Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }else if (v == rlChangeAccount) {

                if (!SystemManager.checkNetWorkState(getActivity())) {
                    return;
                }

                // The two false arguments go straight to LoginFragment's constructor. The page is
                // pushed with the same animations as the other screens.
                LoginFragment loginFragment = new LoginFragment(false, false);
                if (null != onFragmentAction) {
                    onFragmentAction.addFragment(loginFragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }

            }else if (v == rlAccountInfo) {

                // Experience accounts get a toast. Others open the subscription page in
                // QrCodeFragment, which receives the URL, the tracking query and the current login
                // state.
                if(PersonalLogic.getInstance().isExperience()){

                    // The use(er) is experience member.
                    // showToast
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }

                }else {

                    if (null != onFragmentAction) {
                    /* 跳轉至訂閱內容 */
                        String officialWebsiteUrl = "https://www.hamibook.com.tw/Member/paylist";
                        // Tracking query string, passed to QrCodeFragment separately from the base
                        // URL.
                        String officialWebsiteContentTerm = "utm_source=HamiBook&utm_medium=servicePage&utm_campaign=Monthly&utm_content=subscription#/paylist";
                        QrCodeFragment qrCodeFragment =
                                QrCodeFragment.newInstance(officialWebsiteUrl, officialWebsiteContentTerm, PersonalLogic.getInstance().isLogin());
                        onFragmentAction.addFragment(qrCodeFragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                    }

                }

            }/*----------LBS--------*/
             else if (v == btnLoginLBS) {

                /*----------判斷是否使用者還沒登入--------*/
                if (!mUPM.isSessionExist()){

                    // Logged out: if online, starts location login directly.
                    if (!SystemManager.checkNetWorkState(getActivity())) {
                        return;
                    }
                    /*----------判斷定位是否可用並開始LBS登入功能--------*/
                    loginLBS();

                }/*----------判斷體驗會員還是一般會員--------*/
                  else if(PersonalLogic.getInstance().isExperience()){

                      /*----------體驗會員顯示LBS已開啟的提示--------*/
                    FragmentActivity activity = getActivity();
                    // Experience accounts are only told that location login is already on.
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.setting_lbs_is_on));
                    }

                }/*----------不是體驗會員顯示Dialog詢問使用者是否切換帳號--------*/
                  else {

                    // A normal account must log out first. On confirm, downloads are cancelled,
                    // the session ends, the screen repaints, and then loginLBS runs.
                    if (SystemManager.checkNetWorkState(getActivity())) {

                        CustomAlertDialogBuilder alterDlg = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog, getString(R.string.setting_login_lbs_dialog_msg),
                                getString(R.string.tool_logout_cancel),
                                getString(R.string.setting_login_lbs_dialog_btn_go),
                                new CustomAlertDialogListener() {
                                    @Override
                                    public void onLeftBtnOnClick() {}

                                    @Override
                                    public void onRightBtnOnClick() {

                                        String user = SystemManager.getInstance().getCurrentUser();
                                        // 取消書籍下載
                                        DownloadLogic.getInstance().cancelAllDownloadQueue(user);
                                        // 登出
                                        PersonalLogic.getInstance().logout();
                                        refreshLoginStatus();

                                        /*----------LBS登入功能--------*/
                                        loginLBS();
                                    }
                                });
                        alterDlg.show();
                    }
                }

            }
            /*----------------------我可閱讀的書籍--------------------------*/
            else if (v == rlUpdateBookList) {
                // The spinner image doubles as the in-progress flag. It is shown when a sync
                // starts and hidden by mReceiver, so taps in between are ignored.
                if (ivUpdateBookList.getVisibility() == View.VISIBLE) {
                    // 動畫增加中，不能再更新書單!!
                    return;
                }

                boolean isUpdateSuccess;
                // Experience accounts pass the stored getPrefIsUpdateBook40 flag and others always
                // pass true. The returned boolean tells whether a sync was started.
                if (PersonalLogic.getInstance().isExperience()) {
                    boolean prefIsUpdateBook40 = UserPreferencesManager.getInstance().getPrefIsUpdateBook40();
                    isUpdateSuccess = SyncDataLogic.getInstance().syncBookList(getActivity(), prefIsUpdateBook40);

                }else {
                    isUpdateSuccess = SyncDataLogic.getInstance().syncBookList(getActivity(), true);
                }

                // Only a started sync clears the audio list time, shows the spinner and records
                // APP_UPDATEING. mReceiver later replaces that state with the outcome.
                if (isUpdateSuccess) {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    PersonalLogic.getInstance().clearAudioBookListLastUpdate(userId);
                    // 若成功時，畫面上按鈕做動畫處理...
                    ivUpdateBookList.setVisibility(View.VISIBLE);

                    // 儲存狀態
                    SyncDataLogic.getInstance().setAPPUpdateStatus(userId, AppUpdateState.APP_UPDATEING);
                }
            }
            /*-----------------------PUSH訊息---------------------*/
            else if (v == btnPushMsg) {
                // Turning push off needs confirmation; turning it on is immediate. Both paths save
                // the preference, start or stop the push server, repaint the switch and log an
                // analytics event.
                if (mUPM.getPushServer()) {
                    // 詢問是否關閉推播功能
                    msg = "關閉後即無法接收系統與新刊通知，確認關閉?";
                    CustomAlertDialogBuilder alterDlg = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog, msg,
                            getString(R.string.tool_logout_cancel),
                            getString(R.string.tool_logout_confirm),
                            new CustomAlertDialogListener() {
                                @Override
                                public void onLeftBtnOnClick() {
                                }

                                @Override
                                public void onRightBtnOnClick() {
                                    mUPM.savePushServer(false);
                                    CommunicationsManager.getInstance().stopPushServer();
                                    setBtnStatus(btnPushMsg, false);
                                    // Reads the action label through getActivity(), so the
                                    // fragment must still be attached when the confirm button is
                                    // pressed.
                                    ga_action = getActivity().getString(R.string.action_close);
                                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, "", "");
                                }
                            });
                    alterDlg.show();
                } else {
                    // 直接開啟
                    mUPM.savePushServer(true);
                    CommunicationsManager.getInstance().sendPushServer();
                    setBtnStatus(btnPushMsg, true);
                    ga_action = getActivity().getString(R.string.action_open);
                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, "", "");
                }
            }
            /*-----------------------PUSH訊息中心---------------------*/
            else if (v == rlPushMsgCenter) {
                // Opening the message center also resets swipe and turns off refresh and
                // refresh-swipe in MainActivityV5, then logs the shelf switch as Push_Msg.
                if (null != onFragmentAction) {
                    onFragmentAction.addFragment(new NotifyMessageFragment(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }

                if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                    ((MainActivityV5) getActivity()).setReSetSwipeEnable();
                    ((MainActivityV5) getActivity()).setRefreshEnable(false);
                    ((MainActivityV5) getActivity()).setRefreshSwipeEnable(false);
                }
                ((MainActivityV5)getActivity()).saveSwitchBookShelfLog(BookSelfType.Push_Msg);

            }
            /*-------------------------個人書櫃使用狀況--------------------------*/
            else if (v == rlMemoryManagement) {
                if (null != onFragmentAction) {
                    PersonalAreaStorageLimitFragment mPersonalAreaStorageLimitFragment = new PersonalAreaStorageLimitFragment();
                    onFragmentAction.addFragment(mPersonalAreaStorageLimitFragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }
            }
            /*----------------------資料同步 筆記------------------------------*/
            else if (v == btnSyncNote) {
                // Experience accounts only get a toast. Turning note sync off is immediate;
                // turning it on also starts a sync of the current user's notes.
                if(PersonalLogic.getInstance().isExperience()){

                    // The use(er) is experience member.
                    // showToast
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }

                }else {

                    // The use(er) is normal member.

                    if (mUPM.getMyDocSyncServer()) {
                        // 直接關閉筆記同步
                        mUPM.saveMyDocSyncServer(false);
                        setBtnStatus(btnSyncNote, false);
                    } else {
                        // 直接開啟
                        mUPM.saveMyDocSyncServer(true);
                        setBtnStatus(btnSyncNote, true);

                        // 執行筆記同步
                        String userId = SystemManager.getInstance().getCurrentUser();
                        SyncNotesLogic.getInstance().syncUserNotes(userId, true);
                    }

                }

            }
            /*----------------------資料同步 最後閱讀頁------------------------------*/
            else if (v == btnSyncLastRead) {

                // Same pattern for last-read sync. Enabling it uploads every book's last-read
                // position once, straight away.
                if(PersonalLogic.getInstance().isExperience()){

                    // The use(er) is experience member.
                    // showToast
                    FragmentActivity activity= getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }

                }else {

                    // The use(er) is normal member.

                    if (mUPM.getLastReadSyncServer()) {
                        mUPM.saveLastReadSyncServer(false);
                        setBtnStatus(btnSyncLastRead, false);
                    } else {
                        mUPM.saveLastReadSyncServer(true);
                        setBtnStatus(btnSyncLastRead, true);

                        // 立即上傳一次書籍最後閱讀頁資訊
                        SyncNotesLogic.getInstance().postUserAllBookLastRead(
                                SystemManager.getInstance().getCurrentUser(), false);
                    }

                }
            }
            /*--------------------電子紙模式---------------------*/
            else if (v == btnEPaperMode) {
                // E-paper mode and the page-turn animation are kept opposite: enabling e-paper
                // turns the animation off, and disabling it turns the animation back on.
                if (mUPM.getPrefEPaperMode()) {
                    mUPM.setPrefEPaperMode(false);
                    // Enable Page Turning animation...
                    mUPM.setPrefPageTurningAnimation(true);
                    setBtnStatus(btnEPaperMode, false);
                } else {
                    mUPM.setPrefEPaperMode(true);
                    // Disable Page Turning animation...
                    mUPM.setPrefPageTurningAnimation(false);
                    setBtnStatus(btnEPaperMode, true);
                }
            }
            /*---------------------白天與夜間模式---------------------------*/
            else if (v == rlDayNightMode) {
                if (null != onFragmentAction) {
                    // 白天模式與夜間模式
                    DayNightModeFragment fragment = new DayNightModeFragment();
                    onFragmentAction.addFragment(fragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }
            }
            /*--------------------截圖功能---------------------------*/
            else if (v == btnScreenCapture) {
                // The toggle is saved at once, but the dialog that follows tells the user it takes
                // effect only after a restart.
                if (mUPM.getPrefScreenCaptureFunOnOff()) {
                    mUPM.setPrefScreenCaptureFunOnOff(false);
                    setBtnStatus(btnScreenCapture, false);
                } else {
                    mUPM.setPrefScreenCaptureFunOnOff(true);
                    setBtnStatus(btnScreenCapture, true);
                }
                // Non-cancelable, frameless dialog shown through the child fragment manager. Its
                // single left button only dismisses it.
                KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                dialogFragment.setCancelable(false);
                dialogFragment.setTitle("重啟程式才會生效");
                dialogFragment.setLeftButton("確定", new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogFragment.dismiss();
                    }
                });
                dialogFragment.show(getChildFragmentManager(), "SettingFragmentV5");

            }
            /*--------------------密碼設定---------------------------*/
            else if (v == rlSetPassword) {
                // Experience accounts get a toast; others open the password screen.
                if(PersonalLogic.getInstance().isExperience()){

                    // The use(er) is experience member.
                    // showToast
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }

                } else {

                    // The use(er) is normal member.

                    if (null != onFragmentAction) {
                        SetPasswordFragmentV5 fragment = new SetPasswordFragmentV5();
                        onFragmentAction.addFragment(fragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                    }

                }
            }
            /*--------------------Google IAP---------------------------*/
            else if (v == rlGoogleIAP) {
                // Called Google IAP Fragment
                if(PersonalLogic.getInstance().isLogin()){
                    // Logged in: experience accounts get a toast and others open the purchase
                    // screen. Logged out: the SSO login flow opens instead, subject to the network
                    // check.
                    if(PersonalLogic.getInstance().isExperience()){

                        // The use(er) is experience member.
                        // showToast
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                        }

                    } else {
                        if (null != onFragmentAction) {
                            GoogleIAPFragmentV5 f = new GoogleIAPFragmentV5();
                            onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                        }
                    }
                } else {
                    if (!SystemManager.checkNetWorkState(getActivity())) {
                        return;
                    }

                    // login 畫面
                    SSOFragment f = new SSOFragment();
                    f.setListener(mSSOEventListener);
                    f.setLoginStatusListener(mLoginListener);

                    if (null != onFragmentAction) {
                        onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                    }
                }
            }
            /*--------------------體驗兌換--------------------------*/
            else if (v == rlNoExchange) {

                // Same three-way split as the purchase row. Logged out goes to SSO login,
                // experience accounts get a toast, and others see the exchange page in
                // QrCodeFragment.
                if(PersonalLogic.getInstance().isLogin()) {
                    if (PersonalLogic.getInstance().isExperience()) {

                        // The use(er) is experience member.
                        // showToast
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                        }

                    } else {
                        if (null != onFragmentAction) {
                            String officialWebsiteUrl = "https://www.hamibook.com.tw/Experiences";
                            String officialWebsiteContentTerm = "utm_source=HamiBook&utm_medium=servicePage&utm_campaign=Monthly&utm_content=" +
                                    "experiences";
                            QrCodeFragment f = QrCodeFragment.newInstance(officialWebsiteUrl, officialWebsiteContentTerm, PersonalLogic.getInstance().isLogin());
                            onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                        }
                    }
                } else {

                    if (!SystemManager.checkNetWorkState(getActivity())) {
                        return;
                    }

                    // login 畫面
                    SSOFragment f = new SSOFragment();
                    f.setListener(mSSOEventListener);
                    f.setLoginStatusListener(mLoginListener);

                    if (null != onFragmentAction) {
                        onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                    }
                }
            }
            /*--------------------網路購書---------------------------*/
            else if (v == rlWebBuyBook) {

                // Experience accounts get a toast using the application context's string. Others
                // open the sale page through SystemManager with this tracking query, but only when
                // online.
                if(PersonalLogic.getInstance().isExperience()){

                    // The use(er) is experience member.
                    // showToast
                    FragmentActivity activity= getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(HBApplication.getAppContext().getString(R.string.experience_toast_no_favorite));
                    }

                }else {

                    // The use(er) is normal member.
                    if (SystemManager.checkNetWorkState(getActivity())) {
                        SystemManager.getInstance().gotoSaleUrl(getActivity(), "utm_source=HamiBook&utm_medium=servicePage&utm_campaign=Book&utm_content=goBuyBook");
                    }
                }

            }
            /*--------------------通知管理---------------------------*/
            else if (v == rlNotifyManagement) {
                if (null != onFragmentAction) {
                    NotifyManagementFragment f = new NotifyManagementFragment();
                    onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }
            }
            /*--------------------Line專頁---------------------------*/
            else if (v == rlLineLife) {
                // Logs the tap before opening the page, even if the host activity has detached.
                BookLogManager.getInstance().saveLogBtn("Line專頁", null);

                if (null != onFragmentAction) {
                    // Passes an empty tracking query and false as the login flag, unlike the site
                    // pages above.
                    QrCodeFragment f = QrCodeFragment.newInstance("https://line.me/ti/p/%40mkt4669m", "", false);
                    onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }
            }
            /*--------------------FB粉絲團-------------------------*/
            else if (v == rlFBFans) {
                BookLogManager.getInstance().saveLogBtn("FB粉絲團", null);

                if (null != onFragmentAction) {
                    QrCodeFragment f = QrCodeFragment.newInstance("https://www.facebook.com/HamiBook", "", false);
                    onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }
            }
            /*--------------------站內說明---------------------------*/
            else if (v == rlQA) {
                // Opens the help page only when online. It passes the login state like the other
                // site pages.
                if (SystemManager.checkNetWorkState(getActivity())) {
                    if (null != onFragmentAction) {
                        String officialWebsiteUrl = "https://www.hamibook.com.tw/QuickNavigation/QA";
                        String officialWebsiteContentTerm = "utm_source=HamiBook&utm_medium=servicePage&utm_campaign=support&utm_content=FAQ";
                        QrCodeFragment f = QrCodeFragment.newInstance(officialWebsiteUrl, officialWebsiteContentTerm
                                                                        , PersonalLogic.getInstance().isLogin());
                        onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                    }
                }

            }
            /*--------------------換頁小幫手---------------------------*/
            else if (v == rlNavigation) {
                // closeNavigation pops the activity's back stack, which removes the page pushed
                // below. openLogin does nothing.
                NavigationFragment f = new NavigationFragment();
                f.setNavigationFragmentAction(new NavigationFragment.NavigationFragmentAction() {
                    @Override
                    public void closeNavigation() {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void openLogin() {
                    }
                });
                if (null != onFragmentAction) {
                    onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }

            }
            /*--------------------服務條款---------------------------*/
            else if (v == rlTermsAndConditions) {
                // Before showing a document page, pauses audio playback through the bus, but only
                // when the main activity exists and the player is running. The same check comes
                // before each following document row.
                if (HBApplication.getInstance().getMainActivity() != null) {
                    if (MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
                        BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
                    }
                }

                if (null != onFragmentAction) {
                    // The terms come from a bundled asset file, so this row works offline.
                    OfficialWebsiteFragment f = OfficialWebsiteFragment.newInstance(getString(R.string.setting_page_service_provision), "file:///android_asset/TermsAndConditions.html", "", false);
                    onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }
            }
            /*--------------------隱私政策---------------------------*/
            else if (v == rlPrivacyPolicy) {
                if (HBApplication.getInstance().getMainActivity() != null) {
                    if (MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
                        BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
                    }
                }

                if (null != onFragmentAction) {
                    // Also loaded from a bundled asset file, with no tracking query and false as
                    // the last argument.
                    OfficialWebsiteFragment f = OfficialWebsiteFragment.newInstance(getString(R.string.setting_page_privacy_policy), "file:///android_asset/PrivacyPolicy.html", "", false);
                    onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }
            }
            /*--------------------Hami條款---------------------------*/
            else if (v == rlHamiTermsAndConditions) {
                // URL rule: a logged-in user with any TPA id other than
                // UserPreferencesManager.TPAID_CHT gets the tab=RIGHT query. TPAID_CHT users and
                // logged-out users get the plain page. The next two rows apply the same rule with
                // their own page ids.
                String url;
                if (PersonalLogic.getInstance().isLogin()) {
                    if (UserPreferencesManager.getInstance().getTPAId() != UserPreferencesManager.TPAID_CHT) {
                        url = "https://www.hamibook.com.tw/Homes/action/1/1241?tab=RIGHT";
                    } else {
                        url = "https://www.hamibook.com.tw/Homes/action/1/1241";
                    }
                } else {
                    url = "https://www.hamibook.com.tw/Homes/action/1/1241";
                }

                if (HBApplication.getInstance().getMainActivity() != null) {
                    if (MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
                        BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
                    }
                }

                if (null != onFragmentAction) {
                    OfficialWebsiteFragment f = OfficialWebsiteFragment.newInstance(getString(R.string.setting_page_hami_hami_terms_conditions), url, "", false);
                    onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }
            }
            /*--------------------Hami隱私權政策---------------------------*/
            else if (v == rlHamiPrivacyPolicy) {
                String url;
                if (PersonalLogic.getInstance().isLogin()) {
                    if (UserPreferencesManager.getInstance().getTPAId() != UserPreferencesManager.TPAID_CHT) {
                        url = "https://www.hamibook.com.tw/Homes/action/1/1245?tab=RIGHT";
                    } else {
                        url = "https://www.hamibook.com.tw/Homes/action/1/1245";
                    }
                } else {
                    url = "https://www.hamibook.com.tw/Homes/action/1/1245";
                }

                if (HBApplication.getInstance().getMainActivity() != null) {
                    if (MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
                        BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
                    }
                }

                if (null != onFragmentAction) {
                    OfficialWebsiteFragment f = OfficialWebsiteFragment.newInstance(getString(R.string.setting_page_hami_privacy_policy), url, "", false);
                    onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }
            }
            /*--------------------Hami蒐集、處理與利用個人資料告知事項---------------------------*/
            else if (v == rlHamiPersonalDataCollectionNotice) {
                String url;
                if (PersonalLogic.getInstance().isLogin()) {
                    if (UserPreferencesManager.getInstance().getTPAId() != UserPreferencesManager.TPAID_CHT) {
                        url = "https://www.hamibook.com.tw/Homes/action/1/1243?tab=RIGHT";
                    } else {
                        url = "https://www.hamibook.com.tw/Homes/action/1/1243";
                    }
                } else {
                    url = "https://www.hamibook.com.tw/Homes/action/1/1243";
                }

                if (HBApplication.getInstance().getMainActivity() != null) {
                    if (MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
                        BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
                    }
                }

                if (null != onFragmentAction) {
                    OfficialWebsiteFragment f = OfficialWebsiteFragment.newInstance(getString(R.string.setting_page_hami_personal_data_collection_notice), url, "", false);
                    onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }
            }
            /*--------------------客服信箱---------------------------*/
            else if (v == rlContactUs) {

                // Mail is offered only when online. For a real account (not null, empty or guest),
                // the subject holds the TPA label and the decoded email; otherwise it names Guest.
                if (SystemManager.checkNetWorkState(getActivity())) {

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // A single recipient, the service address from SystemManager, placed in an
                    // array as EXTRA_EMAIL requires.
                    String[] emailReciver = new String[]{SystemManager.getInstance().getServiceEMail()};
                    String emaiSubject = "";

                    UserPreferencesManager userPrefs = UserPreferencesManager.getInstance();
                    if (userPrefs.getAccount() != null && !userPrefs.getAccount().equals("") && !userPrefs.getAccount().equals("guest")) {

                        // The raw stored email is kept as the fallback if decoding throws.
                        String tagAccount = UserPreferencesManager.getInstance().getEmail();

                        try {
                            tagAccount = SystemManager.getInstance().getCurrentUserTPA() + URLDecoder.decode(UserPreferencesManager.getInstance().getEmail(), "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        emaiSubject = "會員帳號" + "[" + tagAccount + "]" + "的來信";
                    } else {
                        emaiSubject = "會員帳號[Guest]的來信";
                    }

                    intent.putExtra(Intent.EXTRA_SUBJECT, emaiSubject);
                    intent.putExtra(Intent.EXTRA_EMAIL, emailReciver);
                    intent.putExtra(Intent.EXTRA_TEXT, SystemManager.getInstance().getContactUsContext());
                    // The message/rfc822 type limits the chooser to mail-capable apps.
                    intent.setType("message/rfc822");
                    SettingFragmentV5.this.startActivity(Intent.createChooser(intent, "選擇Email方式"));
                }
            }

            /*--------------------App icon觸發debug模式---------------------------*/
            else if (v == ivAppIcon) {
                // The tenth tap flips debug mode, mirrors it to SystemManager.DBG_MSG and resets
                // the count; addDebugTrigger holds the same logic.
                debugClickCount++;

                if(debugClickCount >= DEBUG_ACTIVATE_COUNT){
                    DEBUG_MODE_OPEN = !DEBUG_MODE_OPEN;
                    SystemManager.DBG_MSG = DEBUG_MODE_OPEN;
                    debugClickCount = 0;
                    Toast.makeText(SettingFragmentV5.this.getActivity(), "debug mode: "+ DEBUG_MODE_OPEN, Toast.LENGTH_LONG).show();
                }

            } else if (v == btnAutoLogin){

                // Flips the getAuto3GLogin preference with no confirmation and repaints the switch
                // to match.
                boolean newStatus = !mUPM.getAuto3GLogin();
                mUPM.saveAuto3GLogin(newStatus);
                setBtnStatus(btnAutoLogin, newStatus);

            }

        }
    };

    /**
     * Looks up every view, sets the static texts, and attaches the shared click listener and the
     * optional overlay guards. It then paints the screen-capture and e-paper switches. It must run
     * after rootLayout is inflated.
     */
    private void findView() {
        scrollView=(ScrollView) rootLayout.findViewById(R.id.scrollView);
        rlExperienceInfo = (RelativeLayout) rootLayout.findViewById(R.id.rl_experience_info);
        tvExperienceDeadLine = (TextView) rootLayout.findViewById(R.id.tv_experience_deadline);
        tvExperienceRegister = (TextView) rootLayout.findViewById(R.id.tv_experience_register);

        ivAccountIcon = (ImageView) rootLayout.findViewById(R.id.iv_account_icon);
        tvAccount = (TextView) rootLayout.findViewById(R.id.tv_account_text);
        btnLogin = (Button) rootLayout.findViewById(R.id.btn_login);
        btnAutoLogin = (Button) rootLayout.findViewById(R.id.btn_auto_login);
        rlChangeAccount = (RelativeLayout) rootLayout.findViewById(R.id.rl_change_account);
        rlAccountInfo = (RelativeLayout) rootLayout.findViewById(R.id.rl_account_info);
        rlUpdateBookList = (RelativeLayout) rootLayout.findViewById(R.id.rl_update_booklist);
        ivUpdateBookList = (ImageView) rootLayout.findViewById(R.id.iv_update_booklist);
        tvUpdateBookList = (TextView) rootLayout.findViewById(R.id.tv_update_booklist);
        btnPushMsg = (Button) rootLayout.findViewById(R.id.btn_push_msg);
        rlPushMsgCenter = (RelativeLayout) rootLayout.findViewById(R.id.rl_push_msg_center);
        btnPushMsgCount = (Button) rootLayout.findViewById(R.id.btn_push_msg_count);
        rlMemoryManagement = (RelativeLayout) rootLayout.findViewById(R.id.rl_memory_management);
        tvLastMemory = (TextView) rootLayout.findViewById(R.id.tv_last_memory);
        btnSyncNote = (Button) rootLayout.findViewById(R.id.btn_sync_note);
        btnSyncLastRead = (Button) rootLayout.findViewById(R.id.btn_sync_last_read);
        btnEPaperMode = (Button) rootLayout.findViewById(R.id.btn_click_epaper_mode);
        rlDayNightMode = (RelativeLayout) rootLayout.findViewById(R.id.rl_day_night_mode);
        btnScreenCapture = (Button) rootLayout.findViewById(R.id.btn_screen_capture);
        rlSetPassword = (RelativeLayout) rootLayout.findViewById(R.id.rl_set_password);
        rlNoExchange = (RelativeLayout) rootLayout.findViewById(R.id.rl_no_exchange);
        rlGoogleIAP = (RelativeLayout) rootLayout.findViewById(R.id.rl_google_iap);
        rlWebBuyBook = (RelativeLayout) rootLayout.findViewById(R.id.rl_web_buy_book);
        rlNotifyManagement = (RelativeLayout) rootLayout.findViewById(R.id.rl_notify_management);
        rlLineLife = (RelativeLayout) rootLayout.findViewById(R.id.rl_line_life);
        rlFBFans = (RelativeLayout) rootLayout.findViewById(R.id.rl_fb_fans);
        rlQA = (RelativeLayout) rootLayout.findViewById(R.id.rl_qa);
        rlNavigation = (RelativeLayout) rootLayout.findViewById(R.id.rl_navigation);
        rlTermsAndConditions = (RelativeLayout) rootLayout.findViewById(R.id.rl_terms_conditions);
        rlPrivacyPolicy = (RelativeLayout) rootLayout.findViewById(R.id.rl_privacy_policy);
        rlHamiTermsAndConditions = (RelativeLayout) rootLayout.findViewById(R.id.rl_hami_terms_conditions);
        rlHamiPrivacyPolicy = (RelativeLayout) rootLayout.findViewById(R.id.rl_hami_privacy_policy);
        rlHamiPersonalDataCollectionNotice = (RelativeLayout) rootLayout.findViewById(R.id.rl_hami_personal_data_collection_notice);
        rlContactUs = (RelativeLayout) rootLayout.findViewById(R.id.rl_contact_us);
        rlSystemSetting = (RelativeLayout) rootLayout.findViewById(R.id.rl_system_setting);
        ivAppIcon = (ImageView) rootLayout.findViewById(R.id.iv_app_icon);
        tvAppVersion = (TextView) rootLayout.findViewById(R.id.tv_app_version);
        tvCompanyName = (TextView) rootLayout.findViewById(R.id.tv_company_name);
        /*----------LBS--------*/
        rlLBSButtonSpace = (RelativeLayout) rootLayout.findViewById(R.id.lbs_login_button_space);
        btnLoginLBS = (Button) rootLayout.findViewById(R.id.btn_login_lbs);

        // The version label is two resource strings joined by a space.
        tvAppVersion.setText(getString(R.string.app_name_hami) + " " + getString(R.string.app_setting_version_txt));

        // The company name comes from user preferences, so it can differ between accounts, but it
        // is set only here.
        String companyName = UserPreferencesManager.getInstance().getSettingCompanyName();
        tvCompanyName.setText(companyName);

        tvExperienceRegister.setOnClickListener(mOnClickListener);
        btnLogin.setOnClickListener(mOnClickListener);
        btnAutoLogin.setOnClickListener(mOnClickListener);
        rlChangeAccount.setOnClickListener(mOnClickListener);
        rlAccountInfo.setOnClickListener(mOnClickListener);
        rlUpdateBookList.setOnClickListener(mOnClickListener);
        btnPushMsg.setOnClickListener(mOnClickListener);
        rlPushMsgCenter.setOnClickListener(mOnClickListener);
        rlMemoryManagement.setOnClickListener(mOnClickListener);
        btnSyncNote.setOnClickListener(mOnClickListener);
        btnSyncLastRead.setOnClickListener(mOnClickListener);
        btnEPaperMode.setOnClickListener(mOnClickListener);
        rlDayNightMode.setOnClickListener(mOnClickListener);
        btnScreenCapture.setOnClickListener(mOnClickListener);
        rlSetPassword.setOnClickListener(mOnClickListener);
        rlNoExchange.setOnClickListener(mOnClickListener);
        rlGoogleIAP.setOnClickListener(mOnClickListener);
        rlWebBuyBook.setOnClickListener(mOnClickListener);
        rlNotifyManagement.setOnClickListener(mOnClickListener);
        rlLineLife.setOnClickListener(mOnClickListener);
        rlFBFans.setOnClickListener(mOnClickListener);
        rlQA.setOnClickListener(mOnClickListener);
        rlNavigation.setOnClickListener(mOnClickListener);
        rlTermsAndConditions.setOnClickListener(mOnClickListener);
        rlPrivacyPolicy.setOnClickListener(mOnClickListener);
        rlHamiTermsAndConditions.setOnClickListener(mOnClickListener);
        rlHamiPrivacyPolicy.setOnClickListener(mOnClickListener);
        rlHamiPersonalDataCollectionNotice.setOnClickListener(mOnClickListener);
        rlContactUs.setOnClickListener(mOnClickListener);
        ivAppIcon.setOnClickListener(mOnClickListener);
        // The location-login label reflects experience status only at view creation. Later login
        // changes do not update it.
        btnLoginLBS.setText(PersonalLogic.getInstance().isExperience() ? R.string.setting_login_lbs_btn_isOn :
                                                                            R.string.setting_login_lbs_btn);
        btnLoginLBS.setOnClickListener(mOnClickListener);


        // Based on a static flag, the system-settings row either gets the listener or is hidden.
        if(StaticResource.IS_SHOW_SYSTEM_SETTING == true)
            rlSystemSetting.setOnClickListener(mOnClickListener);
        else
            rlSystemSetting.setVisibility(View.GONE);

        // With IS_ALLOW_OVERLAY set, touches on the scroll view and the login button are checked
        // for an obscuring overlay window. Both listeners return false, so the touch still reaches
        // normal handling and clicks still fire.
        if (StaticResource.IS_ALLOW_OVERLAY == true) {
            OnTouchListener mTouchListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Warns on the finger-up of an obscured touch while
                    // MainActivityV5.showScreenOverlaysWarningFlag is set. SystemManager.isPad
                    // picks the pad or phone text.
                    if (MainActivityV5.showScreenOverlaysWarningFlag && BookShelfLogic.getInstance().isMotionEventWindowsObscured(event)) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            final KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                            kollectDialogFragment.setCancelable(false);
                            kollectDialogFragment.setTitle(getString(SystemManager.getInstance().isPad() ? R.string.overlays_detected_warning_pad : R.string.overlays_detected_warning_phone));
                            // The left button clears the static warning flag, so these listeners
                            // stop warning from then on. The right button only closes the dialog.
                            kollectDialogFragment.setLeftButton(getString(R.string.overlays_detected_warning_left_btn), new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // 不再顯示..
                                    MainActivityV5.showScreenOverlaysWarningFlag = false;
                                    kollectDialogFragment.dismiss();
                                }
                            });
                            kollectDialogFragment.setRightButton(getString(R.string.overlays_detected_warning_right_btn), new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    kollectDialogFragment.dismiss();
                                }
                            });
                            kollectDialogFragment.show(getChildFragmentManager(), "KollectDialogFragment");
                        }
                    }
                    return false;
                }
            };
            scrollView.setOnTouchListener(mTouchListener);
            btnLogin.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MainActivityV5.showScreenOverlaysWarningFlag && BookShelfLogic.getInstance().isMotionEventWindowsObscured(event)) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // The login button shows a short warning instead of a dialog. 3/2
                            // seconds is 1500 ms.
                            MainActivityV5.screenOverlayWarningNotifyObj.showWarning(DateUtils.SECOND_IN_MILLIS * 3 / 2);
                        }
                    }
                    return false;
                }
            });

        }


        // Initial states for the screen-capture and e-paper switches; refreshLoginStatus paints
        // the other switches.
        final UserPreferencesManager mUPM = UserPreferencesManager.getInstance();

        /*-----------截圖功能開啟/關閉---------*/
        if (mUPM.getPrefScreenCaptureFunOnOff()) {
            setBtnStatus(SettingFragmentV5.this.btnScreenCapture, true);
        } else {
            setBtnStatus(SettingFragmentV5.this.btnScreenCapture, false);
        }

        /*-----------電子紙模式開啟/關閉---------*/
        if (mUPM.getPrefEPaperMode()) {
            setBtnStatus(SettingFragmentV5.this.btnEPaperMode, true);
        } else {
            setBtnStatus(SettingFragmentV5.this.btnEPaperMode, false);
        }
    }

    /**
     * Fails fast with a clear message if the host activity does not implement OnFragmentAction.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks that arrive after detach skip navigation instead of calling a stale
        // activity.
        onFragmentAction = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the account text while paused for logged-in users; onResume shows it again.
        if (PersonalLogic.getInstance().isLogin()) {
            tvAccount.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        // Re-reads update time, login state and storage on every resume, because other screens can
        // change them. On first display this repeats what onCreateView did.
        super.onResume();
        refreshLastUpdateTime();
        refreshLoginStatus();
        getDeviceSpace();
        tvAccount.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Unregisters in onDestroy, matching the registration in onCreateView.
        super.onDestroy();
        if (mReceiver != null && mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Same read as refreshBookListLastUpdateTime. It is called by mReceiver and onResume.
     */
    public void refreshLastUpdateTime() {
        String lastUpdateTime = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE).getString("lastUpdateTime_from4.0", "");
        tvUpdateBookList.setText(getResources().getString(R.string.setting_lastUpdateTime) + lastUpdateTime);
    }

    /**
     * Builds the loader for each id; an unknown id yields null. Both loaders are throttled to at
     * most one delivery per 100 ms.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        switch (id) {
            case MonitorGetUserPackage:
                // The current user id is the only selection argument for the package query. It is
                // fixed when the loader is created.
                String getUserPackage[] = {SystemManager.getInstance().getCurrentUser()};
                cursorLoader = new CursorLoader(getActivity(), BookMutliCmdProvider.URI_GetUserPackage, null, null, getUserPackage, null);
                break;
            case MonitorPushMessageCount:
                // DownloadLogic supplies the push-count loader, so its URI and columns are defined
                // there. onLoadFinished expects a count column.
                cursorLoader = DownloadLogic.getInstance().getMonitorPushMessageCountCursorLoader(getActivity());
                break;
        }

        if (cursorLoader != null)
            cursorLoader.setUpdateThrottle(100);

        return cursorLoader;
    }

    /**
     * Null cursors are ignored. A user-package change repaints the login area; the push-count
     * cursor drives the unread badge.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null) {
            switch (loader.getId()) {
                case MonitorGetUserPackage:
                    SystemManager.dbgLog("SettingFragment", "URI_GetUserPackage異動，更新使用者資訊");
                    if (cursor != null) {
                        refreshLoginStatus();
                    }
                    break;
                case MonitorPushMessageCount:
                    //PUSH 訊息未讀取數量
                    int count = 0;
                    // An empty cursor leaves count at 0. The count column must exist, or
                    // getColumnIndexOrThrow throws IllegalArgumentException.
                    if (cursor.moveToFirst()) {
                        count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                    }
                    if (count > 0) {
                        btnPushMsgCount.setVisibility(View.VISIBLE);
                        // Counts above 99 are capped: 150 shows 99+, 7 shows 7. A count of 0 hides
                        // the badge with INVISIBLE, so its space is kept.
                        btnPushMsgCount.setText((count > 99 ? "99+" : count) + "");
                    } else {
                        btnPushMsgCount.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
        // Once the inherited isAllCallbackRemoved flag is set, both loaders are destroyed on the
        // next delivery, so no more cursor updates reach this fragment.
        if (isAllCallbackRemoved) {
            LoaderManager.getInstance(this).destroyLoader(MonitorGetUserPackage);
            LoaderManager.getInstance(this).destroyLoader(MonitorPushMessageCount);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case MonitorGetUserPackage:
                break;
        }
    }

    /**
     * removeGlobalOnLayoutListener is the deprecated name of the same removal that
     * removeLayoutListenerPost16 performs.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(16)
    private void removeLayoutListenerPre16(ViewTreeObserver obs, OnGlobalLayoutListener listener) {
        obs.removeGlobalOnLayoutListener(listener);
    }

    /**
     * Uses the API 16 method name, so it must be chosen only on API 16 or later.
     */
    @TargetApi(16)
    private void removeLayoutListenerPost16(ViewTreeObserver obs, OnGlobalLayoutListener listener) {
        obs.removeOnGlobalLayoutListener(listener);
    }

    /**
     * Handed to SSOFragment. A successful login is posted on the Otto bus as
     * LoginStatusChangeEvent(true), leaving the page repaints the login area, and a failure does
     * nothing.
     */
    private LoginStatusListener mLoginListener = new LoginStatusListener() {

        @Override
        public void loginSuccess() {
            BusProvider.getInstance().post(new LoginStatusChangeEvent(true));
        }

        @Override
        public void loginFail() {

        }

        @Override
        public void exitPage() {
            refreshLoginStatus();
        }
    };

    /**
     * Each callback posts to mHandler, builds a LoginFragment variant with the given status
     * listener, and shows it. On pads the fragment goes straight into R.id.main_layout with a
     * back-stack entry and runs at once. On phones it goes through OnFragmentAction with the usual
     * animations.
     */
    private SSOEventListener mSSOEventListener = new SSOEventListener() {

        @Override
        public void showOwnLoginPage(final String prepareLoginUrl,
                                     final LoginStatusListener loginStatusListener) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // createToOther with true, plus the cookie notice, sets this apart from
                    // showWebPage, which uses the one-argument form.
                    LoginFragment f = LoginFragment.createToOther(prepareLoginUrl, true);
                    f.setShowCookieNotified(true);
                    f.setLoginStatusListener(loginStatusListener);

                    if (SystemManager.getInstance().isPad()) {
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.main_layout, f);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        // executePendingTransactions makes the queued add happen now instead of on
                        // a later main-loop pass.
                        getActivity().getSupportFragmentManager().executePendingTransactions();
                    } else {
                        if (null != onFragmentAction) {
                            onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                        }
                    }
                }
            });
        }

        @Override
        public void showWebPage(final String url, final LoginStatusListener loginStatusListener) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    LoginFragment f = LoginFragment.createToOther(url);
                    f.setLoginStatusListener(loginStatusListener);

                    if (SystemManager.getInstance().isPad()) {
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.main_layout, f);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getActivity().getSupportFragmentManager().executePendingTransactions();
                    } else {
                        if (null != onFragmentAction) {
                            onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                        }
                    }
                }
            });
        }

        @Override
        public void showWeiboLoginPage(final LoginStatusListener loginStatusListener) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // create(true) takes no URL, unlike the other variants.
                    LoginFragment f = LoginFragment.create(true);
                    f.setLoginStatusListener(loginStatusListener);

                    if (SystemManager.getInstance().isPad()) {
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.main_layout, f);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getActivity().getSupportFragmentManager().executePendingTransactions();
                    } else {
                        if (null != onFragmentAction) {
                            onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                        }
                    }
                }
            });
        }

        @Override
        public void showOwnRegisterPage(final String url, final LoginStatusListener loginStatusListener) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoginFragment f = LoginFragment.createToOther(url);
                    f.setLoginStatusListener(loginStatusListener);

                    if (SystemManager.getInstance().isPad()) {
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.main_layout, f);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getActivity().getSupportFragmentManager().executePendingTransactions();
                    } else {
                        if (null != onFragmentAction) {
                            onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                        }
                    }
                }
            });
        }

        @Override
        public void showCHTLoginPage(final LoginStatusListener loginStatusListener) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    // This variant's factory gets false and the SMS variant below gets true; both
                    // show the cookie notice.
                    LoginFragment f = LoginFragment.createCHTLogin(false);
                    f.setShowCookieNotified(true);
                    f.setLoginStatusListener(loginStatusListener);

                    if (SystemManager.getInstance().isPad()) {
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.main_layout, f);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getActivity().getSupportFragmentManager().executePendingTransactions();
                    } else {
                        if (null != onFragmentAction) {
                            onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                        }
                    }
                }
            });
        }

        @Override
        public void showCHTSMSLoginPage(final LoginStatusListener loginStatusListener) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    LoginFragment f = LoginFragment.createSMSLogin(true);
                    f.setShowCookieNotified(true);
                    f.setLoginStatusListener(loginStatusListener);

                    if (SystemManager.getInstance().isPad()) {
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.main_layout, f);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getActivity().getSupportFragmentManager().executePendingTransactions();
                    } else {
                        if (null != onFragmentAction) {
                            onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                        }
                    }
                }
            });
        }

        /**
         * Apple登入
         * @param url Apple登入的url
         * @param loginStatusListener login status
         */
        @Override
        public void showAppleLoginPage(final String url, final LoginStatusListener loginStatusListener) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Built the same way as showWebPage: the URL goes to the one-argument
                    // createToOther.
                    LoginFragment f = LoginFragment.createToOther(url);
                    f.setLoginStatusListener(loginStatusListener);

                    if (SystemManager.getInstance().isPad()) {
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.main_layout, f);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        getActivity().getSupportFragmentManager().executePendingTransactions();
                    } else {
                        if (null != onFragmentAction) {
                            onFragmentAction.addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                        }
                    }
                }
            });

        }
    };

    /*----------------------------------Analytics---------------------------------------*/
    String ga_category = "";
    /**
     * Set just before each push-toggle event is logged, and paired with the ga_category set in
     * onCreateView.
     */
    String ga_action = "";

    /**
     * Replaces ivAppIcon's shared listener with a dedicated counter. The tenth tap flips
     * DEBUG_MODE_OPEN and SystemManager.DBG_MSG, shows a toast and resets the count. No debounce
     * applies.
     */
    private void addDebugTrigger() {
        ivAppIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                debugClickCount++;
                if (debugClickCount >= DEBUG_ACTIVATE_COUNT) {
                    DEBUG_MODE_OPEN = !DEBUG_MODE_OPEN;
                    SystemManager.DBG_MSG = DEBUG_MODE_OPEN;
                    debugClickCount = 0;
                    Toast.makeText(SettingFragmentV5.this.getActivity(), "debug mode: " + DEBUG_MODE_OPEN, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 更新體驗會員期限信息
     */
    private void updateExperienceUI() {
        // deadline in epoch seconds
        String deadLine = UserPreferencesManager.getInstance().getExperienceDeadline();

        // An empty deadline leaves the label as it was.
        if ("".equals(deadLine)) {
            return;
        }

        // Stops once detached or without a context, because getString below needs one.
        if (isDetached() || getContext() == null) {
            return;
        }

        Object[] parameter = new Object[1];

        // The stored value is in epoch seconds and is scaled to milliseconds for Date below.
        // Long.parseLong throws NumberFormatException for non-numeric text.
        long millisSeconds =  Long.parseLong(deadLine);

        Calendar current = Calendar.getInstance();
        current.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(current.getTimeInMillis()));

        // The pattern always yields 16 characters in the default time zone. The span offsets below
        // depend on that length.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        String formatDate = formatter.format(new Date(millisSeconds * 1000));
        parameter[0] = formatDate;

        StringBuilder stringBuilder = new StringBuilder();
        Formatter formatter2 = new Formatter(stringBuilder);
        // Fills the deadline resource's format with the date as its only argument.
        formatter2.format(getString(R.string.setting_page_experience_deadline), parameter);
        formatter2.close();

        String formatResult = stringBuilder.toString();
        SpannableString spannableString = new SpannableString(formatResult);

        // first * -> grey color;
        ForegroundColorSpan foregroundColorSpan11 = new ForegroundColorSpan(Color.parseColor("#999999"));
        // The span offsets assume the resource text puts the date at index 9. Indices 0 to 7 are
        // grey, index 8 is unstyled, the date is blue, and the rest is grey. With the 16-character
        // date, the blue span covers 9 to 25.
        spannableString.setSpan(foregroundColorSpan11, 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // time -> blue color;
        ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(Color.parseColor("#344A7A"));
        spannableString.setSpan(foregroundColorSpan2, 9, formatDate.length() + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // last * -> grey color;
        ForegroundColorSpan foregroundColorSpan12 = new ForegroundColorSpan(Color.parseColor("#999999"));
        spannableString.setSpan(foregroundColorSpan12, formatDate.length() + 9, formatResult.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvExperienceDeadLine.setText(spannableString);
    }

    /**
     * Besides the base cleanup, drops every pending mHandler post. Queued switch repaints, the
     * storage label and SSO page posts then never run.
     */
    @Override
    public void removeAllCallbacks() {
        super.removeAllCallbacks();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    // ----LBS----//

    // LBS 登入
    private void loginLBS(){

        // True when any location provider is available. Only then does location login start, with
        // an empty string as its second argument.
        boolean checkGPS  = LocationUtil.getInstance().isAnyProviderAvailable(getActivity());

        if(checkGPS){

            BookShelfLogic.getInstance().performLBSLogin(getActivity(),"");

        }/*----------沒開啟定位則顯示Toast，提醒使用者開啟GPS或WiFi--------*/
         else{
            // Otherwise, a long toast asks the user to turn on GPS or WiFi, and no login is
            // attempted.
            Toast.makeText(getActivity(), "請開啟GPS或WiFi以利後續取得所在地理位置。", Toast.LENGTH_LONG).show();
        }

    }

}
