/*
 * Shows a full-screen module whose ViewPager2 holds one tab for each entry in the inherited
 * typeList, and each tab is a book, audio or Omia list for the module's category.
 * MyFragmentAdapter builds those page fragments and records them in hashMap, so the arrow buttons
 * and volume keys can pass paging to the tab on screen. Each page runs its own Loader from
 * BookShelfLogic under a fixed id and swaps the resulting cursor into a
 * ModuleCommonFullCursorAdapter. Each page also snaps user scrolls to the first visible item and
 * handles the click and follow callbacks from that adapter. Otto bus events restart the loaders,
 * and the static name, cat_id, userId and packageId are shared by every page.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.common;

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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.adapter.module.ModuleCommonFullCursorAdapter;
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
import java.util.HashMap;

/**
 * Outer host fragment. The pager, typeList and the shared static fields come from the base class,
 * which this class does not declare. This class adds the layout, the page adapter, forwarding of
 * scrolls to the current page, and closing on a login change.
 */
public class ModuleCommonFullFragmentV5 extends ModuleFullBaseFragment implements View.OnClickListener {
    /**
     * These three fields are static and start empty. Nothing in this class assigns ga_category or
     * ga_action, so the Firebase event in onClickAudio and the ga_category passed to the album and
     * the blog reader carry whatever value they hold then. onClickAudio overwrites ga_label before
     * it sends its event.
     */
    private static String ga_category = "";
    private static String ga_action = "";
    private static String ga_label = "";

    private ImageView imgScrollUp;
    private ImageView imgScrollDown;

    /**
     * Maps a ViewPager2 position to the page fragment built for it in
     * MyFragmentAdapter.createFragment. A position holds null when its type matched none of the
     * three cases. A recreated outer fragment starts with an empty map while the pager restores
     * its pages, so the scroll methods fall back to the fragment tag.
     */
    private HashMap<Integer, Fragment> hashMap = new HashMap<>();

    public ModuleCommonFullFragmentV5() {
    }

    /**
     * Puts the module name, the category id and three content flags into the arguments Bundle. The
     * framework can then recreate the fragment through the empty constructor with the same values.
     */
    public static ModuleCommonFullFragmentV5 newInstance(String name, String cat_id, boolean hasBooks, boolean hasAudios, boolean hasBlogs) {
        ModuleCommonFullFragmentV5 fragment = new ModuleCommonFullFragmentV5();

        Bundle args = new Bundle();
        args.putString("cat_id", cat_id);
        args.putString("name", name);
        args.putBoolean("hasBooks", hasBooks);
        args.putBoolean("hasAudios", hasAudios);
        args.putBoolean("hasBlogs", hasBlogs);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getRootViewLayout() {
        return R.layout.fragment_module_common;
    }

    @Override
    protected void findViewEx() {
        // Both arrow buttons call the same private methods as the volume keys, so on-screen paging
        // and hardware-key paging move the list the same way.
        imgScrollUp = mRootView.findViewById(R.id.imgScrollUp);
        imgScrollDown = mRootView.findViewById(R.id.imgScrollDown);

        imgScrollUp.setOnClickListener(v -> _ScrollUp());
        imgScrollDown.setOnClickListener(v -> _ScrollDown());
    }

    /**
     * Public entry point for volume-up paging. It behaves exactly like a tap on the up arrow.
     */
    public void onVolumeUp() {
        _ScrollUp();
    }

    public void onVolumeDown() {
        _ScrollDown();
    }

    private void _ScrollUp() {
        // Returns when the pager or its adapter is missing or the module has no tabs, because
        // getCurrentItem would then name no page.
        if (viewPager2 == null ||
                viewPager2.getAdapter() == null ||
                viewPager2.getAdapter().getItemCount() <= 0)
            return;
        // The page fragment is looked up by ViewPager2 position in the map filled by
        // createFragment, or by the pager's tag for a page restored from saved state.
        Fragment fragment = hashMap.get(viewPager2.getCurrentItem());
        if (fragment == null)
            fragment = getChildFragmentManager().findFragmentByTag("f" + viewPager2.getCurrentItem());
        // Only the three page classes are handled. Any other fragment, or no fragment found, makes
        // the tap do nothing. Each page moves its own list by a fixed step of items.
        if (fragment instanceof CommonBookFragment) {
            ((CommonBookFragment) fragment).onScrollUp();
        } else if (fragment instanceof CommonAudioFragment) {
            ((CommonAudioFragment) fragment).onScrollUp();
        } else if (fragment instanceof CommonOmiaFragment) {
            ((CommonOmiaFragment) fragment).onScrollUp();
        }
    }

    /**
     * Mirrors _ScrollUp with the same guard and the same lookup, first in hashMap and then by the
     * "f" plus position tag that FragmentStateAdapter gives its fragments under the default item
     * ids. It calls onScrollDown instead.
     */
    private void _ScrollDown() {
        if (viewPager2 == null ||
                viewPager2.getAdapter() == null ||
                viewPager2.getAdapter().getItemCount() <= 0)
            return;
        Fragment fragment = hashMap.get(viewPager2.getCurrentItem());
        if (fragment == null)
            fragment = getChildFragmentManager().findFragmentByTag("f" + viewPager2.getCurrentItem());
        if (fragment instanceof CommonBookFragment) {
            ((CommonBookFragment) fragment).onScrollDown();
        } else if (fragment instanceof CommonAudioFragment) {
            ((CommonAudioFragment) fragment).onScrollDown();
        } else if (fragment instanceof CommonOmiaFragment) {
            ((CommonOmiaFragment) fragment).onScrollDown();
        }
    }

    @Override
    protected String getModuleName() {
        // name is the static field that the pages built by MyFragmentAdapter also read, so the
        // module title and every page share one value.
        return name;
    }

    @Override
    protected FragmentStateAdapter getFragmentAdapter() {
        // Each call builds a new adapter on the child fragment manager and this fragment's
        // lifecycle. The page fragments therefore belong to this fragment and are saved and
        // restored with it.
        return new MyFragmentAdapter(this, getChildFragmentManager(), getLifecycle());
    }

    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        // Any login change pops the most recent entry of the activity's back stack. The event is
        // ignored when no activity is attached.
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null)
            fragmentActivity.getSupportFragmentManager().popBackStack();
    }

    public static class MyFragmentAdapter extends FragmentStateAdapter {
        /**
         * Holds the outer fragment weakly so the adapter, which the pager keeps, does not keep it
         * alive. createFragment and getItemCount read typeList and hashMap through this reference
         * after checking get().
         */
        private final WeakReference<ModuleCommonFullFragmentV5> fragmentRef;

        public MyFragmentAdapter(ModuleCommonFullFragmentV5 fragment, FragmentManager fm, Lifecycle lifeCycle) {
            super(fm, lifeCycle);
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Picks the page class from the typeList entry at this position and records the new
         * fragment in hashMap. name and cat_id here are the outer class's static fields, because a
         * static nested class has no outer instance. Example: typeList [BOOK, OMIA] gives a
         * CommonBookFragment at 0 and a CommonOmiaFragment at 1.
         */
        @Override
        public Fragment createFragment(int position) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                if (fragmentRef.get().typeList.get(position) == DATA_TYPE.BOOK) {
                    CommonBookFragment fragment = CommonBookFragment.newInstance(name, cat_id);
                    fragmentRef.get().hashMap.put(position, fragment);
                    return fragment;
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.AUDIO) {
                    CommonAudioFragment fragment = CommonAudioFragment.newInstance(name, cat_id);
                    fragmentRef.get().hashMap.put(position, fragment);
                    return fragment;
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.OMIA) {
                    CommonOmiaFragment fragment = CommonOmiaFragment.newInstance(name, cat_id);
                    fragmentRef.get().hashMap.put(position, fragment);
                    return fragment;
                }
            }
            // A type other than the three listed still produces a book page, but hashMap stores
            // null for that position, so the scroll methods find the page by its tag instead.
            fragmentRef.get().hashMap.put(position, null);
            return CommonBookFragment.newInstance(name, cat_id);
        }

        @Override
        public int getItemCount() {
            // The tab count follows the size of typeList. Once the outer fragment has been
            // collected, the pager sees zero pages.
            if (fragmentRef != null && fragmentRef.get() != null)
                return fragmentRef.get().typeList.size();
            else
                return 0;
        }
    }

    //.........................................書.....................................................//
    public static class CommonBookFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ModuleCommonFullCursorAdapter.ModuleCommonBookListener {
        private static final String TAG = CommonBookFragment.class.getSimpleName();
        private GridLayoutManager layoutManager;

        private ModuleCommonFullCursorAdapter bookAdapter;

        /**
         * isUserScrolling is set when a drag starts and cleared when the list goes idle. Together
         * with currentScrollState it lets the scroll listener tell a fling that follows a user
         * drag apart from other scrolling.
         */
        private boolean isUserScrolling = false;
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;

        /**
         * Random tag from 1 to 9999, set in init. It is sent with each ISBN request so that
         * onGetBookListDone reacts only to replies for this page. Example: Math.random() returning
         * 0.5 gives (int)(4999.5 + 1) = 5000.
         */
        private int randomViewIDForISBN = 0;
        /**
         * Loader id used with this fragment's own LoaderManager. LoaderManager.getInstance(this)
         * is scoped per fragment, and the audio and Omia pages use different ids.
         */
        public static final int ID_MODULE_COMMON_BOOK = 8254;

        /**
         * onPause posts this task with a 1.5 s delay and onResume cancels it. A quick pause and
         * resume keeps the loader and its cursor, while a longer pause destroys the loader.
         * isLoaderExist then tells onResume that it must restart the loader.
         */
        private final Runnable releaseLoaderTask = () -> {
            if (isAdded() && isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_MODULE_COMMON_BOOK);
            }
        };

        private String cat_id = "";
        private String name = "";

        public CommonBookFragment() {
        }

        public static CommonBookFragment newInstance(String name, String cat_id) {
            CommonBookFragment fragment = new CommonBookFragment();

            Bundle args = new Bundle();
            args.putString("cat_id", cat_id);
            args.putString("name", name);

            fragment.setArguments(args);
            return fragment;
        }

//-------------------------------------------BASE CLASS 固定 & 開放---------------------------------------------------------//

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
            return name;
        }

        @Override
        protected String getGaCategoryTag() {
            return "@" + name;
        }

//-------------------------------------------BASE CLASS LIFE CYCLE---------------------------------------------------------//

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle bundle = getArguments();
            if (bundle != null) {
                // Arguments replace the empty defaults. A missing key makes getString return null.
                cat_id = bundle.getString("cat_id");
                name = bundle.getString("name");
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Cancels any pending release first, so it cannot destroy the loader just after the
            // page comes back.
            mHandler.removeCallbacks(releaseLoaderTask);
            if (!isLoaderExist)
                restartLoader();
        }

        @Override
        public void onPause() {
            super.onPause();
            mHandler.postDelayed(releaseLoaderTask, 1500);
        }

//-------------------------------------------BASE CLASS 初始化---------------------------------------------------------//

        @Override
        protected void init() {
            randomViewIDForISBN = (int) ((Math.random() * 9999) + 1);

            // IS_EINK_AS_PAD forces the tablet layout whatever isPad reports. Tablets get three
            // columns and other devices get two.
            boolean isPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
            layoutManager = new GridLayoutManager(HBApplication.getAppContext(), (isPad) ? 3 : 2);
            mRecyclerView.setLayoutManager(layoutManager);
            bookAdapter = new ModuleCommonFullCursorAdapter(getContext(), null, this, null, null, DATA_TYPE.BOOK);
            mRecyclerView.setAdapter(bookAdapter);
            bookAdapter.showRanking(true);

            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            // spanCount repeats the column choice made for the layout manager, so the spacing
            // decoration matches the grid. spacing is computed from 0 dp.
            int spanCount = (!isPad) ? 2 : 3;
            int spacing = SystemManager.getInstance().convertDpToPixel(0);
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));

            // Snaps scrolling to whole items. When a user drag ends with the list idle, or while
            // the fling after a drag is settling, the listener calls scrollToPosition on the first
            // visible item. scrollToPosition stops the running scroll, so such a fling is cut
            // short at its first onScrolled call.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                        isUserScrolling = false;
                        // Example: a drag that leaves item 6 partly shown at the top ends with
                        // scrollToPosition(6).
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Repeats the snap on every scroll step while a fling started by the user is
                    // settling. Programmatic scrolls leave isUserScrolling false and are not
                    // affected.
                    if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING)
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                }
            });
            initLoader();
        }

        @Override
        protected void onScrollUp() {
            // The step is one grid row: three items on tablets and two elsewhere.
            // scrollToPositionWithOffset with 0 puts that item at the top. Example: a phone with
            // item 7 at the top scrolls to 7 - 2 = 5, and Math.max keeps the target at 0 near the
            // start.
            int offset = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad() ? 3 : 2;
            if (mRecyclerView == null ||
                    layoutManager == null ||
                    bookAdapter == null ||
                    bookAdapter.getItemCount() <= 0)
                return;
            int cur = Math.max(0, layoutManager.findFirstVisibleItemPosition() - offset);
            layoutManager.scrollToPositionWithOffset(cur, 0);
        }

        @Override
        protected void onScrollDown() {
            int offset = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad() ? 3 : 2;
            if (mRecyclerView == null ||
                    layoutManager == null ||
                    bookAdapter == null ||
                    bookAdapter.getItemCount() <= 0)
                return;
            // Math.min keeps the target at or below the last item. Example: a tablet with 10 items
            // and item 8 first visible computes min(9, 11) and scrolls to 9.
            int cur = Math.min(layoutManager.getItemCount() - 1, layoutManager.findFirstVisibleItemPosition() + offset);
            layoutManager.scrollToPositionWithOffset(cur, 0);
        }

//-------------------------------------------BASE CLASS LOADER---------------------------------------------------------//

        @Override
        public void initLoader() {
            // initLoader reuses an existing loader with this id, so a recreated view gets the
            // cached cursor and does not run a new query.
            LoaderManager.getInstance(this).initLoader(ID_MODULE_COMMON_BOOK, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            // restartLoader also runs from tasks posted to mHandler, and the isAdded check makes
            // those tasks do nothing once the fragment is detached. Restarting discards any loader
            // with this id and starts a new query.
            if (!isAdded())
                return;
            LoaderManager.getInstance(this).restartLoader(ID_MODULE_COMMON_BOOK, null, this);
            isLoaderExist = true;
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The fourth argument "0" is the only difference from the audio loader ("1") and the
            // Omia loader ("2"). Any other id gets null.
            return id == ID_MODULE_COMMON_BOOK
                    ? BookShelfLogic.getInstance().getCommonModuleLoader(ModuleCommonFullFragmentV5.userId, ModuleCommonFullFragmentV5.packageId, cat_id, "0")
                    : null;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_COMMON_BOOK && mRecyclerView != null && bookAdapter != null) {
                // An empty result is swapped in too, as the loader closes the previous cursor.
                if (data != null && data.getCount() > 0) {
                    // A cursor with rows is placed on its first row before the swap.
                    data.moveToFirst();
                }
                bookAdapter.swapCursor(data);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // Swapping in null makes the adapter drop its reference before the loader closes the
            // old cursor.
            if (loader.getId() == ID_MODULE_COMMON_BOOK && mRecyclerView != null && bookAdapter != null)
                bookAdapter.swapCursor(null);
        }

//-------------------------------------------CUSTOM VIEW LISTENER---------------------------------------------------------//

        @Override
        public void onClickBook(String cat_id, String productId, AdapterExtraData data) {
            // The tap is ignored when allowClick refuses it, when there is no main activity, or
            // when the main activity's current content fragment is not a MainPageFragmentV5.
            if (!allowClick() || HBApplication.getInstance().getMainActivity() == null ||
                    !(HBApplication.getInstance().getMainActivity().getCurrentContentFragment() instanceof MainPageFragmentV5))
                return;

            // Locks the main page's API calls. onGetBookListDone unlocks them when a reply
            // carrying this page's randomViewIDForISBN arrives. The request sends that tag as a
            // string.
            HBApplication.getInstance().getMainActivity().setMainPageAPILock();
            SyncDataLogic.getInstance().getBookListByISBNV5(ModuleCommonFullFragmentV5.packageId, data.isbn, randomViewIDForISBN + "");

            // Message 7777 reaches mHandler 100 ms later and carries the click time in
            // milliseconds, the category and book ids, the ISBN and the four book flags, all taken
            // from the adapter's data.
            Message message = new Message();
            message.what = 7777;
            Bundle bundle = new Bundle();
            bundle.putLong("time", System.currentTimeMillis());
            bundle.putString("categoryId", cat_id);
            bundle.putString("bookId", productId);
            bundle.putString("isbn", data.isbn);
            bundle.putBoolean("is18X", data.is18X);
            bundle.putBoolean("isMultipleBook", data.isMultipleBook);
            bundle.putBoolean("isGeneralBook", data.isGeneralBook);
            bundle.putBoolean("isSeriesBook", data.isSeriesBook);
            message.setData(bundle);
            mHandler.sendMessageDelayed(message, 100);
        }

        @Override
        public void onFollowBook(String productId) {
            if (!allowClick())
                return;

            // A logged-in experience account cannot follow. It only gets a toast, and only when
            // the activity is a MainActivityV5. checkNetWorkState then returns early when there is
            // no network.
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof MainActivityV5)
                    ((MainActivityV5) fragmentActivity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                return;
            }

            if (!SystemManager.checkNetWorkState(getActivity()))
                return;

            // Only books whose orderType is 1 can be followed here. An unknown book or any other
            // order type sends the user to the book store instead.
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), productId);
            if (bookInfo == null || bookInfo.getOrderType() != 1) {
                SystemManager.getInstance().gotoBookStore(getActivity());
                return;
            }

            // checkBooOrder reports whether this ISBN is already followed, which turns the tap
            // into a removal. The logged action name follows the same flag.
            boolean isCancelOrder = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
            //功能點擊
            BookLogManager.getInstance().saveLogNewHomeFollowEvent(name, isCancelOrder ? "remove_follow_book" : "add_follow_book", productId);

            // Without a mission token the request is skipped after the log entry. Otherwise the
            // subscribe call gets the CSRF and auth tokens, subject "0", the ISBN, the book and
            // package ids and the title. Its callback stores the returned ticket in deleteTicket
            // for a removal or in orderTicket for an addition.
            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (missionToken != null) {
                String currentUser = SystemManager.getInstance().getCurrentUser();
                OrderBookNotificationParam param = new OrderBookNotificationParam(
                        missionToken.getX_CSRF_TOKEN(),
                        missionToken.getX_AUTH_TOKEN(),
                        "0",
                        bookInfo.getBook_ISBN(),
                        productId,
                        bookInfo.getBookPackageId(),
                        currentUser,
                        bookInfo.getBook_name()
                );

                if (isCancelOrder) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, bookInfo.getOrderType(),
                            subTicket -> deleteTicket = subTicket);
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, bookInfo.getOrderType(),
                            subTicket -> orderTicket = subTicket);
                }
            }
        }

//-------------------------------------------BUSINESS LOGIC 業務---------------------------------------------------------//

        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList response) {
            // Replies meant for other pages are dropped. viewId must equal this page's random tag,
            // compared without regard to case, and a null viewId also returns.
            if (response.viewId == null || !response.viewId.equalsIgnoreCase(randomViewIDForISBN + "")) {
                return;
            }
            // The unlock happens only while this fragment is added and the main page is the
            // current content. Otherwise the lock set in onClickBook stays in place.
            if (!isAdded() || HBApplication.getInstance().getMainActivity() == null ||
                    !(HBApplication.getInstance().getMainActivity().getCurrentContentFragment() instanceof MainPageFragmentV5))
                return;

            HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
        }

//-------------------------------------------EVENT BUS---------------------------------------------------------//

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            // Refreshes only while the new home is visible, and waits 2.6 s before restarting. The
            // cast requires the host activity to be a MainActivityV5.
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled())
                mHandler.postDelayed(this::restartLoader, 2600);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            // A resume refresh restarts the loader at once on the handler, whatever is visible.
            // restartLoader still returns when the fragment is not added.
            mHandler.post(this::restartLoader);
        }
    }

    //.........................................音檔.....................................................//
    public static class CommonAudioFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ModuleCommonFullCursorAdapter.ModuleCommonAudioListener {
        private static final String TAG = CommonAudioFragment.class.getSimpleName();
        private GridLayoutManager layoutManager;

        private ModuleCommonFullCursorAdapter audioAdapter;

        private boolean isUserScrolling = false;
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;

        public static final int ID_MODULE_COMMON_AUDIO = 8453;

        private String cat_id = "";
        private String name = "";

        /**
         * Category and product of a tapped audio whose category data was not stored yet.
         * onGetListDataDone opens that audio after the fetch and clears both fields.
         */
        private String categoryIdSaved = "";
        private String productIdSaved = "";

        public CommonAudioFragment() {
        }

        public static CommonAudioFragment newInstance(String name, String cat_id) {
            CommonAudioFragment fragment = new CommonAudioFragment();

            Bundle args = new Bundle();
            args.putString("cat_id", cat_id);
            args.putString("name", name);

            fragment.setArguments(args);
            return fragment;
        }

//-------------------------------------------BASE CLASS 固定 & 開放---------------------------------------------------------//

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
            return name;
        }

        @Override
        protected String getGaCategoryTag() {
            return "@" + name;
        }

//-------------------------------------------BASE CLASS LIFE CYCLE---------------------------------------------------------//

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle bundle = getArguments();
            if (bundle != null) {
                cat_id = bundle.getString("cat_id");
                name = bundle.getString("name");
            }
        }

        /**
         * Unlike the book page, the audio page has no delayed release. Its loader is kept across
         * pause and resume, and the bus events restart it.
         */
        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

//-------------------------------------------BASE CLASS 初始化---------------------------------------------------------//

        @Override
        protected void init() {
            // Same grid as the book page, with this fragment passed to the adapter as its audio
            // listener.
            boolean isPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
            layoutManager = new GridLayoutManager(HBApplication.getAppContext(), (isPad) ? 3 : 2);
            mRecyclerView.setLayoutManager(layoutManager);
            audioAdapter = new ModuleCommonFullCursorAdapter(getContext(), null, null, this, null, DATA_TYPE.AUDIO);
            mRecyclerView.setAdapter(audioAdapter);
            audioAdapter.showRanking(true);

            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            int spanCount = (!isPad) ? 2 : 3;
            int spacing = SystemManager.getInstance().convertDpToPixel(0);
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));

            // Same snap-to-item listener as the book page.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                        isUserScrolling = false;
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING)
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                }
            });
            initLoader();
        }

        @Override
        protected void onScrollUp() {
            // Same row step as the book page: two items on phones and three on tablets, clamped at
            // 0 going up and at the last item going down.
            int offset = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad() ? 3 : 2;
            if (mRecyclerView == null ||
                    layoutManager == null ||
                    audioAdapter == null ||
                    audioAdapter.getItemCount() <= 0)
                return;
            int cur = Math.max(0, layoutManager.findFirstVisibleItemPosition() - offset);
            layoutManager.scrollToPositionWithOffset(cur, 0);
        }

        @Override
        protected void onScrollDown() {
            int offset = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad() ? 3 : 2;
            if (mRecyclerView == null ||
                    layoutManager == null ||
                    audioAdapter == null ||
                    audioAdapter.getItemCount() <= 0)
                return;
            int cur = Math.min(layoutManager.getItemCount() - 1, layoutManager.findFirstVisibleItemPosition() + offset);
            layoutManager.scrollToPositionWithOffset(cur, 0);
        }

//-------------------------------------------BASE CLASS LOADER---------------------------------------------------------//

        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_COMMON_AUDIO, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (!isAdded())
                return;
            LoaderManager.getInstance(this).restartLoader(ID_MODULE_COMMON_AUDIO, null, this);
            isLoaderExist = true;
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Same loader call as the book page, with "1" as the fourth argument.
            return id == ID_MODULE_COMMON_AUDIO
                    ? BookShelfLogic.getInstance().getCommonModuleLoader(ModuleCommonFullFragmentV5.userId, ModuleCommonFullFragmentV5.packageId, cat_id, "1")
                    : null;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_COMMON_AUDIO && mRecyclerView != null && audioAdapter != null) {
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();
                }
                audioAdapter.swapCursor(data);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_COMMON_AUDIO && mRecyclerView != null && audioAdapter != null)
                audioAdapter.swapCursor(null);
        }//...聽書.................................................................................................//

        @Override
        public void onClickAudio(String categoryId, String productId) {
            if (!allowClick())
                return;

            // Logs the click, then sends the Firebase event with the label rebuilt as the
            // audio-info string, then "_", then the product id.
            BookLogManager.getInstance().saveLogNewHomeClickEvent(name, "audio", productId);

            ModuleCommonFullFragmentV5.ga_label = getString(R.string.label_audio_info) + "_" + productId;
            HBApplication.setFirebaseLogEvent(ModuleCommonFullFragmentV5.ga_category, ModuleCommonFullFragmentV5.ga_action, ModuleCommonFullFragmentV5.ga_label, null);

            // getAudioCategoryDataCount is asked about this user, the first value of the default
            // package pair and the category. Any count above zero opens the album at once.
            String userId = SystemManager.getInstance().getCurrentUser();
            ShePair shePair = BookShelfLogic.getInstance().getDefaultPackage();

            if (SyncDataLogic.getInstance().getAudioCategoryDataCount(userId, shePair.first, categoryId) > 0) {
                openAudioBook(categoryId, productId);
            } else {
                // Remember the selection and open it once the audio list has been fetched
                this.categoryIdSaved = categoryId;
                this.productIdSaved = productId;
                shePair = BookShelfLogic.getInstance().getDefaultPackage();
                // Starts the audio list fetch for the category and shows a long toast. The album
                // waits for the matching RequestEventGetAudioBookList.
                SyncDataLogic.getInstance().getAudioBookListV5(categoryId, shePair.first, false);
                Toast toast = Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG);
                toast.show();
            }
        }

        @Override
        public void onFollowAudio(String categoryId, String productId, String packageId, String productName) {
            if (!allowClick())
                return;

            // Experience accounts get the same refusal toast as on the book page. This page runs
            // no network check and no order-type check before following.
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof MainActivityV5)
                    ((MainActivityV5) fragmentActivity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                return;
            }

            String currentUser = SystemManager.getInstance().getCurrentUser();
            // The follow key joins the user, package and product ids with no separator. Example:
            // "u1", "p2" and "a3" give "u1p2a3". checkBooOrder with subject "1" and this key
            // decides between adding and removing.
            String con_product_id = currentUser + packageId + productId;

            String subject = "1";
            boolean isCancelOrder = BookLogic.getInstance().checkBooOrder(subject, con_product_id);
            //功能點擊
            BookLogManager.getInstance().saveLogNewHomeFollowEvent(name, isCancelOrder ? "remove_follow_audio" : "add_follow_audio", productId);

            // Same subscribe call as for books, but with subject "1", the joined key, the given
            // package id and name, and order type 0.
            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (missionToken != null) {
                OrderBookNotificationParam param = new OrderBookNotificationParam(
                        missionToken.getX_CSRF_TOKEN(),
                        missionToken.getX_AUTH_TOKEN(),
                        subject,
                        con_product_id,
                        productId,
                        packageId,
                        currentUser,
                        productName
                );

                if (isCancelOrder) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, 0, subTicket -> deleteTicket = subTicket);
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, 0, subTicket -> orderTicket = subTicket);
                }
            }
        }

        /**
         * Replaces the content of main_full_layout in the activity's fragment manager with the
         * album and adds the change to the back stack, so Back returns here. requireActivity
         * throws if the fragment is detached.
         */
        private void openAudioBook(String categoryId, String productId) {
            AudioAlbumFragment fragment = new AudioAlbumFragment();
            Bundle bundle = new Bundle();
            bundle.putString("PackageId", ModuleCommonFullFragmentV5.packageId);
            bundle.putString("Category", categoryId);
            bundle.putString("ProductId", productId);
            bundle.putString("ga_category", ModuleCommonFullFragmentV5.ga_category);
            fragment.setArguments(bundle);

            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_full_layout, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Subscribe
        public void onGetListDataDone(RequestEventGetAudioBookList request){
            // Every result clears the saved selection, so one fetch settles one pending tap. Only
            // a success whose categoryIds matches the saved category, ignoring case, opens the
            // album. That open is posted to mHandler, and the fields are cleared inside the task
            // after opening.
            if (request.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
                if (categoryIdSaved.equalsIgnoreCase(request.categoryIds)) {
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

//-------------------------------------------EVENT BUS---------------------------------------------------------//

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled())
                mHandler.postDelayed(this::restartLoader, 2600);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            mHandler.post(this::restartLoader);
        }
    }

    /**
     * Omia page: a list or grid of cursor rows for the category. Its taps open the blog reader and
     * send a download log, and its follow action subscribes with subject "2".
     */
    public static class CommonOmiaFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, ModuleCommonFullCursorAdapter.ModuleCommonOmiaListener {
        private static final String TAG = CommonOmiaFragment.class.getSimpleName();
        /**
         * Declared as LinearLayoutManager so it can hold the GridLayoutManager used on tablets as
         * well as the vertical list used elsewhere. The scroll code only needs
         * findFirstVisibleItemPosition and scrollToPositionWithOffset, which both types provide.
         */
        private LinearLayoutManager layoutManager;

        private ModuleCommonFullCursorAdapter omiaAdapter;

        private boolean isUserScrolling = false;
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;

        public static final int ID_MODULE_COMMON_OMIA = 8652;

        private String cat_id = "";
        private String name = "";

        public CommonOmiaFragment() {
        }

        public static CommonOmiaFragment newInstance(String name, String cat_id) {
            CommonOmiaFragment fragment = new CommonOmiaFragment();

            Bundle args = new Bundle();
            args.putString("cat_id", cat_id);
            args.putString("name", name);

            fragment.setArguments(args);
            return fragment;
        }

//-------------------------------------------BASE CLASS 固定 & 開放---------------------------------------------------------//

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
            return name;
        }

        @Override
        protected String getGaCategoryTag() {
            return "@" + name;
        }

//-------------------------------------------BASE CLASS LIFE CYCLE---------------------------------------------------------//

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle bundle = getArguments();
            if (bundle != null) {
                cat_id = bundle.getString("cat_id");
                name = bundle.getString("name");
            }
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

//-------------------------------------------BASE CLASS 初始化---------------------------------------------------------//

        @Override
        protected void init() {
            // Tablets get a two-column grid with the spacing decoration. Other devices get a
            // vertical list with a divider drawable between rows. Both branches install the same
            // adapter with this fragment as the Omia listener.
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                layoutManager = new GridLayoutManager(HBApplication.getAppContext(), 2);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModuleCommonFullCursorAdapter(getContext(), null, null, null, this, DATA_TYPE.OMIA);
                mRecyclerView.setAdapter(omiaAdapter);
                omiaAdapter.showRanking(true);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                int spacing = SystemManager.getInstance().convertDpToPixel(0);
                mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacing, false));
            } else {
                layoutManager = new LinearLayoutManager(getContext());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModuleCommonFullCursorAdapter(getContext(), null, null, null, this, DATA_TYPE.OMIA);
                mRecyclerView.setAdapter(omiaAdapter);
                omiaAdapter.showRanking(true);
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, getResources().getDrawable(R.drawable.module_vertical_list_divider)));
            }

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                        isUserScrolling = false;
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING)
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                }
            });
            initLoader();
        }

        @Override
        protected void onScrollUp() {
            // The step is 3 on tablets and 2 elsewhere. With item 6 at the top, up goes to item 3
            // in the two-column tablet grid and to item 4 in the phone list.
            int offset = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad() ? 3 : 2;
            if (mRecyclerView == null ||
                    layoutManager == null ||
                    omiaAdapter == null ||
                    omiaAdapter.getItemCount() <= 0)
                return;
            int cur = Math.max(0, layoutManager.findFirstVisibleItemPosition() - offset);
            layoutManager.scrollToPositionWithOffset(cur, 0);
        }

        @Override
        protected void onScrollDown() {
            int offset = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad() ? 3 : 2;
            if (mRecyclerView == null ||
                    layoutManager == null ||
                    omiaAdapter == null ||
                    omiaAdapter.getItemCount() <= 0)
                return;
            int cur = Math.min(layoutManager.getItemCount() - 1, layoutManager.findFirstVisibleItemPosition() + offset);
            layoutManager.scrollToPositionWithOffset(cur, 0);
        }

//-------------------------------------------BASE CLASS LOADER---------------------------------------------------------//

        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_COMMON_OMIA, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (!isAdded())
                return;
            LoaderManager.getInstance(this).restartLoader(ID_MODULE_COMMON_OMIA, null, this);
            isLoaderExist = true;
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Same loader call as the other pages, with "2" as the fourth argument.
            return id == ID_MODULE_COMMON_OMIA
                    ? BookShelfLogic.getInstance().getCommonModuleLoader(ModuleCommonFullFragmentV5.userId, ModuleCommonFullFragmentV5.packageId, cat_id, "2")
                    : null;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_COMMON_OMIA && mRecyclerView != null && omiaAdapter != null) {
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();
                }
                omiaAdapter.swapCursor(data);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_COMMON_OMIA && mRecyclerView != null && omiaAdapter != null)
                omiaAdapter.swapCursor(null);
        }

//-------------------------------------------CUSTOM VIEW LISTENER---------------------------------------------------------//

        @Override
        public void onClickOMIA(String blogId, String cat_id, String productId) {
            // Family accounts must pass checkFamilyAvailable, or the tap is dropped before
            // anything is logged.
            if (!allowClick())
                return;
            String currentUser = SystemManager.getInstance().getCurrentUser();
            if (UserPreferencesManager.getInstance().getIsFamily(currentUser) && !PersonalLogic.getInstance().checkFamilyAvailable(getContext()))
                return;

            //功能點擊
            BookLogManager.getInstance().saveLogNewHomeClickEvent(name, "omia", blogId);

            // openReader receives blogId as its first argument, productId as its second and cat_id
            // as its third.
            openReader(blogId, productId, cat_id, BlogArticleFragment.ArticleIntent.OMIA);

            // A download log is sent only for a non-empty productId. Its package id comes from the
            // stored BookInfo when there is one, otherwise null, and the true flag makes the
            // download type 3.
            if (productId != null && productId.length() > 0) {
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(ModuleCommonFullFragmentV5.userId, productId);
                if (bookInfo != null)
                    sendUserDownloadLog(productId, bookInfo.getBookPackageId(), true);
                else
                    sendUserDownloadLog(productId, null, true);
            }
        }

        @Override
        public void onFollowOMIA(String productId, String cat_id) {
            if (!allowClick())
                return;
            if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof MainActivityV5)
                    ((MainActivityV5) fragmentActivity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                return;
            }

            String subject = "2";
            // The follow key joins cat_id and productId with no separator. Example: "c1" and "p9"
            // give "c1p9". Subject "2" is used both in checkBooOrder and in the request.
            String con_product_id = cat_id + productId;
            boolean isCancelOrder = BookLogic.getInstance().checkBooOrder(subject, con_product_id);
            //功能點擊
            BookLogManager.getInstance().saveLogNewHomeFollowEvent(name, isCancelOrder ? "remove_follow_omia" : "add_follow_omia", productId);

            UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
            if (missionToken != null) {
                String currentUser = SystemManager.getInstance().getCurrentUser();
                ShePair shePair = BookShelfLogic.getInstance().getDefaultPackage();
                // In this param, cat_id fills the slot that the other pages fill with the product
                // id. The first value of the default package pair fills the package slot, and the
                // name is empty.
                OrderBookNotificationParam param = new OrderBookNotificationParam(
                        missionToken.getX_CSRF_TOKEN(),
                        missionToken.getX_AUTH_TOKEN(),
                        subject,
                        con_product_id,
                        cat_id,
                        shePair.first,
                        currentUser,
                        ""
                );
                if (isCancelOrder) {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, 0, subTicket -> deleteTicket = subTicket);
                } else {
                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, 0, subTicket -> orderTicket = subTicket);
                }
            }
        }

//-------------------------------------------BUSINESS LOGIC 業務---------------------------------------------------------//

        private void openReader(String productId, String productPackageId, String productCategory, BlogArticleFragment.ArticleIntent articleIntent) {
            // When the user is not logged in, the login dialog opens and nothing else happens. A
            // running audio player is paused through the bus before the blog reader opens.
            if (!PersonalLogic.getInstance().isLogin()) {
                BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
                return;
            }

            if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning())
                BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());

            SyncDataLogic.getInstance().openBlogReader(getActivity(), productId, productPackageId, productCategory, true, articleIntent, ModuleCommonFullFragmentV5.ga_category);
        }

        /**
         * Builds the owner and rent package strings from the local database and sends them with
         * the user, session, book id, download type and category. It does nothing when the user is
         * logged out.
         */
        private void sendUserDownloadLog(String bookId, String packageId, boolean isPruchase) {
            if (!PersonalLogic.getInstance().isLogin())
                return;
            String userId = SystemManager.getInstance().getCurrentUser();
            String sessionId = UserPreferencesManager.getInstance().getSessionId();

            // Example: owner rows "A", "", "B" give "&pkgid=A,B". Empty ids are skipped, and a
            // comma is added only when the last character is not '='. Rows with no usable id leave
            // "&pkgid=", and a null or empty cursor leaves the string empty.
            StringBuilder ownerPkgId = new StringBuilder();
            Cursor cursor = BookDBManager.getInst().getBookAllPackageIdNotFilter(userId, bookId);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    ownerPkgId.append("&pkgid=");
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        int columnIndex = cursor.getColumnIndex("packageId");
                        String pkgid = cursor.getString(columnIndex);
                        if (pkgid != null && !"".equals(pkgid)) {
                            ownerPkgId.append(ownerPkgId.charAt(ownerPkgId.length() - 1) == '=' ? "" : ",").append(pkgid);
                        }
                        cursor.moveToNext();
                    }
                }
                // Each cursor is closed once its rows are read, before the next query reuses the
                // variable.
                cursor.close();
            }

            // A non-empty packageId replaces the whole owner string. Example: "P" gives
            // "&pkgid=P".
            if (packageId != null && packageId.length() > 0)
                ownerPkgId = new StringBuilder("&pkgid=" + packageId);

            // Rent ids are joined with commas, with none added after the row at the last index.
            // Example: "X" and "Y" give "&rent=X,Y". No rows, or a null cursor, give "&rent=free".
            StringBuilder rentPkgId = new StringBuilder();
            cursor = BookDBManager.getInst().getUserAllPackageOnId(userId);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    rentPkgId.append("&rent=");
                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {

                        int columnIndex = cursor.getColumnIndex("packageId");
                        String pkgId = cursor.getString(columnIndex);
                        if (pkgId != null && !"".equals(pkgId)) {
                            if (i == (cursor.getCount() - 1)) {
                                rentPkgId.append(pkgId);
                            } else {
                                rentPkgId.append(pkgId).append(",");
                            }
                        }
                        cursor.moveToNext();
                    }
                } else {
                    rentPkgId.append("&rent=free");
                }
                cursor.close();
            } else {
                rentPkgId.append("&rent=free");
            }

            // The download type is 1 by default and 3 when isPruchase is true. The category stays
            // empty when the book is not stored.
            int downloadtype = 1;
            String category = "";
            if (isPruchase)
                downloadtype = 3;

            BookInfo book = BookLogic.getInstance().getBookInfo(userId, bookId);
            if (book != null)
                category = book.getBook_category();

            UserDownloadLogRequestParam logRequestParam = new UserDownloadLogRequestParam(userId, bookId, sessionId, ownerPkgId.toString(), rentPkgId.toString(), downloadtype, category);
            SyncDataLogic.getInstance().sendUserDownloadLogV5(logRequestParam);
        }

//-------------------------------------------EVENT BUS---------------------------------------------------------//

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            // Same refresh rules as the other pages: a 2.6 s delay while the new home is visible,
            // and a host activity that must be a MainActivityV5.
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled())
                mHandler.postDelayed(this::restartLoader, 2600);
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            mHandler.post(this::restartLoader);
        }
    }
}
