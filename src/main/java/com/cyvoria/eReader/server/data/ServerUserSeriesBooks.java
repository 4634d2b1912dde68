package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerUserSeriesBooks {
    public String resultCode;
    public List<ServerUserSeriesBook> books;

    public String getResultCode() {
        return resultCode;
    }

    public List<ServerUserSeriesBook> getBooks() {
        return books;
    }
}
