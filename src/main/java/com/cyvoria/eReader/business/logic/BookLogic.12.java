package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.parser.data.EPubChapterItem;
import com.cyvoria.eReader.parser.data.EPubInfo;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookLogic {

    private int deleteFail;
    private int deleteSuccess;

    public void reCountEpubPercentInChapter(){
        BookDBManager.getInst().reCountBookDrawLinePercentInChapter();
        BookDBManager.getInst().reCountBookMarkPercentInChapter();
    }

    public void reCountBookDownloadedRateInChapter(){
        BookDBManager.getInst().reCountBookDownloadedRateInChapter();
    }

    public int getBookPageInChapterByBookId(String bookId, int chapterOrder){
        return BookDBManager.getInst().getPageInChapterByBookId(bookId, chapterOrder);
    }

    public String getBookPercentInChapterByBookId(String bookId, double totalPage){
        return BookDBManager.getInst().getPercentInChapterByBookId(bookId, totalPage);
    }

    public boolean isRecommendBook(String orgPackageId, String bookId){
        boolean result = false;
        Cursor cs = BookDBManager.getInst().getRecommendByBookId(orgPackageId, bookId);
        if(cs != null){
            if(cs.getCount() > 0){
                result = true;
            }
            cs.close();
        }
        return result;
    }

    /**
     * Moves every file found under fromFolder on a background thread. Callers get results only
     * through the listener, and its callbacks run on that thread rather than the UI thread.
     */
    public void moveBookFromSD(final File fromFolder, final String folderPathEnd, final String toFolderEnd, final BaseBookManagerListener listener){
        Thread moveBook = new Thread(new Runnable() {
            @Override
            public void run() {
				// Gives this worker thread a Looper so that anything called from here that needs
				// one, such as creating a Handler, does not throw. loop() is never called, so no
				// messages are processed.
				Looper.prepare();
                try {
                    List<Pair<String,String>> boolToExternalBookList = new ArrayList<Pair<String,String>>();
                    // Each pair holds the file name in first and its containing folder path in
                    // second, as the copy paths below build them.
                    boolToExternalBookList = FileUtil.getFileFromForder(fromFolder.listFiles(), boolToExternalBookList);
                    int totalCount = boolToExternalBookList.size();
                    // The first progress call reports current equal to all, before any file is
                    // copied.
                    listener.process(totalCount, totalCount);
                    int doneCount = 0;
                    for (Pair<String,String> bookPath:boolToExternalBookList){
                        // replace swaps every occurrence of folderPathEnd in the folder path, not
                        // just the trailing one.
                        String toFilePath = bookPath.second.replace(folderPathEnd, toFolderEnd);
                        File toFolder = new File(toFilePath);
                        if(!toFolder.exists()){
                            toFolder.mkdirs();
                        }
                        File deleteFile = new File(bookPath.second + "/" + bookPath.first);
                        // The source file is deleted only after its copy succeeds, so a failed
                        // copy leaves the original in place and is not counted.
                        if(FileUtil.copyFileFast(bookPath.second + "/" + bookPath.first, toFilePath + "/" + bookPath.first)){
                            doneCount++;
                            deleteFile.delete();
                        }
                        // Progress is reported only when doneCount is a multiple of 10, so a final
                        // count such as 23 of 23 is never reported here. While doneCount is still
                        // 0, every failed copy reports again.
                        if(doneCount % 10 == 0){
                            listener.process(totalCount, doneCount);
                        }
                    }
                    // finish(true) is sent even when some copies failed. An exception skips finish
                    // entirely, so the listener never hears the end.
                    listener.finish(true);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        moveBook.start();
    }

    /**
     * Synchronized on this instance, the same lock showArticleFreeLimit takes. Both button
     * callbacks are empty, and the dialog cannot be cancelled.
     */
    public synchronized void openBookNoExistDialog(Activity context){
        String finishTxtString = context.getString(R.string.external_sd_card_no_book);
        try{
            String description = context.getString(R.string.kbook_alert) + "\n\n" + finishTxtString;
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context, R.style.ShelfBookInfoDialog, description, "確定" ,
                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                        @Override
                        public void onLeftBtnOnClick() {

                        }

                        @Override
                        public void onRightBtnOnClick() {

                        }
                    });
            builder.setCancelable(false);
            builder.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds one entry per row, using an empty string when the bookId column is absent, so the list
     * size always matches the row count.
     */
    public List<String> getRecommendBookIdByMultipleBook(String orgPackageId, String bookId){
        List<String> result = new ArrayList<String>();
        Cursor cs = BookDBManager.getInst().getRecommendBookByMultipleBook(orgPackageId, bookId);
        if(cs != null){
            if(cs.moveToFirst()){
                while(true){
                    int indexBookid = cs.getColumnIndex("bookId");
                    result.add(indexBookid > -1 ? cs.getString(indexBookid) : "");
                    if(!cs.moveToNext()){
                        break;
                    }
                }
            }
            cs.close();
        }
        return result;
    }

    /**
     * Unlike getRecommendBookIdByMultipleBook, rows are skipped when the packageId column is
     * absent, so the list can be shorter than the cursor.
     */
    public List<String> getBookPackgeIdsByUser(String orgPackageId, String bookId){
        List<String> result = new ArrayList<String>();
        Cursor cs = BookDBManager.getInst().getBookPackgeIdsByUser(orgPackageId, bookId);
        if(cs != null){
            if(cs.moveToFirst()){
                while(true){
                    int indexBookid = cs.getColumnIndex("packageId");
                    if(indexBookid > -1){
                        result.add(cs.getString(indexBookid));
                    }

                    if(!cs.moveToNext()){
                        break;
                    }
                }
            }
            cs.close();
        }
        return result;
    }

    /**
     * Non-null while the free-article limit dialog is up; showArticleFreeLimit opens a new one
     * only when this is null.
     */
    Dialog ArticleFreeLimitAlertDialog;

    /**
     * 叫出文章試讀限制Dialog
     */
    public void showArticleFreeLimit(Activity activity, final String mPkgId) {
        synchronized (this) {
            // The null check and the assignment below happen under the lock, so two calls cannot
            // both open the dialog. Every close path that should allow the next dialog must reset
            // this field to null, as the button and cancel callbacks do.
            if (ArticleFreeLimitAlertDialog == null) {
                // Login state is read once when the dialog is built, not when the button is
                // pressed.
                final boolean isLogin = PersonalLogic.getInstance().isLogin();
                String articleFreeLimitCount = "" + UserPreferencesManager.getInstance().getArticleReadLimit();
                // Replaces every "%s" in the message with the limit count, e.g. a limit of 3 turns
                // "%s" into "3".
                String message = activity.getString(R.string.article_article_freed_read_limit_msg).replace("%s", articleFreeLimitCount);
                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity, R.style.ShelfBookInfoDialog, message, "稍後", "確定", new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                    @Override
                    public void onLeftBtnOnClick() {
                        SystemManager.getInstance().setUtmStr("");
                        ArticleFreeLimitAlertDialog = null;
                    }

                    @Override
                    public void onRightBtnOnClick() {
                        if (isLogin) {
                            // When logged in but offline, the button only clears the field and
                            // saves the log.
                            if (HBApplication.getInstance().isNetworkConnectivity()){
                                SystemManager.getInstance().addToMonthPkgURI(activity, mPkgId);
                            }
                        } else {
                            SystemManager.getInstance().setUtmStr("");
                            Intent intent = new Intent();
                            // Both branches start the login screen. The tablet branch builds the
                            // intent with the application context but still starts it from the
                            // activity. Any activity other than MainActivityV5 is finished after
                            // login starts.
                            if(SystemManager.getInstance().isPad()){
                                intent.setClass(HBApplication.getAppContext(), WebLoginActivity.class);
                                activity.startActivity(intent);
                                if(!(activity instanceof MainActivityV5)){
                                    activity.finish();
                                }
                            }else{
                                intent.setClass(activity, WebLoginActivity.class);
                                activity.startActivity(intent);
                                if(!(activity instanceof MainActivityV5)){
                                    activity.finish();
                                }
                            }
                        }
                        ArticleFreeLimitAlertDialog = null;
                        BookLogManager.getInstance().saveLogFreeArticle();
                    }
                });
                ArticleFreeLimitAlertDialog = builder;
                ArticleFreeLimitAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ArticleFreeLimitAlertDialog = null;
                    }
                });
                ArticleFreeLimitAlertDialog.setCancelable(true);
                ArticleFreeLimitAlertDialog.show();
            }
        }
    }

    public boolean BookFormatIsPDF(BookInfo info){
        // Formats 2, 3 and 5 count as PDF; none of them overlaps the EPub formats below.
        if(info.getFormat() == 5 || info.getFormat() == 3 || info.getFormat() == 2){
            return true;
        }else{
            return false;
        }
    }

    public boolean BookFormatIsEPub(BookInfo info){
        // Formats 0, 6 and 7 count as EPub only when the book is not multimedia.
        if((info.getFormat() == 0 || info.getFormat() == 6 || info.getFormat() == 7) && !info.isMultiMedia()){
            return true;
        }else {
            return false;
        }
    }

    public enum BookSelfType{
        Recommend_Book, // 推薦書
        Recommend_Article, // 推薦文章

        Cloud, // 雲端
        Subscrption, // 訂閱
        Local_Read_Time, // 最近閱讀(本地端)
        Local, // 本地
        Custom_Category, // 自訂目錄

        Personal_Knowledge, // 個人知識
        Push_Msg, // Push 訊息.
        Personal_Lover, // 個人收藏.

        Search,
        BookInfo_Catalog,
        Web_Article,
        Collect_Article, // 文章收藏
        EDM,
        Import_Book,
        Reader,
        From_Facebook, // FB分享的連結
        From_Reader_Extension_Article,
        Buy,
        Download_History,
        Re_Collect_Article,
        Recommend_Theme,
        Book_Chapter,
        NONE
    }

    /**
     * "999999" counts both as an extra category and as the recent-buy category.
     */
    public static boolean isExtraCategoryId(String categoryId) {
        if (categoryId != null && categoryId.length() > 0
                && (categoryId.equals("000000")
                || categoryId.equals("999999")
                || categoryId.equals("0BBBBB"))) {
            return true;
        }
        return false;
    }

    public static boolean isRecentBuyCategoryId(String categoryId) {
        if (categoryId != null && categoryId.length() > 0 && categoryId.equals("999999")) {
            return true;
        }
        return false;
    }

    /**
     * 叫出體驗限制Dialog
     *
     * @param activity
     */
    public void showExperienceLimitDlg(final Activity activity, String title) {
        // Not cancelable, so the dialog ends only through one of its two buttons.
        final KollectDialogFragment runIdExpiredDialog = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
        runIdExpiredDialog.setCancelable(false);
        runIdExpiredDialog.setTitle(title);
        runIdExpiredDialog.setLeftButton(activity.getResources().getString(R.string.experience_dialog_limit_quit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runIdExpiredDialog.dismiss();
            }
        });
        runIdExpiredDialog.setRightButton(activity.getResources().getString(R.string.experience_dialog_limit_login), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without network the login screen is not started, but the dialog is dismissed
                // anyway.
                if (SystemManager.checkNetWorkState(activity)) {
                    String tempBranchID = UserPreferencesManager.getInstance().getExperienceBranchID();
                    String tempRunID = UserPreferencesManager.getInstance().getExperienceRunID();
                    Intent intent = new Intent();
                    intent.setClass(activity, WebLoginActivity.class);
                    intent.putExtra("branchId", tempBranchID);
                    intent.putExtra("runId", tempRunID);
                    activity.startActivity(intent);
                }
                runIdExpiredDialog.dismiss();
            }
        });
        // Only a FragmentActivity can host the dialog; for any other activity nothing is shown and
        // only a warning is logged.
        if (activity instanceof FragmentActivity) {
            runIdExpiredDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "KollectDialogFragment");
        } else {
            LogUtil.w("BookLogic", "activity is not FragmentActivity");
        }
    }

    /**
     * 取得EPubInfo
     *
     * @param userId
     * @param bookId
     * @return
     */
    public EPubInfo getEPubInfo(String userId, String bookId) {
        // Returns null for a null or empty id. It also returns null unless the info row, at least
        // one chapter row and at least one page row all exist.
        if (userId == null || bookId == null || userId.length() == 0 || bookId.length() == 0)
            return null;
        Cursor cursor;
        String[] params = new String[] {
                userId, bookId
        };
        cursor = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_EPubInfo, null, "userId = ? AND bookId = ?", params,
                null);
        if (cursor != null && cursor.getCount() != 0 && cursor.moveToFirst()) {
            EPubInfo eInfo = new EPubInfo();
            eInfo.creator = cursor.getString(cursor.getColumnIndexOrThrow("creator"));
            eInfo.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            eInfo.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
            eInfo.cover = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
            eInfo.language = cursor.getString(cursor.getColumnIndexOrThrow("language"));
            eInfo.orientation = cursor.getString(cursor.getColumnIndexOrThrow("orientation"));
            eInfo.version = cursor.getString(cursor.getColumnIndexOrThrow("version"));
            eInfo.direction = cursor.getString(cursor.getColumnIndexOrThrow("direction"));
            // isFX is stored as "1" or "0" and read back as an int, so only 1 means true.
            eInfo.isFX = cursor.getInt(cursor.getColumnIndexOrThrow("isFX")) == 1;
            eInfo.pathContents = cursor.getString(cursor.getColumnIndexOrThrow("pathContents"));
            cursor.close();

            // EPubChapterList
            cursor = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_EPubChapterList, null, "userId = ? AND bookId = ?", params, "sort ASC");
            if (cursor != null && cursor.getCount() != 0) {
                EPubChapterItem item;
                // Chapters come back ordered by sort, the list index insertEPubInfo stored, so the
                // list keeps its original order.
                while (cursor.moveToNext()) {
                    item = new EPubChapterItem();
                    item.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    item.chapterTitle = cursor.getString(cursor.getColumnIndexOrThrow("chapterTitle"));
                    item.filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                    item.filePathTag = cursor.getString(cursor.getColumnIndexOrThrow("filePathTag"));
                    // showInCatalog is stored as the string "1" or "0".
                    item.showInCatalog = cursor.getString(cursor.getColumnIndexOrThrow("showInCatalog")).equals("1") ? true : false;
                    eInfo.chapterList.add(item);
                }
                cursor.close();

                // Epub PageList
                cursor = HBApplication.getAppContext().getContentResolver().query(BookDBProvider.URI_EPubPageList, null, "userId = ? AND bookId = ?", params, "sort ASC");
                if (cursor != null && cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        eInfo.pageList.add(cursor.getString(cursor.getColumnIndexOrThrow("filePath")));
                    }
                    cursor.close();
                    return eInfo;
                }
            }
        }
        return null;
    }

    /**
     * 刪除EPubInfo
     *
     * @param userId
     * @param bookId
     */
    public void deleteEPubInfo(String userId, String bookId) {
        // Removes the info, chapter and page rows for the same user and book, the three tables
        // getEPubInfo reads.
        if (userId == null || bookId == null || userId.length() == 0 || bookId.length() == 0)
            return;
        String[] params = new String[] {
                userId, bookId
        };
        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_EPubInfo, "userId = ? AND bookId = ?", params);
        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_EPubChapterList, "userId = ? AND bookId = ?",
                params);
        HBApplication.getAppContext().getContentResolver().delete(BookDBProvider.URI_EPubPageList, "userId = ? AND bookId = ?",
                params);
    }

    /**
     * 新增 EPubInfo
     *
     * @param userId
     * @param bookId
     * @param eInfo
     */
    public void insertEPubInfo(String userId, String bookId, EPubInfo eInfo) {
        // Nothing here removes earlier rows for this user and book; deleteEPubInfo is what clears
        // them.
        if (userId == null || bookId == null || userId.length() == 0 || bookId.length() == 0 || eInfo == null)
            return;
        ContentValues cvInfo = new ContentValues();
        cvInfo.put("userId", userId);
        cvInfo.put("bookId", bookId);
        cvInfo.put("creator", eInfo.creator);
        cvInfo.put("title", eInfo.title);
        cvInfo.put("date", eInfo.date);
        cvInfo.put("cover", eInfo.cover);
        cvInfo.put("language", eInfo.language);
        cvInfo.put("orientation", eInfo.orientation);
        cvInfo.put("version", eInfo.version);
        cvInfo.put("direction", eInfo.direction);
        cvInfo.put("isFX", eInfo.isFX ? "1" : "0");
        cvInfo.put("pathContents", eInfo.pathContents);
        HBApplication.getAppContext().getContentResolver().insert(BookDBProvider.URI_EPubInfo, cvInfo);

        /** Chapter **/
        ContentValues[] chapterBulk = new ContentValues[eInfo.chapterList.size()];
        int i = 0;
        for (EPubChapterItem item : eInfo.chapterList) {
            ContentValues cvChapter = new ContentValues();
            cvChapter.put("userId", userId);
            cvChapter.put("bookId", bookId);
            // sort is the position in chapterList, 0 to size-1, which getEPubInfo orders by to
            // rebuild the list.
            cvChapter.put("sort", i);
            cvChapter.put("id", item.id);
            cvChapter.put("chapterTitle", item.chapterTitle);
            cvChapter.put("filePath", item.filePath);
            cvChapter.put("filePathTag", item.filePathTag);
            cvChapter.put("showInCatalog", item.showInCatalog ? "1" : "0");
            // catalogOrder is written here, but getEPubInfo does not read it back.
            cvChapter.put("catalogOrder", item.catalogOrder);
            chapterBulk[i++] = cvChapter;
        }
        HBApplication.getAppContext().getContentResolver().bulkInsert(BookDBProvider.URI_EPubChapterList, chapterBulk);

        /** Page **/
        ContentValues[] pageBulk = new ContentValues[eInfo.pageList.size()];
        // sort restarts at 0 for pages. An empty page list inserts no rows, and getEPubInfo then
        // returns null for this book.
        i = 0;
        for (String page : eInfo.pageList) {
            ContentValues cvPage = new ContentValues();
            cvPage.put("userId", userId);
            cvPage.put("bookId", bookId);
            cvPage.put("sort", i);
            cvPage.put("filePath", page);
            pageBulk[i++] = cvPage;
        }
        HBApplication.getAppContext().getContentResolver().bulkInsert(BookDBProvider.URI_EPubPageList, pageBulk);
    }

    public boolean checkWorldBookDayForLBSInMission(final Activity activity, final FragmentManager fragMgr) {
        String diaVersionFromLocal = UserPreferencesManager.getInstance().getNotificationDiaVersion();
        String diaLBSStartFromLocal = UserPreferencesManager.getInstance().getNotificationDiaStartTime();
        String diaLBSEndFromLocal = UserPreferencesManager.getInstance().getNotificationDiaEndTime();
        String E830WorldBookDayStatus = UserPreferencesManager.getInstance().getNotificationDiaMissionClick();
        // A version of "00", or a missing start or end time, turns the check off and returns
        // false.
        if ((diaVersionFromLocal != null && diaVersionFromLocal.length() > 0 && (diaVersionFromLocal.equalsIgnoreCase("00") == false))
                && (diaLBSStartFromLocal != null && diaLBSStartFromLocal.length() > 0)
                && (diaLBSEndFromLocal != null && diaLBSEndFromLocal.length() > 0)) {
            long nowTime = System.currentTimeMillis();
            long startTime = Long.parseLong(diaLBSStartFromLocal);
            // Stored times are in seconds. Multiplying by 1000 gives milliseconds to compare with
            // currentTimeMillis, e.g. "1700000000" becomes 1700000000000. Long.parseLong throws on
            // non-numeric text.
            startTime *= 1000;
            long endTime = Long.parseLong(diaLBSEndFromLocal);
            endTime *= 1000;
            // Both ends of the window are exclusive. Inside the window the method returns true
            // whatever the status; only status "1" also shows the dialog.
            if (startTime < nowTime && endTime > nowTime) {
                if (E830WorldBookDayStatus.equalsIgnoreCase("0")) {
                    return true;
                } else if (E830WorldBookDayStatus.equalsIgnoreCase("1")) {
                    final KollectDialogFragment dialog = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
                    dialog.setTitle(activity.getString(R.string.world_book_day_lbs_mission_notify_dlg_msg));
                    dialog.setLeftButton(activity.getString(R.string.world_book_day_lbs_mission_notify_dlg_lbtn), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (activity instanceof MainActivityV5) {
                                ((MainActivityV5) activity).showToast(activity.getString(R.string.experience_toast_no_favorite));
                            }
                        }
                    });
                    dialog.setRightButton(activity.getString(R.string.world_book_day_lbs_mission_notify_dlg_rbtn), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setClass(activity, WebLoginActivity.class);
                            activity.startActivity(intent);
                        }
                    });
                    dialog.show(fragMgr, "KollectDialogFragment");
                }
                return true;
            }
        }
        return false;
    }

	/**
	 * Formats 1, 2 and 3, and flags 0 and -1, are never streaming. -1 has to be excluded before
	 * the bit test because it has every bit set. Otherwise the 2 bit decides: flag 6 gives true
	 * and flag 5 gives false.
	 */
	public boolean isStreaming(int booksFormat, int flag) {
		if ((booksFormat == 3) || (booksFormat == 1) || (booksFormat == 2)
				|| (flag == 0) || (flag == -1)) {
			return false;
		} else {
			if ((flag & 2) == 2) {
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean deleteBookMarkFileByPercent(String bookMarkInfo, int targetBookMarkValue, int groupOfBookMark) {
		return false;
	}

	public int getFontSizeList(boolean isEPub) {
		return isEPub ? 11 : 5;
	}

	/**
	 * 定義Delete book listener
	 */
	public interface DeleteBookListener {

		public void deleteSuccess(String bookId);

		public void deleteFail(String bookId);
	}

	/**
	 * 定義 ReaderBuyOrTruckStatus
	 */
	public enum ReaderBuyOrTruckStatus {
		NONE, BUY, TRUCK
	}

	/**
	 * 定義 BaseBookManagerListener
	 */
	public interface BaseBookManagerListener {
		/**
		 * moveBookFromSD calls these from its worker thread.
		 */
		public void process(int all, int current);

		public void finish(boolean isSuccess);
	}

	/**
	 * 定義 BookErrorType
	 */
	public enum BookErrorType {
		BookError, ChapterError, ImportBookError
	}

	public interface BookNotifyTicketListener {
		public void onReceivedTicket(long end_time);
	}
}
