package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.book.data.BookInfoForPostPisData;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.syncNotes.SyncNotesPicasso;
import com.cyvoria.eReader.syncNotes.request.BookMarkRequest;
import com.cyvoria.eReader.syncNotes.request.ImportBookInfoRequest;
import com.cyvoria.eReader.syncNotes.request.PISRequest;
import com.cyvoria.eReader.syncNotes.request.data.SyncMarkData;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zk.android.networking.Request;

/**
 * Keeps the member's bookmarks and last-read positions in step with the PIS server. Bookmarks go
 * through BookMarkRequest (new ones posted, changed ones put, deleted ones deleted) and the
 * server's list is merged back; last-read positions of downloaded books are posted to the
 * reading progress API and newer server positions replace local ones. Everything runs in order on
 * one background thread, and only for a logged-in member who turned the sync on in the settings.
 */
public class SyncNotesLogic {
    private static final String TAG = "SyncNotesLogic";
    /** How often the open app posts changed last-read positions. */
    private static final long LAST_READ_PERIOD = 10 * 60 * 1000L;

    private static SyncNotesLogic instance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean isNotesRequestStopped = false;
    private volatile Request mCurrentRequest;
    private Timer mLastReadTimer;

    public static synchronized SyncNotesLogic getInstance() {
        if (instance == null) {
            instance = new SyncNotesLogic();
        }
        return instance;
    }

    private SyncNotesLogic() {
    }

    private ContentResolver resolver() {
        return HBApplication.getAppContext().getContentResolver();
    }

    /** Only the logged-in member's own data is synced, and never an experience account's. */
    private boolean isMember(String userId) {
        PersonalLogic personal = PersonalLogic.getInstance();
        return personal.isLogin() && !personal.isExperience() && userId != null
                && userId.equals(SystemManager.getInstance().getCurrentUser());
    }

    private void runRequest(Request request) {
        mCurrentRequest = request;
        request.run();
        mCurrentRequest = null;
    }

    private static long newId(Class<?> cls) {
        return Request.generateRequestId(cls, true);
    }

    // ---------------------------------------------------------------- bookmarks

    /**
     * Sends the member's bookmark changes: deletions first, then new marks, then changed ones.
     * With getServerNotes the server's list is then merged into the local one.
     */
    public void syncUserNotes(final String userId, final boolean getServerNotes) {
        if (!isMember(userId) || !UserPreferencesManager.getInstance().getMyDocSyncServer()) {
            return;
        }
        isNotesRequestStopped = false;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = PisApiURL.GetSyncUserBookMark();
                Cursor deleted = resolver().query(BookDBProvider.URI_SyncDeletedNote, null, "userId=? AND type=?",
                        new String[]{userId, BookDBManager.SyncNoteType.BookMark.name()}, null);
                List<String> deletedIds = new ArrayList<>();
                if (deleted != null) {
                    while (deleted.moveToNext()) {
                        deletedIds.add(deleted.getString(deleted.getColumnIndexOrThrow("syncId")));
                    }
                    deleted.close();
                }
                for (String syncId : deletedIds) {
                    if (isNotesRequestStopped) return;
                    runRequest(new BookMarkRequest(userId, newId(BookMarkRequest.class), url + syncId, syncId));
                }
                for (SyncMarkData mark : getLocalMarks(userId, "(syncId IS NULL OR syncId='' OR isModified=1)")) {
                    if (isNotesRequestStopped) return;
                    String target = mark.syncId == null ? url : url + mark.syncId;
                    runRequest(new BookMarkRequest(userId, newId(BookMarkRequest.class), target, mark));
                }
                if (getServerNotes && !isNotesRequestStopped) {
                    runRequest(new BookMarkListRequest(userId, url));
                }
            }
        });
    }

    private List<SyncMarkData> getLocalMarks(String userId, String where) {
        List<SyncMarkData> marks = new ArrayList<>();
        Cursor c = resolver().query(BookDBProvider.URI_BookMark, null, "userId=? AND " + where, new String[]{userId}, null);
        if (c == null) {
            return marks;
        }
        while (c.moveToNext()) {
            SyncMarkData mark = new SyncMarkData();
            mark._id = c.getLong(c.getColumnIndexOrThrow("_id"));
            mark.syncId = emptyToNull(c.getString(c.getColumnIndexOrThrow("syncId")));
            mark.bookId = c.getString(c.getColumnIndexOrThrow("bookId"));
            mark.chapId = c.getString(c.getColumnIndexOrThrow("chapter"));
            mark.chapPercent = c.getString(c.getColumnIndexOrThrow("percentInChapter"));
            mark.bookPercent = c.getString(c.getColumnIndexOrThrow("percent"));
            mark.chapPage = c.getString(c.getColumnIndexOrThrow("pageInChapter"));
            mark.bookPage = c.getString(c.getColumnIndexOrThrow("pageNo"));
            mark.chapName = c.getString(c.getColumnIndexOrThrow("name"));
            mark.lastUpdate = c.getString(c.getColumnIndexOrThrow("lastModifiedTime"));
            String fileName = c.getString(c.getColumnIndexOrThrow("fileName"));
            if (fileName != null && fileName.length() > 0) {
                mark.image = BookManager.getInstance().getPersonalBookMarkDir() + fileName;
            }
            marks.add(mark);
        }
        c.close();
        return marks;
    }

    private static String emptyToNull(String value) {
        return value == null || value.length() == 0 ? null : value;
    }

    /** The server took a new mark: the local row now carries the server's id. */
    public void parseBookMarkData(long localId, String syncId, boolean hasImage) {
        SystemManager.dbgLog(TAG, "parseBookMarkData " + localId + " -> " + syncId + " image=" + hasImage);
        ContentValues values = new ContentValues();
        values.put("syncId", syncId);
        values.put("isModified", 0);
        resolver().update(BookDBProvider.URI_BookMark, values, "_id=?", new String[]{String.valueOf(localId)});
    }

    public void restoreBookMarkIsModified(long localId) {
        ContentValues values = new ContentValues();
        values.put("isModified", 0);
        resolver().update(BookDBProvider.URI_BookMark, values, "_id=?", new String[]{String.valueOf(localId)});
    }

    /** The server no longer has the note, so its deletion need not be sent again. */
    public void deleteSyncNoteData(String syncId) {
        resolver().delete(BookDBProvider.URI_SyncDeletedNote, "syncId=?", new String[]{syncId});
    }

    /** Ends the running note sync after a failed request; the rest is sent next time. */
    public void stopUserNotesRequest() {
        isNotesRequestStopped = true;
        Request request = mCurrentRequest;
        if (request != null) {
            request.stopRequest();
        }
    }

    /** A note image is kept under the note's server id once the server knows it. */
    public void reNameImage(String userId, String imagePath, String dir, String syncId, BookDBManager.SyncNoteType type) {
        if (imagePath == null || syncId == null) {
            return;
        }
        File image = new File(imagePath);
        if (image.exists() && image.renameTo(new File(dir + syncId))) {
            updateSyncNotesFileName(userId, type, syncId);
        }
    }

    public void updateSyncNotesFileName(String userId, BookDBManager.SyncNoteType type, String syncId) {
        Uri uri;
        if (type == BookDBManager.SyncNoteType.BookMark) {
            uri = BookDBProvider.URI_BookMark;
        } else if (type == BookDBManager.SyncNoteType.BookMemo) {
            uri = BookDBProvider.URI_BookMemo;
        } else if (type == BookDBManager.SyncNoteType.BookDrawLine) {
            uri = BookDBProvider.URI_BookDrawLine;
        } else {
            uri = BookDBProvider.URI_BookPaint;
        }
        ContentValues values = new ContentValues();
        values.put("fileName", syncId);
        resolver().update(uri, values, "userId=? AND syncId=?", new String[]{userId, syncId});
    }

    /** Drawings synced from another device get their images fetched. */
    public void executeGetBookTuYaNotYetDownloadImages(String userId) {
        if (!isMember(userId) || !UserPreferencesManager.getInstance().getMyDocSyncServer()) {
            return;
        }
        Cursor c = resolver().query(BookDBProvider.URI_BookPaint, null,
                "userId=? AND syncId IS NOT NULL AND syncId<>'' AND (fileName IS NULL OR fileName='')", new String[]{userId}, null);
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            SyncNotesPicasso.getInstance().loadBookTuYaImages(userId, c.getString(c.getColumnIndexOrThrow("syncId")));
        }
        c.close();
    }

    /**
     * The server's bookmarks replace local ones it changed later, new ones are added, and synced
     * local marks the server no longer has (deleted elsewhere) are removed. Unsent local changes
     * stay.
     */
    private void mergeServerMarks(String userId, SyncMarkData[] marks) {
        Set<String> serverIds = new HashSet<>();
        for (SyncMarkData mark : marks) {
            serverIds.add(mark.id);
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("syncId", mark.id);
            values.put("bookId", mark.bookId);
            values.put("chapter", mark.chapId);
            values.put("percentInChapter", mark.chapPercent);
            values.put("percent", mark.bookPercent);
            values.put("pageInChapter", mark.chapPage);
            values.put("pageNo", mark.bookPage);
            values.put("name", mark.chapName);
            values.put("lastModifiedTime", mark.lastUpdate);
            values.put("isModified", 0);
            Cursor c = resolver().query(BookDBProvider.URI_BookMark, null, "userId=? AND syncId=?", new String[]{userId, mark.id}, null);
            String localTime = null;
            boolean exists = false;
            if (c != null) {
                if (c.moveToFirst()) {
                    exists = true;
                    localTime = c.getString(c.getColumnIndexOrThrow("lastModifiedTime"));
                }
                c.close();
            }
            if (!exists) {
                resolver().insert(BookDBProvider.URI_BookMark, values);
            } else if (toLong(mark.lastUpdate) > toLong(localTime)) {
                resolver().update(BookDBProvider.URI_BookMark, values, "userId=? AND syncId=?", new String[]{userId, mark.id});
            }
        }
        for (SyncMarkData local : getLocalMarks(userId, "syncId IS NOT NULL AND syncId<>'' AND (isModified IS NULL OR isModified=0)")) {
            if (!serverIds.contains(local.syncId)) {
                resolver().delete(BookDBProvider.URI_BookMark, "_id=?", new String[]{String.valueOf(local._id)});
            }
        }
    }

    private static long toLong(String value) {
        try {
            return value == null ? 0 : (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** GET of the member's bookmarks: a JSON array of marks. */
    private class BookMarkListRequest extends PISRequest {
        private final String mUserId;

        BookMarkListRequest(String userId, String url) {
            super(userId, newId(BookMarkListRequest.class), url);
            mUserId = userId;
            setRequestMethod(RequestType.GET);
        }

        @Override
        protected void onRequestFinished(InputStream iStream) {
            super.onRequestFinished(iStream);
            SyncMarkData[] marks = new Gson().fromJson(new InputStreamReader(iStream), SyncMarkData[].class);
            if (marks != null) {
                mergeServerMarks(mUserId, marks);
                UserPreferencesManager.getInstance().setUserNotesLastModifiedTime(String.valueOf(System.currentTimeMillis()));
            }
        }
    }

    // ---------------------------------------------------------------- book info

    public void pisPostBookInfo(final BookInfoForPostPisData info) {
        final String userId = SystemManager.getInstance().getCurrentUser();
        if (!isMember(userId)) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runRequest(new ImportBookInfoRequest(userId, newId(ImportBookInfoRequest.class), PisApiURL.postBookInfo(), info));
            }
        });
    }

    public void pisPutBookInfo(final BookInfoForPostPisData info) {
        final String userId = SystemManager.getInstance().getCurrentUser();
        if (!isMember(userId)) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = String.format(PisApiURL.putBookInfo(), info.getBookInfoId());
                runRequest(new ImportBookInfoRequest(userId, newId(ImportBookInfoRequest.class), url, info));
            }
        });
    }

    // ---------------------------------------------------------------- last read

    private boolean isLastReadSyncOn(String userId) {
        return isMember(userId) && UserPreferencesManager.getInstance().getLastReadSyncServer();
    }

    /** Posts every downloaded book's last-read position; withServer then takes newer server ones. */
    public void postUserAllBookLastRead(String userId, boolean withServer) {
        postLastRead(userId, "lastReadTime IS NOT NULL AND lastReadTime<>''", null);
        if (withServer) {
            getBookLastReadRequest(userId);
        }
    }

    /**
     * Posts the positions read since the last post; withUnsynced adds books whose position the
     * server has never had (no sync id yet), as after a download.
     */
    public void postUserBookLastReadNSyncId(String userId, boolean withUnsynced) {
        String where = withUnsynced ? "(isModified=1 OR ((syncId IS NULL OR syncId='') AND lastReadTime IS NOT NULL AND lastReadTime<>''))"
                : "isModified=1";
        postLastRead(userId, where, null);
    }

    /** Posts one book's position, as a reader closes it. */
    public void putUserBookLastReadbyBookId(String userId, String bookId) {
        postLastRead(userId, "bookId=?", bookId);
    }

    private void postLastRead(final String userId, final String where, final String bookId) {
        if (!isLastReadSyncOn(userId)) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String[] args = bookId == null ? new String[]{userId} : new String[]{userId, bookId};
                Cursor c = resolver().query(BookDBProvider.URI_BookDownloaded, null, "userId=? AND " + where, args, null);
                if (c == null) {
                    return;
                }
                List<LastRead> list = new ArrayList<>();
                while (c.moveToNext()) {
                    LastRead read = new LastRead();
                    read.bookId = c.getString(c.getColumnIndexOrThrow("bookId"));
                    read.chapter = c.getString(c.getColumnIndexOrThrow("chapter"));
                    read.pageNo = c.getString(c.getColumnIndexOrThrow("pageNo"));
                    read.percent = c.getString(c.getColumnIndexOrThrow("rate"));
                    read.lastReadTime = c.getString(c.getColumnIndexOrThrow("lastReadTime"));
                    list.add(read);
                }
                c.close();
                for (LastRead read : list) {
                    runRequest(new LastReadRequest(userId, read));
                }
            }
        });
    }

    /** Fetches the member's positions from the server; a newer one replaces the local one. */
    public void getBookLastReadRequest(final String userId) {
        if (!isLastReadSyncOn(userId)) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runRequest(new LastReadRequest(userId, null));
            }
        });
    }

    private void applyServerLastRead(String userId, LastRead[] reads) {
        for (LastRead read : reads) {
            Cursor c = resolver().query(BookDBProvider.URI_BookDownloaded, null, "userId=? AND bookId=?", new String[]{userId, read.bookId}, null);
            if (c == null) {
                continue;
            }
            boolean newer = c.moveToFirst() && toLong(read.lastReadTime) > toLong(c.getString(c.getColumnIndexOrThrow("lastReadTime")));
            c.close();
            if (newer) {
                ContentValues values = new ContentValues();
                values.put("chapter", read.chapter);
                values.put("pageNo", read.pageNo);
                values.put("rate", read.percent);
                values.put("lastReadTime", read.lastReadTime);
                values.put("syncId", read.id);
                values.put("isModified", 0);
                resolver().update(BookDBProvider.URI_BookDownloaded, values, "userId=? AND bookId=?", new String[]{userId, read.bookId});
            }
        }
        UserPreferencesManager.getInstance().setUserLastReadLastModifiedTime(String.valueOf(System.currentTimeMillis()));
    }

    /** A book's last-read position as the reading progress API takes and returns it. */
    private static class LastRead {
        String id;
        String bookId;
        String chapter;
        String pageNo;
        String percent;
        String lastReadTime;
    }

    /** POST of one position (the server answers with its id), or GET of all of them. */
    private class LastReadRequest extends PISRequest {
        private final String mUserId;
        private final LastRead mRead;

        LastReadRequest(String userId, LastRead read) {
            super(userId, newId(LastReadRequest.class), PisApiURL.GetSyncUserBookLastRead());
            mUserId = userId;
            mRead = read;
            if (read == null) {
                setRequestMethod(RequestType.GET);
            } else {
                addEntity("bookId", read.bookId);
                addEntity("chapter", String.valueOf(read.chapter));
                addEntity("pageNo", String.valueOf(read.pageNo));
                addEntity("percent", String.valueOf(read.percent));
                addEntity("lastReadTime", read.lastReadTime);
            }
        }

        @Override
        protected void onRequestFinished(InputStream iStream) {
            super.onRequestFinished(iStream);
            Gson gson = new Gson();
            if (mRead == null) {
                LastRead[] reads = gson.fromJson(new InputStreamReader(iStream), LastRead[].class);
                if (reads != null) {
                    applyServerLastRead(mUserId, reads);
                }
                return;
            }
            LastRead answer = gson.fromJson(new InputStreamReader(iStream), LastRead.class);
            ContentValues values = new ContentValues();
            values.put("isModified", 0);
            if (answer != null && answer.id != null) {
                values.put("syncId", answer.id);
            }
            resolver().update(BookDBProvider.URI_BookDownloaded, values, "userId=? AND bookId=?", new String[]{mUserId, mRead.bookId});
            UserPreferencesManager.getInstance().setPostUserLastReadLastModifiedTime(String.valueOf(System.currentTimeMillis()));
        }
    }

    /** While the app runs, changed positions are posted every ten minutes. */
    public synchronized void postLastReadPeriodTimer() {
        if (mLastReadTimer != null) {
            mLastReadTimer.cancel();
        }
        mLastReadTimer = new Timer("LastReadPeriod", true);
        mLastReadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                postUserBookLastReadNSyncId(SystemManager.getInstance().getCurrentUser(), false);
            }
        }, LAST_READ_PERIOD, LAST_READ_PERIOD);
    }

    /** Tells the member when the last-read positions last reached the server. */
    public void alertLastReadSyncTime(Activity activity) {
        long time = toLong(UserPreferencesManager.getInstance().getPostUserLastReadLastModifiedTime());
        if (activity == null || time == 0 || !UserPreferencesManager.getInstance().getLastReadSyncServer()) {
            return;
        }
        String text = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN).format(new Date(time));
        Toast.makeText(activity, "最後閱讀頁已於 " + text + " 同步", Toast.LENGTH_SHORT).show();
    }
}
