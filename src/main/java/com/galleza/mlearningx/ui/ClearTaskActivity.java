/*
 * Clears the app's task. finishAndRemoveTask starts this activity with flags that wipe the current
 * task, keep it out of recents and skip the animation, then finishes the caller. The new activity
 * finishes at once in onCreate, removing its task from Lollipop on and simply finishing on older
 * versions.
 */
package com.galleza.mlearningx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class ClearTaskActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        } else {
            finish();
        }
    }

    public static void finishAndRemoveTask(Activity activity) {
        Intent intent = new Intent(activity, ClearTaskActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK
                |Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        // Skips finishing the caller when it is already finishing.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
