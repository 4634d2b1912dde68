package com.cyvoria.eReader.db.book.data;

/** A chapter and page of a book that may be read (BookLimitation table). */
public class BookLimitation {
    public String bookId;
    public int chapter;
    public int page;

    public BookLimitation(String bookId) {
        this.bookId = bookId;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

}
