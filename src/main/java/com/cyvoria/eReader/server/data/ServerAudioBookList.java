package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerAudioBookList {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public List<Audio> audios;

        public List<Audio> getAudios() {
            return audios;
        }
    }
}
