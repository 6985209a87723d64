/*
 * Shows a message in an OK/Cancel dialog from any Context by starting this activity with the text
 * as an extra. The dialog's callback finishes the activity.
 */
package com.galleza.mlearningx.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galleza.mlearningx.utils.DialogUtils;

public class AlertDialogActivity extends AppCompatActivity {

    private static final String MESSAGE = "m";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String message = getIntent().getStringExtra(MESSAGE);

        // Every click handled by this callback finishes the activity, so the activity lasts only
        // as long as the dialog.
        DialogUtils.safeShow(this, DialogUtils.initOkCancelDialog(this, message, view -> finish(), false));
    }

    public static void show(Context context, int msgResId) {
        show(context, context.getString(msgResId));
    }

    public static void show(Context context, String message) {
        Intent i = new Intent(context, AlertDialogActivity.class);
        i.putExtra(MESSAGE, message);
        // NEW_TASK is needed when the context is not an activity, such as the application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
