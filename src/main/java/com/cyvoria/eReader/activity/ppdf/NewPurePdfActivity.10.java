package com.cyvoria.eReader.activity.ppdf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookCut;
import com.cyvoria.eReader.db.book.data.BookMemo;
import com.cyvoria.eReader.fragment.personal.MyDocumentNoteFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.MyDocumentMemoDialog;
import com.cyvoria.eReader.view.PdfToolBarView.ColorType;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.view.crop.CropImageView;
import com.cyvoria.eReader.view.crop.HighlightView;
import com.cyvoria.eReader.view.draw.DrawViewEx;
import com.cyvoria.eReader.viewer.ppdf.PDFViewer;
import com.cyvoria.eReader.viewer.ppdf.PdfExtendLayout;
import com.cyvoria.eReader.widget.CommentLabelBar;
import java.io.FileOutputStream;
import java.util.HashMap;

public class NewPurePdfActivity extends BaseReaderActivity
        implements DownloadLogic.DownloadingListener, LoaderManager.LoaderCallbacks<Cursor>,
        OnFragmentAction {


    public static final String TAG;

    protected Handler mHandler;

    protected PDFViewer pdfViewer;
    protected QuickPopupView toolBarPopup;
    protected CommentLabelBar commentLabelBar; // 書籤Bar

    protected DrawViewEx drawViewEx;
    protected PdfExtendLayout pdf_extend_layout; // main layout
    protected RelativeLayout cutMarkLayout;

    protected RelativeLayout cropLayout;
    private CropImageView cutView;

    protected String mBookID;
    protected int currentPage = 0;
    protected BookInfo mBookInfo;

    /**
     * Each on-screen mark view is mapped to the memo it shows.
     */
    private HashMap<ImageView, BookMemo> memoList;

    /**
     * Keyed by the memo's database id as a string, the same id the comment labels use.
     */
    private HashMap<String, BookMemo> memoListById;

    private void refreshBookMemo() throws Exception {
        // Trial users see no memo marks or labels.
        if (PersonalLogic.getInstance().isTrialUser())
            return;

        PointF pagePoint = pdfViewer.getPdfPageSize();
        float scale = pdfViewer.getScaleRatio();
        PointF point = pdfViewer.getScreenPoint();

        int right = pdf_extend_layout.getWidth();
        int bottom = pdf_extend_layout.getHeight();

        commentLabelBar.resetItem();
        if (memoList.size() > 0) {

            for (ImageView mark : memoList.keySet()) {
                BookMemo memo = memoList.get(mark);

                // Memo edges are stored as fractions of the page, so they scale by the page size
                // times the zoom. For a 600-wide page at scale 2, cWidth is 1200 and a left of
                // 0.25 puts x at 300.
                float cWidth = pagePoint.x * scale;
                float cHeight = pagePoint.y * scale;
                int x = (int) (memo.left * cWidth);
                int y = (int) (memo.top * cHeight);
                float width = memo.right * cWidth;
                float height = memo.bottom * cHeight;
                int endX = (int) (right - memo.right * cWidth);
                int endY = (int) (bottom - memo.bottom * cHeight);

                // 大小以未扣除捲動位移的座標計算
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        (int) (width - x), (int) (height - y));
                // The scroll offset is taken off only after the size is fixed, which moves the
                // mark into screen coordinates.
                x -= point.x;
                y -= point.y;
                params.setMargins(x, y, endX, endY);
                mark.setLayoutParams(params);

                mark.setVisibility(View.VISIBLE);
            }

            // The label bar is shown only while the view is near the top of the page.
            if (pdfViewer.isOnTopSide(30)) {
                commentLabelBar.setVisibility(View.VISIBLE);
                createCommentLabel();
            }
        }

    }

    protected void saveMemoScreen(BookMemo memo, ImageView mark)
            throws Exception {
        mMarkView.setVisibility(View.VISIBLE);
        if (memo._id <= 0l) {
            calculateBookMemoRect(memo);
        }
        // The fully transparent color is the fallback for unknown color types, and it is shown as
        // a dotted outline instead of a fill.
        if ("#00000000".equals(getMemoTextureResourceId(memo.maskColor))) {
            mark.setBackgroundResource(R.drawable.pdf_cut_dotted);
        } else
            mark.setBackgroundColor(Color.parseColor(getMemoTextureResourceId(memo.maskColor)));

        mark.setTag(memo);

        mark.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records the touched mark for later actions. Returning false lets the touch
                // continue to other listeners.
                mMarkView = (ImageView) v;
                return false;
            }
        });
        memoList.put(mark, memo);

        cropLayout.setVisibility(View.GONE);

        // The modified time is in seconds, but the new file name below uses milliseconds.
        memo.lastModifiedTime = System.currentTimeMillis() / 1000 + "";

        // An _id of zero or less marks a memo not yet in the database. Only such memos get a rect
        // from the crop box, a new image file and an insert.
        if (memo._id <= 0l) {
            // 以目前時間建立檔名
            memo.fileName = System.currentTimeMillis() + "";
            try{
                saveCutImage(memo.fileName,false);
            }catch(OutOfMemoryError e){
                e.printStackTrace();
                Toast.makeText(this,"儲存失敗!!",Toast.LENGTH_SHORT).show();
                // Returning here skips the database insert, so no memo row exists without its
                // image. The mark stays in memoList.
                return;
            }

            BookLogic.getInstance().insertBookMemoInfo(getContentResolver(),
                    memo);
            // The new row id is read back by user, book and page right after the insert. Both
            // calls must stay in this order.
            memo._id = BookLogic.getInstance().getLastBookMemoInfoId(
                    getContentResolver(), memo.getUserId(), memo.getBookId(),
                    memo.getPageNo());
        } else {
            BookLogic.getInstance().updateBookMemoInfo(getContentResolver(),
                    memo);
        }
        memoListById.put(String.valueOf(memo._id), memo);

        if (memo._id <= 0l)
            cutMarkLayout.removeView(mMarkView);
        openAddMemoNote(memo);
    }

    // 儲存圖片
    private void saveCutImage(String fileName,boolean isCut) {
        if (isCut){
            String userId = (SystemManager.getInstance().getCurrentUser());
            BookCut bookCut = new BookCut(userId, mBookID);
            bookCut.fileName = fileName;
            bookCut.lastModifiedTime = (System.currentTimeMillis() / 1000)
                    + "";
            BookLogic
                    .getInstance()
                    .insertBookCutInfo(getContentResolver(), bookCut);
        }
        HighlightView cropview = cutView.getHighlightView();
        Rect rect = cropview.getCropRect();
        int widhint = rect.width();
        int heigh = rect.height();

        Bitmap cropBMP = Bitmap.createBitmap(widhint, heigh,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropBMP);
        Bitmap pdfCapture = null;
        Rect pdfRect = null, pdfScale = null;

        if ((widhint != 0) && (heigh != 0)) {
            canvas = new Canvas(cropBMP);
            pdfRect = cropview.getCropRect();
            pdfScale = new Rect(0, 0, widhint, heigh);
            // Both rects start at the crop size, so lArg and uArg are 0 here and both insets
            // change nothing. When the sizes differ, the larger rect is shrunk evenly on each
            // side. A 400-wide source and a 300-wide target give lArg 50.
            int lArg = (pdfRect.width() - pdfScale.width()) / 2;
            int uArg = (pdfRect.height() - pdfScale.height()) / 2;
            pdfRect.inset(Math.max(0, lArg), Math.max(0, uArg));
            pdfScale.inset(Math.max(0, -lArg), Math.max(0, -uArg));
            Log(TAG, "srcRect " + pdfRect);
            pdfRect.top += 0;
            pdfRect.bottom += 0;
        }

        // The PDF capture is drawn first and the drawing layer on top, both cut by the same source
        // rect. A failure here is only logged, so the bitmap is still saved with whatever was
        // drawn so far.
        try{
            pdfCapture = pdfViewer.getPDFViewCaptureImg();
            canvas.drawBitmap(pdfCapture,pdfRect,pdfScale,null);
            pdfCapture.recycle();

            Bitmap draw = drawViewEx.getDrawViewCaptureImg();
            canvas.drawBitmap(draw,pdfRect,pdfScale,null);
            draw.recycle();
        }catch (Exception e){
            e.printStackTrace();
        }
        // saveCropBitmap recycles cropBMP, so it must not be used after this call.
        saveCropBitmap(cropBMP, fileName, isCut);

    }

    private void calculateBookMemoRect(BookMemo memo) throws Exception {
        PointF pagePoint = pdfViewer.getPdfPageSize();
        float scale = pdfViewer.getScaleRatio();
        PointF point = pdfViewer.getScreenPoint();

        HighlightView cropview = cutView.getHighlightView();
        Rect rect = cropview.getCropRect();

        float cWidth = pagePoint.x * scale;
        float cHeight = pagePoint.y * scale;

        // This is the inverse of the mapping in refreshBookMemo: screen crop plus scroll offset,
        // divided by the zoomed page size. With crop left 100, scroll x 200 and cWidth 1200, left
        // is 300 / 1200 = 0.25.
        memo.left = (rect.left + point.x) / cWidth;
        memo.top = (rect.top + point.y) / cHeight;
        // Right and bottom are absolute fractions (left plus width), not widths.
        memo.right = (memo.left + rect.width() / cWidth);
        memo.bottom = memo.top + rect.height() / cHeight;
        memo.scale = scale;
    }

    // 創建書籤 commentLabelBar
    private void createCommentLabel() {

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) commentLabelBar.getLayoutParams();
        if (params != null) {
            Point point = new Point(0, 0);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.setMargins(point.x, point.y, point.x, point.y);
            commentLabelBar.setLayoutParams(params);
        }
        int sum = 0;
        for (BookMemo memo : memoList.values()) {
            // Only memos with a non-blank note get a label.
            if (memo.note == null || memo.note.trim().equals(""))
                continue;
            String id = String.valueOf(memo._id);
            int resId = getMemoLabelResourceId(memo.getMaskColor());
            commentLabelBar.addLabel(id, resId);
            sum++;
            // memoList is a HashMap, so when more memos have notes than the bar can hold, which
            // ones get labels is not defined.
            if (sum == commentLabelBar.getItemNum()) {
                break;
            }
        }
    }

    private void saveCropBitmap(Bitmap bmp, String fileName,
            boolean isIncrement) {
        FileOutputStream fos = null;// 输出流
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false; // Disable Dithering mode
            opts.inPurgeable = true; // Tell to gc that whether it needs free
                                     // memory, the Bitmap can be cleared
            opts.inInputShareable = true; // Which kind of reference will be
                                          // used to recover the Bitmap data
                                          // after being clear, when
                                          // it will be used in the future
            opts.inSampleSize = 4;
            String filePath;
            // True writes into the cut directory, false into the memo directory. The file name is
            // appended directly to the directory path.
            if (isIncrement) {
                filePath = PersonalLogic.getInstance().getPersonalBookCutDir();
            } else {
                filePath = PersonalLogic.getInstance().getPersonalBookMemoDir();
            }
            fos = new FileOutputStream(filePath + fileName);

            if ((bmp != null) && !bmp.isRecycled()) {
                // PNG is lossless, so the quality value has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                if ((bmp != null) && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    private boolean isNullBmp(Bitmap bmp) {
        if (bmp == null)
            return true;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int color = bmp.getPixel(x, y);
                if (color > 0)
                    return false;
            }
        }
        return true;
    }

    private String getMemoTextureResourceId(String colorType) {
        int color;
        try {
            // A value that cannot be parsed is treated as color ordinal 1. Unknown ordinals give
            // the transparent string.
            color = Integer.parseInt(colorType);
        } catch (Exception e) {
            e.printStackTrace();
            color = 1;
        }
        String resId = "";
        // These are #AARRGGBB strings for Color.parseColor. An alpha of 0x70 keeps the page
        // readable beneath the fill.
        if (ColorType.BLUE.ordinal() == color)
            resId = "#700026FF";
        else if (ColorType.YELLOW.ordinal() == color)
            resId = "#70FFD800";
        else if (ColorType.PINK.ordinal() == color)
            resId = "#70FF0000";
        else if (ColorType.GREEN.ordinal() == color)
            resId = "#7000FF21";
        else
            resId = "#00000000";
        return resId;
    }

    private int getMemoLabelResourceId(String colorType) {
        int color;
        try {
            color = Integer.parseInt(colorType);
        } catch (Exception e) {
            e.printStackTrace();
            color = 1;
        }
        // Unknown colors and AUTO both get the white tag.
        int resId = R.drawable.tag_white;
        if (ColorType.BLUE.ordinal() == color)
            resId = R.drawable.tag_blue;
        else if (ColorType.YELLOW.ordinal() == color)
            resId = R.drawable.tag_yellow;
        else if (ColorType.PINK.ordinal() == color)
            resId = R.drawable.tag_pink;
        else if (ColorType.GREEN.ordinal() == color)
            resId = R.drawable.tag_green;
        else if (ColorType.AUTO.ordinal() == color)
            resId = R.drawable.tag_white;
        return resId;
    }

    protected boolean filterViewPagerOnTouch = false;

    protected ImageView mMarkView;

    protected void showCropView() {
        if (cutView == null) {
            return;
        }
        filterViewPagerOnTouch = true;
        // Clearing the current mark means the next save creates a new memo.
        mMarkView = null;
        openToolBar();
        cropLayout.setGravity(Gravity.CENTER);
        cropLayout.setVisibility(View.VISIBLE);

        if (cutView != null) {
            cutView.clear();
        }

        HighlightView hv = new HighlightView(cutView); // 創造選取框

        int width = pdf_extend_layout.getWidth();
        int height = pdf_extend_layout.getHeight();

        int unDefLen = width / 4;
        int defLen = width / 2;

        int cX = (height - defLen) / 2;
        int cY = cX + defLen;

        Rect imageRect = new Rect(0, 0, width, height);

        // 預設選取框為寬度一半的正方形，置中
        RectF cropRect = new RectF(unDefLen, cX, unDefLen + defLen, cY);
        boolean circle = false;

        hv.setup(cutView.getImageMatrix(), imageRect, cropRect, false, circle);

        cutView.setHighlightView(hv);
        cutView.invalidate();
        hv.setFocus(true);
    }

    protected void showCropView(ImageView mark) {
        if (toolBarPopup == null) {
            openToolBar();
            cropLayout.setGravity(Gravity.CENTER);

            cropLayout.setVisibility(View.GONE);

        }
    }

    private void closeBookMemo() {
        closeCrop();

        memoList.clear();
        memoListById.clear();
        // The maps are cleared at once, while the view changes run later through mHandler.
        mHandler.post(new Runnable() {
            public void run() {
                commentLabelBar.resetItem();
                cutMarkLayout.setVisibility(View.GONE);
                commentLabelBar.setVisibility(View.GONE);
            }
        });
    }

    private void openAddMemoNote(BookMemo memo) {
        MyDocumentData data = new MyDocumentData();
        data.setBookid(memo.getBookId());
        data.setUserid(memo.getUserId());
        data.setContent(memo.getContents());
        StringBuilder sb = new StringBuilder();
        getChapterInfo(currentPage, sb);

        data.setChaptername(sb.toString());
        data.setNote(memo.getNote());
        data.setChapter(String.valueOf(memo.getChapter()));
        // The stored page number is one-based; currentPage is zero-based.
        data.setPageno(String.valueOf(currentPage + 1));

        data.setLastModifiedTime(memo.getLastModifiedTime());
        data.setFilename(memo.fileName);
        data.setBookname(mBookInfo.getBook_name());

        data.setIndexId(String.valueOf(memo._id));

        if (SystemManager.getInstance().isPad()) {
            MyDocumentMemoDialog dialog = new MyDocumentMemoDialog(this,
                    R.style.MydocumentDialog, data, true, false,
                    new MyDocumentMemoDialog.MemoEditNoteDialogListener() {

                        @Override
                        public void onSave() {
                            BookLogManager.getInstance().saveMyDocEndLog(
                                    BookLogManager.MyDocMainType.MEMO);
                        }

                        @Override
                        public void onFinish() {
                            // After the note editor closes, marks for the current page are
                            // reloaded from the database.
                            getSupportFragmentManager().popBackStack();
                            initBookMemoInfo(currentPage);
                        }

                        @Override
                        public void onDelete() {
                        }
                    });

            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            dialog.show();

        }

        else {
            Bundle args = new Bundle();
            args.putLong("indexId", memo._id);
            args.putString("type", "Memo");
            args.putString("BookId", data.getBookid());
            // Chapter and page are parsed back from the strings set above, so both must stay
            // numeric.
            args.putInt("Chapter", Integer.valueOf(data.getChapter()));
            args.putString("UserId", data.getUserid());
            args.putInt("PageNo", Integer.valueOf(data.getPageno()));
            args.putString("getNote", memo.getNote());
            MyDocumentNoteFragment dialog = new MyDocumentNoteFragment();
            dialog.setArguments(args);
            dialog.setEditNoteDialogListener(new MyDocumentNoteFragment.NoteEditListener() {

                @Override
                public void onSave() {
                    BookLogManager.getInstance().saveMyDocEndLog(
                            BookLogManager.MyDocMainType.MEMO);
                }

                @Override
                public void onFinish() {
                    getSupportFragmentManager().popBackStack();
                    initBookMemoInfo(currentPage);

                }

                @Override
                public void onDelete() {

                }
            });
            addFragment(dialog, R.anim.bottom_in, R.anim.fragment_out,
                    R.anim.fragment_out, R.anim.bottom_out);

        }

    }

}
