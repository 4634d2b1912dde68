/*
 * Shows a horizontally scrolling home-page module of read-usual items fed by two cursor loaders,
 * and routes taps to a book page, an audio album, or a follow/unfollow request. The ID_READ_USUAL
 * loader supplies the adapter's cursor and triggers the container's visibility check against a
 * per-user preference. The ID_READ_USUAL_CHECK_COUNT loader sets hasBooks, hasAudios and hasBlogs,
 * which the More link forwards in NotifyShowReadUsualEvent. Loaders start in onViewCreated, are
 * torn down 1.5 s after a pause or on a cancel event, and restart on resume and on many bus
 * events. Deferred work goes through postInHandler, so removeHandlerCallbacks can cancel it.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.readusual;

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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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
import com.cyvoria.eReader.adapter.module.ModuleReadUsualCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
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
import com.cyvoria.eReader.util.events.ActionEvent.NotifyReadUsualDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowReadUsualEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAuthToken;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetReadUsual;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 大家都在看
 */
public class ModuleReadUsualFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ModuleReadUsualCursorAdapter.ModuleReadUsualListener {
    private static final String TAG = ModuleReadUsualFragmentV5.class.getSimpleName();

    // data for cursor
    public static final int ID_READ_USUAL = 3013;
    /**
     * Second loader id. Its cursor holds rows with DataType and Count columns rather than list
     * items, and onLoadFinished reads them into the three content flags.
     */
    public static final int ID_READ_USUAL_CHECK_COUNT = 3014;

    // view
    private View rootView;
    private ConstraintLayout mainContainer;
    private RecyclerView recyclerView;
    private ImageView imgIcon;
    private TextView txLabel, txMore;

    // content types found in the read-usual list
    private boolean hasBooks = false, hasAudios = false, hasBlogs = false;

    // adapter
    private ModuleReadUsualCursorAdapter cursorAdapter;
    /**
     * Set in onAttach from the host activity and cleared in onDetach. It is passed to
     * openBookOrInfo when a non-series book is opened.
     */
    protected OnFragmentAction onFragmentAction;
    /**
     * Created in onCreateView on the main looper and null before that, so postInHandler and
     * removeHandlerCallbacks do nothing until the view exists.
     */
    private MyHandler mHandler;
    /**
     * Message id of the ISBN-ready polling loop in MyHandler. Each such message carries the tapped
     * book's fields and the tap time in its Bundle, because the handler holds only a weak fragment
     * reference.
     */
    private static final int MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY = 2222;

    /**
     * Remembers an audio tap while its category list is fetched. onGetListDataDone opens it when
     * the fetched category matches, and clears both values in every branch.
     */
    private String categoryIdSaved = "", productIdSaved = "";
    // async callback list
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();
    /**
     * Elapsed-realtime of the last tap that allowClick let through its debounce window; zero until
     * the first tap.
     */
    protected long startTime = 0;
    /**
     * Minimum gap in milliseconds between taps that pass the debounce. A tap 300 ms after the
     * previous one is rejected.
     */
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    // variable
    private String userId = "", packageId = "";
    /**
     * Analytics category, action and label. ga_category is built once in init from the selected
     * package id and is also handed to AudioAlbumFragment.
     */
    private String ga_category = "", ga_action = "", ga_label = "";
    /**
     * Remaining reloads after an empty main cursor. Each empty result schedules a restart 2 s
     * later while this is positive, so starting from 5 at most five follow-up restarts are
     * scheduled.
     */
    private int retry = 5;
    /**
     * Tag chosen once in init. It is sent with the ISBN book-list request and compared in
     * onGetBookListDone, so only replies to this fragment's request unlock the main page.
     */
    private int randomViewIDForISBN = 0;

    public ModuleReadUsualFragmentV5() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return new instance of fragment,
     */
    public static ModuleReadUsualFragmentV5 newInstance() {
        // The fragment id comes from the module's label string resource, the same value clone
        // sets.
        ModuleReadUsualFragmentV5 moduleFragment = new ModuleReadUsualFragmentV5();
        moduleFragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_read_usual));
        return moduleFragment;
    }

    /**
     * Returns a fresh instance with the same fragment id. No view, loader, flag or click state is
     * carried over.
     */
    @Override
    public BaseFragment clone() {
        ModuleReadUsualFragmentV5 moduleFragment = new ModuleReadUsualFragmentV5();
        moduleFragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_read_usual));

        return moduleFragment;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
        BusProvider.getInstance().register(this);
    }

    /**
     * Attaches or detaches this fragment as the More link's listener. It is called with true in
     * onStart and false in onStop, so More taps are handled only while the fragment is started.
     */
    private void setupListener(boolean isRegister) {
        if(txMore != null) {
            txMore.setOnClickListener(isRegister?this:null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregistering before clearing onFragmentAction stops bus events from reaching a fragment
        // with no host callback.
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handler is created here, before onViewCreated runs init, so posted Runnables and
        // polling messages have somewhere to run. It uses the main looper, so posted work may
        // touch views.
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        // init fragment
        mHandler = new MyHandler(Looper.getMainLooper(), ModuleReadUsualFragmentV5.this);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findView must run before init, because init configures the RecyclerView it looks up.
        findView();

        // init fragment
        init();
    }

    /**
     * 對應layout找出元件
     */
    private void findView() {
        mainContainer = (ConstraintLayout) rootView.findViewById(R.id.main_container);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvMain);
        imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
        txLabel = (TextView) rootView.findViewById(R.id.txLabel);
        txMore = (TextView) rootView.findViewById(R.id.txMore);

        // Fixes the icon and title for this module and shows the More link in the shared module
        // layout.
        imgIcon.setImageResource(R.drawable.multi_usual);
        txLabel.setText(R.string.mainpage_module_read_usual);
        txMore.setVisibility(View.VISIBLE);

        // The container starts hidden. The main loader's onLoadFinished and a successful
        // RequestEventGetReadUsual decide later whether it appears, based on the user preference.
        mainContainer.setVisibility(View.GONE);
    }

    private void init() {
        // Math.random() is in [0, 1), so the product stays below 9999. Adding 1 and truncating
        // gives an id from 1 through 9999.
        randomViewIDForISBN = (int) ((Math.random() * 9999) + 1);
        // Package, user and analytics category are read once per view. Loaders created later keep
        // these values until init runs again.
        packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
        // The result has the form booklist-category, underscore, package id, underscore, module
        // label.
        ga_category = getString(R.string.category_booklist) + "_" + packageId + "_" + getString(R.string.mainpage_module_read_usual);
        ga_action = getString(R.string.action_open);
        userId = SystemManager.getInstance().getCurrentUser();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts with no cursor until onLoadFinished swaps one in. This fragment
        // receives the adapter's book, audio and follow callbacks.
        cursorAdapter = new ModuleReadUsualCursorAdapter(getContext(), null, this, getActivity());
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The divider drawable separates items along the horizontal axis that the layout manager
        // above sets.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL, getResources().getDrawable(R.drawable.module_list_divider)));

        initLoader();
    }

    private void initLoader() {
        // initLoader reuses an existing loader with the same id and its last data instead of
        // querying again. isLoaderExist records that both are live, so onResume does not restart
        // them.
        LoaderManager.getInstance(this).initLoader(ID_READ_USUAL, null, this);
        LoaderManager.getInstance(this).initLoader(ID_READ_USUAL_CHECK_COUNT, null, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        // restartLoader discards any current loader for each id and runs a fresh query. The
        // isAdded guard matters because many callers reach here from posted Runnables or bus
        // events after the fragment may have left its host.
        if(isAdded()) {
            LoaderManager.getInstance(this).restartLoader(ID_READ_USUAL, null, this);
            LoaderManager.getInstance(this).restartLoader(ID_READ_USUAL_CHECK_COUNT, null, this);
            isLoaderExist = true;
        }

    }

    /**
     * Combines a debounce with the main-page lock. A tap within 500 ms of the last accepted one
     * returns false without moving startTime. Any other tap moves startTime even when the lock
     * makes it return false. Example: a tap at 1000 passes the debounce, a tap at 1300 is
     * rejected, and a tap at 1600 passes again and proceeds if unlocked.
     */
    private boolean allowClick() {
        long currentTime = SystemClock.elapsedRealtime();
        boolean isAllowAction = HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock();
        if (currentTime - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        }
        startTime = currentTime;

        return isAllowAction;
    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        switch (viewID) {
            case R.id.txMore:
                // Checks the lock directly instead of calling allowClick, so the More link is not
                // debounced.
                if (HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock()) {
                    BookLogManager.getInstance().saveLogNewHomeClickEvent("為您推薦","看更多","");
                    ShePair userPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                    HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) + "_" + userPkg.first + "_"
                            + getString(R.string.mainpage_module_header_more), getString(R.string.action_open),
                            getString(R.string.mainpage_module_read_usual), "");

                    // The three flags come from the count loader. Until its scan has run they are
                    // all false.
                    BusProvider.getInstance().post(new NotifyShowReadUsualEvent(hasBooks, hasAudios, hasBlogs));
                }
                break;
        }
    }

    /**
     * Handles the broadcast reply to an unsubscribe request. Only the reply whose ticket equals
     * deleteTicket, which onFollowBook or onFollowAudio set, reloads the list and shows the cancel
     * toast. Other tickets and non-success results are ignored.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");

            if (deleteTicket == ticket) {
                switch (event) {
                    case SUCCEED:
                        restartLoader();
                        if (getActivity() instanceof MainActivityV5) {
                            ((MainActivityV5) getActivity()).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Same as deleteReceiver for subscribe replies. It matches orderTicket and shows the subscribe
     * toast after reloading.
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");

            if (orderTicket == ticket) {
                switch (event) {
                    case SUCCEED:
                        restartLoader();
                        if (getActivity() instanceof MainActivityV5) {
                            ((MainActivityV5) getActivity()).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Tickets last returned by buyOrJoinOrSubscribe through its listener. They are zero until a
     * follow request starts, and each new request overwrites the previous value.
     */
    private long deleteTicket, orderTicket;

    @Override
    public void onStart() {
        super.onStart();

        // register event
        IntentFilter filter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        // Both receivers are registered for each action's RequestType name and unregistered in
        // onStop, so only replies that arrive while the fragment is started are seen.
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, filter);
        IntentFilter order_filter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, order_filter);

        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the loaders only if the delayed teardown in onPause, the cancel event or
        // removeAllCallbacks removed them. A short pause and resume keeps the existing loaders and
        // their data.
        if(!isLoaderExist) {
            restartLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The teardown waits 1.5 s and then checks isResumed again, so a pause followed by a
        // resume within that time leaves the loaders alone. The Runnable goes through
        // postInHandler, so removeHandlerCallbacks can also drop it.
        postInHandler(() -> {
            if(isAdded() && !isResumed() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_READ_USUAL);
                destroyLoader(ID_READ_USUAL_CHECK_COUNT);
            }
        }, 1500);
    }

    @Override
    public void onStop() {
        super.onStop();

        // unregister event
        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);

        setupListener(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        // Both ids build the same BookShelfLogic loader for the cached user and package and differ
        // only in the last argument. Any other id returns null.
        switch (id) {
            case ID_READ_USUAL:
                loader = BookShelfLogic.getInstance().getReadUsualBookLoader(userId, packageId, "0");
                break;
            case ID_READ_USUAL_CHECK_COUNT:
                loader = BookShelfLogic.getInstance().getReadUsualBookLoader(userId, packageId, "4");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case ID_READ_USUAL:
                if (recyclerView != null && cursorAdapter != null) {
                    // A non-empty cursor is moved to its first row before the adapter takes it,
                    // and does not change retry.
                    if (data != null && data.getCount() > 0) {
                        data.moveToFirst();
                        cursorAdapter.swapCursor(data);
                    }else{
                        // An empty result is swapped in too, as the loader closes the previous
                        // cursor.
                        cursorAdapter.swapCursor(data);
                        if (retry > 0) {
                            mHandler.postDelayed(() -> {
                            }, 2000);
                            // Routed through postInHandler, so a cancel event or
                            // removeAllCallbacks can drop a pending retry.
                            postInHandler(() -> {
                                restartLoader();
                            }, 2000);
                        }
                        retry--;
                    }
                }

                // get active status from preference.
                boolean isReadUsualOn = UserPreferencesManager.getInstance().getPrefIsReadUsualOn(SystemManager.getInstance().getCurrentUser());
                // Visibility follows the per-user preference whether or not the cursor had rows,
                // and the bus event announces the change to other modules.
                mainContainer.setVisibility(isReadUsualOn ? View.VISIBLE : View.GONE);
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
                break;
            case ID_READ_USUAL_CHECK_COUNT:
                // The flags are reset here on the main thread and recomputed on a single-thread
                // executor. The More link sends whatever values they hold at the moment of the
                // tap.
                hasBooks = false;
                hasAudios = false;
                hasBlogs = false;
                if (data != null && data.getCount() > 0) {
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.submit(() -> {
                        int DataType;

                        data.moveToFirst();

                        do {
                            // getColumnIndexOrThrow throws if a column is missing. DataType 0 maps
                            // to hasBooks, 1 to hasAudios and 2 to hasBlogs, and only a positive
                            // Count sets a flag. Example: rows (0,3), (1,0), (2,5) set hasBooks
                            // and hasBlogs and leave hasAudios false.
                            DataType = data.getInt(data.getColumnIndexOrThrow("DataType"));
                            int Count = data.getInt(data.getColumnIndexOrThrow("Count"));

                            if (DataType == 0 && Count > 0) {
                                hasBooks = true;
                            } else if (DataType == 1 && Count > 0) {
                                hasAudios = true;
                            } else if (DataType == 2 && Count > 0) {
                                hasBlogs = true;
                            }

                        } while (data.moveToNext());
                    });
                    // shutdown lets the submitted scan finish and then ends the thread. Nothing
                    // here waits for the scan.
                    executor.shutdown();
                }

                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Only the list loader's cursor is held by the adapter, so only that one is cleared when
        // its loader resets.
        switch (loader.getId()) {
            case ID_READ_USUAL:
                if (recyclerView != null && cursorAdapter != null)
                    cursorAdapter.swapCursor(null);
                break;
        }
    }

    // cursor adapter's listener
    @Override
    public void onClickBook(String categoryId, String bookId, AdapterExtraData adapterExtraData) {
        // A book tap locks the main page API and requests the book list for the tapped ISBN,
        // tagged with randomViewIDForISBN. It then starts MyHandler polling 100 ms later. The
        // Bundle carries everything needed to open the page, plus the tap time that limits polling
        // to 5 s.
        if (allowClick()) {
            HBApplication.getInstance().getMainActivity().setMainPageAPILock();

            SyncDataLogic.getInstance().getBookListByISBNV5(
                    packageId,
                    adapterExtraData.isbn, "" + randomViewIDForISBN);

            Message msg = new Message();
            msg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
            Bundle bundle = new Bundle();
            bundle.putLong("time", System.currentTimeMillis());
            bundle.putString("categoryId", categoryId);
            bundle.putString("bookId", bookId);
            bundle.putString("isbn", adapterExtraData.isbn);
            bundle.putBoolean("is18X", adapterExtraData.is18X);
            bundle.putBoolean("isMultipleBook", adapterExtraData.isMultipleBook);
            bundle.putBoolean("isGeneralBook", adapterExtraData.isGeneralBook);
            bundle.putBoolean("isSeriesBook", adapterExtraData.isSeriesBook);
            msg.setData(bundle);
            mHandler.sendMessageDelayed(msg, 100);
        }
    }

    @Override
    public void onClickAudio(String category, String productId) {
        // The audio path logs the tap and then opens the album at once if the default package
        // already has audio data for the category. Otherwise it remembers the tap, requests that
        // category's list and shows a waiting toast, and onGetListDataDone finishes the open.
        if (allowClick()) {
            BookLogManager.getInstance().saveLogNewHomeClickEvent("為您推薦","audio",productId);

            ga_label = getString(R.string.label_audio_info) + "_" + productId;
            ga_action = getString(R.string.action_open);
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

            // The local userId shadows the field and is read fresh. The audio count uses the
            // default package, while openAudioBook passes the cached packageId.
            String userId = SystemManager.getInstance().getCurrentUser();
            String defaultPkgId = BookShelfLogic.getInstance().getDefaultPackage().first;
            int audioCount = SyncDataLogic.getInstance().getAudioCategoryDataCount(userId, defaultPkgId, category);
            if (audioCount > 0) {
                openAudioBook(category, productId);
            } else {
                categoryIdSaved = category;
                productIdSaved = productId;
                defaultPkgId = BookShelfLogic.getInstance().getDefaultPackage().first;
                SyncDataLogic.getInstance().getAudioBookListV5(category, defaultPkgId, false);
                Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onFollowBook(String bookId) {
        // Logged-in experience accounts only get a toast. Without network nothing happens. A book
        // whose stored info has order type 1 has its notification toggled. Any other book, or one
        // with no stored info, opens the book store.
        if (allowClick()) {
            if(PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                if (getActivity() instanceof MainActivityV5) {
                    ((MainActivityV5) getActivity()).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }

            // check network
            if (SystemManager.checkNetWorkState(getActivity())) {
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                if (bookInfo != null && bookInfo.getOrderType() == 1) {
                    // check notify or not (delete or order)
                    boolean isDeleteNotify = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                    BookLogManager.getInstance().saveLogNewHomeFollowEvent("為您推薦",isDeleteNotify? "remove_follow_book":"add_follow_book",bookId);

                    UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    // Without a stored mission token the request is skipped and no ticket is set.
                    if (missionToken != null) {
                        String userId = SystemManager.getInstance().getCurrentUser();
                        // The third argument is "0" here, while onFollowAudio passes "1".
                        OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(
                                missionToken.getX_CSRF_TOKEN(),
                                missionToken.getX_AUTH_TOKEN(),
                                "0",
                                bookInfo.getBook_ISBN(), bookId, bookInfo.getBookPackageId(),
                                userId, bookInfo.getBook_name());
                        // fromWhere carries this class's simple name, which the bus handlers below
                        // use to skip the reload for requests this fragment started. Those
                        // requests reload through the ticket-matching receivers instead.
                        orderBookNotificationParam.setFromWhere(ModuleReadUsualFragmentV5.class.getSimpleName());

                        // The fourth argument true selects the unsubscribe path. Each branch
                        // stores its ticket in a different field, so deleteReceiver and
                        // orderReceiver each match only their own reply.
                        if (isDeleteNotify) {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,
                                    false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                        @Override
                                        public void onReceivedTicket(long ticket) {
                                            deleteTicket = ticket;
                                        }
                                    });
                        } else {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,
                                    false, false, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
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

    @Override
    public void onFollowAudio(String categoryId, String productId, String packageId, String productName) {
        // Audio follows skip the network and book-info checks. They build an ISBN by joining user,
        // package and product ids; for example, user u1, package p2 and product 77 give u1p277.
        // checkBooOrder with "1" then decides between subscribe and unsubscribe, and order type 0
        // is passed in both cases.
        if (allowClick()) {
            if(PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                if (getActivity() instanceof MainActivityV5) {
                    ((MainActivityV5) getActivity()).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }

            String userId = SystemManager.getInstance().getCurrentUser();
            String audio_ISBN = userId + packageId + productId;

            boolean isDeleteNotify = BookLogic.getInstance().checkBooOrder("1", audio_ISBN);
            BookLogManager.getInstance().saveLogNewHomeFollowEvent("為您推薦",isDeleteNotify? "remove_follow_audio":"add_follow_audio",productId);

            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            // As with books, a missing mission token skips the request silently.
            if (missionToken != null) {
                OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(
                        missionToken.getX_CSRF_TOKEN(),
                        missionToken.getX_AUTH_TOKEN(),
                        "1",
                        audio_ISBN, productId, packageId, userId, productName);
                orderBookNotificationParam.setFromWhere(ModuleReadUsualFragmentV5.class.getSimpleName());

                if (isDeleteNotify) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,
                            false, true, 0, new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(long ticket) {
                                    deleteTicket = ticket;
                                }
                            });
                } else {

                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,
                            false, false, 0, new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(long ticket) {
                                    orderTicket = ticket;
                                }
                            });
                }
            }
        }
    }

    /**
     * 取得資料後開啟有聲書頁面
     *
     * @param event event
     */
    @Subscribe
    public void onGetListDataDone(RequestEventGetAudioBookList event) {
        // A failure, or a success for a different category, drops the pending tap. Only a success
        // whose category matches opens the album.
        if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            if (categoryIdSaved.equalsIgnoreCase(event.categoryIds)) {
                // Posted to the main-looper handler, so the fragment transaction and the reset of
                // the saved ids run there, in that order.
                mHandler.post(() -> {
                    openAudioBook(categoryIdSaved, productIdSaved);
                    categoryIdSaved = "";
                    productIdSaved = "";
                });
            } else {
                categoryIdSaved = "";
                productIdSaved = "";
            }
        } else {
            categoryIdSaved = "";
            productIdSaved = "";
        }
    }

    /**
     * Replaces the activity's full-screen container with AudioAlbumFragment and adds the change to
     * the back stack, so Back returns to this screen. The album receives this fragment's cached
     * package id and analytics category.
     */
    private void openAudioBook(String category, String productId) {
        // goto audio book list
        Fragment fragment = new AudioAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PackageId", packageId);
        bundle.putString("Category", category);
        bundle.putString("ProductId", productId);
        bundle.putString("ga_category", ga_category);
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.main_full_layout, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * 書本資料取得後解除主頁 API 鎖定
     *
     * @param event event
     */
    @Subscribe
    public void onGetBookListDone(RequestEventGetBookList event) {
        // Only replies tagged with this fragment's random view id count. The unlock also requires
        // this fragment and its parent to be attached. Otherwise the lock stays until MyHandler's
        // 5 s timeout clears it, which happens only while this fragment is still attached.
        if ((event.viewId != null) && (event.viewId.equalsIgnoreCase("" + randomViewIDForISBN))) {
            if (isAdded() && (getParentFragment() != null) && (getParentFragment().isAdded())) {
                HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
            }
        }
    }

    @Subscribe
    public void onGetMissionAuthTokenDone(RequestEventGetMissionAuthToken event) {
    }

    @Subscribe
    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite requestEventGetFavorite) {
        // Any favorite-list reply reloads the list on the main looper.
        postInHandler(() -> {
            restartLoader();
        });
    }

    @Subscribe
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent notifyRefreshModuleDataEvent) {
        // Reloads only while the new home page is visible, 500 ms after the event. The cast
        // assumes the host is MainActivityV5.
        if(getActivity() != null) {
            if(((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                postInHandler(() -> {
                    restartLoader();
                }, 500);
            }
        }
    }

    @Subscribe
    public void onNotifyReadUsualDataReadyEvent(NotifyReadUsualDataReadyEvent notifyReadUsualDataReadyEvent) {
        // Same visibility check as the refresh event, but the reload is posted without delay.
        if(getActivity() != null) {
            if(((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                postInHandler(() -> {
                    restartLoader();
                });
            }
        }
    }

    @Subscribe
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent notifyResumeRefreshEvent) {
        // Every resume-refresh event reloads, whatever page is visible.
        postInHandler(() -> {
            restartLoader();
        });
    }

    /**
     * 取得書單回來後更新顯示狀態並重新載入
     *
     * @param event event usual
     */
    @Subscribe
    public void onNotifyRequestEventGetNewRelease(RequestEventGetReadUsual event) {
        // On success the container's visibility is checked again against the preference. The list
        // reloads only if the reply reported at least one item.
        if (event.type == RequestEventGetReadUsual.EventType.SUCCESS) {
            postInHandler(() -> {
                // get active status from preference.
                boolean isReadUsualOn = UserPreferencesManager.getInstance().getPrefIsReadUsualOn(SystemManager.getInstance().getCurrentUser());
                mainContainer.setVisibility(isReadUsualOn ? View.VISIBLE : View.GONE);

                if (event.dataCount > 0) {
                    restartLoader();
                }
            });
        }
    }

    @Subscribe
    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
        // Unsubscribes made elsewhere reload the list. Those tagged with this class's name are
        // skipped here, because deleteReceiver already reloads them when the ticket matches.
        if (event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!event.getFromWhere().equalsIgnoreCase(ModuleReadUsualFragmentV5.class.getSimpleName())) {
                    restartLoader();
                }
            });
        }
    }

    @Subscribe
    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
        // Subscribes made elsewhere reload the list. This fragment's own requests are left to
        // orderReceiver.
        if (event.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!event.getFromWhere().equalsIgnoreCase(ModuleReadUsualFragmentV5.class.getSimpleName())) {
                    restartLoader();
                }
            });
        }
    }

    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent notifyBookListCancelLoaderEvent) {
        // Queued Runnables are dropped first, so no pending restart or retry can recreate the
        // loaders after they are destroyed. The destroy then runs on the main looper if loaders
        // exist.
        removeHandlerCallbacks(null);
        if (mHandler != null) {
            if(isLoaderExist) {
                mHandler.post(() -> {
                    destroyLoader(ID_READ_USUAL);
                    destroyLoader(ID_READ_USUAL_CHECK_COUNT);
                    isLoaderExist = false;
                });
            }
        }
    }

    /**
     * Series or multi-volume books outside a trial package open SeriesBookInfoActivityV5 with the
     * ISBN, package, 18+ flag and shelf type. Every other book goes through
     * BookShelfLogic.openBookOrInfo with the host callback.
     */
    private void showBookInfoPage(String bookId, String categoryId, AdapterExtraData extraData, String ga_tag_category) {
        //系列書
        if ((extraData.isSeriesBook || extraData.isMultipleBook) && !BookShelfLogic.isTrialPkg(packageId)) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", extraData.isbn);
            //訂閱分類改用 -1
            categoryId = BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId;
            bundle.putString("categoryId", categoryId);
            bundle.putString("pkgId", packageId);
            bundle.putBoolean("is_18X", extraData.is18X);

            // Buy packages map to Buy, and every other package maps to Cloud.
            BookLogic.BookSelfType bookSelfType = BookShelfLogic.isBuyPkg(packageId) ? BookLogic.BookSelfType.Buy : BookLogic.BookSelfType.Cloud;
            bundle.putString("BookSelfType", bookSelfType.toString());
            bundle.putString("ga_tag_category", ga_tag_category);
            bundle.putString("bookId", bookId);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
            requireActivity().startActivity(intent);
        } else {
            BookLogic.BookSelfType bookSelfType;
            // Only buy packages differ. Fiction packages and all others get Cloud.
            if (BookShelfLogic.isBuyPkg(packageId)) {
                bookSelfType = BookLogic.BookSelfType.Buy;
            } else if (BookShelfLogic.isFictionPkg(packageId)) {
                bookSelfType = BookLogic.BookSelfType.Cloud;
            } else {
                bookSelfType = BookLogic.BookSelfType.Cloud;
            }
            BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction, getActivity(), bookSelfType, extraData.isMultipleBook, packageId, categoryId, ga_tag_category);
        }
    }

    /**
     * Static and holding only a weak reference, so queued polling messages do not keep a removed
     * fragment reachable. Messages that arrive after the fragment is gone or detached are dropped.
     */
    public static class MyHandler extends Handler {
        private WeakReference<ModuleReadUsualFragmentV5> fragmentRef;

        public MyHandler(Looper looper, ModuleReadUsualFragmentV5 fragment) {
            super(looper);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY: {
                    long currentTime = System.currentTimeMillis(); //目前時間
                    int retry = msg.arg1;
                    // All book details are rebuilt from the Bundle, because the message is the
                    // only place the tap's data survives between polls.
                    Bundle bundle = msg.getData();
                    long bundleTime = bundle.getLong("time"); //bundle取得時間
                    String categoryId = bundle.getString("categoryId");
                    String bookId = bundle.getString("bookId");
                    String isbn = bundle.getString("isbn");
                    boolean is18X = bundle.getBoolean("is18X");
                    boolean isMultipleBook = bundle.getBoolean("isMultipleBook");
                    boolean isGeneralBook = bundle.getBoolean("isGeneralBook");
                    boolean isSeriesBook = bundle.getBoolean("isSeriesBook");
                    AdapterExtraData extraData = new AdapterExtraData(isbn,is18X,isMultipleBook,isGeneralBook,isSeriesBook);

                    // Work proceeds only while the fragment is still attached. Otherwise the
                    // message is discarded and polling stops.
                    if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                        boolean isLock = HBApplication.getInstance().getMainActivity().isMainPageAPILock();
                        // Within 5 s of the tap, a locked page re-sends this message every 100 ms,
                        // and an unlocked page opens the book. Example: tap at t and lock cleared
                        // at t+800 ms, so the page opens on the first poll after that, near t+900
                        // ms.
                        if ((currentTime - bundleTime) < 5000) {
                            if (isLock) {
                                Message msg1 = new Message();
                                msg1.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                                Bundle bundle1 = new Bundle();
                                // The copy keeps the original tap time rather than the current
                                // time, which is what bounds the loop to 5 s.
                                bundle1.putLong("time", bundleTime);
                                bundle1.putString("categoryId", categoryId);
                                bundle1.putString("bookId", bookId);
                                bundle1.putString("isbn", extraData.isbn);
                                bundle1.putBoolean("is18X", extraData.is18X);
                                bundle1.putBoolean("isMultipleBook", extraData.isMultipleBook);
                                bundle1.putBoolean("isGeneralBook", extraData.isGeneralBook);
                                bundle1.putBoolean("isSeriesBook", extraData.isSeriesBook);
                                msg1.setData(bundle1);
                                sendMessageDelayed(msg1, 100);
                            } else {
                                BookLogManager.getInstance().saveLogNewHomeClickEvent("為您推薦","book",bookId);
                                if (fragmentRef != null && fragmentRef.get() != null) {
                                    fragmentRef.get().showBookInfoPage(bookId,categoryId, extraData, HBApplication.getAppContext().getString(R.string.mainpage_module_read_usual));
                                }
                            }
                        } else {
                            // After 5 s the handler clears the lock itself and opens the book
                            // anyway, so a missing reply does not block later taps.
                            HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
                            BookLogManager.getInstance().saveLogNewHomeClickEvent("為您推薦","book",bookId);
                            if (fragmentRef != null && fragmentRef.get() != null) {
                                fragmentRef.get().showBookInfoPage(bookId,categoryId, extraData, HBApplication.getAppContext().getString(R.string.mainpage_module_read_usual));
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Shorthand for an immediate post with the same bookkeeping.
     */
    private void postInHandler(Runnable r) {
        postInHandler(r, 0);
    }

    private void postInHandler(Runnable r, long delay) {
        // Runs r on the main looper now or after delay ms, and records it in runnableQueue so
        // removeHandlerCallbacks can cancel it. Before the handler exists the Runnable is dropped,
        // not queued.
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
     * Cancels every recorded Runnable and empties the queue, then removes messages for any ids
     * passed in. The callers here pass null, so only Runnables are cleared and MyHandler's polling
     * messages keep running.
     */
    private void removeHandlerCallbacks(int... ints) {
        // reset handler
        if (runnableQueue != null && mHandler != null) {
            for (Runnable r : runnableQueue) {
                if (mHandler != null) {
                    // A null token removes r however it was posted, whether delayed or immediate.
                    mHandler.removeCallbacks(r, null);
                }
            }
            runnableQueue.clear();
        }

        // reset handle message
        if (ints != null && ints.length > 0) {
            if (mHandler != null) {
                for (int i : ints) {
                    if (mHandler != null) {
                        mHandler.removeMessages(i);
                    }
                }
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        // Destroys both loaders if present and cancels queued Runnables before the base class runs
        // its own cleanup. Afterwards isLoaderExist is false, so the next onResume recreates the
        // loaders.
        if(isLoaderExist) {
            destroyLoader(ID_READ_USUAL);
            destroyLoader(ID_READ_USUAL_CHECK_COUNT);
            isLoaderExist = false;
        }

        removeHandlerCallbacks(null);
        super.removeAllCallbacks();
    }

}
