package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerUserDownloadRecords {
    public List<ServerUserDownloadRecord> books;

    public List<ServerUserDownloadRecord> getBooks() {
        return books;
    }
}
