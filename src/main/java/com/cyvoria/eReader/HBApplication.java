package com.cyvoria.eReader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.log.LogSystem;
import com.cyvoria.log.LogSystemManager;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * The Application the manifest names. It gives the whole app its context, keeps the main screen
 * and the dialog on show, answers the network checks, shares one cookie store for the app's HTTP
 * requests and restores the debug switches. At start-up it registers the device with the log
 * server, which says whether the usage log is kept and uploaded.
 */
public class HBApplication extends Application {

    public enum StoreType {
        GOOGLE, SAMSUNG
    }

    /** The store this build is published in (BuildConfig.STORE_TYPE). */
    public static StoreType storeType = "samsung".equalsIgnoreCase(BuildConfig.STORE_TYPE) ? StoreType.SAMSUNG : StoreType.GOOGLE;

    public static final StaticResource staticResource = new StaticResource();

    /** Cookie store of every HttpURLConnection the app opens. */
    public static CookieManager mCookieManager;

    private static HBApplication mInstance;

    private WeakReference<MainActivityV5> mMainActivityRef = new WeakReference<>(null);
    private WeakReference<CustomAlertDialogBuilder> mDialogRef = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        mCookieManager = new CookieManager();
        CookieHandler.setDefault(mCookieManager);

        // The debug commands store their switches here so they outlive a restart.
        SharedPreferences debug = getSharedPreferences("DEBUG_MODE", Context.MODE_PRIVATE);
        BuildFlag.openLog = debug.getBoolean("debug", BuildFlag.openLog);
        SystemManager.DBG_MSG = BuildFlag.openLog;
        BuildFlag.OPEN_CP_READER = debug.getBoolean("CP_READER", BuildFlag.OPEN_CP_READER);

        startLogSystem();
    }

    /**
     * Hands the device and the signed-in account to the native log system and opens its session
     * with the log server (LogSystemManager's host and port; the host setting points it here).
     * When the server asks for logging, the log is kept from then on and what there is goes up.
     */
    private void startLogSystem() {
        SystemManager system = SystemManager.getInstance();
        LogSystemManager.getInst().setLogAccount(system.getCurrentUser());
        LogSystem logSystem = LogSystem.getInstance();
        logSystem.setDeviceInfo(system.getIMEI(), system.getManufacturer(), system.getModel(),
                system.getOSVersion(), BuildConfig.VERSION_NAME, LogSystemManager.getInst().getLogAccount());
        logSystem.setOnLogListener(new LogSystem.OnLogListener() {
            @Override
            public void shouldEnableLogging(boolean enable) {
                LogSystemManager.getInst().setKeepLog(enable);
                if (enable) {
                    LogSystemManager.getInst().uploadLogFileToServer();
                }
            }

            @Override
            public void didUploadLogFile(boolean isComplete) {
            }

            @Override
            public void onRegisterAck(String json) {
                SystemManager.dbgLog("LogSystem", "registered: " + json);
            }
        });
        logSystem.startCommunication(LogSystemManager.LOG_SERVER_IP, LogSystemManager.LOG_SERVER_CONNECTION_PORT);
    }

    public static HBApplication getInstance() {
        return mInstance;
    }

    public static Context getAppContext() {
        return mInstance.getApplicationContext();
    }

    public MainActivityV5 getMainActivity() {
        return mMainActivityRef.get();
    }

    public void setMainActivityRef(MainActivityV5 activity) {
        mMainActivityRef = new WeakReference<>(activity);
    }

    /** The custom alert dialog on show, if any, so it can be closed from elsewhere. */
    public CustomAlertDialogBuilder getDialogRef() {
        return mDialogRef.get();
    }

    public void setDialogRef(CustomAlertDialogBuilder dialog) {
        mDialogRef = new WeakReference<>(dialog);
    }

    public static HBApplication getNetworkConnectivity() {
        return mInstance;
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isNetworkConnectivity() {
        return isConnectingToInternet(this);
    }

    public static void showToastMsg(final String msg, final boolean isLong) {
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(getAppContext(), msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    /**
     * Usage event (category, action, label, optional value). Analytics is a service not rebuilt
     * here: the event goes to the debug log.
     */
    public static void setFirebaseLogEvent(String category, String action, String label, Object value) {
        SystemManager.dbgLog("Analytics", category + " | " + action + " | " + label + " | " + value);
    }

    /** Ties later analytics events to the signed-in user (see setFirebaseLogEvent). */
    public static void setFirebaseUserID() {
        SystemManager.dbgLog("Analytics", "user: " + SystemManager.getInstance().getCurrentUser());
    }
}
