package com.cyvoria.eReader.activity.ppdf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.SeriesBookInfoFormatViewV5;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener,
        LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {
    public interface BookDownloadStateListener {
        void onBookDownloadFinish();
    }

    private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;

    protected String mBookID;
    protected String mUserID;
    protected int mBookLogShelfType;
    protected boolean isEDM;

    protected int pdfTotalPages;

    private boolean mIsLastChapter;
    private boolean mEverGetChapterInfo;

    protected boolean isRightDirection;

    private String mNextChapterTitle;
    private String mNextChapterId;

    protected enum STREAMING_TYPE {
        STREAMING_NONE,
        STREAMING_PAGE,
        STREAMING_SWITCH_PAGE,
        STREAMING_CHAPTER,
        STREAMING_SWITCH_CHAPTER
    }

    // progress end view.
    private View getBookReadFinishView() {
        // A tap on the finish view is forwarded as a single tap. Both the back button and the
        // view's button close the activity.
        BookReadFinishView view = new BookReadFinishView(this);
        view.setOnTouch();
        view.setBookReadFinishListener(new BookReadFinishView.BookReadFinishListener() {

            @Override
            public void onTouch(View v) {
                onSingleTapEvent(true);
            }

            @Override
            public void onBackButtonPress() {
                finish();
            }

            @Override
            public void onClickButton(View v) {
                finish();
            }
        });

        return view;
    }

    protected void initChangePageAlert(boolean isDir, int pageIndex) {

    }

    protected void refreshChangePageAlert() {

    }

    /**
     * Runs only once per activity, and only for the first non-empty cursor. The cursor must
     * already sit on the current chapter's row. It reads the neighbouring row in the reading
     * direction and then moves back, so the cursor ends on the same row it started on.
     */
    private void getChapterInfo(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0 && !mEverGetChapterInfo) {
            // Set before the neighbour is read, so even a cursor with no neighbour counts as the
            // one-time read.
            mEverGetChapterInfo = true;

            if (isRightDirection) {
                if (cursor.moveToNext()) {
                    mNextChapterTitle = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    mNextChapterId = cursor.getString(cursor.getColumnIndexOrThrow("chapterId"));

                    cursor.moveToPrevious();
                    mIsLastChapter = false;
                } else {
                    // No neighbour row, so mNextChapterTitle and mNextChapterId keep whatever
                    // values they held before.
                    mIsLastChapter = true;
                }
            } else {
                if (cursor.moveToPrevious()) {
                    mNextChapterTitle = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    mNextChapterId = cursor.getString(cursor.getColumnIndexOrThrow("chapterId"));

                    cursor.moveToNext();
                    mIsLastChapter = false;
                } else {
                    mIsLastChapter = true;
                }
            }

        }
    }

    private void startDownload(BookInfo bookInfo) {
        if (SystemManager.checkNetWorkState(getActivity())) {
            // check book state, book file size and storage available size.
            try {
                if ((!bookInfo.getIsRecommend())
                        && (!BookLogic.getInstance().isBookStatusOnByRent(getActivity(), bookInfo, true))) {
                    return;
                }

                long storageAvailaleInMB = SystemManager.getInstance().getStorageAvailaleSize(1);
                long bookFileSize = Long.parseLong(bookInfo.getFileSize());

                long checkSize = 3;
                // Sizes are in bytes and need three times the file size free, in whole MB. A
                // 10485760-byte file needs 10 * 3 = 30 MB. Integer division truncates, so a 1.5 MB
                // file needs 3 MB and a file under 1 MB needs 0.
                bookFileSize = (bookFileSize / (1024 * 1024)) * checkSize;
                if (bookFileSize > storageAvailaleInMB) {
                    // show alarm dialog.
                    BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
                    return;
                }
            } catch (Exception e) {
                // Any exception in the checks above, such as a file size that doesn't parse, is
                // only logged, and the download goes ahead anyway.
                e.printStackTrace();
            }

            final String bookDownloadingTipStr = (bookInfo.getBook_name() + " \u958b\u59cb\u4e0b\u8f09");
            Toast downloadToast = Toast.makeText(getActivity(), bookDownloadingTipStr, Toast.LENGTH_SHORT);
            downloadToast.show();

            // Delete the chapter records of this book before downloading it.
            CollectArticleLogic.getInstance().deleteBookChapterRecord(mUserID, bookInfo.getBook_id());
            // The download always uses the Book_Chapter shelf type, whatever mBookLogShelfType
            // holds.
            DownloadLogic.getInstance().startDownload(mUserID, bookInfo.getBook_id(), BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Book_Chapter));
        }
    }

    public boolean isBookDownloaded(BookInfo bookInfo) {
        if (bookInfo != null) {
            // A null book counts as not downloaded.
            return checkDownloadState(bookInfo) == SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED;
        } else
            return false;
    }

    public void askSettingPermission() {
        final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
        dialogFragment.setTitle(getString(R.string.hint_open_setting_permission_for_brightness));
        dialogFragment.setRightButton(getString(R.string.reader_button_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();

                // The package URI opens this app's own write-settings page. The result comes back
                // under REQUESTCODE_ASK_PERMISSION_SETTING.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUESTCODE_ASK_PERMISSION_SETTING);
            }
        });

        dialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();

                // The application context is used for the toast, since the dialog has just been
                // dismissed.
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
            }
        });

        dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
    }

    private void setOpenNextChapterFlag(boolean openNextChapter) {
        // One Preference row keyed by name and current user. data_1 holds "1" or "0".
        Preference preference = new Preference();
        preference.name = "openNextChapter";
        preference.userId = SystemManager.getInstance().getCurrentUser();
        preference.data_1 = openNextChapter ? "1" : "0";
        ArrayList<Preference> list = new ArrayList<>();
        list.add(preference);
        BookDBManager.getInst().updatePreference(list);
    }

    private void setReaderOpenedType(String readerOpenedType) {
        // Same row shape as the openNextChapter flag. data_1 holds the opened type as given.
        Preference preference = new Preference();
        preference.name = "readerOpenedType";
        preference.userId = SystemManager.getInstance().getCurrentUser();
        preference.data_1 = readerOpenedType;
        ArrayList<Preference> list = new ArrayList<>();
        list.add(preference);
        BookDBManager.getInst().updatePreference(list);
    }

    private void startOpenBookByChapter(BookInfo bookInfo, int chapter, String chapterId) {
        startOpenBook(bookInfo, chapter, chapterId);
    }

    private void startOpenBook(BookInfo bookInfo, int chapter, String chapterId) {
        String currentUserID = SystemManager.getInstance().getCurrentUser();
        boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(currentUserID);
        // Returns silently only for order type 1 with a family user when the family check fails.
        if (bookInfo.getOrderType() == 1 && isFamily && !PersonalLogic.getInstance().checkFamilyAvailable(getActivity())) {
            return;
        }

        // check book file size and storage available size.
        try {
            long storageAvailaleInMB = SystemManager.getInstance().getStorageAvailaleSize(1);
            long bookFileSize = Long.parseLong(bookInfo.getFileSize());

            long checkSize = 3;
            // Same rule as in startDownload: three times the file size in whole MB. Here too a
            // parse failure skips the check and the book still opens.
            bookFileSize = (bookFileSize / (1024 * 1024)) * checkSize;
            if (bookFileSize > storageAvailaleInMB) {
                // show alarm dialog.
                BookShelfLogic.getInstance().showOverStorageSizeDlg(getActivity());
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // refresh the selected times of the book's category in the background
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.submit(() -> {
            String userID = SystemManager.getInstance().getCurrentUser();
            if (BookShelfLogic.getInstance().checkCategoryExistInPackage(userID, bookInfo.getBookPackageId(), bookInfo.getBook_category())) {
                List<Pair<String, String>> bookCategoryIds = BookDBManager.getInst().getBookCategoryIds(bookInfo.getBook_id(),
                        bookInfo.getBookPackageId(), BookShelfLogic.isFictionPkg(bookInfo.getBookPackageId()));
                if (bookCategoryIds != null && bookCategoryIds.size() > 0) {
                    // Only the first category pair is used. It is skipped when its name starts
                    // with the escaped prefix.
                    String categoryId = bookCategoryIds.get(0).first;
                    if (!bookCategoryIds.get(0).second.startsWith("\u66f8\u7c4d-")) {
                        SyncDataLogic.getInstance().refreshCategorySelectedTimes(userID, bookInfo.getBookPackageId(), categoryId);
                    }
                }
            }
        });
        service.shutdown();

        BookLogic.getInstance().openBook(bookInfo.getBook_id(), chapter, 0, chapterId,
                BookLogic.getInstance().convertLogIdToShelfType(mBookLogShelfType), getActivity());
    }

    /**
     * The order of checks matters: state 7 returns DOWNLOADED before anything else. State 4 counts
     * as DOWNLOADING only when the download type is non-zero, while states 1 and 2 always do.
     * Every other value gives NONE.
     */
    private SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE checkDownloadState(BookInfo bookInfo) {

        SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE downloadState = SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.NONE;

        if (bookInfo.getDownloadState() == 7) {
            downloadState = SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADED;
            return downloadState;
        }

        if (bookInfo.getDownloadType() != 0
                && bookInfo.getDownloadState() == 4) {
            downloadState = SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
        } else if (bookInfo.getDownloadState() == 2
                || bookInfo.getDownloadState() == 1) {
            downloadState = SeriesBookInfoFormatViewV5.FormatState.DOWNLOAD_STATE.DOWNLOADING;
        }

        return downloadState;
    }

    // class for save reading log thread
    private class SaveReadingLogThread implements Runnable {
        private int pageIndex;

        public SaveReadingLogThread(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        @Override
        public void run() {
            try {
                int chapterOrdinal;
                int posPage = pageIndex + 1;
                // pageIndex is zero-based. Index 9 of 200 pages gives posPage 10 and 10 / 200 =
                // 0.05. The float cast keeps the division from truncating to 0.
                float percentage = (float)posPage / pdfTotalPages;
                chapterOrdinal = getChapterInfo(pageIndex, null);
                BookLogic.getInstance().updateBookLastReadTimeByPage(mBookID, String.valueOf(chapterOrdinal), String.valueOf(posPage), percentage);
                saveChapterLog(chapterOrdinal);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class InitExtendInfoThread implements Runnable {

        public int pageIndex;

        public InitExtendInfoThread(int index) {
            pageIndex = index;
        }

        @Override
        public void run() {
            try {
                    // skip if the viewer has already moved to another page
                    if (getViewerPageIndex() == pageIndex) {
                        // The page index is compared only before the 250 ms wait.
                        Thread.sleep(250);
                        initBookExtendInfo(pageIndex);
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean equals(Object o) {
            // Two tasks are equal when they target the same page, whatever else differs.
            return o instanceof InitExtendInfoThread && ((InitExtendInfoThread) o).pageIndex == this.pageIndex;
        }
    }

    // this download thread is for page or chapter streaming
    private class DownloadThread implements Runnable {

        private int pageNo = 0;
        private int chapter = 0;
        private boolean isPageStreaming = false;

        public DownloadThread(int pageNo, boolean isPageStreaming) {
            // The single int is a page number for page streaming and a chapter otherwise. The
            // unused field stays 0.
            if (isPageStreaming)
                this.pageNo = pageNo;
            else
                this.chapter = pageNo;

            this.isPageStreaming = isPageStreaming;
        }

        @Override
        public void run() {
            try {
                // EDM books always take trial chapter streaming, ignoring isPageStreaming.
                if (isEDM) {
                    DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(SystemManager.getInstance().getCurrentUser(), mBookID, chapter, pageNo, mBookLogShelfType);
                } else{
                    // For page streaming the chapter passed is 0. For chapter streaming the page
                    // passed is 0.
                    if (isPageStreaming)
                        DownloadLogic.getInstance().startPageStreaming(SystemManager.getInstance().getCurrentUser(), mBookID, pageNo, mBookLogShelfType);
                    else
                        DownloadLogic.getInstance().startOnlyChapterStreaming(SystemManager.getInstance().getCurrentUser(), mBookID, chapter, pageNo, mBookLogShelfType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void pageIsFinish(String bookID, int packageId, int page, boolean isFinish) {

    }

    private void openEndPageMsg() {

    }

    @Override
    public void login() {

    }

    @Override
    public Activity getActivity() {
        // Returns this activity, so helpers taking an Activity get this instance.
        return this;
    }
}
