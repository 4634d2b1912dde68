package com.cyvoria.eReader.data;

/**
 * One page of a book: its chapter, file and page number, kept as the database's strings.
 */
public class BookPageItem {

	private String chapterId;
	private String chapter;
	private String filename;
	private String pageNo;
	private String chapterName;

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getChapter() {
		return chapter;
	}

	public void setChapter(String chapter) {
		this.chapter = chapter;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getPageNo() {
		return pageNo;
	}

	public void setPageNo(String pageNo) {
		this.pageNo = pageNo;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

}
