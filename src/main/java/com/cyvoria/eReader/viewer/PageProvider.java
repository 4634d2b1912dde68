/*
 * Maps a book index to the page numbers shown on the left and right, and renders the current view
 * on a background thread. renderPage marks any earlier RenderTask as cancelled and submits a new
 * one to a single-thread executor. The task runs onPreExecute, then the subclass's getPageBitmap,
 * then onPostExecute, and reports through renderAction and viewer. While it works, a subclass can
 * push partial images through updateProgress, which overlays them on a crop of the preview image
 * built by createViewPortCahceImg. renderedBmp is shared by the task thread and callers, and is
 * recycled when it is replaced or on releaseResource.
 */
package com.cyvoria.eReader.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.cyvoria.eReader.util.LogUtil;

import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PageProvider {
	
	private static final String TAG = PageProvider.class.getSimpleName();
	
	protected float SCALE_MAX = -1;
	protected float SCALE_MIN = -1;
	/**
	 * 未渲染
	 */
	public final static int Msg_Wait_For_Render = 0;
	
	/**
	 * 渲染中
	 */
	public final static int Msg_Rendering = 1;
	
	/**
	 * 已渲染完成
	 */	
	public final static int Msg_Render_Completed = 2;

	protected BookViewer viewer;
	
	protected float scaleRatio;
	
	protected int leftPage;
	
	protected int rightPage;
	
	protected int renderMsg; 
	
	protected RenderViewAction renderAction;
	
	protected Bitmap renderedBmp;
	
	protected RenderTask renderTask;
	
	/**
	 * Tasks submitted to the current executor that have not finished; renderPage increments it and
	 * RenderTask.run decrements it.
	 */
	private int count;
	
	private ExecutorService executor;
	
	public PageProvider(BookViewer viewer) {
		this.viewer = viewer;
		scaleRatio = 1.0f;
		leftPage = -1;
		rightPage = -1;
		executor = Executors.newSingleThreadExecutor();
	}
	
	/**
	 * 取得當前頁面的頁碼
	 * @return
	 */
	public int getPageNo(){
			// In landscape one side of the spread can be -1 (first or last page), so the other
			// side is used; which side comes first depends on reading direction.
			if(viewer.isLandscape()){
				if(viewer.getHamiBook().isPageRightDirection()){
					return leftPage < 0 ? rightPage : leftPage;	
				}else{
					return rightPage < 0 ? leftPage : rightPage;
				}
			}
			else{
				return viewer.getHamiBook().isPageRightDirection() ? leftPage : rightPage; 
			}
		
	}
	
	public abstract int[] getPivot();
	
	public abstract int[] getPivot(float scaleRatio);
	
	public abstract int[] getLeftTopPivot();
	
	public abstract int[] getRenderSize();
	
	public abstract int[] getPageSize();
	
	public abstract Bitmap getPageBitmap(RenderTask rendertask);
	
	public abstract Bitmap getPreviewImg();
	
	public abstract Bitmap getPrePreviewImg();
	
	public abstract Bitmap getNxtPreviewimg();
	
	public abstract Bitmap getThumbImg();
	
	public abstract Bitmap getPreThumbImg();
	
	public abstract Bitmap getNxtThumbImg();
	
	public abstract void offset(int offsetX, int offsetY);
	
	public boolean setPageIndex(int index){
		return setBasePageIndex(index);
	}
	
	/**
	 * Landscape pairs index 0 alone, each odd index with index+1, and each even index above 0 with
	 * index-1. With 5 pages and right direction, index 3 and index 4 both give left=pageNo(3),
	 * right=pageNo(4). With 4 pages, index 3 gives right=-1. Portrait fills one side only. An
	 * index out of range clears both sides and returns false.
	 */
	public final boolean setBasePageIndex(int index){
		
		int pageNo = viewer.getHamiBook().getPageNo(index);
		
		if(index >= 0){ 
			if (index < viewer.getHamiBook().getTotalPageNum()){
				if( viewer.isLandscape()){
					if(index == 0){
						if(viewer.getHamiBook().isPageRightDirection()){
							leftPage = -1;
							rightPage = pageNo;
						}else{
							leftPage = pageNo;
							rightPage = -1;
						}
					
					}else{
						if(index % 2 == 1){
							if(viewer.getHamiBook().isPageRightDirection()){
								leftPage = pageNo;
								if(index == viewer.getHamiBook().getTotalPageNum() - 1){
									rightPage = -1;
								}else{
									rightPage = viewer.getHamiBook().getPageNo(index + 1);
								}	
							}else{
								rightPage = pageNo;
								if(index == viewer.getHamiBook().getTotalPageNum() - 1){
									leftPage = -1;
								}else{
									leftPage = viewer.getHamiBook().getPageNo(index + 1);
								}
							}
							

						}else{
						 
							if(viewer.getHamiBook().isPageRightDirection()){
								leftPage = viewer.getHamiBook().getPageNo(index - 1);
								rightPage = pageNo;
							}else{
								rightPage = viewer.getHamiBook().getPageNo(index - 1);
								leftPage = pageNo;
							}
						}					
					}
				}else{
					if(viewer.getHamiBook().isPageRightDirection()){
						leftPage = pageNo;
						rightPage = -1;
					}else{
						rightPage = pageNo;
						leftPage = -1;
					}
					
					
				}
				
			}else{
				leftPage = -1;
				rightPage = -1;

				return false;
			}
			
			return true;
		}
		else{
			leftPage = -1;
			rightPage = -1;

			return false;
		}		
	}
	
	public void scale(float ratio){
		scaleRatio = ratio;
	}
	
	/**
	 * Synchronized with the count decrement in RenderTask.run, so count and executor change
	 * together. Once three tasks are outstanding, shutdownNow discards the queued ones and
	 * interrupts the running one, and a fresh executor takes over.
	 */
	public synchronized void renderPage(){
		// 縮放比例為 0 時, 不渲染頁面
		if (scaleRatio == 0) return;
		
		
		
		Log.i(TAG, "renderMsg: " + renderMsg);

			if (renderTask != null){
				Log.i(TAG, "cancel render page...");
				// cancel only sets a flag. A task already past its check in doInBackground still
				// finishes and calls onPostExecute.
				renderTask.cancel(true);
			}
			
			Log.i(TAG, "render page... count=" + count);
			
			if(count >= 3){		
				executor.shutdownNow();
				executor = Executors.newSingleThreadExecutor();
				count = 0;
			}
			
			try{
				renderTask = new RenderTask();
				count++;
				executor.execute(renderTask);
			}catch(Exception e){
				e.printStackTrace();
			}			
	}
	
	public void setRenderViewAction(RenderViewAction action){
	
		renderAction = action;
	}
	
	public RenderViewAction getRenderViewAction(){
		return renderAction;
	}
	
	/**
	 * True from onPreExecute until onPostExecute resets renderMsg to Msg_Wait_For_Render.
	 */
	public boolean isRendering(){		
		return (renderMsg == Msg_Wait_For_Render) ? false : true;
	}
	
	public Bitmap getRenderedImg(){
		if(renderedBmp == null || renderedBmp.isRecycled()){
			return null;
		}else{
			return renderedBmp;
		}
		
	}
	
	public void releaseResource(){
		if(renderedBmp != null && !renderedBmp.isRecycled()){
			renderedBmp.recycle();
		}
		renderedBmp = null;
	}
	
	protected class RenderTask implements Runnable{
		
		private boolean isCancell;
		
		/**
		 * Records the executor in use at creation, so a task from an executor that renderPage has
		 * replaced does not decrement the new executor's count.
		 */
		private final ExecutorService owner = executor;
		
		protected final static int STATUS_START = 0;
		protected final static int STATUS_RENDERING = 1;
		protected final static int STATUS_CANCELLED = 2;
		protected final static int STATUS_END = 3;
		
		private int status = STATUS_START;
		
		
			protected void onPreExecute() {		
		                    
				if (renderAction != null) {
					renderAction.onPreRender();
				}
				
				renderMsg = Msg_Rendering;
				viewer.onPreRender();
			}

			@Override
		    public void run() {
		       // onPostExecute runs even for a cancelled task, which returns null here, so
		       // renderMsg is always reset and viewer.onRenderCompleted always fires.
		       onPreExecute();
		       onPostExecute(doInBackground());
		       synchronized (PageProvider.this) {
		    	   if (owner == executor) count--;
		       }
		    }
			
			public void cancel(boolean mayInterruptIfRunning){
				isCancell = true;
				status = STATUS_CANCELLED;
				
				Log.i(TAG, "isCancell: " + isCancell);
			}
			
			public boolean isCancelled(){
				if(status == STATUS_CANCELLED){
					return true;
				}else{
					return false;
				}
				
			}

			/**
			 * renderedBmp is pointed at the new bitmap before the old one is recycled. If
			 * getPageBitmap throws, renderedBmp keeps its old value and null is returned.
			 */
			protected Bitmap doInBackground(Void... params) {
				
				Bitmap bitmap = null;
				
				try{
					if(isCancelled()){
						return null;
					}
					
					status = STATUS_RENDERING;				
				
					Log.d(TAG, "doInBackground");
					
					Bitmap lastRenderBmp = renderedBmp;
					
					bitmap = getPageBitmap(this);
					renderedBmp = bitmap;
					
					// 回收前一張渲染圖
					if(lastRenderBmp != null && !lastRenderBmp.isRecycled()){
						lastRenderBmp.recycle();
						System.gc();		
					}
					 
				}catch(Exception e){
					
					e.printStackTrace();
				}
				
				return bitmap;
			} 
			
			/**
			 * Passes an intermediate image to onProgressUpdate on the calling thread.
			 */
			public void updateProgress(Bitmap image){
				onProgressUpdate(image);
			}
			
			/**
			 * Copies the partial image into the existing renderedBmp and recycles the input; if
			 * renderedBmp is unusable, it adopts the input instead. It then composes a viewport
			 * cache over the preview, draws it unless the task was cancelled, and recycles the
			 * intermediate. Exceptions are caught, so a bad image leaves the task running.
			 */
			protected void onProgressUpdate(Bitmap... values) {	
				LogUtil.w(TAG, "=====onProgressUpdate======");
				try{
					if(renderedBmp != null && !renderedBmp.isRecycled()){
						renderedBmp.eraseColor(Color.TRANSPARENT);
						Canvas canvas = new Canvas(renderedBmp);
						Paint paint = new Paint();
						canvas.drawBitmap(values[0], 0, 0, paint);
						
						if(values[0] != null && !values[0].isRecycled()){
							values[0].recycle();
							System.gc();
						}
					}else{
						renderedBmp = values[0];
					}
					
					final Bitmap currRenderBmp = renderedBmp;
					
					// createViewPortCahceImg draws the current renderedBmp as its overlay, so
					// renderedBmp must still hold the partial image at this call. It is replaced
					// only once the call returns.
					renderedBmp = createViewPortCahceImg(1.0f, 0, 0);
					
					if(!isCancell){
						renderAction.drawCache(renderedBmp, null);
					}
					
					if(currRenderBmp != null && !currRenderBmp.isRecycled()){
						currRenderBmp.recycle();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			protected void onPostExecute(Bitmap result) {						
				
				if(renderAction != null){
					if(result != null && !result.isRecycled()){
						renderAction.drawRenderCompletedBitmap(result);
					}
				}
				
				renderMsg = Msg_Wait_For_Render;
				viewer.onRenderCompleted();
				
				status = STATUS_END;	
			}
			
		    protected void onCancelled() {
		    	Log.i(TAG, "render task cancel...");
		    }
			
			public int getStatus(){
				return status;
			}
	}
	
	public void setScaleMax(float scaleMax) {
		SCALE_MAX = scaleMax;
	}
	
	public void setScaleMin(float scaleMin) {
		SCALE_MIN = scaleMin;
	}
	
	/**
	 * Crops the preview image to the region under the viewport, scales it to screen size, then
	 * draws renderedBmp on top. Example: preview 300 px wide, page 600 gives ratio 0.5; with
	 * viewer scale 2 and scaleOffset 1, ratio3 is 0.25, so a render width of 800 becomes a 200 px
	 * crop that is scaled back to 800. It returns null without a preview, and a blank
	 * viewport-sized bitmap if the page size has a zero side. The preview bitmap is recycled at
	 * the end, so getPreviewImg must hand over one the caller may recycle.
	 */
	public synchronized Bitmap createViewPortCahceImg(float scaleOffset, float pivotOffsetX, float pivotOffsetY){
		
		float scale = scaleOffset * viewer.getScaleRatio();
		
		// ==============================================================
		Bitmap thumb = getPreviewImg();
		// ==============================================================
		if (thumb == null) {
			return null;
		}
		
		int[] psize1 = getPageSize();
		if (psize1[0] == 0 || psize1[1] == 0) {
			return Bitmap.createBitmap(viewer.getViewPort()[0], viewer.getViewPort()[1], Bitmap.Config.RGB_565);
		}
		float ratio = (float)thumb.getWidth() / (float)psize1[0];  // 預覽圖 : 實際頁面寬
		float ratio2 = ratio / viewer.getScaleRatio(); // 預覽圖 : 顯示頁面寬
		float ratio3 = ratio / scale; // 預覽圖 : 快取圖頁面寬
		
		float[] renderSize = { getRenderSize()[0] * ratio3, getRenderSize()[1] * ratio3 };
		float[] pivot = { getPivot()[0] * ratio3 * scaleOffset, getPivot()[1] * ratio3 * scaleOffset };
		float pivotX = pivot[0] - (renderSize[0] * 0.5f);
		float pivotY = pivot[1] - (renderSize[1] * 0.5f);
		
		// ==============================================================
		pivot[0] = pivotX - (pivotOffsetX * ratio2);
		pivot[1] = pivotY - (pivotOffsetY * ratio2);
		
		// 將裁切範圍限制在預覽圖內
		if (pivot[0] + renderSize[0] > thumb.getWidth()) pivot[0] = thumb.getWidth() - renderSize[0];
		if (pivot[0] < 0) pivot[0] = 0;
		if (pivot[0] > thumb.getWidth() - renderSize[0]) renderSize[0] = thumb.getWidth() - pivot[0];
		if (pivot[1] + renderSize[1] > thumb.getHeight()) pivot[1] = thumb.getHeight() - renderSize[1];
		if (pivot[1] < 0) pivot[1] = 0;
		if (pivot[1] > thumb.getHeight() - renderSize[1]) renderSize[1] = thumb.getHeight() - pivot[1];
		
		// A zero or negative size would make createBitmap throw, so each side is at least 1 pixel.
		renderSize[0] = Math.max(renderSize[0], 1.0f);
		renderSize[1] = Math.max(renderSize[1], 1.0f);
		Bitmap s1 = Bitmap.createBitmap(thumb, (int)pivot[0], (int)pivot[1], (int)renderSize[0], (int)renderSize[1]);
		
		// ==============================================================
		float[] targetSize = {
				renderSize[0] / ratio3,
				renderSize[1] / ratio3
		};
		
		targetSize[0] = Math.max(targetSize[0], 1.0f);
		targetSize[1] = Math.max(targetSize[1], 1.0f);
		
		Bitmap s2 = Bitmap.createScaledBitmap(s1, (int)targetSize[0], (int)targetSize[1], true);
		
		Bitmap cacheImg = s2.copy(s2.getConfig(), true);
		
		if(renderedBmp != null) {
			Canvas theCanvas = new Canvas(cacheImg);			

			Matrix matrix = new Matrix();
			// Shifts the overlay by the amount clamping moved the crop, converted from preview
			// pixels to screen pixels by ratio2, then scales it about the centre of the render
			// area.
			matrix.postTranslate((pivotX - pivot[0]) / ratio2, (pivotY - pivot[1]) / ratio2);
			matrix.postScale(scaleOffset, scaleOffset, getRenderSize()[0] * 0.5f, getRenderSize()[1] * 0.5f);
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			theCanvas.drawBitmap(renderedBmp, matrix, paint);
		}
		// ==============================================================
		
		//回收bitmap 
		if(s2 != null && !s2.isRecycled()){
			s2.recycle();
		}
		
		if(thumb != null && !thumb.isRecycled()){
			thumb.recycle();
		}
		
		if(s1 != null && !s1.isRecycled()){
			s1.recycle();
		}
		
		System.gc();
		
		return new SoftReference<Bitmap>(cacheImg).get();
	}
	
	protected void finalize () throws Throwable { 
	    super.finalize();
	    release();
	}
	
	/**
	 * Recycles the rendered image, flags the running task as cancelled, and stops the executor
	 * under the same lock renderPage uses to swap it.
	 */
	public void release() {
		releaseResource();
		if ( renderTask != null ) {
			renderTask.cancel(true);
		}
		synchronized (this) {
			executor.shutdownNow();
		}
	}
	
}
