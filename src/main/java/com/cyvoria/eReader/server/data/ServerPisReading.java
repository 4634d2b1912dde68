package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerPisReading {
    public String updateTime;
    public Report month;
    public Report week;
    public Report total;

    public static class Report {
        public List<Favorite> favorites;
        public List<Category> categories;
        public Stats stats;
    }

    public static class Favorite {
        public String id;
        public int type;
    }

    public static class Category {
        public String id;
        public int type;
        /** The seconds read in the category's books in the report's period. */
        public long readTimeSec;
    }

    public static class Stats {
        public int type;
    }
}
