package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerSuggestBooks {
    public String resultCode;
    public SuggestBookData data;

    public String getResultCode() {
        return resultCode;
    }

    public SuggestBookData getData() {
        return data;
    }

    public static class SuggestBookData {
        public List<SuggestBook> books;

        public List<SuggestBook> getBooks() {
            return books;
        }

        public static class SuggestBook {
            public String book_id;
            public String book_name;
            public String book_ISBN;
            public String book_author;
            public String book_author_pinyin;
            public String book_category;
            public String book_cover_huge;
            public String book_cover_large;
            public String book_cp;
            public String book_cp_pinyin;
            public String book_isTrial;
            public String book_isbn_name;
            public String book_md5;
            public String book_product_name_pinyin;
            public String book_releaseTime;
            public String book_start_time;
            public String book_subcategory;
            public String book_version;
            public String filesize;
            public String format;
            public String multimedia;
            public String ttsflag;
            public ServerBook.PkgEx book_pkg;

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

            public String getBook_category() {
                return book_category;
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

            public String getBook_isTrial() {
                return book_isTrial;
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

            public String getBook_releaseTime() {
                return book_releaseTime;
            }

            public String getBook_start_time() {
                return book_start_time;
            }

            public String getBook_subcategory() {
                return book_subcategory;
            }

            public String getBook_version() {
                return book_version;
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

            public String getTtsflag() {
                return ttsflag;
            }

            public ServerBook.PkgEx getBook_pkg() {
                return book_pkg;
            }
        }
    }
}
