package com.cyvoria.eReader.data;

/**
 * Chapter row of a book as the reader lists it. All values are kept as the database's strings.
 */
public class BookChapterItem {

	private String chapterId;
	private String chapter;
	private String chapterName;
	private String totalPage;
	private String firstPage;

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getChapter() {
		return chapter;
	}

	public void setChapter(String chapter) {
		this.chapter = chapter;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public void setTotalPage(String totalPage) {
		this.totalPage = totalPage;
	}

	public void setFirstPage(String firstPage) {
		this.firstPage = firstPage;
	}

}
