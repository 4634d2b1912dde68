package com.cyvoria.eReader;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.audio.AudioPlayerFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.service.StickyService;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyLoginRefreshUIEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This is the main screen. It routes deep links from launch and new intents, restores the audio
 * mini bar, and implements loader callbacks for loaders 1 and 2.
 */
public class MainActivityV5 extends FragmentActivity implements
        OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG;
    /**
     * The banner height in pixels is shared statically and stays 0 until an onCreate has run.
     */
    public static int BannerH = 0;
    private boolean isOTTORegistered = false;

    protected MainBroadCastObserver mainBroadCastObserver;
    private DownloadBroadcastReceiver mDownloadBroadcastReceiver;
    private FragmentManager.OnBackStackChangedListener backStackChangedListener;
    private ResultCodeReciver resultCodeReciver;


    protected static H mHandler;
    private static PlayerManager playerManager;
    private ScreenshotObserver screenshotObserver;
    private Timer mFamilyCheckTimer;
    private FamilyCheckTimerTask mFamilyCheckTimerTask;
    public String ga_category;
    public String ga_action;
    public String ga_label;
    private BookLogic.BookSelfType mBookSelfType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity registers itself with the application first, so getMainActivity(), used in
        // setupAudioMiniBar, returns this instance.
        HBApplication.getInstance().setMainActivityRef(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
            // When the screen capture preference is off, the window is secure: screenshots and
            // non-secure displays cannot show its content.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // The whole view tree, including descendants, is excluded from autofill.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);


        mainBroadCastObserver = new MainBroadCastObserver(this);
        getLifecycle().addObserver(mainBroadCastObserver);

        Handler h = new Handler(Looper.getMainLooper());
        screenshotObserver = new ScreenshotObserver(h, this);

        HBApplication.setFirebaseUserID();

        boolean isNotificationEnabled = NotificationManagerCompat.from(MainActivityV5.this).areNotificationsEnabled();
        ga_category = getString(R.string.category_appstart) + "_" + getString(R.string.category_gcm);
        ga_action = isNotificationEnabled ? getString(R.string.action_open) : getString(R.string.action_close);
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, "", "");
        // The ga fields are member fields reused by later logging, so they are cleared once the
        // start event is sent.
        ga_category = "";
        ga_action = "";

        // The flag keeps this instance from registering with the bus twice. Registration is what
        // lets OnNotifyLoginRefreshUIEvent receive events.
        if (!isOTTORegistered) {
            isOTTORegistered = true;
            BusProvider.getInstance().register(this);
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        BookShelfLogic.isRunSplash = true;
        setContentView(R.layout.activity_main_v5);

        // mHandler is static, so each onCreate replaces the handler seen by every instance.
        mHandler = new H(this);

        resultCodeReciver = new ResultCodeReciver(this);
        resultCodeReciver.registerReceiver();


        mDownloadBroadcastReceiver = new DownloadBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= 34) {
            // From API 34, a receiver registered at runtime must state whether it is exported.
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
            registerReceiver(mDownloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mDownloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }


        int screenWidth = SystemManager.getInstance().getScreenWidth();
        int screenHeight = SystemManager.getInstance().getScreenHeight();

        if (SystemManager.getInstance().isPad()) {
            // BannerH is derived from the screen width plus a 10 dp margin. Pads scale by 360/1536
            // and phones by 360/640. Multiplying before the integer division keeps precision: a
            // 1080 px phone gives 1080 * 360 / 640 = 607 (607.5 truncated), plus 10 dp in pixels.
            BannerH = screenWidth * 360 / 1536 + SystemManager.getInstance().convertDpToPixel(10.0F);
        } else {
            BannerH = screenWidth * 360 / 640 + SystemManager.getInstance().convertDpToPixel(10.0F);
        }

        Log.d("###", "screenWidth = " + screenWidth + " screenHeight = " + screenHeight);

        // The mini bar is restored 10 s after creation. mHandler must already exist, which is why
        // it is created above.
        mHandler.postDelayed(this::setupAudioMiniBar, 10000);

        findView();
        init(savedInstanceState);

        getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

        executor.submit(() -> {
            String userID = SystemManager.getInstance().getCurrentUser();
            String articleID = UserPreferencesManager.getInstance().getArticleIDWaitForDelete(userID);
            if (articleID != null && articleID.length() > 0) {
                CollectArticleLogic.getInstance().removeCollerctArticle(userID, articleID, 1, this, new CollectArticleLogic.DeleteArticlesListener() {
                    @Override
                    public void deleteSuccess(String s, int i) {
                        // The pending article ID is cleared only on success. After a failure it
                        // stays stored, and the delete is tried again on the next launch.
                        UserPreferencesManager.getInstance().setArticleIDWaitForDelete(userID, "");
                    }

                    @Override
                    public void deleteFail(String s, int i) {

                    }

                    @Override
                    public int getBookLogShelf() {
                        return 21;
                    }
                });
            }
        });

        executor.submit(() -> {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        // Without an executor argument, this listener is called on the main
                        // thread, not on the executor thread that requested the token.
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();

                            String savedToken = UserPreferencesManager.getInstance().getGCMToken();

                            // The null-or-empty test must come first, because savedToken.equals
                            // would throw on null. The token is saved and uploaded only when none
                            // is stored or it has changed.
                            if ((savedToken == null || savedToken.length() == 0) || (!savedToken.equals(token))) {
                                UserPreferencesManager.getInstance().saveGCMToken(token);
                                SyncDataLogic.getInstance().uploadGCMToken();
                            }
                        }
                    });
        });

        Intent intent = getIntent();
        String bundle_type = intent.getStringExtra("bundleType");
        boolean isFinishSetup = intent.getBooleanExtra("isFirstInstall", false);

        // Each deep-link type reads its own bundle extra and removes it once handled. A later read
        // of this same Intent object then does not repeat the action. If the bundle is missing,
        // nothing happens and the extra stays.
        if (bundle_type != null && bundle_type.length() > 0) {
            switch (bundle_type) {
                case "openbook":
                    Bundle openbook = intent.getBundleExtra("openbook");
                    if (openbook != null) {
                        serverOpenBook("onCreate", openbook);
                        intent.removeExtra("openbook");
                    }
                    break;
                case "audiobook":
                    Bundle openaudiobook = intent.getBundleExtra("openaudiobook");
                    if (openaudiobook != null) {
                        serverOpenAudioBook("onCreate", openaudiobook);
                        intent.removeExtra("openaudiobook");
                    }
                    break;
                case "blog":
                    Bundle openblog = intent.getBundleExtra("openblog");
                    if (openblog != null) {
                        serverOpenBlog("onCreate", openblog);
                        intent.removeExtra("openblog");
                    }
                    break;
                case "specialEvent":
                    Bundle openSpecialEvent = intent.getBundleExtra("openSpecialEvent");
                    if (openSpecialEvent != null) {
                        serverOpenSpecialEvent("onCreate", openSpecialEvent);
                        intent.removeExtra("openSpecialEvent");
                    }
                    break;
                // The URL variants reuse the same handlers as their plain types:
                // serverOpenSpecialEvent here and serverOpenBlog for blogUrl.
                case "specialEventUrl":
                    Bundle openSpecialEventUrl = intent.getBundleExtra("openSpecialEventUrl");
                    if (openSpecialEventUrl != null) {
                        serverOpenSpecialEvent("onCreate", openSpecialEventUrl);
                        intent.removeExtra("openSpecialEventUrl");
                    }
                    break;
                case "blogUrl":
                    Bundle openblogUrl = intent.getBundleExtra("openblogUrl");
                    if (openblogUrl != null) {
                        serverOpenBlog("onCreate", openblogUrl);
                        intent.removeExtra("openblogUrl");
                    }
                    break;
                case "omiaArticle":
                    Bundle openOmiaArticle = intent.getBundleExtra("openOmiaArticle");
                    if (openOmiaArticle != null) {
                        serverOpenOmiaArticle("onCreate", openOmiaArticle);
                        intent.removeExtra("openOmiaArticle");
                    }
                    break;
                case "downloadbook":
                    Bundle downloadbook = intent.getBundleExtra("downloadbook");
                    if (downloadbook != null) {
                        serverDownloadBook("onCreate", downloadbook);
                        intent.removeExtra("downloadbook");
                    }
                    break;
                case "lbs":
                    Bundle lbs = intent.getBundleExtra("lbs");
                    if (lbs != null) {
                        serverLBSLogin("onCreate", lbs);
                        intent.removeExtra("lbs");
                    }
                    break;
                case "assignShelf":
                    Bundle assignShelf = intent.getBundleExtra("assignShelf");
                    if (assignShelf != null) {
                        // The shelf preferences are written before serverAssignShelf runs, so it
                        // sees the chosen position. An unrecognised or empty shelf value changes
                        // no preference but is still passed on.
                        String assign_shelf_type = assignShelf.getString("shelf");
                        if (assign_shelf_type != null && assign_shelf_type.length() > 0) {
                            switch (assign_shelf_type) {
                                case "ASSIGN_SHELF_TYPE_MISSION":
                                    UserPreferencesManager.getInstance().setMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser(), "0");
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(4);
                                    break;
                                case "ASSIGN_SHELF_TYPE_AWARD":
                                    UserPreferencesManager.getInstance().setMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser(), "1");
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(4);
                                    break;
                                case "ASSIGN_SHELF_TYPE_BOOKLIST":
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(1);
                                    break;
                                case "ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE":
                                    // The cloud type selection is reset unless setup has finished
                                    // and the user is logged in.
                                    if (!isFinishSetup || !PersonalLogic.getInstance().isLogin()) {
                                        UserPreferencesManager.getInstance().setCloudLastSelectedTypeId("0", "FFFFFF");
                                    }
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(1);
                                    break;
                                case "ASSIGN_SHELF_TYPE_RECENT_PURCHASE":
                                    // The recent-purchase shelf position is only saved for a
                                    // logged-in user; otherwise the stored position stays as it
                                    // was.
                                    if (PersonalLogic.getInstance().isLogin()) {
                                        UserPreferencesManager.getInstance().saveUserLastShelfPosition(1);
                                    }
                                    break;
                            }
                        }
                        serverAssignShelf("onCreate", assignShelf, isFinishSetup);
                        intent.removeExtra("assignShelf");
                    }
                    break;
            }
        }

        Boolean updateFail = getIntent().getBooleanExtra("updateFail", false);
        if (updateFail) {
            getIntent().removeExtra("updateFail");
        }

        Boolean openLogin = getIntent().getBooleanExtra("openLogin", false);
        if (openLogin) {
            // The login screen opens 800 ms after creation, and the extra is removed so it does
            // not open again.
            mHandler.postDelayed(this::login, 800);
            getIntent().removeExtra("openLogin");
        }

        // Loader IDs 1 and 2 share this activity's callbacks, so the callbacks must tell them
        // apart by ID.
        LoaderManager.getInstance(this).initLoader(1, null, this);

        executor.submit(() -> {
            // The book list is fetched when no user is logged in or the user has a default
            // package, using that package's language code.
            if (!PersonalLogic.getInstance().isLogin() || PersonalLogic.getInstance().hasDefaultPackage()) {
                String DefaultPackageLangCode = BookShelfLogic.getInstance().getDefaultPackage().first;
                SyncDataLogic.getInstance().getBookListV5(DefaultPackageLangCode, "11H000", "-1");
            }
        });

        playerManager = PlayerManager.getInstance().setActivityRef(this);
        playerManager.setPhoneStateListener(this);
        Intent startIntent = new Intent(this, StickyService.class);
        LoaderManager.getInstance(this).initLoader(2, null, this);

        if (PersonalLogic.getInstance().isLogin()) {
            ScheduledExecutorService otherthreads = Executors.newSingleThreadScheduledExecutor();
            otherthreads.schedule(() -> {
                checkIfExpired();
            }, 3, TimeUnit.SECONDS);
            // shutdown() does not cancel the checkIfExpired task already scheduled. By default a
            // ScheduledThreadPoolExecutor still runs pending delayed tasks after shutdown, so the
            // check fires after 3 s and then the thread ends.
            otherthreads.shutdown();
        }

        // The first family check runs 500 ms after creation and then repeats every 600000 ms,
        // which is 10 minutes.
        mFamilyCheckTimer.schedule(mFamilyCheckTimerTask, 500, 600000L);

        // The three tasks submitted above run one after another on a single thread, in submit
        // order. shutdown() lets queued tasks finish but rejects new ones.
        executor.shutdown();
    }

    /**
     * Foreground views are cleared in a fixed order: the category list, then custom dialogs, then
     * dialog fragments, then the back stack.
     */
    private void clearForegroundViews() {
        closeShelfCategoryList();
        removeAllCustomDialogs();
        removeAllDialogFragments();
        removeAllFragmentsFromBackStack();
    }

    /**
     * Restores the last played audiobook into the player for logged-in, non-trial users. It
     * quietly returns whenever any saved part is missing or invalid.
     */
    public void setupAudioMiniBar() {
        boolean isLogin = PersonalLogic.getInstance().isLogin();

        if (!isLogin || PersonalLogic.getInstance().isTrialUser()) {
            return;
        }
        String userID = SystemManager.getInstance().getCurrentUser();

        String productKey = UserPreferencesManager.getInstance().getAudioBookLastPlayParam(userID);

        if (productKey != null && productKey.length() > 0 && productKey.contains("%")) {

            // The stored key must be exactly three non-empty parts separated by "%", for example
            // "a%b%c". "a%%c" is rejected. Because split drops trailing empties, "a%b%" gives only
            // two parts and is also rejected.
            String[] productKeyArr = productKey.split("%");

            if (productKeyArr.length != 3 || productKeyArr[0].length() == 0 ||
                    productKeyArr[1].length() == 0 || productKeyArr[2].length() == 0) {
                return;
            }

            int playerIndex = UserPreferencesManager.getInstance().getAudioBookLastPlayIndex(userID);

            // An index of -1 means no track was recorded, so the mini bar is not restored.
            if (playerIndex == -1) {
                return;
            }


            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(userID);

            // playerManager is static, and it is fetched again here because this method also runs
            // 10 s after onCreate.
            playerManager = PlayerManager.getInstance().setActivityRef(this);

            AudioInfo audioBookBasicInfo = BookDBManager.getInst().getAudioBookBasicInfoData(userID, productKeyArr[0], productKeyArr[1], productKeyArr[2]);
            List<Pair<String, AudioInfo.TrackInfo>> trackInfoList = new ArrayList<>();
            long progress = 0;
            int trackID = -1;

            // A mission token, the basic info and at least one track are all needed; otherwise
            // nothing is initialised and no events are logged.
            if (playerManager != null && missionToken != null && audioBookBasicInfo != null && audioBookBasicInfo.trackInfos.size() > 0) {
                // Hand the audio info to the main activity
                HBApplication.getInstance().getMainActivity().setAudioInfo(audioBookBasicInfo);
                playerManager.setExtraHeader("X-AUTH-TOKEN", missionToken.getX_AUTH_TOKEN());

                for (int i = 0; i < audioBookBasicInfo.trackInfos.size(); i++) {
                    AudioInfo.TrackInfo trackInfo = audioBookBasicInfo.trackInfos.get(i);
                    // trackID stays -1 when no track sits at the saved index.
                    if (i == playerIndex) {
                        trackID = trackInfo.id;
                    }
                    trackInfoList.add(new Pair<String, AudioInfo.TrackInfo>(trackInfo.url, trackInfo));
                }

                String default_package = BookShelfLogic.getInstance().getDefaultPackage().first;
                BookLogManager.getInstance().saveAudioBookOpenLog(default_package, productKeyArr[1], audioBookBasicInfo.product_id);

                progress = UserPreferencesManager.getInstance().getAudioBookLastPlayTime(userID);
                boolean isInit = playerManager.initPlayer(trackInfoList, playerIndex, false, progress);

                if (isInit) {
                    ga_category = getString(R.string.category_audiobook_album) + "_" + getString(R.string.label_audiobook_track);
                    ga_action = getString(R.string.action_click);
                    // The label is the product ID and the track ID at the saved index, joined by
                    // "_".
                    ga_label = audioBookBasicInfo.product_id + "_" + audioBookBasicInfo.trackInfos.get(playerIndex).id;
                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
                    HBApplication.setFirebaseLogEvent(playerManager.getCategory(), playerManager.getActionOpen(), productKeyArr[2] + "_" +  trackID, null);

                    sendUserAudioDownloadLog();
                }
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof AudioPlayerFragment) {
            // The audio player tip is shown 500 ms after the player fragment attaches, and only
            // while that tip has not yet been shown.
            if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.AUDIO_BOOK_PLAYER)) {
                if (getActivity() != null && mHandler != null) {
                    mHandler.postDelayed(() -> ((MainActivityV5)getActivity()).showOperationTips(OperationTipsFragment.TipsType.AUDIO_BOOK_PLAYER), 500);
                }
            }

        }
    }

    @Subscribe
    public void OnNotifyLoginRefreshUIEvent(NotifyLoginRefreshUIEvent event) {
        checkIsLogin();
    }

    public void saveSwitchBookShelfLog(BookLogic.BookSelfType mBookSelfType) {
        // The switch is logged only when the shelf type changes, but the field is always updated.
        // The first call after creation logs unless the type is null.
        if (mBookSelfType != this.mBookSelfType) {
            BookLogManager.getInstance().saveSwitchBookShelfLog(mBookSelfType);
        }
        this.mBookSelfType = mBookSelfType;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls see this intent instead of the one the activity
        // was created with.
        setIntent(intent);

        final String READER_PROCESS = getPackageName() + ".reader";

        ActivityManager am = (android.app.ActivityManager) this.getSystemService(this.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo readerAppProcess = null;

        // getRunningAppProcesses() can return null, which is treated the same as having no reader
        // process.
        if (pids != null && pids.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo info : pids) {
                if (READER_PROCESS.equals(info.processName)) {
                    readerAppProcess = info;
                    break;
                }
            }
        }

        String bundle_type = intent.getStringExtra("bundleType");
        if (bundle_type != null && bundle_type.length() > 0) {
            if (readerAppProcess != null) {
                // Before a deep link is handled, any running ".reader" process of this app is
                // killed and its status is marked off. This only happens when bundleType is
                // present.
                android.os.Process.killProcess(readerAppProcess.pid);
                PersonalLogic.getInstance().updateReaderOnOffStatus(false);
            }
            switch (bundle_type) {
                case "openbook":
                    Bundle openbook = intent.getBundleExtra("openbook");
                    if (openbook != null) {
                        serverOpenBook("onNewIntent", openbook);
                        intent.removeExtra("openbook");
                    }
                    break;
                case "audiobook":
                    Bundle openaudiobook = intent.getBundleExtra("openaudiobook");
                    if (openaudiobook != null) {
                        serverOpenAudioBook("onNewIntent", openaudiobook);
                        intent.removeExtra("openaudiobook");
                    }
                    break;
                case "blog":
                    Bundle openblog = intent.getBundleExtra("openblog");
                    if (openblog != null) {
                        serverOpenBlog("onNewIntent", openblog);
                        intent.removeExtra("openblog");
                    }
                    break;
                case "specialEvent":
                    Bundle openSpecialEvent = intent.getBundleExtra("openSpecialEvent");
                    if (openSpecialEvent != null) {
                        serverOpenSpecialEvent("onNewIntent", openSpecialEvent);
                        intent.removeExtra("openSpecialEvent");
                    }
                    break;
                case "specialEventUrl":
                    Bundle openSpecialEventUrl = intent.getBundleExtra("openSpecialEventUrl");
                    if (openSpecialEventUrl != null) {
                        serverOpenSpecialEvent("onNewIntent", openSpecialEventUrl);
                        intent.removeExtra("openSpecialEventUrl");
                    }
                    break;
                case "blogUrl":
                    Bundle openblogUrl = intent.getBundleExtra("openblogUrl");
                    if (openblogUrl != null) {
                        serverOpenBlog("onNewIntent", openblogUrl);
                        intent.removeExtra("openblogUrl");
                    }
                    break;
                case "omiaArticle":
                    Bundle openOmiaArticle = intent.getBundleExtra("openOmiaArticle");
                    if (openOmiaArticle != null) {
                        serverOpenOmiaArticle("onNewIntent", openOmiaArticle);
                        intent.removeExtra("openOmiaArticle");
                    }
                    break;
                case "downloadbook":
                    Bundle downloadbook = intent.getBundleExtra("downloadbook");
                    if (downloadbook != null) {
                        serverDownloadBook("onNewIntent", downloadbook);
                        intent.removeExtra("downloadbook");
                    }
                    break;
                case "lbs":
                    Bundle lbs = intent.getBundleExtra("lbs");
                    if (lbs != null) {
                        serverLBSLogin("onNewIntent", lbs);
                        intent.removeExtra("lbs");
                    }
                    break;
                case "assignShelf":
                    Bundle assignShelf = intent.getBundleExtra("assignShelf");
                    if (assignShelf != null) {
                        // Unlike onCreate, this path sets no shelf preferences first and always
                        // passes false for isFinishSetup.
                        serverAssignShelf("onNewIntent", assignShelf, false);
                        intent.removeExtra("assignShelf");
                    }
                    break;
            }
        }
    }

}
