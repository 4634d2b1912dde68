package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerRecommendBooks {
    public String resultCode;
    public List<ServerRecommendBook> books;

    public String getResultCode() {
        return resultCode;
    }

    public List<ServerRecommendBook> getBooks() {
        return books;
    }
}
