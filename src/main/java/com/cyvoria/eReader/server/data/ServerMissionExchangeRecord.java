package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerMissionExchangeRecord {
    public int code;
    public List<RecordData> data;

    public int getCode() {
        return code;
    }

    public List<RecordData> getData() {
        return data;
    }

    public static class RecordData {
        public String created_at;
        public String item_name;
        public int points;

        public String getCreated_at() {
            return created_at;
        }

        public String getItem_name() {
            return item_name;
        }

        public int getPoints() {
            return points;
        }
    }
}
