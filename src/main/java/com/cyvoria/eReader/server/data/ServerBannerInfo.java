package com.cyvoria.eReader.server.data;

public class ServerBannerInfo {
    public String id;
    public String title;
    public String pic;
    public String url;
    public String type;
    public String device;
    public String platform;
    public String priority;
    public String start_time;
    public String end_time;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPic() {
        return pic;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getDevice() {
        return device;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPriority() {
        return priority;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }
}
