package com.cyvoria.eReader.server.data;

import java.util.Map;

public class ServerAudioPkgCategory {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public Map<String, Map<String, ServerPkgCategoryObj>> pkg;
    }

    public static class ServerPkgCategoryObj {
        public String id;
        public String name;
    }
}
