package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerSearchResult {
    public Data data;

    public static class Data {
        public List<BookResult> user_books;
        public List<BookResult> rent_books;
        public List<BookResult> single_books;
    }

    public static class BookResult {
        public String book_id;
        public String book_name;
        public String author;
        public String cover_path;
        public String cp;
        public String format;
        public String store_page;
    }
}
