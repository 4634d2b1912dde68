package com.cyvoria.eReader.server.data;

public class ServerMissionDoExchanges {
    public int code;
    public String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
