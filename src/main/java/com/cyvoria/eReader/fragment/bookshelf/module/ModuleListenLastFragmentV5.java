/*
 * Shows a horizontal strip of recently listened audiobooks on the main page, filled from a Cursor
 * loader that BookShelfLogic builds for the default package and the audiobook history category.
 * The loader starts when the view is created. It is destroyed 1.5 s after a pause unless the
 * fragment resumes first, and it is restarted on resume or by bus refresh events. An empty result
 * hides the module and schedules delayed restarts through MyHandler. A tapped item opens
 * AudioAlbumFragment at once when its category data is already synced; otherwise the
 * category/product pair is held until the matching download success event arrives on the Otto bus.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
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
import com.cyvoria.eReader.adapter.module.ModuleListenLastCursorAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetAudioBookListRequestV5;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenModuleEditMenuEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * One instance acts as the loader callbacks and as the adapter's item listener, so cursor results
 * and item taps both arrive here.
 */
public class ModuleListenLastFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ModuleListenLastCursorAdapter.ModuleListenLastListener {

    private final static String TAG = ModuleListenLastFragmentV5.class.getSimpleName();
    /**
     * Loader id used to start and restart the loader and to filter the onLoadFinished and
     * onLoaderReset callbacks.
     */
    private static final int ID_GET_AUDIO_BOOK = 3009;
    /**
     * Time of the last accepted tap; allowClick rejects taps that come less than
     * PREVENT_DUPLICATE_CLICK_TIME after it.
     */
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 2000; // milisecond
    protected OnFragmentAction onFragmentAction;
    /**
     * Every runnable passed to postInHandler is recorded here so removeHandlerCallbacks can cancel
     * them as a group; entries are removed only there.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();
    private View rootView;
    private MyHandler mHandler = null;
    private RecyclerView recyclerView;
    private ModuleListenLastCursorAdapter cursorAdapter;
    private String mPackageId = "";
    private final String categoryId = BookDBManager.CATEGORY_AUDIOBOOK_HISTORY;
    private ConstraintLayout mainContainer;
    private ImageView imgIcon;
    private TextView txLabel;
    private TextView txMore;
    private String ga_category = "";
    private String ga_action = "";
    private String ga_label = "";
    /**
     * Pending open request: this pair is non-empty while the list download for a tapped item is in
     * flight, and the bus callback clears it.
     */
    private String categoryIdSaved = "";
    private String productIdSaved = "";
    /**
     * Each dispatch of this message decrements retry. A restart happens while retry stays at or
     * above zero, so 5 allows five restarts (4, 3, 2, 1, 0) and the sixth dispatch (-1) does
     * nothing.
     */
    private static final int MSG_WHAT_RESTART_LOADER = 5367;
    private int retry = 5;
    private MyScrollerListener myScrollerListener = new MyScrollerListener();
    /**
     * Posted with a 1500 ms delay from onPause and cancelled in onResume, so a quick pause and
     * resume keeps the existing loader and its cursor.
     */
    private final Runnable delayedDestroyLoader = () -> {
        if (isAdded() && isLoaderExist) {
            isLoaderExist = false;
            destroyLoader(ID_GET_AUDIO_BOOK);
        }
    };

    public static ModuleListenLastFragmentV5 newInstance() {
        ModuleListenLastFragmentV5 fragment = new ModuleListenLastFragmentV5();
        fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_listen_last));
        return fragment;
    }

    /**
     * Returns a fresh instance with the same fragment id; no view or loader state is carried over.
     */
    @Override
    public BaseFragment clone() {
        ModuleListenLastFragmentV5 fragment = new ModuleListenLastFragmentV5();
        fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_listen_last));
        return fragment;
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

    @Override
    public void onDetach() {
        super.onDetach();
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        mHandler = new MyHandler(Looper.getMainLooper());
        mPackageId = BookShelfLogic.getInstance().getDefaultPackage().first;
        ga_category = getString(R.string.category_booklist) + "_" + mPackageId + "_" + getString(R.string.mainpage_module_listen_last);
        ga_action = getString(R.string.action_open);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        init();
    }

    /**
     * The container starts hidden, and only onLoadFinished makes it visible once the cursor has
     * rows.
     */
    private void findView() {
        mainContainer = rootView.findViewById(R.id.main_container);
        recyclerView = rootView.findViewById(R.id.rvMain);
        imgIcon = rootView.findViewById(R.id.imgIcon);
        txLabel = rootView.findViewById(R.id.txLabel);
        txMore = rootView.findViewById(R.id.txMore);
        imgIcon.setImageResource(R.drawable.multi_listen);
        txLabel.setText(R.string.mainpage_module_listen_last);
        mainContainer.setVisibility(View.GONE);
    }

    /**
     * The adapter starts with a null cursor; the loader result is swapped in later by
     * onLoadFinished.
     */
    private void init() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        cursorAdapter = new ModuleListenLastCursorAdapter(getContext(), null, this, getActivity());
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.HORIZONTAL, getResources().getDrawable(R.drawable.module_list_divider)));
        initLoader();
    }

    private void initLoader() {
        LoaderManager.getInstance(this).initLoader(ID_GET_AUDIO_BOOK, null, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        // Guarded by isAdded because this runs from delayed handler callbacks and bus events that
        // may fire after the fragment has left its activity.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(ID_GET_AUDIO_BOOK, null, this);
            isLoaderExist = true;
        }
    }

    /**
     * Example: a tap at 10000 ms is accepted; one at 11500 ms is rejected (a 1500 ms gap) and
     * startTime stays 10000, so a tap at 12001 ms passes. startTime is updated even when the main
     * page API is locked, so a refused tap still opens a new 2 s window.
     */
    private boolean allowClick() {
        long time = SystemClock.elapsedRealtime();
        boolean isApiUnLock = HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock();
        if (time - startTime < PREVENT_DUPLICATE_CLICK_TIME)
            return false;
        startTime = time;
        return isApiUnLock;
    }

    @Override
    public void onStart() {
        super.onStart();
        setupListener(true);
        recyclerView.addOnScrollListener(myScrollerListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mHandler != null)
            mHandler.removeCallbacks(delayedDestroyLoader);
        if (!isLoaderExist) {
            restartLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        postInHandler(delayedDestroyLoader, 1500);
    }

    @Override
    public void onStop() {
        super.onStop();
        setupListener(false);
        recyclerView.removeOnScrollListener(myScrollerListener);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        switch (id) {
            case ID_GET_AUDIO_BOOK:
                BookShelfLogic logic = BookShelfLogic.getInstance();
                String user = SystemManager.getInstance().getCurrentUser();
                return logic.getAudioBookListLoader(user, mPackageId, categoryId);
            default:
                break;
        }
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor data) {
        if (loader.getId() == ID_GET_AUDIO_BOOK && recyclerView != null && cursorAdapter != null) {
            if (data == null || data.getCount() <= 0) {
                mainContainer.setVisibility(View.GONE);
                mHandler.sendEmptyMessageDelayed(MSG_WHAT_RESTART_LOADER, 2000);
            } else {
                mainContainer.setVisibility(View.VISIBLE);
                mHandler.removeMessages(MSG_WHAT_RESTART_LOADER);
            }
            BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
            if (data != null && !data.isClosed()) {
                Log.d("###", TAG + "  onLoadFinished  cursor count = " + data.getCount());
                cursorAdapter.swapCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (loader.getId() == ID_GET_AUDIO_BOOK && recyclerView != null && cursorAdapter != null) {
            cursorAdapter.swapCursor(null);
        }
    }

    @Subscribe
    public void onGetListDataDone(final RequestEventGetAudioBookList event) {
        if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
            if (categoryIdSaved.equalsIgnoreCase(event.categoryIds))
                postInHandler(() -> {
                    openAudioBook(categoryIdSaved, productIdSaved);
                    categoryIdSaved = "";
                    productIdSaved = "";
                });
            else {
                categoryIdSaved = "";
                productIdSaved = "";
            }
        } else {
            categoryIdSaved = "";
            productIdSaved = "";
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onPlayAlbum(String category, String productId) {
        onOpenAlbumInfo(category, productId);
    }

    @Override
    public void onOpenAlbumInfo(String category, String productId) {
        if (allowClick()) {
            if (categoryIdSaved.length() != 0 || categoryIdSaved.length() != 0)
                return;
            BookLogManager.getInstance().saveLogNewHomeClickEvent("繼續聽書", "book", productId);
            String user = SystemManager.getInstance().getCurrentUser();
            boolean result = SyncDataLogic.getInstance().getAudioCategoryDataCount(user, mPackageId, category) > 0;
            if (result)
                openAudioBook(category, productId);
            else {
                categoryIdSaved = category;
                productIdSaved = productId;
                SyncDataLogic.getInstance().getAudioBookListV5(category, mPackageId, false);
                Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onOpenEditMenu(String productId, String productName, String category) {
        if (allowClick()) {
            NotifyOpenModuleEditMenuEvent event = new NotifyOpenModuleEditMenuEvent(NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.AUDIO, productId, productName, category, mPackageId);
            BusProvider.getInstance().post(event);
        }
    }

    /**
     * Logs the open to Firebase, then replaces main_full_layout with the album screen. It adds the
     * transaction to the back stack so Back returns here, and it needs an attached activity.
     */
    private void openAudioBook(String category, String productId) {
        ga_label = getString(R.string.label_audio_info) + "_" + productId;
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);
        AudioAlbumFragment fragment = new AudioAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PackageId", mPackageId);
        bundle.putString("Category", category);
        bundle.putString("ProductId", productId);
        bundle.putString("ga_category", ga_category);

        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_full_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Throttled per user and category. Example: last request at 1,000,000 ms and now 1,100,000 ms
     * gives a 100,000 ms gap, under 120000, so nothing is sent. The timestamp is saved when the
     * request is sent, not when it completes.
     */
    private void getAudioBookList(boolean isForce) {
        String user = SystemManager.getInstance().getCurrentUser();
        long requestTime = UserPreferencesManager.getInstance().getPrefLastTimeGetAudio(user, categoryId);
        long currentTime = System.currentTimeMillis();
        if (currentTime - requestTime > 120000L && !GetAudioBookListRequestV5.isGetAudioBookListRequestRunning) {
            SyncDataLogic.getInstance().getAudioBookListV5(categoryId, mPackageId, isForce);
            UserPreferencesManager.getInstance().setPrefLastTimeGetAudio(user, categoryId, currentTime);
        }
    }

    @Subscribe
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> getAudioBookList(true));
            postInHandler(() -> restartLoader(), 500);
        }
    }

    @Subscribe
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        postInHandler(() -> restartLoader());
    }

    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        removeHandlerCallbacks();
        if (mHandler != null && isLoaderExist) {
            mHandler.post(() -> {
                destroyLoader(ID_GET_AUDIO_BOOK);
                isLoaderExist = false;
            });
        }
    }

    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0);
    }

    /**
     * Does nothing before onCreateView has created the handler. The runnable is appended to the
     * queue before posting, so the removal loop can find it.
     */
    private void postInHandler(Runnable runnable, long time) {
        if (mHandler != null) {
            runnableQueue.add(runnable);
            if (time > 0)
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), time);
            else
                mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
        }
    }

    /**
     * Only the message codes passed in are removed; calls without arguments leave pending
     * MSG_WHAT_RESTART_LOADER messages in place.
     */
    private void removeHandlerCallbacks(int... what) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                if (mHandler != null)
                    mHandler.removeCallbacks(runnable, null);
            }
            runnableQueue.clear();
        }
        if (what != null && what.length > 0 && mHandler != null) {
            for (int i : what) {
                if (mHandler != null)
                    mHandler.removeMessages(i);
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(ID_GET_AUDIO_BOOK);
            isLoaderExist = false;
        }
        removeHandlerCallbacks();
        super.removeAllCallbacks();
    }

    private void setupListener(boolean isAdd) {
    }

    /**
     * super.dispatchMessage runs first so posted runnables execute normally; the restart message
     * is then handled as a bounded retry.
     */
    public class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == MSG_WHAT_RESTART_LOADER) {
                retry--;
                if (retry >= 0 && isAdded())
                    restartLoader();
            }
        }
    }

    /**
     * Both callbacks only forward to the superclass; the listener is attached in onStart and
     * removed in onStop.
     */
    public class MyScrollerListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    }
}
