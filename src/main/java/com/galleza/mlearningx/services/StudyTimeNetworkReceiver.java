/*
 * Runs StudyTimeReceiver's offline course time-limit check whenever a network is lost.
 * registerReceiver uses a ConnectivityManager.NetworkCallback on Android 5.0 and later and a
 * CONNECTIVITY_ACTION broadcast receiver on older versions. Both paths end in crsLimitCheck, which
 * passes the lecture recorded as playing in preferences to StudyTimeReceiver.crsLimitCheck.
 */
package com.galleza.mlearningx.services;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.core.util.Pair;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.utils.StringUtils;

import timber.log.Timber;

final class StudyTimeNetworkReceiver {
    static void registerReceiver(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StudyTimeNetworkCallback.register(context);
        } else StudyTimeBroadcastReceiver.register(context);
    }

    private static class StudyTimeBroadcastReceiver extends BroadcastReceiver {
        static void register(Context context) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(new StudyTimeBroadcastReceiver(), intentFilter);
        }

        @Override //BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            try {
                // Connectivity broadcasts arrive for gains as well as losses. Returning while a
                // network is still available leaves only losses to trigger the check, and any
                // exception is logged instead of thrown.
                if (App.hasNetwork()) return;
                String action = intent.getAction();
                if (StringUtils.isBlank(action)) return;
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    crsLimitCheck();
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class StudyTimeNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override //ConnectivityManager.NetworkCallback
        public void onLost(Network network) {
            crsLimitCheck();
        }

        static void register(Context context) {
            // Adding both transport types matches networks that use either one, cellular or Wi-Fi.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerNetworkCallback(request, new StudyTimeNetworkCallback());
        }
    }

    private static void crsLimitCheck() {
        Pair<LectureListItem, SectionListItem> playingLecture = P.player().getPlayingLecture();
        // Nothing is checked when no lecture is recorded as playing.
        if (playingLecture == null) return;
        StudyTimeReceiver.crsLimitCheck(App.i(), playingLecture);
    }
}
