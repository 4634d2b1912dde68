package com.cyvoria.eReader.downloader;

import com.cyvoria.eReader.downloader.streaming.StreamingTask.ErrorType;

/**
 * A Downloader for one file of a book from a fixed URL, single stream, resuming a partial file
 * with a Range request. Its outcomes go to the DownloaderListener (StreamingTask's command).
 */
public class HamiDownloader extends Downloader {
	private String url;
	private DownloaderListener listener;
	/** The listener a run had when pause() came: the run still reports its end to it. */
	private DownloaderListener pausedListener;
	/** Its caller runs it as soon as it is made; true until the run ends (onFinish). */
	private boolean running = true;

	public interface DownloaderListener {
		void doDownloadCompleted(Downloader downloader);

		void updatePercent(Downloader downloader, String urlStrId, int percentage, int total);

		void onError(Downloader downloader, ErrorType errorType, Exception e);

		/**
		 * Called by pause() when no run is going. A run that pause() stops ends after its current
		 * read, or completes with it, and reports that (onDownloadFinish) to the listener it had.
		 */
		default void onDownloadPause(Downloader downloader) {
		}

		/** Called after every run, completed, paused or failed. */
		void onDownloadFinish(Downloader downloader);
	}

	/**
	 * @param urlstrId  the id the download's progress is stored under
	 * @param url       where the file is fetched from
	 * @param localfile the file written, resumed when it exists
	 */
	public HamiDownloader(String urlstrId, String url, String localfile) {
		super(urlstrId, localfile, 1);
		this.url = url;
	}

	public void setDownloaderListener(DownloaderListener listener) {
		this.listener = listener;
	}

	@Override
	public void pause() {
		super.pause();
		DownloaderListener l;
		synchronized (this) {
			l = listener;
			if (running) {
				// a repeated pause finds the listener already dropped
				if (l != null) pausedListener = l;
				return;
			}
		}
		if (l != null) l.onDownloadPause(this);
	}

	private DownloaderListener listener() {
		DownloaderListener l = listener;
		return l != null ? l : pausedListener;
	}

	@Override
	protected String getRealDownloadUrl() {
		return url;
	}

	@Override
	protected void doDownloadCompleted(Downloader downloader) {
		DownloaderListener l = listener();
		if (l != null) l.doDownloadCompleted(downloader);
	}

	@Override
	protected void onFinish(Downloader downloader) {
		DownloaderListener l;
		synchronized (this) {
			running = false;
			l = listener();
			pausedListener = null;
		}
		if (l != null) l.onDownloadFinish(downloader);
	}

	@Override
	protected void error(Downloader downloader, ErrorType type, Exception e) {
		DownloaderListener l = listener();
		if (l != null) l.onError(downloader, type, e);
	}

	@Override
	protected void updatePercent(Downloader downloader, String id, int percent, int fileSize) {
		DownloaderListener l = listener();
		if (l != null) l.updatePercent(downloader, id, percent, fileSize);
	}
}
