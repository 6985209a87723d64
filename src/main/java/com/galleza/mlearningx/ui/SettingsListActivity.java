/*
 * Shows the settings list and opens each selected entry as a SettingsFragment stacked over it in
 * fragment_container. The toolbar's back control calls onBackPressed. If the drawer is open, the
 * press only closes it. Otherwise the settings title is restored before the back stack is popped
 * or the screen is left. setTitle is overridden to write into the custom toolbar title view, so
 * titles set there land in that view.
 */
package com.galleza.mlearningx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.DrawerItem;
import com.galleza.mlearningx.ui.fragments.SettingsFragment;
import com.galleza.mlearningx.ui.fragments.SettingsListFragment;
import com.galleza.mlearningx.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;

import timber.log.Timber;

public class SettingsListActivity
		extends AppCompatActivity
		implements SettingsListFragment.OnItemSelectedListener {

	private DrawerLayoutView drawerLayoutView;
	/**
	 * Set in onCreate from the bar returned by MlToolBar.init; setTitle needs it to be set.
	 */
	TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		WindowUtils.setRequestedOrientationSettings(this);
		super.setContentView(R.layout.settings_list_activity);
		// The listener field is initialized with the other instance fields during construction, so
		// it is already non-null here.
		View toolbar = MlToolBar.init(this, getString(R.string.title_settings), onBackButtonOnClickListener);
		this.titleView = toolbar.findViewById(R.id.title);
		this.drawerLayoutView = findViewById(R.id.drawer_view);
		this.drawerLayoutView.init(this, DrawerItem.SETTINGS, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WindowUtils.setRequestedOrientationSettings(this);
	}

	@Override
	public void setTitle(CharSequence title) {
		this.titleView.setText(title);
	}

	@Override
	public void onItemSelected(int position) {
		SettingsFragment fragment = SettingsFragment.newInstance(position);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction trans = fragmentManager.beginTransaction();
		// add keeps the list underneath, and addToBackStack lets a back press pop the detail
		// fragment again.
		trans.add(R.id.fragment_container, fragment);
		trans.addToBackStack(null);
		trans.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the drawer whenever the screen leaves the foreground.
		this.drawerLayoutView.close();
	}

	@Override
	public void onBackPressed() {
		// A true result from close consumes the back press.
		if (drawerLayoutView.close()) {
			return;
		} else {
			// The title is reset before every other back press, since popping a detail fragment
			// shows the list again.
			setTitle(getString(R.string.title_settings));
		}
		super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private final View.OnClickListener onBackButtonOnClickListener = view -> onBackPressed();

	public static boolean show(Activity context) {
		try {
			Intent i = new Intent(context, SettingsListActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing instance in the task instead of
			// stacking a second one. Any failure to start is logged and reported as false.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(i);
			return true;
		} catch (Exception e) {
			Timber.e(e);
		}
		return false;
	}
}
