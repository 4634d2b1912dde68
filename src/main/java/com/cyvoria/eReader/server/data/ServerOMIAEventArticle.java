package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerOMIAEventArticle {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public ArticleList new_list;
        public ArticleList rand_list;

        public ArticleList getNew_list() {
            return new_list;
        }

        public ArticleList getRand_list() {
            return rand_list;
        }
    }

    public static class ArticleList {
        public List<ArticleData> data;

        public List<ArticleData> getData() {
            return data;
        }
    }

    public static class ArticleData {
        public String article_id;
        public String article_title;
        public String book_id;
        public String image_url;
        public String url;
        public String index;
        public String project_title;
        public String project_tag_id;
        public String project_tag_title;
        public String project_and_article_title;
        public String author_name;
        public String author_title;
        public String author_name_and_title;
        public String mission;
        public int layer_1_seq = Integer.MAX_VALUE;
        public int layer_2_seq = Integer.MAX_VALUE;

        public String getArticle_id() {
            return article_id;
        }

        public String getArticle_title() {
            return article_title;
        }

        public String getBook_id() {
            return book_id;
        }

        public String getImage_url() {
            return image_url;
        }

        public String getUrl() {
            return url;
        }

        public String getIndex() {
            return index;
        }

        public String getProject_title() {
            return project_title;
        }

        public String getProject_tag_id() {
            return project_tag_id;
        }

        public String getProject_tag_title() {
            return project_tag_title;
        }

        public String getProject_and_article_title() {
            return project_and_article_title;
        }

        public String getAuthor_name() {
            return author_name;
        }

        public String getAuthor_title() {
            return author_title;
        }

        public String getAuthor_name_and_title() {
            return author_name_and_title;
        }

        public String getMission() {
            return mission;
        }
    }
}
