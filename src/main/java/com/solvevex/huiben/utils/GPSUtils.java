package com.solvevex.huiben.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

/**
 * The phone's last known position, sent with the advert, banner and cartoon requests.
 */
public class GPSUtils {
    private static volatile GPSUtils sInstance;
    private Context mContext;

    public static GPSUtils getInstance(Context context) {
        if (sInstance == null) {
            synchronized (GPSUtils.class) {
                if (sInstance == null) {
                    sInstance = new GPSUtils();
                }
            }
        }
        // the application context of the latest caller
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    /** The newest last-known fix of any enabled provider; null without permission or without a fix. */
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        if (Build.VERSION.SDK_INT >= 23
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException ignored) {
                // this provider needs the fine permission
            }
        }
        return best;
    }
}
