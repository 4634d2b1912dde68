package com.cyvoria.eReader.book.data;

/** A book the user imported, as listed on the import shelf. */
public class ImportedBook {
    private String bookId;
    private String bookName;
    private String format;

    public ImportedBook(String bookId, String bookName, String format) {
        this.bookId = bookId;
        this.bookName = bookName;
        this.format = format;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getFormat() {
        return format;
    }
}
