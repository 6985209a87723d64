/*
 * Drives FCMMessagingService directly with RemoteMessage objects built from Bundles. It then reads
 * the notifications that the NotificationManager shadow holds and the intent each tap would start.
 * A second path covers taps that arrive through the launcher: scheme() passes a message's extras
 * to FCMSchemeActivity.show, then runs the activity that call started and reports what that screen
 * starts next. The last test feeds tokens to onNewToken and reads back the stored value.
 */
package com.galleza.mlearningx.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.galleza.mlearningx.net.UrlHelper;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.ui.FCMSchemeActivity;
import com.galleza.mlearningx.ui.MLXBrowser;
import com.galleza.mlearningx.ui.SplashActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Push messages: the notification a message makes, where its tap leads, and a new token. */
@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {
    private static final String ANSWER = "https://lectures.example/pqa/answer.asp?id=7";

    private FCMMessagingService service;

    @Before
    public void setUp() throws IllegalAccessException {
        // A created service with no message yet; each test delivers its own.
        service = Robolectric.buildService(FCMMessagingService.class).create().get();
    }

    private static Bundle bundle(String... pairs) {
        Bundle b = new Bundle();
        // Pairs are read as key then value, so bundle("a", "1", "b", "2") holds a=1 and b=2; an
        // odd count throws.
        for (int i = 0; i < pairs.length; i += 2) {
            b.putString(pairs[i], pairs[i + 1]);
        }
        return b;
    }

    /** A message as FCM delivers it: its data keys, and a notification block when title is given. */
    private static RemoteMessage message(String title, String... data) {
        Bundle b = bundle(data);
        // Only a non-null title adds the gcm.n keys that give the RemoteMessage a notification
        // block. Null gives a data-only message, while an empty title still counts as a
        // notification.
        if (title != null) {
            b.putAll(bundle("gcm.n.e", "1", "gcm.n.title", title, "gcm.n.body", "답변이 등록되었습니다."));
        }
        return new RemoteMessage(b);
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Intent tapOfOnlyNotification() {
        // Requires exactly one posted notification and returns the intent saved in its content
        // PendingIntent.
        assertEquals(1, posted().size());
        return shadowOf(posted().get(0).contentIntent).getSavedIntent();
    }

    /** The launcher hands a tapped background message's extras on, as SplashActivity does. */
    private static Activity scheme(Bundle extras) {
        // show() starts FCMSchemeActivity from a throwaway activity, and the intent it started is
        // then used to build and set up that screen.
        FCMSchemeActivity.show(Robolectric.buildActivity(Activity.class).setup().get(), extras);
        return Robolectric.buildActivity(FCMSchemeActivity.class, shadowOf(Host.app()).getNextStartedActivity()).setup().get();
    }

    @Test
    public void messageMakesANotificationWhoseTapOpensItsPage() {
        service.onMessageReceived(message("질문 답변", "actionType", "pqaResponse", "actionUri", ANSWER));
        Intent tap = tapOfOnlyNotification();
        Notification n = posted().get(0);
        assertEquals("notify_channel_events", n.getChannelId());
        assertEquals("질문 답변", shadowOf(n).getContentTitle());
        assertEquals("답변이 등록되었습니다.", shadowOf(n).getContentText());
        assertEquals(MLXBrowser.class.getName(), tap.getComponent().getClassName());
        assertEquals(ANSWER, tap.getStringExtra("mlx.browser.url"));
    }

    @Test
    public void unknownActionFallsBackToTheCourseList() {
        // The empty title falls back to the app name, and the unknown actionType falls back to the
        // paid course list URL.
        service.onMessageReceived(message("", "actionType", "coupon", "actionUri", ANSWER));
        Intent tap = tapOfOnlyNotification();
        assertEquals(UrlHelper.getMLXMyCrsPaidUrl(), tap.getStringExtra("mlx.browser.url"));
        assertEquals(Host.app().getString(com.galleza.mlearningx.R.string.app_name), shadowOf(posted().get(0)).getContentTitle());
    }

    @Test
    public void launcherTapGoesThroughTheSchemeScreenOnlyOnce() {
        // The same extras, message id included, are passed through the scheme screen twice.
        Bundle extras = bundle("google.message_id", "0:1700", "actionType", "openInBrowser", "actionUri", ANSWER);
        Intent view = shadowOf(scheme(extras)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ANSWER, view.getDataString());

        // The same message again forwards nothing; the app comes up from its start screen.
        Activity again = scheme(extras);
        // The repeat goes to SplashActivity, and the scheme screen finishes itself.
        assertEquals(SplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void dataOnlyOrOfflineUntargetedMessagesPostNothing() {
        // With no title there is no notification. Then, with no active network, a titled message
        // with no action posts nothing either.
        service.onMessageReceived(message(null, "actionType", "pqaResponse", "actionUri", ANSWER));
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        service.onMessageReceived(message("공지"));
        assertTrue(posted().isEmpty());

        // Its tap from the launcher has nothing to forward either: the start screen comes up.
        Activity scheme = scheme(bundle("google.message_id", "0:1701", "actionType", "notice"));
        assertEquals(SplashActivity.class.getName(), shadowOf(scheme).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newTokenIsStoredWithItsPrefix() {
        service.onNewToken("dQw4w9WgXcQ");
        // A blank token after a valid one leaves the stored token with its prefixed first value.
        service.onNewToken(" ");
        assertEquals("mlx1_dQw4w9WgXcQ", P.notifications().getUserToken());
    }
}
