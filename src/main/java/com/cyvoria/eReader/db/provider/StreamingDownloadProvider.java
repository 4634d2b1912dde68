/*
 * Serves the streaming download queue and its book, chapter and item tables from the BookDB4
 * database as a content provider. query maps each registered URI to a raw SQL string built by one
 * of the private get* methods and binds the caller's selectionArgs in the order that SQL's
 * placeholders expect, so callers must supply arguments in the order noted at each branch.
 * bulkInsert never inserts directly: it updates existing rows inside a transaction and hands every
 * value that matched no row to BookDBProvider through the ContentResolver. initCreate must have
 * run first, since query and bulkInsert read the shared static database handle it sets; update,
 * delete and insert change nothing.
 */
package com.cyvoria.eReader.db.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.BookDB4;

import java.util.ArrayList;

public class StreamingDownloadProvider extends BaseDBProvider {
	/**
	 * Shared by all instances of the provider; set by initCreate and read by query and bulkInsert
	 * without a null check of their own.
	 */
	private static HamiDatabase mDatabase;

    private static final String AUTHORITY = "com.she.eReader.eink.db.provider.StreamingDownloadProvider";

    /**
     * Numeric states stored in the queueState column; getDownloadItem's SQL writes the same
     * numbers (-1, 1, 2) as literals rather than using these constants, so changing a value here
     * means changing that SQL too.
     */
    public static final int QUEUE_STATE_PAUSE = 0;// 暫停
    public static final int QUEUE_STATE_WAITING = 1;// 等待中
    public static final int QUEUE_STATE_DOWNLOADING = 2;// 下載中
    public static final int QUEUE_STATE_ERROR = -1;// 錯誤

    /**
     * Match codes returned by matcher, on which query and bulkInsert branch with ==; they only
     * need to be distinct from each other.
     */
    private static final int GET_DOWNLOAD_ITEM = 1;

    private static final int GET_BOOK_ALL_QUEUE_ITEM = 3;
    private static final int GET_CHAPTER_ALL_QUEUE_ITEM = 4;
    private static final int GET_BOOK_DOWNLOAD_NEED_INFO = 11;
    private static final int GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM = 12;
    private static final int GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM = 13;
    private static final int GetPageInChapterByBookId=14;
    private static final int GetPercentInchapter=15;

    private static final int BULK_INSERT_DOWNLOAD_QUEUE_ITEM = 5;
    private static final int BULK_INSERT_CHAPTER_DOWNLOADED = 6;
    private static final int BULK_INSERT_CHAPTER_DETAIL = 7;
    private static final int BULK_INSERT_ITEM_DETAIL = 8;
    private static final int BULK_INSERT_BOOK_DOWNLOADED = 9;

    private static final int GET_BOOK_DOWNLOADING_ITEM = 10;

    /**
     * Starts with NO_MATCH, so a URI that was never registered yields that code and falls through
     * to the IllegalArgumentException branches.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    public static final Uri URI_GET_DOWNLOAD_ITEM =
            Uri.parse("content://" + AUTHORITY + "/GET_DOWNLOAD_ITEM");

    public static final Uri URI_GET_BOOK_ALL_QUEUE_ITEM  =
            Uri.parse("content://" + AUTHORITY + "/GET_BOOK_ALL_QUEUE_ITEM");

    public static final Uri URI_GET_CHAPTER_ALL_QUEUE_ITEM  =
            Uri.parse("content://" + AUTHORITY + "/GET_CHAPTER_ALL_QUEUE_ITEM");

    public static final Uri URI_GET_BOOK_DOWNLOAD_NEED_INFO  =
            Uri.parse("content://" + AUTHORITY + "/GET_BOOK_DOWNLOAD_NEED_INFO");

    public static final Uri URI_GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM  =
            Uri.parse("content://" + AUTHORITY + "/GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM");

    public static final Uri URI_GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM  =
            Uri.parse("content://" + AUTHORITY + "/GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM");
    
    public static final Uri URI_GetPageInChapterByBookId  =
            Uri.parse("content://" + AUTHORITY + "/GetPageInChapterByBookId");

    public static final Uri URI_BULK_INSERT_DOWNLOAD_QUEUE_ITEM  =
            Uri.parse("content://" + AUTHORITY + "/BULK_INSERT_DOWNLOAD_QUEUE_ITEM");

    public static final Uri URI_BULK_INSERT_CHAPTER_DOWNLOADED  =
            Uri.parse("content://" + AUTHORITY + "/BULK_INSERT_CHAPTER_DOWNLOADED");

    public static final Uri URI_BULK_INSERT_CHAPTER_DETAIL  =
            Uri.parse("content://" + AUTHORITY + "/BULK_INSERT_CHAPTER_DETAIL");

    public static final Uri URI_BULK_INSERT_ITEM_DETAIL  =
            Uri.parse("content://" + AUTHORITY + "/BULK_INSERT_ITEM_DETAIL");

    public static final Uri URI_BULK_INSERT_BOOK_DOWNLOADED  =
            Uri.parse("content://" + AUTHORITY + "/BULK_INSERT_BOOK_DOWNLOADED");

    public static final Uri URI_GetPercentInchapter=Uri.parse("content://" + AUTHORITY + "/GetPercentInchapter");


    static {
        // Registers each public URI under this authority so matcher.match returns its code; a URI
        // declared above without a line here is rejected by query and bulkInsert.
        matcher.addURI(AUTHORITY, GetUriPath(URI_GET_DOWNLOAD_ITEM), GET_DOWNLOAD_ITEM);

        matcher.addURI(AUTHORITY, GetUriPath(URI_GET_BOOK_ALL_QUEUE_ITEM), GET_BOOK_ALL_QUEUE_ITEM);
        matcher.addURI(AUTHORITY, GetUriPath(URI_GET_CHAPTER_ALL_QUEUE_ITEM), GET_CHAPTER_ALL_QUEUE_ITEM);
        matcher.addURI(AUTHORITY, GetUriPath(URI_GET_BOOK_DOWNLOAD_NEED_INFO), GET_BOOK_DOWNLOAD_NEED_INFO);
        matcher.addURI(AUTHORITY, GetUriPath(URI_GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM), GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM);
        matcher.addURI(AUTHORITY, GetUriPath(URI_GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM), GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM);
        matcher.addURI(AUTHORITY, GetUriPath(URI_BULK_INSERT_DOWNLOAD_QUEUE_ITEM), BULK_INSERT_DOWNLOAD_QUEUE_ITEM);
        matcher.addURI(AUTHORITY, GetUriPath(URI_BULK_INSERT_CHAPTER_DOWNLOADED), BULK_INSERT_CHAPTER_DOWNLOADED);
        matcher.addURI(AUTHORITY, GetUriPath(URI_BULK_INSERT_CHAPTER_DETAIL), BULK_INSERT_CHAPTER_DETAIL);
        matcher.addURI(AUTHORITY, GetUriPath(URI_BULK_INSERT_ITEM_DETAIL), BULK_INSERT_ITEM_DETAIL);
        matcher.addURI(AUTHORITY, GetUriPath(URI_BULK_INSERT_BOOK_DOWNLOADED), BULK_INSERT_BOOK_DOWNLOADED);
        matcher.addURI(AUTHORITY, GetUriPath(URI_GetPageInChapterByBookId), GetPageInChapterByBookId);
        matcher.addURI(AUTHORITY, GetUriPath(URI_GetPercentInchapter), GetPercentInchapter);
    }

    /**
     * Values of the queueType column, concatenated into getDownloadItem's SQL as literal text:
     * preload rows rank first, high rows are ordered by chapter and page, normal rows come last.
     */
    private int QUEUE_TYPE_PRELOAD = 2;
    private int QUEUE_TYPE_NORMAL = 0;
    private int QUEUE_TYPE_HIGH = 1;

    @Override
    public boolean initCreate() {
    	// A null database makes this report failure; query and bulkInsert depend on the handle
    	// stored here.
    	mDatabase= BookDB4.getDatabase(getContext());
    	return (mDatabase != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // selectionArgs carry the parameters positionally; each branch rebinds them in the order
        // its SQL's placeholders appear, repeating a value wherever the SQL uses it more than
        // once.
        int table = matcher.match(uri);
        Cursor cursor = null;
        // Any failure, including an unknown URI or too few selectionArgs, is printed and the
        // method returns null instead of a cursor, so callers must check for null.
        try {
            if(table==GET_DOWNLOAD_ITEM) {
                // selectionArgs: userId, bookId, chapter, item. The userId is handed to the
                // builder but never bound; the bound list depends on which of the other three are
                // non-empty.
                String query = getDownloadItem(selectionArgs[0], selectionArgs[1], selectionArgs[2], selectionArgs[3]);
                String[] args = getDownloadItemArgs(selectionArgs[1], selectionArgs[2], selectionArgs[3]);
                cursor =mDatabase.getReadableDatabase().rawQuery(query, args);
            }else if(table==GET_BOOK_ALL_QUEUE_ITEM) {
                // selectionArgs[0] is the bookId, bound twice: once in the ItemDetail subquery and
                // once in the outer WHERE.
                String query = getBookAllItem(selectionArgs[0]);
                cursor =mDatabase.getReadableDatabase().rawQuery(query, new String[] {selectionArgs[0], selectionArgs[0]});
            }else if(table==GET_CHAPTER_ALL_QUEUE_ITEM) {
                // selectionArgs: bookId, chapter; the bookId fills the ItemDetail subquery and the
                // outer WHERE, the chapter fills the Chapter.chapter filter.
                String query = getChapterAllItem(selectionArgs[0], selectionArgs[1]);
                cursor =mDatabase.getReadableDatabase().rawQuery(query, new String[] {selectionArgs[0], selectionArgs[0], selectionArgs[1]});
            }else if(table==GET_BOOK_DOWNLOADING_ITEM) {
                // selectionArgs[0] is the userId matched against BookDownloaded.userId.
                String query = getBookDownloadingItem(selectionArgs[0]);
                cursor =mDatabase.getReadableDatabase().rawQuery(query, new String[] {selectionArgs[0]});
            }else if(table==GET_BOOK_DOWNLOAD_NEED_INFO) {
                // selectionArgs: userId, bookId, bound to CloudBookList.userId and
                // CloudBookList.bookId in that order.
                String query = getBookDownloadNeedInfo(selectionArgs[0], selectionArgs[1]);
                cursor =mDatabase.getReadableDatabase().rawQuery(query, new String[] {selectionArgs[0], selectionArgs[1]});
            }else if(table==GET_BOOK_ALL_NOT_YET_DOWNLOAD_ITEM) {
                // selectionArgs: userId, bookId, but the placeholders run ItemDetail bookId,
                // ChapterDownloaded userId, ChapterDownloaded bookId, outer bookId, hence the
                // reordering to [bookId, userId, bookId, bookId].
                String query = getBookAllNotYetDownloadItem(selectionArgs[0], selectionArgs[1]);
                cursor =mDatabase.getReadableDatabase().rawQuery(query,
                        new String[] {selectionArgs[1], selectionArgs[0], selectionArgs[1], selectionArgs[1]});
            }else if(table==GET_CHAPTER_ALL_NOT_YET_DOWNLOAD_ITEM) {
                // Same reordering as the book variant, with selectionArgs[2], the chapter, added
                // as the fifth value for the Chapter.chapter filter.
                String query = getChapterAllNotYetDownloadItem(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
                cursor =mDatabase.getReadableDatabase().rawQuery(query,
                        new String[] {selectionArgs[1], selectionArgs[0], selectionArgs[1], selectionArgs[1], selectionArgs[2]});
            }else if(table==GetPageInChapterByBookId){
            	// selectionArgs: bookId, then a page number; the bookId fills getBookAllItem's two
            	// placeholders and the join's bookId, and the second value is bound both to
            	// ItemDetail.pageNo and to the Items.pageNo bound.
            	String query = getPageInChapterByBookId(selectionArgs[0], selectionArgs[1]);
            	cursor =mDatabase.getReadableDatabase().rawQuery(query,
            			new String[] {selectionArgs[0], selectionArgs[0], selectionArgs[0], selectionArgs[1], selectionArgs[1]});
            }else if(table==GetPercentInchapter){
            	// selectionArgs: bookId, percent of book; the percentage fills the four
            	// placeholders of the CASE expression before the bookId reaches the WHERE.
            	String query = getPercentInchapter(selectionArgs[0],selectionArgs[1]);
            	cursor=mDatabase.getReadableDatabase().rawQuery(query,
            			new String[] {selectionArgs[1], selectionArgs[1], selectionArgs[1], selectionArgs[1], selectionArgs[0]});
            }else {
                throw new IllegalArgumentException("query : Unknown URI " + uri);
            }
            // Registers the cursor for change notification on this URI; bulkInsert notifies on its
            // own bulk-insert URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            // No URI supports updates: the exception is raised and caught at once, so every call
            // only prints a stack trace and returns -1.
            throw new IllegalArgumentException("update : Unknown URI " + uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Obtained before the try, so an unset database handle throws to the caller instead of
        // producing -1.
        SQLiteDatabase dbWritable =mDatabase.getWritableDatabase();
        int table = matcher.match(uri);
        int inserted = -1;
        try {
            if(table==BULK_INSERT_DOWNLOAD_QUEUE_ITEM) {
                // Each table name must be one of these literals, since insertOrUpdate and
                // serverInsert pick their branch by comparing references with ==.
                inserted = insertOrUpdate("DownloadQueue", dbWritable, values);
            }else if(table==BULK_INSERT_CHAPTER_DOWNLOADED) {
                inserted = insertOrUpdate("ChapterDownloaded", dbWritable, values);
            }else if(table==BULK_INSERT_CHAPTER_DETAIL) {
                inserted = insertOrUpdate("ChapterDetail", dbWritable, values);
            }else if(table==BULK_INSERT_ITEM_DETAIL) {
                inserted = insertOrUpdate("ItemDetail", dbWritable, values);
            }else if(table==BULK_INSERT_BOOK_DOWNLOADED) {
                inserted = insertOrUpdate("BookDownloaded", dbWritable, values);
            }else {
                throw new IllegalArgumentException("bulkInsert : Unknown URI " + uri);
            }
            // inserted holds the row count from the last value's update, so notification depends
            // on that value having matched a row, not on the batch as a whole.
            if (inserted > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception ex) {
            // Also catches the RuntimeException insertOrUpdate throws when an update fails;
            // inserted is then still -1.
            ex.printStackTrace();
        }
        return inserted;
    }

    private String getBookDownloadNeedInfo(String myUserId, String bookId) {
        // Returns the trial flag, format and serverCacheId for one user's book by joining
        // CloudBookList to BookDetail; the parameters are not spliced in, only bound to the two
        // placeholders.
        String sql =
                                "SELECT " +
                                "\tbookIsTrial, " +
                                "\tformat, " +
                                "\tserverCacheId " +
                                "FROM " +
                                "CloudBookList" + " " +
                                "INNER JOIN "+"BookDetail" +
                                " ON "+"BookDetail"+".bookId = "+"CloudBookList"+".bookId "+
                                "WHERE " +
                                "CloudBookList"+".userId = ? " +
                                "AND CloudBookList.bookId = ? ";

        return sql;
    }

    private String getBookDownloadingItem(String myUserId) {
        // Lists the user's BookDownloaded rows that are not yet downloaded, excluding downloadType
        // 0 and 2, with the bookName from BookDetail; rows whose book has no BookDetail row are
        // dropped by the inner join. Ascending downloadState puts lower state values first.
        String sql =
                "SELECT " +
                        "\tBookDownloaded.*, bookName " +
                        "FROM " +
                        "BookDownloaded" +
                    " INNER JOIN " + "BookDetail" +
                        " ON  " + "BookDetail" +".bookId = " + "BookDownloaded" +".bookId "+
                        "WHERE " +
                        "isDownloaded = 0 " +
                        "AND " +
                        "\tBookDownloaded.downloadType <> 0 " +
                        "AND " +
                        "\tBookDownloaded.downloadType <> 2 " +
                        "AND " +
                        "\tBookDownloaded.userId = ? " +
                        "ORDER BY downloadState ASC ";

        return sql;
    }

    private String getBookAllNotYetDownloadItem(String userId, String bookId) {
        // Items of one book whose chapter this user has not finished: isDownloaded 0 and NULL both
        // count as pending. The inner join drops items whose chapterId has no ChapterDownloaded
        // row for the user, and results run chapter by chapter, then by page.
        String sql =
                        "SELECT " +
                        "\t_id, " +
                        "\tChapter.bookId AS bookId, " +
                        "\tChapter.chapterId AS chapterId, " +
                        "\tChapter.chapter AS chapter, " +
                        "\tItem.itemId AS itemId, " +
                        "\tItem.fileName AS fileName, " +
                        "\tItem.urlFileName AS urlFileName, " +
                        "\tItem.pageNo AS pageNo, " +
                        "\tItem.rank AS rank " +
                        "FROM " +
                        "( SELECT _id, chapterId, itemId, pageNo, fileName, urlFileName, rank FROM "+"ItemDetail"+" WHERE bookId = ?) AS Item " +
                        "INNER JOIN " +
                        "(SELECT bookId, chapterId, chapter, isDownloaded FROM "+"ChapterDownloaded"+" WHERE userId = ? AND bookId = ?) AS Chapter " +
                        "on Chapter.chapterId = Item.chapterId " +
                        "WHERE " +
                        "bookId = ? " +
                        "AND " +
                        "\t(Chapter.isDownloaded = 0 OR Chapter.isDownloaded IS NULL) " +
                        "ORDER BY Chapter.chapter, pageNo ASC ";

        return sql;
    }

    private String getChapterAllNotYetDownloadItem(String userId, String bookId, String chapter) {
        // Same as getBookAllNotYetDownloadItem narrowed to one chapter number; the Item subquery
        // also selects ItemDetail.isDownloaded, but only Chapter.isDownloaded is tested.
        String sql =
                        "SELECT " +
                        "\t_id, " +
                        "\tChapter.bookId AS bookId, " +
                        "\tChapter.chapterId AS chapterId, " +
                        "\tChapter.chapter AS chapter, " +
                        "\tItem.itemId AS itemId, " +
                        "\tItem.fileName AS fileName, " +
                        "\tItem.urlFileName AS urlFileName, " +
                        "\tItem.pageNo AS pageNo, " +
                        "\tItem.rank AS rank " +
                        "FROM " +
                        "( SELECT _id, chapterId, itemId, pageNo, fileName, urlFileName, rank, isDownloaded FROM "+"ItemDetail"+" WHERE bookId = ?) AS Item " +
                        "INNER JOIN " +
                        "(SELECT bookId, chapterId, chapter, isDownloaded FROM "+"ChapterDownloaded"+" WHERE userId = ? AND bookId = ?) AS Chapter " +
                        "on Chapter.chapterId = Item.chapterId " +
                        "WHERE " +
                        "bookId = ? " +
                        "AND " +
                        "\tChapter.chapter = ? " +
                        "AND " +
                        "\t(Chapter.isDownloaded = 0 OR Chapter.isDownloaded IS NULL) " +
                        "\tORDER BY Chapter.chapter, Item.pageNo ASC ";

        return sql;
    }

    private String getChapterAllItem(String bookId, String chapter) {
        // ChapterDetail is read for all books and narrowed only by the outer bookId = ?, which
        // resolves against the Chapter subquery because the Item subquery has no bookId column.
        String itemQueryPart =
                        "FROM " +
                        "( SELECT chapterId, itemId, pageNo, fileName, urlFileName, rank FROM "+"ItemDetail"+" WHERE bookId = ?) AS Item ";

        String chapterQueryPart =
                        "INNER JOIN " +
                        "(SELECT _id, bookId, chapterId, chapter, name FROM "+"ChapterDetail"+") AS Chapter " +
                        "on Chapter.chapterId = Item.chapterId ";

        String whereQueryPart =
                        "WHERE " +
                        "bookId = ? " +
                        "AND " +
                        "Chapter.chapter = ? ";

        // GROUP BY itemId keeps one row per item when several ChapterDetail rows share a
        // chapterId; which of those rows supplies the chapter columns is left to SQLite.
        String sql =
                        "SELECT " +
                        "\t_id, " +
                        "\tChapter.bookId AS bookId, " +
                        "\tChapter.chapterId AS chapterId, " +
                        "\tChapter.chapter AS chapter, " +
                        "\tItem.itemId AS itemId, " +
                        "\tItem.fileName AS fileName, " +
                        "\tItem.urlFileName AS urlFileName, " +
                        "\tItem.pageNo AS pageNo, " +
                        "\tItem.rank AS rank " +
                        itemQueryPart + chapterQueryPart + whereQueryPart +
                        "GROUP BY itemId " +
                        "ORDER BY Chapter.chapter, Item.pageNo ASC ";
        return sql;
    }

    /**
     * All items of a book in page order regardless of chapter, one per itemId; this
     * two-placeholder SQL is also reused as the inner table of getPageInChapterByBookId.
     */
    private String getBookAllItem(String bookId) {
        String itemQueryPart =
                        "FROM " +
                        "( SELECT chapterId, itemId, pageNo, fileName, urlFileName, rank FROM "+"ItemDetail"+" WHERE bookId = ?) AS Item ";

        String chapterQueryPart =
                        "INNER JOIN " +
                        "(SELECT _id, bookId, chapterId, chapter, name FROM "+"ChapterDetail"+") AS Chapter " +
                        "on Chapter.chapterId = Item.chapterId ";

        String whereQueryPart =
                        "WHERE " +
                        "bookId = ? ";

        String sql =
                        "SELECT " +
                        "\t_id, " +
                        "\tChapter.bookId AS bookId, " +
                        "\tChapter.chapterId AS chapterId, " +
                        "\tChapter.chapter AS chapter, " +
                        "\tItem.itemId AS itemId, " +
                        "\tItem.fileName AS fileName, " +
                        "\tItem.urlFileName AS urlFileName, " +
                        "\tItem.pageNo AS pageNo, " +
                        "\tItem.rank AS rank " +
                        itemQueryPart + chapterQueryPart + whereQueryPart +
                        "GROUP BY itemId " +
                        "ORDER BY pageNo ASC ";
        return sql;
    }
    
    private String getPageInChapterByBookId(String bookId, String itemId) {
    	// Embeds getBookAllItem's SQL as the subquery Items, so its two placeholders come first in
    	// the bound arguments, ahead of the join's bookId and page.
    	String itemQueryPart =getBookAllItem(bookId);
    	String Joinsql="INNER JOIN "+"ItemDetail"+" ON "+
    			"ItemDetail"+".bookId = ? AND "+
    			"ItemDetail"+".pageNo = ? AND "+
    			"ItemDetail"+".chapter = Items.chapter ";
    	String where="WHERE Items.pageNo <= ? ";
    	// Counts the book's items that share a chapter with the ItemDetail row at the given page
    	// and whose pageNo is at or below that page. Example with one item per page: chapter 3
    	// spans pages 10 to 15 and the page is 12, so pages 10, 11 and 12 match and pageInChapter
    	// is 3. Several ItemDetail rows at that page would multiply the count.
    	String Sql="SELECT COUNT(*) AS pageInChapter FROM ( "+itemQueryPart+" ) AS Items "+Joinsql+where;
    	return Sql;
    }

    /**
     * Builds a one-row query over DownloadQueue that picks the next item to download. Each UNION
     * branch tags rows with a one-character priority from '1' to '7', so string order equals
     * numeric order; the outer query keeps only waiting (1), downloading (2) and error (-1) rows
     * and sorts by priority, higher queueType, downloading before waiting, oldest
     * LastModifiedTime, then rank.
     */
    private String getDownloadItem(String myUserId, String bookId, String chapter, String itemId) {
        String bookID = "";
        String thisItem = "";
        String higherQueuesOfThisChapter = "";

        // Null and empty bookId both leave the book filter out, so the preload and high branches
        // then cover every book; getDownloadItemArgs applies the same test when deciding whether
        // to bind bookId.
        if(bookId !=null && !"".equals(bookId)) {
            bookID = "bookId = ? AND ";
        }

        // High-queue rows at or after the given page get '2' and those before it '3'; the item
        // value is compared with pageNo.
        if(itemId !=null && !"".equals(itemId)) {
            thisItem =
                            "UNION " +
                            "SELECT '2' AS priority, * FROM "+"DownloadQueue"+" WHERE " + bookID + " pageNo >= ? AND queueType = " +  QUEUE_TYPE_HIGH + " " +
                            "UNION " +
                            "SELECT '3' AS priority, * FROM "+"DownloadQueue"+" WHERE " + bookID + " pageNo < ? AND queueType = " +  QUEUE_TYPE_HIGH + " ";
        }

        if(chapter !=null && !"".equals(chapter)) {
            if(itemId !=null && !"".equals(itemId)) {
                // With chapter and item: the current chapter from that page onward gets '2', the
                // current chapter before it '3', later chapters '4', earlier chapters '5'. Each
                // branch binds bookId if present, then the chapter, and the first two also the
                // item, matching the four groups of getDownloadItemArgs.
                higherQueuesOfThisChapter =
                                "UNION " +
                                "SELECT '2' AS priority, * FROM "+"DownloadQueue"+" WHERE " + bookID + " chapter = ? AND pageNo >= ? AND queueType = " +  QUEUE_TYPE_HIGH + " " + "" +
                                "AND " +
                                "queueState <> -1 " +
                                "UNION " +
                                "SELECT '3' AS priority, * FROM "+"DownloadQueue"+" WHERE " + bookID + " chapter = ? AND pageNo < ? AND queueType = " +  QUEUE_TYPE_HIGH + " " +
                                "AND " +
                                "queueState <> -1 " +
                                "UNION " +
                                "SELECT '4' AS priority, * FROM "+"DownloadQueue"+" WHERE " + bookID + " chapter > ? AND queueType = " +  QUEUE_TYPE_HIGH + " " +
                                "AND " +
                                "queueState <> -1 " +
                                "UNION " +
                                "SELECT '5' AS priority, * FROM "+"DownloadQueue"+" WHERE " + bookID + " chapter < ? AND queueType = " +  QUEUE_TYPE_HIGH + " " +
                                "AND " +
                                "queueState <> -1 ";
            } else {
                // Chapter only: this and later chapters get '2', earlier chapters '3'.
                higherQueuesOfThisChapter =
                                "UNION " +
                                "SELECT '2' AS priority, * FROM "+"DownloadQueue"+" WHERE " + bookID + " chapter >= ? AND queueType = " +  QUEUE_TYPE_HIGH + " " +
                                "AND " +
                                "queueState <> -1 " +
                                "UNION " +
                                "SELECT '3' AS priority, * FROM "+"DownloadQueue"+" WHERE " + bookID + " chapter < ? AND queueType = " +  QUEUE_TYPE_HIGH + " " +
                                "AND " +
                                "queueState <> -1 ";
            }
        } else {
            // without a chapter, prioritize only by the page of this item
            higherQueuesOfThisChapter = thisItem;
        }

        // The normal-queue branches '6' and '7' have no bookId filter, so when no preload or high
        // row qualifies the next item may come from another book. Normal rows in error state get
        // '7' and sort after every other normal row; paused rows (0) never pass the outer WHERE. A
        // row matching several branches appears once per priority, and LIMIT 1 keeps the lowest.
        String sql =
                        "SELECT * FROM ( " +
                        "\tSELECT '1' AS priority, * FROM "+"DownloadQueue"+" WHERE " + bookID + " queueType = " +  QUEUE_TYPE_PRELOAD + " " +
                        "AND " +
                        "queueState <> -1 " +
                        higherQueuesOfThisChapter +
                        "\tUNION " +
                        "\tSELECT '6' AS priority, * FROM "+"DownloadQueue"+" WHERE queueType = " + QUEUE_TYPE_NORMAL + " " +
                        "AND " +
                        "queueState <> -1 " +
                        "\tUNION " +
                        "\tSELECT '7' AS priority, * FROM "+"DownloadQueue"+" WHERE queueType = " + QUEUE_TYPE_NORMAL + " " +
                        "AND " +
                        "queueState = -1 " +
                        " ) AS queue " +
                        "WHERE queueState = 1 OR queueState = 2 OR queueState = -1 " +
                        "ORDER BY priority ASC, queueType DESC, queueState DESC, CAST(LastModifiedTime AS INTEGER) ASC, CAST(rank AS INTEGER) ASC LIMIT 1;";
        return sql;
    }

    /**
     * Mirrors getDownloadItem's placeholder layout: one bookId for the preload branch, then one
     * group per UNION branch. Example with all three present: [book, book, chapter, item, book,
     * chapter, item, book, chapter, book, chapter], eleven values for eleven placeholders. Any
     * change to the SQL's branches must be repeated here.
     */
    private String[] getDownloadItemArgs(String bookId, String chapter, String itemId) {
        boolean hasBook = bookId != null && !"".equals(bookId);
        boolean hasChapter = chapter != null && !"".equals(chapter);
        boolean hasItem = itemId != null && !"".equals(itemId);
        ArrayList<String> args = new ArrayList<String>();
        if (hasBook) {
            args.add(bookId);
        }
        // Chapter and item give four branches, chapter alone or item alone two, neither none; the
        // item goes into every item-only group but only the first two chapter groups.
        int groups = hasChapter ? (hasItem ? 4 : 2) : (hasItem ? 2 : 0);
        for (int g = 0; g < groups; g++) {
            if (hasBook) {
                args.add(bookId);
            }
            if (hasChapter) {
                args.add(chapter);
            }
            if (hasItem && (!hasChapter || g < 2)) {
                args.add(itemId);
            }
        }
        return args.toArray(new String[args.size()]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Single-row inserts are not supported and return null; rows enter only through
        // bulkInsert.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Like update, every call only prints a stack trace and returns -1.
        try {
            throw new IllegalArgumentException("delete : Unknown URI " + uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Keyed by userId and bookId taken from the values themselves; every column in value, keys
     * included, is written to the matching rows, and the matched-row count is returned.
     */
    private int UpdateBookDownloaded(SQLiteDatabase dbWritable, ContentValues value) {
        String id = value.getAsString("userId");
        String bookId = value.getAsString("bookId");
        return dbWritable.update("BookDownloaded", value,
                "userId = ? AND " +
                        "bookId = ? ",
                new String[] {id, bookId});
    }

    /**
     * Keyed by bookId, chapterId and itemId; userId is not part of the key.
     */
    private int UpdateDownloadQueue(SQLiteDatabase dbWritable, ContentValues value) {
        String bookId = value.getAsString("bookId");
        String chapterId = value.getAsString("chapterId");
        String itemId = value.getAsString("itemId");
        return dbWritable.update("DownloadQueue", value,
                "bookId = ? AND " +
                        "chapterId = ? AND " +
                        "itemId = ?",
                new String[] {bookId, chapterId, itemId});
    }

    /**
     * Keyed by bookId and chapterId; a count of 0 sends the value to serverInsert.
     */
    private int UpdateChapterDetail(SQLiteDatabase dbWritable, ContentValues value) {
        String bookId = value.getAsString("bookId");
        String chapterId = value.getAsString("chapterId");
        return dbWritable.update("ChapterDetail", value,
                "bookId = ? AND " +
                        "chapterId = ? ",
                new String[] {bookId, chapterId});
    }

    /**
     * Keyed by userId, bookId and chapterId, the same per-user rows that
     * getBookAllNotYetDownloadItem joins on.
     */
    private int UpdateChapterDownloaded(SQLiteDatabase dbWritable, ContentValues value) {
        String id = value.getAsString("userId");
        String bookId = value.getAsString("bookId");
        String chapterId = value.getAsString("chapterId");
        return dbWritable.update("ChapterDownloaded", value,
                "userId = ? AND " +
                        "bookId = ? AND " +
                        "chapterId = ? ",
                new String[] {id, bookId, chapterId});
    }

    /**
     * Keyed by bookId, chapterId and itemId.
     */
    private int UpdateItemDetail(SQLiteDatabase dbWritable, ContentValues value) {
        String bookId = value.getAsString("bookId");
        String chapterId = value.getAsString("chapterId");
        String itemId = value.getAsString("itemId");
        return dbWritable.update("ItemDetail", value,
                "bookId = ? AND " +
                        "chapterId = ? AND " +
                        "itemId = ? ",
                new String[] {bookId, chapterId, itemId});
    }

    // Rows that could not be updated locally are handed to BookDBProvider for insertion.
    private int insertOrUpdate(String tableName, SQLiteDatabase dbWritable, ContentValues[] values){
        // Starts at -1, so an empty batch returns -1; with a table name matching no branch every
        // value stays at -1 and is forwarded.
        int inserted = -1;
        dbWritable.beginTransaction();
        ArrayList<ContentValues> fails = new ArrayList<ContentValues>();
        try {
            for (ContentValues value : values) {
                if(tableName=="DownloadQueue") {
                    inserted = UpdateDownloadQueue(dbWritable, value);
                }else if(tableName=="ChapterDetail") {
                    inserted = UpdateChapterDetail(dbWritable, value);
                }else if(tableName=="ChapterDownloaded") {
                    inserted = UpdateChapterDownloaded(dbWritable, value);
                }else if(tableName=="ItemDetail") {
                    inserted = UpdateItemDetail(dbWritable, value);
                }else if(tableName=="BookDownloaded") {
                    inserted = UpdateBookDownloaded(dbWritable, value);
                }

                // A value that updates no row goes to the fail list for insertion elsewhere. If an
                // update throws, the whole batch is rolled back and nothing is forwarded.
                if(inserted < 1){
                    fails.add(value);
                }

                // Lets other threads reach the database during a long batch.
                dbWritable.yieldIfContendedSafely();
            }
            dbWritable.setTransactionSuccessful();
        } catch(Exception ex) {
            ex.printStackTrace();
            // Rethrown unchecked so bulkInsert sees the failure and returns -1.
            throw new RuntimeException(ex);
        } finally {
            dbWritable.endTransaction();
        }
        // Runs after endTransaction, so the forwarded inserts happen outside this transaction and
        // only after the updates are committed.
        if(fails.size() > 0) {
            ContentValues[] array = new ContentValues[fails.size()];
            fails.toArray(array);
            serverInsert(dbWritable, tableName, array);
        }

        return inserted;
    }

    /**
     * Routes the rows to the matching BookDBProvider URI through the ContentResolver and returns
     * its count, or -1 for null or empty input or an unknown table name.
     */
    private int serverInsert(SQLiteDatabase streamingDB, String tableName, ContentValues[] values) {
        int result = -1;
        if(tableName == null
                || values == null
                || values.length < 1) {
            return result;
        }

        int length = values.length;
        if(length < 1) {
            return result;
        }
        if(tableName=="DownloadQueue") {
            result = getContext().getContentResolver().bulkInsert(BookDBProvider.URI_DownloadQueue, values);
        }else if(tableName=="ChapterDetail") {
            result = getContext().getContentResolver().bulkInsert(BookDBProvider.URI_ChapterDetail, values);
        }else if(tableName=="ChapterDownloaded") {
            result = getContext().getContentResolver().bulkInsert(BookDBProvider.URI_ChapterDownloaded, values);
        }else if(tableName=="ItemDetail") {
            result = getContext().getContentResolver().bulkInsert(BookDBProvider.URI_ItemDetail, values);
        }else if(tableName=="BookDownloaded") {
            result = getContext().getContentResolver().bulkInsert(BookDBProvider.URI_BookDownloaded, values);
        }
        return result;
    }
    
    
    /**
     * With M the book's highest chapter number and p the percentage, computes x = M * p / 100 - (p
     * - 1) / M and returns x * 100, or 0 when x is below 0.000001. Example: M = 10, p = 50 gives 5
     * - 4.9 = 0.1, so about 10. M = 0 makes the division NULL in SQLite, so the result is NULL,
     * and a book with no ChapterDetail rows returns no row.
     */
    private String getPercentInchapter(String bookId,String percent_of_book) {
    	StringBuffer sql = new StringBuffer();
		sql.append("SELECT  ")
    	.append(" CASE WHEN ( MAX(chapter) * (CAST(? AS DOUBLE) /100) - (CAST(? AS DOUBLE)-1)/MAX(chapter)) < 0.000001 ")
    	.append(" THEN 0 ")
    	.append("\t\tELSE ( MAX(chapter) * (CAST(? AS DOUBLE) /100) - (CAST(? AS DOUBLE)-1)/MAX(chapter))* 100 ")
		.append("\t\tEND AS percentInChapter ")
    	.append("\tFROM  ChapterDetail")
    	.append("\tWHERE ChapterDetail.bookId = ? ")
    	.append("\tGROUP BY bookId ")
    	;
    	return sql.toString();
    }
    
    
}
