package com.cyvoria.eReader.server.data;

import com.google.gson.annotations.SerializedName;

public class ServerBookList {
    public String resultCode;
    public String startIndex;
    @SerializedName("default")
    public ServerDefault defaultData;
    public ServerPkg pkg;

    public String getResultCode() {
        return resultCode;
    }

    public String getStartIndex() {
        return startIndex;
    }

    public ServerDefault getDefault() {
        return defaultData;
    }

    public ServerPkg getPkg() {
        return pkg;
    }
}
