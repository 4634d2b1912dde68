package com.cyvoria.eReader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Main screen activity; UI changes from its public methods are posted through the shared static
 * mHandler.
 */
@SuppressWarnings("deprecation")
public class MainActivityV5 extends FragmentActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor>{

    protected static H mHandler;
    private static final String TAG;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_COUPON;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_IAP;
    public static int ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK;
    private KollectDialogFragment mAppStoreScoreDialog;
    private FrameLayout transparentBgView;

    private boolean mIsOnPause;
    private CollectArticleLogic.CollectArticleListener collectListener;
    private ArticleLoadingFragment.ArticleLoadingListener loadingListener;
    private ArticleLoadingFragment loadingFragment;
    private ResultCodeReciver resultCodeReciver;
    private boolean isOTTORegistered;
    private boolean isKillProcessAfterOnDestroy;
    private Timer mFamilyCheckTimer;
    private ScreenshotObserver screenshotObserver;
    private DownloadBroadcastReceiver mDownloadBroadcastReceiver;

    private void setReaderOpenedType(String type) {
        // Writes a single preference row named "readerOpenedType" for the current user, with the
        // type in data_1.
        Preference pre = new Preference();
        pre.name = "readerOpenedType";
        pre.userId = SystemManager.getInstance().getCurrentUser();
        pre.data_1 = type;
        ArrayList<Preference> preList = new ArrayList<Preference>();
        preList.add(pre);
        BookDBManager.getInst().updatePreference(preList);
    }

    @Override
    protected void onPause() {
        // The pause flag is set before super.onPause(), so it already reads true during the rest
        // of the pause.
        mIsOnPause = true;
        super.onPause();
        // The collect listener is unregistered on every pause.
        CollectArticleLogic.getInstance().unRegisterCollectArticleListener(collectListener);
    }

    @Override
    protected void onStop() {
        if (LocationUtil.checkPermission(this)) {
            if (LocationUtil.getInstance().isServiceOn()) {
                LocationUtil.getInstance().stopLocationService(this);
            }
        }
        
        boolean running = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = am
                .getRunningAppProcesses();
        String packageName = getPackageName();
        if (appList != null && appList.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appList) {
                // Matches the process named after this package plus ".reader", e.g. "com.example"
                // gives "com.example.reader".
                if ((packageName + ".reader").equals(appProcess.processName)) {
                    running = true;
                    break;
                }
            }
        }
        // While that process runs, the focus-time log and note sync below are skipped; location
        // tracking has already been stopped either way.
        if(running) { //Reader is running
            super.onStop(); //just stop the activity, skip the sync below
            return;
        }

        long startTime = UserPreferencesManager.getInstance().getAppOnFocusTime();
        // A start time of 0 means no focus span is open, so nothing is logged.
        if (startTime > 0) {
            BookLogManager.getInstance().saveAppOutFocus(startTime);
        }
        // Resetting to 0 keeps finish() and onStop() from logging the same span twice.
        UserPreferencesManager.getInstance().setAppOnFocusTime(0L);

        SyncNotesLogic.getInstance().postUserBookLastReadNSyncId(SystemManager.getInstance().getCurrentUser(), false);
        SyncNotesLogic.getInstance().getBookLastReadRequest(SystemManager.getInstance().getCurrentUser());
        SyncNotesLogic.getInstance().syncUserNotes(SystemManager.getInstance().getCurrentUser(), false);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        SystemManager.dbgLog("ActivityState", ""+TAG+" onDestroy");
        mFamilyCheckTimer.cancel();

        // The flag is cleared before unregistering so a second pass does not unregister from the
        // bus again.
        if (isOTTORegistered) {
            isOTTORegistered = false;
            BusProvider.getInstance().unregister(this);
        }
        if (null != resultCodeReciver) {
            resultCodeReciver.unregisterReceiver();
        }
        if (mDownloadBroadcastReceiver != null) {
            unregisterReceiver(mDownloadBroadcastReceiver);
        }
        if (null != screenshotObserver) {
            getContentResolver().unregisterContentObserver(screenshotObserver);
        }

        if (MemoryLog.getInstance(this) != null) {
            MemoryLog.getInstance(this).stopMonitorLog();
        }

        super.onDestroy();
        // The kill happens only after super.onDestroy(), so the framework's teardown of this
        // activity has already run.
        if (isKillProcessAfterOnDestroy) {
            LogUtil.i(TAG, "kill process:" + android.os.Process.myPid());
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void finish() {
        // Resets the stored bookshelf category before the activity closes.
        UserPreferencesManager.getInstance().setBookShelfLastSelectedCategory("0", "-1");

        long startTime = UserPreferencesManager.getInstance().getAppOnFocusTime();
        if (startTime > 0) {
            BookLogManager.getInstance().saveAppOutFocus(startTime);
        }
        UserPreferencesManager.getInstance().setAppOnFocusTime(0L);

        BookLogManager.getInstance().saveLastMyDocLog();
        // Cleared on finish so the flag does not carry over to the next start of this activity.
        BookShelfLogic.isRunSplash = false;
        super.finish();
    }

    // 获取AppStoreScore检查的时间
    private float getAppStoreScoreCheckTime() {
        long appStoreScoreSaveTime = UserPreferencesManager.getInstance().getAppStoreScoreSaveTime();
        // Both operands are long, so the division drops the fraction before the float cast: 2,500
        // ms elapsed gives 2.0, not 2.5.
        float checkTime = (System.currentTimeMillis() - appStoreScoreSaveTime) / 1000;
        return checkTime;
    }

    // 显示AppStore评分Dialog
    private void showAppStoreScoreDialog() {
        // A non-null field means a dialog is already pending or shown, so a second call does
        // nothing until dismissal clears it.
        if (mAppStoreScoreDialog == null) {
            final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
            dialogFragment.setTitle(getString(R.string.app_store_score_introduction));
            dialogFragment.setLeftButton(getString(R.string.app_store_score_no_score), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogFragment.dismiss();
                    BookLogManager.getInstance().saveAppStoreLog(getString(R.string.app_store_score_no_score));
                    // The first "no" records the time and sets the first flag; a second "no" sets
                    // only the last flag; later ones just log.
                    if (!UserPreferencesManager.getInstance().getAppStoreScoreFirstIsScored()) {
                        UserPreferencesManager.getInstance().setAppStoreScoreSaveTime(System.currentTimeMillis());
                        UserPreferencesManager.getInstance().setAppStoreScoreFirstIsScored(true);
                    } else if (!UserPreferencesManager.getInstance().getAppStoreScoreLastIsScored()) {
                        UserPreferencesManager.getInstance().setAppStoreScoreLastIsScored(true);
                    }
                }
            });
            dialogFragment.setRightButton(getString(R.string.app_store_score_go_score), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogFragment.dismiss();
                    BookLogManager.getInstance().saveAppStoreLog(getString(R.string.app_store_score_go_score));
                    // Rating sets both flags, so neither "no" branch can run afterwards.
                    UserPreferencesManager.getInstance().setAppStoreScoreFirstIsScored(true);
                    UserPreferencesManager.getInstance().setAppStoreScoreLastIsScored(true);
                    final String appPackageName = getPackageName();
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("market://details?id=" + appPackageName));
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
            dialogFragment.setCancelable(false);
            // Showing is posted to mHandler, while the dismiss listener and field are set right
            // away, before the post runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialogFragment.show(getSupportFragmentManager(), KollectDialogFragment.class.getSimpleName());
                }
            });
            dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener(){

                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                    mAppStoreScoreDialog = null;
                }
            });
            mAppStoreScoreDialog = dialogFragment;
        }
    }

    public void showArticleLoadingView(final String articleId, final String userId,
                                       final String aBookId, final boolean isArticleExist, final BookLogic.BookSelfType aBookSelfType) {
        MainActivityV5.mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Only one loading fragment is added at a time; a repeated request while it is
                // attached is ignored.
                if (loadingFragment != null && loadingFragment.isAdded()) {
                    // Do nothing
                } else {
                    // Refresh stays disabled until closeArticleLoadingView() re-enables it.
                    MainActivityV5.setRefreshEnable(false);
                    MainActivityV5.setRefreshSwipeEnable(false);

                    loadingFragment = new ArticleLoadingFragment();
                    Bundle args = new Bundle();
                    args.putString(HBApplication.staticResource.ARTICLE_ID, articleId);
                    args.putString(HBApplication.staticResource.USER_ID, userId);
                    args.putString(HBApplication.staticResource.BOOK_ID, aBookId);
                    args.putBoolean(HBApplication.staticResource.ARTICLE_EXIST, isArticleExist);
                    // aBookSelfType must be non-null, since name() is called on it.
                    args.putString(HBApplication.staticResource.ARTICLE_BOOKSELFTYPE, aBookSelfType.name());
                    loadingFragment.setArguments(args);
                    loadingFragment.setListener(loadingListener);

                    addFragment(loadingFragment);
                }
            }
        });
    }

    public void setArticleLoadingStatus(final boolean isLoadingFail) {
        MainActivityV5.mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (loadingFragment != null) {
                    loadingFragment.setLoadingStatus(isLoadingFail);
                }
            }
        });
    }

    public void closeArticleLoadingView() {
        MainActivityV5.mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (loadingFragment != null && loadingFragment.isAdded()) {
                    // Pops the top back-stack entry, which is expected to be the loading fragment
                    // added above.
                    getSupportFragmentManager().popBackStack();
                    loadingFragment = null;

                }
                // Refresh is re-enabled even if no loading fragment was attached.
                MainActivityV5.setRefreshSwipeEnable(true);
                MainActivityV5.setRefreshEnable(true);
            }
        });
    }

    public boolean isArticleLoadingViewRunning() {
        // Reads the field directly, so a show or close still queued on mHandler is not yet
        // reflected.
        if (loadingFragment != null && loadingFragment.isAdded()) {
            return true;
        }
        return false;
    }

    public void showToast(String text) {
        TipsDialogFragmentV5 tipsDialogFragment = TipsDialogFragmentV5.newInstance(R.style.KollectDialog);
        tipsDialogFragment.setMsg(text);
        tipsDialogFragment.show(getSupportFragmentManager(), "");
    }

    private void showTransparentBgView(final boolean isFull) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (transparentBgView != null) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // When not full, the overlay starts below the header and leaves it uncovered;
                    // when full, it covers the whole parent.
                    if(!isFull){
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.main_header_layout);
                    }
                    transparentBgView.setLayoutParams(layoutParams);
                    transparentBgView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void closeTransparentBgView() {
       this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (transparentBgView != null) {
                    transparentBgView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult requestCode:"+requestCode);
        if (requestCode == ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_COUPON) {
        } else if (requestCode == ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_IAP) {

        } else if (requestCode == ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK) { //user select local book to import/add in local book lib
            // Import runs only for RESULT_OK with non-null data; cancel or empty results are
            // dropped.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    ArrayList<Uri> uriList = new ArrayList<>();
                    ClipData clipData = data.getClipData();
                    // A multi-select result is read from ClipData, which takes precedence over
                    // getData().
                    if(clipData != null) {
                        int count = clipData.getItemCount();
                        for (int i = 0; i < count; i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri fileUri = item.getUri();
                            uriList.add(fileUri);
                        }
                    }else{
                        // A single selection comes from getData() and is added as returned, even
                        // if null.
                        uriList.add(uri);
                    }
                    BookImportLogic.getInstance().startExecuteBookImport(SystemManager.getInstance().getCurrentUser(), uriList);
                }
            }
        }
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always resolve, so this failure is rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final String registrationId = UserPreferencesManager.getInstance().getGCMToken();
        // An empty stored token short-circuits before the version is read or saved.
        if (registrationId.isEmpty()) {
            LogUtil.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the existing regID is not
        // guaranteed to work with the new app version.
        int registeredVersion = UserPreferencesManager.getInstance().getAppVersion();
        int currentVersion = getAppVersion(context);
        // The current version is saved before the comparison, so after an update this returns ""
        // once and later calls return the stored token again.
        UserPreferencesManager.getInstance().saveAPPVersion(currentVersion);
        if (registeredVersion != currentVersion) {
            LogUtil.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

}
