package com.galleza.mlearningx.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galleza.mlearningx.data.CachedDocumentFile;
import com.galleza.mlearningx.ui.WebBrowserActivity;

public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Starts the activity; a context that is not an Activity starts it in a new task. False when
     * no activity takes the intent or the start fails.
     */
    public static boolean safeLaunchActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return WebBrowserActivity.show(context, intent);
    }

    /**
     * Opens uri in a browser (or whatever app views it).
     */
    public static boolean launchWeb(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return safeLaunchActivity(context, intent);
    }

    /**
     * Opens a mail composer addressed to "to" with subject and body filled in.
     */
    public static boolean launchEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return safeLaunchActivity(context, intent);
    }

    /**
     * Opens the document in an app for its MIME type, with read access granted.
     */
    public static boolean launchDocument(Activity activity, CachedDocumentFile document) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(document.getUri(), document.getType());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return safeLaunchActivity(activity, intent);
    }
}
