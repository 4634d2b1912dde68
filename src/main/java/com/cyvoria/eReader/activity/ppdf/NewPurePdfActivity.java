package com.cyvoria.eReader.activity.ppdf;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Handler;
import android.os.Messenger;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.PdfPaintBarView;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.view.ReaderToolViewV5;
import com.cyvoria.eReader.view.crop.CropImageView;
import com.cyvoria.eReader.view.draw.DrawViewEx;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PPdfGestureFilter;
import com.cyvoria.eReader.viewer.ppdf.PdfExtendLayout;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import com.cyvoria.eReader.widget.CommentLabelBar;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import me.grantland.widget.AutofitTextView;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.facebook.FacebookException;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.service.OverProcessService;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.events.BusProvider;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.util.events.ActionEvent.ReaderToolViewShowEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestBusEvent;
import com.cyvoria.eReader.viewer.purepdf.PurePdfContentProtector;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import com.squareup.otto.Subscribe;
import java.io.File;
import androidx.viewpager.widget.ViewPager;
import java.util.Formatter;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.view.View.OnTouchListener;
import android.widget.ImageView.ScaleType;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.business.logic.BookLogic.BookErrorType;
import com.cyvoria.eReader.business.logic.DownloadLogic.DownloadErrorType;
import com.cyvoria.eReader.business.logic.DownloadLogic.DownloadingListener;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewBgStyle;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewListener;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewStatus;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewType;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import android.widget.AdapterView;
import com.cyvoria.eReader.util.FileUtil;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.SpinnerAdapter;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.view.draw.SVGPath;
import java.io.FileOutputStream;
import android.widget.PopupWindow;
import com.cyvoria.eReader.view.PdfToolBarView;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.crop.HighlightView;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.db.book.data.BookCut;
import com.cyvoria.eReader.fragment.personal.MyDocumentNoteFragment;
import com.cyvoria.eReader.view.MyDocumentMemoDialog;
import com.cyvoria.eReader.view.PdfToolBarView.ColorType;
import android.net.Uri;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.cyvoria.eReader.fragment.personal.MyDocumentMemoFragment;
import android.os.Message;
import android.os.RemoteException;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.BookInfoForPostPisData;
import com.cyvoria.eReader.business.logic.BookLogic.BookNotifyTicketListener;
import com.cyvoria.eReader.data.FBPublishData;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.db.book.data.BannerArticleRelatedInfo;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.UserPreferencesManager.MissionToken;
import com.cyvoria.eReader.service.OverProcessService.OverProcessType;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5.ArticleReadFinishListenerV5;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5.ArticleReadFinishStatusV5;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5.ArticleShareListener;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnRentView;
import com.facebook.login.LoginManager;
import java.util.Arrays;
import android.app.Activity;
import android.util.Pair;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.SeriesBookInfoFormatViewV5;
import java.util.concurrent.Executors;

// Activity that shows pure PDF books.
/**
 * PDF reader screen. It wires the tool view, gesture filter, share callbacks and subscription
 * broadcasts to the PDF viewer, and receives download, loader and fragment callbacks.
 *
 * Reader screen for page-by-page PDF books. Page numbers from downloads are 1-based; currentPage
 * and lastReadingPage are 0-based pager indexes.
 *
 * Reader screen for PDF books. It layers bookmarks, doodles (tuya) and memo masks over the
 * PDFViewer page, and hosts the quick menu and tips fragments.
 */
public class NewPurePdfActivity extends BaseReaderActivity
                                implements DownloadLogic.DownloadingListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {
    /**
     * Log tag, also passed by the debug-only Log helper near the end of the class.
     */
    public static final String TAG = NewPurePdfActivity.class.getSimpleName();

    /**
     * Static, and reset from SystemManager.DBG_MSG in onCreate; the Log helper prints only while
     * it is true, and initReadingPage uses it to dump its computed ranges and trial page lists.
     */
    protected static boolean DEBUG = false;
    final protected int PREVENT_DUPLICATE_CLICK_TIME = 1500;
    /**
     * Loader ids. initLoader, onCreateLoader, onLoadFinished, onLoaderReset, openGallery and
     * closeGallery use the literal values 0, 10 and 1005, so a change to any id here must also be
     * made at those call sites.
     */
    protected static final int LOADER_ID_BOOK_SETTING = 0;
    protected static final int LOADER_ID_GET_CHAPTER = 10;
    private static final int LOADER_ID_MONITOR_DL_PDF = 1005;
    /**
     * Request code for the write-settings screen opened by askSettingPermission; onActivityResult
     * matches it and reports with a toast whether Settings.System.canWrite now allows brightness
     * changes.
     */
    private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001; //permission
    final protected int ON_SIDE_DISTANCE = 30;
    //titleBar/bottomBar 隱藏
    protected int titleBarCloseTimeLimit = 700;
    /**
     * Time in ms when the tool view was last closed by clearToolBar or toggleMenu;
     * isTitleBarCanShow refuses to reopen it within titleBarCloseTimeLimit (700 ms) of this.
     */
    protected long titleBarCloseTime;
    /**
     * Time of the last clearToolBar call that acted; further calls within 250 ms of it do nothing.
     */
    protected long toolBarClearTime;
    /**
     * Page model built by initBookPageInfo. It maps 0-based pages to list positions (getPageIndex)
     * and back (getPageNo), and initReadingPage narrows it with filterPageList for article, trial
     * and EDM modes, so positions are relative to that narrowed list.
     */
    protected PPdfBook mBook;
    /**
     * Set by checkMetaDownload once the book's metadata download has finished, or at once for
     * collected items. Before it is set, moveToPage and checkPageIsReady return early, and
     * download errors and progress are routed to the full-screen loading view instead of the page.
     */
    protected boolean isMetaReady = false;
    protected boolean isOpenBookInit = false;
    /**
     * The loading view that the 400 ms progress ticker and the download progress events drive;
     * showLoadingView assigns it, and the ticker for a view stops once another view takes its
     * place here.
     */
    protected ReaderLoadingView progressView;

    protected ReaderLoadingView loadingView; // 讀者讀取效果
    /**
     * Pager of page thumbnails. Its item order is reversed when isRightDirection is false, so the
     * code converts between item and list position with count - 1 - value in that case.
     */
    protected PDFViewPager mPreviewPager;
    /**
     * Main-looper handler; view work triggered from download callbacks, loader callbacks and
     * worker threads is posted through it.
     */
    protected Handler mHandler;
    protected FrameLayout readerAlertLayout;
    protected ReaderAlertView mReaderAlertView;
    //toast功能
    protected Toast mToast;
    protected CommentLabelBar commentLabelBar; // 書籤Bar
    protected ImageViewerActionBar galleryBar;
	/**
	 * layout
	 */
    protected PdfExtendLayout pdf_extend_layout; // main layout

    /**
     * Set by openGallery and cleared by refreshGallery, which scrolls the chapter strip to the
     * selected item only while it is set.
     */
    protected boolean openGallery = false;

    protected FrameLayout changePageAlertLayout;
    protected boolean isImportBook = false;         // 是否为本地书籍
    protected String bookFilePath;
    protected boolean isAlert = false;
    protected int alertPage = 0;
    protected Dialog mChangePageDialog = null;
    protected Dialog mEndDialog = null;
    protected Dialog mLowMemoryDialog;

    protected Dialog mPasswordDialog = null;

    /**
     * 0-based index of the page on screen, so download page number currentPage + 1 refers to it.
     */
    // 数据对象
    protected int currentPage = 0; //顯示目前畫面中的頁面
    /**
     * Page shown before the last onPageSelected; when the END_PAGE entry is reached,
     * checkPageIsReady saves the reading log for this page instead of the marker.
     */
    protected int prePage = -1;
    protected int currentIndex = 0;//index, for viewpager
    protected int preIndex = 0;

    //画线
    //tool view
    protected PdfPaintBarView drawToolLayout;

    //quick menu view
    protected QuickPopupView toolBarPopup;

    public final static String ADD_CONTENT_TAG = "quick_tool_frame";

    /**
     * Three single-thread executors with unbounded queues: init for overlay set-up, log for
     * reading-position writes and streaming for download requests. Each queue is kept in a field
     * so that addInitBookExtendInfoThread and addDownloadThread can drop tasks that have not
     * started yet.
     */
    private ExecutorService init_executor;
    private LinkedBlockingQueue<Runnable> init_queue;
    private ExecutorService log_executor;
    private LinkedBlockingQueue<Runnable> log_queue;
    private ExecutorService streaming_executor;
    private LinkedBlockingQueue<Runnable> streaming_queue;


    /**
     * 0-based page to open at: the pageNo extra, or else the stored last read page, minus one and
     * clamped to at least 0 in initBundle. initReadingPage copies it into currentPage before any
     * mode adjusts it.
     */
    protected int lastReadingPage = 0;


    /**
     * Cache of 0-based pages known to be downloaded. isPageDownloaded adds only positive answers,
     * so a page not yet downloaded is asked about again on the next check.
     */
    protected ArrayList<Integer> pageIsFinishList;
	/** Trial pages */
    protected ArrayList<Integer> trialPagesList;

    protected FrameLayout popLayout;
    protected ImageView previewImgV;
    protected RelativeLayout cutMarkLayout;
    protected RelativeLayout cropLayout;
    protected ImageView displayImgV;

    /**
     * 6 on a pad and 10 otherwise, set in onCreate; it is passed to PDFViewer, and a double tap
     * zooms to half of it.
     */
    protected float maxScaleSize = 0; //最大can放比例

    private final int DRAW_TOOL_COLOR_RED = 0xAE1342;
    private final int DRAW_TOOL_COLOR_YELLOW = 0xFDC234;
    private final int DRAW_TOOL_COLOR_GREEN = 0xCDEF79;
    private final int DRAW_TOOL_COLOR_BLUE = 0x477DD0;
    /**
     * Stroke widths in dp; initTuYa multiplies them by screen density once, so with density 3 they
     * become 6, 12, 18 and 24 pixels, and changeSetting picks one per brush type.
     */
    private int DRAW_STROKE_2 = 2;
    private int DRAW_STROKE_4 = 4;
    private int DRAW_STROKE_6 = 6;
    private int DRAW_STROKE_8 = 8;

    /**
     * Scale handed to drawViewEx.setEraseStrokeScaleNum when the eraser is chosen in the paint
     * bar.
     */
    private int ERASER_RATIO = 4;
    //涂鸦
    protected String mTuyaFileName = "";
    /**
     * mTuyaFileName names the pair of drawing files for the current page, and mTuyaSeqId is the
     * highest stored stroke sequence id in it. initBookTuYaInfo loads both, saveTuYa increments
     * the id once per saved path, and saving an empty drawing or deleting resets both.
     */
    protected int mTuyaSeqId = 0;

    /**
     * Crop view whose highlight rectangle defines the area of a new memo mask; hardware
     * acceleration is turned off for it in initView.
     */
    private CropImageView cutView;

    /**
     * Drawing layer over the page; refreshTuya keeps its scale and translation equal to
     * pdfViewer's, so strokes stay on the page while zoomed or panned.
     */
    protected DrawViewEx drawViewEx;

    protected int articleType;

    protected String articleId;

    protected String articleTitle;
    /**
     * True when streaming should follow pages rather than a fixed article chapter;
     * addDownloadThread checks it, initBundle sets it for whole books, and gallery and quick-menu
     * jumps set it.
     */
    protected boolean isChangeChapter;

    /**
     * True while the page overlays are torn down; closeBookExtendInfo sets it, and
     * initBookExtendInfo clears it after rebuilding them for the current page.
     */
    private boolean isCloseBookExtendInfo;

    protected String articlePic;

    protected int loadPageIndex;
    /**
     * 1-based page from the extras for collected items, or -1; initReadingPage uses it to reopen a
     * collected article at that page.
     */
    protected int tmpPageNo = 0;

    /**
     * Chapter from the chapter extra; initBundle keeps article or catalog mode only when it is
     * above 0, and EDM and article streaming request this chapter.
     */
    protected int articleChapter = 0;

    /** 暫存檔路徑 */
	/** Book general */
    protected String mWorkingDirectory = null;

    protected int orientation;
    protected ReaderToolViewV5 mToolView;
    protected boolean          isEDM         = false;
    protected boolean isArticle = false;
    protected boolean isCatalog;
    protected String mPackageId;
    /**
     * Shelf type from the extras. 2 and 18 make an article a VIP shelf item, 23 marks the chapter
     * shelf, and the value is passed on to streaming, logs and the broadcast sent in finish.
     */
    protected int mBookLogShelfType;

    /**
     * Lets a caller learn when this book becomes fully downloaded; onLoadFinished for loader 1005
     * calls it once, guarded by mHasBeenDownloaded.
     */
    public interface BookDownloadStateListener {
        void onBookDownloadFinish();
    }
    protected int minReadPageIndex;  //如果小雜誌的話,這個紀錄開頭可看的頁數
    protected int minReadIndex;
    protected int screenWidth;
    protected float screenDensity;
    /**
     * True while drawing or cropping. The pager returns it from filterOnTouch, and drawViewEx's
     * filerTouch returns its inverse.
     */
    protected boolean filterViewPagerOnTouch=false;

    /**
     * Set when the pager has seen the current touch. The tap, double-tap and long-press handlers
     * return early while it is set, and the gesture filter's onTouch clears it.
     */
    protected boolean isViewPagerGesture = false;

    protected String mBookID;           // 书籍ID
    protected String mAppName;
    /**
     * Per-book reader settings, created in initBookInfo and filled from loader 0 with the scale
     * lock, scale ratio and offsets, which renderFinishPage reapplies after each render.
     */
    protected BookSetting settingData;
    /**
     * Ticket ids returned by buyOrJoinOrSubscribe; the order and delete receivers act only on
     * broadcasts carrying the matching ticket.
     */
    private long orderTicketId;
    private long deleteTicketId;

    protected BookInfo mBookInfo;
    /**
     * Other-format editions of this book by book id, and format key (5, 0 or 6) to book id; both
     * stay null unless initMultipleFormatData finds more than one edition.
     */
    protected HashMap<String, BookInfo> mMultipleBookInfo;
    protected HashMap<Integer, String> mMultipleBookFromat;

    private CustomAlertDialogBuilder mEditTipsDialog;
    private CustomAlertDialogBuilder mDownloadDialog;

    protected ArrayList<String> collectedArticleIds;
    protected int collectedArticleIdIndex;
    /**
     * Last readable list position, size - 2, because the last list entry is the END_PAGE marker;
     * checkIsEndPage treats maxReadIndex + 1 as the end page.
     */
    protected int maxReadIndex;

    private FrameLayout mainContainer;
    /**
     * Chapter whose read time is being measured; saveChapterLog flushes it through recordReadLog
     * when the chapter changes, and logPageHit counts repeat saves within the same chapter.
     */
    protected int logChapter;

    protected int logPage;
    protected int logPageHit = 0;

    /**
     * Last download error for the current page; checkPageIsReady shows it once on the page's
     * loading view and then sets it back to null.
     */
    protected DownloadLogic.DownloadErrorType errorType = null;


    /**
     * Thumbnail file paths for the pager, with the last entry replaced by the END_PAGE marker in
     * initReadingPage.
     */
    protected List<String> mPreviewList;
    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;

    // 辅助对象
    protected PDFViewer pdfViewer;
    protected boolean          isRecommend   = false;

    protected boolean isCollected = false;          // 是否收藏

    /**
     * Flipped by the collect button; finish reports deleteArticle true to the main screen when it
     * ends up false.
     */
    protected boolean isRealCollected; //刪除收藏的狀態

    /**
     * Page count read from pdfViewer in openPdf; SaveReadingLogThread divides by it for the read
     * fraction, and chapter parsing receives it.
     */
    protected int pdfTotalPages;

    private boolean isObfuscate = false;
    protected boolean isRightDirection;//true : 右到左

    /**
     * Page-turn arrows. They start at alpha 0 and onReaderToolViewShow sets alpha 1 while the tool
     * view shows; alpha alone does not stop them from taking clicks.
     */
    private ImageView mPageLeftIv;
    private ImageView mPageRightIv;

    protected ImageView mBookmark_l_ImgV;
    protected ImageView mBookmark_r_ImgV;

    //書籤功能
    protected ImageView mMarkView;
    /**
     * List positions that show the user watermark, chosen at random by initRandomWatermark; it
     * stays null for articles, imported books and logged-out users.
     */
    private List<Integer> mMarkPageList;
    /**
     * Memo masks on the current page, keyed by their ImageView here and by memo id string in
     * memoListById; initBookMemoInfo rebuilds both maps and closeBookMemo clears both.
     */
    private HashMap<ImageView, BookMemo> memoList;
    private HashMap<String, BookMemo> memoListById;

    protected PPdfGestureFilter gesture;
    private RelativeLayout mClickTurnPageModRl;
    private OperationTipsFragment mOperationTipsFragment;
    protected ProgressDialog mSaveProgressDlg;

    protected ReaderQuickMenuFragment mQuickMenuFragment;

    /**
     * Set when OverProcessService connects and cleared on disconnect; openArticle sends its
     * request through it.
     */
    private Messenger messenger;
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    public int ga_value = 0;

    /**
     * Keeps bus register and unregister paired across onResume and onPause.
     */
    private boolean isOTTORegistered = false;
    /**
     * System brightness mode and value read in onCreate. sys_setting_found goes false when they
     * cannot be read, and finish restores automatic mode only when both sys_setting_found and
     * sys_setting_can_write are true.
     */
    private int sys_brightness_mode = 0;
    private int sys_brightness_value = 0;
    private boolean sys_setting_found = true;
    private boolean sys_setting_can_write = false;

    /**
     * Latch so onBookDownloadFinish fires once; it also tells onClickGoNextChapter whether to open
     * the next chapter from the local book.
     */
    private boolean mHasBeenDownloaded = false;

    /**
     * Title and id of the chapter after this one, read once from loader 10's cursor by
     * getChapterInfo(Cursor) and used by the article end view.
     */
    private String mNextChapterId;
    private String mNextChapterTitle;
    /**
     * Time of the last accepted click in allowClick, taken from SystemClock.elapsedRealtime.
     */
    protected long startTime = 0;

    /**
     * Handles the reply to an unsubscribe request; only broadcasts whose ticket equals
     * deleteTicketId count. Success shows a toast with the series name; an error shows a dialog
     * whose OK button calls subscribeBook.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            RequestEvent.DeleteOrderBookNotification notification = (RequestEvent.DeleteOrderBookNotification) bundle.getSerializable("event");
            long ticketId = bundle.getLong("ticket");
            if (deleteTicketId == ticketId) {
                switch (notification) {
                    case SUCCEED:
                        String str = "已將\"" + mSubscribeName + "\"取消追蹤";
                        Toast.makeText(NewPurePdfActivity.this, str, Toast.LENGTH_SHORT).show();
                        break;
                    case ERROR:
                        String msg = "取消新刊追蹤失敗";
                        CustomAlertDialogBuilder customAlertDialog = new CustomAlertDialogBuilder(
                                NewPurePdfActivity.this, R.style.ShelfBookInfoDialog, msg,
                                getString(R.string.reader_button_ok),
                                new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                                    @Override
                                    public void onLeftBtnOnClick() {

                                    }

                                    @Override
                                    public void onRightBtnOnClick() {
                                        BookLogic.getInstance().subscribeBook(mBookID, mBookInfo.getBook_name(), mBookInfo.getBook_ISBN());
                                    }
                                });
                        customAlertDialog.setCancelable(true);
                        customAlertDialog.show();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Handles the reply to a subscribe request matched by orderTicketId. Success shows a toast; an
     * error message of "1" gets a short toast, and other errors a non-cancelable dialog whose
     * button listeners are empty.
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            RequestEvent.OrderBookNotification notification = (RequestEvent.OrderBookNotification) bundle.getSerializable("event");
            long ticketId = bundle.getLong("ticket");
            if (orderTicketId == ticketId) {
                switch (notification) {
                    case SUCCEED:
                        String str = "已將\"" + mSubscribeName + "\"加入追蹤";
                        Toast.makeText(NewPurePdfActivity.this, str, Toast.LENGTH_SHORT).show();
                        break;
                    case ERROR:
                        String message = bundle.getString("message");
                        if ("1".equals(message)) {
                            Toast.makeText(NewPurePdfActivity.this, "無此系列書籍", Toast.LENGTH_SHORT).show();
                        } else {
                            String msg = "加入新刊追蹤失敗";
                            CustomAlertDialogBuilder customAlertDialog = new CustomAlertDialogBuilder(
                                    NewPurePdfActivity.this, R.style.ShelfBookInfoDialog, msg,
                                    getString(R.string.reader_button_ok),
                                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                                        @Override
                                        public void onLeftBtnOnClick() {

                                        }

                                        @Override
                                        public void onRightBtnOnClick() {

                                        }
                                    });
                            customAlertDialog.setCancelable(false);
                            customAlertDialog.show();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
    private BookDownloadStateListener mBookDownloadStateListener;
    // 辅助变量
    private boolean mIsNeverOpen = false;
    protected long checkOpenTrailTime;
    protected STREAMING_TYPE streamType = STREAMING_TYPE.STREAMING_NONE;

    /**
     * Chapters from the recommended-articles bus event, handed to the article end view's list.
     */
    private List<ServerChapter> mServerChapter = new ArrayList<>();
    /**
     * mIsLastPage is true while the END_PAGE entry is shown, and toggleMenu will not open the tool
     * view then; mIsLastChapter makes the chapter shelf's end page show the book finish view.
     */
    private boolean mIsLastPage = false;
    private boolean mIsLastChapter = false;
    /**
     * Set on each render of an article page; saveReadTimeLog logs from it and resets it to 0.
     */
    private long mStartReadTime = 0;
    /**
     * Whether the import edit-tips dialog should still appear; set for an import opened the first
     * time or by checkIsShowEditTips, and cleared once the dialog is shown.
     */
    private boolean mIsShowEditTips = false;

    /**
     * Cap of the progress ticker; progress events before metadata is ready cannot push the bar
     * past it either.
     */
    private int progressLimit = 99;
    private String mSubscribeName;
    /**
     * Start time in ms, as a string, of the chapter read-time span; reset in onResume and after
     * each recordReadLog.
     */
    protected String mReadChapterTime;
    protected String mUserID;


    /**
     * Binding to OverProcessService made in onCreate while the app is in the foreground and
     * released in onDestroy.
     */
    protected ServiceConnection SConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };
    /**
     * Guard set while the gallery close animation runs and for 200 ms after; closeGallery and
     * gallery item clicks are ignored meanwhile.
     */
    protected boolean actionBarExCloseing = false;
    private AutofitTextView mWatermark;

    /**
     * Share callbacks act only on success: this one logs a book share when the book id is
     * non-empty, the next one an article share when articleId is non-empty.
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
        public void onError(FacebookException error) {
        }
    };
    private FacebookCallback<Sharer.Result> mFBShareAtricleCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            if (articleId != null && articleId.length() != 0) {
                BookLogManager.getInstance().saveFBSharePostedArticleLog(articleId);
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
        }
    };

    /**
     * Answers the tool view's button presses and its queries for scale lock, collect, bookmark and
     * direction state.
     */
    private ReaderToolViewV5.ReaderToolViewListener mReaderToolListener = new ReaderToolViewV5.ReaderToolViewListener() {

        // Maps the tool's format index to the key initMultipleFormatData used: 0 to key 5, 1 to
        // key 0 and 2 to key 6, then opens, offers or reports that edition.
        @Override
        public void onClickFormatTool(int formatIndex, String bookID) {
            String newBookID = "";
            switch (formatIndex) {
                case 0:
                    if (mMultipleBookFromat.containsKey(5)) {
                        newBookID = mMultipleBookFromat.get(5);
                    }
                    break;
                case 1:
                    if (mMultipleBookFromat.containsKey(0)) {
                        newBookID = mMultipleBookFromat.get(0);
                    }
                    break;
                case 2:
                    if (mMultipleBookFromat.containsKey(6)) {
                        newBookID = mMultipleBookFromat.get(6);
                    }
                    break;

                default:
                    break;
            }

            // An empty id means no edition exists for that index, so nothing happens.
            if (newBookID != null && !"".equals(newBookID)) {
                BookInfo newBookInfo = mMultipleBookInfo.get(newBookID);
                // A downloaded edition replaces this screen: the activity finishes and the
                // preference tells the reader which book id to open next.
                if (newBookInfo.getIsDownloaded()) {//切上去的格式已下載過
                    finish();
                    UserPreferencesManager.getInstance().setReaderToOpenBook(newBookID);
                } else {
                    // State -2 offers a download with the stored file size, or "0" when unknown;
                    // any other state shows the buttonless downloading notice.
                    if (newBookInfo.getDownloadState() == -2) {//未下載
                        showDownloadBookDialog(newBookID, bookID, newBookInfo.getFileSize() != null ? newBookInfo.getFileSize() : "0");
                    } else {//下載中
                        showDownloadBookDialog(null, null, null);
                    }
                }
            }
        }

        @Override
        public void onClickBackBtn() {
            // Marks the reader closed at once, then finishes 300 ms later.
            setReaderOpenedType("-1");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);
        }

        @Override
        public float getPDFCurrentScaleRatio() {
            // Any viewer failure reports a ratio of 0.
            try {
                return pdfViewer.getScaleRatio();
            } catch (Exception e) {
                e.printStackTrace();
                return 0.0f;
            }
        }

        @Override
        public void onClickDirection() {
            setDirection();
        }

        @Override
        public void onClickLockScaleRatio() {
            // When the tool reports the lock on, stores the current scale and screen point for
            // this user and book; otherwise clears the stored lock. Loader 0 then brings the
            // change back into settingData.
            if (mToolView.isScaleRatioLock()) {//將lockScaleRatio status from close -> open
                try {
                    PointF point = pdfViewer.getScreenPoint();
                    float scaleratio = pdfViewer.getScaleRatio();
                    BookLogic.getInstance().setReaderScaleRatioLock(mUserID, mBookID, scaleratio, point.x, point.y);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                BookLogic.getInstance().closeReaderScaleRatioLock(mUserID, mBookID);
            }
        }

        @Override
        public boolean isScaleRatioLock() {
            // Reads the lock from settingData, which loader 0 fills; false before initBookInfo
            // creates it.
            if (settingData != null) {
                return settingData.getKeepPdfScale();
            } else {
                return false;
            }
        }

        @Override
        public void onClickResetScaleRatio() {

        }

        @Override
        public void onClickChangeTextSize(boolean isLarger) {

        }

        @Override
        public void onClickDraw() {
            // Experience accounts get a toast instead of the drawing tool.
            if (PersonalLogic.getInstance().isExperience()) {
                showToast(getResources().getString(R.string.experience_toast_no_favorite));
            } else {
                // Routes touches to the drawing layer and disables undo when there is no undo
                // history or the painting is empty.
                filterViewPagerOnTouch = true;

                drawToolLayout.setVisibility(View.VISIBLE);

                if (drawViewEx.isUndoEmpty()) {
                    drawToolLayout.setUndoEnabled(false);
                }
                if (drawViewEx.isPaintingEmpty()) {
                    drawToolLayout.setUndoEnabled(false);
                }

                BookLogManager.getInstance().saveMyDocStartLog(
                        BookLogManager.MyDocMainType.PAINT, BookLogManager.MyDocSubType.PAINT_TOOL, false);
            }
        }

        @Override
        public void onClickDayNightMode(ReaderToolViewV5.ReaderColorMode colorMode) {

        }

        @Override
        public void onClickScreenshot() {
        }

        @Override
        public void onClickCollect() {
            // Flips the local flag only; for articles the wait-for-delete id is set when
            // uncollected and cleared when collected, and finish reports the final state.
            isRealCollected = !isRealCollected;
            if (isArticle) {
                UserPreferencesManager.getInstance().setArticleIDWaitForDelete(mUserID, isRealCollected ? "" : articleId);
            }
            BookLogManager.getInstance().saveLogReaderBtn(isRealCollected ? "文章收藏 " : "取消文章");
        }

        @Override
        public boolean isCollected() {
            return isRealCollected;
        }

        @Override
        public void onClickBookMark() {
            toggleBookMark();
        }

        @Override
        public void onClickQuickFlip() {
            openGallery();
        }

        @Override
        public boolean isBookMarkOn() {
            String currentUser = SystemManager.getInstance().getCurrentUser();
            // Bookmarks are keyed by page-in-chapter and 1-based page, so the 0-based currentPage
            // is shifted by one.
            int actualPage = currentPage + 1;
            int pageInChapter = BookLogic.getInstance().getBookPageInChapter(mBookID, actualPage);
            boolean isBookmarkExist = BookLogic.getInstance().checkBookMarkExist(currentUser, mBookID, pageInChapter, actualPage);
            return isBookmarkExist;
        }

        @Override
        public boolean isRightDirection() {
            return isRightDirection;
        }

        @Override
        public void onClickBookInfo() {
            // Opens the quick menu 100 ms later rather than at once.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openQuickMenu(false);
                }
            }, 100);
        }

        @Override
        public void onClickShare() {

        }

        @Override
        public void onClickVerticalMode() {

        }
    };

    /**
     * Tells the tool view what kind of book is open; a bought book is one whose order type is 0,
     * and articles count as recommend books.
     */
    private ReaderToolViewV5.ReaderToolViewDataProcessListener mReaderToolDataListener = new ReaderToolViewV5.ReaderToolViewDataProcessListener() {

        @Override
        public boolean isRecommendBook() {
            return isArticle;
        }

        @Override
        public boolean isImportBook() {
            return isImportBook;
        }

        @Override
        public boolean isBuyBook() {
            return mBookInfo != null && mBookInfo.getOrderType() == 0;
        }

        @Override
        public boolean isBookChapterShelf() {
            return NewPurePdfActivity.this.isBookChapterShelf();
        }
    };

    /**
     * Receives gestures from PPdfGestureFilter; zoom and drag go to pdfViewer, whose exceptions
     * are printed and ignored so a gesture never ends the activity.
     */
    private PPdfGestureFilter.GestureListener mListener = new PPdfGestureFilter.GestureListener() {

        // Ratio from the previous onScale of the current pinch, reset to 1 at onScaleBegin so
        // onScale can turn cumulative ratios into per-step factors.
        private float scaleRatio = 1.0f;

        @Override
        public boolean onTouch(MotionEvent e) {
            isViewPagerGesture = false;//reset gesture status
            return false;
        }

        @Override
        public void onSwipe(PPdfGestureFilter.GestureType swipeType) {
            // Only a downward swipe acts: it opens the page gallery when the page is at fit scale
            // and this is not an article.
            if (swipeType == PPdfGestureFilter.GestureType.SWIPE_LEFT || swipeType == PPdfGestureFilter.GestureType.SWIPE_RIGHT) {
            } else if (swipeType == PPdfGestureFilter.GestureType.SWIPE_DOWN) {
                try {
                    if (pdfViewer.isFitScale() && !isArticle){
                        openGallery();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (swipeType == PPdfGestureFilter.GestureType.SWIPE_UP) {
            }
        }

        @Override
        public void onSingleTap(MotionEvent e) {
            // A touch the pager already saw is not treated as a tap.
            if (isViewPagerGesture) {
                return;
            }
            // A tap inside the selected memo mask's on-screen bounds opens its toolbar for a
            // logged-in, non-experience user, or prompts login; a tap elsewhere toggles the tool
            // view.
            if (mMarkView != null) {
                int[] location = new int[2];
                mMarkView.getLocationOnScreen(location);

                int markViewStartX = location[0];
                int markViewStartY = location[1];

                int markWidth = mMarkView.getWidth();
                int markHeight = mMarkView.getHeight();

                //check finger if point on markview.
                float x = e.getX();
                float y = e.getY();
                if (x > markViewStartX && x < markViewStartX + markWidth && y > markViewStartY && y < markViewStartY + markHeight) {
                    if (PersonalLogic.getInstance().isLogin()) {
                        if (PersonalLogic.getInstance().isExperience()) {
                            showToast(getResources().getString(R.string.experience_toast_no_favorite));
                        } else {
                            showCropView(mMarkView);
                        }
                    } else {
                        if (mToast != null) {
                            mToast.cancel();
                        }
                        mToast = Toast.makeText(NewPurePdfActivity.this, getString(R.string.slide_menu_plz_login), Toast.LENGTH_LONG);
                        mToast.show();
                    }
                } else {
                    onSingleTapEvent(true);
                }
            } else {
                onSingleTapEvent(true);
            }
        }

        @Override
        public void onDoubleTap(MotionEvent e) {
            if (isViewPagerGesture) {
                return;
            }
            try {
                // Zooms around the tap point to half the maximum scale: 3 on a pad, 5 otherwise.
                pdfViewer.onDoubleTap(e.getX(), e.getY(), (maxScaleSize / 2));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            clearToolBar(true);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (isViewPagerGesture) {
                return;
            }
            // A long press starts a new memo mask only when no quick menu is open and isOpenTool
            // allows it.
            if (mQuickMenuFragment != null) {
                return;
            }
            if (!isOpenTool()) {
                return;
            }
            if (PersonalLogic.getInstance().isLogin()) {
                if (PersonalLogic.getInstance().isExperience()) {
                    showToast(getResources().getString(R.string.experience_toast_no_favorite));
                } else {
                    // Shows the default crop square, creates an unsaved memo with color "5" for it
                    // and hides the tool view.
                    showCropView();
                    getEditBookMemo("5");
                    clearToolBar(true);
                }
            } else {
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(NewPurePdfActivity.this, getString(R.string.slide_menu_plz_login), Toast.LENGTH_LONG);
                mToast.show();
            }
        }

        @Override
        public void onScaleBegin(float scaleRatio, float scalePoint) {
            // A new pinch starts from ratio 1 and hides the tool view.
            this.scaleRatio = 1.0f;
            clearToolBar(true);
        }

        @Override
        public void onScale(float scalePoint, float x, float newScaleRatio) {
            // The filter reports the ratio since the pinch began, while the viewer takes the
            // change since the last call. Example: ratios 1.5 then 2.0 give factors 1.5 and 2.0 /
            // 1.5 = 1.33.
            float scaleFactor = newScaleRatio / scaleRatio;
            this.scaleRatio = newScaleRatio;
            try {
                pdfViewer.onScale(scalePoint, x, scaleFactor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onScaleEnd(float scaleRatio, float velocityX, float velocityY) {
            try {
                pdfViewer.onScaleEnd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDragBegin(MotionEvent e1) {
            // Dragging hides the tool view; the offsets reach the viewer in onDrag.
            clearToolBar(false);
        }

        @Override
        public void onDrag(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            try {
                pdfViewer.onDrag(distanceX, distanceY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDragEnd(MotionEvent e1, float velocityX, float velocityY) {
            try {
                pdfViewer.onDragEnd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Makes getChapterInfo(Cursor) read the next chapter once per activity, although loader 10 can
     * deliver cursors again.
     */
    private boolean mEverGetChapterInfo = false;

    protected enum STREAMING_TYPE {
        STREAMING_NONE,
        STREAMING_PAGE,
        STREAMING_SWITCH_PAGE,
        STREAMING_CHAPTER,
        STREAMING_SWITCH_CHAPTER
    }

    public void setBookDownloadStateListener(BookDownloadStateListener mBookDownloadStateListener) {
        this.mBookDownloadStateListener = mBookDownloadStateListener;
    }

    /**
     * Debounces page turns: a click within 1500 ms of the last accepted one is refused. Example:
     * accepted at 10000 ms, a click at 11000 is refused and one at 11600 is accepted and becomes
     * the new start.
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

        // Drops any fragments the framework restored and commits at once, so later code starts
        // with an empty fragment manager and fields such as mQuickMenuFragment match what is on
        // screen.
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
            // Blocks screenshots and screen recording unless the user has turned screen capture
            // on.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Resets the stored next-chapter flag and marks the reader opened with type "2"; finish
        // and onDestroy set the type back to "-1".
        setOpenNextChapterFlag(false); //initial

        setReaderOpenedType("2");
        PersonalLogic.getInstance().updateReaderOnOffStatus(true);
        // App 在前景時才啟動並綁定服務
        if (SystemManager.isAppInForeground(this)) {
            // The service is started and bound only when the app is in the foreground; openArticle
            // later sends messages through the bound Messenger.
            Intent service = new Intent(this, OverProcessService.class);
            startService(service);
            bindService(service, SConn, Context.BIND_AUTO_CREATE);
        }

        KBFacebookSDK.getInstance().init(this);

        DEBUG = SystemManager.DBG_MSG;
        mHandler = new Handler(Looper.getMainLooper());
        mUserID = SystemManager.getInstance().getCurrentUser();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        screenDensity = dm.density;
        screenWidth = dm.widthPixels;

        setContentView(R.layout.act_ppdf_viewer);

        // Maximum zoom, also handed to PDFViewer and halved for double tap.
        maxScaleSize = SystemManager.getInstance().isPad() ? 6.f : 10.f;
        try {
            // Brightness settings may be unreadable; that is remembered so finish does not try to
            // restore them.
            sys_brightness_mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            sys_brightness_value = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            sys_setting_found = false;
        }

        // Order matters: initBundle supplies the book id, paths and mode flags, and initView finds
        // the views that initReaderLoading, initPdfViewer and initPdfExtendLayout then use.
        // initBundle may call finish, but onCreate still runs to the end.
        initBundle();
        initView();
        initReaderLoading(); // 初始化讀取效果
        initPdfViewer(dm.density, maxScaleSize);
        initPdfExtendLayout();

        // The reader alert is built for every book but is added to the screen here only on the VIP
        // shelf.
        initReaderAlert(isRightDirection);
        if (getIsVipShelf()) openReaderAlert();

        // 手勢系統
        gesture = new PPdfGestureFilter(this, mListener);

        // Each executor has one thread and no idle timeout, so its tasks run one at a time in the
        // order queued.
        init_queue = new LinkedBlockingQueue<>();
        init_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, init_queue);
        streaming_queue = new LinkedBlockingQueue<>();
        streaming_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, streaming_queue);
        log_queue = new LinkedBlockingQueue<>();
        log_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, log_queue);

        UserPreferencesManager.getInstance().setReaderIsOpen(mBookID);

        // Path of the book's PDF in the working directory, used by openPdf, closePdf and the
        // content protector.
        bookFilePath = mWorkingDirectory + "/" + mBookID + ".pdf";
        mAppName = getString(R.string.app_name_hami);

        // Requests recommended articles unless on the chapter shelf; the reply arrives through
        // recommendArticleReceived.
        if (!isBookChapterShelf()) {
            SyncDataLogic.getInstance().syncSelectionSingleArticleRecommend(articleId);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on each focus gain, for example after a dialog closes; checkMetaDownload and
        // initOpenBook return early once done, so repeats mainly re-request downloads.
        if (hasFocus) initReaderReady();
    }

    protected void initReaderReady() {
        // After 500 ms, opens the book if metadata is ready, then asks for streaming of the
        // current page (1-based) unless the whole book is downloaded, in which case pending
        // download tasks resume.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkMetaDownload();
                String user = SystemManager.getInstance().getCurrentUser();
                if (!BookDBManager.getInst().isBookDownloaded(user, mBookID)) {
                    addDownloadThread(currentPage + 1);
                } else {
                    DownloadLogic.getInstance().startDownloadTask();
                }
            }
        }, 500);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing back closes the tips or the tool view first and returns false in those cases.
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
        // An open gallery or tool view takes any key press for closing itself.
        if (galleryBar.isShown()) {// 關閉之前的開啟工具列資訊
            closeGallery(0);
            return false;
        } else if (mToolView != null && mToolView.isShown()) {// 未收合工具列時
            clearToolBar(false);
            return false;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume up goes to the previous pager item; item 0 is the first page only in
            // right-to-left order, where the first-page toast shows instead. The local currentPage
            // here is the pager item, not the field.
            if (isOpenBookInit && allowClick()) {
                int currentPage = mPreviewPager.getCurrentItem();
                if (isRightDirection && currentPage == 0) {
                    openFirstPageMsg();
                } else {
                    mPreviewPager.setCurrentItem(currentPage - 1, animation);
                }
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume down goes to the next item; in reversed order the last item is the first
            // page, so that case shows the first-page toast.
            if (isOpenBookInit && allowClick()) {
                int currentPage = mPreviewPager.getCurrentItem();
                if (!isRightDirection && currentPage == mPreviewPagerAdapter.getCount() - 1) {
                    openFirstPageMsg();
                } else {
                    mPreviewPager.setCurrentItem(currentPage + 1, animation);
                }
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back finishes the activity unless tips are showing, which close instead.
            if (mOperationTipsFragment != null) {
                mOperationTipsFragment.closeCurrentTips();
            } else {
                finish();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        try {
            // A failing super.onStart finishes the activity instead of crashing; the receiver
            // registration below still runs.
            super.onStart();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        orientation = getResources().getConfiguration().orientation;

        // Receivers for unsubscribe and subscribe replies; onStop unregisters both.
        IntentFilter deleteFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteFilter);

        IntentFilter orderFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a new chapter read-time span each time the screen resumes.
        mReadChapterTime = String.valueOf(System.currentTimeMillis());
        DownloadLogic.getInstance().registerDownloadingListener(this);

        // Bus registration is paired with onPause through isOTTORegistered, so the @Subscribe
        // methods get events only while resumed.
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
            // Unregisters from the bus and writes the read-time log for the chapter in progress;
            // onResume starts a new span.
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
            // Unregisters what onResume and onStart registered; failures are printed and ignored
            // so super.onStop still runs.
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
        // Collected items report back to the main screen, with deleteArticle true when the user
        // uncollected the article here.
        if (isCollected) {
            Intent intent = new Intent(MainActivityV5.ARTICLE_READER_BACK_ACTION);
            Bundle bundle = new Bundle();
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
            // Puts back automatic brightness only if it was automatic at start and writing
            // settings is allowed.
            if (sys_setting_can_write) {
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
        // Logs article read time once: mStartReadTime must have been set by a render and be
        // earlier than now, and it is reset to 0 so a second call does nothing.
        if (isArticle && mStartReadTime != 0 && mStartReadTime < now) {
            CollectArticleLogic.getInstance().saveReadTimeLog(mUserID, articleId, articleType, isRealCollected,
                    mStartReadTime, mBookLogShelfType);
            mStartReadTime = 0;
        }
    }

    public void initReaderLoading() {
        // Collected items count as having metadata. While metadata is missing, or an uncollected
        // article's chapter is not downloaded, the view shows loading with the ticker; otherwise
        // it shows its init state.
        boolean isMetaFinish = DownloadLogic.getInstance().bookMetaIsFinish(mBookID) || isCollected;

        // Any earlier loading view is removed first, so popLayout holds only this one.
        popLayout.removeAllViews();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        loadingView = new ReaderLoadingView(this);
        loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.TRANSPARENT);

        popLayout.addView(loadingView, lp);
        if (!isMetaFinish) {
            showLoadingView(loadingView, ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
        } else {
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
                    // Fail and timeout presses reset the bar to 0, clear the stored error and
                    // request the current page (1-based) again.
                    case PRESS_FAIL:
                    case PRESS_TIMEOUT: {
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
        // Entering loading adopts the view as progressView when either loadingView or progressView
        // is unset, then starts a progress ticker for it.
        if (view == null) return;
        view.setReaderLoadingStatus(status);
        if (status == ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING) {
            if (loadingView == null || progressView == null)
                progressView = view;
            this.downloadingProgress(view);
        }
    }

    /**
     * Adds 1 to the view's progress every 400 ms up to progressLimit, while the view is still
     * progressView. Example: from 0 it reaches 99 after 99 steps, about 40 seconds; real progress
     * events can move it ahead sooner.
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
        // Stays open until the current page (1-based) is downloaded, unless this is a collected
        // item; then, after 500 ms, it is removed and recycled and the popLayout background is
        // cleared.
        if (!DownloadLogic.getInstance().isPageDownloaded(mBookID, currentPage + 1) &&
                !isCollected) {
            return;
        }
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
        // Restarts the catalog (10), scale-lock (0) and download-state (1005) loaders on the UI
        // thread; restarting replaces earlier cursors, for example after setDirection.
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
        // Catalog cursor by mask, given the direction and whether the book is not imported.
        if (id == 10) { // catalog book info
            loader = BookLogic.getInstance().getMonitorBookInfoCatalogByMaskCursorLoader(this, mBookID, isRightDirection, !isImportBook);
        } else if (id == 0) { // reader scale ratio lock
            loader = BookLogic.getInstance().getMonitorReaderScaleRatioLock(this, mUserID, mBookID);
        } else if (id == 1005) { // book download state
            loader = DownloadLogic.getInstance().getMonitorBookDownloadedCursorLoader(getActivity(), mBookID);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor ) {
        // Hands the cursor to the gallery adapter, refreshes the selection and reads the next
        // chapter once.
        if (loader.getId() == 10) {
            ((ChapterGalleryAdapter) galleryBar.getChapterBrowser().getAdapter()).swapCursor(cursor);
            refreshGallery();
            getChapterInfo(cursor);
        } else if (loader.getId() == 0) {
            // Copies the first row's lock flag, ratio and offsets into settingData; an empty
            // cursor leaves the earlier values.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int scaleRatioLock = cursor.getInt(cursor.getColumnIndexOrThrow("scaleRatioLock"));
                    settingData.setKeepPdfScale(scaleRatioLock > 0);
                    settingData.setScaleRatio(cursor.getFloat(cursor.getColumnIndexOrThrow("scaleRatio")));
                    settingData.setOffsetX(cursor.getFloat(cursor.getColumnIndexOrThrow("offsetX")));
                    settingData.setOffsetY(cursor.getFloat(cursor.getColumnIndexOrThrow("offsetY")));
                }
            }
        } else if (loader.getId() == 1005) {
            // Syncs book info, reloads mBookInfo when the cursor has a downloadState column, and
            // reports the first time the book counts as downloaded (state 7).
            SyncDataLogic.getInstance().syncBookInfo(mBookID, true);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getColumnIndex("downloadState") > (-1)) {
                    mBookInfo = BookLogic.getInstance().getBookInfo(mUserID, mBookID);
                }
            }
            if (!mHasBeenDownloaded && isBookDownloaded(mBookInfo)) {
                mHasBeenDownloaded = true;
                if (mBookDownloadStateListener != null) {
                    mBookDownloadStateListener.onBookDownloadFinish();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the gallery's cursor when the catalog loader resets.
        if (loader.getId() == 10) {
            ((ChapterGalleryAdapter) galleryBar.getChapterBrowser().getAdapter())
                    .swapCursor(null);
        }
    }

    @Override
    public void onDownloadFinish(String bookId, int format, int pageNo) {
        // Page downloads of this book may complete the metadata, so the book is opened if
        // possible; if the finished page is the one shown, it is re-checked and the loading cover
        // closes.
        if (mBookID.equals(bookId) && pageNo > 0) {
            checkMetaDownload();

            if (pageNo == currentPage + 1) {
                moveToPage(currentPage);
                closeReaderLoading();
            }
        } else {
            // A finished download of another edition refreshes the format data and tool, then
            // shows the completed notice with a label chosen by format: 5, 6, or any other value.
            if (!mBookID.equals(bookId) && mMultipleBookInfo != null) {
                initMultipleFormatData();
                refreshFormatTool();

                BookInfo mFormatBook = getMultipleBookInfoByBookId(bookId);
                if (mFormatBook != null) {
                    String fileStyle = null;
                    if (mFormatBook.getFormat() == 5) {
                        fileStyle = getString(R.string.reader_format_tool_pdf);
                    } else if (mFormatBook.getFormat() == 6) {
                        fileStyle = getString(R.string.reader_format_tool_audio);
                    } else {
                        fileStyle = getString(R.string.reader_format_tool_epub);
                    }
                    showDownloadBookDialog(bookId, fileStyle, null);
                }
            }
        }
    }

    @Override
    public void onDownloadError(String bookId, int format, int pageNo, DownloadLogic.DownloadErrorType type) {
        // Before metadata, a plain download error opens the chapter error dialog and timeouts or
        // other errors show on the loading view. After metadata only an error for the shown page
        // is stored and shown through moveToPage, which re-runs checkPageIsReady.
        if (mBookID.equals(bookId)) {
            if (!isMetaReady) {
                this.errorType = type;
                if (errorType == DownloadLogic.DownloadErrorType.DOWNLOAD_ERROR) {
                    openBookChapterError();
                } else {
                    openLoadingError(errorType);
                }
            } else {
                if (pageNo == currentPage + 1) {
                    this.errorType = type;
                    moveToPage(currentPage);
                }
            }
            // Without a network the error is stored and the current page is re-checked whatever
            // page failed.
            if (!HBApplication.getInstance().isNetworkConnectivity()) {
                this.errorType = type;
                moveToPage(currentPage);
            }
        } else if (mMultipleBookInfo != null) {
            initMultipleFormatData();
            refreshFormatTool();
        }
    }


    @Subscribe
    public void downloadProgressChanged(DownloadTaskProgressEvent event) {
        // Maps a progress event of this book to a bar value. Before metadata, page 0 counts for
        // 30%, so 50% becomes 15; other pages pass through while the bar is below 99 and are
        // capped at 99 after. After metadata only the shown page counts, and other pages give 0.
        final int pageNo = event.getPageNo();
        int mPercentage = 0;
        if (event != null) {
            try {
                if (mBookID.equals(event.getBookId())) {
                    if (!isMetaReady) {
                        if (pageNo == 0) {
                            mPercentage = (int) (event.getPercentage() * 0.3);
                        } else if (progressView == null) {
                            mPercentage = 0;
                        } else if (progressView.getProgress() < progressLimit) {
                            mPercentage = (int) (event.getPercentage());
                        } else {
                            mPercentage = progressLimit;
                        }
                    } else {
                        if (pageNo == currentPage + 1) {
                            mPercentage = (int) (event.getPercentage());
                        } else {
                            mPercentage = 0;
                        }
                    }
                    final int percentage = mPercentage;
                    if (event != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressView != null) {
                                    try {
                                        Log(TAG, "DownloadTaskProgressEvent=" + pageNo + ", cPage=" + (currentPage + 1)
                                                + ", percentage=" + progressView.getProgress() + ", mPercentage=" + percentage
                                                + ", isMetaReady=" + isMetaReady);
                                        // The bar only moves forward, so a lower value than the
                                        // ticker's is ignored.
                                        if (progressView.getProgress() < percentage) {
                                            progressView.setProgress(percentage);
                                        }
                                    } catch (Exception e) {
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

    @Subscribe
    public void recommendArticleReceived(RequestBusEvent event) {
        // Keeps the chapter list of a successful recommended-articles reply for the article end
        // view.
        if (event.getRequestEvent() == RequestBusEvent.Event.SUCCEED) {
            ServerRecommendArticles data = (ServerRecommendArticles) event.getData();
            for (ServerChapter item : data.getChapters()) {
                if(data.getChapters()!=null) {
                    mServerChapter = data.getChapters();
                }
            }
        }
    }

    @Subscribe
    public void onReaderToolViewShow(final ReaderToolViewShowEvent event) {
        if (event.show) {
            mPageLeftIv.setAlpha(1.0F);
            mPageRightIv.setAlpha(1.0F);
        } else {
            mPageLeftIv.setAlpha(0.0F);
            mPageRightIv.setAlpha(0.0F);
        }
    }

    protected void checkFileIsExist(){
        // Only for VIP shelf articles: if the PDF file is missing, a collected item shows the
        // not-found dialog, and any other item whose download is recorded has that download
        // cancelled.
        if(getIsVipShelf()) {
            bookFilePath = mWorkingDirectory + "/" + mBookID + ".pdf";
            File file = new File(bookFilePath);
            if (!file.exists()) {
                if(isCollected)
                    openBookNotFoundMsg();
                else {
                    if (DownloadLogic.getInstance().isBookDownloaded(mBookID))
                        DownloadLogic.getInstance().cancelDownload(mUserID, mBookID);
                }
            }
        }
    }

    private void initView() {
        popLayout = (FrameLayout) findViewById(R.id.ppdf_popLayout);
        mainContainer = (FrameLayout) findViewById(R.id.ppdf_main_container);
        displayImgV = (ImageView) findViewById(R.id.display_Img);
        mPreviewPager = (PDFViewPager) findViewById(R.id.previewPager);
        pdf_extend_layout = (PdfExtendLayout) findViewById(R.id.pdf_extend_layout);
        galleryBar = (ImageViewerActionBar) findViewById(R.id.gallery_actionbar);
        mBookmark_r_ImgV = (ImageView) findViewById(R.id.pdf_activity_bookmark_r);
        mBookmark_l_ImgV = (ImageView) findViewById(R.id.pdf_activity_bookmark_l);
        cutView = (CropImageView) findViewById(R.id.pdf_activity_cutview);
        BookLogic.getInstance().closeHardwareAcceleration(cutView);
        cropLayout = (RelativeLayout) findViewById(R.id.cropLayout);
        cutMarkLayout = (RelativeLayout) findViewById(R.id.cutMarkLayout);
        commentLabelBar = (CommentLabelBar) findViewById(R.id.commentLabelBar);
        drawViewEx = (DrawViewEx) findViewById(R.id.pdf_activity_drawviewex);
        drawToolLayout = (PdfPaintBarView) findViewById(R.id.pdf_draw_tool_layout);
        changePageAlertLayout = (FrameLayout) findViewById(R.id.ppdf_change_page_alert_layout);
        readerAlertLayout = (FrameLayout) findViewById(R.id.ppdf_reader_alert_layout);
        mWatermark = (AutofitTextView) findViewById(R.id.reader_water_mark_tv);
        // The watermark text is the current user id; refreshWatermark places and shows it on
        // marked pages.
        mWatermark.setText(SystemManager.getInstance().getCurrentUser());
        mClickTurnPageModRl = (RelativeLayout)
                findViewById(R.id.rl_click_turn_page_mod);

        mPageLeftIv = (ImageView) findViewById(R.id.btn_reader_page_left);
        mPageRightIv = (ImageView) findViewById(R.id.btn_reader_page_right);

        // The tap-to-turn layout is visible only in e-paper mode.
        if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
            mClickTurnPageModRl.setVisibility(View.VISIBLE);
        } else {
            mClickTurnPageModRl.setVisibility(View.GONE);
        }

        final boolean isPageTurningAnimation = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();
        mPageLeftIv.setAlpha(0.0F);
        mPageRightIv.setAlpha(0.0F);
        // Arrow taps use the same 1500 ms debounce as the volume keys and step one pager item,
        // showing the first-page toast at the start of the reading order.
        mPageLeftIv.setOnClickListener(v -> {
            if (allowClick()) {
                int index = mPreviewPager.getCurrentItem();
                if(isRightDirection && index == 0) {
                    openFirstPageMsg();
                } else {
                    mPreviewPager.setCurrentItem(--index, isPageTurningAnimation);
                }
            }
        });
        mPageRightIv.setOnClickListener(v -> {
            if (allowClick()) {
                int index = mPreviewPager.getCurrentItem();
                if(!isRightDirection && index == (mPreviewPagerAdapter.getCount() - 1)) {
                    openFirstPageMsg();
                } else {
                    mPreviewPager.setCurrentItem(++index, isPageTurningAnimation);
                }
            }
        });
    }

    private void initBundle() {
        Intent intent = getIntent();
        if (intent != null) {
            // Without extras the activity finishes after this method returns, while onCreate
            // continues.
            Bundle xbundle = intent.getExtras();
            if (xbundle != null) {
                mBookID = xbundle.getString("bookid");
                mBookLogShelfType = xbundle.getInt("BookLogShelfType");
                mWorkingDirectory = xbundle.getString("workingDir");

                isImportBook = xbundle.getBoolean("isImportBook", false);
                isCollected = xbundle.getBoolean("isCollected", false);
                // Collected items carry their own directory, page and article list; collectedPath
                // replaces workingDir.
                if (isCollected) {
                    isRealCollected = xbundle.getBoolean("isRealCollected", false);
                    articleId = xbundle.getString("articleID", "");
                    articleType = xbundle.getInt("articleType", -1);
                    mWorkingDirectory = xbundle.getString("collectedPath");
                    tmpPageNo = xbundle.getInt("pageNo", -1);
                    collectedArticleIds = xbundle.getStringArrayList("collect_article_ids");
                    collectedArticleIdIndex = xbundle.getInt("collect_article_id_index", 0);
                }

                mPackageId = xbundle.getString("package", "");

                // The stored last read page is 1-based; an import never opened (0 or less) starts
                // at page 1 and will show the edit tips.
                int pageNo = BookLogic.getInstance().getLastReadPage(mBookID);
                LogUtil.e("" , "lastReadPage=" + pageNo);
                if (isImportBook && pageNo <= 0) {
                    pageNo = 1;
                    mIsNeverOpen = true;
                    mIsShowEditTips = true;
                }
                // The pageNo extra wins over the stored page; one is subtracted for the 0-based
                // index and negatives become 0. Example: no extra and stored page 12 give 11; an
                // extra pageNo of 0 gives -1, then 0.
                lastReadingPage = xbundle.getInt("pageNo", pageNo) - 1;
                lastReadingPage = Math.max(0, lastReadingPage);
                articleChapter = xbundle.getInt("chapter", 0);
                isCatalog = xbundle.getBoolean("isCatalog", false);
                isArticle = xbundle.getBoolean("isClassical", false);
                isRecommend = xbundle.getBoolean("isRecommenBook", false);
                isEDM = xbundle.getBoolean("isEDM", false);

                // Falls back to the extract directory when neither workingDir nor collectedPath
                // was given.
                if (mWorkingDirectory == null) {
                    mWorkingDirectory = BookManager.getInstance().getBookExtractDirPath(mBookID, false);
                }

                checkFileIsExist();

                // Article or catalog mode holds only with a chapter above 0; otherwise both flags
                // go false and streaming follows pages.
                if (isArticle || isCatalog) {
                    if (articleChapter > 0) {
                        isArticle = true;
                        isChangeChapter = false;
                    } else {
                        isCatalog = false;
                        isArticle = false;
                        isChangeChapter = true;
                    }
                } else {
                    isCatalog = false;
                    isArticle = false;
                    isChangeChapter = true;
                }

                // An article that is not really collected is queued for deletion until the collect
                // button is pressed.
                if (isArticle && !isRealCollected) {
                    UserPreferencesManager.getInstance().setArticleIDWaitForDelete(mUserID, articleId);
                }
                articlePic = xbundle.getString("collect_article_pic");
                articleTitle = xbundle.getString("collect_artile_title");
                return;
            }
        }
        finish();
    }

    private void initPdfViewer(float scale, float dpi) {
        try {
            pdfViewer = new PDFViewer(this, displayImgV, scale, pdf_extend_layout, dpi,
                    new PDFViewer.PDFViewerListener() {

                        @Override
                        public void renderCompleted(int pageNumber) {
                            if (mOperationTipsFragment == null)
                                showBookInfoEditTips();
                            if (!isImportBook && !isObfuscate) {
                                ContentProtecter protecter = PurePdfContentProtector.getInstance(bookFilePath);
                                if (protecter != null)
                                    protecter.obfuscate();
                                isObfuscate = true;
                            }
                            if (isArticle) {
                                mStartReadTime = System.currentTimeMillis();
                            }
                        }

                        @Override
                        public void renderError( int errorCode, Object obj ) {
                            renderCatchError(errorCode, obj);
                        }

                        @Override
                        public void preRender( int pageNumber ) {
                        }

                        // A finished page bitmap re-runs the readiness check for that page.
                        @Override
                        public void renderBmpCompleted( int pageIndex ) {
                            checkPageIsReady(pageIndex);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void renderCatchError(final int errorCode, final Object obj) {
        // Only OutOfMemoryError is handled: the low-memory dialog, which finishes the activity, is
        // posted to the main thread.
        if (obj instanceof OutOfMemoryError) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    openLowMemoryErrorDialog();
                }
            });
        }
    }

    private void initPdfExtendLayout() {
        pdf_extend_layout.setOnSizeChangedListener(new PdfExtendLayout.OnSizeChangedListener() {

            @Override
            public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
                // The first layout (old size 0) is skipped; later size changes re-place the
                // overlays once metadata is ready.
                if (xOld > 0 && yOld > 0) {
                    if (isMetaReady) {
                        refreshBookExtendInfo();
                    }
                }
                Log(TAG, "xNew=" + xNew + ", yNew=" + yNew + ", xOld=" + xOld + ", yOld=" + yOld);
            }
        });
    }

    private void initPreviewPager(){
        // Does nothing before initBookPageInfo sets mBook. The adapter is set on a later
        // main-thread pass, and setSaveEnabled(false) keeps the pager from restoring an old item.
        if(mBook != null){
            mPreviewPagerAdapter = new PreviewSlidePagerAdapter(getSupportFragmentManager(),NewPurePdfActivity.this, mPreviewList,isRightDirection,0);
            mPreviewPagerAdapter.openExtendView();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPreviewPager.setVisibility(View.VISIBLE);
                    mPreviewPager.setSaveEnabled(false);
                    mPreviewPager.setAdapter(mPreviewPagerAdapter);
                }
            });

            mPreviewPager.setPDFViewPagerListener(new PDFViewPager.PDFViewPagerListener() {

                // Edge checks use a 30 px margin; if the viewer fails they report true so the
                // pager can still turn pages.
                @Override
                public boolean isOnRightSide() {
                    try {
                        return pdfViewer.isOnRightSide(30);
                    } catch (Exception e) {
                        return true;
                    }
                }

                @Override
                public boolean isOnLeftSide() {
                    try {
                        return pdfViewer.isOnLeftSide(30);
                    } catch (Exception e) {
                        return true;
                    }
                }

                @Override
                public boolean pagerCanScroll() {
                    // The pager may scroll only while the page is at fit scale, so zoomed pages
                    // pan instead.
                    try {
                        return pdfViewer.isFitScale();
                    } catch (Exception e) {
                        return true;
                    }
                }

                @Override
                public boolean filterOnTouch() {
                    isViewPagerGesture = true;
                    return filterViewPagerOnTouch;
                }

            });

            mPreviewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                private int offset = 0;
                private int position = 0;
                private int count = 0;
                private boolean isScrolled = false;

                @Override
                public void onPageSelected(int position) {
                    // pager items run backwards when the book is not read right-to-left
                    int finalPosition ;
                    if(!isRightDirection){
                        finalPosition = (mPreviewPagerAdapter.getCount() -1)- position;
                    } else {
                        finalPosition = position;
                    }
                    // The watermark shows when the list position is one of the randomly marked
                    // ones.
                    if(mMarkPageList != null){
                        if(mMarkPageList.contains(finalPosition)){
                            refreshWatermark(true);
                        } else {
                            refreshWatermark(false);
                        }
                    }
                    // The list position gives the 0-based page through mBook; currentPage becomes
                    // it and checkPageIsReady renders or downloads it. Example: 10 items in
                    // reversed order, item 2 maps to position 7.
                    int pageNo = mBook.getPageNo(finalPosition);
                    prePage = currentPage;
                    currentPage = pageNo;
                    checkPageIsReady(pageNo);
                    this.position = position;
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Any pixel offset means a real scroll; three callbacks at offset 0 count as a
                    // drag that did not move. Either way the overlays close.
                    if(positionOffsetPixels > 0){
                        isScrolled = true;
                        offset = positionOffsetPixels;
                    }
                    if(offset == 0){
                        count++;
                    }
                    if(count >= 3 || isScrolled){
                        closeBookExtendInfo();
                    }
                    if(positionOffsetPixels == 0){
                        refreshChangePageAlert();
                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // On drag start the page-change alert hides. When scrolling stops, closed
                    // overlays are queued for the current page again.
                    if(state == ViewPager.SCROLL_STATE_DRAGGING){
                        changePageAlertLayout.setVisibility(View.GONE);
                    } else {
                        if(isCloseBookExtendInfo){
                            addInitBookExtendInfoThread(currentPage);
                        }
                        // After a drag at an end that did not move, the end or first page message
                        // shows; item 0 is the last page in reversed order and the first page
                        // otherwise.
                        if(count > 3 || offset > 0){
                            try {
                                pdfViewer.onDragEnd();
                            } catch (Exception e) {
                            }

                            // a drag without movement at either end shows the first/last page message
                            if(!isRightDirection && !isScrolled) {
                                if(position == 0 && offset == 0){
                                    openEndPageMsg();
                                } else if(position == (mPreviewPagerAdapter.getCount() -1)  && offset==0){
                                    openFirstPageMsg();
                                }
                            } else {
                                if(!isScrolled) {
                                    if (position == 0 && offset == 0) {
                                        openFirstPageMsg();
                                    } else if (position == (mPreviewPagerAdapter.getCount() - 1) && offset == 0) {
                                        openEndPageMsg();
                                    }
                                }
                            }
                        }
                        // Counters reset for the next gesture.
                        isScrolled = false;
                        offset = 0;
                        count = 0;
                    }
                }
            });

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Moves to the starting page without animation. ViewPager does not report
                    // selecting the item it already holds, so item 0 is readied here by hand.
                    int finalPage =  mBook.getPageIndex(currentPage);
                    if(!isRightDirection){
                        finalPage = (mPreviewPagerAdapter.getCount() -1)- finalPage;
                    }
                    mPreviewPager.setCurrentItem(finalPage,false);
                    if(finalPage == 0){
                        checkPageIsReady(currentPage);
                        if(mMarkPageList != null){
                            if(mMarkPageList.contains(finalPage)){
                                refreshWatermark(true);
                            } else {
                                refreshWatermark(false);
                            }
                        }
                    }
                }
            });
        }

    }

    private void initMultipleFormatData(){
        // Only non-article, non-import, non-trial books look for other editions; a key shared by
        // several editions keeps the last one.
        if(mBookInfo != null && !isArticle && !isImportBook && !isRecommend){
            String selfListID = SystemManager.getInstance().getCurrentUser();
            List<BookInfo> list = BookLogic.getInstance().getMultipleFormatBookList(selfListID, mBookInfo.getBook_ISBN(), mBookInfo.getBookVersion());
            int count = list.size();
            if(count > 1){
                mMultipleBookInfo = new HashMap<String, BookInfo>();
                mMultipleBookFromat = new HashMap<Integer,String>();
                for(BookInfo info : list){
                    String bookID = info.getBook_id();
                    // Multimedia editions go under key 6, format 5 under key 5, and all others
                    // under key 0.
                    if(info.isMultiMedia()){
                        mMultipleBookFromat.put(6, bookID);
                    }else {
                        if(info.getFormat() == 5){
                            mMultipleBookFromat.put(5, bookID);
                        } else {
                            mMultipleBookFromat.put(0, bookID);
                        }
                    }
                    mMultipleBookInfo.put(bookID, info);
                }
            }
        }

    }

    //控制格式轉換按鈕
    private void refreshFormatTool(){
        if(mToolView != null){
            // An edition counts as ready at download state 7; the tool shows the buttons that
            // exist and marks which are ready.
            if(mMultipleBookInfo != null && mMultipleBookFromat != null &&  mMultipleBookInfo.size() > 1){
                boolean hasP = mMultipleBookFromat.containsKey(5);
                boolean hasF = mMultipleBookFromat.containsKey(0);
                boolean hasM = mMultipleBookFromat.containsKey(6);
                BookInfo pInfo = null;
                if(hasP){
                    pInfo = mMultipleBookInfo.get(mMultipleBookFromat.get(5));
                }
                boolean isPReady =  (pInfo != null && pInfo.getDownloadState() == 7);
                BookInfo fInfo = null;
                if(hasF){
                    fInfo = mMultipleBookInfo.get(mMultipleBookFromat.get(0));
                }
                boolean isFReady =  (fInfo != null && fInfo.getDownloadState() == 7);
                BookInfo mInfo = null;
                if(hasM){
                    mInfo = mMultipleBookInfo.get(mMultipleBookFromat.get(6));
                }
                boolean isMReady =  (mInfo != null && mInfo.getDownloadState() == 7);
                mToolView.setFormatTool(true, hasP, hasF, hasM);
                mToolView.refreshFormatTool(isPReady, isFReady, isMReady);
            } else {
                mToolView.setFormatTool(false, false, false, false);
            }
        }
    }

    /**
     * Binds the tool view to both listeners, then fills the format buttons; it needs mBookInfo, so
     * it runs after initBookInfo.
     */
    private void initTitleBar(){
        mToolView = (ReaderToolViewV5) findViewById(R.id.reader_tool_view);
        mToolView.init(0,mReaderToolListener,mReaderToolDataListener);

        initMultipleFormatData();
        refreshFormatTool();
    }

    /**
     * Turns a byte count string into text. Below 1 MB it shows whole KB as a float: 524288 gives
     * 512.0KB. Otherwise it keeps one decimal of the MB value: 3670016 gives 3.5MB. Unparseable
     * input gives 0.0KB.
     */
    private String getSizeString(String size){
        try {
            String sizeStr = "";
            float sizeF = Float.parseFloat(size);
            float sizeMb = sizeF / (1024 * 1024);
            if(sizeMb < 1){
                long sizeK = Long.parseLong(size) / 1024;
                sizeStr = (float)(sizeK)+"KB";
            } else {
                sizeStr = sizeMb + "";
                int point = sizeStr.indexOf(".");
                sizeStr = sizeStr.substring(0, point) + sizeStr.substring(point,point + 2);

                sizeStr += "MB";
            }
            return sizeStr;
        } catch (Exception e) {
        }
        return "0.0KB";
    }

    /**
     * Three modes by which arguments are null: type and size ask to download with two buttons,
     * type alone reports a finished download, and neither reports a download in progress without
     * buttons. An open dialog is dismissed first.
     */
    private synchronized void showDownloadBookDialog(final String bookID, final String type, final String size){
        if(mHandler != null){
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if(mDownloadDialog != null){
                        mDownloadDialog.dismiss();
                    }
                    String strLeft = null;
                    String strRight = null;
                    String strMsg = null;
                    if(type != null){
                        if(size != null){
                            // The message is a format string filled with the type label and the
                            // size text.
                            String msg = getString(R.string.reader_download_dialog_text_start);
                            strLeft = getString(R.string.reader_button_no);
                            strRight = getString(R.string.book_info_download);
                            StringBuilder sb = new StringBuilder();
                            Formatter formatter = new Formatter(sb);
                            String sizeStr = getSizeString(size);
                            formatter.format(msg, type,sizeStr);
                            formatter.close();
                            strMsg = sb.toString();
                        } else {
                            String msg = getString(R.string.reader_download_dialog_text_completed);
                            StringBuilder sb = new StringBuilder();
                            Formatter formatter = new Formatter(sb);
                            formatter.format(msg, type);
                            formatter.close();
                            strMsg = sb.toString();
                        }
                    } else {
                        strMsg = getString(R.string.reader_download_dialog_text_downloading);
                    }

                    mDownloadDialog = new CustomAlertDialogBuilder(
                            NewPurePdfActivity.this,
                            R.style.ShelfBookInfoDialog,
                            strMsg,
                            strLeft,
                            strRight, new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                        @Override
                        public void onRightBtnOnClick() {
                            // Confirming marks the edition as state 4 locally and starts its
                            // download under the reader shelf type.
                            BookInfo bookInfo = getMultipleBookInfoByBookId(bookID);
                            if(bookInfo != null){
                                bookInfo.setDownloadState(4);
                                DownloadLogic.getInstance().startDownload(mUserID, bookID, BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Reader));
                            }
                            mDownloadDialog = null;
                        }

                        @Override
                        public void onLeftBtnOnClick() {
                            mDownloadDialog = null;
                        }
                    });
                    mDownloadDialog.setCancelable(true);
                    mDownloadDialog.show();
                    // a dialog without buttons closes itself
                    if(strLeft == null && strRight == null){
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if(mDownloadDialog != null){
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

    private BookInfo getMultipleBookInfoByBookId(String bookID){
        if(mMultipleBookInfo != null && mMultipleBookInfo.containsKey(bookID)){
            return mMultipleBookInfo.get(bookID);
        }
        return null;
    }

    /**
     * One password dialog at a time. Its left button stores the typed password and runs
     * initOpenBook again; the right button only drops the reference.
     */
    private synchronized void openInputPasswordDialog(boolean isFail){
        if(mPasswordDialog != null && mPasswordDialog.isShowing()){
            return;
        }
        String strMsg = isFail ? getString(R.string.book_import_need_password_fail_msg)
                : getString(R.string.book_import_need_password_msg);
        mPasswordDialog = new CustomAlertDialogBuilder(
                NewPurePdfActivity.this,
                R.style.ShelfBookInfoDialog,
                strMsg,
                getString(R.string.reader_button_ok), new CustomAlertDialogBuilder.CustomInputAlertDialogListener() {

            @Override
            public void onLeftBtnOnClick(String password) {
                mPasswordDialog = null;
                BookDBManager.getInst().updateBookDownloadedPassword(mUserID, mBookID, password);
                try {
                    initOpenBook();
                } catch (Exception e) {
                    e.printStackTrace();
                    openBookErrorMsg();
                }
            }

            @Override
            public void onRightBtnOnClick(String password) {
                mPasswordDialog = null;
            }
        });
        mPasswordDialog.setCancelable(true);
        mPasswordDialog.show();
    }

    /**
     * Low memory ends reading: both buttons finish the activity and the dialog cannot be
     * cancelled.
     */
    private synchronized void openLowMemoryErrorDialog(){
        if(mLowMemoryDialog != null && mLowMemoryDialog.isShowing()){
            return;
        }
        mLowMemoryDialog = new CustomAlertDialogBuilder(
                NewPurePdfActivity.this,
                R.style.ShelfBookInfoDialog,
                getString(R.string.low_memory_msg),
                "\u96e2\u958b", new CustomAlertDialogBuilder.CustomAlertDialogListener() {

            @Override
            public void onRightBtnOnClick() {
                mLowMemoryDialog = null;
                finish();
            }

            @Override
            public void onLeftBtnOnClick() {
                mLowMemoryDialog = null;
                finish();
            }
        });
        mLowMemoryDialog.setCancelable(false);
        mLowMemoryDialog.show();
    }

    public void checkMetaDownload(){
        // Checks only while not ready, and collected items are ready at once. Once ready the book
        // opens; an open failure shows the book error dialog while isMetaReady stays true.
        if(!isMetaReady){
            isMetaReady = DownloadLogic.getInstance().bookMetaIsFinish(mBookID);
            if(isCollected){
                isMetaReady = true;
            }
            if(isMetaReady){
                try {
                    initOpenBook();
                } catch (Exception e) {
                    e.printStackTrace();
                    openBookErrorMsg();
                }
            }
        }
        Log(TAG, "checkMetaDownload isMetaReady="+isMetaReady);
    }


    /**
     * Returns at once after a full run. Each step needs the earlier ones: book info for the tool
     * view, a successful openPdf for the page count, mBook for the reading range, and the final
     * page list for the watermark and pager. A failed openPdf returns before the flag is set, so a
     * password retry can run it again.
     */
    protected synchronized void initOpenBook() throws Exception {
        Log(TAG, "initOpenBook mBookID=" + mBookID);
        if (isOpenBookInit) {
            return;
        }

        initBookInfo();

        if(isImportBook && !mIsShowEditTips){
            checkIsShowEditTips();
        }

        initTitleBar();

        if(!openPdf(bookFilePath)){
            return;
        }
        initBookPageInfo();
        initReadingPage();
        initRandomWatermark();
        initPreviewPager();
        initGallery();
        initLoader();
        initBookMark();
        initBookMemo();
        initTuYa();
        showOperationTips();
        initChangePageAlert(isRightDirection,currentPage);
        isOpenBookInit = true;
        closeReaderLoading();
    }

    private void initBookInfo(){
        String userID = SystemManager.getInstance().getCurrentUser();
        mBookInfo = BookLogic.getInstance().getBookInfo(userID, mBookID);
        // The series name falls back to the book name when empty; the subscribe toasts show it.
        mSubscribeName = mBookInfo.getBook_ISBNName();
        if(mSubscribeName == null || mSubscribeName.equals("")){
            mSubscribeName = mBookInfo.getBook_name();
        }
        settingData = new BookSetting(mUserID);
    }

    private boolean openPdf(String workDirPath) throws Exception {
        boolean result = false;

        try {

            File bookFile = new File(bookFilePath);
            if (!bookFile.exists() == true) {
                // 加密格式的pdf檔案不存在，顯示訊息
                openBookNotFoundMsg();
                return false;
            }
            ContentProtecter protecter = PurePdfContentProtector.getInstance(workDirPath, true);
            String bookPassword = "";
            if (isImportBook) {
                bookPassword = BookDBManager.getInst().getBookDownloadedPassword(mUserID, mBookID);
            } else {
                boolean res = protecter.deObfuscate();
                if (!res) {
                    throw new Exception("deObfuscate is fail.");
                }
            }
            try {
                // 沒有密碼時使用無密碼的方法開啟
                if (bookPassword == null || "".equals(bookPassword)) {
                    pdfViewer.openPdf(workDirPath);
                } else {
                    pdfViewer.openPdf(workDirPath, bookPassword);
                }
            } catch (NoClassDefFoundError error) {
                // The password errors arrive as a NoClassDefFoundError whose message names the
                // exception; either one clears the stored password and asks again, with the
                // wrong-password wording for the second. Other errors of this type fall through to
                // reading the page count.
                if (error.getMessage().contains("MuPdfPasswordRequiredException")) {
                    BookDBManager.getInst().updateBookDownloadedPassword(mUserID, mBookID, "");
                    // 顯示pdf 需輸入密碼dialog
                    openInputPasswordDialog(false);
                    return false;
                } else if (error.getMessage().contains("MuPdfWrongPasswordEnteredException")) {
                    BookDBManager.getInst().updateBookDownloadedPassword(mUserID, mBookID, "");
                    // 顯示pdf密碼錯誤 且需輸入密碼dialog
                    openInputPasswordDialog(true);
                    return false;
                }
            } catch (Exception e) {
                // Other open failures show the prompt with a password choice for imports, or the
                // book error dialog otherwise.
                if (isImportBook) {
                    openBookErrorOrPwdMsg();
                } else {
                    openBookErrorMsg();
                }
                return false;
            }

            // 取得總頁數
            pdfTotalPages = pdfViewer.getCountPages();

            // Downloaded books get their chapter structure parsed from the PDF when none is
            // stored; imports go through executeImportBookChapter.
            if (!isImportBook) {
                // 判斷這本書的章節資訊是否存在
                if (BookLogic.getInstance().isHaveBookStructure(mUserID, mBookID) == false) {
                    BookImportLogic.getInstance().parsePdfChapter(mUserID, mBookID, pdfTotalPages, true);
                }
            } else {
                // Book Chapter
                executeImportBookChapter();
            }
            result = true;

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            if (isImportBook) {
                openBookErrorOrPwdMsg();
            } else {
                openBookErrorMsg();
            }
            return false;
        }
    }

    /**
     * 產生章節cache
     */
    private void executeImportBookChapter() {
        // Runs for an import with no cover: parses chapters and records the first page image as
        // cover, the working directory plus /000 from the %03d format of 0.
        if (isImportBook && mBookInfo != null && ((mBookInfo.getBook_cover() == null) || "".equals(mBookInfo.getBook_cover()))) {
            BookImportLogic.getInstance().parsePdfChapter(mUserID, mBookID, pdfTotalPages, true);

            // add book cover url in database
            String coverURL = "file://" + mWorkingDirectory + "/" + String.format("%1$03d", 0);
            BookDBManager.getInst().updateBookDetailCoverURL(mBookID, coverURL);
        }
    }

    private void closePdf() throws Exception {
        if (!isImportBook) {
            // 重新加密內容
            if(isOpenBookInit && isObfuscate) {
                ContentProtecter protecter = PurePdfContentProtector.getInstance(bookFilePath);
                if (protecter != null) {
                    protecter.obfuscate();
                }
            }
        }
    }

    /**
     * 跳到指定頁
     *
     * @param index 指定的頁碼
     */
    protected void moveToPage(int index) {
        // index is a 0-based page. Nothing happens before metadata or the pager adapter exist.
        if (isMetaReady == false) {
            return;
        }

        if (mPreviewPagerAdapter == null) {
            return;
        }

        // 如果選到指定的頁碼同一頁,則只重新檢查頁面
        if (currentPage == index) {

            // Same page: only re-check readiness, for example after its download finishes.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    checkPageIsReady(currentPage);
                }
            });
        } else {
            int pageIndex = mBook.getPageIndex(index);

            // A page outside the current list jumps to the last list entry: item 0 in reversed
            // order, the last item otherwise.
            if (pageIndex == -1) {
                // 找不到頁碼時跳到最前或最後
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        int lastItem = mPreviewPagerAdapter.getCount() - 1;
                        int item = !isRightDirection ? 0 : lastItem;
                        mPreviewPager.setCurrentItem(item, false);
                    }
                });
                return;
            }

            // 換算成ViewPager的位置
            final int position;
            // Example: 10 items in reversed order, list position 3 becomes item 6. The jump is
            // posted and unanimated, and onPageSelected does the rest.
            if (!isRightDirection) {
                position = mPreviewPagerAdapter.getCount() - 1 - pageIndex;
            } else {
                position = pageIndex;
            }

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mPreviewPager.setCurrentItem(position, false);
                }
            });
        }

    }

    /**
     * index is a 0-based page. Closes the overlays, records the pager item, then takes one of four
     * paths: end page, import page still to draw, page image ready, or page still missing.
     */
    protected void checkPageIsReady(int index) {
        long startTime = System.currentTimeMillis();

        if (isMetaReady == false) {
            return;
        }

        if (mPreviewPagerAdapter == null) {
            return;
        }

        closeBookExtendInfo();

        int newPageIndex = mBook.getPageIndex(index);
        int position = newPageIndex;
        if (!isRightDirection) {
            position = mPreviewPagerAdapter.getCount() - 1 - newPageIndex;
        }

        preIndex = currentIndex;
        currentIndex = position;

        final PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) this.mPreviewPagerAdapter.getItem(position);
        // The END_PAGE entry gets the end view, saves the reading log for the previous page and
        // fits the scale, then stops.
        if(checkIsEndPage(newPageIndex, currentIndex)) {
            mIsLastPage = true;
            addSaveReadingLogThread(prePage);
            Log(TAG, "addSaveReadingLogThread prePage=" + prePage + ", currentPage=" + currentPage);
            try {
                pdfViewer.setFitScale();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else {
            mIsLastPage = false;
        }

        // Download state comes through isPageDownloaded's cache; collected items skip that check
        // in the second path.
        final boolean isPageFinish = isPageDownloaded(index);
        // An import whose page image is not there yet: draws it into the working directory and
        // shows the init state until it appears.
        if (!fragment.isPageExist() && isImportBook && isPageFinish) {
            // 不能確定圖一定是否已經draw
            pdfViewer.drawPdfPageBmp(mWorkingDirectory);
            final ReaderLoadingView  loadingView = fragment.getLoadingView();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!fragment.isPageExist()) {
                            loadingView.setReaderLoadingBgStyle(ReaderLoadingViewBgStyle.TRANSPARENT);
                            fragment.showLoadingView(false);
                            showLoadingView(loadingView, ReaderLoadingViewStatus.DISPLAY_INIT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            renderFinishPage(index, fragment.getImageView());
        } else if (fragment.isPageExist() && (isPageFinish || isCollected)) {
            pdfViewer.drawPdfPageBmp(null);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    fragment.closeLoadingView();
                    fragment.refreshBitmap();
                }
            });

            ImageView imgV = fragment.getImageView();
            imgV.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gesture.onTouchEvent(event);
                    return true;
                }
            });

            Log(TAG, "checkPageIsReady isPageExist 第" + (currentPage + 1) + "頁 init 時間 =" + (System.currentTimeMillis()-startTime));
            renderFinishPage(index, imgV);
        } else {
            // Page missing: shows the thumbnail and either a stored error with retry, or the
            // loading animation plus a download request.
            final ReaderLoadingView  loadingView = fragment.getLoadingView();
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    refreshChangePageAlert();
                    fragment.refreshBitmap();
                    if (previewImgV != null) {
                        previewImgV.setScaleType(ScaleType.FIT_CENTER);
                    }
                }
            });

            // The error is shown once and cleared; the retry listener shows loading again, or
            // hides the view if the image has arrived since, and requests the page (1-based).
            if (errorType != null) {
                // 圖片下載失敗或超時
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ReaderLoadingViewStatus status = ReaderLoadingViewStatus.DISPLAY_FAIL;
                            if (errorType == DownloadErrorType.DOWNLOAD_TIMEOUT) {
                                status = ReaderLoadingViewStatus.DISPLAY_TIMED_OUT;
                            }
                            fragment.getLoadingView().setReaderLoadingBgStyle(ReaderLoadingViewBgStyle.TRANSPARENT);
                            fragment.getLoadingView().setReaderLoadingStatus(status);
                            fragment.showLoadingView(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        errorType = null;
                    }
                });
                // 點擊畫面重新載入
                loadingView.setReaderLoadingViewListener(new ReaderLoadingViewListener() {

                    @Override
                    public void press(ReaderLoadingViewType type) {
                        switch (type) {
                            case PRESS_FAIL:
                            case PRESS_TIMEOUT:
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // ★圖片載入中(動畫)
                                        if (!fragment.isPageExist()) {
                                            showLoadingView(loadingView, ReaderLoadingViewStatus.DISPLAY_LOADING);
                                            loadingView.setProgress(0);
                                        } else {
                                            // 圖片已存在
                                            loadingView.setReaderLoadingStatus(ReaderLoadingViewStatus.DISPLAY_NONE);
                                        }

                                    }
                                });
                                // reload
                                errorType = null;
                                addDownloadThread(index + 1);
                                break;
                            // A tap on the loading view toggles the tool view unless it closed
                            // within the last 700 ms.
                            case PRESS_VIEW:
                                if (isTitleBarCanShow()) {
                                    // 顯示控制列
                                    toggleMenu();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

            } else {
                // ★圖片載入中(動畫)
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!fragment.isPageExist()) {
                                loadingView.setReaderLoadingBgStyle(ReaderLoadingViewBgStyle.TRANSPARENT);
                                fragment.showLoadingView(false);
                                showLoadingView(loadingView, ReaderLoadingViewStatus.DISPLAY_LOADING);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                // Requests the page as 1-based index + 1.
                addDownloadThread(index + 1);
            }
        }
        Log(TAG, "checkPageIsReady 第" + (currentPage + 1) + "頁 init 時間 =" + (System.currentTimeMillis()-startTime));
    }

    /**
     * Fits the page at once, then after 250 ms renders it (shifted for collected items), reapplies
     * a locked scale and offset and queues the overlays; the reading log is queued right away.
     */
    protected void renderFinishPage(final int pageIndex, final ImageView preView) {
        final long startTime = System.currentTimeMillis();
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    pdfViewer.setFitScale();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                previewImgV = preView;
                Log(TAG, "renderFinishPage previeImgV setScaleType 第" + (currentPage + 1) + "頁 render 時間 ="
                        + (System.currentTimeMillis()-startTime));
            }});
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    int index = getIsCollectedPageIndex(pageIndex);
                    Log(TAG, "index=" + index + ", minReadPageIndex=" + minReadPageIndex + ", pageIndex=" + pageIndex);
                    pdfViewer.renderPage(index, preView);
                    if (settingData.keeppdfscale) {
                        // 保留原先的縮放比例與位置
                        float offsetX = settingData.getOffsetX();
                        float offsetY = settingData.getOffsetY();
                        pdfViewer.setInitSacleRatio(offsetX, offsetY, settingData.getScaleRatio());
                    }
                    addInitBookExtendInfoThread(pageIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 250);
        addSaveReadingLogThread(pageIndex);
        Log(TAG, "renderFinishPage addSaveReadingLogThread 第" + (currentPage + 1) + "頁 render 時間 ="
                + (System.currentTimeMillis()-startTime));
    }

    /**
     * 已收藏時，index需要扣除minReadPageIndex
     *
     * @param pageIndex
     * @return
     */
    protected int getIsCollectedPageIndex(int pageIndex) {
        // Example: minReadPageIndex 40 and page 42 render viewer page 2.
        return isCollected ? pageIndex - minReadPageIndex : pageIndex;
    }

    /**
     * Example: page 5 asks DownloadLogic about page 6; a yes is cached, a no is asked again on the
     * next call.
     */
    protected boolean isPageDownloaded(int pageIndex) {
        if (pageIsFinishList == null) {
            pageIsFinishList = new ArrayList<Integer>();
        }

        if (pageIsFinishList.contains(Integer.valueOf(pageIndex))) {
            return true;
        } else {
            boolean isFinish = DownloadLogic.getInstance().isPageDownloaded(mBookID, pageIndex + 1);
            if (isFinish) {
                pageIsFinishList.add(pageIndex);
            }
            return isFinish;
        }
    }

    /**
     * True only for the entry after maxReadIndex, the END_PAGE marker: with 20 pages plus the
     * marker, maxReadIndex is 19 and index 20 is the end. The end view is attached and the
     * thumbnail centered.
     */
    protected boolean checkIsEndPage(int pageIndex, int position) {
        // 是否到結尾頁
        if (pageIndex != maxReadIndex && pageIndex == (maxReadIndex + 1)) {
            setExtendView((PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(position), position);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (previewImgV != null) {
                        previewImgV.setScaleType(ScaleType.FIT_CENTER);
                    }
                }
            });
            return true;
        }
        return false;
    }

    protected void setExtendView(final PreviewSlidePageFragment fragment, final int position) {
        if (fragment == null) {
            return;
        }
        // 尾頁功能
        final ViewGroup extendView = fragment.getExtendView();
        if (extendView == null) {
            return;
        }

        // Adds the end view once, while it has no child or still has the display's height. Its
        // height comes from the PDF page size, then the fitted thumbnail height, then the display
        // height.
        if (extendView.getChildCount() < 1 || extendView.getHeight() == displayImgV.getHeight()) {
            int h = -1;
            try {
                h = (int) pdfViewer.getPdfPageSize().y;
            } catch (Exception e) {
            }
            try {
                if (h < 1 || h == displayImgV.getHeight()) {
                    h = getFitScaleHeight(mPreviewList.get(position));
                }
            } catch (Exception e) {
            }
            if(h < 1) {
                h = displayImgV.getHeight();
            }
            final int mHeight = h;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    View child = getLastPageView();
                    fragment.addExtendChildView(child, mHeight);
                }
            });
        }
    }

    /**
     * Reads only the image bounds and returns the height after fitting inside displayImgV.
     * Example: a 1000 x 1500 image in 1080 x 1920 gives min(1.08, 1.28) x 1500 = 1620.
     */
    protected int getFitScaleHeight(String filePath) throws FileNotFoundException {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new FileInputStream(filePath), null, options);

        int width = options.outWidth;
        int height = options.outHeight;
        float widthRatio = (float) displayImgV.getWidth() / width;
        float heightRatio = (float) displayImgV.getHeight() / height;
        return (int) (Math.min(widthRatio, heightRatio) * height);
    }

    protected View getLastPageView() {
        // Trial and EDM books show rent or login prompts; the chapter shelf's last chapter and
        // plain books show the finish view; articles show related articles.
        if (isRecommend || isEDM) {
            // recommend 或 EDM 需要判斷是否登入
            if (PersonalLogic.getInstance().isLogin()) {
                return getUnRentView();
            } else {
                return getUnloginView();
            }

        } else if (isBookChapterShelf() && mIsLastChapter) {
            // 類別系列書 判斷是否是最後一章
            return getBookReadFinishView();

        } else if (isArticle) {
            // 文章顯示相關文章資訊
            return getArticleFinishView(CollectArticleLogic.getInstance().getBannerArticleRelatedInfo(mUserID, articleId));
        } else {
            return getBookReadFinishView();
        }
    }

    /**
     * isBanner is not read; the tap toggles the tool view.
     */
    protected void onSingleTapEvent(boolean isBanner) {
        // 顯示控制列
        toggleMenu();
    }



    /**
     * Closes the tool view at most once per 250 ms and records the close time for
     * isTitleBarCanShow; the argument is not read.
     */
    protected void clearToolBar(boolean toolBarActionGotoPage) {
        // 250ms 內不重複關閉工具列
        if (System.currentTimeMillis() - toolBarClearTime >= 250) {
            toolBarClearTime = System.currentTimeMillis();

            if (mToolView != null && (mToolView.isShown())) {
                titleBarCloseTime = System.currentTimeMillis();
                mToolView.close();
            }

        }
    }

    // 頁首顯示訊息
    private void openFirstPageMsg() {
        // No toast for articles or trial books; an earlier toast is cancelled first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isArticle && !isRecommend) {
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(HBApplication.getAppContext(), "已經是頁首", Toast.LENGTH_SHORT);
                    mToast.show();
                }
            }
        });
    }

    // 顯示載入錯誤
    private void openLoadingError(final DownloadErrorType errorType) {
        // Changes only the full-screen loading view, which exists until closeReaderLoading removes
        // it.
        if (loadingView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReaderLoadingViewStatus status = ReaderLoadingViewStatus.DISPLAY_FAIL;
                    if (errorType == DownloadErrorType.DOWNLOAD_TIMEOUT) {
                        status = ReaderLoadingViewStatus.DISPLAY_TIMED_OUT;
                    }
                    loadingView.setReaderLoadingStatus(status);
                }
            });
        }
    }

    // 無法開啟目前頁次顯示訊息
    private void openBookErrorMsg() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Chapter of the current page for the error dialog; 5 is passed as the format.
                int chapterIndex = getChapterInfo(currentPage, null);
                BookLogic.getInstance().openBookErrorDialog(NewPurePdfActivity.this, mUserID, mBookID, chapterIndex, 5,
                        BookErrorType.BookError);
            }
        });

    }

	protected void initBookPageInfo() throws Exception {
		// ANDROID_ID, or a fixed string when unavailable, is handed to PPdfBook with the book id
		// and directory. The direction comes from the book, and zero pages aborts opening with the
		// error dialog.
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (android_id == null) {
			android_id = "springhouse"; // failed use this name as key
		}

		mBook = new PPdfBook(mBookID, mWorkingDirectory, android_id);
		mPreviewList = mBook.getThumbList();
		isRightDirection = mBook.isPageRightDirection();

		if (mBook.getTotalPageNum() <= 0) {
			openBookErrorMsg();
			throw new Exception("The book total page < 0");
		}

		// get last read Page info.
		StringBuffer buffer = new StringBuffer();
		mBook.getPageIndexLocation(currentPage, buffer);
	}
	
	protected void initReaderAlert(boolean isRecord) {
		// The alert is built while its preference flag is 0; VIP shelf items use their own flag.
		// Closing it shows pending import tips.
		boolean isVipShelf = getIsVipShelf();
		int isShowAlert = 0;
		if (getIsVipShelf()) {
			isShowAlert = UserPreferencesManager.getInstance().mReaderVipAlert;
		} else {
			isShowAlert = UserPreferencesManager.getInstance().mReaderAlert;
		}
		if (isShowAlert == 0) {
			mReaderAlertView = new ReaderAlertView(NewPurePdfActivity.this, isRecord, true, isVipShelf, new ReaderAlertView.readerAletrListen() {
				@Override
				public void cancelAlert() {
					if (mReaderAlertView != null)
						readerAlertLayout.removeView(mReaderAlertView);
					mReaderAlertView = null;
					readerAlertLayout.setVisibility(View.GONE);
					showBookInfoEditTips();
					isAlert = true;
					System.gc();
				}
			});

		}
	}

	/**
	 * initReadingPage
	 * 
	 * reset minReadPageIndex & minReadIndex & maxReadIndex & currentPage
	 */
	private void initReadingPage() throws Exception {
		// Sets the reading range per mode. Each mode narrows mBook, replaces the last thumbnail
		// entry with the END_PAGE marker, and sets minReadIndex 0 and maxReadIndex size - 2.
		currentPage = lastReadingPage;
		Cursor c;

		// 文章章節
		if (isArticle == true) {
			int endPage = -1;
			if (articleChapter < 1) {
				openBookChapterError();
				throw new Exception("The book article Chapter < 1");
			}
			// Article mode: the first and last rows of the chapter give 1-based pages, made
			// 0-based; the first also becomes minReadPageIndex and the start page.
			c = BookDBManager.getInst().getChapterAllItemNoMask(mBookID, articleChapter);
			if (c != null) {
				if (c.moveToFirst()) {
					try {
						minReadPageIndex = currentPage = c.getInt(c.getColumnIndexOrThrow("pageNo")) - 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (c.moveToLast()) {
					try {
						endPage = c.getInt(c.getColumnIndexOrThrow("pageNo")) - 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				c.close();
			}
			// filterPageList takes list positions, so pages are converted with getPageIndex first.
			int start = mBook.getPageIndex(minReadPageIndex);
			int end = mBook.getPageIndex(endPage);

			mBook.filterPageList(start, end);
			mPreviewList = mBook.getThumbList();

			mPreviewList.remove(mPreviewList.size() - 1);
			mPreviewList.add("END_PAGE");

			minReadIndex = 0;
			maxReadIndex = mPreviewList.size() - 2;

			// A collected item reopens at its saved 1-based page.
			if(isCollected&&tmpPageNo>0){
				currentPage = tmpPageNo-1;
			}
			
			if (DEBUG) {
				Log(TAG, "minReadIndex=" + minReadIndex + ", maxReadIndex=" + maxReadIndex);
			}
		}
		// 相關推薦：試閱TRIAL
		if (isRecommend == true) {
			initTrailPageLimit();

			// An empty trial list drops trial mode, so the whole-book branch below runs instead.
			if (trialPagesList.size() < 1) {
				isRecommend = false;
			} else {
				mBook.filterPageList(trialPagesList);
				mPreviewList = mBook.getThumbList();
				mPreviewList.remove(mPreviewList.size() - 1);
				mPreviewList.add("END_PAGE");

				if (DEBUG) {
					for (int i = 0; i < trialPagesList.size(); i++) {
						Log(TAG, "trialPagesList =" + String.valueOf(trialPagesList.get(i)));
					}
					Log(TAG, "mPreviewList=" + mPreviewList.size() + ", trialPagesList=" + trialPagesList.size());
					for (int i = 0; i < mPreviewList.size(); i++) {
						Log(TAG, "mPreviewList =" + mPreviewList.get(i));
					}
				}

				// If the start page is not in the trial list, the first trial entry minus one
				// becomes the start page.
				if (trialPagesList.contains(currentPage) == false) {
					currentPage = trialPagesList.get(0) - 1;
				}

				minReadIndex = 0;
				maxReadIndex = mPreviewList.size() - 2;
			}
		}
		// Edm頁
		if (isEDM) {
			// EDM mode: the same chapter range as articles, without setting minReadPageIndex.
			int startPage = -1, endPage = -1;
			if (articleChapter < 1) {
				openBookChapterError();
				throw new Exception("The book article Chapter < 1");
			}

			c = BookDBManager.getInst().getChapterAllItemNoMask(mBookID, articleChapter);
			if (c != null) {
				if (c.moveToFirst()) {
					try {
						startPage = c.getInt(c.getColumnIndexOrThrow("pageNo")) - 1;
						currentPage = startPage;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (c.moveToLast()) {
					try {
						endPage = c.getInt(c.getColumnIndexOrThrow("pageNo")) - 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				c.close();
			}
			int start = mBook.getPageIndex(startPage);
			int end = mBook.getPageIndex(endPage);

			mBook.filterPageList(start, end);
			mPreviewList = mBook.getThumbList();

			mPreviewList.remove(mPreviewList.size() - 1);
			mPreviewList.add("END_PAGE");

			minReadIndex = 0;
			maxReadIndex = mPreviewList.size() - 2;

			if (DEBUG) {
				Log(TAG, "minReadIndex=" + minReadIndex + ", maxReadIndex=" + maxReadIndex);
			}
		}
		// All pages
		if (isRecommend == false && isArticle == false && isEDM == false) {
			// Whole book: the chapter extra sets the start page only when no later page was given.
			if (articleChapter > 0 && currentPage <= 0) {
				c = BookDBManager.getInst().getChapterAllItemNoMask(mBookID, articleChapter);
				if (c != null) {
					if (c.moveToFirst()) {
						try {
							currentPage = c.getInt(c.getColumnIndexOrThrow("pageNo")) - 1;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					c.close();
				}
			}

			mBook.filterAllPageList();
			mPreviewList = mBook.getThumbList();
			mPreviewList.remove(mPreviewList.size() - 1);
			mPreviewList.add("END_PAGE");

			minReadIndex = 0;
			maxReadIndex = mPreviewList.size() - 2;
		}
	}


	protected void initGallery() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Sets up the chapter gallery on the UI thread: item clicks, the adapter and
				// swipe-up to close.
				galleryBar.getChapterBrowser().setVisibility(View.VISIBLE);

				galleryBar.getChapterBrowser().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent, final View view, final int position,
							final long id) {
						// Ignored while the gallery is closing.
						if (actionBarExCloseing)
							return;
						
						int currentItem = (int) galleryBar.getChapterBrowser().getSelectedItemId();
						int chapId = (int) galleryBar.getChapterBrowser().getAdapter().getItemId(position);
						
						// Item ids are 1-based pages, so one is subtracted for moveToPage.
						final int selectPage = chapId - 1;
						
						isChangeChapter = true;

						final ChapterGalleryAdapter cAdapter = (ChapterGalleryAdapter) galleryBar
								.getChapterBrowser().getAdapter();
						// touch layout 1: preview
						if (cAdapter.getTouchLayout() == 1) {
							// In layout 1 a second tap on the selected item jumps there and
							// closes; a first tap only selects it and, 400 ms later, puts the
							// current page's chapter id back in the adapter.
							if (currentItem == chapId) {
								moveToPage(selectPage);
								closeGallery(cAdapter.getTouchLayout());
							} else {
								cAdapter.setSelected(chapId);

								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										int page = currentPage + 1;

										String chapterId = BookLogic.getInstance().getChapterIdByPage(
												mBookID, page);
										cAdapter.setChapterId(chapterId);
										cAdapter.notifyDataSetChanged();
									}
								}, 400);
							}
						} else {
							closeGallery(cAdapter.getTouchLayout());
						}
					}
				});

				ChapterGalleryAdapter adapter;
				// Trial books get a freshly built PPdfBook rather than mBook, which
				// initReadingPage narrowed to trial pages; a failure leaves no adapter.
				if (isRecommend) {
					try {
						String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
						if (android_id == null) {
							android_id = "springhouse"; // failed use this name as key
						}
						PPdfBook book = new PPdfBook(mBookID, mWorkingDirectory, android_id);
						adapter = new ChapterGalleryAdapter(NewPurePdfActivity.this, null,
								2, 1, book);
					} catch (Exception e) {
						e.printStackTrace();
						adapter = null;
					}
				} else {
					adapter = new ChapterGalleryAdapter(NewPurePdfActivity.this,
							null, 2, 1, mBook);
				}
				galleryBar.setAdapter(adapter, new ImageViewerActionBar.GalleryListener() {
					@Override
					public void onSwipeUp() {
						closeGallery(0);
					}
				});
			}
		});
	}

	/**
	 * setDirection calls this again, so both side icons may end up with a listener; either calls
	 * toggleBookMark.
	 */
	private void initBookMark() {
		// only the bookmark icon on the reading-direction side is clickable
		(isRightDirection ? mBookmark_r_ImgV : mBookmark_l_ImgV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBookMark();
			}
		});
	}

	private void toggleBookMark() {
		// Logged-out and experience users get a toast only.
		if (PersonalLogic.getInstance().isLogin() == false) {
			if (mToast != null) {
				mToast.cancel();
			}
			mToast = Toast.makeText(this, getString(R.string.slide_menu_plz_login),
					Toast.LENGTH_LONG);
			mToast.show();
			return;
		} else if(PersonalLogic.getInstance().isExperience()){
			showToast(getResources().getString(R.string.experience_toast_no_favorite));
			return;
		}

		String userID = SystemManager.getInstance().getCurrentUser();
		int pageNo = currentPage + 1;
		int chapterPageno = BookLogic.getInstance().getBookPageInChapter(mBookID, pageNo);
		boolean bookMarkPage = BookLogic.getInstance().checkBookMarkExist(userID, mBookID,
				chapterPageno, pageNo);
		// A new bookmark copies the current page's thumbnail to the bookmark folder, named by the
		// current time in ms, and stores a row keyed by page-in-chapter and page; an existing one
		// has its file and row deleted.
		if (bookMarkPage == false) {
			String timeLabel = System.currentTimeMillis() + "";
			String dst = BookManager.getInstance().getPersonalBookMarkDir() + timeLabel;

			// copy file
			int pageIndex = mBook.getPageIndex(currentPage);
			FileUtil.copyFileFast(mPreviewList.get(pageIndex), dst);

			// insert DB

			BookLogic.getInstance().insertBookMark(userID, mBookID, chapterPageno, pageNo, timeLabel);
		} else {
			BookLogic.getInstance().deleteBookMarkFileByPage(mBookID, chapterPageno, pageNo);
			BookLogic.getInstance().deleteCurrentUserBookmarkByPage(mBookID, chapterPageno, pageNo);
		}

		// Log my_bookshelf_book_pop_bookmark
		BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK,
				BookLogManager.MyDocSubType.BOOKMARK_TOOL, true);
		// Then redraws the icons for the current page.
		initBookMarkInfo(this.currentPage);
		refreshBookMark();
	}

	private void initBookMemo() {
		// Creates the two memo maps the other memo methods use, and opens the memo for a tapped
		// label, whose label text is the memo id.
		memoList = new HashMap<ImageView, BookMemo>();
		memoListById = new HashMap<String, BookMemo>();

		commentLabelBar.setOnLabelClickListener(new CommentLabelBar.OnLabelClickListener() {
			@Override
			public void onLabelClick(String label) {
				if (PersonalLogic.getInstance().isLogin() == false) {
					if (mToast != null) {
						mToast.cancel();
					}
					mToast = Toast.makeText(NewPurePdfActivity.this,
							getString(R.string.slide_menu_plz_login), Toast.LENGTH_LONG);
					mToast.show();
					return;
				} else if(PersonalLogic.getInstance().isExperience()){
					showToast(getResources().getString(R.string.experience_toast_no_favorite));
					return;
				}

				openEditMemoNote(label);

				// Log my_bookshelf_book_pop_bookmark_color_notes
				BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.MEMO,
						BookLogManager.MyDocSubType.MEMO_COLOR_NOTE, false);
			}
		});
	}

	private void openBookErrorOrPwdMsg() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Three buttons: left finishes, right cancels the book's download and
					// finishes, center asks for a password.
					String text = getString(R.string.kbook_alert) + "\n\n檔案毀損或是需要輸入密碼";
					CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this,
							R.style.ShelfBookInfoDialog, text, "取消", "刪除", "輸入密碼",
							new CustomAlertDialogBuilder.MultiBtnCustomAlertDialogListener() {
								@Override
								public void onLeftBtnOnClick() {
									finish();
								}

								@Override
								public void onRightBtnOnClick() {
									String userId = SystemManager.getInstance().getCurrentUser();
									DownloadLogic.getInstance().cancelDownload(userId, mBookID);
									finish();
								}

								@Override
								public void onCenterBtnOnClick() {
									openInputPasswordDialog(false);
								}
							});
					alertDialog.setCancelable(false);
					alertDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void openBookChapterError() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				int chapterID = getChapterInfo(currentPage, null);
				BookLogic.getInstance().openBookErrorDialog(NewPurePdfActivity.this, mUserID, mBookID,
						chapterID, 5,
						BookLogic.BookErrorType.ChapterError);
			}
		});
	}
	
	private void openBookNotFoundMsg() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BookLogic.getInstance().openBookNotFoundDialog(NewPurePdfActivity.this, mUserID, mBookID,
						articleChapter, isImportBook, isCollected);
			}
		});
	}

    private void initTuYa() {
        // Stroke widths are scaled by density here; initTuYa runs only from initOpenBook, which
        // returns early after its first full run.
        DRAW_STROKE_2 = (int) (DRAW_STROKE_2 * screenDensity);
        DRAW_STROKE_4 = (int) (DRAW_STROKE_4 * screenDensity);
        DRAW_STROKE_6 = (int) (DRAW_STROKE_6 * screenDensity);
        DRAW_STROKE_8 = (int) (DRAW_STROKE_8 * screenDensity);

        // Restores the saved brush, color and alpha by their enum names.
        String[] tuyaPenInfo = UserPreferencesManager.getInstance().getTuYaToolStatusByUser(mUserID);
        if (tuyaPenInfo != null) {
            PdfPaintBarView.PaintBrushType strokeType = PdfPaintBarView.PaintBrushType
                    .valueOf(tuyaPenInfo[0]);
            PdfPaintBarView.PaintColorType colorType = PdfPaintBarView.PaintColorType
                    .valueOf(tuyaPenInfo[1]);
            PdfPaintBarView.PaintAlphaValue alphaValue = PdfPaintBarView.PaintAlphaValue
                    .valueOf(tuyaPenInfo[2]);
            drawToolLayout.setPaintBar(strokeType, colorType, alphaValue);
        }

        drawViewEx.setDrawViewExListener(new DrawViewEx.DrawViewExListener() {
            @Override
            public void onDrawEnd() {
                // Enables undo and delete after a stroke that left undo history.
                if (!drawViewEx.isUndoEmpty()) {
                    drawToolLayout.setUndoEnabled(true);
                    drawToolLayout.setDeleteEnabled(true);
                }
            }

            @Override
            public boolean filerTouch() {
                // Returns true while drawing mode is off.
                return !filterViewPagerOnTouch;
            }
        });

        drawToolLayout.setPaintBarListener(new PdfPaintBarView.PaintBarListener() {
            @Override
            public void move(View v) {
            }

            @Override
            public void selectUndo(View v) {
                drawViewEx.unDo();
                if (drawViewEx.isUndoEmpty()) {
                    drawToolLayout.setUndoEnabled(false);
                }
                if (drawViewEx.isPaintingEmpty()) {
                    drawToolLayout.setUndoEnabled(false);
                }
            }

            @Override
            public void selectSave(View v) {
                // Saving leaves drawing mode, shows a progress dialog and runs saveTuYa on its own
                // thread; the dialog closes when saveTuYa posts back.
                filterViewPagerOnTouch = false;
                showProgressDialog("儲存中.....");
                new Thread() {
                    @Override
                    public void run() {
                        saveTuYa();
                    }
                }.start();
                BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.PAINT);
            }

            @Override
            public void selectDelete(View v) {
                deleteTuYa();
            }

            @Override
            public void selectCancel(View v) {
                cancelTuYaView();
            }

            @Override
            public void changeSetting(View v, PdfPaintBarView.PaintType paintType,
                    PdfPaintBarView.PaintBrushType strokeType,
                    PdfPaintBarView.PaintColorType colorType, PdfPaintBarView.PaintAlphaValue alphaValue) {
                // Applies each choice to drawViewEx and stores them for this user. Alphas 0xff,
                // 0xbf, 0x7f and 0x3f are 255, 191, 127 and 63 out of 255.
                switch (paintType) {
                    case PEN:
                        drawViewEx.setPaintMode();
                        break;
                    case ERASER:
                        drawViewEx.setEraseMode();
                        drawViewEx.setEraseStrokeScaleNum(ERASER_RATIO);
                        break;
                }
                switch (strokeType) {
                    case Brush_1:
                        drawViewEx.setPaintStrokeWidth(DRAW_STROKE_2);
                        break;
                    case Brush_2:
                        drawViewEx.setPaintStrokeWidth(DRAW_STROKE_4);
                        break;
                    case Brush_3:
                        drawViewEx.setPaintStrokeWidth(DRAW_STROKE_6);
                        break;
                    case Brush_4:
                        drawViewEx.setPaintStrokeWidth(DRAW_STROKE_8);
                        break;
                }
                switch (colorType) {
                    case BLUE:
                        drawViewEx.setPaintColor(0x477dd0);
                        break;
                    case YELLOW:
                        drawViewEx.setPaintColor(0xfdc234);
                        break;
                    case GREEN:
                        drawViewEx.setPaintColor(0xcdef79);
                        break;
                    case RED:
                        drawViewEx.setPaintColor(0xae1342);
                        break;
                }
                switch (alphaValue) {
                    case ALPHA_100:
                        drawViewEx.setPaintAlpha(0xff);
                        break;
                    case ALPHA_75:
                        drawViewEx.setPaintAlpha(0xbf);
                        break;
                    case ALPHA_50:
                        drawViewEx.setPaintAlpha(0x7f);
                        break;
                    case ALPHA_25:
                        drawViewEx.setPaintAlpha(0x3f);
                        break;
                }
                UserPreferencesManager.getInstance().setTuYaToolStatusByUser(mUserID,
                        strokeType.toString(), colorType.toString(), alphaValue.toString());
            }
        });

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                drawToolLayout.refreshPaintBarView();
            }
        });
    }

    /**
     * Marks the current page's chapter in the adapter; after openGallery it also scrolls to the
     * selected item, once.
     */
    protected void refreshGallery() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int readerPage = currentPage + 1;
                String chapID = BookLogic.getInstance().getChapterIdByPage(mBookID, readerPage);
                SpinnerAdapter apt = galleryBar.getChapterBrowser().getAdapter();
                if (apt instanceof ChapterGalleryAdapter) {
                    ChapterGalleryAdapter galleryAdapter = (ChapterGalleryAdapter) apt;
                    galleryAdapter.setChapterId(chapID);
                    galleryAdapter.notifyDataSetChanged();

                    if (openGallery) {
                        int galleryPageIndex = galleryAdapter.getSelected();
                        galleryAdapter.setSelected(galleryPageIndex);
                        galleryBar.getChapterBrowser().setSelection(
                                galleryPageIndex, true);
                    }
                    openGallery = false;
                }
            }
        });
    }

    protected void closeTuYaView() {
        drawToolLayout.setVisibility(View.GONE);
        filterViewPagerOnTouch = false;
        closeBookTuYa();
    }

    /**
     * Cancel leaves drawing mode and drops unsaved strokes through drawViewEx.cancel.
     */
    protected void cancelTuYaView() {
        drawToolLayout.setVisibility(View.GONE);
        filterViewPagerOnTouch = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                drawViewEx.cancel();
            }
        });
    }

    /**
     * Runs on a worker thread. Two files share mTuyaFileName, a timestamp when new: name_tuya
     * holds the strokes alone, which initBookTuYaInfo reloads, and name holds them drawn over the
     * page thumbnail.
     */
    protected void saveTuYa() {
        boolean saveStatus = false;
        try {
            String userid = SystemManager.getInstance().getCurrentUser();
            if (mTuyaFileName == null || "".equals(mTuyaFileName)) {
                mTuyaFileName = System.currentTimeMillis() + "";
            }
            String savePath = PersonalLogic.getInstance().getPersonalBookPaintDir() + mTuyaFileName;
            int readerPage = currentPage + 1;

            final Bitmap returnedBitmap = drawViewEx.savePainting();
            // An empty painting deletes the page's stored paths and both files, and resets the
            // name and sequence.
            if (isNullBmp(returnedBitmap)) {
                BookLogic.getInstance().deletePaintPath(userid, mBookID, readerPage);
                File f = new File(savePath);
                if (f.exists()) {
                    f.delete();
                }
                String savePath2 = PersonalLogic.getInstance().getPersonalBookPaintDir() + mTuyaFileName + "_tuya";
                File f2 = new File(savePath2);
                if (f2.exists()) {
                    f2.delete();
                }
                mTuyaFileName = "";
                mTuyaSeqId = 0;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        drawViewEx.clear();
                    }
                });
            } else {
                // Writes the strokes-only PNG first, then composes the page image.
                int chapPage = BookLogic.getInstance().getBookPageInChapter(mBookID, currentPage + 1);

                String savePath2 = savePath + "_tuya";
                FileOutputStream out2 = new FileOutputStream(savePath2);
                try {
                    returnedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out2);
                } finally {
                    out2.close();
                }

                // Copy preview bitmap
                Bitmap resultBitmap = null;
                // The thumbnail is decoded as a mutable RGB_565 copy so the strokes, scaled to its
                // size, can be drawn onto it.
                if (pdfViewer.getScaleRatio() == 1) {
                    LogUtil.w(LOGTAG, "XXXXXX scaleRatio == 1.0 XXXXXX");
                    int nIndex = mBook.getPageIndex(currentPage);
                    String filePath = mPreviewList.get(nIndex);
                    resultBitmap = BitmapFactory.decodeFile(filePath).copy(Bitmap.Config.RGB_565, true);
                } else {
                    LogUtil.w(LOGTAG, "XXXXXX scaleRatio != 1.0 XXXXXX");
                    int nIndex = mBook.getPageIndex(currentPage);
                    String filePath = mPreviewList.get(nIndex);
                    resultBitmap = BitmapFactory.decodeFile(filePath).copy(Bitmap.Config.RGB_565, true);
                }

                // Bitmap scale to the resultBitmap scale
                Bitmap resultScaleBitmap = Bitmap.createScaledBitmap(returnedBitmap, resultBitmap.getWidth(),
                        resultBitmap.getHeight(), true);

                // Draw on the preview bitmap
                Canvas canvas = new Canvas(resultBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                canvas.drawBitmap(resultScaleBitmap, 0, 0, paint);
                resultScaleBitmap.recycle();

                // Save bitmap
                FileOutputStream out = new FileOutputStream(savePath);
                try {
                    resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                } finally {
                    out.close();
                }
                resultBitmap.recycle();

                // Stores each available SVG path with a sequence id continuing from mTuyaSeqId;
                // the path list is cleared only when rows were inserted.
                List<SVGPath> svgPaths = drawViewEx.getSvgInfos();
                List<BookPaint> paintList = new ArrayList<BookPaint>();
                for (int i = 0; i < svgPaths.size(); i++) {
                    SVGPath svg = svgPaths.get(i);
                    if (svg != null && svg.isAvalible()) {
                        BookPaint bPaint = new BookPaint(userid, mBookID);
                        bPaint.chapter = chapPage;
                        bPaint.pageNo = readerPage;
                        bPaint.pathData = svg.getD();
                        bPaint.stroke = svg.getStroke();
                        bPaint.strokeWidth = svg.getStroke_width();
                        mTuyaSeqId += 1;
                        bPaint.SeqId = mTuyaSeqId + "";
                        bPaint.fileName = mTuyaFileName;
                        paintList.add(bPaint);
                    }
                }

                long num = BookLogic.getInstance().insertPaintPath(paintList);
                if (num > 0) {
                    drawViewEx.clearSvgInfos();
                }
            }
            saveStatus = true;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // Out of memory shows the low-memory dialog; any failure leaves saveStatus false for
            // the toast.
            e.printStackTrace();
            renderCatchError(currentPage, e);
        }
        System.gc();
        final boolean success = saveStatus;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog();
                drawToolLayout.setVisibility(View.GONE);
                if (!success) {
                    Toast.makeText(NewPurePdfActivity.this, "儲存失敗!!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * After confirmation, leaves drawing mode and deletes this page's paths and both files, then
     * resets the name and sequence.
     */
    protected void deleteTuYa() {
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
                this, R.style.ShelfBookInfoDialog,
                getString(R.string.kbook_alert) + "\n\n是否刪除目前所有的塗鴉紀錄",
                getString(R.string.NO), getString(R.string.YES),
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                    @Override
                    public void onLeftBtnOnClick() {
                    }

                    @Override
                    public void onRightBtnOnClick() {
                        filterViewPagerOnTouch = false;
                        String userid = SystemManager.getInstance().getCurrentUser();
                        String savePath = PersonalLogic.getInstance().getPersonalBookPaintDir()
                                + mTuyaFileName;
                        BookLogic.getInstance().deletePaintPath(userid, mBookID,
                                (currentPage + 1));
                        File f = new File(savePath);
                        if (f.exists()) {
                            f.delete();
                        }
                        String savePath2 = PersonalLogic.getInstance().getPersonalBookPaintDir()
                                + mTuyaFileName + "_tuya";
                        File f2 = new File(savePath2);
                        if (f2.exists()) {
                            f2.delete();
                        }
                        mTuyaFileName = "";
                        mTuyaSeqId = 0;

                        drawViewEx.clear();
                        drawToolLayout.setVisibility(View.GONE);
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Reuses one non-cancelable dialog.
     */
    private void showProgressDialog(String message) {
        if (mSaveProgressDlg == null) {
            mSaveProgressDlg = new ProgressDialog(this);
        }
        mSaveProgressDlg.setCancelable(false);
        mSaveProgressDlg.setMessage(message);
        mSaveProgressDlg.show();
    }

    private void closeProgressDialog() {
        if (mSaveProgressDlg != null && mSaveProgressDlg.isShowing()) {
            mSaveProgressDlg.dismiss();
        }
    }

    /**
     * Closing records the time; opening is refused on the END_PAGE entry.
     */
    protected void toggleMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToolView != null) {
                    if (mToolView.isShown()) {
                        titleBarCloseTime = System.currentTimeMillis();
                        mToolView.close();
                    } else {
                        if (!mIsLastPage) {
                            mToolView.show(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Example: closed at 1000 ms, a tap at 1500 ms is refused and one at 1700 ms allowed.
     */
    protected boolean isTitleBarCanShow() {
        if (System.currentTimeMillis() - titleBarCloseTime >= titleBarCloseTimeLimit) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds display, bookmark, memo and drawing overlays on the UI thread only if pageIndex is
     * still current and they are closed; clearing the flag stops a second rebuild.
     */
    protected void initBookExtendInfo(final int pageIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log(TAG, "initBookExtendInfo pageIndex=" + pageIndex + ", currentPage=" + currentPage);
                if (currentPage == pageIndex && isCloseBookExtendInfo) {
                    isCloseBookExtendInfo = false;
                    long timeStart = System.currentTimeMillis();
                    initPDFDisplay();
                    Log(TAG, "initBookExtendInfo initPDFDisplay 第" + (currentPage + 1) + "頁 render 時間 =" + (System.currentTimeMillis() - timeStart));
                    initBookMarkInfo(pageIndex);
                    initBookMemoInfo(pageIndex);
                    initBookTuYaInfo(pageIndex);
                    Log(TAG, "initBookExtendInfo 第" + (currentPage + 1) + "頁 init 時間 =" + (System.currentTimeMillis() - timeStart));
                }
            }
        });
    }

    private void closeBookExtendInfo() {
        // Already closed for the page the viewer shows: nothing to do.
        if (isCloseBookExtendInfo && getViewerPageIndex() == currentPage) {
            return;
        }
        isCloseBookExtendInfo = true;
        closePDFDisplay();
        closeBookMark();
        closeBookMemo();
        closeBookTuYa();
    }

    protected void refreshBookExtendInfo() {
        // Re-places overlays only when the viewer shows currentPage, for example after a size
        // change.
        if (getViewerPageIndex() != currentPage) {
            return;
        }
        long timeStart = System.currentTimeMillis();
        try {
            refreshChangePageAlert();
            refreshBookMark();
            refreshBookMemo();
            refreshTuya();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log(TAG, "refreshBookExtendInfo 第" + (currentPage + 1) + "頁 render 時間 =" + (System.currentTimeMillis() - timeStart));
    }

    protected void openReaderAlert() {
        // Collected non-VIP articles get no alert; others add it after 50 ms.
        if (isArticle && isCollected && !getIsVipShelf()) {
            mReaderAlertView = null;
            return;
        }

        if (mReaderAlertView == null) {
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                readerAlertLayout.removeAllViews();
                readerAlertLayout.addView(mReaderAlertView);
            }
        }, 50);
    }

    /**
     * Portrait picks the phone tips, any other orientation the pad tips.
     */
    private OperationTipsFragment.TipsType getTipsType(boolean isArticle) {
        int orientation = getResources().getConfiguration().orientation;
        OperationTipsFragment.TipsType tipsType = null;
        if (isArticle) {
            tipsType = (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                    OperationTipsFragment.TipsType.READER_ARTICLE : OperationTipsFragment.TipsType.READER_ARTICLE_PAD;
        } else {
            tipsType = (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                    OperationTipsFragment.TipsType.READER_BOOK : OperationTipsFragment.TipsType.READER_BOOK_PAD;
        }
        return tipsType;
    }

    private void showOperationTips() {
        // Tips show once per type, and collected non-VIP articles get none; the type is chosen
        // from isVipShelf.
        boolean isVipShelf = getIsVipShelf();
        if (isArticle && isCollected && !isVipShelf) {
            return;
        }
        final OperationTipsFragment.TipsType tipsType = getTipsType(isVipShelf);
        if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(tipsType)) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips when the activity is ending. Dismiss pops the tips off the back
                        // stack, hides the layer and shows pending import tips.
                        if (!isFinishing() && !isDestroyed() && getSupportFragmentManager() != null) {
                            readerAlertLayout.setVisibility(View.VISIBLE);
                            FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
                            mOperationTipsFragment = new OperationTipsFragment();
                            mOperationTipsFragment.setTipsType(tipsType);
                            mOperationTipsFragment.setListener(new OperationTipsFragment.OperationTipsListener() {
                                @Override
                                public void onDismiss() {
                                    getSupportFragmentManager().popBackStack();
                                    mOperationTipsFragment = null;
                                    readerAlertLayout.setVisibility(View.GONE);
                                    showBookInfoEditTips();
                                }
                            });
                            fragTran.add(R.id.ppdf_reader_alert_layout, mOperationTipsFragment);
                            fragTran.addToBackStack(null);
                            fragTran.commitAllowingStateLoss();
                        }
                    }
                });
            }
        }
    }

	private void openQuickMenu(boolean isOpenBookInfo) {
		// One fragment object is reused; the tag check stops adding it twice.
		if (mQuickMenuFragment == null) {
			mQuickMenuFragment = new ReaderQuickMenuFragment();

			Bundle quickMenuBundle = new Bundle();
			quickMenuBundle.putString("bookId", mBookID);
			quickMenuBundle.putInt("format", mBookInfo.getFormat());
			quickMenuBundle.putBoolean("isImportBook", isImportBook);
			quickMenuBundle.putBoolean("isOpenEditModel", isImportBook);
			quickMenuBundle.putBoolean("isOpenBookInfo", isOpenBookInfo);
			quickMenuBundle.putBoolean("isNeverOpen", mIsNeverOpen);
			quickMenuBundle.putInt("popupId", R.id.ppdf_popLayout);
			mQuickMenuFragment.setArguments(quickMenuBundle);
			
			mQuickMenuFragment.setQuickMenuListener(new ReaderQuickMenuFragment.QuickMenuListener() {
				@Override
				public void closeQuickMenu() {
					// Closing pops the menu, releases its loader and rebuilds the overlays for the
					// current page.
					getSupportFragmentManager().popBackStack();
					if (mQuickMenuFragment != null) {
						mQuickMenuFragment.destroyLoader();
					}
					mQuickMenuFragment = null;
					closeBookExtendInfo();
					addInitBookExtendInfoThread(currentPage);
					
					// 释放内存
					System.gc();
				}
				
				@Override
				public int getNowChapter() {
					return BookLogic.getInstance().getBookPageInChapter(mBookID, currentPage + 1);
				}
				
				@Override
				public void selected(ReaderQuickMenuView.QuickMenuItem item, ReaderQuickMenuView.SelectedCursorItem selectedCursorItem) {
					if (selectedCursorItem != null) {
						// Selected items carry 1-based pages; moveToPage takes 0-based ones.
						int index = selectedCursorItem.pageNo - 1;
						isChangeChapter = true;
						moveToPage(index);
					}
				}
			});
		}
		if (getSupportFragmentManager().findFragmentByTag("quick_menu") != null) {
			return;
		}
		FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
		// Runs the transaction now so the menu is on screen before the tool view closes.
		fragTran.replace(R.id.ppdf_popLayout, mQuickMenuFragment, "quick_menu");
		fragTran.addToBackStack(null);
		fragTran.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
		clearToolBar(true);
	}

    private void closeToolBar() {
        if (toolBarPopup != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (toolBarPopup != null) {
                        toolBarPopup.removeAllViews();
                        toolBarPopup.dismiss();
                    }
                    toolBarPopup = null;
                }
            });
        }
    }

    private void refreshTuya() throws Exception {
        // Keeps drawViewEx's scale and translation equal to the viewer's; trial users skip it.
        if (PersonalLogic.getInstance().isTrialUser()) {
            return;
        }

        PointF point = pdfViewer.getScreenPoint();
        float scaleNum = pdfViewer.getScaleRatio();

        drawViewEx.setScaleNum(scaleNum);
        drawViewEx.setTranslat(-point.x, -point.y);
        drawViewEx.postInvalidate();
    }

    private void initPDFDisplay() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                displayImgV.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Hides the full-size page view and recycles its bitmap on the main thread.
     */
    private void closePDFDisplay() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                displayImgV.setVisibility(View.GONE);
                PDFViewer.recycleBmp(displayImgV);
            }
        });

    }

    private void initBookMarkInfo(int nowPage) {
        // Both icons hide first. They stay hidden for trial users on articles, and for logged-out
        // or experience users on other books; otherwise the reading-side icon shows done or none.
        mBookmark_r_ImgV.setVisibility(View.GONE);
        mBookmark_l_ImgV.setVisibility(View.GONE);
        if (isArticle && PersonalLogic.getInstance().isTrialUser()
                || !isArticle && (!PersonalLogic.getInstance().isLogin() || PersonalLogic.getInstance().isExperience())) {
            // 书签保持隐藏
        } else {
            int page = BookLogic.getInstance().getBookPageInChapter(mBookID, nowPage + 1);
            boolean isExisted = BookLogic.getInstance().checkBookMarkExist(SystemManager.getInstance().getCurrentUser(), mBookID, page, nowPage + 1);
            if (isRightDirection) {
                mBookmark_r_ImgV.setImageResource(isExisted ? R.drawable.bookmark_done : R.drawable.bookmark_none);
                mBookmark_r_ImgV.setVisibility(View.VISIBLE);
            } else {
                mBookmark_l_ImgV.setImageResource(isExisted ? R.drawable.bookmark2_done : R.drawable.bookmark2_none);
                mBookmark_l_ImgV.setVisibility(View.VISIBLE);
            }
        }

        // 刷新书签
        refreshBookMark();
    }
    private void closeBookMark() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isRightDirection) {
                    mBookmark_r_ImgV.setImageResource(R.drawable.bookmark_none);
                    mBookmark_r_ImgV.setVisibility(View.GONE);
                } else {
                    mBookmark_l_ImgV.setImageResource(R.drawable.bookmark2_none);
                    mBookmark_l_ImgV.setVisibility(View.GONE);
                }
            }
        });
    }

    private void refreshBookMark() {
        // Shows the reading-side icon only while that top corner of the page is within 30 px of
        // the screen edge; a viewer failure hides it.
        mBookmark_r_ImgV.setVisibility(View.GONE);
        mBookmark_l_ImgV.setVisibility(View.GONE);
        if (isArticle && PersonalLogic.getInstance().isTrialUser()
                || !isArticle && (!PersonalLogic.getInstance().isLogin() || PersonalLogic.getInstance().isExperience())) {
            // 书签保持隐藏
        } else {
            ImageView targetMarkImgV = mBookmark_l_ImgV;
            try {
                if (isRightDirection) {
                    targetMarkImgV = mBookmark_r_ImgV;
                    if (pdfViewer.isOnRightSide(30) && pdfViewer.isOnTopSide(30)) {
                        targetMarkImgV.setVisibility(View.VISIBLE);
                    } else {
                        targetMarkImgV.setVisibility(View.GONE);
                    }
                } else {
                    if (pdfViewer.isOnLeftSide(30) && pdfViewer.isOnTopSide(30)) {
                        targetMarkImgV.setVisibility(View.VISIBLE);
                    } else {
                        targetMarkImgV.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                targetMarkImgV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads this page's last drawing file name and sequence, then opens name_tuya into drawViewEx
     * at the PDF page size; a zero size skips that.
     */
    private void initBookTuYaInfo(int nowPage) {

        try {

            String phoneNum = SystemManager.getInstance().getCurrentUser();

            PointF size = pdfViewer.getPdfPageSize();
            mTuyaFileName = "";
            mTuyaSeqId = 0;

            //从数据库里查询到当前页涂鸦文件
            Cursor cursor = BookLogic.getInstance().getPaintPathLastSeqId(phoneNum, mBookID,
                    String.valueOf(nowPage + 1));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mTuyaFileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
                    mTuyaSeqId = cursor.getInt(cursor.getColumnIndexOrThrow("seqId"));
                }
                cursor.close();
            }

            String file = PersonalLogic.getInstance().getPersonalBookPaintDir() + mTuyaFileName + "_tuya";
            int width = (int) size.x;
            int height = (int) size.y;
            if (size.x > 0 && size.y > 0) {
                drawViewEx.init(file, width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
            renderCatchError(nowPage, oe);
        }
    }
    private void closeBookTuYa() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                drawViewEx.clear();
            }
        });
    }

    /**
     * Builds the popup once; later calls only show it.
     */
    protected void openToolBar() {
        if (toolBarPopup != null) {
            return;
        }

        if (toolBarPopup == null) {
            cutView.setOnSelectItemListener(new CropImageView.OnSelectItemListener() {

                @Override
                public void onSelect(HighlightView view, int position) {
                    // Item 1 of the crop view closes cropping.
                    if (position == 1) {
                        closeCrop();
                        mMarkView = null;
                    }
                }
            });

            toolBarPopup = new QuickPopupView(this, QuickPopupView.QuickOrientation.HORIZONTAL, QuickPopupView.QuickPositionPriority.AUTO_UP, true, ViewGroup.LayoutParams.WRAP_CONTENT,
                    SystemManager.getInstance().convertDpToPixel(64.0F));

            PdfToolBarView toolBarView = new PdfToolBarView(this, mMarkView != null);
            toolBarView.setToolBarListener(new PdfToolBarView.ToolBarListener() {
                @Override
                public void selectTool(View view, PdfToolBarView.ToolType toolType) {
                    // Paint closes cropping and enters drawing mode.
                    if (toolType == PdfToolBarView.ToolType.CUT) {
                        // 裁剪工具在此不做处理
                    } else if (toolType == PdfToolBarView.ToolType.PAINT) {

                        closeCrop();
                        filterViewPagerOnTouch = true;
                        drawToolLayout.setVisibility(View.VISIBLE);
                        if (drawViewEx.isUndoEmpty()) {
                            drawToolLayout.setUndoEnabled(false);
                        }
                        if (drawViewEx.isPaintingEmpty()) {
                            drawToolLayout.setUndoEnabled(false);
                        }

                        // 日志记录
                        BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.PAINT,
                                BookLogManager.MyDocSubType.PAINT_TOOL, false);

                    } else if (toolType == PdfToolBarView.ToolType.NOTE) {

                        // 保存当前编辑中的批注
                        try {
                            // Note saves the memo in mMarkView, then rebuilds this page's memos.
                            BookMemo titleLabelBean = (BookMemo) mMarkView.getTag();
                            if (titleLabelBean != null) {
                                saveMemoScreen(titleLabelBean, mMarkView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        closeCrop();
                        mMarkView = null;
                        initBookMemoInfo(currentPage);

                        // 日志记录
                        BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.MEMO,
                                BookLogManager.MyDocSubType.MEMO_TOOL_NOTE, false);
                    } else if (toolType == PdfToolBarView.ToolType.DELETE) {
                        // Delete removes the memo row if stored, its view, both map entries and
                        // its label.
                        BookMemo titleLabelBean = (BookMemo) mMarkView.getTag();
                        if (titleLabelBean != null) {
                            if (titleLabelBean._id > 0) {
                                BookLogic.getInstance().deleteBookMemoInfo(getContentResolver(), SystemManager.getInstance().getCurrentUser(), mBookID, titleLabelBean._id);
                            }
                            cutMarkLayout.removeView(mMarkView);
                            memoList.remove(mMarkView);
                            memoListById.remove(String.valueOf(titleLabelBean._id));
                            commentLabelBar.removeLabel(String.valueOf(titleLabelBean._id));

                            mMarkView = null;
                        }
                        closeCrop();
                    }
                }

                @Override
                public void selectColor(View view, PdfToolBarView.ColorType colorType, String color) {
                }
            });
            // For an existing memo, touching outside closes the popup, and the toolbar shows in
            // edit mode with the memo's color.
            if (mMarkView != null) {
                toolBarPopup.setOutsideTouchable(true);
                toolBarPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        closeCrop();
                        mMarkView = null;
                    }
                });
                toolBarView.isModify(true);
                BookMemo titleLabelBean = memoList.get(mMarkView);
                if (titleLabelBean != null) {
                    toolBarView.setColor(titleLabelBean.maskColor);
                }
            }
            toolBarPopup.addChildView(toolBarView);
        }
        // New masks show the popup centered on the page; existing ones at their mark.
        if (mMarkView == null) {
            if (toolBarPopup != null) {
                toolBarPopup.showAt(pdf_extend_layout, QuickPopupView.QuickPosition.CENTER);
            }
        } else {
            toolBarPopup.showAt(mMarkView);
        }
    }

    private void closeCrop() {
        // Leaves crop mode, closes the popup and hides the crop layer.
        filterViewPagerOnTouch = false;
        closeToolBar();

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mMarkView != null) {
                    mMarkView.setVisibility(View.VISIBLE);
                }
                cropLayout.setVisibility(View.GONE);

            }
        });
    }

    protected BookMemo getEditBookMemo(String color) {

        BookMemo titleLabelBean = null;
        // Without a selected mark, creates a mark view and a memo for the current page, taking its
        // rectangle from the crop box now. With one, only recolors its memo. The memo becomes the
        // view's tag.
        if (mMarkView == null) {
            try {
                String mobileNumber = SystemManager.getInstance().getCurrentUser();
                mMarkView = new ImageView(this);

                titleLabelBean = new BookMemo(mobileNumber, mBookID);
                titleLabelBean.pageNo = currentPage + 1;
                titleLabelBean.chapter = BookLogic.getInstance().getBookPageInChapter(mBookID, titleLabelBean.pageNo);
                titleLabelBean.setMaskColor("5");
                // 计算外接矩形
                calculateBookMemoRect(titleLabelBean);
                mMarkView.setId(-1);
                cutMarkLayout.addView(mMarkView);
                titleLabelBean.maskColor = color;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            titleLabelBean = memoList.get(mMarkView);
            titleLabelBean.maskColor = color;
        }

        mMarkView.setTag(titleLabelBean);
        return titleLabelBean;
    }

    protected void initBookMemoInfo(int nowPage) {

        // Clears marks and labels, then loads the memos stored for the current page.
        mMarkView = null;
        cutMarkLayout.setVisibility(View.VISIBLE);
        cutMarkLayout.removeAllViews();
        memoList.clear();
        memoListById.clear();
        commentLabelBar.resetItem();
        commentLabelBar.setVisibility(View.GONE);

        String phoneNum = SystemManager.getInstance().getCurrentUser();
        int pageNo = currentPage + 1;
        for (BookMemo titleLabelBean : BookLogic.getInstance().getBookMemoInfo(getContentResolver(), phoneNum, mBookID, pageNo)) {
            ImageView v = new ImageView(this);
            String colorString = titleLabelBean.maskColor;
            colorString = getMemoTextureResourceId(colorString);
            // Transparent means no color, so a dotted frame is used.
            if ("#00000000".equals(colorString)) {
                v.setBackgroundResource(R.drawable.pdf_cut_dotted);
            } else {
                v.setBackgroundColor(Color.parseColor(colorString));
            }
            v.setTag(titleLabelBean);

            // A touch remembers the mark so a following tap can open its toolbar.
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 记录被点击的批注视图
                    mMarkView = (ImageView) v;
                    return false;
                }
            });
            cutMarkLayout.addView(v);
            memoList.put(v, titleLabelBean);
            memoListById.put(String.valueOf(titleLabelBean._id), titleLabelBean);
        }
        if (memoList.size() > 0) {
            try {
                refreshBookMemo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Memo edges are fractions of the page size; times the zoom they give pixels. Example: page
     * 600 x 800, zoom 2, memo 0.1 to 0.5 by 0.2 to 0.4 gives a 480 x 320 view, and screen point
     * (100, 50) gives margins 20 and 270. Labels show while the page top is visible.
     */
    private void refreshBookMemo() throws Exception {
        if (PersonalLogic.getInstance().isTrialUser())
            return;

        PointF pagePoint = pdfViewer.getPdfPageSize();
        float scale = pdfViewer.getScaleRatio();
        PointF point = pdfViewer.getScreenPoint();

        int right = pdf_extend_layout.getWidth();
        int bottom = pdf_extend_layout.getHeight();

        commentLabelBar.resetItem();
        if (memoList.size() > 0) {

            for (ImageView mark : memoList.keySet()) {
                BookMemo memo = memoList.get(mark);

                float cWidth = pagePoint.x * scale;
                float cHeight = pagePoint.y * scale;
                int x = (int) (memo.left * cWidth);
                int y = (int) (memo.top * cHeight);
                float width = memo.right * cWidth;
                float height = memo.bottom * cHeight;
                int endX = (int) (right - memo.right * cWidth);
                int endY = (int) (bottom - memo.bottom * cHeight);

                // 大小以未扣除捲動位移的座標計算
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        (int) (width - x), (int) (height - y));
                x -= point.x;
                y -= point.y;
                params.setMargins(x, y, endX, endY);
                mark.setLayoutParams(params);

                mark.setVisibility(View.VISIBLE);
            }

            if (pdfViewer.isOnTopSide(30)) {
                commentLabelBar.setVisibility(View.VISIBLE);
                createCommentLabel();
            }
        }

    }

    /**
     * New memos (_id 0 or less) get their rectangle from the crop box and a timestamp file with
     * the cropped image, then are inserted and reread for their id; stored ones are updated. Then
     * the note editor opens.
     */
    protected void saveMemoScreen(BookMemo memo, ImageView mark)
            throws Exception {
        mMarkView.setVisibility(View.VISIBLE);
        if (memo._id <= 0l) {
            calculateBookMemoRect(memo);
        }
        if ("#00000000".equals(getMemoTextureResourceId(memo.maskColor))) {
            mark.setBackgroundResource(R.drawable.pdf_cut_dotted);
        } else
            mark.setBackgroundColor(Color.parseColor(getMemoTextureResourceId(memo.maskColor)));

        mark.setTag(memo);

        mark.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mMarkView = (ImageView) v;
                return false;
            }
        });
        memoList.put(mark, memo);

        cropLayout.setVisibility(View.GONE);

        // Modified time in seconds.
        memo.lastModifiedTime = System.currentTimeMillis() / 1000 + "";

        if (memo._id <= 0l) {
            // 以目前時間建立檔名
            memo.fileName = System.currentTimeMillis() + "";
            try{
                saveCutImage(memo.fileName,false);
            }catch(OutOfMemoryError e){
                // Out of memory while cropping stops the save with a toast.
                e.printStackTrace();
                Toast.makeText(this,"儲存失敗!!",Toast.LENGTH_SHORT).show();
                return;
            }

            BookLogic.getInstance().insertBookMemoInfo(getContentResolver(),
                    memo);
            memo._id = BookLogic.getInstance().getLastBookMemoInfoId(
                    getContentResolver(), memo.getUserId(), memo.getBookId(),
                    memo.getPageNo());
        } else {
            BookLogic.getInstance().updateBookMemoInfo(getContentResolver(),
                    memo);
        }
        memoListById.put(String.valueOf(memo._id), memo);

        if (memo._id <= 0l)
            cutMarkLayout.removeView(mMarkView);
        openAddMemoNote(memo);
    }

    // 儲存圖片
    private void saveCutImage(String fileName,boolean isCut) {
        // isCut also records a cut row. The crop area is copied from the viewer capture and the
        // drawing capture into a bitmap the size of the crop box, then saved to the cut or memo
        // folder.
        if (isCut){
            String userId = (SystemManager.getInstance().getCurrentUser());
            BookCut bookCut = new BookCut(userId, mBookID);
            bookCut.fileName = fileName;
            bookCut.lastModifiedTime = (System.currentTimeMillis() / 1000)
                    + "";
            BookLogic
                    .getInstance()
                    .insertBookCutInfo(getContentResolver(), bookCut);
        }
        HighlightView cropview = cutView.getHighlightView();
        Rect rect = cropview.getCropRect();
        int widhint = rect.width();
        int heigh = rect.height();

        Bitmap cropBMP = Bitmap.createBitmap(widhint, heigh,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropBMP);
        Bitmap pdfCapture = null;
        Rect pdfRect = null, pdfScale = null;

        if ((widhint != 0) && (heigh != 0)) {
            canvas = new Canvas(cropBMP);
            pdfRect = cropview.getCropRect();
            pdfScale = new Rect(0, 0, widhint, heigh);
            // Both rectangles have the crop size here, so both insets are 0.
            int lArg = (pdfRect.width() - pdfScale.width()) / 2;
            int uArg = (pdfRect.height() - pdfScale.height()) / 2;
            pdfRect.inset(Math.max(0, lArg), Math.max(0, uArg));
            pdfScale.inset(Math.max(0, -lArg), Math.max(0, -uArg));
            Log(TAG, "srcRect " + pdfRect);
            pdfRect.top += 0;
            pdfRect.bottom += 0;
        }

        try{
            pdfCapture = pdfViewer.getPDFViewCaptureImg();
            canvas.drawBitmap(pdfCapture,pdfRect,pdfScale,null);
            pdfCapture.recycle();

            Bitmap draw = drawViewEx.getDrawViewCaptureImg();
            canvas.drawBitmap(draw,pdfRect,pdfScale,null);
            draw.recycle();
        }catch (Exception e){
            e.printStackTrace();
        }
        saveCropBitmap(cropBMP, fileName, isCut);

    }

    /**
     * Inverse of refreshBookMemo. Example: box at (20, 270) of 480 x 320, screen point (100, 50)
     * and a page of 1200 x 1600 pixels give left 0.1, top 0.2, right 0.5 and bottom 0.4.
     */
    private void calculateBookMemoRect(BookMemo memo) throws Exception {
        PointF pagePoint = pdfViewer.getPdfPageSize();
        float scale = pdfViewer.getScaleRatio();
        PointF point = pdfViewer.getScreenPoint();

        HighlightView cropview = cutView.getHighlightView();
        Rect rect = cropview.getCropRect();

        float cWidth = pagePoint.x * scale;
        float cHeight = pagePoint.y * scale;

        memo.left = (rect.left + point.x) / cWidth;
        memo.top = (rect.top + point.y) / cHeight;
        memo.right = (memo.left + rect.width() / cWidth);
        memo.bottom = memo.top + rect.height() / cHeight;
        memo.scale = scale;
    }

    // 創建書籤 commentLabelBar
    private void createCommentLabel() {

        // Pins the bar to the top left, then adds a label per memo with a note, up to the bar's
        // item count.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) commentLabelBar.getLayoutParams();
        if (params != null) {
            Point point = new Point(0, 0);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.setMargins(point.x, point.y, point.x, point.y);
            commentLabelBar.setLayoutParams(params);
        }
        int sum = 0;
        for (BookMemo memo : memoList.values()) {
            if (memo.note == null || memo.note.trim().equals(""))
                continue;
            String id = String.valueOf(memo._id);
            int resId = getMemoLabelResourceId(memo.getMaskColor());
            commentLabelBar.addLabel(id, resId);
            sum++;
            if (sum == commentLabelBar.getItemNum()) {
                break;
            }
        }
    }

    /**
     * isIncrement picks the cut folder over the memo folder. The bitmap is recycled after writing,
     * and the stream is closed in any case.
     */
    private void saveCropBitmap(Bitmap bmp, String fileName,
            boolean isIncrement) {
        FileOutputStream fos = null;// 输出流
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false; // Disable Dithering mode
            opts.inPurgeable = true; // Tell to gc that whether it needs free
                                     // memory, the Bitmap can be cleared
            opts.inInputShareable = true; // Which kind of reference will be
                                          // used to recover the Bitmap data
                                          // after being clear, when
                                          // it will be used in the future
            opts.inSampleSize = 4;
            String filePath;
            if (isIncrement) {
                filePath = PersonalLogic.getInstance().getPersonalBookCutDir();
            } else {
                filePath = PersonalLogic.getInstance().getPersonalBookMemoDir();
            }
            fos = new FileOutputStream(filePath + fileName);

            if ((bmp != null) && !bmp.isRecycled()) {
                bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                if ((bmp != null) && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Null counts as empty; otherwise returns false at the first pixel whose int value is above 0.
     */
    private boolean isNullBmp(Bitmap bmp) {
        if (bmp == null)
            return true;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int color = bmp.getPixel(x, y);
                if (color > 0)
                    return false;
            }
        }
        return true;
    }

    /**
     * Color codes are ColorType ordinals, and unparseable text counts as 1. Blue, yellow, pink and
     * green map to half-transparent colors; anything else to transparent, which callers draw
     * dotted.
     */
    private String getMemoTextureResourceId(String colorType) {
        int color;
        try {
            color = Integer.parseInt(colorType);
        } catch (Exception e) {
            e.printStackTrace();
            color = 1;
        }
        String resId = "";
        if (ColorType.BLUE.ordinal() == color)
            resId = "#700026FF";
        else if (ColorType.YELLOW.ordinal() == color)
            resId = "#70FFD800";
        else if (ColorType.PINK.ordinal() == color)
            resId = "#70FF0000";
        else if (ColorType.GREEN.ordinal() == color)
            resId = "#7000FF21";
        else
            resId = "#00000000";
        return resId;
    }

    /**
     * Same ordinal mapping to label tags, white by default.
     */
    private int getMemoLabelResourceId(String colorType) {
        int color;
        try {
            color = Integer.parseInt(colorType);
        } catch (Exception e) {
            e.printStackTrace();
            color = 1;
        }
        int resId = R.drawable.tag_white;
        if (ColorType.BLUE.ordinal() == color)
            resId = R.drawable.tag_blue;
        else if (ColorType.YELLOW.ordinal() == color)
            resId = R.drawable.tag_yellow;
        else if (ColorType.PINK.ordinal() == color)
            resId = R.drawable.tag_pink;
        else if (ColorType.GREEN.ordinal() == color)
            resId = R.drawable.tag_green;
        else if (ColorType.AUTO.ordinal() == color)
            resId = R.drawable.tag_white;
        return resId;
    }

    /**
     * Default crop box: a square half the page width, horizontally centered, with cX and cY as its
     * top and bottom. Example: 1080 x 1920 gives side 540 from x 270, y 690 to 1230.
     */
    protected void showCropView() {
        if (cutView == null) {
            return;
        }
        filterViewPagerOnTouch = true;
        mMarkView = null;
        openToolBar();
        cropLayout.setGravity(Gravity.CENTER);
        cropLayout.setVisibility(View.VISIBLE);

        if (cutView != null) {
            cutView.clear();
        }

        HighlightView hv = new HighlightView(cutView); // 創造選取框

        int width = pdf_extend_layout.getWidth();
        int height = pdf_extend_layout.getHeight();

        int unDefLen = width / 4;
        int defLen = width / 2;

        int cX = (height - defLen) / 2;
        int cY = cX + defLen;

        Rect imageRect = new Rect(0, 0, width, height);

        // 預設選取框為寬度一半的正方形，置中
        RectF cropRect = new RectF(unDefLen, cX, unDefLen + defLen, cY);
        boolean circle = false;

        hv.setup(cutView.getImageMatrix(), imageRect, cropRect, false, circle);

        cutView.setHighlightView(hv);
        cutView.invalidate();
        hv.setFocus(true);
    }

    /**
     * For an existing mark: opens its toolbar only when none is open, and the crop layer stays
     * hidden.
     */
    protected void showCropView(ImageView mark) {
        if (toolBarPopup == null) {
            openToolBar();
            cropLayout.setGravity(Gravity.CENTER);

            cropLayout.setVisibility(View.GONE);

        }
    }

    private void closeBookMemo() {
        // Closes cropping and empties the memo maps; views and labels hide on the main thread.
        closeCrop();

        memoList.clear();
        memoListById.clear();
        mHandler.post(new Runnable() {
            public void run() {
                commentLabelBar.resetItem();
                cutMarkLayout.setVisibility(View.GONE);
                commentLabelBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Pads get an edit dialog, phones a fragment sliding in from the bottom; both rebuild this
     * page's memos when finished.
     */
    private void openAddMemoNote(BookMemo memo) {
        MyDocumentData data = new MyDocumentData();
        data.setBookid(memo.getBookId());
        data.setUserid(memo.getUserId());
        data.setContent(memo.getContents());
        StringBuilder sb = new StringBuilder();
        getChapterInfo(currentPage, sb);

        data.setChaptername(sb.toString());
        data.setNote(memo.getNote());
        data.setChapter(String.valueOf(memo.getChapter()));
        data.setPageno(String.valueOf(currentPage + 1));

        data.setLastModifiedTime(memo.getLastModifiedTime());
        data.setFilename(memo.fileName);
        data.setBookname(mBookInfo.getBook_name());

        data.setIndexId(String.valueOf(memo._id));

        if (SystemManager.getInstance().isPad()) {
            MyDocumentMemoDialog dialog = new MyDocumentMemoDialog(this,
                    R.style.MydocumentDialog, data, true, false,
                    new MyDocumentMemoDialog.MemoEditNoteDialogListener() {

                        @Override
                        public void onSave() {
                            BookLogManager.getInstance().saveMyDocEndLog(
                                    BookLogManager.MyDocMainType.MEMO);
                        }

                        @Override
                        public void onFinish() {
                            initBookMemoInfo(currentPage);
                        }

                        @Override
                        public void onDelete() {
                        }
                    });

            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The second soft input mode replaces the first.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            dialog.show();

        }

        else {
            Bundle args = new Bundle();
            args.putLong("indexId", memo._id);
            args.putString("type", "Memo");
            args.putString("BookId", data.getBookid());
            args.putInt("Chapter", Integer.valueOf(data.getChapter()));
            args.putString("UserId", data.getUserid());
            args.putInt("PageNo", Integer.valueOf(data.getPageno()));
            args.putString("getNote", memo.getNote());
            MyDocumentNoteFragment dialog = new MyDocumentNoteFragment();
            dialog.setArguments(args);
            dialog.setEditNoteDialogListener(new MyDocumentNoteFragment.NoteEditListener() {

                @Override
                public void onSave() {
                    BookLogManager.getInstance().saveMyDocEndLog(
                            BookLogManager.MyDocMainType.MEMO);
                }

                @Override
                public void onFinish() {
                    initBookMemoInfo(currentPage);

                }

                @Override
                public void onDelete() {

                }
            });
            addFragment(dialog, R.anim.bottom_in, R.anim.fragment_out,
                    R.anim.fragment_out, R.anim.bottom_out);

        }

    }

	private void openEditMemoNote(String indexId) {
		// indexId is the label's memo id; the memo must be in memoListById.
		BookMemo ebookMemo = memoListById.get(indexId);
		MyDocumentData currentMemo = new MyDocumentData();
		currentMemo.setIndexId(indexId);
		currentMemo.setBookid(ebookMemo.getBookId());
		currentMemo.setUserid(ebookMemo.getUserId());
		currentMemo.setContent(ebookMemo.getContents());

		StringBuilder sb = new StringBuilder();
		getChapterInfo(currentPage, sb);
		String chapterName = sb.toString();

		currentMemo.setChaptername(chapterName);
		currentMemo.setNote(ebookMemo.getNote());
		currentMemo.setChapter(String.valueOf(ebookMemo.getChapter()));
		// Memo 頁碼需要+1
		currentMemo.setPageno(String.valueOf(currentPage + 1));
		currentMemo.setLastModifiedTime(ebookMemo.getLastModifiedTime());
		currentMemo.setFilename(ebookMemo.fileName);
		currentMemo.setBookname(mBookInfo.getBook_name());

		if(SystemManager.getInstance().isPad()) {
			Dialog editNoteDialog = new MyDocumentMemoDialog(NewPurePdfActivity.this, R.style.MydocumentDialog, currentMemo, false, false, new MyDocumentMemoDialog.MemoEditNoteDialogListener() {
				@Override
				public void onSave() {
					BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
				}
				@Override
				public void onFinish() {
					// The memo closes itself; the memo info of the page still on screen is reloaded.
					initBookMemoInfo(currentPage);
				}
				@Override
				public void onDelete() {
					// do nothing.
				}
			});
			editNoteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			editNoteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			editNoteDialog.show();
		} else {
			MyDocumentMemoFragment memoFragment = new MyDocumentMemoFragment();
			Bundle bundle = new Bundle();
			bundle.putString("type", "Memo");
			bundle.putString("BookId", currentMemo.getBookid());
			bundle.putString("Chapter", currentMemo.getChapter());
			bundle.putString("UserId", currentMemo.getUserid());
			bundle.putString("PageNo", currentMemo.getPageno());
			bundle.putString("indexId", currentMemo.getIndexId());
			bundle.putString("Content", currentMemo.getContent());
			bundle.putString("ChapterName", currentMemo.getChaptername());
			bundle.putString("getNote", currentMemo.getNote());
			bundle.putString("LastModifiedTime", currentMemo.getLastModifiedTime());
			bundle.putString("fileName", currentMemo.getFilename());
			bundle.putString("bookName", mBookInfo.getBook_name());
			// 從書中點選開啟動作
			bundle.putBoolean("isOpenBookOrInfo", true);
			memoFragment.setArguments(bundle);
			memoFragment.setEditNoteDialogListener(new MyDocumentMemoFragment.MemoEditNoteListener() {

				@Override
				public void onSave() {
					BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.MEMO);
				}

				@Override
				public void onFinish(){
					initBookMemoInfo(currentPage);
				}

				@Override
				public void onDelete(){
					// do nothing.
				}
			});
			addFragment(memoFragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out,R.anim.right_out);
		}
	}

    /**
     * Queued overlay rebuild for a page; equality by pageIndex lets addInitBookExtendInfoThread
     * skip a queued duplicate.
     */
    private class InitExtendInfoThread implements Runnable {

        public int pageIndex;

        public InitExtendInfoThread(int index) {
            pageIndex = index;
        }

        @Override
        public void run() {
            try {
                    // skip if the viewer has already moved to another page
                    if (getViewerPageIndex() == pageIndex) {
                        // Waits 250 ms on the worker thread before the rebuild is posted to the UI
                        // thread.
                        Thread.sleep(250);
                        initBookExtendInfo(pageIndex);
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof InitExtendInfoThread && ((InitExtendInfoThread) o).pageIndex == this.pageIndex;
        }
    }
    // class for save reading log thread
	// 儲存閱讀紀錄Thread
	private class SaveReadingLogThread implements Runnable {

		private int pageIndex;
		public SaveReadingLogThread(int pageIndex) {
			this.pageIndex = pageIndex;
		}

		@Override
		public void run() {
			try {

				// Saves the 1-based page, its chapter and the read fraction. Example: page index
				// 49 of 200 gives 50 / 200 = 0.25. Then updates the chapter time log.
				int mCurPage = pageIndex;
				float sps = (float) (mCurPage + 1) / pdfTotalPages;
				int chapter = getChapterInfo(pageIndex, null);

				BookLogic.getInstance().updateBookLastReadTimeByPage(mBookID, "" + chapter, "" + (mCurPage + 1), sps);

				// 儲存該章節閱讀時間
				saveChapterLog(chapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Drops queued requests so only the newest runs next. Collected items stream nothing; EDM
	 * streams its chapter, trial books the chapter of the page, articles their chapter unless
	 * changed, and others the page (1-based).
	 */
	private void addDownloadThread(int targetPage) {

		streaming_queue.clear();

		if(isCollected) {
			return;
		}
		if(isEDM) {
			streaming_executor.execute(new DownloadThread(articleChapter, false));
		} else if(isRecommend) {
			int chapter = getChapterInfo(targetPage - 1, null);
			streaming_executor.execute(new DownloadThread(chapter, false));
		} else if((isArticle || isCatalog) && !isChangeChapter) {
			streaming_executor.execute(new DownloadThread(articleChapter, false));
		} else {
			streaming_executor.execute(new DownloadThread(targetPage, true));
		}
	}

	/**
	 * Collected items save no reading log unless on the chapter shelf.
	 */
	private void addSaveReadingLogThread(int targetPage) {
		if(!isBookChapterShelf() && isCollected) return;
		log_executor.execute(new SaveReadingLogThread(targetPage));
	}

	/**
	 * Closes the tool view. A queued task for the same page is kept; otherwise the queue is
	 * emptied and this one added.
	 */
	private synchronized void addInitBookExtendInfoThread(int targetPage) {

		clearToolBar(true);

		InitExtendInfoThread task = new InitExtendInfoThread(targetPage);

		if(!init_queue.contains(task)) {
			init_queue.clear();
			init_executor.execute(task);
		}
	}

	protected void openGallery() {

		// Not on the chapter shelf. Restarts the catalog loader, and refreshGallery will scroll to
		// the selection.
		if(isBookChapterShelf()) return;

		// init Loader
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// 初始化LoadCursor
				LoaderManager.getInstance(NewPurePdfActivity.this).restartLoader(10, null, NewPurePdfActivity.this);
			}
		});

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.chapter_gallery_top_in);
		galleryBar.setVisibility(View.VISIBLE);
		galleryBar.startAnimation(anim);
		openGallery = true;

	}

	protected void closeGallery(int status) {

		// Ignored while already closing. Status 1 fades, others slide out; at the end the gallery
		// hides, the catalog loader is destroyed and the guard lifts 200 ms later.
		if(actionBarExCloseing) return;

		this.actionBarExCloseing = true;

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.chapter_gallery_top_out);

		// status 1 closes with a fade-out instead
		if(status == 1) {
			anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		}

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				galleryBar.setVisibility(View.GONE);
				// Release gallery loader
				LoaderManager.getInstance(NewPurePdfActivity.this).destroyLoader(10);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						actionBarExCloseing = false;
					}
				}, 200);
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationStart(Animation animation) { }
		});

		galleryBar.startAnimation(anim);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 99 returns an image for the imported book's cover; non-images get an error
		// toast.
		if(data != null && requestCode == 99) {
			Uri filePath = data.getData();
			if (filePath!=null && ReaderQuickMenuFragment.isImageDocument(filePath)) {
				if (null != mQuickMenuFragment) {
					mQuickMenuFragment.updateBookCover(this, mWorkingDirectory, filePath);
				}
			} else {
				Toast.makeText(NewPurePdfActivity.this, getString(R.string.reader_book_cover_error), Toast.LENGTH_SHORT).show();
			}
		}
		else if(requestCode == REQUESTCODE_ASK_PERMISSION_SETTING){

			//檢查"系統設定" 權限是否開啟
			if(Settings.System.canWrite(this)){
				Toast.makeText(HBApplication.getAppContext(), getString(R.string.success_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
			}
		}

		// Forwards results to the Facebook callback manager when it exists.
		if(KBFacebookSDK.getInstance().getCallBackManager() != null){
			KBFacebookSDK.getInstance().getCallBackManager().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * Returns the setting as it was. When it is off, a dialog offers to turn it on, and confirming
	 * sends the setting and goes on to the subscribe prompt.
	 */
	private boolean checkPushServerIsOpen() {

		boolean isPushServerOpen = UserPreferencesManager.getInstance().getPushServer();
		if(isPushServerOpen) {
			//do nothing
		} else {

			String subContent = "\n\n裝置『推播通知』功能未開啟，無法設定新刊追蹤!立即開啟?";
			String message = getString(R.string.kbook_alert) + subContent;
			CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this, R.style.ShelfBookInfoDialog,  message, getString(R.string.edit_cancel), getString(R.string.Confirm), new CustomAlertDialogBuilder.CustomAlertDialogListener(){

				@Override
				public void onLeftBtnOnClick() {
					// do nothing.
				}

				@Override
				public void onRightBtnOnClick() {
					//push Server
					UserPreferencesManager.getInstance().savePushServer(true);
					CommunicationsManager.getInstance().sendPushServer();

					setBookNotify();

				}
			});
			alertDialog.setCancelable(false);
			alertDialog.show();

		}
		return isPushServerOpen;
	}

	/**
	 * Asks whether to subscribe to the book's series; yes sends the request.
	 */
	private void setBookNotify() {

		String seriesBookName = BookLogic.getInstance().getSeriesBookNameByISBN(mBookInfo.getBook_ISBN());

		String subContent = "\n\n是否想要收到「" + seriesBookName + "」系列的新刊通知？";
		String message = getString(R.string.kbook_alert) + subContent;
		CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this, R.style.ShelfBookInfoDialog,  message, "否", "是", new CustomAlertDialogBuilder.CustomAlertDialogListener(){

			@Override
			public void onLeftBtnOnClick() {
				// Do nothing.
			}

			@Override
			public void onRightBtnOnClick() {
				BookLogic.getInstance().subscribeBook(mBookID, mBookInfo.getBook_name(), mBookInfo.getBook_ISBN());
			}
		});
		alertDialog.setCancelable(true);
		alertDialog.show();

	}

	/**
	 * Example with logChapter at its start value 0: a page in chapter 3 flushes chapter 0, which
	 * recordReadLog does not insert, and starts chapter 3; more pages there add hits; a page in
	 * chapter 5 records chapter 3 and moves on. Chapters below 1 are ignored.
	 */
	protected void saveChapterLog(int chapter) {

		if(chapter < 1) return;

		if(logChapter == -1) {
			mReadChapterTime = String.valueOf(System.currentTimeMillis());
			logPageHit = 0;
			logChapter = chapter;
		}
		else {
			if(logChapter != chapter) {
				recordReadLog(logChapter, logPageHit);
			} else {
				logPageHit++;
			}
			logChapter = chapter;
		}
	}

	/**
	 * Builds a read-time log from mReadChapterTime to now for the chapter and hits, restarts the
	 * span and sends an analytics event with the duration; chapter 0 is not inserted.
	 */
	protected void recordReadLog(final int chapter,  final int sum) {

		try {
			if(mReadChapterTime == null ||  "".equals(mReadChapterTime))  return;
			if(mBookID == null || mBookID.length() == 0) return;

			com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(4);
			log.setBookId(mBookID);
			log.setStartTime(mReadChapterTime);

			long endTime = System.currentTimeMillis();

			long time = endTime - Long.parseLong(mReadChapterTime);

			log.setEndTime(String.valueOf(endTime));
			log.setChapter(String.valueOf(chapter));
			log.setPageHit(String.valueOf(sum));

			// Import Book
			if(isImportBook) {
				log.setIsImport("1");
			} else {
				log.setIsImport("0");
			}

			if(mPackageId != null) {
				log.setPackageId(mPackageId);
			} else {
				log.setPackageId("");
			}

			if(mBookInfo != null && mBookInfo.getBook_category() != null) {
				log.setCategoryId(mBookInfo.getBook_category());
			} else {
				log.setCategoryId("");
			}

			mReadChapterTime = String.valueOf(System.currentTimeMillis());

			logPageHit = 0;

			// Firebase read-time event
			HBApplication.setFirebaseLogEvent(getString(R.string.category_cagegory_book_readtime) + "_" + mBookID, getString(R.string.action_readtime), String.valueOf(chapter), time);

			if(chapter == 0) return;

			BookLogManager.getInstance().insertReadingLog(log);

		} catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Converts the 0-based page to 1-based; the builder, when given, is filled with what callers
	 * use as the chapter name.
	 */
	protected int getChapterInfo(int pageIndex, StringBuilder chapter) {
		return BookLogic.getInstance().getChapterByPage(mBookID, pageIndex + 1, chapter);
	}

	@Override
	public void addFragment(Fragment fragment, int... animation) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.ppdf_popLayout, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
		// The transaction runs at once, so the fragment is in place on return. The back stack
		// entry lets the fragment's own popBackStack remove it.
		manager.executePendingTransactions();
	}

	private void initTrailPageLimit() {

		trialPagesList = BookLogic.getInstance().getBookLimitationCanReadListByPage(mBookID);

	}

	private static void Log(String tag, String msg) {

		if(DEBUG) {
			LogUtil.d(tag, msg);
		}
	}

	protected void checkIsShowEditTips() {
		// Shows tips for imports not yet warned.
		mIsShowEditTips = mBookInfo.getIsWarning()? false : true;
	}

	protected void updateIsShowEditTips(boolean mIsShowEditTips) {
		String userName = SystemManager.getInstance().getCurrentUser();
		BookDBManager.getInst().updateBookDownloadedIsWarning(userName, mBookID, mIsShowEditTips);
	}

	/**
	 * Imports only, once: opens the quick menu with book info under the tips dialog. The left
	 * button closes the menu too, the right one keeps it open for editing; both store the warned
	 * flag unless the book was never opened before.
	 */
	protected synchronized void showBookInfoEditTips() {

		if(!isImportBook) return;
		if(!mIsShowEditTips) return;
		if(mEditTipsDialog != null) return;

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mEditTipsDialog != null) return;
				openQuickMenu(true);
				mEditTipsDialog = new CustomAlertDialogBuilder(NewPurePdfActivity.this, R.style.ShelfBookInfoDialog,
						getString(R.string.book_info_edit_tips_msg), getString(R.string.book_info_edit_tips_write_later), getString(R.string.book_info_edit_tips_write_now),
						new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onLeftBtnOnClick() {
						// update 是否在顯示提醒紀錄
						if(!mIsNeverOpen) {
							updateIsShowEditTips(true);
						}
						if(mEditTipsDialog != null) {
							mEditTipsDialog.dismiss();
						}
						getSupportFragmentManager().popBackStack();
						if (null != mQuickMenuFragment) {
							mQuickMenuFragment.destroyLoader();
						}
						mQuickMenuFragment = null;
					}
 
					@Override
					public void onRightBtnOnClick() {
						// update 是否在顯示提醒紀錄
						if(!mIsNeverOpen) {
							updateIsShowEditTips(true);
						}
						if(mEditTipsDialog != null) {
							mEditTipsDialog.dismiss();
						}
					}
				});
				mEditTipsDialog.setCancelable(false);
				mEditTipsDialog.show();
				mIsShowEditTips = false;
			}
		});
	}

	/**
	 * Flips the reading order. Right-to-left deletes meta.xml in the working directory; the other
	 * direction saves "0" in the book. The pager, loaders and bookmark icon are rebuilt, the
	 * current page reselected and the book info posted.
	 */
	public void setDirection() {

		// flip
		isRightDirection = !isRightDirection;

		if (isRightDirection) {
			File file = new File(mWorkingDirectory + "/meta.xml");
			if (file.exists()) {
				file.delete();
			}
		} else {
			// save PPdf
			mBook.saveDirection("0");
		}

		// reload
		initPreviewPager();
		initLoader();
		initBookMark();
		moveToPage(currentPage);

		updateBookDescript();

	}

    /**
     * Posts new book info with direction 1 or 0 when no source id is stored, or puts it under that
     * id.
     */
    protected void updateBookDescript() {
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(
                mUserID, mBookID
        );
        String bookInfoId = BookDBManager.getInst().getBookDetailBookSource(mBookID);
        BookInfoForPostPisData info = new BookInfoForPostPisData(
                bookInfo.getBook_id(),
                bookInfo.getFormat(),
                bookInfo.getFileSize()
        );

        if (bookInfoId == null || bookInfoId.equals("")) {
            info.setBookName(bookInfo.getBook_name());
            info.setAuthor(bookInfo.getBook_author());
            info.setDescription(bookInfo.getDescription());
            info.setCoverPath(bookInfo.getBook_cover());
            info.setPublicationDate(bookInfo.getBook_publistTime());
            info.setDirection(isRightDirection ? 1 : 0);
            SyncNotesLogic.getInstance().pisPostBookInfo(info);
        } else {
            info.setBookInfoId(bookInfoId);
            info.setDirection(isRightDirection ? 1 : 0);
            SyncNotesLogic.getInstance().pisPutBookInfo(info);
        }
    }

    /**
     * Inverse of getIsCollectedPageIndex: adds minReadPageIndex for collected items.
     */
    protected int getViewerPageIndex() {
        int viewerPageIndex;
        if (isCollected)
            viewerPageIndex = pdfViewer.getPdfPageIndex() + minReadPageIndex;
        else
            viewerPageIndex = pdfViewer.getPdfPageIndex();
        return viewerPageIndex;
    }

    /**
     * Articles allow the memo tool only when collected and not on shelf types 2 or 18; other books
     * allow it.
     */
    private boolean isOpenTool() {
        if (isArticle) {
            return isCollected && mBookLogShelfType != 2 && mBookLogShelfType != 18;
        }
        return true;
    }

    private boolean getIsVipShelf() {
        if (isArticle && (mBookLogShelfType == 2 || mBookLogShelfType == 18)) {
            return true;
        }
        return false;
    }

    private void showIntroDlg(final boolean isLogin) {
        final KollectDialogFragment dialogFragment
                = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialogFragment.setTitle(getString(isLogin ? R.string.intro_rent_title : R.string.intro_login_title));
        dialogFragment.setLeftButton(
                getString(isLogin ? R.string.intro_rent_btn : R.string.intro_login_btn),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isLogin)
                            SystemManager.getInstance().addToMonthPkgURI(getActivity());
                        else
                            PersonalLogic.getInstance().startLogin(getActivity());
                        dialogFragment.dismiss();
                    }
                }
        );
        dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
    }


    /**
     * Sends an open request for the article to OverProcessService after 100 ms, with this process
     * id, and finishes now.
     */
    private void openArticle(final String bookId, final String articleId, final int articleType) {
        this.mHandler.postDelayed(
                new Runnable() {

                    @Override
                    public void run() {
                        Message msg = Message.obtain();
                        msg.replyTo = new Messenger(new Handler());
                        int processId = android.os.Process.myPid();
                        Bundle data = new Bundle();
                        data.putString("OverProcessType", OverProcessType.OPEN_RECOMMEND_ARTICLE.name());
                        data.putString("ProcessID", processId + "");
                        data.putString("ArticleId", articleId);
                        data.putString("BookId", bookId);
                        data.putString("UserId", mUserID);
                        data.putInt("ArticleType", articleType);
                        msg.setData(data);
                        try {
                            messenger.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, 100
        );
        finish();
    }

    /**
     * Page 0 plus about a tenth of the pages, distinct and at random. Example: 101 pages give end
     * 100 and total 10, so 10 more positions in 0 to 99. With end 1 or less only page 0 is marked.
     */
    private void initRandomWatermark() {
        if (isArticle == false && isImportBook == false && PersonalLogic.getInstance().isLogin() && mBook != null) {
            mMarkPageList = new ArrayList<>();
            int end = mBook.getTotalPageNum() - 1;
            double total = Math.ceil((end) * 0.1F);
            if (total < 1) {
                total = 1;
            }
            int i = 1;
            if (isArticle == false) {
                mMarkPageList.add(0);
                i = end > 1 ? 0 : 1;
            } else {
                i = 0;
            }
            while (i < total) {
                double rand = Math.random();
                int index = (int) (rand * end);
                if (mMarkPageList.contains(index) == false) {
                    mMarkPageList.add(index);
                    i++;
                }
            }
            if (DEBUG) {
                int j = 0;
                String pageList = "";
                for (; j < mMarkPageList.size(); j++) {
                    pageList += ("".equals(pageList) ? "" : ", ") + mMarkPageList.get(j);
                }
                Log(TAG, "Watermark page list = [" + pageList + "]");
            }
        }
    }

    /**
     * Places the watermark at half the width, centered, at one of three quarter heights. Example:
     * a container 2000 tall and a label 100 tall give top 450, 950 or 1450. Bought books use size
     * 70 and a nearly transparent color.
     */
    private void refreshWatermark(final boolean isShow) {
        if (mWatermark != null && mHandler != null) {
            final int parent_h = mainContainer.getHeight();
            final int parant_w = mainContainer.getWidth();
            final int child_h = mWatermark.getHeight();
            mWatermark.getWidth();
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (isShow) {
                        // one of three vertical positions at random
                        int random = (int) (Math.random() * 3);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWatermark.getLayoutParams();
                        params.width = parant_w / 2;
                        params.leftMargin = parant_w / 4;
                        params.rightMargin = parant_w / 4;
                        switch (random) {
                            case 0:
                                params.topMargin =
                                        (parent_h / 4) - (child_h / 2);
                                break;
                            case 1:
                                params.topMargin =
                                        (parent_h * 2 / 4) - (child_h / 2);
                                break;
                            case 2:
                                params.topMargin =
                                        (parent_h * 3 / 4) - (child_h / 2);
                                break;
                        }
                        mWatermark.setLayoutParams(params);
                        if (mBookInfo.getOrderType() == 0) {
                            mWatermark.setTextSize(70);
                            mWatermark.setTextColor(Color.parseColor("#03000000"));
                            mWatermark.setVisibility(View.VISIBLE);
                        } else {
                            mWatermark.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mWatermark.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

	private boolean isBookChapterShelf() {
		return mBookLogShelfType == 23;
	}
    /**
     * Login prompt for the end page: taps toggle the tool view, and the button opens login and
     * finishes.
     */
    private View getUnloginView() {
        UnLoginView unLoginView = new UnLoginView(this);
        unLoginView.setOnTouch();
        unLoginView.setUnLoginFinishListener(new UnLoginView.UnLoginFinishListener() {
            @Override
            public void onTouch(View v) {
                onSingleTapEvent(false);
            }

            @Override
            public void onClickButton(View v) {
                Intent intent = new Intent();
                intent.setClass(NewPurePdfActivity.this, WebLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onBackButtonPress() {
                finish();
            }
        });

        return unLoginView;
    }



    /**
     * Rent prompt: with a network, the button opens the monthly package page tagged with this book
     * id and finishes.
     */
    private View getUnRentView() {
        UnRentView unRentView = new UnRentView(this);
        unRentView.setOnTouch();
        unRentView.setUnRentListener(new UnRentView.UnRentListener() {
            @Override
            public void onTouch(View v) {
                onSingleTapEvent(false);
            }

            @Override
            public void onClickButton(View v) {
                if (SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                    String strURI = "&utm_source=HamiBook&utm_medium=pageEnd&utm_campaign=Monthly&utm_content=" + mBookID;
                    SystemManager.getInstance().addToMonthPkgURI(NewPurePdfActivity.this, "PKG_10001", strURI);
                    finish();
                }
            }

            @Override
            public void onBackButtonPress() {
                finish();
            }
        });

        return unRentView;
    }

	/**
	 * Status is READ when downloaded and DOWNLOAD otherwise; not logged in gives UNLOGIN, and
	 * trial users get UNRENT.
	 */
	private View getArticleFinishView(final BannerArticleRelatedInfo info1) {
        ArticleReadFinishViewV5 articleEndView = new ArticleReadFinishViewV5(
                this, mBookID, mBookLogShelfType, info1, mNextChapterTitle);
        articleEndView.setOnTouch();

        articleEndView.setList(mServerChapter);

        
        ArticleReadFinishStatusV5 status =
                mBookInfo.getIsDownloaded() ?
                        ArticleReadFinishStatusV5.READ : ArticleReadFinishStatusV5.DOWNLOAD;
        boolean isLogin = PersonalLogic.getInstance().isLogin();
        boolean isTrialUser = PersonalLogic.getInstance().isTrialUser();
        if (!isLogin)
            status = ArticleReadFinishStatusV5.UNLOGIN;
        else if (isTrialUser)
            status = ArticleReadFinishStatusV5.UNRENT;
            articleEndView.setMessageStatus(status);


        articleEndView.setArticleReadFinishListener(new ArticleReadFinishListenerV5() {

            @Override
            public void onTouch(View v) {
                NewPurePdfActivity.this.onSingleTapEvent(true);
            }

            @Override
            public void onClickList(String bookId, String articleId) {
                NewPurePdfActivity.this.
                        openArticle(bookId,
                                articleId,
                                BookLogic.BookSelfType.Recommend_Article.ordinal());
            }

            @Override
            public void onClickButton(View v, ArticleReadFinishStatusV5 status) {
                // Download starts the full book and leaves; the final case reopens this activity
                // with its own intent as the whole book.
                if (ArticleReadFinishStatusV5.DOWNLOAD == status) {
                    SystemManager manager = SystemManager.getInstance();
                    DownloadLogic.getInstance().startDownloadByRecommendArticle(
                            manager.getCurrentUser(),
                            mBookID,
                            mBookLogShelfType);
                    Toast.makeText(
                            NewPurePdfActivity.this,
                            "已將 " +
                                    mBookInfo.getBook_name() + "加入下載!",
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else if (ArticleReadFinishStatusV5.UNLOGIN == status) {
                    Intent intent = new Intent();
                    intent.setClass(NewPurePdfActivity.this, WebLoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else if (ArticleReadFinishStatusV5.UNRENT == status) {
                    if (SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                        SystemManager.getInstance().addToMonthPkgURI(NewPurePdfActivity.this);
                        finish();
                    }
				}else if(ArticleReadFinishStatusV5.THEME == status) {

                    BookLogManager.getInstance().saveLogBtn("前往主題包活動", articleId + "/" + info1.getOrderUrl());
                }else{
                	Intent intent = getIntent();
                    intent.putExtra("bookid",mBookID);
                    intent.putExtra("BookLogShelfType",mBookLogShelfType);
                    intent.putExtra("workingDir",
                                    BookManager.getInstance().getBookExtractDirPath(mBookID, false));
                    intent.putExtra("pageNo", lastReadingPage);
                    intent.putExtra("isCatalog",false);
                    intent.putExtra("isClassical",false);
                    intent.putExtra("isRecommenBook", false);
                    intent.putExtra("isCollected", false);
                    finish();
                    startActivity(intent);
                }
            }

            @Override
            public void onClickDownloadThisBook() {

                ga_category = getString(R.string.category_chapter_lastpage);
                ga_action = getString(R.string.action_download);
                ga_label = getString(R.string.label_book) + "_" + mBookInfo.getBook_id();
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
                startDownload(mBookInfo);
            }

            // After 500 ms, a downloaded book opens chapter logChapter + 1; otherwise the
            // next-chapter flag is stored and the service opens that chapter's id.
            @Override
            public void onClickGoNextChapter() {
                mHandler.postDelayed(() -> {
                    if (mHasBeenDownloaded) {
                        startOpenBookByChapter(mBookInfo, logChapter + 1, mNextChapterTitle);
                    } else {
                        setOpenNextChapterFlag(true);
                        openArticle(mBookID, mNextChapterId, BookLogic.BookSelfType.Book_Chapter.ordinal());
                    }
                }, 500);
            }

            @Override
            public void onTrack(String articleId) {
                // Order type 1 with a token sends a subscribe, or an unsubscribe when already
                // ordered, and stores the ticket for the matching receiver; other order types go
                // to the store.
                if (SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                    // 追文
                    SystemManager manager = SystemManager.getInstance();
                    BookInfo info = BookLogic.getInstance().getBookInfo(manager.getCurrentUser(), articleId);
                    if(info.getOrderType() == 1) {
                        UserPreferencesManager preferences = UserPreferencesManager.getInstance();
                        MissionToken token = preferences.getMissionAuthToken(manager.getCurrentUser());
                        if (token != null) {
                            String userId = manager.getCurrentUser();
                            OrderBookNotificationParam param = new OrderBookNotificationParam(
                                    token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), "0",
                                    info.getBook_ISBN(), articleId, info.getBookPackageId(),
                                    userId, info.getBook_name());
                            if (BookLogic.getInstance().checkBooOrder("0", info.getBook_ISBN()))
                                BookLogic.getInstance().buyOrJoinOrSubscribe(
                                        NewPurePdfActivity.this, param, false, true, info.getOrderType(),
                                        new BookNotifyTicketListener() {

                                            @Override
                                            public void onReceivedTicket(long ticketId) {
                                                deleteTicketId = ticketId;
                                            }
                                        });
                            else
                                BookLogic.getInstance().buyOrJoinOrSubscribe(
                                        NewPurePdfActivity.this, param, false, false, info.getOrderType(),
                                        new BookNotifyTicketListener() {

                                            @Override
                                            public void onReceivedTicket(long ticketId) {
                                                orderTicketId = ticketId;
                                            }
                                        });
                        }
                    } else {
                        SystemManager.getInstance().gotoBookStore(NewPurePdfActivity.this);
                    }
                }
            }

            @Override
            public void onClickPackage(String packageId) {
                if (PersonalLogic.getInstance().isTrialUser())
                    BookLogic.getInstance().showJoinRentDlg(NewPurePdfActivity.this, packageId);
                else
                    SystemManager.getInstance().gotoBookStore(NewPurePdfActivity.this);
            }
        });
        articleEndView.setArticleShareListener(new ArticleShareListener() {
            @Override
            public void onShare() {
                // Shares the article after a read-permission login, only when the SDK is
                // initialized.
                if (SystemManager.checkNetWorkState(NewPurePdfActivity.this)) {
                    if (articleId != null && articleId.length() != 0) {
                        FBPublishData data = new FBPublishData();
                        data.setName(mAppName);
                        data.setCaption(mBookInfo.getBook_name());
                        data.setDescription(articleTitle);
                        data.setLink(SystemManager.getInstance().getPublishArticleURI(articleId));
                        data.setPictureUrl(articlePic);
                        // save log
                        BookLogManager.getInstance().saveFBShareClickArticleLog(articleId);
                        if (KBFacebookSDK.getInstance().isInitialized()) {
                            List<String> list_permission = Arrays.asList("public_profile", "email", "user_birthday", "user_about_me");
                            LoginManager.getInstance()
                                    .logInWithReadPermissions(NewPurePdfActivity.this, list_permission);
                            KBFacebookSDK.getInstance().publishDialog(data, mFBShareAtricleCallback);
                        }
                    }
                }
            }
        });
        return articleEndView;
    }

    // progress end view.
    private View getBookReadFinishView() {
        BookReadFinishView view = new BookReadFinishView(this);
        view.setOnTouch();
        view.setBookReadFinishListener(new BookReadFinishView.BookReadFinishListener() {

            @Override
            public void onTouch(View v) {
                onSingleTapEvent(true);
            }

            @Override
            public void onBackButtonPress() {
                finish();
            }

            @Override
            public void onClickButton(View v) {
                finish();
            }
        });

        return view;
    }

    protected void initChangePageAlert(boolean isDir, int pageIndex) {

    }

    protected void refreshChangePageAlert() {

    }

    /**
     * Runs once. Reads the row after the cursor's position, or before it when not right-to-left,
     * as the next chapter and moves back; no such row marks the last chapter.
     */
    private void getChapterInfo(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0 && !mEverGetChapterInfo) {
            mEverGetChapterInfo = true;

            if (isRightDirection) {
                if (cursor.moveToNext()) {
                    mNextChapterTitle = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    mNextChapterId = cursor.getString(cursor.getColumnIndexOrThrow("chapterId"));

                    cursor.moveToPrevious();
                    mIsLastChapter = false;
                } else {
                    mIsLastChapter = true;
                }
            } else {
                if (cursor.moveToPrevious()) {
                    mNextChapterTitle = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    mNextChapterId = cursor.getString(cursor.getColumnIndexOrThrow("chapterId"));

                    cursor.moveToNext();
                    mIsLastChapter = false;
                } else {
                    mIsLastChapter = true;
                }
            }

        }
    }

    /**
     * Needs a network, and books not recommended must pass the rent check. The file size in whole
     * MB times 3 must fit the free space, so 200 MB needs 600 MB; parse failures skip the checks.
     * Chapter records are deleted before the download starts.
     */
    private void startDownload(BookInfo bookInfo) {
        if (SystemManager.checkNetWorkState(getActivity())) {
            // check book state, book file size and storage available size.
            try {
                if ((!bookInfo.getIsRecommend())
                        && (!BookLogic.getInstance().isBookStatusOnByRent(getActivity(), bookInfo, true))) {
                    return;
                }

                long storageAvailaleInMB = SystemManager.getInstance().getStorageAvailaleSize(1);
                long bookFileSize = Long.parseLong(bookInfo.getFileSize());

                long checkSize = 3;
                bookFileSize = (bookFileSize / (1024 * 1024)) * checkSize;
                if (bookFileSize > storageAvailaleInMB) {
                    // show alarm dialog.
                    BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            final String bookDownloadingTipStr = (bookInfo.getBook_name() + " \u958b\u59cb\u4e0b\u8f09");
            Toast downloadToast = Toast.makeText(getActivity(), bookDownloadingTipStr, Toast.LENGTH_SHORT);
            downloadToast.show();

            // Delete the chapter records of this book before downloading it.
            CollectArticleLogic.getInstance().deleteBookChapterRecord(mUserID, bookInfo.getBook_id());
            DownloadLogic.getInstance().startDownload(mUserID, bookInfo.getBook_id(), BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Book_Chapter));
        }
    }

    public boolean isBookDownloaded(BookInfo bookInfo) {
        if (bookInfo != null) {
            return checkDownloadState(bookInfo) == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED;
        } else
            return false;
    }

    public void askSettingPermission() {
        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialogFragment.setTitle(getString(R.string.hint_open_setting_permission_for_brightness));
        dialogFragment.setRightButton(getString(R.string.reader_button_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();

                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUESTCODE_ASK_PERMISSION_SETTING);
            }
        });

        dialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();

                Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
            }
        });

        dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
    }

    /**
     * Stored as preference openNextChapter, "1" or "0", for the current user.
     */
    private void setOpenNextChapterFlag(boolean openNextChapter) {
        Preference preference = new Preference();
        preference.name = "openNextChapter";
        preference.userId = SystemManager.getInstance().getCurrentUser();
        preference.data_1 = openNextChapter ? "1" : "0";
        ArrayList<Preference> list = new ArrayList<>();
        list.add(preference);
        BookDBManager.getInst().updatePreference(list);
    }

    /**
     * readerOpenedType preference; this class writes "2" on open and "-1" when closing.
     */
    private void setReaderOpenedType(String readerOpenedType) {
        Preference preference = new Preference();
        preference.name = "readerOpenedType";
        preference.userId = SystemManager.getInstance().getCurrentUser();
        preference.data_1 = readerOpenedType;
        ArrayList<Preference> list = new ArrayList<>();
        list.add(preference);
        BookDBManager.getInst().updatePreference(list);
    }

    private void startOpenBookByChapter(BookInfo bookInfo, int chapter, String chapterId) {
        startOpenBook(bookInfo, chapter, chapterId);
    }

    /**
     * Family accounts must pass their check for order type 1, and the same 3x space rule as
     * startDownload applies. A one-off executor refreshes the category's selected count in the
     * background unless its name starts with a fixed prefix; shutdown still lets that task finish.
     */
    private void startOpenBook(BookInfo bookInfo, int chapter, String chapterId) {
        String currentUserID = SystemManager.getInstance().getCurrentUser();
        boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(currentUserID);
        if (bookInfo.getOrderType() == 1 && isFamily && !PersonalLogic.getInstance().checkFamilyAvailable(getActivity())) {
            return;
        }

        // check book file size and storage available size.
        try {
            long storageAvailaleInMB = SystemManager.getInstance().getStorageAvailaleSize(1);
            long bookFileSize = Long.parseLong(bookInfo.getFileSize());

            long checkSize = 3;
            bookFileSize = (bookFileSize / (1024 * 1024)) * checkSize;
            if (bookFileSize > storageAvailaleInMB) {
                // show alarm dialog.
                BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // refresh the selected times of the book's category in the background
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(() -> {
            String userID = SystemManager.getInstance().getCurrentUser();
            if (BookShelfLogic.getInstance().checkCategoryExistInPackage(userID, bookInfo.getBookPackageId(), bookInfo.getBook_category())) {
                List<Pair<String, String>> bookCategoryIds = BookDBManager.getInst().getBookCategoryIds(bookInfo.getBook_id(),
                        bookInfo.getBookPackageId(), BookShelfLogic.isFictionPkg(bookInfo.getBookPackageId()));
                if (bookCategoryIds != null && bookCategoryIds.size() > 0) {
                    String categoryId = bookCategoryIds.get(0).first;
                    if (!bookCategoryIds.get(0).second.startsWith("\u66f8\u7c4d-")) {
                        SyncDataLogic.getInstance().refreshCategorySelectedTimes(userID, bookInfo.getBookPackageId(), categoryId);
                    }
                }
            }
        });
        service.shutdown();

        BookLogic.getInstance().openBook(bookInfo.getBook_id(), chapter, 0, chapterId,
                BookLogic.getInstance().convertLogIdToShelfType(mBookLogShelfType), getActivity());
    }

    /**
     * State 7 is downloaded; 4 with a non-zero download type, or 1 or 2, is downloading; other
     * states are none.
     */
    private SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE checkDownloadState(BookInfo bookInfo) {

        SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE downloadState = SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE;

        if (bookInfo.getDownloadState() == 7) {
            downloadState = SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED;
            return downloadState;
        }

        if (bookInfo.getDownloadType() != 0
                && bookInfo.getDownloadState() == 4) {
            downloadState = SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
        } else if (bookInfo.getDownloadState() == 2
                || bookInfo.getDownloadState() == 1) {
            downloadState = SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
        }

        return downloadState;
    }

    // this download thread is for page or chapter streaming
    private class DownloadThread implements Runnable {

        private int pageNo = 0;
        private int chapter = 0;
        private boolean isPageStreaming = false;

        /**
         * The value is the page for page streaming or the chapter otherwise; the other field stays
         * 0.
         */
        public DownloadThread(int pageNo, boolean isPageStreaming) {
            if (isPageStreaming)
                this.pageNo = pageNo;
            else
                this.chapter = pageNo;

            this.isPageStreaming = isPageStreaming;
        }

        @Override
        public void run() {
            try {
                // EDM uses trial chapter streaming; other books use page or chapter streaming as
                // built.
                if (isEDM) {
                    DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(SystemManager.getInstance().getCurrentUser(), mBookID, chapter, pageNo, mBookLogShelfType);
                } else{
                    if (isPageStreaming)
                        DownloadLogic.getInstance().startPageStreaming(SystemManager.getInstance().getCurrentUser(), mBookID, pageNo, mBookLogShelfType);
                    else
                        DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance().getCurrentUser(), mBookID, chapter, pageNo, mBookLogShelfType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void pageIsFinish(String bookID, int packageId, int page, boolean isFinish) {

    }

    private void openEndPageMsg() {

    }

    @Override
    public void login() {

    }

    @Override
    public Activity getActivity() {
        return this;
    }

}
