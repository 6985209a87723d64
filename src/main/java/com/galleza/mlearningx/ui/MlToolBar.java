/*
 * Static helpers that fill the activity's toolbar with the inflated tool_bar layout, set its title
 * and register it as the support action bar. Every init overload goes through the two-argument
 * init. The icon variants then reveal the left navigation frame and attach a listener that opens
 * the drawer, goes back, or runs a caller's handler. The toolbar height and the button frame both
 * derive from the same scaled base size.
 */
package com.galleza.mlearningx.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.utils.ViewDimension;
import com.galleza.views.DrawerLayoutView;

public class MlToolBar {

	/**
	 * Scaled pixel size from a base of 116. It is used as the toolbar height and, halved, as the
	 * navigation frame width.
	 */
	public static int getSize() {
		return ViewDimension.i().getScaledPxInt(116.0F);
	}

	public static int getHeight() {
		return getSize();
	}

	public static View init(AppCompatActivity activity, String title) {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		toolbar.getLayoutParams().height = getHeight();
		LayoutInflater inflater = activity.getLayoutInflater();
		View bar = inflater.inflate(R.layout.tool_bar, toolbar, false);
		// Added with MATCH_PARENT so the bar fills the toolbar. The zero content insets below
		// remove the toolbar's default start padding.
		toolbar.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		toolbar.setContentInsetsAbsolute(0,0);
		TextView titleView = bar.findViewById(R.id.title);
		ViewDimension.setTextStyle(titleView, ViewDimension.SIZE_CONTENT_TITLE);
		titleView.setText(title);
		activity.setSupportActionBar(toolbar);
		// Returns the inflated bar so callers can look up its children, such as the title view.
		return bar;
	}

	public static View init(AppCompatActivity activity, String title, DrawerLayoutView drawer) {
		return init(activity, title, R.drawable.top_menu, v -> drawer.open());
	}

	/**
	 * With showBackButton false, no left icon is shown at all.
	 */
	public static View init(AppCompatActivity activity, String title, boolean showBackButton) {
		if (showBackButton) {
			return init(activity, title, R.drawable.icon_back, v -> activity.onBackPressed());
		} else {
			return init(activity, title);
		}
	}

	public static void hide(AppCompatActivity activity) {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		toolbar.setVisibility(View.GONE);
	}

	public static View init(AppCompatActivity activity, String title, View.OnClickListener onBackButtonOnClickListener) {
		return init(activity, title, R.drawable.icon_back, onBackButtonOnClickListener);
	}

	/**
	 * The frame is half of getSize wide and getSize tall, e.g. 116 by 232 px when getSize returns
	 * 232. The same listener goes on both the image button and its frame.
	 */
	private static View init(AppCompatActivity activity, String title, int iconId, View.OnClickListener listener) {
		View bar = init(activity, title);
		View btnFrameLayout = bar.findViewById(R.id.navigation_left);
		int size = getSize();
		ViewDimension.setSize(btnFrameLayout, size / 2, size);
		btnFrameLayout.setVisibility(View.VISIBLE);
		ImageButton btnBack = btnFrameLayout.findViewById(R.id.control_left);
		ViewDimension.setSize(btnBack, 26.0F, 42.0F);
		btnBack.setImageResource(iconId);
		btnBack.setOnClickListener(listener);
		//Sync click area with button
		btnFrameLayout.setOnClickListener(listener);
		return bar;
	}

}
