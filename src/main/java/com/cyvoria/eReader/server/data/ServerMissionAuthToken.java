package com.cyvoria.eReader.server.data;

public class ServerMissionAuthToken {
    public String auth_token;
    public String _token;

    public String getAuth_token() {
        return auth_token;
    }

    public String get_token() {
        return _token;
    }
}
