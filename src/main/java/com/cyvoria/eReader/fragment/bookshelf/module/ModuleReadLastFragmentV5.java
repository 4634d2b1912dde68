/*
 * Shows a horizontal list of downloaded books as a module on the main page, fed by a cursor loader
 * and kept hidden until that cursor has rows. Attaching registers the fragment on the event bus,
 * and view creation finds the views, builds the RecyclerView and adapter, then starts the loader.
 * Pausing destroys the loader after a delay, and resuming restarts it if it is gone. Bus events
 * can restart or cancel the loader. Item taps come back from the adapter's listener, pass a shared
 * time throttle, log analytics and open the book or its info page. Every runnable posted through
 * postInHandler is tracked so it can be cancelled.
 */
package com.cyvoria.eReader.fragment.bookshelf.module;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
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
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleReadLastCursorAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBookListCancelLoaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyModuleVisibilityChangeEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenModuleEditMenuEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as both the loader's callback and the adapter's listener, so cursor delivery and item
 * taps land in the same instance and share its fields.
 */
public class ModuleReadLastFragmentV5 extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        ModuleReadLastCursorAdapter.ModuleReadLastListener {
    private static final String TAG = ModuleReadLastFragmentV5.class.getSimpleName();
    /**
     * The one loader id, used by init, restart and destroy and matched in onLoadFinished and
     * onLoaderReset.
     */
    private static final int ID_LOCAL_CONTENT = 3012;

    protected OnFragmentAction onFragmentAction;
    /**
     * Window in milliseconds. allowClick rejects a tap that comes sooner than this after the last
     * tap that passed the time check.
     */
    protected final int PREVENT_DUPLICATE_CLICK_TIME = 500;
    /**
     * elapsedRealtime of the last tap that passed the window. At 0 the first tap passes once the
     * device has been up longer than the window.
     */
    protected long startTime = 0;
    private String userId = "", packageId = "";
    /**
     * Holds every runnable posted through postInHandler so removeHandlerCallbacks can cancel them.
     * Entries are only dropped by its clear.
     */
    protected ArrayList<Runnable> runnableQueue = new ArrayList<>();
    private View rootView;
    /**
     * Created on the main looper in onCreateView. Before that it is null, and postInHandler then
     * posts nothing.
     */
    private Handler mHandler;
    private RecyclerView recyclerView;
    private ModuleReadLastCursorAdapter cursorAdapter;
    private ConstraintLayout mainContainer;
    private ImageView imgIcon;
    private TextView txLabel, txMore;

    //firebase
    public String ga_category = "", ga_action = "", ga_label = "";
    //firebase
    public String ga_book_opened ="";

    /**
     * Number of delayed reloads left for empty results. It starts at 5, so at most five restarts
     * are posted, and a non-empty result leaves it unchanged.
     */
    private int retry = 5;

    public ModuleReadLastFragmentV5() {
        // Required empty public constructor
    }

    /**
     * The fragment id is the module's label string, the same value that clone sets.
     */
    public static ModuleReadLastFragmentV5 newInstance() {
        ModuleReadLastFragmentV5 fragment = new ModuleReadLastFragmentV5();
        fragment.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_read_last));
        return fragment;
    }

    /**
     * Returns a fresh instance with only the fragment id set, so retry, the analytics fields and
     * the handler state all start from their defaults.
     */
    @Override
    public BaseFragment clone() {
        ModuleReadLastFragmentV5 mf = new ModuleReadLastFragmentV5();
        mf.setFragmentId(HBApplication.getInstance().getString(R.string.mainpage_module_read_last));
        return mf;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must implement OnFragmentAction, or attaching fails with a ClassCastException
        // naming the activity. Registering on the bus here lets the @Subscribe methods receive
        // events until onDetach unregisters.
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

        // onOpenBookInfo and showBookInfoPage pass this field on, so after detach they would pass
        // null.
        onFragmentAction = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_module_common_layout, container, false);

        // Main-looper handler, so every posted restart or destroy runs on the UI thread alongside
        // the loader callbacks.
        mHandler = new Handler(Looper.getMainLooper());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findView must come first because init uses recyclerView.
        findView();
        init();
    }

    private void findView() {
        mainContainer = (ConstraintLayout) rootView.findViewById(R.id.main_container);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvMain);
        imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
        txLabel = (TextView) rootView.findViewById(R.id.txLabel);
        txMore = (TextView) rootView.findViewById(R.id.txMore);

        imgIcon.setImageResource(R.drawable.multi_read);
        txLabel.setText(R.string.mainpage_module_read_last);
        // Stays hidden until onLoadFinished receives a cursor with at least one row.
        mainContainer.setVisibility(View.GONE);
    }

    private void init() {
        // A package id of "0" selects the buy category label. Any other id goes into the name: for
        // "7" the category is the booklist label, then "_7_", then the module label.
        ShePair pair = UserPreferencesManager.getInstance().getUserLastSelectedPkg();
        packageId = pair.first;
        if (packageId.equalsIgnoreCase("0")) {
            ga_category = getString(R.string.category_buy) + "_" + getString(R.string.mainpage_module_read_last);
        } else {
            ga_category = getString(R.string.category_booklist) + "_" + packageId + "_" + getString(R.string.mainpage_module_read_last);
        }
        ga_action = getString(R.string.action_open);

        userId = SystemManager.getInstance().getCurrentUser();

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(RecyclerView.HORIZONTAL);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(manager);

        // Starts without a cursor. The loader's result is swapped in later by onLoadFinished.
        cursorAdapter = new ModuleReadLastCursorAdapter(getContext(), null, this, getActivity());
        recyclerView.setAdapter(cursorAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0,
                getResources().getDrawable(R.drawable.module_list_divider)));

        // Runs after the adapter is set, so the null checks in onLoadFinished find the adapter in
        // place.
        initLoader();
    }

    private void initLoader() {
        // initLoader reuses an existing loader with this id, while restartLoader discards it and
        // queries again. Both mark the loader as existing.
        LoaderManager.getInstance(this).initLoader(ID_LOCAL_CONTENT, null, this);
        isLoaderExist = true;
    }

    private void restartLoader() {
        // The guard makes delayed restarts that fire after the fragment is removed do nothing.
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(ID_LOCAL_CONTENT, null, this);
            isLoaderExist = true;
        }
    }

    /**
     * Taps at 1000 and 1300 ms: the second is rejected. A tap at 1600 passes the time check. A tap
     * that passes the window still returns false while the main page API is locked, yet startTime
     * has already moved.
     */
    private boolean allowClick() {
        long now = SystemClock.elapsedRealtime();
        boolean isMainPageAPIUnLock = HBApplication.getInstance().getMainActivity().isMainPageAPIUnLock();
        if (now - startTime < PREVENT_DUPLICATE_CLICK_TIME) {
            return false;
        }
        startTime = now;
        return isMainPageAPIUnLock;
    }

    @Override
    public void onStart() {
        super.onStart();

        setupListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isAdded()) {
            // Set by showBookInfoPage, so coming back from an opened book logs one close event
            // with label_book plus "_" plus the book id. Clearing it keeps the event from being
            // logged again. ga_action keeps the close value afterwards.
            if (ga_book_opened.length() > 0) {
                ga_action = HBApplication.getAppContext().getString(R.string.action_close);
                ga_label = HBApplication.getAppContext().getString(R.string.label_book) + "_" + ga_book_opened;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
                ga_book_opened = "";
            }

            // Restarts only when onPause or the cancel event destroyed the loader.
            if (!isLoaderExist) restartLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The loader is destroyed 1500 ms after pausing, and only if the fragment is still added
        // and not resumed again. onResume then sees isLoaderExist false and restarts it.
        postInHandler(() -> {
            // A quick pause and resume leaves isResumed true when this runs, so the loader
            // survives.
            if (isAdded() && !isResumed() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_LOCAL_CONTENT);
            }
        }, 1500L);
    }

    @Override
    public void onStop() {
        super.onStop();

        setupListener(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case ID_LOCAL_CONTENT: {
                // The four string arguments are passed unchanged to BookShelfLogic.
                return BookShelfLogic.getInstance().getLocalDownloadedContentLoader(
                        "-1",
                        "-1", "false", "1");
            }
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();

        switch (loaderId) {
            case ID_LOCAL_CONTENT: {
                if (recyclerView != null && cursorAdapter != null) {
                    if (data != null && data.getCount() > 0) {
                        // Positions the cursor on its first row before the adapter takes it.
                        data.moveToFirst();
                        cursorAdapter.swapCursor(data);
                        mainContainer.setVisibility(View.VISIBLE);
                        // Tells other subscribers that this module became visible.
                        BusProvider.getInstance().post(new NotifyModuleVisibilityChangeEvent());

                    } else {
                        // An empty result is swapped in too, as the loader closes the previous
                        // cursor.
                        cursorAdapter.swapCursor(data);
                        // Each empty result posts a restart 1100 ms later while retries remain.
                        // From 5 that gives restarts at 5, 4, 3, 2 and 1, and none at 0.
                        if (retry > 0) {
                            //no data yet, reload a limited number of times
                            postInHandler(() -> {
                                restartLoader();
                            }, 1100L);
                        }

                        // Decrements even when no restart was posted, so the count keeps falling
                        // below zero on later empty results.
                        retry--;
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        int loaderId = loader.getId();
        switch (loaderId) {
            case ID_LOCAL_CONTENT: {
                if (recyclerView != null && cursorAdapter != null) {
                    // Drops the adapter's cursor when the loader resets its data.
                    cursorAdapter.swapCursor(null);
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onOpenBook(String bookId, AdapterExtraData adapterExtraData) {
        // All analytics and navigation below run only when allowClick passes.
        if (allowClick()) {
            /*新首頁 TrackerEvent start*/
            String username = SystemManager.getInstance().getCurrentUser();
            boolean isFamily =  UserPreferencesManager.getInstance().getIsFamily(username);
            // Family accounts stop here when the family check fails, before any logging or
            // navigation.
            if (isFamily && PersonalLogic.getInstance().checkFamilyAvailable(getContext()) == false) {
                return;
            }

            BookLogManager.getInstance().saveLogNewHomeClickEvent("\u7e7c\u7e8c\u95b1\u8b80", "book", bookId);
            /*新首頁 TrackerEvent end*/

            //firebase Analysis
            ga_label = HBApplication.getAppContext().getString(R.string.label_book) + "_" + bookId;
            // Uses the ga_action set in init, or the value onResume left in it.
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");

            String username1 = SystemManager.getInstance().getCurrentUser();
            // Read on the UI thread before the background task, which uses both bookInfo and
            // username1 from its closure.
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(username1, bookId);

            // Navigation starts before the category update, which then runs alongside it.
            showBookInfoPage(bookId, adapterExtraData);

            //update the category selection in the background
            ExecutorService executor = Executors.newSingleThreadExecutor();

            executor.submit(() -> {
                // The category work runs only if the book's category exists in its package.
                boolean bool = BookShelfLogic.getInstance().checkCategoryExistInPackage(
                        username1,
                        bookInfo.getBookPackageId(),
                        bookInfo.getBook_category());

                if (bool) {
                    //update library category
                    List<Pair<String, String>> list = BookDBManager.getInst().getBookCategoryIds(
                            bookId, bookInfo.getBookPackageId(),
                            BookShelfLogic.isFictionPkg(bookInfo.getBookPackageId()));
                    if (list != null && list.size()>0) {
                        // Only the first pair is used: first is the category id, and second is the
                        // text checked against the prefix. A match skips the refresh.
                        String newCategoryId = list.get(0).first;

                        if (!list.get(0).second.startsWith("\u66f8\u7c4d-")) {
                            SyncDataLogic.getInstance().refreshCategorySelectedTimes(
                                    username1,
                                    bookInfo.getBookPackageId(),
                                    newCategoryId);
                        }
                    }
                }
            });

            // shutdown lets the one submitted task finish and then ends the thread. The task is
            // not cancelled.
            executor.shutdown();
        }
    }

    @Override
    public void onOpenBookInfo(String bookId) {
        if (allowClick()) {
            // Opens the entry as a cloud book, while onOpenBook goes through showBookInfoPage as a
            // local book.
            BookLogic.BookSelfType bookSelfType = BookLogic.BookSelfType.Cloud;
            /*新首頁 TrackerEvent start*/
            BookLogManager.getInstance().saveLogNewHomeClickEvent("\u7e7c\u7e8c\u95b1\u8b80", "book", bookId);
            /*新首頁 TrackerEvent end*/

            String floatText = getString(R.string.mainpage_module_read_last);
            // Uses the userId cached in init, while onOpenBook reads the current user at tap time.
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);

            BookShelfLogic.getInstance().openBookOrInfo(bookId, onFragmentAction, getActivity(),
                    bookSelfType, false, packageId,
                    bookInfo.getCustomCategoryId(), floatText);
        }
    }

    @Override
    public void onOpenEditMenu(String bookId, String bookName) {
        if (allowClick()) {
            // The menu is opened by whichever subscriber handles this event. This fragment only
            // supplies the book id and name.
            BusProvider.getInstance().post(new NotifyOpenModuleEditMenuEvent(NotifyOpenModuleEditMenuEvent.OPEN_MENU_FROM.BOOK, bookId, bookName));
        }
    }

    @Subscribe
    public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
        // The cast requires the host to be MainActivityV5. The refresh runs only while its new
        // home page is visible, 500 ms later.
        if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
            postInHandler(() -> {
                restartLoader();
            }, 500L);
        }
    }

    @Subscribe
    public void onNotifyBookListCancelLoaderEvent(NotifyBookListCancelLoaderEvent event) {
        // Drops every tracked pending runnable first, so queued retries, delayed restarts and the
        // pause-time destroy cannot run after the cancel.
        removeHandlerCallbacks();

        if (mHandler != null && isLoaderExist) {
            //等handler所有佇列都處理完才執行destroy loader
            mHandler.post(() -> {
                destroyLoader(ID_LOCAL_CONTENT);
                isLoaderExist = false;
            });
        }
    }

    @Subscribe
    public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
        // Zero delay: the restart runs on the next pass of the main looper.
        postInHandler(() -> {
            restartLoader();
        });
    }

    private void setupListener(boolean register) {
    }

    private void showBookInfoPage(String bookIdOrIsbn, AdapterExtraData adapterExtraData) {
        ShePair categoryPair = UserPreferencesManager.getInstance().getUserLastSelectedCategory();
        ShePair pkgPair = UserPreferencesManager.getInstance().getUserLastSelectedPkg();

        // "-1" is kept whenever the stored preference pair is null.
        String categoryId = "-1", pkgId = "-1";

        if (categoryPair != null) {
            categoryId = categoryPair.first;
        }
        if (pkgPair != null) {
            pkgId = pkgPair.first;
        }

        // Read back by onResume to log the close event for this book.
        ga_book_opened = bookIdOrIsbn;

        // A series book opens SeriesBookInfoActivityV5 with its isbn, category, package and 18X
        // flag in a Bundle. Other books store a tracking string and open through BookShelfLogic as
        // local books with empty package and category.
        if (adapterExtraData.isSeriesBook) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("SeriesBookInfoDisplayType", SeriesBookInfoFragmentV5.BookInfoType.SERIES_BOOKS.toString());
            bundle.putString("isbn_id", adapterExtraData.isbn);
            bundle.putString("categoryId", categoryId);
            bundle.putString("pkgId", pkgId);
            bundle.putBoolean("is_18X", adapterExtraData.is18X);
            bundle.putString("BookSelfType", BookLogic.BookSelfType.Local.toString());
            bundle.putString("ga_tag_category", HBApplication.getAppContext().getString(R.string.mainpage_module_read_last));
            bundle.putString("bookId", bookIdOrIsbn);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), SeriesBookInfoActivityV5.class);
            getActivity().startActivity(intent);
        } else {
            // The utm_content value ends with the opened id.
            String utmStr = "&utm_source=HamiBook&utm_medium=downloadBooklist&utm_campaign=Monthly&utm_content="+bookIdOrIsbn;
            SystemManager.getInstance().setUtmStr(utmStr);
            BookShelfLogic.getInstance().openBookOrInfo(bookIdOrIsbn, onFragmentAction, getActivity(),
                    BookLogic.BookSelfType.Local, adapterExtraData.isMultipleBook, "", "", HBApplication.getAppContext().getString(R.string.mainpage_module_read_last));
        }
    }

    private void postInHandler(Runnable runnable) {
        postInHandler(runnable, 0L);
    }

    /**
     * The runnable is appended and then read back from the end of the list, so the posted object
     * is the one just tracked.
     */
    private void postInHandler(Runnable runnable, long delayTime) {
        if (mHandler != null) {
            runnableQueue.add(runnable);

            if (delayTime > 0) {
                mHandler.postDelayed(runnableQueue.get(runnableQueue.size()-1), delayTime);

            } else {
                mHandler.post(runnableQueue.get(runnableQueue.size()-1));
            }
        }
    }

    /**
     * Callers can also pass Message codes to remove. The calls in this class pass none, so only
     * tracked runnables are removed.
     */
    private void removeHandlerCallbacks(int ...what) {
        if (runnableQueue != null && mHandler != null) {
            for (Runnable runnable : runnableQueue) {
                // A null token removes every pending post of this runnable.
                if (mHandler != null) mHandler.removeCallbacks(runnable, null);
            }

            // Cleared after removal so later cancels don't repeat it for runnables already gone.
            runnableQueue.clear();
        }

        if (what != null && what.length > 0 && mHandler != null) {
            for (int w: what) {
                if (mHandler != null) mHandler.removeMessages(w);
            }
        }
    }

    @Override
    public void removeAllCallbacks() {
        if (isLoaderExist) {
            destroyLoader(ID_LOCAL_CONTENT);
            isLoaderExist = false;
        }

        removeHandlerCallbacks();
        super.removeAllCallbacks();
    }
}
