package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import androidx.loader.content.CursorLoader;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;
import com.cyvoria.eReader.viewer.purepdf.PurePdfMeta;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reading-progress queries, annotation loaders, and the rewriting of a book's chapter and item
 * tables after parsing, mostly for the current user from SystemManager.
 */
public class BookLogic {

    public void updateBookLastReadTimeByRate(String bookId, String chapter, double Accumulationrate) {
        String userId = SystemManager.getInstance().getCurrentUser();
        // The reason goes to the database as the string "1".
        int reason = 1;
        BookDBManager.getInst().updateBookLastReadTimeByRate(userId, bookId, chapter, Accumulationrate, String.valueOf(reason));
    }

    public void updateBookLastReadTimeByPage(String bookId, String pageId, String itemId, float rate) {
        String userId = SystemManager.getInstance().getCurrentUser();
        int reason = 1;
        BookDBManager.getInst().updateBookLastReadTimeByPage(userId, bookId, pageId, itemId, rate, String.valueOf(reason));
        // The page rate is also stored as the book's accumulation rate.
        BookDBManager.getInst().updateBookAccumulationRate(userId, bookId, rate);
    }

    /**
     * Returns 0 when there is no row, the chapter is empty, or it does not parse as an integer.
     */
    public int getLastReadChapter(String id) {
        int latestChapter = 0;
        String userId = SystemManager.getInstance().getCurrentUser();
        Log.d("BookLogic", "getLastReadChapter userId:" + userId);
        Cursor bookInfo = BookDBManager.getInst().getBookDownloaded(userId, id);
        if (bookInfo != null) {
            if (bookInfo.moveToFirst()) {
                try {
                    String latest_chapter = bookInfo.getString(bookInfo.getColumnIndexOrThrow("chapter"));
                    if (latest_chapter != null && !"".equals(latest_chapter)) {
                        latestChapter = Integer.parseInt(latest_chapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            bookInfo.close();
        }
        return latestChapter;
    }

    /**
     * Returns 0.0 when there is no row or no rate column.
     */
    public double getLastReadPercent(String bookId) {
        double rate = 0.00;
        String userId = SystemManager.getInstance().getCurrentUser();
        Cursor bookInfo = BookDBManager.getInst().getBookDownloaded(userId, bookId);
        if (bookInfo.moveToFirst()) {
            try {
                rate = bookInfo.getDouble(bookInfo.getColumnIndexOrThrow("rate"));
            } catch (Exception e) {
                e.printStackTrace();
                rate = 0.00;
            }
        }
        bookInfo.close();
        return rate;
    }

    /**
     * The ordering clause travels as the third selection argument, after userId and bookId, not as
     * sortOrder. The other annotation loaders below follow the same layout.
     */
    public CursorLoader getMonitorBookMarkCursorLoaderByChapter(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY chapter ASC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookMarkList, null, null, args, null);
        // Change-triggered reloads are delivered at most once per second.
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    public CursorLoader getMonitorBookMarkCursorLoaderByTime(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY lastModifiedTime DESC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookMarkList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    public CursorLoader getMonitorBookPaintCursorLoaderByChapter(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY chapter ASC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookPaintList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    public CursorLoader getMonitorBookPaintCursorLoaderByTime(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY lastModifiedTime DESC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookPaintList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    public CursorLoader getMonitorBookDrawLineCursorLoaderByChapter(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY chapter ASC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookDrawLineList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    public CursorLoader getMonitorBookDrawLineCursorLoaderByTime(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY lastModifiedTime DESC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookDrawLineList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    public CursorLoader getMonitorBookMemoCursorLoaderByChapter(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY chapter ASC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookMemoList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    public CursorLoader getMonitorBookMemoCursorLoaderByTime(Activity activity, String bookId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        String selection = "ORDER BY lastModifiedTime DESC";
        String[] args = {userId, bookId, selection};
        CursorLoader cursorLoader = new CursorLoader(activity, BookMutliCmdProvider.URI_GetReaderBookMemoList, null, null, args, null);
        cursorLoader.setUpdateThrottle(1000);
        return cursorLoader;
    }

    public int[] getLetterSpacingList() {
        if (SystemManager.getInstance().isPad()) {
            return new int[]{3, 4, 5, 6, 7};
        } else {
            return new int[]{3, 4, 5, 6, 7};
        }
    }


    public boolean parseEpubMata(Context context, String bookId, String dir, boolean isUpdate) {
        EPubParser ePubParser = new EPubParser(dir);
        boolean isParseSuccess = ePubParser.parse();

        if (isParseSuccess) {
            // Stores "1" when the direction is "rtl" in any letter case, and "0" for anything
            // else.
            BookDBManager.getInst().updateBookDirection(bookId, ePubParser.getDirection().equalsIgnoreCase("rtl") ? "1" : "0");

            // The update path marks every chapter and item as downloaded.
            if (isUpdate) {
                insertChpaterInfoforUpgrade(bookId, ePubParser.getChapterItems());
            } else {
                insertChpaterInfo(bookId, ePubParser.getChapterItems());
            }
        }

        return isParseSuccess;

    }

    public boolean parseEpub3Mata(Context context, String bookId, String dir) {
        return parseEpub3Mata(context, bookId, dir, false);
    }

    public boolean parseEpub3Mata(Context context, String bookId, String dir, boolean isUpdate) {
        boolean isParseSuccess = false;

        EPubParser ePubParser = new EPubParser(dir);
        isParseSuccess = ePubParser.parse();

        if (isParseSuccess) {
            BookDBManager.getInst().updateBookDirection(bookId, ePubParser.getDirection().equalsIgnoreCase("rtl") ? "1" : "0");

            EPubBaseStructure.EpubInfo ePubInfo = ePubParser.getEPubInfo();
            // Orientation is written only when the package declares one; otherwise the stored
            // value stays.
            if (ePubInfo != null && ePubInfo.orientation != null) {
                BookDBManager.getInst().updateBookDownloadedOrientation(SystemManager.getInstance().getCurrentUser(), bookId, ePubInfo.orientation);
            }
            insertChpaterInfo(bookId, ePubParser.getChapterItems(), ePubParser.getPageList(), isUpdate);
        }
        return isParseSuccess;

    }

    /**
     * Replaces all chapter, chapter-detail and item rows of the book for the current user. When
     * isUpdate is true, nav_list is changed in place by the adds and removes below.
     */
    public void insertChpaterInfo(String bookId, ArrayList<ChapterItem> nav_list, Map<String, String> pageList, boolean isUpdate) {
        String userId = SystemManager.getInstance().getCurrentUser();
        // The deletes come before any insert, so the old rows are gone even if a later step
        // throws.
        BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
        BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
        BookDBManager.getInst().deleteBookAllItemDetail(bookId);

        ArrayList<ChapterDownloaded> cd_list = new ArrayList<ChapterDownloaded>();
        ArrayList<ChapterDetail> ct_list = new ArrayList<ChapterDetail>();
        ArrayList<ItemDetail> it_list = new ArrayList<ItemDetail>();
        int chapterListSize = nav_list.size();
        int pageListSize = pageList.size();

        ArrayList<ChapterItem> chapterList = new ArrayList<ChapterItem>();
        // Update mode rebuilds the chapter list from the page list. It needs both lists non-empty;
        // otherwise chapterList stays empty, no chapter rows are written, and item rows get an
        // empty chapterId.
        if (isUpdate && chapterListSize != 0 && pageListSize != 0) {
            			/*
			 *   1 針對有nav-label: 如果直接按row順序對應到nav_list, 會無法判斷重複跟沒有被對應的欄位
			 *   2 針對沒有nav-label, 會對應到"插圖", 則數量不確定.
			 *   3 所以最好的方法是從頭開始, 只對有nav-label的item, 去對nav_list欄位的.
			 *   4 即使nav_label底下有2個, 也會變成兩行, 此時需要把nav_list裡加入2個item, 以達到row數對應.
			 */
            ArrayList<String> pageListStr = null;

            // pageList is keyed by position as the strings "1", "2", …; this flattens it into
            // reading order.
            pageListStr = new ArrayList<String>();
            for (int i = 0; i < pageListSize; i++) {
                pageListStr.add(pageList.get(String.valueOf(i + 1)));
            }

            // The cover scan stops at the first page containing "p-cover". A catalog entry with id
            // "1" is put in front only when no nav source already names a cover.
            boolean coverPageExist = false;
            for (int i = 0; i < pageListSize; i++) {
                String page = pageListStr.get(i);
                if (page.toLowerCase().contains("p-cover")) {
                    for (int j = 0; j < chapterListSize; j++) {
                        if (nav_list.get(j).content_src.toLowerCase().contains("p-cover")) {
                            coverPageExist = true;
                            break;
                        }
                    }
                    if (!coverPageExist) {
                        nav_list.add(0, new ChapterItem("1", 0, "書封", page, "", true));
                        break;
                    }
                }
            }
            // The same flag is reused for the colophon search, so it must be cleared here.
            coverPageExist = false;

            // Scans from the last page for "p-colophon" and appends an entry when the nav list has
            // none. Its id does not matter, because rows are renumbered later.
            for (int i = pageListSize - 1; i >= 0; i--) {
                String page = pageListStr.get(i);
                if (page.toLowerCase().contains("p-colophon")) {
                    for (int j = chapterListSize - 1; j >= 0; j--) {
                        if (nav_list.get(j).content_src.toLowerCase().contains("p-colophon")) {
                            coverPageExist = true;
                            break;
                        }
                    }
                    if (!coverPageExist) {
                        nav_list.add(new ChapterItem(String.valueOf(++chapterListSize), 0, "版權頁", page, "", true));
                        break;
                    }
                }
            }

            int rn = 1;
            int replace_num_for_page = 0; // 從頭開始替換內容
            // Walks pages in reading order and takes, for each page, the first nav entry whose
            // source contains the page name, ignoring case. A source with extra path or anchor
            // text still matches, and the resulting rows follow page order, not nav order.
            for (int i = replace_num_for_page; i < pageListSize; i++) {
                String page = pageListStr.get(i);
                boolean foundInNav = false;
                boolean nextPageIsMatch = false;
                ChapterItem item;
                int p1 = -1;
                int matchIndex = -1;
                for (int j = 0; j < nav_list.size(); j++) {
                    item = nav_list.get(j);
                    if (item.content_src.toLowerCase().contains(page.toLowerCase())) {
                        p1 = j;
                        matchIndex = j;
                        foundInNav = true;
                        break;
                    }
                }
                if (p1 != -1) {
                    ChapterItem item2 = nav_list.get(p1);
                    chapterList.add(new ChapterItem(String.valueOf(rn), item2.playOrder, item2.navLabel, item2.content_src, item2.filePathTag, item2.showInCatalog));
                    ++rn;
                    // when one page nav is removed, check whether this page has another page nav
                    if (nav_list.size() > matchIndex + 1 && nav_list.get(matchIndex + 1).content_src.toLowerCase().contains(page.toLowerCase())) {
                        nextPageIsMatch = true;
                    }
                    // Removing the matched entry means each nav entry yields at most one row. It
                    // also lets the next search for the same page find the following entry.
                    nav_list.remove(p1);
                    if (nextPageIsMatch) {
                        // handle the same page again for its next nav entry
                        i--;
                        continue;
                    }
                }
                // Pages that no nav entry covers get rows hidden from the catalog, labelled from
                // their file name. A page fitting none of the three patterns gets no row, and its
                // items fall under the previous chapter.
                if (!foundInNav) {
                    // The front-matter check runs first because such names also contain "p-" and
                    // would otherwise get the body-page label.
                    if (page.toLowerCase().startsWith("p-fmatter-")) {
                        int startIndex = "p-fmatter-".length();
                        // Expects three characters after the prefix. "p-fmatter-002.xhtml" gives 2
                        // and the label "插圖2"; 0 or a non-number leaves the label empty.
                        String nav_label_number = page.substring(startIndex, startIndex + 3);
                        int fInt = 0;
                        try {
                            fInt = Integer.parseInt(nav_label_number);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        String nav_label = (fInt > 0) ? "插圖" + fInt : "";
                        chapterList.add(new ChapterItem(String.valueOf(rn), 0, nav_label, page, "", false));
                        ++rn;
                    }
                    else if (page.startsWith("p-titlepage")) {
                        chapterList.add(new ChapterItem(String.valueOf(rn), 0, "書名頁", page, "", false));
                        ++rn;
                    }
                    else if(page.contains("p-") && page.length() > 4){
                        // Reads characters 2 to 4, so it assumes the name starts with "p-";
                        // "p-012.xhtml" gives 12 and "內文頁12". The length test keeps the substring
                        // in range.
                        String nav_label_number = page.substring(2, 5);

                        int fInt = 0;
                        try {
                            fInt = Integer.parseInt(nav_label_number);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        String nav_label = (fInt > 0) ? "內文頁" + fInt : "";
                        chapterList.add(new ChapterItem(String.valueOf(rn), 0, nav_label, page, "", false));
                        ++rn;
                    }
                }

            }

            // Renumbers rows 1..n in list order; these ids become the chapter numbers stored
            // below.
            for (int i = 0; i < chapterList.size(); i++) {
                ChapterItem item = chapterList.get(i);
                item.id = String.valueOf(i + 1);
            }
        }

        String chapterId;
        String userIdFixed;

        if (isUpdate) {
            for (ChapterItem item : chapterList) {
                //{bookId}_{chapter}
                chapterId = bookId + "_" + item.getId();
                userIdFixed = userId;
                ChapterDownloaded cd = new ChapterDownloaded();
                cd.userId = userIdFixed;
                cd.chapterId = chapterId;
                cd.bookId = bookId;
                cd.chapter = Integer.parseInt(item.getId());
                cd.BDId = userIdFixed + "_" + bookId;
                cd_list.add(cd);

                ChapterDetail ct = new ChapterDetail();
                ct.bookId = bookId;
                ct.chapterId = chapterId;
                ct.chapter = Integer.parseInt(item.getId());
                ct.name = item.getNavLabel();
                ct.fileName = item.getContentSrc();
                // for showing in the catalog
                ct.showInCatalog = item.showInCatalog;
                ct_list.add(ct);
            }

        } else {
            // Without update mode, nav entries are stored as they are. Each id must be a decimal
            // integer, since it becomes the chapter number.
            for (ChapterItem item : nav_list) {
                //{bookId}_{chapter}
                chapterId = bookId + "_" + item.getId();
                userIdFixed = userId;
                ChapterDownloaded cd = new ChapterDownloaded();
                cd.userId = userIdFixed;
                cd.chapterId = chapterId;
                cd.bookId = bookId;
                cd.chapter = Integer.parseInt(item.getId());
                cd.BDId = userIdFixed + "_" + bookId;
                cd_list.add(cd);

                ChapterDetail ct = new ChapterDetail();
                ct.bookId = bookId;
                ct.chapterId = chapterId;
                ct.chapter = Integer.parseInt(item.getId());
                ct.name = item.getNavLabel();
                ct.fileName = item.getContentSrc();
                // for showing in the catalog
                ct.showInCatalog = item.showInCatalog;
                ct_list.add(ct);
            }
        }

        pageList.entrySet().iterator();
        Log.d("", "ItemDetail pageMap:" + pageList.size());

        // a page without a matching chapter keeps the previous page's chapter
        chapterId = "";
        String chapterNum = "";
        String page_src;
        // Positions start at 1 and missing keys are skipped, so rank and pageNo keep a page's
        // position in the book even when there are gaps.
        for (int i = 1; i <= pageList.size(); i++) {
            page_src = pageList.get(String.valueOf(i));
            if (page_src != null) {
                if (isUpdate) {
                    // This is an exact match, unlike the substring match used to build
                    // chapterList. There is no break, so when several chapters share a page the
                    // last one wins.
                    for (ChapterItem item : chapterList) {
                        if (page_src.equals(item.getContentSrc())) {
                            chapterId = bookId + "_" + item.getId();
                            chapterNum = item.getId();
                        }
                    }
                } else {
                    for (ChapterItem item : nav_list) {
                        if (page_src.equals(item.getContentSrc())) {
                            chapterId = bookId + "_" + item.getId();
                            chapterNum = item.getId();
                        }
                    }
                }
                Log.d("", "ItemDetail pchapterId:" + chapterId);
                Log.d("", "ItemDetail page:" + page_src + "," + i);

                // Pages before the first matched chapter get an empty chapterId. Their itemId is
                // then just "_" plus the position, e.g. "_1", and chapter is left unset.
                ItemDetail itt = new ItemDetail();
                itt.itemId = chapterId + "_" + i;
                itt.bookId = bookId;
                itt.chapterId = chapterId;
                itt.rank = i;
                itt.fileName = page_src;
                itt.urlFileName = chapterNum;
                itt.pageNo = i;
                if (!chapterNum.equals("")) {
                    itt.chapter = Integer.parseInt(chapterNum);
                }
                it_list.add(itt);
            }
        }

        BookDBManager.getInst().insertChapterDownloaded(cd_list);
        BookDBManager.getInst().insertChapterDetail(ct_list);
        BookDBManager.getInst().insertItemDetail(it_list);
    }

    /**
     * Writes one item per chapter with the suffix "_1", and rank takes the chapter number. Nothing
     * is marked downloaded, unlike the upgrade variant.
     */
    public void insertChpaterInfo(String bookId, ArrayList<ChapterItem> nav_list) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
        BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
        BookDBManager.getInst().deleteBookAllItemDetail(bookId);

        String chapterId;
        ArrayList<ChapterDownloaded> cd_list = new ArrayList<ChapterDownloaded>();
        ArrayList<ChapterDetail> ct_list = new ArrayList<ChapterDetail>();
        ArrayList<ItemDetail> it_list = new ArrayList<ItemDetail>();
        for (ChapterItem item : nav_list) {
            //{bookId}_{chapter}
            chapterId = bookId + "_" + item.getId();

            ChapterDownloaded cd = new ChapterDownloaded();
            cd.userId = userId;
            cd.chapterId = chapterId;
            cd.bookId = bookId;
            cd.chapter = Integer.parseInt(item.getId());
            cd.BDId = userId + "_" + bookId;
            cd_list.add(cd);

            ChapterDetail ct = new ChapterDetail();
            ct.bookId = bookId;
            ct.chapterId = chapterId;
            ct.chapter = Integer.parseInt(item.getId());
            ct.name = item.getNavLabel();
            ct.fileName = item.getContentSrc();
            ct_list.add(ct);


            ItemDetail itt = new ItemDetail();
            itt.itemId = chapterId + "_" + "1";
            itt.bookId = bookId;
            itt.chapterId = chapterId;
            itt.rank = Integer.parseInt(item.getId());
            itt.fileName = item.getContentSrc();
            itt.urlFileName = item.getId();
            it_list.add(itt);
        }

        BookDBManager.getInst().insertChapterDownloaded(cd_list);
        BookDBManager.getInst().insertChapterDetail(ct_list);
        BookDBManager.getInst().insertItemDetail(it_list);
    }


    /**
     * Same layout as the two-argument insertChpaterInfo, but it marks chapters and items as
     * downloaded and fills pageNo 1 and the chapter on each item.
     */
    public void insertChpaterInfoforUpgrade(String bookId, ArrayList<ChapterItem> nav_list) {
        String userId = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
        BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
        BookDBManager.getInst().deleteBookAllItemDetail(bookId);

        String chapterId;
        ArrayList<ChapterDownloaded> cd_list = new ArrayList<ChapterDownloaded>();
        ArrayList<ChapterDetail> ct_list = new ArrayList<ChapterDetail>();
        ArrayList<ItemDetail> it_list = new ArrayList<ItemDetail>();
        for (ChapterItem item : nav_list) {
            //{bookId}_{chapter}
            chapterId = bookId + "_" + item.getId();

            ChapterDownloaded cd = new ChapterDownloaded();
            cd.userId = userId;
            cd.bookId = bookId;
            cd.chapterId = chapterId;
            cd.BDId = userId + "_" + bookId;
            cd.isDownloaded = true;
            cd.chapter = Integer.parseInt(item.getId());
            cd_list.add(cd);

            ChapterDetail ct = new ChapterDetail();
            ct.bookId = bookId;
            ct.chapterId = chapterId;
            ct.chapter = Integer.parseInt(item.getId());
            ct.name = item.getNavLabel();
            ct.fileName = item.getContentSrc();
            ct_list.add(ct);


            ItemDetail itt = new ItemDetail();
            itt.bookId = bookId;
            itt.itemId = chapterId + "_" + "1";
            itt.chapterId = chapterId;
            itt.rank = Integer.parseInt(item.getId());
            itt.pageNo = 1;
            itt.fileName = item.getContentSrc();
            itt.urlFileName = item.getId();
            itt.chapter = Integer.parseInt(item.getId());
            itt.isDownloaded = true;
            it_list.add(itt);
        }

        BookDBManager.getInst().insertChapterDownloaded(cd_list);
        BookDBManager.getInst().insertChapterDetail(ct_list);
        BookDBManager.getInst().insertItemDetail(it_list);
    }

    // adds one downloaded placeholder chapter and item, all keyed by the given id
    public void addChapterItemForUpgrade(String userId, String bookId) {
        ArrayList<ChapterDownloaded> cd_list = new ArrayList<ChapterDownloaded>();
        ArrayList<ChapterDetail> ct_list = new ArrayList<ChapterDetail>();
        ArrayList<ItemDetail> it_list = new ArrayList<ItemDetail>();

        // Unlike the other inserts, ids here are the bare bookId, every number is -1, and nothing
        // is deleted first, so each call adds another set of rows.
        ChapterDownloaded cd = new ChapterDownloaded();
        cd.userId = userId;
        cd.chapterId = bookId;
        cd.bookId = bookId;
        cd.chapter = -1;
        cd.BDId = userId + "_" + bookId;
        cd.isDownloaded = true;
        cd_list.add(cd);

        ChapterDetail ct = new ChapterDetail();
        ct.bookId = bookId;
        ct.chapterId = bookId;
        ct.chapter = -1;
        ct.name = "";
        ct_list.add(ct);

        ItemDetail itt = new ItemDetail();
        itt.chapterId = bookId;
        itt.bookId = bookId;
        itt.itemId = bookId;
        itt.isDownloaded = true;
        itt.fileName = bookId;
        itt.urlFileName = "";
        itt.pageNo = -1;
        itt.chapter = -1;
        itt.rank = -1;
        it_list.add(itt);

        BookDBManager.getInst().insertChapterDownloaded(cd_list);
        BookDBManager.getInst().insertChapterDetail(ct_list);
        BookDBManager.getInst().insertItemDetail(it_list);
    }

    /**
     * Rows are rewritten only when parsing succeeds; a failed parse leaves the existing rows
     * untouched.
     */
    public boolean parsePurePdfMata(String bookId, String dir) {
        boolean isParseSuccess = false;

        PurePdfMeta purePdfMeta = new PurePdfMeta(bookId, dir);
        isParseSuccess = purePdfMeta.parse();

        if (isParseSuccess) {
            insertChpaterInfoByPurePDF(bookId, purePdfMeta.chapterList);
        }

        return isParseSuccess;

    }

    /**
     * Existing rows are deleted before the empty check, so a null or empty map leaves the book
     * with no chapter or item rows.
     */
    public void insertChpaterInfoByPurePDF(String bookId, HashMap<Integer, PurePdfMeta.ChapterStructure> chapterMap) {
        String userId = SystemManager.getInstance().getCurrentUser();

        BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
        BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
        BookDBManager.getInst().deleteBookAllItemDetail(bookId);

        if (chapterMap == null || chapterMap.size() <= 0) {
            return;
        }

        String chapterId;
        ArrayList<ChapterDownloaded> cd_list = new ArrayList<ChapterDownloaded>();
        ArrayList<ChapterDetail> ct_list = new ArrayList<ChapterDetail>();
        ArrayList<ItemDetail> it_list = new ArrayList<ItemDetail>();

        // HashMap order is unspecified, so rows are not collected in chapter order; the chapter
        // column carries the order.
        for (int chapterNum : chapterMap.keySet()) {
            PurePdfMeta.ChapterStructure chapterStructure = chapterMap.get(chapterNum);

            //{bookId}_{chapter}
            chapterId = bookId + "_" + chapterNum;

            ChapterDownloaded cd = new ChapterDownloaded();
            cd.userId = userId;
            cd.bookId = bookId;
            cd.chapterId = chapterId;
            cd.BDId = userId + "_" + bookId;
            cd.chapter = chapterNum;
            cd_list.add(cd);

            ChapterDetail ct = new ChapterDetail();
            ct.bookId = bookId;
            ct.chapterId = chapterId;
            ct.chapter = chapterNum;
            ct.name = chapterStructure.chapterName;
            ct.fileName = "";
            ct_list.add(ct);

            // A chapter with no pages still gets its chapter rows but no items.
            if (chapterStructure.pages == null || chapterStructure.pages.size() <= 0) {
                continue;
            }

            for (int pageNum : chapterStructure.pages) {
                ItemDetail itt = new ItemDetail();
                itt.bookId = bookId;
                // E.g. chapter 2, page 15 gives "{bookId}_2_15"; pageNo and rank both hold the PDF
                // page number.
                itt.itemId = chapterId + "_" + pageNum;
                itt.chapterId = chapterId;
                itt.pageNo = pageNum;
                itt.rank = pageNum;
                itt.chapter = chapterNum;
                itt.fileName = "";
                itt.urlFileName = "";
                it_list.add(itt);
            }
        }

        BookDBManager.getInst().insertChapterDownloaded(cd_list);
        BookDBManager.getInst().insertChapterDetail(ct_list);
        BookDBManager.getInst().insertItemDetail(it_list);
    }

}
