package com.cyvoria.eReader.server.data;

public class ServerSignInData {
    public int code;
    public String data;

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
