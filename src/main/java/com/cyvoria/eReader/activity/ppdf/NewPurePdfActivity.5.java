package com.cyvoria.eReader.activity.ppdf;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ReaderToolViewV5;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

public class NewPurePdfActivity extends BaseReaderActivity implements
		DownloadLogic.DownloadingListener,LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {

    public final static String TAG;

    protected String mBookID;
    protected String bookFilePath;
    protected PDFViewer pdfViewer;

    protected PPdfBook mBook;

    protected BookSetting settingData;
    protected BookInfo mBookInfo;

    protected boolean isOpenBookInit;

    protected String mUserID;

    private String mSubscribeName;

    protected int currentPage = 0;
    protected int prePage = -1;

    protected PDFViewPager mPreviewPager;
    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;
    protected boolean filterViewPagerOnTouch = false;
    protected boolean isViewPagerGesture = false;
    private List<Integer> mMarkPageList;

    protected boolean isImportBook;
    protected boolean isArticle;
    protected boolean isRecommend;

    protected boolean isRightDirection;
    protected FrameLayout changePageAlertLayout;

    protected List<String> mPreviewList;
    protected ReaderToolViewV5 mToolView;

    protected boolean isMetaReady;
    protected boolean isCollected;

    private boolean isCloseBookExtendInfo;

    protected HashMap<String, BookInfo> mMultipleBookInfo;
    protected HashMap<Integer,String> mMultipleBookFromat;
    private CustomAlertDialogBuilder mDownloadDialog;
    protected Dialog mPasswordDialog;
    protected Dialog mLowMemoryDialog;

    protected Handler mHandler;

    private boolean mIsShowEditTips;

    private ReaderToolViewV5.ReaderToolViewListener mReaderToolListener;
    private ReaderToolViewV5.ReaderToolViewDataProcessListener mReaderToolDataListener;

    private void initPreviewPager(){
        if(mBook != null){
            mPreviewPagerAdapter = new PreviewSlidePagerAdapter(getSupportFragmentManager(),NewPurePdfActivity.this, mPreviewList,isRightDirection,0);
            mPreviewPagerAdapter.openExtendView();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPreviewPager.setVisibility(View.VISIBLE);
                    // With state saving off, the pager does not restore an old position on
                    // recreation, so the position set from currentPage below is the one that
                    // applies.
                    mPreviewPager.setSaveEnabled(false);
                    mPreviewPager.setAdapter(mPreviewPagerAdapter);
                }
            });

            mPreviewPager.setPDFViewPagerListener(new PDFViewPager.PDFViewPagerListener() {

                @Override
                public boolean isOnRightSide() {
                    try {
                        return pdfViewer.isOnRightSide(30);
                    } catch (Exception e) {
                        // If the viewer throws, it is treated as being at the edge, so the pager
                        // may still turn the page.
                        return true;
                    }
                }

                @Override
                public boolean isOnLeftSide() {
                    try {
                        return pdfViewer.isOnLeftSide(30);
                    } catch (Exception e) {
                        return true;
                    }
                }

                @Override
                public boolean pagerCanScroll() {
                    try {
                        return pdfViewer.isFitScale();
                    } catch (Exception e) {
                        // If the viewer throws, it is treated as fit scale, so paging stays
                        // possible.
                        return true;
                    }
                }

                @Override
                public boolean filterOnTouch() {
                    // This records that a gesture reached the pager, whether or not touches are
                    // filtered.
                    isViewPagerGesture = true;
                    return filterViewPagerOnTouch;
                }

            });

            mPreviewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                private int offset = 0;
                private int position = 0;
                private int count = 0;
                private boolean isScrolled = false;

                @Override
                public void onPageSelected(int position) {
                    // pager items run backwards when the book is not read right-to-left
                    int finalPosition ;
                    if(!isRightDirection){
                        finalPosition = (mPreviewPagerAdapter.getCount() -1)- position;
                    } else {
                        finalPosition = position;
                    }
                    if(mMarkPageList != null){
                        if(mMarkPageList.contains(finalPosition)){
                            refreshWatermark(true);
                        } else {
                            refreshWatermark(false);
                        }
                    }
                    int pageNo = mBook.getPageNo(finalPosition);
                    // prePage keeps the page shown before this selection.
                    prePage = currentPage;
                    currentPage = pageNo;
                    checkPageIsReady(pageNo);
                    this.position = position;
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if(positionOffsetPixels > 0){
                        isScrolled = true;
                        offset = positionOffsetPixels;
                    }
                    // This counts scroll callbacks that have not moved yet. Three of them, or any
                    // movement, close the extend info.
                    if(offset == 0){
                        count++;
                    }
                    if(count >= 3 || isScrolled){
                        closeBookExtendInfo();
                    }
                    // Zero pixels means the pager has settled on a page, so the page alert is
                    // refreshed only then.
                    if(positionOffsetPixels == 0){
                        refreshChangePageAlert();
                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if(state == ViewPager.SCROLL_STATE_DRAGGING){
                        changePageAlertLayout.setVisibility(View.GONE);
                    } else {
                        if(isCloseBookExtendInfo){
                            addInitBookExtendInfoThread(currentPage);
                        }
                        // More than three callbacks or any pixel movement means a drag happened. A
                        // tap or a settle alone does not end the viewer drag or show edge
                        // messages.
                        if(count > 3 || offset > 0){
                            try {
                                pdfViewer.onDragEnd();
                            } catch (Exception e) {
                            }

                            // a drag without movement at either end shows the first/last page message
                            if(!isRightDirection && !isScrolled) {
                                // In the mirrored layout item 0 is the last page, so the end and
                                // first page messages swap compared with the branch below.
                                if(position == 0 && offset == 0){
                                    openEndPageMsg();
                                } else if(position == (mPreviewPagerAdapter.getCount() -1)  && offset==0){
                                    openFirstPageMsg();
                                }
                            } else {
                                if(!isScrolled) {
                                    if (position == 0 && offset == 0) {
                                        openFirstPageMsg();
                                    } else if (position == (mPreviewPagerAdapter.getCount() - 1) && offset == 0) {
                                        openEndPageMsg();
                                    }
                                }
                            }
                        }
                        // The gesture state is reset on every non-dragging state, so each drag
                        // starts counting from zero.
                        isScrolled = false;
                        offset = 0;
                        count = 0;
                    }
                }
            });

            // This runs after the adapter-setting runnable above because both go through the same
            // handler in posting order. currentPage is mapped to a pager item, and it is mirrored
            // when the book is not read right-to-left.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int finalPage =  mBook.getPageIndex(currentPage);
                    if(!isRightDirection){
                        finalPage = (mPreviewPagerAdapter.getCount() -1)- finalPage;
                    }
                    mPreviewPager.setCurrentItem(finalPage,false);
                    // setCurrentItem(0) on a freshly set adapter already at item 0 does not fire
                    // onPageSelected, so page readiness and the watermark are handled here by
                    // hand.
                    if(finalPage == 0){
                        checkPageIsReady(currentPage);
                        if(mMarkPageList != null){
                            if(mMarkPageList.contains(finalPage)){
                                refreshWatermark(true);
                            } else {
                                refreshWatermark(false);
                            }
                        }
                    }
                }
            });
        }

    }

    private void initMultipleFormatData(){
        if(mBookInfo != null && !isArticle && !isImportBook && !isRecommend){
            String selfListID = SystemManager.getInstance().getCurrentUser();
            List<BookInfo> list = BookLogic.getInstance().getMultipleFormatBookList(selfListID, mBookInfo.getBook_ISBN(), mBookInfo.getBookVersion());
            int count = list.size();
            // The maps are built only when more than one format exists. With one format they are
            // not set here and the format tool stays off.
            if(count > 1){
                mMultipleBookInfo = new HashMap<String, BookInfo>();
                mMultipleBookFromat = new HashMap<Integer,String>();
                for(BookInfo info : list){
                    String bookID = info.getBook_id();
                    // Keys are 6 for multimedia, 5 for format 5 and 0 for any other format. Two
                    // books with the same key leave only the last one in the format map, while
                    // both stay in the info map.
                    if(info.isMultiMedia()){
                        mMultipleBookFromat.put(6, bookID);
                    }else {
                        if(info.getFormat() == 5){
                            mMultipleBookFromat.put(5, bookID);
                        } else {
                            mMultipleBookFromat.put(0, bookID);
                        }
                    }
                    mMultipleBookInfo.put(bookID, info);
                }
            }
        }

    }

    //控制格式轉換按鈕
    private void refreshFormatTool(){
        if(mToolView != null){
            if(mMultipleBookInfo != null && mMultipleBookFromat != null &&  mMultipleBookInfo.size() > 1){
                boolean hasP = mMultipleBookFromat.containsKey(5);
                boolean hasF = mMultipleBookFromat.containsKey(0);
                boolean hasM = mMultipleBookFromat.containsKey(6);
                BookInfo pInfo = null;
                if(hasP){
                    pInfo = mMultipleBookInfo.get(mMultipleBookFromat.get(5));
                }
                // A format counts as ready only when its download state is 7.
                boolean isPReady =  (pInfo != null && pInfo.getDownloadState() == 7);
                BookInfo fInfo = null;
                if(hasF){
                    fInfo = mMultipleBookInfo.get(mMultipleBookFromat.get(0));
                }
                boolean isFReady =  (fInfo != null && fInfo.getDownloadState() == 7);
                BookInfo mInfo = null;
                if(hasM){
                    mInfo = mMultipleBookInfo.get(mMultipleBookFromat.get(6));
                }
                boolean isMReady =  (mInfo != null && mInfo.getDownloadState() == 7);
                mToolView.setFormatTool(true, hasP, hasF, hasM);
                mToolView.refreshFormatTool(isPReady, isFReady, isMReady);
            } else {
                mToolView.setFormatTool(false, false, false, false);
            }
        }
    }

    private void initTitleBar(){
        mToolView = (ReaderToolViewV5) findViewById(R.id.reader_tool_view);
        mToolView.init(0,mReaderToolListener,mReaderToolDataListener);

        initMultipleFormatData();
        refreshFormatTool();
    }

    /**
     * A byte count becomes a size string, truncated to one decimal. For example, "1572864" gives
     * 1.5 MB and shows "1.5MB", and "512000" gives 500 KB and shows "500.0KB".
     */
    private String getSizeString(String size){
        try {
            String sizeStr = "";
            float sizeF = Float.parseFloat(size);
            float sizeMb = sizeF / (1024 * 1024);
            if(sizeMb < 1){
                // Below 1 MB the string must be a whole number for parseLong. A decimal string,
                // null or non-numeric input falls through to "0.0KB".
                long sizeK = Long.parseLong(size) / 1024;
                sizeStr = (float)(sizeK)+"KB";
            } else {
                sizeStr = sizeMb + "";
                int point = sizeStr.indexOf(".");
                // This keeps the integer part plus the point and one digit, without rounding.
                sizeStr = sizeStr.substring(0, point) + sizeStr.substring(point,point + 2);

                sizeStr += "MB";
            }
            return sizeStr;
        } catch (Exception e) {
        }
        return "0.0KB";
    }

    private synchronized void showDownloadBookDialog(final String bookID, final String type, final String size){
        if(mHandler != null){
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Only one download dialog is shown at a time. A new request replaces the
                    // previous one.
                    if(mDownloadDialog != null){
                        mDownloadDialog.dismiss();
                    }
                    String strLeft = null;
                    String strRight = null;
                    String strMsg = null;
                    // A null type gives the "downloading" message, and a null size gives the
                    // "completed" message. Only type plus size gives buttons, and the message
                    // format then needs both arguments.
                    if(type != null){
                        if(size != null){
                            String msg = getString(R.string.reader_download_dialog_text_start);
                            strLeft = getString(R.string.reader_button_no);
                            strRight = getString(R.string.book_info_download);
                            StringBuilder sb = new StringBuilder();
                            Formatter formatter = new Formatter(sb);
                            String sizeStr = getSizeString(size);
                            formatter.format(msg, type,sizeStr);
                            formatter.close();
                            strMsg = sb.toString();
                        } else {
                            String msg = getString(R.string.reader_download_dialog_text_completed);
                            StringBuilder sb = new StringBuilder();
                            Formatter formatter = new Formatter(sb);
                            formatter.format(msg, type);
                            formatter.close();
                            strMsg = sb.toString();
                        }
                    } else {
                        strMsg = getString(R.string.reader_download_dialog_text_downloading);
                    }

                    mDownloadDialog = new CustomAlertDialogBuilder(
                            NewPurePdfActivity.this,
                            R.style.ShelfBookInfoDialog,
                            strMsg,
                            strLeft,
                            strRight, new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                        @Override
                        public void onRightBtnOnClick() {
                            BookInfo bookInfo = getMultipleBookInfoByBookId(bookID);
                            if(bookInfo != null){
                                // The state is set to 4 before the download starts. This happens
                                // only for books found among the multiple formats.
                                bookInfo.setDownloadState(4);
                                DownloadLogic.getInstance().startDownload(mUserID, bookID, BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Reader));
                            }
                            mDownloadDialog = null;
                        }

                        @Override
                        public void onLeftBtnOnClick() {
                            mDownloadDialog = null;
                        }
                    });
                    mDownloadDialog.setCancelable(true);
                    mDownloadDialog.show();
                    // a dialog without buttons closes itself
                    if(strLeft == null && strRight == null){
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if(mDownloadDialog != null){
                                    mDownloadDialog.dismiss();
                                    mDownloadDialog = null;
                                }

                            }
                        }, 3000);
                    }
                }
            });
        }
    }

    private BookInfo getMultipleBookInfoByBookId(String bookID){
        if(mMultipleBookInfo != null && mMultipleBookInfo.containsKey(bookID)){
            return mMultipleBookInfo.get(bookID);
        }
        return null;
    }

    private synchronized void openInputPasswordDialog(boolean isFail){
        // A password dialog already on screen is not stacked.
        if(mPasswordDialog != null && mPasswordDialog.isShowing()){
            return;
        }
        String strMsg = isFail ? getString(R.string.book_import_need_password_fail_msg)
                : getString(R.string.book_import_need_password_msg);
        mPasswordDialog = new CustomAlertDialogBuilder(
                NewPurePdfActivity.this,
                R.style.ShelfBookInfoDialog,
                strMsg,
                getString(R.string.reader_button_ok), new CustomAlertDialogBuilder.CustomInputAlertDialogListener() {

            @Override
            public void onLeftBtnOnClick(String password) {
                mPasswordDialog = null;
                // The entered password is stored, and opening is then retried from the start.
                // initOpenBook returns early only after a full successful open.
                BookDBManager.getInst().updateBookDownloadedPassword(mUserID, mBookID, password);
                try {
                    initOpenBook();
                } catch (Exception e) {
                    e.printStackTrace();
                    openBookErrorMsg();
                }
            }

            @Override
            public void onRightBtnOnClick(String password) {
                mPasswordDialog = null;
            }
        });
        mPasswordDialog.setCancelable(true);
        mPasswordDialog.show();
    }

    private synchronized void openLowMemoryErrorDialog(){
        if(mLowMemoryDialog != null && mLowMemoryDialog.isShowing()){
            return;
        }
        mLowMemoryDialog = new CustomAlertDialogBuilder(
                NewPurePdfActivity.this,
                R.style.ShelfBookInfoDialog,
                getString(R.string.low_memory_msg),
                "\u96e2\u958b", new CustomAlertDialogBuilder.CustomAlertDialogListener() {

            @Override
            public void onRightBtnOnClick() {
                mLowMemoryDialog = null;
                finish();
            }

            @Override
            public void onLeftBtnOnClick() {
                mLowMemoryDialog = null;
                finish();
            }
        });
        // This dialog cannot be cancelled, and both buttons finish the activity.
        mLowMemoryDialog.setCancelable(false);
        mLowMemoryDialog.show();
    }

    public void checkMetaDownload(){
        if(!isMetaReady){
            isMetaReady = DownloadLogic.getInstance().bookMetaIsFinish(mBookID);
            // A collected book is opened even if its meta download has not finished.
            if(isCollected){
                isMetaReady = true;
            }
            // Opening is attempted only on the call where meta first becomes ready. After that
            // isMetaReady stays true and this block is skipped.
            if(isMetaReady){
                try {
                    initOpenBook();
                } catch (Exception e) {
                    e.printStackTrace();
                    openBookErrorMsg();
                }
            }
        }
        Log(TAG, "checkMetaDownload isMetaReady="+isMetaReady);
    }


    protected synchronized void initOpenBook() throws Exception {
        Log(TAG, "initOpenBook mBookID=" + mBookID);
        // isOpenBookInit is set only at the very end. A failed or early-returning open can
        // therefore be retried, and book info and the title bar are then built again.
        if (isOpenBookInit) {
            return;
        }

        initBookInfo();

        if(isImportBook && !mIsShowEditTips){
            checkIsShowEditTips();
        }

        // This must follow initBookInfo, because the multiple-format lookup reads mBookInfo.
        initTitleBar();

        // When the PDF cannot be opened, the remaining setup is skipped and the book stays not
        // initialised.
        if(!openPdf(bookFilePath)){
            return;
        }
        initBookPageInfo();
        initReadingPage();
        initRandomWatermark();
        // The preview pager does nothing while mBook is null.
        initPreviewPager();
        initGallery();
        initLoader();
        initBookMark();
        initBookMemo();
        initTuYa();
        showOperationTips();
        initChangePageAlert(isRightDirection,currentPage);
        isOpenBookInit = true;
        closeReaderLoading();
    }

    private void initBookInfo(){
        String userID = SystemManager.getInstance().getCurrentUser();
        mBookInfo = BookLogic.getInstance().getBookInfo(userID, mBookID);
        mSubscribeName = mBookInfo.getBook_ISBNName();
        // A missing or empty ISBN name falls back to the book name.
        if(mSubscribeName == null || mSubscribeName.equals("")){
            mSubscribeName = mBookInfo.getBook_name();
        }
        settingData = new BookSetting(mUserID);
    }

}
