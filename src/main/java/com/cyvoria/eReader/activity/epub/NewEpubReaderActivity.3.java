package com.cyvoria.eReader.activity.epub;
import android.os.Handler;
import android.view.MotionEvent;
import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.parser.NewEPubParser;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.LargeImageScrollView;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.TTSPlayer;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewAdapter;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewLastPageFragmentV5;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewPageFragment;
import com.cyvoria.eReader.viewer.newepub.NewEPubChapterData;
import com.cyvoria.eReader.viewer.newepub.NewEPubRenderView;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import java.util.ArrayList;
import java.util.Formatter;

public class NewEpubReaderActivity extends BaseReaderActivity implements OnFragmentAction {
    /**
     * Compared ignoring case against "rtl" to pick reversed page order for BookLife books.
     */
    private String mDirection="ltr";

    private EPubParser mEPubParser;

    private CustomAlertDialogBuilder mDownloadDialog;

    private int mRealPage;
    private int mPreviousRealPage;

    private NewEPubReaderListener mListener;
    private NewEPubParser mNewEPubParser;
    protected EPubPreviewAdapter mPreviewAdapter;
    protected ArrayList<NewEPubChapterData> mChapterList;
    protected ArrayList<ChapterItem> mOriginalChapterList;
    protected ArrayList<ChapterItem> mOriChapterListBackup;
    protected PDFViewPager mPreviewPager;
    /**
     * This stays -1 until the pager reports its first selected page.
     */
    private int mCurrentPosition = -1;
    private int mLastSelctedPosition = -1;
    protected boolean mIsStartInitReader = false;
    protected boolean mIsReaderInitFinished = false; // 標示 Reader 初始化完成
    private NewEPubRenderView.NewEPubRenderPageEventListener mPageEventListener;

    private boolean isShowAlert = false;

    private TTSPlayer mTTS;

    /**
     * 檢查目錄列表,建立當前可閱讀章節的檔案資料
     */
    protected void initListData()
    {
        mOriginalChapterList = new ArrayList<>();
        mChapterList = new ArrayList<>();

        if (mIsBookLife)
        {
            int i = 0;
            ChapterItem objchapterItemI = null;
            String keyCtent_Src = "";

            if (mNewEPubParser != null)
            {
                mOriChapterListBackup = mNewEPubParser.getChapterItems();

                objchapterItemI = mOriChapterListBackup.get(i);
                mOriginalChapterList.add(new ChapterItem(objchapterItemI.id,
                        objchapterItemI.playOrder,
                        objchapterItemI.navLabel,
                        objchapterItemI.content_src,
                        objchapterItemI.filePathTag,
                        objchapterItemI.showInCatalog));

                // 相同 content_src 的連續章節只保留第一個
                keyCtent_Src = objchapterItemI.content_src;
                // Only consecutive duplicates are dropped, compared ignoring case. Sources a, A,
                // b, a keep a, b, a. The first entry is always copied before this loop.
                for (i = 1; i < mOriChapterListBackup.size(); i++)
                {
                    objchapterItemI = mOriChapterListBackup.get(i);
                    if (!keyCtent_Src.equalsIgnoreCase(objchapterItemI.content_src)) {
                        keyCtent_Src = objchapterItemI.content_src;

                        mOriginalChapterList.add(new ChapterItem(objchapterItemI.id,
                                objchapterItemI.playOrder,
                                objchapterItemI.navLabel,
                                objchapterItemI.content_src,
                                objchapterItemI.filePathTag,
                                objchapterItemI.showInCatalog));
                    }
                }
            }
        }
        else
        {
            if (mEPubParser != null)
                mOriginalChapterList = mEPubParser.getChapterItems();
        }

        if (mOriginalChapterList.size() > 0)
        {
            if (mIsArticle || mIsEDMBook)
            {
                for (int i = 0; i < mOriginalChapterList.size(); i++)
                {
                    // Only the first chapter whose id matches mChapter and is not filtered is
                    // kept. Article and EDM readers therefore show at most one chapter plus the
                    // last page.
                    if (mOriginalChapterList.get(i) != null
                            && mOriginalChapterList.get(i).getId().equals(mChapter)
                            && !checkIsFilterChapter(mOriginalChapterList.get(i)))
                    {
                        NewEPubChapterData objData = new NewEPubChapterData(mBookId, mBookName, mOriginalChapterList.get(i).getContentSrc(), mOriginalChapterList.get(i).getId(), mOriginalChapterList.get(i).getNavLabel(), mOriginalChapterList.get(i).showInCatalog, mOriginalChapterList.get(i).filePathTag);
                        mChapterList.add(objData);
                        break;
                    }
                }
            }
            else if (mIsRecommendBook)
            {
                ArrayList<Integer> objCanReadChapterList = getRecommendBookCanReadChapterList();
                if (objCanReadChapterList.size() > 0)
                {
                    for (int i = 0; i < mOriginalChapterList.size(); i++)
                    {
                        int chapterID = -1;
                        try
                        {
                            chapterID = Integer.valueOf(mOriginalChapterList.get(i).getId());
                        }
                        catch (Exception e)
                        {

                        }

                        // The int is autoboxed, so indexOf(Object) looks the Integer up by value
                        // and does not treat it as an index. Ids that are not numeric stay at -1
                        // and are skipped. The read-limit flag is set only when at least one
                        // chapter is added.
                        if (chapterID != -1
                                && objCanReadChapterList.indexOf(chapterID) != -1
                                && mOriginalChapterList.get(i) != null
                                && !checkIsFilterChapter(mOriginalChapterList.get(i)))
                        {
                            NewEPubChapterData objData = new NewEPubChapterData(mBookId, mBookName, mOriginalChapterList.get(i).getContentSrc(), mOriginalChapterList.get(i).getId(), mOriginalChapterList.get(i).getNavLabel(), mOriginalChapterList.get(i).showInCatalog, mOriginalChapterList.get(i).filePathTag);
                            mChapterList.add(objData);
                            mIsRecommendBookHaveReadLimit = true;
                        }
                    }
                }
            }
            else
            {
                for (int i = 0; i < mOriginalChapterList.size(); i++)
                {
                    if (mOriginalChapterList.get(i) != null
                            && !checkIsFilterChapter(mOriginalChapterList.get(i)))
                    {
                        NewEPubChapterData objData = new NewEPubChapterData(mBookId, mBookName, mOriginalChapterList.get(i).getContentSrc(), mOriginalChapterList.get(i).getId(), mOriginalChapterList.get(i).getNavLabel(), mOriginalChapterList.get(i).showInCatalog, mOriginalChapterList.get(i).filePathTag);
                        mChapterList.add(objData);
                    }
                }
            }
        }

        // 末尾加入 null 作為最後一頁的位置
        if (mChapterList.size() > 0)
            mChapterList.add(null);
    }

    /**
     * 初始化圖書內容的頁面
     */
    protected void initPreviewPager()
    {
        // The old adapter is detached before the new one is built. Saving is disabled so the pager
        // does not restore a stale position over initFirstShowPage.
        mPreviewPager.setAdapter(null);
        mPreviewAdapter = new EPubPreviewAdapter(getSupportFragmentManager(), NewEpubReaderActivity.this, mBookHtmlPath, mChapterList.size(), isEPub3(), mIsImportBook, mPreviewListener, mPreviewLastPageListener, mListener, mBookId, mIsBookLife, mDirection, mIsRecommendBookHaveReadLimit);
        mPreviewPager.setSaveEnabled(false);
        mPreviewPager.setAdapter(mPreviewAdapter);
        mPreviewPager.setPDFViewPagerListener(new PDFViewPager.PDFViewPagerListener()
        {

            @Override
            public boolean pagerCanScroll() {
                // The pager may turn only while the current page's web view is at its leftmost or
                // rightmost edge. The last page, or a missing fragment, always allows a turn.
                EPubPreviewPageFragment fragment = null;
                boolean isCanScorll = true;
                if(!isLastPage(mCurrentPosition))
                {
                    fragment = getPreviewPageFragment(mCurrentPosition);
                    if((fragment != null) && (!fragment.isWebViewScrollLeftmostPage()) && (!fragment.isWebViewScrollRightmostPage()))
                    {
                        isCanScorll = false;
                    }
                }
                return isCanScorll;
            }

            @Override
            public boolean isOnRightSide() {
                EPubPreviewPageFragment fragment = null;
                boolean isOnRight = true;
                if(!isLastPage(mCurrentPosition))
                {
                    fragment = getPreviewPageFragment(mCurrentPosition);
                    if(fragment != null)
                    {
                        // This defaults to true on the last page or when no fragment exists, so
                        // the pager treats that side as reached.
                        isOnRight = fragment.isWebViewScrollRightmostPage();
                    }
                }
                return isOnRight;
            }

            @Override
            public boolean isOnLeftSide() {
                EPubPreviewPageFragment fragment = null;
                boolean isOnLeft = true;
                if(!isLastPage(mCurrentPosition))
                {
                    fragment = getPreviewPageFragment(mCurrentPosition);
                    if(fragment != null)
                    {
                        isOnLeft = fragment.isWebViewScrollLeftmostPage();
                    }
                }
                return isOnLeft;
            }

            @Override
            public boolean filterOnTouch() {
                return false;
            }
        });
        mPreviewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private boolean isScrolled = false;
            private int offset = 0;
            private int count = 0;

            @Override
            public void onPageSelected(int position) {
                mLastSelctedPosition = mCurrentPosition;
                mCurrentPosition = position;

                // The order is reversed for non-BookLife vertical mode and for BookLife
                // right-to-left books. The previous real page changes only when the real page
                // actually changes.
                int realPage = getRealPosition(position,((!mIsBookLife && isVerticalMode())||(mIsBookLife && mDirection.equalsIgnoreCase("rtl"))));
                if (realPage != mRealPage) {
                    mPreviousRealPage = mRealPage;
                    mRealPage = realPage;
                }

                       stopAudio();
                    cancelAudioNotification();
                    closeBookMark();
                    closeChapterInfoTextView();
                if (!isLastPage(position)) {
                    if (isTTSReady()) {
                        int realPos = getRealPosition(position,((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))));
                        // TTS is stopped only when it is reading a page other than the newly
                        // selected one.
                        if (mTTS.getCurrentPlayPosition() != realPos)
                            ttsStop();
                    }

                    int realPosition = getRealPosition(mLastSelctedPosition, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
                    String lastPosChapterId = getChapterIdFromPosition(realPosition);
                    // Chapter-end logging waits until init has finished, so the selection fired
                    // while the first page is shown does not log a chapter that was never read.
                    if (mIsReaderInitFinished) {
                        endLogChapter(Integer.valueOf(lastPosChapterId));
                        crateReadChapterLog();
                    }

                    realPosition = getRealPosition(position,(!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));

                    String currentChapterId = getChapterIdFromPosition(realPosition);
                    if (currentChapterId != null) {
                        // A chapter is rendered only once it has been downloaded; otherwise the
                        // download is started for it.
                        if (isChapterDownloaded(Integer.valueOf(currentChapterId)))
                            notifyRenderViewChangeChapter(position);
                        else
                            startDownloadAllChapter(Integer.valueOf(currentChapterId));
                    }
                } else {
                    if (mIsArticle)
                    {
                        EPubPreviewLastPageFragmentV5 lastFragment = getPreviewLastPageFragment(position);
                        if(lastFragment != null)
                        {
                            lastFragment.refreshArticlePage(mBookId);
                        }
                    }

                    if (mChapterList.size() > 0)
                    {
                        // Stepping two back from the chapter count skips the trailing last-page
                        // slot and lands on the final real chapter. Reaching the last page marks
                        // that chapter 100% read and the whole book as fully read.
                        int index = getChapterCount() - 2;
                        NewEPubChapterData currentChapter = getChapterDataFromPosition(index);
                        if (currentChapter != null)
                            updateReadState(currentChapter.getChapterId(), 100.0);

                        updateBookAccumulationRate(1.0);
                    }

                    closeHeaderBar();
                }

                if(isShowAlert)
                    closeTurnPageTipsView();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // offset keeps the last nonzero pixel offset. count grows only while no movement
                // has been seen.
                if (positionOffsetPixels > 0) {
                    isScrolled = true;
                    offset = positionOffsetPixels;
                }

                if (offset == 0) {
                    count++;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                if (state != ViewPager.SCROLL_STATE_DRAGGING) {
                    //手勢直接放開不轉頁時不顯示提示
                    if(count <= 2 && offset == 0){
                        isScrolled = false;
                        offset = 0;
                        count = 0;
                        return;
                    }
                    // If the drag ended without any movement, the user pushed against the start of
                    // the book. That start is position 0 in normal layout and the last position in
                    // reversed layout.
                    if (!isScrolled && offset == 0) {
                        if ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                            if (mCurrentPosition == getChapterCount() - 1) {
                                showIsFirstPageTips();
                            }
                        } else {
                            if (mCurrentPosition == 0) {
                                showIsFirstPageTips();
                            }
                        }
                    }
                    isScrolled = false;
                    offset = 0;
                }
            }
        });
        mPreviewPager.setPdfViewPagerScrollListener(new PDFViewPager.PDFViewPagerScrollListener(){
            @Override
            public void scrollToRight(MotionEvent event) {
                EPubPreviewPageFragment objPageFragment = getPreviewPageFragment(mCurrentPosition);
                if(objPageFragment == null)
                {
                    return;
                }

                if(mIsBookLife)
                {
                    // On BookLife large images, the swipe reaches the pager only at the image's
                    // right end. Contents, colophon and TOC pages keep the gesture for themselves.
                    if(objPageFragment.isLargeImage())
                    {
                        if(objPageFragment.getLargeImagePosition() == LargeImageScrollView.CurrentPosition.RIGHT_END)
                        {
                            mPreviewPager.onTouchEvent(event);
                        }
                    }
                    else
                    {
                        if(!objPageFragment.isContents()
                                && !objPageFragment.isColophone()
                                && !objPageFragment.isToc())
                        {
                            mPreviewPager.onTouchEvent(event);
                        }
                    }
                }
                else
                {
                    // Outside BookLife, swipes turn pages only in horizontal mode.
                    if(!isVerticalMode())
                    {
                        mPreviewPager.onTouchEvent(event);
                    }
                }
            }

            @Override
            public void scrollToLeft(MotionEvent event) {
                EPubPreviewPageFragment objPageFragment = getPreviewPageFragment(mCurrentPosition);
                if(objPageFragment == null)
                {
                    return;
                }

                if(mIsBookLife)
                {
                    if(objPageFragment.isLargeImage())
                    {
                        // The left-edge mirror of scrollToRight: the image must be at its left
                        // end.
                        if(objPageFragment.getLargeImagePosition() == LargeImageScrollView.CurrentPosition.LEFT_END)
                        {
                            mPreviewPager.onTouchEvent(event);
                        }
                    }
                    else
                    {
                        if(!objPageFragment.isContents()
                                && !objPageFragment.isColophone()
                                && !objPageFragment.isToc())
                        {
                            mPreviewPager.onTouchEvent(event);
                        }
                    }
                }
                else
                {
                    if(!isVerticalMode())
                    {
                        mPreviewPager.onTouchEvent(event);
                    }
                }
            }

            @Override
            public void onClick() {
                EPubPreviewPageFragment objPageFragment = getPreviewPageFragment(mCurrentPosition);
                if(objPageFragment == null)
                {
                    return;
                }

                // A tap reaches the body listener only on large-image pages.
                if(objPageFragment.isLargeImage())
                {
                    mPageEventListener.onClickBody();
                }
            }
        });
    }

    protected void initReader()
    {
        // This is marked before initEpub, so it stays true even when initEpub fails and the method
        // returns early.
        mIsStartInitReader = true;

        if(!initEpub())
            return;

        initListData();
        // The chapter list is built on the calling thread. Pager setup and first-page display run
        // through mHandler.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                initPreviewPager();
                startReadLog();
                initFirstShowPage();
                // This is set only after the first page is shown, so page-change logging stays off
                // during that first selection.
                mIsReaderInitFinished = true;
            }
        });
    }

    private Handler mHandler;

    private String mBookHtmlPath;
    private String mBookName;
    private String mUserID;
    private String mChapter;

    private boolean mIsEDMBook = false;
    private boolean mIsImportBook = false;
    private boolean mIsRecommendBook = false;
    private boolean mIsRecommendBookHaveReadLimit = false;

    private boolean mIsArticle = false;
    private boolean mIsBookLife = false;
    private String mBookId;


    private EPubPreviewLastPageFragmentV5.EPubPreviewLastPageListenerV5 mPreviewLastPageListener;

    private EPubPreviewAdapter.EPubPreviewListener mPreviewListener;

    /**
     * All dialog work is posted to mHandler. With no handler, nothing is shown.
     */
    private synchronized void showDownloadBookDialog(final String bookId, final String formatName, final String fileSize) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only one download dialog exists at a time; the previous one is dismissed
                    // first.
                    if (mDownloadDialog != null)
                        mDownloadDialog.dismiss();

                    String message = null;
                    String leftBtnText = null;
                    String rightBtnText = null;

                    // There are three states. A format name and a size give a download prompt with
                    // buttons. A format name alone means the download completed, and no format
                    // name means it is in progress. The last two states have no buttons.
                    if (formatName != null) { // 尚未下載完成
                        if (fileSize != null) {
                            String txt = getString(R.string.reader_download_dialog_text_start);
                            leftBtnText = getString(R.string.reader_button_no);
                            rightBtnText = getString(R.string.book_info_download);

                            StringBuilder sbuf = new StringBuilder();
                            Formatter fmt = new Formatter(sbuf);
                            String formatFileSize = getSizeString(fileSize);
                            // The start text takes the format name and then the readable size.
                            fmt.format(txt, formatName, formatFileSize);
                            fmt.close();
                            message = sbuf.toString();
                        } else { // 下載完成
                            String txt = getString(R.string.reader_download_dialog_text_completed);
                            StringBuilder sbuf = new StringBuilder();
                            Formatter fmt = new Formatter(sbuf);
                            fmt.format(txt, formatName);
                            fmt.close();
                            message = sbuf.toString();
                        }
                    } else { // 下載中
                        message = getString(R.string.reader_download_dialog_text_downloading);
                    }

                    mDownloadDialog = new CustomAlertDialogBuilder(NewEpubReaderActivity.this,
                            R.style.ShelfBookInfoDialog, message, leftBtnText, rightBtnText,
                            new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                                @Override
                                public void onLeftBtnOnClick() {
                                    mDownloadDialog = null;
                                }

                                @Override
                                public void onRightBtnOnClick() {
                                    BookInfo bookInfo = getMultipleBookInfoByBookId(bookId);
                                    if (bookInfo != null) {
                                        // The state is set before the download starts. If no book
                                        // info is found, nothing is downloaded, but the dialog
                                        // reference is still cleared.
                                        bookInfo.setDownloadState(4);
                                        DownloadLogic.getInstance().startDownload(mUserID, bookId, BookLogic.getInstance().convertLogShelfType(BookLogic.BookSelfType.Reader));
                                    }

                                    mDownloadDialog = null;
                                }
                            });
                    mDownloadDialog.setCancelable(true);
                    mDownloadDialog.show();

                    // 無按鈕的提示在 3 秒後自動關閉
                    if (leftBtnText == null && rightBtnText == null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mDownloadDialog != null) {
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
}
