package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerBuyRecommends {
    public String resultCode;
    public List<ServerBuyRecommend> data;

    public String getResultCode() {
        return resultCode;
    }

    public List<ServerBuyRecommend> getData() {
        return data;
    }
}
