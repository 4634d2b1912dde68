package com.cyvoria.eReader.server.data;

import java.util.Map;

public class ServerPkgCategory {
    public String resultCode;
    public Map<String, Map<String, ServerPkgCategoryObj>> pkg;
    public Map<String, ServerPkgCategoryObj> userBook;

    public String getResultCode() {
        return resultCode;
    }

    public Map<String, Map<String, ServerPkgCategoryObj>> getPkg() {
        return pkg;
    }

    public Map<String, ServerPkgCategoryObj> getUserBook() {
        return userBook;
    }

    public static class ServerPkgCategoryObj {
        public String id;
        public String name;
    }
}
