/*
 * Shows one PDF page as a zoomable preview bitmap in preView, with a sharper render of just the
 * visible region laid over it in dispalyView. Gestures (onScale, onDrag, onDoubleTap,
 * setInitSacleRatio) change preView's image matrix, clamp it with checkPreviewLimit, and record
 * scale, offset and visible size in pdfViewerInfo through setPdfViewerInfo. Gesture ends and
 * renderPage ask RenderTask for a render. RenderTask calls preRender to learn which region and
 * scale to draw, then renderCompleted with the bitmap. The core and pageIndex fields act as a
 * staleness token: each callback and each Runnable posted to the main looper rechecks them and
 * recycles bitmaps that no longer apply. Calls must run in order: openPdf, then renderPage(int,
 * ImageView), then gestures.
 */
package com.cyvoria.eReader.viewer.ppdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.ebookdroid.EBookMuPDFCore;

/**
 * PDF 縮圖檢視器.
 * 由主執行緒繪製PdfPreView, RenderTask 渲染PDF成 bitmap.
 */
public class PDFViewer implements RenderTask.RenderTaskListener {
    /**
     * Tag passed to the private Log helper and to SystemManager.dbgLog.
     */
    public static final String TAG = "PDFViewer";
    public static final boolean DEBUG = false ;
    /**
     * Zoom limit relative to fit: previewMaxScale is always previewMinScale * MAX_SCALE, so 2
     * allows zooming to twice the fit size.
     */
    private float MAX_SCALE = 1f;

    /**
     * Document being shown. Callbacks compare it by identity with the core they were given, so a
     * render for an older document is dropped.
     */
    protected EBookMuPDFCore core;
    protected Context context;
    protected Handler mHandler;
    protected PDFViewerListener mListener;
    protected RenderTask renderTask;
    /**
     * Page being shown; -1 after openPdf until renderPage(int, ImageView) picks a page, so no
     * render callback can match before that.
     */
    protected int pageIndex = -1;
    /**
     * Display view size captured in renderPage(int, ImageView); every fit-scale computation in the
     * class divides by it.
     */
    protected int viewWidth;
    protected int viewHeight;
    /**
     * Page count from countPages; openPdf rejects documents where it is below 1.
     */
    protected int maxPageSize;
    /**
     * Pixel size of the bitmap preView holds. When the preview has no bitmap yet, it is the view
     * size.
     */
    protected int preBmpWidth;
    protected int preBmpHeight;
    protected float density = 1.0f;

    /**
     * Current view state: zoom ratio, left-top offset in scaled-page pixels, visible size. Rebuilt
     * after each matrix change and null until the first one, so preRender and renderCompleted bail
     * out while it is missing.
     */
    protected PdfViewerInfo pdfViewerInfo;
    protected ImageView dispalyView;
    protected ImageView preView;
    /**
     * Preview view replaced by the last renderPage call. The next preRender shrinks its bitmap if
     * it is oversized, then forgets it.
     */
    protected ImageView tmp_PreView;
    protected PdfExtendLayout extendLayout;
    /**
     * Matrix scale at which the preview bitmap exactly fits the view. onScale never goes below it,
     * and isFitScale compares against it.
     */
    protected float previewMinScale = 1.0f;
    protected float previewMaxScale = 1.0f;

    /**
     * Set once a fit-scale render has been copied into the preview for this page, so later fit
     * renders don't replace it again. Cleared by renderPage(int, ImageView) and whenever the zoom
     * goes above fit.
     */
    protected boolean isAlreadyRenderPreviewBmp;
    /**
     * True when the preview had no usable bitmap. The next render is then a whole-page fit render,
     * and its result becomes the preview bitmap.
     */
    protected boolean isRenderPreviewBmp;
    /**
     * Allows fit-scale renders to refresh the preview when the enlarged-preview path is off. It
     * also keeps OutOfMemoryError from reaching the listener.
     */
    protected boolean needRenderPreviewBmp = true;
    
    /**
     * Enables building an enlarged preview from zoomed renders. renderScalePreviewBmp is
     * recomputed from isLowMemory on each renderCompleted while this is set.
     */
    protected boolean needRenderScalePreviewBmp = true;
    private boolean renderScalePreviewBmp = false;
    
    /**
     * One-shot thumbnail target set by drawPdfPageBmp. It is consumed and cleared by the next
     * whole-page preview render.
     */
    private String saveRenderBmpPath;

    /**
     * Cores opened so far. openPdf destroys the oldest once more than two are held before adding,
     * so at most three stay open; closePdf destroys them all.
     */
    private List<EBookMuPDFCore> coreList;

    /**
     * Callbacks arrive in this order per render: preRender, then renderCompleted, then
     * renderBmpCompleted only when a thumbnail was saved.
     */
    public interface PDFViewerListener {
        /**
         * render 之前(start)
         * @param pageIndex
         */
        void preRender(int pageIndex);
        /** 
         * render 完成(end)
         * @param pageIndex
         */
        void renderCompleted(int pageIndex);
        
        /**
         * 縮圖存檔完成, 在render 之後
         * @param pageIndex
         */
        void renderBmpCompleted(int pageIndex);
        
        /**
         * Receives the code and error reported by RenderTask. PDFViewer.renderError drops
         * OutOfMemoryError while either preview flag is set.
         */
        void renderError(int sessionId, Object error);
    }

    /**
     * PdfViewer 的相依參數
     * @param context Context
     * @param dispalyView PDF 顯示的視窗(ImageView)
     * @param extendLayout 擴充坐標的ViewGroup
     */
    public PDFViewer(Context context, ImageView dispalyView, float density, PdfExtendLayout extendLayout, float max_scale, PDFViewerListener listener) throws Exception {
        // Only the display view is checked. The preview view is supplied later by renderPage and
        // checked there.
        if (dispalyView == null) {throw new Exception("DispalyView View is not found.");}
        this.context = context;
        this.mListener = listener;
        this.dispalyView = dispalyView;
        this.MAX_SCALE = max_scale;
        this.extendLayout = extendLayout;
        // Bound to the main looper. Every change to preView or dispalyView made from a render
        // callback is posted through it.
        mHandler = new Handler(Looper.getMainLooper());
        this.density = density;
        // This viewer is the RenderTask's listener, so RenderTask drives preRender,
        // renderCompleted and renderError.
        renderTask = new RenderTask(density, this);

        coreList = new ArrayList<EBookMuPDFCore>();
    }

    /**
     * 開啟 pdf 檔案
     * @param pdfPath pdf file path
     * @throws Exception 無法開啟 pdf 時將 throw Exception
     */
    public void openPdf(String pdfPath) throws Exception {
        // An empty password is passed through to EBookMuPDFCore.
        openPdf(pdfPath, "");
    }

    /**
     * open pdf file and 可設定password
     * @param pdfPath
     * @param password
     * @throws Exception
     */
    public void openPdf(String pdfPath, String password) throws Exception {
        // Drops queued renders of the previous document before switching cores.
        if (renderTask != null) {
            renderTask.clearTask();
        }

        // Caps open documents: with three held, the oldest is destroyed before the new one is
        // added, keeping the count at three.
        if (coreList.size() >2 ) {
            EBookMuPDFCore removeCore = coreList.remove(0);
            if (removeCore != null) {
                removeCore.onDestroy();
            }
        }

        // Resets the page so callbacks still in flight for the old page fail the pageIndex check.
        pageIndex = -1;
        core = new EBookMuPDFCore(pdfPath, password);
        maxPageSize = core.countPages();
        // A document with no pages is destroyed here and core is left null, so nothing else can
        // render it.
        if (maxPageSize < 1) {
            core.onDestroy();
            core = null;
            throw new Exception("Open Pdf Error!");
        }
        coreList.add(core);
    }

    /**
     * open pdf
     * @param documentCore EBookMuPDFCore
     * @throws Exception
     */
    public void openPdf(EBookMuPDFCore documentCore) throws Exception {
        // Same sequence as the path variant, but the core comes in already opened.
        if (renderTask != null) {
            renderTask.clearTask();
        }

        if (coreList.size() >2 ) {
            EBookMuPDFCore removeCore = coreList.remove(0);
            if (removeCore != null) {
                removeCore.onDestroy();
            }
        }

        pageIndex = -1;
        this.core = documentCore;
        maxPageSize = documentCore.countPages();
        // On failure the given core stays assigned to core, is not destroyed and is not added to
        // coreList.
        if (maxPageSize < 1) {
            throw new Exception("Open Pdf Error!");
        }
        coreList.add(core);
    }

    /*** 關閉pdf */
    public void closePdf() throws Exception {
        // Destroys the current core, cancels pending renders, then empties coreList, destroying
        // each entry.
        if (core != null) {
            core.onDestroy();
        }
        if (renderTask != null) {
           renderTask.clearTask();
        }

        while (coreList.size()>0) {
            EBookMuPDFCore removeCore = coreList.remove(0);
            if (removeCore != null) {
                removeCore.onDestroy();
            }
        }

    }

    /**
     * get pdf page count
     * @return pdf page size
     */
    public int getCountPages() {
        return maxPageSize;
    }

    /**
     * 目前的pdf page index
     * @return pdf page index
     */
    public int getPdfPageIndex() {
        return pageIndex;
    }

    /**
     * pdf 是否以renderPage , preRender -> (render completed)
     * @return boolean isPdfReady
     */
    public boolean isPdfReady() {
        // True once renderPage(int, ImageView) has assigned a preview view. Gesture methods throw
        // until then.
        return preView != null;
    }

    /**
     * Re-renders the current page after a gesture. Clearing dispalyView first keeps an old sharp
     * bitmap from sitting over the moved preview. Does nothing before a preview view exists.
     */
    private void renderPage(int pageIndex) {
        recycleBmp(dispalyView);
        if (renderTask != null && preView != null) {
            if (this.pageIndex == pageIndex) {
                this.pageIndex = pageIndex;
                if (renderTask != null) {
                    renderTask.renderPage(core, pageIndex);
                }
            }
        }
    }

    /**
     * 設定pdf 預覽的頁數, render page 回到預設fit 縮放比例
     * @param pageIndex
     * @param preImageView
     */
    public void renderPage(int pageIndex, ImageView preImageView) throws Exception {
        // Selects a page, attaches its preview view, lays out the fit matrix and queues a render.
        // Throws if dispalyView has not been laid out yet, since sizes come from it.
        if (preImageView == null) {throw new Exception("Preview is not found.");}
        this.pageIndex = pageIndex;
        recycleBmp(dispalyView);

        // When the caller switches to another ImageView, the old one is kept so preRender can
        // shrink its bitmap.
        if (this.preView != preImageView) {
            tmp_PreView = preView;
        }
        this.preView = preImageView;
        preView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Captured on every call, so a resized display view takes effect on the next renderPage.
        this.viewWidth = dispalyView.getWidth();
        this.viewHeight = dispalyView.getHeight();

        if (viewWidth < 1 || viewHeight < 1) {
            throw new Exception("View width < 1 || height < 1.");
        }


        // Allows the first fit-scale render of this page to refresh the preview again.
        isAlreadyRenderPreviewBmp = false;

        // A preview that already shows a bitmap, such as a thumbnail, keeps it; the fit matrix is
        // sized from it and the render only sharpens it. Otherwise the preview is cleared, laid
        // out at view size (fit scale 1), and the first render becomes the preview bitmap.
        Drawable preDrawable = preImageView.getDrawable();
        if (preDrawable != null && preDrawable.getIntrinsicWidth() >= 1 && preDrawable.getIntrinsicHeight() >= 1) {
            initPreviewImage(preView.getDrawable().getIntrinsicWidth(), preView.getDrawable().getIntrinsicHeight());
        } else {
            recycleBmp(preView);
            isRenderPreviewBmp = true;
            initPreviewImage(viewWidth, viewHeight);
        }

        // RenderTask will call preRender to get the region and scale, then renderCompleted with
        // the bitmap.
        if (renderTask != null) {
            renderTask.renderPage(core, pageIndex);
        }
    }

    /**
     * Shrinks a preview view's bitmap to fit the view. Example: view 1080x1920, bitmap 3240x5760
     * gives ratio min(0.333, 0.333) = 0.333, a 1080x1920 ARGB_4444 copy. Bitmaps that already fit
     * (ratio ≥ 1) are left alone.
     */
    private void releasePreview(final ImageView preImgView) {
        if (preImgView == null) return;

        Drawable preDrawable = preImgView.getDrawable();
        if (preDrawable == null) return;

        // Assumes the drawable is a BitmapDrawable, as set by setImageBitmap elsewhere in this
        // class.
        Bitmap pre_bitmap = ((BitmapDrawable) preDrawable).getBitmap();

        final int pre_bmp_width = pre_bitmap.getWidth();
        final int pre_bmp_height = pre_bitmap.getHeight();

        float fit_x_scale = (viewWidth * 1.0f) / pre_bmp_width;
        float fit_y_scale = (viewHeight * 1.0f) / pre_bmp_height;
        final float fit_scale_ratio = Math.min(fit_x_scale, fit_y_scale);

        final int mWidth = Math.round(pre_bmp_width * fit_scale_ratio);
        final int mHeight = Math.round(pre_bmp_height * fit_scale_ratio);

        if (fit_scale_ratio < 1) {
            final Bitmap preBmp = Bitmap.createBitmap(mWidth , mHeight, Bitmap.Config.ARGB_4444);
            Canvas newCanvas = new Canvas(preBmp);
            newCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
            newCanvas.scale(fit_scale_ratio, fit_scale_ratio);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            newCanvas.drawBitmap(pre_bitmap, 0, 0, p);
            final Bitmap bitmap = pre_bitmap;
            // The swap and the recycle of the large bitmap happen together on the main thread, so
            // the view never draws a recycled bitmap.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        preImgView.setImageBitmap(preBmp);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Resets the preview to fit scale for a bitmap of the given size, centred by
     * checkPreviewLimit. Example: view 1080x1920, bitmap 600x800 gives fit min(1.8, 2.4) = 1.8, a
     * 1080x1440 page, dy = 480; the -480 translation is clamped to 240, centring it vertically.
     */
    private void initPreviewImage(int preBmpWidth, int preBmpHeight) throws Exception {
        if (preView == null) {throw new Exception("Preview View is not found.");}

        this.preBmpWidth = preBmpWidth;
        this.preBmpHeight = preBmpHeight;

        float fit_x_scale = (viewWidth * 1.0f) / this.preBmpWidth;
        float fit_y_scale = (viewHeight * 1.0f) / this.preBmpHeight;

        float fit_scale_ratio = Math.min(fit_x_scale, fit_y_scale);
        // Each new preview size redefines the zoom bounds, so min and max always refer to the
        // current bitmap.
        previewMinScale = fit_scale_ratio;
        previewMaxScale = previewMinScale * MAX_SCALE;

        float dx = viewWidth - this.preBmpWidth * fit_scale_ratio;
        float dy = viewHeight - this.preBmpHeight * fit_scale_ratio;

        preView.setScaleType(ImageView.ScaleType.MATRIX);

        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.postScale(previewMinScale, previewMinScale);
        matrix.postTranslate(-dx, -dy);

        preView.setImageMatrix(checkPreviewLimit(matrix));
        Matrix checkMatrix = new Matrix(preView.getImageMatrix());
        float[] checkValues = new float[9];
        checkMatrix.getValues(checkValues);
        // pdfViewerInfo and the extend layout follow the clamped matrix, not the one built above.
        setPdfViewerInfo(preView.getImageMatrix());
    }

    /**
     * Builds a matrix for a preview bitmap of a new pixel size that keeps the zoom ratio and
     * translation, so the page stays put on screen. Example: old 1080-px bitmap at min 1.0 and sx
     * 2 (ratio 2); new 3240-px bitmap gives min 0.333 and sx 0.667, still 2160 px on screen.
     */
    private Matrix reloadPreviewBitmapSize(int preBmpWidth, int preBmpHeight) {
        Matrix oldMatrix = preView.getImageMatrix();
        float[] oldSrc = new float[9];
        oldMatrix.getValues(oldSrc);

        float dx = oldSrc[Matrix.MTRANS_X];
        float dy = oldSrc[Matrix.MTRANS_Y];

        // Must be read before previewMinScale is recomputed below, since the ratio is relative to
        // the old bitmap's fit scale.
        float old_scale_ratio = oldSrc[Matrix.MSCALE_X] / previewMinScale;

        // Side effect: preBmpWidth, preBmpHeight and the scale bounds change here even though the
        // caller applies the returned matrix.
        this.preBmpWidth = preBmpWidth;
        this.preBmpHeight = preBmpHeight;

        float fit_x_scale = (viewWidth * 1.0f) / this.preBmpWidth;
        float fit_y_scale = (viewHeight * 1.0f) / this.preBmpHeight;

        float fit_scale_ratio = Math.min(fit_x_scale, fit_y_scale);

        previewMinScale = fit_scale_ratio;
        previewMaxScale = previewMinScale * MAX_SCALE;

        fit_scale_ratio = previewMinScale;

        Matrix matrix = new Matrix();
        matrix.postScale(fit_scale_ratio * old_scale_ratio, fit_scale_ratio * old_scale_ratio);
        matrix.postTranslate(dx, dy);

        return matrix;
    }

    /**
     * Tells RenderTask what to draw for a page of pdf_width x pdf_height: a region and scale, or
     * null to skip. The previous preview is shrunk first, whatever the outcome.
     */
    @Override
    public RenderInfo preRender(EBookMuPDFCore core, int pageIndex, float pdf_width, float pdf_height) {

        // shrink the previous page's oversized preview bitmap
        if (tmp_PreView != null && tmp_PreView.getDrawable() != null) {
            // Only previews more than twice the view width are shrunk, for example an enlarged
            // preview left from a zoomed page.
            if (tmp_PreView.getDrawable().getIntrinsicWidth() > viewWidth * 2) {
                releasePreview(tmp_PreView);
            }
        }
        tmp_PreView = null;

        // Skips renders queued for a document or page that is no longer current.
        if (this.core != core || this.pageIndex != pageIndex) {
            return null;
        }

        // Whole-page fit render to become the preview. Example: page 612x792 in a 1080x1920 view
        // gives min(1.765, 2.424) = 1.765, a 1080x1397 bitmap from origin 0,0.
        if (isRenderPreviewBmp) {
            float pdf_fit_x_scale = (dispalyView.getWidth() * 1.0f) / pdf_width;
            float pdf_fit_y_scale = (dispalyView.getHeight() * 1.0f) / pdf_height;
            float pdf_fit_scale_ratio = Math.min(pdf_fit_x_scale, pdf_fit_y_scale);
            RenderInfo renderInfo = new RenderInfo();
            renderInfo.x_point = 0;
            renderInfo.y_point = 0;
            renderInfo.scale = pdf_fit_scale_ratio;
            renderInfo.view_width = (int) (pdf_width * pdf_fit_scale_ratio);
            renderInfo.view_height = (int) (pdf_height * pdf_fit_scale_ratio);
            return renderInfo;
        }

        if (pdfViewerInfo == null) {
            return null;
        }
        if (mListener != null) {
            mListener.preRender(pageIndex);
        }
        // Visible-region render: offset and size come from pdfViewerInfo, and the scale is the
        // page's fit scale times the current zoom ratio. Example: fit 1.765 at zoom 2 renders at
        // 3.53.
        PointF pdfXY = pdfViewerInfo.getLeftTop();
        Point pdfViewSize = pdfViewerInfo.getViewSize();
        int view_width = pdfViewSize.x;
        int view_height = pdfViewSize.y;

        float pdf_x_scale = (viewWidth * 1.0f) / pdf_width;
        float pdf_y_scale = (viewHeight * 1.0f) / pdf_height;
        float pdf_scale_ratio = Math.min(pdf_x_scale, pdf_y_scale);
        pdf_scale_ratio *= pdfViewerInfo.getScaleRatio();

        float x_point = pdfXY.x;
        float y_point = pdfXY.y;

        RenderInfo renderInfo = new RenderInfo();
        renderInfo.x_point = x_point;
        renderInfo.y_point = y_point;
        renderInfo.scale = pdf_scale_ratio;
        renderInfo.view_width = view_width;
        renderInfo.view_height = view_height;
        return renderInfo;
    }

    /**
     * Low memory means less than 20% of the max heap is left, in whole MB. Example: max 256 MB,
     * used 210 MB leaves 46 < 51.2, so true.
     */
    private static boolean isLowMemory() {
        Double usedMem = new Double((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/ (((1024) * 1024)));
        Double maxMem = new Double(Runtime.getRuntime().maxMemory()/ (((1024) * 1024)));
        Double freeLine = maxMem * 0.2;
        if ((maxMem-usedMem) < freeLine) {
            return true;
        }
        return false;
    }

    /**
     * Takes a finished render. It may refresh or enlarge the preview, then posts bmp to
     * dispalyView if it still matches the view. Returns false and recycles bmp when the page,
     * document or view state has moved on.
     */
    @Override
    public boolean renderCompleted(final EBookMuPDFCore core
            , final int pageIndex, final float pdf_width, final float pdf_height,
                                   final Bitmap bmp, final int w, final int h,
                                   final float scale, final float x_point, final float y_point) {

        if (this.core != core || this.pageIndex != pageIndex) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            return false;
        }

        // Scale at which the whole page fits the view. A render at exactly this scale is a fit
        // render, and scale / pdfMinScale gives the zoom.
        float pdf_fit_x_scale = (viewWidth * 1.0f) / pdf_width;
        float pdf_fit_y_scale = (viewHeight * 1.0f) / pdf_height;
        float pdfMinScale = Math.min(pdf_fit_x_scale, pdf_fit_y_scale);

        boolean lowMemory = isLowMemory();

        // Builds enlarged previews only while memory allows. With needRenderScalePreviewBmp off,
        // renderScalePreviewBmp keeps its previous value (false initially).
        if (needRenderScalePreviewBmp) {
            if (lowMemory) {
                renderScalePreviewBmp = false;
            }else {
                renderScalePreviewBmp = true;
            }
        }

        // First render of a page without preview: its bitmap becomes the preview, and the flag is
        // cleared so later renders take the normal path.
        if (isRenderPreviewBmp) {
            isRenderPreviewBmp = false;
            final Bitmap newBmp = Bitmap.createBitmap(bmp);
            boolean issavePdfBitmap = false;
            // The thumbnail is written at most once per drawPdfPageBmp call, because the path is
            // cleared right after the attempt.
            if (saveRenderBmpPath != null) {
                issavePdfBitmap = savePdfBitmap(saveRenderBmpPath, newBmp, pageIndex);
                saveRenderBmpPath = null;
            }

            final boolean isSuccess = issavePdfBitmap;
            
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Rechecked on the main thread, since the user may have changed page or
                        // document after the callback.
                        if (PDFViewer.this.core != core || PDFViewer.this.pageIndex != pageIndex) {
                            if (newBmp != null && !newBmp.isRecycled()) {
                                newBmp.recycle();
                            }
                            return;
                        }
                        PDFViewer.recycleBmp(preView);
                        preView.setImageBitmap(newBmp);
                        // Resets the matrix to fit for the new bitmap's size.
                        initPreviewImage(newBmp.getWidth(), newBmp.getHeight());
                        if (isSuccess) {
                            if (mListener != null) {
                                mListener.renderBmpCompleted(pageIndex);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (!renderScalePreviewBmp) {
            if (needRenderPreviewBmp) {
                if(!isAlreadyRenderPreviewBmp && scale == pdfMinScale) {

                    isAlreadyRenderPreviewBmp = true;
                    final Bitmap newBmp = Bitmap.createBitmap(bmp);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (PDFViewer.this.core != core || PDFViewer.this.pageIndex != pageIndex) {
                                    if (newBmp != null && !newBmp.isRecycled()) {
                                        newBmp.recycle();
                                    }
                                    return;
                                }
                                PDFViewer.recycleBmp(preView);
                                preView.setImageBitmap(newBmp);
                                // Keeps the current zoom and offset across the preview's change in
                                // pixel size.
                                Matrix matrix = reloadPreviewBitmapSize(newBmp.getWidth(), newBmp.getHeight());
                                preView.setImageMatrix(matrix);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

        // Without view state there is nothing to compare the render against, so it is not shown.
        if (pdfViewerInfo == null) return false;

        float pdf_x_scale = (viewWidth * 1.0f) / pdf_width;
        float pdf_y_scale = (viewHeight * 1.0f) / pdf_height;
        float pdf_scale_ratio = Math.min(pdf_x_scale, pdf_y_scale);
        pdf_scale_ratio = pdf_scale_ratio * pdfViewerInfo.getScaleRatio();

        PointF pdfXY = pdfViewerInfo.getLeftTop();
        Point pdfViewSize = pdfViewerInfo.getViewSize();

        // The render's region and scale must equal the current view state exactly. A mismatch
        // means the user panned or zoomed since preRender, and showing bmp would be misaligned.
        if (pdfXY.x != x_point || pdfXY.y != y_point || pdf_scale_ratio != scale || pdfViewSize.x != w || pdfViewSize.y != h) {// viewChanged
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            return false;
        }

        // Zoom relative to fit. Example: scale 3.53 over fit 1.765 gives 2.
        float scaleRatio = scale / pdfMinScale;

        // Enlarged-preview path: the visible render is painted into a preview sized to the zoom,
        // so panning shows sharper content before the next render.
        if (!lowMemory && needRenderScalePreviewBmp) {
            if (renderScalePreviewBmp) {

                Drawable preBmpDrawable = preView.getDrawable();
                if (preBmpDrawable != null) {

                    Matrix newPure = new Matrix(preView.getImageMatrix());
                    float[] prePure = new float[9];
                    newPure.getValues(prePure);

                    float preSx = prePure[Matrix.MSCALE_X];
                    float preSy = prePure[Matrix.MSCALE_Y];
                    float preMx = prePure[Matrix.MTRANS_X];
                    float preMy = prePure[Matrix.MTRANS_Y];

                    Log(TAG, "newPure renderCompleted mx=" + preMx + ", my=" + preMy
                            + ", sx=" + preSx + ", sy=" + preSy
                            + ", preBmpWidth=" + preBmpWidth + ", preBmpHeight=" + preBmpHeight
                            + ", previewMinScale=" + previewMinScale + ", pdfMinScale=" + pdfMinScale);

                    // zoom factor of the rebuilt preview: up to 3x on wide views, otherwise up to 4x
                    float renderRatio = 3.0f;
                    // At or below fit the render itself becomes the preview, once, the same way as
                    // the low-memory path.
                    if (scaleRatio <= 1.0f && !isAlreadyRenderPreviewBmp) {

                        isAlreadyRenderPreviewBmp = true;
                        final Bitmap newBmp = Bitmap.createBitmap(bmp);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (PDFViewer.this.core != core || PDFViewer.this.pageIndex != pageIndex) {
                                        if (newBmp != null && !newBmp.isRecycled()) {
                                            newBmp.recycle();
                                        }
                                        return;
                                    }
                                    PDFViewer.recycleBmp(preView);
                                    preView.setImageBitmap(newBmp);
                                    Matrix matrix = reloadPreviewBitmapSize(newBmp.getWidth(), newBmp.getHeight());
                                    preView.setImageMatrix(matrix);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (scaleRatio > 1 && scaleRatio <= 4) {
                        if (scaleRatio > 3.0f && viewWidth >= 1080) {
                            renderRatio = 3.0f;
                        }else {
                            renderRatio = scaleRatio;
                        }
                        isAlreadyRenderPreviewBmp = false;
                    } else if (scaleRatio > 4) {
                        if (viewWidth >= 1080) {
                            renderRatio = 3;
                        }else {
                            renderRatio = 4;
                        }

                        isAlreadyRenderPreviewBmp = false;
                    }

                    // Target preview size fits the view times renderRatio. Example: view
                    // 1080x1920, preview 1080x1397, renderRatio 2 gives min(2, 2.749) = 2, a
                    // 2160x2794 bitmap.
                    if (scaleRatio > 1) {
                        Bitmap bitmap = ((BitmapDrawable) preBmpDrawable).getBitmap();

                        float render_fit_x_scale = (viewWidth * 1.0f * renderRatio) / preBmpWidth;
                        float render_fit_y_scale = (viewHeight * 1.0f * renderRatio) / preBmpHeight;
                        float render_fit_scale_ratio = Math.min(render_fit_x_scale, render_fit_y_scale);

                        int newWidth = Math.round(preBmpWidth * render_fit_scale_ratio);
                        int newHeight = Math.round(preBmpHeight * render_fit_scale_ratio);
                        // Paints bmp into the enlarged preview and posts the swap to the main
                        // thread.
                        renderNewBmp(newWidth, newHeight, render_fit_scale_ratio, bitmap, preSx, preMx, preMy, bmp,
                                core, pageIndex, pdf_width, pdf_height, x_point, y_point, w, h, scale);
                    }
                }
            }
        }

        // Same staleness and view-change checks again on the main thread before bmp is shown,
        // because gestures may run between this callback and the Runnable.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (PDFViewer.this.core != core || PDFViewer.this.pageIndex != pageIndex) {
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                    return;
                }

                float pdf_x_scale = (viewWidth * 1.0f) / pdf_width;
                float pdf_y_scale = (viewHeight * 1.0f) / pdf_height;
                float pdf_scale_ratio = Math.min(pdf_x_scale, pdf_y_scale);
                pdf_scale_ratio = pdf_scale_ratio * pdfViewerInfo.getScaleRatio();

                PointF pdfXY = pdfViewerInfo.getLeftTop();
                Point pdfViewSize = pdfViewerInfo.getViewSize();

                if (pdfXY.x != x_point || pdfXY.y != y_point || pdf_scale_ratio != scale || pdfViewSize.x != w || pdfViewSize.y != h) {// viewChanged
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                    return;
                }

                PDFViewer.recycleBmp(dispalyView);
                if (bmp != null && !bmp.isRecycled()) {
                    // dispalyView shows only the visible region, matching the area that
                    // setPdfViewerInfo sized the extend layout to.
                    dispalyView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    dispalyView.setImageBitmap(bmp);
                    Log(TAG, "renderCompleted dispalyView");
                }
            }
        });


        // Called directly in this method, so it runs before the posted Runnable shows bmp.
        if (mListener != null) {
            mListener.renderCompleted(pageIndex);
        }
        return true;
    }

    @Override
    public void renderError(final int errorCode, final Object error) {
        // With the default flags (both true), OutOfMemoryError never reaches the listener; other
        // errors always do.
        if (needRenderScalePreviewBmp && error instanceof OutOfMemoryError) {
            return;
        }
        if (needRenderPreviewBmp && error instanceof OutOfMemoryError) {
            return;
        }
        if (mListener != null) {
            mListener.renderError(errorCode, error);
        }
    }

    /**
     * 縮放pdf
     * @param x
     * @param y
     * @param scale
     * @throws Exception 需renderPage() 後執行,否則 throw Exception
     */
    public void onScale(float x, float y, float scale) throws Exception {
        // Pinch zoom around (x, y), clamped to the zoom bounds. Example: oldSx 1.8, min 1.8, max
        // 3.6, factor 2.5 gives 4.5 > 3.6, so the factor becomes 2. No render until onScaleEnd.
        if (preView == null) {throw new Exception("Preview View is not found.");}
        // The sharp render no longer lines up with the zoomed preview, so it is cleared right
        // away.
        PDFViewer.recycleBmp(dispalyView);
        
        Matrix oldMatrix = new Matrix(preView.getImageMatrix());
        float[] oldSrc = new float[9];
        oldMatrix.getValues(oldSrc);
        float oldSx = oldSrc[Matrix.MSCALE_X];

        float newSx = oldSx * scale;
        if (newSx < previewMinScale) {
            scale = previewMinScale / oldSx;
        } else if (newSx > previewMaxScale) {
            scale = previewMaxScale / oldSx;
        }
        preView.setScaleType(ImageView.ScaleType.MATRIX);
        oldMatrix.postScale(scale, scale, x, y );
        preView.setImageMatrix(checkPreviewLimit(oldMatrix));
        setPdfViewerInfo(preView.getImageMatrix());
    }

    /**
     *  Scale ++ end 
     * @throws Exception
     */
    public void onScaleEnd() throws Exception {
       // Re-renders the visible region at the final zoom.
       if (preView == null) {
           throw new Exception("Preview View is not found.");
       }
       renderPage(pageIndex);
    }

    /**
     * 位移(拖曳)pdf
     * @param shiftX
     * @param shiftY
     * @throws Exception 需renderPage() 後執行,否則 throw Exception
     */
    public void onDrag(float shiftX, float shiftY) throws Exception {
        // Pans by the finger delta: positive shiftX moves content left. Translation is clamped to
        // the page edges. No render until onDragEnd.
        if (preView == null) {throw new Exception("Preview View is not found.");}
        PDFViewer.recycleBmp(dispalyView);
        Matrix oldMatrix = new Matrix(preView.getImageMatrix());

        oldMatrix.postTranslate(-shiftX, -shiftY);
        preView.setScaleType(ImageView.ScaleType.MATRIX);
        preView.setImageMatrix(checkPreviewLimit(oldMatrix));
        setPdfViewerInfo(preView.getImageMatrix());
    }

    /**
     * 位移(拖曳)pdf  DragEnd()
     * @throws Exception
     */
    public void onDragEnd() throws Exception {
        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }
        renderPage(pageIndex);
    }

    /**
     * 雙擊pdf
     * @param x
     * @param y
     * @throws Exception 需renderPage() 後執行,否則 throw Exception
     */
    public void onDoubleTap(float x, float y) throws Exception {
        // Uses previewMaxScale as the rate, so the target scale is previewMinScale *
        // previewMaxScale.
        onDoubleTap(x, y, previewMaxScale);
    }

    /**
     * 雙擊pdf
     * @param x
     * @param y
     * @param doubleTwoRate DoubleTap Max Zoom Ratio
     * @throws Exception 需renderPage() 後執行,否則 throw Exception
     */
    public void onDoubleTap(float x, float y, float doubleTwoRate) throws Exception {
        // Toggles zoom: above fit, returns to fit; at fit, zooms to previewMinScale *
        // doubleTwoRate. The tapped point is first moved to the view centre, then scaled around
        // the centre. Example: min 1.8, rate 2 gives scale 2 to reach 3.6; at sx 3.6, scale 0.5.
        if (preView == null) {throw new Exception("Preview View is not found.");}
        PDFViewer.recycleBmp(dispalyView);
        Matrix oldMatrix = new Matrix(preView.getImageMatrix());
        float[] oldSrc = new float[9];
        oldMatrix.getValues(oldSrc);
        float oldSx = oldSrc[Matrix.MSCALE_X];

        // Integer halves of the view size form the pivot.
        float centerX = viewWidth / 2;
        float centerY = viewHeight / 2;
        float dx = x - centerX;
        float dy = y - centerY;

        float zomm = previewMinScale * doubleTwoRate;

        // Targets below 1 fall back to previewMaxScale. This path has no upper clamp like
        // onScale's.
        if (zomm < 1.0f) {
            zomm = previewMaxScale;
        }

        float scale = zomm / oldSx;
        if (oldSx > previewMinScale) {
            scale = previewMinScale / oldSx;
        }

        oldMatrix.postTranslate(-dx, -dy);
        oldMatrix.postScale(scale, scale, centerX, centerY);
        preView.setScaleType(ImageView.ScaleType.MATRIX);
        preView.setImageMatrix(checkPreviewLimit(oldMatrix));
        setPdfViewerInfo(preView.getImageMatrix());
        renderPage(pageIndex);
    }

    /**
     * 設置pdf 縮放比例
     * @param x
     * @param y
     * @param Ratio
     * @throws Exception 需renderPage() 後執行,否則 throw Exception
     */
    public void setInitSacleRatio(float x, float y, float Ratio) throws Exception{
        // Sets an absolute zoom of previewMinScale * Ratio at offset (-x, -y), then clamps and
        // renders. Ratios that give a scale below 1 or above previewMaxScale use previewMaxScale.
        // Example: min 1.8, Ratio 1.5 gives 2.7.
        if (preView == null) {throw new Exception("Preview View is not found.");}
        PDFViewer.recycleBmp(dispalyView);
        Matrix oldMatrix = new Matrix(preView.getImageMatrix());
        float[] oldSrc = new float[9];
        oldMatrix.getValues(oldSrc);
        float oldSx = oldSrc[Matrix.MSCALE_X];
        float ratio = Ratio;
        float tmpsx = previewMinScale * ratio;
        float zomm = (tmpsx < 1.0f || tmpsx > previewMaxScale) ? previewMaxScale : tmpsx;
        float scale = zomm / oldSx;
        // Already zoomed beyond fit: the factor becomes previewMinScale / oldSx instead of the
        // requested ratio.
        if (oldSx > previewMinScale) {
            scale = previewMinScale / oldSx;
        }

        Matrix matrix = new Matrix();
        // Builds a fresh matrix rather than composing with the old one. At fit, scale *
        // previewMinScale equals zomm.
        matrix.postScale(scale*previewMinScale, scale*previewMinScale);
        matrix.postTranslate(-x, -y);
        preView.setScaleType(ImageView.ScaleType.MATRIX);
        preView.setImageMatrix(checkPreviewLimit(matrix));
        setPdfViewerInfo(preView.getImageMatrix());
        renderPage(pageIndex);

    }

    /**
     * 是否在pdf的最右邊
     * @throws Exception 需renderPage() 後執行,否則 throw Exception
     */
    public boolean isOnRightSide() throws Exception {
        return isOnRightSide(0);
    }

    /**
     * Top-edge check with no tolerance.
     */
    public boolean isOnTopSide() throws Exception {
        return isOnTopSide(0);
    }

    /**
     * 是否在pdf的最下緣
     * @throws Exception 需renderPage() 後執行,否則 throw Exception
     */
    public boolean isOnBottomSide() throws Exception {
        return isOnBottomSide(0);
    }

    /**
     * 是否在pdf的最左邊
     * @throws Exception 需renderPage() 後執行,否則 throw Exception
     */
    public boolean isOnLeftSide() throws Exception {
        return isOnLeftSide(0);
    }

    /**
     * 是否在pdf的最左邊
     * @param dx_limit
     * @throws Exception 需renderPage() 後執行,否則 throw Exception
     */
    public boolean isOnLeftSide(int dx_limit) throws Exception {
        // True when the page's left edge is on screen. A page narrower than the view is centred at
        // x = dx, so it counts as at the left. A wider page is at the left once its translation
        // reaches 0. dx_limit adds tolerance: x = -20 with limit 30 gives true.
        if (preView == null) {throw new Exception("Preview View is not found.");}
        Matrix oldMatrix = new Matrix(preView.getImageMatrix());
        float[] oldSrc = new float[9];
        oldMatrix.getValues(oldSrc);
        float sx = oldSrc[Matrix.MSCALE_X];
        float x = oldSrc[Matrix.MTRANS_X];

        int newWidth = (int) ((viewWidth - (sx * preBmpWidth)));

        // Half the horizontal free space; negative when the scaled page is wider than the view.
        int dx = newWidth / 2;

        boolean isOnLeftSide = false;

        if (dx > 0) {
            isOnLeftSide = (x - dx + dx_limit >= 0) ? true : false;
        } else {
            isOnLeftSide = (x + dx_limit >= 0) ? true : false;
        }
        Log(TAG, "isOnLeftSide x=" + x + ", dx=" + dx + ", isOnLeftSide=" + isOnLeftSide);
        if (isOnLeftSide) {
            PDFViewer.recycleBmp(dispalyView);
        }
        return isOnLeftSide;
    }

    /**
     * Vertical counterpart of isOnLeftSide: true when the top edge is on screen, within dy_limit.
     * Unlike the left check, it leaves dispalyView alone.
     */
    public boolean isOnTopSide(int dy_limit) throws Exception {
        if (preView == null) {throw new Exception("Preview View is not found.");}
        Matrix oldMatrix = new Matrix(preView.getImageMatrix());
        float[] oldSrc = new float[9];
        oldMatrix.getValues(oldSrc);
        float sy = oldSrc[Matrix.MSCALE_Y];
        float y = oldSrc[Matrix.MTRANS_Y];

        int newHeight = (int) ((viewHeight - (sy * preBmpHeight)));

        int dy = newHeight / 2;

        boolean isOnTopSide = false;

        if (dy > 0) {
            isOnTopSide = (y - dy + dy_limit >= 0) ? true : false;
        } else {
            isOnTopSide = (y + dy_limit >= 0) ? true : false;
        }

        Log(TAG, "isOnTopSide y=" + y + ", dy=" + dy + ", isOnTopSide=" + isOnTopSide);

        return isOnTopSide;
    }

    /**
     * 是否在pdf的最右邊
     * @param dx_limit
     * @throws Exception 需renderPage() 後執行,否則 throw Exception
     */
    public boolean isOnRightSide(int dx_limit) throws Exception {
       // True when the page's right edge is within about 2 px plus dx_limit of the view's right.
       // Example: view 1080, 1080-px bitmap at sx 2 (min 1) gives dx = -539, width 2160. At x =
       // -1080: 1080 + 1078 = 2158 ≤ 2160, true. At x = -1070: 2168, false.
       if (preView == null) {throw new Exception("Preview View is not found.");}
       Matrix oldMatrix = new Matrix(preView.getImageMatrix());
       float[] oldSrc = new float[9];
       oldMatrix.getValues(oldSrc);
       float x = oldSrc[Matrix.MTRANS_X];
       float sx = oldSrc[Matrix.MSCALE_X];
       float ratio = sx / previewMinScale;

       // Scaled view width used as the page's on-screen width, so the right edge is at that width
       // plus x.
       int viewScaleWidth = (int) Math.ceil(viewWidth*ratio);

       int w = Math.round(viewScaleWidth + x);

       int new_bitmap_with = (int) (viewWidth - (sx * preBmpWidth));
       int dx = (int) (new_bitmap_with / 2.0f);
       // The +1 offsets integer truncation of the half free space.
       dx += 1;
       Log(TAG, "isOnRightSide x=" + x + ", dx=" + dx
               + ", viewWidth=" + viewWidth + ", w=" + w
               + ", vw=" + viewScaleWidth
               + ", preBmpW=" + preBmpWidth
               + ", sx=" + sx
               + ", minS=" + previewMinScale);

       boolean isOnRightSide = false;
       if (dx > 0) {
           isOnRightSide =  ((w - dx - dx_limit) <= viewScaleWidth)?true:false;
       } else {
           isOnRightSide = ((w - dx*2 - dx_limit) <= viewScaleWidth) ? true : false;
       }
       Log(TAG, "isOnRightSide x=" + x + ", dx=" + dx + ", isOnRightSide=" + isOnRightSide
               + ", viewWidth=" + viewWidth + ", w=" + w
               + ", vw=" + viewScaleWidth);
       if (isOnRightSide) {
           PDFViewer.recycleBmp(dispalyView);
       }
       return isOnRightSide;
    }

    /**
     * 是否在pdf的最下緣
     * @param dy_limit
     * @throws Exception
     */
    public boolean isOnBottomSide(int dy_limit) throws Exception {
        // Vertical counterpart of isOnRightSide: true when the page's bottom edge is within about
        // 2 px plus dy_limit of the view's bottom.
        Matrix oldMatrix = new Matrix(preView.getImageMatrix());
        float[] oldSrc = new float[9];
        oldMatrix.getValues(oldSrc);
        float y = oldSrc[Matrix.MTRANS_Y];
        float sy = oldSrc[Matrix.MSCALE_Y];
        float ratio = sy / previewMinScale;

        int viewScaleHeight = (int) Math.ceil(viewHeight*ratio);

        int h = Math.round(viewScaleHeight + y);

        int new_bitmap_height = (int) (viewHeight - (sy * preBmpHeight));

        int dy = (int) (new_bitmap_height / 2.0f);

        dy += 1;

        boolean isOnBottomSide = false;

        if (dy > 0) {
            isOnBottomSide = (h - dy - dy_limit <= viewScaleHeight)?true:false;
        } else {
            isOnBottomSide = (h - dy*2 - dy_limit <= viewScaleHeight)? true :false;
        }

        Log(TAG, "isOnBottomSide h=" + h + ", dy=" + dy + ", isOnBottomSide=" + isOnBottomSide
                + ", viewHeight=" + viewScaleHeight
                + ", y=" + y
                + ", ratio=" + ratio);
        return isOnBottomSide;
    }

    /**
     * PDF是否fit
     * isFitScale
     * @return boolean
     */
    public boolean isFitScale() throws Exception {
        // Exact float comparison: true after initPreviewImage or setFitScale set the scale to
        // previewMinScale.
        if (preView == null) {throw new Exception("Preview View is not found.");}
        Matrix oldMatrix = new Matrix(preView.getImageMatrix());
        float[] oldSrc = new float[9];
        oldMatrix.getValues(oldSrc);
        float sx = oldSrc[Matrix.MSCALE_X];

        return sx == previewMinScale;
    }

    /**
     * Fit pdf
     * @throws Exception
     */
    public void setFitScale() throws Exception {
        // Resets the matrix and view state to fit for the current preview bitmap. FIT_CENTER then
        // gives the same placement the fit matrix describes. Does nothing when the preview has no
        // drawable.
        if (preView == null) {throw new Exception("Preview View is not found.");}
        PDFViewer.recycleBmp(dispalyView);
        Drawable preDrawable = preView.getDrawable();
        if (preDrawable != null) {
            initPreviewImage(preDrawable.getIntrinsicWidth(),preDrawable.getIntrinsicHeight());
            preView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Returns the sharp region bitmap currently shown, or null when a gesture or page change has
     * cleared it.
     */
    public Bitmap getRenderedImg() throws Exception {
        if (preView == null) {throw new Exception("Preview View is not found.");}
        Bitmap newBmp = null;
        if (dispalyView.getDrawable() != null) {
            newBmp =((BitmapDrawable) dispalyView.getDrawable()).getBitmap();
        }
        return newBmp;
    }
    
    /**
     * 取得畫面中的圖片
     * @return Bitmap
     * @throws Exception
     */
    public Bitmap getPDFViewCaptureImg() throws Exception {
        // Captures the visible page area, sized like extendLayout. Positive translations (centring
        // margins) are undone by the canvas translate. Negative ones are clamped to 0, so the
        // matrix itself crops. Example: a page centred at ty 240 in a 1920-high view gives a
        // 1440-high capture with the page at y 0.
        if (preView == null) {throw new Exception("Preview View is not found.");}
        Bitmap result = null ; 
        try {
        	if (preView.getDrawable() != null && pdfViewerInfo != null) {
        		Matrix matrix = new Matrix(preView.getImageMatrix());
				float[] src = new float[9];
				matrix.getValues(src);
				
				// Indices 2 and 5 are the matrix's X and Y translation.
				float sx = src[2];
				float sy = src[5];
				
				sx = sx < 0 ? 0 : sx;
				sy = sy < 0 ? 0 : sy;
			
				result = Bitmap.createBitmap(extendLayout.getWidth(), extendLayout.getHeight(),
            			Bitmap.Config.ARGB_4444);
	            Canvas newCanvas = new Canvas(result);
	            newCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
				Paint p = new Paint();
				p.setAntiAlias(true);
				p.setFilterBitmap(true);
				Bitmap preBmp = ((BitmapDrawable) preView.getDrawable()).getBitmap();	
				
				newCanvas.translate(-sx, -sy);				
				newCanvas.drawBitmap(preBmp, matrix, p);
				SoftReference<Bitmap> soft = new SoftReference<Bitmap>(result);
				result = soft.get();
        	}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
    }

    /**
     * get Pdf current Scale  ratio
     * Pdf Zoom-in or Zoom=out
     * @return float
     * @throws Exception
     */
    public float getScaleRatio() throws Exception {
        // Zoom relative to fit, as stored by the last setPdfViewerInfo.
        if (preView == null || pdfViewerInfo == null) {throw new Exception("Preview View is not found.");}
        return pdfViewerInfo.getScaleRatio();
    }

    /**
     * get Pdf coord
     * @return PointF(x=> x_coord, y=>y_coord)
     * @throws Exception
     */
    public PointF getScreenPoint() throws Exception {
        // Offset of the visible area's top-left inside the scaled page, clamped to 0 when the page
        // is centred.
        if (preView == null || pdfViewerInfo == null) {throw new Exception("Preview View is not found.");}
        return pdfViewerInfo.getLeftTop();

    }

    /**
     * 取得目前pdf 位移比例
     * PointF .x /PointF .y
     * @return PointF
     * @throws Exception
     */
    public PointF getScreenPointRatio() throws Exception {
        // Share of the scaled page scrolled off the left and top. Example: scaled width 2160 with
        // translation -540 gives x 0.25. Negative when the page is centred with a margin.
        if (preView == null || pdfViewerInfo == null) {throw new Exception("Preview View is not found.");}
        Matrix oldMatrix = new Matrix(preView.getImageMatrix());
        float[] oldSrc = new float[9];
        oldMatrix.getValues(oldSrc);

        float sx = oldSrc[Matrix.MSCALE_X];
        float sy = oldSrc[Matrix.MSCALE_Y];

        float realImgWidth = sx * preBmpWidth;
        float realImgHeight = sy * preBmpHeight;

        float x =  oldSrc[Matrix.MTRANS_X];
        float y =  oldSrc[Matrix.MTRANS_Y];

        float ratio_x = -x/realImgWidth;
        float ratio_y = -y/realImgHeight;

        Log(TAG, "ratio_x=" +ratio_x +", " +
                "ratio_y=" +ratio_y + ", " +
                "x="+x+", " +
                "y="+y+", " +
                "sx="+sx+ ", " +
                "MinS="+previewMinScale
        + ", realImgWidth=" + realImgWidth
        + ", realImgHeight=" + realImgHeight);

        return new PointF(ratio_x, ratio_y);
    }

    /**
     * get real Pdf size
     * (previewMinScale * preview bitmap size)
     * @return PointF.x/PointF.y
     * @throws Exception
     */
    public PointF getPdfPageSize() throws Exception {
        // On-screen page size at fit scale, whatever the current zoom.
        if (preView == null) {throw new Exception("Preview View is not found.");}
        float oldSx =  previewMinScale;

        float scaleW = preBmpWidth * oldSx;
        float scaleH = preBmpHeight * oldSx;

        return new PointF(scaleW, scaleH);
    }

    /**
     * set Current Render Pdf Info
     * @param initViewMatrix
     */
    private void setPdfViewerInfo(Matrix initViewMatrix) {
        // Turns the preview matrix into view state and resizes the extend layout to the visible
        // part of the page. Negated translation gives the offset inside the scaled page. A
        // negative offset is a centring margin: it is removed from both sides and the offset is
        // set to 0. Example: 1920-high view, ty 240 gives a visible height of 1440 at y 0.
        this.pdfViewerInfo = new PdfViewerInfo();

        float[] maxtrix = new float[9];
        initViewMatrix.getValues(maxtrix);

        float scale = maxtrix[Matrix.MSCALE_X];
        float ratio = scale / previewMinScale;
        float x =   -maxtrix[Matrix.MTRANS_X];
        float y =    -maxtrix[Matrix.MTRANS_Y];
        int view_width = viewWidth;
        int viewHeight = this.viewHeight;

        if (x < 0) {
            view_width = (int) (view_width + x * 2);
            x = 0;
        }

        if (y < 0) {
            viewHeight = (int) (viewHeight + y * 2);
            y = 0;
        }

        // Keeps the overlay layout centred and matching the visible page area, so its coordinates
        // line up with the page.
        if (extendLayout != null) {
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(view_width, viewHeight);
            lp.gravity = Gravity.CENTER;
            extendLayout.setLayoutParams(lp);
            extendLayout.requestLayout();
            extendLayout.notifySizeChanged(view_width, viewHeight);
        }

        Log(TAG, "setPdfViewerInfo x=" + x +", y=" + y + ", ratio=" + ratio
                + ", view_width=" + view_width
                + ", viewHeight=" + viewHeight);

        // Listeners of RenderTask read these values in preRender and renderCompleted, so they must
        // be updated after every matrix change.
        pdfViewerInfo.setScale(ratio);
        pdfViewerInfo.pan(x, y);

        pdfViewerInfo.setViewSize(view_width, viewHeight);

    }

    /**
     * setting preView Matrix
     * @param initViewMatrix
     * @return matrix with the translation kept inside the view
     */
    private Matrix checkPreviewLimit(Matrix initViewMatrix) {
        // Copies the scale and clamps the translation per axis. A scaled page larger than the view
        // stays within [view - scaled, 0]: for view 1080 and page 2160, 50 becomes 0 and -1200
        // becomes -1080. A page smaller than the view is always centred at half the free space.
        Matrix m = new Matrix();

        float[] matrixArray = new float[9];
        initViewMatrix.getValues(matrixArray);

        float new_bitmap_with = (viewWidth - preBmpWidth * matrixArray[Matrix.MSCALE_X]) / 2.0f;
        float new_bitmap_height = (viewHeight - preBmpHeight * matrixArray[Matrix.MSCALE_Y]) / 2.0f;

        if (new_bitmap_with < 0) {
            float maxLeft = (viewWidth - preBmpWidth * matrixArray[Matrix.MSCALE_X]);
            if (matrixArray[Matrix.MTRANS_X] >= 0) {
                matrixArray[Matrix.MTRANS_X] = 0;
            } else if (matrixArray[Matrix.MTRANS_X] < maxLeft) {
                matrixArray[Matrix.MTRANS_X] = maxLeft;
            }
        } else {
            if (matrixArray[Matrix.MTRANS_X] >= 0) {
                matrixArray[Matrix.MTRANS_X] = new_bitmap_with;
            } else if (matrixArray[Matrix.MTRANS_X] < new_bitmap_with) {
                matrixArray[Matrix.MTRANS_X] = new_bitmap_with;
            }
        }

        if (new_bitmap_height < 0) {
            float maxTop = (viewHeight - preBmpHeight * matrixArray[Matrix.MSCALE_Y]);
            if (matrixArray[Matrix.MTRANS_Y] >= 0) {
                matrixArray[Matrix.MTRANS_Y] = 0;
            } else if (matrixArray[Matrix.MTRANS_Y] < maxTop) {
                matrixArray[Matrix.MTRANS_Y] = maxTop;
            }
        } else {
            if (matrixArray[Matrix.MTRANS_Y] >= 0) {
                matrixArray[Matrix.MTRANS_Y] = new_bitmap_height;
            } else if (matrixArray[Matrix.MTRANS_Y] < new_bitmap_height) {
                matrixArray[Matrix.MTRANS_Y] = new_bitmap_height;
            }
        }

       m.setValues(matrixArray);
       return m;
    }

    /**
     * Recycle bitmap
     * @param iv (ImageView)
     */
    public static void recycleBmp(ImageView iv) {
        // Detaches the drawable callback and clears the image; Bitmap.recycle is not called here.
        if (iv == null) return;
        Drawable preDrawable = iv.getDrawable();
        if (preDrawable != null) {
            preDrawable.setCallback(null);
        }
        iv.setImageBitmap(null);
    }

    /**
     * Half the free space on each axis at the given scale, clamped at 0; the vertical value gets
     * +1. Example: view 1080x1920, bitmap 600x800 at 1.8 gives {0, 241}.
     */
    protected int[] getXYDistanceByScale(float sx, float sy) {
        int new_bitmap_with = (int) (viewWidth - sx * preBmpWidth) / 2;
        int new_bitmap_height = (int) ((viewHeight - sy * preBmpHeight) / 2.0f) + 1;

        return new int[]{
                new_bitmap_with < 0 ? 0 : new_bitmap_with,
                new_bitmap_height < 0 ? 0 : new_bitmap_height
        };
    }

    /**
     * Empty body, so the messages built at call sites are discarded.
     */
    private static void Log(String s, String msg) {
    }

    /**
     * Requests a thumbnail of the next whole-page preview render, saved into directory path.
     * Ignored with no open document.
     */
    public void drawPdfPageBmp(String path) {
        if (core == null) return;
        saveRenderBmpPath = path;
    }
    
    /**
     * 把page存成圖片.
     * @param path
     * @param bmp
     * @param pageIndex
     */
    private boolean savePdfBitmap(String path, Bitmap bmp, int pageIndex) {

        // Scales the render to fit the view and writes it as PNG, named by the three-digit page
        // index (page 7 is "007") with no extension. PNG is lossless, so the quality value has no
        // effect. Returns false on null, recycled bitmaps or any exception.
        long itemBegTime = System.currentTimeMillis();
        if (bmp != null) {
            String savePath = null;
            FileOutputStream fOut = null;
            try {
                
            	if (bmp.isRecycled()) return false;
            	
                float x_scale = viewWidth * 1.0f / bmp.getWidth();
                float y_scale = viewHeight * 1.0f / bmp.getHeight();
                float ratio = Math.min(x_scale, y_scale);
                
                int mWidth = (int) (bmp.getWidth() * ratio);
                int mHeight = (int) (bmp.getHeight() * ratio);

                Bitmap tmpBmp = Bitmap.createScaledBitmap(bmp, mWidth, mHeight, true);
                savePath = path + "/" + String.format("%1$03d", pageIndex);
                File myFile = new File(savePath);               
                fOut = new FileOutputStream(myFile);
                tmpBmp.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                tmpBmp.recycle();
                
            } catch (Exception ex) {
                ex.printStackTrace();
                FileUtil.safeClose(fOut);
                return false;
            }
            FileUtil.safeClose(fOut);
            long itemEndTime = System.currentTimeMillis();
            long itemTmie = itemEndTime - itemBegTime;
            SystemManager.dbgLog(TAG, "pageIndex=" + pageIndex + ", 縮圖產生時間=" + itemTmie +", path=" + savePath);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 將舊預覽圖放大後, 把目前render 的區塊畫上去, 再交給主執行緒替換預覽圖.
     */
    private void renderNewBmp(final int newWidth, final int newHeight, final float render_fit_scale_ratio, final Bitmap oldBmp,
                              final float preSx, final float preMx, final float preMy, final Bitmap bmp,
                              final EBookMuPDFCore core, final int pageIndex, final float pdf_width, final float pdf_height,
                              final float x_point, final float y_point, final int w, final int h, final float scale) {

        // Paints the visible-region render into a preview bitmap of newWidth x newHeight. If that
        // size differs from the current preview by more than 1 px, a new RGB_565 bitmap is drawn
        // from the upscaled old preview; otherwise the old preview is drawn into in place.
        Bitmap bitmap = oldBmp;
        boolean isRenderOldBmp = false;
        Canvas newCanvas;
        try {
            if (Math.abs(newWidth - preBmpWidth) > 1 || Math.abs(newHeight - preBmpHeight) > 1) {
                bitmap = Bitmap.createBitmap(newWidth , newHeight, Bitmap.Config.RGB_565);

                newCanvas = new Canvas(bitmap);
                newCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
                newCanvas.scale(render_fit_scale_ratio, render_fit_scale_ratio);
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setFilterBitmap(true);
                newCanvas.drawBitmap(oldBmp, 0, 0, p);
                isRenderOldBmp = true;
            }

            newCanvas = new Canvas(bitmap);

            // Maps screen pixels of the region render onto the new preview's pixels. Example:
            // preSx 2 and render_fit_scale_ratio 2 give 1.
            float newRatio = 1.f / (preSx / render_fit_scale_ratio);
            newCanvas.scale(newRatio, newRatio);

            newCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));

            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);


            // A negative translation means the page is scrolled, so the region sits at -preMx in
            // the preview. A positive one is a centring margin, so the region starts at 0.
            float newDx = -preMx + (preMx>0 ? preMx:0);
            float newDy = -preMy + (preMy>0 ? preMy:0);

            newCanvas.drawBitmap(bmp, newDx, newDy, p);


        }catch (Exception ex) {
            ex.printStackTrace();
        }

        // Hands the result to the main thread, which decides whether it is still current.
        if (bitmap != null) {
            onBmpChangeRegionCompleted(oldBmp, bitmap, core, pageIndex, pdf_width, pdf_height, x_point, y_point, w, h, scale,
                    isRenderOldBmp);
        }
    }

    /**
     * @param changeRenderBmp 舊預覽圖
     * @param changeBmp 新預覽圖
     * @param isRenderOldBmp 是否已建立放大後的新預覽圖
     */
    private void onBmpChangeRegionCompleted(final Bitmap changeRenderBmp, final Bitmap changeBmp, final EBookMuPDFCore core
            , final int pageIndex, final float pdf_width, final float pdf_height,
                                            final float x_point, final float y_point,final int w, final int h,
                                            final float scale, final boolean isRenderOldBmp) {

        // On a stale page or changed view, only a newly created bitmap is recycled; when drawing
        // happened in place, the bitmap is still the one shown.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (PDFViewer.this.core != core || PDFViewer.this.pageIndex != pageIndex) {
                        if (changeBmp != null) {
                            if (changeRenderBmp != changeBmp) {
                                if (!changeBmp.isRecycled()) {
                                    changeBmp.recycle();
                                }
                            }
                        }
                        return;
                    }

                    float pdf_x_scale = (viewWidth * 1.0f) / pdf_width;
                    float pdf_y_scale = (viewHeight * 1.0f) / pdf_height;
                    float pdf_scale_ratio = Math.min(pdf_x_scale, pdf_y_scale);
                    pdf_scale_ratio = pdf_scale_ratio * pdfViewerInfo.getScaleRatio();

                    PointF pdfXY = pdfViewerInfo.getLeftTop();
                    Point pdfViewSize = pdfViewerInfo.getViewSize();

                    if (pdfXY.x != x_point || pdfXY.y != y_point || pdf_scale_ratio != scale || pdfViewSize.x != w || pdfViewSize.y != h) {// viewChanged
                        if (changeBmp != null) {
                            if (changeRenderBmp != changeBmp) {
                                if (!changeBmp.isRecycled()) {
                                    changeBmp.recycle();
                                }
                            }
                        }
                        return;
                    }

                    preView.setImageBitmap(changeBmp);

                    // Only a newly sized bitmap needs the matrix rebuilt to keep on-screen
                    // geometry; the old preview is recycled once it is detached.
                    if (isRenderOldBmp && changeBmp != null && !changeBmp.isRecycled()) {
                        Matrix oldMatrix = reloadPreviewBitmapSize(changeBmp.getWidth(), changeBmp.getHeight());
                        preView.setImageMatrix(oldMatrix);
                        if (changeRenderBmp != null && !changeRenderBmp.isRecycled()) {
                            changeRenderBmp.recycle();
                        }
                        Log(TAG, "renderCompleted preView");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
