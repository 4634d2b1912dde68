package com.cyvoria.eReader.server.data;

public class ServerAPPVersion {
    public String resultCode;
    public String version;
    public String bookListVersion;
    public String serverTime;
    public String articleLimit;

    public String getResultCode() {
        return resultCode;
    }

    public String getVersion() {
        return version;
    }

    public String getBookListVersion() {
        return bookListVersion;
    }

    public String getServerTime() {
        return serverTime;
    }

    public String getArticleLimit() {
        return articleLimit;
    }
}
