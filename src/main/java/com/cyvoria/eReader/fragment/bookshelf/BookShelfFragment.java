/*
 * Hosts the bookshelf screen: a toolbar child fragment, a category tab strip and a content frame
 * that holds one shelf list at a time. onCreateView builds the main-thread handler, looks up
 * views, then init loads the tab items and the saved shelf and category and lets getFragment and
 * switchContentFragment place the content fragment. For the downloaded and history tabs,
 * getFragment restarts a category loader, and onLoadFinished feeds the cursor to setCategoryList,
 * which rebuilds the tab data and passes the chosen category on through onSelectCategory. Toolbar,
 * filter, scroll-button and volume-key actions are routed to curFragment by instanceof checks, and
 * the chosen shelf and category persist in UserPreferencesManager.
 */
package com.cyvoria.eReader.fragment.bookshelf;

import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ShelfCategoryListFragment;
import com.cyvoria.eReader.fragment.personal.MyDocumentFragment;
import com.cyvoria.eReader.fragment.personal.ReadingAnalysisFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.events.ActionEvent.SelectedCategoryEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.ShelfCategoryListLayoutV5;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for toolbar clicks, both phone and pad filter panels, view clicks and the
 * category cursor loaders, so all of these callbacks read and change the same curFragment and
 * category state.
 */
public class BookShelfFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, BookShelfToolBarFragment.OnBookShelfToolBarClickListener, BookShelfFilterFragmentV5.BookShelfFilterActionListener, BookShelfFilterFragmentPadV5.BookShelfFilterActionListener, View.OnClickListener{
    /**
     * Tag under which the content fragment is added, so switchContentFragment can find the current
     * one and skip the replace when the class is the same.
     */
    public static final String REPLACE_CONTENT_TAG = "replace_content_frame";

    /**
     * Selected shelf tab index kept as a string; it is parsed with Integer.parseInt and is the key
     * for the per-shelf saved category.
     */
    private String mCurrentShelfID;
    private String mCurrentCategory;

    /**
     * Static, so it is shared by every instance; init reloads it, and getFragment and
     * updateToolBar index it by tab position.
     */
    private static List<BookShelfTabItem> mBookShelfTabItems;

    protected View rootView;

    protected BookShelfToolBarFragment toolBar;

    private FrameLayout toolBarContainer;

    /**
     * Content fragment now in bookshelf_content; edit, sort, scroll, category and count calls are
     * dispatched by testing its class.
     */
    private Fragment curFragment;
    /**
     * Main-looper handler created in onCreateView; it defers loader restarts, toolbar updates and
     * scroll-to-top, and removeAllCallbacks clears it.
     */
    private Handler mHandler;

    private LinearLayout mTabLayout;
    private RelativeLayout rlcategoryListLayout;
    private ImageView imgCategoryAll;
    private ImageView imgCategoryShadow;
    private ShelfCategoryListLayoutV5 categoryListLayout;
    /**
     * The loader ids are 0 and 1, and onLoadFinished destroys loaders by those literal numbers, so
     * the two must stay in step.
     */
    private final int CATEGORY_LOADER_ID_DOWNLOADED = 0;
    private final int CATEGORY_LOADER_ID_HISTORY = 1;
    /**
     * Rebuilt by setCategoryList from the loader cursor and handed to the activity's category list
     * when the "all" button is clicked.
     */
    private ArrayList<BookShelfTabItem> mCategoryList = new ArrayList<>();
    /**
     * Written by both showCategoryList and showTabLayout; showTabLayout only animates when the
     * requested state differs from this flag.
     */
    private boolean isShowTabLayout = false;


    private ImageView imgScrollUp, imgScrollDown;


    @Override
    public void onStart() {
        super.onStart();

        // The listener is set here and again in onResume and removed in onPause, so after a pause
        // the button stays inert until the next start or resume.
        if (imgCategoryAll != null){
            imgCategoryAll.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so onSelectedCategory events posted while paused are not
        // delivered to this fragment.
        BusProvider.getInstance().register(this);

        if (imgCategoryAll != null){
            imgCategoryAll.setOnClickListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        BusProvider.getInstance().unregister(this);
        if (imgCategoryAll != null){
            imgCategoryAll.setOnClickListener(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroyView() {
        // Drops the scroll button listeners that findView attached.
        if (imgScrollUp != null) {
            imgScrollUp.setOnClickListener(null);
        }
        if (imgScrollDown != null) {
            imgScrollDown.setOnClickListener(null);
        }
        super.onDestroyView();
    }

    ///////////////////////////////////////////////////////////////////
    /////////////////////    LifeCycle Event Start    /////////////////////
    ///////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The handler must exist before init, because getFragment and switchContentFragment post
        // to it during the first content switch.
        mHandler = new Handler(Looper.getMainLooper());

        rootView = inflater.inflate(R.layout.fragment_bookshelf, container, false);

        // findView must run before init: getFragment toggles the scroll buttons and
        // switchContentFragment sets the category bar's visibility.
        findView();

        init();

        return rootView;
    }


    /**
     * Looks up the views, wires the scroll buttons to onClick and binds the category strip's
     * callbacks to this fragment.
     */
    private void findView() {
        mTabLayout = (LinearLayout) rootView.findViewById(R.id.tab_layout);
        toolBarContainer = (FrameLayout) rootView.findViewById(R.id.bookshelf_toolbar_container);
        rlcategoryListLayout = (RelativeLayout) rootView.findViewById(R.id.rl_category_list_layout);
        imgCategoryAll = (ImageView) rootView.findViewById(R.id.img_category_all);
        imgCategoryShadow = (ImageView)rootView.findViewById(R.id.img_category_shadow);
        categoryListLayout = rootView.findViewById(R.id.category_list_layout);
        imgScrollUp = rootView.findViewById(R.id.imgScrollUp);
        imgScrollDown = rootView.findViewById(R.id.imgScrollDown);

        if (imgScrollUp != null) {
            imgScrollUp.setOnClickListener(this);
        }
        if (imgScrollDown != null) {
            imgScrollDown.setOnClickListener(this);
        }

        // The shadow shows while the tab strip is dragged or settling and hides when idle; a page
        // selection becomes onSelectCategory, and a tab click scrolls the list to the top.
        categoryListLayout.setListener(new ShelfCategoryListLayoutV5.ShelfCategoryListListener() {
            @Override
            public void onTabScrolled(RecyclerView recyclerView, int xOffset, int yOffset) {}
            @Override
            public void onTabScrollStateChanged(RecyclerView recyclerView, int state) {
                switch (state) {
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        imgCategoryShadow.setVisibility(View.VISIBLE);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        imgCategoryShadow.setVisibility(View.VISIBLE);
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        imgCategoryShadow.setVisibility(View.GONE);
                        break;
                }
            }
            @Override
            public void onClickTab(String categoryId) {
                if (mHandler!=null){
                    // Runs 300 ms later, and listScrollToTop posts once more, so the scroll
                    // happens on a later message-loop pass after that delay.
                    mHandler.postDelayed(() -> listScrollToTop(), 300);
                }
            }
            @Override
            public void onViewPagerPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onViewPagerPageSelected(String categoryId, String categoryName, int position) {
                onSelectCategory(categoryId);
            }
            @Override
            public void onViewPagerPageScrollStateChanged(int state) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });
    }

    ///////////////////////////////////////////////////////////////////
    /////////////////////    LifeCycle Event End     /////////////////////
    ///////////////////////////////////////////////////////////////////

    private void init() {
        // Tab items must load first, because initViewContent reaches getFragment, which looks up
        // the tab name by index; the category is then read under the shelf id just loaded.
        mBookShelfTabItems = BookShelfLogic.getInstance().getBookShelfCategoryList();

        mCurrentShelfID = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();

        mCurrentCategory = UserPreferencesManager.getInstance().getBookShelfLastSelectedCategory(mCurrentShelfID);
        initViewContent();

        // The toolbar is set up after the first content switch, but the toolbar update that switch
        // posts runs later on the handler, by which time toolBar is assigned.
        initToolBar();
    }

    /**
     * If the container already holds a toolbar fragment, such as one the child fragment manager
     * restored, it is reused and only the listener is rebound; otherwise a new one is added.
     */
    private void initToolBar() {

        FragmentManager fm = getChildFragmentManager();
        Fragment existingToolBar = fm.findFragmentById(R.id.bookshelf_toolbar_container);
        if (existingToolBar instanceof BookShelfToolBarFragment) {
            toolBar = (BookShelfToolBarFragment) existingToolBar;
            toolBar.setToolBarClickListener(this);
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        toolBar = new BookShelfToolBarFragment();
        ft.add(R.id.bookshelf_toolbar_container, toolBar);
        ft.commit();

        toolBar.setToolBarClickListener(this);
    }

    /**
     * GONE removes the toolbar from layout, so the content below can take its space.
     */
    private void displayToolBar(boolean isDisplay){
        toolBarContainer.setVisibility(isDisplay ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs toolBar, which is set only by initToolBar during onCreateView.
     */
    public void setBookCount(int count) {
        Log.d(LOGTAG, "setBookCount, count = " + count);
        toolBar.setBookCount(count);
    }

    /**
     * Maps the selected tab's name to a toolbar state: my-document and analysis hide it,
     * downloaded and history set the mode and their saved sort label, import sets the mode only.
     * Any other name shows the toolbar with its mode unchanged. Names are matched against
     * localized string resources.
     */
    private void updateToolBar(int nSelectedIndex) {
        // Fragment.getString needs an attached context and throws otherwise, so a posted update
        // that arrives after detach stops here.
        if (!isAdded() || !isVisible())
            return;

        String typeName = mBookShelfTabItems.get(nSelectedIndex).typeName;

        if (typeName.equals(getString(R.string.bookshelf_type_my_document)) ||
            typeName.equals(getString(R.string.bookshelf_type_analysis))){
            displayToolBar(false);
            return;
        } else {
            displayToolBar(true);
        }

        if (typeName.equals(getString(R.string.bookshelf_type_downloaded))) {
            toolBar.setupToolBarMode(BookShelfToolBarFragment.TOOLBAR_MODE.DOWNLOAD);
            toolBar.setSortTypeText(convertTypeToString(BookShelfLogic.getInstance().getLastBookShelfDownloadSortType()));
        } else if (typeName.equals(getString(R.string.bookshelf_type_history))) {
            toolBar.setupToolBarMode(BookShelfToolBarFragment.TOOLBAR_MODE.HISTORY);
            toolBar.setSortTypeText(convertTypeToString(BookShelfLogic.getInstance().getLastBookShelfHistorySortType()));
        } else if (typeName.equals(getString(R.string.bookshelf_type_import))) {
            toolBar.setupToolBarMode(BookShelfToolBarFragment.TOOLBAR_MODE.IMPORT);
        }
    }


    /**
     * Rebuilds the category strip from a cursor. Downloaded rows are read from name and
     * customCategoryId, history rows from fixCategoryName and fixCategory. A null or empty cursor
     * changes nothing, so the previous list and selection stay.
     */
    private void setCategoryList(Cursor cursor, boolean isDownloaded) {
        if (cursor != null && cursor.getCount() > 0) {
            // The saved category is looked up under the saved shelf id, which is the one a new
            // category will later be stored under when the saved category is missing.
            String bookShelfType = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
            String bookShelfCategory = UserPreferencesManager.getInstance().getBookShelfLastSelectedCategory(bookShelfType);

            // Reset to null so that, if every row is skipped, no category is chosen and
            // onSelectCategory is not called: an empty list and null go to the strip.
            mCurrentCategory = null;
            mCategoryList.clear();
            boolean hasBookShelfCategory = false;
            String name,category;

            List<String> lbsHideCategoryList = BookShelfLogic.getInstance().getLBSHideCategoryList();

            // A continue inside a do-while jumps to the while test, so moveToNext still runs and
            // skipped rows do not stop the loop.
            if (cursor.moveToFirst()) {
                do {

                    if (isDownloaded) {
                        name = cursor.getString( cursor.getColumnIndexOrThrow( "name" ) );
                        category = cursor.getString( cursor.getColumnIndexOrThrow( "customCategoryId" ) );
                    } else {
                        name = cursor.getString(cursor.getColumnIndexOrThrow( "fixCategoryName" ) );
                        category = cursor.getString(cursor.getColumnIndexOrThrow( "fixCategory" ) ) ;
                    }


                    // Rows missing a name or id are dropped, so every item in mCategoryList has
                    // non-null typeId and typeName.
                    if ( name == null || category == null ) {
                        continue;
                    }


                    //LBS 使用者 隱藏指定分類 不做顯示
                    if ( PersonalLogic.getInstance().isLogin() &&  PersonalLogic.getInstance().isExperience() ) {
                        // For logged-in experience users, categories whose id matches an entry of
                        // the hide list, ignoring case, are left out.
                        boolean isHideCategory = false;
                        for ( String noshowCategory : lbsHideCategoryList ) {
                            if ( noshowCategory.equalsIgnoreCase( category) ) {
                                isHideCategory = true;
                                break;
                            }
                        }
                        if ( isHideCategory ) {
                            continue;
                        }
                    }


                    BookShelfTabItem book = new BookShelfTabItem();
                    book.typeId = category;
                    book.typeName = name;
                    mCategoryList.add(book);

                    // This match is case-sensitive, unlike the hide-list check above.
                    if (category.equals(bookShelfCategory)) {
                        hasBookShelfCategory = true;
                    }
                } while (cursor.moveToNext());
            }

            // The bar is hidden when the only category is the "all" package name; for example, a
            // single row named pkg_all hides it, while two rows show it.
            if (curFragment instanceof DownloadedShelfFragmentV5 || curFragment instanceof DownloadHistoryFragment) {
                if(mCategoryList.size()==1 && mCategoryList.get(0).typeName.equals(getString(R.string.pkg_all))){
                    showCategoryList(false);
                }else {
                    showCategoryList(true);
                }
            }

            // The saved category wins when it survived filtering; otherwise the first one is
            // chosen and saved. Example: saved "7", row ids "1" and "3", so "1" becomes current
            // and is stored under mCurrentShelfID.
            if (hasBookShelfCategory) {
                mCurrentCategory = bookShelfCategory;
            } else {
                if (mCategoryList.size() > 0) {
                    mCurrentCategory = mCategoryList.get(0).typeId;
                    UserPreferencesManager.getInstance().setBookShelfLastSelectedCategory(mCurrentShelfID, mCurrentCategory);
                }
            }
            if (categoryListLayout != null) categoryListLayout.setCategoryListData(mCategoryList, mCurrentCategory);
            if (mCurrentCategory != null) onSelectCategory(mCurrentCategory);
        }
    }

    /**
     * The string array chosen by login state serves only as an upper bound on the saved tab index.
     * The checks run in order: not logged in, experience user, trial user, no default package,
     * then the full list.
     */
    private void initViewContent() {
        String[] bookShelfName;
        if (!PersonalLogic.getInstance().isLogin()) {
            bookShelfName = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_no_sign);
        }
        //LBS 使用者 使用LBS書櫃分類
        else if ( PersonalLogic.getInstance().isExperience() ) {
            bookShelfName = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_lbs);
        }
        else if (PersonalLogic.getInstance().isTrialUser()) {
            bookShelfName = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_trial);
        } else if ( !PersonalLogic.getInstance().hasDefaultPKG() ) {
            bookShelfName = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_fiction);
        } else {
            bookShelfName = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories);
        }

        String lastTypeId = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
        // The saved type id must be numeric; Integer.parseInt throws NumberFormatException
        // otherwise.
        int selectedID = Integer.parseInt(lastTypeId);
        // An index past the bound resets to tab 0 and is saved; for example, saved "4" with a
        // three-entry array becomes "0".
        if (selectedID >= bookShelfName.length) {
            selectedID = 0;
            UserPreferencesManager.getInstance().setBookShelfLastSelectedTypeId("" + selectedID);
            mCurrentShelfID = "" + selectedID;
        }

        switchContentFragment(getFragment(selectedID), R.id.bookshelf_content, REPLACE_CONTENT_TAG);
    }

    ///////////////////////////////////////////////////////////////////
    ////////////////////    Interface Start    /////////////////////
    ///////////////////////////////////////////////////////////////////
    //Main Show Edit View
    @Override
    public void onEditClick() {

        // The edit and filter panels are exclusive: an open filter panel is closed before the edit
        // panel is toggled.
        if ( ((MainActivityV5)requireActivity()).isFilterModeOn() ) {
            ((MainActivityV5) getActivity()).closeFilterView();
        }

        if (((MainActivityV5) getActivity()).isEditModeOn()) {
            ((MainActivityV5) getActivity()).closeEditView();
        } else {
            // The edit panel opens only for downloaded, history or import lists, each with its own
            // edit target; other content fragments do nothing.
            if (curFragment instanceof BookShelfEditFragmentV5.BookShelfEditActionListener) {
                if (curFragment instanceof DownloadedShelfFragmentV5) {
                    ((MainActivityV5) getActivity()).showEditView((BookShelfEditFragmentV5.BookShelfEditActionListener) curFragment, BookShelfEditFragmentV5.EDIT_TARGET.DOWNLOAD);
                } else if (curFragment instanceof DownloadHistoryFragment) {
                    ((MainActivityV5) getActivity()).showEditView((BookShelfEditFragmentV5.BookShelfEditActionListener) curFragment, BookShelfEditFragmentV5.EDIT_TARGET.HISTORY);
                } else if (curFragment instanceof ImportBookShelfFragmentV5) {
                    ((MainActivityV5) getActivity()).showEditView((BookShelfEditFragmentV5.BookShelfEditActionListener) curFragment, BookShelfEditFragmentV5.EDIT_TARGET.IMPORT);
                }
            }
        }
    }

    //Main Show Filter View
    @Override
    public void onFilterClick() {
        // Mirrors onEditClick: an open edit panel is closed, then the filter panel is toggled.
        if (((MainActivityV5)requireActivity()).isEditModeOn()) {
            ((MainActivityV5) getActivity()).closeEditView();
        }

        if (((MainActivityV5) getActivity()).isFilterModeOn()) {
            ((MainActivityV5) getActivity()).closeFilterView();
        } else {
            // This class implements both filter listener interfaces, so the cast picks which
            // showFilterView overload is called: the pad one only on pads that are not
            // e-ink-as-pad.
            if (StaticResource.IS_EINK_AS_PAD)
                ((MainActivityV5) getActivity()).showFilterView((BookShelfFilterFragmentV5.BookShelfFilterActionListener) this);
            else if (SystemManager.getInstance().isPad())
                ((MainActivityV5) getActivity()).showFilterView((BookShelfFilterFragmentPadV5.BookShelfFilterActionListener) this);
            else
                ((MainActivityV5) getActivity()).showFilterView((BookShelfFilterFragmentV5.BookShelfFilterActionListener) this);
        }
    }

    //Filter View
    @Override
    public void onNotifyFilterTypeChange(BookShelfLogic.BOOKSHELF_FILTER_TYPE type) {

    }

    //Sort View
    @Override
    public void onNotifyDownloadSortTypeChange(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE type) {
        // Choosing the already saved sort type does nothing, so the list is not re-sorted
        // needlessly.
        if (type == BookShelfLogic.getInstance().getLastBookShelfDownloadSortType()) {
            return;
        }

        toolBar.setSortTypeText(convertTypeToString(type));

        // The sort is saved even when another shelf is shown; only a downloaded list is re-sorted
        // now.
        BookShelfLogic.getInstance().saveLastBookShelfDownloadSortType(type);

        if ( curFragment instanceof DownloadedShelfFragmentV5) {
            ((DownloadedShelfFragmentV5)curFragment).sortBook(type);
        }
    }


    //Sort View : sort the bookshelf history fragment
    @Override
    public void onNotifyHistorySortTypeChange(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE type) {
        // Same flow as the download sort: skip when unchanged, update the label, save, and re-sort
        // only a history list.
        if (type == BookShelfLogic.getInstance().getLastBookShelfHistorySortType()) {
            return;
        }

        toolBar.setSortTypeText(convertTypeToString(type));

        BookShelfLogic.getInstance().saveLastBookShelfHistorySortType(type);

        if ( curFragment instanceof DownloadHistoryFragment ) {
            ((DownloadHistoryFragment)curFragment).sortBook(type);
        }
    }

    /**
     * Any type not listed falls back to the download-time label.
     */
    private String convertTypeToString(BookShelfLogic.BOOKSHELF_DOWNLOAD_SORT_TYPE type) {
        switch (type) {
            case DOWNLOAD_TIME: return getString(R.string.bookshelf_download_sortby_downloadtime);
            case BOOK_NAME: return getString(R.string.bookshelf_download_sortby_bookname);
            case READ_TIME: return getString(R.string.bookshelf_download_sortby_readtime);
            default: return getString(R.string.bookshelf_download_sortby_downloadtime);
        }
    }

    /**
     * Any type not listed falls back to the data-order label.
     */
    private String convertTypeToString(BookShelfLogic.BOOKSHELF_HISTORY_SORT_TYPE type) {
        switch (type) {
            case DATA_ORDER: return getString(R.string.bookshelf_history_sortby_dataorder);
            case BOOK_NAME: return getString(R.string.bookshelf_history_sortby_bookname);
            default: return getString(R.string.bookshelf_history_sortby_dataorder);
        }
    }

    ///////////////////////////////////////////////////////////////////
    ////////////////////    Interface End    /////////////////////
    ///////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////
    ////////////////////    Public Start    /////////////////////
    ///////////////////////////////////////////////////////////////////

    //捲至頂部
    public void listScrollToTop() {
        // Posted to the main handler; downloaded and history lists jump to the top, import and
        // my-document lists scroll smoothly, and reading analysis or a null fragment is left
        // alone.
        if (mHandler != null) {
            mHandler.post(() -> {
                if (curFragment != null) {
                    if (curFragment instanceof DownloadedShelfFragmentV5 && ((DownloadedShelfFragmentV5) curFragment).getListView() != null)
                        ((DownloadedShelfFragmentV5) curFragment).getListView().scrollToPosition(0);
                    else if (curFragment instanceof DownloadHistoryFragment && ((DownloadHistoryFragment) curFragment).getListView() != null)
                        ((DownloadHistoryFragment) curFragment).getListView().scrollToPosition(0);
                    else if (curFragment instanceof ImportBookShelfFragmentV5 && ((ImportBookShelfFragmentV5) curFragment).getListView() != null)
                        ((ImportBookShelfFragmentV5) curFragment).getListView().smoothScrollToPosition(0);
                    else if (curFragment instanceof MyDocumentFragment && ((MyDocumentFragment) curFragment).getListView() != null)
                        ((MyDocumentFragment) curFragment).getListView().smoothScrollToPosition(0);
                }
            });
        }
    }

    /**
     * Show or hide scroll-down button and scroll-up button.
     * 
     * When switched to reading analysis, they should not display;
     * for the rest of lists, these are needed.
     * 
     * @param isShow whether the scroll buttons are shown
     */
    private void showScrollUpDown(boolean isShow) {
        imgScrollUp.setVisibility(isShow ? View.VISIBLE : View.GONE);
        imgScrollDown.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks a new fragment by the tab's name and triggers side effects: a category loader restart
     * for downloaded or history, a book import run for import, and scroll button visibility.
     * Unknown names fall back to the downloaded shelf. A new instance is built even when
     * switchContentFragment later keeps the existing one, but the side effects still run. Calls
     * showScrollUpDown, so findView must have run.
     */
    public Fragment getFragment(int tabId) {
        String categoryId = BookShelfLogic.CATEGORY_ALL;
        String pkgId = BookShelfLogic.PKG_ALL;
        String tabName = mBookShelfTabItems.get(tabId).typeName;
        String tabIdStr = String.valueOf(tabId);

        ShePair category = new ShePair( "-1", categoryId );
        ShePair allPkg = new ShePair( "-1", pkgId );
        ShePair tabItem = new ShePair(tabIdStr, tabName);

        Fragment fragment;

        if (tabName.equals(getString(R.string.bookshelf_type_downloaded))) {
            fragment = DownloadedShelfFragmentV5.newInstance(UserPreferencesManager.getInstance().getBookShelfLastSelectedCategory(mCurrentShelfID), allPkg.first, tabItem);
            restartLoader(CATEGORY_LOADER_ID_DOWNLOADED);
            showScrollUpDown(true);
        }
        else if (tabName.equals(getString(R.string.bookshelf_type_history))) {
            fragment = DownloadHistoryFragment.newInstance(UserPreferencesManager.getInstance().getBookShelfLastSelectedCategory(mCurrentShelfID), tabItem);
            restartLoader(CATEGORY_LOADER_ID_HISTORY);
            showScrollUpDown(true);
        }
        else if (tabName.equals(getString(R.string.bookshelf_type_import))) {
            // Starts an import run for the current user each time the import tab's fragment is
            // built.
            BookImportLogic.getInstance().startExecuteBookImport(SystemManager.getInstance().getCurrentUser());
            fragment = ImportBookShelfFragmentV5.newInstance(new ShePair("-1", categoryId), new ShePair("-1", pkgId), tabItem);
            showScrollUpDown(true);
        }
        else if(tabName.equals(getString(R.string.bookshelf_type_my_document))) {
            fragment = MyDocumentFragment.newInstance();
            showScrollUpDown(true);
        }
        else if (tabName.equals(getString(R.string.bookshelf_type_analysis))) {
            fragment = ReadingAnalysisFragment.newInstance();
            showScrollUpDown(false);
        }
        else {
            fragment = DownloadedShelfFragmentV5.newInstance(UserPreferencesManager.getInstance().getBookShelfLastSelectedCategory(mCurrentShelfID), allPkg.first, tabItem);
            restartLoader(CATEGORY_LOADER_ID_DOWNLOADED);
            showScrollUpDown(true);
        }

        return fragment;
    }

    /**
     * Swaps the content fragment and schedules a toolbar update for the saved tab. When the tagged
     * fragment already has the same class, it is kept as curFragment and the new one is discarded.
     * Only two or four animation ids are applied; any other count means no animation.
     */
    private synchronized void switchContentFragment(Fragment fragment, int frameId, String tag, int... anims) {
        if (fragment == null)
            return;

        String switchClassName = fragment.getClass().getSimpleName();

        //判斷是否顯示分類列 已下載或是最近閱讀需要顯示
        showCategoryList( switchClassName.equals("DownloadedShelfFragmentV5") || switchClassName.equals("DownloadHistoryFragment"));

        //調整內部的toolbar
        int currentType = Integer.parseInt(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId());
        mHandler.post(() -> updateToolBar(currentType));

        Fragment oldFragment = getChildFragmentManager().findFragmentByTag(tag);

        String oldFragName = "";
        if (oldFragment != null) {
            oldFragName = oldFragment.getClass().getSimpleName();
        }

        if (switchClassName.equals(oldFragName)) {
            this.curFragment = oldFragment;
            return;
        }

        FragmentManager fragmentManager = getChildFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();

        //Set animations if needed.
        switch (anims.length) {
            case 2:
                ft.setCustomAnimations(anims[0], anims[1]);
                break;
            case 4:
                ft.setCustomAnimations(anims[0], anims[1], anims[2], anims[3]);
                break;
        }

        this.curFragment = fragment;

        ft.replace(frameId, fragment, tag);
        // Executing pending transactions at once means the new fragment is attached before this
        // returns, so onSelectedShelf can query it right away.
        ft.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Handles a shelf tab switch; reselecting the saved tab is ignored. After switching,
     * downloaded and history push their book count to the activity, downloaded also checks its
     * sync alert, the switch is logged, and both panels are closed.
     */
    public void onSelectedShelf(String tabId, String tabName) {
        if (tabId.equals(UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId())) {
            return;
        }

        UserPreferencesManager.getInstance().setBookShelfLastSelectedTypeId(tabId);

        mCurrentShelfID = tabId;
        int currentType = Integer.parseInt(tabId);
        switchContentFragment(getFragment(currentType), R.id.bookshelf_content, REPLACE_CONTENT_TAG);

        // A second toolbar update is posted, besides the one switchContentFragment posts, this
        // time with the tab id just chosen.
        mHandler.post(() -> updateToolBar(currentType));

        if (curFragment == null) {
            return;
        }
        BookLogic.BookSelfType type = null;
        // The casts rely on the tab name having led getFragment to the matching fragment class.
        if (tabName.equals(getString(R.string.bookshelf_type_downloaded))) {
            type = BookLogic.BookSelfType.Local;
            int bookCount = ((DownloadedShelfFragmentV5) curFragment).getBookCount();
            ((MainActivityV5) requireActivity()).setBookCountInToolBar(bookCount, tabName);
            ((DownloadedShelfFragmentV5) curFragment).checkShowAlertLastReadSyncTime();
        }
        else if (tabName.equals(getString(R.string.bookshelf_type_history))) {
            type = BookLogic.BookSelfType.Download_History;
            int bookCount = ((DownloadHistoryFragment) curFragment).getBookCount();
            ((MainActivityV5)requireActivity()).setBookCountInToolBar(bookCount, tabName);
        }
        else if (tabName.equals(getString(R.string.bookshelf_type_import))) {
            type = BookLogic.BookSelfType.Import_Book;
        }
        else if (tabName.equals(getString(R.string.bookshelf_type_my_document))) {
            type = BookLogic.BookSelfType.Personal_Knowledge;
        }
        else if (tabName.equals(getString(R.string.bookshelf_type_analysis))) {
            BookLogManager.getInstance().saveLogShelfBtn("書櫃", "閱讀分析");
        }

        if (type != null) {
            BookLogManager.getInstance().saveSwitchBookShelfLog(type);
        }

        if (getActivity()!=null && getActivity() instanceof MainActivityV5) {
            ((MainActivityV5) getActivity()).closeEditView();
            ((MainActivityV5) getActivity()).closeFilterView();
        }
    }

    /**
     * Saves the category only when it differs from the saved one, reading under the saved shelf id
     * and writing under mCurrentShelfID. The id is passed to a downloaded or history list even
     * when unchanged.
     */
    private void onSelectCategory(String categoryId) {
        String lastTypeId = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
        String lastShelfCategoryId = UserPreferencesManager.getInstance().getBookShelfLastSelectedCategory(lastTypeId);
        if (!categoryId.equals(lastShelfCategoryId)) {
            UserPreferencesManager.getInstance().setBookShelfLastSelectedCategory(mCurrentShelfID, categoryId);
            mCurrentCategory = categoryId;
        }

        if (curFragment == null) {
            return;
        }

        if (curFragment instanceof DownloadedShelfFragmentV5) {
            ((DownloadedShelfFragmentV5) curFragment).setCategoryId(categoryId);
        } else if (curFragment instanceof DownloadHistoryFragment) {
            ((DownloadHistoryFragment) curFragment).setCategoryId(categoryId);
        }
    }


    /**
     * Posted, so it runs after the current call; restarting drops any loader with this id and
     * builds a new one through onCreateLoader.
     */
    private void restartLoader( int nCategoryLoaderId ) {
        mHandler.post(() -> LoaderManager.getInstance(BookShelfFragment.this).restartLoader( nCategoryLoaderId, null, BookShelfFragment.this) );
    }




    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;


        // Ids other than the two category loaders get a null loader.
        if ( id == CATEGORY_LOADER_ID_DOWNLOADED ) {
            loader = BookShelfLogic.getInstance().getDownloadFilterCategoriesLoader("0", "-1");
        }
        else if ( id == CATEGORY_LOADER_ID_HISTORY ) {
            loader = BookShelfLogic.getInstance().getDownloadHistoryCategoriesLoader();
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A cursor is applied only when the matching list is shown, so a late result for the other
        // shelf is ignored.
        int id = loader.getId();
        if ( id == CATEGORY_LOADER_ID_DOWNLOADED ) {
            if ( curFragment instanceof DownloadedShelfFragmentV5 ) {
                setCategoryList(data, true);
            }
        }
        else if ( id == CATEGORY_LOADER_ID_HISTORY ) {
            if ( curFragment instanceof DownloadHistoryFragment ) {
                setCategoryList(data, false);
            }
        }

        // After callbacks are removed, both category loaders are destroyed by their ids 0 and 1.
        if ( isAllCallbackRemoved ) {
            LoaderManager.getInstance(BookShelfFragment.this).destroyLoader( 0 );
            LoaderManager.getInstance(BookShelfFragment.this).destroyLoader( 1 );
        }
    }

    /**
     * Nothing to release: setCategoryList copies strings out of the cursor and keeps no reference
     * to it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    //區分 已下載或是最近閱讀（其餘不需要）顯示分類列
    private void showCategoryList(boolean displayTabLayout) {
        // The bar is shown only when asked for and the current fragment is a downloaded or history
        // list; the isShowTabLayout flag is kept in step without animation.
        if(curFragment instanceof DownloadedShelfFragmentV5 || curFragment instanceof DownloadHistoryFragment) {
            if (displayTabLayout) {
                rlcategoryListLayout.setVisibility(View.VISIBLE);
                isShowTabLayout = true;
            }else {
                rlcategoryListLayout.setVisibility(View.GONE);
                isShowTabLayout = false;
            }
        }else {
            rlcategoryListLayout.setVisibility(View.GONE);
            isShowTabLayout = false;
        }
    }
    ///////////////////////////////////////////////////////////////////
    ////////////////////    Public End    /////////////////////
    ///////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // The "all" button opens the activity's category list with the current list and selection;
        // the scroll buttons page the current list, and reading analysis ignores them.
        if (v.getId() == R.id.img_category_all) {
            if (getActivity()!= null && getActivity() instanceof MainActivityV5) {
                ((MainActivityV5) getActivity()).showShelfCategoryList();
                ((MainActivityV5) getActivity()).setShelfCategoryList(ShelfCategoryListFragment.CATEGORY_TYPE.BOOK_SHELF, mCategoryList,mCurrentCategory);
            }
        } else if (v.getId() == R.id.imgScrollUp) {
            if (curFragment instanceof DownloadedShelfFragmentV5) {
                ((DownloadedShelfFragmentV5) curFragment).onClickScrollUp();
            } else if (curFragment instanceof DownloadHistoryFragment) {
                ((DownloadHistoryFragment) curFragment).onClickScrollUp();
            } else if (curFragment instanceof ImportBookShelfFragmentV5) {
                ((ImportBookShelfFragmentV5) curFragment).onClickScrollUp();
            } else if (curFragment instanceof MyDocumentFragment) {
                ((MyDocumentFragment) curFragment).onClickScrollUp();
            }
        }  else if (v.getId() == R.id.imgScrollDown) {
            if (curFragment instanceof DownloadedShelfFragmentV5) {
                ((DownloadedShelfFragmentV5) curFragment).onClickScrollDown();
            } else if (curFragment instanceof DownloadHistoryFragment) {
                ((DownloadHistoryFragment) curFragment).onClickScrollDown();
            } else if (curFragment instanceof ImportBookShelfFragmentV5) {
                ((ImportBookShelfFragmentV5) curFragment).onClickScrollDown();
            } else if (curFragment instanceof MyDocumentFragment) {
                ((MyDocumentFragment) curFragment).onClickScrollDown();
            }
        }
    }

    /**
     * Scroll the current list up (volume up key).
     */
    public void onVolumeUp() {
        // Same dispatch as the scroll-up button, so volume keys and the on-screen buttons page
        // lists the same way.
        if (curFragment instanceof DownloadedShelfFragmentV5) {
            ((DownloadedShelfFragmentV5) curFragment).onClickScrollUp();
        } else if (curFragment instanceof DownloadHistoryFragment) {
            ((DownloadHistoryFragment) curFragment).onClickScrollUp();
        } else if (curFragment instanceof ImportBookShelfFragmentV5) {
            ((ImportBookShelfFragmentV5) curFragment).onClickScrollUp();
        } else if (curFragment instanceof MyDocumentFragment) {
            ((MyDocumentFragment) curFragment).onClickScrollUp();
        }
    }

    /**
     * Scroll the current list down (volume down key).
     */
    public void onVolumeDown() {
        // Same dispatch as the scroll-down button.
        if (curFragment instanceof DownloadedShelfFragmentV5) {
            ((DownloadedShelfFragmentV5) curFragment).onClickScrollDown();
        } else if (curFragment instanceof DownloadHistoryFragment) {
            ((DownloadHistoryFragment) curFragment).onClickScrollDown();
        } else if (curFragment instanceof ImportBookShelfFragmentV5) {
            ((ImportBookShelfFragmentV5) curFragment).onClickScrollDown();
        } else if (curFragment instanceof MyDocumentFragment) {
            ((MyDocumentFragment) curFragment).onClickScrollDown();
        }
    }

    /**
     * Otto subscriber for book-shelf category picks made in the activity's list. It finds the id's
     * position in the strip; an id that is not found moves to position 0. Example: ids "a", "b",
     * "c" and event "c" give 2, while "z" gives 0.
     */
    @Subscribe
    public void onSelectedCategory(SelectedCategoryEvent event) {
        if (event != null && event.category_type == ShelfCategoryListFragment.CATEGORY_TYPE.BOOK_SHELF && categoryListLayout !=null && event.categoryId !=null) {
            List<BookShelfTabItem> categoryList = categoryListLayout.getItems();
            int position = 0;
            if (categoryList != null && categoryList.size() > 0) {
                for (int i = 0; i < categoryList.size(); i++) {
                    String categoryId = categoryList.get(i).typeId;
                    if (categoryId.equals(event.categoryId)) {
                        position = i;
                        break;
                    }
                }
            }
            categoryListLayout.setTabListPosition(position);
        }
    }

    /**
     * Slides the tab layout in or out by recycle_tab_height over 200 ms; with a 48 px height,
     * showing animates translationY from -48 to 0. A request for the current state does nothing.
     */
    public void showTabLayout(boolean isShow) {
        if (isShow && !isShowTabLayout) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(mTabLayout, "translationY", -((int) getResources().getDimension(R.dimen.recycle_tab_height)), 0);
            animator.setDuration(200).start();
            isShowTabLayout = true;
        } else if (!isShow && isShowTabLayout){
            ObjectAnimator animator = ObjectAnimator.ofFloat(mTabLayout, "translationY", 0, -((int) getResources().getDimension(R.dimen.recycle_tab_height)));
            animator.setDuration(200).start();
            isShowTabLayout = false;
        }
    }

    /**
     * Clears every pending post, such as toolbar updates, loader restarts and scroll-to-top, and
     * forwards the call only to a downloaded list.
     */
    @Override
    public void removeAllCallbacks() {
        super.removeAllCallbacks();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            if (curFragment instanceof DownloadedShelfFragmentV5) {
                ((DownloadedShelfFragmentV5) curFragment).removeAllCallbacks();
            }
        }
    }

    /**
     * Null before a category is known, or after setCategoryList finds no usable rows.
     */
    public String getCurrentCategoryId() {
        return mCurrentCategory;
    }

}
