package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerPushItems {
    public String resultCode;
    public List<ServerPushItem> pushMessage;

    public String getResultCode() {
        return resultCode;
    }

    public List<ServerPushItem> getPushMessage() {
        return pushMessage;
    }
}
