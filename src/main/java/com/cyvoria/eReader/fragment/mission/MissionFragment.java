/*
 * Runs the mission screen, which has three tabs: the activity list, my awards and exchange. All
 * three share one ListView that has a spacer header, a banner header and, on the exchange tab
 * only, a footer. Each tab reads a Cursor from its own loader into a lazily built CursorAdapter,
 * and two more loaders feed the banner and the unread badges on the tabs. A row click passes a
 * demo, login and experience-account check, shows a loading dialog and asks SyncDataLogic for the
 * content. The answer arrives as an Otto bus event, which opens a detail activity on pads or
 * pushes a detail fragment through OnFragmentAction. Registrations come in pairs: the banner
 * receiver from onAttach to onDetach, the swipe-refresh receiver from onStart to onStop, and the
 * bus from onResume to onPause. onViewCreated must run findView before init, because init reads
 * the views that findView binds.
 */
package com.cyvoria.eReader.fragment.mission;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.MissionContentActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.adapter.MissionActivityListAdapter;
import com.cyvoria.eReader.adapter.MissionAwardsAdapter;
import com.cyvoria.eReader.adapter.MissionExchangeAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.setting.CouponFragmentV5;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventCouponExchange;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionActivity;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionActivityContent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAwards;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAwardsContent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionDoExchange;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionExchange;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventMissionActivityList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventMissionExchangeList;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.RecommendBannerPagerViewV5;
import com.cyvoria.eReader.view.ShelfCategoryListLayoutV5;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Formatter;

/**
 * Implements the Cursor loader callbacks for all five loader ids, the click listeners that the
 * three adapters call back into, and the tab strip's show/hide listener, which slides the exchange
 * input in and out.
 */
public class MissionFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, MissionActivityListAdapter.MissionActivityListener,
            MissionAwardsAdapter.MissionAwardsListener, MissionExchangeAdapter.MissionExchangeListener,
            ShelfCategoryListLayoutV5.ShelfCategoryShowHideListener
{
    // 0 = MissionActivity 1 = MissionAwards 2 = MissionExchange
    public static final String MISSION_CATEGORY_ID_ACTIVITY_LIST = "0";
    public static final String MISSION_CATEGORY_ID_MY_AWARDS = "1";
    /**
     * Header sizing, the banner and the exchange input test for this id with contains(), while the
     * tab, adapter and loader switches use equals(). Any id string containing "2" therefore counts
     * as the exchange tab in those three places.
     */
    public static final String MISSION_CATEGORY_ID_EXCHANGE = "2";

    /**
     * Filled by OnMissionActivityClick only when the content request is accepted. Read back in
     * onMissionActivityContentEvent, where it becomes the detail screen's extras or fragment
     * arguments.
     */
    @NonNull
    private Bundle mBundleForActivity = new Bundle();

    /**
     * Same role as mBundleForActivity for award clicks. onMissionAwardsContentEvent reads it, and
     * it carries image_type but no expiry flag.
     */
    @NonNull
    private Bundle mBundleForAwards = new Bundle();

    /**
     * The three list loader ids have the same numbers as the category ids "0", "1" and "2". Id 3
     * counts unread items and id 4 loads banner info. initLoader, restartLoader, onCreateLoader,
     * onLoadFinished and onLoaderReset all switch on these values.
     */
    private final int MISSION_LOADER_ID_ACTIVITY_LIST = 0;
    private final int MISSION_LOADER_ID_MY_AWARDS = 1;
    private final int MISSION_LOADER_ID_EXCHANGE = 2;
    private final int MISSION_LOADER_ID_UN_READ_COUNT = 3;
    private final int LOADER_ID_GET_BANNER_INFO = 4;

    protected View mRootView;

    protected RelativeLayout mEmptyLayout;
    protected ImageView mEmptyImg;
    protected ImageView mEmptyLoadingImg;
    protected ShelfCategoryListLayoutV5 mCategoryListView;

    protected ListView mMissionList;
    protected View mMissionListHeaderView;
    private RelativeLayout mExchangeInput;
    private RecommendBannerPagerViewV5 mBanner;
    /**
     * Last state pushed to the banner by displayBanner, kept so that a repeated request is skipped
     * unless force is passed.
     */
    private boolean isBannerVisible = false;
    /**
     * Starts true because the exchange input begins at translation 0. showExchangeInput flips it
     * so the slide animation never runs twice in the same direction.
     */
    private boolean isShowExchangeInput = true;
    private View mRlExchangeMoreInfo;
    private Button mBtnExchangeMoreInfo;

    /**
     * Height of the banner header, recomputed by showAwardUnreadCleanBtn each time the tab
     * changes.
     */
    private int BannerH;
    /**
     * Always holds three tabs in the order activity, awards, exchange. The unread-count branch of
     * onLoadFinished writes badges by index 0 and 1, so that order must not change.
     */
    private ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<BookShelfTabItem>();

    /**
     * Replaced in init by the id saved for the current user. From then on only
     * setLastSelectCategoryId changes it.
     */
    private String mCurrentCategoryId = MISSION_CATEGORY_ID_ACTIVITY_LIST;
    protected Handler mHandler;
    private MissionActivityListAdapter missionActivityListAdapter;
    private MissionAwardsAdapter missionAwardsAdapter;
    private MissionExchangeAdapter missionExchangeAdapter;

    /**
     * Badge counts from the unread loader, kept so each rebuild in initCategoryView shows the
     * latest numbers again.
     */
    private int mNewActivityCount = 0;
    private int mNewAwardsCount = 0;

    private Activity mActivity;
    /**
     * ListView has no cheap "is this footer attached" check, so this flag keeps
     * refreshExchangeMoreInfo from adding the footer twice or removing it when it is absent.
     */
    private boolean isFooterAdded = false; //is mission_moreinfo added
    /**
     * Keeps bus register and unregister paired even if onResume or onPause runs more than once in
     * a row.
     */
    private boolean isOttoRegistered = false;

    /**
     * sendGAEvent reads these three values. ga_action is set once in onCreateView, while
     * ga_category and ga_label are overwritten on every click before the event is sent.
     */
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    /**
     * Written by the worker thread started in onViewCreated: true while sendMissionRequestV2 runs,
     * false once it returns.
     */
    public boolean isGettingMissionData = false;
    /**
     * Set in onAttach(Activity) and cleared in onDetach. Phone layouts push detail and coupon
     * fragments through it, and every use checks it for null first.
     */
    OnFragmentAction onFragmentAction;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restart.
     */
    public MissionFragment(){

    }

    /**
     * Casts the host to MainActivityV5, so any other host fails here with ClassCastException.
     * Registers the banner receiver, which onDetach unregisters.
     */
    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        mActivity = ((MainActivityV5) context);
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment manager attaches the
        // returned view itself.
        super.onCreateView(inflater, container, savedInstanceState);


        mRootView = inflater.inflate(R.layout.fragment_mission, container, false);
        // Bound to the main looper, so every view update posted through it runs on the UI thread
        // whatever thread calls the helper.
        mHandler = new Handler(Looper.getMainLooper());

        ga_action = getString(R.string.action_mission_open);

        return mRootView;
    }

    /**
     * Forwards a sign-in id and state to SyncDataLogic so the check-in record is synced with the
     * server.
     */
    private void syncMissionSignInRecord(String signid, boolean isSignIn) {
        SyncDataLogic.getInstance().syncMissionSignInRecord(signid, isSignIn);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findView must come first: init uses mMissionList, mEmptyImg and mCategoryListView, which
        // only findView assigns.
        findView();
        init();

        // The result comes back as a GET_BANNER_INFO broadcast to rGetBannerInfo, which requeries
        // the banner loader on success.
        SyncDataLogic.getInstance().syncBannerInfoV5();

        // get mission data from server unless a mission auth token request is in progress
        String userid = SystemManager.getInstance().getCurrentUser();
        // getAuthToken sets this per-user flag. While it is set, the first full mission fetch is
        // skipped here.
        if (!(UserPreferencesManager.getInstance().getIsGettingMissionAuthToken(userid)))
        {
            // The full mission request runs on a new thread, not the UI thread, and
            // isGettingMissionData brackets that call.
            new Thread(new Runnable() {
                public void run() {
                    isGettingMissionData = true;

                    SyncDataLogic.getInstance().sendMissionRequestV2();

                    isGettingMissionData = false;
                }
            }).start();
        }
     }

    //=====================================================================================
    // Category Item Click Listener
    //=====================================================================================
    @Override
    public void OnMissionActivityClick(MissionActivityType type, String ga_label, String image_pointer, String awards_points, boolean isExpired) {
        // Checks run in a fixed order: demo limit, then login (guests get the login dialog), then
        // experience accounts (world-book-day check or a toast). Only after that does a real
        // request start.
        if (BuildFlag.IS_DEMO_LIMIT_ON)
            return;

        if (!PersonalLogic.getInstance().isLogin()) {
            showGuideLoginDialog();
            return;
        }else if(PersonalLogic.getInstance().isExperience()) {
            // If the world-book-day check returns false, the toast is shown only when the host
            // really is MainActivityV5.
            if(!BookLogic.getInstance().checkWorldBookDayForLBSInMission(getActivity(), getChildFragmentManager())) {
                final Activity activity = getActivity();
                if(activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
            }
            return;
        }

        // Shown before the request and closed in the matching content event, or at once when the
        // content request returns false.
        showLoadingView(true);

        ga_category = getString(R.string.category_mission) + "_" + getString(R.string.category_mission_activity);
        this.ga_label = ga_label;

        // A true result means the request went out, and the bundle is filled for the content event
        // to read. A false result closes the dialog and, if the network is up, fetches a fresh
        // auth token, so the user's next click can succeed.
        if (SyncDataLogic.getInstance().getMissionActivityContent(type, ga_label, image_pointer, awards_points)) {
            sendGAEvent();

            // Clearing first keeps keys from an earlier click out of the new detail screen.
            mBundleForActivity.clear();

            mBundleForActivity.putSerializable("mission_type", MissionType.ACTIVITY);
            mBundleForActivity.putSerializable("activity_type", type);
            mBundleForActivity.putSerializable("mission_id", ga_label);
            mBundleForActivity.putSerializable("image_pointer", image_pointer);
            mBundleForActivity.putSerializable("awards_points", awards_points);
            // isExpired is autoboxed, so the content event's check that all six keys are non-null
            // always passes for this key once the bundle is filled.
            mBundleForActivity.putSerializable("activity_isexpired", isExpired);
        }else {
            // closeLoadingView would look at isShowing() right now, before the posted show has
            // run, and then do nothing. This helper posts its dismiss behind the show instead.
            dismissLoadingViewLater();
            // With no network, no token request is made and the user gets no feedback beyond the
            // closed dialog.
            if (SystemManager.checkNetWorkState(getActivity()))
                getAuthToken();
        }
    }

    @Override
    public void OnMissionAwardsClick(MissionAwardsType type, String ga_label, String image_type, String image_pointer, String awards_points) {
        if (BuildFlag.IS_DEMO_LIMIT_ON)
            return;

        if (!PersonalLogic.getInstance().isLogin()) {
            showGuideLoginDialog();
            return;
        }else if(PersonalLogic.getInstance().isExperience()) {
            if(!BookLogic.getInstance().checkWorldBookDayForLBSInMission(getActivity(), getChildFragmentManager())) {
                final Activity activity = getActivity();
                if(activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
            }
            return;
        }

        showLoadingView(true);

        ga_category = getString(R.string.category_mission) + "_" + getString(R.string.category_mission_award);
        this.ga_label = ga_label;

        // On true the six award keys are stored for onMissionAwardsContentEvent. On false the same
        // dismiss-and-refresh-token path as activity clicks runs.
        if (SyncDataLogic.getInstance().getMissionAwardsContent(type, ga_label, image_type, image_pointer, awards_points)) {
            sendGAEvent();

            mBundleForAwards.clear();

            mBundleForAwards.putSerializable("mission_type", MissionType.AWARDS);
            mBundleForAwards.putSerializable("awards_type", type);
            mBundleForAwards.putSerializable("mission_id", ga_label);
            mBundleForAwards.putSerializable("image_type", image_type);
            mBundleForAwards.putSerializable("image_pointer", image_pointer);
            mBundleForAwards.putSerializable("awards_points", awards_points);
        }else {
            dismissLoadingViewLater();
            if (SystemManager.checkNetWorkState(getActivity()))
                getAuthToken();
        }
    }

    @Override
    public void OnMissionExchangeClick(MissionExchangeAdapter.DoExchangeData doExchangeData) {
        if (BuildFlag.IS_DEMO_LIMIT_ON)
            return;

        ga_category = getString(R.string.category_mission) + "_" + getString(R.string.category_mission_activity);
        ga_label = String.valueOf(doExchangeData.pointId);

        if (PersonalLogic.getInstance().isLogin()) {
            if(PersonalLogic.getInstance().isExperience()) {
                if(!BookLogic.getInstance().checkWorldBookDayForLBSInMission(getActivity(), getChildFragmentManager())) {
                    final Activity activity = getActivity();
                    if(activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }
                }
                return;
            }

            String userId = SystemManager.getInstance().getCurrentUser();
            // Compares the stored point balance with the cost. For example, a cost of 500 against
            // a balance of 320 shows the not-enough message formatted with the shortfall, 500 −
            // 320 = 180.
            int current_point = UserPreferencesManager.getInstance().getMissionPoints(userId);
            if (current_point < doExchangeData.points) {
                StringBuilder msg = new StringBuilder();
                Formatter format_msg = new Formatter(msg);
                format_msg.format(getString(R.string.mission_doexchange_point_not_enough), (doExchangeData.points - current_point));
                format_msg.close();
                Toast.makeText(getActivity(), msg.toString(), Toast.LENGTH_LONG).show();
            }
            else {
                // Enough points: a confirm dialog with NO on the left and YES on the right. Only
                // YES sends the exchange, and only when the network is up; the outcome comes back
                // through onMissionDoExchangeEvent.
                StringBuilder msg = new StringBuilder();
                Formatter format_msg = new Formatter(msg);
                format_msg.format(getString(R.string.mission_doexchange_confirm), doExchangeData.points);
                format_msg.close();
                CustomAlertDialogBuilder readerBookAlert = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog,
                        getString(R.string.kbook_alert) + "\n\n" + msg.toString(),
                        getResources().getString(R.string.NO), getResources().getString(R.string.YES), new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                    @Override
                    public void onRightBtnOnClick() {
                        if (SystemManager.checkNetWorkState(getActivity())) {
                            sendGAEvent();
                            SyncDataLogic.getInstance().sendMissionDoExchangeRequest(doExchangeData);
                        }
                    }

                    @Override
                    public void onLeftBtnOnClick() {

                    }
                });
                // Not cancelable, so the user must press one of the two buttons to leave the
                // dialog.
                readerBookAlert.setCancelable(false);
                readerBookAlert.show();
            }
        }
        else {
            showGuideLoginDialog();
        }
    }

    /**
     * Drops the stored token, requests a new one with the current user id and session key, and
     * marks the request as pending. onViewCreated checks that mark before fetching mission data.
     */
    private void getAuthToken() {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();

        // clear old mission auth token
        UserPreferencesManager.getInstance().clearMissionAuthToken(userId);
        // get mission auth token
        SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam()
                .setUserId(userId)
                .setSessionKey(sessionId));

        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId, true);
    }

    /**
     * Posted to the main-thread handler, so callers on any thread can show it. The login button
     * opens WebLoginActivity only when the network is up.
     */
    private void showGuideLoginDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Dialog readerBookAlert = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog,
                        "\n" + getResources().getString(R.string.kbook_alert_no_login_v2),
                        getResources().getString(R.string.mission_guest_guide_to_login_btn_cancel),
                        getResources().getString(R.string.mission_guest_guide_to_login_btn_login), new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                            @Override
                            public void onRightBtnOnClick() {
                                if (SystemManager.checkNetWorkState(getActivity()))
                                {
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), WebLoginActivity.class);

                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onLeftBtnOnClick() {

                            }
                        });
                readerBookAlert.setCancelable(false);
                readerBookAlert.show();
            }
        });
    }

    /**
     * Binds the views and wires the tab strip to the list. It builds the exchange footer, which
     * refreshExchangeMoreInfo attaches later, and sets the exchange input's click handling. It
     * ends by showing the empty view and enabling pull-to-refresh.
     */
    private void findView() {
        mEmptyLayout = mRootView.findViewById(R.id.rl_mission_empty_layout);
        mEmptyImg = mRootView.findViewById(R.id.iv_mission_empty);
        mEmptyLoadingImg = mRootView.findViewById(R.id.iv_mission_loading);
        mMissionList = mRootView.findViewById(R.id.lv_mission_list);
        mExchangeInput = mRootView.findViewById(R.id.mission_exchange_input);

        {
            mCategoryListView = mRootView.findViewById(R.id.mission_category_list);
            // The tab strip is told about its parent container and the list it sits over, so it
            // can react to list scrolling and report show/hide through onShelfCategoryShowHide.
            mCategoryListView.setHasParentContainer(true);
            mCategoryListView.setShelfCategoryShowHideListener(this);
            mCategoryListView.setListView(mMissionList);
            mCategoryListView.setListener(new ShelfCategoryListLayoutV5.ShelfCategoryListListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Pull-to-refresh is allowed only when the list is at its very top. If the
                    // first row is scrolled 10 px up, its getTop() is -10 and refresh stays off.
                    boolean isRefreshEnable = firstVisibleItem == 0 &&
                            view.getChildCount() > 0 && view.getChildAt(0).getTop() == 0;
                    MainActivityV5.setRefreshEnable(isRefreshEnable);
                }

                @Override
                public void onClickTab(String category_id) {
                    // Tapping the tab that is already selected scrolls to the top. Switching to
                    // another tab goes through onViewPagerPageSelected.
                    if (category_id.equals(mCurrentCategoryId)) {
                        listScrollToTop();
                    }
                }

                @Override
                public void onViewPagerPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onViewPagerPageSelected(String category_id, String categoryName, int pos) {
                    // requireContext throws IllegalStateException when the fragment is detached.
                    // The catch below covers that and any other IllegalStateException in this
                    // block.
                    try {
                        Context context = requireContext();

                        // The spacer height equals the tab height, plus the exchange input height
                        // on the exchange tab. Layout params are replaced only when the height
                        // differs, which avoids a needless relayout.
                        int headerHeight = (int) (getResources().getDimension(R.dimen.recycle_tab_height) + (category_id.contains(MISSION_CATEGORY_ID_EXCHANGE) ? context.getResources().getDimension(R.dimen.exchange_input_sn_height) : 0));
                        if (mMissionListHeaderView.getLayoutParams().height != headerHeight) {
                            mMissionListHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
                        }

                        if (category_id.contains(MISSION_CATEGORY_ID_EXCHANGE)) {
                            mExchangeInput.setVisibility(View.VISIBLE);
                            displayBanner(false, true);
                        } else {
                            mExchangeInput.setVisibility(View.GONE);

                            // Outside the exchange tab the banner is shown only if it holds at
                            // least one item.
                            if(mBanner.getCount() > 0)
                                displayBanner(true, true);
                            else
                                displayBanner(false, true);
                        }

                        // changeCategory persists the new tab and swaps the adapter and loader.
                        // The mission request that follows refreshes data in the background with
                        // the flag false, where onLoginStatusChange passes true.
                        changeCategory(category_id);

                        SyncDataLogic.getInstance().sendMissionRequest(false);
                    } catch (IllegalStateException e) { //Fragment not attached to Activity
                        e.printStackTrace();
                    }
                }

                @Override
                public void onViewPagerPageScrollStateChanged(int state) {

                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onTabScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                }

                @Override
                public void onTabScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                }
            });
        }

        {
            // Inflated with a null parent because it is later attached as a list footer, not into
            // a layout.
            mRlExchangeMoreInfo = getActivity().getLayoutInflater().inflate(R.layout.view_mission_exchange_moreinfo, null);
            mBtnExchangeMoreInfo = mRlExchangeMoreInfo.findViewById(R.id.btn_exchange_moreinfo);
            mBtnExchangeMoreInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BuildFlag.IS_DEMO_LIMIT_ON)
                        return;

                    // Opens the FAQ website with the tracking query string, and only when a
                    // network is available.
                    if (SystemManager.checkNetWorkState(getActivity()))
                    {
                        SystemManager.getInstance().gotoWebsiteQA(getActivity(),
                                "utm_source=ReaderApp&utm_medium=servicePage&utm_campaign=support&utm_content=FAQ");
                    }
                }
            });
        }

        // A logged-in full account goes to the bookstore page. An experience account gets the
        // world-book-day check or a toast, and a guest gets the login dialog.
        mExchangeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BuildFlag.IS_DEMO_LIMIT_ON)
                    return;

                if (PersonalLogic.getInstance().isLogin()) {
                    if(PersonalLogic.getInstance().isExperience()) {
                        if(!BookLogic.getInstance().checkWorldBookDayForLBSInMission(getActivity(), getChildFragmentManager())) {
                            final Activity activity = getActivity();
                            if(activity instanceof MainActivityV5) {
                                ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                            }
                        }
                    }else {
                        String BookStoreURL = "https://bookstore.example/Experiences";
                        SystemManager.getInstance().gotoBookStore(getActivity(), BookStoreURL, "");
                    }
                }
                else {
                    showGuideLoginDialog();
                }
            }
        });

        // The empty layout stays up until a list loader delivers rows for the current tab.
        showEmptyView();
        setRefreshEnable();
    }

    private void init() {
        // Must be set first, because every later step branches on the current tab id.
        mCurrentCategoryId = getLastSelectCategoryId();
        // Added before initBanner runs, so the spacer is the first list header and the banner the
        // second.
        setListHeaderView();
        refreshExchangeMoreInfo();
        // The adapter must exist before the loader delivers, because onLoadFinished only swaps a
        // cursor into a non-null adapter.
        initAdapter();
        setEmptyView();
        initLoader();
        initCategoryView();
        initBanner();
    }

    /**
     * showAwardUnreadCleanBtn sets mBanner's layout params, so it can only run once the banner
     * exists.
     */
    private void initBanner() {
        mBanner = new RecommendBannerPagerViewV5(getActivity(), this);
        mMissionList.addHeaderView(mBanner);
        showAwardUnreadCleanBtn(mCurrentCategoryId);
    }

    /**
     * Adds a blank first header of the same height as the tab strip, plus the exchange input on
     * that tab, so the first row begins below them.
     */
    private void setListHeaderView() {
        int headerHeight = (int) (getResources().getDimension(R.dimen.recycle_tab_height) + (mCurrentCategoryId.contains(MISSION_CATEGORY_ID_EXCHANGE) ? getResources().getDimension(R.dimen.exchange_input_sn_height) : 0));

        // create view
        mMissionListHeaderView = new View(getActivity());
        // set size
        AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight);
        mMissionListHeaderView.setLayoutParams(listParams);
        // add to list view
        mMissionList.addHeaderView(mMissionListHeaderView);
    }

    /**
     * Rebuilds all three tabs from scratch, clearing first so repeated calls from the unread
     * loader never add extra tabs. The exchange tab never gets a badge.
     */
    private void initCategoryView(){
        mCategoryList.clear();

        BookShelfTabItem activity = new BookShelfTabItem();
        activity.setTypeId(MISSION_CATEGORY_ID_ACTIVITY_LIST);
        activity.setTypeName(getString(R.string.mission_category_activity_list));
        activity.setTipsCount(mNewActivityCount);
        mCategoryList.add(activity);

        BookShelfTabItem awardsType = new BookShelfTabItem();
        awardsType.setTypeId(MISSION_CATEGORY_ID_MY_AWARDS);
        awardsType.setTypeName(getString(R.string.mission_category_my_awards));
        awardsType.setTipsCount(mNewAwardsCount);
        mCategoryList.add(awardsType);

        BookShelfTabItem exchangeType = new BookShelfTabItem();
        exchangeType.setTypeId(MISSION_CATEGORY_ID_EXCHANGE);
        exchangeType.setTypeName(getString(R.string.mission_category_exchange));
        mCategoryList.add(exchangeType);

        int width;
        // Pads use a fixed 150 dp tab width. Phones pass a third of findWindowResolution() to
        // convertDpToPixel, with integer division, so 1000 gives 333.
        if(SystemManager.getInstance().isPad()) {
            width = SystemManager.getInstance().convertDpToPixel(150);
        }else {
            width = SystemManager.getInstance().convertDpToPixel(SystemManager.getInstance().findWindowResolution() / 3);
        }

        if(mCategoryListView != null)
            mCategoryListView.setCategoryListData(mCategoryList, mCurrentCategoryId, width);
    }

    public String getCurrentCategoryId() {
        return mCurrentCategoryId;
    }

    /**
     * Returns the tab the current user last picked, as stored in preferences.
     */
    public String getLastSelectCategoryId() {
        return UserPreferencesManager.getInstance().getMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser());
    }

    /**
     * Saves the choice per user and updates the in-memory id. setEmptyView,
     * refreshExchangeMoreInfo and initAdapter run after this call and read the new value.
     */
    private void setLastSelectCategoryId(String _category_id) {
        // record current user category id
        UserPreferencesManager.getInstance().setMissionCategoryLastSelected(SystemManager.getInstance().getCurrentUser(), _category_id);
        mCurrentCategoryId = _category_id;
    }

    /**
     * The activity and awards tabs get extra banner height for the clear-unread button:
     * MainActivityV5.BannerH plus 40 dp on phones or 50 dp on pads. The exchange tab keeps the
     * base height.
     */
    private void showAwardUnreadCleanBtn(String category_id) {
        boolean isPad = SystemManager.getInstance().isPad();
        boolean isActivity = category_id.equals(MISSION_CATEGORY_ID_ACTIVITY_LIST);
        boolean isAwards = category_id.equals(MISSION_CATEGORY_ID_MY_AWARDS);
        boolean isShowAwardClean = isActivity || isAwards;

        BannerH = MainActivityV5.BannerH + (isShowAwardClean ? SystemManager.getInstance().convertDpToPixel(isPad? 50 : 40) : 0);

        AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, BannerH);
        mBanner.setLayoutParams(listParams);

        mBanner.showAwardClean(isShowAwardClean);
        mBanner.setCategory(category_id);
    }

    /**
     * Does nothing when the id matches the current tab. Otherwise it resizes the banner, stops the
     * refresh spinner and saves the id. Only then do the steps that read mCurrentCategoryId run,
     * and finally the tab's loader restarts.
     */
    private void changeCategory(String _category_id) {
        if (_category_id.equals(mCurrentCategoryId)) {
            return;
        }

        showAwardUnreadCleanBtn(_category_id);

        if(getActivity() != null && getActivity() instanceof MainActivityV5) {
            MainActivityV5.setRefreshing(false);
        }
        setLastSelectCategoryId(_category_id);
        setEmptyView();
        refreshExchangeMoreInfo();
        initAdapter();
        // Restarting, not reusing, forces a fresh query for the newly shown tab.
        restartLoader(_category_id);
    }

    /**
     * Runs only when the handler, the list and the tab strip all exist; the scroll itself is
     * posted to the main thread.
     */
    public void listScrollToTop() {
        if (mHandler != null && mMissionList != null && mCategoryListView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mMissionList.smoothScrollToPosition(0);
                }
            });
        }
    }

    /**
     * Detaches every adapter's cursor, so old rows disappear until a loader delivers again. Called
     * on tab change and on login change.
     */
    private void clearAdapter() {
        if(null != missionActivityListAdapter){
            missionActivityListAdapter.swapCursor(null);
        }
        if(null != missionAwardsAdapter){
            missionAwardsAdapter.swapCursor(null);
        }
        if(null != missionExchangeAdapter){
            missionExchangeAdapter.swapCursor(null);
        }
    }

    /**
     * Creates each adapter once and reuses it afterwards. An unknown id leaves the current adapter
     * on the list.
     */
    private void setupAdapter() {
        if (mCurrentCategoryId.equals(MISSION_CATEGORY_ID_ACTIVITY_LIST)) {
            if (missionActivityListAdapter == null) {
                missionActivityListAdapter = new MissionActivityListAdapter(getActivity(), null, 0, this);
            }
            mMissionList.setAdapter(missionActivityListAdapter);
        }
        else if (mCurrentCategoryId.equals(MISSION_CATEGORY_ID_MY_AWARDS)) {
            if (missionAwardsAdapter == null) {
                missionAwardsAdapter = new MissionAwardsAdapter(getActivity(), null, 0, this);
            }
            mMissionList.setAdapter(missionAwardsAdapter);
        }
        else if (mCurrentCategoryId.equals(MISSION_CATEGORY_ID_EXCHANGE)) {
            if (missionExchangeAdapter == null) {
                missionExchangeAdapter = new MissionExchangeAdapter(getActivity(), null, 0, this);
            }
            mMissionList.setAdapter(missionExchangeAdapter);
        }
    }

    private void initAdapter() {
        clearAdapter();
        setupAdapter();
    }

    /**
     * Each tab has its own empty-state image, and an unknown id falls back to the activity one.
     */
    private void setEmptyView() {
        switch (mCurrentCategoryId)
        {
            case MISSION_CATEGORY_ID_ACTIVITY_LIST:
                mEmptyImg.setImageDrawable(getResources().getDrawable(R.drawable.bg_noevent));
                break;
            case MISSION_CATEGORY_ID_MY_AWARDS:
                mEmptyImg.setImageDrawable(getResources().getDrawable(R.drawable.bg_noreward));
                break;
            case MISSION_CATEGORY_ID_EXCHANGE:
                mEmptyImg.setImageDrawable(getResources().getDrawable(R.drawable.bg_noexchange));
                break;
            default:
                mEmptyImg.setImageDrawable(getResources().getDrawable(R.drawable.bg_noevent));
                break;
        }
    }

    /**
     * Starts the current tab's loader (activity for unknown ids) plus the banner and unread
     * loaders. initLoader reuses an existing loader with the same id rather than creating a new
     * one.
     */
    private void initLoader() {
        switch (mCurrentCategoryId)
        {
            case MISSION_CATEGORY_ID_ACTIVITY_LIST:
                LoaderManager.getInstance(this).initLoader(MISSION_LOADER_ID_ACTIVITY_LIST, null, this);
                break;
            case MISSION_CATEGORY_ID_MY_AWARDS:
                LoaderManager.getInstance(this).initLoader(MISSION_LOADER_ID_MY_AWARDS, null, this);
                break;
            case MISSION_CATEGORY_ID_EXCHANGE:
                LoaderManager.getInstance(this).initLoader(MISSION_LOADER_ID_EXCHANGE, null, this);
                break;
            default:
                LoaderManager.getInstance(this).initLoader(MISSION_LOADER_ID_ACTIVITY_LIST, null, this);
                break;
        }

        LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_BANNER_INFO, null, this);
        LoaderManager.getInstance(this).initLoader(MISSION_LOADER_ID_UN_READ_COUNT, null, this);
    }

    /**
     * An unknown id restarts nothing.
     */
    private void restartLoader(String restart_category_id) {
        if(restart_category_id.equals(MISSION_CATEGORY_ID_ACTIVITY_LIST)) {
            LoaderManager.getInstance(this).restartLoader(MISSION_LOADER_ID_ACTIVITY_LIST, null, this);
        }else if(restart_category_id.equals(MISSION_CATEGORY_ID_MY_AWARDS)) {
            LoaderManager.getInstance(this).restartLoader(MISSION_LOADER_ID_MY_AWARDS, null, this);
        }else if(restart_category_id.equals(MISSION_CATEGORY_ID_EXCHANGE)) {
            LoaderManager.getInstance(this).restartLoader(MISSION_LOADER_ID_EXCHANGE, null, this);
        }
    }

    /**
     * Called when a banner sync succeeds, so the banner requeries the stored data.
     */
    private void restartBannerLoader(){
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_GET_BANNER_INFO, null, this);
    }

    /**
     * Maps each loader id to the loader built by the logic singletons. Any other id returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;

        switch (id) {
            case MISSION_LOADER_ID_ACTIVITY_LIST:
                loader = BookShelfLogic.getInstance().getMissionActivityLoader();
                break;
            case MISSION_LOADER_ID_MY_AWARDS:
                loader = BookShelfLogic.getInstance().getMissionAwardsLoader();
                break;
            case MISSION_LOADER_ID_EXCHANGE:
                loader = BookShelfLogic.getInstance().getMissionExchangeLoader();
                break;
            case MISSION_LOADER_ID_UN_READ_COUNT:
                loader = BookShelfLogic.getInstance().getMissionUnreadCountLoader();
                break;
            case LOADER_ID_GET_BANNER_INFO:
                loader = CollectArticleLogic.getInstance().getBannerInfoLoader();
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (null != cursor) {
            Log.d("###", "MissionFragment onLoadFinished cursor count:" + cursor.getCount());
        }

        // The finish of any of the three list loaders stops the refresh spinner. The cases fall
        // through to a plain break.
        switch (loader.getId()) {
            case MISSION_LOADER_ID_ACTIVITY_LIST:
            case MISSION_LOADER_ID_MY_AWARDS:
            case MISSION_LOADER_ID_EXCHANGE: {
                if(getActivity() != null && getActivity() instanceof MainActivityV5) {
                    MainActivityV5.setRefreshing(false);
                }
            }
            default: break;
        }

        switch (loader.getId()) {
            case MISSION_LOADER_ID_ACTIVITY_LIST: {
                CursorAdapter adapter = null;
                // Rows are used only when the cursor is open and belongs to the selected tab, so a
                // late result from a previous tab is ignored. A cursor with rows is shown and the
                // empty view hidden; zero rows hide the list and show the empty view. A null or
                // closed cursor changes nothing.
                if(null != cursor && !cursor.isClosed() && mCurrentCategoryId.equals(MISSION_CATEGORY_ID_ACTIVITY_LIST)){
                    adapter = missionActivityListAdapter;
                }
                if (null != adapter) {
                    if (null != cursor && cursor.getCount() > 0) {
                        mMissionList.setVisibility(View.VISIBLE);
                        adapter.swapCursor(cursor);
                        hideEmptyView();
                    } else {
                        mMissionList.setVisibility(View.INVISIBLE);
                        adapter.swapCursor(null);
                        showEmptyView();
                    }
                }
            } break;

            // Same rules as the activity case, applied to the awards tab and adapter.
            case MISSION_LOADER_ID_MY_AWARDS: {
                CursorAdapter adapter = null;
                if(null != cursor && !cursor.isClosed() && mCurrentCategoryId.equals(MISSION_CATEGORY_ID_MY_AWARDS)){
                    adapter = missionAwardsAdapter;
                }
                if (null != adapter) {
                    if (null != cursor && cursor.getCount() > 0) {
                        mMissionList.setVisibility(View.VISIBLE);
                        adapter.swapCursor(cursor);
                        hideEmptyView();
                    } else {
                        mMissionList.setVisibility(View.INVISIBLE);
                        adapter.swapCursor(null);
                        showEmptyView();
                    }
                }
            } break;

            // Same rules again for the exchange tab and adapter.
            case MISSION_LOADER_ID_EXCHANGE: {
                CursorAdapter adapter = null;
                if(null != cursor && !cursor.isClosed() && mCurrentCategoryId.equals(MISSION_CATEGORY_ID_EXCHANGE)){
                    adapter = missionExchangeAdapter;
                }
                if (null != adapter) {
                    if (null != cursor && cursor.getCount() > 0) {
                        mMissionList.setVisibility(View.VISIBLE);
                        adapter.swapCursor(cursor);
                        hideEmptyView();
                    } else {
                        mMissionList.setVisibility(View.INVISIBLE);
                        adapter.swapCursor(null);
                        showEmptyView();
                    }
                }
            } break;

            // Each row pairs a Type with a DataCount. "Activity" sets the badge of tab 0 and
            // "Awards" the badge of tab 1, a later row of the same type overwrites an earlier one,
            // and other types are ignored. Rows (Activity, 2) and (Awards, 5) give badges 2 and 5,
            // and no rows gives 0 and 0.
            case MISSION_LOADER_ID_UN_READ_COUNT: {
                if (cursor.moveToFirst()) {
                    int nType = cursor.getColumnIndex("Type");
                    int nCount = cursor.getColumnIndex("DataCount");

                    int nActivityCount = 0;
                    int nAwardsCount = 0;

                    do {
                        String strType = cursor.getString(nType);
                        int nDataCount = cursor.getInt(nCount);

                        if (strType.equals("Activity")) {
                            nActivityCount = nDataCount;
                        } else if (strType.equals("Awards")) {
                            nAwardsCount = nDataCount;
                        }
                    }
                    while (cursor.moveToNext());

                    mCategoryList.get(0).setTipsCount(nActivityCount);
                    mCategoryList.get(1).setTipsCount(nAwardsCount);

                    mNewActivityCount = nActivityCount;
                    mNewAwardsCount = nAwardsCount;
                } else {
                    mCategoryList.get(0).setTipsCount(0);
                    mCategoryList.get(1).setTipsCount(0);

                    mNewActivityCount = 0;
                    mNewAwardsCount = 0;
                }

                // The tab strip is rebuilt so the new badge counts show.
                initCategoryView();
            } break;

            // Banner rows go to the banner view. It is shown or hidden only outside the exchange
            // tab, because the exchange tab always keeps it hidden. An empty or null cursor also
            // clears the banner's data.
            case LOADER_ID_GET_BANNER_INFO: {
                if(null != cursor && cursor.getCount() > 0) {
                    mBanner.swapCursor(cursor);
                    if(!mCurrentCategoryId.contains(MISSION_CATEGORY_ID_EXCHANGE))
                        displayBanner(true, true);
                }
                else {
                    if(!mCurrentCategoryId.contains(MISSION_CATEGORY_ID_EXCHANGE))
                        displayBanner(false, true);

                    mBanner.swapCursor(null);
                }
            }

            default:
                break;
        }

        // When isAllCallbackRemoved is set, all five loaders are destroyed after this delivery is
        // handled.
        if (isAllCallbackRemoved) {
            LoaderManager.getInstance(this).destroyLoader(MISSION_LOADER_ID_ACTIVITY_LIST);
            LoaderManager.getInstance(this).destroyLoader(MISSION_LOADER_ID_MY_AWARDS);
            LoaderManager.getInstance(this).destroyLoader(MISSION_LOADER_ID_EXCHANGE);
            LoaderManager.getInstance(this).destroyLoader(MISSION_LOADER_ID_UN_READ_COUNT);
            LoaderManager.getInstance(this).destroyLoader(LOADER_ID_GET_BANNER_INFO);
        }
    }

    /**
     * Resetting the activity or awards loader hides the banner. Resetting the banner loader also
     * drops its cursor. The other ids need nothing.
     */
    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        switch (loader.getId()) {
            case MISSION_LOADER_ID_ACTIVITY_LIST:
            case MISSION_LOADER_ID_MY_AWARDS:
                displayBanner(false, true);
                break;

            case LOADER_ID_GET_BANNER_INFO:
                displayBanner(false, true);
                mBanner.swapCursor(null);
                break;

            default:
                break;
        }
    }

    /**
     * Both this helper and its counterpart post to the main thread and do nothing before the
     * handler and view exist.
     */
    private void showEmptyLoadingView() {
        if (mHandler != null && mEmptyLoadingImg != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEmptyLoadingImg.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void hideEmptyLoadingView() {
        if (mHandler != null && mEmptyLoadingImg != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEmptyLoadingImg.setVisibility(View.GONE);
                    // Stops any animation running on the loading image as well as hiding it.
                    mEmptyLoadingImg.clearAnimation();
                }
            });
        }
    }

    /**
     * The loading image is posted from inside this posted runnable, so it appears one message
     * after the empty layout.
     */
    private void showEmptyView() {
        if (mHandler != null && mEmptyLayout != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    showEmptyLoadingView();
                }
            });
        }
    }

    private void hideEmptyView() {
        if (mHandler != null && mEmptyLayout != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEmptyLayout.setVisibility(View.GONE);
                    hideEmptyLoadingView();
                }
            });
        }
    }

    /**
     * Works only on the exchange tab. It slides the input up by the tab height plus the input
     * height over 200 ms, or back down; with 48 px and 56 px, for example, it moves between 0 and
     * −104 px.
     */
    private void showExchangeInput(boolean isShow) {
        if(!mCurrentCategoryId.contains(MISSION_CATEGORY_ID_EXCHANGE))
            return;

        int Hpx =  (int)(getResources().getDimension(R.dimen.recycle_tab_height) +
                getResources().getDimension(R.dimen.exchange_input_sn_height));

        if(isShow && !isShowExchangeInput) {
            isShowExchangeInput = true;
            ObjectAnimator.ofFloat(mExchangeInput, "translationY", -Hpx, 0).setDuration(200).start();
        } else if(!isShow && isShowExchangeInput){
            ObjectAnimator.ofFloat(mExchangeInput, "translationY", 0, -Hpx).setDuration(200).start();
            isShowExchangeInput = false;
        }
    }

    /**
     * The tab strip reports its own show/hide here, and the exchange input follows it.
     */
    @Override
    public void onShelfCategoryShowHide(boolean isShow) {
        showExchangeInput(isShow);
    }

    /**
     * Unregisters the banner receiver from onAttach and drops the host callback so no fragment is
     * pushed after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        unRegisterReceiver();

        onFragmentAction = null;
    }

    /**
     * Passes the change to the banner view only when the state differs or force is true.
     */
    private void displayBanner(boolean enabled, boolean force) {
        if(enabled) {
            if(!isBannerVisible || force) {
                isBannerVisible = true;
                mBanner.displayBanner(true);
            }
        }else {
            if(isBannerVisible || force) {
                isBannerVisible =false;
                mBanner.displayBanner(false);
            }
        }
    }

    /**
     * Listens, through CommunicationsManager, for the action named by RequestType.GET_BANNER_INFO.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(RequestType.GET_BANNER_INFO.toString());
        CommunicationsManager.getInstance().registerReceiver(rGetBannerInfo, filter);
    }

    private void unRegisterReceiver() {
        CommunicationsManager.getInstance().unRegisterReceiver(rGetBannerInfo);
    }

    // GUI Event -------------------------------------------------------------------------------------
    private BroadcastReceiver rGetBannerInfo = new BroadcastReceiver() {

        // Reads the event enum from the "event" extra. SUCCEED requeries the banner loader, ERROR
        // asks for banner info again, and START and END are only logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            RequestEvent.GetBannerInfo event = (RequestEvent.GetBannerInfo)bundle.getSerializable("event");
            bundle.getString("message");
            switch(event) {
                case START:
                    LogUtil.v(TAG, "GetBannerInfo START");
                    break;
                case END:
                    LogUtil.v(TAG, "GetBannerInfo END");
                    break;
                case SUCCEED:
                    LogUtil.v(TAG, "GetBannerInfo SUCCEED");
                    restartBannerLoader();

                    break;
                case ERROR:
                    LogUtil.v(TAG, "GetBannerInfo ERROR");
                    SyncDataLogic.getInstance().syncBannerInfoV5();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The more-info footer is attached only on the exchange tab and removed on the others. The
     * flag keeps each add or remove from running twice.
     */
    private void refreshExchangeMoreInfo() {
        boolean isShowMoreInfo = false;

        if (mCurrentCategoryId.equals(MISSION_CATEGORY_ID_ACTIVITY_LIST)) {
            // do nothing
        }
        else if (mCurrentCategoryId.equals(MISSION_CATEGORY_ID_MY_AWARDS)) {
            // do nothing
        }
        else if (mCurrentCategoryId.equals(MISSION_CATEGORY_ID_EXCHANGE)) {
            isShowMoreInfo = true;
        }

        // update exchange another info view
        if (isShowMoreInfo && !isFooterAdded) {
            mMissionList.addFooterView(mRlExchangeMoreInfo);
            isFooterAdded = true;
        }
        else if (!isShowMoreInfo && isFooterAdded) {
            mMissionList.removeFooterView(mRlExchangeMoreInfo);
            isFooterAdded = false;
        }
    }

    /**
     * Starts a server fetch for the current tab when a pull-to-refresh begins. An unknown tab id
     * just stops the spinner, since no request would end it.
     */
    private BroadcastReceiver rSwipeRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCurrentCategoryId.equals(MISSION_CATEGORY_ID_ACTIVITY_LIST)) {
                SyncDataLogic.getInstance().sendMissionActivityRequest();
            }
            else if (mCurrentCategoryId.equals(MISSION_CATEGORY_ID_MY_AWARDS)) {
                SyncDataLogic.getInstance().sendMissionAwardsRequest();
            }
            else if (mCurrentCategoryId.equals(MISSION_CATEGORY_ID_EXCHANGE))
            {
                SyncDataLogic.getInstance().sendMissionExchangeRequest();
            }
            else
            {
                if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                    MainActivityV5.setRefreshing(false);
                }
            }
        }
    };

    /**
     * The swipe-refresh receiver is active only between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter("action_swipe_refresh_start");
        CommunicationsManager.getInstance().registerReceiver(rSwipeRefresh, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        CommunicationsManager.getInstance().unRegisterReceiver(rSwipeRefresh);
    }

    /**
     * Requires the host to implement OnFragmentAction and rethrows with a message naming the host
     * if it does not.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try{
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
    }

    /**
     * Re-enables pull and swipe refresh and stops the spinner. Called after mission list events
     * and when views are first bound.
     */
    private void setRefreshEnable() {
        MainActivityV5.setRefreshEnable(true);
        MainActivityV5.setRefreshSwipeEnable(true);
        MainActivityV5.setRefreshing(false);
    }

    /**
     * Sets the busy flag only on the adapter of the selected tab.
     */
    @Deprecated
    private void setAdapterBusy(boolean isBusy) {
        if (missionActivityListAdapter != null && mCurrentCategoryId.equals(MISSION_CATEGORY_ID_ACTIVITY_LIST)) {
            missionActivityListAdapter.setBusy(isBusy);
        }
        if (missionAwardsAdapter != null && mCurrentCategoryId.equals(MISSION_CATEGORY_ID_MY_AWARDS)) {
            missionAwardsAdapter.setBusy(isBusy);
        }
        if (missionExchangeAdapter != null && mCurrentCategoryId.equals(MISSION_CATEGORY_ID_EXCHANGE)) {
            missionExchangeAdapter.setBusy(isBusy);
        }
    }

    /**
     * Sends whatever category, action and label were set last, so callers must set ga_category and
     * ga_label before calling it.
     */
    private void sendGAEvent() {
        HBApplication.setFirebaseLogEvent(ga_category,ga_action,ga_label, "");
    }

    /**
     * Bus events are handled only while this flag shows the fragment is registered, between
     * onResume and onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!isOttoRegistered) {
            isOttoRegistered = true;
            BusProvider.getInstance().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isOttoRegistered) {
            isOttoRegistered = false;
            BusProvider.getInstance().unregister(this);
        }
    }

    /**
     * The list-fetch events only reset the refresh controls, and they do it on the UI thread.
     */
    @Subscribe
    public void onMissionGetActivityEvent(RequestEventGetMissionActivity event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRefreshEnable();
            }
        });
    }

    @Subscribe
    public void onMissionGetAwardsEvent(RequestEventGetMissionAwards event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRefreshEnable();
            }
        });
    }

    @Subscribe
    public void onMissionGetExchangeEvent(RequestEventGetMissionExchange event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRefreshEnable();
            }
        });
    }

    /**
     * On success, toasts the granted days, then resyncs the points and the book list. On failure,
     * error code -1 shows the generic message; any other code shows the server's text followed by
     * the code in parentheses.
     */
    @Subscribe
    public void onMissionDoExchangeEvent(final RequestEventGetMissionDoExchange event) {
        if (event.type == RequestEventGetMissionDoExchange.EventType.SUCCESS) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StringBuilder msg = new StringBuilder();
                    Formatter format_msg = new Formatter(msg);
                    format_msg.format(getString(R.string.mission_doexchange_success_msg), event.doExchangeData.days);
                    format_msg.close();

                    Toast.makeText(getActivity(), msg.toString(), Toast.LENGTH_LONG).show();
                    SyncDataLogic.getInstance().syncMissionPointsV5();

                    SyncDataLogic.getInstance().syncBookList(getActivity(), false);
                }
            });
        }
        else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (event.ErrorCode == -1)
                        Toast.makeText(getActivity(), getString(R.string.mission_doexchange_fail_msg), Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(getActivity(), event.ErrorMsg + " (" + event.ErrorCode +")", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Clears all three lists and asks for fresh mission data with the flag true, so rows from the
     * previous user are not shown.
     */
    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        clearAdapter();

        SyncDataLogic.getInstance().sendMissionRequest(true);
    }

    /**
     * The dialog closes first, whatever the outcome. A detail screen opens only on success with
     * all six bundle keys present, which holds only after an accepted request. The event's
     * check-in type is added to the bundle before it is handed on.
     */
    @Subscribe
    public void onMissionActivityContentEvent(RequestEventGetMissionActivityContent event) {
        closeLoadingView();

        if (event.type == RequestEventGetMissionActivityContent.EventType.SUCCESS) {
            Serializable type = mBundleForActivity.getSerializable("mission_type");
            Serializable activity_type = mBundleForActivity.getSerializable("activity_type");
            Serializable id = mBundleForActivity.getSerializable("mission_id");
            Serializable image_type = mBundleForActivity.getSerializable("image_pointer");
            Serializable awards_points = mBundleForActivity.getSerializable("awards_points");
            Serializable isExpired = mBundleForActivity.getSerializable("activity_isexpired");
            if (type != null && activity_type != null && id != null && image_type != null && awards_points != null && isExpired != null) {
                Serializable check_in_type = event.getSign_in_type();
                mBundleForActivity.putSerializable("check_in_type", check_in_type);
                // 如果是pad要用新activity
                if ((SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000())) {
                    final Activity activity = getActivity();
                    final Intent intent = new Intent();

                    intent.setClass(activity, MissionContentActivity.class);
                    intent.putExtras(mBundleForActivity);
                    activity.startActivity(intent);
                }else {
                    if(onFragmentAction != null) {
                        MissionActivityFragment fragment;
                        fragment = new MissionActivityFragment();

                        fragment.setArguments(mBundleForActivity);
                        onFragmentAction.addFragment(fragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                    }
                }
            }
        }
    }

    /**
     * Same flow as the activity content event, using mBundleForAwards and MissionAwardsFragment,
     * with no check-in type added.
     */
    @Subscribe
    public void onMissionAwardsContentEvent(RequestEventGetMissionAwardsContent event) {
        closeLoadingView();

        if (event.type == RequestEventGetMissionAwardsContent.EventType.SUCCESS) {
            Serializable type = mBundleForAwards.getSerializable("mission_type");
            Serializable awards_type = mBundleForAwards.getSerializable("awards_type");
            Serializable id = mBundleForAwards.getSerializable("mission_id");
            Serializable image_type = mBundleForAwards.getSerializable("image_type");
            Serializable image_pointer = mBundleForAwards.getSerializable("image_pointer");
            Serializable given_points = mBundleForAwards.getSerializable("awards_points");
            if (type != null && awards_type != null && id != null && image_type != null && image_pointer != null && given_points != null)
            {
                // 如果是pad要用新activity
                if ((SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000())) {
                    final Activity activity = getActivity();
                    final Intent intent = new Intent();

                    intent.setClass(activity, MissionContentActivity.class);
                    intent.putExtras(mBundleForAwards);
                    activity.startActivity(intent);
                }else {
                    if(onFragmentAction != null) {
                        MissionAwardsFragment fragment;

                        fragment = new MissionAwardsFragment();

                        fragment.setArguments(mBundleForAwards);
                        onFragmentAction.addFragment(fragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                    }
                }
            }
        }
    }

    /**
     * On pads, pending fragment transactions are run first, then DialogActivity starts for a
     * result with "Type" set to 5. Phones push the coupon fragment instead.
     */
    @Subscribe
    public void onMissionCouponExchangeEvent(RequestEventCouponExchange event) {
        if(event.type == RequestEventCouponExchange.EventType.SUCCESS) {
            if ((SystemManager.getInstance().isPad())) {
                getActivity().getSupportFragmentManager().executePendingTransactions();

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("Type", 5);
                intent.putExtras(bundle);
                intent.setClass(getActivity(), DialogActivity.class);
                getActivity().startActivityForResult(intent, MainActivityV5.ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_COUPON);
            }else {
                if(onFragmentAction != null) {
                    CouponFragmentV5 fragment = new CouponFragmentV5();
                    onFragmentAction.addFragment(fragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
                }
            }
        }
    }

    /**
     * Otto dispatches by parameter type, so this method and the overload below receive different
     * events despite sharing a name.
     */
    @Subscribe
    public void onRequestEventMissionActivityList(RequestEventMissionActivityList event) {
        if(event.type == RequestEventMissionActivityList.EventType.SUCCESS){
            setRefreshEnable();
            // The enum ordinal is used as the tab strip position, so ACTIVITY selects position 0.
            changeCategory(MissionType.ACTIVITY.ordinal());
        }
    }

    @Subscribe
    public void onRequestEventMissionActivityList(RequestEventMissionExchangeList event) {
        if(event.type == RequestEventMissionExchangeList.EventType.SUCCESS){
            setRefreshEnable();
            // EXCHANGE has ordinal 2, which moves the tab strip to the exchange tab.
            changeCategory(MissionType.EXCHANGE.ordinal());
        }
    }

    /**
     * Moves the tab strip to a position on the main thread, and only once the strip and the
     * handler exist.
     */
    public void changeCategory(int type) {
        if(mCategoryListView != null && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCategoryListView.setTabListPosition(type);
                }
            });
        }
    }

    /**
     * Created on first use with that call's cancelable flag and reused afterwards, so later flags
     * are ignored.
     */
    private ProgressDialog mLoadingDialog;
    private void showLoadingView(final boolean isCancelable) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLoadingDialog == null) {
                        mLoadingDialog = new ProgressDialog(mActivity);
                        mLoadingDialog.setMessage(getString(R.string.tips_dialog_loading));
                        mLoadingDialog.setCancelable(isCancelable);
                    }

                    mLoadingDialog.show();
                }
            });
        }
    }

    /**
     * isShowing() is checked on the calling thread before posting. A dialog whose show is still
     * queued is not dismissed here.
     */
    private void closeLoadingView() {
        if(mHandler != null && mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLoadingDialog.dismiss();
                }
            });
        }
    }

    private void dismissLoadingViewLater() {
        // Posted after the show, so it dismisses the dialog even if it is not yet showing.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Also drops every runnable still queued on mHandler: dialogs, empty-view toggles and scrolls.
     */
    @Override
    public void removeAllCallbacks() {
        super.removeAllCallbacks();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    //=====================================================================================
    // Category Type 0:MissionActivity 1:MissionAwards 2:MissionExchange
    //=====================================================================================
    public enum MissionType {
        /**
         * Ordinals 0, 1 and 2 line up with the category ids. The content bundles store the value
         * under "mission_type".
         */
        ACTIVITY,
        AWARDS,
        EXCHANGE,
    }

    /**
     * Passed in from the awards adapter and stored in the awards bundle as "awards_type".
     */
    public enum MissionAwardsType {
        POINT,
        TRIAL,
        BOOK_SPECIFY,
        BOOK_ANY,
        BOOK_DISCOUNT,
        GIFT,
    }

    public enum MissionActivityType {
        /**
         * Passed in from the activity list adapter and stored in the activity bundle as
         * "activity_type".
         */
        CHECKIN_3, // 3 continuous check-in
        CHECKIN_7, // 7 continuous check-in
        EVENT, // take attend to the event
        FILL_IN, // fill in questionnaire on website
        DOWNLOAD, // download APP
        SEARCH, // keyword search
        ANSWER, // answer question on website
        RENT, // rent book
        OMIA, // others
    }

    public enum MissionRecordType
    {

    }

    /**
     * Log tag used by the banner broadcast receiver.
     */
    private static final String TAG = "MissionFragment";
}
