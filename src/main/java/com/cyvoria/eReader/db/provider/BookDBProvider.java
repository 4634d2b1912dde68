/*
 * Exposes the reader's SQLite tables through an Android content provider. Each public URI constant
 * is registered with a UriMatcher in the static block, and the matched code is turned into a table
 * name and a table class that delete, insert, query, update and bulkInsert hand to the inherited
 * BaseDBProvider routines along with the shared database. That database handle is opened once by
 * initCreate and used by every later call. A few codes skip the generic path: three query codes
 * run SQL built here from selectionArgs, and four bulkInsert codes update rows by their key
 * columns inside one transaction and insert the rows no update matched. After a generic write that
 * changed rows, notifyOthers uses the resolved table name to tell observers of related
 * BookMutliCmdProvider URIs that their data changed.
 */
package com.cyvoria.eReader.db.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.db.book.table.AttentBookTable;
import com.cyvoria.eReader.db.book.table.AudioBookListTable;
import com.cyvoria.eReader.db.book.table.AudioCategoriesTable;
import com.cyvoria.eReader.db.book.table.AudioTrackTable;
import com.cyvoria.eReader.db.book.table.BannerTable;
import com.cyvoria.eReader.db.book.table.BlogCategoriesTable;
import com.cyvoria.eReader.db.book.table.BlogCategoryDataTable;
import com.cyvoria.eReader.db.book.table.BookCutTable;
import com.cyvoria.eReader.db.book.table.BookDetailTable;
import com.cyvoria.eReader.db.book.table.BookDownloadedTable;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.book.table.BookLimitationTable;
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import com.cyvoria.eReader.db.book.table.BookMaskTable;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.book.table.BookPaintTable;
import com.cyvoria.eReader.db.book.table.BookSearchTable;
import com.cyvoria.eReader.db.book.table.BookSettingTable;
import com.cyvoria.eReader.db.book.table.BuyRecommendBookTable;
import com.cyvoria.eReader.db.book.table.CPBookSettingTable;
import com.cyvoria.eReader.db.book.table.CategoriesTable;
import com.cyvoria.eReader.db.book.table.ChapterDetailTable;
import com.cyvoria.eReader.db.book.table.ChapterDownloadedTable;
import com.cyvoria.eReader.db.book.table.CloudBookListTable;
import com.cyvoria.eReader.db.book.table.CloudOrderDetailTable;
import com.cyvoria.eReader.db.book.table.CollectArticlesTable;
import com.cyvoria.eReader.db.book.table.CommonModuleDataTable;
import com.cyvoria.eReader.db.book.table.CommonModuleTable;
import com.cyvoria.eReader.db.book.table.CustomCategoriesTable;
import com.cyvoria.eReader.db.book.table.DownloadHistoryTable;
import com.cyvoria.eReader.db.book.table.DownloadQueueTable;
import com.cyvoria.eReader.db.book.table.EPubChapterListTable;
import com.cyvoria.eReader.db.book.table.EPubInfoTable;
import com.cyvoria.eReader.db.book.table.EPubPageListTable;
import com.cyvoria.eReader.db.book.table.FeedSyncTable;
import com.cyvoria.eReader.db.book.table.HomeBannerTable;
import com.cyvoria.eReader.db.book.table.ItemDetailTable;
import com.cyvoria.eReader.db.book.table.LocalReadReportTable;
import com.cyvoria.eReader.db.book.table.LogTable;
import com.cyvoria.eReader.db.book.table.MissionActivityAwardsTable;
import com.cyvoria.eReader.db.book.table.MissionActivityConditionTable;
import com.cyvoria.eReader.db.book.table.MissionActivityContentTable;
import com.cyvoria.eReader.db.book.table.MissionActivityDownloadListTable;
import com.cyvoria.eReader.db.book.table.MissionActivitySearchListTable;
import com.cyvoria.eReader.db.book.table.MissionActivityTable;
import com.cyvoria.eReader.db.book.table.MissionAwardsResourcesTable;
import com.cyvoria.eReader.db.book.table.MissionAwardsTable;
import com.cyvoria.eReader.db.book.table.MissionExchangeRecordTable;
import com.cyvoria.eReader.db.book.table.MissionExchangeTable;
import com.cyvoria.eReader.db.book.table.MissionSignInTable;
import com.cyvoria.eReader.db.book.table.NewReleaseTable;
import com.cyvoria.eReader.db.book.table.OMIAEventArticleTable;
import com.cyvoria.eReader.db.book.table.PackagesTable;
import com.cyvoria.eReader.db.book.table.PopularTable;
import com.cyvoria.eReader.db.book.table.PushItemTable;
import com.cyvoria.eReader.db.book.table.QuestionsTable;
import com.cyvoria.eReader.db.book.table.ReadCountTable;
import com.cyvoria.eReader.db.book.table.ReadReportFavoriteBookTable;
import com.cyvoria.eReader.db.book.table.ReadReportFavoriteCategoryTable;
import com.cyvoria.eReader.db.book.table.ReadReportSummaryTable;
import com.cyvoria.eReader.db.book.table.ReadTimeRecordTable;
import com.cyvoria.eReader.db.book.table.ReadUsualTable;
import com.cyvoria.eReader.db.book.table.RecommendArticleTable;
import com.cyvoria.eReader.db.book.table.RecommendBookTable;
import com.cyvoria.eReader.db.book.table.SearchResultTable;
import com.cyvoria.eReader.db.book.table.SeriesBookTable;
import com.cyvoria.eReader.db.book.table.SeriesCountTable;
import com.cyvoria.eReader.db.book.table.SubCategoryTable;
import com.cyvoria.eReader.db.book.table.SubscriptionTable;
import com.cyvoria.eReader.db.book.table.SyncDeletedNoteTable;
import com.cyvoria.eReader.db.book.table.TicketsTable;
import com.cyvoria.eReader.db.book.table.UserPKGTable;
import com.cyvoria.eReader.db.book.table.UserTable;
import com.cyvoria.eReader.db.book.table.VirtualFolderDetailTable;
import com.cyvoria.eReader.db.book.table.VirtualFolderTable;
import com.cyvoria.eReader.db.book.table.WebArticlesTable;

/**
 * Inherits the generic delete, insert, query, update and bulkInsert helpers from BaseDBProvider;
 * the methods here choose the table and table class for a URI, handle the few special codes
 * themselves, and decide which further URIs to notify after a write.
 */
public class BookDBProvider extends BaseDBProvider{

	/**
	 * Every URI constant below and every matcher entry is built on this authority, so a URI with
	 * another authority matches nothing and is rejected as unknown by matchTableName and
	 * matchTableClass.
	 */
	public static final String AUTHORITY = "com.she.eReader.eink.db.provider.BookDBProvider";

	/**
	 * For this constant and the next, the path segment carries a "URI_" prefix ("URI_AttentBook",
	 * "URI_BookDetail"), unlike the other constants; clients must pass the constants themselves,
	 * because a hand-typed "AttentBook" path would not match.
	 */
	public static final Uri URI_AttentBook = Uri.parse("content://" + AUTHORITY + "/" + "URI_AttentBook");
	public static final Uri URI_BookDetail = Uri.parse("content://" + AUTHORITY + "/" + "URI_BookDetail");
	public static final Uri URI_BookDownloaded = Uri.parse("content://" + AUTHORITY + "/" + "BookDownloaded");
	public static final Uri URI_BookDrawLine = Uri.parse("content://" + AUTHORITY + "/" + "BookDrawLine");
	/**
	 * The URI name and the table name differ here: matchTableName resolves this code to the table
	 * "BookLimitation".
	 */
	public static final Uri URI_BookLimit = Uri.parse("content://" + AUTHORITY + "/" + "BookLimit");
	public static final Uri URI_BookMark = Uri.parse("content://" + AUTHORITY + "/" + "BookMark");
	public static final Uri URI_BookMemo = Uri.parse("content://" + AUTHORITY + "/" + "BookMemo");
	public static final Uri URI_BookPaint = Uri.parse("content://" + AUTHORITY + "/" + "BookPaint");
	public static final Uri URI_BookSearch = Uri.parse("content://" + AUTHORITY + "/" + "BookSearch");
	public static final Uri URI_BookSetting = Uri.parse("content://" + AUTHORITY + "/" + "BookSetting");
	public static final Uri URI_Categories = Uri.parse("content://" + AUTHORITY + "/" + "Categories");
	public static final Uri URI_ChapterDetail = Uri.parse("content://" + AUTHORITY + "/" + "ChapterDetail");
	public static final Uri URI_ChapterDownloaded = Uri.parse("content://" + AUTHORITY + "/" + "ChapterDownloaded");
	public static final Uri URI_CloudBookList = Uri.parse("content://" + AUTHORITY + "/" + "CloudBookList");
	public static final Uri URI_CustomCategories = Uri.parse("content://" + AUTHORITY + "/" + "CustomCategories");
	public static final Uri URI_DownloadQueue = Uri.parse("content://" + AUTHORITY + "/" + "DownloadQueue");
	public static final Uri URI_FeedSync = Uri.parse("content://" + AUTHORITY + "/" + "FeedSync");
	public static final Uri URI_ItemDetail = Uri.parse("content://" + AUTHORITY + "/" + "ItemDetail");
	public static final Uri URI_Log = Uri.parse("content://" + AUTHORITY + "/" + "Log");
	public static final Uri URI_Subscription = Uri.parse("content://" + AUTHORITY + "/" + "Subscription");
	public static final Uri URI_Packages = Uri.parse("content://" + AUTHORITY + "/" + "Packages");
	public static final Uri URI_PushItem = Uri.parse("content://" + AUTHORITY + "/" + "PushItem");
	public static final Uri URI_ReadCount = Uri.parse("content://" + AUTHORITY + "/" + "ReadCount");
	public static final Uri URI_ReadTimeRecord = Uri.parse("content://" + AUTHORITY + "/" + "ReadTimeRecord");
	public static final Uri URI_RecommendArticle = Uri.parse("content://" + AUTHORITY + "/" + "RecommendArticle");
	public static final Uri URI_RecommendBook = Uri.parse("content://" + AUTHORITY + "/" + "RecommendBook");
	public static final Uri URI_BookCut = Uri.parse("content://" + AUTHORITY + "/" + "BookCut");
	public static final Uri URI_UserPKG = Uri.parse("content://" + AUTHORITY + "/" + "UserPKG");
	public static final Uri URI_User = Uri.parse("content://" + AUTHORITY + "/" + "User");
	public static final Uri URI_VirtualFolderDetail = Uri.parse("content://" + AUTHORITY + "/" + "VirtualFolderDetail");
	public static final Uri URI_VirtualFolder = Uri.parse("content://" + AUTHORITY + "/" + "VirtualFolder");
	public static final Uri URI_SeriesBook = Uri.parse("content://" + AUTHORITY + "/" + "SeriesBook");
	public static final Uri URI_CloudOrderDetail = Uri.parse("content://" + AUTHORITY + "/" + "CloudOrderDetail");
	public static final Uri URI_LocalReadReport = Uri.parse("content://" + AUTHORITY + "/" + "LocalReadReport");
	public static final Uri URI_BookMask = Uri.parse("content://" + AUTHORITY + "/" + "BookMask");

	public static final Uri URI_ReadReportFavoriteBook = Uri.parse("content://" + AUTHORITY + "/" + "ReadReportFavoriteBook");
	public static final Uri URI_ReadReportFavoriteCategory = Uri.parse("content://" + AUTHORITY + "/" + "ReadReportFavoriteCategory");
	public static final Uri URI_ReadReportSummary = Uri.parse("content://" + AUTHORITY + "/" + "ReadReportSummary");
	public static final Uri URI_Tickets = Uri.parse("content://" + AUTHORITY + "/" + "Tickets");
	public static final Uri URI_WebArticles = Uri.parse("content://" + AUTHORITY + "/" + "WebArticles");
	public static final Uri URI_CollectArticles = Uri.parse("content://" + AUTHORITY + "/" + "CollectArticles");
	public static final Uri URI_Questions = Uri.parse("content://" + AUTHORITY + "/" + "Questions");
	public static final Uri URI_SyncDeletedNote = Uri.parse("content://" + AUTHORITY + "/" + "SyncDeletedNote");
	public static final Uri URI_MultiCount = Uri.parse("content://" + AUTHORITY + "/" + "MultiCount");
	public static final Uri URI_SeriesCount = Uri.parse("content://" + AUTHORITY + "/" + "SeriesCount");
	public static final Uri URI_SubCategory = Uri.parse("content://" + AUTHORITY + "/" + "SubCategory");
	/**
	 * Has no table of its own: matchTableName and matchTableClass map it to CustomCategories, so
	 * reads and writes through this URI touch the same rows as URI_CustomCategories.
	 */
	public static final Uri URI_PkgCategory = Uri.parse("content://" + AUTHORITY + "/" + "PkgCategory");
	/**
	 * Resolves to the table "Banner" and the BannerTable class, not to a table named BannerInfo.
	 */
	public static final Uri URI_BannerInfo = Uri.parse("content://" + AUTHORITY + "/" + "BannerInfo");

	public static final Uri URI_BuyRecommendBook = Uri.parse("content://" + AUTHORITY + "/" + "BuyRecommendBook");

	// mission
	public static final Uri URI_MissionActivity = Uri.parse("content://" + AUTHORITY + "/" + "MissionActivity");
	public static final Uri URI_MissionActivityContent = Uri.parse("content://" + AUTHORITY + "/" + "MissionActivityContent");
	public static final Uri URI_MissionActivityCondition = Uri.parse("content://" + AUTHORITY + "/" + "MissionActivityCondition");
	public static final Uri URI_MissionActivityAwards = Uri.parse("content://" + AUTHORITY + "/" + "MissionActivityAwards");
	public static final Uri URI_MissionSignIn = Uri.parse("content://" + AUTHORITY + "/" + "MissionSignIn");
	public static final Uri URI_MissionAwards = Uri.parse("content://" + AUTHORITY + "/" + "MissionAwards");
	public static final Uri URI_MissionAwardsResources = Uri.parse("content://" + AUTHORITY + "/" + "MissionAwardsResources");
	public static final Uri URI_MissionExchange = Uri.parse("content://" + AUTHORITY + "/" + "MissionExchange");
	public static final Uri URI_MissionExchangeRecord = Uri.parse("content://" + AUTHORITY + "/" + "MissionExchangeRecord");
	// mission download
	public static final Uri URI_MissionActivityDownloadList = Uri.parse("content://" + AUTHORITY + "/" + "MissionActivityDownloadList");
	/**
	 * Together with the download list above and the answer download list below, these resolve to
	 * table names ending in "Table", for example "MissionActivitySearchListTable", and
	 * notifyOthers compares against those suffixed names.
	 */
	public static final Uri URI_MissionActivitySearchList = Uri.parse("content://" + AUTHORITY + "/" + "MissionActivitySearchList");
	// mission answer download
	public static final Uri URI_MissionActivityAnswerDownloadList = Uri.parse("content://" + AUTHORITY + "/" + "MissionActivityAnswerDownloadList");

	/**
	 * Backed by no table. Only query answers it, by counting unread rows in MissionActivity and
	 * MissionAwards, and notifyOthers fires change notices on it whenever either of those tables
	 * is written, so cursors registered on it can refresh.
	 */
	public static final Uri URI_MissionUnReadCount = Uri.parse("content://" + AUTHORITY + "/" + "MissionUnReadCount");

	public static final Uri URI_BlogCategories = Uri.parse("content://" + AUTHORITY + "/" + "BlogCategories");
	public static final Uri URI_BlogCategoryData = Uri.parse("content://" + AUTHORITY + "/" + "BlogCategoryData");

	

	public static final Uri URI_EPubInfo = Uri.parse("content://" + AUTHORITY + "/" + "EPubInfo");
	public static final Uri URI_EPubChapterList = Uri.parse("content://" + AUTHORITY + "/" + "EPubChapterList");
	public static final Uri URI_EPubPageList = Uri.parse("content://" + AUTHORITY + "/" + "EPubPageList");
	/**
	 * Read-only view over EPubChapterList that only query serves; it has no case in
	 * matchTableName, so delete, insert, update or bulkInsert on it throw
	 * IllegalArgumentException.
	 */
	public static final Uri URI_EPubChapterListLoader = Uri.parse("content://" + AUTHORITY + "/" + "EPubChapterListLoader");

	public static final Uri URI_AudioCategories = Uri.parse("content://" + AUTHORITY + "/" + "AudioCategories");
	public static final Uri URI_AudioBookList = Uri.parse("content://" + AUTHORITY + "/" + "AudioBookList");
	public static final Uri URI_AudioTrack = Uri.parse("content://" + AUTHORITY + "/" + "AudioTrack");
	
	public static final Uri URI_CPBookSetting = Uri.parse("content://" + AUTHORITY + "/" + "CPBookSetting");
	
	public static final Uri URI_OMIAEventArticle = Uri.parse("content://" + AUTHORITY + "/" + "OMIAEventArticle");
	
	public static final Uri URI_NewRelease = Uri.parse("content://" + AUTHORITY + "/" + "NewRelease");

	public static final Uri URI_Popular = Uri.parse("content://" + AUTHORITY + "/" + "Popular");

	public static final Uri URI_ReadUsual = Uri.parse("content://" + AUTHORITY + "/" + "ReadUsual");

	public static final Uri URI_HomeBanner = Uri.parse("content://" + AUTHORITY + "/" + "HomeBanner");

	public static final Uri URI_CommonModule = Uri.parse("content://" + AUTHORITY + "/" + "CommonModule");
	public static final Uri URI_CommonModuleData = Uri.parse("content://" + AUTHORITY + "/" + "CommonModuleData");

	/**
	 * Resolves to the table "SearchResult" and the SearchResultTable class.
	 */
	public static final Uri URI_WebSearchResult = Uri.parse("content://" + AUTHORITY + "/" + "WebSearchResult");
	
	public static final Uri URI_DownloadHistory = Uri.parse("content://" + AUTHORITY + "/" + "DownloadHistory");

	
	/**
	 * Codes returned by the matcher for each registered URI. The values only need to be distinct
	 * from each other and from UriMatcher.NO_MATCH, since both switch statements and the special
	 * cases in query and bulkInsert compare against them.
	 */
	private static final int AttentBook = 1;
	private static final int BookDetail = 2;
	private static final int BookDownloaded = 3;
	private static final int BookDrawLine = 4;
	private static final int BookLimit = 5;
	private static final int BookMark = 6;
	private static final int BookMemo = 7;
	private static final int BookPaint = 8;
	private static final int BookSearch = 9;
	private static final int BookSetting = 10;
	private static final int Categories = 11;
	private static final int ChapterDetail = 12;
	private static final int ChapterDownloaded = 13;
	private static final int CloudBookList = 14;
	private static final int CustomCategories = 15;
	private static final int DownloadQueue = 16;
	private static final int FeedSync = 17;
	private static final int ItemDetail = 18;
	private static final int Log = 19;
	private static final int Subscription = 20;
	private static final int Packages = 21;
	private static final int PushItem = 22;
	private static final int ReadCount = 23;
	private static final int ReadTimeRecord = 24;
	private static final int RecommendArticle = 25;
	private static final int RecommendBook = 26;
	private static final int BookCut = 27;
	private static final int UserPKG = 28;
	private static final int User = 29;
	private static final int VirtualFolderDetail = 30;
	private static final int VirtualFolder = 31;
	private static final int SeriesBook = 32;
	private static final int CloudOrderDetail = 33;
	private static final int LocalReadReport = 35;
	private static final int BookMask = 36;
	private static final int ReadReportFavoriteBook = 37;
	private static final int ReadReportFavoriteCategory = 38;
	private static final int ReadReportSummary = 39;
	private static final int Tickets = 40;
	private static final int WebArticles = 41;
	private static final int CollectArticles = 42;
	private static final int Questions = 43;
	private static final int SyncDeletedNote = 44;
	private static final int SeriesCount = 45;
	private static final int SubCategory = 46;
	private static final int PkgCategory = 47;
	private static final int BannerInfo = 48;
	private static final int BuyRecommendBook = 49;

	/**
	 * The mission codes are declared out of numeric order (50, 53, 51, 52, ...); only their
	 * distinctness matters, not their order.
	 */
	private static final int MissionActivity = 50;
	private static final int MissionActivityAwards = 53;
	private static final int MissionActivityContent = 51;
	private static final int MissionActivityCondition = 52;
	private static final int MissionAwards = 54;
	private static final int MissionUnReadCount = 62;
	private static final int MissionAwardsResources = 61;
	private static final int MissionSignIn = 56;
	private static final int MissionExchange = 55;
	private static final int MissionExchangeRecord = 57;
	
	// mission download
	private static final int MissionActivityDownloadList = 58;
	private static final int MissionActivitySearchList = 59;
	// mission answer download
	private static final int MissionActivityAnswerDownloadList = 60;


	private static final int BlogCategories = 63;
	private static final int BlogCategoryData = 64;

	
	private static final int EPubInfo = 65;
	private static final int EPubChapterList = 66;
	private static final int EPubPageList = 67;
	private static final int EPubChapterListLoader = 68;

	private static final int AudioCategories = 69;
	private static final int AudioBookList = 70;
	private static final int AudioTrack = 71;
	
	private static final int CPBookSetting = 72;
	
	private static final int OMIAEventArticle = 73;

	private static final int NewRelease = 74;

	private static final int Popular = 75;

	private static final int ReadUsual = 76;

	private static final int HomeBanner = 77;

	private static final int CommonModule = 78;
	private static final int CommonModuleData = 79;

	private static final int WebSearchResult = 80;
	
	private static final int DownloadHistory = 81;

	/**
	 * Shared by every instance and set only by initCreate; until that runs it is null, and the
	 * special query and bulkInsert paths dereference it directly.
	 */
	private static HamiDatabase mDatabase;
	/**
	 * Built with NO_MATCH as the root code, so any URI not added below yields -1, which falls to
	 * the default branch of matchTableName and matchTableClass and becomes an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	static{

		// Runs once at class load, so every URI is registered before any provider method can match
		// against it; a new URI needs an entry here, a code above and a case in both
		// matchTableName and matchTableClass.
		matcher.addURI(AUTHORITY, GetUriPath(URI_AttentBook), AttentBook);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BookDetail), BookDetail);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BookDownloaded), BookDownloaded);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BookDrawLine), BookDrawLine);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BookLimit), BookLimit);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BookMark), BookMark);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BookMemo), BookMemo);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BookPaint), BookPaint);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BookSearch), BookSearch);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BookSetting), BookSetting);
		matcher.addURI(AUTHORITY, GetUriPath(URI_Categories), Categories);
		matcher.addURI(AUTHORITY, GetUriPath(URI_ChapterDetail), ChapterDetail);
		matcher.addURI(AUTHORITY, GetUriPath(URI_ChapterDownloaded), ChapterDownloaded);
		matcher.addURI(AUTHORITY, GetUriPath(URI_CloudBookList), CloudBookList);
		matcher.addURI(AUTHORITY, GetUriPath(URI_CustomCategories), CustomCategories);
		matcher.addURI(AUTHORITY, GetUriPath(URI_DownloadQueue), DownloadQueue);
		matcher.addURI(AUTHORITY, GetUriPath(URI_FeedSync), FeedSync);
		matcher.addURI(AUTHORITY, GetUriPath(URI_ItemDetail), ItemDetail);
		matcher.addURI(AUTHORITY, GetUriPath(URI_Log), Log);
		matcher.addURI(AUTHORITY, GetUriPath(URI_Subscription), Subscription);
		matcher.addURI(AUTHORITY, GetUriPath(URI_Packages), Packages);
		matcher.addURI(AUTHORITY, GetUriPath(URI_PushItem), PushItem);
		matcher.addURI(AUTHORITY, GetUriPath(URI_ReadCount), ReadCount);
		matcher.addURI(AUTHORITY, GetUriPath(URI_ReadTimeRecord), ReadTimeRecord);
		matcher.addURI(AUTHORITY, GetUriPath(URI_RecommendArticle), RecommendArticle);
		matcher.addURI(AUTHORITY, GetUriPath(URI_RecommendBook), RecommendBook);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BookCut), BookCut);
		matcher.addURI(AUTHORITY, GetUriPath(URI_UserPKG), UserPKG);
		matcher.addURI(AUTHORITY, GetUriPath(URI_User), User);
		matcher.addURI(AUTHORITY, GetUriPath(URI_VirtualFolderDetail), VirtualFolderDetail);
		matcher.addURI(AUTHORITY, GetUriPath(URI_VirtualFolder), VirtualFolder);
		matcher.addURI(AUTHORITY, GetUriPath(URI_SeriesBook), SeriesBook);
		matcher.addURI(AUTHORITY, GetUriPath(URI_CloudOrderDetail), CloudOrderDetail);
		matcher.addURI(AUTHORITY, GetUriPath(URI_LocalReadReport), LocalReadReport);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BookMask), BookMask);

		matcher.addURI(AUTHORITY, GetUriPath(URI_ReadReportFavoriteBook), ReadReportFavoriteBook);
		matcher.addURI(AUTHORITY, GetUriPath(URI_ReadReportFavoriteCategory), ReadReportFavoriteCategory);
		matcher.addURI(AUTHORITY, GetUriPath(URI_ReadReportSummary), ReadReportSummary);
		matcher.addURI(AUTHORITY, GetUriPath(URI_Tickets), Tickets);
		matcher.addURI(AUTHORITY, GetUriPath(URI_WebArticles), WebArticles);
		matcher.addURI(AUTHORITY, GetUriPath(URI_CollectArticles), CollectArticles);
		matcher.addURI(AUTHORITY, GetUriPath(URI_Questions), Questions);
		matcher.addURI(AUTHORITY, GetUriPath(URI_SyncDeletedNote), SyncDeletedNote);
		matcher.addURI(AUTHORITY, GetUriPath(URI_SeriesCount), SeriesCount);
		matcher.addURI(AUTHORITY, GetUriPath(URI_SubCategory), SubCategory);
		matcher.addURI(AUTHORITY, GetUriPath(URI_PkgCategory), PkgCategory);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BannerInfo), BannerInfo);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BuyRecommendBook), BuyRecommendBook);

		matcher.addURI(AUTHORITY, GetUriPath(URI_MissionActivity), MissionActivity);
		matcher.addURI(AUTHORITY, GetUriPath(URI_MissionActivityAwards), MissionActivityAwards);
		matcher.addURI(AUTHORITY, GetUriPath(URI_MissionActivityContent), MissionActivityContent);
		matcher.addURI(AUTHORITY, GetUriPath(URI_MissionActivityCondition), MissionActivityCondition);
		matcher.addURI(AUTHORITY, GetUriPath(URI_MissionAwards), MissionAwards);
		matcher.addURI(AUTHORITY, GetUriPath(URI_MissionAwardsResources), MissionAwardsResources);
		matcher.addURI(AUTHORITY, GetUriPath(URI_MissionSignIn), MissionSignIn);
		matcher.addURI(AUTHORITY, GetUriPath(URI_MissionExchange), MissionExchange);
		matcher.addURI(AUTHORITY, GetUriPath(URI_MissionExchangeRecord), MissionExchangeRecord);
		matcher.addURI(AUTHORITY, GetUriPath(URI_MissionActivityDownloadList), MissionActivityDownloadList);
		matcher.addURI(AUTHORITY, GetUriPath(URI_MissionActivitySearchList), MissionActivitySearchList);
		// mission answer download
		matcher.addURI(AUTHORITY, GetUriPath(URI_MissionActivityAnswerDownloadList), MissionActivityAnswerDownloadList);

		matcher.addURI(AUTHORITY, GetUriPath(URI_MissionUnReadCount), MissionUnReadCount);

		matcher.addURI(AUTHORITY, GetUriPath(URI_BlogCategories), BlogCategories);
		matcher.addURI(AUTHORITY, GetUriPath(URI_BlogCategoryData), BlogCategoryData);
		
		matcher.addURI(AUTHORITY, GetUriPath(URI_EPubInfo), EPubInfo);
		matcher.addURI(AUTHORITY, GetUriPath(URI_EPubChapterList), EPubChapterList);
		matcher.addURI(AUTHORITY, GetUriPath(URI_EPubPageList), EPubPageList);
		matcher.addURI(AUTHORITY, GetUriPath(URI_EPubChapterListLoader), EPubChapterListLoader);

		matcher.addURI(AUTHORITY, GetUriPath(URI_AudioCategories), AudioCategories);
		matcher.addURI(AUTHORITY, GetUriPath(URI_AudioBookList), AudioBookList);
		matcher.addURI(AUTHORITY, GetUriPath(URI_AudioTrack), AudioTrack);
		
		matcher.addURI(AUTHORITY, GetUriPath(URI_CPBookSetting), CPBookSetting);
		
		matcher.addURI(AUTHORITY, GetUriPath(URI_OMIAEventArticle), OMIAEventArticle);
		
		matcher.addURI(AUTHORITY, GetUriPath(URI_NewRelease), NewRelease);
		
		matcher.addURI(AUTHORITY, GetUriPath(URI_Popular), Popular);
		
		matcher.addURI(AUTHORITY, GetUriPath(URI_ReadUsual), ReadUsual);
		
		matcher.addURI(AUTHORITY, GetUriPath(URI_HomeBanner), HomeBanner);
				
		matcher.addURI(AUTHORITY, GetUriPath(URI_CommonModule), CommonModule);
		matcher.addURI(AUTHORITY, GetUriPath(URI_CommonModuleData), CommonModuleData);

		matcher.addURI(AUTHORITY, GetUriPath(URI_WebSearchResult), WebSearchResult);
		
		matcher.addURI(AUTHORITY, GetUriPath(URI_DownloadHistory), DownloadHistory);
		
	}

	@Override
	public boolean initCreate() {
		// Returns true only when BookDB4 supplied a database; that handle is then shared by all
		// later calls through the static field.
		mDatabase = BookDB4.getDatabase(getContext());
		return null != mDatabase;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// matchTableName throws IllegalArgumentException for an unregistered URI before anything
		// is deleted; the prefix "delete" names the failing operation in the message.
		String tablename = matchTableName("delete", uri);
		int delete = super.delete(mDatabase, tablename, uri, selection, selectionArgs, true);
		// Notifies dependent URIs only when at least one row was removed, so a delete that matched
		// nothing triggers no refresh.
		if(delete > 0){
			notifyOthers(tablename);
		}
		return delete;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Both the table name and the table class are resolved from the same URI; the class is
		// handed to BaseDBProvider alongside the name.
		final String tablename = matchTableName("insert", uri);
		final Class<?> cls = matchTableClass("insert", uri);
		Uri insert = super.insert(mDatabase, tablename, cls, uri, values, true);
		// A non-null result is taken as a successful insert and only then are dependent URIs
		// notified.
		if(null != insert){
			notifyOthers(tablename);
		}
		return insert;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The three special codes are checked before matchTableName, because two of them have no
		// table case there and would otherwise throw.
		int match = matcher.match(uri);
		
		Cursor cursor = null;
		
		// selectionArgs[0] is the user id and is required: a null or empty array fails here before
		// any SQL runs. Projection, selection and sortOrder are ignored on this path.
		if (match == MissionUnReadCount) {
			String sql = getMissionUnReadCount(selectionArgs[0]);
			cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			// Registering the cursor on the requested URI ties it to the notifyChange calls that
			// notifyOthers sends for URI_MissionUnReadCount after MissionActivity or MissionAwards
			// change.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}
		// Replaces the generic query for MissionAwards even though the code has a table. Arguments
		// are positional: {userId} lists all awards of a user, {userId, dataId} narrows to one
		// award, and {userId, dataId, read} also filters by the read flag; a missing trailing
		// element is passed on as null, which drops that filter.
		if (match == MissionAwards) {
			String sql = getMissionAwardsList(selectionArgs[0], (selectionArgs.length > 1 ? selectionArgs[1] : null), selectionArgs.length > 2 ? selectionArgs[2] : null);
			cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}
		// Arguments are positional: {userId, bookId, orderBy}. With {"u1", "b7"} the missing third
		// element becomes null and the chapters come back ordered by sort.
		if (match == EPubChapterListLoader) {
			String sql = getEPubChapterListLoader(selectionArgs[0], (selectionArgs.length > 1 ? selectionArgs[1] : null), selectionArgs.length > 2 ? selectionArgs[2] : null);
			cursor = mDatabase.getReadableDatabase().rawQuery(sql, null);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}
		
		// All remaining registered codes go to the generic BaseDBProvider query with the caller's
		// projection, selection, selectionArgs and sortOrder.
		String tablename = matchTableName("query", uri);
		return super.query(mDatabase, tablename, uri, projection, selection, selectionArgs, sortOrder, true);
	}

	// Quotes a value as an SQL string literal; null becomes 'null' as with plain concatenation.
	private static String quote(String value) {
		// sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so
		// O'Neil becomes 'O''Neil' and cannot end the literal early.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Builds the chapter list for one user and book, restricted to rows shown in the catalog. A
	 * null bookId is quoted as the text 'null', so it matches only rows whose bookId holds that
	 * text.
	 */
	private String getEPubChapterListLoader(String userId, String bookId, String orderBy) {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM EPubChapterList");
		sb.append(" WHERE userId = " + quote(userId));
		sb.append(" AND bookId = " + quote(bookId));
		// The flag is compared with the text literal '1', not with a bound value.
		sb.append(" AND showInCatalog = '1'");
		// Only an orderBy equal to "catalogOrder", ignoring case, switches the ordering:
		// "CATALOGORDER" sorts by catalogOrder, while null, "" or any other text such as "sort"
		// falls back to the sort column.
		if (orderBy == null || orderBy.length() <= 0 || !orderBy.equalsIgnoreCase("catalogOrder")) {
			sb.append(" ORDER BY sort ASC");
		} else {
			sb.append(" ORDER BY catalogOrder ASC");
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds two aggregate SELECTs joined by UNION. Each COUNT without GROUP BY yields exactly one
	 * row, so the result has one 'Activity' row and one 'Awards' row even when a count is 0;
	 * callers should tell them apart by the Type column rather than by position.
	 */
	private String getMissionUnReadCount(String userId) {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT 'Activity' AS Type, COUNT(" + MissionActivityTable._id + ") AS DataCount");
		sb.append(" FROM MissionActivity");
		sb.append(" WHERE userId = " + quote(userId));
		sb.append(" AND read = 0");
		// The two halves never produce identical rows because their Type labels differ, so UNION's
		// removal of duplicates drops nothing here.
		sb.append(" UNION ");
		sb.append("SELECT 'Awards' AS Type, COUNT(" + MissionAwardsTable._id + ") AS DataCount");
		sb.append(" FROM MissionAwards");
		sb.append(" WHERE userId = " + quote(userId));
		sb.append(" AND read = 0");
		
		return sb.toString();
	}
	
	/**
	 * Lists a user's awards, each joined with its resource details. The dataId and read filters
	 * are added only when their arguments are non-null, and both are compared as quoted text.
	 */
	private String getMissionAwardsList(String userId, String dataId, String read) {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT");
		sb.append("\t MA.*");
		sb.append("\t , ");
		sb.append("MAR.type, MAR.limitation");
		sb.append("\t , ");
		sb.append("MAR.type_name, MAR.points");
		sb.append("\t , ");
		sb.append("MAR.serial_no, MAR.data_reply");
		sb.append("\t , ");
		sb.append("MAR.reply_status ");
		sb.append("FROM");
		sb.append("\t MissionAwards MA ");
		// LEFT JOIN keeps awards that have no resource row; for those the MAR columns come back as
		// NULL. The join matches on both dataId and userId, so resources of another user never
		// attach, and an award with several matching resource rows appears once per match.
		sb.append("LEFT JOIN");
		sb.append("\t MissionAwardsResources MAR ");
		sb.append("ON");
		sb.append("\t MA.dataId = MAR.dataId");
		sb.append("\t AND MA.userId = MAR.userId ");
		sb.append("WHERE");
		sb.append("\t  MA.userId = " + quote(userId));
		if (dataId != null) {
			sb.append("  AND MA.dataId = " + quote(dataId));
		}
		if (read != null) {
			sb.append("  AND MA.read = " + quote(read));
		}
		// Latest expiration first; among awards with the same expiration, the higher dataId comes
		// first.
		sb.append(" ORDER BY");
		sb.append("\t  MA.expiration DESC");
		sb.append(", ");
		sb.append("\t  MA.dataId DESC");
		
		return sb.toString();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Same pattern as delete: an unregistered URI throws before any write, and dependent URIs
		// are notified only when at least one row changed.
		final String tablename = matchTableName("update", uri);
		int update = super.update(mDatabase, tablename, uri, values, selection, selectionArgs, true);
		if(update > 0){
			notifyOthers(tablename);
		}
		return update;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
		// These four codes use the upsert path below instead of BaseDBProvider's bulkInsert.
		int match = matcher.match(uri);
		if (match == MissionAwardsResources) {
			serverInsertOrUpdate(mDatabase.getWritableDatabase(), "MissionAwardsResources", MissionAwardsResourcesTable.class, valuesArray);
			// The upsert branches always return 0, whatever number of rows they wrote, and make no
			// notifyOthers call, so callers cannot use the return value as a row count.
			return 0;
		} else if (match == BlogCategories) {
			serverInsertOrUpdate(mDatabase.getWritableDatabase(), "BlogCategories", BlogCategoriesTable.class, valuesArray);
			return 0;
		} else if (match == BlogCategoryData) {
			serverInsertOrUpdate(mDatabase.getWritableDatabase(), "BlogCategoryData", BlogCategoryDataTable.class, valuesArray);
			return 0;
		} else if (match == AudioBookList) {
			serverInsertOrUpdate(mDatabase.getWritableDatabase(), "AudioBookList", AudioBookListTable.class, valuesArray);
			return 0;
		}
		
		
		// Every other code resolves its table name and class, throwing IllegalArgumentException
		// for an unknown URI, and hands the whole array to the generic bulkInsert.
		final String tablename = matchTableName("bulkInsert", uri);
		final Class<?> cls = matchTableClass("bulkInsert", uri);
		int bulkInserts = super.bulkInsert(mDatabase, tablename, cls, uri, valuesArray, true);
		// Dependent URIs are notified once for the whole batch, and only when at least one row was
		// inserted.
		if(bulkInserts > 0){
			notifyOthers(tablename);
		}
		return bulkInserts;
	}

	/**
	 * Writes each ContentValues as an update on its key columns and inserts it as a new row when
	 * the update changed nothing; the class argument picks which key columns identify a row.
	 */
	private void serverInsertOrUpdate(SQLiteDatabase db, String tableName, Class<?> cls, ContentValues[] valuesArray) {
		// A null class or a null or empty array returns before a transaction is opened, so nothing
		// is written.
		if (cls == null) {
			return;
		}
		if (valuesArray == null || valuesArray.length <= 0) {
			return;
		}
		
		// All rows of the batch share one transaction, so each row's update and possible insert
		// are done without a separate commit per row.
		db.beginTransaction();
		try {
			
			int num = -1;
			for (ContentValues values : valuesArray) {
				// Reset for each row so an unmatched class leaves -1 and the row is inserted,
				// rather than reusing the previous row's count.
				num = -1;
				if (cls == MissionAwardsResourcesTable.class) {
					num = updateMissionAwardsResources(db, values);
				} else if (cls == BlogCategoriesTable.class) {
					num = updateBlogCategories(db, values);
				} else if (cls == BlogCategoryDataTable.class) {
					num = updateBlogCategoryData(db, values);
				} else if (cls == AudioBookListTable.class) {
					num = updateAudioBookList(db, values);
				}
				
				// nothing updated: insert as a new row
				if (num < 1) {
					serverInsert(db, tableName, values);
				}

				// When another thread is waiting for the database, this commits the rows handled
				// so far and reopens the transaction, so a later failure rolls back only the rows
				// after the last yield.
				db.yieldIfContendedSafely();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed and the error rethrown wrapped in a RuntimeException, so
			// it reaches the bulkInsert caller.
			throw new RuntimeException(e);
		} finally {
			// The transaction is marked successful only when every row was handled; on an
			// exception the open transaction is rolled back and the error reaches the caller.
			db.endTransaction();
		}
		
	}

	/**
	 * Returns -1 without writing when the table name or the values are null; the caller ignores
	 * the result.
	 */
	private int serverInsert(SQLiteDatabase db, String tablename, ContentValues values) {
		if (tablename == null || values == null) {
			return -1;
		}
		// db.insert returns the new row id, or -1 on error; the id is narrowed to int.
		return (int) db.insert(tablename, null, values);
	}

	/**
	 * Matches an existing row by dataId and userId, both read from the row's own values, so each
	 * element must carry those columns for an update to find its row. Returns the number of rows
	 * changed, or -1 for null values, and either result below 1 leads to an insert.
	 */
	private int updateMissionAwardsResources(SQLiteDatabase db, ContentValues values) {
		if (values == null) {
			return -1;
		}
		return db.update("MissionAwardsResources", values,
				"dataId = ? AND userId = ? ",
				new String[] { values.getAsString("dataId"),values.getAsString("userId") });
	}

	/**
	 * Identifies a category by userId and categoryId taken from the values; 0 matched rows sends
	 * the values to serverInsert as a new row.
	 */
	private int updateBlogCategories(SQLiteDatabase db, ContentValues values) {
		if (values == null) {
			return -1;
		}
		return db.update("BlogCategories", values,
				"userId = ? AND categoryId = ? ",
				new String[] { values.getAsString("userId"),values.getAsString("categoryId") });
	}

	/**
	 * Identifies an article row by the three columns userId, categoryId and articleId; all three
	 * are read from the values being written.
	 */
	private int updateBlogCategoryData(SQLiteDatabase db, ContentValues values) {
		if (values == null) {
			return -1;
		}
		return db.update("BlogCategoryData", values,
				"userId = ? AND categoryId = ? AND articleId = ?",
				new String[] { values.getAsString("userId"),values.getAsString("categoryId"),values.getAsString("articleId") });
	}

	/**
	 * Identifies a row by uniqueId alone, so two elements with the same uniqueId in one batch end
	 * as one row holding the later values.
	 */
	private int updateAudioBookList(SQLiteDatabase db, ContentValues values) {
		if (values == null) {
			return -1;
		}
		return db.update("AudioBookList", values,
				"uniqueId = ? ",
				new String[] { values.getAsString("uniqueId")});
	}

	/**
	 * Chooses dependent URIs from the table name returned by matchTableName, so each string here
	 * must match that return value exactly. Tables with no branch cause no further notice from
	 * this method.
	 */
	private void notifyOthers(String tablename) {

		// Changes to ItemDetail refresh the reader's chapter download info and catalog queries
		// served by BookMutliCmdProvider.
		if(tablename.equals("ItemDetail")){
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookChapterDownloadInfoByMask, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetReaderBookCatalogByMask, null);
		}else if(tablename.equals("BookDownloaded")){
			notifyDownloadingPage();
			notifySearchPage();
			
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetRecommendBook, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedSeriesContent, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomCategoryContent, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetDownloadFilterCategories, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetDownloadFilterPackage, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomFilterCategories, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomFilterPackage, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalImportContent, null);
			
		}else if(tablename.equals("Categories")){
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudFilterCategories, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
		}else if(tablename.equals("BookMark")){
			// The bookmark, memo, draw line, paint and cut tables all also notify
			// URI_GetMyDocDataByUser, so that query refreshes after a change to any of them.
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetReaderBookMarkList, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
		}else if(tablename.equals("BookMemo")){
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetReaderBookMemoList, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
		}else if(tablename.equals("BookDrawLine")){
			
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetReaderBookDrawLineList, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
		}else if(tablename.equals("BookPaint")){
			
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetReaderBookPaintList, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
		}else if(tablename.equals("BookCut")){
			
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
		}else if(tablename.equals("Subscription")){
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooksCount, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSubFilterCategories, null);
		}else if(tablename.equals("CloudBookList")
				   || tablename.equals("CustomCategories")
				   || tablename.equals("RecommendBook")){
			// no dependent queries to notify
		}else if(tablename.equals("RecommendArticle")){
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetVIPArticles, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetVIPArticlesCount, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBannerArticles, null);
		}else if(tablename.equals("WebArticles")){
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetWebArticles, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetWebArticlesCount, null);
		}else if(tablename.equals("CollectArticles")){
			// Collected articles change both the downloading page and the VIP, web, collected and
			// banner article lists with their counts.
			notifyDownloadingPage();
			
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetVIPArticles, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetWebArticles, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCollectArticles, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCollectArticlesCount, null);
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBannerArticles, null);
		}else if(tablename.equals("SeriesCount")){
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
		}else if(tablename.equals("BuyRecommendBook")){
			
		}else if(tablename.equals("MissionActivity")){
			// Pairs with the MissionAwards branch below: both notify URI_MissionUnReadCount, the
			// URI that query registers on the unread count cursor.
			getContext().getContentResolver().notifyChange(URI_MissionUnReadCount, null);
		}else if(tablename.equals("MissionAwards")){
			getContext().getContentResolver().notifyChange(URI_MissionUnReadCount, null);
		}else if(tablename.equals("DownloadHistory")){
			getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetDownloadHistoryCategories, null);
		}else if(tablename.equals("MissionExchange")){
			
		}else if(tablename.equals("MissionActivityDownloadListTable")){
			
		}
	}

	/**
	 * Only the pinyin book search depends on BookDownloaded here.
	 */
	private void notifySearchPage() {
		getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSearchBookByPinyin, null);
	}

	/**
	 * Refreshes both the list and the count of downloaded items, so the two stay consistent after
	 * a change.
	 */
	private void notifyDownloadingPage() {
		getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookDownloadedAllItem, null);
		getContext().getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookDownloadedCount, null);
	}

	/**
	 * Turns a matched code into the SQL table name used by delete, insert, update and the generic
	 * query and bulkInsert. Several names differ from their URI names, and MissionUnReadCount and
	 * EPubChapterListLoader have no case, so only query can serve those.
	 */
	private String matchTableName(String method, Uri uri){
		int match = matcher.match(uri);
		
		switch (match) {
		case AttentBook:
			return "AttentBook";
		case BookDetail:
			return "BookDetail";
		case BookDownloaded:
			return "BookDownloaded";
		case BookDrawLine:
			return "BookDrawLine";
		case BookLimit:
			return "BookLimitation";
		case BookMark:
			return "BookMark";
		case BookMemo:
			return "BookMemo";
		case BookPaint:
			return "BookPaint";
		case BookSearch:
			return "BookSearch";
		case BookSetting:
			return "BookSetting";
		case Categories:
			return "Categories";
		case ChapterDetail:
			return "ChapterDetail";
		case ChapterDownloaded:
			return "ChapterDownloaded";
		case CloudBookList:
			return "CloudBookList";
		case CustomCategories:
			return "CustomCategories";
		case DownloadQueue:
			return "DownloadQueue";
		case FeedSync:
			return "FeedSync";
		case ItemDetail:
			return "ItemDetail";
		case Log:
			return "Log";
		case Subscription:
			return "Subscription";
		case Packages:
			return "Packages";
		case PushItem:
			return "PushItem";
		case ReadCount:
			return "ReadCount";
		case ReadTimeRecord:
			return "ReadTimeRecord";
		case RecommendArticle:
			return "RecommendArticle";
		case RecommendBook:
			return "RecommendBook";
		case BookCut:
			return "BookCut";
		case UserPKG:
			return "UserPKG";
		case User:
			return "User";
		case VirtualFolderDetail:
			return "VirtualFolderDetail";
		case VirtualFolder:
			return "VirtualFolder";
		case SeriesBook:
			return "SeriesBook";
		case CloudOrderDetail:
			return "CloudOrderDetail";
		case LocalReadReport:
			return "LocalReadReport";
		case BookMask:
			return "BookMask";

		case ReadReportFavoriteBook:
			return "ReadReportFavoriteBook";
		case ReadReportFavoriteCategory:
			return "ReadReportFavoriteCategory";
		case ReadReportSummary:
			return "ReadReportSummary";
		case Tickets:
			return "Tickets";
		case WebArticles:
			return "WebArticles";
		case CollectArticles:
			return "CollectArticles";
		case Questions:
			return "Questions";
		case SyncDeletedNote:
			return "SyncDeletedNote";
		case SeriesCount:
			return "SeriesCount";
		case SubCategory:
			return "SubCategory";
		case PkgCategory:
			// PkgCategory and CustomCategories resolve to the same table, so writes through either
			// URI reach the same rows and both notify as "CustomCategories".
			return "CustomCategories";
		case BannerInfo:
			return "Banner";
		case BuyRecommendBook:
			return "BuyRecommendBook";
			
		case MissionActivity:
			return "MissionActivity";
		case MissionActivityAwards:
			return "MissionActivityAwards";
		case MissionActivityContent:
			return "MissionActivityContent";
		case MissionActivityCondition:
			return "MissionActivityCondition";
		case MissionAwards:
			return "MissionAwards";
		case MissionAwardsResources:
			return "MissionAwardsResources";
		case MissionSignIn:
			return "MissionSignIn";
		case MissionExchange:
			return "MissionExchange";
		case MissionExchangeRecord:
			return "MissionExchangeRecord";
		case MissionActivityDownloadList:
			// The three mission list codes resolve to table names with a "Table" suffix;
			// notifyOthers compares against the same suffixed name.
			return "MissionActivityDownloadListTable";
		case MissionActivitySearchList:
			return "MissionActivitySearchListTable";
		case MissionActivityAnswerDownloadList:
			return "MissionActivityAnswerDownloadListTable";

		case BlogCategories:
			return "BlogCategories";
		case BlogCategoryData:
			return "BlogCategoryData";

		case EPubInfo:
			return "EPubInfo";
		case EPubChapterList:
			return "EPubChapterList";
		case EPubPageList:
			return "EPubPageList";
		case AudioCategories:
			return "AudioCategories";
		case AudioBookList:
			return "AudioBookList";
		case AudioTrack:
			return "AudioTrack";
		case CPBookSetting:
			return "CPBookSetting";
		case OMIAEventArticle:
			return "OMIAEventArticle";
		case NewRelease:
			return "NewRelease";
		case Popular:
			return "Popular";
		case ReadUsual:
			return "ReadUsual";
			
		case HomeBanner:
			return "HomeBanner";
		
		case CommonModule:
			return "CommonModule";
		
		case CommonModuleData:
			return "CommonModuleData";
			
		case WebSearchResult:
			return "SearchResult";
		
		case DownloadHistory:
			return "DownloadHistory";
		default:
			// Covers NO_MATCH and registered codes without a table; the message names the calling
			// operation, for example "insert: Unknown URI ...".
			throw new IllegalArgumentException(method+": Unknown URI " + uri);
		}

	}

	/**
	 * Parallel to matchTableName and needed for insert and the generic bulkInsert; a code added
	 * there must get a case here too, or those operations throw for it.
	 */
	private Class<?> matchTableClass(String method, Uri uri) {

		int match = matcher.match(uri);
		
		switch (match) {
		case AttentBook:
			return AttentBookTable.class;
		case BookDetail:
			return BookDetailTable.class;
		case BookDownloaded:
			return BookDownloadedTable.class;
		case BookDrawLine:
			return BookDrawLineTable.class;
		case BookLimit:
			return BookLimitationTable.class;
		case BookMark:
			return BookMarkTable.class;
		case BookMemo:
			return BookMemoTable.class;
		case BookPaint:
			return BookPaintTable.class;
		case BookSearch:
			return BookSearchTable.class;
		case BookSetting:
			return BookSettingTable.class;
		case Categories:
			return CategoriesTable.class;
		case ChapterDetail:
			return ChapterDetailTable.class;
		case ChapterDownloaded:
			return ChapterDownloadedTable.class;
		case CloudBookList:
			return CloudBookListTable.class;
		case CustomCategories:
			return CustomCategoriesTable.class;
		case DownloadQueue:
			return DownloadQueueTable.class;
		case FeedSync:
			return FeedSyncTable.class;
		case ItemDetail:
			return ItemDetailTable.class;
		case Log:
			return LogTable.class;
		case Subscription:
			return SubscriptionTable.class;
		case Packages:
			return PackagesTable.class;
		case PushItem:
			return PushItemTable.class;
		case ReadCount:
			return ReadCountTable.class;
		case ReadTimeRecord:
			return ReadTimeRecordTable.class;
		case RecommendArticle:
			return RecommendArticleTable.class;
		case RecommendBook:
			return RecommendBookTable.class;
		case BookCut:
			return BookCutTable.class;
		case UserPKG:
			return UserPKGTable.class;
		case User:
			return UserTable.class;
		case VirtualFolderDetail:
			return VirtualFolderDetailTable.class;
		case VirtualFolder:
			return VirtualFolderTable.class;
		case SeriesBook:
			return SeriesBookTable.class;
		case CloudOrderDetail:
			return CloudOrderDetailTable.class;
		case LocalReadReport:
			return LocalReadReportTable.class;
		case BookMask:
			return BookMaskTable.class;

		case ReadReportFavoriteBook:
			return ReadReportFavoriteBookTable.class;
		case ReadReportFavoriteCategory:
			return ReadReportFavoriteCategoryTable.class;
		case ReadReportSummary:
			return ReadReportSummaryTable.class;
		case Tickets:
			return TicketsTable.class;
		case WebArticles:
			return WebArticlesTable.class;
		case CollectArticles:
			return CollectArticlesTable.class;
		case Questions:
			return QuestionsTable.class;
		case SyncDeletedNote:
			return SyncDeletedNoteTable.class;
		case SeriesCount:
			return SeriesCountTable.class;
		case SubCategory:
			return SubCategoryTable.class;
		case PkgCategory:
			// Kept in step with matchTableName, which also sends PkgCategory to the
			// CustomCategories table.
			return CustomCategoriesTable.class;
		case BannerInfo:
			return BannerTable.class;
		case BuyRecommendBook:
			return BuyRecommendBookTable.class;

		case MissionActivity:
			return MissionActivityTable.class;
		case MissionActivityAwards:
			return MissionActivityAwardsTable.class;
		case MissionActivityContent:
			return MissionActivityContentTable.class;
		case MissionActivityCondition:
			return MissionActivityConditionTable.class;
		case MissionAwards:
			return MissionAwardsTable.class;
		case MissionAwardsResources:
			return MissionAwardsResourcesTable.class;
		case MissionSignIn:
			return MissionSignInTable.class;
		case MissionExchange:
			return MissionExchangeTable.class;
		case MissionExchangeRecord:
			return MissionExchangeRecordTable.class;
		case MissionActivityDownloadList:
			return MissionActivityDownloadListTable.class;
		case MissionActivitySearchList:
			return MissionActivitySearchListTable.class;
		case MissionActivityAnswerDownloadList:
			return MissionActivitySearchListTable.class;

		case BlogCategories:
			return BlogCategoriesTable.class;
		case BlogCategoryData:
			return BlogCategoryDataTable.class;

		case EPubInfo:
			return EPubInfoTable.class;
		case EPubChapterList:
			return EPubChapterListTable.class;
		case EPubPageList:
			return EPubPageListTable.class;
		case AudioCategories:
			return AudioCategoriesTable.class;
		case AudioBookList:
			return AudioBookListTable.class;
		case AudioTrack:
			return AudioTrackTable.class;
		case CPBookSetting:
			return CPBookSettingTable.class;
		case OMIAEventArticle:
			return OMIAEventArticleTable.class;
		case NewRelease:
			return NewReleaseTable.class;
		case Popular:
			return PopularTable.class;
		case ReadUsual:
			return ReadUsualTable.class;
		case HomeBanner:
			return HomeBannerTable.class;
		
		case CommonModule:
			return CommonModuleTable.class;
		
		case CommonModuleData:
			return CommonModuleDataTable.class;
		
		case WebSearchResult:
			return SearchResultTable.class;
		
			
		case DownloadHistory:
			return DownloadHistoryTable.class;
		default:
			// Throws for the same codes as matchTableName, so an insert or bulkInsert on a code
			// without a table fails before any write.
			throw new IllegalArgumentException(method+": Unknown URI " + uri);
		}
	}

}
