/*
 * Shows a swipeable intro carousel with a dot indicator, plus an optional footer that lets the
 * user stop the intro from coming back. Callers go through show or getIntent, which carry the
 * footer flag as an intent extra. initViews reads that flag to decide which footer buttons appear.
 * In preferences, the stored intro version is compared with the current one to decide whether a
 * footer launch happens at all. The "show no more" button stores the current version, so later
 * footer launches get null.
 */
package com.galleza.mlearningx.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.ui.adapters.IntroPagerAdapter;
import com.galleza.mlearningx.utils.ViewDimension;
import com.galleza.mlearningx.utils.WindowUtils;
import com.galleza.views.viewpagerindicator.CirclePageIndicator;

public final class IntroActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Intent extra key for the footer flag, written by getIntent and read by initViews.
	 */
	private static final String ARG_FOOTER = "f";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WindowUtils.setRequestedOrientationCompatSensor(this);
		// The fade transition is requested here and again in finish, so the screen fades both in
		// and out.
		super.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.intro_activity);
		initViews();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void initViews() {
		ViewPager bannerPager = findViewById(R.id.home_banner_pager_view);
		bannerPager.setAdapter(new IntroPagerAdapter());

		CirclePageIndicator indicator = findViewById(R.id.home_banner_pager_indicator);
		indicator.setViewPager(bannerPager);
		indicator.setSnap(true);

		Intent intent = getIntent();
		// Defaults to false, so an intent without the extra hides the "show no more" button and
		// its divider. The close buttons are wired in both cases.
		boolean footer = intent.getBooleanExtra(ARG_FOOTER, false);
		if (footer) {
			Button showNoMore = findViewById(R.id.footer_show_no_more);
			showNoMore.setOnClickListener(this);
			ViewDimension.setHeight(showNoMore, ViewDimension.SIZE_LIST_ITEM_HEIGHT);
			ViewDimension.setTextStyle(showNoMore, ViewDimension.SIZE_CONTENT_TITLE);
		} else {
			findViewById(R.id.footer_divider).setVisibility(View.GONE);
			findViewById(R.id.footer_show_no_more).setVisibility(View.GONE);
		}
		Button close = findViewById(R.id.footer_close);
		close.setOnClickListener(this);
		ViewDimension.setHeight(close, ViewDimension.SIZE_LIST_ITEM_HEIGHT);
		ViewDimension.setTextStyle(close, ViewDimension.SIZE_BUTTON_TITLE);

		findViewById(R.id.close).setOnClickListener(this);
	}

	/**
	 * Returns true only when the activity was started. False means getIntent returned null because
	 * the current intro was already dismissed.
	 */
	public static boolean show(Context context, boolean showFooter) {
		Intent intent = getIntent(context, showFooter);
		if (intent != null) {
			context.startActivity(intent);
			return true;
		}
		return false;
	}

	public static Intent getIntent(Context context, boolean showFooter) {
		// Only footer launches are suppressed. With stored version 2 and current 2, a footer
		// launch gives null, but a launch without the footer still builds an intent.
		if (showFooter && P.settings().getIntroVersion() >= P.settings().getIntroCurrent()) {
			return null;
		} else {
			Intent intent = new Intent(context, IntroActivity.class);
			intent.putExtra(ARG_FOOTER, showFooter);
			return intent;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.footer_show_no_more:
				// There is no break, so after the current version is saved, control falls through
				// to finish and this button also closes the screen.
				P.settings().putIntroVersion(P.settings().getIntroCurrent());
			case R.id.close:
			case R.id.footer_close:
				finish();
				break;
		}
	}
}
