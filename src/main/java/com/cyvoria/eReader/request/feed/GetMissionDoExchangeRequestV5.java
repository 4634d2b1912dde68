/*
 * Posts an exchange of mission points for one user, with the point id of the DoExchangeData
 * filling the URL and with the usual token headers and mission cookies. On a body code of 200 it
 * reports the original DoExchangeData, not the response, through onSuccess. Codes 201 through 207
 * are recorded in ErrorCode and ErrorMsg and passed to onFail with the body's code, and anything
 * else fails with the HTTP status. getDoExchangeData and clone pass the exchange data through
 * DoExchangeData.clone.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.adapter.MissionExchangeAdapter;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionDoExchangeRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionDoExchanges;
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

public class GetMissionDoExchangeRequestV5 extends FeedRequest {
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String userId = "";
    private MissionExchangeAdapter.DoExchangeData doExchangeData;

    /**
     * This stays -1 unless the server answered with a code from 201 to 207, so -1 after a failure
     * means the failure was not one of those reported codes.
     */
    private int ErrorCode = -1;
    private String ErrorMsg = "";

    public GetMissionDoExchangeRequestV5(long requestId,
                                         MissionDoExchangeRequestParam param) {
        super(requestId, FeedApiURL.GetMissionDoExchangeV5(), FeedRequest.FeedAccept.FEED_ACCEPT_V1);

        this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        this.userId = param.getUserId();
        this.doExchangeData = param.getDoExchangeData();


        this.addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
        this.addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);
        this.setRequestMethod(HttpRequest.RequestType.POST);
        this.setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(this.userId));


    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        //Replace the parameter in the URL
        StringBuilder sBuilder = new StringBuilder();
        Formatter formatter = new Formatter(sBuilder);
        // pointId is read here, so a null doExchangeData throws from getUrl rather than from the
        // constructor.
        formatter.format(this.mURL, this.doExchangeData.pointId);
        formatter.close();
        return sBuilder.toString();
    }

    public MissionExchangeAdapter.DoExchangeData getDoExchangeData() {
        return this.doExchangeData.clone();
    }

    @Override
    protected void onRequestFinished(InputStream is) {
        try {
            if ("gzip".equals(this.urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }
            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(is);
            ServerMissionDoExchanges data = gson.fromJson(reader, ServerMissionDoExchanges.class);

            if (data != null && data.getCode() == 200) {
                // onSuccess carries this request's own exchange data, so the caller can see which
                // exchange succeeded without reading the response body.
                onSuccess(this.doExchangeData);
            } else if(data != null && data.getCode() >= 201 && data.getCode() <= 207){
                this.ErrorCode = data.getCode();
                this.ErrorMsg = data.getMsg();
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
                        data.getCode(),
                        data.getMsg()));

            }else {
                // This is reached for null data or any code outside 200 to 207, and ErrorCode and
                // ErrorMsg keep their defaults.
                throw new Exception("Error <--------------------------------------> = null");
            }



        } catch (Exception e) {
            e.printStackTrace();
            this.onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
                    this.mStatusCode,
                    e.getMessage()));
        }
    }

    @Override
    protected void onRequestFail(RequestError result) throws Exception {
        super.onRequestFail(result);
        LogUtil.d("###", "GetMissionDoExchangeRequestV5 onRequestFail:" + result.getErrorCode() + " msg:" + result.getErrorMsg());
    }

    @Override
    public Request clone() {
        MissionDoExchangeRequestParam param = new MissionDoExchangeRequestParam(this.X_CSRF_TOKEN, this.X_AUTH_TOKEN, this.userId, this.doExchangeData.clone());
        return new GetMissionDoExchangeRequestV5(this.getId(), param);
    }

    public int getErrorCode() {
        return ErrorCode;
    }

    public String getErrorMsg() {
        return ErrorMsg;
    }


}
