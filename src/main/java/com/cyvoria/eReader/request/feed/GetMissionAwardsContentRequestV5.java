/*
 * Requests the award content of one mission for a user, sending the stored CSRF and auth tokens as
 * headers along with the user's mission cookies from SyncDataLogic. The mission id fills the URL
 * template. The code in the Gson-parsed reply picks the outcome: 200 stores the data through
 * parseMissionAwardsContent and reports success, 401 posts RequestEventAuthMissionAbnormal on the
 * bus and fails, and anything else fails. Image type, image pointer, points and awards type are
 * not sent; they are kept so clone and the getters can hand them back to whoever handles the
 * result.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionAwardsRequestParam;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionAwardsContent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionAwardsContentRequestV5 extends FeedRequest {
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String userId = "";
    private String missionId = "";
    private String imageType = "";
    private String imagePointer = "";
    private String awards_points = "";
    private MissionFragment.MissionAwardsType awardsType;

    public GetMissionAwardsContentRequestV5(long requestId,
                                            MissionAwardsRequestParam param) {
        super(requestId, FeedApiURL.GetMissionAwardsContentV5(), FeedRequest.FeedAccept.FEED_ACCEPT_V1);

        this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        this.userId = param.getUserId();
        this.missionId = param.getMissionId();
        this.imageType = param.getImageType();
        this.imagePointer = param.getImagePointer();
        this.awards_points = param.getAwards_points();
        this.awardsType = param.getAwardsType();

        this.addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
        this.addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);
        this.setRequestMethod(HttpRequest.RequestType.GET);
        // Cookies are read from SyncDataLogic at construction, so clone picks up whatever is
        // stored for the user when it is called, while the token headers are copied from this
        // request's fields.
        this.setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(this.userId));


    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        //Replace the parameter in the URL
        StringBuilder sBuilder = new StringBuilder();
        Formatter formatter = new Formatter(sBuilder);
        // mURL is left as the template and only the returned string is filled, so repeated calls
        // give the same URL.
        formatter.format(this.mURL, this.missionId);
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
            ServerMissionAwardsContent data = gson.fromJson(reader, ServerMissionAwardsContent.class);

            // The code checked is the one in the JSON body, not the HTTP status. For example, an
            // HTTP 200 reply whose body says 401 takes the token-abnormal branch.
            if (data != null && data.getCode() == 200) {
                SyncDataLogic.getInstance().parseMissionAwardsContent(this.userId, data.getData());
                onSuccess(data);
            } else if (data != null && data.getCode() == 401) {
                //  Broadcast abnormal results in the case of an error to notify the user session
                BusProvider.getInstance().post(new RequestEventAuthMissionAbnormal());
                // Throwing after posting the event sends the 401 case through the catch below, so
                // listeners get both the bus event and onFail with mStatusCode.
                throw new Exception("Error <--------------------------------------> Token abnormal");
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
        Log.d("DeBug", "GetMissionAwardsRequestV5 onRequestFail:" + result.getResponseCode() + " msg:" + result.getErrorMsg());
    }

    @Override
    public Request clone() {
        // Every carried field is passed back, in the order that the eight-argument constructor of
        // MissionAwardsRequestParam takes them.
        MissionAwardsRequestParam param = new MissionAwardsRequestParam(this.X_CSRF_TOKEN, this.X_AUTH_TOKEN, this.userId, this.awardsType, this.missionId, this.imageType, this.imagePointer, this.awards_points);
        return new GetMissionAwardsContentRequestV5(this.getId(), param);
    }

    public MissionFragment.MissionAwardsType getAwardsType() {
        return awardsType;
    }

    public String getMissionId() {
        return missionId;
    }

    public String getImageType() {
        return imageType;
    }

    public String getImagePointer() {
        return imagePointer;

    }

    public String getAwards_points() {
        return awards_points;
    }
}
