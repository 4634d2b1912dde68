/*
 * Stand-in for HttpRequest of the private zk.android networking library, which no registry
 * serves. Written from its callers: execute() sends the request through the HttpURLConnection
 * that getHttpsURLConnection opens (method, headers, cookies, form or multipart entities), keeps
 * the status in mStatusCode and the body in mInputStream, and hands a 2xx body to
 * onRequestFinished and any other outcome to onRequestFail.
 */
package zk.android.networking.request;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public abstract class HttpRequest extends Request {

    public enum RequestType {
        GET, POST, PUT, DELETE
    }

    protected String mURL;
    protected RequestType mType = RequestType.GET;
    protected volatile HttpURLConnection urlConnection;
    protected int mStatusCode;
    /** The response body: the 2xx body, or the error body of a failed response (may be null). */
    protected InputStream mInputStream;
    /** Cookies the last response set. */
    protected List<HttpCookie> responseCookies;

    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private final Map<String, String> mEntities = new LinkedHashMap<>();
    private final Map<String, String> mFileEntities = new LinkedHashMap<>();
    private int mConnectionTimeout;
    private int mReadTimeout;

    protected HttpRequest(long id, String url) {
        super(id);
        mURL = url;
    }

    protected String getUrl() throws UnsupportedEncodingException {
        return mURL;
    }

    protected void setRequestMethod(RequestType type) {
        mType = type;
    }

    protected void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    protected void setCookiesHeader(String cookies) {
        addHeader("Cookie", cookies);
    }

    /** A form field, sent in the body of a POST or PUT. */
    protected void addEntity(String name, String value) {
        mEntities.put(name, value);
    }

    /** A file sent as a multipart part of a POST or PUT. */
    protected void addFileEntity(String name, String path) {
        mFileEntities.put(name, path);
    }

    protected void setConnectionTimeout(int millis) {
        mConnectionTimeout = millis;
    }

    protected void setReadTimeout(int millis) {
        mReadTimeout = millis;
    }

    protected HttpURLConnection getHttpsURLConnection(String requestURL) throws Exception {
        return (HttpURLConnection) new URL(requestURL).openConnection();
    }

    /** Called with the body of a 2xx response; the default reports success without reading it. */
    protected void onRequestFinished(InputStream in) {
        onSuccess(null);
    }

    /** Called for any other status or a failed connection; the default reports the error. */
    protected void onRequestFail(RequestError error) throws Exception {
        onFail(error);
    }

    @Override
    protected void execute() throws Exception {
        isStop = false;
        mStatusCode = 0;
        mInputStream = null;
        responseCookies = null;
        HttpURLConnection conn = getHttpsURLConnection(getUrl());
        urlConnection = conn;
        try {
            RequestError error = null;
            try {
                conn.setConnectTimeout(mConnectionTimeout);
                conn.setReadTimeout(mReadTimeout);
                conn.setRequestMethod(mType.name());
                for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                    if (header.getValue() != null) conn.setRequestProperty(header.getKey(), header.getValue());
                }
                if ((mType == RequestType.POST || mType == RequestType.PUT)
                        && (!mEntities.isEmpty() || !mFileEntities.isEmpty())) {
                    writeBody(conn);
                }
                mStatusCode = conn.getResponseCode();
                responseCookies = new ArrayList<>();
                for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                    if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue; // header names are case-insensitive
                    for (String setCookie : header.getValue()) responseCookies.addAll(HttpCookie.parse(setCookie));
                }
                if (mStatusCode >= 200 && mStatusCode < 300) {
                    mInputStream = conn.getInputStream();
                } else {
                    mInputStream = conn.getErrorStream();
                    error = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, conn.getResponseMessage());
                }
            } catch (IOException e) {
                if (isStop) return;
                error = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.toString());
            }
            if (error == null) {
                onRequestFinished(mInputStream);
            } else {
                onRequestFail(error);
            }
        } finally {
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException ignored) {
                }
            }
            conn.disconnect();
        }
    }

    private void writeBody(HttpURLConnection conn) throws IOException {
        conn.setDoOutput(true);
        if (mFileEntities.isEmpty()) {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entity : mEntities.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(entity.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entity.getValue()), "UTF-8"));
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            return;
        }
        String boundary = "----zk" + Long.toHexString(System.nanoTime());
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream out = new DataOutputStream(conn.getOutputStream())) {
            for (Map.Entry<String, String> entity : mEntities.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entity.getKey()
                        + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + entity.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (Map.Entry<String, String> file : mFileEntities.entrySet()) {
                File f = new File(file.getValue());
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
    }

    /** Stops the request and drops its connection, so a running execute() ends at once. */
    @Override
    public void stopRequest() {
        super.stopRequest();
        HttpURLConnection conn = urlConnection;
        if (conn != null) conn.disconnect();
    }
}
