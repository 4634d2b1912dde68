/*
 * Runs one item at a time from the download queue that DownloadLogic keeps, for the book, chapter
 * or page the reader last asked for. Public start calls record the wanted book, chapter and page,
 * then either wake the QueueTask loop thread or start a new one. Each time the loop wakes with no
 * current Command, it builds one and hands it to a single-thread executor. That Command fetches
 * the matching queue item and starts either a HamiDownloader or StreamingPdf, and its listener
 * callbacks clear cmd and wake the loop so the next item is taken. Pause and restart requests stop
 * the running Command, and the loop is woken again from its callbacks.
 */
package com.cyvoria.eReader.downloader.streaming;

import android.content.Context;
import android.util.Log;

import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.data.DownLoadItem;
import com.cyvoria.eReader.downloader.Downloader;
import com.cyvoria.eReader.downloader.HamiDownloader;
import com.cyvoria.eReader.downloader.streaming.pdf.StreamingPdf;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.events.BusProvider;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StreamingTask {
	
	private static final String TAG = "StreamingTask";
	/**
	 * Copied from SystemManager.DBG_MSG when the singleton is built, and only gates LOG output.
	 */
	public static boolean DEBUG;
	
	/**
	 * Static, so the loop thread, the executor thread and all callers see one instance, one
	 * executor, one loop and at most one current Command; a null cmd tells the loop to build a new
	 * Command on its next wake.
	 */
	private static StreamingTask sTask;
	private static Executor executor;
	private static QueueTask task;
	private static Command cmd;
	
	/**
	 * Set by each Command's constructor; start and pause requests compare their arguments against
	 * it to tell whether they concern the item now running.
	 */
	private DownLoadItem queueItem;
	/**
	 * Set by every start request, cleared when a start fails, when the queue runs empty, or right
	 * after a queueType 0 item starts.
	 */
	private boolean isStreaming;
	/**
	 * Last PDF book and chapter streamed, so a thumbnail is requested once per chapter; -1 makes
	 * the first chapter of a new book always qualify.
	 */
	private String tmpBookId;
	private int tmpChapter;
	/**
	 * Selection criteria for getDownloadQueueItem, kept as strings; the empty string means that
	 * part was not given.
	 */
	private String bookId = "";
	private String chapter = "";
	private String pageNo = "";
	
	private HamiDownloader downloader;
	private StreamingPdf streamingPdf;
	private Context cxt;
	public enum ErrorType {ERROR_INIT, ERROR_DOWNLOADING, ERROR_FILE_SIZE_FAIL, ERROR_TIMEOUT, ERROR_SESSION_FAIL, ERROR_ORDER_FAIL, ERROR_STORAGE_SPACE };
	
	/**
	 * The executor is static and only created when missing, so every Command runs on the same
	 * single thread.
	 */
	private StreamingTask(Context cxt) {
		this.cxt = cxt;
		if(executor == null)
			executor = Executors.newSingleThreadExecutor();
		DEBUG = SystemManager.DBG_MSG;
		BusProvider.getInstance().register(this);
	}
	
	/**
	 * The context passed on the first call is the one kept for the process.
	 */
	public synchronized static StreamingTask getInstance(Context cxt) {
		if(sTask == null) sTask = new StreamingTask(cxt);
		return sTask;
	}
	
	/**
	 * A loop whose isRunning is false is replaced by a new thread instead of being woken. Callers
	 * hold the instance lock, the same lock run takes before clearing task, so a loop that is
	 * ending is never woken in place of a new one.
	 */
	private void startTask() {
		QueueTask t = task;
		if(t == null || !t.isRunning){
			task = new QueueTask();
			new Thread(task).start();
		}
		else
			t.startDownload();
	}
	
	public synchronized void start() {
		startTask();
	}
	
	/**
	 * Asks the loop to end after its next wake; the queue itself is left as it is.
	 */
	public void stop() {
		QueueTask t = task;
		if(t != null) t.stop();
	}
	
	public synchronized void startDownload() {
		startTask();
	}

	/**
	 * The criteria are written before the loop is told, so the next Command the loop builds
	 * fetches an item for them; for example chapter 3 gives chapter "3" and pageNo "".
	 */
	public synchronized void startChapterStreaming(String bookId, int chapter) {
		isStreaming = true;
		this.bookId = bookId;
		this.chapter = chapter + "";
		this.pageNo = "";

		QueueTask t = task;
		if (t != null) {
			t.startChapterStreaming(bookId, chapter);
		}
		else {
			startTask();
		}
	}
	
	/**
	 * Same as startChapterStreaming but selects by page, clearing the chapter.
	 */
	public synchronized void startPageStreaming(String bookId, int pageNo) {
		isStreaming = true;
		this.bookId = bookId;
		this.chapter = "";
		this.pageNo = pageNo + "";
		
		QueueTask t = task;
		if(t != null) {
			t.startPageStreaming(bookId, pageNo);
		} 
		else {
			startTask();
		}
	}
	
	/**
	 * Selects by both chapter and page.
	 */
	public synchronized void startStreaming(String bookId, int chapter, int pageNo) {
		isStreaming = true;
		this.bookId = bookId;
		this.chapter = chapter + "";
		this.pageNo = pageNo + "";
		
		QueueTask t = task;
		if(t != null) {
			t.startStreaming(bookId, chapter, pageNo);
		} else {
			startTask();
		}
	}
	
	public synchronized void pause(String bookId) {
		QueueTask t = task;
		if(t != null) t.pause(bookId);
	}

	public synchronized void pause(String bookId, int chapter) {
		QueueTask t = task;
		if(t != null) t.pause(bookId, chapter);
	}

	public synchronized void pause(String bookId, int chapter, int pageNo) {
		QueueTask t = task;
		if(t != null) t.pause(bookId, chapter, pageNo);
	}
	
	/**
	 * Stops the current Command and ends the loop; a later start request creates a new loop
	 * thread.
	 */
	public synchronized void pauseAll() {
		QueueTask t = task;
		if(t != null) {
			t.pauseAll();
			t.stop();
		}
	}
	
	public boolean isRunning() {
		QueueTask t = task;
		return t == null ? false : t.isRunning;
	}
	
	public StreamingPdf getSreamingPdf() {
		return streamingPdf;
	}
	
	private class QueueTask implements Runnable {
		/**
		 * Checked by the loop after each wake; once false it stays false, and startTask makes a
		 * new QueueTask.
		 */
		private boolean isRunning = true;
		/**
		 * Monitor the loop waits on; stopCommand calls are made while holding it.
		 */
		private Object syncObj = new Object();
		
		public void startDownload() {
			// notify if task is sleeping
			notifyTask();
		}
		
		/**
		 * With a Command active, the loop is not woken here; the pause or finish callback of that
		 * Command calls notifyTask, and the loop then sees isRunning false.
		 */
		public void stop() {
			isRunning = false;
			// read once: the Command's own thread clears cmd when its run ends
			Command c = cmd;
			if(c != null)
				synchronized (syncObj) {
					c.stopCommand();
				}
			else
				notifyTask();
		}
		
		/**
		 * A request for the item already running does nothing. Otherwise the current Command is
		 * stopped, and its callback clears cmd so the loop builds a Command for the new criteria.
		 */
		public void startChapterStreaming(String bookId, int chapter){
			LOG(TAG, "startChapterStreaming");
			if(queueItem != null && bookId != null 
					&& bookId.equals(queueItem.bookId) && queueItem.chapter == chapter) {
				return;
			}
			
			Command c = cmd;
			if(c != null)
				synchronized (syncObj) {
					c.stopCommand();
				}
			else
				notifyTask();
		}
		
		public void startPageStreaming(String bookId, int pageNo){
			LOG(TAG, "startPageStreaming");
			if(queueItem != null && bookId != null 
					&& bookId.equals(queueItem.bookId) && queueItem.pageNo == pageNo)
				return;
			Command c = cmd;
			if(c != null)
				synchronized (syncObj) {
					c.stopCommand();
				}
			else
				notifyTask();
		}
		
		public void startStreaming(String bookId, int chapter, int pageNo){
			LOG(TAG, "startStreaming");
			if(queueItem != null && bookId != null 
					&& bookId.equals(queueItem.bookId) && queueItem.chapter == chapter && queueItem.pageNo == pageNo)
				return;
			Command c = cmd;
			if(c != null)
				synchronized (syncObj) {
					c.stopCommand();
				}
			else
				notifyTask();
		}
		
		public void pauseAll(){
			stop();
		}
		
		/**
		 * Acts only when bookId matches the running item; other books are left queued.
		 */
		public void pause(String bookId) {
			LOG(TAG, "pause");
			if(queueItem != null && bookId != null && bookId.equals(queueItem.bookId)) {
				Command c = cmd;
				if(c != null)
					synchronized (syncObj) {
						c.stopCommand();
					}
				else
					notifyTask();				
			}
		}


		public void pause(String bookId, int chapter) {
			LOG(TAG, "pause");
			if(queueItem != null && bookId != null 
					&& bookId.equals(queueItem.bookId) && queueItem.chapter == chapter) {
				Command c = cmd;
				if(c != null)
					synchronized (syncObj) {
						c.stopCommand();
					}
				else
					notifyTask();
			}
		}

		public void pause(String bookId, int chapter, int pageNo) {
			LOG(TAG, "pause");
			if(queueItem != null && bookId != null 
					&& bookId.equals(queueItem.bookId) && queueItem.chapter == chapter && queueItem.pageNo == pageNo) {
				Command c = cmd;
				if(c != null)
					synchronized (syncObj) {
						c.stopCommand();
					}
				else
					notifyTask();
			}
		}

		
		/**
		 * Only the loop thread waits on syncObj, so notify is enough to wake it.
		 */
		public void notifyTask() {
			synchronized (syncObj) { syncObj.notify(); }
		}
		
		@Override
		public void run() {
			// Set before any Command is submitted, so Command.run can use streamingPdf on its PDF
			// path.
			streamingPdf = StreamingPdf.getInstance(cxt);
			LOG(TAG, "QueueTask Start");
			DownloadLogic.getInstance().onStartDownloadTask();
			while(isRunning) {
				try {
					synchronized (syncObj) {
						try {
							// cmd is null on the first pass and after Command.notifyTask has
							// cleared it; otherwise the loop only waits again.
							if(cmd == null) {
								cmd = new Command();
								executor.execute(cmd);
							}
							
							LOG(TAG, "syncObj wait");
							syncObj.wait();
							LOG(TAG, "syncObj notify");
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					// Each wake is followed by a 100 ms pause before the loop checks isRunning and
					// cmd again.
					Thread.sleep(100);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// A null task makes the next start request create a new loop thread. A newer loop
			// that has replaced this one stays.
			synchronized (StreamingTask.this) {
				if(task == this) task = null;
			}
			LOG(TAG, "QueueTask End");
		}
	}
	
	/**
	 * Handles one queue item: built on the loop thread, run on the executor thread, and called
	 * back by the downloaders.
	 */
	private class Command implements Runnable, HamiDownloader.DownloaderListener, StreamingPdf.PdfDownloaderListener {
		/**
		 * Set when a completion callback arrives; after that, stopCommand does nothing, so a
		 * finished download is not paused.
		 */
		private boolean isExecute = false;
		
		public Command() {
			// null means DownloadLogic has no item for the current criteria; run then handles that
			// as the end of the queue.
			queueItem = DownloadLogic.getInstance().getDownloadQueueItem(bookId, chapter, pageNo);
		}
		
		/**
		 * A HamiDownloader left from an earlier item takes precedence, so streamingPdf is only
		 * stopped here when no downloader has been created.
		 */
		public void stopCommand() {
			if(isExecute) return;
			if(downloader != null) {
				downloader.pause();
				downloader.setDownloaderListener(null);
			} else if(streamingPdf != null) {
				streamingPdf.stop();
			}
		}

		public void run() {
			try {
				if(queueItem != null) {					
					// A refused start clears cmd and wakes the loop, so the next queue item is
					// tried instead of waiting on callbacks that never come.
					if(DownloadLogic.getInstance().queueItemStartDownload(queueItem) == false) {
						isStreaming = false;
						DownloadLogic.getInstance().onDownloadTaskFinish();
						notifyTask(); // startDownload failed , notifyTask
						return;
					}
					if(queueItem.isCollectArticle){
						if(downloader != null) {
							downloader.setDownloaderListener(null);
							downloader.pause();
						}
						// Collected articles are keyed by itemId and articleType; for example
						// itemId 12 with articleType 3 gives "12_3".
						String bookId = queueItem.itemId + "_" + queueItem.articleType;
						downloader = new HamiDownloader(bookId, queueItem.url, queueItem.cacheFilePath);
						downloader.setDownloaderListener(this);
						downloader.download();
					}
					else {
						// Only format 5 items that are not queueType 2 and not a full download are
						// streamed page by page; all others are fetched whole by chapterId.
						if(queueItem.format == 5 && queueItem.queueType != 2 && queueItem.isDownloadAll == false) {
							// For chapters 1, 1, 2 of one book a thumbnail is requested for
							// chapters 1 and 2 only; a new book resets tmpChapter so its first
							// chapter always gets one.
							if(queueItem.bookId.equals(tmpBookId) == false) {
								tmpBookId = queueItem.bookId;
								tmpChapter = -1;
							}
							if(tmpChapter != queueItem.chapter) {
								DownloadLogic.getInstance().getPDFThumbnail(queueItem);
							}
							tmpChapter = queueItem.chapter;
							streamingPdf.setPdfDownloaderListener(this);
							streamingPdf.startStreaming(queueItem.userId, queueItem.bookId, queueItem.pageNo, queueItem.url, queueItem.saveFilePath);
						}
						else {
							if(downloader != null) {
								downloader.setDownloaderListener(null);
								downloader.pause();
							}
							downloader = new HamiDownloader(queueItem.chapterId, queueItem.url, queueItem.cacheFilePath);
							downloader.setDownloaderListener(this);
							downloader.download();
						}
					}
					// For queueType 0 items the task finish is reported as soon as the download
					// starts, not when it completes.
					if(queueItem.queueType == 0 && isStreaming){
						isStreaming = false;
						DownloadLogic.getInstance().onDownloadTaskFinish();
					}
				} else {
					// A start that came while this Command waited found cmd still set, so the loop
					// is woken again when the queue has an item by now.
					cmd = null;
					LOG(TAG, "Queue End");
					isStreaming = false;
					// Both the PDF streamer and any leftover downloader are stopped, and the queue
					// is checked again; if an item has arrived in the meantime, the loop is woken.
					if(streamingPdf != null) {
						streamingPdf.stop();
					}
					stopCommand();
					DownloadLogic.getInstance().onDownloadTaskFinish();
					if(DownloadLogic.getInstance().getDownloadQueueItem(bookId, chapter, pageNo) != null)
						notifyTask();
				}
			}catch (Exception e) {
				e.printStackTrace();
				notifyTask();
			}
		}
		
		/**
		 * Completion of a HamiDownloader download: recorded with true, unlike the PDF path, then
		 * 100% is posted on the bus.
		 */
		public void doDownloadCompleted(Downloader downloader) {
			isExecute = true;
			try {
				if(queueItem != null)
					DownloadLogic.getInstance().queueItemDownloadCompleted(queueItem, true);
				
				BusProvider.getInstance().post(new DownloadTaskProgressEvent(queueItem.userId,queueItem.bookId,queueItem.chapter,queueItem.pageNo, 100.0F));
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * This is the callback through which stopCommand's pause reaches the loop: it clears cmd
		 * and wakes it.
		 */
		public void onDownloadPause(Downloader downloader) {
			LOG(TAG, "onDownloadPause");
			notifyTask();
		}
		
		/**
		 * DownloadLogic is only updated for collected articles or for the current downloader when
		 * urlStrId matches chapterId, for example chapterId 42 and "42"; the bus event is posted
		 * either way.
		 */
		public void updatePercent(Downloader downloader, String urlStrId, int percentage, int total) {
			LOG(TAG, "updatePercent dl=" + downloader + ", urlstrId=" + urlStrId + ", percentage=" + percentage + ", total=" + total);
			if(queueItem == null) return;
			try {
				if(queueItem.isCollectArticle || (StreamingTask.this.downloader == downloader && String.valueOf(queueItem.chapterId).equals(urlStrId)))
					DownloadLogic.getInstance().queueItemDownloading(queueItem, percentage);
				BusProvider.getInstance().post(new DownloadTaskProgressEvent(queueItem.userId,queueItem.bookId,queueItem.chapter,queueItem.pageNo, percentage));
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * ERROR_INIT and ERROR_DOWNLOADING fall through to DOWNLOAD_ERROR. The loop is not woken
		 * here; that comes from a finish or pause callback.
		 */
		public void onError(Downloader downloader,ErrorType errorType, Exception e) {
			try {
				if(queueItem != null) {
					LOG(TAG, "StreamingTask error type =" + errorType.toString() + "chapter = " + queueItem.chapter + ", pageNo=" + queueItem.pageNo);
					if(errorType==ErrorType.ERROR_SESSION_FAIL)
						DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.SESSION_KEY_FAIL_ERROR, e);
					else if(errorType==ErrorType.ERROR_STORAGE_SPACE)
						DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.ERROR_STORAGE_SPACE, e);
					else if(errorType==ErrorType.ERROR_ORDER_FAIL)
						DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.ERROR_ORDER_FAIL, e);
					else if(errorType==ErrorType.ERROR_FILE_SIZE_FAIL)
						DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.ERROR_FILE_SIZE_FAIL, e);
					else if(errorType==ErrorType.ERROR_TIMEOUT) 
						DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT, e);					
					else 
						DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.DOWNLOAD_ERROR, e);
					
					BusProvider.getInstance().post(new DownloadTaskProgressEvent(queueItem.userId,queueItem.bookId,queueItem.chapter,queueItem.pageNo, e.getMessage()));
					
				}else
					LOG(TAG,"StreamingTask error executeItem = NULL");
			} catch(Exception e1) {
				e1.printStackTrace();
			}
		}
		
		@Override
		public void onDownloadFinish(Downloader downloader) {
			LOG(TAG, "onDownloadFinish");
			StaticResource.updateDownloadHistory.set(true);
			notifyTask();
		}
		
		@Override
		public void PPDFMetaIsFinish(String bookId) {
			LOG(TAG, "PPDFMetaIsFinish");
			try {
				if(queueItem != null && queueItem.bookId.equals(bookId)) {
					DownloadLogic.getInstance().PPDFMetaIsFinish(queueItem);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPdfDownloadCompleted(String bookId, int pageNo) {
			LOG(TAG, "onPdfDownloadCompleted pageNo=" + pageNo);
			isExecute = true;
			try {
				if(queueItem != null && queueItem.pageNo == pageNo) {					
					DownloadLogic.getInstance().queueItemDownloadCompleted(queueItem, false);
				}
				BusProvider.getInstance().post(new DownloadTaskProgressEvent(queueItem.userId,queueItem.bookId,queueItem.chapter,queueItem.pageNo, 100.0F));
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPdfError(String bookId, int pageNo, ErrorType errorType, Exception e) {
			try {
				if(queueItem != null) 
					LOG(TAG, "StreamingTask pdf error chapter = " + queueItem.chapter + ", pageNo=" + queueItem.pageNo + ", render pageNo=" + pageNo);
				if(queueItem != null && queueItem.pageNo == pageNo) {
					if(errorType==ErrorType.ERROR_TIMEOUT)
						DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.DOWNLOAD_TIMEOUT, e);					
					else {
						DownloadLogic.getInstance().updateQueueItemDownloadError(queueItem, DownloadLogic.DownloadErrorType.DOWNLOAD_ERROR, e);
					}	
				}else
					LOG(TAG,"StreamingTask pdf error executeItem = NULL");
				
				BusProvider.getInstance().post(new DownloadTaskProgressEvent(queueItem.userId,queueItem.bookId,queueItem.chapter,queueItem.pageNo, e.getMessage()));
				
			} catch(Exception e1) {
				e1.printStackTrace();
			}
		}

		@Override
		public void onPdfDownloadFinish(String bookId, int pageNo) {
			LOG(TAG, "onPdfDownloadFinish");
			if(queueItem != null && queueItem.pageNo == pageNo) {
				notifyTask();
			}
		}

		@Override
		public void onPdfDownloadProgress(String bookId, int pageNo, float progress) {
			LOG(TAG, "onPdfDownloadProgress bookId=" + bookId + ", pageNo=" + pageNo + ", progress= " + progress);
			try {
				if(queueItem != null) {
					BusProvider.getInstance().post(new DownloadTaskProgressEvent(queueItem.userId,bookId,queueItem.chapter,pageNo, progress));
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * cmd is cleared before the wake, so the loop builds a new Command rather than waiting
		 * again; with no loop left, only cmd is cleared.
		 */
		public void notifyTask() {
			cmd = null;
			QueueTask t = task;
			if(t != null){
				t.notifyTask();
			}
		}
		
	}	
	
	/**
	 * Writes at warning level, and only when DEBUG is set.
	 */
	public void LOG(String tag, String s) {
		if(DEBUG)
			Log.w(tag, s);
	}
}
