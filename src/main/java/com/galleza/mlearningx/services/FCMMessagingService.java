/*
 * Receives Firebase Cloud Messaging pushes, turns each one into a system notification, and
 * maintains the device's topic subscriptions. onMessageReceived reads the optional actionType and
 * actionUri data fields, builds the tap intent with getActionIntent or getDefaultIntent, and hands
 * it to sendNotification. onNewToken stores a prefixed token in preferences and then subscribes to
 * topics. The topic helpers check for that stored token first, so they do nothing until a token
 * has been saved.
 */
package com.galleza.mlearningx.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.ui.MLXBrowser;
import com.galleza.mlearningx.utils.NotifyChannels;
import com.galleza.mlearningx.utils.StringUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

import timber.log.Timber;

@Keep
public class FCMMessagingService extends FirebaseMessagingService {
    private static final String TOPIC_DEBUG = "debug";
    private static final String TOPIC_SUBJECTS = "subjects";

    @Override //FirebaseMessagingService
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> payload = message.getData();
        String actionType = null;
        String actionUri = null;
        // Both fields come only from the data map; a message without them, or with either one
        // blank, takes the default intent.
        if (payload != null && payload.size() > 0) {
            if (payload.containsKey("actionType"))
                actionType = payload.get("actionType");
            if (payload.containsKey("actionUri"))
                actionUri = payload.get("actionUri");
        }
        Intent newIntent;
        if (StringUtils.isNotBlank(actionType) && StringUtils.isNotBlank(actionUri)) {
            newIntent = getActionIntent(this, actionType, actionUri);
        } else newIntent = getDefaultIntent(this);
        // No intent means no notification, and getDefaultIntent returns null while offline.
        if (newIntent == null) return;
        sendNotification(this, message, newIntent);
    }

    /**
     * actionType is compared case-insensitively, and actionUri must start with "http", which
     * includes https. pqaResponse opens the URI in MLXBrowser with screen id 0, and openInBrowser
     * hands it to an external viewer. Anything else falls back to getDefaultIntent, so the result
     * can still be null with no network.
     */
    public static Intent getActionIntent(Context context, String actionType, String actionUri) {
        Intent newIntent = null;
        if (actionType.equalsIgnoreCase("pqaResponse") && actionUri.startsWith("http")) {
            newIntent = new Intent(context, MLXBrowser.class);
            // These flags bring an open MLXBrowser forward with the new URL instead of stacking a
            // second copy.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newIntent.putExtra(MLXBrowser.URL, actionUri);
            newIntent.putExtra(MLXBrowser.SCREEN_ID, 0);
        } else if (actionType.equalsIgnoreCase("openInBrowser") && actionUri.startsWith("http")) {
            newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.setData(Uri.parse(actionUri));
        }
        if (newIntent == null) {
            newIntent = getDefaultIntent(context);
        }
        return newIntent;
    }

    /**
     * Opens the MLXBrowser my-courses screen, passing whether the user is paid. Returns null when
     * App.hasNetwork() is false.
     */
    public static Intent getDefaultIntent(Context context) {
        Intent newIntent = null;
        if (App.hasNetwork()) {
            newIntent = MLXBrowser.getMLXMyCrsIntent(context, App.auth().isPaidUser());
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return newIntent;
    }

    /**
     * Shows nothing when the notification service is unavailable or the message has no
     * notification part, so data-only messages are never displayed.
     */
    private static void sendNotification(Context context, RemoteMessage message, Intent intent) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteMessage.Notification notification = message.getNotification();
        if (manager == null || notification == null) return;
        // The current time in milliseconds, narrowed to int (its low 32 bits), serves as both the
        // notification id and the pending-intent request code. Each message therefore gets its own
        // notification instead of replacing the previous one.
        int notifyId = (int) System.currentTimeMillis();
        PendingIntent contentIntent = NotifyChannels.getPendingActivity(context, intent, notifyId);
        String title = notification.getTitle();
        if (StringUtils.isBlank(title))
            title = context.getString(R.string.app_name);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notifyBuilder = new NotificationCompat
                .Builder(context, NotifyChannels.CHANNEL_EVENTS)
                .setSmallIcon(R.drawable.app_notify)
                .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                .setContentTitle(title)
                .setContentText(notification.getBody())
                .setTicker(notification.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent);
        manager.notify(notifyId, notifyBuilder.build());
    }

    @Override //FirebaseMessagingService
    public void onNewToken(String s) {
        if (StringUtils.isNotBlank(s)) {
            Timber.d("Token: %s", s);
            String token = "mlx1_" + s;
            P.notifications().putUserToken(token);
            subscribeToTopics();
        }
    }

    private void subscribeToTopics() {
        // Subscribes only when the stored subject set is non-empty; the debug topic depends on
        // that same condition.
        Set<String> subjects = P.notifications().getSubjects();
        if (subjects != null && subjects.size() != 0) {
            addDebugTopics();
            addSubjectTopics(subjects);
        }
    }

    public static void addDebugTopics() {
        // Debuggable builds with a stored token join the topic debug~topic.
        if (App.debuggable) {
            String token = P.notifications().getUserToken();
            if (StringUtils.isBlank(token)) return;
            addToTopics(TOPIC_DEBUG, "topic");
        }
    }

    public static void addSubjectTopics(Set<String> newSubjects) {
        String token = P.notifications().getUserToken();
        if (StringUtils.isBlank(token)) return;
        for (String subject : newSubjects)
            addToTopics(TOPIC_SUBJECTS, subject);
    }

    private static void addToTopics(String group, String subject) {
        String topic = getTopic(group, subject);
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    /**
     * Joins group and subject with a tilde; for example, subjects and math give subjects~math.
     */
    private static String getTopic(String group, String subject) {
        return String.format("%s~%s", group, subject);
    }

    public static void removeSubjectTopics(Set<String> oldSubjects) {
        String token = P.notifications().getUserToken();
        if (StringUtils.isBlank(token)) return;
        for (String subject : oldSubjects)
            removeFromTopics(TOPIC_SUBJECTS, subject);
    }

    private static void removeFromTopics(String group, String subject) {
        String topic = getTopic(group, subject);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, FCMMessagingService.class);
        context.startService(intent);
    }
}
