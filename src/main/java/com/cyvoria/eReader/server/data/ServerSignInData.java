package com.cyvoria.eReader.server.data;

import java.util.List;

public class ServerSignInData {
    public int code;
    public String mission_id;
    public List<SignIn> data;

    public int getCode() {
        return code;
    }

    public String getMission_id() {
        return mission_id;
    }

    public List<SignIn> getData() {
        return data;
    }

    public static class SignIn {
        public String created_at;

        public String getCreated_at() {
            return created_at;
        }
    }
}
