package com.cyvoria.eReader.server.data;

public class ServerBookImportBookInfo {
    public String id;
}
