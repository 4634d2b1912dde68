/*
 * Shows the time-limited-download books as a paged grid, fed by one cursor loader that queries a
 * fixed category within the default package. init builds the grid, wires scroll snapping and the
 * paging buttons, and starts the loader. onLoadFinished hands each cursor to the adapter and
 * records its row count in dataSize, which gates the paging buttons and volume keys. Pausing
 * schedules the loader's teardown and resuming cancels it or restarts the loader. Otto events and
 * the adapter's click callbacks post sync requests and loader restarts through mHandler, or open a
 * book or toggle a follow.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.limit;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleBookCommonFullCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.squareup.otto.Subscribe;

public class ModuleLimitFullFragmentV5 extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ModuleBookCommonFullCursorAdapter.ModuleBookCommonListener {
    /**
     * Loader id shared by initLoader, restartLoader and every loader callback; onCreateLoader
     * builds a loader only for this id.
     */
    public static final int ID_BOOK_CLOUD = 3008;

    public static ModuleLimitFullFragmentV5 newInstance() {

        Bundle args = new Bundle();

        ModuleLimitFullFragmentV5 fragment = new ModuleLimitFullFragmentV5();
        fragment.setArguments(args);
        return fragment;
    }

    private ImageView imgScrollDown, imgScrollUp;
    private GridLayoutManager layoutManager;
    /**
     * Fixed category passed to the loader query, the sync request and both book-opening paths, so
     * one change here moves all of them together.
     */
    private final String categoryId = "180000";
    private ModuleBookCommonFullCursorAdapter adapter;
    /**
     * Random tag set once in init and sent with this fragment's sync requests, so
     * onGetBookListDone can recognise replies meant for this instance.
     */
    private int randomViewID = 0;
    /**
     * Filled in init from the default package, so it is empty until init runs.
     */
    private String pkgId = "";
    /**
     * Set only when the user starts a drag and cleared when scrolling goes idle, so button and
     * volume-key jumps never trigger the snapping below.
     */
    private boolean isUserScrolling = false;
    private int currentScrollState = 0;
    /**
     * Row count of the current cursor; 0 before the first load, after an empty result and after a
     * reset, and in all three cases paging does nothing.
     */
    private int dataSize = 0;
    /**
     * Clears the flag before destroying, so a later onResume sees no loader and restarts one.
     */
    private final Runnable destroyLoaderRunnable = () -> {
        if (isLoaderExist) {
            isLoaderExist = false;
            destroyLoader(ID_BOOK_CLOUD);
        }
    };

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_module_limit;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.rvBookMain;
    }

    @Override
    protected String getModuleName() {
        return getString(R.string.mainpage_module_time_limited_download);
    }


    @Override
    protected String getClickEventMainItem() {
        return getString(R.string.mainpage_module_time_limited_download);
    }

    private boolean isFictionPkg(String pkgId) {
        return BookShelfLogic.isFictionPkg(pkgId);
    }

    private boolean isTrialPkg(String pkgId) {
        return BookShelfLogic.isTrialPkg(pkgId);
    }

    private boolean isBuyPkg(String pkgId) {
        return BookShelfLogic.isBuyPkg(pkgId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancels a teardown still pending from onPause; if it already ran, isLoaderExist is false
        // and a new loader is started.
        mHandler.removeCallbacks(destroyLoaderRunnable);
        if (!isLoaderExist) {
            restartLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loader is torn down only 1.5 s after pausing. A resume inside that window cancels
        // the pending teardown and keeps the existing loader without restarting it.
        mHandler.postDelayed(destroyLoaderRunnable, 1500);
    }

    @Override
    protected void init() {
        imgScrollDown = rootView.findViewById(R.id.imgScrollDown);
        imgScrollUp = rootView.findViewById(R.id.imgScrollUp);

        pkgId = BookShelfLogic.getInstance().getDefaultPackage().first;
       // Math.random() * 9999 lies in [0, 9999), the int cast gives 0 to 9998, and adding 1 gives
       // a tag from 1 to 9999.
       randomViewID = (int) (Math.random() * (9999 - 1 + 1)) + 1;

        // The same pad test fixes the column count here and the paging step of one full row, so
        // both stay in step.
        boolean isPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
        layoutManager = new GridLayoutManager(HBApplication.getAppContext(), isPad ? 3 : 2);
        mRecyclerView.setLayoutManager(layoutManager);

        //初始化adapter & 設置layout manager 和書封圖 cell的排列
        adapter = new ModuleBookCommonFullCursorAdapter(getContext(), null, this,
                getActivity(), true, DATA_TYPE.BOOK);
        mRecyclerView.setAdapter(adapter);


        int spanCount = isPad ? 3 : 2; // 3 columns on pad, 2 otherwise
        int spacing = SystemManager.getInstance().convertDpToPixel(0);
        boolean includeEdge = false;
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));

        // After a user drag, the list is re-aligned to its first visible item both while a fling
        // settles and once scrolling stops, so it never rests partway through a fling.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentScrollState = newState;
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
                // Runs on every scroll callback while a drag-started fling settles, so the fling
                // is cut short at the current first item.
                if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                    recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });

        imgScrollDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //0.不讓它看到未顯示的資料 1.向下捲動的1篇數是固定的 不受螢幕比例影響
                if (mRecyclerView == null || layoutManager == null || adapter == null || dataSize == 0)
                    return;
                // Moves down exactly one row. On a phone with the top item at 4 and 10 items:
                // min(9, 4 + 2) = 6, and item 6 is placed at the top. With the top at 8 the result
                // is capped at 9.
                int topPosition = layoutManager.findFirstVisibleItemPosition();
                int nextPosition = Math.min(layoutManager.getItemCount() - 1, topPosition + (isPad ? 3 : 2));
                layoutManager.scrollToPositionWithOffset(nextPosition, 0);
            }
        });
        imgScrollUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //0.不讓它看到未顯示的資料 1.向上捲動的1篇數是固定的 不受螢幕比例影響
                if (mRecyclerView == null || layoutManager == null || adapter == null || dataSize == 0)
                    return;
                int topPosition = layoutManager.findFirstVisibleItemPosition();
                // Moves up one row, clamped at 0: on a pad with the top item at 1, max(0, 1 - 3)
                // gives 0.
                int nextPosition = Math.max(0, topPosition - (isPad ? 3 : 2));
                layoutManager.scrollToPositionWithOffset(nextPosition, 0);
            }
        });
        initLoader();
    }

    /**
     * Same one-row step as the up button; the pad test is repeated here because it is not kept in
     * a field.
     */
    public void onVolumeUp() {
        boolean isPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
        if (mRecyclerView == null || layoutManager == null || adapter == null || dataSize == 0)
            return;
        int topPosition = layoutManager.findFirstVisibleItemPosition();
        int nextPosition = Math.max(0, topPosition - (isPad ? 3 : 2));
        layoutManager.scrollToPositionWithOffset(nextPosition, 0);
    }

    /**
     * Same one-row step and last-item cap as the down button.
     */
    public void onVolumeDown() {
        boolean isPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
        if (mRecyclerView == null || layoutManager == null || adapter == null || dataSize == 0)
            return;
        int topPosition = layoutManager.findFirstVisibleItemPosition();
        int nextPosition = Math.min(layoutManager.getItemCount() - 1, topPosition + (isPad ? 3 : 2));
        layoutManager.scrollToPositionWithOffset(nextPosition, 0);
    }


    @Override
    public void initLoader() {
        // LoaderManager reuses an existing loader with this id and its last result instead of
        // querying again.
        LoaderManager.getInstance(this).initLoader(ID_BOOK_CLOUD, null, this);
        isLoaderExist = true;
    }

    @Override
    public void restartLoader() {
        // Skipped while the fragment is not attached, and isLoaderExist is then left as it was;
        // restartLoader drops the old loader's data and asks onCreateLoader for a new one.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(ID_BOOK_CLOUD, null, this);
            isLoaderExist = true;
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case ID_BOOK_CLOUD:
                // Queries cloud content for the fixed category and the package chosen in init; the
                // literal "-1" is passed through unchanged.
                loader = BookShelfLogic.getInstance().getCloudContentExLoader(categoryId, pkgId, "-1");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case ID_BOOK_CLOUD:
                // A null cursor, or a load finishing after the view or adapter is gone, leaves
                // both the adapter and dataSize untouched.
                if (mRecyclerView != null && adapter != null && data != null) {
                    dataSize = data.getCount();
                    // An empty result sets dataSize to 0, which turns off paging, and the
                    // adapter still takes the new cursor.
                    if (dataSize > 0) {
                        // Puts the cursor on its first row before the adapter gets it.
                        data.moveToFirst();
                    }
                    adapter.swapCursor(data);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        switch (loader.getId()) {
            case ID_BOOK_CLOUD:
                // Empties the grid and zeroes dataSize, so paging stops until the next load
                // finishes.
                if (mRecyclerView != null && adapter != null) {
                    dataSize = 0;
                    adapter.swapCursor(null);
                }
                break;
        }
    }

    @Override
    public void onOpenBookInfo(String isbnId, AdapterExtraData extraData) {
        // allowClick() gates this handler; the click is logged before any navigation.
        if (!allowClick()) return;
        BookLogManager.getInstance().saveLogNewHomeClickEvent(
                "限時下載", "book", isbnId
        );
        // Series and multi-volume books open the series page, except in a trial package, where
        // they take the same path as single books.
        if ((extraData.isSeriesBook || extraData.isMultipleBook) && !isTrialPkg(pkgId)) {
            //系列書跳轉到系列書頁面
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType",
                    SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", extraData.isbn);
            // A subscribe category is sent as "-1" instead of its own id.
            bundle.putString("categoryId",
                    BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId);
            bundle.putString("pkgId", pkgId);
            bundle.putString("bookId", isbnId);
            bundle.putBoolean("is_18X", extraData.is18X);
            bundle.putString("BookSelfType", BookLogic.BookSelfType.Cloud.toString());
            bundle.putString("ga_tag_category", getString(R.string.mainpage_module_time_limited_download));
            intent.putExtras(bundle);
            intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
            requireActivity().startActivity(intent);
        } else {
            BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
            String extraTAG = getString(R.string.mainpage_module_time_limited_download);
            BookShelfLogic.getInstance().openBookOrInfo(isbnId, onFragmentAction, getActivity(), bookSelfType, extraData.isMultipleBook,pkgId, categoryId, extraTAG);
        }
    }

    @Override
    public void onClickFollow(String bookId) {
        if (!allowClick()) return;
        // A logged-in experience account cannot follow; the toast appears only when the host is
        // MainActivityV5, but the method returns either way.
        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            //體驗帳號不允許追蹤
            if (getActivity() instanceof MainActivityV5) {
                ((MainActivityV5) getActivity()).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }
        // Without a network connection the click does nothing.
        if (!SystemManager.checkNetWorkState(getActivity())) return;
        String uuid = SystemManager.getInstance().getCurrentUser();
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(uuid, bookId);
        // A book missing for this user, or one whose order type is not 1, sends the user to the
        // book store.
        if (bookInfo == null || bookInfo.getOrderType() != 1) {
            SystemManager.getInstance().gotoBookStore(getActivity());
            return;
        }
        // true means the book is already followed, so this click removes the follow; the log entry
        // records the same choice.
        boolean orderIsChecked = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN()); //true 表示已經訂閱的 false表示可订阅的
        BookLogManager.getInstance().saveLogNewHomeFollowEvent(
                "限時下載",
                orderIsChecked ? "remove_follow_book" : "add_follow_book",
                bookId
        );
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(uuid);
        // Without a mission token the click is logged but nothing is ordered or removed.
        if (token != null) {
            OrderBookNotificationParam param = new OrderBookNotificationParam(
                    token.getX_CSRF_TOKEN(),
                    token.getX_AUTH_TOKEN(),
                    "0",
                    bookInfo.getBook_ISBN(),
                    bookId,
                    bookInfo.getBookPackageId(),
                    uuid, bookInfo.getBook_name());
            param.setFromWhere("ModuleLimitFragmentV5");
            // The fourth argument is true when removing a follow; the callback keeps the returned
            // ticket in deleteTicket when removing and in orderTicket when adding.
            if (orderIsChecked) {
                BookLogic.getInstance().buyOrJoinOrSubscribe(
                        getActivity(),
                        param,
                        false,
                        true,
                        bookInfo.getOrderType(),
                        data -> deleteTicket = data);
            } else {
                BookLogic.getInstance().buyOrJoinOrSubscribe(
                        getActivity(),
                        param,
                        false,
                        false,
                        bookInfo.getOrderType(),
                        data -> orderTicket = data);
            }
        }
    }

    @Subscribe
    public void onGetBookListDone(RequestEventGetBookList event) {
        // Only successful loads count, and only when the viewId is this fragment's tag or empty;
        // the restart is posted so it runs on mHandler.
        if (event.type == RequestEventGetBookList.EventType.SUCCESS) {
            if (event.viewId.equals(randomViewID + "") || event.viewId.length() == 0)
                mHandler.post(this::restartLoader);

        }
    }

    @Subscribe
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        if (getActivity() == null) return;
        // Only while the new home page is visible: posts a sync request tagged with this
        // fragment's id, then restarts the loader 500 ms later. A successful sync then causes a
        // further restart through onGetBookListDone.
        if (((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            mHandler.post(() -> SyncDataLogic.getInstance().getBookListV5(pkgId, categoryId, randomViewID + ""));
            mHandler.postDelayed(this::restartLoader, 500);
        }
    }

    @Subscribe
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        // Restarts the loader 500 ms later whether or not the home page is visible.
        mHandler.postDelayed(this::restartLoader, 500);
    }
}
