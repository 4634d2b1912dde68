/*
 * Fetches one of three exchange-record lists for a user, choosing the list by EXCHANGE_RECORD_TYPE
 * when the URL is built. Headers and cookies are set as in the other mission requests. The parsed
 * ServerMissionExchangeRecord goes to SyncDataLogic.parseMissionExchangeRecord along with the same
 * type that chose the URL, and is then reported through onSuccess. getType lets the result handler
 * tell the three lists apart.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionExchangeRecord;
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

public class GetMissionExchangeRecordRequestV5 extends FeedRequest {
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String userId = "";

    private MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE type ;

    public GetMissionExchangeRecordRequestV5(long requestId,
                                             MissionExchangeRecordRequestParam param) {
        super(requestId, FeedApiURL.GetMissionExchangeRecordV5(), FeedRequest.FeedAccept.FEED_ACCEPT_V1);

        this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        this.userId = param.getUserId();
        this.type = param.getType();

        this.addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
        this.addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);
        this.setRequestMethod(HttpRequest.RequestType.GET);
        this.setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(this.userId));


    }
    public MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE getType() {
        return type;
    }


    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        //Replace the parameter in the URL
        StringBuilder sBuilder = new StringBuilder();
        Formatter formatter = new Formatter(sBuilder);
        // Each type maps to one path word: POINTS to "points", EXCHANGES to "experience" and
        // COUPONS to "coupon". A null type makes the switch throw NullPointerException; any other
        // value formats nothing, and an empty string is returned.
        switch (this.type){
            case POINTS:
                formatter.format(this.mURL, "points");
                break;
            case EXCHANGES:
                formatter.format(this.mURL, "experience");
                break;
            case COUPONS:
                formatter.format(this.mURL, "coupon");
                break;
        }

        // Only the returned string is filled, and mURL keeps its template.
        formatter.close();
        return sBuilder.toString();
    }

    @Override
    protected void onRequestFinished(InputStream is) {
        try {
            if ("gzip".equals(this.urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }
            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(is);
            ServerMissionExchangeRecord data = gson.fromJson(reader, ServerMissionExchangeRecord.class);

            // Any positive body code counts as success here, not only 200. For example, a body
            // code of 401 is parsed and reported through onSuccess, while null data or a code of
            // zero or below fails with the HTTP status.
            if (data != null && data.getCode() > 0) {
                SyncDataLogic.getInstance().parseMissionExchangeRecord(this.userId, data, this.type);
                onSuccess(data);
            } else {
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
        LogUtil.d("###", "GetMissionExchangeRecordRequestV5 onRequestFail:" + result.getErrorCode() + " msg:" + result.getErrorMsg());
    }

    @Override
    public Request clone() {
        // The type is passed on so that the copy requests the same list.
        MissionExchangeRecordRequestParam param = new MissionExchangeRecordRequestParam(this.X_CSRF_TOKEN, this.X_AUTH_TOKEN, this.userId, this.type);
        return new GetMissionExchangeRecordRequestV5(this.getId(), param);
    }


}
