package com.cyvoria.eReader.manager.communication;

/**
 * Base of the URL builders of the Feed and PIS APIs. It holds the test-server switch, and the one
 * setting that points every API host at another server: the system property HOST_PROPERTY, for
 * example "http://127.0.0.1:8080/". While it is unset, the hosts named in the subclasses are used.
 */
public class ApiURL {

    public static final String HOST_PROPERTY = "ereader.api.host";

    private static boolean isTest = false;

    public static boolean isTest() {
        return isTest;
    }

    public static void setTest(boolean test) {
        isTest = test;
    }

    /**
     * Returns url with its scheme and host replaced by the HOST_PROPERTY server when that is set,
     * so "https://pis.bookstore.example/pis/reading" becomes "http://127.0.0.1:8080/pis/reading".
     */
    protected static String host(String url) {
        String server = System.getProperty(HOST_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
    }
}
