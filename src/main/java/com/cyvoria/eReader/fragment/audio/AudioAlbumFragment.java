/*
 * Shows one audiobook album: a cover, a product name, a subscribe toggle, a mini player bar and a
 * two-page pager holding a track list and an introduction text. The album's package, category and
 * product ids sit in static fields, which the nested static track-list fragment reads directly.
 * They are set from arguments in onCreateView or replaced by a change-album bus event. Each id set
 * triggers a network fetch, and its success event makes refresh read the album from the local
 * database on the main thread and push it into the static track list and both child fragments. Bus
 * events arrive only between onResume and onPause. Subscribe results arrive as broadcasts between
 * onStart and onStop and are matched against the ticket from the latest request.
 */
package com.cyvoria.eReader.fragment.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.TrackListAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAlbumPageResumeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerIndexChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyChangeAudioAlbumEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyShowAudioPlayerEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.NotifyEventAddOrDeleteFollowAudioBook;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookInfo;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioPkgCategory;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.eReader.view.AudioPlayerMiniBarView;
import com.dueeeke.tablayout.SlidingTabLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with the host activity on attach and clears that link on detach. It acts as
 * both the click listener for its own buttons and the listener for the mini player bar.
 */
public class AudioAlbumFragment extends BaseFragment implements View.OnClickListener, AudioPlayerMiniBarView.MiniPlayerBarEventListener {

    /**
     * Player index from the latest index-changed event. It stays -1 until one arrives, and the
     * track list reads it to mark the playing row.
     */
    public static int mNewIndex = -1;
    /**
     * The album identity fields are static, so every instance and the nested TrackListFragment
     * share them, and the last writer wins.
     */
    private static String mPackageId = "";
    private static String mCategoryId;
    private static String mProductId;
    protected MainActivityV5 onFragmentAction;
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * Filled by refresh from the database row. The track list reads it when it builds or updates
     * its adapter, and it may still be null before the first refresh.
     */
    public static List<AudioInfo.TrackInfo> mTrackInfoList;
    private ImageView mCoverIv;
    private TextView mProductNameTv;
    private ImageView mIvBackBtn;
    private ImageView mIvSubscribeBtn;
    private AudioPlayerMiniBarView minibar;
    private RelativeLayout mainContainer;
    /**
     * Concatenation of user, package and product ids with no separator. For example, user "u1",
     * package "p2" and product "a3" give "u1p2a3". It keys the subscribe check and the follow
     * events.
     */
    private static String mUniqueId;
    /**
     * Assigned in onCreateView only when the host is MainActivityV5. Both refreshMiniPlayerBar and
     * track clicks call it without a null check.
     */
    private static PlayerManager playerManager;
    /**
     * Lets onPause skip unregistering when onResume never registered, since the Otto bus rejects
     * unregistering an object it does not hold.
     */
    private boolean isOttoRegistered = false;
    /**
     * Bound to the main looper, so work posted from bus callbacks touches views on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * These hold the tickets handed back by BookLogic for the latest unsubscribe and subscribe
     * requests. The receivers act only on broadcasts that carry the same ticket.
     */
    private long deleteTicket;
    private long orderTicket;

    @Override
    public void onStart() {
        super.onStart();
        // Listening is limited to the started period, so a result that arrives while stopped is
        // never handled and the icon is only corrected on the next checkIsSubscribe.
        IntentFilter deleteFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver, deleteFilter);
        IntentFilter orderFilter = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver, orderFilter);
    }

    @Override
    public void onStop() {
        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
        super.onStop();
    }

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries the outcome under "event" and the request's ticket under
            // "ticket".
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            // A broadcast from another screen's request carries a different ticket and is ignored.
            if (deleteTicket == ticket) {
                switch (event) {
                    case SUCCEED:
                        // On success, the order state is read again to swap the icon. The user
                        // gets a toast, and other subscribers get a DELETE follow event keyed by
                        // mUniqueId.
                        checkIsSubscribe();
                        Activity activity = getActivity();
                        if (activity instanceof MainActivityV5)
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_cancel_subscrption));
                        BusProvider.getInstance().post(new NotifyEventAddOrDeleteFollowAudioBook(NotifyEventAddOrDeleteFollowAudioBook.EventType.DELETE, mUniqueId));
                        break;
                    // Failure and any other outcome leave the icon and state unchanged.
                    default:
                }
            }
        }
    };

    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            long ticket = intent.getExtras().getLong("ticket");
            if (orderTicket == ticket) {
                switch (event) {
                    case SUCCEED:
                        // Mirrors the delete receiver, but shows the subscribed toast and posts an
                        // ADD follow event.
                        checkIsSubscribe();
                        Activity activity = getActivity();
                        if (activity instanceof MainActivityV5)
                            ((MainActivityV5) activity).showToast(getResources().getString(R.string.tips_dialog_subscrption));
                        BusProvider.getInstance().post(new NotifyEventAddOrDeleteFollowAudioBook(NotifyEventAddOrDeleteFollowAudioBook.EventType.ADD, mUniqueId));
                        break;
                    default:
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity must be a MainActivityV5. Any other host gets a ClassCastException with a
        // message naming it.
        try {
            onFragmentAction = (MainActivityV5) activity;
            onFragmentAction.setAudioAlbumFragment(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
    }

    /**
     * Analytics strings shared by the whole class. Category and action are fixed in onCreateView,
     * and the label is rebuilt on each track click.
     */
    static String ga_category = "";
    static String ga_action = "";
    static String ga_label = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fallback package id. Arguments, when present, overwrite it a few lines below.
        mPackageId = BookShelfLogic.getInstance().getDefaultPackage().first;
        if (getActivity() != null && getActivity() instanceof MainActivityV5) {
            MainActivityV5 activity = (MainActivityV5) getActivity();
            MainActivityV5.setRefreshEnable(false);
            playerManager = PlayerManager.getInstance().setActivityRef((MainActivityV5) getActivity());
        }

        // The phone layout is inflated first. On a pad it is replaced by a second inflation of the
        // pad layout, and only that second view is used.
        View view = inflater.inflate(R.layout.fragment_audio_album, container, false);
        if (SystemManager.getInstance().isPad()) {
            view = inflater.inflate(R.layout.fragment_audio_album_pad, container, false);
        }
        Bundle argument = getArguments();
        // mUniqueId is rebuilt only when arguments exist. Without them it keeps whatever the last
        // instance stored.
        if (argument != null) {
            mPackageId = argument.getString("PackageId");
            mCategoryId = argument.getString("Category");
            mProductId = argument.getString("ProductId");
            ga_category = argument.getString("ga_category");

            mUniqueId = SystemManager.getInstance().getCurrentUser() + mPackageId + mProductId;
        }
        // A category passed in by the caller pairs with the "open" action. Otherwise the category
        // becomes the album string and the track string joined by "_", paired with the "click"
        // action.
        if (ga_category != null && !ga_category.equals("")) {
            ga_action = getString(R.string.action_open);
        } else {
            ga_category = getString(R.string.category_audiobook_album) + "_" + getString(R.string.label_audiobook_track);
            ga_action = getString(R.string.action_click);
        }

        mainContainer = (RelativeLayout) view.findViewById(R.id.mainContainer);
        // Returning true consumes every touch on the root container, so taps on empty areas don't
        // reach views stacked beneath this fragment.
        mainContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //攔截
                return true;
            }
        });

        // Order matters: index 0 must be the TrackListFragment and index 1 the
        // IntroductionFragment. refresh and the bus handlers cast by position, and the pager
        // titles follow the same order.
        mFragments.clear();
        mFragments.add(TrackListFragment.getInstance());
        mFragments.add(IntroductionFragment.getInstance());

        mIvBackBtn = (ImageView) view.findViewById(R.id.iv_article_loading_back_btn);
        mIvSubscribeBtn = (ImageView) view.findViewById(R.id.iv_subscribe_btn);
        ViewPager mViewPager = (ViewPager) view.findViewById(R.id.vp);
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.tl);
        mCoverIv = (ImageView) view.findViewById(R.id.iv_cover);
        mProductNameTv = (TextView) view.findViewById(R.id.tv_product_name);
        minibar = (AudioPlayerMiniBarView) view.findViewById(R.id.minibar);
        // Child fragment manager, so the two pages belong to this fragment's lifecycle.
        mViewPager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));
        mSlidingTabLayout.setViewPager(mViewPager);
        // Starts the fetch whose success comes back as RequestEventGetAudioBookInfo and is handled
        // in onGetListDataDone.
        SyncDataLogic.getInstance().getAudioInfoV5(mProductId, mPackageId, mCategoryId);
        setupListener(true);

        // Shows the bar at once if audio is already playing. refreshMiniPlayerBar in onResume
        // re-checks this.
        if (MainActivityV5.getPlayerManager().isRunning()) {
            minibar.setVisibility(View.VISIBLE);
        }
        checkIsSubscribe();

        return view;
    }

    /**
     * Builds the same user + package + product key as mUniqueId from the current fields and picks
     * the filled or empty icon, in its e-paper variant when that mode is on.
     */
    private void checkIsSubscribe() {

        String userId = SystemManager.getInstance().getCurrentUser();
        String id = userId + mPackageId + mProductId;
        // Uses type code "1", the same value sent in the subscribe request from onClick.
        boolean isOrder = BookLogic.getInstance().checkBooOrder("1", id);
        UserPreferencesManager instance = UserPreferencesManager.getInstance();
        if (isOrder) {
            mIvSubscribeBtn.setImageResource(instance.getPrefEPaperMode() ? R.drawable.icon_favor_e : R.drawable.icon_favor);
        } else {
            mIvSubscribeBtn.setImageResource(instance.getPrefEPaperMode() ? R.drawable.icon_unfavor_e : R.drawable.icon_unfavor);
        }
    }

    /**
     * Passing true attaches this fragment as the listener for back, subscribe and the mini bar.
     * Passing false, from onDestroyView, detaches all three.
     */
    private void setupListener(boolean bSetup) {
        mIvBackBtn.setOnClickListener(bSetup ? this : null);
        minibar.setListener(bSetup ? this : null);
        mIvSubscribeBtn.setOnClickListener(bSetup ? this : null);
    }

    @Override
    public void onClick(View view) {
        // Back pops the activity's back stack rather than only this fragment.
        if (view.getId() == R.id.iv_article_loading_back_btn) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (view.getId() == R.id.iv_subscribe_btn) {
            // Logged-in experience accounts only see a toast and can't follow.
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                Activity activity = getActivity();
                if (activity instanceof MainActivityV5) {
                    ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                }
                return;
            }
            String userId = SystemManager.getInstance().getCurrentUser();
            //判斷是點follow 還是unfollow
            boolean isOrder = BookLogic.getInstance().checkBooOrder("1", mUniqueId);

            // The current order state picks both the log event and the request. An ordered album
            // is removed, and any other album is added.
            if (isOrder)
                BookLogManager.getInstance().saveLogNewHomeFollowEvent("聽書", "remove_follow_audio", mProductId);
            else
                BookLogManager.getInstance().saveLogNewHomeFollowEvent("聽書", "add_follow_audio", mProductId);
            // Without a mission token for the current user, neither the request nor any toast is
            // sent.
            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());

            if (missionToken != null) {
                // The request carries the CSRF and auth tokens, type "1", the unique id, product,
                // package and user, and an empty final field.
                OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(missionToken.getX_CSRF_TOKEN(),
                        missionToken.getX_AUTH_TOKEN(),
                        "1",
                        mUniqueId,
                        mProductId,
                        mPackageId,
                        userId,
                        "");
                // The fourth boolean is true for removal here and false for adding. The callback
                // stores the ticket the matching receiver will look for, so a second tap before
                // the result replaces it.
                if (isOrder)
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam, false, true, 0, new BookLogic.BookNotifyTicketListener() {
                        @Override
                        public void onReceivedTicket(long ticket) {
                            deleteTicket = ticket;
                        }
                    });
                else
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam, false, false, 0, new BookLogic.BookNotifyTicketListener() {
                        @Override
                        public void onReceivedTicket(long ticket) {
                            orderTicket = ticket;
                        }
                    });
            }
        }
    }

    @Override
    public void notifyShowAudioPlayer() {
        // Called by the mini bar listener. It asks the app to open the full player for this
        // package.
        BusProvider.getInstance().post(new NotifyShowAudioPlayerEvent(mPackageId));
    }

    /**
     * Shows the album description. It holds no data of its own: refresh is ignored until its view
     * exists, and a null description is shown as empty text.
     */
    public static class IntroductionFragment extends Fragment {
        private TextView introTv;

        public static IntroductionFragment getInstance() {
            return new IntroductionFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fr_track_introduction, null);
            introTv = (TextView) view.findViewById(R.id.tv_intro);
            return view;
        }

        public void refresh(String desc) {
            if (introTv == null)
                return;

            if (desc == null)
                desc = "";
            introTv.setText(desc);
        }
    }

    /**
     * Lists the static mTrackInfoList and marks the row that is playing. A tap either jumps within
     * the loaded player or builds a new playlist. mCurrentPlayingIndex remembers which row carries
     * the mark so it can be cleared when the index moves.
     */
    public static class TrackListFragment extends BaseFragment implements TrackListAdapter.OnItemClickListener {
        public static TrackListFragment getInstance() {
            return new TrackListFragment();
        }

        private RecyclerView mTrackListRv;
        private TrackListAdapter mTrackListAdapter;
        protected MainActivityV5 onFragmentAction;
        /**
         * -1 means no row is currently marked as playing.
         */
        private int mCurrentPlayingIndex = -1;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                onFragmentAction = (MainActivityV5) activity;
                // Registers with the activity so it can reach this list directly, and onDetach
                // clears that link.
                onFragmentAction.setTrackListFragment(this);
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
            }
        }

        @Override
        public void onDetach() {
            onFragmentAction.setTrackListFragment(null);
            super.onDetach();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fr_track_list, null);
            mTrackListRv = (RecyclerView) view.findViewById(R.id.rv_track_list);

            // A vertical grid with span count 1 acts as a single-column list.
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
            gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
            mTrackListRv.setLayoutManager(gridLayoutManager);
            RVItemDecoration itemDecoration = new RVItemDecoration(getActivity());
            // Height is in pixels, because the decoration uses it directly in drawable bounds.
            itemDecoration.setDividerHeight(2);
            mTrackListRv.addItemDecoration(itemDecoration);
            // The list may still be null if album data has not loaded. refresh later supplies it
            // through setData.
            mTrackListAdapter = new TrackListAdapter(mTrackInfoList, this);
            mTrackListRv.setAdapter(mTrackListAdapter);
            // Must run after the adapter is assigned, since setFooterView hands the footer to
            // mTrackListAdapter.
            setFooterView(mTrackListRv);

            return view;
        }

        /**
         * Does nothing before the view is created. It replaces the adapter data, then syncs the
         * playing mark. With nothing playing, the old mark is cleared. With another product's
         * audio playing, marks are left alone. Otherwise mNewIndex is marked. For example,
         * mNewIndex 3 sets row 3 and records 3.
         */
        public void refresh() {
            if (mTrackListRv == null) {
                return;
            }

            if (mTrackListAdapter == null) {
                mTrackListAdapter = new TrackListAdapter(mTrackInfoList, this);
                mTrackListRv.setAdapter(mTrackListAdapter);
                setFooterView(mTrackListRv);
            } else {
                mTrackListAdapter.setData(mTrackInfoList);
            }

            AudioInfo currentAudioInfo = MainActivityV5.getCurrentAudioInfo();

            if (currentAudioInfo == null) {
                if (mCurrentPlayingIndex >= 0) {
                    mTrackListAdapter.setStatus(mCurrentPlayingIndex, false);
                    mCurrentPlayingIndex = -1;
                }
            } else {
                if (!currentAudioInfo.product_id.equals(mProductId)) {
                    return;
                }
                if (mNewIndex >= 0) {
                    mTrackListAdapter.setStatus(mNewIndex, true);
                }
                mCurrentPlayingIndex = mNewIndex;
            }
        }

        //AudioAlbum fragment事件處理
        private void updateStatus() {

            // Moves the mark instead of redrawing everything. For example, current 2 and new 5 set
            // row 5 on, row 2 off, and record 5. An equal index returns early.
            AudioInfo currentAudioInfo = MainActivityV5.getCurrentAudioInfo();

            if (currentAudioInfo == null) {
                if (mCurrentPlayingIndex >= 0) {
                    mTrackListAdapter.setStatus(mCurrentPlayingIndex, false);
                    mCurrentPlayingIndex = -1;
                }
            } else {
                if (!currentAudioInfo.product_id.equals(mProductId)) {
                    return;
                }
                if (mNewIndex == mCurrentPlayingIndex) {
                    return;
                }
                if (mNewIndex >= 0) {
                    mTrackListAdapter.setStatus(mNewIndex, true);
                }
                if (mCurrentPlayingIndex >= 0) {
                    mTrackListAdapter.setStatus(mCurrentPlayingIndex, false);
                }
                mCurrentPlayingIndex = mNewIndex;
            }
        }

        private void setFooterView(RecyclerView recyclerView) {
            // Inflating with the RecyclerView as parent but not attaching gives the footer correct
            // layout params.
            View footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer_track_list, recyclerView, false);
            mTrackListAdapter.setFooterView(footer);
        }

        /**
         * Family accounts must pass an availability check first. Only logged-in non-trial users
         * play; everyone else gets the join dialog.
         */
        @Override
        public void onItemClick(int position) {
            String currentUser = SystemManager.getInstance().getCurrentUser();

            if (UserPreferencesManager.getInstance().getIsFamily(currentUser)) {
                if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                    return;
                }
            }

            String userId = SystemManager.getInstance().getCurrentUser();

            if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isTrialUser()) {
                AudioInfo currentAudioInfo = MainActivityV5.getCurrentAudioInfo();

                if (currentAudioInfo != null && currentAudioInfo.product_id.equals(mProductId)) {
                    // Tapping the track already playing does nothing.
                    if (position == playerManager.getCurrentWindowIndex()) {
                        return;
                    }
                    // For example, position 7 in a 7-track album is out of range and ignored,
                    // which also covers an empty track list.
                    if (currentAudioInfo.trackInfos.size() == 0 || position >= currentAudioInfo.trackInfos.size()) {
                        return;
                    }

                    // Without a caller category, the label is "productId_trackId", so product "a3"
                    // and track 12 give "a3_12". With one, the audio label string and "_" come
                    // first.
                    if (ga_category == null || ga_category.equals("")) {
                        ga_label = currentAudioInfo.product_id + "_" + currentAudioInfo.trackInfos.get(position).id;// 音檔id
                    } else {
                        ga_label = getString(R.string.label_audio) + "_" + currentAudioInfo.product_id + "_" + currentAudioInfo.trackInfos.get(position).id;
                    }
                    HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);// 紀錄事件打的次數
                    // Jumps, resumes playback and posts START so the mini bar slides in. The saved
                    // resume point becomes this track at time 0.
                    playerManager.JumpTo(position);
                    playerManager.setPlayWhenReady(true);
                    BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START));
                    UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(userId, position);
                    UserPreferencesManager.getInstance().setAudioBookLastPlayTime(userId, 0L);
                } else {
                    // Without network the tap does nothing at all.
                    if (SystemManager.checkNetWorkState(getActivity())) {

                        UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
                        // The database row is handed to the main activity before the checks below.
                        // It is set even when playback then fails.
                        AudioInfo data = BookDBManager.getInst().getAudioBookBasicInfoData(userId, mPackageId, mCategoryId, mProductId);
                        MainActivityV5 mainActivity = HBApplication.getInstance().getMainActivity();
                        mainActivity.setAudioInfo(data);

                        // Needs the player, a mission token and at least one track. Otherwise the
                        // user gets a short toast.
                        if (playerManager != null && missionToken != null && data != null && data.trackInfos.size() > 0) {
                            // Sends the auth token as a header on the player's media requests.
                            playerManager.setExtraHeader("X-AUTH-TOKEN", missionToken.getX_AUTH_TOKEN());
                            UserPreferencesManager.getInstance().setAudioBookLastPlayParam(userId, mPackageId, mCategoryId, mProductId);

                            // Stays -1 if position falls outside the track list.
                            int startTrackForAudioId = -1;

                            List<Pair<String, AudioInfo.TrackInfo>> playList = new ArrayList<>();

                            // Each entry pairs a track's url with the track, in database order, so
                            // position indexes both the playlist and trackInfos.
                            for (int i = 0; i < data.trackInfos.size(); i++) {
                                AudioInfo.TrackInfo trackInfo = data.trackInfos.get(i);

                                if (i == position) {
                                    startTrackForAudioId = trackInfo.id;
                                }
                                playList.add(new Pair<>(trackInfo.url, trackInfo));
                            }
                            // The open log uses the default package, not this album's mPackageId.
                            String packageId = BookShelfLogic.getInstance().getDefaultPackage().first;
                            BookLogManager.getInstance().saveAudioBookOpenLog(packageId, mCategoryId, data.product_id);
                            // Read before initPlayer starts playback. The show-player event is
                            // then posted only when no player was running before.
                            boolean isInitFromNull = !playerManager.isRunning();
                            UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(userId, position);
                            UserPreferencesManager.getInstance().setAudioBookLastPlayTime(userId, 0L);
                            // Analytics, the show event and the download log run only when
                            // initPlayer reports success.
                            if (playerManager.initPlayer((List) playList, position, true)) {
                                if (ga_category == null || ga_category.equals("")) {
                                    ga_label = data.product_id + "_" + data.trackInfos.get(position).id;
                                } else {
                                    ga_label = getString(R.string.label_audio) + "_" + data.product_id + "_" + data.trackInfos.get(position).id;
                                }
                                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

                                // A second event uses the player's own category and open action,
                                // with "productId_startTrackId" as label.
                                HBApplication.setFirebaseLogEvent(playerManager.getCategory(), playerManager.getActionOpen(), mProductId + "_" + startTrackForAudioId, null);
                                if (isInitFromNull) {
                                    BusProvider.getInstance().post(new NotifyShowAudioPlayerEvent(mPackageId));
                                }
                                sendUserAudioDownloadLog();
                            }

                        } else {
                            Toast.makeText(onFragmentAction, "資料更新中，請稍後再試。", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                SystemManager.getInstance().setUtmStr("&utm_source=HamiBook&utm_medium=audiobookPage&utm_campaign=Monthly&utm_content=subscription");
                BookLogic.getInstance().showJoinRentDlg(getActivity(), mPackageId);
            }
        }

        /**
         * Reads the audio the activity now holds and builds a "rent" parameter from the user's
         * package ids. Ids A, B and C give "&rent=A,B,C". A null or empty cursor gives
         * "&rent=free". Empty ids are skipped.
         */
        private void sendUserAudioDownloadLog() {

            MainActivityV5 activity = (MainActivityV5) getActivity();
            AudioInfo data = MainActivityV5.getCurrentAudioInfo();
            if (data != null) {
                String ap_id = String.valueOf(data.product_id);
                String packageId = BookShelfLogic.getInstance().getDefaultPackage().first;
                String userId = SystemManager.getInstance().getCurrentUser();
                String sessionId = UserPreferencesManager.getInstance().getSessionId();

                Cursor packageInfo = BookDBManager.getInst().getUserAllPackageOnId(userId);
                StringBuilder sb = new StringBuilder();
                String packages;

                if (packageInfo != null) {
                    if (packageInfo.getCount() > 0) {
                        packageInfo.moveToFirst();
                        sb.append("&rent=");
                        for (int i = 0; i < packageInfo.getCount(); i++) {
                            // The "packageId" column index is looked up again on every row.
                            String id = packageInfo.getString(packageInfo.getColumnIndex("packageId"));
                            if (id != null && !"".equals(id)) {
                                if (i == packageInfo.getCount() - 1) {
                                    //to prevent end with ,
                                    sb.append(id);
                                } else {
                                    sb.append(id).append(",");
                                }
                            }
                            packageInfo.moveToNext();
                        }
                    } else {
                        //free user
                        sb.append("&rent=free");
                    }
                    // Closed only after the loop has read every row.
                    packageInfo.close();
                } else {
                    //free user
                    sb.append("&rent=free");
                }

                packages = sb.toString();
                // The built rent string goes with the product id, session and default package, and
                // 0 as the last argument.
                SyncDataLogic.getInstance().sendUserAudioDownloadLogV5(ap_id, sessionId, packageId, packages, 0);
            }
        }

        /**
         * Paints a drawable divider below each visible child except the last. Margins inset it,
         * and the divider height sets how tall it is.
         */
        private class RVItemDecoration extends RecyclerView.ItemDecoration {
            private Drawable mDrawable;
            private int mDividerHeight = 0;
            private int marginLeft = 0;
            private int marginTop = 0;
            private int marginRight = 0;
            private int marginBottom = 0;

            private RVItemDecoration(Context context) {
                mDrawable = ContextCompat.getDrawable(context, R.drawable.rv_divider_track_list);
            }

            public void setDividerHeight(int height) {
                mDividerHeight = height;
            }

            public void setDividerMargin(int left, int top, int right, int bottom) {
                marginLeft = left;
                marginTop = top;
                marginRight = right;
                marginBottom = bottom;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // The canvas is saved and restored around the loop so drawable drawing leaves no
                // state behind for the RecyclerView's next draws.
                c.save();
                int width = parent.getWidth();

                final int childCount = parent.getChildCount();
                // Stops at childCount - 1, so the last visible child gets no divider, and a list
                // with zero or one child draws none.
                for (int i = 0; i < childCount - 1; i++) {
                    final View child = parent.getChildAt(i);
                    // For example, a child bottom of 100, height 2 and zero margins gives a strip
                    // from 100 to 102 spanning the full width.
                    mDrawable.setBounds(marginLeft,
                            child.getBottom() + marginTop,
                            width - marginRight,
                            child.getBottom() + mDividerHeight - marginBottom);
                    mDrawable.draw(c);
                }
                c.restore();
            }
        }
    }

    @Override
    public void onResume() {
        // Registers on the bus, then reloads album data from the database and re-checks the mini
        // bar. This catches up on events missed while paused.
        super.onResume();
        BusProvider.getInstance().register(this);
        isOttoRegistered = true;
        refresh();
        refreshMiniPlayerBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isOttoRegistered) {
            BusProvider.getInstance().unregister(this);
            isOttoRegistered = false;
        }
    }

    @Override
    public void onDestroyView() {
        // Drops listeners so taps on the old views can't reach the fragment after its view is
        // gone.
        setupListener(false);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Clears the activity's reference so it won't call into a detached fragment.
        onFragmentAction.setAudioAlbumFragment(null);
        super.onDetach();
    }

    private void refresh() {
        if (mHandler == null) {
            return;
        }

        // Both the database read and the view updates run as a later main-thread message, so bus
        // callbacks may call refresh from any thread.
        mHandler.post(() -> {

            AudioInfo data = BookDBManager.getInst().getAudioBookBasicInfoData(SystemManager.getInstance().getCurrentUser(),
                    mPackageId,
                    mCategoryId,
                    mProductId);
            if (data != null) {
                String coverPath = data.cover_path;
                // Resizes to fit within 1120 by 1704 while keeping the aspect ratio. A failed load
                // shows the default audiobook image.
                ShePicasso.getInstance().load(coverPath).resize(1120, 1704).centerInside().error(R.drawable.def_audiobook).into(mCoverIv);
                mProductNameTv.setText(data.product_name);
                // Set before the child refreshes, because TrackListFragment reads this static
                // list.
                mTrackInfoList = data.trackInfos;
                ((TrackListFragment) mFragments.get(0)).refresh();
                ((IntroductionFragment) mFragments.get(1)).refresh(data.desc);
            }
        });
    }

    @Subscribe
    public void onGetListDataDone(RequestEventGetAudioBookInfo eventObj) {
        // Only a successful fetch refreshes the page. The album tips are shown once, until marked
        // as shown.
        if (eventObj.type == RequestEventGetAudioBookInfo.EventType.SUCCESS) {
            refresh();
            /* 教學 */
            if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(OperationTipsFragment.TipsType.AUDIO_BOOK_ALBUM)) {
                mHandler.post(() -> {
                    onFragmentAction.showOperationTips(OperationTipsFragment.TipsType.AUDIO_BOOK_ALBUM);
                });
            }
            /* 教學 end */
        }
    }

    @Subscribe
    public void onChangeAlbum(NotifyChangeAudioAlbumEvent eventObj) {
        // The event's ids must be non-null, since equals is called on each of them.
        String packageId = eventObj.packageId;
        String categoryId = eventObj.categoryId;
        String productId = eventObj.productId;

        if (!packageId.equals(mPackageId)) {
            mPackageId = packageId;
        }

        if (!categoryId.equals(mCategoryId)) {
            mCategoryId = categoryId;
        }

        if (!productId.equals(mProductId)) {
            mProductId = productId;
        }

        // The key and icon are rebuilt for the new album. refresh shows any cached database copy
        // at once, and the fetch brings fresh data later.
        mUniqueId = SystemManager.getInstance().getCurrentUser() + mPackageId + mProductId;
        checkIsSubscribe();

        refresh();
        SyncDataLogic.getInstance().getAudioInfoV5(productId, packageId, categoryId);
    }

    @Subscribe
    public void onNotifyAudioPlayerIndexChangedEvent(NotifyAudioPlayerIndexChangedEvent eventObj) {

        // Ignored unless resumed. On the UI thread, the new index is stored before updateStatus
        // reads it.
        if (getActivity() != null && isResumed()) {
            getActivity().runOnUiThread(() -> {
                mNewIndex = eventObj.newIndex;
                ((TrackListFragment) mFragments.get(0)).updateStatus();
            });
        }
    }

    @Subscribe
    public void onNotifyAlbumPageResumeEvent(NotifyAlbumPageResumeEvent eventObj) {

        // Re-syncs the whole list and playing mark when the album page resumes.
        if (getActivity() != null && isResumed()) {
            getActivity().runOnUiThread(() -> {
                ((TrackListFragment) mFragments.get(0)).refresh();
            });
        }
    }

    private void refreshMiniPlayerBar() {
        // Depends on the static playerManager set in onCreateView.
        if (!playerManager.isRunning()) {
            minibar.setVisibility(View.GONE);
        } else {
            minibar.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onNotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent eventObj) {
        if (getActivity() != null && isAdded()) {

            // On ENDED, the bar slides out. When the animation finishes, the playing mark is
            // updated and the bar is hidden.
            if (eventObj.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED) {
                if (getActivity() != null) {
                    Animation animationSlideOut = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_out);
                    animationSlideOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ((TrackListFragment) mFragments.get(0)).updateStatus();
                            minibar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    minibar.startAnimation(animationSlideOut);
                }
            } else if (eventObj.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.START) {
                // Slides in only when hidden, so repeated START events don't restart the
                // animation.
                if (minibar.getVisibility() != View.VISIBLE) {
                    Animation animationSlideIn = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_in);
                    animationSlideIn.setAnimationListener(new Animation.AnimationListener() {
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
                    minibar.startAnimation(animationSlideIn);
                }
            } else if (eventObj.playState == NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.CHANGED) {

            }
        }
    }

    @Subscribe
    public void onRequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory eventObj) {
        // A successful category fetch leads to the book list fetch, which leads to the album info
        // fetch, which leads to refresh.
        if (eventObj.type == RequestEventGetAudioPkgCategory.EventType.SUCCESS) {
            SyncDataLogic.getInstance().getAudioBookListV5(mCategoryId, mPackageId, true);
        }
    }

    @Subscribe
    public void onRequestEventGetAudioBookList(RequestEventGetAudioBookList eventObj) {
        if (eventObj.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            SyncDataLogic.getInstance().getAudioInfoV5(mProductId, mPackageId, mCategoryId);
        }
    }

    /**
     * Serves the prebuilt fragments from mFragments instead of creating new ones in getItem.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Titles are matched by index, so this array must stay as long as mFragments and in the
         * same order.
         */
        private final String[] mTitles = {"播放清單", "簡介"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
    }
}
