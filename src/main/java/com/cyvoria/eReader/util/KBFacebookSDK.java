package com.cyvoria.eReader.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.data.FBPublishData;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * The app's Facebook login and share, through the Facebook SDK. init() sets the SDK up once (it
 * needs the app id from the manifest; without one the SDK stays uninitialized and callers skip
 * Facebook) and keeps the activity that shows the share dialog.
 */
public class KBFacebookSDK {

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private static KBFacebookSDK mInstance;

    private CallbackManager mCallbackManager;
    private Activity mActivity;

    public static synchronized KBFacebookSDK getInstance() {
        if (mInstance == null) {
            mInstance = new KBFacebookSDK();
        }
        return mInstance;
    }

    public static boolean isFacebookInstalled() {
        try {
            HBApplication.getAppContext().getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public void init(Context context) {
        if (context instanceof Activity) mActivity = (Activity) context;
        try {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(context.getApplicationContext());
            }
            if (mCallbackManager == null) {
                mCallbackManager = CallbackManager.Factory.create();
            }
        } catch (Exception e) {
            LogUtil.w("KBFacebookSDK", "Facebook SDK not initialized: " + e);
        }
    }

    public boolean isInitialized() {
        return FacebookSdk.isInitialized() && mCallbackManager != null;
    }

    /** Receives results of activities the SDK started; null before init. */
    public CallbackManager getCallBackManager() {
        return mCallbackManager;
    }

    /** Sends the result of the login the caller starts to callback; false when that can't be. */
    public boolean login(FacebookCallback<LoginResult> callback, boolean clearPrevious) {
        if (!isInitialized()) return false;
        if (clearPrevious) LoginManager.getInstance().unregisterCallback(mCallbackManager);
        LoginManager.getInstance().registerCallback(mCallbackManager, callback);
        return true;
    }

    public void logout() {
        if (FacebookSdk.isInitialized()) LoginManager.getInstance().logOut();
    }

    /** Shows the share dialog for data's link. */
    public void publishDialog(FBPublishData data, FacebookCallback<Sharer.Result> callback) {
        if (!isInitialized() || mActivity == null) return;
        ShareDialog dialog = new ShareDialog(mActivity);
        dialog.registerCallback(mCallbackManager, callback);
        ShareLinkContent.Builder content = new ShareLinkContent.Builder();
        if (data.getLink() != null) content.setContentUrl(Uri.parse(data.getLink()));
        if (data.getCaption() != null) content.setQuote(data.getCaption());
        dialog.show(content.build());
    }
}
