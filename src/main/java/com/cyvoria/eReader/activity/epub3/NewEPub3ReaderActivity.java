/*
 * Displays an EPUB3 book, article, trial or imported document as a horizontal pager of page
 * preview images. The live HTML render view shows through once the current page is settled and
 * loaded, and the reader also handles streaming downloads, bookmarks, a chapter gallery, audio and
 * video playback and reading-time logs. Startup runs in two stages: onCreate reads the intent and
 * builds views, then the first window focus runs init, which either opens the book at once or
 * starts a streaming download whose completion callback calls initReader. initReader parses the
 * package, builds mShowPageList and mPreviewList, then posts adapter, pager, loader and thumbnail
 * setup to the main thread. Page changes go through loadPage, which hands work to a single-thread
 * executor so only the newest request waits to run, and three values are kept apart throughout:
 * the pager index, the 1-based list key and the book's own page number.
 */
package com.cyvoria.eReader.activity.epub3;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.BookChapterItem;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.data.FBPublishData;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.db.book.data.Log;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.events.ActionEvent.ReaderToolViewShowEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.ReaderStatisticView;
import com.cyvoria.eReader.view.ReaderToolViewV5;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnRentView;
import com.cyvoria.eReader.viewer.epub3.EPub3ZoomViewer;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3GestureFilter;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3RenderView;
import com.cyvoria.eReader.viewer.newepub3.NewEPub3WebView;
import com.cyvoria.eReader.viewer.newepub3.ThumbnailGenerator;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements the cursor loader callbacks only for the chapter catalog that feeds the gallery
 * adapter. All other state lives in the fields below and is read and written both on the main
 * thread and on the page-load executor thread that runs loadPageThread.
 */
public class NewEPub3ReaderActivity extends BaseReaderActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "NewEPub3ReaderActivity";

    /**
     * Broadcast actions handled by mNotificationReceiver. Play restarts the player stashed in
     * mTmpAudioPlayer, and pause stashes and pauses the current one. The receiver is registered in
     * onCreate and unregistered in onDestroy.
     */
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final int ID_NOTIFICATION_FOR_EPUB3_AUDIO_STATUSBAR = 33;

    /**
     * Minimum gap in milliseconds between accepted page-turn taps or volume-key presses, enforced
     * by allowClick against the startTime field.
     */
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 1500;
    /**
     * Main-thread handler created in initHandler. Almost every UI change made from listeners,
     * download callbacks or the page-load thread is posted through it, so onCreate creates it
     * before initStreaming registers a listener that uses it.
     */
    protected Handler mHandler;

    /**
     * Live HTML view of the current page. The matching pager fragment's preview image is made
     * invisible once this view has finished loading, and touches on the fragment are then
     * forwarded to this view's WebView.
     */
    protected NewEPub3RenderView mRenderView;
    private FrameLayout mMarkFrameLayout;
    private RelativeLayout markLayout;
    protected ReaderToolViewV5 mToolView;
    protected FrameLayout popLayout;
    protected ImageViewerActionBar mGalleryView;
    protected PDFViewPager mPreviewPager;
    private ImageView mbookMarkImg;
    private RelativeLayout rlContentsLayout;
    /**
     * Renders page thumbnails in the background, starting from the current page. It is stopped
     * whenever the pager starts moving and restarted 500 ms after the pager settles, if it is
     * still idle then.
     */
    protected ThumbnailGenerator mThumbnailGenerator;
    protected Toast mToast;

    protected ChapterGalleryAdapter mGalleryAdapter;
    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;
    /**
     * Mirrors the web view's zoom and edge drags onto the current preview image. It stays null if
     * construction fails in initEPub3ZoomViewer; the code that uses it either wraps the calls in
     * try blocks or checks for null first.
     */
    protected EPub3ZoomViewer zoomViewer;

    protected String mAppName;
    protected String mBookName;
    protected String mIsbn;
    protected BookInfo mBookInfo;
    /**
     * Name shown in the follow and unfollow toasts. It falls back to the book name when the ISBN
     * name is null or empty, and is left null when no BookInfo is found.
     */
    protected String mSubscribeName;
    protected int mOrderType;
    protected boolean mIsMonthly;
    protected boolean mIsLandscape = false;
    protected boolean mIsBookLife = false;
    /**
     * True when the parsed package declares rtl page direction. It mirrors every conversion
     * between pager index and list key, and it moves the bookmark icon to the left side.
     */
    protected boolean mIsReverse = false;
    /**
     * Cached once true by checkIsMetaReady, so the download layer is not asked again after the
     * metadata has been reported complete.
     */
    protected boolean mIsMetaReady = false;
    private boolean mIsShowReadTips = false;
    /**
     * Set on entry to initReader, even when initEpub then fails. It stops the focus handler from
     * scheduling init again, and it decides whether a download completion starts the reader or
     * only reloads the current page.
     */
    private boolean mIsStartInitReader = false;
    /**
     * Set at the end of the posted part of initReader. Volume-key page turns and
     * download-completion reloads are ignored until it is true.
     */
    private boolean mIsReaderInitFinished = false;

    protected String mBookId;
    /**
     * Both values come from the intent. getInt returns 0 when an extra is absent, and
     * initFirstShowPage treats any mPageNo of 0 or more as a page number to look up. For articles
     * and EDM books, mChapter is also the only chapter that is streamed and shown.
     */
    protected int mChapter;
    protected int mPageNo;
    /**
     * Preview image path for each list key, stored at index key minus 1. The sentinel end page
     * appears as the string END_PAGE at the last index, so index size minus 1 always addresses the
     * end page.
     */
    protected List<String> mPreviewList;
    protected String mWorkingDirectory;
    protected String mBookHtmlRoot;
    protected String mUserID;
    protected EPubParser mEPubParser;
    /**
     * Book page number of the page on screen, and the key used for bookmark lookups. It is -1
     * before the first page settles and also while the end page is selected, because the
     * sentinel's page number is "-1".
     */
    protected int mCurrentPageNo = -1;
    /**
     * Pager index of the selected page, not a list key. Convert it with
     * getRealPreviewDataPosition, which also undoes the right-to-left mirroring.
     */
    protected int mCurrentPosition = 0;
    /**
     * Chapter of the last page handed to the loader, and the chapter before it. onPageFinished
     * stops audio when the two differ and then makes them equal again.
     */
    protected int mNowChapter = 0;
    protected int mPrevChapter = -1;
    /**
     * Pages this reader may show, keyed by 1-based position strings "1".."n" in reading order. One
     * extra entry with page number "-1" sits at key n+1 and acts as the end page.
     */
    protected Map<String, BookPageItem> mShowPageList;
    protected boolean mIsShowBookMark = true;
    protected boolean mBookMarkOnLeftLocation = false;
    private boolean mIsNeverOpen = false;
    /**
     * True while a jump requested from the gallery or the quick menu is in flight. It suppresses
     * the top-of-book toast that the scroll-state logic would otherwise show, and onPageSelected
     * clears it.
     */
    private boolean mIsChangePageFromOther = false;
    protected boolean mIsEDMBook = false;
    protected boolean mIsImportBook = false;
    private boolean mIsShowEditTips = false;
    protected DownloadLogic.DownloadingListener streamingListener;
    protected boolean mIsRecommendBook = false;
    /**
     * True only for recommended books whose trial page list is non-empty. initListData then
     * filters the pages to that list; otherwise a recommended book shows every page.
     */
    protected boolean mIsRecommendBookHaveReadLimit = false;
    protected boolean mIsArticle = false;
    protected boolean mIsCollected = false;
    protected String mCollectedPath;
    protected int mBookLogShelfType;
    /**
     * Guards closeGalleryView against overlapping runs. It also turns gallery item taps into
     * no-ops until 200 ms after the close animation ends.
     */
    protected boolean mIsGalleryViewCloseing = false;

    protected ReaderLoadingView loadingView;
    protected String mPackageId;

    /**
     * Screen size in dp, not pixels; for example, 1080 px at density 3 gives 360. The code that
     * uses these values converts them back with convertDpToPixel.
     */
    private int mDeviceWidth = 0;
    private int mDeviceHeight = 0;
    /**
     * Last drag offset in pixels sent to zoomViewer. Each time the web view reaches an edge, the
     * next drag is computed relative to these values, so the preview image jumps between its
     * left-end and right-end positions.
     */
    private int onScrollDragX = 0;
    private int onScrollDragY = 0;

    /**
     * Set once any scroll callback reports a positive pixel offset. The scroll-state listener
     * resets it when a gesture ends, and refreshPreviewDisplay will not hide the preview while it
     * is set.
     */
    protected boolean mIsScrolled = false;
    /**
     * Latest ViewPager scroll state. Delayed tasks read it again when they run, so thumbnail
     * generation only restarts if the pager is still idle.
     */
    protected int mPreviewCurrentScollState = 0;

    /**
     * Read by PDFViewPager through its listener: whether the pager may scroll at all, and whether
     * it may leave the page to the right or to the left. The touch forwarding in
     * setPreviewPageHidden sets them from the web view's scroll position.
     */
    private boolean mPreviewPagerTouch = true;
    private boolean mPreviewPagerRightTouch = true;
    private boolean mPreviewPagerLeftTouch = true;
    /**
     * Event time of the last single-finger touch-up forwarded to the web view. It is used to tell
     * spaced taps from rapid ones before thumbnails are restarted.
     */
    private long mLastTouchUpTime = 0;

    /**
     * mAudioPlayer plays the current clip. mTmpAudioPlayer holds a player paused by focus loss or
     * by the notification pause action, and it is often the same object. The release code
     * therefore clears mTmpAudioPlayer when it matches, so one player is not released twice.
     */
    private MediaPlayer mAudioPlayer = null;
    private MediaPlayer mTmpAudioPlayer;
    /**
     * Decoded source of the loaded clip. A second playAudio call with the same source toggles play
     * and pause instead of reloading, and the value is only set after prepare succeeds.
     */
    private String mAudioCurrentSrc = "";
    /**
     * Page file that was showing when playback started. loadPageThread compares it with the file
     * it is loading to decide whether the render view should keep sound playing.
     */
    private String mIsPlayingAudioFileName = "";
    /**
     * Content image paths for book-life books, indexed by page number minus 1.
     */
    private ArrayList<String> mBookLifeContentImageList;

    /**
     * True only while the sentinel end page is selected. When it is set, toggleHeaderBar opens the
     * tool bar without the book menu.
     */
    private boolean mIsLastPage = false;

    private boolean sys_setting_can_write = false;
    private boolean sys_setting_found = true;
    private int sys_brightness_mode = 0;
    private int sys_brightness_value = 0;

    private OperationTipsFragment mOperationTipsFragment;
    private CustomAlertDialogBuilder mDownloadDialog;
    private CustomAlertDialogBuilder mEditTipsDialog;
    private RelativeLayout mClickTurnPageModRl;
    private ImageView mPageLeftIv;
    private ImageView mPageRightIv;

    /**
     * Tracks the Otto bus registration made in onResume and removed in onPause, so register and
     * unregister are each called only once per cycle.
     */
    private boolean isOTTORegistered = false;
    private View mReadTipsView;

    /**
     * Other editions of the same ISBN and version, keyed by book id. mMultipleBookFromat maps a
     * format key to a book id: 6 for multimedia, 5 for format 5, and 0 for everything else. Both
     * maps stay null unless more than one edition exists.
     */
    protected HashMap<String, BookInfo> mMultipleBookInfo;
    protected HashMap<Integer, String> mMultipleBookFromat;
    private ReaderStatisticView mReaderStatisticView;
    /**
     * Elapsed-realtime of the last accepted click in allowClick; it is not a reading timer.
     */
    protected long startTime = 0;

    private Bitmap mCoverBitmap = null;

    /**
     * Request code for the write-settings permission screen opened by askSettingPermission and
     * checked in onActivityResult.
     */
    private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Sets up everything that does not need the book files: window flags, intent extras, views,
     * handler, loading overlay, download listener and the notification receiver. Reading itself
     * starts later, from onWindowFocusChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clear existing fragments on creating
        FragmentManager fm = getSupportFragmentManager();
        // Fragments that the system recreates after process death would be stale pager pages or
        // menus. Removing them with commitNowAllowingStateLoss applies the change synchronously,
        // before the new layout is set, and does not throw if state was already saved.
        List<Fragment> fragments = fm.getFragments();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if( !fragments.isEmpty() ) {
            for (Fragment fragment : fragments) {
                ft.detach(fragment);
                ft.remove(fragment);
            }
        }
        ft.commitNowAllowingStateLoss();

        // FLAG_SECURE blocks screenshots and screen recording of this window whenever the
        // screen-capture preference is off.
        if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        PersonalLogic.getInstance().updateReaderOnOffStatus(true);
        KBFacebookSDK.getInstance().init(NewEPub3ReaderActivity.this);

        // Records in the preference table that a reader is open. finish, onDestroy, the back key
        // and the tool bar's back button set it back to "-1".
        setReaderOpenedType("1");

        mUserID = SystemManager.getInstance().getCurrentUser();

        setContentView(R.layout.reader_epub3_activity_layout);

        Intent intent = getIntent();
        // Without extras there is no book to open, so the activity finishes. Missing booleans read
        // as false, and a missing package becomes an empty string.
        if ((intent != null) && (intent.getExtras() != null)) {
            Bundle bundle = intent.getExtras();
            mIsLandscape = bundle.getBoolean("bookIsLandscape");
            mIsBookLife = bundle.getBoolean("isBookLife");
            mBookId = bundle.getString("bookid");
            mChapter = bundle.getInt("chapter");
            mPageNo = bundle.getInt("pageNo");
            mIsEDMBook = bundle.getBoolean("isEDM", false);
            mIsImportBook = bundle.getBoolean("isImportBook", false);
            mBookLogShelfType = bundle.getInt("BookLogShelfType");
            mIsRecommendBook = bundle.getBoolean("isRecommenBook", false);
            mIsArticle = bundle.getBoolean("isClassical", false);
            mIsCollected = bundle.getBoolean("isCollected", false);
            mCollectedPath = bundle.getString("collectedPath");
            mPackageId = bundle.getString("package", "");
            articlePic = bundle.getString("collect_article_pic");
            articleTitle = bundle.getString("collect_artile_title");
        } else {
            finish();
        }

        if (mIsLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Reads the system brightness mode and value up front. If either setting is missing, the
        // exception marks sys_setting_found false.
        try {
            sys_brightness_mode = android.provider.Settings.System.getInt(this.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
            sys_brightness_value = android.provider.Settings.System.getInt(this.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception err) {
            sys_setting_found = false;
        }

        // Order matters here. initHandler must run before initStreaming, because the listener it
        // registers posts to mHandler. initReaderLoadingView must also run before it, because that
        // listener updates loadingView.
        initView();
        initHandler();
        initDeviceSize();
        initReaderLoadingView();
        initStreaming();
        showLoadingView();
        UserPreferencesManager.getInstance().setReaderIsOpen(mBookId);

        mAppName = getString(R.string.app_name_hami);

        // notification
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PLAY);
        filter.addAction(ACTION_PAUSE);
        // From API 34, a context-registered receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits ACTION_PLAY and ACTION_PAUSE to broadcasts sent by this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(mNotificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mNotificationReceiver, filter);
        }
    }

    /**
     * Defers init by 800 ms after the window gains focus, so the layout and the loading overlay
     * are in place first. Until initReader sets mIsStartInitReader, every focus gain schedules
     * init again; this is why init is synchronized and why initAudioPlayer abandons the old focus
     * listener first.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && !mIsStartInitReader) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    init();
                    loadNotificationLargeIcon();
                }
            }, 800);
        }
    }

    /**
     * Tickets returned by buyOrJoinOrSubscribe for an unfollow or a follow request. The
     * order-notification receivers only react to broadcasts that carry the same ticket, so replies
     * to other requests are ignored.
     */
    private long deleteTicket;
    private long orderTicket;

    /**
     * Loads book data, the tool bar and audio focus, then opens the book at once if its metadata
     * is already on disk. Otherwise it shows the loading bar and starts streaming, and the
     * download listener calls initReader when the current chapter arrives.
     */
    protected synchronized void init() {
        initData();
        initTitleBar();
        initAudioPlayer();

        if (checkIsMetaReady()) {
            initReader();
        } else {
            setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
            startDownloadAllPage();
        }
    }

    /**
     * A single worker with an unbounded queue runs each loadPageThread. loadPage clears the queue
     * before every submit, so at most the running load and the newest request exist at any time.
     */
    private ExecutorService loadPageExecutor;
    private LinkedBlockingQueue<Runnable> loadPageQueue;

    /**
     * Binds views and the two tap zones used in e-paper mode. The zones start fully transparent
     * and only become visible when onReaderToolViewShow reports the tool bar shown. Taps pass
     * through allowClick, so a burst of taps turns only one page.
     */
    private void initView() {
        rlContentsLayout = findViewById(R.id.rl_epub3_contents_layout);
        popLayout = (FrameLayout) findViewById(R.id.popLayout);

        mPreviewPager = (PDFViewPager) findViewById(R.id.epub3_previewPager);
        mRenderView = (NewEPub3RenderView) findViewById(R.id.epub3_render_layout);

        mMarkFrameLayout = (FrameLayout) findViewById(R.id.mark_layout);
        markLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMarkFrameLayout.addView(markLayout, params);

        mThumbnailGenerator = (ThumbnailGenerator) findViewById(R.id.new_epub3_thumbnail_generator_layout);
        mGalleryView = (ImageViewerActionBar) findViewById(R.id.epub3_book_actionbarex);
        mClickTurnPageModRl = (RelativeLayout) findViewById(R.id.rl_click_turn_page_mod);
        mPageLeftIv = (ImageView) findViewById(R.id.btn_reader_page_left);
        mPageRightIv = (ImageView) findViewById(R.id.btn_reader_page_right);

        if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
            mClickTurnPageModRl.setVisibility(View.VISIBLE);
        } else {
            mClickTurnPageModRl.setVisibility(View.GONE);
        }

        // page turning animation preference
        final boolean isTurnPageAnim = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();
        mPageLeftIv.setAlpha(0);
        mPageRightIv.setAlpha(0);
        // In left-to-right books, pager index 0 is the first page, so tapping back there shows the
        // top-of-book toast instead of moving the pager.
        mPageLeftIv.setOnClickListener(v -> {
            if (allowClick()) {
                if (!mIsReverse && mCurrentPosition == 0) {
                    showTopOfPageDialog();
                } else {
                    mPreviewPager.setCurrentItem(mPreviewPager.getCurrentItem() - 1, isTurnPageAnim);
                }
            }
        });
        // In right-to-left books the first page is the last pager index, so the forward tap checks
        // that end instead.
        mPageRightIv.setOnClickListener(v -> {
            if (allowClick()) {
                if (mIsReverse && mCurrentPosition == mPreviewPagerAdapter.getCount() - 1) {
                    showTopOfPageDialog();
                } else {
                    mPreviewPager.setCurrentItem(mPreviewPager.getCurrentItem() + 1, isTurnPageAnim);
                }
            }
        });
    }

    private void initTitleBar() {
        mToolView = (ReaderToolViewV5) findViewById(R.id.reader_tool_view);
        // Passes both tool listeners, then builds the edition maps so the format switch can be
        // shown or hidden right away.
        mToolView.init(2, mReaderToolListener, mReaderToolDataListener);
        initMultipleFormatData();
        refreshFormatTool();
    }

    /**
     * Stores the screen size in dp (pixels divided by density) and creates the zoom viewer with a
     * maximum scale of 2.5.
     */
    private void initDeviceSize() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) HBApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        mDeviceWidth = (int) (dm.widthPixels / dm.density);
        mDeviceHeight = (int) (dm.heightPixels / dm.density);

        initEPub3ZoomViewer(dm.density, 2.5f);
    }

    /**
     * A construction failure only prints the trace and leaves zoomViewer null.
     */
    private void initEPub3ZoomViewer(float density, float maxScale) {
        try {
            zoomViewer = new EPub3ZoomViewer(this, density, maxScale);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current user's metadata for this book. A null BookInfo leaves mBookName null and
     * mSubscribeName equal to it. The load executor is created only once, so a repeated init keeps
     * the same queue and worker.
     */
    private void initData() {
        mBookInfo = BookLogic.getInstance().getBookInfo(mUserID, mBookId);
        if (mBookInfo != null) {
            // Order type 1 marks a monthly book; the raw order type is also kept for later checks.
            mIsMonthly = (mBookInfo.getOrderType() == 1);
            mBookName = mBookInfo.getBook_name();
            mIsbn = mBookInfo.getBook_ISBN();
            mOrderType = mBookInfo.getOrderType();
            mSubscribeName = mBookInfo.getBook_ISBNName();
            if (mSubscribeName == null || mSubscribeName.equals("")) {
                mSubscribeName = mBookName;
            }

            // sync book info in background when the category is missing
            if (mBookInfo.getBook_category() == null) {
                // A missing category triggers a background sync. Until it arrives,
                // saveChapterReadEndLog writes an empty category.
                SyncDataLogic.getInstance().syncBookInfo(mBookId);
            }
        } else {
            mSubscribeName = mBookName;
        }

        // The read-limit flag is only set when the trial list has pages. A null or empty list
        // leaves a recommended book unfiltered.
        if (mIsRecommendBook) {
            ArrayList<Integer> pageList = getTrialReadPageList(mBookId);
            if (pageList != null && pageList.size() > 0) {
                mIsRecommendBookHaveReadLimit = mIsRecommendBook;
            }
        }

        // queue
        if (loadPageExecutor == null) {
            // ThreadPoolExecutor(1, 1, ...) with a LinkedBlockingQueue runs loads strictly one
            // after another, in submission order. The queue is kept in a field so that loadPage
            // can drop requests that are no longer current.
            loadPageQueue = new LinkedBlockingQueue<Runnable>();
            loadPageExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, loadPageQueue);
        }
    }

    /**
     * Collects the other formats of the same ISBN and version for the format switch; articles,
     * imports and recommended books are skipped. When two editions share a format key, the later
     * one in the list wins because put replaces the entry. This method runs again when a download
     * or download error arrives for another edition, so download states stay current.
     */
    private void initMultipleFormatData() {
        if (mBookInfo != null && !mIsArticle && !mIsImportBook && !mIsRecommendBook) {
            String userId = SystemManager.getInstance().getCurrentUser();
            List<BookInfo> list = BookLogic.getInstance().getMultipleFormatBookList(userId, mBookInfo.getBook_ISBN(), mBookInfo.getBookVersion());
            if (list.size() > 1) {
                mMultipleBookInfo = new HashMap<>();
                mMultipleBookFromat = new HashMap<>();
                for (BookInfo bookInfo : list) {
                    String bookId = bookInfo.getBook_id();
                    if (bookInfo.isMultiMedia()) {
                        mMultipleBookFromat.put(6, bookId);
                    } else if (bookInfo.getFormat() == 5) {
                        mMultipleBookFromat.put(5, bookId);
                    } else {
                        mMultipleBookFromat.put(0, bookId);
                    }
                    mMultipleBookInfo.put(bookId, bookInfo);
                }
            }
        }
    }

    /**
     * Shows the format switch only when more than one edition is known. For each of PDF (key 5),
     * EPUB (key 0) and audio (key 6), it reports whether the edition exists and whether its
     * download state is 7, which is passed to the tool as downloaded. For example, EPUB at state 7
     * and PDF at state 4 give refreshFormatTool(false, true, false).
     */
    private void refreshFormatTool() {
        if (mToolView != null) {
            boolean showTool = false;

            if (mMultipleBookInfo != null && mMultipleBookFromat != null) {
                if (mMultipleBookInfo.size() > 1) {
                    showTool = true;
                }
            }

            if (showTool) {
                boolean havePDF = mMultipleBookFromat.containsKey(5);
                boolean haveEPUB = mMultipleBookFromat.containsKey(0);
                boolean haveAudio = mMultipleBookFromat.containsKey(6);
                BookInfo pdfInfo = null;
                BookInfo epubInfo = null;
                BookInfo audioInfo = null;
                boolean pdfDownloaded = false;
                boolean epubDownloaded = false;
                boolean audioDownloaded = false;
                if (havePDF) {
                    pdfInfo = mMultipleBookInfo.get(mMultipleBookFromat.get(5));
                }
                if (pdfInfo != null && pdfInfo.getDownloadState() == 7) {
                    pdfDownloaded = true;
                }
                if (haveEPUB) {
                    epubInfo = mMultipleBookInfo.get(mMultipleBookFromat.get(0));
                }
                if (epubInfo != null && epubInfo.getDownloadState() == 7) {
                    epubDownloaded = true;
                }
                if (haveAudio) {
                    audioInfo = mMultipleBookInfo.get(mMultipleBookFromat.get(6));
                }
                if (audioInfo != null && audioInfo.getDownloadState() == 7) {
                    audioDownloaded = true;
                }

                mToolView.setFormatTool(true, havePDF, haveEPUB, haveAudio);
                mToolView.refreshFormatTool(pdfDownloaded, epubDownloaded, audioDownloaded);
            } else {
                mToolView.setFormatTool(false, false, false, false);
            }
        }
    }

    /**
     * Returns null when no edition map exists or the id is not in it, so callers must check the
     * result.
     */
    private BookInfo getMultipleBookInfoByBookId(String bookId) {
        BookInfo bookInfo = null;

        if (mMultipleBookInfo != null) {
            if (mMultipleBookInfo.containsKey(bookId)) {
                bookInfo = mMultipleBookInfo.get(bookId);
            }
        }

        return bookInfo;
    }

    /**
     * Turns a byte count string into a label. For example, "524288" gives 0.5 MB, takes the KB
     * branch and prints "512.0KB", while "3145728" gives "3.0MB". Any parse failure returns the
     * default "0.0KB".
     */
    private String getSizeString(String size) {
        String result = "0.0KB";

        try {
            float sizeMB = Float.parseFloat(size) / (1024F * 1024F);
            if (sizeMB < 1) {
                // Below 1 MB, integer division drops the remainder before the float cast, so 1536
                // bytes prints "1.0KB". A non-integer string makes parseLong throw, which also
                // returns the default.
                result = ((float) (Long.parseLong(size) / 1024)) + "KB";
            } else {
                String sizeF = sizeMB + "";
                // Keeps one decimal by cutting the string, so the value is truncated, not rounded:
                // 3.456 MB becomes "3" plus ".4" plus "MB".
                int indexOfDecimal = sizeF.indexOf(".");
                result = sizeF.substring(0, indexOfDecimal) + sizeF.substring(indexOfDecimal, indexOfDecimal + 2) + "MB";
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Builds one of three notices on the main thread, and dismisses any previous one first so only
     * one is open. A format name with a size asks whether to download; a name alone, or no name,
     * shows a button-less notice.
     */
    private synchronized void showDownloadBookDialog(final String bookId, final String formatName, final String fileSize) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDownloadDialog != null) {
                        mDownloadDialog.dismiss();
                    }

                    String message = null;
                    String leftButton = null;
                    String rightButton = null;

                    if (formatName != null) {
                        if (fileSize != null) {
                            // show dialog with download
                            message = getString(R.string.reader_download_dialog_text_start);
                            leftButton = getString(R.string.reader_button_no);
                            rightButton = getString(R.string.book_info_download);

                            String size = getSizeString(fileSize);

                            StringBuilder sb = new StringBuilder();
                            Formatter formatter = new Formatter(sb);
                            // The start text is formatted with two arguments, the format name and
                            // the size label; the completed text below takes only the name.
                            formatter.format(message, formatName, size);
                            formatter.close();
                            message = sb.toString();
                        } else {
                            // show message only
                            message = getString(R.string.reader_download_dialog_text_completed);

                            StringBuilder sb = new StringBuilder();
                            Formatter formatter = new Formatter(sb);
                            formatter.format(message, formatName);
                            formatter.close();
                            message = sb.toString();
                        }
                    } else {
                        // show downloading dialog and will close in 3 seconds
                        message = getString(R.string.reader_download_dialog_text_downloading);
                    }

                    mDownloadDialog = new CustomAlertDialogBuilder(NewEPub3ReaderActivity.this
                            , R.style.ShelfBookInfoDialog
                            , message
                            , leftButton
                            , rightButton
                            , new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                                @Override
                                public void onLeftBtnOnClick() {
                                    mDownloadDialog = null;
                                }

                                @Override
                                public void onRightBtnOnClick() {
                                    BookInfo bookInfo = getMultipleBookInfoByBookId(bookId);
                                    if (bookInfo != null) {
                                        // The cached edition is set to state 4 before the download
                                        // starts. A later tap in onClickFormatTool therefore no
                                        // longer matches state -2 and shows the downloading notice
                                        // instead of offering the download again.
                                        bookInfo.setDownloadState(4);
                                        DownloadLogic.getInstance().startDownload(mUserID, bookId, BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Reader));
                                    }

                                    mDownloadDialog = null;
                                }
                            });
                    mDownloadDialog.setCancelable(true);
                    mDownloadDialog.show();

                    // Notices without buttons close themselves after 3 s. The identity check
                    // against notice stops this timer from closing a newer dialog that replaced
                    // this one.
                    if (leftButton == null && rightButton == null) {
                        final CustomAlertDialogBuilder notice = mDownloadDialog;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mDownloadDialog != null && mDownloadDialog == notice) {
                                    mDownloadDialog.dismiss();
                                    mDownloadDialog = null;
                                }
                            }
                        }, 3000);
                    }
                }
            });
        }
    }

    /**
     * Requests music audio focus. The listener pauses on permanent or transient loss, stashing the
     * player in mTmpAudioPlayer, and resumes that stashed player on any other focus change,
     * including a duckable loss. Any earlier listener is abandoned first, because init can run
     * more than once.
     */
    private void initAudioPlayer() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioFocusListener != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
        mAudioManager.requestAudioFocus(mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                try {
                    if (focusChange != AudioManager.AUDIOFOCUS_LOSS &&
                            focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        // resume playback
                        if (mTmpAudioPlayer != null) {
                            mTmpAudioPlayer.start();
                            buildAudioNotification(NewEPub3ReaderActivity.ACTION_PAUSE);
                        }
                    } else if ((focusChange == AudioManager.AUDIOFOCUS_LOSS) ||
                            (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
                        // lost focus: pause playback
                        if (mAudioPlayer != null) {
                            if (mAudioPlayer.isPlaying()) {
                                mTmpAudioPlayer = mAudioPlayer;
                                mAudioPlayer.pause();
                                buildAudioNotification(NewEPub3ReaderActivity.ACTION_PLAY);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        },AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);

    }

    /**
     * Registers a listener for download results of this book and of its other editions; onDestroy
     * unregisters it. The UI updates in these callbacks are posted to mHandler or run through
     * methods that post.
     */
    private void initStreaming() {
        streamingListener = new DownloadLogic.DownloadingListener() {
            @Override
            public void onDownloadFinish(String bookId, int chapterNo, int pageNo) {
                if (NewEPub3ReaderActivity.this.mBookId.equals(bookId)) {
                    // Completions for chapter 0 are ignored here. Only a finished chapter equal to
                    // the one being read fills the bar. It then either starts the reader or, once
                    // setup is done, reloads the page and restarts thumbnails if the pager is
                    // idle.
                    if (chapterNo != 0) {
                        if (chapterNo == mNowChapter) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.setProgress(100);
                                }
                            });
                            if (!mIsStartInitReader) {
                                initReader();
                            } else {
                                if( mIsReaderInitFinished ){
                                    if (mPreviewCurrentScollState == ViewPager.SCROLL_STATE_IDLE) {
                                        startGenerateThumbnail();
                                    }
                                    loadPage();
                                }
                            }
                        }
                    }
                } else {
                    // redownload of pdf or audio
                    if (mMultipleBookInfo != null) {
                        // A book id other than this one belongs to another edition, so the format
                        // switch is rebuilt to show its new state.
                        initMultipleFormatData();
                        refreshFormatTool();
                    }
                }
            }

            @Override
            public void onDownloadError(String bookId, int chapterNo, int pageNo, DownloadLogic.DownloadErrorType type) {
                if (NewEPub3ReaderActivity.this.mBookId.equals(bookId)) {
                    // An error for chapter 0, or for the chapter being read, switches the loading
                    // view to its timeout or failure state. That state's buttons retry through the
                    // loading view listener.
                    if (chapterNo == 0 || mNowChapter == chapterNo) {
                        showLoadingError(type);
                    }
                } else {
                    // redownload of pdf or audio
                    if (mMultipleBookInfo != null) {
                        initMultipleFormatData();
                        refreshFormatTool();

                        BookInfo bookInfo = getMultipleBookInfoByBookId(bookId);
                        if (bookInfo != null) {
                            // show dialog to ask user to download again
                            String formatName = bookInfo.getFormat() == 5
                                    ? getString(R.string.reader_format_tool_pdf)
                                    : (bookInfo.getFormat() == 6
                                    ? getString(R.string.reader_format_tool_audio)
                                    : getString(R.string.reader_format_tool_epub));

                            // Passing a null size selects the button-less notice that closes
                            // itself after 3 s.
                            showDownloadBookDialog(bookId, formatName, null);
                        }
                    }
                }
            }

            @Override
            public void pageIsFinish(String bookId, int chapterNo, int pageNo, boolean pageIsLoad) {
            }
        };
        DownloadLogic.getInstance().registerDownloadingListener(streamingListener);
    }

    /**
     * Articles and EDM books stream only their own chapter, with EDM using the trial variant.
     * Other books stream from page 1 and mark chapter 1 as current.
     */
    protected void startDownloadAllPage() {
        if (mIsArticle || mIsEDMBook) {
            mNowChapter = mChapter;
            mPrevChapter = mChapter;
            if (mIsEDMBook) {
                startDownloadEDMChpater(mChapter);
            } else {
                startDownloadArticleChapter(mChapter);
            }
        } else {
            mNowChapter = 1;
            mPrevChapter = 1;
            startDownloadPage(mNowChapter);
        }
    }

    /**
     * Parses the book and builds the page lists on the calling thread, then posts view setup to
     * the main thread. If initEpub fails, an error dialog is posted and nothing else is built. In
     * the posted block, the pager adapter must exist before initFirstShowPage reads its count, and
     * mRenderView.init must run before startLoadFirstPage triggers a load.
     */
    private void initReader() {
        mIsStartInitReader = true;

        if (!initEpub()) {
            return;
        }

        initListData();
        startReadBookTime();
        startReadChapterTime();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                initGalleryAdapter();
                initLoader();
                initPreviewPager();
                initFirstShowPage();
                initThumbnailGenerator();

                hideBookMark();
                // Articles show the bookmark only when they are collected; other books always show
                // it. The icon sits on the left for right-to-left books.
                if (mIsArticle) {
                    if (mIsCollected) {
                        setIsShowBookMark(true);
                    } else {
                        setIsShowBookMark(false);
                    }
                } else {
                    setIsShowBookMark(true);
                }
                setBookMarkOnLeftLocation(mIsReverse);
                setBookMarkImg();

                mRenderView.init(NewEPub3ReaderActivity.this, mHandler, mIsBookLife, mIsImportBook, mIsLandscape, mEPub3WebViewListener);
                // Imported books read their edit-tips flag from the database before the first page
                // loads; showTips later uses this flag.
                if (mIsImportBook && !mIsShowEditTips) {
                    checkIsShowEditTips();
                }
                startLoadFirstPage();

                mIsReaderInitFinished = true;
            }
        });
    }

    /**
     * Builds the list of showable pages and the matching preview paths. EDM books and articles
     * keep only their chapter's page range, and limited recommended books keep only trial pages;
     * both get dense new keys. Every other book uses the full list as returned.
     */
    protected void initListData() {
        Map<String, BookPageItem> fullPageList = getBookPageList(mBookId);
        mShowPageList = new HashMap<>();
        if (mIsEDMBook || mIsArticle) {
            int readRange[] = null;
            if (mIsEDMBook) {
                readRange = getEDMReadRange(mChapter);
            } else {
                readRange = getArticleReadRange(mChapter);
            }
            int readIndex = 1;
            // Scans the full list in key order 1..size and copies each page whose page number
            // falls inside the chapter's first-to-last range under the next dense key. For
            // example, range [12, 18] over pages 1..30 yields keys 1..7 for pages 12..18.
            for (int i = 1; i <= fullPageList.size(); i++) {
                String pageNo = String.valueOf(i);
                if (fullPageList.containsKey(pageNo)) {
                    int currentPageNo = Integer.parseInt(fullPageList.get(pageNo).getPageNo());
                    if (currentPageNo >= readRange[0] && currentPageNo <= readRange[1]) {
                        mShowPageList.put(String.valueOf(readIndex), fullPageList.get(pageNo));
                        readIndex++;
                    }
                }
            }
        } else if (mIsRecommendBook && mIsRecommendBookHaveReadLimit) {
            // Same dense re-keying, but a page is kept when its number appears in the trial list.
            // Trial pages 3, 7 and 9 become keys 1, 2 and 3.
            ArrayList<Integer> pageList = getTrialReadPageList(mBookId);
            int readIndex = 1;
            for (int i = 1; i <= fullPageList.size(); i++) {
                String pageNo = String.valueOf(i);
                if (fullPageList.containsKey(pageNo)) {
                    if (pageList.contains(Integer.parseInt(fullPageList.get(pageNo).getPageNo()))) {
                        mShowPageList.put(String.valueOf(readIndex), fullPageList.get(pageNo));
                        readIndex++;
                    }
                }
            }
        } else {
            mShowPageList = fullPageList;
        }

        // The sentinel with page number "-1" is appended at key size+1 and becomes the end page
        // that hosts the finish views. Checks such as pageNo == -1 and key == size depend on it
        // being last.
        BookPageItem bookPageItem = new BookPageItem();
        bookPageItem.setPageNo("-1");
        mShowPageList.put(String.valueOf(mShowPageList.size() + 1), bookPageItem);

        // Previews are built in key order, so entry k-1 belongs to key k. The sentinel becomes
        // END_PAGE, and every other page gets the path chosen by getPreviewImgPath.
        mPreviewList = new ArrayList<>();
        for (int i = 1; i <= mShowPageList.size(); i++) {
            String pageNo = String.valueOf(i);
            if (mShowPageList.containsKey(pageNo)) {
                String pageNoTmp = mShowPageList.get(pageNo).getPageNo();
                if (pageNoTmp != null) {
                    if (pageNoTmp.equals("-1")) {
                        mPreviewList.add("END_PAGE");
                    } else {
                        String pageImg = getPreviewImgPath(pageNoTmp);
                        mPreviewList.add(pageImg);
                    }
                }
            }
        }
    }

    /**
     * The book-life variant of the gallery adapter also receives the preview list. Swiping the
     * gallery up reveals the live page again and closes the gallery with the slide animation.
     */
    protected void initGalleryAdapter() {
        if (mIsBookLife) {
            mGalleryAdapter = new ChapterGalleryAdapter(this, null, 2, 0
                    , "file://" + mBookHtmlRoot, mWorkingDirectory, true, mPreviewList);
        } else {
            mGalleryAdapter = new ChapterGalleryAdapter(this, null, 2, 0
                    , "file://" + mBookHtmlRoot, mWorkingDirectory);
        }

        mGalleryView.setAdapter(mGalleryAdapter, new ImageViewerActionBar.GalleryListener() {
            @Override
            public void onSwipeUp() {
                hidePreviewPage(mCurrentPosition);
                closeGalleryView(0);
            }
        });
        mGalleryView.getChapterBrowser().setOnItemClickListener(mOnGalleryItemClickListener);
    }

    // show action bar
    private void showGalleryView() {
        // Opens the chapter gallery. It closes the tool bar, puts the current preview image back
        // over the web view, pops any menu fragment, then selects the chapter of the page being
        // read, which defaults to 1 when the key is missing.
        closeHeaderBar();
        showPreviewPage(mCurrentPosition);

        // close fragment view
        getSupportFragmentManager().popBackStack();

        mGalleryView.setVisibility(View.VISIBLE);
        SpinnerAdapter spinnerAdapter = mGalleryView.getChapterBrowser().getAdapter();
        if (spinnerAdapter instanceof ChapterGalleryAdapter) {
            int readerPosition = getRealPreviewDataPosition(mCurrentPosition);
            int nowChapter = 1;
            if (mShowPageList.containsKey(String.valueOf(readerPosition))) {
                nowChapter = Integer.parseInt(mShowPageList.get(String.valueOf(readerPosition)).getChapter());
            }
            ChapterGalleryAdapter adapter = ((ChapterGalleryAdapter) spinnerAdapter);
            adapter.setChapter(nowChapter);
            adapter.notifyDataSetChanged();
            int position = adapter.getSelected();
            mGalleryView.getChapterBrowser().setSelection(position);
        }
    }

    /**
     * Type 1 fades the gallery out; any other type slides it up. The back stack is popped at once,
     * while the gallery itself is hidden only when the animation ends.
     */
    protected void closeGalleryView(int type) {
        if (mIsGalleryViewCloseing) {
            return;
        }

        mIsGalleryViewCloseing = true;

        Animation slideUp = AnimationUtils.loadAnimation(NewEPub3ReaderActivity.this, R.anim.chapter_gallery_top_out);
        if (type == 1) {
            slideUp = AnimationUtils.loadAnimation(NewEPub3ReaderActivity.this, android.R.anim.fade_out);
        }

        // close fragment view
        getSupportFragmentManager().popBackStack();

        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mIsGalleryViewCloseing = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mGalleryView.setVisibility(View.GONE);

                // The flag is cleared 200 ms after the view is gone, so a tap that landed during
                // the animation cannot trigger an item click.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsGalleryViewCloseing = false;
                    }
                }, 200);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                mIsGalleryViewCloseing = true;
            }
        });
        mGalleryView.startAnimation(slideUp);
    }

    /**
     * restartLoader, not initLoader, so every reader setup gets a fresh catalog cursor with the
     * current direction and masking flags.
     */
    protected void initLoader() {
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_GET_CHAPTER, null, this);
    }

    /**
     * Single loader id used by this activity.
     */
    private static final int LOADER_ID_GET_CHAPTER  = 10;
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_ID_GET_CHAPTER:
                loader = BookLogic.getInstance().getMonitorBookInfoCatalogByMaskCursorLoader(this, mBookId, !mIsReverse, (!mIsImportBook && !mIsBookLife));
                break;
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Hands the new catalog cursor to the gallery adapter. On reset, a null cursor is swapped
        // in so the adapter stops using the old one.
        switch (loader.getId()) {
            case LOADER_ID_GET_CHAPTER:
                mGalleryAdapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_ID_GET_CHAPTER:
                mGalleryAdapter.swapCursor(null);
                break;
        }
    }


    /**
     * The generator gets the content root and both page lists; the flag passed is false for
     * imported books. Generation starts immediately from the current page.
     */
    protected void initThumbnailGenerator() {
        mThumbnailGenerator.initView(this, mHandler, mIsBookLife, !mIsImportBook, mThumbnailGeneratorListener);
        mThumbnailGenerator.setData(mBookHtmlRoot, mShowPageList, mPreviewList);
        startGenerateThumbnail();
    }

    /**
     * Stops any run in progress and starts again from the list key of the current pager index.
     */
    private void startGenerateThumbnail() {
        if (mThumbnailGenerator != null) {
            mThumbnailGenerator.generateStop();
            mThumbnailGenerator.generateStart(getRealPreviewDataPosition(mCurrentPosition));
        }
    }

    private void stopGenerateThumbnail() {
        if (mThumbnailGenerator != null) {
            mThumbnailGenerator.generateStop();
        }
    }

    /**
     * Picks the opening page in priority order: the page number from the intent, then the first
     * page of the intent chapter, then the last-read page. The chosen 1-based key becomes a pager
     * index. With 11 keys (10 pages plus the end page) and key 3, the index is 2 left to right and
     * 11 - 3 = 8 right to left. When nothing is found, it opens at the first page's index.
     */
    protected void initFirstShowPage() {
        int realPosition = -1;

        if (mPageNo >= 0) {
            realPosition = getListKeyByPageNo(String.valueOf(mPageNo));
        }

        if (realPosition < 0) {
            if (mChapter > 0) {
                realPosition = getListKeyByChapter(String.valueOf(mChapter));
            }
        }

        if (realPosition < 0) {
            int pageNo = BookLogic.getInstance().getLastReadPage(mBookId);
            if (pageNo >= 0) {
                realPosition = getListKeyByPageNo(String.valueOf(pageNo));
            } else {
                realPosition = -1;
            }
        }

        if (realPosition != -1) {
            mCurrentPosition = realPosition - 1;

            if (mIsReverse) {
                mCurrentPosition = mShowPageList.size() - realPosition;
            }
        } else {
            if (mIsReverse) {
                mCurrentPosition = mPreviewPagerAdapter.getCount() - 1;
            } else {
                mCurrentPosition = 0;
            }
        }
    }

    /**
     * Chooses the book folder, either the collected path or the extract directory, and refuses to
     * open it when the META-INF folder is missing. A parse failure shows the book error dialog;
     * success records the content root, the page direction and, for book-life books, the content
     * image list.
     */
    protected boolean initEpub() {
        boolean result = true;

        if (mIsCollected && mCollectedPath != null && !mCollectedPath.equals("")) {
            mWorkingDirectory = mCollectedPath;
        } else {
            mWorkingDirectory = getBookExtractDirPath(mBookId, false);
        }

        if (!checkBookFolderExists()) {
            openBookFolderNotFoundDialog();
            result = false;
        }

        if (result) {
            mEPubParser = new EPubParser(mWorkingDirectory);
            if (!mEPubParser.parse(mIsBookLife)) {
                openBookErrorMsg();
                result = false;
            } else {
                mBookHtmlRoot = mEPubParser.getContentPath();
                mIsReverse = mEPubParser.getDirection().equals("rtl");
                if (mIsBookLife) {
                    mBookLifeContentImageList = mEPubParser.getContentImageList();
                }
            }
        }

        return result;
    }

    private void initPreviewPager() {
        // The adapter is told the direction through !mIsReverse, so in right-to-left books index 0
        // is the end page and the last index is page one.
        mPreviewPagerAdapter = new PreviewSlidePagerAdapter(getSupportFragmentManager(), this, mPreviewList, !mIsReverse);
        mPreviewPagerAdapter.setItemBackgroungColor(Color.BLACK);
        mPreviewPagerAdapter.openExtendView();
        // Turns off the pager's own state saving, so a recreated pager does not restore a stale
        // position over the one chosen by initFirstShowPage.
        mPreviewPager.setSaveEnabled(false);
        mPreviewPager.setAdapter(mPreviewPagerAdapter);
        // Bridges the touch flags to the pager: scrolling and leaving the page to each side are
        // allowed only while the matching flag is true.
        mPreviewPager.setPDFViewPagerListener(new PDFViewPager.PDFViewPagerListener() {
            @Override
            public boolean filterOnTouch() {
                return false;
            }

            @Override
            public boolean pagerCanScroll() {
                return mPreviewPagerTouch;
            }

            @Override
            public boolean isOnRightSide() {
                return mPreviewPagerRightTouch;
            }

            @Override
            public boolean isOnLeftSide() {
                return mPreviewPagerLeftTouch;
            }
        });
        mPreviewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // offset holds the last positive pixel offset of the current gesture, count the number
            // of scroll callbacks seen with no offset, and lastSettingPosition the pager index
            // when the last gesture began.
            private int offset = 0;
            private int lastSettingPosition = -1;

            private int count = 0;

            // Runs on every page selection. It records the new pager index and page number, builds
            // the finish view near the end, and either loads the page into the render view or, for
            // the end page, lets the pager move freely.
            @Override
            public void onPageSelected(int position) {
                hideBookMark();
                mIsChangePageFromOther = false;

                int readerPosition = getRealPreviewDataPosition(position);

                int pageNo = 0;
                if (mShowPageList.containsKey(String.valueOf(readerPosition))) {
                    if (mShowPageList.get(String.valueOf(readerPosition)) != null) {
                        pageNo = Integer.parseInt(mShowPageList.get(String.valueOf(readerPosition)).getPageNo());
                    }
                }
                mCurrentPageNo = pageNo;
                mCurrentPosition = position;
                // With 11 previews, readerPosition 11 (the sentinel key) is the only value above
                // 10, so only the end page counts as the last page.
                mIsLastPage = readerPosition > mPreviewList.size() - 1;
                // Reaching the last real page or the end page builds the finish view for this kind
                // of book and attaches it to the end-page fragment in advance.
                if (readerPosition >= mPreviewList.size() - 1) {
                    if (mIsArticle) {
                        showArticleFinishView();
                    } else if (mIsRecommendBook || mIsEDMBook) {
                        showRecommendFinishView();
                    } else {
                        showBookReadFinishView();
                    }
                }

                // The end page has no HTML, so all pager touch directions are enabled and the web
                // view's zoom is reset.
                if (pageNo == -1) {
                    setPreviewPagerTouch(true);
                    setPreviewPagerRightTouch(true);
                    setPreviewPagerLeftTouch(true);
                    mRenderView.setWebViewScaleToDefault();
                } else {
                    // When the previous gesture started on the end page and the render view still
                    // holds a finished page, it only re-hides the preview after 500 ms instead of
                    // reloading the HTML.
                    if (getRealPreviewDataPosition(lastSettingPosition) == mShowPageList.size() && mRenderView.getIsPageFinished()) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshPreviewDisplay();
                            }
                        }, 500);
                    } else {
                        loadPage();
                    }
                }

                removeTurePageTips();
                closeHeaderBar();
            }

            // Records that the pager actually moved (any positive pixel offset) and counts
            // callbacks that reported no offset at all.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (positionOffsetPixels > 0) {
                    mIsScrolled = true;
                    offset = positionOffsetPixels;
                }

                if (offset == 0) {
                    count++;
                }
            }

            // Pauses thumbnail work while the pager moves and restarts it 500 ms after it settles.
            // It shows the preview image during motion and hides it again once the settled page
            // has finished loading, and it detects a pull past the first page.
            @Override
            public void onPageScrollStateChanged(int state) {
                mPreviewCurrentScollState = state;

                if (state != ViewPager.SCROLL_STATE_IDLE) {
                    stopGenerateThumbnail();
                    lastSettingPosition = mCurrentPosition;
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mPreviewCurrentScollState == ViewPager.SCROLL_STATE_IDLE) {
                                startGenerateThumbnail();
                            }
                        }
                    }, 500);
                }

                // The preview is hidden on idle only if the page index did not change during the
                // gesture and the render view has finished. Otherwise onPageSelected's load takes
                // care of hiding it later.
                PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(mCurrentPosition);
                if (fragment != null) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        if (!mRenderView.isHtmlLoading() && mRenderView.getIsPageFinished() && lastSettingPosition == mCurrentPosition) {
                            setPreviewPageHidden(fragment);
                        }
                    } else {
                        hideBookMark();
                        setPreviewPageShow(fragment);
                    }
                }

                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // do nothing
                } else {
                    // A gesture with at most two zero-offset callbacks and no movement counts as
                    // nothing and resets the tracking. For example, a tap that only reports
                    // settling is ignored.
                    if (!(count > 2 || offset != 0)) {
                        mIsScrolled = false;
                        offset = 0;
                        count = 0;
                        return;
                    }
                    // A gesture that produced several zero-offset callbacks without moving is a
                    // pull against the first page. Unless a gallery or menu jump caused it, the
                    // top-of-book toast is shown at index 0, or at the last index for
                    // right-to-left books.
                    if (!mIsScrolled) {
                        if (offset == 0) {
                            if (!mIsChangePageFromOther) {
                                if (mIsReverse) {
                                    if (mCurrentPosition == mPreviewPagerAdapter.getCount() - 1) {
                                        showTopOfPageDialog();
                                    }
                                } else {
                                    if (mCurrentPosition == 0) {
                                        showTopOfPageDialog();
                                    }
                                }
                            }
                        }
                    }

                    mIsScrolled = false;
                    offset = 0;
                }
            }
        });
    }

    /**
     * Reads mBookInfo without a null check; initReader calls it only for imported books whose tips
     * have not yet been shown.
     */
    protected void checkIsShowEditTips() {
        // 依照DB決定是否顯示是否請註記提示
        mIsShowEditTips = !mBookInfo.getIsWarning();
    }

    /**
     * Called with true when either button of the edit-tips dialog is pressed, unless mIsNeverOpen
     * is set.
     */
    protected void updateIsShowEditTips(boolean isShowed){
        String userId = SystemManager.getInstance().getCurrentUser();
        // 提示闔上後於資料庫更新flag
        BookDBManager.getInst().updateBookDownloadedIsWarning(userId, mBookId, isShowed);
    }

    /**
     * Opens the book info panel with an edit-tips dialog on top, for imported books only. The
     * dialog field is never cleared in this file, so after the first dialog the guard keeps it
     * from appearing again during this activity. The left button also pops the menu and releases
     * its loader; the right button leaves the menu open for editing.
     */
    protected synchronized void showBookInfoEditTips() {
        if (mIsImportBook && mIsShowEditTips) {
            // 防呆
            if( mEditTipsDialog != null )  return;

            showQuickMenu(true);
            mEditTipsDialog = new CustomAlertDialogBuilder(this,
                    R.style.ShelfBookInfoDialog,
                    getString(R.string.book_info_edit_tips_msg),
                    getString(R.string.book_info_edit_tips_write_later),
                    getString(R.string.book_info_edit_tips_write_now),
                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                        @Override
                        public void onLeftBtnOnClick() {
                            //註記等等再說
                            if( !mIsNeverOpen ){
                                updateIsShowEditTips(true);
                            }
                            mEditTipsDialog.dismiss();
                            // close fragment view
                            getSupportFragmentManager().popBackStack();
                            if( mQuickMenuFragment != null ){
                                mQuickMenuFragment.destroyLoader();
                            }
                            mQuickMenuFragment = null;
                        }

                        @Override
                        public void onRightBtnOnClick() {
                            // 現在就寫註記
                            if( !mIsNeverOpen ){
                                updateIsShowEditTips(true);
                            }
                            mEditTipsDialog.dismiss();
                        }
                    });
            mEditTipsDialog.setCancelable(false);
            mEditTipsDialog.show();

            mIsShowEditTips = false;
        }
    }

    /**
     * A non-zero start index moves the pager, which fires onPageSelected and starts the load
     * there. Index 0 is already selected, so no selection event fires and the load is started
     * directly.
     */
    protected void startLoadFirstPage() {
        if (mCurrentPosition != 0) {
            mPreviewPager.setCurrentItem(mCurrentPosition, false);
        } else {
            loadPage();
        }
    }

    /**
     * Converts a pager index into a 1-based list key and undoes right-to-left mirroring. With a
     * count of 11, index 0 gives key 1 left to right and key (10 - 0) + 1 = 11 (the end page)
     * right to left.
     */
    private int getRealPreviewDataPosition(int currentPosition) {
        currentPosition = mIsReverse ? (mPreviewPagerAdapter.getCount() - 1) - currentPosition : currentPosition;
        return currentPosition + 1;
    }

    /**
     * Chooses the preview image for a page number. Book-life books use content image page-1, or an
     * empty string when it is out of range. Other books prefer a downloaded file named by the
     * zero-padded number, so page 7 becomes "007" in the working directory. Otherwise the path is
     * "page_7.png" under the content root.
     */
    private String getPreviewImgPath(String pageNo) {
        String result = "";

        int pageNoInt = Integer.parseInt(pageNo);

        if (mIsBookLife) {
            pageNoInt = pageNoInt - 1;
            int size = mBookLifeContentImageList.size();
            if (pageNoInt >= 0 && pageNoInt < size) {
                result = mBookHtmlRoot + mBookLifeContentImageList.get(pageNoInt);
            }
        } else {
            if (checkServerImgExist(pageNoInt)) {
                String serverPagePrefix = String.format("%03d", pageNoInt);
                result = mWorkingDirectory + "/" + serverPagePrefix;
            } else {
                result = mBookHtmlRoot + (mPageImgDir + pageNo + ".png");
            }
        }

        return result;
    }

    /**
     * Checks for the three-digit file that getPreviewImgPath would use, for example workingDir/012
     * for page 12.
     */
    private boolean checkServerImgExist(int pageNo) {
        String serverPagePrefix = String.format("%03d", pageNo);
        String serverPageImg = mWorkingDirectory + "/" + serverPagePrefix;
        File serverPageImgFile = new File(serverPageImg);
        if (serverPageImgFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first 1-based key whose page number equals the given string, or -1. The loop
     * starts at 0, which is never a key, and goes up to size inclusive. For example, looking up
     * "15" in an EDM list starting at page 12 returns key 4.
     */
    protected int getListKeyByPageNo(String pageNo) {
        int readIndex = -1;

        for (int i = 0; i <= mShowPageList.size(); i++) {
            String pageNoTmp = String.valueOf(i);
            if (mShowPageList.containsKey(pageNoTmp)) {
                if (mShowPageList.get(pageNoTmp).getPageNo() != null) {
                    if (mShowPageList.get(pageNoTmp).getPageNo().equals(pageNo)) {
                        readIndex = i;
                        break;
                    }
                }
            }
        }

        return readIndex;
    }

    /**
     * Returns the key of the first page whose chapter equals the given string, so opening by
     * chapter lands on that chapter's first shown page. It returns -1 when no page matches.
     */
    protected int getListKeyByChapter(String chapterNo) {
        int readIndex = -1;

        for (int i = 0; i <= mShowPageList.size(); i++) {
            String pageNoTmp = String.valueOf(i);
            if (mShowPageList.containsKey(pageNoTmp)) {
                if (mShowPageList.get(pageNoTmp).getChapter() != null) {
                    if (mShowPageList.get(pageNoTmp).getChapter().equals(chapterNo)) {
                        readIndex = i;
                        break;
                    }
                }
            }
        }

        return readIndex;
    }

    /**
     * After 500 ms, hides the current page's preview image so the live page shows, provided the
     * pager is idle, not scrolled and no HTML is loading. Both neighbours get their images made
     * visible and fitted, so a swipe shows previews instead of blank pages.
     */
    private void refreshPreviewDisplay() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int page = mCurrentPosition;

                if (page >= 0) {
                    PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(page);

                    if (fragment != null) {
                        if (mPreviewCurrentScollState == ViewPager.SCROLL_STATE_IDLE) {
                            if (!mIsScrolled && !mRenderView.isHtmlLoading()) {
                                setPreviewPageHidden(fragment);
                            }
                        }
                    }

                    PreviewSlidePageFragment neighbourFragment = null;

                    int pagePre = page - 1;
                    if (pagePre >= 0) {
                        neighbourFragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(pagePre);
                        if (neighbourFragment != null) {
                            neighbourFragment.getImageView().setVisibility(View.VISIBLE);
                            neighbourFragment.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    }

                    int pageNext = page + 1;
                    if (pageNext < getTotalPage()) {
                        neighbourFragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(pageNext);
                        if (neighbourFragment != null) {
                            neighbourFragment.getImageView().setVisibility(View.VISIBLE);
                            neighbourFragment.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    }
                }
            }
        }, 500);
    }

    /**
     * Includes the end-page sentinel, so the highest valid pager index is getTotalPage() - 1.
     */
    private int getTotalPage() {
        return mShowPageList.size();
    }

    /**
     * Reveals the live page under the fragment. It hides the fragment's image and loading view and
     * routes the fragment's touches to the render view's WebView. It also decides, on each touch,
     * whether the pager may turn the page, and shows the bookmark on real pages.
     */
    private void setPreviewPageHidden(PreviewSlidePageFragment fragment) {
        fragment.getImageView().setVisibility(View.INVISIBLE);
        fragment.getLoadingView().setVisibility(View.INVISIBLE);
        fragment.getExtendView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A single-finger touch-up is forwarded as a tap to the render view. If at least
                // 600 ms have passed since the previous tap, thumbnail generation is rescheduled
                // for 500 ms later; every other event stops it.
                if (event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_UP) {
                    long delta = event.getEventTime() - mLastTouchUpTime;
                    if (delta > 600) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mPreviewCurrentScollState == ViewPager.SCROLL_STATE_IDLE) {
                                    startGenerateThumbnail();
                                }
                            }
                        }, 500);
                    }
                    mRenderView.sendOnTouchUp(event);
                    mLastTouchUpTime = event.getEventTime();
                } else {
                    stopGenerateThumbnail();
                }

                // With two or more fingers the gesture is a zoom, so the pager is locked in every
                // direction and the event goes to the WebView alone.
                if (event.getPointerCount() > 1) {
                    setPreviewPagerTouch(false);
                    setPreviewPagerRightTouch(false);
                    setPreviewPagerLeftTouch(false);
                    mRenderView.getWebView().onTouchEvent(event);
                } else {
                    mRenderView.getWebView().onTouchEvent(event);
                    // A single finger may turn the page only when the render view allows page
                    // changes and the page cannot scroll further sideways. Each direction is then
                    // unlocked only at its scroll end. For example, at the left end only leaving
                    // to the left is allowed.
                    if (mRenderView.isCanChangePage() && !(mRenderView.getIsWebOnTouchScrollCanLeft() || mRenderView.getIsWebOnTouchScrollCanRight())) {
                        if (mRenderView.isWebViewScrollLeftEndPosition() || mRenderView.isWebViewScrollRightEndPosition()) {
                            setPreviewPagerTouch(true);
                        } else {
                            setPreviewPagerTouch(false);
                        }
                        if (mRenderView.isWebViewScrollLeftEndPosition()) {
                            setPreviewPagerLeftTouch(true);
                        } else {
                            setPreviewPagerLeftTouch(false);
                        }

                        if (mRenderView.isWebViewScrollRightEndPosition()) {
                            setPreviewPagerRightTouch(true);
                        } else {
                            setPreviewPagerRightTouch(false);
                        }
                    } else {
                        setPreviewPagerTouch(false);
                        setPreviewPagerRightTouch(false);
                        setPreviewPagerLeftTouch(false);
                    }
                }

                // Returns true, so the fragment consumes the event and the WebView only sees it
                // through the explicit forwarding above.
                return true;
            }
        });

        // The end page has page number -1 and never shows the bookmark icon.
        if (mCurrentPageNo >= 0) {
            showBookMark();
        }
    }

    /**
     * Posted so it can be called from the load thread; the loading view is reset to its initial
     * state before it is shown.
     */
    private void setPreviewPageShow(PreviewSlidePageFragment fragment) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.getImageView().setVisibility(View.VISIBLE);

                fragment.getLoadingView().setReaderLoadingStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
                fragment.getLoadingView().setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posted because loadPageThread calls it from the executor thread; the fragment lookup also
     * happens on the main thread.
     */
    private void showPreviewPage(int position) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(position);
                if (fragment != null) {
                    setPreviewPageShow(fragment);
                }
            }
        });
    }

    /**
     * Posted for the same reason as showPreviewPage; used when a gallery or menu closes without a
     * page change.
     */
    private void hidePreviewPage(int position) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(position);
                if (fragment != null) {
                    setPreviewPageHidden(fragment);
                }
            }
        });
    }

    public void setPreviewPagerTouch(boolean isTouchable) {
        this.mPreviewPagerTouch = isTouchable;
    }

    public void setPreviewPagerRightTouch(boolean isTouchable) {
        this.mPreviewPagerRightTouch = isTouchable;
    }

    public void setPreviewPagerLeftTouch(boolean isTouchable) {
        this.mPreviewPagerLeftTouch = isTouchable;
    }

    /**
     * Jumps to a book page number chosen in the gallery or quick menu. Asking for the page already
     * shown only reveals the live page again. Otherwise the pager is moved with animation, and
     * onPageSelected then loads the page.
     */
    protected void loadPage(final String pageNo) {
        if (pageNo.equals(String.valueOf(mCurrentPageNo))) {
            mIsChangePageFromOther = false;
            hidePreviewPage(mCurrentPosition);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Key to pager index: with 11 keys, key 3 gives index 2 left to right and 11 -
                    // 2 - 1 = 8 right to left.
                    int readIndex = getListKeyByPageNo(pageNo);

                    if (readIndex != -1) {
                        if (mShowPageList.containsKey(String.valueOf(readIndex))) {
                            int currentPosition = readIndex - 1;
                            currentPosition = mIsReverse ? mShowPageList.size() - currentPosition - 1 : currentPosition;
                            mPreviewPager.setCurrentItem(currentPosition, true);
                        } else {
                            if (mIsReverse) {
                                mPreviewPager.setCurrentItem(0, true);
                            } else {
                                mPreviewPager.setCurrentItem(mShowPageList.size() - 1, true);
                            }
                        }
                    } else {
                        if (mIsReverse) {
                            mPreviewPager.setCurrentItem(0, true);
                        } else {
                            mPreviewPager.setCurrentItem(mShowPageList.size() - 1, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Load job run on the single executor thread. It resolves the current pager index to a page,
     * then either renders the page's HTML or, when the page is not yet on disk, starts streaming
     * it. The download listener reloads the page once it arrives.
     */
    private class loadPageThread implements Runnable {
        @Override
        public void run() {
            // Both calls only post work, so they are allowed from this background thread.
            closeHeaderBar();
            showPreviewPage(mCurrentPosition);

            int position = getRealPreviewDataPosition(mCurrentPosition);

            if (mShowPageList.containsKey(String.valueOf(position))) {
                BookPageItem bookPageItem = mShowPageList.get(String.valueOf(position));
                int pageNo = Integer.parseInt(bookPageItem.getPageNo());

                // The sentinel end page has no HTML and is skipped.
                if (pageNo != -1) {
                    // set current html is loaded, means not ready, avoid click the touch item
                    mRenderView.setIsHtmlLoading(true);

                    // Chapter and page numbers are parsed from the item's strings; a non-numeric
                    // value throws on this worker thread.
                    int chapterNo = Integer.parseInt(bookPageItem.getChapter());

                    // Collected books count as fully downloaded; for others the download layer
                    // decides page by page.
                    if (checkIsPageDownloaded(mBookId, pageNo)) {
                        String filename = bookPageItem.getFilename();

                        float percentage = 0;
                        float currentPage = 0;
                        int totalPage = 0;
                        if (mIsReverse) {
                            currentPage = mPreviewPagerAdapter.getCount() - 1 - mCurrentPosition + 1;
                            totalPage = mShowPageList.size();
                        } else {
                            currentPage = mCurrentPosition + 1;
                            totalPage = mShowPageList.size();
                        }
                        // Progress ignores the end page in the denominator. With 11 keys, index 4
                        // left to right gives 5 / 10 = 0.5, and the last real page gives 10 / 10 =
                        // 1.0. Right to left, the current page is counted from the other end:
                        // count - 1 - index + 1.
                        percentage = currentPage / (totalPage * 1.0f - 1);
                        updateReadState(bookPageItem.getChapter(), bookPageItem.getPageNo(), percentage);

                        // Counts page loads within the current chapter; saveChapterReadEndLog
                        // writes this count as the page hit.
                        mChapterPageHit++;

                        // Entering a new chapter closes the reading log of the old chapter and
                        // restarts both reading timers.
                        if (mNowChapter > 0 && mNowChapter != chapterNo) {
                            saveChapterReadEndLog(mNowChapter);
                            startReadBookTime();
                            startReadChapterTime();
                        }

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeTurePageTips();
                            }
                        });

                        // mPrevChapter is only overwritten when the chapter actually changes, so
                        // onPageFinished can still see the change and stop audio.
                        int prevChapter = mNowChapter;
                        mNowChapter = chapterNo;
                        if (prevChapter != mNowChapter) {
                            mPrevChapter = prevChapter;
                        }

                        // Sound keeps playing only if the clip is playing and was started on this
                        // same file, so a reload of that page keeps playing.
                        boolean playSound = mAudioPlayer != null && mAudioPlayer.isPlaying() && mIsPlayingAudioFileName.equalsIgnoreCase(filename);
                        mRenderView.loadPage(mBookHtmlRoot, filename, playSound);
                    } else {
                        int prevChapter = mNowChapter;
                        mNowChapter = chapterNo;
                        if (prevChapter != mNowChapter) {
                            mPrevChapter = prevChapter;
                        }
                        // An undownloaded page starts the streaming call that fits the book type.
                        // The chapter bookkeeping is still updated, so the completion listener
                        // compares against the right chapter.
                        if (mIsEDMBook) {
                            startDownloadEDMChpater(chapterNo);
                        } else if (mIsArticle) {
                            startDownloadArticleChapter(chapterNo);
                        } else {
                            startDownloadPage(pageNo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing after onDestroy has shut the executor down, because execute would throw on a
     * shut-down executor. Clearing the queue first drops any older request that has not started,
     * so rapid swipes only load the latest page.
     */
    private void loadPage() {
        if (loadPageExecutor.isShutdown()) {
            return;
        }
        loadPageQueue.clear();
        loadPageExecutor.execute(new loadPageThread());
    }

    public void setIsShowBookMark(boolean isShow) {
        this.mIsShowBookMark = isShow;
    }

    public void setBookMarkOnLeftLocation(boolean onLeft) {
        this.mBookMarkOnLeftLocation = onLeft;
    }

    /**
     * Delayed 300 ms so the icon appears after the preview has been hidden.
     */
    public void showBookMark() {
        if (mIsShowBookMark) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMarkFrameLayout.setVisibility(View.VISIBLE);
                }
            }, 300);
        }
    }

    public void hideBookMark() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMarkFrameLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Chooses between the filled and empty drawables, using the mirrored pair when the icon sits
     * on the left.
     */
    public void refreshBookMarkImg(final boolean isExist) {
        if (mIsShowBookMark) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mBookMarkOnLeftLocation) {
                        mbookMarkImg.setBackgroundResource(isExist ? R.drawable.bookmark_done : R.drawable.bookmark_none);
                    } else {
                        mbookMarkImg.setBackgroundResource(isExist ? R.drawable.bookmark2_done : R.drawable.bookmark2_none);
                    }
                }
            });
        }
    }

    /**
     * Reuses one ImageView and removes it before re-adding, so repeated calls do not stack icons.
     * It is 39 x 36 dp, pinned right unless mBookMarkOnLeftLocation is set, and is only added when
     * bookmarks are shown.
     */
    public void setBookMarkImg() {
        if (mbookMarkImg != null) {
            markLayout.removeView(mbookMarkImg);
        }
        if (mbookMarkImg == null) {
            mbookMarkImg = new ImageView(this);
        }
        RelativeLayout.LayoutParams imgLp = new RelativeLayout.LayoutParams(SystemManager.getInstance().convertDpToPixel(39), SystemManager.getInstance().convertDpToPixel(36));
        if (!mBookMarkOnLeftLocation) {
            mbookMarkImg.setBackgroundResource(R.drawable.bookmark_none);
            imgLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            mbookMarkImg.setBackgroundResource(R.drawable.bookmark2_none);
        }

        if (mIsShowBookMark) {
            markLayout.addView(mbookMarkImg, imgLp);
        }
        mbookMarkImg.setOnClickListener(mBookMarkImgBtnClick);
    }

    /**
     * Adds or removes the bookmark on the current page, then reads the database again to redraw
     * the icon, so the icon reflects what was actually stored.
     */
    private void toggleBookMark() {
        // add or delete bookmark
        updateBookMark();
        // refresh display
        checkBookMark();

        // store log
        BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK, BookLogManager.MyDocSubType.BOOKMARK_TOOL, true);
    }

    protected ReaderLoadingView progressView;
    /**
     * Created on the main thread in onCreate, so the no-argument constructor binds it to the main
     * looper. It handles no messages and is used only to post runnables.
     */
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Builds the full-screen loading overlay. Its back button finishes the activity. Its timeout
     * and failure buttons reset progress and retry the same path init takes: open the reader,
     * reload the page, or start streaming again when the metadata is still missing.
     */
    public void initReaderLoadingView() {
        loadingView = new ReaderLoadingView(this);
        loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.WHITE);
        loadingView.setReaderLoadingStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
        loadingView.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {
            @Override
            public void press(ReaderLoadingView.ReaderLoadingViewType type) {
                switch (type) {
                    case PRESS_BACK:
                        finish();
                        break;
                    case PRESS_TIMEOUT:
                    case PRESS_FAIL: {
                        if (loadingView != null) {
                            loadingView.setProgress(0);
                        }

                        setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);

                        if (checkIsMetaReady()) {
                            if (!mIsStartInitReader) {
                                initReader();
                            } else {
                                loadPage();
                            }
                        } else {
                            startDownloadAllPage();
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Removal is delayed 500 ms so the first rendered page has time to draw before the overlay
     * disappears.
     */
    private void closeReaderLoading() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popLayout.removeView(loadingView);
            }
        }, 500);
    }

    /**
     * Posted, and it checks indexOfChild first, so repeated calls never add the overlay twice.
     */
    private void showLoadingView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (popLayout.indexOfChild(loadingView) == -1) {
                    popLayout.addView(loadingView);
                }
            }
        });
    }

    /**
     * Entering the loading state starts the fake progress timer on this view. Making it the
     * progressView also stops any timer tied to an earlier view.
     */
    private void setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus status) {
        loadingView.setReaderLoadingStatus(status);
        if (status == ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadingView.stopLoadingAnimation();
                }
            });
            progressView = loadingView;
            downloadingProgress(progressView);
        }
    }

    /**
     * Advances the bar by 1 every 150 ms until it reaches 70, stopping early if progressView
     * changes. From 20 it takes 50 ticks, about 7.5 s. Real download events can still push the bar
     * past this value.
     */
    private void downloadingProgress(final ReaderLoadingView loadingv){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if( loadingv != null ){
                    int temp = loadingv.getProgress() + 1;
                    if( temp <= ( 100 * 0.7 ) ){
                        loadingv.setProgress(temp);
                    }

                    if( progressView == loadingv && loadingv.getProgress() < ( 100 * 0.7 ) ){
                        downloadingProgress(loadingv);
                    }
                }
            }
        },100 + 50);
    }


    /**
     * A timeout shows the timed-out state and any other error the failure state; the overlay is
     * re-added in case it was already removed.
     */
    private void showLoadingError(DownloadLogic.DownloadErrorType type) {
        setLoadingViewStatus((type == DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT) ? ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_TIMED_OUT : ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_FAIL);
        showLoadingView();
    }

    /**
     * Otto subscriber; it only receives events between onResume and onPause. Events for other
     * books are ignored.
     */
    @Subscribe
    public void downloadProgressChanged(final DownloadTaskProgressEvent event) {
        if (loadingView != null) {
            if (event != null) {
                try {
                    if (mBookId.equals(event.getBookId())) {
                        int percentage = 0;
                        // Metadata (chapter 0) fills 0 to 20 percent and chapter content fills 70
                        // to 100 percent. For example, 50 percent of the metadata gives 10, and 50
                        // percent of a chapter gives 85.
                        if (event.getChapter() == 0) {
                            percentage = (int) (event.getPercentage() * 0.2); // 0 - 20%
                        } else {
                            percentage = (int) (event.getPercentage() * 0.3) + 70; //70% - 100%
                        }

                        if (event != null) {
                            final int finalPercentage = percentage;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadingView != null) {
                                        try {
                                            // Progress only moves forward, so a late low value
                                            // never rolls back the timer-driven bar.
                                            if( progressView != null && progressView.getProgress() < finalPercentage ){
                                                progressView.setProgress(finalPercentage);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the e-paper tap zones while the tool bar is open and hides them again when it closes.
     */
    @Subscribe
    public void onReaderToolViewShow(final ReaderToolViewShowEvent event) {
        if (event.show) {
            mPageLeftIv.setAlpha(1f);
            mPageRightIv.setAlpha(1f);
        } else {
            mPageLeftIv.setAlpha(0f);
            mPageRightIv.setAlpha(0f);
        }
    }

    /**
     * Collected books are always ready. For others the download layer is asked until it first
     * reports true, and that result is cached.
     */
    public boolean checkIsMetaReady() {
        if (mIsCollected) {
            mIsMetaReady = true;
        }
        if (!mIsMetaReady) {
            mIsMetaReady = bookMetaIsFinish(mBookId);
        }

        return mIsMetaReady;
    }

    /**
     * Returns the page numbers of the chapter's first and last rows, for example [12, 18]. It
     * returns null when the cursor is null, and [0, 0] when the chapter has no rows.
     */
    protected int[] getEDMReadRange(int chapter) {
        int readRange[] = null;
        Cursor cursor = BookDBManager.getInst().getChapterAllItemNoMask(mBookId, chapter);
        if (cursor != null) {
            readRange = new int[2];
            if (cursor.moveToFirst()) {
                try {
                    int pageNoIndex = cursor.getColumnIndexOrThrow("pageNo");
                    readRange[0] = cursor.getInt(pageNoIndex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (cursor.moveToLast()) {
                try {
                    int pageNoIndex = cursor.getColumnIndexOrThrow("pageNo");
                    readRange[1] = cursor.getInt(pageNoIndex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cursor.close();
        }
        return readRange;
    }

    /**
     * Same range lookup as for EDM chapters, used when an article chapter is filtered.
     */
    protected int[] getArticleReadRange(int chapter) {
        int readRange[] = null;
        Cursor cursor = BookDBManager.getInst().getChapterAllItemNoMask(mBookId, chapter);
        if (cursor != null) {
            readRange = new int[2];
            if (cursor.moveToFirst()) {
                try {
                    int pageNoIndex = cursor.getColumnIndexOrThrow("pageNo");
                    readRange[0] = cursor.getInt(pageNoIndex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (cursor.moveToLast()) {
                try {
                    int pageNoIndex = cursor.getColumnIndexOrThrow("pageNo");
                    readRange[1] = cursor.getInt(pageNoIndex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cursor.close();
        }
        return readRange;
    }

    protected ArrayList<Integer> getTrialReadPageList(String bookId) {
        return BookLogic.getInstance().getBookLimitationCanReadListByPage(bookId);
    }

    protected boolean bookMetaIsFinish(String bookId) {
        return DownloadLogic.getInstance().bookMetaIsFinish(bookId);
    }

    protected boolean checkIsChapterDownloaded(String bookId, int chapterNo) {
        return DownloadLogic.getInstance().isChapterDownloaded(bookId, chapterNo);
    }

    /**
     * Collected books are always treated as downloaded, so no streaming is ever started for them.
     */
    protected boolean checkIsPageDownloaded(String bookId, int pageNo) {
        if (mIsCollected) {
            return true;
        } else {
            return DownloadLogic.getInstance().isPageDownloaded(bookId, pageNo);
        }
    }

    /**
     * In touch layout 1 the first tap on a thumbnail selects it, and a second tap on the selected
     * one opens it and closes the gallery. Other layouts just close the gallery and reveal the
     * current page. Taps are ignored while a close is running.
     */
    protected AdapterView.OnItemClickListener mOnGalleryItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mIsGalleryViewCloseing) {
                return;
            }

            // The item id of the catalog row is used directly as the book page number for
            // loadPage.
            int row = (int) mGalleryView.getChapterBrowser().getAdapter().getItemId(position);
            ChapterGalleryAdapter chapterGalleryAdapter = ((ChapterGalleryAdapter) mGalleryView.getChapterBrowser().getAdapter());

            if (chapterGalleryAdapter.getTouchLayout() == 1) {
                int selectedRow = (int) mGalleryView.getChapterBrowser().getSelectedItemId();
                if (selectedRow == row) {
                    int pageNo = row;
                    mIsChangePageFromOther = true;
                    loadPage(String.valueOf(pageNo));
                    closeGalleryView(chapterGalleryAdapter.getTouchLayout());
                } else {
                    chapterGalleryAdapter.setSelected(row);
                }
            } else {
                hidePreviewPage(mCurrentPosition);
                closeGalleryView(chapterGalleryAdapter.getTouchLayout());
            }
        }
    };

    /**
     * Guests get a login toast and experience accounts an explanatory toast; only signed-in users
     * change bookmarks. Adding copies the current preview image into the bookmark folder under a
     * millisecond timestamp name; removing deletes both the file and the record.
     */
    protected void updateBookMark() {
        if (!PersonalLogic.getInstance().isLogin()) {
            Toast.makeText(this, getString(R.string.slide_menu_plz_login), Toast.LENGTH_SHORT).show();
        } else if (PersonalLogic.getInstance().isExperience()) {
            showToast(getResources().getString(R.string.experience_toast_no_favorite));
        } else {
            boolean isExist = BookLogic.getInstance().checkBookMarkExistByPage(mBookId, mCurrentPageNo);
            String userId = SystemManager.getInstance().getCurrentUser();
            if (!isExist) {
                String picFileName = System.currentTimeMillis() + "";
                String picFilePath = BookManager.getInstance().getPersonalBookMarkDir() + picFileName;
                String sourceFilePath = getPreviewImgPath(String.valueOf(mCurrentPageNo));
                FileUtil.copyFileFast(sourceFilePath, picFilePath);
                BookLogic.getInstance().insertBookMark(userId, mBookId, mNowChapter, mCurrentPageNo, picFileName);
            } else {
                BookLogic.getInstance().deleteBookMarkFileByPage(mBookId, mNowChapter, mCurrentPageNo);
                BookLogic.getInstance().deleteCurrentUserBookmarkByPage(mBookId, mNowChapter, mCurrentPageNo);
            }

            // store log
            BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK, BookLogManager.MyDocSubType.BOOKMARK_MARK, true);
        }
    }

    /**
     * Queries the database for the current page and redraws the icon to match; the tool bar also
     * calls this to read the state.
     */
    protected boolean checkBookMark() {
        boolean isExist = BookLogic.getInstance().checkBookMarkExistByPage(mBookId, mCurrentPageNo);
        refreshBookMark(isExist);
        return isExist;
    }

    protected void refreshBookMark(boolean isExist) {
        refreshBookMarkImg(isExist);
    }

    /**
     * Trial chapter streaming for EDM books; the shelf type from the intent is passed to the
     * download layer.
     */
    protected void startDownloadEDMChpater(int chapterNo) {
        String userId = SystemManager.getInstance().getCurrentUser();
        DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(userId, mBookId, chapterNo, mBookLogShelfType);
    }

    protected void startDownloadArticleChapter(int chapterNo) {
        String userId = SystemManager.getInstance().getCurrentUser();
        DownloadLogic.getInstance().startOnlyChapterStreaming(userId, mBookId, chapterNo, mBookLogShelfType);
    }

    /**
     * Full chapter streaming, used after a render error has removed the damaged chapter.
     */
    protected void startDownloadChapter(int chapterNo) {
        String userId = SystemManager.getInstance().getCurrentUser();
        DownloadLogic.getInstance().startChapterStreaming(userId, mBookId, chapterNo, mBookLogShelfType);
    }

    protected void startDownloadPage(int pageNo) {
        String userId = SystemManager.getInstance().getCurrentUser();
        DownloadLogic.getInstance().startPageStreaming(userId, mBookId, pageNo, mBookLogShelfType);
    }


    protected String getBookExtractDirPath(String bookId, boolean isInit) {
        return BookManager.getInstance().getBookExtractDirPath(bookId, isInit);
    }

    /**
     * Imported and book-life books fetch the list with the last flag false, the same rule the
     * catalog loader uses.
     */
    protected Map<String, BookPageItem> getBookPageList(String bookId) {
        return BookLogic.getInstance().getBookPageList(bookId, (!mIsImportBook && !mIsBookLife));
    }

    protected Map<String, BookChapterItem> getBookChapterInfo(String bookId) {
        return BookLogic.getInstance().getBookChapterInfo(bookId);
    }

    /**
     * Articles and recommended books get no top-of-book toast.
     */
    protected void showTopOfPageDialog() {
        if (!mIsArticle && !mIsRecommendBook) {
            Toast.makeText(this, "已經是頁首", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Collected books never update the last-read position or progress.
     */
    protected void updateReadState(String chapterNo, String pageNo, float percent) {
        if (mIsCollected) {
            return;
        }

        BookLogic.getInstance().updateBookLastReadTimeByPage(mBookId, chapterNo, pageNo, percent);
    }

    private void openBookErrorMsg() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String userId = SystemManager.getInstance().getCurrentUser();
                BookLogic.getInstance().openBookErrorDialog(NewEPub3ReaderActivity.this, userId, mBookId, mNowChapter, 6, BookLogic.BookErrorType.BookError);
            }
        });
    }

    private void openBookChapterError() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String userId = SystemManager.getInstance().getCurrentUser();
                BookLogic.getInstance().openBookErrorDialog(NewEPub3ReaderActivity.this, userId, mBookId, mNowChapter, 6, BookLogic.BookErrorType.ChapterError);
            }
        });
    }

    private View.OnClickListener mBookMarkImgBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleBookMark();
        }
    };

    /**
     * Builds the end-of-trial panel on the end page. Guests get a login prompt that opens the
     * login screen and closes the reader; signed-in users get a rental prompt that opens the
     * monthly package page when the network is up.
     */
    private void showRecommendFinishView() {
        View mRecommendFinishView = null;

        if (!PersonalLogic.getInstance().isLogin()) {
            mRecommendFinishView = new UnLoginView(NewEPub3ReaderActivity.this);
            final UnLoginView unLoginFinishView = ((UnLoginView) mRecommendFinishView);
            unLoginFinishView.setOnTouch();
            unLoginFinishView.setUnLoginFinishListener(new UnLoginView.UnLoginFinishListener() {
                @Override
                public void onClickButton(View view) {
                    Intent intent = new Intent();
                    intent.setClass(NewEPub3ReaderActivity.this, WebLoginActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing login screen instead of
                    // stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onTouch(View view) {

                }

                @Override
                public void onBackButtonPress() {
                    finish();
                }
            });
        } else {
            mRecommendFinishView = new UnRentView(NewEPub3ReaderActivity.this);
            final UnRentView unRentFinishView = ((UnRentView) mRecommendFinishView);
            unRentFinishView.setOnTouch();
            unRentFinishView.setUnRentListener(new UnRentView.UnRentListener() {
                @Override
                public void onClickButton(View view) {
                    if (SystemManager.checkNetWorkState(NewEPub3ReaderActivity.this)) {
                        // A fixed referrer query is passed with the package id, ending in this
                        // book's id.
                        String tmpReferer = "&utm_source=HamiBook&utm_medium=pageEnd&utm_campaign=Monthly&utm_content=";
                        tmpReferer += mBookId;
                        SystemManager.getInstance().addToMonthPkgURI(NewEPub3ReaderActivity.this, "PKG_10001", tmpReferer);
                        finish();
                    }
                }

                @Override
                public void onTouch(View view) {

                }

                @Override
                public void onBackButtonPress() {
                    finish();
                }
            });
        }

        final View mFinishView = mRecommendFinishView;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The end page's pager index: with 11 previews it is 10 left to right and 10 - 10
                // = 0 right to left. The panel height is the screen height converted from dp back
                // to pixels.
                int position = mPreviewList.size() - 1;
                position = mIsReverse ? ((mPreviewPagerAdapter.getCount() - 1) - position) : position;

                PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(position);
                if (fragment != null) {
                    fragment.addExtendChildView(mFinishView, SystemManager.getInstance().convertDpToPixel(mDeviceHeight));
                }
            }
        });
    }

    /**
     * Article picture and title from the intent, used as the picture and caption of a shared post.
     */
    protected String articlePic;
    protected String articleTitle;

    /**
     * Builds the end panel for articles. Its button reads DOWNLOAD until the book is on disk, then
     * READ. It also offers following, package links and sharing, and it is attached to the end
     * page like the other finish views.
     */
    private void showArticleFinishView() {
        final ArticleReadFinishViewV5 mFinishView = new ArticleReadFinishViewV5(this, mBookId);
        mFinishView.setOnTouch();
        mFinishView.setMessageStatus(mBookInfo.getIsDownloaded()
                ? ArticleReadFinishViewV5.ArticleReadFinishStatusV5.READ
                : ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD);
        mFinishView.setArticleReadFinishListener(new ArticleReadFinishViewV5.ArticleReadFinishListenerV5() {
            @Override
            public void onClickButton(View view, ArticleReadFinishViewV5.ArticleReadFinishStatusV5 status) {
                if (ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD == status) {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    DownloadLogic.getInstance().startDownloadByRecommendArticle(userId, mBookId, mBookLogShelfType);
                    Toast.makeText(NewEPub3ReaderActivity.this, "已將 " + mBookInfo.getBook_name() + "加入下載!", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // READ reopens this activity through its own intent, changed into a full
                    // reader at the current page, with the article, recommended and collected
                    // flags turned off and shelf type 6.
                    int position = getRealPreviewDataPosition(mCurrentPosition);
                    int pageNo = 0;
                    if (mShowPageList.containsKey(String.valueOf(position))) {
                        pageNo = Integer.valueOf(mShowPageList.get(String.valueOf(position)).getPageNo());
                    }
                    Intent intent = getIntent();
                    intent.putExtra("bookid", mBookId);
                    intent.putExtra("BookLogShelfType", 6);
                    intent.putExtra("workingDir", BookManager.getInstance().getBookExtractDirPath(mBookId, false));
                    intent.putExtra("pageNo", pageNo);
                    intent.putExtra("isCatalog", false);
                    intent.putExtra("isClassical", false);
                    intent.putExtra("isRecommenBook", false);
                    intent.putExtra("isCollected", false);
                    finish();
                    startActivity(intent);
                }
            }

            // Needs network. Books whose order type is not 1 open the store. For monthly books, a
            // mission token is required, and checkBooOrder chooses between an unfollow request,
            // whose ticket goes to deleteTicket, and a follow request, whose ticket goes to
            // orderTicket.
            @Override
            public void onTrack(String bookId) {
                if (SystemManager.checkNetWorkState(NewEPub3ReaderActivity.this)) {
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                    if (bookInfo.getOrderType() != 1) {
                        SystemManager.getInstance().gotoBookStore(NewEPub3ReaderActivity.this);
                    } else {
                        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                        if (token != null) {
                            String userId = SystemManager.getInstance().getCurrentUser();
                            OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(
                                    token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(),
                                    "0",
                                    bookInfo.getBook_ISBN(), bookId,
                                    bookInfo.getBookPackageId(), userId, bookInfo.getBook_name());
                            if (BookLogic.getInstance().checkBooOrder("0", bookInfo.getBook_ISBN())) {
                                BookLogic.getInstance().buyOrJoinOrSubscribe(NewEPub3ReaderActivity.this, orderBookNotificationParam, false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                    @Override
                                    public void onReceivedTicket(long ticket) {
                                        deleteTicket = ticket;
                                    }
                                });
                            } else {
                                BookLogic.getInstance().buyOrJoinOrSubscribe(NewEPub3ReaderActivity.this, orderBookNotificationParam, false, false, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                    @Override
                                    public void onReceivedTicket(long ticket) {
                                        orderTicket = ticket;
                                    }
                                });
                            }
                        }
                    }
                }
            }
            @Override
            public void onClickDownloadThisBook() {

            }

            @Override
            public void onClickGoNextChapter() {

            }

            @Override
            public void onClickList(String bookId, String listName) {

            }

            @Override
            public void onClickPackage(String packageId) {
                if (PersonalLogic.getInstance().isTrialUser()) {
                    BookLogic.getInstance().showJoinRentDlg(NewEPub3ReaderActivity.this, packageId);
                } else {
                    SystemManager.getInstance().gotoBookStore(NewEPub3ReaderActivity.this);
                }
            }

            @Override
            public void onTouch(View view) {

            }
        });

        // Sharing needs network and an initialized SDK. It logs the share click, asks for read
        // permissions, then opens the publish dialog, and mFBShareCallback logs a completed post.
        mFinishView.setArticleShareListener(new ArticleReadFinishViewV5.ArticleShareListener() {
            @Override
            public void onShare() {
                if (SystemManager.checkNetWorkState(NewEPub3ReaderActivity.this)) {
                    FBPublishData data = new FBPublishData();
                    data.setName(mBookInfo.getBook_name());
                    data.setCaption(articleTitle);                          //專欄取文章title
                    data.setDescription(mBookInfo.getDescription());
                    data.setLink(SystemManager.getInstance().getPublishBookURI(mBookInfo.getBook_id()));
                    data.setPictureUrl(articlePic);                         //文章封面
                    if (mBookInfo != null && mBookInfo.getBook_id() != null && mBookInfo.getBook_id().length() != 0) {
                        BookLogManager.getInstance().saveFBShareClickLog(mBookInfo.getBook_id());
                    }
                    if (KBFacebookSDK.getInstance().isInitialized()) {
                        LoginManager.getInstance().logInWithReadPermissions(NewEPub3ReaderActivity.this, Arrays.asList(new String[]{"public_profile", "email", "user_birthday", "user_about_me"}));
                        KBFacebookSDK.getInstance().publishDialog(data, mFBShareCallback);
                    }
                }
            }
        });

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int position = mPreviewList.size() - 1;
                position = mIsReverse ? ((mPreviewPagerAdapter.getCount() - 1) - position) : position;

                PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(position);
                if (fragment != null) {
                    fragment.addExtendChildView(mFinishView, SystemManager.getInstance().convertDpToPixel(mDeviceHeight));
                }
            }
        });
    }

    /**
     * Plain end panel for books; both its button and back press close the reader.
     */
    private void showBookReadFinishView() {
        final BookReadFinishView mFinishView = new BookReadFinishView(this);
        mFinishView.setOnTouch();
        mFinishView.setBookReadFinishListener(new BookReadFinishView.BookReadFinishListener() {
            @Override
            public void onClickButton(View view) {
                finish();
            }

            @Override
            public void onTouch(View view) {

            }

            @Override
            public void onBackButtonPress() {
                finish();
            }
        });

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int position = mPreviewList.size() - 1;
                position = mIsReverse ? ((mPreviewPagerAdapter.getCount() - 1) - position) : position;

                PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(position);
                if (fragment != null) {
                    fragment.addExtendChildView(mFinishView, SystemManager.getInstance().convertDpToPixel(mDeviceHeight));
                }
            }
        });
    }




    /**
     * Tool bar actions; many are empty because this reader does not offer them.
     */
    private ReaderToolViewV5.ReaderToolViewListener mReaderToolListener = new ReaderToolViewV5.ReaderToolViewListener() {
        @Override
        public void onClickBackBtn() {
            // Marks the reader closed and finishes 300 ms later so the tool bar's own feedback can
            // finish first.
            setReaderOpenedType("-1");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);
        }

        @Override
        public void onClickScreenshot() {

        }

        @Override
        public void onClickDraw() {

        }

        @Override
        public void onClickBookMark() {
            toggleBookMark();
        }

        @Override
        public void onClickQuickFlip() {
            showGalleryView();
        }

        @Override
        public void onClickBookInfo() {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showQuickMenu(false);
                }
            }, 100);
        }

        @Override
        public void onClickShare() {

        }

        // Maps the tool's format index to an edition key: 0 is PDF (key 5), 1 is EPUB (key 0), 2
        // is audio (key 6). A downloaded edition closes this reader and stores that edition's id
        // as the book to open next; state -2 offers a download with its size, or "0" when unknown;
        // anything else shows the downloading notice.
        @Override
        public void onClickFormatTool(int formatType, String formatName) {
            String bookId = "";
            if (formatType == 0) {
                if (mMultipleBookFromat.containsKey(5)) {
                    bookId = mMultipleBookFromat.get(5);
                }
            } else if (formatType == 1) {
                if (mMultipleBookFromat.containsKey(0)) {
                    bookId = mMultipleBookFromat.get(0);
                }
            } else if (formatType == 2) {
                if (mMultipleBookFromat.containsKey(6)) {
                    bookId = mMultipleBookFromat.get(6);
                }
            }

            if (bookId != null && !"".equals(bookId)) {
                BookInfo bookInfo = mMultipleBookInfo.get(bookId);

                if (bookInfo.getIsDownloaded()) {
                    finish();
                    UserPreferencesManager.getInstance().setReaderToOpenBook(bookId);
                } else if (bookInfo.getDownloadState() == -2) {
                    // show dialog to ask user to download
                    showDownloadBookDialog(bookId, formatName, bookInfo.getFileSize() != null ? bookInfo.getFileSize() : "0");
                } else {
                    // show downloading dialog
                    showDownloadBookDialog(null, null, null);
                }
            }
        }

        @Override
        public void onClickVerticalMode() {

        }

        @Override
        public boolean isBookMarkOn() {
            return checkBookMark();
        }

        @Override
        public boolean isRightDirection() {
            return false;   //epub3 false
        }

        @Override
        public void onClickDayNightMode(ReaderToolViewV5.ReaderColorMode readerColorMode) {

        }

        @Override
        public void onClickChangeTextSize(boolean isBig) {

        }

        @Override
        public boolean isCollected() {
            return false;
        }

        @Override
        public void onClickCollect() {

        }

        @Override
        public void onClickDirection() {

        }

        @Override
        public boolean isScaleRatioLock() {
            return false;
        }

        @Override
        public void onClickLockScaleRatio() {

        }

        @Override
        public void onClickResetScaleRatio() {

        }

        @Override
        public float getPDFCurrentScaleRatio() {
            return 0;
        }
    };

    private ReaderToolViewV5.ReaderToolViewDataProcessListener mReaderToolDataListener = new ReaderToolViewV5.ReaderToolViewDataProcessListener() {
        @Override
        public boolean isRecommendBook() {
            return mIsArticle;
        }

        @Override
        public boolean isImportBook() {
            return mIsImportBook;
        }

        @Override
        public boolean isBookChapterShelf() {
            return false;
        }

        // Order type 0 is reported to the tool as a bought book; a missing BookInfo reports false.
        @Override
        public boolean isBuyBook() {
            return mBookInfo != null && mBookInfo.getOrderType() == 0;
        }
    };

    /**
     * Only a successful post is logged; cancel and error do nothing.
     */
    private FacebookCallback<Sharer.Result> mFBShareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            if (mBookInfo != null && mBookInfo.getBook_id() != null && mBookInfo.getBook_id().length() != 0) {
                BookLogManager.getInstance().saveFBSharePostedLog(mBookInfo.getBook_id());
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException e) {
        }
    };

    /**
     * Posted, so it can be called from the load thread; it only closes a tool bar that is showing.
     */
    protected void closeHeaderBar() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mToolView != null && mToolView.isShown()) {
                    mToolView.close();
                }
            }
        });
    }

    /**
     * On the end page the tool bar opens without the book menu, as the existing note says.
     */
    protected void toggleHeaderBar() {
        if (mToolView != null) {
            if (mToolView.isShown()) {
                mToolView.close();
            } else {
                //最後一頁點螢幕不跳書籍選單
                if (mIsLastPage) {
                    mToolView.show(false);
                } else {
                    mToolView.show(true);
                }

            }
        }
    }

    /**
     * Reused across openings; the left button of the edit-tips dialog clears it after popping it.
     */
    ReaderQuickMenuFragment mQuickMenuFragment;

    /**
     * Opens the quick menu in popLayout on the main thread. The same fragment is reused with fresh
     * arguments, and it is replaced in and added to the back stack so popBackStack closes it.
     * Catalog, mark and note selections jump to the chosen page.
     */
    private void showQuickMenu(final boolean isOpenBookInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                closeHeaderBar();

                // handle fragment
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if( mQuickMenuFragment == null ){
                    mQuickMenuFragment = new ReaderQuickMenuFragment();
                }

                // 新增參數bundle
                Bundle data = new Bundle();
                data.putString("bookId", mBookId);
                data.putInt("format", 6);     //setting which imp layout
                data.putBoolean("isImportBook", mIsImportBook);
                data.putBoolean("isBookLife", mIsBookLife);
                data.putBoolean("isOpenEditModel",mIsImportBook);
                data.putBoolean("isOpenBookInfo", isOpenBookInfo);
                data.putBoolean("isNeverOpen", mIsNeverOpen);
                data.putInt("popupId", R.id.popLayout);

                // 將資料set進參數
                if (mEPubParser != null) {
                    data.putString("MediaDir",mEPubParser.getMediaPath());
                }
                mQuickMenuFragment.setArguments(data);
                mQuickMenuFragment.setQuickMenuListener(new ReaderQuickMenuFragment.QuickMenuListener() {
                    @Override
                    public void closeQuickMenu() {
                        // close fragment view
                        getSupportFragmentManager().popBackStack();

                        checkBookMark();
                    }

                    @Override
                    public int getNowChapter() {
                        int readerPosition = getRealPreviewDataPosition(mCurrentPosition);
                        int nowChapter = 1;
                        if (mShowPageList.containsKey(String.valueOf(readerPosition))) {
                            nowChapter = Integer.parseInt(mShowPageList.get(String.valueOf(readerPosition)).getChapter());
                        }
                        return nowChapter;
                    }

                    @Override
                    public void selected(ReaderQuickMenuView.QuickMenuItem item, ReaderQuickMenuView.SelectedCursorItem val) {
                        final String pageNo = String.valueOf(val.pageNo);
                        if (item == ReaderQuickMenuView.QuickMenuItem.MARK ||
                                item == ReaderQuickMenuView.QuickMenuItem.CATALOG ||
                                item == ReaderQuickMenuView.QuickMenuItem.NOTE) {
                            mIsChangePageFromOther = true;
                            loadPage(pageNo);
                        }
                    }
                });

                ft.replace(R.id.popLayout, mQuickMenuFragment);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
                // Runs the pending transaction at once, so the menu is attached before the posted
                // runnable returns.
                getSupportFragmentManager().executePendingTransactions();
            }
        });
    }

    /**
     * With stopAudio true, releases both players, taking care not to release one instance twice,
     * and forgets the playing file. The render view's media is stopped either way, and the audio
     * notification is cancelled.
     */
    private void stopAllMedia(boolean stopAudio) {
        if (stopAudio) {
            if (mAudioPlayer != null) {
                mAudioPlayer.stop();
                mAudioPlayer.release();
                if (mTmpAudioPlayer == mAudioPlayer) {
                    mTmpAudioPlayer = null;
                }
                mAudioPlayer = null;
            }
            if (mTmpAudioPlayer != null) {
                mTmpAudioPlayer.stop();
                mTmpAudioPlayer.release();
                mTmpAudioPlayer = null;
            }
            mIsPlayingAudioFileName = "";
        }

        mRenderView.stopAllMedia(stopAudio);

        // audio notification
        cancelAudioNotification();
    }

    /**
     * Pauses only a playing clip and stashes it, so the notification's play action can resume the
     * same player.
     */
    private void pauseAudio() {
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mTmpAudioPlayer = mAudioPlayer;
            mAudioPlayer.pause();
        }
    }

    /**
     * Resumes the stashed player if there is one and always clears the stash.
     */
    private void reStartAudio() {
        if (mTmpAudioPlayer != null) {
            mTmpAudioPlayer.start();
        }
        mTmpAudioPlayer = null;
    }

    /**
     * Runs once per activity, after the first matching page has finished loading. Tips are
     * chained: first the operation tips, then the edit tips and turn-page tips when they close.
     * Collected non-VIP articles skip straight to turn-page tips.
     */
    private void showTips() {
        if (!mIsShowReadTips) {
            boolean isVipShelf = getIsVipShelf();

            //取得TipsType
            OperationTipsFragment.TipsType type = getTipsType(isVipShelf);

            // 1. check is op tips show
            if (mIsArticle && mIsCollected && !isVipShelf) {
                // show turn page tips
                showTurnPageTips();
            } else if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(type)) {
                //判斷要跳操作說明
                showOperationTips();
            } else {
                // 2. operation tips already show over
                // show edit tips
                // close tips view and show book info if current book is import doc
                showBookInfoEditTips();
                // show turn page tips
                showTurnPageTips();
            }

            //設定操作說明只show一次(in life)
            mIsShowReadTips = true;
        }
    }

    /**
     * Chooses the phone or pad variant by orientation: portrait gives the phone tips, and any
     * other orientation gives the pad tips, for both articles and books.
     */
    private OperationTipsFragment.TipsType getTipsType(boolean isVipShelf) {
        int ori = getResources().getConfiguration().orientation;

        OperationTipsFragment.TipsType type = null;
        if (isVipShelf) {
            if (ori == Configuration.ORIENTATION_PORTRAIT) {
                type = OperationTipsFragment.TipsType.READER_ARTICLE;
            } else {
                type = OperationTipsFragment.TipsType.READER_ARTICLE_PAD;
            }
        } else {
            if (ori == Configuration.ORIENTATION_PORTRAIT) {
                type = OperationTipsFragment.TipsType.READER_BOOK;
            } else {
                type = OperationTipsFragment.TipsType.READER_BOOK_PAD;
            }
        }
        return type;
    }

    /**
     * Alert-style tips in popLayout; dismissing them removes the view and continues the chain with
     * the edit and turn-page tips.
     */
    private void showReadTips() {
        boolean isVipShelf = getIsVipShelf();
        mReadTipsView = new ReaderAlertView(this, mIsReverse, true, isVipShelf, new ReaderAlertView.readerAletrListen() {
            @Override
            public void cancelAlert() {
                if (mReadTipsView != null) {
                    popLayout.removeView(mReadTipsView);
                }
                showBookInfoEditTips();
                showTurnPageTips();
            }
        });

        popLayout.addView(mReadTipsView);
    }

    /**
     * Adds the operation tips fragment over popLayout with a back-stack entry. Dismissing it pops
     * that entry, clears the field and continues the chain. Collected non-VIP articles get no
     * operation tips.
     */
    private void showOperationTips() {
        boolean isVipShelf = getIsVipShelf();
        if( mIsArticle && mIsCollected && !isVipShelf ){
            return;
        }

        final OperationTipsFragment.TipsType tipsType = getTipsType(isVipShelf);

        if( mHandler != null  ){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // handle fragment
                    final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                    mOperationTipsFragment = new OperationTipsFragment();
                    mOperationTipsFragment.setTipsType(tipsType);
                    mOperationTipsFragment.setListener(new OperationTipsFragment.OperationTipsListener() {
                        @Override
                        public void onDismiss() {
                            // close fragment view
                            getSupportFragmentManager().popBackStack();
                            mOperationTipsFragment = null;

                            // close tips view and show book info if current book is import doc
                            showBookInfoEditTips();
                            // show turn page tips
                            showTurnPageTips();
                        }
                    });

                    ft.add(R.id.popLayout, mOperationTipsFragment);
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                }
            });
        }

    }

    // 當手按下返回鍵
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back marks the reader closed, then first closes the operation tips or the tool bar. Only
        // when neither is showing does the default back handling run.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setReaderOpenedType("-1");

            if( mOperationTipsFragment != null ){
                mOperationTipsFragment.closeCurrentTips();
                return false;
            }

            if(mToolView != null && mToolView.isShown()) {
                mToolView.close();
                return false;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Volume keys turn pages once the reader is set up and are consumed, so the volume does not
     * change. Before setup, or inside the click gap, they fall through to the default handling and
     * change the volume.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        android.util.Log.d("@@@", "onKeyDown keyCode = " + keyCode + " KeyEvent = " + event.toString());

        boolean isTurnPageAnim = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();

        // Volume up moves to the previous pager index. In left-to-right books index 0 is the first
        // page and shows the toast; volume down in right-to-left books checks the last index
        // instead.
        if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mIsReaderInitFinished && allowClick()) {
                if (!mIsReverse && mCurrentPosition == 0) {
                    showTopOfPageDialog();
                } else {
                    mPreviewPager.setCurrentItem(mPreviewPager.getCurrentItem() - 1, isTurnPageAnim);
                }
                return true;
            }
        } else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
            if (mIsReaderInitFinished && allowClick()) {
                if(mIsReverse && mCurrentPosition == mPreviewPagerAdapter.getCount() - 1) {
                    showTopOfPageDialog();
                } else {
                    mPreviewPager.setCurrentItem(mPreviewPager.getCurrentItem() + 1, isTurnPageAnim);
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Request 99 returns a picked cover image. A valid image goes to the quick menu, which writes
     * the new cover into the book folder; any other result shows an error toast. Every result is
     * also forwarded to the SDK callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null && requestCode == 99) {
            Uri uri = data.getData();

            if (uri != null && ReaderQuickMenuFragment.isImageDocument(uri)) {
                if (mQuickMenuFragment != null) {
                    mQuickMenuFragment.updateBookCover(this, mWorkingDirectory, uri);
                }
            } else {
                Toast.makeText(this, getString(R.string.reader_book_cover_error), Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == REQUESTCODE_ASK_PERMISSION_SETTING) {
            // The write-settings screen returns no data, so the permission is checked again
            // directly.
            if(Settings.System.canWrite(this)){
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.success_open_setting_permission_for_brightness),Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(HBApplication.getAppContext(),getString(R.string.fail_open_setting_permission_for_brightness),Toast.LENGTH_LONG).show();
            }
        }

        if (KBFacebookSDK.getInstance().getCallBackManager() != null) {
            KBFacebookSDK.getInstance().getCallBackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Callbacks from the render view: zoom, scroll, gestures, media, links and load results.
     */
    private NewEPub3WebView.EPub3WebViewListener mEPub3WebViewListener = new NewEPub3WebView.EPub3WebViewListener() {
        @Override
        public void onScaleChanged(final float scale) {
            // The scale is taken relative to the initial scale, so the preview image zooms by the
            // same factor. For example, 3.0 over 1.5 gives 2.0.
            float webViewScale = scale / mRenderView.getInitScale();

            PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(mCurrentPosition);
            if (fragment != null && fragment.isPageExist()) {
                try {
                    zoomViewer.renderPage(fragment.getImageView());
                    zoomViewer.onScale(0, 0, webViewScale);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }

            onScrollDragY = 0;
            // Near the initial scale (below 1.04) the bookmark icon is shown again.
            if(scale  < 1.04f) {
                mbookMarkImg.setVisibility(View.VISIBLE);
            }

            closeHeaderBar();
        }

        // Stops audio only when the loaded page is in a new chapter, then syncs the chapter pair.
        // While another HTML load is pending it returns early and leaves the overlay up.
        // Otherwise, if the finished file is the one the current index expects, it records the
        // page, checks the bookmark, reveals the live page and shows tips.
        @Override
        public void onPageFinished(String filename, String contentDescription) {
            stopAllMedia(((mPrevChapter != mNowChapter)));
            if (mPrevChapter != mNowChapter) {
                mPrevChapter = mNowChapter;
            }

            if (mRenderView.isHtmlLoading()) {
                return;
            }

            int realPosition = getRealPreviewDataPosition(mCurrentPosition);
            if (mShowPageList.containsKey(String.valueOf(realPosition))) {
                if (mShowPageList.get(String.valueOf(realPosition)).getFilename() != null) {
                    if (mShowPageList.get(String.valueOf(realPosition)).getFilename().equals(filename)) {
                        mCurrentPageNo = Integer.parseInt(mShowPageList.get(String.valueOf(realPosition)).getPageNo());

                        mCurrentPageNo = Integer.parseInt(mShowPageList.get(String.valueOf(realPosition)).getPageNo());
                        if (mCurrentPageNo >= 0) {
                            checkBookMark();
                        }
                        refreshPreviewDisplay();
                        showTips();
                    }
                }
            }

            closeReaderLoading();
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            try {
                float webViewScale = mRenderView.getWebView().getScale();
                webViewScale = webViewScale / mRenderView.getInitScale();
                // Content width at the current zoom, in pixels. For example, 360 dp at density 3
                // and scale 2.0 gives 1080 x 2 = 2160.
                int scaleOffsetX = (int) (SystemManager.getInstance().convertDpToPixel(mDeviceWidth) * webViewScale);
                int offsetRealX = -onScrollDragX;
                int offsetRealY = -onScrollDragY + mRenderView.getWebView().getScrollY();

                // At the left scroll end the preview image is dragged back to its left edge. At
                // the right end it is dragged by the full zoomed width. The offsets are stored so
                // the next drag is measured from here.
                if (mRenderView.isWebViewScrollLeftEndPosition()) {
                    if(zoomViewer.isPdfReady()) {
                        zoomViewer.onDrag(offsetRealX, offsetRealY);
                        zoomViewer.onDragEnd();
                    }
                    onScrollDragX = 0;
                    onScrollDragY = mRenderView.getWebView().getScrollY();
                } else if (mRenderView.isWebViewScrollRightEndPosition()) {
                    if(zoomViewer.isPdfReady()) {
                        zoomViewer.onDrag(scaleOffsetX, offsetRealY);
                        zoomViewer.onDragEnd();
                    }
                    onScrollDragX = scaleOffsetX;
                    onScrollDragY = mRenderView.getWebView().getScrollY();
                }

                // A right-side bookmark shows only near the top (scrollY at most 5) and at the
                // right edge. With a screen 1080 px wide and a content width of 2160, l = 1080
                // gives 1080 + 1080 - 2160 = 0, which is within 50. In landscape it also shows
                // when the WebView is not wider than the screen. A left-side bookmark needs both l
                // and t at most 5.
                if (!mBookMarkOnLeftLocation) {
                    if (!mIsLandscape && mRenderView.getWebView().getScrollY() <= 5 &&
                            Math.abs(SystemManager.getInstance().convertDpToPixel(mDeviceWidth) + l - scaleOffsetX) < 50) {
                        mbookMarkImg.setVisibility(View.VISIBLE);
                    } else if (mIsLandscape && mRenderView.getWebView().getScrollY() <= 5 &&
                            (!(mRenderView.getWebView().getWidth() > SystemManager.getInstance().convertDpToPixel(mDeviceWidth)) || Math.abs(l + SystemManager.getInstance().convertDpToPixel(mDeviceWidth) - scaleOffsetX) < 50)) {
                        mbookMarkImg.setVisibility(View.VISIBLE);
                    } else {
                        mbookMarkImg.setVisibility(View.GONE);
                    }
                } else {
                    if (l <= 5 && t <= 5) {
                        mbookMarkImg.setVisibility(View.VISIBLE);
                    } else {
                        mbookMarkImg.setVisibility(View.GONE);
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // A downward swipe opens the chapter gallery only for non-articles, and only when the page
        // is not zoomed out, cannot scroll further down and is at its top.
        @Override
        public void onSwipe(NewEPub3GestureFilter.GestureType gesture) {
            if (mToolView != null && mToolView.isShown()) {
                mToolView.close();
            }

            if(gesture == NewEPub3GestureFilter.GestureType.SWIPE_DOWN) {
                if (mRenderView.isWebViewZoomOut()) {
                    // do nothing
                } else if (mIsArticle) {
                    // do nothing
                } else if (mRenderView.getIsWebOnTouchScrollCanDown()) {
                    // do nothing
                } else if (mRenderView.isWebViewScrollTopEndPosition()) {
                    showGalleryView();
                }
            }
        }

        @Override
        public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            try {
                float webViewScale = mRenderView.getWebView().getScale();
                webViewScale = webViewScale / mRenderView.getInitScale();
                int scaleOffsetX = (int) (SystemManager.getInstance().convertDpToPixel(mDeviceWidth) * webViewScale);
                int offsetRealX = -onScrollDragX;
                int offsetRealY = -onScrollDragY + mRenderView.getWebView().getScrollY();
                if (mRenderView.isWebViewScrollLeftEndPosition()) {
                    if(zoomViewer.isPdfReady()) {
                        zoomViewer.onDrag(offsetRealX, offsetRealY);
                        zoomViewer.onDragEnd();
                    }
                    onScrollDragX = 0;
                    onScrollDragY = mRenderView.getWebView().getScrollY();
                } else if (mRenderView.isWebViewScrollRightEndPosition()) {
                    if(zoomViewer.isPdfReady()) {
                        zoomViewer.onDrag(scaleOffsetX, offsetRealY);
                        zoomViewer.onDragEnd();
                    }
                    onScrollDragX = scaleOffsetX;
                    onScrollDragY = mRenderView.getWebView().getScrollY();
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // Waits 400 ms before toggling the tool bar, so a tap on an interactive element (reported
        // by getIsWebOnTouchElement) does not also open it.
        @Override
        public void onSingleTap(float x, float y) {
            removeTurePageTips();
            if (mGalleryView.getVisibility() == View.GONE) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mRenderView.getIsWebOnTouchElement()) {
                            toggleHeaderBar();
                        }
                    }
                }, 400);
            }
        }

        @Override
        public void onDoubleTap(float x, float y) {
            if (mToolView != null && mToolView.isShown()) {
                mToolView.close();
            }

            if (mRenderView.isInitScale()) {
                mbookMarkImg.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void playVideo(String content, String videoType) {
            mRenderView.stopAllVideo();

            try {
                content = URLDecoder.decode(content, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (content.contains("http://") || content.contains("https://")) {
                if (!SystemManager.checkNetWorkState(NewEPub3ReaderActivity.this)) {
                    // do nothing
                } else {
                    if (!BuildFlag.IS_DEMO_LIMIT_ON) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(content), videoType);
                        startActivity(intent);
                    }
                }
            } else {
                if (!BuildFlag.IS_DEMO_LIMIT_ON) {
                    if (content.contains("file://")) {
                        content = content.substring(7, content.length());
                    }
                    File file = new File(content);
                    Uri videoUri = FileProvider.getUriForFile(NewEPub3ReaderActivity.this,
                            "com.she.eReader.eink.fileprovider",
                            file);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(videoUri, videoType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(NewEPub3ReaderActivity.this, "請安裝合適的影片播放軟體。", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        @Override
        public void playAudio(String content, String audioType, boolean isPlay) {
            playAudio(content, audioType, isPlay, "");
        }

        // Playing the same source again toggles pause and play. A new source needs an audio type
        // string containing "audio" or "mp3_disable"; the old player is released, and a fresh one
        // with a partial wake lock is prepared from the local file.
        @Override
        public void playAudio(String content, String audioType, boolean isPlay, final String htmlEle) {
            mRenderView.stopAllAudio();

            try {
                content = URLDecoder.decode(content, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (mAudioCurrentSrc.equals(content) && mAudioPlayer != null) {
                if(mAudioPlayer.isPlaying()){
                    mAudioPlayer.pause();
                    buildAudioNotification(NewEPub3ReaderActivity.ACTION_PLAY);
                }else{
                    mAudioPlayer.start();
                    buildAudioNotification(NewEPub3ReaderActivity.ACTION_PAUSE);
                }
            } else {
                if (audioType.contains("audio") || audioType.contains("mp3_disable")) {
                    try {
                        if (mAudioPlayer != null) {
                            mAudioPlayer.stop();
                            mAudioPlayer.release();
                            if (mTmpAudioPlayer == mAudioPlayer) {
                                mTmpAudioPlayer = null;
                            }
                            mAudioPlayer = null;
                        }
                        mIsPlayingAudioFileName = "";
                        mAudioCurrentSrc = "";
                        mAudioPlayer = new MediaPlayer();
                        mAudioPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

                        // http sources return early without network, after the old player has
                        // already been released.
                        if (content.contains("http://")) {
                            if (!SystemManager.checkNetWorkState(NewEPub3ReaderActivity.this)) {
                                return;
                            }
                        }

                        URL url = new URL(content);
                        File file = new File(url.getFile());
                        FileInputStream is = new FileInputStream(file);

                        mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mRenderView.sendResetAudioImg(htmlEle);
                                cancelAudioNotification();
                            }
                        });
                        try {
                            // MediaPlayer keeps its own reference to the descriptor once
                            // setDataSource returns, so the stream is closed straight after, even
                            // if setDataSource throws.
                            mAudioPlayer.setDataSource(is.getFD());
                        } finally {
                            is.close();
                        }
                        mAudioPlayer.prepare();
                        // The source is recorded only after prepare succeeds, so a failed clip is
                        // loaded fresh on the next tap.
                        mAudioCurrentSrc = content;
                        mAudioPlayer.start();

                        buildAudioNotification(NewEPub3ReaderActivity.ACTION_PAUSE);
                        mIsPlayingAudioFileName = mRenderView.getCurrentFileName();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Resizes the bookmark frame to the WebView's size and centers it, so the icon stays on
        // the page's corner when the layout is scaled out.
        @Override
        public void onLayoutScaleOut(final int webViewH, final int webViewW) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(webViewW, webViewH);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mMarkFrameLayout.setLayoutParams(params);
                }
            });
        }

        // A broken chapter is removed and streamed again, with the loading overlay shown until the
        // download listener reloads the page.
        @Override
        public void onOpenBookError() {
            DownloadLogic.getInstance().removeChapter(mBookId, mNowChapter);
            startDownloadChapter(mNowChapter);
            setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
            showLoadingView();
        }

        @Override
        public void showOpenBookErrorMsg() {
            openBookErrorMsg();
        }

        @Override
        public void elementTouchControl(String contetDescription, String X, String Y, String URI, String customType) {

        }

        @Override
        public void overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

        }

        @Override
        public void onZoom(float ScaleFactor, float X, float Y){

        }

        // An internal link that matches a page file jumps there. Keys 1 to size-1 are scanned,
        // which skips the end page, and the last match wins; the result is mirrored for
        // right-to-left books. Other links go to the dialer, a mail app or the browser, and
        // anything else loads inside the render view.
        @Override
        public void onClickLink(String url) {
            // add for toc href
            int position = -1;
            for (int i = 1; i < mShowPageList.size(); i++) {
                String pageNo = String.valueOf(i);
                if (mShowPageList.containsKey(pageNo)) {
                    if (mShowPageList.get(pageNo).getFilename() != null) {
                        if (mShowPageList.get(pageNo).getFilename().equals(url)) {
                            position = i - 1;
                        }
                    }
                }
            }

            if (position != -1) {
                if (mIsReverse) {
                    mCurrentPosition = mPreviewPagerAdapter.getCount() - 1 - position;
                } else {
                    mCurrentPosition = position;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewPager.setCurrentItem(mCurrentPosition, false);
                    }
                });
            } else {
                if (url.startsWith("tel:")) {
                    openPhone(url);
                } else if (url.startsWith("mailto:")) {
                    openEmail(url);
                } else if (url.startsWith("http") || url.startsWith("www")) {
                    if (!url.contains("hamibookARBook")) {
                        openHttpUrl(url.startsWith("www") ? "http://" + url : url);
                    }
                } else {
                    mRenderView.loadURLNoObfuscate(url);
                }
            }
        }
    };

    /**
     * Refreshes a page's fragment when its thumbnail is ready.
     */
    private ThumbnailGenerator.ThumbnailGeneratorListener mThumbnailGeneratorListener = new ThumbnailGenerator.ThumbnailGeneratorListener() {
        @Override
        public void onGeneratePageSuccess(final String pageID) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Key to pager index: key 3 of 11 gives index 2, or 11 - 2 - 1 = 8 right to
                    // left.
                    int position = Integer.parseInt(pageID) - 1;
                    position = mIsReverse ? (mShowPageList.size() - position - 1) : position;

                    PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(position);
                    if (fragment != null) {
                        fragment.refreshBitmap();
                    }

                    // When the book's cover field is an empty string, the first page's thumbnail
                    // path becomes the stored cover URL once that thumbnail exists.
                    if (pageID.equals("1") && "".equals(mBookInfo.getBook_cover())) {
                        String path = mPreviewList.get(0);
                        String coverPath = "file://" + path;
                        BookDBManager.getInst().updateBookDetailCoverURL(mBookId, coverPath);
                    }
                }
            });
        }

        @Override
        public void onGeneratePageFail(int code, String pageID) {

        }
    };

    /**
     * Order receivers are only active while the activity is started, so follow results that arrive
     * in the background show no toast or dialog.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filterDeleteOrder = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(mDeleteOrderBookReceiver, filterDeleteOrder);
        IntentFilter filterAddOrder = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(mAddOrderBookReceiver, filterAddOrder);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CommunicationsManager.getInstance().unRegisterReceiver(mDeleteOrderBookReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(mAddOrderBookReceiver);
    }

    /**
     * Releases everything set up in onCreate and init: media, audio focus, the load executor, the
     * notification receiver and the download listener. Log sync starts first.
     */
    @Override
    protected void onDestroy() {
        SyncDataLogic.getInstance().syncLog();
        setReaderOpenedType("-1");
        PersonalLogic.getInstance().updateReaderOnOffStatus(false);
        stopAllMedia(true);
        if (mAudioManager != null && mAudioFocusListener != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
        // After shutdown, loadPage returns at once instead of submitting work to a dead executor.
        if (loadPageExecutor != null) {
            loadPageExecutor.shutdown();
        }

        unregisterReceiver(mNotificationReceiver);
        DownloadLogic.getInstance().unRegisterDownloadingListener(streamingListener);
        super.onDestroy();
    }

    /**
     * Leaving the screen resets zoom on both the web view and the preview, unlocks pager touch,
     * shows the bookmark and closes the chapter reading log. Otto is unregistered after
     * super.onPause.
     */
    @Override
    protected void onPause() {
        // refresh web view and preview status
        if (mRenderView != null) {
            mRenderView.setWebViewScaleToDefault();
            setPreviewPagerTouch(true);
            setPreviewPagerRightTouch(true);
            setPreviewPagerLeftTouch(true);
            if (mbookMarkImg != null) {
                mbookMarkImg.setVisibility(View.VISIBLE);
            }
        }

        try {
            if (zoomViewer != null) {
                zoomViewer.onScale(0, 0, 1);
            }
        } catch(Exception e){
            e.printStackTrace();
        }


        saveChapterReadEndLog(mNowChapter);

        super.onPause();
        if (isOTTORegistered) {
            isOTTORegistered = false;
            BusProvider.getInstance().unregister(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the chapter timer and page count; together with the log written in onPause,
        // time in the background is not counted.
        startReadChapterTime();

        if (!isOTTORegistered) {
            isOTTORegistered = true;
            BusProvider.getInstance().register(this);
        }
    }

    /**
     * Marks the reader closed, saves the last document log and the last-read page, and cancels
     * streaming for books still being downloaded that way. It also cancels the audio notification
     * before the real finish.
     */
    @Override
    public void finish() {
        setReaderOpenedType("-1");
        PersonalLogic.getInstance().updateReaderOnOffStatus(false);

        BookLogManager.getInstance().saveLastMyDocLog();

        String userId = SystemManager.getInstance().getCurrentUser();
        if (BookLogic.getInstance().isBookDownloadedStreaming(userId, mBookId)) {
            DownloadLogic.getInstance().cancelStreaming(userId, mBookId);
        }

        SyncNotesLogic.getInstance().putUserBookLastReadbyBookId(SystemManager.getInstance().getCurrentUser(),mBookId);

        if (sys_setting_found && sys_setting_can_write && sys_brightness_mode == 1) {
            android.provider.Settings.System.putInt(this.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        }

        cancelAudioNotification();

        super.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * VIP tips apply only to articles opened from shelf type 2.
     */
    private boolean getIsVipShelf() {
        return (mIsArticle && mBookLogShelfType == 2);
    }

    /**
     * An extracted EPUB must contain a META-INF folder; its absence is treated as the book folder
     * not existing.
     */
    private boolean checkBookFolderExists() {
        File file = new File(mWorkingDirectory + "/META-INF/");
        return file.exists();
    }

    private void openBookFolderNotFoundDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String userId = SystemManager.getInstance().getCurrentUser();
                BookLogic.getInstance().openBookNotFoundDialog(NewEPub3ReaderActivity.this, userId, mBookId, mChapter, mIsImportBook, mIsCollected);
            }
        });
    }

    /**
     * Explains why write-settings access is needed. OK opens the system write-settings screen for
     * this package, with its result checked in onActivityResult; No shows a failure toast.
     */
    public void askSettingPermission(){
        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialogFragment.setTitle(getString(R.string.hint_open_setting_permission_for_brightness));
        dialogFragment.setRightButton(getString(R.string.reader_button_ok),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUESTCODE_ASK_PERMISSION_SETTING);
            }
        });
        dialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness),Toast.LENGTH_LONG).show();
            }
        });

        dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
    }

    /**
     * Writes one preference row named readerOpenedType for the current user, with "1" when the
     * reader opens and "-1" when it closes.
     */
    private void setReaderOpenedType(String openedType) {
        Preference preference = new Preference();
        preference.name = "readerOpenedType";
        preference.userId = SystemManager.getInstance().getCurrentUser();
        preference.data_1 = openedType;
        ArrayList<Preference> preferenceList = new ArrayList<>();
        preferenceList.add(preference);
        BookDBManager.getInst().updatePreference(preferenceList);
    }

    /**
     * Handles unfollow results. Only the broadcast whose ticket matches deleteTicket counts; an
     * error shows a dialog and success a toast with the book name.
     */
    private BroadcastReceiver mDeleteOrderBookReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Bundle extras = intent.getExtras();
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) extras.getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (deleteTicket == ticket) {
                switch (event) {
                    case ERROR:
                        showBookOrderFail("取消新刊追蹤失敗");
                        break;
                    case SUCCEED:
                        String message = "已將\"" + mSubscribeName + "\"取消追蹤";
                        Toast.makeText(NewEPub3ReaderActivity.this, message, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Handles follow results, in the same way, for orderTicket.
     */
    private BroadcastReceiver mAddOrderBookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Bundle extras = intent.getExtras();
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) extras.getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (orderTicket == ticket) {
                switch (event) {
                    case ERROR:
                        showBookOrderFail("加入新刊追蹤失敗");
                        break;
                    case SUCCEED:
                        String message = "已將\"" + mSubscribeName + "\"加入追蹤";
                        Toast.makeText(NewEPub3ReaderActivity.this, message, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Shows a modal error that only the OK button can close.
     */
    protected void showBookOrderFail(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog));
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.reader_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Reading timers stored as strings of epoch milliseconds, plus the number of pages loaded in
     * the current chapter.
     */
    private String mStartReadBookTime;
    private String mStartReadChapterTime;
    private int mChapterPageHit;

    protected void startReadBookTime() {
        mStartReadBookTime = String.valueOf(System.currentTimeMillis());
    }

    protected void startReadChapterTime() {
        mStartReadChapterTime = String.valueOf(System.currentTimeMillis());
        mChapterPageHit = 0;
    }

    /**
     * Writes one reading log for the chapter: its start time, end time, page hits, package id,
     * import flag and category. It then sends the elapsed time to analytics. A missing book id
     * writes nothing, and a missing BookInfo logs an empty category and reports the case to
     * analytics.
     */
    protected void saveChapterReadEndLog(int chapterId) {
        if (mBookId == null || mBookId.length() == 0) {
            return;
        }

        Log log = BookLogManager.getInstance().saveDefaultLog(4);
        log.setBookId(mBookId);
        //已閱讀章節時間與頁面點擊數
        if (mStartReadChapterTime == null || mStartReadChapterTime.equals("")) {
            // With no chapter start recorded, the book start time is used instead.
            mStartReadChapterTime = mStartReadBookTime;
        }
        log.setStartTime(mStartReadChapterTime);
        long now = System.currentTimeMillis();
        // Milliseconds since the chapter started; a start of 1000 and a now of 61000 give a
        // duration of 60000.
        long duration = now - Long.parseLong(mStartReadChapterTime);
        log.setEndTime(String.valueOf(now));
        log.setChapter(String.valueOf(chapterId));
        if (mChapterPageHit < 0) {
            log.setPageHit("0");
        } else {
            log.setPageHit(String.valueOf(mChapterPageHit));
        }
        log.setPackageId(mPackageId);
        log.setIsImport((mIsImportBook) ? "1" : "0");

        if( mBookInfo == null ){
            log.setCategoryId("");

            HBApplication.setFirebaseLogEvent(getString(R.string.category_error_record),
                    TAG + " : 記錄章節結束閱讀時間 => mBookInfo null & mBookId = " + mBookId, "",null);
        }else{
            String cate = mBookInfo.getBook_category();
            if(cate == null) cate = "";
            log.setCategoryId(cate);
        }

        BookLogManager.getInstance().insertReadingLog(log);
        //Firebase log
        HBApplication.setFirebaseLogEvent(getString(R.string.category_cagegory_book_readtime) + "_" + mBookId , getString(R.string.action_readtime), String.valueOf(chapterId), duration);
    }

    /**
     * Without connectivity the link is ignored silently.
     */
    private void openHttpUrl(final String content) {
        if (HBApplication.getInstance().isNetworkConnectivity()) {
            // action for url
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content));
            startActivity(intent);
        }
    }

    /**
     * ACTION_DIAL only fills in the dialer, so no call permission is needed; failures show a toast
     * with the number.
     */
    private void openPhone(final String content) {
        try {
            Uri uri = Uri.parse(content);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(NewEPub3ReaderActivity.this, "無法播打「" + content + "」此號碼！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The recipient comes from the mailto link; subject and body are sent empty.
     */
    private void openEmail(final String content) {
        Intent data = new Intent(Intent.ACTION_SEND);
        data.setType("application/octet-stream");
        data.putExtra(Intent.EXTRA_EMAIL, new String[]{MailTo.parse(content).getTo()});
        data.putExtra(Intent.EXTRA_SUBJECT, "");
        data.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(data);
    }

    /**
     * Prefix of the generated page image names used by getPreviewImgPath, for example
     * "page_7.png".
     */
    public static final String mPageImgDir = "page_";

    // audio play
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    /**
     * Broadcast PendingIntent for a notification button. FLAG_IMMUTABLE sets the mutability flag,
     * which must be stated from API 31.
     */
    private PendingIntent generateAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        return PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void buildAudioNotification(int icon, PendingIntent intent) {
    }

    private void buildAudioNotification(String playStopAction) {
    }

    private void cancelAudioNotification() {
    }

    private void loadNotificationLargeIcon() {
    }

    private void removeTurePageTips() {
    }

    private void showTurnPageTips() {
    }

    /**
     * Downloads an image in the background into mCoverBitmap. A weak reference keeps the task from
     * holding the activity after it is gone.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private static final String LOG_E_TAG = "DownloadImageTask";
        private final WeakReference<NewEPub3ReaderActivity> activityWeakRef;

        public DownloadImageTask(NewEPub3ReaderActivity activity) {
            this.activityWeakRef = new WeakReference<NewEPub3ReaderActivity>(activity);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap mBitmap = null;
            try {
                URL url = new URL(urls[0]);
                InputStream mInputStream = url.openStream();
                try {
                    mBitmap = BitmapFactory.decodeStream(mInputStream);
                } finally {
                    mInputStream.close();
                }
            } catch (Exception e) {
                android.util.Log.e(LOG_E_TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A new bitmap replaces the old one after recycling it; a failed download just
            // recycles and clears the old one.
            if (activityWeakRef != null) {
                NewEPub3ReaderActivity activity = activityWeakRef.get();
                if (activity != null) {
                    if (result != null) {
                        if (activity.mCoverBitmap != null) {
                            activity.mCoverBitmap.recycle();
                            activity.mCoverBitmap = null;
                        }
                        activity.mCoverBitmap = result;
                    } else {
                        // clear old cache image
                        if (activity.mCoverBitmap != null) {
                            activity.mCoverBitmap.recycle();
                            activity.mCoverBitmap = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the notification's play and pause buttons and swaps the notification's action to the
     * opposite one.
     */
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (null != action) {
                if (action.equalsIgnoreCase(NewEPub3ReaderActivity.ACTION_PLAY)) {
                    reStartAudio();
                    buildAudioNotification(NewEPub3ReaderActivity.ACTION_PAUSE);
                } else if (action.equalsIgnoreCase(NewEPub3ReaderActivity.ACTION_PAUSE)) {
                    pauseAudio();
                    buildAudioNotification(NewEPub3ReaderActivity.ACTION_PLAY);
                }
            }
        }
    };

    // prevent duplicate clicks
    private boolean allowClick() {
        // Accepts a click only when at least 1500 ms have passed since the last accepted one; a
        // blocked click does not restart the timer. Taps at t, t+1000 and t+1600 give allowed,
        // blocked and allowed.
        long now = SystemClock.elapsedRealtime();

        if ( (now - startTime) < PREVENT_DUPLICATE_CLICK_TIME ) {
            // block
            return false;
        }

        startTime = now;
        // allow
        return true;
    }
}
