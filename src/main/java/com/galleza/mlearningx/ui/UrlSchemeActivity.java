/*
 * Handles deep-link URIs that arrive as intent data. onResume first requires a logged-in user,
 * then picks a branch by host. A lecture video link is turned by getVideoRunner into a
 * LectureListItem and section number, then validated and run by AsyncVideoRunner, which downloads
 * the section list and hands the matching section to an offline or streaming player task. A
 * player-guide link on the "mlx" host opens an error report. Every other path finishes the
 * activity at once; the video path keeps it open until the runner's result arrives, and onPause
 * cancels the runner once the activity is finishing.
 */
package com.galleza.mlearningx.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.net.UrlHelper;
import com.galleza.mlearningx.net.downloaders.PlayOfflineTask;
import com.galleza.mlearningx.net.downloaders.PlayStreamTask;
import com.galleza.mlearningx.net.downloaders.SectionListDownloader;
import com.galleza.mlearningx.services.DownloadQueueStatus;
import com.galleza.mlearningx.tasks.BaseTask;
import com.galleza.mlearningx.ui.fragments.UiRefreshProgress;
import com.galleza.mlearningx.utils.DialogUtils;
import com.galleza.mlearningx.utils.NumberUtils;
import com.galleza.mlearningx.utils.StringUtils;
import com.galleza.mlearningx.utils.ToastUtils;

import java.lang.ref.WeakReference;

public class UrlSchemeActivity extends FragmentActivity implements UiRefreshProgress {
    private AsyncVideoRunner videoRunner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without URI data there is nothing to dispatch, so the activity closes at once.
        if (getIntent().getData() == null) {
            finish();
        }
    }

    /**
     * Maps query parameters onto a new LectureListItem: uId, oCode and cCode are copied as
     * strings, while lType, aSeq, cLim and sNo go through NumberUtils.getIntOrZero. For example
     * sNo=3 yields a runner for section 3; safeExecute later rejects blank string fields and a
     * section number below 1.
     */
    private AsyncVideoRunner getVideoRunner(final @NonNull Uri url) {
        String userid = url.getQueryParameter("uId");
        int lecture_type = NumberUtils.getIntOrZero(url.getQueryParameter("lType"));

        LectureListItem item = new LectureListItem();
        item.OpenCrsCode = url.getQueryParameter("oCode");
        item.CrsCode = url.getQueryParameter("cCode");
        item.ApplySeq = NumberUtils.getIntOrZero(url.getQueryParameter("aSeq"));
        item.CrsLimitTime = NumberUtils.getIntOrZero(url.getQueryParameter("cLim"));
        item.LectureType = lecture_type;
        item.userId = userid;

        int secNo = NumberUtils.getIntOrZero(url.getQueryParameter("sNo"));

        return new AsyncVideoRunner(this, item, secNo);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Uri url = getIntent().getData();

        // The login check comes first, so a user who is not logged in falls through to finish()
        // whatever the host.
        if (url != null && doAutoLogin(this)) {
            String host = url.getHost();
            if ("lectures.example".equals(host)) {
                // The null check starts the runner only once, although onResume runs every time
                // the activity returns to the foreground; the early return keeps the activity open
                // for the runner's callback.
                if (videoRunner == null && url.getLastPathSegment() != null
                        && url.getLastPathSegment().equals("mlVideo.asp")) {
                    videoRunner = getVideoRunner(url);
                    videoRunner.safeExecute();

                    return;
                }
            }
            else if ("mlx".equals(host)) {
                // A guide-page path opens the report with the raw query string when a network is
                // available, and otherwise shows a toast asking to enable it; either way the
                // activity then finishes.
                if (url.getPath() != null &&
                        url.getPath().contains(UrlHelper.getMLXPlayGuidePage())) {
                    if (App.hasNetwork()) {
                        MLXBrowser.startPlayerErrorReport(this, url.getQuery());
                    } else
                        ToastUtils.showToast(this, R.string.msg_enable_network_and_retry);
                }
            }
        }

        finish();
    }

    /**
     * The result depends only on App.auth().isLoggedIn(); the context argument is not read.
     */
    private boolean doAutoLogin(final @NonNull Context context) {
        return App.auth().isLoggedIn();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only a finishing activity cancels the runner, so a plain pause leaves a running download
        // untouched.
        if (isFinishing()) {
            BaseTask.safeCancel(videoRunner);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoRunner = null;
    }

    //============================ Additional Methods ============================
    public static boolean canHandle(final @Nullable Uri url) {
        // Matches on the last path segment only; onResume additionally requires the
        // lectures.example host before it starts playback.
        if (url != null && url.getLastPathSegment() != null) {
            return url.getLastPathSegment().equals("mlVideo.asp");
        }
        return false;
    }

    /**
     * Starts this activity with the URI as data; FLAG_ACTIVITY_CLEAR_TOP clears any activities
     * above an existing instance in the task.
     */
    public static void show(final @NonNull Context context, final @NonNull Uri url) {
        Intent i = new Intent(context, UrlSchemeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setData(url);
        context.startActivity(i);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
    }

    /**
     * Downloads the section list for one lecture through SectionListDownloader and plays the
     * requested section when it completes. The activity is held weakly, and each callback does
     * nothing once it has been collected.
     */
    private static class AsyncVideoRunner extends SectionListDownloader {
        private final LectureListItem lectureListItem;
        private final int secNo;
        private final WeakReference<UrlSchemeActivity> refActivity;

        public AsyncVideoRunner(final @NonNull UrlSchemeActivity activity,
                                final @NonNull LectureListItem lectureListItem,
                                final int secNo) {
            super(lectureListItem, false);
            this.lectureListItem = lectureListItem;
            this.secNo = secNo;
            refActivity = new WeakReference<>(activity);
        }

        @Override
        public void onPostCall(Boolean gotItems) {
            UrlSchemeActivity activity = refActivity.get();
            if (activity != null) {

                SectionListItem item = null;
                // The inherited secItems are scanned only when the download succeeded; if several
                // sections share secNo, the last one wins.
                for (int i = 0; gotItems && i < secItems.size(); i++) {
                    if (secItems.item(i).SecNo == secNo) item = secItems.item(i);
                }
                if (item != null) {
                    if (item.videoAvailable()) {
                        // A section whose download status is COMPLETE plays from local storage,
                        // and any other status streams. The return skips both finish() and
                        // super.onPostCall, which leaves the activity open for the player task.
                        if (item.downloadStatus == DownloadQueueStatus.COMPLETE)
                            new PlayOfflineTask(activity, lectureListItem, item).download();
                        else
                            new PlayStreamTask(activity, activity, lectureListItem, item).stream();
                        return;
                    } else
                        ToastUtils.showToast(activity, R.string.player_video_not_supported);
                } else if (gotItems)
                    ToastUtils.showToast(activity, R.string.player_video_error);
                else
                    ToastUtils.showToast(activity, R.string.msg_network_slow);

                activity.finish();
            }

            super.onPostCall(gotItems);
        }

        /**
         * Checks fields in a fixed order and keeps only the first failure: lecture type, user id,
         * open course code, course code, then section number. For example, a link with a valid
         * type, uId and codes but sNo=0 gets "Invalid SecNo".
         */
        public void safeExecute() {

            String msg = null;

            if (!lectureListItem.isFree() && !lectureListItem.isPaid() && !lectureListItem.isBonus())
                msg = "Invalid LectureType";
            else if (StringUtils.isBlank(lectureListItem.userId))
                msg = "Invalid UserId";
            else if (StringUtils.isBlank(lectureListItem.OpenCrsCode))
                msg = "Invalid OpenCrsCode";
            else if (StringUtils.isBlank(lectureListItem.CrsCode))
                msg = "Invalid CrsCode";
            else if (secNo < 1)
                msg = "Invalid SecNo";

            // Debug builds show the specific reason and release builds a generic not-supported
            // message; in both cases the dialog helper ends the activity and no download starts.
            if (StringUtils.isBlank(msg))
                execute();
            else {
                UrlSchemeActivity activity = refActivity.get();
                if (activity != null) {
                    if (App.debuggable)
                        DialogUtils.showAlertDialogAndKillActivity(activity, msg);
                    else
                        DialogUtils.showAlertDialogAndKillActivity(activity, activity.getString(R.string.player_video_not_supported));
                }
            }
        }
    }
}
