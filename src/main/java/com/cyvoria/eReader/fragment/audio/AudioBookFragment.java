/*
 * Shows a grid of audio books for one category of a package, with a category tab strip, row-by-row
 * scroll buttons and a mini player bar. refreshAfterGetCategoryDone picks a valid category from
 * the cached tab list. It then asks SyncDataLogic for the remote list, at most once every two
 * minutes per user and category, and restarts a cursor loader. onLoadFinished turns each cursor
 * row into an AudioBook and hands the list to the adapter. Otto bus subscribers, registered in
 * onAttach, and CommunicationsManager broadcast receivers restart that loader when categories or
 * lists finish syncing or a follow changes. Play-state events drive mHandler messages that animate
 * the mini bar in or out.
 */
package com.cyvoria.eReader.fragment.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.AudioBookRecyclerViewAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioPlayerEvent;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.NotifyEventAddOrDeleteFollowAudioBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioPkgCategory;
import com.cyvoria.eReader.view.AudioPlayerMiniBarView;
import com.cyvoria.eReader.view.ShelfCategoryListLayoutV5;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's book and follow callback, the cursor loader callback, and the click
 * listener for the all-categories and scroll buttons.
 */
public class AudioBookFragment extends BaseFragment
        implements AudioBookRecyclerViewAdapter.AudioBookAdapterListener, LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {

    private final String TAG = AudioBookFragment.class.getName();

    /**
     * Message code handled by mHandler; sent when the player reports PLAY_STATE.START.
     */
    public static final int MSG_WHAT_MINIBAR_SHOW = 10001;
    /**
     * Message code handled by mHandler; sent when the player reports PLAY_STATE.ENDED.
     */
    public static final int MSG_WHAT_MINIBAR_HIDE = 10002;

    /**
     * Single loader id used by initLoader, restartLoader and destroyLoader; onCreateLoader builds
     * a loader only for this id.
     */
    private static final int LOADER_ID_GET_AUDIO_BOOK = 1001;

    // data
    protected MainActivityV5 onFragmentAction;

    /**
     * Set once bus registration succeeds in onAttach, so onDetach unregisters only a registered
     * instance.
     */
    private boolean isOttoRegistered = false;

    /**
     * Start value; refreshAfterGetCategoryDone treats any selection containing "-1" as missing and
     * swaps in the first tab's id.
     */
    private String mCurrentSelectedCategory = "-1";

    /**
     * Copy of the last tab list given to refreshTabView; it is also handed to the activity when
     * the all-categories button is clicked.
     */
    private final ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<>();

    /**
     * Set from the default package in onCreateView and replaced when a category sync succeeds; it
     * feeds the loader query, the sync request and the follow uniqueId.
     */
    private String mPackageId = "";

    // view
    protected View rootView;

    private ShelfCategoryListLayoutV5 categoryListLayout;
    /**
     * Static, so every instance shares it; assigned in init only when the host is a
     * MainActivityV5, and read by refreshMiniPlayerBar.
     */
    private static PlayerManager playerManager;
    /**
     * Category, action and label strings for the Firebase log event, rebuilt just before each log
     * call.
     */
    private String ga_category = "", ga_action = "", ga_label = "";

    private ImageView imgCategoryAll;
    private ImageView imgCategoryShadow;
    private ImageView imgScrollUp;
    private ImageView imgScrollDown;

    /**
     * Mini player bar; its visibility is driven by refreshMiniPlayerBar, init and the show and
     * hide messages.
     */
    private AudioPlayerMiniBarView minibar;

    protected GridLayoutManager layoutManager;
    private AudioBookRecyclerViewAdapter mAdapter;
    protected RecyclerView bookListV;

    /**
     * True from the start of a finger drag until the list next goes idle; the snap logic in init
     * reads it.
     */
    private boolean isUserScrolling = false;
    /**
     * Latest RecyclerView scroll state, so onScrolled can tell a post-drag fling (SETTLING) from
     * other movement.
     */
    private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;

    protected RelativeLayout emptyView;
    protected ImageView shelfLoadingView;
    protected Toast mToast;

    /**
     * Runs mini bar messages and every posted UI step of this fragment; the no-argument Handler
     * uses the looper of the thread that builds the fragment.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Shows the bar only when the fragment is attached and the shared player exists and is
            // running; otherwise the message is dropped.
            if (msg.what == MSG_WHAT_MINIBAR_SHOW) {
                if (!isAdded() || MainActivityV5.getPlayerManager() == null
                        || !MainActivityV5.getPlayerManager().isPlayerExist()
                        || !MainActivityV5.getPlayerManager().isRunning()) {
                    return;
                }

                // When the bar is already visible, nothing is redone, so repeated START events do
                // not restart the slide-in animation.
                if (minibar != null) {
                    if (minibar.getVisibility() != View.VISIBLE) {
                        setMiniBarShown(true);
                    }
                } else {
                    // The bar view is not found yet, so the same check is retried in 100 ms until
                    // the view exists or the player stops.
                    sendEmptyMessageDelayed(MSG_WHAT_MINIBAR_SHOW, 100);
                }
            } else if (msg.what == MSG_WHAT_MINIBAR_HIDE) {
                // Hiding is skipped while the activity still holds current audio info, so an ENDED
                // event followed by a new track keeps the bar up.
                if (!isAdded() || MainActivityV5.getPlayerManager() == null
                        || MainActivityV5.getCurrentAudioInfo() != null) {
                    return;
                }

                if (minibar != null && minibar.getVisibility() == View.VISIBLE) {
                    setMiniBarShown(false);
                }
            }
        }
    };

    /**
     * Row model built from one loader cursor row in onLoadFinished and passed to the adapter.
     */
    public static class AudioBook {
        /**
         * The constructor does not set it, so it stays 0 unless something assigns it.
         */
        int _id = 0;
        String uniqueId;
        String categoryId;
        String productId;
        String title;
        String coverUrl;

        public AudioBook(final String uniqueId, final String categoryId, final String productId, final String title,
                         final String coverUrl) {
            this.uniqueId = uniqueId;
            this.categoryId = categoryId;
            this.productId = productId;
            this.title = title;
            this.coverUrl = coverUrl;
        }

        @Override
        public boolean equals(final Object value) {
            // Two books are equal when their uniqueId strings match; category, product, title and
            // cover are ignored.
            return ((AudioBook) value).uniqueId.equals(uniqueId);
        }

        public int get_id() {
            return _id;
        }

        public String getUniqueId() {
            return uniqueId;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getProductId() {
            return productId;
        }

        public String getTitle() {
            return title;
        }

        public String getCoverUrl() {
            return coverUrl;
        }
    }

    private final ArrayList<AudioBook> mAudioBookList = new ArrayList<>();

    @Override
    public void onClickBook(final String categoryId, final String productId) {
        // Opens the album screen for the tapped book with the category and product it reports.
        openAudioBook(categoryId, productId);
    }

    @Override
    public void onClickFollow(final String productId) {
        // Experience accounts cannot follow, so they only get a toast and no request is sent.
        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            if (getActivity() instanceof MainActivityV5) {
                ((MainActivityV5) getActivity()).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
            return;
        }
        final String userId = SystemManager.getInstance().getCurrentUser();
        // The follow key is the plain concatenation of user, package and product ids, for example
        // "u1" + "p9" + "123" gives "u1p9123".
        final String uniqueID = userId + mPackageId + productId;

        // Whether this key is already ordered decides the toggle: ordered means remove the follow,
        // not ordered means add it.
        final boolean isOrdered = BookLogic.getInstance().checkBooOrder("1", uniqueID);
        BookLogManager
                .getInstance()
                .saveLogNewHomeFollowEvent("聽書", (isOrdered ? "remove_follow_audio" : "add_follow_audio"),
                        productId);
        // Without a stored auth token for the current user no request is built, so the tap only
        // writes the log event.
        final UserPreferencesManager.MissionToken mt = UserPreferencesManager.getInstance()
                .getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
        if (mt != null) {
            final OrderBookNotificationParam param = new OrderBookNotificationParam(mt.getX_CSRF_TOKEN(),
                    mt.getX_AUTH_TOKEN(), "1", uniqueID, productId, mPackageId, userId, "");

            // Each request returns a ticket, stored so the matching receiver can tell its own
            // reply from other broadcasts.
            if (isOrdered) {
                BookLogic.getInstance()
                        .buyOrJoinOrSubscribe(getActivity(), param, false, true, 0, deleteTicket -> {
                            this.deleteTicket = deleteTicket;
                        });
            } else {
                BookLogic.getInstance()
                        .buyOrJoinOrSubscribe(getActivity(), param, false, false, 0, orderTicket -> {
                            this.orderTicket = orderTicket;
                        });
            }
        }
    }

    private long deleteTicket;
    /**
     * Handles replies to remove-follow requests; only a reply whose ticket equals deleteTicket and
     * reports SUCCEED reloads the list and shows the cancelled toast.
     */
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras()
                    .getSerializable("event");
            final long ticket = intent.getExtras().getLong("ticket");
            // Tickets from other screens' requests are ignored here, so another fragment's removal
            // does not trigger this toast.
            if (deleteTicket == ticket) {
                switch (event) {
                    case SUCCEED:
                        restartAudioBookLoader();
                        final FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(
                                    getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private long orderTicket;
    /**
     * Handles replies to add-follow requests in the same way, using orderTicket and the subscribed
     * toast.
     */
    private final BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras()
                    .getSerializable("event");
            final long ticket = intent.getExtras().getLong("ticket");
            if (orderTicket == ticket) {
                switch (event) {
                    case SUCCEED:
                        restartAudioBookLoader();
                        final FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5) activity).showToast(
                                    getResources().getString(R.string.tips_dialog_subscrption));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter;
        filter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, filter);
        filter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, filter);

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
        // Unregisters the pair registered in onStart; the list and swipe receivers stay registered
        // until onDestroy.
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


        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops pending show and hide messages so none runs against this fragment after it is
        // destroyed.
        mHandler.removeMessages(MSG_WHAT_MINIBAR_SHOW);
        mHandler.removeMessages(MSG_WHAT_MINIBAR_HIDE);

        // Pairs with registerReceiver called from init.
        unRegisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            onFragmentAction = (MainActivityV5) activity;
            BusProvider.getInstance().register(this);
            isOttoRegistered = true;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
    }

    @Override
    public void onDetach() {
        if (isOttoRegistered) {
            BusProvider.getInstance().unregister(this);
        }
        isOttoRegistered = false;
        super.onDetach();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_audio_book, container, false);
        // Uses the first value of the default package pair as the package id until a category sync
        // supplies another.
        mPackageId = BookShelfLogic.getInstance().getDefaultPackage().first;
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the player on every resume, since playback may have started or stopped while
        // the fragment was hidden.
        refreshMiniPlayerBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Clears the bar listener before the view goes away, matching setupListener(true) in
        // findView.
        setupListener(false);
        super.onDestroyView();
    }

    /**
     * Looks up the views and starts in the empty-with-loading state until the loader reports rows.
     */
    private void findView() {
        bookListV = rootView.findViewById(R.id.audio_book_listV);
        emptyView = rootView.findViewById(R.id.audio_book_empty_layout);
        shelfLoadingView = rootView.findViewById(R.id.audio_book_loading);

        imgCategoryAll = rootView.findViewById(R.id.audio_book_img_category_all);
        imgCategoryShadow = rootView.findViewById(R.id.audio_book_img_category_shadow);
        imgScrollUp = rootView.findViewById(R.id.imgScrollUp);
        imgScrollDown = rootView.findViewById(R.id.imgScrollDown);

        minibar = rootView.findViewById(R.id.minibar);

        setupListener(true);

        final AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                SystemManager.getInstance().convertDpToPixel(80.0f));
        final LinearLayout footer = new LinearLayout(getContext());
        footer.setLayoutParams(lp);

        showEmptyView();
    }

    /**
     * Attaches the bar tap listener when true and clears it when false; it does nothing before the
     * bar is found.
     */
    private void setupListener(boolean listen) {
        if (minibar != null) minibar.setListener(listen ? mMiniPlayerListener : null);
    }


    /**
     * Builds the player reference, adapter and grid, then registers receivers, sets up the tabs
     * and loads data for the saved or first category.
     */
    private void init() {
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            // Stores the activity in the shared PlayerManager and keeps the returned manager in
            // the static field.
            playerManager = PlayerManager.getInstance().setActivityRef((MainActivityV5) getActivity());
        }
        if (!PersonalLogic.getInstance().isLogin()) {
            // Logged-out users get a category sync here; its result arrives through
            // onGetCategoryDone.
            SyncDataLogic.getInstance().getAudioPkgCategoryV5(false);
        }

        // Restores the last chosen category; refreshAfterGetCategoryDone later replaces it when it
        // is not in the tab list.
        mCurrentSelectedCategory = UserPreferencesManager.getInstance().getAudioBookLastSelectedCategory();
        mAdapter  = new AudioBookRecyclerViewAdapter(getActivity());
        mAdapter.setAudioBookListener(this);

        boolean isTablet = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());

        // Three columns on tablets or e-ink devices flagged as pads, two elsewhere; the scroll
        // buttons use the same count as their row step.
        layoutManager = new GridLayoutManager(HBApplication.getAppContext(), isTablet ? 3 : 2);
        bookListV.setLayoutManager(layoutManager);
        int spanCount = isTablet ? 3 : 2; // 3 columns on tablets, 2 otherwise
        // Zero spacing between cells, with no edge padding.
        int spacing = SystemManager.getInstance().convertDpToPixel(0.0f);
        boolean includeEdge = false;
        bookListV.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        // Snaps the list after a user gesture: RecyclerView.scrollToPosition stops any running
        // scroll, so a fling is cut off and the first visible item is brought fully into view.
        bookListV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                currentScrollState = newState;
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                    // User finished scrolling (touch gesture ended)
                    isUserScrolling = false;
                    // Drag released straight to idle: clears the flag and aligns to the first
                    // visible item.
                    recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // User started dragging
                    isUserScrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Called repeatedly while a fling coasts; the first call stops the fling, and the
                // flag is cleared when the resulting idle state arrives.
                if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // User released touch, momentum scrolling in progress
                    recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });
        bookListV.setAdapter(mAdapter);

        // Registers the list-sync and swipe-refresh receivers; onDestroy unregisters them.
        registerReceiver();
        initCategoryList();
        // Reads the activity's static player manager, so the bar starts visible when audio is
        // already playing.
        if (MainActivityV5.getPlayerManager().isRunning()) {
            minibar.setVisibility(View.VISIBLE);
        }

        // Loads data for the categories already cached locally, without waiting for a sync.
        refreshAfterGetCategoryDone();
    }

    private void openAudioBook(String categoryId, final String productId) {
        // Builds the Firebase event as "<audiobook category label>_<categoryId>" and "<books
        // label>_<productId>".
        ga_category = getString(R.string.category_audiobook_category) + "_" + categoryId;
        ga_action = getString(R.string.action_click);
        ga_label = getString(R.string.label_audiobook_books) + "_" + productId;

        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

        final AudioAlbumFragment fragment = new AudioAlbumFragment();

        final Bundle bundle = new Bundle();

        bundle.putString("PackageId", mPackageId);
        // A null or empty category falls back to the current tab, for example "" becomes the
        // selected "5".
        bundle.putString("Category", (categoryId == null
                || categoryId.isEmpty()) ? mCurrentSelectedCategory : categoryId);
        bundle.putString("ProductId", productId);

        fragment.setArguments(bundle);

        // Replaces the main full-screen container and adds to the back stack, so Back returns to
        // this grid.
        final FragmentTransaction transaction = onFragmentAction.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_full_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }


    /**
     * Only onClickTab and onTabScrollStateChanged act; the other callbacks are empty.
     */
    private void initCategoryList() {
        categoryListLayout = rootView.findViewById(R.id.audio_book_category_list);
        categoryListLayout.setHasParentContainer(true);
        categoryListLayout.setListener(new ShelfCategoryListLayoutV5.ShelfCategoryListListener() {

            @Override
            public void onViewPagerPageSelected(String typeID, String name, int position) {
            }

            @Override
            public void onViewPagerPageScrollStateChanged(int state) {
            }

            @Override
            public void onViewPagerPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
            }

            @Override
            public void onClickTab(String typeID) {
                // Every tap scrolls to the top, even on the tab that is already selected.
                listScrollToTop();

                // Only a different tab saves the choice, clears the grid to the loading state and
                // reloads.
                if (!mCurrentSelectedCategory.equals(typeID)) {
                    mCurrentSelectedCategory = typeID;
                    UserPreferencesManager.getInstance().setAudioBookCategoryLastSelected(typeID);

                    stopRefreshing();

                    showEmptyView();

                    bookListV.setVisibility(View.GONE);

                    ga_category = getString(R.string.category_audiobook_category);
                    ga_action = getString(R.string.action_click);
                    ga_label = typeID;

                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

                    // Posted so the reload runs after the click returns; the loader query reads
                    // the new mCurrentSelectedCategory, and the remote fetch uses restart true.
                    mHandler.post(() -> {
                        restartAudioBookLoader();
                        getAudioBookList(true);
                    });

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onTabScrolled(RecyclerView view, int x, int y) {

            }

            @Override
            public void onTabScrollStateChanged(RecyclerView view, int scrollState) {
                // Shows the shadow while the tab strip moves; the AbsListView constants 1, 2 and 0
                // equal RecyclerView's dragging, settling and idle values.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: //1
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING: //2
                        imgCategoryShadow.setVisibility(View.VISIBLE);
                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: //0
                        imgCategoryShadow.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }
            }

        });
    }

    /**
     * Replaces the stored list with a copy of the given items, then pushes it to the tab layout
     * when that exists.
     */
    public void refreshTabView(final List<BookShelfTabItem> tabList, final String typeId) {
        mCategoryList.clear();
        mCategoryList.addAll(tabList);
        if (categoryListLayout != null) {
            categoryListLayout.setCategoryListData(mCategoryList, typeId);
        }
    }

    private void startAudioBookLoader() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (isAdded()) {
                LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_AUDIO_BOOK, null, this);
            }
        }, 0);
    }

    /**
     * Posted with zero delay so the restart runs on a later turn of the main loop; the isAdded
     * check skips it when the fragment has been detached.
     */
    private void restartAudioBookLoader() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(LOADER_ID_GET_AUDIO_BOOK, null, this);
            }
        }, 0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Queries the current user's books for the current package and category; any other id
        // yields null.
        if (id == LOADER_ID_GET_AUDIO_BOOK) {
            return BookShelfLogic.getInstance().getAudioBookListLoader(SystemManager.getInstance().getCurrentUser(),
                    mPackageId, mCurrentSelectedCategory);
        }
        return null;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // Hides the activity's refresh indicator 500 ms after each load result.
        stopRefreshing();

        if (bookListV != null) {
            // A null or empty cursor shows the empty view with its loading spinner and hides the
            // grid.
            if (cursor != null && cursor.getCount() > 0) {
                hideEmptyView();
                bookListV.setVisibility(View.VISIBLE);
            } else {
                showEmptyView();
                bookListV.setVisibility(View.GONE);
            }
        }

        mAudioBookList.clear();
        // Rebuilds the list from scratch; a closed or empty cursor leaves it empty, and
        // getColumnIndexOrThrow throws when a named column is absent.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            do {
                mAudioBookList.add(new AudioBook(
                        cursor.getString(cursor.getColumnIndexOrThrow("uniqueId2")),
                        cursor.getString(cursor.getColumnIndexOrThrow("categoryId")),
                        cursor.getString(cursor.getColumnIndexOrThrow("product_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("product_name")),
                        cursor.getString(cursor.getColumnIndexOrThrow("cover_path"))));
            } while (cursor.moveToNext());
        }
        mAdapter.setData(mAudioBookList);
        // When the base fragment's isAllCallbackRemoved flag is set, the loader is destroyed after
        // this result is delivered.
        if (isAllCallbackRemoved) {
            LoaderManager.getInstance(this).destroyLoader(LOADER_ID_GET_AUDIO_BOOK);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Gives the adapter an empty list so it holds no rows from the reset cursor.
        mAdapter.setData(new ArrayList<>());
    }

    /**
     * Listens for list-sync progress and for the swipe-refresh start broadcast.
     */
    private void registerReceiver() {
        IntentFilter filter;

        filter = new IntentFilter(RequestType.GET_AUDIO_BOOKLIST_V5.toString());
        CommunicationsManager.getInstance().registerReceiver(rGetBookList, filter);

        filter = new IntentFilter("action_swipe_refresh_start");
        CommunicationsManager.getInstance().registerReceiver(rSwipeRefresh, filter);
    }

    private void unRegisterReceiver() {
        CommunicationsManager.getInstance().unRegisterReceiver(rGetBookList);
        CommunicationsManager.getInstance().unRegisterReceiver(rSwipeRefresh);
    }

    /**
     * Only ERROR has an effect, stopping the activity's refresh indicator; START, END and SUCCEED
     * only log, because new rows arrive through onGetListDataDone.
     */
    private final BroadcastReceiver rGetBookList = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final RequestEvent.GetAudioBookListV5 event = (RequestEvent.GetAudioBookListV5) intent.getExtras()
                    .getSerializable("event");
            final String message = intent.getExtras().getString("message");

            switch (event) {
                case START:
                    LogUtil.v(TAG, "GetAudioBookListV5 START");
                    break;
                case END:
                    LogUtil.v(TAG, "GetAudioBookListV5 END");
                    break;
                case SUCCEED:
                    LogUtil.v(TAG, "GetAudioBookListV5 SUCCEED");
                    break;
                case ERROR:
                    LogUtil.v(TAG, "GetAudioBookListV5 ERROR: " + message);
                    if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                        MainActivityV5.setRefreshing(false);
                    }
                    break;
                default:
                    LogUtil.v(TAG, "GET_RECOMMEND_ARTICLE default");
                    break;
            }
        }
    };

    private final BroadcastReceiver rSwipeRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Swipe refresh asks for the remote list without restart and is still subject to the
            // two-minute limit in getAudioBookList.
            getAudioBookList(false);
        }
    };

    @Override
    public void onClick(View view) {

        boolean isTablet = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());

        if (view.getId() == R.id.audio_book_img_category_all) {
            // Opens the activity's full category list and passes the current tabs and selection so
            // it can highlight them.
            if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                ((MainActivityV5) getActivity()).showShelfCategoryList();
                ((MainActivityV5) getActivity()).setShelfCategoryList(
                        ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO,
                        mCategoryList,
                        mCurrentSelectedCategory
                );
            }
        } else if (view.getId() == R.id.imgScrollUp) {
            // Nothing happens on an empty list, so the clamp to itemCount - 1 never yields -1.
            if (bookListV != null && layoutManager != null && !mAudioBookList.isEmpty()) {
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int scrollTo = Math.max(0, firstVisibleItemPosition - (isTablet ? 3 : 2));
                layoutManager.scrollToPositionWithOffset(scrollTo, 0);
            }
        } else if (view.getId() == R.id.imgScrollDown) {
            if (bookListV != null && layoutManager != null && !mAudioBookList.isEmpty()) {
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int scrollTo = Math.min(layoutManager.getItemCount() - 1, firstVisibleItemPosition + (isTablet ? 3 : 2));
                layoutManager.scrollToPositionWithOffset(scrollTo, 0);
            }
        }


    }

    /**
     * Same one-row step as the scroll-up button, exposed for callers outside the fragment.
     */
    public void onVolumeUp() {
        boolean isTablet = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());

        if (bookListV != null && layoutManager != null && !mAudioBookList.isEmpty()) {
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            // Scroll up by one row, or to the beginning if not enough items
            int scrollTo = Math.max(0, firstVisibleItemPosition - (isTablet ? 3 : 2));
            layoutManager.scrollToPositionWithOffset(scrollTo, 0);
        }
    }

    /**
     * Same one-row step as the scroll-down button; with 3 columns, first visible 4 and 6 items, it
     * goes to min(5, 7) = 5.
     */
    public void onVolumeDown() {
        boolean isTablet = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());

        if (bookListV != null && layoutManager != null && !mAudioBookList.isEmpty()) {
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            // Scroll down by one row, or to the end if not enough items
            int scrollTo = Math.min(layoutManager.getItemCount() - 1, firstVisibleItemPosition + (isTablet ? 3 : 2));
            layoutManager.scrollToPositionWithOffset(scrollTo, 0);
        }

    }

    /**
     * Visibility changes are posted to mHandler so they run on its thread even when called from a
     * loader or receiver.
     */
    private void showShelfLoadingView() {
        if (shelfLoadingView != null) {
            mHandler.post(() -> {
                shelfLoadingView.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Also clears any animation on the spinner so it stops once hidden.
     */
    private void hideShelfLoadingView() {
        if (shelfLoadingView != null) {
            mHandler.post(() -> {
                shelfLoadingView.setVisibility(View.GONE);
                shelfLoadingView.clearAnimation();
            });
        }
    }

    /**
     * The empty view always brings the loading spinner with it, so "empty" looks like "loading"
     * until a result arrives.
     */
    private void showEmptyView() {
        if (emptyView != null) {
            mHandler.post(() -> {
                emptyView.setVisibility(View.VISIBLE);
                showShelfLoadingView();
            });
        }
    }

    /**
     * Hides the spinner together with the empty view.
     */
    private void hideEmptyView() {
        if (emptyView != null) {
            mHandler.post(() -> {
                emptyView.setVisibility(View.GONE);
                hideShelfLoadingView();
            });
        }
    }

    /**
     * Smooth-scrolls to the first item, posted to mHandler.
     */
    public void listScrollToTop() {
        if (bookListV != null) {
            mHandler.post(() -> {
                bookListV.smoothScrollToPosition(0);
            });
        }
    }

    /**
     * An empty category list leaves everything unchanged; otherwise a saved id is kept only when
     * it matches a tab exactly, for example "5" among "3","5" stays and "9" becomes "3".
     */
    private void refreshAfterGetCategoryDone() {
        List<BookShelfTabItem> tabItems = BookShelfLogic.getInstance().getAudioBookCategories(mPackageId);
        if (tabItems.size() == 0) {
            return;
        }

        // fall back to the first category if the saved one is not found
        boolean bFound = false;
        for (BookShelfTabItem item : tabItems) {
            // The match uses equals(), so only the exact typeId counts. A saved value containing
            // "-1" never counts as found, so the first tab
            // is chosen.
            if (mCurrentSelectedCategory.equals(item.typeId)) {
                //category exists
                if (mCurrentSelectedCategory.contains("-1")) {
                    // special case -1, treat it as non-exist
                    // renew mCurrentSelectedCategory
                } else {
                    bFound = true;
                    break;
                }
            }
        }
        if (!bFound) {
            mCurrentSelectedCategory = tabItems.get(0).getTypeId();
        }

        // Pushes the tabs and the chosen id to the strip, then saves that id so the next start
        // restores it.
        refreshTabView(tabItems, mCurrentSelectedCategory);
        UserPreferencesManager.getInstance().setAudioBookCategoryLastSelected(mCurrentSelectedCategory);

        // Requests the remote list (throttled) and restarts the loader, so cached rows show at
        // once and fresh rows follow.
        getAudioBookList(true);
        restartAudioBookLoader();
    }

    @Subscribe
    public void onGetCategoryDone(final RequestEventGetAudioPkgCategory resp) {
        mHandler.post(() -> {
            if (resp.type == RequestEventGetAudioPkgCategory.EventType.SUCCESS) {
                mPackageId = resp.packageId;
                refreshAfterGetCategoryDone();
            }
        });
    }

    @Subscribe
    public void onGetListDataDone(final RequestEventGetAudioBookList resp) {
        if (resp.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            mHandler.post(() -> {
                restartAudioBookLoader();
            });
        }
    }

    @Subscribe
    public void onNotifyEventAddOrDeleteFollowAudioBook(final NotifyEventAddOrDeleteFollowAudioBook data) {
        if (data.type == NotifyEventAddOrDeleteFollowAudioBook.EventType.ADD) {
            mHandler.post(() -> {
                restartAudioBookLoader();
            });
        } else if (data.type == NotifyEventAddOrDeleteFollowAudioBook.EventType.DELETE) {
            mHandler.post(() -> {
                restartAudioBookLoader();
            });
        }
    }

    @Subscribe
    public void onSelectedCategory(SelectedCategoryEvent event) {
        if (event != null && event.category_type == ShelfCategoryListFragment.CATEGORY_TYPE.AUDIO && categoryListLayout != null && event.categoryId != null) {
            List<BookShelfTabItem> tabItems = categoryListLayout.getItems();
            int tabListPosition = 0;
            boolean bFound = false;
            if (tabItems != null && tabItems.size() > 0) {
                for (int i = 0; i < tabItems.size(); i++) {
                    BookShelfTabItem item = tabItems.get(i);
                    if (item.typeId.equals(event.categoryId)) {
                        tabListPosition = i;
                        bFound = true;
                        break;
                    }
                }
            }
            categoryListLayout.setTabListPosition(tabListPosition);
            // When the event also names a product that exists locally for this user, package and
            // category, the album opens 300 ms later.
            if (bFound && event.getProductId() != null && event.getProductId().length() > 0) {
                final String userId = SystemManager.getInstance().getCurrentUser();
                if (BookShelfLogic.getInstance().isAudioBookExisted(userId, mPackageId,
                        event.categoryId, event.getProductId())) {
                    mHandler.postDelayed(() -> {
                        openAudioBook(event.categoryId, event.getProductId());
                    }, 300);
                }
            }
        }
    }

    /**
     * Limits remote fetches to one per user and category every 120,000 ms: last 1,000,000 and now
     * 1,090,000 skips, now 1,121,000 fetches.
     */
    private void getAudioBookList(final boolean restart) {
        final String currentUserId = SystemManager.getInstance().getCurrentUser();
        final UserPreferencesManager usm = UserPreferencesManager.getInstance();
        final long lastTimeGot = usm.getPrefLastTimeGetAudio(currentUserId, mCurrentSelectedCategory);
        final long now = System.currentTimeMillis();
        if (now - lastTimeGot > 120 * 1000L) {
            SyncDataLogic.getInstance().getAudioBookListV5(mCurrentSelectedCategory, mPackageId, restart);
            // The time is saved as soon as the request is issued, so a failed fetch also blocks
            // retries for two minutes.
            usm.setPrefLastTimeGetAudio(currentUserId, mCurrentSelectedCategory, now);
        }
    }

    @Override
    public void removeAllCallbacks() {
        super.removeAllCallbacks();
        mHandler.removeCallbacksAndMessages(null);
    }

    //region -- mini player bar event
    private void refreshMiniPlayerBar() {
        // Uses the static playerManager set in init; when playback has stopped, the local bar is
        // hidden and the activity sets up its own bar.
        if (!playerManager.isRunning()) {
            minibar.setVisibility(View.GONE);
            if (getActivity() != null && getActivity() instanceof MainActivityV5)
                mHandler.post(() -> ((MainActivityV5) getActivity()).setupAudioMiniBar());
        } else {
            minibar.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onNotifyAudioPlayerPlayStateChangedEvent(final NotifyAudioPlayerPlayStateChangedEvent event) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        mHandler.removeMessages(MSG_WHAT_MINIBAR_SHOW);
        mHandler.removeMessages(MSG_WHAT_MINIBAR_HIDE);

        // Only ENDED and START act; any other play state leaves the bar as it is.
        if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED) {
            mHandler.sendEmptyMessage(MSG_WHAT_MINIBAR_HIDE);
        } else if (event.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START) {
            mHandler.sendEmptyMessage(MSG_WHAT_MINIBAR_SHOW);
        }
    }

    /**
     * When showing, the minibar is made visible before its animation starts; when hiding,
     * visibility changes only when the animation ends.
     */
    private void setMiniBarShown(boolean shown) {
        // Posted to mHandler; the show branch sets the bar visible before starting the slide-in
        // and sets it visible again when the slide ends.
        mHandler.post(() -> {
            if (shown) {
                Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_in);
                in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        minibar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                minibar.setVisibility(View.VISIBLE);
                minibar.startAnimation(in);
            } else {
                Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_out);
                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        minibar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                minibar.startAnimation(out);
            }
        });
    }

    /**
     * Tapping the mini bar posts an event asking to show the full player for the current package.
     */
    private final AudioPlayerMiniBarView.MiniPlayerBarEventListener mMiniPlayerListener = () -> BusProvider
            .getInstance().post(new NotifyShowAudioPlayerEvent(mPackageId));
    //endregion

    private void stopRefreshing() {
        // Waits 500 ms before clearing the activity's refresh indicator; removeAllCallbacks
        // cancels this if it runs first.
        mHandler.postDelayed(() -> {
            MainActivityV5.setRefreshing(false);
        }, 500);
    }
}
