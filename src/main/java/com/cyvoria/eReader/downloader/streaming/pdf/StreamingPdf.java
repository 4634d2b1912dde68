/*
 * Streams a book's pdf page by page and turns each downloaded page into a small PNG.
 * startStreaming builds commands that a single-thread executor runs in order; each command hands
 * the byte ranges of the meta part (index -1) or of one page to the shared multi-part downloader,
 * then blocks on its own lock until onFinish wakes it, so commands finish one after another. The
 * static pdfFile and pdfLib are shared by all commands, and stop() clears them along with the
 * queue. initStreaming and initMetaFile prepare a book folder: they load chapter data from the
 * server into the database and record the xref range in a metaLength_ marker file.
 */
package com.cyvoria.eReader.downloader.streaming.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.downloader.streaming.StreamingTask.ErrorType;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.communication.Request;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerBookChapter;
import com.cyvoria.eReader.server.data.ServerBookInfo;
import com.cyvoria.eReader.server.data.ServerBookInfos;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.eReader.util.shepdflib.ShePDFDLHelper;
import com.cyvoria.eReader.util.stream.SheMutliPartDownloader.MultiPartOffset;
import com.cyvoria.eReader.viewer.purepdf.PurePdfContentProtector;
import com.google.gson.Gson;
import com.squareup.okhttp.OkUrlFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.ebookdroid.EBookMuPDFCore;
import org.ebookdroid.common.bitmaps.BitmapManager;
import org.ebookdroid.common.bitmaps.ByteBufferBitmap;
import org.ebookdroid.common.bitmaps.ByteBufferManager;
import org.ebookdroid.common.bitmaps.IBitmapRef;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class StreamingPdf {
	private static final String TAG = StreamingPdf.class.getSimpleName();

	/**
	 * Path of the pdf that pdfLib was built for; startStreaming compares it to decide whether to
	 * rebuild the helper, and commands download into it.
	 */
	public static String pdfFile;
	/**
	 * Maps page indices to byte ranges; null until the first startStreaming and again after
	 * stop().
	 */
	public static ShePDFDLHelper pdfLib;

	private static StreamingPdf mStreamingPdf;

	private ExecutorService executor;
	/**
	 * Kept as a field so startStreaming can check for a waiting duplicate with contains, and so
	 * errors and stop() can drop every waiting command.
	 */
	private LinkedBlockingQueue<Runnable> queue;

	/**
	 * Screen size in pixels, read once from the first context; drawPdfPage fits each page into it.
	 */
	private int screenHeight;
	private int screenWidth;

	private PdfDownloaderListener mListener;

	/**
	 * One instance per process; later contexts are ignored, so the screen size stays that of the
	 * first caller.
	 */
	public static synchronized StreamingPdf getInstance(Context context) {
		if (mStreamingPdf == null) {
			mStreamingPdf = new StreamingPdf(context);
		}
		return mStreamingPdf;
	}

	private StreamingPdf(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		queue = new LinkedBlockingQueue<Runnable>();
		// One core thread, one maximum thread and an unbounded queue, so commands run strictly in
		// submission order; the wait inside run holds the thread until the download ends.
		executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue);
	}

	public void setPdfDownloaderListener(PdfDownloaderListener listener) {
		mListener = listener;
	}

	/**
	 * pageNo is 1-based. An init command is queued ahead of the page command whenever the book's
	 * meta is not marked finished.
	 */
	public synchronized void startStreaming(final String userId, final String bookId, int pageNo, String url, String path) {
		try {
			SystemManager.dbgLog(TAG, "startStreaming pageNo=" + pageNo);

			long time = System.currentTimeMillis();
			final String savePathWatermark = path;

			final String metaFilePath = savePathWatermark + "/" + bookId + "_meta";
			final String pdfFilePath = savePathWatermark + "/" + bookId + ".pdf";

			// Commands use 0-based indices: page 1 becomes index 0.
			int pageIndex = pageNo - 1;

			// The helper is rebuilt when there is none or when another book's pdf path is asked
			// for, which parses the header again.
			if (pdfLib == null || !pdfFilePath.equals(pdfFile)) {
				pdfFile = pdfFilePath;
				pdfLib = new ShePDFDLHelper(url, metaFilePath, pdfFile);
				SystemManager.dbgLog("PPDF", "parse header time =" + (System.currentTimeMillis() - time));
			}

			if (!DownloadLogic.getInstance().bookMetaIsFinish(bookId)) {
				// The init command carries pageIndex -1 but the requested page as realPage, so its
				// errors are reported against that page.
				StreamingCmd initCmd = new StreamingCmd(userId, bookId, metaFilePath, url, pdfFilePath, savePathWatermark, -1, pageIndex);
				// An init that waits or still runs goes on: deleting the file that it writes, or
				// a second init, would fail it.
				StreamingCmd running = executeCmd;
				if (!queue.contains(initCmd) && (running == null || !running.equals(initCmd) || running.isStop)) {
					// A fresh init starts from an empty temporary file.
					pdfLib.deletePdfTmpFile();
					executor.execute(initCmd);
				}
			}

			StreamingCmd renderCmd = new StreamingCmd(userId, bookId, metaFilePath, url, pdfFilePath, savePathWatermark, pageIndex, pageIndex);

			// Because equals compares only pageIndex, repeated requests for a page that is still
			// waiting add one command.
			if (!queue.contains(renderCmd)) {
				executor.execute(renderCmd);
			}
		} catch (final Exception e) {
			e.printStackTrace();
			if (mListener != null) {
				if ("INIT".equals(e.getMessage())) {
					mListener.onPdfError(bookId, pageNo, ErrorType.ERROR_INIT, e);
				} else {
					mListener.onPdfError(bookId, pageNo, ErrorType.ERROR_DOWNLOADING, e);
				}

				mListener.onPdfDownloadFinish(bookId, pageNo);
			}
			queue.clear();
		}
	}

	/**
	 * Order matters: the queue is emptied first so no waiting command starts with the helper
	 * already cleared.
	 */
	public void stop() {
		SystemManager.dbgLog(TAG, "stop");

		queue.clear();

		if (pdfLib != null) {
			pdfLib.clear();
			pdfLib = null;
		}
		if (executeCmd != null) {
			// Marks the running command stopped, which silences its progress, completion and error
			// callbacks.
			executeCmd.stopCommand();
		}

		System.gc();
	}

	/**
	 * Set by a command while it runs and cleared when it returns.
	 */
	private StreamingCmd executeCmd;

	/**
	 * Runs on the executor thread and also receives the downloader's callbacks, which end by
	 * waking the thread through startTask.
	 */
	private class StreamingCmd implements Runnable, PdfMutliPartDownloader.PdfMulitPartListener {
		/**
		 * Set by onDownloadFail; onFinish uses it so a failed init still reports the page as
		 * finished.
		 */
		public boolean isError;
		public boolean isStop;

		private PdfMutliPartDownloader pdfDownloader;
		/**
		 * Lock that the executor thread waits on during a download; startTask notifies it.
		 */
		private Object syncObj = new Object();
		private String userId;
		private String bookId;
		private String pdfUrl;
		private String savePath;
		private int pageIndex;
		/**
		 * Page reported to the listener; equals pageIndex for page commands and is the requested
		 * page for init commands.
		 */
		private int realPageIndex;

		private EBookMuPDFCore pdfCore;

		/**
		 * metaDownloadOffset and pdfFilePath are not kept; the download goes to the static
		 * pdfFile.
		 */
		public StreamingCmd(String userId, String bookId, String metaDownloadOffset, String url, String pdfFilePath, String savePath, int pageIndex, int realPage) throws Exception {
			this.userId = userId;
			this.bookId = bookId;
			this.pageIndex = pageIndex;
			this.pdfUrl = url;
			this.savePath = savePath;
			this.realPageIndex = realPage;

			// The same downloader instance is used by every command; run registers this command as
			// its listener.
			this.pdfDownloader = PdfMutliPartDownloader.getInstance();

		}

		@Override
		public boolean equals(Object object) {
			// Equality is by pageIndex only, so queue.contains drops a second request for a page
			// that is still waiting; a page command already running is no longer in the queue and
			// can be queued again.
			return object instanceof StreamingCmd && ((StreamingCmd) object).pageIndex == pageIndex;
		}

		@Override
		public void run() {
			try {
				synchronized (syncObj) {
					SystemManager.dbgLog("PPDF", "START ========= 第 " + (pageIndex + 1) + " 頁 =========");

					// Keeps a reference to the running command, until it ends, so that stop() can
					// reach it.
					executeCmd = this;

					// pageIndex -1 downloads the initial (meta) parts of the pdf
					List<MultiPartOffset> offsets = pageIndex == -1 ? pdfLib.getInitOffsets() : pdfLib.getPDFAtPageOffsets(pageIndex);
					pdfDownloader.setPdfMutliPartListener(this);
					pdfDownloader.addDownloadItem(offsets, pdfUrl, pdfFile);
					syncObj.wait();
				}
			} catch (Exception e) {
				e.printStackTrace();
				onDownloadFail(-2, e.getMessage());
				onFinish();
			}
			executeCmd = null;
		}

		@Override
		public void onDownloadProgress(int progress, int total) {
			if (mListener != null && !this.isStop) {
				mListener.onPdfDownloadProgress(bookId, (pageIndex + 1), (progress / (total * 1.0f)) * 100);
			}
			SystemManager.dbgLog(TAG, "StreamingPdf onDownloadProgress nowPageIndex=" + pageIndex + ", index=" + progress + ", total=" + total + ", Progress=" + ((progress / (total * 1.0f)) * 100));
		}

		@Override
		public void onDownloadFinish() {
			SystemManager.dbgLog(TAG, "StreamingPdf onDownloadFinish nowPageIndex=" + pageIndex);
			PurePdfContentProtector pdfProtector = (PurePdfContentProtector) PurePdfContentProtector.getInstance(pdfFile);
			int pageNo = realPageIndex + 1;

			if (pageIndex == -1) {
				try {
					if (!pdfProtector.createDefuscateKeyFile()) {
						throw new Exception();
					} else {
						pdfProtector.obfuscate();
						if (mListener != null && !this.isStop) {
							mListener.PPDFMetaIsFinish(bookId);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (pageIndex == -1) {
						queue.clear();
					}
					if (mListener != null && !this.isStop) {
						mListener.onPdfError(bookId, pageNo, ErrorType.ERROR_INIT, new Exception("INIT"));
					}
				}
			} else {
				// The PNG name is the 0-based index padded to three digits, e.g. index 7 gives
				// "007"; it matches the name saveBitmap writes, so an existing file skips
				// rendering but still reports completion.
				String pageIndexStr = String.format("%1$03d", pageIndex);
				// This local pdfFile is the PNG path and shadows the static pdf path.
				String pdfFile = savePath + "/" + pageIndexStr;
				final File file = new File(pdfFile);
				if (!file.exists()) {
					pdfCore = pdfProtector.getPdfCore();

					drawPdfPage(pdfCore, savePath, pageNo);

					if (mListener != null && !this.isStop) {
						mListener.onPdfDownloadCompleted(bookId, pageNo);
					}
					SystemManager.dbgLog("PPDF", "Render Pic END ========= 第 " + (pageIndex + 1) + " 頁 =========");
				} else {
					if (mListener != null && !this.isStop) {
						mListener.onPdfDownloadCompleted(bookId, pageNo);
					}
				}
			}
			SystemManager.dbgLog("PPDF", "END ========= 第 " + (pageIndex + 1) + " 頁 =========");
		}

		@Override
		public void onDownloadFail(int responeCode, String message) {
			this.isError = true;
			SystemManager.dbgLog(TAG, "StreamingPdf onDownloadFail nowPageIndex=" + pageIndex + ", reason=" + message);

			int pageNo = realPageIndex + 1;
			// Page downloads depend on the meta part, so a failed init removes the temporary file
			// and drops every waiting command.
			if (pageIndex == -1) {
				pdfLib.deletePdfTmpFile();
				queue.clear();
			}
			if (mListener != null && !this.isStop) {
				if (message != null && message.indexOf("TimeoutException") > -1) {
					mListener.onPdfError(bookId, pageNo, ErrorType.ERROR_TIMEOUT, new Exception(message));
				} else {
					mListener.onPdfError(bookId, pageNo, ErrorType.ERROR_DOWNLOADING, new Exception(message));
				}
			}
		}

		@Override
		public void onFinish() {
			if (pageIndex != -1 || isError) {
				int pageNo = realPageIndex + 1;
				if (mListener != null) {
					mListener.onPdfDownloadFinish(bookId, pageNo);
				}
			}
			startTask();
		}

		/**
		 * The downloader is read into a local first because startTask may set the field to null.
		 */
		public synchronized void stopCommand() {
			PdfMutliPartDownloader downloader = pdfDownloader;
			if (downloader != null) {
				downloader.stopAllDownload();
			}

			this.isStop = true;
		}

		/**
		 * Dropping the downloader reference makes a later stopCommand leave the downloader alone;
		 * the notify lets run return and the next queued command start.
		 */
		public void startTask() {
			if (pdfDownloader != null) {
				pdfDownloader = null;
			}

			synchronized (syncObj) {
				syncObj.notify();
			}
		}
	}

	/**
	 * Steps run in order: chapter data, then the meta file taken from "objects", then the xref
	 * range. A missing range or a zero start or end raises an exception before any marker file is
	 * written.
	 */
	public void initStreaming(String userId, String bookId, String path) throws Exception {
		SystemManager.dbgLog(TAG, "initStreaming bookId=" + bookId);

		String metaFile = path + "/" + bookId + "_meta";
		getPdfChapers(userId, bookId);
		saveMetaFile(path, metaFile);
		int[] range = getXrefRange(metaFile);
		if (range == null || range[0] == 0 || range[1] == 0) {
			throw new Exception("getPdf XrefRange Error");
		} else {
			saveMetaLengthFile(path, range);
		}
	}

	/**
	 * Replaces any old bookId.pdf and its .dat file with the first .pdf found in the folder, then
	 * reads the text direction from meta.xml.
	 */
	public void initMetaFile(String userId, String bookId, String path, boolean isUpdate) throws Exception {
		SystemManager.dbgLog(TAG, "initMetaFile bookId=" + bookId);
		String metaFile = path + "/" + bookId + "_meta";
		String pdfFile = path + "/" + bookId + ".pdf";
		String offsets = pdfFile + ".dat";

		// 若檔案已存在，則直接刪除
		File oldPdf = new File(pdfFile);
		if (oldPdf.exists()) {
			oldPdf.delete();
		}
		File oldOffset = new File(offsets);
		if (oldOffset.exists()) {
			oldOffset.delete();
		}

		// 將pdf檔案名稱修改為bookId
		File file = new File(path);
		for (File f : file.listFiles()) {
			if (f.getName().endsWith(".pdf")) {
				f.renameTo(new File(pdfFile));
				break;
			}
		}

		// get meta.xml direction
		File metaxml = new File(file, "meta.xml");
		if (metaxml.exists()) {
			Document document = Jsoup.parse(metaxml, "UTF-8");
			Elements doms = null;
			doms = document.select("direction");
			if (doms != null && doms.size() > 0) {
				Element element = doms.first();
				if (element != null && element.ownText() != null) {
					// Text "0" stores "0", any other text stores "1"; a missing or empty direction
					// element stores "0". Without meta.xml the direction is not touched.
					BookDBManager.getInst().updateBookDirection(bookId, element.ownText().equalsIgnoreCase("0") == true ? "0" : "1");
				} else {
					BookDBManager.getInst().updateBookDirection(bookId, "0");
				}
			} else {
				BookDBManager.getInst().updateBookDirection(bookId, "0");
			}
		}

		// An update keeps the chapter data already in the database.
		if (!isUpdate) {
			getPdfChapers(userId, bookId);

		}
		// Without a meta file the range defaults to 0 to 127; the meta file is deleted after it is
		// read.
		int[] range = new int[] { 0, 127 };
		File obj = new File(metaFile);
		if (obj.exists()) {
			range = getXrefRange(metaFile);
			obj.delete();
		}

		saveMetaLengthFile(path, range);

		// createDefuscateKeyFile
		PurePdfContentProtector proctor = (PurePdfContentProtector) PurePdfContentProtector.getInstance(pdfFile, false);
		final boolean isOK = proctor.createDefuscateKeyFile();
		if (isOK) {
			proctor.obfuscate();
		} else {
			throw new Exception("CreateDefuscateKeyFile Error");
		}
	}

	/**
	 * Uses the first line containing "xref," and its second and third comma fields, e.g.
	 * "xref,1200,80" gives {1200, 80}. With no such line it returns {0, 0}; a read or parse error
	 * returns null.
	 */
	private int[] getXrefRange(String filePath) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(filePath));
			int ret[] = new int[2];
			for (String l = br.readLine(); l != null; l = br.readLine()) {
				if (l.indexOf("xref,") > -1) {
					String[] tmp = l.split(",");
					ret[0] = Integer.parseInt(tmp[1]);
					ret[1] = Integer.parseInt(tmp[2]);
					break;
				}
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The request URL is GetBookInfoUrl formatted with the device parameter and the book id. A
	 * result code of "0" parses the first book; every failure, including a session failure,
	 * reaches the caller as "getPdfChapers Error" because the catch replaces the message.
	 */
	private void getPdfChapers(String userId, String bookId) throws Exception {
		long time1 = System.currentTimeMillis();
		HttpURLConnection con = null;
		InputStreamReader inStream = null;
		try {
			StringBuilder myAddress = new StringBuilder();
			Formatter myFormat = new Formatter(myAddress);
			myFormat.format(FeedApiURL.GetBookInfoUrl(), SystemManager.getInstance().getDeviceParam(), bookId);
			myFormat.close();

			URL url = new URL(myAddress.toString());
			con = new OkUrlFactory(HttpClientHelper.getOkHttpClient()).open(url);
			con.setConnectTimeout(30 * 1000);
			con.setRequestMethod("GET");
			con.setReadTimeout(30 * 1000);
			con.setRequestProperty("Os", "Android");
			con.setRequestProperty("Accept", "Application/json-v1");
			con.setRequestProperty("Ver", Request.VER_VALUE);
			con.setRequestProperty("App", Request.APP_VALUE);
			con.setRequestProperty("Vendor", SystemManager.getInstance().getBrand());
			con.setRequestProperty("Model", SystemManager.getInstance().getModel());
			con.setRequestProperty("OsVer", SystemManager.getInstance().getOSVersion());
			con.connect();

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				SystemManager.dbgLog("PPDF", "get bookInfo response time =" + (System.currentTimeMillis() - time1));
				inStream = new InputStreamReader(con.getInputStream());
				Gson gson = new Gson();
				ServerBookInfos info = gson.fromJson(inStream, ServerBookInfos.class);
				if (info != null && "0".equals(info.getResultCode())) {
					parseChapter(userId, bookId, info.getBooks().get(0));
				} else if (info != null && "-1".equals(info.getResultCode())) {
					throw new Exception(ErrorType.ERROR_SESSION_FAIL.toString());
				} else {
					throw new Exception("getPdfChapers Error");
				}
			} else {
				throw new Exception("getPdfChapers Error");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("getPdfChapers Error");
		} finally {
			// Each close sits in its own try so a null stream or connection, left by an early
			// failure, is skipped.
			try {
				inStream.close();
			} catch (Exception e) {
			}
			try {
				con.disconnect();
			} catch (Exception e) {
			}
			SystemManager.dbgLog("PPDF", "getPdfChapers close ");
			System.gc();
		}
	}

	/**
	 * Builds chapter ids as bookId_serial and item ids as chapterId_page: book "B1", serial "2",
	 * pages "5,6" give chapter B1_2 and items B1_2_5 and B1_2_6, each ranked by its page number.
	 */
	private void parseChapter(String userId, String bookId, ServerBookInfo bookInfo) {

		long time1 = System.currentTimeMillis();
		BookDBManager.getInst().updateBookDetailDescription(bookId, bookInfo.getDesc(), bookInfo.getModified_date_t());

		ArrayList<ChapterDownloaded> chapterDownloadedList = new ArrayList<ChapterDownloaded>();
		ArrayList<ChapterDetail> chapterList = new ArrayList<ChapterDetail>();
		ArrayList<ItemDetail> pageList = new ArrayList<ItemDetail>();

		List<ServerBookChapter> bookChapterList = bookInfo.getBook_chapter();
		if (bookChapterList != null && bookChapterList.size() > 0) {
			for (ServerBookChapter chapter : bookChapterList) {

				// add chapter downloaded list
				String chapterId = bookId + "_" + chapter.getSerial_no();
				ChapterDownloaded download = new ChapterDownloaded();
				download.userId = userId;
				download.chapterId = chapterId;
				download.bookId = bookId;
				download.chapter = Integer.valueOf(chapter.getSerial_no());
				download.BDId = userId + "_" + bookId;
				chapterDownloadedList.add(download);

				// add chapter detail list (chapter in page)
				ChapterDetail cd = new ChapterDetail();
				cd.bookId = bookId;
				cd.chapterId = chapterId;
				cd.chapter = Integer.valueOf(chapter.getSerial_no());
				cd.name = chapter.getChapter_name();
				cd.fileName = "";
				chapterList.add(cd);

				// add page detail list (pages in chapter)
				String[] pages = chapter.getChapter_page_in_chapter().split(",");
				for (int i = 0; i < pages.length; i++) {
					ItemDetail id = new ItemDetail();
					id.bookId = bookId;
					id.itemId = chapterId + "_" + Integer.valueOf(pages[i]);
					id.chapterId = chapterId;
					id.pageNo = Integer.valueOf(pages[i]);
					id.rank = id.pageNo;
					id.fileName = "";
					id.chapter = Integer.valueOf(chapter.getSerial_no());
					id.urlFileName = "";
					pageList.add(id);
				}
			}

			// Old rows are replaced only when the server sent chapters; an empty list leaves them,
			// though the description above is already updated.
			if (chapterDownloadedList.size() > 0) {
				BookDBManager.getInst().deleteChapterDownloaded(userId, bookId);
				BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
				BookDBManager.getInst().deleteBookAllItemDetail(bookId);
				BookDBManager.getInst().insertChapterDownloaded(chapterDownloadedList);
				BookDBManager.getInst().insertChapterDetail(chapterList);
				BookDBManager.getInst().insertItemDetail(pageList);
				Log.w(TAG, "parseChapter chapterList size=" + chapterList.size());
			}
		}

		SystemManager.dbgLog("PPDF", "get bookInfo insert DB time =" + (System.currentTimeMillis() - time1));
	}

	/**
	 * The "objects" file becomes the meta file; without it, an existing meta file is required.
	 */
	private void saveMetaFile(String path, String metaFile) throws Exception {

		File file = new File(metaFile);
		File objectFile = new File(path + "/objects");
		if (objectFile.exists()) {
			objectFile.renameTo(file);
			objectFile.delete();
		} else if (!file.exists()) {
			throw new Exception("SaveMetaFile ERROR");
		}
	}

	/**
	 * Removes the first old metaLength_ file and writes one whose name and content hold the range,
	 * with the end capped at 127: {1200, 300} gives "metaLength_1200_127".
	 */
	private void saveMetaLengthFile(String path, int[] range) {
		File dir = new File(path);
		for (File f : dir.listFiles()) {
			if (f.getName().startsWith("metaLength_")) {
				f.delete();
				break;
			}
		}

		int xrefStart = range[0];
		int xrefEnd = range[1] >= 127 ? 127 : range[1];
		String metaLengthName = "metaLength_" + xrefStart + "_" + xrefEnd;
		File metaLengthFile = new File(path + "/" + metaLengthName);
		if (!metaLengthFile.exists()) {
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(metaLengthFile);
				outputStream.write(metaLengthName.getBytes("UTF-8"));
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				FileUtil.safeClose(outputStream);
			}
		}
	}

	/**
	 * The scale keeps the aspect ratio within the screen: on 1080x1920 a 612x792 page scales by
	 * 1.7647 to 1080x1397 and is drawn at a quarter, 270x349.
	 */
	private void drawPdfPage(EBookMuPDFCore pdfCore, String path, int pageNum) {
		long time = System.currentTimeMillis();
		pageNum = pageNum - 1;
		PointF pageSize = pdfCore.getPageSize(pageNum);
		float a = Math.min(screenWidth / pageSize.x, screenHeight / pageSize.y);
		int width = (int) (pageSize.x * a);
		int height = (int) (pageSize.y * a);

		final ByteBufferBitmap bitmap = pdfCore.drawPage(pageNum, width / 4, height / 4, 0, 0, 1.0f, 1.0f);
		final IBitmapRef imageBitmapRef = bitmap.toBitmap();
		Bitmap mBitmap = imageBitmapRef.getBitmap();

		saveBitmap(path, mBitmap, pageNum);

		// Both buffers are released after saveBitmap has written and recycled the bitmap.
		BitmapManager.release(imageBitmapRef); // 對應 toBitmap
		ByteBufferManager.release(bitmap); // 對應 drawPage
		ByteBufferManager.clear("");
		BitmapManager.clear("");

		System.gc();

		SystemManager.dbgLog("PPDF", "render bmp time =" + (System.currentTimeMillis() - time));
	}

	/**
	 * The bitmap is recycled in finally, so the caller must not use it afterwards; a null or
	 * already recycled bitmap writes nothing. PNG is lossless, so the 90 quality has no effect.
	 */
	private void saveBitmap(String mSavePath, Bitmap bitmap, int realPageIndex) {
		long time = System.currentTimeMillis();
		FileOutputStream outStream = null;
		File mFile = null;
		String path = "";
		String pageIndexStr = "";
		try {
			if (bitmap == null || bitmap.isRecycled()) {
				return;
			}
			pageIndexStr = String.format("%1$03d", realPageIndex);
			path = mSavePath + "/" + pageIndexStr;
			mFile = new File(path);
			outStream = new FileOutputStream(mFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			FileUtil.safeClose(outStream);
		}
		SystemManager.dbgLog(TAG, "pageIndex=" + realPageIndex + ", 縮圖產生時間=" + (System.currentTimeMillis() - time) + ", path=" + path);
	}

	/**
	 * The pageIndex arguments receive 1-based page numbers.
	 */
	public interface PdfDownloaderListener {
		void onPdfDownloadProgress(String bookId, int pageIndex, float progress);

		void onPdfDownloadCompleted(String bookId, int pageIndex);

		void onPdfDownloadFinish(String bookId, int pageIndex);

		void onPdfError(String bookId, int pageIndex, ErrorType errorType, Exception exception);

		void PPDFMetaIsFinish(String bookId);
	}
}
