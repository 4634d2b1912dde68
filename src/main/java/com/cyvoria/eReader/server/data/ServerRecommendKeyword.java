package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerRecommendKeyword {
    public String resultCode;
    public List<String> books;

    public String getResultCode() {
        return resultCode;
    }

    public List<String> getBooks() {
        return books;
    }
}
