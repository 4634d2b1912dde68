package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerBlogCategoryData {
    public int code;
    public List<CategoryData> data;

    public int getCode() {
        return code;
    }

    public List<CategoryData> getData() {
        return data;
    }

    public static class CategoryData {
        public String id;
        public String guid;
        public String pic;
        public String post_title;
        public String post_excerpt;
        public String book_id;

        public String getId() {
            return id;
        }

        public String getGuid() {
            return guid;
        }

        public String getPic() {
            return pic;
        }

        public String getPost_title() {
            return post_title;
        }

        public String getPost_excerpt() {
            return post_excerpt;
        }

        public String getBook_id() {
            return book_id;
        }
    }
}
