package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerBannerArticlePackage {
    public String code;
    public List<ServerBannerArticles> chapters;

    public String getCode() {
        return code;
    }

    public List<ServerBannerArticles> getChapters() {
        return chapters;
    }
}
