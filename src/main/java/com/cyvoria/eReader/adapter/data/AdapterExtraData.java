package com.cyvoria.eReader.adapter.data;

/**
 * What a book cell hands on when it is clicked: the book's isbn and the kind of book it is
 * (18X, multiple, general or series), so opening it can pick the right screen.
 */
public class AdapterExtraData {
    public String isbn;
    public boolean is18X;
    public boolean isMultipleBook;
    public boolean isGeneralBook;
    public boolean isSeriesBook;

    public AdapterExtraData() {
    }

    public AdapterExtraData(String isbn, boolean is18X, boolean isMultipleBook, boolean isGeneralBook, boolean isSeriesBook) {
        this.isbn = isbn;
        this.is18X = is18X;
        this.isMultipleBook = isMultipleBook;
        this.isGeneralBook = isGeneralBook;
        this.isSeriesBook = isSeriesBook;
    }
}
