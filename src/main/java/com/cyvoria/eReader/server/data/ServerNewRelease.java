package com.cyvoria.eReader.server.data;

public class ServerNewRelease {
    public ServerHomeData.HomeData data;
}
