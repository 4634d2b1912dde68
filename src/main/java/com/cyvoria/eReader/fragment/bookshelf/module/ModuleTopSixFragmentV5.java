/*
 * Shows one category's books as a horizontal row on the home page, filled by a cursor loader and
 * hidden until that loader returns rows. After the view is created, init may start a network sync,
 * limited to once per two minutes for each user, package and key, then sets up the RecyclerView
 * and adapter and starts the loader. Bus events, the two broadcast receivers and the handler's
 * data check all refresh by calling restartLoader. onPause, the cancel event and
 * removeAllCallbacks destroy the loader and clear isLoaderExist, so onResume can rebuild it. The
 * bus is registered from attach to detach and the receivers from start to stop, so bus handlers
 * can run while there is no view or handler.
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
import android.os.Message;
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
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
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
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * Implements the click listener for the "more" label, the loader callbacks that fill the adapter,
 * and the adapter's callbacks for opening a book and toggling a follow.
 */
public class ModuleTopSixFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ModuleBookCommonCursorAdapter.ModuleBookCommonListener {
    private static final String TAG = "ModuleTopSixFragmentV5";
    /**
     * Added to the category id's hash to form the loader id, which every loader callback checks.
     * For example, "12".hashCode() is 49*31+50 = 1569, so the loader id is 1569+3017 = 4586. The
     * int sum may wrap, but it is computed the same way everywhere.
     */
    public static final int ID_TOP_SIX = 3017;

    private String categoryId;
    private String categoryName;
    protected OnFragmentAction onFragmentAction;
    private ConstraintLayout mainContainer;
    private RecyclerView recyclerView;
    private ModuleBookCommonCursorAdapter cursorAdapter;
    private View rootView;
    private ImageView imgIcon;
    private TextView txLabel;
    private TextView txMore;
    private ShePair pkg;
    /**
     * Set by the ticket listeners in onClickFollow and compared with the "ticket" extra in the
     * matching receiver, so only the reply to this fragment's own request refreshes and shows a
     * toast. Both are 0 until a request is made.
     */
    private long deleteTicket;
    private long orderTicket;
    /**
     * Only newInstance and clone set hash, categoryId and categoryName, so a fragment must be
     * built through one of them.
     */
    private int hash;
    /**
     * Chosen in init and sent with getBookListV5 as a string, so that onGetBookListDone reacts
     * only to replies for this view or to replies with an empty view id.
     */
    private int randomViewID = 0;

    /**
     * Elapsed-realtime of the last accepted click, used by allowClick against the 500 ms window.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    private static final int MSG_WHAT_CHECK_DATA_EXIST = 1234;
    /**
     * Only ever incremented, so once it reaches 5 any later check messages do nothing for this
     * instance.
     */
    private int checkTimes = 0;
    /**
     * Created in onCreateView. While it is null, postInHandler drops runnables and the cancel
     * event skips destroying the loader.
     */
    private MyHandler mHandler = null;
    /**
     * Holds every runnable posted through postInHandler so removeHandlerCallbacks can cancel them
     * all. It is only emptied there, so it grows with each post until then.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<Runnable>();

    /**
     * categoryId must be non-null because its hashCode is taken here. The fragment id is set to
     * the category id as well.
     */
    public static ModuleTopSixFragmentV5 newInstance(String categoryId, String categoryName) {
        ModuleTopSixFragmentV5 fragment = new ModuleTopSixFragmentV5();
        fragment.setFragmentId(categoryId);
        fragment.categoryId = categoryId;
        fragment.categoryName = categoryName;
        fragment.hash = categoryId.hashCode();

        return fragment;
    }

    @Override
    public BaseFragment clone() {
        ModuleTopSixFragmentV5 fragment = new ModuleTopSixFragmentV5();
        fragment.setFragmentId(categoryId);
        fragment.categoryId = categoryId;
        fragment.categoryName = categoryName;
        fragment.hash = categoryId.hashCode();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnFragmentAction. If it does not, the cast failure is
        // rethrown with the activity named in the message, before the bus registration.
        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
        // Paired with unregister in onDetach. Subscribers can therefore fire while the view is
        // gone, which is why the callbacks go through the handler or check isAdded.
        BusProvider.getInstance().register(this);
    }

    /**
     * Called with true from onStart and with false from onStop, so "more" clicks are handled only
     * between those two calls.
     */
    private void setupListener(boolean doAttach) {
        if (txMore != null) {
            txMore.setOnClickListener(doAttach ? this : null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pkg is read once here and its first element is used as the package id. init reads the
        // preference again for the adapter's buy flag, so the two can differ if the selection
        // changes in between.
        pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        // A new main-looper handler is made for each view creation. All delayed work and the
        // data-check messages go through it.
        mHandler = new MyHandler(Looper.getMainLooper());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run before init because init uses recyclerView and the label views.
        findView();
        init();
    }

    private void findView() {
        mainContainer = (ConstraintLayout) rootView.findViewById(R.id.main_container);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvMain);
        imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
        txLabel = (TextView) rootView.findViewById(R.id.txLabel);
        txMore = (TextView) rootView.findViewById(R.id.txMore);
        txMore.setVisibility(View.VISIBLE);
        imgIcon.setImageResource(R.drawable.multi_category);
        txLabel.setText(categoryName);
        // The container starts hidden and is shown only in onLoadFinished when the cursor has at
        // least one row.
        mainContainer.setVisibility(View.GONE);
    }

    private void init() {
        // 無暫存要強制更新
        String userId = SystemManager.getInstance().getCurrentUser();
        // Math.random()*9999+1 lies in [1, 10000), so the cast gives 1 to 9999. For example, 0.5
        // gives 5000.5, which becomes 5000.
        randomViewID = (int)(Math.random()*9999+1);

        // Subscribed categories never sync here. Their rows come only from the local track loader
        // chosen in onCreateLoader.
        if (!isSubscribeCategory(categoryId)) {
            // A buy package with the recommend category syncs buy recommendations under the fixed
            // key "FFFFFF". Any other case syncs the category's book list under the category id as
            // key.
            if (isBuyPkg(pkg.first) && isRecommendBuyCategory()) {
                long lLastGetBooksTimeLimit = UserPreferencesManager.getInstance().getPrefGetBooksTimeLimit(userId, pkg.first, "FFFFFF");
                // Fetches when nothing is stored (-1) or the current time lies more than 120000 ms
                // (two minutes) past the stored value. The stored value is then recorded again
                // under the same user, package and key.
                if (lLastGetBooksTimeLimit == -1 || System.currentTimeMillis() - lLastGetBooksTimeLimit > 120000) {
                    SyncDataLogic.getInstance().getBuyRecommendV5();
                    UserPreferencesManager.getInstance().setPrefGetBooksTimeLimit(userId, pkg.first, "FFFFFF");
                }
            } else {
                long lLastGetBooksTimeLimit = UserPreferencesManager.getInstance().getPrefGetBooksTimeLimit(userId, pkg.first, categoryId);
                if (lLastGetBooksTimeLimit == -1 || System.currentTimeMillis() - lLastGetBooksTimeLimit > 120000) {
                    SyncDataLogic.getInstance().getBookListV5(pkg.first, categoryId, "" + randomViewID);
                    UserPreferencesManager.getInstance().setPrefGetBooksTimeLimit(userId, pkg.first, categoryId);
                }
            }
        }
        // Step1. set layout manager
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);

        // Step2. set adapter
        boolean isBuyPkg = BookShelfLogic.isBuyPkg(UserPreferencesManager.getInstance().getUserLastSelectedPkg().first);
        cursorAdapter = new ModuleBookCommonCursorAdapter(getContext(), null, this, getActivity(), !isBuyPkg);

        // Tells the adapter whether the rows come from the subscribe (track) query or from the
        // normal cloud query, matching the branch that onCreateLoader takes.
        if (isSubscribeCategory(categoryId)) {
            cursorAdapter.setCloudBookDataType(ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.SUBSCRIBE);
        } else {
            cursorAdapter.setCloudBookDataType(ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.NORMAL);
        }

        cursorAdapter.setFlags(isTrialPkg(pkg.first), isFictionPkg(pkg.first), isBuyPkg(pkg.first));
        recyclerView.setAdapter(cursorAdapter);

        // Step3. set default animator
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Step4. set divider
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL, getResources().getDrawable(R.drawable.module_list_divider)));

        // Started last so that cursorAdapter and recyclerView exist before onLoadFinished can run.
        startLoader();
    }

    /**
     * initLoader reuses a loader that already has this id and keeps its old bundle. The bundle's
     * categoryId is checked against the field in onCreateLoader.
     */
    private void startLoader() {
        Bundle bundle = new Bundle();
        bundle.putString("categoryId", categoryId);
        bundle.putBoolean("isRecommendBuy", isRecommendBuyCategory());
        LoaderManager.getInstance(this).initLoader(hash + ID_TOP_SIX, bundle, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        // Skipped when the fragment is not added, so the flag stays false and onResume will try
        // again. The restart itself runs later on the UI thread, while the flag is set at once.
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Bundle bundle = new Bundle();
                bundle.putString("categoryId", categoryId);
                bundle.putBoolean("isRecommendBuy", isRecommendBuyCategory());
                LoaderManager.getInstance(ModuleTopSixFragmentV5.this).restartLoader(hash + ID_TOP_SIX, bundle, ModuleTopSixFragmentV5.this);
            });
            isLoaderExist = true;
        }
    }

    /**
     * Rejects a click within 500 ms of the last accepted one. Otherwise it records the time and
     * returns whether the main page API is unlocked. For example, clicks at 10000 and 10300 ms:
     * the second fails because 300 < 500. A click at 10600 passes the window and resets startTime
     * even if the lock then makes it return false.
     */
    private boolean allowClick() {
        long currentTime = SystemClock.elapsedRealtime();
        boolean isMainPageAPIUnLock = (HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock());

        if (currentTime - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        } else {
            startTime = currentTime;
            return isMainPageAPIUnLock;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txMore:
                {
                    // Logs the click and a Firebase event named "<category_booklist>_<package
                    // id>_<more label>". It then posts SelectedCategoryEvent so a subscriber can
                    // open this category as a cloud category list.
                    BookLogManager.getInstance().saveLogNewHomeClickEvent("Top6/" + categoryId, "看更多", "");

                    ShePair pair = UserPreferencesManager.getInstance().getUserLastSelectedPkg();

                    String categoryNameEn = getString(R.string.category_booklist);
                    HBApplication.setFirebaseLogEvent(categoryNameEn + "_" + pair.first + "_" + getString(R.string.mainpage_module_header_more),
                            getString(R.string.action_open),
                            getString(R.string.mainpage_module_top6) + "_" + categoryId, "");

                    BusProvider.getInstance().post(new SelectedCategoryEvent(ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD, categoryId, categoryName));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receivers listen on the names of the two RequestType values and are unregistered in
        // onStop. Follow results that arrive while stopped are not seen.
        IntentFilter deleteFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteFilter);
        IntentFilter orderFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderFilter);

        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The loader is missing only after the delayed destroy in onPause, the cancel event or
        // removeAllCallbacks has run.
        if (!isLoaderExist) {
            restartLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The destroy waits 1500 ms and runs only if the fragment is still added and not resumed.
        // A pause followed by a resume within that time keeps the loader and its data.
        postInHandler(() -> {
            if (isAdded() && !isResumed()) {
                if (isLoaderExist) {
                    isLoaderExist = false;
                    destroyLoader(hash + ID_TOP_SIX);
                }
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
        boolean isRecommendBuy = args.getBoolean("isRecommendBuy", false);
        String category = args.getString("categoryId");
        Loader<Cursor> loader = null;
        if (id == hash + ID_TOP_SIX && categoryId.equalsIgnoreCase(category)) {
            // The package id defaults to "0" when pkg is null.
            String aPkgId = "0";
            // This local shadows the field for the rest of the method. It stays "-1" unless the
            // package is fiction, and it is only passed as the third argument of the cloud query;
            // the first argument is always the bundle's category.
            String categoryId = "-1";
            if (pkg != null) {
                aPkgId = pkg.first;
            }
            if (isFictionPkg(pkg.first)) {
                categoryId = category;
            }

            // Subscribe categories use the track loader with the current user and the last local
            // "show undownloaded" setting. The recommend flag from the bundle is ignored for them.
            if (isSubscribeCategory(category)) {
                boolean isShowUnDownload = PersonalLogic.getInstance().getLastLocalUnDownload();
                String userId = SystemManager.getInstance().getCurrentUser();
                return BookShelfLogic.getInstance().getTrackBookLoader(userId, isShowUnDownload, "-1", aPkgId, "0");
            } else {
                if (isRecommendBuy) {
                    loader = BookShelfLogic.getInstance().getBuyRecommendLoader();
                } else {
                    // The last argument "30" is passed as the limit of the cloud content query.
                    loader = BookShelfLogic.getInstance().getCloudContentExLimitedLoader(category, aPkgId, categoryId, "30");
                }
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The checks on id, view and adapter drop results that arrive for another loader or before
        // the views exist.
        if (loader.getId() == hash + ID_TOP_SIX && recyclerView != null && cursorAdapter != null) {
            // An empty or null cursor leaves the container hidden, as set in findView, and
            // schedules a data check 2000 ms later.
            if (cursor != null && cursor.getCount() > 0) {
                // The cursor is moved to its first row before it is swapped into the adapter.
                cursor.moveToFirst();
                cursorAdapter.swapCursor(cursor);
                mainContainer.setVisibility(View.VISIBLE);

                // The event is posted only when rows were found.
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
            } else {
                // An empty result is swapped in too, as the loader closes the previous cursor.
                cursorAdapter.swapCursor(cursor);
                // Starts the retry cycle in MyHandler. It is driven only by this message id, which
                // removeHandlerCallbacks cancels.
                mHandler.sendEmptyMessageDelayed(MSG_WHAT_CHECK_DATA_EXIST, 2000);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == hash + ID_TOP_SIX) {
            if (recyclerView != null) {
                if (cursorAdapter != null) {
                    // Swapping in null removes the adapter's reference to the cursor that the
                    // loader is about to release.
                    cursorAdapter.swapCursor(null);
                }
            }
        }
    }

    @Subscribe
    public void onGetBookListDone(RequestEventGetBookList event) {
        // Only successful replies count. A reply matches when its viewId is this fragment's
        // randomViewID string, e.g. "5000" for 5000, or is empty, meaning it is meant for every
        // view.
        if (event.type == RequestEventGetBookList.EventType.SUCCESS) {
            if (event.viewId.equals("" + randomViewID) || event.viewId.length() == 0) {
                restartLoader();
            }
        }
    }

    @Override
    public void onOpenBookInfo(String bookId, AdapterExtraData data) {
        // Throttled by allowClick, so a fast double tap or a locked main page opens nothing.
        if (allowClick()) {
            BookLogManager.getInstance().saveLogNewHomeClickEvent("Top6/" + categoryId, "book", bookId);

            // Series or multi-volume books outside the trial package open the series info
            // activity. For subscribe categories the category is sent as "-1". Every other book
            // goes through openBookOrInfo with the Cloud shelf type.
            if ((data.isSeriesBook || data.isMultipleBook) && !isTrialPkg(pkg.first)) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
                bundle.putString("isbn_id", data.isbn);
                bundle.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId);
                bundle.putString("pkgId", pkg.first);
                bundle.putString("bookId", bookId);
                bundle.putBoolean("is_18X", data.is18X);
                bundle.putString("BookSelfType", BookLogic.BookSelfType.Cloud.toString());
                bundle.putString("ga_tag_category", getString(R.string.mainpage_module_top6));

                intent.putExtras(bundle);
                intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
                getActivity().startActivity(intent);
            } else {
                BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
                String gaTag = getString(R.string.mainpage_module_top6);
                BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction, getActivity(), bookSelfType, data.isMultipleBook, pkg.first, categoryId, gaTag);
            }
        }
    }

    @Override
    public void onClickFollow(String bookId) {
        // An experience account that is logged in only gets a toast. Without network nothing
        // happens. Only books whose order type is 1 can be toggled; any other order type, or no
        // local BookInfo, opens the book store instead.
        if (allowClick()) {
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }
            if (SystemManager.checkNetWorkState(getActivity())) {
                String userId = SystemManager.getInstance().getCurrentUser();
                BookInfo book = BookLogic.getInstance().getBookInfo(userId, bookId);
                if (book != null && book.getOrderType() == 1) {
                    // The current follow state decides the direction: followed books send a
                    // removal (fourth argument true) and store the ticket in deleteTicket; other
                    // books send an order and store it in orderTicket.
                    boolean isOrdered = BookLogic.getInstance().checkBooOrder(book.getBook_ISBN());
                    BookLogManager.getInstance().saveLogNewHomeFollowEvent("Top6/" + categoryId, isOrdered ? "remove_follow_book" : "add_follow_book", bookId);
                    UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    // Without a mission token for the current user, nothing is sent and no ticket
                    // is stored.
                    if (token != null) {
                        OrderBookNotificationParam param = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), "0",
                                book.getBook_ISBN(), bookId, book.getBookPackageId(), userId, book.getBook_name());
                        // The bus handlers below skip results whose fromWhere equals TAG. This
                        // fragment's own follow changes therefore refresh only through the ticket
                        // broadcasts.
                        param.setFromWhere(TAG);
                        if (isOrdered) {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, book.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(long ticket) {
                                    deleteTicket = ticket;
                                }
                            });
                        } else {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, book.getOrderType(), new BookLogic.BookNotifyTicketListener() {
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
    }

    private boolean isFictionPkg (String pkg) {
        return BookShelfLogic.isFictionPkg(pkg);
    }

    private boolean isTrialPkg (String pkg) {
        return BookShelfLogic.isTrialPkg(pkg);
    }

    private boolean isBuyPkg (String pkg) {
        return BookShelfLogic.isBuyPkg(pkg);
    }

    /**
     * Always false for the trial package. Otherwise it compares the category with the
     * recommend-to-buy constant, ignoring case.
     */
    private boolean isRecommendBuyCategory() {
        return !isTrialPkg(pkg.first) && (
                categoryId.equalsIgnoreCase(BookDBManager.CATEGORY_RECOMMEND_USER_TO_BUY));
    }

    private boolean isSubscribeCategory(String categoryId) {
        return BookDBManager.isSubscribeCategory(categoryId);
    }

    @Subscribe
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        // Casts the host to MainActivityV5, so another host activity would throw here. It
        // refreshes only while the new home page is visible: it syncs now and restarts the loader
        // 500 ms later so the query can see the new data.
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> {
                if (!isSubscribeCategory(categoryId)) {
                    if (isBuyPkg(pkg.first) && isRecommendBuyCategory()) {
                        SyncDataLogic.getInstance().getBuyRecommendV5();
                    } else {
                        SyncDataLogic.getInstance().getBookListV5(pkg.first, categoryId, "" + randomViewID);
                    }
                }
            });
            postInHandler(() -> restartLoader(), 500);
        }
    }

    @Subscribe
    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
        // Posted through the handler, so the refresh is dropped when no view has been created yet.
        postInHandler(() -> restartLoader());
    }

    @Subscribe
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        postInHandler(() -> restartLoader());
    }

    @Subscribe
    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
        // Refreshes after a successful unfollow that started elsewhere. Results tagged with this
        // fragment's TAG are left to deleteReceiver.
        if (event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!event.getFromWhere().equalsIgnoreCase(TAG)) {
                    restartLoader();
                }
            });
        }
    }

    @Subscribe
    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
        // Same as the delete case, for a successful follow that started outside this fragment.
        if (event.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!event.getFromWhere().equalsIgnoreCase(TAG)) {
                    restartLoader();
                }
            });
        }
    }

    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        // Clears pending refresh runnables and data-check messages first. Without this, a queued
        // restartLoader could rebuild the loader after it is destroyed.
        removeHandlerCallbacks(MSG_WHAT_CHECK_DATA_EXIST);
        if (mHandler != null && isLoaderExist) {
            // The loader is destroyed on the handler, and only if one exists and the handler has
            // been created.
            mHandler.post(() -> {
                destroyLoader(hash + ID_TOP_SIX);
                isLoaderExist = false;
            });
        }
    }

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the serialized result and the ticket. A broadcast for another request's ticket
            // is ignored.
            RequestEvent.DeleteOrderBookNotification ev = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (deleteTicket == ticket) {
                switch (ev) {
                    case SUCCEED: {
                        // Only SUCCEED refreshes the row and shows the unsubscribe toast. Any
                        // other result is ignored.
                        restartLoader();
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }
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
            RequestEvent.OrderBookNotification ev = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            // Matches against orderTicket, which is set when a follow (not an unfollow) request
            // was sent.
            if (orderTicket == ticket) {
                switch (ev) {
                    case SUCCEED: {
                        // Only SUCCEED refreshes the row and shows the subscribe toast.
                        restartLoader();
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    };

    private void postInHandler(final Runnable r) {
        postInHandler(r, 0);
    }

    /**
     * Records the runnable before posting it so it can be cancelled later. A delay of 0 or less
     * posts it at once.
     */
    private void postInHandler(final Runnable r, long delay) {
        if (mHandler != null) {
            runnableQueue.add(r);
            if (delay > 0) {
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delay);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * removeCallbacks with a null token removes every pending post of each recorded runnable. The
     * list is then cleared, and any given message ids are removed as well.
     */
    private void removeHandlerCallbacks(int... msg) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(runnable, null);
                }
            }
            runnableQueue.clear();
        }
        if (msg != null && msg.length > 0 && mHandler != null) {
            for (int m : msg) {
                if (mHandler != null) {
                    mHandler.removeMessages(m);
                }
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(hash + ID_TOP_SIX);
            isLoaderExist = false;
        }
        removeHandlerCallbacks(MSG_WHAT_CHECK_DATA_EXIST);
        super.removeAllCallbacks();
    }

    /**
     * Handles the data-check message after normal dispatch. Runnables and messages both reach
     * dispatchMessage, so only the what value is tested.
     */
    public class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            if (msg.what == MSG_WHAT_CHECK_DATA_EXIST) {
                // Each message increments the count, and only counts 1 to 4 act. For example,
                // after an empty load at t=0, checks run at 2, 4, 6 and 8 s, and the one at 10 s
                // stops. When the adapter has more than one item it restarts the loader; otherwise
                // it schedules the next check in 2000 ms.
                checkTimes += 1;
                if (checkTimes < 5 && isAdded() && cursorAdapter != null) {
                    if (cursorAdapter.getItemCount() > 1) {
                        restartLoader();
                    } else {
                        sendEmptyMessageDelayed(MSG_WHAT_CHECK_DATA_EXIST, 2000);
                    }
                }
            }
        }
    }
}
