package com.cyvoria.eReader.server.data;

public class ServerUserDownloadRecord {
    public String book_id;
    public String book_name;
    public String book_author;
    public String book_category;
    public String book_category_name;
    public String book_cover_huge;
    public String book_cover_larage;
    public String book_cp;
    public String desc;
    public String downloadtime;
    public String fix_category;
    public String fix_category_name;
    public String format;
    public String ISBN;

    public String getBook_id() {
        return book_id;
    }

    public String getBook_name() {
        return book_name;
    }

    public String getBook_author() {
        return book_author;
    }

    public String getBook_category() {
        return book_category;
    }

    public String getBook_category_name() {
        return book_category_name;
    }

    public String getBook_cover_huge() {
        return book_cover_huge;
    }

    public String getBook_cover_larage() {
        return book_cover_larage;
    }

    public String getBook_cp() {
        return book_cp;
    }

    public String getDesc() {
        return desc;
    }

    public String getDownloadtime() {
        return downloadtime;
    }

    public String getFix_category() {
        return fix_category;
    }

    public String getFix_category_name() {
        return fix_category_name;
    }

    public String getFormat() {
        return format;
    }

    public String getISBN() {
        return ISBN;
    }
}
