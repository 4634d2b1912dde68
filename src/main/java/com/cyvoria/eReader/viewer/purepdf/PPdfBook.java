/*
 * Builds the page list of a book whose pages come from database rows, not from the PDF itself.
 * initialize reads the reading direction through PurePdfMeta, then createPageIndex fills the
 * inherited pageIndex with zero-based page numbers and records each chapter's lowest and highest
 * page. The location methods map a list position to a page number or to a three-digit file name
 * under the working directory. Each filterPageList variant replaces pageIndex with a subset and
 * ends it with Integer.MAX_VALUE, which getTotalPageNum counts as a page. filterAllPageList
 * appends that marker to the full list.
 */
package com.cyvoria.eReader.viewer.purepdf;

import android.database.Cursor;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.viewer.pdf.PdfBook;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PPdfBook extends PdfBook {
	/**
	 * Maps a chapter to {lowest, highest} zero-based page number.
	 */
	protected Map<Integer, int[]> chapterDetail;
	protected PurePdfMeta ppdfMeta;

	public static final String PARAM_INT_PAGE = "pageNo";
	public static final String PARAM_INT_CHAPTER = "chapter";

	public PPdfBook(String bookId, String wDir, String path) throws Exception {
		super(bookId, wDir, path);
	}

	@Override
	protected void initialize() throws Exception {
		ppdfMeta = new PurePdfMeta(bookId, workingDir);
		if (!ppdfMeta.parse())
			throw new Exception("parse meta error...");
		this.direction = ppdfMeta.getDirection();
		chapterDetail = new Hashtable<Integer, int[]>();
		createPageIndex();
	}

	@Override
	public int getTotalPageNum() {
		return pageIndex.size();
	}

	@Override
	public int getPageIndexLocation(int pageIndex, StringBuffer buffer) {
		if (pageIndex < 0) {
			return pageIndex;
		}
		buffer.append(DownloadLogic.getInstance().getPurePdfBookPath(bookId));
		return getPageNo(pageIndex);
	}

	@Override
	public int getThumbLocation(int pageIndex, StringBuffer buffer) {
		if (pageIndex < 0) {
			return pageIndex;
		}
		String baseDir = workingDir + "/";
		int retValue = 0;
		// Numbers outside 0 to the last entry return -1 and append only the directory; others
		// append the number padded to three digits, e.g. 7 gives "007".
		int number = this.pageIndex.get(pageIndex);
		if ((number < 0) || (number > this.pageIndex.get(getTotalPageNum() - 1))) {
			retValue = -1;
			baseDir += "";
		} else {
			baseDir += String.format("%1$03d", number);
		}
		buffer.append(baseDir);
		return retValue;
	}

	@Override
	public int getPreviewLocation(int pageIndex, StringBuffer buffer) {
		if (pageIndex < 0) {
			return pageIndex;
		}
		String baseDir = workingDir + "/";
		int retValue = 0;
		// Out-of-range positions append nothing and return 0.
		if (pageIndex >= 0 && pageIndex < this.pageIndex.size()) {
			int number = this.pageIndex.get(pageIndex);
			if ((number < 0) || (number > this.pageIndex.get(getTotalPageNum() - 1))) {
				retValue = -1;
				baseDir += "";
			} else {
				baseDir += String.format("%1$03d", number);
			}
			buffer.append(baseDir);
		}
		return retValue;
	}

	@Override
	public List<String> getThumbList() {
		List<String> retList = new ArrayList<String>();
		// One path per list position, including any terminal marker.
		for (int i = 0; i < getTotalPageNum(); i++) {
			StringBuffer sb = new StringBuffer();
			getThumbLocation(i, sb);
			retList.add(sb.toString());
		}
		return retList;
	}

	@Override
	public void createPageIndex() {
		Cursor cursor = BookLogic.getInstance().getMonitorBookAllItemCursor(bookId, false);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int tmpChapter = 0;
				int tmpPageNo = 0;
				int chapter = 0;
				int pageNo = 0;
				do {
					chapter = cursor.getInt(cursor.getColumnIndexOrThrow(PARAM_INT_CHAPTER));
					pageNo = cursor.getInt(cursor.getColumnIndexOrThrow(PARAM_INT_PAGE));

					if (tmpChapter != chapter || !chapterDetail.containsKey(chapter)) {
						// Bounds start at MAX_VALUE and MIN_VALUE, so the chapter's first page
						// sets both.
						chapterDetail.put(chapter, new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE });
						tmpChapter = chapter;
					}
					int[] tmpBound = chapterDetail.get(chapter);
					// Repeated rows with the same pageNo add one entry, converted to zero-based,
					// e.g. rows (chapter 1, page 1), (1, 1), (1, 2), (2, 3) give pageIndex [0, 1,
					// 2], with chapter 1 {0, 1} and chapter 2 {2, 2}.
					if (tmpPageNo != pageNo) {
						int page = pageNo - 1;
						pageIndex.add(page);
						tmpBound[0] = Math.min(page, tmpBound[0]);
						tmpBound[1] = Math.max(page, tmpBound[1]);
						tmpPageNo = pageNo;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * Returns null for a chapter with no rows.
	 */
	public int[] getChapterBound(int chapter) {
		return chapterDetail.get(chapter);
	}

	/**
	 * Keeps positions bound_low to bound_up plus the one after; a position equal to the list size
	 * becomes MAX_VALUE, e.g. size 10 and bounds 7 to 9 give entries 7, 8 and 9, then MAX_VALUE.
	 */
	public void filterPageList(int bound_low, int bound_up) {
		ArrayList<Integer> indexList = new ArrayList<Integer>();
		for (int i = bound_low; i <= bound_up + 1; i++) {
			if (i == pageIndex.size()) {
				indexList.add(Integer.MAX_VALUE);
			} else {
				indexList.add(pageIndex.get(i));
			}
		}
		pageIndex = indexList;
	}

	/**
	 * contentList holds one-based pages; those present in pageIndex are kept in contentList order,
	 * e.g. [3, 5] where only 2 is present gives [2, MAX_VALUE].
	 */
	public void filterPageList(List<Integer> contentList) {
		ArrayList<Integer> indexList = new ArrayList<Integer>();
		for (int i = 0; i <= contentList.size(); i++) {
			if (i == contentList.size()) {
				indexList.add(Integer.MAX_VALUE);
				break;
			}
			int index = contentList.get(i) - 1;
			if (pageIndex.contains(index)) {
				indexList.add(index);
			}
		}
		pageIndex = indexList;
	}

	/**
	 * Each call appends another marker.
	 */
	public void filterAllPageList() {
		pageIndex.add(Integer.MAX_VALUE);
	}
}
