/*
 * Gives the user a way out when there is no network: while the screen is in front it listens for
 * network changes, closes itself once a connection is seen, and otherwise shows or hides its two
 * buttons according to login state and the stored online-mode flag. Every refresh, whether from
 * the listener, onResume or the retry button, ends in the private retry(boolean). The work_offline
 * button leads to the offline file list, and go_online leads to the splash screen, but only if a
 * network is present at the moment of the click.
 */
package com.galleza.mlearningx.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.net.NetworkMonitor;

public class WorkModeSelectActivity extends AppCompatActivity implements NetworkMonitor.NetworkStateListener {

    /**
     * The flag is written after startActivity is called, but the new screen reads it only later,
     * when onResume reaches retry(boolean), so it is in place by then.
     */
    public static void show(Context context, boolean onlineMode) {
        context.startActivity(new Intent(context, WorkModeSelectActivity.class));
        App.appState().setOnlineMode(onlineMode);
    }

    private final NetworkMonitor networkMonitor = new NetworkMonitor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.work_mode_select_activity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering in onPause, paired with registering in onResume, limits network callbacks
        // to the time the screen is visible.
        networkMonitor.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        networkMonitor.register(this, this);

        // A logged-in resume runs the same path as a network change with the current state, so
        // resuming while a connection exists closes the screen at once.
        if (App.auth().isLoggedIn()) {
            onNetworkChange(App.hasNetwork());
        } else {
            // hide buttons, Login Required
            findViewById(R.id.work_offline).setVisibility(View.GONE);
            findViewById(R.id.go_online).setVisibility(View.GONE);
        }
    }

    /**
     * With network the screen closes. Offline and logged in, only work_offline can show, and only
     * in online mode. Logged out, neither button shows.
     */
    private void retry(boolean hasNetwork) {
        boolean isLoggedIn = App.auth().isLoggedIn();
        // Example: online mode is on, there is no network and the user is logged in, so
        // currentlyOfflineMode is false and work_offline is shown.
        boolean currentlyOfflineMode = !App.appState().isOnlineMode();
        if (hasNetwork) {
            finish();
        } else if (isLoggedIn) {
            findViewById(R.id.work_offline).setVisibility(currentlyOfflineMode ? View.GONE : View.VISIBLE);
            findViewById(R.id.go_online).setVisibility(View.GONE);
        } else {
            // hide buttons, Login Required
            findViewById(R.id.work_offline).setVisibility(View.GONE);
            findViewById(R.id.go_online).setVisibility(View.GONE);
        }
    }

    @Override
    public void onNetworkChange(boolean hasNetwork) {
        retry(hasNetwork);
    }

    /**
     * Retry button handler: it asks App.hasNetwork() again instead of trusting the last value the
     * listener delivered.
     */
    public void retry(View view) {
        retry(App.hasNetwork());
    }

    public void workOffline(View view) {
        OfflineFilesActivity.showAsRoot(this);
    }

    public void goOnline(View view) {
        // Without a network the click does nothing, and the screen stays as it is.
        if (App.hasNetwork()) {
            SplashActivity.showAsRoot(this);
        }
    }
}
