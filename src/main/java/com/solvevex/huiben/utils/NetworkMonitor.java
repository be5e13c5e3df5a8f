/*
 * Tracks connectivity with a receiver for CONNECTIVITY_ACTION and keeps the last seen state in
 * mAvailable, so the callback hears only transitions rather than every broadcast.
 * registerNetMonitor and unregisterNetMonitor work on the same receiver instance. Registering
 * again first unregisters, so at most one registration exists at a time.
 */
package com.solvevex.huiben.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the connection. registerNetMonitor tells the callback at once when the network is
 * available (a start without network is left to the caller's checkNetworkAvailable), then on every
 * change between available and disconnected.
 */
public class NetworkMonitor {

    public interface INetworkStateCallback {
        void onAvailable();

        void onDisconnect();
    }

    private final Context mContext;
    private INetworkStateCallback mCallback;
    private boolean mAvailable;
    private boolean mRegistered;

    /**
     * Each broadcast re-checks the network and compares the result with mAvailable, so repeated
     * broadcasts with an unchanged state are ignored. After unregistering, mCallback is null, so a
     * late broadcast changes nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean available = checkNetworkAvailable();
            if (available == mAvailable || mCallback == null) {
                return;
            }
            mAvailable = available;
            if (available) {
                mCallback.onAvailable();
            } else {
                mCallback.onDisconnect();
            }
        }
    };

    public NetworkMonitor(Context context) {
        mContext = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public void registerNetMonitor(INetworkStateCallback callback) {
        // A second call therefore replaces the old callback instead of registering the receiver
        // twice.
        unregisterNetMonitor();
        mCallback = callback;
        // The state is read before registering, so a broadcast that arrives right after
        // registration compares against it and does not repeat onAvailable.
        mAvailable = checkNetworkAvailable();
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mRegistered = true;
        if (mAvailable) {
            callback.onAvailable();
        }
    }

    public void unregisterNetMonitor() {
        if (mRegistered) {
            // The mRegistered guard matters because unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
        mCallback = null;
    }

    @SuppressWarnings("deprecation")
    public boolean checkNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only a connected network counts; one that is still connecting reads as unavailable.
        return info != null && info.isConnected();
    }
}
