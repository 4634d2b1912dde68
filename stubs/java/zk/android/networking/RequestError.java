/*
 * Stand-in for RequestError of the private zk.android networking library, which no registry
 * serves. Written from its callers: the HTTP status of a failed request, an error code (the app
 * uses "-1" for an expired session key), a message, the caller's view id and an extra object.
 */
package zk.android.networking;

public class RequestError {

    public enum ErrorType {
        EXCEPTION
    }

    private final ErrorType mType;
    private final int mResponseCode;
    private String mErrorCode;
    private String mErrorMsg;
    private String mRandomViewID;
    private Object mExtendObject;

    public RequestError(ErrorType type, int responseCode) {
        this(type, responseCode, null, null);
    }

    public RequestError(ErrorType type, int responseCode, String errorMsg) {
        this(type, responseCode, null, errorMsg);
    }

    public RequestError(ErrorType type, int responseCode, String errorCode, String errorMsg) {
        mType = type;
        mResponseCode = responseCode;
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(String errorCode) {
        mErrorCode = errorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        mErrorMsg = errorMsg;
    }

    public String getRandomViewID() {
        return mRandomViewID;
    }

    public void setRandomViewID(String randomViewID) {
        mRandomViewID = randomViewID;
    }

    public Object getExtendObject() {
        return mExtendObject;
    }

    public void setExtendObject(Object extendObject) {
        mExtendObject = extendObject;
    }

    @Override
    public String toString() {
        return mType + " " + mResponseCode + " " + mErrorCode + " " + mErrorMsg;
    }
}
