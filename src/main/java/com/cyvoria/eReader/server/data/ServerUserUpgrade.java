package com.cyvoria.eReader.server.data;

public class ServerUserUpgrade {
    public String sheId;
}
