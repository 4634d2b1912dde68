package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerMissionExchanges {
    public int code;
    public List<ExchangeData> data;

    public int getCode() {
        return code;
    }

    public List<ExchangeData> getData() {
        return data;
    }

    public static class ExchangeData {
        public int id;
        public String main_title;
        public String sub_title;
        public String point_id;
        public String start_time;
        public String end_time;
        public String icon_image;
        public String point;
        public String pkg_id;
        public String name;
        public String subname;
        public String days;

        public int getId() {
            return id;
        }

        public String getMain_title() {
            return main_title;
        }

        public String getSub_title() {
            return sub_title;
        }

        public String getPoint_id() {
            return point_id;
        }

        public String getStart_time() {
            return start_time;
        }

        public String getEnd_time() {
            return end_time;
        }

        public String getIcon_image() {
            return icon_image;
        }

        public String getPoint() {
            return point;
        }

        public String getPkg_id() {
            return pkg_id;
        }

        public String getName() {
            return name;
        }

        public String getSubname() {
            return subname;
        }

        public String getDays() {
            return days;
        }
    }
}
