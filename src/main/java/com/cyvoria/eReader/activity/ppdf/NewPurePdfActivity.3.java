package com.cyvoria.eReader.activity.ppdf;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.service.OverProcessService;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.ReaderToolViewV5;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PPdfGestureFilter;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener,
        LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {

    protected static boolean DEBUG = false;

    private BookDownloadStateListener mBookDownloadStateListener;

    protected PDFViewPager mPreviewPager;

    protected ImageViewerActionBar galleryBar;

    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;

    protected String mBookID;

    protected String mUserID;

    protected boolean isOpenBookInit;

    protected Handler mHandler;

    protected boolean isArticle;

    protected String articleId;

    protected int articleType;

    protected int articleChapter;

    protected int mBookLogShelfType;

    protected float screenDensity;

    protected int screenWidth;

    protected boolean isCollected; // 收藏狀態

    protected boolean isRealCollected; //刪除收藏的狀態

    protected boolean isImportBook; // 匯入書檔

    protected int orientation;

    private boolean sys_setting_found, sys_setting_can_write;

    private int sys_brightness_mode, sys_brightness_value;

    private long mStartReadTime;

    protected String mWorkingDirectory;

    protected ReaderLoadingView loadingView; // 讀者讀取效果

    protected FrameLayout popLayout;

    protected int currentPage = 0; //顯示目前畫面中的頁面

    protected long startTime;

    protected ReaderToolViewV5 mToolView;

    protected float maxScaleSize = 0; //最大can放比例

    protected String mReadChapterTime;

    private OperationTipsFragment mOperationTipsFragment;

    private boolean isOTTORegistered;

    protected int logChapter;

    protected int logPageHit;

    protected boolean isRightDirection;

    protected PPdfGestureFilter gesture;

    private PPdfGestureFilter.GestureListener mListener;

    private int progressLimit;

    protected String bookFilePath;

    protected ServiceConnection SConn;

    protected DownloadLogic.DownloadErrorType errorType;

    protected ReaderLoadingView progressView;

    private ExecutorService init_executor;

    private LinkedBlockingQueue<Runnable> init_queue;

    private ExecutorService streaming_executor;

    private LinkedBlockingQueue<Runnable> streaming_queue;

    private ExecutorService log_executor;

    private LinkedBlockingQueue<Runnable> log_queue;

    protected String mAppName;

    public interface BookDownloadStateListener {
        void onBookDownloadFinish();
    }

    public void setBookDownloadStateListener(BookDownloadStateListener mBookDownloadStateListener) {
        this.mBookDownloadStateListener = mBookDownloadStateListener;
    }

    /**
     * Debounce for volume-key paging. startTime moves only when a press is accepted, so a press at
     * 10000 ms is taken, one at 11000 ms is dropped (1000 < 1500) and one at 11600 ms is taken.
     */
    private boolean allowClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - startTime < 1500) return false;
        startTime = now;
        return true;
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drop every fragment the manager already holds, before the layout is set.
        // commitNowAllowingStateLoss runs the removal at once, so no restored fragment survives
        // into the new view tree.
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> list = fm.getFragments();
        FragmentTransaction ft = fm.beginTransaction();
        if (!list.isEmpty()) {
            for (Fragment fragment : list) {
                ft.detach(fragment).remove(fragment);
            }
        }
        ft.commitNowAllowingStateLoss();

        // 螢幕擷取功能
        if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
            // FLAG_SECURE blocks screenshots and screen recording of this window while the capture
            // preference is off.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setOpenNextChapterFlag(false); //initial

        setReaderOpenedType("2");
        PersonalLogic.getInstance().updateReaderOnOffStatus(true);
        // App 在前景時才啟動並綁定服務
        if (SystemManager.isAppInForeground(this)) {
            // The service is both started and bound, so unbinding alone does not end it. onDestroy
            // also calls stopService.
            Intent service = new Intent(this, OverProcessService.class);
            startService(service);
            bindService(service, SConn, Context.BIND_AUTO_CREATE);
        }

        KBFacebookSDK.getInstance().init(this);

        // DEBUG is static, so each new instance overwrites the value seen by all instances.
        DEBUG = SystemManager.DBG_MSG;
        mHandler = new Handler(Looper.getMainLooper());
        mUserID = SystemManager.getInstance().getCurrentUser();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        screenDensity = dm.density;
        screenWidth = dm.widthPixels;

        setContentView(R.layout.act_ppdf_viewer);

        // Must be set before initPdfViewer, which receives it as the maximum zoom.
        maxScaleSize = SystemManager.getInstance().isPad() ? 6.f : 10.f;
        try {
            // Either read can throw when the setting is absent. The catch leaves sys_setting_found
            // false, and finish() then never writes the brightness mode.
            sys_brightness_mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            sys_brightness_value = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            sys_setting_found = false;
        }

        // Order matters: initReaderLoading reads mBookID, isCollected, isArticle and popLayout, so
        // the bundle and views must be set up first.
        initBundle();
        initView();
        initReaderLoading(); // 初始化讀取效果
        initPdfViewer(dm.density, maxScaleSize);
        initPdfExtendLayout();

        initReaderAlert(isRightDirection);
        if (getIsVipShelf()) openReaderAlert();

        // 手勢系統
        gesture = new PPdfGestureFilter(this, mListener);

        // Each executor has one thread and an unbounded queue, so its tasks run one at a time in
        // submission order.
        init_queue = new LinkedBlockingQueue<>();
        init_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, init_queue);
        streaming_queue = new LinkedBlockingQueue<>();
        streaming_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, streaming_queue);
        log_queue = new LinkedBlockingQueue<>();
        log_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, log_queue);

        UserPreferencesManager.getInstance().setReaderIsOpen(mBookID);

        // mWorkingDirectory and mBookID must already be set, or Java concatenation yields
        // "null/null.pdf".
        bookFilePath = mWorkingDirectory + "/" + mBookID + ".pdf";
        mAppName = getString(R.string.app_name_hami);

        if (!isBookChapterShelf()) {
            SyncDataLogic.getInstance().syncSelectionSingleArticleRecommend(articleId);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain, such as after a dialog closes, so the download check can be
        // scheduled many times.
        if (hasFocus) initReaderReady();
    }

    protected void initReaderReady() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkMetaDownload();
                String user = SystemManager.getInstance().getCurrentUser();
                if (!BookDBManager.getInst().isBookDownloaded(user, mBookID)) {
                    // Download pages are numbered from 1 while currentPage is a 0-based index;
                    // index 0 requests page 1.
                    addDownloadThread(currentPage + 1);
                } else {
                    DownloadLogic.getInstance().startDownloadTask();
                }
            }
        }, 500);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first closes an open tip or the toolbar and stops there; the reader stays open. The
        // opened type is reset to "-1" either way.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setReaderOpenedType("-1");
            if (mOperationTipsFragment != null) {
                mOperationTipsFragment.closeCurrentTips();
                return false;
            } else if (mToolView != null && mToolView.isShown()) { // 未收合工具列時
                mToolView.close();
                return false;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("@@@", "onKeyDown keyCode = " + keyCode + " KeyEvent = " + event.toString());
        boolean animation = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();
        // While the gallery bar or toolbar is open, any key only closes it and no page turns.
        if (galleryBar.isShown()) {// 關閉之前的開啟工具列資訊
            closeGallery(0);
            return false;
        } else if (mToolView != null && mToolView.isShown()) {// 未收合工具列時
            clearToolBar(false);
            return false;
        }

        // Volume up goes back one page. In right-to-left books index 0 shows the first-page
        // message instead.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            if (isOpenBookInit && allowClick()) {
                int currentPage = mPreviewPager.getCurrentItem();
                if (isRightDirection && currentPage == 0) {
                    openFirstPageMsg();
                } else {
                    mPreviewPager.setCurrentItem(currentPage - 1, animation);
                }
                // Returning true keeps the system from changing the volume. If the reader is not
                // ready or the press is debounced, the key falls through to super and the volume
                // changes.
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (isOpenBookInit && allowClick()) {
                int currentPage = mPreviewPager.getCurrentItem();
                // Volume down goes forward. In left-to-right books the last index shows the
                // message instead.
                if (!isRightDirection && currentPage == mPreviewPagerAdapter.getCount() - 1) {
                    openFirstPageMsg();
                } else {
                    mPreviewPager.setCurrentItem(currentPage + 1, animation);
                }
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mOperationTipsFragment != null) {
                mOperationTipsFragment.closeCurrentTips();
            } else {
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private BroadcastReceiver deleteReceiver;

    private BroadcastReceiver orderReceiver;

    @Override
    protected void onStart() {
        // If super.onStart throws, the activity finishes instead of crashing. The receivers below
        // are still registered and are removed in onStop.
        try {
            super.onStart();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        orientation = getResources().getConfiguration().orientation;

        IntentFilter deleteFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteFilter);

        IntentFilter orderFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The chapter read timer restarts on every resume.
        mReadChapterTime = String.valueOf(System.currentTimeMillis());
        DownloadLogic.getInstance().registerDownloadingListener(this);

        // The flag keeps the bus registration single across repeated resumes; onPause clears it
        // and unregisters.
        if (!isOTTORegistered) {
            isOTTORegistered = true;
            BusProvider.getInstance().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        SyncDataLogic.getInstance().syncLog();
        setReaderOpenedType("-1");
        PersonalLogic.getInstance().updateReaderOnOffStatus(false);
        unbindService(SConn);
        stopService(new Intent(this, OverProcessService.class));
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (isOTTORegistered) {
                isOTTORegistered = false;
                BusProvider.getInstance().unregister(this);
            }
            // write log
            recordReadLog(logChapter, logPageHit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        try {
            DownloadLogic.getInstance().unRegisterDownloadingListener(this);
            CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
            CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void finish() {
        setReaderOpenedType("-1");
        PersonalLogic.getInstance().updateReaderOnOffStatus(false);
        //最後閱讀紀錄
        BookLogManager.getInstance().saveLastMyDocLog();
        // 暫停書籍(立即停止後續的程式動作)
        DownloadLogic.getInstance().pauseStreaming(mBookID);
        if (BookLogic.getInstance().isBookDownloadedStreaming(mUserID, mBookID)) {
            DownloadLogic.getInstance().cancelStreaming(mUserID, mBookID);
        }
        try {
            closePdf();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SyncNotesLogic.getInstance().putUserBookLastReadbyBookId(SystemManager.getInstance().getCurrentUser(), mBookID);
        if (isCollected) {
            Intent intent = new Intent(MainActivityV5.ARTICLE_READER_BACK_ACTION);
            Bundle bundle = new Bundle();
            // deleteArticle is true when the article is no longer really collected. The other
            // extras are the same in both branches.
            if (isRealCollected != true) {
                bundle.putBoolean("deleteArticle", true);
                bundle.putString("articleID", articleId);
                bundle.putInt("articleType", articleType);
                bundle.putInt("BookLogShelf", mBookLogShelfType);
            } else {
                bundle.putBoolean("deleteArticle", false);
                bundle.putString("articleID", articleId);
                bundle.putInt("articleType", articleType);
                bundle.putInt("BookLogShelf", mBookLogShelfType);
            }
            intent.putExtras(bundle);
            sendBroadcast(intent, MainActivityV5.ARTICLE_READER_BACK_PERMISSION);
        }
        saveReadTimeLog();

        // 還原螢幕亮度模式
        if (sys_setting_found) {
            if (sys_setting_can_write) {
                // Only automatic brightness mode is written back; a manual mode is left as it is.
                if (sys_brightness_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                }
            }
        }
        super.finish();
    }

    private void saveReadTimeLog() {
        long now = System.currentTimeMillis();
        // Logs only for articles, and only when a start time exists and is in the past. Resetting
        // it to 0 keeps a second call from logging again.
        if (isArticle && mStartReadTime != 0 && mStartReadTime < now) {
            CollectArticleLogic.getInstance().saveReadTimeLog(mUserID, articleId, articleType, isRealCollected,
                    mStartReadTime, mBookLogShelfType);
            mStartReadTime = 0;
        }
    }

    public void initReaderLoading() {
        // A collected item counts as having its metadata ready even when the download has not
        // finished.
        boolean isMetaFinish = DownloadLogic.getInstance().bookMetaIsFinish(mBookID) || isCollected;

        popLayout.removeAllViews();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        loadingView = new ReaderLoadingView(this);
        loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.TRANSPARENT);

        popLayout.addView(loadingView, lp);
        if (!isMetaFinish) {
            showLoadingView(loadingView, ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
        } else {
            // A non-collected article skips the loader only when its own chapter is already
            // downloaded.
            if (isArticle && !isCollected) {
                if (DownloadLogic.getInstance().isChapterDownloaded(mBookID, articleChapter)) {
                    showLoadingView(loadingView, ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
                } else {
                    showLoadingView(loadingView, ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
                }
            } else {
                showLoadingView(loadingView, ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
            }
        }

        loadingView.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {
            @Override
            public void press(ReaderLoadingView.ReaderLoadingViewType type) {
                switch (type) {
                    case PRESS_BACK: {
                        finish();
                        break;
                    }
                    case PRESS_FAIL:
                    case PRESS_TIMEOUT: {
                        // Retry after failure or timeout: progress and errorType are reset on the
                        // main thread, and the download restarts from the current page (page
                        // number currentPage + 1).
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setProgress(0);
                                showLoadingView(loadingView, ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
                                errorType = null;
                            }
                        });
                        addDownloadThread(currentPage + 1);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    private void showLoadingView(ReaderLoadingView view, ReaderLoadingView.ReaderLoadingViewStatus status) {
        if (view == null) return;
        view.setReaderLoadingStatus(status);
        if (status == ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING) {
            // progressView is only taken over when either reference is null, so a second call with
            // a different view still ticks but does not become progressView.
            if (loadingView == null || progressView == null)
                progressView = view;
            this.downloadingProgress(view);
        }
    }

    /**
     * Fake progress ticker. Every 400 ms it adds 1, never going past progressLimit. It re-posts
     * itself only while this view is still progressView and below the limit. With a limit of 50 it
     * would stop after 50 ticks, about 20 s.
     */
    private synchronized void downloadingProgress(final ReaderLoadingView view) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    int p = view.getProgress() + 1;
                    if (p <= progressLimit) view.setProgress(p);
                    // next
                    if (progressView == view && view.getProgress() < progressLimit) {
                        downloadingProgress(view);
                    }
                }
            }
        }, 400);
    }

    public void closeReaderLoading() {
        if (loadingView == null) {
            return;
        }
        // The overlay stays until the page for the current index is downloaded, unless the item is
        // collected.
        if (!DownloadLogic.getInstance().isPageDownloaded(mBookID, currentPage + 1) &&
                !isCollected) {
            return;
        }
        // The overlay is removed 500 ms later, and the view is recycled and cleared so later calls
        // return early.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popLayout.removeAllViews();
                if (loadingView != null) loadingView.recycle();
                loadingView = null;
                popLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }, 500);
    }

    protected void initLoader() {
        // Loaders are restarted on the UI thread. restartLoader discards any earlier loader with
        // the same id.
        runOnUiThread(new Runnable() {
            public void run() {
                LoaderManager.getInstance(NewPurePdfActivity.this).restartLoader(10, null, NewPurePdfActivity.this);
                LoaderManager.getInstance(NewPurePdfActivity.this).restartLoader(0, null, NewPurePdfActivity.this);
                //reader down loading
                LoaderManager.getInstance(NewPurePdfActivity.this).restartLoader(1005, null, NewPurePdfActivity.this);

            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // Ids must match initLoader. Any other id returns null.
        if (id == 10) { // catalog book info
            loader = BookLogic.getInstance().getMonitorBookInfoCatalogByMaskCursorLoader(this, mBookID, isRightDirection, !isImportBook);
        } else if (id == 0) { // reader scale ratio lock
            loader = BookLogic.getInstance().getMonitorReaderScaleRatioLock(this, mUserID, mBookID);
        } else if (id == 1005) { // book download state
            loader = DownloadLogic.getInstance().getMonitorBookDownloadedCursorLoader(getActivity(), mBookID);
        }
        return loader;
    }

}
