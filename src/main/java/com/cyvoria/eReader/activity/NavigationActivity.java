/*
 * Hosts the navigation layout and reports through the activity result how it closed.
 * closeNavigation returns RESULT_OK, openLogin returns RESULT_OK with an INTRO_LOGIN intent, and
 * the back key sets RESULT_CANCELED. While the activity exists, a local APP_UPDATE_STATUS receiver
 * is active; it is registered in onCreate and unregistered in onDestroy. The receiver maps the
 * appUpdateState string onto PersonalLogic's last-update time: success records true, while
 * timeout, failure and session-key failure record false. The in-progress state only logs, and any
 * other value asks SyncDataLogic for the status again.
 */
package com.cyvoria.eReader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.fragment.NavigationFragment;
import com.cyvoria.eReader.manager.SystemManager;

public class NavigationActivity extends BaseActivity implements NavigationFragment.NavigationFragmentAction {

    private static final String TAG = NavigationActivity.class.getSimpleName();
    /**
     * Action of the result intent that openLogin returns, so the caller can tell a login request
     * from a plain close.
     */
    public static final String INTRO_LOGIN = "INTRO_LOGIN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_activity);

        registerReceiver();
    }

    @Override
    public void closeNavigation() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key sets a result here, and the event still goes to the default handling
        // afterwards.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void registerReceiver(){
        if (mReceiver != null){
            LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("APP_UPDATE_STATUS");
            SystemManager.dbgLog(TAG, "register AppUpdate Receiver");
            mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);
        }
    }

    private void unRegisterReceiver(){
        if (mReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter admits only this action, so getAction is non-null for any delivered
            // intent.
            if(intent.getAction().equals("APP_UPDATE_STATUS")){
                String appUpdateState = intent.getStringExtra("appUpdateState");
                SystemManager.dbgLog(TAG, TAG + " received:  " + appUpdateState);
                String userAccount = SystemManager.getInstance().getCurrentUser();
                HBApplication.getAppContext().getSharedPreferences("update booklist", MODE_PRIVATE);
                // The enum's toString is compared against the extra, so a null or unlisted state
                // falls through to the final else branch.
                if (SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(appUpdateState)){
                    SystemManager.dbgLog(TAG, " status equal APP_UPDATE_SUCCESS");
                    PersonalLogic.getInstance().setLastUpdateTime(true);
                } else if (SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(appUpdateState)){
                    SystemManager.dbgLog(TAG, " status equal APP_UPDATE_TIMEOUT");
                    PersonalLogic.getInstance().setLastUpdateTime(false);
                } else if (SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(appUpdateState)){
                    SystemManager.dbgLog(TAG, " status equal APP_UPDATE_FAIL");
                    PersonalLogic.getInstance().setLastUpdateTime(false);
                } else if (SyncDataLogic.AppUpdateState.APP_UPDATEING.toString().equals(appUpdateState)){
                    SystemManager.dbgLog(TAG, " status equal APP_UPDATEING");
                } else if (SyncDataLogic.AppUpdateState.APP_SESSION_KEY_FAIL.toString().equals(appUpdateState)){
                    SystemManager.dbgLog(TAG, " status equal APP_SESSION_KEY_FAIL");
                    PersonalLogic.getInstance().setLastUpdateTime(false);
                } else {
                    // A missing or unlisted state triggers a new status request for the current
                    // user.
                    SyncDataLogic.getInstance().getAPPUpdateStatus(userAccount);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unRegisterReceiver();
    }

    @Override
    public void openLogin() {
        // The caller receives RESULT_OK together with an intent whose action is INTRO_LOGIN.
        setResult(RESULT_OK, new Intent(INTRO_LOGIN));
        finish();
    }
}
