/*
 * Fetches one blog category with an HTTP GET and stores the result. The category id fills the feed
 * URL template. On response, the JSON body is gunzipped if the Content-Encoding header says gzip,
 * then parsed with Gson into a ServerBlogCategoryData. Only a non-null reply with code 200 and a
 * non-empty data list counts as success: it is handed to SyncDataLogic with the user and category
 * ids, passed to onSuccess, and recorded in a flag that executeHttp returns once execute
 * completes. Any other reply, and any exception while decoding, goes to onFail as an EXCEPTION
 * error with the HTTP status code.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BlogCategoryDataRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBlogCategoryData;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetBlogCategoryDataRequestV5 extends FeedRequest {

    /**
     * The user id never reaches the URL; it is only passed to SyncDataLogic and used when cloning.
     */
    private String userId = "";
    private String categoryId = "";
    /**
     * Set true only at the end of a successful onRequestFinished, so it stays false after a
     * rejected or failed response.
     */
    private boolean isRequestSuccess;

    public GetBlogCategoryDataRequestV5(long id, BlogCategoryDataRequestParam param) {
        super(id, FeedApiURL.GetBlogCategoryDataV5(), FeedAccept.FEED_ACCEPT_V1);
        userId = param.getUserId();
        categoryId = param.getCategoryId();
        this.setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {

        StringBuilder stringBuilder = new StringBuilder();
        Formatter f = new Formatter(stringBuilder);

        // The URL template gets a single argument, the category id.
        f.format(mURL, categoryId);
        f.close();

        return stringBuilder.toString();
    }

    public boolean executeHttp() throws Exception {

        super.execute();
        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream is) {

        try {

            String contentEncoding = urlConnection.getHeaderField("Content-Encoding");

            // A missing header or any value other than gzip reads the stream unchanged.
            InputStream in = "gzip".equals(contentEncoding) ? new GZIPInputStream(is) : is;

            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(in);
            ServerBlogCategoryData serverBlogCategoryData;
            try {
                serverBlogCategoryData = gson.fromJson(reader, ServerBlogCategoryData.class);
            } finally {
                reader.close();
            }

            // For example, code 200 with an empty data list is handled exactly like a null reply:
            // the exception below sends it to onFail.
            if (serverBlogCategoryData != null && serverBlogCategoryData.getCode() == 200 && serverBlogCategoryData.getData() != null && serverBlogCategoryData.getData().size() > 0) {

                SyncDataLogic.getInstance().parseBlogCategoryData(userId, categoryId, serverBlogCategoryData);

                onSuccess(serverBlogCategoryData);
                isRequestSuccess = true;

            } else {
                throw new Exception("Error <--------------------------------------> = null");
            }

        } catch (Exception e) {

            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetBlogCategoryDataRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {
        // The parameter is rebuilt from the stored ids, so the clone sends the same request under
        // the same id with its success flag reset to false.
        BlogCategoryDataRequestParam parameter = new BlogCategoryDataRequestParam(userId, categoryId);
        return new GetBlogCategoryDataRequestV5(getId(), parameter);
    }
}
