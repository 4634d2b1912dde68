package com.cyvoria.eReader.server.data;

public class ServerHomeBanner {
    public String id;
    public String title;
    public String image;
    public String url;
    public String device;
}
