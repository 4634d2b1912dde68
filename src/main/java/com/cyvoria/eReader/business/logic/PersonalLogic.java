package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Pair;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.adapter.MyDocumentAdapter;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.data.DeviceSpace;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The signed-in member: login state, logout, what the member last chose on the shelves, last
 * update bookkeeping and the personal documents (notes, bookmarks, cuts, drawings). Login state
 * itself lives in UserPreferencesManager; the shelf choices live in the "personal" preference
 * file, per member.
 */
public class PersonalLogic {
    private static final String TAG = "PersonalLogic";
    private static final String PREF_NAME = "personal";
    /** Package id of the fiction-only monthly package; PKG_10001 is the default one. */
    private static final String FICTION_PKG_ID = "PKG_10058";

    private static PersonalLogic instance;

    private final List<LoginCallback> mLoginCallbacks = new ArrayList<>();

    public enum LoginEvent {
        LOGIN_SUCCESS, LOGIN_FAIL
    }

    public interface LoginCallback {
        void onLoginResult(LoginEvent event);
    }

    /** Which personal documents a list shows. */
    public enum MyDocType {
        ALL, NOTE, CUT, TUYA, MARK
    }

    /** Newest change first, or grouped by book. */
    public enum MyDocOrder {
        BY_TIME, BY_BOOKID
    }

    public static synchronized PersonalLogic getInstance() {
        if (instance == null) {
            instance = new PersonalLogic();
        }
        return instance;
    }

    private PersonalLogic() {
    }

    private UserPreferencesManager upm() {
        return UserPreferencesManager.getInstance();
    }

    private String currentUser() {
        return SystemManager.getInstance().getCurrentUser();
    }

    private SharedPreferences prefs() {
        return HBApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- login state

    /** A member is logged in when a real account holds a real session key. */
    public boolean isLogin() {
        return upm().isDataAvailable() && upm().isSessionExist();
    }

    /** An experience (trial sign-in) account, logged in through the experience provider. */
    public boolean isExperience() {
        return isLogin() && upm().getTPAId() == UserPreferencesManager.TPAID_EXP;
    }

    public boolean isTrialUser() {
        return upm().isTrialUser(currentUser());
    }

    public boolean isPaidUser(String memberId) {
        return upm().isPaidUser(memberId);
    }

    public boolean is7DaysEvaluationUser(String memberId) {
        return upm().Is7DaysEvaluationUser(memberId);
    }

    public boolean hasDefaultPKG() {
        return upm().hasDefaultPkg(currentUser());
    }

    public boolean hasDefaultPackage() {
        return hasDefaultPKG();
    }

    /** The member rents the given package. */
    public boolean isThisPackageRent(String packageId) {
        Cursor cursor = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_UserPKG, null,
                "userId=? AND packageId=?", new String[]{currentUser(), packageId}, null);
        if (cursor == null) {
            return false;
        }
        boolean rent = cursor.getCount() > 0;
        cursor.close();
        return rent;
    }

    /** A member who rents the fiction package but not the default one. */
    public boolean isFictionOnlyUser() {
        return isLogin() && !hasDefaultPKG() && isThisPackageRent(FICTION_PKG_ID);
    }

    /**
     * A family member may use the family's rentals only while the last family check passed.
     * Otherwise the member is told so and false is returned.
     */
    public boolean checkFamilyAvailable(Context context) {
        if (upm().getIsFamilyMemberAvailable()) {
            return true;
        }
        if (context != null) {
            HBApplication.showToastMsg("家庭會員資格確認未通過，暫時無法閱讀家庭方案書籍", false);
        }
        return false;
    }

    public void startLogin(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WebLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Tells the login callbacks and the bus how a login ended. */
    public void processLoginResult(LoginEvent event) {
        SystemManager.dbgLog(TAG, "processLoginResult " + event);
        List<LoginCallback> callbacks;
        synchronized (mLoginCallbacks) {
            callbacks = new ArrayList<>(mLoginCallbacks);
        }
        for (LoginCallback callback : callbacks) {
            callback.onLoginResult(event);
        }
        BusProvider.getInstance().post(new LoginStatusChangeEvent(event == LoginEvent.LOGIN_SUCCESS && isLogin()));
    }

    public void registerLoginCallback(LoginCallback callback) {
        synchronized (mLoginCallbacks) {
            mLoginCallbacks.add(callback);
        }
    }

    public void unRegisterLoginCallback(LoginCallback callback) {
        synchronized (mLoginCallbacks) {
            mLoginCallbacks.remove(callback);
        }
    }

    /**
     * Drops the member's mission token and session and returns to the guest. Books and notes stay
     * on the device under the member's id for the next login.
     */
    public void logout() {
        String userId = currentUser();
        SystemManager.dbgLog(TAG, "logout " + userId);
        upm().clearMissionAuthToken(userId);
        upm().setIsFamilyMemberAvailable(false);
        upm().clearData();
        BusProvider.getInstance().post(new LoginStatusChangeEvent(false));
    }

    /** The notes a guest made before logging in become the member's. */
    public void transferGuestData() {
        String userId = currentUser();
        if (UserPreferencesManager.SESSION_GUEST.equals(userId)) {
            return;
        }
        ContentResolver resolver = HBApplication.getAppContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        String[] guest = {UserPreferencesManager.SESSION_GUEST};
        for (Uri uri : new Uri[]{BookDBProvider.URI_BookMark, BookDBProvider.URI_BookMemo, BookDBProvider.URI_BookDrawLine,
                BookDBProvider.URI_BookPaint, BookDBProvider.URI_BookCut}) {
            resolver.update(uri, values, "userId=?", guest);
        }
    }

    /** The guest's article category choice carries over to the member. */
    public void changePreferenceUserId() {
        upm().copyGuestSelectedArticleCategory();
    }

    /** Books the guest imported stay on the member's shelf. */
    public void changeDBUserId() {
        String userId = currentUser();
        if (UserPreferencesManager.SESSION_GUEST.equals(userId)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        HBApplication.getAppContext().getContentResolver().update(BookDBProvider.URI_BookDownloaded, values,
                "userId=? AND orderType=?", new String[]{UserPreferencesManager.SESSION_GUEST, "2"});
    }

    public void addAPPTimes() {
        upm().saveAPPTimes(String.valueOf(upm().getAPPTimes() + 1));
    }

    // ---------------------------------------------------------------- last update bookkeeping

    /** The book list update time shown in the settings moves only when an update succeeded. */
    public void setLastUpdateTime(boolean isSuccess) {
        if (isSuccess) {
            upm().setLastUpdateTime(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN).format(new Date()));
        }
    }

    public void setLastUpdate(String userId, String lastUpdate) {
        upm().setLastUpdate(userId, lastUpdate);
    }

    public String getLastUpdate(String userId) {
        return upm().getLastUpdate(userId);
    }

    public void setBookListLastUpdate(String userId, String bookList, String lastCatid, String lastUpdate) {
        upm().setBookListLastUpdate(userId, bookList, lastCatid, lastUpdate);
    }

    public String getBookListLastUpdate(String userId, String bookList, String lastCatid) {
        return upm().getBookListLastUpdate(userId, bookList, lastCatid);
    }

    /** Forgets when each audio list was fetched, so the next fetch takes the whole lists. */
    public void clearAudioBookListLastUpdate(String userId) {
        // UserPreferencesManager keys these times "audio_booklist_by_category_lastupdate" + user +
        // category + package, in its main file.
        SharedPreferences sp = HBApplication.getAppContext().getSharedPreferences(UserPreferencesManager.PREF_HEADER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith("audio_booklist_by_category_lastupdate" + userId)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public void setMinimalVersion(float version) {
        upm().setMinimalVersion(version);
    }

    public float getMinimalVersion() {
        return upm().getMinimalVersion();
    }

    public void setLatestVersion(float version) {
        upm().setLatestVersion(version);
    }

    public float getLatestVersion() {
        return upm().getLatestVersion();
    }

    public void setUniversalMiMa(String num) {
        upm().setUniversalMiMa(num);
    }

    public String getUniversalMiMa() {
        return upm().getUniversalMiMa();
    }

    public boolean getIsShowImportBookComment() {
        return upm().getIsShowImportBookComment();
    }

    public void setIsShowImportBookComment(boolean isShow) {
        upm().setIsShowImportBookComment(isShow);
    }

    public Preference getPreferenceByUser(String name) {
        return BookDBManager.getInst().getPreference(currentUser(), name);
    }

    // ---------------------------------------------------------------- reader and tips

    /** Whether a reader is open; kept across processes since the readers run apart. */
    public void updateReaderOnOffStatus(boolean isOn) {
        prefs().edit().putBoolean("reader_on", isOn).commit();
    }

    public boolean getReaderOnOffStatus() {
        return prefs().getBoolean("reader_on", false);
    }

    public boolean isOperationTipsIsShowOver(OperationTipsFragment.TipsType type) {
        return prefs().getBoolean("operation_tips_" + type.name(), false);
    }

    public void updateOperationTipsIsShowOver(OperationTipsFragment.TipsType type) {
        prefs().edit().putBoolean("operation_tips_" + type.name(), true).commit();
    }

    /** A tip that was already shown through is skipped. */
    public boolean checkOperationTipsSkipList(OperationTipsFragment.TipsType type) {
        return isOperationTipsIsShowOver(type);
    }

    public String getLastReportPeriod() {
        // The report's periods are stored as 1 (month), 2 (week) and -1 (all time); all time by default.
        return prefs().getString("last_report_period_" + currentUser(), "-1");
    }

    // ---------------------------------------------------------------- shelf choices

    private String getChoice(String key, String def) {
        return prefs().getString(key + "_" + currentUser(), def);
    }

    private void setChoice(String key, String value) {
        prefs().edit().putString(key + "_" + currentUser(), value).commit();
    }

    public String getLastCloudFormat() {
        return getChoice("cloud_format", "");
    }

    public void setLastCloudFormat(String format) {
        setChoice("cloud_format", format);
    }

    public String getLastCloudPackage() {
        return getChoice("cloud_package", BookShelfLogic.PKG_ALL);
    }

    public void setLastCloudPackage(String pkg) {
        setChoice("cloud_package", pkg);
    }

    public Pair<String, String> getLastCloudCategory() {
        return new Pair<>(BookShelfLogic.ID_CATEGORY_ALL, BookShelfLogic.CATEGORY_ALL);
    }

    public String getLastLocalFormat() {
        return getChoice("local_format", "");
    }

    public void setLastLocalFormat(String format) {
        setChoice("local_format", format);
    }

    public String getLastLocalPackage() {
        return getChoice("local_package", BookShelfLogic.PKG_ALL);
    }

    public void setLastLocalPackage(String pkg) {
        setChoice("local_package", pkg);
    }

    public String getLastLocalOrder() {
        return getChoice("local_order", "");
    }

    public void setLastLocalOrder(String order) {
        setChoice("local_order", order);
    }

    public boolean getLastLocalUnDownload() {
        return Boolean.parseBoolean(getChoice("local_undownload", "false"));
    }

    public void setLastLocalUnDownload(boolean unDownload) {
        setChoice("local_undownload", String.valueOf(unDownload));
    }

    public boolean getLastLocalUnCategory() {
        return Boolean.parseBoolean(getChoice("local_uncategory", "false"));
    }

    public void setLastLocalUnCategory(boolean unCategory) {
        setChoice("local_uncategory", String.valueOf(unCategory));
    }

    public Pair<String, String> getLastLocalCategory() {
        return new Pair<>(getChoice("local_category_id", BookShelfLogic.LOCAL_CATEGORY_ALL), getChoice("local_category_name", "全部"));
    }

    public void setLastLocalCategory(Pair<String, String> category) {
        setChoice("local_category_id", category.first);
        setChoice("local_category_name", category.second);
    }

    // ---------------------------------------------------------------- push messages

    public void startReceivePushListMsg() {
        upm().savePushServer(true);
    }

    public void deletePushMessage() {
        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_PushItem, "userId=?", new String[]{currentUser()});
    }

    public void deletePushMessage(String pushId) {
        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_PushItem, "userId=? AND pushId=?", new String[]{currentUser(), pushId});
    }

    public void updataPushMessageReadTime(String title, String pushId) {
        ContentValues values = new ContentValues();
        values.put("isread", 1);
        values.put("time", String.valueOf(System.currentTimeMillis()));
        HBApplication.getAppContext().getContentResolver().update(BookDBProvider.URI_PushItem, values, "userId=? AND pushId=?", new String[]{currentUser(), pushId});
        SystemManager.dbgLog(TAG, "push read " + title);
    }

    // ---------------------------------------------------------------- personal documents

    public String getPersonalBookPaintDir() {
        return BookManager.getInstance().getPersonalBookPaintDir();
    }

    public String getPersonalBookMemoDir() {
        return BookManager.getInstance().getPersonalBookMemoDir();
    }

    public String getPersonalBookCutDir() {
        return BookManager.getInstance().getPersonalBookCutDir();
    }

    private static final String[] MY_DOC_COLUMNS = {"_id", "type", "userId", "bookId", "chapter", "pageNo", "pageInChapter",
            "percent", "percentInChapter", "note", "content", "fileName", "color", "syncId", "lastModifiedTime", "articleId"};

    /** The member's documents of the given kind, one row each, in the given order. */
    public Loader<Cursor> getMyDocDataLoader(final MyDocType type, final MyDocOrder order) {
        final Context context = HBApplication.getAppContext();
        return new CursorLoader(context) {
            @Override
            public Cursor loadInBackground() {
                List<Object[]> rows = new ArrayList<>();
                if (type == MyDocType.ALL || type == MyDocType.NOTE) {
                    addMyDocRows(context, rows, BookDBProvider.URI_BookDrawLine, MyDocumentAdapter.myDocument_TYPE_DrawLineNote, "note IS NOT NULL AND note<>''");
                }
                if (type == MyDocType.ALL || type == MyDocType.CUT) {
                    addMyDocRows(context, rows, BookDBProvider.URI_BookCut, MyDocumentAdapter.myDocument_TYPE_Cut, null);
                    addMyDocRows(context, rows, BookDBProvider.URI_BookMemo, MyDocumentAdapter.myDocument_TYPE_Memo, null);
                }
                if (type == MyDocType.ALL || type == MyDocType.TUYA) {
                    addMyDocRows(context, rows, BookDBProvider.URI_BookPaint, MyDocumentAdapter.myDocument_TYPE_Paint, null);
                }
                if (type == MyDocType.ALL || type == MyDocType.MARK) {
                    addMyDocRows(context, rows, BookDBProvider.URI_BookMark, MyDocumentAdapter.myDocument_TYPE_BookMark, null);
                }
                final int key = order == MyDocOrder.BY_BOOKID ? 3 : 14;
                Collections.sort(rows, new Comparator<Object[]>() {
                    @Override
                    public int compare(Object[] a, Object[] b) {
                        int c = String.valueOf(a[key]).compareTo(String.valueOf(b[key]));
                        return key == 14 ? -c : c;
                    }
                });
                MatrixCursor cursor = new MatrixCursor(MY_DOC_COLUMNS);
                for (Object[] row : rows) {
                    cursor.addRow(row);
                }
                return cursor;
            }
        };
    }

    private void addMyDocRows(Context context, List<Object[]> rows, Uri uri, String type, String extra) {
        String selection = "userId=?" + (extra != null ? " AND " + extra : "");
        Cursor c = context.getContentResolver().query(uri, null, selection, new String[]{currentUser()}, null);
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            Object[] row = new Object[MY_DOC_COLUMNS.length];
            for (int i = 0; i < MY_DOC_COLUMNS.length; i++) {
                int index = c.getColumnIndex(MY_DOC_COLUMNS[i]);
                row[i] = index >= 0 ? c.getString(index) : null;
            }
            row[1] = (row[15] != null && !"".equals(row[15])) ? MyDocumentAdapter.myDocument_TYPE_ArticleDrawLineNote : type;
            rows.add(row);
        }
        c.close();
    }

    public List<MyDocumentData> getMyDocDataByCursor(Cursor cursor) {
        List<MyDocumentData> list = new ArrayList<>();
        if (cursor == null || !cursor.moveToFirst()) {
            return list;
        }
        do {
            MyDocumentData data = new MyDocumentData();
            data.setIndexId(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            data.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
            data.setUserid(cursor.getString(cursor.getColumnIndexOrThrow("userId")));
            data.setBookid(cursor.getString(cursor.getColumnIndexOrThrow("bookId")));
            data.setChapter(cursor.getString(cursor.getColumnIndexOrThrow("chapter")));
            data.setPageno(cursor.getString(cursor.getColumnIndexOrThrow("pageNo")));
            data.setPageInChapter(cursor.getString(cursor.getColumnIndexOrThrow("pageInChapter")));
            data.setPercent(parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("percent"))));
            data.setPercentInChapter(parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("percentInChapter"))));
            data.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
            data.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            data.setFilename(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
            data.setColor(cursor.getString(cursor.getColumnIndexOrThrow("color")));
            data.setSyncId(cursor.getString(cursor.getColumnIndexOrThrow("syncId")));
            data.setLastModifiedTime(cursor.getString(cursor.getColumnIndexOrThrow("lastModifiedTime")));
            data.setArticleId(cursor.getString(cursor.getColumnIndexOrThrow("articleId")));
            list.add(data);
        } while (cursor.moveToNext());
        return list;
    }

    private static double parseDouble(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- storage

    /** How much the member's downloaded books take, by age, and how much room is left. */
    public DeviceSpace getBookDownloadedCount() {
        Context context = HBApplication.getAppContext();
        BookManager bm = BookManager.getInstance();
        DeviceSpace space = new DeviceSpace();
        // Each age's size is that of the books its clean-up deletes (-1: all of them), each where
        // it is kept (a trial under trial/, as the clean-up moves it).
        int[] days = {7, 30, 90, 365, -1};
        long[] sizes = new long[days.length];
        for (int i = 0; i < days.length; i++) {
            for (String bookId : BookLogic.getInstance().deleteKeepLimitBook(days[i])) {
                BookInfo info = BookLogic.getInstance().getBookInfo(currentUser(), bookId);
                sizes[i] += dirSize(new File(bm.getBookExtractDirPathNoCreate(bookId, info != null && info.getBookIsTrial())));
            }
        }
        int count = 0;
        Cursor c = context.getContentResolver().query(BookDBProvider.URI_BookDownloaded, null, "userId=?", new String[]{currentUser()}, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        File base = new File(bm.getBasePath());
        StatFs stat = new StatFs(base.exists() ? base.getPath() : context.getFilesDir().getPath());
        space.areaAvailableSpace = Formatter.formatFileSize(context, stat.getAvailableBytes());
        // trash/ only holds what a clean-up moved there to delete, so it is not counted.
        long used = 0;
        File trash = new File(bm.getBookTrashDir());
        File[] files = base.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (!files[i].equals(trash)) used += dirSize(files[i]);
        }
        space.areaUsedSpace = Formatter.formatFileSize(context, used);
        space.bookcount = String.valueOf(count);
        space.bookSizeOneWeek = Formatter.formatFileSize(context, sizes[0]);
        space.bookSizeOneMonth = Formatter.formatFileSize(context, sizes[1]);
        space.bookSizeThreeMonth = Formatter.formatFileSize(context, sizes[2]);
        space.bookSizeOneYear = Formatter.formatFileSize(context, sizes[3]);
        space.bookSizeAll = Formatter.formatFileSize(context, sizes[4]);
        long bookcase = dirSize(new File(bm.getBookARBookcaseDir())) + dirSize(new File(bm.getLBSARBookcaseDir()));
        long article = dirSize(new File(bm.getBookARModelDir()));
        long book3d = dirSize(new File(bm.getBookARMaterialDir()));
        space.arBookcase = Formatter.formatFileSize(context, bookcase);
        space.arArticle = Formatter.formatFileSize(context, article);
        space.ar3dBook = Formatter.formatFileSize(context, book3d);
        space.allArFiles = Formatter.formatFileSize(context, bookcase + article + book3d);
        return space;
    }

    private static long dirSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += dirSize(child);
            }
        }
        return size;
    }
}
