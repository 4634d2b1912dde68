package com.cyvoria.eReader.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyGPSLocationDoneEvent;
import com.cyvoria.eReader.util.events.BusProvider;

/**
 * The device's position for the location-based logins: the permission, the location updates and
 * the latest known position. The request codes tell the permission results apart.
 */
public class LocationUtil {

    public static final int REQUESTCODE_ASK_PERMISSION_LOCATION_DEFAULT = 101;
    public static final int REQUESTCODE_ASK_PERMISSION_LOCATION_LBSBUTTON = 102;
    public static final int REQUESTCODE_ASK_PERMISSION_LOCATION_EDUBUTTON = 103;
    public static final int REQUESTCODE_ASK_PERMISSION_LOCATION_LBSQRCODE = 104;
    public static final int REQUESTCODE_ASK_PERMISSION_LOCATION_SHOW_SSID = 105;
    public static final int REQUESTCODE_ASK_PERMISSION_LOCATION_WORLD_BOOK_DAY = 106;

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static LocationUtil mInstance;

    private Location mLocation;
    private boolean mServiceOn = false;

    /**
     * Each new fix is kept and posted as NotifyGPSLocationDoneEvent. The listener follows every
     * enabled provider, and the passive one hands on the other providers' fixes again: a fix the
     * same as the kept one (same time and place) is not posted twice.
     */
    private final LocationListener mListener = location -> {
        if (mLocation != null && mLocation.getTime() == location.getTime()
                && mLocation.getLatitude() == location.getLatitude() && mLocation.getLongitude() == location.getLongitude()) {
            return;
        }
        mLocation = location;
        BusProvider.getInstance().post(new NotifyGPSLocationDoneEvent(location));
    };

    public static synchronized LocationUtil getInstance() {
        if (mInstance == null) {
            mInstance = new LocationUtil();
        }
        return mInstance;
    }

    public static boolean checkPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode);
    }

    private static LocationManager getManager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isAnyProviderAvailable(Context context) {
        LocationManager lm = getManager(context);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public boolean isServiceOn() {
        return mServiceOn;
    }

    /** Follows the position on every enabled provider (needs the permission). */
    @SuppressLint("MissingPermission")
    public void startLocationService(Context context) {
        LocationManager lm = getManager(context);
        if (lm == null || !checkPermission(context)) return;
        for (String provider : lm.getProviders(true)) {
            lm.requestLocationUpdates(provider, 10000, 10, mListener, Looper.getMainLooper());
        }
        mServiceOn = true;
    }

    public void stopLocationService(Context context) {
        LocationManager lm = getManager(context);
        if (lm != null) lm.removeUpdates(mListener);
        mServiceOn = false;
    }

    /** The latest position, or the providers' last known one; null when none is known. */
    @SuppressLint("MissingPermission")
    public Location showLocation() {
        if (mLocation != null) return mLocation;
        Context context = HBApplication.getAppContext();
        LocationManager lm = getManager(context);
        if (lm == null || !checkPermission(context)) return null;
        for (String provider : lm.getProviders(true)) {
            Location last = lm.getLastKnownLocation(provider);
            if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
                mLocation = last;
            }
        }
        return mLocation;
    }

    /** Starts following the position when not yet on and gives the one known now. */
    public Location peekLocation(Context context) {
        if (!mServiceOn) startLocationService(context);
        return showLocation();
    }
}
