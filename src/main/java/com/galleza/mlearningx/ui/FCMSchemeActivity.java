/*
 * Trampoline opened from a push notification. On first creation it skips a message id equal to the
 * last one stored, records the new id, and forwards to the notification's action intent or the
 * default intent. The first onResume after forwarding only sets alreadyRun. A later resume, a
 * duplicate message or a recreated instance restarts SplashActivity with its parent stack and
 * finishes this one.
 */
package com.galleza.mlearningx.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;

import com.galleza.mlearningx.services.FCMMessagingService;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.utils.StringUtils;

public class FCMSchemeActivity extends Activity {
    /**
     * False only until the first onResume, or until a duplicate, missing-intent or restored state
     * sets it. When true, the next resume goes to the splash screen.
     */
    boolean alreadyRun = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.overridePendingTransition(0, 0);

        // A null savedInstanceState means first creation. Only then is the notification processed.
        if (savedInstanceState == null) {
            String messageId = getIntent().getStringExtra("google.message_id");
            String lastMessageId = P.notifications().getLastMessageId();
            // The comparison ignores case, so "abc" stored and "ABC" arriving counts as a
            // duplicate. A blank incoming id is never treated as a duplicate.
            if (StringUtils.isNotBlank(messageId) && messageId.equalsIgnoreCase(lastMessageId)) {
                alreadyRun = true;
                return;
            }
            // The id is stored before forwarding, so a second delivery of the same message goes
            // straight to the splash screen.
            P.notifications().putLastMessageId(messageId);
            String type = getIntent().getStringExtra("actionType");
            String uri = getIntent().getStringExtra("actionUri");
            Intent intent;
            // The action intent is used only when both type and uri are non-blank.
            if (StringUtils.isNotBlank(type) && StringUtils.isNotBlank(uri)) {
                intent = FCMMessagingService.getActionIntent(this, type, uri);
            } else {
                intent = FCMMessagingService.getDefaultIntent(this);
            }
            // Offline without a known action there is nothing to forward; resume goes to the start screen.
            if (intent != null) startActivity(intent); else alreadyRun = true;
        } else {
            alreadyRun = savedInstanceState.getBoolean("alreadyRun");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (alreadyRun) {
            Intent intent = new Intent(this, SplashActivity.class);
            TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();
            finish();
        } else {
            // This first resume follows right after forwarding. Marking it here makes the user's
            // return to this activity go to the splash screen.
            alreadyRun = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always saves true, so a recreated instance never forwards the notification again.
        outState.putBoolean("alreadyRun", true);
    }

    public static void show(Context context, Bundle extras) {
        Intent intent = new Intent(context, FCMSchemeActivity.class);
        // CLEAR_TOP removes activities above an existing FCMSchemeActivity in the task, so the new
        // notification is delivered to that instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(extras);
        context.startActivity(intent);
    }
}
