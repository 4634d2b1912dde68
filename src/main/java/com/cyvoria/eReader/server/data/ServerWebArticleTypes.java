package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerWebArticleTypes {
    public String resultCode;
    public List<ServerArticleType> articlesTypeList;

    public String getResultCode() {
        return resultCode;
    }

    public List<ServerArticleType> getArticlesTypeList() {
        return articlesTypeList;
    }
}
