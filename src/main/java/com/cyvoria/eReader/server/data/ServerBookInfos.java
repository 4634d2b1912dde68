package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerBookInfos {
    public String resultCode;
    public List<ServerBookInfo> books;

    public String getResultCode() {
        return resultCode;
    }

    public List<ServerBookInfo> getBooks() {
        return books;
    }
}
