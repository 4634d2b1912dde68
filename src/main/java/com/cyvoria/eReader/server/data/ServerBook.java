package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerBook implements IBookInfo {
    public String book_id;
    public String book_name;
    public String book_ISBN;
    public String book_author;
    public String book_author_pinyin;
    public String book_cover;
    public String book_cover_giant;
    public String book_cover_huge;
    public String book_cover_large;
    public String book_cp;
    public String book_cp_pinyin;
    public String book_isbn_name;
    public String book_md5;
    public String book_product_name_pinyin;
    public String book_subcategory;
    public String book_subcategory_name;
    public String book_category;
    public String book_category_name;
    public String book_version;
    public String book_isTrial;
    public String book_orderTime;
    public String book_orderTime_t;
    public String book_releaseTime_t;
    public String book_start_time;
    public String book_end_time;
    public String allformat;
    public String filesize;
    public String format;
    public String multimedia;
    public String orderId;
    public String special_reader;
    public String ttsflag;
    public String desc;
    public String has_ar_images;
    public String modified_date_t;
    public List<ServerBookChapter> book_chapter;
    public List<ServerChapterMask> chapter_mask;
    public List<String> book_pkg_id;
    public List<PkgEx> book_pkg_ex;
    public int layer_1_seq = Integer.MAX_VALUE;
    public int layer_2_seq = Integer.MAX_VALUE;

    public String getBook_id() {
        return book_id;
    }

    public String getBook_name() {
        return book_name;
    }

    public String getBook_ISBN() {
        return book_ISBN;
    }

    public String getBook_author() {
        return book_author;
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

    public String getBook_cp() {
        return book_cp;
    }

    public String getBook_cp_pinyin() {
        return book_cp_pinyin;
    }

    public String getBook_isbn_name() {
        return book_isbn_name;
    }

    public String getBook_md5() {
        return book_md5;
    }

    public String getBook_product_name_pinyin() {
        return book_product_name_pinyin;
    }

    public String getBook_subcategory() {
        return book_subcategory;
    }

    public String getBook_category() {
        return book_category;
    }

    public String getBook_category_name() {
        return book_category_name;
    }

    public String getBook_version() {
        return book_version;
    }

    public String getBook_isTrial() {
        return book_isTrial;
    }

    public String getBook_orderTime() {
        return book_orderTime;
    }

    public String getBook_orderTime_t() {
        return book_orderTime_t;
    }

    public String getBook_releaseTime_t() {
        return book_releaseTime_t;
    }

    public String getBook_start_time() {
        return book_start_time;
    }

    public String getBook_end_time() {
        return book_end_time;
    }

    public String getAllformat() {
        return allformat;
    }

    public String getFilesize() {
        return filesize;
    }

    public String getFormat() {
        return format;
    }

    public String getMultimedia() {
        return multimedia;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSpecial_reader() {
        return special_reader;
    }

    public String getTtsflag() {
        return ttsflag;
    }

    public String getDesc() {
        return desc;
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

    public List<String> getBook_pkg_id() {
        return book_pkg_id;
    }

    public List<PkgEx> getBook_pkg_ex() {
        return book_pkg_ex;
    }

    public static class PkgEx {
        public String id;
        public String start_time;
        public String end_time;

        public String getId() {
            return id;
        }

        public String getStart_time() {
            return start_time;
        }

        public String getEnd_time() {
            return end_time;
        }
    }
}
