package com.cyvoria.eReader.activity.ppdf;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.util.events.ActionEvent.ReaderToolViewShowEvent;
import com.cyvoria.eReader.util.events.RequestEvent.RequestBusEvent;
import com.cyvoria.eReader.view.PdfPaintBarView;
import com.cyvoria.eReader.view.crop.CropImageView;
import com.cyvoria.eReader.view.draw.DrawViewEx;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PdfExtendLayout;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.purepdf.PurePdfContentProtector;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import com.cyvoria.eReader.widget.CommentLabelBar;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.grantland.widget.AutofitTextView;

/**
 * Reader screen for page-by-page PDF books. Page numbers from downloads are 1-based; currentPage
 * and lastReadingPage are 0-based pager indexes.
 */
public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener
        , LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {

    public static final String TAG = NewPurePdfActivity.class.getSimpleName();

    private AutofitTextView mWatermark;

    protected String mBookID;
    protected String mWorkingDirectory;
    protected String bookFilePath;
    protected int mBookLogShelfType;
    protected int articleChapter;
    protected boolean isArticle;
    protected boolean isRecommend;
    protected boolean isEDM;

    protected int tmpPageNo;

    protected boolean isCatalog;
    protected boolean isCollected;
    protected boolean isRealCollected;
    protected String articleId;

    protected String mPackageId;

    protected int articleType;

    protected int collectedArticleIdIndex;
    protected ArrayList<String> collectedArticleIds;
    protected String mUserID;
    protected DownloadLogic.DownloadErrorType errorType;

    protected boolean isChangeChapter;
    protected boolean isImportBook;
    protected boolean isRightDirection;

    protected BookInfo mBookInfo;
    protected BookSetting settingData;
    protected FrameLayout popLayout;
    protected PDFViewer pdfViewer;
    protected ImageViewerActionBar galleryBar;
    protected ImageView mBookmark_l_ImgV;
    protected ImageView mBookmark_r_ImgV;
    protected ImageView displayImgV;
    protected PDFViewPager mPreviewPager;
    protected PreviewSlidePagerAdapter mPreviewPagerAdapter;
    protected PdfExtendLayout pdf_extend_layout;

    protected DrawViewEx drawViewEx;
    protected PdfPaintBarView drawToolLayout;
    private FrameLayout mainContainer;
    protected CommentLabelBar commentLabelBar;
    protected ReaderLoadingView progressView;
    protected RelativeLayout cropLayout;
    protected RelativeLayout cutMarkLayout;
    private CropImageView cutView;

    protected FrameLayout changePageAlertLayout;
    protected FrameLayout readerAlertLayout;

    private RelativeLayout mClickTurnPageModRl;
    private ImageView mPageLeftIv;
    private ImageView mPageRightIv;

    protected HashMap<String, BookInfo> mMultipleBookInfo;
    protected String articleTitle;
    protected String articlePic;
    protected Handler mHandler;

    protected boolean isMetaReady;
    /**
     * 0-based index of the page on screen, so download page number currentPage + 1 refers to it.
     */
    protected int currentPage = 0;
    protected int lastReadingPage = 0;

    private OperationTipsFragment mOperationTipsFragment;

    public interface BookDownloadStateListener {
        void onBookDownloadFinish();
    }

    private BookDownloadStateListener mBookDownloadStateListener;
    private boolean isObfuscate = false;
    private boolean mIsNeverOpen;
    private boolean mIsShowEditTips;
    private List<ServerChapter> mServerChapter;
    private long mStartReadTime;
    /**
     * Keeps onBookDownloadFinish() from firing more than once, however often loader 1005 reloads.
     */
    private boolean mHasBeenDownloaded;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor ) {
        // Loader 10 feeds the chapter gallery; the cursor is swapped in before the gallery refresh
        // and chapter info read, which both use it.
        if (loader.getId() == 10) {
            ((ChapterGalleryAdapter) galleryBar.getChapterBrowser().getAdapter()).swapCursor(cursor);
            refreshGallery();
            getChapterInfo(cursor);
        } else if (loader.getId() == 0) {
            // Only the first row of the settings cursor is read; an empty cursor leaves
            // settingData as it was.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int scaleRatioLock = cursor.getInt(cursor.getColumnIndexOrThrow("scaleRatioLock"));
                    // Any positive scaleRatioLock value counts as locked.
                    settingData.setKeepPdfScale(scaleRatioLock > 0);
                    settingData.setScaleRatio(cursor.getFloat(cursor.getColumnIndexOrThrow("scaleRatio")));
                    settingData.setOffsetX(cursor.getFloat(cursor.getColumnIndexOrThrow("offsetX")));
                    settingData.setOffsetY(cursor.getFloat(cursor.getColumnIndexOrThrow("offsetY")));
                }
            }
        } else if (loader.getId() == 1005) {
            // Book info is synced on every load of 1005. The local copy is reloaded only when the
            // cursor has a row and a downloadState column.
            SyncDataLogic.getInstance().syncBookInfo(mBookID, true);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getColumnIndex("downloadState") > (-1)) {
                    mBookInfo = BookLogic.getInstance().getBookInfo(mUserID, mBookID);
                }
            }
            if (!mHasBeenDownloaded && isBookDownloaded(mBookInfo)) {
                mHasBeenDownloaded = true;
                if (mBookDownloadStateListener != null) {
                    mBookDownloadStateListener.onBookDownloadFinish();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 10) {
            ((ChapterGalleryAdapter) galleryBar.getChapterBrowser().getAdapter())
                    .swapCursor(null);
        }
    }

    /**
     * Upper bound for the loading bar while page downloads arrive before metadata is ready.
     */
    private int progressLimit;

    @Override
    public void onDownloadFinish(String bookId, int format, int pageNo) {
        // For this book, pageNo 0 or less does nothing here.
        if (mBookID.equals(bookId) && pageNo > 0) {
            checkMetaDownload();

            // The finished page is the one on screen, e.g. currentPage 4 matches pageNo 5, so it
            // is redrawn and the loading view closed.
            if (pageNo == currentPage + 1) {
                moveToPage(currentPage);
                closeReaderLoading();
            }
        } else {
            if (!mBookID.equals(bookId) && mMultipleBookInfo != null) {
                initMultipleFormatData();
                refreshFormatTool();

                BookInfo mFormatBook = getMultipleBookInfoByBookId(bookId);
                if (mFormatBook != null) {
                    String fileStyle = null;
                    // Format 5 gets the PDF label, 6 the audio label, anything else the EPUB
                    // label.
                    if (mFormatBook.getFormat() == 5) {
                        fileStyle = getString(R.string.reader_format_tool_pdf);
                    } else if (mFormatBook.getFormat() == 6) {
                        fileStyle = getString(R.string.reader_format_tool_audio);
                    } else {
                        fileStyle = getString(R.string.reader_format_tool_epub);
                    }
                    showDownloadBookDialog(bookId, fileStyle, null);
                }
            }
        }
    }

    @Override
    public void onDownloadError(String bookId, int format, int pageNo, DownloadLogic.DownloadErrorType type) {
        if (mBookID.equals(bookId)) {
            // Before metadata is ready an error cannot be shown on a page, so an error dialog
            // opens instead.
            if (!isMetaReady) {
                this.errorType = type;
                if (errorType == DownloadLogic.DownloadErrorType.DOWNLOAD_ERROR) {
                    openBookChapterError();
                } else {
                    openLoadingError(errorType);
                }
            } else {
                // After metadata is ready, only errors for the page on screen redraw it with
                // errorType set.
                if (pageNo == currentPage + 1) {
                    this.errorType = type;
                    moveToPage(currentPage);
                }
            }
            // Without connectivity the current page is redrawn whatever page failed, so moveToPage
            // may run twice for one error.
            if (!HBApplication.getInstance().isNetworkConnectivity()) {
                this.errorType = type;
                moveToPage(currentPage);
            }
        } else if (mMultipleBookInfo != null) {
            initMultipleFormatData();
            refreshFormatTool();
        }
    }


    @Subscribe
    public void downloadProgressChanged(DownloadTaskProgressEvent event) {
        final int pageNo = event.getPageNo();
        int mPercentage = 0;
        if (event != null) {
            try {
                if (mBookID.equals(event.getBookId())) {
                    if (!isMetaReady) {
                        // Page 0 counts for at most 30% of the bar, e.g. 50% becomes 15.
                        if (pageNo == 0) {
                            mPercentage = (int) (event.getPercentage() * 0.3);
                        } else if (progressView == null) {
                            mPercentage = 0;
                        } else if (progressView.getProgress() < progressLimit) {
                            mPercentage = (int) (event.getPercentage());
                        } else {
                            mPercentage = progressLimit;
                        }
                    } else {
                        // Once metadata is ready, only the page on screen drives the bar.
                        if (pageNo == currentPage + 1) {
                            mPercentage = (int) (event.getPercentage());
                        } else {
                            mPercentage = 0;
                        }
                    }
                    final int percentage = mPercentage;
                    if (event != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressView != null) {
                                    try {
                                        Log(TAG, "DownloadTaskProgressEvent=" + pageNo + ", cPage=" + (currentPage + 1)
                                                + ", percentage=" + progressView.getProgress() + ", mPercentage=" + percentage
                                                + ", isMetaReady=" + isMetaReady);
                                        // The bar only moves forward; lower values from other
                                        // events are ignored.
                                        if (progressView.getProgress() < percentage) {
                                            progressView.setProgress(percentage);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe
    public void recommendArticleReceived(RequestBusEvent event) {
        if (event.getRequestEvent() == RequestBusEvent.Event.SUCCEED) {
            ServerRecommendArticles data = (ServerRecommendArticles) event.getData();
            for (ServerChapter item : data.getChapters()) {
                if(data.getChapters()!=null) {
                    mServerChapter = data.getChapters();
                }
            }
        }
    }

    @Subscribe
    public void onReaderToolViewShow(final ReaderToolViewShowEvent event) {
        // Only alpha changes, so the hidden arrows still take clicks and turn pages.
        if (event.show) {
            mPageLeftIv.setAlpha(1.0F);
            mPageRightIv.setAlpha(1.0F);
        } else {
            mPageLeftIv.setAlpha(0.0F);
            mPageRightIv.setAlpha(0.0F);
        }
    }

    protected void checkFileIsExist(){
        // bookFilePath is set only here, for the VIP shelf; the content protector later reads it.
        if(getIsVipShelf()) {
            bookFilePath = mWorkingDirectory + "/" + mBookID + ".pdf";
            File file = new File(bookFilePath);
            if (!file.exists()) {
                if(isCollected)
                    openBookNotFoundMsg();
                else {
                    // The file is missing although a download is recorded as finished, so that
                    // download is cancelled.
                    if (DownloadLogic.getInstance().isBookDownloaded(mBookID))
                        DownloadLogic.getInstance().cancelDownload(mUserID, mBookID);
                }
            }
        }
    }

    private void initView() {
        popLayout = (FrameLayout) findViewById(R.id.ppdf_popLayout);
        mainContainer = (FrameLayout) findViewById(R.id.ppdf_main_container);
        displayImgV = (ImageView) findViewById(R.id.display_Img);
        mPreviewPager = (PDFViewPager) findViewById(R.id.previewPager);
        pdf_extend_layout = (PdfExtendLayout) findViewById(R.id.pdf_extend_layout);
        galleryBar = (ImageViewerActionBar) findViewById(R.id.gallery_actionbar);
        mBookmark_r_ImgV = (ImageView) findViewById(R.id.pdf_activity_bookmark_r);
        mBookmark_l_ImgV = (ImageView) findViewById(R.id.pdf_activity_bookmark_l);
        cutView = (CropImageView) findViewById(R.id.pdf_activity_cutview);
        BookLogic.getInstance().closeHardwareAcceleration(cutView);
        cropLayout = (RelativeLayout) findViewById(R.id.cropLayout);
        cutMarkLayout = (RelativeLayout) findViewById(R.id.cutMarkLayout);
        commentLabelBar = (CommentLabelBar) findViewById(R.id.commentLabelBar);
        drawViewEx = (DrawViewEx) findViewById(R.id.pdf_activity_drawviewex);
        drawToolLayout = (PdfPaintBarView) findViewById(R.id.pdf_draw_tool_layout);
        changePageAlertLayout = (FrameLayout) findViewById(R.id.ppdf_change_page_alert_layout);
        readerAlertLayout = (FrameLayout) findViewById(R.id.ppdf_reader_alert_layout);
        mWatermark = (AutofitTextView) findViewById(R.id.reader_water_mark_tv);
        // Watermark shows the current user over the page.
        mWatermark.setText(SystemManager.getInstance().getCurrentUser());
        mClickTurnPageModRl = (RelativeLayout)
                findViewById(R.id.rl_click_turn_page_mod);

        mPageLeftIv = (ImageView) findViewById(R.id.btn_reader_page_left);
        mPageRightIv = (ImageView) findViewById(R.id.btn_reader_page_right);

        // Tap-to-turn zones appear only in e-paper mode.
        if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
            mClickTurnPageModRl.setVisibility(View.VISIBLE);
        } else {
            mClickTurnPageModRl.setVisibility(View.GONE);
        }

        // The animation preference is read once here; later changes take effect only when the view
        // is rebuilt.
        final boolean isPageTurningAnimation = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();
        mPageLeftIv.setAlpha(0.0F);
        mPageRightIv.setAlpha(0.0F);
        mPageLeftIv.setOnClickListener(v -> {
            if (allowClick()) {
                int index = mPreviewPager.getCurrentItem();
                // In right-to-left reading, index 0 is the first page, so the left arrow shows a
                // message instead of moving.
                if(isRightDirection && index == 0) {
                    openFirstPageMsg();
                } else {
                    mPreviewPager.setCurrentItem(--index, isPageTurningAnimation);
                }
            }
        });
        mPageRightIv.setOnClickListener(v -> {
            if (allowClick()) {
                int index = mPreviewPager.getCurrentItem();
                // In left-to-right reading, the last index is the end, so the right arrow shows a
                // message instead of moving.
                if(!isRightDirection && index == (mPreviewPagerAdapter.getCount() - 1)) {
                    openFirstPageMsg();
                } else {
                    mPreviewPager.setCurrentItem(++index, isPageTurningAnimation);
                }
            }
        });
    }

    private void initBundle() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle xbundle = intent.getExtras();
            if (xbundle != null) {
                mBookID = xbundle.getString("bookid");
                mBookLogShelfType = xbundle.getInt("BookLogShelfType");
                mWorkingDirectory = xbundle.getString("workingDir");

                isImportBook = xbundle.getBoolean("isImportBook", false);
                isCollected = xbundle.getBoolean("isCollected", false);
                // Collected articles read their own extras, and collectedPath replaces workingDir
                // even when it is null.
                if (isCollected) {
                    isRealCollected = xbundle.getBoolean("isRealCollected", false);
                    articleId = xbundle.getString("articleID", "");
                    articleType = xbundle.getInt("articleType", -1);
                    mWorkingDirectory = xbundle.getString("collectedPath");
                    tmpPageNo = xbundle.getInt("pageNo", -1);
                    collectedArticleIds = xbundle.getStringArrayList("collect_article_ids");
                    collectedArticleIdIndex = xbundle.getInt("collect_article_id_index", 0);
                }

                mPackageId = xbundle.getString("package", "");

                // An imported book never opened (stored page 0 or less) starts at page 1 and is
                // flagged to show the edit tips.
                int pageNo = BookLogic.getInstance().getLastReadPage(mBookID);
                LogUtil.e("" , "lastReadPage=" + pageNo);
                if (isImportBook && pageNo <= 0) {
                    pageNo = 1;
                    mIsNeverOpen = true;
                    mIsShowEditTips = true;
                }
                // An explicit pageNo extra overrides the stored page. Stored page 7 gives index 6;
                // a pageNo of 0 would give -1, which is raised to 0.
                lastReadingPage = xbundle.getInt("pageNo", pageNo) - 1;
                lastReadingPage = Math.max(0, lastReadingPage);
                articleChapter = xbundle.getInt("chapter", 0);
                isCatalog = xbundle.getBoolean("isCatalog", false);
                isArticle = xbundle.getBoolean("isClassical", false);
                isRecommend = xbundle.getBoolean("isRecommenBook", false);
                isEDM = xbundle.getBoolean("isEDM", false);

                // Falls back to the book's extract directory when no directory was passed.
                if (mWorkingDirectory == null) {
                    mWorkingDirectory = BookManager.getInstance().getBookExtractDirPath(mBookID, false);
                }

                // Must follow the working directory being set, since the PDF path is built from
                // it.
                checkFileIsExist();

                // A chapter above 0 forces article mode and locks chapter changes; otherwise
                // article and catalog mode are both cleared.
                if (isArticle || isCatalog) {
                    if (articleChapter > 0) {
                        isArticle = true;
                        isChangeChapter = false;
                    } else {
                        isCatalog = false;
                        isArticle = false;
                        isChangeChapter = true;
                    }
                } else {
                    isCatalog = false;
                    isArticle = false;
                    isChangeChapter = true;
                }

                // Articles not really collected are queued for deletion under the current user.
                if (isArticle && !isRealCollected) {
                    UserPreferencesManager.getInstance().setArticleIDWaitForDelete(mUserID, articleId);
                }
                articlePic = xbundle.getString("collect_article_pic");
                articleTitle = xbundle.getString("collect_artile_title");
                return;
            }
        }
        // Without an intent or extras there is no book to open, so the activity closes.
        finish();
    }

    private void initPdfViewer(float scale, float dpi) {
        try {
            pdfViewer = new PDFViewer(this, displayImgV, scale, pdf_extend_layout, dpi,
                    new PDFViewer.PDFViewerListener() {

                        @Override
                        public void renderCompleted(int pageNumber) {
                            // Edit tips are tried on each render until the tips fragment exists.
                            if (mOperationTipsFragment == null)
                                showBookInfoEditTips();
                            if (!isImportBook && !isObfuscate) {
                                ContentProtecter protecter = PurePdfContentProtector.getInstance(bookFilePath);
                                if (protecter != null)
                                    protecter.obfuscate();
                                isObfuscate = true;
                            }
                            // The reading timer restarts on every completed render of an article.
                            if (isArticle) {
                                mStartReadTime = System.currentTimeMillis();
                            }
                        }

                        @Override
                        public void renderError( int errorCode, Object obj ) {
                            renderCatchError(errorCode, obj);
                        }

                        @Override
                        public void preRender( int pageNumber ) {
                        }

                        @Override
                        public void renderBmpCompleted( int pageIndex ) {
                            checkPageIsReady(pageIndex);
                        }
                    });
        } catch (Exception e) {
            // On failure pdfViewer stays null.
            e.printStackTrace();
        }
    }

    protected void renderCatchError(final int errorCode, final Object obj) {
        // Only out-of-memory render errors are handled. The dialog is posted through mHandler,
        // which must be set before rendering starts.
        if (obj instanceof OutOfMemoryError) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    openLowMemoryErrorDialog();
                }
            });
        }
    }

    private void initPdfExtendLayout() {
        pdf_extend_layout.setOnSizeChangedListener(new PdfExtendLayout.OnSizeChangedListener() {

            @Override
            public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
                // An old size of 0 means the first layout pass, so the refresh is skipped; it also
                // waits until metadata is ready.
                if (xOld > 0 && yOld > 0) {
                    if (isMetaReady) {
                        refreshBookExtendInfo();
                    }
                }
                Log(TAG, "xNew=" + xNew + ", yNew=" + yNew + ", xOld=" + xOld + ", yOld=" + yOld);
            }
        });
    }
}
