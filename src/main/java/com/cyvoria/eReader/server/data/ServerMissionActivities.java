package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerMissionActivities {
    public int code;
    public Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        public List<ActivityData> main;
        public List<ActivityData> calculating;

        public List<ActivityData> getMain() {
            return main;
        }

        public List<ActivityData> getCalculating() {
            return calculating;
        }
    }

    public static class ActivityData {
        public int mission_id;
        public long priority;
        public int type;
        public String name;
        public String title;
        public String start_time;
        public String end_time;
        public String image_type;
        public String image_pointer;
        public List<AwardData> awards;

        public int getMission_id() {
            return mission_id;
        }

        public long getPriority() {
            return priority;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getStart_time() {
            return start_time;
        }

        public String getEnd_time() {
            return end_time;
        }

        public String getImage_type() {
            return image_type;
        }

        public String getImage_pointer() {
            return image_pointer;
        }

        public List<AwardData> getAwards() {
            return awards;
        }

        public static class AwardData {
            public int type;
            public int limitation;
            public String type_name;
            public String points;

            public int getType() {
                return type;
            }

            public int getLimitation() {
                return limitation;
            }

            public String getType_name() {
                return type_name;
            }

            public String getPoints() {
                return points;
            }
        }
    }
}
