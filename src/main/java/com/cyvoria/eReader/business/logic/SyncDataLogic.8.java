package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class SyncDataLogic {

    private static final String LOGTAG;
    private Context cxt;

    /**
     * Turns a server book list into three row sets (book, user-book link, user-book detail),
     * writes them in one call and then notifies observers. It is synchronized, so two syncs on the
     * same instance never interleave their writes.
     */
    private synchronized void insertBookListV5(List<ServerBook> books, String userId) {
        System.currentTimeMillis();
        HashMap<String, ContentValues> bookHashMap = new HashMap<String, ContentValues>();
        HashMap<String, ContentValues> userBooksHashMap = new HashMap<String, ContentValues>();
        HashMap<String, ContentValues> userBookDetailHashMap = new HashMap<String, ContentValues>();

        // Modification time in seconds
        String modifiedTime = String.valueOf(System.currentTimeMillis()/1000);

        if (books != null && books.size() > 0) {

            if (books != null && books.size() > 0) {
                for (ServerBook book : books) {

                    // A book with both package ids and package extras gets one detail row per
                    // package. Any other book gets a single detail row keyed with "general" (see
                    // the else branch).
                    if ( book.book_pkg_id!=null && book.book_pkg_ex!=null ) {
                        ContentValues values = new ContentValues();

                        values.put("allformat", book.allformat);
                        values.put("bookAuthor", book.book_author);
                        values.put("bookCoverGiantURL", book.book_cover_giant);
                        values.put("bookCoverHugeURL", book.book_cover_huge);
                        values.put("bookCoverLargeURL", book.book_cover_large);
                        values.put("bookCoverURL", book.book_cover);
                        values.put("bookCP", book.book_cp);
                        values.put("bookId", book.book_id);
                        values.put("categoryId", book.getBook_category());
                        values.put("bookMd5", book.book_md5);

                        values.put("ISBNId", book.book_ISBN);
                        values.put("ISBNName", book.book_isbn_name);

                        values.put("bookName", book.book_name);
                        values.put("format", book.format);
                        values.put("fileSize", book.filesize);
                        // A missing TTS flag is stored as "2" and a missing special_reader as "0",
                        // so these columns always get a value.
                        String tmp = (book.ttsflag != null) ? book.ttsflag : "2";
                        values.put("ttsflag", tmp);
                        tmp = (book.special_reader != null) ? book.special_reader : "0";
                        values.put("special_reader", tmp);
                        values.put("bookNamePinyin",book.book_product_name_pinyin);
                        values.put("bookAuthorPinyin",book.book_author_pinyin);
                        values.put("bookCPPinyin",book.book_cp_pinyin);

                        // A missing, empty or literal "null" version falls back to the book id, so
                        // the value is never ISBN plus "null". For example, ISBN "X1" with id "42"
                        // gives "X142".
                        if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
                            values.put("bookVersion", book.book_ISBN + book.book_id);
                        }else{
                            values.put("bookVersion", book.book_ISBN + book.book_version);
                        }

                        if(book.book_subcategory != null){
                            values.put("subCategoryId", book.book_subcategory);
                        }
                        // Only the exact string "1" marks a book as multimedia. Null or any other
                        // value stores 0.
                        values.put("multiMedia", (book.multimedia==null || !book.multimedia.equals("1")) ? 0 : 1);

                        // Extra category is left empty
                        values.put("extraCategoryId", "");

                       // Rows are keyed by book id, so a book id repeated in the list keeps only
                       // its last entry.
                       bookHashMap.put(book.book_id, values);

                        values = new ContentValues();
                        // The link key joins user and book with "_", e.g. user "u1" and book "42"
                        // give "u1_42". Detail rows reuse the same key.
                        values.put("CBLId", userId + "_" + book.book_id);
                        values.put("userId", userId);
                        values.put("bookId", book.book_id);
                        values.put("bookIsTrial", book.book_isTrial);
                        values.put("rank", 0);
                        userBooksHashMap.put(book.book_id, values);

                        List<ServerBook.PkgEx> bookPkgExs = book.getBook_pkg_ex();

                        // When package extras exist, each detail row takes its start and end time
                        // from its own extra. Otherwise every package id shares the book-level
                        // start and end times.
                        if (bookPkgExs != null) {
                            for (int i=0; i<bookPkgExs.size(); i++) {
                                ServerBook.PkgEx pkgEx = bookPkgExs.get(i);
                                String packageId = pkgEx.id;
                                // Any id containing "pkg_10001_" in any letter case collapses to
                                // "PKG_10001", e.g. "Pkg_10001_A" becomes "PKG_10001".
                                if( packageId.toLowerCase().contains("pkg_10001_") ){
                                    packageId = "PKG_10001";
                                }
                                String orderTime = pkgEx.start_time;
                                String serverOrderTime = pkgEx.end_time;
                                values = new ContentValues();
                                values.put("CBLId", userId + "_" + book.book_id );
                                values.put("userId", userId);
                                values.put("bookId", book.book_id);
                                values.put("available", 1);
                                values.put("packageId", packageId);
                                values.put("publishTime", orderTime);
                                values.put("unAvailableTime", serverOrderTime);

                                values.put("orderId", book.orderId);
                                values.put("orderTime", book.book_orderTime_t);
                                // Package-backed rows use order type 1, while rows without
                                // packages use 0.
                                values.put("orderType", 1);

                                // The release time is stored only when it is exactly 10 characters
                                // long. Otherwise CPPublishTime is left out of the row.
                                if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                    values.put("CPPublishTime", book.getBook_releaseTime_t());
                                }
                                values.put("serverOrderTime", book.getBook_orderTime_t());

                                values.put("modifiedTime", modifiedTime);
                                userBookDetailHashMap.put(book.book_id+"_"+pkgEx, values);
                            }
                        } else {
                            List<String> packages = book.getBook_pkg_id();
                            for (String packageId : packages) {
                                if( packageId.toLowerCase().contains("pkg_10001_") ){
                                    packageId = "PKG_10001";
                                }
                                values = new ContentValues();
                                values.put("CBLId", userId + "_" + book.book_id );
                                values.put("userId", userId);
                                values.put("bookId", book.book_id);
                                values.put("available", 1);
                                values.put("packageId", packageId);
                                values.put("publishTime", book.getBook_start_time());
                                values.put("unAvailableTime", book.getBook_end_time());

                                values.put("orderId", book.orderId);
                                values.put("orderTime", book.book_orderTime_t);
                                values.put("orderType", 1);

                                if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                    values.put("CPPublishTime", book.getBook_releaseTime_t());
                                }
                                values.put("serverOrderTime", book.getBook_orderTime_t());

                                values.put("modifiedTime", modifiedTime);
                                // Ids that collapse to "PKG_10001" produce the same key here, so
                                // only the last of them is kept for this book.
                                userBookDetailHashMap.put(book.book_id+"_"+packageId, values);
                            }
                        }


                    } else{
                        ContentValues values = new ContentValues();

                        values.put("allformat", book.allformat);
                        values.put("bookAuthor", book.book_author);
                        values.put("bookCoverGiantURL", book.book_cover_giant);
                        values.put("bookCoverHugeURL", book.book_cover_huge);
                        values.put("bookCoverLargeURL", book.book_cover_large);
                        values.put("bookCoverURL", book.book_cover);
                        values.put("bookCP", book.book_cp);
                        values.put("bookId", book.book_id);
                        values.put("categoryId", book.getBook_category());
                        values.put("bookMd5", book.book_md5);

                        values.put("ISBNId", book.book_ISBN);
                        values.put("ISBNName", book.book_isbn_name);

                        values.put("bookName", book.book_name);
                        values.put("format", book.format);
                        values.put("fileSize", book.filesize);
                        String tmp = (book.ttsflag != null) ? book.ttsflag : "2";
                        values.put("ttsflag", tmp);
                        tmp = (book.special_reader != null) ? book.special_reader : "0";
                        values.put("special_reader", tmp);
                        values.put("bookNamePinyin",book.book_product_name_pinyin);
                        values.put("bookAuthorPinyin",book.book_author_pinyin);
                        values.put("bookCPPinyin",book.book_cp_pinyin);

                        if(book.book_version == null || "".equals(book.book_version) || "null".equals(book.book_version)){
                            values.put("bookVersion", book.book_ISBN + book.book_id);
                        }else{
                            values.put("bookVersion", book.book_ISBN + book.book_version);
                        }

                        if(book.book_subcategory != null){
                            values.put("subCategoryId", book.book_subcategory);
                        }
                        values.put("multiMedia", (book.multimedia==null || !book.multimedia.equals("1")) ? 0 : 1);

                        // Extra category is left empty
                        values.put("extraCategoryId", "");

                        bookHashMap.put(book.book_id, values);

                        values = new ContentValues();
                        values.put("CBLId", userId + "_" + book.book_id);
                        values.put("userId", userId);
                        values.put("bookId", book.book_id);
                        values.put("bookIsTrial", book.book_isTrial);
                        values.put("rank", 0);
                        userBooksHashMap.put(book.book_id, values);

                        values = new ContentValues();
                        values.put("CBLId", userId + "_" + book.book_id );
                        values.put("userId", userId);
                        values.put("bookId", book.book_id);
                        values.put("available", 1);
                        // In the row without packages, the publish time comes from the order time,
                        // not from a start time.
                        values.put("publishTime", book.getBook_orderTime_t());
                        values.put("unAvailableTime", book.getBook_end_time());

                        values.put("orderId", book.orderId);

                        // A null order time is stored as "-1"
                        if( JSONObject.NULL.equals(book.getBook_orderTime_t())){
                            values.put("orderTime", "-1");
                        } else {
                            values.put("orderTime", book.getBook_orderTime_t());
                        }
                        values.put("orderType", 0);

                        if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                            values.put("CPPublishTime", book.getBook_releaseTime_t());
                        }
                        // The raw order time is kept here even when orderTime above was replaced
                        // by "-1".
                        values.put("serverOrderTime", book.getBook_orderTime_t());

                        values.put("modifiedTime", modifiedTime);
                        // Books without packages are keyed with "general"
                        userBookDetailHashMap.put(book.book_id+"_"+"general", values);
                    }
                }
            }
        }

        // An empty or null list writes nothing, but the change notifications below still fire.
        if(bookHashMap.size() > 0) {
            insertBookListV5(bookHashMap, userBooksHashMap, userBookDetailHashMap);
        }
        // The maps are emptied once the write has been handed off.
        bookHashMap.clear();
        userBooksHashMap.clear();
        userBookDetailHashMap.clear();

        // Observers of these provider URIs are told to requery after every call, whether or not
        // rows were written.
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooksCount, null);
    }

    /**
     * Delegates a non-null list to the five-argument overload with null as its second argument. A
     * null list always ends in an exception.
     */
    public void parseBookListV5(String userId, ServerBookListV5 bookListV5, String seriesId, boolean updateAll)
            throws Exception {
        if (bookListV5 != null) {
            insertBookListV5(bookListV5, null, userId, seriesId, updateAll);
        } else {
            if (bookListV5 != null) {
                SystemManager.dbgLog(LOGTAG, "parseBookListV5 result code error:" + bookListV5.getResultCode());
            }

            // Reached only when bookListV5 is null, so the result-code log above never runs.
            throw new Exception("parseBookListV5 result code error");
        }
    }
}
