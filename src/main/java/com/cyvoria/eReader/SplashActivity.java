/*
 * Startup activity that runs before the main screen. onCreate records whether this is the first
 * run and copies push extras. It registers the broadcast and Otto receivers, then runs a
 * permission flow chosen by API level. Once permissions are settled, launchMainActivity seeds
 * data, starts the server syncs and records the installed version. startMainActivity then parses
 * any deep-link URI into one of several bundle fields and schedules executeStartApp. If the link
 * carried an OTP token, executeStartApp holds startup behind a progress dialog: OTPReceiver
 * switches the account and clears isNeedOTPLogin, and the app-update receiver retries the start.
 * enterApp finally opens either the guide screen or MainActivityV5, forwarding the chosen bundle
 * and the push extras.
 */
package com.cyvoria.eReader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.activity.NavigationActivity;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.GetFavoriteParam;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.fragment.setting.ProgressDialogFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioPkgCategory;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAuthToken;
import com.github.ybq.android.spinkit.SpinKitView;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplashActivity extends BaseActivity {
    /**
     * Used as the log tag and also as the fragment tag of the OTP progress dialog.
     */
    private static final String TAG = "SplashActivity";

    /**
     * Directory read by getWelcomeImg; file paths are built as WELCOME_PATH + file name, so the
     * value must end with a path separator.
     */
    @Deprecated
    public static String WELCOME_PATH;

    /**
     * Delay in milliseconds before executeStartApp runs. onCreate lowers it to 500 when
     * BookShelfLogic.isRunSplash is true; being static, the lowered value stays for later
     * instances in the same process.
     */
    private static int SPLASH_TIME = 3000;
    private int AUTO_LOGIN_TIME = 1000 * 15;
    /**
     * Set by mReceiver when the app update times out, fails, hits a session-key failure, or has no
     * status. It is passed to MainActivityV5 as "updateFail" and stops the deferred download URI
     * from being processed.
     */
    private boolean updateFail;

    // 版本碼, 判斷是否為第一次安裝
    private int mPreviousVersionCode = 0;
    /**
     * Both version codes are filled by initService. The previous code is -1 when nothing was
     * stored, and launchMainActivity compares the two only after initService has run.
     */
    private int mCurrentVersionCode = 0;

    // 是否已註冊 Otto bus
    private boolean isOTTORegistered = false;
    // GCM push notification
    private String mPushMsg;

    // 推播參數
    private String mBKPushMsg;
    private String mBKPushPid;
    private String mBKPushBlogId;
    private String mBKPushBookId;
    private String mBKPushOpenUrl;

    /**
     * -1 is the "absent" value read from the extras. enterApp forwards actionId and actionTime
     * only when a type other than -1 is present.
     */
    private int mActionType;
    private String mActionId;
    private String mActionTime;

    /**
     * Listens on the local broadcast manager for "APP_UPDATE_STATUS". It records success or
     * failure of the app data update through PersonalLogic.setLastUpdateTime. During an OTP login
     * it also drives the delayed app start.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action in registerReceiver, so the check
            // guards against other actions reaching it.
            if (intent.getAction().equals("APP_UPDATE_STATUS")) {
                String status = intent.getStringExtra("appUpdateState");
                SystemManager.dbgLog(TAG, TAG + " received:  " + status);
                String userId = SystemManager.getInstance().getCurrentUser();
                if (SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, " status equal APP_UPDATE_SUCCESS");
                    PersonalLogic.getInstance().setLastUpdateTime(true);
                } else if (SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, " status equal APP_UPDATE_TIMEOUT");
                    PersonalLogic.getInstance().setLastUpdateTime(false);
                    updateFail = true;
                } else if (SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, " status equal APP_UPDATE_FAIL");
                    PersonalLogic.getInstance().setLastUpdateTime(false);
                    updateFail = true;
                } else if (SyncDataLogic.AppUpdateState.APP_UPDATEING.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, " status equal APP_UPDATEING");
                } else if (SyncDataLogic.AppUpdateState.APP_SESSION_KEY_FAIL.toString().equals(status)) {
                    SystemManager.dbgLog(TAG, " status equal APP_SESSION_KEY_FAIL");
                    PersonalLogic.getInstance().setLastUpdateTime(false);
                    updateFail = true;
                }
                else if (null == SyncDataLogic.getInstance().getAPPUpdateStatus(userId)) {
                    // Reached when the status matches none of the known states, including a null
                    // extra, because the known names are compared with equals(null). It counts as
                    // a failure only if SyncDataLogic also holds no status for the current user.
                    PersonalLogic.getInstance().setLastUpdateTime(false);
                    updateFail = true;
                }
                // OTPTicketId is above zero only after checkWebReturn started an OTP login. In
                // that case this receiver schedules the start: after SPLASH_TIME it applies the
                // deferred download link and calls executeStartApp again. executeStartApp keeps
                // waiting while isNeedOTPLogin is still true.
                boolean isTry = OTPTicketId > 0;
                if (isTry) {
                    mHandler.postDelayed(() -> {
                        // downloadURIStr is set only when a download link arrived while an OTP
                        // login was pending. It is skipped once an update failure has been seen.
                        if (null != downloadURIStr && !updateFail) {
                            processDownloadParams(downloadURIStr);
                        }
                        executeStartApp();
                    }, SPLASH_TIME);
                }
            }
        }

    };

    /**
     * Registered with CommunicationsManager for both the OTP-to-session-key and the user-upgrade
     * request types. Each broadcast carries a "ticket" extra that is matched against the two
     * stored ticket ids to tell the replies apart.
     */
    private BroadcastReceiver OTPReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle reciver = intent.getExtras();
            long ticketId = reciver.getLong("ticket");
            if (upgradeTicket == ticketId) {
                RequestEvent.PisPostUserUpgrade _event = (RequestEvent.PisPostUserUpgrade) intent.getExtras().getSerializable("event");
                LogUtil.v(LOGTAG, "upgradeTicket:" + ticketId);
                SystemManager.dbgLog(TAG, "同步 PisPostUserUpgrade > event > " + _event);
                // Upgrade results: END syncs the server bookshelf, and every failure kind clears
                // the stored user preferences.
                switch (_event) {
                    case SUCCEED:
                        SystemManager.dbgLog(TAG, "onReceive upgradeTicket SUCCEED");
                        break;
                    //同步Server上面的書櫃
                    case END:
                        SyncDataLogic.getInstance().syncBookList(false);
                        SystemManager.dbgLog(TAG, "onReceive upgradeTicket end");
                        break;
                    case TIMEOUT:
                    case ERROR:
                    case SESSION_FAIL:
                        SystemManager.dbgLog(TAG, "onReceive upgradeTicket PIS Upgrade Error!");
                        UserPreferencesManager.getInstance().clearData();
                        break;
                }
            } else if (OTPTicketId == ticketId) {
                // Reply to the OTP exchange started in checkWebReturn. The serialized "event"
                // extra is cast to the OTP event enum.
                RequestEvent.OTP2SessionKey _event = (RequestEvent.OTP2SessionKey) reciver.getSerializable("event");
                switch (_event) {
                    case ERROR:
                        //發生例外錯誤需要同步書櫃
                        SyncDataLogic.getInstance().syncBookList(false);
                        break;
                    case SUCCEED:
                        LogUtil.d("", "onReceive OTPTicketId SUCCEED!");
                        // mBefore_IsLogin and mBefore_UserId were captured in onCreate, before
                        // this login changed the current user. Guest data is moved across only
                        // when nobody was logged in, and the old user's download queue is
                        // cancelled in both cases.
                        if (mBefore_IsLogin) {
                            DownloadLogic.getInstance().cancelAllDownloadQueue(mBefore_UserId);
                        } else {
                            PersonalLogic.getInstance().transferGuestData();
                            DownloadLogic.getInstance().cancelAllDownloadQueue(mBefore_UserId);
                        }
                        // Preferences and database rows are re-keyed to the new user after the
                        // guest transfer, so the transferred data moves with them.
                        PersonalLogic.getInstance().changePreferenceUserId();
                        PersonalLogic.getInstance().changeDBUserId();

                        String userTPA = SystemManager.getInstance().getCurrentUserTPA();
                        String userEmail = SystemManager.getInstance().getCurrentUserEmail();
                        String id = userTPA + userEmail;
                        boolean isUpgrade = UserPreferencesManager.getInstance().getPisUpgradeSuccess(SystemManager.getInstance().getCurrentUser());
                        // The upgrade request is sent only while the per-user upgrade-success flag
                        // is false. Its END reply syncs the bookshelf, so either branch ends with
                        // a bookshelf sync.
                        if (!isUpgrade) {
                            SystemManager.dbgLog(TAG, "onReceive OTPTicketId pisPostUserUpgrade! " + id);
                            upgradeTicket = SyncDataLogic.getInstance().pisPostUserUpgrade(id);
                        }
                        else {
                            SyncDataLogic.getInstance().syncBookList(false);
                        }

                        SyncNotesLogic.getInstance().postUserAllBookLastRead(SystemManager.getInstance().getCurrentUser(), false);
                        break;
                    case END:
                        // Clearing this flag lets the next executeStartApp call go past the
                        // progress dialog and enter the app.
                        isNeedOTPLogin = false;
                        break;
                }
            }
        }
    };

    /**
     * Read from resources in checkWebReturn; it is compared with the incoming scheme and used to
     * rebuild download URIs.
     */
    private String appScheme;
    private ResultCodeReciver resultCodeReciver;
    private boolean mIsRefreshMenu = false;
    /**
     * Runs on the main thread, so every delayed start executes there. onDestroy removes all its
     * pending callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Minimum decoded edge, in pixels, that getWelcomeImg aims for on pads and phones when
     * choosing a sample size.
     */
    private static final int SPLASH_SCREEN_IMAGE_SIZE_PAD = 600;
    private static final int SPLASH_SCREEN_IMAGE_SIZE_PHONE = 300;

    /**
     * Each bundle is filled by one of the process*Params methods while the deep link is parsed.
     * enterApp forwards only the first non-null one, in the order openbook, downloadbook, lbs,
     * specialEvent, blog, omiaArticle, audiobook, blogUrl, specialEventUrl, assignShelf.
     */
    private Bundle openBookBundle;
    private Bundle downloadBookBundle;
    private Bundle lbsBundle;
    private Bundle openBlogBundle;
    private Bundle openOmiaArticleBundle;
    private Bundle openSpecialEventBundle;
    private Bundle openAudioBookBundle;
    private Bundle openBlogUrlBundle;
    private Bundle openSpecialEventUrlBundle;
    private Bundle assignShelfBundle;
    /**
     * True only on the launch that finds no stored install time. It triggers BookDB4.setDefaultDB
     * and stops permissions from being added to the never-ask set.
     */
    private boolean isFirstInstall = false;
    /**
     * Holds a rebuilt download URI while an OTP login is pending; mReceiver turns it into
     * downloadBookBundle later.
     */
    private String downloadURIStr;
    private String dataForWebReturn = "";
    private List<String> bookIdsForGetSingleBook;

    /**
     * Created at most once, the first time executeStartApp finds an OTP login pending. It is
     * dismissed when the app is finally entered.
     */
    private ProgressDialogFragment progressDialogFragment;

    private boolean isNeedOTPLogin;  // 是否正在進行OTP登入
    /**
     * Guards enterApp against running twice, since both the handler delay and mReceiver can call
     * executeStartApp. enterApp resets it when it opens the guide, so the guide's result can start
     * the app again.
     */
    private boolean isExecuteApp;
    private boolean isRunning3GLogin;
    /**
     * Ticket returned by OTP2sessionKey. It stays 0 unless a deep link with an OTP token was
     * received.
     */
    private long OTPTicketId;
    /**
     * Ticket of the user-upgrade request, assigned in OTPReceiver after a successful OTP login.
     */
    private long upgradeTicket;
    private String mBefore_UserId;
    private boolean mBefore_IsLogin;

    // Android X 檔案權限管理
    private static int REQUESTCODE_ASK_PERMISSION_READ_WRITE_EXTERNAL_STORAGE = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in this order: record first install, read push extras, capture the
        // previous user, pick the theme, set up views and receivers, sync preferences, then start
        // the permission flow.
        super.onCreate(savedInstanceState);

        // 取得安裝時間做判斷用
        SharedPreferences sp = getSharedPreferences("com.she.eReader.eink",
                Context.MODE_PRIVATE);
        // The default "0" means no install time was ever written. The current millis are stored on
        // that first launch, so later launches see a real value and isFirstInstall stays false.
        String installTime = sp.getString("install time", "0");
        if (installTime.equals("0")) {
            // 判斷是否為第一次安裝
            isFirstInstall = true;
            SharedPreferences.Editor editor = sp.edit();
            installTime = String.valueOf(System.currentTimeMillis());
            // commit() writes synchronously, so the install time is saved before the rest of
            // startup runs.
            editor.putString("install time", installTime).commit();
        }

        // 推播----------
        Bundle b = this.getIntent().getExtras();
        // Extras are only stored here. enterApp copies them onto the MainActivityV5 intent under
        // the same keys.
        if (b != null) {
            mIsRefreshMenu = b.getBoolean("importBookRouterEventDone", false);
            mPushMsg = b.getString("push", null);
            mBKPushMsg = b.getString("message", null);
            mBKPushPid = b.getString("pid", null);
            mBKPushBlogId = b.getString("blog_id", null);
            mBKPushBookId = b.getString("book_id", null);
            mBKPushOpenUrl = b.getString("open_url", null);
            mActionType = b.getInt("actionType", -1);
            mActionId = b.getString("actionId");
            mActionTime = b.getString("actionTime");

        }
        // ----------------------

        // 記錄當前登入的使用者為 前一個 使用者
        mBefore_IsLogin = PersonalLogic.getInstance().isLogin();
        // Snapshot of the login state before any OTP login in this activity changes it;
        // OTPReceiver uses it to decide about transferring guest data.
        mBefore_UserId = SystemManager.getInstance().getCurrentUser();
        // 初始化 更新flag為false
        updateFail = false;

        boolean isRunSplashNow;
        try {
            // The flag read is guarded by a catch, and any exception is treated as "not running
            // splash".
            isRunSplashNow = BookShelfLogic.isRunSplash;
        } catch (Exception e) {
            isRunSplashNow = false;
            e.printStackTrace();
        }

        if (!isRunSplashNow) {
            // Without a running splash, the translucent fullscreen theme is applied; it must be
            // set before setContentView to take effect.
            setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        }

        setContentView(R.layout.activity_splash);

        boolean isASUS_CZ1000 = SystemManager.getInstance().isASUS_CZ1000();
        if (isASUS_CZ1000) {
            // On the device model that SystemManager checks, a screen-layout size bucket of LARGE
            // or above is stored as "is pad".
            boolean tablet = (getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            UserPreferencesManager.getInstance().setASUS_CZ1000_IS_Pad(tablet);
        }

        isRunSplashNow = BookShelfLogic.isRunSplash;
        // When the splash flag is set, the splash layout is hidden and the start delay is
        // shortened to 500 ms.
        if (isRunSplashNow) {
            SPLASH_TIME = 500;
            findViewById(R.id.splash_layout).setVisibility(View.GONE);
        }
        // 轉圈動畫只在 API 31 以上顯示
        SpinKitView spinKitView = findViewById(R.id.spin_kit);
        // VERSION_CODES.S is API 31, so the spinner is hidden on older systems.
        spinKitView.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? View.VISIBLE : View.GONE);

        // Receivers are registered before the syncs started here and in launchMainActivity, so
        // their result broadcasts and bus events have a listener.
        registerReceiver();
        // 同步Server上面的設定
        SyncDataLogic.getInstance().syncPrefererence();
        BookShelfLogic.getInstance().nextAlertAPPUpdate = false;

        showSplashScreen();
    }

    /**
     * 刪除所有暫存檔
     */
    private void removeAllTempFile() {
        LogUtil.v(TAG, "移除所有書籍的暫存檔");
        // Runs on a new thread so file deletion does not block the UI. Only the direct entries of
        // the cache directory are deleted; listFiles returning null leaves nothing to do.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String tempFilePath = BookManager.getInstance().getBookCacheDir();
                File cacheDir = new File(tempFilePath);
                File[] allFile;
                if (cacheDir.exists()) {
                    allFile = cacheDir.listFiles();
                    if (allFile != null) {
                        for (File f : allFile) {
                            f.delete();
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is checked first. RESULT_OK with request 0 schedules a new start, and
        // RESULT_OK with request 1 (the guide opened by enterApp) enters the app. RESULT_CANCELED
        // enters the app for any request.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 0:
                        startMainActivity(SPLASH_TIME);
                        break;
                    case 1: // 首頁導覽
                        executeStartApp();
                        break;
                }
                break;
            case RESULT_CANCELED:
                executeStartApp();
                break;
        }
    }

    // 啟動時同步各項資料
    private void initService() {
        // Runs once from launchMainActivity: works out the version state, caches user flags, then
        // fires the server syncs. Their results arrive through receivers and the Otto bus.
        String UserId = SystemManager.getInstance().getCurrentUser();
        // The stored version code comes from the multi-process preference file; -1 means none was
        // ever stored.
        mPreviousVersionCode = HBApplication.getAppContext()
                .getSharedPreferences("com.she.hami.reader.eink",
                        Context.MODE_MULTI_PROCESS)
                .getInt("app_version_code", -1);
        mCurrentVersionCode = BookShelfLogic.getInstance().getCurrentVersionCode();

        // 只在本方法內將舊版本視為新安裝, 欄位值不變
        int previousVersionCode = mPreviousVersionCode;
        // Codes below 5000 are handled as a fresh install only inside this method. For example, a
        // stored 4800 becomes -1 here, but the field stays 4800, so launchMainActivity treats it
        // as an update.
        if (previousVersionCode < 5000) {
            previousVersionCode = -1;
        }
        if (previousVersionCode == -1) {// 新安裝
            // R.raw fields are read by reflection. For every static final field whose name starts
            // with "db_", the text after the first underscore is saved as the last update version,
            // e.g. "db_100" gives "100". The book-list version is set to the fixed default string.
            Field[] rawFields = R.raw.class.getDeclaredFields();
            // 一次性取變數名稱
            for (int x = 0; x < rawFields.length; x++) {
                Field f = rawFields[x];
                int mod = f.getModifiers();

                if (Modifier.isFinal(mod) && Modifier.isStatic(mod)) {
                    String name = f.getName();
                    if (name.startsWith("db_")) {
                        String sync_version = name.substring(name.indexOf("_") + 1, name.length());
                        LogUtil.d(TAG, "sync_version=" + sync_version);
                        PersonalLogic.getInstance().setLastUpdate(UserId, sync_version);
                        // 設定預設的書籍清單版本
                        UserPreferencesManager.getInstance().saveBookListVersion(UserId,
                                "1738339211");
                    }
                }
            }
        } else if (previousVersionCode < mCurrentVersionCode
                && previousVersionCode < 5000) {
            UserPreferencesManager.getInstance()
                    .saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
        }

        // Paid, trial and default-package states are read from the book database and cached in
        // preferences for the current user.
        boolean isPaidUser = BookDBManager.getInst().isPaidUser(UserId);
        UserPreferencesManager.getInstance().setPaidUser(UserId, isPaidUser);
        boolean isTrialUser = BookDBManager.getInst().isTrialUser(UserId);
        UserPreferencesManager.getInstance().setTrialUser(UserId, isTrialUser);
        boolean hasDefaultPkg = BookDBManager.getInst().hasDefaultPKG(UserId);
        UserPreferencesManager.getInstance().setHasDefaultPkg(UserId, hasDefaultPkg);
        // 啟動時先上傳log的資料
        SyncDataLogic.getInstance().syncLog();

        String session_key = UserPreferencesManager.getInstance().getSessionId();

        // get mission token
        UserPreferencesManager.getInstance().getMissionAuthToken(UserId);
        // Requests a mission auth token for the current user and session. A successful reply is
        // handled by onGetMissionAuthTokenDone, which starts the syncs that need the token.
        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam().setUserId(UserId).setSessionKey(session_key));
        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(UserId, true);

        // 同步Server上面的書櫃
        SyncDataLogic.getInstance().syncBookList(false);
        // 上傳GCM token
        SyncDataLogic.getInstance().uploadGCMToken();
        //* -- 同步最後觀看記錄 --*/
        SyncNotesLogic.getInstance().postUserBookLastReadNSyncId(UserId, false);
        SyncNotesLogic.getInstance().getBookLastReadRequest(UserId);
        SyncNotesLogic.getInstance().syncUserNotes(UserId, true);
        // The OMIA event fetch is limited to once every 180000 ms (three minutes). For example, a
        // last fetch 100000 ms ago skips it. The timestamp is updated only when a fetch is sent.
        long currentTime = System.currentTimeMillis();
        long lastGetOmiaEventLeftTime = currentTime
                - UserPreferencesManager.getInstance().getPrefLastTimeGetOmia(UserId);
        if (lastGetOmiaEventLeftTime > 180000L) {
            //讀取中心化的OMIA活動列表 (前端要自己選掉club/mission/activity)
            boolean isPaid = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
            SyncDataLogic.getInstance().getOMIAEventArticle(new GetOMIAEventArticleRequestParam(session_key, UserId, isPaid));
            UserPreferencesManager.getInstance().setPrefLastTimeGetOmia(UserId, currentTime);
        }
        // 定期上傳 last read
        SyncNotesLogic.getInstance().postLastReadPeriodTimer();

        // 同步下載紀錄
        if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
            int pagePerCount = UserPreferencesManager.getInstance().getDLHistorySize();
            SyncDataLogic.getInstance().syncUserDownloadRecordV5("720", "0", "" + pagePerCount);
        }
    }

    private InputStream getDrawableToInputStream(int drawableId) {
        // The drawable is cast to BitmapDrawable, re-encoded as JPEG at quality 100 into memory,
        // and returned as a stream. The result is null when the resource gives no drawable.
        BitmapDrawable bd = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), drawableId,
                null);
        Bitmap bm;
        ByteArrayOutputStream baos;
        ByteArrayInputStream ins = null;
        if (bd != null) {
            bm = bd.getBitmap();
            baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            ins = new ByteArrayInputStream(baos.toByteArray());
        }
        return ins;
    }

    synchronized private void showSplashScreen() {
        // Q is API 29 and S_V2 is API 32. Below 29 the storage permissions are requested; from 29
        // to 31 they are not; from 32 upward notification permission is added to the list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            checkPermission6To9();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) {
            checkPermissionFrom10To12();
        } else {
            checkPermissionFrom13();
        }
    }


    /**
     * Up to API 28 the app cannot continue without both storage permissions. Every path that lacks
     * one of them finishes the activity instead of launching.
     */
    private void checkPermission6To9() {

        String[] permissionArray = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};

        // 提示使用者開啟所有權限
        List<String> permissionList = new ArrayList<>();
        // The stored deny list holds permissions recorded as "never ask again" in
        // onRequestPermissionsResult. Those are skipped so the user is not prompted for them
        // again.
        Set<String> deniedSet = UserPreferencesManager.getInstance().getPrefPermissionDenyList();
        for (int index = 0; index < permissionArray.length; index++) {
            String permission = permissionArray[index];
            if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {

                if ((deniedSet != null && deniedSet.contains(permission))) {
                    continue;
                }

                permissionList.add(permission);
            }
        }

        if (!permissionList.isEmpty()) {
            // 取得權限
            KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
            // The dialog explains the request. OK asks the system for the collected permissions,
            // and the reply goes to onRequestPermissionsResult under the storage request code.
            kollectDialogFragment.setTitle(getString(R.string.hint_open_dynamic_permission_for_storage));
            kollectDialogFragment.setRightButton(getString(R.string.reader_button_ok), v -> {
                kollectDialogFragment.dismiss();
                if (!permissionList.isEmpty()) {
                    ActivityCompat.requestPermissions(SplashActivity.this, permissionList.toArray(new String[permissionList.size()]), REQUESTCODE_ASK_PERMISSION_READ_WRITE_EXTERNAL_STORAGE);
                }
            });
            kollectDialogFragment.setLeftButton(getString(R.string.reader_button_no), v -> {
                // Declining quits when a storage permission was among those missing; otherwise
                // startup continues without the rest.
                kollectDialogFragment.dismiss();
                //缺少儲存權限則不啟動APP
                if (permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    finish();
                } else {
                    launchMainActivity();
                }
            });
            kollectDialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");

        } else {

            // Nothing is left to ask. If some permissions were stored as never-ask, the user is
            // told to enable them in settings, and the storage check below still decides between
            // quitting and launching.
            if ((null != deniedSet && !deniedSet.isEmpty())) {
                Toast.makeText(this, getString(R.string.hint_user_need_open_permission_in_app_setting), Toast.LENGTH_SHORT).show();
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                    ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                finish();
            } else {
                launchMainActivity();
            }

        }
    }

    /**
     * From API 29 to 31 no permission here is required: declining the dialog or having nothing to
     * ask both continue to launchMainActivity.
     */
    private void checkPermissionFrom10To12() {

        String[] permissionArray = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE};

        // 提示使用者開啟所有權限
        List<String> permissionList = new ArrayList<>();
        Set<String> deniedSet = UserPreferencesManager.getInstance().getPrefPermissionDenyList();
        for (int index = 0; index < permissionArray.length; index++) {
            String permission = permissionArray[index];
            if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {

                if ((deniedSet != null && deniedSet.contains(permission))) {
                    continue;
                }

                permissionList.add(permission);
            }
        }

        if (!permissionList.isEmpty()) {
            // 取得權限
            KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
            kollectDialogFragment.setTitle(getString(R.string.hint_open_dynamic_permission_for_storage));
            kollectDialogFragment.setRightButton(getString(R.string.reader_button_ok), v -> {
                kollectDialogFragment.dismiss();
                if (!permissionList.isEmpty()) {
                    ActivityCompat.requestPermissions(SplashActivity.this, permissionList.toArray(new String[permissionList.size()]), REQUESTCODE_ASK_PERMISSION_READ_WRITE_EXTERNAL_STORAGE);
                }
            });
            kollectDialogFragment.setLeftButton(getString(R.string.reader_button_no), v -> {
                kollectDialogFragment.dismiss();
                launchMainActivity();
            });
            kollectDialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");

        } else {
            if ((null != deniedSet && !deniedSet.isEmpty())) {
                Toast.makeText(this, getString(R.string.hint_user_need_open_permission_in_app_setting), Toast.LENGTH_SHORT).show();
            }

            launchMainActivity();
        }
    }

    /**
     * Same flow as checkPermissionFrom10To12 with notification permission added; no outcome stops
     * startup.
     */
    private void checkPermissionFrom13() {

        String[] permissionArray = {Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE};

        // 提示使用者開啟所有權限
        List<String> permissionList = new ArrayList<>();
        Set<String> deniedSet = UserPreferencesManager.getInstance().getPrefPermissionDenyList();
        for (int index = 0; index < permissionArray.length; index++) {
            String permission = permissionArray[index];
            if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {

                if ((deniedSet != null && deniedSet.contains(permission))) {
                    continue;
                }

                permissionList.add(permission);
            }
        }

        if (!permissionList.isEmpty()) {
            // 取得權限
            KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
            kollectDialogFragment.setTitle(getString(R.string.hint_open_dynamic_permission_for_storage));
            kollectDialogFragment.setRightButton(getString(R.string.reader_button_ok), v -> {
                kollectDialogFragment.dismiss();
                if (!permissionList.isEmpty()) {
                    ActivityCompat.requestPermissions(SplashActivity.this, permissionList.toArray(new String[permissionList.size()]), REQUESTCODE_ASK_PERMISSION_READ_WRITE_EXTERNAL_STORAGE);
                }
            });
            kollectDialogFragment.setLeftButton(getString(R.string.reader_button_no), v -> {
                kollectDialogFragment.dismiss();
                launchMainActivity();
            });
            kollectDialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");

        } else {
            if ((null != deniedSet && !deniedSet.isEmpty())) {
                Toast.makeText(this, getString(R.string.hint_user_need_open_permission_in_app_setting), Toast.LENGTH_SHORT).show();
            }

            launchMainActivity();
        }
    }

    private void launchMainActivity() {
        // Default database content is written only on the first launch after install.
        if (isFirstInstall) { // 安裝後第一次開啟App
            // 設定預設資料, 安裝後第一次開啟App才需to do
            BookDB4.setDefaultDB(getApplicationContext());
        }
        // The cache directory is set before initService and removeAllTempFile, which read it
        // through getBookCacheDir.
        BookManager.getInstance().setCacheDir(getApplicationContext());

        initService();

        // A first-start time of 0 means none was recorded. The time is set once, and temp-file
        // cleanup runs only on that occasion.
        if (UserPreferencesManager.getInstance().getFirstStartAppTime() == 0) {
            // 設定 App start time
            UserPreferencesManager.getInstance().setFirstStartAppTime(System.currentTimeMillis());
            removeAllTempFile();
        }

        //永遠在每次開啟App要將 User 解除預借權限
        UserPreferencesManager.getInstance().setIsUnRentPress(SystemManager.getInstance().getCurrentUser(), false);

        // 刪除垃圾資料
        BookShelfLogic.getInstance().deleteTrash();

        // This comparison uses the field value, not the remapped local in initService. A stored -1
        // clears the last login account and logs a new install. A lower stored code logs an update
        // and resets the reader alert and the app-open count to 0, which makes enterApp show the
        // guide again. The current code is stored afterwards, so the next launch compares against
        // it.
        SharedPreferences sp = HBApplication.getAppContext()
                .getSharedPreferences("com.she.hami.reader.eink",
                        Context.MODE_MULTI_PROCESS);
        // 判斷版本是第1次安裝或更新
        if (mPreviousVersionCode == -1) {
            // clear member data
            sp.edit().putString("last_login_acc", "")
                    .commit();

            // insert new install app log when first install
            BookLogManager.getInstance().insertNewInstallAppLog();
        } else if (mPreviousVersionCode < mCurrentVersionCode) {

            BookLogManager.getInstance().insertUpdateAppLog();

            UserPreferencesManager.getInstance().saveReaderAlert(0);
            UserPreferencesManager.getInstance().saveAPPTimes("0");
        }
        // 紀錄此次安裝版本資訊
        sp.edit().putInt("app_version_code", mCurrentVersionCode)
                .commit();
        startMainActivity(SPLASH_TIME);
    }

    private void startMainActivity(final long splashTime) {
        // 儲存版本資訊
        BookShelfLogic.getInstance().saveCurrentVersionCode();
        // 處理網頁回傳的URI
        getWindow().getDecorView().post(() -> init());

        // init was posted to the decor view before this delayed call was queued, so the deep link
        // is parsed and the bundles are filled before executeStartApp reads them.
        mHandler.postDelayed(() -> executeStartApp(), splashTime);
    }

    synchronized private void executeStartApp() {
        // While an OTP login is pending, startup shows a non-cancelable progress dialog and
        // returns. mReceiver calls this method again after the login finishes.
        if(isNeedOTPLogin){
            if(null == progressDialogFragment){
                try{
                    progressDialogFragment = new ProgressDialogFragment();
                    progressDialogFragment.setCancelable(false);
                    progressDialogFragment.show(getSupportFragmentManager(), TAG);
                }catch (Exception e){
                    // for java.lang.IllegalStateException /showing dialog after the activity is saved its state
                }
            }
            return;
        }else if(isExecuteApp){
            // A second call after the app was entered does nothing, so the handler delay and the
            // receiver cannot both open the next screen.
            return;
        }

        if(null != progressDialogFragment && progressDialogFragment.isVisible()){
            try{
                progressDialogFragment.dismiss();
            }catch (Exception e){
                // for Can not perform this action after onSaveInstanceState/instead to fragmentManager.beginTransaction().commitAllowingStateLoss()
            }
        }
        // Set before enterApp runs, so a call arriving while the next activity is starting is
        // ignored.
        isExecuteApp = true;
        enterApp();
    }


    private void enterApp() {
        // The guide is shown while the app-open count is 0, except for version 5510 and versions
        // 5600 to 5650, which go straight to the main screen. For example, 5620 skips the guide.
        if (UserPreferencesManager.getInstance().getAPPTimes() == 0 && mCurrentVersionCode != 5510 && !(mCurrentVersionCode >= 5600 && mCurrentVersionCode <= 5650)) {
            // Cleared so that onActivityResult can call executeStartApp again when the guide
            // returns. The open count is raised before the guide starts.
            isExecuteApp = false;
            PersonalLogic.getInstance().addAPPTimes();
            Intent i = new Intent();
            i.setClass(SplashActivity.this, NavigationActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Request code 1 matches the guide branch in onActivityResult.
            startActivityForResult(i, 1);
        } else {

            Intent intent = new Intent();
            intent.setClass(this, MainActivityV5.class);
            intent.putExtra("updateFail", updateFail);
            // Only the first non-null bundle in this chain is attached, together with its bundle
            // type and the first-install flag. A link that set several bundles forwards just the
            // highest-priority one.
            if (openBookBundle != null) {
                intent.putExtra("bundleType", "openbook");
                intent.putExtra("openbook", openBookBundle);
                intent.putExtra("isFirstInstall", isFirstInstall);
                LogUtil.i(TAG, "加上openbook bundle");
            } else if (downloadBookBundle != null) {
                intent.putExtra("bundleType", "downloadbook");
                intent.putExtra("downloadbook", downloadBookBundle);
                intent.putExtra("isFirstInstall", isFirstInstall);
                LogUtil.i(TAG, "加上downloadbook bundle");
            } else if (lbsBundle != null) {
                intent.putExtra("bundleType", "lbs");
                intent.putExtra("lbs", lbsBundle);
                intent.putExtra("isFirstInstall", isFirstInstall);
                LogUtil.i(TAG, "加上lbs bundle");
            } else if (openSpecialEventBundle != null) {
                intent.putExtra("bundleType", "specialEvent");
                intent.putExtra("openSpecialEvent", openSpecialEventBundle);
                intent.putExtra("isFirstInstall", isFirstInstall);
                LogUtil.i(TAG, "加上specialEvent bundle");
            } else if (openBlogBundle != null) {
                intent.putExtra("bundleType", "blog");
                intent.putExtra("openblog", openBlogBundle);
                intent.putExtra("isFirstInstall", isFirstInstall);
                LogUtil.i(TAG, "加上blog bundle");
            } else if (openOmiaArticleBundle != null) {
                intent.putExtra("bundleType", "omiaArticle");
                intent.putExtra("openOmiaArticle", openOmiaArticleBundle);
                intent.putExtra("isFirstInstall", isFirstInstall);
                LogUtil.i(TAG, "加上omiaArticle bundle");
            } else if (openAudioBookBundle != null) {
                intent.putExtra("bundleType", "audiobook");
                intent.putExtra("openaudiobook", openAudioBookBundle);
                intent.putExtra("isFirstInstall", isFirstInstall);
                LogUtil.i(TAG, "加上audiobook bundle");
            } else if (openBlogUrlBundle != null) {
                intent.putExtra("bundleType", "blogUrl");
                intent.putExtra("openblogUrl", openBlogUrlBundle);
                intent.putExtra("isFirstInstall", isFirstInstall);
                LogUtil.i(TAG, "加上blogUrl bundle");
            } else if (openSpecialEventUrlBundle != null) {
                intent.putExtra("bundleType", "specialEventUrl");
                intent.putExtra("openSpecialEventUrl", openSpecialEventUrlBundle);
                intent.putExtra("isFirstInstall", isFirstInstall);
                LogUtil.i(TAG, "加上blogUrl bundle");
            } else if (assignShelfBundle != null) {
                intent.putExtra("bundleType", "assignShelf");
                intent.putExtra("assignShelf", assignShelfBundle);
                intent.putExtra("isFirstInstall", isFirstInstall);
                LogUtil.i(TAG, "加上assignShelf bundle");
            }

            // Push and action extras are forwarded only when present, under the same keys read in
            // onCreate.
            if (mIsRefreshMenu) {
                intent.putExtra("importBookRouterEventDone", mIsRefreshMenu);
            }

            if(mPushMsg != null) {
                intent.putExtra("push", mPushMsg);
            }

            if(mBKPushMsg != null) {
                intent.putExtra("message", mBKPushMsg);
            }

            if(mBKPushPid != null) {
                intent.putExtra("pid", mBKPushPid);
            }

            if(mBKPushBlogId != null) {
                intent.putExtra("blog_id", mBKPushBlogId);
            }

            if(mBKPushBookId != null) {
                intent.putExtra("book_id", mBKPushBookId);
            }

            if(mBKPushOpenUrl != null) {
                intent.putExtra("open_url", mBKPushOpenUrl);
            }

            if(mActionType != -1) {
                intent.putExtra("actionType", mActionType);
            }

            if(mActionType != -1 && mActionId != null) {
                intent.putExtra("actionId", mActionId);
            }

            if(mActionType != -1 && mActionTime != null){
                intent.putExtra("actionTime", mActionTime);
            }
            //-----------------

            startActivity(intent);
            // The splash closes after starting MainActivityV5, so it is not left behind the main
            // screen.
            finish();
        }
    }

    @Deprecated
    public Bitmap getWelcomeImg() {
        // Times are compared in seconds because the welcome file names hold their validity window
        // in seconds.
        long currentTime = System.currentTimeMillis();// 取得系統當前時間(second)
        currentTime = currentTime / 1000;
        // 歡迎畫面暫存路徑
        String welcomePath = WELCOME_PATH;

        File file = new File(welcomePath);
        if (file.exists()) {
            File[] files = file.listFiles();
            long endTime = 0;
            long startTime = 0;
            for (int i = 0; i < files.length; i++) {
                if (files[i].exists() && files[i].isFile()) {

                    // 歡迎圖示存活時間
                    try {
                        // File names are expected as "<start>_<end>" plus a four-character
                        // extension. For example, "1000_2000.jpg" is valid from second 1000 to
                        // 2000 inclusive. A name without "_" throws, is caught, and the file is
                        // skipped.
                        String[] fileName = (files[i].getName().substring(0,
                                files[i].getName().length() - 4)).split("_");
                        String startstr = fileName[0];
                        if (startstr != null) {
                            try {
                                startTime = Long.valueOf(startstr);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        String endstr = fileName[1];
                        if (endstr != null) {
                            try {
                                endTime = Long.valueOf(endstr);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }

                        // 不在存活時間內則略過
                        if (currentTime < startTime || currentTime > endTime) {
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }

                    // 在存活時間內,則返回該歡迎圖示
                    Bitmap bitmap = null;
                    // The first file whose window contains the current time is decoded and
                    // returned; later files are not examined.
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    int scale = 1;
                    // 由於sd卡場景無法確定,而此圖片值取得長寬,暫不會佔到夾底記憶體,所以不做trycatch
                    o.inJustDecodeBounds = true;
                    // The first decode reads only the image size, so no pixel memory is used
                    // before the sample size is chosen.
                    BitmapFactory.decodeFile(welcomePath + files[i].getName(), o);

                    int requireSize = BookShelfLogic.getInstance().isPad() ? SPLASH_SCREEN_IMAGE_SIZE_PAD : SPLASH_SCREEN_IMAGE_SIZE_PHONE;

                    // The scale doubles while both halved dimensions still reach the target. For
                    // example, a 1200x1200 image on a phone (target 300) goes 1 to 2 (600 ≥ 300)
                    // to 4 (300 ≥ 300) and stops at 150, so it decodes at 300x300.
                    while ((o.outWidth / scale / 2) >= requireSize
                            && (o.outHeight / scale / 2) >= requireSize) {
                        scale *= 2;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = scale;
                    options.inInputShareable = true;
                    // RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeFile(welcomePath + files[i].getName(), options);
                    return bitmap;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private void setWelcomeImg(ImageView imageView, InputStream ins) {
        // The stream is decoded as RGB_565 and shown centered at full width and wrapped height
        // inside the FrameLayout.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        Bitmap bm = BitmapFactory.decodeStream(ins, null, opt);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setAdjustViewBounds(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);
        SoftReference<Bitmap> srf = new SoftReference<Bitmap>(bm);
        imageView.setImageBitmap(srf.get());
    }

    private void setWelcomeImg(ImageView imageView, Bitmap bm) {
        SoftReference<Bitmap> srf = new SoftReference<Bitmap>(bm);
        imageView.setImageBitmap(srf.get());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending delayed starts are removed before the receivers are unregistered, so no
        // executeStartApp runs after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        unRegisterReceiver();
    }

    private void init() {

        // Deep-link parsing runs only when the static StaticResource flag allows it; otherwise no
        // bundle is filled and the app opens normally.
        if (StaticResource.IS_ALLOW_WEBRETURN) {
            checkWebReturn();
        }
    }

    /**
     * 判斷SD卡是否存在,若不存在執行退出
     */
    private boolean checkSDCardExist() {
        if (!FileUtil.isExternalStorageExist()) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.reader_need_sdcard))
                    .setPositiveButton(getString(R.string.reader_button_ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                    .show();
            return false;
        }
        return true;
    }

    private void checkWebReturn() {
        // The link is read from the launch intent's data. With no URI nothing is parsed, and every
        // bundle stays null.
        Uri darenURI = getIntent().getData();
        if (null != darenURI) {
            LogUtil.i(TAG, "uri : " + darenURI);
            final String returnScheme = darenURI.getScheme();
            LogUtil.i(TAG, "scheme : " + returnScheme);

            String host = darenURI.getHost();
            LogUtil.i(TAG, "host : " + host);

            appScheme = getString(R.string.app_scheme_txt);
            // For the app's own scheme, the host is the action and the path segments are its
            // parameters.
            if (appScheme.equals(returnScheme)) {
                String action = darenURI.getHost();
                LogUtil.i(TAG, "action : " + action);
                List<String> pathSegmentsList = darenURI.getPathSegments();

                if (null != pathSegmentsList && pathSegmentsList.size() > 0) {
                    // An optional first segment carries an OTP token. "guest" or any value longer
                    // than 10 characters is removed from the parameters, but only the long form
                    // starts an OTP login. For example, "/abcdefghijk/123" gives the token
                    // "abcdefghijk" and the parameters ["123"], while "/12345/1" keeps both
                    // segments.
                    String otp = pathSegmentsList.get(0);
                    if (null != otp && ("guest".equals(otp) || otp.length() > 10)) {
                        List<String> tmpList = new ArrayList<String>();
                        for (int i = 1; i < pathSegmentsList.size(); i++) {
                            tmpList.add(pathSegmentsList.get(i));
                        }
                        pathSegmentsList = tmpList;

                        if (otp.length() > 10) {
                            isNeedOTPLogin = true;
                            // The splash layout is shown again during an OTP login, since onCreate
                            // may have hidden it.
                            findViewById(R.id.splash_layout).setVisibility(View.VISIBLE);
                            OTPTicketId = SyncDataLogic.getInstance().OTP2sessionKey(otp);
                        }

                        LogUtil.i(TAG, "checkWebReturn otp : " + otp);
                    }
                }

                // An unknown or null host makes valueOf throw; the catch leaves the code as
                // "other", which takes the default branch.
                BookShelfLogic.WebReturnCode code = BookShelfLogic.WebReturnCode.other;
                try {
                    code = BookShelfLogic.WebReturnCode.valueOf(action);
                } catch (Exception ex) {
                }

                switch (code) {
                    case go:
                        LogUtil.i(TAG, "收到URI定義為 go");
                        processGoParams(pathSegmentsList);
                        break;
                    case open:
                        LogUtil.i(TAG, "收到URI定義為 open");
                        processOpenParams(pathSegmentsList);
                        BookShelfLogic.getInstance().saveLastMenuPref("-7");
                        break;
                    case openbooklist:
                        LogUtil.i(TAG, "收到URI定義為 openbooklist");
                        processAssignShelfParams("ASSIGN_SHELF_TYPE_BOOKLIST", pathSegmentsList);
                        break;
                    case bookinfo:
                        LogUtil.i(TAG, "收到URI定義為 bookinfo");
                        processOpenBookInfoParams(pathSegmentsList);
                        BookShelfLogic.getInstance().saveLastMenuPref("-7");
                        break;
                    case chapter:
                        LogUtil.i(TAG, "收到URI定義為 chapter");
                        processOpenChapterInfoParams(pathSegmentsList);
                        break;
                    case download:
                        LogUtil.i(TAG, "收到URI定義為 download");
                        findViewById(R.id.splash_layout).setVisibility(View.VISIBLE);
                        // The remaining segments are joined back into one download URI, e.g.
                        // ["a","b"] gives "<scheme>://download/a/b". While an OTP login is pending
                        // it is kept in downloadURIStr for mReceiver; otherwise it is turned into
                        // the download bundle at once.
                        String tmpDownloadStr = appScheme + "://download/";
                        if (pathSegmentsList.size() > 0) {
                            for (int i = 0; i < pathSegmentsList.size(); i++) {
                                if (i == pathSegmentsList.size() - 1) {
                                    tmpDownloadStr = tmpDownloadStr + pathSegmentsList.get(i);
                                } else {
                                    tmpDownloadStr = tmpDownloadStr + pathSegmentsList.get(i) + "/";
                                }
                            }
                         if(isNeedOTPLogin){
                             downloadURIStr = tmpDownloadStr;
                         }else{
                             processDownloadParams(tmpDownloadStr);
                         }
                        }
                        BookShelfLogic.getInstance().saveLastMenuPref("-7");
                        break;
                    case lbs:
                        LogUtil.i(TAG, "收到URI定義為 lbs");
                        String redirect_uri = "";
                        // For an "otp/<token>/<account>" lbs link, the redirect is taken from the
                        // raw URI text after "redirect=", with one leading slash removed, e.g.
                        // "?redirect=/shelf" gives "shelf".
                        if (pathSegmentsList != null && pathSegmentsList.size() == 3 && pathSegmentsList.get(0).equals("otp")) {
                            String spURI = darenURI.toString();
                            if (spURI.contains("?redirect=")) {
                                String[] s = spURI.split("redirect=");
                                String s1 = s.length > 1 ? s[1] : "";
                                if (s1 != null) {
                                    redirect_uri = s1.startsWith("/") ? s1.substring(1) : s1;
                                }
                            }
                        }
                        processLBSParams(pathSegmentsList, redirect_uri);
                        break;
                    case blog:
                        LogUtil.i(TAG, "收到URI定義為 blog");
                        processOpenBlogParams(darenURI, pathSegmentsList);
                        break;
                    case omiaArticle:
                        LogUtil.i(TAG, "收到URI定義為 omiaArticle");
                        processOpenOmiaArticleParams(darenURI, pathSegmentsList);
                        break;
                    case specialEvent:
                        LogUtil.i(TAG, "收到URI定義為 specialEvent");
                        processOpenSpecialEventParams(pathSegmentsList);
                        break;
                    case audiobook:
                        LogUtil.i(TAG, "收到URI定義為 audiobook");
                        processOpenAudioBookParams(pathSegmentsList);
                        break;
                    case mission:
                        LogUtil.i(TAG, "收到URI定義為 mission");
                        processAssignShelfParams("ASSIGN_SHELF_TYPE_MISSION", pathSegmentsList);
                        break;
                    case award:
                        LogUtil.i(TAG, "收到URI定義為 award");
                        processAssignShelfParams("ASSIGN_SHELF_TYPE_AWARD", pathSegmentsList);
                        break;
                    case recent:
                        LogUtil.i(TAG, "收到URI定義為 recentpurchase");
                        processAssignShelfParams("ASSIGN_SHELF_TYPE_RECENT_PURCHASE", pathSegmentsList);
                        // A recent-purchase link also refreshes the book list when the user is
                        // logged in.
                        if (PersonalLogic.getInstance().isLogin()) {
                            SyncDataLogic.getInstance().getBookListV5("0", "999999", "0");
                        }
                        break;
                    case recommendpurchase:
                        LogUtil.i(TAG, "收到URI定義為 recommendpurchase");
                        processAssignShelfParams("ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE", pathSegmentsList);
                        break;
                    default:
                        LogUtil.i(TAG, "收到URI定義為 default");
                        // Unrecognized actions only choose the starting menu, which depends on
                        // whether the user is a trial user.
                        if (PersonalLogic.getInstance().isTrialUser()) {
                            BookShelfLogic.getInstance().saveLastMenuPref("-8");
                        } else {
                            BookShelfLogic.getInstance().saveLastMenuPref("-2");
                        }
                        break;
                }
            } else {
                // Other http or https links to the blog host are read from the query string. A
                // digits-only "p" value is required, and whether "specialevent" or any other named
                // parameter is present picks the bundle.
                if (returnScheme.contains("http") && host.contains("posts.reader-site.example")) {
                    String hamibookBlogQuery = darenURI.getQuery();
                    String hamibookBlogURI = darenURI.toString();
                    if (null != hamibookBlogQuery && hamibookBlogQuery.length() > 0 && hamibookBlogQuery.contains("p=")) {
                        String hamibookBlogId = "";
                        String[] queryParams = hamibookBlogQuery.split("&");
                        boolean isContainSpecialevent = false;
                        boolean isContainOtherUrl = false;
                        // Parameters without an "=" value are ignored. A "p" that is not all
                        // digits is cleared, and then no bundle is made.
                        for (String param : queryParams) {
                            String[] item = param.split("=");
                            if (item.length >= 2) {
                                if (item[0].equalsIgnoreCase("p")) {
                                    hamibookBlogId = item[1];
                                    if (!TextUtils.isDigitsOnly(hamibookBlogId)) {
                                        hamibookBlogId = "";
                                    }
                                } else if (item[0].equalsIgnoreCase("specialevent")) {
                                    isContainSpecialevent = true;
                                } else {
                                    isContainOtherUrl = true;
                                }
                            }
                        }

                        // The four cases: "p" alone opens the blog post; plus "specialevent" opens
                        // the special event; plus another parameter opens the full URI as a blog
                        // URL; plus both opens the full URI as a special-event URL. For example,
                        // "p=12&x=1" gives the blog URL bundle.
                        if (null != hamibookBlogId && hamibookBlogId.length() > 0 && !isContainSpecialevent && !isContainOtherUrl) {
                            openBlogBundle = new Bundle();
                            openBlogBundle.putString("openType", "openblog");
                            openBlogBundle.putString("blogId", hamibookBlogId);
                        } else if (null != hamibookBlogId && hamibookBlogId.length() > 0 && isContainSpecialevent && !isContainOtherUrl) {
                            openSpecialEventBundle = new Bundle();
                            openSpecialEventBundle.putString("openType", "openSpecialEvent");
                            openSpecialEventBundle.putString("blogId", hamibookBlogId);
                        } else if (null != hamibookBlogId && hamibookBlogId.length() > 0 && !isContainSpecialevent && isContainOtherUrl) {
                            openBlogUrlBundle = new Bundle();
                            openBlogUrlBundle.putString("openType", "openblogUrl");
                            openBlogUrlBundle.putString("blogUrl", hamibookBlogURI);
                        } else if (null != hamibookBlogId && hamibookBlogId.length() > 0 && isContainSpecialevent && isContainOtherUrl) {
                            openSpecialEventUrlBundle = new Bundle();
                            openSpecialEventUrlBundle.putString("openType", "openSpecialEventUrl");
                            openSpecialEventUrlBundle.putString("blogUrl", hamibookBlogURI);
                        }
                    }
                } else {
                    // Any other scheme is only logged, and startup goes on without a bundle.
                    LogUtil.e(TAG, "scheme不是符合規範的喔!! 收到的是 : " + returnScheme);
                }
            }
        }
    }

    /**
     * 處理書籍下載指令<br>
     * 將下載URI放入下載用的bundle
     */
    private void processDownloadParams(String uri) {
        // The whole rebuilt URI, not a parsed id list, is stored under "bookIds".
        if (uri != null && uri.length() > 0) {
            downloadBookBundle = new Bundle();
            downloadBookBundle.putString("openType", "downloadbook");
            downloadBookBundle.putString("bookIds", uri);
        }
    }

    /**
     * 處理 go 指令<br>
     * 依第一個參數設定上次所在的選單, 沒有或無法解析的參數則使用預設選單
     */
    private void processGoParams(List<String> pathSegmentsList) {
        for (int i = 0; i < pathSegmentsList.size(); i++) {
            LogUtil.i(TAG, "processGoParams : " + pathSegmentsList.get(i));
        }

        // A missing or non-numeric first segment leaves 0, which falls to the default menu.
        int tmpStr = 0;
        if (null != pathSegmentsList && pathSegmentsList.size() > 0) {
            try {
                tmpStr = Integer.valueOf(pathSegmentsList.get(0));
            } catch (NumberFormatException e) {
                LogUtil.e(TAG, e.toString());
            }
        }

        switch (tmpStr) {
            case 1:
                BookShelfLogic.getInstance().saveLastMenuPref("-8");
                break;
            case 2:
                // Menus that need a session fall back to the same menu as the default case when no
                // session exists.
                if (UserPreferencesManager.getInstance().isSessionExist()) {
                    BookShelfLogic.getInstance().saveLastMenuPref("-2");
                } else {
                    BookShelfLogic.getInstance().saveLastMenuPref("-7");
                }
                break;
            case 3:
                BookShelfLogic.getInstance().saveLastMenuPref("-7");
                break;
            case 4:
                if (UserPreferencesManager.getInstance().isSessionExist()) {
                    BookShelfLogic.getInstance().saveLastMenuPref("-3");
                } else {
                    BookShelfLogic.getInstance().saveLastMenuPref("-7");
                }
                break;
            case 5:
                BookShelfLogic.getInstance().saveLastMenuPref("-5");
                break;
            case 6:
                BookShelfLogic.getInstance().saveLastMenuPref("-6");
                break;
            case 7:
                if (UserPreferencesManager.getInstance().isSessionExist()) {
                    BookShelfLogic.getInstance().saveLastMenuPref("-9");
                } else {
                    BookShelfLogic.getInstance().saveLastMenuPref("-7");
                }
                break;
            case 8:
                if (UserPreferencesManager.getInstance().isSessionExist()) {
                    BookShelfLogic.getInstance().saveLastMenuPref("-10");
                } else {
                    BookShelfLogic.getInstance().saveLastMenuPref("-7");
                }
                break;
            case 9:
            // Values 9 to 12 leave the stored menu unchanged.
            case 10:
                break;
            case 11:
                break;
            case 12:
                break;
            case 13:
                BookShelfLogic.getInstance().saveLastMenuPref("-13");
                break;
            default:
                BookShelfLogic.getInstance().saveLastMenuPref("-7");
                break;
        }
    }

    /**
     * 處理 open 指令<br>
     * L1=書籍代碼, L2=是否試閱, L3=章節, L4=是否直接開啟
     */
    private void processOpenParams(List<String> pathSegmentsList) {
        // Parameters by position: book id, trial flag, chapter, open-directly flag. Missing
        // trailing segments throw IndexOutOfBounds, which is caught and leaves the defaults. For
        // example, ["B1","true"] gives trial true, chapter -1 and open-directly false.
        String bookId = "";
        int chapId = -1;
        boolean isTrial = false;
        boolean openDirectly = false;

        if (null != pathSegmentsList && pathSegmentsList.size() > 0) {
            try {
                bookId = pathSegmentsList.get(0);
            } catch (Exception e) {
                LogUtil.e("取得bookId失敗");
            }

            try {
                // Boolean.valueOf is true only for "true" in any case, so any other text gives
                // false.
                isTrial = Boolean.valueOf(pathSegmentsList.get(1));
            } catch (IndexOutOfBoundsException e) {
                LogUtil.e("取得trial參數失敗, server沒有給trial參數");
            } catch (Exception e) {
                LogUtil.e("取得trial參數失敗");
            }

            try {
                // A non-numeric chapter throws NumberFormatException, which is caught, so the
                // chapter stays -1.
                chapId = Integer.valueOf(pathSegmentsList.get(2));
            } catch (IndexOutOfBoundsException e) {
                LogUtil.e("取得chapter參數失敗, server沒有給chapter參數");
            } catch (Exception e) {
                LogUtil.e("取得chapter參數失敗");
            }
          
          try {
            openDirectly = Boolean.valueOf(pathSegmentsList.get(3));
          } catch (IndexOutOfBoundsException e) {
            LogUtil.e("取得openDirectly參數失敗, server沒有給openDirectly參數");
          } catch (Exception e) {
            LogUtil.e("取得openDirectly參數失敗");
          }
        }

        // A bundle is built only when a non-empty book id was found.
        if (!"".equals(bookId)) {
            openBookBundle = new Bundle();
            openBookBundle.putString("openType", "openbook");
            openBookBundle.putString("bookId", bookId);
            openBookBundle.putBoolean("isTrial", isTrial);
            openBookBundle.putInt("chapter", chapId);
            openBookBundle.putBoolean("openDirectly", openDirectly);
        }
    }

    /**
     * 處理 bookinfo 指令<br>
     * L1=書籍代碼, L3=章節
     */
    private void processOpenBookInfoParams(List<String> pathSegmentsList) {
        String bookId = "";
        int chapId = -1;
        if (null != pathSegmentsList && pathSegmentsList.size() > 0) {
            try {
                bookId = pathSegmentsList.get(0);
            } catch (Exception e) {
                LogUtil.e("取得bookId失敗");
            }
            // The chapter comes from the third segment, and only when it exists; the second
            // segment is not used here.
            if (pathSegmentsList.size() > 2) {
                try {
                    chapId = Integer.valueOf(pathSegmentsList.get(2));
                } catch (IndexOutOfBoundsException e) {
                    LogUtil.e("取得chapter參數失敗, server沒有給chapter參數");
                } catch (Exception e) {
                    LogUtil.e("取得chapter參數失敗");
                }
            }
        }

        if (!"".equals(bookId)) {
            openBookBundle = new Bundle();
            openBookBundle.putString("openType", "openinfo");
            openBookBundle.putString("bookId", bookId);
            openBookBundle.putInt("chapter", chapId);
        }

    }

    /**
     * 處理 chapter 指令<br>
     * L1=文章代碼
     */
    private void processOpenChapterInfoParams(List<String> pathSegmentsList) {
        String articleId = "";
        if (null != pathSegmentsList && pathSegmentsList.size() > 0) {
            try {
                articleId = pathSegmentsList.get(0);
            } catch (Exception e) {
                LogUtil.e("取得articleId失敗");
            }
        }

        if (!"".equals(articleId)) {
            // Article links reuse openBookBundle with the type "openarticle", so enterApp forwards
            // them under the "openbook" bundle type.
            openBookBundle = new Bundle();
            openBookBundle.putString("openType", "openarticle");
            openBookBundle.putString("articleId", articleId);
        }

    }

    private void processLBSParams(List<String> pathSegmentsList,String redirect_uri) {
        if (pathSegmentsList != null) {
            int listSize = pathSegmentsList.size();
            // Two shapes are accepted: "qr/<code>" with "qr" matched in any case, and
            // "otp/<token>/<account>" with "otp" matched exactly. Any other segment count makes no
            // bundle.
            if (listSize == 2) {
                String qrcode = "";
                try {
                    String firstParam = pathSegmentsList.get(0);
                    if (firstParam != null && firstParam.equalsIgnoreCase("qr")) {
                        try {
                            qrcode = pathSegmentsList.get(1);
                        } catch (Exception e) {
                            LogUtil.e("取得lbs qrcode資料失敗");
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e("取得lbs qrcode格式失敗");
                }

                if (qrcode != null && qrcode.length() > 0) {
                    lbsBundle = new Bundle();
                    lbsBundle.putString("openType", "lbs");
                    lbsBundle.putString("qrcode", qrcode);
                }
            } else if (listSize == 3 && pathSegmentsList.get(0).equals("otp")) {
                lbsBundle = new Bundle();
                lbsBundle.putString("openType", "lbs");
                lbsBundle.putString("otp", pathSegmentsList.get(1));
                lbsBundle.putString("tp_account", pathSegmentsList.get(2));
                lbsBundle.putString("redirect_uri", redirect_uri);
            }
        }


    }

    private void processAssignShelfParams(String shelfType, List<String> pathSegmentsList) {
        // The bundle is always created here. The book id is added only for recent purchases, from
        // the first segment.
        assignShelfBundle = new Bundle();
        assignShelfBundle.putString("openType", "assignShelf");
        assignShelfBundle.putString("shelf", shelfType);
        if (shelfType.equalsIgnoreCase("ASSIGN_SHELF_TYPE_RECENT_PURCHASE")
                && pathSegmentsList != null && pathSegmentsList.size() > 0) {
            assignShelfBundle.putString("bookId", pathSegmentsList.get(0));
        }

    }

    private void processOpenBlogParams(Uri hamiBookURI, List<String> pathSegmentsList) {
        // A specialevent query value of "vip", in any case, turns a blog link into a special-event
        // bundle built from the same segments.
        String specialevent = hamiBookURI.getQueryParameter("specialevent");
        if (null != specialevent && specialevent.length() > 0 && specialevent.equalsIgnoreCase("vip")) {
            processOpenSpecialEventParams(pathSegmentsList);
        } else {
            String blogId = "";
            if (null != pathSegmentsList && pathSegmentsList.size() > 0) {
                try {
                    blogId = pathSegmentsList.get(0);
                } catch (Exception e) {
                    LogUtil.e("取得blogId失敗");
                }
            }

            if (!"".equals(blogId)) {
                openBlogBundle = new Bundle();
                openBlogBundle.putString("openType", "openblog");
                openBlogBundle.putString("blogId", blogId);
            }
        }

    }

    private void processOpenOmiaArticleParams(Uri hamiBookURI, List<String> pathSegmentsList) {
        String specialevent = hamiBookURI.getQueryParameter("specialevent");
        if (null != specialevent && specialevent.length() > 0 && specialevent.equalsIgnoreCase("vip")) {
            processOpenSpecialEventParams(pathSegmentsList);
        } else {
            // Both ids are needed. With a single segment, the second get throws after the book id
            // is set, so the article id stays empty and no bundle is made.
            String bookId = "";
            String articleId = "";
            if (null != pathSegmentsList && pathSegmentsList.size() > 0) {
                try {
                    bookId = pathSegmentsList.get(0);
                    articleId = pathSegmentsList.get(1);
                } catch (Exception e) {
                    LogUtil.e("取得OMIA bookId或articleId失敗");
                }
            }

            if (!"".equals(bookId) && !"".equals(articleId)) {
                openOmiaArticleBundle = new Bundle();
                openOmiaArticleBundle.putString("openType", "openOmiaArticle");
                openOmiaArticleBundle.putString("omiaBookId", bookId);
                openOmiaArticleBundle.putString("omiaArticleId", articleId);
            }
        }
    }

    private void processOpenSpecialEventParams(List<String> pathSegmentsList) {
        String blogId = "";
        if (null != pathSegmentsList && pathSegmentsList.size() > 0) {
            try {
                blogId = pathSegmentsList.get(0);
            } catch (Exception e) {
                LogUtil.e("取得blogId失敗");
            }
        }

        if (!"".equals(blogId)) {
            openSpecialEventBundle = new Bundle();
            openSpecialEventBundle.putString("openType", "openSpecialEvent");
            openSpecialEventBundle.putString("blogId", blogId);
        }
    }

    private void processOpenAudioBookParams(List<String> pathSegmentsList) {
        String categoryId = "";
        String bookId = "";
        // The audiobook bundle is created even when no ids are present. Category and book ids are
        // added only when non-empty, so a bare audiobook link is still forwarded.
        openAudioBookBundle = new Bundle();
        openAudioBookBundle.putString("openType", "openaudiobook");
        if (null != pathSegmentsList && pathSegmentsList.size() > 0) {
            try {
                categoryId = pathSegmentsList.get(0);
            } catch (Exception e) {
                LogUtil.e("processOpenAudioBookParams 取得categoryId失敗");
            }
            try {
                bookId = pathSegmentsList.get(1);
            } catch (Exception e) {
                LogUtil.e("processOpenAudioBookParams 取得bookId失敗");
            }
            if (null != categoryId && categoryId.length() > 0) {
                openAudioBookBundle.putString("categoryId", categoryId);
            }
            if (null != bookId && bookId.length() > 0) {
                openAudioBookBundle.putString("bookId", bookId);
            }
        }
    }

    private void unRegisterReceiver() {

        // The flag keeps Otto registration and unregistration paired, so the bus is never
        // unregistered twice.
        if (isOTTORegistered) {
            isOTTORegistered = false;
            BusProvider.getInstance().unregister(this);
        }

        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        // One call removes OTPReceiver, which registerReceiver added twice with separate filters.
        CommunicationsManager.getInstance().unRegisterReceiver(OTPReceiver);
        if (resultCodeReciver != null) {
            resultCodeReciver.unregisterReceiver();
        }
    }

    private void registerReceiver() {

        if (!isOTTORegistered) {
            isOTTORegistered = true;
            // Registering on the bus lets the @Subscribe methods of this activity receive the
            // mission-token and audio-category events.
            BusProvider.getInstance().register(this);
        }

        if (mReceiver != null) {
            LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("APP_UPDATE_STATUS");
            SystemManager.dbgLog(TAG, "register AppUpdate Receiver");
            mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);
        }

        IntentFilter regFilter = new IntentFilter(RequestType.OTP_2_SESSION_KEY.toString());
        // OTPReceiver is registered under two filters, one per request type; it tells the replies
        // apart by ticket id.
        CommunicationsManager.getInstance().registerReceiver(OTPReceiver, regFilter);
        IntentFilter regFilter2 = new IntentFilter(RequestType.PIS_POST_USER_UPGRADE.toString());
        CommunicationsManager.getInstance().registerReceiver(OTPReceiver, regFilter2);

        resultCodeReciver = new ResultCodeReciver(this);
        resultCodeReciver.registerReceiver();
    }

    @Subscribe
    public void onGetMissionAuthTokenDone(RequestEventGetMissionAuthToken event) {
        // After a token arrives, mission points and audio categories are synced. When an auth
        // token is stored, home data for the default package is also requested, and favorites for
        // logged-in users who are not in experience mode.
        if(event.type == RequestEventGetMissionAuthToken.EventType.SUCCESS){
            String userId = SystemManager.getInstance().getCurrentUser();
            SyncDataLogic.getInstance().syncMissionPointsV5();

            // A successful category sync raises the event handled by
            // onNotifyRequestEventGetAudioPkgCategory, which then loads the book lists.
            SyncDataLogic.getInstance().getAudioPkgCategoryV5(true);
            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if(token != null){
                String authToken = token.getX_AUTH_TOKEN();
                // An empty or missing auth token skips the home-data and favorites requests.
                if(authToken != null && !authToken.equals("")) {
                    ShePair pkg = BookShelfLogic.getInstance().getDefaultPackage();
                    String pkgCode = pkg.first;
                    String pkgName = pkg.second;
                    long sessionStartTime = System.currentTimeMillis();
                    SyncDataLogic.getInstance().GetHomeData(new TokenOnlyParam( userId, pkgCode, token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN()), true);

                    if(PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
                        SyncDataLogic.getInstance().getFavorite(new GetFavoriteParam(userId, token.getX_CSRF_TOKEN(), authToken));
                    }

                }
            }
        }
    }

    private boolean shouldShowRequestPermissionRationale(String[] permissionList) {
        // Returns true as soon as any listed permission should show a rationale, and false for an
        // empty array.
        boolean shouldShowRequestPermissionRationale = false;
        for (String permisson : permissionList) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, permisson)) {
                shouldShowRequestPermissionRationale = true;
                break;
            }
        }
        return shouldShowRequestPermissionRationale;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When every request was granted, startup continues only for the storage request code used
        // by the permission dialogs.
        boolean grantedAll = SystemManager.isAllPermissionGranted(grantResults);
        if (grantedAll) {
            if (requestCode == REQUESTCODE_ASK_PERMISSION_READ_WRITE_EXTERNAL_STORAGE) {
                launchMainActivity();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // The stored deny set is merged with the permissions now denied that need no
            // rationale. On the first install such denials are not recorded. The merged set is
            // saved, so the permission checks skip those permissions next time.
            HashSet<String> set = new HashSet<>();
            Set<String> storedDeniedSet = UserPreferencesManager.getInstance().getPrefPermissionDenyList();
            if (storedDeniedSet != null) {
                set.addAll(storedDeniedSet);
            }
            for(int index = 0 ; index < grantResults.length ; index++){
                boolean permissionDenied = grantResults[index] == PackageManager.PERMISSION_DENIED;
                if(permissionDenied && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index])){

                    if(isFirstInstall){
                        continue;
                    }
                    //用戶選擇了"never ask again"的选项
                    set.add(permissions[index]);
                }
            }
            UserPreferencesManager.getInstance().setPrefPermissionDenyList(set);

            Toast.makeText(this, getString(R.string.hint_user_need_open_permission_in_app_setting), Toast.LENGTH_SHORT).show();

            // Below API 29 startup continues only when both storage permissions are granted and
            // otherwise quits; from API 29 up it always continues.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    launchMainActivity();
                } else {
                    finish();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                launchMainActivity();
            }
        }
    }

    @Subscribe
    public void onNotifyRequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory event) {
        if (event.type == RequestEventGetAudioPkgCategory.EventType.SUCCESS) {
            String userId = SystemManager.getInstance().getCurrentUser();
            // Every audio category of the default package is read from the database, and the book
            // lists for all of them are requested in one call.
            String pkg = BookShelfLogic.getInstance().getDefaultPackage().first;
            HashMap<String, Pair<String, Integer>> lst = BookDBManager.getInst().getAudioCategoriesData(userId, pkg);
            List<String> categoryIds = new ArrayList<>();
            for (String categoryId : lst.keySet()) {
                categoryIds.add(categoryId);
            }
            SyncDataLogic.getInstance().getAudioBookListV5(categoryIds, pkg, false, true);
        }
    }
}
