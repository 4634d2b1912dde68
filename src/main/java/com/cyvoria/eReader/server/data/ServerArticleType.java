package com.cyvoria.eReader.server.data;

public class ServerArticleType {
    public String id;
    public String name;
    public String priority;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPriority() {
        return priority;
    }
}
