package com.cyvoria.eReader;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.data.ScreenOverlayWarningNotifyObj;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.ImportBookCommentFragment;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
import com.cyvoria.eReader.fragment.audio.AudioPlayerFragment;
import com.cyvoria.eReader.fragment.audio.AudioTrackTextFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfEditFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFilterFragmentPadV5;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFilterFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.PkgListFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.ShelfListFragmentV5;
import com.cyvoria.eReader.fragment.notify.DownloadListFragmentPadV5;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.util.MD5_SHA1;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.view.MySwipeRefreshLayout;
import com.victor.loading.rotate.RotateLoading;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivityV5  extends FragmentActivity
        implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor>

{
    private static final String TAG = "MainActivityV5";
    private static boolean isRefreshSwipeEnable = true;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static int BannerH;
    public static final String REPLACE_CONTENT_TAG = "replace_content_frame";
    public static final String REPLACE_HEADER_TAG = "replace_header_frame";
    public static final String REPLACE_FOOTER_TAG = "replace_footer_frame";
    public static final String REPLACE_HEADER_LIST_TAG = "replace_header_list_frame";
    public static final String REPLACE_FOOTER_LIST_TAG = "replace_footer_list_frame";
    public static final String REPLACE_FILTER_LIST_TAG = "replace_filter_list_frame";
    private static final String REPLACE_DOWNLOAD_LIST_TAG = "replace_download_list_frame";
    public static final String REPLACE_NOTIFICATION_TAG = "replace_notification_frame";
    public static final String ADD_FULL_CONTENT_TAG = "add_full_content_frame";
    public static final String ACTION_SWIPE_REFRESH_START = "action_swipe_refresh_start";

    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_ACCOUNTINFO = 1001;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_PUSHMSG = 1002;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_MEMORY = 1003;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_COUPON = 1004;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_SETPASSWORD = 1005;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_IAP = 1006;
    public static int ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK = 1007;

    public static final String BLOG_GET_SINGLEBOOK_MSG_PREFIX = "blogarticle";
    public static final String BLOG_RECOMMEND_GET_SINGLEBOOK_MSG_PREFIX = "blogRecommend";

    public final static String ASSIGN_SHELF_TYPE_MISSION = "ASSIGN_SHELF_TYPE_MISSION";
    public final static String ASSIGN_SHELF_TYPE_AWARD = "ASSIGN_SHELF_TYPE_AWARD";
    public final static String ASSIGN_SHELF_TYPE_RECENT_PURCHASE = "ASSIGN_SHELF_TYPE_RECENT_PURCHASE";
    public final static String ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE = "ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE";
    public final static String ASSIGN_SHELF_TYPE_BOOKLIST = "ASSIGN_SHELF_TYPE_BOOKLIST";

    static final int AUTH_NOTIFICATION_NONITER_SERVICE_REQUEST = 1;
    public final static String ACTION_START_FOREGROUND = "com.she.eReader.eink.action_start_foreground";
    public final static String ACTION_STOP_FOREGROUND = "com.she.eReader.eink.action_stop_foreground";
    public static final String ACTION_AUDIO_BOOK_PLAY = "action_audio_book_play";
    public static final String ACTION_AUDIO_BOOK_PAUSE = "action_audio_book_pause";
    public final static int ID_NOTIFICATION_FOR_AUDIOBOOK_STATUSBAR = 0x0b;

    private DownloadBroadcastReceiver mDownloadBroadcastReceiver;

    public enum NEW_ARTICLE_OPEN {
        NONE,
        BY_ARTICLEFRAGMENT,
        BY_READER_EXTEND
    }


    public static String ARTICLE_READER_BACK_ACTION = "com.cyvoria.eReader.action.ARTICLE_READER_BACK";
    public static String ARTICLE_READER_BACK_PERMISSION = "com.cyvoria.eReader.permission.ARTICLE_READER_BACK";

    public static String CombineIdforFeed =  "";
    public static String CombineIdforOpen =  "";
    public static boolean hasSubscribeOperation = false;

    private static Runnable mStopRefreshingRunnable = null;

    public enum NEW_SUBSCRIBE_OPEN { NONE, BY_MAINACTIVITY,BY_DIALOGACTIVITY }
    public static NEW_ARTICLE_OPEN newArticleOpenBy = NEW_ARTICLE_OPEN.NONE ;
    public static NEW_SUBSCRIBE_OPEN  newSubscribeOpenBy = NEW_SUBSCRIBE_OPEN.NONE;


    public static int MSG_SERVER_AUDIO_BOOK = 1232;
    public static int MSG_SERVER_ASSIGN_SHIEF = 1233;
    public static int MSG_UPDATE_AUDIO_PLAY_STATUS = 1234;

    public static boolean showScreenOverlaysWarningFlag = true;
    public static ScreenOverlayWarningNotifyObj screenOverlayWarningNotifyObj = new ScreenOverlayWarningNotifyObj();

    protected static H mHandler;

    public List<String> bookIdsForGetSingleBook;

    private static AudioInfo audioInfo = null;

    private static PlayerManager playerManager = null;

    protected Fragment mContent;
    protected Fragment mAddContent;
    protected MainHeaderFragmentV5 mHeaderFragment;
    protected MainFooterFragmentV5 mFooterFragment;
    private BookLogic.BookSelfType mBookSelfType;
    protected ShelfCategoryListFragment mShelfCategoryListFragment;
    private ShelfListFragmentV5 mShelfListFragment;
    private PkgListFragmentV5 mPkgListFragment;
    private KollectDialogFragment passwordDialog;
    private ImportBookCommentFragment mImportBookCommentFragment;
    private OperationTipsFragment mOperationTips;
    private DownloadListFragmentPadV5 mDownloadListPadFragment;
    private KollectDialogFragment mAppStoreScoreDialog;
    protected BookShelfFilterFragmentV5 mBookShelfFilterFragment;
    protected BookShelfEditFragmentV5 mBookShelfEditFragment;
    protected BookShelfFilterFragmentPadV5 mBookShelfFilterPadFragment;
    protected WeakReference<AudioAlbumFragment> mAudioAlbumFragment;
    protected WeakReference<AudioPlayerFragment> mAudioPlayerFragment;
    protected WeakReference<AudioTrackTextFragment> mAudioTrackTextFragment;
    protected WeakReference<AudioAlbumFragment.TrackListFragment> mTrackListFragment;
    protected MainBroadCastObserver mainBroadCastObserver;
    private ResultCodeReciver resultCodeReciver;
    private ScreenshotObserver screenshotObserver;
    private final int LOADER_ID_PKG;
    private final int LOADER_ID_MISSION_MSG_COUNT;
    private final int LOADER_ID_USER_BOUGHT_BOOK_INFO;
    private boolean mIsOnPause;
    private boolean isOTTORegistered;
    private  int swipe_action_id;
    private boolean reSetSwipeEnable;
    private volatile boolean mIsEditModeOn;
    private volatile boolean mIsFilterModeOn;
    private boolean isShowImportBookComment;
    protected boolean isServerOpenBook;
    protected boolean isServerDownloadBook;
    protected String dataForWebReturn;
    public boolean isDownloadRecordCheck;
    protected String tmpDownloadCheckBookId;

    public boolean isBlogArticleCheck;
    public String ga_category;
    public String ga_action;
    public String ga_label;
    public int ga_value;
    public boolean ga_book_opened;

    public String ga_recommend_category;
    public String ga_recommend_action;
    public String ga_recommend_label;
    public String ga_recommend_book_opened;

    private String qrcodeFromWeb;

    private ArticleLoadingFragment loadingFragment;
    private int mNewMissionCount;
    private boolean isKillProcessAfterOnDestroy;
    private Intent missionIntent;
    private Bitmap mCoverBitmap;
    private Timer mFamilyCheckTimer;
    private Dialog check18XDialog;
    private Thread mExperienceCountDownThread;
    private List<WeakReference<AudioPlayerUpdateProgressListener>> updateProgressListenerRefs;

    public interface AudioPlayerUpdateProgressListener
    {
        void updateProgress(long position,long duration);
    }

    protected String mSelectedArticleId;
    public static MySwipeRefreshLayout laySwipe;
    private FrameLayout transparentBgView;
    protected FrameLayout mFilterLayoutPad;
    private RotateLoading rotateLoading;


    private static int categoryHeight;
    private static int headerHeight;
    private static int swipeHeight;
    private FragmentManager.OnBackStackChangedListener backStackChangedListener;

    protected FrameLayout mShelfCategoryListLayout;
    protected FrameLayout header_list;
    private FrameLayout download_list;
    protected FrameLayout mFooterListLayout;
    protected ProgressDialog mLoadingDialog;

    public boolean isBookShelfEditShow;
    public boolean isBookShelfFilterShow;

    protected Bundle ServerOpenBookBundle;
    protected Bundle ServerDownloadBookBundle;

    private PkgListFragmentV5.PkgListListener mPkgListListener;

    private ShelfListFragmentV5.ShelfListListener mShelfListListener;

    private MainHeaderFragmentV5.OnMainHeaderTabListener mHeaderTabListener;

    private MainFooterFragmentV5.OnMainFooterTabListener mFooterTabListener;

    private CollectArticleLogic.CollectArticleListener collectListener;

    private ArticleLoadingFragment.ArticleLoadingListener loadingListener;

    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh;

    private FamilyCheckTimerTask mFamilyCheckTimerTask;

    // Asks the server to verify family membership while a session exists and the user is a family member;
    // otherwise marks the family member as unavailable.
    private class FamilyCheckTimerTask extends TimerTask {
        @Override
        public void run() {
            boolean sessionExist = UserPreferencesManager.getInstance().isSessionExist();
            String userId = SystemManager.getInstance().getCurrentUser();
            boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
            if (sessionExist && isFamily) {
                String sid = UserPreferencesManager.getInstance().getSessionId();
                String fid = UserPreferencesManager.getInstance().getFamilyId(userId);
                String tocken = MD5_SHA1.calculateMD5(userId + sid + fid + "<FAMILY_CHECK_SALT>");
                FamilyCheckParam param = new FamilyCheckParam(fid, userId, sid, tocken);
                SyncDataLogic.getInstance().familyCheck(param);
                return;
            }
            UserPreferencesManager.getInstance().setIsFamilyMemberAvailable(false);
        }
    }

}
