/*
 * Downloads one file over HTTP(S) into a local file and keeps progress rows in DownloadDBManager
 * so a later call can resume. download() loads or creates those rows through
 * getDownloaderInfors(), checks free storage, builds a Downloadable from the first row, and runs
 * it on the executor or on a new thread. The worker asks the server for the bytes after the
 * current local file length, writes them through a RandomAccessFile, and at intervals updates the
 * DB row and reports progress through the bus and updatePercent. The state field is shared between
 * callers and the worker, and the read loop stops early only when it becomes PAUSE. Subclasses
 * supply the real URL and the callbacks, and HTML or JSON replies are read as server error codes
 * that become ErrorType-named exceptions.
 */
package com.cyvoria.eReader.downloader;

import android.os.SystemClock;

import com.cyvoria.eReader.db.download.data.DownloadInfo;
import com.cyvoria.eReader.downloader.streaming.StreamingTask;
import com.cyvoria.eReader.downloader.streaming.StreamingTask.ErrorType;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.Request;
import com.cyvoria.eReader.manager.db.DownloadDBManager;
import com.cyvoria.eReader.server.data.SheBaseApiReturnGsonClass;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.DownloadProgressEvent;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

public abstract class Downloader {
	
	private static final String TAG = "Downloader";
	
	/**
	 * Minimum number of milliseconds of elapsed time between two DB and progress updates inside
	 * the worker's read loop.
	 */
	private static final long UPDATE_TIME = 1000;
	private static final long SLEEP_TIME = 3000;
	
	/**
	 * Each read from the response stream asks for up to 512 KiB, which is also the size of the
	 * write to the file.
	 */
	private static final int BUFFER_SIZE = 1024 * 512;
	
	/**
	 * Values of state; the worker's read loop breaks only on PAUSE, and sleep() is what sets
	 * SLEEP.
	 */
	public static final int INIT = 1;
	public static final int DOWNLOADING = 2;
	public static final int PAUSE = 3;
	public static final int COMOLETED = 4;
	public static final int SLEEP = 5;
	
	//Return String
	private static final String SESSION_KEY_FAIL = "-1";
	/**
	 * Server resultCode strings that processReturnMessage turns into exceptions named
	 * ERROR_ORDER_FAIL and ERROR_SESSION_FAIL.
	 */
	private static final String USER_ORDER_FAIL = "1";

	/**
	 * Set by download(); once it is non-null, isFirst returns false, and the Downloadable
	 * constructor divides by its fileSize.
	 */
	protected LoadInfo loadInfo;

	/**
	 * When positive, the resume path sizes each row as serverFileSize - startPos instead of endPos
	 * - startPos + 1.
	 */
	protected int serverFileSize = -1;
	/**
	 * Stays -1 until known; the resume path sets it to the summed row sizes, and the worker later
	 * sets it to content length plus already downloaded bytes.
	 */
	protected int fileSize = -1;
	private List<DownloadInfo> infos;
	
	public final int ACTION_TYPE_FIRST_START = 0;
	public final int ACTION_TYPE_RESUME = 1;
	/**
	 * Chosen by getDownloaderInfors(); in the shown code it only selects which log line download()
	 * writes.
	 */
	protected int actionType = ACTION_TYPE_FIRST_START;
	
	protected int state = INIT;
	/**
	 * Holds the state that was active before the first sleep() call.
	 */
	protected int oldState = -1;
	protected String urlstrId = "";
	protected String localfile = "";
	private int threadcount;

	private float nowProgress = 0;
	
	/**
	 * Optional; when it is null, download() starts a plain Thread for each runnable.
	 */
	private ExecutorService executorService;
	private Vector<Runnable> runnables;
		
	/**
	 * The worker uses these 30-second limits for both connect and read, so a stalled transfer ends
	 * in SocketTimeoutException and ERROR_TIMEOUT.
	 */
	private static final int CONNECT_TIMEOUT = 1000 * 30;
	private static final int READ_TIMEOUT = 1000 * 30;
	
	public Downloader(String urlstrId, String localfile, int threadcount) {
		this.urlstrId = urlstrId;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.fileSize = -1;
		initialize();
		// Registering on the bus here pairs with the unregister in finalize, so the instance stays
		// registered until it is garbage-collected.
		BusProvider.getInstance().register(this);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		BusProvider.getInstance().unregister(this);
	}
	
	private void initialize() {
		runnables = new Vector<Runnable>();
	}
	
	public boolean isdownloading() {
		return state == DOWNLOADING;
	}
	
	/**
	 * Builds the LoadInfo for download(), either by saving a fresh row or by summing the saved
	 * rows for this id.
	 */
	public LoadInfo getDownloaderInfors() throws Exception {
		if (isFirst(urlstrId)) {
			LogUtil.w(TAG, "getDownloaderInfors(), isFirst");
			init();
			infos = new ArrayList<DownloadInfo>();
			// A fresh row covers 0 to fileSize-1 under thread id threadcount-1; with fileSize
			// still -1 and threadcount 1 that is thread 0, range 0 to -2, complete 0.
			DownloadInfo info = new DownloadInfo(threadcount - 1, 0, fileSize - 1, 0, urlstrId, null);
			infos.add(info);
			DownloadDBManager.getInst().saveInfos(infos);
			LoadInfo loadInfo = new LoadInfo(fileSize, 0, urlstrId, null);
			actionType = ACTION_TYPE_FIRST_START;
			return loadInfo;
		} else {
			// Resume path: rows are summed, and a row is skipped when it has the same threadId as
			// the row just before it. Example: one row 0..999 with 400 done and serverFileSize -1
			// gives size 400 and fileSize 1000; with serverFileSize 2000 it gives 2000.
			infos = DownloadDBManager.getInst().getInfos(urlstrId);
			LogUtil.w(TAG, "getDownloaderInfors NOT first, infos.size() : " + infos.size());
			int threadId = -1;
			int size = 0;
			int fileSize = 0;
			String contentExtra = null;
			for (DownloadInfo info : infos) {
				contentExtra = info.getContentExtra();
				if (threadId != info.getThreadId()) {
					size += info.getCompeleteSize();
					fileSize += (serverFileSize > 0) ? (serverFileSize - info.getStartPos()) : (info.getEndPos() - info.getStartPos() + 1);
				}
				threadId = info.getThreadId();
			}
			this.fileSize = fileSize;
			actionType = ACTION_TYPE_RESUME;
			
			return new LoadInfo(this.fileSize, size, urlstrId, contentExtra);
		}
	}
	
	@Deprecated
	protected long getFileSize() throws IOException, Exception {
		LogUtil.i(TAG, "check file length bookId: " + urlstrId);

		if (fileSize == -1) {
			
			// Asks the server for the file only while fileSize is -1, and takes Content-Length as
			// the size.
			URL url = new URL(getRealDownloadUrl());
			HttpURLConnection conn = HttpClientHelper.getDefaultHttpsClient(url);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("Os", "Android");
			conn.setRequestProperty("Accept", "Application/json-v1");
			conn.setRequestProperty("Ver", Request.VER_VALUE);
			conn.setRequestProperty("App", Request.APP_VALUE);
			conn.setRequestProperty("Vendor", SystemManager.getInstance().getBrand());
			conn.setRequestProperty("Model", SystemManager.getInstance().getModel());
			conn.setRequestProperty("OsVer", SystemManager.getInstance().getOSVersion());

			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");

			// Replaces the earlier gzip value, so Content-Length counts raw, uncompressed bytes.
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.connect();

			// Any 2xx status is accepted; every other status throws a generic exception.
			if (conn.getResponseCode() / 100 == 2) {
			} else {
				throw new Exception("Invalid response code!");
			}

			// An HTML or JSON body means the server sent an error object instead of the file, so
			// it goes to processReturnMessage.
			if (conn.getContentType().equals("text/html")
					|| conn.getContentType().equals("application/json")) {
				LogUtil.e("回傳的是錯誤訊息，處理Error Code");
				processReturnMessage(conn);
				fileSize = -1;
			} else {
				fileSize = conn.getContentLength();
				LogUtil.i(TAG, "check file length: " + fileSize);
			}
			
			conn.disconnect();
		}
		
		return fileSize;
	}

	private void init() throws Exception  {
		LogUtil.i(TAG, "create file completed: " + urlstrId + ", " + localfile);
	}

	/**
	 * An id counts as new only when no LoadInfo is held and the DB has no rows for it.
	 */
	private boolean isFirst(String urlstr) {
		if (loadInfo != null) {
			return false;
		}
		return !DownloadDBManager.getInst().isHasInfors(urlstr);
	}

	/**
	 * Does nothing when a transfer is already running; otherwise it prepares state and starts the
	 * worker asynchronously.
	 */
	public void download() {
		if (state == DOWNLOADING) {
			return;
		}
		try {
			loadInfo = getDownloaderInfors();
			
			long size = SystemManager.getInstance().getStorageAvailaleSize(1);
			// Integer MiB compared with three times the free space from getStorageAvailaleSize(1).
			// Example: 300 MiB needs a value of at least 900; on a first start fileSize is -1, so
			// -1/1024/1024 is 0 and the check passes.
			long mFileSize = fileSize / 1024 / 1024;
			LogUtil.i(TAG, "download(), mFileSize : " + mFileSize + ", availableSdSize=" + size);
			if (mFileSize * 3 > size) {
				throw new Exception(ErrorType.ERROR_STORAGE_SPACE.toString());
			}

			LogUtil.i(TAG, "download(), loadInfo : " + loadInfo.toString());
			
			if (infos != null) {
				if (actionType == ACTION_TYPE_FIRST_START) {
					LogUtil.i(TAG, "start download: " + getUrlStrId());
				} else if (actionType == ACTION_TYPE_RESUME) {
					LogUtil.i(TAG, "resume download: " + getUrlStrId());
				}

				// Only the first saved row becomes a runnable, so one worker downloads the whole
				// file.
				readyToDownloadByOnly();

				// Set before submitting so that a second download() call returns at the early
				// check instead of starting a second worker.
				state = DOWNLOADING;

				for (Runnable runnable : runnables) {
					if (executorService != null) {
						executorService.submit(runnable);
					} else {
						new Thread(runnable).start();
					}
				}
			}
		} catch (SocketTimeoutException e) {
			// The timeout branch reports ERROR_TIMEOUT without calling onFinish, unlike the
			// general branch below.
			state = PAUSE;
			LogUtil.e(TAG, "SocketTimeoutException : " + e.toString());
			error(this, ErrorType.ERROR_TIMEOUT, e);
		} catch (Exception e) {
			state = PAUSE;
			e.printStackTrace();
			
			// Failures are told apart only by the exception message, which must equal an ErrorType
			// name; anything else is reported as ERROR_INIT.
			if (ErrorType.ERROR_SESSION_FAIL.toString().equals(e.getMessage())) {
				error(this, ErrorType.ERROR_SESSION_FAIL, e);
			} else if (ErrorType.ERROR_ORDER_FAIL.toString().equals(e.getMessage())) {
				error(this, ErrorType.ERROR_ORDER_FAIL, e);
			} else if (ErrorType.ERROR_STORAGE_SPACE.toString().equals(e.getMessage())) {
				error(this, ErrorType.ERROR_STORAGE_SPACE, e);
			} else if (ErrorType.ERROR_FILE_SIZE_FAIL.toString().equals(e.getMessage())) {
				error(this, ErrorType.ERROR_FILE_SIZE_FAIL, e);
			} else {
				error(this, ErrorType.ERROR_INIT, e);
			}
			onFinish(this);
		}
	}

	/**
	 * Builds one Downloadable for every saved row; it is skipped while a transfer is running.
	 */
	protected void readyToDownload() {
		LogUtil.w(TAG, "readyToDownload");
		if (state == DOWNLOADING)
			return;
		runnables.clear();
		Downloadable running;
		
		for (DownloadInfo info : infos) {
			running = new Downloadable(info.getThreadId(), info.getStartPos(), 
					info.getEndPos(), info.getCompeleteSize(), info.getUrl(), info.getContentExtra());
			runnables.add(running);
		}
	}
	
	/**
	 * Builds a single Downloadable from the first row and leaves runnables empty when there are no
	 * rows.
	 */
	protected void readyToDownloadByOnly() {
		LogUtil.w(TAG, "readyToDownloadByOnly");
		if (state == DOWNLOADING)
			return;
		runnables.clear();
		Downloadable running;
		if (infos.size() > 0) {
			DownloadInfo info = infos.get(0);
			running = new Downloadable(info.getThreadId(), info.getStartPos(), 
					info.getEndPos(), info.getCompeleteSize(), info.getUrl(), info.getContentExtra());
			runnables.add(running);
		}
	}
	
	/**
	 * Removing the rows makes the next download() for this id a first start; the worker calls this
	 * once the file is complete.
	 */
	public void delete() {
		state = COMOLETED;
		DownloadDBManager.getInst().delete(urlstrId);
		LogUtil.i(TAG, "delete download url: " + urlstrId);
	}

	public void pause() {
		state = PAUSE;
		LogUtil.i(TAG, "pause download: " + getUrlStrId());
	}

	public void reset() {
		state = INIT;
	}
	
	/**
	 * Repeated calls keep the first pre-sleep state. Example: DOWNLOADING then sleep() stores
	 * DOWNLOADING in oldState, and a second sleep() changes nothing.
	 */
	public void sleep() {
		if (state != SLEEP) {
			oldState = (oldState != SLEEP) ? state : oldState;
			state = SLEEP;
		}
	}

	protected abstract void doDownloadCompleted(Downloader downloader);

	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public void setLocalfile(String localfile) {
		this.localfile = localfile;
	}

	public int getDownloadState() {
		return state;
	}

	public String getUrlStrId() {
		return urlstrId;
	}
	
	/**
	 * 更新下載進度
	 * @param curBytes
	 */
	private void updateProgress(long curBytes) {
		// Scaled by 0.99 so progress stays under 100 until the worker finishes. Example: 500 of
		// 1000 bytes gives 49.5, posted as 49.
		float proportion = curBytes * 100.0f / fileSize * 0.99f;
		LogUtil.d(TAG, "updateProgress, post DownloadProgressEvent through Otto");
		BusProvider.getInstance().post(new DownloadProgressEvent(urlstrId, (int)proportion, fileSize));
		
		// The bus event is posted every time, but updatePercent runs only when the value has risen
		// above the last one.
		if (nowProgress < proportion) {
			updatePercent(this, urlstrId, (int)proportion, fileSize);
		}
		
		nowProgress = proportion;
	}

	protected abstract void onFinish(Downloader downloader);
	
	protected abstract void error(Downloader downloader, ErrorType type, Exception e);
	
	protected abstract void updatePercent(Downloader downloader, String id, int percent, int fileSize);
	
	protected abstract String getRealDownloadUrl();
	
	
	/**
	 * Worker that downloads one row's range, resuming from the local file length, and owns the
	 * connection, stream and file it opens.
	 */
	class Downloadable implements Runnable {
		private int threadId;
		private int startPos;
		private int endPos;
		private long compeleteSize;
		private int percentage;
		private long curTime;
		
		private String urlstr;
		private String contentExtra;

		public Downloadable(int threadId, int startPos, int endPos,
				long compeleteSize, String urlstr, String contentExtra) {
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
			this.contentExtra = contentExtra;
			this.curTime = 0;
			// Starting percentage from the stored byte count; it is only replaced in the loop, and
			// only when a whole percent changes.
			this.percentage = (int) (compeleteSize * 100 / loadInfo.fileSize);
			LogUtil.i(TAG, "compeleteSize : " + compeleteSize + " | loadInfo.fileSize : " + loadInfo.fileSize);
		}

		@Override
		public void run() {
			LogUtil.i(TAG, "start Downloader download: " + urlstr);
			long startTime = System.currentTimeMillis();
			BufferedInputStream bis = null;
			RandomAccessFile fos = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(getRealDownloadUrl());
				conn = HttpClientHelper.getDefaultHttpsClient(url);
				conn.setRequestProperty("Os", "Android");
				conn.setRequestProperty("Accept", "Application/json-v1");
				conn.setRequestProperty("Ver", Request.VER_VALUE);
				conn.setRequestProperty("App", Request.APP_VALUE);
				conn.setRequestProperty("Vendor", SystemManager.getInstance().getBrand());
				conn.setRequestProperty("Model", SystemManager.getInstance().getModel());
				conn.setRequestProperty("OsVer", SystemManager.getInstance().getOSVersion());
				
				if (contentExtra != null) {
					conn.setRequestProperty("Content-Extra", contentExtra);
				}
				
				LogUtil.w(TAG, "db contentExtra=" + contentExtra + ", compeleteSize=" + compeleteSize);

				conn.setRequestProperty("Accept-Encoding", "identity");

				File tempFile = new File(localfile);
				// The resume offset comes from the file length on disk, not from the DB count, so
				// bytes written after the last DB update are not requested again.
				if (tempFile.exists()) {
					conn.setAllowUserInteraction(true);
					conn.setRequestProperty("Range", "bytes="
							+ tempFile.length() + "-");
				}

				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				conn.connect();
				
				// The value the server returns replaces the stored one, and it may be null; it is
				// saved to the DB and used for the trailer.
				contentExtra = conn.getHeaderField("Content-Extra");
				LogUtil.w("", "server contentExtra=" + contentExtra);
				
				// A non-2xx status reaches the general catch and is reported as ERROR_DOWNLOADING.
				if (conn.getResponseCode() / 100 == 2) {
				} else {
					throw new Exception("Invalid response code!");
				}

				String contentType = conn.getContentType();
				if (contentType != null && (contentType.startsWith("text/html")
						|| contentType.startsWith("application/json"))) {
					LogUtil.e("回傳的是錯誤訊息，處理Error Code");
					processReturnMessage(conn);
				} else {
					// Reads the start offset after the first six characters of the header.
					// Example: "bytes 500-999/1000" gives 500.
					String s = conn.getHeaderField("content-range");
					if (s != null) {
						compeleteSize = Long.valueOf(s.substring("bytes=".length())
								.split("-")[0]);
					} else {
						compeleteSize = 0;
					}
					
					// Total size is remaining length plus the offset. Example: 500 plus 500 gives
					// 1000; a result below 1 stops the download with ERROR_FILE_SIZE_FAIL.
					fileSize = (int) (conn.getContentLength() + compeleteSize);
					if (fileSize < 1) {
						throw new Exception(StreamingTask.ErrorType.ERROR_FILE_SIZE_FAIL.toString());
					}

					long size = SystemManager.getInstance()
							.getStorageAvailaleSize(1);
					long mFileSize = fileSize / 1024 / 1024;
					LogUtil.i(TAG, "download(), mFileSize : " + mFileSize
							+ ", availableSdSize=" + size);
					if (mFileSize * 3 > size) {
						throw new Exception(
								ErrorType.ERROR_STORAGE_SPACE.toString());
					}

					// Without Content-Range the server sent the whole file, so the old partial
					// file is removed and writing starts at 0.
					if (s == null && tempFile.exists()) {
						tempFile.delete();
					}

					int readsize = 0;
					long allsize = conn.getContentLength() + compeleteSize;

					bis = new BufferedInputStream(conn.getInputStream());
					fos = new RandomAccessFile(tempFile, "rw");
					// Writing continues at the offset the server confirmed, so the appended bytes
					// line up with the requested range.
					fos.seek(compeleteSize);

					byte[] buf = new byte[BUFFER_SIZE];
					
					// Stores the starting offset before any bytes are read, so the row matches
					// what the server agreed to send.
					DownloadDBManager.getInst().updataInfos(threadId, (int) compeleteSize, urlstr, contentExtra);
					
					long lastSize = 0;
					int percentTemp = 0;
					int percentageLast = 0;
					// Stops at end of stream or once the integer percent reaches 100, which needs
					// compeleteSize to be at least allsize.
					while (((readsize = bis.read(buf, 0, BUFFER_SIZE)) != -1)
							&& percentTemp != 100) {
						compeleteSize += readsize;
						fos.write(buf, 0, readsize);
						
						percentTemp = (int) (compeleteSize * 100 / allsize);
						// Writes to the DB and progress at most once per UPDATE_TIME of elapsed
						// time, and only when the whole percent has changed.
						if (SystemClock.elapsedRealtime() - curTime > UPDATE_TIME 
								&& percentageLast != percentTemp) {

							DownloadDBManager.getInst().updataInfos(threadId, (int) compeleteSize, urlstr, contentExtra);
							
							if (percentTemp != percentage) {
								percentage = percentTemp;
							}
							
							if (LogUtil.openLog) {
								LogUtil.i(TAG, "urlstr : " + urlstr + " | percentage : " + percentage + " | compelete : " + compeleteSize + " / " + allsize + " |downloadedSize : " + (compeleteSize - lastSize) / 1024  + " KB");
							}

							lastSize = compeleteSize;
							
							// Passes the byte count, and updateProgress divides it by the shared
							// fileSize set above.
							updateProgress(lastSize);
							curTime = SystemClock.elapsedRealtime();
							percentageLast = percentTemp;
						}
						
						// Checked after each chunk has been written, so pause() leaves whole
						// chunks on disk and the next Range request starts after them.
						if (state == PAUSE) {
							break;
						}
					}
					
					// Closed here and again in finally, where any close errors are ignored.
					bis.close();
					conn.disconnect();

					// A loop that ended by pause or early end of stream leaves the DB rows in
					// place for a later resume.
					if (percentTemp >= 100) {
						delete();
						LogUtil.i(TAG, getRealDownloadUrl()
								+ " download completed! ");
						LogUtil.i(TAG, "local file: " + localfile);
						LogUtil.i(TAG, "message for download completed: " + urlstrId);
						
						// append the Content-Extra trailer after the downloaded data
						if (contentExtra != null && !"".equals(contentExtra.trim())) {
							fos.seek(compeleteSize);
							// The marker and value are encoded with the platform default charset
							// and written directly after the last data byte.
							byte[] newBuf = ("Content-Extra" + contentExtra).getBytes();
							fos.write(newBuf, 0, newBuf.length);
							fos.close();
						}
						
						// Runs before onFinish, which is still called after this try block.
						doDownloadCompleted(Downloader.this);
					}  else {
						fos.close();						
					}
				}
			} catch (SocketTimeoutException e) {
				state = PAUSE;
				LogUtil.e(TAG, "SocketTimeoutException : " + e.toString());
				error(Downloader.this, ErrorType.ERROR_TIMEOUT, e);
			} catch (IOException e) {
				state = PAUSE;
				LogUtil.e(TAG, "IOException : " + e.toString());
				error(Downloader.this, ErrorType.ERROR_DOWNLOADING, e);
			} catch (Exception e) {
				state = PAUSE;
				LogUtil.e(TAG, "Exception : " + e.toString());
				if (ErrorType.ERROR_SESSION_FAIL.toString().equals(e.getMessage())) {
					error(Downloader.this, ErrorType.ERROR_SESSION_FAIL, e);
				} else if (ErrorType.ERROR_ORDER_FAIL.toString().equals(e.getMessage())) {
					error(Downloader.this, ErrorType.ERROR_ORDER_FAIL, e);
				} else if (ErrorType.ERROR_STORAGE_SPACE.toString().equals(e.getMessage())) {
					error(Downloader.this, ErrorType.ERROR_STORAGE_SPACE, e);
				} else if (ErrorType.ERROR_FILE_SIZE_FAIL.toString().equals(e.getMessage())) {
					error(Downloader.this, ErrorType.ERROR_FILE_SIZE_FAIL, e);
				} else {
					error(Downloader.this, ErrorType.ERROR_DOWNLOADING, e);
				}
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (Exception e2) {
					}
				}
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception e2) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e2) {
					}
				}
			}
			// Called after every outcome of run(), whether it completed, paused or failed.
			onFinish(Downloader.this);
		}
	}

	
	/**
	 * Reads the body as a JSON error object and always ends by throwing. "999" gives a generic
	 * message, the order and session codes give ErrorType names, and any other code becomes the
	 * message itself, which the callers then match.
	 */
	private void processReturnMessage(HttpURLConnection conn) throws Exception {
        Reader reader = null;
        try {
            InputStream in = conn.getInputStream();
            Gson gson = new Gson();
            
            reader = new InputStreamReader(in);
            SheBaseApiReturnGsonClass sheBaseApiReturnGsonClass = gson.fromJson(reader, SheBaseApiReturnGsonClass.class);
            // The connection is closed right after parsing, before the result code is checked.
            conn.disconnect();
            
            if (sheBaseApiReturnGsonClass.resultCode.equals("999")) {
                LogUtil.e(TAG, "resultCode : " + sheBaseApiReturnGsonClass.resultCode + " | message : " + sheBaseApiReturnGsonClass.errorMessage);
                
                throw new Exception("Error Code " + sheBaseApiReturnGsonClass.resultCode + " Exception");
            } else if (sheBaseApiReturnGsonClass.resultCode.equals(USER_ORDER_FAIL)) {
                LogUtil.e(TAG, "resultCode : " + sheBaseApiReturnGsonClass.resultCode + " | message : " + sheBaseApiReturnGsonClass.errorMessage);
                
                throw new Exception(ErrorType.ERROR_ORDER_FAIL.toString());
            } else if (sheBaseApiReturnGsonClass.resultCode.equals(SESSION_KEY_FAIL)) {
                LogUtil.e(TAG, "resultCode : " + sheBaseApiReturnGsonClass.resultCode + " | message : " + sheBaseApiReturnGsonClass.errorMessage);
                
                throw new Exception(ErrorType.ERROR_SESSION_FAIL.toString());
            } else {
            	LogUtil.e(TAG, "resultCode : " + sheBaseApiReturnGsonClass.resultCode + " | message : " + sheBaseApiReturnGsonClass.errorMessage);
            	
                throw new Exception(sheBaseApiReturnGsonClass.resultCode);
            }
        } finally {
            if (reader != null) {
                try {
                	reader.close();
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        }
    }
}
