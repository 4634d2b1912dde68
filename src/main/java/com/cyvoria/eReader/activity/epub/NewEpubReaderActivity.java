/*
 * Runs the reflowable EPUB reader. It parses the unpacked book, builds a chapter list with an
 * extra null entry for the end page, and shows one chapter per page of a ViewPager. The pager
 * order is reversed for vertical normal books and RTL BookLife books. Chapters arrive through
 * streaming downloads: the download listener starts the reader once and later reloads whichever
 * chapter arrived. Page fragments report back through the page-event, data and selection
 * listeners, which keep mCurrentPosition, the pending jump target and the reading state in step.
 * Most view work is posted to mHandler, and getRealPosition converts between pager positions and
 * chapter indexes.
 */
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
import android.Manifest;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewPageFragment;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import java.util.List;
import android.view.MotionEvent;
import androidx.viewpager.widget.ViewPager;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.parser.NewEPubParser;
import com.cyvoria.eReader.view.LargeImageScrollView;
import java.util.Formatter;
import android.os.Message;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.parser.data.EPubInfo;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.ActionEvent.ReaderToolViewShowEvent;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.squareup.otto.Subscribe;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.MailTo;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import com.cyvoria.eReader.fragment.reader.CpReaderQuickMenuFragment;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;
import android.database.Cursor;
import android.graphics.Bitmap;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.fragment.personal.MyDocumentDrawlineFragment;
import com.cyvoria.eReader.fragment.personal.MyDocumentNoteFragment;
import com.cyvoria.eReader.view.MyDocumentDrawlineDialog;
import java.io.FileOutputStream;
import java.io.IOException;
import android.content.ActivityNotFoundException;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.KeyEvent;
import androidx.core.content.FileProvider;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.view.ReaderAlertView;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLDecoder;
import android.app.Activity;
import android.os.AsyncTask;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.communication.RequestType;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class NewEpubReaderActivity extends BaseReaderActivity implements OnFragmentAction {
	/**
	 * Jump target for a BookLife book opened from a full catalogue label. first is the item's
	 * content_src and second its fragment tag with '#' removed. The field is static, so it
	 * outlives this instance. onPageFinished posts a NotifyEPubReaderJumpTagEvent whenever second
	 * is non-empty.
	 */
	public static Pair<String, String> jumpTAG = null;

	/** Intent 參數 **/
	private String mBookId;		// 書籍 ISBN

    // 作品是否為 EDM
    private boolean mIsEDMBook = false;
    // 作品是否為 匯入
    //電子書模式的旗標 否即是文章
    private boolean mIsImportBook = false;
    // 作品是否為 推薦
    private boolean mIsRecommendBook = false;
    // 古籍
    //是否格式為 article
    private boolean mIsArticle = false;
    // 作品是不是 生活書
    //是否格式為 CP book
    private boolean mIsBookLife = false;
    // 作品的方向, 當作品是生活書的時候, 根據這個值決定作品的閱讀方向.
    /**
     * Compared ignoring case against "rtl" to pick reversed page order for BookLife books.
     */
    //電子書的 RTL 或 LTR 的旗標
    private String mDirection = "ltr";

    /**
     * Counts page changes reported for the current pager position. crateReadChapterLog resets it
     * to 0, and endLogChapter writes it as the page-hit value of the chapter log.
     */
    private int mChapterPageHit;

    /**
     * Maps a format key to the book id that holds that format. The key is 6 for multimedia, 5 for
     * format 5 and 0 for any other format. initMultipleFormatData builds it only when the same
     * ISBN has more than one book; otherwise it stays null.
     */
    protected HashMap<Integer, String> mMultipleBookFromat;
    /**
     * Maps each book id found by initMultipleFormatData to its BookInfo. It stays null when the
     * book has a single format.
     */
    protected HashMap<String, BookInfo> mMultipleBookInfo;

    /**
     * Created by initHandler during onCreate, so it runs on the UI thread. Nearly all view changes
     * are posted here, which lets listeners called from other threads still touch views.
     */
    private Handler mHandler;

    //書籍資訊
    protected BookInfo mBookInfo;

    //顯示浮動視窗(功能表)
    protected ReaderToolViewV5 mToolView;

    /**
     * Readable chapters in reading order, followed by a trailing null that stands for the end
     * page. The pager has one page per entry, so this size drives positions, isLastPage and
     * getRealPosition.
     */
    protected ArrayList<NewEPubChapterData> mChapterList;      //全部內容
    /**
     * Chapter items from the parser before filtering. Used to map a pager position back to its
     * index in the full table of contents.
     */
    protected ArrayList<ChapterItem> mOriginalChapterList; //原始章節

    private BookSetting mBookSettingData;
    // 是否Reader初始化完成
    protected boolean mIsReaderInitFinished = false; // 標示 Reader 初始化完成

    private TTSPlayer mTTS;                                     //文字轉語音

    /**
     * Request tickets compared with the ticket carried by order and delete-order broadcasts. A
     * receiver ignores any broadcast whose ticket differs.
     */
    private long deleteTicket;

    private long orderTicket;

    protected final int PREVENT_DUPLICATE_CLICK_TIME = 1500;

    /**
     * Bundles the three render-view listeners so the preview adapter can hand them to every page
     * fragment it creates.
     */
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
        // Switches to another format of the same book. The tool index becomes a format key, the
        // key becomes a book id, and the id becomes its BookInfo. If that copy is downloaded, this
        // reader finishes and the chosen id is stored for the next opening.
        @Override
        public void onClickFormatTool(int formatIndex, String bookId) {

            String formatBookId;

            // Tool index 0 looks up key 5, index 1 looks up key 0 and index 2 looks up key 6. A
            // missing key becomes an empty id, and then nothing happens below.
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
            // The format maps exist only when refreshFormatTool has enabled the format tool, so
            // this lookup runs only for multi-format books.
            if(formatBookId != null && !"".equals(formatBookId)) {
                BookInfo downloadBookData = mMultipleBookInfo.get(formatBookId);

                if (downloadBookData.getIsDownloaded()) {
                    finish();
                    UserPreferencesManager.getInstance().setReaderToOpenBook(formatBookId);

                } else {
                    // A state of -2 gets a dialog that offers the download and shows its size; a
                    // null size is sent as "0". Any other state gets the button-less notice, which
                    // closes itself after 3 seconds.
                    if (downloadBookData.getDownloadState() == -2) {
                        showDownloadBookDialog(formatBookId, bookId, downloadBookData.getFileSize() != null ? downloadBookData.getFileSize() : "0");
                    } else {
                        showDownloadBookDialog(null, null, null);
                    }
                }

            }
        }

        // Marks the reader closed at once, then waits 300 ms before stopping audio and finishing.
        @Override
        public void onClickBackBtn() {
            setReaderOpenedType("-1");

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    stopAudio();

                    cancelAudioNotification();

                    finish();
                }
            }, 300);
        }

        // Moves the font level one step within 0..maxFontLevel-1. BookLife and normal books keep
        // separate levels. Pages are reloaded through resetSettingData only when the level
        // actually changed.
        @Override
        public void onClickChangeTextSize(boolean isTextSizeUp) {
            BookSetting bs = getBookSettingData();

            // Despite the getter's name, this value is the number of font levels for the book
            // type.
            int maxFontLevel = BookLogic.getInstance().getFontSizeList(mIsBookLife);

            int nowLevel = mIsBookLife ? bs.getBlFontLevel() : bs.getFontLevel();

            if (isTextSizeUp) {
                // Example with 5 levels: level 3 can still go up to 4, while level 4 stays put and
                // nothing reloads.
                if (nowLevel < (maxFontLevel - 1)) {
                    if (mIsBookLife) {
                        bs.setBlFontLevel(nowLevel + 1);
                    } else {
                        bs.setFontLevel(nowLevel + 1);
                    }
                    // The toast counts from 1, so going from level 2 to 3 shows 4/5. The down
                    // branch shows nowLevel, which equals the new level plus one.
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
                    Toast.makeText(NewEpubReaderActivity.this,
                            "調整字級為：" + (nowLevel) + "/" + maxFontLevel, Toast.LENGTH_LONG).show();
                    resetSettingData(bs);
                }
            }
        }

        // Writes the background and text colours for the chosen mode, then reloads the pages.
        // setLoadingViewBG maps the same three backgrounds to loading-screen styles.
        @Override
        public void onClickDayNightMode( ReaderToolViewV5.ReaderColorMode colorMode) {
            BookSetting bs = getBookSettingData();

            // default is listed first but still catches only modes other than NIGHT and PAPER.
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

            // BookLife books ignore the vertical toggle.
            if (mIsBookLife) {
                return;
            }

            BookSetting bs = getBookSettingData();

            if (mIsBookLife) {
                bs.setBLVertical(!bs.isBLVertical());
            } else {
                bs.setVertical(!bs.isVertical());
            }

            // resetSettingData compares the toggled setting with mBookSettingData to find the
            // mirrored pager position of the last read chapter.
            resetSettingData(bs);
        }

        // Uses the same path as the floating bookmark button, but without that button's log entry.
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

        // Opens the quick menu 100 ms later, with the book-info page closed. BookLife books get
        // the CP variant.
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

        // Besides answering, checkBookMark also refreshes the bookmark icon.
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

    /**
     * Answers the tool view's questions about this book. isBuyBook is true for order type 0; the
     * other answers read flags taken from the intent.
     */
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
            return (mBookInfo != null) && (0 == mBookInfo.getOrderType());
        }

        @Override
        public boolean isBookChapterShelf() {
            return false;
        }
    };

    /**
     * Records a share log only when the share succeeds and a non-empty book id is known. Cancel
     * and error are ignored.
     */
    private FacebookCallback<Sharer.Result> mFBShareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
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

    /**
     * Reports the result of an order request sent with orderTicket. Success shows a toast. An
     * error whose message is "1" shows the no-series toast; any other error opens a modal dialog.
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.OrderBookNotification event = (RequestEvent.OrderBookNotification) intent.getExtras().getSerializable("event");
            Long ticket = (Long) intent.getExtras().getLong("ticket");

            if (orderTicket == ticket) {
                switch (event) {
                    case SUCCEED:
                        String strSuccess = getMsg(1);
                        showToastMsg(strSuccess);
                        break;
                    case ERROR:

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

                        // The dialog cannot be cancelled, so its OK button, whose listener does
                        // nothing, is the only way to close it.
                        final String strRight = getString(R.string.reader_button_ok);
                        final Dialog popup = new CustomAlertDialogBuilder(
                                NewEpubReaderActivity.this, R.style.ShelfBookInfoDialog, strFail, strRight, orderErrordialogListener);
                        popup.setCancelable(false);
                        popup.show();

                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Reports the result of a delete-order request sent with deleteTicket as a toast. Broadcasts
     * with other tickets are ignored.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            RequestEvent.DeleteOrderBookNotification event = (RequestEvent.DeleteOrderBookNotification) intent.getExtras()
                    .getSerializable("event");
            Long ticket = (Long) intent.getExtras().getLong("ticket");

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

    /**
     * Directory that holds the unpacked book. Collected works use their collection path; all
     * others use the extract directory. Both parsers read from here.
     */
    private String mWorkingDirectory;

    // 作品來自哪個 Shelf
    //書櫃類型
    private int mBookLogShelfType;
    /**
     * Cover path taken from the parsed EPUB info and handed to page fragments through
     * getBookCoverUrl.
     */
    private String mBookCoverUrl;

    /**
     * Set by resetSettingData. The next onPageChange for the current page clears it and reopens
     * the settings panel instead of closing the tool bar.
     */
    boolean isSettingNow = false;
    private boolean mIsPlayTTS;

    // 是否可以使用 TTS 功能
    private boolean mIsCanPlayTTS = false;


    /**
     * One-shot flag: the first onPageChange shows the start tips, and later ones only close the
     * turn-page tips.
     */
    private boolean isShowAlert = false;

    /**
     * Holds the result of getPageType, which is recomputed on every call.
     */
    private int mPageType = 0;

    /**
     * Popup showing chapter and percent while the seek bar is dragged. It is rebuilt on each drag
     * start and dismissed on release.
     */
    private QuickAction pageQuickAction;

    /**
     * Full-screen viewer opened by tapping an image. Its finish callback hides it and refreshes
     * the bookmark icon and note tags.
     */
    private EpubZoomInView zoomInView;

    /**
     * Word at which TTS should begin, taken from the last play request and handed to the player.
     */
    private String mTTSStartWord = "";

    public NewEpubReaderActivity() {

        mIsPlayTTS = false;
        mIsCanPlayTTS = false;
    }

    /**
     * Bookmark button: toggles the mark for the current page, then writes a bookmark start log.
     */
    protected View.OnClickListener mBookMarkImgBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleBookMark();

            BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK, BookLogManager.MyDocSubType.BOOKMARK_MARK, true);
        }
    };

    /**
     * Pending jump target. When the page at this pager position asks getReadingPercent, it
     * receives mAssignPercent once, and both fields reset to -1. A value of -1 means no jump is
     * pending.
     */
    private int mAssignPosition = -1;
    private double mAssignPercent = -1;
	// 免TAB 到某個 DrawLine
    private long mAssignDrawlineId = -1;
    /**
     * This stays -1 until the pager reports its first selected page.
     */
	// 上一次有效頁碼
    // 目前頁碼
    //用來紀錄目前閱讀的位置
    private int mCurrentPosition = -1;
    /**
     * Pager position selected before the current one. getReadingPercent compares it with
     * mCurrentPosition to decide whether a chapter opens at its start or its end.
     */
    private int mLastSelctedPosition = -1;

    /**
     * The seek bar spans 0..100 percent of the book. In mirrored layouts (vertical normal books,
     * RTL BookLife books) the bar runs the other way, so each handler first turns progress into a
     * book percent.
     */
    protected SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Popup content created in onStartTrackingTouch and updated while dragging. It is null
        // before the first drag.
        ReaderSeekBarActionView view;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            int pageNum = 0;

            // Example: in a mirrored layout, progress 30 means 70 percent through the book.
            if ((!mIsBookLife && isVerticalMode())
                    || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                pageNum = 100 - seekBar.getProgress();
            } else {
                pageNum = seekBar.getProgress();
            }

            // With 11 entries (10 chapters plus the end slot), each entry covers 10 percent, so 35
            // percent gives entry 3.
            int position = getPositionByProgress(pageNum);

            NewEPubChapterData chapterData = getChapterDataFromPosition(position);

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

            // A new popup is made on every drag start and anchored to the seek bar below.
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

            // Popup size follows the bar width: half by three tenths on tablets, and eight tenths
            // by half on phones.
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

        // On release, the book percent becomes a pager position plus a percent inside that
        // chapter. The reader then either scrolls within the current chapter or jumps to another
        // one.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            int pageNum = 0;

            if ((!mIsBookLife && isVerticalMode())
                    || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                pageNum = 100 - seekBar.getProgress();
            } else {
                pageNum = seekBar.getProgress();
            }

            // getRealPosition turns the entry index into a pager position for mirrored layouts.
            int pageIndex = getRealPosition(
                    getPositionByProgress(pageNum),
                    (!mIsBookLife && isVerticalMode())
                            || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));

            // Example with 11 entries and 35 percent in a forward layout: entry 3 starts at 30
            // percent, so the chapter opens at (0.35 - 0.3) * 10 * 100 = 50 percent.
            double percent = getPercentInChapterByBookPercent(pageIndex, pageNum / 100f);

            // A jump to another chapter stores its target first, so the new page reads the percent
            // through getReadingPercent when it loads.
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

    /**
     * When the image viewer closes, the bookmark icon and note tags are rebuilt, because they were
     * computed while the viewer covered the page.
     */
    private EpubZoomInView.EpubZoomInListener zoomInListener = new EpubZoomInView.EpubZoomInListener() {

        @Override
        public void onFinish() {
            zoomInView.setVisibility(View.GONE);
            checkBookMark();
            checkDrawlineTag(mCurrentPosition);
        }
    };

    /**
     * Set when a ringing or off-hook call pauses TTS that was playing. The idle state clears it
     * and resumes speech.
     */
    private boolean mIsTTSWaitingPhone = false;

    /**
     * True between onPause and onResume.
     */
    private boolean mIsOnPause = false;

    private boolean mPausedSinceHighlightRestore = false;

    /**
     * Handles the play and pause actions from the audio notification. Play resumes paused audio
     * and pause pauses it; each then asks for a notification carrying the opposite action.
     */
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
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

    /**
     * Real chapter indexes of the previous and current selection. isForward compares them, and
     * they change only when the real index changes.
     */
    private int mPreviousRealPage = 0;
    private int mRealPage = 0;

    /**
     * Supplies page fragments with settings and chapter data. Pager positions are mirrored here,
     * so each fragment receives the chapter it actually shows. Positions past the list get null.
     */
    private EPubPreviewAdapter.EPubPreviewListener mPreviewListener = new EPubPreviewAdapter.EPubPreviewListener() {
        @Override
        public BookSetting getBookSettingData() {
            return mBookSettingData;
        }

        @Override
        public NewEPubChapterData getChapterData(int position) {
            // The end slot at the last index already returns null from the list itself.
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

    /**
     * Handles the buttons on the end page.
     */
    private EPubPreviewLastPageFragmentV5.EPubPreviewLastPageListenerV5 mPreviewLastPageListener = new EPubPreviewLastPageFragmentV5.EPubPreviewLastPageListenerV5() {
        @Override
        public void onClickUnRentButton(View view) {
            // Needs a network connection. Opens the monthly package page for this book, then
            // closes the reader.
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

        // DOWNLOAD queues a full download unless one already exists, then closes the reader.
        // Otherwise the same intent is reused with the article flags turned off, so the reader
        // reopens the downloaded book at the current chapter.
        @Override
        public void onClickReadArticleFinishButton(View view, ArticleReadFinishViewV5.ArticleReadFinishStatusV5 status) {
            if (ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD == status) {
                if (!DownloadLogic.getInstance().isBookDownloadedExist(mBookId)) {
                    DownloadLogic.getInstance().startDownloadByRecommendArticle(getCurrentUserId(), mBookId, mBookLogShelfType);
                }
                showToastMsg(getMsg(5));
                finish();
            } else {
                String chapterId = getChapterIdFromPosition(mCurrentPosition);
                // getChapterIdFromPosition falls back to the first chapter, and "1" covers an
                // empty list.
                String chapter = chapterId == null ? "1" : chapterId;

                Intent intent = getIntent();
                intent.putExtra("bookid", mBookId);
                intent.putExtra("BookLogShelfType", 6);
                intent.putExtra("workingDir", mWorkingDirectory);
                intent.putExtra("chapter", chapter);
                intent.putExtra("isCatalog", false);
                intent.putExtra("isClassical", false);
                intent.putExtra("isRecommenBook", false);
                intent.putExtra("isCollected", false);
                // finish runs before startActivity, so the new reader starts after this one has
                // begun closing.
                finish();
                startActivity(intent);
            }
        }

        // Page types: 0 normal book, 1 article, 2 recommended or EDM while logged out, 3 the same
        // while logged in.
        @Override
        public int getPageType() {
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

        // Reloads mBookInfo first, so a download that finished while reading shows READ.
        @Override
        public ArticleReadFinishViewV5.ArticleReadFinishStatusV5 getArticleReadFinishStatus() {
            updateBookInfoData();
            return mBookInfo.getIsDownloaded()
                    ? ArticleReadFinishViewV5.ArticleReadFinishStatusV5.READ
                    : ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD;
        }
    };

    /**
     * Adapter-facing bundle returning the three listener fields below. Each getter reads its field
     * at call time, and pages are created only when initReader builds the pager.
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
        // A page finished its first layout, so the highlights saved for that chapter are drawn
        // now.
        @Override
        public void onPageInitFinished(int position) {
            restoreHightLight(position);
        }

        // Removes the loading screens for the whole reader and for that page. A pending jump tag
        // triggers a bus event for the page to act on.
        @Override
        public void onPageFinished(int position){
            closeLoadingView();
            closeRenderLoadingView(position);

            if (jumpTAG != null &&
                    jumpTAG.second != null &&
                    jumpTAG.second.length() > 0) {
                BusProvider.getInstance().post(new NotifyEPubReaderJumpTagEvent());
            }
        }

        // Pages report every page turn, including neighbours that lay out in the background. Only
        // the current position updates the UI and the reading state.
        @Override
        public void onPageChange(int position, int currentPage,
                                 int chapterPageCount, double chapterPercent, double bookPercent) {

            if (position == mCurrentPosition) {

                // On the first report, articles outside the VIP shelf go straight to turn-page
                // tips. Other books show operation tips until PersonalLogic marks them seen, and
                // after that the edit and turn-page tips.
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

                // Each turn inside the current chapter adds one page hit to the chapter log.
                mChapterPageHit++;

                // Chapter data is indexed in real order, so the pager position is mirrored first.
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

                    // Both writes run on background threads. chapterPercent is the progress in
                    // this chapter, and bookPercent the progress in the whole book.
                    updateReadState(chapterId, chapterPercent);
                    updateBookAccumulationRate(bookPercent);
                }

                setChapterInfoTextView(chapterTitle, currentPage, chapterPageCount);
                setSeekBarProgress(bookPercent);

                checkBookMark();
                showBookMark();
                checkDrawlineTag(position);

                // A reload started from the settings panel keeps that panel open.
                if (isSettingNow) {
                    isSettingNow = false;
                    if (mToolView != null)
                        mToolView.showSetting();
                } else {
                    closeHeaderBar();
                }
            }
        }

        // At pager position 0, shows the first-page tip only in forward layouts: horizontal normal
        // books or LTR BookLife books.
        @Override
        public void onScrollLeftEnd(int position) {

            if (mBookSettingData == null) {
                return;
            }
            if (position == 0) {

                if ((mIsBookLife || !isVerticalMode())
                        && (!mIsBookLife || !mDirection.equalsIgnoreCase("rtl"))
                        && ((!mIsBookLife && !isVerticalMode())
                        || (mIsBookLife && mDirection.equalsIgnoreCase("ltr")))) {
                    showIsFirstPageTips();
                }
            }
        }

        // Nothing happens before the last pager index. At that index, mirrored layouts have
        // reached the first chapter and show the first-page tip.
        @Override
        public void onScrollRightEnd(int position) {

            if (mBookSettingData == null) {
                return;
            }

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

        // Any swipe closes the tool bar and the turn-page tips.
        @Override
        public void onSwipe(int position, NewEPubGestureFilter.GestureType gestureType) {
            if (isShowHeaderMenu()) {
                closeHeaderBar();
            }

            closeTurnPageTipsView();
        }

        // A tap on the text toggles the tool bar, which in turn hides or shows the note tags.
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

        // Starts or stops embedded audio; see playAudio for how the toggle works.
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

        // Stores the chosen start word before toggling, so initTTS or setStartWord can use it.
        @Override
        public void onClickTTSPlay(int position, String playWord) {
            mTTSStartWord = playWord;
            toggleTTS();
        }

        @Override
        public void onClickTTSStop(int position) {
            ttsStop();
        }

        // True when the real chapter index grew or stayed the same since the previous selection.
        @Override
        public boolean isForward() {
            return mRealPage >= mPreviousRealPage;
        }

        // Speed changes are ignored until the TTS engine is ready.
        @Override
        public void onClickTtsSpeed(float speed) {
            if (isTTSReady())
                mTTS.setSpeechRate(speed);
        }

    };

    /**
     * dataProcess
     */
    private NewEPubRenderView.NewEPubRenderDataProcessListener mDataProcessListener = new NewEPubRenderView.NewEPubRenderDataProcessListener() {
        // Tells a page which percent of its chapter to open at. A pending assignment for the
        // current position wins and is consumed. Otherwise the page opens at an edge chosen by
        // getPercentFromDifferencePosition.
        @Override
        public double getReadingPercent(int position) {

            double percent = 0;

            if (mCurrentPosition == position) {
                // The assignment is cleared right after use, so a later reload of the same page
                // falls back to the edge rule.
                if (mAssignPosition != -1 && mAssignPercent != -1 && position == mAssignPosition) {
                    percent = mAssignPercent;
                    assignPositionAndPercent(-1, -1);
                } else {
                    // Example in a forward layout: moving from position 3 to 4 gives -1, so
                    // chapter 4 opens at 0 percent. Moving back from 5 to 4 gives 1, so it opens
                    // at 100.
                    int differenceOfPosition = mLastSelctedPosition - mCurrentPosition;

                    percent = getPercentFromDifferencePosition(differenceOfPosition);
                }
            } else {
                // For neighbour pages, the one after the current page gets -1 and opens at its
                // start. The one before gets 1 and opens at its end, so a swipe lands on the
                // adjacent text.
                int differenceOfPosition = mCurrentPosition - position;

                percent = getPercentFromDifferencePosition(differenceOfPosition);
            }

            return percent;
        }

        // With isOriginal, counts the full table of contents; otherwise counts the pager's
        // entries, including the end slot.
        @Override
        public int getChapterCount(boolean isOriginal) {

            if (isOriginal) {
                return getOriginalChapterCount();
            } else {
                return NewEpubReaderActivity.this.getChapterCount();
            }
        }

        // With isOriginal, returns the index of this page's chapter in the full table of contents,
        // matched by id and defaulting to 0. Otherwise returns just the real index.
        @Override
        public int getChapterIndex(int position, boolean isOriginal) {

            int pageIndex = 0;

            if (isOriginal) {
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

        // Chapter ids are parsed as integers for the download lookup. Positions past the list fall
        // back to the first chapter's id.
        @Override
        public boolean checkIsChapterDownloaded(int position) {

            boolean isDownloaded = false;
            int realPosition = getRealPosition(position,
                    (!mIsBookLife && isVerticalMode())
                            || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
            String chapterId = getChapterIdFromPosition(realPosition);
            if (chapterId != null) {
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
        // Saves a new highlight, inserting or updating the row for its chapter.
        @Override
        public void onSetSelectionHighLight(int position, SelectionObj selectionObj) {
            BookDrawLine bookDrawLine = parseSelectionObjToDrawLine(selectionObj);
            updateDrawLine(bookDrawLine);
        }

        // Posted to the UI thread because it opens an editor. The draw line is saved first, so its
        // database id can be stored in the selection before the note editor opens.
        @Override
        public void onSetSelectionNote(final int position, final SelectionObj selectionObj) {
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

        // Deletes by chapter plus start and end offsets, not by id.
        @Override
        public void onRemoveSelectionHighLight(int position, SelectionObj selectionObj) {
            BookDrawLine bookDrawLine = parseSelectionObjToDrawLine(selectionObj);
            deleteDrawLine(bookDrawLine);
        }

        // Needs a non-empty word and a network connection. The word is logged with main item "1",
        // URL-encoded as UTF-8 and opened in an in-app web page.
        @Override
        public void SearchKeyword(String searchWord) {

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

        // Same flow as search, but logs main item "0" and opens the translation page with the
        // URL-encoded text.
        @Override
        public void TranslationKeyword(String translationWord) {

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

        // Runs after a page redraws its highlights. A pending note jump for the current page
        // becomes a page percent and is applied once; then the note tags are rebuilt.
        @Override
        public void onRestoryHighLightDone(int position) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (position == mCurrentPosition) {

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

        // Logs the copy with main and sub item "2", then puts the text on the clipboard as plain
        // text. Empty or null text is ignored.
        @Override
        public void CopyKeyword(String copyWord) {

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
	/**
	 * Chapter id from the intent. It is parsed as an integer when choosing the start chapter, and
	 * article or EDM books keep only this chapter.
	 */
	private String mChapter;	// 章節ID
	/**
	 * Start percent inside the chapter, taken from the intent. Values that are not above 0 are
	 * ignored.
	 */
	private double mPercent;	// 百分比
	/**
	 * Catalogue label from the intent. When set for a BookLife book, it chooses the start chapter
	 * by title.
	 */
	private String mChapterTitle;		// 目錄標題

    private boolean mIsDeBub = false;

    /**
     * True when the book's metadata download is complete, so the reader can start without waiting
     * for a download.
     */
    private boolean mIsMetaReady = false;

    /**
     * Overlay holding the page-turn buttons, shown only when e-paper mode is on.
     */
    private RelativeLayout mClickTurnPageModRl;
    private ImageView mPageLeftIv;
    private ImageView mPageRightIv;

    private TextView mPageTextView;
    private TextView mChapterTextView;

    private ImageButton bookMarkImg;

    /**
     * True for order type 1. It is set only when mBookInfo was loaded.
     */
    private boolean mIsMonthly;

    protected FrameLayout mContentLayout;
    //UI
    protected FrameLayout popLayout;
	// 從未開啟
    // 第一次開啟的作品
    private boolean mIsNeverOpen = false;
    //是否已加入文庫
    // 作品是否是文青 來自收藏夾
    private boolean mIsCollected = false;
    // 收藏作品的路徑
    private String mCollectedPath;
    // 作品是否是文青 來自收藏夾 END

    private boolean sys_setting_found = true;

    /**
     * Brightness mode and value read at start. If they were found and settings are writable,
     * finish restores automatic mode from them.
     */
    private int sys_brightness_mode = 0;
    private int sys_brightness_value = 0;
    // 監聽電話使用
    private mPhoneStateListener mPhoneListener;
    protected String mAppName;
	/**
	 * Draw-line id from the intent. initFirstShowPage turns it into a pending jump to that note.
	 */
	private long mDrawlineId; 	// 需跳轉的 drawline id
    private String mPackageId;
    /**
     * Pager of chapter pages. Its listeners forward swipes to the page web views and let the pager
     * move only when a view is at its edge.
     */
    protected PDFViewPager mPreviewPager;

    /**
     * Time of the last accepted page-turn click or volume key; allowClick uses it.
     */
    protected long startTime = 0;

    // 防止連續點擊, 1.5 秒內只允許一次
    private boolean allowClick() {
        // Example: a click at 10.0 s is accepted. One at 11.2 s is refused without updating
        // startTime, so the next accepted click must come at 11.5 s or later.
        long current = SystemClock.elapsedRealtime();
        if (current - startTime < 1500) {
            return false;
        }
        startTime = current;
        return true;
    }

    /**
     * Sets up the reader in a fixed order: intent extras, handler, data, views, tool bar, loading
     * screen, download listener and draw-line loader. It then either starts the reader or begins
     * downloading chapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments restored after a process restart are removed synchronously, so the pager and
        // menus start empty.
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        FragmentTransaction trans = fm.beginTransaction();
        if (!fragments.isEmpty()) {
            for (Fragment fragment : fragments) {
                trans.detach(fragment).remove(fragment);
            }
        }
        trans.commitNowAllowingStateLoss();

        // 開啟 WindowManager.LayoutParams.FLAG_SECURE, 防止螢幕截圖
        boolean isEnable = UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff();
        if (!isEnable)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Marks the reader as open in the preferences; finish and onDestroy set it back to "-1".
        setReaderOpenedType("0");
        PersonalLogic.getInstance().updateReaderOnOffStatus(true);

        KBFacebookSDK.getInstance().init(this);

        setContentView(R.layout.reader_epub_activity_layout);

        Intent intent = getIntent();
        Bundle extras;
        // Without extras the activity asks to finish.
        if (intent != null && (extras = intent.getExtras()) != null) {
            mBookId = extras.getString("bookid");
            mChapter = extras.getString("chapter");
            mPercent = extras.getDouble("percent");
            mChapterTitle = extras.getString("chapterTitle", "");
            mIsEDMBook = extras.getBoolean("isEDM", false);
            mIsImportBook = extras.getBoolean("isImportBook", false);
            mIsRecommendBook = extras.getBoolean("isRecommenBook", false);
            mIsArticle = extras.getBoolean("isClassical", false);
            mIsCollected = extras.getBoolean("isCollected", false);
            mCollectedPath = extras.getString("collectedPath");
            mBookLogShelfType = extras.getInt("BookLogShelfType");
            mDrawlineId = extras.getLong("drawLine_db_id", -1);
            mPackageId = extras.getString("package", "");
            mIsBookLife = extras.getBoolean("isBookLife", false);
        } else {
            finish();
        }

        mIsDeBub = false;

        // Brightness settings may be unavailable. In that case sys_setting_found is false and
        // finish leaves brightness alone.
        try {
            sys_brightness_mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            sys_brightness_value = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            sys_setting_found = false;
        }

        // initHandler must run first because later steps post to mHandler. initData must come
        // before initView and initLoadingView, which read mBookInfo and mBookSettingData.
        initHandler();
        initDeviceSize(false);
        initData();
        initView();
        initTitleBar();
        initLoadingView();
        initStreaming();
        initDrawLineLoader();

        // Ready metadata starts the reader now. Otherwise the first finished download calls
        // initReader from the streaming listener.
        if (mIsMetaReady) {
            setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
            showLoadingView(false);
            initReader();
        } else {// 下載BookId所有chapter
            setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
            showLoadingView(true);
            startDownloadAllChapter();
        }
        UserPreferencesManager.getInstance().setReaderIsOpen(mBookId);

        mAppName = getString(R.string.app_name_hami);
        // The call listener is registered only when both location permissions and the phone-state
        // permission are granted.
        if (ActivityCompat.checkSelfPermission(NewEpubReaderActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(NewEpubReaderActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(NewEpubReaderActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            mPhoneListener = new mPhoneStateListener();
            TelephonyManager telephonyManager = (TelephonyManager) NewEpubReaderActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        loadNotificationLargeIcon();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_play");
        intentFilter.addAction("action_pause");
        // From Android 14, a context-registered receiver must state whether other apps may reach
        // it; this one is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(mNotificationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mNotificationReceiver, intentFilter);
        }
    }

    /**
     * Rebuilds the whole reader after a configuration change, once the new layout is measured,
     * reusing the already parsed data fields.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("###", "NewEpubReaderActivity onConfigurationChanged");

        // 等待新的版面配置完成後, 重新建立整個閱讀畫面
        final View root = getWindow().getDecorView().getRootView();
        // The listener removes itself at the end, so the rebuild runs once per change.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                FragmentManager fm = getSupportFragmentManager();
                List<Fragment> fragments = fm.getFragments();
                FragmentTransaction trans = fm.beginTransaction();
                if (!fragments.isEmpty()) {
                    for (Fragment fragment : fragments) {
                        trans.detach(fragment).remove(fragment);
                    }
                }
                trans.commitNowAllowingStateLoss();

                // Cached vertical page images depend on screen size, so they are deleted before
                // the rebuild.
                deleteVerticalImageDir();

                setContentView(R.layout.reader_epub_activity_layout);
                // Passing true stores the new screen size without the restart that initDeviceSize
                // would otherwise schedule.
                initDeviceSize(true);
                initView();
                initTitleBar();
                initLoadingView();
                initStreaming();
                initDrawLineLoader();
                if (mIsMetaReady) {
                    setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
                    showLoadingView(false);
                    initReader();
                } else {// 下載BookId所有chapter
                    setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
                    showLoadingView(true);
                    startDownloadAllChapter();
                }

                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    //used for 初始化畫面
    private void initView() {
        // Finds the views again. It is also called after a configuration change, when the
        // listeners are bound to fresh views.
        popLayout = findViewById(R.id.popLayout);
        mPreviewPager = findViewById(R.id.epub_viewPager);

        mContentLayout = findViewById(R.id.rl_epub_contents_layout);

        bookMarkImg = (ImageButton) findViewById(R.id.epub_reader_bookmark);
        bookMarkImg.setOnClickListener(mBookMarkImgBtnClick);

        mPageTextView = (TextView) findViewById(R.id.epub_pagetext);
        mChapterTextView = findViewById(R.id.epub_chapter_text);

        mClickTurnPageModRl = findViewById(R.id.rl_click_turn_page_mod);
        mPageLeftIv = findViewById(R.id.btn_reader_page_left);
        mPageRightIv = findViewById(R.id.btn_reader_page_right);


        // 電子純文 第一次打開時沒有 蒙板, 要主動增加
        boolean isEPaperMode = UserPreferencesManager.getInstance().getPrefEPaperMode();
        if (isEPaperMode) {
            mClickTurnPageModRl.setVisibility(View.VISIBLE);
        } else {
            mClickTurnPageModRl.setVisibility(View.GONE);
        }

        // Whether the page-turn buttons animate the pager.
        final boolean isEnable = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();
        // 翻頁按鈕
        mPageLeftIv.setAlpha(0.0f);
        // The buttons start invisible but clickable; onReaderToolViewShow makes them visible while
        // the tool bar shows.
        mPageRightIv.setAlpha(0.0f);

        // The left button turns one page toward the left. On the end page, only forward layouts go
        // back one entry. Inside a chapter it scrolls the page view, and at the chapter edge it
        // moves to the neighbouring entry.
        mPageLeftIv.setOnClickListener(v -> {
            if (allowClick()) {
                int index = mPreviewPager.getCurrentItem();
                if (isLastPage(mCurrentPosition)) {
                    if ((!mIsBookLife && !isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("ltr"))) {
                        mPreviewPager.setCurrentItem(index - 1, isEnable);
                    }
                } else {
                    EPubPreviewPageFragment previewPageFragment = getPreviewPageFragment(mCurrentPosition);
                    final int currentPage = previewPageFragment.getCurrentPage();
                    final int pageCount = previewPageFragment.getPageCount();
                    // In mirrored layouts the left side is later in the book, so the last page of
                    // a chapter moves to pager index - 1.
                    if ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                        if (currentPage == pageCount) {
                            mPreviewPager.setCurrentItem(index - 1, isEnable);
                        } else {
                            previewPageFragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.RIGHT);
                        }
                    } else {
                        // In forward layouts, the first page moves to the previous chapter, or
                        // shows the first-page tip at position 0.
                        if (currentPage == 1) {
                            if (mCurrentPosition == 0) {
                                showIsFirstPageTips();
                            } else {
                                mPreviewPager.setCurrentItem(index - 1, isEnable);
                            }
                        } else if (mIsBookLife && mDirection.equalsIgnoreCase("ltr")) {
                            // LTR BookLife pages pass RIGHT to scroll back a page, while normal
                            // books pass LEFT.
                            previewPageFragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.RIGHT);
                        } else {
                            previewPageFragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.LEFT);
                        }
                    }
                }
            }
        });

        // The right button mirrors the left one: it moves toward the end of the chapter in forward
        // layouts and toward the start in mirrored ones.
        mPageRightIv.setOnClickListener(v -> {
            if (allowClick()) {
                int index = mPreviewPager.getCurrentItem();
                if (isLastPage(mCurrentPosition)) {
                    if ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                        mPreviewPager.setCurrentItem(index + 1, isEnable);
                    }
                } else {
                    EPubPreviewPageFragment previewPageFragment = getPreviewPageFragment(mCurrentPosition);
                    final int currentPage = previewPageFragment.getCurrentPage();
                    final int pageCount = previewPageFragment.getPageCount();
                    if ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                        if (currentPage == 1) {
                            // In mirrored layouts the last pager index holds the first chapter, so
                            // the first-page tip is shown there.
                            if (mCurrentPosition == getChapterCount() - 1) {
                                showIsFirstPageTips();
                            } else {
                                mPreviewPager.setCurrentItem(index + 1, isEnable);
                            }
                        } else {
                            previewPageFragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.LEFT);
                        }
                    } else {
                        if (currentPage == pageCount) {
                            mPreviewPager.setCurrentItem(index + 1, isEnable);
                        } else if (mIsBookLife && mDirection.equalsIgnoreCase("ltr")) {
                            previewPageFragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.LEFT);
                        } else {
                            previewPageFragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.RIGHT);
                        }
                    }
                }
            }
        });

        // The monthly flag needs mBookInfo, which initData loads.
        if (mBookInfo != null) {
            mIsMonthly = mBookInfo.getOrderType() == 1;
        }

        // The bookmark sits on the right in forward layouts and on the left in mirrored ones.
        refreshBookMarkLocation();

        if (mIsArticle) {
            bookMarkImg.setVisibility(View.GONE);
        }

        zoomInView = findViewById(R.id.reader_img_viewer);
        zoomInView.setListener(zoomInListener);
        zoomInView.setVisibility(View.GONE);
    }

    //used for 初始化上標題列、下選單列... 頂部工作列
    private void initTitleBar() {
        // Binds the tool view with the tool and data listeners, then the seek bar listener, then
        // fills the format switcher.
        mToolView = findViewById(R.id.reader_tool_view);
        mToolView.init(1, mReaderToolListener, mReaderToolDataListener, mIsBookLife);
        mToolView.initSeekBar(mSeekBarChangeListener);

        // 多格式產品功能
        initMultipleFormatData();
        refreshFormatTool();
    }

    //used for 初始化書本的資料、配置、ID
    private void initData() {
        // updateBookInfoData may finish the activity when the book is unknown; the later steps
        // still run.
        updateBookInfoData();

        // Collected works use their stored path. Others use the extract directory, with the trial
        // flag passed as the second argument.
        if (mIsCollected && mCollectedPath != null && !mCollectedPath.equals("")) {
            mWorkingDirectory = mCollectedPath;
        } else {
            mWorkingDirectory = getBookExtractDirPath(mBookId, mBookInfo != null && mBookInfo.getBookIsTrial());
        }

        mIsMetaReady = bookMetaIsFinish(mBookId);
        mBookSettingData = getBookSettingData();
        boolean isFunctionOpen = BookShelfLogic.getInstance().getTTSFunction();
        // TTS is allowed when the global TTS switch is on and the book's TTS flag is "1" or "2".
        if (isFunctionOpen && mBookInfo != null && (mBookInfo.getTtsflag().equals("1") || mBookInfo.getTtsflag().equals("2"))) {
            mIsCanPlayTTS = true;
        } else {
            mIsCanPlayTTS = false;
        }

        // Imported books with no last read chapter count as never opened, which changes how the
        // edit tips are saved.
        int lastReadChapter = getLastReadChapter();
        if (mIsImportBook && lastReadChapter <= 0)
            mIsNeverOpen = true;

        if (mIsImportBook) {
            checkIsShowEditTips();
        }

    }

    // 格式代碼: 6 = 多媒體 EPUB, 5 = PDF, 0 = EPUB
    private void initMultipleFormatData() {
        // Skipped for articles, imports and recommended books. A later entry with the same key
        // overwrites an earlier one.
        if (mBookInfo != null && !mIsArticle && !mIsImportBook && !mIsRecommendBook) {
            String userId = SystemManager.getInstance().getCurrentUser();
            List<BookInfo> bookList = BookLogic.getInstance().getMultipleFormatBookList(userId, mBookInfo.getBook_ISBN(), mBookInfo.getBookVersion());
            // A single book means no switcher, so the maps stay null.
            if (bookList.size() > 1) {
                mMultipleBookInfo = new HashMap<>();
                mMultipleBookFromat = new HashMap<>();
                for (BookInfo info : bookList) {
                    String book_id = info.getBook_id();
                    if (info.isMultiMedia()) {
                        mMultipleBookFromat.put(6, book_id);
                    } else {
                        int format = info.getFormat();
                        if (format == 5) {
                            mMultipleBookFromat.put(5, book_id);
                        } else {
                            mMultipleBookFromat.put(0, book_id);
                        }
                    }
                    mMultipleBookInfo.put(book_id, info);
                }
            }
        }
    }

    // 下載狀態 7 表示已下載完成
    private void refreshFormatTool() {
        // Enables the switcher only when more than one format exists, and marks which formats are
        // downloaded.
        if (mToolView != null) {
            if (mMultipleBookInfo != null && mMultipleBookFromat != null && mMultipleBookInfo.size() > 1) {
                boolean hasPdf = mMultipleBookFromat.containsKey(5);
                boolean hasEpub = mMultipleBookFromat.containsKey(0);
                boolean hasMul = mMultipleBookFromat.containsKey(6);

                BookInfo pdfBook = hasPdf ? mMultipleBookInfo.get(mMultipleBookFromat.get(5)) : null;
                boolean isPDFDownload = pdfBook != null && pdfBook.getDownloadState() == 7;
                BookInfo epubBook = hasEpub ? mMultipleBookInfo.get(mMultipleBookFromat.get(0)) : null;
                boolean isEPUBDownload = epubBook != null && epubBook.getDownloadState() == 7;
                BookInfo epubMulBook = hasMul ? mMultipleBookInfo.get(mMultipleBookFromat.get(6)) : null;
                boolean isEPUBMulDownload = epubMulBook != null && epubMulBook.getDownloadState() == 7;

                mToolView.setFormatTool(true, hasPdf, hasEpub, hasMul);
                mToolView.refreshFormatTool(isPDFDownload, isEPUBDownload, isEPUBMulDownload);
            } else {
                mToolView.setFormatTool(false, false, false, false);
            }
        }

    }

    /**
     * Returns null when the id is unknown or there is no multi-format data.
     */
    private BookInfo getMultipleBookInfoByBookId(String bookId) {
        if (mMultipleBookInfo != null && mMultipleBookInfo.containsKey(bookId)) {
            return mMultipleBookInfo.get(bookId);
        }
        return null;
    }

    /**
     * Turns a byte-count string into a short size label. Below 1 MB it shows whole KB as a float,
     * so 524288 gives "512.0KB". Otherwise it shows MB with one decimal truncated, so 1572864
     * gives "1.5MB". Unparsable input gives "0.0KB".
     */
    private String getSizeString(String size) {
        String str = "0.0KB";
        try {
            float s = Float.parseFloat(size) / 1024 / 1024;
            if (s < 1.0f) {
                // Long.parseLong rejects fractional strings, which then land in the catch.
                long kiloBytes = Long.parseLong(size) / 1024;
                str = String.valueOf((float) kiloBytes) + "KB";
            } else {
                // Keeps the integer part plus the first decimal digit of the float's text.
                String s1 = "" + s;
                int index = s1.indexOf(".");
                str = s1.substring(0, index) + s1.substring(index, index + 2) + "MB";
            }
        } catch (Exception e) {
            str = "0.0KB";
        }

        return str;
    }

    /**
     * Parser for normal books; mNewEPubParser below handles BookLife books. initEpub creates
     * exactly one of them.
     */
    private EPubParser mEPubParser;

    private CustomAlertDialogBuilder mDownloadDialog;
    private NewEPubParser mNewEPubParser;
	/** 內部參數 **/
    protected EPubPreviewAdapter mPreviewAdapter;
    /**
     * Unfiltered BookLife chapter items, kept for looking up catalogue labels and fragment tags in
     * getPositionFromFullChapterTitle.
     */
    protected ArrayList<ChapterItem> mOriChapterListBackup;
    /**
     * Set when initReader begins, so later download completions load chapters instead of starting
     * the reader again.
     */
    protected boolean mIsStartInitReader = false;

    /**
     * 檢查目錄列表,建立當前可閱讀章節的檔案資料
     */
    protected void initListData()
    {
        // Rebuilds both chapter lists from the parser. BookLife items are first de-duplicated by
        // file. Articles and EDM books then keep only the requested chapter, recommended books
        // only chapters in their readable list, and other books every chapter that passes
        // checkIsFilterChapter.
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

                // Example: items with files a, a, b, a become a, b, a. Only runs of the same file,
                // compared without case, collapse to their first item.
                objchapterItemI = mOriChapterListBackup.get(i);
                mOriginalChapterList.add(new ChapterItem(objchapterItemI.id,
                        objchapterItemI.playOrder,
                        objchapterItemI.navLabel,
                        objchapterItemI.content_src,
                        objchapterItemI.filePathTag,
                        objchapterItemI.showInCatalog));

                // 相同 content_src 的連續章節只保留第一個
                keyCtent_Src = objchapterItemI.content_src;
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
            // Normal books use the parser's list as it comes.
            if (mEPubParser != null)
                mOriginalChapterList = mEPubParser.getChapterItems();
        }

        if (mOriginalChapterList.size() > 0)
        {
            // Only the chapter whose id equals mChapter is kept, so the pager shows one chapter
            // plus the end page.
            if (mIsArticle || mIsEDMBook)
            {
                for (int i = 0; i < mOriginalChapterList.size(); i++)
                {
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
                // Ids that are not numbers stay -1 and are skipped. Any kept chapter marks the
                // book as read-limited for the adapter.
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
        // Creates a fresh adapter sized to the chapter list, end slot included.
        mPreviewPager.setAdapter(null);
        mPreviewAdapter = new EPubPreviewAdapter(getSupportFragmentManager(), NewEpubReaderActivity.this, mBookHtmlPath, mChapterList.size(), isEPub3(), mIsImportBook, mPreviewListener, mPreviewLastPageListener, mListener, mBookId, mIsBookLife, mDirection, mIsRecommendBookHaveReadLimit);
        // Pager state is not saved, so a rebuilt pager does not restore stale pages.
        mPreviewPager.setSaveEnabled(false);
        mPreviewPager.setAdapter(mPreviewAdapter);
        // Lets the pager decide whether a swipe belongs to it. It takes the swipe only on the end
        // page, or when the current chapter's web view is at its leftmost or rightmost page.
        mPreviewPager.setPDFViewPagerListener(new PDFViewPager.PDFViewPagerListener()
        {

            @Override
            public boolean pagerCanScroll() {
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
        // Tracks the selected position and does the work of entering a page. The scroll callbacks
        // below detect a drag that never moved, so the first-page tip can show.
        mPreviewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private boolean isScrolled = false;
            private int offset = 0;
            private int count = 0;

            @Override
            public void onPageSelected(int position) {
                // The previous position is kept for getReadingPercent before mCurrentPosition
                // changes.
                mLastSelctedPosition = mCurrentPosition;
                mCurrentPosition = position;

                int realPage = getRealPosition(position,((!mIsBookLife && isVerticalMode())||(mIsBookLife && mDirection.equalsIgnoreCase("rtl"))));
                if (realPage != mRealPage) {
                    mPreviousRealPage = mRealPage;
                    mRealPage = realPage;
                }

                       // Leaving a page stops audio and hides the bookmark and chapter text until
                       // onPageChange shows them again.
                       stopAudio();
                    cancelAudioNotification();
                    closeBookMark();
                    closeChapterInfoTextView();
                if (!isLastPage(position)) {
                    // TTS keeps playing only while it is on the chapter now shown.
                    if (isTTSReady()) {
                        int realPos = getRealPosition(position,((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))));
                        if (mTTS.getCurrentPlayPosition() != realPos)
                            ttsStop();
                    }

                    // Once initialisation has finished, the time spent on the previous chapter is
                    // logged and a new chapter timer starts.
                    int realPosition = getRealPosition(mLastSelctedPosition, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
                    String lastPosChapterId = getChapterIdFromPosition(realPosition);
                    if (mIsReaderInitFinished) {
                        endLogChapter(Integer.valueOf(lastPosChapterId));
                        crateReadChapterLog();
                    }

                    realPosition = getRealPosition(position,(!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));

                    // A downloaded chapter is rendered now. Otherwise its download starts, and the
                    // streaming listener loads it when done.
                    String currentChapterId = getChapterIdFromPosition(realPosition);
                    if (currentChapterId != null) {
                        if (isChapterDownloaded(Integer.valueOf(currentChapterId)))
                            notifyRenderViewChangeChapter(position);
                        else
                            startDownloadAllChapter(Integer.valueOf(currentChapterId));
                    }
                } else {
                    // On the end page, the article end view is refreshed, the last chapter is
                    // marked 100 percent read and the book as fully read.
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
                        // size - 2 is the last real chapter, just before the end slot.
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
                // Any pixel offset means the page moved during this gesture.
                if (positionOffsetPixels > 0) {
                    isScrolled = true;
                    offset = positionOffsetPixels;
                }

                // Counts callbacks that arrived with no offset.
                if (offset == 0) {
                    count++;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // When a drag ends, very short gestures that never moved are ignored. A longer
                // drag that never moved, made at a book edge, shows the first-page tip.
                if (state != ViewPager.SCROLL_STATE_DRAGGING) {
                    //手勢直接放開不轉頁時不顯示提示
                    if(count <= 2 && offset == 0){
                        isScrolled = false;
                        offset = 0;
                        count = 0;
                        return;
                    }
                    if (!isScrolled && offset == 0) {
                        if ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                            // Mirrored layouts start at the last pager index; forward ones start
                            // at 0.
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
        // Page views report horizontal drags here, and the pager receives the touch only when it
        // should turn the chapter.
        mPreviewPager.setPdfViewPagerScrollListener(new PDFViewPager.PDFViewPagerScrollListener(){
            @Override
            public void scrollToRight(MotionEvent event) {
                EPubPreviewPageFragment objPageFragment = getPreviewPageFragment(mCurrentPosition);
                if(objPageFragment == null)
                {
                    return;
                }

                // In BookLife books, a large image passes the drag on only at the matching edge.
                // Other pages pass it on unless they are contents, colophon or table-of-contents
                // pages.
                if(mIsBookLife)
                {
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
                    // Normal books pass horizontal drags to the pager only in horizontal mode.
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

            // A tap on a large image counts as a tap on the body and toggles the tool bar.
            @Override
            public void onClick() {
                EPubPreviewPageFragment objPageFragment = getPreviewPageFragment(mCurrentPosition);
                if(objPageFragment == null)
                {
                    return;
                }

                if(objPageFragment.isLargeImage())
                {
                    mPageEventListener.onClickBody();
                }
            }
        });
    }

    protected void initReader()
    {
        // Set before parsing, so download callbacks stop trying to start the reader even when
        // parsing fails.
        mIsStartInitReader = true;

        // A failed parse shows the book error dialog and leaves the pager unset.
        if(!initEpub())
            return;

        initListData();
        // Pager setup, the reading-time start and the first page are posted, so they run on the UI
        // thread after the chapter list exists. mIsReaderInitFinished is set last.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                initPreviewPager();
                startReadLog();
                initFirstShowPage();
                mIsReaderInitFinished = true;
            }
        });
    }

	/** Intent 參數 **/
	private String mBookHtmlPath;		// EPUB解析後 html路徑
    /**
     * Book title from BookInfo, used in chapter data, messages and note editors.
     */
    private String mBookName;
	/**
	 * Current user id, filled on the first call to getCurrentUserId. getBookInfo makes that call
	 * during initData, so the id is set before the parsers use it.
	 */
	private String mUserID;		// 使用者 ID
    /**
     * Set by initListData when a recommended book keeps any chapter, then passed to the adapter.
     */
    private boolean mIsRecommendBookHaveReadLimit = false;

    /**
     * Shows one download dialog at a time on the UI thread. With a format name and a size it
     * offers the download. A name without a size reports completion, and no name shows a
     * downloading notice.
     */
    private synchronized void showDownloadBookDialog(final String bookId, final String formatName, final String fileSize) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A newer request replaces the dialog already on screen.
                    if (mDownloadDialog != null)
                        mDownloadDialog.dismiss();

                    String message = null;
                    String leftBtnText = null;
                    String rightBtnText = null;

                    if (formatName != null) { // 尚未下載完成
                        if (fileSize != null) {
                            String txt = getString(R.string.reader_download_dialog_text_start);
                            leftBtnText = getString(R.string.reader_button_no);
                            rightBtnText = getString(R.string.book_info_download);

                            StringBuilder sbuf = new StringBuilder();
                            Formatter fmt = new Formatter(sbuf);
                            String formatFileSize = getSizeString(fileSize);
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
                                    // Accepting sets the book's local state to 4 and starts the
                                    // download for the reader shelf type.
                                    BookInfo bookInfo = getMultipleBookInfoByBookId(bookId);
                                    if (bookInfo != null) {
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
	/**
	 * Book format from BookInfo. isEPub3 reports any value other than 0 to the adapter, and error
	 * dialogs receive it too.
	 */
	private int mBookFormat;
	// 計費方式
	private int mOrderType;
	// 訂閱系統書名
	private String subscribeName;
	private String mIsbn;
	/**
	 * Created in initStreaming, registered in onResume and removed in onPause, so download
	 * callbacks arrive only while the reader is visible.
	 */
	protected DownloadLogic.DownloadingListener mStreamingListener;
	// 當次頁碼
	private int mCurrentChapter = 0;
	/**
	 * Holds the result of the latest isLastPage call, whatever position it was for; showHeaderBar
	 * reads it.
	 */
	private boolean mIsLastPage = false;


	/**
	 * Handler bound to the UI thread's looper, because onCreate runs there.
	 */
	private void initHandler(){
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
	}


	// 判斷第一次要帶到哪一頁
	private void initFirstShowPage() {
		// Chooses the first pager position and percent. BookLife books with a catalogue title use
		// the title. Otherwise the intent chapter is tried, then the last read chapter, then the
		// first chapter.
		int chapter = 0; 	// 目錄id
		int position = 0;	// 章節頁面
		double percent = 0; // 章節百分比

		int defaultPosition = 0;

		// A matching title uses the intent percent. Chapter 1 here is used only by the download
		// check below.
		if(mIsBookLife && mChapterTitle !=null && !mChapterTitle.equals("")){//目錄標籤
			if(mPercent > 0) {
				percent = mPercent;
			}
			position = getPositionFromChapterTitle(mChapterTitle); // 取得章節從目錄點
			// With no exact title match, the label is looked up in the unfiltered items and
			// matched by file name, and its tag becomes jumpTAG.
			if(mIsBookLife && position == -1) {
				Pair<Integer, Pair<String, String>> temp = getPositionFromFullChapterTitle(mChapterTitle);
				position = temp.first;
				jumpTAG = new Pair<>(temp.second.first, temp.second.second);
			}
			chapter = 1;
		}
		else {
			double chapterPercent;
			// Positive intent chapters use the intent percent; a percent that is not above 0
			// becomes 0.
			if(mChapter != null && Integer.parseInt(mChapter) > 0) { // 一般書籍
				chapter = Integer.parseInt(mChapter); // 取得章節從目錄點
				chapterPercent = mPercent; // 取得章節百分比
				if(!(chapterPercent > 0)) {
					chapterPercent = 0;
				}
			} else {
				// The stored percent is a fraction, so it is scaled to 0..100 to match the intent
				// percent.
				chapter = getLastReadChapter(); 		// 取得最後一次閱讀章節
				chapterPercent = getLastReadPercent()*100; 	// 取得上次百分比
			}

			// 如果找不到就取第一個章節
			if(chapter <= 0) {
				NewEPubChapterData chapterData = getChapterDataFromPosition(0);
				if(chapterData != null){
					chapter = Integer.parseInt(chapterData.getChapterId());
				}
			} else {
				percent = chapterPercent;
			}
			position = getPositionFromChapter(chapter);
		}

		// An unknown chapter falls back to entry 0.
		if(position == -1){
			position = defaultPosition;
		}

		// Example: in a mirrored layout with 11 entries, entry 2 opens at pager position 8.
		position = getRealPosition(position, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));

		// mCurrentPosition is set before changeChapter, so the jump counts as distance zero and
		// the page loads with the stored percent.
		mCurrentPosition = position;
		assignPositionAndPercent(position, percent);
		if (mDrawlineId != -1){
			mAssignDrawlineId = mDrawlineId;
		}
		// Position 0 is the pager's initial page, so it only needs rendering or a download. Any
		// other position also needs the pager moved.
		if(mCurrentPosition != 0){
			changeChapter(position, percent);
		}
		else{
			if(isChapterDownloaded(chapter)){
				notifyRenderViewChangeChapter(mCurrentPosition);
			} else {
				startDownloadAllChapter(chapter);
			}
		}
	}

	/**
	 * First download when metadata is missing. Normal books start at chapter 1, or at the first
	 * readable chapter of a recommended book. Articles and EDM books fetch the intent chapter with
	 * their own streaming calls.
	 */
	private void startDownloadAllChapter() {
		if(!mIsEDMBook && !mIsArticle){
			mCurrentChapter = 1;

			//推薦只有部分章可以閱讀
			if(mIsRecommendBook){
				ArrayList<Integer> recommondIntegerList=getRecommendBookCanReadChapterList();

				if(recommondIntegerList.size()>0) {
					mCurrentChapter = recommondIntegerList.get(0);
				}
			}

			startDownloadChapter(mCurrentChapter);
		}
		else{
			int chapterNumber = Integer.valueOf(mChapter);
			mCurrentChapter = chapterNumber;

			if(mIsEDMBook) {
				startDownloadEDMChapter(chapterNumber);
			}
			else {
				startDownloadArticleChapter(chapterNumber);
			}
		}
	}

	/**
	 * Downloads one chapter and records it as the chapter the loading screen waits for.
	 */
	private void startDownloadAllChapter(int chapterNumber) {
		if(!mIsEDMBook && !mIsArticle){
			mCurrentChapter = chapterNumber;
			startDownloadChapter(chapterNumber);
		}
		else{
			mCurrentChapter = chapterNumber;

			if(mIsEDMBook) {
				startDownloadEDMChapter(chapterNumber);
			}
			else {
				startDownloadArticleChapter(chapterNumber);
			}
		}
	}


	/**
	 * Download callbacks. For this book, a finished chapter starts the reader the first time and
	 * reloads a nearby page afterwards. An error on chapter 0 or on the awaited chapter shows the
	 * error screen. Events for other book ids refresh the format switcher.
	 */
	private void initStreaming() {
		mStreamingListener = new DownloadLogic.DownloadingListener() {
			@Override
			public void onDownloadFinish(String bookId, int chapter, int currentStatus) {
				if(mBookId.equals(bookId)){
					// A chapter value of 0 is ignored here.
					if(chapter != 0){
						if(mCurrentChapter == chapter) {
							setLoadingViewProgress(100);
						}

						if(!mIsStartInitReader){
							initReader();
						}else{
							loadChapter(chapter);
						}
					}
				}
				else{
					// Another format finished downloading: the format data is rebuilt, and a
					// completion dialog names the format. Formats 5 and 6 have their own labels.
					initMultipleFormatData();
					refreshFormatTool();

					BookInfo bookInfo=getMultipleBookInfoByBookId(bookId);
					if(bookInfo != null) {
						String formatText;
						if(bookInfo.getFormat() == 5){
							formatText = NewEpubReaderActivity.this.getString(R.string.reader_format_tool_pdf);
						} else if(bookInfo.getFormat() == 6) {
							formatText = NewEpubReaderActivity.this.getString(R.string.reader_format_tool_audio);
						} else {
							formatText = NewEpubReaderActivity.this.getString(R.string.reader_format_tool_epub);
						}
						showDownloadBookDialog(bookId, formatText, null);
					}
				}
			}

			@Override
			public void onDownloadError(String bookid, int chapter, int currentStatus, DownloadLogic.DownloadErrorType downloadErrorType) {
				if(mBookId.equals(bookid)){
					if(chapter == 0 || chapter == mCurrentChapter) {
						showLoadingErrorView(downloadErrorType);
					}
				}
				else{
					if(mMultipleBookInfo != null){
						initMultipleFormatData();
						refreshFormatTool();
					}
				}
			}

			@Override
			public void pageIsFinish(String bookid, int chapter, int currentStatus, boolean isFinish){

			}
		};
	}

	/**
	 * Loads BookInfo and copies its name, format, ISBN and order type into fields. An unknown book
	 * triggers a single-book sync and closes the reader.
	 */
	private void updateBookInfoData(){
		mBookInfo=getBookInfo();

		if(mBookInfo==null){
			List<String> temp=new ArrayList<String>();
			temp.add(mBookId);
			SyncDataLogic.getInstance().getSingleBookV5("getbookonly", temp);
			finish();
		}
		else{
			mBookName = mBookInfo.getBook_name();
			mBookFormat = mBookInfo.getFormat();
			mIsbn = mBookInfo.getBook_ISBN();
			mOrderType = mBookInfo.getOrderType();
			subscribeName = mBookInfo.getBook_ISBNName();
			// An empty series name falls back to the book name for the follow messages.
			if(subscribeName == null || subscribeName.equals("")) {
				subscribeName = mBookName;
			}
		}
	}

	/**
	 * Stores a jump target for getReadingPercent; (-1, -1) clears it.
	 */
	private void assignPositionAndPercent(int position, double percent){
		mAssignPosition = position;
		mAssignPercent = percent;
	}

	/**
	 * Asks the page at this position to render its chapter. getPreviewPageFragment returns nothing
	 * outside the current position ± 1.
	 */
	private void notifyRenderViewChangeChapter(final int position){
		EPubPreviewPageFragment renderView = getPreviewPageFragment(position);
		if(renderView != null){
			renderView.onChangeChapter();
		}
	}
	/**
	 * Percent in the chapter where a draw line sits, using the loaded page's pagination. Returns 0
	 * when the page is not ready.
	 */
	private double getPercentInChapterByDrawlineId(int position, long drawlineId) {
		EPubPreviewPageFragment renderView = getPreviewPageFragment(position);
		if(renderView != null && renderView.isInitFinished()){
			int pageNumber = renderView.getPageByDrawlineId(drawlineId);
			return getPercentInChapter(pageNumber, renderView.getPageCount());
		}

		return 0.0;
	}

	/**
	 * First list index whose chapter id equals the number as text, or -1. The end slot is skipped.
	 */
	private int getPositionFromChapter(int chapter){
		for(int i=0;i<mChapterList.size();i++){
			NewEPubChapterData data=mChapterList.get(i);
			if(data!=null&&data.getChapterId().equals(String.valueOf(chapter))){
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param chapterTitle 目錄上 item 原始的 label
	 * @return p.first->對應 html 的章節頁面位置，找不到為 -1
	 *  		  p.second.first->目錄 item 的 content_src
	 *  		  p.second.second->去掉 # 的 filePathTag
	 * */

	private Pair<Integer, Pair<String, String>> getPositionFromFullChapterTitle(String chapterTitle){
		String id = "";
		String tag ="";
		for(int i=0;i<mOriChapterListBackup.size();i++){
			ChapterItem data=mOriChapterListBackup.get(i);
			if(data!=null&&data.navLabel.equals(String.valueOf(chapterTitle))){
				id = data.content_src;
				tag = data.filePathTag;
				break;
			}
		}

		// The first entry whose file name equals the found content_src, ignoring case, gives the
		// position. If no entry uses that file, -1 is returned along with the found values.
		for(int i=0;i<mChapterList.size();i++){
			NewEPubChapterData data=mChapterList.get(i);
			if(data==null||!data.getHtmlFileName().equalsIgnoreCase(id)){
				continue;
			}
			return new Pair<>(i, new Pair<>(id, tag.replace("#","")));
		}

		return new Pair<>(-1, new Pair<>(id, tag.replace("#","")));
	}

	/**
	 * First entry whose title equals the label exactly, or -1.
	 */
	private int getPositionFromChapterTitle(String chapterTitle){
		for(int i=0;i<mChapterList.size();i++){
			NewEPubChapterData data=mChapterList.get(i);
			if(data!=null&&data.getChapterTitle().equals(String.valueOf(chapterTitle))){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same search as getPositionFromChapter, but takes the id as text.
	 */
	private int getPositionFromChapterId(String chapter){
		for(int i=0;i<mChapterList.size();i++){
			NewEPubChapterData data=mChapterList.get(i);
			if(data!=null&&data.getChapterId().equals(String.valueOf(chapter))){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null for a missing or empty list and for out-of-range indexes; the end slot also
	 * yields null.
	 */
	private NewEPubChapterData getChapterDataFromPosition(int position) {
		if(mChapterList == null || mChapterList.size() <= 0){
			return null;
		}
		if(position < 0 || position >= mChapterList.size()){
			return null;
		}
		return mChapterList.get(position);
	}

	/**
	 * Falls back to the first entry when the position has no data, so the end slot yields the
	 * first chapter's id. Returns null only for an empty list.
	 */
	private String getChapterIdFromPosition(int position) {
		NewEPubChapterData data = getChapterDataFromPosition(position);
		if(data == null) {
			data = getChapterDataFromPosition(0);
		}
		return data != null ? data.getChapterId() : null;
	}

	/**
	 * Reloads one page with the current settings after 500 ms, after the pager move. Pages not yet
	 * initialised are left alone. A page that already knows its screen size only repaginates;
	 * others start a full load.
	 */
	private void loadPageByPosition(final int position) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(NewEpubReaderActivity.this.isLastPage(position)){
					return;
				}

				if(mPreviewAdapter == null){
					return;
				}
				EPubPreviewPageFragment renderView = getPreviewPageFragment(position);
				int realPosition = getRealPosition(position, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
				NewEPubChapterData chapterData = getChapterDataFromPosition(realPosition);

				if(renderView != null && renderView.isInitFinished() && chapterData != null) {
					renderView.refreshData(mBookSettingData, chapterData);
					if(renderView.isInitRenderScreenSize()){
						renderView.loadPage();
					}else{
						renderView.startLoad();
					}
				}
			}
		}, 500);
	}

	/**
	 * Reloads a freshly downloaded chapter only when its page is the current one or a neighbour.
	 * Pages further away load when they are selected.
	 */
	private void loadChapter(int chapter) {
		int position = getPositionFromChapter(chapter);
		position = getRealPosition(position, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
		if(position != -1) {
			if(position < mCurrentPosition - 1 || position > mCurrentPosition + 1){
				return;
			}

			EPubPreviewPageFragment renderView = getPreviewPageFragment(position);
			if(renderView != null && renderView.isInitFinished()) {
				renderView.startLoad();
			}
		}
	}

	/**
	 * Moves the page view to a percent of its chapter. Only pages within ± 1 of the current one
	 * are reached.
	 */
	private void changeRenderViewPage(final int position, final double percent) {
		EPubPreviewPageFragment renderView = getPreviewPageFragment(position);
		if(renderView != null) {
			renderView.changePage(percent);
		}
	}

	/**
	 * Moves the pager to another position. A distance above 1 shows the loading screen and jumps
	 * without animation, leaving the page to read the stored percent. A near move sets percents on
	 * the target and both neighbours, then animates.
	 */
	private void changeChapter(final int position, final double percent) {
		final int diffPostition = Math.abs(mCurrentPosition -position);

		if(diffPostition > 1){
			setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
			showLoadingView(false);
		}
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				boolean isReverse = (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"));
				// 目前位置和要change的位置相差超過一頁
				if(diffPostition > 1){
					assignPositionAndPercent(position, percent);

					// When the target is two away, the page in between is also the target's
					// neighbour, so it is set to the edge facing the target before the jump.
					if(diffPostition == 2){
						if(mCurrentPosition > position){
							changeRenderViewPage(position+1, isReverse ? 100 : 0);
						}
						else {
							changeRenderViewPage(position-1, isReverse ?  0 : 100);
						}
					}
					// The jump runs 100 ms after the loading screen was requested.
					mPreviewPager.setCurrentItem(position, false);
				}
				else{
					if(!isLastPage(position)) {
						changeRenderViewPage(position, percent);
					}

					// Neighbours are set to the edge facing the target: the next entry at its
					// start (100 in mirrored layouts) and the previous entry at its end.
					if((position+1 < getChapterCount()) && !isLastPage(position+1)){
						changeRenderViewPage(position+1, isReverse ? 100 : 0);
					}
					if((position-1 >= 0) && !isLastPage(position-1)) {
						changeRenderViewPage(position-1, isReverse ? 0 : 100);
					}

					mPreviewPager.setCurrentItem(position, true);
				}

			}
		}, 100);
		// The end page has no render callback that closes the loading screen, so it is closed
		// after one second.
		if(isLastPage(position)) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					closeLoadingView();
				}
			}, 1000);
		}
	}

	/**
	 * Returns the page fragment for a position, or null. Only the current position and its direct
	 * neighbours qualify, and never the end page.
	 */
	private EPubPreviewPageFragment getPreviewPageFragment(int position) {
		if(Math.abs(mCurrentPosition - position) > 1){
			return null;
		}

		if(position < 0) {
			return null;
		}

		if(isLastPage(position)) {
			return null;
		}

		if(mChapterList.size() <= 0){
			return null;
		}

		if(position >= mChapterList.size()) {
			return null;
		}

		if(mPreviewAdapter == null){
			return null;
		}

		return (EPubPreviewPageFragment)mPreviewAdapter.getItem(position);
	}

	/**
	 * Returns the end-page fragment through instantiateItem, or null for any other position.
	 */
	private EPubPreviewLastPageFragmentV5 getPreviewLastPageFragment(int position) {

		if(mChapterList.size() <= 0 || !isLastPage(position)) {
			return null;
		}

		if(mPreviewAdapter == null){
			return null;
		}

		return (EPubPreviewLastPageFragmentV5)mPreviewAdapter.instantiateItem(mPreviewPager, position);
	}

	/**
	 * Closes a page's own loading screen once the page is initialised.
	 */
	private void closeRenderLoadingView(int position) {
		if(isLastPage(position)){
			return;
		}

		EPubPreviewPageFragment renderView = getPreviewPageFragment(position);
		if(renderView != null && renderView.isInitFinished()) {
			renderView.closeLoadingView();
		}
	}

	/**
	 * In mirrored layouts the end page is pager position 0; otherwise it is the last index. An
	 * empty list has no end page. Example: with 11 entries in a forward layout, the end page is at
	 * 10.
	 */
	private boolean isLastPage(int position) {
		mIsLastPage = ((mIsBookLife && mDirection.equalsIgnoreCase("rtl")) || (!mIsBookLife && isVerticalMode())) ? (mChapterList.size() > 0 && position == 0) : (mChapterList.size() > 0 && position+1 >= mChapterList.size());

		return mIsLastPage;
	}

	/**
	 * The opposite check to isLastPage: position 0 in forward layouts, the last index in mirrored
	 * ones.
	 */
	private boolean isFirstChapter(int position) {
		return ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) ? (mChapterList.size() > 0 && position+1 >= mChapterList.size()) : (mChapterList.size() > 0 && position == 0);
	}

	/**
	 * Reads the user from SystemManager the first time, or when the id is empty, and reuses it
	 * after that.
	 */
	private String getCurrentUserId(){
		if(mUserID==null||mUserID.equals("")) {
			mUserID= SystemManager.getInstance().getCurrentUser();
		}

		return mUserID;
	}

	/**
	 * Mirrors positions within the list: with 11 entries, 2 and 8 map to each other. Applying it
	 * twice returns the original position.
	 */
	private int getRealPosition(int position, boolean isReverse) {
		return isReverse ? (getChapterCount()-1 - position) : position;
	}

	/**
	 * The count includes the end slot.
	 */
	private int getChapterCount(){
		return mChapterList.size();
	}

	private int getOriginalChapterCount(){
		return mOriginalChapterList.size();
	}


	/**
	 * @param difference 要差異的位置
	 * @return 依差異方向與閱讀方向決定的百分比(0 或 100)
	 **/
	private double getPercentFromDifferencePosition(int difference){
		// Example: moving forward (difference -1) opens at 0 in forward layouts and at 100 in
		// mirrored ones. A difference of 0 or above gives the other edge.
		boolean isReverse = (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"));
		return (difference < 0) ? (isReverse ? 100 : 0) : (isReverse ? 0 : 100);
	}

	/**
	 * Parses the book in mWorkingDirectory with the parser for its type and stores the content
	 * path, cover and reading direction. Returns false after showing the error dialog when parsing
	 * fails.
	 */
	protected boolean initEpub(){
		if(mIsBookLife){
			mNewEPubParser = new NewEPubParser(mUserID,mBookId,mWorkingDirectory);
			if(mNewEPubParser.parseCp()){
				mBookHtmlPath = mNewEPubParser.getContentPath();
				EPubBaseStructure.EpubInfo epubinfo = mNewEPubParser.getEPubInfo();
				if(epubinfo != null){
					mBookCoverUrl = epubinfo.cover;
				}

				EPubInfo cpEpubInfo = mNewEPubParser.getCPEPubInfo();
				if(cpEpubInfo != null){
					// The BookLife direction comes from the CP info and decides mirroring. For
					// normal books the direction is stored, but mirroring follows the vertical
					// setting.
					mDirection = cpEpubInfo.direction;
				}
			}	else{
				showDialogMsg(20);
				return false;
			}
		} else{
			mEPubParser = new EPubParser(mWorkingDirectory);
			if(mEPubParser.parse()){
				mBookHtmlPath = mEPubParser.getContentPath();
				EPubBaseStructure.EpubInfo epubinfo = mEPubParser.getEPubInfo();
				if(epubinfo != null){
					mBookCoverUrl = epubinfo.cover;
				}
				mDirection = mEPubParser.getDirection();
			}
			else{
				showDialogMsg(20);
				return false;
			}
		}
		return true;
	}

	/**
	 * Screen size last seen by any instance. It is static, so it survives the finish and restart
	 * that initDeviceSize schedules.
	 */
	private static int mWidth, mHeight;

    // qucik 選單的 fragment
	private ReaderQuickMenuFragment mQuickMenuFragment;

	/**
	 * Screen width in dp and the density, used to fit note tags.
	 */
	private int mDeviceWidth = 0;
	private float mDeviceDensity = 0.0f;

	// 背景loading頁
	protected ReaderLoadingView loadingView;
	/**
	 * Progress shown while downloading. DownloadingProgress raises it step by step, and real
	 * progress events can raise it further.
	 */
	private int mDownloadingProgress = 0;

	// global -------------------------------------------------------------------
	private void sendActivityMessage(int what, int arg1, int arg2, Object obj) {
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * True means the chapter is hidden. Only store books hide items labelled as a table of
	 * contents or index, along with null items; imports and BookLife books keep everything.
	 */
	private boolean checkIsFilterChapter(ChapterItem chapterItem) {
		boolean block = false;

		if (mIsImportBook) {
			block = false; // Import
		} else if (mIsBookLife) {
			// book-life
			block = false;
		} else {
			// eBookStore
			if (chapterItem != null) {
				List<String> list = new ArrayList<String>();
				list.add("目錄");
				list.add("Index");
				list.add("index");
				block = list.contains(chapterItem.getNavLabel());
				list.clear();
			} else {
				block = true;
			}
		}
		return block;
	}

	/**
	 * Chapter numbers that a recommended book may show.
	 */
	protected ArrayList<Integer> getRecommendBookCanReadChapterList() {
		return BookLogic.getInstance().getBookLimitationCanReadListByChapter(mBookId);
	}

	private BookInfo getBookInfo() {
		return BookLogic.getInstance().getBookInfo(getCurrentUserId(), mBookId);
	}

	protected BookSetting getBookSettingData() {
		return BookLogic.getInstance().getBookSetting();
	}

	protected void updateBookSettingData(BookSetting setting) {
		BookLogic.getInstance().updateBookSetting(setting);
	}

	private int getLastReadChapter() {
		return BookLogic.getInstance().getLastReadChapter(mBookId);
	}

	private double getLastReadPercent() {
		return BookLogic.getInstance().getLastReadPercent(mBookId);
	}

	/**
	 * Each call runs its database write on a one-off single-thread executor. shutdown lets the
	 * submitted task finish and then ends the thread.
	 */
	protected void updateReadState(final String chapterId, final double rate) {
		ExecutorService exe = Executors.newSingleThreadExecutor();
		exe.submit(() -> {
            BookLogic.getInstance().updateBookLastReadTimeByRate(mBookId, chapterId, rate);
        });
		exe.shutdown();
	}

	/**
	 * Same one-off executor pattern, here for the book's accumulated read rate, using mUserID as
	 * filled in by getCurrentUserId.
	 */
	protected void updateBookAccumulationRate(final double rate) {
		ExecutorService exe = Executors.newSingleThreadExecutor();
		exe.submit(() -> BookDBManager.getInst().updateBookAccumulationRate(mUserID, mBookId, rate));
		exe.shutdown();
	}

	/**
	 * Passes the book id and trial flag through to BookManager.
	 */
	protected String getBookExtractDirPath(String userID, boolean createDir) {
		return BookManager.getInstance().getBookExtractDirPath(userID, createDir);
	}

	protected boolean bookMetaIsFinish(String bookId) {
		return DownloadLogic.getInstance().bookMetaIsFinish(bookId);
	}

	protected boolean isChapterDownloaded(int chapter) {
		return DownloadLogic.getInstance().isChapterDownloaded(mBookId, chapter);
	}

	private void startDownloadEDMChapter(int chapter) {
		DownloadLogic.getInstance().startOnlyChapterStreamingByTrial(getCurrentUserId(), mBookId, chapter, mBookLogShelfType);
	}

	private void startDownloadArticleChapter(int chapter) {
		DownloadLogic.getInstance().startOnlyChapterStreaming(getCurrentUserId(), mBookId, chapter, mBookLogShelfType);
	}

	private void startDownloadChapter(int chapter) {
		DownloadLogic.getInstance().startChapterStreaming(getCurrentUserId(), mBookId, chapter, mBookLogShelfType);
	}

	/**
	 * Any format other than 0 is reported to the adapter as EPUB3.
	 */
	private boolean isEPub3() {
		return mBookFormat != 0;
	}

	/**
	 * Records screen metrics and handles size changes. The first call, or a call with bookChanged
	 * true, just stores the size. A later mismatch schedules a restart of this activity after 100
	 * ms and finishes this one.
	 */
	private void initDeviceSize(boolean bookChanged) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) HBApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		mDeviceWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
		mDeviceDensity = displayMetrics.density;

		// 如果手機方向有改變，就要重新 create activity --> Pending intent
		if (mWidth <= 0 || mHeight <= 0 || bookChanged) {
			mWidth = displayMetrics.widthPixels;
			mHeight = displayMetrics.heightPixels;
		} else if (mWidth != displayMetrics.widthPixels || mHeight != displayMetrics.heightPixels) {
			// The restart intent carries only the book id.
			Intent intent = new Intent(NewEpubReaderActivity.this, NewEpubReaderActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("bookid", mBookId);
			intent.putExtras(bundle);
			AlarmManager mgr = (AlarmManager) NewEpubReaderActivity.this.getSystemService(Context.ALARM_SERVICE);
			// Android 12 and later require a mutability flag on pending intents.
			// FLAG_UPDATE_CURRENT replaces the extras of a matching earlier one.
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, PendingIntent.getActivity(NewEpubReaderActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			mWidth = displayMetrics.widthPixels;
			mHeight = displayMetrics.heightPixels;
			finish();

		}
	}

	// reader loading page-------------------------------------------------------------------
	public void initLoadingView() {
		// Needs mBookSettingData for its background colour. Back closes the reader; timeout and
		// failure reset the bar and retry the chapter held in mCurrentChapter.
		String background = mBookSettingData.getBackgroundColor();
		loadingView = new ReaderLoadingView(this, background);
		setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
		loadingView.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {

			@Override
			public void press(ReaderLoadingView.ReaderLoadingViewType readerLoadingViewType) {
				switch (readerLoadingViewType) {
				case PRESS_BACK:
					finish();
					break;
				case PRESS_TIMEOUT:
				case PRESS_FAIL: {
					if (loadingView != null) {
						loadingView.setProgress(0);
					}
					int chapter = mCurrentChapter;
					startDownloadAllChapter(chapter);
					setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
					showLoadingView(true);
				}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Maps the three stored backgrounds to loading styles; any other colour keeps WHITE.
	 */
	private void setLoadingViewBG(String background) {
		if (loadingView != null) {
			ReaderLoadingView.ReaderLoadingViewBgStyle style = ReaderLoadingView.ReaderLoadingViewBgStyle.WHITE;
			switch (background) {
			case "#F4F4F4":
				style = ReaderLoadingView.ReaderLoadingViewBgStyle.WHITE;
				break;
			case "#252525":
				style = ReaderLoadingView.ReaderLoadingViewBgStyle.EPUB_NIGHT_MODE;
				break;
			case "#ECE1CB":
				style = ReaderLoadingView.ReaderLoadingViewBgStyle.EPUB_PAPER_MODE;
				break;
			default:
				break;
			}
			loadingView.setReaderLoadingBgStyle(style);
		}
	}

	/**
	 * Removes the loading view from popLayout after 500 ms.
	 */
	public void closeLoadingView() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
                popLayout.removeView(loadingView);
			}
		}, 500);
	}

	/**
	 * Posts the change, so it can be called from download threads; with no loading view nothing
	 * happens.
	 */
	private void setLoadingViewProgress(final int progress) {
		if (loadingView != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					loadingView.setProgress(progress);
				}
			});
		}
	}

	/**
	 * Posts the status change, so download threads can call it; with no loading view nothing
	 * happens.
	 */
	private void setLoadingViewStatus(final ReaderLoadingView.ReaderLoadingViewStatus status) {
		if (loadingView != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					loadingView.setReaderLoadingStatus(status);
				}
			});
		}
	}

	/**
	 * Makes the loading view the only child of popLayout, removing any menus or tips shown there.
	 * Downloads also start the stepped progress.
	 */
	private void showLoadingView(boolean isDownloading) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams vp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popLayout.removeAllViews();
                popLayout.addView(loadingView, vp);
			}
		});

		if (isDownloading) {
			mDownloadingProgress = 0;
			DownloadingProgress();
		}
	}

	/**
	 * Chooses the status the same way as showLoadingErrorView, but sets it on the UI thread
	 * without re-adding the view.
	 */
	private void openLoadingError(final DownloadLogic.DownloadErrorType error) {
		if (loadingView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ReaderLoadingView.ReaderLoadingViewStatus status = ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_FAIL;
					if (error == DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT) {
						status = ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_TIMED_OUT;
					}
					loadingView.setReaderLoadingStatus(status);
				}
			});
		}
	}

	/**
	 * Timeouts get the timed-out screen; every other error gets the failure screen with retry. The
	 * view is re-added in case it had been closed.
	 */
	private void showLoadingErrorView(final DownloadLogic.DownloadErrorType error) {
		if (loadingView != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ReaderLoadingView.ReaderLoadingViewStatus status = ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_FAIL;
					if (error == DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT) {
						status = ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_TIMED_OUT;
					}
					setLoadingViewStatus(status);
					showLoadingView(false);
				}
			});
		}
	}

	/**
	 * Every 100 ms, shows the current value and adds 1. It continues from any value real events
	 * have set and stops once the value reaches 90, so 89 is the last value it shows.
	 */
	private void DownloadingProgress() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loadingView != null) {
					loadingView.setProgress(mDownloadingProgress);
					mDownloadingProgress++;
					if (mDownloadingProgress < 90) {
						DownloadingProgress();
					}
				}
			}
		}, 100);
	}

	// Event -----------------------------------------------------------------------------------
	@Subscribe
	public void downloadProgressChanged(DownloadTaskProgressEvent event) {
		// Ignores events for other books; exceptions are logged.
		if (loadingView != null && event != null) {
			try {
				if(mBookId.equals(event.getBookId())) {
					// Chapter 0 fills the first 20 percent and chapters fill the rest. Chapter 0
					// at 50 shows 10; any other chapter at 50 shows 60.
					final int mPercentage = event.getChapter() == 0 ? (int) (event.getPercentage() * 0.2) : ((int) (event.getPercentage() * 0.8) + 20);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Progress only moves up.
							if (loadingView != null && mDownloadingProgress < mPercentage) {
								loadingView.setProgress(mPercentage);
								mDownloadingProgress = mPercentage;
							}
						}
					});
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The page-turn buttons become visible with the tool bar and invisible without it, staying
	 * clickable either way.
	 */
	@Subscribe
	public void onReaderToolViewShow(ReaderToolViewShowEvent event) {
		if (event.show) {
			mPageLeftIv.setAlpha(1.0f);
			mPageRightIv.setAlpha(1.0f);
		} else {
			mPageLeftIv.setAlpha(0.0f);
			mPageRightIv.setAlpha(0.0f);
		}
	}

	/**
	 * Opens the book error dialog for the current chapter, or chapter 1 when none is known.
	 * Imported books get the import variant.
	 */
	private void openBookErrorMsg() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				String errorResourceID = getChapterIdFromPosition(mCurrentPosition);
				if (errorResourceID == null) {
					errorResourceID = "1";
				}

				BookLogic.BookErrorType type = mIsImportBook ? BookLogic.BookErrorType.ImportBookError : BookLogic.BookErrorType.BookError;
				BookLogic.getInstance().openBookErrorDialog(NewEpubReaderActivity.this, getCurrentUserId(), mBookId, Integer.valueOf(errorResourceID), mBookFormat, type);
			}
		});
	}

	private void openBookChapterError() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				String errorResourceID = getChapterIdFromPosition(mCurrentPosition);
				if (errorResourceID != null) {
					BookLogic.getInstance().openBookErrorDialog(NewEpubReaderActivity.this, getCurrentUserId(), mBookId, Integer.valueOf(errorResourceID), mBookFormat, BookLogic.BookErrorType.ChapterError);
				}
			}
		});
	}

	// menu --------------------------------------------------------------------
	private boolean isShowHeaderMenu() {
		// View.isShown also requires every ancestor to be visible.
		return (mToolView != null && mToolView.isShown());
	}

	/**
	 * Note tags and the tool bar never show together.
	 */
	private void toggleHeaderMenu() {
		if (isShowHeaderMenu()) {
			closeHeaderBar();
			showDrawlineTag();
		} else {
			showHeaderBar();
			hideDrawlineTag();
		}
	}

	private void showHeaderBar() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mToolView != null) {
					if (mIsLastPage) {
						mToolView.show(false);
					} else {
						mToolView.show(true);
					}
				}
			}
		});
	}

	private void closeHeaderBar() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mToolView != null) {
					if (mToolView.isShown()) {
						mToolView.close();
					}
				}
			}
		});
	}

	/**
	 * Builds the reader quick menu once and keeps it until it closes. A call made while a fragment
	 * tagged quick_menu is shown does nothing.
	 */
	private void showQuickMenu(final boolean openBookInfo) {
		if (mQuickMenuFragment == null) {
			mQuickMenuFragment = new ReaderQuickMenuFragment();
			Bundle bundle = new Bundle();
			bundle.putString("bookId", mBookId);
			bundle.putInt("format", 0);
			bundle.putBoolean("isImportBook", mIsImportBook);
			bundle.putBoolean("isOpenEditModel", mIsImportBook);
			bundle.putBoolean("isOpenBookInfo", openBookInfo);
			bundle.putBoolean("isNeverOpen", mIsNeverOpen);
			bundle.putInt("popupId", R.id.popLayout);
			mQuickMenuFragment.setArguments(bundle);

			// closeQuickMenu pops the menu, refreshes the bookmark icon and drops the fragment, so
			// the next call builds a new one.
			mQuickMenuFragment.setQuickMenuListener(new ReaderQuickMenuFragment.QuickMenuListener() {

				@Override
				public void closeQuickMenu() {
                    getSupportFragmentManager().popBackStack();
					checkBookMark();
					if (mQuickMenuFragment != null) {
						mQuickMenuFragment.destroyLoader();
					}
					mQuickMenuFragment = null;
				}

				// Chapter id of the current page, or 1 when none is known.
				@Override
				public int getNowChapter() {
					int position = getRealPosition(mCurrentPosition, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
					String chapterId = getChapterIdFromPosition(position);
					return chapterId != null ? Integer.valueOf(chapterId).intValue() : 1;
				}

				// Jumps to a bookmark or note 100 ms after selection. Bookmarks carry their own
				// percent. A note on the current or a neighbouring page gets its percent from
				// pagination; a farther one is left to onRestoryHighLightDone through
				// mAssignDrawlineId.
				@Override
				public void selected(final ReaderQuickMenuView.QuickMenuItem item, final ReaderQuickMenuView.SelectedCursorItem selected) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							int position = getPositionFromChapter(selected.chapter);

							if (position != -1) {
								position = getRealPosition(position, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));

								final int chapter = position;
								double percent = 0.0f;
								if (item == ReaderQuickMenuView.QuickMenuItem.MARK) {
									percent = selected.percent;
								} else if (item == ReaderQuickMenuView.QuickMenuItem.NOTE) {
									if (Math.abs(mCurrentPosition - position) <= 1) {
										percent = getPercentInChapterByDrawlineId(position, selected._id);
									} else {
										mAssignDrawlineId = selected._id;
									}
								}

								// The same page only scrolls; other pages go through
								// changeChapter.
								if (position == mCurrentPosition) {
									changeRenderViewPage(chapter, percent);
								} else {
									changeChapter(chapter, percent);
								}
							}
						}
					}, 100);
				}
			});
		}

		if (getSupportFragmentManager().findFragmentByTag("quick_menu") != null) {
			return;
		}

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.popLayout, mQuickMenuFragment, "quick_menu");
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
		// executePendingTransactions runs the commit now, so the tag check above sees the menu on
		// the next call.
		getSupportFragmentManager().executePendingTransactions();
		closeHeaderBar();
	}
    /**
     * Quick menu for BookLife books, managed like mQuickMenuFragment.
     */
    private CpReaderQuickMenuFragment mCpQuickMenuFragment;
    
    /**
     * Last toast shown by showToastMsg, cancelled before a new one appears.
     */
    private Toast mToast;
    
    /**
     * Epoch milliseconds as text: when reading started, and when the current chapter started.
     */
    private String mStartReadTime;
    private String mReadChapterTime;
    /**
     * Request code for the write-settings screen opened by askSettingPermission.
     */
    private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;
    
    /**
     * Code 99 results carrying an image uri update the book cover through the quick menu; any
     * other uri shows the cover error. The write-settings result reports whether permission was
     * granted. Every result is also passed to the Facebook callback manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
        if (null != data && 99 == requestCode) {
            Uri uri = data.getData();
            if (uri != null && ReaderQuickMenuFragment.isImageDocument(uri)) {
            	if(null != mQuickMenuFragment) mQuickMenuFragment.updateBookCover(this, mWorkingDirectory, uri);
            }
            else {
            	showToastMsg(getMsg(6));
            }
        }
        else if (requestCode == REQUESTCODE_ASK_PERMISSION_SETTING){
        	if(Settings.System.canWrite(this)){
        		Toast.makeText(HBApplication.getAppContext(), 
        			getString(R.string.success_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
        	}else{
        		Toast.makeText(HBApplication.getAppContext(), 
            	    getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
        	}
        }
    	//for facebook
		if(KBFacebookSDK.getInstance().getCallBackManager() != null) KBFacebookSDK.getInstance().getCallBackManager().onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    }
    
	/**
	 * BookLife quick menu with the same single-instance and tag rules as showQuickMenu, opened
	 * with slide animations.
	 */
	private void showCpQuickMenu(boolean isOpenBookInfo){
		if(mCpQuickMenuFragment == null) {
			mCpQuickMenuFragment = new CpReaderQuickMenuFragment();
			Bundle ext=new Bundle();
			ext.putString("bookId", mBookId);
			ext.putInt("format", 8);
			ext.putBoolean("isImportBook", (mIsImportBook) ? true : false);
			ext.putBoolean("isOpenEditModel", (mIsImportBook) ? true : false);
    		ext.putBoolean("isOpenBookInfo", isOpenBookInfo);
			ext.putBoolean("isNeverOpen", (mIsNeverOpen) ? true : false);
			ext.putInt("popupId", R.id.popLayout);
			mCpQuickMenuFragment.setArguments(ext);
			mCpQuickMenuFragment.setQuickMenuListener(new CpReaderQuickMenuFragment.CpQuickMenuListener() {
				@Override
				public void openLink(String link) {
					// Links open in the current page 100 ms later.
					mHandler.postDelayed(() -> getPreviewPageFragment(mCurrentPosition).openLink(link), 100);
				}
				@Override
				public void closeQuickMenu() {
					getSupportFragmentManager().popBackStack();
					if(mCpQuickMenuFragment != null) mCpQuickMenuFragment.destroyLoader();
					mCpQuickMenuFragment = null;
				}
				// Bookmarks jump by chapter id with their percent; other items jump by chapter
				// title to the start of the chapter. Positions are mirrored for RTL books.
				@Override
				public void selected(ReaderQuickMenuView.QuickMenuItem menuItem, ReaderQuickMenuView.SelectedCursorItem cursor) {
					mHandler.postDelayed(() -> {
						double percent = 0.0;
						int chapPosition;
						if(menuItem == ReaderQuickMenuView.QuickMenuItem.MARK){
							percent = cursor.percent;
							chapPosition = getPositionFromChapterId(String.valueOf(cursor.chapter));
						}else{
							chapPosition = getPositionFromChapterTitle(String.valueOf(cursor.fileName));
						}
						boolean isVer = ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")))? true : false;
						changeChapter(getRealPosition(chapPosition, isVer), percent);
					}, 100);
				}
				// Title of the catalogue entry for the current page. Entries that share a file and
				// tag resolve to the first match at or after the previous match. Example: with
				// keys a, a, b and the current page at index 1, the title of index 0 is returned.
				@Override
				public String getNowChapter(){
					if (mChapterList == null || mChapterList.size() == 0) return "";
					int currentPosition = mCurrentPosition;
					boolean isVer = ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")))? true : false;
					int nowpos = getRealPosition(currentPosition, isVer);
					int temp=0;
					for(int i=0;i<=nowpos;i++) {
						String file=mChapterList.get(i).getHtmlFileName();
                        if(mChapterList.get(i).getFilePathTag() != null
                                && mChapterList.get(i).getFilePathTag().length() > 0) {
                            file += mChapterList.get(i).getFilePathTag();
                        }
						for(int j=temp;j<mChapterList.size();j++) {
							String file2=mChapterList.get(j).getHtmlFileName();
                            if(mChapterList.get(j).getFilePathTag() != null
                                    && mChapterList.get(j).getFilePathTag().length() > 0) {
                                file2 += mChapterList.get(j).getFilePathTag();
                            }
							if(file.equals(file2)) {
								temp=j;
								break;
							}
						}
					}
					return mChapterList.get(temp).getChapterTitle();
				}
			});
		}
		// Does nothing while any fragment tagged quick_menu is shown.
		if(getSupportFragmentManager().findFragmentByTag("quick_menu") != null) return;

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
		transaction.replace(R.id.popLayout, mCpQuickMenuFragment,"quick_menu");
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
    	getSupportFragmentManager().executePendingTransactions();
	}
	
    /**
     * Modal message with a single OK button.
     */
    protected void showOrderBookFailDialog(String msg){
		AlertDialog.Builder builder =  new AlertDialog.Builder( new ContextThemeWrapper(this, R.style.AlertDialog) );
		builder.setCancelable(false);
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.reader_button_ok), new DialogInterface.OnClickListener() {          
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();	
	}
	
    /**
     * Applies a new setting and reloads the pages. The loading screen covers the reload, vertical
     * image caches are dropped, and the target is the stored last read position. An orientation
     * change moves to the mirrored index of the last read chapter.
     */
    private void resetSettingData(BookSetting nowBookSetting){
    	closeHeaderBar();
    	if(!mBookSettingData.getBackgroundColor().equals(nowBookSetting.getBackgroundColor()))
    		setLoadingViewBG(nowBookSetting.getBackgroundColor());
    	setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
    	showLoadingView(false);
    	deleteVerticalImageDir();
    	// The stored percent is a fraction, scaled to 0..100.
    	double readPercent = (Double)(getLastReadPercent()*100);
		int currentPosition = mCurrentPosition;
		int reloadPosition = currentPosition;

		// The mapping uses the new vertical flag, because mBookSettingData still holds the old
		// one.
		if (!mIsBookLife && mBookSettingData.isVertical() != nowBookSetting.isVertical()) {
			reloadPosition = getPositionFromChapter(getLastReadChapter());
			int realPostion = getRealPosition(reloadPosition, nowBookSetting.isVertical());
            assignPositionAndPercent(realPostion, readPercent);
			reloadPosition = realPostion;
		}
		else if (mIsBookLife && mBookSettingData.isBLVertical() != nowBookSetting.isBLVertical()) {
			// For BookLife books, mirroring follows the direction, not the vertical flag.
			reloadPosition = getPositionFromChapter(getLastReadChapter());
			int realPostion = getRealPosition(reloadPosition,(mDirection.equalsIgnoreCase("rtl"))?true:false);
            assignPositionAndPercent(realPostion, readPercent);
			reloadPosition = realPostion;
		}
		else {
            assignPositionAndPercent(reloadPosition, readPercent);
		}
		// The new setting is saved and read back before any page reloads, so loadPageByPosition
		// sees it.
		updateBookSettingData(nowBookSetting);
		mBookSettingData = getBookSettingData();
		refreshBookMarkLocation();
    	setChapterInfoViewParams();

		isSettingNow = true;
		// Example: moving from position 5 to 3 gives a difference of 2, so position 4, now next to
		// the target, is reloaded besides what the pager loads. A difference of 1 reloads both
		// pages.
		if (currentPosition != reloadPosition){
			int changeFilePageNum = currentPosition - reloadPosition;
			mPreviewPager.setCurrentItem(reloadPosition, true);
			if(Math.abs(changeFilePageNum) == 2){
				int loadPoaition = (changeFilePageNum >0)?(currentPosition-1):(currentPosition+1);
				loadPageByPosition(loadPoaition);
			}
			else if(Math.abs(changeFilePageNum) == 1){
				loadPageByPosition(reloadPosition);
				loadPageByPosition(currentPosition);
			}
		}
		else{
			// If the position is unchanged, that page and its neighbours reload.
			loadPageByPosition(reloadPosition);
			if(reloadPosition-1 >= 0) loadPageByPosition(reloadPosition-1);
			if(reloadPosition+1 < getChapterCount()) loadPageByPosition(reloadPosition+1);
		}
    }
    
    /**
     * Converts a book fraction to whole percent for the bar, reversed in mirrored layouts. 0.357
     * gives 35, or 65 when mirrored.
     */
    protected void setSeekBarProgress(double percent){
    	if(mToolView!=null) {
    		double percentRet = (double)((int)(percent*100));
    		if(((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")))){
    			percentRet =  100 - percentRet;
    		}
			mToolView.setSeekBarProgress((int)(percentRet));
        }
    }
    
    /**
     * Entry index for a book percent. The end slot is counted, so 11 entries give 10 percent per
     * entry and 35 percent maps to 3.
     */
    private int getPositionByProgress(int progress){
    	float value = 100.0F/(getChapterCount()-1);
		return (int)(progress/value);
    }
    
    /**
     * Start of the whole reading session, used when no chapter timer exists yet.
     */
    protected void startReadLog(){
    	mStartReadTime = String.valueOf(System.currentTimeMillis());
    }
    /**
     * Starts a chapter timer and resets the page counter for the next chapter log.
     */
    protected void crateReadChapterLog(){
        mReadChapterTime = String.valueOf(System.currentTimeMillis());
        mChapterPageHit = 0;
    }
    
    //寫入log
    protected void endLogChapter(int chapter) {
        // Writes a reading log for the chapter that ends now, with start and end time, page hits,
        // package and import flag, then sends the reading time to Firebase. Chapter 0 is logged as
        // chapter 1.
        if (!( mBookId == null || mBookId.length() == 0)) {
        	com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(4);
            if(chapter == 0) chapter = 1;
        	log.setBookId(mBookId);
            // Before any chapter timer exists, the reading start time is used.
            if(mReadChapterTime == null || mReadChapterTime.equals("")) {
            	mReadChapterTime = mStartReadTime;
            }		
        	log.setStartTime(mReadChapterTime);
        	long nowTime = System.currentTimeMillis();
        	long timeInterval = nowTime - Long.parseLong(mReadChapterTime);
        	log.setEndTime(String.valueOf(nowTime));
        	log.setChapter(String.valueOf(chapter));
        	if(mChapterPageHit < 0) log.setPageHit(String.valueOf(0));
        	else log.setPageHit(String.valueOf(mChapterPageHit));
        	log.setPackageId(mPackageId);
        	log.setIsImport((mIsImportBook)?String.valueOf(1):String.valueOf(0));
        	log.setCategoryId(mBookInfo.getBook_category());
        	BookLogManager.getInstance().insertReadingLog(log);
        	HBApplication.setFirebaseLogEvent(getString(R.string.category_cagegory_book_readtime)+"_"+mBookId, getString(R.string.action_readtime), String.valueOf(chapter), timeInterval);
        }
    }
    
    //寫入log
    protected void saveSearchLogChapter(String mainItem, String keyword, String subItem) {
        // Stores a search, translation or copy log with the keyword and the current chapter id;
        // the caller passes the item codes.
        if (!( mBookId == null || mBookId.length() == 0)) {
        	com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(15);
            log.setKeyword(keyword);
            log.setMainItem(mainItem);
            log.setSubItem(subItem);
        	log.setBookId(mBookId);
        	log.setChapter(String.valueOf(getChapterIdFromPosition(mCurrentPosition)));
        	log.setPackageId(mPackageId);
        	log.setIsImport((mIsImportBook)?String.valueOf(1):String.valueOf(0));
        	log.setCategoryId(mBookInfo.getBook_category());
        	log.setBookshelftype(String.valueOf(mBookLogShelfType));
        	BookLogManager.getInstance().insertLog(log);
        }
    }
    
    /**
     * Articles never show the first-page tip.
     */
    private void showIsFirstPageTips() {
    	if(mIsArticle) return;
    	showToastMsg(getMsg(0));
    }
    
    /**
     * Toast texts by code. Follow messages include the series name, and code 8 has a different
     * text for BookLife books. Unknown codes give an empty string.
     */
    private String getMsg(int type){
    	String msg = "";
    	switch(type) {
    		case 0:
    			msg = "已經是頁首";
    			break;
    		case 1: 
    			msg = "已將\""+subscribeName+"\"加入追蹤";
    			break;
    		case 2: 
    			msg = "加入新刊追蹤失敗";
    			break;
    		case 3:	
    			msg = "已將\""+subscribeName+"\"取消追蹤";
    			break;
    		case 4:
    			msg = "取消新刊追蹤失敗";
    			break;
    		case 5:
    			msg = "已將 "+mBookName+"加入下載!";
    			break;
    		case 6:
    			msg = getString(R.string.reader_book_cover_error);
    			break;
    		case 7:
    			msg = getString(R.string.slide_menu_plz_login);
    			break;
    		case 8:
    			msg = (mIsBookLife)?"此書不支援劃線功能":"直書模式不支援劃線功能";
    			break;
    		case 9:
    			msg = "無此系列書籍";
    			break;
    	}
		return msg;
    }
    
	/**
	 * Only code 20 has a dialog, which is the book error dialog.
	 */
	private void showDialogMsg(int msgType){
		if(msgType == 20) 
			openBookErrorMsg();
	}
	
    /**
     * Can be called from any thread; each new toast replaces the previous one.
     */
    public void showToastMsg(final String msg) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mToast != null)
					mToast.cancel();
				mToast = Toast.makeText(NewEpubReaderActivity.this, msg, Toast.LENGTH_SHORT);
				mToast.show();
			}
		});
	}
    
	private void showChapterInfoTextView(){
		mHandler.post(new Runnable() {
			public void run() {
				mChapterTextView.setVisibility(View.VISIBLE);
				mPageTextView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void closeChapterInfoTextView(){
		mHandler.post(new Runnable() {
			public void run() {
				mChapterTextView.setVisibility(View.GONE);
				mPageTextView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Normal books hide both texts. BookLife books with 0 hide the title and keep the page count;
	 * other values do the reverse.
	 */
	private void closeChapterInfoTextView(final int scrollMode){
		mHandler.post(new Runnable() {
			public void run() {
				if(!mIsBookLife){
					mChapterTextView.setVisibility(View.GONE);
					mPageTextView.setVisibility(View.GONE);
				}
				else{
					if(scrollMode == 0){
						mChapterTextView.setVisibility(View.GONE);
						mPageTextView.setVisibility(View.VISIBLE);
					}
					else{
						mChapterTextView.setVisibility(View.VISIBLE);
						mPageTextView.setVisibility(View.GONE);
					}		
				}
			}
		});
	}
	
	private void setChapterInfoTextView(final String chapterTitle, final int page, final int totalPageNum){
		mHandler.post(new Runnable() {
			public void run() {
				mChapterTextView.setText(chapterTitle);
				mPageTextView.setText(page+"/"+totalPageNum);
			}
		
		});
	}
	
	//依邊界設定調整章節資訊的左右間距
	private void setChapterInfoViewParams(){
		// Side margins follow the text margin setting: margin + 15 dp on the left and margin + 20
		// dp on the right.
		mHandler.post(new Runnable() {
			public void run() {
				int margin = mBookSettingData.getMargin();
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mChapterTextView.getLayoutParams();
				params.setMargins(SystemManager.getInstance().convertDpToPixel(margin+15),params.topMargin,
								  SystemManager.getInstance().convertDpToPixel(margin+20),params.bottomMargin);
		        mChapterTextView.setLayoutParams(params);
			}
		});	
	}
	
	/**
	 * Percent inside a chapter for a book fraction. nowChapter is a pager position, mirrored back
	 * to its entry, and the fraction is truncated to 12 decimals first. Example with 11 entries:
	 * 0.35 in entry 3 gives (0.35 - 0.3) * 10 * 100 = 50.
	 */
	private double getPercentInChapterByBookPercent(int nowChapter, double bookPercent){
		int last = getRealPosition(nowChapter, 
						(((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")))? true : false));
		double d = getChapterCount()-1;
		// Locale.US keeps a dot as the decimal separator, so Double.valueOf can parse the
		// formatted text back.
		NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setRoundingMode(RoundingMode.DOWN);
        formatter.setMaximumFractionDigits(12);
        bookPercent = Double.valueOf(formatter.format(bookPercent));
		// A list with one entry or none gives 0.
		return (d>0)?((bookPercent - (double)last/d)*d*100):0;
	}
	
	/**
	 * Posted to the UI thread. The button is 39 by 36 dp, right-aligned in horizontal normal books
	 * and non-RTL BookLife books and left-aligned otherwise.
	 */
	private void refreshBookMarkLocation(){
		mHandler.post(new Runnable() {
			public void run() {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(SystemManager.getInstance().convertDpToPixel(39.0F), 
												  SystemManager.getInstance().convertDpToPixel(36.0F));
				if((mIsBookLife || !isVerticalMode()) && !(mIsBookLife && mDirection.equalsIgnoreCase("rtl"))){
					params.gravity = Gravity.RIGHT;
				}
				bookMarkImg.setLayoutParams(params);
			}
		});
	}
	
	/**
	 * Articles never show the bookmark.
	 */
	private void showBookMark(){
		if(mIsArticle) return;
		mHandler.post(new Runnable() {
			public void run() {
                bookMarkImg.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void closeBookMark(){
		if(!bookMarkImg.isShown()) return;
		mHandler.post(new Runnable() {
			public void run() {
		       bookMarkImg.setVisibility(View.GONE);
			}
		});
	}

    /**
     * Draw lines loaded from the database for chapters that are in the list. Each keeps the entry
     * index of its chapter.
     */
    private ArrayList<SelectionObj> mSelectionList = new ArrayList<SelectionObj>();

    /**
     * Note tag views currently added to mContentLayout.
     */
    private List<ImageView> mDrawLineImgViewList = new ArrayList<>();

    /**
     * Checks whether a bookmark lies on the page shown, updates the icon, and returns that result.
     * The page spans from its own percent to the next page's percent.
     */
    private boolean checkBookMark() {
        if (!isLastPage(mCurrentPosition)) {
            EPubPreviewPageFragment mCurrentFragment = getPreviewPageFragment(mCurrentPosition);
            if (mCurrentFragment != null && mCurrentFragment.isInitFinished()) {
                int position = mCurrentPosition;
                String chapterid = getChapterIdFromPosition(
                        getRealPosition(position, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))));
                double currPercent = 0;
                double nextPercent = 0;
                // Pages are numbered from 1. Example with 4 pages, on page 2: the span is 25 to 50
                // percent. On the last page both ends are 75.
                int currentPage = mCurrentFragment.getCurrentPage();
                if (currentPage > 0) {
                    currPercent = getPercentInChapter(currentPage, mCurrentFragment.getPageCount());
                }
                currentPage = currentPage + 1;
                if (currentPage > mCurrentFragment.getPageCount()) {
                    if (currentPage - 1 > 0) {
                        nextPercent = getPercentInChapter(currentPage - 1, mCurrentFragment.getPageCount());
                    }
                } else {
                    nextPercent = getPercentInChapter(currentPage, mCurrentFragment.getPageCount());
                }

                // Chapter ids are parsed as integers for the bookmark lookup.
                final boolean exist = BookLogic.getInstance().checkBookMarkExistByChapterPercent(mBookId, Integer.valueOf(chapterid), currPercent,
                        nextPercent);

                mHandler.post(new Runnable() {
                    public void run() {
                        // Mirrored layouts use the second icon set, matching the bookmark's
                        // left-side position.
                        if ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                            bookMarkImg.setBackgroundDrawable(exist ? getResources().getDrawable(R.drawable.bookmark2_done)
                                    : getResources().getDrawable(R.drawable.bookmark2_none));
                        } else {
                            bookMarkImg.setBackgroundDrawable(exist ? getResources().getDrawable(R.drawable.bookmark_done)
                                    : getResources().getDrawable(R.drawable.bookmark_none));
                        }
                    }
                });
                return exist;
            }
        }
        return false;
    }

    // 點選書籤時
    protected void toggleBookMark() {
        // Requires a logged-in, non-experience account. Adds a bookmark with a page snapshot when
        // none covers this page; otherwise removes the bookmarks and their files in that span.
        // Then refreshes the icon.
        if (!PersonalLogic.getInstance().isLogin()) {
            showToastMsg(getMsg(7));
            return;
        } else if (PersonalLogic.getInstance().isExperience()) {
            showToast(getResources().getString(R.string.experience_toast_no_favorite));
            return;
        } else {

            EPubPreviewPageFragment mCurrentFragment = getPreviewPageFragment(mCurrentPosition);
            if (mCurrentFragment != null && mCurrentFragment.isInitFinished()) {
                double nextPercent = 0;

                String chapterid =
                        getChapterIdFromPosition(getRealPosition(mCurrentPosition, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))));
                // The page's own percent is stored together with the span that lookups use.
                double percent = mCurrentFragment.getCurrentPagePercent();

                double currPercent = getPercentInChapter(mCurrentFragment.getCurrentPage(), mCurrentFragment.getPageCount());

                if (mCurrentFragment.getCurrentPage() + 1 > mCurrentFragment.getPageCount()) {
                    nextPercent = getPercentInChapter(mCurrentFragment.getCurrentPage(), mCurrentFragment.getPageCount());
                } else {
                    nextPercent = getPercentInChapter(mCurrentFragment.getCurrentPage() + 1, mCurrentFragment.getPageCount());
                }

                if (!BookLogic.getInstance().checkBookMarkExistByChapterPercent(mBookId, Integer.valueOf(chapterid), currPercent, nextPercent)) {
                    // The snapshot file is named after the current time in ms and kept in the
                    // bookmark folder. Save errors are ignored, and the bookmark is still
                    // inserted.
                    String name = System.currentTimeMillis() + "";
                    String path = BookManager.getInstance().getPersonalBookMarkDir() + name;
                    Bitmap bmp = mCurrentFragment.getCurrentPageCatch();
                    if (bmp != null) {
                        try {
                            FileOutputStream fout = new FileOutputStream(path);
                            bmp.compress(Bitmap.CompressFormat.PNG, 90, fout);
                            fout.close();

                        } catch (IOException e) {
                        }
                        // The snapshot bitmap is recycled after saving, so it must not be used
                        // afterwards.
                        if (!bmp.isRecycled()) {
                            bmp.recycle();
                        }
                    }

                    BookLogic.getInstance().insertBookMarkByPercentInChapter(mBookId, Integer.valueOf(chapterid), percent, currPercent, nextPercent, name);
                } else
                // 此頁已有書籤，刪除書籤
                {
                    BookLogic.getInstance().deleteBookMarkFileByPercent(mBookId, Integer.valueOf(chapterid), currPercent, nextPercent);

                    BookLogic.getInstance().deleteCurrentUserBookmarkByPercentInChapter(mBookId, Integer.valueOf(chapterid), currPercent, nextPercent);
                }

                checkBookMark();

            }
        }
    }

    // 初始化畫線Loader
    private void initDrawLineLoader() {
        // Loader 0 keeps mSelectionList in step with this book's draw lines for the current user.
        // onLoadFinished runs again whenever the loader delivers a new cursor.
        LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return BookLogic.getInstance().getDrawLineLoader(getCurrentUserId(), mBookId);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // Tags are cleared only when the number of rows changes.
                if (cursor.getCount() != mSelectionList.size()) {
                    cleanDrawlineTag();
                }
                mSelectionList.clear();
                int indexColIndex = cursor.getColumnIndex(BookDrawLineTable._id);
                int chapterColIndex = cursor.getColumnIndex("chapter");
                int percentColIndex = cursor.getColumnIndex("percent");
                int startOffsetColIndex = cursor.getColumnIndex("startOffset");
                int endOffsetColIndex = cursor.getColumnIndex("endOffset");
                int contentColIndex = cursor.getColumnIndex("content");
                int noteColIndex = cursor.getColumnIndex("note");
                int colorColIndex = cursor.getColumnIndex("color");

                if (cursor.moveToFirst()) {
                    do {
                        try {
                            int chapter = cursor.getInt(chapterColIndex);
                            // Rows for chapters not in the list are dropped; a bad row is logged
                            // and skipped.
                            int position = getPositionFromChapter(chapter);
                            if (position != -1) {
                                SelectionObj selectObj = new SelectionObj(position);
                                selectObj.setId(cursor.getLong(indexColIndex));
                                selectObj.setChapter(cursor.getInt(chapterColIndex));
                                selectObj.setPercent(cursor.getDouble(percentColIndex));
                                selectObj.setStartOffset(cursor.getInt(startOffsetColIndex));
                                selectObj.setEndOffset(cursor.getInt(endOffsetColIndex));
                                selectObj.setText(cursor.getString(contentColIndex));
                                selectObj.setNote(cursor.getString(noteColIndex));
                                selectObj.setColor(cursor.getString(colorColIndex));
                                mSelectionList.add(selectObj);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                    // Highlights are redrawn right away only once the pager exists. Before that,
                    // pages draw them in onPageInitFinished.
                    if (mIsReaderInitFinished) {
                        restoreHightLight(mCurrentPosition);
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
            }
        });
    }

    // 回復畫線
    private void restoreHightLight(int position) {
        // The first call after mPausedSinceHighlightRestore is set consumes the flag. In vertical
        // mode that call restores nothing.
        if (mPausedSinceHighlightRestore) {
            mPausedSinceHighlightRestore = false;
            if (isVerticalMode()) {
                return;
            }
        }
        // Sends the chapter's highlights to the page at this position. Each selection's entry
        // index is mirrored to a pager position for comparison, and selections missing either
        // offset are skipped.
        EPubPreviewPageFragment mCurrentFragment = getPreviewPageFragment(position);
        if (mCurrentFragment != null && mCurrentFragment.isInitFinished()) {
            ArrayList<String> arrayList = new ArrayList<String>();
            for (int i = 0; i < mSelectionList.size(); i++) {
                // 判斷畫線是否在此頁
                if (getRealPosition(mSelectionList.get(i).getPosition(), (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) == position) {
                    SelectionObj tmp = mSelectionList.get(i);
                    if (tmp.getStartOffset() != -1 && tmp.getEndOffset() != -1) {
                        arrayList.add(tmp.toArrayString());
                    }
                }
            }
            mCurrentFragment.restoryHighLight(arrayList);
        }
    }

    // 建立BookDrawLine物件
    private BookDrawLine parseSelectionObjToDrawLine(SelectionObj selectObj) {
        // Copies a selection into a new BookDrawLine for the current user and book.
        String userid = getCurrentUserId();
        BookDrawLine bookDrawLine = new BookDrawLine(userid, mBookId);
        bookDrawLine.setChapter(selectObj.getChapter());
        bookDrawLine.setPercent(selectObj.getPercent());
        bookDrawLine.setPercentInChapter(selectObj.getPercentInChapter());
        bookDrawLine.setStartOffset(selectObj.getStartOffset());
        bookDrawLine.setEndOffset(selectObj.getEndOffset());
        bookDrawLine.setContent(selectObj.getText());
        bookDrawLine.setNote(selectObj.getNote());
        bookDrawLine.setColor(selectObj.getColor());
        return bookDrawLine;
    }
    // 編輯筆記 Dialog

    private void showEditNoteView(int position, SelectionObj mSelectionObj, final boolean isNoteMode) {
        // Vertical mode opens no editor.
        if (isVerticalMode()) {
            return;
        }

        NewEPubChapterData mEpubChapterData = getChapterDataFromPosition(position);
        if (mEpubChapterData == null) {
            return;
        }

        final BookDrawLine bookDrawLine = getDrawLineByDBId(mSelectionObj.getId());
        MyDocumentData myDocumentData = new MyDocumentData();
        myDocumentData.setBookid(mBookId);
        myDocumentData.setUserid(getCurrentUserId());
        myDocumentData.setBookname(mBookName);
        myDocumentData.setChaptername(mEpubChapterData.getChapterTitle());
        myDocumentData.setChapter(String.valueOf(mSelectionObj.getChapter()));
        myDocumentData.setPercent(mSelectionObj.getPercent());
        myDocumentData.setNote(bookDrawLine != null ? bookDrawLine.getNote() : "");
        myDocumentData.setContent(mSelectionObj.getText());
        myDocumentData.setColor(mSelectionObj.getColor());
        myDocumentData.setIndexId(String.valueOf(mSelectionObj.getId()));
        // Tablets edit in a dialog. Phones open a full fragment: the note editor for new notes, or
        // the draw-line page for tags. Closing a phone editor redraws the highlights.
        if (SystemManager.getInstance().isPad()) {
            MyDocumentDrawlineDialog.DrawLineEditNoteDialogListener mListener = new MyDocumentDrawlineDialog.DrawLineEditNoteDialogListener() {
                @Override
                public void onSave() {
                    BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onDelete() {
                }
            };
            MyDocumentDrawlineDialog myDocumentNoteDialog = new MyDocumentDrawlineDialog(NewEpubReaderActivity.this, R.style.MydocumentDialog, myDocumentData,
                    isNoteMode, false, mListener);
            myDocumentNoteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            myDocumentNoteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            myDocumentNoteDialog.show();
        } else {
            Bundle args = new Bundle();
            args.putString("type", "DrawLineNote");
            args.putString("BookId", mBookId);
            args.putString("getNote", myDocumentData.getNote());
            args.putString("Color", myDocumentData.getColor());
            args.putDouble("Percent", mSelectionObj.getPercent());
            args.putString("UserId", SystemManager.getInstance().getCurrentUser());
            if (isNoteMode) {
                args.putInt("Chapter", mSelectionObj.getChapter());
                if (myDocumentData.getIndexId() != null) {
                    args.putLong("indexId", Long.valueOf(myDocumentData.getIndexId()));
                }
                MyDocumentNoteFragment f = new MyDocumentNoteFragment();
                f.setArguments(args);
                MyDocumentNoteFragment.NoteEditListener mListener = new MyDocumentNoteFragment.NoteEditListener() {
                    @Override
                    public void onSave() {
                        BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
                    }

                    @Override
                    public void onFinish() {
                        restoreHightLight(position);
                    }

                    @Override
                    public void onDelete() {
                    }
                };
                f.setEditNoteDialogListener(mListener);
                addFragment(f, R.anim.bottom_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.bottom_out);
            } else {
                MyDocumentDrawlineFragment f = new MyDocumentDrawlineFragment();
                args.putString("Chapter", String.valueOf(mSelectionObj.getChapter()));
                args.putString("indexId", myDocumentData.getIndexId());
                args.putString("Content", myDocumentData.getContent());
                args.putString("ChapterName", myDocumentData.getChaptername());
                args.putString("getNote", myDocumentData.getNote());
                args.putString("PageNo", myDocumentData.getPageno());
                args.putString("LastModifiedTime", myDocumentData.getLastModifiedTime());
                args.putString("fileName", myDocumentData.getFilename());
                args.putString("bookName", myDocumentData.getBookname());
                args.putBoolean("isOpenBookOrInfo", true);
                f.setArguments(args);
                MyDocumentDrawlineFragment.DrawLineEditNoteListener mListener = new MyDocumentDrawlineFragment.DrawLineEditNoteListener() {
                    @Override
                    public void onSave() {
                        BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.DRAWLINE);
                    }

                    @Override
                    public void onFinish() {
                        restoreHightLight(position);
                    }

                    @Override
                    public void onDelete() {
                    }
                };
                f.setEditNoteDialogListener(mListener);
                addFragment(f, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
            }
        }
    }

    // 依照DB Index取得BookDrawLine
    private BookDrawLine getDrawLineByDBId(long mDrawLineId) {
        // Looks up the draw line by database id, passed as text.
        return BookLogic.getInstance().getDrawLineByDbId(String.valueOf(mDrawLineId));
    }

    // 更新BookDrawLine
    private long updateDrawLine(BookDrawLine bookDrawLine) {
        // Returns the database id of the inserted or updated row.
        return BookLogic.getInstance().insertOrUpdateDrawLine(getCurrentUserId(), mBookId, bookDrawLine.getChapter(), bookDrawLine);
    }

    // 刪除BookDrawLine
    private void deleteDrawLine(BookDrawLine bookDrawLine) {
        BookLogic.getInstance().deleteDrawLine(getCurrentUserId(), mBookId, bookDrawLine.getChapter(), bookDrawLine.getStartOffset(), bookDrawLine.getEndOffset());
    }

    // 顯示換頁時的標籤
    private void checkDrawlineTag(int position) {
        // Rebuilds the note tags for a page. Tags appear only on horizontal normal pages and only
        // for highlights on the current page that carry a note. Each tag is 30 dp square, and tags
        // start 15 dp in and sit 40 dp apart.
        cleanDrawlineTag();
        if (isVerticalMode() || mIsArticle) {
            return;
        }

        if (mSelectionList.size() == 0) {
            return;
        }

        EPubPreviewPageFragment mCurrentFragment = getPreviewPageFragment(position);
        // 如果為null，則離開
        if (mCurrentFragment == null) {
            return;
        }
        ArrayList<Long> indexList = mCurrentFragment.getCurrectPageHighLightID();

        if (indexList.size() == 0) {
            return;
        }
        // Number of 40 dp tag slots across the width after a 30 dp margin. Example at density 2:
        // 660 px left gives 8 slots.
        final int maxTagCount = (int) ((int) (SystemManager.getInstance().convertDpToPixel(mDeviceWidth) - 30 * mDeviceDensity) / (40 * mDeviceDensity));
        int marginLeft_dp = 15;
        int marginLeft_pixel = (int) (marginLeft_dp * mDeviceDensity);

        int count = 0;
        for (int i = 0; i < mSelectionList.size(); i++) {
            final SelectionObj tmp = mSelectionList.get(i);
            // The count includes highlights without notes, and the loop stops at the
            // maxTagCount-th highlight found on the page.
            if (tmp != null && indexList.contains(tmp.getId())) {
                count++;
                // 若大於等於maxTagCount，則return
                if (count >= maxTagCount) {
                    return;
                }

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(SystemManager.getInstance().convertDpToPixel(30.0f), SystemManager.getInstance().convertDpToPixel(30.0f));
                layoutParams.setMargins(marginLeft_pixel, 0, 0, 0);
                ImageView img = new ImageView(this);

                // The colour string picks one of five tag images; an unknown colour gets the white
                // tag.
                if (tmp.getNote() != null && !tmp.getNote().equals("")) {
                    if (tmp.getColor() != null && tmp.getColor().equals("rgba(255,222,0,0.3)")) {
                        img.setBackgroundResource(R.drawable.tag_yellow);
                    } else if (tmp.getColor() != null && tmp.getColor().equals("rgba(82,209,246,0.3)")) {
                        img.setBackgroundResource(R.drawable.tag_blue);
                    } else if (tmp.getColor() != null && tmp.getColor().equals("rgba(255,121,249,0.3)")) {
                        img.setBackgroundResource(R.drawable.tag_pink);
                    } else if (tmp.getColor() != null && tmp.getColor().equals("rgba(199,237,108,0.3)")) {
                        img.setBackgroundResource(R.drawable.tag_green);
                    } else {
                        img.setBackgroundResource(R.drawable.tag_white);
                    }

                    // Opening the editor from a tag requires login.
                    img.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View mView) {
                            // 若為登入狀態則顯示，否則提示登入
                            if (PersonalLogic.getInstance().isLogin()) {
                                showEditNoteView(position, tmp, false);
                                BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE, BookLogManager.MyDocSubType.MEMO_COLOR_NOTE,
                                        false);
                            } else {
                                showUnLoginToast();
                            }
                        }
                    });
                    mContentLayout.addView(img, layoutParams);
                    mDrawLineImgViewList.add(img);
                    marginLeft_pixel = (int) (marginLeft_pixel + 40 * mDeviceDensity);
                }
            }

        }
    }

    public void showUnLoginToast() {
        showToastMsg(getMsg(7));
    }

    // 清除標籤
    private void cleanDrawlineTag() {
        // Removes views directly, so it must be called on the UI thread.
        for (ImageView imageView : mDrawLineImgViewList) {
            mContentLayout.removeView(imageView);
        }
        mDrawLineImgViewList.clear();
    }

    // 隱藏標籤
    private void hideDrawlineTag() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImageView imageView : mDrawLineImgViewList) {
                    imageView.setVisibility(View.GONE);
                }
            }
        });
    }

    // 顯示標籤
    private void showDrawlineTag() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImageView imageView : mDrawLineImgViewList) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Only URLs containing a known image extension open the viewer. The bitmap is loaded from the
     * book files.
     */
    private void showImgViewer(final String url) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (url.contains("jpg") || url.contains("png") || url.contains("gif") || url.contains("jpeg")) {
                    zoomInView.setVisibility(View.VISIBLE);
                    Bitmap mBitmap = GetURLBitmap(url);
                    zoomInView.setBitmap(mBitmap);
                }
            }
        });
    }

    private void closeImgViewer() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (zoomInView != null) {
                    zoomInView.clearBitmap();
                }
            }
        });
    }

    /**
     * True while the viewer is visible.
     */
    private boolean isShowImgViewer() {
        return zoomInView != null && zoomInView.getVisibility() == View.VISIBLE;
    }

    // 判斷是否為直式模式
    private boolean isVerticalMode() {
        // Returns false before settings load. BookLife books use their own vertical flag.
        if (mBookSettingData != null) {
            return mIsBookLife ? mBookSettingData.isBLVertical() : mBookSettingData.isVertical();
        }
        return false;
    }
    /**
     * Tips fragment while it is shown; the back key closes its tips before anything else.
     */
    private OperationTipsFragment mOperationTipsFragment;

    /**
     * Whether the import edit tips should appear. checkIsShowEditTips derives it from the book's
     * warning flag.
     */
    private boolean mIsShowEditTips = false;
    private CustomAlertDialogBuilder mEditTipsDialog;

    /**
     * Current audio player. tmpPlayer holds it while paused, so rePlayAudio can resume it.
     */
    private MediaPlayer player = null;
    private MediaPlayer tmpPlayer ;
    /**
     * TTS install prompt. It is non-null while shown, so showTTSIsNoInstalledDialog opens only
     * one.
     */
    private CustomAlertDialogBuilder mTTSTipsDialog;
    // The engine reports from its own thread; the pages' TTS buttons follow on the UI thread, and
    // the pager follows the speech into the next chapter.
    private TTSPlayer.TTSPlayerListener mTTSListener = new TTSPlayer.TTSPlayerListener() {
        @Override
        public void onPlayStart(int position) {
            runOnUiThread(() -> setAllTTSMenuStatus(true));
        }

        // Positions from the player are mirrored back to pager positions, and the pager moves
        // without animation.
        @Override
        public void onPlayNextChapter(int position) {
            runOnUiThread(() -> mPreviewPager.setCurrentItem(getRealPosition(position,
                    (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))), false));
        }

        @Override
        public void onPlayStop(int position) {
            runOnUiThread(() -> setAllTTSMenuStatus(false));
        }

        @Override
        public void onChapterPlayFinish(int position) {
        }

        @Override
        public boolean isFilterChapter(int position) {
            // mChapterList holds only chapters that checkIsFilterChapter let through.
            return false;
        }
    };

    /**
     * Reading-direction tips view that showReadTipsView adds to popLayout.
     */
    private View mReaderAlertView;
    /**
     * 從書籍目錄中取得圖片
     * @param url
     * @return
     */
    private Bitmap GetURLBitmap(String url)
    {
        // Loads an image from the unpacked book as RGB_565. On OutOfMemoryError it retries with
        // inSampleSize 2, 4, 6 and 8, five attempts in all. A missing file or any other error
        // gives null.
        Bitmap bitmap = null;

        // Web URLs that point into an images folder are cut to the path from images/ onward, which
        // is then read relative to the book HTML path.
        if (url.startsWith("http") && url.indexOf("images/") > 0)
        {
            url = url.substring(url.indexOf("images/"), url.length());
        }

        String str = mBookHtmlPath + url;

        try
        {
            File imgFile = new File(str);
            if (imgFile.exists()){
                /*此處大小的限制值非常重要設定太大會有 out-of-memory 的問題出現*/
                BitmapFactory.Options options = new BitmapFactory.Options();
                /*再內存較少的機顯上面顯示圖片開啟RGB565選項會比較省內存*/
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                /*清理原先的內存*/
                options.inPurgeable = true;
                options.inInputShareable = true;

                int scala = 0;

                boolean keepFor = false;

                do{
                    try
                    {
                        //decode bitmap
                        bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

                        int width = 2048;
                        int hight = 2048;

                        if (bitmap.getWidth() > width)
                            options.outWidth = width;

                        if (bitmap.getHeight() > hight)
                            options.outHeight = hight;

                        if (bitmap.getWidth() > width || bitmap.getHeight() > hight)
                        {
                            bitmap.recycle();
                            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                        }

                        keepFor = false;
                    }
                    catch (OutOfMemoryError e)
                    {
                        e.printStackTrace();
                        scala += 2;
                        options.inSampleSize = scala;
                        options.outWidth = -1;
                        options.outHeight = -1;
                        keepFor = true;
                    }
                }while(keepFor && scala < 9);

            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    private void openLink(String url, String msg)
    {
        int pos = getPositionFromFileUrl(url);
        if(mIsBookLife && pos != -1){
            boolean isAlreadyReverse = (!mIsBookLife && isVerticalMode()) ||
                    (mIsBookLife && mDirection.equalsIgnoreCase("rtl"));
            //因為CP book的chapter與data的chapter列表index位置，
            //無法一起一反的問題，所以要做轉換，
            pos = getRealPosition(pos, isAlreadyReverse);
        }
        if (pos >= 0)
        {
            changeChapter(pos, 0);
        }
        else
        {
            if (url.startsWith("tel:"))
            {
                openPhone(url);
            }
            else if (url.startsWith("mailto:"))
            {
                openEmail(url);
            }
            else if (url.startsWith("http") || url.startsWith("www"))
            {
                if (HBApplication.getInstance().isNetworkConnectivity()){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.startsWith("www") ? "http://" + url : url));
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * 開啟電話功能
     * @param Phone
     */
    private void openPhone(String Phone)
    {
        // Any failure starting the dialer shows a toast with the number.
        try
        {
            Uri uri = Uri.parse(Phone);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(NewEpubReaderActivity.this, "無法播打「"+ Phone +"」此號碼！",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 開啟郵件功能
     * @param address
     */
    private void openEmail(String address)
    {
        // Opens a send intent carrying only the recipient from the mailto link.
        Intent Email = new Intent(Intent.ACTION_SEND);

        //發送檔案或 jpg 檔要使用
        Email.setType("application/octet-stream");

        //設定電子郵件位址
        Email.putExtra(Intent.EXTRA_EMAIL, new String[] {MailTo.parse(address).getTo()});

        //郵件標題
        Email.putExtra(Intent.EXTRA_SUBJECT,"");

        //郵件內容
        Email.putExtra(Intent.EXTRA_TEXT, "");

        //開啟郵件程式
        startActivity(Email);
    }

    /**
     * 取得當前頁面的 file name 對應正確的 chapter list 的 position
     */
    private int getPositionFromFileUrl(String url)
    {
        // Matches the whole URL exactly against each entry's HTML file name; returns -1 when none
        // matches.
        int pos = -1;

        if (mChapterList != null && mChapterList.size() > 0)
        {
            for (int i = 0; i < mChapterList.size(); i++) {
                if (mChapterList.get(i) != null) {
                    if (url.equals(mChapterList.get(i).getHtmlFileName())) {
                        pos = i;
                        return pos;
                    }
                }
            }
        }
        return pos;
    }
    
    /** 是否為 VIP 書櫃的文章 **/
    private boolean getIsVipShelf(){
        // Articles opened from shelf type 2 count as VIP-shelf items.
        return mIsArticle && mBookLogShelfType == 2;
    }

    /**設置閱讀介面第一次顯示介紹**/
    private void showReadTipsView() {
        // Reads the stored vertical flag straight from the settings table, where "1" means
        // vertical. When the tip is closed, the edit and turn-page tips follow.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isVertical = false;
                Cursor cursor = BookDBManager.getInst().getSetting(SystemManager.getInstance().getCurrentUser());
                if (cursor.moveToFirst()) {
                    String verticalTxt = cursor.getString(cursor.getColumnIndexOrThrow(mIsBookLife ? "isBLVertical" : "isVertical"));
                    isVertical = verticalTxt != null && verticalTxt.equals("1"); // [1] 垂直; [0] 水平
                }
                boolean isVipShelf = getIsVipShelf();
                mReaderAlertView = new ReaderAlertView(NewEpubReaderActivity.this, isVertical,false, isVipShelf, new ReaderAlertView.readerAletrListen() {
                    //關閉提示關閉按鈕事件
                    @Override
                    public void cancelAlert() {
                        if (mReaderAlertView != null) {
                            popLayout.removeView(mReaderAlertView);
                        }
                        //做完閱讀方向提示後，接著顯示書籍資訊編輯提示與翻頁提示
                        showBookInfoEditTips();
                        showTurnPageTipsView();

                    }
                });
                popLayout.addView(mReaderAlertView);
            }
        });
    }

    private OperationTipsFragment.TipsType getTipsType(boolean isArticle) {
        // Portrait orientation gets the phone tips; any other orientation gets the tablet tips.
        int iEreaderInitConf = getResources().getConfiguration().orientation;
        return (isArticle) ? (iEreaderInitConf == Configuration.ORIENTATION_PORTRAIT) ? OperationTipsFragment.TipsType.EPUB_READER_ARTICLE
                : OperationTipsFragment.TipsType.EPUB_READER_ARTICLE_PAD
                : (iEreaderInitConf == Configuration.ORIENTATION_PORTRAIT) ? OperationTipsFragment.TipsType.EPUB_READER_BOOK
                : OperationTipsFragment.TipsType.EPUB_READER_BOOK_PAD;
    }

    /** 顯示操作提示 */
    private void showOperationTips(OperationTipsFragment.TipsType type) {
        // Collected articles outside the VIP shelf skip the tips. Closing the tips pops them and
        // then shows the edit and turn-page tips.
        boolean isVipShelf = getIsVipShelf();
        //只有實體是作品的才要應該檢查收藏、是否已加入文庫，其他都應該顯示，所以在這加入 e-Reader 閱讀器實體收藏判斷
        if (mIsArticle && mIsCollected && !isVipShelf) {
           return;
        }
        if (mHandler != null) {
            mHandler.post(() -> {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                mOperationTipsFragment = new OperationTipsFragment();
                mOperationTipsFragment.setTipsType(type);
                mOperationTipsFragment.setListener(() -> {
                    getSupportFragmentManager().popBackStack();
                    mOperationTipsFragment = null;

                    showBookInfoEditTips();
                    showTurnPageTipsView();
                });
                fragmentTransaction.add(R.id.popLayout, mOperationTipsFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
            });
        }
    }

    protected void checkIsShowEditTips() {
        // Edit tips keep showing until the warning flag is stored for this book.
        mIsShowEditTips = !mBookInfo.getIsWarning();
    }

    protected void updateIsShowEditTips(boolean isShow)
    {
        // Stores the warning flag for this user and book.
        String account = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().updateBookDownloadedIsWarning(
                account, this.mBookId, isShow);
    }

    /** 顯示書籍資訊編輯提示 **/
    protected synchronized void showBookInfoEditTips() {
        // Runs only for imported books while the flag is set. The dialog field is checked both
        // before and inside the posted task, so two quick calls show a single dialog.
        if(!mIsImportBook || !mIsShowEditTips) return;

        //避免重複顯示
        if (mEditTipsDialog != null) return;

        mHandler.post(() -> {
            if (mEditTipsDialog != null) return;
            // The quick menu opens on its book-info page first, and the dialog sits on top of it.
            if (mIsBookLife)
                showCpQuickMenu(true);
            else
                showQuickMenu(true);
            
            mEditTipsDialog = new CustomAlertDialogBuilder(NewEpubReaderActivity.this,
                    R.style.ShelfBookInfoDialog, getString(R.string.book_info_edit_tips_msg),
                    getString(R.string.book_info_edit_tips_write_later),
                    getString(R.string.book_info_edit_tips_write_now),
                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                        //左邊的按鈕事件
                        @Override
                        public void onLeftBtnOnClick() {
                            // Never-opened books do not store the flag, so the tips return on the
                            // next open. The left button also closes the quick menu; the right one
                            // leaves it open for editing.
                            if (!mIsNeverOpen)
                                updateIsShowEditTips(true);
                            mEditTipsDialog.dismiss();
                            getSupportFragmentManager().popBackStack();
                            if (mQuickMenuFragment != null)
                                mQuickMenuFragment.destroyLoader();
                            mQuickMenuFragment = null;
                        }

                        //右邊的按鈕事件
                        @Override
                        public void onRightBtnOnClick() {
                            if (!mIsNeverOpen)
                                updateIsShowEditTips(true);
                            mEditTipsDialog.dismiss();
                        }
                    });
            mEditTipsDialog.setCancelable(false);
            mEditTipsDialog.show();
            mIsShowEditTips = false;
        });
    }

    /**
     * 播放音訊檔
     */
    private void playAudio(String filePath, String htmlNo)
    {
        //暫停 TTS
        if(ttsIsPlaying())
            ttsPause();

        // URL decoding turns escaped characters back into file name characters.
        try {
            //java.io.FileNotFoundException 解決: //因為這邊有進行編碼路徑上若含有特殊字符會產生無法存取
            filePath = URLDecoder.decode(filePath, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Acts as a toggle. A running player is stopped and released, and nothing new starts.
        // Otherwise playback starts only when the title contains "audio".
        if(player != null){
            player.stop();
            player.release();
            if (tmpPlayer == player) tmpPlayer = null;
            player = null;
        } else if (htmlNo.contains("audio")) {
            try{
                player = new MediaPlayer();
                player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                URL url = new URL(filePath);

                // Web audio needs a connection, but the file is still opened from the URL's path.
                if (filePath.contains("http://"))
                {
                    //有網路才能播放音檔
                    if (!SystemManager.getInstance().checkNetWorkState(NewEpubReaderActivity.this))
                        return;
                }

                // Reads from the path part of the URL through a file descriptor. The stream is
                // closed once the descriptor has been handed to the player.
                File photo = new File(url.getFile());
                //创建一个文件输入流
                FileInputStream fis = new FileInputStream(photo);

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        cancelAudioNotification();
                    }
                });
                /*
                * 設置多媒體要播放的檔案，因為在SD卡上需透過絕對路徑，
                * 所以以setDataSource(FileDescriptor fd)來設置
                * */
                try {
                    player.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
                // prepare runs synchronously on the calling thread before start.
                player.prepare();

                //播放音樂
                player.start();
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止播放音訊檔
     */
    private void stopAudio()
    {
        // Releases the player. A paused copy in tmpPlayer is dropped too, so it cannot be resumed.
        if(player != null){
            //停止播放音樂
            player.stop();
            player.release();
            if (tmpPlayer == player) tmpPlayer = null;
            player = null;
        }

    }
    /**
     * 暫停播放音訊檔
     */
    private void pauseAudio()
    {
        // Only a player that is playing is paused and remembered.
        if(player != null){
            if(player.isPlaying()){
                tmpPlayer = player;
                player.pause();
            }

        }
    }
    /**
     * 繼續播放音訊檔
     */
    private void rePlayAudio()
    {
        //暫停 TTS
        if(ttsIsPlaying())
            ttsPause();

        // Resumes only audio that pauseAudio paused.
        if(tmpPlayer != null){
            tmpPlayer.start();
        }
    }

    /**
     * 播放影音檔
     */
    private void playVideo(String filePath, String htmlNo)
    {
        // Web videos open in an external viewer when online. Local files are shared through a
        // FileProvider uri with read permission granted.
        try {
            //java.io.FileNotFoundException 解決: //因為這邊有進行編碼路徑上若含有特殊字符會產生無法存取
            filePath = URLDecoder.decode(filePath, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (filePath.contains("http://"))
        {
            //有網路才能播放影片
            if (!SystemManager.getInstance().checkNetWorkState(NewEpubReaderActivity.this))
                return;
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setDataAndType(Uri.parse(filePath), "video/*");
            try {
                startActivity(webIntent);
            }
            catch(ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this,"請安裝合適的影片播放軟體。", Toast.LENGTH_LONG).show();
            }
            return;
        }

        if(filePath.contains("file://")){
            filePath = filePath.substring(7);
        }

        File videoFile = new File(filePath);
        Uri videoUri = FileProvider.getUriForFile(this, "com.she.eReader.eink.fileprovider", videoFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoUri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this,"請安裝合適的影片播放軟體。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resumes the vertical pager inside a loaded page; the end page and out-of-range positions are
     * skipped.
     */
    private void resumeVerticalPageFragment(int position) {
        if (position >= 0 && !isLastPage(position)) {
            EPubPreviewPageFragment fragment = null;
            fragment = getPreviewPageFragment(position);
            if(fragment != null)
                fragment.resumeVerticalViewPager();
        }
    }

    /**
     * Pauses the vertical pager inside a loaded page, with the same skips as
     * resumeVerticalPageFragment.
     */
    private void pauseVerticalPageFragment(int position) {
        if (position >= 0 && !isLastPage(position)) {
            EPubPreviewPageFragment fragment = null;
            fragment = getPreviewPageFragment(position);
            if(fragment != null)
                fragment.pauseVerticalViewPager();
        }
    }

    //清空本書的垂直預覽圖快取
    private void deleteVerticalImageDir(){
        // The folder is per book, and deleteTree removes it with its contents.
        if(mBookId != null) {
            String imageDir = BookManager.getInstance().getEPubBookVerticalImageDir(mBookId);
            //刪除垂直預覽圖目錄
            FileUtil.deleteTree(imageDir);
        }
    }

    private void toggleTTS(){
        // Starts or pauses TTS for the current chapter. The cover and the end page are not read,
        // and a missing engine prompts installation. The first call may only create the player and
        // then return while it is not ready.
        int realPos = getRealPosition(mCurrentPosition, (!mIsBookLife && isVerticalMode()) ||
                (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
        if(isFirstChapter(realPos)){
            //封面不朗讀
            NewEPubChapterData chapterData = getChapterDataFromPosition(realPos);
            if(chapterData == null || chapterData.getChapterTitle().equals("封面")){
                return;
            }
        }
        if(isLastPage(realPos)) return;
        if(!isTTSInstalled()){
            showTTSIsNoInstalledDialog();
            return;
        }
        if(mTTS == null)
            initTTS();
        if(!isTTSReady()) return;

        // While speech is playing a tap pauses it; otherwise the chapter is queued from the stored
        // start word.
        if (ttsIsPlaying()) {
            ttsPause();
        } else {
            //如果有ready才執行
            mTTS.setStartWord(mTTSStartWord);
            ttsAddChapter(realPos);
        }
    }

    /**
     * Queuing TTS pauses embedded audio first.
     */
    private void ttsAddChapter(int position){
        if(!isTTSReady()) return;
        //要播放語音時，目前在播放音樂，就停掉
        pauseAudio();
        mTTS.addQueue(position);
    }

    private void ttsStop(){
        if(!isTTSReady()) return;
        mTTS.stop();
    }

    private void ttsPause(){
        if(!isTTSReady()) return;
        mTTS.pause();
    }


    /**
     * Builds the player once with every chapter's id and file, skipping the end slot, and starts
     * it at the current real position.
     */
    private void initTTS(){
        if(isTTSReady()) return;
        if(mTTS == null) {
            ArrayList<TTSPlayer.TTSPlayerChapterObj> chapters = new ArrayList<>();
            for (int i = 0; i < mChapterList.size(); i++) {
                if (mChapterList.get(i) != null) {
                    chapters.add(new TTSPlayer.TTSPlayerChapterObj(mChapterList.get(i).getChapterId(), mChapterList.get(i).getHtmlFileName()));
                }
            }
            boolean isAlreadyReverse = (!mIsBookLife && isVerticalMode()) ||
                    (mIsBookLife && mDirection.equalsIgnoreCase("rtl"));
            int realPosition = getRealPosition(mCurrentPosition, isAlreadyReverse);
            mTTS = new TTSPlayer(this, mBookHtmlPath, chapters, realPosition, !mIsImportBook,
                    mTTSListener, mTTSStartWord);
        }
    }

    /** 設置所有頁面的TTS狀態 */
    private void setAllTTSMenuStatus(boolean isPlaying) {
        // Updates the TTS buttons on the current page and its two neighbours, the only pages that
        // can be fetched.
        if (mIsReaderInitFinished){
            EPubPreviewPageFragment fragment = null;
            if (isPlaying) {
                //当前page
                fragment = getPreviewPageFragment(mCurrentPosition);
                if (fragment != null) {
                    fragment.setTTSPlayBtnToPause();
                    fragment.setTTSMenuToPlaying();
                }
                //左边page
                fragment = getPreviewPageFragment(mCurrentPosition - 1);
                if (fragment != null) {
                    fragment.setTTSPlayBtnToPause();
                    fragment.setTTSMenuToPlaying();
                }
                //右边page
                fragment = getPreviewPageFragment(mCurrentPosition + 1);
                if (fragment != null) {
                    fragment.setTTSPlayBtnToPause();
                    fragment.setTTSMenuToPlaying();
                }
            } else {
                //当前page
                fragment = getPreviewPageFragment(mCurrentPosition);
                if (fragment != null) {
                    fragment.setTTSPlayBtnToPlay();
                    fragment.setTTSMenuToNoPlay();
                }
                //左边page
                fragment = getPreviewPageFragment(mCurrentPosition - 1);
                if (fragment != null) {
                    fragment.setTTSPlayBtnToPlay();
                    fragment.setTTSMenuToNoPlay();
                }
                //右边page
                fragment = getPreviewPageFragment(mCurrentPosition + 1);
                if (fragment != null) {
                    fragment.setTTSPlayBtnToPlay();
                    fragment.setTTSMenuToNoPlay();
                }
            }
        }
    }

    private boolean isTTSReady(){
        return mTTS != null ? mTTS.isReady() : false;
    }

    /**
     * An unready player counts as an empty queue.
     */
    private boolean isTTSQueueEmpty(){
        return (mTTS == null || !mTTS.isReady()) ? true : mTTS.isQueueEmpty();
    }

    /**
     * Without a player, the static install check is used.
     */
    private boolean isTTSInstalled(){
        return (mTTS != null) ? mTTS.isInstalled() : TTSPlayer.isInstalled(this);
    }

    private boolean ttsIsPlaying(){
        return isTTSReady() ? mTTS.isPlaying() : false;
    }
    
    private void showTTSIsNoInstalledDialog() {
        // Only one install prompt is shown at a time.
        if (mTTSTipsDialog != null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTTSTipsDialog = new CustomAlertDialogBuilder(NewEpubReaderActivity.this,
                        R.style.ShelfBookInfoDialog,
                        getString(R.string.reader_tips_tts_is_no_installed),
                        getString(R.string.NO),
                        getString(R.string.YES),
                        new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                            //左邊的按鈕事件
                            @Override
                            public void onLeftBtnOnClick() {
                                mTTSTipsDialog.dismiss();
                                mTTSTipsDialog = null;
                            }

                            //右邊的按鈕事件
                            @Override
                            public void onRightBtnOnClick() {
                                TTSPlayer.install(NewEpubReaderActivity.this);
                                mTTSTipsDialog.dismiss();
                                mTTSTipsDialog = null;
                            }
                        });
                mTTSTipsDialog.setCancelable(false);
                mTTSTipsDialog.show();
            }
        });
    }
    
    /**
     * Back key: closes the tips, the image viewer or the tool bar first, each time returning
     * without the default back handling. Otherwise audio stops and the default handling runs.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setReaderOpenedType("-1");
            //操作提示優先處理
            if (mOperationTipsFragment != null) {
                // 取消提示
                mOperationTipsFragment.closeCurrentTips();
                return false;
            }

            if (isShowImgViewer()){
                closeImgViewer();
                return false;
            }

            if (mToolView != null && mToolView.isShown()) {//如果浮動視窗有顯示，就先關閉浮動視窗
                mToolView.close();
                return false;
            }

            // 停止播放音訊
            stopAudio();

            cancelAudioNotification();
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Immutable broadcast pending intent for the given action, created with request code 1.
     */
    private PendingIntent generateAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        return PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void buildAudioNotification(String action) {
    }

    private void buildAudioNotification(int flags, PendingIntent pendingIntent) {
    }

    private void loadNotificationLargeIcon() {
    }

    private void cancelAudioNotification() {
    }

    private boolean sys_setting_can_write = false;

    /**
     * Guards bus registration, so register and unregister each run once per resume and pause.
     */
    private boolean isOTTORegistered = false;

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public void login() {

    }

    // Loads a bitmap from a URL into the activity's cover, holding the activity through a WeakReference.
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        private static final String LOG_E_TAG = "DownloadImageTask";
        private final WeakReference<NewEpubReaderActivity> activityWeakRef;

        public DownloadImageTask(NewEpubReaderActivity activity) {
            activityWeakRef = new WeakReference<>(activity);
        }

        /**
         * Runs off the UI thread; any failure is logged and gives null.
         */
        protected Bitmap doInBackground(String... urls) {
            Bitmap mIcon = null;
            try (InputStream in = new URL(urls[0]).openStream()) {
                mIcon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e(LOG_E_TAG, e.getMessage());
                e.printStackTrace();
            }
            return mIcon;
        }

        /**
         * Recycles the old cover before storing the new one, and a null result also clears it.
         * Nothing happens once the activity is gone.
         */
        protected void onPostExecute(Bitmap result) {

            //Get a reference to the enclosing class object & check if
            //it is still around...If not, the user exited the Activity so just return here
            if (activityWeakRef != null) {
                NewEpubReaderActivity epubReaderActivity = activityWeakRef.get();
                if (epubReaderActivity != null) {
                    if (result != null) {
                        if(epubReaderActivity.mCoverBitmap != null) {
                            epubReaderActivity.mCoverBitmap.recycle();
                            epubReaderActivity.mCoverBitmap = null;
                        }

                        epubReaderActivity.mCoverBitmap = result;
                    } else if(epubReaderActivity.mCoverBitmap != null) {
                        epubReaderActivity.mCoverBitmap.recycle();
                        epubReaderActivity.mCoverBitmap = null;
                    }
                }
            }
        }
    }

    /**
     * Volume keys turn pages like the page buttons, rate-limited by allowClick. Up goes back and
     * down goes forward. A handled key returns true, so the volume does not change.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        Log.d("@@@","onKeyDown keyCode = " + keyCode + " KeyEvent = " + event.toString());
        boolean isAnimation = UserPreferencesManager.getInstance().getPrefPageTurningAnimation();
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mIsReaderInitFinished) {
                if (allowClick()) {
                    int position = mPreviewPager.getCurrentItem();
                    if (isLastPage(mCurrentPosition)) {
                        if (! mIsBookLife && ! isVerticalMode() ||
                                (mIsBookLife && mDirection.equalsIgnoreCase("ltr"))) {

                            mPreviewPager.setCurrentItem(position - 1, isAnimation);
                            return true;
                        }
                    } else {
                        EPubPreviewPageFragment fragment = getPreviewPageFragment(mCurrentPosition);
                        if (fragment != null) {
                            int pageIndex = fragment.getCurrentPage();
                            int totalPages = fragment.getPageCount();
                            // In mirrored layouts, the last page of a chapter moves to pager index
                            // - 1, which holds the next chapter.
                            if (! mIsBookLife && isVerticalMode() ||
                                    (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                                if (pageIndex == totalPages) {
                                    mPreviewPager.setCurrentItem(position - 1, isAnimation);
                                } else {
                                    fragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.RIGHT);
                                }
                            } else {
                                if (pageIndex == 1) {
                                    // 第一章第一页则不能再往前翻
                                    if (mCurrentPosition == 0) {
                                        showIsFirstPageTips();
                                    } else {
                                        mPreviewPager.setCurrentItem(position - 1, isAnimation);
                                    }
                                } else {
                                    if (! mIsBookLife || ! mDirection.equalsIgnoreCase("ltr")) {
                                        fragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.LEFT);
                                    } else {
                                        fragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.RIGHT);
                                    }
                                }
                            }
                            // Returns true only when a page fragment was present; otherwise the
                            // key falls through to the default handling.
                            return true;
                        }
                    }
                }
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mIsReaderInitFinished) {
                if (allowClick()) {
                    int position = mPreviewPager.getCurrentItem();
                    if (isLastPage(mCurrentPosition)) {
                        if (! mIsBookLife && isVerticalMode() ||
                                (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {

                             mPreviewPager.setCurrentItem(position + 1, isAnimation);
                            return true;
                        }
                    } else {
                        EPubPreviewPageFragment fragment = getPreviewPageFragment(mCurrentPosition);
                        if (fragment != null) {
                            int pageIndex = fragment.getCurrentPage();
                            int totalPages = fragment.getPageCount();
                            if (! mIsBookLife && isVerticalMode() ||
                                    (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) {
                                if (pageIndex == 1) {
                                    // vertical 若当前为该章节第一页，需要跳到下一章
                                    // 如果当前章节是最后一章就不允许翻页了，显示提示
                                    if (mCurrentPosition == getChapterCount() - 1) {
                                        showIsFirstPageTips();
                                    } else {
                                         mPreviewPager.setCurrentItem(position + 1, isAnimation);
                                    }
                                } else {
                                    fragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.LEFT);
                                }
                            } else {
                                if (pageIndex == totalPages) {
                                     mPreviewPager.setCurrentItem(position + 1, isAnimation);
                                } else {
                                    if (! mIsBookLife || ! mDirection.equalsIgnoreCase("ltr")) {
                                        fragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.RIGHT);
                                    } else {
                                        fragment.scrollOnePage(NewEPubRenderView.PageScrollDirection.LEFT);
                                    }
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        }


        return super.onKeyDown(keyCode, event);
    }

    /**
     * Order and delete-order broadcasts are received only while the activity is started.
     */
    @Override
    protected void onStart() {

        super.onStart();

        IntentFilter intentFilter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(deleteReceiver,intentFilter);

        IntentFilter intentFilter2 = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
        CommunicationsManager.getInstance().registerReceiver(orderReceiver,intentFilter2);
    }

    @Override
    protected void onStop() {
        super.onStop();

        CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
        CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
    }

    /**
     * Restarts the chapter timer, resumes vertical pages around the current one, and registers for
     * downloads and bus events.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsOnPause = false;
        crateReadChapterLog();

        // vertical 模式下恢复当前页及前后页
        if (mIsReaderInitFinished && isVerticalMode() && mCurrentPosition != -1) {
            resumeVerticalPageFragment(mCurrentPosition);
            resumeVerticalPageFragment(mCurrentPosition - 1);
            resumeVerticalPageFragment(mCurrentPosition + 1);
        }
        DownloadLogic.getInstance().registerDownloadingListener(mStreamingListener);

        if (!isOTTORegistered) {
            isOTTORegistered = true;
            BusProvider.getInstance().register(this);
        }
    }


    /**
     * Logs the current chapter's reading time and sets the flag that restoreHightLight checks. In
     * vertical mode it pauses the nearby pages and drops their image cache. Then it stops download
     * and bus events.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsOnPause = true;
        mPausedSinceHighlightRestore = true;

        // The chapter id is parsed as an integer for the log; onResume starts the next timer.
        String chapterId = getChapterIdFromPosition(getRealPosition(mCurrentPosition, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))));
        if (chapterId != null) {
            endLogChapter(Integer.valueOf(chapterId));
        }

        // vertical 模式下暂停当前页及前后页
        if (mIsReaderInitFinished && isVerticalMode()) {
            if (mCurrentPosition != -1) {
                pauseVerticalPageFragment(mCurrentPosition);
                pauseVerticalPageFragment(mCurrentPosition - 1);
                pauseVerticalPageFragment(mCurrentPosition + 1);
            }

            deleteVerticalImageDir();
        }
        DownloadLogic.getInstance().unRegisterDownloadingListener(mStreamingListener);

        if (isOTTORegistered) {
            isOTTORegistered = false;
            BusProvider.getInstance().unregister(this);
        }
    }

    /**
     * Sends pending logs, marks the reader closed, unregisters the notification receiver and stops
     * listening to calls.
     */
    public void onDestroy() {
        SyncDataLogic.getInstance().syncLog();
        setReaderOpenedType("-1");
        PersonalLogic.getInstance().updateReaderOnOffStatus(false);
        cancelAudioNotification();
        unregisterReceiver(mNotificationReceiver);
        if (mPhoneListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }


        super.onDestroy();
    }

    /**
     * Runs on every close path. Marks the reader closed, saves the last document log, cancels this
     * book's streaming download and records the last read position for sync. Puts brightness back
     * to automatic when it was automatic before.
     */
    public void finish() {
        setReaderOpenedType("-1");
        PersonalLogic.getInstance().updateReaderOnOffStatus(false);

        BookLogManager.getInstance().saveLastMyDocLog();

//      退出阅读器时取消streaming的下载
        String userId = SystemManager.getInstance().getCurrentUser();
        if (BookLogic.getInstance().isBookDownloadedStreaming(userId, mBookId)) {
            DownloadLogic.getInstance().cancelStreaming(userId, mBookId);
        }

        SyncNotesLogic.getInstance().putUserBookLastReadbyBookId(SystemManager.getInstance().getCurrentUser(), mBookId);

        if(sys_setting_found && sys_setting_can_write) {
            if(sys_brightness_mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
        }

        cancelAudioNotification();

        super.finish();
    }

    /**
     * Replaces the main layout with the fragment, adds it to the back stack, and runs the
     * transaction at once.
     */
    @Override
    public void addFragment(Fragment fragment, int... args) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.epub_reader_main_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Explains why write-settings permission is needed, then opens the system screen. The result
     * arrives in onActivityResult.
     */
    public void askSettingPermission()
    {
        KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(DialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
        dialogFragment.setTitle(getString(R.string.hint_open_setting_permission_for_brightness));
        dialogFragment.setRightButton(getString(R.string.reader_button_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUESTCODE_ASK_PERMISSION_SETTING);
            }
        });
        dialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
    }

    /**
     * Saves the opened state as a preference row for the current user: "0" on open and "-1" on
     * close.
     */
    private void setReaderOpenedType(String value) {
        Preference preference = new Preference();
        preference.name = "readerOpenedType";
        preference.userId = SystemManager.getInstance().getCurrentUser();
        preference.data_1 = value;
        ArrayList<Preference> preferences = new ArrayList<>();
        preferences.add(preference);
        BookDBManager.getInst().updatePreference(preferences);
    }

    /**
     * 获取当前章的阅读百分比数据
     */
    private double getPercentInChapter(int currentPage, int totalPages) {

        // currentPage 从1开始
        return (((double)(currentPage - 1)) / totalPages) * 100;
    }

    /**
     * Cover bitmap set by DownloadImageTask, which recycles the previous one.
     */
    private Bitmap mCoverBitmap = null;

    private void closeTurnPageTipsView() {
    }

    private void showTurnPageTipsView() {
    }

    /**
     * Pauses TTS and embedded audio while a call rings or is active, and resumes TTS when the line
     * goes idle.
     */
    private class mPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // mIsTTSWaitingPhone marks speech paused by a call. Going idle clears it and
                    // resumes that speech if TTS is ready and its queue is non-empty.
                    if (mIsTTSWaitingPhone) {
                        mIsTTSWaitingPhone = false;
                        if (isTTSReady() && !isTTSQueueEmpty()) {
                            toggleTTS();
                        }
                    }
                    break;
                // Phone is off hook (dialing or in a call)
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Only TTS that was playing is marked, so going idle resumes only what the
                    // call paused.
                    if (!mIsTTSWaitingPhone && ttsIsPlaying()) {
                        mIsTTSWaitingPhone = true;
                        ttsPause();
                    }
                    pauseAudio();
                    buildAudioNotification("action_play");
                    break;
                // Phone is ringing
                case TelephonyManager.CALL_STATE_RINGING:
                    if (!mIsTTSWaitingPhone && ttsIsPlaying()) {
                        mIsTTSWaitingPhone = true;
                        ttsPause();
                    }
                    pauseAudio();
                    buildAudioNotification("action_play");
                    break;
            }
        }
    }
}
