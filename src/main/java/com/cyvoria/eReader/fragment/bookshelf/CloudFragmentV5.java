/*
 * Shows the cloud bookshelf: a row of category tabs above a waterfall list of books for the
 * package the user last selected, filled from cursor loaders. initData and refreshFilter read the
 * stored package. They then either build two fixed trial tabs or load the package's categories
 * through ID_CATEGORY_CLOUD. The tab result picks a category, and onChangeCategory stores it in
 * categoryId, asks SyncDataLogic for fresh data and restarts one of the book loaders. Otto bus
 * events and broadcast receivers restart the loaders again when requests finish, and
 * onLoadFinished swaps each cursor into the cloud adapter or the subscribe adapter while toggling
 * the empty and loading views. Most UI work is posted to a main-thread Handler, so steps take
 * effect in the order they were posted.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.CloudBookWaterfallAdapter;
import com.cyvoria.eReader.adapter.SubscribeShelfWaterfallAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendBook;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ShelfCategoryListLayoutV5;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the loader callback for all four loader ids, as the row listener for the cloud adapter
 * and as the click listener for the header buttons. The hosting activity must implement
 * OnFragmentAction, or onAttach throws.
 */
public class CloudFragmentV5 extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
                ,CloudBookWaterfallAdapter.CloudBookListener ,View.OnClickListener{
    
    /////////StaticNumber Start/////////////
    public final static  int ID_BOOK_CLOUD       =  0;
    public final static  int ID_CATEGORY_CLOUD   =  1;
    public final static  int ID_BOOK_RECOMMEND   =  2;
    public final static  int ID_SUBSCRIBE        =  3;
    /////////StaticNumber End/////////////
  	private Handler mHandler ;
    protected View rootView; 
    protected CloudBookWaterfallAdapter mAdapter;
    protected SubscribeShelfWaterfallAdapter mSubscribeAdapter;
    /**
     * Package read from UserPreferencesManager; its first value is the package id passed to every
     * BookShelfLogic and SyncDataLogic call. It is re-read in initData and refreshFilter and stays
     * null until initData runs.
     */
    protected ShePair pkg;
    protected ListView bookListV;
    protected View bookListHeaderView;
    protected RelativeLayout emptyView;
    protected RelativeLayout subscribeEmptyView;
    protected View bookListTopDivider;
    /**
     * Category whose books are shown. Null means no category is chosen yet: the two tab refresh
     * methods call onChangeCategory only while it is null, and the ID_BOOK_CLOUD loader is never
     * started for a null id.
     */
    protected String categoryId;
    protected ImageView shelfLoadingView;
    private RelativeLayout rlcategoryListLayout;
    private ImageView imgCategoryAll;
    private ImageView imgCategoryShadow;
    private ShelfCategoryListLayoutV5 categoryListLayout;
    private ImageView imgLaunchAR;
    /**
     * Tab id picked by the last tab refresh: the stored last selection when a tab matches it,
     * otherwise the first tab.
     */
    private String mSelectID;
    /**
     * Non-null while the matching 18X dialog is on screen. onChangeCategory returns early while
     * either dialog field is set, so a second 18X tab change cannot stack a second dialog.
     */
    private Dialog check18XDialog;
    private KollectDialogFragment passwordDialog;
    /**
     * Time of the last accepted book tap, from SystemClock.elapsedRealtime and shared by both
     * adapters' onOpenBookInfo handlers. A tap within 500 ms of it is dropped and does not move
     * it, so taps at 10,000, 10,300 and 10,550 ms open only the first and the third.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    protected OnFragmentAction onFragmentAction;   
    /**
     * Tab items rebuilt by the tab refresh methods. They are handed both to categoryListLayout
     * and, from onClick, to the activity's full category list.
     */
    private ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<BookShelfTabItem>();

    /**
     * List position saved by onClickSubscription so the reload after a follow change can return
     * there; -1 means nothing is waiting to be restored. keepPosTop holds the pixel offset of the
     * first visible child at that moment.
     */
    private int keepPosIndex = -1;
    private int keepPosTop;
    /**
     * Tickets returned by buyOrJoinOrSubscribe for the latest cancel request and the latest follow
     * request. The broadcast receivers act only on a broadcast that carries the same ticket.
     */
    private long deleteTicket;
    private long orderTicket;
    /**
     * Tag sent with each book list request and compared with event.viewId in onGetBookListDone, so
     * a result tagged for another view does not trigger a reload here.
     */
    private int randomViewID = 0;
    /**
     * Number of delayed retries initData has made while the stored package's first value is "-2";
     * it is capped at five.
     */
    private int initFailCount = 0;
    /**
     * Takes no arguments; all state comes from preferences once the view is created.
     */
    public static CloudFragmentV5 newInstance(){
        CloudFragmentV5 fragment = new CloudFragmentV5();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast at attach time rather than at the first book open that passes
            // onFragmentAction to BookShelfLogic.
            onFragmentAction = (OnFragmentAction) activity;
        }
        catch(ClassCastException ex) {
            throw new ClassCastException(activity.toString()+" must implement OnFragmentAction");
        }
        // Registered here and unregistered in onDetach, so the @Subscribe methods receive events
        // for the whole attached period, including before onCreateView has built the views.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
        // After detach, book-open calls would pass null here instead of a reference to the old
        // activity.
        onFragmentAction = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_cloud_5, container, false);

        // Must exist before findView runs: findView ends with showEmptyView, which silently does
        // nothing while mHandler is null.
        mHandler = new Handler(Looper.getMainLooper());
        // Math.random() lies in [0, 1), so the tag ranges from 1 to 9999; a draw of 0.5 gives
        // (int)5000.5 = 5000.
        randomViewID = (int)((Math.random() * 9999) + 1);
        
        // findView runs before init because init wires categoryListLayout to bookListV, and the
        // loaders it starts fill the list views.
        findView();
        init();
        
        return rootView;  
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the AR launch icon only for a logged-in experience account. The service check
        // value must equal "1" ignoring case, and the URL must be non-empty and contain a comma.
        // For example, check "1" with an empty URL hides the icon. onLoginStatusChange repeats the
        // same test.
        if (PersonalLogic.getInstance().isLogin()) {
            if (PersonalLogic.getInstance().isExperience()) {
                boolean isOpenAR = UserPreferencesManager.getInstance().getDataArGuidedTourServiceCheck().equalsIgnoreCase("1");
                
                if (isOpenAR) {
                    String url = UserPreferencesManager.getInstance().getDataArGuidedTourServiceUrl();
                    
                    // A URL without a comma turns the icon off even when the check value is "1".
                    if (url.length() > 0 && url.contains(",")) {
                        isOpenAR = true;
                    } else {
                        isOpenAR = false;
                    }
                }
                imgLaunchAR.setVisibility(isOpenAR ? View.VISIBLE : View.GONE);
            } else {
                imgLaunchAR.setVisibility(View.GONE);
            }
        } else {
            imgLaunchAR.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receivers are live only between onStart and onStop, so follow results, cancel
        // results and swipe-refresh broadcasts that arrive while the fragment is stopped are not
        // handled here.
        IntentFilter filter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, filter);
        filter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, filter);
        // The swipe-refresh broadcast is matched by its literal action name, not by a RequestType.
        filter = new IntentFilter("action_swipe_refresh_start");
        CommunicationsManager.getInstance().registerReceiver(rSwipeRefresh, filter);
        
        // Click listeners follow the same start/stop span as the receivers, and onStop detaches
        // them again with null.
        setupListener(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(rSwipeRefresh);
        
        setupListener(false);
    }
    
    private void findView(){
        // Every view lookup happens once per onCreateView, and all later code uses these fields.
        bookListV = (ListView)rootView.findViewById(R.id.book_listV);
        emptyView = (RelativeLayout)rootView.findViewById(R.id.book_empty_layout);
        subscribeEmptyView = (RelativeLayout)rootView.findViewById(R.id.follow_book_empty_layout);
        shelfLoadingView = (ImageView) rootView.findViewById(R.id.book_shelf_loading);
        rlcategoryListLayout = (RelativeLayout) rootView.findViewById(R.id.rl_category_list_layout);
        imgCategoryAll = (ImageView) rootView.findViewById(R.id.img_category_all);
        imgCategoryShadow = (ImageView) rootView.findViewById(R.id.img_category_shadow);
        imgLaunchAR = (ImageView) rootView.findViewById(R.id.imgLaunchAR);

        // Spacer header with the tab-row height. It is not added here; refreshListHeaderView adds
        // it, at most once.
        bookListHeaderView = new View(getActivity());
        bookListHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,(int)getResources().getDimension(R.dimen.recycle_tab_height)));

        bookListTopDivider = new View(getActivity());   
        // Plain divider kept at the top of the list as its first header.
        bookListTopDivider.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
                (int)getResources().getDimension(R.dimen.cloud_list_horizontal_divider_height)));
        
        // After this the list has exactly one header, which is the count refreshListHeaderView
        // checks before it adds the spacer.
        bookListV.addHeaderView(bookListTopDivider);
        // The list starts with the empty layout and loading spinner showing until a loader
        // delivers rows.
        showEmptyView();
    }
    
    private void init(){        
        // Both adapters start without a cursor; restartBookLoader later decides which one the list
        // shows.
        mAdapter = new CloudBookWaterfallAdapter(getActivity(), null, 0, this);
        mSubscribeAdapter = new SubscribeShelfWaterfallAdapter(getActivity(), null);
        mSubscribeAdapter.setSubscribeClickListener(mSubscribeClickListener);

        // Tabs are wired before initData, so the tab callbacks fired by the first tab refresh are
        // handled.
        initCategoryList();
        initData();
    }
    
    private void setupListener(boolean isSet){
        // Null checks let this run even if a layout lacks one of the buttons.
        if (imgCategoryAll != null) {
            imgCategoryAll.setOnClickListener(isSet?this:null);
        }
        if (imgLaunchAR != null) {
            imgLaunchAR.setOnClickListener(isSet?this:null);
        }
    }

    private void initData(){
        pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        
        // Any first value other than "-2" proceeds; "-2" schedules a retry.
        if (!pkg.first.equals("-2")) {
            // The retry counter is reset here, so a later "-2" after a good read gets a fresh set
            // of five retries.
            initFailCount = 0;

            // Queues the spacer header before the tabs are built, so the list has its final header
            // count before any cursor arrives.
            refreshListHeaderView();
            
            // Trial packages get their fixed tabs without a database query. The refresh is posted
            // so it runs after the header change queued just before it.
            if (this.isTrialPkg(pkg.first)) {
                mHandler.post(new Runnable() {
                    public void run() {
                        refreshTabViewForTrial();
                    }
                });
            } 
            else {
                // Non-trial packages read their categories through ID_CATEGORY_CLOUD, and
                // onLoadFinished then builds the tabs.
                restartCategoryLoader();
            }
        
        } else {
            // retry a few times while the selected package is not yet available
            if (initFailCount < 5) {
                // Five retries 5 s apart: with the value stuck, reads happen at 0, 5, 10, 15, 20
                // and 25 s, and then initData stops with no tabs loaded.
                initFailCount ++;

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        initData();
                    }
                }, 5000);
            }
        }
    }

    private void restartCategoryLoader() {
        mHandler.post(new Runnable() {
            public void run() {
                // Loader work is posted and checked with isAdded, because the fragment may have
                // been removed by the time the post runs, and LoaderManager would then act on a
                // detached fragment.
                if (isAdded()) {
                    LoaderManager.getInstance(CloudFragmentV5.this).restartLoader(ID_CATEGORY_CLOUD, null, CloudFragmentV5.this);
                }
            }
        });
    }

    /**
     * Picks the adapter and loader for the current package and category. Both trial tabs use
     * ID_BOOK_RECOMMEND with mAdapter, a subscribe category uses ID_SUBSCRIBE with
     * mSubscribeAdapter, and any other category uses ID_BOOK_CLOUD with mAdapter. A trial package
     * whose category is neither trial tab starts nothing.
     */
    private void restartBookLoader(){

        mHandler.post(new Runnable() {
            public void run() {
                if (isAdded()) {
                    if (isTrialPkg(pkg.first)) {
                        if (isFreeTrialMagazineCategory(null)) {
                            // Releases the other adapter's cursor before switching. setAdapter is
                            // called only when the list holds a different adapter type, so the
                            // list keeps its scroll state when the type is unchanged.
                            mSubscribeAdapter.swapCursor(null);
                            if (!(bookListV.getAdapter() instanceof CloudBookWaterfallAdapter)) {
                                bookListV.setAdapter(mAdapter);
                            }

                            LoaderManager.getInstance(CloudFragmentV5.this).restartLoader(ID_BOOK_RECOMMEND, null, CloudFragmentV5.this);
                        } 
                        else if (isFreeTrialRecommendBuyCategory(null)) {
                            mSubscribeAdapter.swapCursor(null);
                            if (!(bookListV.getAdapter() instanceof CloudBookWaterfallAdapter)) {
                                bookListV.setAdapter(mAdapter);
                            }

                            LoaderManager.getInstance(CloudFragmentV5.this).restartLoader(ID_BOOK_RECOMMEND, null, CloudFragmentV5.this);
                        }
                        
                    } 
                    else {
                        if (BookDBManager.isSubscribeCategory(categoryId)) {
                            // The mirror case: the cloud adapter drops its cursor and the list
                            // switches to the subscribe adapter.
                            mAdapter.swapCursor(null);
                            if (!(bookListV.getAdapter() instanceof SubscribeShelfWaterfallAdapter)) {
                                bookListV.setAdapter(mSubscribeAdapter);
                            }

                            LoaderManager.getInstance(CloudFragmentV5.this).restartLoader(ID_SUBSCRIBE, null, CloudFragmentV5.this);
                        }
                        else {
                            mSubscribeAdapter.swapCursor(null);
                            if (!(bookListV.getAdapter() instanceof CloudBookWaterfallAdapter)) {
                                bookListV.setAdapter(mAdapter);
                            }

                            // isRecommendBuy tells onCreateLoader to use the buy-recommend loader
                            // instead of the category loader for this id.
                            Bundle args = new Bundle();
                            args.putBoolean("isRecommendBuy", isRecommendBuyCategory());
                            // A null categoryId means no tab is chosen yet, so no cloud loader is
                            // started, although the adapter switch above has already happened.
                            if (categoryId != null) {
                                LoaderManager.getInstance(CloudFragmentV5.this).restartLoader(ID_BOOK_CLOUD, args, CloudFragmentV5.this);
                            }
                        }

                    }
                }
            }
        });
    }

    /**
     * Restarts the same loader restartBookLoader would pick, two seconds later, but leaves the
     * adapters and the list as they are. It relies on the list already showing the adapter for the
     * current category.
     */
    public void updateBookShelfStatus() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (isAdded()) {
                    if (isTrialPkg(pkg.first)) {
                        if (isFreeTrialMagazineCategory(null)) {
                            LoaderManager.getInstance(CloudFragmentV5.this).restartLoader(ID_BOOK_RECOMMEND, null, CloudFragmentV5.this);
                        }
                        else if (isFreeTrialRecommendBuyCategory(null)) {
                            LoaderManager.getInstance(CloudFragmentV5.this).restartLoader(ID_BOOK_RECOMMEND, null, CloudFragmentV5.this);
                        }

                    } 
                    else {
                        if (BookDBManager.isSubscribeCategory(categoryId)) {
                            LoaderManager.getInstance(CloudFragmentV5.this).restartLoader(ID_SUBSCRIBE, null, CloudFragmentV5.this);
                            
                        } 
                        else {
                            Bundle args = new Bundle();
                            args.putBoolean("isRecommendBuy", isRecommendBuyCategory());
                            if (categoryId != null) {
                                LoaderManager.getInstance(CloudFragmentV5.this).restartLoader(ID_BOOK_CLOUD, args, CloudFragmentV5.this);
                            }
                        }

                    }
                }
            }
        }, 2000); 
    }
    
    @Override
    public void onOpenBookInfo(CursorAdapter adapter, String isbnId, AdapterExtraData extraData) {
        // elapsedRealtime keeps counting during sleep and does not jump when the wall clock is
        // changed, so the 500 ms window holds across clock changes.
        long currentTime = SystemClock.elapsedRealtime();
        if ((currentTime - startTime) < PREVENT_DUPLICATE_CLICK_TIME) {
            return;
        }
        startTime = currentTime;

        // Only the trial magazine tab opens the recommend-book info page. The trial recommend-buy
        // tab and every non-trial category go through showBookInfoPage. Exceptions from the open
        // call are printed and go no further.
        if (isTrialPkg(pkg.first) && isFreeTrialMagazineCategory(null)) {
            try{
                BookShelfLogic.getInstance().openBookInfo(isbnId, onFragmentAction, getActivity(), BookLogic.BookSelfType.Recommend_Book,
                    "", "", getString(R.string.category_trial));
            }catch(Exception e){
                e.printStackTrace();
            }
        } 
        else {
            showBookInfoPage(isbnId, extraData);
        }
    }

    private void showBookInfoPage(final String isbnId, final AdapterExtraData extraData) {
        
        // Re-reads the package from preferences into a local that hides the pkg field. pkgId stays
        // "-1" only when that read returns null.
        ShePair pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        String pkgId = "-1";

        if (pkg != null) {
            pkgId = pkg.first;
        }

        // Series or multi-volume books in a non-trial package open SeriesBookInfoActivityV5 with
        // their details in extras. Every other book goes through BookShelfLogic.openBookOrInfo.
        if ((extraData.isSeriesBook || extraData.isMultipleBook) && !isTrialPkg(pkg.first)) {

            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());

            // The series page receives the ISBN from the extra data, while the tapped row's id
            // travels separately as bookId.
            bundle.putString("isbn_id", extraData.isbn);
            // The subscribe category is sent as "-1" instead of its own id.
            bundle.putString("categoryId", BookDBManager.isSubscribeCategory(categoryId)? "-1":categoryId);
            bundle.putString("pkgId", pkgId);
            bundle.putBoolean("is_18X", extraData.is18X);

            // Buy packages are tagged Buy and all others Cloud. The tracking label follows the
            // same order of checks: buy, then fiction, then the normal-package label.
            bundle.putString("BookSelfType", isBuyPkg(pkgId) ? BookLogic.BookSelfType.Buy.toString():BookLogic.BookSelfType.Cloud.toString());
            bundle.putString("bookId", isbnId);

            if (isBuyPkg(pkgId)) {
                bundle.putString("ga_tag_category", getString(R.string.category_buy));
                
            } else if (isFictionPkg(pkgId)) {
                bundle.putString("ga_tag_category", getString(R.string.category_fictionpkg));
                
            } else {
                bundle.putString("ga_tag_category", getString(R.string.category_normalpkg));
            }

            intent.putExtras(bundle);
            intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
            getActivity().startActivity(intent);
            
        } else {
            String pkgIdCopy = pkgId;
            BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
            String fictionTag = "";
            // Same order of package-type checks as the series branch. Both non-buy types use Cloud
            // and differ only in the label.
            if (isBuyPkg(pkgId)) {
                bookSelfType = BookLogic.BookSelfType.Buy;
                fictionTag = getString(R.string.category_buy);
                
            } else if (isFictionPkg(pkgId)) { 
                bookSelfType = BookLogic.BookSelfType.Cloud;
                fictionTag = getString(R.string.category_fictionpkg);
                
            } else {
                bookSelfType = BookLogic.BookSelfType.Cloud;
                fictionTag = getString(R.string.category_normalpkg);
                
            }

            BookShelfLogic.getInstance().openBookOrInfo(isbnId, onFragmentAction, getActivity(),
                bookSelfType, extraData.isMultipleBook, pkgIdCopy, categoryId, fictionTag);
        }
    }
    
    @Override
    public void onClickSubscription(String isbnId) {
        
        // Experience accounts only get a toast. Otherwise, with a network, a book whose orderType
        // is 1 toggles its follow state, and any other book, or one not found, sends the user to
        // the book store.
        if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
            final Activity activity = getActivity();
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5)activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
            }
        }
        else if (SystemManager.checkNetWorkState(getActivity())) {
            BookInfo book = null;
            book = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), isbnId);

            if (book != null && book.getOrderType() == 1) {
                // checkBooOrder returning true means the book is already followed, so the request
                // below is a cancel.
                boolean checkBooOrder = BookLogic.getInstance().checkBooOrder(book.getBook_ISBN());

                // The first log label is used when checkBooOrder is false and the second when it
                // is true.
                String subscribeType = !checkBooOrder ? "加入追蹤" : "取消追蹤";
                BookLogManager.getInstance().saveLogBtn("追蹤書籍", subscribeType);

                UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                // Without a mission token no request is sent, but the list position is still saved
                // below.
                if (missionToken != null) {
                    String userID = SystemManager.getInstance().getCurrentUser();
                    OrderBookNotificationParam param = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN() ,
                            missionToken.getX_AUTH_TOKEN() , "0", book.getBook_ISBN(), isbnId, this.pkg.first, userID, book.getBook_name());
                    if (checkBooOrder) {
                        // The boolean after false chooses cancel (true) or follow (false). The
                        // ticket delivered to the callback is what deleteReceiver or orderReceiver
                        // matches before reloading.
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),param, false, true, book.getOrderType(), new BookLogic.BookNotifyTicketListener() {

                            @Override
                            public void onReceivedTicket(long ticket) {
                                deleteTicket = ticket;
                            }
                        });
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(),param, false, false, book.getOrderType(), new BookLogic.BookNotifyTicketListener() {
                            
                            @Override
                            public void onReceivedTicket(long ticket) {
                                orderTicket = ticket;
                            }
                        });
                    }
                }

                // Saves the first visible row and its top offset, so onLoadFinished for
                // ID_BOOK_CLOUD can return to the same place after the reload. An empty list gives
                // an offset of 0.
                keepPosIndex = bookListV.getFirstVisiblePosition();
                View v = bookListV.getChildAt(0);
                keepPosTop = (v == null) ? 0 : v.getTop();
            } else {
                SystemManager.getInstance().gotoBookStore(getActivity());
            }
        }
    }
    
    private void initCategoryList() {
        categoryListLayout = (ShelfCategoryListLayoutV5) rootView.findViewById(R.id.category_list_layout);
        // Lets the tab layout work with the fragment's list as its scroll source; its scroll
        // callbacks arrive through the listener below.
        categoryListLayout.setHasParentContainer(true);
        categoryListLayout.setListView(bookListV);
        categoryListLayout.setListener(new ShelfCategoryListLayoutV5.ShelfCategoryListListener() {
            @Override
            public void onTabScrollStateChanged(RecyclerView view,int newState) {
                // The shadow under the tab row shows while the tabs are dragged or settling and
                // hides when they come to rest.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        imgCategoryShadow.setVisibility(View.GONE);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        imgCategoryShadow.setVisibility(View.VISIBLE);
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        imgCategoryShadow.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onTabScrolled(RecyclerView view, int dx, int dy) {

            }
            @Override
            public void onViewPagerPageScrollStateChanged(int arg0) {

            }
            @Override
            public void onViewPagerPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onClickTab(String mCategoryId) {
                // Tapping the tab that is already selected only scrolls the list to the top; a
                // different tab arrives through onViewPagerPageSelected.
                if (mCategoryId.equals(CloudFragmentV5.this.categoryId)) {
                    listScrollToTop();
                }
            }
            @Override
            public void onViewPagerPageSelected(String mCategoryId,String mCategoryName,int mPagerPosition) {
                // Every page selection funnels into onChangeCategory, which also drops quick
                // repeats of the same id.
                onChangeCategory(mCategoryId,mPagerPosition);
            }

            @Override
            public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount) {

                if (getActivity() != null && getActivity() instanceof MainActivityV5 ) {

                    MainActivityV5 activity =(MainActivityV5)getActivity();
                    // Pull-to-refresh is enabled only while row 0, the top divider header, is the
                    // first visible row, so it cannot start mid-list.
                    activity.setRefreshEnable(firstVisibleItem == 0 ? true : false);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
    }       

    /**
     * Queued on the handler behind earlier UI steps. It detaches the adapter, clears the cloud
     * cursor and reattaches mAdapter, which leaves the cloud adapter attached, empty and hidden
     * even if the subscribe adapter was showing.
     */
    private void clearBookList() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    showEmptyView();
                    bookListV.setVisibility(View.GONE);
                    bookListV.setAdapter(null);
                    mAdapter.swapCursor(null); 
                    bookListV.setAdapter(mAdapter);
                }
            });
        }
        
    }

    /**
     * Time and id of the last accepted tab change, used to drop a repeat of the same category
     * within 1500 ms.
     */
    long lastChangeTime = 0;
    String lastCategoryId = "";
    
    /**
     * Applies a tab selection. It scrolls to the top, stores the new id in categoryId (after the
     * 18X check for adult categories), restarts the matching loader, asks SyncDataLogic for fresh
     * data, and then saves the id as the package's last selection.
     */
    private void onChangeCategory(final String categoryId, final int previousPosition) {

        // Nothing can be loaded without a package, so tab events that come before initData are
        // ignored.
        if (pkg == null) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean maybeDuplicate = false;

        if ((now - lastChangeTime) < 1500) {
            maybeDuplicate = true;
        }
        
        // Only the same id within 1500 ms is dropped. Switching from A to B 200 ms after choosing
        // A still goes through, while a second A at 200 ms does not.
        if (maybeDuplicate && lastCategoryId.equals(categoryId)) {
            return;
        }
        
        lastChangeTime = now;
        lastCategoryId = categoryId;
        
        if (getActivity() != null && getActivity() instanceof MainActivityV5 ) {
            MainActivityV5 activity = (MainActivityV5)getActivity();
            // Stops a running pull-to-refresh spinner, because the list is about to change.
            activity.setRefreshing(false);
        }
        
        if (mHandler !=null) {
            // The whole switch runs in one posted runnable. A return inside it exits only the
            // runnable, which also skips saving the last selection and resetting keepPosIndex at
            // its end.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listScrollToTop();
                    
                    // Trial tabs set the category first, so restartBookLoader and the later loader
                    // callbacks see the new id.
                    if (isTrialPkg(pkg.first) && isFreeTrialMagazineCategory(categoryId)) {
                        CloudFragmentV5.this.categoryId = categoryId;
                        
                        restartBookLoader();
                        getRecommendBookList();
                    } 
                    else if(isTrialPkg(pkg.first) && isFreeTrialRecommendBuyCategory(categoryId)) {
                        CloudFragmentV5.this.categoryId = categoryId;
                        
                        restartBookLoader();
                        getBuyRecommendBookList();
                        
                    } else if (BookDBManager.is18xCategoryOrIsbn(categoryId)) {
                        
                        // For 18X categories, categoryId changes only after a check passes. A
                        // refusal moves the tab list to previousPosition and reloads the category
                        // still held in categoryId.
                        synchronized (CloudFragmentV5.this){
                            String secretKey = UserPreferencesManager.getInstance().get18ProtectMiMa();
                            // A non-empty stored password leads to a password prompt; otherwise
                            // the age confirmation dialog is used.
                            if (secretKey.length() > 0){
                                if (CloudFragmentV5.this.passwordDialog != null){
                                    return;
                                }
                                
                                // Stored in the field before any setup, so the early return above
                                // sees it while this dialog is being built and shown.
                                CloudFragmentV5.this.passwordDialog = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
                                final KollectDialogFragment dialogFragment = CloudFragmentV5.this.passwordDialog;             
                                dialogFragment.setTitle(getString(R.string.check_18x_password_dlg_title));
                                
                                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View content = layoutInflater.inflate(R.layout.subview_input_password_v5, null, false);
                                final EditText edPass = (EditText)content.findViewById(R.id.ed_pass_for_check);
                                final TextView txMsg = (TextView)content.findViewById(R.id.tx_checkpass_err_message);
                                final Button btnFocus = (Button)content.findViewById(R.id.btn_get_focus);
                                edPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        // Focusing the field again after a wrong entry hides the
                                        // error text and restores the normal text colour.
                                        if (hasFocus && txMsg.getVisibility() == View.VISIBLE) {
                                            txMsg.setVisibility(View.INVISIBLE);
                                            edPass.setTextColor(Color.parseColor("#333333"));
                                        }
                                    }
                                });
                                edPass.addTextChangedListener(new TextWatcher() {
                                    
                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        // Typing any character also clears the error state, so the
                                        // red colour lasts only until the next edit.
                                        if (edPass.getText().length() > 0) {
                                            txMsg.setVisibility(View.INVISIBLE);
                                            edPass.setTextColor(Color.parseColor("#333333"));
                                        }                                           
                                    }
                                    
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }
                                    
                                    @Override
                                    public void afterTextChanged(Editable s) {
                                    }
                                });
                                
                                dialogFragment.setView(content);
                                dialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogFragment.dismiss();
                                        // Clearing the field reopens the guard, so the next 18X
                                        // tab change can show a new prompt.
                                        CloudFragmentV5.this.passwordDialog = null;
                                        
                                        categoryListLayout.setTabListPosition(previousPosition);
                                        
                                        restartBookLoader();
                                        getCurCategoryBookList(false);
                                    }
                                });
                                dialogFragment.setRightButton(getString(R.string.reader_button_ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Focus moves to a hidden button first, so focusing the
                                        // field later fires the listener that clears the error.
                                        edPass.clearFocus();
                                        btnFocus.setFocusable(true);
                                        btnFocus.requestFocusFromTouch();
                                        String inputPass = edPass.getText().toString();
                                        // An empty entry is ignored and the dialog stays open.
                                        if (inputPass.length() == 0){
                                            return;
                                        }
                                        
                                        // Compared with the stored value read again at tap time,
                                        // not with the one read when the dialog was built.
                                        if (inputPass.equals(UserPreferencesManager.getInstance().get18ProtectMiMa())){
                                            dialogFragment.dismiss();
                                            CloudFragmentV5.this.passwordDialog = null;
                                            
                                            CloudFragmentV5.this.categoryId = categoryId;
                                            
                                            restartBookLoader();
                                            getCurCategoryBookList(false);
                                        }else{
                                            // A wrong entry keeps the dialog open and only changes
                                            // the colour and shows the message.
                                            edPass.setTextColor(Color.parseColor("#B01D00"));
                                            txMsg.setVisibility(View.VISIBLE);
                                        }
                                        
                                    }
                                });
                                // Not cancelable, so the only ways out are the two buttons, and
                                // both clear passwordDialog.
                                dialogFragment.setCancelable(false);
                                dialogFragment.show(getChildFragmentManager(), "KollectDialogFragment");
                                
                            }else{
                                if (check18XDialog != null){
                                    return;
                                }
                                
                                // get18Alert returning true means the age question was already
                                // answered yes, and the category opens directly.
                                boolean is18 = UserPreferencesManager.getInstance().get18Alert();
                                if (is18 == false){
                                    Dialog dlg = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog, getString(R.string.kbook_alert)+"\n\n"+ getResources().getString(R.string.is_18_alert),
                                            getResources().getString(R.string.no_18), getResources().getString(R.string.is_18),
                                            new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                                        @Override
                                        public void onRightBtnOnClick() {
                                            // Confirming stores the answer, so later 18X tab
                                            // changes skip this dialog.
                                            UserPreferencesManager.getInstance().is18Alert(true);
                                            CloudFragmentV5.this.categoryId = categoryId;
                                            restartBookLoader();
                                            getCurCategoryBookList(false);
                                            check18XDialog = null;
                                        }
                                        
                                        @Override
                                        public void onLeftBtnOnClick() {
                                            // Declining stores false, so the question is asked
                                            // again next time.
                                            UserPreferencesManager.getInstance().is18Alert(false);
                                            
                                            categoryListLayout.setTabListPosition(previousPosition);
                                            
                                            restartBookLoader();
                                            getCurCategoryBookList(false);
                                            check18XDialog = null;
                                        }
                                    });
                                    dlg.setCancelable(false);
                                    // Stored before show, so the guard above sees it while the
                                    // dialog is up; each button clears it.
                                    check18XDialog = dlg;
                                    dlg.show();
                                }else{
                                    CloudFragmentV5.this.categoryId = categoryId;
                                    restartBookLoader();
                                    getCurCategoryBookList(false);
                                }
                            }
                        }
                    } 
                    else if (BookDBManager.isSubscribeCategory(categoryId)) {
                        // Subscribe categories load through ID_SUBSCRIBE once restartBookLoader
                        // switches the list to the subscribe adapter.
                        CloudFragmentV5.this.categoryId = categoryId;
                        
                        restartBookLoader();
                        getSubscribeList();
                    } 
                    else if(BookDBManager.isSuggestBookCategory(categoryId)){
                        // Suggest-book categories request their own list keyed by package and
                        // category.
                        CloudFragmentV5.this.categoryId = categoryId;
                        
                        restartBookLoader();
                        getSuggestBooks(pkg.first,categoryId);
                    }
                    else {
                        CloudFragmentV5.this.categoryId = categoryId;
                        
                        restartBookLoader();
                        
                        // Non-trial recommend-buy uses the buy-recommend request. Other categories
                        // request the category's list without forcing a refresh.
                        if (isRecommendBuyCategory()) {
                            getBuyRecommendBookList();
                            
                        } else {    
                            getCurCategoryBookList(false);
                        }
                    }
                    // Runs right after the branch above, so for 18X categories the id is saved as
                    // soon as a dialog is shown, before the user answers.
                    UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(pkg.first, categoryId);
                    // A tab change drops any position still waiting to be restored from a follow
                    // change.
                    keepPosIndex = -1;
                }
            });
        }
    }
    
    private void getCurCategoryBookList(boolean needRefresh) {

        getCommonBookList(categoryId,needRefresh);  
    }

    @Deprecated
    private void getSubscribeList() {
    }

    private void getCommonBookList(String tagId,boolean needRefresh) {
        // The string form of randomViewID tags the request, for example 4821 becomes "4821", and
        // onGetBookListDone compares it with event.viewId.
        SyncDataLogic.getInstance().getBookListV5(pkg.first, tagId, "", randomViewID + "",needRefresh);
    }
    
    private void getBuyRecommendBookList() {
        SyncDataLogic.getInstance().getBuyRecommendV5();
    }

    private void getRecommendBookList() {
        SyncDataLogic.getInstance().getRecommendBookV5();
    }

    private void getSuggestBooks(String pkgId, String categoryId){
        SyncDataLogic.getInstance().getSuggestBooks(pkgId, categoryId);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds the cursor loader for each id from the current categoryId and pkg. A null pkg
        // falls back to package id "0".
        String filter = "";

        String categoryIdCopy = categoryId;
        String pkgIdCopy = pkg != null ? pkg.first : "0";
        // Fiction packages filter by the category id; all other packages pass "-1".
        if (isFictionPkg(pkgIdCopy)) {
            filter = categoryId;
        }else{
            filter = "-1";
        }
        
        if (mAdapter != null) {
            // Records the category on mAdapter when the loader is created. onLoadFinished compares
            // against it to drop cursors for a category that is no longer selected, including
            // subscribe results.
            mAdapter.setCurrentCategoryId(categoryId);
        }
        
        Loader<Cursor> tagLoader = null;
        switch (id) {
            case ID_CATEGORY_CLOUD:
                tagLoader = BookShelfLogic.getInstance().getPkgCagegoryLoader(pkgIdCopy);
                break;
            case ID_SUBSCRIBE:
                // The track-book loader is built per user, with the package id and the stored last
                // local un-download choice.
                boolean lastLocalUnDownload = PersonalLogic.getInstance().getLastLocalUnDownload();
                String userId = SystemManager.getInstance().getCurrentUser();
                tagLoader = BookShelfLogic.getInstance().getTrackBookLoader(userId, lastLocalUnDownload, "-1", pkgIdCopy, "0");
                break;
            case ID_BOOK_RECOMMEND:
                // Returns null when the trial package's resolved category is neither trial tab.
                if (isTrialPkg(pkgIdCopy) && isFreeTrialMagazineCategory(null)) {
                    tagLoader = BookShelfLogic.getInstance().getRecommendBookLoader();
                } 
                else if(isTrialPkg(pkgIdCopy) && isFreeTrialRecommendBuyCategory(null)) {
                    tagLoader = BookShelfLogic.getInstance().getBuyRecommendLoader();
                }
                break;
            case ID_BOOK_CLOUD:
                // args comes from restartBookLoader or updateBookShelfStatus, and both always put
                // isRecommendBuy for this id.
                boolean isRecommendBuy = args.getBoolean("isRecommendBuy",false);
                if (categoryIdCopy != null) {
                    if (isRecommendBuy) {
                        tagLoader = BookShelfLogic.getInstance().getBuyRecommendLoader();
                    } else {
                        tagLoader = BookShelfLogic.getInstance().getCloudContentExLoader(categoryIdCopy, pkgIdCopy, filter);
                    }
                } else {
                    // With no category, the cloud adapter is emptied and null is returned.
                    mAdapter.swapCursor(null);
                }
                break;
        }
        
        return tagLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        String pkgIdCopy = pkg != null? pkg.first:"0";
        switch (loader.getId()) {
            case ID_CATEGORY_CLOUD:
                // Trial packages rebuild their fixed tabs whatever the cursor holds. Non-trial
                // tabs need an open cursor.
                if (!isTrialPkg(pkgIdCopy)) {
                    if (data != null && !data.isClosed()) {
                        refreshTabViewForNonTrial(data);
                    }
                } else {
                    refreshTabViewForTrial();
                }
                
                break;
            case ID_SUBSCRIBE:
                // Applied only while a subscribe category is still selected, so a late cursor
                // after a switch away does not touch the views.
                if (BookDBManager.isSubscribeCategory(categoryId)) {
                    if (bookListV != null) {
                        // Rows present hide the empty layout; zero rows or a null cursor show it
                        // and make the list invisible while it keeps its place in the layout.
                        if (data != null && data.getCount() > 0) {
                            hideEmptyView();
                            
                            bookListV.setVisibility(View.VISIBLE);
                            
                        } else {
                            showEmptyView();
                            
                            bookListV.setVisibility(View.INVISIBLE);
                        }
                    }
                    
                    // The cursor is swapped in only if it was created for the category now
                    // selected.
                    if (data != null && !data.isClosed() && categoryId.equals(mAdapter.getCurrentCategoryId())) {
                        
                        mSubscribeAdapter.swapCursor(data);
                    } 
                }
                
                if (getActivity() != null && getActivity() instanceof MainActivityV5 ) {
                    MainActivityV5 activity = (MainActivityV5)getActivity();
                    activity.setRefreshing(false);
                }
                break;
            case ID_BOOK_RECOMMEND:
                if (isTrialPkg(pkgIdCopy)) {
                    if (bookListV != null) {
                        if (data != null && data.getCount() > 0) {
                            hideEmptyView();
                            
                            bookListV.setVisibility(View.VISIBLE);
                            
                        } else {
                            showEmptyView();
                            
                            bookListV.setVisibility(View.INVISIBLE);
                        }
                    }
                    
                    if (data != null && !data.isClosed()) {
                        
                        if (mAdapter != null) {
                            // The data type tells the adapter which row layout the cursor holds,
                            // and it follows the trial tab currently resolved.
                            if (isFreeTrialMagazineCategory(null)) {
                                mAdapter.setCloudBookDataType(CloudBookWaterfallAdapter.CLOUD_BOOK_DATA_TYPE.RECOMMEND);
                            } 
                            else if (isFreeTrialRecommendBuyCategory(null)) {
                                mAdapter.setCloudBookDataType(CloudBookWaterfallAdapter.CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND);
                            }
                            
                            mAdapter.swapCursor(data, isTrialPkg(pkgIdCopy), isFictionPkg(pkgIdCopy), isBuyPkg(pkgIdCopy));
                        }
                        
                    }
                
                }
                if (getActivity() != null && getActivity() instanceof MainActivityV5 ) {
                    MainActivityV5 activity = (MainActivityV5)getActivity();
                    activity.setRefreshing(false);
                }
                break;
            case ID_BOOK_CLOUD:

                // The same checks as restartBookLoader in reverse, so a cloud cursor that finishes
                // after a switch to a subscribe category or a trial package is ignored.
                if (categoryId != null && !BookDBManager.isSubscribeCategory(categoryId) && !isTrialPkg(pkgIdCopy)) {
                    if (bookListV != null) {
                        if (data != null && data.getCount() > 0) {
                            hideEmptyView();
                            
                            bookListV.setVisibility(View.VISIBLE);
                            
                        } else {
                            showEmptyView();
                            
                            bookListV.setVisibility(View.INVISIBLE);
                        }
                    }
                    
                    if (data != null && !data.isClosed() && categoryId.equals(mAdapter.getCurrentCategoryId())) {
                            
                        // Buy-recommend rows and normal category rows share this loader id, so the
                        // type is set before each swap.
                        if (isRecommendBuyCategory()) {
                            mAdapter.setCloudBookDataType(CloudBookWaterfallAdapter.CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND);
                        } else {
                            mAdapter.setCloudBookDataType(CloudBookWaterfallAdapter.CLOUD_BOOK_DATA_TYPE.NORMAL);
                        }

                        mAdapter.swapCursor(data, isTrialPkg(pkgIdCopy), isFictionPkg(pkgIdCopy), isBuyPkg(pkgIdCopy));
                        
                        // restore the list position saved before a subscription change
                        if (keepPosIndex != -1) {
                            
                            // Restores once and clears keepPosIndex, so later reloads of this
                            // category keep the normal scroll behaviour.
                            bookListV.setSelectionFromTop(keepPosIndex, keepPosTop);
                            
                            keepPosIndex = -1;
                        }

                    }
                    
                }
                // Every finished load stops the pull-to-refresh spinner, whether or not its cursor
                // was used.
                if (getActivity() != null && getActivity() instanceof MainActivityV5 ) {
                    MainActivityV5 activity = (MainActivityV5)getActivity();
                    activity.setRefreshing(false);
                }
                
                break;
        }
        
        // Once the inherited isAllCallbackRemoved flag is set, any load that still finishes
        // destroys all four loaders, so none of them calls back again.
        if (isAllCallbackRemoved) {
            LoaderManager.getInstance(this).destroyLoader(ID_BOOK_CLOUD);
            LoaderManager.getInstance(this).destroyLoader(ID_BOOK_RECOMMEND);
            LoaderManager.getInstance(this).destroyLoader(ID_CATEGORY_CLOUD);
            LoaderManager.getInstance(this).destroyLoader(ID_SUBSCRIBE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        
        // Drops cursors the loader is about to close. ID_CATEGORY_CLOUD needs no case because
        // refreshTabViewForNonTrial copies its rows into tab items instead of keeping the cursor.
        switch (loader.getId()) {
            case ID_BOOK_CLOUD:
            case ID_BOOK_RECOMMEND:
                String pkgIdCopy = pkg != null? pkg.first:"0";
                
                if (mAdapter != null) {
                    mAdapter.swapCursor(null, isTrialPkg(pkgIdCopy), isFictionPkg(pkgIdCopy), isBuyPkg(pkgIdCopy));
                }
                break;
            case ID_SUBSCRIBE:                
                if (mSubscribeAdapter != null) {
                    mSubscribeAdapter.swapCursor(null);
                }
                break;
        }
    }

    /**
     * Thin wrappers over the static package-type checks in BookShelfLogic.
     */
    private boolean isFictionPkg(String pkgId){
        return BookShelfLogic.isFictionPkg(pkgId);
    }
    
    private boolean isTrialPkg(String pkgId){
        return BookShelfLogic.isTrialPkg(pkgId);
    }

    private boolean isBuyPkg(String pkgId) {
        return BookShelfLogic.isBuyPkg(pkgId);
    }
    
    public void refreshTabViewForTrial() {
        
        // Trial packages always get the same two tabs, magazine then recommend-buy, and their last
        // selection is kept under key "-1" rather than the package id.
        final String cloudLastSelectedTypeId = UserPreferencesManager.getInstance().getCloudLastSelectedTypeId("-1");
        boolean hasHitCategoryId = false;
        
        mSelectID = null;
        
        mCategoryList.clear();
        
        BookShelfTabItem tabItem = new BookShelfTabItem();
        tabItem.typeId = BookDBManager.CATEGORY_FREE_TRIAL_MAGAZINE;
        tabItem.typeName = HBApplication.getAppContext().getString(R.string.free_trial_magazine);
        hasHitCategoryId = BookDBManager.CATEGORY_FREE_TRIAL_MAGAZINE.equals(cloudLastSelectedTypeId);
        mCategoryList.add(tabItem);
        
        tabItem = new BookShelfTabItem();
        tabItem.typeId = BookDBManager.CATEGORY_RECOMMEND_USER_TO_BUY;
        tabItem.typeName = HBApplication.getAppContext().getString(R.string.free_trial_recommendbuy);
        // A match on either tab keeps the stored id; otherwise the first tab is chosen and saved
        // under "-1".
        hasHitCategoryId = BookDBManager.CATEGORY_RECOMMEND_USER_TO_BUY.equals(cloudLastSelectedTypeId) ? true:hasHitCategoryId;
        mCategoryList.add(tabItem);
        
        if (hasHitCategoryId) {
            mSelectID = cloudLastSelectedTypeId;
        } 
        else if (mCategoryList.size() > 0) {
            mSelectID = mCategoryList.get(0).typeId;
            UserPreferencesManager.getInstance().setCloudLastSelectedTypeId("-1", mSelectID);
        }

        if (categoryListLayout != null) {
            categoryListLayout.setCategoryListData(mCategoryList, mSelectID);
        }
        
        // Only the first refresh after categoryId has been cleared triggers a category change;
        // later refreshes just redraw the tabs.
        if (categoryId == null && mSelectID != null) {
            onChangeCategory(mSelectID, 0);   
        }
    }
    
    public void refreshTabViewForNonTrial(Cursor data) {
        // Reads the package again into a local that hides the pkg field; the stored last selection
        // is looked up under its id.
        ShePair pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        final String cloudLastSelectedTypeId = UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(pkg.first);
        boolean hasHitCategoryId = false;
        
        mSelectID = null;
        mCategoryList.clear();

        List<String> lbsHideCategoryList = BookShelfLogic.getInstance().getLBSHideCategoryList();
        
        // An empty cursor leaves the list empty and mSelectID null, so the layout gets no tabs and
        // no category is chosen.
        if (data.moveToFirst()) {
            do {
                String name = data.getString(data.getColumnIndexOrThrow("name"));
                String categoryId = data.getString(data.getColumnIndexOrThrow("customCategoryId"));

                boolean isHideCategoryId = false;
                
                // For a logged-in experience account, ids in the LBS hide list are skipped,
                // compared ignoring case. Other accounts see every row.
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    for (String lbsHideCategoryId : lbsHideCategoryList) {
                        if (lbsHideCategoryId.equalsIgnoreCase(categoryId)) {
                            isHideCategoryId = true;
                            break;
                        }
                    }
                }
                
                if (!isHideCategoryId) {
                    BookShelfTabItem tabItem = new BookShelfTabItem();
                    tabItem.typeId = categoryId;
                    tabItem.typeName = name;
                    //隱藏AR電子書分類
                    if (!tabItem.typeName.contains("ＡＲ電子書") && !tabItem.typeName.contains("AR電子書")) {
                        
                        // Both the full-width and half-width spellings of the label are checked,
                        // so either form keeps the row out of the tabs.
                        mCategoryList.add(tabItem);
                        
                        // Once any kept tab matches the stored id the flag stays true, and a
                        // hidden or skipped row never counts as a match.
                        hasHitCategoryId = hasHitCategoryId ? true:categoryId.equals(cloudLastSelectedTypeId);
                                
                    }
                }
                
            } while (data.moveToNext());
            
            if (hasHitCategoryId) {
                mSelectID = cloudLastSelectedTypeId;
            } else if (mCategoryList.size() > 0) {
                mSelectID = mCategoryList.get(0).typeId;
                // Saved under the pkg field's id, while the lookup above used the freshly read
                // local package.
                UserPreferencesManager.getInstance().setCloudLastSelectedTypeId(CloudFragmentV5.this.pkg.first, mSelectID);
            }
        }

        if (categoryListLayout != null) {
            categoryListLayout.setCategoryListData(mCategoryList, mSelectID);
        }
        
        if (categoryId == null && mSelectID != null) {
            onChangeCategory(mSelectID, 0);
        }
    }

    public String getCurrentCategoryId() {
        return categoryId;
    }
    
    public void refreshFilter(){
        // Re-reads the package and clears categoryId before the tabs are rebuilt; the cleared id
        // is what makes the tab refresh call onChangeCategory for the stored or first tab.
        keepPosIndex = -1;
        
        pkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        categoryId = null;

        listScrollToTop();
        refreshListHeaderView();
        
        // Same split as initData: fixed trial tabs posted on the handler, or a category loader for
        // other packages.
        if (isTrialPkg(pkg.first)) {
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    refreshTabViewForTrial();
                }
            });
        }else{
            restartCategoryLoader();
        }
    }
    
    private void refreshListHeaderView() {
        if (mHandler != null && bookListV != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Adds the tab-height spacer only while the top divider is the sole header, so
                    // repeat calls add it once. The adapter is detached around addHeaderView and
                    // mAdapter is attached afterwards.
                    if (bookListV.getHeaderViewsCount() == 1) {
                        bookListV.setAdapter(null);
                        bookListV.addHeaderView(bookListHeaderView);
                        bookListV.setAdapter(mAdapter);
                    }
                }
            });
        }
    }

    @Subscribe
    public void onGetBookListDone(RequestEventGetBookList event) {
        // Events that arrive after callbacks are removed are ignored, so no loader is restarted
        // for a fragment being torn down.
        if (isAllCallbackRemoved) {
            return;
        }

        // A failure hides the spinner and stops pull-to-refresh without reloading.
        if (event.type ==  RequestEventGetBookList.EventType.FAIL) {
            hideShelfLoadingView();
            if (getActivity() != null && getActivity() instanceof MainActivityV5 ) {
                MainActivityV5 activity = (MainActivityV5)getActivity();
                activity.setRefreshing(false);
            }
            return;
        }

        // Reloads for results tagged with this fragment's randomViewID and for untagged results
        // with an empty view id.
        if ((event.viewId.equals(randomViewID + "") || event.viewId.length() == 0)) {
            restartBookLoader();
        }
    }

    @Subscribe
    public void onGetRecommendBookDone(RequestEventGetRecommendBook event) {
        // Same shape as onGetBookListDone, except that recommend results carry no view tag and
        // every success reloads.
        if (isAllCallbackRemoved) {
            return;
        }

        if (event.type ==  RequestEventGetRecommendBook.EventType.FAIL) {
            hideShelfLoadingView();
            if (getActivity() != null && getActivity() instanceof MainActivityV5 ) {
                MainActivityV5 activity = (MainActivityV5)getActivity();
                activity.setRefreshing(false);
            }
            return;
        }
        
        restartBookLoader();
    }

    @Subscribe
    public void onSelectedCategory(SelectedCategoryEvent event) {
        // Handles a pick from the full category list when its type is CLOUD. It finds the tab
        // whose typeId equals the chosen id and moves the tab list there; with no match it uses
        // index 0.
        if (event != null) {
            if (event.category_type == ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD) {
                if (categoryListLayout != null) {
                    String selectCategoryId = event.categoryId;
                    if (selectCategoryId != null) {
                        List<BookShelfTabItem> tabItemList = categoryListLayout.getItems();
                        int newIndex = 0;
                        if (tabItemList != null && tabItemList.size() > 0) {
                            for (int index = 0; index < tabItemList.size(); index++) {
                                BookShelfTabItem tabItem = tabItemList.get(index);
                                if (tabItem.typeId.equals(selectCategoryId)) {
                                    newIndex = index;
                                    break;
                                }
                            }
                        }
                        categoryListLayout.setTabListPosition(newIndex);
                    }
                }
            }
        }
    }

    private void showShelfLoadingView() {
        // Both spinner methods post their change, so they can be called from any thread and still
        // act on the main looper.
        if (mHandler != null && shelfLoadingView != null) {
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    shelfLoadingView.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    private void hideShelfLoadingView() {
        if (mHandler != null && shelfLoadingView != null) {
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    shelfLoadingView.setVisibility(View.GONE);
                    // Clears any animation on the spinner image as it is hidden.
                    shelfLoadingView.clearAnimation();
                }
            });
        }
    }
    
    private void showEmptyView() {
        if (mHandler !=null && emptyView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    
                    // Picks between the two empty layouts using categoryId when the post runs, not
                    // when it was queued. It then queues the spinner, which appears one main-loop
                    // turn later.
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
    }
    
    private void hideEmptyView() {
        if (mHandler !=null && emptyView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Hides both empty layouts and queues the spinner to hide, whichever category
                    // is showing.
                    emptyView.setVisibility(View.GONE);
                    subscribeEmptyView.setVisibility(View.GONE);
                    hideShelfLoadingView();
                }
            });
        }
    }
    
    public void listScrollToTop() {
        // Does nothing until categoryListLayout exists, that is, before initCategoryList has run.
        if (mHandler !=null && bookListV != null && categoryListLayout != null) {
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    bookListV.smoothScrollToPosition(0);
                }
            });
        }
    }

    
    /**
     * A null or empty argument falls back to the current categoryId and then to the stored last
     * selection for pkg.first. The result is true only for a trial package whose resolved id
     * equals CATEGORY_FREE_TRIAL_MAGAZINE ignoring case. Requires pkg to be set.
     */
    private boolean isFreeTrialMagazineCategory(String categoryId) {
        String categoryIdCopy = categoryId;
        if (categoryIdCopy == null || categoryIdCopy.length() == 0) {
            categoryIdCopy = this.categoryId != null? this.categoryId: UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(pkg.first);
        }
        boolean isTrinal = false;
        isTrinal = (isTrialPkg(pkg.first) && categoryIdCopy.equalsIgnoreCase(BookDBManager.CATEGORY_FREE_TRIAL_MAGAZINE));
        return isTrinal;
    }
    
    /**
     * Same resolution as isFreeTrialMagazineCategory, tested against
     * CATEGORY_RECOMMEND_USER_TO_BUY.
     */
    private boolean isFreeTrialRecommendBuyCategory(String categoryId) {
        String categoryIdCopy = categoryId;
        if (categoryIdCopy == null || categoryIdCopy.length() == 0) {
            categoryIdCopy = this.categoryId != null? this.categoryId: UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(pkg.first);
        }
        boolean isTrinal = false;
        isTrinal = (isTrialPkg(pkg.first) && categoryIdCopy.equalsIgnoreCase(BookDBManager.CATEGORY_RECOMMEND_USER_TO_BUY));
        return isTrinal;
    }


    /**
     * The non-trial counterpart: an empty current category falls back to the stored selection, and
     * the result is true only for CATEGORY_RECOMMEND_USER_TO_BUY outside trial packages.
     */
    private boolean isRecommendBuyCategory() {
        String categoryIdCopy = categoryId;
        if (categoryIdCopy == null) {
            categoryIdCopy = UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(pkg.first);
        }
        boolean isRecommendBuyCategory = false;
        isRecommendBuyCategory = (!isTrialPkg(pkg.first) && categoryIdCopy.equalsIgnoreCase(BookDBManager.CATEGORY_RECOMMEND_USER_TO_BUY));
        return isRecommendBuyCategory;
    }
    
    /**
     * True only outside buy, fiction and trial packages, for CATEGORY_SUGGEST_BOOKS ignoring case.
     */
    private boolean isSuggestBooksCategory() {
        String categoryIdCopy = categoryId;
        if (categoryIdCopy == null) {
            categoryIdCopy = UserPreferencesManager.getInstance().getCloudLastSelectedTypeId(pkg.first);
        }
        boolean isRecommendBuyCategory = false;
        isRecommendBuyCategory = (!isBuyPkg(pkg.first) && !isFictionPkg(pkg.first) && !isTrialPkg(pkg.first) && categoryIdCopy.equalsIgnoreCase(BookDBManager.CATEGORY_SUGGEST_BOOKS));
        return isRecommendBuyCategory;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The category-all button opens the activity's full category list and hands it the
            // current tabs and the selected id.
            case R.id.img_category_all:
                if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                    ((MainActivityV5)getActivity()).showShelfCategoryList();
                    ((MainActivityV5)getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.CLOUD, mCategoryList, categoryId);
                }
                break;
        }
    }

    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        // After a login change the AR icon is re-evaluated with the same test as onResume. The
        // cloud adapter is emptied, and refreshFilter rebuilds the shelf for the package now
        // stored.
        if (PersonalLogic.getInstance().isLogin()) {
            if (PersonalLogic.getInstance().isExperience()) {
                
                boolean isOpenAR = UserPreferencesManager.getInstance().getDataArGuidedTourServiceCheck().equalsIgnoreCase("1");
                
                if (isOpenAR) {
                    String url = UserPreferencesManager.getInstance().getDataArGuidedTourServiceUrl();
                    
                    if (url.length() > 0 && url.contains(",")) {
                        isOpenAR = true;
                    } else {
                        isOpenAR = false;
                    }
                }
                imgLaunchAR.setVisibility(isOpenAR ? View.VISIBLE : View.GONE);
            } else {
                imgLaunchAR.setVisibility(View.GONE);
            }
        } else {
            imgLaunchAR.setVisibility(View.GONE);
        }
        
        mAdapter.swapCursor(null);
        
        refreshFilter();
    }

    @Override
    public void removeAllCallbacks() {
        super.removeAllCallbacks();
        
        if (mHandler != null) {
            // Clears every pending post and delayed runnable, including initData retries and the
            // delayed reload from updateBookShelfStatus.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
    
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) arg1.getExtras().getSerializable("event");
            long ticket = arg1.getExtras().getLong("ticket");
            // Acts only on the cancel result whose ticket equals deleteTicket. On SUCCEED it
            // reloads the list and shows the cancel toast; other event values are ignored.
            if (deleteTicket == ticket) {
                switch(event) {
                    case SUCCEED:
                        restartBookLoader();
                        Activity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5)activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        }
                    break;
                }
            }
            
        }
    };
    
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) arg1.getExtras().getSerializable("event");
            long ticket = arg1.getExtras().getLong("ticket");
            // Acts only on the follow result whose ticket equals orderTicket. On SUCCEED it
            // reloads the list and shows the follow toast.
            if (orderTicket == ticket) {
                switch(event) {
                    case SUCCEED:
                        restartBookLoader();
                        Activity activity = getActivity();
                        if (activity instanceof MainActivityV5) {
                            ((MainActivityV5)activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        }
                    break;
                }
            }
            
        }
    };
    
    private BroadcastReceiver rSwipeRefresh = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
        	SyncDataLogic.AppUpdateState updateState = SyncDataLogic.getInstance().getAPPUpdateStatus(SystemManager.getInstance().getCurrentUser());
        	
        	// While the app reports APP_UPDATEING, the spinner is just stopped and no request is
        	// made.
        	if(SyncDataLogic.AppUpdateState.APP_UPDATEING == updateState){
        		if (getActivity() != null && getActivity() instanceof MainActivityV5 ) {
                    MainActivityV5 activity = (MainActivityV5)getActivity();
                    activity.setRefreshing(false);
                }
        	}else{
                // Requests fresh data for the current package and category. The spinner stops
                // later, when the matching event or load finishes.
                if (isTrialPkg(pkg.first)) {
                    if (isFreeTrialMagazineCategory(categoryId)) {
                        getRecommendBookList();
                    } 
                    else if(isFreeTrialRecommendBuyCategory(categoryId)) {
                        getBuyRecommendBookList();
                    }
                } else if (isBuyPkg(pkg.first) && isRecommendBuyCategory()) {
                    getBuyRecommendBookList();

                } else if(BookDBManager.isSubscribeCategory(categoryId)){
                    getSubscribeList();
                } else if(BookDBManager.isSuggestBookCategory(categoryId)){
                    getSuggestBooks(pkg.first,categoryId);
                } 
                else {
                    // Unlike a tab change, a pull-to-refresh asks for the category list with
                    // needRefresh set to true.
                    getCurCategoryBookList(true);
                }
        	}
        }
    };
    
    private SubscribeShelfWaterfallAdapter.SubscribeClickListener mSubscribeClickListener = new SubscribeShelfWaterfallAdapter.SubscribeClickListener(){

        @Override
        public void onOpenBookInfo(CursorAdapter bookStoreListAdapter, final String isbnId, final AdapterExtraData extarData) {
            
            // Shares startTime with the cloud list, so a tap in either list blocks both lists for
            // 500 ms.
            long currentTime = SystemClock.elapsedRealtime();
            if ((currentTime - startTime) < PREVENT_DUPLICATE_CLICK_TIME) {
                return;
            }
            startTime = currentTime;
            
            BookInfo book = null;
            book = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), isbnId); 
            
            // For a book with orderType 1, its category's list is requested before the page opens.
            if (book != null && book.getOrderType() == 1) {
                getCommonBookList(book.getBook_category(), false);
            }
            // 18X if either the book's category or its ISBN is an 18X id; a book that is not found
            // gives false.
            final boolean is18X = book != null && (BookDBManager.is18xCategoryOrIsbn(book.getBook_category()) 
                    || BookDBManager.is18xCategoryOrIsbn(book.getBook_ISBN()));
            if (isTrialPkg(pkg.first)) {
                try{
                    BookShelfLogic.getInstance().openBookInfo(isbnId, onFragmentAction, getActivity(), BookLogic.BookSelfType.Recommend_Book,
                        "", "", getString(R.string.category_trial));
                }catch(Exception e){
                    e.printStackTrace();
                }
            } 
            else {
                // Writes the flag into the extra data object passed by the adapter, so
                // showBookInfoPage forwards it as is_18X.
                extarData.is18X = is18X;
                showBookInfoPage(isbnId, extarData);
            } 
        }
        
        @Override
        public void onClickSubscription(String isbnId) {
            
            // The same follow toggle as the fragment's own onClickSubscription, but without saving
            // the list position, since this list reloads through ID_SUBSCRIBE, which does not
            // restore keepPosIndex.
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                final Activity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5)activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
            }
            else if (SystemManager.checkNetWorkState(getActivity())) {
                BookInfo book = null;

                book = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), isbnId); 
                // Books that are not found, or have any orderType other than 1, go to the book
                // store instead.
                if (book == null || book.getOrderType() != 1) {
                    SystemManager.getInstance().gotoBookStore(getActivity());
                    
                } else {
                    
                    boolean checkBooOrder = BookLogic.getInstance().checkBooOrder(book.getBook_ISBN());
    
                    String subscribeType = !checkBooOrder ? "加入追蹤" : "取消追蹤";
                    BookLogManager.getInstance().saveLogBtn("追蹤書籍", subscribeType);
    
                    UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    if (missionToken != null) {
                        String userID = SystemManager.getInstance().getCurrentUser();
                        OrderBookNotificationParam param = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(),
                                missionToken.getX_AUTH_TOKEN(), "0", book.getBook_ISBN(), isbnId, pkg.first, userID, book.getBook_name());
                        if (checkBooOrder) {
                            // Cancel and follow fill the same ticket fields as the cloud list, so
                            // only the latest request of each kind is matched by the receivers.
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
                }
            }
        }
        
    };
}
