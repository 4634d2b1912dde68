package com.cyvoria.eReader.server.data;

public class ServerSelectionLastest {
    public int count;

    public int getCount() {
        return count;
    }
}
