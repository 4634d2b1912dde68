package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerBlogCategories {
    public int code;
    public List<Category> data;

    public int getCode() {
        return code;
    }

    public List<Category> getData() {
        return data;
    }

    public static class Category {
        public String id;
        public String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
