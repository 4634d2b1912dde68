/*
 * Applies server sync data to the local book database through a content provider that only handles
 * update and bulkInsert calls; delete, insert and query always throw. Each incoming URI is matched
 * to an integer code by a static UriMatcher. bulkInsert sends batches of ContentValues to one of
 * three strategies: update-else-insert per row, delete-then-insert, or update-else-insert followed
 * by deletion of rows the server no longer has. update runs fixed SQL statements that rewrite
 * user-keyed ids or reading progress. Both entry points run on the writable handle from a shared
 * static database and, once a branch finishes without an exception, notify content observers on
 * the related table URIs and on the request URI.
 */
package com.cyvoria.eReader.db.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.BookBeanToContentValues;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.db.book.data.Log;
import com.cyvoria.eReader.db.book.table.AttentBookTable;
import com.cyvoria.eReader.db.book.table.BookDetailTable;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.book.table.BookLimitationTable;
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import com.cyvoria.eReader.db.book.table.BookMaskTable;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.book.table.BookPaintTable;
import com.cyvoria.eReader.db.book.table.BookSearchTable;
import com.cyvoria.eReader.db.book.table.CategoriesTable;
import com.cyvoria.eReader.db.book.table.CloudBookListTable;
import com.cyvoria.eReader.db.book.table.CloudOrderDetailTable;
import com.cyvoria.eReader.db.book.table.CustomCategoriesTable;
import com.cyvoria.eReader.db.book.table.PackagesTable;
import com.cyvoria.eReader.db.book.table.PushItemTable;
import com.cyvoria.eReader.db.book.table.QuestionsTable;
import com.cyvoria.eReader.db.book.table.ReadReportFavoriteBookTable;
import com.cyvoria.eReader.db.book.table.ReadReportFavoriteCategoryTable;
import com.cyvoria.eReader.db.book.table.ReadReportSummaryTable;
import com.cyvoria.eReader.db.book.table.RecommendArticleTable;
import com.cyvoria.eReader.db.book.table.RecommendBookTable;
import com.cyvoria.eReader.db.book.table.SeriesCountTable;
import com.cyvoria.eReader.db.book.table.SubCategoryTable;
import com.cyvoria.eReader.db.book.table.SubscriptionTable;
import com.cyvoria.eReader.db.book.table.TicketsTable;
import com.cyvoria.eReader.db.book.table.UserPKGTable;
import com.cyvoria.eReader.db.book.table.WebArticlesTable;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callers reach this provider only through the public URI constants below; every URI maps to
 * exactly one code in the matcher, and that code selects a table and a sync strategy.
 */
public class CloudUpdateProvider extends BaseDBProvider {

	/**
	 * Static, so every instance of the provider shares the handle assigned by the most recent
	 * initCreate call; update and bulkInsert dereference it without a null check.
	 */
	private static HamiDatabase mDatabase;

	/**
	 * Authority under which the matcher registers every path and from which each public URI is
	 * built, so changing it moves all URIs together.
	 */
	private static final String AUTHORITY = "com.she.eReader.eink.db.provider.CloudUpdateProvider";

	/**
	 * Match codes returned by the UriMatcher; each value appears in exactly one switch case of
	 * update or bulkInsert.
	 */
	private static final int Sync_BookDetail = 1;

	private static final int Sync_Categories = 2;


	private static final int Sync_CloudBookList = 3;

	private static final int Sync_CloudOrderDetail = 4;

	private static final int Sync_UserPKG = 5;

	private static final int Sync_PushItem = 6;

	private static final int Sync_BookSearch = 7;

	private static final int Sync_RecommendBook = 8;
	private static final int Sync_RecommendArticle = 9;
	private static final int Sync_BookLimit = 10;
	private static final int Sync_Subscription = 11;
	private static final int Sync_AttentBook = 12;

	private static final int Sync_Package = 14;
	private static final int Sync_BookMask = 15;

	private static final int Sync_ReadReportFavoriteBook = 16;	//讀後感-回報-同步用
	private static final int Sync_ReadReportFavoriteCategory = 17; //讀後感-回報-同步用
	private static final int Sync_ReadReportSummary = 18;//讀後感-回報-同步用

	private static final int Sync_Tickets = 19; // 絕版書回贈票卷

	private static final int Sync_WebArticles = 20; // Banner、VIP會員專屬 - 顯示的資料

	private static final int Sync_Article_Categories = 21; // 首頁-選子集資訊區的Banner、VIP會員專屬-的排序，先刪除再新增

	/**
	 * Codes handled by update rather than bulkInsert, together with
	 * Update_BookDownloaded_Rate_UserId and Clear_ExtraCategoryId below.
	 */
	private static final int Update_BookCut_UserId = 22;
	private static final int Update_BookPaint_UserId = 23;
	private static final int Update_BookMark_UserId = 24;
	private static final int Update_BookMemo_UserId = 25;
	private static final int Update_BookDrawLine_UserId = 26;
	private static final int Update_BookDownloaded_UserId = 27;
	private static final int Update_ChpaterDownloaded_UserId = 28;
	private static final int Update_CloudBookList_UserId = 29;
	private static final int Update_CloudOrderDetail_UserId = 30;

	private static final int Sync_Questions = 31;//常見問題解答
	private static final int Sync_Server_BookMark = 32;
	private static final int Sync_Server_BookMemo = 33;
	private static final int Sync_Server_BookDrawline = 34;
	private static final int Sync_Server_BookTuya = 35;

	//序列號加購項目
	private static final int Sync_SeriesCount = 36;
	private static final int Update_BookDownloaded_Rate_UserId = 37;

	//子集資訊
	private static final int Sync_SubCategory = 38;

	//分集下載
	private static final int Sync_PkgCategory = 39;

	//清空ExtraCategoryId
	private static final int Clear_ExtraCategoryId = 40;

	/**
	 * The path segment of each URI is the same text as the constant name of its match code, and
	 * the static block registers it by passing the URI through GetUriPath.
	 */
	public static final Uri URI_InsertOrUpdate_BookDetail
			= Uri.parse("content://"+AUTHORITY+"/Sync_BookDetail");

	public static final Uri URI_InsertOrUpdate_Categories
			= Uri.parse("content://"+AUTHORITY+"/Sync_Categories");

	public static final Uri URI_InsertOrUpdate_CloudBookList
			= Uri.parse("content://"+AUTHORITY+"/Sync_CloudBookList");

	public static final Uri URI_InsertOrUpdate_CloudOrderDetail
			= Uri.parse("content://"+AUTHORITY+"/Sync_CloudOrderDetail");

	public static final Uri URI_InsertOrUpdate_Package
			= Uri.parse("content://"+AUTHORITY+"/Sync_Package");


	public static final Uri URI_InsertOrUpdate_UserPKG
			= Uri.parse("content://"+AUTHORITY+"/Sync_UserPKG");

	public static final Uri URI_InsertOrUpdate_PushItem
			= Uri.parse("content://"+AUTHORITY+"/Sync_PushItem");

	public static final Uri URI_InsertOrUpdate_RecommendArticle
			= Uri.parse("content://"+AUTHORITY+"/Sync_RecommendArticle");

	public static final Uri URI_InsertOrUpdate_WebArticles
			= Uri.parse("content://"+AUTHORITY+"/Sync_WebArticles");

	public static final Uri URI_InsertOrUpdate_Questions
			= Uri.parse("content://"+AUTHORITY+"/Sync_Questions");

	public static final Uri URI_InsertOrUpdate_SubCategory
			= Uri.parse("content://"+AUTHORITY+"/Sync_SubCategory");

	public static final Uri URI_UpdateOrInsertAndDelete_Subscription
			= Uri.parse("content://"+AUTHORITY+"/Sync_Subscription");

	public static final Uri URI_DeleteAndInsert_RecommendBook
			= Uri.parse("content://"+AUTHORITY+"/Sync_RecommendBook");

	public static final Uri URI_DeleteAndInsert_BookLimit
			= Uri.parse("content://"+AUTHORITY+"/Sync_BookLimit");

	public static final Uri URI_DeleteAndInsert_BookSearch
			= Uri.parse("content://"+AUTHORITY+"/Sync_BookSearch");

	public static final Uri URI_DeleteAndInsert_AttentBook
			= Uri.parse("content://"+AUTHORITY+"/Sync_AttentBook");

	public static final Uri URI_DeleteAndInsert_BookMask
			= Uri.parse("content://"+AUTHORITY+"/Sync_BookMask");

	public static final Uri URI_DeleteAndInsert_ReadReportFavoriteBook
			= Uri.parse("content://"+AUTHORITY+"/Sync_ReadReportFavoriteBook");

	public static final Uri URI_DeleteAndInsert_ReadReportFavoriteCategory
			= Uri.parse("content://"+AUTHORITY+"/Sync_ReadReportFavoriteCategory");

	public static final Uri URI_DeleteAndInsert_ReadReportSummary
			= Uri.parse("content://"+AUTHORITY+"/Sync_ReadReportSummary");

	public static final Uri URI_DeleteAndInsert_Tickets
			= Uri.parse("content://"+AUTHORITY+"/Sync_Tickets");

	public static final Uri URI_DeleteAndInsert_Article_Categories
			= Uri.parse("content://"+AUTHORITY+"/Sync_Article_Categories");

	public static final Uri URI_UpdateBookCutUserId
			= Uri.parse("content://"+AUTHORITY+"/Update_BookCut_UserId");

	public static final Uri URI_UpdateBookPaintUserId
			= Uri.parse("content://"+AUTHORITY+"/Update_BookPaint_UserId");

	public static final Uri URI_UpdateBookMarkUserId
			= Uri.parse("content://"+AUTHORITY+"/Update_BookMark_UserId");

	public static final Uri URI_UpdateBookMemoUserId
			= Uri.parse("content://"+AUTHORITY+"/Update_BookMemo_UserId");

	public static final Uri URI_UpdateBookDrawLineUserId
			= Uri.parse("content://"+AUTHORITY+"/Update_BookDrawLine_UserId");

	public static final Uri URI_UpdateBookDownloadedUserId
			= Uri.parse("content://"+AUTHORITY+"/Update_BookDownloaded_UserId");

	public static final Uri URI_UpdateChpaterDownloadedUserId
			= Uri.parse("content://"+AUTHORITY+"/Update_ChpaterDownloaded_UserId");

	public static final Uri URI_UpdateCloudBookListUserId
			= Uri.parse("content://"+AUTHORITY+"/Update_CloudBookList_UserId");

	public static final Uri URI_UpdateCloudOrderDetailUserId
			= Uri.parse("content://"+AUTHORITY+"/Update_CloudOrderDetail_UserId");

	public static final Uri URI_UpdateOrInsertAndDelete_Server_BookMark
			= Uri.parse("content://"+AUTHORITY+"/Sync_Server_BookMark");

	public static final Uri URI_UpdateOrInsertAndDelete_Server_BookMemo
			= Uri.parse("content://"+AUTHORITY+"/Sync_Server_BookMemo");

	public static final Uri URI_UpdateOrInsertAndDelete_Server_BookDrawline
			= Uri.parse("content://"+AUTHORITY+"/Sync_Server_BookDrawline");

	public static final Uri URI_UpdateOrInsertAndDelete_Server_BookTuya
			= Uri.parse("content://"+AUTHORITY+"/Sync_Server_BookTuya");

	//序列號加購項目
	public static final Uri URI_InsertOrUpdate_SeriesCount
			= Uri.parse("content://"+AUTHORITY+"/Sync_SeriesCount");

	public static final Uri URI_Update_BookDownloaded_Rate_UserId
			= Uri.parse("content://"+AUTHORITY+"/Update_BookDownloaded_Rate_UserId");

	public static final Uri URI_InsertOrUpdate_PkgCategory
			= Uri.parse("content://"+AUTHORITY+"/Sync_PkgCategory");

	public static final Uri URI_Clear_ExtraCategoryId
			= Uri.parse("content://"+AUTHORITY+"/Clear_ExtraCategoryId");

	/**系統註冊UriMatcher*/
	private static final UriMatcher matcher;
	static {
		// NO_MATCH as the root code makes unregistered URIs fall into the default branches, which
		// throw IllegalArgumentException.
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, GetUriPath(URI_InsertOrUpdate_BookDetail)
				, Sync_BookDetail);
		matcher.addURI(AUTHORITY, GetUriPath(URI_InsertOrUpdate_Categories)
				, Sync_Categories);
		matcher.addURI(AUTHORITY, GetUriPath(URI_InsertOrUpdate_CloudBookList)
				, Sync_CloudBookList);
		matcher.addURI(AUTHORITY, GetUriPath(URI_InsertOrUpdate_PushItem)
				, Sync_PushItem);
		matcher.addURI(AUTHORITY, GetUriPath(URI_InsertOrUpdate_Package)
				, Sync_Package);
		matcher.addURI(AUTHORITY, GetUriPath(URI_InsertOrUpdate_CloudOrderDetail)
				, Sync_CloudOrderDetail);
		matcher.addURI(AUTHORITY, GetUriPath(URI_InsertOrUpdate_UserPKG)
				, Sync_UserPKG);
		matcher.addURI(AUTHORITY, GetUriPath(URI_InsertOrUpdate_RecommendArticle)
				, Sync_RecommendArticle);
		matcher.addURI(AUTHORITY, GetUriPath(URI_InsertOrUpdate_WebArticles)
				, Sync_WebArticles);
		matcher.addURI(AUTHORITY, GetUriPath(URI_InsertOrUpdate_Questions)
				, Sync_Questions);
		matcher.addURI(AUTHORITY, GetUriPath(URI_InsertOrUpdate_SubCategory)
				, Sync_SubCategory);

		matcher.addURI(AUTHORITY, GetUriPath(URI_DeleteAndInsert_RecommendBook)
				, Sync_RecommendBook);
		matcher.addURI(AUTHORITY, GetUriPath(URI_DeleteAndInsert_BookLimit)
				, Sync_BookLimit);
		matcher.addURI(AUTHORITY, GetUriPath(URI_DeleteAndInsert_BookSearch)
				, Sync_BookSearch);
		matcher.addURI(AUTHORITY, GetUriPath(URI_DeleteAndInsert_AttentBook)
				, Sync_AttentBook);
		matcher.addURI(AUTHORITY, GetUriPath(URI_DeleteAndInsert_BookMask)
				, Sync_BookMask);
		matcher.addURI(AUTHORITY, GetUriPath(URI_DeleteAndInsert_ReadReportFavoriteBook)
				, Sync_ReadReportFavoriteBook);
		matcher.addURI(AUTHORITY, GetUriPath(URI_DeleteAndInsert_ReadReportFavoriteCategory)
				, Sync_ReadReportFavoriteCategory);
		matcher.addURI(AUTHORITY, GetUriPath(URI_DeleteAndInsert_ReadReportSummary)
				, Sync_ReadReportSummary);
		matcher.addURI(AUTHORITY, GetUriPath(URI_DeleteAndInsert_Tickets)
				, Sync_Tickets);

		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateOrInsertAndDelete_Subscription)
				, Sync_Subscription);
		matcher.addURI(AUTHORITY, GetUriPath(URI_DeleteAndInsert_Article_Categories)
				, Sync_Article_Categories);

		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateBookCutUserId)
				, Update_BookCut_UserId);
		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateBookPaintUserId)
				, Update_BookPaint_UserId);
		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateBookMarkUserId)
				, Update_BookMark_UserId);
		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateBookMemoUserId)
				, Update_BookMemo_UserId);
		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateBookDrawLineUserId)
				, Update_BookDrawLine_UserId);
		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateBookDownloadedUserId)
				, Update_BookDownloaded_UserId);
		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateChpaterDownloadedUserId)
				, Update_ChpaterDownloaded_UserId);
		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateCloudBookListUserId)
				, Update_CloudBookList_UserId);
		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateCloudOrderDetailUserId)
				, Update_CloudOrderDetail_UserId);

		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateOrInsertAndDelete_Server_BookMark)
				, Sync_Server_BookMark);
		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateOrInsertAndDelete_Server_BookMemo)
				, Sync_Server_BookMemo);
		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateOrInsertAndDelete_Server_BookDrawline)
				, Sync_Server_BookDrawline);
		matcher.addURI(AUTHORITY, GetUriPath(URI_UpdateOrInsertAndDelete_Server_BookTuya)
				, Sync_Server_BookTuya);

		//序列號加購項目
		matcher.addURI(AUTHORITY, GetUriPath(URI_InsertOrUpdate_SeriesCount)
				, Sync_SeriesCount);
		matcher.addURI(AUTHORITY, GetUriPath(URI_Update_BookDownloaded_Rate_UserId)
				, Update_BookDownloaded_Rate_UserId);

		matcher.addURI(AUTHORITY, GetUriPath(URI_InsertOrUpdate_PkgCategory)
				, Sync_PkgCategory);

		matcher.addURI(AUTHORITY, GetUriPath(URI_Clear_ExtraCategoryId)
				, Clear_ExtraCategoryId);
	}

	@Override
	public boolean initCreate() {
		// A null return from BookDB4.getDatabase makes this method report failure by returning
		// false.
		mDatabase = BookDB4.getDatabase(getContext());
		return mDatabase != null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Rows are removed only as a side effect of the bulkInsert sync strategies, never through
		// this entry point.
		throw new IllegalArgumentException("delete : Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new IllegalArgumentException("insert : Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		throw new IllegalArgumentException("query : Unknown URI " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		// Obtained before the try block, so a failure to open the database propagates to the
		// caller instead of being printed and swallowed.
		final SQLiteDatabase db = mDatabase.getWritableDatabase();
		try
		{
			switch(matcher.match(uri))
			{
				case Update_BookCut_UserId:
				{
					// Rebuilds the composite key from the new user: with userId "u1" and a row
					// whose bookId is "b9", BDId becomes "u1_b9" and userId becomes "u1". Both
					// placeholders take the same userId value; the caller's selection is spliced
					// in as raw SQL after WHERE and must be a complete condition. A missing userId
					// key binds the text "null", because String.valueOf of null yields that.
					db.execSQL("UPDATE BookCut SET BDId = ?"
							+ "||'_'||bookId,userId = ? "
							+ "WHERE "+selection,
							new Object[] {String.valueOf(values.get("userId")), String.valueOf(values.get("userId"))});

					break;
				}
				case Update_BookPaint_UserId:
				{
					db.execSQL("UPDATE BookPaint SET BDId = ?"
							+ "||'_'||bookId,userId = ? "
							+ "WHERE "+selection,
							new Object[] {String.valueOf(values.get("userId")), String.valueOf(values.get("userId"))});

					break;
				}
				case Update_BookMark_UserId:
				{
					db.execSQL("UPDATE BookMark SET BDId = ?"
							+ "||'_'||bookId,userId = ? "
							+ "WHERE "+selection,
							new Object[] {String.valueOf(values.get("userId")), String.valueOf(values.get("userId"))});

					break;
				}
				case Update_BookMemo_UserId:
				{
					db.execSQL("UPDATE BookMemo SET BDId = ?"
							+ "||'_'||bookId,userId = ? "
							+ "WHERE "+selection,
							new Object[] {String.valueOf(values.get("userId")), String.valueOf(values.get("userId"))});

					break;
				}
				case Update_BookDrawLine_UserId:
				{
					db.execSQL("UPDATE BookDrawLine SET BDId = ?"
							+ "||'_'||bookId,userId = ? "
							+ "WHERE "+selection,
							new Object[] {String.valueOf(values.get("userId")), String.valueOf(values.get("userId"))});

					break;
				}
				case Update_BookDownloaded_UserId:
				{
					db.execSQL("UPDATE BookDownloaded SET BDId = ?"
							+ "||'_'||bookId,userId = ? "
							+ "WHERE "+selection,
							new Object[] {String.valueOf(values.get("userId")), String.valueOf(values.get("userId"))});

					break;
				}
				case Update_ChpaterDownloaded_UserId:
				{
					db.execSQL("UPDATE ChapterDownloaded SET BDId = ?"
							+ "||'_'||bookId,userId = ? "
							+ "WHERE "+selection,
							new Object[] {String.valueOf(values.get("userId")), String.valueOf(values.get("userId"))});

					break;
				}
				case Update_CloudBookList_UserId:
				{
					// CloudBookList and CloudOrderDetail keep their composite key in CBLId instead
					// of BDId, but it is built the same way as userId plus an underscore plus
					// bookId.
					db.execSQL("UPDATE CloudBookList SET CBLId = ?"
							+ "||'_'||bookId,userId = ? "
							+ "WHERE "+selection,
							new Object[] {String.valueOf(values.get("userId")), String.valueOf(values.get("userId"))});

					break;
				}
				case Update_CloudOrderDetail_UserId:
				{
					db.execSQL("UPDATE CloudOrderDetail SET CBLId = ?"
							+ "||'_'||bookId,userId = ? "
							+ "WHERE "+selection,
							new Object[] {String.valueOf(values.get("userId")), String.valueOf(values.get("userId"))});

					break;
				}
				case Clear_ExtraCategoryId:
				{
					// Only the caller's selection limits which BookDetail rows lose their
					// extraCategoryId; the values argument is not read in this branch.
					db.execSQL("UPDATE BookDetail SET extraCategoryId = ''" + " WHERE "+selection);
					break;
				}

				case Update_BookDownloaded_Rate_UserId:
				{
					// Writes reading progress for exactly the row whose BDId is given in values.
					// Every field is bound as text through String.valueOf, so a key absent from
					// values is stored as the string "null" rather than SQL NULL.
					db.execSQL("UPDATE BookDownloaded SET syncId = ?,"
							+ "rate = ?,"
							+ "chapter = ?,"
							+ "pageNo = ?,"
							+ "isModified = ?,"
							+ "lastModifiedTime = ?,"
							+ "accumulationRate = ? "
							+ "WHERE BDId = ?",
							new Object[] {String.valueOf(values.get("syncId")),
									String.valueOf(values.get("rate")),
									String.valueOf(values.get("chapter")),
									String.valueOf(values.get("pageNo")),
									String.valueOf(values.get("isModified")),
									String.valueOf(values.get("lastModifiedTime")),
									String.valueOf(values.get("accumulationRate")),
									String.valueOf(values.get("BDId"))});

					break;
				}
				default:
				{
					// Thrown inside the try, so an unknown URI is only printed by the catch below
					// and never reaches the caller.
					throw new IllegalArgumentException("update : Unknown URI " + uri);
				}
			}

			// Reached only after a branch completes, so observers of the request URI are not told
			// about a failed statement.
			getContext().getContentResolver().notifyChange(uri, null);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// The result is -1 on every path, so callers learn nothing about affected rows from the
		// return value.
		return -1;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		final SQLiteDatabase db = mDatabase.getWritableDatabase();
		// Stays -1 unless the switch and its notifications finish without an exception.
		int result = -1;
		try
		{
			// Left at -1 by the Subscription and Sync_Server_BookMark, BookMemo and BookDrawline
			// branches, which do not produce a count, so those calls return -1 even on success.
			int count = -1;

			switch(matcher.match(uri))
			{
				case Sync_BookDetail:
				{
					// serverInsertOrUpdate returns only the number of rows newly inserted; rows
					// that matched and were updated are not counted.
					count = serverInsertOrUpdate(db, "BookDetail", BookDetailTable.class,values);

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_BookDetail, null);

					break;
				}
				case Sync_Categories:
				{
					count = serverInsertOrUpdate(db, "Categories", CategoriesTable.class,values);

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_Categories, null);

					break;
				}
				case Sync_CloudBookList:
				{
					count = serverInsertOrUpdate(db, "CloudBookList", CloudBookListTable.class,values);

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_CloudBookList, null);

					break;
				}
				case Sync_CloudOrderDetail:
				{
					count = serverInsertOrUpdate(db, "CloudOrderDetail", CloudOrderDetailTable.class,values);

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_CloudOrderDetail, null);

					break;
				}
				case Sync_Package:
				{
					count = serverInsertOrUpdate(db, "Packages", PackagesTable.class,values);

					// Package changes affect both the Packages table view and the bookshelf
					// package filter query, so both URIs are notified.
					getContext().getContentResolver().notifyChange(BookDBProvider.URI_Packages, null);
					getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);

					break;
				}

				case Sync_UserPKG:
				{
					count = serverInsertOrUpdate(db, "UserPKG", UserPKGTable.class,values);

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_UserPKG, null);
					getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);

					break;
				}

				case Sync_PushItem:
				{
					count = serverInsertOrUpdate(db, "PushItem", PushItemTable.class,values);

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_PushItem, null);

					break;
				}
				case Sync_RecommendArticle:
				{
					// The VIP and banner article queries read from RecommendArticle, so their
					// observers are notified together with the table URI.
					count = serverInsertOrUpdate(db, "RecommendArticle", RecommendArticleTable.class,values);
					getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetVIPArticles, null);
					getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBannerArticles, null);
					getContext().getContentResolver().notifyChange(BookDBProvider.URI_RecommendArticle, null);
					break;
				}

				case Sync_WebArticles:
				{
					count = serverInsertOrUpdate(db, "WebArticles", WebArticlesTable.class,values);

					getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetWebArticles, null);
					getContext().getContentResolver().notifyChange(BookDBProvider.URI_WebArticles, null);

					break;
				}
				case Sync_RecommendBook:
				{
					// For delete-and-insert branches the returned count is the batch size, not the
					// number of rows actually written.
					serverDeleteAndInsert(db, "RecommendBook", RecommendBookTable.class,values);
					count = values.length;

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_RecommendBook, null);

					break;
				}

				case Sync_BookLimit:
				{
					serverDeleteAndInsert(db, "BookLimitation", BookLimitationTable.class,values);
					count = values.length;

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_BookLimit, null);

					break;
				}

				case Sync_Questions:
				{
					count = serverInsertOrUpdate(db, "Questions", QuestionsTable.class,values);

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_Questions, null);

					break;
				}

				case Sync_BookSearch:
				{
					serverDeleteAndInsert(db, "BookSearch", BookSearchTable.class,values);
					count = values.length;

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_BookSearch, null);

					break;
				}

				case Sync_Subscription:
				{
					// Any inserts or deletions here are not counted; see the -1 default of count
					// above.
					serverUpdateOrInsertAndDelete(db, "Subscription", SubscriptionTable.class,values);

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_Subscription, null);

					break;
				}
				case Sync_AttentBook:
				{
					serverDeleteAndInsert(db, "AttentBook", AttentBookTable.class,values);
					count = values.length;
					getContext().getContentResolver().notifyChange(BookDBProvider.URI_AttentBook, null);
					break;
				}

				case Sync_BookMask:
				{
					serverDeleteAndInsert(db, "BookMask", BookMaskTable.class,values);
					count = values.length;

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_BookMask, null);

					break;
				}

				case Sync_ReadReportFavoriteBook:	//讀後感-回報-同步用
				{
					serverDeleteAndInsert(db, "ReadReportFavoriteBook", ReadReportFavoriteBookTable.class,values);
					count = values.length;

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_ReadReportFavoriteBook, null);
					break;
				}

				case Sync_ReadReportFavoriteCategory:	//讀後感-回報-同步用
				{
					serverDeleteAndInsert(db, "ReadReportFavoriteCategory", ReadReportFavoriteCategoryTable.class,values);
					count = values.length;

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_ReadReportFavoriteCategory, null);
					break;
				}

				case Sync_ReadReportSummary:	//讀後感-回報-同步用
				{
					serverDeleteAndInsert(db, "ReadReportSummary", ReadReportSummaryTable.class,values);
					count = values.length;

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_ReadReportSummary, null);
					break;
				}

				case Sync_Tickets : 	// 絕版書回贈票卷
				{
					serverDeleteAndInsert(db, "Tickets", TicketsTable.class,values);
					count = values.length;

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_Tickets, null);
					break;
				}

				case Sync_Article_Categories :	// 首頁-選子集資訊區的Banner、VIP會員專屬-的排序，先刪除再新增
				{
					// Uses the Categories table like Sync_Categories, but deletes every row of the
					// batch's categoryType before inserting, so rows of that type absent from the
					// batch disappear.
					serverDeleteAndInsert(db, "Categories", CategoriesTable.class,values);
					count = values.length;

					getContext().getContentResolver().notifyChange(BookDBProvider.URI_Categories, null);
					break;
				}
				case Sync_Server_BookMark : //SYNC API - BookMark
				{
					// All three annotation syncs notify the same per-user document query rather
					// than a table URI.
					serverUpdateOrInsertAndDelete(db, "BookMark", BookMarkTable.class, values);

					getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);

					break;
				}
				case Sync_Server_BookMemo : //SYNC API - BookMemo
				{
					serverUpdateOrInsertAndDelete(db, "BookMemo", BookMemoTable.class, values);

					getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);

					break;
				}
				case Sync_Server_BookDrawline : //SYNC API - BookDrawLine
				{
					serverUpdateOrInsertAndDelete(db, "BookDrawLine", BookDrawLineTable.class, values);

					getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);

					break;
				}
				case Sync_Server_BookTuya : //SYNC API - BookPaint
				{
					// Paint data follows delete-and-insert: rows sharing a syncId with the batch
					// are removed first, then only entries not flagged as deleted are inserted.
					serverDeleteAndInsert(db, "BookPaint", BookPaintTable.class, values);
					// Includes entries skipped because their isDeleted flag is true, so the number
					// can exceed the rows inserted.
					count = values.length;

					getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);

					break;
				}
				case Sync_SeriesCount : //SYNC API - SeriesCount
				{
					count = serverInsertOrUpdate(db, "SeriesCount", SeriesCountTable.class, values);
					getContext().getContentResolver().notifyChange(BookDBProvider.URI_SeriesCount, null);
					getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
					break;
				}

				case Sync_PkgCategory :
				{
					count = serverInsertOrUpdate(db, "CustomCategories", CustomCategoriesTable.class, values);
					getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetPkgCategory, null);
					break;
				}
				case Sync_SubCategory:
				{
					count = serverInsertOrUpdate(db, "SubCategory", SubCategoryTable.class,values);
					getContext().getContentResolver().notifyChange(BookDBProvider.URI_SubCategory, null);
					break;
				}
				default:
				{
					// Caught below like any other failure, so an unknown URI yields -1 instead of
					// an exception for the caller.
					throw new IllegalArgumentException("bulkInsert : Unknown URI " + uri);
				}
			}

			// Sent after the table-specific notifications and only when no exception occurred.
			getContext().getContentResolver().notifyChange(uri, null);
			result = count;
		}catch(Exception ex)
		{
			// The strategy helpers rethrow failures as RuntimeException, and they arrive here; by
			// then their transaction has already been ended without being marked successful.
			ex.printStackTrace();
		}
		return result;
	}

	//更新或循序新增，有更新到的就只要更新，更新到的就不執行新增，沒有則做新增，也有筆數回傳
	private int serverInsertOrUpdate(SQLiteDatabase db, String table,
									 Class<?> clazz, ContentValues[] values)
	{
		// Counts inserts only. Example: a batch of 5 values where 3 match existing rows returns 2.
		int count = 0;
		// A null or empty array returns 0 without opening a transaction or sending any log.
		if(clazz != null && values != null && values.length > 0)
		{
			// Created only for PushItem batches; it gathers receive-log rows that are written
			// after the transaction ends.
			ArrayList <ContentValues>logList = null;
			db.beginTransaction();
			try
			{
				if(clazz == PushItemTable.class){
					logList = new ArrayList <ContentValues>();
				}
				// Each value is tried as an update first; the if-chain picks the key columns that
				// identify the row for the given table class.
				for(ContentValues value : values)
				{
					// A class missing from the chain leaves this at -1, which sends the value
					// straight to insert.
					int updateCount = -1;

					if(clazz == BookDetailTable.class){
						updateCount = serverUpdateBookDetail(db, value);
					}else if(clazz == CategoriesTable.class){
						updateCount = serverUpdateCategoryies(db, value);
					}else if(clazz == SubCategoryTable.class){
						updateCount = serverUpdateSubCategoryTable(db, value);
					}else if(clazz == CloudBookListTable.class){
						updateCount = serverUpdateCloudBookList(db, value);
					}else if(clazz == CloudOrderDetailTable.class){
						updateCount = serverUpdateCloudOrderDetail(db, value);
					}else if(clazz == PushItemTable.class){
						updateCount = serverUpdatePushItem(db, value);
					}else if(clazz == RecommendBookTable.class){
						updateCount = serverUpdateRecommendBook(db, value);
					}else if(clazz == RecommendArticleTable.class){
						updateCount = serverUpdateRecommendArticle(db, value);
					}else if(clazz == PackagesTable.class){
						updateCount = serverUpdatePackages(db, value);
					}else if(clazz == UserPKGTable.class){
						updateCount = serverUpdateUserPkg(db, value);
					}else if(clazz == ReadReportFavoriteBookTable.class){
						updateCount = serverUpdateReadReportFavoriteBook(db, value);
					}else if(clazz == ReadReportFavoriteCategoryTable.class){
						updateCount = serverUpdateReadReportFavoriteCategory(db, value);
					}else if(clazz == ReadReportSummaryTable.class){
						updateCount = serverUpdateReadReportSummary(db, value);
					}else if(clazz == WebArticlesTable.class){
						updateCount = serverUpdateWebArticlesTable(db, value);
					}else if(clazz == QuestionsTable.class){
						updateCount = serverUpdateQuestions(db, value);
					}else if(clazz == SeriesCountTable.class)
						updateCount = serverUpdateSeriesCount(db, value);
					else if(clazz == CustomCategoriesTable.class)
					{
						updateCount = serverUpdatePkgCategory(db, value);
					}

					// Zero matched rows means the record is new, so it is inserted; the -1 default
					// also lands here.
					if(updateCount < 1)
					{
						if(clazz == PushItemTable.class){
							String pushId = value.getAsString("pushId");
							String title = value.getAsString("title");
							// Seconds since the epoch, stored as text in receive_time on the
							// pushed row before it is inserted.
							long sysTime = System.currentTimeMillis() / 1000;
							// A receive log is built only for push items being inserted, so an
							// already-known pushId produces no second log entry.
							Log log =  BookLogManager.getInstance().getPushReceiveLog(title, pushId);
							ContentValues logVal =  BookBeanToContentValues.getInstance().getContentValues(log);
							// Both update flags start as "0" on each new log row.
							logVal.put("isUpdatedFeed", "0");
							logVal.put("isUpdatedPIS", "0");
							if(logList != null){
								logList.add(logVal);
							}
							value.put("receive_time", "" + sysTime);
						}
						serverInsert(db, table, value);
						count++;
					}

					// When another thread is waiting, this temporarily ends the transaction,
					// treating the work so far as successful; a later failure then rolls back only
					// the rows written since the last yield.
					db.yieldIfContendedSafely();
				}
				db.setTransactionSuccessful();
			}catch(Exception ex)
			{
				ex.printStackTrace();
				// Rethrown so bulkInsert abandons the batch; endTransaction in finally then rolls
				// back because setTransactionSuccessful was never reached.
				throw new RuntimeException(ex);
			}finally
			{
				db.endTransaction();
			}
			//寫入推播接收記錄
			if(logList != null && logList.size() > 0){
				// Written through the content resolver after endTransaction, so the log insert is
				// outside this method's transaction and its outcome does not affect the pushed
				// rows.
				ContentValues[] logArray = new ContentValues[logList.size()];
				logList.toArray(logArray);
				int inserted = getContext().getContentResolver().bulkInsert(BookDBProvider.URI_Log, logArray);
				SystemManager.dbgLog("Push", "Receive Push Log = " + logList.size() + ", insert success = " + inserted);
			}
		}
		return count;
	}

	//先將資料全數刪除，再做新增
	private void serverDeleteAndInsert(SQLiteDatabase db, String table,
									   Class<?> clazz, ContentValues[] values)
	{
		// Unlike serverInsertOrUpdate, an empty array still opens a transaction, so branches that
		// delete unconditionally still run on an empty batch.
		if(clazz != null && values != null)
		{
			db.beginTransaction();
			try
			{
				//刪除資訊
				if(clazz == BookSearchTable.class){
					// BookSearch and BookLimitation are wiped completely even when the batch is
					// empty, leaving the table empty.
					deleteBookSearch(db);
				}else if(clazz == RecommendBookTable.class){
					// Tables scoped by user or book delete only when there is at least one value;
					// an empty batch leaves their existing rows in place.
					if(values.length > 0){
						//只需要第一筆的UserId建立條件，因為不會有多個UserId
						deleteRecommendBook(db, values[0]);
					}
				}else if(clazz == RecommendArticleTable.class){
					if(values.length > 0){
						//只需要第一筆的UserId建立條件，因為不會有多個UserId
						deleteRecommendArticle(db, values[0]);
					}
				}else if(clazz == BookMaskTable.class){
					if(values.length > 0){
						deleteBookMask(db, values[0]);
					}
				}else if(clazz == UserPKGTable.class){
					if(values.length > 0){
						//只需要第一筆的UserId建立條件，因為不會有多個UserId
						deleteUserPKG(db, values[0]);
					}
				}else if(clazz == BookLimitationTable.class){
					deleteBookLimit(db);
				}else if(clazz == ReadReportFavoriteBookTable.class){	//讀後感-回報-同步用
					if(values.length > 0){
						//只需要第一筆的UserId建立條件，因為不會有多個UserId
						deleteUserReadReportFavoriteBook(db, values[0]);
					}
				}else if(clazz == ReadReportFavoriteCategoryTable.class){ //讀後感-回報-同步用
					if(values.length > 0){
						//只需要第一筆的UserId建立條件，因為不會有多個UserId
						deleteUserReadReportFavoriteCategory(db, values[0]);
					}
				}else if(clazz == ReadReportSummaryTable.class){ //讀後感-回報-同步用
					if(values.length > 0){
						//只需要第一筆的UserId建立條件，因為不會有多個UserId
						deleteUserReadReportSummary(db, values[0]);
					}
				}else if(clazz == TicketsTable.class){ 	// 絕版書回贈票卷
					if(values.length > 0){
						//只需要第一筆的UserId建立條件，因為不會有多個UserId
						deleteUserTickets(db, values[0]);
					}
				}else if(clazz == CategoriesTable.class){  // 首頁-選子集資訊區的Banner、VIP會員專屬-的排序
					if(values.length > 0){
						// Deletes every category of the first value's categoryType. Example: if
						// the first value has categoryType 5, all type 5 rows go before the batch
						// is inserted.
						deleteArticleCategories(db, values[0]);
					}
				}
				else if(clazz == BookPaintTable.class){	//SYNC API
					// Removes rows whose syncId appears anywhere in the batch, including entries
					// flagged as deleted, so a flagged entry is removed locally and then skipped
					// on insert.
					serverDeleteBookTuyaTable(db, values);
				}

				//新增資料前刪除重複的資料
				// key 為 userId + bookId
				HashMap<String,String> deleted = new HashMap<String, String>();
				for(ContentValues value : values)
				{
					// Deleting by bookId before every insert means that when two values share a
					// bookId, the second delete removes the first insert and only the last one
					// remains.
					if(clazz == AttentBookTable.class){
						deleteAttentBook(db, value);
					}else if(clazz == CloudOrderDetailTable.class){
						// The key ignores orderType, but the delete uses the first value's
						// orderType. Example: values (u, b, 0) then (u, b, 1) delete only existing
						// (u, b, 0) rows.
						String userIdbookId = value.getAsString("userId") + "_" + value.getAsString("bookId");
						if ( !deleted.containsKey(userIdbookId ) ) {
							deleteCloudOrderDetail(db, value);
							deleted.put( userIdbookId, userIdbookId );
						}
					}else if(clazz == BookPaintTable.class){	// SYNCAPI,已刪除的不新增,並移除isDeleted欄位
						// Boolean.valueOf is true only for "true" in any letter case; a missing
						// flag reads as false and the row is inserted.
						boolean isDeleted = Boolean.valueOf(value.getAsString("isDeleted"));
						if(isDeleted){
							continue;
						}
						// The flag is stripped so it is not written into the BookPaint row.
						value.remove("isDeleted");
					}

					//新增資料
					serverInsert(db, table, value);

					db.yieldIfContendedSafely();
				}
				db.setTransactionSuccessful();
			}catch(Exception ex)
			{
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}finally
			{
				db.endTransaction();
			}
		}
	}

	private void serverUpdateOrInsertAndDelete(SQLiteDatabase db, String table,
											   Class<?> clazz, ContentValues[] values)
	{
		if(clazz != null && values != null)
		{
			// Shared across loop iterations; each value that is not deleted and belongs to a
			// handled class overwrites it before it is tested.
			int updateCount = -1;
			//伺服器上仍存在的bookISBN集合,用來刪除其餘的訂閱
			ArrayList<String> deleteBookISBNList = null;
			String deleteUserId = null;
			if(clazz == SubscriptionTable.class){
				deleteBookISBNList = new ArrayList<String>();
			}
			//處理已被刪除的userId及syncId集合
			ArrayList<String> syncIdList = null;
			// Collects syncIds of entries the server marks as deleted, which are removed after the
			// transaction.
			if(clazz == BookMarkTable.class || clazz == BookMemoTable.class || clazz == BookDrawLineTable.class){
				syncIdList = new ArrayList<String>();
			}

			db.beginTransaction();

			String userId = null;
			try
			{
				for(ContentValues value : values)
				{
					boolean isDeleted = false;
					String bookISBN = null;

					if(clazz == BookMarkTable.class || clazz == BookMemoTable.class || clazz == BookDrawLineTable.class){
						// Deleted entries are neither updated nor inserted; only their syncId is
						// kept for the deletion pass.
						isDeleted = Boolean.valueOf(value.getAsString("isDeleted"));
						if(isDeleted){
							// Overwritten by each deleted entry, so the deletion pass uses the
							// userId of the last deleted value in the batch.
							deleteUserId = value.getAsString("userId");
							String syncId = value.getAsString("syncId");
							if(syncIdList != null){
								if(syncId != null){
									syncIdList.add(syncId);
								}
							}
						}
						//SYNCAPI,移除isDeleted欄位
						value.remove("isDeleted");
						
					}
					
					if ( !isDeleted ) {

						if(clazz == SubscriptionTable.class){
							// The lookup key prefers originBookID and falls back to bookId when it
							// is null or empty, and the chosen value replaces bookId in the row.
							bookISBN = value.getAsString("originBookID");
							// This list is filled from the value's bookISBN field, and empty
							// strings are skipped, so only non-empty ISBNs protect subscriptions
							// from deletion.
							String valueUserId = value.getAsString("bookISBN");
							if(deleteBookISBNList != null){
								if(valueUserId != null && !"".equals(valueUserId )){
									deleteBookISBNList.add(valueUserId);
								}
							}

							// Only the first subscription's userId is kept; it is used for the
							// publish-time lookups of later values and for the deletion pass.
							if(userId == null){
								userId=  value.getAsString("userId");
							}

							//因為目前有兩種可能性取bookISBN,另一種從BookDetail轉成伺服器版本再取,先用這個處理
							if(bookISBN == null ||  "".equals(bookISBN) ){
								bookISBN = value.getAsString("bookId");
							}
							// publishTime is taken from BookDBManager for that user and book
							// rather than from the server value, and it overwrites whatever the
							// batch carried.
							String monthlyPublishTime = BookDBManager.getInst().getBookMonthlyPublishTime(userId, bookISBN);
							value.put("bookId", bookISBN);
							value.put("publishTime", monthlyPublishTime);
							updateCount = serverUpdateSubscription(db, value);
						}

						//SYNC API - BookMark
						else if(clazz == BookMarkTable.class){
							updateCount = serverUpdateBookMarkTable(db, value);
						}
						//SYNC API - BookMemo
						else if(clazz == BookMemoTable.class){
							updateCount = serverUpdateBookMemoTable(db, value);
						}
						//SYNC API - BookDrawLine
						else if(clazz == BookDrawLineTable.class){
							updateCount = serverUpdateBookDrawlineTable(db, value);
						}

						// No row matched the table's key, so the value is inserted as a new row.
						if(updateCount < 1)
						{
							if(clazz == SubscriptionTable.class){
								// serverUpdateSubscription already removed originBookID, so this
								// read returns null and the bookId set above is used; the publish
								// time is fetched again, this time with the row's own userId.
								bookISBN = value.getAsString("originBookID");
								value.remove("originBookID");

								String insertUserId = value.getAsString("userId");
								//如果bookISBN被清除了,再從BookID改查BookISBN
								if(bookISBN == null ||  "".equals(bookISBN) ){
									bookISBN =  value.getAsString("bookId");
								}
								String monthlyPublishTime = BookDBManager.getInst().getBookMonthlyPublishTime(insertUserId, bookISBN);
								value.put("bookId", bookISBN);
								value.put("publishTime", monthlyPublishTime);
								serverInsert(db, table, value);
							}
							else if(clazz == BookMarkTable.class || clazz == BookMemoTable.class || clazz == BookDrawLineTable.class)
							{

								// Annotation rows reach here only when they are not flagged as
								// deleted, and their isDeleted key has already been removed.
								serverInsert(db, table, value);
							}
						}
					}

					db.yieldIfContendedSafely();
				}
				db.setTransactionSuccessful();
			}catch(Exception ex)
			{
				// Not rethrown, so bulkInsert still sends its notifications and the deletion
				// passes below still run, with whatever lists were built before the failure.
				ex.printStackTrace();
			}finally
			{
				db.endTransaction();
			}

			//如果有已被刪除的UserId及BookISBN,在這個userId底下刪除不在這集合裡面的訂閱
			if(deleteBookISBNList != null){
				// Runs outside the transaction. With no userId in the batch, the current user from
				// SystemManager is used; an empty ISBN list deletes all of that user's
				// subscriptions.
				deleteSubscriptionByIsbnIds(db, userId != null ? userId : SystemManager.getInstance().getCurrentUser(), deleteBookISBNList);
			}
			//如果有已被刪除的UserId及BookId,依據UserId及syncId集合將已刪除的資料刪除
			if(syncIdList != null && syncIdList.size() > 0){
				if(clazz == BookMarkTable.class){
					deleteBookMark(db, deleteUserId, syncIdList);
				}else if(clazz == BookMemoTable.class){
					deleteBookMemo(db, deleteUserId, syncIdList);
				}else if(clazz == BookDrawLineTable.class){
					deleteBookDrawline(db, deleteUserId, syncIdList);
				}
			}

		}
	}

	//單筆新增資料
	private int serverInsert(SQLiteDatabase db, String table, ContentValues value)
	{
		// -1 is returned when the table or value is null; otherwise the row id cast to int, which
		// is -1 when SQLiteDatabase.insert reports an error. The callers in this class ignore the
		// result.
		int result = -1;

		if(table != null && value != null)
		{
			long insertId = db.insert(table, null, value);

			result = (int)insertId;
		}
		return result;
	}

	private int serverUpdateCategoryies(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		if(value == null)
		{
			return count;
		}
		// Rows of categoryType 3 or 4 are never updated by this path, so a server category with
		// the same id falls through to an insert.
		String whereClause = "categoryId = ? AND categoryType <> 4 AND categoryType <> 3  ";
		String[] whereArgs = new String[] {value.getAsString("categoryId")};

		// The value carries every column, including categoryId, so the whole row is overwritten,
		// not just changed fields.
		count = db.update("Categories", value, whereClause, whereArgs);

		return count;
	}

	private int serverUpdateSubCategoryTable(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		if(value == null)
		{
			return count;
		}
		// Matched by subCategoryId alone, regardless of user.
		String whereClause = "subCategoryId = ? ";
		String[] whereArgs = new String[] {value.getAsString("subCategoryId")};

		count = db.update("SubCategory", value, whereClause, whereArgs);

		return count;
	}

	private int serverUpdateBookDetail(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		if(value == null)
		{
			return count;
		}
		// BookDetail rows are shared across users and matched by bookId alone.
		String whereClause = "bookId = ? ";
		String[] whereArgs = new String[] {value.getAsString("bookId")};

		count = db.update("BookDetail", value, whereClause, whereArgs);

		return count;
	}

	private int serverUpdatePackages(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		if(value == null)
		{
			return count;
		}
		// Packages are matched by packageId alone, while UserPKG below also requires the userId.
		String whereClause = "packageId = ? ";
		String[] whereArgs = new String[] {value.getAsString("packageId")};

		count = db.update("Packages", value, whereClause, whereArgs);

		return count;
	}

	private int serverUpdateUserPkg(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		if(value == null)
		{
			return count;
		}
		String whereClause = "packageId = ? AND userId = ? ";
		String[] whereArgs = new String[] {value.getAsString("packageId")
				, value.getAsString("userId") };

		count = db.update("UserPKG", value, whereClause, whereArgs);

		return count;
	}

	private int serverUpdateCloudBookList(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		if(value == null)
		{
			return count;
		}
		// Arguments must follow the placeholder order: bookId first, then userId.
		String whereClause = "bookId = ? AND userId = ?";
		String userId = value.getAsString("userId");
		String bookId = value.getAsString("bookId");
		String[] whereArgs = new String[] {bookId, userId};

		count = db.update("CloudBookList", value, whereClause, whereArgs);

		return count;
	}

	private int serverUpdateCloudOrderDetail(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		if(value == null)
		{
			return count;
		}


		String bookId = value.getAsString("bookId");
		String userId = value.getAsString("userId");
		// orderType must be present; a null value throws at the equals call, and the whole batch
		// is rolled back through the rethrow in serverInsertOrUpdate.
		String orderType = value.getAsString("orderType");
		String packageId = value.getAsString("packageId");

		String whereClause = "bookId = ? AND userId = ? AND orderType = ? ";
		String[] whereArgs = new String[] {bookId, userId, orderType};
		// Order type "1" rows are further keyed by packageId, so one book can hold several such
		// rows that differ only in package.
		if(orderType.equals("1")){
			whereClause += " AND packageId = ?";
			whereArgs = new String[] {bookId, userId, orderType, packageId};
		}

		count = db.update("CloudOrderDetail", value, whereClause, whereArgs);

		return count;
	}

	private int serverUpdateSeriesCount(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		if(value == null)
		{
			return count;
		}

		String userId = value.getAsString("userId");
		String bookVersion = value.getAsString("bookVersion");

		// One SeriesCount row per user and bookVersion.
		String whereClause = "userId = ? AND bookVersion = ?";
		String[] whereArgs = new String[] {userId, bookVersion};
        
		count = db.update("SeriesCount", value, whereClause, whereArgs);

		return count;
	}

	private int serverUpdateQuestions(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		if(value == null)
		{
			return count;
		}
		String whereClause = "qId = ?";
		String[] whereArgs = new String[] { value.getAsString("qId")};

		count = db.update("Questions", value, whereClause, whereArgs);

		return count;
	}

	private int serverUpdatePushItem(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		if(value == null)
		{
			return count;
		}
		// A pushId counts as known only for the same user, so an unseen pair is inserted and also
		// gets a receive log entry.
		String whereClause = "userId = ? AND pushId = ?";
		String[] whereArgs = new String[] {value.getAsString("userId"),
				value.getAsString("pushId")};

		count = db.update("PushItem", value, whereClause, whereArgs);

		return count;
	}

	private int serverUpdateRecommendBook(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		if(value == null)
		{
			return count;
		}

		//更新的時候將clickTime清為null
		value.putNull("clickTime");

		// putNull also alters the value, so if no row matches, the inserted row also starts with a
		// null clickTime.
		String whereClause = "userId = ? AND bookId = ? AND packageId = ?";
		String[] whereArgs = new String[] {value.getAsString("userId"),
				value.getAsString("bookId"),
				value.getAsString("packageId")};

		count = db.update("RecommendBook", value, whereClause, whereArgs);

		return count;
	}

	private int serverUpdateRecommendArticle(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		if(value == null)
		{
			return count;
		}

		//更新的時候將clickTime清為null
		value.putNull("clickTime");
		//更新的時候讓影片的下載狀態變回沒有下載
		value.putNull("downloadedStatus");

		// clickTime and downloadedStatus are nulled in the value itself, so both an updated row
		// and a newly inserted one start with those two fields empty.
		String whereClause = "userId = ? AND recommendId = ? AND packageId = ?";
		String[] whereArgs = new String[] {value.getAsString("userId"),
				value.getAsString("recommendId"),
				value.getAsString("packageId")};

		count = db.update("RecommendArticle", value, whereClause, whereArgs);

		return count;
	}

	/**
	 * Sets the available flag on every RecommendArticle row of the given user and returns how many
	 * rows changed.
	 */
	private int serverUpdateRecommendArticleAvaiable(SQLiteDatabase db, String userId, boolean isNAdavlibele)
	{
		int count = -1;

		ContentValues value = new ContentValues();
		value.put("available", isNAdavlibele);

		String whereClause = "userId = ?";
		String[] whereArgs = new String[] {userId};

		count = db.update("RecommendArticle", value, whereClause, whereArgs);

		return count;
	}


	private int serverUpdateSubscription(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		if(value == null)
		{
			return count;
		}

		//因為訂閱資料表沒有originBookID欄位所以要移除
		value.remove("originBookID");

		// bookISBN is read from the value after originBookID is removed; the caller has already
		// replaced bookId with the derived ISBN.
		String whereClause = "userId = ? AND bookISBN = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId"), value.getAsString("bookISBN")};

		count = db.update("Subscription", value, whereClause, whereArgs);

		return count;
	}


	private int serverUpdateReadReportFavoriteBook(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		// Unlike the helpers above, the three ReadReport updates have no null guard and key each
		// row by user and reportType, so each user holds one row per reportType.
		String whereClause = "userId = ? AND reportType = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId"), value.getAsString("reportType")};

		count = db.update("ReadReportFavoriteBook", value, whereClause, whereArgs);

		return count;

	}

	private int serverUpdateReadReportFavoriteCategory(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		String whereClause = "userId = ? AND reportType = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId"), value.getAsString("reportType")};

		count = db.update("ReadReportFavoriteCategory", value, whereClause, whereArgs);

		return count;

	}

	private int serverUpdateReadReportSummary(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		String whereClause = "userId = ? AND reportType = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId"), value.getAsString("reportType")};

		count = db.update("ReadReportSummary", value, whereClause, whereArgs);

		return count;

	}

	private int serverUpdateWebArticlesTable(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		// Web articles are keyed per user by articleId.
		String whereClause = "userId = ? AND articleId = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId"), value.getAsString("articleId")};

		count = db.update("WebArticles", value, whereClause, whereArgs);

		return count;

	}

	//SYNC API - BookMark
	private int serverUpdateBookMarkTable(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		// The three SYNC API annotation tables share this key of userId plus syncId, which the
		// deletion passes also use.
		String whereClause = "userId = ? AND syncId = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId"), value.getAsString("syncId")};

		count = db.update("BookMark", value, whereClause, whereArgs);

		return count;

	}

	//SYNC API - BookMemo
	private int serverUpdateBookMemoTable(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		String whereClause = "userId = ? AND syncId = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId"), value.getAsString("syncId")};

		count = db.update("BookMemo", value, whereClause, whereArgs);

		return count;

	}

	//SYNC API - BookDrawLine
	private int serverUpdateBookDrawlineTable(SQLiteDatabase db, ContentValues value)
	{
		int count = -1;

		String whereClause = "userId = ? AND syncId = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId"), value.getAsString("syncId")};

		count = db.update("BookDrawLine", value, whereClause, whereArgs);

		return count;

	}

	private void deleteBookLimit(SQLiteDatabase db){
		// Null where clause and arguments delete every row in the table.
		db.delete("BookLimitation", null, null);
	}

	private void deleteBookSearch(SQLiteDatabase db){
		db.delete("BookSearch", null, null);
	}

	private void deleteAttentBook(SQLiteDatabase db, ContentValues value){
		// Removes the row for this bookId for every user, since no userId is part of the
		// condition.
		String whereClause = "bookId = ? ";
		String[] whereArgs = new String[] {value.getAsString("bookId")};

		db.delete("AttentBook", whereClause, whereArgs);
	}

	private void deleteUserPKG(SQLiteDatabase db, ContentValues value){
		// Clears all packages of the user so the batch fully replaces that user's UserPKG rows.
		String whereClause = "userId = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId")};

		db.delete("UserPKG", whereClause, whereArgs);
	}
	private void deleteArticleCategories(SQLiteDatabase db, ContentValues value){
		String whereClause = "categoryType = ? ";
		String[] whereArgs = new String[] {value.getAsString("categoryType")};
		db.delete("Categories", whereClause, whereArgs);
	}

	private void deleteCloudOrderDetail(SQLiteDatabase db, ContentValues value){
		// Only rows of the value's orderType are removed; rows of the same user and book with
		// another orderType stay.
		String whereClause = "userId = ? AND bookId = ? AND orderType = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId"),
				value.getAsString("bookId"),
				value.getAsString("orderType")};

		db.delete("CloudOrderDetail", whereClause, whereArgs);
	}

	/**
	 * 先刪除userId底下的所有推薦資料
	 * @param db
	 */
	private void deleteRecommendBook(SQLiteDatabase db, ContentValues value)
	{
		// Only the first value's userId is used, so the batch is assumed to belong to a single
		// user.
		String whereClause = "userId = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId")};

		db.delete("RecommendBook", whereClause, whereArgs);
	}


	/**
	 * 先刪除userId底下的所有推薦資料
	 * @param db
	 */
	private void deleteRecommendArticle(SQLiteDatabase db, ContentValues value)
	{
		String whereClause = "userId = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId")};

		db.delete("RecommendArticle", whereClause, whereArgs);
	}

	/**
	 * 先刪除bookId底下的所有遮罩資料
	 * @param db
	 */
	private void deleteBookMask(SQLiteDatabase db, ContentValues value)
	{
		// Keyed by the first value's bookId, so mask rows for other books stay untouched.
		String whereClause = "bookId = ? ";
		String[] whereArgs = new String[] {value.getAsString("bookId")};

		db.delete("BookMask", whereClause, whereArgs);
	}

	/**
	 * 讀後感-回報-同步用 (ReadReportFavoriteBook)
	 * 先刪除userId底下的所有資料
	 * @param db
	 */
	private void deleteUserReadReportFavoriteBook(SQLiteDatabase db, ContentValues value)
	{
		String whereClause = "userId = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId")};

		db.delete("ReadReportFavoriteBook", whereClause, whereArgs);
	}

	/**
	 * 讀後感-回報-同步用 (ReadReportFavoriteCategory)
	 * 先刪除userId底下的所有資料
	 * @param db
	 */
	private void deleteUserReadReportFavoriteCategory(SQLiteDatabase db, ContentValues value)
	{
		String whereClause = "userId = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId")};

		db.delete("ReadReportFavoriteCategory", whereClause, whereArgs);
	}

	/**
	 * 讀後感-回報-同步用 (ReadReportSummary)
	 * 先刪除userId底下的所有資料
	 * @param db
	 */
	private void deleteUserReadReportSummary(SQLiteDatabase db, ContentValues value)
	{
		String whereClause = "userId = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId")};

		db.delete("ReadReportSummary", whereClause, whereArgs);
	}

	/**
	 * 絕版書回贈票卷同步用
	 * 先刪除userId底下的所有資料
	 * @param db
	 */
	private void deleteUserTickets(SQLiteDatabase db, ContentValues value)
	{
		String whereClause = "userId = ? ";
		String[] whereArgs = new String[] {value.getAsString("userId")};

		db.delete("Tickets", whereClause, whereArgs);
	}

	/**
	 * 因為新增訂閱是一個userId多對多book狀態，所以這裡用bookISBN來判斷移除那些資料。
	 * @param db
	 * @param userId
	 * @param bookISBNIdList
	 */
	private void deleteSubscriptionByIsbnIds(SQLiteDatabase db,String userId, ArrayList<String> bookISBNIdList){

		int deleteCount = 0;
		// An empty keep-list means the server sent no ISBNs, so every subscription of the user is
		// deleted.
		if (bookISBNIdList.size() < 1) {
			String whereClause = "userId = ? ";
			String[] whereArgs = new String[] {userId};
			deleteCount = db.delete("Subscription", whereClause, whereArgs);
		}else{
			String bookISBN = "";
			// Placeholder list example: ISBNs [A, B] give "userId = ? AND bookISBN NOT IN ( ?, ?
			// )" with arguments [user, A, B].
			String preWhereClause = "userId = ? AND bookISBN NOT IN ( ";
			String[] whereArgs = new String[bookISBNIdList.size() + 1];
			whereArgs[0] = userId;
			for(int i = 0; i < bookISBNIdList.size() ; i++){
				whereArgs[i + 1] =  bookISBNIdList.get(i);

				if ( i == bookISBNIdList.size()-1 ) // 最後一筆，不需要補逗號
					bookISBN += "? ";
				else
					bookISBN += "?, ";
			}
			// The closing parenthesis is appended here; whereArgs holds one more entry than the
			// ISBN list because of the leading userId.
			deleteCount = db.delete("Subscription", preWhereClause +bookISBN + " ) " , whereArgs);
		}
		SystemManager.dbgLog("CloudUpdateProvider", "deleteSubscriptionByIsbnIds count=" +deleteCount);
	}

	// for SYNC API
	private void deleteBookMark(SQLiteDatabase db, String userId , ArrayList<String> syncIdList){
		// Builds "?, ?, ?" for three syncIds by adding a separator only after the first; callers
		// invoke this only when the list is non-empty.
		String syncIdText = "";
		String[] whereArgs = new String[syncIdList.size() + 1];
		whereArgs[0] = userId;
		for(int i = 0; i < syncIdList.size() ; i++){
			syncIdText = syncIdText + (syncIdText.equals("") ? "" : ", " ) + "?";
			whereArgs[i + 1] =  syncIdList.get(i);
		}
		String whereClause = "userId = ? AND syncId IN ( " + syncIdText + " )";

		db.delete("BookMark", whereClause, whereArgs);
	}
	// for SYNC API
	private void deleteBookMemo(SQLiteDatabase db, String userId , ArrayList<String> syncIdList){
		String syncIdText = "";
		String[] whereArgs = new String[syncIdList.size() + 1];
		whereArgs[0] = userId;
		for(int i = 0; i < syncIdList.size() ; i++){
			syncIdText = syncIdText + (syncIdText.equals("") ? "" : ", " ) + "?";
			whereArgs[i + 1] =  syncIdList.get(i);
		}
		String whereClause = "userId = ? AND syncId IN ( " + syncIdText + " )";

		db.delete("BookMemo", whereClause, whereArgs);
	}
	// for SYNC API
	private void deleteBookDrawline(SQLiteDatabase db, String userId , ArrayList<String> syncIdList){
		String syncIdText = "";
		String[] whereArgs = new String[syncIdList.size() + 1];
		whereArgs[0] = userId;
		for(int i = 0; i < syncIdList.size() ; i++){
			syncIdText = syncIdText + (syncIdText.equals("") ? "" : ", " ) + "?";
			whereArgs[i + 1] =  syncIdList.get(i);
		}
		String whereClause = "userId = ? AND syncId IN ( " + syncIdText + " )";

		db.delete("BookDrawLine", whereClause, whereArgs);
	}
	// for SYNC API
	private void serverDeleteBookTuyaTable(SQLiteDatabase db, ContentValues[] values)
	{
		try{
			// Runs inside the caller's transaction; an exception is printed and swallowed here, so
			// the inserts that follow still go ahead.
			String syncIdTextInSQL = "";
			String whereClause = null;
			String whereArgsUserId = null ;
			ArrayList<String> syncIdList = new ArrayList<String>();
			for(ContentValues value : values)
			{
				String syncId = value.getAsString("syncId");
				// The userId of the first value is used for every syncId, so the batch is assumed
				// to belong to one user.
				if(whereArgsUserId == null)
					whereArgsUserId = value.getAsString("userId");

				// Duplicate and null syncIds are dropped, so each placeholder binds a distinct id.
				if(syncId != null && !syncIdList.contains(syncId))
				{
					syncIdList.add(syncId);
				}
			}
			String[] whereArgs = new String[syncIdList.size() + 1];
			whereArgs[0] = whereArgsUserId;

			if(syncIdList.size() > 0){
				for(int i = 0; i < syncIdList.size() ; i++){
					syncIdTextInSQL = syncIdTextInSQL + (syncIdTextInSQL.equals("") ? "" : ", " ) + "?";
					whereArgs[i + 1] = syncIdList.get(i);
				}
			}
			// With no syncIds in the batch, nothing is deleted instead of running an empty IN
			// list.
			if(!syncIdTextInSQL.equals("")){
				whereClause = "userId = ? AND syncId IN (" + syncIdTextInSQL + ")";
				db.delete("BookPaint", whereClause, whereArgs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}


	private int serverUpdatePkgCategory(SQLiteDatabase db, ContentValues values)
	{
		int count = -1;

		if(values == null)
		{
			return count;
		}

		// A custom category row is identified by all four columns, so the same customCategoryId
		// can exist once per user, source type and package.
		String whereClause = "userId = ? AND customCategoryId = ? AND categorySourceType = ? AND packageId = ?";
		String[] whereArgs = new String[] {values.getAsString("userId"),
				values.getAsString("customCategoryId"),
				values.getAsString("categorySourceType"),
				values.getAsString("packageId")};

		count = db.update("CustomCategories", values, whereClause, whereArgs);

		return count;
	}

}
