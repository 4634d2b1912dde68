package com.cyvoria.eReader.activity.ppdf;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookPaint;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.PdfPaintBarView;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.view.ReaderToolViewV5;
import com.cyvoria.eReader.view.draw.DrawViewEx;
import com.cyvoria.eReader.view.draw.SVGPath;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.purepdf.PPdfBook;
import com.cyvoria.eReader.viewer.view.ChapterGalleryAdapter;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class NewPurePdfActivity extends BaseReaderActivity implements DownloadLogic.DownloadingListener,
        LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction {
    public static final String TAG;

    protected PPdfBook mBook;
    protected String mBookID;
    protected String mUserID;

    protected long titleBarCloseTime;
    protected int titleBarCloseTimeLimit;
    protected int currentPage = 0;
    protected float screenDensity;
    private boolean mIsLastPage;
    protected boolean isCollected;
    protected boolean isArticle;

    protected PDFViewer pdfViewer;
    protected ReaderToolViewV5 mToolView;

    protected Handler mHandler;
    protected ImageViewerActionBar galleryBar;
    protected boolean openGallery;

    protected FrameLayout readerAlertLayout;
    protected ReaderAlertView mReaderAlertView;

    protected DrawViewEx drawViewEx;
    protected PdfPaintBarView drawToolLayout;
    protected List<String> mPreviewList;
    protected boolean filterViewPagerOnTouch = false;
    private int DRAW_STROKE_2;
    private int DRAW_STROKE_4;
    private int DRAW_STROKE_6;
    private int DRAW_STROKE_8;
    private int ERASER_RATIO;
    protected String mTuyaFileName;
    protected int mTuyaSeqId;

    protected ProgressDialog mSaveProgressDlg;

    private void initTuYa() {
        // Each stroke field is scaled in place, so this must run only once; a second call would
        // scale again. With a density of 1.5, a width of 4 becomes 6, and the int cast truncates,
        // so a width of 2 at density 1.33 stays 2.
        DRAW_STROKE_2 = (int) (DRAW_STROKE_2 * screenDensity);
        DRAW_STROKE_4 = (int) (DRAW_STROKE_4 * screenDensity);
        DRAW_STROKE_6 = (int) (DRAW_STROKE_6 * screenDensity);
        DRAW_STROKE_8 = (int) (DRAW_STROKE_8 * screenDensity);

        // Index 0 is the brush, 1 the color and 2 the alpha. changeSetting stores them with
        // toString, and valueOf throws IllegalArgumentException unless each still matches an enum
        // constant name.
        String[] tuyaPenInfo = UserPreferencesManager.getInstance().getTuYaToolStatusByUser(mUserID);
        if (tuyaPenInfo != null) {
            PdfPaintBarView.PaintBrushType strokeType = PdfPaintBarView.PaintBrushType
                    .valueOf(tuyaPenInfo[0]);
            PdfPaintBarView.PaintColorType colorType = PdfPaintBarView.PaintColorType
                    .valueOf(tuyaPenInfo[1]);
            PdfPaintBarView.PaintAlphaValue alphaValue = PdfPaintBarView.PaintAlphaValue
                    .valueOf(tuyaPenInfo[2]);
            drawToolLayout.setPaintBar(strokeType, colorType, alphaValue);
        }

        drawViewEx.setDrawViewExListener(new DrawViewEx.DrawViewExListener() {
            @Override
            public void onDrawEnd() {
                // Undo and delete are only switched on here. Turning them off again is left to
                // selectUndo and the save or delete paths.
                if (!drawViewEx.isUndoEmpty()) {
                    drawToolLayout.setUndoEnabled(true);
                    drawToolLayout.setDeleteEnabled(true);
                }
            }

            @Override
            public boolean filerTouch() {
                // Returns true while filterViewPagerOnTouch is false, and false while it is set.
                return !filterViewPagerOnTouch;
            }
        });

        drawToolLayout.setPaintBarListener(new PdfPaintBarView.PaintBarListener() {
            @Override
            public void move(View v) {
            }

            @Override
            public void selectUndo(View v) {
                drawViewEx.unDo();
                if (drawViewEx.isUndoEmpty()) {
                    drawToolLayout.setUndoEnabled(false);
                }
                if (drawViewEx.isPaintingEmpty()) {
                    drawToolLayout.setUndoEnabled(false);
                }
            }

            @Override
            public void selectSave(View v) {
                filterViewPagerOnTouch = false;
                // The dialog is shown before the worker starts. saveTuYa closes it through
                // mHandler when it finishes, on success or on failure.
                showProgressDialog("儲存中.....");
                new Thread() {
                    @Override
                    public void run() {
                        saveTuYa();
                    }
                }.start();
                // This runs as soon as the thread is started, not after the save completes.
                BookLogManager.getInstance().saveMyDocEndLog(BookLogManager.MyDocMainType.PAINT);
            }

            @Override
            public void selectDelete(View v) {
                deleteTuYa();
            }

            @Override
            public void selectCancel(View v) {
                cancelTuYaView();
            }

            @Override
            public void changeSetting(View v, PdfPaintBarView.PaintType paintType,
                    PdfPaintBarView.PaintBrushType strokeType,
                    PdfPaintBarView.PaintColorType colorType, PdfPaintBarView.PaintAlphaValue alphaValue) {
                // None of these switches has a default, so a value they don't match leaves the
                // previous setting on drawViewEx.
                switch (paintType) {
                    case PEN:
                        drawViewEx.setPaintMode();
                        break;
                    case ERASER:
                        drawViewEx.setEraseMode();
                        drawViewEx.setEraseStrokeScaleNum(ERASER_RATIO);
                        break;
                }
                switch (strokeType) {
                    case Brush_1:
                        drawViewEx.setPaintStrokeWidth(DRAW_STROKE_2);
                        break;
                    case Brush_2:
                        drawViewEx.setPaintStrokeWidth(DRAW_STROKE_4);
                        break;
                    case Brush_3:
                        drawViewEx.setPaintStrokeWidth(DRAW_STROKE_6);
                        break;
                    case Brush_4:
                        drawViewEx.setPaintStrokeWidth(DRAW_STROKE_8);
                        break;
                }
                switch (colorType) {
                    case BLUE:
                        // The color values carry no alpha byte; opacity is applied separately by
                        // setPaintAlpha below.
                        drawViewEx.setPaintColor(0x477dd0);
                        break;
                    case YELLOW:
                        drawViewEx.setPaintColor(0xfdc234);
                        break;
                    case GREEN:
                        drawViewEx.setPaintColor(0xcdef79);
                        break;
                    case RED:
                        drawViewEx.setPaintColor(0xae1342);
                        break;
                }
                switch (alphaValue) {
                    case ALPHA_100:
                        // The alphas approximate fractions of 255: 0xbf = 191 (about 75%), 0x7f =
                        // 127 (about 50%), 0x3f = 63 (about 25%).
                        drawViewEx.setPaintAlpha(0xff);
                        break;
                    case ALPHA_75:
                        drawViewEx.setPaintAlpha(0xbf);
                        break;
                    case ALPHA_50:
                        drawViewEx.setPaintAlpha(0x7f);
                        break;
                    case ALPHA_25:
                        drawViewEx.setPaintAlpha(0x3f);
                        break;
                }
                // Every change is persisted per user, and initTuYa restores it from here on the
                // next start.
                UserPreferencesManager.getInstance().setTuYaToolStatusByUser(mUserID,
                        strokeType.toString(), colorType.toString(), alphaValue.toString());
            }
        });

        // Posted so the refresh runs on a later turn of the handler's loop instead of inside this
        // setup.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                drawToolLayout.refreshPaintBarView();
            }
        });
    }

    protected void refreshGallery() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // currentPage is zero-based, while the page passed to BookLogic is one-based:
                // currentPage 0 is reader page 1.
                int readerPage = currentPage + 1;
                String chapID = BookLogic.getInstance().getChapterIdByPage(mBookID, readerPage);
                SpinnerAdapter apt = galleryBar.getChapterBrowser().getAdapter();
                if (apt instanceof ChapterGalleryAdapter) {
                    ChapterGalleryAdapter galleryAdapter = (ChapterGalleryAdapter) apt;
                    galleryAdapter.setChapterId(chapID);
                    galleryAdapter.notifyDataSetChanged();

                    if (openGallery) {
                        int galleryPageIndex = galleryAdapter.getSelected();
                        galleryAdapter.setSelected(galleryPageIndex);
                        galleryBar.getChapterBrowser().setSelection(
                                galleryPageIndex, true);
                    }
                    // openGallery is a one-shot request. It is cleared after any refresh that
                    // finds a ChapterGalleryAdapter, whether or not a selection was made.
                    openGallery = false;
                }
            }
        });
    }

    protected void closeTuYaView() {
        drawToolLayout.setVisibility(View.GONE);
        filterViewPagerOnTouch = false;
        closeBookTuYa();
    }

    protected void cancelTuYaView() {
        drawToolLayout.setVisibility(View.GONE);
        filterViewPagerOnTouch = false;
        // The canvas reset goes through mHandler, while the bar is hidden and touch filtering is
        // cleared right away.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                drawViewEx.cancel();
            }
        });
    }

    /**
     * Runs on the worker thread started by selectSave, so every change to drawViewEx or the bar is
     * posted to mHandler. Two files are kept per painting: savePath holds the page preview with
     * the strokes drawn on it, and savePath + "_tuya" holds the strokes alone.
     */
    protected void saveTuYa() {
        boolean saveStatus = false;
        try {
            String userid = SystemManager.getInstance().getCurrentUser();
            if (mTuyaFileName == null || "".equals(mTuyaFileName)) {
                // A painting with no name yet gets the current time in milliseconds as its file
                // name, which is reused on later saves of the same painting.
                mTuyaFileName = System.currentTimeMillis() + "";
            }
            String savePath = PersonalLogic.getInstance().getPersonalBookPaintDir() + mTuyaFileName;
            int readerPage = currentPage + 1;

            final Bitmap returnedBitmap = drawViewEx.savePainting();
            // Saving an empty painting works like a delete: the database rows for this reader page
            // and both files are removed, and the name and sequence counter are reset.
            if (isNullBmp(returnedBitmap)) {
                BookLogic.getInstance().deletePaintPath(userid, mBookID, readerPage);
                File f = new File(savePath);
                if (f.exists()) {
                    f.delete();
                }
                String savePath2 = PersonalLogic.getInstance().getPersonalBookPaintDir() + mTuyaFileName + "_tuya";
                File f2 = new File(savePath2);
                if (f2.exists()) {
                    f2.delete();
                }
                mTuyaFileName = "";
                mTuyaSeqId = 0;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        drawViewEx.clear();
                    }
                });
            } else {
                int chapPage = BookLogic.getInstance().getBookPageInChapter(mBookID, currentPage + 1);

                String savePath2 = savePath + "_tuya";
                FileOutputStream out2 = new FileOutputStream(savePath2);
                try {
                    // For PNG the quality argument is ignored, because the format is lossless.
                    returnedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out2);
                } finally {
                    out2.close();
                }

                // Copy preview bitmap
                Bitmap resultBitmap = null;
                if (pdfViewer.getScaleRatio() == 1) {
                    LogUtil.w(LOGTAG, "XXXXXX scaleRatio == 1.0 XXXXXX");
                    int nIndex = mBook.getPageIndex(currentPage);
                    String filePath = mPreviewList.get(nIndex);
                    // The copy in RGB_565 is mutable, which the Canvas below requires. The
                    // original decoded bitmap is only used for this copy.
                    resultBitmap = BitmapFactory.decodeFile(filePath).copy(Bitmap.Config.RGB_565, true);
                } else {
                    LogUtil.w(LOGTAG, "XXXXXX scaleRatio != 1.0 XXXXXX");
                    int nIndex = mBook.getPageIndex(currentPage);
                    String filePath = mPreviewList.get(nIndex);
                    resultBitmap = BitmapFactory.decodeFile(filePath).copy(Bitmap.Config.RGB_565, true);
                }

                // Bitmap scale to the resultBitmap scale
                Bitmap resultScaleBitmap = Bitmap.createScaledBitmap(returnedBitmap, resultBitmap.getWidth(),
                        resultBitmap.getHeight(), true);

                // Draw on the preview bitmap
                Canvas canvas = new Canvas(resultBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                canvas.drawBitmap(resultScaleBitmap, 0, 0, paint);
                resultScaleBitmap.recycle();

                // Save bitmap
                FileOutputStream out = new FileOutputStream(savePath);
                try {
                    resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                } finally {
                    out.close();
                }
                resultBitmap.recycle();

                List<SVGPath> svgPaths = drawViewEx.getSvgInfos();
                List<BookPaint> paintList = new ArrayList<BookPaint>();
                for (int i = 0; i < svgPaths.size(); i++) {
                    SVGPath svg = svgPaths.get(i);
                    if (svg != null && svg.isAvalible()) {
                        BookPaint bPaint = new BookPaint(userid, mBookID);
                        bPaint.chapter = chapPage;
                        bPaint.pageNo = readerPage;
                        bPaint.pathData = svg.getD();
                        bPaint.stroke = svg.getStroke();
                        bPaint.strokeWidth = svg.getStroke_width();
                        // The sequence id keeps rising across saves of the same file and returns
                        // to 0 only when the painting is deleted or saved empty.
                        mTuyaSeqId += 1;
                        bPaint.SeqId = mTuyaSeqId + "";
                        bPaint.fileName = mTuyaFileName;
                        paintList.add(bPaint);
                    }
                }

                long num = BookLogic.getInstance().insertPaintPath(paintList);
                // Paths are cleared only if the insert reported rows. Otherwise they stay in
                // drawViewEx and are included again on the next save.
                if (num > 0) {
                    drawViewEx.clearSvgInfos();
                }
            }
            // Reached only when no exception was thrown, so success means both files and the rows
            // were written.
            saveStatus = true;

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            renderCatchError(currentPage, e);
        }
        System.gc();
        final boolean success = saveStatus;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                closeProgressDialog();
                drawToolLayout.setVisibility(View.GONE);
                if (!success) {
                    Toast.makeText(NewPurePdfActivity.this, "儲存失敗!!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected void deleteTuYa() {
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(
                this, R.style.ShelfBookInfoDialog,
                getString(R.string.kbook_alert) + "\n\n是否刪除目前所有的塗鴉紀錄",
                getString(R.string.NO), getString(R.string.YES),
                new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                    @Override
                    public void onLeftBtnOnClick() {
                    }

                    @Override
                    public void onRightBtnOnClick() {
                        // This runs on the UI thread, so drawViewEx is cleared directly instead of
                        // through mHandler.
                        filterViewPagerOnTouch = false;
                        String userid = SystemManager.getInstance().getCurrentUser();
                        String savePath = PersonalLogic.getInstance().getPersonalBookPaintDir()
                                + mTuyaFileName;
                        BookLogic.getInstance().deletePaintPath(userid, mBookID,
                                (currentPage + 1));
                        File f = new File(savePath);
                        if (f.exists()) {
                            f.delete();
                        }
                        String savePath2 = PersonalLogic.getInstance().getPersonalBookPaintDir()
                                + mTuyaFileName + "_tuya";
                        File f2 = new File(savePath2);
                        if (f2.exists()) {
                            f2.delete();
                        }
                        mTuyaFileName = "";
                        mTuyaSeqId = 0;

                        drawViewEx.clear();
                        drawToolLayout.setVisibility(View.GONE);
                    }
                });
        // Not cancelable, so the user must choose; the left (NO) button does nothing.
        builder.setCancelable(false);
        builder.show();
    }

    private void showProgressDialog(String message) {
        // One dialog is created lazily and reused for every save.
        if (mSaveProgressDlg == null) {
            mSaveProgressDlg = new ProgressDialog(this);
        }
        mSaveProgressDlg.setCancelable(false);
        mSaveProgressDlg.setMessage(message);
        mSaveProgressDlg.show();
    }

    private void closeProgressDialog() {
        if (mSaveProgressDlg != null && mSaveProgressDlg.isShowing()) {
            mSaveProgressDlg.dismiss();
        }
    }

    protected void toggleMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToolView != null) {
                    if (mToolView.isShown()) {
                        // The close time is recorded for isTitleBarCanShow.
                        titleBarCloseTime = System.currentTimeMillis();
                        mToolView.close();
                    } else {
                        // On the last page the tool view is never reopened, only closed.
                        if (!mIsLastPage) {
                            mToolView.show(true);
                        }
                    }
                }
            }
        });
    }

    protected boolean isTitleBarCanShow() {
        // With a limit of 500 and a close at time t, this returns false until t + 500 ms.
        if (System.currentTimeMillis() - titleBarCloseTime >= titleBarCloseTimeLimit) {
            return true;
        }
        return false;
    }

    private boolean isCloseBookExtendInfo;

    protected void initBookExtendInfo(final int pageIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log(TAG, "initBookExtendInfo pageIndex=" + pageIndex + ", currentPage=" + currentPage);
                // Initialises only if the page is still current and its extras were closed. The
                // flag is cleared first, so repeated calls for the same page don't initialise
                // twice.
                if (currentPage == pageIndex && isCloseBookExtendInfo) {
                    isCloseBookExtendInfo = false;
                    long timeStart = System.currentTimeMillis();
                    initPDFDisplay();
                    Log(TAG, "initBookExtendInfo initPDFDisplay 第" + (currentPage + 1) + "頁 render 時間 =" + (System.currentTimeMillis() - timeStart));
                    initBookMarkInfo(pageIndex);
                    initBookMemoInfo(pageIndex);
                    initBookTuYaInfo(pageIndex);
                    Log(TAG, "initBookExtendInfo 第" + (currentPage + 1) + "頁 init 時間 =" + (System.currentTimeMillis() - timeStart));
                }
            }
        });
    }

    private void closeBookExtendInfo() {
        // Skips the teardown when the extras are already closed and the viewer is still on
        // currentPage.
        if (isCloseBookExtendInfo && getViewerPageIndex() == currentPage) {
            return;
        }
        isCloseBookExtendInfo = true;
        closePDFDisplay();
        closeBookMark();
        closeBookMemo();
        closeBookTuYa();
    }

    protected void refreshBookExtendInfo() {
        if (getViewerPageIndex() != currentPage) {
            return;
        }
        long timeStart = System.currentTimeMillis();
        // A throw stops the remaining refreshes in this block and is only printed.
        try {
            refreshChangePageAlert();
            refreshBookMark();
            refreshBookMemo();
            refreshTuya();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log(TAG, "refreshBookExtendInfo 第" + (currentPage + 1) + "頁 render 時間 =" + (System.currentTimeMillis() - timeStart));
    }

    protected void openReaderAlert() {
        // A collected article outside the VIP shelf drops the alert view, so later calls return at
        // the null check.
        if (isArticle && isCollected && !getIsVipShelf()) {
            mReaderAlertView = null;
            return;
        }

        if (mReaderAlertView == null) {
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The layout is emptied first because addView throws if mReaderAlertView already
                // has this layout as its parent.
                readerAlertLayout.removeAllViews();
                readerAlertLayout.addView(mReaderAlertView);
            }
        }, 50);
    }

    private OperationTipsFragment.TipsType getTipsType(boolean isArticle) {
        int orientation = getResources().getConfiguration().orientation;
        OperationTipsFragment.TipsType tipsType = null;
        if (isArticle) {
            // Any orientation other than portrait, including undefined, selects the _PAD tip type.
            // The parameter shadows the isArticle field.
            tipsType = (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                    OperationTipsFragment.TipsType.READER_ARTICLE : OperationTipsFragment.TipsType.READER_ARTICLE_PAD;
        } else {
            tipsType = (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                    OperationTipsFragment.TipsType.READER_BOOK : OperationTipsFragment.TipsType.READER_BOOK_PAD;
        }
        return tipsType;
    }
}
