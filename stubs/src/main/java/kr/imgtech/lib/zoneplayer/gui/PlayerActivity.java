// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): the player activity for mlxplayer://player (a renderer, so it only shows its query, reports study history and keeps where a local play stopped).
package kr.imgtech.lib.zoneplayer.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import kr.imgtech.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.imgtech.lib.zoneplayer.util.ConfigurationManager;
import timber.log.Timber;

/**
 * Opened by VIEW mlxplayer://player?courseid=..&lectureid=..&playcurtime=..&bookmarklist=..&...
 * (stream: vodurl/vodtitle; local file: mrl/playtitle, islocalplay=1, fileid). Nothing is decoded: the
 * time the screen is shown counts as time played at 1x. While shown it sends the app-local broadcast
 * "action_study_history" every study period (ConfigurationManager's study_time_period, seconds; none when
 * it is 0) with "is-playing": true, and each time it stops with "is-playing": false. "key_study_history" =
 * {"course-id", "lecture-id", "base-time" and "rate-time" (seconds shown since its last report or start),
 * "current-position" (playcurtime plus all the seconds shown, in playcurtime's unit: seconds),
 * "bookmark-list", "is-playing"}. When a local play stops, its position becomes the file's play_cur_time
 * in ContentsDatabase2, where the next local play of the file starts.
 */
public class PlayerActivity extends Activity {
    public static final String ACTION_STUDY_HISTORY = "action_study_history";
    public static final String KEY_STUDY_HISTORY = "key_study_history";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable periodReport = new Runnable() {
        @Override
        public void run() {
            sendStudyHistory(true);
            handler.postDelayed(this, period * 1000L);
        }
    };
    private Uri uri;
    private long position;
    private long startedAt;
    private int period;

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
        period = ConfigurationManager.getStudyTimePeriod(this);
        if (period > 0) handler.postDelayed(periodReport, period * 1000L);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(periodReport);
        sendStudyHistory(false);
        if ("1".equals(uri.getQueryParameter("islocalplay"))) {
            ContentsDatabase2.getInstance(this).putPlayCurTime(Integer.parseInt(uri.getQueryParameter("fileid")), position);
        }
    }

    /** Reports the whole seconds shown since the last report or start; a part second goes to the next report. */
    private void sendStudyHistory(boolean playing) {
        long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
        startedAt += seconds * 1000;
        position += seconds;
        String bookmarks = uri.getQueryParameter("bookmarklist");
        try {
            JSONObject history = new JSONObject()
                    .put("course-id", uri.getQueryParameter("courseid"))
                    .put("lecture-id", Integer.parseInt(uri.getQueryParameter("lectureid")))
                    .put("base-time", (double) seconds)
                    .put("rate-time", (double) seconds)
                    .put("current-position", position)
                    .put("bookmark-list", bookmarks != null ? bookmarks : "")
                    .put("is-playing", playing);
            Intent intent = new Intent(ACTION_STUDY_HISTORY);
            intent.setPackage(getPackageName());
            intent.putExtra(KEY_STUDY_HISTORY, history.toString());
            sendBroadcast(intent);
        } catch (JSONException e) {
            Timber.e(e);
        }
    }
}
