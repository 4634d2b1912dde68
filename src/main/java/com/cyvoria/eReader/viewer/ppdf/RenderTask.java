/*
 * Renders the visible region of one PDF page to a bitmap on a single background thread and drops
 * requests that a newer one has replaced. renderPage records the latest core and page, then queues
 * a RenderCmd. When a command runs, it checks that it still matches that latest request and asks
 * the listener for the viewport through preRender. If the viewport equals the last successful
 * render, it does nothing. Otherwise it draws the viewport as fractions of the scaled page and
 * passes the bitmap to renderCompleted. The caller's thread and the worker share pageIndex, mCore,
 * tmpInfo and tmpIndex.
 */
package com.cyvoria.eReader.viewer.ppdf;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.ebookdroid.EBookMuPDFCore;
import org.ebookdroid.common.bitmaps.BitmapManager;
import org.ebookdroid.common.bitmaps.ByteBufferBitmap;
import org.ebookdroid.common.bitmaps.ByteBufferManager;
import org.ebookdroid.common.bitmaps.IBitmapRef;

public class RenderTask {

	public static final String TAG = "RenderTask";
	private EBookMuPDFCore mCore;
	private RenderTaskListener mListener;
	private ExecutorService executor;
	/**
	 * The executor's own work queue, kept here so clearTask can discard commands still waiting to
	 * run.
	 */
	private LinkedBlockingQueue<Runnable> queue;
	/**
	 * The viewport of the last render the listener accepted, paired with tmpIndex; null and -1
	 * mean none, so the next request always draws.
	 */
	private RenderInfo tmpInfo;
	private int pageIndex;
	private int tmpIndex;

	public static interface RenderTaskListener {

		/**
		 * Returns the render info when the page needs rendering, otherwise null <br/>
		 */
		public RenderInfo preRender(EBookMuPDFCore core, int index, float page_width, float page_height);

		/**
		 * 绘制完成
		 * 
		 * @return 表示该图片可以显示
		 */
		public boolean renderCompleted(EBookMuPDFCore core, int index, float page_width, float page_height, Bitmap bitmap,
				int bmpvW, int bmpvH, float x_scale, float x_point, float y_point);

		public void renderError(int index, Object e);
	}

	/**
	 * Captures the core and page at request time so that, when run, it can tell whether a newer
	 * renderPage call has replaced it.
	 */
	private class RenderCmd implements Runnable {

		private int pIndex;
		private EBookMuPDFCore core;

		public RenderCmd(EBookMuPDFCore core, int pIndex) {
			this.core = core;
			this.pIndex = pIndex;
		}

		@Override
		public void run() {
			// A newer request changed pageIndex or mCore, so this command is stale; the cache is
			// reset so the newer request is not skipped.
			if (core == null || pageIndex != pIndex || mCore != core) {
				tmpInfo = null;
				tmpIndex = -1;
				return;
			}
			PointF pageSize = core.getPageSize(pIndex);
			if (mListener == null) {
				return;
			}
			// 绘制前的准备工作
			RenderInfo renderInfo = mListener.preRender(core, pIndex, pageSize.x, pageSize.y);
			if (renderInfo == null) {
				tmpInfo = null;
				tmpIndex = -1;
				return;
			}
			int view_width = renderInfo.view_width;
			int view_height = renderInfo.view_height;
			float x_scale = renderInfo.scale;
			float x_point = renderInfo.x_point;
			float y_point = renderInfo.y_point;
			// Same page and an identical viewport as the last accepted render, so there is nothing
			// new to draw.
			if (tmpInfo != null && tmpInfo.view_width == view_width && tmpInfo.view_height == view_height
					&& tmpInfo.scale == x_scale && tmpInfo.x_point == x_point && tmpInfo.y_point == y_point && tmpIndex == pIndex) {
				return;
			}
			// Size of the whole page at this scale, e.g. a 600x800 page at scale 1.5 gives
			// 900x1200.
			int bmpvW = Math.round(pageSize.x * x_scale);
			int bmpvH = Math.round(pageSize.y * x_scale);
			// 绘制位置
			float left = x_point / (bmpvW * 1.0f);
			float top = y_point / (bmpvH * 1.0f);
			float right = (view_width + x_point) / (bmpvW * 1.0f);
			float bottom = (view_height + y_point) / (bmpvH * 1.0f);
			// Snap edges that are almost at the page border to the border
			float xrate = 0.998f;
			// Rounding can leave an edge just short of the border, e.g. 0.999 becomes 1.0.
			if (right > xrate) {
				right = 1.0f;
			}
			if (bottom > xrate) {
				bottom = 1.0f;
			}
			try {
				ByteBufferBitmap bmpBuf = core.drawPage(pIndex, view_width, view_height, left, top, right, bottom);
				IBitmapRef b = bmpBuf.toBitmap();
				Bitmap bitmap = b.getBitmap();
				// The Bitmap is taken out before both pooled wrappers are released and the
				// managers are cleared.
				BitmapManager.release(b);
				ByteBufferManager.release(bmpBuf);
				ByteBufferManager.clear("");
				BitmapManager.clear("");
				SoftReference<Bitmap> reference = new SoftReference<Bitmap>(bitmap);
				boolean isSuccess = false;
				if (mListener != null) {
					isSuccess = mListener.renderCompleted(core, pIndex, pageSize.x, pageSize.y, reference.get(),
							view_width, view_height, x_scale, x_point, y_point);
				}
				if (isSuccess) {
					// Success drops commands queued while this one ran unless a newer page was
					// requested, and caches this viewport so an identical request is skipped.
					synchronized (RenderTask.this) {
						// Holding the same lock as renderPage means a request recorded after this
						// check is queued after the clear, so it is never dropped.
						if (pageIndex == pIndex && mCore == core) {
							clearTask();
						}
					}
					tmpInfo = renderInfo;
					tmpIndex = pIndex;
				} else {
					tmpInfo = null;
					tmpIndex = -1;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				// Out of memory discards every pending command, but it leaves the cached viewport
				// as it is.
				clearTask();
				if (mListener != null) {
					mListener.renderError(pIndex, e);
				}
			} catch (Exception e) {
				tmpInfo = null;
				tmpIndex = -1;
				e.printStackTrace();
				if (mListener != null) {
					mListener.renderError(pIndex, e);
				}
			}
		}
	}

	public RenderTask(float x_scale, RenderTaskListener listener) {
		mListener = listener;
		queue = new LinkedBlockingQueue<Runnable>();
		// One thread and an unbounded queue, so renders run one at a time in request order.
		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
	}

	/**
	 * Synchronized so that recording the latest request and queuing its command happen together.
	 */
	public synchronized void renderPage(EBookMuPDFCore core, int pIndex) {
		mCore = core;
		pageIndex = pIndex;
		executor.execute(new RenderCmd(core, pIndex));
	}

	public void clearTask() {
		synchronized (queue) {
			queue.clear();
		}
	}
}
