/*
 * Shows product events in tabs fed by a background download. onCreate builds a pager holding only
 * the "all" tab and starts AsyncEventListDownloader. When the download succeeds, populateTabs
 * stores the event version, gives all events to tab 0 and adds one tab per category with its
 * events. The tab strip is restyled with custom text views: the "all" tab starts red and category
 * tabs start gray. The tab listener then recolours the selected tab red and all other tabs gray.
 * The activity is opened through show, which refuses when there is no network.
 */
package com.galleza.mlearningx.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.DrawerItem;
import com.galleza.mlearningx.data.Event;
import com.galleza.mlearningx.net.downloaders.EventListDownloader;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.tasks.BaseTask;
import com.galleza.mlearningx.ui.adapters.ViewFragmentPagerAdapter;
import com.galleza.mlearningx.ui.fragments.EventsFragment;
import com.galleza.mlearningx.ui.fragments.UiRefreshEvents;
import com.galleza.mlearningx.utils.ColorUtils;
import com.galleza.mlearningx.utils.ThemeUtils;
import com.galleza.mlearningx.utils.ToastUtils;
import com.galleza.mlearningx.utils.ViewDimension;
import com.galleza.mlearningx.utils.WindowUtils;
import com.galleza.views.DrawerLayoutView;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class EventsActivity extends AppCompatActivity {

    private DrawerLayoutView drawerLayoutView;
    private ViewFragmentPagerAdapter viewFragmentPagerAdapter;
    private TabLayout tabLayout;
    private EventListDownloader downloader;
    /**
     * Theme captured in onCreate. A change seen in onResume recreates the activity, which starts a
     * new download.
     */
    private boolean isDark = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isDark = ThemeUtils.isDarkTheme();
        WindowUtils.setRequestedOrientationSettings(this);
        super.setContentView(R.layout.events_activity);
        MlToolBar.init(this, getString(R.string.title_products_events), true);
        drawerLayoutView = findViewById(R.id.drawer_view);
        drawerLayoutView.init(this, DrawerItem.PRODUCTS_EVENTS, false);
        initViews();
        downloader = new AsyncEventListDownloader(this);
        downloader.execute();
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
    protected void onPause() {
        super.onPause();
        // Closes the drawer so it is not left open when the activity returns.
        drawerLayoutView.close();
    }


    @Override
    public void onBackPressed() {
        if (drawerLayoutView.close()) {
            return;
        }
        // The back press first closes an open drawer. Only a press that actually leaves the screen
        // cancels the download.
        BaseTask.safeCancel(downloader);
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The pager adapter saves and restores its own state alongside the activity's.
        viewFragmentPagerAdapter.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewFragmentPagerAdapter.onSaveInstanceState(outState);
    }

    private void initViews() {
        viewFragmentPagerAdapter = new ViewFragmentPagerAdapter(getSupportFragmentManager());
        // Only the "all" tab exists at first. Category tabs are added once the download succeeds.
        viewFragmentPagerAdapter.addFragment(getString(R.string.event_all), EventsFragment.i());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(viewFragmentPagerAdapter);
        tabLayout = findViewById(R.id.tab_layout);
        ViewDimension.setHeight(tabLayout, ViewDimension.SIZE_LIST_ITEM_HEIGHT);
        tabLayout.setupWithViewPager(viewPager);
        // Tab 0 starts red to match the red selection indicator set below.
        setCustomTab(0, getString(R.string.event_all), R.color.red);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.red));
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);
    }

    private void setCustomTab(int position, String name, int colorResId) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab == null) {
            return;
        }
        TextView textView = new TextView(this);
        ViewDimension.setTextStyle(textView, ViewDimension.SIZE_CONTENT_TITLE);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setText(name);
        textView.setTextColor(ColorUtils.getColorStateList(ContextCompat.getColor(this, colorResId), ContextCompat.getColor(EventsActivity.this, R.color.red)));
        tab.setCustomView(textView);
    }

    private void setFragmentData(Fragment fragment, List<Event> data) {
        if (fragment instanceof UiRefreshEvents) {
            ((UiRefreshEvents) fragment).refreshComplete(data);
        }
    }

    private void populateTabs(long timestamp, List<Event> allData, ArrayList<Pair<String, ArrayList<Event>>> categorizedData) {
        // The download's timestamp is stored as the local event version before the tabs are
        // filled.
        P.settings().putEventLocalVersion(timestamp);
        setFragmentData(viewFragmentPagerAdapter.getItem(0), allData);

        // Each category gets a new fragment appended after the existing tabs. For example, with
        // categories [A, B] the adapter holds all, A and B at positions 0, 1 and 2, and the loop
        // below styles tabs 1 and 2.
        for (Pair<String, ArrayList<Event>> pair : categorizedData) {
            String tabName = pair.first;
            ArrayList<Event> tabData = pair.second;
            Fragment fragment = EventsFragment.i();
            viewFragmentPagerAdapter.addFragment(tabName, fragment);
            setFragmentData(fragment, tabData);
        }
        // Tells the pager about the added fragments so the tab strip can rebuild. The rebuild makes
        // new tabs, so every tab, "all" included, gets its custom view only after it.
        viewFragmentPagerAdapter.notifyDataSetChanged();
        setCustomTab(0, getString(R.string.event_all), R.color.red);
        int tabNum = 0;
        for (Pair<String, ArrayList<Event>> pair : categorizedData) {
            tabNum++;
            setCustomTab(tabNum, pair.first, R.color.gray_text);
        }
    }

    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {

        private void updateCustomTab(int position, int colorResId) {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab == null) {
                return;
            }
            TextView textView = (TextView)tab.getCustomView();
            // Tabs without a custom view are left unchanged.
            if (textView == null) {
                return;
            }
            textView.setTextColor(ColorUtils.getColorStateList(ContextCompat.getColor(EventsActivity.this, colorResId), ContextCompat.getColor(EventsActivity.this, R.color.red)));
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Every tab is reset to gray, then the selected tab is made red. For example,
            // selecting tab 2 of 3 leaves tabs 0 and 1 gray and tab 2 red.
            for (int i = 0, count = viewFragmentPagerAdapter.getCount(); i < count; i++ ) {
                updateCustomTab(i, R.color.gray_text);
            }
            int position = tab.getPosition();
            updateCustomTab(position, R.color.red);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };
    private static class AsyncEventListDownloader extends EventListDownloader {
        /**
         * Held weakly so a running download does not keep a destroyed activity alive. If the
         * activity is gone, the result is dropped.
         */
        private WeakReference<EventsActivity> refActivity;
        AsyncEventListDownloader(EventsActivity activity) {
            this.refActivity = new WeakReference<>(activity);
        }
        @Override
        public void onPostCall(Boolean result) {
            // Tabs are filled only on success. updatedOn, mItems and groups are inherited from
            // EventListDownloader.
            if (result) {
                EventsActivity activity = refActivity.get();
                if (activity != null) {
                    activity.populateTabs(updatedOn, mItems, groups);
                }
            }
            // The superclass callback runs whether or not the download succeeded.
            super.onPostCall(result);
        }
    }

    public static boolean showCheck(FragmentActivity fragmentActivity) {
        // Without a network, the user gets a toast and the screen is not opened.
        if (!App.hasNetwork()) {
            ToastUtils.showToast(fragmentActivity, fragmentActivity.getString(R.string.msg_network_needed_to_proceed));
            return false;
        }
        return true;
    }

    public static boolean show(FragmentActivity fragmentActivity) {
        boolean ok = showCheck(fragmentActivity);
        if (ok) {
            try {
                Intent intent = new Intent(fragmentActivity, EventsActivity.class);
                // SINGLE_TOP with CLEAR_TOP brings an existing EventsActivity in the task to the
                // front and clears the activities above it, instead of stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                fragmentActivity.startActivity(intent);
            } catch (Exception e) {
                Timber.e(e);
                // Returns false when startActivity throws.
                return false;
            }
        }
        return ok;
    }
}
