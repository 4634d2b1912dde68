package com.cyvoria.eReader.server.data;

public class ServerPopular {
    public ServerHomeData.HomeData data;
}
