/*
 * Builds the network clients used for downloads: an OkHttp client with 60-second connect and read
 * timeouts, and a plain HttpURLConnection opened from a URL.
 */
package com.cyvoria.eReader.util.net;

import com.squareup.okhttp.OkHttpClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * HttpClient/OkHttp utils.
 */
public class HttpClientHelper {
    public static final int MAX_TOTAL_CONNECTIONS = 800;
    public static final int MAX_ROUTE_CONNECTIONS = 400;

    protected static final int CONNECTION_TIMEOUT = 60 * 1000;
    protected static final int READ_TIMEOUT = 60 * 1000;

    private HttpClientHelper() {
    }

    public static OkHttpClient getOkHttpClient() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);

        return client;
    }

    public static HttpURLConnection getDefaultHttpsClient(URL origUrl) throws Exception {
        // The cast holds for http and https URLs; openConnection does not connect yet, so timeouts
        // and method can still be set.
        return (HttpURLConnection) origUrl.openConnection();
    }
}
