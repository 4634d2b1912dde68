package com.cyvoria.eReader.activity;

import android.content.Intent;
import android.os.Bundle;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.SplashActivity;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

/**
 * Sign-in step of the launch, for a user who is not signed in. It has no UI of its own: it opens
 * the login pages (WebLoginActivity), and when they close it goes on to SplashActivity if the user
 * is now signed in, or ends the launch if not.
 */
public class LoginActivity extends BaseActivity {

    private static final String STATE_LOGIN_SHOWN = "loginShown";

    private boolean mLoginShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mLoginShown = savedInstanceState.getBoolean(STATE_LOGIN_SHOWN, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mLoginShown) {
            mLoginShown = true;
            startActivity(new Intent(this, WebLoginActivity.class));
            return;
        }
        // Back from the login pages.
        if (isSignedIn()) {
            startActivity(new Intent(this, SplashActivity.class));
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_LOGIN_SHOWN, mLoginShown);
    }

    /** The rule EntranceActivity routes by: an account and a session, neither empty nor "guest". */
    private static boolean isSignedIn() {
        String userId = SystemManager.getInstance().getCurrentUser();
        String sessionId = UserPreferencesManager.getInstance().getSessionId();
        return userId != null && !userId.isEmpty() && !userId.equalsIgnoreCase("guest")
                && sessionId != null && !sessionId.isEmpty() && !sessionId.equalsIgnoreCase("guest");
    }
}
