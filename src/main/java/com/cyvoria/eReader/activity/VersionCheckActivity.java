/*
 * Shows the app's version label and whether a newer version is known, and offers a link to the
 * app's store page when one is. onCreate binds the views and wires the back and next buttons. It
 * then calls checkCurrentVersion, which fills strCurrentVersion, and after it checkLatestVersion,
 * which reads that field to pick the message. The two calls must stay in that order.
 */
package com.cyvoria.eReader.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.SplashActivity;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class VersionCheckActivity extends BaseActivity {

	private static final String TAG = "VersionCheckActivity";
	
    private ImageView		imgBack;
    private TextView		txNext;
	private TextView        txCurrentVersion;
    private TextView        txCheckNewVersion;
    private TextView        txUpdateVersion;

    private String strCurrentVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_versioncheck);

        imgBack    		= (ImageView)  findViewById(R.id.imgBack);
        txNext          = (TextView)   findViewById(R.id.txNext);
		txCurrentVersion= (TextView)   findViewById(R.id.txCurrentVersion);
        txCheckNewVersion = (TextView) findViewById(R.id.txCheckNewVersion);
        txUpdateVersion = (TextView) findViewById(R.id.txUpdateVersion);

        // Goes back to NetworkActivity and finishes, so this screen does not stay under it on the
        // back stack.
        imgBack.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(this, NetworkActivity.class);
            startActivity(intent);
            finish();              
        });

        txNext.setOnClickListener(v -> {
            String userID = SystemManager.getInstance().getCurrentUser();
            String sessionID = UserPreferencesManager.getInstance().getSessionId();
            Intent intent = new Intent();
            // Either value being null, empty or "guest" in any letter case sends the user to
            // LoginActivity. For example, user "u1" with session "GUEST" goes to login. Only two
            // real values lead to SplashActivity.
            if(null == userID || userID.isEmpty() || userID.equalsIgnoreCase("guest") || null == sessionID || sessionID.isEmpty() || sessionID.equalsIgnoreCase("guest")){
                intent.setClass(this, LoginActivity.class);
            } else {
                intent.setClass(this, SplashActivity.class);
            }
            startActivity(intent);
            finish();
        });

        //check current version
        checkCurrentVersion();

        //check lastest version
        checkLatestVersion();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

	}
	
	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
        super.onDestroy();

	}

    /**
     * Must run before checkLatestVersion, which reads strCurrentVersion. A null left here would
     * throw in its equalsIgnoreCase call. Shows the installed version; strCurrentVersion keeps the
     * start-up preference's latest version when it is newer than the app's, as
     * MainActivityV5.appUpdateCheck compares them, and is "" otherwise.
     */
    private void checkCurrentVersion() {
        // Used when the version resource does not parse as a float. Then any latest version above
        // 0.01 counts as newer.
        float appVersion = 0.01f;
        try {
            appVersion = Float.parseFloat(getString(R.string.preference_app_version));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        float latestVersion = PersonalLogic.getInstance().getLatestVersion();
        // For example, app 1.5 with latest 1.6 gives "1.6", while latest 1.5 or 1.4 gives "".
        strCurrentVersion = appVersion < latestVersion ? String.valueOf(latestVersion) : "";
        // The label comes from a separate text resource, not from the parsed number.
        txCurrentVersion.setText(getString(R.string.current_app_version_txt));
    }

    /** The app's page in its store, as MainActivityV5.appUpdateCheck opens it. */
    private void openStore() {
        // One store type is opened through its own URI scheme with flags. Every other type tries
        // the market: scheme first.
        if (HBApplication.storeType == HBApplication.StoreType.SAMSUNG) {
            Intent intent = new Intent();
            // The product id is written into this URI rather than taken from getPackageName().
            intent.setData(Uri.parse("samsungapps://ProductDetail/com.she.eReader.eink"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        }
    }

    /**
     * A non-empty version shows the formatted "found" text, reveals the update button and makes it
     * open the store. An empty version shows the "latest" text and leaves the button as the layout
     * set it.
     */
    private void checkLatestVersion() {
                if (!strCurrentVersion.equalsIgnoreCase("")) {
                    txCheckNewVersion.setText(String.format(getString(R.string.activity_versioncheck_found), strCurrentVersion));
                    txUpdateVersion.setVisibility(View.VISIBLE);
                    txUpdateVersion.setOnClickListener(v -> openStore());
                } else {
                    txCheckNewVersion.setText(getString(R.string.activity_versioncheck_latest));
                }
            }
}
