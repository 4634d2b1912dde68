package com.cyvoria.eReader.server.data;

public class ServerPushClickLog {
    public int resultCode;

    public int getResultCode() {
        return resultCode;
    }
}
