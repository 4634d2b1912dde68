package com.cyvoria.eReader.server.data;

public class ServerChapterMask {
    public String chapter_order;
    public String available_time_t;

    public String getChapter_order() {
        return chapter_order;
    }

    public String getAvailable_time_t() {
        return available_time_t;
    }
}
