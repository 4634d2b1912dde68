/*
 * Shows a horizontal home-page strip of books, titled for bought or recommended books by an int
 * "type" argument, with rows supplied by a cursor loader (id 3015) built by BookShelfLogic. Once
 * the view exists, it asks SyncDataLogic for buy-recommend data, sets up the RecyclerView and
 * starts the loader. The strip stays hidden until a non-empty cursor arrives, and empty results
 * schedule at most five delayed reloads. Delayed jobs from onPause, the retry path and the refresh
 * event go through postInHandler, which records them in runnableQueue so the cancel event and
 * removeAllCallbacks can drop them together. The inherited isLoaderExist flag lets onPause tear
 * the loader down and onResume rebuild it.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.module.ModuleBookCommonCursorAdapter;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ModuleRecommendBuyFragmentV5 extends BaseFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG = "ModuleRecommendBuyFragmentV5";
    /**
     * Values for the "type" argument. newInstance, clone and findView only test for 0, so any
     * other value selects the recommended-book title.
     */
    public static final int TYPE_USER_BUY = 0;
    public static final int TYPE_RECOMMEND = 1;
    /**
     * Same value as the literal 3015 used as the loader id throughout this class.
     */
    public static final int ID_RECOMMEND_BUY = 3015;
    protected OnFragmentAction onFragmentAction;
    private ConstraintLayout mainContainer;
    private ImageView imgIcon;
    private TextView txLabel, txMore;
    private RecyclerView recyclerView;
    private ModuleBookCommonCursorAdapter cursorAdapter;
    private View rootView;
    /**
     * Read from the "type" argument in onCreate. It stays 0 before that, and that 0 is what clone
     * copies if it is called earlier.
     */
    private int pkgType = 0;
    /**
     * Passed to the BookShelfLogic flag checks in init. Nothing here reassigns it, so the adapter
     * flags are always computed from "0".
     */
    private String pkgId = "0";
    protected long startTime = 0;
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    private Handler mHandler;
    /**
     * Holds each Runnable given to postInHandler, including ones that have already run, until
     * removeHandlerCallbacks clears the list.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<Runnable>();
    /**
     * Number of automatic reloads still allowed after empty results; onLoadFinished counts it
     * down.
     */
    private int retry = 5;

    /**
     * Sets the fragment id to the title string for the type and stores the type under "type" for
     * onCreate. For example, type 0 gives the buy title, while type 1 or 7 gives the
     * recommended-book title.
     */
    public static ModuleRecommendBuyFragmentV5 newInstance(final int type) {
        final ModuleRecommendBuyFragmentV5 moduleRecommendBuyFragmentV5 = new ModuleRecommendBuyFragmentV5();
        String fragmentId;
        if (type == 0) {
            fragmentId = HBApplication.getInstance().getString(R.string.mainpage_module_recommend_buy);
        }
        else {
            fragmentId = HBApplication.getInstance().getString(R.string.mainpage_module_recommend_book);
        }
        moduleRecommendBuyFragmentV5.setFragmentId(fragmentId);
        final Bundle arguments = new Bundle();
        arguments.putInt("type", type);
        moduleRecommendBuyFragmentV5.setArguments(arguments);
        return moduleRecommendBuyFragmentV5;
    }

    /**
     * Builds a new fragment from the current type only, so the copy inflates its own views and
     * starts its own loader and handler.
     */
    public BaseFragment clone() {
        final ModuleRecommendBuyFragmentV5 moduleRecommendBuyFragmentV5 = new ModuleRecommendBuyFragmentV5();
        String fragmentId;
        if (this.pkgType == 0) {
            fragmentId = HBApplication.getInstance().getString(R.string.mainpage_module_recommend_buy);
        }
        else {
            fragmentId = HBApplication.getInstance().getString(R.string.mainpage_module_recommend_book);
        }
        moduleRecommendBuyFragmentV5.setFragmentId(fragmentId);
        final Bundle arguments = new Bundle();
        arguments.putInt("type", this.pkgType);
        moduleRecommendBuyFragmentV5.setArguments(arguments);
        return moduleRecommendBuyFragmentV5;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity without OnFragmentAction throws. Bus registration comes after
        // the cast, so a failed attach never registers on the bus.
        try {
            this.onFragmentAction = (OnFragmentAction) activity;
        }
        catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
        BusProvider.getInstance().register(this);
    }

    public void onDetach() {
        super.onDetach();
        // Stops delivery of refresh and cancel events before the activity callback is cleared.
        BusProvider.getInstance().unregister(this);
        this.onFragmentAction = null;
    }

    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            this.pkgType = arguments.getInt("type");
        }
    }

    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        this.rootView = layoutInflater.inflate(R.layout.fragment_module_common_layout, viewGroup, false);
        // The handler exists only from here on. postInHandler silently drops jobs from bus events
        // that arrive between attach and view creation.
        this.mHandler = new Handler(Looper.getMainLooper());
        return this.rootView;
    }

    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.findView();
        this.init();
    }

    private void findView() {
        this.mainContainer = (ConstraintLayout) this.rootView.findViewById(R.id.main_container);
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.rvMain);
        this.imgIcon = (ImageView) this.rootView.findViewById(R.id.imgIcon);
        this.txLabel = (TextView) this.rootView.findViewById(R.id.txLabel);
        this.txMore = (TextView) this.rootView.findViewById(R.id.txMore);
        this.imgIcon.setImageResource(R.drawable.multi_read);
        TextView textView;
        int labelResId;
        if (this.pkgType == 0) {
            textView = this.txLabel;
            labelResId = R.string.mainpage_module_recommend_buy;
        }
        else {
            textView = this.txLabel;
            labelResId = R.string.mainpage_module_recommend_book;
        }
        textView.setText(labelResId);
        // The module stays hidden until onLoadFinished receives a cursor with at least one row.
        this.mainContainer.setVisibility(View.GONE);
    }

    private void init() {
        // Requests the data first. If the loader started at the end of init finds nothing stored
        // yet, its empty cursor goes down the retry path.
        SyncDataLogic.getInstance().getBuyRecommendV5();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(layoutManager);
        (this.cursorAdapter = new ModuleBookCommonCursorAdapter(this.getContext(), null, null, this.getActivity(), false)).setCloudBookDataType(ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.BUY_RECOMMEND);
        this.cursorAdapter.setFlags(this.isTrialPkg(this.pkgId), this.isFictionPkg(this.pkgId), this.isBuyPkg(this.pkgId));
        this.recyclerView.setAdapter(this.cursorAdapter);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this.getActivity(), 0, this.getResources().getDrawable(R.drawable.module_list_divider)));
        this.initLoader();
    }

    private void initLoader() {
        // initLoader reuses an existing loader with this id along with its last result, whereas
        // restartLoader discards it and queries again.
        LoaderManager.getInstance(this).initLoader(3015, null, this);
        this.isLoaderExist = true;
    }

    private void restartLoader() {
        // Posted retries and refreshes can fire after the fragment is removed; this check makes
        // them do nothing in that case.
        if (this.isAdded()) {
            LoaderManager.getInstance(this).restartLoader(3015, null, this);
            this.isLoaderExist = true;
        }
    }

    public void onStart() {
        super.onStart();
        this.setupListener(true);
    }

    public void onResume() {
        super.onResume();
        // Rebuilds the loader only if the delayed job from onPause or a cancel event has destroyed
        // it.
        if (!this.isLoaderExist) {
            this.restartLoader();
        }
    }

    public void onPause() {
        super.onPause();
        // Waits 1.5 s and destroys the loader only if the fragment is still added but not resumed.
        // For example, pausing at t=0 and resuming at t=1000 ms keeps the loader and its data.
        // Staying paused past 1500 ms destroys it, and the next onResume restarts it.
        this.postInHandler(new Runnable() {
            public void run() {
                if (isAdded() && !isResumed() && isLoaderExist) {
                    isLoaderExist = false;
                    destroyLoader(3015);
                }
            }
        }, 1500L);
    }

    public void onStop() {
        super.onStop();
        this.setupListener(false);
    }

    public void onClick(final View view) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Only id 3015 has a loader; any other id returns null.
        switch (id) {
            case 3015: {
                return BookShelfLogic.getInstance().getBuyRecommendLoader();
            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // Ignores other loader ids and results that arrive before the list and adapter exist.
        if (loader.getId() != 3015 || this.recyclerView == null || this.cursorAdapter == null) {
            return;
        }
        if (cursor == null || cursor.getCount() <= 0) {
            // An empty result is swapped in too, as the loader closes the previous cursor.
            this.cursorAdapter.swapCursor(cursor);
            // No data yet: try reloading a limited number of times
            if (this.retry > 0) {
                this.postInHandler(new Runnable() {
                    public void run() {
                        restartLoader();
                    }
                }, 3000L);
            }
            // Decremented even when no retry is scheduled. Because retry starts at 5, the first
            // five empty results each schedule a restart 3 s later, and later empty results
            // schedule nothing.
            --this.retry;
            return;
        }
        // Positions the cursor on its first row before the adapter takes it.
        cursor.moveToFirst();
        this.cursorAdapter.swapCursor(cursor);
        this.mainContainer.setVisibility(View.VISIBLE);
        // Reveals the strip and tells other bus subscribers that a module's visibility changed.
        BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (loader.getId() != 3015 || this.recyclerView == null || this.cursorAdapter == null) {
            return;
        }
        // Releases the adapter's reference to the cursor that the loader is about to close.
        this.cursorAdapter.swapCursor(null);
    }

    /**
     * This and the next two wrappers forward a package id to static BookShelfLogic checks; init
     * uses their results as the adapter flags.
     */
    private boolean isFictionPkg(final String s) {
        return BookShelfLogic.isFictionPkg(s);
    }

    private boolean isTrialPkg(final String s) {
        return BookShelfLogic.isTrialPkg(s);
    }

    private boolean isBuyPkg(final String s) {
        return BookShelfLogic.isBuyPkg(s);
    }

    @Subscribe
    public void onNotifyRefreshModuleDataEvent(final NotifyRefreshModuleDataEvent notifyRefreshModuleDataEvent) {
        // Acts only while MainActivityV5 reports the new home page as visible. The cast throws if
        // the fragment is hosted by another activity.
        if (this.getActivity() != null && ((MainActivityV5) this.getActivity()).isNewHomeVisibled()) {
            this.postInHandler(new Runnable() {
                public void run() {
                    SyncDataLogic.getInstance().getBuyRecommendV5();
                }
            });
            // The restart runs 500 ms after the sync request is posted, so the loader re-queries
            // half a second after the request starts.
            this.postInHandler(new Runnable() {
                public void run() {
                    restartLoader();
                }
            }, 500L);
        }
    }

    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(final NotifyBookListCancelLoaderEvent notifyBookListCancelLoaderEvent) {
        // Cancels every pending posted job, including retries and the onPause check, before
        // scheduling the teardown.
        this.removeHandlerCallbacks(new int[0]);
        if (this.mHandler != null && this.isLoaderExist) {
            // Posted directly rather than through postInHandler, so this teardown is not recorded
            // in runnableQueue and removeHandlerCallbacks cannot cancel it.
            this.mHandler.post(new Runnable() {
                public void run() {
                    destroyLoader(3015);
                    isLoaderExist = false;
                }
            });
        }
    }

    private void postInHandler(final Runnable runnable) {
        this.postInHandler(runnable, 0L);
    }

    /**
     * Records the job, then posts it after delayMillis, or at once for zero or negative delays.
     * With no handler yet, the job is neither recorded nor run.
     */
    private void postInHandler(final Runnable runnable, final long delayMillis) {
        if (this.mHandler == null) {
            return;
        }
        this.runnableQueue.add(runnable);
        if (delayMillis > 0L) {
            this.mHandler.postDelayed(this.runnableQueue.get(this.runnableQueue.size() - 1), delayMillis);
            return;
        }
        this.mHandler.post(this.runnableQueue.get(this.runnableQueue.size() - 1));
    }

    /**
     * Removes each recorded runnable from the handler and clears the list, then removes messages
     * with the given what codes. Callers here pass none, so only the runnable removal takes
     * effect.
     */
    private void removeHandlerCallbacks(final int... array) {
        if (this.runnableQueue != null && this.mHandler != null) {
            for (final Runnable r : this.runnableQueue) {
                if (this.mHandler != null) {
                    this.mHandler.removeCallbacks(r, null);
                }
            }
            this.runnableQueue.clear();
        }
        if (array != null && array.length > 0 && this.mHandler != null) {
            for (final int what : array) {
                if (this.mHandler != null) {
                    this.mHandler.removeMessages(what);
                }
            }
        }
    }

    /**
     * Destroys the loader first, then cancels pending jobs so that a queued restartLoader cannot
     * recreate it, then runs the BaseFragment cleanup.
     */
    public void removeAllCallbacks() {
        if (this.isLoaderExist) {
            this.destroyLoader(3015);
            this.isLoaderExist = false;
        }
        this.removeHandlerCallbacks(new int[0]);
        super.removeAllCallbacks();
    }

    private void setupListener(final boolean isSet) {
    }
}
