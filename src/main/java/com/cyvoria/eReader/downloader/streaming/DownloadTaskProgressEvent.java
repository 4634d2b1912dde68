package com.cyvoria.eReader.downloader.streaming;

/**
 * Progress of one streamed download (an EPUB chapter or a PDF page), posted on the bus by
 * StreamingTask for the readers' loading bars. A failed download carries the error message and
 * no progress.
 */
public class DownloadTaskProgressEvent {

	private final String userId;
	private final String bookId;
	private final int chapter;
	private final int pageNo;
	private final float percentage;
	private final String errorMessage;

	public DownloadTaskProgressEvent(String userId, String bookId, int chapter, int pageNo, float percentage) {
		this.userId = userId;
		this.bookId = bookId;
		this.chapter = chapter;
		this.pageNo = pageNo;
		this.percentage = percentage;
		this.errorMessage = null;
	}

	public DownloadTaskProgressEvent(String userId, String bookId, int chapter, int pageNo, String errorMessage) {
		this.userId = userId;
		this.bookId = bookId;
		this.chapter = chapter;
		this.pageNo = pageNo;
		this.percentage = 0;
		this.errorMessage = errorMessage;
	}

	public String getBookId() {
		return bookId;
	}

	public int getChapter() {
		return chapter;
	}

	public int getPageNo() {
		return pageNo;
	}

	public float getPercentage() {
		return percentage;
	}
}
