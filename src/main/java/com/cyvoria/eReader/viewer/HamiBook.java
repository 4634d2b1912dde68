/*
 * Base for a book's page data: it holds the book id, working directory and encryption settings,
 * plus a list mapping each display position to a page number. Subclasses fill that list in
 * createPageIndex and supply file locations and page counts; getPageNo and getPageIndex translate
 * between positions and page numbers in both directions.
 */
package com.cyvoria.eReader.viewer;

import java.util.List;
import java.util.Vector;

public abstract class HamiBook
{
	protected String workingDir;
	/**書籍編號*/
	protected String bookId;
	/**加密方式，參考 EncryptType    */
	protected BookEnumType.EncryptType encryptType;
	/**AES 加密金鑰*/
	protected String aesKey;
	
	/**各頁編號對照表*/
	protected List<Integer> pageIndex;
	
	public HamiBook(String bookId, String workingDir, BookEnumType.EncryptType encryptType, String aesKey)
	{
		this.workingDir = workingDir;
		this.bookId = bookId;
		this.encryptType = encryptType;
		this.aesKey = aesKey;
		pageIndex = new Vector<Integer>();
	}

	public abstract int getPageIndexLocation(int pageIndex, StringBuffer filename);
	
	public abstract int getPreviewLocation(int pageIndex, StringBuffer filename);
	
	public abstract int getThumbLocation(int pageIndex, StringBuffer filename);
	
	public abstract List<String> getThumbList();
	
	public abstract int getTotalPageNum();
	
	public int getPageNo(int no) {
		// An out-of-range position gives -1 instead of throwing.
		if ((pageIndex == null) || (no < 0) || (no >= pageIndex.size()))
			return -1;
		
		return pageIndex.get(no);
	}

	/**
	 * 建立各頁編號對照表
	 * */
	public abstract void createPageIndex();
	
	public int getPageIndex(int no) {
		// Linear search; a page number listed twice yields its first position, and an absent one
		// yields -1.
		for (int i = 0; i < pageIndex.size(); i++) {
			if (no == pageIndex.get(i))
				return i;
		}
		return -1;
	}
	
	/**
	 * 
	 * @return
	 * 		如果雙頁顯示, 奇數頁排在左, 則說明需要 pan view 到右邊;
	 * 		反之若偶數頁 排在左, 則說明需要 pan view到左.
	 * */
	public abstract boolean isPageRightDirection();
	
	public String getWorkingDir() {
		return workingDir;
	}
	
	public String getBookId() {
		return bookId;
	}
}
