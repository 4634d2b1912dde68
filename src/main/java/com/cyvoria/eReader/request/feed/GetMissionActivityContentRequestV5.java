/*
 * Fetches the content of one mission activity, identified by mission id. Authentication comes from
 * the CSRF and auth token headers plus the mission cookies stored for the user. On code 200 the
 * content is stored through SyncDataLogic, the sign-in count is taken from the conditions, and
 * onSuccess runs. On code 401 an auth-abnormal event is posted before failing, and any other
 * result fails. The param values are kept so that clone can rebuild the request and callers can
 * read them back through the getters after completion.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionActivityContentRequestParam;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionActivitityContent;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionActivityContentRequestV5 extends FeedRequest {
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String userId = "";
    private MissionFragment.MissionActivityType activityType;
    private String missionId = "";
    private String imagePointer = "";
    /**
     * awards_points, imagePointer and activityType are not sent with the request. They are held
     * for clone and the getters.
     */
    private String awards_points = "";

    public GetMissionActivityContentRequestV5(long requestId, MissionActivityContentRequestParam param) {
        super(requestId, FeedApiURL.GetMissionActivityContentV5(), FeedAccept.FEED_ACCEPT_V1);
        this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        this.userId = param.getUserId();
        this.missionId = param.getMissionId();
        this.activityType = param.getActivityType();
        this.imagePointer = param.getImagePointer();
        this.awards_points = param.getAwards_points();

        addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);

        setRequestMethod(HttpRequest.RequestType.GET);
        // The cookies are looked up once, at construction, for this userId.
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(this.userId));

    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        // The mission id is formatted into the template. mURL itself is left unchanged, so
        // repeated calls give the same URL.
        StringBuilder tmp = new StringBuilder();
        Formatter formatter = new Formatter(tmp);
        formatter.format(mURL, this.missionId);
        formatter.close();
        return tmp.toString();
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        try {
            // Unwrap gzip-encoded response
            InputStream inputStream;
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                inputStream = new GZIPInputStream(in);
            } else {
                inputStream = in;
            }

            try {
                Gson gson = new Gson();
                InputStreamReader reader = new InputStreamReader(inputStream);
                ServerMissionActivitityContent serverData = gson.fromJson(reader, ServerMissionActivitityContent.class);
                //Parse Json Data
                if (serverData != null && serverData.getCode() == 200) {
                    // The content is stored before the conditions are scanned. If the scan throws,
                    // the data stays stored even though onFail is reported.
                    SyncDataLogic.getInstance().parseMissionActivityContent(this.userId, this.missionId, serverData);

                    //Record the sign-in times of the sign-in condition
                    List<ServerMissionActivitityContent.ContentData.Conditions> conditions = serverData.getData().getConditions();
                    // A null getData() or a null conditions list throws NullPointerException,
                    // which the catch below turns into onFail.
                    int size = conditions.size();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            ServerMissionActivitityContent.ContentData.Conditions condition = conditions.get(i);
                            // If several conditions have type 2, the last one wins. If none does,
                            // sign_in_type keeps its previous value, which starts as "".
                            if (condition.getType() == 2) {//签到
                                sign_in_type = condition.getSign_in_times();
                            }
                        }
                    }

                    onSuccess(serverData);
                } else {
                    // The auth event is posted before throwing, so listeners learn of the token
                    // problem as well as receiving onFail.
                    if (serverData != null && serverData.getCode() == 401) {
                        BusProvider.getInstance().post(new RequestEventAuthMissionAbnormal());
                        throw new Exception("Error <--------------------------------------> Token abnormal");
                    } else {
                        // This covers a null response and every code other than 200 or 401.
                        throw new Exception("Error <--------------------------------------> = null");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
            }

        } catch (Exception e) {
            e.printStackTrace();

            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));

        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);

        LogUtil.d("###", "GetMissionActivityContentRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());

    }

    @Override
    public Request clone() {
        MissionActivityContentRequestParam param = new MissionActivityContentRequestParam(
                this.X_CSRF_TOKEN, this.X_AUTH_TOKEN, this.userId, this.activityType, this.missionId, this.imagePointer, this.awards_points);
        // All seven param values are passed back. sign_in_type is not carried over, so the clone
        // starts with it empty.
        return new GetMissionActivityContentRequestV5(getId(), param);
    }

    //public accessors
    public MissionFragment.MissionActivityType getActivityType() {
        return this.activityType;
    }

    public String getMissionId() {
        return missionId;
    }

    public String getImagePointer() {
        return imagePointer;
    }

    public String getAwards_points() {
        return awards_points;
    }

    /**
     * The value is set only by a successful response containing a type 2 condition, so read it
     * after the request finishes.
     */
    public String getSign_in_type() {
        return sign_in_type;
    }

    /**
     * Starts empty and is written only in onRequestFinished.
     */
    private String sign_in_type = "";

}
