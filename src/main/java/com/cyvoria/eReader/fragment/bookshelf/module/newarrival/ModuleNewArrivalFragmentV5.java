/*
 * Shows a horizontal list of books or audio items on the main page, fed by LoaderManager cursors
 * and refreshed by Otto bus events, two broadcast receivers and delayed handler posts. init reads
 * the last selected package once, and that choice decides every later branch. A package id
 * containing "PKG_10001" loads a new-release cursor plus a second count cursor that sets hasBooks,
 * hasAudios and hasBlogs for the "more" link; other packages first request a book-list sync tagged
 * with randomViewID and then load cloud content. Book taps lock the main page API, request the
 * book's ISBN list and let MyHandler poll for up to five seconds before opening the info page.
 * Follow taps send subscribe or unsubscribe requests, and the receivers match the returned tickets
 * to reload the list.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.newarrival;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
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
import androidx.fragment.app.FragmentActivity;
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
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleBookCommonCursorAdapter;
import com.cyvoria.eReader.adapter.module.ModuleNewArrivalCursorAdapter;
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
import com.cyvoria.eReader.util.events.ActionEvent.NotifyNewReleaseDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowNewArrivalEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAuthToken;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetNewRelease;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements both adapter listener interfaces because init picks one of two adapters by package,
 * and each adapter reports taps through its own interface.
 */
public class ModuleNewArrivalFragmentV5 extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        ModuleNewArrivalCursorAdapter.ModuleNewArrivalListener,
        ModuleBookCommonCursorAdapter.ModuleBookCommonListener {
    private static final String TAG = ModuleNewArrivalFragmentV5.class.getSimpleName();
    /**
     * The what code of the message that onClickBook posts to itself; MyHandler sends it again
     * every 100 ms until the main page API unlocks or five seconds have passed since the tap.
     */
    private static int MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY = 5555;

    /**
     * Loader ids. The count loader is only started for "PKG_10001" packages; the main loader
     * exists for every package.
     */
    public static final int ID_NEW_ARRIVAL = 3010;
    public static final int ID_NEW_ARRIVAL_CHECK_DATA_COUNT = 3020;

    private View rootView;
    private RecyclerView recyclerView;

    private ImageView imgIcon;
    private TextView txLabel;
    private TextView txMore;

    private ConstraintLayout mainContainer;

    private CursorRecyclerViewAdapter cursorAdapter;

    /**
     * These flags are written by the count loader's background scan and read by onClick to build
     * NotifyShowNewArrivalEvent. All three are reset to false before each scan.
     */
    private boolean hasBooks = false;
    private boolean hasAudios = false;
    private boolean hasBlogs = false;

    /**
     * Hold an audio tap that had to wait for its category data. onGetListDataDone opens the album
     * when the matching category arrives and clears both ids in every outcome.
     */
    private String categoryIdSaved = "";
    private String productIdSaved = "";

    /**
     * ga_category is set by onClickAudio and later passed to AudioAlbumFragment by openAudioBook,
     * so it always reflects the latest audio tap.
     */
    private String ga_category = "";
    private String ga_action = "";
    private String ga_label = "";

    /**
     * Set from the host activity in onAttach and passed to openBookOrInfo; it is null again after
     * onDetach.
     */
    protected OnFragmentAction onFragmentAction;

    /**
     * Tags the fragment with the module's string resource as its id. clone does the same on a
     * fresh instance and copies no state, so a clone repeats init from scratch.
     */
    public static ModuleNewArrivalFragmentV5 newInstance() {
        ModuleNewArrivalFragmentV5 fragment = new ModuleNewArrivalFragmentV5();
        fragment.setFragmentId(HBApplication.getInstance().getString(
                R.string.mainpage_module_new_arrival));
        return fragment;
    }

    @Override
    public BaseFragment clone() {
        BaseFragment moduleFragment = new ModuleNewArrivalFragmentV5();
        moduleFragment.setFragmentId(HBApplication.getInstance().getString(
                R.string.mainpage_module_new_arrival));
        return moduleFragment;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }

        BusProvider.getInstance().register(this);
    }

    /**
     * Attached in onStart and removed in onStop, so the "more" link reacts only while the fragment
     * is started.
     */
    private void setupListener(boolean addListener) {
        if (txMore != null) {
            txMore.setOnClickListener(addListener ? this : null);
        }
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
        rootView = inflater
                .inflate(R.layout.fragment_module_common_layout, container, false);

        // Bound to the main looper. It runs both the ISBN polling messages and all postInHandler
        // work, so reloads and visibility changes happen on the UI thread.
        mHandler = new MyHandler(Looper.getMainLooper(),this);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();
    }

    /**
     * The module starts hidden. onLoadFinished or the new-release events decide when mainContainer
     * becomes visible.
     */
    private void findView() {
        mainContainer = rootView.findViewById(R.id.main_container);
        recyclerView = rootView.findViewById(R.id.rvMain);

        imgIcon = rootView.findViewById(R.id.imgIcon);
        txLabel = rootView.findViewById(R.id.txLabel);
        txMore = rootView.findViewById(R.id.txMore);

        imgIcon.setImageResource(R.drawable.multi_new);
        txLabel.setText(R.string.mainpage_module_new_arrival);
        mainContainer.setVisibility(View.GONE);
    }

    private String packageId = "";
    private String userId = "";
    /**
     * A random tag in 1..9999 (Math.random() 0.5 gives (int)5000.5 = 5000). It lets
     * onGetBookListDone tell this fragment's book-list responses apart from others.
     * randomViewIDForISBN separately tags the ISBN request made by onClickBook.
     */
    private int randomViewID = 0;
    private int randomViewIDForISBN = 0;
    /**
     * The number of delayed restarts left after an empty main result. It starts at 5 and drops on
     * every empty load, and no code here resets it, so at most five such restarts happen in a
     * fragment's life.
     */
    private int retry = 5;
    /**
     * Runs once, from onViewCreated. It reads the package, optionally requests a sync, builds the
     * matching adapter with no cursor and starts the loaders; onLoadFinished later swaps cursors
     * in.
     */
    private void init() {
        randomViewID = (int) (Math.random() * 9999.0 + 1.0);
        randomViewIDForISBN = (int) (Math.random() * 9999.0 + 1.0);

        // Only the pair's first element is used. Every check here uses contains, so any id that
        // contains "PKG_10001" takes that path.
        ShePair<String,ArrayList<String>> userLastSelectedPackage = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        packageId = userLastSelectedPackage.first;
        // Only the "PKG_10001" path shows the "more" link; otherwise the link keeps its layout
        // visibility.
        if(packageId.contains("PKG_10001"))
            txMore.setVisibility(View.VISIBLE);
        userId = SystemManager.getInstance().getCurrentUser();

        // Other packages request a fresh book list for category "000000", tagged with
        // randomViewID. Its success reaches onGetBookListDone, which restarts the loader.
        if(!packageId.contains("PKG_10001"))
            SyncDataLogic.getInstance().getBookListV5(packageId, "000000" , randomViewID+"");

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView.setLayoutManager(layoutManager);
        if(packageId.contains("PKG_10001"))
            cursorAdapter = new ModuleNewArrivalCursorAdapter(getContext(), null,
                    this,getActivity());
        else
        {
            // isBuyPkg is computed once and passed, negated, to the adapter constructor; setFlags
            // then repeats all three package checks for the adapter.
            boolean isBuyPkg = BookShelfLogic.isBuyPkg(packageId);
            cursorAdapter = new ModuleBookCommonCursorAdapter(getContext(), null,
                    this, getActivity(), !isBuyPkg);
            ((ModuleBookCommonCursorAdapter) cursorAdapter).setCloudBookDataType
                    (ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.NORMAL);
            ((ModuleBookCommonCursorAdapter) cursorAdapter).setFlags
                    (isTrialPkg(packageId), isFictionPkg(packageId), isBuyPkg(packageId));
        }
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        Drawable drawable = getResources().getDrawable(R.drawable.module_list_divider);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                LinearLayoutManager.HORIZONTAL, drawable));

        initLoader();

    }

    /**
     * initLoader reuses a live loader with the same id, while restartLoader discards it and
     * queries again. Both set isLoaderExist, which onResume and the delayed pause task read to
     * know whether loaders are present.
     */
    private void initLoader() {
        LoaderManager.getInstance(this).initLoader(ID_NEW_ARRIVAL, null, this);
        if(packageId.contains("PKG_10001"))
            LoaderManager.getInstance(this).initLoader(ID_NEW_ARRIVAL_CHECK_DATA_COUNT, null, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        // The isAdded guard lets delayed posts and bus events call this after the fragment has
        // left its activity without touching LoaderManager.
        if(isAdded()) {
            LoaderManager.getInstance(this).restartLoader(ID_NEW_ARRIVAL, null, this);
            if(packageId.contains("PKG_10001"))
                LoaderManager.getInstance(this).restartLoader(ID_NEW_ARRIVAL_CHECK_DATA_COUNT, null, this);
            isLoaderExist = true;
        }
    }

    /**
     * startTime holds the elapsed realtime of the last tap that passed the 500 ms window.
     * runnableQueue collects every runnable handed to postInHandler.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();

    /**
     * Debounces taps. A tap within 500 ms of the last accepted one returns false and leaves
     * startTime alone; otherwise startTime moves and the result is whether the main page API is
     * unlocked. For taps at 1000, 1300 and 1600 ms, the tap at 1300 is refused and the tap at 1600
     * is 600 ms after 1000, so it passes. startTime still moves when the lock check then fails.
     */
    private boolean allowClick()
    {
        long currentTime = SystemClock.elapsedRealtime();
        boolean allowClick = HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock();

        if(currentTime - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        }else{
            startTime = currentTime;
            return allowClick;
        }
    }
    @Override
    public void onClick(View v) {
        // The "more" link uses only the unlock check, not allowClick's debounce. It forwards the
        // three flags from the count scan, which stay false if that scan has not finished yet.
        if (v.getId() == R.id.txMore) {
            if(HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock()) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "看更多", "");
                ShePair<String,ArrayList<String>> userLastSelectedPackage = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) + "_" + userLastSelectedPackage.first + "_" + getString(R.string.mainpage_module_header_more),
                        getString(R.string.action_open), getString(R.string.mainpage_module_new_arrival), "");
                BusProvider.getInstance().post(new NotifyShowNewArrivalEvent(hasBooks, hasAudios, hasBlogs));
            }
        }
    }

    /**
     * Handles unsubscribe results. Only a broadcast whose ticket equals deleteTicket is acted on;
     * the follow handlers store that ticket through their ticket listener. On SUCCEED the list
     * reloads and a toast confirms; other outcomes are ignored.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent
                    .getExtras().getSerializable("event");
            long taskId = intent.getExtras().getLong("ticket");
            if(deleteTicket == taskId) {
                switch (event) {
                    case SUCCEED:
                        restartLoader();
                        FragmentActivity activity = getActivity();
                        if(activity instanceof MainActivityV5)
                            ((MainActivityV5)activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        break;
                }
            }
        }
    };

    /**
     * The subscribe counterpart of deleteReceiver. It compares the ticket with orderTicket and, on
     * SUCCEED, reloads and shows the subscription toast.
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent
                    .getExtras().getSerializable("event");
            long taskId = intent.getExtras().getLong("ticket");
            if(orderTicket == taskId) {
                switch (event) {
                    case SUCCEED:
                        restartLoader();
                        FragmentActivity activity = getActivity();
                        if(activity instanceof MainActivityV5)
                            ((MainActivityV5)activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        break;
                }
            }
        }
    };

    /**
     * Tickets of the latest unsubscribe and subscribe requests. Each new follow toggle overwrites
     * the matching one, so only the most recent request of each kind is recognised.
     */
    private long deleteTicket;
    private long orderTicket;

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION
                .toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION
                .toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, intentFilter2);

        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the delayed pause task has destroyed the loaders.
        if (!isLoaderExist) restartLoader();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Deferred by 1.5 s and then checks isResumed again, so a brief pause followed by a resume
        // keeps the loaders and their data. Only a longer pause destroys them and clears
        // isLoaderExist, which makes onResume restart them.
        postInHandler(()->{
            if(isAdded() && !isResumed())
            {
                if(isLoaderExist)
                {
                    isLoaderExist = false;
                    destroyLoader(ID_NEW_ARRIVAL);
                    if(packageId.contains("PKG_10001"))
                        destroyLoader(ID_NEW_ARRIVAL_CHECK_DATA_COUNT);
                }
            }
        },1500);

    }

    @Override
    public void onStop() {
        super.onStop();

        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);

        setupListener(false);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        switch(id) {
            case ID_NEW_ARRIVAL: {
                if (!packageId.contains("PKG_10001")) {
                    String categoryId = "";
                    if (isFictionPkg(packageId)) {
                        categoryId = "000000";
                    } else {
                        categoryId = "-1";
                    }
                    return BookShelfLogic.getInstance().getCloudContentExLoader("000000", packageId, categoryId);
                }
                else {
                    return BookShelfLogic.getInstance().getNewReleaseBookLoader(userId, packageId, "0");
                }

            }
            case ID_NEW_ARRIVAL_CHECK_DATA_COUNT: {
                // Without a "PKG_10001" package, control falls through to default and returns
                // null; initLoader and restartLoader never request this id in that case.
                if (packageId.contains("PKG_10001"))
                    return BookShelfLogic.getInstance().getNewReleaseBookLoader(userId, packageId, "4");
            }

            default: {
                return null;
            }
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        switch(loader.getId()) {
            case ID_NEW_ARRIVAL: {
                int totalCount = 0;
                // Swaps only once the list and adapter exist. A null cursor counts as zero rows.
                if(recyclerView != null && cursorAdapter != null) {
                    if (data != null) {
                        totalCount = data.getCount();
                    }
                    if (totalCount > 0) {
                        data.moveToFirst();
                        cursorAdapter.swapCursor(data);
                    } else {
                        // An empty result is swapped in too, as the loader closes the previous
                        // cursor.
                        cursorAdapter.swapCursor(data);
                        // nothing loaded yet, try again later
                        if (retry > 0) {
                            // Each empty result restarts the loader after 2 s while retry is
                            // positive. The countdown goes 5, 4, 3, 2, 1, so a sixth empty load in
                            // a row is left as it is.
                            postInHandler(() -> restartLoader(), 2000);
                        }
                        retry--;
                    }
                }
                // Other packages hide the module when the load has no rows. "PKG_10001" packages
                // follow only the user's new-arrival preference, whatever the row count.
                if(!packageId.contains("PKG_10001"))
                {
                    boolean shouldHide = totalCount <= 0;
                    mainContainer.setVisibility( shouldHide ? View.GONE : View.VISIBLE);
                }
                else
                {
                    boolean prefIsNewArrivalOn = UserPreferencesManager.getInstance().getPrefIsNewArrivalOn
                            (SystemManager.getInstance().getCurrentUser());
                    mainContainer.setVisibility(prefIsNewArrivalOn ? View.VISIBLE : View.GONE);
                }
                // Posted after every main load so that listeners can react to a possible change in
                // visibility.
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
            } break;
            case ID_NEW_ARRIVAL_CHECK_DATA_COUNT: {
                // Clearing the flags first means an empty or null count cursor leaves all three
                // false.
                hasBooks = false;
                hasAudios = false;
                hasBlogs = false;
                if (data != null && data.getCount() > 0) {
                    // The scan runs on a new single-thread executor. shutdown lets the submitted
                    // task finish and then ends the thread, so the flags are set some time after
                    // this method returns. Each row carries a DataType and a Count: rows (0,3),
                    // (1,0), (2,7) give hasBooks true, hasAudios false and hasBlogs true. Other
                    // DataType values are skipped.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.submit(()->{
                        data.moveToFirst();
                        do {
                            int dataType = data.getInt(data.getColumnIndexOrThrow("DataType"));
                            int dataCount = data.getInt(data.getColumnIndexOrThrow("Count"));

                            if (dataType == 0) {
                                if (dataCount > 0) {
                                    hasBooks = true;
                                }
                            } else if (dataType == 1) {
                                if (dataCount > 0) {
                                    hasAudios = true;
                                }
                            } else if (dataType == 2) {
                                if (dataCount > 0) {
                                    hasBlogs = true;
                                }
                            }
                        } while (data.moveToNext());
                    });

                    executor.shutdown();
                }
            } break;

            default:break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        switch(loader.getId()) {
            case ID_NEW_ARRIVAL: {
                if(recyclerView != null && cursorAdapter != null) {
                    cursorAdapter.swapCursor(null);
                }
            } break;
        }
    }

    @Override
    public void onClickBook(String categoryId, String bookId, AdapterExtraData extraData) {
        if(allowClick()) {
            HBApplication.getInstance().getMainActivity().setMainPageAPILock();
            SyncDataLogic.getInstance().getBookListByISBNV5(packageId, extraData.isbn, randomViewIDForISBN + "");
            Message message = new Message();
            message.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
            Bundle bundle = new Bundle();
            bundle.putLong("time", System.currentTimeMillis());
            bundle.putString("categoryId", categoryId);
            bundle.putString("bookId", bookId);
            bundle.putString("isbn", extraData.isbn);
            bundle.putBoolean("is18X", extraData.is18X);
            bundle.putBoolean("isMultipleBook", extraData.isMultipleBook);
            bundle.putBoolean("isGeneralBook", extraData.isGeneralBook);
            bundle.putBoolean("isSeriesBook", extraData.isSeriesBook);
            message.setData(bundle);
            mHandler.sendMessageDelayed(message, 100);
        }
    }

    @Override
    public void onClickAudio(String categoryId, String productId) {
        if(allowClick()) {
            BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "audio", productId);
            ga_category = getString(R.string.category_booklist) + "_" + packageId + "_" + getString(R.string.mainpage_module_new_arrival);
            ga_action = getString(R.string.action_open);
            ga_label = getString(R.string.label_audio_info) + "_" + productId;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
            String userID = SystemManager.getInstance().getCurrentUser();
            ShePair<String,ArrayList<String>> userLastSelectedPackage = BookShelfLogic.getInstance()
                    .getDefaultPackage();
            // The count and the request use the default package's id, while openAudioBook passes
            // the fragment's packageId.
            if (SyncDataLogic.getInstance().getAudioCategoryDataCount(userID, userLastSelectedPackage.first,categoryId) > 0)
                openAudioBook(categoryId, productId);
            else {
                categoryIdSaved = categoryId;
                productIdSaved = productId;
                userLastSelectedPackage = BookShelfLogic.getInstance().getDefaultPackage();
                SyncDataLogic.getInstance().getAudioBookListV5(categoryId, userLastSelectedPackage.first, false);
                Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onFollowBook(String bookId) {
        if(allowClick()) {
            if(PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity activity = getActivity();
                if(activity instanceof MainActivityV5)
                    ((MainActivityV5)activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                return;
            }
            if (SystemManager.checkNetWorkState(getActivity())) {
                BookInfo book = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                if (book != null && book.getOrderType() == 1) {
                    boolean followed = BookLogic.getInstance().checkBooOrder(book.getBook_ISBN());
                    BookLogManager.getInstance().saveLogNewHomeFollowEvent("最新上架", followed ? "remove_follow_book" : "add_follow_book", bookId);
                    UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    // Without a mission token no request is sent, even though the follow event has
                    // already been logged.
                    if (missionToken != null) {
                        String userId = SystemManager.getInstance().getCurrentUser();

                        OrderBookNotificationParam notificationParam =
                                new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(),
                                        missionToken.getX_AUTH_TOKEN(), "0", book.getBook_ISBN(),
                                        bookId, book.getBookPackageId(), userId, book.getBook_name());
                        notificationParam.setFromWhere(ModuleNewArrivalFragmentV5.class.getSimpleName());
                        if (followed) {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, true
                                    , book.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                        @Override
                                        public void onReceivedTicket(long ticket) {
                                            deleteTicket = ticket;
                                        }
                                    });
                        } else {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, false
                                    , book.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                        @Override
                                        public void onReceivedTicket(long ticket) {
                                            orderTicket = ticket;
                                        }
                                    });
                        }
                    }
                } else
                    SystemManager.getInstance().gotoBookStore(getActivity());
            }
        }
    }

    @Override
    public void onFollowAudio(String categoryId, String productId, String packageId, String name) {
        if(allowClick()) {
            String userId = SystemManager.getInstance().getCurrentUser();
            String orderId = userId + packageId + productId;
            boolean followed = BookLogic.getInstance().checkBooOrder("1", orderId);
            BookLogManager.getInstance().saveLogNewHomeFollowEvent("最新上架", followed ? "remove_follow_audio" : "add_follow_audio", productId);
            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (missionToken != null) {
                OrderBookNotificationParam notificationParam =
                        new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(),
                                missionToken.getX_AUTH_TOKEN(), "1", orderId,
                                productId, packageId, userId, name);
                notificationParam.setFromWhere(ModuleNewArrivalFragmentV5.class.getSimpleName());
                if (followed) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, true
                            , 0, new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(long ticket) {
                                    deleteTicket = ticket;
                                }
                            });
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, false
                            , 0, new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(long ticket) {
                                    orderTicket = ticket;
                                }
                            });
                }
            }
        }
    }

    @Override
    public void onOpenBookInfo(String bookId, AdapterExtraData extraData) {
        if(allowClick()) {
            BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "book", bookId);

            if ((extraData.isSeriesBook || extraData.isMultipleBook) && !isTrialPkg(packageId)) {
                Intent intent = new Intent();

                Bundle bundle = new Bundle();
                bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
                bundle.putString("isbn_id", extraData.isbn);
                bundle.putString("categoryId",
                        BookDBManager.isSubscribeCategory("000000") ?
                                "-1" :
                                "000000");
                bundle.putString("pkgId", packageId);
                bundle.putString("bookId", bookId);
                bundle.putBoolean("is_18X", extraData.is18X);
                bundle.putString("BookSelfType", BookLogic.BookSelfType.Cloud.toString());
                bundle.putString("ga_tag_category", getString(R.string.mainpage_module_new_arrival));

                intent.putExtras(bundle);

                intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
                getActivity().startActivity(intent);

            } else {
                BookLogic.BookSelfType type = BookLogic.BookSelfType.Cloud;
                BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction,
                        getActivity(), type, extraData.isMultipleBook, packageId, "000000", getString(R.string.mainpage_module_new_arrival));
            }
        }
    }

    @Override
    public void onClickFollow(String bookId) {
        if(allowClick()) {
            if(PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity activity = getActivity();
                if(activity instanceof MainActivityV5)
                    ((MainActivityV5)activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                return;
            }
            if (SystemManager.checkNetWorkState(getActivity())) {
                BookInfo book = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                if (book != null && book.getOrderType() == 1) {
                    boolean followed = BookLogic.getInstance().checkBooOrder(book.getBook_ISBN());
                    BookLogManager.getInstance().saveLogNewHomeFollowEvent("最新上架", followed ? "remove_follow_book" : "add_follow_book", bookId);
                    UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    if (missionToken != null) {
                        String userId = SystemManager.getInstance().getCurrentUser();

                        OrderBookNotificationParam notificationParam =
                                new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(),
                                        missionToken.getX_AUTH_TOKEN(), "0", book.getBook_ISBN(),
                                        bookId, book.getBookPackageId(), userId, book.getBook_name());
                        notificationParam.setFromWhere(ModuleNewArrivalFragmentV5.class.getSimpleName());
                        if (followed) {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, true
                                    , book.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                        @Override
                                        public void onReceivedTicket(long ticket) {
                                            deleteTicket = ticket;
                                        }
                                    });
                        } else {
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, false
                                    , book.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                        @Override
                                        public void onReceivedTicket(long ticket) {
                                            orderTicket = ticket;
                                        }
                                    });
                        }
                    }
                } else
                    SystemManager.getInstance().gotoBookStore(getActivity());
            }
        }
    }

    @Subscribe
    public void onGetListDataDone(RequestEventGetAudioBookList event) {
        if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            if (categoryIdSaved.equalsIgnoreCase(event.categoryIds)) {
                mHandler.post(()->
                {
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

    private void openAudioBook(String categoryId, String productId) {
        // Replaces the activity's full-screen container with the album fragment and adds the
        // change to the back stack, so Back returns to the main page.
        AudioAlbumFragment fragment = new AudioAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PackageId", packageId);
        bundle.putString("Category", categoryId);
        bundle.putString("ProductId", productId);
        bundle.putString("ga_category", ga_category);
        fragment.setArguments(bundle);
        FragmentManager fManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.main_full_layout, fragment);
        fTransaction.addToBackStack(null);
        fTransaction.commit();
    }

    @Subscribe
    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event)
    {
        postInHandler(() -> restartLoader());
    }

    @Subscribe
    public void onGetBookListDone(RequestEventGetBookList event)
    {
        if(event.viewId != null && (event.viewId.equalsIgnoreCase(randomViewID+"") ||
                event.viewId.length()==0))
        {
            if(event.type == RequestEventGetBookList.EventType.SUCCESS)
                restartLoader();
        }else if((event.viewId != null && event.viewId.equalsIgnoreCase(randomViewIDForISBN+""))) {
            if (isAdded() && getParentFragment() != null && getParentFragment().isAdded())
                HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
        }
    }

    @Subscribe
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event)
    {
        if (getActivity() != null) {
            final MainActivityV5 activity = (MainActivityV5) getActivity();
            if(activity.isNewHomeVisibled()) {
                if (!packageId.contains("PKG_10001"))
                    postInHandler(() -> SyncDataLogic.getInstance().getBookListV5(packageId, "000000", randomViewID + ""));
                postInHandler(() -> restartLoader(), 2000);
            }
        }
    }

    @Subscribe
    public void onNotifyRequestEventGetNewRelease(RequestEventGetNewRelease event)
    {
        if(event.type == RequestEventGetNewRelease.EventType.SUCCESS) {
            postInHandler(()->
            {
                boolean prefIsNewArrivalOn = UserPreferencesManager.getInstance().getPrefIsNewArrivalOn(SystemManager.getInstance().getCurrentUser());
                mainContainer.setVisibility(prefIsNewArrivalOn ? View.VISIBLE : View.GONE);

                if(event.dataCount > 0) restartLoader();
            });
        }
    }

    @Subscribe
    public void onNotifyNewReleaseDataReadyEvent(NotifyNewReleaseDataReadyEvent event) {
        postInHandler(()->
        {
            boolean prefIsNewArrivalOn = UserPreferencesManager.getInstance().getPrefIsNewArrivalOn(SystemManager.getInstance().getCurrentUser());
            mainContainer.setVisibility(prefIsNewArrivalOn ? View.VISIBLE : View.GONE);

            restartLoader();
        });
    }

    @Subscribe
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event)
    {
        postInHandler(()-> restartLoader());
    }

    @Subscribe
    public void onGetMissionAuthTokenDone(RequestEventGetMissionAuthToken event) {
    }

    @Subscribe
    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
        if (event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!event.getFromWhere().equalsIgnoreCase(ModuleNewArrivalFragmentV5.class.getSimpleName()))
                    restartLoader();
            });
        }
    }

    @Subscribe
    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
        if (event.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!event.getFromWhere().equalsIgnoreCase(ModuleNewArrivalFragmentV5.class.getSimpleName()))
                    restartLoader();
            });
        }
    }

    /**
     * Called by MyHandler after the ISBN wait. Unlike onOpenBookInfo, it uses the tapped category
     * id, maps a subscribe category to "-1", and marks the shelf type Buy for buy packages and
     * Cloud otherwise. Series or multiple books outside trial packages go to
     * SeriesBookInfoActivityV5; all others go to openBookOrInfo.
     */
    private void showBookInfoPage(String bookId, String categoryId, AdapterExtraData extraData, String ga_tag_category) {
        if ((extraData.isSeriesBook || extraData.isMultipleBook) && !isTrialPkg(packageId)) {
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", extraData.isbn);
            bundle.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId)? "-1" : categoryId);
            bundle.putString("pkgId", packageId);
            bundle.putBoolean("is_18X", extraData.is18X);
            bundle.putString("BookSelfType", (isBuyPkg(packageId) ? BookLogic.BookSelfType.Buy:BookLogic.BookSelfType.Cloud).toString());

            bundle.putString("ga_tag_category", ga_tag_category);
            bundle.putString("bookId", bookId);

            intent.putExtras(bundle);

            intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
            requireActivity().startActivity(intent);

        } else {
            BookLogic.BookSelfType type = BookLogic.BookSelfType.Cloud;
            // Fiction and other packages both end as Cloud; only buy packages get a different
            // type.
            if(isBuyPkg(packageId)) type = BookLogic.BookSelfType.Buy;
            else if(isFictionPkg(packageId)) type = BookLogic.BookSelfType.Cloud;
            else type = BookLogic.BookSelfType.Cloud;
            BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction,
                    getActivity(), type, extraData.isMultipleBook, packageId, categoryId ,
                    ga_tag_category);
        }
    }

    /**
     * Thin wrappers over BookShelfLogic's static package checks, called with the field or a
     * parameter packageId.
     */
    private boolean isFictionPkg(String packageId) {
        return BookShelfLogic.isFictionPkg(packageId);
    }

    private boolean isTrialPkg(String packageId) {
        return BookShelfLogic.isTrialPkg(packageId);
    }

    private boolean isBuyPkg(String packageId) {
        return BookShelfLogic.isBuyPkg(packageId);
    }

    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        removeHandlerCallbacks();
        if(mHandler != null && isLoaderExist)
            mHandler.post(()->{
                destroyLoader(ID_NEW_ARRIVAL);
                isLoaderExist = false;
            });
    }

    private void postInHandler(Runnable run)
    {
        postInHandler(run, 0);
    }

    /**
     * Each runnable is kept in runnableQueue before posting so removeHandlerCallbacks can cancel
     * it later. Before onCreateView there is no handler and the runnable is dropped. Entries stay
     * in the queue after they run until the next removeHandlerCallbacks clears it.
     */
    private void postInHandler(Runnable run, long delayInMillis) {
        if(mHandler != null) {
            runnableQueue.add(run);
            if (delayInMillis > 0)
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delayInMillis);
            else
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
        }
    }

    /**
     * A null token in removeCallbacks removes every pending post of that runnable, and the queue
     * is then emptied. Message ids passed in are removed too, but both callers pass none, so
     * pending ISBN check messages stay queued.
     */
    private void removeHandlerCallbacks(int ...ids)
    {
        if(runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue)
                if (mHandler != null)
                    mHandler.removeCallbacks(runnable, null);

            runnableQueue.clear();

        }

        if(ids != null && ids.length>0 && mHandler!=null)
            for(int id:ids)
                if (mHandler != null)
                    mHandler.removeMessages(id);

    }

    @Override
    public void removeAllCallbacks() {
        if(isLoaderExist)
        {
            destroyLoader(ID_NEW_ARRIVAL);
            isLoaderExist = false;
        }
        removeHandlerCallbacks();
        super.removeAllCallbacks();
    }

    /**
     * Created in onCreateView and null before that, which turns postInHandler into a no-op.
     */
    private MyHandler mHandler;

    /**
     * Static and holding only a weak reference, so pending messages do not keep the fragment
     * reachable. Polling stops once the fragment is collected or no longer added.
     */
    public static class MyHandler extends Handler
    {
        private WeakReference<ModuleNewArrivalFragmentV5> fragmentRef = null;

        public MyHandler(@NonNull Looper looper, ModuleNewArrivalFragmentV5 fragmentV5) {
            super(looper);
            fragmentRef = new WeakReference<>(fragmentV5);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            // Unpacks the tap data so that each round can build a new Message and Bundle while
            // keeping the original tap time. A handled Message is not reposted.
            if(msg.what == MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY) {
                long tempTime = System.currentTimeMillis();
                Bundle bundle = msg.getData();
                long time = bundle.getLong("time");
                String categoryId = bundle.getString("categoryId");
                String bookId = bundle.getString("bookId");
                String isbn = bundle.getString("isbn");
                boolean is18X = bundle.getBoolean("is18X");
                boolean isMultipleBook = bundle.getBoolean("isMultipleBook");
                boolean isGeneralBook = bundle.getBoolean("isGeneralBook");
                boolean isSeriesBook = bundle.getBoolean("isSeriesBook");
                AdapterExtraData extraData = new AdapterExtraData(isbn,is18X,isMultipleBook,isGeneralBook,isSeriesBook);

                // wait until the ISBN book list request unlocks the main page, but give up waiting after 5 seconds
                if(fragmentRef != null && fragmentRef.get()!=null && fragmentRef.get().isAdded()) {
                    boolean isBooksReadyLock = HBApplication.getInstance().getMainActivity()
                            .isMainPageAPILock();
                    // Elapsed time counts from the original tap. If the API is still locked at
                    // t+4.9 s, another check runs at about t+5.0 s; by then 5000 ms have passed,
                    // so the handler unlocks the API itself and opens the page anyway, after
                    // roughly fifty rounds.
                    if ((tempTime - time) < 5000) {
                        if (isBooksReadyLock) {
                            Message message = new Message();
                            message.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                            Bundle bundle2 = new Bundle();
                            bundle2.putLong("time", time);
                            bundle2.putString("categoryId", categoryId);
                            bundle2.putString("bookId", bookId);
                            bundle2.putString("isbn", extraData.isbn);
                            bundle2.putBoolean("is18X", extraData.is18X);
                            bundle2.putBoolean("isMultipleBook", extraData.isMultipleBook);
                            bundle2.putBoolean("isGeneralBook", extraData.isGeneralBook);
                            bundle2.putBoolean("isSeriesBook", extraData.isSeriesBook);
                            message.setData(bundle2);
                            sendMessageDelayed(message, 100);
                        } else {
                            BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "book", bookId);
                            if (fragmentRef != null && fragmentRef.get() != null)
                                fragmentRef.get().showBookInfoPage(bookId, categoryId, extraData, HBApplication.getAppContext().getString(R.string.mainpage_module_new_arrival));
                        }
                    } else {
                        HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
                        BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "book", bookId);
                        if (fragmentRef != null && fragmentRef.get() != null)
                            fragmentRef.get().showBookInfoPage(bookId, categoryId, extraData, HBApplication.getAppContext().getString(R.string.mainpage_module_new_arrival));
                    }
                }
            }
        }
    }
}
