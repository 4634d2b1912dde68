package com.cyvoria.eReader.db.book.data;

/** A row of the user's download history (DownloadHistory table). */
public class DownloadRecord {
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
    public boolean is18x;

    public String getBook_id() {
        return book_id;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public String getBook_name() {
        return book_name;
    }

    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public void setBook_author(String book_author) {
        this.book_author = book_author;
    }

    public String getBook_category() {
        return book_category;
    }

    public void setBook_category(String book_category) {
        this.book_category = book_category;
    }

    public String getBook_category_name() {
        return book_category_name;
    }

    public void setBook_category_name(String book_category_name) {
        this.book_category_name = book_category_name;
    }

    public String getBook_cover_huge() {
        return book_cover_huge;
    }

    public void setBook_cover_huge(String book_cover_huge) {
        this.book_cover_huge = book_cover_huge;
    }

    public String getBook_cover_larage() {
        return book_cover_larage;
    }

    public void setBook_cover_larage(String book_cover_larage) {
        this.book_cover_larage = book_cover_larage;
    }

    public String getBook_cp() {
        return book_cp;
    }

    public void setBook_cp(String book_cp) {
        this.book_cp = book_cp;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDownloadtime() {
        return downloadtime;
    }

    public void setDownloadtime(String downloadtime) {
        this.downloadtime = downloadtime;
    }

    public String getFix_category() {
        return fix_category;
    }

    public void setFix_category(String fix_category) {
        this.fix_category = fix_category;
    }

    public String getFix_category_name() {
        return fix_category_name;
    }

    public void setFix_category_name(String fix_category_name) {
        this.fix_category_name = fix_category_name;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getISBN() {
        return ISBN;
    }

    public void setISBN(String ISBN) {
        this.ISBN = ISBN;
    }

    public void set18x(boolean is18x) {
        this.is18x = is18x;
    }

}
