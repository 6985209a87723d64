// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): the player activity for mlxplayer://player (a renderer, so it only shows its query and reports study history).
package kr.imgtech.lib.zoneplayer.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Opened by VIEW mlxplayer://player?courseid=..&lectureid=..&playcurtime=..&bookmarklist=..&...
 * (stream: vodurl/vodtitle; local file: mrl/playtitle). Nothing is decoded: the time the screen is
 * shown counts as time played at 1x. Each time it stops it sends the app-local broadcast
 * "action_study_history" with "key_study_history" = {"course-id", "lecture-id", "base-time" and
 * "rate-time" (seconds shown since it last started), "current-position" (playcurtime plus all the
 * seconds shown, in playcurtime's unit: seconds), "bookmark-list", "is-playing": false}.
 */
public class PlayerActivity extends Activity {
    public static final String ACTION_STUDY_HISTORY = "action_study_history";
    public static final String KEY_STUDY_HISTORY = "key_study_history";

    private Uri uri;
    private long position;
    private long startedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uri = getIntent().getData();
        Timber.i("play %s", uri);
        position = Long.parseLong(uri.getQueryParameter("playcurtime"));

        StringBuilder text = new StringBuilder();
        String title = uri.getQueryParameter("vodtitle");
        text.append(title != null ? title : uri.getQueryParameter("playtitle")).append("\n\n");
        for (String name : uri.getQueryParameterNames()) {
            text.append(name).append(" = ").append(uri.getQueryParameter(name)).append('\n');
        }
        TextView textView = new TextView(this);
        textView.setText(text);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startedAt = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onStop() {
        super.onStop();
        long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
        position += seconds;
        sendStudyHistory(seconds);
    }

    private void sendStudyHistory(long seconds) {
        String bookmarks = uri.getQueryParameter("bookmarklist");
        try {
            JSONObject history = new JSONObject()
                    .put("course-id", uri.getQueryParameter("courseid"))
                    .put("lecture-id", Integer.parseInt(uri.getQueryParameter("lectureid")))
                    .put("base-time", (double) seconds)
                    .put("rate-time", (double) seconds)
                    .put("current-position", position)
                    .put("bookmark-list", bookmarks != null ? bookmarks : "")
                    .put("is-playing", false);
            Intent intent = new Intent(ACTION_STUDY_HISTORY);
            intent.setPackage(getPackageName());
            intent.putExtra(KEY_STUDY_HISTORY, history.toString());
            sendBroadcast(intent);
        } catch (JSONException e) {
            Timber.e(e);
        }
    }
}
