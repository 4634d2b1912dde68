package com.cyvoria.eReader;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.MD5_SHA1;
import com.cyvoria.eReader.util.PlayerManager;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivityV5 extends FragmentActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG;

    private FamilyCheckTimerTask mFamilyCheckTimerTask;
    private Timer mFamilyCheckTimer;

    protected MainFooterFragmentV5 mFooterFragment;

    protected static H mHandler;
    private CollectArticleLogic.CollectArticleListener collectListener;

    private static PlayerManager playerManager;
    private boolean mIsOnPause;
    public static boolean hasSubscribeOperation;

    // periodically verifies the family membership of the current account
    private class FamilyCheckTimerTask extends TimerTask {
        @Override
        public void run() {
            boolean sessionExist = UserPreferencesManager.getInstance().isSessionExist();
            String account = SystemManager.getInstance().getCurrentUser();
            boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(account);
            if (sessionExist && isFamily) {
                String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                String familyId = UserPreferencesManager.getInstance().getFamilyId(account);
                String checksum = MD5_SHA1.calculateMD5(account + sessionKey + familyId + "FAMILY_CHECK_SALT");
                FamilyCheckParam param = new FamilyCheckParam(familyId, account, sessionKey, checksum);
                SyncDataLogic.getInstance().familyCheck(param);
                return;
            }
            UserPreferencesManager.getInstance().setIsFamilyMemberAvailable(false);
        }
    }

    @Override
    protected void onResume() {
        if(mIsOnPause){
            mFamilyCheckTimerTask.cancel();
            mFamilyCheckTimer.cancel();
            mFamilyCheckTimer = new Timer();
            mFamilyCheckTimerTask = new FamilyCheckTimerTask();
            mFamilyCheckTimer.schedule(mFamilyCheckTimerTask,500, 10 * 60 * 1000);
        }

        mIsOnPause = false;

        HBApplication.getNetworkConnectivity();

        CollectArticleLogic.getInstance().registerCollectArticleListener(collectListener);
        final boolean readerOnOffStatus = PersonalLogic.getInstance().getReaderOnOffStatus();
        // ======================= kill reader
        boolean bReaderProcessExists = false;
        ActivityManager.RunningAppProcessInfo readerProcessInfo = null;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses != null && appProcesses.size() > 0) {
                String targetProcessName = getPackageName() + ".reader";
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (targetProcessName.equals(appProcess.processName)) {
                        bReaderProcessExists = true;
                        readerProcessInfo = appProcess;
                        break;
                    }
                }
            }
        }

        if (!bReaderProcessExists) {
            setReaderOpenedType("-1");
            BookLogManager.getInstance().insertAppStartLog(this);
        }

        checkIsLogin();
        super.onResume();

        if (UserPreferencesManager.getInstance().getSessionIsFail()) {
            if(PersonalLogic.getInstance().isExperience()){
                if(playerManager!=null && playerManager.isRunning()){
                    playerManager.stopPlayer();
                }
                ResultCodeReciver.showExperienceDoneDialog(getActivity());
            }else{
                ResultCodeReciver.showLogoutDialog(getActivity());
            }
            UserPreferencesManager.getInstance().setSessionFail(false);
        }

        if(PersonalLogic.getInstance().isLogin()&&PersonalLogic.getInstance().isExperience()){
            doExperienceCountDown();
        }

        final String readerIsToOpenBookId = UserPreferencesManager.getInstance().getReaderToOpenBookId();
        final String readerIsOpenCollectedArticleId = UserPreferencesManager.getInstance().getReaderIsOpenCollectedArticleId();
        final ActivityManager.RunningAppProcessInfo ___readerProcessInfo = readerProcessInfo;
        int delay = 0;
        if (readerIsToOpenBookId != null || readerIsOpenCollectedArticleId != null) {
            delay = 0;
        } else {
            delay = 300;
        }

        new android.os.Handler().postDelayed(() -> {
            if (___readerProcessInfo != null && !readerOnOffStatus) {
                android.os.Process.killProcess(___readerProcessInfo.pid);
                PersonalLogic.getInstance().updateReaderOnOffStatus(false);

                if (readerIsToOpenBookId != null) {
                    BookLogic.getInstance().openBook(readerIsToOpenBookId, BookLogic.BookSelfType.Reader, this);
                } else if (readerIsOpenCollectedArticleId != null) {
                    boolean enableSharing = PersonalLogic.getInstance().isLogin()
                            && !PersonalLogic.getInstance().isTrialUser();
                    CollectArticleLogic.getInstance()
                            .openCollectedArticleByReader(readerIsOpenCollectedArticleId, this, enableSharing);
                } else {
                    DownloadLogic.getInstance().startDownloadTask();
                    SystemManager.dbgLog(TAG, "onResume startDownloadTask");
                }
            }

            UserPreferencesManager.getInstance().setReaderIsOpenCollectedArticleInfo(-1, null);
            UserPreferencesManager.getInstance().clearReaderToOpenBookId();

            if (UserPreferencesManager.getInstance().getReaderIsOpen()) {
                String readerIsOpenBookId = UserPreferencesManager.getInstance().getReaderIsOpenBookId();
                DownloadLogic.getInstance().cancelStreaming(SystemManager.getInstance().getCurrentUser(), readerIsOpenBookId);
                SystemManager.dbgLog(TAG, "onResume cancelStreaming bookId=" + readerIsOpenBookId);
            }

            UserPreferencesManager.getInstance().setReaderIsClose();
        }, delay);

        if (UserPreferencesManager.getInstance().getAppOnFocusTime() == 0) {
            UserPreferencesManager.getInstance().setAppOnFocusTime(System.currentTimeMillis());
        }

        SyncNotesLogic.getInstance().executeGetBookTuYaNotYetDownloadImages(SystemManager.getInstance().getCurrentUser());


        if(hasSubscribeOperation){
            hasSubscribeOperation = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
            String targetType = intent.getStringExtra("push");
            String notificationType = intent.getStringExtra("notification_type");
            if (targetType != null && targetType.equals("notify_fcm_action")) {
                int TYPE_BY_ITEM = 3;
                int TYPE_BY_BOOK = 1;
                int TYPE_BY_BLOG_POST = 0;
                int TYPE_BY_OPEN_URL = 2;
                int actionType = intent.getIntExtra("actionType", -1);
                String actionId = intent.getStringExtra("actionId");
                String extraId = intent.getStringExtra("extraId");
                String actionTime = intent.getStringExtra("actionTime");
                boolean check_push_notification_enabled = true;
                if (actionType == -1 || actionId == null || actionId.length() == 0 || System.currentTimeMillis() - Long.parseLong(actionTime) > 1000 * 60 * 60 * 6) {
                    check_push_notification_enabled = false;
                }
                if (!check_push_notification_enabled) {
                    SyncDataLogic.getInstance().syncPushlist(true);
                    mHandler.postDelayed(() -> showPushMsgCenter(), 300);
                } else {
                    if (actionType == TYPE_BY_BLOG_POST) {
                        Log.d("###","onResume parse Intent & check push notification-----C11");
                        try {
                            openBlogReader(Integer.parseInt(actionId));
                            //firebase-log
                            HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_blogid)
                                    ,getString(R.string.action_notify_on)
                                    ,actionId
                                    ,"");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (actionType == TYPE_BY_BOOK) {
                        Log.d("###","onResume parse Intent & check push notification-----C12");
                        Bundle bundle = new Bundle();
                        bundle.putString("openType", "openinfo");
                        bundle.putString("bookId", actionId);
                        serverOpenBook("fromFCM", bundle);
                        //firebase-log
                        HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_bookid)
                                ,getString(R.string.action_notify_on)
                                ,actionId
                                ,"");
                    } else if (actionType == TYPE_BY_OPEN_URL) {
                        // own site urls open in the browser, others in the blog reader
                        if(actionId.contains("www.bookstore.example") || actionId.contains("bookshop.example") || actionId.contains("articles.example")) {
                            Intent _intent = new Intent();
                            _intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(actionId);
                            _intent.setData(content_url);
                            startActivity(_intent);
                        }else{
                            openBlogReader(0,actionId);
                        }
                        //firebase-log
                        HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_openurl)
                                ,getString(R.string.action_notify_on)
                                ,actionId
                                ,"");
                    } else if (actionType == TYPE_BY_ITEM && extraId != null && extraId.length() > 0) {
                        mHandler.post(() -> {
                            String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                            String account = SystemManager.getInstance().getCurrentUser();
                            // get redirect url
                            String info = BookShelfLogic.getInstance().getOMIAEventArticleURL(account,actionId, extraId);
                            String order = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
                            String extraUrl = "";
                            if (info.contains("?")) {
                                extraUrl = "&sessionKey=" + sessionKey + "&order="+order;
                            } else {
                                extraUrl = "?sessionKey=" + sessionKey + "&order="+order;
                            }
                            if (info.length() > 0) {
                                String _info = info + extraUrl;
                                _openBlogReader(extraId,actionId, _info, BlogArticleFragment.ArticleIntent.OMIA);
                            } else {
                                boolean paidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
                                GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam param = new GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam(1, new android.util.Pair<>(actionId, extraId));
                                GetOMIAEventArticleRequestParam requestParam = new GetOMIAEventArticleRequestParam(sessionKey, account, paidUser, param);
                                SyncDataLogic.getInstance().getOMIAEventArticle(requestParam);
                            }
                            //firebase-log
                            HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_omia)
                                    ,getString(R.string.action_notify_on)
                                    ,actionId+"_"+extraId
                                    ,"");
                        });
                    } else {
                        SyncDataLogic.getInstance().syncPushlist(true);
                        mHandler.postDelayed(() -> showPushMsgCenter(), 300);
                    }

                }
            } else if (targetType != null && targetType.equals("notify_new_book")) {
                closeShelfCategoryList();
                removeAllCustomDialogs();
                removeAllDialogFragments();
                removeAllFragmentsFromBackStack();

                SyncDataLogic.getInstance().syncPushlist(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPushMsgCenter();
                    }
                }, 300);
            }else if (intent.getStringExtra("blog_id")!=null){
                closeShelfCategoryList();
                removeAllCustomDialogs();
                removeAllDialogFragments();
                removeAllFragmentsFromBackStack();

                String blog_id = intent.getStringExtra("blog_id");
                if(blog_id!=null && TextUtils.isDigitsOnly(blog_id)){
                    try {
                        openBlogReader(Integer.parseInt(blog_id));
                        //firebase-log
                        HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_blogid)
                                ,getString(R.string.action_notify_on)
                                ,blog_id
                                ,"");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else if(intent.getStringExtra("book_id")!=null){
                String book_id = intent.getStringExtra("book_id");
                if(book_id!=null && book_id.length() > 0){
                    //item id
                    Bundle bundle = new Bundle();
                    bundle.putString("openType", "openinfo");
                    bundle.putString("bookId", book_id);
                    serverOpenBook("fromFCM", bundle);
                    //firebase-log
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_bookid)
                            ,getString(R.string.action_notify_on)
                            ,book_id
                            ,"");
                }
            }else if(intent.getStringExtra("open_url")!=null){
                String open_url = intent.getStringExtra("open_url");
                if(open_url!=null && open_url.length() > 0){
                    // own site urls open in the browser, others in the blog reader
                    if(open_url.contains("www.bookstore.example") || open_url.contains("bookshop.example") || open_url.contains("articles.example")) {
                        Intent _intent = new Intent();
                        _intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(open_url);
                        _intent.setData(content_url);
                        startActivity(_intent);
                    }else {
                        openBlogReader(0, open_url);
                    }
                    //firebase-log
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_openurl)
                            ,getString(R.string.action_notify_on)
                            ,open_url
                            ,"");
                }
            }else if(intent.getStringExtra("omia_id")!=null){
                String omia_id = intent.getStringExtra("omia_id");
                String omia_article = intent.getStringExtra("omia_article");

                if(omia_id!=null && omia_id.length() > 0 && omia_article!=null && omia_article.length() > 0){
                    mHandler.post(() -> {
                        String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                        String account = SystemManager.getInstance().getCurrentUser();
                        // get redirect url
                        String info = BookShelfLogic.getInstance().getOMIAEventArticleURL(account, omia_id, omia_article);
                        String order = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
                        String extraUrl = "";
                        if (info.contains("?")) {
                            extraUrl = "&sessionKey=" + sessionKey + "&order="+order;
                        } else {
                            extraUrl = "?sessionKey=" + sessionKey + "&order="+order;
                        }
                        if (info.length() > 0) {
                            String _info = info + extraUrl;
                            _openBlogReader(omia_article, omia_id, _info, BlogArticleFragment.ArticleIntent.OMIA);
                        } else {
                            boolean paidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
                            GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam param = new GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam(1, new android.util.Pair<>(omia_id, omia_article));
                            GetOMIAEventArticleRequestParam requestParam = new GetOMIAEventArticleRequestParam(sessionKey, account, paidUser, param);
                            SyncDataLogic.getInstance().getOMIAEventArticle(requestParam);
                        }

                        //firebase-log
                        HBApplication.setFirebaseLogEvent(getString(R.string.category_fcm_omia)
                                ,getString(R.string.action_notify_on)
                                ,omia_id+"_"+omia_article
                                ,"");
                    });
                }
            }else if (notificationType != null) {
                closeShelfCategoryList();
                removeAllCustomDialogs();
                removeAllDialogFragments();
                removeAllFragmentsFromBackStack();
            }

            intent.removeExtra("updateFail");
            intent.removeExtra("push");
            intent.removeExtra("notification_type");
            intent.removeExtra("message");
            intent.removeExtra("pid");
            intent.removeExtra("blog_id");
            intent.removeExtra("book_id");
            intent.removeExtra("open_url");
            intent.removeExtra("actionType");
            intent.removeExtra("actionId");
            intent.removeExtra("actionTime");
        }

        if (!readerOnOffStatus) {
            if(playerManager!=null && playerManager.isRunning()){
                buildAudioNotification(playerManager.isPlaying() ? "action_audio_book_pause" : "action_audio_book_play");
            }
        }
        SyncDataLogic.getInstance().syncLog();

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final boolean isProcessExists = bReaderProcessExists;
        executorService.submit(()->{
            int openBookType = getReaderOpenedType();
            mHandler.postDelayed(()->{
                if(isProcessExists && openBookType != -1) {
                    Intent accessToken = new Intent();
                    switch (openBookType) {
                        case 0:
                            accessToken.setClass(this, NewEpubReaderActivity.class);
                            break;
                        case 1:
                            accessToken.setClass(this, NewEPub3ReaderActivity.class);
                            break;
                        case 2:
                            accessToken.setClass(this, NewPurePdfActivity.class);
                            break;
                    }
                    accessToken.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    startActivity(accessToken);
                }
            },400);
        });
        executorService.shutdown();
    }

    private void resetShelfToFourAfterDismiss(KollectDialogFragment kollectDialogFragment, boolean isLogin, String enableDisplayingMagazine, View dialogView){
        kollectDialogFragment.dismiss();
        if (!isLogin) {
            mHandler.post(()->{
                mFooterFragment.setCurrentPosition(4);
                mFooterFragment.refreshBtn(4);
                changeShelf(-1, 4, null, null);
            });
        }
    }

    private void setShelfToFiveAfterResume(){
        mFooterFragment.setCurrentPosition(5);
        mFooterFragment.refreshBtn(5);
        changeShelf(-1, 5, null, null);
    }

    private void setShelfToFourAfterResume(){
        mFooterFragment.setCurrentPosition(4);
        mFooterFragment.refreshBtn(4);
        changeShelf(-1, 4, null, null);
    }

    private void handleKollectChoiceAfterResume(KollectDialogFragment kollectDialogFragment, boolean useLocationSettings, String enableDisplayingMagazine, View dialogView){
        kollectDialogFragment.dismiss();
        if (useLocationSettings) {
            if (enableDisplayingMagazine.equalsIgnoreCase("0")) {
                mHandler.post(()->{
                    BookShelfLogic.getInstance().checkGPSForWorldBookDay(this);
                    mFooterFragment.setCurrentPosition(4);
                    mFooterFragment.refreshBtn(4);
                    changeShelf(-1, 4, null, null);
                });
            } else if (enableDisplayingMagazine.equalsIgnoreCase("1")) {
                mHandler.post(()->{
                    mFooterFragment.setCurrentPosition(5);
                    mFooterFragment.refreshBtn(5);
                    changeShelf(-1, 5, null, null);
                });
            } else if (enableDisplayingMagazine.equalsIgnoreCase("2")){
                mHandler.post(()->{
                    mFooterFragment.setCurrentPosition(4);
                    mFooterFragment.refreshBtn(4);
                    changeShelf(-1, 4, null, null);
                });
            }

        } else if (LocationUtil.getInstance().isAnyProviderAvailable(getActivity())) {
            // log out the current account before the location-based login
            if(PersonalLogic.getInstance().isLogin()){
                String account = SystemManager.getInstance().getCurrentUser();
                DownloadLogic.getInstance().cancelAllDownloadQueue(account);
                PersonalLogic.getInstance().logout();
            }
            BookShelfLogic.getInstance().performLBSLogin(getActivity(),"");
        } else {
            Toast.makeText(getActivity(), getString(R.string.toast_notify_turn_on_gps_message), Toast.LENGTH_LONG).show();
        }
    }

    private void setShelfToFiveAfterLocation(){
        mFooterFragment.setCurrentPosition(5);
        mFooterFragment.refreshBtn(5);
        changeShelf(-1, 5, null, null);
    }

    private void setShelfToFourAfterLocation(){
        mFooterFragment.setCurrentPosition(4);
        mFooterFragment.refreshBtn(4);
        changeShelf(-1, 4, null, null);
    }

    private int getReaderOpenedType(){
        int bookType = -1;
        Preference preference = PersonalLogic.getInstance().getPreferenceByUser("readerOpenedType");
        if(preference!=null && preference.data_1 != null && preference.data_1.length() > 0){
            bookType = Integer.parseInt(preference.data_1);
        }
        return bookType;
    }
}
