package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerRecommendArticleTypes {
    public String resultCode;
    public List<ServerRecommendArticleType> articlesTypeList;

    public String getResultCode() {
        return resultCode;
    }

    public List<ServerRecommendArticleType> getArticlesTypeList() {
        return articlesTypeList;
    }
}
