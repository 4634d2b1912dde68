/*
 * Read-only record of one chapter of a book for a user, filled once by the constructor and read
 * through getters, with a priority stamped from the clock at creation.
 */
package com.cyvoria.eReader.data;

public class BookChapterData {
	
	private String userId;
	private String bookId;
	private String categoryId;
	private String articleId;
	private String chapterTitle;
	private String chapterId;
	private int chapter;
	private String startTime;
	private String endTime;
    private String bookName;
	private String packageId;
	/**
	 * Creation time in whole seconds as a decimal string, e.g. 1234567890123 ms gives
	 * "1234567890".
	 */
	private String priority;
	
	public BookChapterData(String userId, String bookId, String categoryId, String articleId, 
			String chapterTitle, String chapterId, int chapter,
			String startTime, String endTime,
			String bookName,String packageId) {
		this.userId=userId;
		this.bookId=bookId;
		this.categoryId=categoryId;
		this.articleId=articleId;
		this.chapterTitle=chapterTitle;
		this.chapterId=chapterId;
		this.chapter=chapter;
		this.startTime=startTime;
		this.endTime=endTime;
		this.bookName=bookName;
		this.packageId=packageId;
		
		// Integer division drops the milliseconds, so items built within the same second share a
		// priority value.
		priority=""+System.currentTimeMillis()/1000;
		
	}
	
	public String getUserId() {
		return userId;
	}
	public String getBookId() {
		return bookId;
	}
	public String getCategoryId() {
		return categoryId;
	}
	public String getArticleId() {
		return articleId;
	}
	public String getChapterTitle() {
		return chapterTitle;
	}
	public String getChapterId() {
		return chapterId;
	}
	public int getChapter() {
		return chapter;
	}
	public String getStartTime() {
		return startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public String getBookName() {
		return bookName;
	}
	public String getPackageId() {
		return packageId;
	}
	public String getPriority() {
		return priority;
	}

}
