/*
 * Shows the user's downloaded books as a two- or three-column grid and handles taps, long presses,
 * multi-select deletion and sorting for that shelf. Book rows arrive through LoaderManager cursor
 * loaders keyed by the ID_* constants. onLoadFinished turns each cursor into DownloadedBook items
 * for the adapter and updates the toolbar count and empty view, or, for the AR loaders, fills
 * lists of ARBookShelfData capped at ten entries. Taps from the adapter are debounced through a
 * shared timestamp and routed to BookShelfLogic or the series info activity. Deletion runs through
 * BookLogic, which reports each book back through deleteSuccess or deleteFail, and those shared
 * counters decide when the static-handler progress dialog is dismissed.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.DownloadedBookRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.DownloadedBook;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.ARBookShelfData;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadedShelfFragmentV5 extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, OnAdapterAction, DownloadedBookRecyclerViewAdapter.IDownloadedBookListener, BookShelfEditFragmentV5.BookShelfEditActionListener, BookLogic.DeleteBookListener, View.OnClickListener {

    public static final String TAG = DownloadedShelfFragmentV5.class.getSimpleName();

    /**
     * Filter for the main loader. Any id containing "-1" is reported to analytics as the "all
     * categories" label.
     */
    private String mCategoryId = "-1";

    /**
     * Set on the first pass through the sync-alert runnable and never reset, so each instance
     * shows that alert at most once.
     */
    private boolean isShowSyncMsg = false;

    /**
     * The filter is stored before any view or loader exists. onCreateLoader reads it when init
     * starts the main loader.
     */
    public static DownloadedShelfFragmentV5 newInstance(String cId, String pkgId, ShePair bookShelfType) {
        DownloadedShelfFragmentV5 fragment = new DownloadedShelfFragmentV5();
        fragment.setFilter(cId, pkgId, bookShelfType);
        return fragment;
    }

    /**
     * Drops pending runnables on the main-thread handler, such as a queued sync alert or sort, so
     * they cannot run later. The handler is null until onCreateView has run.
     */
    @Override
    public void removeAllCallbacks() {
        super.removeAllCallbacks();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean enableEditMode() {return false;}

    @Override
    public void openArticleOrInfo(View v, String articleId, int category_id, AdapterExtraData extraData) { }

    /**
     * Static so the static DialogHandler can reach the host activity without an outer-instance
     * reference. All instances share it, and the last instance to attach overwrites it.
     */
    private static Activity mActivity;
    /**
     * Message codes handled by DialogHandler. The show message must come before the dismiss
     * message, because dismiss dereferences mLoadingDialog.
     */
    public static final int MSG_SHOW_DELETE_DIALOG = 0;

    public static final int MSG_DISMISS_DELETE_DIALOG = 1;
    private static ProgressDialog mLoadingDialog;
    /**
     * Callbacks received for the current delete batch. checkDeleteFinish compares their sum with
     * the selection size and then resets both counters.
     */
    private int deleteSuccess;
    private int deleteFail;

    private String mPkgId;
    /**
     * Static, so the last call to setFilter on any instance decides the label passed to the
     * toolbar count.
     */
    private static ShePair mBookShelfType;

    /**
     * Loader ids. ID_LOCAL_CONTENT is filtered by the current category and package.
     * ID_LOCAL_CONTENT_ALL and the two AR ids ignore that filter.
     */
    private final static int ID_LOCAL_CONTENT = 5;
    private final static int ID_LOCAL_CONTENT_ALL = 10;
    private final static int ID_AR_BOOKS = 30;
    private final static int ID_LBS_AR_BOOKS = 40;

    private GridLayoutManager layoutManager;
    private View rootView;
    private RecyclerView mRecyclerView;
    protected ImageView emptyView;
    private OnFragmentAction onFragmentAction;

    private Handler mHandler;
    protected DownloadedBookRecyclerViewAdapter mDownloadedBookAdapter;

    /**
     * Row count from the last ID_LOCAL_CONTENT load, or 0 when the cursor was null, closed or
     * empty.
     */
    private int mBookCount = 0;

    private boolean isEditModeOn = false;
    /**
     * Ids in the order they were ticked. Its size is the number of delete callbacks that
     * checkDeleteFinish waits for.
     */
    private final ArrayList<String> mSelectedBookIds = new ArrayList<>();

    private boolean isShowDownloadRecord = true;
    private final DialogHandler mDialogHandler = new DialogHandler();

    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    public String ga_book_opened = "";

    private Fragment currentContentFragment;
    /**
     * Cleared and refilled on every ID_LOCAL_CONTENT load. The scroll buttons also use it to
     * decide whether the list has anything to scroll.
     */
    private final ArrayList<DownloadedBook> mDownloadedBookList = new ArrayList<>(); //定義AdapterList

    /**
     * Each of these three lists is rebuilt by its own loader and holds at most ten books that have
     * a cover URL.
     */
    private final ArrayList<ARBookShelfData> mDownloadedShelfData = new ArrayList<>(); // AR下載二維掃碼的
    private final ArrayList<ARBookShelfData> mArBookListData = new ArrayList<>(); // AR二維掃碼的
    private final ArrayList<ARBookShelfData> mLbsArBookListData = new ArrayList<>(); // AR二維掃碼的

    // Time of the last accepted book tap, used to ignore repeated taps
    private long startTime = 0L;

    /**
     * Builds the analytics category from the bookshelf label, the download label and the category
     * position, joined by underscores. Example: cId "12" gives "…_…_12". Because the test uses
     * contains, a cId of "-10" is also reported with the "all" label.
     */
    public void setFilter(String cId, String pkgId, ShePair bookShelfType) {
        this.mCategoryId = cId;
        this.mPkgId = pkgId;
        mBookShelfType = bookShelfType;
        String category_position = this.mCategoryId.contains("-1") ? HBApplication.getAppContext().getString(R.string.category_cagegory_all) : this.mCategoryId;

        ga_category = HBApplication.getAppContext().getString(R.string.category_bookshelf) + "_" + HBApplication.getAppContext().getString(R.string.category_download) + "_" + category_position;
    }

    /**
     * Unlike setFilter, this restarts ID_LOCAL_CONTENT, so the grid reloads with the new category.
     * The restart is skipped while the fragment is not added.
     */
    public void setCategoryId(String categoryName) {
        this.mCategoryId = categoryName;
        String category_position = this.mCategoryId.contains("-1") ? HBApplication.getAppContext().getString(R.string.category_cagegory_all) : this.mCategoryId;
        ga_category = HBApplication.getAppContext().getString(R.string.category_bookshelf) + "_" + HBApplication.getAppContext().getString(R.string.category_download) + "_" + category_position;
        restartLoader(ID_LOCAL_CONTENT);
    }

    /**
     * The host must implement OnFragmentAction and must also be a MainActivityV5, or the casts
     * here throw ClassCastException. Registering on the bus here is paired with unregistering in
     * onDetach.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        mActivity = activity;
        if (activity instanceof OnFragmentAction) {
            onFragmentAction = (OnFragmentAction) activity;
        } else {
            throw new ClassCastException(activity + " must implement OnFragmentAction");
        }
        BusProvider.getInstance().register(this);
        currentContentFragment = ((MainActivityV5) activity).getCurrentContentFragment();
    }

    /**
     * The static mActivity is cleared only if it still holds this fragment's activity, so an
     * activity stored by another attached instance is kept.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
        if (mActivity == getActivity()) {
            mActivity = null;
        }
    }

    /**
     * Delivered through the Otto bus registered in onAttach. Work is posted to the main-thread
     * handler, and nothing is posted before onCreateView creates it.
     */
    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        if (mHandler != null) {
            mHandler.post(() -> {
            });
        }
    }

    /**
     * The handler is created before init, because init starts the loaders and their callbacks post
     * to it. Seeding lastClickTime here makes onClick ignore clicks in the first second after the
     * view is built.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_downloaded_shelf, container, false);
        mHandler = new Handler(Looper.getMainLooper());
        lastClickTime = System.currentTimeMillis();

        findView();
        init();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setupListener(false);
    }

    /**
     * Picks the pad or phone empty-shelf image using the same pad test that init uses for the
     * column count.
     */
    private void findView() {
        mRecyclerView = rootView.findViewById(R.id.rvBook);
        emptyView = rootView.findViewById(R.id.book_empty);
        if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
            emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.no_download_pad));
        } else {
            emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.no_download));
        }
    }

    /**
     * Sets up the grid with three columns on pads and e-ink-as-pad devices and two otherwise, plus
     * zero spacing. It then starts the loaders and posts the user's last-read positions on a
     * one-off background thread. The AR loaders run only when BuildFlag.SUPPORT_AR is set, and the
     * LBS one only for experience users.
     */
    private void init() {
        mDownloadedBookAdapter = new DownloadedBookRecyclerViewAdapter(getActivity());
        mDownloadedBookAdapter.setDownloadedBookListener(this);

        boolean isPad = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());
        layoutManager = new GridLayoutManager(HBApplication.getAppContext(), isPad ? 3 : 2);

        mRecyclerView.setLayoutManager(layoutManager);

        int spanCount = isPad ? 3 : 2;
        int spacing = SystemManager.getInstance().convertDpToPixel(0f); // 0px
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));

        // Snap to the first visible item when a user-driven scroll ends or flings
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Stored so onScrolled can tell a fling that is settling after a drag from other
                // scrolling.
                currentScrollState = newState;
                // When a drag ends, jumping to the first visible position brings a partly visible
                // top item fully into view, so the grid rests on an item boundary.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                    isUserScrolling = false;
                    recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isUserScrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // While a fling that followed a drag is settling, each scroll frame jumps to the
                // first visible item, which cuts the fling short instead of letting it glide.
                if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                    recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });

        mRecyclerView.setAdapter(mDownloadedBookAdapter);

        setupListener(true);

        if (BuildFlag.SUPPORT_AR) {
            restartLoader(ID_LOCAL_CONTENT_ALL);
            restartLoader(ID_AR_BOOKS);
            if (PersonalLogic.getInstance().isExperience()) {
                restartLoader(ID_LBS_AR_BOOKS);
            }
        }
        // initLoader, not restartLoader, so an existing ID_LOCAL_CONTENT loader and its last
        // cursor are reused when the view is rebuilt.
        initLoader();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            SyncNotesLogic.getInstance().postUserAllBookLastRead(SystemManager.getInstance().getCurrentUser(), false);

        });
        // shutdown lets the submitted task finish and then lets the single worker thread end, so
        // no executor outlives the call.
        executor.shutdown();
    }
    /**
     * Connects to the existing ID_LOCAL_CONTENT loader, or creates one through onCreateLoader,
     * without discarding its cached result.
     */
    public void initLoader() {
        LoaderManager.getInstance(this).initLoader(ID_LOCAL_CONTENT, null, this);
    }

    /**
     * Discards any loader with this id and builds a new one, so filter and sort order are re-read.
     * It does nothing when the fragment is not added, for example when setCategoryId or sortBook
     * is called before attach or after detach.
     */
    private void restartLoader(int id) {
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(id, null, this);
        }
    }

    /**
     * mCategoryId, mPkgId and the sort order are read only here, so changing them has no effect
     * until the loader is restarted.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> rc = null;
        if (id == ID_LOCAL_CONTENT) {
            rc = BookShelfLogic.getInstance().getLocalDownloadedContentLoader(mCategoryId, mPkgId, "false", getOrder());
        } else if (id == ID_LOCAL_CONTENT_ALL) {
            rc = BookShelfLogic.getInstance().getLocalDownloadedContentLoader("-1", "-1", "false", getOrder());
        } else if (id == ID_AR_BOOKS) {
            rc = BookShelfLogic.getInstance().getArBookListLoader();
        } else if (id == ID_LBS_AR_BOOKS) {
            rc = BookShelfLogic.getInstance().getLbsArBookListLoader();
        }
        return rc;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ID_LOCAL_CONTENT) {
            mDownloadedBookList.clear();
            // A null, closed or empty cursor takes the else branch, which sets the toolbar count
            // and mBookCount to 0 and leaves the list cleared.
            if (null != data && !data.isClosed() && data.moveToFirst()) {
                do {
                    int multiCount = 0;
                    // multiCount, orderById and orderType are optional. getColumnIndex returns -1
                    // when a column is absent, so the defaults of 0 or false stay.
                    int n = data.getColumnIndex("multiCount");
                    if (n > -1) {
                        multiCount = data.getInt(n);
                    }
                    boolean is18X = false;
                    n = data.getColumnIndex("orderById");
                    if (n > -1) {
                        // is18X is true only when orderById is exactly 18, and is365 below is true
                        // only when orderType is 0.
                        is18X = data.getInt(n) == 18;
                    }
                    boolean is365 = false;
                    n = data.getColumnIndex("orderType");
                    if (n > -1) {
                        is365 = data.getInt(n) == 0;
                    }

                    String lastReadTime = "";
                    int lastReadTimeIndex = data.getColumnIndexOrThrow("lastReadTime");
                    if (lastReadTimeIndex != -1) {
                        lastReadTime = data.getString(lastReadTimeIndex);
                    }
                    // A null lastReadTime in the row becomes "0", so DownloadedBook never receives
                    // null for it.
                    if (lastReadTime == null) {
                        lastReadTime = "0";
                    }

                    // The remaining columns are required. getColumnIndexOrThrow throws
                    // IllegalArgumentException if the loader's projection lacks any of them.
                    DownloadedBook downloadedBook = new DownloadedBook(
                            data.getString(data.getColumnIndexOrThrow("bookCoverLargeURL")),
                            data.getString(data.getColumnIndexOrThrow("bookId")),
                            data.getString(data.getColumnIndexOrThrow("bookName")),
                            data.getString(data.getColumnIndexOrThrow("publishTime")),
                            data.getString(data.getColumnIndexOrThrow("ISBNId")),
                            data.getInt(data.getColumnIndexOrThrow("seriesNumber")),
                            multiCount,
                            is18X,
                            is365,
                            data.getString(data.getColumnIndexOrThrow("format")),
                            data.getInt(data.getColumnIndexOrThrow("multiMedia")),
                            lastReadTime,
                            data.getDouble(data.getColumnIndexOrThrow("accumulationRate"))
                    );
                    mDownloadedBookList.add(downloadedBook);
                } while (data.moveToNext());
                // The adapter gets the list only after the whole cursor has been read.
                mDownloadedBookAdapter.setData(mDownloadedBookList);

                if (data.getCount() > 0) {
                    _checkShowAlertLastReadSyncTime();
                }

                // Rewinding to -1 makes the first moveToNext land on row 0. Each row's
                // seriesNumber text is then summed, and Integer.parseInt throws
                // NumberFormatException on null or non-numeric text. Example: two rows with
                // seriesNumber "1" and "3" give iCount 4.
                int iCol = data.getColumnIndex("seriesNumber");
                int iCount = 0;
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    iCount += Integer.parseInt(data.getString(iCol));
                }

                Formatter formatter;
                StringBuilder sb = new StringBuilder();
                formatter = new Formatter(sb);
                // Writes "name(count)" into sb. With the last local category name "X" and iCount
                // 4, sb holds "X(4)".
                formatter.format("%s(%d)", PersonalLogic.getInstance().getLastLocalCategory().second, iCount);
                formatter.close();

                // The toolbar shows the row count, not iCount. In the example above it shows 2,
                // not 4.
                Log.v(TAG, "onLoadFinished ID_LOCAL_CONTENT count:" + data.getCount());
                ((MainActivityV5) requireActivity()).setBookCountInToolBar(data.getCount(), mBookShelfType.second);
                // mBookCount and the toolbar take the row count here. An empty result sets them to
                // zero below.
                mBookCount = data.getCount();
            } else {
                ((MainActivityV5) requireActivity()).setBookCountInToolBar(0, mBookShelfType.second);
                mBookCount = 0;
            }

            // The views are null-checked because a load can finish when onCreateView has not built
            // them. The empty image replaces the grid whenever there are no rows.
            if (emptyView != null && mRecyclerView != null) {
                if (data == null || data.getCount() <= 0) {//判斷是否有書
                    emptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
            }

        } else if (loader.getId() == ID_LOCAL_CONTENT_ALL) {
            // Takes books from the unfiltered download list in cursor order. Each cover URL falls
            // back from the giant to the huge, large and plain size. Rows with no cover at all are
            // skipped and not counted. Scanning stops once ten books are kept or the cursor ends.
            mDownloadedShelfData.clear();
            if (null != data && !data.isClosed() && data.moveToPosition(0)) {
                int count = 0;
                do {
                    String bookid = data.getString(data.getColumnIndexOrThrow("bookId"));
                    String bookTitle = data.getString(data.getColumnIndexOrThrow("bookName"));
                    String hasARImages = data.getString(data.getColumnIndexOrThrow("has_ar_images"));

                    String image = data.getString(data.getColumnIndexOrThrow("bookCoverGiantURL"));
                    if (image == null) {
                        image = data.getString(data.getColumnIndexOrThrow("bookCoverHugeURL"));
                    }
                    if (image == null) {
                        image = data.getString(data.getColumnIndexOrThrow("bookCoverLargeURL"));
                    }
                    if (image == null) {
                        image = data.getString(data.getColumnIndexOrThrow("bookCoverURL"));
                    }
                    if (image != null) {
                        ARBookShelfData arBookShelfData = new ARBookShelfData("-1", "-1",
                                bookid, bookTitle, image);
                        arBookShelfData.hasArImages = hasARImages;
                        arBookShelfData.downloaded = "1";
                        mDownloadedShelfData.add(arBookShelfData);

                        count++;
                    }
                    if (count >= 10) {
                        break;
                    }
                } while (data.moveToNext());
            }
        } else if (loader.getId() == ID_AR_BOOKS) {
            mArBookListData.clear();
            if (null != data && !data.isClosed() && data.moveToPosition(0)) {
                // Every entry here gets the default package's first value as category and the same
                // fixed package id. The cover fallback and the ten-entry cap match the
                // ID_LOCAL_CONTENT_ALL branch.
                ShePair defaultPackage = BookShelfLogic.getInstance().getDefaultPackage();
                int count = 0;
                do {
                    String catId = defaultPackage.first;
                    String pkgId = "555000";
                    String bookid = data.getString(data.getColumnIndexOrThrow("bookId"));
                    String bookTitle = data.getString(data.getColumnIndexOrThrow("bookName"));
                    String image = data.getString(data.getColumnIndexOrThrow("bookCoverGiantURL"));
                    if (image == null) {
                        image = data.getString(data.getColumnIndexOrThrow("bookCoverHugeURL"));
                    }
                    if (image == null) {
                        image = data.getString(data.getColumnIndexOrThrow("bookCoverLargeURL"));
                    }
                    if (image == null) {
                        image = data.getString(data.getColumnIndexOrThrow("bookCoverURL"));
                    }
                    if (image != null) {
                        ARBookShelfData arBookShelfData = new ARBookShelfData(catId, pkgId,
                                bookid, bookTitle, image);
                        mArBookListData.add(arBookShelfData);
                        count++;
                    }
                    if (count >= 10) {
                        break;
                    }
                } while (data.moveToNext());
            }
        } else if (loader.getId() == ID_LBS_AR_BOOKS) {
            mLbsArBookListData.clear();
            if (null != data && !data.isClosed() && data.moveToPosition(0)) {
                // Same shape as the ID_AR_BOOKS branch, but fills mLbsArBookListData, the list
                // that sortLbsArBookList reorders.
                ShePair defaultPackage = BookShelfLogic.getInstance().getDefaultPackage();
                int count = 0;
                do {
                    String catId = defaultPackage.first;
                    String pkgId = "555000";
                    String bookid = data.getString(data.getColumnIndexOrThrow("bookId"));
                    String bookTitle = data.getString(data.getColumnIndexOrThrow("bookName"));
                    String image = data.getString(data.getColumnIndexOrThrow("bookCoverGiantURL"));
                    if (image == null) {
                        image = data.getString(data.getColumnIndexOrThrow("bookCoverHugeURL"));
                    }
                    if (image == null) {
                        image = data.getString(data.getColumnIndexOrThrow("bookCoverLargeURL"));
                    }
                    if (image == null) {
                        image = data.getString(data.getColumnIndexOrThrow("bookCoverURL"));
                    }
                    if (image != null) {
                        ARBookShelfData arBookShelfData = new ARBookShelfData(catId, pkgId,
                                bookid, bookTitle, image);
                        mLbsArBookListData.add(arBookShelfData);
                        count++;
                    }
                    if (count >= 10) {
                        break;
                    }
                } while (data.moveToNext());
            }
        }

        // This method can be called multiple times
        // This variable is true after remove all callback
        if (isAllCallbackRemoved) {
            LoaderManager.getInstance(this).destroyLoader(ID_LOCAL_CONTENT);
            if (BuildFlag.SUPPORT_AR) {
                LoaderManager.getInstance(this).destroyLoader(ID_LOCAL_CONTENT_ALL);
                LoaderManager.getInstance(this).destroyLoader(ID_AR_BOOKS);
                LoaderManager.getInstance(this).destroyLoader(ID_LBS_AR_BOOKS);
            }
        }
    }

    /**
     * Runs for every loader id, including the AR ones. Emptying the adapter keeps it from showing
     * rows of a cursor that is being released.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        mDownloadedBookAdapter.setData(new ArrayList<>());
    }

    /**
     * Public entry that checks for the alert only when the adapter already holds books, the same
     * condition onLoadFinished uses.
     */
    public void checkShowAlertLastReadSyncTime() {
        if (mDownloadedBookAdapter != null && mDownloadedBookAdapter.getItemCount() > 0) {
            _checkShowAlertLastReadSyncTime();
        }
    }

    /**
     * The alert is considered only when the saved shelf position is 2 and the saved type id is "0"
     * (case-insensitive). It is posted to the main thread, and the synchronized check-and-set of
     * isShowSyncMsg lets the first run win. The flag is set even when the user is logged out or in
     * experience mode, so a later login in the same instance does not show the alert.
     */
    private void _checkShowAlertLastReadSyncTime() {
        if (UserPreferencesManager.getInstance().getUserLastShelfPosition() == 2
                && UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId().equalsIgnoreCase("0")) {
            mHandler.post(() -> {
                synchronized(this) {
                    if (!isShowSyncMsg) {
                        isShowSyncMsg = true;
                        if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
                            SyncNotesLogic.getInstance().alertLastReadSyncTime(getActivity());
                        }
                    }
                }
            });
        }
    }

    /**
     * Taps are debounced with elapsedRealtime, which wall-clock changes do not affect. startTime
     * is shared with onOpenBookInfo, so a tap on either is ignored within 500 ms of the last
     * accepted one. Example: accepted at 10,000 ms, ignored at 10,300, accepted at 10,600, since
     * startTime stays 10,000.
     */
    @Override
    public void openBookOrInfo(View v, String bookId, AdapterExtraData extraData) {
        // Mis-tapped
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - startTime < 500L) {
            return;
        }
        startTime = currentTime;

        BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction, getActivity()
                , BookLogic.BookSelfType.Local, extraData.isMultipleBook, "", "", HBApplication.getAppContext().getString(R.string.category_download));
    }

    /**
     * Does nothing with an empty selection. Otherwise it shows the progress dialog, then hands the
     * ids to BookLogic with this fragment as listener. Completion is detected by counting the
     * deleteSuccess and deleteFail callbacks.
     */
    @Override
    public void onDeleteSelectedItem() {
        LogUtil.v(LOGTAG, "onDeleteSelectedItem, bookids = " + mSelectedBookIds);

        if (mSelectedBookIds.size() > 0) {
            showDeleteBook();
            BookLogic.getInstance().moveBookList(mSelectedBookIds, this);
        }
    }

    @Override
    public void onCancelDeleteItem() {

    }

    /**
     * Repeating the current mode is ignored. Entering edit mode pushes the current selection count
     * to the menu, and leaving it clears the selection. Both then redraw every item.
     */
    @Override
    public void onEditModeChanged(boolean isModeOn) {
        LogUtil.v(LOGTAG, "onEditModeChanged:" + isModeOn);
        if (isEditModeOn == isModeOn) {
            return;
        }

        isEditModeOn = isModeOn;
        if (isEditModeOn) {
            if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                ((MainActivityV5) getActivity()).setBookShelfEditMenuDeleteCount(mSelectedBookIds.size());
            }
        } else {
            mSelectedBookIds.clear();
        }
        mDownloadedBookAdapter.notifyDataSetChanged();
    }

    /**
     * Value set by the last ID_LOCAL_CONTENT load.
     */
    public int getBookCount() {
        return mBookCount;
    }

    public boolean isEditModeOn() {
        return isEditModeOn;
    }

    /**
     * Applies the same shared 500 ms debounce as openBookOrInfo. Book info is read synchronously.
     * A book whose order type is 1 opened by a family user stops here if the family check fails.
     * The category refresh runs on a one-off thread, and showBookInfoPage runs without waiting for
     * it.
     */
    @Override
    public void onOpenBookInfo(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, String bookId, AdapterExtraData extraData) {
        // Mis-tapped
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - startTime < 500L) {
            return;
        }
        startTime = currentTime;

        String userId = SystemManager.getInstance().getCurrentUser();
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        boolean is365 = bookInfo.getOrderType() == 1;
        String currentUserId = SystemManager.getInstance().getCurrentUser();
        boolean isFamilyUser = UserPreferencesManager.getInstance().getIsFamily(currentUserId);
        if (is365 && isFamilyUser) {
            if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                return;
            }
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            // Only the first category returned for the book is refreshed, and only when its name
            // lacks the literal prefix tested below.
            if (BookShelfLogic.getInstance().checkCategoryExistInPackage(userId, bookInfo.getBookPackageId(), bookInfo.getBook_category())) {
                List<Pair<String, String>> book_categories = BookDBManager.getInst().getBookCategoryIds(bookId, bookInfo.getBookPackageId(), BookShelfLogic.isFictionPkg(bookInfo.getBookPackageId()));
                if (book_categories != null && book_categories.size() > 0) {
                    Pair<String, String> first = book_categories.get(0);
                    String catId = first.first;
                    if (!book_categories.get(0).second.startsWith("書籍-")) {
                        SyncDataLogic.getInstance().refreshCategorySelectedTimes(userId, bookInfo.getBookPackageId(), catId);
                    }
                }
            }
        });
        executor.shutdown();
        showBookInfoPage(bookId, extraData);
    }

    /**
     * remove drops one matching entry. The delete count in the menu is updated only while edit
     * mode is on.
     */
    @Override
    public void onBookSelected(boolean selected, String bookId) {
        if (selected) {
            mSelectedBookIds.add(bookId);
        } else {
            mSelectedBookIds.remove(bookId);
        }
        if (isEditModeOn && getActivity() != null && getActivity() instanceof MainActivityV5) {
            ((MainActivityV5) getActivity()).setBookShelfEditMenuDeleteCount(mSelectedBookIds.size());
        }
    }

    /**
     * A long press opens the shared edit view targeted at downloads, with this fragment as the one
     * receiving the edit actions.
     */
    @Override
    public void onBookLongClick() {
        ((MainActivityV5) requireActivity()).showEditView(DownloadedShelfFragmentV5.this, BookShelfEditFragmentV5.EDIT_TARGET.DOWNLOAD);
    }

    /**
     * Returns the live list, so changes made by a caller also change the total that
     * checkDeleteFinish waits for.
     */
    public ArrayList<String> getSelectedBookIds() {
        return mSelectedBookIds;
    }

    /**
     * Category and package default to "-1" when nothing was saved. The open event is logged and
     * the book id kept in ga_book_opened so onResume can log the matching close. Series books
     * start SeriesBookInfoActivityV5 with their ISBN and filter in a bundle. Other books go
     * through BookShelfLogic after the tracking string is stored.
     */
    private void showBookInfoPage(String bId, AdapterExtraData extraData) {
        ShePair categoryIds = UserPreferencesManager.getInstance().getUserLastSelectedCategory();
        ShePair pkgIds = UserPreferencesManager.getInstance().getUserLastSelectedPkg();

        String catId = "-1";
        String pkgId = "-1";

        if (categoryIds != null) {
            catId = categoryIds.first;
        }
        if (pkgIds != null) {
            pkgId = pkgIds.first;
        }

        ga_action = HBApplication.getAppContext().getString(R.string.action_open);
        ga_label = HBApplication.getAppContext().getString(R.string.label_book) + "_" + bId;
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
        ga_book_opened = bId;

        if(extraData.isSeriesBook) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", extraData.isbn);
            bundle.putString("categoryId", catId);
            bundle.putString("pkgId", pkgId);
            bundle.putBoolean("is_18X", extraData.is18X);
            bundle.putString("BookSelfType", BookLogic.BookSelfType.Local.toString());
            bundle.putString("ga_tag_category", HBApplication.getAppContext().getString(R.string.category_download));
            bundle.putString("bookId", ga_book_opened);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
            requireActivity().startActivity(intent);
        } else {
            String utmcontent = bId;
            String utmsource = "&utm_source=HamiBook";
            String utmmedium = "&utm_medium=downloadBooklist";
            String returnUrl = "";
            String returnText = "";
            String utmcampaign = "&utm_campaign=Monthly";
            utmcontent = "&utm_content=" + utmcontent + "";

            // The parameters are joined as source, medium, campaign and then content, so a book id
            // "B1" ends the stored string with "&utm_content=B1".
            String utmStr = utmsource + utmmedium + utmcampaign + utmcontent;

            SystemManager.getInstance().setUtmStr(utmStr);

            BookShelfLogic.getInstance().openBookOrInfo(bId, onFragmentAction, getActivity()
                    , BookLogic.BookSelfType.Local, extraData.isMultipleBook, returnUrl, returnText, HBApplication.getAppContext().getString(R.string.category_download));

        }

    }

    // Shows and dismisses the delete progress dialog
    private static class DialogHandler extends Handler {
        /**
         * Runs on the looper of the thread that created the handler, which is the thread that
         * built this fragment. Showing needs mActivity to be non-null. The two true arguments make
         * the dialog indeterminate and cancelable.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_DELETE_DIALOG:
                    mLoadingDialog = ProgressDialog.show(mActivity, "", "檔案刪除中,請稍候", true, true);
                    break;
                case MSG_DISMISS_DELETE_DIALOG:
                    mLoadingDialog.dismiss();
                    if (mActivity instanceof MainActivityV5) {
                        ((MainActivityV5) mActivity).showToast(HBApplication.getAppContext().getString(R.string.tips_dialog_delete));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The message is sent from a new thread but handled on DialogHandler's looper, where the
     * dialog can be shown.
     */
    private void showDeleteBook() {
        new Thread(() -> mDialogHandler.sendEmptyMessage(MSG_SHOW_DELETE_DIALOG)).start();
    }

    /**
     * The dismiss is delayed by about a second, so the dialog stays up briefly after the last
     * delete callback. An interrupt skips the rest of the wait and dismisses at once.
     */
    private void deleteBookFinish() {
        new Thread(() -> {
            try {
                Thread.sleep(1000); //先delay
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mDialogHandler.sendEmptyMessage(MSG_DISMISS_DELETE_DIALOG);
        }).start();
    }

    /**
     * type only picks the label that is logged, and an unmatched value logs an empty label. The
     * order applied on reload comes from getOrder when the restarted loader is created. Posting
     * keeps the restart on the main thread, and isAdded stops it after detach.
     */
    public void sortBook(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE type) {
        mHandler.post(() -> {
            if (!isAdded()) {
                return;
            }
            String sortType = "";
            switch (type) {
                case DOWNLOAD_TIME:
                    sortType = "下載時間";
                    break;
                case READ_TIME:
                    sortType = "閱讀時間";
                    break;
                case BOOK_NAME:
                    sortType = "書籍名稱";
                    break;
                default:
                    break;
            }
            BookLogManager.getInstance().saveLogShelfSortBtn("下載的書排序",sortType);

            this.restartLoader(ID_LOCAL_CONTENT);
        });
    }

    /**
     * The edit, swipe and series callbacks below do nothing on this shelf.
     */
    @Override
    public void selectedAll(boolean selected) {

    }

    @Override
    public void swipeViewEditBook(String bookId) {

    }

    @Override
    public void swipeViewDeleteBook(String bookId) {

    }

    @Override
    public void swipeViewUnSubscriptionBook(String bookId) {

    }

    @Override
    public void showSeriesBook(View coverView, View titleView, final View moreView, final String contentId, OnBookAction.COVER_TYPE type, PopupWindow.OnDismissListener dismissListener,
                               boolean showShowBookLabel, int openCount, int contentSize, AdapterExtraData seriesData) {

    }

    @Override
    public void swipeViewDeleteArticle(String articleId, int pkgCatId) {

    }



    //deleteSuccess()和deleteFail()在操作刪除書時被呼叫到
    @Override
    public void deleteSuccess(String bookId) {
        // Each callback counts one book of the current batch, whether it succeeded or failed.
        deleteSuccess++;
        checkDeleteFinish();
    }

    @Override
    public void deleteFail(String bookId) {
        deleteFail++;
        checkDeleteFinish();
    }

    /**
     * The batch is finished once the callbacks reach the selection size. Example: with three ids
     * selected, success, fail, success finishes on the third callback. The counters are then reset
     * for the next delete.
     */
    private void checkDeleteFinish() {
        if (deleteSuccess + deleteFail < mSelectedBookIds.size()) {
            return;
        }

        deleteBookFinish();
        deleteSuccess = 0;
        deleteFail = 0;
    }

    @Override
    public void onClick(View v) {
        // Uses wall-clock time, unlike the elapsedRealtime debounce on book taps. Clicks within a
        // second of the last accepted one, or of view creation, are ignored.
        if (System.currentTimeMillis() - lastClickTime < 1000L) { //延遲一秒執行動作
            return;
        }
        lastClickTime = System.currentTimeMillis();

        SystemManager.getInstance().getCurrentUser();
    }

    /**
     * Moves the books named in the saved comma-separated preference to the front of the list, in
     * preference order, with case-insensitive id matching. Example: preference "b,a" and list
     * [a,c,b] gives [b,c,a], then [b,a,c]. Ids that are not in the list are skipped without
     * advancing the insertion index.
     */
    private void sortLbsArBookList() {
        String[] lbsArBookList = UserPreferencesManager.getInstance().getPrefLbsArBookList().split(",");

        int index = 0;
        for (String bookId : lbsArBookList) {
            for (int i = 0; i < mLbsArBookListData.size(); i++) {
                if (mLbsArBookListData.get(i).bookId.equalsIgnoreCase(bookId)) {
                    Collections.swap(mLbsArBookListData, index, i);
                    index++;
                    break;
                }
            }
        }
    }

    public RecyclerView getListView() {
        return mRecyclerView;
    }

    /**
     * The current download sort order from BookShelfLogic, passed to both local-content loaders
     * when they are created.
     */
    private String getOrder() {
        return BookShelfLogic.getInstance().getDownloadSortOrder();
    }

    /**
     * currentContentFragment is captured in onAttach, so this acts only when that fragment is a
     * BookShelfFragment.
     */
    private void showCategoryLayout(boolean isShow) {
        if (currentContentFragment instanceof BookShelfFragment) {
            ((BookShelfFragment) currentContentFragment).showTabLayout(isShow);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        // Logs the close event for a book opened through showBookInfoPage the first time the
        // fragment resumes afterwards, then clears the id so it is logged only once.
        if (isAdded() && ga_book_opened.length() > 0) {
            ga_action = HBApplication.getAppContext().getString(R.string.action_close);
            ga_label = HBApplication.getAppContext().getString(R.string.label_book) + "_" + ga_book_opened;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
            ga_book_opened = "";
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupListener(boolean setup) {

    }

    /**
     * Wall-clock time of the last accepted onClick, seeded in onCreateView.
     */
    private long lastClickTime;
    private final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    /**
     * Written by the scroll listener in init. isUserScrolling is set by a drag and cleared when
     * the grid comes to rest.
     */
    private boolean isUserScrolling = false;
    private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;

    /**
     * Moves the first visible position back by one row of the grid, clamped at 0, and aligns it to
     * the top. Example: on a phone, first visible 5 becomes 3. On a pad, first visible 1 becomes
     * 0.
     */
    public void onClickScrollUp(){

        boolean isPad = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());

        if (mRecyclerView != null && layoutManager != null) {
            if (!mDownloadedBookList.isEmpty()) {

                int currentFirstVisible = layoutManager.findFirstVisibleItemPosition();
                int scrollOffset = isPad ? 3 : 2;
                int targetPosition = Math.max(0, currentFirstVisible - scrollOffset);

                // 使用 scrollToPositionWithOffset 可以更精確地控制滾動結束時的位置
                layoutManager.scrollToPositionWithOffset(targetPosition, 0);
            }
        }
    }

    /**
     * Moves forward by one row, clamped to the last adapter position. Example: on a phone with 7
     * items, first visible 4 gives min(6, 6) = 6. On a pad with 8 items, first visible 6 gives
     * min(7, 9) = 7.
     */
    public void onClickScrollDown(){
        boolean isPad = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());

        if (mRecyclerView != null && layoutManager != null) {
            if (!mDownloadedBookList.isEmpty()) {

                int currentFirstVisible = layoutManager.findFirstVisibleItemPosition();
                int scrollOffset = isPad ? 3 : 2; // 指定滾動的單位
                int maxPosition = layoutManager.getItemCount() - 1;
                int targetPosition = Math.min(maxPosition, currentFirstVisible + scrollOffset);

                // 使用 scrollToPositionWithOffset 來確保目標項目精準地出現在螢幕頂部
                // 第一個參數是目標位置，第二個參數是向下的偏移量，設為0代表頂部對齊
                layoutManager.scrollToPositionWithOffset(targetPosition, 0);
            }
        }
    }
}
