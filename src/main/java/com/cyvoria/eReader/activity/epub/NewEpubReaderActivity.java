package com.cyvoria.eReader.activity.epub;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.actionbar.QuickAction;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.setting.OfficialWebsiteFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyEPubReaderJumpTagEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ReaderToolViewV5;
import com.cyvoria.eReader.viewer.ReaderSeekBarActionView;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EpubZoomInView;
import com.cyvoria.eReader.viewer.epub.TTSPlayer;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewAdapter;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewLastPageFragmentV5;
import com.cyvoria.eReader.viewer.newepub.NewEPubChapterData;
import com.cyvoria.eReader.viewer.newepub.NewEPubGestureFilter;
import com.cyvoria.eReader.viewer.newepub.NewEPubRenderView;
import com.cyvoria.eReader.viewer.newepub.SelectionObj;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class NewEpubReaderActivity extends BaseReaderActivity implements OnFragmentAction {

    public static Pair<String, String> jumpTAG;

    private String mBookId;

    private boolean mIsEDMBook = false;
    private boolean mIsImportBook = false;
    private boolean mIsRecommendBook = false;
    private boolean mIsArticle = false;
    private boolean mIsBookLife = false;
    private String mDirection = "ltr";

    private int mChapterPageHit;

    protected HashMap<Integer, String> mMultipleBookFromat;
    protected HashMap<String, BookInfo> mMultipleBookInfo;

    private Handler mHandler;

    protected BookInfo mBookInfo;

    protected ReaderToolViewV5 mToolView;

    protected ArrayList<NewEPubChapterData> mChapterList;      //全部內容
    protected ArrayList<ChapterItem> mOriginalChapterList; //原始章節

    private BookSetting mBookSettingData;
    protected boolean mIsReaderInitFinished = false;

    private TTSPlayer mTTS;                                     //文字轉語音

    private long deleteTicket;

    private long orderTicket;

    protected final int PREVENT_DUPLICATE_CLICK_TIME = 1500;

    public interface NewEPubReaderListener {
        NewEPubRenderView.NewEPubRenderDataProcessListener getDataProcessListener();

        NewEPubRenderView.NewEPubRenderPageEventListener getPageEventListener();

        NewEPubRenderView.NewEPubSelectionListener getSelectionListener();
    }

    /*
     *      listener
     */
    /* ReaderToolView 事件 */
    private ReaderToolViewV5.ReaderToolViewListener mReaderToolListener = new ReaderToolViewV5.ReaderToolViewListener() {
        @Override
        public void onClickFormatTool(int formatIndex, String bookId) {

            String formatBookId;

            // Tool format indexes map to different keys in mMultipleBookFromat: index 0 uses key
            // 5, index 1 uses key 0, and index 2 uses key 6. A missing key or unknown index leaves
            // an empty id, and nothing happens.
            switch (formatIndex) {
                case 0:
                    if(mMultipleBookFromat.containsKey(5)){
                        formatBookId = mMultipleBookFromat.get(5);
                    }else{
                        formatBookId = "";
                    }
                    break;
                case 1:
                    if(mMultipleBookFromat.containsKey(0)){
                        formatBookId = mMultipleBookFromat.get(0);
                    }else{
                        formatBookId = "";
                    }
                    break;
                case 2:
                    if(mMultipleBookFromat.containsKey(6)){
                        formatBookId = mMultipleBookFromat.get(6);
                    }else{
                        formatBookId = "";
                    }
                    break;
                default:
                    formatBookId = "";
                    break;
            }
            if(formatBookId != null && !"".equals(formatBookId)) {
                BookInfo downloadBookData = mMultipleBookInfo.get(formatBookId);

                // finish() only schedules closing, so the preference below is still written. It
                // records which format id the reader should open next.
                if (downloadBookData.getIsDownloaded()) {
                    finish();
                    UserPreferencesManager.getInstance().setReaderToOpenBook(formatBookId);

                } else {
                    // The size string falls back to "0" when the book has no file size. Any other
                    // download state opens the dialog with all arguments null.
                    if (downloadBookData.getDownloadState() == -2) {
                        showDownloadBookDialog(formatBookId, bookId, downloadBookData.getFileSize() != null ? downloadBookData.getFileSize() : "0");
                    } else {
                        showDownloadBookDialog(null, null, null);
                    }
                }

            }
        }

        @Override
        public void onClickBackBtn() {
            setReaderOpenedType("-1");

            // Teardown waits 300 ms on mHandler. Audio is stopped and its notification cancelled
            // before finish().
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    stopAudio();

                    cancelAudioNotification();

                    finish();
                }
            }, 300);
        }

        @Override
        public void onClickChangeTextSize(boolean isTextSizeUp) {
            BookSetting bs = getBookSettingData();

            // maxFontLevel is a count, so valid levels run from 0 to maxFontLevel - 1. The toast
            // shows the new level counted from 1. For example, with 5 levels, stepping up from
            // level 2 stores 3 and shows "4/5".
            int maxFontLevel = BookLogic.getInstance().getFontSizeList(mIsBookLife);

            int nowLevel = mIsBookLife ? bs.getBlFontLevel() : bs.getFontLevel();

            if (isTextSizeUp) {
                if (nowLevel < (maxFontLevel - 1)) {
                    if (mIsBookLife) {
                        bs.setBlFontLevel(nowLevel + 1);
                    } else {
                        bs.setFontLevel(nowLevel + 1);
                    }
                    Toast.makeText(NewEpubReaderActivity.this,
                            "調整字級為：" + (nowLevel + 2) + "/" + maxFontLevel, Toast.LENGTH_LONG).show();
                    resetSettingData(bs);
                }

            } else {
                if (nowLevel > 0) {
                    if (mIsBookLife) {
                        bs.setBlFontLevel(nowLevel - 1);
                    } else {
                        bs.setFontLevel(nowLevel - 1);
                    }
                    // Stepping down from nowLevel stores nowLevel - 1, and shown from 1 that is
                    // nowLevel. For example, from level 2 it stores 1 and shows "2/5".
                    Toast.makeText(NewEpubReaderActivity.this,
                            "調整字級為：" + (nowLevel) + "/" + maxFontLevel, Toast.LENGTH_LONG).show();
                    resetSettingData(bs);
                }
            }
        }

        @Override
        public void onClickDayNightMode( ReaderToolViewV5.ReaderColorMode colorMode) {
            BookSetting bs = getBookSettingData();

            // Any mode other than NIGHT or PAPER falls into the default day colours, even though
            // default is written first.
            switch (colorMode) {
                default:
                bs.setBackgroundColor("#F4F4F4");
                bs.setFontColor("#000000");
                break;
                case NIGHT:
                    bs.setBackgroundColor("#252525");
                    bs.setFontColor("#9FB2B6");
                    break;
                case PAPER:
                    bs.setBackgroundColor("#ECE1CB");
                    bs.setFontColor("#615336");
                    break;
            }

            resetSettingData(bs);
        }

        @Override
        public void onClickVerticalMode() {

            // Book-life books never toggle vertical mode. Only the non-book-life vertical flag
            // changes here.
            if (mIsBookLife) {
                return;
            }

            BookSetting bs = getBookSettingData();

            if (mIsBookLife) {
                bs.setBLVertical(!bs.isBLVertical());
            } else {
                bs.setVertical(!bs.isVertical());
            }

            resetSettingData(bs);
        }

        @Override
        public void onClickBookMark() {
            toggleBookMark();
        }

        @Override
        public void onClickCollect() {
            //EPUB不做
        }

        @Override
        public boolean isCollected() {
            //EPUB不做
            return false;
        }

        @Override
        public void onClickBookInfo() {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsBookLife) {
                        showCpQuickMenu(false);
                    } else {
                        showQuickMenu(false);
                    }
                }
            }, 100);
        }

        @Override
        public boolean isBookMarkOn() {
            return checkBookMark();
        }

        @Override
        public void onClickDraw() {
            //EPUB不做
        }

        @Override
        public void onClickScreenshot() {
            //EPUB不做
        }

        @Override
        public void onClickShare() {
            //EPUB不做
        }

        @Override
        public void onClickQuickFlip() {
            //EPUB不做
        }

        @Override
        public float getPDFCurrentScaleRatio() {
            //EPUB不做
            return 0;
        }

        @Override
        public boolean isScaleRatioLock() {
            //EPUB不做
            return false;
        }

        @Override
        public boolean isRightDirection() {
            //EPUB不做
            return false;
        }

        @Override
        public void onClickLockScaleRatio() {
            //EPUB不做
        }

        @Override
        public void onClickResetScaleRatio() {
            //EPUB不做
        }

        @Override
        public void onClickDirection() {
            //EPUB不做
        }
    };

    private ReaderToolViewV5.ReaderToolViewDataProcessListener mReaderToolDataListener = new ReaderToolViewV5.ReaderToolViewDataProcessListener() {
        @Override
        public boolean isRecommendBook() {
            return mIsArticle;
        }

        @Override
        public boolean isImportBook() {
            return mIsImportBook;
        }

        @Override
        public boolean isBuyBook() {
            // Only an order type of 0 counts as bought. A missing book info counts as not bought.
            return (mBookInfo != null) && (0 == mBookInfo.getOrderType());
        }

        @Override
        public boolean isBookChapterShelf() {
            return false;
        }
    };

    private FacebookCallback<Sharer.Result> mFBShareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            // The share log is written only when the book has a non-empty id.
            if (mBookInfo != null && mBookInfo.getBook_id() != null && mBookInfo.getBook_id().length() != 0) {
                BookLogManager.getInstance().saveFBSharePostedLog(mBookInfo.getBook_id());
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
        }
    };

    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            Long ticket = (Long) intent.getExtras().getLong("ticket");

            // Only the broadcast carrying the ticket of this activity's own order request is
            // handled. Other order results are ignored.
            if (orderTicket == ticket) {
                switch (event) {
                    case SUCCEED:
                        String strSuccess = getMsg(1);
                        showToastMsg(strSuccess);
                        break;
                    case ERROR:

                        // A message of "1" gives a short toast instead of the dialog. The break
                        // leaves the switch, so the dialog below is skipped.
                        if ("1".equals(intent.getExtras().getString("message"))) {
                            showToastMsg(getMsg(9));
                            break;
                        }

                        String strFail = getMsg(2);

                        CustomAlertDialogBuilder.CustomAlertDialogListener orderErrordialogListener = new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                            @Override
                            public void onRightBtnOnClick() {
                            }

                            @Override
                            public void onLeftBtnOnClick() {

                            }
                        };

                        final String strRight = getString(R.string.reader_button_ok);
                        final Dialog popup = new CustomAlertDialogBuilder(
                                NewEpubReaderActivity.this, R.style.ShelfBookInfoDialog, strFail, strRight, orderErrordialogListener);
                        // Not cancelable, so the back key or an outside touch does not close it.
                        // Both button callbacks do nothing beyond the dialog's own handling.
                        popup.setCancelable(false);
                        popup.show();

                        break;
                    default:
                        break;
                }
            }
        }
    };

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras()
                    .getSerializable("event");
            Long ticket = (Long) intent.getExtras().getLong("ticket");

            // As with orders, only the result for this activity's delete ticket shows a message.
            if (deleteTicket == ticket) {
                switch (event) {
                    case SUCCEED:
                        String strSuccess = getMsg(3);
                        showToastMsg(strSuccess);
                        break;
                    case ERROR:
                        String strFail = getMsg(4);
                        showToastMsg(strFail);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private String mWorkingDirectory;

    private int mBookLogShelfType;
    private String mBookCoverUrl;

    boolean isSettingNow = false;
    private boolean mIsPlayTTS;

    private boolean mIsCanPlayTTS;


    private boolean isShowAlert = false;

    private int mPageType = 0;

    private QuickAction pageQuickAction;

    private EpubZoomInView zoomInView;

    private String mTTSStartWord = "";

    /**
     * TTS starts neither playing nor allowed to play.
     */
    public NewEpubReaderActivity() {

        mIsPlayTTS = false;
        mIsCanPlayTTS = false;
    }

    protected View.OnClickListener mBookMarkImgBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleBookMark();

            BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK, BookLogManager.MyDocSubType.BOOKMARK_MARK, true);
        }
    };

    /**
     * -1 in each of these fields means "none". The assign fields are one-shot values consumed by
     * getReadingPercent and onRestoryHighLightDone.
     */
    private int mAssignPosition = -1;
    private double mAssignPercent = -1;
    private long mAssignDrawlineId = -1;
    private int mCurrentPosition = -1;
    private int mLastSelctedPosition = -1;

    protected SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        ReaderSeekBarActionView view;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            int pageNum = 0;

            // In vertical mode, or a book-life book with "rtl" direction, the seek bar runs
            // backwards, so its progress is flipped. For example, progress 30 reads as 70%. This
            // flip must match the one in onStartTrackingTouch and onStopTrackingTouch, and the
            // reversed flag passed to getRealPosition.
            if ((!mIsBookLife && isVerticalMode())
                    || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                pageNum = 100 - seekBar.getProgress();
            } else {
                pageNum = seekBar.getProgress();
            }

            int position = getPositionByProgress(pageNum);

            NewEPubChapterData chapterData = getChapterDataFromPosition(position);

            // view is created in onStartTrackingTouch, so progress changes before the first touch
            // update nothing.
            if (view != null && chapterData != null) {
                view.setChapter(chapterData.getChapterTitle());
                view.setPage(pageNum + "%");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            int pageNum = 0;

            if ((!mIsBookLife && isVerticalMode())
                    || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                pageNum = 100 - seekBar.getProgress();
            } else {
                pageNum = seekBar.getProgress();
            }

            // A new popup and content view are built on every touch start. onStopTrackingTouch
            // dismisses the popup.
            pageQuickAction = new QuickAction(NewEpubReaderActivity.this,
                    1, R.layout.reader_chapter_popup,
                    false, mIsBookLife);

            view = new ReaderSeekBarActionView(NewEpubReaderActivity.this);

            /* 取得章節名稱的地方 */
            int position = getPositionByProgress(pageNum);
            NewEPubChapterData chapterData = getChapterDataFromPosition(position);

            if (view != null && chapterData != null) {
                view.setChapter(chapterData.getChapterTitle());
            }

            view.setPage(pageNum + "%");

            int width = 0;
            int height = 0;

            // The popup is sized from the seek bar width. On a pad it is 50% by 30% of that width,
            // elsewhere 80% by 50%. For example, a 1000 px bar on a phone gives an 800 x 500
            // popup.
            if (SystemManager.getInstance().isPad()) {
                width = (int) (seekBar.getWidth() * 0.5f);
                height = (int) (seekBar.getWidth() * 0.3f);
            } else {
                width = (int) (seekBar.getWidth() * 0.8f);
                height = (int) (seekBar.getWidth() * 0.5f);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            pageQuickAction.addView(view, params);

            pageQuickAction.show(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            int pageNum = 0;

            if ((!mIsBookLife && isVerticalMode())
                    || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                pageNum = 100 - seekBar.getProgress();
            } else {
                pageNum = seekBar.getProgress();
            }

            // The display position is converted back to a real chapter index using the same
            // reversed flag as the progress flip above. Otherwise the chapter chosen would be
            // mirrored.
            int pageIndex = getRealPosition(
                    getPositionByProgress(pageNum),
                    (!mIsBookLife && isVerticalMode())
                            || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));

            double percent = getPercentInChapterByBookPercent(pageIndex, pageNum / 100f);

            // Within the same chapter only the render view page moves. For another chapter, the
            // target percent is stored first, because getReadingPercent consumes it once when the
            // new chapter asks for its start percent. Calling changeChapter before the assignment
            // would open the chapter at its default percent.
            if (mCurrentPosition == pageIndex) {
                changeRenderViewPage(pageIndex, percent);
            } else {
                assignPositionAndPercent(pageIndex, percent);
                changeChapter(pageIndex, percent);
            }

            closeHeaderBar();

            if (pageQuickAction != null) {
                pageQuickAction.dismiss();
            }
        }
    };

    private EpubZoomInView.EpubZoomInListener zoomInListener = new EpubZoomInView.EpubZoomInListener() {

        @Override
        public void onFinish() {
            zoomInView.setVisibility(View.GONE);
            checkBookMark();
            checkDrawlineTag(mCurrentPosition);
        }
    };

    private boolean mIsTTSWaitingPhone = false;

    private boolean mIsOnPause = false;

    private boolean mIsOnPause2 = false;

    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // Each action flips both the player and the notification. Play resumes and then
                // offers pause, and pause does the reverse.
                if (action.equalsIgnoreCase("action_play")) {
                    rePlayAudio();
                    buildAudioNotification("action_pause");
                } else if (action.equalsIgnoreCase("action_pause")) {
                    pauseAudio();
                    buildAudioNotification("action_play");
                }
            }
        }

    };

    private int mPreviousRealPage = 0;
    private int mRealPage = 0;

    private EPubPreviewAdapter.EPubPreviewListener mPreviewListener = new EPubPreviewAdapter.EPubPreviewListener() {
        @Override
        public BookSetting getBookSettingData() {
            return mBookSettingData;
        }

        @Override
        public NewEPubChapterData getChapterData(int position) {
            // Positions at or past the end return null. The bounds check uses the display
            // position, which has the same range as the real one.
            if (position >= mChapterList.size()) {
                return null;
            }

            int realPosition = getRealPosition(
                    position,
                    (!mIsBookLife && isVerticalMode())
                            || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));

            return mChapterList.get(realPosition);
        }
    };

    private EPubPreviewLastPageFragmentV5.EPubPreviewLastPageListenerV5 mPreviewLastPageListener = new EPubPreviewLastPageFragmentV5.EPubPreviewLastPageListenerV5() {
        @Override
        public void onClickUnRentButton(View view) {
            if (SystemManager.checkNetWorkState(NewEpubReaderActivity.this)) {
                String utmParams = "&utm_source=HamiBook&utm_medium=pageEnd&utm_campaign=Monthly&utm_content=" + mBookId;
                SystemManager.getInstance().addToMonthPkgURI(NewEpubReaderActivity.this, "PKG_10001", utmParams);
                finish();
            }
        }

        @Override
        public void onClickUnLoginButton(View view) {
            Intent intent = new Intent();
            intent.setClass(NewEpubReaderActivity.this, WebLoginActivity.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onClickReadBookFinishButton(View view) {
            finish();
        }

        @Override
        public void onClickReadArticleFinishButton(View view, ArticleReadFinishViewV5.ArticleReadFinishStatusV5 status) {
            if (ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD == status) {
                // The download starts only if the book file is not already present. The toast and
                // finish happen either way.
                if (!DownloadLogic.getInstance().isBookDownloadedExist(mBookId)) {
                    DownloadLogic.getInstance().startDownloadByRecommendArticle(getUserId_2(), mBookId, mBookLogShelfType);
                }
                showToastMsg(getMsg(5));
                finish();
            } else {
                String chapterId = getChapterIdFromPosition(mCurrentPosition);
                // Chapter "1" is used when the current position has no chapter id.
                String chapter = chapterId == null ? "1" : chapterId;

                // The launching intent is reused with its extras overridden, so this activity
                // reopens at the current chapter of the same book.
                Intent intent = getIntent();
                intent.putExtra("bookid", mBookId);
                intent.putExtra("BookLogShelfType", 6);
                intent.putExtra("workingDir", mWorkingDirectory);
                intent.putExtra("chapter", chapter);
                intent.putExtra("isCatalog", false);
                intent.putExtra("isClassical", false);
                intent.putExtra("isRecommenBook", false);
                intent.putExtra("isCollected", false);
                finish();
                startActivity(intent);
            }
        }

        @Override
        public int getPageType() {
            // Page types: 0 is a normal book, 1 is an article, and a recommended or EDM book is 3
            // when logged in and 2 when not.
            if (!mIsRecommendBook && !mIsEDMBook) {
                if (mIsArticle) {
                    mPageType = 1;
                } else {
                    mPageType = 0;
                }
            } else if (PersonalLogic.getInstance().isLogin()) {
                mPageType = 3;
            } else {
                mPageType = 2;
            }
            return mPageType;
        }

        @Override
        public ArticleReadFinishViewV5.ArticleReadFinishStatusV5 getArticleReadFinishStatus() {
            // Book info is refreshed first, so a download finished while reading turns the button
            // into READ.
            updateBookInfoData();
            return mBookInfo.getIsDownloaded()
                    ? ArticleReadFinishViewV5.ArticleReadFinishStatusV5.READ
                    : ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD;
        }
    };

    /**
     * The getters read the listener fields at call time. So they return the page, data and
     * selection listeners even though those fields are initialised after this one.
     */
    private NewEpubReaderActivity.NewEPubReaderListener mListener = new NewEpubReaderActivity.NewEPubReaderListener() {
        @Override
        public NewEPubRenderView.NewEPubRenderPageEventListener getPageEventListener() {
            return mPageEventListener;
        }

        @Override
        public NewEPubRenderView.NewEPubRenderDataProcessListener getDataProcessListener() {
            return mDataProcessListener;
        }

        @Override
        public NewEPubRenderView.NewEPubSelectionListener getSelectionListener() {
            return mSelectionListener;
        }
    };

    /**
     * pageEvent
     */
    private NewEPubRenderView.NewEPubRenderPageEventListener mPageEventListener = new NewEPubRenderView.NewEPubRenderPageEventListener() {
        @Override
        public void onPageInitFinished(int position) {
            restoreHightLight(position);
        }

        @Override
        public void onPageFinished(int position){
            closeLoadingView();
            closeRenderLoadingView(position);

            // The jump event is posted only when the static jumpTAG holds a non-empty second
            // value. jumpTAG is shared across instances.
            if (jumpTAG != null &&
                    jumpTAG.second != null &&
                    jumpTAG.second.length() > 0) {
                BusProvider.getInstance().post(new NotifyEPubReaderJumpTagEvent());
            }
        }

        @Override
        public void onPageChange(int position, int currentPage,
                                 int chapterPageCount, double chapterPercent, double bookPercent) {

            // Only page changes of the current position update tips, progress, bookmarks and read
            // state. Neighbouring pages rendering in the background are ignored.
            if (position == mCurrentPosition) {

                // Tips are chosen once per activity instance. Every later page change only closes
                // the turn-page tip.
                if (!isShowAlert){
                    isShowAlert = true;

                    boolean isVipShelf = getIsVipShelf();
                    OperationTipsFragment.TipsType tipsType = getTipsType(isVipShelf);

                    if (mIsArticle && !isVipShelf) {
                        showTurnPageTipsView();
                    } else {
                        if (!PersonalLogic.getInstance().isOperationTipsIsShowOver(tipsType)) {
                            showOperationTips(tipsType);
                        } else {
                            showBookInfoEditTips();
                            showTurnPageTipsView();
                        }
                    }
                } else {
                    closeTurnPageTipsView();
                }

                mChapterPageHit++;

                int originalRealPosition = getRealPosition(
                        position,
                        (!mIsBookLife && isVerticalMode())
                                || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));

                String chapterTitle = "";
                NewEPubChapterData chapterData = getChapterDataFromPosition(originalRealPosition);
                if (chapterData != null) {
                    String chapterId = chapterData.getChapterId();
                    chapterTitle = chapterData.getChapterTitle();
                    boolean chapterShowInCatalog = chapterData.isShowInCatalog();


                    if (chapterTitle.equals("封面") || chapterTitle.equals("書封")) {
                        closeChapterInfoTextView();
                    } else if (chapterTitle.equals("版權頁")) {
                        closeChapterInfoTextView(0);
                    } else {
                        if (chapterShowInCatalog && (!chapterTitle.contains("內文頁"))) {
                            showChapterInfoTextView();
                        } else {
                            closeChapterInfoTextView(0);
                        }
                    }

                    // Read state and accumulation are updated only when chapter data exists. The
                    // info text and seek bar are always updated, with an empty title as the
                    // fallback.
                    updateReadState(chapterId, chapterPercent);
                    updateBookAccumulationRate(bookPercent);
                }

                setChapterInfoTextView(chapterTitle, currentPage, chapterPageCount);
                setSeekBarProgress(bookPercent);

                checkBookMark();
                showBookMark();
                checkDrawlineTag(position);

                // isSettingNow is a one-shot flag. When it is set, the settings panel is reopened
                // instead of closing the header bar, and the flag is cleared.
                if (isSettingNow) {
                    isSettingNow = false;
                    if (mToolView != null)
                        mToolView.showSetting();
                } else {
                    closeHeaderBar();
                }
            }
        }

        @Override
        public void onScrollLeftEnd(int position) {

            if (mBookSettingData == null) {
                return;
            }
            if (position == 0) {

                // This condition reduces to two cases: not book-life and not vertical, or
                // book-life with "ltr" direction. So the first-page tip shows at position 0 only
                // when the list runs left to right. Reversed layouts get their first-page tip from
                // onScrollRightEnd instead.
                if ((mIsBookLife || !isVerticalMode())
                        && (!mIsBookLife || !mDirection.equalsIgnoreCase("rtl"))
                        && ((!mIsBookLife && !isVerticalMode())
                        || (mIsBookLife && mDirection.equalsIgnoreCase("ltr")))) {
                    showIsFirstPageTips();
                }
            }
        }

        @Override
        public void onScrollRightEnd(int position) {

            if (mBookSettingData == null) {
                return;
            }

            // Only the last position can hit the right end. In reversed layouts that end is the
            // first page of the book.
            if (position < mChapterList.size() - 1) {
                return;
            }

            if ((!mIsBookLife && isVerticalMode())
                    || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                showIsFirstPageTips();
            } else if ((mIsBookLife || isVerticalMode()) && mIsBookLife) {
                mDirection.equalsIgnoreCase("ltr");
            }
        }

        @Override
        public void onSwipe(int position, NewEPubGestureFilter.GestureType gestureType) {
            if (isShowHeaderMenu()) {
                closeHeaderBar();
            }

            closeTurnPageTipsView();
        }

        @Override
        public void onClickBody() {
            toggleHeaderMenu();
            closeTurnPageTipsView();
        }

        @Override
        public void onClickLink(int position, String url, String title) {
            openLink(url, title);
        }

        @Override
        public void onClickImg(int position, String url) {
            showImgViewer(url);
        }

        @Override
        public void onCloseTools() {

            if (isShowHeaderMenu()) {
                closeHeaderBar();
            }

            closeTurnPageTipsView();
        }

        @Override
        public void onShowToastMsg(int res) {
            showToastMsg(getMsg(res));
        }

        @Override
        public void onShowDialogMsg(int res) {
            showDialogMsg(res);

        }

        @Override
        public void onShowLBSDialogMsg() {
            showToast(getResources().getString(R.string.experience_toast_no_favorite));
        }

        @Override
        public void onPlayAudio(int position, String audioUrl, String audioTitle) {
            playAudio(audioUrl, audioTitle);
            buildAudioNotification("action_pause");
        }

        @Override
        public void onPlayVideo(int position, String videoUrl, String videoTitle) {
            playVideo(videoUrl, videoTitle);
        }

        @Override
        public void onClickTTSMenu(int position) {
            closeTurnPageTipsView();
        }

        @Override
        public void onClickTTSPlay(int position, String playWord) {
            mTTSStartWord = playWord;
            toggleTTS();
        }

        @Override
        public void onClickTTSStop(int position) {
            ttsStop();
        }

        @Override
        public boolean isForward() {
            // A real page at or past the previous one counts as forward, so staying on the same
            // page also reads as forward.
            return mRealPage >= mPreviousRealPage;
        }

        @Override
        public void onClickTtsSpeed(float speed) {
            // The speech rate is applied only once TTS is ready. Earlier speed changes are
            // dropped.
            if (isTTSReady())
                mTTS.setSpeechRate(speed);
        }

    };

    /**
     * dataProcess
     */
    private NewEPubRenderView.NewEPubRenderDataProcessListener mDataProcessListener = new NewEPubRenderView.NewEPubRenderDataProcessListener() {
        @Override
        public double getReadingPercent(int position) {

            double percent = 0;

            if (mCurrentPosition == position) {
                // A pending seek assignment wins only for the exact position it was made for. It
                // is cleared on first use, so later reloads fall back to the position difference.
                // -1 in either field means nothing is pending.
                if (mAssignPosition != -1 && mAssignPercent != -1 && position == mAssignPosition) {
                    percent = mAssignPercent;
                    assignPositionAndPercent(-1, -1);
                } else {
                    // Without an assignment, the start percent comes from how far and in which
                    // direction the reader moved. For the current page that is the last selected
                    // position minus the current one. For a neighbour it is the current position
                    // minus that neighbour.
                    int differenceOfPosition = mLastSelctedPosition - mCurrentPosition;

                    percent = getPercentFromDifferencePosition(differenceOfPosition);
                }
            } else {
                int differenceOfPosition = mCurrentPosition - position;

                percent = getPercentFromDifferencePosition(differenceOfPosition);
            }

            return percent;
        }

        @Override
        public int getChapterCount(boolean isOriginal) {

            if (isOriginal) {
                return getOriginalChapterCount();
            } else {
                return NewEpubReaderActivity.this.getChapterCount();
            }
        }

        @Override
        public int getChapterIndex(int position, boolean isOriginal) {

            int pageIndex = 0;

            if (isOriginal) {
                // Maps the displayed position to a real index, then looks its chapter id up in the
                // original chapter list. If the position is out of range, the original list is
                // empty, or no id matches, the result is 0.
                if (position < mChapterList.size() && mOriginalChapterList.size() > 0) {
                    int realPosition = getRealPosition(
                            position,
                            (!mIsBookLife && isVerticalMode())
                                    || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
                    String chapterId = getChapterIdFromPosition(realPosition);
                    if (chapterId != null) {
                        for (int i = 0; i < mOriginalChapterList.size(); i++) {
                            if (mOriginalChapterList.get(i) != null
                                    && mOriginalChapterList.get(i).getId()
                                    .equals(chapterId)) {
                                pageIndex = i;
                                break;
                            }
                        }
                    }

                }
            } else {
                pageIndex = getRealPosition(
                        position,
                        (!mIsBookLife && isVerticalMode())
                                || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
            }

            return pageIndex;
        }

        @Override
        public boolean checkIsChapterDownloaded(int position) {

            boolean isDownloaded = false;
            int realPosition = getRealPosition(position,
                    (!mIsBookLife && isVerticalMode())
                            || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
            String chapterId = getChapterIdFromPosition(realPosition);
            if (chapterId != null) {
                // Chapter ids must be numeric strings. Integer.valueOf throws
                // NumberFormatException for any other id.
                isDownloaded = isChapterDownloaded(Integer.valueOf(chapterId));
            }

            return isDownloaded;
        }

        @Override
        public String getBookCoverUrl() {
            return mBookCoverUrl;
        }

        @Override
        public boolean isShowTools() {
            return isShowHeaderMenu();
        }

        @Override
        public boolean isTTSPlaying() {
            return ttsIsPlaying();
        }

        @Override
        public boolean isCanPlayTTS() {
            return mIsCanPlayTTS;
        }
    };

    /**
     * selectionEvent
     */
    private NewEPubRenderView.NewEPubSelectionListener mSelectionListener = new NewEPubRenderView.NewEPubSelectionListener() {
        @Override
        public void onSetSelectionHighLight(int position, SelectionObj selectionObj) {
            BookDrawLine bookDrawLine = parseSelectionObjToDrawLine(selectionObj);
            updateDrawLine(bookDrawLine);
        }

        @Override
        public void onSetSelectionNote(final int position, final SelectionObj selectionObj) {
            // The drawline is saved before the note editor opens, because the editor needs the id
            // that updateDrawLine returns.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BookDrawLine bookDrawLine = parseSelectionObjToDrawLine(selectionObj);
                    long id = updateDrawLine(bookDrawLine);
                    selectionObj.setId(id);
                    showEditNoteView(position, selectionObj, true);
                }
            });
        }

        @Override
        public void onRemoveSelectionHighLight(int position, SelectionObj selectionObj) {
            BookDrawLine bookDrawLine = parseSelectionObjToDrawLine(selectionObj);
            deleteDrawLine(bookDrawLine);
        }

        @Override
        public void SearchKeyword(String searchWord) {

            // Searches need a non-empty word and a network connection. Otherwise nothing is logged
            // or opened.
            if (searchWord != null && !searchWord.equals("") &&
                    SystemManager.checkNetWorkState(NewEpubReaderActivity.this)) {
                try {
                    saveSearchLogChapter(
                            "1",
                            searchWord,
                            "0");

                    OfficialWebsiteFragment fragment = OfficialWebsiteFragment
                            .newInstance(
                                    "Google搜尋",
                                    "https://www.google.com/search?ie=UTF-8&source=android-browser&q="
                                            + URLEncoder.encode(searchWord, "UTF-8"),
                                    "", false);
                    addFragment(fragment,
                            R.anim.right_in,
                            R.anim.fragment_out,
                            R.anim.fragment_out,
                            R.anim.right_out);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void TranslationKeyword(String translationWord) {

            // Translation checks only the network, not whether the word is empty.
            if (SystemManager.getInstance().checkNetWorkState(NewEpubReaderActivity.this)) {
                try {
                    saveSearchLogChapter(
                            "0",
                            translationWord,
                            "0");

                    OfficialWebsiteFragment fragment = OfficialWebsiteFragment
                            .newInstance("Google翻譯",
                                    "https://translate.google.com.tw/#auto/en/"
                                            + URLEncoder.encode(translationWord,
                                            "UTF-8"), "", false);


                    addFragment(fragment,
                            R.anim.right_in,
                            R.anim.fragment_out,
                            R.anim.fragment_out,
                            R.anim.right_out);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onRestoryHighLightDone(int position) {
            // The work is posted to mHandler so the page move and tag check run on the handler's
            // thread rather than inside the render view callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (position == mCurrentPosition) {

                        // A pending drawline jump is applied once, then cleared, so later restores
                        // on the same chapter do not move the page again. Results for positions
                        // other than the current one are ignored.
                        if (mAssignDrawlineId != -1) {

                            double percent = getPercentInChapterByDrawlineId(position, mAssignDrawlineId);
                            changeRenderViewPage(position, percent);
                            mAssignDrawlineId = -1;
                        }

                        checkDrawlineTag(position);
                    }

                }
            });
        }

        @Override
        public void CopyKeyword(String copyWord) {

            // Empty or null text is neither logged nor copied. Copied text replaces the primary
            // clip.
            if (copyWord != null && !copyWord.equals("")) {
                saveSearchLogChapter(
                        "2",
                        copyWord, "2");
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text label", copyWord);
                clipboard.setPrimaryClip(clip);
            }
        }
    };
}
