package com.cyvoria.eReader.manager.communication;

/**
 * Return codes of the PIS API's JSON answers (returnCode): 0 is OK; any other value the app
 * treats as a failure.
 */
public enum PisResultCode {
    OK(0),
    FAIL(-1);

    private final int code;

    PisResultCode(int code) {
        this.code = code;
    }

    public static PisResultCode fromInt(int code) {
        for (PisResultCode c : values()) {
            if (c.code == code) {
                return c;
            }
        }
        return FAIL;
    }
}
