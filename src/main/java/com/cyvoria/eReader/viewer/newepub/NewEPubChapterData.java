package com.cyvoria.eReader.viewer.newepub;

/**
 * One chapter as the EPUB reader pages through it: the book, the chapter's number and title, and
 * its html file (relative to the book's content directory) with the anchor it starts at.
 */
public class NewEPubChapterData {
	private String bookId;
	private String bookName;
	private String htmlFileName;
	private String chapterId;
	private String chapterTitle;
	private boolean showInCatalog;
	private String filePathTag;

	public NewEPubChapterData(String bookId, String bookName, String htmlFileName, String chapterId, String chapterTitle,
			boolean showInCatalog, String filePathTag) {
		this.bookId = bookId;
		this.bookName = bookName;
		this.htmlFileName = htmlFileName;
		this.chapterId = chapterId;
		this.chapterTitle = chapterTitle;
		this.showInCatalog = showInCatalog;
		this.filePathTag = filePathTag;
	}

	public String getBookId() {
		return bookId;
	}

	public String getChapterId() {
		return chapterId;
	}

	public String getChapterTitle() {
		return chapterTitle;
	}

	public String getHtmlFileName() {
		return htmlFileName;
	}

	public String getFilePathTag() {
		return filePathTag;
	}

	public boolean isShowInCatalog() {
		return showInCatalog;
	}
}
