package com.cyvoria.eReader.server.data;

public class ServerSelectionLastest {
    public String resultCode;
    public int count;

    public String getResultCode() {
        return resultCode;
    }

    public int getCount() {
        return count;
    }
}
