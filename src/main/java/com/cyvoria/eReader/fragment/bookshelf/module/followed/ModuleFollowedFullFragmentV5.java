/*
 * Shows the user's followed items in a full-screen pager with one page for each entry of the
 * inherited typeList, and each page lists followed books, audio albums or articles. Each page is a
 * nested fragment that runs a cursor loader. On the executor thread it keeps only the rows that
 * match the user's stored follow tickets of its type, sorts them newest first and posts the list
 * to its adapter through mHandler. The pager adapter records each page it builds in hashMap, so
 * the arrow buttons and volume hooks can page the current list up or down. Taps open a reader, an
 * album or a single-book request, and the follow control subscribes or unsubscribes through
 * BookLogic.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.followed;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleFollowFullRecyclerViewAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.data.UserDownloadLogRequestParam;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.module.DATA_TYPE;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleBaseFragment;
import com.cyvoria.eReader.fragment.bookshelf.module.ModuleFullBaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.DividerItemDecoration;
import com.cyvoria.eReader.util.GridSpacingItemDecoration;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRefreshModuleDataEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyResumeRefreshEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioBookList;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetBookList;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts the pager. userId, packageId, ga_category and ga_action are reached through this class
 * name from the static nested pages, so they are static and shared by every instance rather than
 * read through a parent reference.
 */
public class ModuleFollowedFullFragmentV5 extends ModuleFullBaseFragment implements View.OnClickListener {

    /**
     * Arrow buttons from the root layout; findViewEx wires them to the same paging the volume
     * hooks use.
     */
    private ImageView imgScrollUp;
    private ImageView imgScrollDown;
    /**
     * Maps a pager position to the page instance createFragment last built there. A position built
     * again overwrites its entry, and a page the pager restores without calling createFragment has
     * no entry, which is why the scroll methods fall back to the fragment tag.
     */
    private HashMap<Integer,Fragment> hashMap = new HashMap<>();

    /**
     * Stores the three content flags as arguments, so they survive fragment re-creation along with
     * the rest of the arguments bundle.
     */
    public static ModuleFollowedFullFragmentV5 newInstance(boolean hasBooks, boolean hasAudios, boolean hasBlogs) {
        ModuleFollowedFullFragmentV5 fragment = new ModuleFollowedFullFragmentV5();
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasBooks", hasBooks);
        bundle.putBoolean("hasAudios", hasAudios);
        bundle.putBoolean("hasBlogs", hasBlogs);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void findViewEx() {
        // Both views must exist in fragment_module_followed, because the listeners are set without
        // a null check.
        imgScrollUp = mRootView.findViewById(R.id.imgScrollUp);
        imgScrollDown = mRootView.findViewById(R.id.imgScrollDown);
        // The lambdas capture this fragment, so a tap pages whatever page is current at the time
        // of the tap.
        imgScrollUp.setOnClickListener((View v)-> this._ScrollUp());
        imgScrollDown.setOnClickListener((View v)-> this._ScrollDown());

    }
    /**
     * Pages the current list exactly as the up arrow does.
     */
    public void onVolumeUp() {
        this._ScrollUp();
    }
    /**
     * Pages the current list exactly as the down arrow does.
     */
    public void onVolumeDown() {
        this._ScrollDown();
    }
    /**
     * Sends a page-up to the current page. Nothing happens while the pager, its adapter or its
     * pages are missing.
     */
    private void _ScrollUp() {
        if (viewPager2 != null &&
                viewPager2.getAdapter() != null &&
                viewPager2.getAdapter().getItemCount() > 0
        ) {
            // A position with no entry in hashMap, such as a page restored from saved state, is found
            // by the pager's tag; a page of another type makes the key press do nothing.
            Fragment currentFragment = hashMap.get(viewPager2.getCurrentItem());
            if (currentFragment == null)
                currentFragment = getChildFragmentManager().findFragmentByTag("f" + viewPager2.getCurrentItem());
            // Each page type has its own onScrollUp, so a new page type needs its own branch here
            // and in _ScrollDown.
            if (currentFragment instanceof FollowedBookFragment) {
                FollowedBookFragment bookFragment = (FollowedBookFragment) currentFragment;
                bookFragment.onScrollUp();
            }
            else if (currentFragment instanceof FollowedAudioFragment) {
                FollowedAudioFragment audioFragment = (FollowedAudioFragment) currentFragment;
                audioFragment.onScrollUp();
            }
            else if (currentFragment instanceof FollowedOmiaFragment) {
                FollowedOmiaFragment omiaFragment = (FollowedOmiaFragment) currentFragment;
                omiaFragment.onScrollUp();
            }
        }
    }
    /**
     * Mirror of _ScrollUp that sends a page-down. Keep the type checks of the two methods in step.
     */
    private void _ScrollDown() {
        if (viewPager2 != null &&
                viewPager2.getAdapter() != null &&
                viewPager2.getAdapter().getItemCount() > 0
        ) {
            Fragment currentFragment = hashMap.get(viewPager2.getCurrentItem());
            if (currentFragment == null)
                currentFragment = getChildFragmentManager().findFragmentByTag("f" + viewPager2.getCurrentItem());
            if (currentFragment instanceof FollowedBookFragment) {
                FollowedBookFragment bookFragment = (FollowedBookFragment) currentFragment;
                bookFragment.onScrollDown();
            }
            else if (currentFragment instanceof FollowedAudioFragment) {
                FollowedAudioFragment audioFragment = (FollowedAudioFragment) currentFragment;
                audioFragment.onScrollDown();
            }
            else if (currentFragment instanceof FollowedOmiaFragment) {
                FollowedOmiaFragment omiaFragment = (FollowedOmiaFragment) currentFragment;
                omiaFragment.onScrollDown();
            }
        }
    }

    @Override
    protected int getRootViewLayout() {
        // Root layout, which must hold imgScrollUp and imgScrollDown for findViewEx.
        return R.layout.fragment_module_followed;
    }

    @Override
    protected String getModuleName() {
        // Title of the screen, the same string the pages use as their click-event main item.
        return getString(R.string.mainpage_module_followed);
    }

    @Override
    protected FragmentStateAdapter getFragmentAdapter() {
        // Pages live in the child fragment manager and follow this fragment's lifecycle, so they
        // are saved, restored and destroyed together with it.
        FragmentManager fragmentManager = getChildFragmentManager();
        return new MyFragmentAdapter(this, fragmentManager, getLifecycle());
    }


    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent isLogin) {
        // 登入狀態變更時返回上一頁
        final FragmentActivity fragmentActivity = getActivity();
        // Runs only while attached, because a detached fragment has no activity whose back stack
        // could be popped.
        if (fragmentActivity != null) {
            fragmentActivity.getSupportFragmentManager().popBackStack();
        }
    }


    /**
     * Builds one page per typeList entry. It reads typeList and hashMap through a weak reference,
     * so the adapter alone does not keep a destroyed parent reachable.
     */
    public static class MyFragmentAdapter extends FragmentStateAdapter {
        private final WeakReference<ModuleFollowedFullFragmentV5> fragmentRef;
        public MyFragmentAdapter(@NonNull ModuleFollowedFullFragmentV5 parentFragment, @NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
            fragmentRef = new WeakReference<>(parentFragment);
        }
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if (
                fragmentRef != null &&
                fragmentRef.get() != null
            ) {
                // Return a NEW fragment instance in createFragment(int)
                if (fragmentRef.get().typeList.get(position) == DATA_TYPE.BOOK) {
                    FollowedBookFragment followedBookFragment = FollowedBookFragment.newInstance();
                    // Records the page before it is returned, so the next volume or arrow press
                    // can find it without a tag lookup.
                    fragmentRef.get().hashMap.put(position, followedBookFragment);
                    return followedBookFragment;
                }
                else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.AUDIO) {
                    FollowedAudioFragment followedAudioFragment = FollowedAudioFragment.newInstance();
                    fragmentRef.get().hashMap.put(position, followedAudioFragment);
                    return followedAudioFragment;
                }
                else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.OMIA) {
                    FollowedOmiaFragment followedOmiaFragment = FollowedOmiaFragment.newInstance();
                    fragmentRef.get().hashMap.put(position, followedOmiaFragment);
                    return followedOmiaFragment;
                }
            }
            FollowedBookFragment followedBookFragment = FollowedBookFragment.newInstance();
            fragmentRef.get().hashMap.put(position, followedBookFragment);
            return followedBookFragment;
        }
        @Override
        public int getItemCount() {
            // Reports zero pages once the parent has been collected, so the pager has nothing to
            // build.
            if (
                fragmentRef != null &&
                fragmentRef.get() != null
            ) {
                return fragmentRef.get().typeList.size();
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Page of followed books in a grid of two or three columns. Its loader is dropped 1.5 s after
     * a pause that is not followed by a resume, and it is rebuilt on the next resume.
     */
    public static class FollowedBookFragment extends ModuleBaseFragment implements
            LoaderManager.LoaderCallbacks<Cursor>,
            ModuleFollowFullRecyclerViewAdapter.ModuleFollowedBookListener {

        /**
         * Loader id used by initLoader, restartLoader, destroyLoader and the callbacks to
         * recognise this page's loader.
         */
        public static final int ID_MODULE_FOLLOWED_BOOK = 3017;

        private ModuleFollowFullRecyclerViewAdapter bookAdapter;
        private GridLayoutManager layoutManager;
        private boolean isUserScrolling = false; // 記錄使用者是否在滾動
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE; // 記錄當前的滾動狀態

        /**
         * Cleared and refilled on the executor thread by each load, then handed to the adapter
         * through mHandler.
         */
        private final ArrayList<ModuleFollowedFragmentV5.Followed> mSubscriptionBookList = new ArrayList<>();

        /**
         * Tag sent with single-book requests. onGetBookListDone uses it to tell replies for this
         * page from replies for other views.
         */
        private int randomViewIDForISBN = 0;

        /**
         * The arguments bundle is empty; everything the page needs comes from the outer class's
         * static fields.
         */
        public static FollowedBookFragment newInstance() {
            FollowedBookFragment fragment = new FollowedBookFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onResume() {
            super.onResume();
            // initLoader and restartLoader set isLoaderExist, so this reloads only after the
            // delayed teardown in onPause has destroyed the loader.
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Waits 1.5 s and destroys the loader only if the page is still added but not resumed.
            // A pause followed by a resume within that time keeps the loader and its data.
            mHandler.postDelayed(() -> {
                if (isAdded() && !isResumed() && isLoaderExist) {
                    isLoaderExist = false;
                    destroyLoader(ID_MODULE_FOLLOWED_BOOK);
                }
            }, 1500);
        }

        @Override
        protected int getFragmentLayout() {
            // Layout that must contain rvBookMain, the id returned by getRecyclerViewId.
            return R.layout.fragment_module_book_recyclerview;
        }

        @Override
        protected int getRecyclerViewId() {
            return R.id.rvBookMain;
        }

        @Override
        protected String getClickEventMainItem() {
            // Name used for click events, shared with the other two pages.
            return getString(R.string.mainpage_module_followed);
        }

        @Override
        protected void init() {
            // Gives a value from 1 to 9999: Math.random() 0.5 gives (int)(0.5 * 9999 + 1) =
            // (int)5000.5 = 5000.
            randomViewIDForISBN = (int) (Math.random() * 9999 + 1);
            // When IS_EINK_AS_PAD is set or the device is a pad, the grid has three columns,
            // otherwise two. The same test sets the step size in onScrollUp and onScrollDown.
            boolean isExpendMode = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());

            layoutManager = new GridLayoutManager(requireActivity(), isExpendMode ? 3 : 2);
            mRecyclerView.setLayoutManager(layoutManager);
            // Adapter mode 0 is used for books, against 1 for audio and 2 for articles, and this
            // page listens for book taps and follow taps.
            bookAdapter = new ModuleFollowFullRecyclerViewAdapter(getContext(), 0);
            bookAdapter.setBookListener(this);
            mRecyclerView.setAdapter(bookAdapter);

            int spanCount = isExpendMode ? 3 : 2;  // number of columns in the grid
            int spacing = SystemManager.getInstance().convertDpToPixel(0f); // spacing in pixels
            GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(spanCount, spacing, false);
            mRecyclerView.addItemDecoration(decoration);

            // Snapping after user scrolls. A drag sets isUserScrolling, and both the settling
            // phase and the return to idle jump to the first visible item.
            // RecyclerView.scrollToPosition stops any running scroll, so a fling ends there
            // instead of coasting on.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;
                    // Clearing the flag first means a later idle state that is not preceded by a
                    // drag causes no further jump.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                        isUserScrolling = false;
                        // Uses the first item that is even partly visible, so the list stays where
                        // the user's finger left it.
                        int firstCompletelyVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                        recyclerView.scrollToPosition(firstCompletelyVisibleItemPosition); // 滾動到第一個可見項目
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Runs on the settling steps after a drag, which makes the jump cut a fling
                    // short at its first step.
                    if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        int firstCompletelyVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                        recyclerView.scrollToPosition(firstCompletelyVisibleItemPosition); // 滾動到第一個可見項目
                    }
                }
            });

            // Starts the first load once the grid, adapter and listeners are in place, so
            // onLoadFinished always finds bookAdapter set.
            initLoader();
        }

        @Override
        protected void onScrollUp() {
            boolean isExpendMode = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());
            if (mRecyclerView != null &&
                    layoutManager != null &&
                    bookAdapter != null &&
                    bookAdapter.getItemCount() > 0
            ) {
                int currentFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // Steps back by one row of items and is clamped at the top. With three columns and
                // item 7 first visible, the target is max(0, 7 - 3) = 4. From item 1 it is max(0,
                // 1 - 3) = 0. An offset of 0 puts the target at the top edge.
                int targetPosition = Math.max(0, currentFirstVisiblePosition - (isExpendMode?3:2));
                layoutManager.scrollToPositionWithOffset(targetPosition, 0);
            }
        }

        @Override
        protected void onScrollDown() {
            boolean isExpendMode = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());
            if (mRecyclerView != null &&
                layoutManager != null &&
                bookAdapter != null &&
                bookAdapter.getItemCount() > 0
            ) {
                int currentFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // Steps forward by one row and is clamped to the last item. With two columns, 10
                // items and item 8 first visible, the target is min(9, 8 + 2) = 9.
                int targetPosition = Math.min(layoutManager.getItemCount() - 1, currentFirstVisiblePosition + (isExpendMode?3:2));
                layoutManager.scrollToPositionWithOffset(targetPosition, 0);
            }
        }

        @Override
        public void initLoader() {
            // Initializes loaders and passes the context to the callbacks (LoaderManager.LoaderCallbacks)
            LoaderManager.getInstance(this).initLoader(ID_MODULE_FOLLOWED_BOOK, null, this);
            // initLoader reuses a live loader with this id if one exists, so calling it again does
            // not repeat the query.
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {

                // restartLoader discards any loader with this id and runs a new query, so the list
                // reflects the current follows. When the page is not added the call is skipped,
                // which covers a delayed restart that fires after the page was removed.
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_FOLLOWED_BOOK, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            switch (id) {
                case ID_MODULE_FOLLOWED_BOOK:
                    // The user's setting is read again on every load, so a change takes effect at
                    // the next restart. It is passed along with userId, packageId and the fixed
                    // arguments "-1" and "0".
                    boolean lastLocalUnDownload = PersonalLogic.getInstance().getLastLocalUnDownload();
                    return BookShelfLogic.getInstance()
                            .getTrackBookLoader(
                                    ModuleFollowedFullFragmentV5.userId,
                                    lastLocalUnDownload,
                                    "-1",
                                    ModuleFollowedFullFragmentV5.packageId,
                                    "0"
                            );
                default:
                    // Any other id yields no loader.
                    return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
                case ID_MODULE_FOLLOWED_BOOK:
                    // Cursor parsing and the ticket query run on the executor thread; only setData
                    // goes back through mHandler.
                    executor.submit(()-> {
                        // A null or closed cursor ends the task and leaves the list and the
                        // adapter unchanged.
                        if (cursor==null || cursor.isClosed()) return;

                        // An empty cursor fails moveToFirst, which also leaves the previous list
                        // on screen.
                        if (cursor.moveToFirst()) {
                            // Each load rebuilds the list, so a book followed or unfollowed since
                            // the last load shows or goes at the next one.
                            mSubscriptionBookList.clear();
                            // Maps the ISBN of each followed book to its ticket createDate, taken
                            // from tickets of type "0". An ISBN that repeats keeps the date of the
                            // last row.
                            HashMap<String, Integer> tokenOrderTimes = new HashMap<>();
                            Cursor ticket_cursor = BookDBManager.getInst().getOrderBookByType(ModuleFollowedFullFragmentV5.userId, "0");
                            if (ticket_cursor != null &&ticket_cursor.getCount() > 0) {
                                if(ticket_cursor.moveToFirst()){
                                    int columnIndex1 = ticket_cursor.getColumnIndex("bookISBN");
                                    int columnIndex2 = ticket_cursor.getColumnIndex("createDate");

                                    do{
                                        String token = ticket_cursor.getString(columnIndex1);
                                        int orderTime = ticket_cursor.getInt(columnIndex2);
                                        tokenOrderTimes.put(token, orderTime);
                                    } while(ticket_cursor.moveToNext());
                                }
                            }
                            // The ticket cursor is closed before the loader cursor is walked,
                            // whether or not it had rows.
                            if (ticket_cursor != null) ticket_cursor.close();
                            // Walks the loader cursor from its first row and stops when every
                            // ticket has been matched or the rows run out. With no tickets the
                            // loop never runs and an empty list is posted. Removing a matched ISBN
                            // means a second row with the same ISBN is skipped.
                            while (tokenOrderTimes.size() != 0) {
                                String uniqueId = cursor.getString(cursor.getColumnIndexOrThrow("ISBNId"));
                                Integer parentOrder = tokenOrderTimes.get(uniqueId);
                                // A row whose ISBN has no ticket is not followed and is passed
                                // over.
                                if(parentOrder != null) {
                                    tokenOrderTimes.remove(uniqueId);
                                    // Every column read here must exist in the loader's cursor,
                                    // because getColumnIndexOrThrow throws for a missing name. The
                                    // ticket date goes into the item as parentOrder.
                                    String image_url = cursor.getString(cursor.getColumnIndexOrThrow("bookCoverLargeURL"));
                                    String categoryId = cursor.getString(cursor.getColumnIndexOrThrow("categoryId"));
                                    String bookId = cursor.getString(cursor.getColumnIndexOrThrow("bookId"));
                                    String format = cursor.getString(cursor.getColumnIndexOrThrow("format"));
                                    String publish_time = cursor.getString(cursor.getColumnIndexOrThrow("publishTime"));
                                    // 組合成物件
                                    ModuleFollowedFragmentV5.Followed item = new ModuleFollowedFragmentV5.Followed(0,
                                            uniqueId,
                                            image_url,
                                            categoryId,
                                            bookId,
                                            "","","","","",
                                            "1", parentOrder, format, publish_time);
                                    mSubscriptionBookList.add(item);
                                }
                                // Advancing is the only other exit from the loop, which keeps the
                                // walk within the cursor's rows.
                                if (!cursor.moveToNext()) {
                                    break;
                                }
                            }
                            // Sorts newest first. For a = 100 and b = 200 the comparator gives 200
                            // - 100 = 100, which is positive, so the item dated 200 is placed
                            // ahead.
                            Collections.sort(mSubscriptionBookList, (a, b)-> b.createDate-a.createDate);

                            // setData runs through mHandler rather than on the executor thread.
                            mHandler.post(()-> bookAdapter.setData(mSubscriptionBookList));
                        }
                    });
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Empties the grid when the loader is reset. LoaderManager does this when
            // destroyLoader removes the loader after a pause.
            if (loader.getId() == ID_MODULE_FOLLOWED_BOOK) {
                if (mRecyclerView != null && bookAdapter != null) {
                    bookAdapter.setData(new ArrayList<>());
                }
            }
        }

        @Override
        public void onClickBook(final String category, final String bookId, final AdapterExtraData extraData) {
            // Acts only when clicks are allowed and the main page is the current content fragment.
            // The lock set next is released by onGetBookListDone when the reply tagged with
            // randomViewIDForISBN arrives.
            if (allowClick() && HBApplication.getInstance().getMainActivity() != null && HBApplication.getInstance().getMainActivity().getCurrentContentFragment() instanceof MainPageFragmentV5) {
                // 先鎖定主頁面API, 待到從API回調之後,在打開再解除鎖定
                HBApplication.getInstance().getMainActivity().setMainPageAPILock();
                // 發送取得單一書籍的請求
                SyncDataLogic.getInstance().getBookListByISBNV5(ModuleFollowedFullFragmentV5.packageId, extraData.isbn, "" + randomViewIDForISBN);
                // 使用 message 延遲送出
                Message message = new Message();
                // Message 7777 reaches mHandler after 100 ms and carries the tap time, the ids and
                // the book flags taken from extraData.
                message.what = 7777;
                final Bundle bundle = new Bundle();
                bundle.putLong("time", System.currentTimeMillis());
                bundle.putString("categoryId", category);
                bundle.putString("bookId", bookId);
                bundle.putString("isbn", extraData.isbn);
                bundle.putBoolean("is18X", extraData.is18X);
                bundle.putBoolean("isMultipleBook", extraData.isMultipleBook);
                bundle.putBoolean("isGeneralBook", extraData.isGeneralBook);
                bundle.putBoolean("isSeriesBook", extraData.isSeriesBook);
                message.setData(bundle);
                mHandler.sendMessageDelayed(message, 100);
            }
        }

        @Override
        public void onFollowBook(String isbn) {
            // Experience accounts get a toast and no change. Otherwise, with a network connection,
            // a locally stored book of order type 1 has its follow toggled. Any other book, or one
            // not found, sends the user to the book store.
            if (allowClick()) {
                // 試看身份限制訊息(為未付款使用者)
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    // The toast is shown only when the host is a MainActivityV5; in every case the
                    // method returns without changing the follow.
                    final FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity instanceof MainActivityV5) {
                        final MainActivityV5 mainActivity = ((MainActivityV5) fragmentActivity);
                        mainActivity.showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }
                    return;
                }

                // Without a network connection the tap does nothing.
                if (SystemManager.checkNetWorkState(getActivity())) {
                    BookInfo book = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), isbn);
                    if (book != null && book.getOrderType() == 1) {
                        // Current follow state is looked up by the book's own ISBN and decides
                        // between unsubscribe and subscribe.
                        boolean hasOrdered = BookLogic.getInstance().checkBooOrder(book.getBook_ISBN());
                        // 構建OrderBookNotificationParam
                        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                        // Without a mission token no request is sent, and the tap has no effect.
                        if (token != null) {
                            // 構建
                            final String currentUser = SystemManager.getInstance().getCurrentUser();
                            final String parentId = book.getBookPackageId();
                            final String productTitle = book.getBook_name();

                            OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(
                                    token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(),
                                    "2", book.getBook_ISBN(), isbn, parentId, currentUser, productTitle
                            );

                            // Unsubscribes when the book is already followed and subscribes
                            // otherwise. The callback stores the returned ticket in deleteTicket
                            // or orderTicket.
                            if (hasOrdered) {
                                // 訂單退訂
                                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,
                                        false, true, book.getOrderType(),
                                        (final long deleteTicket) -> this.deleteTicket = deleteTicket);
                            } else {
                                // 訂單訂閱
                                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,
                                        false, false, book.getOrderType(),
                                        (final long orderTicket) -> this.orderTicket = orderTicket);
                            }
                        }
                    } else {
                        SystemManager.getInstance().gotoBookStore(getActivity());
                    }
                }
            }
        }

        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList requestEventGetBookList) {
            // Matches the reply to this page by its view id, compared ignoring case. Replies for
            // other views, or replies that arrive while another content fragment is current, leave
            // the lock set.
            if (requestEventGetBookList.viewId != null && requestEventGetBookList.viewId.equalsIgnoreCase("" + randomViewIDForISBN) &&
                    this.isAdded() && HBApplication.getInstance().getMainActivity() != null && HBApplication.getInstance().getMainActivity().getCurrentContentFragment() instanceof MainPageFragmentV5) {
                HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
            }
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            // Resume當前的Loader
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                mHandler.postDelayed(this::restartLoader, 2600);
            }
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            // Resume當前的Loader
            mHandler.post(this::restartLoader);
        }

    }

    /**
     * Page of followed audio albums in a grid of two or three columns. Unlike the book page, it
     * keeps its loader across pause and resume.
     */
    public static class FollowedAudioFragment extends ModuleBaseFragment implements
            LoaderManager.LoaderCallbacks<Cursor>,
            ModuleFollowFullRecyclerViewAdapter.ModuleFollowedAudioListener {

        /**
         * Loader id used by initLoader, restartLoader and the callbacks to recognise this page's
         * loader.
         */
        public static final int ID_MODULE_FOLLOWED_AUDIO = 3018;

        private ModuleFollowFullRecyclerViewAdapter audioAdapter;
        private GridLayoutManager layoutManager;
        private boolean isUserScrolling = false; // 記錄使用者是否在滾動
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE; // 記錄當前的滾動狀態

        /**
         * Cleared and refilled on the executor thread by each load, then handed to the adapter
         * through mHandler.
         */
        private final ArrayList<ModuleFollowedFragmentV5.Followed> mSubscriptionAudioBookList = new ArrayList<>();

        /**
         * Category and product of a tap whose data was not yet stored, kept until
         * onGetListDataDone opens or drops it. An empty category means no tap is waiting.
         */
        private String categoryIdSaved = "";
        private String productIdSaved = "";

        public static FollowedAudioFragment newInstance() {
            FollowedAudioFragment fragment = new FollowedAudioFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        protected int getFragmentLayout() {
            return R.layout.fragment_module_audio_recyclerview;
        }

        @Override
        protected int getRecyclerViewId() {
            return R.id.rvAudioMain;
        }

        @Override
        protected String getClickEventMainItem() {
            return getString(R.string.mainpage_module_followed);
        }

        @Override
        protected void init() {
            boolean isExpendMode = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());

            // Same column rule as the book page: three columns when IS_EINK_AS_PAD is set or the
            // device is a pad, otherwise two.
            layoutManager = new GridLayoutManager(HBApplication.getAppContext(), isExpendMode ? 3 : 2);
            mRecyclerView.setLayoutManager(layoutManager);
            // Adapter mode 1 selects audio items, and this page listens for album taps and follow
            // taps.
            audioAdapter = new ModuleFollowFullRecyclerViewAdapter(getContext(), 1);
            audioAdapter.setAudioListener(this);
            mRecyclerView.setAdapter(audioAdapter);

            int spanCount = isExpendMode ? 3 : 2;  // number of columns in the grid
            int spacing = SystemManager.getInstance().convertDpToPixel(0f); // spacing in pixels
            GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(spanCount, spacing, false);
            mRecyclerView.addItemDecoration(decoration);

            // Same drag-then-snap behaviour as the book page: the jump to the first visible item
            // stops a fling after a user drag.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                        isUserScrolling = false;
                        int firstCompletelyVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                        recyclerView.scrollToPosition(firstCompletelyVisibleItemPosition); // 滾動到第一個可見項目
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        int firstCompletelyVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                        recyclerView.scrollToPosition(firstCompletelyVisibleItemPosition); // 滾動到第一個可見項目
                    }
                }
            });


            // Starts the first load once the grid and adapter exist, so onLoadFinished always
            // finds audioAdapter set.
            initLoader();
        }

        @Override
        protected void onScrollUp() {
            boolean isExpendMode = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());
            if (mRecyclerView != null &&
                layoutManager != null &&
                audioAdapter != null &&
                audioAdapter.getItemCount() > 0
            ) {
                int currentFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // Steps back by the column count and is clamped at 0. With two columns and item 3
                // first visible, the target is max(0, 3 - 2) = 1.
                int targetPosition = Math.max(0, currentFirstVisiblePosition - (isExpendMode?3:2));
                layoutManager.scrollToPositionWithOffset(targetPosition, 0);
            }
        }
        @Override
        protected void onScrollDown() {
            boolean isExpendMode = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());
            if (mRecyclerView != null &&
                layoutManager != null &&
                audioAdapter != null &&
                audioAdapter.getItemCount() > 0
            ) {
                int currentFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // Steps forward by the column count and is clamped to the last item. With three
                // columns, 5 items and item 3 first visible, the target is min(4, 6) = 4.
                int targetPosition = Math.min(layoutManager.getItemCount() - 1, currentFirstVisiblePosition + (isExpendMode?3:2));
                layoutManager.scrollToPositionWithOffset(targetPosition, 0);
            }
        }

        @Override
        public void initLoader() {
            // Initializes loaders and passes the context to the callbacks (LoaderManager.LoaderCallbacks)
            LoaderManager.getInstance(this).initLoader(ID_MODULE_FOLLOWED_AUDIO, null, this);
            // Read by restartLoader's callers through the base class; this page never clears it
            // because it keeps its loader.
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {

                // Discards the running query and starts a new one, so newly followed albums
                // appear. The call is skipped when the page is not added.
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_FOLLOWED_AUDIO, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            switch (id) {
                case ID_MODULE_FOLLOWED_AUDIO:
                    // Lists the audio books of the current user within packageId.
                    return BookShelfLogic.getInstance()
                            .getAudioBookListLoader(SystemManager.getInstance().getCurrentUser(), ModuleFollowedFullFragmentV5.packageId);
                default:
                    return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
                case ID_MODULE_FOLLOWED_AUDIO:
                    // The same parse-on-executor and post-to-handler split as the book page. A
                    // null, closed or empty cursor leaves the list unchanged.
                    executor.submit(()-> {
                        if (cursor==null || cursor.isClosed()) return;

                        if (cursor.moveToFirst()) {
                            mSubscriptionAudioBookList.clear();
                            HashMap<String, Integer> tokenOrderTimes = new HashMap<>();
                            // Audio tickets are type "1", and this call uses the same userId that
                            // is part of the keys built below.
                            Cursor ticket_cursor = BookDBManager.getInst().getOrderBookByType(ModuleFollowedFullFragmentV5.userId, "1");
                            if (ticket_cursor != null && ticket_cursor.moveToFirst()) {
                                // Keys are built as userId + packageId + bookId to match the
                                // cursor's uniqueId2. For example "u1" + "PKG_10001" + "b9" gives
                                // "u1PKG_10001b9".
                                String packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
                                int columnIndex2 = ticket_cursor.getColumnIndex("createDate");
                                do{
                                    // Keys are added only when the last selected package id
                                    // contains "PKG_10001". For any other package the map stays
                                    // empty, the walk below is skipped and an empty list is
                                    // posted.
                                    if(packageId.contains("PKG_10001")){
                                        String uniqueId = ticket_cursor.getString(ticket_cursor.getColumnIndex("bookId"));
                                        int orderTime = ticket_cursor.getInt(columnIndex2);
                                        tokenOrderTimes.put(ModuleFollowedFullFragmentV5.userId+packageId+uniqueId, orderTime);
                                    }
                                }while (ticket_cursor.moveToNext());
                            }
                            if (ticket_cursor != null) ticket_cursor.close();
                            // Same matching walk as the book page, keyed on uniqueId2. Each key is
                            // removed once matched, so only the first row with a given key is
                            // kept.
                            while (tokenOrderTimes.size() != 0) {
                                String uniqueId2 = cursor.getString(cursor.getColumnIndexOrThrow("uniqueId2"));
                                Integer parentOrder = tokenOrderTimes.get(uniqueId2);
                                if(parentOrder != null) {
                                    tokenOrderTimes.remove(uniqueId2);

                                    // The cover, original category and product id come from the
                                    // loader's row, while the ticket date becomes parentOrder.
                                    String image_url = cursor.getString(cursor.getColumnIndexOrThrow("cover_path"));
                                    String categoryId = cursor.getString(cursor.getColumnIndexOrThrow("ori_categoryId"));
                                    String bookId = cursor.getString(cursor.getColumnIndexOrThrow("product_id"));
                                    // 組合成物件
                                    ModuleFollowedFragmentV5.Followed item = new ModuleFollowedFragmentV5.Followed(1,
                                            uniqueId2,
                                            image_url,
                                            categoryId,
                                            bookId,
                                            bookId,
                                            "","","","",
                                            "1",parentOrder, "0","");
                                    mSubscriptionAudioBookList.add(item);
                                }
                                if (!cursor.moveToNext()) {
                                    break;
                                }
                            }
                            // Sorts newest first by createDate, as on the book page.
                            Collections.sort(mSubscriptionAudioBookList, (a, b)-> b.createDate-a.createDate);
                            mHandler.post(()-> audioAdapter.setData(mSubscriptionAudioBookList));
                        }
                    });
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Empties the grid when LoaderManager resets the audio loader.
            if (loader.getId() == ID_MODULE_FOLLOWED_AUDIO) {
                if (mRecyclerView != null && audioAdapter != null) {
                    audioAdapter.setData(new ArrayList<>());
                }
            }
        }

        @Override
        public void onClickAudio(final String category, final String Pkg) {
            if (allowClick()) {
                // GA數據
                String label = getString(R.string.label_audio_info) + "_" + Pkg;
                // Logs the tap with the label text joined to the product id by an underscore,
                // under the outer class's shared ga_category and ga_action.
                HBApplication.setFirebaseLogEvent(ModuleFollowedFullFragmentV5.ga_category, ModuleFollowedFullFragmentV5.ga_action, label, null);

                //檢查是否有資料，沒有資料情況下要重新要求，有才可以顯示
                final String userId = SystemManager.getInstance().getCurrentUser();
                final ShePair pkgPair = BookShelfLogic.getInstance().getDefaultPackage();
                String packageId = pkgPair.first;

                //根據PKGId來觀察有沒有資料
                int count = SyncDataLogic.getInstance().getAudioCategoryDataCount(userId, packageId, category);
                if (count > 0) {
                    openAudioBook(category, Pkg);
                } else {
                    // 暫存categoryId,productID
                    categoryIdSaved = category;
                    productIdSaved = Pkg;
                    final ShePair pkgPair2 = BookShelfLogic.getInstance().getDefaultPackage();
                    String packageId2 = pkgPair2.first;
                    // API要求資料,category
                    SyncDataLogic.getInstance().getAudioBookListV5(category, packageId2, false);
                    Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onFollowAudio(final String uniqueId, final String productId, final String parentId, final String productTitle) {
            if (allowClick()) {

                final String userId = SystemManager.getInstance().getCurrentUser();
                // The follow key for audio is userId + parentId + productId, the same form the
                // load builds from tickets of type "1".
                final String uniqueIdNew = userId+parentId+productId;
                final String bookType = "1";
                final boolean hasOrdered = BookLogic.getInstance().checkBooOrder(bookType, uniqueIdNew);
                UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                // Without a mission token no request is sent.
                if (token != null) {
                    // 構建
                    OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(
                            token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(),
                            bookType, uniqueIdNew, productId, parentId, userId, productTitle
                    );

                    // Unsubscribes when already followed and subscribes otherwise, passing order
                    // type 0. The returned ticket is stored in deleteTicket or orderTicket.
                    if (hasOrdered) {
                        // 訂單退訂
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,
                                false, true, 0,
                                (final long deleteTicket) -> this.deleteTicket = deleteTicket);
                    } else {
                        // 訂單訂閱
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderBookNotificationParam,
                                false, false, 0,
                                (final long orderTicket) -> this.orderTicket = orderTicket);
                    }
                }
            }
        }

        private void openAudioBook(String category, String Pkg) {
            // Replaces main_full_layout in the activity's fragment manager and adds the change to
            // the back stack, so Back returns to this pager.
            final AudioAlbumFragment fragment = new AudioAlbumFragment();
            final Bundle args = new Bundle();
            args.putString("PackageId", ModuleFollowedFullFragmentV5.packageId);
            args.putString("Category", category);
            args.putString("ProductId", Pkg);
            args.putString("ga_category", ModuleFollowedFullFragmentV5.ga_category);
            fragment.setArguments(args);

            final FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_full_layout, fragment);
            ft.addToBackStack(null);
            ft.commit();
        }

        @Subscribe
        public void onGetListDataDone(RequestEventGetAudioBookList object) {
            // Any reply clears the waiting tap. Only a success for the saved category, compared
            // ignoring case, first opens the album through mHandler and then clears the fields
            // inside the same runnable. A success for another category just drops the waiting tap.
            if (object.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
                if (categoryIdSaved.equalsIgnoreCase(object.categoryIds)) {
                    mHandler.post(() -> {
                        openAudioBook(categoryIdSaved, productIdSaved);
                        categoryIdSaved = "";
                        productIdSaved = "";
                    });
                } else {
                    categoryIdSaved = "";
                    productIdSaved = "";
                }
            } else {
                categoryIdSaved = "";
                productIdSaved = "";
            }
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            // Resume當前的Loader
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                // Waits 2.6 s and reloads only while the new home is visible. The host activity
                // must be a MainActivityV5 for the cast.
                mHandler.postDelayed(this::restartLoader, 2600);
            }
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            // Resume當前的Loader
            mHandler.post(this::restartLoader);
        }

    }


    /**
     * Page of followed articles. It shows a two-column grid when IS_EINK_AS_PAD is set or the
     * device is a pad, and otherwise a single list with dividers.
     */
    public static class FollowedOmiaFragment extends ModuleBaseFragment implements
            LoaderManager.LoaderCallbacks<Cursor>,
            ModuleFollowFullRecyclerViewAdapter.ModuleFollowedOmiaListener {

        /**
         * Loader id used by initLoader, restartLoader and the callbacks to recognise this page's
         * loader.
         */
        public static final int ID_MODULE_FOLLOWED_OMIA = 3019;

        private ModuleFollowFullRecyclerViewAdapter omiaAdapter;
        /**
         * Typed as LinearLayoutManager so it can hold either the grid, since GridLayoutManager is
         * a subclass, or the plain vertical list.
         */
        private LinearLayoutManager layoutManager;
        private boolean isUserScrolling = false; // 記錄使用者是否在滾動
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE; // 記錄當前的滾動狀態

        /**
         * Cleared and refilled on the executor thread by each load, then handed to the adapter
         * through mHandler.
         */
        private final ArrayList<ModuleFollowedFragmentV5.Followed> mSubscriptionOmiaArticleList = new ArrayList<>();

        public static FollowedOmiaFragment newInstance() {
            FollowedOmiaFragment fragment = new FollowedOmiaFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onResume() {
            super.onResume();

        }

        @Override
        public void onPause() {
            super.onPause();

        }

        @Override
        protected int getFragmentLayout() {
            return R.layout.fragment_module_omia_recyclerview;
        }

        @Override
        protected int getRecyclerViewId() {
            return R.id.rvOmiaMain;
        }

        @Override
        protected String getClickEventMainItem() {
            return getString(R.string.mainpage_module_followed);
        }

        @Override
        protected void init() {
            boolean isExpendMode = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());
            if(isExpendMode){
                // The grid has two columns here, whereas the book and audio pages use three in the
                // same mode.
                layoutManager = new GridLayoutManager(HBApplication.getAppContext(),2);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModuleFollowFullRecyclerViewAdapter(getContext(), 2);
                omiaAdapter.setOmiaListener(this);
                mRecyclerView.setAdapter(omiaAdapter);
                int spanCount = 2;  // number of columns in the grid
                int spacing = SystemManager.getInstance().convertDpToPixel(0f); // spacing in pixels
                GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(spanCount, spacing, false);
                mRecyclerView.addItemDecoration(decoration);
            }
            else{
                // Phones get a one-column vertical list separated by the
                // module_vertical_list_divider drawable.
                layoutManager = new LinearLayoutManager(getContext());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModuleFollowFullRecyclerViewAdapter(getContext(), 2);
                omiaAdapter.setOmiaListener(this);
                mRecyclerView.setAdapter(omiaAdapter);
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                        LinearLayoutManager.VERTICAL, getResources().getDrawable(R.drawable.module_vertical_list_divider)));
            }
            // Same drag-then-snap behaviour as the other pages. findFirstVisibleItemPosition works
            // for both layout managers.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                        isUserScrolling = false;
                        int firstCompletelyVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                        recyclerView.scrollToPosition(firstCompletelyVisibleItemPosition); // 滾動到第一個可見項目
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    }
                }
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        int firstCompletelyVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                        recyclerView.scrollToPosition(firstCompletelyVisibleItemPosition); // 滾動到第一個可見項目
                    }
                }
            });
            // Starts the first load once the layout and adapter exist, so onLoadFinished always
            // finds omiaAdapter set.
            initLoader();
        }

        @Override
        protected void onScrollUp() {
            boolean isExpendMode = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());
            if (mRecyclerView != null &&
                layoutManager != null &&
                omiaAdapter != null &&
                omiaAdapter.getItemCount() > 0
            ) {
                int currentFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // Steps back by 3 items in expand mode, where this grid has 2 columns, and by 2
                // items in the one-column list. For example, the list with item 5 first visible
                // gives max(0, 5 - 2) = 3.
                int targetPosition = Math.max(0, currentFirstVisiblePosition - (isExpendMode?3:2));
                layoutManager.scrollToPositionWithOffset(targetPosition, 0);
            }
        }
        @Override
        protected void onScrollDown() {
            boolean isExpendMode = (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad());
            if (mRecyclerView != null &&
                layoutManager != null &&
                omiaAdapter != null &&
                omiaAdapter.getItemCount() > 0
            ) {
                int currentFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // Steps forward by the same amounts, clamped to the last item. For example, the
                // list with 4 items and item 3 first visible gives min(3, 5) = 3.
                int targetPosition = Math.min(layoutManager.getItemCount() - 1, currentFirstVisiblePosition + (isExpendMode?3:2));
                layoutManager.scrollToPositionWithOffset(targetPosition, 0);
            }
        }
        @Override
        public void initLoader() {
            // Initializes loaders and passes the context to the callbacks (LoaderManager.LoaderCallbacks)
            LoaderManager.getInstance(this).initLoader(ID_MODULE_FOLLOWED_OMIA, null, this);
            // Set so callers can tell a loader is running; this page never destroys its loader
            // itself.
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {

                // Discards the running query and starts a new one. The call is skipped when the
                // page is not added.
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_FOLLOWED_OMIA, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            switch (id) {
                case ID_MODULE_FOLLOWED_OMIA:
                    return BookShelfLogic.getInstance()
                            .getOMIAEventArticleByLoader(SystemManager.getInstance().getCurrentUser(), "omia01", true);
                default:
                    return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Read on the calling thread before the task starts; its first value becomes each
            // item's category id.
            ShePair shePair = BookShelfLogic.getInstance().getDefaultPackage();
            switch (loader.getId()) {
                case ID_MODULE_FOLLOWED_OMIA:
                    executor.submit(()-> {
                        // A null, closed or empty cursor ends the task and leaves the list and the
                        // adapter unchanged.
                        if (cursor ==null || cursor.isClosed()) return;

                        if (cursor.moveToFirst()) {
                            mSubscriptionOmiaArticleList.clear();
                            HashMap<String, Integer> tokenOrderTimes = new HashMap<>();
                            // Article tickets are type "2" and keyed by their uniqueId column.
                            // Keys are added only while the last selected package contains
                            // "PKG_10001", so any other package yields an empty list.
                            Cursor ticket_cursor = BookDBManager.getInst().getOrderBookByType(ModuleFollowedFullFragmentV5.userId, "2");
                            if (ticket_cursor != null && ticket_cursor.moveToFirst()) {
                                int columnIndex = ticket_cursor.getColumnIndex("createDate");
                                String packageId = UserPreferencesManager.getInstance().getUserLastSelectedPkg().first;
                                do{
                                    if(packageId.contains("PKG_10001")){
                                        String uniqueId = ticket_cursor.getString(ticket_cursor.getColumnIndex("uniqueId"));
                                        int orderTime = ticket_cursor.getInt(columnIndex);
                                        tokenOrderTimes.put(uniqueId, orderTime);
                                    }
                                }while (ticket_cursor.moveToNext());
                            }
                            if (ticket_cursor != null) ticket_cursor.close();
                            // Same matching walk as the other pages, using the cursor's uniqueId
                            // column. A matched key is removed, so a second row with the same key
                            // is skipped.
                            while (tokenOrderTimes.size() != 0) {
                                String uniqueId = cursor.getString(cursor.getColumnIndexOrThrow("uniqueId"));
                                Integer parentOrder = tokenOrderTimes.get(uniqueId);
                                if(parentOrder != null) {
                                    tokenOrderTimes.remove(uniqueId);
                                    // Article fields come from the loader's row, the category from
                                    // the default package, and parentOrder from the ticket date.
                                    String image_url = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
                                    String bookId = cursor.getString(cursor.getColumnIndexOrThrow("book_id"));
                                    String articleId = cursor.getString(cursor.getColumnIndexOrThrow("article_id"));
                                    String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                                    String projectTitle = cursor.getString(cursor.getColumnIndexOrThrow("project_and_article_title"));
                                    String authorTitle = cursor.getString(cursor.getColumnIndexOrThrow("author_name_and_title"));
                                    // 組合成物件
                                    ModuleFollowedFragmentV5.Followed item = new ModuleFollowedFragmentV5.Followed(2,
                                            uniqueId,
                                            image_url,
                                            shePair.first,
                                            bookId,
                                            bookId,
                                            articleId,
                                            url,
                                            projectTitle,
                                            authorTitle,
                                            "1",parentOrder, "0","");
                                    mSubscriptionOmiaArticleList.add(item);
                                }
                                if (!cursor.moveToNext()) {
                                    break;
                                }
                            }
                            // Sorts newest first by createDate, as on the other pages.
                            Collections.sort(mSubscriptionOmiaArticleList, (a, b)-> b.createDate-a.createDate);
                            mHandler.post(()-> omiaAdapter.setData(mSubscriptionOmiaArticleList));
                        }
                    });
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_FOLLOWED_OMIA) {
                // Empties the list when LoaderManager resets the article loader.
                if (mRecyclerView != null && omiaAdapter != null) {
                    omiaAdapter.setData(new ArrayList<>());
                }
            }
        }

        @Override
        public void onClickOMIA(String categoryId, String bookId, String isbn) {
            if (allowClick()) {
                // 如果是家庭方案,檢查是否可以使用
                final String userId = SystemManager.getInstance().getCurrentUser();
                if (UserPreferencesManager.getInstance().getIsFamily(userId) &&
                        !PersonalLogic.getInstance().checkFamilyAvailable(getContext())
                ) {
                    return;
                }
                openReader(categoryId, isbn, bookId, BlogArticleFragment.ArticleIntent.OMIA);
                if (isbn != null && isbn.length() > 0) {
                    BookInfo book = BookLogic.getInstance().getBookInfo(ModuleFollowedFullFragmentV5.userId, isbn);
                    if (book != null) {
                        sendUserDownloadLog(isbn, book.getBookPackageId(), true);
                    } else if (book == null) {
                        sendUserDownloadLog(isbn, null, true);
                    } else {
                        HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                        List<String> isbnList = new ArrayList<>();
                        isbnList.add(isbn);
                        SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", isbnList);
                    }
                }
            }
        }

        @Override
        public void onFollowOMIA(String articleId, String bookId) {
            // The follow key for an article is bookId + articleId; for example "b1" + "a7" gives
            // "b1a7". The default package is sent as parent and the title is empty.
            if (allowClick()) {
                final String type = "2";
                final String uniqueId = bookId + articleId;

                final boolean hasOrdered = BookLogic.getInstance().checkBooOrder(type, uniqueId);
                final UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                // Without a mission token no request is sent.
                if (token != null) {
                    final String userId = SystemManager.getInstance().getCurrentUser();
                    final ShePair pair = BookShelfLogic.getInstance().getDefaultPackage();
                    final String parentId = pair.first;
                    final String productId = bookId;
                    final String productTitle = "";
                    // 構建OrderBookNotificationParam
                    OrderBookNotificationParam orderBookNotificationParam = new OrderBookNotificationParam(
                            token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(),
                            type, uniqueId, productId, parentId, userId, productTitle
                    );

                    // Unsubscribes when already followed and subscribes otherwise, passing order
                    // type 0. The returned ticket is stored in deleteTicket or orderTicket.
                    if (hasOrdered) {
                        // 訂單退訂
                        BookLogic.getInstance().buyOrJoinOrSubscribe(
                                getActivity(), orderBookNotificationParam, false, true, 0, (final long deleteTicket) -> this.deleteTicket = deleteTicket);
                    } else {
                        // 訂單訂閱
                        BookLogic.getInstance().buyOrJoinOrSubscribe(
                                getActivity(), orderBookNotificationParam, false, false, 0, (final long orderTicket) -> this.orderTicket = orderTicket);
                    }
                }
            }
        }

        private void openReader(String category, String pkg, final String isbn, final BlogArticleFragment.ArticleIntent articleIntent) {
            // Logged-out users get the login dialog instead of the reader. A running audio player
            // is paused through the event bus before the article opens.
            if (PersonalLogic.getInstance().isLogin()) {
                if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null &&
                        MainActivityV5.getPlayerManager().isRunning()) {
                    BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
                }
                // The shared ga_category from the outer class is passed on with the reader
                // request.
                SyncDataLogic.getInstance().openBlogReader(getActivity(), category, pkg, isbn, true, articleIntent, ModuleFollowedFullFragmentV5.ga_category);
            } else {
                BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
            }
        }

        /**
         * Builds and sends one download log. builderPkg holds "&pkgid=" followed by the product's
         * non-empty package ids, separated by commas, or stays empty when the database has none. A
         * non-empty packageId argument replaces all of this with "&pkgid=" and that id alone.
         */
        private void sendUserDownloadLog(String productId, String packageId, boolean isAutoDownload) {
            final String userId = SystemManager.getInstance().getCurrentUser();
            final String sessionId = UserPreferencesManager.getInstance().getSessionId();
            StringBuilder builderPkg = new StringBuilder();

            Cursor bookAllPackageId = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, productId);
            if (bookAllPackageId != null) {
                if (bookAllPackageId.getCount() > 0) {
                    builderPkg.append("&pkgid=");
                    bookAllPackageId.moveToFirst();
                    for (int i = 0; i < bookAllPackageId.getCount(); i++) {
                        final String packageId_ = bookAllPackageId.getString(bookAllPackageId.getColumnIndex("packageId"));
                        if (packageId_ != null && !"".equals(packageId_)) {
                            // The comma goes in only after an id already follows the prefix. For
                            // example, rows P1, an empty id and P2 give "&pkgid=P1,P2".
                            if (builderPkg.length() > "&pkgid=".length()) {
                                builderPkg.append(",");
                            }
                            builderPkg.append(packageId_);
                        }
                        bookAllPackageId.moveToNext();
                    }
                }
                // The cursor is closed whether or not it had rows.
                bookAllPackageId.close();
            }

            if (packageId != null && packageId.length() > 0) {
                builderPkg = new StringBuilder();
                builderPkg.append("&pkgid=").append(packageId);
            }

            // builderPlan holds "&rent=" followed by the user's package ids; for example P1 and P2
            // give "&rent=P1,P2". No rows, or no cursor, give "&rent=free".
            StringBuilder builderPlan = new StringBuilder();
            Cursor user_basicinfo = BookDBManager.getInst().getUserAllPackageOnId(userId);
            if (user_basicinfo != null) {
                if (user_basicinfo.getCount() > 0) {
                    builderPlan.append("&rent=");
                    user_basicinfo.moveToFirst();
                    for (int i = 0; i < user_basicinfo.getCount(); i++) {
                        final String packageId_ = user_basicinfo.getString(user_basicinfo.getColumnIndex("packageId"));
                        if (packageId_ != null && !"".equals(packageId_)) {
                            // The comma is left off only after the cursor's last row.
                            if (i == user_basicinfo.getCount() - 1) {
                                builderPlan.append(packageId_);
                            } else {
                                builderPlan.append(packageId_).append(",");
                            }
                        }
                        user_basicinfo.moveToNext();
                    }
                } else {
                    builderPlan.append("&rent=free");
                }
                user_basicinfo.close();
            } else {
                builderPlan.append("&rent=free");
            }

            // isAutoDownload true gives type 3 and false gives 1; this page always passes true.
            int type = 1;
            if (isAutoDownload) {
                type = 3;
            }

            // 紀錄文章分類
            String book_category = "";
            // The book's category is sent when the book is stored locally, and an empty string
            // otherwise.
            BookInfo book = BookLogic.getInstance().getBookInfo(userId, productId);
            if (book != null) {
                book_category = book.getBook_category();
            }

            UserDownloadLogRequestParam userDownloadLogRequestParam = new UserDownloadLogRequestParam(userId, productId, sessionId,
                    builderPkg.toString(), builderPlan.toString(), type, book_category);
            // The log goes out as a single request carrying the strings built above.
            SyncDataLogic.getInstance().sendUserDownloadLogV5(userDownloadLogRequestParam);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            // Resume當前的Loader
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                // Waits 2.6 s and reloads only while the new home is visible. The host activity
                // must be a MainActivityV5 for the cast.
                mHandler.postDelayed(this::restartLoader, 2600);
            }
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            // Resume當前的Loader
            mHandler.post(this::restartLoader);
        }

    }
}
