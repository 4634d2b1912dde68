package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerBookInfo implements IBookInfo {
    public String book_id;
    public String book_name;
    public String ISBN;
    public String book_author_pinyin;
    public String book_cover;
    public String book_cover_giant;
    public String book_cover_huge;
    public String book_cover_large;
    public String book_cp_pinyin;
    public String book_isbn_name;
    public String book_product_name_pinyin;
    public String book_version;
    public String desc;
    public String format;
    public String has_ar_images;
    public String modified_date_t;
    public List<ServerBookChapter> book_chapter;
    public List<ServerChapterMask> chapter_mask;

    public String getBook_id() {
        return book_id;
    }

    public String getBook_name() {
        return book_name;
    }

    public String getISBN() {
        return ISBN;
    }

    public String getBook_author_pinyin() {
        return book_author_pinyin;
    }

    public String getBook_cover() {
        return book_cover;
    }

    public String getBook_cover_giant() {
        return book_cover_giant;
    }

    public String getBook_cover_huge() {
        return book_cover_huge;
    }

    public String getBook_cover_large() {
        return book_cover_large;
    }

    public String getBook_cp_pinyin() {
        return book_cp_pinyin;
    }

    public String getBook_isbn_name() {
        return book_isbn_name;
    }

    public String getBook_product_name_pinyin() {
        return book_product_name_pinyin;
    }

    public String getBook_version() {
        return book_version;
    }

    public String getDesc() {
        return desc;
    }

    public String getFormat() {
        return format;
    }

    public String getHas_ar_images() {
        return has_ar_images;
    }

    public String getModified_date_t() {
        return modified_date_t;
    }

    public List<ServerBookChapter> getBook_chapter() {
        return book_chapter;
    }

    public List<ServerChapterMask> getChapter_mask() {
        return chapter_mask;
    }
}
