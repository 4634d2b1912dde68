/*
 * Shows a banner pager at the top of the bookshelf home, sized from the screen width and filled
 * from a cursor loader keyed to the current user and last selected package. The loader starts when
 * the view is created, and a flag records whether it exists so onResume can recreate it after a
 * teardown. Event-bus events either restart it (only while the new home is visible) or destroy it.
 * Pausing schedules a teardown 1.5 s later unless the fragment has resumed. Runnables go through
 * postInHandler and are recorded in runnableQueue so they can be cancelled together.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBannerDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.ModuleAdvPagerView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ModuleAdvFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = "ModuleAdvFragmentV5";

    private final int LOADER_ID_GET_BANNER_INFO = 3000;

    private View rootView;
    private RelativeLayout mainContainer;
    private RelativeLayout subContainer;
    private ModuleAdvPagerView mBanner;
    /**
     * Read once in init and passed to the loader factory; restartLoader does not refresh them, so
     * a restart queries with the values captured when the view was created.
     */
    private String userId = "";
    private String packageId = "";

    private Handler mHandler;
    /**
     * Every runnable posted through postInHandler is appended here and stays until
     * removeHandlerCallbacks clears the list.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();
    protected OnFragmentAction onFragmentAction;

    /**
     * Also used by clone; both return a fresh instance with the same fragment id and copy no other
     * state.
     */
    public static ModuleAdvFragmentV5 newInstance() {

        ModuleAdvFragmentV5 newFragment = new ModuleAdvFragmentV5();
        newFragment.setFragmentId("ModuleAdvFragmentV5");
        return newFragment;

    }

    @Override
    public BaseFragment clone() {

        ModuleAdvFragmentV5 newFragment = new ModuleAdvFragmentV5();
        newFragment.setFragmentId("ModuleAdvFragmentV5");
        return newFragment;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentAction");
        }
        // Paired with the unregister in onDetach, so bus events can arrive whenever the fragment
        // is attached, even before the view and handler exist.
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

        rootView = inflater.inflate(R.layout.fragment_module_advertisement, container, false);

        // postInHandler silently drops work while this is null, so refresh events delivered before
        // onCreateView do nothing.
        mHandler = new Handler(Looper.getMainLooper());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        findView();
        init();
    }

    private void findView() {

        mainContainer = rootView.findViewById(R.id.main_container);
        subContainer = rootView.findViewById(R.id.sub_container);

        int width = SystemManager.getInstance().getScreenWidth();
        ViewGroup.LayoutParams params = subContainer.getLayoutParams();

        // Tablets keep a 190:560 aspect and phones 188:312, e.g. a 1080 px phone gets 1080*188/312
        // = 650 px (truncated), a 1600 px tablet 1600*190/560 = 542 px.
        if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
            params.height = (int) (width * 190f / 560f);
        }
        else {
            params.height = (int) (width * 188f / 312f);
        }

        subContainer.setLayoutParams(params);

        mainContainer.setVerticalGravity(View.GONE);

    }

    private void init() {

        packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
        userId = SystemManager.getInstance().getCurrentUser();
        mBanner = new ModuleAdvPagerView(getActivity(), this);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The banner fills subContainer, so its size is the height computed in findView.
        subContainer.addView(mBanner, layoutParams);

        initLoader();

    }

    // Loader method:
    private void initLoader() {

        // initLoader reuses an existing loader with this id if one survives, otherwise it calls
        // onCreateLoader.
        LoaderManager.getInstance(this).initLoader(LOADER_ID_GET_BANNER_INFO, null, this);
        isLoaderExist = true;
    }
    private void restartLoader() {

        // Reached from bus events and delayed runnables that may fire after the fragment is
        // removed; without an attached fragment the restart is skipped.
        if (isAdded()) {

            LoaderManager.getInstance(this).restartLoader(LOADER_ID_GET_BANNER_INFO, null, this);
            isLoaderExist = true;
        }
    }

    private void setupListener(boolean isNeedtoSet) {
    }

    @Override
    public void onStart() {

        super.onStart();
        setupListener(true);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Recreates the loader if a pause teardown or a cancel event destroyed it while the
        // fragment was away.
        if (!isLoaderExist)
            restartLoader();
    }

    @Override
    public void onPause() {

        super.onPause();
        // The 1.5 s delay plus the isResumed check keep the loader alive across a brief
        // pause/resume; it is destroyed only if the fragment is still paused when the runnable
        // fires.
        postInHandler(() -> {
            if (isAdded() && !isResumed() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(LOADER_ID_GET_BANNER_INFO);
            }
        }, 1500);
    }

    @Override
    public void onStop() {

        super.onStop();
        setupListener(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        switch (id) {
            case LOADER_ID_GET_BANNER_INFO: return CollectArticleLogic.getInstance().getHomeBannerLoader(userId, packageId);
        }

        // Unknown ids get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case LOADER_ID_GET_BANNER_INFO:

                // An empty cursor is treated like no data, so the banner is cleared rather than
                // given zero rows.
                if (cursor != null && cursor.getCount() > 0) {
                    mBanner.swapCursor(cursor);
                } else {
                    mBanner.swapCursor(null);
                }

                // Visibility follows the user's banner preference, not whether any rows arrived,
                // so an enabled but empty banner still shows its container.
                boolean isShowBanner = UserPreferencesManager.getInstance().getPrefIsBannerOn(SystemManager.getInstance().getCurrentUser());

                mainContainer.setVisibility(isShowBanner ? View.VISIBLE : View.GONE);

                // Lets other modules relayout after this one may have changed height.
                BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        switch (loader.getId()) {
            case LOADER_ID_GET_BANNER_INFO:
                // The Loader contract closes the old cursor after reset, so the banner must drop
                // it here.
                mBanner.swapCursor(null);
                break;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Subscribe
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent eventData) {

        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {

            // Posted to the main-thread handler so the restart runs on the UI thread and can be
            // cancelled by removeHandlerCallbacks.
            postInHandler(() -> restartLoader());
        }
    }

    @Subscribe
    public void onNotifyBannerDataReadyEvent(NotifyBannerDataReadyEvent eventData) {

        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {

            postInHandler(() -> restartLoader(), 500);
        }
    }

    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent eventData) {

        // Cancels pending restarts and pause teardowns first; the destroy is posted directly,
        // outside runnableQueue, so a later removeHandlerCallbacks cannot cancel it.
        removeHandlerCallbacks();
        if (mHandler != null) {
            if (isLoaderExist) {
                mHandler.post(() -> {
                    destroyLoader(LOADER_ID_GET_BANNER_INFO);
                    isLoaderExist = false;
                });
            }
        }
    }

    private void postInHandler(Runnable r) {
        postInHandler(r, 0);
    }

    /**
     * A delay of 0 or less posts at once; the runnable is recorded before posting, and when
     * mHandler is null it is neither recorded nor run.
     */
    private void postInHandler(Runnable r, long delayMillis) {

        if (mHandler != null) {
            runnableQueue.add(r);
            if (delayMillis > 0) {
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size()-1), delayMillis);
            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size()-1));
            }
        }
    }

    private void removeHandlerCallbacks(int... msg) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable r : runnableQueue) {
                if (mHandler != null) {
                    // A null token removes every pending post of that runnable, whatever token it
                    // was posted with.
                    mHandler.removeCallbacks(r, null);
                }
            }
            runnableQueue.clear();
        }

        // Optionally also drops queued messages with the given what codes; no caller here passes
        // any.
        if (msg != null && msg.length > 0 && mHandler != null) {
            for (int w : msg) {
                if (mHandler != null) {
                    mHandler.removeMessages(w);
                }
            }
        }
    }

    @Override
    public void removeAllCallbacks() {

        // Unlike the cancel event, this destroys the loader synchronously before clearing queued
        // runnables.
        if (isLoaderExist) {
            destroyLoader(LOADER_ID_GET_BANNER_INFO);
            isLoaderExist = false;
        }

        removeHandlerCallbacks();

        super.removeAllCallbacks();
    }
}
