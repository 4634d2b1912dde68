/*
 * Shows the signed-in user's mission record list in three tabs (points, exchanges, coupons), each
 * backed by its own cursor loader from BookShelfLogic. onCreateView restores the last tab saved
 * for the current user, builds the views and adapter, starts that tab's loader, fills the tab
 * strip and asks SyncDataLogic for all record types. When a tab is selected, the adapter's cursor
 * is dropped, the matching loader is restarted and the choice is saved, and onLoadFinished only
 * fills the list when the finished loader belongs to the current tab. mCurrentCategoryId is the
 * state shared by the tab listener, the loader callbacks and the swipe-refresh receiver, and an
 * empty or null cursor switches the list to the empty view.
 */
package com.cyvoria.eReader.fragment.mission;

import android.app.Activity;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.MissionExchangeRecordAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionExchangeRecord;
import com.cyvoria.eReader.view.ShelfCategoryListLayoutV5;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MissionRecordFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    OnFragmentAction onFragmentAction;

    protected View mRootView;
    protected ShelfCategoryListLayoutV5 mCategoryListView;

    private LinearLayout btnBack;
    private TextView mHeaderTitle;

    protected RelativeLayout mEmptyLayout;
    protected ImageView mEmptyImg;
    protected ImageView mEmptyLoadingImg;

    protected Handler mHandler;

    protected View mRecordListHeaderView;
    protected View mRecordListTopDivider;

    /**
     * Tab ids stored in preferences and passed to the tab strip, adapter and BookShelfLogic; each
     * maps to the loader id with the same number, e.g. "1" to loader id 1.
     */
    public static final String MISSIONRECORD_CATEGORY_ID_POINT = "0";
    public static final String MISSIONRECORD_CATEGORY_ID_EXCHANGE = "1";
    public static final String MISSIONRECORD_CATEGORY_ID_COUPON = "2";
    private final int MISSIONRECORD_LOADER_ID_POINT = 0;
    private final int MISSIONRECORD_LOADER_ID_EXCHANGE = 1;
    private final int MISSIONRECORD_LOADER_ID_COUPON = 2;
    private ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<BookShelfTabItem>();
    /**
     * Currently shown tab. It starts at the points id and is replaced in onCreateView by the saved
     * preference, then by setLastSelectCategoryId on every tab change.
     */
    private String mCurrentCategoryId = MISSIONRECORD_CATEGORY_ID_POINT;

    protected ListView mMissionRecordList;
    private MissionExchangeRecordAdapter exchangeRecordAdapter;

    /**
     * Analytics category and action sent by sendGAEvent; the action is chosen per tab in
     * initLoader and changeCategory and stays empty for an unrecognised tab id.
     */
    public String ga_category="";
    public String ga_action="";

    public MissionRecordFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The saved tab must be read before findView, because findView hands mCurrentCategoryId to
        // the adapter. findView must also run before init, because a loader result can reach
        // flashListByCursor, which needs the adapter and list view.
        mRootView = inflater.inflate(R.layout.fragment_missionrecord, container, false);

        mHandler = new Handler(Looper.getMainLooper());
        // Built as the two category strings joined with an underscore.
        ga_category = getString(R.string.category_mission)+"_"+getString(R.string.category_mission_record);

        mCurrentCategoryId = getLastSelectCategoryId();

        findView();
        init();

        mHeaderTitle.setText(R.string.mission_header_btn_record);

        // Requests every record type once when the view is created, not only the visible tab.
        SyncDataLogic.getInstance().sendMissionAllTypeExchangeRecordRequest();
        return mRootView;
    }

    //find ID,
    private void findView() {
        mHeaderTitle = (TextView)mRootView.findViewById(R.id.fragment_header_title);
        btnBack = (LinearLayout)mRootView.findViewById(R.id.btGoBack);

        mEmptyLayout = (RelativeLayout)mRootView.findViewById(R.id.rl_record_empty_layout);
        mEmptyImg = (ImageView)mRootView.findViewById(R.id.iv_record_empty);
        mEmptyLoadingImg = (ImageView)mRootView.findViewById(R.id.iv_record_loading);

        mMissionRecordList = (ListView)this.mRootView.findViewById(R.id.lv_record_list);

        mCategoryListView = (ShelfCategoryListLayoutV5) mRootView.findViewById(R.id.mission_recordtype_list);
        mCategoryListView.setHasParentContainer(true);
        mCategoryListView.setListView(mMissionRecordList);
        // The tab strip reports page changes, scrolling of its own tabs and scrolling of the
        // attached record list through this one listener.
        mCategoryListView.setListener(new ShelfCategoryListLayoutV5.ShelfCategoryListListener() {
            @Override
            public void onViewPagerPageSelected(String typeId, String typeName, int viewpagerPosition) {
                // changeCategory returns early when the same tab is selected again, but the sync
                // request and analytics event below are still sent every time.
                changeCategory(typeId);

                SyncDataLogic.getInstance().sendMissionAllTypeExchangeRecordRequest();
                sendGAEvent();
            }

            @Override
            public void onViewPagerPageScrollStateChanged(int state) {

            }

            @Override
            public void onViewPagerPageScrolled(int state, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onTabScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onTabScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh in the host activity is allowed only while the first visible row
                // is position 0, which is the top divider header added below.
                if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                    MainActivityV5 fragment = (MainActivityV5) getActivity();
                    fragment.setRefreshEnable(firstVisibleItem == 0);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // The adapter is told when the list is scrolling or flinging; it is
                        // created at the end of findView, before any scroll event can arrive.
                        exchangeRecordAdapter.setBusy(false);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        exchangeRecordAdapter.setBusy(true);
                        break;

                }
            }

            @Override
            public void onClickTab(String type_id) {
                // Tapping the tab that is already selected scrolls the list back to the top
                // instead of changing category.
                if (type_id.equals(mCurrentCategoryId)) {
                    listScrollToTop();
                }
            }
        });

        mEmptyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume touches so the views below can't be touched
                return true;
            }
        });

        // Two blank header rows go above the records: first a divider-height view, then one as
        // tall as the tab bar. List positions therefore include these two rows before the first
        // record.
        mRecordListHeaderView = new View(getActivity());
        mRecordListHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.recycle_tab_height)));
        mRecordListTopDivider = new View(getActivity());
        mRecordListTopDivider.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.cloud_list_horizontal_divider_height)));
        mMissionRecordList.addHeaderView(mRecordListTopDivider);
        mMissionRecordList.addHeaderView(mRecordListHeaderView);

        btnBack.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Back leaves this screen by popping the fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }

        });

        // The adapter starts with no cursor and gets one from flashListByCursor once a loader
        // delivers data.
        exchangeRecordAdapter = new MissionExchangeRecordAdapter(getActivity(),null,0);
        exchangeRecordAdapter.setRecordType(mCurrentCategoryId);
        mMissionRecordList.setAdapter(exchangeRecordAdapter);

        // The empty layout is shown until a non-empty cursor arrives.
        this.showEmptyView();
    }

    /**
     * Scrolls to position 0, the divider header. The scroll is posted to the main-thread handler
     * and skipped if the views or handler are not yet set.
     */
    public void listScrollToTop() {
        if (mHandler != null && mMissionRecordList != null && mCategoryListView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mMissionRecordList.smoothScrollToPosition(0);
                }
            });
        }
    }

    private void init() {
        initLoader();
        initCategoryView();

        sendGAEvent();
    }


    /**
     * Rebuilds the three tabs in a fixed order (points, exchanges, coupons) and passes them to the
     * tab strip along with the selected id and a tab width in pixels.
     */
    private void initCategoryView() {
        mCategoryList.clear();
        BookShelfTabItem pointItem = new BookShelfTabItem();
        pointItem.setTypeId(MISSIONRECORD_CATEGORY_ID_POINT);
        pointItem.setTypeName(getString(R.string.mission_record_category_point));
        mCategoryList.add(pointItem);

        BookShelfTabItem exchangeItem = new BookShelfTabItem();
        exchangeItem.setTypeId(MISSIONRECORD_CATEGORY_ID_EXCHANGE);
        exchangeItem.setTypeName(getString(R.string.mission_record_category_exchange));
        mCategoryList.add(exchangeItem);

        BookShelfTabItem couponItem = new BookShelfTabItem();
        couponItem.setTypeId(MISSIONRECORD_CATEGORY_ID_COUPON);
        couponItem.setTypeName(getString(R.string.mission_record_category_coupon));
        mCategoryList.add(couponItem);

        int mTabViewWidth = 0;
        // On a pad each tab is 150 dp wide. Otherwise the result of findWindowResolution() is
        // divided by three with integer division before conversion: for example a result of 360
        // gives 120, which is then converted to pixels.
        if (SystemManager.getInstance().isPad()) {
            mTabViewWidth = SystemManager.getInstance().convertDpToPixel(150);
        } else {
            mTabViewWidth = SystemManager.getInstance().convertDpToPixel(SystemManager.getInstance().findWindowResolution() / 3);
        }

        if (mCategoryListView != null) {
            mCategoryListView.setCategoryListData(mCategoryList, mCurrentCategoryId, mTabViewWidth);
        }
    }

    /**
     * Switching tabs first stops the host activity's refresh indicator and clears the adapter's
     * cursor, so the old tab's rows are not shown under the new tab's record type while its loader
     * runs.
     */
    private void changeCategory(String typeId) {
        if (typeId.equals(mCurrentCategoryId)) {
            return;
        }

        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            MainActivityV5 fragment = (MainActivityV5) getActivity();
            fragment.setRefreshing(false);
        }

        exchangeRecordAdapter.swapCursor(null);
        exchangeRecordAdapter.setRecordType(typeId);

        restartLoader(typeId);
        // Saves the new tab for the current user and updates mCurrentCategoryId, so the branches
        // below and onLoadFinished see the new tab.
        setLastSelectCategoryId(typeId);

        // Picks the analytics action for the new tab; sendGAEvent in the tab listener sends it
        // right after this method returns.
        if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_POINT)){
            ga_action=getString(R.string.action_mission_record_point);
            exchangeRecordAdapter.setRecordType(MISSIONRECORD_CATEGORY_ID_POINT);
        }else if(mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_EXCHANGE)){
            ga_action=getString(R.string.action_mission_record_exchange);
            exchangeRecordAdapter.setRecordType(MISSIONRECORD_CATEGORY_ID_EXCHANGE);
        }else if(mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_COUPON)){
            ga_action=getString(R.string.action_mission_record_coupon);
            exchangeRecordAdapter.setRecordType(MISSIONRECORD_CATEGORY_ID_COUPON);
        }

    }


    /**
     * Starts, or reconnects to, the loader of the restored tab only, and sets the analytics action
     * for it. A saved id matching none of the three tabs starts no loader.
     */
    private void initLoader() {
        if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_POINT)) {
            ga_action=getString(R.string.action_mission_record_point);
            LoaderManager.getInstance(this).initLoader(MISSIONRECORD_LOADER_ID_POINT, null, this);
        } else if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_EXCHANGE)) {
            ga_action=getString(R.string.action_mission_record_exchange);
            LoaderManager.getInstance(this).initLoader(MISSIONRECORD_LOADER_ID_EXCHANGE, null, this);
        } else if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_COUPON)) {
            ga_action=getString(R.string.action_mission_record_coupon);
            LoaderManager.getInstance(this).initLoader(MISSIONRECORD_LOADER_ID_COUPON, null, this);
        }
    }

    /**
     * restartLoader discards any existing loader with that id and creates a new one, so switching
     * back to a tab always loads fresh data rather than reusing the earlier cursor.
     */
    private void restartLoader(String missionRecordTypeId) {
        if (missionRecordTypeId.equals(MISSIONRECORD_CATEGORY_ID_POINT)) {
            LoaderManager.getInstance(this).restartLoader(MISSIONRECORD_LOADER_ID_POINT, null, this);
        } else if (missionRecordTypeId.equals(MISSIONRECORD_CATEGORY_ID_EXCHANGE)) {
            LoaderManager.getInstance(this).restartLoader(MISSIONRECORD_LOADER_ID_EXCHANGE, null, this);
        } else if (missionRecordTypeId.equals(MISSIONRECORD_CATEGORY_ID_COUPON)) {
            LoaderManager.getInstance(this).restartLoader(MISSIONRECORD_LOADER_ID_COUPON, null, this);
        }
    }

    /**
     * Maps each loader id back to its tab id for BookShelfLogic; any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;

        switch (id) {
            case MISSIONRECORD_LOADER_ID_POINT:
                loader = BookShelfLogic.getInstance().getMissionExchangeRecordLoader(MISSIONRECORD_CATEGORY_ID_POINT);
                break;

            case MISSIONRECORD_LOADER_ID_EXCHANGE:
                loader = BookShelfLogic.getInstance().getMissionExchangeRecordLoader(MISSIONRECORD_CATEGORY_ID_EXCHANGE);
                break;

            case MISSIONRECORD_LOADER_ID_COUPON:
                loader = BookShelfLogic.getInstance().getMissionExchangeRecordLoader(MISSIONRECORD_CATEGORY_ID_COUPON);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(cursor != null) {
            Log.d( "###", "MissionRecordFragment onLoadFinished cursor count:"+cursor.getCount());
        }

        int id = loader.getId();
        // The refresh indicator is stopped on every load result, whether or not it belongs to the
        // visible tab.
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            MainActivityV5 fragment = (MainActivityV5) getActivity();
            fragment.setRefreshing(false);
        }
        // A loader from a tab that is no longer selected can still finish. Its cursor is ignored
        // here, so only the current tab's data reaches the shared adapter.
        switch (id) {
            case MISSIONRECORD_LOADER_ID_POINT:
                if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_POINT)) {
                    flashListByCursor(cursor);
                }
                break;

            case MISSIONRECORD_LOADER_ID_EXCHANGE:
                if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_EXCHANGE)) {
                    flashListByCursor(cursor);
                }
                break;

            case MISSIONRECORD_LOADER_ID_COUPON:
                if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_COUPON)) {
                    flashListByCursor(cursor);
                }
                break;
        }
    }

    /**
     * A null or empty cursor hides the list and shows the empty layout. Otherwise an open cursor
     * is swapped into the adapter, the list is made visible and the empty layout is hidden.
     */
    private void flashListByCursor(final Cursor c) {
        if (c == null || c.getCount() <= 0) {
            exchangeRecordAdapter.swapCursor(null);
            mMissionRecordList.setVisibility(View.INVISIBLE);

            this.showEmptyView();
        } else {
            if (c != null && !c.isClosed()) {
                exchangeRecordAdapter.swapCursor(c);
            }
            mMissionRecordList.setVisibility(View.VISIBLE);

            this.hideEmptyView();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the cursor from the adapter when one of the three loaders is reset, so the
        // adapter stops using a cursor the loader is releasing.
        int id = loader.getId();
        if (id == MISSIONRECORD_LOADER_ID_POINT ||
                id == MISSIONRECORD_LOADER_ID_EXCHANGE ||
                id == MISSIONRECORD_LOADER_ID_COUPON) {
            if (exchangeRecordAdapter != null) { exchangeRecordAdapter.swapCursor(null); }
        }
    }

    /**
     * Each show and hide helper posts its change to the main-thread handler. showEmptyView and
     * hideEmptyView then post the loading-image change as a second message, so when a show is
     * followed by a hide the final state follows the call made last.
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
                    // Stopping any animation on the loading image when it is hidden.
                    mEmptyLoadingImg.clearAnimation();
                }
            });
        }
    }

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
     * The last selected tab is stored per user, keyed by the user SystemManager reports as
     * current.
     */
    private String getLastSelectCategoryId() {
        return UserPreferencesManager.getInstance().getMissionExchangeRecord(SystemManager.getInstance().getCurrentUser());
    }

    private void setLastSelectCategoryId(final String categoryId) {
        UserPreferencesManager.getInstance().setMissionExchangeRecord(
                SystemManager.getInstance().getCurrentUser(), categoryId);
        mCurrentCategoryId = categoryId;
    }

    /**
     * Handles the "action_swipe_refresh_start" broadcast by asking SyncDataLogic for only the
     * visible tab's record type. For an unrecognised tab id it just stops the refresh indicator,
     * since no request will follow.
     */
    private BroadcastReceiver rSwipeRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_POINT)) {
                SyncDataLogic.getInstance().sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.POINTS);
            } else if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_EXCHANGE)) {
                SyncDataLogic.getInstance().sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.EXCHANGES);
            } else if (mCurrentCategoryId.equals(MISSIONRECORD_CATEGORY_ID_COUPON)) {
                SyncDataLogic.getInstance().sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.COUPONS);
            } else {
                if (getActivity() != null && getActivity() instanceof MainActivityV5) {
                    MainActivityV5 activity = (MainActivityV5) getActivity();
                    activity.setRefreshing(false);
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter("action_swipe_refresh_start");
        // Registered in onStart and unregistered in onStop, so swipe-refresh broadcasts are
        // handled only while the fragment is started.
        CommunicationsManager.getInstance().registerReceiver(rSwipeRefresh, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        CommunicationsManager.getInstance().unRegisterReceiver(rSwipeRefresh);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentAction; otherwise attaching fails with a
            // ClassCastException naming the activity.
            onFragmentAction=(OnFragmentAction)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        onFragmentAction = null;
    }

    @Override
    public void onDestroyView() {
        // Before the view is torn down, the adapter's cursor is cleared and the list is switched
        // to its empty state.
        this.flashListByCursor(null);

        super.onDestroyView();
    }


    private void sendGAEvent() {
        // Sends the current category and action with empty third and fourth arguments.
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, "", "");
    }

    @Subscribe
    public void onMissionGetExchangeRecord(RequestEventGetMissionExchangeRecord event) {
    }
}
