/*
 * Shows a blog or event article in an embedded web view, with a bottom recommendation panel, a
 * text-to-speech popup menu, and open and reading-time logging. onCreate copies the intent extras
 * into static fields, decides whether the article is the "OMIA" kind, requests recommendations,
 * logs the open, then initView builds the web view and loads the URL after a 500 ms delay. When a
 * non-OMIA page finishes loading, the JS client returns its body text, which creates or updates
 * the TTS player and rebuilds the popup menu. Recommendation results arrive over the Otto bus and
 * refresh the nested fragment, whose item clicks reload the static web view and send download
 * logs. Reading time runs from onCreate or a resume until onPause or onDestroy.
 */
package com.cyvoria.eReader.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.BlogTTSPlayer;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.BlogRecommendListAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetOMIAEventArticleRecommendRequestParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
import com.cyvoria.eReader.server.data.ServerRecommendData;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.PopupAnimation;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticleRecommend;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSingleBook;
import com.cyvoria.eReader.view.AdvancedWebView;
import com.cyvoria.eReader.viewer.blog.BlogJSClient;
import com.cyvoria.eReader.viewer.epub.TTSPlayer;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BlogArticleReaderActivity extends BaseActivity {

    /**
     * Main-thread handler, recreated in every onCreate. UI updates from callbacks are posted
     * through it; the loading-view helpers check it for null before posting.
     */
    public static Handler mHandler;

    /**
     * Start of the current reading window: set in onCreate and reset in onResume only after a
     * pause.
     */
    private long startTime;
    /**
     * Set whenever a read log is written; onDestroy compares it with startTime to see whether the
     * current window was already logged.
     */
    private long endTime;

    /**
     * Article URL from the intent. For OMIA articles initView appends the sessionKey and order
     * query parameters, so after loading it holds the extended URL; the intent-link branch reloads
     * this value.
     */
    public static String mUrl = "";
    /**
     * Blog id from the intent extras; null when the extra is missing. Static so the static nested
     * fragment and the static log helpers can read these ids.
     */
    private static String mBlogId = "";
    private static String mBookId = "";
    private static String mCategoryId = "";

    private ImageView mBackBtn;
    private FrameLayout mContentsLayout;
    /**
     * Static so RecommendListFragment can load URLs into it directly. Each new activity replaces
     * it in initView; onDestroy nulls it only when it still belongs to the instance being
     * destroyed.
     */
    public static AdvancedWebView mWebView;

    private RelativeLayout mEmptyLayout;
    private ImageView mEmptyLoadingView;
    /**
     * Request code for the TTS-not-installed dialog; onActivityResult acts only on this code with
     * RESULT_OK.
     */
    public static final int DIALOG_REQUEST = 1;

    /**
     * Popup buttons, found in initTTSMenu. They stay null until the first body text arrives, so
     * every setter checks them before posting.
     */
    private static ImageView mPopupBtnTTSPlay;
    private static ImageView mPopupBtnTTSStop;
    private static ImageView mPopupBtnTTSSpeed;
    private BlogTTSPlayer mTTS;
    private BlogJSClient mJsClient;
    /**
     * Mirrors the player state reported through mTTSListener: set on play start, cleared on stop.
     */
    private boolean mIsPlayTTS = false;
    /**
     * Gate for the TTS UI: while false, togglePopupMenu and every play-button and menu-icon setter
     * return at once.
     */
    private static boolean mIsCanPlayTTS = true;
    /**
     * Parallel to mTtsSeppdRateList: the drawable at index i shows the speech rate at index i.
     * Both lists are refilled in initTTSMenu and the speed button steps through them in order.
     */
    private List<Integer> mTtsSeppdImageList = new ArrayList<>();
    private List<Float> mTtsSeppdRateList = new ArrayList<>();

    /**
     * The OMIA page currently treated as home. shouldOverrideUrlLoading compares each navigation
     * with it, and it is updated whenever a page is loaded with the omiapass header.
     */
    private static String mOmiaArticleHomeUrl;
    /**
     * True only when the article-intent extra equals "OMIA"; a null or any other value leaves it
     * false.
     */
    private static boolean mIsOmiaArticle = false;
    /**
     * Raw article-intent extra. In the OMIA recommendation handler "BLOG" builds nothing, "OMIA"
     * builds the list, and any other non-null value throws.
     */
    private static String mArticleIntent;
    /**
     * Static pause flag: TTS listener callbacks are ignored while it is set, and onResume restarts
     * the reading timer only when it was set.
     */
    private static boolean mIsOnPause = false;
    /**
     * Read from the intent with a default of true when the extra is absent.
     */
    private static boolean needLogin = true;
    private RecommendListFragment mRecommendListFragment;
    public static final String BUNDLE_BLOG_ARTICLE_ID = "BUNDLE_BLOG_ARTICLE_ID";
    public static final String BUNDLE_BLOG_BOOK_ID = "BUNDLE_BLOG_BOOK_ID";
    public static final String BUNDLE_BLOG_CATEGORY_ID = "BUNDLE_BLOG_CATEGORY_ID";
    public static final String BUNDLE_BLOG_ARTICLE_URL = "BUNDLE_BLOG_ARTICLE_URL";
    public static final String BUNDLE_BLOG_NEED_LOGIN = "BUNDLE_BLOG_NEED_LOGIN";
    /**
     * The key string differs from the constant's name, so callers must use the constant rather
     * than the literal to pass the article kind.
     */
    public static final String BUNDLE_ARTICLE_INTENT = "BUNDLE_IS_OMIA_ARTICLE";

    public static final String BUNDLE_GA_CATEGORY = "BUNDLE_GA_CATEGORY";
    /**
     * Analytics fields shared with the static saveOpenLog. Category and label are built in
     * onCreate; ga_action is set just before each open or close event.
     */
    public static String ga_category = "";
    public static String ga_action = "";
    public static String ga_label = "";

    private PopupWindow mPopupWindow;
    private ImageView mBtnPopupMenu;

    /**
     * Filled with the message of a SUCCEED broadcast whose ticket matches session2OtpTicketId.
     */
    private String OTPString = "";
    /**
     * Ticket returned by sessionKey2OTP; the receiver drops broadcasts carrying any other ticket,
     * so replies to other requests are not taken.
     */
    private long session2OtpTicketId;

    /**
     * One shared instance, because onHideCustomView sets it on the web view again after a
     * full-screen video ends.
     */
    private MyWebChromeClient myWebChromeClient = new MyWebChromeClient();

    /**
     * Keeps bus registration and unregistration paired, so the activity is never registered or
     * unregistered twice.
     */
    private boolean isOTTORegistered = false;

    /**
     * Fragments restored by the framework are detached and removed before super.onCreate, so only
     * the recommendation fragment added later by addBlogRecommendFragment is attached. The extras
     * bundle must be present, since every getString call goes through getExtras without a null
     * check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        if (!fragments.isEmpty()) {
            for (Fragment fragment : fragments) {
                fragmentTransaction.detach(fragment).remove(fragment);
            }
        }
        // Commits synchronously, and allows state loss, so the removal is finished before
        // super.onCreate runs.
        fragmentTransaction.commitNowAllowingStateLoss();
        super.onCreate(savedInstanceState);
        boolean isScreenCapture = UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff();
        // With screen capture switched off in preferences, FLAG_SECURE blocks screenshots and
        // screen recording of this window.
        if (!isScreenCapture) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (SystemManager.getInstance().isASUS_CZ1000()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Repoints an existing fragment's weak reference at this activity; otherwise creates one
        // already bound to it.
        if (mRecommendListFragment != null) {
            mRecommendListFragment.setActivityWeakRef(BlogArticleReaderActivity.this);
        } else {
            mRecommendListFragment = RecommendListFragment.getInstance(this);
        }

        //紀錄閱讀時間(開始)
        startTime = System.currentTimeMillis();

        // Runs before the extras are read; see restartDownloadQueue for the process check.
        restartDownloadQueue();
        mUrl = getIntent().getExtras().getString(BUNDLE_BLOG_ARTICLE_URL);
        mBlogId = getIntent().getExtras().getString(BUNDLE_BLOG_ARTICLE_ID);
        mBookId = getIntent().getExtras().getString(BUNDLE_BLOG_BOOK_ID);
        mCategoryId = getIntent().getExtras().getString(BUNDLE_BLOG_CATEGORY_ID);
        needLogin = getIntent().getExtras().getBoolean(BUNDLE_BLOG_NEED_LOGIN, true);
        mArticleIntent = getIntent().getExtras().getString(BUNDLE_ARTICLE_INTENT);

        ga_category = getIntent().getExtras().getString(BUNDLE_GA_CATEGORY);

        // mIsOmiaArticle ends up true only for the exact string "OMIA"; null and every other value
        // give false.
        if (mArticleIntent != null) {
            if ("OMIA".equals(mArticleIntent)) {
                mIsOmiaArticle = true;
            } else {
                mIsOmiaArticle = false;
            }
        } else {
            mIsOmiaArticle = false;
        }

        // When the caller sent no category, both values are built here. Example: non-OMIA, blog id
        // "42", last type id "7" gives category "<category_blog>_7" and label
        // "<label_blog_article>_42"; an OMIA article with book id "9" gives label
        // "<label_blog_omia_article>_9_42". A supplied category keeps its value, and the label
        // becomes "<category_blog>_42".
        if (ga_category == null || ga_category.equals("")) {
            String typeId = UserPreferencesManager.getInstance().getBlogArticleLastSelectedTypeId();
            ga_category = HBApplication.getAppContext().getString(R.string.category_blog) + "_" + typeId;
            ga_label = HBApplication.getAppContext().getString(mIsOmiaArticle ? R.string.label_blog_omia_article : R.string.label_blog_article)
                    + (mIsOmiaArticle ? "_" + mBookId : "") + "_" + mBlogId;
        } else {
            ga_label = HBApplication.getAppContext().getString(R.string.category_blog) + "_" + mBlogId;
        }

        setContentView(R.layout.blog_article_reader_layout);
        // Created before initView, which posts the delayed load and the loading-view updates
        // through it.
        mHandler = new Handler(Looper.getMainLooper());

        if (!isOTTORegistered){
            isOTTORegistered = true;
            // Registration lets the @Subscribe methods below receive recommendation and
            // single-book events; onDestroy undoes it.
            BusProvider.getInstance().register(this);
        }

        // OMIA path: only paid users request event recommendations (and only with a non-empty book
        // id) and log the open; unpaid users get neither.
        if (mIsOmiaArticle) {
            mOmiaArticleHomeUrl = mUrl;
            boolean isPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
            if (isPaidUser) {
                if (mBookId != null && mBookId.length() > 0) {
                    String prefSessionID = UserPreferencesManager.getInstance().getSessionId();
                    String userName = SystemManager.getInstance().getCurrentUser();
                    GetOMIAEventArticleRecommendRequestParam param = new GetOMIAEventArticleRecommendRequestParam(prefSessionID,userName,mBookId);
                    SyncDataLogic.getInstance().getOMIAEventArticleRecommend(param);
                }
                saveOpenLog(mBlogId, mBookId, mCategoryId);
            }
        } else {
            // The blog id must be numeric, because Integer.parseInt throws NumberFormatException
            // on anything else.
            if ((null != mBlogId) && (mBlogId.length() > 0))
                SyncDataLogic.getInstance().getRecommenderV5(Integer.parseInt(mBlogId), 3);
            saveOpenLog(mBlogId, mBookId, mCategoryId);
        }

        initView();

        // Starts the OTP request after the views exist; the reply is handled by
        // session2OtpReceiver.
        getOTP();
    }

    /**
     * Shows the loading overlay, builds and configures the web view, schedules the URL load, and
     * attaches the recommendation fragment, in that order.
     */
    private void initView(){
        mContentsLayout = findViewById(R.id.blog_article_reader_contents_layout);
        mEmptyLayout = findViewById(R.id.blog_article_reader_empty_layout);
        mEmptyLoadingView = (ImageView) findViewById(R.id.blog_article_reader_loading_view);
        // The empty layout and spinner stay visible until onPageFinished swaps in the content
        // layout.
        mEmptyLayout.setVisibility(View.VISIBLE);
        startLoadingView();

        mBackBtn = findViewById(R.id.blog_article_reader_back_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mWebView = new AdvancedWebView(this);
        // Scrolling in either direction collapses the panel to its bar, and reaching the bottom
        // opens it; RecommendListFragment.setVisibility stores these requests while it has no
        // items.
        mWebView.setOnScrollPositionListener(new AdvancedWebView.OnScrollPositionListener() {
            @Override
            public void onScrollForward() {
                mRecommendListFragment.setVisibility(RecommendListFragment.Visibility.CLOSE);
            }

            @Override
            public void onScrollBackward() {
                mRecommendListFragment.setVisibility(RecommendListFragment.Visibility.CLOSE);
            }

            @Override
            public void onScrollToBottom() {
                mRecommendListFragment.setVisibility(RecommendListFragment.Visibility.OPEN);
            }


        });

        // Long presses are consumed, so the web view's default long-press handling, such as text
        // selection, does not start.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mWebView.setLongClickable(false);
        mWebView.setWebViewClient(new mWebViewClient());
        // The JS client reports the page body through mJSListener.onGetBodyText, which drives TTS
        // setup.
        mJsClient = new BlogJSClient(mWebView, mJSListener);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network instead of the web view cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        mWebView.setWebChromeClient(myWebChromeClient);
        settings.setPluginState(WebSettings.PluginState.ON);

        mContentsLayout.addView(mWebView);

        // The load runs 500 ms later; mUrl and mWebView are checked again because onDestroy may
        // have nulled the web view in the meantime.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mUrl != null && mWebView != null){
                    // OMIA 文章需帶入 sessionKey 與 order 參數
                    if(mIsOmiaArticle){
                        String order = "false";
                        boolean isPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
                        if (isPaidUser) order = "true";
                        String prefSessionID = UserPreferencesManager.getInstance().getSessionId();
                        if(mUrl.contains("?")){
                            mUrl += "&sessionKey=" + prefSessionID + "&order=" + order;
                        }else{
                            mUrl += "?sessionKey=" + prefSessionID + "&order=" + order;
                        }
                        Map<String, String> extraHeaders = new HashMap<>();
                        // The home URL is set to the extended URL so that later navigations back
                        // to this exact page compare equal in shouldOverrideUrlLoading.
                        mOmiaArticleHomeUrl = mUrl;
                        extraHeaders.put("omiapass", "OMIA_PASS_PLACEHOLDER");
                        mWebView.loadUrl(mUrl, extraHeaders);

                    }else
                        mWebView.loadUrl(mUrl);
                }
            }
        }, 500);

        // The fragment is added only after the web view and its scroll listener exist.
        addBlogRecommendFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the web view's back-forward history into the activity state;
        // onRestoreInstanceState reads it back.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape switches the window to full screen and portrait switches it back; other
        // orientations change nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
        }
        // Repoints the fragment's weak reference at this activity so item clicks reach it.
        if (mRecommendListFragment != null) {
            mRecommendListFragment.setActivityWeakRef(BlogArticleReaderActivity.this);
        }
    }

    /**
     * Starts the download task only when the current process is named after the package plus
     * ".reader"; for package "p" that is "p.reader". A null or empty process list, or any other
     * process name, leaves the queue untouched.
     */
    private void restartDownloadQueue(){
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        if(runningAppProcesses == null || runningAppProcesses.size() <= 0)
            return;

        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = null;
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = am.getRunningAppProcesses().iterator();
        while (iterator.hasNext()) {
            runningAppProcessInfo = iterator.next();

            if (runningAppProcessInfo.pid == android.os.Process.myPid()) {
                String reader = getPackageName() + ".reader";
                if(reader.equals(runningAppProcessInfo.processName)){
                    DownloadLogic.getInstance().startDownloadTask();
                    return;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // A RuntimeException from super.onStart is caught, and the activity finishes instead of
        // crashing.
        try {
            super.onStart();
        } catch (RuntimeException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * 開啟 Loading
     */
    private void startLoadingView() {
        // Posting through the handler lets this be called from any thread; it does nothing if the
        // handler or the view is missing.
        if (BlogArticleReaderActivity.mHandler != null && mEmptyLoadingView != null) {
            BlogArticleReaderActivity.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEmptyLoadingView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * 停止 Loading
     */
    private void stopLoadingView() {
        if (BlogArticleReaderActivity.mHandler != null && mEmptyLoadingView != null) {
            BlogArticleReaderActivity.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEmptyLoadingView.setVisibility(View.GONE);
                    // Also stops any animation attached to the spinner view, not just hiding it.
                    mEmptyLoadingView.clearAnimation();
                }
            });
        }
    }

    private void debugLog(String msg){
        Log.d("DeBug", getClass().getSimpleName()+ " " + msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The web view is resumed together with the activity, matching mWebView.onPause in
        // onPause.
        mWebView.onResume();
        // The first resume after onCreate keeps onCreate's start time; later resumes start a new
        // reading window.
        if (mIsOnPause) {
            startTime = System.currentTimeMillis();
        }
        mIsOnPause = false;
    }

    @Override
    protected void onPause() {
        // TTS is stopped and the web view paused before the pause flag is set and the read window
        // logged.
        ttsStop();
        mWebView.onPause();
        mIsOnPause = true;

        //紀錄閱讀時間
        if (null != mBlogId && mBlogId.length() > 0) {
            // Logs the window from startTime to now for a non-empty blog id; endTime is now at or
            // after startTime, so onDestroy will not log it a second time.
            endTime = System.currentTimeMillis();
            BookLogManager.getInstance().saveBlogReadLog(mBlogId, mBookId, mCategoryId,
                    startTime, endTime);
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        //紀錄閱讀時間
        if (endTime < startTime && null != mBlogId && mBlogId.length() > 0) {
            // Logs only a window not yet written. Example: startTime 1000 with endTime 0 (no pause
            // since onCreate) logs; after an onPause has set endTime past startTime it is skipped.
            endTime = System.currentTimeMillis();
            BookLogManager.getInstance().saveBlogReadLog(mBlogId, mBookId, mCategoryId,
                    startTime, endTime);
        }

        if (isOTTORegistered){
            isOTTORegistered = false;
            BusProvider.getInstance().unregister(this);
        }
        // Unregisters the OTP receiver registered in getOTP.
        CommunicationsManager.getInstance().unRegisterReceiver(session2OtpReceiver);

        mWebView.onDestroy();
        // The static web view is cleared only when this instance created it, so a newer activity's
        // view is kept.
        if (mWebView.getContext() == this) {
            mWebView = null;
        }
        // The static popup buttons are cleared only when they still belong to this instance's
        // popup window.
        if (mPopupWindow != null && mPopupBtnTTSPlay != null
                && mPopupWindow.getContentView().findViewById(R.id.btn_tts_play) == mPopupBtnTTSPlay) {
            mPopupBtnTTSPlay = null;
            mPopupBtnTTSStop = null;
            mPopupBtnTTSSpeed = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first and closes the activity only when there is nothing
        // left to go back to.
        if (mWebView.canGoBack())
            mWebView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public void finish() {
        // Every finish, including back, intent links and store redirects, logs a close event with
        // the current category and label.
        ga_action = getString(R.string.action_close);
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");

        super.finish();
    }

    /**
     * Routes navigations: app intent links become a book-info broadcast, store hosts go to the
     * built-in store, OMIA links are compared with the home page, and everything else loads in
     * place.
     */
    private class mWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("intent://")) {
                String id = url.replaceAll("[^-?0-9]+", " ");
                List<String> numbers = Arrays.asList(id.trim().split(" "));
                if (numbers != null && numbers.size() > 0 && numbers.get(0).length() > 0) {
                    Intent intent = new Intent("com.cyvoria.eReader.eink.action.BLOG_BOOKINFO");
                    intent.putExtra("bookId", numbers.get(0));
                    LocalBroadcastManager.getInstance(BlogArticleReaderActivity.this).sendBroadcast(intent);
                    // After broadcasting the book id the reader closes; the broadcast's receiver
                    // handles the book itself.
                    finish();
                } else {
                    mWebView.loadUrl(mUrl);
                }
                return true;
            } else if (url.contains("bookshop.example") || url.contains("articles.example") || url.contains("bit.ly") ||
                    (url.contains("www.bookstore.example") && !url.contains("www.bookstore.example/Book/index/"))) {
                // The store hosts listed above open in the built-in store, except book index pages
                // on the main store host, which fall through to the branches below.
                SystemManager.getInstance().gotoBookStore(BlogArticleReaderActivity.this, url, "");
                return true;
            } else {
                if(mIsOmiaArticle){
                    // 比較時忽略 http:// 或 https:// 前綴；不同頁面交由瀏覽器開啟，同一頁則帶 header 重新載入
                    String compareUrlA = mOmiaArticleHomeUrl;
                    if(mOmiaArticleHomeUrl.startsWith("https://")){
                        compareUrlA = mOmiaArticleHomeUrl.substring(8);
                    }else if(mOmiaArticleHomeUrl.startsWith("http://")){
                        compareUrlA = mOmiaArticleHomeUrl.substring(7);
                    }

                    String compareUrlB = url;
                    if(url.startsWith("https://")){
                        compareUrlB = url.substring(8);
                    }else if(url.startsWith("http://")){
                        compareUrlB = url.substring(7);
                    }
                    if (!compareUrlA.equals(compareUrlB)) {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        Bundle b = new Bundle();
                        b.putString("omiapass", "OMIA_PASS_PLACEHOLDER");
                        // The header bundle travels under the browser headers extra; whether the
                        // receiving browser uses it depends on that app.
                        intent.putExtra("com.android.browser.headers", b);
                        startActivity(intent);
                        return true;
                    }else{
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("omiapass", "OMIA_PASS_PLACEHOLDER");
                        mWebView.loadUrl(url, extraHeaders);
                        return true;
                    }
                }
                // Non-OMIA links outside the branches above use the default handling and load in
                // this web view.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("###", "onPageStarted url:" + url);
            // A loadUrl call, including the initial one, does not pass through
            // shouldOverrideUrlLoading, so store URLs are also caught here; the reader then
            // closes.
            if (url.contains("bookshop.example")|| url.contains("articles.example") || url.contains("bit.ly") ||
                    (url.contains("www.bookstore.example") && !url.contains("www.bookstore.example/Book/index/"))) {
                SystemManager.getInstance().gotoBookStore(BlogArticleReaderActivity.this, url, "");
                finish();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs on every finished page, so for non-OMIA articles each new page fetches body
            // text again and rebuilds the TTS player content and menu.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mContentsLayout.setVisibility(View.VISIBLE);
                    mEmptyLayout.setVisibility(View.GONE);
                    if (!mIsOmiaArticle) {
                        getBlogContent();
                    }
                    stopLoadingView();
                }
            });
        }
    }

    /**
     * Adds the fragment with slide-in and slide-out animations; executePendingTransactions runs
     * the commit now so the fragment's views exist before scroll callbacks reach setVisibility.
     */
    private void addBlogRecommendFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.setCustomAnimations(R.anim.bottom_in, R.anim.bottom_out, R.anim.bottom_in, R.anim.bottom_out);
        ft.add(R.id.layout_blog_recommend_list, mRecommendListFragment);
        ft.commit();
        fm.executePendingTransactions();
    }

    /**
     * Bottom panel listing recommendations. It is static, so it reaches the activity only through
     * a weak reference and otherwise shares only the activity's static fields.
     */
    public static class RecommendListFragment extends BaseFragment implements BlogRecommendListAdapter.OnItemClickListener {

        /**
         * OPEN shows the list, CLOSE shows only the arrow bar, GONE hides the whole panel.
         */
        private enum Visibility {
            OPEN, CLOSE, GONE
        }


        private Visibility mVisibility;
        /**
         * Visibility requested while the adapter was empty; refresh applies it. It starts as
         * CLOSE, so the first data shows the collapsed bar.
         */
        private Visibility mNextVisibility = Visibility.CLOSE;
        private RecyclerView mRecommendListRv;
        private BlogRecommendListAdapter blogRecommendListAdapter;
        private LinearLayout mArrowLayout;
        private LinearLayout mCloseLayout;
        private ImageView mArrowImageView;
        private ImageView mCloseImageView;
        /**
         * Both arrow drawables are loaded from the application context when the fragment object is
         * constructed.
         */
        private Drawable arrowDown = HBApplication.getAppContext().getResources().getDrawable(R.drawable.icon_arrowdw3);
        private Drawable arrowUp = HBApplication.getAppContext().getResources().getDrawable(R.drawable.icon_arrowup3);

        /**
         * A weak reference, so a destroyed activity can be collected; item clicks return early
         * once it is cleared.
         */
        private WeakReference<BlogArticleReaderActivity> activityWeakRef;

        public static RecommendListFragment getInstance(BlogArticleReaderActivity activity) {
            RecommendListFragment fragment = new RecommendListFragment();
            fragment.setActivityWeakRef(activity);
            return fragment;
        }

        private View mRootView;

        /**
         * Set by the close button; afterwards setVisibility ignores every request for the
         * fragment's lifetime.
         */
        private boolean isHidedByUser = false;

        public void setActivityWeakRef(BlogArticleReaderActivity activity) {
            activityWeakRef = new WeakReference<>(activity);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Inflated with no parent, so the root view takes no layout params from the container.
            mRootView = inflater.inflate(R.layout.layout_blog_recommend_list, null);

            mRecommendListRv = mRootView.findViewById(R.id.rv_recommend_list);
            mArrowImageView = mRootView.findViewById(R.id.iv_arrow);
            mCloseImageView = mRootView.findViewById(R.id.iv_close);
            mArrowLayout = mRootView.findViewById(R.id.layout_arrow);
            mCloseLayout = mRootView.findViewById(R.id.layout_close);

            // The arrow switches between OPEN and CLOSE; in GONE a tap changes nothing.
            mArrowLayout.setOnClickListener((v) -> {
                switch (mVisibility) {
                    case CLOSE:
                        setVisibility(Visibility.OPEN);
                        break;
                    case OPEN:
                        setVisibility(Visibility.CLOSE);
                        break;
                }
            });

            // Hides the root directly without touching mVisibility; isHidedByUser then blocks any
            // later change.
            mCloseLayout.setOnClickListener((v) -> {
                mRootView.setVisibility(View.GONE);
                isHidedByUser = true;
            });

            // The panel starts hidden until a refresh with items arrives.
            mVisibility = Visibility.GONE;
            mRootView.setVisibility(View.GONE);
            // A one-column vertical grid, which lays items out as a plain list.
            GridLayoutManager glm = new GridLayoutManager(getActivity(), 1);
            glm.setOrientation(GridLayoutManager.VERTICAL);
            mRecommendListRv.setLayoutManager(glm);
            RVItemDecoration divider = new RVItemDecoration(getActivity());
            // Dividers are 2 pixels high, drawn by RVItemDecoration.
            divider.setDividerHeight(2);
            mRecommendListRv.addItemDecoration(divider);
            blogRecommendListAdapter = new BlogRecommendListAdapter(null, RecommendListFragment.this);
            mRecommendListRv.setAdapter(blogRecommendListAdapter);

            return mRootView;
        }

        /**
         * Returns if the activity is gone. Otherwise it hides the TTS menu button and stops speech
         * because the page is about to change. For OMIA, only paid users get the new page, new
         * recommendations and logs. Non-OMIA loads the store URL, asks for recommendations for the
         * clicked id, logs the open, and sends the download log at once if the book is known
         * locally, or after the single-book request returns.
         */
        @Override
        public void onItemClick(int categoryId, String bookId, String storeUrl) {

            if (activityWeakRef == null || activityWeakRef.get() == null) {
                return;
            }
            if (activityWeakRef.get().mBtnPopupMenu != null)
                activityWeakRef.get().mBtnPopupMenu.setVisibility(View.GONE);
            activityWeakRef.get().setTTSPlayBtnToPlay();
            activityWeakRef.get().ttsStop();
            if (mIsOmiaArticle) {
                boolean isPaidUser = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
                if (isPaidUser) {
                    if (storeUrl != null) {
                        String order = "false";
                        // Same query building as in initView: order is "true" for paid users, and
                        // '?' or '&' is chosen by whether the URL already has a query.
                        if (PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser())) {
                            order = "true";
                        }
                        String prefSessionID = UserPreferencesManager.getInstance().getSessionId();
                        if(storeUrl.contains("?")){
                            storeUrl = storeUrl + "&sessionKey=" + prefSessionID + "&order=" + order;
                        }else{
                            storeUrl = storeUrl + "?sessionKey=" + prefSessionID + "&order=" + order;
                        }
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("omiapass", "OMIA_PASS_PLACEHOLDER");
                        BlogArticleReaderActivity.mWebView.loadUrl(storeUrl, extraHeaders);
                        // Updated after loading so shouldOverrideUrlLoading treats the clicked
                        // article as the new home page.
                        mOmiaArticleHomeUrl = storeUrl;
                    }
                    // Re-requests recommendations with the activity's static book id, not the
                    // clicked book id.
                    if (mBookId != null && mBookId.length() > 0) {
                        String prefSessionID = UserPreferencesManager.getInstance().getSessionId();
                        String userName = SystemManager.getInstance().getCurrentUser();
                        GetOMIAEventArticleRecommendRequestParam param = new GetOMIAEventArticleRecommendRequestParam(prefSessionID,userName,mBookId);
                        SyncDataLogic.getInstance().getOMIAEventArticleRecommend(param);
                    }
                    // The clicked category id is logged in the blog-id position of the open log.
                    saveOpenLog(String.valueOf(categoryId), bookId, mCategoryId);
                    sendUserDownloadLog(bookId, null, true);
                }
            } else {
                if (storeUrl != null) {
                    BlogArticleReaderActivity.mWebView.loadUrl(storeUrl);
                }
                SyncDataLogic.getInstance().getRecommenderV5(categoryId, 3);
                saveOpenLog(String.valueOf(categoryId), bookId, mCategoryId);
                String user = SystemManager.getInstance().getCurrentUser();
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(user, bookId);
                if (bookInfo != null) {
                    sendUserDownloadLog(bookId, bookInfo.getBookPackageId(), false);
                } else {
                    // When the book is not in the local store, the main activity is flagged and
                    // the book's data is requested; onRequestEventGetSingleBook sends the download
                    // log once getBookInfo finds it.
                    HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                    List bookIds = new ArrayList<String>();
                    bookIds.add(bookId);
                    SyncDataLogic.getInstance().getSingleBookV5("blogRecommend", bookIds);
                }
            }
        }

        /**
         * Creates the adapter on first use, or replaces its data, then applies the visibility
         * stored while it was empty. Example: a scroll to the bottom before data arrived stored
         * OPEN, so the panel opens as soon as the items arrive.
         */
        public void refresh(List<ServerRecommendData.RecommendData> recommendDatas) {
            if (blogRecommendListAdapter == null) {
                blogRecommendListAdapter = new BlogRecommendListAdapter(recommendDatas, RecommendListFragment.this);
                mRecommendListRv.setAdapter(blogRecommendListAdapter);
            } else {
                blogRecommendListAdapter.setData(recommendDatas);
            }
            setVisibility(mNextVisibility);
        }

        /**
         * Checks run in order: a user-hidden panel ignores everything; an empty adapter only
         * stores the request; a request equal to the current state does nothing. Only then do the
         * views change.
         */
        public void setVisibility(Visibility visibility) {
            if (isHidedByUser) return;

            if (blogRecommendListAdapter.getItemCount() == 0) {
                mNextVisibility = visibility;
                return;
            }
            if (visibility == mVisibility) {
                return;
            }

            switch (visibility) {
                case OPEN:
                    mVisibility = visibility;
                    mRootView.setVisibility(View.VISIBLE);
                    // The arrow points down while the list is open (tap to collapse) and up while
                    // it is collapsed.
                    mArrowImageView.setImageDrawable(arrowDown);
                    mRecommendListRv.setVisibility(View.VISIBLE);
                    break;
                case CLOSE:
                    mVisibility = visibility;
                    mArrowImageView.setImageDrawable(arrowUp);
                    mRootView.setVisibility(View.VISIBLE);
                    mRecommendListRv.setVisibility(View.GONE);
                    break;
                case GONE:
                    mVisibility = visibility;
                    mRootView.setVisibility(View.GONE);
                    break;
            }
        }

    }

    /**
     * Draws a divider drawable across the list's full width below each visible child except the
     * last.
     */
    private static class RVItemDecoration extends RecyclerView.ItemDecoration {

        private int mDividerHeight = 0;
        private int marginLeft = 0;
        private int marginTop = 0;
        private int marginRight = 0;
        private int marginBottom = 0;
        private Drawable mDrawable;

        /**
         * set divider height in pixels
         *
         * @param height int: height in pixels
         */
        public void setDividerHeight(int height) {
            mDividerHeight = height;
        }

        /**
         * Margins shrink the drawn rectangle from each side; top and bottom are measured from the
         * child's bottom edge.
         */
        public void setDividerMargin(int left, int top, int right, int bottom) {
            marginLeft = left;
            marginTop = top;
            marginRight = right;
            marginBottom = bottom;
        }

        private RVItemDecoration(Context context) {
            mDrawable = ContextCompat.getDrawable(context, R.drawable.rv_divider_blog_recommend_list);
        }

        /**
         * Draws after the children, so the divider overlays content. Example: a child bottom of
         * 300, a height of 2 and zero margins give bounds (0, 300, width, 302). No item offsets
         * are set, so no extra space is reserved for it.
         */
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // save and restore keep any canvas state set while drawing from reaching later
            // drawing.
            c.save();
            final int left = 0;
            final int right = parent.getWidth();

            final int childCount = parent.getChildCount();

            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);
                final int top = child.getBottom();

                mDrawable.setBounds(left + marginLeft, top + marginTop, right - marginRight,
                        top + mDividerHeight - marginBottom);
                mDrawable.draw(c);
            }

            c.restore();
        }
    }

    /**
     * Converts dp to pixels as value times densityDpi over 160; for example 40 at 320 dpi gives
     * 80. It returns 0 while mWebView is null.
     */
    private int getDensityDependentValue(int value) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        if (mWebView != null) {
            return (int) (value * (dm.densityDpi / 160f));
        }
        return 0;
    }

    private void togglePopupMenu() {
        // Syncs the play icon with the player state before showing the popup above the menu
        // button.
        if (!mIsCanPlayTTS) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ttsIsPlaying()) setTTSPlayBtnToPause();
                else setTTSPlayBtnToPlay();
                PopupAnimation.showAtLocationByTop(mPopupWindow, mBtnPopupMenu);
            }
        });
    }

    /* ----- TTS player ----- */
    private void toggleTTS() {
        // The play button exists only after onGetBodyText has run initTTS, so mTTS is set when
        // this is reached from it. With no engine installed, a dialog is shown; otherwise speech
        // pauses while playing or queues the text while not playing.
        if (!isTTSInstalled()) {
            showTTSIsNoInstalledDialog();
            return;
        }

        if (ttsIsPlaying()) {
            ttsPause();
        } else {
            mTTS.addQueue();
        }
    }

    private void ttsStop() {
        // Does nothing until the player exists and reports ready; ttsPause below follows the same
        // rule.
        if (!isTTSReady())
            return;
        mTTS.stop();
    }

    private void ttsPause() {
        if (!isTTSReady())
            return;
        mTTS.pause();
    }

    private void initTTS(String source) {
        // The first body text creates the player with mTTSListener; later pages only replace its
        // content.
        if (mTTS == null) {
            mTTS = new BlogTTSPlayer(this, mTTSListener, source);
        } else {
            mTTS.setBlogContent(source);
        }
    }

    private void setAllTTSMenuStatus(boolean on) {
        if (on) {
            setTTSPlayBtnToPause();
            setTTSMenuToPlaying();
        } else {
            setTTSPlayBtnToPlay();
            setTTSMenuToNoPlay();
        }
    }

    private boolean isTTSReady() {
        return mTTS != null && mTTS.isReady();
    }

    private boolean isTTSQueueEmpty() {
        // True whenever there is no ready player, as well as when the ready player's queue is
        // empty.
        return mTTS == null || !mTTS.isReady() || mTTS.isQueueEmpty();
    }

    private boolean isTTSInstalled() {
        // Uses the player's own check once it exists, and the static TTSPlayer check before that.
        return mTTS != null ? mTTS.isInstalled() : TTSPlayer.isInstalled(this);
    }

    private boolean ttsIsPlaying() {
        return isTTSReady() && mTTS.isPlaying();
    }

    /**
     * Player callbacks drive the popup icons; onPlayStart and onPlayStop return while the activity
     * is paused, so they do not change the UI then.
     */
    private BlogTTSPlayer.BlogTTSPlayerListener mTTSListener = new BlogTTSPlayer.BlogTTSPlayerListener() {

        @Override
        public void onPlayStart() {
            if (mIsOnPause) return;

            setAllTTSMenuStatus(true);
            if (!mIsPlayTTS) {
                mIsPlayTTS = true;
            }
        }

        @Override
        public void onPlayFinish() {
        }

        @Override
        public void onPlayStop() {

            if (mIsOnPause) return;

            setAllTTSMenuStatus(false);
            if (mIsPlayTTS) {
                mIsPlayTTS = false;
            }
        }
    };

    private void showTTSIsNoInstalledDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Opens the dialog activity; onActivityResult starts the install when it returns
                // RESULT_OK.
                Intent mIntent = new Intent(BlogArticleReaderActivity.this, BlogArticleDialogActivity.class);
                startActivityForResult(mIntent, DIALOG_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == DIALOG_REQUEST && resultCode == RESULT_OK) {
            TTSPlayer.install(this);
        }
    }


    /* ----- TTS Popup Menu ----- */
    private void setTTSPlayBtnToPlay() {
        // Icon setters post to the main thread and do nothing while TTS is gated off or before
        // initTTSMenu has created the views.
        if (!mIsCanPlayTTS) return;
        if (mPopupBtnTTSPlay != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPopupBtnTTSPlay.setImageResource(R.drawable.tts_play_btn);
                }
            });
        }
    }

    public void setTTSPlayBtnToPause() {
        if (!mIsCanPlayTTS) return;
        if (mPopupBtnTTSPlay != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPopupBtnTTSPlay.setImageResource(R.drawable.tts_pause_btn);
                }
            });
        }
    }

    public void setTTSMenuToPlaying() {
        if (!mIsCanPlayTTS) return;
        if (mBtnPopupMenu != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBtnPopupMenu.setImageResource(R.drawable.tts_voice);
                }
            });
        }
    }

    public void setTTSMenuToNoPlay() {
        if (!mIsCanPlayTTS) return;
        if (mBtnPopupMenu != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBtnPopupMenu.setImageResource(R.drawable.tts_no_voice);
                }
            });
        }
    }

    /**
     * Dispatches by view identity among the menu button and the three popup buttons.
     */
    private View.OnClickListener mPopupMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBtnPopupMenu) {
                togglePopupMenu();
            } else if (v == mPopupBtnTTSPlay) {
                toggleTTS();
            } else if (v == mPopupBtnTTSStop) {
                setTTSPlayBtnToPlay();
                ttsStop();
            } else if (v == mPopupBtnTTSSpeed) {
                boolean temp = false;
                // The speed button is disabled until the delayed task below re-enables it. If
                // speech is playing, clicking play pauses it, and temp remembers to resume later.
                mPopupBtnTTSSpeed.setEnabled(false);

                //如果還在朗讀，就暫停它
                if (ttsIsPlaying()) {
                    mPopupBtnTTSPlay.performClick();
                    setTTSPlayBtnToPlay();
                    temp = true;
                }

                float pref = UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
                // Steps to the next rate, wrapping around. Example: stored 2.0 is index 3, so the
                // next is 0.5; stored 0.8 is index 5, and (5 + 1) % 6 gives 1.0. A stored rate not
                // in the list gives indexOf -1, so the next index is 0, which is 1.0.
                int nextIndex = (mTtsSeppdRateList.indexOf(pref) + 1) % mTtsSeppdImageList.size();
                mPopupBtnTTSSpeed.setImageResource(mTtsSeppdImageList.get(nextIndex));
                Float newSpeed = mTtsSeppdRateList.get(nextIndex);
                UserPreferencesManager.getInstance().setPrefTTSSpeechRate(newSpeed);
                if (isTTSReady()) {
                    mTTS.setSpeechRate(newSpeed);
                }

                if (mPopupBtnTTSPlay != null) {
                    boolean finalTemp = temp;
                    // 500 ms later, playback resumes if it was paused above (the play click queues
                    // the text again), and the speed button is enabled again.
                    mHandler.postDelayed(() -> {
                        if (finalTemp) {
                            mPopupBtnTTSPlay.performClick();
                            setTTSPlayBtnToPause();
                        }
                        mPopupBtnTTSSpeed.setEnabled(true);
                    }, 500);
                }
            }
        }
    };

    /**
     * Runs every time body text arrives, so the old menu button is removed and the old popup
     * dismissed before new ones are built.
     */
    private void initTTSMenu() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                //Blog Bottom-Left Menu button
                if (mBtnPopupMenu != null) {
                    mContentsLayout.removeView(mBtnPopupMenu);
                }
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                mBtnPopupMenu = new ImageView(BlogArticleReaderActivity.this);
                mBtnPopupMenu.setImageResource(R.drawable.tts_no_voice);
                mBtnPopupMenu.setVisibility(View.VISIBLE);
                // The menu button is 40 dp square, placed at the bottom left 12 dp from the side
                // and 50 dp up; the popup below is sized from 40 and 150 dp values.
                int menuSize = getDensityDependentValue(40);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(menuSize, menuSize);
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.leftMargin = getDensityDependentValue(12);
                params.bottomMargin = getDensityDependentValue(50);
                mContentsLayout.addView(mBtnPopupMenu, params);

                //Blog TTS Popup Menu
                mPopupWindow = PopupAnimation.getPopupAnimation(
                        BlogArticleReaderActivity.this,
                        R.layout.reader_popup_epub_blog,
                        getDensityDependentValue(40),
                        getDensityDependentValue(150)
                );

                // The play, stop and speed buttons come from the popup's content view and are kept
                // in the static fields.
                View mPopupView = mPopupWindow.getContentView();
                mPopupBtnTTSPlay = mPopupView.findViewById(R.id.btn_tts_play);
                mPopupBtnTTSStop = mPopupView.findViewById(R.id.btn_tts_stop);
                mPopupBtnTTSSpeed = mPopupView.findViewById(R.id.btn_tts_speed);

                /*
                 * 		setTtsSeppdImage
                 * */
                int id_speed_10 = R.drawable.speed_10;
                int id_speed_12 = R.drawable.speed_12;
                int id_speed_15 = R.drawable.speed_15;
                int id_speed_20 = R.drawable.speed_20;
                int id_speed_05 = R.drawable.speed_05;
                int id_speed_08 = R.drawable.speed_08;
                // Both lists are cleared before being refilled, so repeated calls do not grow
                // them; the two insertion orders must stay aligned.
                mTtsSeppdImageList.clear();
                mTtsSeppdImageList.add(id_speed_10);
                mTtsSeppdImageList.add(id_speed_12);
                mTtsSeppdImageList.add(id_speed_15);
                mTtsSeppdImageList.add(id_speed_20);
                mTtsSeppdImageList.add(id_speed_05);
                mTtsSeppdImageList.add(id_speed_08);

                /*
                 * 		setTtsSeppdRate
                 * */
                mTtsSeppdRateList.clear();
                mTtsSeppdRateList.add(1.0f);
                mTtsSeppdRateList.add(1.2f);
                mTtsSeppdRateList.add(1.5f);
                mTtsSeppdRateList.add(2.0f);
                mTtsSeppdRateList.add(0.5f);
                mTtsSeppdRateList.add(0.8f);

                // map
                Map<Float, Integer> speedMap = new HashMap<>();
                // Maps each rate to its drawable so the stored preference picks the speed icon.
                for (int i = 0; i < mTtsSeppdRateList.size(); i++)
                    speedMap.put(mTtsSeppdRateList.get(i), mTtsSeppdImageList.get(i));

                int defaultSpeedImg = id_speed_10;
                // A stored rate missing from the map falls back to the 1.0 icon. On Android,
                // Map.getOrDefault needs API level 24 or higher.
                Integer speedImg = speedMap.getOrDefault(UserPreferencesManager.getInstance().getPrefTTSSpeechRate(), defaultSpeedImg);

                if (speedImg != null)
                    mPopupBtnTTSSpeed.setImageResource(speedImg);

                mBtnPopupMenu.setOnClickListener(mPopupMenuClickListener);
                mPopupBtnTTSPlay.setOnClickListener(mPopupMenuClickListener);
                mPopupBtnTTSStop.setOnClickListener(mPopupMenuClickListener);
                mPopupBtnTTSSpeed.setOnClickListener(mPopupMenuClickListener);
            }
        });
    }

    /**
     * Each body text received from the page sets up TTS and rebuilds the popup menu.
     */
    private BlogJSClient.BlogJSClientListener mJSListener = new BlogJSClient.BlogJSClientListener() {
        @Override
        public void onGetBodyText(String bodyStr) {
            Log.d("###", "Blog Content:" + bodyStr);
            initTTS(bodyStr);
            initTTSMenu();
        }
    };

    private void getBlogContent() {
        mJsClient.getBodyText();
    }

    /**
     * Bus events may arrive on another thread, so work moves to the UI thread. Only a successful,
     * non-empty result refreshes the panel; failures and empty lists leave it as it is.
     */
    @Subscribe
    public void onNotifyRequestEventGetRecommendData(RequestEventGetRecommendData data) {
        runOnUiThread(() -> {
            if (data.type == RequestEventGetRecommendData.EventType.SUCCESS) {
                ServerRecommendData recommendData = data.data;
                if (recommendData != null) {
                    List<ServerRecommendData.RecommendData> list = recommendData.getData();
                    if (list != null && list.size() > 0) {
                        mHandler.post(() -> {
                            mRecommendListFragment.refresh(list);
                        });
                    }
                }
            }
        });
    }

    /**
     * Converts OMIA event articles into RecommendData entries; each article id must be numeric for
     * Integer.parseInt. A null intent value does nothing, "BLOG" adds nothing, and an unexpected
     * value throws IllegalStateException.
     */
    @Subscribe
    public void onNotifyRequestEventGetOMIAEventArticleRecommend(RequestEventGetOMIAEventArticleRecommend data) {
        runOnUiThread(() -> {
            runOnUiThread(() -> {
                if (data.type == RequestEventGetOMIAEventArticleRecommend.EventType.SUCCESS) {
                    ServerOMIAEventArticle recommendData = data.articles;
                    if (recommendData.getData() != null) {
                        List<ServerRecommendData.RecommendData> list = new ArrayList<>();
                        if (mArticleIntent != null)
                            switch (mArticleIntent) {
                                case "BLOG":
                                    break;
                                case "OMIA":
                                    for (ServerOMIAEventArticle.ArticleData articleData : recommendData.getData().getRand_list().getData()) {
                                        list.add(new ServerRecommendData.RecommendData(articleData.getArticle_title(), articleData.getImage_url(), articleData.getProject_title(),
                                                articleData.getUrl(), Integer.parseInt(articleData.getArticle_id()), articleData.getBook_id()));
                                    }
                                    if (list != null && list.size() > 0) {
                                        mHandler.post(() -> {
                                            mRecommendListFragment.refresh(list);
                                        });
                                    }
                                    break;
                                default:
                                    throw new IllegalStateException("Unexpected value: " + mArticleIntent);
                            }
                    }
                }
            });
        });
    }


    @Subscribe
    public void onRequestEventGetSingleBook(RequestEventGetSingleBook getSingleBook) {

        // Runs on the posting thread. The message must split on '_' into exactly three parts, the
        // middle one being the book id; for example "a_123_b" gives "123". Anything else is
        // ignored.
        if (getSingleBook.type == RequestEventGetSingleBook.EventType.SUCCESS) {
            String message = getSingleBook.message;
            // message 格式為 xxx_bookId_xxx，取中間的 bookId
            String[] split = message.split("_");
            if (split == null || split.length != 3) {
                return;
            }

            String user = SystemManager.getInstance().getCurrentUser();
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(user, split[1]);
            if (bookInfo != null) {
                // Sends the download log only when the book info now exists locally, marked as
                // OMIA according to the current article kind.
                sendUserDownloadLog(split[1], bookInfo.getBookPackageId(), mIsOmiaArticle);
            }

        }
    }

    /**
     * Static so the fragment can call it. It skips empty blog ids, sends an open event with the
     * shared analytics fields, and passes a null category as an empty string.
     */
    private static void saveOpenLog(String blogId, String bookId, String categoryId) {
        //紀錄開啟紀錄
        if (null != blogId && blogId.length() > 0) {

            ga_action = HBApplication.getAppContext().getString(R.string.action_open);
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");

            if (categoryId == null) {
                categoryId = "";
            }
            BookLogManager.getInstance().saveBlogOpenLog(blogId, bookId, categoryId);
        }
    }

    /**
     * Builds the package parameters and sends one download log. The book's package ids become
     * "&pkgid=A,B" (empty ids skipped), unless a non-empty bookPackageId is given, which gives
     * "&pkgid=P". With no rows the parameter is empty. The user's packages give "&rent=X,Y", or
     * "&rent=free" when there are none. type is 1, or 3 for OMIA.
     */
    public static void sendUserDownloadLog(String bookId, String bookPackageId, boolean isOMIA) {
        String bookIdOwnsPkg = "";
        String downloadPkgId = "";
        String prefSessionID = UserPreferencesManager.getInstance().getSessionId();
        String userName = SystemManager.getInstance().getCurrentUser();

        Cursor cursorPkgId = BookDBManager.getInst().getBookAllPackageIdNotFilter(userName, bookId);
        if (cursorPkgId != null) {
            if (cursorPkgId.getCount() > 0) {
                cursorPkgId.moveToFirst();
                bookIdOwnsPkg = "&pkgid=";
                for (int i = 0; i < cursorPkgId.getCount(); i++) {
                    String packageId = cursorPkgId.getString(cursorPkgId
                            .getColumnIndex("packageId"));
                    if (packageId != null && !"".equals(packageId)) {
                        // A comma is added unless the string still ends with '=', so the first id
                        // follows "&pkgid=" directly.
                        bookIdOwnsPkg += (bookIdOwnsPkg.endsWith("=") ? "" : ",") + packageId;
                    }
                    cursorPkgId.moveToNext();
                }
            }
            cursorPkgId.close();
        }
        // A given package id takes precedence over the ids found in the database.
        downloadPkgId = (bookPackageId != null && bookPackageId.length() > 0) ? "&pkgid=" + bookPackageId : bookIdOwnsPkg;

        String userPackageOnId = "&rent=free";
        Cursor cursorUserPkgId = BookDBManager.getInst().getUserAllPackageOnId(userName);
        if (cursorUserPkgId != null) {
            if (cursorUserPkgId.getCount() > 0) {
                cursorUserPkgId.moveToFirst();
                userPackageOnId = "&rent=";
                for (int i = 0; i < cursorUserPkgId.getCount(); i++) {
                    String packageId = cursorUserPkgId.getString(cursorUserPkgId
                            .getColumnIndex("packageId"));
                    if (packageId != null && !"".equals(packageId)) {
                        // A comma follows every non-empty id except the one in the cursor's final
                        // row.
                        if (i == (cursorUserPkgId.getCount() - 1)) {
                            userPackageOnId += packageId;
                        } else {
                            userPackageOnId += packageId + ",";
                        }
                    }
                    cursorUserPkgId.moveToNext();
                }
            }
            cursorUserPkgId.close();
        }

        int type = 1;
        if (isOMIA) {
            type = 3;
        }

        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userName, bookId);
        String bookCategory = "";
        if (bookInfo != null) {
            // Falls back to an empty category when the book is not found.
            bookCategory = bookInfo.getBook_category();
        }
        UserDownloadLogRequestParam param = new UserDownloadLogRequestParam(userName, bookId, prefSessionID, downloadPkgId, userPackageOnId, type, bookCategory);

        SyncDataLogic.getInstance().sendUserDownloadLogV5(param);
    }

    private void getOTP() {
        // 呼叫 session_key2OTP 接口並取得回傳資料
        IntentFilter intentFilter = new IntentFilter(
                RequestType.SESSION_KEY_2_OTP.toString());
        // The receiver is registered before the request starts, so a quick reply is not missed;
        // the returned ticket identifies this request.
        CommunicationsManager.getInstance().registerReceiver(session2OtpReceiver,
                intentFilter);
        session2OtpTicketId = SyncDataLogic.getInstance().sessionKey2OTP();
    }

    private BroadcastReceiver session2OtpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i("BlogArticleReaderActiviry", "onReceive intent : " + intent.toString());
            Bundle dataBundle = intent.getExtras();
            RequestEvent.SessionKey2OTP event = (RequestEvent.SessionKey2OTP) dataBundle
                    .getSerializable("event");
            String message = dataBundle.getString("message");
            long ticketId = dataBundle.getLong("ticket");
            // Only the reply to this activity's own ticket is handled; only SUCCEED stores data,
            // and the other events are just logged.
            if (session2OtpTicketId == ticketId) {

                switch (event) {
                    case ERROR:
                        LogUtil.i("BlogArticleReaderActiviry", "SESSION_KEY_2_OTP ERROR");
                        break;
                    case START:
                        LogUtil.i("BlogArticleReaderActiviry", "SESSION_KEY_2_OTP START");
                        break;
                    case END:
                        LogUtil.i("BlogArticleReaderActiviry", "SESSION_KEY_2_OTP END");
                        break;
                    case SUCCEED:
                        LogUtil.i("BlogArticleReaderActiviry", "SESSION_KEY_2_OTP SUCCEED");
                        OTPString = message;
                        break;
                    default:
                        LogUtil.i("BlogArticleReaderActiviry", "SESSION_KEY_2_OTP default");
                        break;
                }
            }
        }
    };

    /**
     * Shows full-screen video by swapping the web view out of its parent for the player's custom
     * view and swapping it back when the video ends.
     */
    private class MyWebChromeClient extends WebChromeClient {

        private View myView = null;
        private CustomViewCallback myCallback = null;

        // 播放網絡視頻時全屏會被調用的方法
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view at a time: a second request is declined at once through its
            // callback.
            if (myView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The custom view takes the web view's place in the web view's current parent.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            parent.removeView(mWebView);
            parent.addView(view);
            myView = view;
            myCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            // Tells the player the view is gone, then puts the web view back into the custom
            // view's parent and sets this client on it again.
            if (myView != null) {
                if (myCallback != null) {
                    myCallback.onCustomViewHidden();
                    myCallback = null;
                }

                ViewGroup parent = (ViewGroup) myView.getParent();
                parent.removeView(myView);
                parent.addView(mWebView);
                mWebView.setWebChromeClient(myWebChromeClient);
                myView = null;
            }
        }
    }

}
