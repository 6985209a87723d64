/*
 * Shows the download queue screen inside a drawer layout that is locked. Back presses are routed
 * in order. An open drawer is closed first. Then registered IBackPressedListeners are asked in the
 * order they were added, and the first one that returns true consumes the press. Only if none
 * does, the default back runs. The theme seen at creation is compared on each resume, and a change
 * recreates the activity. Opening and finishing both use a fade transition.
 */
package com.galleza.mlearningx.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.DrawerItem;
import com.galleza.mlearningx.ui.fragments.IBackPressDelegate;
import com.galleza.mlearningx.ui.fragments.IBackPressedListener;
import com.galleza.mlearningx.utils.ThemeUtils;
import com.galleza.mlearningx.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;

import java.util.ArrayList;
import java.util.List;

public class DownloadQueueActivity extends AppCompatActivity implements IBackPressDelegate {

    private DrawerLayoutView drawerLayoutView;
    /**
     * Theme captured in onCreate. onResume compares the current theme against it to decide whether
     * to recreate.
     */
    private boolean isDark = false;
    /**
     * Fragments register and unregister themselves here through the IBackPressDelegate methods.
     */
    private List<IBackPressedListener> backPressedListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        isDark = ThemeUtils.isDarkTheme();

        WindowUtils.setRequestedOrientationSettings(this);
        setContentView(R.layout.download_queue_activity);
        MlToolBar.init(this, getString(R.string.title_download_queue), true);
        drawerLayoutView = findViewById(R.id.drawer_view);
        drawerLayoutView.init(this, DrawerItem.DOWNLOAD_QUEUE, false);
        // Locks the drawer after init, so this screen shows the drawer content without the usual
        // swipe-open behaviour.
        drawerLayoutView.lock();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ThemeUtils.themeChanged(isDark)) {
            recreate();
        } else {
            WindowUtils.setRequestedOrientationSettings(this);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayoutView.close()) {
            return;
        }
        // Listeners are asked in registration order. Once one returns true, later listeners are
        // not asked.
        for (IBackPressedListener listener : backPressedListeners) {
            if (listener.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void addBackPressListener(IBackPressedListener listener) {
        backPressedListeners.add(listener);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the closing activity fades out.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void removeBackPressListener(IBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    public static boolean show(Context context) {
        context.startActivity(new Intent(context, DownloadQueueActivity.class));
        return true;
    }
}
