package com.cyvoria.eReader.server.data;

public class SheBaseApiReturnGsonClass {
    public String resultCode;
    public String errorMessage;
}
