/*
 * Creates the app's two notification channels on Android 8.0 and later, removes a channel by id,
 * and builds the PendingIntents that notifications carry. On 8.0 and later a notification posted
 * to a channel that was never created is not shown, so init has to run before either channel id is
 * used. All PendingIntent helpers share the same flag set from flags().
 */
package com.galleza.mlearningx.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galleza.mlearningx.R;

/**
 * The notification channels the app posts to, and the PendingIntents of its notifications.
 */
public final class NotifyChannels {

    /** Download queue progress (DownloadQueueService). */
    public static final String CHANNEL_DEFAULT = "default-channel";
    /** Push messages (FCMMessagingService). */
    public static final String CHANNEL_EVENTS = "notify_channel_events";

    private NotifyChannels() {
    }

    public static void init(Context context) {
        // Channels exist only from API 26; below that there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // progress updates come often, so this channel stays silent
        NotificationChannel downloads = new NotificationChannel(CHANNEL_DEFAULT,
                context.getString(R.string.title_download_queue), NotificationManager.IMPORTANCE_LOW);
        // Default importance lets push messages make a sound, unlike the low-importance download
        // channel.
        NotificationChannel events = new NotificationChannel(CHANNEL_EVENTS,
                context.getString(R.string.title_products_events), NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel whose id already exists does not reset the settings the user changed,
        // so init can run on every start.
        manager.createNotificationChannel(downloads);
        manager.createNotificationChannel(events);
    }

    public static void delete(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.deleteNotificationChannel(channelId);
    }

    public static PendingIntent getPendingActivity(Context context, Intent intent, int requestCode) {
        // requestCode keeps PendingIntents apart when their intents are otherwise equal. If the
        // same code and intent are used again, FLAG_UPDATE_CURRENT reuses the existing
        // PendingIntent and replaces its extras.
        return PendingIntent.getActivity(context, requestCode, intent, flags());
    }

    public static PendingIntent getPendingActivity(Context context, Class<? extends Activity> activity, int requestCode) {
        // An explicit intent for the activity class, with no extras.
        return getPendingActivity(context, new Intent(context, activity), requestCode);
    }

    public static PendingIntent getPendingService(Context context, Intent intent, int requestCode) {
        return PendingIntent.getService(context, requestCode, intent, flags());
    }

    private static int flags() {
        // FLAG_UPDATE_CURRENT lets a later call refresh the extras. From API 23 FLAG_IMMUTABLE is
        // added, so the app that fires the PendingIntent cannot fill in or change the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
