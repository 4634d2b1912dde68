package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerHomeData {
    public int code;
    public HomeData data;

    public static class HomeData {
        public List<ServerHomeBanner> banner;
        public List<ServerBook> books;
        public List<Audio> audios;
        public List<ServerOMIAEventArticle.ArticleData> omias;
        public HomeData similar_titles;
        public HomeData new_release;
        public HomeData popular;
        public List<ModuleData> optional_categories;
    }

    public static class ModuleData {
        public String cat_id;
        public String name;
        public String priority;
        public HomeData data;
    }
}
