/*
 * Reaches Android network services: the system DownloadManager, obtained through the App instance,
 * and a check for a connected active network.
 */
package com.galleza.mlearningx.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galleza.mlearningx.App;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static DownloadManager downloadManager() {
        // Uses the App instance, so callers need no Context.
        return (DownloadManager) App.i().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * True when the active network is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean hasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network are both reported as
        // offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
