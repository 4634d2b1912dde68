package com.cyvoria.eReader.server.data;

public class ServerPushItem {
    public String id;
    public String title;
    public String content;
    public String data;
    public String pkg_id;
    public String push_time;
    public String push_type;
    public String rent_status;
    public String type;
}
