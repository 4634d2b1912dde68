package com.cyvoria.eReader.server.data;

public class ServerArData {
    public String resultCode;
    public String data;

    public String getResultCode() {
        return resultCode;
    }

    public String getData() {
        return data;
    }
}
