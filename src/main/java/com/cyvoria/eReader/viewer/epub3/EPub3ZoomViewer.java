/*
 * Drives a zoomable, pannable page preview in an ImageView for a document opened through
 * EBookMuPDFCore, and answers a render task's callbacks with the page region to draw. openPdf
 * opens the core first. renderPage then binds the laid-out view and sets an image matrix that fits
 * the bitmap and centres it. onScale, onDrag and onDoubleTap edit that matrix, pass it through
 * checkPreviewLimit and rebuild pdfViewerInfo from it. preRender turns pdfViewerInfo into a
 * RenderInfo, renderCompleted checks the finished bitmap against it, and bitmaps that replace the
 * preview are applied on the main thread through mHandler.
 */
package com.cyvoria.eReader.viewer.epub3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.cyvoria.eReader.viewer.ppdf.PdfViewerInfo;
import com.cyvoria.eReader.viewer.ppdf.RenderInfo;
import com.cyvoria.eReader.viewer.ppdf.RenderTask;

import java.lang.ref.SoftReference;

import org.ebookdroid.EBookMuPDFCore;

/**
 * preRender and renderCompleted read pdfViewerInfo and the view and fit sizes that the gesture
 * methods rewrite, so a finished render is checked against the state at completion time, not at
 * request time.
 */
public class EPub3ZoomViewer implements RenderTask.RenderTaskListener {

    public final static String TAG = "EPub3ZoomViewer";
    public final static boolean DEBUG = false;

    private static void Log(String tag, String msg) {
    }

    protected PdfViewerInfo pdfViewerInfo;
    protected int viewWidth;
    protected int viewHeight;
    protected ImageView preView;
    protected float density;  // 各種dp-pixcel換算用

    /**
     * Scale at which the whole preview bitmap fits the view; the zoom ratios in setPdfViewerInfo
     * and reloadPreviewBitmapSize are measured against it.
     */
    protected float previewMinScale;
    /**
     * Upper zoom bound used by onScale, reset to previewMinScale times MAX_SCALE whenever the fit
     * scale is recomputed.
     */
    protected float previewMaxScale;
    /**
     * Pixel size of the bitmap the image matrix applies to; on the full-page-render path it holds
     * the view size until the rendered bitmap arrives.
     */
    protected int preBmpWidth;
    protected int preBmpHeight;

    protected Handler mHandler;
    protected int maxPageSize;
    protected EBookMuPDFCore core;
    protected Context context;

    /**
     * True while the next render should cover the whole page; preRender then ignores
     * pdfViewerInfo, and renderCompleted clears it on the first result.
     */
    protected boolean isRenderPreviewBmp;
    /**
     * Set together with isRenderPreviewBmp and never cleared in this class, so once on, later
     * renderPage calls discard any existing drawable and request a new full-page render.
     */
    protected boolean autoRenderPreviewBmp;
    /**
     * Reset by renderPage; lets only the first render made at the fit ratio replace the preview
     * bitmap.
     */
    protected boolean isAlreadyRenderPreviewBmp;

    /**
     * max_scale becomes MAX_SCALE, the zoom limit as a multiple of the fit scale; the handler is
     * bound to the main looper so posted work can touch preView.
     */
    public EPub3ZoomViewer(Context context, float density, float max_scale)
            throws Exception {
        this.density = 1.0f;
        this.previewMinScale = 1.0f;
        this.previewMaxScale = 1.0f;

        this.context = context;
        MAX_SCALE = max_scale;
        mHandler = new Handler(Looper.getMainLooper());
        this.density = density;
    }

    public void openPdf(String fileName) throws Exception {

        // A page count below 1 counts as a failed open; the core created here stays assigned and
        // is released by closePdf.
        core = new EBookMuPDFCore(fileName);

        maxPageSize = core.countPages();

        if (maxPageSize < 1) {
            throw new Exception("Open Pdf Error!");
        }
    }

    public void closePdf() throws Exception {
        if(core != null) {
            core.onDestroy();
        }
    }

    // PDFのページ数
    public int getCountPages() {
        return maxPageSize;
    }

    // PDFV iewが準備OK
    public boolean isPdfReady() {
        return preView != null;
    }

    // PDF描画準備＆実行
    public void renderPage(ImageView pdfView) throws Exception {

        // The view must already be laid out, because a width or height below 1 would give a zero
        // fit scale in initPreviewImage.
        if (pdfView == null) {
            throw new Exception("Preview is not found.");
        }
        preView = pdfView;
        viewWidth = pdfView.getWidth();
        viewHeight = pdfView.getHeight();

        if (viewWidth < 1 || viewHeight < 1) {
            throw new Exception("View width < 1 || height < 1.");
        }
        isAlreadyRenderPreviewBmp = false;
        // An existing drawable is reused as the preview at its intrinsic size unless auto mode is
        // on. Otherwise the view is cleared, a full-page render is requested through
        // isRenderPreviewBmp, and the view size serves as the bitmap size until renderCompleted
        // calls initPreviewImage with the rendered one.
        if (preView.getDrawable() != null && !autoRenderPreviewBmp) {
            initPreviewImage(preView.getDrawable().getIntrinsicWidth(),
                    preView.getDrawable().getIntrinsicHeight());
        } else {
            preView.setImageBitmap(null);
            if (preView.getDrawable() != null) {
                preView.getDrawable().setCallback(null);
            }
            isRenderPreviewBmp = autoRenderPreviewBmp = true;
            initPreviewImage(viewWidth, viewHeight);
        }
    }

    // プレビュー用トレース画像によるpdf準備
    private void initPreviewImage(int bmpW, int bmpH) throws Exception {

        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }
        // The fit scale is the smaller of the two axis ratios, so the whole bitmap shows. A
        // 1080x1920 view and a 600x800 bitmap give min(1.8, 2.4) = 1.8, a 1080x1440 image and dy =
        // 480.
        preBmpWidth = bmpW;
        preBmpHeight = bmpH;

        // 基本位置を合わせる
        previewMinScale = Math.min(viewWidth / (float) preBmpWidth, viewHeight
                / (float) preBmpHeight);
        previewMaxScale = previewMinScale * MAX_SCALE;

        float dx = viewWidth - preBmpWidth * previewMinScale;
        float dy = viewHeight - preBmpHeight * previewMinScale;
        preView.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.postScale(previewMinScale, previewMinScale);
        // checkPreviewLimit replaces this translation and centres any axis that fits: in the
        // example transY becomes (1920 - 1440) / 2 = 240 and transX stays 0.
        matrix.postTranslate(-dx, -dy);
        preView.setImageMatrix(checkPreviewLimit(matrix));
        float[] matrixValue = new float[9];
        new Matrix(preView.getImageMatrix()).getValues(matrixValue);

        // pdfViewerInfo is rebuilt from the matrix actually set on the view, so it reflects the
        // clamped translation.
        setPdfViewerInfo(preView.getImageMatrix());
    }

    // ページを切り替えるとスケール変更の必要あり
    private Matrix reloadPreviewBitmapSize(int newWidth, int newHeight) {

        // Keeps the on-screen zoom and offset when a bitmap of another resolution replaces the
        // preview. sc is the zoom relative to the old fit scale, and the new scale is the new fit
        // scale times sc, with the same translation.
        Matrix matrix = preView.getImageMatrix();
        float[] matrixValue = new float[9];
        matrix.getValues(matrixValue);
        float dx = matrixValue[2];
        float dy = matrixValue[5];
        float sc = matrixValue[0] / previewMinScale;

        preBmpWidth = newWidth;
        preBmpHeight = newHeight;

        previewMinScale = Math.min(viewWidth / (float) newWidth, viewHeight
                / (float) newHeight);
        previewMaxScale = previewMinScale * MAX_SCALE;
        matrix = new Matrix();
        // Example: an old fit of 1.0 at scale 2.0 gives sc = 2; a bitmap twice as large has a fit
        // of 0.5, so the new scale is 1.0 and the page keeps its screen size. The result is not
        // passed through checkPreviewLimit.
        matrix.postScale(previewMinScale * sc, previewMinScale * sc);
        matrix.postTranslate(dx, dy);

        return matrix;
    }

    @Override
    public RenderInfo preRender(EBookMuPDFCore core, int i, float pdfWidth,
                                float pdfHeigth) {

        // Whole-page request at the origin. Each ratio is the integer part of a page dimension
        // over that dimension, so it is at most 1 and the output is about pdfWidth by pdfHeigth
        // with the fractions dropped; a width of 595.5 gives 595/595.5.
        if (isRenderPreviewBmp) {
            float ratio = Math.min((int) pdfWidth / pdfWidth,
                    (int) pdfHeigth / pdfHeigth);
            RenderInfo cinfo = new RenderInfo();
            cinfo.x_point = 0.0f;
            cinfo.y_point = 0.0f;
            cinfo.scale = ratio;
            cinfo.view_width = (int) (ratio * pdfWidth);
            cinfo.view_height = (int) (ratio * pdfHeigth);
            return cinfo;
        }
        // Without a viewer state from an earlier matrix update there is no region to request, so
        // null is returned.
        if (pdfViewerInfo == null) {
            return null;
        }
        PointF pfo = pdfViewerInfo.getLeftTop();
        Point dfi = pdfViewerInfo.getViewSize();
        int view_width = dfi.x;
        int view_height = dfi.y;
        // previewRatio fits the page to the view. Multiplying it by the zoom ratio from
        // pdfViewerInfo gives the page-to-pixel scale at the current zoom, and the visible area's
        // top-left and size define the region.
        float previewRatio = Math.min(viewWidth / pdfWidth, viewHeight
                / pdfHeigth);
        float ratio = previewRatio * pdfViewerInfo.getScaleRatio();
        float point_x = pfo.x;
        float point_y = pfo.y;
        RenderInfo info = new RenderInfo();
        info.x_point = point_x;
        info.y_point = point_y;
        info.scale = ratio;
        info.view_width = view_width;
        info.view_height = view_height;
        return info;
    }

    @Override
    public boolean renderCompleted(EBookMuPDFCore core, int i, float pdfWidth,
                                   float pdfHeigth, Bitmap bmp, int bmpW, int bmpH, float s,
                                   float x, float y) {

        // Recomputed with the same formula as preRender so that s can be compared for exact
        // equality.
        float previewRatio = Math.min(viewWidth / pdfWidth, viewHeight
                / pdfHeigth);

        // A full-page result becomes the preview bitmap, and initPreviewImage then refits the
        // matrix to its real size. The runnable shows the copy bmp2, since bmp itself may be
        // recycled further down.
        if (isRenderPreviewBmp) {
            isRenderPreviewBmp = false;
            final Bitmap bmp2 = Bitmap.createBitmap(bmp);
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    try {
                        preView.setImageBitmap(bmp2);
                        initPreviewImage(bmp2.getWidth(), bmp2.getHeight());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else {

            // Outside preview mode, the first result rendered at the fit ratio (zoom 1) also
            // replaces the preview, once per renderPage. reloadPreviewBitmapSize keeps the current
            // zoom and position.
            if (!isAlreadyRenderPreviewBmp && s == previewRatio) {
                isAlreadyRenderPreviewBmp = true;
                final Bitmap bmp2 = Bitmap.createBitmap(bmp);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (preView.getDrawable() != null) {
                                preView.getDrawable().setCallback(null);
                            }
                            preView.setImageBitmap(bmp2);
                            Matrix matrix = reloadPreviewBitmapSize(
                                    bmp2.getWidth(), bmp2.getHeight());
                            preView.setImageMatrix(matrix);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }

        // The bitmap counts as current only when origin, scale and size all match the viewer state
        // at completion. If the user has zoomed or panned since the request, the bitmap is
        // recycled and false is returned.
        if (pdfViewerInfo == null) {
            return false;
        }
        float ratio = previewRatio * pdfViewerInfo.getScaleRatio();
        PointF pfo = pdfViewerInfo.getLeftTop();
        Point dfi = pdfViewerInfo.getViewSize();

        Log(TAG, "renderCompleted x=" + x + ", y=" + y + ", s=" + s + ", w="
                + bmpW + ", h=" + bmpH);
        if (pfo.x == x && pfo.y == y && ratio == s && dfi.x == bmpW
                && dfi.y == bmpH) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            System.gc();
            return true;
        }

        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
        return false;
    }

    @Override
    public void renderError(int page_id, Object error) {

    }


    /**
     * Multiplier applied to the fit scale to get previewMaxScale.
     */
    private float MAX_SCALE;

    // Zoom event
    public void onScale(float x, float y, float detectedScale) throws Exception {

        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }

        Matrix scaleMatrix = new Matrix(preView.getImageMatrix());
        float[] matrixValue = new float[9];
        scaleMatrix.getValues(matrixValue);

        // すでに最大か最小に達している場合は一定の範囲でスケール
        float newScale = matrixValue[Matrix.MSCALE_X] * detectedScale;
        // The step is clamped so the resulting scale lands exactly on the bound instead of
        // crossing it. A fit of 1.8 with MAX_SCALE 3 gives a bound of 5.4; at 5.0, a detected 1.2
        // would reach 6.0, so the step becomes 5.4 / 5.0 = 1.08.
        if (newScale < previewMinScale) {
            detectedScale = previewMinScale / matrixValue[Matrix.MSCALE_X];
        } else {
            if (newScale > previewMaxScale) {
                detectedScale = previewMaxScale / matrixValue[Matrix.MSCALE_X];
            }
        }
        preView.setScaleType(ImageView.ScaleType.MATRIX);
        // Scaling around the gesture focus keeps the point under the fingers fixed before the
        // translation is clamped.
        scaleMatrix.postScale(detectedScale, detectedScale, x, y);
        preView.setImageMatrix(checkPreviewLimit(scaleMatrix));
        setPdfViewerInfo(preView.getImageMatrix());
    }


    public void onScaleEnd() throws Exception {

        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }

    }


    // Move event
    public void onDrag(float x, float y) throws Exception {

        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }

        Matrix moveMatrix = new Matrix(preView.getImageMatrix());
        // x and y are subtracted, so positive values move the image left and up. checkPreviewLimit
        // then keeps the image edges from moving inside the view and recentres an axis that fits.
        moveMatrix.postTranslate(-x, -y);
        preView.setScaleType(ImageView.ScaleType.MATRIX);
        preView.setImageMatrix(checkPreviewLimit(moveMatrix));

        setPdfViewerInfo(preView.getImageMatrix());
    }

    public void onDragEnd() throws Exception {

        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }

    }

    // Double Tap event
    public void onDoubleTap(float x, float y) throws Exception {
        onDoubleTap(x, y, previewMaxScale);
    }

    // Double Tap event
    public void onDoubleTap(float x, float y, float max_scale) throws Exception {

        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }

        Matrix matrix = new Matrix(preView.getImageMatrix());
        float[] matrixValue = new float[9];
        matrix.getValues(matrixValue);

        // 画面中央点
        float baseDx = viewWidth / 2;
        // Both centre coordinates use integer division, so an odd view size rounds the centre down
        // (1081 gives 540).
        float baseDy = viewHeight / 2;
        float dx = x - baseDx;
        float dy = y - baseDy;
        // max_scale is a multiple of the fit scale; a product below 1.0 falls back to
        // previewMaxScale.
        float max = previewMinScale * max_scale;
        max = max < 1.0f ? previewMaxScale : max;

        // Toggles: any zoom above fit returns to fit, otherwise it zooms to max. The tap point is
        // first shifted to the view centre and the scale is applied around that centre, so the
        // tapped spot ends up centred before clamping.
        float scale = matrixValue[Matrix.MSCALE_X] > previewMinScale ? previewMinScale
                / matrixValue[Matrix.MSCALE_X]
                : max / matrixValue[Matrix.MSCALE_X];
        matrix.postTranslate(-dx, -dy);
        matrix.postScale(scale, scale, baseDx, baseDy);

        preView.setScaleType(ImageView.ScaleType.MATRIX);
        preView.setImageMatrix(checkPreviewLimit(matrix));
        setPdfViewerInfo(preView.getImageMatrix());

    }

    public boolean isOnRightSide() throws Exception {
        return isOnRightSide(0);
    }

    public boolean isOnTopSide() throws Exception {
        return isOnTopSide(0);
    }

    public boolean isOnBottomSide() throws Exception {
        return isOnBottomSide(0);
    }

    public boolean isOnLeftSide() throws Exception {
        return isOnLeftSide(0);
    }


    public boolean isOnRightSide(int margin) throws Exception {

        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }

        Matrix matrix = new Matrix(preView.getImageMatrix());
        float[] matrixValue = new float[9];
        matrix.getValues(matrixValue);

        // clip横幅
        float scale = matrixValue[Matrix.MSCALE_X] / previewMinScale;
        // xPos is the image's right edge on screen. move_x is positive only when the scaled image
        // is narrower than the view.
        int xPos = Math.round(preBmpWidth * matrixValue[Matrix.MSCALE_X] + matrixValue[Matrix.MTRANS_X]);
        float move_x = (viewWidth - matrixValue[Matrix.MSCALE_X] * preBmpWidth) / 2;

        if (move_x > 0) {
            Log(TAG, "isOnRightSide x=" + matrixValue[Matrix.MTRANS_X]
                    + ", dx=" + move_x + ", isOnLeftSide="
                    + (xPos + move_x - margin <= viewHeight));
            // When the image is centred, transX equals move_x, so xPos + move_x is exactly
            // viewWidth and the check passes for any margin of 0 or more.
            if (xPos + move_x - margin <= viewWidth) {
                return true;
            }
        } else {
            Log(TAG, "isOnRightSide x=" + matrixValue[Matrix.MTRANS_X]
                    + ", dx=" + move_x + ", isOnLeftSide="
                    + (xPos - margin <= viewWidth));
            // When the image is wider than the view, this is true once its right edge is within
            // margin pixels of the view's right. A 1080 view with a 2160-wide image at transX
            // -1000 gives xPos 1160; a margin of 100 leaves 1060, which passes.
            if (xPos - margin <= viewWidth) {
                return true;
            }
        }
        return false;
    }

    public boolean isOnLeftSide(int margin) throws Exception {

        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }

        Matrix matrix = new Matrix(preView.getImageMatrix());
        float[] matrixValue = new float[9];
        matrix.getValues(matrixValue);

        float move_x = (viewWidth - matrixValue[Matrix.MSCALE_X] * preBmpWidth) / 2;

        // Mirror of isOnRightSide for the left edge. A centred narrow image gives transX - move_x
        // = 0, and a wide one passes when transX + margin is not negative, meaning its left edge
        // lies at most margin pixels past the view's left.
        if (move_x > 0) {
            Log(TAG, "isOnLeftSide x=" + matrixValue[Matrix.MTRANS_X] + ", dx="
                    + move_x + ", isOnLeftSide="
                    + (matrixValue[Matrix.MTRANS_X] - move_x + margin >= 0));
            if (matrixValue[Matrix.MTRANS_X] - move_x + margin >= 0) {
                return true;
            }
        } else {
            Log(TAG, "isOnLeftSide x=" + matrixValue[Matrix.MTRANS_X] + ", dx="
                    + move_x + ", isOnLeftSide="
                    + (matrixValue[Matrix.MTRANS_X] + margin >= 0));
            if (matrixValue[Matrix.MTRANS_X] + margin >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 上側
     */

    public boolean isOnTopSide(int margin) throws Exception {

        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }

        Matrix matrix = new Matrix(preView.getImageMatrix());
        float[] matrixValue = new float[9];
        matrix.getValues(matrixValue);

        // Same test as isOnLeftSide on the vertical axis, using MSCALE_Y and MTRANS_Y.
        float move_y = (viewHeight - matrixValue[Matrix.MSCALE_Y]
                * preBmpHeight) / 2;

        if (move_y > 0) {
            Log(TAG, "isOnTopSide y=" + matrixValue[Matrix.MTRANS_Y] + ", dy="
                    + move_y + ", isOnTopSide="
                    + (matrixValue[Matrix.MTRANS_Y] - move_y + margin >= 0));
            if (matrixValue[Matrix.MTRANS_Y] - move_y + margin >= 0) {
                return true;
            }
        } else {
            Log(TAG, "isOnTopSide y=" + matrixValue[Matrix.MTRANS_Y] + ", dy="
                    + move_y + ", isOnTopSide="
                    + (matrixValue[Matrix.MTRANS_Y] + margin >= 0));
            if (matrixValue[Matrix.MTRANS_Y] + margin >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 下側
     */
    public boolean isOnBottomSide(int margin) throws Exception {

        Matrix matrix = new Matrix(preView.getImageMatrix());
        float[] matrixValue = new float[9];
        matrix.getValues(matrixValue);

        // clip縦幅
        float scale = matrixValue[Matrix.MSCALE_Y] / previewMinScale;
        // dy is the image's bottom edge on screen; the checks mirror isOnRightSide with heights.
        int dy = Math.round(preBmpHeight * matrixValue[Matrix.MSCALE_Y] + matrixValue[Matrix.MTRANS_Y]);
        float move_y = (viewHeight - matrixValue[Matrix.MSCALE_Y]
                * preBmpHeight) / 2;

        if (move_y > 0) {
            Log(TAG, "isOnBottomSide h=" + dy + ", dy=" + move_y
                    + ", isOnBottomSide="
                    + (dy + move_y - margin <= viewHeight));
            if (dy + move_y - margin <= viewHeight) {
                return true;
            }
        } else {
            Log(TAG, "isOnBottomSide h=" + dy + ", dy=" + move_y
                    + ", isOnBottomSide=" + (dy - margin <= viewHeight));
            if (dy - margin <= viewHeight) {
                return true;
            }
        }
        return false;
    }

    public boolean isFitScale() throws Exception {

        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }

        Matrix matrix = new Matrix(preView.getImageMatrix());
        float[] matrixValue = new float[9];
        matrix.getValues(matrixValue);
        // Exact float comparison against the fit scale from the last initPreviewImage or
        // reloadPreviewBitmapSize.
        return matrixValue[Matrix.MSCALE_X] == previewMinScale;
    }


    public Bitmap getRenderedImg() throws Exception {

        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }

        return null;
    }

    /**
     * Retrieves the image of the PdfView
     *
     * @return the view capture image of the PDfView <b>OR</b> null if failed
     * have occurred.
     * @throws Exception that represents the error
     */

    public Bitmap getPDFViewCaptureImg() throws Exception {

        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }

        if (preView.getDrawable() != null && pdfViewerInfo != null) {
            try {
                Matrix matrix = new Matrix(preView.getImageMatrix());
                float[] matrixValue = new float[9];
                matrix.getValues(matrixValue);
                // Positive translations are the centring margins already removed from the view
                // size in setPdfViewerInfo. Shifting by them puts the visible image's top-left at
                // the capture's origin, while negative ones are left to the matrix.
                float moveX = matrixValue[Matrix.MTRANS_X];
                float moveY = matrixValue[Matrix.MTRANS_Y];
                if (moveX < 0) {
                    moveX = 0;
                }
                if (moveY < 0) {
                    moveY = 0;
                }
                Point size = pdfViewerInfo.getViewSize();
                // The capture is the size of the visible image area, not of the whole view.
                Bitmap capture = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
                SoftReference<Bitmap> bmp = new SoftReference<Bitmap>(capture);
                Canvas c = new Canvas(capture);
                // A drawable that is not a BitmapDrawable throws here, and the method then returns
                // null through the catch.
                Bitmap draw = ((BitmapDrawable) preView.getDrawable()).getBitmap();
                c.translate(-moveX, -moveY);
                c.drawBitmap(draw, matrix, null);
                return bmp.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public float getScaleRatio() throws Exception {

        // The ratio is zoom relative to fit, as computed in setPdfViewerInfo. The exception is
        // also thrown when no matrix update has built pdfViewerInfo yet.
        if (preView != null && pdfViewerInfo != null) {
            return pdfViewerInfo.getScaleRatio();
        }
        throw new Exception("Preview View is not found.");
    }

    public PointF getScreenPoint() throws Exception {

        if (preView != null && pdfViewerInfo != null) {
            return pdfViewerInfo.getLeftTop();
        }
        throw new Exception("Preview View is not found.");
    }

    public PointF getPdfPageSize() throws Exception {

        if (preView == null) {
            throw new Exception("Preview View is not found.");
        }

        // viewWidth - dx reduces to preBmpWidth * previewMinScale, the bitmap's size at fit zoom:
        // 600x800 at 1.8 gives 1080x1440.
        float dx = viewWidth - preBmpWidth * previewMinScale;
        float dy = viewHeight - preBmpHeight * previewMinScale;
        return new PointF(viewWidth - dx, viewHeight - dy);
    }

    private void setPdfViewerInfo(Matrix matrix) {

        pdfViewerInfo = new PdfViewerInfo();

        float[] matrixValue = new float[9];
        matrix.getValues(matrixValue);

        // Converts the image matrix into viewer terms: ratio is zoom relative to fit, and x, y are
        // how far the view's top-left lies inside the scaled image.
        float ratio = matrixValue[Matrix.MSCALE_X] / previewMinScale;
        float x = -matrixValue[Matrix.MTRANS_X];
        float y = -matrixValue[Matrix.MTRANS_Y];
        int view_width = viewWidth, view_height = viewHeight;

        // A negative offset means the image is centred with margins on that axis, so the visible
        // size shrinks by both margins and the offset becomes 0. With transY 240 in a 1920 view, y
        // = -240 gives a height of 1440 and y = 0.
        if (x < 0) {
            view_width += x * 2;
            x = 0;
        }
        if (y < 0) {
            view_height += y * 2;
            y = 0;
        }

        Log(TAG, "setPdfViewerInfo x=" + x + ", y=" + y + ", ratio=" + ratio
                + ", view_width=" + view_width + ", viewHeight=" + view_height);
        pdfViewerInfo.setScale(ratio);
        pdfViewerInfo.pan(x, y);
        pdfViewerInfo.setViewSize(view_width, view_height);
    }

    // pdfが画面からはみ出ないようにチェック
    private Matrix checkPreviewLimit(Matrix matrix) {

        Matrix rmatrix = new Matrix();

        float[] matrixValue = new float[9];
        matrix.getValues(matrixValue);

        // moveX and moveY are the centring offsets; they are negative when the scaled image is
        // larger than the view on that axis.
        float moveX = (viewWidth - preBmpWidth * matrixValue[Matrix.MSCALE_X]) / 2.0f;
        float moveY = (viewHeight - preBmpHeight * matrixValue[Matrix.MSCALE_Y]) / 2.0f;

        // 左右
        if (moveX < 0) {
            // When the image is larger than the view, transX is clamped into [viewWidth -
            // scaledWidth, 0] so no gap opens at either side. A 1080 view and a 2160-wide image
            // allow -1080 to 0.
            float right_side = viewWidth
                    - preBmpWidth * matrixValue[Matrix.MSCALE_X];
            if (matrixValue[Matrix.MTRANS_X] >= 0) {
                matrixValue[Matrix.MTRANS_X] = 0;
            } else {
                if (matrixValue[Matrix.MTRANS_X] < right_side) {
                    matrixValue[Matrix.MTRANS_X] = right_side;
                }
            }
        } else {
            // When the image fits, both branches end at moveX, since any negative transX is below
            // the non-negative moveX, so this axis is always centred.
            if (matrixValue[Matrix.MTRANS_X] >= 0) {
                matrixValue[Matrix.MTRANS_X] = moveX;
            } else {
                if (matrixValue[Matrix.MTRANS_X] < moveX) {
                    matrixValue[Matrix.MTRANS_X] = moveX;
                }
            }
        }

        // 上下
        if (moveY < 0) {
            // Same clamping for the vertical axis.
            float bottom_side = viewHeight
                    - preBmpHeight * matrixValue[Matrix.MSCALE_Y];
            if (matrixValue[Matrix.MTRANS_Y] >= 0) {
                matrixValue[Matrix.MTRANS_Y] = 0;
            } else {
                if (matrixValue[Matrix.MTRANS_Y] < bottom_side) {
                    matrixValue[Matrix.MTRANS_Y] = bottom_side;
                }
            }
        } else {
            if (matrixValue[Matrix.MTRANS_Y] >= 0) {
                matrixValue[Matrix.MTRANS_Y] = moveY;
            } else {
                if (matrixValue[Matrix.MTRANS_Y] < moveY) {
                    matrixValue[Matrix.MTRANS_Y] = moveY;
                }
            }
        }
        // Only the translations change; the scale and other entries are copied into a new matrix,
        // and the argument is left untouched.
        rmatrix.setValues(matrixValue);
        return rmatrix;
    }
}
