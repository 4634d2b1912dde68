/*
 * Shows the book-info page for either a whole series or one book: a horizontal cover pager, a
 * chapter list, and buttons for the description panel, the AR icon, download/read and a subscribe
 * toggle. onCreateView builds the views through init, and onResume starts the series cursor
 * loader. For a single book, the chapter list's first completed layout (MyLinearLayoutManager
 * calling onLayoutReady) runs initData once. When the series cursor arrives or the centred cover
 * changes, updateCurrentBookInfo reloads the BookInfo on a one-thread executor, posts the UI
 * refresh back to the main handler and restarts the chapter and download loaders. The
 * curBookIdentify token and the stored request tickets drop stale background work and unrelated
 * broadcasts.
 */
package com.cyvoria.eReader.fragment.books;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.SeriesBookInfoChapterCursorAdapter;
import com.cyvoria.eReader.adapter.SeriesBookInfoCoverCursorAdapter;
import com.cyvoria.eReader.adapter.SeriesBookInfoCoverDataAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.SeriesBookInfoFormatViewV5;
import com.cyvoria.eReader.view.SeriesBookInfoFormatViewV5.FormatState;
import com.cyvoria.eReader.view.SeriesBookInfoSubscribeMessageViewV5;
import com.google.android.material.appbar.AppBarLayout;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the callback target for five cursor loaders, for clicks on the header buttons, for the
 * format popup's per-format clicks, for chapter and cover events from the adapters, and for the
 * layout-ready hook of its own chapter layout manager.
 */
public class SeriesBookInfoFragmentV5 extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        SeriesBookInfoFormatViewV5.OnClickFormatListener,
        ChapterOperationCallbackInterface,
        SeriesBookInfoCoverEventCallbackInterface,
        RecyclerViewReadyCallback {
    /**
     * startLoader, onCreateLoader, onLoadFinished and onLoaderReset all switch on these loader
     * IDs. The series and chapter loaders are restarted each time they are asked for. The three
     * download loaders go through initLoader, which reuses an existing loader with the same ID, so
     * code that switches books destroys those three first.
     */
    private static final int LOADER_ID_SERIES = 1001;
    private static final int LOADER_ID_MONITOR_CHAPTER = 1003;
    private static final int LOADER_ID_MONITOR_DL_PDF = 1005;
    private static final int LOADER_ID_MONITOR_DL_EPUB = 1007;
    private static final int LOADER_ID_MONITOR_DL_MEDIA = 1009;
    public static final int LOADER_DELAY = 350;
    /**
     * Static and public, so every instance shares them and code elsewhere can read them. init sets
     * both from the screen size: on a 1080x1920 phone maxCoverHeight becomes 960 and this width
     * 1080*5/9 = 600; on a 1600x2560 pad they become 2560*3/5 = 1536 and 1600/4 = 400.
     */
    public static int defaultImageViewWidth;
    public static int maxCoverHeight;
    /**
     * Gates multi-format handling. When false, setUpBaseData and updateCurrentBookInfo both force
     * isMultipleBook to false and getMultiBookFormat leaves bookInfoList alone. The flag is also
     * passed to both adapters and to the series loader query.
     */
    private static boolean isEnableMultiFormat;
    public enum BookInfoType {SERIES_BOOKS, SINGLE_BOOK}
    /**
     * setUpBaseData sets this from the "SeriesBookInfoDisplayType" argument. SERIES_BOOKS drives
     * the cover pager from the series cursor; SINGLE_BOOK builds a one-cover data adapter in
     * initData once the BookInfo is known.
     */
    private BookInfoType bookInfoType = BookInfoType.SERIES_BOOKS;
    private BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
    private String userId = "";
    /**
     * The book currently shown. For a series it changes whenever the pager settles on a different
     * cover, a side cover is tapped, or the one-time jump to oriBookId runs.
     */
    private String bookId = "";
    private boolean is18X = false;
    private boolean isMultipleBook = false;
    /**
     * Book ID passed in the arguments for a series. findSpecifiedBook looks for it in the series
     * cursor so the pager can jump to it once.
     */
    private String oriBookId = "";
    /**
     * Set when the one-time jump to oriBookId runs, so later deliveries of the series cursor do
     * not pull the pager back.
     */
    private boolean isScrollToSpecifiedItem = false;
    /**
     * True when the book, or any sibling format in a multi-format set, is a PDF; passed to the
     * chapter adapter.
     */
    private boolean hasPDFChapterCover = false;
    /**
     * ISBN that identifies the series; checkOrderBook uses it for the subscription state. It is
     * empty until the arguments or a book-info sync supply it.
     */
    private String isbn = "";
    private String categoryId = "";
    private String pkgId = "";
    private String extraFrom = "";
    private SeriesBookInfoActivityV5 activityV5;
    private BookInfo bookInfo;
    private List<BookInfo> bookInfoList;
    /**
     * True when the book's order type is 1. In that case readers on a family account must pass
     * checkFamilyAvailable before any open.
     */
    private boolean isMonthly;
    /**
     * Set on the first non-empty series cursor, so choosing the starting book and logging the open
     * event happen only once.
     */
    private boolean isFirstTimeGetCurrentBookInfo = false;
    private boolean hasArImages = false;

    /**
     * Set as soon as the cover pager leaves idle and cleared at the end of updateCurrentBookInfo's
     * UI pass. While it is true, the description button does not open the panel, because bookInfo
     * may still belong to the previous cover.
     */
    private boolean isCoverScrollDataChanging = false;
    /**
     * Kept in a field so that setUpListener(false) can remove the same instance it added.
     */
    private ChapterListScrollListener chapterListScrollListener = new ChapterListScrollListener();

    //ticket
    private long bookInfoTicketId;

    //Description, & subscribe
    private boolean isSubscribedOld = false;
    /**
     * isSubscribedOld is the baseline taken whenever the book's subscription is read from the
     * database. If isSubscribed differs from it at exit, MainActivityV5.hasSubscribeOperation is
     * raised.
     */
    private boolean isSubscribed = false;
    /**
     * A token made from the current time plus bookId, renewed on every book switch.
     * updateCurrentBookInfo captures it and skips work once it no longer matches, for example when
     * cover B's task finishes after the user has already moved on to cover C.
     */
    private String curBookIdentify = "";
    /**
     * Tickets returned for the remove and add subscription requests; each receiver acts only on
     * the broadcast carrying its own ticket.
     */
    private long delSubscribrTicketId;
    private long addSubscribrTicketId;

    //Loader
    private SeriesBookInfoCoverCursorAdapter bookCoverCursorAdapter;
    /**
     * Only one cover adapter is used per page: the cursor adapter for a series, the data adapter
     * for a single book.
     */
    private SeriesBookInfoCoverDataAdapter bookCoverDataAdapter;
    private SeriesBookInfoChapterCursorAdapter chapterCursorAdapter;

    //component
    private Toolbar toolbar;
    private ImageView imgFavor;
    private RecyclerViewPager bookCoverViewPager;
    private RelativeLayout pagerContainer;
    private RecyclerView chatperList;
    private RelativeLayout descriptionBtnContainer;
    private RelativeLayout launchARBtnContainer;
    private RelativeLayout downloadReadBtnContainer;
    private ImageView imgLaunchAR, imgDownloadRead;
    private TextView bookTitle;
    private TextView bookName;
    private TextView descriptionBtn;
    private TextView launchARBtn;
    private TextView downloadReadBtn;
    private RelativeLayout backBtn;
    private SeriesBookInfoSubscribeMessageViewV5 SubscribeMessage;
    private SeriesBookInfoFormatViewV5 BookFormatWindow;
    private FrameLayout mainContainer;
    private RelativeLayout rootLayout;
    private SeriesBookInfoDescriptionFragmentV5 DescriptionFragment;
    private RelativeLayout descriptionOutContainer;
    private FrameLayout descriptionInContainer;
    /**
     * Handles the result of the book-info sync started by updateBookInfo. Broadcasts whose ticket
     * differs from bookInfoTicketId are ignored, so syncs of sibling formats or of earlier books
     * cannot overwrite the current page.
     */
    private BroadcastReceiver bookInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The extras must carry a Serializable "event" and a long "ticket"; a missing "event"
            // would make the switch fail.
            RequestEvent.GetBookInfo event = (RequestEvent.GetBookInfo) bundle.getSerializable("event");
            long ticketID = bundle.getLong("ticket");
            if (bookInfoTicketId == ticketID) {
                switch (event) {
                    case SUCCEED:
                        LogUtil.d("###", "bookInfoReceiver SUCCEED bookInfoTicketId:" + bookInfoTicketId);
                        // Re-reads the BookInfo from local storage, because the sync has just
                        // updated it.
                        bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);

                        isMonthly = bookInfo.getOrderType() == 1 ? true : false;

                        // The AR flag counts only the text "1" (any case) as true; null or any
                        // other value counts as false.
                        if (bookInfo.getHas_ar_images() != null) {
                            hasArImages = bookInfo.getHas_ar_images().equalsIgnoreCase("1") ? true : false;
                        } else {
                            hasArImages = false;
                        }
                        makeLaunchARBtnState();

                        String bookISBN = bookInfo.getBook_ISBN();

                        // Adopts the synced ISBN only when none is known yet, so a series ISBN
                        // from the arguments is kept. Adopting it also resets the subscription
                        // baseline and the favour icon.
                        if (isbn.length() == 0 && bookISBN != null && bookISBN.length() > 0) {
                            isbn = bookISBN;

                            isSubscribedOld = isSubscribed = checkOrderBook();
                            makeSubscribeBtnState(isSubscribed ?
                                    BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);
                        }

                        // Restarts the chapter loader so the catalog written by the sync is
                        // queried again.
                        startLoader(LOADER_ID_MONITOR_CHAPTER);
                        break;
                    case ERROR:
                        // On failure only the chapter loading indicator is turned off; bookInfo
                        // keeps its earlier value.
                        chapterCursorAdapter.setChapterLoading(false);
                        break;
                }
            }
        }
    };

    /**
     * Rolls back the UI when a remove-subscription request fails. If the page already shows "not
     * subscribed" but the database still reports the order, the icon is reselected and a failure
     * message is shown; the "message" extra "1" picks a different text.
     */
    private BroadcastReceiver delSubscribeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticketID = intent.getExtras().getLong("ticket");

            if (delSubscribrTicketId == ticketID) {
                switch (event) {
                    case ERROR:
                        boolean isBookOrder = checkOrderBook();
                        if (!isSubscribed && isBookOrder) {
                            isSubscribed = isBookOrder;
                            makeSubscribeBtnState(isSubscribed ?
                                    BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);
                            String message = intent.getExtras().getString("message");
                            if ("1".equals(message)) {
                                openSubscribeMessage("無此系列書籍");
                            } else {
                                openSubscribeMessage("取消新刊追蹤失敗");
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * The mirror rollback for a failed add-subscription request: if the page shows "subscribed"
     * but the database has no order, the icon is cleared and a failure message is shown.
     */
    private BroadcastReceiver addSubscribeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");

            long ticketID = intent.getExtras().getLong("ticket");
            if (addSubscribrTicketId == ticketID) {
                switch (event) {
                    case ERROR:
                        boolean isbookOrder = checkOrderBook();
                        if (isSubscribed && !isbookOrder) {
                            isSubscribed = isbookOrder;
                            makeSubscribeBtnState(checkOrderBook() ?
                                    BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);
                            openSubscribeMessage("加入新刊追蹤失敗");
                        }
                        break;
                }
            }
        }
    };

    /**
     * A one-thread pool created in onCreateView, so updateCurrentBookInfo runs and the category
     * refresh in startDownload run one after another, never in parallel. onDestroy calls
     * shutdownNow on it.
     */
    ExecutorService executor;
    /**
     * Bound to the main looper; background tasks post their view updates back through it, and it
     * also runs the delayed book-switch steps.
     */
    private Handler mHandler;

    /**
     * Registers with the event bus on attach; onDetach unregisters.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BusProvider.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activityV5 = (SeriesBookInfoActivityV5) getActivity();
        mHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newFixedThreadPool(1);

        mainContainer = new FrameLayout(getActivity());
        init();
        // Posted rather than called directly, so the tips fragment is added after this view has
        // been returned and attached.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                openOperationTips();
            }
        });
        return mainContainer;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (SystemManager.getInstance().isPad()) {
            super.onConfigurationChanged(newConfig);
            setUpListener(false);

            if (descriptionOutContainer.getVisibility() != View.GONE) {
                closeDescription();
            }

            if (SubscribeMessage != null && SubscribeMessage.isShowing()) {
                SubscribeMessage.dismiss();
            }
            SubscribeMessage = null;

            if (BookFormatWindow != null) {
                if (BookFormatWindow.isShowing()) {
                    BookFormatWindow.dismiss();
                }
                BookFormatWindow.setOnClickFormatListener(null);
            }
            BookFormatWindow = null;
            mainContainer.removeAllViews();
            init();
        }
    }

    /**
     * Inflates the layout, sizes the cover area and description panel from the screen metrics,
     * creates the two popups, wires touch handling, then runs the setup steps in a fixed order. It
     * also runs again on a pad rotation.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_series_bookinfo_v5, null);
        toolbar = (Toolbar) rootLayout.findViewById(R.id.toolbar);

        pagerContainer = (RelativeLayout) rootLayout.findViewById(R.id.pager_container);
        bookCoverViewPager = (RecyclerViewPager) rootLayout.findViewById(R.id.bookcover_viewpager);

        bookName = (TextView) rootLayout.findViewById(R.id.book_name);
        chatperList = (RecyclerView) rootLayout.findViewById(R.id.chapter_recycler);
        descriptionBtnContainer = (RelativeLayout) rootLayout.findViewById(R.id.rl_description);
        launchARBtnContainer = (RelativeLayout) rootLayout.findViewById(R.id.rl_LaunchAR);
        downloadReadBtnContainer = (RelativeLayout) rootLayout.findViewById(R.id.rl_download_read);

        descriptionBtn = (TextView) rootLayout.findViewById(R.id.btn_description);
        launchARBtn = (TextView) rootLayout.findViewById(R.id.btn_LaunchAR);
        downloadReadBtn = (TextView) rootLayout.findViewById(R.id.btn_download_read);

        imgLaunchAR = (ImageView) rootLayout.findViewById(R.id.imgLaunchAR);
        imgDownloadRead = (ImageView) rootLayout.findViewById(R.id.img_download_read);

        descriptionOutContainer = (RelativeLayout) rootLayout.findViewById(R.id.description_out_container);
        descriptionInContainer = (FrameLayout) rootLayout.findViewById(R.id.description_in_container);
        mainContainer.addView(rootLayout);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (SystemManager.getInstance().isPad()) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) pagerContainer.getLayoutParams();
            // Pad cover area height: heightPixels*244/578 plus 10 dp. For heightPixels 1600 that
            // is 390400/578 = 675 px plus 10 dp.
            params.height = dm.heightPixels * 244 / 578 + SystemManager.getInstance().convertDpToPixel(10);
            pagerContainer.requestLayout();

            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) descriptionInContainer.getLayoutParams();
            // The pad panel takes 40% of the longer screen side, so its height is the same in
            // either orientation; for 2560x1600 it is 1024 px.
            rlParams.height = (int) (Math.max(dm.widthPixels, dm.heightPixels) * 0.4f);
            descriptionInContainer.requestLayout();
        } else {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) pagerContainer.getLayoutParams();
            // Phone cover area height: half the screen height plus 30 dp, e.g. 960 px + 30 dp on a
            // 1920 px tall screen. The panel gets 57% of the height, 1094 px on the same screen.
            params.height = dm.heightPixels / 2 + SystemManager.getInstance().convertDpToPixel(30);
            pagerContainer.requestLayout();

            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) descriptionInContainer.getLayoutParams();
            rlParams.height = (int) (dm.heightPixels * 0.57f);
            descriptionInContainer.requestLayout();
        }

        if (BookShelfLogic.getInstance().isPad()) {
            maxCoverHeight = (dm.heightPixels * 3) / 5;
            defaultImageViewWidth = dm.widthPixels / 4;
        } else {
            maxCoverHeight = dm.heightPixels / 2;
            defaultImageViewWidth = (dm.widthPixels * 5) / 9;
        }
        LogUtil.d("###", "default Cover Width:" + defaultImageViewWidth + " Height:" + maxCoverHeight);

        ((SeriesBookInfoActivityV5) getActivity()).setSupportActionBar(toolbar);
        SubscribeMessage = new SeriesBookInfoSubscribeMessageViewV5(getActivity());
        BookFormatWindow = new SeriesBookInfoFormatViewV5(getActivity());
        // Touches that land on the description or download/read button while the subscribe message
        // is open are passed on as a click on that button. Returning false leaves the popup's own
        // touch handling in place.
        SubscribeMessage.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isPointInsideView(event.getRawX(),event.getRawY(),descriptionBtnContainer)){
                    descriptionBtnContainer.performClick();
                }else if (isPointInsideView(event.getRawX(),event.getRawY(),downloadReadBtnContainer)){
                    downloadReadBtnContainer.performClick();
                }
                return false;
            }
        });
        // Same forwarding for the format popup, but to the description and AR buttons; the
        // download/read button itself toggles this popup.
        BookFormatWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isPointInsideView(event.getRawX(),event.getRawY(),descriptionBtnContainer)){
                    descriptionBtnContainer.performClick();
                }else if (isPointInsideView(event.getRawX(),event.getRawY(),launchARBtnContainer)){
                    launchARBtnContainer.performClick();
                }
                return false;
            }
        });
        BookFormatWindow.setOnClickFormatListener(this);
        // However the format popup closes, the download/read button is deselected; its text is
        // left as it is.
        BookFormatWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
            }
        });

        // The root consumes every touch, so touches on empty areas never reach views underneath
        // this fragment.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // A touch anywhere on the dim area around the description panel closes it and deselects
        // the button.
        descriptionOutContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeDescription();
                makeDescriptionBtnState(BTN_STATE_OP.SET_NOT_SELECT);
                return true;
            }
        });

        // Consumes touches inside the panel so they do not reach the outer container, which would
        // close it.
        descriptionInContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Order matters. The toolbar must exist before setUpBaseData hides imgFavor; the base data
        // (bookSelfType, pkgId) must be read before the chapter adapter is built. For a single
        // book the cover pager waits for initData, because it needs the loaded BookInfo.
        setUpToolBar();
        setUpBaseData();
        setUpChapterList();
        setUpListener(true);
        setBroadcastReceiver(true);
        if (bookInfoType == BookInfoType.SERIES_BOOKS) setUpBookCoverPager();
    }

    /**
     * Replaces the action bar's title, home and up items with a custom view. It needs
     * setSupportActionBar to have run first, or getSupportActionBar would return no bar.
     */
    private void setUpToolBar() {
        LayoutInflater inflator = LayoutInflater.from(getActivity());
        View customView = inflator.inflate(R.layout.toolbar_series_bookinfo_v5, null);
        ActionBar actionBar = ((SeriesBookInfoActivityV5) getActivity()).getSupportActionBar();
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        // Forces the custom view to the toolbar's full width, so its back button, title and favour
        // icon can use the whole bar.
        Toolbar.LayoutParams params = (Toolbar.LayoutParams) customView.getLayoutParams();
        params.width = Toolbar.LayoutParams.MATCH_PARENT;
        customView.setLayoutParams(params);

        backBtn = (RelativeLayout) customView.findViewById(R.id.rl_toolbar_back);
        bookTitle = (TextView) customView.findViewById(R.id.toolbar_title);
        imgFavor = (ImageView) customView.findViewById(R.id.imgFavor);
        bookTitle.setText("");
    }

    /**
     * Reads the fragment arguments into fields, decides which buttons to hide and logs the
     * page-open analytics event. "SeriesBookInfoDisplayType" and "BookSelfType" must be present;
     * BookSelfType.valueOf throws on a missing or unknown name.
     */
    private void setUpBaseData() {
        Bundle bundle = getArguments();
        String bookInfoDisplayType = bundle.getString("SeriesBookInfoDisplayType");

        userId = SystemManager.getInstance().getCurrentUser();
        // The display type is matched with contains, so any string holding the SERIES_BOOKS name
        // selects series mode and anything else selects single-book mode.
        if (bookInfoDisplayType.contains(BookInfoType.SERIES_BOOKS.toString())) {
            bookInfoType = BookInfoType.SERIES_BOOKS;
            isbn = bundle.getString("isbn_id");
            categoryId = bundle.getString("categoryId");
            pkgId = bundle.getString("pkgId");
            bookId = bundle.getString("bookId");
            is18X = bundle.getBoolean("is_18X");
            bookSelfType = BookLogic.BookSelfType.valueOf(bundle.getString("BookSelfType"));
            activityV5.ga_tag_category = bundle.getString("ga_tag_category");
            oriBookId = bookId;
        } else {
            bookInfoType = BookInfoType.SINGLE_BOOK;
            bookId = bundle.getString("bookId");
            isMultipleBook = bundle.getBoolean("isMultipleBook", false);
            bookSelfType = BookLogic.BookSelfType.valueOf(bundle.getString("BookSelfType"));
            categoryId = bundle.getString("categoryId");
            pkgId = bundle.getString("pkgId");
            activityV5.ga_tag_category = bundle.getString("ga_tag_category");
        }
        // The origin flags set here decide which rent check startDownload runs: download history,
        // the "blog" origin, or the general check.
        extraFrom = bundle.getString("extra_from", "");
        if (extraFrom != null && extraFrom.length() > 0) {
            if (extraFrom.equals("blog")) {
                isFromBlog = true;
            }
        }
        if (bookSelfType == BookLogic.BookSelfType.Download_History) {
            isFromDownloadHistory = true;
        }

        // isMultipleBook can only stay true when multi-format support is on; the code that reads
        // bookInfoList relies on this.
        if (!isEnableMultiFormat) isMultipleBook = false;
        if (bookSelfType == BookLogic.BookSelfType.Buy) {
            launchARBtnContainer.setVisibility(View.GONE);
        }
        boolean bLogin = PersonalLogic.getInstance().isLogin();
        boolean bTrial = PersonalLogic.getInstance().isTrialUser();
        // The favour (subscribe) icon is hidden when nobody is logged in, when a trial user opens
        // a Recommend_Book shelf entry, or on the Buy shelf.
        if (!bLogin || (bLogin && bTrial && bookSelfType == BookLogic.BookSelfType.Recommend_Book) || bookSelfType == BookLogic.BookSelfType.Buy) {
            imgFavor.setVisibility(View.GONE);
        }

        // Maps the incoming tag category to an analytics category by substring tests in a fixed
        // order; the first match wins. A tag holding the normal-package string with pkgId P1 and
        // categoryId C2 yields the booklist string + "_P1_C2".
        if (activityV5.ga_tag_category != null && activityV5.ga_tag_category.length() > 0) {
            if (activityV5.ga_tag_category.contains(getString(R.string.category_normalpkg))) {
                activityV5.ga_category = getString(R.string.category_booklist) + "_" + pkgId + "_" + categoryId;
            } else if (activityV5.ga_tag_category.contains(getString(R.string.category_buy))) {
                activityV5.ga_category = getString(R.string.category_buy) + "_" + categoryId;
            } else if (activityV5.ga_tag_category.contains(getString(R.string.category_search))) {
                activityV5.ga_category = getString(R.string.category_search);
            } else if (activityV5.ga_tag_category.contains(getString(R.string.category_ar_bookcase))) {
                activityV5.ga_category = getString(R.string.category_ar_bookcase);
            } else if (activityV5.ga_tag_category.contains(getString(R.string.category_download_record))) {
                activityV5.ga_category = getString(R.string.category_download_record);
            } else if (activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_new_arrival))) {
                activityV5.ga_category = getString(R.string.category_booklist) + "_" + pkgId + "_" + getString(R.string.mainpage_module_new_arrival);
            } else if (activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_time_limited_download))) {
                activityV5.ga_category = getString(R.string.category_booklist) + "_" + pkgId + "_" + getString(R.string.mainpage_module_time_limited_download);
            } else if (activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_top6))) {
                activityV5.ga_category = getString(R.string.category_booklist) + "_" + pkgId + "_" + getString(R.string.mainpage_module_top6) + "_" + categoryId;
            } else if (activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_charts))) {
                activityV5.ga_category = getString(R.string.category_booklist) + "_" + pkgId + "_" + getString(R.string.mainpage_module_charts);
            } else if (activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_followed))) {
                activityV5.ga_category = getString(R.string.category_booklist) + "_" + pkgId + "_" + getString(R.string.mainpage_module_followed);
            } else if (activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_read_usual))) {
                activityV5.ga_category = getString(R.string.category_booklist) + "_" + pkgId + "_" + getString(R.string.mainpage_module_read_usual);
            } else if (activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_read_last))) {
                if (BookShelfLogic.isBuyPkg(pkgId)) {
                    activityV5.ga_category = getString(R.string.category_buy) + "_" + getString(R.string.mainpage_module_read_last);
                } else {
                    activityV5.ga_category = getString(R.string.category_booklist) + "_" + pkgId + "_" + getString(R.string.mainpage_module_read_last);
                }
            } else if (activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_recommend_magz))) {
                if (BookShelfLogic.isTrialPkg(pkgId)) {
                    activityV5.ga_category = getString(R.string.category_trial) + "_" + getString(R.string.mainpage_module_recommend_magz);
                }
            } else if (activityV5.ga_tag_category.contains(getString(R.string.category_recommendbuy))) {
                if (BookShelfLogic.isBuyPkg(pkgId)) {
                    activityV5.ga_category = getString(R.string.category_buy) + "_" + getString(R.string.category_recommendbuy);
                }
            } else if (activityV5.ga_tag_category.contains(getString(R.string.mainpage_module_recommend_book))) {
                if (BookShelfLogic.isTrialPkg(pkgId)) {
                    activityV5.ga_category = getString(R.string.category_trial) + "_" + getString(R.string.mainpage_module_recommend_magz);
                }
            } else if (activityV5.ga_tag_category.startsWith("@")) {
                activityV5.ga_category = getString(R.string.category_booklist) + "_" + pkgId + "_" + activityV5.ga_tag_category.replace("@", "");
            }

            // The open event is sent only when both a category and a bookId exist. For a series,
            // onLoadFinished sends it again with the book the pager actually shows.
            if (activityV5.ga_category != null && activityV5.ga_category.length() > 0
                    && bookId != null && bookId.length() > 0) {
                activityV5.ga_action = getString(R.string.action_open);
                activityV5.ga_label = getString(R.string.label_book_info) + "_" + bookId;
                HBApplication.setFirebaseLogEvent(activityV5.ga_category, activityV5.ga_action, activityV5.ga_label, "");
            }
        }
    }

    /**
     * Sets the side padding so that neighbouring covers peek in at the edges, works out the width
     * each cover item gets, then attaches the adapter that fits the page type.
     */
    private void setUpBookCoverPager() {
        int innerContainerWidth = 0;

        boolean isMultiMonitorEnable = false;
        float ratio;
        DisplayMetrics dis = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dis);
        ratio = (float) dis.widthPixels / (float) dis.heightPixels;
        // A width/height ratio above 0.7 turns on the 1.15 padding scale, which only the pad
        // branch uses; a 1600x2560 screen gives 0.625 and stays at 1.
        if (ratio * 10 > 7) {
            isMultiMonitorEnable = true;
        }
        float scale = isMultiMonitorEnable ? 1.15f : 1f;
        if (SystemManager.getInstance().isPad()) {
            // Pad example, 1600 px wide with scale 1: side padding 1600*125/450 = 444, gap
            // 1600*20/450 = 71, so each cover gets 1600 - 888 - 71 = 641 px.
            int sidePadding = (int) (dis.widthPixels * 125 * scale / 450);
            int padding = (dis.widthPixels * 20) / (410 + 40);
            innerContainerWidth = dis.widthPixels - sidePadding * 2 - padding;
            bookCoverViewPager.setPadding(sidePadding, 0, sidePadding, 0);
        } else {
            // Phone example, 1080 px wide: side padding 86400/370 = 233, gap 21600/370 = 58, so
            // each cover gets 1080 - 466 - 58 = 556 px.
            int sidePadding = (dis.widthPixels * 80) / (350 + 20);
            int padding = (dis.widthPixels * 20) / (350 + 20);
            innerContainerWidth = dis.widthPixels - sidePadding * 2 - padding;
            bookCoverViewPager.setPadding(sidePadding, 0, sidePadding, 0);
        }

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        bookCoverViewPager.setLayoutManager(layoutManager);

        if (bookInfoType == BookInfoType.SERIES_BOOKS) {
            bookCoverCursorAdapter = new SeriesBookInfoCoverCursorAdapter(getActivity(), this, null, innerContainerWidth, isEnableMultiFormat);
            bookCoverViewPager.setAdapter(bookCoverCursorAdapter);
        } else {
            // The value passed to the data adapter is 0 for a multi-format set or an EPUB, 1 for a
            // PDF, and 2 for anything else. It needs bookInfo loaded, which is why only initData
            // reaches this branch.
            int availableView = 0;
            if (isMultipleBook || BookFormatIsEPUB(bookInfo)) {
                availableView = 0;
            } else if (BookFormatIsPDF(bookInfo.getFormat())) {
                availableView = 1;
            } else {//MEDIA
                availableView = 2;
            }

            ArrayList<String> bookCoverList = new ArrayList<>();
            bookCoverList.add(bookInfo.getBook_cover_huge());
            bookCoverDataAdapter = new SeriesBookInfoCoverDataAdapter(getActivity(), this, bookCoverList, innerContainerWidth, availableView);
            bookCoverViewPager.setAdapter(bookCoverDataAdapter);
        }

        bookCoverViewPager.setHasFixedSize(true);
        bookCoverViewPager.setLongClickable(true);
        bookCoverViewPager.setSinglePageFling(false);
        // Leaving idle marks the page data as changing. When the pager settles on a book other
        // than bookId, the chapter list is cleared at once and the switch itself runs 200 ms
        // later.
        bookCoverViewPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    isCoverScrollDataChanging = true;
                    if (bookInfoType == BookInfoType.SERIES_BOOKS) {
                        SeriesBookInfoCoverCursorAdapter adapter = bookCoverCursorAdapter;
                    }
                } else {
                    if (bookInfoType == BookInfoType.SERIES_BOOKS && bookCoverCursorAdapter != null) {
                        String curBookId = bookCoverCursorAdapter.getBookId(bookCoverViewPager.getCurrentPosition());
                        if (!curBookId.equalsIgnoreCase(bookId)) {
                            chapterCursorAdapter.swapCursor(null);

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Inside the delayed switch: a new identity token makes tasks
                                    // queued for the previous book skip their work. The download
                                    // loaders are destroyed because initLoader would otherwise
                                    // reuse queries bound to the previous bookId.
                                    bookId = curBookId;
                                    curBookIdentify = System.currentTimeMillis() + bookId;
                                    if (SubscribeMessage != null && SubscribeMessage.isShowing()) {
                                        SubscribeMessage.dismiss();
                                    }
                                    if (BookFormatWindow != null && BookFormatWindow.isShowing()) {
                                        BookFormatWindow.dismiss();
                                        makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
                                    }
                                    LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_EPUB);
                                    LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_MEDIA);
                                    LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_PDF);
                                    updateCurrentBookInfo();
                                }
                            }, 200);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Returns early before the pager has laid out any child. The width and padding
                // worked out here only go to the log.
                if (bookCoverViewPager == null) {
                    return;
                }
                if (bookCoverViewPager.getChildCount() == 0) {
                    return;
                }
                int width = bookCoverViewPager.getChildAt(0).getWidth();
                int padding = (bookCoverViewPager.getWidth() - width) / 2;
                LogUtil.i("###", "onScrolled width=" + width + " padding=" + padding + " dx=" + dx + " dy=" + dy);
            }
        });
        bookCoverViewPager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void OnPageChanged(int oldPosition, int newPosition) {
                LogUtil.d("test", "oldPosition:" + oldPosition + " newPosition:" + newPosition);
            }
        });
        bookCoverViewPager.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        });
    }

    /**
     * The custom layout manager calls onLayoutReady after every layout pass, which is what starts
     * initData for a single book. The adapter starts without a cursor; the chapter loader fills
     * it.
     */
    private void setUpChapterList() {
        chatperList.setHasFixedSize(true);
        chatperList.setLayoutManager(new MyLinearLayoutManager(getActivity(), this));
        chapterCursorAdapter = new SeriesBookInfoChapterCursorAdapter(getActivity(), this, null, isEnableMultiFormat, bookSelfType, pkgId);
        chatperList.setAdapter(chapterCursorAdapter);
        chatperList.setItemAnimator(new DefaultItemAnimator());

        Drawable dividerDrawable = getResources().getDrawable(R.drawable.chapter_list_divider);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), 1, dividerDrawable);
        chatperList.addItemDecoration(dividerItemDecoration);
    }

    /**
     * One switch for wiring and unwiring every click and scroll listener. It checks for null
     * views, because onDestroy and the rotation teardown call it as well.
     */
    private void setUpListener(boolean isOpen) {
        if (backBtn != null) backBtn.setOnClickListener(isOpen ? this : null);
        if (descriptionBtnContainer != null)
            descriptionBtnContainer.setOnClickListener(isOpen ? this : null);
        if (launchARBtnContainer != null)
            launchARBtnContainer.setOnClickListener(isOpen ? this : null);
        if (downloadReadBtnContainer != null)
            downloadReadBtnContainer.setOnClickListener(isOpen ? this : null);
        if (imgFavor != null) imgFavor.setOnClickListener(isOpen ? this : null);

        if (chatperList != null) {
            if (isOpen) {
                chatperList.addOnScrollListener(chapterListScrollListener);
            } else {
                chatperList.removeOnScrollListener(chapterListScrollListener);
            }
        }
    }

    /**
     * Runs from every onResume. restartLoader then queries the series again, so covers and
     * download changes made elsewhere show up on return.
     */
    private void initLoader() {
        if (bookInfoType == BookInfoType.SERIES_BOOKS) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLoader(LOADER_ID_SERIES);
                }
            }, 0);
        }
    }

    /**
     * Single-book only. It loads the BookInfo, closes the page when none is stored locally, then
     * builds the cover pager, title, subscription icon and download button before starting all
     * four book loaders and the syncs.
     */
    private void initData() {
        if (bookInfoType != BookInfoType.SERIES_BOOKS) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
                    if (bookInfo == null) {
                        doClosePage();
                    } else {
                        isMonthly = bookInfo.getOrderType() == 1 ? true : false;

                        if (bookInfo.getHas_ar_images() != null) {
                            hasArImages = bookInfo.getHas_ar_images().equalsIgnoreCase("1") ? true : false;
                        } else {
                            hasArImages = false;
                        }
                        makeLaunchARBtnState();

                        // The sibling list must be loaded before the PDF check below and before
                        // the loaders start, because the loaders read bookInfoList for
                        // multi-format books.
                        if (isMultipleBook) {
                            getMultiBookFormat();
                        }

                        hasPDFChapterCover = false;
                        if (isMultipleBook) {
                            for (BookInfo bookInfo : bookInfoList) {
                                if (BookFormatIsPDF(bookInfo.getFormat())) {
                                    hasPDFChapterCover = true;
                                    break;
                                }
                            }
                        } else {
                            hasPDFChapterCover = BookFormatIsPDF(bookInfo.getFormat());
                        }
                        chapterCursorAdapter.setHasPDFChapterCover(hasPDFChapterCover);
                        chapterCursorAdapter.setBookFileSize(bookInfo.getFileSize());

                        setUpBookCoverPager();
                        setUpBookTitle();
                        chapterCursorAdapter.setChapterLoading(true);
                        String bookISBN = bookInfo.getBook_ISBN();
                        if (bookISBN != null && bookISBN.length() > 0) {
                            isbn = bookISBN;
                            isSubscribedOld = isSubscribed = checkOrderBook();
                            makeSubscribeBtnState(isSubscribed ?
                                    BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);
                        }
                        // true closes the format popup if it is open and resets the button to
                        // match the download state just loaded.
                        updateDowanLoadReadUI(true);

                        startLoader(LOADER_ID_MONITOR_CHAPTER);
                        startLoader(LOADER_ID_MONITOR_DL_PDF);
                        startLoader(LOADER_ID_MONITOR_DL_EPUB);
                        startLoader(LOADER_ID_MONITOR_DL_MEDIA);

                        // Syncs the sibling formats first, then this book. Only this book's ticket
                        // is kept, so bookInfoReceiver reacts only to the current book.
                        updateOtherBookInfo();

                        updateBookInfo();
                    }
                }
            }, 0);
        }
    }

    /**
     * Stores the ticket of the sync request; bookInfoReceiver ignores broadcasts carrying any
     * other ticket.
     */
    private void updateBookInfo() {
        bookInfoTicketId = SyncDataLogic.getInstance().syncBookInfo(bookId, true, true);
    }

    /**
     * Starts a sync for every sibling format except the book on screen. The second argument is
     * true for PDF siblings and false for the others; their tickets are not kept.
     */
    private void updateOtherBookInfo() {
        if (isMultipleBook && bookInfoList != null) {
            for (BookInfo bookInfo : bookInfoList) {
                if (!bookInfo.getBook_id().equals(this.bookInfo.getBook_id())) {
                    if (BookFormatIsPDF(bookInfo.getFormat())) {
                        SyncDataLogic.getInstance().syncBookInfo(bookInfo.getBook_id(), true,true);
                    } else {
                        SyncDataLogic.getInstance().syncBookInfo(bookInfo.getBook_id(), false,true);
                    }
                }
            }
        }
    }

    /**
     * Registers or unregisters the three receivers with CommunicationsManager, using the request
     * type names as intent actions.
     */
    private void setBroadcastReceiver(boolean isOpen) {
        if (isOpen) {
            //book info
            IntentFilter intentFilter1 = new IntentFilter(RequestType.GET_BOOK_INFO.toString());
            CommunicationsManager.getInstance().registerReceiver(bookInfoReceiver, intentFilter1);

            //del subscribe
            IntentFilter dSubscribeBookFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
            CommunicationsManager.getInstance().registerReceiver(delSubscribeReceiver, dSubscribeBookFilter);

            //add subscribe
            IntentFilter aSubscribeBookFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
            CommunicationsManager.getInstance().registerReceiver(addSubscribeReceiver, aSubscribeBookFilter);
        } else {
            CommunicationsManager.getInstance().unRegisterReceiver(bookInfoReceiver);
            CommunicationsManager.getInstance().unRegisterReceiver(delSubscribeReceiver);
            CommunicationsManager.getInstance().unRegisterReceiver(addSubscribeReceiver);
        }
    }

    /**
     * Reloads the current book off the main thread, then refreshes the UI on it. Each step
     * compares the captured token with curBookIdentify, so a task queued for a book the user has
     * already left skips the reload, the sync and most of the UI pass.
     */
    private void updateCurrentBookInfo() {
        String identify = curBookIdentify;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The fragment may have been removed while the task waited in the executor.
                if (!isAdded()) {
                    return;
                }
                if (identify.equalsIgnoreCase(curBookIdentify)) {
                    bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
                    isMonthly = bookInfo.getOrderType() == 1 ? true : false;

                    if (bookInfo.getHas_ar_images() != null) {
                        hasArImages = bookInfo.getHas_ar_images().equalsIgnoreCase("1") ? true : false;
                    } else {
                        hasArImages = false;
                    }
                }
                if (identify.equalsIgnoreCase(curBookIdentify)) {
                    getMultiBookFormat();
                }

                // Recomputed on every switch: a book counts as multi-format only when at least two
                // formats were found.
                if (isEnableMultiFormat) {
                    isMultipleBook = (bookInfoList != null && bookInfoList.size() > 1) ? true : false;
                } else {
                    isMultipleBook = false;
                }

                if (identify.equalsIgnoreCase(curBookIdentify)) {
                    updateOtherBookInfo();
                    updateBookInfo();
                }

                // The AR icon is refreshed before the staleness check. Everything after the check
                // (title, chapter flags, loaders, subscription, download button) is applied only
                // for the book still on screen.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        makeLaunchARBtnState();

                        if (!identify.equalsIgnoreCase(curBookIdentify)) {
                            return;
                        }

                        setUpBookTitle();

                        hasPDFChapterCover = false;
                        if (isMultipleBook) {
                            for (BookInfo bookInfo : bookInfoList) {
                                if (BookFormatIsPDF(bookInfo.getFormat())) {
                                    hasPDFChapterCover = true;
                                    break;
                                }
                            }
                        } else {
                            hasPDFChapterCover = BookFormatIsPDF(bookInfo.getFormat());
                        }
                        chapterCursorAdapter.setHasPDFChapterCover(hasPDFChapterCover);
                        chapterCursorAdapter.setBookFileSize(bookInfo.getFileSize());
                        chapterCursorAdapter.setChapterLoading(true);
                        startLoader(LOADER_ID_MONITOR_CHAPTER);
                        startLoader(LOADER_ID_MONITOR_DL_PDF);
                        startLoader(LOADER_ID_MONITOR_DL_EPUB);
                        startLoader(LOADER_ID_MONITOR_DL_MEDIA);

                        isSubscribedOld = isSubscribed = checkOrderBook();
                        makeSubscribeBtnState(isSubscribed ?
                                BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);

                        updateDowanLoadReadUI(true);
                        // Re-enables the description button once the new book's data is in place.
                        isCoverScrollDataChanging = false;
                    }
                });
            }
        };
        executor.submit(runnable);
    }

    /**
     * In series mode the title and name come from the cover cursor at the pager's current
     * position, with null or empty values shown as blank. A single book leaves the title blank and
     * shows its BookInfo name.
     */
    private void setUpBookTitle() {
        if (bookInfoType == BookInfoType.SERIES_BOOKS) {
            int curPosition = bookCoverViewPager.getCurrentPosition();
            String isbnName = bookCoverCursorAdapter.getISBNName(curPosition);
            String bookName = bookCoverCursorAdapter.getBookName(curPosition);
            if (isbnName == null || isbnName.length() == 0) {
                bookTitle.setText("");
            } else {
                bookTitle.setText(isbnName);
            }
            if (bookName == null || bookName.length() == 0) {
                this.bookName.setText("");
            } else {
                this.bookName.setText(bookName);
            }
        } else {
            bookTitle.setText("");
            this.bookName.setText(bookInfo.getBook_name());
        }
    }

    /**
     * The series and chapter loaders are restarted so each call queries with the current bookId.
     * The download loaders use initLoader, which keeps an existing loader, so they only pick up a
     * new book after destroyLoader. Any exception is printed and swallowed.
     */
    private void startLoader(int loaderID) {
        try {
            switch (loaderID) {
                case LOADER_ID_SERIES:
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID_SERIES, null, this);
                    break;
                case LOADER_ID_MONITOR_CHAPTER:
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID_MONITOR_CHAPTER, null, this);
                    break;
                case LOADER_ID_MONITOR_DL_PDF:
                    LoaderManager.getInstance(this).initLoader(LOADER_ID_MONITOR_DL_PDF, null, this);
                    break;
                case LOADER_ID_MONITOR_DL_EPUB:
                    LoaderManager.getInstance(this).initLoader(LOADER_ID_MONITOR_DL_EPUB, null, this);
                    break;
                case LOADER_ID_MONITOR_DL_MEDIA:
                    LoaderManager.getInstance(this).initLoader(LOADER_ID_MONITOR_DL_MEDIA, null, this);
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Loader<Cursor> cursorLoader = null;
        switch (id) {
            case LOADER_ID_SERIES:
                // Fiction packages pass the categoryId in the query's third slot; extra category
                // IDs pass "-1" in both slots; all other packages pass it in the second slot.
                if (isFictionPkg(pkgId)) {
                    cursorLoader = BookShelfLogic.getInstance().getCloudSeriesLoader(isbn, "-1", categoryId, pkgId, is18X,isEnableMultiFormat);
                } else {
                    if (BookLogic.isExtraCategoryId(categoryId)) {
                        cursorLoader = BookShelfLogic.getInstance().getCloudSeriesLoader(isbn, "-1", "-1", pkgId, is18X,isEnableMultiFormat);
                    } else {
                        cursorLoader = BookShelfLogic.getInstance().getCloudSeriesLoader(isbn, categoryId, "-1", pkgId, is18X,isEnableMultiFormat);
                    }
                }
                break;
            case LOADER_ID_MONITOR_CHAPTER:
                // For a multi-format set the chapter catalog comes from the first PDF sibling,
                // else the first EPUB sibling, else the current bookId. onLoadFinished and
                // updateAllBookInfoFromResume repeat the same choice.
                if (isMultipleBook) {
                    String pdfbookId = null;
                    for (BookInfo b : bookInfoList) {
                        if (BookFormatIsPDF(b.getFormat())) {
                            pdfbookId = b.getBook_id();
                            break;
                        }
                    }

                    if (pdfbookId == null) {
                        for (BookInfo b : bookInfoList) {
                            if (BookFormatIsEPUB(b)) {
                                pdfbookId = b.getBook_id();
                                break;
                            }
                        }
                    }

                    pdfbookId = pdfbookId == null ? bookId : pdfbookId;

                    cursorLoader = BookLogic.getInstance().getMonitorBookInfoCatalogByMaskCursorLoader(getActivity(), pdfbookId, true, true);
                } else {
                    cursorLoader = BookLogic.getInstance().getMonitorBookInfoCatalogByMaskCursorLoader(getActivity(), bookId, true, true);
                }
                break;
            case LOADER_ID_MONITOR_DL_PDF:
                // The loop has no break, so when several siblings match, the loader for the last
                // match in list order is returned.
                if (isMultipleBook) {
                    for (BookInfo b : bookInfoList) {
                        if (BookFormatIsPDF(b.getFormat())) {
                            cursorLoader = DownloadLogic.getInstance().getMonitorBookDownloadedCursorLoader(getActivity(), b.getBook_id());
                        }
                    }
                } else {
                    if (BookFormatIsPDF(bookInfo.getFormat())) {
                        cursorLoader = DownloadLogic.getInstance().getMonitorBookDownloadedCursorLoader(getActivity(), bookId);
                    }
                }
                break;
            case LOADER_ID_MONITOR_DL_EPUB:
                if (isMultipleBook) {
                    for (BookInfo b : bookInfoList) {
                        if (BookFormatIsEPUB(b)) {
                            cursorLoader = DownloadLogic.getInstance().getMonitorBookDownloadedCursorLoader(getActivity(), b.getBook_id());
                        }
                    }
                } else {
                    if (BookFormatIsEPUB(bookInfo)) {
                        cursorLoader = DownloadLogic.getInstance().getMonitorBookDownloadedCursorLoader(getActivity(), bookId);
                    }
                }
                break;
            case LOADER_ID_MONITOR_DL_MEDIA:
                if (isMultipleBook) {
                    for (BookInfo b : bookInfoList) {
                        if (b.isMultiMedia()) {
                            cursorLoader = DownloadLogic.getInstance().getMonitorBookDownloadedCursorLoader(getActivity(), b.getBook_id());
                        }
                    }
                } else {
                    if (bookInfo.isMultiMedia()) {
                        cursorLoader = DownloadLogic.getInstance().getMonitorBookDownloadedCursorLoader(getActivity(), bookId);
                    }
                }
                break;
        }
        if (cursorLoader != null) {
            ((CursorLoader) cursorLoader).setUpdateThrottle(100);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();
        switch (loaderId) {
            case LOADER_ID_SERIES:
                if (cursor == null || cursor.isClosed()) return;
                // Must run before swapCursor: findSpecifiedBook moves the cursor and rewinds it to
                // the first row.
                int currentPos = findSpecifiedBook(cursor);
                bookCoverCursorAdapter.swapCursor(cursor);
                if (cursor.getCount() != 0 && !isFirstTimeGetCurrentBookInfo) {
                    isFirstTimeGetCurrentBookInfo = true;
                    // The first non-empty series cursor sets bookId to the book at the pager's
                    // current position and gives it a new token.
                    bookId = bookCoverCursorAdapter.getBookId(bookCoverViewPager.getCurrentPosition());

                    if (activityV5.ga_category != null && activityV5.ga_category.length() > 0
                            && bookId != null && bookId.length() > 0) {
                        activityV5.ga_action = getString(R.string.action_open);
                        activityV5.ga_label = getString(R.string.label_book_info) + "_" + bookId;
                        HBApplication.setFirebaseLogEvent(activityV5.ga_category, activityV5.ga_action, activityV5.ga_label, "");
                    }

                    curBookIdentify = System.currentTimeMillis() + bookId;
                    // findSpecifiedBook returns -1 for a one-row series, or 0 when the passed-in
                    // book is first, and the current book is refreshed at once. A later position
                    // waits for the delayed jump below, which refreshes after scrolling.
                    if (currentPos <= 0) {
                        updateCurrentBookInfo();
                    }
                }

                // Jumps once, 500 ms later, to the passed-in book. bookId goes back to oriBookId,
                // popups close, the download loaders are dropped, and the book is reloaded,
                // following the same steps as a manual cover switch.
                if (currentPos > 0 && currentPos != bookCoverViewPager.getCurrentPosition() && !isScrollToSpecifiedItem) {
                    mHandler.postDelayed(() -> {
                        if (!isAdded() || isDetached()) return;
                        isScrollToSpecifiedItem = true;
                        bookCoverViewPager.scrollToPosition(currentPos);

                        chapterCursorAdapter.swapCursor(null);
                        bookId = oriBookId;
                        curBookIdentify = System.currentTimeMillis() + bookId;
                        if (SubscribeMessage != null && SubscribeMessage.isShowing()) {
                            SubscribeMessage.dismiss();
                        }
                        if (BookFormatWindow != null && BookFormatWindow.isShowing()) {
                            BookFormatWindow.dismiss();
                            makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
                        }
                        LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_EPUB);
                        LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_MEDIA);
                        LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_PDF);
                        updateCurrentBookInfo();
                    }, 500);
                }
                break;
            case LOADER_ID_MONITOR_CHAPTER:
                if (chapterCursorAdapter == null) return;

                // Tells the chapter adapter which book its rows belong to, using the same
                // PDF-then-EPUB choice as the chapter query.
                String pdfBookId = null;
                if (isMultipleBook) {
                    for (BookInfo b : bookInfoList) {
                        if (BookFormatIsPDF(b.getFormat())) {
                            pdfBookId = b.getBook_id();
                            break;
                        }
                    }
                    if (pdfBookId == null) {
                        for (BookInfo b : bookInfoList) {
                            if (BookFormatIsEPUB(b)) {
                                pdfBookId = b.getBook_id();
                                break;
                            }
                        }
                    }
                    pdfBookId = pdfBookId == null ? bookInfo.getBook_id() : pdfBookId;
                    chapterCursorAdapter.updateBookInfo(userId, pdfBookId);
                } else {
                    chapterCursorAdapter.updateBookInfo(userId, bookInfo.getBook_id());
                }

                if (cursor == null || cursor.isClosed()) return;
                // The loading indicator is cleared only when the cursor has rows; an empty catalog
                // leaves it as it was.
                if (cursor.getCount() > 0) chapterCursorAdapter.setChapterLoading(false);
                chapterCursorAdapter.swapCursor(cursor);
                break;
            // A PDF download change first starts a sync for the first PDF sibling, or for this
            // book, with flag true. It then falls through to the shared download handling.
            case LOADER_ID_MONITOR_DL_PDF:
                if (isMultipleBook) {
                    if (bookInfoList != null) {
                        for (BookInfo bookInfo : bookInfoList) {
                            if (BookFormatIsPDF(bookInfo.getFormat())) {
                                SyncDataLogic.getInstance().syncBookInfo(bookInfo.getBook_id(), true);
                                break;
                            }
                        }
                    }
                } else {
                    SyncDataLogic.getInstance().syncBookInfo(bookId, true);
                }
                // falls through
            case LOADER_ID_MONITOR_DL_EPUB:
            case LOADER_ID_MONITOR_DL_MEDIA:
                // When the first row carries a downloadState column, bookInfo and the sibling list
                // are reloaded and the button is refreshed with false, so an open format popup
                // stays open and keeps its selection.
                if (cursor != null && cursor.moveToFirst()) {
                    if (cursor.getColumnIndex("downloadState") > -1) {
                        bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
                        if (isMultipleBook) getMultiBookFormat();
                        updateDowanLoadReadUI(false);
                    }
                }

                // Tells the single-book cover adapter once the current book reads as downloaded.
                if (checkDownloadState(bookInfo) == FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                    if (bookInfoType == BookInfoType.SINGLE_BOOK) {
                        if (bookCoverDataAdapter != null) bookCoverDataAdapter.notifyBookIsDownloaded(true);
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        int loaderId = loader.getId();
        switch (loaderId) {
            case LOADER_ID_SERIES:
                if (bookCoverCursorAdapter != null) bookCoverCursorAdapter.swapCursor(null);
                break;
            case LOADER_ID_MONITOR_CHAPTER:
                if (chapterCursorAdapter != null) chapterCursorAdapter.swapCursor(null);
                break;
        }
    }

    /**
     * Returns the row index of oriBookId, or -1 when the cursor has at most one row, and always
     * leaves the cursor on its first row. With rows [X, Y, Z] and oriBookId Y it returns 1.
     */
    private int findSpecifiedBook(Cursor cursor) {
        cursor.moveToFirst();
        if (cursor.getCount() <= 1) return -1;
        int count = 0;
        while (!cursor.getString(cursor.getColumnIndexOrThrow("bookId")).equalsIgnoreCase(oriBookId)) {
            count++;
            if (!cursor.moveToNext()) {
                break;
            }
        }
        cursor.moveToFirst();
        return count;
    }

    /**
     * Lets the host stop the series and chapter loaders; the download loaders are not touched.
     */
    public void destroyLodaer() {
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID_SERIES);
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID_MONITOR_CHAPTER);
    }

    @Override
    public void onDetach() {
        LogUtil.d("###", "onDetach");
        BusProvider.getInstance().unregister(this);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        LogUtil.d("###", "onDestroy");
        if (executor != null) {
            executor.shutdownNow();
        }
        super.onDestroy();
        setUpListener(false);
        setBroadcastReceiver(false);
    }

    /**
     * Loads every stored format that shares the current book's ISBN and version. It needs bookInfo
     * loaded and does nothing while multi-format support is off.
     */
    private void getMultiBookFormat() {
        if (isEnableMultiFormat) {
            bookInfoList = BookLogic.getInstance().getMultipleFormatBookList(userId, bookInfo.getBook_ISBN(), bookInfo.getBookVersion());
        }
    }

    protected boolean checkOrderBook() {
        return BookLogic.getInstance().checkBooOrder(isbn);
    }

    /**
     * Prefers the publisher's time and falls back to the book's time. Both hold seconds and are
     * multiplied by 1000, so "1500" becomes 1500000 ms. An empty result means no usable time, or
     * the book or any extend entry says not to show it.
     */
    private String checkPublishDateStr() {
        String book_publishTime = bookInfo.getBook_publistTime();
        String cp_publishTime = bookInfo.getCp_publistTime();
        long publishTime = 0;
        try {
            if (cp_publishTime != null && !"".equals(cp_publishTime)) {
                long ret = Long.parseLong(cp_publishTime);
                publishTime = ret * 1000;
            } else if (book_publishTime != null && !"".equals(book_publishTime)) {
                long ret = Long.parseLong(book_publishTime);
                publishTime = ret * 1000;
            } else {
                publishTime = 0;
            }
        } catch (Exception ex) {
            // When parsing the publisher's time fails, the book's time is tried instead.
            if (book_publishTime != null && !"".equals(book_publishTime)) {
                long ret = Long.parseLong(book_publishTime);
                publishTime = ret * 1000;
            } else {
                publishTime = 0;
            }
        }

        if (publishTime < 1) return "";

        String publishTimeStr = "";
        try {
            String strTime = StringUtil.getStrTime2(publishTime, "yyyy-MM-dd");
            boolean isBookShow = bookInfo.getShowPublishTime();
            List<BookInfo.ExtendInfo> extendInfoList = bookInfo.getExtendInfoList();
            for (BookInfo.ExtendInfo extendInfo : extendInfoList) {
                if (!extendInfo.isShowPublishTime()) {
                    isBookShow = false;
                    break;
                }
            }
            if (!isBookShow) return publishTimeStr;
            publishTimeStr = strTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publishTimeStr;
    }

    private String checkCategoryStr() {
        return "";
    }

    /**
     * Joins one label per sibling, in list order, with "、" between labels; any entry that is
     * neither EPUB nor PDF counts as media. A list [PDF, EPUB] yields "PDF、ePub".
     */
    private String checkFormatStr() {
        String formatTxt = "";
        String pdf = "PDF";
        String epub = "ePub";
        String media = "影音";

        if (isMultipleBook) {
            int count = 0;
            String formatStr = "";
            if (bookInfoList != null) {
                for (BookInfo bookInfo : bookInfoList) {
                    if (BookFormatIsEPUB(bookInfo)) {
                        count++;
                        if (count > 1) {
                            formatStr = formatStr + "、" + epub;
                        } else {
                            formatStr = formatStr + epub;
                        }
                    } else if (BookFormatIsPDF(bookInfo.getFormat())) {
                        count++;
                        if (count > 1) {
                            formatStr = formatStr + "、" + pdf;
                        } else {
                            formatStr = formatStr + pdf;
                        }
                    } else {
                        count++;
                        if (count > 1) {
                            formatStr = formatStr + "、" + media;
                        } else {
                            formatStr = formatStr + media;
                        }
                    }
                }
            }
            formatTxt = formatStr;
        } else {
            if (BookFormatIsEPUB(bookInfo)) {
                formatTxt = epub;
            } else if (BookFormatIsPDF(bookInfo.getFormat())) {
                formatTxt = pdf;
            } else {
                formatTxt = media;
            }
        }
        return formatTxt;
    }

    /**
     * Pops the "description" back-stack entry inclusively, which removes the child fragment, then
     * hides the panel.
     */
    private void closeDescription() {
        if (DescriptionFragment != null) {
            getChildFragmentManager().popBackStack("description", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            DescriptionFragment = null;
        }
        descriptionOutContainer.setVisibility(View.GONE);
    }

    /**
     * Returns whether the panel opened; the caller sets the button selection from it. A null
     * description, or one containing the text "null", counts as not loaded yet: the page syncs
     * when online, shows a loading toast and returns false.
     */
    private boolean openDescription() {
        if (DescriptionFragment == null && bookInfo != null) {
            String description = BookDBManager.getInst().getBookDetailDescription(bookId);
            String category = BookDBManager.getInst().getBookCategorys(bookId, bookInfo.getBookPackageId(), BookShelfLogic.isFictionPkg(bookInfo.getBookPackageId()));
            if (description != null && !description.contains("null")) {
                descriptionOutContainer.setVisibility(View.VISIBLE);
                Bundle bundle = new Bundle();
                bundle.putString("bookId", bookId);
                bundle.putString("bookName", bookInfo.getBook_name());
                bundle.putString("bookAuthor", bookInfo.getBook_author());
                bundle.putString("bookPublisher", bookInfo.getBook_cp());
                bundle.putString("bookFormat", checkFormatStr());
                bundle.putString("bookPublishDate", checkPublishDateStr());
                bundle.putString("bookCategory", category);

                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                DescriptionFragment = new SeriesBookInfoDescriptionFragmentV5();

                DescriptionFragment.setArguments(bundle);
                transaction.add(R.id.description_in_container, DescriptionFragment);
                transaction.addToBackStack("description");
                transaction.commit();
                return true;
            } else {
                if (SystemManager.checkNetWorkState(getActivity())) {
                    SyncDataLogic.getInstance().syncBookInfo(bookId, true);
                }
                Toast.makeText(getActivity(), "書籍資料載入中", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(getActivity(), "書籍資料載入中", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Anchors the message under the description button and schedules its dismissal 3 s later.
     */
    private void openSubscribeMessage(String message) {
        if (SubscribeMessage != null && SubscribeMessage.isShowing()) {
            SubscribeMessage.dismiss();
        }
        if (SubscribeMessage != null) {
            SubscribeMessage.show(descriptionBtnContainer, message);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SubscribeMessage != null && SubscribeMessage.isShowing()) {
                    SubscribeMessage.dismiss();
                }
            }
        }, 3000);
    }

    /**
     * Toggles the format popup. The three format rows start absent with size "0" and no download
     * state; each matching book enables its row and fills in size and state. Media is the fallback
     * for anything that is neither PDF nor EPUB.
     */
    private void openBookFormatMenu() {
        if (BookFormatWindow != null) {
            if (BookFormatWindow.isShowing()) {
                BookFormatWindow.dismiss();
                makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
            } else {
                FormatState pdfState = new FormatState(FormatState.FILE_FORMAT.PDF, FormatState.DOWNLOAD_STATE.NONE, "0", false);
                FormatState epubState = new FormatState(FormatState.FILE_FORMAT.EPUB, FormatState.DOWNLOAD_STATE.NONE, "0", false);
                FormatState mediaState = new FormatState(FormatState.FILE_FORMAT.MEDIA, FormatState.DOWNLOAD_STATE.NONE, "0", false);

                if (isMultipleBook) {
                    for (BookInfo bookInfo : bookInfoList) {
                        if (BookFormatIsPDF(bookInfo.getFormat())) {
                            pdfState.update(true).update(bookInfo.getFileSize()).update(checkDownloadState(bookInfo));
                        } else if (BookFormatIsEPUB(bookInfo)) {
                            epubState.update(true).update(bookInfo.getFileSize()).update(checkDownloadState(bookInfo));
                        } else {
                            mediaState.update(true).update(bookInfo.getFileSize()).update(checkDownloadState(bookInfo));
                        }
                    }
                } else {
                    if (BookFormatIsPDF(bookInfo.getFormat())) {
                        pdfState.update(true).update(bookInfo.getFileSize()).update(checkDownloadState(bookInfo));
                    } else if (BookFormatIsEPUB(bookInfo)) {
                        epubState.update(true).update(bookInfo.getFileSize()).update(checkDownloadState(bookInfo));
                    } else {
                        mediaState.update(true).update(bookInfo.getFileSize()).update(checkDownloadState(bookInfo));
                    }
                }
                // The popup is told whether the page is in single-book mode.
                boolean isStruct = bookInfoType == BookInfoType.SINGLE_BOOK ? true : false;
                BookFormatWindow.show(downloadReadBtnContainer, isStruct, pdfState, epubState, mediaState);
                makeDownloadReadBtnState(BTN_STATE_OP.SET_SELECT, BTN_READ_TEXT_OP.NONE);
            }
        }
    }

    /**
     * Refreshes the popup's format rows, then the button's text and icon. true also closes the
     * popup and deselects the button; false keeps the current selection (CHECK).
     */
    private void updateDowanLoadReadUI(boolean isDismiss) {
        if (BookFormatWindow != null) {
            if (BookFormatWindow.isShowing() && isDismiss) {
                BookFormatWindow.dismiss();
                makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
            }

            if (isMultipleBook) {
                if (bookInfoList != null) {
                    for (BookInfo bookInfo : bookInfoList) {
                        updateDowanLoadReadPopup(bookInfo);
                    }
                }
            } else {
                updateDowanLoadReadPopup(bookInfo);
            }
        }

        // A multi-format set shows "read" only when every sibling has download state 7; states [7,
        // 4] give "download". With no sibling list the button is left as it was.
        if (isMultipleBook) {
            boolean isHasDownloadText = false;
            if (bookInfoList != null) {
                for (BookInfo bookInfo : bookInfoList) {
                    if (bookInfo.getDownloadState() != 7) {
                        isHasDownloadText = true;
                        break;
                    }
                }
                makeDownloadReadBtnState(isDismiss ? BTN_STATE_OP.SET_NOT_SELECT : BTN_STATE_OP.CHECK,
                        isHasDownloadText ? BTN_READ_TEXT_OP.SET_DOWNLOAD : BTN_READ_TEXT_OP.SET_READ);
            }
        } else {
            // With multi-format support on, a single book shows only "read" or "download". Without
            // it, the three-way result of checkDownloadState also allows "downloading".
            if (isEnableMultiFormat) {
                if (bookInfo.getDownloadState() == 7) {
                    makeDownloadReadBtnState(isDismiss ? BTN_STATE_OP.SET_NOT_SELECT : BTN_STATE_OP.CHECK, BTN_READ_TEXT_OP.SET_READ);
                } else {
                    makeDownloadReadBtnState(isDismiss ? BTN_STATE_OP.SET_NOT_SELECT : BTN_STATE_OP.CHECK, BTN_READ_TEXT_OP.SET_DOWNLOAD);
                }
            } else {
                FormatState.DOWNLOAD_STATE state = checkDownloadState(bookInfo);
                if (state == FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                    makeDownloadReadBtnState(isDismiss ? BTN_STATE_OP.SET_NOT_SELECT : BTN_STATE_OP.CHECK, BTN_READ_TEXT_OP.SET_READ);
                } else if (state == FormatState.DOWNLOAD_STATE.DOWNLOADING) {
                    makeDownloadReadBtnState(isDismiss ? BTN_STATE_OP.SET_NOT_SELECT : BTN_STATE_OP.CHECK, BTN_READ_TEXT_OP.SET_DOWNLOADING);
                } else {
                    makeDownloadReadBtnState(isDismiss ? BTN_STATE_OP.SET_NOT_SELECT : BTN_STATE_OP.CHECK, BTN_READ_TEXT_OP.SET_DOWNLOAD);
                }
            }
        }
    }

    /**
     * The media test comes first, so a multimedia book is shown as media even when its format code
     * also counts as EPUB. A book that is neither media nor EPUB goes to the PDF row.
     * BookFormatWindow must be non-null; both callers check.
     */
    private void updateDowanLoadReadPopup(BookInfo bookInfo) {
        FormatState.FILE_FORMAT format = bookInfo.isMultiMedia() ? FormatState.FILE_FORMAT.MEDIA :
                BookFormatIsEPUB(bookInfo) ? FormatState.FILE_FORMAT.EPUB : FormatState.FILE_FORMAT.PDF;
        FormatState.DOWNLOAD_STATE state = checkDownloadState(bookInfo);
        FormatState formatState = new FormatState(format, state, bookInfo.getFileSize(), true);
        BookFormatWindow.updateFormat(formatState);
    }

    /**
     * Maps raw values: download state 7 is DOWNLOADED; states 1 or 2 are DOWNLOADING; state 4
     * counts as DOWNLOADING only when the download type is not 0; everything else is NONE. For
     * example, state 4 with type 0 gives NONE.
     */
    public FormatState.DOWNLOAD_STATE checkDownloadState(BookInfo bookInfo) {
        FormatState.DOWNLOAD_STATE downloadState = bookInfo.getDownloadState() == 7 ? FormatState.DOWNLOAD_STATE.DOWNLOADED :
                (bookInfo.getDownloadType() != 0 && bookInfo.getDownloadState() == 4) ? FormatState.DOWNLOAD_STATE.DOWNLOADING :
                        (bookInfo.getDownloadState() == 2 || bookInfo.getDownloadState() == 1) ? FormatState.DOWNLOAD_STATE.DOWNLOADING :
                                FormatState.DOWNLOAD_STATE.NONE;
        return downloadState;
    }

    /**
     * Returns the selection before the call; CHECK only reads it.
     */
    private boolean makeDescriptionBtnState(BTN_STATE_OP op) {
        boolean isSelected = descriptionBtnContainer.isSelected();
        if (op != BTN_STATE_OP.CHECK) descriptionBtnContainer.setSelected(op == BTN_STATE_OP.SET_SELECT);
        return isSelected;
    }

    /**
     * Changes only the icon, picking the e-paper variant when that preference is set. Anything but
     * SET_SELECT shows the unselected icon.
     */
    private void makeSubscribeBtnState(BTN_STATE_OP op) {
        if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
            imgFavor.setImageResource(op == BTN_STATE_OP.SET_SELECT ? R.drawable.icon_favor_e : R.drawable.icon_unfavor_e);
        } else {
            imgFavor.setImageResource(op == BTN_STATE_OP.SET_SELECT ? R.drawable.icon_favor : R.drawable.icon_unfavor);
        }
    }

    private void makeLaunchARBtnState() {
        imgLaunchAR.setImageResource(hasArImages ? R.drawable.icon_3dcover : R.drawable.icon_3dbook);
    }

    /**
     * Returns the selection before the call. CHECK keeps the selection, and NONE keeps the current
     * text and icon.
     */
    private boolean makeDownloadReadBtnState(BTN_STATE_OP op, BTN_READ_TEXT_OP textOp) {
        boolean isSelected = downloadReadBtnContainer.isSelected();
        if (op != BTN_STATE_OP.CHECK)
            downloadReadBtnContainer.setSelected(op == BTN_STATE_OP.SET_SELECT);
        if (textOp != BTN_READ_TEXT_OP.NONE) {
            switch (textOp) {
                case SET_DOWNLOAD:
                    downloadReadBtn.setText(getResources().getString(R.string.series_bookinfo_btn_dr_download));
                    imgDownloadRead.setImageResource(R.drawable.bookmenu_dwload);
                    break;
                case SET_DOWNLOADING:
                    downloadReadBtn.setText(getResources().getString(R.string.series_bookinfo_btn_downloading));
                    imgDownloadRead.setImageResource(R.drawable.bookmenu_dwload);
                    break;
                case SET_READ:
                    downloadReadBtn.setText(getResources().getString(R.string.series_bookinfo_btn_dr_read));
                    imgDownloadRead.setImageResource(R.drawable.bookmenu_read);
                    break;
            }
        }
        return isSelected;
    }

    /**
     * Reports a subscription change to the main screen only when the final state differs from the
     * baseline, so subscribing and then unsubscribing reports nothing.
     */
    public void setSubscribeBeforeExit() {
        if (isSubscribed != isSubscribedOld) {
            MainActivityV5.hasSubscribeOperation = true;
        }
    }

    /**
     * Closes every overlay and records any subscription change before letting the activity handle
     * the back press.
     */
    private void doClosePage() {
        if (descriptionOutContainer != null && descriptionOutContainer.getVisibility() != View.GONE) {
            closeDescription();
            makeDescriptionBtnState(BTN_STATE_OP.SET_NOT_SELECT);
        }

        if (SubscribeMessage != null && SubscribeMessage.isShowing()) {
            SubscribeMessage.dismiss();
        }

        if (BookFormatWindow != null && BookFormatWindow.isShowing()) {
            BookFormatWindow.dismiss();
            makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
        }

        if (isSubscribed != isSubscribedOld) {
            MainActivityV5.hasSubscribeOperation = true;
        }

        ((SeriesBookInfoActivityV5) getActivity()).onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_toolbar_back) {
            doClosePage();
        } else if (view.getId() == R.id.rl_description) {
            if (SubscribeMessage != null && SubscribeMessage.isShowing()) {
                SubscribeMessage.dismiss();
            }

            if (BookFormatWindow != null && BookFormatWindow.isShowing()) {
                BookFormatWindow.dismiss();
                makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
            }

            if (descriptionOutContainer.getVisibility() != View.GONE) {
                closeDescription();
                makeDescriptionBtnState(BTN_STATE_OP.SET_NOT_SELECT);
            } else {
                if (!isCoverScrollDataChanging) {
                    makeDescriptionBtnState(openDescription() ?
                            BTN_STATE_OP.SET_SELECT : BTN_STATE_OP.SET_NOT_SELECT);
                }
            }
        } else if (view.getId() == R.id.rl_download_read) {
            onClickDownloadRead();
        }
    }

    /**
     * A dialog that cannot be cancelled; its single button only dismisses it.
     */
    private void showARNotSupportDialog() {
        KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        kollectDialogFragment.setCancelable(false);
        kollectDialogFragment.setTitle(getString(R.string.ar_book_device_not_match_requirement));
        kollectDialogFragment.setLeftButton("確定", v -> {
            kollectDialogFragment.dismiss();
        });
        kollectDialogFragment.show(getChildFragmentManager(), "SeriesBookInfoFragmentV5");
    }

    /**
     * Clears the stored mission token for the current user, requests a new one with the session
     * ID, and marks the request as in progress.
     */
    private void getAuthToken() {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        UserPreferencesManager.getInstance().clearMissionAuthToken(userId);
        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam()
                .setUserId(userId)
                .setSessionKey(sessionId));
        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId, true);
    }

    /**
     * Returns true only when the book is recommended and, for trial users, has an order type other
     * than 0 or is off shelf. For other users it must have order type 0 or 1 and be off shelf, and
     * its extend info must not show it timed on and not off.
     */
    private boolean isRecommendBook() {
        boolean isBTypeBook = false;
        boolean isUserIsRent = false;
        if (1 == bookInfo.getOrderType()) {
            String userId = SystemManager.getInstance().getCurrentUser();
            boolean res = BookLogic.getInstance().getBookIsRent(userId, bookInfo.getBook_id());
            // getBookIsRent returning false is what sets isUserIsRent here.
            isUserIsRent = res ? false : true;
        }

        boolean isRec = false;
        // When this rent, not-downloaded and shelf test holds, the method returns false without
        // checking the recommended-book rules.
        if ((isUserIsRent && !bookInfo.getIsDownloaded()) && (bookSelfType == BookLogic.BookSelfType.EDM
                || (!bookInfo.getIsRecommend() && bookInfo.getBookDownloadedIsTrial()))) {
            isRec = true;
        }
        if (isRec == false) {
            if (bookInfo.getIsRecommend()) {
                if (PersonalLogic.getInstance().isTrialUser()) {
                    if (bookInfo.getOrderType() != 0 || bookInfo.isBookOff()) {
                        isBTypeBook = true;
                    }
                } else {
                    if (bookInfo.getOrderType() == 0) {
                        if (bookInfo.isBookOff()) {
                            if (bookInfo != null && bookInfo.getExtendInfo() != null && bookInfo.getExtendInfo().isBookTimeOn() && !bookInfo.getExtendInfo().isBookOff()) {
                            } else {
                                isBTypeBook = true;
                            }
                        }
                    } else if (bookInfo.getOrderType() == 1) {
                        if (bookInfo.isBookOff()) {
                            if (bookInfo != null && bookInfo.getExtendInfo() != null && bookInfo.getExtendInfo().isBookTimeOn() && !bookInfo.getExtendInfo().isBookOff()) {
                            } else {
                                isBTypeBook = true;
                            }
                        }
                    }
                }
            }
        }
        return isBTypeBook;
    }

    private boolean isFictionPkg(String pkgId) {
        return BookShelfLogic.isFictionPkg(pkgId);
    }

    private boolean isFictionBook(String bookId) {
        return BookShelfLogic.isFictionBook(bookId);
    }

    /**
     * Checks that bookInfo is loaded and blocks experience accounts from adult-rated categories or
     * ISBNs. It may then send a pending subscription change, and either opens the format popup or
     * acts right away on the book's download state.
     */
    private void onClickDownloadRead() {
        boolean oldSubscribed = isSubscribed;
        if (bookInfo == null) {
            Toast.makeText(getActivity(), "書籍資料載入中", Toast.LENGTH_SHORT).show();
            return;
        }

        if (PersonalLogic.getInstance().isExperience() && bookInfo != null) {
            boolean is18XBook = BookDBManager.is18xCategoryOrIsbn(bookInfo.getBook_category()) ||
                    BookDBManager.is18xCategoryOrIsbn(bookInfo.getBook_ISBN());
            if (is18XBook) {
                Toast.makeText(requireContext(), "您所使用的帳號類型，不可閱覽下載此分類", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        boolean isRecommod = isRecommendBook();
        boolean isLoginState = PersonalLogic.getInstance().isLogin();

        SystemManager systemManager = SystemManager.getInstance();
        UserPreferencesManager userPreferencesManager = UserPreferencesManager.getInstance();
        String userId = systemManager.getCurrentUser();
        UserPreferencesManager.MissionToken x_token = userPreferencesManager.getMissionAuthToken(userId);

        // A subscription change is sent only with a stored mission token, a network, a
        // non-recommended book, a logged-in user and a state that differs from the baseline. The
        // ticket is filed under the remove ID when the book was subscribed before, otherwise under
        // the add ID, so the matching receiver can roll back.
        if (x_token != null) {
            String sessionId = x_token.getX_CSRF_TOKEN();
            String auth_token = x_token.getX_AUTH_TOKEN();

            String taskId = "0";

            String book_ISBN = bookInfo.getBook_ISBN();
            OrderBookNotificationParam param = new OrderBookNotificationParam(
                    sessionId, auth_token, taskId,
                    book_ISBN, bookId, bookInfo.getBookPackageId(),
                    userId, bookInfo.getBook_name());

            boolean needSyncData = (isSubscribed != isSubscribedOld);
            if (systemManager.checkNetWorkState() && !isRecommod) {
                if (isLoginState && needSyncData) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, isRecommod, !oldSubscribed, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                        @Override
                        public void onReceivedTicket(long ticket) {

                            if (oldSubscribed) {
                                delSubscribrTicketId = ticket;
                            } else {
                                addSubscribrTicketId = ticket;
                            }
                        }
                    });
                }

            }
        }

        // The popup is used for multi-format sets and for books not yet downloaded, and only while
        // the cover pager is idle. Otherwise the popup is closed and the button deselected.
        // Without multi-format support the click downloads, reports progress or opens directly.
        if (isEnableMultiFormat && (isMultipleBook || !bookInfo.getIsDownloaded())) {
            if (descriptionOutContainer.getVisibility() != View.GONE) {
                closeDescription();
                makeDescriptionBtnState(BTN_STATE_OP.SET_NOT_SELECT);
            }

            if (SubscribeMessage != null && SubscribeMessage.isShowing()) {
                SubscribeMessage.dismiss();
            }

            if (bookCoverViewPager.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                openBookFormatMenu();
            } else {
                if (BookFormatWindow != null && BookFormatWindow.isShowing()) {
                    BookFormatWindow.dismiss();
                }
                makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
            }
        } else {
            FormatState.DOWNLOAD_STATE downloadState = checkDownloadState(bookInfo);
            doClickFormatItemEvent(downloadState, bookInfo);
        }
    }

    @Override
    public void onClickPDF(FormatState.DOWNLOAD_STATE state) {
        if (isMultipleBook) {
            if (bookInfoList != null) {
                for (BookInfo bookInfo : bookInfoList) {
                    if (BookFormatIsPDF(bookInfo.getFormat())) {
                        BookInfo info = BookLogic.getInstance().getBookInfo(userId, bookInfo.getBook_id());
                        doClickFormatItemEvent(state, info);
                        break;
                    }
                }
            }
        } else {
            doClickFormatItemEvent(state, bookInfo);
        }
    }

    @Override
    public void onClickePub(FormatState.DOWNLOAD_STATE state) {
        if (isMultipleBook) {
            if (bookInfoList != null) {
                for (BookInfo bookInfo : bookInfoList) {
                    if (BookFormatIsEPUB(bookInfo)) {
                        BookInfo info = BookLogic.getInstance().getBookInfo(userId, bookInfo.getBook_id());
                        doClickFormatItemEvent(state, info);
                        break;
                    }
                }
            }
        } else {
            doClickFormatItemEvent(state, bookInfo);
        }
    }

    @Override
    public void onClickMedia(FormatState.DOWNLOAD_STATE state) {
        if (isMultipleBook) {
            if (bookInfoList != null) {
                for (BookInfo bookInfo : bookInfoList) {
                    if (bookInfo.isMultiMedia()) {
                        BookInfo info = BookLogic.getInstance().getBookInfo(userId, bookInfo.getBook_id());
                        doClickFormatItemEvent(state, info);
                        break;
                    }
                }
            }
        } else {
            doClickFormatItemEvent(state, bookInfo);
        }
    }

    /**
     * NONE starts a download and DOWNLOADING only shows a toast naming this.bookInfo, the page's
     * book. Any other state opens the given book after the family check.
     */
    private void doClickFormatItemEvent(FormatState.DOWNLOAD_STATE state, BookInfo bookInfo) {
        if (BookFormatWindow != null && BookFormatWindow.isShowing()) {
            BookFormatWindow.dismiss();
            makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
        }

        if (state == FormatState.DOWNLOAD_STATE.NONE) {
            startDownload(bookInfo);
        } else if (state == FormatState.DOWNLOAD_STATE.DOWNLOADING) {
            makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.SET_DOWNLOADING);
            String msg = this.bookInfo.getBook_name() + " 下載中";
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } else {
            //read
            String userId = SystemManager.getInstance().getCurrentUser();
            boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
            if (isMonthly && isFamily) {
                if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) return;
            }
            makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.SET_READ);
            startOpenBook(bookInfo, -1, "");
        }
    }

    /**
     * Requires a login unless the book is recommended. A tracking string is set for the duration
     * of the download start and cleared afterwards, or when storage is short.
     */
    private void startDownload(BookInfo bookInfo) {
        if (!PersonalLogic.getInstance().isLogin() && !bookInfo.getIsRecommend()) {
            BookLogic.getInstance().showDialogForLogin(getActivity(), 2);
            return;
        } else {
            String utmStr = "&utm_source=HamiBook&utm_medium=downloadButton&utm_campaign=Monthly&utm_content=" + bookInfo.getBook_id();
            SystemManager.getInstance().setUtmStr(utmStr);
        }
        if (SystemManager.checkNetWorkState(getActivity())) {
            try {
                // Non-recommended books must pass a rent/status check chosen by origin; a failed
                // check returns quietly.
                if (isFromDownloadHistory) {
                    if (!bookInfo.getIsRecommend() && !BookLogic.getInstance().isBookStatusOnByRentFromDLHistory(getActivity(), bookInfo, true))
                        return;
                } else if (isFromBlog) {
                    if (!bookInfo.getIsRecommend() && !BookLogic.getInstance().isBookStatusOnByRentFromBlog(getActivity(), bookInfo, true))
                        return;
                } else {
                    if (!bookInfo.getIsRecommend() && !BookLogic.getInstance().isBookStatusOnByRent(getActivity(), bookInfo, true, true, false, false, 1))
                        return;
                }

                // Needs three times the file size in whole megabytes; a 52428800-byte file needs
                // 150. A size that does not parse makes Long.parseLong throw, which is caught, and
                // the download still goes ahead.
                long left = SystemManager.getInstance().getStorageAvailaleSize(1);
                long size = (Long.parseLong(bookInfo.getFileSize()) / (1024 * 1024)) * 3;
                if (size > left) {
                    BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
                    SystemManager.getInstance().setUtmStr("");
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Refreshes the selection count of the book's first category on the fragment's
            // executor, unless that category's name starts with the fixed prefix tested here.
            executor.submit(() -> {
            if (BookShelfLogic.getInstance().checkCategoryExistInPackage(userId,
                    bookInfo.getBookPackageId(), bookInfo.getBook_category())) {
                List<Pair<String, String>> categories = BookDBManager.getInst().getBookCategoryIds(
                        bookId, bookInfo.getBookPackageId(),
                        BookShelfLogic.isFictionPkg(bookInfo.getBookPackageId()));
                if (categories != null && categories.size() > 0) {
                    String categoryId = categories.get(0).first;
                    String categoryName = categories.get(0).second;

                    if (!categoryName.startsWith("書籍-")) {
                        String userId1 = SystemManager.getInstance().getCurrentUser();
                        SyncDataLogic.getInstance().refreshCategorySelectedTimes(userId1, pkgId, categoryId);
                    }
                }
            }
        });

            String msg = bookInfo.getBook_name() + " 開始下載";
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

            // Deletes the book's stored chapter record before the new download starts.
            CollectArticleLogic.getInstance().deleteBookChapterRecord(userId, bookInfo.getBook_id());

            DownloadLogic.getInstance().startDownload(userId, bookInfo.getBook_id(),
                    BookLogic.getInstance().convertLogShelfType(bookSelfType), pkgId);

            SystemManager.getInstance().setUtmStr("");

            if (activityV5.ga_category != null && activityV5.ga_category.length() > 0) {
                activityV5.ga_action = getString(R.string.action_download);
                activityV5.ga_label = getString(R.string.label_book) + "_" + bookId;
                HBApplication.setFirebaseLogEvent(activityV5.ga_category, activityV5.ga_action, activityV5.ga_label, "");
            }
        }
    }

    /**
     * Set from the arguments in setUpBaseData; they choose which rent check startDownload runs.
     */
    private boolean isFromDownloadHistory = false;
    private boolean isFromBlog = false;

    /**
     * Opens a downloaded book after the family check and the same three-times storage check as
     * startDownload. Category bookkeeping runs on a throwaway executor; shutdown lets the
     * submitted task finish. downloadType -1 selects the short openBook overload.
     */
    public void startOpenBook(final BookInfo book,
                              final int downloadType,
                              final String source) {
        String userId = SystemManager.getInstance().getCurrentUser();
        boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
        if (isMonthly && isFamily){
            if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) return;
        }
        try {
            long left = SystemManager.getInstance().getStorageAvailaleSize(1);
            long size = (Long.parseLong(book.getFileSize()) / (1024 * 1024)) * 3;
            if (size > left) {
                BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            if (BookShelfLogic.getInstance().checkCategoryExistInPackage(this.userId,
                    book.getBookPackageId(), book.getBook_category())) {
                List<Pair<String, String>> categories = BookDBManager.getInst().getBookCategoryIds(
                        bookId, book.getBookPackageId(),
                        BookShelfLogic.isFictionPkg(book.getBookPackageId()));
                if (categories != null && categories.size() > 0) {
                    String categoryId = categories.get(0).first;
                    String categoryName = categories.get(0).second;
        
                    if (!categoryName.startsWith("書籍-")) {
                        String userId1 = SystemManager.getInstance().getCurrentUser();
                        SyncDataLogic.getInstance().refreshCategorySelectedTimes(userId1, pkgId, categoryId);
                    }
                }
            }
        });
        executor.shutdown();

        boolean res = false;
        if (downloadType == -1) {
            res = BookLogic.getInstance().openBook(book.getBook_id(), bookSelfType, getActivity());
        } else {
            res = BookLogic.getInstance().openBook(book.getBook_id(), downloadType, 0, source, bookSelfType, getActivity());
        }
        // The open event and the activity's opened flag are recorded only when openBook reports
        // success.
        if (res) {
            activityV5.ga_action = getString(R.string.action_open);
            activityV5.ga_label = getString(R.string.label_book) + "_" + bookId;
            HBApplication.setFirebaseLogEvent(activityV5.ga_category, activityV5.ga_action, activityV5.ga_label, "");
            activityV5.ga_book_opened = true;
        }
    }

    /**
     * Each time the chapter list stops scrolling, it asks the cover container for a new layout
     * pass.
     */
    class ChapterListScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                pagerContainer.requestLayout();
            }
        }
    }

    /**
     * Format codes 0, 6 or 7 count as EPUB unless the book is multimedia. Code that has to choose
     * a format falls back to media (menu, labels, cover adapter) or to PDF (popup rows) for books
     * matching neither test.
     */
    private boolean BookFormatIsEPUB(BookInfo bookInfo) {
        return (bookInfo.getFormat() == 0 || bookInfo.getFormat() == 6 || bookInfo.getFormat() == 7) && !bookInfo.isMultiMedia() ? true : false;
    }

    /**
     * Format codes 2, 3 and 5 count as PDF.
     */
    private boolean BookFormatIsPDF(int bookFormat) {
        return (bookFormat == 3 || bookFormat == 2 || bookFormat == 5) ? true : false;
    }

    /**
     * Compares raw screen coordinates with the view's on-screen box; the edges are excluded. For a
     * 50x40 view at (100,200), the point (120,210) is inside and (100,210) is not.
     */
    private boolean isPointInsideView(float x, float y, View view){
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        //point is inside view bounds
        return (x > viewX && x < (viewX + view.getWidth())) &&
                (y > viewY && y < (viewY + view.getHeight()));
    }

    private OperationTipsFragment mOperationTipsFragment;

    /**
     * Shows the AR tips overlay until PersonalLogic reports this tip type as shown, and never
     * twice at once. Dismissing it pops the child back stack and hides the container.
     */
    private void openOperationTips() {
        OperationTipsFragment.TipsType type
                = OperationTipsFragment.TipsType.BOOK_INFO_LIST_AR;
        boolean isShowOver = PersonalLogic.getInstance().isOperationTipsIsShowOver(type);

        if (!isShowOver && mOperationTipsFragment == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            mOperationTipsFragment = new OperationTipsFragment();
            mOperationTipsFragment.setTipsType(type);
            mOperationTipsFragment.setListener(new OperationTipsFragment.OperationTipsListener() {
                @Override
                public void onDismiss() {
                    getChildFragmentManager().popBackStack();
                    rootLayout.findViewById(R.id.book_info_operation_tips).setVisibility(View.GONE);
                    mOperationTipsFragment = null;
                }
            });
            transaction.add(R.id.book_info_operation_tips,
                    mOperationTipsFragment);
            transaction.addToBackStack(null);
            transaction.commit();
            rootLayout.findViewById(R.id.book_info_operation_tips).setVisibility(View.VISIBLE);
        }
    }

    public void closeOperationTips() {
        if (mOperationTipsFragment != null) {
            mOperationTipsFragment.closeCurrentTips();
        }
    }

    public boolean isShowOperationTips() {
        return mOperationTipsFragment != null;
    }

    @Override
    public boolean isBookDownloaded(BookInfo book) {
        if (book == null) {
            return false;
        }
        return checkDownloadState(book) == FormatState.DOWNLOAD_STATE.DOWNLOADED;
    }

    @Override
    public void startOpenBookByChapter(BookInfo book, int downloadType, String source) {
        String userId = SystemManager.getInstance().getCurrentUser();
        boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
        if (isMonthly && isFamily){
            if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) return;
        }
        startOpenBook(book, downloadType, source);
    }

    @Override
    public void onCoverClicked(int position) {
        LogUtil.d("###", "onCoverClicked position:" + position);
        if (bookInfo == null) {
            return;
        }
        String userId = SystemManager.getInstance().getCurrentUser();
        boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
        if (isMonthly && isFamily) {
            if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                return;
            }
        }

        if (bookInfoType == BookInfoType.SERIES_BOOKS) {
            if (position == bookCoverViewPager.getCurrentPosition()) {
                if (isMultipleBook) {
                    if (bookInfoList != null) {
                        for (BookInfo b : bookInfoList) {
                            BookInfo info = BookLogic.getInstance().getBookInfo(this.userId, b.getBook_id());
                            if (BookFormatIsPDF(info.getFormat())) {
                                FormatState.DOWNLOAD_STATE state = checkDownloadState(info);
                                if (state == FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                                    startOpenBook(info, -1, "");
                                    break;
                                }
                            }
                            if (BookFormatIsEPUB(info)) {
                                FormatState.DOWNLOAD_STATE state = checkDownloadState(info);
                                if (state == FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                                    startOpenBook(info, -1, "");
                                    break;
                                }
                            }
                            FormatState.DOWNLOAD_STATE state = checkDownloadState(info);
                            if (state == FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                                startOpenBook(info, -1, "");
                                break;
                            }
                        }
                    }
                } else {
                    FormatState.DOWNLOAD_STATE state = checkDownloadState(bookInfo);
                    if (state == FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                        startOpenBook(bookInfo, -1, "");
                    }
                }
            } else {
                bookCoverViewPager.scrollToPosition(position);
                String curBookId = bookCoverCursorAdapter.getBookId(position);
                if (!curBookId.equalsIgnoreCase(bookId)) {
                    chapterCursorAdapter.swapCursor(null);
                    bookId = curBookId;
                    curBookIdentify = System.currentTimeMillis() + bookId;
                    if (SubscribeMessage != null && SubscribeMessage.isShowing()) {
                        SubscribeMessage.dismiss();
                    }
                    if (BookFormatWindow != null && BookFormatWindow.isShowing()) {
                        BookFormatWindow.dismiss();
                        makeDownloadReadBtnState(BTN_STATE_OP.SET_NOT_SELECT, BTN_READ_TEXT_OP.NONE);
                    }
                    LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_EPUB);
                    LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_MEDIA);
                    LoaderManager.getInstance(SeriesBookInfoFragmentV5.this).destroyLoader(LOADER_ID_MONITOR_DL_PDF);
                    updateCurrentBookInfo();
                }
            }
        } else {
            FormatState.DOWNLOAD_STATE state = checkDownloadState(bookInfo);
            if (state == FormatState.DOWNLOAD_STATE.DOWNLOADED) {
                startOpenBook(bookInfo, -1, "");
            }
        }
    }

    /**
     * Called by the host on resume. It does nothing until the adapter, user, bookId and bookInfo
     * all exist. Non-Buy PDF books for non-trial users outside fiction only sync again; all other
     * books are reloaded locally and the chapter adapter is refreshed for the chosen book.
     */
    public void updateAllBookInfoFromResume(){
        if (chapterCursorAdapter==null||userId==null||userId.length()==0||
                bookId==null||bookId.length()==0||bookInfo==null){
            return;
        }
        if (bookSelfType != BookLogic.BookSelfType.Buy&&
                BookLogic.getInstance().BookFormatIsPDF(bookInfo) && !PersonalLogic.getInstance().isTrialUser() &&
                !BookShelfLogic.isFictionBook(bookInfo.getBook_id())) {
            SyncDataLogic.getInstance().syncBookInfo(bookId,true);
        }else {
            bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
            if (bookInfo.getHas_ar_images() != null) {
                hasArImages = bookInfo.getHas_ar_images().equalsIgnoreCase("1") ? true : false;
            } else {
                hasArImages = false;
            }
            makeLaunchARBtnState();
            getMultiBookFormat();
            if (isMultipleBook){
                if (bookInfoList!=null){
                    String pdfBookId = null;
                    for (BookInfo b : bookInfoList) {
                        if (BookFormatIsPDF(b.getFormat())) {
                            pdfBookId = b.getBook_id();
                            break;
                        }
                    }
                    if (pdfBookId == null) {
                        for (BookInfo b : bookInfoList) {
                            if (BookFormatIsEPUB(b)) {
                                pdfBookId = b.getBook_id();
                                break;
                            }
                        }
                    }
                    pdfBookId = pdfBookId == null ? bookInfo.getBook_id() : pdfBookId;
                    if (pdfBookId != null)
                    chapterCursorAdapter.updateBookInfo(userId, pdfBookId);
                }
            }else {
                chapterCursorAdapter.updateBookInfo(userId, bookId);
            }
            chapterCursorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Restarting the series loader on every resume keeps the covers current after returning from a
     * reader or download screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        initLoader();
    }

    @Override
    public void onLayoutReady() {
        if (!isSingleBookChapterLayoutReady) {
            initData();
            isSingleBookChapterLayoutReady = true;
        }
    }

    /**
     * init data after chapter layout is ready
     */
    public static class MyLinearLayoutManager extends LinearLayoutManager {
        private RecyclerViewReadyCallback mCallback;

        public MyLinearLayoutManager(Context context, RecyclerViewReadyCallback callback) {
            super(context);
            mCallback = callback;
        }

        public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout, RecyclerViewReadyCallback callback) {
            super(context, orientation, reverseLayout);
            mCallback = callback;
        }

        public MyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, RecyclerViewReadyCallback callback) {
            super(context, attrs, defStyleAttr, defStyleRes);
            mCallback = callback;
        }

        @Override
        public void onLayoutCompleted(RecyclerView.State state) {
            super.onLayoutCompleted(state);
            mCallback.onLayoutReady();
        }
    }

    /**
     * SET_SELECT and SET_NOT_SELECT change a button's selection; CHECK leaves it and only reads
     * it.
     */
    enum BTN_STATE_OP {SET_SELECT, SET_NOT_SELECT, CHECK}

    /**
     * Picks the download/read button's text and icon; NONE leaves both unchanged.
     */
    enum BTN_READ_TEXT_OP {SET_DOWNLOAD, SET_DOWNLOADING, SET_READ, NONE}

    /**
     * Set by onLayoutReady after the first call to initData.
     */
    boolean isSingleBookChapterLayoutReady = false;
}
