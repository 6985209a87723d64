/*
 * Watches for networks with internet capability and passes a has-network flag to the listener
 * given at register. Only one callback is held; registering again first drops the previous one.
 * onAvailable always reports true, while onLost asks NetworkUtils whether another network remains.
 */
package com.galleza.mlearningx.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.galleza.mlearningx.utils.NetworkUtils;

/**
 * Reports connectivity changes to one listener between register and unregister. Callbacks come on
 * a system thread, not the UI thread.
 */
public class NetworkMonitor {

    public interface NetworkStateListener {
        void onNetworkChange(boolean hasNetwork);
    }

    private ConnectivityManager.NetworkCallback callback;

    public void register(Context context, NetworkStateListener listener) {
        // The application context is captured so the callback does not hold the caller's context;
        // onLost uses it later.
        final Context appContext = context.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drops any earlier callback so only the newest listener keeps receiving events.
        unregister(context);
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                listener.onNetworkChange(true);
            }

            @Override
            public void onLost(Network network) {
                // another network may still be up
                listener.onNetworkChange(NetworkUtils.hasNetwork(appContext));
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        cm.registerNetworkCallback(request, callback);
    }

    public void unregister(Context context) {
        if (callback != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(callback);
            // Cleared so a second unregister, or one before any register, does nothing.
            callback = null;
        }
    }
}
