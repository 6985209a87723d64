/*
 * Hosts the offline lectures list with a locked navigation drawer and a left toolbar control that
 * switches between a back arrow and the drawer menu. A right control toggles delete mode. The
 * delete-mode flag lives here; each toggle swaps the right icon and forwards the new state to the
 * OfflineFilesFragment in list_fragment. A NetworkMonitor, registered from onResume to onPause,
 * calls onNetworkChange, which rebuilds the toolbar on the UI thread. Fragments can claim back
 * presses through a listener list that is checked before the default handling.
 */
package com.galleza.mlearningx.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.DrawerItem;
import com.galleza.mlearningx.net.NetworkMonitor;
import com.galleza.mlearningx.ui.fragments.IBackPressDelegate;
import com.galleza.mlearningx.ui.fragments.IBackPressedListener;
import com.galleza.mlearningx.ui.fragments.OfflineFilesFragment;
import com.galleza.mlearningx.utils.ThemeUtils;
import com.galleza.mlearningx.utils.ViewDimension;
import com.galleza.mlearningx.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;

import java.util.ArrayList;
import java.util.List;

public class OfflineFilesActivity extends AppCompatActivity implements IBackPressDelegate, NetworkMonitor.NetworkStateListener {

	private ImageButton controlRight;
	private DrawerLayoutView drawerLayoutView;
	/**
	 * deleteMode picks the right button icon. isDark records the theme at creation so onResume can
	 * tell whether it changed.
	 */
	private boolean deleteMode = false, isDark = false;
	/**
	 * Checked in insertion order by onBackPressed; the first listener that returns true consumes
	 * the press.
	 */
	private List<IBackPressedListener> backPressedListeners = new ArrayList<>();
	private NetworkMonitor networkMonitor = new NetworkMonitor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		isDark = ThemeUtils.isDarkTheme();
		WindowUtils.setRequestedOrientationSettings(this);
		super.setContentView(R.layout.offline_files_activity);
		this.drawerLayoutView = findViewById(R.id.drawer_view);
		this.drawerLayoutView.init(this, DrawerItem.LECTURE_OFFLINE, false);
		this.drawerLayoutView.lock();
		// At creation, the left control depends on whether another screen lies below this one in
		// the task. Later network changes call initToolBar with the network state instead.
		boolean aboveAnotherScreen = !isTaskRoot();
		MlToolBar.init(this, getString(R.string.title_lectures_offline));
		initToolBar(aboveAnotherScreen);
	}

	public void setControlRightVisibility(boolean visible) {
		// Stays null until initToolBar has run.
		if (controlRight == null) return;
		controlRight.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private void initRightButton(ImageButton btn) {
		if (deleteMode) {
			btn.setImageResource(R.drawable.top_cancel_btn);
		} else {
			btn.setImageResource(R.drawable.top_delete_btn);
		}
	}

	/**
	 * Runs at creation and on every network change. Each run replaces the icons and listeners
	 * rather than adding to them, and resets the right icon from the current deleteMode. True
	 * gives a 26 by 42 back icon; false gives a 96 by 96 menu icon.
	 */
	private void initToolBar(boolean hasNetwork) {
		final View frameLayout = findViewById(R.id.navigation_left);
		frameLayout.setVisibility(View.VISIBLE);
		int size = MlToolBar.getSize();
		ViewDimension.setSize(frameLayout, size / 2, size);
		ImageButton control = frameLayout.findViewById(R.id.control_left);
		if (hasNetwork) {
			ViewDimension.setSize(control, 26.0F, 42.0F);
			control.setImageResource(R.drawable.icon_back);
			control.setOnClickListener(v -> onBackPressed());
		} else {
			// Drawer contents are refreshed before the menu icon lets the user open the drawer.
			drawerLayoutView.refresh();
			ViewDimension.setSize(control, 96.0F, 96.0F);
			control.setImageResource(R.drawable.top_menu);
			control.setOnClickListener(v -> drawerLayoutView.open());
		}
		//Sync click area with button
		frameLayout.setOnClickListener(v -> control.performClick());
		control.invalidate();

		controlRight = findViewById(R.id.navigation_right);
		initRightButton(controlRight);
		controlRight.setVisibility(View.VISIBLE);
		controlRight.setOnClickListener(v -> {
			deleteMode = !deleteMode;
			initRightButton(controlRight);
			// The fragment is looked up on each click; if it is not an OfflineFilesFragment, only
			// the icon changes.
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.list_fragment);
			if (fragment instanceof OfflineFilesFragment) {
				((OfflineFilesFragment) fragment).onDeleteModeChanged(deleteMode);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with register in onResume, so callbacks stop while the screen is not in front.
		networkMonitor.unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		networkMonitor.register(this, this);
		// If the theme changed while the screen was away, recreate reruns onCreate, which records
		// the new isDark. Otherwise orientation is reapplied from settings.
		if (ThemeUtils.themeChanged(isDark)) {
			super.recreate();
		} else {
			WindowUtils.setRequestedOrientationSettings(this);
		}
	}

	@Override
	public void onNetworkChange(boolean hasNetwork) {
		// The rebuild touches views, so it is posted with runOnUiThread.
		runOnUiThread(() -> initToolBar(hasNetwork));
	}

	@Override
	public void onBackPressed() {
		for (IBackPressedListener backPressListener : backPressedListeners) {
			if (backPressListener.onBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
		// After leaving, two cases apply. As task root with network, the splash restarts the app
		// in a fresh task. Stacked above another screen without network, the screens under it in
		// the task are finished too.
		if (this.isTaskRoot() && App.hasNetwork()) {
			SplashActivity.showAsRoot(this);
		} else if (!this.isTaskRoot() && !App.hasNetwork()) {
			this.finishAffinity();
		}

	}

	@Override
	public void addBackPressListener(IBackPressedListener listener) {
		this.backPressedListeners.add(listener);
	}

	@Override
	public void removeBackPressListener(IBackPressedListener listener) {
		this.backPressedListeners.remove(listener);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public static boolean show(Context context) {
		// Returns false without starting anything when called from this screen itself.
		if (context instanceof OfflineFilesActivity) {
			return false;
		}
		Intent intent = new Intent(context, OfflineFilesActivity.class);
		context.startActivity(intent);
		return true;
	}

	public static boolean showAsRoot(Context context) {
		Intent intent = new Intent(context, OfflineFilesActivity.class);
		// CLEAR_TASK together with NEW_TASK makes this the only activity in a fresh task, so
		// isTaskRoot is true when onBackPressed checks it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}
}
