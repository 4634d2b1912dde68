package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerArticleInteractionList {
    public List<ServerArticleInteractionCount> list;

    public List<ServerArticleInteractionCount> getList() {
        return list;
    }

    public static class ServerArticleInteractionCount {
        public int likeCount;
        public int readCount;
        public int laterCount;
    }
}
