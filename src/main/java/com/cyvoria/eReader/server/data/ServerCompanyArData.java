package com.cyvoria.eReader.server.data;

public class ServerCompanyArData {
    public int resultCode;

    public int getResultCode() {
        return resultCode;
    }
}
