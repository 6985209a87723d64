package com.galleza.mlearningx.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.ui.dialogs.EULADialogFragment;
import com.galleza.mlearningx.ui.dialogs.MyAlertDialog;

import timber.log.Timber;

/**
 * Builds and shows the app's dialogs (MyAlertDialog, EULADialogFragment). Every button dismisses
 * its dialog before calling the given listener.
 */
public final class DialogUtils {

    private static final String TAG_EULA = "eula";

    private DialogUtils() {
    }

    /**
     * OK and Cancel. Back or an outside tap counts as Cancel.
     */
    public static MyAlertDialog initOkCancelDialog(Activity activity, String message, View.OnClickListener ok, View.OnClickListener cancel) {
        return initAlertDialog(new MyAlertDialog(activity), message, android.R.string.ok, ok, android.R.string.cancel, cancel);
    }

    /**
     * OK, plus Cancel when withCancel. Without Cancel the dialog can only be closed by OK. ok may
     * be null.
     */
    public static MyAlertDialog initOkCancelDialog(Activity activity, String message, View.OnClickListener ok, boolean withCancel) {
        MyAlertDialog dialog = new MyAlertDialog(activity);
        if (withCancel) {
            return initAlertDialog(dialog, message, android.R.string.ok, ok, android.R.string.cancel, null);
        }
        dialog.setMessage(message);
        dialog.setButton1(android.R.string.ok, dismissThen(dialog, ok));
        dialog.setCancelable(null, null);
        return dialog;
    }

    public static MyAlertDialog initYesNoDialog(Activity activity, String message, View.OnClickListener yes) {
        return initAlertDialog(new MyAlertDialog(activity), message, android.R.string.yes, yes, android.R.string.no, null);
    }

    /**
     * Two buttons with string resources button1 and button2. Back or an outside tap acts like
     * button2. Either listener may be null.
     */
    public static MyAlertDialog initAlertDialog(MyAlertDialog dialog, String message, int button1, View.OnClickListener listener1,
                                                int button2, View.OnClickListener listener2) {
        View.OnClickListener onCancel = listener2 != null ? listener2 : v -> { };
        dialog.setMessage(message);
        dialog.setButton1(button1, dismissThen(dialog, listener1));
        dialog.setButton2(button2, dismissThen(dialog, onCancel));
        dialog.setCancelable(dialog.getButton2(), onCancel);
        return dialog;
    }

    /**
     * Shows the dialog unless the activity is gone. True when it is shown.
     */
    public static boolean safeShow(Activity activity, Dialog dialog) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        try {
            dialog.show();
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    public static void showAlertDialog(Activity activity, int messageId) {
        if (activity == null) return;
        showAlertDialog(activity, activity.getString(messageId));
    }

    /**
     * A message with one OK button.
     */
    public static void showAlertDialog(Activity activity, String message) {
        if (activity == null) return;
        activity.runOnUiThread(() -> safeShow(activity, initOkCancelDialog(activity, message, null, false)));
    }

    public static void showAlertDialogAndKillActivity(Activity activity, int messageId) {
        showAlertDialogAndKillActivity(activity, activity.getString(messageId));
    }

    /**
     * A message whose OK (or back) finishes the activity.
     */
    public static void showAlertDialogAndKillActivity(Activity activity, String message) {
        MyAlertDialog dialog = new MyAlertDialog(activity);
        View.OnClickListener kill = v -> activity.finish();
        dialog.setMessage(message);
        dialog.setButton1(android.R.string.ok, dismissThen(dialog, kill));
        dialog.setCancelable(null, kill);
        safeShow(activity, dialog);
    }

    /**
     * Shows the EULA once; a dialog already showing is left as it is.
     */
    public static void showEULADialog(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_EULA) == null) {
            EULADialogFragment.newInstance().show(fm, TAG_EULA);
        }
    }

    /**
     * Explains the permissions the app needs. OK calls listener with BUTTON_POSITIVE; there is no
     * other way out.
     */
    public static void showPermissionDialog(Activity activity, DialogInterface.OnClickListener listener) {
        MyAlertDialog dialog = new MyAlertDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_need_permissions));
        dialog.setButton1(android.R.string.ok, v -> {
            dialog.dismiss();
            listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        });
        dialog.setCancelable(null, null);
        safeShow(activity, dialog);
    }

    private static View.OnClickListener dismissThen(Dialog dialog, View.OnClickListener listener) {
        return v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        };
    }
}
