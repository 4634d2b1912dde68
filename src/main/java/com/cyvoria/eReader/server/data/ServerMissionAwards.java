package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerMissionAwards {
    public int code;
    public List<AwardsData> data;

    public int getCode() {
        return code;
    }

    public List<AwardsData> getData() {
        return data;
    }

    public static class AwardsData {
        public int id;
        public String name;
        public String title;
        public String image_type;
        public String image_pointer;
        public String expiration;
        public List<ResourcesData> resources;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getImage_type() {
            return image_type;
        }

        public String getImage_pointer() {
            return image_pointer;
        }

        public String getExpiration() {
            return expiration;
        }

        public List<ResourcesData> getResources() {
            return resources;
        }

        public static class ResourcesData {
            public int type;
            public int limitation;
            public String type_name;
            public int points;
            public int reply_status;
            public String data_reply;

            public int getType() {
                return type;
            }

            public int getLimitation() {
                return limitation;
            }

            public String getType_name() {
                return type_name;
            }

            public int getPoints() {
                return points;
            }

            public int getReply_status() {
                return reply_status;
            }

            public String getData_reply() {
                return data_reply;
            }
        }
    }
}
