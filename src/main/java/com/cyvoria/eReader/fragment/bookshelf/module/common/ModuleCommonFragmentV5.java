/*
 * A horizontally scrolling home-page module that lists one category's books, audio items and blog
 * articles from the local database through two cursor loaders, with loader ids derived from the
 * category id's hash. The detail loader fills the cursor adapter and shows the container only when
 * rows arrive. The count loader records which of the three data types exist, and the "more" header
 * passes those flags on in a bus event. A book click requests an ISBN book list and sets the
 * activity's shared main-page lock, then MyHandler polls until a matching bus event releases the
 * lock or five seconds pass. Follow actions send order or delete requests whose tickets are
 * matched by two broadcast receivers that live between onStart and onStop, and deferred work goes
 * through postInHandler so it can be cancelled later.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.common;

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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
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
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleCommonCursorAdapter;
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
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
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
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowCommonFullEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the adapter's click listener, the loader callbacks for both cursors and a bus
 * subscriber, so events from all three sources end in the same loader restarts and page openings.
 */
public class ModuleCommonFragmentV5 extends BaseFragment
        implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        ModuleCommonCursorAdapter.ModuleCommonListener {

    private static final String TAG = ModuleCommonFragmentV5.class.getSimpleName();
    /**
     * Set from cat_id.hashCode() and added to the two ID constants to form the loader ids. update
     * recomputes it after changing cat_id, and restartLoader then uses ids built from the new
     * value.
     */
    private int hash;

    /**
     * Offsets added to hash to form loader ids. For example, if cat_id hashes to 100, the detail
     * loader has id 4106 and the count loader has id 4107.
     */
    public static final int ID_MODULE_COMMON_CHECK_DATA_COUNT = 4007,
            ID_MODULE_COMMON_DETAIL = 4006;

    /**
     * Message "what" for the ISBN poll. onClickBook sends it first, and MyHandler re-sends it to
     * itself while the lock holds.
     */
    private static int MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY = 8888;
    protected OnFragmentAction onFragmentAction;
    private View rootView;
    private RecyclerView recyclerView;
    private ImageView imgIcon;
    private TextView txLabel, txMore;
    private ConstraintLayout mainContainer;
    private ModuleCommonCursorAdapter cursorAdapter;

    private int containerViewID = 0;
    /**
     * Filled by the count loader's background scan and sent in NotifyShowCommonFullEvent when
     * "more" is tapped.
     */
    private boolean hasBooks = false, hasAudios = false, hasBlogs = false;


    /**
     * Every runnable posted through postInHandler is kept here so removeHandlerCallbacks can take
     * it off the handler. The list only shrinks when it is cleared.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();
    /**
     * Time of the last click that got past the debounce, from SystemClock.elapsedRealtime(), so
     * changes to the wall clock do not affect the 500 ms window.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    //init paramter
    private String userId = "", packageId = "", ga_category = "", ga_action = "", ga_label = "";
    private String categoryIdSaved = "", productIdSaved = "";
    private int retry = 5;
    /**
     * Tags this fragment's ISBN requests so onGetBookListDone reacts only to its own reply. init
     * sets it to an int from 1 to 9999; for example, a Math.random() result of 0.5 gives (int)
     * 5000.5 = 5000.
     */
    private int randomViewIDForISBN = 0;
    /**
     * Created in onCreateView on the main looper. Until then it is null, and postInHandler
     * silently drops runnables.
     */
    private MyHandler mHandler;

    private String cat_id = "", name = "";
    /**
     * Tickets returned by the last delete and order request. The receivers act only on a broadcast
     * whose ticket equals the stored one, so only the most recent request of each kind gets its
     * refresh and toast.
     */
    private long deleteTicket, orderTicket;
    private int priority = 0;
    private boolean hasSecondLayer = false;
    private boolean isBookOnly = true;


    //region override

    public ModuleCommonFragmentV5() {
    }

    /**
     * Copies the module attributes and computes hash right away, so the loaders started in init
     * have valid ids before any update. data.cat_id must be non-null for hashCode.
     */
    public static ModuleCommonFragmentV5 newInstance(MainPageFragmentV5.CommonModuleAttr data) {
        ModuleCommonFragmentV5 fragment = new ModuleCommonFragmentV5();
        fragment.setFragmentId(data.name);
        fragment.cat_id = data.cat_id;
        fragment.name = data.name;
        fragment.priority = data.priority;
        fragment.hasSecondLayer = data.hasSecondLayer;
        fragment.isBookOnly = data.isBookOnly;
        fragment.hash = data.cat_id.hashCode();

        return fragment;
    }

    @Override
    public BaseFragment clone() {
        ModuleCommonFragmentV5 f = new ModuleCommonFragmentV5();
        f.setFragmentId(getFragmentId());
        f.cat_id = cat_id;
        f.name = name;
        f.priority = priority;
        f.hasSecondLayer = hasSecondLayer;
        f.isBookOnly = isBookOnly;
        f.hash = cat_id.hashCode();
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
        BusProvider.getInstance().register(this);
    }

    /**
     * Attaches the "more" click listener in onStart and removes it in onStop, so taps are only
     * handled while the fragment is started.
     */
    private void setupListener(boolean isSet) {
        if (txMore != null) txMore.setOnClickListener(isSet ? this : null);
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        // A new handler is made for each created view and refers back to this fragment only
        // weakly.
        mHandler = new MyHandler(Looper.getMainLooper(), this);

        return rootView;
    }

    /**
     * Static, and holds the fragment through a WeakReference, so pending delayed poll messages do
     * not keep a removed fragment reachable.
     */
    public static class MyHandler extends Handler {
        private WeakReference<ModuleCommonFragmentV5> fragmentRef;

        public MyHandler(Looper looper, ModuleCommonFragmentV5 input) {
            super(looper);
            fragmentRef = new WeakReference<>(input);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The bundle keeps the time of the original click, and each re-post copies it
            // unchanged, so the 5000 ms limit counts from the click rather than from the last
            // check.
            if (msg.what == MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY) {
                long now = System.currentTimeMillis();
                Bundle bundle = msg.getData();
                long sendTime = bundle.getLong("time");
                String categoryId = bundle.getString("categoryId");
                String bookId = bundle.getString("bookId");
                String isbn = bundle.getString("isbn");
                boolean is18X = bundle.getBoolean("is18X");
                boolean isMultipleBook = bundle.getBoolean("isMultipleBook");
                boolean isGeneralBook = bundle.getBoolean("isGeneralBook");
                boolean isSeriesBook = bundle.getBoolean("isSeriesBook");
                AdapterExtraData extraData = new AdapterExtraData(isbn, is18X, isMultipleBook, isGeneralBook, isSeriesBook);

                // When the fragment is gone or no longer added, the poll chain stops here with
                // nothing sent, so no page opens.
                if (fragmentRef == null || fragmentRef.get() == null || !fragmentRef.get().isAdded())
                    return;

                boolean isLock = HBApplication.getInstance().getMainActivity().isMainPageAPILock();

                // For example, a click at t = 0 is rechecked about every 100 ms while locked; the
                // first check at or after 5000 ms forces the unlock, logs the click and opens the
                // page.
                if ((now - sendTime) >= 5000) {
                    // waited too long, give up on the lock and open the page anyway
                    HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
                    //sendLogNewHomeClickEvent
                    BookLogManager.getInstance().saveLogNewHomeClickEvent(fragmentRef.get().name,
                            "book", bookId);

                    if (fragmentRef != null && fragmentRef.get() != null) {
                        String ga_tag_category = "@" + fragmentRef.get().name;
                        fragmentRef.get().showBookInfoPage(bookId, categoryId, extraData, ga_tag_category);
                    }
                } else if (isLock) {
                    // still waiting for the ISBN book list, check again in 100ms
                    Message message = new Message();
                    // Rebuilds the message with the same values, because a Message cannot be sent
                    // again after it has been handled.
                    message.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                    Bundle b = new Bundle();
                    b.putLong("time", sendTime);
                    b.putString("categoryId", categoryId);
                    b.putString("bookId", bookId);
                    b.putString("isbn", extraData.isbn);
                    b.putBoolean("is18X", extraData.is18X);
                    b.putBoolean("isMultipleBook", extraData.isMultipleBook);
                    b.putBoolean("isGeneralBook", extraData.isGeneralBook);
                    b.putBoolean("isSeriesBook", extraData.isSeriesBook);
                    message.setData(b);
                    this.sendMessageDelayed(message, 100);
                } else {
                    //sendLogNewHomeClickEvent
                    BookLogManager.getInstance().saveLogNewHomeClickEvent(fragmentRef.get().name,
                            "book", bookId);

                    if (fragmentRef != null && fragmentRef.get() != null) {
                        String ga_tag_category = "@" + fragmentRef.get().name;
                        fragmentRef.get().showBookInfoPage(bookId, categoryId, extraData, ga_tag_category);
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run first, because init uses recyclerView and the label fields.
        findView();
        init();
    }

    private void findView() {
        mainContainer = rootView.findViewById(R.id.main_container);
        recyclerView = rootView.findViewById(R.id.rvMain);
        imgIcon = rootView.findViewById(R.id.imgIcon);
        txLabel = rootView.findViewById(R.id.txLabel);
        txMore = rootView.findViewById(R.id.txMore);

        imgIcon.setImageResource(R.drawable.multi_category);
        txLabel.setText(name);
        txMore.setVisibility(View.VISIBLE);
        // This second visibility call is the one that counts: txMore shows only when the category
        // has a second layer.
        txMore.setVisibility(hasSecondLayer ? View.VISIBLE : View.GONE);
    }

    private void init() {
        // A new tag is drawn each time the view is created.
        randomViewIDForISBN = (int) (Math.random() * 9999 + 1);

        // packageId, ga_category and userId are captured once per view creation. onCreateLoader
        // and the page-opening methods read these values, so init must set them before initLoader.
        packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
        ga_category = getString(R.string.category_booklist) + "_" + packageId + "_" + name;
        userId = SystemManager.getInstance().getCurrentUser();

        //設定 Adapter
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with a null cursor and gets its data in onLoadFinished.
        cursorAdapter = new ModuleCommonCursorAdapter(getContext(), null, this, getActivity(), true);
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), RecyclerView.HORIZONTAL, getResources().getDrawable(R.drawable.module_list_divider)));

        // Runs last because onCreateLoader reads userId, packageId and cat_id set above.
        initLoader();
    }

    private void initLoader() {
        // initLoader reuses an existing loader with the same id instead of querying again.
        // isLoaderExist records that the detail loader is live for onResume, onPause and the
        // cancel event.
        LoaderManager.getInstance(this).initLoader(hash + ID_MODULE_COMMON_DETAIL, null, this);
        LoaderManager.getInstance(this).initLoader(hash + ID_MODULE_COMMON_CHECK_DATA_COUNT, null, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        // Guarded by isAdded because this runs from delayed runnables, bus events and receivers
        // that can arrive after the fragment is removed. A restart drops the old data and queries
        // again with the current field values.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(hash + ID_MODULE_COMMON_DETAIL, null, this);
            LoaderManager.getInstance(this).restartLoader(hash + ID_MODULE_COMMON_CHECK_DATA_COUNT, null, this);
            isLoaderExist = true;
        }
    }


    /**
     * 公用模組會呼叫這個
     */
    public void update(MainPageFragmentV5.CommonModuleAttr commonModuleAttr) {
        // The whole change runs on the handler, so the views are touched on the main thread. If it
        // is called before onCreateView, mHandler is null and the update is dropped.
        postInHandler(() -> {
            cat_id = commonModuleAttr.cat_id;
            name = commonModuleAttr.name;
            priority = commonModuleAttr.priority;
            hasSecondLayer = commonModuleAttr.hasSecondLayer;
            isBookOnly = commonModuleAttr.isBookOnly;
            hash = cat_id.hashCode();
            txLabel.setText(name);
            txMore.setVisibility(hasSecondLayer ? View.VISIBLE : View.GONE);

            mainContainer.setVisibility(View.VISIBLE);

            // Restarting uses ids built from the new hash, so the new category is queried rather
            // than the cached result.
            restartLoader();
        });
    }

    private boolean allowClick() {
        // A click is refused if it comes within 500 ms of the last accepted one, or if the
        // main-page lock is held. startTime is updated before the lock check, so a click refused
        // by the lock still starts a new window. For example, clicks at 1000 and 1300 ms: the
        // second is refused and startTime stays 1000; a click at 1600 ms passes because 600 ≥ 500.
        long now = SystemClock.elapsedRealtime();
        boolean isMainPageSortCommonUnLock = HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock();
        if (now - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        }
        startTime = now;

        if (!isMainPageSortCommonUnLock) {
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // Only txMore is handled, and only while the main-page lock is free; otherwise the tap
        // does nothing.
        switch (view.getId()) {
            case R.id.txMore:
                if (HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock()) {
                    BookLogManager.getInstance().saveLogNewHomeClickEvent(name, "看更多", "");

                    ShePair pair = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                    HBApplication.setFirebaseLogEvent(
                            getString(R.string.category_booklist) + "_" + pair.first + "_" + getString(R.string.mainpage_module_header_more)
                            , getString(R.string.action_open)
                            , name
                            , "");

                    // The flags come from the count loader's background scan. They are reset to
                    // false before each scan, so they are all false until a scan has run.
                    BusProvider.getInstance().post(new NotifyShowCommonFullEvent(name, cat_id, hasBooks, hasAudios, hasBlogs));
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Action names come from RequestType. Registering here and unregistering in onStop keeps
        // the ticket receivers active only while started.
        IntentFilter intefilt = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, intefilt);
        IntentFilter intefilt2 = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, intefilt2);

        setupListener(true);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Recreates the loaders if onPause's delayed task or the cancel event destroyed the detail
        // loader.
        if (!isLoaderExist) restartLoader();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Waits 1500 ms and destroys the detail loader only if the fragment is still added but not
        // resumed, so a quick pause and resume keeps it. The count loader is left in place.
        postInHandler(() -> {
            if (isAdded() && !isResumed() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(hash + ID_MODULE_COMMON_DETAIL);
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
    //endregion

    //region cursor loader

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The same BookShelfLogic query is used for both ids; only the last argument, "0" for
        // detail or "4" for counts, differs. An id matching neither returns null.
        CursorLoader cursorLoader = null;
        if (id == hash + ID_MODULE_COMMON_DETAIL) {
            cursorLoader = BookShelfLogic.getInstance().getCommonModuleLoader(userId, packageId, cat_id, "0");
        } else if (id == hash + ID_MODULE_COMMON_CHECK_DATA_COUNT) {
            cursorLoader = BookShelfLogic.getInstance().getCommonModuleLoader(userId, packageId, cat_id, "4");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == hash + ID_MODULE_COMMON_DETAIL) {
            if (recyclerView != null && cursorAdapter != null) {
                if (cursor != null && cursor.getCount() > 0) { //只有符合條件的書才會顯示出來
                    // The cursor is positioned on its first row before the adapter receives it.
                    cursor.moveToFirst();
                    cursorAdapter.swapCursor(cursor);
                    mainContainer.setVisibility(View.VISIBLE);
                } else {
                    // An empty result is swapped in too, as the loader closes the previous
                    // cursor.
                    cursorAdapter.swapCursor(cursor);
                    // An empty detail result is retried 2000 ms later while the budget lasts.
                    // retry starts at 5 and is never reset, so at most five retries happen over
                    // the fragment's life. After that, empty results are not retried. Only a
                    // non-empty result makes the container visible.
                    if (retry > 0) {
                        // Goes through postInHandler so removeHandlerCallbacks can cancel a
                        // pending retry.
                        postInHandler(() -> restartLoader(), 2000);
                    }
                    retry--;
                }
            }

            // Posted after every detail result, empty or not, and even if the views are gone.
            BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
        } else if (loader.getId() == hash + ID_MODULE_COMMON_CHECK_DATA_COUNT) {
            // Reset on the main thread before the scan, so a category whose counts drop to zero
            // clears its old flags.
            hasBooks = false;
            hasAudios = false;
            hasBlogs = false;
            if (cursor != null && cursor.getCount() > 0) {
                // The rows are read on a new single-thread executor. shutdown lets the submitted
                // task finish and then ends the thread. Each row has a DataType (0 book, 1 audio,
                // 2 blog) and a Count, and a type's flag is set only when its count is above zero.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(() -> {
                    cursor.moveToFirst();
                    do { // 0:book, 1:audio, 2:blog
                        int dataType = cursor.getInt(cursor.getColumnIndexOrThrow("DataType"));
                        int typeCount = cursor.getInt(cursor.getColumnIndexOrThrow("Count"));
                        if (dataType == 0 && typeCount > 0) {
                            hasBooks = true;
                        } else if (dataType == 1 && typeCount > 0) {
                            hasAudios = true;
                        } else if (dataType == 2 && typeCount > 0) {
                            hasBlogs = true;
                        }
                    } while (cursor.moveToNext());
                });
                executor.shutdown();
            }
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Gives the adapter a null cursor so it stops referring to the detail cursor the loader is
        // releasing. Nothing is held for the count loader, so its branch does nothing.
        if (loader.getId() == hash + ID_MODULE_COMMON_DETAIL) {
            if (recyclerView != null && cursorAdapter != null) {
                cursorAdapter.swapCursor(null);
            }
        } else if (loader.getId() == hash + ID_MODULE_COMMON_CHECK_DATA_COUNT) {

        }
    }
    //endregion

    //region onClick
    @Override
    public void onClickBook(String cat_id, String bookId, AdapterExtraData extraData) {
        // Sets the shared main-page lock and asks for the ISBN book list tagged with this
        // fragment's random id. The poll message then waits for onGetBookListDone to release the
        // lock, or forces it open after five seconds, before showing the book.
        if (!allowClick()) return;

        HBApplication.getInstance().getMainActivity().setMainPageAPILock();

        SyncDataLogic.getInstance().getBookListByISBNV5(packageId, extraData.isbn, randomViewIDForISBN + "");

        Message message = new Message();
        message.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
        Bundle b = new Bundle();
        // The click time starts the five-second limit checked in MyHandler.
        b.putLong("time", System.currentTimeMillis());
        b.putString("categoryId", cat_id);
        b.putString("bookId", bookId);
        b.putString("isbn", extraData.isbn);
        b.putBoolean("is18X", extraData.is18X);
        b.putBoolean("isMultipleBook", extraData.isMultipleBook);
        b.putBoolean("isGeneralBook", extraData.isGeneralBook);
        b.putBoolean("isSeriesBook", extraData.isSeriesBook);
        message.setData(b);
        // The first check comes 100 ms after the click.
        mHandler.sendMessageDelayed(message, 100);
    }

    @Override
    public void onClickAudio(String categoryId, String productId) {
        if (!allowClick()) return;

        //sendLogNewHomeClickEvent
        BookLogManager.getInstance().saveLogNewHomeClickEvent(name, "audio", productId);
        ga_action = getString(R.string.action_open);
        ga_label = getString(R.string.label_audio_info) + "_" + productId;
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

        String userId = SystemManager.getInstance().getCurrentUser();
        ShePair pair = BookShelfLogic.getInstance().getDefaultPackage();

        // The local count is taken for the default package, while openAudioBook passes the
        // module's packageId to the album page.
        if (SyncDataLogic.getInstance().getAudioCategoryDataCount(userId, pair.first, categoryId) > 0) {
            openAudioBook(categoryId, productId);
        } else {
            categoryIdSaved = categoryId;
            productIdSaved = productId;
            ShePair defaultPkg = BookShelfLogic.getInstance().getDefaultPackage();
            SyncDataLogic.getInstance().getAudioBookListV5(categoryId, defaultPkg.first, false);
            Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClickOMIA(String blog_id, String articleId, String bookId) {
        // Family accounts must pass checkFamilyAvailable. The reader opens first; the download log
        // is sent only when bookId is non-empty.
        if (!allowClick()) return;

        String userId = SystemManager.getInstance().getCurrentUser();
        boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);
        if (isFamily) {
            if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                return;
            }
        }
        //sendLogNewHomeClickEvent
        BookLogManager.getInstance().saveLogNewHomeClickEvent(name, "omia", blog_id);
        openReader(blog_id, bookId, articleId, BlogArticleFragment.ArticleIntent.OMIA);

        if (bookId != null && bookId.length() > 0) {
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
            // With local book info the book's own package id goes into the log; without it, null
            // is passed and sendUserDownloadLog builds the package list from the database.
            if (bookInfo != null) {
                sendUserDownloadLog(bookId, bookInfo.getBookPackageId(), true);
            } else if (bookInfo == null) {
                sendUserDownloadLog(bookId, null, true);
            } else {
                HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                List<String> bookIds = new ArrayList<>();
                bookIds.add(bookId);
                SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", bookIds);
            }
        }
    }

    @Override
    public void onFollowBook(String bookId) {
        // Experience accounts get a toast instead. With no network nothing happens, and a book
        // that is not local or has an order type other than 1 sends the user to the store.
        if (!allowClick()) return;

        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }
        if (SystemManager.checkNetWorkState(getActivity())) {

            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
            if (bookInfo == null || bookInfo.getOrderType() != 1) {
                SystemManager.getInstance().gotoBookStore(getActivity());
                return;
            }

            String bookISBN = bookInfo.getBook_ISBN();
            // Whether the ISBN is already ordered decides the toggle: ordered books send a removal
            // request, others send an order request.
            boolean orderBook = BookLogic.getInstance().checkBooOrder(bookISBN);
            BookLogManager.getInstance().saveLogNewHomeFollowEvent(name, orderBook ? "remove_follow_book" : "add_follow_book", bookId);
            UserPreferencesManager.MissionToken mssionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            // With no mission token no request is sent, though the follow event above is already
            // logged.
            if (mssionToken != null) {
                String userId = SystemManager.getInstance().getCurrentUser();
                OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(
                        mssionToken.getX_CSRF_TOKEN(),
                        mssionToken.getX_AUTH_TOKEN(),
                        "0",
                        bookISBN,
                        bookId,
                        bookInfo.getBookPackageId(),
                        userId,
                        bookInfo.getBook_name());
                orderBookNotificationParam.setFromWhere("ModuleCommonFragmentV5");

                // The fourth argument marks a removal. The returned ticket goes to deleteTicket or
                // orderTicket so the matching receiver can refresh after the reply.
                if (orderBook) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                            orderBookNotificationParam, false, true, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                                @Override
                                public void onReceivedTicket(long ticket) {
                                    deleteTicket = ticket;
                                }
                            });
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                            orderBookNotificationParam, false, false, bookInfo.getOrderType(), new BookLogic.BookNotifyTicketListener() {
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
    public void onFollowAudio(String categoryId, String productId, String albumId, String productName) {
        if (!allowClick()) return;

        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }

        String userId = SystemManager.getInstance().getCurrentUser();
        // For example, user "u1", album "a2" and product "p3" give the id "u1a2p3", which is both
        // checked and sent.
        String audioId = userId + albumId + productId;
        boolean orderAudio = BookLogic.getInstance().checkBooOrder("1", audioId);
        BookLogManager.getInstance().saveLogNewHomeFollowEvent(name, orderAudio ? "remove_follow_audio" : "add_follow_audio", productId);
        UserPreferencesManager.MissionToken mssionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
        if (mssionToken != null) {
            OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(
                    mssionToken.getX_CSRF_TOKEN(),
                    mssionToken.getX_AUTH_TOKEN(),
                    "1",
                    audioId,
                    productId,
                    albumId,
                    userId,
                    productName);
            orderBookNotificationParam.setFromWhere("ModuleCommonFragmentV5");

            if (orderAudio) {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                        orderBookNotificationParam, false, true, 0, new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                deleteTicket = ticket;
                            }
                        });
            } else {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                        orderBookNotificationParam, false, false, 0, new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                orderTicket = ticket;
                            }
                        });
            }
        }
    }

    @Override
    public void onFollowOMIA(String blog_id, String articleId) {
        if (!allowClick()) return;

        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }
        // For example, article "x9" in blog "b1" gives "x9b1"; the article id comes first.
        String omiaId = articleId + blog_id;
        boolean orderOmia = BookLogic.getInstance().checkBooOrder("2", omiaId);
        BookLogManager.getInstance().saveLogNewHomeFollowEvent(name, orderOmia ? "remove_follow_omia" : "add_follow_omia", blog_id);

        UserPreferencesManager.MissionToken mssionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
        if (mssionToken != null) {
            String userId = SystemManager.getInstance().getCurrentUser();
            ShePair pair = BookShelfLogic.getInstance().getDefaultPackage();
            OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(
                    mssionToken.getX_CSRF_TOKEN(),
                    mssionToken.getX_AUTH_TOKEN(),
                    "2",
                    omiaId,
                    articleId,
                    pair.first, //package id
                    userId,
                    "");
            orderBookNotificationParam.setFromWhere("ModuleCommonFragmentV5");

            if (orderOmia) {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                        orderBookNotificationParam, false, true, 0, new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                deleteTicket = ticket;
                            }
                        });
            } else {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                        orderBookNotificationParam, false, false, 0, new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                orderTicket = ticket;
                            }
                        });
            }
        }
    }
    //endregion

    //region open page
    private void openAudioBook(String categoryId, String productId) {
        // Replaces main_full_layout and adds the change to the back stack, so Back returns to the
        // home page. getActivity() must be non-null at this point.
        AudioAlbumFragment audioAlbumFragment = new AudioAlbumFragment();
        Bundle args = new Bundle();
        args.putString("PackageId", packageId);
        args.putString("Category", categoryId);
        args.putString("ProductId", productId);
        args.putString("ga_category", ga_category);
        audioAlbumFragment.setArguments(args);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.main_full_layout, audioAlbumFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void showBookInfoPage(String bookId, String categoryId, AdapterExtraData extraData, String gaTagCategory) {


        if ((extraData.isSeriesBook || extraData.isMultipleBook) && !BookShelfLogic.isTrialPkg(packageId)) { //如果是系列書要先進系列書的頁面
            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", extraData.isbn);
            // Subscription categories are sent to the series page as "-1" in place of their own
            // id.
            bundle.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId) ? "-1" : categoryId);
            bundle.putString("pkgId", packageId);
            bundle.putString("bookId", bookId);
            bundle.putBoolean("is_18X", extraData.is18X);
            // The shelf type is Buy for a buy package and Cloud for any other package.
            bundle.putString("BookSelfType", (BookShelfLogic.isBuyPkg(packageId)) ? BookLogic.BookSelfType.Buy.toString() : BookLogic.BookSelfType.Cloud.toString());

            bundle.putString("ga_tag_category", gaTagCategory);
            bundle.putString("bookId", bookId);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
            requireActivity().startActivity(intent);
        } else {
            BookLogic.BookSelfType bookSelfType;
            // Fiction and all other non-buy packages both map to Cloud.
            if (BookShelfLogic.isBuyPkg(packageId)) {
                bookSelfType = BookLogic.BookSelfType.Buy;
            } else if (BookShelfLogic.isFictionPkg(packageId)) {
                bookSelfType = BookLogic.BookSelfType.Cloud;
            } else {
                bookSelfType = BookLogic.BookSelfType.Cloud;
            }
            BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction, this.getActivity(), bookSelfType, extraData.isMultipleBook, packageId, categoryId, gaTagCategory);
        }
    }


    //endregion

    @Subscribe
    public void onGetBookListDone(RequestEventGetBookList eve) {

        // Only a reply tagged with this fragment's id counts. The lock is released only while this
        // fragment and its parent are added; otherwise it stays set until the poll's five-second
        // limit.
        if (eve.viewId != null && eve.viewId.equalsIgnoreCase(randomViewIDForISBN + "")) {
            if (isAdded() && getParentFragment() != null && getParentFragment().isAdded()) {
                HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
            }
        }
    }

    @Subscribe
    public void onGetListDataDone(RequestEventGetAudioBookList eve) {
        // The pending album opens only on a success whose categoryIds matches the saved category,
        // ignoring case. Any other success or a failure clears the saved ids, so an unrelated list
        // reply that comes first cancels the pending open.
        if (eve.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            if (categoryIdSaved.equalsIgnoreCase(eve.categoryIds)) {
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
    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite eve) {
        // A favorites reply refreshes the module with new queries.
        postInHandler(() -> restartLoader());
    }

    @Subscribe
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        postInHandler(() -> restartLoader());
    }

    @Subscribe
    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification eve) {
        // Successes from requests this class sent itself are skipped here; the ticket-matched
        // receivers refresh for those.
        if (eve.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!eve.getFromWhere().equalsIgnoreCase("ModuleCommonFragmentV5")) {
                    restartLoader();
                }
            });
        }
    }

    @Subscribe
    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification eve) {
        // Same rule as the delete handler: only order successes sent from other screens restart
        // the loaders.
        if (eve.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!eve.getFromWhere().equalsIgnoreCase("ModuleCommonFragmentV5")) {
                    restartLoader();
                }
            });
        }
    }


    /**
     * Reacts only to the broadcast whose ticket equals deleteTicket. On success it refreshes the
     * list and shows the cancel-subscription toast; other results are ignored.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification currentEvent = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (deleteTicket == ticket) {
                switch (currentEvent) {
                    case SUCCEED:
                        restartLoader();
                        FragmentActivity activity = getActivity();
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
     * Same as deleteReceiver but matched against orderTicket, and shows the subscription toast on
     * success.
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification currentEvent = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (orderTicket == ticket) {
                switch (currentEvent) {
                    case SUCCEED:
                        restartLoader();
                        FragmentActivity activity = getActivity();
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

    private void openReader(String categoryId, String bookId, String fileName, BlogArticleFragment.ArticleIntent intentTypeTW) {
        // Logged-out users get the login dialog and the reader does not open.
        if (!PersonalLogic.getInstance().isLogin()) {
            BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
            return;
        }

        // A running audio player is paused through the bus before the reader opens.
        if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
            BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
        }

        SyncDataLogic.getInstance().openBlogReader(getActivity(), categoryId, bookId, fileName, true, intentTypeTW, ga_category);
    }

    private void sendUserDownloadLog(String bookId, String packageId, boolean blogArticle) {
        // Builds the package list and rent list from the database and sends them with the book id,
        // session id and item type.
        if (!PersonalLogic.getInstance().isLogin()) { // 沒login沒必要送
            return;
        }
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        String sql_pakage = "";
        Cursor dbCursor = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, bookId);
        if (dbCursor != null) {
            if (dbCursor.getCount() > 0) {
                dbCursor.moveToFirst();
                // Package ids are joined with commas after "&pkgid="; empty ids are skipped. For
                // example, rows "A", "", "B" give "&pkgid=A,B".
                sql_pakage = "&pkgid=";
                for (int i = 0; i < dbCursor.getCount(); i++) {
                    final String packageId2 = dbCursor.getString(dbCursor.getColumnIndex("packageId"));
                    if (packageId2 != null && !"".equals(packageId2)) {
                        sql_pakage = sql_pakage + (sql_pakage.endsWith("=") ? "" : ",") + packageId2;
                    }
                    dbCursor.moveToNext();
                }
            }
            dbCursor.close();
        }

        // A non-empty package id passed in replaces the database list completely.
        if (packageId != null && packageId.length() > 0) {
            sql_pakage = "&pkgid=" + packageId;
        }

        // Stays "&rent=free" when the user has no package rows or the cursor is null.
        String sql_rentId = "&rent=free";
        Cursor dbCursor2 = BookDBManager.getInst().getUserAllPackageOnId(userId);
        if (dbCursor2 != null) {
            if (dbCursor2.getCount() > 0) {
                dbCursor2.moveToFirst();
                sql_rentId = "&rent=";
                for (int i = 0; i < dbCursor2.getCount(); i++) {
                    final String packageId2 = dbCursor2.getString(dbCursor2.getColumnIndex("packageId"));
                    if (packageId2 != null && !"".equals(packageId2)) {
                        // A comma follows every entry except the last row's, so rows "A" and "B"
                        // give "&rent=A,B".
                        if (i == dbCursor2.getCount() - 1) {
                            sql_rentId = sql_rentId + packageId2;
                        } else {
                            sql_rentId = sql_rentId + packageId2 + ",";
                        }
                    }
                    dbCursor2.moveToNext();
                }
            }
            dbCursor2.close();
        }
        int type = blogArticle ? 3 : 1; // 1:book, 3:blogArticle
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        // The category is empty when the book is not in the local database.
        String category = (bookInfo != null) ? bookInfo.getBook_category() : "";
        UserDownloadLogRequestParam requestParam = new UserDownloadLogRequestParam(userId, bookId, sessionId, sql_pakage, sql_rentId, type, category);
        SyncDataLogic.getInstance().sendUserDownloadLogV5(requestParam);
    }

    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        // Pending runnables are cleared first. The destroy step is then posted straight to the
        // handler, not through postInHandler, so a later removeHandlerCallbacks does not cancel
        // it.
        removeHandlerCallbacks();

        if (mHandler != null && isLoaderExist) {
            mHandler.post(() -> {
                destroyLoader(hash + ID_MODULE_COMMON_DETAIL);
                isLoaderExist = false;
            });
        }
    }

    //region temp tools
    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }

    /**
     * The runnable is queued before it is posted so it can be cancelled later. A delay of 0 or
     * less posts it right away, and with no handler it is neither queued nor run.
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
     * Removes every queued runnable and clears the queue, then removes messages with the given
     * "what" values. Calls in this class pass no types, so poll messages are not removed.
     */
    private void removeHandlerCallbacks(int... types) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null) mHandler.removeCallbacks(runnable, null);
            }
            runnableQueue.clear();
        }

        if (types != null && types.length > 0 && mHandler != null) {
            for (int type : types) {
                if (mHandler != null) {
                    mHandler.removeMessages(type);
                }
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(hash + ID_MODULE_COMMON_DETAIL);
            isLoaderExist = false;
        }

        removeHandlerCallbacks();
        super.removeAllCallbacks();
    }

    /**
     * Stored for callers; nothing in this class reads it.
     */
    public int getContainerViewID() {
        return containerViewID;
    }

    public void setContainerViewID(int containerViewID) {
        this.containerViewID = containerViewID;
    }
    //endregion
}
