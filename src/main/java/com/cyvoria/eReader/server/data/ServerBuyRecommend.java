package com.cyvoria.eReader.server.data;

public class ServerBuyRecommend {
    public String id;
    public String active;
    public String book_id;
    public String book_name;
    public String book_author;
    public String book_cover_large;
    public String device;
    public String platform;
    public String pc_link;
    public String start_time;
    public String end_time;

    public String getId() {
        return id;
    }

    public String getActive() {
        return active;
    }

    public String getBook_id() {
        return book_id;
    }

    public String getBook_name() {
        return book_name;
    }

    public String getBook_author() {
        return book_author;
    }

    public String getBook_cover_large() {
        return book_cover_large;
    }

    public String getDevice() {
        return device;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPc_link() {
        return pc_link;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }
}
