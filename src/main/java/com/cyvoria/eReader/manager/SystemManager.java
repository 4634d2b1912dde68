package com.cyvoria.eReader.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.cyvoria.eReader.BuildConfig;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.activity.ExchangeOTPActivity;

import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

/**
 * Singleton holding what the whole app asks about the device and the signed-in user: the current
 * user (kept by UserPreferencesManager, "guest" when nobody is signed in), screen class and size,
 * device identity for the servers, network state, free storage and the trips to the web store.
 */
public class SystemManager {

    /** Debug messages (dbgLog, request logging) are printed only while this is set. */
    public static boolean DBG_MSG = BuildConfig.DEBUG;

    static final String STORE_ADDRESS = "https://www.bookstore.example";
    private static final String SERVICE_EMAIL = "service@bookstore.example";
    private static final String PREF_DEVICE_ID = "device_id";

    private static SystemManager mInstance = null;

    private String mUtmStr = "";
    private String mDeviceId = null;

    public static synchronized SystemManager getInstance() {
        if (mInstance == null) {
            mInstance = new SystemManager();
        }
        return mInstance;
    }

    public static void dbgLog(String tag, String msg) {
        if (DBG_MSG) Log.d(tag, String.valueOf(msg));
    }

    /**
     * True when a network is connected. Called with an activity, the user is also told when there
     * is none, since the callers then just skip the action.
     */
    public static boolean checkNetWorkState(Context context) {
        boolean connected = HBApplication.isConnectingToInternet(context);
        if (!connected && context instanceof Activity) {
            Toast.makeText(context, "網路連線異常，請檢查網路設定", Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    public boolean checkNetWorkState() {
        return HBApplication.isConnectingToInternet(HBApplication.getAppContext());
    }

    public static boolean isAllPermissionGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(context.getPackageName())) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- user

    public String getCurrentUser() {
        return UserPreferencesManager.getInstance().getAccount();
    }

    public String getCurrentUserEmail() {
        return UserPreferencesManager.getInstance().getEmail();
    }

    public String getCurrentUserTPA() {
        return String.valueOf(UserPreferencesManager.getInstance().getTPAId());
    }

    // ---------------------------------------------------------------- device

    private DisplayMetrics getMetrics() {
        return HBApplication.getAppContext().getResources().getDisplayMetrics();
    }

    /** Tablets: smallest screen width of 600dp and more. */
    public boolean isPad() {
        return HBApplication.getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isPad768() {
        return HBApplication.getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 768;
    }

    public boolean isASUS_CZ1000() {
        return Build.MODEL != null && Build.MODEL.toUpperCase().contains("CZ1000");
    }

    public int convertDpToPixel(float dp) {
        return (int) (dp * getMetrics().density);
    }

    /** Screen width in dp. */
    public int findWindowResolution() {
        DisplayMetrics dm = getMetrics();
        return (int) (dm.widthPixels / dm.density);
    }

    public int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getMetrics().heightPixels;
    }

    /** Extra pixels per page the EPUB web view shifts by; pages line up exactly here. */
    public float getWebviewShift() {
        return 0f;
    }

    /** Device type the servers take: "gpad" or "gphone". */
    public String getDeviceParam() {
        return isPad() ? "gpad" : "gphone";
    }

    /** Device id sent as the IMEI: ANDROID_ID, or a random id kept in the preferences. */
    public synchronized String getIMEI() {
        if (mDeviceId == null) {
            Context context = HBApplication.getAppContext();
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty()) {
                android.content.SharedPreferences sp = context.getSharedPreferences(BuildConfig.APPLICATION_ID, Context.MODE_PRIVATE);
                id = sp.getString(PREF_DEVICE_ID, null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    sp.edit().putString(PREF_DEVICE_ID, id).apply();
                }
            }
            mDeviceId = id;
        }
        return mDeviceId;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDevice() {
        return Build.DEVICE;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getUserAgent() {
        return "HamiBook/" + BuildConfig.VERSION_NAME + " (Android " + getOSVersion() + "; " + getModel() + ")";
    }

    public String getServiceEMail() {
        return SERVICE_EMAIL;
    }

    /** Body of a mail to customer service: the facts support needs about this device. */
    public String getContactUsContext() {
        return "\n\n\n----------\n"
                + "App: " + BuildConfig.VERSION_NAME + "\n"
                + "Device: " + getBrand() + " " + getModel() + "\n"
                + "Android: " + getOSVersion() + "\n"
                + "Account: " + getCurrentUser() + "\n";
    }

    /**
     * Free space of the app's files folder: unit 0 in bytes, 1 in MB, 2 in GB.
     */
    public long getStorageAvailaleSize(int unit) {
        StatFs stat = new StatFs(HBApplication.getAppContext().getFilesDir().getPath());
        long divisor = unit == 1 ? 1024L * 1024 : unit == 2 ? 1024L * 1024 * 1024 : 1;
        return stat.getAvailableBytes() / divisor;
    }

    // ---------------------------------------------------------------- web store

    /** Utm query the next trip to the store carries. */
    public void setUtmStr(String utmStr) {
        mUtmStr = utmStr == null ? "" : utmStr;
    }

    public String getPublishBookURI(String bookId) {
        return STORE_ADDRESS + "/Book/index/" + bookId;
    }

    public String getPublishArticleURI(String articleId) {
        return STORE_ADDRESS + "/Article/index/" + articleId;
    }

    /** Store home; the signed-in user arrives signed in (through an OTP). */
    public void gotoBookStore(Context context) {
        gotoBookStore(context, STORE_ADDRESS + "/", mUtmStr);
    }

    /** Opens address in the store, handing the session on through ExchangeOTPActivity. */
    public void gotoBookStore(Context context, String address, String utmStr) {
        if (UserPreferencesManager.getInstance().isSessionExist()) {
            Intent intent = new Intent(context, ExchangeOTPActivity.class);
            intent.putExtra("bookStoreAddress", address);
            intent.putExtra("utmStr", utmStr);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            gotoBookStore(context, "", address, utmStr);
        }
    }

    /** Opens address in the browser with the one-time password (none: the bare address). */
    public void gotoBookStore(Context context, String otp, String address, String utmStr) {
        String url = address == null ? STORE_ADDRESS + "/" : address;
        String utm = utmStr == null ? "" : (utmStr.startsWith("&") ? utmStr.substring(1) : utmStr);
        String join = url.contains("?") ? "&" : "?";
        if (otp != null && !otp.isEmpty()) {
            url = url + join + "OTP=" + otp + (utm.isEmpty() ? "" : "&" + utm);
        } else if (!utm.isEmpty()) {
            url = url + join + utm;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void buyBookURI(Context context, String bookId) {
        gotoBookStore(context, getPublishBookURI(bookId), mUtmStr);
    }

    /** Monthly package page. */
    public void addToMonthPkgURI(Context context) {
        gotoBookStore(context, STORE_ADDRESS + "/Homes/monthly", mUtmStr);
    }

    public void addToMonthPkgURI(Context context, String packageId) {
        addToMonthPkgURI(context, packageId, mUtmStr);
    }

    public void addToMonthPkgURI(Context context, String packageId, String utmStr) {
        gotoBookStore(context, STORE_ADDRESS + "/Homes/monthly?pkg=" + packageId, utmStr);
    }

    public void gotoRentVipInfo(Context context, String utmStr) {
        gotoBookStore(context, STORE_ADDRESS + "/Homes/monthly", utmStr);
    }

    public void gotoRentCouponInfo(Context context, String utmStr) {
        gotoBookStore(context, STORE_ADDRESS + "/Member/coupon", utmStr);
    }

    public void gotoSaleUrl(Context context, String utmStr) {
        gotoBookStore(context, STORE_ADDRESS + "/", utmStr);
    }

    public void gotoWebsiteQA(Context context, String utmStr) {
        gotoBookStore(context, STORE_ADDRESS + "/QuickNavigation/QA", utmStr);
    }

    public void gotoLoginLimitDevice(Context context) {
        gotoBookStore(context, STORE_ADDRESS + "/Member/device", "");
    }

    public void gotoSearchOnBookStore(Context context, String keyword) {
        String query = keyword;
        try {
            query = URLEncoder.encode(keyword, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        gotoBookStore(context, STORE_ADDRESS + "/Search/index?keyword=" + query, mUtmStr);
    }
}
