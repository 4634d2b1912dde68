package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerUserDownloadRecords {
    public String resultCode;
    public List<ServerUserDownloadRecord> books;

    public String getResultCode() {
        return resultCode;
    }

    public List<ServerUserDownloadRecord> getBooks() {
        return books;
    }
}
