/*
 * A network setup screen that shows whether Wi-Fi is connected and its SSID. Tapping the setting
 * row opens the system Wi-Fi settings. onResume checks location permission: with it, getWifiInfo
 * registers a Wi-Fi network callback; without it, the permission is requested, and a grant calls
 * getWifiInfo. onPause unregisters the callback, and registeredWifiCallback holds the single live
 * one in between. The next button works only with an internet connection and otherwise shows a
 * toast. When online, it opens VersionCheckActivity if no install time is stored, LoginActivity if
 * there is no real user or session, and otherwise SplashActivity, then finishes.
 */
package com.cyvoria.eReader.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.SplashActivity;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LocationUtil;

public class NetworkActivity extends BaseActivity {

    private static final String TAG = "NetworkActivity";
    private ConstraintLayout clWifiSetting;
    private TextView txNext, txWifiStatus, txSsid;
    /**
     * The callback currently registered with ConnectivityManager, or null. It is set only in
     * getWifiInfo and cleared only in onPause, so at most one is live.
     */
    private ConnectivityManager.NetworkCallback registeredWifiCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);
        clWifiSetting = findViewById(R.id.cl_wifi_setting);
        txNext = findViewById(R.id.txNext);
        txWifiStatus = findViewById(R.id.tv_wifi_status);
        txSsid = findViewById(R.id.tv_ssid);

        clWifiSetting.setOnClickListener(view -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));

        txNext.setOnClickListener(view -> {
            if (HBApplication.isConnectingToInternet(this)) {
                // A missing "install time" entry reads as "0" and routes to the version check.
                if (getSharedPreferences("com.she.eReader.eink", MODE_PRIVATE).getString("install time", "0").equals("0" )){
                    Intent intent = new Intent();
                    intent.setClass(this, VersionCheckActivity.class);
                    startActivity(intent);
                } else {
                    String userAccount = SystemManager.getInstance().getCurrentUser();
                    String sessionId = UserPreferencesManager.getInstance().getSessionId();
                    Intent intent = new Intent();
                    // A null, empty or "guest" account or session id counts as not logged in; the
                    // guest check ignores case.
                    if (userAccount == null || userAccount.isEmpty() || userAccount.equalsIgnoreCase("guest") ||
                            sessionId == null || sessionId.isEmpty() || sessionId.equalsIgnoreCase("guest") ) {
                        intent.setClass(this, LoginActivity.class);
                    } else {
                        intent.setClass(this, SplashActivity.class);
                    }
                    startActivity(intent);
                }
                // Finishing in both routes removes this screen from the task, so back does not
                // return to it.
                finish();
            } else {
                Toast.makeText(this, getString(R.string.activity_network_disconnect), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LocationUtil.checkPermission(this)) {
            getWifiInfo();
        } else {
            // If the permission is granted, onRequestPermissionsResult registers the callback
            // instead.
            LocationUtil.requestPermission(this, LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_SHOW_SSID);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers it again.
        if (registeredWifiCallback != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(registeredWifiCallback);
            registeredWifiCallback = null;
        }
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

    public void getWifiInfo() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Matches any network with Wi-Fi transport, so onAvailable and onLost fire for each
        // matching network.
        NetworkRequest switchRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback wifiCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
            }

            @Override
            public void onAvailable(Network network) {
                // The SSID is read on the callback thread, and only the text updates are posted to
                // the UI thread.
                String wifiInfo = getWifiSsid();
                // Network callbacks run on a connectivity thread; views change on the main thread.
                runOnUiThread(() -> {
                    txWifiStatus.setText("已連線");
                    txSsid.setText(wifiInfo);
                });
                super.onAvailable(network);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                runOnUiThread(() -> {
                    txWifiStatus.setText("請設定Wi-Fi");
                    txSsid.setText("not connect");
                });

            }
        };

        // Nothing is registered while Wi-Fi is off, so the status views keep their layout values;
        // while one callback is registered (a grant is followed by onResume), no other is added.
        if (wifiManager.isWifiEnabled() && registeredWifiCallback == null) {
            connectivityManager.registerNetworkCallback(switchRequest, wifiCallback);
            registeredWifiCallback = wifiCallback;
        }
    }

    public String getWifiSsid() {
        String ssid = "unknown id";
        // The range above O and below P holds only API 27 (O_MR1), where the SSID comes from the
        // active NetworkInfo's extra info. The method returns "unknown id" when that network is
        // not connected or has no extra info.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1){
                ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();

                if (networkInfo.isConnected()) {
                    if (networkInfo.getExtraInfo() != null) {
                        ssid = networkInfo.getExtraInfo().replace("\\", "");
                    }
                }
            }
            return ssid;
        }

        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        ssid = wifiInfo.getSSID();
        // Only backslashes are removed; getSSID wraps a UTF-8 name in double quotes, and those
        // quotes stay in the result.
        ssid = ssid.replace("\\", "");
        return ssid;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The callback is registered only when every requested permission is granted and the code
        // is the SSID request; a denial leaves the status views as laid out.
        boolean isAllGranted = SystemManager.isAllPermissionGranted(grantResults);
        if (isAllGranted) {
            if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_SHOW_SSID) {
                getWifiInfo();
            }
        }
    }

}
