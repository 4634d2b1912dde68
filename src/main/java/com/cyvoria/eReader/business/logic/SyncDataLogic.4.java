package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerArticle;
import com.cyvoria.eReader.server.data.ServerArticleType;
import com.cyvoria.eReader.server.data.ServerBannerArticlePackage;
import com.cyvoria.eReader.server.data.ServerBannerArticles;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.server.data.ServerRecommendArticleType;
import com.cyvoria.eReader.server.data.ServerRecommendArticleTypes;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.server.data.ServerRecommendBook;
import com.cyvoria.eReader.server.data.ServerRecommendBooks;
import com.cyvoria.eReader.server.data.ServerWebArticleTypes;
import com.cyvoria.eReader.server.data.ServerWebArticles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SyncDataLogic
{
    private static final String LOGTAG;

    private Context cxt;

    /**
     * Builds one recommended article row per chapter and package id of the banner package and
     * stores them in one bulk insert. Null or empty input writes nothing and logs nothing.
     */
    private void insertBannerArticlePackage(ServerBannerArticlePackage bannerArticlePackage, String userId){
        long start = System.currentTimeMillis();
        if(bannerArticlePackage != null && bannerArticlePackage.getChapters() != null
                && bannerArticlePackage.getChapters().size() > 0)
        {
            List<ContentValues> chapterList = new ArrayList<ContentValues>();
            for(ServerBannerArticles chapter : bannerArticlePackage.getChapters())
            {
                // Chapters without package ids produce no rows.
                if(chapter.getPkgId() != null && chapter.getPkgId().length > 0)
                {
                    for(String pkg_id : chapter.getPkgId())
                    {

                        ContentValues values = new ContentValues();
                        values.put("userId", userId);
                        values.put("bookId", chapter.getProduct_id());
                        values.put("available", 1);
                        values.put("packageId", pkg_id);
                        values.put("name", chapter.getBookName());

                        values.put("title", chapter.getTitle());
                        // The chapter key joins the product id and the chapter id, for example
                        // "12" and "3" give "12_3". The recommend id falls back to the same value
                        // when the server sends no id.
                        values.put("chapterId", chapter.getProduct_id() + "_" + chapter.getChapter_id());

                        values.put("banner_id", chapter.getBanner_id());
                        values.put("trial_pages", chapter.getTrial_pages());
                        values.put("order_url", chapter.getOrder_url());
                        values.put("ISBN", chapter.getISBN());
                        values.put("button_name", chapter.getButton_name());
                        values.put("theme_description", chapter.getDescription());

                        String str_chapter = chapter.getChapter_id();

                        // entries without a chapter are not stored
                        if(str_chapter == null || "".equals(str_chapter)) break;
                        if(chapter.getId() == null || "".equals(chapter.getId())) {
                            values.put("recommendId", chapter.getProduct_id() + "_" +
                                    chapter.getChapter_id() );
                        } else {
                            values.put("recommendId", chapter.getId());
                        }

                        values.put("chapter", str_chapter);

                        values.put("picURL", chapter.getPic());
                        values.put("picWidth", chapter.getPicWidth());
                        values.put("picHeight", chapter.getPicHeight());

                        values.put("logo", chapter.getLogoPic());
                        values.put("startTime", chapter.getStart_time());
                        values.put("endTime", chapter.getEnd_time());

                        values.put("description", chapter.getContent());

                        values.put("priority", chapter.getPriority());

                        values.put("categoryId", chapter.getCat_id());

                        chapterList.add(values);

                    }
                }
            }
            // The provider is called only when at least one row was built.
            if(chapterList.size() > 0)
            {
                ContentValues[] cvChapters = new ContentValues[chapterList.size()];
                chapterList.toArray(cvChapters);
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_RecommendArticle,
                        cvChapters);
            }
            // Timing is logged only when the package had chapters.
            SystemManager.dbgLog(LOGTAG, "insert BannerArticlePackage execute time =" +
                    (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Builds one recommended article row per chapter and package id and stores them in one bulk
     * insert. Null or empty input writes nothing and logs nothing.
     */
    private void insertRecommendArticle(ServerRecommendArticles serverRecommendArticles, String userId)
    {
        long start = System.currentTimeMillis();
        if(serverRecommendArticles != null && serverRecommendArticles.getChapters() != null
                && serverRecommendArticles.getChapters().size() > 0)
        {
            List<ContentValues> chapterList = new ArrayList<ContentValues>();
            for(ServerChapter chapter : serverRecommendArticles.getChapters())
            {
                // Chapters without package ids produce no rows.
                if(chapter.getPkgId() != null && chapter.getPkgId().length > 0)
                    for(String pkg_id : chapter.getPkgId())
                    {
                        // Any package id containing "pkg_10001_" in any letter case is collapsed
                        // to the single id "PKG_10001". For example, "PKG_10001_7" becomes
                        // "PKG_10001".
                        if(pkg_id.toLowerCase().contains("pkg_10001_")){
                            pkg_id = "PKG_10001";
                        }
                        ContentValues values = new ContentValues();
                        values.put("userId", userId);
                        values.put("bookId", chapter.getBookId());
                        values.put("available", 1);
                        values.put("packageId", pkg_id);
                        values.put("name", chapter.getBookName());

                        values.put("title", chapter.getTitle());
                        // The chapter key joins the book id and the chapter order, for example
                        // "12" and "3" give "12_3".
                        values.put("chapterId", chapter.getBookId() + "_" + chapter.getChapterOrder());

                        String str_chapter = chapter.getChapterOrder();
                        // The row's values are already filled in at this point, but skipping here
                        // means it is never added to the list. Only chapters with a non-empty
                        // chapter order are stored.
                        if(str_chapter == null || "".equals(str_chapter)) continue;

                        if(chapter.getId() == null || "".equals(chapter.getId())) {
                            values.put("recommendId", chapter.getBookId() + "_" +
                                    chapter.getChapterOrder() );
                        } else {
                            values.put("recommendId", chapter.getId());
                        }

                        values.put("chapter", str_chapter);

                        values.put("picURL", chapter.getPic());
                        values.put("picWidth", chapter.getPicWidth());
                        values.put("picHeight", chapter.getPicHeight());

                        values.put("logo", chapter.getLogoPic());
                        values.put("startTime", chapter.getStartTime());
                        values.put("endTime", chapter.getEndTime());

                        values.put("description", chapter.getContent());

                        values.put("bgColor", chapter.getColor());

                        // pinned chapters go to the top
                        if("0".equals(chapter.getTop()))
                            values.put("priority", chapter.getPriority());
                        else
                            values.put("priority", String.valueOf(Integer.MAX_VALUE));
                        values.put("likeCount", Integer.valueOf(chapter.getLikeCount()));
                        values.put("collectCount", Integer.valueOf(chapter.getReadLaterCount()));
                        values.put("readCount", Integer.valueOf(chapter.getReadCount()));
                        values.put("pdfBookId", chapter.getPpdf_id());
                        values.put("categoryId", chapter.getCategory());

                        chapterList.add(values);
                    }
            }
            if(chapterList.size() > 0)
            {
                ContentValues[] cvChapters = new ContentValues[chapterList.size()];
                chapterList.toArray(cvChapters);
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_RecommendArticle,
                        cvChapters);
            }
            SystemManager.dbgLog(LOGTAG, "RecommendArticle execute time =" +
                    (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Stores the recommended books, one row per package id, together with their page limits. For
     * every recommended book that carries book info, it also saves the book, category,
     * subcategory, cloud list and package rows through saveBookList.
     */
    private void insertRecommendBook(ServerRecommendBooks serverRecommendBooks, String userId)
    {
        long start = System.currentTimeMillis();
        if(serverRecommendBooks != null && serverRecommendBooks.getBooks() != null
                && serverRecommendBooks.getBooks().size() > 0)
        {
            List<ContentValues> bookList = new ArrayList<ContentValues>();
            List<ContentValues> chapterLimitList = new ArrayList<ContentValues>();
            for(ServerRecommendBook book : serverRecommendBooks.getBooks())
            {
                // getPkgId() must not be null here. Unlike the article methods, there is no guard
                // before the loop.
                for(String pkg_id : book.getPkgId())
                {
                    if(pkg_id.toLowerCase().contains("pkg_10001_")){
                        pkg_id = "PKG_10001";
                    }
                    ContentValues values = new ContentValues();
                    values.put("userId", userId);
                    values.put("available", 1);

                    values.put("bookId", book.getBookId());
                    values.put("packageId", pkg_id);
                    values.put("name", book.getBookName());
                    values.put("title", book.getBookName());

                    values.put("picURL", book.getPic());
                    values.put("startTime", book.getStartTime());
                    values.put("endTime", book.getEndTime());
                    values.put("picWidth", book.getPicWidth());
                    values.put("picHeight", book.getPicHeight());

                    values.put("bgColor", book.getColor());
                    values.put("bookAuthor", book.getAuthor());

                    bookList.add(values);
                }
                // One limit row is written per page, all sharing the book's single chapter value.
                if(book.getPage() != null)
                    for(String page : book.getPage())
                    {
                        ContentValues values = new ContentValues();

                        values.put("chapter", book.getChapter());
                        values.put("page", page);
                        values.put("bookId", book.getBookId());

                        chapterLimitList.add(values);
                    }

                // These maps are created again for each recommended book. Each book's info is
                // saved in its own saveBookList call, and the provider notifications below fire
                // once per book.
                HashMap<String, ContentValues> basicInfoList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> bookCBLList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> bookCloudList = new HashMap<String, ContentValues>();

                HashMap<String, ContentValues> allCategoryList = new HashMap<String, ContentValues>();
                HashMap<String, ContentValues> allSubCategoryList = new HashMap<String, ContentValues>();
                // Seconds since the epoch as a string, for example 1234567 ms gives "1234". The
                // value is taken once, so every package row of this recommended book shares it.
                String modifiedTime = String.valueOf((System.currentTimeMillis() / 1000));
                List<ServerBook> serverBookList = book.getBookInfo();
                if(serverBookList != null && serverBookList.size() > 0)
                {
                    for(ServerBook serverBook : serverBookList)
                    {
                        ContentValues bookInfo = new ContentValues();
                        bookInfo.put("allformat", serverBook.allformat);
                        bookInfo.put("bookAuthor", serverBook.book_author);
                        bookInfo.put("bookCoverGiantURL", serverBook.book_cover_giant);
                        bookInfo.put("bookCoverHugeURL", serverBook.book_cover_huge);
                        bookInfo.put("bookCoverLargeURL", serverBook.book_cover_large);
                        bookInfo.put("bookCoverURL", serverBook.book_cover);
                        bookInfo.put("bookCP", serverBook.book_cp);
                        bookInfo.put("bookId", serverBook.book_id);
                        bookInfo.put("categoryId", serverBook.getBook_category());
                        bookInfo.put("bookMd5", serverBook.book_md5);
                        bookInfo.put("ISBNId", serverBook.book_ISBN);
                        bookInfo.put("ISBNName", serverBook.book_isbn_name);
                        bookInfo.put("bookName", serverBook.book_name);
                        bookInfo.put("format", serverBook.format);
                        bookInfo.put("fileSize", serverBook.filesize);
                        // A missing TTS flag is stored as "2".
                        bookInfo.put("ttsflag",serverBook.ttsflag != null ? serverBook.ttsflag : "2");
                        bookInfo.put("bookNamePinyin",
                                serverBook.book_product_name_pinyin);
                        bookInfo.put("bookAuthorPinyin",
                                serverBook.book_author_pinyin);
                        bookInfo.put("bookCPPinyin",
                                serverBook.book_cp_pinyin);
                        // The version key is the ISBN followed by the server version, for example
                        // "abc" and "3" give "abc3". When the version is null, empty or the
                        // literal text "null", the book id is appended instead.
                        if(serverBook.book_version != null && !"".equals(serverBook.book_version) &&
                                !"null".equals(serverBook.book_version))
                            bookInfo.put("bookVersion", serverBook.book_ISBN + serverBook.book_version);
                        else
                            bookInfo.put("bookVersion", serverBook.book_ISBN + serverBook.book_id);

                        if(serverBook.book_subcategory != null)
                            bookInfo.put("subCategoryId",
                                    serverBook.book_subcategory);
                        // Only the exact string "1" marks a book as multimedia. Null or any other
                        // value stores 0.
                        bookInfo.put("multiMedia",
                                (serverBook.multimedia != null && serverBook.multimedia.equals("1")) ? 1 : 0);

                        // Maps are keyed by id, so a repeated book, category or subcategory id
                        // within one recommended book keeps only the last entry.
                        basicInfoList.put(serverBook.book_id, bookInfo);

                        ContentValues bookCategoryInfo = new ContentValues();
                        bookCategoryInfo.put("categoryId", serverBook.book_category);
                        bookCategoryInfo.put("categoryName", serverBook.book_category_name);
                        // book_category must be non-null and at least two characters long. A '2'
                        // in the second position always gives category type 2.
                        if(serverBook.book_category.charAt(1) == '2') {
                            bookCategoryInfo.put("categoryType", Integer.valueOf(2));
                        }
                        else
                        {
                            // Neither "150000" nor "130000" has a '2' in the second position, so
                            // both reach this check. "150000" ends up as type 1, the same as every
                            // other unmatched code, while "130000" is forced to type 2.
                            if("150000".equals(serverBook.book_category))
                            {
                                bookCategoryInfo.put("categoryType", Integer.valueOf(1));
                            }
                            else if("130000".equals(serverBook.book_category))
                            {
                                bookCategoryInfo.put("categoryType", Integer.valueOf(2));
                            }
                            else
                                bookCategoryInfo.put("categoryType", Integer.valueOf(1));
                        }

                        allCategoryList.put(serverBook.book_category, bookCategoryInfo);

                        // Subcategory rows are kept only for a non-empty subcategory id. A null id
                        // also leaves subCategoryId out of the book row.
                        if(serverBook.book_subcategory != null && !"".equals(serverBook.book_subcategory))
                        {
                            ContentValues subCategoryInfo = new ContentValues();
                            subCategoryInfo.put("categoryId",
                                    serverBook.book_category);
                            subCategoryInfo.put("subCategoryId",
                                    serverBook.book_subcategory);
                            subCategoryInfo.put("subCategoryName",
                                    serverBook.book_subcategory_name);

                            allSubCategoryList.put(serverBook.book_subcategory, subCategoryInfo);
                        }

                        ContentValues localBookList = new ContentValues();
                        // The cloud book list id joins user and book, for example user "guest" and
                        // book "42" give "guest_42". Package rows below use the same id.
                        localBookList.put("CBLId", userId + "_" + serverBook.book_id);
                        localBookList.put("userId", userId);
                        localBookList.put("bookId", serverBook.book_id);
                        localBookList.put("bookIsTrial", serverBook.book_isTrial);

                        localBookList.put("rank", 0);

                        bookCBLList.put(serverBook.book_id, localBookList);

                        List<ServerBook.PkgEx> pkgEx_list = serverBook.getBook_pkg_ex();
                        if(pkgEx_list != null){
                            for (int i = 0; i < pkgEx_list.size(); i++) {
                                ServerBook.PkgEx pkgEx = pkgEx_list.get(i);

                                String p_id = pkgEx.id;
                                if(p_id.toLowerCase().contains("pkg_10001_")){
                                    p_id = "PKG_10001";
                                }
                                String p_publish = pkgEx.start_time;
                                String p_unavailable = pkgEx.end_time;

                                ContentValues localBookPackageList = new ContentValues();
                                localBookPackageList.put("CBLId", userId + "_" +
                                        serverBook.book_id);
                                localBookPackageList.put("userId", userId);
                                localBookPackageList.put("bookId", serverBook.book_id);
                                localBookPackageList.put("available", 1);
                                localBookPackageList.put("packageId", p_id);
                                localBookPackageList.put("publishTime", p_publish);
                                localBookPackageList.put("unAvailableTime", p_unavailable);
                                localBookPackageList.put("orderId", serverBook.orderId);
                                localBookPackageList.put("orderTime", serverBook.book_orderTime_t);
                                localBookPackageList.put("orderType", 1);
                                // The CP publish time is kept only when it is exactly 10
                                // characters long. Otherwise the column is left out of the row.
                                if(serverBook.getBook_releaseTime_t() != null &&
                                        serverBook.getBook_releaseTime_t().length() == 10)
                                    localBookPackageList.put("CPPublishTime",
                                            serverBook.getBook_releaseTime_t());
                                localBookPackageList.put("serverOrderTime", serverBook.getBook_orderTime_t());
                                localBookPackageList.put("modifiedTime", modifiedTime);

                                // Each package entry writes a row whose start and end times come
                                // from that package, not from the book as a whole.
                                bookCloudList.put(serverBook.book_id + "_" + pkgEx, localBookPackageList);
                            }
                        }

                        else{
                            // This branch is used only when there is no extended package list.
                            // Start and end times here are the book-level values, shared by every
                            // package id.
                            for(String pkgId : serverBook.getBook_pkg_id())
                            {
                                String p_id = pkgId;
                                if(pkgId.toLowerCase().contains("pkg_10001_")){
                                    p_id = "PKG_10001";
                                }

                                ContentValues localBookPackageList = new ContentValues();
                                localBookPackageList.put("CBLId", userId + "_" +
                                        serverBook.book_id);
                                localBookPackageList.put("userId", userId);
                                localBookPackageList.put("bookId", serverBook.book_id);
                                localBookPackageList.put("available", 1);
                                localBookPackageList.put("packageId", p_id);
                                localBookPackageList.put("publishTime", serverBook.getBook_start_time());
                                localBookPackageList.put("unAvailableTime", serverBook.getBook_end_time());
                                localBookPackageList.put("orderId", serverBook.orderId);
                                localBookPackageList.put("orderTime", serverBook.book_orderTime_t);
                                localBookPackageList.put("orderType", 1);
                                if(serverBook.getBook_releaseTime_t() != null &&
                                        serverBook.getBook_releaseTime_t().length() == 10)
                                    localBookPackageList.put("CPPublishTime",
                                            serverBook.getBook_releaseTime_t());
                                localBookPackageList.put("serverOrderTime", serverBook.getBook_orderTime_t());
                                localBookPackageList.put("modifiedTime", modifiedTime);

                                // The key is the book id plus the normalised package id. Two ids
                                // that both collapse to "PKG_10001" produce one row, and the later
                                // one replaces the earlier.
                                bookCloudList.put(serverBook.book_id + "_" + p_id, localBookPackageList);
                            }
                        }

                    }
                }

                // saveBookList is called only when this recommended book carried at least one
                // book.
                if(basicInfoList.size() > 0)
                {
                    saveBookList(basicInfoList, bookCBLList, bookCloudList, allCategoryList, allSubCategoryList);
                }

                basicInfoList.clear();
                bookCBLList.clear();
                bookCloudList.clear();
                allCategoryList.clear();
                allSubCategoryList.clear();

                // These notifications fire for every recommended book, even when that book carried
                // no book info and nothing was saved.
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudContentCount, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomCategoryContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudFilterCategories, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
            }
            // Recommended book rows from all books are written together, after every book's info
            // has been saved.
            if(bookList.size() > 0 )
            {
                ContentValues[] cvBookList = new ContentValues[bookList.size()];
                bookList.toArray(cvBookList);
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_RecommendBook, cvBookList);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetRecommendBook, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetRecommendBookCount, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
                cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudContentCount, null);
                // The filter category and filter package views are refreshed here only for the
                // guest user.
                if("guest".equals(userId)){
                    cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudFilterCategories, null);
                    cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookshelfUserFilterPackage, null);
                }
            }
            if(chapterLimitList.size() > 0)
            {
                ContentValues[] cvChapterLimitList = new ContentValues[chapterLimitList.size()];
                chapterLimitList.toArray(cvChapterLimitList);
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_BookLimit,
                        cvChapterLimitList);
            }
            SystemManager.dbgLog(LOGTAG, "RecommendBook execute time =" +
                    (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Builds one row per web article and stores them in one bulk insert. Null or empty input
     * writes nothing and logs nothing.
     */
    private void insertWebArticles(ServerWebArticles webArticles, String userId)
    {
        long start = System.currentTimeMillis();
        if(webArticles != null && webArticles.getArticles() != null &&
                webArticles.getArticles().size() > 0)
        {
            List<ContentValues> chapterList = new ArrayList<ContentValues>();
            for(ServerArticle article: webArticles.getArticles())
            {
                ContentValues values = new ContentValues();
                values.put("userId", userId);
                values.put("articleId", article.getId());
                values.put("title", article.getTitle());
                values.put("subTitle", article.getSubtitle());
                values.put("pic", article.getPic());
                values.put("picWidth", Integer.valueOf(article.getPicWidth()));
                values.put("picHeight", Integer.valueOf(article.getPicHeight()));
                values.put("sourceName", article.getSource_user());
                values.put("link", article.getLink());
                values.put("likeCount", Integer.valueOf(article.getLikeCount()));
                values.put("readCount", Integer.valueOf(article.getReadCount()));
                values.put("collectCount", Integer.valueOf(article.getReadLaterCount()));
                values.put("lastModiftedTime", article.getModified_date_t());
                values.put("likeCount", Integer.valueOf(article.getLikeCount()));
                // Priority is the current time in milliseconds as a string. Articles from one
                // batch get close, non-decreasing values in list order.
                values.put("priority", System.currentTimeMillis() + "");
                values.put("isLike", Boolean.valueOf(article.isLike()));
                values.put("isRead", Boolean.valueOf(article.isRead()));
                values.put("isCollected", Boolean.valueOf(article.isLater()));
                values.put("logo", article.getSourceLogo());
                values.put("categoryId", article.getCategory());
                chapterList.add(values);
            }

            if(chapterList.size() > 0)
            {
                ContentValues[] cvChapters = new ContentValues[chapterList.size()];
                chapterList.toArray(cvChapters);
                cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_WebArticles, cvChapters);
            }
            SystemManager.dbgLog(LOGTAG, "WebArticles (" + chapterList.size() +") execute time =" +
                    (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Replaces the web article categories. The leading "all" entry is added only when the server
     * sent at least one type.
     */
    private void insertWebArticlesCategories(ServerWebArticleTypes articleTypes)
    {
        long start = System.currentTimeMillis();
        List<ContentValues> chapterList = new ArrayList<ContentValues>();

        // articleTypes itself must be non-null. Only the list it returns is checked.
        List<ServerArticleType> types = articleTypes.getArticlesTypeList();

        if (types != null && types.size() > 0){
            // leading "all" entry
            ContentValues allType = new ContentValues();
            // A synthetic "all" category with id -1 and the highest possible priority is stored
            // ahead of the server categories, so it sorts first.
            allType.put("categoryId", Integer.valueOf(-1));
            allType.put("categoryName", cxt.getString(R.string.category_all));
            allType.put("priority", Integer.valueOf(Integer.MAX_VALUE));
            // Category type 3 marks web article categories. The recommended article categories use
            // 4 on the same provider URI.
            allType.put("categoryType", Integer.valueOf(3));
            chapterList.add(allType);

            for(ServerArticleType type : types){
                ContentValues values = new ContentValues();
                values.put("categoryId", type.getId());
                values.put("categoryName", type.getName());
                values.put("priority", type.getPriority());
                values.put("categoryType", Integer.valueOf(3));
                chapterList.add(values);
            }
        }
        else {
            // A null or empty type list clears the stored web article categories instead of
            // inserting anything.
            BookDBManager.getInst().deleteWebArticleCategories();
        }

        if(chapterList.size() > 0)
        {
            ContentValues[] cvChapters = new ContentValues[chapterList.size()];
            chapterList.toArray(cvChapters);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_Article_Categories, cvChapters);
        }
        SystemManager.dbgLog(LOGTAG, "WebArticlesCategories (" + chapterList.size() +") execute time =" +
                (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Replaces the recommended article categories. The leading "all" entry is added only when the
     * server sent at least one type.
     */
    private void insertRecommendArticlesCategories(ServerRecommendArticleTypes articleTypes)
    {
        long start = System.currentTimeMillis();
        List<ContentValues> chapterList = new ArrayList<ContentValues>();

        List<ServerRecommendArticleType> types = articleTypes.getArticlesTypeList();

        if (types != null && types.size() > 0){
            // leading "all" entry
            ContentValues allType = new ContentValues();
            allType.put("categoryId", Integer.valueOf(-1));
            allType.put("categoryName", cxt.getString(R.string.category_all));
            allType.put("priority", Integer.valueOf(Integer.MAX_VALUE));
            // Category type 4 keeps these rows apart from the web article categories, which are
            // written through the same URI with type 3.
            allType.put("categoryType", Integer.valueOf(4));
            chapterList.add(allType);

            for(ServerRecommendArticleType type : types){
                ContentValues values = new ContentValues();
                values.put("categoryId", type.getId());
                values.put("categoryName", type.getName());
                values.put("priority", type.getPriority());
                values.put("categoryType", Integer.valueOf(4));
                chapterList.add(values);
            }
        }
        else {
            // A null or empty type list clears the stored VIP article categories instead of
            // inserting anything.
            BookDBManager.getInst().deleteVIPArticleCategories();
        }

        if(chapterList.size() > 0)
        {
            ContentValues[] cvChapters = new ContentValues[chapterList.size()];
            chapterList.toArray(cvChapters);
            cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_DeleteAndInsert_Article_Categories, cvChapters);
        }
        SystemManager.dbgLog(LOGTAG, "RecommendArticlesCategories (" + chapterList.size() +") execute time =" +
                (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Returns "gpad" on a pad and "gphone" otherwise.
     */
    public String getLoginDeviceParam() {
        String result;

        if (SystemManager.getInstance().isPad()) {
            result = "gpad";
        } else {
            result = "gphone";
        }

        return result;
    }



}
