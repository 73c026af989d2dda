package com.drarevan.myapp;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks whether the device has a connected active network. It gets the application through
 * ActivityThread.currentApplication(), so callers need no Context.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null and counts as unavailable.
        return (info != null) && info.isConnected();
    }
}
