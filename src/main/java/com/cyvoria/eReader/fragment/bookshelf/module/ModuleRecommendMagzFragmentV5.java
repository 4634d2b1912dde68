/*
 * Shows a horizontal home-page strip of recommended magazines, backed by a cursor loader (id 3016)
 * built by BookShelfLogic. Once the view exists, it asks SyncDataLogic for recommend data,
 * registers this fragment with the adapter as its listener and starts the loader. The strip stays
 * hidden until a non-empty cursor arrives. Empty results schedule at most five delayed reloads,
 * and a successful recommend-book request event also restarts the loader. onOpenBookInfo
 * rate-limits taps through allowClick, then logs the click and opens book info. Delayed jobs are
 * tracked in runnableQueue so cancel events and removeAllCallbacks can drop them.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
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
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleBookCommonCursorAdapter;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetRecommendBook;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ModuleRecommendMagzFragmentV5 extends BaseFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ModuleBookCommonCursorAdapter.ModuleBookCommonListener
{
    private static final String TAG = "ModuleRecommendMagzFragmentV5";
    /**
     * Loader id used by every initLoader, restartLoader and destroyLoader call in this class.
     */
    public final static int ID_BOOK_RECOMMEND = 3016;
    protected OnFragmentAction onFragmentAction;
    private ConstraintLayout mainContainer;
    private ImageView imgIcon;
    private TextView txLabel, txMore;
    private RecyclerView recyclerView;
    private ModuleBookCommonCursorAdapter cursorAdapter;
    private View rootView;
    private final String categoryId = "180000";
    /**
     * Elapsed-realtime timestamp of the last accepted click, compared in allowClick.
     */
    protected long startTime = 0;
    /**
     * Minimum gap in milliseconds between two accepted clicks.
     */
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    /**
     * Passed to the BookShelfLogic flag checks in init. Nothing here reassigns it, so the adapter
     * flags always come from "-1".
     */
    private String pkgId = "-1";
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
     * Sets only the fragment id to the magazine title and no arguments, because nothing here
     * varies by type.
     */
    public static ModuleRecommendMagzFragmentV5 newInstance() {
        ModuleRecommendMagzFragmentV5 moduleRecommendMagzFragmentV5 = new ModuleRecommendMagzFragmentV5();
        moduleRecommendMagzFragmentV5.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_recommend_magz));
        return moduleRecommendMagzFragmentV5;
    }

    @Override
    public BaseFragment clone() {
        // Builds a new instance with the same id; no views, loader or handler state carry over.
        ModuleRecommendMagzFragmentV5 moduleRecommendMagzFragmentV5 = new ModuleRecommendMagzFragmentV5();
        moduleRecommendMagzFragmentV5.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_recommend_magz));
        return moduleRecommendMagzFragmentV5;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching to an activity without OnFragmentAction throws, and bus registration is
            // skipped in that case.
            onFragmentAction = (OnFragmentAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }

        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops delivery of refresh, cancel and request events before the activity callback is
        // cleared.
        BusProvider.getInstance().unregister(this);
        onFragmentAction = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);
        // The handler exists only from here on. Jobs from bus events that arrive earlier are
        // dropped by postInHandler.
        this.mHandler = new Handler(Looper.getMainLooper());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.findView();
        this.init();
    }

    private void findView() {
        this.mainContainer = rootView.findViewById(R.id.main_container);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.rvMain);
        this.imgIcon = (ImageView) rootView.findViewById (R.id.imgIcon);
        this.txLabel = (TextView) rootView.findViewById (R.id.txLabel);
        this.txMore = (TextView) rootView.findViewById (R.id.txMore);

        this.imgIcon.setImageResource(R.drawable.multi_read);
        this.txLabel.setText(R.string.mainpage_module_recommend_magz);
        // The module stays hidden until onLoadFinished receives a cursor with at least one row.
        this.mainContainer.setVisibility(View.GONE);
    }

    private void init() {

        // Requests the data first. A SUCCESS event for this request later restarts the loader
        // through onGetRecommendBookDone.
        SyncDataLogic.getInstance().getRecommendBookV5();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // Passes this fragment as the adapter's ModuleBookCommonListener, the interface whose
        // onClickFollow and onOpenBookInfo are implemented below.
        cursorAdapter = new ModuleBookCommonCursorAdapter(getContext(), null, this, getActivity(), false);
        cursorAdapter.setCloudBookDataType(ModuleBookCommonCursorAdapter.CLOUD_BOOK_DATA_TYPE.RECOMMEND);
        cursorAdapter.setFlags((isTrialPkg(pkgId)), isFictionPkg(pkgId), isBuyPkg(pkgId));
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                0, getResources().getDrawable(R.drawable.module_list_divider)));
        initLoader();
    }

    private void initLoader() {
        // initLoader reuses an existing loader with this id along with its last result, whereas
        // restartLoader discards it and queries again.
        LoaderManager.getInstance(this).initLoader(ID_BOOK_RECOMMEND, null, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        // Posted restarts can fire after the fragment is removed; this check makes them do nothing
        // in that case.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(ID_BOOK_RECOMMEND, null,this);
            isLoaderExist = true;
        }
    }

    /**
     * Rejects a click while the main page API is locked or within 500 ms of the last accepted
     * time, and moves startTime only when the gap has passed. For example, after a click accepted
     * at t=1000, a click at t=1300 is rejected and startTime stays 1000, while a click at t=1600
     * passes the gap check.
     */
    private boolean allowClick() {
        long currentTime = SystemClock.elapsedRealtime();
        boolean allowClick = HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock();
        if ((currentTime - startTime) < PREVENT_DUPLICATE_CLICK_TIME) {
            allowClick = false;
        } else {
            startTime = currentTime;
        }
        return allowClick;
    }

    @Override
    public void onStart() {
        super.onStart();
        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the loader only if the delayed job from onPause or a cancel event has destroyed
        // it.
        if (!isLoaderExist) {
            restartLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Waits 1.5 s and destroys the loader only if the fragment is still added but not resumed,
        // so a quick pause and resume keeps the loaded data.
        this.postInHandler (new Runnable() {
            public void run() {
                if (isAdded() && !isResumed() && isLoaderExist) {
                    isLoaderExist = false;
                    destroyLoader(ID_BOOK_RECOMMEND);
                }
            }
        }, 1500L);
    }

    @Override
    public void onStop() {
        super.onStop();
        setupListener(false);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Only ID_BOOK_RECOMMEND has a loader; any other id returns null.
        switch (id) {
            case ID_BOOK_RECOMMEND: return BookShelfLogic.getInstance().getRecommendBookLoader();
            default: return null;
        }
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        final int id = loader.getId();
        // Ignores other loader ids and results that arrive before the list and adapter exist.
        if (id != ID_BOOK_RECOMMEND || recyclerView == null || cursorAdapter == null) {
            return;
        }

        switch (id) {
            case ID_BOOK_RECOMMEND:
                if (data != null && data.getCount() > 0) {
                    // Positions the cursor on its first row before the adapter takes it.
                    data.moveToFirst();
                    cursorAdapter.swapCursor(data);
                    mainContainer.setVisibility(View.VISIBLE);
                    // Reveals the strip and tells other bus subscribers that a module's visibility
                    // changed.
                    BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());
                } else {
                    // An empty result is swapped in too, as the loader closes the previous
                    // cursor.
                    cursorAdapter.swapCursor(data);
                    if (retry > 0) {
                        postInHandler(new Runnable() {
                            @Override
                            public void run() {
                                restartLoader();
                            }
                        }, 3000L);
                    }
                    // Decremented even when no retry is scheduled. Starting from 5, the first five
                    // empty results each schedule a restart 3 s later, and later ones schedule
                    // nothing.
                    retry--;
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
        if (id != ID_BOOK_RECOMMEND || recyclerView == null || cursorAdapter == null) {
            return;
        }

        switch (id) {
            case ID_BOOK_RECOMMEND:
                // Releases the adapter's reference to the cursor that the loader is about to
                // close.
                cursorAdapter.swapCursor (null);
                break;
        }
    }

    @Subscribe
    public void onGetRecommendBookDone(final RequestEventGetRecommendBook event) {
        // Only SUCCESS events trigger a reload. The restart goes through the main-looper handler,
        // so it runs on the main thread whichever thread posted the event.
        if (event.type == RequestEventGetRecommendBook.EventType.SUCCESS) {
            postInHandler(new Runnable() {
                @Override
                public void run() {
                    restartLoader();
                }
            });
        }
    }

    @Override
    public void onClickFollow(String bookId) {
    }

    @Override
    public void onOpenBookInfo(String bookId, AdapterExtraData extraData) {
        // Does nothing for taps that allowClick rejects.
        if (allowClick()) {

            // Logs the click with a fixed module label and the book id before opening the book.
            BookLogManager.getInstance().saveLogNewHomeClickEvent("編輯嚴選/讀雜誌", "book", bookId);

            try {
                // Opens book info as Recommend_Book with package id "-1" and the magazine title.
                // Any Exception is printed and swallowed, so the fragment keeps running.
                BookShelfLogic.getInstance().openBookInfo(bookId, onFragmentAction, getActivity(), BookLogic.BookSelfType.Recommend_Book,
                        "-1", "", getString(R.string.mainpage_module_recommend_magz));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * This and the next two wrappers forward a package id to static BookShelfLogic checks; init
     * uses their results as the adapter flags.
     */
    private boolean isFictionPkg(final String pkgId) {
        return BookShelfLogic.isFictionPkg(pkgId);
    }

    private boolean isTrialPkg(final String pkgId) {
        return BookShelfLogic.isTrialPkg(pkgId);
    }

    private boolean isBuyPkg(final String pkgId) {
        return BookShelfLogic.isBuyPkg(pkgId);
    }

    @Subscribe
    public void onNotifyRefreshModuleDataEvent(final NotifyRefreshModuleDataEvent event) {
        // Acts only while MainActivityV5 reports the new home page as visible. The cast throws if
        // the fragment is hosted by another activity.
        if (getActivity() == null || !((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            return;
        }
        this.postInHandler(new Runnable() {
            public void run() {
                SyncDataLogic.getInstance().getRecommendBookV5();
            }
        });

        // The restart runs 500 ms after the sync request is posted, so the loader re-queries half
        // a second after the request starts.
        this.postInHandler(new Runnable() {
            public void run() {
                restartLoader();
            }
        }, 500L);
    }

    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(final NotifyBookListCancelLoaderEvent event) {
        // Cancels every pending posted job, including retries and the onPause check, before
        // scheduling the teardown.
        removeHandlerCallbacks();
        if (this.mHandler != null && isLoaderExist) {
            // Posted directly rather than through postInHandler, so this teardown is not recorded
            // in runnableQueue and cannot be cancelled by removeHandlerCallbacks.
            this.mHandler.post(new Runnable() {
                public void run() {
                    destroyLoader(ID_BOOK_RECOMMEND);
                    isLoaderExist = false;
                }
            });
        }
    }

    private void setupListener(boolean isSet) {
    }

    private void postInHandler(Runnable r) {
        postInHandler(r, 0L);
    }

    /**
     * Records the job, then posts it after delayMs, or at once for zero or negative delays. With
     * no handler yet, the job is neither recorded nor run.
     */
    private void postInHandler(Runnable r, long delayMs) {
        if (this.mHandler == null) {
            return;
        }
        this.runnableQueue.add(r);
        if (delayMs > 0) {
            this.mHandler.postDelayed(runnableQueue.get(runnableQueue.size() - 1), delayMs);
        } else {
            this.mHandler.post(runnableQueue.get(runnableQueue.size() - 1));
        }
    }

    // 消除異步請求
    private void removeHandlerCallbacks(int... what) {
        // Removes each recorded runnable from the handler and clears the list, then removes
        // messages with the given what codes. Callers here pass none, so only the runnable removal
        // applies.
        if (runnableQueue != null && mHandler != null) {
            for (Runnable r : runnableQueue) {
                if (mHandler != null) mHandler.removeCallbacks(r, null);
            }
            runnableQueue.clear();
        }
        if (what != null && what.length > 0 && mHandler != null) {
            for (int w : what) {
                if (mHandler != null) mHandler.removeMessages(w);
            }
        }
    }

    /**
     * Destroys the loader first, then cancels pending jobs so that a queued restartLoader cannot
     * recreate it, then runs the BaseFragment cleanup.
     */
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(ID_BOOK_RECOMMEND);
            isLoaderExist = false;
        }
        removeHandlerCallbacks();
        super.removeAllCallbacks();
    }
}
