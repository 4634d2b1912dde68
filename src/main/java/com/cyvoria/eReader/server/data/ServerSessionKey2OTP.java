package com.cyvoria.eReader.server.data;

public class ServerSessionKey2OTP {
    public String resultCode;
    public String OTP;

    public String getResultCode() {
        return resultCode;
    }

    public String getOTP() {
        return OTP;
    }
}
