package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerUserRentHistory {
    public String resultCode;
    public List<History> history;

    public String getResultCode() {
        return resultCode;
    }

    public List<History> getHistory() {
        return history;
    }

    public static class History {
        public String pkg_name;
        public String item_type;
        public long startdate_t;
        public long enddate_t;

        public String getPkg_name() {
            return pkg_name;
        }

        public String getItem_type() {
            return item_type;
        }

        public long getStartdate_t() {
            return startdate_t;
        }

        public long getEnddate_t() {
            return enddate_t;
        }
    }
}
