/*
 * Shows a horizontal strip of the user's followed items (ordinary books, audio products and
 * articles) on the home page, and sends taps on them to a book info page, an audio album or an
 * article reader. Three loaders start on staggered delays. Each finished cursor goes to a
 * single-thread executor, where updateUIByCursor matches it against the locally stored follow
 * records of the same type, merges the matches into the shared mSubscriptionList, sorts by the
 * stored createDate and rebuilds a MatrixCursor, which is swapped into the adapter on the main
 * thread. A book tap locks the main activity's API flag, requests the book by ISBN and then polls
 * through MyHandler until the flag is released or five seconds pass. Event-bus subscriptions
 * reload the loaders when follow state changes elsewhere, while pause and cancel events tear them
 * down.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.followed;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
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
import com.cyvoria.eReader.adapter.module.ModuleFollowCursorAdapter;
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
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowFollowedEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventDeleteOrderBookNotification;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOrderBookNotification;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays three roles: click listener for the "more" label, callback target for the three cursor
 * loaders, and listener for item taps and follow toggles coming from ModuleFollowCursorAdapter.
 */
public class ModuleFollowedFragmentV5 extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>
        , ModuleFollowCursorAdapter.ModuleFollowedListener
{
    /**
     * Keys for the three loaders in this fragment's own LoaderManager. onCreateLoader,
     * onLoaderReset and updateUIByCursor each switch on them, so a new data source needs a case in
     * all three.
     */
    public static final int LOADER_ID_GET_BOOK = 3017;
    public static final int LOADER_ID_GET_AUDIO_BOOK = 3018;
    public static final int LOADER_ID_GET_OMIA_ARTICLE = 3019;

    /**
     * Besides naming the class, this is attached as fromWhere to every follow or unfollow request
     * sent here. The order and delete event handlers compare against it, case-insensitively, to
     * skip reloading for this fragment's own requests.
     */
    private static final String TAG = "ModuleFollowedFragmentV5";

    private View rootView;
    private ConstraintLayout mainContainer;
    private ImageView imgIcon;
    private TextView txLabel;
    private TextView txMore;

    // Adapter
    protected OnFragmentAction onFragmentAction;
    /**
     * Fed only through swapCursor with the MatrixCursor built in updateUIByCursor, or with null
     * from onLoaderReset, and always on the main thread.
     */
    private ModuleFollowCursorAdapter cursorAdapter;
    /**
     * Bound to the main looper and created in onCreateView. Until then it is null, so initLoader,
     * restartLoader and postInHandler silently do nothing.
     */
    private MyHandler mHandler;
    /**
     * A single worker thread makes loader results run through updateUIByCursor one at a time, in
     * arrival order. It is shut down in onDestroyView and replaced by a new one in the next
     * onCreateView.
     */
    private ExecutorService executor;
    // 參數
    private final int DATA_MAX_NUMBER = 30;                           //資料上限
    /**
     * Captured once in init. It is used for the follow-record queries and the book loader, while
     * the audio and article loaders and the follow toggles read the current user again each time.
     */
    private String userId = "";                                       //使用者ID
    /**
     * The user's last selected package, read once in init. It drives the book loader, the
     * analytics category, the branching in onClick and the routing in showBookInfoPage.
     */
    private String packageId = "";                                    //使用者當前套餐ID
    /**
     * -1 until the matching loader first delivers a non-empty cursor; after that it holds the
     * number of matched items, which may be 0. onClick tests these for -1 before letting "more"
     * act.
     */
    private int bookCounts = -1;                                      //書籍本數
    private int audioCounts = -1;                                     //有聲本數
    private int blogCounts = -1;                                      //新興文章篇數
    /**
     * Math.random() is in [0,1), so this is an int from 1 to 9999 (for example 0.5 gives 5000). It
     * is sent with each ISBN request and compared in onGetBookListDone to pick out replies meant
     * for this fragment.
     */
    private int randomViewIDForISBN = 0; //用來檢查 RequestEventGetBookList 的傳送ISBN回來的RequestEventGetBookList

    // UI
    private RecyclerView recyclerView;        //Recycle View

    // Data
    private long deleteTicket;
    /**
     * Tickets handed back by buyOrJoinOrSubscribe. deleteTicket is set when the item was already
     * followed and the call passes true; orderTicket is set otherwise.
     */
    private long orderTicket;
    /**
     * Every runnable posted through postInHandler is kept here so removeHandlerCallbacks can
     * cancel it later. Runnables posted straight on mHandler, such as the delayed loader starts,
     * are not tracked.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();                      //handle任務
    /**
     * MyHandler.handleMessage matches the literal 4444 in its switch, so this value and that case
     * label must stay equal or book taps will never open a page.
     */
    private static int MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY = 4444;                          //用來處理搜尋書籍的ISBN

    // 載入書籍音檔
    private String categoryIdSaved = "";
    /**
     * Pending audio open. onClickAudio sets these two fields when the category's data is not yet
     * stored locally, and onGetListDataDone consumes them and resets both to "" whatever the
     * outcome.
     */
    private String productIdSaved = "";

    // 關注_書籍清單
    static final String[] SUBSCRIPTION_COLUMN = new String[]{
            "_id",
            "type",
            "uniqueId",
            "coverUrl",
            "categoryId",
            "bookId",
            "productId",
            "articleId",
            "articleUrl",
            "mainLabel",
            "subLabel",
            "isFollow",
            "layer_1_seq",
            "format",
            "publishTime"
    };

    /**
     * Replaced by a fresh cursor on every update. Its rows are filled in SUBSCRIPTION_COLUMN
     * order, and createDate is stored in the "layer_1_seq" column.
     */
    private MatrixCursor mSubscriptionCursor = new MatrixCursor(SUBSCRIPTION_COLUMN);
    /**
     * Each per-type list is cleared and rebuilt only when its own loader delivers a usable cursor.
     */
    private final ArrayList<Followed> mSubscriptionBookList = new ArrayList<>();              // 關注_一般書籍列表
    private final ArrayList<Followed> mSubscriptionAudioBookList = new ArrayList<>();         // 關注_有聲書列表
    private final ArrayList<Followed> mSubscriptionOmiaArticleList = new ArrayList<>();       // 關注_新興文章列表
    /**
     * Merged entries tagged by Followed.type (0 for books, 1 for audio, 2 for articles). Each
     * update removes only entries of its own type before adding, so the other types' last results
     * stay in place.
     */
    private final ArrayList<Followed> mSubscriptionList = new ArrayList<>();                  // 關注列表 ： 書籍 + 有聲書 + 新興文章


    // For Clicking (防止: 點擊過快促使程式多次執行動作)
    private long startTime = 0;
    /**
     * Milliseconds within which allowClick rejects a second tap.
     */
    private final int PREVENT_DUPLICATE_CLICK_TIME = 500;

    // GA
    private String ga_category = "";
    /**
     * Set in init. ga_label is instead filled per audio tap in onClickAudio.
     */
    private String ga_action = "";
    private String ga_label = "";

    /**
     * The fragment id comes from the module's string resource. clone builds the same thing without
     * copying any state.
     */
    public static ModuleFollowedFragmentV5 newInstance() {
        final ModuleFollowedFragmentV5 fragment = new ModuleFollowedFragmentV5();
        fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_followed));
        return fragment;
    }

    /**
     * Returns a new, unattached instance with only the fragment id set; no lists, counts or
     * loaders are carried over.
     */
    @Override
    public BaseFragment clone() {
        ModuleFollowedFragmentV5 fragment = new ModuleFollowedFragmentV5();
        fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_followed));
        return fragment;
    }

    /**
     * The host activity must implement OnFragmentAction, otherwise this throws. Registration on
     * the bus happens here and is undone in onDetach, so events can arrive whenever the fragment
     * is attached, including before its view exists.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
        BusProvider.getInstance().register(this);
    }

    /**
     * Called from onStart with true and from onStop with false, so "more" only reacts while the
     * fragment is started. txMore is null before findView, hence the guard.
     */
    private void setupListener(boolean isAttach) {
        if (txMore != null) {
            txMore.setOnClickListener(isAttach ? this : null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    /**
     * A new handler and a new executor are made for each view, matching the executor shutdown in
     * onDestroyView.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        mHandler = new MyHandler(Looper.getMainLooper(), this);
        executor = Executors.newSingleThreadExecutor();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();
    }

    /**
     * shutdown lets already queued updateUIByCursor tasks finish but makes the executor refuse new
     * submissions.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        executor.shutdown();
    }

    // Init View
    private void findView() {
        mainContainer = (ConstraintLayout) rootView.findViewById(R.id.main_container);
        imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
        txLabel = (TextView) rootView.findViewById(R.id.txLabel);
        txMore = (TextView) rootView.findViewById(R.id.txMore);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvMain);

        imgIcon.setImageResource(R.drawable.multi_followed);
        txLabel.setText(R.string.mainpage_module_followed);
        txMore.setVisibility(View.VISIBLE);
        // The whole module stays hidden until updateUIByCursor produces at least one row.
        mainContainer.setVisibility(View.GONE);
    }

    // Init Cursor
    private void init() {
        // Regenerated every time the view is created, so replies to an ISBN request made by an
        // earlier view no longer match.
        randomViewIDForISBN = (int) (Math.random() * 9999 + 1);
        // Only the first element of the pair is used as the package id throughout this class.
        packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;

        // The empty string literal changes nothing. The result is the booklist category string, an
        // underscore, the package id, an underscore, then the module name string.
        ga_category = getString(R.string.category_booklist) + "" +
                "_" + packageId + "_" + getString(R.string.mainpage_module_followed);
        ga_action = getString(R.string.action_open);
        userId = SystemManager.getInstance().getCurrentUser();

        // Layout manager
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // Adapter
        cursorAdapter = new ModuleFollowCursorAdapter(getContext(), null, this, getActivity(), true);
        // The adapter starts with a null cursor and gets real data only after the first
        // updateUIByCursor.
        recyclerView.setAdapter(cursorAdapter);

        // Animator
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Decoration (0 = 水平)
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                0, getResources().getDrawable((R.drawable.module_list_divider))));

        // Loader
        initLoader();
    }

    // 初始化 loader
    private void initLoader() {
        // The three loaders start 1500, 2000 and 2500 ms later, one after another. Each start
        // checks isAdded because the fragment may have been removed meanwhile. Nothing is
        // scheduled while mHandler is null.
        if (mHandler != null) {
            mHandler.postDelayed(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this)
                            .initLoader(LOADER_ID_GET_BOOK, null, this);
                }
            }, 1500);

            mHandler.postDelayed(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this)
                            .initLoader(LOADER_ID_GET_AUDIO_BOOK, null, this);
                }
            }, 2000);

            mHandler.postDelayed(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this)
                            .initLoader(LOADER_ID_GET_OMIA_ARTICLE, null, this);
                }
            }, 2500);

            // Set as soon as the starts are scheduled, before any loader exists, so onResume will
            // not schedule a second round while these are still pending.
            isLoaderExist = true;
        }
    }

    // 重啟 loader
    private void restartLoader() {
        // Same staggering as initLoader, but restartLoader drops any earlier loader and its data
        // so fresh queries run. Every event-driven reload in this class comes through here.
        if (mHandler != null) {
            mHandler.postDelayed(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this)
                            .restartLoader(LOADER_ID_GET_BOOK, null, this);
                }
            }, 1500);

            mHandler.postDelayed(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this)
                            .restartLoader(LOADER_ID_GET_AUDIO_BOOK, null, this);
                }
            }, 2000);

            mHandler.postDelayed(() -> {
                if (isAdded()) {
                    LoaderManager.getInstance(this)
                            .restartLoader(LOADER_ID_GET_OMIA_ARTICLE, null, this);
                }
            }, 2500);

            isLoaderExist = true;
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, @Nullable Bundle args) {
        Loader<Cursor> mLoader = null;

        // Any other id leaves mLoader null. The book loader uses the userId captured in init plus
        // the fixed arguments shown, while the audio and article loaders read the current user
        // again.
        switch (loaderId) {
            case LOADER_ID_GET_BOOK:
                // A stored personal preference that is passed straight through to the book loader.
                boolean isLastLocalUnDownload = PersonalLogic.getInstance().getLastLocalUnDownload();
                mLoader = BookShelfLogic.getInstance().getTrackBookLoader(
                        userId,
                        isLastLocalUnDownload,
                        "-1",
                        packageId,
                        "0");
                break;
            case LOADER_ID_GET_AUDIO_BOOK:      // 有聲書本
                mLoader = BookShelfLogic.getInstance().getAudioBookListLoader(
                        SystemManager.getInstance().getCurrentUser(), packageId);
                break;
            case LOADER_ID_GET_OMIA_ARTICLE:    // 新興文章
                mLoader = BookShelfLogic.getInstance().getOMIAEventArticleByLoader(
                        SystemManager.getInstance().getCurrentUser(),
                        "omia01",
                        true);
                break;
        }
        return mLoader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // Only the loader id and the cursor are handed over; all cursor reading and list merging
        // happens on the executor thread, off the main thread.
        executor.submit(() -> updateUIByCursor(loader.getId(), cursor));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // A reset of any one of the three loaders clears the whole adapter, not only that type's
        // rows, so the strip stays empty until the next updateUIByCursor.
        switch (loader.getId()) {
            case LOADER_ID_GET_BOOK:         // 一般書籍
            case LOADER_ID_GET_AUDIO_BOOK:   // 有聲書本
            case LOADER_ID_GET_OMIA_ARTICLE: // 新興文章
                if (recyclerView != null && cursorAdapter != null) {
                    cursorAdapter.swapCursor(null);
                }
                break;
        }
    }

    /**
     * Synchronized and run on the single executor thread, so the shared lists are never changed by
     * two calls at once. For the given type it reads up to 30 follow records into a
     * key-to-createDate map, drops that type's old entries from the merged list, then walks the
     * loader cursor and keeps only rows whose key is in the map. Finally it sorts the merged list,
     * copies at most 30 rows into a new cursor and posts the swap to the main thread.
     */
    private synchronized void updateUIByCursor(int loaderId, Cursor cursor) {
        // Only the article branch uses this, as the categoryId of each article entry.
        ShePair defaultPackage = BookShelfLogic.getInstance().getDefaultPackage();

        switch (loaderId) {
            case LOADER_ID_GET_BOOK: // 一般書籍
                // A null or closed cursor skips this type completely, so the earlier book entries
                // stay in mSubscriptionList.
                if (cursor == null || cursor.isClosed()) break;

                mSubscriptionBookList.clear();

                HashMap<String, Integer> isbnIdKeyMap = new HashMap<>();
                // The type argument ("0" here, "1" and "2" in the other branches) matches the
                // Followed type that the branch creates.
                Cursor cursorOrderBook = BookDBManager.getInst().getOrderBookByType(userId, "0");

                if (cursorOrderBook != null && cursorOrderBook.getCount() > 0 && cursorOrderBook.moveToFirst()) {
                    int columnIndexByISBN = cursorOrderBook.getColumnIndexOrThrow("bookISBN");
                    int indexByCreateDate = cursorOrderBook.getColumnIndexOrThrow("createDate");

                    int countIndex = 0;
                    do {
                        String value = cursorOrderBook.getString(columnIndexByISBN);
                        int createDate = cursorOrderBook.getInt(indexByCreateDate);

                        // A repeated ISBN overwrites its earlier createDate, but still counts
                        // toward the 30-record limit.
                        isbnIdKeyMap.put(value, createDate);

                        // The pre-increment breaks right after the 30th record, so at most
                        // DATA_MAX_NUMBER follow records are read.
                        if (++countIndex == DATA_MAX_NUMBER) {
                            break;
                        }

                    } while (cursorOrderBook.moveToNext());
                }
                if (cursorOrderBook != null) cursorOrderBook.close();

                // Matching entries are gathered first and removed in a second pass, because
                // removing from mSubscriptionList while iterating it with for-each would throw
                // ConcurrentModificationException.
                ArrayList<Followed> subscriptionToRemove = new ArrayList<>();

                for (Followed isbn : mSubscriptionList) {
                    if (isbn.type == 0) {
                        subscriptionToRemove.add(isbn);
                    }
                }

                for (Followed isbn : subscriptionToRemove) {
                    mSubscriptionList.remove(isbn);
                }

                // When the loader cursor is empty, the book entries removed above are not re-added
                // and bookCounts keeps its old value.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    // Stops once every followed ISBN has been matched or the loader cursor runs
                    // out. With map {A, B} and cursor rows A, C, B, it adds A, skips C, adds B,
                    // and the empty map ends the loop.
                    while (isbnIdKeyMap.size() != 0) {
                        String key = cursor.getString(cursor.getColumnIndexOrThrow("ISBNId"));
                        Integer createDate = isbnIdKeyMap.get(key);

                        if (createDate != null) {
                            // Removing the key means each followed ISBN yields at most one entry,
                            // even if the loader returns that ISBN twice.
                            isbnIdKeyMap.remove(key);
                            // isFollow is "1" because every entry comes from a follow record. The
                            // follow record's createDate, not anything from the loader, becomes
                            // the sort key.
                            mSubscriptionBookList.add(
                                    new Followed(0,
                                            key,
                                            cursor.getString(cursor.getColumnIndexOrThrow("bookCoverLargeURL")),
                                            cursor.getString(cursor.getColumnIndexOrThrow("categoryId")),
                                            cursor.getString(cursor.getColumnIndexOrThrow("bookId")),
                                            "", "", "", "", "",
                                            "1",
                                            createDate,
                                            cursor.getString(cursor.getColumnIndexOrThrow("format")),
                                            cursor.getString(cursor.getColumnIndexOrThrow("publishTime"))));
                        }

                        if (!cursor.moveToNext()) break;
                    }

                    // The number of followed books actually found in the loader cursor, which can
                    // be less than the number of follow records.
                    bookCounts = mSubscriptionBookList.size();

                    mSubscriptionList.addAll(mSubscriptionBookList);
                }

                break;
            case LOADER_ID_GET_AUDIO_BOOK: // 有聲書本
                if (cursor == null || cursor.isClosed()) break;

                mSubscriptionAudioBookList.clear();

                HashMap<String, Integer> subscribeIdKeyMap = new HashMap<>();
                Cursor cursorMyProduct = BookDBManager.getInst().getOrderBookByType(userId, "1");

                // moveToFirst returns false on an empty cursor, so no separate count check is
                // needed here.
                if (cursorMyProduct != null && cursorMyProduct.moveToFirst()) {
                    //候選產品發問雲端套餐判斷
                    String packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
                    // The package id is read again inside this branch instead of using the field
                    // captured in init.
                    int indexByCreateDate = cursorMyProduct.getColumnIndexOrThrow("createDate");

                    int countIndex = 0;
                    do {
                        // Keys are only collected when the selected package id contains
                        // "PKG_10001". For any other package the map stays empty, the while loop
                        // below never runs and no audio entries are added.
                        if (packageId.contains("PKG_10001")) {
                            String key = cursorMyProduct.getString(cursorMyProduct.getColumnIndexOrThrow("uniqueId"));
                            int createDate = cursorMyProduct.getInt(indexByCreateDate);
                            subscribeIdKeyMap.put(key, createDate);

                            // countIndex only advances inside the if, so the limit applies to
                            // collected records.
                            if (++countIndex == DATA_MAX_NUMBER) {
                                break;
                            }
                        }
                    } while (cursorMyProduct.moveToNext());
                }
                if (cursorMyProduct != null) cursorMyProduct.close();

                ArrayList<Followed> followToRemove = new ArrayList<>();

                // The same two-pass removal as the book branch, this time for type 1.
                for (Followed uniqueId : mSubscriptionList){
                    if (uniqueId.type == 1) {
                        followToRemove.add(uniqueId);
                    }
                }

                for (Followed uniqueId : followToRemove){
                    mSubscriptionList.remove(uniqueId);
                }

                // 有聲書
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    while (subscribeIdKeyMap.size() != 0) {
                        // Audio rows are matched on the loader's "uniqueId2" column against the
                        // follow record's "uniqueId".
                        String key = cursor.getString(cursor.getColumnIndexOrThrow("uniqueId2"));
                        Integer createDate = subscribeIdKeyMap.get(key);

                        if (createDate != null) {
                            subscribeIdKeyMap.remove(key);
                            // product_id fills both bookId and productId. format is "0" and
                            // publishTime is empty for audio entries.
                            mSubscriptionAudioBookList.add(
                                    new Followed(1,
                                            key,
                                            cursor.getString(cursor.getColumnIndexOrThrow("cover_path")),
                                            cursor.getString(cursor.getColumnIndexOrThrow("ori_categoryId")),
                                            cursor.getString(cursor.getColumnIndexOrThrow("product_id")),
                                            cursor.getString(cursor.getColumnIndexOrThrow("product_id")),
                                            "", "", "", "", "1",
                                            createDate,
                                            "0", ""));
                        }

                        if (!cursor.moveToNext()) break;
                    }

                    // Updated only when the audio cursor has rows, as with bookCounts.
                    audioCounts = mSubscriptionAudioBookList.size();

                    mSubscriptionList.addAll(mSubscriptionAudioBookList);
                }

                break;
            case LOADER_ID_GET_OMIA_ARTICLE: // 新興文章
                if (cursor == null || cursor.isClosed()) break;

                mSubscriptionOmiaArticleList.clear();

                HashMap<String, Integer> sIdKeyMap = new HashMap<>();
                // Follow records of type "2" are the followed articles.
                Cursor cursorSubscriptOMIAArticle = BookDBManager.getInst().getOrderBookByType(userId, "2");

                if (cursorSubscriptOMIAArticle != null && cursorSubscriptOMIAArticle.moveToFirst()) {
                    //候選產品發問雲端套餐判斷
                    String pkgId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
                    int indexCreateDate = cursorSubscriptOMIAArticle.getColumnIndexOrThrow("createDate");

                    int countIndex = 0;

                    do {
                        // The same package gate as the audio branch: without "PKG_10001" in the
                        // selected package id, no article entries are built.
                        if (pkgId.contains("PKG_10001")) {
                            String key = cursorSubscriptOMIAArticle.getString(cursorSubscriptOMIAArticle.getColumnIndexOrThrow("uniqueId"));
                            int createDate = cursorSubscriptOMIAArticle.getInt(indexCreateDate);
                            sIdKeyMap.put(key, createDate);

                            if (++countIndex == DATA_MAX_NUMBER) {
                                break;
                            }
                        }
                    } while (cursorSubscriptOMIAArticle.moveToNext());
                }
                if (cursorSubscriptOMIAArticle != null) cursorSubscriptOMIAArticle.close();

                ArrayList<Followed> artToRemove = new ArrayList<>();

                for (Followed uniqueId : mSubscriptionList){
                    if (uniqueId.type == 2) {
                        artToRemove.add(uniqueId);
                    }
                }

                for (Followed uniqueId : artToRemove){
                    mSubscriptionList.remove(uniqueId);
                }

                // 新興文章
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    while (sIdKeyMap.size() != 0) {
                        // Articles are matched on "uniqueId" in both the follow record and the
                        // loader cursor.
                        String key = cursor.getString(cursor.getColumnIndexOrThrow("uniqueId"));
                        Integer createDate = sIdKeyMap.get(key);

                        if (createDate != null) {
                            sIdKeyMap.remove(key);
                            // The category comes from the default package rather than the cursor.
                            // The two title columns become the main and sub labels shown on the
                            // card.
                            mSubscriptionOmiaArticleList.add(
                                    new Followed(2,
                                            key,
                                            cursor.getString(cursor.getColumnIndexOrThrow("image_url")),
                                            defaultPackage.first,
                                            cursor.getString(cursor.getColumnIndexOrThrow("book_id")),
                                            cursor.getString(cursor.getColumnIndexOrThrow("book_id")),
                                            cursor.getString(cursor.getColumnIndexOrThrow("article_id")),
                                            cursor.getString(cursor.getColumnIndexOrThrow("url")),
                                            cursor.getString(cursor.getColumnIndexOrThrow("project_and_article_title")),
                                            cursor.getString(cursor.getColumnIndexOrThrow("author_name_and_title")),
                                            "1",
                                            createDate,
                                            "0", ""));
                        }

                        if (!cursor.moveToNext()) break;
                    }

                    blogCounts = mSubscriptionOmiaArticleList.size();

                    mSubscriptionList.addAll(mSubscriptionOmiaArticleList);
                }

                break;
        }

        // The per-type lists are only cleared when their own cursor is usable, so the merged list
        // is emptied here only when every type's latest result is empty.
        if (mSubscriptionBookList.size() == 0 &&
                mSubscriptionAudioBookList.size() == 0 &&
                mSubscriptionOmiaArticleList.size() == 0 ){
            mSubscriptionList.clear();
        }

        // A new cursor is built on every call, even when nothing changed, so the adapter always
        // receives a fresh object.
        mSubscriptionCursor = new MatrixCursor(SUBSCRIPTION_COLUMN);

        if (mSubscriptionList.size() > 0) {

            // Newest first: for createDate 20 and 10, o2 - o1 gives 10 for the pair (10, 20), so
            // the item with 20 moves ahead.
            Collections.sort(mSubscriptionList, (o1, o2) -> o2.createDate - o1.createDate);

            // counter becomes the "_id" column, numbering the rows 0, 1, 2 in sorted order.
            int counter = 0;
            int addTimes = 0;

            Iterator<Followed> iterator = mSubscriptionList.iterator();

            while (iterator.hasNext()){

                Followed item = iterator.next();

                // The value order must match SUBSCRIPTION_COLUMN exactly, because
                // MatrixCursor.addRow maps values by position.
                mSubscriptionCursor.addRow(new Object[]{
                        counter ++,
                        item.type,
                        item.uniqueId,
                        item.coverUrl,
                        item.categoryId,
                        item.bookId,
                        item.productId,
                        item.articleId,
                        item.articleUrl,
                        item.mainLabel,
                        item.subLabel,
                        item.isFollow,
                        item.createDate,
                        item.format,
                        item.publishTime
                });

                // Caps the strip at 30 rows across all types. With 25 books and 10 audio items,
                // only the 30 newest by createDate are shown.
                if (++addTimes == DATA_MAX_NUMBER) {
                    break;
                }
            }
        }

        // View changes must happen on the main thread. Both branches swap the cursor and post
        // NotifyModuleVisibilityChangeEvent; they differ only in whether the container is shown or
        // hidden.
        mHandler.post(() -> {
            // The module is shown only when the new cursor has at least one row.
            if (recyclerView != null && mSubscriptionCursor != null && mSubscriptionCursor.getCount() > 0) {
                cursorAdapter.swapCursor(mSubscriptionCursor);

                mainContainer.setVisibility(View.VISIBLE);
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
            } else {
                cursorAdapter.swapCursor(mSubscriptionCursor);

                mainContainer.setVisibility(View.GONE);
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
            }
        });

    }

    /**
     * Only txMore is wired to this listener, through setupListener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txMore:
                HBApplication appContext = HBApplication.getInstance();
                MainActivityV5 activity = appContext.getMainActivity();

                // Does nothing while a book tap's ISBN request still holds the main-page lock.
                if (activity.isMainPageAPIUnLock()) {
                    // For packages starting with "PKG_10001", all three loaders must have
                    // delivered data at least once. The event then carries one flag per section
                    // telling whether it has items.
                    if ((packageId.startsWith("PKG_10001")) &&
                            (bookCounts != -1) &&
                            (audioCounts != -1) &&
                            (blogCounts != -1)) {

                        BookLogManager.getInstance().saveLogNewHomeClickEvent("我的關注", "看更多", "");

                        ShePair userLastSelectedPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                        HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) +
                                        "_" + userLastSelectedPkg.first + "_" + getString(R.string.mainpage_module_header_more),
                                getString(R.string.action_open), getString(R.string.mainpage_module_followed),  "");

                        BusProvider.getInstance().post(new NotifyShowFollowedEvent(
                                bookCounts > 0,
                                audioCounts > 0,
                                blogCounts > 0));

                    } else {
                        // For other packages only the book count has to be known, and the audio
                        // and article sections are always flagged empty.
                        if (!(packageId.startsWith("PKG_10001")) && (bookCounts != -1)) {

                            BookLogManager.getInstance().saveLogNewHomeClickEvent("我的關注", "看更多", "");

                            ShePair userLastSelectedPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
                            HBApplication.setFirebaseLogEvent(getString(R.string.category_booklist) +
                                            "_" + userLastSelectedPkg.first + "_" + getString(R.string.mainpage_module_header_more),
                                    getString(R.string.action_open), getString(R.string.mainpage_module_followed),  "");

                            BusProvider.getInstance().post(new NotifyShowFollowedEvent(
                                    bookCounts > 0,
                                    false,
                                    false));
                        }
                    }
                }
                break;
        }
    }

    /**
     * The "more" listener is attached here and detached in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        setupListener(true);
    }

    /**
     * Reloads only when onPause's delayed teardown, the cancel event or removeAllCallbacks has
     * cleared isLoaderExist.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!isLoaderExist){
            restartLoader();
        }
    }

    /**
     * Teardown waits 1.5 s and only runs if the fragment is still added but not resumed, so a
     * short pause (a dialog, for example) keeps the loaders alive. Going through postInHandler
     * lets removeHandlerCallbacks cancel the teardown.
     */
    @Override
    public void onPause() {
        super.onPause();

        postInHandler(() -> {
            if (isAdded() && !isResumed() && isLoaderExist){
                isLoaderExist = false;

                destroyLoader(LOADER_ID_GET_BOOK);
                destroyLoader(LOADER_ID_GET_AUDIO_BOOK);
                destroyLoader(LOADER_ID_GET_OMIA_ARTICLE);
            }
        }, 1500);
    }

    @Override
    public void onStop() {
        super.onStop();
        setupListener(false);
    }

    /**
     * A successful unfollow sent from another screen reloads this module. Requests tagged with TAG
     * came from this fragment and are skipped.
     */
    @Subscribe
    public void onNotifyRequestEventDeleteOrderBookNotification(RequestEventDeleteOrderBookNotification event) {

        if (event.type == RequestEventDeleteOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!event.getFromWhere().equalsIgnoreCase(TAG)) {    //非本頁發出的請求才重新載入清單
                    restartLoader();
                }
            });
        }
    }

    /**
     * The same rule for a successful follow sent from another screen.
     */
    @Subscribe
    public void onNotifyRequestEventOrderBookNotification(RequestEventOrderBookNotification event) {
        if (event.type == RequestEventOrderBookNotification.EventType.SUCCESS) {
            postInHandler(() -> {
                if (!event.getFromWhere().equalsIgnoreCase(TAG)) {    //非本頁發出的請求才重新載入清單
                    restartLoader();
                }
            });
        }
    }

    /**
     * Any favorite event reloads, whatever its result.
     */
    @Subscribe
    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
        postInHandler(this::restartLoader);
    }

    /**
     * Does not reload this module; it only calls isNewHomeVisibled on the host activity, which
     * must be a MainActivityV5.
     */
    @Subscribe
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        if (getActivity() != null) {
            ((MainActivityV5) getActivity()).isNewHomeVisibled();
        }

    }

    /**
     * A detached fragment ignores the event.
     */
    @Subscribe
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        if (!isDetached()){
            postInHandler(this::restartLoader);
        }
    }

    /**
     * Rejects a tap within 500 ms of the last accepted one, using elapsedRealtime so clock changes
     * do not matter. For taps at 1000, 1300 and 1600 ms, 1300 is rejected and 1600 is accepted
     * (600 ms after 1000). startTime moves forward even when the main page is locked, so that tap
     * also uses up the window.
     */
    private boolean allowClick() {
        long now = SystemClock.elapsedRealtime();
        HBApplication appContext = HBApplication.getInstance();
        MainActivityV5 activity = appContext.getMainActivity();
        boolean isMainPageAPIUnLock = activity.isMainPageAPIUnLock();
        if (((now - startTime) < PREVENT_DUPLICATE_CLICK_TIME)) {
            return false;
        }
        startTime = now;
        return isMainPageAPIUnLock;
    }

    /**
     * Opens the book in two steps: request fresh data by ISBN, then let MyHandler poll until the
     * request's reply unlocks the main page.
     */
    @Override
    public void onClickBook(String categoryId, String bookId, AdapterExtraData data) {
        if(!allowClick()) return;


        HBApplication appContext = HBApplication.getInstance();
        MainActivityV5 activity = appContext.getMainActivity();
        // The lock is taken before the request. onGetBookListDone releases it when the reply
        // carries this fragment's view id, and MyHandler forces it open after 5 s.
        activity.setMainPageAPILock();

        // 以ISBN取得書籍資料
        SyncDataLogic.getInstance().getBookListByISBNV5(packageId, data.isbn, randomViewIDForISBN + "");

        // All AdapterExtraData fields go into the bundle because MyHandler rebuilds the data from
        // it. "time" is wall-clock time and starts the 5-second timeout.
        Message message = new Message();
        message.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
        Bundle bundle = new Bundle();
        bundle.putLong("time", System.currentTimeMillis());
        bundle.putString("categoryId", categoryId);
        bundle.putString("bookId", bookId);
        bundle.putString("isbn", data.isbn);
        bundle.putBoolean("is18X", data.is18X);
        bundle.putBoolean("isMultipleBook", data.isMultipleBook);
        bundle.putBoolean("isGeneralBook", data.isGeneralBook);
        bundle.putBoolean("isSeriesBook", data.isSeriesBook);
        message.setData(bundle);
        // The first lock check runs 100 ms after the tap.
        mHandler.sendMessageDelayed(message, 100);
    }

    /**
     * The parameters share their names with the pending fields; the this. assignments below store
     * them. If the audio category already has local rows, the album opens at once. Otherwise the
     * list is requested and onGetListDataDone opens the album when the matching reply arrives.
     */
    @Override
    public void onClickAudio(String categoryIdSaved, String productIdSaved) {

        if(!allowClick()) return;

        BookLogManager.getInstance().saveLogNewHomeClickEvent("我的關注", "audio", productIdSaved);

        ga_label = getString(R.string.label_audio_info) + "_" + productIdSaved;
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

        String userID = SystemManager.getInstance().getCurrentUser();
        ShePair packageID = BookShelfLogic.getInstance().getDefaultPackage();
        // The local count is taken for the default package, while openAudioBook passes the
        // packageId field.
        int dbCount = SyncDataLogic.getInstance().getAudioCategoryDataCount(userID, packageID.first, categoryIdSaved);

        if (dbCount > 0) {

            openAudioBook(categoryIdSaved, productIdSaved);

        } else {

            this.categoryIdSaved = categoryIdSaved;
            this.productIdSaved = productIdSaved;

            ShePair systemManager = BookShelfLogic.getInstance().getDefaultPackage();
            SyncDataLogic.getInstance().getAudioBookListV5(categoryIdSaved, systemManager.first, false);

            // Shown only on the path where data still has to be fetched.
            Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Family accounts must pass checkFamilyAvailable. After logging the tap and opening the
     * reader, a download log is sent when a bookId is given.
     */
    @Override
    public void onClickOMIA(String uniqueId, String url, String bookId) {

        if(!allowClick()) return;

        String member = SystemManager.getInstance().getCurrentUser();

        if (UserPreferencesManager.getInstance().getIsFamily(member)) {        //家庭版無法開啟 "新興閱讀
            if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                return;
            }
        }

        BookLogManager.getInstance().saveLogNewHomeClickEvent("我的關注", "omia", uniqueId);

        // uniqueId goes into openReader's categoryId parameter.
        openReader(uniqueId, bookId, url, BlogArticleFragment.ArticleIntent.OMIA);

        // 點新興閱讀的UserDownloadLog
        if (bookId != null && bookId.length() > 0) {

            // Looked up with the userId captured in init.
            BookInfo book = BookLogic.getInstance().getBookInfo(userId, bookId);

            // When the book is known locally, its own package id replaces the package list in the
            // download log. A null package id makes sendUserDownloadLog use the list from the
            // database.
            if (book != null) {
                sendUserDownloadLog(bookId, book.getBookPackageId(), true);
            } else {
                if (book == null) {
                    sendUserDownloadLog(bookId, null, true);
                } else {
                    HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                    List<String> bookIds = new ArrayList<>();
                    bookIds.add(bookId);
                    SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", bookIds);
                }
            }
        }


    }

    /**
     * Experience accounts get a toast and nothing else. Without network nothing happens. Only
     * books whose orderType is 1 toggle their follow state; any other result, including an unknown
     * book, opens the book store.
     */
    @Override
    public void onFollowBook(String uniqueId) {

        if(!allowClick()) return;

        if (PersonalLogic.getInstance().isLogin()){
            if (PersonalLogic.getInstance().isExperience()) {                  // 體驗帳號無法使用
                if (getActivity() instanceof MainActivityV5) {
                    String msg = getResources().getString(R.string.experience_toast_no_favorite);
                    ((MainActivityV5) getActivity()).showToast(msg);
                }
                return;
            }
        }

        if(SystemManager.checkNetWorkState(getActivity())){

            // The adapter's uniqueId is used as the bookId for this lookup.
            BookInfo book = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), uniqueId);

            if (book != null && book.getOrderType() == 1) {

                // The current follow state, looked up by ISBN, picks the call: true passes true to
                // buyOrJoinOrSubscribe, false passes false.
                boolean bookOrder = BookLogic.getInstance().checkBooOrder(book.getBook_ISBN());
                UserPreferencesManager.MissionToken authToken = UserPreferencesManager.getInstance()
                        .getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                // Without a stored auth token no request is sent and nothing is shown.
                if (authToken != null) {
                    String member = SystemManager.getInstance().getCurrentUser();
                    OrderBookNotificationParam param = new OrderBookNotificationParam(authToken.getX_CSRF_TOKEN(),
                            authToken.getX_AUTH_TOKEN(), "2", book.getBook_ISBN(), uniqueId,
                            book.getBookPackageId(), member, book.getBook_name());
                    param.setFromWhere(TAG);      //用來辨認哪裡發出的Request執行的取消訂閱
                    if (bookOrder) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                                param,
                                false,
                                true,
                                book.getOrderType(),
                                new BookLogic.BookNotifyTicketListener() {
                                    @Override
                                    public void onReceivedTicket(long ticket) {
                                        deleteTicket = ticket;
                                    }
                                });
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                                param,
                                false,
                                false,
                                book.getOrderType(),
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
     * Builds the audio follow key by joining member id, package id and product id, for example
     * "m1" + "p2" + "x3" gives "m1p2x3". checkBooOrder with type "1" looks that key up to decide
     * which call to make.
     */
    @Override
    public void onFollowAudio(String categoryId, String productId, String packageId, String productName) {

        if(!allowClick()) return;

        // 產生 UniqueId
        String memberId = SystemManager.getInstance().getCurrentUser();
        String uniqueId = memberId + packageId + productId;

        boolean isOrdered = BookLogic.getInstance().checkBooOrder("1", uniqueId);
        UserPreferencesManager.MissionToken authToken = UserPreferencesManager.getInstance()
                .getMissionAuthToken(SystemManager.getInstance().getCurrentUser());

        if (authToken != null) {

            OrderBookNotificationParam param = new OrderBookNotificationParam(authToken.getX_CSRF_TOKEN(),
                    authToken.getX_AUTH_TOKEN(), "1", uniqueId,
                    productId, packageId, memberId, productName);
            param.setFromWhere(TAG);    //用來辨認哪裡發出的Request執行的取消訂閱
            if (isOrdered) {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                        param,
                        false,
                        true,
                        0,
                        new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                deleteTicket = ticket;
                            }
                        });
            } else {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                        param,
                        false,
                        false,
                        0,
                        new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                orderTicket = ticket;
                            }
                        });
            }
        }
    }

    /**
     * The follow key here is bookId followed by uniqueId; the variable memberId holds that joined
     * key, not a member id. The request uses type "2", the default package and an empty name.
     */
    @Override
    public void onFollowOMIA(String uniqueId, String bookId) {

        if(!allowClick()) return;

        // 產生 UniqueId
        String memberId = bookId + uniqueId;

        boolean isOrdered = BookLogic.getInstance().checkBooOrder("2", memberId);
        UserPreferencesManager.MissionToken authToken = UserPreferencesManager.getInstance()
                .getMissionAuthToken(SystemManager.getInstance().getCurrentUser());

        if (authToken != null) {

            String member = SystemManager.getInstance().getCurrentUser();
            ShePair defaultPackage = BookShelfLogic.getInstance().getDefaultPackage();
            OrderBookNotificationParam param = new OrderBookNotificationParam(authToken.getX_CSRF_TOKEN(),
                    authToken.getX_AUTH_TOKEN(), "2", memberId,
                    bookId, defaultPackage.first, member, "");
            param.setFromWhere(TAG);    //用來辨認哪裡發出的Request執行的取消訂閱
            if (isOrdered) {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                        param,
                        false,
                        true,
                        0,
                        new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                deleteTicket = ticket;
                            }
                        });
            } else {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),
                        param,
                        false,
                        false,
                        0,
                        new BookLogic.BookNotifyTicketListener() {
                            @Override
                            public void onReceivedTicket(long ticket) {
                                orderTicket = ticket;
                            }
                        });
            }
        }

    }

    /**
     * Replaces whatever is in main_full_layout and adds the change to the back stack, so Back
     * returns to the home page. getActivity() must be non-null at this point.
     */
    private void openAudioBook(String categoryId, String productId) {

        AudioAlbumFragment fragment = new AudioAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PackageId", packageId);
        bundle.putString("Category", categoryId);
        bundle.putString("ProductId", productId);
        bundle.putString("ga_category", ga_category);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_full_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // 新興文章
    private void openReader(String categoryId, String bookId, String articleUrl, BlogArticleFragment.ArticleIntent intent) {

        // Without a login only the login dialog appears and no reader opens.
        if (!PersonalLogic.getInstance().isLogin()) {
            BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
            return;
        }

        //若播音器為繼續播放狀態 => 必須切換為暫停
        if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
            // A running audio player gets a pause event before the reader opens.
            NotifyPauseAudioPlayerByReaderEvent event = new NotifyPauseAudioPlayerByReaderEvent();
            BusProvider.getInstance().post(event);
        }

        SyncDataLogic.getInstance().openBlogReader(getActivity(), categoryId, bookId, articleUrl, true, intent, ga_category);

    }

    /**
     * Plain books, and every book in a trial package, go through openBookOrInfo. Series or
     * multi-volume books in other packages open SeriesBookInfoActivityV5 instead.
     */
    private void showBookInfoPage(String bookId, String categoryId, AdapterExtraData data , String category) {

        boolean isSeries = data.isSeriesBook;                       //系列書
        boolean is_18X = data.is18X;
        boolean isMultiple = data.isMultipleBook;                   //多集書

        // && binds tighter than ||, so this reads (!isSeries && !isMultiple) || trial. A series
        // book in a trial package therefore still takes this branch.
        if (!isSeries && !isMultiple || BookShelfLogic.isTrialPkg(packageId)) {     //試閱套餐不開系列書

            // Buy packages map to Buy, and every other package, fiction included, maps to Cloud.
            BookLogic.BookSelfType bookSelf = BookLogic.BookSelfType.Cloud;
            if (BookShelfLogic.isBuyPkg(packageId)) {
                bookSelf = BookLogic.BookSelfType.Buy;
            } else {
                if (BookShelfLogic.isFictionPkg(packageId)) {
                    bookSelf = BookLogic.BookSelfType.Cloud;
                } else {
                    bookSelf = BookLogic.BookSelfType.Cloud;
                }
            }

            BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction, getActivity(),
                    bookSelf, isMultiple, packageId, categoryId, category);
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType",
                    SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", data.isbn);
            // Subscription categories are replaced by "-1" before being sent to the series page.
            bundle.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId)
                    ? "-1" : categoryId);
            bundle.putString("pkgId",packageId);
            bundle.putBoolean("is_18X", is_18X);
            bundle.putString("BookSelfType", BookShelfLogic.isBuyPkg(packageId) ? BookLogic.BookSelfType.Buy.toString() :
                    BookLogic.BookSelfType.Cloud.toString());
            bundle.putString("ga_tag_category", category);
            bundle.putString("bookId", bookId);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
            this.requireActivity().startActivity(intent);
        }
    }

    /**
     * 送出一筆 UserDownloadLog 紀錄
     * @param bookId 書籍ID
     * @param isArticle 是否為新興閱讀檔案
     */
    private void sendUserDownloadLog(String bookId, String pkgId, boolean isArticle) {

        // Nothing is logged for a user who is not logged in.
        if (!PersonalLogic.getInstance().isLogin()) {
            return;
        }
        String member = SystemManager.getInstance().getCurrentUser();
        String sessionID = UserPreferencesManager.getInstance().getSessionId();

        //拿到目前本書籍存在的套餐ID
        String pkgIds = "";
        // Joins the book's non-empty package ids into a query fragment: rows "A", "" and "B" give
        // "&pkgid=A,B". If every id is empty, the result is "&pkgid=". With no rows it stays "".
        Cursor bookCursor = BookDBManager.getInst().getBookAllPackageIdNotFilter(member, bookId);
        if (bookCursor != null) {
            if (bookCursor.getCount() > 0) {
                bookCursor.moveToFirst();
                pkgIds = "&pkgid=";
                for (int i = 0; i < bookCursor.getCount(); i++) {
                    String targetID = bookCursor.getString(bookCursor.getColumnIndexOrThrow("packageId"));
                    if (targetID != null && !"".equals(targetID)) {
                        pkgIds += (pkgIds.endsWith("=") ? "" : ",") + targetID;
                    }
                    bookCursor.moveToNext();
                }
            }
            bookCursor.close();
        }

        // An explicit pkgId replaces the whole list built above.
        if (pkgId != null && pkgId.length() > 0) {
            pkgIds = "&pkgid=" + pkgId;
        }

        //拿到目前表示自己有購買的套餐ID
        String rentPkgIds = "&rent=" + "free";
        // Without package rows it stays "&rent=free". Otherwise the user's package ids are joined
        // with commas, so rows "A" and "B" give "&rent=A,B".
        Cursor packageCursor = BookDBManager.getInst().getUserAllPackageOnId(member);
        if (packageCursor != null) {
            if (packageCursor.getCount() > 0) {
                packageCursor.moveToFirst();
                rentPkgIds = "&rent=";
                for (int i=0; i<packageCursor.getCount(); i++) {
                    String targetID = packageCursor.getString(packageCursor.getColumnIndexOrThrow("packageId"));
                    if (targetID != null && !"".equals(targetID)) {
                        if (i == packageCursor.getCount() - 1) {
                            rentPkgIds += targetID;
                        } else {
                            rentPkgIds += targetID + ",";
                        }
                    }
                    packageCursor.moveToNext();
                }
            }
            packageCursor.close();
        }

        // 3 marks an article download and 1 everything else.
        int downloadType = isArticle? 3 : 1;

        // Stays "" when the book is not stored locally.
        BookInfo book = BookLogic.getInstance().getBookInfo(member, bookId);
        String category = "";
        if (book != null) {
            category = book.getBook_category();
        }

        UserDownloadLogRequestParam param = new UserDownloadLogRequestParam(member,
                bookId,
                sessionID,
                pkgIds,
                rentPkgIds,
                downloadType,
                category);
        SyncDataLogic.getInstance().sendUserDownloadLogV5(param);
    }

    /**
     * Releases the main-page lock only for replies carrying this fragment's view id, and only
     * while both this fragment and its parent are added. Otherwise the lock stays until
     * MyHandler's 5-second timeout.
     */
    @Subscribe
    public void onGetBookListDone(RequestEventGetBookList event) {

        // 僅處理本頁發出的 RequestEventGetBookList
        if (event.viewId != null && event.viewId.equalsIgnoreCase(randomViewIDForISBN + "")) {
            if (isAdded() && getParentFragment() != null && getParentFragment().isAdded()) {

                HBApplication appContext = HBApplication.getInstance();
                MainActivityV5 activity = appContext.getMainActivity();
                activity.setMainPageAPIUnLock();

            } else {
                return;
            }

        } else {
            return;
        }
    }

    // 取消handleMessage
    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        // Cancels every tracked runnable, including a pending onPause teardown and queued reloads.
        // Passing null means no message types are removed, so pending book-tap checks keep
        // running.
        removeHandlerCallbacks(null);

        if (mHandler != null && isLoaderExist) {
            // Loader destruction is posted to the main thread and clears isLoaderExist, so the
            // next onResume restarts the loaders.
            mHandler.post(() -> {
                destroyLoader(LOADER_ID_GET_BOOK);
                destroyLoader(LOADER_ID_GET_AUDIO_BOOK);
                destroyLoader(LOADER_ID_GET_OMIA_ARTICLE);
                isLoaderExist = false;
            });
        }
    }

    // 點選有聲書 從雲端取得有聲書籍清單 & 有聲書集數資料 時 取得資料
    @Subscribe
    public void onGetListDataDone(RequestEventGetAudioBookList event) {

        // Opens the album only for a successful reply whose categoryIds matches the pending
        // category. Every other outcome just drops the pending ids.
        if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            if (categoryIdSaved.equalsIgnoreCase(event.categoryIds)) {
                postInHandler(() -> {
                    // The pending ids are read and cleared inside the posted runnable, so a later
                    // tap that stores new ids before it runs would be the one opened.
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

    private void postInHandler(@NonNull Runnable runnable) {
        // A delay of 0 means an immediate post.
        postInHandler(runnable, 0);
    }

    /**
     * Each runnable is stored before it is posted so it can be cancelled later. With no handler it
     * is neither stored nor run.
     */
    private void postInHandler(@NonNull Runnable runnable, long delay) {
        if (mHandler != null) {
            runnableQueue.add(runnable);
            if (delay > 0) {
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delay);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
            }
        }
    }

    // 移除handle任務
    private void removeHandlerCallbacks(int... what) {

        // removeCallbacks with a null token removes every pending post of that runnable. The list
        // is then emptied.
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(runnable, null);
                }
            }
            runnableQueue.clear();
        }

        // Called with null in this class, so this part is skipped and only tracked runnables are
        // removed.
        if (what != null && what.length > 0 && mHandler != null) {
            for (int way : what) {
                if (mHandler != null) {
                    mHandler.removeMessages(way);
                }
            }
        }

    }

    // 銷毀loader, handle...
    @Override
    public void removeAllCallbacks() {
        // Destroys the three loaders if they were set up, cancels the tracked runnables, then lets
        // the base class do its own teardown.
        if (isLoaderExist){
            destroyLoader(LOADER_ID_GET_BOOK);
            destroyLoader(LOADER_ID_GET_AUDIO_BOOK);
            destroyLoader(LOADER_ID_GET_OMIA_ARTICLE);

            isLoaderExist = false;
        }

        removeHandlerCallbacks(null);   // 移除所有 handler 中的所有 Runnable 、 Message
        super.removeAllCallbacks();
    }


    /**
     * One row of the merged list. type 0, 1 or 2 marks the item as book, audio or article, as set
     * in updateUIByCursor. The fields are package-private and are read directly there when rows
     * are copied into the cursor.
     */
    public static class Followed {
        int type;
        String uniqueId;
        String coverUrl;
        String categoryId;
        String bookId;
        String productId;
        String articleId;
        String articleUrl;
        String mainLabel;
        String subLabel;
        String isFollow;
        /**
         * Read from the follow record with getInt. It is both the sort key and the value stored in
         * "layer_1_seq".
         */
        int createDate;
        String format;
        String publishTime;

        public Followed(int type, String uniqueId, String coverUrl, String categoryId, String bookId, String productId,
                        String articleId, String articleUrl, String mainLabel, String subLabel, String isFollow,
                        int createDate, String format, String publishTime) {

            this.type = type;
            this.uniqueId = uniqueId;
            this.coverUrl = coverUrl;
            this.categoryId= categoryId;
            this.bookId = bookId;
            this.productId = productId;
            this.articleId = articleId;
            this.articleUrl = articleUrl;
            this.mainLabel = mainLabel;
            this.subLabel = subLabel;
            this.isFollow = isFollow;
            this.createDate = createDate;
            this.format = format;
            this.publishTime = publishTime;
        }

        public int getType() {
            return type;
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getBookId() {
            return bookId;
        }

        public String getProductId() {
            return productId;
        }

        public String getArticleId() {
            return articleId;
        }

        public String getArticleUrl() {
            return articleUrl;
        }

        public String getMainLabel() {
            return mainLabel;
        }

        public String getSubLabel() {
            return subLabel;
        }

        public String getIsFollow() {
            return isFollow;
        }

        public int getCreateDate() {
            return createDate;
        }

        public String getFormat() {
            return format;
        }

        public String getPublishTime() {
            return publishTime;
        }
    }


    /**
     * Static with a weak reference, so messages waiting in the main queue do not keep a removed
     * fragment alive.
     */
    public static class MyHandler extends Handler {

        private WeakReference<ModuleFollowedFragmentV5> fragmentRef;

        public MyHandler(Looper looper, ModuleFollowedFragmentV5 fragment) {
            super(looper);

            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Drives the book-tap poll: each message rebuilds the tap's data from its bundle and
         * either opens the page, re-queues itself, or forces the lock open once the timeout has
         * passed.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Must equal MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY.
                case 4444:
                    long stopTime = System.currentTimeMillis();
                    Bundle bundle = msg.getData();
                    long startTime = bundle.getLong("time");
                    String categoryId = bundle.getString("categoryId");
                    String bookId = bundle.getString("bookId");
                    String isbn = bundle.getString("isbn");
                    boolean is18X = bundle.getBoolean("is18X");
                    boolean isMultipleBook = bundle.getBoolean("isMultipleBook");
                    boolean isGeneralBook = bundle.getBoolean("isGeneralBook");
                    boolean isSeriesBook = bundle.getBoolean("isSeriesBook");
                    AdapterExtraData data = new AdapterExtraData(isbn, is18X, isMultipleBook, isGeneralBook, isSeriesBook);

                    // When the fragment is gone or not added, polling stops and the lock is left
                    // as it is.
                    if (fragmentRef == null || fragmentRef.get() == null || !fragmentRef.get().isAdded()) return;

                    HBApplication appContext = HBApplication.getInstance();
                    MainActivityV5 activity = appContext.getMainActivity();
                    boolean isMainPageAPILock = activity.isMainPageAPILock();

                    // Within 5 s of the tap, an unlocked page opens at once and a locked one leads
                    // to another check 100 ms later, so about 50 checks at most. If the reply
                    // unlocks at about 320 ms, the check near 400 ms opens the page.
                    if (stopTime - startTime < 5 * 1000) {//5秒內
                        if (!isMainPageAPILock) {

                            BookLogManager.getInstance().saveLogNewHomeClickEvent("我的關注", "book", bookId);

                            if (fragmentRef != null && fragmentRef.get() != null) {
                                fragmentRef.get().showBookInfoPage(
                                        bookId, categoryId, data, HBApplication.getAppContext().getString(R.string.mainpage_module_followed));//確定APImainPageAPIUnLock 沒有lock 才進行行為
                            }
                        } else {
                            Message message = new Message();
                            message.what = MSG_WHAT_CHECK_GET_ISBN_BOOKS_READY;
                            bundle = new Bundle();
                            // The original tap time is carried over so the 5-second limit is
                            // measured from the tap, not from the latest check.
                            bundle.putLong("time", startTime);
                            bundle.putString("categoryId", categoryId);
                            bundle.putString("bookId", bookId);
                            bundle.putString("isbn", data.isbn);
                            bundle.putBoolean("is18X", data.is18X);
                            bundle.putBoolean("isMultipleBook", data.isMultipleBook);
                            bundle.putBoolean("isGeneralBook", data.isGeneralBook);
                            bundle.putBoolean("isSeriesBook", data.isSeriesBook);
                            message.setData(bundle);
                            sendMessageDelayed(message, 100);
                        }
                    } else {// 逾時則強制解鎖
                        // Once 5 s have passed, the lock is released by force and the page opens
                        // anyway, with whatever book data is stored.
                        HBApplication hApp = HBApplication.getInstance();
                        MainActivityV5 mainActivity = hApp.getMainActivity();
                        mainActivity.setMainPageAPIUnLock();

                        BookLogManager.getInstance().saveLogNewHomeClickEvent("我的關注", "book", bookId);

                        if (fragmentRef != null && fragmentRef.get() != null) {
                            fragmentRef.get().showBookInfoPage(bookId, categoryId, data, HBApplication.getAppContext().getString(R.string.mainpage_module_followed));
                        }
                    }
                    break;
            }
        }
    }
}
