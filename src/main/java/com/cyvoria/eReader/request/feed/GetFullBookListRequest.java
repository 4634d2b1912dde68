/*
 * Runs a startup sync chain on the calling thread, executing each sub-request synchronously. The
 * chain is: push list, app version, the optional MR package list, package categories, the book
 * list, and then details for newly subscribed books. The constructor decides which sub-requests
 * exist, and all of them share this request's view ID. The package, category and book-list steps
 * run only while every earlier counted step has succeeded. At the end, one onSuccess or
 * onRequestFail is raised unless the request was stopped.
 */
package com.cyvoria.eReader.request.feed;

import android.database.Cursor;

import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyGetPkgFinishedEvent;
import com.cyvoria.eReader.util.events.BusProvider;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetFullBookListRequest extends FeedRequest {
    protected final String TAG = getClass().getSimpleName();

    private GetServerIPRequest mServerIPRequest;
    private GetAppVersionRequest mAppVersionRequest;
    private GetUserMRPackageListRequest mUserMRPackageListRequest;
    private SyncPkgCategoryRequest mSyncPkgCategoryRequest;
    private GetBookListRequest mBookListRequest;
    private GetRecommendKeywordRequest mRecommendKeywordRequest;

    private long id;
    private String userId;
    private String sessionKey,device;
    /**
     * Holds the constructor argument as given; the later assignment in the constructor changes
     * only the parameter, so clone passes the caller's original value.
     */
    private boolean isSyncBookList;
    private boolean isGetPackage;//mr
    private String vipCategory;

    public GetFullBookListRequest(long randomViewID, String sessionKey, String userId, String device,String vipCategory, boolean isSyncBookList,boolean isGetPackage)
    {
        super(randomViewID, null);
        this.id = randomViewID;
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.isSyncBookList = isSyncBookList;
        this.device = device;
        this.vipCategory = vipCategory;
        this.isGetPackage = isGetPackage;

        if(isGetPackage)
            mUserMRPackageListRequest = new GetUserMRPackageListRequest(id, sessionKey, userId);

        mSyncPkgCategoryRequest = new SyncPkgCategoryRequest(id, sessionKey, userId,device,"4");
        mServerIPRequest = new GetServerIPRequest(id);
        mAppVersionRequest = new GetAppVersionRequest(id, userId);

        // A stored value of "0" means the book list has never synced, so a sync is forced.
        String lastUpdateTimeStr= SyncDataLogic.getInstance().checkLastUpdateTime(userId);
        if (lastUpdateTimeStr.equalsIgnoreCase("0"))
        {
            isSyncBookList= true;
        }

        boolean isPushSync= false;
        //判斷是否需要同步書本清單
        if (PersonalLogic.getInstance().isExperience()){

            if(UserPreferencesManager.getInstance().getPrefIsUpdateBook40()&&isSyncBookList)
                isPushSync = true;

        }else{
            isPushSync = isSyncBookList;
        }

        if (isPushSync) {
            // execute later resets this request's last-update value to "0" before running it.
            mBookListRequest = new GetBookListRequest(id, sessionKey, userId, device, lastUpdateTimeStr);
        }
    }

    /**
     * Each step follows a 100 ms pause. requestError and lastRequest are overwritten by each step
     * that runs and are used only to build the failure message.
     */
    public void execute() throws Exception {
        DEBUG(TAG, "Request START = GetAllBookList");

        RequestError requestError = null;
        FeedRequest lastRequest = null;
        boolean isRequestSuccess = true;

        Thread.sleep(100);

        //取得推播清單
        GetPushListRequest getPushListRequest = new GetPushListRequest(id, sessionKey, userId,device,true);
        // Runs regardless of later steps, and its outcome does not affect isRequestSuccess.
        getPushListRequest.run();

        //取得APP資訊
        if (mAppVersionRequest != null) {
            Thread.sleep(100);
            isRequestSuccess = mAppVersionRequest.executeHttp();
            requestError = mAppVersionRequest.getRequestError();
            lastRequest = mAppVersionRequest;
        }


        // Each step runs only if the previous one succeeded. requestError and lastRequest then
        // describe the last step run, which is the failing one.
        if (isRequestSuccess && mUserMRPackageListRequest != null) {
            Thread.sleep(100);
            isRequestSuccess = mUserMRPackageListRequest.executeHttp();
            requestError = mUserMRPackageListRequest.getRequestError();
            lastRequest = mUserMRPackageListRequest;
        }

        if (isRequestSuccess && mSyncPkgCategoryRequest != null) {
            Thread.sleep(100);
            isRequestSuccess = mSyncPkgCategoryRequest.executeHttp();
            requestError = mSyncPkgCategoryRequest.getRequestError();
            lastRequest = mSyncPkgCategoryRequest;
        }

        // Posted after the package steps whether or not they succeeded.
        BusProvider.getInstance().post(new NotifyGetPkgFinishedEvent());

        if (isRequestSuccess && mBookListRequest != null) {
            Thread.sleep(100);
            mBookListRequest.resetLastUpdate("0");
            isRequestSuccess = mBookListRequest.executeHttp();
            requestError = mBookListRequest.getRequestError();
            lastRequest = mBookListRequest;
        }

        // Skipped for trial users. Otherwise it runs even if earlier steps failed, and its result
        // is ignored. Book IDs are joined with commas; for example, rows "A" and "B" give "A,B".
        // The cursor is closed on both the filled and the empty branch.
        if(!PersonalLogic.getInstance().isTrialUser()){
            //補新購買書籍的詳細資料
            Thread.sleep(100);
            Cursor cursor =  BookDBManager.getInst().getBookIdsFromNewSubscription(userId);
            if(cursor!= null && cursor.getCount()> 0){

                String bookIds = "";
                int colBookId = cursor.getColumnIndex("bookId");

                while(cursor.moveToNext()){
                    if(!"".equals(bookIds))
                        bookIds = bookIds + ",";
                    bookIds = bookIds + cursor.getString(colBookId);
                }

                cursor.close();
                if(!"".equals(bookIds)) {
                    new GetBookListRequestV5(id, userId, sessionKey, bookIds, "").executeHttp();
                }

            } else if (cursor != null) {
                cursor.close();
            }

        }

        // A stopped request raises no callback. A failure message is prefixed with the last step
        // run. A failure with no step error gets a new EXCEPTION error carrying this request's
        // status code.
        if (!isStop) {
            if (isRequestSuccess) {
                onSuccess(null);
            } else {
                String executeClass = "";
                if(lastRequest != null)
                    executeClass = lastRequest.toString();


                if( requestError!= null ) {
                    String errorMsg = "executeClass =" +  executeClass + " : " + requestError.getErrorMsg();
                    requestError.setErrorMsg(errorMsg);
                }else{
                    requestError = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode);
                    requestError.setErrorMsg("executeClass =" +  executeClass + " : EXCEPTION");
                }
                onRequestFail(requestError);
            }
        }
        DEBUG(TAG, "Request END = GetAllBookList isRequestSuccess=" + isRequestSuccess);

    }

    /**
     * Destroys this request and then every sub-request that was created, skipping any null ones.
     */
    public void destroy() {
        super.destroy();
        if (mServerIPRequest != null)
            mServerIPRequest.destroy();
        if (mAppVersionRequest != null)
            mAppVersionRequest.destroy();
        if (mUserMRPackageListRequest != null)
            mUserMRPackageListRequest.destroy();
        if (mSyncPkgCategoryRequest != null)
            mSyncPkgCategoryRequest.destroy();
        if (mBookListRequest != null)
            mBookListRequest.destroy();

        if (mRecommendKeywordRequest != null)
            mRecommendKeywordRequest.destroy();
    }

    public String getUserId() {
        return userId;
    }

    public Request clone() {
        // The stored flags are passed again, so the constructor recomputes the sync decision from
        // current storage and preferences.
        return new GetFullBookListRequest(this.getId(), sessionKey, userId, device ,vipCategory,isSyncBookList,isGetPackage);
    }
}
