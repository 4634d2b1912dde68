/*
 * Shows the full-screen popular ranking as a ViewPager2 whose pages list ranked books, audio
 * albums or OMIA items. Each page type is a nested fragment that loads a cursor from
 * BookShelfLogic.getPopularLoader, using content code "0", "1" or "2", and binds it to a
 * ModulePopularFullCursorAdapter with ranking numbers shown. The outer fragment's adapter builds
 * one page per typeList entry and records it by position, so the arrow buttons and volume keys can
 * be forwarded to the current page, which then moves one grid row or two items. Each page creates
 * its loader in init, drops it on pause, and restarts it on resume or on refresh bus events.
 * Clicks open readers, audio albums or book details, and follow buttons toggle subscriptions
 * through BookLogic using the user's mission auth token.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.popular;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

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
import com.cyvoria.eReader.adapter.module.ModulePopularFullCursorAdapter;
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
import com.cyvoria.eReader.manager.BookLogManager;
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
import java.util.HashMap;
import java.util.List;

/**
 * The static ga_* fields are shared by every instance and are read by the nested page fragments.
 * ga_label is the only one this class writes, in PopularAudioFragment.onClickAudio.
 */
public class ModulePopularFullFragmentV5 extends ModuleFullBaseFragment implements View.OnClickListener {
    private static String ga_action = "";
    private static String ga_category = "";
    private static String ga_label = "";
    private ImageView imgScrollDown;
    private ImageView imgScrollUp;
    /**
     * Maps a pager position to the page fragment that createFragment last built there. An entry is
     * overwritten when the adapter recreates that position, and entries are never removed here.
     */
    private HashMap<Integer, Fragment> hashMap = new HashMap<Integer, Fragment>();

    /**
     * Holds the outer fragment through a weak reference so that the adapter, which ViewPager2
     * keeps, does not pin a destroyed outer fragment. Every call reads typeList through that
     * reference.
     */
    public static class MyFragmentAdapter extends FragmentStateAdapter {
        private final WeakReference<ModulePopularFullFragmentV5> fragmentRef;

        public MyFragmentAdapter(ModulePopularFullFragmentV5 fragmentV5, FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
            fragmentRef = new WeakReference<ModulePopularFullFragmentV5>(fragmentV5);
        }

        @Override
        public Fragment createFragment(int position) {
            // typeList chooses the page type for each position. For example, [BOOK, OMIA] gives a
            // book page at 0 and an OMIA page at 1. Each page built here is stored in hashMap so
            // getCurrentPageFragment can find it.
            if (fragmentRef != null && fragmentRef.get() != null) {
                if (fragmentRef.get().typeList.get(position) == DATA_TYPE.BOOK) {
                    PopularBookFragment fragment = PopularBookFragment.newInstance();
                    fragmentRef.get().hashMap.put(position, fragment);
                    return fragment;
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.AUDIO) {
                    PopularAudioFragment fragment = PopularAudioFragment.newInstance();
                    fragmentRef.get().hashMap.put(position, fragment);
                    return fragment;
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.OMIA) {
                    PopularOmiaFragment fragment = PopularOmiaFragment.newInstance();
                    fragmentRef.get().hashMap.put(position, fragment);
                    return fragment;
                }
            }

            // Any type other than the three above yields a book page, which is also recorded by
            // position.
            PopularBookFragment fragment = PopularBookFragment.newInstance();
            fragmentRef.get().hashMap.put(position, fragment);
            return fragment;
        }

        @Override
        public int getItemCount() {
            // Returns 0 once the outer fragment has been collected, so the pager then shows no
            // pages.
            if (fragmentRef != null && fragmentRef.get() != null) {
                return fragmentRef.get().typeList.size();
            }
            return 0;
        }
    }

    /**
     * The three flags go into the arguments bundle. The third flag is stored under the key
     * hasBlogs, so anything reading the bundle must use that key for OMIA content.
     */
    public static ModulePopularFullFragmentV5 newInstance(boolean hasBooks, boolean hasAudios, boolean hasOmias) {
        ModulePopularFullFragmentV5 fragment = new ModulePopularFullFragmentV5();
        Bundle args = new Bundle();
        args.putBoolean("hasBooks", hasBooks);
        args.putBoolean("hasAudios", hasAudios);
        args.putBoolean("hasBlogs", hasOmias);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The up and down arrows and the two volume methods below all go through _ScrollUp and
     * _ScrollDown, so all four inputs move the current page by the same step.
     */
    @Override
    protected void findViewEx() {
        imgScrollUp = mRootView.findViewById(R.id.imgScrollUp);
        imgScrollDown = mRootView.findViewById(R.id.imgScrollDown);

        imgScrollUp.setOnClickListener(view -> {
            _ScrollUp();
        });

        imgScrollDown.setOnClickListener(view -> {
            _ScrollDown();
        });
    }

    /**
     * Volume up and volume down use the same step as the on-screen arrows.
     */
    public void onVolumeUp() {
        _ScrollUp();
    }

    public void onVolumeDown() {
        _ScrollDown();
    }

    /**
     * The call is forwarded only when the pager has pages and a fragment is found for the
     * current index, either recorded by createFragment or restored by the child fragment manager.
     */
    private void _ScrollUp() {
        if (viewPager2 != null) {
            if (viewPager2.getAdapter() != null && viewPager2.getAdapter().getItemCount() > 0) {
                // The current item maps to the page last created there, or to the page restored
                // from saved state.
                Fragment f = getCurrentPageFragment();
                if (f != null) {
                    if (f instanceof PopularBookFragment) {
                        ((PopularBookFragment) f).onScrollUp();
                    } else if (f instanceof PopularAudioFragment) {
                        ((PopularAudioFragment) f).onScrollUp();
                    } else if (f instanceof PopularOmiaFragment) {
                        ((PopularOmiaFragment) f).onScrollUp();
                    }
                }
            }
        }
    }

    /**
     * Uses the same guards as _ScrollUp, then forwards onScrollDown to whichever of the three page
     * types is current.
     */
    private void _ScrollDown() {
        if (viewPager2 != null) {
            if (viewPager2.getAdapter() != null && viewPager2.getAdapter().getItemCount() > 0) {
                Fragment f = getCurrentPageFragment();
                if (f != null) {
                    if (f instanceof PopularBookFragment) {
                        ((PopularBookFragment) f).onScrollDown();
                    } else if (f instanceof PopularAudioFragment) {
                        ((PopularAudioFragment) f).onScrollDown();
                    } else if (f instanceof PopularOmiaFragment) {
                        ((PopularOmiaFragment) f).onScrollDown();
                    }
                }
            }
        }
    }

    /**
     * Assumes viewPager2 and its adapter are non-null, which both callers check first.
     * FragmentStateAdapter tags each page as "f" plus its item id, and the default item id equals
     * the position.
     */
    private Fragment getCurrentPageFragment() {
        int position = viewPager2.getCurrentItem();
        Fragment f = hashMap.get(position);
        if (f == null) {
            // Pages restored from saved state do not pass through createFragment.
            f = getChildFragmentManager().findFragmentByTag("f" + viewPager2.getAdapter().getItemId(position));
        }
        return f;
    }

    @Override
    protected int getRootViewLayout() {
        return R.layout.fragment_module_popular;
    }

    @Override
    protected String getModuleName() {
        return getString(R.string.mainpage_module_charts);
    }

    /**
     * Pages are created as children of this fragment and follow its lifecycle, so they are saved
     * and restored together with it.
     */
    @Override
    protected FragmentStateAdapter getFragmentAdapter() {
        return new MyFragmentAdapter(this, getChildFragmentManager(), getLifecycle());
    }

    /**
     * On any login status change, the top entry of the activity's back stack is popped. Nothing
     * happens if the fragment is no longer attached.
     */
    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Book page: a ranked grid of two or three columns, fed by the popular loader with content
     * code "0".
     */
    public static class PopularBookFragment extends ModuleBaseFragment
            implements LoaderManager.LoaderCallbacks<Cursor>, ModulePopularFullCursorAdapter.ModulePopularBookListener {
        private static final String TAG = PopularBookFragment.class.getSimpleName();

        public static final int ID_MODULE_POPULAR_BOOK = 7654;
        /**
         * Tags this instance's ISBN request so that onGetBookListDone reacts only to its own
         * response. It is set once in init.
         */
        private int randomViewIDForISBN = 0;
        private GridLayoutManager layoutManager;
        private ModulePopularFullCursorAdapter bookAdapter;
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;
        private boolean isUserScrolling = false;

        public static PopularBookFragment newInstance() {
            PopularBookFragment fragment = new PopularBookFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected int getFragmentLayout() {
            return R.layout.fragment_module_book_recyclerview;
        }

        @Override
        protected int getRecyclerViewId() {
            return R.id.rvBookMain;
        }

        @Override
        protected String getClickEventMainItem() {
            return getString(R.string.mainpage_module_charts);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void init() {
            // Math.random() lies in [0,1), so the value before the cast lies in [1,10000) and the
            // cast gives 1 to 9999. For example, 0.5 gives 5000.5, which becomes 5000.
            this.randomViewIDForISBN = (int) ((Math.random() * 9999) + 1);

            // Pads, and e-ink devices treated as pads, get three columns; other devices get two.
            // The scroll methods repeat the same test, so their step always equals one row.
            boolean veryBigScreen = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

            layoutManager = new GridLayoutManager(HBApplication.getAppContext(), veryBigScreen ? 3 : 2);
            mRecyclerView.setLayoutManager(layoutManager);
            // The book listener slot of the shared adapter gets this fragment, and the audio and
            // OMIA slots stay null. The cursor starts as null until the loader delivers one.
            bookAdapter = new ModulePopularFullCursorAdapter(getContext(), null, this, null, null, DATA_TYPE.BOOK);
            mRecyclerView.setAdapter(bookAdapter);
            bookAdapter.showRanking(true);

            int spanCount = veryBigScreen ? 3 : 2;
            int spacing = SystemManager.getInstance().convertDpToPixel(0.f);
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));

            // Snaps the list so a whole item sits at the top after the user scrolls. Dragging sets
            // isUserScrolling. During the fling that follows, each onScrolled calls
            // scrollToPosition, which stops the fling. Reaching idle after a drag snaps once more
            // and clears the flag. Programmatic scrolls never pass through the dragging state, so
            // the arrow and volume steps are not snapped.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                        isUserScrolling = false;
                        // 靜止後，把整個畫面置正完整的Item
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        // 狂滾時，把整個畫面置正完整的Item
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    }
                }
            });

            // The loader is first created here. onPause may destroy it, and onResume then
            // recreates it through restartLoader.
            initLoader();
        }

        @Override
        protected void onScrollUp() {
            boolean veryBigScreen = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
            if (mRecyclerView != null && layoutManager != null) {
                // Skipped while the adapter has no rows, for example before the first cursor
                // arrives.
                if (bookAdapter != null && bookAdapter.getItemCount() > 0) {
                    int first = layoutManager.findFirstVisibleItemPosition();
                    // Moves back one row, with 0 as the floor. With two columns and first visible
                    // item 7, the target is 5. From item 1 the target is max(0, -1) = 0. Offset 0
                    // puts the target item at the top edge.
                    int posTo = Math.max(0, first - (veryBigScreen ? 3 : 2));
                    layoutManager.scrollToPositionWithOffset(posTo, 0);
                }
            }
        }

        @Override
        protected void onScrollDown() {
            boolean veryBigScreen = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
            if (mRecyclerView != null && layoutManager != null) {
                if (bookAdapter != null && bookAdapter.getItemCount() > 0) {
                    int first = layoutManager.findFirstVisibleItemPosition();
                    // Moves forward one row, capped at the last item. With three columns, 10 items
                    // and first visible item 8, min(9, 11) gives 9.
                    int posTo = Math.min(layoutManager.getItemCount() - 1, first + (veryBigScreen ? 3 : 2));
                    layoutManager.scrollToPositionWithOffset(posTo, 0);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // isLoaderExist is false after onPause has destroyed the loader, so returning to the
            // page queries the database again. A loader that is still alive is left as it is.
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // The flag is cleared before the loader is destroyed, so the next onResume restarts
            // it.
            if (isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_MODULE_POPULAR_BOOK);
            }
        }

        @Override
        public void initLoader() {
            // initLoader reuses an existing loader with this id and its last result. restartLoader
            // below always discards that loader and queries again, which is what the refresh
            // events rely on.
            LoaderManager.getInstance(this).initLoader(ID_MODULE_POPULAR_BOOK, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            // Calls posted from bus events or the handler can arrive after the fragment is
            // detached. In that case the restart is skipped and the flag is left unchanged.
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_POPULAR_BOOK, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> cursorLoader = null;

            // The book page passes "0". The audio and OMIA pages pass "1" and "2" to the same
            // factory, each with the outer class's static userId and packageId.
            if (id == ID_MODULE_POPULAR_BOOK) {
                cursorLoader = BookShelfLogic.getInstance().getPopularLoader(ModulePopularFullFragmentV5.userId, ModulePopularFullFragmentV5.packageId, "0");
            }

            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_POPULAR_BOOK) {
                // An empty result is swapped in too, as the loader closes the previous cursor.
                if (mRecyclerView != null && bookAdapter != null) {
                    // A non-empty cursor is moved to its first row before the adapter receives it.
                    if (data != null && data.getCount() > 0)
                        data.moveToFirst();
                    bookAdapter.swapCursor(data);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference to the cursor the loader is releasing, which leaves
            // the list empty.
            if (loader.getId() == ID_MODULE_POPULAR_BOOK) {
                if (mRecyclerView != null && bookAdapter != null) {
                    bookAdapter.swapCursor(null);
                }
            }
        }

        @Override
        public void onClickBook(String categoryId, String bookId, AdapterExtraData extraData) {
            // Acts only while the main page is the current content fragment. The main page API
            // stays locked until onGetBookListDone sees the response tagged with
            // randomViewIDForISBN. The book's ids and flags, plus the click time in milliseconds,
            // are sent to mHandler as message 7777 after 100 ms.
            if (allowClick()) {
                if (HBApplication.getInstance().getMainActivity() != null && HBApplication.getInstance().getMainActivity().getCurrentContentFragment() instanceof MainPageFragmentV5) {
                    HBApplication.getInstance().getMainActivity().setMainPageAPILock();
                    SyncDataLogic.getInstance().getBookListByISBNV5(ModulePopularFullFragmentV5.packageId, extraData.isbn, randomViewIDForISBN + "");
                    Message message = new Message();
                    message.what = 7777;
                    Bundle bundle = new Bundle();
                    bundle.putLong("time", System.currentTimeMillis());
                    bundle.putString("categoryId", categoryId);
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
        }

        @Override
        public void onFollowBook(String bookId) {
            if (allowClick()) {
                // Logged-in experience accounts cannot follow books: they get a toast and the
                // method returns.
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    if (getActivity() instanceof MainActivityV5) {
                        ((MainActivityV5) getActivity()).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }
                    return;
                }
                // Without network nothing happens. Only books with order type 1 are toggled here.
                // Any other book, or a book missing from local data, sends the user to the book
                // store instead.
                if (SystemManager.checkNetWorkState(getActivity())) {
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                    if (bookInfo != null && (bookInfo.getOrderType() == 1)){
                        // isOrdered sets the direction. A book already followed is unfollowed, the
                        // fourth boolean is true and the ticket goes to deleteTicket. Otherwise
                        // the book is followed and the ticket goes to orderTicket. The log event
                        // is written whether or not a token exists.
                        boolean isOrdered = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                        BookLogManager.getInstance().saveLogNewHomeFollowEvent("熱門排行", isOrdered ? "remove_follow_book" : "add_follow_book", bookId);

                        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                        // No follow request is sent when there is no mission auth token for the
                        // current user.
                        if (token != null) {
                            String currentUser = SystemManager.getInstance().getCurrentUser();
                            OrderBookNotificationParam notificationParam = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), "0", bookInfo.getBook_ISBN(), bookId, bookInfo.getBookPackageId(), currentUser, bookInfo.getBook_name());
                            if (isOrdered) {
                                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, true, bookInfo.getOrderType(), ticket -> deleteTicket = ticket);
                            } else {
                                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), notificationParam, false, false, bookInfo.getOrderType(), ticket -> orderTicket = ticket);
                            }
                        }
                    } else {
                        SystemManager.getInstance().gotoBookStore(getActivity());
                    }
                }
            }
        }

        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList event) {
            // Matching on view id ignores responses to other fragments' requests. The lock is
            // released only if the main page is still the current content fragment.
            if (event.viewId != null && event.viewId.equalsIgnoreCase(this.randomViewIDForISBN + "") && isAdded() && HBApplication.getInstance().getMainActivity() != null) {
                if (HBApplication.getInstance().getMainActivity().getCurrentContentFragment() instanceof MainPageFragmentV5) {
                    HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
                }
            }
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent e) {
            // The activity is cast to MainActivityV5. The reload runs 2600 ms later and only when
            // the new home is visible; otherwise the event is ignored.
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                mHandler.postDelayed(() -> {
                    restartLoader();
                }, 2600);
            }
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent e) {
            // Posted to the handler so the restart runs after the current bus dispatch, with no
            // delay.
            mHandler.post(() -> {
                restartLoader();
            });
        }
    }

    /**
     * Audio page: the same grid, loader and scroll logic as the book page, using content code "1"
     * and loader id 7653.
     */
    public static class PopularAudioFragment extends ModuleBaseFragment
            implements LoaderManager.LoaderCallbacks<Cursor>, ModulePopularFullCursorAdapter.ModulePopularAudioListener {
        private static final String TAG = PopularAudioFragment.class.getSimpleName();

        public static final int ID_MODULE_POPULAR_AUDIO = 7653;
        private GridLayoutManager layoutManager;
        private ModulePopularFullCursorAdapter audioAdapter;
        /**
         * These two fields hold the album that was clicked while its category list is being
         * fetched. onGetListDataDone opens that album and then clears both fields.
         */
        private String categoryIdSaved = "";
        private String productIdSaved = "";
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;
        private boolean isUserScrolling = false;

        public static PopularAudioFragment newInstance() {
            PopularAudioFragment fragment = new PopularAudioFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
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
            return getString(R.string.mainpage_module_charts);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void init() {
            boolean veryBigScreen = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

            layoutManager = new GridLayoutManager(HBApplication.getAppContext(), veryBigScreen ? 3 : 2);
            mRecyclerView.setLayoutManager(layoutManager);
            // The audio listener slot gets this fragment, and the book and OMIA slots stay null.
            audioAdapter = new ModulePopularFullCursorAdapter(getContext(), null, null, this, null, DATA_TYPE.AUDIO);
            mRecyclerView.setAdapter(audioAdapter);
            audioAdapter.showRanking(true);

            int spanCount = veryBigScreen ? 3 : 2;
            int spacing = SystemManager.getInstance().convertDpToPixel(0.f);
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                        isUserScrolling = false;
                        // 靜止後，把整個畫面置正完整的Item
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        // 狂滾時，把整個畫面置正完整的Item
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    }
                }
            });

            initLoader();
        }

        @Override
        protected void onScrollUp() {
            boolean veryBigScreen = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
            if (mRecyclerView != null && layoutManager != null) {
                if (audioAdapter != null && audioAdapter.getItemCount() > 0) {
                    int first = layoutManager.findFirstVisibleItemPosition();
                    // Uses the same row step as the book grid: back one row, with 0 as the floor.
                    int posTo = Math.max(0, first - (veryBigScreen ? 3 : 2));
                    layoutManager.scrollToPositionWithOffset(posTo, 0);
                }
            }
        }

        @Override
        protected void onScrollDown() {
            boolean veryBigScreen = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
            if (mRecyclerView != null && layoutManager != null) {
                if (audioAdapter != null && audioAdapter.getItemCount() > 0) {
                    int first = layoutManager.findFirstVisibleItemPosition();
                    // Moves forward one row, capped at the last item, exactly as on the book page.
                    int posTo = Math.min(layoutManager.getItemCount() - 1, first + (veryBigScreen ? 3 : 2));
                    layoutManager.scrollToPositionWithOffset(posTo, 0);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Destroys the loader immediately on pause, like the book page. The OMIA page defers
            // this instead.
            if (isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_MODULE_POPULAR_AUDIO);
            }
        }

        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_POPULAR_AUDIO, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_POPULAR_AUDIO, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> cursorLoader = null;

            if (id == ID_MODULE_POPULAR_AUDIO) {
                // Content code "1" selects this page's data from the shared popular loader.
                cursorLoader = BookShelfLogic.getInstance().getPopularLoader(ModulePopularFullFragmentV5.userId, ModulePopularFullFragmentV5.packageId, "1");
            }

            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_POPULAR_AUDIO) {
                if (mRecyclerView != null && audioAdapter != null) {
                    if (data != null && data.getCount() > 0)
                        data.moveToFirst();
                    audioAdapter.swapCursor(data);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_POPULAR_AUDIO) {
                if (mRecyclerView != null && audioAdapter != null) {
                    audioAdapter.swapCursor(null);
                }
            }
        }

        @Override
        public void onClickAudio(String categoryId, String productId) {
            if (allowClick()) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent("熱門排行", "audio", productId);
                // The label is written into the outer class's shared static field before the
                // analytics event is logged.
                ModulePopularFullFragmentV5.ga_label = getString(R.string.label_audio_info) + "_" + productId;
                HBApplication.setFirebaseLogEvent(ModulePopularFullFragmentV5.ga_category, ModulePopularFullFragmentV5.ga_action, ModulePopularFullFragmentV5.ga_label, null);

                String currentUser = SystemManager.getInstance().getCurrentUser();
                ShePair packagePair = BookShelfLogic.getInstance().getDefaultPackage();
                // If the default package already has data for this category, the album opens at
                // once. If the count is 0, the ids are saved, the category's list is requested,
                // and a long toast is shown until onGetListDataDone answers.
                int count = SyncDataLogic.getInstance().getAudioCategoryDataCount(currentUser, packagePair.first, categoryId);
                if (count > 0) {
                    openAudioBook(categoryId, productId);
                } else {
                    categoryIdSaved = categoryId;
                    productIdSaved = productId;
                    ShePair pair = BookShelfLogic.getInstance().getDefaultPackage();
                    SyncDataLogic.getInstance().getAudioBookListV5(categoryId, pair.first, false);
                    Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onFollowAudio(String categoryId, String productId, String packageId, String title) {
            if (allowClick()) {
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    if (getActivity() instanceof MainActivityV5) {
                        ((MainActivityV5) getActivity()).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }
                    return;
                }
                String currentUser = SystemManager.getInstance().getCurrentUser();
                // The follow key joins user, package and product ids with no separator. For
                // example, "u1", "p2" and "a3" give "u1p2a3". The same string goes to
                // checkBooOrder and to the request.
                String book_id = currentUser + packageId + productId;
                boolean isOrdered = BookLogic.getInstance().checkBooOrder("1", book_id);
                BookLogManager.getInstance().saveLogNewHomeFollowEvent("熱門排行", isOrdered ? "remove_follow_audio" : "add_follow_audio", productId);
                UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                if (token != null) {
                    OrderBookNotificationParam bookNotificationParam = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), "1", book_id, productId, packageId, currentUser, title);

                    if (isOrdered) {
                        // Audio requests pass 0 as the order type, whereas the book page passes
                        // the book's own order type.
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), bookNotificationParam, false, true, 0, ticket -> deleteTicket = ticket);
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), bookNotificationParam, false, false, 0, ticket -> orderTicket = ticket);
                    }
                }
            }
        }

        @Subscribe
        public void onGetListDataDone(RequestEventGetAudioBookList event) {
            // A failure, or a success for another category, drops the pending ids, so a late
            // response cannot open an album that is no longer wanted.
            if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
                if (categoryIdSaved.equalsIgnoreCase(event.categoryIds)) {
                    // The ids are read before posting, so a later event cannot change what is
                    // opened. The fields are cleared inside the runnable after the open.
                    final String categoryId = categoryIdSaved;
                    final String productId = productIdSaved;
                    mHandler.post(() -> {
                        openAudioBook(categoryId, productId);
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

        private void openAudioBook(String categoryId, String productId) {
            // requireActivity throws if the fragment is detached. The album replaces the
            // activity's main_full_layout and is added to the back stack, so pressing back returns
            // to the ranking.
            FragmentManager f = requireActivity().getSupportFragmentManager();
            AudioAlbumFragment fragment = new AudioAlbumFragment();
            Bundle b = new Bundle();
            b.putString("PackageId", ModulePopularFullFragmentV5.packageId);
            b.putString("Category", categoryId);
            b.putString("ProductId", productId);
            b.putString("ga_category", ModulePopularFullFragmentV5.ga_category);
            fragment.setArguments(b);
            FragmentTransaction t = f.beginTransaction();
            t.replace(R.id.main_full_layout, fragment);
            t.addToBackStack(null);
            t.commit();
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent e) {
            // Same rule as the book page: reload after 2600 ms only while the new home is visible.
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                mHandler.postDelayed(() -> {
                    restartLoader();
                }, 2600);
            }
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent e) {
            // Reloads right after the current dispatch, as on the book page.
            mHandler.post(() -> {
                restartLoader();
            });
        }
    }

    /**
     * OMIA page: a two-column grid on big screens or a single-column list elsewhere, fed by
     * content code "2". Its loader is destroyed only after a short delay on pause.
     */
    public static class PopularOmiaFragment extends ModuleBaseFragment
            implements LoaderManager.LoaderCallbacks<Cursor>, ModulePopularFullCursorAdapter.ModulePopularOmiaListener {
        private static final String TAG = PopularOmiaFragment.class.getSimpleName();

        public static final int ID_MODULE_POPULAR_OMIA = 7652;
        /**
         * Declared as LinearLayoutManager so it can hold either the GridLayoutManager used on big
         * screens or a vertical list. Both types provide findFirstVisibleItemPosition and
         * scrollToPositionWithOffset.
         */
        private LinearLayoutManager layoutManager;
        private ModulePopularFullCursorAdapter omiaAdapter;
        /**
         * Kept in a field so onResume can cancel this same instance with removeCallbacks. It
         * clears the flag before destroying the loader, so a later onResume restarts it.
         */
        private final Runnable destroyLoaderRunnable = () -> {
            if (isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_MODULE_POPULAR_OMIA);
            }
        };
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;
        private boolean isUserScrolling = false;

        public static PopularOmiaFragment newInstance() {
            PopularOmiaFragment fragment = new PopularOmiaFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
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
            return getString(R.string.mainpage_module_charts);
        }

        @Override
        protected void init() {
            boolean veryBigScreen = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

            // Big screens get two columns with a grid spacing decoration. Other screens get one
            // column with a divider drawable between rows. Both branches set the same adapter with
            // ranking shown.
            if (veryBigScreen) {
                layoutManager = new GridLayoutManager(HBApplication.getAppContext(), 2);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModulePopularFullCursorAdapter(getContext(), null, null, null, this, DATA_TYPE.OMIA);
                mRecyclerView.setAdapter(omiaAdapter);
                omiaAdapter.showRanking(true);

                int spacing = SystemManager.getInstance().convertDpToPixel(0.f);
                mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacing, false));
            } else {
                layoutManager = new LinearLayoutManager(getContext());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModulePopularFullCursorAdapter(getContext(), null, null, null, this, DATA_TYPE.OMIA);
                mRecyclerView.setAdapter(omiaAdapter);
                omiaAdapter.showRanking(true);

                mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, getResources().getDrawable(R.drawable.module_vertical_list_divider)));
            }

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                        isUserScrolling = false;
                        // 靜止後，把整個畫面置正完整的Item
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        // 狂滾時，把整個畫面置正完整的Item
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    }
                }
            });

            initLoader();
        }

        @Override
        protected void onScrollUp() {
            boolean veryBigScreen = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
            if (mRecyclerView != null && layoutManager != null) {
                if (omiaAdapter != null && omiaAdapter.getItemCount() > 0) {
                    int first = layoutManager.findFirstVisibleItemPosition();
                    // The step is 2 items: one row of the 2-column grid on a big screen and two
                    // items in the single-column list. For example, on the phone list with first
                    // visible 5, up goes to 3.
                    int posTo = Math.max(0, first - 2);
                    layoutManager.scrollToPositionWithOffset(posTo, 0);
                }
            }
        }

        @Override
        protected void onScrollDown() {
            boolean veryBigScreen = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
            if (mRecyclerView != null && layoutManager != null) {
                if (omiaAdapter != null && omiaAdapter.getItemCount() > 0) {
                    int first = layoutManager.findFirstVisibleItemPosition();
                    // Moves forward two items, capped at the last one. With 6 items and first
                    // visible item 5, min(5, 7) gives 5, so the list stays where it is.
                    int posTo = Math.min(layoutManager.getItemCount() - 1, first + 2);
                    layoutManager.scrollToPositionWithOffset(posTo, 0);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            mHandler.removeCallbacks(destroyLoaderRunnable);
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Destruction is deferred by 1500 ms. The flag is checked when the runnable runs, not
            // at pause time. onResume cancels a destruction still pending.
            mHandler.postDelayed(destroyLoaderRunnable, 1500);
        }

        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_POPULAR_OMIA, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_POPULAR_OMIA, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> cursorLoader = null;

            if (id == ID_MODULE_POPULAR_OMIA) {
                // Content code "2" selects this page's data from the shared popular loader.
                cursorLoader = BookShelfLogic.getInstance().getPopularLoader(ModulePopularFullFragmentV5.userId, ModulePopularFullFragmentV5.packageId, "2");
            }

            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_POPULAR_OMIA) {
                if (mRecyclerView != null && omiaAdapter != null) {
                    if (data != null && data.getCount() > 0)
                        data.moveToFirst();
                    omiaAdapter.swapCursor(data);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_POPULAR_OMIA) {
                if (mRecyclerView != null && omiaAdapter != null) {
                    omiaAdapter.swapCursor(null);
                }
            }
        }

        @Override
        public void onClickOMIA(String bookId, String categoryId, String articleId) {
            // Family accounts stop here when checkFamilyAvailable fails. Otherwise the click is
            // logged and the reader is opened. For a non-empty articleId, a free download log is
            // then sent, with the package id from local book info when it exists, or null so that
            // sendUserDownloadLog builds the package list itself.
            if (allowClick()) {
                String currentUser = SystemManager.getInstance().getCurrentUser();
                if (UserPreferencesManager.getInstance().getIsFamily(currentUser)) {
                    if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                        return;
                    }
                }
                BookLogManager.getInstance().saveLogNewHomeClickEvent("熱門排行", "omia", bookId);
                openReader(bookId, articleId, categoryId, BlogArticleFragment.ArticleIntent.OMIA);
                if (articleId != null && articleId.length() > 0) {
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(ModulePopularFullFragmentV5.userId, articleId);
                    if (bookInfo != null) {
                        sendUserDownloadLog(articleId, bookInfo.getBookPackageId(), true);
                    } else if (bookInfo == null) {
                        sendUserDownloadLog(articleId, null, true);
                    } else {
                        HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                        List<String> bookId1 = new ArrayList<String>();
                        bookId1.add(articleId);
                        SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", bookId1);
                    }
                }
            }
        }

        @Override
        public void onFollowOMIA(String categoryId, String bookId) {
            if (allowClick()) {
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    if (getActivity() instanceof MainActivityV5) {
                        ((MainActivityV5) getActivity()).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }
                    return;
                }

                // The follow key is bookId followed by categoryId; for example, "b1" and "c2" give
                // "b1c2". The log records categoryId, and the request uses the default package and
                // an empty title.
                String id = bookId + categoryId;
                boolean isOrdered = BookLogic.getInstance().checkBooOrder("2", id);
                BookLogManager.getInstance().saveLogNewHomeFollowEvent("熱門排行", isOrdered ? "remove_follow_omia" : "add_follow_omia", categoryId);
                UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                if (token != null) {
                    String currentUser = SystemManager.getInstance().getCurrentUser();
                    ShePair packagePair = BookShelfLogic.getInstance().getDefaultPackage();
                    OrderBookNotificationParam bookNotificationParam = new OrderBookNotificationParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), "2", id, bookId, packagePair.first, currentUser, "");

                    if (isOrdered) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), bookNotificationParam, false, true, 0, ticket -> deleteTicket = ticket);
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), bookNotificationParam, false, false, 0, ticket -> orderTicket = ticket);
                    }
                }
            }
        }

        private void openReader(String blogId, String articleId, String categoryId, BlogArticleFragment.ArticleIntent openType) {
            // If the user is not logged in, a login dialog is shown and the reader is not opened.
            if (!PersonalLogic.getInstance().isLogin()) {
                BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
                return;
            }

            // 開啟閱讀器前，暫停正在播放的音訊
            if (HBApplication.getInstance().getMainActivity() != null) {
                if (MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
                    BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
                }
            }

            // The outer class's ga_category is passed along as the analytics category.
            SyncDataLogic.getInstance().openBlogReader(getActivity(), blogId, articleId, categoryId, true, openType, ModulePopularFullFragmentV5.ga_category);
        }

        private void sendUserDownloadLog(String orderId, String packageId, boolean isFree) {
            // Nothing is sent while the user is logged out.
            if (!PersonalLogic.getInstance().isLogin()) {
                return;
            }
            String currentUser = SystemManager.getInstance().getCurrentUser();
            String sessionId = UserPreferencesManager.getInstance().getSessionId();
            StringBuilder bookPkgId = new StringBuilder();
            // pkgid lists the book's package ids separated by commas, skipping null or empty ids.
            // No separator is added while the builder still ends in '=', so the ids "A", "" and
            // "B" give "&pkgid=A,B". The cursor is closed after reading.
            Cursor cursor = BookDBManager.getInst().getBookAllPackageIdNotFilter(currentUser, orderId);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    bookPkgId.append("&pkgid=");
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        String id = cursor.getString(cursor.getColumnIndex("packageId"));
                        if (id != null && !"".equals(id)) {
                            bookPkgId.append(bookPkgId.charAt(bookPkgId.length() - 1) == '=' ? "" : ",").append(id);
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            // A non-empty packageId argument replaces the list built above; for example, "P9"
            // gives "&pkgid=P9".
            if (packageId != null && packageId.length() > 0) {
                bookPkgId = new StringBuilder();
                bookPkgId.append("&pkgid=");
                bookPkgId.append(packageId);
            }
            StringBuilder userPkgId = new StringBuilder();
            // rent lists the user's package ids, with a comma after every row except the last; for
            // example, "X" and "Y" give "&rent=X,Y". A null or empty cursor gives "&rent=free".
            Cursor pkgCursor = BookDBManager.getInst().getUserAllPackageOnId(currentUser);
            if (pkgCursor != null) {
                if (pkgCursor.getCount() > 0) {
                    userPkgId.append("&rent=");
                    pkgCursor.moveToFirst();
                    for (int i = 0; i < pkgCursor.getCount(); i++) {
                        String id = pkgCursor.getString(pkgCursor.getColumnIndex("packageId"));
                        if (id != null && !"".equals(id)) {
                            if (i == pkgCursor.getCount() - 1) {
                                userPkgId.append(id);
                            } else {
                                userPkgId.append(id).append(",");
                            }
                        }
                        pkgCursor.moveToNext();
                    }
                } else {
                    userPkgId.append("&rent=free");
                }
                pkgCursor.close();
            } else {
                userPkgId.append("&rent=free");
            }
            // baseOrder is 3 for free items and 1 otherwise, and this page always passes true. The
            // category comes from local book info, or stays empty when there is none.
            int baseOrder = isFree ? 3 : 1;
            String bookCategory = "";
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(currentUser, orderId);
            if (bookInfo != null) {
                bookCategory = bookInfo.getBook_category();
            }
            // Both query fragments, the session id and the order value go into one request, which
            // SyncDataLogic sends.
            UserDownloadLogRequestParam logRequestParam = new UserDownloadLogRequestParam(currentUser, orderId, sessionId, bookPkgId.toString(), userPkgId.toString(), baseOrder, bookCategory);
            SyncDataLogic.getInstance().sendUserDownloadLogV5(logRequestParam);
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent e) {
            // Same rule as the other pages: reload after 2600 ms only while the new home is
            // visible.
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                mHandler.postDelayed(() -> {
                    restartLoader();
                }, 2600);
            }
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent e) {
            // Reloads right after the current dispatch. If the fragment is detached by then,
            // restartLoader skips the reload.
            mHandler.post(() -> {
                restartLoader();
            });
        }
    }
}
