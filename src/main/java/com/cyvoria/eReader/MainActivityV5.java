/*
 * Runs the app's main screen: a header, a footer, drop-down panels and one content pane whose
 * fragment changeShelf swaps among footer positions 1 to 6 by posting work on the static handler H
 * and ending in switchContentFragment. Launch and new intents carry a bundleType that routes to
 * the server* helpers, and helpers that need the footer and content in place retry through H
 * messages every 500 ms. Three cursor loaders (ids 0, 1 and 2) feed the package list, the mission
 * tip count and a recent-purchase prompt, while Otto bus subscribers react to login, mission
 * token, article and audio events. While audio plays, H polls the player every 500 ms and pushes
 * progress to the player fragment, registered listeners and an ongoing notification.
 */
package com.cyvoria.eReader;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.FrameLayout;
import androidx.fragment.app.DialogFragment;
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
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAlbumPageResumeEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.util.Pair;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.service.StickyService;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyLoginRefreshUIEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import com.cyvoria.eReader.book.WebBookDownloader;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.audio.AudioBookFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.fragment.setting.SettingFragmentV5;
import com.cyvoria.eReader.util.ShePair;
import android.content.ActivityNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.view.animation.Animation;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;
import com.cyvoria.eReader.fragment.notify.NotifyDownloadFragmentV5;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.text.DecimalFormat;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.SearchActivity;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.PrivacyStatementConfirmLogRequestParam;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.setting.NotifyMessageFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.PrivacyStatementDialogFragment;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeToDownloadHistoryEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SearchBookEvent;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import android.widget.Toast;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.util.LocationUtil;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.RelativeLayout;
import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.fragment.setting.TipsDialogFragmentV5;
import android.view.KeyEvent;
import com.cyvoria.eReader.business.logic.HamiBookTaskLogic;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBookListFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.common.ModuleCommonFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.followed.ModuleFollowedFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.limit.ModuleLimitFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.newarrival.ModuleNewArrivalFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.popular.ModulePopularFullFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.readusual.ModuleReadUsualFullFragmentV5;
import com.cyvoria.eReader.manager.communication.BackgroundService;
import com.cyvoria.eReader.service.OverProcessService;
import com.cyvoria.eReader.service.OverProcessServiceNotify;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticle;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import com.cyvoria.eReader.data.GetCompanyArDataRequestParam;
import com.cyvoria.eReader.data.GetFavoriteParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.util.events.ActionEvent.ShowOperationTipsEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthTokenLogout;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetArticleInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioPkgCategory;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAuthToken;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionPoints;
import java.util.HashMap;
import android.location.Location;
import com.cyvoria.eReader.data.WorldBookDayUserLocationParam;
import com.cyvoria.eReader.util.events.ActionEvent.CouponExchangeFinishEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyDismissAllDialogFragmentEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyGPSLocationDoneEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioAlbumEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioPlayerEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioTrackTextEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventNotifyExperienceCountDown;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOpenBlogReader;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.cyvoria.eReader.service.MyForegroundService;
import com.cyvoria.eReader.util.events.ActionEvent.ARShowLBSUserLoginDlgEvent;
import com.cyvoria.eReader.util.events.ActionEvent.LBSLoginSuccessEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeShelfToBlogEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshHomeModuleEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyServerAPIErrorEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowCommonFullEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowFollowedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowLimitEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowNewArrivalEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowPopularEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowReadUsualEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventFamilyCheck;
import java.net.URL;
import java.io.InputStream;

/**
 * This is the main screen. It routes deep links from launch and new intents, restores the audio
 * mini bar, and implements loader callbacks for loaders 1 and 2.
 *
 * Main screen: hosts header, footer, drop-down lists and the content pane, and switches the
 * content among the six footer pages.
 *
 * Main screen. Loader 0 feeds the package list, loader 1 the mission tip count and loader 2 the
 * recently bought book prompt. Results from loaders and bus events are applied to the fragments by
 * posting through mHandler.
 *
 * Main screen activity; UI changes from its public methods are posted through the shared static
 * mHandler.
 *
 * Main activity. It routes back and volume keys to the open overlay or fragment, shows the loading
 * dialog, and opens OMIA and recommend articles from bus events.
 *
 * Main screen hosting the content fragments plus the footer and filter panels. It also listens on
 * the event bus for article, mission-token, audio and mission-point results.
 *
 * Main screen. It hosts the header and footer fragments, stacks audio and reader screens on
 * main_full_layout, and reacts to Otto bus events.
 *
 * 主頁V5
 */
@SuppressWarnings("deprecation")
public class MainActivityV5  extends FragmentActivity
        implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor>

{
    private static final String TAG = "MainActivityV5";
    /**
     * Static gate shared by every instance: while false, setRefreshEnable ignores its argument, so
     * the overlay methods set it false after disabling the swipe and set it true again before
     * restoring the saved state.
     */
    private static boolean isRefreshSwipeEnable = true;
    /**
     * Request code for the Play services error dialog; checkPlayServices passes the same value
     * 9000 as a literal.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Height in pixels of the home banner, set in onCreate from the screen width: width * 360 /
     * 1536 on pads, width * 360 / 640 on phones, plus 10 dp. A 1080 px phone gives 1080 * 360 /
     * 640 = 607 (integer division) plus 10 dp; findView reads it for swipeHeight, so it must be
     * computed first.
     */
    public static int BannerH = 0;
    /**
     * Fragment tags that switchContentFragment and addFragment look up to find the fragment in
     * each container; the code below also writes these strings as literals, so a rename has to
     * change both.
     */
    public static final String REPLACE_CONTENT_TAG = "replace_content_frame";
    public static final String REPLACE_HEADER_TAG = "replace_header_frame";
    public static final String REPLACE_FOOTER_TAG = "replace_footer_frame";
    public static final String REPLACE_HEADER_LIST_TAG = "replace_header_list_frame";
    public static final String REPLACE_FOOTER_LIST_TAG = "replace_footer_list_frame";
    public static final String REPLACE_FILTER_LIST_TAG = "replace_filter_list_frame";
    private static final String REPLACE_DOWNLOAD_LIST_TAG = "replace_download_list_frame";
    public static final String REPLACE_NOTIFICATION_TAG = "replace_notification_frame";
    public static final String ADD_FULL_CONTENT_TAG = "add_full_content_frame";
    /**
     * Name of the local broadcast onSwipeToRefresh sends when a pull-to-refresh starts; the
     * listener writes the same string as a literal.
     */
    public static final String ACTION_SWIPE_REFRESH_START = "action_swipe_refresh_start";

    /**
     * Request codes for startActivityForResult; showPushMsgCenter uses 1002 and performFileSearch
     * uses 1007, and onActivityResult imports the picked files for 1007.
     */
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_ACCOUNTINFO = 1001;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_PUSHMSG = 1002;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_MEMORY = 1003;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_COUPON = 1004;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_SETPASSWORD = 1005;
    public static int ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_IAP = 1006;
    public static int ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK = 1007;

    public static final String BLOG_GET_SINGLEBOOK_MSG_PREFIX = "blogarticle";
    public static final String BLOG_RECOMMEND_GET_SINGLEBOOK_MSG_PREFIX = "blogRecommend";

    /**
     * Values of the "shelf" extra in an assignShelf bundle; onCreate and _serverAssignShelf switch
     * on the same strings written as literals.
     */
    public final static String ASSIGN_SHELF_TYPE_MISSION = "ASSIGN_SHELF_TYPE_MISSION";
    public final static String ASSIGN_SHELF_TYPE_AWARD = "ASSIGN_SHELF_TYPE_AWARD";
    public final static String ASSIGN_SHELF_TYPE_RECENT_PURCHASE = "ASSIGN_SHELF_TYPE_RECENT_PURCHASE";
    public final static String ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE = "ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE";
    public final static String ASSIGN_SHELF_TYPE_BOOKLIST = "ASSIGN_SHELF_TYPE_BOOKLIST";

    static final int AUTH_NOTIFICATION_NONITER_SERVICE_REQUEST = 1;
    public final static String ACTION_START_FOREGROUND = "com.she.eReader.eink.action_start_foreground";
    public final static String ACTION_STOP_FOREGROUND = "com.she.eReader.eink.action_stop_foreground";
    /**
     * Broadcast actions carried by the audio notification's button; buildAudioNotification(String)
     * picks the pause icon when handed ACTION_AUDIO_BOOK_PAUSE and the play icon otherwise.
     */
    public static final String ACTION_AUDIO_BOOK_PLAY = "action_audio_book_play";
    public static final String ACTION_AUDIO_BOOK_PAUSE = "action_audio_book_pause";
    /**
     * Notification id 11 shared by buildAudioNotification, which posts or replaces the audio
     * notification, and cancelAudioNotification, which removes it.
     */
    public final static int ID_NOTIFICATION_FOR_AUDIOBOOK_STATUSBAR = 0x0b;

    /**
     * Listens for DownloadManager.ACTION_DOWNLOAD_COMPLETE; registered in onCreate and
     * unregistered in onDestroy.
     */
    private DownloadBroadcastReceiver mDownloadBroadcastReceiver;


    /**
     * The Enum NEW_ARTICLE_OPEN after Enter NEW ARTICLE , we can open article reader
     */
	public static enum NEW_ARTICLE_OPEN {
        /**
         * newArticleOpenBy is set to BY_READER_EXTEND in onNotifyReceiveOverProcessService and to
         * BY_ARTICLEFRAGMENT in onNotifyReceiveGetArticleInfo whenever the article's book has to
         * be fetched before collecting.
         */
        NONE,
        // 通过ArticleFragment打开
        BY_ARTICLEFRAGMENT,
        // 通过ReaderExtend打开
        BY_READER_EXTEND
    }


    public static String ARTICLE_READER_BACK_ACTION = "com.cyvoria.eReader.action.ARTICLE_READER_BACK";
    public static String ARTICLE_READER_BACK_PERMISSION = "com.cyvoria.eReader.permission.ARTICLE_READER_BACK";

    /**
     * Holds articleId + "_" + bookId (for example "A7_B9") while the book behind an article is
     * requested with getSingleBookV5, and is reset to "" when the book is already complete
     * locally.
     */
    public static String CombineIdforFeed =  "";
    /**
     * Reset to "" together with CombineIdforFeed when an article can be collected straight away.
     */
    public static String CombineIdforOpen =  "";
    /**
     * onResume resets this flag to false on every resume.
     */
    public static boolean hasSubscribeOperation = false;

    /**
     * The pending two-minute timeout that ends a pull-to-refresh; setRefreshing removes it from
     * mHandler and nulls it, so only the latest refresh keeps a timeout.
     */
    private static Runnable mStopRefreshingRunnable = null;
	public static enum NEW_SUBSCRIBE_OPEN {
        NONE,
        // 通过MainActivity打开
        BY_MAINACTIVITY,
        // 通过DialogActivity打开
        BY_DIALOGACTIVITY
    }
    public static NEW_ARTICLE_OPEN newArticleOpenBy = NEW_ARTICLE_OPEN.NONE ;
    public static NEW_SUBSCRIBE_OPEN  newSubscribeOpenBy = NEW_SUBSCRIBE_OPEN.NONE;


    /**
     * Message codes handled by H: 1232 retries an audio-book deep link, 1233 retries an
     * assign-shelf deep link and 1234 drives the 500 ms audio progress poll.
     */
    public static int MSG_SERVER_AUDIO_BOOK = 1232;
    public static int MSG_SERVER_ASSIGN_SHIEF = 1233;
    public static int MSG_UPDATE_AUDIO_PLAY_STATUS = 1234;

    public static boolean showScreenOverlaysWarningFlag = true;
    public static ScreenOverlayWarningNotifyObj screenOverlayWarningNotifyObj = new ScreenOverlayWarningNotifyObj();
	/**
	 * Static so the static helpers (setRefreshing, showArticleLoadingView and others) can post;
	 * onCreate replaces it with an H bound to the new instance, and setRefreshing posts on it
	 * without a null check, so it must not run before onCreate.
	 */
	protected static H mHandler=null;

    /**
     * Queue of book ids from a download link whose details are not yet local; serverDownloadBook
     * fills it and nextBookForGetSingleBook pops the head after each answer.
     */
    public List<String> bookIdsForGetSingleBook;

    /**
     * The album loaded into the player, shared by every instance; setupAudioMiniBar sets it and H
     * clears it when playback ends.
     */
    private static AudioInfo audioInfo = null;

    /**
     * Shared player, set from PlayerManager.getInstance() in onCreate and again in
     * setupAudioMiniBar.
     */
    private static PlayerManager playerManager = null;

    protected Fragment mContent;
    /**
     * The most recent fragment added to main_full_layout by addFragment; the close methods null
     * it, and isDownloadListShown and isPushMsgCenterShown decide what is open by its type.
     */
    protected Fragment mAddContent;
    protected MainHeaderFragmentV5 mHeaderFragment;
    protected MainFooterFragmentV5 mFooterFragment;
    /**
     * Last shelf type written to the switch log; saveSwitchBookShelfLog logs only when the type
     * differs from this.
     */
    private BookLogic.BookSelfType mBookSelfType;
    protected ShelfCategoryListFragment mShelfCategoryListFragment;
    private ShelfListFragmentV5 mShelfListFragment;
    private PkgListFragmentV5 mPkgListFragment;
    /**
     * The 18+ password dialog while it is open, set in onSelectedCategory and nulled by its
     * buttons.
     */
    private KollectDialogFragment passwordDialog;
    /**
     * Non-null from showImportBookComment until either of its buttons is pressed; while set,
     * onKeyDown swallows the back key.
     */
    private ImportBookCommentFragment mImportBookCommentFragment;
    private OperationTipsFragment mOperationTips;
    private DownloadListFragmentPadV5 mDownloadListPadFragment;
    /**
     * Guard so showAppStoreScoreDialog builds at most one rating dialog; its dismiss listener
     * nulls it.
     */
    private KollectDialogFragment mAppStoreScoreDialog;
    protected BookShelfFilterFragmentV5 mBookShelfFilterFragment;
    protected BookShelfEditFragmentV5 mBookShelfEditFragment;
    protected BookShelfFilterFragmentPadV5 mBookShelfFilterPadFragment;
    /**
     * Weak references so the activity does not keep closed audio screens alive; the getters return
     * null once a fragment is collected.
     */
    protected WeakReference<AudioAlbumFragment> mAudioAlbumFragment;
    protected WeakReference<AudioPlayerFragment> mAudioPlayerFragment;
    protected WeakReference<AudioTrackTextFragment> mAudioTrackTextFragment;
    protected WeakReference<AudioAlbumFragment.TrackListFragment> mTrackListFragment;
    protected MainBroadCastObserver mainBroadCastObserver;
    private ResultCodeReciver resultCodeReciver;
    private ScreenshotObserver screenshotObserver;

	/**
	 * Loader ids; the calls below pass the literals 0, 1 and 2, and onCreateLoader and
	 * onLoadFinished switch on them.
	 */
	private final int LOADER_ID_PKG = 0;
	private final int LOADER_ID_MISSION_MSG_COUNT = 1;
	private final int LOADER_ID_USER_BOUGHT_BOOK_INFO = 2;
	/**
	 * Set true in onPause and false in onResume; isForeground reads it, and onResume rebuilds the
	 * family-check timer only when coming back from a pause.
	 */
	private boolean mIsOnPause = false;
	/**
	 * Keeps the Otto registration in onCreate and the unregistration in onDestroy paired.
	 */
	private boolean isOTTORegistered=false;	
	/**
	 * Counts pull-to-refresh starts so a timeout scheduled by an older refresh can tell it has
	 * been overtaken.
	 */
	private int swipe_action_id = 0;
    // refresh-enabled state to restore when an overlay closes
	
	private boolean reSetSwipeEnable = true;
    /**
     * flag for single mode marking.
     */
	private volatile boolean mIsEditModeOn = false;
	/**
	 * Shared by the phone and pad filter panels; showFilterView returns early while it is true,
	 * and closeFilterView clears it.
	 */
	private volatile boolean mIsFilterModeOn = false;
	
	private boolean isShowImportBookComment = true;
	/**
	 * True from the moment serverOpenBook requests a missing book until _serverOpenBook finishes
	 * opening it; ServerOpenBookBundle holds the copied request meanwhile.
	 */
	protected boolean isServerOpenBook = false;
	/**
	 * Set when serverDownloadBook has to fetch book details before WebBookDownloader can start.
	 */
	protected boolean isServerDownloadBook = false;
	/**
	 * The raw download link from a deep link, handed to WebBookDownloader.setWebReturn once every
	 * listed book is known.
	 */
	protected String dataForWebReturn="";
	
	public boolean isDownloadRecordCheck = false;
	protected String tmpDownloadCheckBookId = "";
	public boolean isBlogArticleCheck = false;

	/**
	 * Parts of a Firebase analytics event, filled just before HBApplication.setFirebaseLogEvent;
	 * onCreate sends one and then blanks ga_category and ga_action again.
	 */
	public String ga_category = "";
	public String ga_action = "";
	public String ga_label = "";
	public int ga_value = 0;
	public boolean ga_book_opened = false;
	public String ga_recommend_category = "";
	public String ga_recommend_action = "";
	public String ga_recommend_label = "";
	public String ga_recommend_book_opened="";
	/**
	 * QR code text from an lbs deep link, kept so the LBSQRCODE branch of
	 * onRequestPermissionsResult can pass it to doLBSLogin after the location permission is
	 * granted.
	 */
	private String qrcodeFromWeb = "";

    /**
     * The article loading overlay; its arguments (article, user and book ids, existence flag) are
     * read back by loadingListener and onNotifyReceiveGetArticleInfo, and it is nulled when
     * closed.
     */
    private ArticleLoadingFragment loadingFragment;
	/**
	 * Mission tip total from loader 1, activity plus award counts.
	 */
	private int mNewMissionCount = 0;
	/**
	 * Set by the exit dialog's OK button; onDestroy then kills the process after super.onDestroy.
	 */
	private boolean isKillProcessAfterOnDestroy = false;
    
	/**
	 * Activity to start 700 ms after the next back stack change; backStackChangedListener starts
	 * it and clears it.
	 */
	private Intent missionIntent = null;
	
	/**
	 * Album cover used as the notification's large icon; DownloadImageTask recycles the previous
	 * bitmap before storing a new one.
	 */
	private Bitmap mCoverBitmap=null;
	
	/**
	 * Runs FamilyCheckTimerTask 500 ms after start and then every 600000 ms (10 minutes); a
	 * cancelled Timer cannot be reused, so onResume builds a fresh one, and onDestroy cancels it.
	 */
	private Timer mFamilyCheckTimer = new Timer();
    private Dialog check18XDialog;
    private Thread mExperienceCountDownThread;
	/**
	 * Weak references so a listener that goes away is not kept; the copy-on-write list lets H
	 * iterate while addAudioPlayerUpdateProgressListener removes cleared entries.
	 */
	private List<WeakReference<AudioPlayerUpdateProgressListener>> updateProgressListenerRefs = new CopyOnWriteArrayList<WeakReference<AudioPlayerUpdateProgressListener>>();

    /**
     * Receives the values of playerManager.getDuration and getCurrentPosition from H every 500 ms
     * while the player is ready or buffering and the duration is positive.
     */
    public interface AudioPlayerUpdateProgressListener {
    	public void updateProgress(long duration, long curProgress);
    }

    protected String mSelectedArticleId;
    /**
     * Static so the static refresh helpers can reach it; assigned in findView.
     */
    public static MySwipeRefreshLayout laySwipe;
    private FrameLayout transparentBgView;
    /**
     * 過濾器
     */
    protected FrameLayout mFilterLayoutPad;
    /**
     * Spinner shown for two seconds before an LBS login starts in onRequestPermissionsResult.
     */
    private RotateLoading rotateLoading;


    /**
     * categoryHeight, headerHeight and swipeHeight set the pull-to-refresh indicator's start
     * (header + category) and end (header + category + swipeHeight); setRefreshing re-applies them
     * whenever refreshing stops.
     */
    private static int categoryHeight;
    // When calculating the height of the padding to correct refresh position
    private static int headerHeight;
    private static int swipeHeight;
	/**
	 * Runs on every back stack change, pops as well as pushes.
	 */
	private FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			// Callback when a fragment is popped off the back stack
			FragmentManager fragmentManager = getSupportFragmentManager();

			if(fragmentManager!=null){
				// With one back stack entry left while both an album and a player fragment are
				// still referenced, posts NotifyAlbumPageResumeEvent so the album page can refresh
				// itself.
				if(getAudioPlayerFragment()!=null
						&& getAudioAlbumFragment()!=null
						&& fragmentManager.getBackStackEntryCount()==1){
					BusProvider.getInstance().post(new NotifyAlbumPageResumeEvent());
				}
				// A pending mission activity is started 700 ms later, after the back stack change
				// has settled, and then cleared so it starts once.
				if(missionIntent!=null){
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivity(missionIntent);
							missionIntent = null;
						}
					}, 700);
											
				}
			}
		}
	};

    /**
     * 顯示ShelfCategoryList
     */
    protected FrameLayout mShelfCategoryListLayout;
    //================================
    // header list 資訊
    //================================
    protected FrameLayout header_list;
    /**
     * Pad-only download panel; phones show the download list as a full-screen fragment instead.
     */
    private FrameLayout download_list;
    /**
     * 書架編輯功能
     */
    protected FrameLayout mFooterListLayout;
    /**
     * One ProgressDialog reused by both showLoadingView methods; its cancelable flag is set only
     * when it is first created, so later calls with a different flag do not change it.
     */
    protected ProgressDialog mLoadingDialog;
	
	/**
	 * isBookShelfEditShow and isBookShelfFilterShow are cleared by removeBookShelfBottomMenu when
	 * it removes the matching footer menu.
	 */
	public boolean isBookShelfEditShow = false;
	public boolean isBookShelfFilterShow = false;

    protected Bundle ServerOpenBookBundle;
    protected Bundle ServerDownloadBookBundle;
	
	/**
	 * Called when a package is chosen in the header drop-down on the cloud page.
	 */
	private PkgListFragmentV5.PkgListListener mPkgListListener = new PkgListFragmentV5.PkgListListener() {
		
		@Override
		public void onSelectedPkg(String pkgId, String pkgName) {		
			// Stops any running refresh and saves the choice before refreshPkgListCurrentId reads
			// it back from preferences.
			setRefreshing(false);
			UserPreferencesManager.getInstance().saveUserLastSelectedPkg(pkgId, pkgName);
			refreshPkgListCurrentId();
			setHeaderTitle(pkgName);
			closeHeaderList(null);
			
			// Only the home page reloads for a new package; on any other content page the choice
			// is just saved and shown in the title.
			Fragment contentFragment = getCurrentContentFragment();
			if(contentFragment instanceof MainPageFragmentV5){
				((MainPageFragmentV5)contentFragment).refresh();
			}
		}
	};
	
	/**
	 * Called when a shelf is chosen in the header drop-down on the shelf page; the selected id is
	 * synced back only when the content is a BookShelfFragment.
	 */
	private ShelfListFragmentV5.ShelfListListener mShelfListListener = new ShelfListFragmentV5.ShelfListListener() {
		
		@Override
		public void onSelectedShelf(String shelfId, String shelfName) {		
			setRefreshing(false);
			setHeaderTitle(shelfName);
			closeHeaderList(null);
			
			Fragment contentFragment = getCurrentContentFragment();
			if(contentFragment instanceof BookShelfFragment){
				((BookShelfFragment)contentFragment).onSelectedShelf(shelfId,shelfName);
				refreshShelfListCurrentId();
			}
			
		}
	};

	/**
	 * Routes header taps: the title toggles the drop-down only when the header has one, and the
	 * download tab toggles the panel on pads but only opens it on phones, where the back key
	 * closes it.
	 */
	private MainHeaderFragmentV5.OnMainHeaderTabListener mHeaderTabListener = new MainHeaderFragmentV5.OnMainHeaderTabListener() {		
		@Override
		public void onClickTab(MainHeaderFragmentV5.MainHeaderV5Tab currentTab, Object tag) {
		
			if (currentTab == MainHeaderFragmentV5.MainHeaderV5Tab.TITLE) {
				if(mHeaderFragment.hasDropDownMenu()){
					if(header_list.isShown()){
						closeHeaderList(null);
					}else{
						showHeaderList();
					}
				}
			}else if (currentTab == MainHeaderFragmentV5.MainHeaderV5Tab.DOWNLOAD_LIST) {
				if(SystemManager.getInstance().isPad()){
					if(isDownloadListShown()){
						closeDownloadList();
					}else{
						showDownloadList();
					}
				}else{
					showDownloadList();
				}
			}else if (currentTab == MainHeaderFragmentV5.MainHeaderV5Tab.SEARCH) {
				showSearchView(null);
			}else if (currentTab == MainHeaderFragmentV5.MainHeaderV5Tab.NOTIFY) {
				showPushMsgCenter();
			
			}else if (currentTab == MainHeaderFragmentV5.MainHeaderV5Tab.SETTING) {
				showSettingView();
			}
		}
	};
	
	/**
	 * position is the footer's previous position and newPosition the tapped one; changeShelf uses
	 * the previous one to drop the old page's callbacks.
	 */
	private MainFooterFragmentV5.OnMainFooterTabListener mFooterTabListener = new MainFooterFragmentV5.OnMainFooterTabListener() {
		
		@Override
		public void onClickTab(int position, int newPosition, Object tag) {
			changeShelf(position, newPosition,null,null);
		}
	};
	
	/**
	 * Receives the result of collecting a VIP article started from a loading overlay.
	 */
	private CollectArticleLogic.CollectArticleListener collectListener =new CollectArticleLogic.CollectArticleListener() {
		
		@Override
		public void onCollectArticleFinish(final String articleId,String bookId, final String userId,
				final int shelfSelection) {
					// The shelf id is converted once here, outside the posted runnable, so the
					// open call below logs the same shelf the collection used.
					final BookLogic.BookSelfType type = BookLogic.getInstance().convertLogIdToShelfType(shelfSelection);
					
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// If the loading overlay is gone, the user left before the article
							// arrived, so the freshly collected copy is deleted again; otherwise
							// the article is logged, opened, the overlay closed and the paused
							// download queue restarted.
							if(loadingFragment==null || !loadingFragment.isAdded()){
								String userId = SystemManager.getInstance().getCurrentUser();
								CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, 1, MainActivityV5.this, new CollectArticleLogic.DeleteArticlesListener() {					
									@Override
									public void deleteSuccess(String articleId, int requestCode) {}
					
									@Override
									public void deleteFail(String articleId, int requestCode) {}
					
									@Override
									public int getBookLogShelf() {
										return shelfSelection;
									}
								});
							}else{
								ga_recommend_action = getString(R.string.action_open);
								ga_recommend_label = getString(R.string.label_recommend) + "_" + articleId;
								HBApplication.setFirebaseLogEvent(ga_recommend_category, ga_recommend_action, ga_recommend_label, "");
								ga_recommend_book_opened=articleId;
								
								CollectArticleLogic.getInstance().openArticle(userId, articleId,
										1,  type, getActivity(), false);
								closeArticleLoadingView();
								DownloadLogic.getInstance().startAllDownload(userId);		
							}
						}
					});
		}
		// A failed collection switches the overlay into its failed state, which offers the reload
		// button.
		@Override
		public void onCollectArticleError(String articleId,String bookId, String userId,
				DownloadLogic.DownloadErrorType errorType,int requestCode) {
			setArticleLoadingStatus(true);
			
		}
	};	
	/**
	 * Handles the two buttons of the article loading overlay, reading the ids from the overlay's
	 * own arguments.
	 */
	private ArticleLoadingFragment.ArticleLoadingListener loadingListener = new ArticleLoadingFragment.ArticleLoadingListener() {
		
		@Override
		public void onClickReloadBtn() {
			// Back to the loading state before retrying.
			setArticleLoadingStatus(false);
			Bundle args = loadingFragment.getArguments();
			final String articleId = args.getString("ARTICLE_ID");
			final String userId = args.getString("USER_ID");
			final boolean isArticleExist = args.getBoolean("ARTICLE_EXIST");
			
			// Retries are logged under the Re_Collect_Article shelf whatever shelf the first
			// attempt used.
			final BookLogic.BookSelfType type = BookLogic.BookSelfType.Re_Collect_Article;
			final int  shelfSelection = BookLogic.getInstance().convertLogShelfType(type);
			
			// An article not known locally is synced from the server first; a known one is deleted
			// and, only after the delete succeeds, collected again.
			if(!isArticleExist){
				SyncDataLogic.getInstance().syncSelectionSingleArticle(articleId);
				
			}else{
				CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, 1, null, new CollectArticleLogic.DeleteArticlesListener() {					
					@Override
					public void deleteSuccess(String articleId, int requestCode) {
						CollectArticleLogic.getInstance().startCollectVIPArticle(userId, articleId, type);
					}
	
					@Override
					public void deleteFail(String articleId, int requestCode) {}
	
					@Override
					public int getBookLogShelf() {
						return shelfSelection;
					}
				});					
			}
			
			
		}
		
		@Override
		public void onClickBackBtn() {
			closeArticleLoadingView();
			Bundle args = loadingFragment.getArguments();
			final String articleId = args.getString("ARTICLE_ID");
			final String userId = args.getString("USER_ID");
			final String bookId = args.getString("BOOK_ID");
			
			CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, 1, null, null);
			DownloadLogic.getInstance().cancelDownload(userId, bookId);
			DownloadLogic.getInstance().startAllDownload(userId);		
			
		}
	};
	
	/**
	 * Starts a pull-to-refresh, tells listeners through a local broadcast and schedules a
	 * two-minute timeout.
	 */
	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// setRefreshing(true) also removes the previous timeout before the new one is stored
			// below.
			setRefreshing(true);
			Intent intent = new Intent("action_swipe_refresh_start");
			LocalBroadcastManager.getInstance(HBApplication.getAppContext()).sendBroadcast(intent);
			// Example: swipes numbered 3 and then 4; the runnable captured with actionId 3 finds
			// swipe_action_id at 4 and leaves the newer refresh running.
			swipe_action_id++;
			final int actionId = swipe_action_id;
			mStopRefreshingRunnable = new Runnable() {
				@Override
				public void run() {
					// stop only if no newer refresh has started in the meantime
					if (actionId == swipe_action_id) {
						setRefreshing(false);
					}
				}
			};
			// 120000 ms is two minutes.
			mHandler.postDelayed(mStopRefreshingRunnable, 120000);
		}
	};
	private FamilyCheckTimerTask mFamilyCheckTimerTask = new FamilyCheckTimerTask();
    // Asks the server to verify family membership while a session exists and the user is a family member;
    // otherwise marks the family member as unavailable.
    // periodically verifies the family membership of the current account
	
	private class FamilyCheckTimerTask extends TimerTask {
		
		@Override
		public void run() {
			   // Runs on the Timer's background thread, not the main thread.
			   boolean isLogined = UserPreferencesManager.getInstance().isSessionExist();
			   String userId = SystemManager.getInstance().getCurrentUser();
			   boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);

			   if(isLogined ==true && isFamily == true){
					String sessionId  = UserPreferencesManager.getInstance().getSessionId();
					String familyId = UserPreferencesManager.getInstance().getFamilyId(userId);
				    String terminalId = userId;
					// Request signature: MD5 of userId + sessionId + familyId followed by a fixed
					// salt string; the terminal id sent is the user id itself.
					String md5MAC = MD5_SHA1.calculateMD5(userId + sessionId + familyId + "FAMILY_CHECK_SALT_PLACEHOLDER");
				    FamilyCheckParam param = new FamilyCheckParam(familyId, terminalId, 
				    		sessionId, md5MAC);
					SyncDataLogic.getInstance().familyCheck(param);
			   }
			   else{
				   // Without a session or family membership, the flag is cleared locally and no
				   // request is sent.
				   UserPreferencesManager.getInstance().setIsFamilyMemberAvailable(false);
			   }
		}
	}
	
	/**
	 * Null until the first onCreate has run.
	 */
	public static Handler getHandler() {
		return mHandler;
	}
	/**
	 * @return the playerManager
	 */
	public static PlayerManager getPlayerManager() {
		return playerManager;
	}
	/**
	 * Prunes references whose listener is gone, then appends; it does not check for duplicates, so
	 * a listener added twice is called twice per tick.
	 */
	public void addAudioPlayerUpdateProgressListener(AudioPlayerUpdateProgressListener listener){
		Iterator<WeakReference<AudioPlayerUpdateProgressListener>> itr = updateProgressListenerRefs.iterator();
		while(itr.hasNext()){
			WeakReference<AudioPlayerUpdateProgressListener> ref = itr.next();
			if(ref.get()==null){
				updateProgressListenerRefs.remove(ref);
			}
		}
		WeakReference<AudioPlayerUpdateProgressListener> newRef = new WeakReference<AudioPlayerUpdateProgressListener>(listener);
		updateProgressListenerRefs.add(newRef);
	}
	
	/**
	 * Null when nothing was set or the fragment has been collected.
	 */
	public AudioPlayerFragment getAudioPlayerFragment() {
		if (mAudioPlayerFragment != null && mAudioPlayerFragment.get() != null) {
			return mAudioPlayerFragment.get();
		} else {
			return null;
		}
	}
	
	/**
	 * Passing null just clears the reference; the old reference is cleared either way.
	 */
	public void setAudioPlayerFragment(AudioPlayerFragment audioPlayerFragment) {
		if (mAudioPlayerFragment != null) {
			mAudioPlayerFragment.clear();
		}
		mAudioPlayerFragment = null;

		if (audioPlayerFragment != null) {
			mAudioPlayerFragment = new WeakReference<>(audioPlayerFragment);
		}
	}
	
	public AudioTrackTextFragment getAudioTrackTextFragment() {
		if (mAudioTrackTextFragment != null && mAudioTrackTextFragment.get() != null) {
			return mAudioTrackTextFragment.get();
		} else {
			return null;
		}
	}
	
	public void setAudioTrackTextFragment(AudioTrackTextFragment audioTrackTextFragment) {
		if (mAudioTrackTextFragment != null) {
			mAudioTrackTextFragment.clear();
		}
		mAudioTrackTextFragment = null;

		if (audioTrackTextFragment != null) {
			mAudioTrackTextFragment = new WeakReference<>(audioTrackTextFragment);
		}
	}
	
	/**
	 * Same contract as getAudioPlayerFragment, for the album screen.
	 */
	public AudioAlbumFragment getAudioAlbumFragment() {
		if (mAudioAlbumFragment != null && mAudioAlbumFragment.get() != null) {
			return mAudioAlbumFragment.get();
		} else {
			return null;
		}
	}
	
	public void setAudioAlbumFragment(AudioAlbumFragment audioAlbumFragment) {
		if (mAudioAlbumFragment != null) {
			mAudioAlbumFragment.clear();
		}
		mAudioAlbumFragment = null;

		if (audioAlbumFragment != null) {
			mAudioAlbumFragment = new WeakReference<>(audioAlbumFragment);
		}
	}
	
	/**
	 * Same contract for the album's track list.
	 */
	public AudioAlbumFragment.TrackListFragment getTrackListFragment() {
		if (mTrackListFragment != null && mTrackListFragment.get() != null) {
			return mTrackListFragment.get();
		} else {
			return null;
		}
	}
	
	public void setTrackListFragment(AudioAlbumFragment.TrackListFragment trackListFragment) {
		if (mTrackListFragment != null) {
			mTrackListFragment.clear();
		}
		mTrackListFragment = null;

		if (trackListFragment != null) {
			mTrackListFragment = new WeakReference<>(trackListFragment);
		}
	}
	
	/**
	 * @return the current audioInfo
	 */
	public static AudioInfo getCurrentAudioInfo() {
		return audioInfo;
	}
	/**
	 * @param audioInfo the audioInfo to set
	 */
	public void setAudioInfo(AudioInfo audioInfo) {
		MainActivityV5.audioInfo = audioInfo;
	}
	
	/**
	 * True before the first onPause and after each onResume.
	 */
	public boolean isForeground() {
		return ( mIsOnPause == false );
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate first so the fragment manager is restored before init looks for saved
        // fragments.
        super.onCreate(savedInstanceState);

        HBApplication.getInstance().setMainActivityRef(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // With screen capture switched off in preferences, FLAG_SECURE blocks screenshots and the
        // recents thumbnail for this window.
        if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Keeps the autofill service away from this window and all of its descendants.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);


        mainBroadCastObserver = new MainBroadCastObserver(this);
        getLifecycle().addObserver(mainBroadCastObserver);

        // The screenshot observer gets a main-looper handler so its callbacks run on the UI
        // thread; onDestroy unregisters it.
        Handler h = new Handler(Looper.getMainLooper());
        screenshotObserver = new ScreenshotObserver(h, this);

        HBApplication.setFirebaseUserID();

        // Sends a start-up analytics event with whether notifications are enabled, then blanks the
        // shared ga fields so later events do not reuse them.
        boolean isNotificationEnabled = NotificationManagerCompat.from(MainActivityV5.this).areNotificationsEnabled();
        ga_category = getString(R.string.category_appstart) + "_" + getString(R.string.category_gcm);
        ga_action = isNotificationEnabled ? getString(R.string.action_open) : getString(R.string.action_close);
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, "", "");
        ga_category = "";
        ga_action = "";

        if (!isOTTORegistered) {
            isOTTORegistered = true;
            BusProvider.getInstance().register(this);
        }

        // One single-thread executor runs the three background jobs below in submission order;
        // shutdown at the end lets queued jobs finish.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        BookShelfLogic.isRunSplash = true;
        // The layout must be in place before findView looks up its views.
        setContentView(R.layout.activity_main_v5);

        // A new H is created before anything is posted; the delayed mini-bar setup below and the
        // changeShelf calls from init post on it.
        mHandler = new H(this);

        resultCodeReciver = new ResultCodeReciver(this);
        resultCodeReciver.registerReceiver();


        mDownloadBroadcastReceiver = new DownloadBroadcastReceiver();
        // From API 34 a runtime receiver must state whether it is exported; the completion
        // broadcast comes from the system's download service, so it is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34, a receiver registered at runtime must state whether it is exported.
            // The completion broadcast comes from the download provider, so it must be exported.
            registerReceiver(mDownloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mDownloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }


        int screenWidth = SystemManager.getInstance().getScreenWidth();
        int screenHeight = SystemManager.getInstance().getScreenHeight();

        // Pads divide by 1536, phones by 640; a 1536 px pad gets 1536 * 360 / 1536 = 360 px plus
        // 10 dp.
        if (SystemManager.getInstance().isPad()) {
            BannerH = screenWidth * 360 / 1536 + SystemManager.getInstance().convertDpToPixel(10.0F);
        } else {
            BannerH = screenWidth * 360 / 640 + SystemManager.getInstance().convertDpToPixel(10.0F);
        }

        Log.d("###", "screenWidth = " + screenWidth + " screenHeight = " + screenHeight);

        // The audio mini bar is restored ten seconds after start.
        mHandler.postDelayed(this::setupAudioMiniBar, 10000);

        // findView must follow the BannerH computation, and init must follow findView because it
        // uses laySwipe and the layouts.
        findView();
        init(savedInstanceState);

        getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

        // Finishes a pending article delete left over from an earlier run; the preference is
        // blanked only when the delete succeeds, so a failure retries on the next start. The
        // delete is logged under shelf id 21.
        executor.submit(() -> {
            String userID = SystemManager.getInstance().getCurrentUser();
            String articleID = UserPreferencesManager.getInstance().getArticleIDWaitForDelete(userID);
            if (articleID != null && articleID.length() > 0) {
                CollectArticleLogic.getInstance().removeCollerctArticle(userID, articleID, 1, this, new CollectArticleLogic.DeleteArticlesListener() {
                    @Override
                    public void deleteSuccess(String s, int i) {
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

        // Uploads the FCM token only when none is saved or it changed since the saved one.
        executor.submit(() -> {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();

                            String savedToken = UserPreferencesManager.getInstance().getGCMToken();

                            if ((savedToken == null || savedToken.length() == 0) || (!savedToken.equals(token))) {
                                UserPreferencesManager.getInstance().saveGCMToken(token);
                                SyncDataLogic.getInstance().uploadGCMToken();
                            }
                        }
                    });
        });

        // Deep-link routing: bundleType names which bundle extra carries the request.
        Intent intent = getIntent();
        String bundle_type = intent.getStringExtra("bundleType");
        boolean isFinishSetup = intent.getBooleanExtra("isFirstInstall", false);

        if (bundle_type != null && bundle_type.length() > 0) {
            switch (bundle_type) {
                // Each handled bundle is removed from the intent so a later re-read of the same
                // intent does not repeat the action.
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
                // For assignShelf, preferences are prepared first; init has already read the saved
                // shelf position by now, so these writes do not move the footer, and
                // serverAssignShelf below does the switching.
                case "assignShelf":
                    Bundle assignShelf = intent.getBundleExtra("assignShelf");
                    if (assignShelf != null) {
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
                                    // The recommended-purchase category ("0", "FFFFFF") is
                                    // preselected unless this launch came right after setup while
                                    // logged in.
                                    if (!isFinishSetup || !PersonalLogic.getInstance().isLogin()) {
                                        UserPreferencesManager.getInstance().setCloudLastSelectedTypeId("0", "FFFFFF");
                                    }
                                    UserPreferencesManager.getInstance().saveUserLastShelfPosition(1);
                                    break;
                                case "ASSIGN_SHELF_TYPE_RECENT_PURCHASE":
                                    // The recent-purchase page needs a login; a guest keeps the
                                    // saved shelf position.
                                    if (PersonalLogic.getInstance().isLogin()) {
                                        UserPreferencesManager.getInstance().saveUserLastShelfPosition(1);
                                    }
                                    break;
                            }
                        }
                        // isFinishSetup from the launch intent is passed on; onNewIntent passes
                        // false.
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
        // The login screen opens 800 ms later, after the main screen has been laid out.
        if (openLogin) {
            mHandler.postDelayed(this::login, 800);
            getIntent().removeExtra("openLogin");
        }

        // Loader 1 counts unread mission items for the footer badge.
        LoaderManager.getInstance(this).initLoader(1, null, this);

        executor.submit(() -> {
            // Guests and users with a default package get the default package's book list fetched
            // in the background.
            if (!PersonalLogic.getInstance().isLogin() || PersonalLogic.getInstance().hasDefaultPackage()) {
                String DefaultPackageLangCode = BookShelfLogic.getInstance().getDefaultPackage().first;
                SyncDataLogic.getInstance().getBookListV5(DefaultPackageLangCode, "11H000", "-1");
            }
        });

        playerManager = PlayerManager.getInstance().setActivityRef(this);
        playerManager.setPhoneStateListener(this);
        // StickyService is started each time the main screen is created.
        Intent startIntent = new Intent(this, StickyService.class);
        startService(startIntent);
        // Loader 2 checks for a recently bought book to offer.
        LoaderManager.getInstance(this).initLoader(2, null, this);

        if (PersonalLogic.getInstance().isLogin()) {
            // The expiry check runs three seconds later on its own thread; shutdown does not
            // cancel the already scheduled task.
            ScheduledExecutorService otherthreads = Executors.newSingleThreadScheduledExecutor();
            otherthreads.schedule(() -> {
                checkIfExpired();
            }, 3, TimeUnit.SECONDS);
            otherthreads.shutdown();
        }

        // First family check after 500 ms, then every 10 minutes.
        mFamilyCheckTimer.schedule(mFamilyCheckTimerTask, 500, 600000L);

        executor.shutdown();
    }

    /**
     * Clears every overlay before a deep link takes over: the category list, custom dialogs,
     * dialog fragments and the whole back stack.
     */
    private void clearForegroundViews() {
        closeShelfCategoryList();
        removeAllCustomDialogs();
        removeAllDialogFragments();
        removeAllFragmentsFromBackStack();
    }

    /**
     * Restores the last played album into the player without user action, for a logged-in account
     * that is not a trial user.
     */
    public void setupAudioMiniBar() {
        boolean isLogin = PersonalLogic.getInstance().isLogin();

        if (!isLogin || PersonalLogic.getInstance().isTrialUser()) {
            return;
        }
        String userID = SystemManager.getInstance().getCurrentUser();

        String productKey = UserPreferencesManager.getInstance().getAudioBookLastPlayParam(userID);

        // The saved key has three '%'-separated parts used as the lookup keys, for example
        // "a%b%c"; anything else, or an empty part, leaves the player alone.
        if (productKey != null && productKey.length() > 0 && productKey.contains("%")) {

            String[] productKeyArr = productKey.split("%");

            if (productKeyArr.length != 3 || productKeyArr[0].length() == 0 ||
                    productKeyArr[1].length() == 0 || productKeyArr[2].length() == 0) {
                return;
            }

            int playerIndex = UserPreferencesManager.getInstance().getAudioBookLastPlayIndex(userID);

            // -1 is stored when playback ended, so there is nothing to resume.
            if (playerIndex == -1) {
                return;
            }


            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(userID);

            playerManager = PlayerManager.getInstance().setActivityRef(this);

            AudioInfo audioBookBasicInfo = BookDBManager.getInst().getAudioBookBasicInfoData(userID, productKeyArr[0], productKeyArr[1], productKeyArr[2]);
            List<Pair<String, AudioInfo.TrackInfo>> trackInfoList = new ArrayList<>();
            long progress = 0;
            int trackID = -1;

            // Requires a mission token (its auth header goes on each audio request) and an album
            // with at least one track.
            if (playerManager != null && missionToken != null && audioBookBasicInfo != null && audioBookBasicInfo.trackInfos.size() > 0) {
                // Hand the audio info to the main activity
                HBApplication.getInstance().getMainActivity().setAudioInfo(audioBookBasicInfo);
                playerManager.setExtraHeader("X-AUTH-TOKEN", missionToken.getX_AUTH_TOKEN());

                // Builds url-to-track pairs for the whole album and picks the id of the track at
                // the saved index for the analytics label.
                for (int i = 0; i < audioBookBasicInfo.trackInfos.size(); i++) {
                    AudioInfo.TrackInfo trackInfo = audioBookBasicInfo.trackInfos.get(i);
                    if (i == playerIndex) {
                        trackID = trackInfo.id;
                    }
                    trackInfoList.add(new Pair<String, AudioInfo.TrackInfo>(trackInfo.url, trackInfo));
                }

                String default_package = BookShelfLogic.getInstance().getDefaultPackage().first;
                BookLogManager.getInstance().saveAudioBookOpenLog(default_package, productKeyArr[1], audioBookBasicInfo.product_id);

                // Resumes from the saved position within that track.
                progress = UserPreferencesManager.getInstance().getAudioBookLastPlayTime(userID);
                boolean isInit = playerManager.initPlayer((List) trackInfoList, playerIndex, false, progress);

                // Analytics and the audio download log are sent only when the player accepted the
                // playlist.
                if (isInit) {
                    ga_category = getString(R.string.category_audiobook_album) + "_" + getString(R.string.label_audiobook_track);
                    ga_action = getString(R.string.action_click);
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

    /**
     * Writes a switch log only when the shelf type changes, then remembers the new type.
     */
    public void saveSwitchBookShelfLog(BookLogic.BookSelfType mBookSelfType) {
        if (mBookSelfType != this.mBookSelfType) {
            BookLogManager.getInstance().saveSwitchBookShelfLog(mBookSelfType);
        }
        this.mBookSelfType = mBookSelfType;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes onResume, which runs after this, read the new extras.
        setIntent(intent);

        // The reader runs in a separate process named after the package with a ".reader" suffix.
        final String READER_PROCESS = getPackageName() + ".reader";

        ActivityManager am = (android.app.ActivityManager) this.getSystemService(this.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo readerAppProcess = null;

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
            // A deep link kills a running reader process first and records the reader as off, so
            // the target opens in the main screen.
            if (readerAppProcess != null) {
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
                        // Unlike onCreate, no preference writes and no setup flag:
                        // isForFirstInstall is always false here.
                        serverAssignShelf("onNewIntent", assignShelf, false);
                        intent.removeExtra("assignShelf");
                    }
                    break;
            }
        }
    }
	/**
	 * Opens a download deep link: after 250 ms, splits the link into book ids and either starts
	 * the web download or first fetches missing book details.
	 */
	private void serverDownloadBook(String strCaller, Bundle bundle) {
		clearForegroundViews();

		if (bundle != null) {
			LogUtil.i(TAG, strCaller + ", 有downloadbook bundle");
			// A new Handler bound to the calling thread's looper, the main thread here.
			Handler handle = new Handler();
			handle.postDelayed(new Runnable() {
				@Override
				public void run() {
					String openType = bundle.getString("openType", "");
					if (openType.equals("downloadbook")) {
						String bookIds = bundle.getString("bookIds");
						dataForWebReturn = bookIds;

						String data = bookIds.toString();
						String temp = getString(R.string.app_scheme_txt) + "://download/";
						// Drops the "<scheme>://download/" prefix by its length, so the link must
						// start with it.
						data = data.substring(temp.length());
						// Example: "123/x&456" splits into "123/x" and "456"; the part before the
						// first '/' is the book id, giving 123 and 456.
						String dataArray[] = data.split("&");
						bookIdsForGetSingleBook = new ArrayList<String>();

						if (dataArray != null && dataArray.length > 0) {
							for (String d : dataArray) {
								String oBook[] = d.split("/");
								String strBookId = oBook[0];
								if (!haveBookInfo(strBookId)) {
									bookIdsForGetSingleBook.add(strBookId);
								}
							}

							// Details for missing books are requested one at a time, starting with
							// the head of the queue; nextBookForGetSingleBook asks for the next.
							if (bookIdsForGetSingleBook.size() > 0) {
								isServerDownloadBook = true;
								showLoadingView(true);
								// 取得 單本書籍資料, 再自動下載
								SyncDataLogic.getInstance().getSingleBookV5("webreturn_pkg", bookIdsForGetSingleBook.get(0));
							} else {
								// Every book is already complete locally, so the download starts
								// at once.
								WebBookDownloader.setWebReturn(MainActivityV5.this, dataForWebReturn);
							}
						}
					}
				}
			}, 250);
		} else {
			LogUtil.i(TAG, strCaller + ", 沒有downloadbook bundle");
		}
	}
	
	/** Takes the answered id out of bookIdsForGetSingleBook and asks for the next one; true once none is left. */
	boolean nextBookForGetSingleBook() {
		// Precondition: the queue is not empty. Example: [A, B] becomes [B], B is requested and
		// false is returned; the next call empties it and returns true.
		bookIdsForGetSingleBook.remove(0);
		if (bookIdsForGetSingleBook.size() > 0) {
			SyncDataLogic.getInstance().getSingleBookV5("webreturn_pkg", bookIdsForGetSingleBook.get(0));
		}
		return bookIdsForGetSingleBook.size() == 0;
	}

	/**
	 * Assigns a footer page from a deep link, now if the footer and content exist, otherwise
	 * through H retries.
	 */
	private void serverAssignShelf(String strCaller, Bundle bundle, final boolean isForFirstInstall) {
		clearForegroundViews();
		if (bundle != null) {
			LogUtil.i(TAG, strCaller + ", 有AssignShelf bundle");
			String shelf = bundle.getString("shelf");
			final String bookId = bundle.getString("bookId");
			if (mFooterFragment != null && getCurrentContentFragment() != null) {
				_serverAssignShelf(shelf, bookId, isForFirstInstall);
			} else {
				Bundle d = new Bundle();
				d.putString("shelf", shelf);
				d.putString("bookId", bookId);
				d.putBoolean("isFirstInstall", isForFirstInstall);

				Message m = new Message();
				m.what = MSG_SERVER_ASSIGN_SHIEF;
				// arg1 6 is the retry budget: H decrements it and resends every 500 ms while it
				// stays above 0, so it tries six times over about three seconds and then drops the
				// request.
				m.arg1 = 6;
				m.setData(d);
				mHandler.sendMessageDelayed(m, 500);
			}
		} else {
			LogUtil.i(TAG, strCaller + ", 沒有AssignShelf bundle");
		}
	}

	/**
	 * shelf must not be null, since a switch on a null String throws.
	 */
	private void _serverAssignShelf(final String shelf, final String bookId, boolean isForFirstInstall) {
		switch (shelf) {
			case "ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE":
				//force open recommended purchase  else:open shelf
				mFooterFragment.setCurrentPosition(1);
				mFooterFragment.refreshBtn(1);
				// Logged-in users outside the first-install flow land on package "0", category
				// "FFFFFF"; others get the cloud page unchanged.
				if (!isForFirstInstall && PersonalLogic.getInstance().isLogin()) {
					changeShelf(-1, 1, "0", "FFFFFF");
				} else {
					changeShelf(-1, 1, null, null);
				}
				break;
			case "ASSIGN_SHELF_TYPE_RECENT_PURCHASE":
				//force open recent purchase  else:open shelf
				mFooterFragment.setCurrentPosition(1);
				mFooterFragment.refreshBtn(1);
				if (!isForFirstInstall && PersonalLogic.getInstance().isLogin()) {
					// Recent purchases are package "0", category "999999"; a known book's info
					// opens 1.5 s later, after the page switch has run.
					changeShelf(-1, 1, "0", "999999");

					if (bookId != null && bookId.length() > 0) {
						String userId = SystemManager.getInstance().getCurrentUser();
						BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
						if (bookInfo != null) {
							Runnable afterDelay = new Runnable() {
								public void run() {
									BookShelfLogic.getInstance()
											.openBookInfo(bookId, MainActivityV5.this, MainActivityV5.this, BookLogic.BookSelfType.Buy, false, "", "", "", "");
								}
							};
							mHandler.postDelayed(afterDelay, 1500);
						}
					}
				} else {
					changeShelf(-1, 1, null, null);
				}
				break;

			case "ASSIGN_SHELF_TYPE_BOOKLIST":
				mFooterFragment.setCurrentPosition(1);
				mFooterFragment.refreshBtn(1);
				changeShelf(-1, 1, null, null);
				break;
			case "ASSIGN_SHELF_TYPE_MISSION":
				// force open Mission
				mFooterFragment.setCurrentPosition(4);
				mFooterFragment.refreshBtn(4);
				// On the mission page the category carries the tab: "0" for missions and "1" for
				// awards.
				changeShelf(-1, 4, null, "0");
				break;

			case "ASSIGN_SHELF_TYPE_AWARD":
				// force open Mission’s award list
				mFooterFragment.setCurrentPosition(4);
				mFooterFragment.refreshBtn(4);
				changeShelf(-1, 4, null, "1");
				break;
		}
	}

	/**
	 * Opens a special-event article: a numeric blogId builds the event URL, otherwise blogUrl is
	 * opened as given.
	 */
	private void serverOpenSpecialEvent(String caller, Bundle bundle) {

		clearForegroundViews();

		if (bundle != null) {
			LogUtil.i(TAG, caller + ", 有openSpecialEvent bundle");
			final String blogId = bundle.getString("blogId");
			final String blogUrl = bundle.getString("blogUrl");

			if (blogId != null && TextUtils.isDigitsOnly(blogId)) {
				openSpecialBlogReader(Integer.parseInt(blogId));
			} else if (blogUrl != null && blogUrl.length() > 0) {
				openSpecialBlogReader(0, blogUrl);
			}
		} else {
			LogUtil.i(TAG, caller + ", 沒有openbook bundle");
		}
	}

	/**
	 * A numeric blogId opens the blog post by id; otherwise blogUrl is opened with id 0.
	 */
	private void serverOpenBlog(String strCaller, Bundle bundle) {
		clearForegroundViews();

		if (bundle != null) {
			LogUtil.i(TAG, strCaller + ", 有openblog bundle");
			final String blogId = bundle.getString("blogId");
			final String blogUrl = bundle.getString("blogUrl");

			if (blogId != null && TextUtils.isDigitsOnly(blogId)) {
				openBlogReader(Integer.parseInt(blogId));
			} else if (blogUrl != null && blogUrl.length() > 0) {
				openBlogReader(0, blogUrl);
			}

		} else {
			LogUtil.i(TAG, strCaller + ", 沒有openbook bundle");
		}
	}

	/**
	 * Both OMIA ids must be digits-only before the article is opened.
	 */
	private void serverOpenOmiaArticle(String strCaller, Bundle bundle) {
		clearForegroundViews();
		if (bundle != null) {
			LogUtil.i(TAG, strCaller + ", 有openOmiaArticle bundle");
			final String omiaBookId = bundle.getString("omiaBookId");
			final String omiaArticleId = bundle.getString("omiaArticleId");

			if (omiaBookId != null && omiaArticleId != null && TextUtils.isDigitsOnly(omiaBookId)
					&& TextUtils.isDigitsOnly(omiaArticleId)) {
				openOmiaArticleReader(omiaBookId, omiaArticleId);
			}
		} else {
			LogUtil.i(TAG, strCaller + ", 沒有openOmiaArticle bundle");
		}
	}

	/**
	 * Validates the audio deep link before switching: a category id must have 6 characters and a
	 * book id 10, for example "123456" and "1234567890".
	 */
	private void serverOpenAudioBook(String strCaller, Bundle bundle) {

		clearForegroundViews();
		if (bundle != null) {
			LogUtil.i(TAG, strCaller + ", 有audiobook bundle");
			String categoryId = bundle.getString("categoryId", "");
			String bookId = bundle.getString("bookId", "");

			// A bad category also drops the book id, since a book is looked up within its
			// category.
			if (categoryId == null || categoryId.length() != 6) {
				categoryId = "";
				bookId = "";
			}
			if (bookId == null || bookId.length() != 10) {
				bookId = "";
			}

			// Same retry scheme as serverAssignShelf: arg1 6 gives six tries at 500 ms.
			if (mFooterFragment != null && getCurrentContentFragment() != null) {
				_serverOpenAudioBook(categoryId, bookId);
			} else {
				Bundle d = new Bundle();
				d.putString("categoryId", categoryId);
				d.putString("bookId", bookId);
				Message m = new Message();
				m.what = MSG_SERVER_AUDIO_BOOK;
				m.arg1 = 6;
				m.setData(d);
				mHandler.sendMessageDelayed(m, 500);
			}
		}
	}

	/**
	 * Shows an audio category: with its list already stored, selects it (and the book when given);
	 * without it, switches page and fetches the list for "PKG_10001".
	 */
	private void _serverOpenAudioBook(String categoryId, String bookId) {
		String pkgId = BookShelfLogic.getInstance().getDefaultPackage().first;
		boolean isHaveBooks = BookShelfLogic.getInstance().checkAudioBookListHasBooksByCategory(
				SystemManager.getInstance().getCurrentUser(), pkgId, categoryId);

		int curPos = mFooterFragment.getCurrentPosition();
		if (isHaveBooks) {
			// Already on the audio page (6): the selection goes straight to the live page through
			// the bus.
			if (curPos == 6) {
				if (categoryId != null && categoryId.length() == 6) {
					if (bookId != null && bookId.length() == 10) {
						BusProvider.getInstance().post(new SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO, categoryId, bookId));
					} else {
						BusProvider.getInstance().post(new SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO, categoryId));
					}
				}
			} else {
				mFooterFragment.setCurrentPosition(6);
				mFooterFragment.refreshBtn(6);
				if (categoryId != null && categoryId.length() == 6) {
					if (bookId != null && bookId.length() == 10) {
						// The book id rides in changeShelf's extra argument, which the audio
						// branch posts one second after switching.
						changeShelf(-1, 6, null, categoryId, bookId);
					} else {
						changeShelf(-1, 6, null, categoryId, null);
					}
				} else {
					changeShelf(-1, 6, null, null, null);
				}
			}
		} else {
			if (curPos == 6) {
				if (categoryId != null && categoryId.length() == 6) {
					BusProvider.getInstance().post(new SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO, categoryId));
				}
			} else {
				mFooterFragment.setCurrentPosition(6);
				mFooterFragment.refreshBtn(6);

				if (categoryId != null && categoryId.length() == 6) {
					changeShelf(-1, 6, null, categoryId);
				} else {
					changeShelf(-1, 6, null, null);
				}
			}
			// The fetched list arrives later; this request does not pass a book id.
			SyncDataLogic.getInstance().getAudioBookListV5(categoryId, "PKG_10001", false);
		}

	}

	/**
	 * Opens a book, info page or article from a deep link, first fetching the book when it is not
	 * stored locally.
	 */
	protected void serverOpenBook(String strCaller, Bundle bundle) {
		clearForegroundViews();

		if (bundle != null) {
			LogUtil.i(TAG, strCaller + ", 有openbook bundle");

			final String bookId = bundle.getString("bookId");
			String userId = SystemManager.getInstance().getCurrentUser();
			BookInfo bookInfo = null;
			if (bookId != null) {
				bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
			}

			// Articles skip the fetch; other types fetch when the id is not in the database or has
			// no BookInfo.
			if (!bundle.getString("openType", "").equalsIgnoreCase("openarticle")
					&& (BookDBManager.getInst().isBookIdExist(bookId) == false || bookInfo == null)) {
				isServerOpenBook = true;
				// A copy is kept in ServerOpenBookBundle with isServerOpenBook set while the book
				// details are requested.
				ServerOpenBookBundle = (Bundle) bundle.clone();
				showLoadingView(true);
				// 取得 單本書籍資料, 再自動下載
				List<String> bookIds = new ArrayList<String>();
				bookIds.add(bookId);
				String pkg = "serverOpenBook";
				SyncDataLogic.getInstance().getSingleBookV5(pkg, bookIds);
			} else {
				_serverOpenBook(bundle);
			}
		} else {
			LogUtil.i(TAG, strCaller + ", 沒有openbook bundle");
		}
	}

	/**
	 * Acts on the bundle 250 ms later by openType: "openbook", "openinfo" or "openarticle".
	 */
	protected void _serverOpenBook(final Bundle bundle) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final String openType = bundle.getString("openType", "");
				if (openType.equals("openbook")) {
					String bId = bundle.getString("bookId");
					boolean isTr = bundle.getBoolean("isTrial");

					boolean isBlog = bundle.getBoolean("blog", false);

					// getInt returns 0 when "chapter" is absent.
					int chapterId = bundle.getInt("chapter");
					boolean isOpenDirectly = bundle.getBoolean("openDirectly");
					LogUtil.i(TAG, "bookId to open : " + bId + " | isTrial : " + isTr + ", chapter=" + chapterId + ", openDirectly=" + isOpenDirectly);
					// A blog flag opens the book info page under the EDM shelf with a "blog"
					// source.
					if (isBlog) {
						BookShelfLogic.getInstance().openBookInfo(bId, MainActivityV5.this, MainActivityV5.this, BookLogic.BookSelfType.EDM, false, "", "", "", "blog");
					} else {
						BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bId);
						// openDirectly opens the stored book in the reader; otherwise the info
						// page opens at the chapter.
						if (isOpenDirectly && bookInfo != null) {
							BookLogic.BookSelfType type = BookLogic.BookSelfType.Cloud;
							BookLogic.getInstance().openBook(bookInfo.getBook_id(), type, getActivity());
						} else {
							BookShelfLogic.getInstance().openBookRecordByFacebook(MainActivityV5.this, bId, chapterId, BookLogic.BookSelfType.EDM, false);
						}
					}
				} else if (openType.equals("openinfo")) {
					String bId = bundle.getString("bookId");
					int chapterId = bundle.getInt("chapter");
					// A chapter of -1 sets the last argument to true.
					BookShelfLogic.getInstance().openBookRecordByFacebook(MainActivityV5.this, bId, chapterId, BookLogic.BookSelfType.From_Facebook, chapterId == -1);
				} else if (openType.equals("openarticle") && PersonalLogic.getInstance().hasDefaultPKG()) {
					String userId = SystemManager.getInstance().getCurrentUser();
					String articalId = bundle.getString("articleId");
					boolean isArticleCollect = CollectArticleLogic.getInstance().isArticleCollected(userId, articalId, 1);
					// A collected article opens at once; sharing is enabled for logged-in users
					// who are not on trial.
					if (isArticleCollect) {
						boolean isVipTrailRead = PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isTrialUser();
						CollectArticleLogic.getInstance().openArticle(userId, articalId, 1, BookLogic.BookSelfType.From_Facebook, getActivity(), isVipTrailRead);
					} else {
						// Returning here for an article that is not VIP-free skips the reset at
						// the end of run.
						if (!CollectArticleLogic.getInstance().isVIPFree(MainActivityV5.this, articalId)) {
							return;
						}
						boolean isVipArticleExisted = BookDBManager.getInst().isExistVIPArticleById(userId, articalId);
						String bookId = bundle.getString("bookId");
						showArticleLoadingView(articalId, userId, bookId, isVipArticleExisted, BookLogic.BookSelfType.From_Facebook);
						// Unknown articles are checked with the server; known ones are collected,
						// which collectListener then opens.
						if (!isVipArticleExisted) {//check server if is vip article
							SyncDataLogic.getInstance().syncSelectionSingleArticle(articalId);
						} else {
							CollectArticleLogic.getInstance().startCollectVIPArticle(userId, articalId, BookLogic.BookSelfType.From_Facebook);
						}
					}
				}
				isServerOpenBook = false;
				ServerOpenBookBundle = null;
			}
		}, 250);
	}

	/**
	 * Looks up the main views and wires the touch handlers that close overlays.
	 */
	private void findView() {
		laySwipe = (MySwipeRefreshLayout) findViewById(R.id.laySwipe);

		categoryHeight = (int) getResources().getDimension(R.dimen.recycle_tab_height);
		headerHeight = SystemManager.getInstance().convertDpToPixel(45.0F);
		swipeHeight = BannerH / 3;
		// Example: 45 dp is 135 px on a 3x screen; with a 120 px tab and BannerH 640 px, the
		// indicator travels from 255 px to 255 + 213 = 468 px.
		laySwipe.setProgressViewOffset(false, headerHeight + categoryHeight, headerHeight + categoryHeight + swipeHeight);

		header_list = (FrameLayout) findViewById(R.id.main_header_list_layout);

		mFooterListLayout = (FrameLayout) findViewById(R.id.main_footer_list_layout);
		mFilterLayoutPad = (FrameLayout) findViewById(R.id.main_filter_layout);
		mFooterListLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// In edit mode touches pass through to the edit menu; otherwise a tap on the
				// panel's background closes the filter and is consumed.
				if (isEditModeOn()) { // 編輯模式
					return false;
				}
				closeFilterView();
				return true;
			}
		});
		mFilterLayoutPad.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeFilterView();
				return true;
			}
		});

		download_list = (FrameLayout) findViewById(R.id.main_download_list_layout);

		// transparent bg for header list, download list Anim (left right)
		transparentBgView = (FrameLayout) findViewById(R.id.main_content_transparent_bg_view);
		// A tap on the dimmed background closes whichever panel is open and hides the background.
		transparentBgView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				closeHeaderList(null);
				closeDownloadList();
				closeShelfCategoryList();
				closeTransparentBgView();

				return true;
			}
		});

		mShelfCategoryListLayout = (FrameLayout) findViewById(R.id.shelf_category_list_layout);
		rotateLoading = (RotateLoading) findViewById(R.id.rotateloading);
	}

	/**
	 * Builds the header, footer, package list and category list, and picks the start page.
	 */
	private void init(Bundle savedInstanceState) {
		// After a restore the fragments already exist and are found by container id.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().findFragmentById(R.id.main_content_layout);

			mHeaderFragment = (MainHeaderFragmentV5) getSupportFragmentManager().findFragmentById(R.id.main_header_layout);

			mFooterFragment = (MainFooterFragmentV5) getSupportFragmentManager().findFragmentById(R.id.main_footer_layout);
		}

		// The tab listener is set only on a newly created header; a restored header keeps none.
		if (mHeaderFragment == null) {
			mHeaderFragment = new MainHeaderFragmentV5();
			mHeaderFragment.setOnMainHeaderTabListener(mHeaderTabListener);
		}
		replaceHeader(mHeaderFragment);


		final int BOOK_SHELF = 1;

		// The first-time flag starts the content on page 1 (the cloud page).
		if(UserPreferencesManager.getInstance().isFooterItemSelectedFirstTime()) {
			UserPreferencesManager.getInstance().setFooterItemSelectedFirstTime(true);
			changeShelf(-1, BOOK_SHELF, null, null);
		}

		// The listener is set only on a new footer; onStart kills the process when a restored
		// footer has no listener.
		if (mFooterFragment == null) {
			mFooterFragment = new MainFooterFragmentV5();
			mFooterFragment.setOnMainFooterTabListener(mFooterTabListener);
		}
		replaceFooter(mFooterFragment);

		int shelfPosition = UserPreferencesManager.getInstance().getUserLastShelfPosition();
		// A saved position outside 0..6 is reset to 1 and stored.
		if(shelfPosition < 0 || shelfPosition > 6){
			shelfPosition = BOOK_SHELF;
			UserPreferencesManager.getInstance().saveUserLastShelfPosition(BOOK_SHELF);
		}
		mFooterFragment.setCurrentPosition(shelfPosition);

		mPkgListFragment = PkgListFragmentV5.newInstance(mPkgListListener);
		// Guests are pinned to package "PKG_10001".
		if(!PersonalLogic.getInstance().isLogin()) {
			UserPreferencesManager.getInstance().saveUserLastSelectedPkg("PKG_10001", "\u6708\u8b80\u5305\u5168\u90e8\u66f8\u520a");
		}

		refreshPkgListCurrentId();
		replaceHeaderList(mPkgListFragment);

		mShelfListFragment = ShelfListFragmentV5.newInstance(mShelfListListener);
		if (SystemManager.getInstance().isPad()) {
			mDownloadListPadFragment = DownloadListFragmentPadV5.newInstance();
			replaceDownloadList(mDownloadListPadFragment);
		}
		// Loader 0 is restarted so the package list reloads from the database.
		LoaderManager.getInstance(this).restartLoader(0, null, this);

		//handle version update
		appUpdateCheck();


	laySwipe.setOnRefreshListener(onSwipeToRefresh);
			laySwipe.setColorSchemeResources(android.R.color.holo_red_light,
					android.R.color.holo_blue_light,
					android.R.color.holo_green_light,
					android.R.color.holo_orange_light);

			// The category list sits in its own container and stays hidden until
			// showShelfCategoryList.
			mShelfCategoryListFragment = new ShelfCategoryListFragment();
			switchContentFragment(mShelfCategoryListFragment, R.id.shelf_category_list_layout, "replace_shelf_category_frame");

		}

	/**
	 * Page 1 uses the package list and page 2 the shelf list; other pages leave the last list in
	 * place.
	 */
	private void switchHeaderList(int position) {
		if (position == 1) {
			refreshPkgListCurrentId();
			replaceHeaderList(mPkgListFragment);
		} else if (position == 2) {
			refreshShelfListCurrentId();
			replaceHeaderList(mShelfListFragment);
		}
	}

	protected void replaceFooter(Fragment fragment, int... animations) {
		// Forwards the animations; switchContentFragment uses them only when two or four ids are
		// given.
		switchContentFragment(fragment, R.id.main_footer_layout, "replace_footer_frame", animations);
	}

	protected void replaceFooterList(Fragment fragment, int... animations) {
		switchContentFragment(fragment, R.id.main_footer_list_layout, "replace_footer_list_frame", animations);
	}

	protected void replaceFilterList(Fragment fragment, int... animations) {
		switchContentFragment(fragment, R.id.main_filter_layout, "replace_filter_list_frame", animations);
	}

	protected void replaceHeader(Fragment fragment, int... animations) {
		switchContentFragment(fragment, R.id.main_header_layout, "replace_header_frame");
	}

	protected void replaceHeaderList(Fragment fragment, int... animations) {
		switchContentFragment(fragment, R.id.main_header_list_layout, "replace_header_list_frame");
	}

	protected void replaceDownloadList(Fragment fragment, int... animations) {
		switchContentFragment(fragment, R.id.main_download_list_layout, "replace_download_list_frame");
	}


	protected void replaceNotification(Fragment fragment, int... animations) {
		switchContentFragment(fragment, R.id.main_notification_layout, "replace_notification_frame");
	}

	/**
	 * Same as the five-argument form with no extra.
	 */
	private void changeShelf(int previousPosition, int position, String pkgId, String categoryId) {
		changeShelf(previousPosition, position, pkgId, categoryId, null);
	}

	// Positions: 1 cloud pkg, 2 shelf, 3 setting, 4 mission, 5 blog, 6 audio; out of range falls back to 1.
	private void changeShelf(int old_position, int position, String assignPkg, String assignCategory, String extra) {
		// Example: 7 or -2 becomes 1, while 0 to 6 pass unchanged.
		final int realPosition = position >= 0 && position <= 6 ? position : 1;
		// Posted so the switch runs after the caller's footer updates; the caller sets the footer
		// position before calling.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Fragment currentContentFragment = getCurrentContentFragment();
				// Leaving a real previous page (not -1 and not the same page) cancels that page's
				// pending callbacks before it is replaced.
				if (old_position != -1 && old_position != position && currentContentFragment != null) {
					((BaseFragment) currentContentFragment).removeAllCallbacks();
				}
				int categoryIndex = 0;
				setRefreshing(false);
				switchHeaderList(realPosition);
				BaseFragment fragment;
				// Blog page: tapping the current tab scrolls to the top instead of rebuilding.
				if (realPosition == 5) {
					setRefreshSwipeEnable(true);
					setRefreshEnable(true);
					if (currentContentFragment instanceof BlogArticleFragment) {
						((BlogArticleFragment) currentContentFragment).listScrollToTop();
						return;
					}
					if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.BLOG)) {
						showOperationTips(OperationTipsFragment.TipsType.BLOG);
					}
					if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
						mHeaderFragment.refreshArrowNumberLayout(false);
						String title = getString(R.string.footer_btn_blog);
						changeHeader(title, MainHeaderFragmentV5.TitleType.BLOG, false, false);
					}
					fragment = new BlogArticleFragment();
				} else if (realPosition == 1) {
					setRefreshSwipeEnable(true);
					setRefreshEnable(true);
					// Home page already shown: it reloads only when a different package is
					// assigned; otherwise nothing changes.
					if (currentContentFragment instanceof MainPageFragmentV5) {
						MainPageFragmentV5 mainPageFragment = (MainPageFragmentV5) currentContentFragment;
						if (assignPkg != null && !mPkgListFragment.getPkgId().equals(assignPkg)) {
							UserPreferencesManager.getInstance().saveUserLastSelectedPkg(assignPkg, "ASSIGN");
							UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(assignPkg, assignCategory);
							refreshPkgListCurrentId();
							mPkgListFragment.refreshListView();
							mainPageFragment.refresh();
						}
						return;
					}
					saveSwitchBookShelfLog(BookLogic.BookSelfType.Cloud);
					String pkgName;
					if (mPkgListFragment != null) {
						// The assignment is saved only when both package and category are given.
						if (assignPkg != null && assignCategory != null) {
							UserPreferencesManager.getInstance().saveUserLastSelectedPkg(assignPkg, "ASSIGN");
							UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(assignPkg, assignCategory);
						}
						refreshPkgListCurrentId();
						mPkgListFragment.refreshListView();
						if (mPkgListFragment.getPkgName() != null) {
							pkgName = mPkgListFragment.getPkgName();
						} else {
							pkgName = "";
						}
					} else {
						pkgName = "";
					}
					// Without a name from the list, a title is derived from the saved package id:
					// "-1" uses the rent or un-rent title, "PKG_10001" the VIP or guest title.
					if ("".equals(pkgName)) {
						ShePair userLastSelectedPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
						if (userLastSelectedPkg.first.contains("-1")) {
							if (PersonalLogic.getInstance().isTrialUser()) {
								pkgName = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_un_rent);
							} else {
								pkgName = HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_rent);
							}
						} else if (userLastSelectedPkg.first.contains("PKG_10001")) {
							if (PersonalLogic.getInstance().isLogin()) {
								pkgName = getString(R.string.recommend_article_package_name_vip);
							} else {
								pkgName = getString(R.string.pkg_main_title_default_pkg_guest);
							}
						}
					}
					if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
						mHeaderFragment.refreshArrowNumberLayout(true);
						// Only the "PKG_10001" package shows the guided-tour logo in the header.
						String logo = mPkgListFragment.getPkgId().startsWith("PKG_10001")
								? UserPreferencesManager.getInstance().getDataArGuidedTourBnLogo() : "";
						changeHeader(pkgName, MainHeaderFragmentV5.TitleType.LIST, logo, false, true);
					}
					fragment = MainPageFragmentV5.newInstance();
				} else if (realPosition == 2) {
					setRefreshSwipeEnable(true);
					setRefreshEnable(false);
					if (currentContentFragment instanceof BookShelfFragment) {
						BookShelfFragment bookShelfFragment = (BookShelfFragment) currentContentFragment;
						if (assignPkg != null) {
							// On the shelf page, assignPkg is compared with the shelf id and
							// assignCategory is matched against typeId; with no match the index
							// stays 0. Example: ids ["0","1","2"] and assignCategory "1" give
							// index 1.
							if (!mShelfListFragment.getCurrentShelfId().equals(assignPkg)) {
								List<BookShelfTabItem> bookShelfCategoryList = BookShelfLogic.getInstance().getBookShelfCategoryList();
								for (int index = 0; index < bookShelfCategoryList.size(); index++) {
									if (bookShelfCategoryList.get(index).typeId.equals(assignCategory)) {
										categoryIndex = index;
										break;
									}
								}
								bookShelfFragment.onSelectedShelf(bookShelfCategoryList.get(categoryIndex).typeId,
										bookShelfCategoryList.get(categoryIndex).typeName);
								refreshShelfListCurrentId();
								mShelfListFragment.refreshListView();
								mHeaderFragment.setTitle(mShelfListFragment.getShelfName());
								return;
							}
							if (assignCategory != null && !bookShelfFragment.getCurrentCategoryId().equals(assignCategory)) {
								List<BookShelfTabItem> bookShelfCategoryList = BookShelfLogic.getInstance().getBookShelfCategoryList();
								for (int index = 0; index < bookShelfCategoryList.size(); index++) {
									if (bookShelfCategoryList.get(index).typeId.equals(assignCategory)) {
										categoryIndex = index;
										break;
									}
								}
								bookShelfFragment.onSelectedShelf(bookShelfCategoryList.get(categoryIndex).typeId,
										bookShelfCategoryList.get(categoryIndex).typeName);
								refreshShelfListCurrentId();
								mShelfListFragment.refreshListView();
								mHeaderFragment.setTitle(mShelfListFragment.getShelfName());
								return;
							}
							// Same shelf and category: just scroll to the top.
							bookShelfFragment.listScrollToTop();
						} else {
							bookShelfFragment.listScrollToTop();
						}
						return;
					}
					// The AR tip is offered on shelf type "0" until shown.
					if ("0".equals(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId())
							&& !PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.BOOK_SHELF_AR)) {
						showOperationTips(OperationTipsFragment.TipsType.BOOK_SHELF_AR);
					}
					String shelfName;
					if (mShelfListFragment != null) {
						if (assignPkg != null && assignCategory != null) {
							// Here the assigned package id is stored as the shelf type id.
							UserPreferencesManager.getInstance().setBookShelfLastSelectedTypeId(assignPkg);
							UserPreferencesManager.getInstance().setBookShelfLastSelectedCategory(assignPkg, assignCategory);
						}
						refreshShelfListCurrentId();
						mShelfListFragment.refreshListView();
						if (mShelfListFragment.getShelfName() != null) {
							shelfName = mShelfListFragment.getShelfName();
						} else {
							shelfName = "";
						}
					} else {
						shelfName = "";
					}
					if ("".equals(shelfName)) {
						shelfName = getString(R.string.footer_btn_shelf);
					}
					if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
						mHeaderFragment.refreshArrowNumberLayout(false);
						changeHeader(shelfName, MainHeaderFragmentV5.TitleType.SHELF, false, true);
					}
					fragment = new BookShelfFragment();
				} else if (realPosition == 3) {
					setRefreshSwipeEnable(true);
					setRefreshEnable(false);
					if (currentContentFragment instanceof SettingFragmentV5) {
						return;
					}
					if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
						mHeaderFragment.refreshArrowNumberLayout(false);
						String title = getString(R.string.footer_btn_setting);
						changeHeader(title, MainHeaderFragmentV5.TitleType.SETTING, false, false);
					}
					fragment = new SettingFragmentV5();
				} else if (realPosition == 4) {
					setRefreshSwipeEnable(true);
					setRefreshEnable(true);
					if (currentContentFragment instanceof MissionFragment) {
						MissionFragment missionFragment = (MissionFragment) currentContentFragment;
						if (assignCategory != null && !missionFragment.getCurrentCategoryId().equals(assignCategory)) {
							missionFragment.changeCategory(Integer.valueOf(assignCategory));
						} else {
							missionFragment.listScrollToTop();
						}
						return;
					}
					// Saved so the new MissionFragment opens on that tab.
					if (assignCategory != null) {
						UserPreferencesManager.getInstance().setMissionCategoryLastSelected(
								SystemManager.getInstance().getCurrentUser(), String.valueOf(assignCategory));
					}
					if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
						mHeaderFragment.refreshArrowNumberLayout(false);
						String title = getString(R.string.footer_btn_mission);
						changeHeader(title, MainHeaderFragmentV5.TitleType.MISSION, true, false);
					}
					if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.MISSION)) {
						showOperationTips(OperationTipsFragment.TipsType.MISSION);
					}
					fragment = new MissionFragment();
				} else if (realPosition == 6) {
					setRefreshSwipeEnable(true);
					setRefreshEnable(true);
					if (currentContentFragment instanceof AudioBookFragment) {
						((AudioBookFragment) currentContentFragment).listScrollToTop();
						return;
					}
					if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
						mHeaderFragment.refreshArrowNumberLayout(false);
						String title = getString(R.string.footer_btn_audio);
						changeHeader(title, MainHeaderFragmentV5.TitleType.AUDIO, false, false);
					}
					fragment = new AudioBookFragment();
					// Select the audio category once the new fragment is in place
					mHandler.postDelayed(() -> {
						// Only a 6-character category is selected, with the extra as book id when
						// it has 10 characters.
						if (assignCategory != null && assignCategory.length() == 6) {
							if (extra != null && extra.length() == 10) {
								BusProvider.getInstance().post(new SelectedCategoryEvent(
										ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO, assignCategory, extra));
							} else {
								BusProvider.getInstance().post(new SelectedCategoryEvent(
										ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO, assignCategory));
							}
						}
					}, 1000L);
				} else {
					// No page for this position; replaceContent ignores null, but the position is
					// still saved below.
					fragment = null;
				}
				// Closes the shelf edit menu and saves the position before the content is swapped.
				closeEditView();
				UserPreferencesManager.getInstance().saveUserLastShelfPosition(realPosition);
				replaceContent(fragment);
			}
		});
	}


	private void changeHeader(String name, MainHeaderFragmentV5.TitleType type, boolean isShowMissionIcon, boolean isShowSearchButton) {
		changeHeader(name, type, "", isShowMissionIcon, isShowSearchButton);
	}

	/**
	 * Applied 300 ms later; callers check mHeaderFragment.isAdded() before calling.
	 */
	private void changeHeader(String name, MainHeaderFragmentV5.TitleType type, String category, boolean isShowMissionIcon, boolean isShowSearchButton) {
		mHandler.postDelayed(() -> {
            mHeaderFragment.setTitle(name, type, category);
            mHeaderFragment.refreshPushLayout();
            mHeaderFragment.showMissionHeader(isShowMissionIcon);
            mHeaderFragment.showSearchButton(isShowSearchButton);
        }, 300);
	}

	/**
	 * Forwards the book count only on the shelf page and only when categoryName is the selected
	 * category.
	 */
	public void setBookCountInToolBar(int bookCount, String categoryName) {

		if (UserPreferencesManager.getInstance().getUserLastShelfPosition() == 2) {
			Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("replace_content_frame");
			// The saved type id is used as an index into the category list, so it must be numeric;
			// "1" reads list.get(1).
			int currentCategoryId = Integer.valueOf(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
			List<BookShelfTabItem> list = BookShelfLogic.getInstance().getBookShelfCategoryList();
			String currentCategoryName = list.get(currentCategoryId).typeName;
			if(categoryName.equals(currentCategoryName) && currentFragment != null) {
				BookShelfFragment bookShelfFragment = (BookShelfFragment)currentFragment;
				bookShelfFragment.setBookCount(bookCount);
			}
		}
	}

    /**
     * 取代畫面var.
     *
     * @param fragment
     * @param animId
     */
    protected void replaceContent(Fragment fragment, int... animId) {
        if (header_list != null && header_list.isShown()) {
            closeHeaderList(null);
        }
        if (mFooterListLayout != null && mFooterListLayout.isShown()) {
            mFooterListLayout.setVisibility(View.GONE);
        }
        if (mFilterLayoutPad != null && mFilterLayoutPad.isShown()) {
            mFilterLayoutPad.setVisibility(View.GONE);
        }
        if (mShelfCategoryListLayout != null && mShelfCategoryListLayout.isShown()) {
            closeShelfCategoryList();
        }
        switchContentFragment(fragment, R.id.main_content_layout, "replace_content_frame");
    }

    /**
     * 跳轉畫面var.
     *
     * @param targetFragment
     * @param targetFragmentId
     * @param targetTag
     * @param animId
     */
    public synchronized void switchContentFragment(Fragment targetFragment, int targetFragmentId, String targetTag, int... animId) {
        if (targetFragment == null)
            return;

        String targetClassName = targetFragment.getClass().getSimpleName();
        Fragment nowFragment = getSupportFragmentManager().findFragmentByTag(targetTag);
        String nowClassName = nowFragment != null ? nowFragment.getClass().getSimpleName() : "";
        // A new instance of the class already shown is ignored, so its state is kept.
        if (targetClassName.equals(nowClassName))
            return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Two ids set enter and exit animations, four add pop enter and pop exit; other counts
        // animate nothing.
        switch (animId.length) {
            case 2:
                transaction.setCustomAnimations(animId[0], animId[1]);
                break;
            case 4:
                transaction.setCustomAnimations(animId[0], animId[1], animId[2], animId[3]);
                break;
            default:
                break;
        }
        transaction.replace(targetFragmentId, targetFragment, targetTag);
        transaction.commitAllowingStateLoss();
        // Runs the transaction now so getCurrentContentFragment sees the new fragment on return.
        getSupportFragmentManager().executePendingTransactions();

    }

    public Fragment getCurrentContentFragment() {
        return getSupportFragmentManager().findFragmentByTag("replace_content_frame");
    }

    public Fragment getCurrentFullFragment() {
        return getSupportFragmentManager().findFragmentByTag("add_full_content_frame");
    }

    @Override
    public synchronized void addFragment(Fragment targetFragment, int... animId) {
        if (targetFragment == null)
            return;

        String targetClassName = targetFragment.getClass().getSimpleName();
        String nowClassName;
        mAddContent = getSupportFragmentManager().findFragmentByTag("add_full_content_frame");
        nowClassName = mAddContent != null ? mAddContent.getClass().getSimpleName() : "";

        // Skips when the current full-screen fragment has the same class.
        if (targetClassName.equals(nowClassName))
            return;

        mAddContent = targetFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_full_layout, targetFragment, "add_full_content_frame");
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void login() {
        PersonalLogic.getInstance().startLogin(this);
    }

    /**
     * 顯示下載列表
     */
    public void showDownloadList() {
        if (isDownloadListShown())
            return;

        if (SystemManager.getInstance().isPad()) {
            showTransparentBgView(false);
            download_list.setVisibility(View.VISIBLE);
        } else {
            addFragment(new NotifyDownloadFragmentV5(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        }
        setReSetSwipeEnable();
        setRefreshEnable(false);
        setRefreshSwipeEnable(false);

    }

    /**
     * 下載列表是否有開啟
     *
     * @return true = 有開啟 False = 沒開啟
     */
    public boolean isDownloadListShown() {
        if (SystemManager.getInstance().isPad()) {
            if (mDownloadListPadFragment != null && download_list != null && download_list.isShown()) {
                return true;
            }
        } else {
            if (mAddContent != null && mAddContent instanceof NotifyDownloadFragmentV5) {
                return true;
            }
        }
        return false;
    }

    /**
     * 關閉下載列表
     */
    public void closeDownloadList() {
        if (!isDownloadListShown())
            return;

        if (SystemManager.getInstance().isPad()) {
            closeTransparentBgView();
            download_list.setVisibility(View.GONE);
        } else {
            mAddContent = null;
        }
        setRefreshSwipeEnable(true);
        // Refresh returns to the state saved when the panel opened.
        setRefreshEnable(reSetSwipeEnable);
    }

    /**
     * 顯示Header List
     */
    public void showHeaderList() {
        // The demo build flag keeps the drop-down closed.
        if (BuildFlag.IS_DEMO_LIMIT_ON) {
            return;
        }
        if (header_list.isShown())
            return;

        showTransparentBgView(false);
        header_list.setVisibility(View.VISIBLE);
        setReSetSwipeEnable();
        setRefreshEnable(false);
        setRefreshSwipeEnable(false);
    }

    /**
     * 關閉Header List
     */
    public void closeHeaderList(Animation.AnimationListener listener) {
        if (!header_list.isShown())
            return;

        // Closing with the package list attached clears the new-rent flags of every package for
        // the current user.
        boolean isNeedClearNewRentAll = false;
        if (mPkgListFragment != null && mPkgListFragment.isAdded()) {
            isNeedClearNewRentAll = true;
        }
        closeTransparentBgView();
        header_list.setVisibility(View.GONE);
        setRefreshSwipeEnable(true);
        setRefreshEnable(reSetSwipeEnable);
        if (isNeedClearNewRentAll) {
            SyncDataLogic.getInstance().clearAllNewRentPackageFlag(SystemManager.getInstance().getCurrentUser());
        }
    }

    /**
     * 設置書架標籤列表
     */
    public void setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE typeEnum, ArrayList<BookShelfTabItem> list, String selectID) {
        mShelfCategoryListFragment.setCategoryList(typeEnum, list, selectID);
    }

    /**
     * Uses the full-screen background so taps outside close the list.
     */
    public void showShelfCategoryList() {
        if (mShelfCategoryListLayout.isShown())
            return;

        //need full screen transparent bg
        showTransparentBgView(true);
        mShelfCategoryListLayout.setVisibility(View.VISIBLE);
        setReSetSwipeEnable();
        setRefreshEnable(false);
        setRefreshSwipeEnable(false);

    }

    public void closeShelfCategoryList() {
        if (!mShelfCategoryListLayout.isShown())
            return;

        closeTransparentBgView();
        mShelfCategoryListLayout.setVisibility(View.GONE);
        setRefreshSwipeEnable(true);
        setRefreshEnable(reSetSwipeEnable);
    }

    /**
     * 移除書架底部選單
     */
    private void removeBookShelfBottomMenu() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("replace_footer_list_frame");
        if (fragment != null) {
            //刪除書架書本
            if (fragment.getClass().getSimpleName().equals("BookShelfEditFragmentV5")) {
                ((BookShelfEditFragmentV5) fragment).setBookShelfEditActionListener(null);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                mBookShelfEditFragment = null;
                isBookShelfEditShow = false;
            } else if (fragment.getClass().getSimpleName().equals("BookShelfFilterFragmentV5")) {
                ((BookShelfFilterFragmentV5) fragment).setBookShelfFilterActionListener(null);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                mBookShelfFilterFragment = null;
                isBookShelfFilterShow = false;
            }
        }
    }

    /**
     * 更新書架編輯的選中的項目數量
     *
     * @param count
     */
    public void setBookShelfEditMenuDeleteCount(int count) {
        if (mBookShelfEditFragment != null && mBookShelfEditFragment.isAdded()) {
            mBookShelfEditFragment.setCountForDeleteBook(count);
        }
    }

    /**
     * 檢查是否有Google Play Service，無則會提示且不能往下做
     *
     * @return true = 有 false = 沒有
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                LogUtil.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * app 更新檢查
     */
    private void appUpdateCheck() {
        // The installed version is read from a resource string; a missing or non-numeric value
        // counts as 0.01.
        float v = 0.01f;

        try {
            v = Float.parseFloat(getResources().getString(R.string.preference_app_version));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            v = 0.01f;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            v = 0.01f;
        }

        final float appVersion = v;

        // Display version: "#.00" formatting, then a '.' inserted before the last digit; 1.23
        // gives "1.23" and then "1.2.3".
        DecimalFormat df = new DecimalFormat("#.00");
        float latestVersion = PersonalLogic.getInstance().getLatestVersion();
        String tempV = df.format(latestVersion);
        StringBuffer s1 = new StringBuffer(tempV);
        if (tempV.length() > 0) {
            s1.insert(tempV.length() - 1, ".");
            tempV = s1.toString();
        }
        final String displayVersion = tempV;
        final float minimalVersion = PersonalLogic.getInstance().getMinimalVersion();
        LogUtil.v(TAG, "appVersion:" + appVersion + ",minimalVersion:" + minimalVersion + ",latestVersion:" + latestVersion);
        final String app_name = getString(R.string.app_name_hami);
        final String pkgName = getPackageName();
        // Below the minimal version the update is mandatory: both buttons finish the activity.
        if (appVersion < minimalVersion) {
            CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(getActivity(),
                    R.style.ShelfBookInfoDialog,
                    "新版 " + app_name + " v" + displayVersion + " 上架囉！ 此版本為必要更新，請您立即更新以享有更穩定的效能及體驗更多新功能。",
                    "取消",
                    "前往更新",
                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                        @Override
                        public void onRightBtnOnClick() {
                            // One store type opens its own store app; the others try the Play
                            // Store app and fall back to the web page.
                            if (HBApplication.storeType == HBApplication.StoreType.SAMSUNG) {
                                Intent intent = new Intent();
                                intent.setData(Uri.parse("samsungapps://ProductDetail/com.she.eReader.eink"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_INCLUDE_STOPPED_PACKAGES |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkgName)));
                                }
                            }
                            finish();
                        }

                        @Override
                        public void onLeftBtnOnClick() {
                            finish();
                        }
                    });
            alertDialog.show();
        } else if (appVersion < latestVersion) {
            CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(getActivity(),
                    R.style.ShelfBookInfoDialog,
                    "新版 " + app_name + " v" + displayVersion + " 上架囉！ 建議您立即更新以享有更穩定的效能及體驗更多新功能。",
                    "稍後提醒",
                    "前往更新",
                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                        @Override
                        public void onRightBtnOnClick() {
                            if (HBApplication.storeType == HBApplication.StoreType.SAMSUNG) {
                                Intent intent = new Intent();
                                intent.setData(Uri.parse("samsungapps://ProductDetail/com.she.eReader.eink"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_INCLUDE_STOPPED_PACKAGES |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkgName)));
                                }
                            }
                            finish();
                        }

                        @Override
                        public void onLeftBtnOnClick() {
                        }
                    });
            alertDialogBuilder.show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                return BookShelfLogic.getInstance().getCloudPackageFilterLoader("-1");
            case 1:
                return BookShelfLogic.getInstance().getMissionUnreadCountLoader();
            case 2:
                return BookShelfLogic.getInstance().getBoughtBookInfoLoader();
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor is ignored.
        if (cursor == null) return;

        switch (loader.getId()) {
            case 0:
                if (mPkgListFragment != null) {
                    ExecutorService exec = Executors.newSingleThreadExecutor();
                    // The cursor is parsed on a background thread; the views update back on
                    // mHandler.
                    exec.submit(() -> {
                        PkgListFragmentV5.InfoFromPkgList i = mPkgListFragment.setPkgList(cursor);
                        mHandler.post(() -> {
                            if (mPkgListFragment.isAdded()) {
                                mPkgListFragment.refreshListView();
                            }

                            // The header is retitled only when the cloud page (1) is showing.
                            if (mFooterFragment != null && mFooterFragment.getCurrentPosition() == 1) {
                                refreshPkgListCurrentId();

                                String headerTitle = mPkgListFragment.getPkgName();
                                String pkgId = mPkgListFragment.getPkgId();
                                String dataArGuidedTourBnLogo = "";
                                if (pkgId.startsWith("PKG_10001")) {
                                    dataArGuidedTourBnLogo = UserPreferencesManager.getInstance().getDataArGuidedTourBnLogo();
                                }
                                // Recommend titles for "PKG_10001" or "-2" packages are replaced
                                // by the VIP or guest title.
                                if (pkgId.startsWith("PKG_10001") || pkgId.startsWith("-2")) {
                                    if (headerTitle != null && (headerTitle.contains(HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_un_rent)) || headerTitle.contains(HBApplication.getAppContext().getString(R.string.pkg_main_title_recommend_book_rent)))) {
                                        if (PersonalLogic.getInstance().isLogin()) {
                                            headerTitle = HBApplication.getAppContext().getString(R.string.recommend_article_package_name_vip);
                                        } else {
                                            headerTitle = HBApplication.getAppContext().getString(R.string.pkg_main_title_default_pkg_guest);
                                        }
                                    }
                                }
                                setHeaderTitle(headerTitle, MainHeaderFragmentV5.TitleType.LIST, dataArGuidedTourBnLogo);
                                String userId = SystemManager.getInstance().getCurrentUser();
                                boolean app_update_success = SyncDataLogic.getInstance().getAPPUpdateStatus(userId) == SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS;
                                // A new coupon package (1) is opened after 500 ms once the app
                                // update succeeded; before that, the package URI is notified after
                                // 1 s; -1 syncs the book list after 10 s if the update has
                                // succeeded by then.
                                if (i.NewCouponPackage == 1 && app_update_success) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            String packageId = UserPreferencesManager.getInstance().getCouponNewPackage(userId);
                                            if (packageId != null && packageId.length() > 0 && mPkgListFragment != null && mPkgListFragment.isAdded()) {
                                                int position = mPkgListFragment.findItemPosition(packageId);
                                                // The saved coupon package is cleared only when it
                                                // is found in the list.
                                                if (position != -1) {
                                                    UserPreferencesManager.getInstance().setCouponNewPackage(userId, "");
                                                    mPkgListFragment.performItemClick(position);
                                                }
                                            }
                                        }
                                    }, 500);
                                } else if (i.NewCouponPackage == 1 && !app_update_success) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
                                        }
                                    }, 1000);
                                } else if (i.NewCouponPackage == -1) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (SyncDataLogic.getInstance().getAPPUpdateStatus(userId) == SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS) {
                                                SyncDataLogic.getInstance().syncBookList(getActivity(), false);
                                            }
                                        }
                                    }, 10000);
                                }

                                if (mHeaderFragment != null && mHeaderFragment.isAdded()) {
                                    // The header arrow marks new rent packages when there is more
                                    // than zero.
                                    mHeaderFragment.refreshArrowNumberLayout(i.NewRentPackage > 0, true);
                                }
                            }
                        });

                    });
                    exec.shutdown();
                }
                break;
            case 1:
                int activityCount = 0;
                // Sums the "Activity" and "Awards" rows and ignores other types; 3 and 2 give a
                // badge of 5, and an empty cursor gives 0.
                if (cursor.moveToFirst()) {
                    int typeColIdx = cursor.getColumnIndex("Type");
                    int countColIdx = cursor.getColumnIndex("DataCount");

                    int awardsCount = 0;
                    String type;
                    int count;
                    do {
                        type = cursor.getString(typeColIdx);
                        count = cursor.getInt(countColIdx);
                        if (type.equals("Activity")) {
                            activityCount = count;
                        } else if (type.equals("Awards")) {
                            awardsCount = count;
                        }
                    } while (cursor.moveToNext());
                    activityCount += awardsCount;
                }

                if (mFooterFragment != null) mFooterFragment.setMissionTipsCount(activityCount);
                mNewMissionCount = activityCount;
                break;
            case 2:
                ExecutorService exec = Executors.newSingleThreadExecutor();
                exec.submit(() -> {
                    // The cursor is read on a background thread and only the dialog is posted to
                    // the UI.
                    if (cursor.moveToFirst()) {
                        int colIdx_last_time_bought_book = cursor.getColumnIndex("last_time_bought_book");
                        int colIdx_days_show_new_book = cursor.getColumnIndex("days_show_new_book");
                        String date_last_time_bought_book = cursor.getString(colIdx_last_time_bought_book);
                        String date_days_show_new_book = cursor.getString(colIdx_days_show_new_book);
                        // Both columns hold whole numbers as text: the purchase time in epoch
                        // seconds and the number of days to show it.
                        if (!date_last_time_bought_book.equals("")) {
                            int last_time_bought_book = Integer.parseInt(date_last_time_bought_book);
                            int days_show_new_book = Integer.parseInt(date_days_show_new_book);
                            // Shown when the purchase is new to this device and within the window:
                            // with 7 days, up to 7 * 86400 = 604800 seconds old.
                            if (last_time_bought_book != UserPreferencesManager.getInstance().getLastTimeBoughtBook() && (System.currentTimeMillis() / 1000 - last_time_bought_book) <= days_show_new_book * 60 * 60 * 24) {
                                mHandler.post(() -> {
                                    final KollectDialogFragment dialog = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                                    dialog.setTitle("您最近購買的書籍已可下載，是否前往閱讀");
                                    dialog.setLeftButton("下次再說", v -> dialog.dismiss());
                                    dialog.setRightButton("前往", v -> {
                                        dialog.dismiss();
                                        // Only accepting stores the time, so declining asks again
                                        // next time.
                                        UserPreferencesManager.getInstance().setLastTimeBoughtBook(last_time_bought_book);
                                        mFooterFragment.setCurrentPosition(1);
                                        mFooterFragment.refreshBtn(1);
                                        changeShelf(-1, 1, "0", "999999");
                                    });
                                    dialog.show(getSupportFragmentManager(), "KollectDialogFragment");
                                    // Dismissing either way destroys loader 2 so it does not
                                    // prompt again until onLoginStatusChange restarts it.
                                    dialog.setOnDismissListener(di -> LoaderManager.getInstance(MainActivityV5.this).destroyLoader(2));
                                });
                            }
                        }
                    }
                });
                exec.shutdown();
                break;
        }
    }

    /**
     * Points the shelf drop-down at the saved shelf id.
     */
    private void refreshShelfListCurrentId() {
        if (mShelfListFragment != null) {
            String shelfId = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
            mShelfListFragment.setCurrentShelfId(shelfId);
        }
    }

    /**
     * Points the package drop-down at the saved package id.
     */
    private void refreshPkgListCurrentId() {
        if (mPkgListFragment != null) {
            ShePair<String, String> pair = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
            mPkgListFragment.setCurrentPkgId(pair.first);
        }
    }

    public void performFileSearch() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);  // 只能選取可用intent開啟的檔案。
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);  // 只顯示可用intent開啟的檔案(CATEGORY_OPENABLE)。
        intent.setType("application/*");  // 允許所有app檔案
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FOR_IMPORT_BOOK);
    }

    @Subscribe
    public void onNotifyChangeToDownloadHistoryEvent(NotifyChangeToDownloadHistoryEvent actionEvent) {
        Fragment current = getCurrentContentFragment();
        // Only acts when the shelf page is showing.
        if (!(current instanceof BookShelfFragment)) return;

        mHandler.post(() -> {
            List<BookShelfTabItem> list = BookShelfLogic.getInstance().getBookShelfCategoryList();
            ((BookShelfFragment) current).onSelectedShelf(list.get(1).typeId, list.get(1).typeName);
            refreshShelfListCurrentId();
            mShelfListFragment.refreshListView();
            mHeaderFragment.setTitle(mShelfListFragment.getShelfName());
        });
    }

    private void showSettingView() {
        if (mFooterFragment == null) return;

        // The footer is set to -1 first, so changeShelf receives -1 as the old position and keeps
        // the old page's callbacks.
        mFooterFragment.refreshBtn(-1);
        mFooterFragment.setCurrentPosition(-1);
        changeShelf(mFooterFragment.getCurrentPosition(), 3, null, null);
    }

    private void showSearchView(String searchKeyWord) {
        // Logged as a switch to the search shelf before the search screen opens without animation.
        saveSwitchBookShelfLog(BookLogic.BookSelfType.Search);
        Bundle mBundle = new Bundle();
        mBundle.putString("SearchKeyword", searchKeyWord);
        Intent intent = new Intent();
        intent.putExtras(mBundle);
        intent.setClass(getActivity(), SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void showPushMsgCenter() {
        // On phones a push list already open is not opened again.
        if (!SystemManager.getInstance().isPad() && isPushMsgCenterShown()) {
            // 若手機版的推送訊息已顯示
            // 則不再重新顯示
            return;
        }

        saveSwitchBookShelfLog(BookLogic.BookSelfType.Push_Msg);
        // Pads open the list in DialogActivity with Type 4; phones push NotifyMessageFragment.
        if (SystemManager.getInstance().isPad()) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("Type", 4);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), DialogActivity.class);
            startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_PUSHMSG);

        } else {
            addFragment(new NotifyMessageFragment(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
            setReSetSwipeEnable();
            setRefreshEnable(false);
            setRefreshSwipeEnable(false);
        }
    }

    /**
     * On phones drops the reference and restores refresh; the back key pops the fragment.
     */
    public void closePushMsgCenter() {
        if (!SystemManager.getInstance().isPad()) {
            if (isPushMsgCenterShown()) {
                mAddContent = null;
                setRefreshSwipeEnable(true);
                setRefreshEnable(reSetSwipeEnable);
            }
        }
    }

    public boolean isPushMsgCenterShown() {
        if (!SystemManager.getInstance().isPad()) {
            if (mAddContent != null && mAddContent instanceof NotifyMessageFragment) {
                return true;
            }
        }

        return false;
    }


    /**
     * Posted so it runs after pending header work.
     */
    private void setHeaderTitle(final String title) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHeaderFragment.setTitle(title);
            }
        });
    }

    private void setHeaderTitle(final String title, final MainHeaderFragmentV5.TitleType titleType, final String dataArGuidedTour) {
        mHandler.post(() -> mHeaderFragment.setTitle(title, titleType, dataArGuidedTour));
    }


    @Subscribe
    public void onGetSearchBookEvent(SearchBookEvent event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event != null) {
                    showSearchView(event.getSearchKeyword());
                }
            }
        });
    }

    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent event) {

        final PersonalLogic personalLogic = PersonalLogic.getInstance();
        if (personalLogic.isLogin()) {
            BookLogManager.getInstance().insertAppStartLog(this);
            SyncDataLogic.getInstance().syncLog();

            ExecutorService exec = Executors.newSingleThreadExecutor();
            exec.submit(() -> {
                // Download records are fetched for logged-in users who are not on the experience
                // account.
                if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
                    int curSize = UserPreferencesManager.getInstance().getDLHistorySize();
                    SyncDataLogic.getInstance().syncUserDownloadRecordV5("720", "0", curSize + "");
                }

            });
            exec.shutdown();

            // An unconfirmed privacy statement is shown first; the purchase prompt, confirmation
            // log and expiry check wait until it is dismissed.
            if (!UserPreferencesManager.getInstance().getPrefIsPrivacyConfirm()) {
                final PrivacyStatementDialogFragment dialog = PrivacyStatementDialogFragment.newInstance(2, R.style.PrivacyStatementDialog);

                dialog.setConfirmButtonOnclickListener(v -> dialog.dismiss());
                dialog.show(getSupportFragmentManager(), "KollectDialogFragment");

                dialog.setOnDismissListener(di -> {
                    LoaderManager.getInstance(this).restartLoader(2, null, this);

                    UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());

                    String x_CSRF_TOKEN = "";
                    String x_AUTH_TOKEN = "";

                    if (token != null) {
                        x_CSRF_TOKEN = token.getX_CSRF_TOKEN();
                        x_AUTH_TOKEN = token.getX_AUTH_TOKEN();
                    }
                    String book_session_id = UserPreferencesManager.getInstance().getSessionId();

                    PrivacyStatementConfirmLogRequestParam param = new PrivacyStatementConfirmLogRequestParam(x_CSRF_TOKEN,
                            x_AUTH_TOKEN,
                            book_session_id);
                    SyncDataLogic.getInstance().sendPrivacyStatementConfirmLog(param);


                    ExecutorService checkExec = Executors.newSingleThreadExecutor();
                    checkExec.submit(() -> {
                        checkIfExpired();
                    });
                    checkExec.shutdown();
                });
            } else {
                LoaderManager.getInstance((FragmentActivity) this).restartLoader(2, null, this);

                ExecutorService checkExec = Executors.newSingleThreadExecutor();
                checkExec.submit(() -> {
                    checkIfExpired();
                });
                checkExec.shutdown();
            }

        } else {
            // 刪除AR中已購買的書
            FileUtil.clearFolder(BookManager.getInstance().getLBSARBookcaseDir());
            String emptyStr = "";
            UserPreferencesManager.getInstance().setPrefLbsArBookcase(emptyStr);
            UserPreferencesManager.getInstance().setPrefLbsArBookList(emptyStr);
            //刪除AR導覽的相關資料
            UserPreferencesManager.getInstance().saveDataArGuidedTour(null, null, null);
        }

        // Playback stops on any login change.
        if (playerManager != null && playerManager.isRunning()) {
            playerManager.stopPlayer();
        }

        // Guests and users with a default package get its book list refetched.
        if ((!personalLogic.isLogin() || personalLogic.hasDefaultPackage())) {
            String defPackageId = BookShelfLogic.getInstance().getDefaultPackage().first;

            SyncDataLogic.getInstance().getBookListV5(
                    defPackageId,
                    "11H000",
                    "-1"
            );
        }
        refreshPkgListCurrentId();

        // The package list reloads for the new account.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        checkIsLogin();

        if (mHandler != null) {
            // Ends on the cloud page (1), passing the old position so the old page's callbacks are
            // cancelled.
            mHandler.post(() -> {
                if (mHeaderFragment != null) mHeaderFragment.setMissionRecordBtn();

                int oldPos = -1;
                if (mFooterFragment != null) {
                    oldPos = mFooterFragment.getCurrentPosition();
                    mFooterFragment.setCurrentPosition(1);
                    mFooterFragment.refreshBtn(1);
                }

                changeShelf(oldPos, 1, null, null);

                HBApplication.setFirebaseUserID();
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // In init the tab listener is set only on a newly created footer, so one restored from
        // saved state has none; the task is then finished and the process killed instead of
        // running with a footer that cannot route taps.
        if (mFooterFragment == null || mFooterFragment.getListener() == null) {
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        if (MemoryLog.getInstance(this) != null) {
            MemoryLog.getInstance(this).start();
        }

        // Checks the reading report when the flag asks for it, otherwise sets the flag for the
        // next start.
        if (UserPreferencesManager.getInstance().isNeedToCheckPISReadingReport()) {
            SyncDataLogic.getInstance().checkPISReadReportByDate();
        } else {
            UserPreferencesManager.getInstance().setNeedToCheckPISReadingReport();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        boolean isForeground = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
            if (appProcessInfoList != null && appProcessInfoList.size() > 0) {

                String myPackageName = getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcessInfoList) {
                    if ((myPackageName + ".reader").equals(appProcess.processName)) {
                        isForeground = true;
                        break;
                    }
                }

            }
        }

        // 閱讀器行程不存在時才在背景更新資料
        if (!isForeground) {
            SystemManager.dbgLog(TAG, "Main 偷更新!");
            SyncDataLogic.getInstance().sendMissionRequest(true);
            LoaderManager.getInstance((FragmentActivity) this).restartLoader(1, null, this);
            SyncDataLogic.getInstance().syncBookList(false);

            SyncNotesLogic.getInstance().postUserBookLastReadNSyncId(SystemManager.getInstance().getCurrentUser(), false);
            SyncNotesLogic.getInstance().getBookLastReadRequest(SystemManager.getInstance().getCurrentUser());
            SyncNotesLogic.getInstance().syncUserNotes(SystemManager.getInstance().getCurrentUser(), true);
        }
    }

    @Override
    protected void onResume() {
        // Coming back from a pause, the family check gets a fresh Timer, since a cancelled Timer
        // cannot be scheduled again.
        if(mIsOnPause){
            mFamilyCheckTimerTask.cancel();
            mFamilyCheckTimer.cancel();
            mFamilyCheckTimer = new Timer();
            mFamilyCheckTimerTask = new FamilyCheckTimerTask();
            mFamilyCheckTimer.schedule(mFamilyCheckTimerTask,500, 10 * 60 * 1000);
        }

        mIsOnPause = false;

        HBApplication.getNetworkConnectivity();

        // Paired with the unregister in onPause, so article results reach this activity only while
        // it is resumed.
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

        // No reader process: the recorded reader type is reset to -1 and an app start log is
        // written.
        if (!bReaderProcessExists) {
            setReaderOpenedType("-1");
            BookLogManager.getInstance().insertAppStartLog(this);
        }

        checkIsLogin();
        super.onResume();

        // A failed session shows the experience-done dialog (stopping playback) for experience
        // accounts and the logout dialog otherwise, then clears the flag.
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
        final ActivityManager.RunningAppProcessInfo finalReaderProcessInfo = readerProcessInfo;
        // With a book or article waiting for the main screen, the reader work below runs at once;
        // otherwise 300 ms later.
        int delay = 0;
        if (readerIsToOpenBookId != null || readerIsOpenCollectedArticleId != null) {
            delay = 0;
        } else {
            delay = 300;
        }

        new android.os.Handler().postDelayed(() -> {
            // A reader process still alive while the reader is recorded as off is killed; its
            // pending book or article then opens here, or else the download queue restarts.
            if (finalReaderProcessInfo != null && !readerOnOffStatus) {
                android.os.Process.killProcess(finalReaderProcessInfo.pid);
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

            // The hand-over values are cleared whether or not they were used.
            UserPreferencesManager.getInstance().setReaderIsOpenCollectedArticleInfo(-1, null);
            UserPreferencesManager.getInstance().clearReaderToOpenBookId();

            // A reader left marked open has its streaming download cancelled.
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
            // FCM payload: actionType 0 is a blog post, 1 a book, 2 a URL and 3 an OMIA item; the
            // ids are validated before anything opens.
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
                // Missing values or a push older than 6 hours (21600000 ms) just open the push
                // list.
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
                        // The article URL gets the session key and the paid flag appended, with
                        // '&' when it already has a query and '?' otherwise; without a stored URL
                        // it is requested with event id 1.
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

            // Consumed push extras are removed so the next resume does not act on them again.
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

        // With the reader off and the player running, the notification is rebuilt to match the
        // play state.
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
                // The reader process is still alive and its type is known: 0, 1 and 2 reopen the
                // EPUB, EPUB3 or PDF reader 400 ms later.
                if(isProcessExists && openBookType != -1) {
                    Intent readerIntent = new Intent();
                    switch (openBookType) {
                        case 0:
                            readerIntent.setClass(this, NewEpubReaderActivity.class);
                            break;
                        case 1:
                            readerIntent.setClass(this, NewEPub3ReaderActivity.class);
                            break;
                        case 2:
                            readerIntent.setClass(this, NewPurePdfActivity.class);
                            break;
                    }
                    readerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    startActivity(readerIntent);
                }
            },400);
        });
        executorService.shutdown();
    }

    /**
     * Dismisses the dialog and, for a guest, moves to the mission page (4).
     */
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

    /**
     * Dismisses the dialog, then either switches page by enableDisplayingMagazine or starts an LBS
     * login.
     */
    private void handleKollectChoiceAfterResume(KollectDialogFragment kollectDialogFragment, boolean useLocationSettings, String enableDisplayingMagazine, View dialogView){
        kollectDialogFragment.dismiss();
        if (useLocationSettings) {
            // "0" checks GPS for the event and opens missions, "1" opens the blog page, "2" opens
            // missions; other values only dismiss.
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

    /**
     * Returns the stored reader type, or -1 when none is stored.
     */
    private int getReaderOpenedType(){
        int bookType = -1;
        Preference preference = PersonalLogic.getInstance().getPreferenceByUser("readerOpenedType");
        if(preference!=null && preference.data_1 != null && preference.data_1.length() > 0){
            bookType = Integer.parseInt(preference.data_1);
        }
        return bookType;
    }

    /**
     * Stores the type as text under the "readerOpenedType" preference for the current user.
     */
    private void setReaderOpenedType(String type) {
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
        // The flag is set before super.onPause, so isForeground is already false during the pause.
        mIsOnPause = true;
        super.onPause();
        CollectArticleLogic.getInstance().unRegisterCollectArticleListener(collectListener);
    }

    @Override
    protected void onStop() {
        // Location updates stop whenever the screen stops.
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
                if ((packageName + ".reader").equals(appProcess.processName)) {
                    running = true;
                    break;
                }
            }
        }
        // While the reader process runs, the focus log and note sync are left to later.
        if(running) { //Reader is running
            super.onStop(); //just stop the activity, skip the sync below
            return;
        }

        // The time since focus began is logged and the start reset to 0, so onResume starts a new
        // span.
        long startTime = UserPreferencesManager.getInstance().getAppOnFocusTime();
        if (startTime > 0) {
            BookLogManager.getInstance().saveAppOutFocus(startTime);
        }
        UserPreferencesManager.getInstance().setAppOnFocusTime(0L);

        SyncNotesLogic.getInstance().postUserBookLastReadNSyncId(SystemManager.getInstance().getCurrentUser(), false);
        SyncNotesLogic.getInstance().getBookLastReadRequest(SystemManager.getInstance().getCurrentUser());
        SyncNotesLogic.getInstance().syncUserNotes(SystemManager.getInstance().getCurrentUser(), false);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        SystemManager.dbgLog("ActivityState", ""+TAG+" onDestroy");
        // Cancels the family check timer and releases the bus, receivers and observer registered
        // in onCreate.
        mFamilyCheckTimer.cancel();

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
        // The exit dialog sets this flag; the process is killed only after super.onDestroy.
        if (isKillProcessAfterOnDestroy) {
            LogUtil.i(TAG, "kill process:" + android.os.Process.myPid());
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void finish() {
        // Resets the shelf category to ("0", "-1") and closes the focus span before the activity
        // finishes.
        UserPreferencesManager.getInstance().setBookShelfLastSelectedCategory("0", "-1");

        long startTime = UserPreferencesManager.getInstance().getAppOnFocusTime();
        if (startTime > 0) {
            BookLogManager.getInstance().saveAppOutFocus(startTime);
        }
        UserPreferencesManager.getInstance().setAppOnFocusTime(0L);

        BookLogManager.getInstance().saveLastMyDocLog();
        BookShelfLogic.isRunSplash = false;
        super.finish();
    }

    // 获取AppStoreScore检查的时间
    private float getAppStoreScoreCheckTime() {
        long appStoreScoreSaveTime = UserPreferencesManager.getInstance().getAppStoreScoreSaveTime();
        // The division is on longs, so fractions are dropped: 2500 ms gives 2.0.
        float checkTime = (System.currentTimeMillis() - appStoreScoreSaveTime) / 1000;
        return checkTime;
    }

    // 显示AppStore评分Dialog
    private void showAppStoreScoreDialog() {
        if (mAppStoreScoreDialog == null) {
            final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
            dialogFragment.setTitle(getString(R.string.app_store_score_introduction));
            dialogFragment.setLeftButton(getString(R.string.app_store_score_no_score), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogFragment.dismiss();
                    BookLogManager.getInstance().saveAppStoreLog(getString(R.string.app_store_score_no_score));
                    // The first "no" records the time and the first flag; a second "no" sets the
                    // last flag.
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
                    // Rating sets both flags, then opens the store app or falls back to the web
                    // page.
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
        // Posted; does nothing while an overlay is already attached, otherwise disables refresh
        // and stacks a new overlay with its ids in the arguments.
        MainActivityV5.mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (loadingFragment != null && loadingFragment.isAdded()) {
                    // Do nothing
                } else {
                    MainActivityV5.setRefreshEnable(false);
                    MainActivityV5.setRefreshSwipeEnable(false);

                    loadingFragment = new ArticleLoadingFragment();
                    Bundle args = new Bundle();
                    args.putString(HBApplication.staticResource.ARTICLE_ID, articleId);
                    args.putString(HBApplication.staticResource.USER_ID, userId);
                    args.putString(HBApplication.staticResource.BOOK_ID, aBookId);
                    args.putBoolean(HBApplication.staticResource.ARTICLE_EXIST, isArticleExist);
                    args.putString(HBApplication.staticResource.ARTICLE_BOOKSELFTYPE, aBookSelfType.name());
                    loadingFragment.setArguments(args);
                    loadingFragment.setListener(loadingListener);

                    addFragment(loadingFragment);
                }
            }
        });
    }

    public void setArticleLoadingStatus(final boolean isLoadingFail) {
        // true puts the overlay in its failed state, false back to loading.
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
                    // Pops the top back stack entry, which is expected to be the overlay.
                    getSupportFragmentManager().popBackStack();
                    loadingFragment = null;

                }
                MainActivityV5.setRefreshSwipeEnable(true);
                MainActivityV5.setRefreshEnable(true);
            }
        });
    }

    public boolean isArticleLoadingViewRunning() {
        if (loadingFragment != null && loadingFragment.isAdded()) {
            return true;
        }
        return false;
    }

    /**
     * Shows the text in a tips dialog rather than a system toast.
     */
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
                    // Placed below the header unless isFull, so the header stays tappable.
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
            // Several picked files arrive as ClipData; a single one as the intent's data.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    ArrayList<Uri> uriList = new ArrayList<>();
                    ClipData clipData = data.getClipData();
                    if(clipData != null) {
                        int count = clipData.getItemCount();
                        for (int i = 0; i < count; i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri fileUri = item.getUri();
                            uriList.add(fileUri);
                        }
                    }else{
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
            // Throws a RuntimeException if the package cannot be found.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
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
        if (registrationId.isEmpty()) {
            LogUtil.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the existing regID is not
        // guaranteed to work with the new app version.
        int registeredVersion = UserPreferencesManager.getInstance().getAppVersion();
        int currentVersion = getAppVersion(context);
        // The current version is saved on each call, so after an upgrade the first call returns ""
        // and the next returns the token.
        UserPreferencesManager.getInstance().saveAPPVersion(currentVersion);
        if (registeredVersion != currentVersion) {
            LogUtil.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The import comment overlay swallows the back key until one of its buttons is pressed.
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK
                && mImportBookCommentFragment != null) {
            return true;
        } else if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            // With an empty back stack, back closes the first open panel in this order: header
            // list, download list, category list, edit menu, filter, home edit menu.
            if (count == 0) {
                if (header_list!=null && header_list.isShown()) {
                    closeHeaderList(null);
                    return true;
                }
                else if (isDownloadListShown()) {
                    closeDownloadList();
                    return true;
                }
                else if (mShelfCategoryListLayout!=null && mShelfCategoryListLayout.isShown()) {
                    closeShelfCategoryList();
                    return true;
                }
                else if (isEditModeOn()) {
                    closeEditView();
                    return true;
                }
                else if (isFilterModeOn()) {
                    closeFilterView();
                    return true;
                }
                else if (isMainPageEditMenuOn()) {
                    closeMainPageEditMenu();
                    return true;
                }
                /*
                // Display the confirmation message box
                // If the user does not press "OK", nothing will be done.
                // If the user press "OK", this application will be terminated.
                */
                final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                dialogFragment.setTitle("是否離開程式？ ");
                dialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogFragment.dismiss();
                    }
                });
                // The exit dialog is shown only when exiting is allowed; otherwise back does
                // nothing here.
                if (StaticResource.IS_ALLOW_EXIT_APP) {
                    dialogFragment.setRightButton(getString(R.string.reader_button_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogFragment.dismiss();
                            // reset the last update times of blog/top10/omia
                            UserPreferencesManager.getInstance().setPrefLastTimeGetOmia(SystemManager.getInstance().getCurrentUser(), 0L);
                            UserPreferencesManager.getInstance().setPrefLastTimeGetBlog(SystemManager.getInstance().getCurrentUser(), "top10", 0L);
                            UserPreferencesManager.getInstance().setPrefLastTimeGetBlog(SystemManager.getInstance().getCurrentUser(), "88888888", 0L);
                            // Saves the audio position unless the player reports -1.
                            if (playerManager != null && playerManager.isRunning()) {
                                String userId = SystemManager.getInstance().getCurrentUser();
                                long currentOffset = playerManager.getCurrentPosition();
                                if (currentOffset != -1) {
                                    UserPreferencesManager.getInstance().setAudioBookLastPlayTime(userId, currentOffset);
                                }
                            }
                            cancelAudioNotification();

                            if (mExperienceCountDownThread != null) {
                                if (!mExperienceCountDownThread.isInterrupted()) {
                                    mExperienceCountDownThread.interrupt();
                                }
                                mExperienceCountDownThread = null;
                            }

                            Thread closeResourceThread = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // Stop all running tasks
                                    HamiBookTaskLogic.getInstance().stopAllTask();
                                }
                            });
                            // Blocks the UI thread until every task has stopped.
                            closeResourceThread.start();
                            try {
                                closeResourceThread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                // Stop the background service
                                Intent i = new Intent(HBApplication.getAppContext(), BackgroundService.class);
                                stopService(i);

                                // restart FCMService for Firebase Cloud Message
                                restartFCMService();

                                // Kill application processes
                                isKillProcessAfterOnDestroy = true;
                                finish();
                            }
                        }
                    });
                    dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
                }
                return true;
            } else {
                // With entries on the back stack, the open overlay is closed here and
                // super.onKeyDown then lets the back key pop it.
                if (isArticleLoadingViewRunning()) {
                    loadingFragment.onBackPressed();
                    MainActivityV5.setRefreshSwipeEnable(true);
                    MainActivityV5.setRefreshEnable(true);
                } else if (isDownloadListShown()) {
                    closeDownloadList();
                } else if (isPushMsgCenterShown()) {
                    closePushMsgCenter();
                }
            }
        } else if(event.getKeyCode() == android.view.KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume keys page the full-screen module first, then the content page; returning true
            // keeps the volume unchanged.
            Fragment fullFragment = getCurrentFullFragment();
            if (fullFragment instanceof ModuleCommonFullFragmentV5) {
                ModuleCommonFullFragmentV5 fregment = (ModuleCommonFullFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else if (fullFragment instanceof ModuleFollowedFullFragmentV5) {
                ModuleFollowedFullFragmentV5 fregment = (ModuleFollowedFullFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else if (fullFragment instanceof ModuleNewArrivalFullFragmentV5) {
                ModuleNewArrivalFullFragmentV5 fregment = (ModuleNewArrivalFullFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else if (fullFragment instanceof ModulePopularFullFragmentV5) {
                ModulePopularFullFragmentV5 fregment = (ModulePopularFullFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else if (fullFragment instanceof ModuleReadUsualFullFragmentV5) {
                ModuleReadUsualFullFragmentV5 fregment = (ModuleReadUsualFullFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else if (fullFragment instanceof ModuleLimitFullFragmentV5) {
                ModuleLimitFullFragmentV5 fregment = (ModuleLimitFullFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else if (fullFragment instanceof ModuleBookListFragmentV5) {
                ModuleBookListFragmentV5 fregment = (ModuleBookListFragmentV5) fullFragment;
                fregment.onVolumeUp();
                return true;
            } else {
                Fragment contentFragment = getCurrentContentFragment();
                if (contentFragment instanceof MainPageFragmentV5) {
                    MainPageFragmentV5 fregment = (MainPageFragmentV5) contentFragment;
                    fregment.onVolumeUp();
                    return true;
                } else if (contentFragment instanceof BlogArticleFragment) {
                    BlogArticleFragment fregment = (BlogArticleFragment) contentFragment;
                    fregment.onVolumeUp();
                    return true;
                } else if (contentFragment instanceof AudioBookFragment) {
                    AudioBookFragment fregment = (AudioBookFragment) contentFragment;
                    fregment.onVolumeUp();
                    return true;
                } else if (contentFragment instanceof BookShelfFragment) {
                    BookShelfFragment fregment = (BookShelfFragment) contentFragment;
                    fregment.onVolumeUp();
                    return true;
                }
            }
        } else if(event.getKeyCode() == android.view.KeyEvent.KEYCODE_VOLUME_DOWN) {
            Fragment fullFragment = getCurrentFullFragment();
            if (fullFragment instanceof ModuleCommonFullFragmentV5) {
                ModuleCommonFullFragmentV5 fregment = (ModuleCommonFullFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else if (fullFragment instanceof ModuleFollowedFullFragmentV5) {
                ModuleFollowedFullFragmentV5 fregment = (ModuleFollowedFullFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else if (fullFragment instanceof ModuleNewArrivalFullFragmentV5) {
                ModuleNewArrivalFullFragmentV5 fregment = (ModuleNewArrivalFullFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else if (fullFragment instanceof ModulePopularFullFragmentV5) {
                ModulePopularFullFragmentV5 fregment = (ModulePopularFullFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else if (fullFragment instanceof ModuleReadUsualFullFragmentV5) {
                ModuleReadUsualFullFragmentV5 fregment = (ModuleReadUsualFullFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else if (fullFragment instanceof ModuleLimitFullFragmentV5) {
                ModuleLimitFullFragmentV5 fregment = (ModuleLimitFullFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else if (fullFragment instanceof ModuleBookListFragmentV5) {
                ModuleBookListFragmentV5 fregment = (ModuleBookListFragmentV5) fullFragment;
                fregment.onVolumeDown();
                return true;
            } else {
                Fragment contentFragment = getCurrentContentFragment();
                if (contentFragment instanceof MainPageFragmentV5) {
                    MainPageFragmentV5 fregment = (MainPageFragmentV5) contentFragment;
                    fregment.onVolumeDown();
                    return true;
                } else if (contentFragment instanceof BlogArticleFragment) {
                    BlogArticleFragment fregment = (BlogArticleFragment) contentFragment;
                    fregment.onVolumeDown();
                    return true;
                } else if (contentFragment instanceof AudioBookFragment) {
                    AudioBookFragment fregment = (AudioBookFragment) contentFragment;
                    fregment.onVolumeDown();
                    return true;
                } else if (contentFragment instanceof BookShelfFragment) {
                    BookShelfFragment fregment = (BookShelfFragment) contentFragment;
                    fregment.onVolumeDown();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the shared loading dialog; the flag counts only when the dialog is first created.
     */
    public void showLoadingView(final boolean pCancalable) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                if (mLoadingDialog == null) {
                    mLoadingDialog = new ProgressDialog(MainActivityV5.this);
                    mLoadingDialog.setMessage(getString(R.string.tips_dialog_loading));
                    mLoadingDialog.setCancelable(pCancalable);
                }
                mLoadingDialog.show();
            }
        });
        }
    }

    public void showLoadingView() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mLoadingDialog == null) {
                        mLoadingDialog = new ProgressDialog(MainActivityV5.this);
                        mLoadingDialog.setMessage(getString(R.string.tips_dialog_loading));
                        mLoadingDialog.setCancelable(false);
                    }
                    mLoadingDialog.show();
                }
            });
        }
    }

    public void closeLoadingView() {
        if (mHandler != null) {
            // Posts a dismiss only when the dialog is showing.
            if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.dismiss();
                    }
                });
            }
        }
    }

    @Subscribe
    public void onNotifyGetOMIAEventArticle(final RequestEventGetOMIAEventArticle event) {
        if (event.type == RequestEventGetOMIAEventArticle.EventType.SUCCESS) {
            if (event.extraParam.getEventId() == 1) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(() -> {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    String articleId = event.extraParam.getPair().first;
                    String articleType = event.extraParam.getPair().second;

                    String url = BookShelfLogic.getInstance().getOMIAEventArticleURL(userId, articleId, articleType);

                    String isVIP = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
                    String sessionKey = UserPreferencesManager.getInstance().getSessionId();

                    String urlParam = url.contains("?") ? "&sessionKey=" + sessionKey + "&order=" + isVIP : "?sessionKey=" + sessionKey + "&order=" + isVIP;

                    mHandler.post(() -> {
                        if (url.length() > 0) {
                            _openBlogReader(articleType, articleId, url + urlParam, BlogArticleFragment.ArticleIntent.OMIA);
                        }
                    });
                });
                executor.shutdown();
            } else if (event.extraParam.getEventId() == 2) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(() -> {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    String articleId = event.extraParam.getPair().first;
                    String articleType = event.extraParam.getPair().second;

                    String url = BookShelfLogic.getInstance().getOMIAEventArticleURL(userId, articleId, articleType);
                    do {
                        if ((url == null) || (url.length() <= 0)) {
                            break;
                        }

                        String isVIP = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
                        String sessionKey = UserPreferencesManager.getInstance().getSessionId();

                        String urlParam = url.contains("?") ? "&sessionKey=" + sessionKey + "&order=" + isVIP : "?sessionKey=" + sessionKey + "&order=" + isVIP;
                        mHandler.post(() -> _openBlogReader(articleType, articleId, url + urlParam, BlogArticleFragment.ArticleIntent.OMIA));
                    } while (false);
                });
                executor.shutdown();
            } else if (event.extraParam.getEventId() == 3) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(() -> {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    String articleId = event.extraParam.getPair().first;
                    String articleType = event.extraParam.getPair().second;

                    String url = BookShelfLogic.getInstance().getOMIAEventArticleURL(userId, articleId, articleType);
                    do {
                        if ((url == null) || (url.length() <= 0)) {
                            break;
                        }

                        String isVIP = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
                        String sessionKey = UserPreferencesManager.getInstance().getSessionId();

                        String urlParam = url.contains("?") ? "&sessionKey=" + sessionKey + "&order=" + isVIP : "?sessionKey=" + sessionKey + "&order=" + isVIP;
                        mHandler.post(() -> _openBlogReader(articleType, articleId, url + urlParam, BlogArticleFragment.ArticleIntent.OMIA));
                    } while (false);
                });
                executor.shutdown();
            }
        }
    }

    @Subscribe
    public void onNotifyReceiveOverProcessService(OverProcessServiceNotify event) {
        // Opens a recommend article sent over from the reader process.
        if (event != null) {
            if (event.processType == OverProcessService.OverProcessType.OPEN_RECOMMEND_ARTICLE
                    && event.articleType == BookLogic.BookSelfType.Recommend_Article.ordinal()) {
                final String userId = event.userId;
                final String articleId = event.articleId;
                final String bookId = event.bookId;
                final boolean isVipCollected = CollectArticleLogic.getInstance().isCollectArticleExist(userId, articleId, 1);
                mSelectedArticleId = articleId;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                        boolean isVipFree = CollectArticleLogic.getInstance().isVIPFree(getActivity(),articleId);
                        if(isVipFree){

                            // A collected article opens at once; otherwise the overlay shows while
                            // the book and then the article are fetched.
                            if(isVipCollected){
                                ga_recommend_action = getString(R.string.action_open);
                                ga_recommend_label = getString(R.string.label_recommend)+"_"+articleId;
                                HBApplication.setFirebaseLogEvent(ga_recommend_category, ga_recommend_action, ga_recommend_label, "");
                                ga_recommend_book_opened = articleId;
                                CollectArticleLogic.getInstance().openArticle(userId, articleId, 1, BookLogic.BookSelfType.From_Reader_Extension_Article, MainActivityV5.this, false);
                            } else {
                                // show loading view
                                showArticleLoadingView(articleId, userId, bookId, true, BookLogic.BookSelfType.From_Reader_Extension_Article);
                                // if book is not exist, start to get the book
                                boolean isBookExist = BookDBManager.getInst().isBookIdExist(bookId);
                                Boolean isStructureExist = false;
                                if(isBookExist){
                                    String bookDetailDescription = BookDBManager.getInst().getBookDetailDescription(bookId);
                                    String bookDetailLastModifiedTime = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);

                                    // The book counts as complete when its description and
                                    // modified time are non-empty and its structure exists.
                                    if(!(bookDetailDescription==null||bookDetailLastModifiedTime==null)){
                                        if(!("".equals(bookDetailDescription) || "".equals(bookDetailLastModifiedTime))){
                                            isStructureExist = BookLogic.getInstance().isHaveBookStructure(userId, bookId);

                                        }

                                    }


                                }

                                // An incomplete book is fetched first and tagged for feed open; a
                                // complete one starts collecting unless a collection is already
                                // running.
                                if(!isBookExist || !isStructureExist) {
                                    CombineIdforFeed = articleId + "_" + bookId;
                                    newArticleOpenBy = NEW_ARTICLE_OPEN.BY_READER_EXTEND;

                                    List<String> bookIdList = new ArrayList<String>();
                                    bookIdList.add(bookId);
                                    SyncDataLogic.getInstance().getSingleBookV5(articleId, bookIdList);
                                } else {
                                    if(UserPreferencesManager.getInstance().getCollectAcimationPlayed() != true) {
                                        UserPreferencesManager.getInstance().setCollectAcimationPlayed(true);
                                    }
                                    CombineIdforFeed = "";
                                    CombineIdforOpen = "";
                                    // Start collect this vip article
                                    if (!CollectArticleLogic.getInstance().isArticleCollecting(userId, articleId, 1)) {
                                        CollectArticleLogic.getInstance().startCollectVIPArticle(userId, articleId, BookLogic.BookSelfType.From_Reader_Extension_Article);
                                    }
                                }
                            }
                        }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Subscribe
    public void onNotifyReceiveGetArticleInfo(RequestEventGetArticleInfo result) {
        // Only handled while an article overlay exists; its arguments supply the ids.
        if (loadingFragment != null) {
            Bundle bundle = loadingFragment.getArguments();
            String articleId = bundle.getString("ARTICLE_ID");
            String userId = bundle.getString("USER_ID");
            String bookId = bundle.getString("BOOK_ID");
            if (result != null && result.mType == RequestEventGetArticleInfo.GetArticleInfoType.SUCCESS) {
                ServerRecommendArticles article = result.mRecommendArticles;
                // Without a book id, the first chapter's book is used.
                if (bookId == null || bookId.length() <= 0)
                    bookId = article.getChapters().get(0).getBookId();
                boolean isBookExist = BookDBManager.getInst().isBookIdExist(bookId);
                ((MainActivityV5) getActivity()).ga_category = getString(R.string.category_recommend);

                boolean isHaveBook = false;
                if (isBookExist) {
                    String description = BookDBManager.getInst().getBookDetailDescription(bookId);
                    String lastModifiedTime = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
                    isHaveBook = description != null && lastModifiedTime != null
                            && !"".equals(description) && !"".equals(lastModifiedTime)
                            && BookLogic.getInstance().isHaveBookStructure(userId, bookId);
                }

                // A complete book lets the article be collected now; a second request while
                // collecting shows a toast instead.
                if (isBookExist && isHaveBook) {
                    if (!UserPreferencesManager.getInstance().getCollectAcimationPlayed()) {
                        UserPreferencesManager.getInstance().setCollectAcimationPlayed(true);
                    }

                    CombineIdforFeed = "";
                    CombineIdforOpen = "";

                    if (CollectArticleLogic.getInstance().isArticleCollecting(userId, articleId, 1)) {
                        Toast.makeText(getActivity(), getString(R.string.slide_menu_bookshelf_collecting),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        CollectArticleLogic.getInstance().startCollectVIPArticle(userId,
                                articleId, BookLogic.BookSelfType.Recommend_Article);
                    }
                }

                // Otherwise the book is fetched and the article tagged for the article-fragment
                // path.
                if (!isBookExist || !isHaveBook) {
                    Toast.makeText(getActivity(), getString(R.string.slide_menu_bookshelf_collecting),
                            Toast.LENGTH_SHORT).show();

                    CombineIdforFeed = articleId + "_" + bookId;
                    newArticleOpenBy = NEW_ARTICLE_OPEN.BY_ARTICLEFRAGMENT;

                    // Fetch the book from the server.
                    List<String> bookIdList = new ArrayList<>();
                    bookIdList.add(bookId);
                    SyncDataLogic.getInstance().getSingleBookV5(articleId, bookIdList);
                }
            } else {
                // A failed lookup marks the overlay failed and cancels the book download.
                setArticleLoadingStatus(true);
                if (bookId!=null)
                    DownloadLogic.getInstance().cancelDownload(userId, bookId);
            }
        }
    }

    public void showEditView(BookShelfEditFragmentV5.BookShelfEditActionListener actionListener,
            BookShelfEditFragmentV5.EDIT_TARGET target) {
        // Ignored while already open; the fragment, and so its target, is kept from the first
        // call.
        if (mIsEditModeOn) {
            return;
        }
        if (mBookShelfEditFragment == null) {
            mBookShelfEditFragment = BookShelfEditFragmentV5.newInstance(target);
        }
        mFooterListLayout.setVisibility(View.VISIBLE);
        replaceFooterList(mBookShelfEditFragment, R.anim.main_bottom_in,
                R.anim.main_top_out);

        mBookShelfEditFragment.setBookShelfEditActionListener(actionListener);

        mIsEditModeOn = true;
    }


    public void closeEditView() {
        // Ignored unless the edit menu is open and still in the footer list container.
        if (!mIsEditModeOn) {
            return;
        }
        if (mBookShelfEditFragment == null) {
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "replace_footer_list_frame");
        if (fragment == null) {
            return;
        }

        FragmentTransaction fragTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragTransaction.remove(fragment);
        fragTransaction.commit();

        mFooterListLayout.setVisibility(View.GONE);

        ((BookShelfEditFragmentV5) fragment).setBookShelfEditActionListener(null);

        mIsEditModeOn = false;
    }

    public void showFilterView(BookShelfFilterFragmentV5.BookShelfFilterActionListener actionListener) {
        if (mIsFilterModeOn) {
            return;
        }
        if (mBookShelfFilterFragment == null) {
            mBookShelfFilterFragment = new BookShelfFilterFragmentV5();
        }
        mFooterListLayout.setVisibility(View.VISIBLE);
        replaceFooterList(mBookShelfFilterFragment, R.anim.main_bottom_in, R.anim.main_top_out);

        mBookShelfFilterFragment.setBookShelfFilterActionListener(actionListener);

        mIsFilterModeOn = true;
    }

    /**
     * Pad filter: padding keeps the panel below the header and tabs.
     */
    public void showFilterView(BookShelfFilterFragmentPadV5.BookShelfFilterActionListener actionListener) {
        if (mIsFilterModeOn) {
            return;
        }
        if (mBookShelfFilterPadFragment == null) {
            mBookShelfFilterPadFragment = new BookShelfFilterFragmentPadV5();
        }

        if (getCurrentContentFragment() instanceof BookShelfFragment) {
            int index = Integer.valueOf(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
            String categoryName = BookShelfLogic.getInstance().getBookShelfCategoryList().get(index).typeName;

            int headerLayoutHeight = (int) getResources().getDimension(R.dimen.main_header_layout_height);
            int recycleTabHeight = (int) getResources().getDimension(R.dimen.recycle_tab_height);
            int toolbarHeight = (int) getResources().getDimension(R.dimen.book_shelf_toolbar_height);
            // The downloaded category sits under the header, tabs and toolbar; subscribed sits
            // under the header and toolbar only.
            if (categoryName.equals(getString(R.string.bookshelf_type_downloaded))) {
                mFilterLayoutPad.setPadding(0, headerLayoutHeight + recycleTabHeight + toolbarHeight, 0, 0);
            } else if (categoryName.equals(getString(R.string.bookshelf_type_subscribe))) {
                mFilterLayoutPad.setPadding(0, headerLayoutHeight + toolbarHeight, 0, 0);
            }
        }

        mFilterLayoutPad.setVisibility(View.VISIBLE);
        replaceFilterList(mBookShelfFilterPadFragment);

        mBookShelfFilterPadFragment.setBookShelfFilterActionListener(actionListener);

        mIsFilterModeOn = true;
    }

    public void closeFilterView() {
        if (!mIsFilterModeOn) {
            return;
        }

        // E-ink devices configured as pads and phones use the footer panel; other pads use the
        // filter panel.
        if (StaticResource.IS_EINK_AS_PAD || !SystemManager.getInstance().isPad()) {
            if (mBookShelfFilterFragment == null) {
                return;
            }

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                    "replace_footer_list_frame");
            if (fragment == null) {
                return;
            }

            FragmentTransaction fragTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragTransaction.remove(fragment);
            fragTransaction.commit();

            mFooterListLayout.setVisibility(View.GONE);

            ((BookShelfFilterFragmentV5) fragment).setBookShelfFilterActionListener(null);

            mIsFilterModeOn = false;
        } else {
            if (mBookShelfFilterPadFragment == null) {
                return;
            }

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("replace_filter_list_frame");
            if (fragment == null) {
                return;
            }

            FragmentTransaction fragTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragTransaction.remove(fragment);
            fragTransaction.commit();

            mFilterLayoutPad.setVisibility(View.GONE);

            ((BookShelfFilterFragmentPadV5) fragment).setBookShelfFilterActionListener(null);

            mIsFilterModeOn = false;
        }

    }

    public boolean isEditModeOn() {
        return mIsEditModeOn;
    }

    public boolean isFilterModeOn() {
        return mIsFilterModeOn;
    }

    @Subscribe
    public void onShowOperationTips(final ShowOperationTipsEvent event) {
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showOperationTips(event.tipsType);
            }
        });
    }

    public void showImportBookComment() {
        // Shown only while the preference allows it and once at a time, 600 ms later.
        if (PersonalLogic.getInstance().getIsShowImportBookComment()) {
            if (mImportBookCommentFragment != null) {
                return;
            }
            mImportBookCommentFragment = new ImportBookCommentFragment();
            mImportBookCommentFragment
                    .setListener(new ImportBookCommentFragment.ImportBookCommentListener() {
                        @Override
                        public void onClickOkBtn() {
                            PersonalLogic.getInstance()
                                    .setIsShowImportBookComment(false);
                            getSupportFragmentManager().popBackStack();
                            mImportBookCommentFragment = null;
                        }

                        @Override
                        public void onClickNextBtn() {
                            PersonalLogic.getInstance()
                                    .setIsShowImportBookComment(true);
                            getSupportFragmentManager().popBackStack();
                            mImportBookCommentFragment = null;
                        }
                    });
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mImportBookCommentFragment != null) {
                        addFragment(mImportBookCommentFragment);
                    }
                }
            }, 600);
        }
    }

    /**
     * True when the book exists with a description, a modified time and a structure.
     */
    private boolean haveBookInfo(String bookId) {
        boolean haveBookExist = BookDBManager.getInst().isBookIdExist(bookId);
        if (haveBookExist) {
            String description = BookDBManager.getInst()
                    .getBookDetailDescription(bookId);
            String lastModifiedTime = BookDBManager.getInst()
                    .getBookDetailLastModifiedTime(bookId);
            String userId = SystemManager.getInstance().getCurrentUser();
            if (description != null && lastModifiedTime != null
                    && !"".equals(description) && !"".equals(lastModifiedTime)
                    && BookLogic.getInstance().isHaveBookStructure(userId, bookId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false without a mission token; otherwise sends the request and returns true.
     */
    private boolean getCompanyArData(String userId, String bookId) {
        UserPreferencesManager.MissionToken tk = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (tk == null) {
            return false;
        }

        GetCompanyArDataRequestParam param = new GetCompanyArDataRequestParam(
                tk.getX_CSRF_TOKEN(),
                tk.getX_AUTH_TOKEN(),
                bookId);

        SyncDataLogic.getInstance().getCompanyArData(param);
        return true;
    }

    @Subscribe
    public void onLogoutMissionAuthToken(RequestEventAuthTokenLogout auth) {
        // The token is cleared first so a new one is requested; the getting flag is set.
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        // Always clear mission-authtoken of current user in order to get new one
        UserPreferencesManager.getInstance().clearMissionAuthToken(userId);

        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam()
                .setUserId(userId)
                .setSessionKey(sessionId));
        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId, true);
    }

    @Subscribe
    public void onGetMissionAuthTokenDone(RequestEventGetMissionAuthToken auth) {
        if (auth.type == RequestEventGetMissionAuthToken.EventType.SUCCESS) {
            String userId = SystemManager.getInstance().getCurrentUser();
            UserPreferencesManager.MissionToken tk =
                    UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager
                            .getInstance().getCurrentUser());

            if (tk != null) {
                String authToken = tk.getX_AUTH_TOKEN();
                if (authToken != null && !authToken.equals("")) {
                    // Get home data.
                    ShePair packageName = BookShelfLogic.getInstance().getDefaultPackage();
                    String pName = packageName.first;
                    String tags = packageName.second;

                    // Decide whether to get new data based on left time on client side
                    long currentTime = System.currentTimeMillis();
                    long lastUpdateTime =
                            UserPreferencesManager.getInstance().getHomeDataLastUpdateTime(userId);
                    // Home data is refetched when never fetched or at least 600000 ms (10 minutes)
                    // old.
                    if ((lastUpdateTime == 0) || (currentTime - lastUpdateTime >= 600000L)) {
                        TokenOnlyParam param =
                                new TokenOnlyParam(userId, pName, tk.getX_CSRF_TOKEN(),
                                        tk.getX_AUTH_TOKEN());
                        SyncDataLogic.getInstance().GetHomeData(param, true);
                    }

                    // Get favorite data.
                    if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
                        GetFavoriteParam paramFav = new GetFavoriteParam(userId,
                                tk.getX_CSRF_TOKEN(), authToken);
                        SyncDataLogic.getInstance().getFavorite(paramFav);
                    }
                }
            }
            SyncDataLogic.getInstance().getAudioPkgCategoryV5(true);
            // Get mission-points
            SyncDataLogic.getInstance().syncMissionPointsV5();

            //Pull mission data from server.
            Fragment currentFragment = getCurrentContentFragment();
            // Missions are requested unless the mission page is already loading them.
            if (!(currentFragment instanceof MissionFragment)
                    || !((MissionFragment) currentFragment).isGettingMissionData) {
                SyncDataLogic.getInstance().sendMissionRequest(true);
            }
        }
    }

    @Subscribe
    public void onNotifyRequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory result) {
        if (result.type == RequestEventGetAudioPkgCategory.EventType.SUCCESS) {
            String userId = SystemManager.getInstance().getCurrentUser();
            ShePair packageName = BookShelfLogic.getInstance().getDefaultPackage();
            String pName = packageName.first;

            HashMap<String, android.util.Pair<String, Integer>> categoryList =
                    BookDBManager.getInst().getAudioCategoriesData(userId, pName);
            List<String> categories = new ArrayList<String>();
            long time = System.currentTimeMillis();
            // Stamps each category's fetch time, then requests all categories in one call.
            for (String key : categoryList.keySet()) {
                categories.add(key);
                UserPreferencesManager.getInstance()
                        .setPrefLastTimeGetAudio(userId, key, time);
            }
            SyncDataLogic.getInstance().getAudioBookListV5(categories, pName,
                    false, true);
        }
    }

    @Subscribe
    public void onGetMissionPointsDone(RequestEventGetMissionPoints result) {
        // On failure, guests have their points and expiry cleared; logged-in users keep theirs.
        if (result.type != RequestEventGetMissionPoints.EventType.SUCCESS) {
            //Check user login and only clear local data in not login case.
            if (!PersonalLogic.getInstance().isLogin()) {
                String userId = SystemManager.getInstance().getCurrentUser();
                UserPreferencesManager.getInstance().setMissionPoints(userId, 0);
                UserPreferencesManager.getInstance().setPrefMissionPointsExpirationDate(userId, 0L);
            }
        }
    }

    @Subscribe
    public void onAuthTokenAbnormal(RequestEventAuthMissionAbnormal auth) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();

        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam()
                .setUserId(userId)
                .setSessionKey(sessionId));
        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId, true);
    }

    public static void setRefreshing(final boolean isRefreshing) {
        // Posted; it only calls setRefreshing when starting or when a refresh is running, and
        // stopping re-applies the indicator offset.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (laySwipe != null) {
                    // We should retain the case of stop refreshing
                    if (isRefreshing || laySwipe.isRefreshing()) {
                        laySwipe.setRefreshing(isRefreshing);
                    }
                    // No need to do two times setProgressViewOffset!
                    if (!isRefreshing) {
                        laySwipe.setProgressViewOffset(false,
                                categoryHeight+headerHeight,
                                categoryHeight+headerHeight+ swipeHeight);
                    }

                }
            }
        });
        // The refresh timeout is removed at once, before the posted change runs.
        if (mStopRefreshingRunnable != null) {
            mHandler.removeCallbacks(mStopRefreshingRunnable);
            mStopRefreshingRunnable = null;
        }
    }

    public static void setRefreshEnable(boolean isEnable) {
        // This does nothing after setRefreshSwipeEnable(false); the flag starts out true.
        if (isRefreshSwipeEnable) {
            if (laySwipe != null) {
                laySwipe.setEnabled(isEnable);
            }
        }
    }

    /**
     * Sets whether the swipe refresh may be enabled by setRefreshEnable.
     */
    public static void setRefreshSwipeEnable(boolean isRefreshSwipeEnable) {
        MainActivityV5.isRefreshSwipeEnable = isRefreshSwipeEnable;
    }

    /**
     * Saves whether the swipe is enabled just before an overlay disables it.
     */
    public void setReSetSwipeEnable() {
        reSetSwipeEnable = (laySwipe != null && laySwipe.isEnabled());
    }


    private void restartFCMService() {
        // FLAG_ONE_SHOT lets the PendingIntent fire once, and FLAG_IMMUTABLE is required on recent
        // versions.
        Intent intent = new Intent(getApplicationContext(), MyFcmListenerService.class);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, 5000L, pendingIntent);
    }


    /**
     * Open Blog Reader
     */
    public void openBlogReader(int iBlogArticleId, String strTitle) {
        _openBlogReader("" + iBlogArticleId, strTitle);
    }

    /**
     * Builds the article URL from its id.
     */
    public void openBlogReader(int iBlogArticleId) {
        String url = "https://app.blog.reader.example/?p=" + iBlogArticleId;
        _openBlogReader("" + iBlogArticleId, url);
    }

    public void _openBlogReader(String articleId, String url) {
        _openBlogReader(articleId, "", url, BlogArticleFragment.ArticleIntent.BLOG);
    }

    /**
     * The second argument reaches _openOmiaArticleReader as the article id.
     */
    public void openOmiaArticleReader(String id, String url) {
        _openOmiaArticleReader(id, url);
    }
    public void _openBlogReader(final String Id,final String EventId,final String url,BlogArticleFragment.ArticleIntent articleIntent){
        // Logged-in users pause the audio and open the reader; guests are moved to the blog page
        // instead.
        if (PersonalLogic.getInstance().isLogin()) {
            if (playerManager != null && playerManager.isRunning()) {
                BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
            }
            SyncDataLogic.getInstance().openBlogReader(getActivity(), Id, EventId, url, true ,articleIntent);
        } else {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mHeaderFragment != null) {
                            mHeaderFragment.hideMissionRecordBtn();
                        }
                        int currentIndex = -1;
                        if (mFooterFragment != null) {
                            currentIndex = mFooterFragment.getCurrentPosition();
                            mFooterFragment.setCurrentPosition(5);
                            mFooterFragment.refreshBtn(5);
                        }
                        changeShelf(currentIndex, 5,null,null);
                    }
                });
            }
        }
    }

    public void _openOmiaArticleReader(String eventId,String articleId) {
        String USER_ID = SystemManager.getInstance().getCurrentUser();
        String url = BookShelfLogic.getInstance().getOMIAEventArticleURL(USER_ID, eventId, articleId);
        String isPaidUser = (PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser())) ? "true": "false";
        String SESSION_KEY = UserPreferencesManager.getInstance().getSessionId();
        String query;
        // Appends the session key and paid flag after '?' or '&'; without a stored URL it is
        // requested with event id 3.
        if (url.contains("?")) {
            query = "&sessionKey="+SESSION_KEY+"&order="+isPaidUser;
        }else{
            query = "?sessionKey="+SESSION_KEY+"&order="+isPaidUser;
        }
        if (url.length() > 0) {
            _openBlogReader(articleId, eventId, url + query, BlogArticleFragment.ArticleIntent.OMIA);
        } else {
            // No article URL known yet: request it from the server.
            boolean isPaidUser2 = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
            GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam mOMIAEventArticleExtraParam = new GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam
                    (3, new android.util.Pair<String, String>(eventId, articleId));

            GetOMIAEventArticleRequestParam param = new GetOMIAEventArticleRequestParam(SESSION_KEY, USER_ID,isPaidUser2,mOMIAEventArticleExtraParam);
            SyncDataLogic.getInstance().getOMIAEventArticle(param);
        }
    }

    public void openSpecialBlogReader(int aID,String qrCodeTextSplit) {
        _openSpecialBlogReader(aID+"",qrCodeTextSplit);
    }

    public void openSpecialBlogReader(int ID) {
        String url = "https://app.blog.ebook-store.example/?p=" + ID +"&specialevent=" + "VIP";
        _openSpecialBlogReader(ID+"", url);

    }

    /**
     * Pauses the audio before opening the special article.
     */
    private void _openSpecialBlogReader(String articleRID,String url) {
        if (playerManager != null && playerManager.isRunning()) {
            BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
        }
        SyncDataLogic.getInstance().openBlogReader(getActivity(), articleRID, url, false);
    }



    @Subscribe
    public void onNotifyOpenBlogReader(final RequestEventOpenBlogReader event) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    openBlogReader(event.getBlogId());
                }
            });
        }
    }

    @Subscribe
    public void onNotifyExperienceCountDown(RequestEventNotifyExperienceCountDown event) {
        doExperienceCountDown();
    }

    private void doExperienceCountDown() {
        // Any earlier countdown is interrupted and dropped before a new one starts.
        if (mExperienceCountDownThread != null) {
            if (!mExperienceCountDownThread.isInterrupted()) {
                mExperienceCountDownThread.interrupt();
            }
            mExperienceCountDownThread = null;
        }
        if (mExperienceCountDownThread==null) {
            mExperienceCountDownThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs while logged in on the experience account; subtracts 60 from the saved
                    // seconds each minute: "180" becomes "120", "60" and then "0".
                    while(canNext()) {
                        String countDownStr = UserPreferencesManager.getInstance().getExperienceCountDown();
                        if (countDownStr.length() != 0 && Integer .parseInt(countDownStr) > 0) {
                            int count = Integer .parseInt(countDownStr);
                            count -= 60;
                            try {
                                Thread.sleep(60000);
                                UserPreferencesManager.getInstance().setExperienceCountDown(count+"");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // Experience time is used up: stop playback and tell the user.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (playerManager != null && playerManager.isRunning()) {
                                    playerManager.stopPlayer();
                                }
                                ResultCodeReciver.showExperienceDoneDialog(MainActivityV5.this);
                            }
                        });
                        mExperienceCountDownThread = null;
                        return;
                    }
                    mExperienceCountDownThread = null;
                }
                private boolean canNext(){
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    if (!PersonalLogic.getInstance().isLogin()) {
                        return false;
                    }

                    if (!PersonalLogic.getInstance().isExperience()) {
                        return false;
                    }

                    return true;
                }
            });
            mExperienceCountDownThread.start();
        }
    }
    public boolean removeAllFragmentsFromBackStack() {
        try{
            FragmentManager fm = getSupportFragmentManager();
            // Pops every back stack entry; the pop runs asynchronously.
            if(fm.getFragments().size() == 0){
                return true;
            }
            fm.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public void removeAllCustomDialogs() {
        // Dismisses the one custom dialog the application keeps.
        CustomAlertDialogBuilder dialog = HBApplication.getInstance().getDialogRef();
        if(dialog != null){
            dialog.dismiss();
        }
    }

    public void removeAllDialogFragments() {
        // Dialog fragments close themselves when they receive this event.
        BusProvider.getInstance().post(new NotifyDismissAllDialogFragmentEvent());
    }
    /**
     * Stacks the player with the package id; the weak reference is set before the commit.
     */
    public void showAudioPlayer(String packageId) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();

        Bundle bundle = new Bundle();
        bundle.putString("PackageId", packageId);
        fragment.setArguments(bundle);
        mAudioPlayerFragment = new WeakReference<>(fragment);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.main_full_layout, fragment);
        ft.addToBackStack(null);
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }
    public void showAudioTrackText() {
        mAudioTrackTextFragment = new WeakReference<>(new AudioTrackTextFragment());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.main_full_layout, mAudioTrackTextFragment.get());
        ft.addToBackStack(null);
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    public void showAudioAlbum(String packageId, String category, String productId) {
        AudioAlbumFragment mAudioAlbumFragment = new AudioAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Category", category);
        bundle.putString("ProductId", productId);
        mAudioAlbumFragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.main_full_layout, mAudioAlbumFragment);
        ft.addToBackStack(null);
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Keeps one poll loop: a pending poll is removed before the next is sent 500 ms later.
     */
    public void startUpdateAudioPlayStatus() {
        mHandler.removeMessages(MSG_UPDATE_AUDIO_PLAY_STATUS);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_AUDIO_PLAY_STATUS, 500);
    }

    @Subscribe
    public void onNotifyShowAudioPlayerEvent(final NotifyShowAudioPlayerEvent event) {
        // After 500 ms, the player opens only when playback runs and no player fragment exists.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playerManager != null && playerManager.isRunning() && !isAudioPlayerFragmentExist()) {
                    showAudioPlayer(event.packageId);
                }
            }
        }, 500);
    }

    @Subscribe
    public void onNotifyShowAudioTrackTextEvent(final NotifyShowAudioTrackTextEvent event) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAudioTrackTextFragmentExist()) {
                    showAudioTrackText();
                }
            }
        }, 500);
    }

    @Subscribe
    public void onNotifyShowAudioAlbumEvent(final NotifyShowAudioAlbumEvent event) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAudioAlbumFragmentExist()) {
                    showAudioAlbum(event.packageId, event.categoryId, event.productId);
                }
            }
        }, 500);
    }

    /**
     * Scans the fragment manager's fragments for an album screen.
     */
    private boolean isAudioAlbumFragmentExist() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof AudioAlbumFragment) {
                return true;
            }
        }
        return false;
    }

    private boolean isAudioPlayerFragmentExist() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof AudioPlayerFragment) {
                return true;
            }
        }
        return false;
    }

    private boolean isAudioTrackTextFragmentExist() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof AudioTrackTextFragment) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission granted: location updates start and the request code picks the follow-up;
        // otherwise super handles it.
        if(SystemManager.isAllPermissionGranted(grantResults)){
            LocationUtil.getInstance().startLocationService(this);
            if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_DEFAULT) {
                LocationUtil.getInstance().showLocation();
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSBUTTON) {
                // Shows the spinner for two seconds before the LBS login.
                rotateLoading.start();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rotateLoading.stop();
                        BookShelfLogic.getInstance().doLBSLogin(MainActivityV5.this,"");
                    }
                },2000);
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSQRCODE) {
                rotateLoading.start();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rotateLoading.stop();
                        BookShelfLogic.getInstance().doLBSLogin(MainActivityV5.this,qrcodeFromWeb);
                    }
                },2000);
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_EDUBUTTON) {
                rotateLoading.start();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rotateLoading.stop();
                        BookShelfLogic.getInstance().doLBSLogin(MainActivityV5.this,"");
                    }
                },2000);
            } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_WORLD_BOOK_DAY) {
                LocationUtil.getInstance().peekLocation(this);
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Subscribe
    public void onNotifyGPSLocationDoneEvent(final NotifyGPSLocationDoneEvent event) {

        // Sends the location only with a mission token that has a non-empty auth header.
        if (event.getLocation() != null) {
            String USER_ID = SystemManager.getInstance().getCurrentUser();
            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(USER_ID);
            if (token != null && token.getX_AUTH_TOKEN() != null && token.getX_AUTH_TOKEN().length() != 0) {
                Location currentLocation = event.getLocation();
                WorldBookDayUserLocationParam param = new WorldBookDayUserLocationParam(token.getX_AUTH_TOKEN(), currentLocation.getLatitude(), currentLocation.getLongitude());
                SyncDataLogic.getInstance().sendWorldBookDayUserLocation(param);
            }
        }
    }

    @Subscribe
    public void onNotifyCouponExchangeFinish(final CouponExchangeFinishEvent event) {
        // A successful exchange opens the cloud page; the book list syncs after 2 s when needed.
        if (event.isSuccess) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int currentIndex = -1;
                        if(mFooterFragment!=null) {
                            currentIndex = mFooterFragment.getCurrentPosition();
                            mFooterFragment.setCurrentPosition(1);
                            mFooterFragment.refreshBtn(1);
                        }
                        changeShelf(currentIndex, 1,null,null);
                    }
                });
            }
            if (event.isUpdateNeeded) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SyncDataLogic.getInstance().syncBookList(getActivity(),false);
                    }
                }, 2000);
            }
        }
    }
    public Intent getMissionIntent() {
        return missionIntent;
    }

    public void setMissionIntent(Intent missionIntent) {
        this.missionIntent = missionIntent;
    }

    @Subscribe
    public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent event) {
        // ENDED removes the notification; after an error stop a dialog follows one second later.
        if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED) {
            cancelAudioNotification();
            if (event.isErrorStopped) {
                if (mHandler != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                            dialogFragment.setTitle(getString(R.string.audio_player_error_stop_message));
                            dialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogFragment.dismiss();
                                }
                            });
                            dialogFragment.setRightButton(getString(R.string.reader_button_ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogFragment.dismiss();
                                }
                            });
                            dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
                            BusProvider.getInstance().post(new NotifyAlbumPageResumeEvent());
                        }
                    }, 1000);
                }
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    if(mFooterFragment!=null && mFooterFragment.isAdded()) {
                        mFooterFragment.refreshAudioTabButton();
                    }
                }
            });
        } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.CHANGED) {
            // CHANGED rebuilds the notification for the play state, or removes it when the player
            // stopped.
            if (playerManager != null) {
                if (playerManager.isRunning()) {
                    String action = playerManager.isPlaying() ? "action_audio_book_pause" : "action_audio_book_play";
                    buildAudioNotification(action);
                } else {
                    cancelAudioNotification();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mFooterFragment!=null && mFooterFragment.isAdded()) {
                            mFooterFragment.refreshAudioTabButton();
                        }
                    }
                });
            }
        } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START) {
            // START loads the cover; DownloadImageTask builds the notification afterwards.
            if (playerManager != null) {
                loadNotificationLargeIcon();
            }
        }
    }

    @Subscribe
    public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent event) {
        if (playerManager != null) {
            if (playerManager.isRunning()) {
                String action = playerManager.isPlaying()? "action_audio_book_pause":"action_audio_book_play";
                buildAudioNotification(action);
            } else {
                cancelAudioNotification();
            }
        }
    }

    @Subscribe
    public void onNotifyPauseAudioPlayerByReaderEvent(NotifyPauseAudioPlayerByReaderEvent event) {
        // Pauses without notifying and removes the notification.
        if (playerManager!=null&& playerManager.isRunning()) {
            playerManager.PauseWithoutNotify();
        }
        cancelAudioNotification();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mFooterFragment!=null && mFooterFragment.isAdded()) {
                    mFooterFragment.refreshAudioTabButton();
                }
            }
        });

    }

    @Subscribe public void onNotifyARShowLBSUserLoginDlgEvent(ARShowLBSUserLoginDlgEvent event) {
        mHandler.postDelayed(()->{
            BookLogic.getInstance().showExperienceLimitDlg(getActivity(),getResources().getString(R.string.experience_dialog_limit_msg_1));
        },1000L);
    }

    @Subscribe public void onLBSLoginSuccessEvent(LBSLoginSuccessEvent event) {
        // Prefixes the app's custom scheme to the redirect and opens it.
        String tpuRedriectUri = event.getTpuRedriectUri();
        if(tpuRedriectUri != null && tpuRedriectUri.length() > 0) {
            tpuRedriectUri = "hamibook://" + tpuRedriectUri;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tpuRedriectUri));
            startActivity(intent);
        }
    }

    private void sendUserAudioDownloadLog() {
        AudioInfo audioInfo = getCurrentAudioInfo();
        if(audioInfo != null) {
            String product_id = String.valueOf(audioInfo.product_id);
            ShePair defalutPkg = BookShelfLogic.getInstance().getDefaultPackage();
            String userId = SystemManager.getInstance().getCurrentUser();
            String sn = UserPreferencesManager.getInstance().getSessionId();
            Cursor packageCursor = BookDBManager.getInst().getUserAllPackageOnId(userId);
            // Example: packages P1 and P2 give "&rent=P1,P2"; none gives "&rent=free".
            String package_id = "&rent=free";
            if(packageCursor != null) {
                if(packageCursor.getCount() > 0){
                    packageCursor.moveToFirst();
                    package_id = "&rent=";
                    for(int i = 0; i < packageCursor.getCount(); i++) {
                        String pkg = packageCursor.getString(packageCursor.getColumnIndex("packageId"));
                        if(pkg != null && !"".equals(pkg)) {
                            if(i == packageCursor.getCount() - 1) package_id += pkg;
                            else package_id += (pkg + ",");
                        }
                        packageCursor.moveToNext();
                    }
                }
                packageCursor.close();
            }
            SyncDataLogic.getInstance().sendUserAudioDownloadLogV5(product_id, sn, defalutPkg.first, package_id, 0);
        }
    }

    @Subscribe public void onNotifyRefreshHomeModuleEvent(NotifyRefreshHomeModuleEvent event) {
        // After 500 ms the home page reloads if showing.
        mHandler.postDelayed(() -> {
            Fragment currentFM = getCurrentContentFragment();
            if (currentFM instanceof MainPageFragmentV5) {
                ((MainPageFragmentV5) currentFM).refresh();
            }
        }, 500L);
    }

    private PendingIntent generateAction(String action) {
        final Intent intent = new Intent();
        intent.setAction(action);
        // Intents differing only in action are separate PendingIntents, so play and pause can
        // share request code 1.
        return PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("###", "onConfigurationChanged newConfig screenWidthDp = " + newConfig.screenWidthDp + " screenHeightDp = " +newConfig.screenHeightDp);
        Configuration config= getResources().getConfiguration();
        Log.d("###", "MainActivityV5 onCreate Configuration screenWidthDp = " + config.screenWidthDp + " screenHeightDp = " + config.screenHeightDp);

        // 檢測實體鍵盤的狀態：推出或者合上
        if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
            Log.d("###", "newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO");
        }else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES){
            Log.d("###", "newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES");
        }
    }

    private boolean isMainPageEditMenuOn() {
        boolean isMainPageEditMenuOn = false;

        Fragment currentFM = getCurrentContentFragment();
        if(currentFM instanceof MainPageFragmentV5) {
            isMainPageEditMenuOn = ((MainPageFragmentV5)currentFM).isMainPageEditMenuOn();
        }

        return isMainPageEditMenuOn;
    }

    private void closeMainPageEditMenu() {
        Fragment currentFM = getCurrentContentFragment();
        if(currentFM instanceof MainPageFragmentV5) {
            ((MainPageFragmentV5)currentFM).hideMainPageEditMenu();
        }
    }

    public RotateLoading getRotateLoading() {
        return rotateLoading;
    }

    /**
     * LATEST stores "88888888", TOP10 "top10" and any other type "omia01", then opens the blog
     * page.
     */
    @Subscribe public void onNotifyChangeShelfToBlogEvent(NotifyChangeShelfToBlogEvent event) {
        mHandler.post(()->{
            boolean isLatest = event.blogType == NotifyChangeShelfToBlogEvent.BLOG_TYPE.LATEST;
            boolean isTop10 = event.blogType == NotifyChangeShelfToBlogEvent.BLOG_TYPE.TOP10;
            if (isLatest) {
                UserPreferencesManager.getInstance().setBlogCategoryLastSelected("88888888");
            } else if (isTop10) {
                UserPreferencesManager.getInstance().setBlogCategoryLastSelected("top10");
            } else {
                UserPreferencesManager.getInstance().setBlogCategoryLastSelected("omia01");
            }
            mFooterFragment.setCurrentPosition(5);
            mFooterFragment.refreshBtn(5);
            changeShelf(-1, 5, null, null);
        });
    }

    /**
     * An lbs link: its QR code is kept for the location permission's answer and starts the LBS login, as
     * the settings' LBS button does; an otp link starts the TPU login with its account and return address.
     */
    private void serverLBSLogin(String url, Bundle bundle) {
        LogUtil.i(TAG, url + ", 有lbs bundle");
        // An otp bundle starts a TPU login; otherwise the QR code is kept and an LBS login starts.
        if (bundle.getString("otp") != null) {
            BookShelfLogic.getInstance().doTpuLogin(this, bundle.getString("otp"), bundle.getString("tp_account"),
                    bundle.getString("redirect_uri"));
        } else {
            qrcodeFromWeb = bundle.getString("qrcode", "");
            BookShelfLogic.getInstance().performLBSLogin(this, qrcodeFromWeb);
        }
    }

    @Subscribe public void onLoginDone(RequestEventPostLoginDone event) {
        // Result 0 runs the family check after 2 s on the main thread.
        if (event.getRequestResultCode() == 0) {
            mHandler.postDelayed(() -> mFamilyCheckTimerTask.run(), 2000L);
        }
    }

    public boolean isMyForegroundServiceRunning() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager != null) {
            // Looks for MyForegroundService among running services by class name.
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equalsIgnoreCase(MyForegroundService.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each module event stacks its full-screen page with the slide animations.
     */
    @Subscribe public void onNotifyShowLimitEvent(NotifyShowLimitEvent event) {
        mHandler.post(() -> {
            ModuleLimitFullFragmentV5 content = ModuleLimitFullFragmentV5.newInstance();
            addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        });
    }

    @Subscribe public void onNotifyShowFollowedEvent(NotifyShowFollowedEvent event) {
        mHandler.post(() -> {
            ModuleFollowedFullFragmentV5 content = ModuleFollowedFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs);
            addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        });
    }

    @Subscribe public void onNotifyShowReadUsualEvent(NotifyShowReadUsualEvent event) {
        mHandler.post(() -> {
            ModuleReadUsualFullFragmentV5 content = ModuleReadUsualFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs);
            addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        });
    }

    @Subscribe public void onNotifyShowPopularEvent(NotifyShowPopularEvent event) {
        mHandler.post(() -> {
            ModulePopularFullFragmentV5 content = ModulePopularFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs);
            addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        });
    }

    @Subscribe public void onNotifyShowNewArrivalEvent(NotifyShowNewArrivalEvent event) {
        mHandler.post(() -> {
            ModuleNewArrivalFullFragmentV5 content = ModuleNewArrivalFullFragmentV5.newInstance(event.hasBooks, event.hasAudios, event.hasBlogs);
            addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        });
    }

    @Subscribe public void onNotifyShowCommonFullEvent(NotifyShowCommonFullEvent event) {
        mHandler.post(() -> {
            ModuleCommonFullFragmentV5 content = ModuleCommonFullFragmentV5.newInstance(event.name, event.cat_id, event.hasBooks, event.hasAudios, event.hasBlogs);
            addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
        });
    }

    /**
     * Shows the playing book and track under the foreground service's notification id, with one
     * button: icon and clickIntent are the pause or play action of buildAudioNotification(String).
     */
    private void buildAudioNotification(int icon, PendingIntent clickIntent) {
        AudioInfo info = getCurrentAudioInfo();
        // The settings' audio bar switch (NotifyManagementFragment) turned off shows none.
        if (info == null || playerManager == null || !UserPreferencesManager.getInstance().getIsNotifyAudioStatusbar()) {
            return;
        }
        // An out-of-range index gives an empty track name.
        int index = playerManager.getCurIndex();
        String track = (index >= 0 && index < info.trackInfos.size()) ? info.trackInfos.get(index).name : "";
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // The channel MyForegroundService creates; the first notification may come before it runs.
        manager.createNotificationChannel(new NotificationChannel("audio_book", "audio book player control", NotificationManager.IMPORTANCE_HIGH));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_book")
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_icon)
                .setLargeIcon(mCoverBitmap)
                .setContentTitle(info.product_name)
                .setContentText(track)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(icon, getString(icon == R.drawable.audio_pause ? R.string.audio_notification_pause : R.string.audio_notification_play), clickIntent);
        // Reposting under the same id replaces the notification.
        manager.notify(ID_NOTIFICATION_FOR_AUDIOBOOK_STATUSBAR, builder.build());
    }

    /**
     * action is the broadcast the notification's button sends to MainBroadCastObserver:
     * action_audio_book_pause while playing, action_audio_book_play while paused.
     */
    protected void buildAudioNotification(String action) {
        // The pause action shows the pause icon; any other action the play icon.
        boolean pause = ACTION_AUDIO_BOOK_PAUSE.equals(action);
        buildAudioNotification(pause ? R.drawable.audio_pause : R.drawable.audio_play, generateAction(action));
    }

    /** DownloadImageTask keeps the album's cover for the notification and then builds it. */
    private void loadNotificationLargeIcon() {
        // Without an album there is nothing to show.
        AudioInfo info = getCurrentAudioInfo();
        if (info != null) {
            new DownloadImageTask(this).execute(info.cover_path);
        }
    }

    protected void cancelAudioNotification() {
        NotificationManagerCompat.from(this).cancel(ID_NOTIFICATION_FOR_AUDIOBOOK_STATUSBAR);
    }

    public void checkIsLogin() {}

    @Subscribe public void onSelectedCategory(SelectedCategoryEvent event) {
        // Only cloud categories are handled; package "0" is logged as purchased books.
        if (event != null && event.category_type == ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD) {
            final ShePair pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
            final String categoryId = event.categoryId;
            final String categoryName = event.extra;
            String cxt = pkg.first.equals("0") ? "購買的書/全部分類": pkg.first + "/全部分類";
            BookLogManager.getInstance().saveLogNewHomeClickEvent(cxt, categoryId, "");
            if (pkg.first.equals("0")) {
                ga_category = "購買的書_全部分類";
            } else {
                ga_category = "書單_" + pkg.first + "_全部分類";
            }
            ga_action = getString(R.string.action_open);
            ga_label = "分類_" + categoryId;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
            mHandler.post(() -> {
                // 18+ categories need the password if one is set, else a one-time age
                // confirmation; others open directly.
                boolean is18X = BookDBManager.is18xCategoryOrIsbn(categoryId);
                if (!is18X) {
                    UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, categoryId);
                    ModuleBookListFragmentV5 content = ModuleBookListFragmentV5.newInstance(pkg.first, categoryId, categoryName);
                    addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                } else {
                    String password18 = UserPreferencesManager.getInstance().get18ProtectMiMa();
                    if (password18.length() > 0) {
                        final KollectDialogFragment passwordFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                        passwordDialog = passwordFragment;
                        passwordFragment.setTitle(getString(R.string.check_18x_password_dlg_title));
                        final LayoutInflater mLInflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View subview = mLInflater.inflate(R.layout.subview_input_password_v5, null, false);
                        final EditText edPass = (EditText) subview.findViewById(R.id.ed_pass_for_check);
                        final TextView txMsg = (TextView) subview.findViewById(R.id.tx_checkpass_err_message);
                        final Button button = (Button) subview.findViewById(R.id.btn_get_focus);

                        edPass.setOnFocusChangeListener((v, hasFocus) -> {
                            if (hasFocus) {
                                if (txMsg.getVisibility() == View.VISIBLE) {
                                    txMsg.setVisibility(View.INVISIBLE);
                                    edPass.setTextColor(Color.parseColor("#333333"));
                                }
                            }
                        });

                        edPass.addTextChangedListener(new TextWatcher() {
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                if (edPass.getText().length() > 0) {
                                    txMsg.setVisibility(View.INVISIBLE);
                                    edPass.setTextColor(Color.parseColor("#333333"));
                                }
                            }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            public void afterTextChanged(Editable s) {}
                        });

                        passwordFragment.setView(subview);
                        passwordFragment.setLeftButton(getString(R.string.reader_button_no), n -> {
                            passwordFragment.dismiss();
                            passwordDialog = null;

                        });
                        passwordFragment.setRightButton(getString(R.string.reader_button_ok), y -> {
                            edPass.clearFocus();
                            button.setFocusable(true);
                            button.requestFocusFromTouch();
                            String password = edPass.getText().toString();
                            if (password.length() == 0) return;
                            // A matching password opens the list; a wrong one turns the text red
                            // and shows the error.
                            if (password.equals(UserPreferencesManager.getInstance().get18ProtectMiMa())) {
                                passwordFragment.dismiss();
                                passwordDialog = null;
                                UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, categoryId);
                                ModuleBookListFragmentV5 content = ModuleBookListFragmentV5.newInstance(pkg.first, categoryId, categoryName);
                                addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                            } else {
                                edPass.setTextColor(Color.parseColor("#B01D00"));
                                txMsg.setVisibility(View.VISIBLE);
                            }
                        });
                        passwordFragment.setCancelable(false);
                        passwordFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
                    } else if (!UserPreferencesManager.getInstance().get18Alert()) {
                        CustomAlertDialogBuilder customAlertDialogBuilder = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog, getString(R.string.kbook_alert) + "\n\n" + getResources().getString(R.string.is_18_alert), getResources().getString(R.string.no_18), getResources().getString(R.string.is_18), new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                            @Override
                            public void onLeftBtnOnClick() {
                                UserPreferencesManager.getInstance().is18Alert(false);
                                check18XDialog = null;
                            }

                            @Override
                            public void onRightBtnOnClick() {
                                UserPreferencesManager.getInstance().is18Alert(true);
                                check18XDialog = null;
                                UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, categoryId);
                                ModuleBookListFragmentV5 content = ModuleBookListFragmentV5.newInstance(pkg.first, categoryId, categoryName);
                                addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                            }
                        });
                        customAlertDialogBuilder.setCancelable(false);
                        check18XDialog = customAlertDialogBuilder;
                        check18XDialog.show();
                    } else {
                        UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, categoryId);
                        ModuleBookListFragmentV5 content = ModuleBookListFragmentV5.newInstance(pkg.first, categoryId, categoryName);
                        addFragment(content, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                    }
                }
            });
        }
    }

    public boolean isNewHomeVisibled() {
        // True on the cloud page with no full-screen fragment stacked.
        boolean isVisible = UserPreferencesManager.getInstance().getUserLastShelfPosition() == 1
                && getSupportFragmentManager().findFragmentByTag("add_full_content_frame") == null;
        return isVisible;
    }

    private void checkIfExpired() {
        // Shows the renewal dialog once per lapse: 1 is stored while the package is active and 2
        // after the dialog, so renewing resets it.
        if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
            String userAccount = SystemManager.getInstance().getCurrentUser();
            boolean isFlatRate = BookLogic.getInstance().isAvailablePKG(userAccount, "PKG_10001");
            int IsConfirmRenewContact = UserPreferencesManager.getInstance().getPrefIsConfirmRenewContact(userAccount);
            if (isFlatRate) {
                if (IsConfirmRenewContact != 1) {
                    UserPreferencesManager.getInstance().setPrefIsConfirmRenewContact(userAccount, 1);
                }
            } else if (IsConfirmRenewContact != 2) {
                if (PersonalLogic.getInstance().hasDefaultPKG()) {
                    UserPreferencesManager.getInstance().saveUserLastSelectedPkg("PKG_10001", "月讀包全部書刊");
                }
                KollectDialogFragment showPackageExpiredDialog = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                showPackageExpiredDialog.setCancelable(true);
                showPackageExpiredDialog.setTitle("提醒您，您的月讀包服務已終止，請前往書城官網續租，或按「取消」使用書城其他服務。");
                showPackageExpiredDialog.setLeftButton("取消", view -> showPackageExpiredDialog.dismiss());
                showPackageExpiredDialog.setRightButton("前往續租", view -> {
                    showPackageExpiredDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bookstore.example/Homes/monthly"));
                    startActivity(intent);
                });
                showPackageExpiredDialog.show(getSupportFragmentManager(), "KollectDialogFragment");
                UserPreferencesManager.getInstance().setPrefIsConfirmRenewContact(userAccount, 2);
            }
        }
    }

    public boolean isMainPageAPIUnLock() {
        boolean isMainPageAPIUnLock = false;

        Fragment currentFM = getCurrentContentFragment();
        if(currentFM instanceof MainPageFragmentV5) {
            isMainPageAPIUnLock = !((MainPageFragmentV5)currentFM).apiTimeLock.isLocked();
        }

        return isMainPageAPIUnLock;
    }

    public boolean isMainPageAPILock() {
        boolean isMainPageAPILock = false;

        Fragment currentFM = getCurrentContentFragment();
        if(currentFM instanceof MainPageFragmentV5) {
            isMainPageAPILock = ((MainPageFragmentV5)currentFM).apiTimeLock.isLocked();
        }

        return isMainPageAPILock;
    }

    public void setMainPageAPIUnLock() {
        Fragment currentFM = getCurrentContentFragment();
        if(currentFM instanceof MainPageFragmentV5) {
            ((MainPageFragmentV5)currentFM).setApiUnlocked();
        }
    }

    public void setMainPageAPILock() {
        Fragment currentFM = getCurrentContentFragment();
        if(currentFM instanceof MainPageFragmentV5) {
            ((MainPageFragmentV5)currentFM).setApiLocked();
        }
    }

    @Subscribe public void onNotifyServerAPIError(NotifyServerAPIErrorEvent event) {
        mHandler.post(() -> {
            Toast.makeText(this, getString(R.string.booklist_api_error_toast), Toast.LENGTH_LONG).show();
        });
    }

    private boolean show423ContestQuestionnaire() {
        return false;
    }

	/**
	 * Static with a weak reference, so a queued message does not keep a destroyed activity.
	 */
	protected static class H extends Handler {

        private final WeakReference<MainActivityV5> mActivity;

        public H(MainActivityV5 mainActivity) {
            mActivity = new WeakReference<MainActivityV5>(mainActivity);
        }

		@Override
		public void handleMessage(android.os.Message message) {
            final MainActivityV5 activity = mActivity.get();
            if (activity != null) {
            	// Polls the player: READY or BUFFERING push progress and reschedule in 500 ms;
            	// ENDED clears the saved album and stops polling.
            	if (message.what == MSG_UPDATE_AUDIO_PLAY_STATUS) {
            		if(playerManager != null && playerManager.isPlayerExist()){
            			final int state = playerManager.getPlaybackState();
            			switch (state) {
	            			case Player.STATE_ENDED:
	                            // 音频播完
	                        	playerManager.stayAwake(false);
	                        	activity.setAudioInfo(null);
	                        	BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED));
	                        	String userId_ = SystemManager.getInstance().getCurrentUser();
		    			        UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(userId_, -1);
		    			        UserPreferencesManager.getInstance().setAudioBookLastPlayTime(userId_, 0l);
	                            break;
	                        case Player.STATE_READY:
	                        case Player.STATE_BUFFERING:
                        		long duration = playerManager.getDuration();
                        		long currentPosition = playerManager.getCurrentPosition();
                        		if (duration > 0){
                        			// update the audio player fragment
                        			if (activity.mAudioPlayerFragment != null && activity.mAudioPlayerFragment.get() != null) {
	                        			// Updates the range only when the rounded range differs
	                        			// from the duration.
	                        			if (Math.round(activity.mAudioPlayerFragment.get().getRange()) != (float) duration) {
	                        				activity.mAudioPlayerFragment.get().setRange((float) duration);
	                        			}
	                        			activity.mAudioPlayerFragment.get().setProgress(currentPosition);
                        			}
                        			for (WeakReference<AudioPlayerUpdateProgressListener> listener_ : activity.updateProgressListenerRefs) {
                        				if (listener_.get() != null) {
                        					listener_.get().updateProgress(duration, currentPosition);
                        				}
                        			}
                        		}
	                            // update audio bar status (position, range, ...)
								sendEmptyMessageDelayed(MSG_UPDATE_AUDIO_PLAY_STATUS, 500);
	                            break;
	                    default:
	                        break;
            			}
            		}
                } else if (message.what == MSG_SERVER_ASSIGN_SHIEF) {
                	// Retries decrement arg1 and resend after 500 ms while above 0; see
                	// serverAssignShelf.
                	int arg = message.arg1;
                    arg --;
                    Bundle b = message.getData();
                    String shelf = b.getString("shelf");
                    String bookId = b.getString("bookId");
                    boolean isFirstInstall = b.getBoolean("isFirstInstall");
                    if (activity.mFooterFragment != null && activity.getCurrentContentFragment() != null) {
                        activity._serverAssignShelf(shelf, bookId, isFirstInstall);
                    } else if (arg > 0) {
                        Bundle data = new Bundle();
                        data.putString("shelf", shelf);
                        data.putString("bookId", bookId);
                        data.putBoolean("isFirstInstall", isFirstInstall);
                        Message msg = new Message();
                        msg.what = MSG_SERVER_ASSIGN_SHIEF;
                        msg.arg1 = arg;
                        msg.setData(data);
                        sendMessageDelayed(msg, 500);
                    }
                } else if (message.what == MSG_SERVER_AUDIO_BOOK) {
                	int arg = message.arg1;
                	arg --;
		        	Bundle b = message.getData();
		        	String categoryId = b.getString("categoryId");
		        	String bookId = b.getString("bookId");
		        	if(activity.mFooterFragment != null && activity.getCurrentContentFragment() != null) {
		        		activity._serverOpenAudioBook(categoryId, bookId);
		        	} else if (arg > 0) {
                        Bundle data = new Bundle();
                        data.putString("categoryId", categoryId);
                        data.putString("bookId", bookId);
                        Message msg = new Message();
                        msg.what = MSG_SERVER_AUDIO_BOOK;
                        msg.arg1 = arg;
                        msg.setData(data);
                        sendMessageDelayed(msg, 500);
		        	}
		        }
            }
        }
    }

	@Subscribe
	public void onNotifyFamilyCheck(final RequestEventFamilyCheck event) {
		// Available only when the family check succeeded.
		UserPreferencesManager.getInstance().setIsFamilyMemberAvailable(event.type == RequestEventFamilyCheck.EventType.SUCCESS);
	}

	public void showOperationTips(OperationTipsFragment.TipsType tipsType) {
	}

	@Override
	public Activity getActivity() {
        return this;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void refreshContents() {

    }

	/**
	 * Inner class so onPostExecute can rebuild the notification after the cover loads.
	 */
	public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		private static final String LOG_E_TAG = "DownloadImageTask";
		private final WeakReference<MainActivityV5> activityWeakRef;

		public DownloadImageTask(MainActivityV5 activity) {
			this.activityWeakRef = new WeakReference<MainActivityV5>(activity);
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap mIcon = null;
			try {
				// Opens the URL and decodes the cover; any error yields null.
				try (InputStream in = new URL(urls[0]).openStream()) {
					mIcon = BitmapFactory.decodeStream(in);
				}
			} catch (Exception e) {
				Log.e(LOG_E_TAG, e.getMessage());
				e.printStackTrace();
			}
			return mIcon;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (activityWeakRef != null) {
				final MainActivityV5 activity = activityWeakRef.get();
				if (activity != null) {
					// A new cover replaces and recycles the old one; a failure recycles the old
					// one.
					if (result != null) {
						if (activity.mCoverBitmap != null) {
							activity.mCoverBitmap.recycle();
							activity.mCoverBitmap = null;
						}
						activity.mCoverBitmap = result;
					} else {
						if (activity.mCoverBitmap != null) {
							activity.mCoverBitmap.recycle();
							activity.mCoverBitmap = null;
						}
					}

					// Rebuilds or removes the notification to match the player.
					if (playerManager != null) {
						if (playerManager.isRunning()) {
							MainActivityV5.this.buildAudioNotification(playerManager.isPlaying() ? "action_audio_book_pause" : "action_audio_book_play");
						} else {
							MainActivityV5.this.cancelAudioNotification();
						}
					}
				}
			}
		}
	}

}
