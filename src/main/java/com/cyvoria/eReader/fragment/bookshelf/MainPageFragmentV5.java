/*
 * Builds the bookshelf home page as a vertical RecyclerView of module fragments, choosing which
 * modules to add from the user's last selected package and login state, with a category header
 * fragment placed in a separate container above the list. refreshFilter removes every child
 * fragment and adapter row and rebuilds the list. Only the logged-in PKG_10001 branch sets
 * hasCommonModule, and then the cursor loader's rows become common-module fragments inserted at
 * the top of the list. Pull-to-refresh broadcasts, Otto bus events and loader callbacks all lead
 * back into these rebuild and reload paths, with a main-looper handler carrying UI work onto the
 * main thread. An edit-menu fragment can be shown in its own container, and the scroll buttons or
 * volume keys step the list one module at a time.
 */
package com.cyvoria.eReader.fragment.bookshelf;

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
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.MainPageFragmentRecyclerAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.EmptySpaceFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleCategoryFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleEditMenuFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleRecentBuyFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleRecommendBuyFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleRecommendMagzFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleTopSixFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.common.ModuleCommonFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.followed.ModuleFollowedFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.limit.ModuleLimitFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.newarrival.ModuleNewArrivalFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.popular.ModulePopularFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.readusual.ModuleReadUsualFragmentV5;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.BooleanAutoReleaseLock;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCategoryExitEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyClearCommonModuleEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCloseModuleEditMenuEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCommonModuleDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenModuleEditMenuEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainPageFragmentV5 extends BaseFragment implements View.OnClickListener ,LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = MainPageFragmentV5.class.getSimpleName();

    /**
     * Tag for the edit-menu fragment in menuContainer. switchContentFragment and
     * hideMainPageEditMenu look the fragment up by this tag.
     */
    public static final String REPLACE_MENU_TAG = "replace_menu_frame";
    /**
     * Loader id for the common-module cursor. onCreateLoader and onLoadFinished act only on this
     * id.
     */
    public static final int ID_MODULE_COMMON_LIST = 9876;
    protected OnFragmentAction onFragmentAction;

    private View rootView;
    private ImageView imgLaunchAR;  //擴增實境
    private ImageView imgScrollUp, imgScrollDown; //上下移動itemContainer
    /**
     * addCategoryModule appends a new FrameLayout here for each category fragment it adds.
     */
    private LinearLayout categoryContainer;
    private ImageView shelfLoadingView;
    private FrameLayout menuContainer;

    private RecyclerView bookListV;
    private RelativeLayout emptyView;

    //menu
    private WeakReference<ModuleEditMenuFragmentV5> menuFragmentRef;

    /**
     * A new adapter is created on every rebuild in addModuleByDefaultOrder, so a reference to an
     * older adapter no longer matches what the list shows after refreshFilter.
     */
    private MainPageFragmentRecyclerAdapter adapter;
    private List<Fragment> fragmentList = new ArrayList<>();
    /**
     * Shared by the snap-back scroll listener, the scroll buttons and the volume handlers. Each of
     * them steps relative to findFirstVisibleItemPosition.
     */
    protected LinearLayoutManager layoutManager;   //書櫃順序自動向上移動（當使用者滑動完畢時，靠回原位

    /**
     * Set by showMainPageEditMenu and cleared by hideMainPageEditMenu. Each method returns early
     * when the flag already has the value it would set, so repeated opens or closes do nothing.
     */
    private boolean mIsMainPageEditMenuOn = false;
    /**
     * The what value of the handler message that runs setEmptyViewByModuleCount.
     */
    private int MSG_CHECK_MODULE_COUNT = 3434;

    //避免使用者狂打api，同一時間只准一次
    public BooleanAutoReleaseLock apiTimeLock = new BooleanAutoReleaseLock(5000);

    /**
     * Set when the user starts dragging and cleared once the list goes idle. Only scrolls that the
     * user starts trigger the snap to the first visible module.
     */
    private boolean isUserScrolling = false;
    /**
     * Last state reported to onScrollStateChanged. onScrolled reads it to tell when a user fling
     * is settling.
     */
    private int currentScrollState = 0;

    //記錄CommonModules的下載順序。需要排序完後才能將FRAGMENT產生並ADD進入RECYCLER ADAPTER
    private List<CommonModuleAttr> commonModuleAttrList = new ArrayList<>();
    /**
     * Common-module fragments now in the adapter. They occupy positions 0 to size-1, and
     * updateCommonModule relies on this to remove them from the front.
     */
    private List<ModuleCommonFragmentV5> commonFragments = new ArrayList<>();
    /**
     * Names from the last applied common-module list. updateCommonModule compares a new loader
     * result with them and skips the rebuild when they are equal.
     */
    private List<String> commonModuleNames = new ArrayList<>();

    /**
     * Bound to the main looper, so lambdas posted from bus events, the broadcast receiver or other
     * threads touch views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_CHECK_MODULE_COUNT) {
                setEmptyViewByModuleCount();
            }
        }
    };

    /**
     * Takes no arguments. The shelf content comes from preferences and singletons when the view is
     * built.
     */
    public static MainPageFragmentV5 newInstance() {
        MainPageFragmentV5 mainFragment = new MainPageFragmentV5();
        return mainFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement OnFragmentAction fails here, with a message naming
            // the activity, instead of failing later at first use.
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }

        // Pairs with the unregister in onDetach. Events can therefore arrive both before
        // onCreateView and after onDestroyView.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }



    /**
     * Set to true only in the logged-in PKG_10001 branch of addModuleByDefaultOrder.
     * onLoadFinished and refresh check it before applying or restarting the common-module loader.
     */
    private boolean hasCommonModule = false;

    /**
     * The elapsedRealtime value of the last refresh that allowRefresh accepted.
     */
    protected long startRefreshTime = 0;
    /**
     * Minimum gap in milliseconds between accepted refreshes. A second pull 1500 ms after an
     * accepted one is ignored; one 2100 ms after it is accepted.
     */
    protected final  int  PREVENT_TOO_CLOSE_REFRESH_TIME = 2000;

    /**
     * 開始更新書櫃-by mainFrame
     */
    private BroadcastReceiver rSwipeRefresh = new BroadcastReceiver() {
        // Handles the swipe-refresh broadcast registered in onStart. While the app update state is
        // APP_UPDATEING it only stops the spinner. Otherwise, if allowRefresh passes, it schedules
        // runBasicAPIs after 500 ms and posts a module refresh event; in either case it stops the
        // spinner after 3000 ms.
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncDataLogic.AppUpdateState status = SyncDataLogic.getInstance().getAPPUpdateStatus(SystemManager.getInstance().getCurrentUser());
            if(SyncDataLogic.AppUpdateState.APP_UPDATEING == status)
            {
                if(getActivity()!=null && getActivity() instanceof MainActivityV5)
                {
                    MainActivityV5 activity=(MainActivityV5)getActivity();
                    activity.setRefreshing(false);
                }
            }
            else
            {
                if (allowRefresh()) // 防止在短時間內下拉更新多次並避免影響EVENT通知全部FRAG更新
                {
                    mHandler.postDelayed(() -> {
                        // Read inside the delayed lambda, so a package change made during the 500
                        // ms delay is the one that counts.
                        String defaultPackage2 = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first.toLowerCase();

                        // When logged in, only a package id containing pkg_10001 runs the APIs,
                        // after -1 and 0 are excluded. As a guest, every id except -1 does.
                        // Example: a guest whose stored id is pkg_20002 calls runBasicAPIs(true,
                        // false).
                        if(PersonalLogic.getInstance().isLogin()) {
                            if(!defaultPackage2.equalsIgnoreCase("-1") && !defaultPackage2.equalsIgnoreCase("0")) {
                                if (defaultPackage2.contains("PKG_10001".toLowerCase()))
                                {
                                    runBasicAPIs(true, true);
                                }
                            }
                        }else{
                            if(!defaultPackage2.equalsIgnoreCase("-1"))
                                runBasicAPIs(true, false);
                        }
                    }, 500);

                    // Posted at once rather than after the delay, so the module fragments begin
                    // refreshing before runBasicAPIs runs.
                    BusProvider.getInstance().post(new NotifyRefreshModuleDataEvent());
                }

                // Runs whether or not allowRefresh accepted this pull, so a rejected pull still
                // ends its spinner after 3000 ms.
                mHandler.postDelayed(() -> {
                    if (getActivity() != null && getActivity() instanceof MainActivityV5)
                    {
                        MainActivityV5 activity = (MainActivityV5) getActivity();
                        activity.setRefreshing(false);
                    }
                }, 3000);
            }
        }
    };


    private void initLoader() {
        // initLoader reuses an existing loader with this id. If one exists, its last result is
        // delivered instead of a new query being started.
        LoaderManager.getInstance(this).initLoader(ID_MODULE_COMMON_LIST, null, this);
    }

    private void restartLoader() {
        // The isAdded check stops LoaderManager from being used when the fragment is not attached.
        // This matters because the call can come from lambdas posted to the handler.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(ID_MODULE_COMMON_LIST, null, MainPageFragmentV5.this);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_mainpage_v5, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView must run before init, because refreshFilter uses bookListV and
        // categoryContainer.
        findView();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The AR icon shows only for a logged-in experience user when the AR service check equals
        // "1" and the service URL is non-empty and contains a comma, or when the 423 contest flag
        // is set. Example: check "1" with URL "x,y" shows the icon; URL "xy" hides it unless the
        // contest flag is true.
        if (PersonalLogic.getInstance().isLogin())
        {
            boolean isExpUser = PersonalLogic.getInstance().isExperience();
            if(isExpUser)
            {
                String arServiceUrl;
                // arServiceUrl is assigned inside the && chain. Short-circuiting means the URL is
                // fetched and tested only after the check value equals "1".
                int enableAR = UserPreferencesManager.getInstance().getDataArGuidedTourServiceCheck().equalsIgnoreCase("1") &&
                        (arServiceUrl = UserPreferencesManager.getInstance().getDataArGuidedTourServiceUrl()).length() > 0 && arServiceUrl.contains(",") ? 1 : 0;

                boolean is423Ready = UserPreferencesManager.getInstance().getPrefIs423Contest();
                imgLaunchAR.setVisibility(enableAR == 1 || is423Ready ? View.VISIBLE : View.GONE);
            }
            else
            {
                imgLaunchAR.setVisibility(View.GONE); //控制"擴散實境"圖示出現與否
            }
        }
        else
            imgLaunchAR.setVisibility(View.GONE); //控制"擴散實境"圖示出現與否
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        //下拉更新廣播訂閱
        IntentFilter intentFilterSwipeRefresh = new IntentFilter("action_swipe_refresh_start");
        // Registered in onStart and unregistered in onStop, so pull-to-refresh is handled only
        // while the fragment is started.
        CommunicationsManager.getInstance().registerReceiver(rSwipeRefresh, intentFilterSwipeRefresh);

        // Click listeners follow the same start and stop window; onStop calls setupListener(false)
        // to detach them.
        setupListener(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommunicationsManager.getInstance().unRegisterReceiver(rSwipeRefresh);
        setupListener(false);
    }

    /**
     * Sets or clears this fragment as the click listener on the four clickable views. Any view
     * that is still null is skipped.
     */
    private void setupListener(boolean isListen)
    {
        if (imgLaunchAR != null)
            imgLaunchAR.setOnClickListener(isListen ? this : null);

        if (menuContainer != null)
            menuContainer.setOnClickListener(isListen ? this : null);

        if (imgScrollUp != null)
            imgScrollUp.setOnClickListener(isListen ? this : null);

        if (imgScrollDown != null)
            imgScrollDown.setOnClickListener(isListen ? this : null);
    }

    /**
     * Binds the views from rootView and installs the snap-back scroll listener. It needs rootView,
     * which onCreateView sets.
     */
    private void findView() {
        categoryContainer = (LinearLayout)rootView.findViewById(R.id.categoryContainer);
        bookListV = (RecyclerView)rootView.findViewById(R.id.book_listV);
        imgLaunchAR = (ImageView)rootView.findViewById(R.id.imgLaunchAR);                //擴增實境圖示
        menuContainer = (FrameLayout)rootView.findViewById(R.id.menuContainer);
        emptyView = rootView.findViewById(R.id.book_empty_layout);
        shelfLoadingView = rootView.findViewById(R.id.book_shelf_loading);
        imgScrollUp = (ImageView)rootView.findViewById(R.id.imgScrollUp);
        imgScrollDown = (ImageView)rootView.findViewById(R.id.imgScrollDown);

        layoutManager = new LinearLayoutManager(getContext());
        bookListV.setLayoutManager(layoutManager);

        // Snaps the list so a module starts at the top after a user scroll. A drag sets
        // isUserScrolling. If the list then flings into SETTLING, onScrolled jumps to the first
        // visible item. On IDLE it jumps again and clears the flag. Programmatic scrolls never set
        // the flag, so the buttons and volume keys are not snapped.
        bookListV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                currentScrollState = newState;

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (isUserScrolling) {
                        isUserScrolling = false;
                        // findFirstVisibleItemPosition returns even a partly visible top item, so
                        // the list snaps back to that item's start rather than forward to the next
                        // one.
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isUserScrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (isUserScrolling) {
                    if (currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    }
                }
            }
        });
    }

    /**
     * The module list is built before the loader starts, so hasCommonModule is already set when
     * the first result reaches onLoadFinished.
     */
    private void init() {
        refreshFilter();
        initLoader();
    }

    /**
     * Starts the main activity's spinner and locks apiTimeLock. A lambda posted with a 5000 ms
     * delay stops the spinner even if setApiUnlocked is never called; this is the same 5000 ms
     * passed to the lock's constructor.
     */
    public void setApiLocked() {
        if (mHandler != null) {
            mHandler.post(() -> {
                if (HBApplication.getInstance().getMainActivity() != null)
                    HBApplication.getInstance().getMainActivity().getRotateLoading().start();
            });

            mHandler.postDelayed(() -> {
                if (HBApplication.getInstance().getMainActivity() != null)
                    HBApplication.getInstance().getMainActivity().getRotateLoading().stop();
            }, 5000);
        }
        apiTimeLock.lock();
    }

    /**
     * Unlocks at once but stops the spinner through the handler. The stop therefore runs on the
     * main thread after any start that was already posted.
     */
    public void setApiUnlocked() {
        apiTimeLock.unlock();
        mHandler.post(() -> {
            if (HBApplication.getInstance().getMainActivity() != null)
                HBApplication.getInstance().getMainActivity().getRotateLoading().stop();
        });
    }

    /**
     * Returns without any call unless the current user's mission token exists and has non-empty
     * auth and CSRF values. With runGetHomeData true, it requests home data for BookShelfLogic's
     * default package only when the stored last update time is 0 or at least ten minutes old.
     */
    private void runBasicAPIs(boolean runGetHomeData, boolean isLogin)  {
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());

        //若未取得登入回來的token時，就不該執行全部APIs
        if(token == null)
            return;
        if(token.getX_AUTH_TOKEN() == null || token.getX_AUTH_TOKEN().length() == 0)
            return;
        if(token.getX_CSRF_TOKEN() == null || token.getX_CSRF_TOKEN().length() == 0)
            return;

        String userId = SystemManager.getInstance().getCurrentUser();
        ShePair userLastSelectedPkg = BookShelfLogic.getInstance().getDefaultPackage();
        String defaultPackage = userLastSelectedPkg.first;
        String defaultPackageName = userLastSelectedPkg.second;

        //limit only one time in 10 mins
        if (runGetHomeData)
        {
            long cur = System.currentTimeMillis();
            long last = UserPreferencesManager.getInstance().getHomeDataLastUpdateTime(userId);
            // Ten minutes is 600000 ms. With last at 1000000 and cur at 1500000, the gap of 500000
            // skips the call; at cur 1600000 it runs.
            int tenMin = 1000 * 60 * 10;
            if (last == 0 || cur - last >= tenMin)
                SyncDataLogic.getInstance().GetHomeData(new TokenOnlyParam(userId, defaultPackage, token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN()), false);
        }
    }

    /**
     * 外部下拉更新手勢等所呼叫用
     */
    public void refresh() {
        // Rebuilds every module. clearAllModules has just emptied the common rows and
        // commonModuleNames, so the restarted loader's result is inserted again rather than
        // skipped as unchanged.
        refreshFilter();
        // The loader is restarted whenever the rebuilt shelf expects common modules, the same
        // rule addModuleByDefaultOrder uses.
        if (hasCommonModule)
            restartLoader();
    }

    /**
     * Synchronized like the other methods that change the list, so a rebuild and a cursor delivery
     * do not interleave across threads. Clearing runs first and resets hasCommonModule before
     * addModuleByDefaultOrder sets it again for the chosen package.
     */
    private synchronized void refreshFilter() {
        Log.d(TAG, "refreshFilter");
        clearAllModules();
        hasCommonModule = false;
        addModuleByDefaultOrder();
    }

    /**
     * Only logs; no shelf state changes.
     */
    public void updateBookShelfStatus() {
        Log.d(TAG, "updateBookShelfStatus");
    }

    /**
     * Only logs; the list does not scroll.
     */
    public void listScrollToTop() {
        Log.d(TAG, "listScrollToTop");
    }

    @Override
    public void onClick(View v) {
        // Tapping menuContainer closes the edit menu. The up and down arrows move the list by one
        // module, using the same arithmetic as onVolumeUp and onVolumeDown.
        if(v.getId() == R.id.menuContainer)  {
            hideMainPageEditMenu();
        }
        else if(v.getId() == R.id.imgScrollUp) {
            if (bookListV != null && layoutManager != null) {
                if (adapter != null && adapter.getItemCount() > 0) {
                    int firstIndex = layoutManager.findFirstVisibleItemPosition();
                    // Clamped at 0. With item 0 already first, the list stays at 0.
                    firstIndex = Math.max(0, firstIndex - 1);
                    layoutManager.scrollToPositionWithOffset(firstIndex, 0);
                }
            }
        }
        else if(v.getId() == R.id.imgScrollDown) {
            if (bookListV != null && layoutManager != null) {
                if (adapter != null && adapter.getItemCount() > 0) {
                    int firstIndex = layoutManager.findFirstVisibleItemPosition();
                    // Clamped to the last index, taken from the layout manager's count. With 5
                    // items and item 4 first, firstIndex stays 4.
                    firstIndex = Math.min(layoutManager.getItemCount() - 1, firstIndex + 1);
                    layoutManager.scrollToPositionWithOffset(firstIndex, 0);
                }
            }
        }
    }


    /**
     * 當登入狀態改變時，判斷imgLaunchAR該怎麼顯示
     */
    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        // Uses the same AR service rule as onResume but ignores the 423 contest flag. Until the
        // next onResume, the icon follows only the AR service settings.
        if (PersonalLogic.getInstance().isLogin())
        {
            boolean isExpUser = PersonalLogic.getInstance().isExperience();
            if(isExpUser)
            {
                String arServiceUrl;
                int enableAR = UserPreferencesManager.getInstance().getDataArGuidedTourServiceCheck().equalsIgnoreCase("1") &&
                        (arServiceUrl = UserPreferencesManager.getInstance().getDataArGuidedTourServiceUrl()).length() > 0 && arServiceUrl.contains(",") ? 1 : 0;
                imgLaunchAR.setVisibility(enableAR == 1 ? View.VISIBLE : View.GONE);

            }
            else
            {
                imgLaunchAR.setVisibility(View.GONE); //控制"擴散實境"圖示出現與否
            }
        }
        else
            imgLaunchAR.setVisibility(View.GONE); //控制"擴散實境"圖示出現與否
    }

    private void addModuleByDefaultOrder() {

        // Lower-cased once. Later tests use equalsIgnoreCase or a lower-cased PKG_10001, so the
        // case of the stored id never changes which branch is taken.
        String defaultPackage = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first.toLowerCase();

        // A new adapter per rebuild; the old adapter's rows are discarded with it.
        adapter = new MainPageFragmentRecyclerAdapter(getActivity());
        bookListV.setAdapter(adapter);

        //取決於登入與否
        if(PersonalLogic.getInstance().isLogin())
        {
            // When logged in: -1 gives the recommend modules, 0 the bought-book modules, any id
            // containing pkg_10001 the main package with common modules, and any other id the
            // extra package modules.
            if(defaultPackage.equalsIgnoreCase("-1"))   //推薦書對
            {
                hasCommonModule = false;
                addRecommendModules();
            }
            else if(defaultPackage.equalsIgnoreCase("0"))  //已購
            {
                hasCommonModule = false;
                addBoughtBookModules();
            }
            else if (defaultPackage.contains("PKG_10001".toLowerCase()))
            {
                // Called before the modules are added. It reaches GetHomeData only if the token is
                // complete and ten minutes have passed.
                runBasicAPIs(true, true);
                hasCommonModule = true;
                addMainPackageModules();
            }
            else  //也就是他者複合式主題包
            {
                hasCommonModule = false;
                addExtraPackageModules();
            }
        }
        else
        {
            // As a guest, -1 gives the recommend modules. Every other id gets the guest main
            // modules and a home-data request.
            if(defaultPackage.equalsIgnoreCase("-1")) //推薦書對
            {
                hasCommonModule = false;
                addRecommendModules();
            }
            else //故除了推薦那單項外，都歸屬於主題包
            {
                runBasicAPIs(true, false);
                hasCommonModule = false;
                addGuestMainModules();
            }
        }

        //增加 最後的項目
        EmptySpaceFragment emptySpaceFragment = EmptySpaceFragment.newInstance();
        // Added last in every branch, so this row stays the final item. Common modules are
        // inserted at position 0 and never move it.
        adapter.addFragment(emptySpaceFragment);
    }

    /**
     * 移除以下全部控制項
     * adapter   ,  MainPageFragmentRecyclerAdapter
     * commonModuleAttrList
     * 子Fragment
     */
    private void clearAllModules() {
        //手動清理RecyclerView
        if (bookListV != null && adapter != null && adapter.getItemCount() > 0)
            adapter.clearFragments();

        if (commonModuleAttrList != null)
            commonModuleAttrList.clear();
        // Clearing commonModuleNames forces the next loader result to rebuild the common rows,
        // even when its names match the earlier delivery.
        commonFragments.clear();
        commonModuleNames.clear();

        //----------------清除module frag--------------//
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // Each child fragment is removed in its own transaction and executed at once.
        // removeAllCallbacks runs first on BaseFragment children. The category header fragment is
        // removed here too, because it is a child fragment.
        if (fragments != null && fragments.size() > 0) {
            for (Fragment f : fragments)  {
                if (f instanceof BaseFragment)
                    ((BaseFragment)f).removeAllCallbacks();
                getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
                getChildFragmentManager().executePendingTransactions();
            }
        }
    }


    /**
     * Creates a FrameLayout with a generated id, appends it to categoryContainer with full width
     * and wrapped height, and adds the fragment into it. The transaction is executed immediately,
     * so the fragment is attached when the method returns the generated id.
     */
    private int addCategoryModule(Fragment f) {
        int flId = View.generateViewId();
        FrameLayout fl = new FrameLayout(getContext());
        fl.setId(flId);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        categoryContainer.addView(fl, llParams);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(flId, f);
        ft.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();

        return flId;
    }

    /**
     * Rebuilds the common rows from commonModuleAttrList. It removes the previous common fragments
     * from position 0, then inserts the new ones at position 0 while walking the list backwards,
     * so the first entry ends up first. Example: entries A, B, C are inserted as C, then B before
     * it, then A, giving A, B, C followed by the fixed modules.
     */
    private synchronized void updateCommonModule()
    {
        if (bookListV != null && adapter != null) {
            // The common modules of the last delivery sit at the top of the shelf. Other rows take
            // their place; the same rows again leave the shelf as it is.
            List<String> names = new ArrayList<>();
            for (CommonModuleAttr attr : commonModuleAttrList)
                names.add(attr.name);
            if (names.equals(commonModuleNames))
                return;
            commonModuleNames = names;
            // Removing index 0 once per recorded fragment works only because the common fragments
            // occupy the front positions.
            for (int i = 0; i < commonFragments.size(); i++)
                adapter.removeFragment(0);
            commonFragments.clear();
            for (int i=commonModuleAttrList.size()-1; i>=0; i--) {  //反向，從大Priority數字往小priority處理
                ModuleCommonFragmentV5 commonModuleFragment = ModuleCommonFragmentV5.newInstance(commonModuleAttrList.get(i));
                int count = adapter.getItemCount();
                adapter.addFragment(commonModuleFragment, 0);
                // A fragment is recorded only if the adapter grew. An insert the adapter rejected
                // is therefore not counted, so the next rebuild does not remove a fixed module
                // from the front.
                if (adapter.getItemCount() > count)
                    commonFragments.add(commonModuleFragment);
            }
        }
    }

    private void addRecommendModules() {
        {
            // Hides the category header. Adds the magazine recommendation row, plus, for
            // non-experience users, the bought-book recommendation created with argument 1.
            categoryContainer.setVisibility(View.GONE);

            //==========2.3	推薦書對==========
            ModuleRecommendMagzFragmentV5 recommendModule2 = ModuleRecommendMagzFragmentV5.newInstance();
            adapter.addFragment(recommendModule2);
        }

        if (!PersonalLogic.getInstance().isExperience()) {
            //==========2.2	推薦已購電子書==========
            ModuleRecommendBuyFragmentV5 recommendModule = ModuleRecommendBuyFragmentV5.newInstance(1);
            adapter.addFragment(recommendModule);
        }
    }

    /**
     * 付費用戶，已購電子書
     */
    private void addBoughtBookModules() {
        //分類轉至分類導覽或返回上一頁，將該導覽選項之相關書籍呈現在書櫃上。
        ShePair moduleHeadId = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        // Shows the category header for the selected package, then adds the bought-book
        // recommendation with argument 0 and the recent-buy row.
        categoryContainer.setVisibility(View.VISIBLE);
        addCategoryModule(ModuleCategoryFragmentV5.newInstance(moduleHeadId.first));

        //2.2	推薦已購電子書
        ModuleRecommendBuyFragmentV5 recommendModule = ModuleRecommendBuyFragmentV5.newInstance(0);
        adapter.addFragment(recommendModule);

        //最近購買
        {
            ModuleRecentBuyFragmentV5 moduleRecentBuyFragment = ModuleRecentBuyFragmentV5.newInstance();
            adapter.addFragment(moduleRecentBuyFragment);
        }
    }

    private void addMainPackageModules() {
        //分類轉至分類導覽或返回上一頁，將該導覽選項之相關書籍呈現在書櫃上。
        ShePair userLastSelectedPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        // Experience users skip the read-usual and followed rows. Every user then gets the new
        // arrival, limit and popular rows and the top-six rows, in that order below the category
        // header.
        boolean isExperience = PersonalLogic.getInstance().isExperience();

        categoryContainer.setVisibility(View.VISIBLE);
        addCategoryModule(ModuleCategoryFragmentV5.newInstance(userLastSelectedPkg.first));

        //今日暢看書籍: 只有付費
        if (!isExperience)
        {
            ModuleReadUsualFragmentV5 readingPackageFrag = ModuleReadUsualFragmentV5.newInstance();
            adapter.addFragment(readingPackageFrag);
        }

        //追蹤書籍: 只有付費
        if (!isExperience)
        {
            ModuleFollowedFragmentV5 followedFragment = ModuleFollowedFragmentV5.newInstance();
            adapter.addFragment(followedFragment);
        }

        //新上架
        {
            ModuleNewArrivalFragmentV5 newArrivalFrag = ModuleNewArrivalFragmentV5.newInstance();
            adapter.addFragment(newArrivalFrag);
        }

        //暢讀無限
        {
            ModuleLimitFragmentV5 unlimitReadFrag = ModuleLimitFragmentV5.newInstance();
            adapter.addFragment(unlimitReadFrag);
        }

        //熱門閱讀
        {
            ModulePopularFragmentV5 popularFragment = ModulePopularFragmentV5.newInstance();
            adapter.addFragment(popularFragment);
        }

        //TOP6Module
        addTop6Modules();
    }

    private void addExtraPackageModules() {
        // Extra packages add the new arrival and followed rows whatever the experience status,
        // then the top-six rows.
        categoryContainer.setVisibility(View.VISIBLE);
        ShePair moduleHeadId = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        addCategoryModule(ModuleCategoryFragmentV5.newInstance(moduleHeadId.first));

        //⊙新上架
        {
            ModuleNewArrivalFragmentV5 newArrivalFrag = ModuleNewArrivalFragmentV5.newInstance();
            adapter.addFragment(newArrivalFrag);
        }

        //⊙追蹤書籍
        {
            ModuleFollowedFragmentV5 followedFragment = ModuleFollowedFragmentV5.newInstance();
            adapter.addFragment(followedFragment);
        }

        //⊙Top6 by Genre Category
        addTop6Modules();
    }

    private void addGuestMainModules() {
        // Guests get the new arrival, limit and popular rows, then the top-six rows, with no
        // followed or read-usual row.
        categoryContainer.setVisibility(View.VISIBLE);
        ShePair moduleHeadId = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        addCategoryModule(ModuleCategoryFragmentV5.newInstance(moduleHeadId.first));

        //⊙新上架
        {
            ModuleNewArrivalFragmentV5 newArrivalFrag = ModuleNewArrivalFragmentV5.newInstance();
            adapter.addFragment(newArrivalFrag);
        }

        //暢讀無限
        {
            ModuleLimitFragmentV5 unlimitReadFrag = ModuleLimitFragmentV5.newInstance();
            adapter.addFragment(unlimitReadFrag);
        }

        //熱門閱讀
        {
            ModulePopularFragmentV5 popularFragment = ModulePopularFragmentV5.newInstance();
            adapter.addFragment(popularFragment);
        }

        //⊙Top6 by Genre Category
        addTop6Modules();
    }

    private void addTop6Modules()
    {
        // Adds one top-six module per pair returned for the user and package, passing both values,
        // in the returned order. A null or empty result adds none.
        ShePair userLastSelectedPkg = UserPreferencesManager.getInstance().getUserLastSelectedPkg();

        String userId = SystemManager.getInstance().getCurrentUser();
        List<Pair<String, String>> genreTopSixlist = SyncDataLogic.getInstance().getTop6CategorySelectedTimes(userId, userLastSelectedPkg.first);

        if (genreTopSixlist != null && genreTopSixlist.size() > 0) {
            for (Pair<String, String> pair : genreTopSixlist) {
                ModuleTopSixFragmentV5 dataModule6 = ModuleTopSixFragmentV5.newInstance(pair.first, pair.second);
                adapter.addFragment(dataModule6);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds the common-module cursor loader for the current user and BookShelfLogic's default
        // package. Any other id yields null.
        if (id == ID_MODULE_COMMON_LIST) {
            return BookShelfLogic.getInstance().getCommonModuleListLoader(SystemManager.getInstance().getCurrentUser(), BookShelfLogic.getInstance().getDefaultPackage().first);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results are ignored unless the current shelf expects common modules. A cursor that
        // arrives after a switch to another package leaves the list as it is.
        if (loader.getId() == ID_MODULE_COMMON_LIST && hasCommonModule) {
            if (data != null) {
                syncCommonModule(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Reads every row into commonModuleAttrList in cursor order, replacing the old contents, then
     * applies it. getColumnIndexOrThrow throws if any of the five columns is missing. An empty
     * cursor gives an empty list, which removes all common rows unless the earlier name list was
     * empty too.
     */
    private synchronized void syncCommonModule(Cursor data) {
        commonModuleAttrList.clear();

        if (data.moveToFirst()) {
            do {
                CommonModuleAttr commonModuleAttr = new CommonModuleAttr();
                commonModuleAttr.cat_id = data.getString(data.getColumnIndexOrThrow("cat_id"));
                commonModuleAttr.name = data.getString(data.getColumnIndexOrThrow("name"));
                commonModuleAttr.priority = data.getInt(data.getColumnIndexOrThrow("priority"));
                // hasSecondLayer and isBookOnly are true only for the integer 1. Any other value,
                // including 0, gives false.
                commonModuleAttr.hasSecondLayer = data.getInt(data.getColumnIndexOrThrow("hasSecondLayer")) == 1;
                commonModuleAttr.isBookOnly = data.getInt(data.getColumnIndexOrThrow("isBookOnly")) == 1;

                commonModuleAttrList.add(commonModuleAttr);
            } while (data.moveToNext());
        }

        updateCommonModule();
    }



    private synchronized void setEmptyViewByModuleCount() {
        //Fragment不在FragmentManager中時不可存取子FragmentManager
        if (!isAdded())
            return;

        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        if (fragmentList == null)
            return;

        fragmentList.size();
        PersonalLogic.getInstance().isExperience();

        //取決於登入與否
        String defaultPackage2 = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first.toLowerCase();
        if (PersonalLogic.getInstance().isLogin())
        {
            if (!defaultPackage2.equalsIgnoreCase("-1") && !defaultPackage2.equalsIgnoreCase("0"))
            {
                defaultPackage2.contains("PKG_10001".toLowerCase());
            }
        }
        else
        {
            defaultPackage2.equalsIgnoreCase("-1");
        }
    }

    private synchronized void sendMessageToCheckModuleCount() {
        // Removing pending messages first collapses bursts. Several visibility events within 200
        // ms lead to one check, 200 ms after the last.
        mHandler.removeMessages(MSG_CHECK_MODULE_COUNT);
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_MODULE_COUNT,200);
    }




    @Subscribe
    public void onNotifyOpenModuleEditMenuEvent(NotifyOpenModuleEditMenuEvent event) {
        // Posted to the handler, so the menu transaction runs on the main thread after the bus
        // dispatch returns.
        mHandler.post(() -> showMainPageEditMenu(event.getOpenMenuFrom(), event.getArgList()));
    }

    @Subscribe
    public void onNotifyCloseModuleEditMenuEvent(NotifyCloseModuleEditMenuEvent event) {
        // Posted for the same reason as the open path: the fragment transaction in
        // hideMainPageEditMenu runs on the main thread.
        mHandler.post(() -> hideMainPageEditMenu());
    }

    @Subscribe
    public void onNotifyModuleVisibilityChangeEvent(NotifyModuleVisibilityChangeEvent event) {
        // Every visibility change goes through the debounced check, not straight to
        // setEmptyViewByModuleCount.
        sendMessageToCheckModuleCount();
    }


    @Subscribe
    public void onNotifyCategoryExitEvent(NotifyCategoryExitEvent event) {
        //取決於登入與否
        String defaultPackage2 = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first.toLowerCase();
        if (PersonalLogic.getInstance().isLogin())
        {
            if(defaultPackage2.equalsIgnoreCase("-1"))
            {
                //推薦書對
            }
            else if(defaultPackage2.equalsIgnoreCase("0"))
            {
                //已購
            }
            else if (defaultPackage2.contains("PKG_10001".toLowerCase()))
            {
                //主題包
            }
            else
            {
                //其他主題包
            }
        }
        else
        {
            if(defaultPackage2.equalsIgnoreCase("-1"))
            {
                //推薦書對
            }
            else
            {
                //主題包
            }
        }
    }

    @Subscribe
    public void onNotifyCommonModuleDataReadyEvent(NotifyCommonModuleDataReadyEvent event) {
        if (getActivity() != null) {
            // Restarts the common-module loader only when the main activity reports the new home
            // as visible. The restart is posted, and restartLoader skips it if the fragment is no
            // longer added.
            if (((MainActivityV5)getActivity()).isNewHomeVisibled()) {
                if (mHandler != null) {
                    mHandler.post(() -> {
                        restartLoader();
                    });
                }
            }
        }
    }

    @Subscribe
    public void onNotifyClearCommonModuleEvent(NotifyClearCommonModuleEvent event) {
        if (getActivity() != null) {
            // Follows the same restart path as the data-ready event. onLoadFinished then rebuilds
            // the common rows from the new cursor and drops the ones no longer present.
            if (((MainActivityV5)getActivity()).isNewHomeVisibled()) {
                if (mHandler != null) {
                    mHandler.post(() -> {
                        restartLoader();
                    });
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------//
    //------------------------------------------------------------------------------------------------------------------//
    //------------------------------------------------------------------------------------------------------------------//
    //------------------------------------------------------------------------------------------------------------------//
    //------------------------------------------------------------------------------------------------------------------//

    public boolean isMainPageEditMenuOn()
    {
        return mIsMainPageEditMenuOn;
    }

    public void showMainPageEditMenu(NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM from, List<String> argList) {
        // Does nothing if the menu is already open. hideMainPageEditMenu clears the weak
        // reference, so an open after a hide builds a fresh fragment from the new from and argList
        // values.
        if (mIsMainPageEditMenuOn) return;
        if (menuFragmentRef == null || menuFragmentRef.get() == null)
            menuFragmentRef = new WeakReference<>(ModuleEditMenuFragmentV5.newInstance(from, argList));

        menuContainer.setVisibility(View.VISIBLE);  //要先讓他VISIBLE才方便他自己的LAYOUT高度計算
        // If a fragment of the same class already holds the menu tag, switchContentFragment skips
        // the replace, but the flag below is still set.
        replaceMenu(menuFragmentRef.get(), R.anim.main_bottom_in, R.anim.main_top_out);

        mIsMainPageEditMenuOn = true;
    }

    public void hideMainPageEditMenu()
    {
        // Closes in three cases: no held fragment, no fragment under the menu tag, or a normal
        // removal. Each case hides the container and clears the flag, so the next show can
        // proceed.
        if (!mIsMainPageEditMenuOn) return;
        if (menuFragmentRef == null || menuFragmentRef.get() == null)
        {
            menuContainer.setVisibility(View.GONE);
            mIsMainPageEditMenuOn = false;
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        Fragment menuFragment = fm.findFragmentByTag(REPLACE_MENU_TAG);
        if (null == menuFragment)
        {
            menuFragmentRef.clear();
            menuContainer.setVisibility(View.GONE);
            mIsMainPageEditMenuOn = false;
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(menuFragment);
        // Uses commit, unlike the commitAllowingStateLoss calls elsewhere, so this close must run
        // before the activity saves its state.
        ft.commit();

        menuFragmentRef.clear();

        menuContainer.setVisibility(View.GONE);
        mIsMainPageEditMenuOn = false;
    }

    private void replaceMenu(Fragment fragment, int... animIds)
    {
        // The two animation ids are the enter and exit animations.
        switchContentFragment(fragment, R.id.menuContainer, REPLACE_MENU_TAG, animIds);
    }

    /**
     * Skips the transaction when a fragment with the same simple class name already holds the tag.
     * Two animation ids set enter and exit; four also set popEnter and popExit; any other count
     * sets none. The replace is executed at once, so findFragmentByTag sees it immediately.
     */
    public synchronized void switchContentFragment(Fragment mFragment, int containerId, String tag,
                                                   int... animIds) {  //animIds = {in anim, out anim}
        if (mFragment == null) return;
        String className = mFragment.getClass().getSimpleName();
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag(tag);
        String currentClassName = "";

        if (currentFragment != null)
            currentClassName = currentFragment.getClass().getSimpleName();

        if (className.equals(currentClassName))
            return;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        switch (animIds.length)
        {
            case 2:
                ft.setCustomAnimations(animIds[0], animIds[1]);
                break;
            case 4:
                ft.setCustomAnimations(animIds[0], animIds[1], animIds[2], animIds[3]);
                break;
        }
        ft.replace(containerId, mFragment, tag);
        ft.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    //----------------------------------------------------------------------
    private boolean allowRefresh()  {
        // Uses elapsedRealtime, so changes to the wall clock cannot open or block the window. The
        // time is stored only when a refresh is accepted, so rejected pulls do not extend the
        // wait.
        long curTime = SystemClock.elapsedRealtime();
        if(curTime - startRefreshTime < PREVENT_TOO_CLOSE_REFRESH_TIME) {
            return false;
        }
        else {
            startRefreshTime = curTime;
            return true;
        }
    }

    /**
     * Moves the list up by one module, like the up button. Nothing happens when the adapter is
     * null or empty.
     */
    public void onVolumeUp() {
        if (bookListV != null && layoutManager != null) {
            if (adapter != null && adapter.getItemCount() > 0) {
                int firstIndex = layoutManager.findFirstVisibleItemPosition();
                firstIndex = Math.max(0, firstIndex - 1);
                layoutManager.scrollToPositionWithOffset(firstIndex, 0);
            }
        }
    }

    /**
     * Moves the list down by one module, like the down button, clamped to the last item.
     */
    public void onVolumeDown() {
        if (bookListV != null && layoutManager != null) {
            if (adapter != null && adapter.getItemCount() > 0) {
                int firstIndex = layoutManager.findFirstVisibleItemPosition();
                firstIndex = Math.min(layoutManager.getItemCount() - 1, firstIndex + 1);
                layoutManager.scrollToPositionWithOffset(firstIndex, 0);
            }
        }
    }

    private boolean isModuleOrderfromServer() {
        return false;
    }

    /**
     * One row of the common-module cursor as read by syncCommonModule. updateCommonModule compares
     * rows by name, and the whole object is passed to ModuleCommonFragmentV5.newInstance.
     */
    public static class CommonModuleAttr {
        public String cat_id = "";
        public String name = "";
        /**
         * The shelf order follows the cursor row order; this value is only carried into the
         * fragment.
         */
        public int priority = 0;
        public boolean hasSecondLayer = false;
        public boolean isBookOnly = false;
    }
}
