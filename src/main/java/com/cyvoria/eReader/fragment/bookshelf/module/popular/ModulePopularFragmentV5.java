/*
 * Shows the charts module of the home page as a horizontal list fed by two cursor loaders. One
 * loader supplies the rows for the adapter; the other counts rows per data type, so the "more"
 * link can report which of books, audio and blogs exist. The loaders start in onViewCreated, are
 * destroyed 1.5 seconds after a pause or on a cancel event, and are restarted on resume and on
 * many bus events; deferred work goes through postInHandler so it can all be cancelled together.
 * Adapter callbacks open books, audio albums or blog articles and toggle follows; follow requests
 * carry tickets that the two broadcast receivers, live between onStart and onStop, match before
 * reloading.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.popular;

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
import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.cyvoria.eReader.adapter.module.ModulePopularCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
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
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPopularDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowPopularEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAuthToken;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetPopular;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModulePopularFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ModulePopularCursorAdapter.ModulePopularListener {
    private final static String TAG = ModulePopularFragmentV5.class.getSimpleName();

    /**
     * Loader id for the rows shown in the list; onCreateLoader, onLoadFinished and onLoaderReset
     * switch on it.
     */
    public final static int ID_MODULE_POPULAR = 3006;
    /**
     * Loader id for the per-type counts that set hasBooks, hasAudios and hasBlogs.
     */
    public final static int ID_MODULE_CHECK_DATA_COUNT = 3007;

    /**
     * Message code that MyHandler reacts to; onClickBook sends it, and the handler sends it again
     * while the main-page API stays locked.
     */
    private static int MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY = 3333;

    private View rootView;
    /**
     * Created on the main looper in onCreateView; until then postInHandler drops whatever it is
     * given.
     */
    private MyHandler mHandler;
    protected OnFragmentAction onFragmentAction;

    private ConstraintLayout mainContainer;

    private RecyclerView recyclerView;
    private ModulePopularCursorAdapter cursorAdapter;

    private ImageView imgIcon;
    private TextView txLabel;
    private TextView txMore;

    /**
     * Set by the count scan on a worker thread and sent with NotifyShowPopularEvent when "more" is
     * clicked; each count result first resets all three to false.
     */
    private boolean hasBooks = false;
    private boolean hasAudios = false;
    private boolean hasBlogs = false;

    /**
     * Every runnable passed to postInHandler, kept so removeHandlerCallbacks can cancel all of
     * them; the list is emptied only there.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();

    /**
     * Elapsed-realtime stamp in milliseconds of the last click that allowClick let through its 500
     * ms window.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    private String userId = "";
    private String packageId = "";
    /**
     * Analytics category built in init from the booklist category, the package id and the charts
     * label, joined by underscores, and reused by the audio and blog openers.
     */
    private String ga_category = "";
    private String ga_action = "";
    private String ga_label = "";

    /**
     * Audio category and album ids saved by onClickAudio while the album list is fetched;
     * onGetListDataDone opens the album when a successful result names the same category, then
     * clears both.
     */
    private String categoryIdSaved = "";
    private String productIdSaved = "";
    /**
     * Further restarts allowed after an empty popular result; each empty result lowers it and it
     * is never reset, so this path restarts the loaders at most five times.
     */
    private int retry = 5;

    /**
     * View id sent with the ISBN request in onClickBook, so onGetBookListDone reacts only to its
     * own response. init draws it from 1 to 9999; for example, Math.random() returning 0.5 gives
     * (int) 5000.5 = 5000.
     */
    private int randomViewIDForISBN = 0;

    /**
     * Tickets returned for the latest unfollow and follow requests; each receiver acts only on a
     * broadcast whose ticket equals its own. Both start at 0.
     */
    private long deleteTicket;
    private long orderTicket;

    /**
     * newInstance and clone both build a fresh instance with the charts label as its fragment id,
     * so a clone carries none of this instance's state.
     */
    public static ModulePopularFragmentV5 newInstance() {
        ModulePopularFragmentV5 fragment = new ModulePopularFragmentV5();
        fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_charts));
        return fragment;
    }

    public ModulePopularFragmentV5() {
    }

    @Override
    public BaseFragment clone() {
        ModulePopularFragmentV5 fragment = new ModulePopularFragmentV5();
        fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_charts));
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentAction");
        }
        BusProvider.getInstance().register(this);
    }

    /**
     * Installs this fragment as the "more" click listener in onStart and removes it in onStop, so
     * the link only reacts while the fragment is started.
     */
    private void setupListener(boolean isAdd) {
        if (txMore != null) {
            txMore.setOnClickListener(isAdd ? this : null);
        }
    }

    /**
     * Mirrors onAttach: leaves the bus and drops the activity callback.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    /**
     * Inflates the shared module layout and creates the handler that all deferred steps need;
     * binding it to the main looper keeps its runnables on the UI thread, where they touch views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);

        mHandler = new MyHandler(Looper.getMainLooper(), this);
        return rootView;
    }

    /**
     * Views must be looked up before init, because init installs the adapter on the RecyclerView
     * and starts the loaders.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findView();
        init();
    }

    /**
     * The module starts hidden; onLoadFinished and the popular-fetch handler later show it
     * according to the user preference.
     */
    private void findView() {
        mainContainer = rootView.findViewById(R.id.main_container);
        recyclerView = rootView.findViewById(R.id.rvMain);

        // module header
        imgIcon = rootView.findViewById(R.id.imgIcon);
        txLabel = rootView.findViewById(R.id.txLabel);
        txMore = rootView.findViewById(R.id.txMore);

        imgIcon.setImageResource(R.drawable.multi_charts);
        txLabel.setText(R.string.mainpage_module_charts);
        txMore.setVisibility(View.VISIBLE);
        mainContainer.setVisibility(View.GONE);
    }

    /**
     * Reads the last selected package and the current user before initLoader, because
     * onCreateLoader builds both queries from packageId and userId. The adapter starts with no
     * cursor until the first popular result is swapped in.
     */
    private void init() {
        randomViewIDForISBN = (int)(Math.random() * 9999 + 1);

        ShePair pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        packageId = pkg.first;
        ga_category = getString(R.string.category_booklist) + "_" + packageId + "_" + getString(R.string.mainpage_module_charts);

        userId = SystemManager.getInstance().getCurrentUser();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reports clicks and follows back to this fragment through the
        // ModulePopularListener methods below.
        cursorAdapter = new ModulePopularCursorAdapter(getContext(), null, this, getActivity(), true);
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL, getResources().getDrawable(R.drawable.module_list_divider)));

        initLoader();
    }

    /**
     * initLoader reuses an existing loader with the same id and keeps its data; isLoaderExist
     * records that both are live, which onResume, onPause and the cancel paths check.
     */
    private void initLoader() {
        LoaderManager.getInstance(this).initLoader(ID_MODULE_POPULAR, null, this);
        LoaderManager.getInstance(this).initLoader(ID_MODULE_CHECK_DATA_COUNT, null, this);
        isLoaderExist = true;
    }

    /**
     * Restarting discards the old loaders and queries again with the current userId and packageId.
     * The call is skipped while the fragment is not added, which leaves isLoaderExist unchanged.
     */
    private void restartLoader() {
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(ID_MODULE_POPULAR, null, this);
            LoaderManager.getInstance(this).restartLoader(ID_MODULE_CHECK_DATA_COUNT, null, this);
            isLoaderExist = true;
        }
    }

    /**
     * Refuses a click within 500 ms of the last stamp without moving the stamp. Otherwise it
     * stamps the time and allows the click only when the main-page API is unlocked, so a click
     * refused for the lock still moves the stamp. With startTime 1000, a click at 1300 is refused;
     * one at 1600 stores 1600 and returns the lock state.
     */
    private boolean allowClick() {
        boolean isAllowClick = true;

        long nowTime = SystemClock.elapsedRealtime();
        boolean unlock = HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock();
        if ((nowTime - startTime) < PREVENT_DUPLICATE_CLICK_TIME) {
            isAllowClick = false;
        } else {
            startTime = nowTime;
            isAllowClick = unlock;
        }
        return isAllowClick;
    }

    /**
     * Only the "more" link is handled. While the main-page API is locked it does nothing;
     * otherwise it logs the click and asks for the full charts with the current type flags.
     */
    @Override
    public void onClick(View view) {
        int rid = view.getId();
        if (rid == R.id.txMore) {
            boolean unlock = HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock();
            if (unlock) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent("熱門排行", "看更多", "");

                ShePair pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) + "_" + pkg.first + "_" + getString(R.string.mainpage_module_header_more),
                        getString(R.string.action_open),
                        getString(R.string.mainpage_module_charts),
                        "");
                // The flags can still be false if the count scan has not finished yet.
                BusProvider.getInstance().post(new NotifyShowPopularEvent(hasBooks, hasAudios, hasBlogs));
            }
        }
    }

    /**
     * Follow results are listened for only between here and onStop; broadcasts arriving while the
     * fragment is stopped are missed.
     */
    public void onStart() {
        super.onStart();

        IntentFilter deleteFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteFilter);

        IntentFilter orderFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderFilter);

        setupListener(true);
    }

    /**
     * Recreates loaders that were destroyed by the delayed step in onPause or by a cancel event.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!isLoaderExist) {
            restartLoader();
        }
    }

    /**
     * Destroys the loaders only if, 1.5 seconds later, the fragment is still added but not
     * resumed, so a brief pause keeps its data.
     */
    @Override
    public void onPause() {
        super.onPause();

        postInHandler(() -> {
            if (isAdded() && !isResumed()) {
                if (isLoaderExist) {
                    isLoaderExist = false;
                    destroyLoader(ID_MODULE_POPULAR);
                    destroyLoader(ID_MODULE_CHECK_DATA_COUNT);
                }
            }
        }, 1500);
    }

    /**
     * Stops listening for follow results and for "more" clicks, matching onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);

        setupListener(false);
    }

    /**
     * Both ids use the same popular loader for the current user and package, with different
     * arguments; any other id returns null.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id) {
            case ID_MODULE_POPULAR:
                loader = BookShelfLogic.getInstance().getPopularLoader(userId, packageId, "0");
                break;

            case ID_MODULE_CHECK_DATA_COUNT:
                loader = BookShelfLogic.getInstance().getPopularLoader(userId, packageId, "4");
                break;
        }
        return loader;
    }

    /**
     * Popular results fill the list and decide visibility; count results recompute the three type
     * flags.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        switch (id) {
            case ID_MODULE_POPULAR:
                if (recyclerView != null && cursorAdapter != null) {
                    if (data != null && data.getCount() > 0) {
                        data.moveToFirst();
                        cursorAdapter.swapCursor(data);
                        mainContainer.setVisibility(View.VISIBLE);
                    } else {
                        // An empty result is swapped in too, as the loader closes the previous
                        // cursor.
                        cursorAdapter.swapCursor(data);
                        // An empty result schedules a restart 2 seconds later while retry is
                        // positive. Starting from 5, five empty results post five restarts; the
                        // sixth posts none and leaves retry at -1.
                        if (retry > 0) {
                            postInHandler(() -> {
                                restartLoader();
                            }, 2 * 1000);
                        }
                        retry -= 1;
                    }
                }

                // The preference has the final say: the container is hidden when popular is off
                // even with rows, and shown when it is on even with no rows.
                boolean isShow = UserPreferencesManager.getInstance().getPrefIsPopularOn(SystemManager.getInstance().getCurrentUser());
                mainContainer.setVisibility(!isShow ? View.GONE : View.VISIBLE);

                // Listeners are told after every popular result, whether or not the visibility
                // changed.
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
                break;

            case ID_MODULE_CHECK_DATA_COUNT:
                // Clearing first means a result with no rows leaves all three flags false.
                hasBooks = false;
                hasAudios = false;
                hasBlogs = false;

                if (data != null && data.getCount() > 0) {
                    // The rows are scanned on a single-thread executor; shutdown lets the
                    // submitted scan finish but accepts no further tasks. A row with DataType 0, 1
                    // or 2 and a positive Count sets hasBooks, hasAudios or hasBlogs; other types
                    // are ignored.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    executorService.submit(() -> {
                        data.moveToFirst();

                        do {
                            int dataType = data.getInt(data.getColumnIndexOrThrow("DataType"));
                            int count = data.getInt(data.getColumnIndexOrThrow("Count"));
                            if (dataType == 0 && count > 0) {
                                hasBooks = true;
                            } else if (dataType == 1 && count > 0) {
                                hasAudios = true;
                            } else if (dataType == 2 && count > 0) {
                                hasBlogs = true;
                            }
                        } while (data.moveToNext());
                    });
                    executorService.shutdown();
                }
                break;
        }
    }

    /**
     * Only the list's cursor is released here; the count result is not kept after its scan.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        int id = loader.getId();

        switch (id) {
            case ID_MODULE_POPULAR:
                if (recyclerView != null && cursorAdapter != null) {
                    cursorAdapter.swapCursor(null);
                }
                break;
        }
    }

    /**
     * Locks the main-page API and requests the book list by ISBN, tagged with this fragment's view
     * id. After 100 ms MyHandler decides when to open the info page. The Bundle carries the click
     * time, so the handler can stop waiting after 5 seconds.
     */
    @Override
    public void onClickBook(String categoryId, String bookId, AdapterExtraData extraData) {
        if (allowClick()) {
            // onGetBookListDone clears this lock when the tagged response arrives.
            HBApplication.getInstance().getMainActivity().setMainPageAPILock();

            SyncDataLogic.getInstance().getBookListByISBNV5(packageId, extraData.isbn, randomViewIDForISBN + "");

            Message msg = new Message();
            msg.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
            Bundle data = new Bundle();
            data.putLong("time", System.currentTimeMillis());
            data.putString("categoryId", categoryId);
            data.putString("bookId", bookId);
            data.putString("isbn", extraData.isbn);
            data.putBoolean("is18X", extraData.is18X);
            data.putBoolean("isMultipleBook", extraData.isMultipleBook);
            data.putBoolean("isGeneralBook", extraData.isGeneralBook);
            data.putBoolean("isSeriesBook", extraData.isSeriesBook);
            msg.setData(data);
            mHandler.sendMessageDelayed(msg, 100);
        }
    }

    /**
     * Opens the album at once when its category already has local rows for the default package.
     * Otherwise it saves the ids, requests the album list and shows a toast, and onGetListDataDone
     * opens the album after a matching success.
     */
    @Override
    public void onClickAudio(String audioId, String albumId) {
        if (allowClick()) {
            BookLogManager.getInstance().saveLogNewHomeClickEvent("熱門排行", "audio", albumId);

            ga_action = getString(R.string.action_open);
            ga_label = getString(R.string.label_audio_info) + "_" + albumId;
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

            String userid =SystemManager.getInstance().getCurrentUser();
            ShePair pkg = BookShelfLogic.getInstance().getDefaultPackage();
            int audioCount = SyncDataLogic.getInstance().getAudioCategoryDataCount(userid, pkg.first, audioId);
            if (audioCount > 0) {
                openAudioBook(audioId, albumId);
            } else {
                categoryIdSaved = audioId;
                productIdSaved = albumId;

                ShePair audioPkg = BookShelfLogic.getInstance().getDefaultPackage();
                SyncDataLogic.getInstance().getAudioBookListV5(audioId, audioPkg.first, false);
                Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Family accounts must pass the availability check before anything is logged or opened.
     */
    @Override
    public void onClickOMIA(String blogId, String bookPkg, String bookId) {
        if (allowClick()) {
            String userid = SystemManager.getInstance().getCurrentUser();
            UserPreferencesManager preferencesManager = UserPreferencesManager.getInstance();
            if (preferencesManager.getIsFamily(userid)) {
                if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                    return;
                }
            }

            BookLogManager.getInstance().saveLogNewHomeClickEvent("熱門排行", "omia", blogId);
            // bookPkg is passed in openReader's package position and bookId in its category
            // position.
            openReader(blogId, bookId, bookPkg, BlogArticleFragment.ArticleIntent.OMIA);
            // A download log is sent only when a book id is given. It carries the book's own
            // package when the book is stored locally; otherwise it passes null, so
            // sendUserDownloadLog uses the packages found in the database.
            if (bookId != null && bookId.length() > 0) {
                userid = SystemManager.getInstance().getCurrentUser();
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userid, bookId);
                if (bookInfo != null) {
                    sendUserDownloadLog(bookId, bookInfo.getBookPackageId(), true);
                } else if (bookInfo == null) {
                    sendUserDownloadLog(bookId, null, true);
                } else {
                    HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;

                    List<String> ids = new ArrayList<>();
                    ids.add(bookId);
                    SyncDataLogic.getInstance().getSingleBookV5("blogarticle" + "&omia", ids);
                }
            }
        }
    }

    /**
     * Logged-in experience accounts get only a toast, and nothing happens without network. A book
     * with order type 1 toggles its follow, unfollowing when already subscribed and following
     * otherwise; any other book, or one not found locally, sends the user to the store.
     */
    @Override
    public void onFollowBook(String bookId) {
        if (allowClick()) {
            boolean userIsLogin = PersonalLogic.getInstance().isLogin();
            if (userIsLogin && PersonalLogic.getInstance().isExperience()) {
                Activity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }

            if (SystemManager.checkNetWorkState(getActivity())) {
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                if (bookInfo != null && bookInfo.getOrderType() == 1) {
                    boolean isSubscribed = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                    String event = (isSubscribed ? "remove_follow_book" : "add_follow_book");
                    BookLogManager.getInstance().saveLogNewHomeFollowEvent("熱門排行", event, bookId);
                    UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    // Without a mission token no request is made, although the follow event has
                    // already been logged.
                    if (token != null) {
                        String userId = SystemManager.getInstance().getCurrentUser();
                        OrderBookNotificationParam param =
                                new OrderBookNotificationParam(token.getX_CSRF_TOKEN(),
                                        token.getX_AUTH_TOKEN(),
                                        "0",
                                        bookInfo.getBook_ISBN(),
                                        bookId,
                                        bookInfo.getBookPackageId(),
                                        userId,
                                        bookInfo.getBook_name());
                        // Tagging the request with this class name lets the bus handlers skip
                        // reloads for this fragment's own requests, which the receivers handle by
                        // ticket instead.
                        param.setFromWhere(ModulePopularFragmentV5.class.getSimpleName());

                        if (isSubscribed) {
                            // The ticket is stored in deleteTicket so deleteReceiver can recognise
                            // the reply.
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(long ticket) {
                                    deleteTicket = ticket;
                                }
                            });
                        } else {
                            // The ticket is stored in orderTicket so orderReceiver can recognise
                            // the reply.
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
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

    /**
     * Same flow as onFollowBook without the network and order-type checks, using type "1" and an
     * isbn joined from user id, audio id and album id; user u1, audio a2 and album b3 give u1a2b3.
     */
    @Override
    public void onFollowAudio(String pkgId, String albumId, String audioId, String bookName) {
        if (allowClick()) {
            boolean userIsLogin = PersonalLogic.getInstance().isLogin();
            if (userIsLogin && PersonalLogic.getInstance().isExperience()) {
                Activity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }

            String userid = SystemManager.getInstance().getCurrentUser();
            String isbn = userid + audioId + albumId;
            boolean isSubscribed = BookLogic.getInstance().checkBooOrder("1", isbn);
            String event = (isSubscribed ? "remove_follow_audio" : "add_follow_audio");
            BookLogManager.getInstance().saveLogNewHomeFollowEvent("熱門排行", event, albumId);
            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (token != null) {
                OrderBookNotificationParam param =
                        new OrderBookNotificationParam(token.getX_CSRF_TOKEN(),
                                token.getX_AUTH_TOKEN(),
                                "1",
                                isbn,
                                albumId,
                                audioId,
                                userid,
                                bookName);
                param.setFromWhere(ModulePopularFragmentV5.class.getSimpleName());

                if (isSubscribed) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, 0, new BookLogic.BookNotifyTicketListener() {
                        @Override
                        public void onReceivedTicket(long ticket) {
                            deleteTicket = ticket;
                        }
                    });
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, 0, new BookLogic.BookNotifyTicketListener() {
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
     * Same flow with type "2", an isbn of the book id followed by the blog id (book b1 and blog g2
     * give b1g2), the default package and an empty name.
     */
    @Override
    public void onFollowOMIA(String blogId, String bookId) {
        if (allowClick()) {
            boolean userIsLogin = PersonalLogic.getInstance().isLogin();
            if (userIsLogin && PersonalLogic.getInstance().isExperience()) {
                Activity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }

            String isbn = bookId + blogId;
            boolean isSubscribed = BookLogic.getInstance().checkBooOrder("2", isbn);
            String event = (isSubscribed ? "remove_follow_omia" : "add_follow_omia");
            BookLogManager.getInstance().saveLogNewHomeFollowEvent("熱門排行", event, blogId);
            UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (token != null) {
                String userId = SystemManager.getInstance().getCurrentUser();
                ShePair pkg = BookShelfLogic.getInstance().getDefaultPackage();
                OrderBookNotificationParam param =
                        new OrderBookNotificationParam(token.getX_CSRF_TOKEN(),
                                token.getX_AUTH_TOKEN(),
                                "2",
                                isbn,
                                bookId,
                                pkg.first,
                                userId,
                                "");
                param.setFromWhere(ModulePopularFragmentV5.class.getSimpleName());

                if (isSubscribed) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, 0, new BookLogic.BookNotifyTicketListener() {
                        @Override
                        public void onReceivedTicket(long ticket) {
                            deleteTicket = ticket;
                        }
                    });
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, 0, new BookLogic.BookNotifyTicketListener() {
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
     * Replaces the full-screen container with the album fragment and adds the step to the back
     * stack, so Back returns here. It calls getActivity directly, so it must only run while the
     * fragment is attached.
     */
    private void openAudioBook(String audioId, String albumId) {
        AudioAlbumFragment albumFragment = new AudioAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PackageId", packageId);
        bundle.putString("Category", audioId);
        bundle.putString("ProductId", albumId);
        bundle.putString("ga_category", ga_category);
        albumFragment.setArguments(bundle);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_full_layout, albumFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Series or multi-volume books outside the trial package open the series info activity; all
     * other books go through openBookOrInfo. Subscription categories are sent as -1. The shelf
     * type is Buy for the buy package and Cloud otherwise.
     */
    private void showBookInfoPage(String bookId, String categoryId, AdapterExtraData extraData, String category) {
        if ((extraData.isSeriesBook || extraData.isMultipleBook) && !BookShelfLogic.isTrialPkg(packageId)) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", extraData.isbn);
            bundle.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId);
            bundle.putString("pkgId", packageId);
            bundle.putBoolean("is_18X", extraData.is18X);
            bundle.putString("BookSelfType", (BookShelfLogic.isBuyPkg(packageId) ? BookLogic.BookSelfType.Buy : BookLogic.BookSelfType.Cloud).toString());
            bundle.putString("ga_tag_category", category);
            bundle.putString("bookId", bookId);

            intent.putExtras(bundle);
            intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
            requireActivity().startActivity(intent);

        } else {
            BookLogic.BookSelfType type = BookShelfLogic.isBuyPkg(packageId)
                    ? BookLogic.BookSelfType.Buy
                    : (BookShelfLogic.isFictionPkg(packageId)
                    ? BookLogic.BookSelfType.Cloud
                    : BookLogic.BookSelfType.Cloud);
            BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction, getActivity(), type, extraData.isMultipleBook, packageId, categoryId, category);
        }
    }

    /**
     * Unlocks the main page only for the ISBN response this fragment asked for, and only while
     * both it and its parent are added; MyHandler's polling then opens the info page.
     */
    @Subscribe
    public void onGetBookListDone(RequestEventGetBookList event) {
        if (event.viewId != null) {
            if (event.viewId.equalsIgnoreCase(randomViewIDForISBN + "")) {
                if (isAdded() && getParentFragment() != null && getParentFragment().isAdded()) {
                    HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
                }
            }
        }
    }

    /**
     * The album opens only on a success for the saved category, and the ids are cleared after it
     * opens; a failure or a result for another category just clears them.
     */
    @Subscribe
    public void onGetListDataDone(RequestEventGetAudioBookList event) {
        if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            if (categoryIdSaved.equalsIgnoreCase(event.categoryIds)) {
                postInHandler(() -> {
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

    @Subscribe
    public void onGetMissionAuthTokenDone(RequestEventGetMissionAuthToken event) {

    }

    /**
     * Favorite changes reload the list on the next handler turn.
     */
    @Subscribe
    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
        postInHandler(() -> {
            restartLoader();
        });
    }

    /**
     * Reloads 2 seconds later, and only while the new home page is showing; the host activity is
     * cast to MainActivityV5 for that check.
     */
    @Subscribe
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> {
                restartLoader();
            }, 2000);
        }
    }

    /**
     * Same visibility check, but the reload is posted without delay.
     */
    @Subscribe
    public void onNotifyPopularDataReadyEvent(NotifyPopularDataReadyEvent event) {
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> {
                restartLoader();
            });
        }
    }

    @Subscribe
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        postInHandler(() -> {
            restartLoader();
        });
    }

    /**
     * On a successful fetch the container follows the preference, and the loaders restart only
     * when rows were returned.
     */
    @Subscribe
    public void onNotifyRequestEventGetPopular(RequestEventGetPopular event) {
        if (event.type == RequestEventGetPopular.EventType.SUCCESS) {
            postInHandler(() -> {
                boolean isShow = UserPreferencesManager.getInstance().getPrefIsPopularOn(SystemManager.getInstance().getCurrentUser());
                mainContainer.setVisibility(!isShow ? View.GONE : View.VISIBLE);
                if (event.dataCount > 0) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Deletions started elsewhere reload the list; this fragment's own deletions are handled by
     * deleteReceiver through the ticket.
     */
    @Subscribe
    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {
        if (event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                String fromWhere = event.getFromWhere();
                if (!fromWhere.equalsIgnoreCase(ModulePopularFragmentV5.class.getSimpleName())) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Follows started elsewhere reload the list; this fragment's own follows are handled by
     * orderReceiver.
     */
    @Subscribe
    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
        if (event.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                String fromWhere = event.getFromWhere();
                if (!fromWhere.equalsIgnoreCase(ModulePopularFragmentV5.class.getSimpleName())) {
                    restartLoader();
                }
            });
        }
    }

    /**
     * Logged-out users get the login dialog instead. A running audio player is paused before the
     * blog reader opens.
     */
    private void openReader(String recordId, String categoryId, String packageId, BlogArticleFragment.ArticleIntent flag) {
        if (!PersonalLogic.getInstance().isLogin()) {
            BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
            return;
        }

        if (HBApplication.getInstance().getMainActivity() != null) {
            if (MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
                BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
            }
        }
        SyncDataLogic.getInstance().openBlogReader(getActivity(), recordId, categoryId, packageId, true, flag, ga_category);
    }

    /**
     * Logged-out users send nothing. The request combines a pkgid fragment from the book's stored
     * packages (replaced when bookPkgId is given), a rent fragment from all of the user's
     * packages, book type 3 for blog articles or 1 otherwise, and the book's category when the
     * book is known.
     */
    private void sendUserDownloadLog(String bookId, String bookPkgId, boolean isOMIA) {
        if (!PersonalLogic.getInstance().isLogin()) {
            return;
        }

        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();

        // Stored packages A, empty and B build &pkgid=A,B, because a comma is added only after the
        // first id. With no rows the fragment stays empty.
        String pkgIds = "";
        Cursor dbPkgId = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, bookId);
        if (dbPkgId != null) {
            if (dbPkgId.getCount() > 0) {
                dbPkgId.moveToFirst();

                pkgIds += "&pkgid=";
                for (int i = 0; i < dbPkgId.getCount(); i++) {
                    String pkgId = dbPkgId.getString(dbPkgId.getColumnIndex("packageId"));
                    if (pkgId != null && !"".equals(pkgId)) {
                        pkgIds += (pkgIds.endsWith("=") ? "" : ",") + pkgId;
                    }
                    dbPkgId.moveToNext();
                }
            }
            dbPkgId.close();
        }
        // A given package id replaces whatever the database produced; X gives &pkgid=X.
        if (bookPkgId != null && bookPkgId.length() > 0) {
            pkgIds = "&pkgid=" + bookPkgId;
        }

        // Stays &rent=free when the user has no package rows. Otherwise it becomes &rent= followed
        // by the ids; A and B give &rent=A,B.
        String rents = "&rent=free";
        Cursor dbAllPkgs = BookDBManager.getInst().getUserAllPackageOnId(userId);
        if (dbAllPkgs != null) {
            if (dbAllPkgs.getCount() > 0) {
                dbAllPkgs.moveToFirst();

                rents = "&rent=";
                for (int i = 0; i < dbAllPkgs.getCount(); i++) {
                    String pkgId = dbAllPkgs.getString(dbAllPkgs.getColumnIndex("packageId"));
                    if (pkgId != null && !"".equals(pkgId)) {
                        if (i == (dbAllPkgs.getCount() - 1)) {
                            rents += pkgId;
                        } else {
                            rents += (pkgId + ",");
                        }
                    }
                    dbAllPkgs.moveToNext();
                }
            }
            dbAllPkgs.close();
        }

        int bookType = ((isOMIA) ? 3 : 1);

        String category = "";
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo != null) {
            category = bookInfo.getBook_category();
        }
        UserDownloadLogRequestParam param = new UserDownloadLogRequestParam(userId, bookId, sessionId, pkgIds, rents, bookType, category);
        SyncDataLogic.getInstance().sendUserDownloadLogV5(param);
    }

    /**
     * Drops every queued runnable, then destroys both loaders on the next handler turn; onResume
     * recreates them.
     */
    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        removeHandlerCallbacks(null);
        if (mHandler != null) {
            if (isLoaderExist) {
                mHandler.post(() -> {
                    destroyLoader(ID_MODULE_POPULAR);
                    destroyLoader(ID_MODULE_CHECK_DATA_COUNT);
                    isLoaderExist = false;
                });
            }
        }
    }

    /**
     * Posts without delay through the same tracked path.
     */
    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }

    /**
     * Records the runnable before posting so removeHandlerCallbacks can cancel it. Before
     * onCreateView creates the handler, nothing is recorded or posted.
     */
    private void postInHandler(Runnable runnable, long delay) {
        if (mHandler != null) {
            runnableQueue.add(runnable);
            if (delay > 0) {
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delay);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    /**
     * Cancels all recorded runnables and clears the list, then removes queued messages for each
     * given code. Called with null, it leaves messages such as the ISBN check in the queue.
     */
    private void removeHandlerCallbacks(int... messageWhats) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(runnable, null);
                }
            }
            runnableQueue.clear();
        }
        if (messageWhats != null && messageWhats.length > 0) {
            if (mHandler != null) {
                for (int messageWhat : messageWhats) {
                    if (mHandler != null) {
                        mHandler.removeMessages(messageWhat);
                    }
                }
            }
        }
    }

    /**
     * Destroys live loaders and cancels deferred runnables before the base-class cleanup.
     */
    @Override
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(ID_MODULE_POPULAR);
            destroyLoader(ID_MODULE_CHECK_DATA_COUNT);
            isLoaderExist = false;
        }

        removeHandlerCallbacks(null);
        super.removeAllCallbacks();
    }

    /**
     * Runs on the main looper and holds the fragment only through a weak reference, so a queued
     * message does not keep a removed fragment alive; messages for a fragment that is gone or not
     * added are dropped.
     */
    public static class MyHandler extends Handler {
        private WeakReference<ModulePopularFragmentV5> fragmentRef;

        public MyHandler(@NonNull Looper looper, ModulePopularFragmentV5 fragment) {
            super(looper);
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Within 5 seconds of the click, an unlocked API opens the info page, and a locked one
         * resends the same data 100 ms later. After 5 seconds the handler unlocks the API and
         * opens the page anyway. If the response unlocks at 350 ms, the checks at 100, 200 and 300
         * ms find the lock and the page opens at about 400 ms.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY) {
                long nowTime = System.currentTimeMillis();

                Bundle data = msg.getData();
                long time = data.getLong("time");
                String categoryId = data.getString("categoryId");
                String bookId = data.getString("bookId");
                String isbn = data.getString("isbn");
                boolean is18X = data.getBoolean("is18X");
                boolean isMultipleBook = data.getBoolean("isMultipleBook");
                boolean isGeneralBook = data.getBoolean("isGeneralBook");
                boolean isSeriesBook = data.getBoolean("isSeriesBook");
                AdapterExtraData extraData = new AdapterExtraData(isbn, is18X, isMultipleBook, isGeneralBook, isSeriesBook);

                if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                    boolean lock = HBApplication.getInstance().getMainActivity().isMainPageAPILock();
                    if ((nowTime - time) < (long) 5 * 1000) {
                        if (!lock) {
                            BookLogManager.getInstance().saveLogNewHomeClickEvent("熱門排行", "book", bookId);
                            if (fragmentRef != null && fragmentRef.get() != null) {
                                fragmentRef.get().showBookInfoPage(bookId, categoryId, extraData, HBApplication.getAppContext().getString(R.string.mainpage_module_charts));
                            }
                        } else {
                            // The original click time is copied unchanged, so the 5-second limit
                            // counts from the click, not from the latest retry.
                            Message infoMessage = new Message();
                            infoMessage.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                            Bundle infoData = new Bundle();
                            infoData.putLong("time", time);
                            infoData.putString("categoryId", categoryId);
                            infoData.putString("bookId", bookId);
                            infoData.putString("isbn", extraData.isbn);
                            infoData.putBoolean("is18X", extraData.is18X);
                            infoData.putBoolean("isMultipleBook", extraData.isMultipleBook);
                            infoData.putBoolean("isGeneralBook", extraData.isGeneralBook);
                            infoData.putBoolean("isSeriesBook", extraData.isSeriesBook);
                            infoMessage.setData(infoData);
                            sendMessageDelayed(infoMessage, 100);
                        }
                    } else {
                        HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
                        BookLogManager.getInstance().saveLogNewHomeClickEvent("熱門排行", "book", bookId);
                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().showBookInfoPage(bookId, categoryId, extraData, HBApplication.getAppContext().getString(R.string.mainpage_module_charts));
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on the reply to this fragment's latest unfollow: on success it reloads the list
     * and shows the cancel toast; other results are ignored.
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
                        Activity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Acts only on the reply to this fragment's latest follow: on success it reloads the list and
     * shows the subscribe toast.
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
                        Activity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

}
