/*
 * Shows a scrollable list of articles for whichever category tab is selected, where the type id
 * "omia01" uses the OMIA loader and cursor layout and every other id uses the blog loader.
 * Selecting a tab saves the id, restarts the matching loader against the local database and asks
 * the server for fresh rows, at most once per three minutes per user (and per type id for blog).
 * Bus events for successful responses restart the loaders. onLoadFinished turns the cursor into
 * Article objects for the adapter. Opening or following an article goes through the reader,
 * download-log and subscription calls, and broadcast receivers match results by ticket.
 */
package com.cyvoria.eReader.fragment.blog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.BlogArticleRecyclerViewAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BlogCategoriesRequestParam;
import com.cyvoria.eReader.data.BlogCategoryDataRequestParam;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetBlogCategoriesRequestV5;
import com.cyvoria.eReader.request.feed.GetBlogCategoryDataRequestV5;
import com.cyvoria.eReader.request.feed.GetOMIAEventArticleRequest;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBlogCategories;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBlogCategoryData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetFavorite;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetOMIAEventArticle;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetSingleBook;
import com.cyvoria.eReader.view.ShelfCategoryListLayoutV5;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import zk.android.networking.Request;

/**
 * Serves as its own loader callback, adapter listener and click listener, so the loaders, the list
 * rows and the overlay buttons all call back into this instance.
 */
public class BlogArticleFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        BlogArticleRecyclerViewAdapter.BlogArticleListener, View.OnClickListener {
    /**
     * Tags each Article with the cursor layout it was built from, and is passed back through
     * onOpenArticle to choose between the blog and OMIA paths.
     */
    public enum ArticleIntent {BLOG, OMIA}

    private final String TAG = BlogArticleFragment.class.getName();

    /**
     * Both loader ids feed the same adapter. onCreateLoader and onLoadFinished switch on them, and
     * any other id gets a null loader.
     */
    private static final int LOADER_ID_GET_BLOG_ARTICLE = 1001;
    private static final int LOADER_ID_GET_OMIA_ARTICLE = 1002;

    protected MainActivityV5 onFragmentAction;
    protected View rootView;
    protected Toast mToast;
    protected RelativeLayout emptyView;
    protected RecyclerView bookListV;
    protected ImageView shelfLoadingView;
    /**
     * Holds the selected category type id. onCreateLoader reads it when a loader is created, so it
     * must be set before a restart runs. Ids containing "-1" are treated as no selection.
     */
    private String mCurrentSelectedArticleType = "-1";
    /**
     * Bound to the main looper, so runnables posted from bus or broadcast callbacks touch views on
     * the UI thread. removeAllCallbacks empties its queue.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared between the tab strip and the activity's category list. It is cleared and refilled in
     * place rather than replaced.
     */
    private final ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<>();
    private ShelfCategoryListLayoutV5 categoryListLayout;
    protected LinearLayoutManager layoutManager;
    /**
     * Scratch fields for the analytics event, overwritten just before each setFirebaseLogEvent
     * call.
     */
    private String ga_category = "";
    private String ga_action = "";
    private String ga_label = "";

    /**
     * Set by the callbacks given to buyOrJoinOrSubscribe. orderReceiver and deleteReceiver drop
     * any broadcast whose ticket differs, and both fields start at 0.
     */
    private long orderTicket;
    private long deleteTicket;
    private RelativeLayout rlCategoryListLayout;
    private ImageView imgCategoryAll;
    private ImageView imgCategoryShadow;
    private ImageView imgScrollUp;
    private ImageView imgScrollDown;

    /**
     * The scroll listener sets the flag only when a drag starts, so scrolls from the buttons,
     * volume keys or listScrollToTop are not snapped unless a drag came first.
     */
    private boolean isUserScrolling = false;
    private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;

    /**
     * Continues the fetch that onOpenArticle starts for a book that is not yet stored locally.
     * After it succeeds, the book info is read again and the download log is sent from here.
     */
    @Subscribe
    public void onRequestEventGetSingleBook(RequestEventGetSingleBook event) {
        if (event.type == RequestEventGetSingleBook.EventType.SUCCESS) {
            // The message must split into exactly three parts on "_", with the book id second. For
            // "a_b_c" the book id is "b", while any other part count ends the handler.
            String[] mParam = event.message.split("_");
            if (mParam.length != 3) {
                return;
            }
            // The tag that onOpenArticle passes to getSingleBookV5 begins with "blogarticle", so
            // single-book results for other screens stop here.
            if (!mParam[0].contains("blogarticle")) {
                return;
            }
            boolean isOmiaArticle = mParam[0].contains("blogarticle&omia");
            String userId = SystemManager.getInstance().getCurrentUser();
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, mParam[1]);
            // The fetch reported success, but the log still needs the package id from local book
            // info. Without it nothing is sent.
            if (bookInfo == null) {
                return;
            }
            sendUserDownloadLog(mParam[1], bookInfo.getBookPackageId(), isOmiaArticle);
        }
    }

    /**
     * Rebuilt on every load. Its emptiness decides whether the scroll buttons and volume keys do
     * anything.
     */
    private ArrayList<Article> mBlogArticleList = new ArrayList<>();
    private BlogArticleRecyclerViewAdapter mAdapter;

    /**
     * Registers the subscription receivers and overlay click listeners, and onStop undoes both.
     * Order or delete results that arrive while the fragment is stopped are therefore not handled.
     */
    @Override
    public void onStart() {
        super.onStart();
        {
            // Each filter matches the action string made from a RequestType constant's name.
            IntentFilter filter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
            CommunicationsManager.getInstance().registerReceiver(deleteReceiver, filter);
        }
        {
            IntentFilter filter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
            CommunicationsManager.getInstance().registerReceiver(orderReceiver, filter);
        }
        // The null checks cover the case where findView has not yet run for this view.
        if (imgCategoryAll != null) {
            imgCategoryAll.setOnClickListener(this);
        }
        if (imgScrollUp != null) {
            imgScrollUp.setOnClickListener(this);
        }
        if (imgScrollDown != null) {
            imgScrollDown.setOnClickListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
        if (imgCategoryAll != null) {
            imgCategoryAll.setOnClickListener(null);
        }
        if (imgScrollUp != null) {
            imgScrollUp.setOnClickListener(null);
        }
        if (imgScrollDown != null) {
            imgScrollDown.setOnClickListener(null);
        }
    }

    /**
     * Unregisters the three receivers that init registers. Their lifetime runs from view setup to
     * destroy, not from start to stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterReceiver();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        BusProvider.getInstance().register(this);
        try {
            onFragmentAction = (MainActivityV5) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnFragmentAction");
        }
    }

    /**
     * Drops the host reference after unregistering from the bus, so onFragmentAction is null from
     * here on.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_blog_article, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();
    }

    /**
     * Caches the child views and starts in the empty state with the loading indicator shown. The
     * list appears only after a load reports rows.
     */
    private void findView() {
        bookListV = rootView.findViewById(R.id.book_listV);
        emptyView = rootView.findViewById(R.id.blog_article_empty_layout);
        shelfLoadingView = rootView.findViewById(R.id.book_shelf_loading);
        rlCategoryListLayout = rootView.findViewById(R.id.rl_category_list_layout);
        imgCategoryAll = rootView.findViewById(R.id.img_category_all);
        imgCategoryShadow = rootView.findViewById(R.id.img_category_shadow);
        imgScrollUp = rootView.findViewById(R.id.imgScrollUp);
        imgScrollDown = rootView.findViewById(R.id.imgScrollDown);

        showEmptyView();
    }

    /**
     * Starts the loader for the saved category so cached rows show at once, then requests fresh
     * data for that category and the category list. After that it wires the adapter, the layout
     * manager, scroll snapping, the receivers and the tab strip.
     */
    private void init() {
        String articleLastSelectedTypeId = UserPreferencesManager.getInstance().getBlogArticleLastSelectedTypeId();
        // contains("-1") means any saved id that includes "-1" skips the initial load. "omia01"
        // picks the OMIA loader and every other id picks the blog loader.
        if (!articleLastSelectedTypeId.contains("-1")) {
            if ("omia01".equals(articleLastSelectedTypeId)) {
                restartArticleLoader(LOADER_ID_GET_OMIA_ARTICLE);
            } else {
                restartArticleLoader(LOADER_ID_GET_BLOG_ARTICLE);
            }
            getBlogCategoryData(articleLastSelectedTypeId);
        }

        String userId = SystemManager.getInstance().getCurrentUser();
        BlogCategoriesRequestParam param = new BlogCategoriesRequestParam(userId);
        // During an app update, or with two or more queued requests, the request bypasses the
        // queue: it is built here, its listener is registered, and executeHttp runs on the
        // AsyncTask thread pool. Otherwise SyncDataLogic sends it. Exceptions on the bypass path
        // are only printed.
        if (SyncDataLogic.getInstance().getAPPUpdateStatus(userId)
                == SyncDataLogic.AppUpdateState.APP_UPDATEING
                || CommunicationLogic.getInstance().getQueueSize()
                >= 2) {
            long requestID = Request.generateRequestId(GetBlogCategoriesRequestV5.class, true);
            GetBlogCategoriesRequestV5 request = new GetBlogCategoriesRequestV5(requestID, param);
            CommunicationLogic.getInstance().RequestSetListener(request);
            AsyncTask.execute(() -> {
                try {
                    request.executeHttp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            SyncDataLogic.getInstance().getBlogCategoriesV5(param);
        }
        // The restart above is delayed 350 ms, so this assignment happens before onCreateLoader
        // reads the field.
        mCurrentSelectedArticleType = UserPreferencesManager.getInstance()
                .getBlogArticleLastSelectedTypeId();
        mAdapter = new BlogArticleRecyclerViewAdapter();
        mAdapter.setBlogArticleListener(this);
        bookListV.setAdapter(mAdapter);
        // Uses the host activity as the context, which onAttach has stored by now.
        layoutManager = new LinearLayoutManager(onFragmentAction);
        bookListV.setLayoutManager(layoutManager);

        bookListV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Recorded so onScrolled can tell a fling, which is SETTLING, from a drag.
                currentScrollState = newState;
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                    isUserScrolling = false;
                    // 停止滑動後對齊目前第一個可見項目
                    recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isUserScrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // RecyclerView.scrollToPosition stops the current scroll before moving. A fling
                // that follows a drag is therefore cut off on its first scroll callback, and the
                // state goes to IDLE, where the branch above snaps again and clears the flag.
                if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // 慣性滑動中直接對齊第一個可見項目
                    recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });

        // Registered once per view setup and released in onDestroy.
        registerReceiver();

        initCategoryList();
    }

    /**
     * Wires the tab listener, then fills the tab strip from the categories already stored locally
     * and highlights the saved selection. Fresh categories from the server replace them later
     * through refreshTabView.
     */
    private void initCategoryList() {
        categoryListLayout = rootView.findViewById(R.id.category_list_layout);
        categoryListLayout.setHasParentContainer(true);
        categoryListLayout.setListener(new ShelfCategoryListLayoutV5.ShelfCategoryListListener() {
            @Override
            public void onTabScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onTabScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The shadow under the tab strip is shown while the strip is dragged or settling
                // and hidden when it goes idle.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        imgCategoryShadow.setVisibility(View.GONE);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        imgCategoryShadow.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Every tap scrolls the list to the top, but only a tab different from the saved one
            // reloads. The preference and the field are updated before the delayed restart,
            // because onCreateLoader reads the field. The 500 ms delay here plus the 350 ms in
            // restartArticleLoader puts the loader restart about 850 ms after the tap.
            @Override
            public void onClickTab(String typeId) {
                listScrollToTop();
                if (!typeId.equals(UserPreferencesManager.getInstance()
                        .getBlogArticleLastSelectedTypeId())) {
                    UserPreferencesManager.getInstance().setBlogCategoryLastSelected(typeId);
                    mCurrentSelectedArticleType = typeId;
                    // Clears any refresh indicator and blanks the list so rows from the previous
                    // category are not shown while the new one loads.
                    stopRefreshing();
                    showEmptyView();
                    bookListV.setVisibility(View.GONE);

                    ga_category = getString(R.string.category_blog_category);
                    ga_action = getString(R.string.action_click);
                    ga_label = typeId;
                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

                    // Posted on mHandler, so removeAllCallbacks cancels a pending category switch.
                    mHandler.postDelayed(() -> {
                        if ("omia01".equals(typeId)) {
                            restartArticleLoader(LOADER_ID_GET_OMIA_ARTICLE);
                        } else {
                            restartArticleLoader(LOADER_ID_GET_BLOG_ARTICLE);
                        }
                        getBlogCategoryData(typeId);
                    }, 500);
                }
            }

            @Override
            public void onViewPagerPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onViewPagerPageSelected(String typeId, String typeName, int position) {

            }

            @Override
            public void onViewPagerPageScrollStateChanged(int state) {

            }
        });
        // Cleared and refilled instead of reassigned, because the same list object is handed to
        // the tab strip.
        mCategoryList.clear();
        mCategoryList.addAll(BookShelfLogic.getInstance().getBlogCategories());
        categoryListLayout.setCategoryListData(mCategoryList,
                UserPreferencesManager.getInstance()
                        .getBlogArticleLastSelectedTypeId());
    }

    /**
     * mCategoryList is updated even when the tab strip does not exist yet, so onClick can still
     * pass a current list to the activity.
     */
    public void refreshTabView(List<BookShelfTabItem> categoryList, String selectedTypeId) {
        mCategoryList.clear();
        mCategoryList.addAll(categoryList);
        if (categoryListLayout != null) {
            categoryListLayout.setCategoryListData(mCategoryList, selectedTypeId);
        }
    }

    /**
     * Waits 350 ms and then checks isAdded, because the fragment may have been removed in the
     * meantime. restartLoader drops any earlier loader with this id and calls onCreateLoader
     * again, which reads mCurrentSelectedArticleType as it stands when the delay ends.
     */
    private void restartArticleLoader(int loaderId) {
        new Handler().postDelayed(() -> {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(loaderId, null, this);
            }
        }, 350);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, @Nullable Bundle args) {
        switch (loaderId) {
            case LOADER_ID_GET_BLOG_ARTICLE:
                return BookShelfLogic.getInstance()
                        .getBlogCategoryDataLoader(SystemManager.getInstance().getCurrentUser(),
                                mCurrentSelectedArticleType);
            case LOADER_ID_GET_OMIA_ARTICLE:
                return BookShelfLogic.getInstance()
                        .getOMIAEventArticleByLoader(SystemManager.getInstance().getCurrentUser(),
                                mCurrentSelectedArticleType, false);
        }
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor cursor) {
        // Every finished load clears the activity's refresh indicator, whether or not rows came
        // back.
        stopRefreshing();

        if (bookListV != null) {
            if (cursor != null && cursor.getCount() > 0) {
                hideEmptyView();
                bookListV.setVisibility(View.VISIBLE);
            } else {
                showEmptyView();
                bookListV.setVisibility(View.GONE);
            }
        }

        mBlogArticleList.clear();

        // An empty cursor fails moveToFirst, so both loops are skipped and the adapter receives an
        // empty list. getColumnIndexOrThrow throws if the query lacks a named column.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            switch (loader.getId()) {
                case LOADER_ID_GET_BLOG_ARTICLE:
                    do {
                        mBlogArticleList.add(new Article(ArticleIntent.BLOG,
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("book_id")),
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("articleId")),
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("post_title")),
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("post_excerpt")),
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("guid")),
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("pic")))
                        );
                    } while (cursor.moveToNext());
                    break;
                case LOADER_ID_GET_OMIA_ARTICLE:
                    // OMIA rows use different column names than blog rows and also carry a
                    // priority column, which the eight-argument constructor parses as an int.
                    do {
                        mBlogArticleList.add(new Article(ArticleIntent.OMIA,
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("book_id")),
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("article_id")),
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("article_title")),
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("project_title")),
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("url")),
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("image_url")),
                                cursor.getString(
                                        cursor.getColumnIndexOrThrow("priority")))
                        );
                    } while (cursor.moveToNext());
                    // sortList empties the list it is given and returns a new one, so the field
                    // must be reassigned to the result.
                    mBlogArticleList = sortList(mBlogArticleList);
                    break;
            }
        }

        // Blog loads clear and refill the same field instance, while OMIA loads replace it with
        // the sorted copy.
        mAdapter.setData(mBlogArticleList);

        // When the inherited isAllCallbackRemoved flag is set, the blog loader is destroyed after
        // this result is delivered.
        if (isAllCallbackRemoved) {
            LoaderManager.getInstance(this).destroyLoader(LOADER_ID_GET_BLOG_ARTICLE);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        mAdapter.setData(new ArrayList<>());
    }

    /**
     * Sorts by ascending priority by taking articles out of the input one at a time: for i
     * starting at 0, the first article with priority i is moved out, and i goes up only when none
     * is left. For priorities [2, 0, 2], the 0 is taken first, i rises to 1 and then 2, and the
     * two 2s follow in input order, giving [0, 2, 2]. The input list ends empty.
     */
    private ArrayList<Article> sortList(ArrayList<Article> mFilterList) {
        ArrayList<Article> mSortList = new ArrayList<>();
        if (mFilterList == null || mFilterList.size() == 0) {
            return mSortList;
        }
        int i = 0;
        while (mFilterList.size() > 0) {
            boolean found = false;
            for (int j = 0; j < mFilterList.size(); j++) {
                if (mFilterList.get(j).priority == i) {
                    mSortList.add(mFilterList.remove(j));
                    found = true;
                    break;
                }
            }
            // 同一優先序可能有多筆，全部取出後才往下一個優先序
            if (!found) {
                i++;
            }
        }

        return mSortList;
    }

    @Override
    public void onOpenArticle(String articleId, String articleUrl, String bookId, ArticleIntent intent) {
        switch (intent) {
            case BLOG:
                mOmiaArticleIntent = false;
                break;
            case OMIA:
                String userId = SystemManager.getInstance().getCurrentUser();
                if (UserPreferencesManager.getInstance().getIsFamily(userId)) {
                    if (!PersonalLogic.getInstance().checkFamilyAvailable(onFragmentAction)) {
                        return;
                    }
                }
                mOmiaArticleIntent = true;
                break;
        }

        // openReader can stop at the login dialog, but the code below still runs.
        // sendUserDownloadLog then returns early for a logged-out user.
        openReader(articleId, bookId, articleUrl, intent);

        if (bookId != null && bookId.length() > 0) {
            String userId = SystemManager.getInstance().getCurrentUser();
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
            if (bookInfo != null) {
                sendUserDownloadLog(bookId, bookInfo.getBookPackageId(), mOmiaArticleIntent);
            } else if (mOmiaArticleIntent) {
                sendUserDownloadLog(bookId, null, true);
            } else {
                // Set on the main activity before the single-book request is made.
                HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                List<String> bookIDs = new ArrayList<>();
                bookIDs.add(bookId);
                // This branch is reached only when mOmiaArticleIntent is false, so the tag is
                // always "blogarticle&blog".
                SyncDataLogic.getInstance().getSingleBookV5("blogarticle" + (mOmiaArticleIntent ? "&omia" : "&blog"), bookIDs);
            }
        }

        // The label is bookId, then "_", then articleId, with a missing part left out. Book "B1"
        // and article "A9" give "B1_A9", and both missing give "_".
        ga_category = getString(R.string.category_blog_category) + "_" + mCurrentSelectedArticleType;
        ga_action = getString(R.string.action_click);
        ga_label = "";
        if (bookId != null && bookId.length() > 0) {
            ga_label += bookId;
        }
        ga_label += "_";
        if (articleId != null && articleId.length() > 0) {
            ga_label += articleId;
        }
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
    }

    @Override
    public void onFollowArticle(String articleId, String articleUrl, String bookId, ArticleIntent intent) {
        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            Activity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }
        String subscriptionBookID = bookId + articleId;
        // Type "2" is the same order type that goes into OrderBookNotificationParam below, so the
        // check and the toggle look at the same kind of subscription.
        boolean isFollow = BookLogic.getInstance().checkBooOrder("2", subscriptionBookID);

        // GA tracking event log
        String action = (isFollow ? "remove_follow_omia" : "add_follow_omia");
        BookLogManager.getInstance().saveLogNewHomeFollowEvent("\u65e5\u5e38\u5b78", action, articleId);

        // 取得AuthToken
        UserPreferencesManager.MissionToken mToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
        if (mToken != null) {
            String userId = SystemManager.getInstance().getCurrentUser();
            // The first value of the default package pair is sent as the package in the
            // subscription request.
            ShePair defaultPackage = BookShelfLogic.getInstance().getDefaultPackage();
            // 組合訂閱參數
            OrderBookNotificationParam mParam = new OrderBookNotificationParam(
                    mToken.getX_CSRF_TOKEN(),
                    mToken.getX_AUTH_TOKEN(),
                    "2",
                    subscriptionBookID,
                    bookId,
                    defaultPackage.first,
                    userId,
                    "");

            // The boolean argument before the 0 picks the removal path. Each callback stores its
            // ticket so the matching receiver reacts only to this request's broadcast.
            if (isFollow) {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), mParam, false,
                        true, 0, ticket -> deleteTicket = ticket);
            } else {
                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), mParam, false,
                        false, 0, ticket -> orderTicket = ticket);
            }
        }
    }

    /**
     * Registers receivers for the recommend-article type and recommend-article results, plus the
     * "action_swipe_refresh_start" action that triggers a manual refresh.
     */
    private void registerReceiver() {
        // 註冊廣播接收器
        {
            IntentFilter iFilter = new IntentFilter(RequestType.GET_RECOMMEND_ARTICLE_TYPE.toString());
            CommunicationsManager.getInstance().registerReceiver(rGetArticleType, iFilter);
        }
        {
            IntentFilter iFilter = new IntentFilter(RequestType.GET_RECOMMEND_ARTICLE.toString());
            CommunicationsManager.getInstance().registerReceiver(rGetSelectionRecommend, iFilter);
        }
        {
            IntentFilter iFilter = new IntentFilter("action_swipe_refresh_start");
            CommunicationsManager.getInstance().registerReceiver(rSwipeRefresh, iFilter);
        }
    }

    private void unRegisterReceiver() {
        // 註銷廣播接收器
        CommunicationsManager.getInstance().unRegisterReceiver(rGetArticleType);
        CommunicationsManager.getInstance().unRegisterReceiver(rGetSelectionRecommend);
        CommunicationsManager.getInstance().unRegisterReceiver(rSwipeRefresh);
    }

    /**
     * Logs each stage of the article-type request. On SUCCEED with any message other than "404",
     * it stores the current time in whole seconds.
     */
    private final BroadcastReceiver rGetArticleType = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            // The extras must hold a GetRecommendArticleTypes value under "event". The cast in the
            // switch depends on that.
            Object eventObj = aIntent.getExtras().getSerializable("event");
            String msgInfo = aIntent.getExtras().getString("message");
            switch ((RequestEvent.GetRecommendArticleTypes) eventObj) {
                case START:
                    LogUtil.v(TAG, "GetRecommendArticleTypes START");
                    break;
                case ERROR:
                    LogUtil.v(TAG, "GetRecommendArticleTypes ERROR: " + msgInfo);
                    break;
                case TIMEOUT:
                    LogUtil.v(TAG, "GetRecommendArticleTypes TIMEOUT");
                    break;
                case END:
                    LogUtil.v(TAG, "GetRecommendArticleTypes END");
                    break;
                case SUCCEED:
                    LogUtil.v(TAG, "GetRecommendArticleTypes SUCCEED");
                    if (!msgInfo.equals("404")) {
                        // Integer division already rounds down before Math.floor, so 12,345,678 ms
                        // becomes 12,345 seconds.
                        long updateTime = (long) Math.floor(System.currentTimeMillis() / 1000);
                        UserPreferencesManager.getInstance().setVipArticleTypeLastUpdateTime(updateTime);
                    }
                    break;
                default:
                    LogUtil.v(TAG, "GetRecommendArticleTypes default");
                    break;
            }
        }
    };

    /**
     * Only ERROR and TIMEOUT clear the refresh indicator here. The other stages only log.
     */
    private final BroadcastReceiver rGetSelectionRecommend = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            Object eventObj = aIntent.getExtras().getSerializable("event");
            String msgInfo = aIntent.getExtras().getString("message");
            switch ((RequestEvent.GetRecommendArticle) eventObj) {
                case START:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE START");
                    break;
                case ERROR:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE ERROR: " + msgInfo);
                    stopRefreshing();
                    break;
                case TIMEOUT:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE TIMEOUT");
                    stopRefreshing();
                    break;
                case END:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE END");
                    break;
                case SUCCEED:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE SUCCEED");
                    break;
                default:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE default");
                    break;
            }
        }
    };

    /**
     * Handles the result of an unfollow. getLong returns 0 when "ticket" is missing, which equals
     * deleteTicket before any unfollow has been sent.
     */
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            Object eventObj = aIntent.getExtras().getSerializable("event");
            long ticket = aIntent.getExtras().getLong("ticket");
            if (deleteTicket != ticket) {
                return;
            }
            switch ((RequestEvent.DeleteOrderBookNotification) eventObj) {
                case SUCCEED: {
                    // Only the OMIA loader is restarted, because following is offered for OMIA
                    // articles.
                    restartArticleLoader(LOADER_ID_GET_OMIA_ARTICLE);
                    Activity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(
                                getResources().getString(R.string.tips_dialog_cancel_subscrption));
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles the result of a follow. It mirrors deleteReceiver but checks orderTicket and shows
     * the subscribed message.
     */
    private final BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            Object eventObj = aIntent.getExtras().getSerializable("event");
            long ticket = aIntent.getExtras().getLong("ticket");
            if (orderTicket != ticket) {
                return;
            }
            switch ((RequestEvent.OrderBookNotification) eventObj) {
                case SUCCEED: {
                    restartArticleLoader(LOADER_ID_GET_OMIA_ARTICLE);
                    Activity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(
                                getResources().getString(R.string.tips_dialog_subscrption));
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

// 取得文章分類Events -----------------------------------------------------------------------------

    @Subscribe
    public void onGetArticleTypeDone(RequestEventGetBlogCategories event) {
        // 取得部落格文章類別回應事件
        if (event.type == RequestEventGetBlogCategories.EventType.SUCCESS) {
            // Runs on the main thread and reads the categories that were just stored. An empty
            // list leaves everything unchanged. The current id is kept when it is found in the
            // list, and otherwise the first category is selected and its loader restarted. For
            // example, a current "-1" with categories [catA, omia01] selects catA and restarts the
            // blog loader.
            mHandler.post(() -> {
                List<BookShelfTabItem> categoryList = BookShelfLogic.getInstance().getBlogCategories();
                if (categoryList.isEmpty()) {
                    return;
                }
                // 目前選取的類別仍存在時保留，否則改選第一個類別
                boolean keepSelected = false;
                for (BookShelfTabItem item : categoryList) {
                    // This is an equality test on the type id.
                    if (!mCurrentSelectedArticleType.equals(item.typeId)) {
                        continue;
                    }
                    // A match on an id containing "-1" is still not kept, so the first category
                    // replaces it.
                    if (!mCurrentSelectedArticleType.contains("-1")) {
                        keepSelected = true;
                    }
                    break;
                }
                if (!keepSelected) {
                    mCurrentSelectedArticleType = categoryList.get(0).getTypeId();
                    if ("omia01".equals(mCurrentSelectedArticleType)) {
                        restartArticleLoader(LOADER_ID_GET_OMIA_ARTICLE);
                    } else {
                        restartArticleLoader(LOADER_ID_GET_BLOG_ARTICLE);
                    }
                }
                // The tabs are refreshed and the choice saved before the data request, so a later
                // response finds the same id in the preference and the field.
                refreshTabView(categoryList, mCurrentSelectedArticleType);
                UserPreferencesManager.getInstance().setBlogCategoryLastSelected(mCurrentSelectedArticleType);
                // 取得文章類別內文
                getBlogCategoryData(mCurrentSelectedArticleType);
            });
        }
    }

// 取得文章內容Events -----------------------------------------------------------------------------

    @Subscribe
    public void onGetBlogArticleDataDone(RequestEventGetBlogCategoryData event) {
        // 取得部落格文章內文回應事件
        if (event.type == RequestEventGetBlogCategoryData.EventType.SUCCESS) {
            // Every successful blog data response restarts the blog loader. onCreateLoader then
            // queries whichever type id is current when the delay ends.
            mHandler.post(() -> restartArticleLoader(LOADER_ID_GET_BLOG_ARTICLE));
        }
    }

    /**
     * Restarts the OMIA loader only when the saved preference, not the field, says "omia01" is
     * selected.
     */
    @Subscribe
    public void onGetOmiaArticleDataDone(RequestEventGetOMIAEventArticle event) {
        // 取得OMIA文章內文回應事件
        if (event.type == RequestEventGetOMIAEventArticle.EventType.SUCCESS) {
            mHandler.post(() -> {
                boolean isOmiaArticle =
                        "omia01".equals(UserPreferencesManager.getInstance().getBlogArticleLastSelectedTypeId());
                if (isOmiaArticle) {
                    restartArticleLoader(LOADER_ID_GET_OMIA_ARTICLE);
                }
            });
        }
    }

    /**
     * A successful favorites response reloads OMIA rows only while "omia01" is the current tab.
     */
    @Subscribe
    public void onNotifyRequestEventGetFavorite(RequestEventGetFavorite event) {
        if (event.type != RequestEventGetFavorite.EventType.SUCCESS) {
            return;
        }
        if (mCurrentSelectedArticleType.equals("omia01")) {
            restartArticleLoader(LOADER_ID_GET_OMIA_ARTICLE);
        }
    }

    /**
     * Moves the tab strip to the category picked in the activity's category list. It applies only
     * to the BLOG type, and an id that matches no tab falls back to position 0. Only the strip
     * position changes here, and loading follows from the strip's own callbacks.
     */
    @Subscribe
    public void onSelectedCategory(SelectedCategoryEvent event) {
        if (event == null) {
            return;
        }
        if (event.category_type == ShelfCategoryListFragment.CATEGORY_TYPE.BLOG) {
            if (categoryListLayout == null) {
                return;
            }
            if (event.categoryId == null) {
                return;
            }

            List<BookShelfTabItem> list = categoryListLayout.getItems();
            int selectedPosition = 0;
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    BookShelfTabItem subItem = list.get(i);
                    if (subItem.typeId.equals(event.categoryId)) {
                        selectedPosition = i;
                        break;
                    }
                }
            }
            categoryListLayout.setTabListPosition(selectedPosition);
        }
    }

    /**
     * Removes all pending handler callbacks.
     */
    @Override
    public void removeAllCallbacks() {
        // Clears everything queued on mHandler, including pending tab switches, view-state posts
        // and refresh-stop posts. restartArticleLoader posts on a separate Handler, so its
        // callbacks are outside this call.
        super.removeAllCallbacks();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Requests fresh rows for a type id, at most once per 180,000 ms. The OMIA timestamp is kept
     * per user, and the blog timestamp per user and type id. It returns true only when the bypass
     * path sends a request. The queued path returns false even when it sends, so rSwipeRefresh
     * then clears the indicator right away.
     */
    private boolean getBlogCategoryData(String typeId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        boolean needRequest = false;
        if (typeId.equals("omia01")) {
            String SessionID = UserPreferencesManager.getInstance().getSessionId();
            boolean isPaid = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
            GetOMIAEventArticleRequestParam param = new GetOMIAEventArticleRequestParam(SessionID, userId, isPaid);
            if (SyncDataLogic.getInstance().getAPPUpdateStatus(userId)
                    == SyncDataLogic.AppUpdateState.APP_UPDATEING
                    || CommunicationLogic.getInstance().getQueueSize()
                    >= 2) {
                long nowTime = System.currentTimeMillis();
                long lastTime = UserPreferencesManager.getInstance().getPrefLastTimeGetOmia(userId);

                // With the last request at 100,000 ms, a call at 250,000 ms (150,000 elapsed) is
                // skipped, and a call at 290,000 ms (190,000 elapsed) is sent. The timestamp is
                // written when the request is sent, not when it succeeds, so a failed request
                // still blocks retries for three minutes.
                if ((nowTime - lastTime) > (1000 * 60 * 3)) {
                    needRequest = true;
                    long requestID = Request.generateRequestId(GetOMIAEventArticleRequest.class, true);
                    GetOMIAEventArticleRequest request = new GetOMIAEventArticleRequest(requestID, param);
                    CommunicationLogic.getInstance().RequestSetListener(request);
                    AsyncTask.execute(() -> {
                        try {
                            request.executeHttp();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    UserPreferencesManager.getInstance().setPrefLastTimeGetOmia(userId, nowTime);
                }
            } else {
                long nowTime = System.currentTimeMillis();
                long lastTime = UserPreferencesManager.getInstance().getPrefLastTimeGetOmia(userId);

                if ((nowTime - lastTime) > (1000 * 60 * 3)) {
                    SyncDataLogic.getInstance().getOMIAEventArticle(param);
                    UserPreferencesManager.getInstance().setPrefLastTimeGetOmia(userId, nowTime);
                }
            }
        } else {
            // Blog categories are throttled per type id, so switching between two blog tabs can
            // fetch each of them once within the window.
            BlogCategoryDataRequestParam param = new BlogCategoryDataRequestParam(userId, typeId);
            if (SyncDataLogic.getInstance().getAPPUpdateStatus(userId)
                    == SyncDataLogic.AppUpdateState.APP_UPDATEING
                    || CommunicationLogic.getInstance().getQueueSize()
                    >= 2) {
                long nowTime = System.currentTimeMillis();
                long lastTime = UserPreferencesManager.getInstance().getPrefLastTimeGetBlog(userId, typeId);

                if ((nowTime - lastTime) > (1000 * 60 * 3)) {
                    needRequest = true;
                    long requestID = Request.generateRequestId(GetBlogCategoryDataRequestV5.class, true);
                    GetBlogCategoryDataRequestV5 request = new GetBlogCategoryDataRequestV5(requestID, param);
                    CommunicationLogic.getInstance().RequestSetListener(request);
                    AsyncTask.execute(() -> {
                        try {
                            request.executeHttp();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    UserPreferencesManager.getInstance().setPrefLastTimeGetBlog(userId, typeId, nowTime);
                }
            } else {
                long nowTime = System.currentTimeMillis();
                long lastTime = UserPreferencesManager.getInstance().getPrefLastTimeGetBlog(userId, typeId);

                if ((nowTime - lastTime) > (1000 * 60 * 3)) {
                    SyncDataLogic.getInstance().getBlogCategoryDataV5(param);
                    UserPreferencesManager.getInstance().setPrefLastTimeGetBlog(userId, typeId, nowTime);
                }
            }
        }
        return needRequest;
    }

    /**
     * Requires a login, otherwise the login dialog is shown. Audio that is playing is paused
     * through the bus before the reader opens, and the reader is always asked for color.
     */
    private void openReader(String id, String bookId, String url, ArticleIntent intent) {
        if (!PersonalLogic.getInstance().isLogin()) {
            BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
            return;
        }

        if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null
                && MainActivityV5.getPlayerManager().isRunning()) {
            BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
        }

        boolean isColor = true;
        SyncDataLogic.getInstance().openBlogReader(getActivity(), id, bookId, url, isColor, intent);
    }

    /**
     * Builds and sends a download log. pkgid is "&pkgid=" followed by the book's package ids
     * joined by commas, or only bookPkg when that is non-empty. rent is "&rent=" with the user's
     * package ids, or "&rent=free" when there are none. The action type is 3 for OMIA and 1 for
     * blog, and the category is empty when the book is not stored locally.
     */
    private void sendUserDownloadLog(String bookId, String bookPkg, boolean isOmiaArticle) {
        if (!PersonalLogic.getInstance().isLogin()) {
            return;
        }
        String userId = SystemManager.getInstance().getCurrentUser();
        String tokens = UserPreferencesManager.getInstance().getSessionId();
        String pkgid = "";

        StringBuilder stringBuilder = new StringBuilder();
        Cursor BookAllPkg = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, bookId);

        if (BookAllPkg != null) {
            if (BookAllPkg.getCount() > 0) {
                stringBuilder.append("&pkgid=");
                BookAllPkg.moveToFirst();

                for (int i = 0; i < BookAllPkg.getCount(); i++) {
                    String packageId = BookAllPkg.getString(BookAllPkg.getColumnIndex("packageId"));

                    // Empty package ids are skipped, and a comma goes only between kept ids.
                    if (packageId != null && !"".equals(packageId)) {
                        // The builder starts with the 7-character prefix, so a longer length means
                        // an id has already been appended. Ids "p1", "" and "p3" give
                        // "&pkgid=p1,p3".
                        if (stringBuilder.length() > "&pkgid=".length()) {
                            stringBuilder.append(",");
                        }
                        stringBuilder.append(packageId);
                    }
                    BookAllPkg.moveToNext();
                }
                pkgid = stringBuilder.toString();
            }
            BookAllPkg.close();
        }

        // A non-empty bookPkg replaces the list built from the database.
        if (bookPkg != null && bookPkg.length() > 0) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("&pkgid=").append(bookPkg);
            pkgid = stringBuilder.toString();
        }

        StringBuilder rentBuilder = new StringBuilder();
        // rent is built from every package the user holds, not only this book's.
        Cursor UserAllPkg = BookDBManager.getInst().getUserAllPackageOnId(userId);
        if (UserAllPkg != null) {
            if (UserAllPkg.getCount() > 0) {
                rentBuilder.append("&rent=");
                UserAllPkg.moveToFirst();

                for (int i = 0; i < UserAllPkg.getCount(); i++) {
                    String packageId = UserAllPkg.getString(UserAllPkg.getColumnIndex("packageId"));
                    if (packageId != null && !"".equals(packageId)) {
                        // A comma follows each kept id except the one at the last row index, so
                        // ids "a" and "b" give "&rent=a,b".
                        if (i == UserAllPkg.getCount() - 1) {
                            rentBuilder.append(packageId);
                        } else {
                            rentBuilder.append(packageId).append(",");
                        }
                    }
                    UserAllPkg.moveToNext();
                }
            } else {
                rentBuilder.append("&rent=free");
            }
            UserAllPkg.close();
        } else {
            rentBuilder.append("&rent=free");
        }

        int actionType = isOmiaArticle ? 3 : 1;
        String bookCat = "";
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo != null) {
            bookCat = bookInfo.getBook_category();
        }
        UserDownloadLogRequestParam userDownloadLogRequestParam =
                new UserDownloadLogRequestParam(userId, bookId, tokens, pkgid, rentBuilder.toString(), actionType, bookCat);
        SyncDataLogic.getInstance().sendUserDownloadLogV5(userDownloadLogRequestParam);
    }

    /**
     * Keeps the first of any articles that Article.equals treats as the same (same book id and
     * article id) and preserves their order.
     */
    private ArrayList<Article> removeDuplicates(ArrayList<Article> articles) {
        ArrayList<Article> newArticles = new ArrayList<>();
        for (Article article : articles) {
            if (!newArticles.contains(article)) {
                newArticles.add(article);
            }
        }
        return newArticles;
    }

    /**
     * Written and read only inside onOpenArticle.
     */
    private boolean mOmiaArticleIntent = false;
    /**
     * A pull-to-refresh asks for fresh data. When no bypass request went out, the indicator is
     * cleared after 500 ms, and otherwise it stays on until a load finishes or a broadcast clears
     * it.
     */
    private final BroadcastReceiver rSwipeRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            if (!getBlogCategoryData(mCurrentSelectedArticleType)) {
                stopRefreshing();
            }
        }
    };

    /**
     * The all-categories button hands the shared category list and current id to the activity. The
     * up and down buttons move one item and align it to the top: from first visible item 0, up
     * stays at 0, and down is capped at the last index.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_category_all) {
            if (getActivity() == null || !(getActivity() instanceof MainActivityV5)) {
                return;
            }
            ((MainActivityV5) getActivity()).showShelfCategoryList();
            ((MainActivityV5) getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.BLOG, mCategoryList,
                    mCurrentSelectedArticleType);
        } else if (v.getId() == R.id.imgScrollUp) {
            if (bookListV == null || layoutManager == null || mBlogArticleList.isEmpty()){
                return;
            }
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int previousItem = Math.max(0, firstVisibleItem - 1);
            layoutManager.scrollToPositionWithOffset(previousItem, 0);
        } else if (v.getId() == R.id.imgScrollDown) {
            if (bookListV == null || layoutManager == null ||mBlogArticleList.isEmpty()){
                return;
            }
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int nextItem = Math.min(layoutManager.getItemCount() - 1, firstVisibleItem + 1);
            layoutManager.scrollToPositionWithOffset(nextItem, 0);
        }
    }

    /**
     * Same stepping as the scroll-up button, and it does nothing while the list is empty.
     */
    public void onVolumeUp() {
        if (bookListV == null || layoutManager == null || mBlogArticleList.isEmpty()){
            return;
        }
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int previousItem = Math.max(0, firstVisibleItem - 1);
        layoutManager.scrollToPositionWithOffset(previousItem, 0);
    }

    /**
     * Same stepping as the scroll-down button, with the same cap at getItemCount() - 1.
     */
    public void onVolumeDown() {
        if (bookListV == null || layoutManager == null ||mBlogArticleList.isEmpty()){
            return;
        }
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int nextItem = Math.min(layoutManager.getItemCount() - 1, firstVisibleItem + 1);
        layoutManager.scrollToPositionWithOffset(nextItem, 0);
    }

    /**
     * Posted through mHandler, so the change shows on a later pass of the main loop, not at the
     * time of the call.
     */
    private  void showShelfLoadingView() {
        if (shelfLoadingView != null) {
            mHandler.post(() -> shelfLoadingView.setVisibility(View.VISIBLE));
        }
    }

    private  void hideShelfLoadingView() {
        if (shelfLoadingView != null) {
            mHandler.post(() -> {
                shelfLoadingView.setVisibility(View.GONE);
                shelfLoadingView.clearAnimation();
            });
        }
    }

    /**
     * Shows the empty layout together with the loading indicator. The inner post puts the
     * indicator one more loop pass after the empty view.
     */
    private  void showEmptyView() {
        if (emptyView != null) {
            mHandler.post(() -> {
                emptyView.setVisibility(View.VISIBLE);
                showShelfLoadingView();
            });
        }
    }

    /**
     * Hides the empty layout and the loading indicator, and stops any animation on the indicator.
     */
    private  void hideEmptyView() {
        if (emptyView != null) {
            mHandler.post(() -> {
                emptyView.setVisibility(View.GONE);
                hideShelfLoadingView();
            });
        }
    }

    public void listScrollToTop() {
        if (bookListV != null) {
            mHandler.post(() -> {
                bookListV.smoothScrollToPosition(0);
            });
        }
    }

    /**
     * Holds one article row. The blog constructor leaves priority at 0, and _id always stays 0 in
     * the code here.
     */
    public static class Article {
        int _id = 0;
        ArticleIntent articleIntent;
        String book_id;
        String article_id;
        String article_title;
        String article_excerpt;
        String article_url;
        String article_image_url;
        int priority;

        public Article(ArticleIntent articleIntent, String book_id, String article_id, String article_title, String article_excerpt, String article_url, String article_image_url) {
            this.articleIntent = articleIntent;
            this.book_id = book_id;
            this.article_id = article_id;
            this.article_title = article_title;
            this.article_excerpt = article_excerpt;
            this.article_url = article_url;
            this.article_image_url = article_image_url;
        }

        public Article(ArticleIntent articleIntent, String book_id, String article_id, String article_title, String article_excerpt, String article_url, String article_image_url, String priority) {
            this.articleIntent = articleIntent;
            this.book_id = book_id;
            this.article_id = article_id;
            this.article_title = article_title;
            this.article_excerpt = article_excerpt;
            this.article_url = article_url;
            this.article_image_url = article_image_url;
            // The priority column must hold an integer string. null or non-numeric text throws
            // NumberFormatException while onLoadFinished builds the list.
            this.priority = Integer.parseInt(priority);
        }

        @Override
        public boolean equals(Object obj) {
            // Two articles are equal when their book id and article id match. Intent, title and
            // priority are ignored.
            Article comparableObject = (Article) obj;
            return comparableObject.book_id.equals(this.book_id) && comparableObject.article_id.equals(this.article_id);
        }

        public int getId() {
            return _id;
        }

        public ArticleIntent getArticleIntent() {
            return articleIntent;
        }

        public String getBookId() {
            return book_id;
        }

        public String getArticleId() {
            return article_id;
        }

        public String getArticleTitle() {
            return article_title;
        }

        public String getArticleExcerpt() {
            return article_excerpt;
        }

        public String getArticleUrl() {
            // A null URL is replaced by "" and stored, so callers always receive a non-null
            // string.
            if (article_url == null) {
                article_url = "";
            }
            return article_url;
        }

        public String getArticleImageUrl() {
            return article_image_url;
        }

        public int getPriority() {
            return priority;
        }
    }

    /**
     * Clears the activity's refresh indicator after 500 ms on mHandler, so removeAllCallbacks can
     * cancel a pending clear.
     */
    private void stopRefreshing() {
        mHandler.postDelayed(() -> {
            MainActivityV5.setRefreshing(false);
        }, 500);
    }
}
