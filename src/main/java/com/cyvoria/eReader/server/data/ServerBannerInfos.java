package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerBannerInfos {
    public String resultCode;
    public List<ServerBannerInfo> data;

    public String getResultCode() {
        return resultCode;
    }

    public List<ServerBannerInfo> getData() {
        return data;
    }
}
