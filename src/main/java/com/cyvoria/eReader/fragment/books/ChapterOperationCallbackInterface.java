/*
 * Callbacks for opening a book at a chapter and checking whether it is downloaded.
 */
package com.cyvoria.eReader.fragment.books;

import com.cyvoria.eReader.book.data.BookInfo;

public interface ChapterOperationCallbackInterface {
    void startOpenBookByChapter(BookInfo bookInfo,int chapterIndex,String id);
    boolean isBookDownloaded(BookInfo book);
}
