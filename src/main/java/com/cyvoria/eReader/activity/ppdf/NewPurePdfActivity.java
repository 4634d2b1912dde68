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

// Activity that shows pure PDF books.
public class NewPurePdfActivity extends BaseReaderActivity
                                implements DownloadLogic.DownloadingListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {
    /**
     * getSimpleName() follows the class name, so renaming the class changes this tag.
     */
    public static final String TAG = NewPurePdfActivity.class.getSimpleName();

    /**
     * DEBUG is static and not final, so changing it affects every instance and subclass at once.
     */
    protected static boolean DEBUG = false;
    /**
     * PREVENT_DUPLICATE_CLICK_TIME, ON_SIDE_DISTANCE and the DRAW_TOOL_COLOR_* fields are blank
     * finals. Each one must be assigned exactly once, in every constructor or an instance
     * initializer, and cannot be changed afterwards.
     */
    protected final int PREVENT_DUPLICATE_CLICK_TIME;
    /**
     * The activity is a LoaderCallbacks<Cursor>, so every loader it starts hands back a Cursor.
     * LoaderManager tells loaders apart only by id, so 0, 10 and 1005 must stay distinct among
     * this activity's loaders.
     */
    protected static final int LOADER_ID_BOOK_SETTING = 0;
    protected static final int LOADER_ID_GET_CHAPTER = 10;
    private static final int LOADER_ID_MONITOR_DL_PDF = 1005;
    /**
     * The permission-setting result is matched against this code. It is static and not final, so
     * one value is shared by every instance and any code can reassign it.
     */
    private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001; //permission
    protected final int ON_SIDE_DISTANCE;
    protected int titleBarCloseTimeLimit;
    protected long titleBarCloseTime;
    protected long toolBarClearTime;
    protected PPdfBook mBook;
    protected boolean isMetaReady = false;
    protected boolean isOpenBookInit = false;
    protected ReaderLoadingView progressView;
    protected ReaderLoadingView loadingView;
    protected PDFViewPager mPreviewPager;
    protected Handler mHandler;
    protected FrameLayout readerAlertLayout;
    protected ReaderAlertView mReaderAlertView;
    protected Toast mToast;

    protected CommentLabelBar commentLabelBar;
    protected ImageViewerActionBar galleryBar;
    protected PdfExtendLayout pdf_extend_layout;

    protected boolean openGallery = false;

    protected FrameLayout changePageAlertLayout;
    protected boolean isImportBook = false;
    protected String bookFilePath;
    protected boolean isAlert = false;
    protected int alertPage = 0;
    protected Dialog mChangePageDialog = null;
    protected Dialog mEndDialog = null;
    protected Dialog mLowMemoryDialog;

    protected Dialog mPasswordDialog = null;
    protected int currentPage = 0;
    /**
     * prePage starts at -1, below the first page 0. This means it differs from currentPage until a
     * real page has been recorded.
     */
    protected int prePage = -1;
    /**
     * currentIndex and preIndex are pager positions, kept apart from the page numbers in
     * currentPage and prePage.
     */
    protected int currentIndex = 0;//index, for viewpager
    protected int preIndex = 0;

    //tool view
    protected PdfPaintBarView drawToolLayout;

    //quick menu view
    protected QuickPopupView toolBarPopup;

    public final static String ADD_CONTENT_TAG = "quick_tool_frame";

    private ExecutorService init_executor;
    private LinkedBlockingQueue<Runnable> init_queue;
    private ExecutorService log_executor;
    private LinkedBlockingQueue<Runnable> log_queue;
    private ExecutorService streaming_executor;
    private LinkedBlockingQueue<Runnable> streaming_queue;


    protected int lastReadingPage = 0;


    protected ArrayList<Integer> pageIsFinishList;
    protected ArrayList<Integer> trialPagesList;

    protected FrameLayout popLayout;
    protected ImageView previewImgV;
    protected RelativeLayout cutMarkLayout;
    protected RelativeLayout cropLayout;
    protected ImageView displayImgV;

    protected float maxScaleSize = 0;
    private final int DRAW_TOOL_COLOR_RED;
    private final int DRAW_TOOL_COLOR_YELLOW;
    private final int DRAW_TOOL_COLOR_GREEN;
    private final int DRAW_TOOL_COLOR_BLUE;

    /**
     * Unlike the colour fields, the stroke sizes and ERASER_RATIO are not final and can be
     * reassigned after construction.
     */
    private int DRAW_STROKE_2;
    private int DRAW_STROKE_4;
    private int DRAW_STROKE_6;
    private int DRAW_STROKE_8;
    private int ERASER_RATIO;

    protected String mTuyaFileName;

    protected int mTuyaSeqId;

    private CropImageView cutView;

    protected DrawViewEx drawViewEx;

    protected int articleType;

    protected String articleId;

    protected String articleTitle;
    protected boolean isChangeChapter;

    private boolean isCloseBookExtendInfo;

    protected String articlePic;

    protected int loadPageIndex;

    protected int tmpPageNo;


    protected int articleChapter;

    protected String mWorkingDirectory = null;

    protected int orientation;
    protected ReaderToolViewV5 mToolView;

    protected boolean isEDM;
    protected boolean isArticle;
    protected boolean isCatalog;
    protected String mPackageId;
    protected int mBookLogShelfType;

    /**
     * The activity keeps at most one such listener, in mBookDownloadStateListener.
     */
    public interface BookDownloadStateListener {
        void onBookDownloadFinish();
    }

    protected int minReadPageIndex;
    protected int minReadIndex;
    protected int screenWidth;
    protected float screenDensity;
    /**
     * This starts false, so the view pager's touch handling is not filtered until the flag is set.
     */
    protected boolean filterViewPagerOnTouch=false;

    protected boolean isViewPagerGesture = false;


    protected String mBookID;
    protected String mAppName;
    protected BookSetting settingData;
    private long orderTicketId;
    private long deleteTicketId;

    protected BookInfo mBookInfo;
    protected HashMap<String, BookInfo> mMultipleBookInfo;
    protected HashMap<Integer, String> mMultipleBookFromat;

    private CustomAlertDialogBuilder mEditTipsDialog;
    private CustomAlertDialogBuilder mDownloadDialog;

    protected ArrayList<String> collectedArticleIds;
    protected int collectedArticleIdIndex;
    protected int maxReadIndex;

    private FrameLayout mainContainer;
    protected int logChapter;

    protected int logPage;
    protected int logPageHit = 0;

    protected DownloadLogic.DownloadErrorType errorType;


    protected List<String> mPreviewList;
    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;

    protected PDFViewer pdfViewer;
    protected boolean isRecommend;
    protected boolean isCollected;
    protected boolean isRealCollected;

    protected int pdfTotalPages;

    private boolean isObfuscate = false;

    protected boolean isRightDirection;

    private ImageView mPageLeftIv;
    private ImageView mPageRightIv;

    protected ImageView mBookmark_l_ImgV;
    protected ImageView mBookmark_r_ImgV;

    protected ImageView mMarkView;
    private List<Integer> mMarkPageList;
    /**
     * Memos are indexed twice, by the ImageView showing them and by a String key. These are two
     * separate maps, so adding or removing an entry in one leaves the other unchanged.
     */
    private HashMap<ImageView, BookMemo> memoList;
    private HashMap<String, BookMemo> memoListById;

    protected PPdfGestureFilter gesture;
    private RelativeLayout mClickTurnPageModRl;
    private OperationTipsFragment mOperationTipsFragment;
    protected ProgressDialog mSaveProgressDlg;

    protected ReaderQuickMenuFragment mQuickMenuFragment;

    private Messenger messenger;

    public String ga_category;
    public String ga_action;
    public String ga_label;
    public int ga_value;

    /**
     * This starts false, meaning nothing has been registered yet.
     */
    private boolean isOTTORegistered = false;
    private int sys_brightness_mode;
    private int sys_brightness_value;
    private boolean sys_setting_found;
    private boolean sys_setting_can_write;
    private boolean mHasBeenDownloaded;

    private String mNextChapterId;
    private String mNextChapterTitle;

    protected long startTime;
    private BroadcastReceiver deleteReceiver;
    private BroadcastReceiver orderReceiver;
    private BookDownloadStateListener mBookDownloadStateListener;
    private boolean mIsNeverOpen;
    protected long checkOpenTrailTime;
    /**
     * The default is STREAMING_NONE, so until this is set, no streaming mode is in effect.
     */
    protected STREAMING_TYPE streamType = STREAMING_TYPE.STREAMING_NONE;
    private List<ServerChapter> mServerChapter;
    private boolean mIsLastPage;
    private boolean mIsLastChapter;
    private long mStartReadTime;
    private boolean mIsShowEditTips;
    private int progressLimit;
    private String mSubscribeName;
    protected String mReadChapterTime;
    protected String mUserID;

    protected ServiceConnection SConn;
    protected boolean actionBarExCloseing;
    private AutofitTextView mWatermark;
    private FacebookCallback<Sharer.Result> mFBShareCallback;
    private FacebookCallback<Sharer.Result> mFBShareAtricleCallback;
    private ReaderToolViewV5.ReaderToolViewListener mReaderToolListener;
    private ReaderToolViewV5.ReaderToolViewDataProcessListener mReaderToolDataListener;
    private PPdfGestureFilter.GestureListener mListener;
    private boolean mEverGetChapterInfo;

    /**
     * This is protected so subclasses can read and set streamType. The PAGE and CHAPTER values
     * each have a matching SWITCH_ variant.
     */
    protected enum STREAMING_TYPE {
        STREAMING_NONE,
        STREAMING_PAGE,
        STREAMING_SWITCH_PAGE,
        STREAMING_CHAPTER,
        STREAMING_SWITCH_CHAPTER
    }

}
