/*
 * Central helper for the bookshelf screens, used through one shared instance from getInstance.
 * Most methods read the current user from SystemManager and the last-chosen package, format and
 * order from PersonalLogic, turn the displayed names into provider ids, and build CursorLoaders or
 * run one-off queries against BookMutliCmdProvider, BookDBProvider and BookDBManager. Shelf, menu,
 * tip and sort choices are stored in SharedPreferences, mostly under keys that start with the user
 * id. The class also serves as the loader callback for one cloud series list: initCloudSeries
 * keeps the list view and adapter in fields, and the callbacks fill that adapter. A group of
 * open-book methods decides whether a title opens in the reader, as a collected article or as a
 * details page, or asks whether to download it again.
 */
package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.SeriesBookInfoActivityV5;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.adapter.BookShelfCoverAdapter;
import com.cyvoria.eReader.adapter.BookShelfListAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.data.BookShelfTabItem;
import com.cyvoria.eReader.data.OpenBookParams;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.db.book.data.CustomCategories;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.books.SeriesBookInfoFragmentV5;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.fragment.setting.PersonalAreaStorageLimitFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.PinyinManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered as the loader callback only by initCloudSeries, so the three callbacks below handle
 * only the ID_CLOUD_SERIES loader and ignore every other id.
 */
public class BookShelfLogic implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "BookShelfLogic";
    public static final String ID_CATEGORY_ALL = "-1";
    /**
     * These labels are read from resources when the class is loaded, so the application context
     * from HBApplication must already exist before any code touches BookShelfLogic. The selected
     * package and format names kept by PersonalLogic are compared against these strings to choose
     * ids.
     */
    public static final String PKG_ALL = HBApplication.getAppContext().getResources().getString(R.string.pkg_all);
    public static final String CATEGORY_ALL = HBApplication.getAppContext().getResources().getString(R.string.category_all);
    public static final String PKG_NORMAL = HBApplication.getAppContext().getResources().getString(R.string.pkg_normal);
    /**
     * Package id sentinels: "-1" selects every package and "0" the general package. The static
     * checks isTrialPkg and isBuyPkg below test for these same two values.
     */
    public static final String ID_PKG_ALL = "-1";
    public static final String ID_PKG_NORMAL = "0";
    public static final String PDF = HBApplication.getAppContext().getResources().getString(R.string.sort_pdf);
    public static final String EPUB = HBApplication.getAppContext().getResources().getString(R.string.sort_epub);
    public static final String DOWNLOAD_TIME = HBApplication.getAppContext().getResources().getString(R.string.sort_download_time);
    /**
     * Format id meaning no format filter. Each format mapping below starts from this value and
     * replaces it only when the selected name equals PDF or EPUB.
     */
    public static final String DOWNLOAD_FORMAT_ALL = "-1";
    public static final String PERSONAL_SETTING = "personal setting";
    public static final String PERSONAL_MENU_SETTING = "personal menu setting";
    public static final String PERSONAL_CUSTOM_SETTING = "personal_custom_setting";
    /**
     * Local shelf category ids are negative strings so that they cannot match the positive ids
     * that the database holds. getLocalSeriesLoader treats "-4" (LOCAL_CATEGORY_ALL) as "no
     * category" and passes null instead.
     */
    public static final String LOCAL_CATEGORY_RECOMMENDARTICLE = "-2";
    public static final String LOCAL_CATEGORY_SUBS = "-3";
    public static final String LOCAL_CATEGORY_ALL = "-4";
    public static final String LOCAL_CATEGORY_LAST_READ = "-5";
    public static final String LOCAL_CATEGORY_DOWNLOADED = "-6";
    public static final String LOCAL_CATEGORY_CLOUD = "-7";
    public static final String LOCAL_CATEGORY_RECOMMENDBOOK = "-8";
    public static final String LOCAL_CATEGORY_DOCUMENT = "-9";
    public static final String LOCAL_CATEGORY_REPORT = "-10";
    public static final String LOCAL_CATEGORY_CUSTOM_CATEGORY = "-11";
    public static final String LOCAL_CATEGORY_READ_LATER = "-12";
    public static final String LOCAL_CATEGORY_WEBARTICLE = "-13";
    public static final String LOCAL_CATEGORY_IMPORT_BOOK = "-14";
    public static final String LOCAL_CATEGORY_BUY = "-15";
    /**
     * Order codes passed as a selection argument to the downloaded-content loaders.
     * getDownloadSortOrder and getHistorySortOrder map the saved sort enums onto these strings.
     */
    public static final String DOWNLOAD_ORDER_DOWNLOAD = "0";
    public static final String DOWNLOAD_ORDER_READTIME = "1";
    public static final String DOWNLOAD_ORDER_BOOKNAME = "2";
    public static final String IS_UNDOWNLOAD = "is_undownload";
    public static final String IS_UNCATEGORY = "is_uncategory";
    public static final String HISTORY_ORDER_DATA = "0";
    public static final String HISTORY_ORDER_BOOKNAME = "1";
    /**
     * Name of the preference file that holds the sort and filter choices. Each key in it is the
     * user id followed by one of the three suffixes below, so every user keeps a separate setting.
     */
    public static final String BOOKSHELF_SORT_FILTER_SETTING = "bookshelf sort filter setting";
    public static final String BOOKSHELF_HISTORY_KEY_SORT = "_history_sort";
    public static final String BOOKSHELF_DOWNLOAD_KEY_SORT = "_download_sort";
    public static final String BOOKSHELF_KEY_FILTER = "_filter";
    /**
     * Keys in the SP_TIPS preference file. Unlike the shelf settings, these keys do not carry a
     * user id, so the tip flags apply to every account on the device.
     */
    private static final String KEY_BOOKSHELF_TIP = "key_bookshelf_tips";
    private static final String SP_TIPS = "sp_tips";
    private static final String KEY_SLIDE_TIP = "key_slide_tip";
    private static final String KEY_ADD_TIP = "key_add_tip";
    private static final String KEY_MEMO_TIP = "key_memo_tip";
    private static final String KEY_CHAPTER_TIP = "key_chapter_tip";
    public static final String VALUE_TIP_NONE = "TIP_NONE";
    public static final String VALUE_TIP_PACKAGE = "TIP_PACKAGE";
    public static final String VALUE_TIP_CATEGORY = "TIP_CATEGORY";
    public static final String VALUE_TIP_EDIT = "TIP_EDIT";
    public static final int WEB_RETURN_GO_1 = 1;
    public static final int WEB_RETURN_GO_2 = 2;
    public static final int WEB_RETURN_GO_3 = 3;
    public static final int WEB_RETURN_GO_4 = 4;
    public static final int WEB_RETURN_GO_5 = 5;
    public static final int WEB_RETURN_GO_6 = 6;
    public static final int WEB_RETURN_GO_7 = 7;
    public static final int WEB_RETURN_GO_8 = 8;
    public static final int WEB_RETURN_GO_9 = 9;
    public static final int WEB_RETURN_GO_10 = 10;
    public static final int WEB_RETURN_GO_11 = 11;
    public static final int WEB_RETURN_GO_12 = 12;
    public static final int WEB_RETURN_GO_13 = 13;

    public static boolean isRunSplash = false;
    public boolean nextAlertAPPUpdate = false;

    private static BookShelfLogic bookShelfLogic;

    /**
     * Creates the single instance lazily on first call. The method is synchronized, so two threads
     * that call it at the same moment still get one object, and all state kept in fields, such as
     * the series adapter, is shared by every caller.
     */
    public static synchronized BookShelfLogic getInstance() {
        if (bookShelfLogic == null) {
            bookShelfLogic = new BookShelfLogic();
        }
        return bookShelfLogic;
    }

    /**
     * Reports whether another window covered the view when the touch happened. Before Android Q
     * only the fully obscured flag is checked. From Q on, a partly covered window also counts,
     * because FLAG_WINDOW_IS_PARTIALLY_OBSCURED first exists in that release.
     */
    public boolean isMotionEventWindowsObscured(MotionEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
        } else {
            return ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0)
                    || ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0);
        }
    }

    public List<String> LBSHideCategoryList = new ArrayList<>();

    /**
     * Fills the list with the two BookDBManager category constants only while it is empty. Because
     * the field is public, a caller that clears it gets the same two entries back on the next
     * call.
     */
    public synchronized List<String> getLBSHideCategoryList() {
        if (LBSHideCategoryList.size() == 0) {

            LBSHideCategoryList.add(BookDBManager.CATEGORY_18X_BOOKS);
            LBSHideCategoryList.add(BookDBManager.CATEGORY_MYFAVORITE_BOOKS);
        }
        return LBSHideCategoryList;
    }

    /**
     * Collects the packageId column of each row of the user's package cursor in cursor order. The
     * cursor is closed once the loop ends, and a null cursor gives an empty list.
     */
    public ArrayList<String> getUserRentPackageList(String userId) {
        Cursor c = BookDBManager.getInst().getUserPackage(userId);
        ArrayList<String> pkgList = new ArrayList<String>();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    pkgList.add(c.getString(c.getColumnIndexOrThrow("packageId")));
                } while (c.moveToNext());
            }
            c.close();
        }
        return pkgList;
    }

    /**
     * Maps package id to package name for the current user. LinkedHashMap keeps the cursor's row
     * order for callers that fill menus from it, and when an id repeats, the name from the later
     * row replaces the earlier one.
     */
    public Map<String, String> getUserRentPackages() {
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor c = BookDBManager.getInst().getUserPackage(userId);
        Map<String, String> map = new LinkedHashMap<>();
        int packageNameIndex = c.getColumnIndex("packageName");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String name = c.getString(packageNameIndex);
                    String id = c.getString(c.getColumnIndexOrThrow("packageId"));
                    map.put(id, name);
                } while (c.moveToNext());
            }
            c.close();
        }
        Log.v(TAG, "pkg size:" + map.size());
        return map;
    }

    /**
     * Scans every package the user has and returns the first one whose id contains "PKG_10001".
     * When none matches, both fields of the returned pair are empty strings, so callers must check
     * the id before they use it.
     */
    public ShePair getDefaultPackage() {
        ArrayList<ShePair> pkg = BookShelfLogic.getInstance().getUserAllPackages();
        String name = "";
        String id = "";
        for (ShePair pair : pkg) {
            if (pair.first.contains("PKG_10001")) {
                id = pair.first;
                name = pair.second;
                break;
            }
        }
        ShePair defaultPackage = new ShePair(id, name);
        return defaultPackage;
    }

    /**
     * Reads id and name for each of the user's packages through BookDBManager.getUserAllPackages,
     * keeps the cursor order, and closes the cursor. The column indexes are looked up once, before
     * the loop.
     */
    public ArrayList<ShePair> getUserAllPackages() {
        ArrayList<ShePair> pkgList = new ArrayList<ShePair>();
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor c = BookDBManager.getInst().getUserAllPackages(userId);

        if (c != null) {
            int packageIdIndex = c.getColumnIndex("packageId");
            int packageNameIndex = c.getColumnIndex("packageName");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String packageId = c.getString(packageIdIndex);
                        String name = c.getString(packageNameIndex);
                        pkgList.add(new ShePair(packageId, name));
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
        Log.v(TAG, "pkg size:" + pkgList.size());
        return pkgList;
    }

    /**
     * Builds the bookshelf package list. When BookDBManager reports that the user owns a general
     * book, an entry with ID_PKG_NORMAL ("0") and a fixed label goes first, and the cursor rows
     * are added after it.
     */
    public ArrayList<ShePair> getBookshelfUserPackages() {
        ArrayList<ShePair> pkgList = new ArrayList<ShePair>();
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor c = BookDBManager.getInst().getBookshelfUserPackage(userId);
        if (BookDBManager.getInst().isUserOwnGeneralBook(userId) == true) {
            pkgList.add(new ShePair(ID_PKG_NORMAL, "一般"));
        }
        if (c != null) {
            int packageIdIndex = c.getColumnIndex("packageId");
            int packageNameIndex = c.getColumnIndex("packageName");
            c.getColumnIndex("showSubCategory");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String packageId = c.getString(packageIdIndex);
                        String name = c.getString(packageNameIndex);
                        pkgList.add(new ShePair(packageId, name));
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
        Log.v(TAG, "pkg size:" + pkgList.size());
        return pkgList;
    }

    /**
     * Same shape as getBookshelfUserPackages, but it returns android.util.Pair values and reads
     * the plain user-package cursor. The general entry, when added, always sits at index 0.
     */
    public ArrayList<Pair<String, String>> getUserOwnAllPackages() {
        String userId = SystemManager.getInstance().getCurrentUser();
        ArrayList<Pair<String, String>> pkgList = new ArrayList<Pair<String, String>>();

        if (BookDBManager.getInst().isUserOwnGeneralBook(userId) == true) {
            pkgList.add(new Pair<String, String>(ID_PKG_NORMAL, "一般"));
        }

        Cursor c = BookDBManager.getInst().getUserPackage(userId);
        int packageIdIndex = c.getColumnIndex("packageId");
        int packageNameIndex = c.getColumnIndex("packageName");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String packageId = c.getString(packageIdIndex);
                    String name = c.getString(packageNameIndex);
                    pkgList.add(new Pair<String, String>(packageId, name));

                } while (c.moveToNext());
            }
            c.close();
        }
        return pkgList;
    }

    /**
     * Returns the custom categories with an ID_CATEGORY_ALL / CATEGORY_ALL entry always first. A
     * user with no categories therefore still gets a one-element list.
     */
    public ArrayList<ShePair> getCategories() {
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor c = BookDBManager.getInst().getCategories(userId);
        ArrayList<ShePair> categoryList = new ArrayList<ShePair>();
        categoryList.add(new ShePair(ID_CATEGORY_ALL, CATEGORY_ALL));
        int categoryNameIndex = c.getColumnIndex("name");
        int categoryIdIndex = c.getColumnIndex("customCategoryId");

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String name = c.getString(categoryNameIndex);
                    String categoryId = c.getString(categoryIdIndex);
                    categoryList.add(new ShePair(categoryId, name));

                } while (c.moveToNext());
            }
            c.close();
        }
        Log.v(TAG, "category size:" + categoryList.size());
        return categoryList;
    }

    /**
     * Counts the category entries that UserPreferencesManager keeps for the package and user. A
     * missing set counts as 0.
     */
    public int getCategoriesCountByPackage(String packageId, String userId) {
        Set<String> categories = UserPreferencesManager.getInstance().getUserPkgCategories(packageId, userId);
        if (categories == null) {
            return 0;
        } else {
            return categories.size();
        }
    }

    /**
     * Returns true as soon as any stored entry contains categoryId as a substring. A null set or
     * an empty set gives false.
     */
    public boolean checkCategoryExistInPackage(String packageId, String userId, String categoryId) {
        Set<String> categories = UserPreferencesManager.getInstance().getUserPkgCategories(packageId, userId);
        if (categories != null && categories.size() > 0) {
            for (String s : categories) {
                if (s.contains(categoryId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * State shared between initCloudSeries and the loader callbacks. Both fields are replaced on
     * each init, so only the most recently initialised list gets cursors.
     */
    private ListView seriesCoverView;
    private CursorAdapter seriesAdapter;
    /**
     * Loader id used both by restartLoader in initCloudSeries and by the switch statements in the
     * callbacks.
     */
    private static final int ID_CLOUD_SERIES = 3;

    /**
     * Connects a list view to the cloud series query. It first picks a cover-grid or list adapter
     * from cover_type, then builds the loader arguments from the last cloud package, format and
     * category, and restarts the loader so that old results are dropped. Call it before the loader
     * delivers data, because onLoadFinished uses seriesAdapter without a null check. The
     * onLoadFinishListener parameter is not stored.
     */
    public void initCloudSeries(ListView view, LoaderManager loaderManager, String isbn, OnBookAction.COVER_TYPE cover_type,
                                OnBookAction onLoadFinishListener) {
        seriesCoverView = view;
        if (cover_type == OnBookAction.COVER_TYPE.COVER) {
            seriesAdapter = new BookShelfCoverAdapter(seriesCoverView.getContext(), null, R.layout.item_series_cover, BookLogic.BookSelfType.Cloud);
        } else {
            seriesAdapter = new BookShelfListAdapter(seriesCoverView.getContext(), null, R.layout.item_bookshelf_list, BookLogic.BookSelfType.Cloud);
        }
        seriesCoverView.setAdapter(seriesAdapter);

        String selectedPkgName = PersonalLogic.getInstance().getLastCloudPackage();
        String selectedFmtName = PersonalLogic.getInstance().getLastCloudFormat();

        String userId = SystemManager.getInstance().getCurrentUser();
        String categoryId = PersonalLogic.getInstance().getLastCloudCategory().first;

        // Converts the displayed package name into an id. The all label gives "-1", the general
        // label gives "0", and any other name gives the fixed id "PKG_10018".
        String pkgId = ID_PKG_ALL;
        if (selectedPkgName.equals(PKG_ALL)) {
            pkgId = ID_PKG_ALL;
        } else if (selectedPkgName.equals(PKG_NORMAL)) {
            pkgId = "0";
        } else {
            pkgId = "PKG_10018";
        }

        // The format name becomes a format id: the PDF label gives "3", the EPUB label gives "0",
        // and anything else keeps "-1" (no filter). The same mapping appears in every local loader
        // below.
        String fmtId = "-1";
        if (selectedFmtName.equals(PDF)) {
            fmtId = "3";
        } else if (selectedFmtName.equals(EPUB)) {
            fmtId = "0";
        }

        Bundle args = new Bundle();
        args.putString(ISBN_ID, isbn);
        args.putString(CATEGORY_ID, categoryId);
        args.putString(USER_ID, userId);
        args.putString(PACKAGE_ID, pkgId);
        args.putString(FOMAT_ID, fmtId);
        Log.v(TAG, "ID_CLOUD_SERIES isbn:" + isbn + ",categoryId:" + categoryId + ",userid:" + userId + ",pkg:" + pkgId + ",format:" + fmtId);
        // restartLoader cancels any running load for ID_CLOUD_SERIES and starts again with these
        // arguments. The callbacks on this object then receive the cursor.
        loaderManager.restartLoader(ID_CLOUD_SERIES, args, this);
    }

    /**
     * Bundle keys used to pass the series filter from initCloudSeries to onCreateLoader. Both
     * sides must use the same constants.
     */
    private static final String ISBN_ID = "isbn id";
    public static final String USER_ID = "user id";
    public static final String CATEGORY_ID = "category id";
    public static final String PACKAGE_ID = "package id";
    public static final String FOMAT_ID = "format id";
    public static final String ORDER_ID = "order id";

    /**
     * Minimum delay in milliseconds between reloads that a content change can trigger on a
     * CursorLoader. Most loaders here use it, and the filter loaders use longer or shorter fixed
     * values.
     */
    private static final int UPDATE_THROTTLE = 1000;

    /**
     * Builds the series query with the selection arguments in the order user, category, format,
     * package, isbn. Any id other than ID_CLOUD_SERIES returns null. The throttle is set only when
     * a loader was built.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        String user = args.getString(BookShelfLogic.USER_ID);
        Log.v(TAG, "user:" + user);
        switch (id) {
            case ID_CLOUD_SERIES: {
                String categoryId = args.getString(BookShelfLogic.CATEGORY_ID);
                String fmtId = args.getString(BookShelfLogic.FOMAT_ID);
                String packageId = args.getString(BookShelfLogic.PACKAGE_ID);
                String isbn = args.getString(ISBN_ID);
                loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetSeriesBooks, null, null,
                        new String[]{user, categoryId, fmtId, packageId, isbn}, null);

                Log.v(TAG, "ID_CLOUD_SERIES");
            }
            break;
        }
        if (loader != null) {
            ((CursorLoader) loader).setUpdateThrottle(UPDATE_THROTTLE);
        }
        return loader;
    }

    /**
     * Hands the finished cursor to seriesAdapter. swapCursor leaves the old cursor open, which the
     * loader framework then closes. Any exception, such as an adapter that was never initialised,
     * is printed and does not propagate.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            switch (loader.getId()) {
                case ID_CLOUD_SERIES:
                    Log.v(TAG, "onLoadFinished ID_CLOUD_SERIES count:" + cursor.getCount());
                    seriesAdapter.swapCursor(cursor);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the cursor on reset so that the adapter no longer reads from a cursor the loader is
     * about to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case ID_CLOUD_SERIES:
                if (seriesAdapter != null) {
                    seriesAdapter.swapCursor(null);
                }
                break;
        }
    }

    /**
     * Callback for the storage-full dialog: onCancel for the left button and onManage for the
     * right button, just before the storage screen opens.
     */
    public interface OverStorageSizeCallback {
        void onCancel();

        void onManage();
    }

    /**
     * True when BookDBManager counts at least one other custom category of the current user with
     * this name. The categoryId is passed through so the provider query can take it into account.
     */
    public boolean checkCustomCategoryNameIsExist(String name, String categoryId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        return (BookDBManager.getInst().checkCustomCategoryName(userId, name, categoryId) > 0);
    }

    /**
     * Creates a custom category whose id is one more than the highest numeric id that the current
     * user already has. Its rank and modified time are both the current time in epoch seconds. On
     * a successful insert it pings the local-category URI and makes the new category the last
     * selected one. It returns the new id even when the insert failed.
     */
    public String createCustomCategory(String categoryName) {
        String[] args = new String[]{SystemManager.getInstance().getCurrentUser()};

        Context context = HBApplication.getAppContext();
        // MAX over CAST(customCategoryId AS INTEGER) compares ids as numbers, so "10" counts as
        // larger than "9". Compared as text, "9" would win.
        Cursor c = context.getContentResolver().query(BookDBProvider.URI_CustomCategories,
                new String[]{"MAX(CAST (customCategoryId AS INTEGER)) AS maxId"}, "userId = ? ", args, null);
        String maxCustomId = null;
        if (c != null) {
            if (c.moveToFirst()) {
                maxCustomId = c.getString(c.getColumnIndexOrThrow("maxId"));
            }
            c.close();
        }

        // Example: existing ids 3, 9 and 10 give maxId "10" and a new id of 11. With no rows, MAX
        // is NULL, getString returns null and the new id is 1.
        int customCategoryId = (maxCustomId == null ? 0 : Integer.valueOf(maxCustomId)) + 1;
        int rank = (int) (System.currentTimeMillis() / 1000);
        CustomCategories category = new CustomCategories();
        category.setCustomCategoryId(String.valueOf(customCategoryId));
        category.setName(categoryName);
        category.setLastModifiedTime(String.valueOf(System.currentTimeMillis() / 1000));
        category.setRank(String.valueOf(rank));
        category.setUserId(SystemManager.getInstance().getCurrentUser());
        long count = BookDBManager.getInst().insertCustomCategory(category);
        Log.v(TAG, "insert category count:" + count);
        // insertCustomCategory returns -1 on failure. In that case the category list is not
        // refreshed and the last selected category stays unchanged.
        if (count != -1) {
            // An update with no values on the local-category URI, the same step that
            // updateCustomCategory takes after a rename, so that views bound to that URI can pick
            // up the new row.
            context.getContentResolver().update(BookMutliCmdProvider.URI_GetLocalCategory, null, null, null);
            Pair<String, String> pair = new Pair<String, String>(category.getCustomCategoryId(), category.getName());
            PersonalLogic.getInstance().setLastLocalCategory(pair);
        }
        return String.valueOf(customCategoryId);
    }

    /**
     * Builds a confirmation dialog but does not show it; the caller must call show on the returned
     * Dialog. Cancel only calls listener.onCancelBtn. Confirm deletes the category row and the
     * book assignments for it, calls onDeleteFinish, and resets the remembered category when
     * needed.
     */
    public Dialog deleteCustomCategory(Context context, String categoryId, String categoryTitle, final DeleteCustomCategoryListener listener) {
        final String userId = SystemManager.getInstance().getCurrentUser();
        String message = "刪除分類-" + categoryTitle + "？";
        Dialog downloadConfirmDialog = new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog, message, "取消", "確定",
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                    @Override
                    public void onLeftBtnOnClick() {
                        listener.onCancelBtn();
                    }

                    @Override
                    public void onRightBtnOnClick() {
                        // The remembered category is read before the delete runs, so the
                        // comparison below still sees the value it had before deletion.
                        String lastCategoryId = PersonalLogic.getInstance().getLastLocalCategory().first;
                        BookDBManager.getInst().deleteCustomCategoryById(userId, categoryId);
                        BookDBManager.getInst().deleteBookDownloadedCustomCategoryById(userId, categoryId);
                        listener.onDeleteFinish(categoryId);
                        // If the deleted category was the one last shown, the selection falls back
                        // to LOCAL_CATEGORY_ALL, so the shelf never points at a category that no
                        // longer exists.
                        if (lastCategoryId.equals(categoryId)) {
                            Pair<String, String> pair = new Pair<String, String>(LOCAL_CATEGORY_ALL, "全部");
                            PersonalLogic.getInstance().setLastLocalCategory(pair);
                        }
                    }
                });
        return downloadConfirmDialog;

    }

    /**
     * Receives the outcome of the dialog from deleteCustomCategory. onDeleteFinish gets the id
     * that was removed.
     */
    public interface DeleteCustomCategoryListener {
        void onCancelBtn();

        void onDeleteFinish(String categoryId);
    }

    /**
     * Series loader for local books, using the last cloud package and format choices. The seven
     * arguments are user, category, format, package, isbn, and the undownload and customcategory
     * flags as "true" or "false".
     */
    public Loader<Cursor> getLocalSeriesLoader(String categoryId, String isbn, boolean undownload, boolean customcategory) {
        String selectedPkgName = PersonalLogic.getInstance().getLastCloudPackage();
        String selectedFmtName = PersonalLogic.getInstance().getLastCloudFormat();
        String userId = SystemManager.getInstance().getCurrentUser();
        String pkgId = ID_PKG_ALL;
        if (selectedPkgName.equals(PKG_ALL)) {
            pkgId = ID_PKG_ALL;
        } else if (selectedPkgName.equals(PKG_NORMAL)) {
            pkgId = "0";
        } else {
            pkgId = "PKG_10018";
        }

        String fmtId = "-1";
        if (selectedFmtName.equals(PDF)) {
            fmtId = "3";
        } else if (selectedFmtName.equals(EPUB)) {
            fmtId = "0";
        }
        // LOCAL_CATEGORY_ALL ("-4") turns into a null argument, so the provider receives no
        // category value for the all-books view.
        if ("-4".equals(categoryId)) {
            categoryId = null;
        }
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetLocalSeriesBooks, null, null,
                new String[]{userId, categoryId, fmtId, pkgId, isbn, String.valueOf(undownload), String.valueOf(customcategory)}, null);

        Log.v(TAG, "ID_LOCAL_SERIES");
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Renames the category in the database, then pings the local-category URI so that lists bound
     * to it reload.
     */
    public void updateCustomCategory(String categoryId, String categoryName) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().updateCustomCategoryName(userId, categoryId, categoryName);
        HBApplication.getAppContext().getContentResolver().update(BookMutliCmdProvider.URI_GetLocalCategory, null, null, null);
    }

    /**
     * Returns an open cursor straight from the resolver; the caller owns it and must close it. The
     * category id is the only selection argument.
     */
    public Cursor getCustomCategory(String categoryId) {
        Cursor c = HBApplication.getAppContext().getContentResolver().query(BookMutliCmdProvider.URI_GetCustomCategoryList, null, null, new String[]{categoryId}, null);
        return c;
    }

    /**
     * Loader over the current user's local categories. The same URI is the one that
     * createCustomCategory and updateCustomCategory ping after a change.
     */
    public Loader<Cursor> getLocalCategoriesLoader() {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetLocalCategory, null, null,
                new String[]{userId}, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Local shelf content loader that takes every filter from PersonalLogic: last category,
     * package, format, order and the undownload and uncategory flags. The arguments are user,
     * category, format, package, order, isDownload and isCategory.
     */
    public Loader<Cursor> getLocalContentLoader() {
        String categoryId = PersonalLogic.getInstance().getLastLocalCategory().first;
        String userId = SystemManager.getInstance().getCurrentUser();

        String selectedPkgName = PersonalLogic.getInstance().getLastLocalPackage();
        String pkgId = ID_PKG_ALL;
        if (selectedPkgName.equals(PKG_ALL)) {
            pkgId = ID_PKG_ALL;
        } else if (selectedPkgName.equals(PKG_NORMAL)) {
            pkgId = ID_PKG_NORMAL;
        } else {
            pkgId = "PKG_10018";
        }

        String fmtId = DOWNLOAD_FORMAT_ALL;
        String selectedFmtName = PersonalLogic.getInstance().getLastLocalFormat();
        if (selectedFmtName.equals(PDF)) {
            fmtId = "3";
        } else if (selectedFmtName.equals(EPUB)) {
            fmtId = "0";
        }

        // The order defaults to "1". It becomes "0" only when the saved order name ends with the
        // DOWNLOAD_TIME label, so any other label, including an empty one, keeps "1".
        String orderId = "1";
        String selectedOrderName = PersonalLogic.getInstance().getLastLocalOrder();
        if (selectedOrderName.endsWith(DOWNLOAD_TIME)) {
            orderId = "0";
        }

        String isDownload = String.valueOf(PersonalLogic.getInstance().getLastLocalUnDownload());
        String isCategory = String.valueOf(PersonalLogic.getInstance().getLastLocalUnCategory());

        Log.d("getLocalContent", "getLocalContentLoader: " + orderId + "," + fmtId + ",categoryId:" + categoryId + ",pkg:" + pkgId);
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetLocalContent, null, null,
                new String[]{userId, categoryId, fmtId, pkgId, orderId, isDownload, isCategory}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Downloaded-content loader where the caller supplies category, package and custom category.
     * Format and order come from the saved local settings, and the sixth slot is always "false".
     */
    public Loader<Cursor> getLocalDownloadedContentLoader(String categoryId, String packageId, String customCategoryId) {
        String userId = SystemManager.getInstance().getCurrentUser();

        String selectedFmtName = PersonalLogic.getInstance().getLastLocalFormat();
        String fmtId = DOWNLOAD_FORMAT_ALL;
        if (selectedFmtName.equals(PDF)) {
            fmtId = "3";
        } else if (selectedFmtName.equals(EPUB)) {
            fmtId = "0";
        }

        String orderId = "1";
        String selectedOrderName = PersonalLogic.getInstance().getLastLocalOrder();
        if (selectedOrderName.endsWith(DOWNLOAD_TIME)) {
            orderId = "0";
        }

        Log.d("getLocalContent", "getLocalContentLoader: " + orderId + "," + fmtId + ",categoryId:" + categoryId + ",pkg:" + packageId + ",isUndownload:" + String.valueOf(PersonalLogic.getInstance().getLastLocalUnDownload()) + ",isCategory:" + String.valueOf(PersonalLogic.getInstance().getLastLocalUnCategory()));
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetLocalDownloadedContent, null, null,
                new String[]{userId, categoryId, fmtId, packageId, orderId, "false", customCategoryId}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Same query as the three-argument overload, except that the caller passes orderId directly
     * instead of having it derived from the saved order name.
     */
    public Loader<Cursor> getLocalDownloadedContentLoader(String categoryId, String packageId, String customCategoryId, String orderId) {
        String userId = SystemManager.getInstance().getCurrentUser();

        String selectedFmtName = PersonalLogic.getInstance().getLastLocalFormat();
        String fmtId = DOWNLOAD_FORMAT_ALL;
        if (selectedFmtName.equals(PDF)) {
            fmtId = "3";
        } else if (selectedFmtName.equals(EPUB)) {
            fmtId = "0";
        }

        Log.d("getLocalContent", "getLocalContentLoader: " + orderId + "," + fmtId + ",categoryId:" + categoryId + ",pkg:" + packageId + ",isUndownload:" + String.valueOf(PersonalLogic.getInstance().getLastLocalUnDownload()) + ",isCategory:" + String.valueOf(PersonalLogic.getInstance().getLastLocalUnCategory()));
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetLocalDownloadedContent, null, null,
                new String[]{userId, categoryId, fmtId, packageId, orderId, "false", customCategoryId}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Download history loader. Only user, category and order travel to the provider; no format or
     * package filter is applied.
     */
    public Loader<Cursor> getDownloadHistoryContentLoader(String categoryId, String orderId) {
        String userId = SystemManager.getInstance().getCurrentUser();

        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetDownloadHistoryContent, null, null,
                new String[]{userId, categoryId, orderId}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Imported-book loader with the same derived format and order as the downloaded loader. It
     * passes six arguments, ending with a fixed "false".
     */
    public Loader<Cursor> getLocalImportContentLoader(String categoryId, String packageId) {
        String userId = SystemManager.getInstance().getCurrentUser();

        String selectedFmtName = PersonalLogic.getInstance().getLastLocalFormat();
        String fmtId = DOWNLOAD_FORMAT_ALL;
        if (selectedFmtName.equals(PDF)) {
            fmtId = "3";
        } else if (selectedFmtName.equals(EPUB)) {
            fmtId = "0";
        }

        String orderId = "1";
        String selectedOrderName = PersonalLogic.getInstance().getLastLocalOrder();
        if (selectedOrderName.endsWith(DOWNLOAD_TIME)) {
            orderId = "0";
        }
        Log.d("getLocalContent", "getLocalContentLoader: " + orderId + "," + fmtId + ",categoryId:" + categoryId + ",pkg:" + packageId + ",isUndownload:" + String.valueOf(PersonalLogic.getInstance().getLastLocalUnDownload()) + ",isCategory:" + String.valueOf(PersonalLogic.getInstance().getLastLocalUnCategory()));
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetLocalImportContent, null, null,
                new String[]{userId, categoryId, fmtId, packageId, orderId, "false"}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Loader over the locally kept recommended articles for the given user.
     * clearChapterDownloadedRecommendId notifies this URI after it changes rows.
     */
    public Loader<Cursor> getLocalRecommendArticleLoader(String userId) {
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetLocalRecommendArticle, null, null,
                new String[]{userId}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Subscription (track) loader. The boolean becomes "true" or "false" in the second slot. The
     * five-argument overload below adds the track value as a fifth argument.
     */
    public Loader<Cursor> getTrackBookLoader(String userId, boolean showSubscriptedOnly, String packageId, String orderId) {
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetTrackBooks, null, null,
                new String[]{userId, String.valueOf(showSubscriptedOnly), packageId, orderId}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public Loader<Cursor> getTrackBookLoader(String userId, boolean showSubscriptedOnly, String packageId, String orderId, String track) {
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetTrackBooks, null, null,
                new String[]{userId, String.valueOf(showSubscriptedOnly), packageId, orderId, track}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Series loader for tracked books. The argument order here is user, package, flag, order,
     * series, which differs from getTrackBookLoader, where the flag comes before the package.
     */
    public Loader<Cursor> getTrackSeriesLoader(String userId, String packageId, boolean showSubscriptedOnly, String orderId, String seriesId) {
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetTrackSeriesBooks, null, null,
                new String[]{userId, packageId, String.valueOf(showSubscriptedOnly), orderId, seriesId}, null);
        Log.v(TAG, "ID_LOCAL_SERIES");
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * The PDF format id as a string, "3", the same value that the format mappings above use for
     * the PDF label.
     */
    public String getFormatPDF() {
        return String.valueOf(3);
    }

    /**
     * Treats format strings "2", "3" and "5" as PDF. A null or any other value returns false,
     * because the literal is the receiver of equals.
     */
    public boolean isPDFFormat(String format) {
        if (String.valueOf(2).equals(format) || String.valueOf(5).equals(format) || String.valueOf(3).equals(format)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for the category strings "150000" and "130000". A null argument returns false.
     */
    public boolean isVideoCategory(String category) {
        return String.valueOf("150000").equals(category) || String.valueOf("130000").equals(category);
    }

    /**
     * Loader for the active purchase recommendations of the current user whose time window
     * includes the present moment, newest data_id first.
     */
    public CursorLoader getBuyRecommendLoader() {
        Log.v(TAG, "getBuyRecommendLoader");
        String userId = SystemManager.getInstance().getCurrentUser();
        // On a device whose parameter is "gpad" (any case), rows with device "1" are excluded; on
        // any other device, rows with device "2" are excluded.
        String[] args =
                new String[]{userId, "1",
                        SystemManager.getInstance().getDeviceParam().equalsIgnoreCase(
                                "gpad") ? "1" : "2"};
        // strftime('%s','now') is SQLite's current Unix time in seconds, so a row counts only
        // while start_time < now < end_time, with both columns cast to integers.
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_BuyRecommendBook, null,
                "userId = ? AND active = ? AND device <> ? AND CAST(start_time as integer) < strftime('%s','now') AND CAST(end_time as integer) > strftime('%s','now') ",
                args, "CAST(data_id as integer) DESC ");

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public CursorLoader getRecommendBookLoader() {
        String userId = SystemManager.getInstance().getCurrentUser();
        Log.v(TAG, "getRecommendBookLoader userId:" + userId);
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetRecommendBook, null, null,
                new String[]{userId}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public Loader<Cursor> getRecommendKeyword() {

        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetRecommendKeyword, null, null,
                null, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public CursorLoader getRecommendArticleLoader() {
        String userId = SystemManager.getInstance().getCurrentUser();
        Log.v(TAG, "getRecommendArticleLoader userId:" + userId);
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetRecommendArticle, null, null,
                new String[]{userId}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Searches with both the raw keyword and its pinyin form from PinyinManager, so the provider
     * can match either. The arguments are keyword, user and pinyin, in that order.
     */
    public Loader<Cursor> getSearchKeyword(String keyword) {
        String pinyinKeyword = PinyinManager.getInstance().getStringPinYin(keyword);
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetSearchBookByPinyin, null, null,
                new String[]{keyword, userId, pinyinKeyword}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * The long search id is turned into a string by concatenating it with an empty string, because
     * selection arguments must be strings.
     */
    public Loader<Cursor> getWebSearchResult(long searchId) {
        String userId = SystemManager.getInstance().getCurrentUser();

        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_WebSearchResult, null, "userId = ? AND searchId = ? ",
                new String[]{userId, "" + searchId}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Stores the click time in epoch seconds. For example, 1700000000123 ms becomes "1700000000".
     */
    public void setRecommendBookClickTime(String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String clickTime = String.valueOf(System.currentTimeMillis() / 1000);
        BookDBManager.getInst().updateRecommendBookClickTime(bookId, userId, clickTime);
    }

    public void setRecommendArticleClickTime(String articleId, String type) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String clickTime = String.valueOf(System.currentTimeMillis() / 1000);
        BookDBManager.getInst().updateRecommendArticleClickTime(articleId, type, userId, clickTime);
    }

    public boolean isPad() {
        return SystemManager.getInstance().isPad();
    }

    public boolean isPad768() {
        return SystemManager.getInstance().isPad768();
    }

    /**
     * Favorite-book loader. type and order pass straight through after the user id, in the same
     * order as getFavoriteTypeLoader.
     */
    public Loader<Cursor> getFavoriteBookLoader(String type, String order) {
        String userId = SystemManager.getInstance().getCurrentUser();

        Log.v(TAG, "getFavoriteBookLoader userId:" + userId + ",period:" + type + ",number:" + order);
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetFavoriteBook, null, null,
                new String[]{userId, type, order}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public Loader<Cursor> getFavoriteTypeLoader(String type, String order) {
        String userId = SystemManager.getInstance().getCurrentUser();

        CursorLoader loader = null;
        loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetFavoriteType, null, null,
                new String[]{userId, type, order}, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Cloud content loader with a limit variant. The only difference from getCloudContentExLoader
     * is the URI and the trailing order argument.
     */
    public Loader<Cursor> getCloudContentExLimitedLoader(String packageId, String type, String categoryId, String order) {
        String userId = SystemManager.getInstance().getCurrentUser();

        CursorLoader loader = null;
        loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetCloudExContentLimited, null, null,
                new String[]{userId, packageId, type, categoryId, order}, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public Loader<Cursor> getCloudContentExLoader(String packageId, String type, String categoryId) {
        String userId = SystemManager.getInstance().getCurrentUser();

        CursorLoader loader = null;
        loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetCloudExContent, null, null,
                new String[]{userId, packageId, type, categoryId}, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public Loader<Cursor> getOtherRecordLoader(String type) {
        String userId = SystemManager.getInstance().getCurrentUser();

        CursorLoader loader = null;
        loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetOtherRecord, null, null,
                new String[]{userId, type}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Runs the same pinyin search as getSearchKeyword synchronously and returns the cursor. The
     * caller must close it, and should not call this on the main thread.
     */
    public Cursor searchBookByPinyin(String keyword, String userId) {
        String pinyinKeyword = PinyinManager.getInstance().getStringPinYin(keyword);
        Context context = HBApplication.getAppContext();
        String[] args = new String[]{keyword, userId, pinyinKeyword};

        Cursor c = context.getContentResolver().query(BookMutliCmdProvider.URI_GetSearchBookByPinyin, null, null, args, null);
        return c;
    }

    /**
     * Links a downloaded chapter to a recommendation id for the current user. The returned row
     * count is only logged.
     */
    public void updateChapterDownloadedRecommendId(String recommendId, String chapterId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        int count = BookDBManager.getInst().updateChapterDownloadedRecommendId(userId, recommendId, chapterId);
        Log.v(TAG, "updateChapterDownloadedRecommendId size:" + count);
    }

    /**
     * Clears the recommendation link chapter by chapter and adds up the affected row counts. The
     * two URIs are notified once after the loop, so observers reload once rather than once per
     * chapter. An empty list still sends both notifications.
     */
    public void clearChapterDownloadedRecommendId(List<String> chapterList) {
        Log.v(TAG, "clearChapterDownloadedRecommendId size:" + chapterList.size());
        int count = 0;
        String userId = SystemManager.getInstance().getCurrentUser();
        for (String chapterId : chapterList) {
            Log.v(TAG, "chapterId:" + chapterId);
            count += BookDBManager.getInst().clearChapterDownloadedRecommendId(userId, chapterId);
        }
        Log.v(TAG, "clearChapterDownloadedRecommendId size:" + count);
        HBApplication.getAppContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalRecommendArticle, null);
        HBApplication.getAppContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalCategory, null);
    }

    /**
     * Stores the shelf choice as "pkgId:pkgName;catId:catName;show" under the key userId +
     * prefCatId + customId. For example, package ("0","G"), category ("-1","All") and show 2 give
     * "0:G;-1:All;2". A name containing ':' or ';' would shift the fields that the readers below
     * split out.
     */
    public void saveShelfPref(String prefCatId, Pair<String, String> pkg, Pair<String, String> category, int show, String customId) {
        SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_SETTING, android.content.Context.MODE_PRIVATE);
        String pkgId = pkg.first;
        String pkgName = pkg.second;
        String catId = category.first;
        String catName = category.second;
        String userId = SystemManager.getInstance().getCurrentUser();
        String value = pkgId + ":" + pkgName + ";" + catId + ":" + catName + ";" + show;
        // commit writes synchronously, so a read that follows right away sees the new value. That
        // is why it is used here instead of apply.
        sp.edit().putString(userId + prefCatId + customId, value).commit();
    }

    /**
     * Records customId in the custom-settings file under userId + prefCatId + customId, then
     * writes the full shelf value through the other overload.
     */
    public void saveShelfPref(String prefCatId, String customId, Pair<String, String> pkg, Pair<String, String> category, int show) {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences spCum = HBApplication.getAppContext().getSharedPreferences(
                BookShelfLogic.PERSONAL_CUSTOM_SETTING, android.content.Context.MODE_PRIVATE);
        spCum.edit().putString(userId + prefCatId + customId, customId).commit();

        saveShelfPref(prefCatId, pkg, category, show, customId);
    }

    /**
     * Reads from the custom-settings file under the key userId + prefCatId without any custom
     * suffix, which is the key that saveShelfPrefCustomCategoryId writes. Returns "" when nothing
     * is stored.
     */
    public String getShelfPrefCustomCategoryId(String prefCatId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences(
                BookShelfLogic.PERSONAL_CUSTOM_SETTING, android.content.Context.MODE_PRIVATE);
        String value = sp.getString(userId + prefCatId, "");
        return value;
    }

    public void saveShelfPrefCustomCategoryId(String prefCatId, String pkg) {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences(
                BookShelfLogic.PERSONAL_CUSTOM_SETTING, android.content.Context.MODE_PRIVATE);
        sp.edit().putString(userId + prefCatId, pkg).commit();
    }

    /**
     * Reads the category half of the stored shelf value from key userId + prefCatId. For example,
     * "0:G;7:Novels;1" gives ("7","Novels"). Missing or empty parts fall back to ID_CATEGORY_ALL
     * and CATEGORY_ALL.
     */
    public ShePair getShelfPrefCategory(String prefCatId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_SETTING,
                android.content.Context.MODE_PRIVATE);
        String value = sp.getString(userId + prefCatId, "");
        String catId = ID_CATEGORY_ALL;
        String catName = CATEGORY_ALL;
        if (!value.equals("")) {
            String[] pairs = value.split(";");
            // With no second ';' segment, the text to split is "", and splitting "" gives a single
            // empty element, so catPair[0] is "" and the default id stays.
            String[] catPair = (pairs.length > 1 ? pairs[1] : "").split(":");
            if (catPair[0] != null && !"".equals(catPair[0]))
                catId = catPair[0];
            if (catPair.length >= 2) {
                if (catPair[1] != null && !"".equals(catPair[1]))
                    catName = catPair[1];
            }
        }
        return new ShePair(catId, catName);
    }

    /**
     * Reads the package half of the stored shelf value. Missing or empty parts fall back to
     * ID_PKG_ALL and PKG_ALL.
     */
    public ShePair getShelfPrefPackage(String prefCatId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_SETTING,
                android.content.Context.MODE_PRIVATE);
        String value = sp.getString(userId + prefCatId, "");
        String pkgId = ID_PKG_ALL;
        String pkgName = PKG_ALL;
        if (!value.equals("")) {
            String pkgValue = "";
            String[] pairs = value.split(";");

            // The first segment is taken only when the value has more than two ';' segments. For
            // example, "0:G;7:N;1" yields package ("0","G"), while a two-segment value leaves
            // pkgValue empty and the defaults stand.
            if (pairs.length > 2) {
                pkgValue = pairs[0];
            }

            if (!equals("")) {
                String[] pkgPair = pkgValue.split(":");
                if (pkgPair[0] != null && !"".equals(pkgPair[0]))
                    pkgId = pkgPair[0];
                if (pkgPair.length >= 2) {
                    if (pkgPair[1] != null && !"".equals(pkgPair[1]))
                        pkgName = pkgPair[1];
                }
            }
        }
        return new ShePair(pkgId, pkgName);
    }

    /**
     * Returns the third ';' field as the display mode, for example 1 for "0:G;7:N;1". With fewer
     * than three fields, including an empty value, it returns 0. A non-numeric third field throws
     * NumberFormatException.
     */
    public int getShelfPrefDisplayMode(String prefCatId, String customId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_SETTING,
                android.content.Context.MODE_PRIVATE);
        String value = sp.getString(userId + prefCatId + customId, "");
        String[] pairs = value.split(";");
        if (pairs.length >= 3)
            return Integer.parseInt(pairs[2]);
        return 0;
    }

    /**
     * One menu label per user, stored under the bare user id in the menu-settings file. Each call
     * overwrites the previous label.
     */
    public void saveLastMenuPref(String label) {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_MENU_SETTING,
                android.content.Context.MODE_PRIVATE);
        sp.edit().putString(userId, label).commit();
    }

    public String getLastMenuPrefCategory() {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences(BookShelfLogic.PERSONAL_MENU_SETTING,
                android.content.Context.MODE_PRIVATE);
        String value = sp.getString(userId, "");
        return value;
    }

    /**
     * Count loaders built for monitoring. The activity parameter is unused here, and the
     * application context is passed instead. getMonitorCloudBookListCount below is the one that
     * builds its loader with the activity.
     */
    public CursorLoader getMonitorRecommendArticleCount(Activity activity) {
        String userId = SystemManager.getInstance().getCurrentUser();

        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetRecommendArticleCount, null, null,
                new String[]{userId}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public CursorLoader getMonitorRecommendBookCount(Activity activity) {
        String userId = SystemManager.getInstance().getCurrentUser();

        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetRecommendBookCount, null, null,
                new String[]{userId}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public CursorLoader getMonitorCloudBookListCount(Activity activity) {
        String userId = SystemManager.getInstance().getCurrentUser();

        CursorLoader loader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetCloudContentCount, null, null,
                new String[]{userId}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Subscription count loader. No user id is included, only the package, the flag as "true" or
     * "false", the track and the series id.
     */
    public CursorLoader getMonitorSubscriptionListCount(String packageId, boolean hasSubscriptioned, String track, String seriesId) {
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetTrackBooksCount, null, null,
                new String[]{packageId, String.valueOf(hasSubscriptioned), track, seriesId}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Reuses the downloaded-content URI with every filter at "-1", order "1" and "true" in the
     * sixth slot. The download-time variant below differs only in order "0".
     */
    public CursorLoader getMonitorMyBookReadTimeCount(Activity activity) {
        String userId = SystemManager.getInstance().getCurrentUser();

        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetLocalDownloadedContent, null, null,
                new String[]{userId, "-1", "-1", "-1", "1", "true"}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public CursorLoader getMonitorMyBookDownloadedTimeCount(Activity activity) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetLocalDownloadedContent, null, null,
                new String[]{userId, "-1", "-1", "-1", "0", "true"}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * The fourth slot holds the package and the sixth holds the undownload flag as "1" or "0". The
     * format is fixed at "-1".
     */
    public Loader<Cursor> getCloudSeriesLoader(String isbn, String categoryId, String packageId, boolean undownload) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = null;
        loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetSeriesBooks, null, null,
                new String[]{userId, categoryId, "-1", packageId, isbn, undownload ? "1" : "0"}, null);
        Log.v(TAG, "getCloudSeriesLoader");
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * The slot layout differs from the four-argument overload: orderId takes the fourth slot, the
     * buy and subscription flags follow the isbn as "1" or "0", and packageId moves to the last
     * slot.
     */
    public Loader<Cursor> getCloudSeriesLoader(String isbn, String categoryId, String packageId, String orderId,
                                               boolean hasBuy, boolean hasSubscriptioned) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = null;
        loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetSeriesBooks, null, null,
                new String[]{userId, categoryId, "-1", orderId, isbn, hasBuy ? "1" : "0", hasSubscriptioned ? "1" : "0", packageId}, null);
        Log.v(TAG, "getCloudSeriesLoader");
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Assigns the custom category to each listed book. A book with downloadType -1 gets a new
     * downloaded row copied from its BookInfo. Any other book only has its customCategoryId
     * updated. The insert and update counts are only logged.
     */
    public void updateOrInsertBookDownloaded(List<String> bookIdList, String customCategoryId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        int countUpdate = 0;
        int countInsert = 0;
        for (String bookId : bookIdList) {
            BookInfo info = BookLogic.getInstance().getBookInfo(userId, bookId);
            // A value of -1 is how this method recognises a book with no downloaded row yet, so it
            // inserts one instead of updating. A null BookInfo from getBookInfo stops the loop
            // with an exception.
            if (info.getDownloadType() == -1) {
                BookDownloaded downloaded = new BookDownloaded(userId, bookId);
                int bookType = info.getFormat();

                downloaded.bookIsTrial = info.getBookIsTrial();
                // The new row gets downloadType 0, while format, size, trial flag, order type,
                // availability and category are copied from the book info.
                downloaded.downloadType = 0;
                downloaded.orderType = info.getOrderType();
                downloaded.fileSize = info.getFileSize();
                downloaded.available = info.isAvailable();
                downloaded.categoryId = info.getBook_category();
                downloaded.customCategoryId = customCategoryId;
                // lastModifiedTime takes the downloadTime value held by the new object, so both
                // fields carry the same time.
                downloaded.lastModifiedTime = downloaded.downloadTime;
                downloaded.format = bookType;
                if (BookDBManager.getInst().insertBookDownloaded(downloaded) > 0) {
                    countInsert++;
                }
            } else {
                countUpdate += BookDBManager.getInst().updateCustomCategoryId(bookId, userId, customCategoryId);
            }
        }
        Log.v(TAG, "total:" + bookIdList.size() + "update:" + countUpdate + "insertCount:" + countInsert);
    }

    public Loader<Cursor> getCustomCategoryContentLoader(String categoryId, String packageId, String orderId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = null;
        loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetCustomCategoryContent, null, null,
                new String[]{userId, packageId, orderId, categoryId}, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Unsubscribes each id through BookLogic, then deletes the local subscription row. The summed
     * delete count is only logged.
     */
    public void unsubscriptionList(ArrayList<String> seletedList) {
        String userId = SystemManager.getInstance().getCurrentUser();
        int count = 0;
        for (String id : seletedList) {
            BookLogic.getInstance().unsubscribeBook(id);
            count += BookDBManager.getInst().deleteSubscription(userId, id);
        }
        Log.v(TAG, "unsubscriptionList size:" + count);
    }

    /**
     * Returns the installed versionCode, or 0 when the package lookup throws
     * NameNotFoundException.
     */
    public int getCurrentVersionCode() {
        int i = 0;
        try {
            PackageInfo packageInfo = HBApplication.getAppContext().getPackageManager().getPackageInfo(
                    HBApplication.getAppContext().getPackageName(), 0);
            if (packageInfo != null) {
                i = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Writes the version code both to a shared preference opened with MODE_MULTI_PROCESS and to
     * UserPreferencesManager. The log line reads the value back, showing -1 if it is missing.
     */
    public void saveCurrentVersionCode() {
        int versionCode = getCurrentVersionCode();
        SharedPreferences sharedPreferences = HBApplication.getAppContext().getSharedPreferences(
                "com.she.hami.reader",
                Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putInt("app_version_code", versionCode).commit();
        UserPreferencesManager.getInstance().setAppVersionCode(versionCode);
        Log.d("Fate", "commitVersion : " + sharedPreferences.getInt("app_version_code", -1));

    }

    /**
     * Empties the trash folder on a background thread. synchronized covers only the start of the
     * thread, so two calls can run deletions at the same time.
     */
    public synchronized void deleteTrash() {
        new Thread() {
            public void run() {
                try {
                    // Waits five seconds before the scan begins. Any exception, including an empty
                    // listing result, is printed, and the count log is then skipped.
                    Thread.sleep(5000);
                    File[] list = new File(BookManager.getInstance().getBookTrashDir())
                            .listFiles();
                    int countDelete = 0;
                    // Each entry is removed with FileUtil.deleteTree, and only successful
                    // deletions are counted. For example, "3/5" means two of five entries
                    // remained.
                    for (int i = 0, len = list.length; i < len; i++) {
                        if (FileUtil.deleteTree(list[i])) {
                            countDelete++;
                        }
                    }
                    SystemManager
                            .dbgLog(TAG, "deleteTrash 實際trash資料夾刪除:" + countDelete + "/" + list.length);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Convenience overload. The first two ints are forwarded as groupSizeOfSeries and
     * positionOfSeries, and params is null.
     */
    public boolean openBookRecord(String bookId, int offset, int percentOffset, double percent,
                                  Activity activity, BookSelfType type) {
        return openBookRecord(bookId, offset, percentOffset, percent, activity, type, null);
    }

    /**
     * Looks up the BookInfo for the current user and delegates. A missing book reaches the null
     * check in the main overload.
     */
    public boolean openBookRecord(String bookId, int groupSizeOfSeries, int positionOfSeries, double percent,
                                  Activity activity, BookSelfType type, OpenBookParams params) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookInfo info = BookLogic.getInstance().getBookInfo(userId, bookId);
        return openBookRecord(info, groupSizeOfSeries, positionOfSeries, percent, activity, type, params);
    }

    public boolean openBookRecord(BookInfo info, int groupSizeOfSeries, int positionOfSeries, double percent,
                                  Activity activity, BookSelfType type) {
        return openBookRecord(info, groupSizeOfSeries, positionOfSeries, percent, activity, type, null);
    }

    /**
     * Opens a shelf entry. The checks run in this order: missing info shows a toast; a
     * non-downloaded import asks to re-import; a non-downloaded collected article opens as an
     * article; non-recommended books must pass the purchase check; streaming or downloaded books
     * open in the reader; otherwise it offers a re-download or, for Personal_Lover, opens the
     * details page. Returns false whenever nothing opened.
     */
    public boolean openBookRecord(BookInfo info, int groupSizeOfSeries, int positionOfSeries, double percent,
                                  Activity activity, BookSelfType type, OpenBookParams params) {
        if (info == null) {
            Toast.makeText(HBApplication.getAppContext(), "查無此書籍相關訊息!", Toast.LENGTH_LONG).show();
            LogUtil.w(TAG, "BookInfo is null");
            return false;
        }
        String userId = SystemManager.getInstance().getCurrentUser();
        String bookId = info.getBook_id();

        // An order type of 2 together with no local file leads to the re-import dialog. This check
        // runs before the article check, so such a book never opens as an article.
        if (2 == info.getOrderType() && !info.getIsDownloaded()) {
            showReImportDialog(activity);
            return false;
        }

        if (!info.getIsDownloaded()) {
            CollectArticle article = new CollectArticle();
            // isCollectArticleByBookId fills the passed CollectArticle when it returns true, so
            // articleId and type are read from that object right after the call.
            if (CollectArticleLogic.getInstance().isCollectArticleByBookId(userId, bookId, groupSizeOfSeries, article)) {
                boolean isPremiumVersion =
                        PersonalLogic.getInstance().isLogin() && (!PersonalLogic.getInstance().isTrialUser());
                CollectArticleLogic.getInstance().openArticle(userId, article.articleId, article.type, positionOfSeries, percent,
                        type, activity, isPremiumVersion);

                return true;
            }
        }

        // Recommended items skip the purchase and status check. For other items, a false from
        // isBookStatusOnByBuy ends the method without opening anything.
        if (!info.getIsRecommend()) {
            boolean isShow = BookLogic.getInstance().isBookStatusOnByBuy(activity, info, false, params);
            if (!isShow) {
                return false;
            }
        }
        // Streaming formats open without a local file, so either condition is enough to hand off
        // to BookLogic.openBook.
        if (BookLogic.getInstance().isStreaming(info.getFormat(), info.getDownloadType())
                || info.getIsDownloaded()) {
            BookLogic.getInstance().openBook(info, groupSizeOfSeries, type, false, positionOfSeries, activity, percent, params);
        } else {
            // For every shelf type except Personal_Lover, a missing file leads to the re-download
            // question, and false is returned.
            if (type != BookLogic.BookSelfType.Personal_Lover) {
                showReDownloadDialog(activity, userId, info, BookLogic.getInstance().convertLogShelfType(type));
                return false;
            } else {
                // The cast requires the activity to implement OnFragmentAction. If it does not, or
                // anything else fails, a short toast is shown instead.
                try {
                    openBookInfo(bookId, (OnFragmentAction) activity, activity, type, "", "", "");
                } catch (Exception ex) {
                    Toast.makeText(activity, "書籍下載中", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Both branches pass a null BookInfo, so openBookOrInfo also falls through to openBookInfo.
     * Either way the details page is shown, not the reader.
     */
    public void openBookRecordByFacebook(OnFragmentAction onFragmentAction, String bookId, int percentOffset, BookSelfType type,
                                         boolean isSingleOpen) {

        if (isSingleOpen) {
            openBookInfoOnly(null, bookId, percentOffset, onFragmentAction, onFragmentAction.getActivity(), type, false, "", "", "");
        } else {
            openBookOrInfo(null, bookId, percentOffset, onFragmentAction, onFragmentAction.getActivity(), type, false, "", "", "");
        }
    }

    /**
     * Asks whether to download the missing file again. On confirm it checks free storage first,
     * shows the storage-full dialog and stops when space is short, and otherwise starts the
     * download in the book's own package.
     */
    private void showReDownloadDialog(final Activity activity, final String userId, final BookInfo bookInfo, final int stype) {
        Dialog downloadConfirmDialog = new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog,
                activity.getString(R.string.kbook_alert) + "\n查無此書籍檔案，\n是否重新下載？",
                activity.getString(R.string.reader_button_no),
                activity.getString(R.string.reader_button_ok),
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                    @Override
                    public void onLeftBtnOnClick() {

                    }

                    @Override
                    public void onRightBtnOnClick() {

                        try {

                            SystemManager systemManager = SystemManager.getInstance();
                            // The requirement is three times the file size divided by 1024*1024.
                            // For example, "52428800" gives 50 × 3 = 150, which is compared with
                            // the value from getStorageAvailaleSize(1).
                            long fileSize = systemManager.getStorageAvailaleSize(1);

                            // If the size cannot be parsed, the exception is printed and the code
                            // carries on past the storage check to start the download.
                            Long size = Long.parseLong(bookInfo.getFileSize());
                            Long bookSize = (size / (1024 * 1024)) * 3;

                            if (bookSize > fileSize) {
                                showOverStorageSizeDlg(activity);
                                return;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        DownloadLogic.getInstance().startDownload(userId, bookInfo, stype, bookInfo.getBookPackageId());
                    }
                });
        downloadConfirmDialog.show();
    }

    /**
     * Shows a one-button message dialog. Both listener methods are empty, so the only effect of a
     * press is to close the dialog.
     */
    public void showDilogMsg(Activity activity, String msg) {
        Dialog downloadConfirmDialog = new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog,
                msg, activity.getString(R.string.tool_logout_confirm),
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                    @Override
                    public void onLeftBtnOnClick() {

                    }

                    @Override
                    public void onRightBtnOnClick() {
                    }
                });
        downloadConfirmDialog.show();
    }

    /**
     * Tells the user that an imported book's file was removed. The single button only closes the
     * dialog.
     */
    private void showReImportDialog(final Activity activity) {
        Dialog downloadConfirmDialog = new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog,
                activity.getString(R.string.kbook_alert) + "\n\n" +
                        activity.getString(R.string.book_import_is_deleted_comment_text),
                activity.getString(R.string.reader_button_ok),
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                    @Override
                    public void onLeftBtnOnClick() {

                    }

                    @Override
                    public void onRightBtnOnClick() {
                    }
                });
        downloadConfirmDialog.show();
    }

    /**
     * The dialog cannot be cancelled, so the user must press a button. The manage button calls the
     * callback first and then opens the storage limit screen in one of three ways, chosen by
     * device and activity type.
     */
    public void showOverStorageSizeDlg(final Activity activity, final OverStorageSizeCallback callback) {
        CustomAlertDialogBuilder dialogBuilder = new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog,
                activity.getString(R.string.InsufficientStorage),
                activity.getString(R.string.reader_button_no),
                activity.getString(R.string.GO),
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                    @Override
                    public void onLeftBtnOnClick() {
                        if (callback != null) callback.onCancel();
                    }

                    @Override
                    public void onRightBtnOnClick() {
                        if (callback != null) callback.onManage();
                        // On a pad, MainActivityV5 opens DialogActivity with Type 2. Any other pad
                        // activity must be a FragmentActivity whose layout has main_layout. A
                        // phone activity must implement OnFragmentAction; otherwise the cast
                        // throws.
                        if (SystemManager.getInstance().isPad()) {
                            if (activity instanceof MainActivityV5) {
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putInt("Type", 2);
                                intent.putExtras(bundle);
                                intent.setClass(activity, DialogActivity.class);
                                activity.startActivity(intent);
                            } else {
                                // The fragment is added with a back-stack entry so that Back
                                // removes it. The executePendingTransactions call right after the
                                // commit applies it at once instead of on a later pass.
                                FragmentTransaction ft =
                                        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
                                ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out,
                                        R.anim.right_out);
                                ft.add(R.id.main_layout, new PersonalAreaStorageLimitFragment());
                                ft.addToBackStack(null);
                                ft.commit();
                                ((FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();
                            }
                        } else {
                            ((OnFragmentAction) activity).addFragment(
                                    new PersonalAreaStorageLimitFragment(), R.anim.right_in, R.anim.fragment_out,
                                    R.anim.fragment_out, R.anim.right_out);
                        }
                    }
                });
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }

    public void showOverStorageSizeDlg(final Activity activity) {
        showOverStorageSizeDlg(activity, null);
    }

    /**
     * Looks up the book for the current user and delegates with isSingleOpen false and
     * percentOffset -1.
     */
    public boolean openBookOrInfo(String bookId, OnFragmentAction onFragmentAction, Activity activity, BookSelfType type,
                                  String packageId, String categoryId, String sSource) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        return openBookOrInfo(bookInfo, bookId, onFragmentAction, activity, type, false, packageId, categoryId, sSource);
    }

    public boolean openBookOrInfo(String bookId, OnFragmentAction onFragmentAction, Activity activity, BookSelfType type,
                                  boolean isSingleOpen, String packageId, String categoryId, String sSource) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        return openBookOrInfo(bookInfo, bookId, onFragmentAction, activity, type, isSingleOpen, packageId, categoryId, sSource);
    }

    public boolean openBookOrInfo(BookInfo bookInfo, String bookId, OnFragmentAction onFragmentAction, Activity activity, BookSelfType type,
                                  boolean isSingleOpen, String packageId, String categoryId, String sSource) {
        return openBookOrInfo(bookInfo, bookId, -1, onFragmentAction, activity, type, isSingleOpen, packageId, categoryId, sSource);
    }

    /**
     * Always goes to the details page. bookInfo and percentOffset are ignored.
     */
    public void openBookInfoOnly(BookInfo bookInfo, String bookId, int percentOffset, OnFragmentAction onFragmentAction, Activity activity, BookSelfType type,
                                 boolean isSingleOpen, String packageId, String categoryId, String sSource) {

        openBookInfo(bookId, onFragmentAction, activity, type, isSingleOpen, packageId, categoryId, sSource);

    }

    /**
     * Opens the book in the reader or shows its details page. A null bookInfo and the Cloud,
     * Subscrption and Buy shelves always show details. A non-downloaded, non-streaming book shows
     * details. Streaming or downloaded books on the local and personal shelves go through
     * openBookRecord. Any remaining case, such as a streaming book on another shelf, is opened
     * directly by BookLogic.
     */
    public boolean openBookOrInfo(BookInfo bookInfo, String bookId, int percentOffset, OnFragmentAction onFragmentAction, Activity activity, BookSelfType type,
                                  boolean isSingleOpen, String packageId, String categoryId, String sSource) {
        if (bookInfo == null) {
            openBookInfo(bookId, onFragmentAction, activity, type, isSingleOpen, packageId, categoryId, sSource);
            return true;
        } else {

            if (BookSelfType.Cloud == type || BookSelfType.Subscrption == type || BookSelfType.Buy == type) {
                openBookInfo(bookId, onFragmentAction, activity, type, isSingleOpen, packageId, categoryId, sSource);
                return true;
            }
            // The same five shelf types are checked for streaming and for downloaded books. A type
            // outside that set falls through to the analytics step and the direct open below.
            if (BookLogic.getInstance().isStreaming(bookInfo.getFormat(), bookInfo.getDownloadType())) {
                if (type == BookSelfType.Local ||
                        type == BookSelfType.Local_Read_Time ||
                        type == BookSelfType.Custom_Category ||
                        type == BookSelfType.Personal_Knowledge ||
                        type == BookSelfType.Personal_Lover) {
                    return openBookRecord(bookInfo, percentOffset, -1, -1, activity, type);
                }
            } else {
                if (bookInfo.getIsDownloaded()) {
                    if (type == BookSelfType.Local ||
                            type == BookSelfType.Local_Read_Time ||
                            type == BookSelfType.Custom_Category ||
                            type == BookSelfType.Personal_Knowledge ||
                            type == BookSelfType.Personal_Lover) {
                        return openBookRecord(bookInfo, percentOffset, -1, -1, activity, type);
                    }
                } else {
                    openBookInfo(bookId, onFragmentAction, activity, type, isSingleOpen, packageId, categoryId, sSource);
                    return true;
                }

            }
            // An analytics event is logged only when sSource equals the download-record category
            // label, ignoring case. Null or empty sources skip it.
            String channelFromHBToCloud = HBApplication.getInstance().getString(R.string.category_download_record);
            if (sSource != null && sSource.length() > 0 && sSource.equalsIgnoreCase(channelFromHBToCloud)) {
                HBApplication.setFirebaseLogEvent(sSource, HBApplication.getInstance().getString(R.string.action_open), HBApplication.getInstance().getString(R.string.label_book) + "_" + bookId, "");
            }
            return BookLogic.getInstance().openBook(bookInfo, percentOffset, type, activity);
        }
    }

    public boolean openBookOrInfo(String bookId, int groupSizeOfSeries, int positionOfSeries, double percent, OnFragmentAction onFragmentAction,
                                  Activity activity, BookSelfType type, String packageId, String categoryId, String sSource) {
        return openBookOrInfo(bookId, groupSizeOfSeries, positionOfSeries, percent, onFragmentAction, activity, type, false, packageId, categoryId, sSource);
    }

    /**
     * Unlike the overloads above, a missing BookInfo returns false without showing details.
     * Streaming or downloaded books open at the given series position and percent, and all others
     * show the details page.
     */
    public boolean openBookOrInfo(String bookId, int groupSizeOfSeries, int positionOfSeries, double percent, OnFragmentAction onFragmentAction,
                                  Activity activity, BookSelfType type, boolean isSingleOpen, String packageId, String categoryId, String sSource) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
        if (bookInfo == null) {
            Log.e(TAG, "openBookOrInfo: bookInfo null");
            return false;
        }
        if (BookLogic.getInstance().isStreaming(bookInfo.getFormat(), bookInfo.getDownloadType())
                || bookInfo.getIsDownloaded()) {
            return BookLogic.getInstance().openBook(bookInfo, groupSizeOfSeries, type, false, positionOfSeries, activity, percent);
        } else {
            openBookInfo(bookId, onFragmentAction, activity, type, isSingleOpen, packageId, categoryId, sSource);
            return true;
        }
    }

    public void openBookInfo(String bookId, OnFragmentAction onFragmentAction, Activity activity, BookSelfType type, String packageId, String categoryId, String sSource) {
        openBookInfo(bookId, onFragmentAction, activity, type, false, packageId, categoryId, sSource);
    }

    public void openBookInfo(String bookId, OnFragmentAction onFragmentAction, Activity activity, BookSelfType type, boolean isSingleOpen, String packageId, String categoryId, String sSource) {
        openBookInfo(bookId, onFragmentAction, activity, type, isSingleOpen, packageId, categoryId, sSource, "");

    }

    /**
     * Starts SeriesBookInfoActivityV5 in single-book mode. The shelf type travels as its enum
     * name, and an empty from value is still sent.
     */
    public void openBookInfo(String bookId, OnFragmentAction onFragmentAction, Activity activity, BookSelfType type, boolean isSingleOpen, String packageId, String categoryId, String sSource, String from) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("SeriesBookInfoDisplayType",
                SeriesBookInfoFragmentV5.BookInfoType.SINGLE_BOOK.toString());
        bundle.putString("bookId", bookId);
        bundle.putString("BookSelfType", type.toString());
        // isSingleOpen is stored under the key isMultipleBook, so the receiving screen must read
        // that key to get this flag.
        bundle.putBoolean("isMultipleBook", isSingleOpen);
        bundle.putString("pkgId", packageId);
        bundle.putString("categoryId", categoryId);
        bundle.putString("ga_tag_category", sSource);
        bundle.putString("extra_from", from);
        intent.putExtras(bundle);
        intent.setClass(activity, SeriesBookInfoActivityV5.class);
        activity.startActivity(intent);
    }

    /**
     * The filter lists use a 30-second throttle, so rapid database writes do not rebuild the
     * filter menus more than once in that window.
     */
    public Loader<Cursor> getCloudFilterCategoriesLoader(String packageId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetCloudFilterCategories, null,
                null, new String[]{userId, packageId}, null);
        loader.setUpdateThrottle(30000);
        return loader;
    }

    public Loader<Cursor> getSubFilterCategoriesLoader() {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetSubFilterCategories, null,
                null, new String[]{userId}, null);
        loader.setUpdateThrottle(30000);
        return loader;
    }

    public Loader<Cursor> getDownloadFilterCategoriesLoader(String packageId, String order) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetDownloadFilterCategories, null,
                null, new String[]{userId, packageId, order}, null);
        loader.setUpdateThrottle(5000);
        return loader;
    }

    public Loader<Cursor> getDownloadHistoryCategoriesLoader() {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetDownloadHistoryCategories, null,
                null, new String[]{userId}, null);
        loader.setUpdateThrottle(5000);
        return loader;
    }

    /**
     * The package filter reloads after at most half a second, a much shorter throttle than the
     * other filter loaders.
     */
    public Loader<Cursor> getCloudPackageFilterLoader(String categoryId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null,
                null, new String[]{userId, categoryId}, null);
        loader.setUpdateThrottle(500);
        return loader;
    }

    public Loader<Cursor> getBoughtBookInfoLoader() {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetBoughtBookInfo, null,
                null, new String[]{userId}, null);
        loader.setUpdateThrottle(5000);
        return loader;
    }

    public Loader<Cursor> getDownloadPackageFilterLoader(String categoryId, String order) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetDownloadFilterPackage, null,
                null, new String[]{userId, categoryId, order}, null);
        loader.setUpdateThrottle(30000);
        return loader;
    }

    public Loader<Cursor> getSubPackageFilterLoader(String categoryId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetSubPackage, null,
                null, new String[]{userId, categoryId}, null);
        loader.setUpdateThrottle(30000);
        return loader;
    }

    public Loader<Cursor> getCustomFilterCategoryLoader(String packageId, String order) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetCustomFilterCategories, null,
                null, new String[]{userId, packageId, order}, null);
        loader.setUpdateThrottle(30000);
        return loader;
    }

    public Loader<Cursor> getCustomPackageFilterLoader(String categoryId, String order) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetCustomFilterPackage, null,
                null, new String[]{userId, categoryId, order}, null);
        loader.setUpdateThrottle(30000);
        return loader;
    }

    /**
     * The tip state is one string per device that defaults to VALUE_TIP_NONE. The other tip flags
     * below default to true, meaning the tip is shown until it is saved as false.
     */
    public void saveBookshelfTip(String value) {
        Context context = HBApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(SP_TIPS, android.content.Context.MODE_PRIVATE);
        sp.edit().putString(KEY_BOOKSHELF_TIP, value).commit();
    }

    public String loadBookshelfTip() {
        Context context = HBApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(SP_TIPS, android.content.Context.MODE_PRIVATE);
        return sp.getString(KEY_BOOKSHELF_TIP, VALUE_TIP_NONE);
    }

    public void saveShowSlideTip(boolean value) {
        Context context = HBApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(SP_TIPS, android.content.Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_SLIDE_TIP, value).commit();
    }

    public boolean loadShowSlideTip() {
        Context context = HBApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(SP_TIPS, android.content.Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_SLIDE_TIP, true);
    }

    public void saveShowAddTip(boolean value) {
        Context context = HBApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(SP_TIPS, android.content.Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_ADD_TIP, value).commit();
    }

    public boolean loadShowAddTip() {
        Context context = HBApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(SP_TIPS, android.content.Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_ADD_TIP, true);
    }

    public void saveShowMemoTip(boolean value) {
        Context context = HBApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(SP_TIPS, android.content.Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_MEMO_TIP, value).commit();
    }

    public boolean loadShowMemoTip() {
        Context context = HBApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(SP_TIPS, android.content.Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_MEMO_TIP, true);
    }

    public boolean loadShowChapterTip() {
        Context context = HBApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(SP_TIPS, android.content.Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_CHAPTER_TIP, true);
    }

    public void saveShowChapterTip(boolean value) {
        Context context = HBApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(SP_TIPS, android.content.Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_CHAPTER_TIP, value).commit();
    }

    /**
     * The rent title shows only for a trial user who has rent history and has not pressed the
     * unrent option; every one of the three conditions must hold.
     */
    public boolean isShowRentTitle() {
        String userId = SystemManager.getInstance().getCurrentUser();
        boolean isTrialVersion = PersonalLogic.getInstance().isTrialUser();
        boolean isUnRentPress = UserPreferencesManager.getInstance().getIsUnRentPress(userId);
        boolean isExistRentHistory = UserPreferencesManager.getInstance().getIsExistRentHistory(userId);
        return isTrialVersion && isExistRentHistory && !isUnRentPress;
    }

    /**
     * Loads web article categories, categoryType "3", with the highest numeric priority first and
     * ties broken by categoryId descending.
     */
    public Loader<Cursor> getWebArticleCategoriesLoader() {
        String blogType = "3";
        String selection = "categoryType = ? ";
        String[] selectionArg = new String[]{blogType};
        String orderBy = "CAST(priority AS INTEGER)  DESC, categoryId DESC ";

        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_Categories, null,
                selection, selectionArg, orderBy);
        loader.setUpdateThrottle(30000);
        return loader;
    }

    /**
     * VIP categories are categoryType "4", with the categoryId "-1" entry left out, in the same
     * priority order as the web article categories.
     */
    public Loader<Cursor> getVIPArticleCategoriesLoader() {
        String blogType = "4";
        String ignoreCategoryType = "-1";
        String selection = "categoryType = ? AND categoryId <> ?";
        String[] selectionArg = new String[]{blogType, ignoreCategoryType};
        String orderBy = "CAST(priority AS INTEGER)  DESC, categoryId DESC ";

        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_Categories, null,
                selection, selectionArg, orderBy);
        loader.setUpdateThrottle(1000);
        return loader;
    }

    /**
     * Counts the user's collected articles with downloadState 7 that are unread. Both NULL and 0
     * count as unread, so rows stored before isRead was set are included.
     */
    public CursorLoader getMonitorReadLaterListCount(Activity activity) {
        String userId = SystemManager.getInstance().getCurrentUser();

        String[] projection = {"COUNT(_id) AS count"};
        String selection = "userId = ? AND downloadState = 7 AND ( isRead IS NULL OR isRead= 0 )";
        String[] selectionArgs = new String[]{userId};
        String sortOrder = null;
        CursorLoader cursorLoader = new CursorLoader(activity, BookDBProvider.URI_CollectArticles, projection, selection, selectionArgs, sortOrder);
        cursorLoader.setUpdateThrottle(UPDATE_THROTTLE);
        return cursorLoader;
    }


    public boolean getTTSFunction() {
        return UserPreferencesManager.getInstance().getTTSFunction();
    }

    public void setTTSFunction(boolean value) {
        UserPreferencesManager.getInstance().setTTSFunction(value);
    }

    /**
     * Series variant of the downloaded-content loader. It passes six arguments, with
     * customCategoryId last and no "false" flag slot.
     */
    public Loader<Cursor> getLocalDownloadedSeriesContentLoader(String categoryId, String packageId, String customCategoryId) {
        String userId = SystemManager.getInstance().getCurrentUser();

        String selectedFmtName = PersonalLogic.getInstance().getLastLocalFormat();
        String fmtId = DOWNLOAD_FORMAT_ALL;
        if (selectedFmtName.equals(PDF)) {
            fmtId = "3";
        } else if (selectedFmtName.equals(EPUB)) {
            fmtId = "0";
        }
        String orderId = "1";
        String selectedOrderName = PersonalLogic.getInstance().getLastLocalOrder();
        if (selectedOrderName.endsWith(DOWNLOAD_TIME)) {
            orderId = "0";
        }

        String.valueOf(PersonalLogic.getInstance().getLastLocalUnDownload());
        String.valueOf(PersonalLogic.getInstance().getLastLocalUnCategory());

        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetLocalDownloadedSeriesContent, null, null,
                new String[]{userId, categoryId, fmtId, packageId, orderId, customCategoryId}, null);

        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Builds tabs from the blog categories but skips ids containing "10150" and names containing
     * either of the two AR labels. A null cursor returns an empty list before the close call is
     * reached.
     */
    public List<BookShelfTabItem> getBlogCategories() {
        List<BookShelfTabItem> typeList = new ArrayList<>();
        Cursor c = BookDBManager.getInst().getBlogCategories();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    BookShelfTabItem item = new BookShelfTabItem();
                    item.typeName = c.getString(c.getColumnIndexOrThrow("categoryName"));
                    item.typeId = c.getString(c.getColumnIndexOrThrow("categoryId"));
                    if (!(item.typeId.contains("10150")
                            || item.typeName.contains("ＡＲ文章")
                            || item.typeName.contains("AR文章"))) {
                        typeList.add(item);
                    }
                } while (c.moveToNext());
            }
        } else {
            return typeList;
        }
        c.close();
        return typeList;
    }

    /**
     * Converts each VIP category row into a tab item in cursor order, with no filtering. A null
     * cursor returns an empty list.
     */
    public List<BookShelfTabItem> getVIPCategoryList() {
        List<BookShelfTabItem> typeList = new ArrayList<>();
        Cursor c = BookDBManager.getInst().getVIPCategory();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    BookShelfTabItem item = new BookShelfTabItem();
                    item.typeName = c.getString(c.getColumnIndexOrThrow("categoryName"));
                    item.typeId = c.getString(c.getColumnIndexOrThrow("categoryId"));
                    typeList.add(item);
                } while (c.moveToNext());
            }
        } else {
            return typeList;
        }
        c.close();
        return typeList;
    }

    /**
     * Chooses the tab label arrays by account state, first match wins: not logged in, experience
     * account, trial user, no default package, then the full list. Each tab id is its index as a
     * string, so "0" is the first tab. The subtitle array must be at least as long as the label
     * array, or the loop throws.
     */
    public List<BookShelfTabItem> getBookShelfCategoryList() {
        List<BookShelfTabItem> typeList = new ArrayList<>();
        String[] categoryStringArray;
        String[] subTitleStringArray;
        if (!PersonalLogic.getInstance().isLogin()) {
            categoryStringArray =
                    HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_no_sign);
            subTitleStringArray = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_no_sign_subtitle);
        } else if (PersonalLogic.getInstance().isExperience()) {
            categoryStringArray = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_lbs);
            subTitleStringArray = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_lbs_subtitle);
        } else if (PersonalLogic.getInstance().isTrialUser()) {
            categoryStringArray = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_trial);
            subTitleStringArray = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_trial_subtitle);
        } else if (!PersonalLogic.getInstance().hasDefaultPKG()) {
            categoryStringArray = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_fiction);
            subTitleStringArray = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_fiction_subtitle);
        } else {
            categoryStringArray = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories);
            subTitleStringArray = HBApplication.getAppContext().getResources().getStringArray(R.array.book_shelf_categories_subtitle);
        }
        for (int i = 0, j = categoryStringArray.length; i < j; i++) {
            BookShelfTabItem item = new BookShelfTabItem();
            item.typeId = String.valueOf(i);
            item.typeName = categoryStringArray[i];
            item.typeSubName = subTitleStringArray[i];
            typeList.add(item);
        }
        return typeList;
    }

    /**
     * Saves the enum constant's name. The reader below turns it back with valueOf, so renaming a
     * constant would make stored values fail to load.
     */
    public void saveLastBookShelfDownloadSortType(BOOKSHELF_DOWNLOAD_SORT_TYPE type) {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences sp = HBApplication.getAppContext()
                .getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, android.content.Context.MODE_PRIVATE);
        sp.edit().putString(userId +
                        BookShelfLogic.BOOKSHELF_DOWNLOAD_KEY_SORT,
                type.toString())
                .commit();
    }

    /**
     * Defaults to DOWNLOAD_TIME when nothing is stored. A stored name that matches no constant
     * throws IllegalArgumentException.
     */
    public BOOKSHELF_DOWNLOAD_SORT_TYPE getLastBookShelfDownloadSortType() {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences sp = HBApplication.getAppContext()
                .getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, android.content.Context.MODE_PRIVATE);
        return BOOKSHELF_DOWNLOAD_SORT_TYPE.valueOf(sp.getString(userId + BookShelfLogic.BOOKSHELF_DOWNLOAD_KEY_SORT,
                BOOKSHELF_DOWNLOAD_SORT_TYPE.DOWNLOAD_TIME.toString()));
    }

    public void saveLastBookShelfHistorySortType(BOOKSHELF_HISTORY_SORT_TYPE type) {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences sp = HBApplication.getAppContext()
                .getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, android.content.Context.MODE_PRIVATE);
        sp.edit().putString(userId +
                        BookShelfLogic.BOOKSHELF_HISTORY_KEY_SORT,
                type.toString())
                .commit();
    }

    public BOOKSHELF_HISTORY_SORT_TYPE getLastBookShelfHistorySortType() {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences sp = HBApplication.getAppContext()
                .getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, android.content.Context.MODE_PRIVATE);
        return BOOKSHELF_HISTORY_SORT_TYPE.valueOf(sp.getString(userId + BookShelfLogic.BOOKSHELF_HISTORY_KEY_SORT,
                BOOKSHELF_HISTORY_SORT_TYPE.DATA_ORDER.toString()));
    }

    /**
     * Maps the saved sort onto the provider order code: DOWNLOAD_TIME gives "0", READ_TIME "1",
     * BOOK_NAME "2". Every constant is handled, so the empty starting value is never returned.
     */
    public String getDownloadSortOrder() {
        String order = "";
        BOOKSHELF_DOWNLOAD_SORT_TYPE lastSort = BookShelfLogic.getInstance().getLastBookShelfDownloadSortType();
        switch (lastSort) {
            case DOWNLOAD_TIME:
                order = BookShelfLogic.DOWNLOAD_ORDER_DOWNLOAD;
                break;
            case READ_TIME:
                order = BookShelfLogic.DOWNLOAD_ORDER_READTIME;
                break;
            case BOOK_NAME:
                order = BookShelfLogic.DOWNLOAD_ORDER_BOOKNAME;
                break;
        }
        return order;
    }

    /**
     * DATA_ORDER gives "0" and BOOK_NAME "1". The getter's default, DATA_ORDER, therefore yields
     * "0" for a user with no saved choice.
     */
    public String getHistorySortOrder() {
        String order = "";
        BOOKSHELF_HISTORY_SORT_TYPE lastSort = BookShelfLogic.getInstance().getLastBookShelfHistorySortType();
        switch (lastSort) {
            case DATA_ORDER:
                order = BookShelfLogic.HISTORY_ORDER_DATA;
                break;
            case BOOK_NAME:
                order = BookShelfLogic.HISTORY_ORDER_BOOKNAME;
                break;
        }
        return order;
    }

    public void saveLastBookShelfFilterType(BOOKSHELF_FILTER_TYPE type) {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences sp = HBApplication.getAppContext()
                .getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, android.content.Context.MODE_PRIVATE);
        sp.edit().putString(userId +
                        BookShelfLogic.BOOKSHELF_KEY_FILTER,
                type.toString())
                .commit();
    }

    /**
     * Defaults to ALL. Like the sort getters, it relies on valueOf matching a saved constant name.
     */
    public BOOKSHELF_FILTER_TYPE getLastBookShelfFilterType() {
        String userId = SystemManager.getInstance().getCurrentUser();
        SharedPreferences sp = HBApplication.getAppContext()
                .getSharedPreferences(BookShelfLogic.BOOKSHELF_SORT_FILTER_SETTING, android.content.Context.MODE_PRIVATE);
        return BOOKSHELF_FILTER_TYPE.valueOf(sp.getString(userId + BookShelfLogic.BOOKSHELF_KEY_FILTER,
                BOOKSHELF_FILTER_TYPE.ALL.toString()));
    }

    public Loader<Cursor> getPkgCagegoryLoader(String userPackageId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetPkgCategory, null,
                null, new String[]{userId, userPackageId}, null);
        loader.setUpdateThrottle(5000);
        return loader;
    }

    public enum BOOKSHELF_DOWNLOAD_SORT_TYPE {
        DOWNLOAD_TIME, BOOK_NAME, READ_TIME
    }

    public enum BOOKSHELF_HISTORY_SORT_TYPE {
        DATA_ORDER, BOOK_NAME
    }

    public enum BOOKSHELF_SUBSCRIBE_SORT_TYPE {
        ONLINE_TIME, BOOK_NAME, SUBSCRIBE_TIME
    }

    public enum BOOKSHELF_FILTER_TYPE {
        ALL, MAGZINE, BOOK
    }

    /**
     * The names of these constants are what the code above stores or compares through toString and
     * valueOf, so renaming one changes the stored value.
     */
    public enum WebReturnCode {
        open, download, go, bookinfo, other, chapter, lbs, blog, omiaArticle, mission, award, recommendpurchase, audiobook,
        recent, specialEvent, openbooklist
    }

    /**
     * The mission loaders below all filter by userId, and most also filter by dataId, with a
     * five-second throttle. This one lists activities by descending priority.
     */
    public Loader<Cursor> getMissionActivityLoader() {
        String selection = "userId = ? ";
        String userId = SystemManager.getInstance().getCurrentUser();
        String[] args = new String[]{userId};
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionActivity,
                null, selection, args, "priority DESC ");
        loader.setUpdateThrottle(5000);
        return loader;
    }

    public Loader<Cursor> getMissionAwardsLoader() {
        String selection = "userId = ? ";
        String userId = SystemManager.getInstance().getCurrentUser();
        String[] args = new String[]{userId};
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionAwards,
                null, selection, args, "CAST(expiration AS INTEGER) DESC ");
        loader.setUpdateThrottle(5000);
        return loader;
    }

    public Loader<Cursor> getMissionExchangeLoader() {
        String selection = "userId = ? ";
        String userId = SystemManager.getInstance().getCurrentUser();
        String[] args = new String[]{userId};
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionExchange,
                null, selection, args, null);
        loader.setUpdateThrottle(5000);
        return loader;
    }

    /**
     * Exchange records are filtered by record type as well as user, in ascending dataId order.
     */
    public Loader<Cursor> getMissionExchangeRecordLoader(String notmal_recordtype) {
        String selection = "userId = ? AND recordType = ? ";
        String userId = SystemManager.getInstance().getCurrentUser();
        String[] args = new String[]{userId, notmal_recordtype};
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionExchangeRecord,
                null, selection, args, "dataId ASC");
        loader.setUpdateThrottle(5000);
        return loader;
    }

    public Loader<Cursor> getMissionUnreadCountLoader() {
        String userId = SystemManager.getInstance().getCurrentUser();
        String[] args = new String[]{userId};
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionUnReadCount,
                null, null, args, null);
        loader.setUpdateThrottle(5000);
        return loader;
    }

    /**
     * The per-mission loaders take userId from the caller rather than from SystemManager, so they
     * can query a user other than the current one.
     */
    public Loader<Cursor> getMissionActivityContentLoader(String userId, String missionId) {
        String selection = "userId = ? AND dataId = ?";
        String[] args = new String[]{userId, missionId};
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionActivityContent,
                null, selection, args, null);
        loader.setUpdateThrottle(5000);
        return loader;
    }

    public Loader<Cursor> getMissionActivitySignInLoader(String userId, String missionId) {
        String selection = "userId = ? AND dataId = ?";
        String[] args = new String[]{userId, missionId};
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionSignIn,
                null, selection, args, null);
        loader.setUpdateThrottle(5000);
        return loader;
    }

    public Loader<Cursor> getMissionActivityDownloadListLoader(String userId, String missionId) {
        String selection = "userId = ? AND dataId = ?";
        String[] args = new String[]{userId, missionId};
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(),
                BookDBProvider.URI_MissionActivityDownloadList,
                null, selection, args, null);
        loader.setUpdateThrottle(5000);
        return loader;
    }

    public Loader<Cursor> getMissionActivitySearchListLoader(String userId, String missionId) {
        String selection = "userId = ? AND dataId = ?";
        String[] args = new String[]{userId, missionId};
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(),
                BookDBProvider.URI_MissionActivitySearchList, null, selection, args, null);
        loader.setUpdateThrottle(5000);
        return loader;
    }

    public Loader<Cursor> getMissionActivityAnswerDownloadLoader(String userId, String missionId) {
        String selection = "userId = ? AND dataId = ?";
        String[] args = new String[]{userId, missionId};
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(),
                BookDBProvider.URI_MissionActivityAnswerDownloadList, null, selection, args, null);
        loader.setUpdateThrottle(5000);
        return loader;
    }

    public Loader<Cursor> getMissionAwardResourecsLoader(String userId, String missionAwardId) {
        String selection = "userId = ? AND dataId = ?";
        String[] args = new String[]{userId, missionAwardId};
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(),
                BookDBProvider.URI_MissionAwardsResources, null, selection, args, null);
        loader.setUpdateThrottle(5000);
        return loader;
    }

    public Loader<Cursor> getMissionAwardContentLoader(String userId, String missionAwardId) {
        String selection = "userId = ? AND dataId = ?";
        String[] args = new String[]{userId, missionAwardId};

        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_MissionAwards,
                null, selection, args, null);
        loader.setUpdateThrottle(5000);
        return loader;
    }

    public Loader<Cursor> getBlogCategoryDataLoader(String userId, String categoryId) {
        String selection = "userId = ? AND categoryId = ?";
        String[] args = new String[]{userId, categoryId};
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_BlogCategoryData,
                null, selection, args, "listorder ASC");
        loader.setUpdateThrottle(5000);
        return loader;
    }

    /**
     * True only for category "180000", ignoring case. A null argument throws, because the argument
     * is the receiver of equalsIgnoreCase.
     */
    public static boolean isLimitedDownload(String sCategory) {
        if (sCategory.equalsIgnoreCase("180000")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for the book id "Z00001", ignoring case. The argument must be non-null.
     */
    public static boolean isPlatinumOnly(String bookId) {
        if (bookId.equalsIgnoreCase("Z00001")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for the package id "PKG_10058", ignoring case.
     */
    public static boolean isFictionPkg(String pkgId) {
        if (pkgId.equalsIgnoreCase("PKG_10058")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks the database whether the book is recorded as a fiction book, unlike the literal checks
     * around it.
     */
    public static boolean isFictionBook(String bookId) {
        return BookDBManager.getInst().checkFictionBookExist(bookId);
    }

    /**
     * Only the all-packages id "-1" counts, and the comparison is case-sensitive.
     */
    public static boolean isTrialPkg(String pkgId) {
        if (pkgId.equals(BookShelfLogic.ID_PKG_ALL)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the general package id "0" counts.
     */
    public static boolean isBuyPkg(String pkgId) {
        if (pkgId.equals(BookShelfLogic.ID_PKG_NORMAL)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects the ids of every downloaded and every imported book of the current user, with all
     * filters at "-1" and order "0", and hands the combined list to BookLogic.moveBookList. With
     * no books, nothing is moved.
     */
    public void deleteUserAllDownloadedBook() {
        ArrayList<String> bookList = new ArrayList<String>();
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = HBApplication.getAppContext().getContentResolver().query(BookMutliCmdProvider.URI_GetLocalDownloadedContent,
                null, null, new String[]{userId, "-1", "-1", "-1", "0", "false", "false"}, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                bookList.add(cursor.getString(cursor.getColumnIndexOrThrow("bookId")));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // The imported books come from a second query, so a book present in both results appears
        // twice in the list.
        Cursor cursorImport = HBApplication.getAppContext().getContentResolver().query(BookMutliCmdProvider.URI_GetLocalImportContent,
                null, null, new String[]{userId, "-1", "-1", "-1", "0", "false", "false"}, null);
        if (cursorImport != null && cursorImport.moveToFirst()) {
            do {
                bookList.add(cursorImport.getString(cursorImport.getColumnIndexOrThrow("bookId")));
            } while (cursorImport.moveToNext());
        }
        if (cursorImport != null) {
            cursorImport.close();
        }

        if (bookList.size() > 0) {
            BookLogic.getInstance().moveBookList(bookList, null);
        }
    }

    /**
     * Starts the location-based login. With permission, it makes sure the location service is
     * running. In MainActivityV5 it shows the spinner for two seconds, giving the service time to
     * get a fix, before doLBSLogin. Other activities call it at once. Without permission it
     * requests one, with a request code that tells the QR-code flow apart from the button flow.
     */
    public void performLBSLogin(final Activity activity, final String lbsQrcode) {
        if (LocationUtil.checkPermission(activity)) {
            if (!LocationUtil.getInstance().isServiceOn()) {
                LocationUtil.getInstance().startLocationService(activity);
            }
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5) activity).getRotateLoading().start();
                MainActivityV5.getHandler().postDelayed(
                        () -> {
                            ((MainActivityV5) activity).getRotateLoading().stop();
                            getInstance().doLBSLogin(activity, lbsQrcode);
                        }, 2000);
            } else {
                getInstance().doLBSLogin(activity, lbsQrcode);
            }
        } else {
            // A non-empty QR code picks the QR request code, so the permission result can resume
            // the right login path.
            LocationUtil.requestPermission(activity,
                    (lbsQrcode != null && lbsQrcode.length() > 0) ? LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSQRCODE :
                            LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSBUTTON);
        }
    }

    /**
     * Same permission, service and two-second spinner flow as performLBSLogin, but it ends in
     * doEduLogin and uses its own request code.
     */
    public void performEduLogin(final Activity activity) {
        if (LocationUtil.checkPermission(activity)) {
            if (!LocationUtil.getInstance().isServiceOn()) {
                LocationUtil.getInstance().startLocationService(activity);
            }
            if (activity instanceof MainActivityV5) {
                ((MainActivityV5) activity).getRotateLoading().start();
                MainActivityV5.getHandler().postDelayed(
                        () -> {
                            ((MainActivityV5) activity).getRotateLoading().stop();
                            getInstance().doEduLogin(activity);
                        }, 2000);
            } else {
                getInstance().doEduLogin(activity);
            }
        } else {
            LocationUtil.requestPermission(activity,
                    LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_EDUBUTTON);
        }
    }

    /**
     * With permission it only peeks at the location; otherwise it requests permission with a
     * dedicated request code.
     */
    public void checkGPSForWorldBookDay(Activity activity) {
        if (LocationUtil.checkPermission(activity)) {
            LocationUtil.getInstance().peekLocation(activity);
        } else {
            LocationUtil.requestPermission(activity,
                    LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_WORLD_BOOK_DAY);
        }
    }

    /**
     * Opens WebLoginActivity in location-login mode only when LocationUtil has a location.
     * Otherwise a toast asks the user to enable location services. NEW_TASK with CLEAR_TOP
     * replaces any existing login screen in the stack.
     */
    public void doLBSLogin(Activity activity, String lbsQrcode) {
        if (LocationUtil.getInstance().showLocation() != null) {
            Intent intent = new Intent();
            intent.putExtra("lbslogin", true);
            intent.putExtra("lbsqrcode", lbsQrcode);
            intent.setClass(activity, WebLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "請前往系統設定頁面，開啟定位服務。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Logs out an existing session before the education login starts, so the web login begins
     * without a signed-in user.
     */
    public void doEduLogin(Activity activity) {
        if (LocationUtil.getInstance().showLocation() != null) {
            if (PersonalLogic.getInstance().isLogin()) PersonalLogic.getInstance().logout();
            Intent intent = new Intent();
            intent.setClass(activity, WebLoginActivity.class);
            intent.putExtra("lbslogin", true);
            intent.putExtra("edulogin", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "請前往系統設定頁面，開啟定位服務。", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Unlike the other two logins, it needs no location check: it passes the one-time code,
     * username and redirect address straight to WebLoginActivity with the tpu flag set.
     */
    public void doTpuLogin(Activity activity,String tpu_otp,String tpu_username,String callback_uri) {
        Intent intent = new Intent();
        intent.setClass(activity, WebLoginActivity.class);
        intent.putExtra("lbslogin", true);
        intent.putExtra("edulogin", false);
        intent.putExtra("tpulogin", true);
        intent.putExtra("tpuOtp",tpu_otp);
        intent.putExtra("tpuUsername",tpu_username);
        intent.putExtra("redirectUri",callback_uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Audio category loader ordered by ascending priority. No update throttle is set, so content
     * changes reload it without a delay.
     */
    public Loader<Cursor> getAudioCategoryLoader(String userId, String packageId) {
        String selection = "userId = ? AND packageId = ? ";
        String[] args = new String[]{userId, packageId};
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_AudioCategories, null,
                selection, args, "priority ASC ");
        return loader;
    }

    /**
     * Converts the audio categories of a package into tab items in cursor order. A null cursor
     * returns an empty list.
     */
    public List<BookShelfTabItem> getAudioBookCategories(String packageId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor c = BookDBManager.getInst().getAudioCategoriesCursor(userId, packageId);
        List<BookShelfTabItem> typeList = new ArrayList<>();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    BookShelfTabItem item = new BookShelfTabItem();
                    item.typeName =
                            c.getString(c.getColumnIndexOrThrow("categoryName"));
                    item.typeId =
                            c.getString(c.getColumnIndexOrThrow("categoryId"));
                    typeList.add(item);
                } while (c.moveToNext());
            }
        } else {
            return typeList;
        }
        c.close();
        return typeList;
    }

    /**
     * Lists the audio books that are online now. Both date bounds are compared with the current
     * epoch seconds, so a book shows only while online_date < now < offline_date.
     */
    public Loader<Cursor> getAudioBookListLoader(String userId, String packageId, String categoryId) {
        String today = String.valueOf(System.currentTimeMillis() / 1000);
        String selection;
        String[] args;
        String sort;
        // The history category sorts by online date alone. Every other category adds product_id
        // descending as a tie-breaker between books with the same online date.
        boolean isHistoryCategory = categoryId.equalsIgnoreCase(BookDBManager.CATEGORY_AUDIOBOOK_HISTORY);
        selection = "userId = ? AND packageId = ? AND categoryId = ? AND online_date < ? AND offline_date > ? ";
        args = new String[]{userId, packageId, categoryId, today, today};
        sort = "online_date DESC ";
        if(!isHistoryCategory)
            sort = "online_date DESC, product_id DESC ";
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_AudioBookList,
                null, selection, args, sort);
        return loader;
    }

    /**
     * Same time window as the category overload, across all categories of the package, newest
     * first.
     */
    public Loader<Cursor> getAudioBookListLoader(String userId, String packageId) {
        String today = String.valueOf(System.currentTimeMillis() / 1000);

        String selection = "userId = ? AND packageId = ? AND online_date < ? AND offline_date > ? ";
        String[] args = new String[]{userId, packageId, today, today};
        String sort = "online_date DESC ";
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_AudioBookList,
                null, selection, args, sort);
        return loader;
    }

    /**
     * Loads cover data for the AR books whose ids are stored as one comma-separated preference,
     * sorted by bookId.
     */
    public Loader<Cursor> getArBookListLoader() {
        String[] projection = {
                "bookId",
                "bookName",
                "bookCoverURL",
                "bookCoverLargeURL",
                "bookCoverHugeURL",
                "bookCoverGiantURL",
        };

        String preBookList = UserPreferencesManager.getInstance().getPrefArBookList();
        String[] bookArray = preBookList.split(",");
        // The ten placeholders are bound from the split preference, so the stored list must
        // contain exactly ten ids for the query to bind.
        String selection = "bookId IN (?,?,?,?,?,?,?,?,?,?)";


        String[] selectionArgs = bookArray;
        CursorLoader loader =
                new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_BookDetail, projection, selection,
                        selectionArgs, "bookId");
        return loader;
    }

    /**
     * Same query as getArBookListLoader, fed from the location-based AR list preference, with the
     * same ten-id requirement.
     */
    public Loader<Cursor> getLbsArBookListLoader() {
        String[] projection = {
                "bookId",
                "bookName",
                "bookCoverURL",
                "bookCoverLargeURL",
                "bookCoverHugeURL",
                "bookCoverGiantURL",
        };

        String preBookList = UserPreferencesManager.getInstance().getPrefLbsArBookList();
        String[] bookArray = preBookList.split(",");
        String selection = "bookId IN (?,?,?,?,?,?,?,?,?,?)";


        String[] selectionArgs = bookArray;
        CursorLoader loader =
                new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_BookDetail, projection, selection,
                        selectionArgs, "bookId");
        return loader;
    }

    /**
     * True when the audio book cursor for the category has at least one row. The cursor is closed
     * before returning, and a null cursor gives false.
     */
    public boolean checkAudioBookListHasBooksByCategory(String userId, String packageId, String categoryId) {
        Cursor cursor =
                BookDBManager.getInst().getAudioBookListCursor(userId, packageId, categoryId);
        boolean hasBooks = false;
        if (cursor != null){
            if (cursor.getCount() > 0){
                hasBooks = true;
            }
            cursor.close();
        }
        return hasBooks;

    }

    /**
     * True when BookDBManager returns basic data for the book in that package and category.
     */
    public boolean isAudioBookExisted(String userId, String packageId, String categoryId, String bookId) {
        return BookDBManager.getInst().getAudioBookBasicInfoData(userId, packageId, categoryId, bookId) != null;
    }

    /**
     * Event articles of one blog type for the user, by ascending priority.
     */
    public Loader<Cursor> getOMIAEventArticleByLoader(String userId, String blogType, boolean loadEndedEvent) {
        String selection = "userId = ? AND blog_type = ? ";
        String[] args = new String[]{userId, blogType};

        CursorLoader loader =
                new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_OMIAEventArticle, null, selection,
                        args, "priority ASC ");
        return loader;
    }

    public Cursor getOMIAEventArticleByCursor(String userId, String blogType) {
        return BookDBManager.getInst().getOMIAEventArticleByCursor(userId, blogType);
    }

    public String getOMIAEventArticleURL(String userId, String sourceId, String linkId) {
        return BookDBManager.getInst().getOMIAEventArticleURL(userId, sourceId, linkId);
    }

    public Cursor getOMIAEventArticleURLForMission(String userId, String sourceId) {
        return BookDBManager.getInst().getOMIAEventArticleURLForMission(userId, sourceId);
    }

    public boolean checkAudioCategoryExist(String userId, String packageId, String categoryId) {
        return BookDBManager.getInst().checkAudioCategoryExist(userId, packageId, categoryId);
    }

    /**
     * The new-release, popular and read-usual loaders share one shape: user, parent category and
     * sort key passed as provider arguments, with the standard throttle.
     */
    public CursorLoader getNewReleaseBookLoader(String userId, String parentCategoryId,
                                             String sort_friendly_url) {
        Log.v(TAG, "getNewReleaseBookLoader userId:" + userId + " packageId:" + parentCategoryId + " type:" + sort_friendly_url);
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_NewRelease, null, null,
                new String[]{userId, parentCategoryId, sort_friendly_url}, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public CursorLoader getPopularLoader(String userId, String parentCategoryId,
                                             String sort_friendly_url) {
        Log.v(TAG, "getPopularLoader userId:" + userId + " packageId:" + parentCategoryId + " type:" + sort_friendly_url);
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetPopular, null, null,
                new String[]{userId, parentCategoryId, sort_friendly_url}, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Module list loader with no throttle set, so every content change reloads it at once.
     */
    public Loader<Cursor> getOMIAModuleLoader(String userId) {
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_OMIAModule, null, null,
                new String[]{userId}, null);
        return loader;
    }

    public CursorLoader getReadUsualBookLoader(String userId, String parentCategoryId,
                                             String sort_friendly_url) {
        Log.v(TAG, "getReadUsualBookLoader userId:" + userId + " packageId:" + parentCategoryId + " type:" + sort_friendly_url);
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_ReadUsual, null, null,
                new String[]{userId, parentCategoryId, sort_friendly_url}, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Reads the common modules of a package directly from BookDBProvider, highest priority first.
     */
    public CursorLoader getCommonModuleListLoader(String userId, String parentCategoryId) {
        Log.v(TAG, "getCommonModuleListLoader userId:" + userId + " packageId:" + parentCategoryId);
        String selection = "userId = ? AND packageId = ? ";
        String sort = "priority DESC ";
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_CommonModule, null,
                selection, new String[]{userId, parentCategoryId}, sort);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Unlike getCommonModuleListLoader, this goes through the multi-command provider and adds a
     * category id and a sort key as arguments.
     */
    public CursorLoader getCommonModuleLoader(String userId, String parentCategoryId, String categoryId, String
            sort_friendly_url) {
        Log.v(TAG, "getCommonModuleLoader userId:" + userId + " packageId:" + parentCategoryId + " cat_id:" +
                categoryId + " type:" + sort_friendly_url);
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(),
                BookMutliCmdProvider.URI_CommonModule, null, null,
                new String[]{userId, parentCategoryId, categoryId, sort_friendly_url}, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }
}
