/*
 * Shows a full-screen recommendations module as a ViewPager2 whose pages are three nested list
 * fragments: books, audio items and Omia items. MyFragmentAdapter decides which page fragment to
 * build for each position from the inherited typeList and records each page in hashMap. The scroll
 * arrows and the volume-key entry points look up the current page through hashMap and ask that
 * page to jump up or down. Each page fills its RecyclerView from a cursor loader with its own ID.
 * It reloads when Otto refresh events arrive and releases the loader when paused. Taps on a row
 * open a reader or an album, or toggle a follow order, and the static ga_ fields are shared by
 * every page for analytics.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.readusual;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.cyvoria.eReader.adapter.module.ModuleReadUsualFullCursorAdapter;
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
 * The host of the pager; each page class below is static, so it reaches this class's state only
 * through its static members or through the adapter's reference.
 */
public class ModuleReadUsualFullFragmentV5 extends ModuleFullBaseFragment implements View.OnClickListener{

    /**
     * Arrow buttons found in findViewEx; a tap on either one takes the same path as the matching
     * volume key.
     */
    private ImageView imgScrollUp , imgScrollDown;
    /**
     * Pager position to page fragment, filled only by MyFragmentAdapter.createFragment; building a
     * position again replaces its entry, and nothing here removes entries, so a page the pager has
     * dropped can stay mapped.
     */
    private HashMap<Integer, Fragment> hashMap = new HashMap<>();

    /**
     * The three flags go into the arguments under the keys "hasBooks", "hasAudios" and "hasBlogs";
     * the page list itself comes from the inherited typeList, not from these flags.
     */
    public static ModuleReadUsualFullFragmentV5 newInstance(boolean hasBook, boolean hasAudio, boolean hasBlog) {
        ModuleReadUsualFullFragmentV5 fragment = new ModuleReadUsualFullFragmentV5();
        Bundle args = new Bundle();
        args.putBoolean("hasBooks", hasBook);
        args.putBoolean("hasAudios", hasAudio);
        args.putBoolean("hasBlogs", hasBlog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void findViewEx() {
        imgScrollUp = mRootView.findViewById(R.id.imgScrollUp);
        imgScrollDown = mRootView.findViewById(R.id.imgScrollDown);
        imgScrollUp.setOnClickListener(v -> _ScrollUp());
        imgScrollDown.setOnClickListener(v -> _ScrollDown());
    }

    /**
     * Public entry for volume keys; it shares _ScrollUp with the up arrow, so the two inputs
     * always behave the same.
     */
    public void onVolumeUp() {
        _ScrollUp();
    }

    public void onVolumeDown() {
        _ScrollDown();
    }

    /**
     * Sends a one-step upward jump to whichever page is showing; a page whose type matches none of
     * the three classes is left alone.
     */
    private void _ScrollUp() {
        // With no adapter or no pages there is no current page to scroll. A position with no entry
        // yet, such as a page restored from saved state, is found by the pager's tag.
        if (null != viewPager2 && null != viewPager2.getAdapter() && viewPager2.getAdapter().getItemCount() > 0) {
            Fragment fragment = hashMap.get(viewPager2.getCurrentItem());
            if (fragment == null)
                fragment = getChildFragmentManager().findFragmentByTag("f" + viewPager2.getCurrentItem());
            // instanceof is false for null, so when neither the map nor the tag lookup finds a
            // page, nothing happens.
            if (fragment instanceof ReadUsualBookFragment) {
                ((ReadUsualBookFragment) fragment).onScrollUp();
            }
            else if (fragment instanceof ReadUsualAudioFragment) {
                ((ReadUsualAudioFragment) fragment).onScrollUp();
            }
            else if (fragment instanceof ReadUsualOmiaFragment) {
                ((ReadUsualOmiaFragment) fragment).onScrollUp();
            }
        }
    }

    /**
     * Mirror of _ScrollUp that calls onScrollDown on the current page, with the same map-then-tag
     * lookup and the same empty-pager guard.
     */
    private void _ScrollDown() {
        if (null != viewPager2 && null != viewPager2.getAdapter() && viewPager2.getAdapter().getItemCount() > 0) {
            Fragment fragment = hashMap.get(viewPager2.getCurrentItem());
            if (fragment == null)
                fragment = getChildFragmentManager().findFragmentByTag("f" + viewPager2.getCurrentItem());
            if (fragment instanceof ReadUsualBookFragment) {
                ((ReadUsualBookFragment) fragment).onScrollDown();
            }
            else if (fragment instanceof ReadUsualAudioFragment) {
                ((ReadUsualAudioFragment) fragment).onScrollDown();
            }
            else if (fragment instanceof ReadUsualOmiaFragment) {
                ((ReadUsualOmiaFragment) fragment).onScrollDown();
            }
        }
    }

    @Override
    protected int getRootViewLayout() {
        return R.layout.fragment_module_read_usual;
    }

    @Override
    protected String getModuleName() {
        return getString(R.string.mainpage_module_read_usual);
    }

    /**
     * Pages are children of this fragment through getChildFragmentManager and follow this
     * fragment's lifecycle, so they are paused and destroyed with it; each call builds a fresh
     * adapter.
     */
    @Override
    protected FragmentStateAdapter getFragmentAdapter() {
        return new MyFragmentAdapter(this, getChildFragmentManager(), getLifecycle());
    }

    /**
     * Otto subscriber; on any login change it pops the top entry of the activity-level back stack,
     * whatever that entry is, and does nothing when the fragment is detached.
     */
    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent loginStatusChangeEvent) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Turns the outer fragment's typeList into pages; the owner is held through a WeakReference,
     * so the adapter does not keep the outer fragment reachable once it is gone.
     */
    public static class MyFragmentAdapter extends FragmentStateAdapter {

        private final WeakReference<ModuleReadUsualFullFragmentV5> fragmentRef;

        public MyFragmentAdapter(ModuleReadUsualFullFragmentV5 fragment, FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment = null;

            if (fragmentRef != null && fragmentRef.get() != null) {
                if (fragmentRef.get().typeList.get(position) == DATA_TYPE.BOOK) {
                    fragment = ReadUsualBookFragment.newInstance();
                    this.fragmentRef.get().hashMap.put(position, fragment);
                }
                else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.AUDIO) {
                    fragment = ReadUsualAudioFragment.newInstance();
                    this.fragmentRef.get().hashMap.put(position, fragment);
                }
                else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.OMIA) {
                    fragment = ReadUsualOmiaFragment.newInstance();
                    this.fragmentRef.get().hashMap.put(position, fragment);
                }
                else {
                    fragment = ReadUsualBookFragment.newInstance();
                    this.fragmentRef.get().hashMap.put(position, fragment);
                }
            }
            else {
                fragment = ReadUsualBookFragment.newInstance();
                this.fragmentRef.get().hashMap.put(position, fragment);
            }

            return fragment;
        }

        @Override
        public int getItemCount() {
            int count = 0;

            if (fragmentRef != null && fragmentRef.get() != null) {
                count = fragmentRef.get().typeList.size();
            }

            return count;
        }
    }

    /**
     * Static so the static page classes can read and write them through the outer class name;
     * every instance and every page shares one copy, and ga_action and ga_label keep the last
     * audio click's values.
     */
    private static String ga_category = "";
    private static String ga_action = "";
    private static String ga_label = "";

    /**
     * Omia page: on phones it shows a vertical list with dividers, and when IS_EINK_AS_PAD is set
     * or the device is a pad it shows a two-column grid. Rows come from loader
     * ID_MODULE_READ_USUAL_OMIA, and taps open the blog reader and send a download log.
     */
    public static class ReadUsualOmiaFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
            ModuleReadUsualFullCursorAdapter.ModuleReadUsualOmiaListener {

        private static final String TAG = ReadUsualOmiaFragment.class.getSimpleName();
        /**
         * Each page kind uses its own loader ID (3021 book, 3022 audio, 3023 Omia), and every
         * callback below checks it before it touches the adapter.
         */
        public static final int ID_MODULE_READ_USUAL_OMIA =  3023;

        /**
         * Typed as LinearLayoutManager so it can hold either the list manager or the
         * GridLayoutManager subclass, which lets the scroll code below serve both layouts.
         */
        private LinearLayoutManager layoutManager;
        private ModuleReadUsualFullCursorAdapter omiaAdapter;
        /**
         * Set when a drag starts and cleared when the list next goes idle; it tells the snap
         * listener that the motion came from a finger, not from onScrollUp or onScrollDown.
         */
        private boolean isUserScrolling = false;
        /**
         * Latest state from onScrollStateChanged, which onScrolled reads to tell a fling in
         * progress (SETTLING) from a drag.
         */
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;

        @Override
        protected int getRecyclerViewId() {
            return R.id.rvOmiaMain;
        }

        public static ReadUsualOmiaFragment newInstance() {
            ReadUsualOmiaFragment fragment = new ReadUsualOmiaFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected int getFragmentLayout() {
            return R.layout.fragment_module_omia_recyclerview;
        }

        @Override
        protected String getClickEventMainItem() {
            return getString(R.string.mainpage_module_read_usual);
        }

        /**
         * The layout chosen here decides which layout manager the scroll methods work on. The
         * adapter gets this fragment in the Omia listener slot and null in the book and audio
         * slots, so taps only reach onClickOMIA and onFollowOMIA.
         */
        @Override
        protected void init() {
            if (!StaticResource.IS_EINK_AS_PAD && !SystemManager.getInstance().isPad()) {
                layoutManager = new LinearLayoutManager(getContext());
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModuleReadUsualFullCursorAdapter(getContext(), null, null, null, this, getActivity(), DATA_TYPE.OMIA);
                mRecyclerView.setAdapter(omiaAdapter);
                // Adds a drawable divider between rows of the phone list; the grid branch below
                // uses spacing instead.
                mRecyclerView.addItemDecoration(
                        new DividerItemDecoration(
                                getActivity(),
                                1,
                                getResources().getDrawable(R.drawable.module_vertical_list_divider)));
            }
            else {
                layoutManager = new GridLayoutManager(HBApplication.getAppContext(), 2);
                mRecyclerView.setLayoutManager(layoutManager);
                omiaAdapter = new ModuleReadUsualFullCursorAdapter(getContext(), null, null, null, this, getActivity(), DATA_TYPE.OMIA);
                mRecyclerView.setAdapter(omiaAdapter);
                int spanCount = 2;
                // convertDpToPixel(0) is zero pixels, so the grid decoration is added with no gap
                // between cells.
                int padding =  SystemManager.getInstance().convertDpToPixel(0);
                boolean includeEdge = false;
                mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, padding, includeEdge));

            }

            // Stops finger scrolling on an item. RecyclerView.scrollToPosition first calls
            // stopScroll, so the first onScrolled during a fling ends it at the first visible
            // item. Going idle after a drag then jumps once more to that item. Arrow and volume
            // jumps never enter DRAGGING, so they are not touched.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;

                    // The flag is cleared before the jump so the snap runs once per user gesture;
                    // the later idle from this jump does not snap again.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                        isUserScrolling = false;
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    }
                    else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    }
                }
            });

            // Runs after the adapter is set, because onLoadFinished drops the cursor while
            // omiaAdapter is null.
            initLoader();
        }

        /**
         * Jumps back by offset items from the first visible one, clamped at 0, and places that
         * item at the top. Example on a phone list: first visible 5, offset 2, target 3; first
         * visible 1 gives max(0, -1) = 0.
         */
        @Override
        protected void onScrollUp() {
            boolean isEinkAsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

            if (null != mRecyclerView && null != layoutManager) {
                if (null != omiaAdapter && omiaAdapter.getItemCount() > 0) {
                    int offset = isEinkAsPad ? 3 : 2; // Grid else list
                    int position = Math.max(0, layoutManager.findFirstVisibleItemPosition() - offset);
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        }

        /**
         * Jumps forward by offset items from the first visible one, clamped to the last index.
         * Example on a phone list of 10 items: first visible 8, offset 2, min(9, 10) = 9; an empty
         * list never gets here because of the item-count check.
         */
        @Override
        protected void onScrollDown() {
            boolean isEinkAsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

            if (null != mRecyclerView && null != layoutManager) {
                if (null != omiaAdapter && omiaAdapter.getItemCount() > 0) {
                    int offset = isEinkAsPad ? 3 : 2; // Grid else list
                    int lastPosition = layoutManager.findFirstVisibleItemPosition();
                    int position = Math.min(layoutManager.getItemCount() - 1, lastPosition + offset); // min to 最後一個位置
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        }

        /**
         * Rebuilds the loader only if onPause destroyed it; otherwise the existing loader keeps
         * delivering its cursor.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        /**
         * The loader is destroyed 1500 ms after pausing, and only if the page is still added, has
         * not resumed again in that time and still owns the loader. A pause followed by a resume
         * within the delay keeps the loader, while the book and audio pages destroy theirs at
         * once.
         */
        @Override
        public void onPause() {
            super.onPause();
            mHandler.postDelayed(() -> {
                if (isAdded() && !isResumed() && isLoaderExist) {
                    isLoaderExist = false;
                    destroyLoader(ID_MODULE_READ_USUAL_OMIA);
                }
            }, 1500);
        }

        /**
         * LoaderManager.initLoader reuses a live loader with this ID and creates one only if none
         * exists, so calling it again does not start a new query.
         */
        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_READ_USUAL_OMIA, null, this);
            isLoaderExist = true;
        }

        /**
         * restartLoader drops any loader with this ID and queries again. The isAdded check matters
         * because this method also runs from Handler posts that can fire after the fragment was
         * removed.
         */
        @Override
        public void restartLoader() {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_READ_USUAL_OMIA, null, this);
                isLoaderExist = true;
            }
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
            Loader<Cursor> loader = null;
            /** 回傳cursor */
            if (id == ID_MODULE_READ_USUAL_OMIA) {
                loader = BookShelfLogic.getInstance().getReadUsualBookLoader(ModuleReadUsualFullFragmentV5.userId, ModuleReadUsualFullFragmentV5.packageId, "2");
            }
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            // The mRecyclerView and omiaAdapter checks drop results that come in before init has
            // built the list.
            if (loader.getId() == ID_MODULE_READ_USUAL_OMIA && null != mRecyclerView && null != omiaAdapter) {
                // An empty result is swapped in too, as the loader closes the previous cursor.
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();
                }
                omiaAdapter.swapCursor(data);
            }
        }

        /**
         * Clearing the adapter's cursor before the loader closes it keeps the list from reading a
         * closed cursor.
         */
        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_READ_USUAL_OMIA && null != mRecyclerView && null != omiaAdapter) {
                omiaAdapter.swapCursor(null);
            }
        }

        /**
         * Nothing happens unless allowClick passes, and a family account must also pass
         * checkFamilyAvailable. A click is then logged and the reader opened. When guideUrl is
         * non-empty it is also used as the book id for a download log, with the package taken from
         * local BookInfo if the book is known and null otherwise.
         */
        @Override
        public void onClickOMIA(String bookId, String packageId, String guideUrl) {
            if (allowClick()) {
                String user = SystemManager.getInstance().getCurrentUser();
                boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(user);
                if (isFamily) {
                    if (!PersonalLogic.getInstance().checkFamilyAvailable(getContext())) {
                        return;
                    }
                }

                BookLogManager.getInstance().saveLogNewHomeClickEvent("為您推薦", "omia", bookId);

                openReader(bookId, guideUrl, packageId, BlogArticleFragment.ArticleIntent.OMIA);

                if (null != guideUrl && guideUrl.length() > 0) {
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(ModuleReadUsualFullFragmentV5.userId, guideUrl);
                    if (null != bookInfo) {
                        sendUserDownloadLog(guideUrl, bookInfo.getBookPackageId(), true);
                    }
                    else {
                        if (null == bookInfo) {
                            sendUserDownloadLog(guideUrl, null, true);
                        }
                        else {
                            HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                            List<String> list = new ArrayList<>();
                            list.add(guideUrl);

                            SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", list);
                        }
                    }
                }
            }
        }

        /**
         * Experience members who are logged in only get a toast. For others the follow state is
         * checked under type "2" with key packageId + bookId, e.g. "P1" + "B9" gives "P1B9". The
         * click is logged as add or remove from that state. An order call is sent only when a
         * mission token exists, so without one just the log is written.
         */
        @Override
        public void onFollowOMIA(String bookId, String packageId) {
            if (allowClick()) {
                /** 先做體驗會員判斷 */
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }
                    return;
                }

                String orderKey = packageId + bookId;
                boolean isBooOrder = BookLogic.getInstance().checkBooOrder("2", orderKey);
                BookLogManager.getInstance().saveLogNewHomeFollowEvent("為您推薦", isBooOrder? "remove_follow_omia" : "add_follow_omia", bookId);
                UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                if (null != missionToken) {
                    String user = SystemManager.getInstance().getCurrentUser();
                    ShePair shePair = BookShelfLogic.getInstance().getDefaultPackage();

                    OrderBookNotificationParam orderInfo = new OrderBookNotificationParam(
                            missionToken.getX_CSRF_TOKEN(),
                            missionToken.getX_AUTH_TOKEN(),
                            "2",
                            orderKey,
                            packageId,
                            shePair.first,
                            user,
                            "");

                    // An existing order calls buyOrJoinOrSubscribe with the remove flag true and
                    // keeps the returned ticket in deleteTicket; otherwise it adds and keeps the
                    // ticket in orderTicket.
                    if (isBooOrder) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderInfo, false, true, 0,
                                otl -> this.deleteTicket = otl);
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderInfo, false, false, 0,
                                otl -> this.orderTicket = otl);
                    }
                }

            }
        }

        /**
         * Signed-out users get the login dialog and nothing opens. If the shared audio player is
         * running, a pause event goes out on the bus before the blog reader opens, so audio is
         * stopped first.
         */
        private void openReader(String ISBN, String packageId, String sort, BlogArticleFragment.ArticleIntent articleIntent) {
            boolean isLogin = (PersonalLogic.getInstance().isLogin());
            if (!isLogin) {
                BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
                return;
            }
            if (HBApplication.getInstance().getMainActivity() != null) {
                if (MainActivityV5.getPlayerManager() != null) {
                    if (MainActivityV5.getPlayerManager().isRunning()) {
                        BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
                    }
                }
            }

            SyncDataLogic.getInstance().openBlogReader(getActivity(), ISBN, packageId, sort, true, articleIntent, ModuleReadUsualFullFragmentV5.ga_category);
        }

        /**
         * Sends nothing when signed out. The report holds the user, book, session, a buy string, a
         * rent string, a status of 3 when the caller passes true and 1 otherwise, and the book
         * category, or "" when the book is not stored locally.
         */
        private void sendUserDownloadLog(String bookId, String packageId, boolean isInternetAvailable) {
            boolean isLogin = (PersonalLogic.getInstance().isLogin());
            if (!isLogin) {
                return;
            }

            String userID = SystemManager.getInstance().getCurrentUser();
            String sessionId = UserPreferencesManager.getInstance().getSessionId();

            final StringBuilder buy = new StringBuilder();
            // Every package row for this book becomes "&pkgid=" plus the non-empty ids joined by
            // commas, e.g. rows "A", "" and "B" give "&pkgid=A,B"; an empty or null cursor leaves
            // buy empty.
            Cursor buyCursor = BookDBManager.getInst().getBookAllPackageIdNotFilter(userID, bookId);

            if (buyCursor != null) {
                if (buyCursor.getCount() > 0) {
                    buy.append("&pkgid=");
                    buyCursor.moveToFirst();
                    for (int i = 0; i < buyCursor.getCount(); i++) {
                        String packageid = buyCursor.getString(buyCursor.getColumnIndex("packageId"));

                        if (packageid != null && !"".equals(packageid)) {
                            // A comma goes in only once something follows the prefix, so skipped
                            // empty ids never leave a leading comma.
                            if (buy.length() > "&pkgid=".length()) {
                                buy.append(",");
                            }
                            buy.append(packageid);
                        }
                        buyCursor.moveToNext();
                    }
                }
                buyCursor.close();
            }

            // A package id from the caller replaces the whole list, e.g. "P7" gives "&pkgid=P7"
            // whatever the database returned.
            if (packageId != null && packageId.length() > 0) {
                buy.setLength(0);
                buy.append("&pkgid=").append(packageId);
            }

            final StringBuilder rent = new StringBuilder();
            // All of the user's package rows become "&rent=" plus their ids, e.g. "A" and "B" give
            // "&rent=A,B"; no rows or a null cursor give "&rent=free".
            Cursor rentCursor = BookDBManager.getInst().getUserAllPackageOnId(userID);

            if (rentCursor != null) {
                if (rentCursor.getCount() > 0) {
                    rent.append("&rent=");
                    rentCursor.moveToFirst();
                    for (int i = 0; i < rentCursor.getCount(); i++) {
                        String packageid = rentCursor.getString(rentCursor.getColumnIndex("packageId"));

                        if (packageid != null && !"".equals(packageid)) {
                            if (i == rentCursor.getCount() - 1) {
                                rent.append(packageid);
                            } else {
                                rent.append(packageid).append(",");
                            }
                        }
                        rentCursor.moveToNext();
                    }
                }
                else {
                    rent.append("&rent=free");
                }
                rentCursor.close();
            }
            else {
                rent.append("&rent=free");
            }

            int downloadStatus = isInternetAvailable ? 3 : 1;
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userID, bookId);
            String categoryId = "";

            if (null != bookInfo) {
                categoryId = bookInfo.getBook_category();
            }

            final UserDownloadLogRequestParam param = new UserDownloadLogRequestParam(userID, bookId, sessionId, buy.toString(), rent.toString(), downloadStatus, categoryId);
            SyncDataLogic.getInstance().sendUserDownloadLogV5(param);
        }

        /**
         * Refresh events only reload while MainActivityV5 reports the new home visible, and the
         * restart runs 2600 ms later through the inherited handler.
         */
        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            if (null != getActivity()) {
                boolean isNewHomeVisibled = ((MainActivityV5) getActivity()).isNewHomeVisibled();
                if (isNewHomeVisibled) {
                    mHandler.postDelayed(this::restartLoader, 2600);
                }
            }
        }

        /**
         * Posting moves the reload out of the Otto dispatch onto the handler's queue;
         * restartLoader's isAdded check covers a page that has gone by then.
         */
        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            mHandler.post(this::restartLoader);
        }
    }

    /**
     * Book page: a grid of 3 columns when IS_EINK_AS_PAD is set or on a pad, and 2 columns
     * otherwise, fed by loader ID_MODULE_READ_USUAL_BOOK. A tap locks the main page API, requests
     * the book list by ISBN, and hands the tap details to the handler. The lock is released when
     * the matching reply arrives.
     */
    public static class ReadUsualBookFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
            ModuleReadUsualFullCursorAdapter.ModuleReadUsualBookListener {

        private static final String TAG = ReadUsualBookFragment.class.getSimpleName();
        public static final int ID_MODULE_READ_USUAL_BOOK =  3021;

        private GridLayoutManager layoutManager;
        private ModuleReadUsualFullCursorAdapter bookAdapter;
        /**
         * Tag that pairs RequestEventGetBookList replies with this page. Math.random() * 9999 lies
         * in [0, 9999), so adding 1 and casting gives 1 to 9999; two pages can draw the same
         * value.
         */
        private int randomViewIDForISBN = 0;
        private boolean isUserScrolling = false;
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;

        @Override
        protected int getRecyclerViewId() {
            return R.id.rvBookMain;
        }

        public static ReadUsualBookFragment newInstance() {
            ReadUsualBookFragment fragment = new ReadUsualBookFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected int getFragmentLayout() {
            return R.layout.fragment_module_book_recyclerview;
        }

        @Override
        protected String getClickEventMainItem() {
            return getString(R.string.mainpage_module_read_usual);
        }

        @Override
        protected void init() {
            randomViewIDForISBN = (int) ((Math.random() * 9999) + 1);

            boolean isEinkAsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
            // The grid's column count and the spacing decoration's spanCount come from the same
            // test, so both always agree.
            layoutManager = new GridLayoutManager(HBApplication.getAppContext(), isEinkAsPad ? 3 : 2);
            mRecyclerView.setLayoutManager(layoutManager);
            // This fragment goes in the adapter's book listener slot only, so taps reach
            // onClickBook and onFollowBook.
            bookAdapter = new ModuleReadUsualFullCursorAdapter(getContext(), null, this, null, null, getActivity(), DATA_TYPE.BOOK);
            mRecyclerView.setAdapter(bookAdapter);
            int spanCount = isEinkAsPad ? 3 : 2;
            int padding =  SystemManager.getInstance().convertDpToPixel(0);
            boolean includeEdge = false;
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, padding, includeEdge));

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;

                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                        isUserScrolling = false;
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    }
                    else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    }
                }
            });

            initLoader();
        }

        @Override
        protected void onScrollUp() {
            boolean isEinkAsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

            if (null != mRecyclerView && null != layoutManager) {
                if (null != bookAdapter && bookAdapter.getItemCount() > 0) {
                    // The offset equals the column count, so one press moves one grid row, e.g. 3
                    // columns with first visible item 7 jumps to 4, and first visible 2 jumps to
                    // 0.
                    int offset = isEinkAsPad ? 3 : 2; // Grid column 3 or 2
                    int position = Math.max(0, layoutManager.findFirstVisibleItemPosition() - offset);
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        }

        @Override
        protected void onScrollDown() {
            boolean isEinkAsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

            if (null != mRecyclerView && null != layoutManager) {
                if (null != bookAdapter && bookAdapter.getItemCount() > 0) {
                    int offset = isEinkAsPad ? 3 : 2; // Grid column 3 or 2
                    int lastPosition = layoutManager.findFirstVisibleItemPosition();
                    // Example with 2 columns and 9 items: first visible 6 gives min(8, 8) = 8, so
                    // a short last row stays reachable and is never passed.
                    int position = Math.min(layoutManager.getItemCount() - 1, lastPosition + offset); // min to 最後一個位置
                    layoutManager.scrollToPositionWithOffset(position, 0);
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

        /**
         * Unlike the Omia page, the loader is released as soon as the page pauses, and onResume
         * restarts it.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_MODULE_READ_USUAL_BOOK);
            }
        }

        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_READ_USUAL_BOOK, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_READ_USUAL_BOOK, null, this);
                isLoaderExist = true;
            }
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
            Loader<Cursor> loader = null;
            /** 回傳cursor */
            if (id == ID_MODULE_READ_USUAL_BOOK) {
                // Type argument "0" picks the book query, with the same static userId and
                // packageId as the other pages.
                loader = BookShelfLogic.getInstance().getReadUsualBookLoader(ModuleReadUsualFullFragmentV5.userId, ModuleReadUsualFullFragmentV5.packageId, "0");
            }
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_READ_USUAL_BOOK && null != mRecyclerView && null != bookAdapter) {
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();
                }
                bookAdapter.swapCursor(data);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_READ_USUAL_BOOK && null != mRecyclerView && null != bookAdapter) {
                bookAdapter.swapCursor(null);
            }
        }

        @Override
        public void onClickBook(String categoryId, String bookId, AdapterExtraData extraData) {
            if (allowClick()) {
                if (HBApplication.getInstance().getMainActivity() != null && HBApplication.getInstance().getMainActivity().getCurrentContentFragment() instanceof MainPageFragmentV5) {
                    HBApplication.getInstance().getMainActivity().setMainPageAPILock();
                }
                else {
                    return;
                }

                // The string form of randomViewIDForISBN travels with the request, so only this
                // page's subscriber treats the reply as its own.
                SyncDataLogic.getInstance().getBookListByISBNV5(ModuleReadUsualFullFragmentV5.packageId, extraData.isbn, randomViewIDForISBN + "");

                // The tap details go in a Bundle: time, categoryId, bookId, isbn and the four
                // extraData flags. They reach the inherited mHandler 100 ms later as a Message
                // with what 7777.
                Message message = new Message();
                message.what = 7777;
                Bundle data = new Bundle();
                data.putLong("time", System.currentTimeMillis());
                data.putString("categoryId", categoryId);
                data.putString("bookId", bookId);
                data.putString("isbn", extraData.isbn);
                data.putBoolean("is18X", extraData.is18X);
                data.putBoolean("isMultipleBook", extraData.isMultipleBook);
                data.putBoolean("isGeneralBook", extraData.isGeneralBook);
                data.putBoolean("isSeriesBook", extraData.isSeriesBook);
                message.setData(data);
                mHandler.sendMessageDelayed(message, 100);
            }
        }

        @Override
        public void onFollowBook(String mBookId) {
            if (allowClick()) {
                /** 先做體驗會員判斷 */
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }
                    return;
                }

                if (SystemManager.checkNetWorkState(getActivity())) {
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), mBookId);
                    if (null != bookInfo && bookInfo.getOrderType() == 1) {
                        boolean isBooOrder = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());
                        BookLogManager.getInstance().saveLogNewHomeFollowEvent("為您推薦", isBooOrder? "remove_follow_book" : "add_follow_book", mBookId);

                        UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                        if (null != missionToken) {
                            String user = SystemManager.getInstance().getCurrentUser();
                            OrderBookNotificationParam orderInfo = new OrderBookNotificationParam(
                                    missionToken.getX_CSRF_TOKEN(),
                                    missionToken.getX_AUTH_TOKEN(),
                                    "0",
                                    bookInfo.getBook_ISBN(),
                                    mBookId,
                                    bookInfo.getBookPackageId(),
                                    user,
                                    bookInfo.getBook_name());

                            // As with Omia, an existing order is removed and its ticket kept in
                            // deleteTicket, otherwise an add goes out and the ticket is kept in
                            // orderTicket; the book's order type is passed along here.
                            if (isBooOrder) {
                                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderInfo, false, true, bookInfo.getOrderType(),
                                        otl -> this.deleteTicket = otl);
                            } else {
                                BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderInfo, false, false, bookInfo.getOrderType(),
                                        otl -> this.orderTicket = otl);
                            }
                        }
                    }
                    else {
                        SystemManager.getInstance().gotoBookStore(getActivity());
                    }
                }
            }
        }

        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList requestEventGetBookList) {
            if (requestEventGetBookList.viewId == null || !requestEventGetBookList.viewId.equalsIgnoreCase(randomViewIDForISBN + "")) {
                return;
            }

            if (!isAdded()) {
                return;
            }

            if (HBApplication.getInstance().getMainActivity() != null && HBApplication.getInstance().getMainActivity().getCurrentContentFragment() instanceof MainPageFragmentV5) {
                HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
            }
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            if (null != getActivity()) {
                boolean isNewHomeVisibled = ((MainActivityV5) getActivity()).isNewHomeVisibled();
                if (isNewHomeVisibled) {
                    mHandler.postDelayed(this::restartLoader, 2600);
                }
            }
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            mHandler.post(this::restartLoader);
        }
    }

    /**
     * Audio page: the same grid and scroll rules as the book page, fed by loader
     * ID_MODULE_READ_USUAL_AUDIO. A tap opens the album at once if its category data is stored
     * locally. Otherwise it fetches the category and opens the album when the matching list event
     * arrives.
     */
    public static class ReadUsualAudioFragment extends ModuleBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
            ModuleReadUsualFullCursorAdapter.ModuleReadUsualAudioListener {

        private static final String TAG = ReadUsualAudioFragment.class.getSimpleName();
        public static final int ID_MODULE_READ_USUAL_AUDIO = 3022;

        private GridLayoutManager layoutManager;
        private ModuleReadUsualFullCursorAdapter audioAdapter;
        private boolean isUserScrolling = false;
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;

        @Override
        protected int getRecyclerViewId() {
            return R.id.rvAudioMain;
        }

        public static ReadUsualAudioFragment newInstance() {
            ReadUsualAudioFragment fragment = new ReadUsualAudioFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected int getFragmentLayout() {
            return R.layout.fragment_module_audio_recyclerview;
        }

        @Override
        protected String getClickEventMainItem() {
            return getString(R.string.mainpage_module_read_usual);
        }

        @Override
        protected void init() {
            boolean isEinkAsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();
            layoutManager = new GridLayoutManager(HBApplication.getAppContext(), isEinkAsPad ? 3 : 2);
            mRecyclerView.setLayoutManager(layoutManager);
            // This fragment fills the adapter's audio listener slot, so taps reach onClickAudio
            // and onFollowAudio.
            audioAdapter = new ModuleReadUsualFullCursorAdapter(getContext(), null, null, this, null, getActivity(), DATA_TYPE.AUDIO);
            mRecyclerView.setAdapter(audioAdapter);
            int spanCount = isEinkAsPad ? 3 : 2;
            int padding =  SystemManager.getInstance().convertDpToPixel(0);
            boolean includeEdge = false;
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, padding, includeEdge));

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;

                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                        isUserScrolling = false;
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    }
                    else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (isUserScrolling && currentScrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    }
                }
            });

            initLoader();
        }

        @Override
        protected void onScrollUp() {
            boolean isEinkAsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

            if (null != mRecyclerView && null != layoutManager) {
                if (null != audioAdapter && audioAdapter.getItemCount() > 0) {
                    int offset = isEinkAsPad ? 3 : 2; // Grid column 3 or 2
                    int position = Math.max(0, layoutManager.findFirstVisibleItemPosition() - offset);
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        }

        @Override
        protected void onScrollDown() {
            boolean isEinkAsPad = StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad();

            if (null != mRecyclerView && null != layoutManager) {
                if (null != audioAdapter && audioAdapter.getItemCount() > 0) {
                    int offset = isEinkAsPad ? 3 : 2; // Grid column 3 or 2
                    int lastPosition = layoutManager.findFirstVisibleItemPosition();
                    int position = Math.min(layoutManager.getItemCount() - 1, lastPosition + offset); // min to 最後一個位置
                    layoutManager.scrollToPositionWithOffset(position, 0);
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
            if (isLoaderExist) {
                isLoaderExist = false;
                destroyLoader(ID_MODULE_READ_USUAL_AUDIO);
            }
        }

        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_READ_USUAL_AUDIO, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_READ_USUAL_AUDIO, null, this);
                isLoaderExist = true;
            }
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
            Loader<Cursor> loader = null;
            /** 回傳cursor */
            if (id == ID_MODULE_READ_USUAL_AUDIO) {
                // Type argument "1" picks the audio query.
                loader = BookShelfLogic.getInstance().getReadUsualBookLoader(ModuleReadUsualFullFragmentV5.userId, ModuleReadUsualFullFragmentV5.packageId, "1");
            }
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_READ_USUAL_AUDIO  && null != mRecyclerView && null != audioAdapter) {
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();
                }
                audioAdapter.swapCursor(data);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_READ_USUAL_AUDIO && null != mRecyclerView && null != audioAdapter) {
                audioAdapter.swapCursor(null);
            }
        }

        /**
         * Category and product waiting to open once their list is fetched; "" means nothing is
         * waiting, and a later tap overwrites an earlier one.
         */
        private String categoryIdSaved = "";
        private String productIdSaved = "";

        @Override
        public void onClickAudio(String Category, String ProductId) {
            if (allowClick()) {
                BookLogManager.getInstance().saveLogNewHomeClickEvent("為您推薦", "audio", ProductId);

                ModuleReadUsualFullFragmentV5.ga_label = getString(R.string.label_audio_info) + "_" + ProductId;
                ModuleReadUsualFullFragmentV5.ga_action = getString(R.string.action_open);
                HBApplication.setFirebaseLogEvent(ModuleReadUsualFullFragmentV5.ga_category, ModuleReadUsualFullFragmentV5.ga_action, ModuleReadUsualFullFragmentV5.ga_label, null);

                String user = SystemManager.getInstance().getCurrentUser();
                ShePair shePair = BookShelfLogic.getInstance().getDefaultPackage();

                if (SyncDataLogic.getInstance().getAudioCategoryDataCount(user, shePair.first, Category) > 0) {
                    openAudioBook(Category, ProductId);
                } else {
                    categoryIdSaved = Category;
                    productIdSaved = ProductId;
                    shePair = BookShelfLogic.getInstance().getDefaultPackage();
                    SyncDataLogic.getInstance().getAudioBookListV5(Category, shePair.first, false);
                    Toast.makeText(getContext(), "資料準備中", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onFollowAudio(String Category, String ProductId, String Package, String ProductName) {
            if (allowClick()) {
                /** 先做體驗會員判斷 */
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MainActivityV5) {
                        ((MainActivityV5) activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
                    }
                    return;
                }

                String userID = SystemManager.getInstance().getCurrentUser();
                String orderRule = userID + Package + ProductId;
                boolean isBooOrder = BookLogic.getInstance().checkBooOrder("1", orderRule);
                BookLogManager.getInstance().saveLogNewHomeFollowEvent("為您推薦", isBooOrder? "remove_follow_audio" : "add_follow_audio", ProductId);

                UserPreferencesManager.MissionToken missionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                if (null != missionToken) {
                    OrderBookNotificationParam orderInfo = new OrderBookNotificationParam(
                            missionToken.getX_CSRF_TOKEN(),
                            missionToken.getX_AUTH_TOKEN(),
                            "1",
                            orderRule,
                            ProductId,
                            Package,
                            userID,
                            ProductName);

                    if (isBooOrder) {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderInfo, false, true, 0,
                                otl -> this.deleteTicket = otl);
                    } else {
                        BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), orderInfo, false, false, 0,
                                otl -> this.orderTicket = otl);
                    }
                }
            }
        }

        @Subscribe
        public void onGetListDataDone(RequestEventGetAudioBookList requestEventGetAudioBookList) {
            if (requestEventGetAudioBookList.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
                if (categoryIdSaved.equalsIgnoreCase(requestEventGetAudioBookList.categoryIds)) {
                    // The open is posted to the handler so the fragment transaction runs after the
                    // Otto dispatch, and the pending fields are cleared only after openAudioBook
                    // has read them.
                    mHandler.post(() -> {
                        openAudioBook(categoryIdSaved, productIdSaved);
                        categoryIdSaved = "";
                        productIdSaved = "";
                    });
                }
                else {
                    categoryIdSaved = "";
                    productIdSaved = "";
                }
            }
            else {
                categoryIdSaved = "";
                productIdSaved = "";
            }
        }

        /**
         * AudioAlbumFragment gets the outer static packageId, the category, the product and
         * ga_category. It replaces the content of main_full_layout in the activity's fragment
         * manager, and the back stack entry lets Back return here. requireActivity throws if the
         * page is no longer attached.
         */
        private void openAudioBook(String Category, String ProductId) {
            AudioAlbumFragment audioAlbumFragment = new AudioAlbumFragment();
            Bundle bundle = new Bundle();
            bundle.putString("PackageId", ModuleReadUsualFullFragmentV5.packageId);
            bundle.putString("Category", Category);
            bundle.putString("ProductId", ProductId);
            bundle.putString("ga_category", ModuleReadUsualFullFragmentV5.ga_category);
            audioAlbumFragment.setArguments(bundle);
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.main_full_layout, audioAlbumFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            if (null != getActivity()) {
                boolean isNewHomeVisibled = ((MainActivityV5) getActivity()).isNewHomeVisibled();
                if (isNewHomeVisibled) {
                    mHandler.postDelayed(this::restartLoader, 2600);
                }
            }
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            mHandler.post(this::restartLoader);
        }
    }
}
