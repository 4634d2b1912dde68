package com.cyvoria.eReader.db.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.manager.SystemManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only queries over several tables of the book database, one URI each. Their values come in
 * selectionArgs by position; an argument of null, "" or "-1" means "all". BookDBProvider tells
 * these URIs when a table they read changes.
 */
public class BookMutliCmdProvider extends BaseDBProvider {

	public static final String AUTHORITY = "com.she.eReader.eink.db.provider.BookMutliCmdProvider";

	public static final Uri URI_GetBookDownloadedAllItem = Uri.parse("content://" + AUTHORITY + "/GetBookDownloadedAllItem");
	public static final Uri URI_GetBookDownloadedCount = Uri.parse("content://" + AUTHORITY + "/GetBookDownloadedCount");
	public static final Uri URI_GetSearchBookByPinyin = Uri.parse("content://" + AUTHORITY + "/GetSearchBookByPinyin");
	public static final Uri URI_GetRecommendBook = Uri.parse("content://" + AUTHORITY + "/GetRecommendBook");
	public static final Uri URI_GetRecommendBookCount = Uri.parse("content://" + AUTHORITY + "/GetRecommendBookCount");
	public static final Uri URI_GetRecommendKeyword = Uri.parse("content://" + AUTHORITY + "/GetRecommendKeyword");
	public static final Uri URI_GetRecommendArticle = Uri.parse("content://" + AUTHORITY + "/GetRecommendArticle");
	public static final Uri URI_GetRecommendArticleCount = Uri.parse("content://" + AUTHORITY + "/GetRecommendArticleCount");
	public static final Uri URI_GetCloudExContent = Uri.parse("content://" + AUTHORITY + "/GetCloudExContent");
	public static final Uri URI_GetCloudExContentLimited = Uri.parse("content://" + AUTHORITY + "/GetCloudExContentLimited");
	public static final Uri URI_GetCloudContentCount = Uri.parse("content://" + AUTHORITY + "/GetCloudContentCount");
	public static final Uri URI_GetSeriesBooks = Uri.parse("content://" + AUTHORITY + "/GetSeriesBooks");
	public static final Uri URI_GetTrackBooks = Uri.parse("content://" + AUTHORITY + "/GetTrackBooks");
	public static final Uri URI_GetTrackBooksCount = Uri.parse("content://" + AUTHORITY + "/GetTrackBooksCount");
	public static final Uri URI_GetTrackSeriesBooks = Uri.parse("content://" + AUTHORITY + "/GetTrackSeriesBooks");
	public static final Uri URI_GetLocalDownloadedSeriesContent = Uri.parse("content://" + AUTHORITY + "/GetLocalDownloadedSeriesContent");
	public static final Uri URI_GetLocalDownloadedContent = Uri.parse("content://" + AUTHORITY + "/GetLocalDownloadedContent");
	public static final Uri URI_GetLocalImportContent = Uri.parse("content://" + AUTHORITY + "/GetLocalImportContent");
	public static final Uri URI_GetLocalContent = Uri.parse("content://" + AUTHORITY + "/GetLocalContent");
	public static final Uri URI_GetLocalSeriesBooks = Uri.parse("content://" + AUTHORITY + "/GetLocalSeriesBooks");
	public static final Uri URI_GetLocalCategory = Uri.parse("content://" + AUTHORITY + "/GetLocalCategory");
	public static final Uri URI_GetLocalRecommendArticle = Uri.parse("content://" + AUTHORITY + "/GetLocalRecommendArticle");
	public static final Uri URI_GetCustomCategoryContent = Uri.parse("content://" + AUTHORITY + "/GetCustomCategoryContent");
	public static final Uri URI_GetCustomCategoryList = Uri.parse("content://" + AUTHORITY + "/GetCustomCategoryList");
	public static final Uri URI_GetDownloadFilterCategories = Uri.parse("content://" + AUTHORITY + "/GetDownloadFilterCategories");
	public static final Uri URI_GetDownloadFilterPackage = Uri.parse("content://" + AUTHORITY + "/GetDownloadFilterPackage");
	public static final Uri URI_GetCustomFilterCategories = Uri.parse("content://" + AUTHORITY + "/GetCustomFilterCategories");
	public static final Uri URI_GetCustomFilterPackage = Uri.parse("content://" + AUTHORITY + "/GetCustomFilterPackage");
	public static final Uri URI_GetCloudFilterCategories = Uri.parse("content://" + AUTHORITY + "/GetCloudFilterCategories");
	public static final Uri URI_GetSubFilterCategories = Uri.parse("content://" + AUTHORITY + "/GetSubFilterCategories");
	public static final Uri URI_GetBookshelfUserFilterPackage = Uri.parse("content://" + AUTHORITY + "/GetBookshelfUserFilterPackage");
	public static final Uri URI_GetBoughtBookInfo = Uri.parse("content://" + AUTHORITY + "/GetBoughtBookInfo");
	public static final Uri URI_GetSubPackage = Uri.parse("content://" + AUTHORITY + "/GetSubPackage");
	public static final Uri URI_GetUserPackage = Uri.parse("content://" + AUTHORITY + "/GetUserPackage");
	public static final Uri URI_GetPkgCategory = Uri.parse("content://" + AUTHORITY + "/GetPkgCategory");
	public static final Uri URI_GetDownloadHistoryCategories = Uri.parse("content://" + AUTHORITY + "/GetDownloadHistoryCategories");
	public static final Uri URI_GetDownloadHistoryContent = Uri.parse("content://" + AUTHORITY + "/GetDownloadHistoryContent");
	public static final Uri URI_GetFavoriteBook = Uri.parse("content://" + AUTHORITY + "/GetFavoriteBook");
	public static final Uri URI_GetFavoriteType = Uri.parse("content://" + AUTHORITY + "/GetFavoriteType");
	public static final Uri URI_GetOtherRecord = Uri.parse("content://" + AUTHORITY + "/GetOtherRecord");
	public static final Uri URI_GetReaderBookMarkList = Uri.parse("content://" + AUTHORITY + "/GetReaderBookMarkList");
	public static final Uri URI_GetReaderBookMemoList = Uri.parse("content://" + AUTHORITY + "/GetReaderBookMemoList");
	public static final Uri URI_GetReaderBookDrawLineList = Uri.parse("content://" + AUTHORITY + "/GetReaderBookDrawLineList");
	public static final Uri URI_GetReaderBookPaintList = Uri.parse("content://" + AUTHORITY + "/GetReaderBookPaintList");
	public static final Uri URI_GetMyDocDataByUser = Uri.parse("content://" + AUTHORITY + "/GetMyDocDataByUser");
	public static final Uri URI_GetReaderScaleRatio = Uri.parse("content://" + AUTHORITY + "/GetReaderScaleRatio");
	public static final Uri URI_GetChapterNameByPage = Uri.parse("content://" + AUTHORITY + "/GetChapterNameByPage");
	public static final Uri URI_GetBookChapterDownloadInfoByMask = Uri.parse("content://" + AUTHORITY + "/GetBookChapterDownloadInfoByMask");
	public static final Uri URI_GetReaderBookCatalogByMask = Uri.parse("content://" + AUTHORITY + "/GetReaderBookCatalogByMask");
	public static final Uri URI_GetBookAllItemInfoByMask = Uri.parse("content://" + AUTHORITY + "/GetBookAllItemInfoByMask");
	public static final Uri URI_GetChapterAllItemInfoByMask = Uri.parse("content://" + AUTHORITY + "/GetChapterAllItemInfoByMask");
	public static final Uri URI_GetVIPArticles = Uri.parse("content://" + AUTHORITY + "/GetVIPArticles");
	public static final Uri URI_GetVIPArticlesCount = Uri.parse("content://" + AUTHORITY + "/GetVIPArticlesCount");
	public static final Uri URI_GetWebArticles = Uri.parse("content://" + AUTHORITY + "/GetWebArticles");
	public static final Uri URI_GetWebArticlesCount = Uri.parse("content://" + AUTHORITY + "/GetWebArticlesCount");
	public static final Uri URI_GetBannerArticles = Uri.parse("content://" + AUTHORITY + "/GetBannerArticles");
	public static final Uri URI_GetCollectArticles = Uri.parse("content://" + AUTHORITY + "/GetCollectArticles");
	public static final Uri URI_GetCollectArticlesCount = Uri.parse("content://" + AUTHORITY + "/GetCollectArticlesCount");
	public static final Uri URI_NewRelease = Uri.parse("content://" + AUTHORITY + "/NewRelease");
	public static final Uri URI_GetPopular = Uri.parse("content://" + AUTHORITY + "/GetPopular");
	public static final Uri URI_ReadUsual = Uri.parse("content://" + AUTHORITY + "/ReadUsual");
	public static final Uri URI_CommonModule = Uri.parse("content://" + AUTHORITY + "/CommonModule");
	public static final Uri URI_OMIAModule = Uri.parse("content://" + AUTHORITY + "/OMIAModule");

	private static final int GetBookDownloadedAllItem = 1;
	private static final int GetBookDownloadedCount = 2;
	private static final int GetSearchBookByPinyin = 3;
	private static final int GetRecommendBook = 4;
	private static final int GetRecommendBookCount = 5;
	private static final int GetRecommendKeyword = 6;
	private static final int GetRecommendArticle = 7;
	private static final int GetRecommendArticleCount = 8;
	private static final int GetCloudExContent = 9;
	private static final int GetCloudExContentLimited = 10;
	private static final int GetCloudContentCount = 11;
	private static final int GetSeriesBooks = 12;
	private static final int GetTrackBooks = 13;
	private static final int GetTrackBooksCount = 14;
	private static final int GetTrackSeriesBooks = 15;
	private static final int GetLocalDownloadedSeriesContent = 16;
	private static final int GetLocalDownloadedContent = 17;
	private static final int GetLocalImportContent = 18;
	private static final int GetLocalContent = 19;
	private static final int GetLocalSeriesBooks = 20;
	private static final int GetLocalCategory = 21;
	private static final int GetLocalRecommendArticle = 22;
	private static final int GetCustomCategoryContent = 23;
	private static final int GetCustomCategoryList = 24;
	private static final int GetDownloadFilterCategories = 25;
	private static final int GetDownloadFilterPackage = 26;
	private static final int GetCustomFilterCategories = 27;
	private static final int GetCustomFilterPackage = 28;
	private static final int GetCloudFilterCategories = 29;
	private static final int GetSubFilterCategories = 30;
	private static final int GetBookshelfUserFilterPackage = 31;
	private static final int GetBoughtBookInfo = 32;
	private static final int GetSubPackage = 33;
	private static final int GetUserPackage = 34;
	private static final int GetPkgCategory = 35;
	private static final int GetDownloadHistoryCategories = 36;
	private static final int GetDownloadHistoryContent = 37;
	private static final int GetFavoriteBook = 38;
	private static final int GetFavoriteType = 39;
	private static final int GetOtherRecord = 40;
	private static final int GetReaderBookMarkList = 41;
	private static final int GetReaderBookMemoList = 42;
	private static final int GetReaderBookDrawLineList = 43;
	private static final int GetReaderBookPaintList = 44;
	private static final int GetMyDocDataByUser = 45;
	private static final int GetReaderScaleRatio = 46;
	private static final int GetChapterNameByPage = 47;
	private static final int GetBookChapterDownloadInfoByMask = 48;
	private static final int GetReaderBookCatalogByMask = 49;
	private static final int GetBookAllItemInfoByMask = 50;
	private static final int GetChapterAllItemInfoByMask = 51;
	private static final int GetVIPArticles = 52;
	private static final int GetVIPArticlesCount = 53;
	private static final int GetWebArticles = 54;
	private static final int GetWebArticlesCount = 55;
	private static final int GetBannerArticles = 56;
	private static final int GetCollectArticles = 57;
	private static final int GetCollectArticlesCount = 58;
	private static final int NewRelease = 59;
	private static final int GetPopular = 60;
	private static final int ReadUsual = 61;
	private static final int CommonModule = 62;
	private static final int OMIAModule = 63;

	private static HamiDatabase mDatabase;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetBookDownloadedAllItem), GetBookDownloadedAllItem);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetBookDownloadedCount), GetBookDownloadedCount);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetSearchBookByPinyin), GetSearchBookByPinyin);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetRecommendBook), GetRecommendBook);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetRecommendBookCount), GetRecommendBookCount);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetRecommendKeyword), GetRecommendKeyword);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetRecommendArticle), GetRecommendArticle);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetRecommendArticleCount), GetRecommendArticleCount);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetCloudExContent), GetCloudExContent);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetCloudExContentLimited), GetCloudExContentLimited);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetCloudContentCount), GetCloudContentCount);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetSeriesBooks), GetSeriesBooks);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetTrackBooks), GetTrackBooks);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetTrackBooksCount), GetTrackBooksCount);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetTrackSeriesBooks), GetTrackSeriesBooks);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetLocalDownloadedSeriesContent), GetLocalDownloadedSeriesContent);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetLocalDownloadedContent), GetLocalDownloadedContent);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetLocalImportContent), GetLocalImportContent);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetLocalContent), GetLocalContent);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetLocalSeriesBooks), GetLocalSeriesBooks);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetLocalCategory), GetLocalCategory);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetLocalRecommendArticle), GetLocalRecommendArticle);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetCustomCategoryContent), GetCustomCategoryContent);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetCustomCategoryList), GetCustomCategoryList);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetDownloadFilterCategories), GetDownloadFilterCategories);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetDownloadFilterPackage), GetDownloadFilterPackage);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetCustomFilterCategories), GetCustomFilterCategories);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetCustomFilterPackage), GetCustomFilterPackage);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetCloudFilterCategories), GetCloudFilterCategories);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetSubFilterCategories), GetSubFilterCategories);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetBookshelfUserFilterPackage), GetBookshelfUserFilterPackage);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetBoughtBookInfo), GetBoughtBookInfo);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetSubPackage), GetSubPackage);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetUserPackage), GetUserPackage);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetPkgCategory), GetPkgCategory);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetDownloadHistoryCategories), GetDownloadHistoryCategories);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetDownloadHistoryContent), GetDownloadHistoryContent);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetFavoriteBook), GetFavoriteBook);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetFavoriteType), GetFavoriteType);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetOtherRecord), GetOtherRecord);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetReaderBookMarkList), GetReaderBookMarkList);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetReaderBookMemoList), GetReaderBookMemoList);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetReaderBookDrawLineList), GetReaderBookDrawLineList);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetReaderBookPaintList), GetReaderBookPaintList);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetMyDocDataByUser), GetMyDocDataByUser);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetReaderScaleRatio), GetReaderScaleRatio);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetChapterNameByPage), GetChapterNameByPage);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetBookChapterDownloadInfoByMask), GetBookChapterDownloadInfoByMask);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetReaderBookCatalogByMask), GetReaderBookCatalogByMask);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetBookAllItemInfoByMask), GetBookAllItemInfoByMask);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetChapterAllItemInfoByMask), GetChapterAllItemInfoByMask);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetVIPArticles), GetVIPArticles);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetVIPArticlesCount), GetVIPArticlesCount);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetWebArticles), GetWebArticles);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetWebArticlesCount), GetWebArticlesCount);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetBannerArticles), GetBannerArticles);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetCollectArticles), GetCollectArticles);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetCollectArticlesCount), GetCollectArticlesCount);
		matcher.addURI(AUTHORITY, GetUriPath(URI_NewRelease), NewRelease);
		matcher.addURI(AUTHORITY, GetUriPath(URI_GetPopular), GetPopular);
		matcher.addURI(AUTHORITY, GetUriPath(URI_ReadUsual), ReadUsual);
		matcher.addURI(AUTHORITY, GetUriPath(URI_CommonModule), CommonModule);
		matcher.addURI(AUTHORITY, GetUriPath(URI_OMIAModule), OMIAModule);
	}

	/** A query in the making: SQL text and the values bound to its placeholders. */
	private static class Query {
		final StringBuilder sql = new StringBuilder();
		final List<String> values = new ArrayList<String>();

		Query(String select) {
			sql.append(select);
		}

		/** Appends the condition with its value, unless the value means "all" (null, "" or "-1"). */
		Query filter(String condition, String value) {
			if (value != null && !"".equals(value) && !"-1".equals(value)) {
				sql.append(" AND ").append(condition);
				values.add(value);
			}
			return this;
		}

		Query args(String... values) {
			for (String v : values) {
				this.values.add(v);
			}
			return this;
		}

		Query tail(String text) {
			sql.append(' ').append(text);
			return this;
		}
	}

	// Columns of a book on the shelf: its detail, the user's downloaded row and its order.
	private static final String BOOK_COLUMNS = "SELECT BookDownloaded._id AS _id, BookDetail.*,"
			+ " BookDownloaded.userId AS userId, BookDownloaded.customCategoryId AS customCategoryId,"
			+ " BookDownloaded.downloadTime AS downloadTime, BookDownloaded.downloadState AS downloadState,"
			+ " BookDownloaded.downloadType AS downloadType, BookDownloaded.downloadProgress AS downloadProgress,"
			+ " BookDownloaded.isDownloaded AS isDownloaded, BookDownloaded.isBookReady AS isBookReady,"
			+ " BookDownloaded.lastReadTime AS lastReadTime, BookDownloaded.accumulationRate AS accumulationRate,"
			+ " BookDownloaded.rate AS rate, BookDownloaded.chapter AS chapter, BookDownloaded.pageNo AS pageNo,"
			+ " BookDownloaded.bookIsTrial AS bookIsTrial, CloudOrderDetail.orderType AS orderType,"
			+ " CloudOrderDetail.packageId AS packageId, CloudOrderDetail.publishTime AS publishTime,"
			+ " CloudOrderDetail.available AS available,"
			+ " (SELECT COUNT(*) FROM CloudOrderDetail O WHERE O.userId = BookDownloaded.userId AND O.bookId = BookDownloaded.bookId) AS multiCount,"
			+ " (SELECT COUNT(*) FROM BookDownloaded S JOIN BookDetail D ON D.bookId = S.bookId"
			+ " WHERE S.userId = BookDownloaded.userId AND D.ISBNId = BookDetail.ISBNId) AS seriesNumber"
			+ " FROM BookDownloaded JOIN BookDetail ON BookDetail.bookId = BookDownloaded.bookId"
			+ " LEFT JOIN CloudOrderDetail ON CloudOrderDetail.userId = BookDownloaded.userId"
			+ " AND CloudOrderDetail.bookId = BookDownloaded.bookId"
			+ " WHERE BookDownloaded.userId = ?";

	// Columns of a book the user owns in the cloud.
	private static final String CLOUD_COLUMNS = "SELECT CloudOrderDetail._id AS _id, BookDetail.*,"
			+ " CloudOrderDetail.userId AS userId, CloudOrderDetail.packageId AS packageId,"
			+ " CloudOrderDetail.orderType AS orderType, CloudOrderDetail.orderTime AS orderTime,"
			+ " CloudOrderDetail.publishTime AS publishTime, CloudOrderDetail.available AS available,"
			+ " CloudBookList.bookIsTrial AS bookIsTrial, BookDownloaded.downloadState AS downloadState,"
			+ " BookDownloaded.isDownloaded AS isDownloaded, BookDownloaded.downloadProgress AS downloadProgress"
			+ " FROM CloudOrderDetail JOIN BookDetail ON BookDetail.bookId = CloudOrderDetail.bookId"
			+ " LEFT JOIN CloudBookList ON CloudBookList.userId = CloudOrderDetail.userId AND CloudBookList.bookId = CloudOrderDetail.bookId"
			+ " LEFT JOIN BookDownloaded ON BookDownloaded.userId = CloudOrderDetail.userId AND BookDownloaded.bookId = CloudOrderDetail.bookId"
			+ " WHERE CloudOrderDetail.userId = ? AND CloudOrderDetail.orderType <> 2";

	// A downloaded book's category: the custom one it is filed under, else the one its download stored.
	private static final String SHELF_CATEGORY = "COALESCE(NULLIF(BookDownloaded.customCategoryId, ''), BookDownloaded.categoryId)";

	private static String arg(String[] args, int i) {
		return args != null && i < args.length ? args[i] : null;
	}

	/** An order clause handed in as an argument; anything but a plain ORDER BY is left out. */
	private static String orderClause(String text) {
		return text != null && text.matches("(?i)\\s*ORDER BY [A-Za-z_.]+( (ASC|DESC))?(\\s*,\\s*[A-Za-z_.]+( (ASC|DESC))?)*\\s*") ? text : "";
	}

	/** "0" sorts by download time, "2" by book name, anything else by last read time. */
	private static String shelfOrder(String order) {
		return "0".equals(order) ? "ORDER BY BookDownloaded.downloadTime DESC"
				: "2".equals(order) ? "ORDER BY BookDetail.bookName"
				: "ORDER BY CAST(IFNULL(BookDownloaded.lastReadTime, BookDownloaded.downloadTime) AS INTEGER) DESC";
	}

	private static Query shelf(String[] a, boolean imported) {
		Query q = new Query(BOOK_COLUMNS);
		q.args(arg(a, 0));
		q.tail(imported ? "AND CloudOrderDetail.orderType = 2" : "AND IFNULL(CloudOrderDetail.orderType, 0) <> 2");
		q.filter(imported ? "BookDetail.categoryId = ?" : SHELF_CATEGORY + " = ?", arg(a, 1))
				.filter("BookDetail.format = ?", arg(a, 2));
		String pkg = arg(a, 3);
		if ("0".equals(pkg)) {
			q.tail("AND CloudOrderDetail.orderType = 0");
		} else {
			q.filter("CloudOrderDetail.packageId = ?", pkg);
		}
		if ("true".equals(arg(a, 5))) {
			q.tail("AND BookDownloaded.isDownloaded = 1");
		}
		return q;
	}

	private static Query notes(String table, String[] a) {
		return new Query("SELECT * FROM " + table + " WHERE userId = ? AND bookId = ?")
				.tail(orderClause(arg(a, 2))).args(arg(a, 0), arg(a, 1));
	}

	@Override
	public boolean initCreate() {
		mDatabase = BookDB4.getDatabase(getContext());
		return mDatabase != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] a, String sortOrder) {
		Query q = build(uri, a == null ? new String[0] : a);
		Cursor cursor = mDatabase.getReadableDatabase().rawQuery(q.sql.toString(), q.values.toArray(new String[0]));
		// The download history reloads when its table changes, which BookDBProvider reports on the table's URI.
		int match = matcher.match(uri);
		cursor.setNotificationUri(getContext().getContentResolver(),
				match == GetDownloadHistoryContent || match == GetDownloadHistoryCategories ? BookDBProvider.URI_DownloadHistory : uri);
		return cursor;
	}

	private Query build(Uri uri, String[] a) {
		String user = arg(a, 0);
		switch (matcher.match(uri)) {
		case GetBookDownloadedAllItem:
			return new Query(BOOK_COLUMNS + " AND BookDownloaded.isDownloaded = 0 AND BookDownloaded.downloadType <> 0"
					+ " ORDER BY BookDownloaded.downloadState ASC, BookDownloaded.downloadTime ASC").args(user);
		case GetBookDownloadedCount:
			return new Query("SELECT COUNT(*) AS count FROM BookDownloaded WHERE userId = ? AND isDownloaded = 0 AND downloadType <> 0").args(user);
		case GetSearchBookByPinyin: {
			String like = "%" + arg(a, 0) + "%";
			String pinyin = "%" + arg(a, 2) + "%";
			return new Query(CLOUD_COLUMNS + " AND (BookDetail.bookName LIKE ? OR BookDetail.bookAuthor LIKE ?"
					+ " OR BookDetail.bookNamePinyin LIKE ? OR BookDetail.bookAuthorPinyin LIKE ?)"
					+ " GROUP BY BookDetail.bookId ORDER BY BookDetail.bookNamePinyin").args(arg(a, 1), like, like, pinyin, pinyin);
		}
		case GetRecommendBook:
			return new Query("SELECT * FROM RecommendBook WHERE userId = ? AND IFNULL(available, 1) <> 0 ORDER BY CAST(rank AS INTEGER)").args(user);
		case GetRecommendBookCount:
			return new Query("SELECT COUNT(*) AS count FROM RecommendBook WHERE userId = ? AND IFNULL(available, 1) <> 0").args(user);
		case GetRecommendKeyword:
			return new Query("SELECT * FROM BookSearch ORDER BY _id");
		case GetRecommendArticle:
		case GetLocalRecommendArticle:
			return new Query("SELECT * FROM RecommendArticle WHERE userId = ? AND IFNULL(available, 1) <> 0 ORDER BY CAST(priority AS INTEGER)").args(user);
		case GetRecommendArticleCount:
			return new Query("SELECT COUNT(*) AS count FROM RecommendArticle WHERE userId = ? AND IFNULL(available, 1) <> 0").args(user);
		case GetCloudExContent:
		case GetCloudExContentLimited: {
			// The callers pass the category (an extra one such as "000000" is kept as extraCategoryId)
			// and then the package ("0": the books bought one by one).
			String category = arg(a, 1);
			Query q = new Query(CLOUD_COLUMNS).args(user).filter(BookLogic.isExtraCategoryId(category)
					? "BookDetail.extraCategoryId = ?" : "BookDetail.categoryId = ?", category);
			if ("0".equals(arg(a, 2))) {
				q.tail("AND CloudOrderDetail.orderType = 0");
			} else {
				q.filter("CloudOrderDetail.packageId = ?", arg(a, 2));
			}
			return q.tail("GROUP BY BookDetail.bookId ORDER BY CAST(CloudOrderDetail.orderTime AS INTEGER) DESC");
		}
		case GetCloudContentCount:
			return new Query("SELECT COUNT(DISTINCT bookId) AS count FROM CloudOrderDetail WHERE userId = ? AND orderType <> 2").args(user);
		case GetSeriesBooks:
		case GetLocalSeriesBooks:
			return new Query(CLOUD_COLUMNS).args(user).filter("BookDetail.categoryId = ?", arg(a, 1))
					.filter("BookDetail.format = ?", arg(a, 2)).filter("BookDetail.ISBNId = ?", arg(a, 4))
					.tail("GROUP BY BookDetail.bookId ORDER BY CAST(CloudOrderDetail.publishTime AS INTEGER) DESC");
		case GetTrackBooks:
			return new Query("SELECT * FROM Subscription WHERE userId = ? ORDER BY createDate DESC").args(user);
		case GetTrackBooksCount:
			return new Query("SELECT COUNT(*) AS count FROM Subscription WHERE 1 = 1").filter("userId = ?", SystemManager.getInstance().getCurrentUser()).filter("bookISBN = ?", arg(a, 3));
		case GetTrackSeriesBooks:
			return new Query(CLOUD_COLUMNS).args(user).filter("BookDetail.ISBNId = ?", arg(a, 4))
					.tail("GROUP BY BookDetail.bookId ORDER BY CAST(CloudOrderDetail.publishTime AS INTEGER) DESC");
		case GetLocalDownloadedSeriesContent: {
			Query q = shelf(a, false);
			return q.tail("GROUP BY BookDetail.ISBNId " + shelfOrder(arg(a, 4)));
		}
		case GetLocalDownloadedContent:
		case GetLocalContent: {
			return shelf(a, false).tail(shelfOrder(arg(a, 4)));
		}
		case GetLocalImportContent:
			return shelf(a, true).tail(shelfOrder(arg(a, 4)));
		case GetCustomCategoryContent: {
			Query q = new Query(BOOK_COLUMNS).args(user).filter("CloudOrderDetail.packageId = ?", arg(a, 1))
					.filter("BookDownloaded.customCategoryId = ?", arg(a, 3));
			return q.tail(shelfOrder(arg(a, 2)));
		}
		case GetLocalCategory:
			return new Query("SELECT * FROM CustomCategories WHERE userId = ? ORDER BY CAST(rank AS INTEGER)").args(user);
		case GetCustomCategoryList:
			return new Query("SELECT * FROM CustomCategories WHERE customCategoryId = ?").args(user);
		case GetDownloadFilterCategories:
		case GetCustomFilterCategories:
			// "All" first, then each category the user's downloaded books are filed under.
			return new Query("SELECT '-1' AS customCategoryId, ? AS name, -1 AS rank UNION SELECT DISTINCT CustomCategories.customCategoryId,"
					+ " CustomCategories.name, CAST(CustomCategories.rank AS INTEGER) FROM BookDownloaded JOIN CustomCategories"
					+ " ON CustomCategories.userId = BookDownloaded.userId AND CustomCategories.customCategoryId = " + SHELF_CATEGORY
					+ " WHERE BookDownloaded.userId = ? ORDER BY rank").args(getContext().getString(R.string.pkg_all), user);
		case GetDownloadFilterPackage:
		case GetCustomFilterPackage:
			return new Query("SELECT DISTINCT UserPKG.* FROM BookDownloaded JOIN CloudOrderDetail ON CloudOrderDetail.userId = BookDownloaded.userId"
					+ " AND CloudOrderDetail.bookId = BookDownloaded.bookId JOIN BookDetail ON BookDetail.bookId = BookDownloaded.bookId"
					+ " JOIN UserPKG ON UserPKG.userId = CloudOrderDetail.userId AND UserPKG.packageId = CloudOrderDetail.packageId"
					+ " WHERE BookDownloaded.userId = ?").args(user).filter("BookDetail.categoryId = ?", arg(a, 1));
		case GetCloudFilterCategories:
			return new Query("SELECT DISTINCT Categories.* FROM CloudOrderDetail JOIN BookDetail ON BookDetail.bookId = CloudOrderDetail.bookId"
					+ " JOIN Categories ON Categories.categoryId = BookDetail.categoryId WHERE CloudOrderDetail.userId = ?")
					.args(user).filter("CloudOrderDetail.packageId = ?", arg(a, 1)).tail("ORDER BY Categories.categoryId");
		case GetSubFilterCategories:
			return new Query("SELECT * FROM SubCategory WHERE IFNULL(userId, ?) = ?").args(user, user);
		case GetBookshelfUserFilterPackage:
		case GetSubPackage:
		case GetUserPackage:
			return new Query("SELECT * FROM UserPKG WHERE userId = ? AND IFNULL(available, 1) <> 0 ORDER BY packageId").args(user);
		case GetBoughtBookInfo:
			// The last purchase time and the days it is shown, which the package sync copies into each package row.
			return new Query("SELECT IFNULL(last_time_bought_book, '') AS last_time_bought_book, IFNULL(days_show_new_book, '') AS days_show_new_book"
					+ " FROM UserPKG WHERE userId = ? LIMIT 1").args(user);
		case GetPkgCategory:
			return new Query("SELECT * FROM CustomCategories WHERE userId = ?").args(user).filter("packageId = ?", arg(a, 1))
					.tail("ORDER BY CAST(rank AS INTEGER)");
		case GetDownloadHistoryCategories:
			return new Query("SELECT DISTINCT fixCategory, fixCategoryName FROM DownloadHistory WHERE userId = ?").args(user);
		case GetDownloadHistoryContent:
			return new Query("SELECT * FROM DownloadHistory WHERE userId = ?").args(user).filter("fixCategory = ?", arg(a, 1))
					.tail("1".equals(arg(a, 2)) ? "ORDER BY bookName" : "ORDER BY CAST(downloadtime AS INTEGER) DESC");
		case GetFavoriteBook:
			return new Query("SELECT * FROM ReadReportFavoriteBook WHERE userId = ?").args(user).filter("reportType = ?", arg(a, 1));
		case GetFavoriteType:
			// The period's favourite categories with their names and the seconds read in books of each (as the report gave them), the first N.
			return new Query("SELECT F.categoryId AS _id, COALESCE((SELECT categoryName FROM Categories WHERE categoryId = F.categoryId LIMIT 1),"
					+ " (SELECT name FROM CustomCategories WHERE customCategoryId = F.categoryId LIMIT 1), F.categoryId) AS name,"
					+ " IFNULL(F.readTimeSec, 0) AS readTimeSec"
					+ " FROM ReadReportFavoriteCategory F WHERE F.userId = ? AND F.reportType = ? ORDER BY readTimeSec DESC LIMIT ?")
					.args(user, arg(a, 1), arg(a, 2));
		case GetOtherRecord:
			return new Query("SELECT * FROM ReadReportSummary WHERE userId = ?").args(user).filter("reportType = ?", arg(a, 1));
		case GetReaderBookMarkList:
			return notes("BookMark", a);
		case GetReaderBookMemoList:
			return notes("BookMemo", a);
		case GetReaderBookDrawLineList:
			return notes("BookDrawLine", a);
		case GetReaderBookPaintList:
			return notes("BookPaint", a);
		case GetMyDocDataByUser:
			return new Query("SELECT * FROM (SELECT _id, 'BookMark' AS type, bookId, chapter, pageNo, fileName, NULL AS note, NULL AS color,"
					+ " lastModifiedTime, syncId FROM BookMark WHERE userId = ?"
					+ " UNION ALL SELECT _id, 'Memo', bookId, chapter, pageNo, fileName, note, maskColor, lastModifiedTime, syncId FROM BookMemo WHERE userId = ?"
					+ " UNION ALL SELECT _id, 'DrawLine', bookId, chapter, pageNo, fileName, note, color, lastModifiedTime, syncId FROM BookDrawLine WHERE userId = ?"
					+ " UNION ALL SELECT _id, 'Paint', bookId, chapter, pageNo, fileName, note, NULL, lastModifiedTime, syncId FROM BookPaint WHERE userId = ?"
					+ " UNION ALL SELECT _id, 'Cut', bookId, chapter, pageNo, fileName, note, NULL, lastModifiedTime, syncId FROM BookCut WHERE userId = ?"
					+ ") ORDER BY CAST(lastModifiedTime AS INTEGER) DESC").args(user, user, user, user, user);
		case GetReaderScaleRatio:
			return new Query("SELECT scaleRatio, offsetX, offsetY, scaleRatioLock FROM BookDownloaded WHERE userId = ? AND bookId = ?").args(user, arg(a, 1));
		case GetChapterNameByPage:
			return new Query("SELECT ChapterDetail.chapterId AS chapterId, ChapterDetail.name AS name, ChapterDetail.chapter AS chapter"
					+ " FROM ItemDetail JOIN ChapterDetail ON ChapterDetail.chapterId = ItemDetail.chapterId"
					+ " WHERE ItemDetail.bookId = ? AND ItemDetail.pageNo = ?").args(arg(a, 0), arg(a, 1));
		case GetBookChapterDownloadInfoByMask:
		case GetReaderBookCatalogByMask: {
			// With each chapter, its first page and its parts (items; a chapter without any is one part):
			// how many there are, how many are downloaded and the sum of their download percentages.
			String items = " FROM ItemDetail I WHERE I.bookId = ChapterDetail.bookId AND I.chapter = ChapterDetail.chapter)";
			String done = "IFNULL(ChapterDownloaded.isDownloaded, 0)";
			Query q = new Query("SELECT ChapterDetail.*, " + done + " AS isDownloaded, IFNULL((SELECT MIN(I.pageNo)" + items + ", 0) AS pageNo,"
					+ " MAX(1, (SELECT COUNT(*)" + items + ") AS totalNum, IFNULL((SELECT SUM(I.isDownloaded)" + items + ", " + done
					+ ") AS downloadedNum, IFNULL((SELECT SUM(I.progress)" + items + ", " + done + " * 100) AS allDownloadProgress FROM ChapterDetail"
					+ " LEFT JOIN ChapterDownloaded ON ChapterDownloaded.chapterId = ChapterDetail.chapterId AND ChapterDownloaded.userId = ?"
					+ " WHERE ChapterDetail.bookId = ? AND ChapterDetail.chapter NOT IN (SELECT chapter FROM BookMask WHERE bookId = ChapterDetail.bookId)")
					.args(user, arg(a, 1));
			if ("1".equals(arg(a, 4))) {
				q.tail("AND ChapterDetail.showInCatalog = 1");
			}
			return q.tail(orderClause(arg(a, 3)));
		}
		case GetBookAllItemInfoByMask:
			return new Query("SELECT * FROM ItemDetail WHERE bookId = ?" + NOT_MASKED + " ORDER BY pageNo ASC").args(arg(a, 0));
		case GetChapterAllItemInfoByMask:
			return new Query("SELECT * FROM ItemDetail WHERE bookId = ? AND chapter = ?" + NOT_MASKED + " ORDER BY pageNo ASC")
					.args(arg(a, 0), arg(a, 1));
		case GetVIPArticles:
		case GetBannerArticles:
			return new Query("SELECT * FROM RecommendArticle WHERE userId = ?").args(user).filter("packageId = ?", arg(a, 1))
					.filter("categoryId = ?", arg(a, 2)).tail("ORDER BY CAST(priority AS INTEGER)");
		case GetVIPArticlesCount:
			return new Query("SELECT COUNT(*) AS count FROM RecommendArticle WHERE userId = ?").args(user).filter("packageId = ?", arg(a, 1));
		case GetWebArticles:
			return new Query("SELECT * FROM WebArticles WHERE userId = ?").args(user).filter("categoryId = ?", arg(a, 2))
					.tail("ORDER BY CAST(priority AS INTEGER)");
		case GetWebArticlesCount:
			return new Query("SELECT COUNT(*) AS count FROM WebArticles WHERE userId = ?").args(user);
		case GetCollectArticles:
			return new Query("SELECT * FROM CollectArticles WHERE userId = ? ORDER BY CAST(lastTime AS INTEGER) DESC").args(user);
		case GetCollectArticlesCount:
			return new Query("SELECT COUNT(*) AS count FROM CollectArticles WHERE userId = ?").args(user);
		case NewRelease:
			return module("NewRelease", arg(a, 0), arg(a, 1), null, arg(a, 2), "");
		case GetPopular:
			return module("Popular", arg(a, 0), arg(a, 1), null, arg(a, 2), "");
		case ReadUsual:
			return module("ReadUsual", arg(a, 0), arg(a, 1), null, arg(a, 2), "");
		case CommonModule:
			return module("CommonModuleData", user, arg(a, 1), arg(a, 2), arg(a, 3), "ORDER BY CAST(M.priority AS INTEGER)");
		case OMIAModule:
			return new Query("SELECT * FROM OMIAEventArticle WHERE userId = ? ORDER BY CAST(priority AS INTEGER)").args(user);
		default:
			throw new IllegalArgumentException("query: Unknown URI " + uri);
		}
	}

	private static final String NOT_MASKED = " AND chapter NOT IN (SELECT chapter FROM BookMask WHERE BookMask.bookId = ItemDetail.bookId)";

	/**
	 * The home data is stored under the home's package (BookShelfLogic.getDefaultPackage): the first of the
	 * user's packages whose id holds the asked one ("PKG_10001"), or "" when the user has none.
	 */
	private static final String HOME_PACKAGE = "M.packageId = IFNULL((SELECT MIN(U.packageId) FROM UserPKG U"
			+ " WHERE U.userId = M.userId AND INSTR(U.packageId, ?) > 0), '')";

	/**
	 * A home module's rows of one type (0 book, 1 audio, 2 OMIA article) with the book's detail, whether
	 * the user follows it and whether it is downloaded; type 4 counts the rows of each type instead
	 * (DataType, Count).
	 */
	private static Query module(String table, String user, String pkg, String category, String type, String order) {
		boolean count = "4".equals(type);
		Query q = new Query(count ? "SELECT M.type AS DataType, COUNT(*) AS Count FROM " + table + " M WHERE M.userId = ?"
				: "SELECT M.*, BookDetail.lastModifiedTime AS lastModifiedTime, BookDetail.description AS description,"
				+ " BookDetail.extraCategoryId AS extraCategoryId,"
				+ " CASE WHEN EXISTS (SELECT 1 FROM Subscription S WHERE S.userId = M.userId AND S.type = M.type"
				+ " AND S.uniqueId = M.uniqueId) THEN '1' ELSE '0' END AS IsSubscription,"
				+ " IFNULL((SELECT D.isDownloaded FROM BookDownloaded D WHERE D.userId = M.userId AND D.bookId = M.bookId), 0) AS IsDownloaded"
				+ " FROM " + table + " M LEFT JOIN BookDetail ON BookDetail.bookId = M.bookId WHERE M.userId = ?")
				.args(user).filter(HOME_PACKAGE, pkg).filter("M.categoryId = ?", category);
		return count ? q.tail("GROUP BY M.type") : q.filter("M.type = ?", type).tail(order);
	}

	/** The queries have no rows of their own: an update only tells their watchers to reload. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (matcher.match(uri) == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("update: Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new IllegalArgumentException("insert: Unknown URI " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new IllegalArgumentException("delete: Unknown URI " + uri);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		throw new IllegalArgumentException("bulkInsert: Unknown URI " + uri);
	}
}
