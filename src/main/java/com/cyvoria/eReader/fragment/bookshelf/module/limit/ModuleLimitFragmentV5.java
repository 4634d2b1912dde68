/*
 * Shows the time-limited download module on the home page: a horizontal list of cloud books for
 * one fixed category in the default package, read through a cursor loader. The list stays hidden
 * until the loader returns at least one row. When the stored fetch time for this user, package and
 * category is older than two minutes, it first asks for a fresh book list over the network. It
 * then restarts the loader whenever a matching list response, a refresh, a resume or a favourites
 * event arrives on the event bus. A tap on a book opens it or its series page. A tap on follow
 * sends an order or cancel request whose ticket is matched by broadcast receivers, which reload
 * the list and show a toast. The loader is destroyed 1.5 s after a pause that is not followed by a
 * resume, and is recreated in onResume through the isLoaderExist flag.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.limit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleBookCommonCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowLimitEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * Acts as the click listener for the "more" label, as the loader callback for the book cursor and
 * as the adapter's listener for book and follow taps.
 */
public class ModuleLimitFragmentV5 extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, ModuleBookCommonCursorAdapter.ModuleBookCommonListener {

    private static final String TAG = "ModuleLimitFragmentV5";
    /**
     * Loader id used for every init, restart and destroy call in this fragment, and checked in
     * each loader callback so that other loader ids are ignored.
     */
    public static final int ID_BOOK_CLOUD = 3008;

    /**
     * Fixed category used as part of the fetch-time preference key, in the network fetch, in the
     * loader query and when opening a book.
     */
    private final String categoryId = "180000";

    private View rootView;
    private ConstraintLayout mainContainer;
    private RecyclerView recyclerView;
    private ImageView imgIcon;
    private TextView txLabel;
    private TextView txMore;

    /**
     * Tag sent with this fragment's book list request and matched in onGetBookListDone; it stays 0
     * until init issues a fetch. Example: Math.random() = 0.5 gives 0.5 * 9999 + 1 = 5000.5, which
     * is cast to 5000, so the range is 1 to 9999.
     */
    private int randomViewID = 0;
    protected OnFragmentAction onFragmentAction;
    /**
     * Time of the last accepted tap, on the elapsedRealtime clock, shared by book taps and follow
     * taps through allowClick.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    private ModuleBookCommonCursorAdapter cursorAdapter;
    /**
     * Default package id, filled in onCreateView; it stays empty until then and feeds the loader
     * query, the adapter flags and the open and follow calls.
     */
    private String pkgId = "";
    private Handler mHandler;
    /**
     * Holds every runnable sent through postInHandler so that removeHandlerCallbacks can cancel
     * them. Entries are never removed after they run, only when the whole list is cleared.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();
    /**
     * Budget for delayed reloads after an empty result. From 5, empty results at 5, 4, 3, 2 and 1
     * each schedule a reload, and later ones do not. A non-empty result does not reset the budget.
     */
    private int retry = 5;
    /**
     * Tickets returned for this fragment's own cancel and order requests. The receivers compare
     * them with the broadcast's "ticket" extra, so replies to requests made elsewhere are ignored.
     */
    private long deleteTicket;
    private long orderTicket;

    /**
     * Tags the fragment with the localized module title as its fragment id.
     */
    public static ModuleLimitFragmentV5 newInstance() {
        ModuleLimitFragmentV5 fragment = new ModuleLimitFragmentV5();
        fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_time_limited_download));
        return fragment;
    }

    @Override
    public BaseFragment clone() {
        // Builds a fresh instance with the same id and copies no state from this one.
        ModuleLimitFragmentV5 fragment = new ModuleLimitFragmentV5();
        fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_time_limited_download));
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity must implement OnFragmentAction, which is passed on when a book is opened.
        // Bus registration here is paired with unregister in onDetach.
        super.onAttach(activity);

        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }

        BusProvider.getInstance().register(this);
    }

    /**
     * Called with true in onStart and false in onStop, so the "more" label only reacts while the
     * fragment is started.
     */
    private void setupListener(boolean isAdd) {
        if (txMore != null)
            txMore.setOnClickListener(isAdd ? this : null);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        // The handler is created here. postInHandler does nothing while it is still null, so
        // runnables posted before this point are dropped.
        mHandler = new Handler(Looper.getMainLooper());
        pkgId = BookShelfLogic.getInstance().getDefaultPackage().first;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run first because init uses the views it binds.
        findView();
        init();
    }

    private void findView() {
        mainContainer   = rootView.findViewById(R.id.main_container);
        recyclerView    = rootView.findViewById(R.id.rvMain);
        imgIcon         = rootView.findViewById(R.id.imgIcon);
        txLabel         = rootView.findViewById(R.id.txLabel);
        txMore          = rootView.findViewById(R.id.txMore);

        imgIcon.setImageResource(R.drawable.multi_limit);
        txLabel.setText(R.string.mainpage_module_time_limited_download);

        txMore.setVisibility(View.VISIBLE);
        // The module stays hidden until onLoadFinished receives rows.
        mainContainer.setVisibility(View.GONE);
    }

    /**
     * Issues the network fetch if it is due, sets up the horizontal list and adapter, then starts
     * the loader on whatever data is already stored.
     */
    private void init() {
        String userId = SystemManager.getInstance().getCurrentUser();
        ShePair lastPkg = BookShelfLogic.getInstance().getDefaultPackage();
        long lastUpdateTime = UserPreferencesManager.getInstance().getPrefGetBooksTimeLimit(userId, lastPkg.first,categoryId);

        // A stored value of -1 means no list fetch has been recorded for this user, package and
        // category, so one is always issued then. Otherwise it is issued only when now minus the
        // stored time exceeds 120 000 ms. The stored time is rewritten right after the request is
        // sent.
        if (lastUpdateTime == -1 || ((System.currentTimeMillis() - lastUpdateTime)) > (120 * 1000)) {
            randomViewID = (int) (Math.random() * 9999 + 1);
            SyncDataLogic.getInstance().getBookListV5(lastPkg.first, categoryId, randomViewID + "");
            UserPreferencesManager.getInstance().setPrefGetBooksTimeLimit(userId, lastPkg.first, categoryId);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        cursorAdapter = new ModuleBookCommonCursorAdapter(getContext(), null, this, getActivity(), true);
        cursorAdapter.setCloudBookDataType(ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.NORMAL);
        // The adapter flags come from the package type: trial, fiction or buy.
        cursorAdapter.setFlags(isTrialPkg(pkgId), isFictionPkg(pkgId), isBuyPkg(pkgId));
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0,
                getResources().getDrawable(R.drawable.module_list_divider)));
        initLoader();
    }

    /**
     * initLoader reuses an existing loader with this id if there is one. The flag it sets tells
     * onResume and removeAllCallbacks whether a loader is active.
     */
    private void initLoader() {
        LoaderManager.getInstance(this).initLoader(ID_BOOK_CLOUD, null, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        // The isAdded guard makes delayed or bus-triggered restarts do nothing once the fragment
        // is no longer attached.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(ID_BOOK_CLOUD, null, this);
            isLoaderExist = true;
        }
    }

    /**
     * Returns false for a tap within 500 ms of the last accepted one, and then leaves startTime
     * unchanged. Otherwise it records the tap and returns whether the main page API is unlocked.
     * Example: with startTime 9 700, a tap at 10 000 is rejected (300 ms); a tap at 10 300 passes
     * (600 ms) and sets startTime to 10 300.
     */
    private boolean allowClick() {
        long currentClickTime = SystemClock.elapsedRealtime();
        boolean isAllowClick = HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock();
        if (currentClickTime - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        }
        startTime = currentClickTime;
        return isAllowClick;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the "more" label is handled. It checks the unlock state directly without the
        // debounce, logs the tap, then posts NotifyShowLimitEvent for a listener on the bus to
        // open the full list.
        if (id == R.id.txMore) {
            if (HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock()) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent("限時下載", "看更多", "");
                ShePair shePair = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) + "_" + shePair.first + "_" + getString(R.string.mainpage_module_header_more),
                        getString(R.string.action_open), getString(R.string.mainpage_module_time_limited_download),
                        "");
                BusProvider.getInstance().post(new NotifyShowLimitEvent());
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // The receivers are registered only while the fragment is started, so order and cancel
        // results broadcast while it is stopped are not seen.
        CommunicationsManager.getInstance().registerReceiver(
                deleteReceiver,
                new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString()));
        CommunicationsManager.getInstance().registerReceiver(
                orderReceiver,
                new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString()));
        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreates the loader if the delayed task from onPause or a cancel event destroyed it.
        if (!isLoaderExist)
            restartLoader();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The 1.5 s delay keeps the loader if the fragment resumes within that time, because
        // isResumed is checked when the task runs. The task goes through postInHandler so that
        // removeHandlerCallbacks can cancel it.
        postInHandler(() -> {
            if (isAdded() && !isResumed() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_BOOK_CLOUD);
            }
        }, 1500);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
        setupListener(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == ID_BOOK_CLOUD) {
            // Queries cloud content for the fixed category and the current package id.
            return BookShelfLogic.getInstance().getCloudContentExLoader(this.categoryId, pkgId, "-1");
        }
        // Ids other than ID_BOOK_CLOUD get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == ID_BOOK_CLOUD) {
            if (recyclerView != null && cursorAdapter != null) {
                if (data != null && data.getCount() > 0) {
                    // Rows found: the cursor is rewound, handed to the adapter, the module is
                    // shown and other listeners are told its visibility changed. The empty branch
                    // does not hide it again once shown.
                    data.moveToFirst();
                    cursorAdapter.swapCursor(data);
                    mainContainer.setVisibility(View.VISIBLE);
                    BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
                }
                else {
                    // An empty result is swapped in too, as the loader closes the previous
                    // cursor.
                    cursorAdapter.swapCursor(data);
                    if (retry > 0) {
                        // Each retry waits 3 s and goes through restartLoader, so it is skipped if
                        // the fragment has been removed by then.
                        mHandler.postDelayed(() -> restartLoader(), 3000);
                    }
                    retry--;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor, which the loader is about to close.
        if (loader.getId() == ID_BOOK_CLOUD) {
            if (recyclerView != null && cursorAdapter != null)
                cursorAdapter.swapCursor(null);
        }
    }

    @Subscribe
    public void onGetBookListDone(RequestEventGetBookList eventResult) {
        if (eventResult.type == RequestEventGetBookList.EventType.SUCCESS) {
            if (eventResult.viewId.equals(randomViewID + "") || eventResult.viewId.length() == 0) {
                mHandler.post(() -> restartLoader());
            }
        }
    }

    @Override
    public void onOpenBookInfo(String bookId, AdapterExtraData adapterExtraData) {
        if (allowClick()) {
            BookLogManager.getInstance().saveLogNewHomeClickEvent("限時下載", "book", bookId);
            if (adapterExtraData.isSeriesBook || adapterExtraData.isMultipleBook) {
                if (isTrialPkg(pkgId)) {
                    BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
                    String gaEventSendTagCategory = getString(R.string.mainpage_module_time_limited_download);
                    BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction, getActivity(), bookSelfType,
                            adapterExtraData.isMultipleBook, pkgId, categoryId, gaEventSendTagCategory);
                    return;
                }
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
                bundle.putString("isbn_id", adapterExtraData.isbn);
                // A subscribe category is passed to the series page as "-1" instead of the
                // category id.
                bundle.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId);
                bundle.putString("pkgId", pkgId);
                bundle.putString("bookId", bookId);
                bundle.putBoolean("is_18X", adapterExtraData.is18X);
                bundle.putString("BookSelfType", BookLogic.BookSelfType.Cloud.toString());
                bundle.putString("ga_tag_category", getString(R.string.mainpage_module_time_limited_download));
                intent.putExtras(bundle);
                intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
                getActivity().startActivity(intent);
            } else {
                BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
                String gaEventSendTagCategory = getString(R.string.mainpage_module_time_limited_download);
                BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction, getActivity(), bookSelfType,
                        adapterExtraData.isMultipleBook, pkgId, categoryId, gaEventSendTagCategory);
                return;
            }
        }
    }

    @Override
    public void onClickFollow(String bookId) {
        if (allowClick()) {
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity fa = getActivity();
                if (fa instanceof MainActivityV5) {
                    String text = getResources().getString(R.string.experience_toast_no_favorite);
                    ((MainActivityV5) fa).showToast(text);
                }
                return;
            }
            if (SystemManager.checkNetWorkState(getActivity())) {
                BookInfo book = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                if (book == null || book.getOrderType() != 1) {
                    SystemManager.getInstance().gotoBookStore(getActivity());
                    return;
                }
                // The current follow state decides the request: a followed book is cancelled,
                // otherwise it is ordered. The log entry is saved before the token check, so it is
                // written even if no request is sent.
                boolean bookOrderStatus = BookLogic.getInstance().checkBooOrder(book.getBook_ISBN());
                BookLogManager.getInstance().saveLogNewHomeFollowEvent("限時下載",
                        bookOrderStatus? "remove_follow_book": "add_follow_book", bookId);
                String userId = SystemManager.getInstance().getCurrentUser();
                UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
                // With no stored mission token, no request is sent.
                if (token != null) {
                    OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(),
                            "0", book.getBook_ISBN(), bookId, book.getBookPackageId(), userId, book.getBook_name());
                    // Tags the request with this fragment's name, which the bus handlers below
                    // check so that they skip this fragment's own requests.
                    orderBookNotificationParam.setFromWhere("ModuleLimitFragmentV5");
                    if (bookOrderStatus) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam, false, true,
                                book.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                    @Override
                                    public void onReceivedTicket(long ticket) {
                                        // The ticket is kept for deleteReceiver to recognise its
                                        // result.
                                        deleteTicket = ticket;
                                    }
                                });
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam, false, false,
                                book.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                    @Override
                                    public void onReceivedTicket(long ticket) {
                                        // The ticket is kept for orderReceiver to recognise its
                                        // result.
                                        orderTicket = ticket;
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Each of these three helpers passes the given package id to the matching static check on
     * BookShelfLogic.
     */
    private boolean isFictionPkg(String pkgId) {
        return BookShelfLogic.isFictionPkg(pkgId);
    }

    private boolean isTrialPkg(String pkgId) {
        return BookShelfLogic.isTrialPkg(pkgId);
    }

    private boolean isBuyPkg(String pkgId) {
        return BookShelfLogic.isBuyPkg(pkgId);
    }

    // 追蹤刪除成功
    @Subscribe
    public void onNotifyRequestEventDeleteOrderBookNotification(final RequestEventDeleteOrderBookNotification
                                                                        requestEventDeleteOrderBookNotification) {
        // Reloads only for deletions made from other screens. Deletions made here are handled by
        // deleteReceiver through the ticket, which avoids a second reload.
        if (requestEventDeleteOrderBookNotification.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!requestEventDeleteOrderBookNotification.getFromWhere().equalsIgnoreCase("ModuleLimitFragmentV5")) {
                    restartLoader();
                }
            });
        }
    }

    // 通知追蹤成功
    @Subscribe
    public void onNotifyRequestEventOrderBookNotification(final RequestEventOrderBookNotification
                                                                  requestEventOrderBookNotification) {
        // As above: follows made here are left to orderReceiver, and follows made on other screens
        // trigger a reload.
        if (requestEventOrderBookNotification.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!requestEventOrderBookNotification.getFromWhere().equalsIgnoreCase("ModuleLimitFragmentV5")) {
                    restartLoader();
                }
            });
        }
    }

    @Subscribe
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        // Acts only while the new home page is visible. The fetch is posted first, and the loader
        // restarts 500 ms later on stored data. A matching reply then reloads again through
        // onGetBookListDone.
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            mHandler.post(() -> SyncDataLogic.getInstance().getBookListV5(pkgId, categoryId, randomViewID + ""));
            mHandler.postDelayed(() -> restartLoader(), 500);
        }
    }

    // restart query
    @Subscribe
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        postInHandler(() -> restartLoader());
    }

    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        // Pending postInHandler runnables, including the delayed destroy from onPause, are
        // cancelled before the destroy is posted. Runnables posted straight to mHandler, such as
        // the retry and refresh ones, are not in runnableQueue and stay scheduled.
        removeHandlerCallbacks();
        if (mHandler != null && isLoaderExist) {
            mHandler.post(() -> {
                destroyLoader(ID_BOOK_CLOUD);
                isLoaderExist = false;
            });
        }
    }

    @Subscribe
    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
        // A change to the favourites list can change what the adapter shows, so the query is
        // rerun.
        postInHandler(() -> restartLoader());
    }

    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }

    /**
     * The runnable is recorded before it is posted so that it can be cancelled later. A delay of 0
     * or less posts it at once.
     */
    private void postInHandler(Runnable runnable, long delayMillis) {
        if (mHandler != null) {
            runnableQueue.add(runnable);
            if (delayMillis > 0) {
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delayMillis);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * With a null token, removeCallbacks removes every pending post of each recorded runnable. The
     * optional message ids are also removed. In this file it is always called with no ids, so only
     * the first part runs.
     */
    private void removeHandlerCallbacks(int... messageId) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(runnable, null);
                }
            }
            runnableQueue.clear();
        }
        if (messageId != null && messageId.length > 0 && mHandler != null) {
            for (int id : messageId) {
                if (mHandler != null) {
                    mHandler.removeMessages(id);
                }
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        // Tears down in order: the loader if it is active, then the posted runnables, then the
        // base class cleanup.
        if (isLoaderExist) {
            destroyLoader(ID_BOOK_CLOUD);
            isLoaderExist = false;
        }
        removeHandlerCallbacks();
        super.removeAllCallbacks();
    }

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the result enum under "event" and the request ticket under "ticket" in the
            // extras.
            RequestEvent.DeleteOrderBookNotification result = (RequestEvent.DeleteOrderBookNotification) intent
                    .getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            // On a matching ticket, only SUCCEED reloads the list and shows the
            // cancel-subscription toast. Other results are ignored.
            if (deleteTicket == ticket) {
                switch (result) {
                    case SUCCEED:
                        restartLoader();
                        FragmentActivity fa = getActivity();
                        if (fa instanceof MainActivityV5) {
                            String text = getResources().getString(R.string.tips_dialog_cancel_subscrption);
                            ((MainActivityV5) fa).showToast(text);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification result = (RequestEvent.OrderBookNotification) intent
                    .getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            // On a matching ticket, only SUCCEED reloads the list and shows the subscription
            // toast. Other results are ignored.
            if (orderTicket == ticket) {
                switch (result) {
                    case SUCCEED:
                        restartLoader();
                        FragmentActivity fa = getActivity();
                        if (fa instanceof MainActivityV5) {
                            String text = getResources().getString(R.string.tips_dialog_subscrption);
                            ((MainActivityV5) fa).showToast(text);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };


}
