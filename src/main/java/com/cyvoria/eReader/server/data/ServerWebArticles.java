package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerWebArticles {
    public String resultCode;
    public List<ServerArticle> articles;

    public String getResultCode() {
        return resultCode;
    }

    public List<ServerArticle> getArticles() {
        return articles;
    }
}
