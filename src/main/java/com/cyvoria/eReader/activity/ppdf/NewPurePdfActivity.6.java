package com.cyvoria.eReader.activity.ppdf;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;
import androidx.loader.app.LoaderManager.LoaderCallbacks;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookLogic.BookErrorType;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic.DownloadErrorType;
import com.cyvoria.eReader.business.logic.DownloadLogic.DownloadingListener;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.view.ReaderToolViewV5;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PPdfGestureFilter;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewBgStyle;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewListener;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewStatus;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewType;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.cyvoria.eReader.viewer.purepdf.PurePdfContentProtector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class NewPurePdfActivity extends BaseReaderActivity implements DownloadingListener, LoaderCallbacks<Cursor>,
        OnFragmentAction {

    public static final String TAG;

    protected String           mUserID;
    protected String           mBookID;
    protected BookInfo         mBookInfo;
    protected String           articleId;
    protected boolean          isRecommend   = false;
    protected boolean          isEDM         = false;
    protected boolean          isArticle     = false;

    /** 暫存檔路徑 */
    protected String           mWorkingDirectory;
    protected ReaderLoadingView  loadingView;

    protected ArrayList<Integer> pageIsFinishList;
    protected int                minReadPageIndex;
    protected int                maxReadIndex;

    protected boolean isOpenBookInit;

    private boolean isObfuscate = false;

    protected String                   bookFilePath;
    protected ImageView                displayImgV;
    protected PPdfGestureFilter        gesture;
    protected boolean                  isCollected;
    protected boolean                  isImportBook;
    protected boolean                  isMetaReady;
    protected boolean                  isRightDirection;
    protected PPdfBook                 mBook;
    protected Handler                  mHandler;
    protected List<String>             mPreviewList;
    protected PDFViewPager             mPreviewPager;
    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;
    protected Toast                    mToast;
    protected ReaderToolViewV5         mToolView;
    protected int                      pdfTotalPages;
    protected PDFViewer                pdfViewer;
    protected ImageView                previewImgV;
    protected BookSetting              settingData;
    protected long                     titleBarCloseTime;
    protected long                     toolBarClearTime;
    protected int                      currentPage   = 0;
    protected int                      prePage       = -1;
    protected int                      currentIndex  = 0;
    protected int                      preIndex      = 0;
    protected DownloadErrorType        errorType;
    private boolean                    mIsLastPage;
    private boolean                    mIsLastChapter;

    private boolean openPdf(String workDirPath) throws Exception {
        boolean result = false;

        try {

            File bookFile = new File(bookFilePath);
            if (!bookFile.exists() == true) {
                // 加密格式的pdf檔案不存在，顯示訊息
                openBookNotFoundMsg();
                return false;
            }
            ContentProtecter protecter = PurePdfContentProtector.getInstance(workDirPath, true);
            // An empty password makes the code open the file with the no-password call. Only
            // imported books ever get a stored password here.
            String bookPassword = "";
            if (isImportBook) {
                bookPassword = BookDBManager.getInst().getBookDownloadedPassword(mUserID, mBookID);
            } else {
                boolean res = protecter.deObfuscate();
                if (!res) {
                    throw new Exception("deObfuscate is fail.");
                }
            }
            try {
                // 沒有密碼時使用無密碼的方法開啟
                if (bookPassword == null || "".equals(bookPassword)) {
                    pdfViewer.openPdf(workDirPath);
                } else {
                    pdfViewer.openPdf(workDirPath, bookPassword);
                }
            } catch (NoClassDefFoundError error) {
                // Password problems are detected by the exception name in the error message, not
                // by the error type.
                if (error.getMessage().contains("MuPdfPasswordRequiredException")) {
                    // The stored password is cleared so the next open does not retry the password
                    // that was just rejected.
                    BookDBManager.getInst().updateBookDownloadedPassword(mUserID, mBookID, "");
                    // 顯示pdf 需輸入密碼dialog
                    openInputPasswordDialog(false);
                    return false;
                } else if (error.getMessage().contains("MuPdfWrongPasswordEnteredException")) {
                    BookDBManager.getInst().updateBookDownloadedPassword(mUserID, mBookID, "");
                    // 顯示pdf密碼錯誤 且需輸入密碼dialog
                    openInputPasswordDialog(true);
                    return false;
                }
            } catch (Exception e) {
                if (isImportBook) {
                    openBookErrorOrPwdMsg();
                } else {
                    openBookErrorMsg();
                }
                return false;
            }

            // 取得總頁數
            pdfTotalPages = pdfViewer.getCountPages();

            if (!isImportBook) {
                // 判斷這本書的章節資訊是否存在
                if (BookLogic.getInstance().isHaveBookStructure(mUserID, mBookID) == false) {
                    BookImportLogic.getInstance().parsePdfChapter(mUserID, mBookID, pdfTotalPages, true);
                }
            } else {
                // Book Chapter
                executeImportBookChapter();
            }
            result = true;

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            if (isImportBook) {
                openBookErrorOrPwdMsg();
            } else {
                openBookErrorMsg();
            }
            return false;
        }
    }

    /**
     * 產生章節cache
     */
    private void executeImportBookChapter() {
        if (isImportBook && mBookInfo != null && ((mBookInfo.getBook_cover() == null) || "".equals(mBookInfo.getBook_cover()))) {
            BookImportLogic.getInstance().parsePdfChapter(mUserID, mBookID, pdfTotalPages, true);

            // add book cover url in database
            String coverURL = "file://" + mWorkingDirectory + "/" + String.format("%1$03d", 0);
            BookDBManager.getInst().updateBookDetailCoverURL(mBookID, coverURL);
        }
    }

    private void closePdf() throws Exception {
        if (!isImportBook) {
            // 重新加密內容
            if(isOpenBookInit && isObfuscate) {
                ContentProtecter protecter = PurePdfContentProtector.getInstance(bookFilePath);
                if (protecter != null) {
                    protecter.obfuscate();
                }
            }
        }
    }

    /**
     * 跳到指定頁
     *
     * @param index 指定的頁碼
     */
    protected void moveToPage(int index) {
        if (isMetaReady == false) {
            return;
        }

        if (mPreviewPagerAdapter == null) {
            return;
        }

        // 如果選到指定的頁碼同一頁,則只重新檢查頁面
        if (currentPage == index) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    checkPageIsReady(currentPage);
                }
            });
        } else {
            // index is a page number. getPageIndex maps it to a page index, and -1 means it was
            // not found.
            int pageIndex = mBook.getPageIndex(index);

            if (pageIndex == -1) {
                // 找不到頁碼時跳到最前或最後
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        int lastItem = mPreviewPagerAdapter.getCount() - 1;
                        // With isRightDirection false this jumps to item 0, otherwise to the last
                        // item.
                        int item = !isRightDirection ? 0 : lastItem;
                        mPreviewPager.setCurrentItem(item, false);
                    }
                });
                return;
            }

            // 換算成ViewPager的位置
            final int position;
            if (!isRightDirection) {
                // Pager items are mirrored when isRightDirection is false. For example, with 10
                // items, page index 2 is shown at position 7.
                position = mPreviewPagerAdapter.getCount() - 1 - pageIndex;
            } else {
                position = pageIndex;
            }

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mPreviewPager.setCurrentItem(position, false);
                }
            });
        }

    }

    /**
     * Prepares the page for index and takes one of four paths. The end page shows the extend view.
     * An imported, downloaded page not yet drawn is drawn into the working directory. An existing
     * page that is downloaded or collected is drawn and its touches are hooked up. Anything else
     * shows loading or failure and starts a download.
     */
    protected void checkPageIsReady(int index) {
        long startTime = System.currentTimeMillis();

        if (isMetaReady == false) {
            return;
        }

        if (mPreviewPagerAdapter == null) {
            return;
        }

        closeBookExtendInfo();

        int newPageIndex = mBook.getPageIndex(index);
        int position = newPageIndex;
        if (!isRightDirection) {
            position = mPreviewPagerAdapter.getCount() - 1 - newPageIndex;
        }

        // preIndex and currentIndex are updated before the end-page check, so they also move when
        // the end page is reached.
        preIndex = currentIndex;
        currentIndex = position;

        final PreviewSlidePageFragment fragment = (PreviewSlidePageFragment) this.mPreviewPagerAdapter.getItem(position);
        if(checkIsEndPage(newPageIndex, currentIndex)) {
            mIsLastPage = true;
            // On the end page the reading log is saved for prePage, not the requested index, and
            // rendering is skipped.
            addSaveReadingLogThread(prePage);
            Log(TAG, "addSaveReadingLogThread prePage=" + prePage + ", currentPage=" + currentPage);
            try {
                pdfViewer.setFitScale();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else {
            mIsLastPage = false;
        }

        final boolean isPageFinish = isPageDownloaded(index);
        // This branch draws into mWorkingDirectory first, so the page file exists before
        // renderFinishPage runs.
        if (!fragment.isPageExist() && isImportBook && isPageFinish) {
            // 不能確定圖一定是否已經draw
            pdfViewer.drawPdfPageBmp(mWorkingDirectory);
            final ReaderLoadingView  loadingView = fragment.getLoadingView();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!fragment.isPageExist()) {
                            loadingView.setReaderLoadingBgStyle(ReaderLoadingViewBgStyle.TRANSPARENT);
                            fragment.showLoadingView(false);
                            showLoadingView(loadingView, ReaderLoadingViewStatus.DISPLAY_INIT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            renderFinishPage(index, fragment.getImageView());
        } else if (fragment.isPageExist() && (isPageFinish || isCollected)) {
            pdfViewer.drawPdfPageBmp(null);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    fragment.closeLoadingView();
                    fragment.refreshBitmap();
                }
            });

            ImageView imgV = fragment.getImageView();
            imgV.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gesture.onTouchEvent(event);
                    // Returning true consumes every touch on the page image, so only the gesture
                    // filter handles them.
                    return true;
                }
            });

            Log(TAG, "checkPageIsReady isPageExist 第" + (currentPage + 1) + "頁 init 時間 =" + (System.currentTimeMillis()-startTime));
            renderFinishPage(index, imgV);
        } else {
            final ReaderLoadingView  loadingView = fragment.getLoadingView();
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    refreshChangePageAlert();
                    fragment.refreshBitmap();
                    if (previewImgV != null) {
                        previewImgV.setScaleType(ScaleType.FIT_CENTER);
                    }
                }
            });

            if (errorType != null) {
                // 圖片下載失敗或超時
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ReaderLoadingViewStatus status = ReaderLoadingViewStatus.DISPLAY_FAIL;
                            if (errorType == DownloadErrorType.DOWNLOAD_TIMEOUT) {
                                status = ReaderLoadingViewStatus.DISPLAY_TIMED_OUT;
                            }
                            fragment.getLoadingView().setReaderLoadingBgStyle(ReaderLoadingViewBgStyle.TRANSPARENT);
                            fragment.getLoadingView().setReaderLoadingStatus(status);
                            fragment.showLoadingView(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // errorType is cleared after the failure is shown, so the next check of a
                        // page does not show the same failure again.
                        errorType = null;
                    }
                });
                // 點擊畫面重新載入
                loadingView.setReaderLoadingViewListener(new ReaderLoadingViewListener() {

                    @Override
                    public void press(ReaderLoadingViewType type) {
                        switch (type) {
                            case PRESS_FAIL:
                            case PRESS_TIMEOUT:
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // ★圖片載入中(動畫)
                                        if (!fragment.isPageExist()) {
                                            showLoadingView(loadingView, ReaderLoadingViewStatus.DISPLAY_LOADING);
                                            loadingView.setProgress(0);
                                        } else {
                                            // 圖片已存在
                                            loadingView.setReaderLoadingStatus(ReaderLoadingViewStatus.DISPLAY_NONE);
                                        }

                                    }
                                });
                                // reload
                                errorType = null;
                                // Download requests use 1-based page numbers, so index 0 asks for
                                // page 1. This matches isPageDownloaded.
                                addDownloadThread(index + 1);
                                break;
                            case PRESS_VIEW:
                                if (isTitleBarCanShow()) {
                                    // 顯示控制列
                                    toggleMenu();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

            } else {
                // ★圖片載入中(動畫)
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!fragment.isPageExist()) {
                                loadingView.setReaderLoadingBgStyle(ReaderLoadingViewBgStyle.TRANSPARENT);
                                fragment.showLoadingView(false);
                                showLoadingView(loadingView, ReaderLoadingViewStatus.DISPLAY_LOADING);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                addDownloadThread(index + 1);
            }
        }
        Log(TAG, "checkPageIsReady 第" + (currentPage + 1) + "頁 init 時間 =" + (System.currentTimeMillis()-startTime));
    }

    /**
     * Tasks posted to mHandler run in posting order. Scale and previewImgV are set first, and the
     * page is rendered 250 ms later. The reading log is queued at once, without waiting for the
     * render.
     */
    protected void renderFinishPage(final int pageIndex, final ImageView preView) {
        final long startTime = System.currentTimeMillis();
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    pdfViewer.setFitScale();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                previewImgV = preView;
                Log(TAG, "renderFinishPage previeImgV setScaleType 第" + (currentPage + 1) + "頁 render 時間 ="
                        + (System.currentTimeMillis()-startTime));
            }});
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    int index = getIsCollectedPageIndex(pageIndex);
                    Log(TAG, "index=" + index + ", minReadPageIndex=" + minReadPageIndex + ", pageIndex=" + pageIndex);
                    pdfViewer.renderPage(index, preView);
                    // The saved offset and scale are applied after renderPage, so the render's own
                    // fit does not override them.
                    if (settingData.keeppdfscale) {
                        // 保留原先的縮放比例與位置
                        float offsetX = settingData.getOffsetX();
                        float offsetY = settingData.getOffsetY();
                        pdfViewer.setInitSacleRatio(offsetX, offsetY, settingData.getScaleRatio());
                    }
                    addInitBookExtendInfoThread(pageIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 250);
        addSaveReadingLogThread(pageIndex);
        Log(TAG, "renderFinishPage addSaveReadingLogThread 第" + (currentPage + 1) + "頁 render 時間 ="
                + (System.currentTimeMillis()-startTime));
    }

    /**
     * 已收藏時，index需要扣除minReadPageIndex
     *
     * @param pageIndex
     * @return
     */
    protected int getIsCollectedPageIndex(int pageIndex) {
        // For a collected book with minReadPageIndex 10, page index 12 maps to 2.
        return isCollected ? pageIndex - minReadPageIndex : pageIndex;
    }

    /**
     * Only positive results are cached in pageIsFinishList. A page not yet downloaded is looked up
     * again on every call.
     */
    protected boolean isPageDownloaded(int pageIndex) {
        if (pageIsFinishList == null) {
            pageIsFinishList = new ArrayList<Integer>();
        }

        if (pageIsFinishList.contains(Integer.valueOf(pageIndex))) {
            return true;
        } else {
            boolean isFinish = DownloadLogic.getInstance().isPageDownloaded(mBookID, pageIndex + 1);
            if (isFinish) {
                pageIsFinishList.add(pageIndex);
            }
            return isFinish;
        }
    }

    protected boolean checkIsEndPage(int pageIndex, int position) {
        // 是否到結尾頁
        if (pageIndex != maxReadIndex && pageIndex == (maxReadIndex + 1)) {
            setExtendView((PreviewSlidePageFragment) mPreviewPagerAdapter.getItem(position), position);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (previewImgV != null) {
                        previewImgV.setScaleType(ScaleType.FIT_CENTER);
                    }
                }
            });
            return true;
        }
        return false;
    }

    protected void setExtendView(final PreviewSlidePageFragment fragment, final int position) {
        if (fragment == null) {
            return;
        }
        // 尾頁功能
        final ViewGroup extendView = fragment.getExtendView();
        if (extendView == null) {
            return;
        }

        // The last-page view is added only when the extend view has no child yet or still has the
        // display view's height.
        if (extendView.getChildCount() < 1 || extendView.getHeight() == displayImgV.getHeight()) {
            // The height comes from the first usable source: the PDF page height, then the fitted
            // height of the preview image, then the display view height. Values below 1, and for
            // the first two sources a value equal to the display height, count as unusable.
            int h = -1;
            try {
                h = (int) pdfViewer.getPdfPageSize().y;
            } catch (Exception e) {
            }
            try {
                if (h < 1 || h == displayImgV.getHeight()) {
                    h = getFitScaleHeight(mPreviewList.get(position));
                }
            } catch (Exception e) {
            }
            if(h < 1) {
                h = displayImgV.getHeight();
            }
            final int mHeight = h;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    View child = getLastPageView();
                    fragment.addExtendChildView(child, mHeight);
                }
            });
        }
    }

    /**
     * Reads only the image bounds, with no pixel decoding. It returns the image height after
     * fitting it inside displayImgV. For example, a 1080x1920 view with a 1200x1600 image gives
     * ratios 0.9 and 1.2, so the result is 0.9 × 1600 = 1440.
     */
    protected int getFitScaleHeight(String filePath) throws FileNotFoundException {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new FileInputStream(filePath), null, options);

        int width = options.outWidth;
        int height = options.outHeight;
        float widthRatio = (float) displayImgV.getWidth() / width;
        float heightRatio = (float) displayImgV.getHeight() / height;
        int result = (int) (Math.min(widthRatio, heightRatio) * height);
        return result;
    }

    /**
     * The checks run in order. Recommend or EDM wins over the last chapter of a chapter shelf,
     * which wins over an article. Everything else gets the read-finish view.
     */
    protected View getLastPageView() {
        if (isRecommend || isEDM) {
            // recommend 或 EDM 需要判斷是否登入
            if (PersonalLogic.getInstance().isLogin()) {
                return getUnRentView();
            } else {
                return getUnloginView();
            }

        } else if (isBookChapterShelf() && mIsLastChapter) {
            // 類別系列書 判斷是否是最後一章
            return getBookReadFinishView();

        } else if (isArticle) {
            // 文章顯示相關文章資訊
            return getArticleFinishView(CollectArticleLogic.getInstance().getBannerArticleRelatedInfo(mUserID, articleId));
        } else {
            return getBookReadFinishView();
        }
    }

    protected void onSingleTapEvent(boolean isBanner) {
        // 顯示控制列
        toggleMenu();
    }



    protected void clearToolBar(boolean toolBarActionGotoPage) {
        // 250ms 內不重複關閉工具列
        if (System.currentTimeMillis() - toolBarClearTime >= 250) {
            toolBarClearTime = System.currentTimeMillis();

            if (mToolView != null && (mToolView.isShown())) {
                titleBarCloseTime = System.currentTimeMillis();
                mToolView.close();
            }

        }
    }

    // 頁首顯示訊息
    private void openFirstPageMsg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isArticle && !isRecommend) {
                    if (mToast != null) {
                        // The previous toast is cancelled so repeated calls do not queue up
                        // toasts. Articles and recommend books get no toast.
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(HBApplication.getAppContext(), "已經是頁首", Toast.LENGTH_SHORT);
                    mToast.show();
                }
            }
        });
    }

    // 顯示載入錯誤
    private void openLoadingError(final DownloadErrorType errorType) {
        // Nothing is shown when loadingView is null. Timeouts show the timed-out status, and every
        // other error shows the general failure status.
        if (loadingView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReaderLoadingViewStatus status = ReaderLoadingViewStatus.DISPLAY_FAIL;
                    if (errorType == DownloadErrorType.DOWNLOAD_TIMEOUT) {
                        status = ReaderLoadingViewStatus.DISPLAY_TIMED_OUT;
                    }
                    loadingView.setReaderLoadingStatus(status);
                }
            });
        }
    }

    // 無法開啟目前頁次顯示訊息
    private void openBookErrorMsg() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The error dialog gets the chapter of currentPage at the time the posted task
                // runs, not when it was posted.
                int chapterIndex = getChapterInfo(currentPage, null);
                BookLogic.getInstance().openBookErrorDialog(NewPurePdfActivity.this, mUserID, mBookID, chapterIndex, 5,
                        BookErrorType.BookError);
            }
        });

    }


}
