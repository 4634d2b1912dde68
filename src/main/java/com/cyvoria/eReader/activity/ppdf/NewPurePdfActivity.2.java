package com.cyvoria.eReader.activity.ppdf;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.PdfPaintBarView;
import com.cyvoria.eReader.view.ReaderToolViewV5;
import com.cyvoria.eReader.view.draw.DrawViewEx;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PPdfGestureFilter;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * PDF reader screen. It wires the tool view, gesture filter, share callbacks and subscription
 * broadcasts to the PDF viewer, and receives download, loader and fragment callbacks.
 */
public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {

    protected boolean isCollected, isRealCollected;
    protected boolean isArticle = false;
    protected boolean isImportBook = false;
    protected String articleId;
    protected boolean isRightDirection;//true : 右到左

    protected String mBookID;
    protected String mUserID;
    private String mSubscribeName;
    private Messenger messenger;
    protected BookInfo mBookInfo;
    protected HashMap<String, BookInfo> mMultipleBookInfo;
    protected HashMap<Integer, String> mMultipleBookFromat;

    /**
     * Zero-based page index. Add 1 for the page number used in bookmark lookups.
     */
    protected int currentPage = 0;
    protected float maxScaleSize = 0;
    protected boolean filterViewPagerOnTouch = false;
    protected boolean isViewPagerGesture = false;
    final protected int ON_SIDE_DISTANCE = 30;

    //書籤功能
    protected ImageView mMarkView;
    //toast功能
    protected Toast mToast;
    //titleBar/bottomBar 隱藏
    protected int titleBarCloseTimeLimit = 700;
    protected boolean openGallery = false;
    protected boolean actionBarExCloseing = false;
    protected Handler mHandler;
    protected ReaderQuickMenuFragment mQuickMenuFragment;
    protected PDFViewer pdfViewer;
    protected ReaderToolViewV5 mToolView;
    protected BookSetting settingData;

    //画线
    protected PdfPaintBarView drawToolLayout;
    protected DrawViewEx drawViewEx;

    private final int DRAW_TOOL_COLOR_RED = 0xAE1342;
    private final int DRAW_TOOL_COLOR_YELLOW = 0xFDC234;
    private final int DRAW_TOOL_COLOR_GREEN = 0xCDEF79;
    private final int DRAW_TOOL_COLOR_BLUE = 0x477DD0;
    private int DRAW_STROKE_2 = 2;
    private int DRAW_STROKE_4 = 4;
    private int DRAW_STROKE_6 = 6;
    private int DRAW_STROKE_8 = 8;

    private int ERASER_RATIO = 4;
    //涂鸦
    protected String mTuyaFileName = "";
    protected int mTuyaSeqId = 0;
    protected int logChapter = -1, logPageHit = 0, logPage = -1;

    protected DownloadLogic.DownloadErrorType errorType = null;

    protected int articleChapter = 0;
    protected int tmpPageNo = 0;
    protected int minReadIndex = -1, maxReadIndex = -1;
    private boolean mIsNeverOpen = false;
    private boolean mIsShowEditTips = false;

    private List<ServerChapter> mServerChapter = new ArrayList<>();
    private boolean mIsLastPage = false;
    private long mStartReadTime = 0;
    private boolean mIsLastChapter = false;
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    public int ga_value = 0;
    private boolean isOTTORegistered = false;
    private boolean sys_setting_can_write = false;
    private boolean sys_setting_found = true;
    private int sys_brightness_mode = 0;
    private int sys_brightness_value = 0;
    protected long startTime = 0;
    final protected int PREVENT_DUPLICATE_CLICK_TIME = 1500;

    private boolean mHasBeenDownloaded = false;
    private long deleteTicketId;
    private long orderTicketId;


    /**
     * messenger wraps the bound service's binder and goes back to null on disconnect, so senders
     * must check it first.
     */
    protected ServiceConnection SConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };

    private int progressLimit = 99;

    private FacebookCallback<Sharer.Result> mFBShareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            // Logs the share only when the book id is non-empty. Cancel and error are ignored.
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
    private FacebookCallback<Sharer.Result> mFBShareAtricleCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            // Logs the article share only when articleId is non-empty.
            if (articleId != null && articleId.length() != 0) {
                BookLogManager.getInstance().saveFBSharePostedArticleLog(articleId);
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
        }
    };

    private ReaderToolViewV5.ReaderToolViewListener mReaderToolListener = new ReaderToolViewV5.ReaderToolViewListener() {

        @Override
        public void onClickFormatTool(int formatIndex, String bookID) {
            String newBookID = "";
            // Maps the tool's format index to a key in mMultipleBookFromat: 0 looks up 5, 1 looks
            // up 0, 2 looks up 6. Any other index, or a key that is absent, leaves newBookID
            // empty, and nothing happens.
            switch (formatIndex) {
                case 0:
                    if (mMultipleBookFromat.containsKey(5)) {
                        newBookID = mMultipleBookFromat.get(5);
                    }
                    break;
                case 1:
                    if (mMultipleBookFromat.containsKey(0)) {
                        newBookID = mMultipleBookFromat.get(0);
                    }
                    break;
                case 2:
                    if (mMultipleBookFromat.containsKey(6)) {
                        newBookID = mMultipleBookFromat.get(6);
                    }
                    break;

                default:
                    break;
            }

            if (newBookID != null && !"".equals(newBookID)) {
                BookInfo newBookInfo = mMultipleBookInfo.get(newBookID);
                // When the chosen format is already downloaded, this reader finishes and the
                // stored preference names the book to open next.
                if (newBookInfo.getIsDownloaded()) {//切上去的格式已下載過
                    finish();
                    UserPreferencesManager.getInstance().setReaderToOpenBook(newBookID);
                } else {
                    // A download state of -2 means not downloaded, and the dialog offers the
                    // download with the file size, or "0" when the size is null. Any other state
                    // is treated as in progress, and the dialog gets all nulls.
                    if (newBookInfo.getDownloadState() == -2) {//未下載
                        showDownloadBookDialog(newBookID, bookID, newBookInfo.getFileSize() != null ? newBookInfo.getFileSize() : "0");
                    } else {//下載中
                        showDownloadBookDialog(null, null, null);
                    }
                }
            }
        }

        @Override
        public void onClickBackBtn() {
            setReaderOpenedType("-1");
            // The reader opened type is set to "-1" first, then finish runs 300 ms later on
            // mHandler.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 300);
        }

        @Override
        public float getPDFCurrentScaleRatio() {
            // Returns 0.0f instead of propagating when the viewer throws, so callers must treat 0
            // as unknown.
            try {
                return pdfViewer.getScaleRatio();
            } catch (Exception e) {
                e.printStackTrace();
                return 0.0f;
            }
        }

        @Override
        public void onClickDirection() {
            setDirection();
        }

        @Override
        public void onClickLockScaleRatio() {
            // Per the existing note, a true lock state here means the lock was just opened. The
            // current scale and screen point are then saved. If the viewer throws, nothing is
            // saved.
            if (mToolView.isScaleRatioLock()) {//將lockScaleRatio status from close -> open
                try {
                    PointF point = pdfViewer.getScreenPoint();
                    float scaleratio = pdfViewer.getScaleRatio();
                    BookLogic.getInstance().setReaderScaleRatioLock(mUserID, mBookID, scaleratio, point.x, point.y);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                BookLogic.getInstance().closeReaderScaleRatioLock(mUserID, mBookID);
            }
        }

        @Override
        public boolean isScaleRatioLock() {
            // Without loaded settings the scale is reported as not locked.
            if (settingData != null) {
                return settingData.getKeepPdfScale();
            } else {
                return false;
            }
        }

        @Override
        public void onClickResetScaleRatio() {

        }

        @Override
        public void onClickChangeTextSize(boolean isLarger) {

        }

        @Override
        public void onClickDraw() {
            // Experience accounts only get a toast, and no draw log is saved.
            if (PersonalLogic.getInstance().isExperience()) {
                showToast(getResources().getString(R.string.experience_toast_no_favorite));
            } else {
                // filterViewPagerOnTouch is set before the drawing toolbar becomes visible. Undo
                // starts disabled when either the undo stack or the painting is empty.
                filterViewPagerOnTouch = true;

                drawToolLayout.setVisibility(View.VISIBLE);

                if (drawViewEx.isUndoEmpty()) {
                    drawToolLayout.setUndoEnabled(false);
                }
                if (drawViewEx.isPaintingEmpty()) {
                    drawToolLayout.setUndoEnabled(false);
                }

                BookLogManager.getInstance().saveMyDocStartLog(
                        BookLogManager.MyDocMainType.PAINT, BookLogManager.MyDocSubType.PAINT_TOOL, false);
            }
        }

        @Override
        public void onClickDayNightMode(ReaderToolViewV5.ReaderColorMode colorMode) {

        }

        @Override
        public void onClickScreenshot() {
        }

        @Override
        public void onClickCollect() {
            isRealCollected = !isRealCollected;
            if (isArticle) {
                // For an article, an uncollect stores its id as waiting for delete. Collecting
                // again stores an empty string, which replaces any pending id.
                UserPreferencesManager.getInstance().setArticleIDWaitForDelete(mUserID, isRealCollected ? "" : articleId);
            }
            BookLogManager.getInstance().saveLogReaderBtn(isRealCollected ? "文章收藏 " : "取消文章");
        }

        @Override
        public boolean isCollected() {
            return isRealCollected;
        }

        @Override
        public void onClickBookMark() {
            toggleBookMark();
        }

        @Override
        public void onClickQuickFlip() {
            openGallery();
        }

        @Override
        public boolean isBookMarkOn() {
            String currentUser = SystemManager.getInstance().getCurrentUser();
            // currentPage is zero-based while bookmarks are looked up by one-based page, so
            // currentPage 0 checks page 1.
            int actualPage = currentPage + 1;
            int pageInChapter = BookLogic.getInstance().getBookPageInChapter(mBookID, actualPage);
            boolean isBookmarkExist = BookLogic.getInstance().checkBookMarkExist(currentUser, mBookID, pageInChapter, actualPage);
            return isBookmarkExist;
        }

        @Override
        public boolean isRightDirection() {
            return isRightDirection;
        }

        @Override
        public void onClickBookInfo() {
            // Opens the quick menu 100 ms later on mHandler.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openQuickMenu(false);
                }
            }, 100);
        }

        @Override
        public void onClickShare() {

        }

        @Override
        public void onClickVerticalMode() {

        }
    };

    private ReaderToolViewV5.ReaderToolViewDataProcessListener mReaderToolDataListener = new ReaderToolViewV5.ReaderToolViewDataProcessListener() {

        @Override
        public boolean isRecommendBook() {
            return isArticle;
        }

        @Override
        public boolean isImportBook() {
            return isImportBook;
        }

        @Override
        public boolean isBuyBook() {
            // Order type 0 counts as bought. With no book info the answer is false.
            return mBookInfo != null && mBookInfo.getOrderType() == 0;
        }

        @Override
        public boolean isBookChapterShelf() {
            return NewPurePdfActivity.this.isBookChapterShelf();
        }
    };

    private PPdfGestureFilter.GestureListener mListener = new PPdfGestureFilter.GestureListener() {

        // Last cumulative pinch ratio, used to turn each onScale into an incremental factor.
        private float scaleRatio = 1.0f;

        @Override
        public boolean onTouch(MotionEvent e) {
            // Every new touch clears the view-pager flag before the tap handlers read it.
            // Returning false leaves the event unconsumed.
            isViewPagerGesture = false;//reset gesture status
            return false;
        }

        @Override
        public void onSwipe(PPdfGestureFilter.GestureType swipeType) {
            // Left and right swipes take no action here. A down swipe opens the gallery only at
            // fit scale and never for an article.
            if (swipeType == PPdfGestureFilter.GestureType.SWIPE_LEFT || swipeType == PPdfGestureFilter.GestureType.SWIPE_RIGHT) {
            } else if (swipeType == PPdfGestureFilter.GestureType.SWIPE_DOWN) {
                try {
                    if (pdfViewer.isFitScale() && !isArticle){
                        openGallery();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (swipeType == PPdfGestureFilter.GestureType.SWIPE_UP) {
            }
        }

        @Override
        public void onSingleTap(MotionEvent e) {
            if (isViewPagerGesture) {
                return;
            }
            if (mMarkView != null) {
                int[] location = new int[2];
                mMarkView.getLocationOnScreen(location);

                int markViewStartX = location[0];
                int markViewStartY = location[1];

                int markWidth = mMarkView.getWidth();
                int markHeight = mMarkView.getHeight();

                //check finger if point on markview.
                float x = e.getX();
                float y = e.getY();
                // The tap counts as a hit on the bookmark view only strictly inside its on-screen
                // bounds. Taps on the edge fall through to onSingleTapEvent.
                if (x > markViewStartX && x < markViewStartX + markWidth && y > markViewStartY && y < markViewStartY + markHeight) {
                    if (PersonalLogic.getInstance().isLogin()) {
                        if (PersonalLogic.getInstance().isExperience()) {
                            showToast(getResources().getString(R.string.experience_toast_no_favorite));
                        } else {
                            showCropView(mMarkView);
                        }
                    } else {
                        // Cancels the previous toast so repeated taps replace the login prompt
                        // instead of queuing it.
                        if (mToast != null) {
                            mToast.cancel();
                        }
                        mToast = Toast.makeText(NewPurePdfActivity.this, getString(R.string.slide_menu_plz_login), Toast.LENGTH_LONG);
                        mToast.show();
                    }
                } else {
                    onSingleTapEvent(true);
                }
            } else {
                onSingleTapEvent(true);
            }
        }

        @Override
        public void onDoubleTap(MotionEvent e) {
            if (isViewPagerGesture) {
                return;
            }
            try {
                // Double tap zooms toward half of maxScaleSize, so a maxScaleSize of 4 targets 2.
                // If maxScaleSize is still 0, the target is 0.
                pdfViewer.onDoubleTap(e.getX(), e.getY(), (maxScaleSize / 2));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            clearToolBar(true);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (isViewPagerGesture) {
                return;
            }
            // Long press does nothing while the quick menu is shown or when isOpenTool() is false.
            // Otherwise only logged-in, non-experience users get the crop view.
            if (mQuickMenuFragment != null) {
                return;
            }
            if (!isOpenTool()) {
                return;
            }
            if (PersonalLogic.getInstance().isLogin()) {
                if (PersonalLogic.getInstance().isExperience()) {
                    showToast(getResources().getString(R.string.experience_toast_no_favorite));
                } else {
                    showCropView();
                    getEditBookMemo("5");
                    clearToolBar(true);
                }
            } else {
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(NewPurePdfActivity.this, getString(R.string.slide_menu_plz_login), Toast.LENGTH_LONG);
                mToast.show();
            }
        }

        @Override
        public void onScaleBegin(float scaleRatio, float scalePoint) {
            // Resets the cumulative ratio at the start of each pinch so the first step is measured
            // from 1.0, not from where the previous pinch ended.
            this.scaleRatio = 1.0f;
            clearToolBar(true);
        }

        @Override
        public void onScale(float scalePoint, float x, float newScaleRatio) {
            // newScaleRatio is cumulative since the pinch began, but the viewer is given the step
            // since the last callback. For example, ratios 1.0, 1.2 and 1.5 give factors 1.2 and
            // then 1.25.
            float scaleFactor = newScaleRatio / scaleRatio;
            this.scaleRatio = newScaleRatio;
            try {
                pdfViewer.onScale(scalePoint, x, scaleFactor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onScaleEnd(float scaleRatio, float velocityX, float velocityY) {
            try {
                pdfViewer.onScaleEnd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDragBegin(MotionEvent e1) {
            clearToolBar(false);
        }

        @Override
        public void onDrag(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            try {
                pdfViewer.onDrag(distanceX, distanceY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDragEnd(MotionEvent e1, float velocityX, float velocityY) {
            try {
                pdfViewer.onDragEnd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            RequestEvent.DeleteOrderBookNotification notification = (RequestEvent.DeleteOrderBookNotification) bundle.getSerializable("event");
            long ticketId = bundle.getLong("ticket");
            // Only the broadcast carrying the ticket of this activity's own delete request is
            // handled. Broadcasts for other requests are ignored.
            if (deleteTicketId == ticketId) {
                switch (notification) {
                    case SUCCEED:
                        String str = "已將\"" + mSubscribeName + "\"取消追蹤";
                        Toast.makeText(NewPurePdfActivity.this, str, Toast.LENGTH_SHORT).show();
                        break;
                    case ERROR:
                        String msg = "取消新刊追蹤失敗";
                        CustomAlertDialogBuilder customAlertDialog = new CustomAlertDialogBuilder(
                                NewPurePdfActivity.this, R.style.ShelfBookInfoDialog, msg,
                                getString(R.string.reader_button_ok),
                                new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                                    @Override
                                    public void onLeftBtnOnClick() {

                                    }

                                    // On failure, OK calls subscribeBook again for the current
                                    // book. This needs mBookInfo to be set.
                                    @Override
                                    public void onRightBtnOnClick() {
                                        BookLogic.getInstance().subscribeBook(mBookID, mBookInfo.getBook_name(), mBookInfo.getBook_ISBN());
                                    }
                                });
                        customAlertDialog.setCancelable(true);
                        customAlertDialog.show();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            RequestEvent.OrderBookNotification notification = (RequestEvent.OrderBookNotification) bundle.getSerializable("event");
            long ticketId = bundle.getLong("ticket");
            // Only the broadcast whose ticket matches orderTicketId is handled.
            if (orderTicketId == ticketId) {
                switch (notification) {
                    case SUCCEED:
                        String str = "已將\"" + mSubscribeName + "\"加入追蹤";
                        Toast.makeText(NewPurePdfActivity.this, str, Toast.LENGTH_SHORT).show();
                        break;
                    case ERROR:
                        String message = bundle.getString("message");
                        // A message of "1" means the series does not exist and only shows a toast.
                        // Any other error shows a non-cancelable dialog whose buttons take no
                        // action.
                        if ("1".equals(message)) {
                            Toast.makeText(NewPurePdfActivity.this, "無此系列書籍", Toast.LENGTH_SHORT).show();
                        } else {
                            String msg = "加入新刊追蹤失敗";
                            CustomAlertDialogBuilder customAlertDialog = new CustomAlertDialogBuilder(
                                    NewPurePdfActivity.this, R.style.ShelfBookInfoDialog, msg,
                                    getString(R.string.reader_button_ok),
                                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {

                                        @Override
                                        public void onLeftBtnOnClick() {

                                        }

                                        @Override
                                        public void onRightBtnOnClick() {

                                        }
                                    });
                            customAlertDialog.setCancelable(false);
                            customAlertDialog.show();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private boolean mEverGetChapterInfo = false;

}
