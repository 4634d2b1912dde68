package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerAudioInfo {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public List<AudioInfo> audios;

        public List<AudioInfo> getAudios() {
            return audios;
        }
    }

    public static class AudioInfo {
        public String product_id;
        public List<AudioTrack> audio_tracks;

        public String getProduct_id() {
            return product_id;
        }

        public List<AudioTrack> getAudio_tracks() {
            return audio_tracks;
        }
    }

    public static class AudioTrack {
        public int id;
        public String priority;
        public String name;
        public String content;
        public String file_length;
        public String url;

        public int getId() {
            return id;
        }

        public String getPriority() {
            return priority;
        }

        public String getName() {
            return name;
        }

        public String getContent() {
            return content;
        }

        public String getFile_length() {
            return file_length;
        }

        public String getUrl() {
            return url;
        }
    }
}
