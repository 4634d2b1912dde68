/*
 * Shows the user's download history as a grid of book records and lets the user open, sort, select
 * and remove entries. A cursor loader is built from the category id and the stored history sort
 * order. Its onLoadFinished callback copies each row into a DownloadRecord list for the adapter,
 * updates the toolbar count and switches between the grid and an empty image. Tapping a record
 * opens it at once when local book info has an ISBN and a version; otherwise a single-book sync is
 * requested, and the reply arrives later through the event bus subscription held between onAttach
 * and onDetach. Edit mode, selection and deletion are driven by callbacks from the bookshelf edit
 * fragment and the adapter.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.DownloadHistoryRecyclerViewAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.HideBookDownloadLogRequestParam;
import com.cyvoria.eReader.db.book.data.DownloadRecord;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSingleBook;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class DownloadHistoryFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        BookShelfEditFragmentV5.BookShelfEditActionListener,
        DownloadHistoryRecyclerViewAdapter.OnDownloadHistoryEventListener {

    private static final String TAG = "DownloadHistoryFragment";
    /**
     * Loader id shared by initLoader, restartLoader and the id checks in onCreateLoader and
     * onLoadFinished, so all of them address the same cursor loader.
     */
    private static final int ID_LOCAL_CONTENT = 30;
    protected ImageView emptyView;
    private Handler mHandler;

    private View rootView;

    protected DownloadHistoryRecyclerViewAdapter mDownloadedBookAdapter;

    /**
     * The default "-1" is what setFilter and setCategoryId map to the all-categories label when
     * they build ga_category.
     */
    private String mCategoryId = "-1";
    /**
     * Static, so every instance shares the last value set by setFilter; onLoadFinished passes its
     * second field to the toolbar count, which fails if no setFilter call has run first.
     */
    private static ShePair mBookShelfType;

    private int mBookCount = 0;

    private RecyclerView mRecyclerView;

    private boolean isEditModeOn = false;

    private final ArrayList<String> mSelectedBookIds = new ArrayList<>();

    /**
     * Factory that applies the category and shelf type right after construction, before the
     * fragment is attached, so the first loader already uses them.
     */
    public static DownloadHistoryFragment newInstance(String categoryId, ShePair bookShelfType) {
        DownloadHistoryFragment fd = new DownloadHistoryFragment();
        fd.setFilter(categoryId, bookShelfType);
        return fd;
    }

    /**
     * Sets the filter and rebuilds ga_category but does not reload; for example, categoryId "5"
     * gives "<bookshelf>_<download record>_5", while any id containing "-1" uses the
     * all-categories string in place of the id.
     */
    public void setFilter(String categoryId, ShePair bookShelfType) {
        mCategoryId = categoryId;
        mBookShelfType = bookShelfType;
        String ga_categoty_str = mCategoryId.contains("-1") ?
                HBApplication.getAppContext().getString(R.string.category_cagegory_all) : mCategoryId;
        ga_category = HBApplication.getAppContext().getString(R.string.category_bookshelf) +
                "_" + HBApplication.getAppContext().getString(R.string.category_download_record)
                + "_" + ga_categoty_str;
    }

    /**
     * Same label logic as setFilter, plus a reload; restartLoader does nothing until the fragment
     * is added, and the initial loader then reads the new mCategoryId anyway.
     */
    public void setCategoryId(String categoryId) {
        mCategoryId = categoryId;
        String ga_categoty_str = mCategoryId.contains("-1") ?
                HBApplication.getAppContext().getString(R.string.category_cagegory_all) : mCategoryId;
        ga_category = HBApplication.getAppContext().getString(R.string.category_bookshelf) +
                "_" + HBApplication.getAppContext().getString(R.string.category_download_record)
                + "_" + ga_categoty_str;
        restartLoader();
    }

    /**
     * Analytics fields; ga_category is also passed on when a book is opened, and onResume logs a
     * close event whenever ga_book_opened is non-empty.
     */
    public String ga_category = "", ga_action = "", ga_label = "", ga_book_opened = "";

    public DownloadHistoryFragment() {
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Registration makes this fragment receive the @Subscribe events below until onDetach
        // unregisters it; the cast on the next line throws if the host activity is not
        // MainActivityV5.
        BusProvider.getInstance().register(this);
        currentContentFragment = ((MainActivityV5) activity).getCurrentContentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        // mHandler is only created in onCreateView, so an event arriving before the view exists is
        // ignored.
        if (mHandler != null) {
            mHandler.post(() -> {
            });
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_downloaded_history, container, false);

        // The main-looper handler must exist before anything calls sortBook, which posts to it
        // without a null check.
        mHandler = new Handler(Looper.getMainLooper());

        // findView must run before init, because init configures mRecyclerView and the loader
        // result uses emptyView.
        findView();

        init();

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private void findView() {
        mRecyclerView = rootView.findViewById(R.id.rvBook);

        emptyView = rootView.findViewById(R.id.book_empty);
        // Pads and devices with IS_EINK_AS_PAD set get the pad artwork; all other devices get the
        // phone image.
        emptyView.setImageBitmap(BitmapUtil.readBitmap(getActivity(),
                StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad() ? R.drawable.no_download_pad : R.drawable.no_download));
    }


    /**
     * Sent as strings to the download-record sync in init; maxResult is replaced by the stored
     * history size before that call.
     */
    private int defaultDays = 720;
    private int startIndex = 0;
    private int maxResult = 6000;

    private GridLayoutManager layoutManager;
    /**
     * Rows of the latest cursor; onLoadFinished rebuilds it, and the scroll buttons use it to tell
     * whether there is anything to scroll.
     */
    private final ArrayList<DownloadRecord> mDownloadRecordList = new ArrayList<>();
    private void init() {

        mDownloadedBookAdapter = new DownloadHistoryRecyclerViewAdapter(getActivity());
        mDownloadedBookAdapter.setDownloadHistoryListener(this);

        // Pads and e-ink-as-pad devices get three columns and phones two; onClickScrollUp and
        // onClickScrollDown use the same count so one button press moves one row.
        boolean isLandScape =
                StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad(); // else is phone
        layoutManager = new GridLayoutManager(HBApplication.getAppContext(), isLandScape ? 3 : 2);
        mRecyclerView.setLayoutManager(layoutManager);

        int nColumn = isLandScape ? 3 : 2;
        // Zero dp converts to zero pixels, so the decoration sets up the column grid without
        // visible gaps.
        int spacing = SystemManager.getInstance().convertDpToPixel(0);
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(nColumn, spacing, false));

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        // Stored so that onScrolled can tell a settling fling from other motion.
                        currentScrollState = newState;

                        // Detect when scrolling ends
                        if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                            // A drag that ends in idle jumps straight to the first visible item,
                            // so the grid comes to rest on an item boundary.
                            isUserScrolling = false;
                            // Scrolling has stopped
                            recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                        } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            isUserScrolling = true;
                        }
                    }

                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // While a user fling is settling, keep snapping to the first visible item
                        if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                            // Each scroll step of a fling started by the user jumps back to the
                            // first visible item, which cuts the fling short at that item.
                            recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                        }
                    }
                }
        );

        mRecyclerView.setAdapter(mDownloadedBookAdapter);

        // The loader starts before the optional server sync, so the local history shows while the
        // sync is running.
        initLoader();

        // The sync runs only when the shared updateDownloadHistory flag is set, and it uses the
        // stored history size as its result limit.
        if (StaticResource.updateDownloadHistory.get()) {
            maxResult = UserPreferencesManager.getInstance().getDLHistorySize();
            SyncDataLogic.getInstance().syncUserDownloadRecordV5("" + defaultDays, "" + startIndex, "" + maxResult);
        }
    }

    public void initLoader() {
        LoaderManager.getInstance(this).initLoader(ID_LOCAL_CONTENT, null, this);
    }

    private void restartLoader() {
        // Skipped when the fragment is not added, because LoaderManager must not be used for a
        // detached fragment.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(ID_LOCAL_CONTENT, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == ID_LOCAL_CONTENT) {
            // The sort order is read again each time a loader is created, so restartLoader is what
            // applies a new order.
            return BookShelfLogic.getInstance()
                    .getDownloadHistoryContentLoader(mCategoryId, getOrder());
        }
        // Unknown ids get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ID_LOCAL_CONTENT) {

            // The list is cleared first so rows from a previous cursor are never kept in it. With
            // a null or closed cursor the adapter, toolbar count and mBookCount are not updated;
            // only the visibility block below reacts.
            mDownloadRecordList.clear();
            if (null != data && !data.isClosed()) {
                if (data.moveToFirst()) {
                    do {
                        DownloadRecord downloadRecord = new DownloadRecord();
                        // Each getColumnIndexOrThrow throws IllegalArgumentException if the cursor
                        // lacks that column, so the query must supply every name used here.
                        downloadRecord.setBook_id(
                                data.getString(data.getColumnIndexOrThrow("bookId")));
                        downloadRecord.setISBN(
                                data.getString(data.getColumnIndexOrThrow("ISBN")));
                        downloadRecord.setBook_name(
                                data.getString(data.getColumnIndexOrThrow("bookName")));
                        downloadRecord.setBook_author(
                                data.getString(data.getColumnIndexOrThrow("bookAuthor")));
                        downloadRecord.setBook_cp(
                                data.getString(data.getColumnIndexOrThrow("bookCp")));
                        downloadRecord.setBook_category(
                                data.getString(data.getColumnIndexOrThrow("bookCategory")));
                        downloadRecord.setBook_category_name(
                                data.getString(data.getColumnIndexOrThrow("bookCategoryName")));
                        downloadRecord.setBook_cover_huge(
                                data.getString(data.getColumnIndexOrThrow("bookCoverHuge")));
                        downloadRecord.setBook_cover_larage(
                                data.getString(data.getColumnIndexOrThrow("bookCoverLarage")));
                        downloadRecord.setFormat(
                                data.getString(data.getColumnIndexOrThrow("format")));
                        downloadRecord.setDesc(
                                data.getString(data.getColumnIndexOrThrow("desc")));
                        downloadRecord.setDownloadtime(
                                data.getString(data.getColumnIndexOrThrow("downloadtime")));
                        downloadRecord.setFix_category(
                                data.getString(data.getColumnIndexOrThrow("fixCategory")));
                        downloadRecord.setFix_category_name(
                                data.getString(data.getColumnIndexOrThrow("fixCategoryName")));
                        // Only the value 1 counts as true; 0 or any other number stores false.
                        int is18X = data.getInt(data.getColumnIndexOrThrow("is18X"));
                        downloadRecord.set18x(is18X == 1);

                        mDownloadRecordList.add(downloadRecord);

                    } while (data.moveToNext());
                }

                // The adapter receives the list object itself, which is cleared and refilled on
                // the next load.
                mDownloadedBookAdapter.setData(mDownloadRecordList);
                Log.v(TAG, "onLoadFinished ID_LOCAL_CONTENT count:" + data.getCount());
                ((MainActivityV5) requireActivity()).setBookCountInToolBar(data.getCount(),
                        mBookShelfType.second);
                mBookCount = data.getCount();
            }

            // A null cursor or an empty result shows the empty image and hides the grid; any row
            // shows the grid.
            if (null != emptyView && null != mRecyclerView) {
                if (null != data && data.getCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
            }
        }

        // isAllCallbackRemoved comes from BaseFragment; when it is set, the loader is destroyed
        // once this result has been handled.
        if (isAllCallbackRemoved) {
            LoaderManager.getInstance(this).destroyLoader(ID_LOCAL_CONTENT);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter gets a fresh empty list, but mDownloadRecordList keeps its old rows until
        // the next load.
        mDownloadedBookAdapter.setData(new ArrayList<DownloadRecord>());
    }

    public int getBookCount() {
        return mBookCount;
    }

    private String getOrder() {
        return BookShelfLogic.getInstance().getHistorySortOrder();
    }


    private Fragment currentContentFragment;

    /**
     * Acts only when the content fragment cached in onAttach is a BookShelfFragment; otherwise the
     * call does nothing.
     */
    private void showCategoryLayout(boolean isVisible) {
        if (currentContentFragment instanceof BookShelfFragment) {
            ((BookShelfFragment) currentContentFragment).showTabLayout(isVisible);
        }
    }

    /**
     * Set by a drag and cleared when scrolling goes idle, so that only user-started motion is
     * snapped.
     */
    private boolean isUserScrolling = false;
    private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;


    @Override
    public void onRecordClicked(String downloadRecordBookId) {

        // The book opens directly only when local info has both an ISBN and a version. Otherwise
        // the activity is flagged, a one-book sync tagged "downloadrecord" is requested, and a
        // loading view is shown until onRequestEventGetSingleBook handles the reply.
        String username = SystemManager.getInstance().getCurrentUser();
        BookInfo bookInfo =
                BookLogic.getInstance().getBookInfo(username, downloadRecordBookId);
        if (null == bookInfo || bookInfo.getBook_ISBN() == null
                || bookInfo.getBookVersion() == null) {
            if (null != getActivity() && getActivity() instanceof MainActivityV5) {
                ((MainActivityV5) getActivity()).isDownloadRecordCheck = true;
            }
            List<String> bookid = new ArrayList<>();
            bookid.add(downloadRecordBookId);
            SyncDataLogic.getInstance().getSingleBookV5("downloadrecord", bookid);

            if (null != getActivity() && getActivity() instanceof MainActivityV5) {
                ((MainActivityV5) getActivity()).showLoadingView();
            }
        } else {
            openBook(username, downloadRecordBookId, bookInfo);
        }
    }

    /**
     * Runs on the main looper and only while the fragment is added; sortType only picks the log
     * label, and the order the reload uses comes from getHistorySortOrder().
     */
    public void sortBook(final BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE sortType) {
        mHandler.post(() -> {
            if (isAdded()) {
                String logType = "";
                switch (sortType) {
                    case DATA_ORDER:
                        logType = "下載排序";
                        break;
                    case BOOK_NAME:
                        logType = "書籍名稱";
                        break;
                }
                BookLogManager.getInstance().saveLogShelfSortBtn("歷史紀錄排序", logType);

                restartLoader();
            }
        });
    }


    private void openBook(String username, String bookId, BookInfo bookInfo) {
        // An orderType of 1 together with a family account must pass checkFamilyAvailable, or
        // nothing opens.
        boolean isTryRead = (bookInfo.getOrderType() == 1);
        String username2 = SystemManager.getInstance().getCurrentUser();
        boolean isFamilyMember = UserPreferencesManager.getInstance().getIsFamily(username2);
        if (isTryRead && isFamilyMember) {
            if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                return;
            }
        }

        // The book counts as multi-format when more than one local BookInfo shares its ISBN and
        // version, e.g. two entries that differ only in format.
        List<BookInfo> twList = BookLogic.getInstance()
                .getMultipleFormatBookList(username, bookInfo.getBook_ISBN(), bookInfo.getBookVersion());
        boolean isMultipleFormat = twList != null && twList.size() > 1;
        // Opening needs a MainActivityV5 host, which also serves as the OnFragmentAction;
        // ga_category goes with the call.
        if (null != getActivity() && getActivity() instanceof MainActivityV5) {
            BookShelfLogic.getInstance().openBookOrInfo(bookId, (OnFragmentAction) getActivity(),
                    getActivity(), BookLogic.BookSelfType.Download_History,
                    isMultipleFormat,"","", ga_category);
        }
    }

    /**
     * Two-item dialog with the record name as title: which 0 runs the same path as a tap, and
     * which 1 removes the record locally and, if a mission token is stored, also sends a hide
     * request with its CSRF and auth tokens.
     */
    private void showPopupMenu(int adapterIndex, final String record_id,
                               final String record_name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(),
                        R.style.DownloadRecordAlertDialog));
        builder.setTitle(record_name);
        final String[] action_items = {"開啟書籍", "刪除書籍"};
        builder.setItems(action_items, (dialog, which) -> {
            switch (which) {
                case 0:
                    // 開啟書籍
                    onRecordClicked(record_id);
                    break;
                case 1:
                    // 刪除書籍
                    SyncDataLogic.getInstance().removeDownloadRecord(
                            SystemManager.getInstance().getCurrentUser(), record_id);
                    UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    // Without a stored token only the local removal happens.
                    if (token != null) {
                        String x_csrf_token = token.getX_CSRF_TOKEN();
                        String x_auth_token = token.getX_AUTH_TOKEN();
                        HideBookDownloadLogRequestParam m = new HideBookDownloadLogRequestParam(x_csrf_token, x_auth_token, record_id);
                        SyncDataLogic.getInstance().hideBookDownloadLogV5(m);
                    }

                    break;
            }
        });
        builder.show();
    }

    @Subscribe
    public void onRequestEventGetSingleBook(RequestEventGetSingleBook requestEvent) {
        final String username = SystemManager.getInstance().getCurrentUser();
        if (requestEvent.type == RequestEventGetSingleBook.EventType.SUCCESS) {
            final MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();
            if (null != mainActivity) {
                mainActivity.closeLoadingView();
            }

            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    String msg = requestEvent.message;
                    // The message must split on "_" into exactly three parts, with the book id in
                    // the middle; for example "x_123_y" gives bookId "123", while other shapes are
                    // ignored without a message.
                    String[] array = msg.split("_");
                    if (array.length == 3) {
                        String bookId = array[1];
                        if (null != bookId && bookId.length() > 0) {
                            BookInfo bookInfo =
                                    BookLogic.getInstance().getBookInfo(username, bookId);
                            // If the synced book still lacks an ISBN or a version, only an error
                            // toast is shown.
                            if (null == bookInfo || null == bookInfo.getBook_ISBN()
                                    || null == bookInfo.getBookVersion()) {
                                Toast.makeText(HBApplication.getAppContext(), "很抱歉~請稍候再試或聯絡客服!",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                List<BookInfo> twList =
                                        BookLogic.getInstance().getMultipleFormatBookList(
                                                username, bookInfo.getBook_ISBN(),
                                                bookInfo.getBookVersion());
                                boolean isMultipleFormat =
                                        twList != null && twList.size() > 1;

                                if (null != mainActivity) {
                                    // The shelf type depends on whether any
                                    // DownloadHistoryFragment is in the activity's fragment
                                    // manager: Download_History if one is found, Local otherwise.
                                    List<Fragment> downloadFragmentList =
                                            mainActivity.getSupportFragmentManager()
                                                    .getFragments();
                                    boolean isDownloadHistory = false;
                                    if (downloadFragmentList.size() > 0) {
                                        for (Fragment tempFragment : downloadFragmentList) {
                                            if (tempFragment instanceof DownloadHistoryFragment) {
                                                isDownloadHistory = true;
                                                break;
                                            }
                                        }
                                    }
                                    BookShelfLogic.getInstance().openBookOrInfo(bookId,
                                            mainActivity, mainActivity,
                                            isDownloadHistory ? BookLogic.BookSelfType.Download_History :
                                                    BookLogic.BookSelfType.Local, isMultipleFormat,"","","");
                                }
                            }
                        }
                    }
                });
            }
        } else {
            // On a failure event the loading view is closed and a toast shown on the main
            // activity's UI thread, even if this fragment is not added.
            final MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();
            if (null != mainActivity) {
                mainActivity.runOnUiThread(() -> {
                    mainActivity.closeLoadingView();
                    Toast.makeText(HBApplication.getAppContext(), "很抱歉~請稍候再試或聯絡客服!",
                            Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs one close event for the book recorded in ga_book_opened, then clears it so a later
        // resume does not log it again.
        if (isAdded() && ga_book_opened.length() > 0) {
            ga_action = HBApplication.getAppContext().getString(R.string.action_close);
            ga_label = HBApplication.getAppContext().getString(R.string.label_book) + "_" + ga_book_opened;

            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");

            ga_book_opened = "";
        }
    }

    @Override
    public void onDeleteSelectedItem() {
        LogUtil.v(LOGTAG, "onDeleteSelectedItem, bookids = " + mSelectedBookIds);
        // Selection holds at most one id (see onBookSelected), so only element 0 is removed, with
        // the same local removal and token-gated hide request as the dialog.
        if (mSelectedBookIds.size() > 0) {
            // 刪除書籍
            SyncDataLogic.getInstance().removeDownloadRecord(
                    SystemManager.getInstance().getCurrentUser(), mSelectedBookIds.get(0));
            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (token != null) {
                String x_csrf_token = token.getX_CSRF_TOKEN();
                String x_auth_token = token.getX_AUTH_TOKEN();
                HideBookDownloadLogRequestParam m = new HideBookDownloadLogRequestParam(x_csrf_token, x_auth_token, mSelectedBookIds.get(0));
                SyncDataLogic.getInstance().hideBookDownloadLogV5(m);
            }
        }
    }

    @Override
    public void onCancelDeleteItem() {

    }

    @Override
    public void onEditModeChanged(boolean isEditModeOn) {
        LogUtil.v(LOGTAG, "onEditModeChanged:" + isEditModeOn);
        // A repeated call with the current state does nothing, so the selection is not cleared
        // twice and the adapter is not refreshed twice.
        if (this.isEditModeOn == isEditModeOn) {
            return;
        }
        this.isEditModeOn = isEditModeOn;

        // Entering edit mode publishes the current selection count to the menu; leaving it drops
        // the selection.
        if (isEditModeOn) {
            if (null != getActivity() && getActivity() instanceof MainActivityV5) {
                ((MainActivityV5) getActivity()).setBookShelfEditMenuDeleteCount(
                        mSelectedBookIds.size());
            }
        } else {
            mSelectedBookIds.clear();
        }

        // A full refresh so each cell redraws its edit and selection state.
        mDownloadedBookAdapter.notifyDataSetChanged();
    }

    public boolean isEditModeOn() {
        return isEditModeOn;
    }

    @Override
    public void onBookSelected(boolean isSelected, String bookId) {
        if (isSelected) {
            mSelectedBookIds.clear();
            mSelectedBookIds.add(bookId);
        } else {
            mSelectedBookIds.remove(bookId);
        }
        if (isEditModeOn && null != getActivity() && getActivity() instanceof MainActivityV5) {
            ((MainActivityV5) getActivity()).setBookShelfEditMenuDeleteCount(
                    mSelectedBookIds.size());
        }
        mDownloadedBookAdapter.notifyDataSetChanged();
    }

    public RecyclerView getListView() {
        return mRecyclerView;
    }

    @Override
    public void onBookLongClick() {
        // Throws if the fragment is detached or the host is not MainActivityV5.
        MainActivityV5 mainActivity = (MainActivityV5) requireActivity();
        mainActivity.showEditView(this, BookShelfEditFragmentV5.EDIT_TARGET.HISTORY);
    }

    /**
     * Returns the live list rather than a copy, so callers see later selection changes and can
     * change it.
     */
    public ArrayList<String> getSelectedBookIds() {
        return mSelectedBookIds;
    }

    /**
     * Moves up one row from the first visible item, clamped at 0; on a phone, first visible 7 goes
     * to 5, and first visible 1 gives -1, which becomes 0.
     */
    public void onClickScrollUp() {

        boolean isLandScape =
                StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad(); // else is phone
        if (null != mRecyclerView && null != layoutManager && !mDownloadRecordList.isEmpty()) {
            int prePos = layoutManager.findFirstVisibleItemPosition();
            int newPos = prePos - (isLandScape ? 3 : 2);
            newPos = Math.max(0, newPos);
            layoutManager.scrollToPositionWithOffset(newPos, 0);
        }
    }

    /**
     * Moves down one row, clamped to the last item; on a pad with 11 items, first visible 9 gives
     * 12, which is cut to 10.
     */
    public void onClickScrollDown() {

        boolean isLandScape =
                StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad(); // else is phone
        if (null != mRecyclerView && null != layoutManager && !mDownloadRecordList.isEmpty()) {
            int prePos = layoutManager.findFirstVisibleItemPosition();
            int newPos = prePos + (isLandScape ? 3 : 2);
            newPos = Math.min(layoutManager.getItemCount() - 1, newPos);
            layoutManager.scrollToPositionWithOffset(newPos, 0);
        }
    }
}
