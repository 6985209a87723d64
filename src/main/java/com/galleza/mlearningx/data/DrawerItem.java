/*
 * Defines the navigation drawer entries and what each one opens. getItems builds the entries
 * offered now and returns them sorted by id. start picks the screen from the id and, for the guide
 * and events entries, hides their badge first. The numeric ids double as the display order.
 */
package com.galleza.mlearningx.data;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.storage.pref.Notifications;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.ui.DownloadQueueActivity;
import com.galleza.mlearningx.ui.EventsActivity;
import com.galleza.mlearningx.ui.IntroActivity;
import com.galleza.mlearningx.ui.OfflineFilesActivity;
import com.galleza.mlearningx.ui.SettingsListActivity;

import java.util.ArrayList;
import java.util.HashMap;

public final class DrawerItem {

    public static final int DRAWER_ITEM_NONE     = 0;
    public static final int LECTURE_OFFLINE      = 1;
    public static final int DOWNLOAD_QUEUE       = 2;
    public static final int GUIDE			     = 4;

    public static final int SETTINGS		     = 5;

    public static final int PRODUCTS_EVENTS      = 3;

    /**
     * getItems looks at ids 1 to MAX only, so an entry given an id above MAX would not appear.
     */
    public static final int MAX = 5;

    public final int id;
    /**
     * A string resource id for the entry's label.
     */
    public final int title;
    public final boolean icon;
    public final boolean enabled;

    public DrawerItem(int id, @StringRes int title) {
        this(id, title, false, false);
    }

    public DrawerItem(int id, @StringRes int title, boolean icon, boolean enabled) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.enabled = enabled;
    }

    /**
     * initList puts ids 1, 2, 4 and 5 in the map. The loop checks 1 through 5 and skips the
     * missing 3, giving offline lectures, download queue, guide, settings.
     */
    public static ArrayList<DrawerItem> getItems() {
        HashMap<Integer, DrawerItem> temp = initList();

        // Ordered by id
        ArrayList<DrawerItem> list = new ArrayList<>(temp.size());
        for (int i = 1; i <= MAX; i++) {
            if (temp.containsKey(i)) {
                list.add(temp.get(i));
            }
        }
        return list;
    }

    private static HashMap<Integer, DrawerItem> initList() {
        HashMap<Integer, DrawerItem> list = new HashMap<>(MAX);

        list.put(LECTURE_OFFLINE, new DrawerItem(LECTURE_OFFLINE, R.string.title_lectures_offline, false, true));
        list.put(DOWNLOAD_QUEUE, new DrawerItem(DOWNLOAD_QUEUE, R.string.title_download_queue, false, true));

        // The guide entry's badge state is read when the list is built, so getItems must run again
        // to show a later change.
        list.put(GUIDE, new DrawerItem(GUIDE, R.string.title_guide, showBadge(Notifications.BADGE_GUIDE), true));

        list.put(SETTINGS, new DrawerItem(SETTINGS, R.string.title_settings, false, true));

        return list;
    }

    private static boolean showBadge(String key) {
        return P.notifications().showBadge(key);
    }

    /**
     * Returns what the chosen screen's show method returns, or false for any id without a case,
     * including DRAWER_ITEM_NONE.
     */
    public final boolean start(AppCompatActivity activity) {

        switch(id) {
            case LECTURE_OFFLINE:
                return OfflineFilesActivity.show(activity);

            case DOWNLOAD_QUEUE:
                return DownloadQueueActivity.show(activity);

            case PRODUCTS_EVENTS:

                // The badge is hidden before the screen opens, so it is cleared once the user
                // picks the entry.
                P.notifications().hideBadge(Notifications.BADGE_EVENT);
                return EventsActivity.show(activity);

            case GUIDE:
                P.notifications().hideBadge(Notifications.BADGE_GUIDE);
                return IntroActivity.show(activity, false);

            case SETTINGS:
                return SettingsListActivity.show(activity);
            default:
                return false;
        }
    }
}
