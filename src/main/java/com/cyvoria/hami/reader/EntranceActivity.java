package com.cyvoria.hami.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.SplashActivity;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.activity.LoginActivity;
import com.cyvoria.eReader.activity.NetworkActivity;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

/**
 * Routing screen with no UI of its own: it picks the next activity, starts it and finishes itself.
 */
public class EntranceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = new Intent();
        if(StaticResource.IS_READMOO_ENABLE){

            if(HBApplication.getNetworkConnectivity().isConnectingToInternet(this)){
                String savedUserId = SystemManager.getInstance().getCurrentUser();
                String sessionId = UserPreferencesManager.getInstance().getSessionId();

                // A user id or session id that is null, empty or "guest" in any letter case counts
                // as not signed in. Stored preferences are cleared before login is shown.
                if(savedUserId == null || savedUserId.isEmpty() || savedUserId.equalsIgnoreCase("guest") ||
                   sessionId == null || sessionId.isEmpty() || sessionId.equalsIgnoreCase("guest")){

                    UserPreferencesManager.getInstance().clearData();
                    i.setClass(this, LoginActivity.class);
                    startActivity(i);
                }
                else{
                    i.setClass(this, SplashActivity.class);
                    startActivity(i);
                }
            }
            else{


                i.setClass(this, NetworkActivity.class);
                startActivity(i);
            }

        }
        else{
            // The launch intent's data URI and extras are passed on, so a link or extra that
            // opened the app still reaches SplashActivity.
            Uri uri = this.getIntent().getData();
            Bundle extras = this.getIntent().getExtras();
            i.setData(uri);
            if (extras != null){
                i.putExtras(extras);
            }

            i.setClass(this, SplashActivity.class);
            startActivity(i);
        }
        // Always finished, so Back from the next screen never returns here.
        finish();
    }
}
