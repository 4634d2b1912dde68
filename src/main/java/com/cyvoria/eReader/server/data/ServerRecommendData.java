package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerRecommendData {
    public List<RecommendData> data;

    public List<RecommendData> getData() {
        return data;
    }

    public static class RecommendData {
        public int id;
        public String guid;
        public String book_id;
        public String pic;
        public String post_title;
        public String post_excerpt;

        public int getId() {
            return id;
        }

        public String getGuid() {
            return guid;
        }

        public String getBook_id() {
            return book_id;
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

        public RecommendData(String post_title, String pic, String post_excerpt, String guid, int id, String book_id) {
            this.post_title = post_title;
            this.pic = pic;
            this.post_excerpt = post_excerpt;
            this.guid = guid;
            this.id = id;
            this.book_id = book_id;
        }
    }
}
