package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerMissionActivitityContent {
    public int code;
    public ContentData data;

    public int getCode() {
        return code;
    }

    public ContentData getData() {
        return data;
    }

    public static class ContentData {
        public int mission_id;
        public int type;
        public String name;
        public String title;
        public String type_name;
        public String start_time;
        public String end_time;
        public String image_type;
        public String image_pointer;
        public String book_list_flag;
        public Content content;
        public List<Conditions> conditions;

        public int getMission_id() {
            return mission_id;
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

        public String getType_name() {
            return type_name;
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

        public String getBook_list_flag() {
            return book_list_flag;
        }

        public Content getContent() {
            return content;
        }

        public List<Conditions> getConditions() {
            return conditions;
        }

        public static class Content {
            public String description;
            public String activity_url;
            public String button_label;
            public String button_action;
            public String reply_status;

            public String getDescription() {
                return description;
            }

            public String getActivity_url() {
                return activity_url;
            }

            public String getButton_label() {
                return button_label;
            }

            public String getButton_action() {
                return button_action;
            }

            public String getReply_status() {
                return reply_status;
            }
        }

        public static class Conditions {
            public int type;
            public String name;
            public String rent_status;
            public String sign_in_times;
            public String cost;
            public String book_type;
            public String reading_time;
            public String pkg_id;
            public List<BookList> book_list;

            public int getType() {
                return type;
            }

            public String getName() {
                return name;
            }

            public String getRent_status() {
                return rent_status;
            }

            public String getSign_in_times() {
                return sign_in_times;
            }

            public String getCost() {
                return cost;
            }

            public String getBook_type() {
                return book_type;
            }

            public String getReading_time() {
                return reading_time;
            }

            public String getPkg_id() {
                return pkg_id;
            }

            public List<BookList> getBook_list() {
                return book_list;
            }
        }

        public static class BookList {
            public String productId;
            public String productName;
            public String coverImage;
            public String big_image;

            public String getProductId() {
                return productId;
            }

            public String getProductName() {
                return productName;
            }

            public String getCoverImage() {
                return coverImage;
            }

            public String getBig_image() {
                return big_image;
            }
        }
    }
}
