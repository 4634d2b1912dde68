package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerMissionAwardsContent {
    public int code;
    public AwardsData data;

    public int getCode() {
        return code;
    }

    public AwardsData getData() {
        return data;
    }

    public static class AwardsData {
        public int id;
        public String name;
        public String title;
        public String image_type;
        public String image_pointer;
        public String expiration;
        public InfoData info;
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

        public InfoData getInfo() {
            return info;
        }

        public List<ResourcesData> getResources() {
            return resources;
        }

        public static class InfoData {
            public String name;
            public String description;
            public String notice;
            public String action_type;
            public String action_pointer;
            public String button_label;
            public String figure_label;
            public String slogan;

            public String getName() {
                return name;
            }

            public String getDescription() {
                return description;
            }

            public String getNotice() {
                return notice;
            }

            public String getAction_type() {
                return action_type;
            }

            public String getAction_pointer() {
                return action_pointer;
            }

            public String getButton_label() {
                return button_label;
            }

            public String getFigure_label() {
                return figure_label;
            }

            public String getSlogan() {
                return slogan;
            }
        }

        public static class ResourcesData {
            public int type;
            public int limitation;
            public String type_name;
            public int points;
            public String serial_no;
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

            public String getSerial_no() {
                return serial_no;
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
