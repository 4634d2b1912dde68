package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerRecommendArticles {
    public String resultCode;
    public List<ServerChapter> chapters;

    public String getResultCode() {
        return resultCode;
    }

    public List<ServerChapter> getChapters() {
        return chapters;
    }
}
