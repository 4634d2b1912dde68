/*
 * Shows the books of one category inside one package as a paged grid and reloads it whenever fresh
 * data or a subscription change arrives. Once the view exists, init() builds the grid and adapter,
 * then getDataByCategory() restarts a cursor loader and asks SyncDataLogic for fresh data.
 * Completion events on the Otto bus restart the loader again, and onLoadFinished() swaps the
 * cursor into the adapter and toggles the empty and loading views. Adapter callbacks open book
 * details or toggle a subscription. Subscription results come back as broadcasts that are matched
 * against the ticket values stored in deleteTicket and orderTicket.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleBookListFullCursorAdapter;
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
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCategoryExitEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSuggestBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

/**
 * Must be attached to an activity that implements OnFragmentAction. It receives loader callbacks
 * for its own two loader ids, item callbacks from its adapter, and clicks on the back button.
 */
public class ModuleBookListFragmentV5 extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        ModuleBookListFullCursorAdapter.ModuleBookListListener, View.OnClickListener {

    /**
     * Loader id used for every package that is not a trial package; the loader's args carry an
     * isRecommendBuy flag.
     */
    public static final int ID_BOOK_CLOUD = 3002;
    /**
     * Loader id used only for the trial package's free-trial magazine and recommend-to-buy
     * categories; it takes no args.
     */
    public static final int ID_BOOK_RECOMMEND = 3003;
    private View rootView;
    private OnFragmentAction onFragmentAction;
    private RecyclerView bookListV;
    private RelativeLayout emptyView, subscribeEmptyView;
    private GridLayoutManager layoutManager;

    private ModuleBookListFullCursorAdapter mAdapter;
    /**
     * Set when the user starts dragging and cleared when the list goes idle, so that snapping
     * applies only to user-driven flings and not to the programmatic scrolls from the scroll
     * buttons.
     */
    private boolean isUserScrolling = false;
    private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;
    private Handler mHandler;

    private LinearLayout btGoBack;
    private ImageView imgScrollDown, imgScrollUp;
    private TextView txCategoryName;
    /**
     * The three identifiers stay empty strings until onCreate() copies them from the arguments,
     * where a missing key yields null.
     */
    private String pkgId = "";
    private String categoryId = "";
    private String categoryName = "";
    /**
     * Filled by the BookNotifyTicketListener callbacks in onClickSubscription(). Each receiver
     * acts only on a broadcast whose "ticket" extra equals the stored value, so results of
     * requests started elsewhere are ignored.
     */
    private long deleteTicket, orderTicket;
    /**
     * Time of the last accepted book tap, compared against PREVENT_DUPLICATE_CLICK_TIME
     * milliseconds in onOpenBookInfo().
     */
    private long startTime = 0;
    private final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    private ConstraintLayout main;
    /**
     * Random tag in 1..9999, sent with each book-list request so onGetBookListDone() can pick out
     * replies meant for this instance.
     */
    private int randomViewID = 0;
    /**
     * Shared by the book-list and suggest-book failure handlers and never reset, so at most three
     * retries happen in total for the lifetime of this fragment.
     */
    private int retryCount = 0;
    /**
     * Handles results of unsubscribe requests. Only SUCCEED reloads the list and shows the
     * cancel-subscription toast; any other result is ignored.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent
                    .getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            // The ticket check keeps this receiver from reacting to unsubscribe requests made by
            // other screens or by an earlier tap.
            if (deleteTicket == ticket) {
                switch (event) {
                    case SUCCEED: {
                        restartBookLoader();
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Mirror of deleteReceiver for subscribe requests, matched against orderTicket and showing the
     * subscribed toast on SUCCEED.
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent
                    .getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (orderTicket == ticket) {
                switch (event) {
                    case SUCCEED: {
                        restartBookLoader();
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        }
                    }
                    break;
                }
            }
        }
    };


    /**
     * The ModuleId parameter is stored under the "categoryId" key. onCreate() reads back exactly
     * these three keys.
     */
    public static ModuleBookListFragmentV5 newInstance(String pkgId,
                                                       String ModuleId,
                                                       String categoryName) {
        ModuleBookListFragmentV5 fragment = new ModuleBookListFragmentV5();
        Bundle args = new Bundle();
        args.putString("pkgId", pkgId);
        args.putString("categoryId", ModuleId);
        args.putString("categoryName", categoryName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Fails fast with a clearer message when the host activity cannot receive fragment
        // actions.
        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
        // The bus is registered for the whole attach-to-detach span, so the @Subscribe handlers
        // below can run while the fragment is stopped.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Posted before unregistering; this class has no handler for NotifyCategoryExitEvent, so
        // only other subscribers receive it.
        BusProvider.getInstance().post(new NotifyCategoryExitEvent());
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            pkgId = bundle.getString("pkgId");
            categoryId = bundle.getString("categoryId");
            categoryName = bundle.getString("categoryName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_booklist, container, false);
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            MainActivityV5 main = (MainActivityV5) getActivity();
            // Turns off MainActivityV5's refresh through a static setter while this list is shown.
            MainActivityV5.setRefreshEnable(false);
        }
        mHandler = new Handler(Looper.getMainLooper());
        // Math.random() lies in [0,1), so the value runs from 1 to 9999; for example, 0.5 gives
        // 4999.5 + 1, which truncates to 5000.
        randomViewID = (int) (Math.random() * (9999 - 1 + 1) + 1);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both receivers are registered here and removed in onStop(), so subscription results that
        // arrive while the fragment is stopped are never seen.
        IntentFilter fitleDelete = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION
                .toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver,
                fitleDelete);
        IntentFilter fitleOrder = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION
                .toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver,
                fitleOrder);
        // The back button is wired only between onStart() and onStop().
        setupListener(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
        setupListener(false);
    }

    private void findView() {
        main = rootView.findViewById(R.id.layout);
        bookListV = rootView.findViewById(R.id.book_listV);
        emptyView = rootView.findViewById(R.id.book_empty_layout);
        subscribeEmptyView = rootView.findViewById(R.id.follow_book_empty_layout);
        shelfLoadingView = rootView.findViewById(R.id.book_shelf_loading);
        btGoBack = rootView.findViewById(R.id.btGoBack);
        imgScrollDown = rootView.findViewById(R.id.imgScrollDown);
        imgScrollUp = rootView.findViewById(R.id.imgScrollUp);
        txCategoryName = rootView.findViewById(R.id.fragment_header_title);
        txCategoryName.setText(categoryName);

        // Returning true consumes every touch on the root layout, so touches do not fall through
        // to the views behind this fragment.
        main.setOnTouchListener((view, motionEvent) -> true);
        // Starts in the empty state, which also shows the loading spinner, until the first
        // non-empty cursor arrives.
        showEmptyView();
    }

    private void init() {
        // Tablets and e-ink devices treated as pads get 3 columns, and phones get 2. _ScrollUp()
        // and _ScrollDown() repeat this rule so that one page equals one row.
        int spanCount = 2;
        if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
            spanCount = 3;
        }
        layoutManager = new GridLayoutManager(HBApplication.getAppContext(), spanCount);
        bookListV.setLayoutManager(layoutManager);
        // The adapter starts without a cursor and keeps categoryId. onLoadFinished() swaps data in
        // only when the adapter's current category equals this fragment's.
        mAdapter = new ModuleBookListFullCursorAdapter(getContext(), null, this, getActivity(), categoryId);
        bookListV.setAdapter(mAdapter);
        // The column count for the spacing decoration follows the same pad rule as spanCount; the
        // spacing is 0 dp.
        int columnNumber = !StaticResource.IS_EINK_AS_PAD && !SystemManager.getInstance().isPad() ? 2 : 3;
        int spacingInPixel = SystemManager.getInstance().convertDpToPixel(0);
        bookListV.addItemDecoration(new GridSpacingItemDecoration(columnNumber, spacingInPixel, false));
        // Snap to the first visible item instead of letting a fling continue
        bookListV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentScrollState = newState;

                // On release after a drag, the list jumps to the first visible item so that it
                // rests on that item.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                    isUserScrolling = false;
                    recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isUserScrolling = true;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // While a user fling is settling, each scroll step is cut short by jumping to the
                // first visible item position, so the fling does not carry on.
                if ((isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING)) {
                    recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });
        imgScrollDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _ScrollDown();
            }
        });
        imgScrollUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _ScrollUp();
            }
        });
        // Starts the first load once the adapter and layout manager exist, because the posted work
        // uses both.
        getDataByCategory(categoryId);
    }

    /**
     * Hardware volume keys page the grid the same way as the on-screen arrows.
     */
    public void onVolumeUp() {
        _ScrollUp();
    }

    public void onVolumeDown() {
        _ScrollDown();
    }

    /**
     * Passing false removes the listener so the button stays inert while the fragment is stopped.
     */
    private void setupListener(boolean isSetup) {
        if (btGoBack != null) {
            btGoBack.setOnClickListener(isSetup ? this : null);
        }
    }

    /**
     * Moves back by one row. With spanCount 2 and the first visible item at 7, it scrolls to 5;
     * from item 1, Math.max clamps the target to 0.
     */
    private void _ScrollUp() {
        int spanCount = 2;
        if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
            spanCount = 3;
        }
        if (bookListV != null && layoutManager != null && mAdapter != null) {
            int firstPosition = layoutManager.findFirstVisibleItemPosition();
            int firstPositionJump = Math.max(0, firstPosition - spanCount);
            layoutManager.scrollToPositionWithOffset(firstPositionJump, 0);
        }
    }

    /**
     * Moves forward by one row, clamped to the last item. With spanCount 3, 6 items and the first
     * visible item at 4, it targets min(5, 7) = 5.
     */
    private void _ScrollDown() {
        int spanCount = 2;
        if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
            spanCount = 3;
        }
        if (bookListV != null && layoutManager != null && mAdapter != null) {
            int firstPosition = layoutManager.findFirstVisibleItemPosition();
            int firstPositionJump = Math.min(layoutManager.getItemCount() - 1, firstPosition + spanCount);
            layoutManager.scrollToPositionWithOffset(firstPositionJump, 0);
        }
    }

    /**
     * Posted to the main looper so it can be called from bus handlers and receivers alike.
     * Restarting discards the current loader and creates a new one through onCreateLoader().
     */
    private void restartBookLoader() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped once the fragment is no longer added, since the LoaderManager and views
                // belong to a live fragment.
                if (isAdded()) {
                    // In the trial package, only the free-trial magazine and recommend-to-buy
                    // categories start a loader. Any other trial category loads nothing here.
                    if (ModuleBookListFragmentV5.this.isTrialPkg(pkgId)) {
                        if (isFreeTrialMagazineCategory(categoryId)) {
                            // The adapter is put back if it was detached from the RecyclerView,
                            // before new data is loaded into it.
                            if (bookListV.getAdapter() == null) {
                                bookListV.setAdapter(mAdapter);
                            }
                            LoaderManager.getInstance(ModuleBookListFragmentV5.this).restartLoader(ID_BOOK_RECOMMEND, null, ModuleBookListFragmentV5.this);
                        } else if (isFreeTrialRecommendBuyCategory(categoryId)) {
                            if (bookListV.getAdapter() == null) {
                                bookListV.setAdapter(mAdapter);
                            }
                            LoaderManager.getInstance(ModuleBookListFragmentV5.this).restartLoader(ID_BOOK_RECOMMEND, null, ModuleBookListFragmentV5.this);
                        }
                    } else {
                        if (bookListV.getAdapter() == null) {
                            bookListV.setAdapter(mAdapter);
                        }
                        // onCreateLoader() reads this flag to choose the buy-recommend loader over
                        // the cloud content loader for this id.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isRecommendBuy", ModuleBookListFragmentV5.this.isRecommendBuyCategory(categoryId));
                        LoaderManager.getInstance(ModuleBookListFragmentV5.this).restartLoader(ID_BOOK_CLOUD, bundle, ModuleBookListFragmentV5.this);
                    }
                }
                // isLoaderExist is set even when the fragment is no longer added and no loader was
                // restarted.
                isLoaderExist = true;
            }
        });
    }

    @Override
    public void onOpenBookInfo(String bookId, final AdapterExtraData extraData) {
        // Taps that come within 500 ms of the last accepted tap are dropped. For example, accepted
        // at 10000 ms, ignored at 10300 ms and accepted at 10600 ms, because startTime moves only
        // on accepted taps.
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - startTime < PREVENT_DUPLICATE_CLICK_TIME)
            return;
        startTime = currentTime;
        // Trial magazine items open through the Recommend_Book shelf type with the trial category
        // label; any failure is only printed.
        if (isTrialPkg(pkgId) && isFreeTrialMagazineCategory(categoryId)) {
            try {
                BookShelfLogic.getInstance().openBookInfo(bookId, onFragmentAction,
                        getActivity(), BookLogic.BookSelfType.Recommend_Book, "", "",
                        getString(R.string.category_trial));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showBookInfoPage(bookId, extraData);
        }
    }

    private void showBookInfoPage(String bookId, AdapterExtraData extraData) {
        // Series and multi-volume books outside the trial package open the series info activity.
        // Everything else goes through openBookOrInfo().
        if ((extraData.isSeriesBook || extraData.isMultipleBook) && !isTrialPkg(pkgId)) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", extraData.isbn);
            // Subscribe categories are passed on as "-1" rather than their own id.
            bundle.putString("categoryId", (BookDBManager.isSubscribeCategory(categoryId)) ? "-1" : categoryId);
            bundle.putString("pkgId", pkgId);
            bundle.putBoolean("is_18X", extraData.is18X);
            // The shelf type and the ga_tag_category label both depend only on whether this is the
            // buy package; any other package counts as Cloud.
            bundle.putString("BookSelfType", isBuyPkg(pkgId) ? BookLogic.BookSelfType.Buy.toString() : BookLogic.BookSelfType.Cloud.toString());
            bundle.putString("bookId", bookId);
            String category = isBuyPkg(pkgId) ? getString(R.string.category_buy) : getString(R.string.category_normalpkg);
            bundle.putString("ga_tag_category", category);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
            getActivity().startActivity(intent);
        } else {
            BookLogic.BookSelfType type =
                    isBuyPkg(pkgId) ?
                            BookLogic.BookSelfType.Buy : BookLogic.BookSelfType.Cloud;
            String category = isBuyPkg(pkgId) ? getString(R.string.category_buy) : getString(R.string.category_normalpkg);
            // Passes the multi-book flag, package and category through so BookShelfLogic can
            // decide between opening the book and showing its info.
            BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction, getActivity(), type, extraData.isMultipleBook, pkgId, categoryId, category);

        }
    }

    @Override
    public void onClickSubscription(String bookId) {
        // Logged-in experience accounts cannot follow books; they get a toast and nothing else
        // happens.
        if (PersonalLogic.getInstance().isLogin() &&
                PersonalLogic.getInstance().isExperience()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5) activity).showToast(getResources().
                        getString(R.string.experience_toast_no_favorite));
            }
            return;
        }
        // Without network, the tap is ignored silently.
        if (SystemManager.checkNetWorkState(getActivity())) {
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(
                    SystemManager.getInstance().getCurrentUser(), bookId);
            // Only books with order type 1 can be followed here. A missing BookInfo or any other
            // type sends the user to the book store instead.
            if (bookInfo != null && bookInfo.getOrderType() == 1) {
                // The current follow state decides both the logged action name and whether the
                // request below removes or adds the follow.
                boolean isSubscribed = BookLogic.getInstance().checkBooOrder(
                        bookInfo.getBook_ISBN());
                // The log path starts with a fixed label plus the category for the buy package,
                // and with pkgId plus the category otherwise.
                BookLogManager.getInstance().saveLogNewHomeFollowEvent(
                        isBuyPkg(pkgId) ? "購買的書" + "/" + categoryId : pkgId + "/" + categoryId,
                        isSubscribed ? "remove_follow_book" : "add_follow_book", bookId);
                UserPreferencesManager.MissionToken mMissionToken = UserPreferencesManager
                        .getInstance().getMissionAuthToken(
                                SystemManager.getInstance().getCurrentUser());
                // Without a mission token for the current user, the event is still logged but no
                // request is sent.
                if (mMissionToken != null) {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    OrderBookNotificationParam param = new OrderBookNotificationParam(
                            mMissionToken.getX_CSRF_TOKEN(), mMissionToken.getX_AUTH_TOKEN(),
                            "0", bookInfo.getBook_ISBN(), bookId, bookInfo.getBookPackageId(),
                            userId, bookInfo.getBook_name());
                    // Tags the request so the bus handlers below can skip results that this
                    // fragment already handles through its broadcast receivers.
                    param.setFromWhere("ModuleBookListFragmentV5");
                    // Already subscribed means the request removes the subscription, so its ticket
                    // is kept for deleteReceiver; otherwise it is kept for orderReceiver.
                    if (isSubscribed) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                                param, false, true, bookInfo.getOrderType(),
                                new BookLogic.BookNotifyTicketListener() {

                                    @Override
                                    public void onReceivedTicket(long ticket) {
                                        deleteTicket = ticket;
                                    }
                                });
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                                param, false, false, bookInfo.getOrderType(),
                                new BookLogic.BookNotifyTicketListener() {

                                    @Override
                                    public void onReceivedTicket(long ticket) {
                                        orderTicket = ticket;
                                    }
                                });
                    }
                }
            } else {
                SystemManager.getInstance().gotoBookStore(getActivity());
            }
        }
    }

    /**
     * Posted so the work runs after the current main-thread message. It scrolls to the top, loads
     * the category, then records it as the last selected type for this package.
     */
    private void getDataByCategory(final String category) {
        if (mHandler != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listScrollToTop();
                    _getDataByCategory(category, false);
                    UserPreferencesManager.getInstance()
                            .setCloudLastSelectedTypeId(pkgId, category);
                }
            });
    }

    /**
     * Every branch first restarts the loader so the list shows what the loader currently returns,
     * then asks SyncDataLogic for fresh data. The matching completion event restarts the loader
     * again. Trial-package checks come first, because the subscribe and suggest checks do not look
     * at the package.
     */
    private void _getDataByCategory(String category, boolean forceReload) {
        if (isTrialPkg(pkgId) && isFreeTrialMagazineCategory(category)) {
            restartBookLoader();
            getRecommendBookList();
        } else if (isTrialPkg(pkgId) && isFreeTrialRecommendBuyCategory(category)) {
            restartBookLoader();
            getBuyRecommendBookList();
        } else if (BookDBManager.isSubscribeCategory(category)) {
            restartBookLoader();
            getSubscribeList();
        } else if (BookDBManager.isSuggestBookCategory(category)) {
            restartBookLoader();
            getSuggestBooks(pkgId, category);
        } else {
            restartBookLoader();
            // Outside the trial package, the recommend-to-buy category uses the buy-recommend
            // request; every other category uses the per-category book list.
            if (isRecommendBuyCategory(category)) {
                getBuyRecommendBookList();
            } else {
                getCurCategoryBookList(forceReload);
            }
        }
    }

    @Deprecated
    private void getSubscribeList() {/*NOOP*/}

    private void getCurCategoryBookList(boolean forceReload) {
        this.getCommonBookList(categoryId, forceReload);
    }

    /**
     * Sends randomViewID as the view id so the reply event can be matched to this instance;
     * forceReload is true only for NotifyRefreshModuleDataEvent.
     */
    private void getCommonBookList(String selectedTypeId, boolean forceReload) {
        SyncDataLogic.getInstance().getBookListV5(this.pkgId, selectedTypeId, "",
                randomViewID + "", forceReload);
    }


    private void getBuyRecommendBookList() {
        SyncDataLogic.getInstance().getBuyRecommendV5();
    }

    private void getRecommendBookList() {
        SyncDataLogic.getInstance().getRecommendBookV5();
    }

    private void getSuggestBooks(String pkgCode, String categoryCode) {
        SyncDataLogic.getInstance().getSuggestBooks(pkgCode, categoryCode);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // Only fiction packages pass their own category as the fiction category id; all others
        // pass "-1".
        String fictionCategoryId = isFictionPkg(pkgId) ? categoryId : "-1";
        switch (id) {
            case ID_BOOK_CLOUD: {
                // args always holds this flag here, because restartBookLoader() passes a bundle
                // for this id.
                boolean isRecommendBuy = args.getBoolean("isRecommendBuy", false);
                if (this.categoryId != null) {
                    loader =
                            isRecommendBuy ?
                                    BookShelfLogic.getInstance().getBuyRecommendLoader() :
                                    BookShelfLogic.getInstance().getCloudContentExLoader(categoryId, pkgId, fictionCategoryId);
                } else {
                    // With no category, the adapter is cleared and a null loader is returned.
                    mAdapter.swapCursor(null);
                }
            }
            break;
            case ID_BOOK_RECOMMEND: {
                // Returns null for any category other than the two trial categories, matching the
                // cases in which restartBookLoader() starts this id.
                if (isTrialPkg(pkgId) && isFreeTrialMagazineCategory(categoryId)) {
                    loader = BookShelfLogic.getInstance().getRecommendBookLoader();
                } else if (isTrialPkg(pkgId) && isFreeTrialRecommendBuyCategory(categoryId)) {
                    loader = BookShelfLogic.getInstance().getBuyRecommendLoader();
                }
            }
            break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case ID_BOOK_CLOUD: {
                // Visibility is handled only for regular categories: subscribe categories and the
                // trial package are left unchanged here.
                if (categoryId != null && !BookDBManager.isSubscribeCategory(categoryId) && !isTrialPkg(pkgId)) {
                    if (bookListV != null)
                        if (data != null && data.getCount() > 0) {
                            this.hideEmptyView();
                            bookListV.setVisibility(View.VISIBLE);
                        } else {
                            this.showEmptyView();
                            bookListV.setVisibility(View.INVISIBLE);
                        }
                    // The category check drops data if the adapter was built for another category.
                    // The data type tells the adapter whether the rows are buy recommendations or
                    // normal books.
                    if (data != null && !data.isClosed()
                            && categoryId.equals(mAdapter.getCurrentCategoryId())) {
                        if (isRecommendBuyCategory(categoryId)) {
                            mAdapter.setCloudBookDataType(ModuleBookListFullCursorAdapter.CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND);
                        } else {
                            mAdapter.setCloudBookDataType(ModuleBookListFullCursorAdapter.CLOUD_BOOK_DATA_TYPE.NORMAL);
                        }
                        mAdapter.swapCursor(data, isTrialPkg(pkgId), this.isFictionPkg(pkgId), this.isBuyPkg(pkgId));
                    }
                }
                // The refresh indicator is stopped after every cloud load, even when the data was
                // not shown.
                if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                    MainActivityV5 main = (MainActivityV5) getActivity();
                    MainActivityV5.setRefreshing(false);
                }
            }
            break;
            case ID_BOOK_RECOMMEND: {
                // Recommend loads are shown only while in the trial package, choosing the
                // RECOMMEND or BUY_RECOMMEND row layout by category.
                if (isTrialPkg(pkgId)) {
                    if (bookListV != null)
                        if (data != null && data.getCount() > 0) {
                            hideEmptyView();
                            bookListV.setVisibility(View.VISIBLE);
                        } else {
                            showEmptyView();
                            bookListV.setVisibility(View.INVISIBLE);
                        }
                    if (data != null && !data.isClosed() && mAdapter != null) {
                        if (isFreeTrialMagazineCategory(categoryId)) {
                            mAdapter.setCloudBookDataType
                                    (ModuleBookListFullCursorAdapter.CLOUD_BOOK_DATA_TYPE.RECOMMEND);
                        } else if (isFreeTrialRecommendBuyCategory(categoryId)) {
                            mAdapter.setCloudBookDataType
                                    (ModuleBookListFullCursorAdapter.CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND);
                        }
                        mAdapter.swapCursor(data, isTrialPkg(pkgId), this.isFictionPkg(pkgId), this.isBuyPkg(pkgId));
                    }
                }
                // As with cloud loads, MainActivityV5's refreshing flag is cleared regardless of
                // the outcome.
                if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                    MainActivityV5 main = (MainActivityV5) getActivity();
                    MainActivityV5.setRefreshing(false);
                }
            }
            break;
        }
    }

    /**
     * Both loader ids clear the adapter's cursor before the loader releases it, so the list never
     * reads a closed cursor.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        switch (loader.getId()) {
            case ID_BOOK_CLOUD:
            case ID_BOOK_RECOMMEND: {
                if (mAdapter != null) {
                    mAdapter.swapCursor(null, this.isTrialPkg(pkgId), this.isFictionPkg(pkgId), this.isBuyPkg(pkgId));
                }
            }
        }
    }

    /**
     * Package tests delegate to BookShelfLogic's static checks on the package code.
     */
    private boolean isFictionPkg(String pkgCode) {
        return BookShelfLogic.isFictionPkg(pkgCode);
    }

    private boolean isTrialPkg(String pkgCode) {
        return BookShelfLogic.isTrialPkg(pkgCode);
    }

    private boolean isBuyPkg(String pkgCode) {
        return BookShelfLogic.isBuyPkg(pkgCode);
    }

    /**
     * A login change pops this fragment off the back stack, so the list is never shown for the
     * previous account.
     */
    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        FragmentActivity activity = getActivity();
        if (activity != null)
            activity.getSupportFragmentManager().popBackStack();
    }

    @Subscribe
    public void onGetBookListDone(RequestEventGetBookList event) {
        // On failure the spinner is hidden. A retry is posted only for replies tagged with this
        // instance's view id and while fewer than three retries have been used.
        if (event.type == RequestEventGetBookList.EventType.FAIL) {
            this.hideShelfLoadingView();
            if (mHandler != null && (event.viewId.equals(String.valueOf(randomViewID)))) {
                if (retryCount < 3) {
                    retryCount++;
                    mHandler.post(() -> _getDataByCategory(categoryId, false));
                }
            }
        } else {
            // Successful replies reload the list when they carry this instance's id or no id at
            // all.
            if ((event.viewId.equals(String.valueOf(randomViewID))) || (event.viewId.length() == 0)) {
                this.restartBookLoader();
            }
        }
    }

    @Subscribe
    public void onGetSuggestBooksDone(RequestEventGetSuggestBook event) {
        // Suggest-book failures retry without any view id check and use the same retryCount budget
        // as book-list failures.
        if (event.type == RequestEventGetSuggestBook.EventType.FAIL) {
            this.hideShelfLoadingView();
            if (mHandler != null) {
                if (retryCount < 3) {
                    retryCount++;
                    mHandler.post(() -> _getDataByCategory(categoryId, false));
                }
            }
        } else {
            this.restartBookLoader();
        }
    }

    @Subscribe
    public void onGetRecommendBookDone(RequestEventGetRecommendBook event) {
        // Returns early when the inherited isAllCallbackRemoved flag is set.
        if (isAllCallbackRemoved)
            return;
        if (event.type == RequestEventGetRecommendBook.EventType.FAIL) {
            this.hideShelfLoadingView();
        } else {
            this.restartBookLoader();
        }
    }

    @Subscribe
    public void onNotifyRequestEventDeleteOrderBookNotification(
            RequestEventDeleteOrderBookNotification event) {
        // Reloads after unsubscribes made on other screens. Requests tagged with this class name
        // are skipped because deleteReceiver already reloads for them.
        if (event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (!event.getFromWhere().equalsIgnoreCase("ModuleBookListFragmentV5"))
                        restartBookLoader();
                }
            });
        }
    }

    @Subscribe
    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
        // Same rule for subscribes: other screens' results reload the list, and this fragment's
        // own results are left to orderReceiver.
        if (event.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (!event.getFromWhere().equalsIgnoreCase("ModuleBookListFragmentV5"))
                        restartBookLoader();
                }
            });
        }
    }


    /**
     * Spinner shown together with the empty view and hidden when rows appear.
     */
    private ImageView shelfLoadingView;

    private void showShelfLoadingView() {
        if (mHandler != null && shelfLoadingView != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    shelfLoadingView.setVisibility(View.VISIBLE);
                }
            });
    }

    private void hideShelfLoadingView() {
        if (mHandler != null && shelfLoadingView != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // clearAnimation() stops any animation running on the spinner once it is gone.
                    shelfLoadingView.setVisibility(View.GONE);
                    shelfLoadingView.clearAnimation();
                }
            });
    }

    /**
     * The empty state shown depends on whether the category is a subscribe category. The spinner
     * is shown with it through a second post.
     */
    private void showEmptyView() {
        if (mHandler != null && emptyView != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (BookDBManager.isSubscribeCategory(categoryId)) {
                        emptyView.setVisibility(View.GONE);
                        subscribeEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        subscribeEmptyView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    showShelfLoadingView();
                }
            });
    }

    /**
     * Hides both empty layouts and the spinner, whichever was shown.
     */
    private void hideEmptyView() {
        if (mHandler != null && emptyView != null)
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    emptyView.setVisibility(View.GONE);
                    subscribeEmptyView.setVisibility(View.GONE);
                    hideShelfLoadingView();
                }
            });
    }


    /**
     * Posted so the smooth scroll starts after any pending layout on the main thread.
     */
    public void listScrollToTop() {
        if (mHandler != null) {
            if (bookListV != null) {
                mHandler.post(() -> bookListV.smoothScrollToPosition(0));
            }
        }
    }


    /**
     * Both trial-category tests also require the trial package, so they are false for any other
     * package even when the id matches.
     */
    private boolean isFreeTrialMagazineCategory(String category) {
        return isTrialPkg(pkgId) && category.equalsIgnoreCase(BookDBManager.CATEGORY_FREE_TRIAL_MAGAZINE);
    }

    private boolean isFreeTrialRecommendBuyCategory(String category) {
        return isTrialPkg(pkgId) && category.equalsIgnoreCase(BookDBManager.CATEGORY_RECOMMEND_USER_TO_BUY);
    }

    /**
     * The non-trial counterpart of isFreeTrialRecommendBuyCategory(); it routes that category to
     * the buy-recommend request and loader.
     */
    private boolean isRecommendBuyCategory(String category) {
        return !isTrialPkg(pkgId) && category.equalsIgnoreCase(BookDBManager.CATEGORY_RECOMMEND_USER_TO_BUY);
    }

    private boolean isSuggestBooksCategory(String category) {
        return !isBuyPkg(pkgId)
                && !isFictionPkg(pkgId)
                && !isTrialPkg(pkgId)
                && category
                .equalsIgnoreCase(BookDBManager.CATEGORY_SUGGEST_BOOKS);
    }

    @Override
    public void onClick(View view) {
        // Only the back button is handled; it pops the fragment off the activity's back stack.
        switch (view.getId()) {
            case R.id.btGoBack: {
                FragmentActivity activity = getActivity();
                if (activity != null)
                    activity.getSupportFragmentManager().popBackStack();
            }
            break;
        }
    }

    /**
     * A refresh request reloads the current category with forceReload set to true, passed through
     * to getBookListV5().
     */
    @Subscribe
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        if (mHandler != null)
            mHandler.post(() -> _getDataByCategory(categoryId, true));
    }
}
