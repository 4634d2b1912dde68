package com.cyvoria.eReader.manager.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Pair;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.data.BookChapterData;
import com.cyvoria.eReader.data.DownLoadItem;
import com.cyvoria.eReader.db.book.BookBeanToContentValues;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.db.book.data.BookDownloaded;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookMark;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.CPBookSetting;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.db.book.data.CustomCategories;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.db.book.data.Log;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.db.book.data.RecommendArticle;
import com.cyvoria.eReader.db.book.data.SeriesCount;
import com.cyvoria.eReader.db.book.data.Subscription;
import com.cyvoria.eReader.db.book.data.SyncDeleteNote;
import com.cyvoria.eReader.db.book.data.WebArticle;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.server.data.ServerPisReading;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.StreamingDownloadProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's queries and updates on the book database. Writes go through BookDBProvider so that
 * the dependent list queries are told; reads with joins run on the database itself.
 */
public class BookDBManager {

	public enum SyncNoteType { BookMark, BookMemo, BookDrawLine, BookTuYa }

	public static final String CATEGORY_18X_BOOKS = "18X";
	public static final String CATEGORY_AUDIOBOOK_HISTORY = "AudioBookHistory";
	public static final String CATEGORY_FREE_TRIAL_MAGAZINE = "FreeTrialMagazine";
	public static final String CATEGORY_MYFAVORITE_BOOKS = "MyFavoriteBooks";
	public static final String CATEGORY_RECOMMEND_USER_TO_BUY = "RecommendUserToBuy";
	public static final String CATEGORY_SUGGEST_BOOKS = "SuggestBooks";
	private static final String CATEGORY_SUBSCRIBE = "Subscribe";

	private static BookDBManager dbManager;

	public static synchronized BookDBManager getInst() {
		if (dbManager == null) {
			dbManager = new BookDBManager();
		}
		return dbManager;
	}

	private Context cxt() {
		return HBApplication.getAppContext();
	}

	public static boolean is18xCategoryOrIsbn(String id) {
		return id != null && id.toUpperCase().startsWith(CATEGORY_18X_BOOKS);
	}

	public static boolean isSubscribeCategory(String categoryId) {
		return CATEGORY_SUBSCRIBE.equals(categoryId);
	}

	public static boolean isSuggestBookCategory(String categoryId) {
		return CATEGORY_SUGGEST_BOOKS.equals(categoryId);
	}

	// ---- helpers ----

	private ContentResolver cr() {
		return cxt().getContentResolver();
	}

	private SQLiteDatabase db() {
		return BookDB4.getDatabase(cxt()).getWritableDatabase();
	}

	private Cursor raw(String sql, String... args) {
		return db().rawQuery(sql, args);
	}

	private Cursor query(Uri uri, String where, String... args) {
		return cr().query(uri, null, where, args, null);
	}

	private Cursor queryOrdered(Uri uri, String sort, String where, String... args) {
		return cr().query(uri, null, where, args, sort);
	}

	private int update(Uri uri, ContentValues values, String where, String... args) {
		return cr().update(uri, values, where, args);
	}

	private int delete(Uri uri, String where, String... args) {
		return cr().delete(uri, where, args);
	}

	private long insert(Uri uri, ContentValues values) {
		Uri result = cr().insert(uri, values);
		return result == null ? -1 : ContentUris.parseId(result);
	}

	private int count(String sql, String... args) {
		Cursor c = raw(sql, args);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private String string(String sql, String... args) {
		Cursor c = raw(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static ContentValues values(Object... keyValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < keyValues.length; i += 2) {
			Object value = keyValues[i + 1];
			if (value == null) {
				v.putNull((String) keyValues[i]);
			} else if (value instanceof Boolean) {
				v.put((String) keyValues[i], (Boolean) value ? 1 : 0);
			} else {
				v.put((String) keyValues[i], value.toString());
			}
		}
		return v;
	}

	private static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	private static String in(int n) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.append(")").toString();
	}

	private static String[] args(String first, List<String> rest) {
		String[] a = new String[rest.size() + 1];
		a[0] = first;
		for (int i = 0; i < rest.size(); i++) {
			a[i + 1] = rest.get(i);
		}
		return a;
	}

	private static String[] args(String first, String second, List<String> rest) {
		String[] tail = args(second, rest);
		String[] a = new String[tail.length + 1];
		a[0] = first;
		System.arraycopy(tail, 0, a, 1, tail.length);
		return a;
	}

	// ---- book detail ----

	public Cursor getBookInfo(String userId, String bookId) {
		// One row per order of the book; a book without an order still gives its detail row, and
		// its user package only while the user holds it (available). An order is in its period
		// (isBookTimeOn) while its end time, in epoch seconds, is ahead of now.
		return raw("SELECT BookDetail.*, CloudOrderDetail.packageId AS book_packageId,"
				+ " UserPKG.packageId AS user_packageId, UserPKG.showPublishTime AS showPublishTime,"
				+ " CloudOrderDetail.orderId AS orderId, CloudOrderDetail.orderTime AS orderTime,"
				+ " CloudOrderDetail.orderType AS orderType, CloudOrderDetail.available AS available,"
				+ " CloudOrderDetail.publishTime AS publishTime, CloudOrderDetail.unAvailableTime AS unAvailableTime,"
				+ " CloudOrderDetail.CPPublishTime AS CPPublishTime, CloudBookList.bookIsTrial AS bookIsTrial,"
				+ " CAST(CloudOrderDetail.unAvailableTime AS INTEGER) > ? AS isBookTimeOn"
				+ " FROM BookDetail"
				+ " LEFT JOIN CloudOrderDetail ON CloudOrderDetail.bookId = BookDetail.bookId AND CloudOrderDetail.userId = ?"
				+ " LEFT JOIN UserPKG ON UserPKG.packageId = CloudOrderDetail.packageId AND UserPKG.userId = CloudOrderDetail.userId AND UserPKG.available = 1"
				+ " LEFT JOIN CloudBookList ON CloudBookList.bookId = BookDetail.bookId AND CloudBookList.userId = ?"
				+ " WHERE BookDetail.bookId = ? ORDER BY CloudOrderDetail.orderType ASC",
				now(), userId, userId, bookId);
	}

	public boolean isBookIdExist(String bookId) {
		return count("SELECT COUNT(*) FROM BookDetail WHERE bookId = ?", bookId) > 0;
	}

	public Cursor getBookDetailByISBN(String isbn) {
		return query(BookDBProvider.URI_BookDetail, "ISBNId = ?", isbn);
	}

	public String getBookDetailBookSource(String bookId) {
		return string("SELECT bookSource FROM BookDetail WHERE bookId = ?", bookId);
	}

	public String getBookDetailDescription(String bookId) {
		return string("SELECT description FROM BookDetail WHERE bookId = ?", bookId);
	}

	public String getBookDetailHasArImages(String bookId) {
		return string("SELECT has_ar_images FROM BookDetail WHERE bookId = ?", bookId);
	}

	public String getBookDetailLastModifiedTime(String bookId) {
		return string("SELECT lastModifiedTime FROM BookDetail WHERE bookId = ?", bookId);
	}

	public int updateBookDetailBookSource(String bookId, String bookSource) {
		return update(BookDBProvider.URI_BookDetail, values("bookSource", bookSource), "bookId = ?", bookId);
	}

	public int updateBookDetailBookNameAndAuthor(String bookId, String bookName, String bookAuthor) {
		return update(BookDBProvider.URI_BookDetail, values("bookName", bookName, "bookAuthor", bookAuthor), "bookId = ?", bookId);
	}

	public int updateBookDetailCoverURL(String bookId, String coverURL) {
		return update(BookDBProvider.URI_BookDetail, values("bookCoverURL", coverURL, "bookCoverLargeURL", coverURL,
				"bookCoverHugeURL", coverURL, "bookCoverGiantURL", coverURL), "bookId = ?", bookId);
	}

	public int updateBookDetailDescription(String bookId, String description, String lastModifiedTime) {
		return update(BookDBProvider.URI_BookDetail, values("description", description, "lastModifiedTime", lastModifiedTime),
				"bookId = ?", bookId);
	}

	public int updateBookDetailHasArImages(String bookId, String hasArImages) {
		return update(BookDBProvider.URI_BookDetail, values("has_ar_images", hasArImages), "bookId = ?", bookId);
	}

	public int updateBookDirection(String bookId, String direction) {
		return update(BookDBProvider.URI_BookDetail, values("direction", direction), "bookId = ?", bookId);
	}

	public int restoreBookDetailLastModifiedTime(String bookId) {
		return update(BookDBProvider.URI_BookDetail, values("lastModifiedTime", "0"), "bookId = ?", bookId);
	}

	public boolean checkFictionBookExist(String bookId) {
		return count("SELECT COUNT(*) FROM BookDetail WHERE bookId = ? AND format = 6", bookId) > 0;
	}

	/** The cover paths of imported books move with their folder: oldDir is replaced by newDir. */
	public int turnImportBookCoverPath(String oldDir, String newDir) {
		db().execSQL("UPDATE BookDetail SET bookCoverURL = REPLACE(bookCoverURL, ?, ?),"
				+ " bookCoverLargeURL = REPLACE(bookCoverLargeURL, ?, ?) WHERE bookCoverURL LIKE ?",
				new Object[]{oldDir, newDir, oldDir, newDir, oldDir + "%"});
		return 1;
	}

	/** A book the user imports: its detail row and its downloaded row, ready to read. */
	public void insertBaseDBInfo(String userId, String bookId, String bookName, int format, long fileSize) {
		ContentValues detail = values("bookId", bookId, "bookName", bookName, "format", format, "fileSize", fileSize,
				"lastModifiedTime", now());
		if (update(BookDBProvider.URI_BookDetail, detail, "bookId = ?", bookId) < 1) {
			insert(BookDBProvider.URI_BookDetail, detail);
		}
		// An imported book is the user's order of type 2.
		if (count("SELECT COUNT(*) FROM CloudOrderDetail WHERE userId = ? AND bookId = ?", userId, bookId) == 0) {
			insert(BookDBProvider.URI_CloudOrderDetail, values("CBLId", userId + "_" + bookId, "userId", userId,
					"bookId", bookId, "orderType", 2, "available", 1, "orderTime", now()));
		}
		if (!isBookDownloadedExist(userId, bookId)) {
			insert(BookDBProvider.URI_BookDownloaded, values("BDId", userId + "_" + bookId, "userId", userId,
					"bookId", bookId, "format", format, "fileSize", fileSize, "downloadTime", now(),
					"downloadType", 0, "downloadState", 0, "isDownloaded", 0, "isBookReady", 0));
		}
	}

	// ---- downloaded books (downloadState: 1 fetched, unzipping, 2 downloading, 4 waiting, 5 paused,
	// 7 done; downloadType bits: 1 whole book, 2 streaming) ----

	private static final int STATE_WAITING = 4;
	private static final int STATE_PAUSED = 5;
	private static final int STATE_DONE = 7;

	private static ContentValues downloadedValues(BookDownloaded data) {
		return values("BDId", data.getBDId(), "userId", data.userId, "bookId", data.bookId,
				"categoryId", data.categoryId, "customCategoryId", data.customCategoryId,
				"downloadTime", data.downloadTime, "format", data.format, "lastModifiedTime", data.lastModifiedTime,
				"orderType", data.orderType, "available", data.available, "bookIsTrial", data.bookIsTrial,
				"downloadType", data.downloadType, "downloadState", data.downloadState, "fileSize", data.fileSize,
				"isWarning", data.isWarning);
	}

	public long insertBookDownloaded(BookDownloaded data) {
		ContentValues v = downloadedValues(data);
		v.put("isDownloaded", 0);
		v.put("isBookReady", 0);
		v.put("downloadProgress", 0);
		return insert(BookDBProvider.URI_BookDownloaded, v);
	}

	public int UpdateBookDownloaded(BookDownloaded data) {
		return update(BookDBProvider.URI_BookDownloaded, downloadedValues(data), "userId = ? AND bookId = ?",
				data.userId, data.bookId);
	}

	public Cursor getBookDownloaded(String userId) {
		return queryOrdered(BookDBProvider.URI_BookDownloaded, "downloadTime DESC", "userId = ?", userId);
	}

	public Cursor getBookDownloaded(String userId, String bookId) {
		return query(BookDBProvider.URI_BookDownloaded, "userId = ? AND bookId = ?", userId, bookId);
	}

	public Cursor getDownloadedBook(String userId, boolean isDownloaded, int notDownloadType) {
		return queryOrdered(BookDBProvider.URI_BookDownloaded, "downloadTime DESC",
				"userId = ? AND isDownloaded = ? AND downloadType <> ?", userId, isDownloaded ? "1" : "0",
				String.valueOf(notDownloadType));
	}

	/** Downloaded books the user has not opened for limitDay days. */
	public Cursor getBookDownloadedByDeletedDays(String userId, int limitDay) {
		long before = System.currentTimeMillis() / 1000 - limitDay * 24L * 60 * 60;
		return raw("SELECT * FROM BookDownloaded WHERE userId = ? AND isDownloaded = 1"
				+ " AND CAST(IFNULL(lastReadTime, downloadTime) AS INTEGER) < ?", userId, String.valueOf(before));
	}

	public Cursor getBookDownloadedByOtherUser(String userId, String bookId) {
		return query(BookDBProvider.URI_BookDownloaded, "userId <> ? AND bookId = ?", userId, bookId);
	}

	public Cursor getBookIsStreaming(String userId) {
		return raw("SELECT bookId FROM BookDownloaded WHERE userId = ? AND (downloadType & 2) = 2 AND downloadState = 2", userId);
	}

	public boolean isBookDownloadedExist(String userId, String bookId) {
		return count("SELECT COUNT(*) FROM BookDownloaded WHERE userId = ? AND bookId = ?", userId, bookId) > 0;
	}

	public boolean isBookDownloaded(String userId, String bookId) {
		return count("SELECT COUNT(*) FROM BookDownloaded WHERE userId = ? AND bookId = ? AND isDownloaded = 1", userId, bookId) > 0;
	}

	public boolean isBookDownloadedIsReady(String userId, String bookId) {
		return count("SELECT COUNT(*) FROM BookDownloaded WHERE userId = ? AND bookId = ? AND isBookReady = 1", userId, bookId) > 0;
	}

	public boolean isCustomCategoryBook(String userId, String bookId) {
		return count("SELECT COUNT(*) FROM BookDownloaded WHERE userId = ? AND bookId = ?"
				+ " AND customCategoryId IS NOT NULL AND customCategoryId <> ''", userId, bookId) > 0;
	}

	/** The book's downloadType, -1 when the user has no downloaded row for it. */
	public int getBookDownloadType(String userId, String bookId) {
		String type = string("SELECT downloadType FROM BookDownloaded WHERE userId = ? AND bookId = ?", userId, bookId);
		return type == null ? -1 : Integer.parseInt(type);
	}

	public int getBookDownloadedType(String userId, String bookId) {
		return getBookDownloadType(userId, bookId);
	}

	public String getBookDownloadedPassword(String userId, String bookId) {
		return string("SELECT password FROM BookDownloaded WHERE userId = ? AND bookId = ?", userId, bookId);
	}

	private int updateDownloaded(String userId, String bookId, ContentValues v) {
		return update(BookDBProvider.URI_BookDownloaded, v, "userId = ? AND bookId = ?", userId, bookId);
	}

	public int updateBookDownloadedPassword(String userId, String bookId, String password) {
		return updateDownloaded(userId, bookId, values("password", password));
	}

	public int UpdateBookDownloadedState(String userId, String bookId, int state) {
		if (state == STATE_DONE) {
			return completedBookDownloaded(userId, bookId);
		}
		return updateDownloaded(userId, bookId, values("downloadState", state));
	}

	public int waittingBookDownloadedState(String userId, String bookId) {
		return update(BookDBProvider.URI_BookDownloaded, values("downloadState", STATE_WAITING),
				"userId = ? AND bookId = ? AND isDownloaded = 0", userId, bookId);
	}

	public int waittingAllBookDownloadedState(String userId, String bookId) {
		return updateDownloaded(userId, bookId, values("downloadState", STATE_WAITING, "isDownloaded", 0));
	}

	public int pauseAllBookDownloadedState(String userId) {
		return update(BookDBProvider.URI_BookDownloaded, values("downloadState", STATE_PAUSED),
				"userId = ? AND isDownloaded = 0 AND (downloadState = 1 OR downloadState = 2 OR downloadState = 4)", userId);
	}

	public int completedBookDownloaded(String userId, String bookId) {
		return updateDownloaded(userId, bookId, values("downloadState", STATE_DONE, "isDownloaded", 1,
				"isBookReady", 1, "downloadProgress", 100));
	}

	public int updateBookDownloadedIsReady(String userId, String bookId) {
		return updateDownloaded(userId, bookId, values("isBookReady", 1));
	}

	public int updateBookDownloadedIsTrial(String userId, String bookId, boolean isTrial) {
		return updateDownloaded(userId, bookId, values("bookIsTrial", isTrial));
	}

	public int updateBookDownloadedIsWarning(String userId, String bookId, boolean isWarning) {
		return updateDownloaded(userId, bookId, values("isWarning", isWarning));
	}

	public int updateBookDownloadedOrientation(String userId, String bookId, String orientation) {
		return updateDownloaded(userId, bookId, values("orientation", orientation));
	}

	public int updateBookDownloadedProgress(String userId, String bookId, int progress) {
		return updateDownloaded(userId, bookId, values("downloadProgress", progress));
	}

	public int updateBookDownloadedType(String userId, String bookId, int downloadType) {
		return updateDownloaded(userId, bookId, values("downloadType", downloadType));
	}

	/** Back to not downloaded: the book stays on its custom shelf category. */
	public int restoreDownloadStatus(String userId, String bookId) {
		return updateDownloaded(userId, bookId, values("downloadState", -2, "downloadType", 0, "isDownloaded", 0,
				"isBookReady", 0, "downloadProgress", 0));
	}

	public int restoreDownloadProgress(String userId, String bookId) {
		return updateDownloaded(userId, bookId, values("downloadProgress", 0));
	}

	public int deleteBookDownloaded(String userId, String bookId) {
		return delete(BookDBProvider.URI_BookDownloaded, "userId = ? AND bookId = ?", userId, bookId);
	}

	/** Removes the user's rows of the given books: downloaded, chapters and notes. */
	public int deleteBookDbByIds(List<String> bookIds, String userId) {
		if (bookIds == null || bookIds.isEmpty()) {
			return 0;
		}
		String where = "userId = ? AND bookId IN " + in(bookIds.size());
		String[] a = args(userId, bookIds);
		int count = delete(BookDBProvider.URI_BookDownloaded, where, a);
		delete(BookDBProvider.URI_ChapterDownloaded, where, a);
		return count;
	}

	public int updateCustomCategoryId(String bookId, String userId, String customCategoryId) {
		return updateDownloaded(userId, bookId, values("customCategoryId", customCategoryId));
	}

	public int deleteBookDownloadedCustomCategoryById(String userId, String customCategoryId) {
		return update(BookDBProvider.URI_BookDownloaded, values("customCategoryId", ""),
				"userId = ? AND customCategoryId = ?", userId, customCategoryId);
	}

	public Cursor getBookIdsByCustomCategoryId(String userId, String customCategoryId) {
		return raw("SELECT bookId FROM BookDownloaded WHERE userId = ? AND customCategoryId = ?", userId, customCategoryId);
	}

	public int updateBookAccumulationRate(String userId, String bookId, double rate) {
		return updateDownloaded(userId, bookId, values("accumulationRate", rate, "isModified", 1,
				"lastModifiedTime", now()));
	}

	public int updateBookAccumulationRate(String userId, String bookId, float rate) {
		return updateBookAccumulationRate(userId, bookId, (double) rate);
	}

	public long updateBookLastReadTimeByPage(String userId, String bookId, String chapter, String pageNo, float percent,
			String isModified) {
		return updateDownloaded(userId, bookId, values("chapter", chapter, "pageNo", pageNo, "rate", percent,
				"isModified", isModified, "lastReadTime", now(), "lastModifiedTime", now()));
	}

	public long updateBookLastReadTimeByRate(String userId, String bookId, String chapter, double accumulationRate,
			String isModified) {
		return updateDownloaded(userId, bookId, values("chapter", chapter, "accumulationRate", accumulationRate,
				"isModified", isModified, "lastReadTime", now(), "lastModifiedTime", now()));
	}

	/** Recounts rate (percent of the current chapter) from accumulationRate and the chapter count. */
	public void reCountBookDownloadedRateInChapter() {
		db().execSQL("UPDATE BookDownloaded SET rate = (SELECT CASE WHEN COUNT(*) = 0 THEN BookDownloaded.rate"
				+ " ELSE (BookDownloaded.accumulationRate * COUNT(*) / 100.0 - (BookDownloaded.chapter - 1)) * 100 END"
				+ " FROM ChapterDetail WHERE ChapterDetail.bookId = BookDownloaded.bookId) WHERE accumulationRate IS NOT NULL");
	}

	/** A general book: the user's own order (type 0) of it. */
	public boolean isGeneralBook(String userId, String bookId) {
		return count("SELECT COUNT(*) FROM CloudOrderDetail WHERE userId = ? AND bookId = ? AND orderType = 0", userId, bookId) > 0;
	}

	/** Whether the user's package is available (rented); its callers pass a package id. */
	public boolean isAvailablePKG(String userId, String packageId) {
		return count("SELECT COUNT(*) FROM UserPKG WHERE userId = ? AND packageId = ? AND IFNULL(available, 1) <> 0",
				userId, packageId) > 0;
	}

	/** Rented: the book comes with a package (order type 1). */
	public boolean getBookIsRent(String userId, String bookId) {
		return count("SELECT COUNT(*) FROM CloudOrderDetail WHERE userId = ? AND bookId = ? AND orderType = 1", userId, bookId) > 0;
	}

	public boolean isBookDownloadedStreaming(String userId, String bookId) {
		return count("SELECT COUNT(*) FROM BookDownloaded WHERE userId = ? AND bookId = ? AND (downloadType & 2) = 2", userId, bookId) > 0;
	}

	/** The user's downloaded rows of the formats of a book: the books sharing its ISBN. */
	public Cursor getMultipleFormatBookList(String userId, String bookId) {
		return raw("SELECT BookDownloaded.*, BookDetail.format AS bookFormat FROM BookDetail"
				+ " LEFT JOIN BookDownloaded ON BookDownloaded.bookId = BookDetail.bookId AND BookDownloaded.userId = ?"
				+ " WHERE BookDetail.ISBNId = (SELECT ISBNId FROM BookDetail WHERE bookId = ?)", userId, bookId);
	}

	public int removeDownloadRecord(String userId, String bookId) {
		return delete(BookDBProvider.URI_DownloadHistory, "userId = ? AND bookId = ?", userId, bookId);
	}

	// ---- chapters, items and the download queue (queueState: 1 waiting, 2 downloading,
	// 0 paused, -1 error; queueType: 0 whole book, 1 streaming, 2 meta) ----

	public void insertChapterDetail(ArrayList<ChapterDetail> list) {
		ContentValues[] rows = new ContentValues[list.size()];
		for (int i = 0; i < rows.length; i++) {
			ChapterDetail d = list.get(i);
			rows[i] = values("chapterId", d.chapterId, "bookId", d.bookId, "name", d.name, "fileName", d.fileName,
					"pdfImg", d.pdfImg, "chapter", d.chapter, "showInCatalog", d.showInCatalog);
		}
		cr().bulkInsert(StreamingDownloadProvider.URI_BULK_INSERT_CHAPTER_DETAIL, rows);
	}

	public void insertChapterDownloaded(ArrayList<ChapterDownloaded> list) {
		ContentValues[] rows = new ContentValues[list.size()];
		for (int i = 0; i < rows.length; i++) {
			ChapterDownloaded d = list.get(i);
			rows[i] = values("BDId", d.BDId, "userId", d.userId, "bookId", d.bookId, "chapterId", d.chapterId,
					"chapter", d.chapter);
			// only a done chapter is marked: a row written again (the book info's structure) stays downloaded
			if (d.isDownloaded) rows[i].put("isDownloaded", 1);
		}
		cr().bulkInsert(StreamingDownloadProvider.URI_BULK_INSERT_CHAPTER_DOWNLOADED, rows);
	}

	public void insertItemDetail(ArrayList<ItemDetail> list) {
		ContentValues[] rows = new ContentValues[list.size()];
		for (int i = 0; i < rows.length; i++) {
			ItemDetail d = list.get(i);
			rows[i] = values("bookId", d.bookId, "chapterId", d.chapterId, "chapter", d.chapter, "itemId", d.itemId,
					"pageNo", d.pageNo, "rank", d.rank, "fileName", d.fileName, "urlFileName", d.urlFileName);
			// as for chapters: a page already downloaded stays so when the structure is written again
			if (d.isDownloaded) rows[i].put("isDownloaded", 1);
		}
		cr().bulkInsert(StreamingDownloadProvider.URI_BULK_INSERT_ITEM_DETAIL, rows);
	}

	public void insertDownloadQueue(ArrayList<DownLoadItem> list) {
		ContentValues[] rows = new ContentValues[list.size()];
		for (int i = 0; i < rows.length; i++) {
			DownLoadItem d = list.get(i);
			rows[i] = values("userId", d.userId, "bookId", d.bookId, "chapterId", d.chapterId, "chapter", d.chapter,
					"itemId", d.itemId, "pageNo", d.pageNo, "rank", d.rank, "fileName", d.fileName,
					"urlFileName", d.urlFileName, "queueState", d.queueState, "queueType", d.queueType,
					"notes", d.notes, "logType", d.shelftype, "isDownloadAll", d.isDownloadAll,
					"LastModifiedTime", System.currentTimeMillis());
		}
		cr().bulkInsert(StreamingDownloadProvider.URI_BULK_INSERT_DOWNLOAD_QUEUE_ITEM, rows);
	}

	/** The next queue item to download for the user, the given book's pages first. */
	public Cursor getDownloadQueueItem(String userId, String bookId, String chapter, String itemId) {
		return cr().query(StreamingDownloadProvider.URI_GET_DOWNLOAD_ITEM, null, null,
				new String[]{userId, bookId, chapter, itemId}, null);
	}

	public int deleteDownloadQueue(String bookId) {
		return delete(BookDBProvider.URI_DownloadQueue, "bookId = ?", bookId);
	}

	public int deleteDownloadItemByBookId(String bookId) {
		return deleteDownloadQueue(bookId);
	}

	public int deleteDownloadQueueByStreaming(String bookId) {
		return delete(BookDBProvider.URI_DownloadQueue, "bookId = ? AND queueType = 1", bookId);
	}

	public int deleteDownloadItemByChapter(String bookId, int chapter) {
		return delete(BookDBProvider.URI_DownloadQueue, "bookId = ? AND chapter = ?", bookId, String.valueOf(chapter));
	}

	public int deleteDownloadItemById(int id) {
		return delete(BookDBProvider.URI_DownloadQueue, "_id = ?", String.valueOf(id));
	}

	public int updateDownloadQueueItemState(String bookId, int state) {
		return update(BookDBProvider.URI_DownloadQueue, values("queueState", state), "bookId = ?", bookId);
	}

	public int updateDownloadQueueItemState(String bookId, String chapterId, String itemId, int state) {
		return update(BookDBProvider.URI_DownloadQueue, values("queueState", state, "LastModifiedTime", System.currentTimeMillis()),
				"bookId = ? AND chapterId = ? AND itemId = ?", bookId, chapterId, itemId);
	}

	public int updateAllDownloadQueueItemWaitting(String bookId) {
		return update(BookDBProvider.URI_DownloadQueue, values("queueState", 1), "bookId = ? AND queueType <> 1", bookId);
	}

	public int updateAllDownloadQueueItemWaittingByStreaming(String bookId) {
		return update(BookDBProvider.URI_DownloadQueue, values("queueState", 1), "bookId = ? AND queueType = 1", bookId);
	}

	public int pauseDownloadQueueItemState(String bookId) {
		return update(BookDBProvider.URI_DownloadQueue, values("queueState", 0), "bookId = ? AND queueType <> 1", bookId);
	}

	public int pauseDownloadQueueItemState(String bookId, String itemId) {
		return update(BookDBProvider.URI_DownloadQueue, values("queueState", 0), "bookId = ? AND itemId = ?", bookId, itemId);
	}

	public int pauseAllDownloadQueueItemState() {
		return update(BookDBProvider.URI_DownloadQueue, values("queueState", 0), "queueState = 1 OR queueState = 2");
	}

	public int pauseAllStreamingTask() {
		return update(BookDBProvider.URI_DownloadQueue, values("queueState", 0), "queueType = 1");
	}

	public int updateDownloadQueueAllItemType(int queueType) {
		return update(BookDBProvider.URI_DownloadQueue, values("queueType", queueType), "queueType = 1");
	}

	public int updateDownloadQueueItemType(String bookId, int queueType) {
		return update(BookDBProvider.URI_DownloadQueue, values("queueType", queueType), "bookId = ? AND queueType <> 2", bookId);
	}

	public int updateDownloadQueueItemTypeByStreaming(String bookId, int queueType) {
		return update(BookDBProvider.URI_DownloadQueue, values("queueType", queueType), "bookId = ? AND queueType = 0", bookId);
	}

	/** totalNum and downloadNum: the book's items and those already downloaded. */
	public Cursor getBookDownloadProgress(String bookId) {
		return raw("SELECT COUNT(*) AS totalNum, SUM(CASE WHEN isDownloaded = 1 THEN 1 ELSE 0 END) AS downloadNum"
				+ " FROM ItemDetail WHERE bookId = ?", bookId);
	}

	public boolean allItemDetailIsDownloaded(String chapterId) {
		return count("SELECT COUNT(*) FROM ItemDetail WHERE chapterId = ? AND (isDownloaded IS NULL OR isDownloaded = 0)", chapterId) == 0;
	}

	public boolean allChapterIsDownloaded(String userId, String bookId) {
		return count("SELECT COUNT(*) FROM ChapterDownloaded WHERE userId = ? AND bookId = ?"
				+ " AND (isDownloaded IS NULL OR isDownloaded = 0)", userId, bookId) == 0;
	}

	public void completedAllBookItemIsDownloaded(String userId, String bookId) {
		update(BookDBProvider.URI_ItemDetail, values("isDownloaded", 1, "progress", 100), "bookId = ?", bookId);
		update(BookDBProvider.URI_ChapterDownloaded, values("isDownloaded", 1), "userId = ? AND bookId = ?", userId, bookId);
		completedBookDownloaded(userId, bookId);
	}

	public int updateItemDetailIsDownloaded(String itemId, boolean isDownloaded, int progress) {
		return update(BookDBProvider.URI_ItemDetail, values("isDownloaded", isDownloaded, "progress", progress), "itemId = ?", itemId);
	}

	public int updateItemDetailIsDownloadedByChapter(String bookId, int chapter, boolean isDownloaded, int progress) {
		return update(BookDBProvider.URI_ItemDetail, values("isDownloaded", isDownloaded, "progress", progress),
				"bookId = ? AND chapter = ?", bookId, String.valueOf(chapter));
	}

	public int updateItemDetailProgress(String itemId, int progress) {
		return update(BookDBProvider.URI_ItemDetail, values("progress", progress), "itemId = ?", itemId);
	}

	public int restoreBookAllItemDetail(String bookId) {
		return update(BookDBProvider.URI_ItemDetail, values("isDownloaded", 0, "progress", 0), "bookId = ?", bookId);
	}

	public boolean isItemDownloaded(String chapterId, String itemId) {
		return count("SELECT COUNT(*) FROM ItemDetail WHERE chapterId = ? AND itemId = ? AND isDownloaded = 1", chapterId, itemId) > 0;
	}

	public boolean isPageDownloaded(String bookId, int pageNo) {
		return count("SELECT COUNT(*) FROM ItemDetail WHERE bookId = ? AND pageNo = ? AND isDownloaded = 1",
				bookId, String.valueOf(pageNo)) > 0;
	}

	public boolean isChapterDownloaded(String userId, String bookId, int chapter) {
		return count("SELECT COUNT(*) FROM ChapterDownloaded WHERE userId = ? AND bookId = ? AND chapter = ? AND isDownloaded = 1",
				userId, bookId, String.valueOf(chapter)) > 0;
	}

	public int updateChapterIsDownloaded(String userId, String bookId, String chapterId, boolean isDownloaded) {
		return update(BookDBProvider.URI_ChapterDownloaded, values("isDownloaded", isDownloaded),
				"userId = ? AND bookId = ? AND chapterId = ?", userId, bookId, chapterId);
	}

	public int removeChapterIsDownloaded(String userId, String bookId, int chapter) {
		return update(BookDBProvider.URI_ChapterDownloaded, values("isDownloaded", 0),
				"userId = ? AND bookId = ? AND chapter = ?", userId, bookId, String.valueOf(chapter));
	}

	public int deleteChapterDownloaded(String userId, String bookId) {
		return delete(BookDBProvider.URI_ChapterDownloaded, "userId = ? AND bookId = ?", userId, bookId);
	}

	public int deleteBookAllChpaterDetail(String bookId) {
		return delete(BookDBProvider.URI_ChapterDetail, "bookId = ?", bookId);
	}

	public int deleteBookAllItemDetail(String bookId) {
		return delete(BookDBProvider.URI_ItemDetail, "bookId = ?", bookId);
	}

	public int updateChapterDownloadedRecommendId(String userId, String recommendId, String chapterId) {
		return update(BookDBProvider.URI_ChapterDownloaded, values("recommendId", recommendId),
				"userId = ? AND chapterId = ?", userId, chapterId);
	}

	public int clearChapterDownloadedRecommendId(String userId, String chapterId) {
		return update(BookDBProvider.URI_ChapterDownloaded, values("recommendId", null),
				"userId = ? AND chapterId = ?", userId, chapterId);
	}

	public Cursor getChapterDetail(String bookId) {
		return queryOrdered(BookDBProvider.URI_ChapterDetail, "chapter ASC", "bookId = ?", bookId);
	}

	public Cursor getBookPageDetail(String chapterId) {
		return queryOrdered(BookDBProvider.URI_ItemDetail, "pageNo ASC", "chapterId = ?", chapterId);
	}

	/** The callers (BookLogic's, SyncDataLogic) pass the user and then the book. */
	public boolean isHaveBookStructure(String userId, String bookId) {
		return count("SELECT COUNT(*) FROM ChapterDetail WHERE bookId = ?", bookId) > 0
				&& count("SELECT COUNT(*) FROM ItemDetail WHERE bookId = ?", bookId) > 0;
	}

	/** The chapter that holds a page (1-based, as the readers pass it); 0 when the page is unknown. */
	public int getBookPageInChapter(String bookId, int pageNo) {
		return count("SELECT chapter FROM ItemDetail WHERE bookId = ? AND pageNo = ?", bookId, String.valueOf(pageNo));
	}

	/** The page's position within its chapter, counted from 1; 0 when the page is unknown. */
	public int getPageInChapterByBookId(String bookId, int page) {
		Cursor c = cr().query(StreamingDownloadProvider.URI_GetPageInChapterByBookId, null, null,
				new String[]{bookId, String.valueOf(page)}, null);
		if (c == null) {
			return 0;
		}
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public String getPercentInChapterByBookId(String bookId, double percentOfBook) {
		Cursor c = cr().query(StreamingDownloadProvider.URI_GetPercentInchapter, null, null,
				new String[]{bookId, String.valueOf(percentOfBook)}, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static final String ITEM_COLUMNS = "ItemDetail._id AS _id, ItemDetail.bookId AS bookId,"
			+ " ItemDetail.chapterId AS chapterId, ItemDetail.chapter AS chapter, ItemDetail.itemId AS itemId,"
			+ " ItemDetail.fileName AS fileName, ItemDetail.urlFileName AS urlFileName, ItemDetail.pageNo AS pageNo,"
			+ " ItemDetail.rank AS rank, ItemDetail.isDownloaded AS isDownloaded, (SELECT name FROM ChapterDetail"
			+ " WHERE ChapterDetail.bookId = ItemDetail.bookId AND ChapterDetail.chapter = ItemDetail.chapter) AS chaptername";
	private static final String NOT_MASKED = " AND ItemDetail.chapter NOT IN (SELECT chapter FROM BookMask WHERE bookId = ItemDetail.bookId)";

	public Cursor getBookAllItemNoMask(String bookId) {
		return cr().query(StreamingDownloadProvider.URI_GET_BOOK_ALL_QUEUE_ITEM, null, null, new String[]{bookId}, null);
	}

	public Cursor getChapterAllItemNoMask(String bookId, int chapter) {
		return cr().query(StreamingDownloadProvider.URI_GET_CHAPTER_ALL_QUEUE_ITEM, null, null,
				new String[]{bookId, String.valueOf(chapter)}, null);
	}

	public Cursor getBookAllNotYetDownloadItemNoMask(String userId, String bookId) {
		return cr().query(StreamingDownloadProvider.URI_GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM, null, null,
				new String[]{userId, bookId}, null);
	}

	public Cursor getChapterAllNotYetDownloadItemNoMask(String userId, String bookId, int chapter) {
		return cr().query(StreamingDownloadProvider.URI_GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM, null, null,
				new String[]{userId, bookId, String.valueOf(chapter)}, null);
	}

	/** The book's items outside masked chapters, in page order (descending when asc is false). */
	public Cursor getBookAllItemByMask(String bookId, boolean asc) {
		return raw("SELECT " + ITEM_COLUMNS + " FROM ItemDetail WHERE ItemDetail.bookId = ?" + NOT_MASKED
				+ " ORDER BY ItemDetail.pageNo " + (asc ? "ASC" : "DESC"), bookId);
	}

	public Cursor getChapterAllItemByMask(String bookId, int chapter) {
		return raw("SELECT " + ITEM_COLUMNS + " FROM ItemDetail WHERE ItemDetail.bookId = ? AND ItemDetail.chapter = ?"
				+ NOT_MASKED + " ORDER BY ItemDetail.pageNo ASC", bookId, String.valueOf(chapter));
	}

	public Cursor getBookChapterDownloadInfoByMask(String bookId, String bookFilePath, boolean asc) {
		return cr().query(BookMutliCmdProvider.URI_GetBookChapterDownloadInfoByMask, null, null,
				new String[]{SystemManager.getInstance().getCurrentUser(), bookId, null,
						"ORDER BY chapter " + (asc ? "ASC" : "DESC")}, null);
	}

	public Cursor getBookLimit(String bookId) {
		return queryOrdered(BookDBProvider.URI_BookLimit, "chapter ASC", "bookId = ?", bookId);
	}

	public Cursor getBookLimitationCanReadListByChapter(String bookId) {
		return raw("SELECT DISTINCT chapter FROM BookLimitation WHERE bookId = ? ORDER BY chapter", bookId);
	}

	public Cursor getBookLimitationCanReadListByPage(String bookId) {
		return raw("SELECT DISTINCT page FROM BookLimitation WHERE bookId = ? ORDER BY page", bookId);
	}

	public Cursor getBookMaskListNotReadListByChapter(String bookId) {
		return raw("SELECT DISTINCT chapter FROM BookMask WHERE bookId = ? ORDER BY chapter", bookId);
	}

	// ---- notes: bookmarks, memos, draw lines, paints and cuts ----

	private static final String MARK_WHERE = "userId = ? AND bookId = ?";

	private static String[] percentRange(String bookId, String userId, String chapter, String from, String to) {
		return new String[]{userId, bookId, chapter, from, to};
	}

	private static final String PERCENT_RANGE = "userId = ? AND bookId = ? AND chapter = ?"
			+ " AND CAST(percent AS REAL) >= CAST(? AS REAL) AND CAST(percent AS REAL) < CAST(? AS REAL)";
	private static final String PERCENT_IN_CHAPTER_RANGE = "userId = ? AND bookId = ? AND chapter = ?"
			+ " AND CAST(percentInChapter AS REAL) >= CAST(? AS REAL) AND CAST(percentInChapter AS REAL) < CAST(? AS REAL)";

	public long insertBookMark(BookMark mark) {
		return insert(BookDBProvider.URI_BookMark, values("BDId", mark.getBDId(), "userId", mark.userId,
				"bookId", mark.bookId, "chapter", mark.chapter, "pageNo", mark.pageNo, "pageInChapter", mark.pageInChapter,
				"percent", mark.percent, "percentInChapter", mark.percentInChapter, "fileName", mark.fileName,
				"name", mark.name, "lastModifiedTime", mark.lastModifiedTime, "syncId", mark.syncId));
	}

	public Cursor getBookMark(String userId, String bookId) {
		return queryOrdered(BookDBProvider.URI_BookMark, "chapter ASC, pageNo ASC", MARK_WHERE, userId, bookId);
	}

	public Cursor getBookMarkByChapter(String userId, String bookId, String chapter) {
		return queryOrdered(BookDBProvider.URI_BookMark, "pageNo ASC", MARK_WHERE + " AND chapter = ?", userId, bookId, chapter);
	}

	public Cursor getBookMarkByChapterPage(String bookId, String userId, String chapter, String pageNo) {
		return query(BookDBProvider.URI_BookMark, MARK_WHERE + " AND chapter = ? AND pageNo = ?", userId, bookId, chapter, pageNo);
	}

	public Cursor getBookMarkByChapterPercent(String bookId, String userId, String chapter, String from, String to) {
		return query(BookDBProvider.URI_BookMark, PERCENT_IN_CHAPTER_RANGE, percentRange(bookId, userId, chapter, from, to));
	}

	public Cursor getBookMarkByPercent(String bookId, String userId, String chapter, String from, String to) {
		return query(BookDBProvider.URI_BookMark, PERCENT_RANGE, percentRange(bookId, userId, chapter, from, to));
	}

	public Cursor getBookMarkById(String id, String userId) {
		return query(BookDBProvider.URI_BookMark, "_id = ? AND userId = ?", id, userId);
	}

	public Cursor getBookMarkByIndex(String id) {
		return query(BookDBProvider.URI_BookMark, "_id = ?", id);
	}

	public Cursor getBookMarkByPage(String bookId, String userId, String pageNo) {
		return query(BookDBProvider.URI_BookMark, MARK_WHERE + " AND pageNo = ?", userId, bookId, pageNo);
	}

	public int deleteBookMark(String userId, String bookId) {
		return delete(BookDBProvider.URI_BookMark, MARK_WHERE, userId, bookId);
	}

	public long deleteBookMark(String bookId, String userId, String chapter, String pageNo) {
		return delete(BookDBProvider.URI_BookMark, MARK_WHERE + " AND chapter = ? AND pageNo = ?", userId, bookId, chapter, pageNo);
	}

	public long deleteBookMarkById(String id, String userId) {
		return delete(BookDBProvider.URI_BookMark, "_id = ? AND userId = ?", id, userId);
	}

	public int deleteBookMarkByIndex(String id) {
		return delete(BookDBProvider.URI_BookMark, "_id = ?", id);
	}

	public long deleteBookMarkByPercent(String bookId, String userId, String chapter, String percent) {
		return delete(BookDBProvider.URI_BookMark, MARK_WHERE + " AND chapter = ? AND percent = ?", userId, bookId, chapter, percent);
	}

	public long deleteBookMarkByPercentRange(String bookId, String userId, String chapter, String from, String to) {
		return delete(BookDBProvider.URI_BookMark, PERCENT_RANGE, percentRange(bookId, userId, chapter, from, to));
	}

	public long deleteBookMarkByPercentInChapterRange(String bookId, String userId, String chapter, String from, String to) {
		return delete(BookDBProvider.URI_BookMark, PERCENT_IN_CHAPTER_RANGE, percentRange(bookId, userId, chapter, from, to));
	}

	/** percentInChapter from percent (of the whole book) and the book's chapter count. */
	private void reCountPercentInChapter(String table) {
		db().execSQL("UPDATE " + table + " SET percentInChapter = (SELECT CASE WHEN COUNT(*) = 0 THEN " + table + ".percentInChapter"
				+ " ELSE (" + table + ".percent * COUNT(*) / 100.0 - (" + table + ".chapter - 1)) * 100 END"
				+ " FROM ChapterDetail WHERE ChapterDetail.bookId = " + table + ".bookId) WHERE percent IS NOT NULL");
	}

	public void reCountBookMarkPercentInChapter() {
		reCountPercentInChapter("BookMark");
	}

	public void reCountBookDrawLinePercentInChapter() {
		reCountPercentInChapter("BookDrawLine");
	}

	public long insertBookMemo(BookMemo memo) {
		long id = insert(BookDBProvider.URI_BookMemo, values("BDId", memo.getBDId(), "userId", memo.userId,
				"bookId", memo.bookId, "chapter", memo.chapter, "pageNo", memo.pageNo, "maskColor", memo.maskColor,
				"left", memo.left, "top", memo.top, "right", memo.right, "bottom", memo.bottom, "scale", memo.scale,
				"percent", memo.percent, "percentInChapter", memo.percentInChapter, "note", memo.note,
				"contents", memo.contents, "pos", memo.pos,
				"fileName", memo.fileName, "lastModifiedTime", memo.lastModifiedTime, "syncId", memo.syncId));
		memo._id = id;
		return id;
	}

	public Cursor getBookMemo(String userId, String bookId) {
		return queryOrdered(BookDBProvider.URI_BookMemo, "chapter ASC, pageNo ASC", MARK_WHERE, userId, bookId);
	}

	public Cursor getBookMemoByChapter(String userId, String bookId, String chapter) {
		return queryOrdered(BookDBProvider.URI_BookMemo, "pageNo ASC", MARK_WHERE + " AND chapter = ?", userId, bookId, chapter);
	}

	public Cursor getBookMemoByChapterPage(String bookId, String userId, String chapter, String pageNo) {
		return query(BookDBProvider.URI_BookMemo, MARK_WHERE + " AND chapter = ? AND pageNo = ?", userId, bookId, chapter, pageNo);
	}

	public Cursor getBookMemoById(String id) {
		return query(BookDBProvider.URI_BookMemo, "_id = ?", id);
	}

	public Cursor getBookMemoByPercent(String bookId, String userId, String chapter, String from, String to) {
		return query(BookDBProvider.URI_BookMemo, PERCENT_RANGE, percentRange(bookId, userId, chapter, from, to));
	}

	public int deleteBookMemo(String userId, String bookId) {
		return delete(BookDBProvider.URI_BookMemo, MARK_WHERE, userId, bookId);
	}

	public long deleteBookMemo(String bookId, String userId, String chapter, String pageNo) {
		return delete(BookDBProvider.URI_BookMemo, MARK_WHERE + " AND chapter = ? AND pageNo = ?", userId, bookId, chapter, pageNo);
	}

	public int deleteBookMemoByIndex(String id) {
		return delete(BookDBProvider.URI_BookMemo, "_id = ?", id);
	}

	public long deleteBookMemoByPercent(String bookId, String userId, String chapter, String percent) {
		return delete(BookDBProvider.URI_BookMemo, MARK_WHERE + " AND chapter = ? AND percent = ?", userId, bookId, chapter, percent);
	}

	public long deleteBookMemoByPercentRange(String bookId, String userId, String chapter, String from, String to) {
		return delete(BookDBProvider.URI_BookMemo, PERCENT_RANGE, percentRange(bookId, userId, chapter, from, to));
	}

	public int updateMemoNoteByIndex(String note, String id) {
		return update(BookDBProvider.URI_BookMemo, values("note", note, "isModified", 1, "lastModifiedTime", now()), "_id = ?", id);
	}

	private static ContentValues drawLineValues(BookDrawLine line) {
		return values("BDId", line.getBDId(), "userId", line.userId, "bookId", line.bookId, "chapter", line.chapter,
				"pageNo", line.pageNo, "color", line.color, "content", line.content, "note", line.note,
				"startOffset", line.startOffset, "endOffset", line.endOffset, "percent", line.percent,
				"percentInChapter", line.percentInChapter, "fileName", line.fileName,
				"lastModifiedTime", line.lastModifiedTime, "syncId", line.syncId, "articleId", line.articleId,
				"type", line.type, "isModified", line.isModified);
	}

	public long insertBookDrawLine(BookDrawLine line) {
		long id = insert(BookDBProvider.URI_BookDrawLine, drawLineValues(line));
		line._id = id;
		return id;
	}

	public Cursor getBookDrawLine(String userId, String bookId) {
		return queryOrdered(BookDBProvider.URI_BookDrawLine, "chapter ASC, CAST(startOffset AS INTEGER) ASC", MARK_WHERE, userId, bookId);
	}

	public Cursor getBookDrawLineByChapter(String userId, String bookId, String chapter) {
		return queryOrdered(BookDBProvider.URI_BookDrawLine, "CAST(startOffset AS INTEGER) ASC", MARK_WHERE + " AND chapter = ?",
				userId, bookId, chapter);
	}

	public Cursor getBookDrawLineById(String id) {
		return query(BookDBProvider.URI_BookDrawLine, "_id = ?", id);
	}

	public Cursor getBookDrawLineByObj(String userId, String bookId, String chapter, String startOffset, String endOffset) {
		return query(BookDBProvider.URI_BookDrawLine, MARK_WHERE + " AND chapter = ? AND startOffset = ? AND endOffset = ?",
				userId, bookId, chapter, startOffset, endOffset);
	}

	public Cursor getBookDrawLineByPage(String userId, String bookId, String pageNo) {
		return query(BookDBProvider.URI_BookDrawLine, MARK_WHERE + " AND pageNo = ?", userId, bookId, pageNo);
	}

	public Cursor getBookDrawLineByPercent(String bookId, String userId, String chapter, String from, String to) {
		return query(BookDBProvider.URI_BookDrawLine, PERCENT_RANGE, percentRange(bookId, userId, chapter, from, to));
	}

	public long deleteBookDrawLine(BookDrawLine line) {
		return delete(BookDBProvider.URI_BookDrawLine, MARK_WHERE + " AND chapter = ? AND startOffset = ? AND endOffset = ?",
				line.userId, line.bookId, String.valueOf(line.chapter), String.valueOf(line.startOffset), String.valueOf(line.endOffset));
	}

	public int deleteBookDrawLine(String userId, String bookId) {
		return delete(BookDBProvider.URI_BookDrawLine, MARK_WHERE, userId, bookId);
	}

	public int deleteBookDrawLineByIndex(String id) {
		return delete(BookDBProvider.URI_BookDrawLine, "_id = ?", id);
	}

	public int updateDrawLineNoteByIndex(String note, String id) {
		return update(BookDBProvider.URI_BookDrawLine, values("note", note, "isModified", 1, "lastModifiedTime", now()), "_id = ?", id);
	}

	public int updateDrawLineNoteByObj(BookDrawLine line) {
		return update(BookDBProvider.URI_BookDrawLine, values("note", line.note, "color", line.color, "isModified", 1,
				"lastModifiedTime", line.lastModifiedTime), MARK_WHERE + " AND chapter = ? AND startOffset = ? AND endOffset = ?",
				line.userId, line.bookId, String.valueOf(line.chapter), String.valueOf(line.startOffset), String.valueOf(line.endOffset));
	}

	// Draw lines in articles are keyed by articleId and type (the article type) instead of a book.

	public int insertOrUpdateArticleDrawLine(String userId, String articleId, int articleType, BookDrawLine line) {
		line.userId = userId;
		line.articleId = articleId;
		line.type = articleType;
		ContentValues v = drawLineValues(line);
		String where = "userId = ? AND articleId = ? AND type = ? AND chapter = ? AND startOffset = ? AND endOffset = ?";
		String[] a = {userId, articleId, String.valueOf(articleType), String.valueOf(line.chapter),
				String.valueOf(line.startOffset), String.valueOf(line.endOffset)};
		if (update(BookDBProvider.URI_BookDrawLine, v, where, a) > 0) {
			Cursor c = query(BookDBProvider.URI_BookDrawLine, where, a);
			try {
				line._id = c.moveToFirst() ? c.getLong(c.getColumnIndexOrThrow("_id")) : line._id;
			} finally {
				c.close();
			}
			return (int) line._id;
		}
		return (int) insertBookDrawLine(line);
	}

	private static final String OFFSET_OVERLAP = MARK_WHERE + " AND chapter = ?"
			+ " AND CAST(startOffset AS INTEGER) <= ? AND CAST(endOffset AS INTEGER) >= ?";

	/** The chapter's draw lines that overlap the offsets from start to end. */
	public Cursor getBookDrawLineByRange(String userId, String bookId, int chapter, int start, int end) {
		return query(BookDBProvider.URI_BookDrawLine, OFFSET_OVERLAP, userId, bookId, String.valueOf(chapter),
				String.valueOf(end), String.valueOf(start));
	}

	public int deleteBookDrawLineByRange(String userId, String bookId, int chapter, int start, int end) {
		return delete(BookDBProvider.URI_BookDrawLine, OFFSET_OVERLAP, userId, bookId, String.valueOf(chapter),
				String.valueOf(end), String.valueOf(start));
	}

	public Cursor getBookDrawLineByObjRange(String userId, String bookId, String chapter, String start, String end) {
		return query(BookDBProvider.URI_BookDrawLine, OFFSET_OVERLAP, userId, bookId, chapter, end, start);
	}

	public long insertBookDrawLineAndGetDbId(BookDrawLine line) {
		return insertBookDrawLine(line);
	}

	public int updateArticleDrawLineNote(String id, String note) {
		return updateDrawLineNoteByIndex(note, id);
	}

	public int deleteArticleDrawLine(String userId, String articleId, BookDrawLine line) {
		return delete(BookDBProvider.URI_BookDrawLine, "userId = ? AND articleId = ? AND _id = ?", userId, articleId,
				String.valueOf(line._id));
	}

	public boolean isBookDrawLineExist(String userId, String articleId, int articleType) {
		return count("SELECT COUNT(*) FROM BookDrawLine WHERE userId = ? AND articleId = ? AND type = ?", userId, articleId,
				String.valueOf(articleType)) > 0;
	}

	private static ContentValues paintValues(BookPaint paint) {
		return values("BDId", paint.getBDId(), "userId", paint.userId, "bookId", paint.bookId, "chapter", paint.chapter,
				"pageNo", paint.pageNo, "note", paint.note, "pathData", paint.pathData, "stroke", paint.stroke,
				"strokeWidth", paint.strokeWidth, "seqId", paint.SeqId, "fileName", paint.fileName,
				"lastModifiedTime", paint.lastModifiedTime, "syncId", paint.syncId, "isModified", paint.isModified);
	}

	public long insertPaintPath(BookPaint paint) {
		long id = insert(BookDBProvider.URI_BookPaint, paintValues(paint));
		paint._id = id;
		return id;
	}

	public long insertPaintPath(List<BookPaint> paints) {
		ContentValues[] rows = new ContentValues[paints.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = paintValues(paints.get(i));
		}
		return cr().bulkInsert(BookDBProvider.URI_BookPaint, rows);
	}

	public Cursor getBookPaint(String userId, String bookId) {
		return queryOrdered(BookDBProvider.URI_BookPaint, "pageNo ASC, seqId ASC", MARK_WHERE, userId, bookId);
	}

	public Cursor getBookPaintByChapter(String userId, String chapter) {
		return queryOrdered(BookDBProvider.URI_BookPaint, "pageNo ASC, seqId ASC", "userId = ? AND chapter = ?", userId, chapter);
	}

	private static final String PAINT_PAGE = "bookId = ? AND userId = ? AND pageNo = ?";

	public Cursor getPaintNote(String bookId, String userId, String pageNo) {
		return raw("SELECT * FROM BookPaint WHERE " + PAINT_PAGE + " AND note IS NOT NULL AND note <> ''", bookId, userId, pageNo);
	}

	public Cursor getPaintPath(String bookId, String userId, String pageNo) {
		return queryOrdered(BookDBProvider.URI_BookPaint, "seqId ASC", PAINT_PAGE, bookId, userId, pageNo);
	}

	public Cursor getPaintPathLastSeqId(String bookId, String userId, String pageNo) {
		return raw("SELECT fileName, seqId FROM BookPaint WHERE " + PAINT_PAGE + " ORDER BY CAST(seqId AS INTEGER) DESC LIMIT 1", bookId, userId, pageNo);
	}

	public int deleteBookPaint(String userId, String bookId) {
		return delete(BookDBProvider.URI_BookPaint, MARK_WHERE, userId, bookId);
	}

	public int deleteBookPaintByBookId(String userId, String bookId, int id) {
		return delete(BookDBProvider.URI_BookPaint, MARK_WHERE + " AND _id = ?", userId, bookId, String.valueOf(id));
	}

	public int deleteBookPaintByPage(String bookId, String userId, String pageNo) {
		return delete(BookDBProvider.URI_BookPaint, PAINT_PAGE, bookId, userId, pageNo);
	}

	public int deletePaintPath(String bookId, String userId, String pageNo) {
		return deleteBookPaintByPage(bookId, userId, pageNo);
	}

	public int updatePaintNoteByIndex(String note, String id) {
		return update(BookDBProvider.URI_BookPaint, values("note", note, "isModified", 1, "lastModifiedTime", now()), "_id = ?", id);
	}

	public Cursor getBookCut(String userId, String bookId) {
		return queryOrdered(BookDBProvider.URI_BookCut, "pageNo ASC", MARK_WHERE, userId, bookId);
	}

	public int deleteBookCut(String userId, String bookId) {
		return delete(BookDBProvider.URI_BookCut, MARK_WHERE, userId, bookId);
	}

	public int deleteBookCutByIndex(String id) {
		return delete(BookDBProvider.URI_BookCut, "_id = ?", id);
	}

	public int updateCutNoteByIndex(String note, String id) {
		return update(BookDBProvider.URI_BookCut, values("note", note, "lastModifiedTime", now()), "_id = ?", id);
	}

	public long insertSyncDeleteNote(SyncDeleteNote note) {
		return insert(BookDBProvider.URI_SyncDeletedNote, values("userId", note.userId, "type", note.type, "syncId", note.syncId));
	}

	// ---- settings and preferences ----

	public Cursor getBookSetting(String userId) {
		return query(BookDBProvider.URI_BookSetting, "userId = ?", userId);
	}

	public Cursor getSetting(String userId) {
		return getBookSetting(userId);
	}

	private static ContentValues settingValues(BookSetting s) {
		return values("userId", s.getUserId(), "backgroundColor", s.backgroundColor, "fontColor", s.fontColor,
				"fontSize", s.fontSize, "linkColor", s.linkColor, "operation", s.operation, "isVertical", s.isVertical,
				"isBLVertical", s.isBLVertical, "keeppdfscale", s.keeppdfscale, "fontLevel", s.fontLevel,
				"blFontLevel", s.blFontLevel, "lineHeight", s.lineHeight, "margin", s.margin,
				"bookkeeplimit", s.bookkeeplimit, "epubFlipEffect", s.epubFlipEffect, "comicFlipEffect", s.comicFlipEffect);
	}

	public int insertBookSetting(BookSetting setting) {
		return (int) insert(BookDBProvider.URI_BookSetting, settingValues(setting));
	}

	public int updateBookSetting(BookSetting setting) {
		return update(BookDBProvider.URI_BookSetting, settingValues(setting), "userId = ? AND type IS NULL", setting.getUserId());
	}

	/** An article's reader setting: the BookSetting row of type 1 (or the given type) for the article. */
	public Cursor getArticleSetting(String articleId) {
		return query(BookDBProvider.URI_BookSetting, "userId = ? AND type IS NOT NULL", articleId);
	}

	public int insertOrUpdateArticleSetting(String articleId, BookSetting setting, int type) {
		ContentValues v = settingValues(setting);
		v.put("userId", articleId);
		v.put("type", type);
		int n = update(BookDBProvider.URI_BookSetting, v, "userId = ? AND type IS NOT NULL", articleId);
		return n > 0 ? n : (int) insert(BookDBProvider.URI_BookSetting, v);
	}

	public Cursor getCPBookSetting(String userId) {
		return query(BookDBProvider.URI_CPBookSetting, "userId = ?", userId);
	}

	private static ContentValues cpSettingValues(CPBookSetting s) {
		return values("userId", s.getUserId(), "backgroundColor", s.getBackgroundColor(), "isVertical", s.isVertical);
	}

	public long insertCPBookSetting(CPBookSetting setting) {
		return insert(BookDBProvider.URI_CPBookSetting, cpSettingValues(setting));
	}

	public int updateCPBookSetting(CPBookSetting setting) {
		return update(BookDBProvider.URI_CPBookSetting, cpSettingValues(setting), "userId = ?", setting.getUserId());
	}

	/** Preferences live in the User table, one row per user and name. */
	public Preference getPreference(String userId, String name) {
		Cursor c = query(BookDBProvider.URI_User, "userId = ? AND name = ?", userId, name);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			Preference p = new Preference();
			p.userId = userId;
			p.name = name;
			p.data_1 = c.getString(c.getColumnIndexOrThrow("data_1"));
			p.data_2 = c.getString(c.getColumnIndexOrThrow("data_2"));
			p.data_3 = c.getString(c.getColumnIndexOrThrow("data_3"));
			p.data_4 = c.getString(c.getColumnIndexOrThrow("data_4"));
			p.data_5 = c.getString(c.getColumnIndexOrThrow("data_5"));
			return p;
		} finally {
			c.close();
		}
	}

	public void updatePreference(ArrayList<Preference> preferences) {
		for (Preference p : preferences) {
			ContentValues v = values("userId", p.userId, "name", p.name, "data_1", p.data_1, "data_2", p.data_2,
					"data_3", p.data_3, "data_4", p.data_4, "data_5", p.data_5);
			if (update(BookDBProvider.URI_User, v, "userId = ? AND name = ?", p.userId, p.name) < 1) {
				insert(BookDBProvider.URI_User, v);
			}
		}
	}

	public int setReaderScaleRatioLock(String userId, String bookId, float scaleRatio, float offsetX, float offsetY) {
		return updateDownloaded(userId, bookId, values("scaleRatio", scaleRatio, "offsetX", offsetX, "offsetY", offsetY));
	}

	public int closeReaderScaleRatioLock(String userId, String bookId) {
		return updateDownloaded(userId, bookId, values("scaleRatio", null, "offsetX", null, "offsetY", null));
	}

	// ---- shelf categories, packages and orders ----

	public long insertCustomCategory(CustomCategories category) {
		return insert(BookDBProvider.URI_CustomCategories, values("userId", category.userId,
				"customCategoryId", category.customCategoryId, "name", category.name, "rank", category.rank,
				"lastModifiedTime", category.lastModifiedTime));
	}

	/** Other categories of the user with this name. */
	public int checkCustomCategoryName(String userId, String name, String customCategoryId) {
		return count("SELECT COUNT(*) FROM CustomCategories WHERE userId = ? AND name = ? AND customCategoryId <> ?",
				userId, name, customCategoryId == null ? "" : customCategoryId);
	}

	public int updateCustomCategoryName(String userId, String customCategoryId, String name) {
		return update(BookDBProvider.URI_CustomCategories, values("name", name, "lastModifiedTime", now()),
				"userId = ? AND customCategoryId = ?", userId, customCategoryId);
	}

	public int deleteCustomCategoryById(String userId, String customCategoryId) {
		return delete(BookDBProvider.URI_CustomCategories, "userId = ? AND customCategoryId = ?", userId, customCategoryId);
	}

	public Cursor getCategories(String userId) {
		return queryOrdered(BookDBProvider.URI_CustomCategories, "CAST(rank AS INTEGER) ASC", "userId = ?", userId);
	}

	public Set<String> getCustomCategoriesSetByPackage(String userId, String packageId) {
		Set<String> set = new HashSet<String>();
		Cursor c = raw("SELECT customCategoryId FROM CustomCategories WHERE userId = ? AND IFNULL(packageId, '-1') = ?",
				userId, packageId);
		try {
			while (c.moveToNext()) {
				set.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return set;
	}

	public boolean checkAudioCategoryExist(String userId, String packageId, String categoryId) {
		return count("SELECT COUNT(*) FROM AudioCategories WHERE userId = ? AND packageId = ? AND categoryId = ?",
				userId, packageId, categoryId) > 0;
	}

	public List<Pair<String, String>> getBookCategoryIds(String bookId, String packageId, boolean isFiction) {
		List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
		Cursor c = raw("SELECT Categories.categoryId, Categories.categoryName FROM BookDetail JOIN Categories"
				+ " ON Categories.categoryId = " + (isFiction ? "BookDetail.subCategoryId" : "BookDetail.categoryId")
				+ " WHERE BookDetail.bookId = ?", bookId);
		try {
			while (c.moveToNext()) {
				list.add(new Pair<String, String>(c.getString(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** The names of the book's categories, joined by commas. */
	public String getBookCategorys(String bookId, String packageId, boolean isFiction) {
		StringBuilder sb = new StringBuilder();
		for (Pair<String, String> p : getBookCategoryIds(bookId, packageId, isFiction)) {
			sb.append(sb.length() == 0 ? "" : ",").append(p.second);
		}
		return sb.toString();
	}

	public Cursor getUserPackage(String userId) {
		return raw("SELECT * FROM UserPKG WHERE userId = ? AND IFNULL(available, 1) <> 0 ORDER BY packageId", userId);
	}

	public Cursor getBookshelfUserPackage(String userId) {
		return getUserPackage(userId);
	}

	public Cursor getUserAllPackages(String userId) {
		return raw("SELECT * FROM UserPKG WHERE userId = ? ORDER BY packageId", userId);
	}

	public Cursor getUserAllPackageOnId(String userId) {
		return raw("SELECT DISTINCT packageId FROM UserPKG WHERE userId = ? AND IFNULL(available, 1) <> 0", userId);
	}

	public Cursor getUserPackageHistory(String userId) {
		return raw("SELECT packageId, type, IFNULL(isNewRentPkg, 0) AS isNewRentPkg FROM UserPKG WHERE userId = ?", userId);
	}

	public Cursor getBookAllPackageIdNotFilter(String userId, String bookId) {
		return raw("SELECT DISTINCT packageId FROM CloudOrderDetail WHERE userId = ? AND bookId = ?", userId, bookId);
	}

	public Cursor getBookPackgeIdsByUser(String packageId, String bookId) {
		return raw("SELECT DISTINCT packageId FROM CloudOrderDetail WHERE bookId = ? AND packageId <> ?", bookId,
				packageId == null ? "" : packageId);
	}

	public boolean hasDefaultPKG(String userId) {
		return count("SELECT COUNT(*) FROM UserPKG WHERE userId = ? AND IFNULL(available, 1) <> 0", userId) > 0;
	}

	/** A paid user rents at least one package that is not a trial one. */
	public boolean isPaidUser(String userId) {
		return count("SELECT COUNT(*) FROM UserPKG WHERE userId = ? AND IFNULL(available, 1) <> 0"
				+ " AND IFNULL(item_type, '') <> 'trial'", userId) > 0;
	}

	public boolean isTrialUser(String userId) {
		return count("SELECT COUNT(*) FROM UserPKG WHERE userId = ? AND IFNULL(available, 1) <> 0 AND item_type = 'trial'", userId) > 0;
	}

	/** Whether the user bought a book on its own (an order of type 0). */
	public boolean isUserOwnGeneralBook(String userId) {
		return count("SELECT COUNT(*) FROM CloudOrderDetail WHERE userId = ? AND orderType = 0", userId) > 0;
	}

	public int clearNewRentPackageFlag(String userId, String packageId) {
		return update(BookDBProvider.URI_UserPKG, values("isNewRentPkg", 0), "userId = ? AND packageId = ?", userId, packageId);
	}

	public int clearAllNewRentPackageFlag(String userId) {
		return update(BookDBProvider.URI_UserPKG, values("isNewRentPkg", 0), "userId = ?", userId);
	}

	public int updateUserAllPkgUnRent(String userId) {
		return update(BookDBProvider.URI_UserPKG, values("available", 0), "userId = ?", userId);
	}

	public List<String> getAllBookIdsByUserIdPackageIdCategoryId(String userId, String packageId, String categoryId) {
		List<String> ids = new ArrayList<String>();
		Cursor c = raw("SELECT DISTINCT CloudOrderDetail.bookId FROM CloudOrderDetail JOIN BookDetail ON BookDetail.bookId = CloudOrderDetail.bookId"
				+ " WHERE CloudOrderDetail.userId = ? AND CloudOrderDetail.packageId = ? AND (? = '-1' OR BookDetail.categoryId = ?)",
				userId, packageId, categoryId, categoryId);
		try {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/** Marks orders as not yet listed again (orderTime -1) until the next book list sets them. */
	public int updateCloudOrderDetialOrderTime(String userId, String packageId) {
		return update(BookDBProvider.URI_CloudOrderDetail, values("orderTime", "-1"), "userId = ? AND packageId = ?", userId, packageId);
	}

	public int updateCloudOrderDetialOrderTimeByUserId(String userId) {
		return update(BookDBProvider.URI_CloudOrderDetail, values("orderTime", "-1"), "userId = ?", userId);
	}

	public int updateCloudOrderDetialOrderTimeMultiBooks(String userId, String packageId, List<String> bookIds) {
		if (bookIds == null || bookIds.isEmpty()) {
			return 0;
		}
		return update(BookDBProvider.URI_CloudOrderDetail, values("orderTime", "-1"),
				"userId = ? AND packageId = ? AND bookId IN " + in(bookIds.size()), args(userId, packageId, bookIds));
	}

	public Cursor getOrderBookByType(String userId, String type) {
		return queryOrdered(BookDBProvider.URI_Subscription, "createDate DESC", "userId = ? AND type = ?", userId, type);
	}

	public Cursor getOrderBookByUniqueId(String userId, String type, String uniqueId) {
		return query(BookDBProvider.URI_Subscription, "userId = ? AND type = ? AND uniqueId = ?", userId, type, uniqueId);
	}

	public Cursor getSubscriptionDetailByISBN(String isbn, String userId) {
		return query(BookDBProvider.URI_Subscription, "userId = ? AND bookISBN = ?", userId, isbn);
	}

	public Cursor getBookIdsFromNewSubscription(String userId) {
		return raw("SELECT bookId FROM Subscription WHERE userId = ? AND IFNULL(syncId, '') = ''", userId);
	}

	/** The publish time of the newest book of the series (its ISBN) the user owns. */
	public String getBookMonthlyPublishTime(String userId, String isbn) {
		return string("SELECT MAX(CAST(CloudOrderDetail.publishTime AS INTEGER)) FROM CloudOrderDetail JOIN BookDetail"
				+ " ON BookDetail.bookId = CloudOrderDetail.bookId WHERE CloudOrderDetail.userId = ? AND BookDetail.ISBNId = ?",
				userId, isbn);
	}

	public long insertSubscription(Subscription s) {
		return insert(BookDBProvider.URI_Subscription, BookBeanToContentValues.getInstance().getContentValues(s));
	}

	public int deleteSubscription(String userId, String bookId) {
		return delete(BookDBProvider.URI_Subscription, "userId = ? AND bookId = ?", userId, bookId);
	}

	public int deleteAllSubscription(String userId) {
		return delete(BookDBProvider.URI_Subscription, "userId = ?", userId);
	}

	public Cursor getSeriesCountFromCloud(String userId) {
		return raw("SELECT BookDetail.ISBNId AS bookVersion, COUNT(*) AS seriesNumber FROM CloudOrderDetail JOIN BookDetail"
				+ " ON BookDetail.bookId = CloudOrderDetail.bookId WHERE CloudOrderDetail.userId = ? GROUP BY BookDetail.ISBNId", userId);
	}

	public void insertOrUpdateSeriesCount(ArrayList<SeriesCount> list) {
		for (SeriesCount s : list) {
			ContentValues v = BookBeanToContentValues.getInstance().getContentValues(s);
			if (update(BookDBProvider.URI_SeriesCount, v, "userId = ? AND bookVersion = ?", s.userId, s.bookVersion) < 1) {
				insert(BookDBProvider.URI_SeriesCount, v);
			}
		}
	}

	public int deleteAllSeriesCount(String userId) {
		return delete(BookDBProvider.URI_SeriesCount, "userId = ?", userId);
	}

	public int deleteTicketsByUser(String userId) {
		return delete(BookDBProvider.URI_Tickets, "userId = ?", userId);
	}

	public int deleteAllSubCategory() {
		return delete(BookDBProvider.URI_SubCategory, null);
	}

	public int deleteAllBookSearchKeyword() {
		return delete(BookDBProvider.URI_BookSearch, null);
	}

	public int getRecommendKeywordCount() {
		return count("SELECT COUNT(*) FROM BookSearch");
	}

	public int clearDBForPreloadBookListUrl() {
		return delete(BookDBProvider.URI_WebSearchResult, null);
	}

	public int deleteAllBannerInfo(String userId) {
		return delete(BookDBProvider.URI_BannerInfo, "userId = ?", userId);
	}

	public int deleteAllHomeBanner(String userId, String packageId) {
		return delete(BookDBProvider.URI_HomeBanner, "userId = ? AND packageId = ?", userId, packageId);
	}

	public int deleteAllBuyRecommend(String userId) {
		return delete(BookDBProvider.URI_BuyRecommendBook, "userId = ?", userId);
	}

	public Cursor getPushItemNotReceive(String userId) {
		return raw("SELECT * FROM PushItem WHERE userId = ? AND IFNULL(isreceived, 0) = 0", userId);
	}

	public int updatePushItemReceivedById(int id) {
		return update(BookDBProvider.URI_PushItem, values("isreceived", 1, "receive_time", now()), "_id = ?", String.valueOf(id));
	}

	// ---- category selection counts (Categories.selectedTimes, keyed by level-1 and level-2 ids) ----

	public long getCategorySelectedTimes(String categoryL1, String categoryL1Name, String categoryL2) {
		String t = string("SELECT selectedTimes FROM Categories WHERE userId = ? AND categoryId = ?", categoryL1, categoryL2);
		return t == null ? 0 : Long.parseLong(t);
	}

	public int updateCategorySelectedTimes(String categoryL1, String categoryL1Name, String categoryL2, long times) {
		ContentValues v = values("userId", categoryL1, "categoryName", categoryL1Name, "categoryId", categoryL2,
				"categoryType", 4, "selectedTimes", times);
		int n = update(BookDBProvider.URI_Categories, v, "userId = ? AND categoryId = ?", categoryL1, categoryL2);
		return n > 0 ? n : (int) insert(BookDBProvider.URI_Categories, v);
	}

	public void refreshCategorySelectedTimes(String categoryL1, String categoryL1Name, String categoryL2) {
		updateCategorySelectedTimes(categoryL1, categoryL1Name, categoryL2,
				getCategorySelectedTimes(categoryL1, categoryL1Name, categoryL2) + 1);
	}

	public List<Pair<String, String>> getTop6CategorySelectedTimes(String categoryL1, String categoryL1Name) {
		List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
		Cursor c = raw("SELECT categoryId, selectedTimes FROM Categories WHERE userId = ? AND categoryType = 4"
				+ " ORDER BY CAST(selectedTimes AS INTEGER) DESC LIMIT 6", categoryL1);
		try {
			while (c.moveToNext()) {
				list.add(new Pair<String, String>(c.getString(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	// ---- logs ----

	public long insertLog(Log log) {
		ContentValues v = BookBeanToContentValues.getInstance().getContentValues(log);
		v.put("isUpdatedFeed", "0");
		v.put("isUpdatedPIS", "0");
		return insert(BookDBProvider.URI_Log, v);
	}

	/** Logs not yet sent to PIS; they are marked waiting (2) until the server answers. */
	public Cursor gePISLogs(String userId) {
		return raw("SELECT * FROM Log WHERE userId = ? AND isUpdatedPIS = '0'", userId);
	}

	public int updatePISLogWaiting(String userId) {
		return update(BookDBProvider.URI_Log, values("isUpdatedPIS", "2"), "userId = ? AND isUpdatedPIS = '0'", userId);
	}

	public int deleteLogBySynTime(String userId, String syncTime) {
		return delete(BookDBProvider.URI_Log, "userId = ? AND CAST(startTime AS INTEGER) <= CAST(? AS INTEGER)", userId, syncTime);
	}

	public Cursor getBookLogByLogType(String userId, String bookId, String bookShelfType) {
		return raw("SELECT * FROM Log WHERE userId = ? AND bookId = ? AND bookShelfType = ? ORDER BY CAST(startTime AS INTEGER) DESC",
				userId, bookId, bookShelfType);
	}

	/** totalReadTimeSec: the seconds of the user's reading logs of the book. */
	public Cursor getTotalReadTimeByBookId(String userId, String bookId) {
		return raw("SELECT IFNULL(SUM((CAST(endTime AS INTEGER) - CAST(startTime AS INTEGER)) / 1000), 0) AS totalReadTimeSec"
				+ " FROM Log WHERE userId = ? AND bookId = ? AND CAST(endTime AS INTEGER) > CAST(startTime AS INTEGER)", userId, bookId);
	}

	public void insertPisReadingStats(ArrayList<ServerPisReading.Stats> stats, String userId) {
		delete(BookDBProvider.URI_ReadReportSummary, "userId = ?", userId);
		for (ServerPisReading.Stats s : stats) {
			if (s != null) {
				insert(BookDBProvider.URI_ReadReportSummary, values("userId", userId, "reportType", s.type));
			}
		}
	}

	public void insertPisReadingFavorites(ArrayList<ServerPisReading.Favorite> favorites, String userId) {
		delete(BookDBProvider.URI_ReadReportFavoriteBook, "userId = ?", userId);
		for (ServerPisReading.Favorite f : favorites) {
			insert(BookDBProvider.URI_ReadReportFavoriteBook, values("userId", userId, "bookId", f.id, "reportType", f.type));
		}
	}

	public void insertPisReadingCategories(ArrayList<ServerPisReading.Category> categories, String userId) {
		delete(BookDBProvider.URI_ReadReportFavoriteCategory, "userId = ?", userId);
		for (ServerPisReading.Category c : categories) {
			insert(BookDBProvider.URI_ReadReportFavoriteCategory, values("userId", userId, "categoryId", c.id, "reportType", c.type, "readTimeSec", c.readTimeSec));
		}
	}

	// ---- collected articles (CollectArticles: type is the article type; downloadState as for
	// books: 0 none, 2 downloading, 4 waiting, 5 paused, 7 done; 1, fetched, is never stored) ----

	private static final String COLLECT_WHERE = "userId = ? AND articleId = ? AND type = ?";

	private static String[] collectArgs(String userId, String articleId, int articleType) {
		return new String[]{userId, articleId, String.valueOf(articleType)};
	}

	private static CollectArticle toCollectArticle(Cursor c) {
		CollectArticle a = new CollectArticle();
		a.articleId = c.getString(c.getColumnIndexOrThrow("articleId"));
		a.bookId = c.getString(c.getColumnIndexOrThrow("bookId"));
		a.categoryId = c.getString(c.getColumnIndexOrThrow("categoryId"));
		a.title = c.getString(c.getColumnIndexOrThrow("title"));
		a.pic = c.getString(c.getColumnIndexOrThrow("pic"));
		a.link = c.getString(c.getColumnIndexOrThrow("link"));
		a.sourceName = c.getString(c.getColumnIndexOrThrow("sourceName"));
		a.type = c.getInt(c.getColumnIndexOrThrow("type"));
		a.chapter = c.isNull(c.getColumnIndexOrThrow("chapter")) ? -1 : c.getInt(c.getColumnIndexOrThrow("chapter"));
		a.isRead = c.getInt(c.getColumnIndexOrThrow("isRead")) == 1;
		return a;
	}

	private CollectArticle firstCollectArticle(Cursor c) {
		try {
			return c.moveToFirst() ? toCollectArticle(c) : null;
		} finally {
			c.close();
		}
	}

	public List<CollectArticle> getCollectArticles(String userId) {
		List<CollectArticle> list = new ArrayList<CollectArticle>();
		Cursor c = queryOrdered(BookDBProvider.URI_CollectArticles, "CAST(lastTime AS INTEGER) DESC", "userId = ?", userId);
		try {
			while (c.moveToNext()) {
				list.add(toCollectArticle(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public int getCollectArticlesCount(String userId) {
		return count("SELECT COUNT(*) FROM CollectArticles WHERE userId = ?", userId);
	}

	public CollectArticle getCollectArticleById(String userId, String articleId, int articleType) {
		return firstCollectArticle(query(BookDBProvider.URI_CollectArticles, COLLECT_WHERE, collectArgs(userId, articleId, articleType)));
	}

	public CollectArticle getArticleByBookId(String userId, String bookId, int articleType) {
		return firstCollectArticle(query(BookDBProvider.URI_CollectArticles, "userId = ? AND bookId = ? AND type = ?",
				userId, bookId, String.valueOf(articleType)));
	}

	/** Whether the book (a chapter of it) is collected; the found row is copied into the given one. */
	public boolean isCollectArticleByBookId(String userId, String bookId, int articleType, CollectArticle out) {
		CollectArticle found = getArticleByBookId(userId, bookId, articleType);
		if (found != null && out != null) {
			out.articleId = found.articleId;
			out.bookId = found.bookId;
			out.chapter = found.chapter;
			out.type = found.type;
			out.isRead = found.isRead;
		}
		return found != null;
	}

	public boolean isCollectArticleExist(String userId, String articleId, int articleType) {
		return count("SELECT COUNT(*) FROM CollectArticles WHERE " + COLLECT_WHERE, collectArgs(userId, articleId, articleType)) > 0;
	}

	public boolean isArticleCollected(String userId, String articleId, int articleType) {
		return count("SELECT COUNT(*) FROM CollectArticles WHERE " + COLLECT_WHERE + " AND IFNULL(isDrawLine, 0) = 0",
				collectArgs(userId, articleId, articleType)) > 0;
	}

	public boolean isArticleCollecting(String userId, String articleId, int articleType) {
		return count("SELECT COUNT(*) FROM CollectArticles WHERE " + COLLECT_WHERE + " AND downloadState IN (2, 4)",
				collectArgs(userId, articleId, articleType)) > 0;
	}

	/** Collections of the same article by other users of this device. */
	public int getArticleCollectedCountByOtherID(String userId, String articleId, String articleType) {
		return count("SELECT COUNT(*) FROM CollectArticles WHERE userId <> ? AND articleId = ? AND type = ?", userId, articleId, articleType);
	}

	public Cursor getCollectArticlesWaittingDownload(String userId) {
		return raw("SELECT * FROM CollectArticles WHERE userId = ? AND downloadState = 4 ORDER BY CAST(lastTime AS INTEGER)", userId);
	}

	public Cursor getCollectedArticle(String userId) {
		return raw("SELECT articleId FROM CollectArticles WHERE userId = ? AND IFNULL(isDrawLine, 0) = 0", userId);
	}

	private long insertOrUpdateCollect(String userId, String articleId, int articleType, int shelfType, boolean drawLine) {
		ContentValues v = values("userId", userId, "articleId", articleId, "type", articleType, "lastTime", now());
		if (update(BookDBProvider.URI_CollectArticles, v, COLLECT_WHERE, collectArgs(userId, articleId, articleType)) > 0) {
			return 1;
		}
		v.put("isDrawLine", drawLine ? 1 : 0);
		v.put("logType", shelfType);
		v.put("downloadState", drawLine ? 0 : STATE_WAITING);
		// a VIP article (or a book's chapter as one) is read from its book: RecommendArticle names them
		RecommendArticle r = articleType == 1 ? getVIPArticleById(userId, articleId) : null;
		if (r != null) {
			v.putAll(values("bookId", r.bookId, "chapter", r.chapter, "title", r.title, "pic", r.picURL, "categoryId", r.categoryId));
		}
		v.put("isRead", 0);
		v.put("createTime", now());
		return insert(BookDBProvider.URI_CollectArticles, v);
	}

	public long insertOrUpdateCollectArticle(String userId, String articleId, int articleType, int shelfType) {
		long r = insertOrUpdateCollect(userId, articleId, articleType, shelfType, false);
		update(BookDBProvider.URI_CollectArticles, values("isDrawLine", 0), COLLECT_WHERE, collectArgs(userId, articleId, articleType));
		return r;
	}

	public long insertOrUpdateCollectArticleForDrawLine(String userId, String articleId, int articleType, int shelfType) {
		return insertOrUpdateCollect(userId, articleId, articleType, shelfType, true);
	}

	public int deleteCollectArticle(String userId, String articleId, int articleType) {
		return delete(BookDBProvider.URI_CollectArticles, COLLECT_WHERE, collectArgs(userId, articleId, articleType));
	}

	public int deleteCollectArticleForDrawLine(String userId, String articleId, int articleType) {
		return delete(BookDBProvider.URI_CollectArticles, COLLECT_WHERE + " AND isDrawLine = 1", collectArgs(userId, articleId, articleType));
	}

	private int updateCollect(String userId, String articleId, int articleType, ContentValues v) {
		return update(BookDBProvider.URI_CollectArticles, v, COLLECT_WHERE, collectArgs(userId, articleId, articleType));
	}

	public int updateCollectArticleLastTime(String userId, String articleId, int articleType) {
		return updateCollect(userId, articleId, articleType, values("lastTime", now()));
	}

	public int updateCollectArticleReadState(String userId, String articleId, int articleType) {
		return updateCollect(userId, articleId, articleType, values("isRead", 1));
	}

	public int updateCollectDownloading(String userId, String articleId, int articleType) {
		return updateCollect(userId, articleId, articleType, values("downloadState", 2));
	}

	public int updateCollectDownloadrogress(String userId, String articleId, int articleType, int progress) {
		return updateCollect(userId, articleId, articleType, values("downloadProgress", progress));
	}

	public int updateCollectIsDownloadStatePause(String userId, String articleId, int articleType) {
		return updateCollect(userId, articleId, articleType, values("downloadState", STATE_PAUSED));
	}

	public int updateCollectIsDownloadStateWait(String userId, String articleId, int articleType) {
		return updateCollect(userId, articleId, articleType, values("downloadState", STATE_WAITING));
	}

	public int updateCollectIsDownloaded(String userId, String articleId, int articleType) {
		return updateCollect(userId, articleId, articleType, values("downloadState", STATE_DONE, "isDownloaded", 1, "downloadProgress", 100));
	}

	public int updateCollectIsExtract(String userId, String articleId, int articleType) {
		return updateCollect(userId, articleId, articleType, values("isExtract", 1));
	}

	/** Downloads cut short (downloading) wait again. */
	public int updateCollectIsWaitDownload(String userId) {
		return update(BookDBProvider.URI_CollectArticles, values("downloadState", STATE_WAITING), "userId = ? AND downloadState = 2", userId);
	}

	// ---- VIP (RecommendArticle) and web articles: counts and the user's like/collect/read marks ----

	private static RecommendArticle toRecommendArticle(Cursor c) {
		RecommendArticle a = new RecommendArticle(c.getString(c.getColumnIndexOrThrow("recommendId")));
		a.bookId = c.getString(c.getColumnIndexOrThrow("bookId"));
		a.chapterId = c.getString(c.getColumnIndexOrThrow("chapterId"));
		a.title = c.getString(c.getColumnIndexOrThrow("title"));
		a.categoryId = c.getString(c.getColumnIndexOrThrow("categoryId"));
		a.picURL = c.getString(c.getColumnIndexOrThrow("picURL"));
		a.packageId = c.getString(c.getColumnIndexOrThrow("packageId"));
		a.userId = c.getString(c.getColumnIndexOrThrow("userId"));
		a.readCount = c.getInt(c.getColumnIndexOrThrow("readCount"));
		a.collectCount = c.getInt(c.getColumnIndexOrThrow("collectCount"));
		a.likeCount = c.getInt(c.getColumnIndexOrThrow("likeCount"));
		a.isLike = c.getInt(c.getColumnIndexOrThrow("isLike")) == 1;
		a.isCollected = c.getInt(c.getColumnIndexOrThrow("isCollected")) == 1;
		a.isRead = c.getInt(c.getColumnIndexOrThrow("isRead")) == 1;
		a.chapter = c.isNull(c.getColumnIndexOrThrow("chapter")) ? -1 : c.getInt(c.getColumnIndexOrThrow("chapter"));
		return a;
	}

	public List<RecommendArticle> getVIPArticles(String userId) {
		List<RecommendArticle> list = new ArrayList<RecommendArticle>();
		Cursor c = queryOrdered(BookDBProvider.URI_RecommendArticle, "CAST(priority AS INTEGER)", "userId = ?", userId);
		try {
			while (c.moveToNext()) {
				list.add(toRecommendArticle(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public RecommendArticle getVIPArticleById(String userId, String articleId) {
		Cursor c = query(BookDBProvider.URI_RecommendArticle, "userId = ? AND recommendId = ?", userId, articleId);
		try {
			return c.moveToFirst() ? toRecommendArticle(c) : null;
		} finally {
			c.close();
		}
	}

	public boolean isExistVIPArticleById(String userId, String articleId) {
		return count("SELECT COUNT(*) FROM RecommendArticle WHERE userId = ? AND recommendId = ?", userId, articleId) > 0;
	}

	private static WebArticle toWebArticle(Cursor c) {
		WebArticle a = new WebArticle();
		a.articleId = c.getString(c.getColumnIndexOrThrow("articleId"));
		a.categoryId = c.getString(c.getColumnIndexOrThrow("categoryId"));
		a.title = c.getString(c.getColumnIndexOrThrow("title"));
		a.pic = c.getString(c.getColumnIndexOrThrow("pic"));
		a.link = c.getString(c.getColumnIndexOrThrow("link"));
		a.sourceName = c.getString(c.getColumnIndexOrThrow("sourceName"));
		a.isLike = c.getInt(c.getColumnIndexOrThrow("isLike")) == 1;
		a.isRead = c.getInt(c.getColumnIndexOrThrow("isRead")) == 1;
		a.isCollected = c.getInt(c.getColumnIndexOrThrow("isCollected")) == 1;
		return a;
	}

	public List<WebArticle> getWebArticles(String userId) {
		List<WebArticle> list = new ArrayList<WebArticle>();
		Cursor c = queryOrdered(BookDBProvider.URI_WebArticles, "CAST(priority AS INTEGER)", "userId = ?", userId);
		try {
			while (c.moveToNext()) {
				list.add(toWebArticle(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public WebArticle getWebArticleById(String userId, String articleId) {
		Cursor c = query(BookDBProvider.URI_WebArticles, "userId = ? AND articleId = ?", userId, articleId);
		try {
			return c.moveToFirst() ? toWebArticle(c) : null;
		} finally {
			c.close();
		}
	}

	private void mark(String table, String idColumn, String userId, String articleId, String set, Object... setValues) {
		Object[] a = new Object[setValues.length + 2];
		System.arraycopy(setValues, 0, a, 0, setValues.length);
		a[setValues.length] = userId;
		a[setValues.length + 1] = articleId;
		db().execSQL("UPDATE " + table + " SET " + set + " WHERE userId = ? AND " + idColumn + " = ?", a);
		Uri uri = "WebArticles".equals(table) ? BookDBProvider.URI_WebArticles : BookDBProvider.URI_RecommendArticle;
		cr().notifyChange(uri, null);
		cr().notifyChange("WebArticles".equals(table) ? BookMutliCmdProvider.URI_GetWebArticles : BookMutliCmdProvider.URI_GetVIPArticles, null);
	}

	public void updateVIPArticleLikeState(String userId, String articleId) {
		mark("RecommendArticle", "recommendId", userId, articleId, "isLike = 1");
	}

	public void removeVIPArticleLikeState(String userId, String articleId) {
		mark("RecommendArticle", "recommendId", userId, articleId, "isLike = 0");
	}

	public void updateVIPArticleCollectState(String userId, String articleId) {
		mark("RecommendArticle", "recommendId", userId, articleId, "isCollected = 1");
	}

	public void removeVIPArticleCollectState(String userId, String articleId) {
		mark("RecommendArticle", "recommendId", userId, articleId, "isCollected = 0");
	}

	public void updateVIPArticleReadState(String userId, String articleId) {
		mark("RecommendArticle", "recommendId", userId, articleId, "isRead = 1");
	}

	public void updateVIPArticleLikeStateAutoPlus(String userId, String articleId) {
		mark("RecommendArticle", "recommendId", userId, articleId, "isLike = 1, likeCount = IFNULL(likeCount, 0) + 1");
	}

	public void updateVIPArticleLikeStateAutoMinus(String userId, String articleId) {
		mark("RecommendArticle", "recommendId", userId, articleId, "isLike = 0, likeCount = MAX(IFNULL(likeCount, 0) - 1, 0)");
	}

	public void updateVIPArticleCollectStateAutoPlus(String userId, String articleId) {
		mark("RecommendArticle", "recommendId", userId, articleId, "isCollected = 1, collectCount = IFNULL(collectCount, 0) + 1");
	}

	public void updateVIPArticleCollectStateAutoMinus(String userId, String articleId) {
		mark("RecommendArticle", "recommendId", userId, articleId, "isCollected = 0, collectCount = MAX(IFNULL(collectCount, 0) - 1, 0)");
	}

	public void updateWebArticleLikeState(String userId, String articleId) {
		mark("WebArticles", "articleId", userId, articleId, "isLike = 1");
	}

	public void removeWebArticleLikeState(String userId, String articleId) {
		mark("WebArticles", "articleId", userId, articleId, "isLike = 0");
	}

	public void updateWebArticleCollectState(String userId, String articleId) {
		mark("WebArticles", "articleId", userId, articleId, "isCollected = 1");
	}

	public void removeWebArticleCollectState(String userId, String articleId) {
		mark("WebArticles", "articleId", userId, articleId, "isCollected = 0");
	}

	public void updateWebArticleReadState(String userId, String articleId) {
		mark("WebArticles", "articleId", userId, articleId, "isRead = 1");
	}

	public void updateWebArticleLikeStateAutoPlus(String userId, String articleId) {
		mark("WebArticles", "articleId", userId, articleId, "isLike = 1, likeCount = IFNULL(likeCount, 0) + 1");
	}

	public void updateWebArticleLikeStateAutoMinus(String userId, String articleId) {
		mark("WebArticles", "articleId", userId, articleId, "isLike = 0, likeCount = MAX(IFNULL(likeCount, 0) - 1, 0)");
	}

	public void updateWebArticleCollectStateAutoPlus(String userId, String articleId) {
		mark("WebArticles", "articleId", userId, articleId, "isCollected = 1, collectCount = IFNULL(collectCount, 0) + 1");
	}

	public void updateWebArticleCollectStateAutoMinus(String userId, String articleId) {
		mark("WebArticles", "articleId", userId, articleId, "isCollected = 0, collectCount = MAX(IFNULL(collectCount, 0) - 1, 0)");
	}

	public void updateVIPArticlesCountState(String userId, String articleId, int likeCount, int readCount, int laterCount) {
		mark("RecommendArticle", "recommendId", userId, articleId,
				"likeCount = ?, readCount = ?, collectCount = ?", likeCount, readCount, laterCount);
	}

	public void updateWebArticlesCountState(String userId, String articleId, int likeCount, int readCount, int laterCount) {
		mark("WebArticles", "articleId", userId, articleId,
				"likeCount = ?, readCount = ?, collectCount = ?", likeCount, readCount, laterCount);
	}

	public int deleteVIPArticleCategories() {
		return delete(BookDBProvider.URI_Categories, "categoryType = 3");
	}

	public int deleteWebArticleCategories() {
		return delete(BookDBProvider.URI_Categories, "categoryType = 5");
	}

	public Cursor getVIPCategory() {
		return raw("SELECT categoryId, categoryName FROM Categories WHERE categoryType = 3 ORDER BY CAST(rank AS INTEGER)");
	}

	/** A chapter of a book shown as a VIP article; its recommendId is the article id ("<bookId>_<chapter>"). */
	public int insertBookChapterInVIPArticleTable(BookChapterData data) {
		ContentValues v = values("recommendId", data.getArticleId(), "userId", data.getUserId(), "bookId", data.getBookId(),
				"categoryId", data.getCategoryId(), "chapterId", data.getChapterId(), "chapter", data.getChapter(),
				"title", data.getChapterTitle(), "name", data.getBookName(), "startTime", data.getStartTime(),
				"endTime", data.getEndTime(), "packageId", data.getPackageId(), "priority", data.getPriority(), "available", 1);
		int n = update(BookDBProvider.URI_RecommendArticle, v, "userId = ? AND recommendId = ?", data.getUserId(), data.getArticleId());
		return n > 0 ? n : (int) insert(BookDBProvider.URI_RecommendArticle, v);
	}

	public int deleteBookChapterRecord(String bookId, String packageId) {
		return delete(BookDBProvider.URI_RecommendArticle, "bookId = ? AND packageId = ?", bookId, packageId);
	}

	public Cursor getBannerArticleRelatedInfo(String userId, String bookId) {
		return raw("SELECT order_url, theme_description, button_name FROM RecommendArticle WHERE userId = ? AND bookId = ?", userId, bookId);
	}

	public int updateRecommendArticleClickTime(String articleId, String type, String userId, String clickTime) {
		return update(BookDBProvider.URI_RecommendArticle, values("clickTime", clickTime), "userId = ? AND recommendId = ?", userId, articleId);
	}

	public int updateRecommendBookClickTime(String bookId, String userId, String clickTime) {
		return update(BookDBProvider.URI_RecommendBook, values("clickTime", clickTime), "userId = ? AND bookId = ?", userId, bookId);
	}

	public int updateRecommendBookAvailable(String userId, String available) {
		return update(BookDBProvider.URI_RecommendBook, values("available", available), "userId = ?", userId);
	}

	public Cursor getRecommendByBookId(String bookId, String userId) {
		return raw("SELECT recommendId, bookId, title, description, picURL FROM RecommendArticle WHERE bookId = ? AND userId = ?", bookId, userId);
	}

	public Cursor getRecommendBookByMultipleBook(String packageId, String bookId) {
		return raw("SELECT DISTINCT bookId FROM RecommendBook WHERE packageId = ? AND bookId <> ?", packageId, bookId);
	}

	// ---- missions ----

	private ArrayList<Integer> ids(String sql, String... args) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		Cursor c = raw(sql, args);
		try {
			while (c.moveToNext()) {
				list.add(c.getInt(0));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public ArrayList<Integer> getMissionActivityReadMissionIds(String userId) {
		return ids("SELECT dataId FROM MissionActivity WHERE userId = ? AND read = 1", userId);
	}

	public ArrayList<Integer> getMissionAwardsReadMissionIds(String userId) {
		return ids("SELECT dataId FROM MissionAwards WHERE userId = ? AND read = 1", userId);
	}

	public int updateMissionActivityIsRead(String userId, String dataId, boolean read) {
		return update(BookDBProvider.URI_MissionActivity, values("read", read), "userId = ? AND dataId = ?", userId, dataId);
	}

	public int updateMissionAwardsIsRead(String userId, String dataId, boolean read) {
		return update(BookDBProvider.URI_MissionAwards, values("read", read), "userId = ? AND dataId = ?", userId, dataId);
	}

	public int clearAllMissionActivityUnread(String userId) {
		return update(BookDBProvider.URI_MissionActivity, values("read", 1), "userId = ? AND read = 0", userId);
	}

	public int clearAllMissionAwardUnread(String userId) {
		return update(BookDBProvider.URI_MissionAwards, values("read", 1), "userId = ? AND read = 0", userId);
	}

	public ArrayList<String> getMissionActivityDownloadListClicked(String userId, String missionId) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = raw("SELECT productId FROM MissionActivityDownloadListTable WHERE userId = ? AND dataId = ? AND isClicked = 1",
				userId, missionId);
		try {
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public int updateMissionDownloadItemIsClicked(String userId, String dataId, String bookId, boolean clicked) {
		return update(BookDBProvider.URI_MissionActivityDownloadList, values("isClicked", clicked),
				"userId = ? AND dataId = ? AND productId = ?", userId, dataId, bookId);
	}

	public int setMissionBookDownloadListClicked(String userId, String packageId, String bookId) {
		return update(BookDBProvider.URI_MissionActivityDownloadList, values("isClicked", 1), "userId = ? AND productId = ?",
				userId, bookId);
	}

	// ---- audio books, blogs and OMIA articles ----

	public Cursor getAudioCategoriesCursor(String userId, String packageId) {
		return queryOrdered(BookDBProvider.URI_AudioCategories, "CAST(priority AS INTEGER)", "userId = ? AND packageId = ?", userId, packageId);
	}

	public HashMap<String, Pair<String, Integer>> getAudioCategoriesData(String userId, String packageId) {
		HashMap<String, Pair<String, Integer>> map = new HashMap<String, Pair<String, Integer>>();
		Cursor c = getAudioCategoriesCursor(userId, packageId);
		try {
			while (c.moveToNext()) {
				map.put(c.getString(c.getColumnIndexOrThrow("categoryId")), new Pair<String, Integer>(
						c.getString(c.getColumnIndexOrThrow("categoryName")), c.getInt(c.getColumnIndexOrThrow("priority"))));
			}
		} finally {
			c.close();
		}
		return map;
	}

	public int getAudioCategoryDataCount(String packageId, String categoryId, String categoryName) {
		return count("SELECT COUNT(*) FROM AudioBookList WHERE packageId = ? AND categoryId = ?", packageId, categoryId);
	}

	public Cursor getAudioBookListCursor(String userId, String packageId, String categoryId) {
		return query(BookDBProvider.URI_AudioBookList, "userId = ? AND packageId = ? AND categoryId = ?", userId, packageId, categoryId);
	}

	/** The album and its tracks, or null when the album is not stored. */
	public AudioInfo getAudioBookBasicInfoData(String userId, String packageId, String categoryId, String productId) {
		Cursor c = raw("SELECT * FROM AudioBookList WHERE userId = ? AND packageId = ? AND categoryId = ? AND product_id = ?",
				userId, packageId, categoryId, productId);
		AudioInfo info = null;
		try {
			if (c.moveToFirst()) {
				info = new AudioInfo();
				info.product_id = productId;
				info.product_name = c.getString(c.getColumnIndexOrThrow("product_name"));
				info.cover_path = c.getString(c.getColumnIndexOrThrow("cover_path"));
				info.cat_id = categoryId;
				info.author = c.getString(c.getColumnIndexOrThrow("author"));
				info.author_ori = c.getString(c.getColumnIndexOrThrow("author_ori"));
				info.cp = c.getString(c.getColumnIndexOrThrow("cp"));
				info.cp_ori = c.getString(c.getColumnIndexOrThrow("cp_ori"));
				info.desc = c.getString(c.getColumnIndexOrThrow("desc"));
				info.online_date = c.getLong(c.getColumnIndexOrThrow("online_date"));
				info.offline_date = c.getLong(c.getColumnIndexOrThrow("offline_date"));
				info.released = c.getLong(c.getColumnIndexOrThrow("released"));
			}
		} finally {
			c.close();
		}
		if (info == null) {
			return null;
		}
		Cursor t = raw("SELECT * FROM AudioTrack WHERE userId = ? AND packageId = ? AND categoryId = ? AND product_id = ?"
				+ " ORDER BY CAST(priority AS INTEGER)", userId, packageId, categoryId, productId);
		try {
			while (t.moveToNext()) {
				AudioInfo.TrackInfo track = new AudioInfo.TrackInfo();
				track.id = t.getInt(t.getColumnIndexOrThrow("id"));
				track.priority = t.getInt(t.getColumnIndexOrThrow("priority"));
				track.name = t.getString(t.getColumnIndexOrThrow("name"));
				track.url = t.getString(t.getColumnIndexOrThrow("url"));
				track.content = t.getString(t.getColumnIndexOrThrow("content"));
				track.file_length = t.getInt(t.getColumnIndexOrThrow("file_length"));
				info.trackInfos.add(track);
			}
		} finally {
			t.close();
		}
		return info;
	}

	public Cursor getBlogCategories() {
		return queryOrdered(BookDBProvider.URI_BlogCategories, "CAST(listorder AS INTEGER)", null);
	}

	public Cursor getOMIAEventArticleByCursor(String userId, String blogType) {
		return queryOrdered(BookDBProvider.URI_OMIAEventArticle, "CAST(priority AS INTEGER)", "userId = ? AND blog_type = ?", userId, blogType);
	}

	public String getOMIAEventArticleURL(String userId, String sourceId, String linkId) {
		return string("SELECT url FROM OMIAEventArticle WHERE userId = ? AND project_tag_id = ? AND article_id = ?", userId, sourceId, linkId);
	}

	public Cursor getOMIAEventArticleURLForMission(String userId, String sourceId) {
		return raw("SELECT * FROM OMIAEventArticle WHERE userId = ? AND project_tag_id = ? AND mission IS NOT NULL", userId, sourceId);
	}

	/** Chapter covers of a PDF book: 1 when the book has chapters with a cover image, 2 when not, 0 when unknown. */
	public int checkPDFHasChapterCover(String userId, String bookId) {
		if (count("SELECT COUNT(*) FROM ChapterDetail WHERE bookId = ?", bookId) == 0) {
			return 0;
		}
		return count("SELECT COUNT(*) FROM ChapterDetail WHERE bookId = ? AND IFNULL(pdfImg, '') <> ''", bookId) > 0 ? 1 : 2;
	}
}
