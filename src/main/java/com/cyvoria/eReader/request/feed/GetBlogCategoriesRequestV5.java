package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BlogCategoriesRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBlogCategories;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * Fetches the blog categories and stores them for the user.
 */
public class GetBlogCategoriesRequestV5 extends FeedRequest {
    private BlogCategoriesRequestParam param;
    private boolean isRequestSuccess = false;

    public GetBlogCategoriesRequestV5(long requestId, BlogCategoriesRequestParam param) {
        super(requestId, FeedApiURL.GetBlogCategoriesV5(), FeedAccept.FEED_ACCEPT_V1);
        this.param = param;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        String resultCode = null;
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(in) : in;
            ServerBlogCategories data = new Gson().fromJson(new InputStreamReader(inputStream), ServerBlogCategories.class);
            resultCode = data == null ? null : String.valueOf(data.getCode());
            if (data != null && data.getCode() == 200) {
                SyncDataLogic.getInstance().parseBlogCategories(param.getUserId(), data);
                isRequestSuccess = true;
                onSuccess(data);
            } else {
                throw new Exception("Error resultCode = " + resultCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
        }
    }

    /**
     * Runs the request on the calling thread and tells whether the answer was stored.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }

    @Override
    public Request clone() {
        return new GetBlogCategoriesRequestV5(getId(), param);
    }
}
