/*
 * Hosts a ViewPager2 whose pages list newly released books, audio albums or OMIA items, each page
 * chosen by the typeList entry at its position and filled by a cursor loader over BookShelfLogic's
 * new-release query. The adapter records each page it creates in hashMap, so the host's up/down
 * buttons and the volume keys can forward a one-row scroll to the current page. Each page drops
 * its loader after pausing (the OMIA page after a delay). It rebuilds the loader on resume or on
 * refresh events from the Otto bus. Item taps lead to the main page, an album or the blog reader,
 * and follow taps create or remove order tickets. All pages read the static userId and packageId
 * through the host class, and a login status change pops the host off the back stack.
 */
package com.cyvoria.eReader.fragment.bookshelf.module.newarrival;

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
import com.cyvoria.eReader.adapter.module.ModuleNewArrivalFullCursorAdapter;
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
 * Inherits viewPager2, typeList, mRootView and the static userId and packageId from
 * ModuleFullBaseFragment; the adapter and the nested pages reach the host's state through these.
 */
public class ModuleNewArrivalFullFragmentV5 extends ModuleFullBaseFragment implements View.OnClickListener {
    /**
     * Page-scroll buttons wired in findViewEx; each tap moves the current page by one row.
     */
    private ImageView imgScrollUp, imgScrollDown;

    /**
     * Maps a pager position to the page the adapter created for it, so the scroll routines can
     * reach the current page; an entry is overwritten when its position is created again and
     * nothing here removes entries.
     */
    private HashMap<Integer, Fragment> hashMap = new HashMap<>();

    /**
     * Analytics values are static, so every instance shares them: ga_category stays empty and is
     * also handed to the album page, and ga_label is overwritten on each audio click just before
     * it is logged.
     */
    private static final String ga_category = "";        //  category
    private static String ga_action = "";                //  event
    private static String ga_label = "";                //  event name

    //----------------------------------------------------------------------------------------------
    // Init Method
    public static ModuleNewArrivalFullFragmentV5 newInstance(boolean hasBooks, boolean hasAudios, boolean hasBlogs) {
        // Passing the flags as arguments rather than fields lets them survive the fragment being
        // recreated from saved state.
        ModuleNewArrivalFullFragmentV5 f = new ModuleNewArrivalFullFragmentV5();

        //  pass data to fragment
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasBooks", hasBooks);
        bundle.putBoolean("hasAudios", hasAudios);
        bundle.putBoolean("hasBlogs", hasBlogs);
        f.setArguments(bundle);

        return f;
    }

    @Override
    protected void findViewEx() {
        // Both buttons and the volume-key hooks below end in the same private scroll routines, so
        // paging behaves the same however it is triggered.
        imgScrollUp = mRootView.findViewById(R.id.imgScrollUp);
        imgScrollDown = mRootView.findViewById(R.id.imgScrollDown);

        imgScrollUp.setOnClickListener(v -> _ScrollUp());
        imgScrollDown.setOnClickListener(v -> _ScrollDown());
    }

    /**
     * Volume keys page the list exactly like the up button; the choice of page type happens in
     * _ScrollUp, not here.
     */
    public void onVolumeUp() {
        _ScrollUp();
    }

    public void onVolumeDown() {
        _ScrollDown();
    }

    private void _ScrollUp() {
        // With no adapter or no pages yet, a press does nothing.
        if (viewPager2 != null && viewPager2.getAdapter() != null && viewPager2.getAdapter().getItemCount() > 0) {
            // The pager's current item index is the key into hashMap, as createFragment stores each
            // page under its position; a page restored from saved state is found by the pager's tag.
            Fragment fragment = hashMap.get(viewPager2.getCurrentItem());
            if (fragment == null)
                fragment = getChildFragmentManager().findFragmentByTag("f" + viewPager2.getCurrentItem());
            // Dispatch by concrete page type; if neither lookup finds a page for the position the
            // result is null and the call is a no-op.
            if (fragment instanceof NewArrivalBookFragment) {
                ((NewArrivalBookFragment) fragment).onScrollUp();
            } else if (fragment instanceof NewArrivalAudioFragment) {
                ((NewArrivalAudioFragment) fragment).onScrollUp();
            } else if (fragment instanceof NewArrivalOmiaFragment) {
                ((NewArrivalOmiaFragment) fragment).onScrollUp();
            }
        }
    }

    private void _ScrollDown() {
        if (viewPager2 != null && viewPager2.getAdapter() != null && viewPager2.getAdapter().getItemCount() > 0) {
            // Same lookup and dispatch as _ScrollUp, calling onScrollDown instead.
            Fragment fragment = hashMap.get(viewPager2.getCurrentItem());
            if (fragment == null)
                fragment = getChildFragmentManager().findFragmentByTag("f" + viewPager2.getCurrentItem());
            if (fragment instanceof NewArrivalBookFragment) {
                ((NewArrivalBookFragment) fragment).onScrollDown();
            } else if (fragment instanceof NewArrivalAudioFragment) {
                ((NewArrivalAudioFragment) fragment).onScrollDown();
            } else if (fragment instanceof NewArrivalOmiaFragment) {
                ((NewArrivalOmiaFragment) fragment).onScrollDown();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Override ModuleBaseFragment Method
    @Override
    protected int getRootViewLayout() {
        return R.layout.fragment_module_new_arrival;
    }

    @Override
    protected String getModuleName() {
        return this.getString(R.string.mainpage_module_new_arrival);
    }

    @Override
    protected FragmentStateAdapter getFragmentAdapter() {
        // Pages become children of this fragment, and the adapter gets a reference back to it so
        // it can read typeList and fill hashMap as pages are created.
        return new ModuleNewArrivalFullFragmentV5.MyFragmentAdapter(this, getChildFragmentManager(), getLifecycle());
    }

    //----------------------------------------------------------------------------------------------
    // Event Bus Method
    @Subscribe
    public void onLoginStatusChange(LoginStatusChangeEvent event) {
        //  only supply in ModuleNewArrivalFullFragmentV5
        //  pop current fragment
        FragmentActivity activity = getActivity();
        // Pops the top entry of the activity's back stack, which closes this full-screen module
        // when it was the last transaction added; with no activity nothing happens.
        if (activity != null) activity.getSupportFragmentManager().popBackStack();
    }

    //----------------------------------------------------------------------------------------------
    // Customer Class
    //  Fragment List
    public static class MyFragmentAdapter extends FragmentStateAdapter {
        /**
         * Held weakly so the adapter, which the pager keeps, does not keep a destroyed host
         * fragment alive.
         */
        private final WeakReference<ModuleNewArrivalFullFragmentV5> fragmentRef;

        public MyFragmentAdapter(ModuleNewArrivalFullFragmentV5 fragment, FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public int getItemCount() {
            // Once the host has been collected the pager sees zero pages.
            if (fragmentRef == null || fragmentRef.get() == null) {
                return 0;
            }
            // One page per typeList entry, in list order.
            return fragmentRef.get().typeList.size();
        }

        @Override
        public Fragment createFragment(int position) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                // The page type comes from typeList at the position the pager asks for, and each
                // created page is stored in the host's hashMap under that position, which is how
                // the scroll routines find it.
                if (fragmentRef.get().typeList.get(position) == DATA_TYPE.BOOK) {
                    ModuleNewArrivalFullFragmentV5.NewArrivalBookFragment fragment = ModuleNewArrivalFullFragmentV5.NewArrivalBookFragment.newInstance();
                    fragmentRef.get().hashMap.put(position, fragment);
                    return fragment;
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.AUDIO) {
                    ModuleNewArrivalFullFragmentV5.NewArrivalAudioFragment fragment = ModuleNewArrivalFullFragmentV5.NewArrivalAudioFragment.newInstance();
                    fragmentRef.get().hashMap.put(position, fragment);
                    return fragment;
                } else if (fragmentRef.get().typeList.get(position) == DATA_TYPE.OMIA) {
                    ModuleNewArrivalFullFragmentV5.NewArrivalOmiaFragment fragment = ModuleNewArrivalFullFragmentV5.NewArrivalOmiaFragment.newInstance();
                    fragmentRef.get().hashMap.put(position, fragment);
                    return fragment;
                }
            }
            // Any type other than BOOK, AUDIO or OMIA falls back to a book page, recorded in
            // hashMap the same way.
            ModuleNewArrivalFullFragmentV5.NewArrivalBookFragment fragment = ModuleNewArrivalFullFragmentV5.NewArrivalBookFragment.newInstance();
            fragmentRef.get().hashMap.put(position, fragment);
            return fragment;
        }
    }

    //  Fragment
    public static class NewArrivalBookFragment extends ModuleBaseFragment implements
            LoaderManager.LoaderCallbacks<Cursor>,
            ModuleNewArrivalFullCursorAdapter.ModuleNewArrivalBookListener {
        //----------------------------------------------------------------------------------------------
        // local variable
        private static final String TAG = ModuleNewArrivalFullFragmentV5.NewArrivalBookFragment.class.getSimpleName();

        /**
         * Loader ID checked in each loader callback, so this page reacts only to its own loader.
         */
        public static final int ID_MODULE_NEW_ARRIVAL_BOOK = 3031;

        /**
         * Grid of 3 columns on pads and 2 otherwise; kept as a field because the snapping and
         * paging code reads first-visible positions from it.
         */
        private GridLayoutManager layoutManager;
        private ModuleNewArrivalFullCursorAdapter bookAdapter;

        //  random view id
        private int randomViewIDForISBN = 0;

        //  snap to the first visible item after a user scroll
        private boolean isUserScrolling = false;
        /**
         * isUserScrolling is set when a drag starts and cleared when scrolling returns to idle;
         * currentScrollState mirrors the latest state so onScrolled can tell a fling that follows
         * a drag (settling) from other movement.
         */
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;

        //----------------------------------------------------------------------------------------------
        // Init Method
        public static ModuleNewArrivalFullFragmentV5.NewArrivalBookFragment newInstance() {
            // The bundle is empty; the page takes its query parameters from the host's static
            // userId and packageId instead.
            ModuleNewArrivalFullFragmentV5.NewArrivalBookFragment f = new ModuleNewArrivalFullFragmentV5.NewArrivalBookFragment();

            //  pass data to fragment
            Bundle bundle = new Bundle();
            f.setArguments(bundle);

            return f;
        }

        @Override
        protected int getFragmentLayout() {
            // Layout and list ID behind mRecyclerView, which init uses without a null check.
            return R.layout.fragment_module_book_recyclerview;
        }

        @Override
        protected int getRecyclerViewId() {
            return R.id.rvBookMain;
        }

        @Override
        protected String getClickEventMainItem() {
            // Click-event label for this page, the same module name string the host shows.
            return this.getString(R.string.mainpage_module_new_arrival);
        }
        //----------------------------------------------------------------------------------------------
        // Override ModuleBaseFragment Method

        @Override
        protected void init() {
            //----------------------------------------------------------------------------------------------
            //  generate a random for view id
            randomViewIDForISBN = (int) (Math.random() * 9999 + 1);

            // Pads, or e-ink devices flagged to act as pads, get three columns and phones two; the
            // scroll methods repeat this test so one step matches one row.
            boolean isPad;
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                isPad = true;
            } else {
                isPad = false;
            }

            //  recyclerview setup
            layoutManager = new GridLayoutManager(HBApplication.getAppContext(), isPad ? 3 : 2);
            // Built with the application context, so the layout manager holds no reference to the
            // activity.
            mRecyclerView.setLayoutManager(layoutManager);

            //   recyclerview adapter
            bookAdapter = new ModuleNewArrivalFullCursorAdapter(getContext(), null, this, null, null, DATA_TYPE.BOOK);

            // The adapter starts without a cursor; rows appear once onLoadFinished swaps one in.
            mRecyclerView.setAdapter(bookAdapter);

            //  recyclerview item animator
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            //  Span Count and Spacing
            int spanCount = isPad ? 3 : 2;
            SystemManager systemManager = SystemManager.getInstance();
            int spacing = 0;
            // The decoration gets the same column count as the layout manager and the pixel value
            // for 0 dp as spacing.
            spacing = systemManager.convertDpToPixel(0);
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));

            //----------------------------------------------------------------------------------------------
            //  snap to the first visible item after a user scroll
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;
                    // When a drag ends (idle with the flag set) the list jumps to the first
                    // visible item so it rests on an item boundary; a new drag arms the flag
                    // again.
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
                    // During a fling that follows a drag, the first scroll frame jumps to the
                    // first visible item; RecyclerView.scrollToPosition stops the running scroll,
                    // so the fling ends almost at once instead of gliding.
                    if (!isUserScrolling || currentScrollState != RecyclerView.SCROLL_STATE_SETTLING)
                        return;
                    recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                }
            });

            //----------------------------------------------------------------------------------------------
            //  init loader
            initLoader();
        }

        @Override
        protected void onScrollUp() {
            // Repeats init's pad test so one key press moves exactly one grid row.
            boolean isPad;
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                isPad = true;
            } else {
                isPad = false;
            }

            int spanCount = isPad ? 3 : 2;

            //  empty check
            if (mRecyclerView != null &&
                    layoutManager != null &&
                    bookAdapter != null &&
                    bookAdapter.getItemCount() > 0) {

                //  scroll up
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int currentItemPosition = (firstVisibleItemPosition);
                // One row back, clamped at 0. Example on a phone (2 columns): first visible 6
                // gives 4, first visible 1 gives 0. If nothing is visible,
                // findFirstVisibleItemPosition returns -1 and the target clamps to 0.
                int targetItemPosition = Math.max(0, currentItemPosition - spanCount);
                // Offset 0 puts the target item at the top edge rather than merely bringing it
                // into view.
                layoutManager.scrollToPositionWithOffset(targetItemPosition, 0);
            }
        }

        @Override
        protected void onScrollDown() {
            boolean isPad;
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                isPad = true;
            } else {
                isPad = false;
            }

            int spanCount = isPad ? 3 : 2;

            //  empty check
            if (mRecyclerView != null &&
                    layoutManager != null &&
                    bookAdapter != null &&
                    bookAdapter.getItemCount() > 0) {

                //  scroll down
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int currentItemPosition = (firstVisibleItemPosition);
                int itemCount = layoutManager.getItemCount() - 1;
                // One row forward, clamped to the last index. Example on a pad (3 columns) with 10
                // items: first visible 3 gives 6, first visible 6 gives min(9, 9) = 9.
                int targetItemPosition = Math.min(itemCount, currentItemPosition + spanCount);
                layoutManager.scrollToPositionWithOffset(targetItemPosition, 0);
            }
        }

        //----------------------------------------------------------------------------------------------
        // Lifecycle Method

        @Override
        public void onResume() {
            // Pairs with onPause: a loader destroyed while paused is restarted so the page queries
            // again, while a set isLoaderExist keeps the existing loader. ViewPager2 holds pages
            // other than the current one below RESUMED, so swiping to this page counts as a
            // resume.
            super.onResume();
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // Destroying the loader here means this page holds a live query only while resumed;
            // the flag is cleared first so onResume knows to restart it.
            if (isLoaderExist) {
                isLoaderExist = false;

                destroyLoader(ID_MODULE_NEW_ARRIVAL_BOOK);
            }
        }

        //----------------------------------------------------------------------------------------------
        // Loader Method

        @Override
        public void initLoader() {
            // initLoader reuses an existing loader with this ID and its last cursor if one exists;
            // the flag records that a loader now exists.
            LoaderManager.getInstance(this).initLoader(ID_MODULE_NEW_ARRIVAL_BOOK, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            // A restart discards the old loader's result and queries again. It is skipped while
            // the fragment is not added, because posted refreshes can run after the page is gone,
            // and the flag then stays as it was.
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_NEW_ARRIVAL_BOOK, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            // All three pages use this new-release query with the host's user and package,
            // differing only in the last argument: "0" here, "1" on the audio page, "2" on the
            // OMIA page. Any other ID yields no loader.
            if (id == ID_MODULE_NEW_ARRIVAL_BOOK) {
                return BookShelfLogic.getInstance().getNewReleaseBookLoader(
                        ModuleNewArrivalFullFragmentV5.userId,
                        ModuleNewArrivalFullFragmentV5.packageId,
                        "0");
            } else {
                return null;
            }
        }

        @Override
        public void onLoadFinished(@NonNull androidx.loader.content.Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_NEW_ARRIVAL_BOOK) {
                // Guards against a result arriving before init has created the list and adapter.
                if (mRecyclerView != null && bookAdapter != null) {
                    // An empty result is swapped in too, as the loader closes the previous cursor.
                    if (data != null && data.getCount() > 0) {
                        // Positions the cursor on its first row before the adapter takes it.
                        data.moveToFirst();
                    }
                    bookAdapter.swapCursor(data);
                }
            }
        }

        @Override
        public void onLoaderReset(@NonNull androidx.loader.content.Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_NEW_ARRIVAL_BOOK) {
                if (mRecyclerView != null && bookAdapter != null) {
                    // Drops the adapter's cursor before the loader closes it, so the list does not
                    // read a closed cursor.
                    bookAdapter.swapCursor(null);
                }
            }
        }

        //----------------------------------------------------------------------------------------------
        // book list listen
        @Override
        public void onClickBook(String packageId, String bookId, AdapterExtraData data) {
            // Acts only while the main page is the activity's current content; otherwise the tap
            // is dropped.
            if (allowClick()) {
                if (HBApplication.getInstance().getMainActivity() != null) {
                    if (HBApplication.getInstance().getMainActivity().getCurrentContentFragment() instanceof MainPageFragmentV5) {
                        //  lock mainpage API Call
                        HBApplication.getInstance().getMainActivity().setMainPageAPILock();

                        // Copies the click data into locals before building the message; data must
                        // not be null, as its fields are read directly.
                        String packageIDSaved = packageId;
                        String bookIDSaved = bookId;
                        String isbnSaved = data.isbn;

                        boolean is18XSaved = data.is18X;

                        boolean isMultipleBookSaved = data.isMultipleBook;
                        boolean isGeneralBookSaved = data.isGeneralBook;
                        boolean isSeriesBookSaved = data.isSeriesBook;

                        //  call api
                        SyncDataLogic.getInstance().getBookListByISBNV5(ModuleNewArrivalFullFragmentV5.packageId, isbnSaved, randomViewIDForISBN + "");

                        // The book-list request above is tagged with randomViewIDForISBN so its
                        // reply can be matched to this page. This message, code 7777 with the
                        // book's identifiers and flags, reaches the inherited mHandler 100 ms
                        // later; the package ID goes under the key "categoryId".
                        Message msg = new Message();
                        msg.what = 7777;
                        Bundle dataBundle = new Bundle();
                        // time records when the tap happened, before the 100 ms delay.
                        dataBundle.putLong("time", System.currentTimeMillis());
                        dataBundle.putString("categoryId", packageIDSaved);
                        dataBundle.putString("bookId", bookIDSaved);
                        dataBundle.putString("isbn", isbnSaved);
                        dataBundle.putBoolean("is18X", is18XSaved);
                        dataBundle.putBoolean("isMultipleBook", isMultipleBookSaved);
                        dataBundle.putBoolean("isGeneralBook", isGeneralBookSaved);
                        dataBundle.putBoolean("isSeriesBook", isSeriesBookSaved);

                        msg.setData(dataBundle);
                        mHandler.sendMessageDelayed(msg, 100);
                    }
                }
            }
        }

        @Override
        public void onFollowBook(String bookId) {
            // Logged-in experience accounts cannot follow; they get a toast and nothing else
            // changes.
            if (allowClick()) {
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    FragmentActivity _activity = this.getActivity();
                    if (_activity instanceof MainActivityV5)
                        ((MainActivityV5) _activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));

                } else {
                    // Following needs a network connection; offline the tap is ignored.
                    if (SystemManager.checkNetWorkState(this.getActivity())) {
                        //  get BookInfo
                        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookId);
                        // Only books with order type 1 can be followed; with no book record or any
                        // other order type the user is sent to the book store instead.
                        if (bookInfo != null && bookInfo.getOrderType() == 1) {
                            //  check book is order
                            boolean isOrder = BookLogic.getInstance().checkBooOrder(bookInfo.getBook_ISBN());

                            // log record click event
                            BookLogManager.getInstance().saveLogNewHomeFollowEvent("最新上架", isOrder ? "remove_follow_book" : "add_follow_book", bookId);

                            //  get selected missionAuthToken
                            UserPreferencesManager.MissionToken selectedMissionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                            // Without a mission token for the current user no request is sent,
                            // though the follow event above is already logged.
                            if (selectedMissionToken != null) {
                                String myGroupCSRFToken = selectedMissionToken.getX_CSRF_TOKEN();
                                String myGroupAuthToken = selectedMissionToken.getX_AUTH_TOKEN();

                                //  order Type
                                String orderResourceTypeStr = "0";
                                String orderResourceIDStr = bookInfo.getBook_ISBN();
                                String orderBookIDStr = bookId;
                                String orderBookPackageStr = bookInfo.getBookPackageId();
                                String orderUserAccountStr = SystemManager.getInstance().getCurrentUser();
                                String orderBookNameStr = bookInfo.getBook_name();

                                //  create OrderBookNotificationParam
                                OrderBookNotificationParam param = new OrderBookNotificationParam(
                                        myGroupCSRFToken,
                                        myGroupAuthToken,
                                        orderResourceTypeStr,
                                        orderResourceIDStr,
                                        orderBookIDStr,
                                        orderBookPackageStr,
                                        orderUserAccountStr,
                                        orderBookNameStr);

                                // The fourth argument selects removal; the callback stores the
                                // resulting ticket in the inherited deleteTicket or orderTicket
                                // field. The order type passed is the book's, which is 1 on this
                                // path.
                                if (isOrder) {
                                    //  remove order ticket
                                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, bookInfo.getOrderType(), deleteTicket -> this.deleteTicket = deleteTicket);
                                } else {
                                    //  create order ticket
                                    BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, bookInfo.getOrderType(), orderTicket -> this.orderTicket = orderTicket);
                                }
                            }
                        } else {
                            //  open book store
                            SystemManager.getInstance().gotoBookStore(getActivity());
                        }
                    }
                }
            }
        }

        //----------------------------------------------------------------------------------------------
        // Event Bus Listener Method
        @Subscribe
        public void onGetBookListDone(RequestEventGetBookList event) {
            // Any subscribed page receives each book-list reply; only the one whose random view ID
            // went out with the request releases the lock. The ID is numeric, so the
            // case-insensitive compare acts as equals.
            if (event.viewId != null && event.viewId.equalsIgnoreCase(randomViewIDForISBN + "")) {
                // The lock is released only if this page is still added and the main page is still
                // current.
                if (isAdded() && HBApplication.getInstance().getMainActivity() != null) {
                    if (HBApplication.getInstance().getMainActivity().getCurrentContentFragment() instanceof MainPageFragmentV5) {
                        //  unlock mainpage API Call
                        HBApplication.getInstance().getMainActivity().setMainPageAPIUnLock();
                    }
                }
            }
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            //  refresh module data
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                // Refreshes only while the new home is visible, 2600 ms later; the cast expects
                // the host activity to be MainActivityV5, and restartLoader itself skips a page
                // that is no longer added.
                mHandler.postDelayed(() -> restartLoader(), 2600);
            }
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            // Posted to mHandler so the restart runs as a separate message after the event handler
            // returns.
            mHandler.post(() -> restartLoader());
        }
    }

    /**
     * Audio counterpart of the book page: same grid, snapping, paging and loader lifecycle, with
     * taps opening an album and follows keyed by user, package and product.
     */
    public static class NewArrivalAudioFragment extends ModuleBaseFragment implements
            LoaderManager.LoaderCallbacks<Cursor>,
            ModuleNewArrivalFullCursorAdapter.ModuleNewArrivalAudioListener {
        //----------------------------------------------------------------------------------------------
        // local variable
        private static final String TAG = ModuleNewArrivalFullFragmentV5.NewArrivalAudioFragment.class.getSimpleName();

        /**
         * Loader ID for the audio query, checked in each loader callback.
         */
        public static final int ID_MODULE_NEW_ARRIVAL_AUDIO = 3032;

        private GridLayoutManager layoutManager;
        private ModuleNewArrivalFullCursorAdapter audioAdapter;

        //----------------------------------------------------------------------------------------------
        // Saved Param
        private String categoryIdSaved = "";
        /**
         * categoryIdSaved and productIdSaved hold an album open that waits for its category data;
         * onGetListDataDone either opens the album or resets both to empty strings.
         */
        private String productIdSaved = "";

        //  snap to the first visible item after a user scroll
        private boolean isUserScrolling = false;
        /**
         * Same snap-after-user-scroll flags as the book page.
         */
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;

        //----------------------------------------------------------------------------------------------
        // Init Method
        public static ModuleNewArrivalFullFragmentV5.NewArrivalAudioFragment newInstance() {
            ModuleNewArrivalFullFragmentV5.NewArrivalAudioFragment f = new ModuleNewArrivalFullFragmentV5.NewArrivalAudioFragment();

            //  pass data to fragment
            Bundle bundle = new Bundle();
            f.setArguments(bundle);

            return f;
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
            return this.getString(R.string.mainpage_module_new_arrival);
        }
        //----------------------------------------------------------------------------------------------
        // Override ModuleBaseFragment Method

        @Override
        protected void init() {
            // Same column choice as the book page: 3 on pads, 2 otherwise.
            boolean isPad;
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                isPad = true;
            } else {
                isPad = false;
            }

            //  recyclerview setup
            layoutManager = new GridLayoutManager(HBApplication.getAppContext(), isPad ? 3 : 2);
            mRecyclerView.setLayoutManager(layoutManager);

            //   recyclerview adapter
            audioAdapter = new ModuleNewArrivalFullCursorAdapter(getContext(), null, null, this, null, DATA_TYPE.AUDIO);

            // The adapter has this page as its only listener, for audio; rows appear once a cursor
            // is swapped in.
            mRecyclerView.setAdapter(audioAdapter);

            //  recyclerview item animator
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            //  Span Count and Spacing
            int spanCount = isPad ? 3 : 2;
            SystemManager systemManager = SystemManager.getInstance();
            int spacing = 0;
            spacing = systemManager.convertDpToPixel(0);
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));

            //----------------------------------------------------------------------------------------------
            //  snap to the first visible item after a user scroll
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;
                    // Same snapping as the book page: the list settles on the first visible item
                    // after a drag or fling.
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
                    if (!isUserScrolling || currentScrollState != RecyclerView.SCROLL_STATE_SETTLING)
                        return;
                    recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                }
            });

            //----------------------------------------------------------------------------------------------
            //  init loader
            initLoader();
        }

        @Override
        protected void onScrollUp() {
            boolean isPad;
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                isPad = true;
            } else {
                isPad = false;
            }

            int spanCount = isPad ? 3 : 2;

            //  empty check
            if (mRecyclerView != null &&
                    layoutManager != null &&
                    audioAdapter != null &&
                    audioAdapter.getItemCount() > 0) {

                //  scroll up
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int currentItemPosition = (firstVisibleItemPosition);
                // One row up, clamped at 0; on a pad, first visible 9 gives 6.
                int targetItemPosition = Math.max(0, currentItemPosition - spanCount);
                layoutManager.scrollToPositionWithOffset(targetItemPosition, 0);
            }
        }

        @Override
        protected void onScrollDown() {
            boolean isPad;
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                isPad = true;
            } else {
                isPad = false;
            }

            int spanCount = isPad ? 3 : 2;

            //  empty check
            if (mRecyclerView != null &&
                    layoutManager != null &&
                    audioAdapter != null &&
                    audioAdapter.getItemCount() > 0) {

                //  scroll down
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int currentItemPosition = (firstVisibleItemPosition);
                int itemCount = layoutManager.getItemCount() - 1;
                // One row down, clamped to the last item: on a phone with 5 items, first visible 4
                // gives min(4, 6) = 4, so the list stays put.
                int targetItemPosition = Math.min(itemCount, currentItemPosition + spanCount);
                layoutManager.scrollToPositionWithOffset(targetItemPosition, 0);
            }
        }

        //----------------------------------------------------------------------------------------------
        // Lifecycle Method

        @Override
        public void onResume() {
            super.onResume();
            // Restarts only if onPause destroyed the loader.
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // As on the book page, the loader lives only while this page is resumed.
            if (isLoaderExist) {
                isLoaderExist = false;

                destroyLoader(ID_MODULE_NEW_ARRIVAL_AUDIO);
            }
        }

        //----------------------------------------------------------------------------------------------
        // Loader Method

        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_NEW_ARRIVAL_AUDIO, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {
                // Skipped when the page is not added, as on the book page.
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_NEW_ARRIVAL_AUDIO, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            if (id == ID_MODULE_NEW_ARRIVAL_AUDIO) {
                // Audio query: the same loader as the book page with "1" as its last argument.
                return BookShelfLogic.getInstance().getNewReleaseBookLoader(
                        ModuleNewArrivalFullFragmentV5.userId,
                        ModuleNewArrivalFullFragmentV5.packageId,
                        "1");
            } else {
                return null;
            }
        }

        @Override
        public void onLoadFinished(@NonNull androidx.loader.content.Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_NEW_ARRIVAL_AUDIO) {
                if (mRecyclerView != null && audioAdapter != null) {
                    // Empty or null results are still swapped in, clearing the list.
                    if (data != null && data.getCount() > 0) {
                        data.moveToFirst();
                    }
                    audioAdapter.swapCursor(data);
                }
            }
        }

        @Override
        public void onLoaderReset(@NonNull androidx.loader.content.Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_NEW_ARRIVAL_AUDIO) {
                if (mRecyclerView != null && audioAdapter != null) {
                    // Releases the cursor before the loader closes it.
                    audioAdapter.swapCursor(null);
                }
            }
        }

        //----------------------------------------------------------------------------------------------
        // audio list listen
        @Override
        public void onClickAudio(String categoryId, String productId) {
            // An allowed click is logged to the book log and to Firebase before anything else.
            if (allowClick()) {
                //  log record click event
                BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "audio", productId);

                //  firebase log click event
                String googleAnalytics_label = this.getString(R.string.label_audio_info) + "_" + productId;
                // The label is the audio-info resource text followed by "_" and the product ID,
                // stored in the shared static field and sent at once.
                ga_label = googleAnalytics_label;
                HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, null);

                // check current user, category id is in audio api data
                String currentUser = SystemManager.getInstance().getCurrentUser();
                ShePair defaultPackage = BookShelfLogic.getInstance().getDefaultPackage();
                // Counts stored audio rows for this user, the default package's first value and
                // the category; a count above zero means the album can open from local data.
                int dataCount = SyncDataLogic.getInstance().getAudioCategoryDataCount(currentUser, defaultPackage.first, categoryId);

                //  if category data is found, open the audio album, otherwise fetch it first
                if (dataCount > 0) {
                    openAudioBook(categoryId, productId);
                } else {
                    // Otherwise the IDs are parked, the category's list is requested and a long
                    // toast is shown; onGetListDataDone opens the album when the matching reply
                    // arrives.
                    categoryIdSaved = categoryId;
                    productIdSaved = productId;

                    //  query API
                    ShePair defaultPackageStr = BookShelfLogic.getInstance().getDefaultPackage();
                    SyncDataLogic.getInstance().getAudioBookListV5(categoryId, defaultPackageStr.first, false);
                    Toast.makeText(this.getContext(), "資料準備中", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onFollowAudio(String categoryId, String productId, String packageId, String name) {
            if (allowClick()) {
                // Experience accounts get a toast instead of following.
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    FragmentActivity _activity = this.getActivity();
                    if (_activity instanceof MainActivityV5)
                        ((MainActivityV5) _activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));

                } else {
                    //  check audio is order
                    String orderID = SystemManager.getInstance().getCurrentUser() + packageId + productId;
                    // Audio follows are keyed by user, package and product concatenated, e.g. user
                    // u1, package p2 and product a3 give u1p2a3; the same string is the
                    // order-check key and the resource ID sent. No network check is made here.
                    boolean isOrder = BookLogic.getInstance().checkBooOrder("1", orderID);

                    // log record click event
                    BookLogManager.getInstance().saveLogNewHomeFollowEvent("最新上架", isOrder ? "remove_follow_audio" : "add_follow_audio", productId);

                    //  get selected missionAuthToken
                    UserPreferencesManager.MissionToken selectedMissionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    // No request without a mission token; the event is already logged.
                    if (selectedMissionToken != null) {
                        String myGroupCSRFToken = selectedMissionToken.getX_CSRF_TOKEN();
                        String myGroupAuthToken = selectedMissionToken.getX_AUTH_TOKEN();

                        //  order Type
                        String orderResourceTypeStr = "1";
                        String orderResourceIDStr = orderID;
                        String orderBookIDStr = productId;
                        String orderBookPackageStr = packageId;
                        String orderUserAccountStr = SystemManager.getInstance().getCurrentUser();
                        String orderBookNameStr = name;

                        //  create OrderBookNotificationParam
                        OrderBookNotificationParam param = new OrderBookNotificationParam(
                                myGroupCSRFToken,
                                myGroupAuthToken,
                                orderResourceTypeStr,
                                orderResourceIDStr,
                                orderBookIDStr,
                                orderBookPackageStr,
                                orderUserAccountStr,
                                orderBookNameStr);

                        // Fourth argument true removes the follow, false adds it; order type 0 is
                        // passed for audio, and the callback keeps the ticket in the inherited
                        // field.
                        if (isOrder) {
                            //  remove order ticket
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, 0, deleteTicket -> this.deleteTicket = deleteTicket);
                        } else {
                            //  create order ticket
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, 0, orderTicket -> this.orderTicket = orderTicket);
                        }
                    }
                }
            }
        }

        //----------------------------------------------------------------------------------------------
        // Event Bus Listener Method
        @Subscribe
        public void onGetListDataDone(RequestEventGetAudioBookList event) {
            // Only a successful reply for the saved category opens the album; a failure or a reply
            // for another category clears the pending IDs, so a later reply for an unrelated
            // category cannot open it.
            if (event.type == RequestEventGetAudioBookList.EventType.SUCCESS) {
                if (categoryIdSaved.equalsIgnoreCase(event.categoryIds)) {
                    // The open runs later on mHandler and reads the fields then, so it uses
                    // whatever IDs are saved at that moment; they are cleared only after opening.
                    mHandler.post(() -> {
                        openAudioBook(categoryIdSaved, productIdSaved);

                        categoryIdSaved = "";
                        productIdSaved = "";
                    });

                } else {
                    //  not match, then reset saved data
                    categoryIdSaved = "";
                    productIdSaved = "";
                }
            } else {
                //  reset data
                categoryIdSaved = "";
                productIdSaved = "";
            }
        }

        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            //  refresh module data
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                // Same delayed refresh as the book page, only while the new home is visible.
                mHandler.postDelayed(() -> restartLoader(), 2600);
            }
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            // Posted to mHandler so the restart runs after the handler returns.
            mHandler.post(() -> restartLoader());
        }

        //----------------------------------------------------------------------------------------------
        private void openAudioBook(String categoryId, String productId) {
            //  open audio album
            AudioAlbumFragment audioAlbumFragment = new AudioAlbumFragment();

            Bundle bundle = new Bundle();
            // The album gets the host's static packageId, not a package from the click, plus the
            // clicked category and product.
            bundle.putString("PackageId", ModuleNewArrivalFullFragmentV5.packageId);   //  Package id
            bundle.putString("Category", categoryId);             //  Category id
            bundle.putString("ProductId", productId);             //  Album id
            bundle.putString("ga_category", ga_category);         //  ga category

            audioAlbumFragment.setArguments(bundle);

            // Replaces the activity's full-screen container and adds to the back stack, so Back
            // returns to this list; requireActivity throws if the page is no longer attached.
            FragmentTransaction transaction = this.requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_full_layout, audioAlbumFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * OMIA counterpart: a 2-column grid on pads or a divided vertical list on phones, with taps
     * opening the blog reader and follows keyed by package and blog.
     */
    public static class NewArrivalOmiaFragment extends ModuleBaseFragment implements
            LoaderManager.LoaderCallbacks<Cursor>,
            ModuleNewArrivalFullCursorAdapter.ModuleNewArrivalOmiaListener {
        //----------------------------------------------------------------------------------------------
        // local variable
        private static final String TAG = NewArrivalOmiaFragment.class.getSimpleName();

        /**
         * Loader ID for the OMIA query, checked in each loader callback.
         */
        public static final int ID_MODULE_NEW_ARRIVAL_OMIA = 3033;

        /**
         * Declared as LinearLayoutManager so one field can hold either the grid, a subclass, or
         * the plain list chosen in init.
         */
        private LinearLayoutManager layoutManager;
        private ModuleNewArrivalFullCursorAdapter omiaAdapter;
        /**
         * Same snapping flags as the other pages.
         */
        private boolean isUserScrolling = false;
        private int currentScrollState = RecyclerView.SCROLL_STATE_IDLE;

        //----------------------------------------------------------------------------------------------
        // Init Method
        public static ModuleNewArrivalFullFragmentV5.NewArrivalOmiaFragment newInstance() {
            ModuleNewArrivalFullFragmentV5.NewArrivalOmiaFragment f = new ModuleNewArrivalFullFragmentV5.NewArrivalOmiaFragment();

            //  pass data to fragment
            Bundle bundle = new Bundle();
            f.setArguments(bundle);

            return f;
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
            return this.getString(R.string.mainpage_module_new_arrival);
        }
        //----------------------------------------------------------------------------------------------
        // Override ModuleBaseFragment Method

        @Override
        protected void init() {
            //  recyclerview setup
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                // Pads get a 2-column grid here, while the book and audio pages use 3 columns on
                // pads.
                layoutManager = new GridLayoutManager(HBApplication.getAppContext(), 2);
                mRecyclerView.setLayoutManager(layoutManager);

                //   recyclerview adapter
                omiaAdapter = new ModuleNewArrivalFullCursorAdapter(getContext(), null, null, null, this, DATA_TYPE.OMIA);

                mRecyclerView.setAdapter(omiaAdapter);

                //  recyclerview item animator
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());

                //  Span Count and Spacing
                int spanCount = 2;
                SystemManager systemManager = SystemManager.getInstance();
                int spacing = systemManager.convertDpToPixel(0);
                mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));
            } else {
                // Phones get a single vertical column separated by the module divider drawable.
                layoutManager = new LinearLayoutManager(this.getContext());
                layoutManager.setOrientation(RecyclerView.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);

                //  recyclerview adapter
                omiaAdapter = new ModuleNewArrivalFullCursorAdapter(getContext(), null, null, null, this, DATA_TYPE.OMIA);

                mRecyclerView.setAdapter(omiaAdapter);

                //  recyclerview item animator
                mRecyclerView.setItemAnimator(new DefaultItemAnimator());

                //  divider
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, getResources().getDrawable(R.drawable.module_vertical_list_divider)));
            }

            //----------------------------------------------------------------------------------------------
            //  snap to the first visible item after a user scroll
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    currentScrollState = newState;
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && isUserScrolling) {
                        isUserScrolling = false;
                        // Same snapping as the other pages; findFirstVisibleItemPosition works
                        // with both layouts because GridLayoutManager extends LinearLayoutManager.
                        recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                    } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        isUserScrolling = true;
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (!isUserScrolling || currentScrollState != RecyclerView.SCROLL_STATE_SETTLING)
                        return;
                    recyclerView.scrollToPosition(layoutManager.findFirstVisibleItemPosition());
                }
            });

            //----------------------------------------------------------------------------------------------
            //  init loader
            initLoader();
        }

        @Override
        protected void onScrollUp() {
            boolean isPad;
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                isPad = true;
            } else {
                isPad = false;
            }

            // The step is 3 items on pads and 2 otherwise, the same values as the book and audio
            // grids, whichever layout init chose.
            int spanCount = isPad ? 3 : 2;

            //  empty check
            if (mRecyclerView != null &&
                    layoutManager != null &&
                    omiaAdapter != null &&
                    omiaAdapter.getItemCount() > 0) {

                //  scroll up
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int currentItemPosition = (firstVisibleItemPosition);
                // Example on a phone list: first visible 5 gives target 3; first visible 1 gives
                // 0.
                int targetItemPosition = Math.max(0, currentItemPosition - spanCount);
                layoutManager.scrollToPositionWithOffset(targetItemPosition, 0);
            }
        }

        @Override
        protected void onScrollDown() {
            boolean isPad;
            if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
                isPad = true;
            } else {
                isPad = false;
            }

            int spanCount = isPad ? 3 : 2;

            //  empty check
            if (mRecyclerView != null &&
                    layoutManager != null &&
                    omiaAdapter != null &&
                    omiaAdapter.getItemCount() > 0) {

                //  scroll down
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int currentItemPosition = (firstVisibleItemPosition);
                int itemCount = layoutManager.getItemCount() - 1;
                // Clamped to the last item, as on the other pages.
                int targetItemPosition = Math.min(itemCount, currentItemPosition + spanCount);
                layoutManager.scrollToPositionWithOffset(targetItemPosition, 0);
            }
        }

        //----------------------------------------------------------------------------------------------
        // Lifecycle Method

        @Override
        public void onResume() {
            super.onResume();
            // Restarts only if the delayed destroy in onPause has run.
            if (!isLoaderExist) {
                restartLoader();
            }
        }

        @Override
        public void onPause() {
            // Unlike the other pages, the loader is not dropped at once, so a quick swipe away and
            // back keeps the query and its cursor.
            super.onPause();

            //  destroy the loader with a delay
            mHandler.postDelayed(() -> {
                // This runs 1500 ms after the pause, not at pause time. The flag is read when the
                // runnable runs, and the loader is destroyed only if the page is still added and
                // the loader still marked as existing then.
                if (isAdded() && !isResumed() && isLoaderExist) {
                    // The flag is cleared so the next onResume restarts the loader.
                    isLoaderExist = false;

                    destroyLoader(ID_MODULE_NEW_ARRIVAL_OMIA);
                }
            }, 1500);
        }

        //----------------------------------------------------------------------------------------------
        // Loader Method
        @Override
        public void initLoader() {
            LoaderManager.getInstance(this).initLoader(ID_MODULE_NEW_ARRIVAL_OMIA, null, this);
            isLoaderExist = true;
        }

        @Override
        public void restartLoader() {
            if (isAdded()) {
                // Skipped when the page is not added, as on the other pages.
                LoaderManager.getInstance(this).restartLoader(ID_MODULE_NEW_ARRIVAL_OMIA, null, this);
                isLoaderExist = true;
            }
        }

        @Override
        public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
            if (id == ID_MODULE_NEW_ARRIVAL_OMIA) {
                // OMIA query: the same loader with "2" as its last argument.
                return BookShelfLogic.getInstance().getNewReleaseBookLoader(
                        ModuleNewArrivalFullFragmentV5.userId,
                        ModuleNewArrivalFullFragmentV5.packageId,
                        "2");
            } else {
                return null;
            }
        }

        @Override
        public void onLoadFinished(@NonNull androidx.loader.content.Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == ID_MODULE_NEW_ARRIVAL_OMIA) {
                // Ignores results until init has built the list and adapter.
                if (mRecyclerView != null && omiaAdapter != null) {
                    if (data != null && data.getCount() > 0) {
                        data.moveToFirst();
                    }
                    // Empty or null results are still swapped in, clearing the list.
                    omiaAdapter.swapCursor(data);
                }
            }
        }

        @Override
        public void onLoaderReset(@NonNull androidx.loader.content.Loader<Cursor> loader) {
            if (loader.getId() == ID_MODULE_NEW_ARRIVAL_OMIA) {
                if (mRecyclerView != null && omiaAdapter != null) {
                    // Releases the cursor before the loader closes it.
                    omiaAdapter.swapCursor(null);
                }
            }
        }

        //----------------------------------------------------------------------------------------------
        // omia list listen
        @Override
        public void onClickOMIA(String blogId, String packageId, String articleId) {
            // Family accounts must pass the family check first; if it fails the click stops here,
            // before any logging or reader.
            if (allowClick()) {
                // check current user, is family & family is log in
                String currentUser = SystemManager.getInstance().getCurrentUser();
                if (UserPreferencesManager.getInstance().getIsFamily(currentUser)) {
                    if (!PersonalLogic.getInstance().checkFamilyAvailable(this.getContext())) {
                        //  need to family login first
                        return;
                    }
                }

                //  log record click event
                BookLogManager.getInstance().saveLogNewHomeClickEvent("最新上架", "omia", blogId);

                //  open blog reader
                openReader(blogId, articleId, packageId, BlogArticleFragment.ArticleIntent.OMIA);

                //  send user download log
                if (articleId != null && articleId.length() > 0) {
                    // A download log goes out for non-empty article IDs, looked up with the host's
                    // static userId; when a book record exists its package ID replaces the pkgid
                    // list, otherwise null keeps the list built from local rows.
                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(ModuleNewArrivalFullFragmentV5.userId, articleId);
                    if (bookInfo != null) {
                        //  book info found, send with its package id
                        sendUserDownloadLog(articleId, bookInfo.getBookPackageId(), true);
                    } else if (bookInfo == null) {
                        //  no book info, send without package id
                        sendUserDownloadLog(articleId, null, true);
                    } else {
                        //  get this book info
                        HBApplication.getInstance().getMainActivity().isBlogArticleCheck = true;
                        List<String> bookArr = new ArrayList<>();
                        bookArr.add(articleId);
                        SyncDataLogic.getInstance().getSingleBookV5("blogarticle&omia", bookArr);
                    }
                }
            }
        }

        @Override
        public void onFollowOMIA(String blogId, String packageId) {
            // Experience accounts are refused with a toast.
            if(allowClick()){
                if (PersonalLogic.getInstance().isLogin() && PersonalLogic.getInstance().isExperience()) {
                    FragmentActivity _activity = this.getActivity();
                    if (_activity instanceof MainActivityV5)
                        ((MainActivityV5) _activity).showToast(getResources().getString(R.string.experience_toast_no_favorite));

                } else {
                    //  trigger add follow action
                    String orderID = packageId + blogId;

                    //  check BLOG is order
                    boolean isOrder = BookLogic.getInstance().checkBooOrder("2", orderID);

                    // log record click event
                    BookLogManager.getInstance().saveLogNewHomeFollowEvent("最新上架", isOrder ? "remove_follow_omia" : "add_follow_omia", blogId);

                    //  get selected missionAuthToken
                    UserPreferencesManager.MissionToken selectedMissionToken = UserPreferencesManager.getInstance().getMissionAuthToken(SystemManager.getInstance().getCurrentUser());
                    // Follows are keyed by package and blog concatenated, e.g. p2 and b7 give
                    // p2b7, used for the order check and as resource ID; without a mission token
                    // nothing is sent after the log.
                    if (selectedMissionToken != null) {
                        String myGroupCSRFToken = selectedMissionToken.getX_CSRF_TOKEN();
                        String myGroupAuthToken = selectedMissionToken.getX_AUTH_TOKEN();

                        //  order Type
                        String orderResourceTypeStr = "2";
                        // Resource type "2"; the package ID fills the book-ID slot, the default
                        // package's first value fills the package slot and the name is empty.
                        String orderResourceIDStr = orderID;
                        String orderBookIDStr = packageId;
                        String orderUserAccountStr = SystemManager.getInstance().getCurrentUser();
                        ShePair defaultPackageStr = BookShelfLogic.getInstance().getDefaultPackage();

                        //  create OrderBookNotificationParam
                        OrderBookNotificationParam param = new OrderBookNotificationParam(
                                myGroupCSRFToken,
                                myGroupAuthToken,
                                orderResourceTypeStr,
                                orderResourceIDStr,
                                orderBookIDStr,
                                defaultPackageStr.first,
                                orderUserAccountStr,
                                "");

                        // Fourth argument true removes, false adds; order type 0 is passed and the
                        // ticket lands in the inherited field.
                        if (isOrder) {
                            //  remove order ticket
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, true, 0, deleteTicket -> this.deleteTicket = deleteTicket);
                        } else {
                            //  create order ticket
                            BookLogic.getInstance().buyOrJoinOrSubscribe(getActivity(), param, false, false, 0, orderTicket -> this.orderTicket = orderTicket);
                        }
                    }
                }
            }
        }

        //----------------------------------------------------------------------------------------------
        // Event Bus Listener Method
        @Subscribe
        public void onNotifyRefreshModuleDataEvent(NotifyRefreshModuleDataEvent event) {
            //  refresh module data
            if (getActivity() != null && ((MainActivityV5) getActivity()).isNewHomeVisibled()) {
                // Same delayed refresh as the other pages, only while the new home is visible.
                mHandler.postDelayed(() -> restartLoader(), 2600);
            }
        }

        @Subscribe
        public void onNotifyResumeRefreshEvent(NotifyResumeRefreshEvent event) {
            // Posted so the restart runs after the handler returns.
            mHandler.post(() -> restartLoader());
        }

        /**
         * @param blogID          blog ID
         * @param articleId       文章ID
         * @param packageId       書籍類別ID
         * @param articleIntent   文章類別
         */
        private void openReader(String blogID, String articleId, String packageId, BlogArticleFragment.ArticleIntent articleIntent){
            //  未登入不進閱讀器
            if (!PersonalLogic.getInstance().isLogin()) {
                // Logged-out users get the login dialog and no reader; sendUserDownloadLog also
                // returns early in that state, so a logged-out click sends no log.
                BookLogic.getInstance().showDialogForLogin(getActivity(), 1);
                return;
            }

            //  pause audio player if playing
            if (HBApplication.getInstance().getMainActivity() != null && MainActivityV5.getPlayerManager() != null && MainActivityV5.getPlayerManager().isRunning()) {
                // Playback is paused through the bus before the reader opens, only when the player
                // manager reports it running.
                BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
            }

            // An empty tag goes to openBlogReader, together with the caller's article intent.
            String defaultTag = "";

            //  open blog reader
            SyncDataLogic.getInstance().openBlogReader(this.getActivity(), blogID, articleId, packageId, true, articleIntent, defaultTag);
        }

        /**
         * Builds the pkgid and rent query parts from local package tables and sends them, with the
         * session and book category, as a download log; does nothing when logged out.
         */
        private void sendUserDownloadLog(String bookID, String pkgID, boolean enableToast) {
            //  未登入狀態, 不進行任何註冊
            if (!PersonalLogic.getInstance().isLogin()) return;

            String currentUser = SystemManager.getInstance().getCurrentUser();
            String sessionID = UserPreferencesManager.getInstance().getSessionId();

            // product purchase info
            StringBuilder prdIDBuilder = new StringBuilder();
            // All package rows holding this book, unfiltered; the query runs before the pkgID
            // override below, so it runs even when a package is passed in.
            Cursor packageIDCursor = BookDBManager.getInst().getBookAllPackageIdNotFilter(currentUser, bookID);
            if (packageIDCursor != null) {
                if (packageIDCursor.getCount() > 0) {
                    // The prefix is written only for a non-empty result; if every row has an empty
                    // ID only the bare prefix remains.
                    prdIDBuilder.append("&pkgid=");
                    packageIDCursor.moveToFirst();

                    for (int j = 0; j < packageIDCursor.getCount(); j++) {
                        String _pkgID = packageIDCursor.getString(packageIDCursor.getColumnIndex("packageId"));
                        // Empty ids are skipped. A comma goes only between kept ids. Example: rows
                        // "p1" and "p2" give "&pkgid=p1,p2".
                        if (_pkgID != null && !"".equals(_pkgID)) {
                            if (prdIDBuilder.length() > "&pkgid=".length()) {
                                prdIDBuilder.append(",");
                            }
                            prdIDBuilder.append(_pkgID);
                        }
                        packageIDCursor.moveToNext();
                    }
                }
                // Closed once read; the cursor belongs to this call.
                packageIDCursor.close();
            }

            if (pkgID != null && pkgID.length() > 0) {
                // A given package ID replaces the whole list: pkgID p9 gives "&pkgid=p9" whatever
                // the rows held.
                prdIDBuilder = new StringBuilder("&pkgid=");
                prdIDBuilder.append(pkgID);
            }

            // product rent info  -> 借閱
            StringBuilder rdPrdIDBuilder = new StringBuilder();
            // Rent list from every package on the user's ID: rows r1 and r2 give "&rent=r1,r2", as
            // a comma follows each kept ID except the final row's.
            Cursor packageIDRdCursor = BookDBManager.getInst().getUserAllPackageOnId(currentUser);
            if (packageIDRdCursor != null) {
                if (packageIDRdCursor.getCount() > 0) {
                    rdPrdIDBuilder.append("&rent=");
                    packageIDRdCursor.moveToFirst();

                    for (int j = 0; j < packageIDRdCursor.getCount(); j++) {
                        String _rdPkgID = packageIDRdCursor.getString(packageIDRdCursor.getColumnIndex("packageId"));
                        if (_rdPkgID != null && !"".equals(_rdPkgID)) {
                            // 最後一個
                            if (j == packageIDRdCursor.getCount() - 1) {
                                rdPrdIDBuilder.append(_rdPkgID);
                            } else {
                                rdPrdIDBuilder.append(_rdPkgID).append(",");
                            }
                        }
                        packageIDRdCursor.moveToNext();
                    }
                } else {
                    // With no rows, or no cursor, the rent part is "&rent=free".
                    rdPrdIDBuilder.append("&rent=free");
                }
                packageIDRdCursor.close();
            } else {
                rdPrdIDBuilder.append("&rent=free");
            }

            //-------------------------------------------------------------------------------------------
            int downloadType;
            // Type 3 when enableToast is set and 1 otherwise; both calls here pass true.
            if (enableToast) {
                downloadType = 3;
            } else {
                downloadType = 1;
            }

            //-------------------------------------------------------------------------------------------
            // get book category
            String bookCategory = "";
            // The category stays empty when this user has no record for the book.
            BookInfo bookInfo = BookLogic.getInstance().getBookInfo(currentUser, bookID);
            if (bookInfo != null) {
                bookCategory = bookInfo.getBook_category();
            }

            //-------------------------------------------------------------------------------------------
            //  update session information and send to server
            UserDownloadLogRequestParam param = new UserDownloadLogRequestParam(
                    currentUser,
                    bookID,
                    sessionID,
                    prdIDBuilder.toString(),
                    rdPrdIDBuilder.toString(),
                    downloadType,
                    bookCategory);
            // Sent with user, book, session, pkgid part, rent part, type and category, in the
            // order the constructor takes them.
            SyncDataLogic.getInstance().sendUserDownloadLogV5(param);
        }
    }

}
