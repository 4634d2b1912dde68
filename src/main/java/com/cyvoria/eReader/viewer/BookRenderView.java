/*
 * Draws page bitmaps onto this SurfaceView's surface for a BookViewer, centring any bitmap smaller
 * than the viewer's viewport on a black background. Finished renders, cached pages and zoom-out
 * previews are drawn synchronously on the calling thread, while a zoom-in preview starts a
 * background thread that fades a copy of the bitmap in. While a fade runs, finished renders are
 * only copied, and the last fade to end draws the most recent copy. isDrawingZoomIn, zoomInCount
 * and renderCompletedBitmapCopy are shared with those threads and are read and written under
 * zoomInLock.
 */
package com.cyvoria.eReader.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.cyvoria.eReader.util.LogUtil;

/**
 * 原 RenderView
 *
 */
public class BookRenderView extends SurfaceView implements
		RenderViewAction {
	private static final String TAG = BookRenderView.class.getSimpleName();

	private Bitmap preBmp;
	private Bitmap cacheBmp;
	private BookViewer viewer;
	boolean isDrawingZoomIn = false;
	private Bitmap renderCompletedBitmapCopy;	//繪製zoom in動畫時 複製一份
	private final Object zoomInLock = new Object();
	/**
	 * Number of zoom-in fades started but not yet finished, so that when fades overlap only the
	 * last one to end clears isDrawingZoomIn.
	 */
	private int zoomInCount = 0;

	public BookRenderView(Context context) {
		super(context);
	}

	public BookRenderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BookRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * bitmap is start rendering
	 */
	public void onPreRender() {
		LogUtil.w(TAG, "===onPreRender===");
		viewer.getPageProvider().getRenderedImg();
	}

	/**
	 * Image is rendering completed
	 */
	public void drawRenderCompletedBitmap(final Bitmap bmp) {
		LogUtil.w(TAG, "===drawRenderCompletedBitmap===, isDrawingZoomin + " + isDrawingZoomIn);
		if(bmp == null || bmp.isRecycled()){
			return;
		}

		boolean zooming;
		synchronized (zoomInLock) {
			// The bitmap is copied because the caller may recycle it, while the fade thread may
			// still need to draw it later.
			renderCompletedBitmapCopy = bmp.copy(bmp.getConfig(), true);
			zooming = isDrawingZoomIn;
		}

		// While a fade holds the surface nothing is drawn here; the copy saved above is drawn when
		// the last fade ends.
		if(zooming){
		}else{
			Canvas canvas = null;
			canvas = getHolder().lockCanvas(null);
			if (canvas != null) {
				int w = bmp.getWidth(), h = bmp.getHeight(), l = 0, t = 0;
				int[] vSize = this.viewer.getViewPort();
				// Centres only when the view is larger, e.g. a view width of 1080 and a bitmap
				// width of 800 give l = 140; a wider bitmap is drawn from the left edge and
				// cropped.
				if (vSize[0] > w)
					l = (int) ((vSize[0] - w) * 0.5f);
				if (vSize[1] > h)
					t = (int) ((vSize[1] - h) * 0.5f);
				canvas.drawColor(Color.BLACK);
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				try{
					canvas.drawBitmap(bmp, l, t, paint);
				}catch(Exception  e){
					e.printStackTrace();
				}
				getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * The viewer in turn installs this view's touch listener and creates its gesture detector, so
	 * this must run before viewer.setViewPort, which uses that detector.
	 */
	public void setBookViewer(BookViewer viewer) {
		this.viewer = viewer;
		viewer.setActionView(this);
	}

	public void drawCache(final Bitmap bmp, final Matrix matrix) {

		if(bmp == null) return;

		Canvas canvas = getHolder().lockCanvas(null);
		if (canvas != null) {
			int w = bmp.getWidth(), h = bmp.getHeight(), l = 0, t = 0;
			int[] vSize = this.viewer.getViewPort();

			/** 若 cache 的 w,h 未超過 viewport, 則將其置中. */
			if(vSize[0] > w) l = (int) ((vSize[0] - w) * 0.5f);
			if(vSize[1] > h) t = (int) ((vSize[1] - h) * 0.5f);
			canvas.drawColor(Color.BLACK);

			/** set pivotpoint */
			if(matrix != null) canvas.setMatrix(matrix);

			// This view takes ownership of bmp and recycles the previous cache; if the same bitmap
			// is passed twice it is recycled here and the check below skips drawing it.
			releaseCahceBmp();
			cacheBmp = bmp;
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(false);

			if (!cacheBmp.isRecycled())
				canvas.drawBitmap(cacheBmp, l, t, paint);

			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	private void releaseRenderedBitmapCopy(){
		if(renderCompletedBitmapCopy != null && renderCompletedBitmapCopy.isRecycled() == false){
			renderCompletedBitmapCopy.recycle();
		}
	}

	private void releaseCahceBmp() {
		if (cacheBmp != null) {
			cacheBmp.recycle();
			cacheBmp = null;
		}
	}

	public void release() {
		releaseCahceBmp();
		releaseRenderedBitmapCopy();
		if (preBmp != null) {
			preBmp.recycle();
			preBmp = null;
		}
	}

	@Override
	public void drawZoomInPreviewImage(Bitmap bmp, int mwidth, int mheight) {
		if(bmp == null || bmp.isRecycled()){
			return;
		}

		synchronized (zoomInLock) {
			zoomInCount++;
			isDrawingZoomIn = true;
		}

		LogUtil.w(TAG, "drawZoomInPreviewImage, mWidth : " + mwidth + " | mHeight : " + mheight);
		// The fade draws and later recycles its own copy, so the caller keeps control of bmp.
		final Bitmap drawBitmap = bmp.copy(bmp.getConfig(), true);

		Thread zoomInThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for(int i = 0 ; i < 10 ; i++){
					try {
						Canvas canvas = null;
						canvas = getHolder().lockCanvas(null);
						if(canvas != null){
							int w = drawBitmap.getWidth(), h = drawBitmap.getHeight(), l = 0, t = 0;
							int[] vSize = BookRenderView.this.viewer.getViewPort();
							LogUtil.w(TAG,"vSize, vSize[0] : " + vSize[0] + " | vSize[1] : " + vSize[1]);
							if (vSize[0] > w)
								l = (int) ((vSize[0] - w) * 0.5f);
							if (vSize[1] > h)
								t = (int) ((vSize[1] - h) * 0.5f);
							canvas.drawColor(Color.BLACK);
							Paint paint = new Paint();

							// Alpha rises 155, 165, …, 245 over ten frames about 25 ms apart, a
							// fade of roughly a quarter second that stops short of full opacity
							// 255.
							int var = i * 10 + 155;	//(155-245)
							try{
								paint.setAlpha(var);
								canvas.drawBitmap(drawBitmap, l, t, paint);
							}catch(Exception e){
								e.printStackTrace();
							}
							getHolder().unlockCanvasAndPost(canvas);
						}
						Thread.sleep(25);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				}
				//end run.
				if (drawBitmap != null && !drawBitmap.isRecycled()) {
					drawBitmap.recycle();
				}

				synchronized (zoomInLock) {
					zoomInCount--;
					// Only the last running fade ends the zoom-in state and draws the page that
					// finished rendering meanwhile, then frees the saved copy.
					if (zoomInCount == 0) {
						isDrawingZoomIn = false;

						//zoomIn結束後, 手動再跑一次drawRenderedBitmap
						if(renderCompletedBitmapCopy!=null && !renderCompletedBitmapCopy.isRecycled()){
							drawRenderCompletedBitmap(renderCompletedBitmapCopy);
						}

						releaseRenderedBitmapCopy();
					}
				}
			}
		});

		zoomInThread.start();
	}

	@Override
	public void drawZoomOutPreviewImage(Bitmap bmp, int mwidth, int mheight) {
		if(bmp == null || bmp.isRecycled()){
			return;
		}

		LogUtil.w(TAG, "drawZoomOutPreviewImage, mWidth : " + mwidth + " | mHeight : " + mheight);

		Canvas canvas = getHolder().lockCanvas(null);
		if(canvas != null){
			int w = bmp.getWidth(), h = bmp.getHeight(), l = 0, t = 0;
			int[] vSize = this.viewer.getViewPort();
			if (vSize[0] > w)
				l = (int) ((vSize[0] - w) * 0.5f);
			if (vSize[1] > h)
				t = (int) ((vSize[1] - h) * 0.5f);
			// Unlike the other draw paths, this one does not fill the canvas with black before
			// drawing.
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(false);
			try{
				canvas.drawBitmap(bmp, l, t, paint);
			}catch(Exception e){
				e.printStackTrace();
			}
			getHolder().unlockCanvasAndPost(canvas);
		}
	}
}
