package com.cyvoria.eReader.server.data;

public class ServerReadUsual {
    public ServerHomeData.HomeData data;
}
