/*
 * Runs an Android foreground service that works through a stored video download queue one item at
 * a time, using a separately bound DownloadService3 to do the transfer. Intents built by the
 * static action helpers arrive in onStartCommand. Most of them post their work to a private
 * HandlerThread, so enqueue, stop, pause and start steps run one after another off the main
 * thread. startDownloadQueue dequeues the next item into currentDownload and hands it to the
 * download service together with downloadItemListener. valueChanged then routes the result to the
 * success, failure or stopped handler, and those usually call actionContinue to pull the next
 * item. Progress and status changes reach bound clients through the callbacks list and the user
 * through one ongoing notification, while hasNetwork and selfStopper decide whether downloads may
 * run and when the service ends.
 */
package com.galleza.mlearningx.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.IDownloadQueueService;
import com.galleza.mlearningx.IDownloadQueueServiceCallback;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.data.SectionListItems;
import com.galleza.mlearningx.net.UrlHelper;
import com.galleza.mlearningx.storage.VideoQueue;
import com.galleza.mlearningx.storage.db.Database;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.tasks.NetTextTask;
import com.galleza.mlearningx.ui.DownloadQueueActivity;
import com.galleza.mlearningx.utils.IOUtils;
import com.galleza.mlearningx.utils.NotifyChannels;
import com.galleza.mlearningx.utils.PathUtils;
import com.galleza.mlearningx.utils.StringUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import kr.imgtech.lib.zoneplayer.gui.download.ContentFileManager;
import kr.imgtech.lib.zoneplayer.gui.download.DownloadService3;
import kr.imgtech.lib.zoneplayer.interfaces.ActiveDownload;
import kr.imgtech.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.imgtech.lib.zoneplayer.interfaces.IDownloadService;
import kr.imgtech.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.imgtech.lib.zoneplayer.interfaces.ZoneDownloadReqData;

import timber.log.Timber;

// 현재는 video 만 처리할 수 있는 구조임.
public final class DownloadQueueService extends Service {
    //----------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------
    private static final int PROGRESS_MAX_SMOOTH = 1000;
    /**
     * Foreground, progress and pause notifications all use this one id, so each new notification
     * replaces the previous one instead of adding another.
     */
    public static int NOTIFICATION_ID = 1024;
    /**
     * Actions handled by onStartCommand. Any action not listed here only drops the foreground
     * state, which also stops the running download. A null intent or null action is treated as
     * ACTION_STICKY, and that takes the same path as ACTION_START.
     */
    public static final String ACTION_ENQUEUE = "enqueue";
    public static final String ACTION_STICKY = "sticky";
    public static final String ACTION_START = "start";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_CONTINUE = "continue";
    public static final String ACTION_QUIT = "quit";
    public static final String ACTION_STOP = "stop";
    /**
     * Extra keys under which actionEnqueue and actionStop put the lecture and its list of
     * sections.
     */
    private static final String ARGS_LECTURE  = "lecture_item";
    private static final String ARGS_SECTION  = "section_stream_item";
    private static final String ARGS_SECTIONS = "section_stream_items";

    //----------------------------------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------------------------------
    private NotificationManager notificationManager;
    /**
     * Result of the last hasNetwork() check. The network receiver compares the old and new values
     * to detect a reconnect.
     */
    private boolean hasNetwork = false;
    /**
     * Stays null until onServiceConnected runs, so actions handled before the bind completes see
     * no download service.
     */
    private IDownloadService downloadService;
    /**
     * Set by startForeground(title, ...) and cleared by stopForeground().
     */
    private boolean isForeground = false;
    /**
     * Set in selfStopper. It keeps its value between calls unless selfStopper recomputes it with
     * canStopByBinder true, and while it is true every selfStopper call stops the service.
     */
    private boolean isStopping = false;
    /**
     * Set true by actionContinue. Only actionPause with isActive false can clear it, which happens
     * on quit and when the current item is stopped. While false, failures are neither retried nor
     * marked, the network receiver does not restart the queue, and selfStopper drops the
     * foreground.
     */
    private boolean isActive = false;
    /**
     * The download object last given to, or read from, the download service. Its DOWNLOAD_REQ_DATA
     * supplies the fileId once the download has started.
     */
    private ActiveDownload activeDownload;
    /**
     * The queue item being downloaded. The handler thread writes it, and the listener reads it
     * from binder threads, which is why each listener method reads it once into a local.
     */
    private ZoneDownloadReqData currentDownload;
    /**
     * Used by retrying(). When an item is dequeued, this becomes its fileName, or "" if it already
     * held that name. For example, with currentUrl "" a fresh item A sets it to "A"; if A is the
     * next item dequeued again, it goes back to "".
     */
    private String currentUrl = "";
    /**
     * Clients registered through the binder. RemoteCallbackList permits only one
     * beginBroadcast/finishBroadcast pair at a time, so every pair here runs while holding this
     * service's monitor.
     */
    private final RemoteCallbackList<IDownloadQueueServiceCallback> callbacks = new RemoteCallbackList<>();
    /**
     * Runs on its own looper thread, in FIFO order. Queue changes therefore never overlap each
     * other, and a task posted later sees the effects of earlier ones.
     */
    private final Handler handler;
    /**
     * Time of the last progress notification. ProgressRunnable uses it to update the notification
     * at most once a second.
     */
    private long lastUpdate = System.currentTimeMillis();
    /**
     * Highest progress broadcast so far, in thousandths of the file. startDownloadQueue resets it
     * to -1 for each new item so that the item's first value, 0, is still sent.
     */
    private int lastPercentSmooth  = -1;

    //----------------------------------------------------------------------------------------------
    // Accessors
    //----------------------------------------------------------------------------------------------
    private VideoQueue queue() { return App.videoQueue(); }

    /**
     * When this setting is on, hasNetwork also accepts mobile connections, not only Wi-Fi,
     * Ethernet, VPN or WiMAX.
     */
    private boolean dataAllowed() { return P.settings().getDataEnabled(); }

    //----------------------------------------------------------------------------------------------
    // OS Callbacks
    //----------------------------------------------------------------------------------------------
    public DownloadQueueService() {
        // The thread starts in the constructor so that handler exists before onCreate or any post.
        // onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("DownloadQueueServiceHandler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        initNotificationBuilder(false);
        // The filter registers three actions, but onReceive acts only on CONNECTIVITY_ACTION.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        registerReceiver(onNetworkChange, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // 재시작 될 수 있으니 먼저 포그라운드를 하고 들어간다.
        startForegroundDummy("다운로드 서비스 대기");
        // Does nothing once the download service is connected. Before that it starts and binds
        // DownloadService3, and downloadService stays null until onServiceConnected runs later.
        bindDownloadService();
        // Refreshes the stored value so the receiver's before/after comparison starts from the
        // current state.
        hasNetwork = hasNetwork(this);
        String action = (intent == null || intent.getAction() == null) ?
                ACTION_STICKY : intent.getAction();

        switch (action) {
            default:
                // An unknown action ends up here. stopForeground() also asks the download service
                // to stop its download.
                stopForeground();
                break;
            case ACTION_STICKY:
            case ACTION_START:
                actionStart();
                break;
            case ACTION_PAUSE:
                // The pause is recorded at once, before the posted pause task runs.
                // handleDownloadStopped later reads P.downloads().queueStatus() to decide whether
                // the stop is reported as PAUSED or as STOPPED.
                P.downloads().pausedByUser();
                // Passing isActive true keeps the service active. The pause notification offers
                // Continue, and the current item goes back into the queue as PAUSED.
                actionPauseDelayed(true, DownloadQueueStatus.PAUSED, true);
                break;
            case ACTION_QUIT: {
                P.downloads().pausedByUser();
                // The quit task runs on the handler thread after any earlier queued work.
                actionQuitDelayed();
                break;
            }
            case ACTION_ENQUEUE: {
                LectureListItem lecture = intent.getParcelableExtra(ARGS_LECTURE);
                SectionListItems sections = intent.getParcelableExtra(ARGS_SECTIONS);
                // If either extra is missing, the enqueue request is silently ignored.
                if (lecture != null && sections != null) {
                    actionEnqueueDelayed(lecture, sections);
                }
                break;
            }
            case ACTION_CONTINUE: {
                // The queued flag is set before actionContinue, because startDownloadQueueDelayed
                // stops the service when that flag is not set.
                P.downloads().queuedByUser();
                actionContinue();
                break;
            }
            case ACTION_STOP: {
                LectureListItem lecture = intent.getParcelableExtra(ARGS_LECTURE);
                SectionListItems sections = intent.getParcelableExtra(ARGS_SECTIONS);
                // As with enqueue, a stop without both extras does nothing.
                if (lecture != null && sections != null) {
                    actionStopDelayed(lecture, sections);
                }
                break;
            }
        }
        // If the process is killed, the system restarts the service with a null intent, which maps
        // to ACTION_STICKY and resumes the queue.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each teardown step has its own try, so a failed unregister does not skip unbinding.
        try { unregisterReceiver(onNetworkChange); }
        catch (Exception e) { e.printStackTrace(); }
        try { unbindDownloadService(); }
        catch (Exception e) { Timber.e(e); }
        // Passing true removes the ongoing notification along with the foreground state.
        super.stopForeground(true); // notification 지워지게...
        // quitSafely lets messages that are already due finish, then ends the HandlerThread.
        handler.getLooper().quitSafely();
    }

    //----------------------------------------------------------------------------------------------
    // public static actions
    //----------------------------------------------------------------------------------------------
    public static void actionEnqueue(Context context, LectureListItem lecture, SectionListItems sections) {
        // Every static helper sends an explicit intent through
        // ContextCompat.startForegroundService. onStartCommand calls startForegroundDummy before
        // anything else so the service enters the foreground as that start mode requires.
        Intent intent = new Intent(context, DownloadQueueService.class);
        intent.setAction(ACTION_ENQUEUE);
        intent.putExtra(ARGS_LECTURE, lecture);
        intent.putExtra(ARGS_SECTIONS, sections);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, DownloadQueueService.class);
        intent.setAction(ACTION_START);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void actionPause(Context context) {
        Intent intent = new Intent(context, DownloadQueueService.class);
        intent.setAction(ACTION_PAUSE);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void actionContinue(Context context) {
        Intent intent = new Intent(context, DownloadQueueService.class);
        intent.setAction(ACTION_CONTINUE);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void actionStop(Context context, LectureListItem lecture, SectionListItems sections) {
        Intent intent = new Intent(context, DownloadQueueService.class);
        intent.setAction(ACTION_STOP);
        intent.putExtra(ARGS_LECTURE, lecture);
        intent.putExtra(ARGS_SECTIONS, sections);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void actionQuit(Context context) {
        Intent intent = new Intent(context, DownloadQueueService.class);
        intent.setAction(ACTION_QUIT);
        ContextCompat.startForegroundService(context, intent);
    }

    //----------------------------------------------------------------------------------------------
    // Actions
    //----------------------------------------------------------------------------------------------
    private void actionStart() {
        // Start and continue follow the same path.
        actionContinue();
    }

    private void actionPauseDelayed(final boolean isActive, final int pausedStatus, final boolean showContinueAction) {
        // The pause runs on the handler thread, in order with other queue work.
        handler.post(() -> actionPause(isActive, pausedStatus, showContinueAction));
    }

    /**
     * Stops the running download and returns whether the current item was offered back to the
     * queue. Only pausedStatus PAUSED re-offers it and shows the pause notification; STOPPED only
     * stops the download.
     */
    private boolean actionPause(boolean isActive, int pausedStatus, boolean showContinueAction) {
        boolean offered = false;
        // With no connected download service or no current item, nothing happens and false is
        // returned.
        if (downloadService != null && currentDownload != null) {
            try {
                // 진행 중이 아니면 잠시 기다린 후 중지한다.
                if (currentDownload.downloadStatus != DownloadQueueStatus.PROCESSING)
                    Thread.sleep(1000);
                // When the item is not yet PROCESSING, the call above first waits one second on
                // the handler thread before this stop.
                downloadService.stopDownload();
            } catch (RemoteException | InterruptedException e) { Timber.e(e); }

            if (pausedStatus == DownloadQueueStatus.PAUSED) {
                currentDownload.downloadStatus = pausedStatus;
                offered = queue().offer(currentDownload);
            }
            // This can only turn isActive from true to false, never back, so a call with isActive
            // true leaves the flag as it was.
            if (this.isActive) this.isActive = isActive;
            if (pausedStatus == DownloadQueueStatus.PAUSED)
                notifyPause(currentDownload.lectureName, "다운로드 일시정지", showContinueAction);
        }
        return offered;
    }

    private void actionContinue() {
        // 중단되지 않도록, 계속 시행이 되도록, continue 시점에서 isActive 를 강제 변경한다.
        isActive = true;
        // Without a network nothing starts, but isActive is already true, so the network receiver
        // restarts the queue when a connection appears.
        if (hasNetwork(this)) {
            // The notification changes to the running text only when the queue is flagged as
            // queued. startDownloadQueueDelayed checks the same flag again on the handler thread.
            if (P.downloads().isQueued())
                startForegroundDummy("다운로드 서비스 실행 중");
            startDownloadQueueDelayed();
        }
    }

    private void cacheProfImage(LectureListItem item) {
        // Prefers the new professor image URL and falls back to the old one when the new one is
        // blank.
        final String newProfImageUrl = (StringUtils.isNotBlank(item.newProfImageUrl))
                ? item.newProfImageUrl : item.oldProfImageUrl;

        if (StringUtils.isNotBlank(newProfImageUrl)) {
            // fetch() only fills Picasso's cache and has no target. If the new URL fails, the old
            // URL is fetched instead, but only when it is non-blank and different.
            Picasso.with(App.i()).load(newProfImageUrl).fetch(new Callback() {
                @Override
                public void onSuccess() { }

                @Override
                public void onError() {
                    // 기존 url 을 피카소 캐쉬에 올려놓는다.
                    final String oldProfImageUrl = item.oldProfImageUrl;
                    if (!newProfImageUrl.equals(oldProfImageUrl) && StringUtils.isNotBlank(oldProfImageUrl)) {
                        Picasso.with(App.i()).load(oldProfImageUrl).fetch();
                    }
                }
            });
        }
    }

    private void actionEnqueueDelayed(final LectureListItem lecture, final SectionListItems sections) {
        handler.post(() -> actionEnqueue(lecture, sections));
    }

    private void actionEnqueue(LectureListItem lecture, SectionListItems sections) {
        // Each section is offered and announced as QUEUED with fileId -1, because no file exists
        // yet. cacheProfImage runs once per section with the same lecture.
        for (int i = 0; i < sections.size(); i++) {
            SectionListItem section = sections.get(i);
            queue().offer(false, lecture, section);

            broadCastDownloadChange(
                    lecture.CrsCode, String.valueOf(section.SecNo),
                    -1, DownloadQueueStatus.QUEUED
            );
            cacheProfImage(lecture);
        }
        // The queued flag is set before the start task is posted, so that task sees the flag and
        // does not stop the service.
        P.downloads().queuedByUser();
        startDownloadQueueDelayed();
    }

    private void actionStopDelayed(final LectureListItem lecture, final SectionListItems sections) {
        handler.post(() -> actionStop(lecture, sections));
    }

    private void actionStop(LectureListItem lecture, SectionListItems sections) {
        Timber.v("actionStop()");
        boolean isDeleteCurrent = false;

        for (int i = 0; i < sections.size(); i++) {
            SectionListItem section = sections.get(i);
            // Checked against currentDownload, which removing the item from the queue does not
            // change.
            boolean isCurrent = isCurrentDownload(lecture, section);

            // Only sections actually found and removed from the queue are handled. The current
            // item's download is stopped without being re-offered, which also clears isActive. For
            // any other item, the partial file at the path built from courseId, lectureId and
            // fileName is deleted.
            if (queue().remove(lecture, section)) {
                if (isCurrent) {
                    P.downloads().stoppedByUser();
                    actionPause(false, DownloadQueueStatus.STOPPED, false);
                }
                if (!isCurrent) {
                    ZoneDownloadReqData item = VideoQueue.createItem(lecture, section);
                    if (item != null) {
                        ContentFileManager fileManager = ContentFileManager.getInstance(this);
                        File directory = fileManager.makeSubDirectory("45", item.courseId);
                        File videoFile = fileManager.makeFile(directory, item.lectureId, ContentFileManager.getInstance(this).parseFileName(item.fileName, true), false);
                        if (videoFile != null)
                            fileManager.deleteFile(videoFile.getPath());
                    }
                }
                // Posted so it runs after this task. currentDownload is read at that later time,
                // so -1 is sent for items that were not current, or when the current item has been
                // cleared by then.
                handler.post(() -> {
                    int fileId = (isCurrent && currentDownload != null)
                            ? currentDownload.fileId : -1;
                    broadCastDownloadChange(lecture.CrsCode, String.valueOf(section.SecNo), fileId, DownloadQueueStatus.STOPPED);
                });
                // Tracks whether any of the removed sections was the one being downloaded.
                isDeleteCurrent |= isCurrent;
            }
        }
        if (isDeleteCurrent || currentDownload == null) {
            // 돌아가던 파일이 삭제 되었거나
            // 진행 중인 다운로드가 없는 경우, 다음 항목을 꺼낸다
            stopForeground();

            // 일시정지 상태로 변경해서 다시 넣고 broadCastDownloadChange() 전송한다
            ZoneDownloadReqData newItem = queue().dequeue();
            if (newItem != null) {
                // The next item is put back as PAUSED rather than started, so stopping one item
                // does not start another download on its own.
                newItem.downloadStatus = DownloadQueueStatus.PAUSED;
                queue().offer(newItem);
                broadCastDownloadChange(newItem.courseId, newItem.lectureId, newItem.fileId, DownloadQueueStatus.PAUSED);
            }
        }
        // When the last item has been removed, the stored queue state is reset as well.
        resetQueueIfEmpty();
    }

    private void actionQuitDelayed() {
        handler.post(this::actionQuit);
    }

    private void actionQuit() {
        // Pausing first stops the download, puts the current item back as PAUSED and clears
        // isActive. stopSelfSafe can then end the service if no client is bound.
        actionPause(false, DownloadQueueStatus.PAUSED, false);
        stopSelfSafe();
        stopForeground();
    }

    //----------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------
    private boolean isCurrentDownload(LectureListItem lecture, SectionListItem section) {
        // Items match on course code and on lectureId, which holds the section number as text, so
        // an item matches when lectureId equals String.valueOf(section.SecNo).
        return     currentDownload != null
                && currentDownload.courseId.equals(lecture.CrsCode)
                && currentDownload.lectureId.equals(String.valueOf(section.SecNo));
    }

    private void startDownloadQueueDelayed() {
        // The queued check runs on the handler thread, after earlier posted work such as an
        // enqueue.
        handler.post(() -> {
            if (P.downloads().isQueued()) {
                startDownloadQueue();
            } else {
                stopSelfSafe();
            }
        });
    }

    private void startDownloadQueue() {
        // The download service is not bound yet. onServiceConnected calls actionContinue later,
        // which tries again.
        if (downloadService == null) {
            stopForeground();
            return;
        }
        try {
            activeDownload = downloadService.getActiveDownload();
            // Only one download runs at a time. If the download service already holds an active
            // download, nothing is dequeued.
            if (activeDownload == null) {
                ZoneDownloadReqData newItem = queue().dequeue();
                if (newItem != null) {
                    currentDownload = newItem;
                    // Switches the retry marker for the new item; see currentUrl.
                    currentUrl = currentUrl.equals(currentDownload.fileName) ? "" : currentDownload.fileName;

                    lastPercentSmooth = -1;
                    // The order matters: the foreground notification is shown first, then the item
                    // is wrapped with the listener and installed, and only then is the download
                    // started.
                    startForegroundCurrent(currentDownload);
                    activeDownload = new ActiveDownload(currentDownload, downloadItemListener);
                    downloadService.setActiveDownload(activeDownload);
                    downloadService.startDownload();
                } else {
                    // The queue is empty, so the stored state is reset, the foreground is dropped
                    // and the service may stop.
                    resetQueueIfEmpty();
                    stopForeground();
                    stopSelfSafe();
                }
            }
        } catch (RemoteException e) {
            Timber.e(e);
        }
    }

    private void resetQueueIfEmpty() {
        // hasItem() false means nothing is left, so the stored queue position and status are
        // cleared.
        if (!App.videoQueue().hasItem()) {
            P.downloads().queueReset();
        }
    }

    private boolean moveVideoFile() {
        File source = new File(currentDownload.filePath);
        String fileName = source.getName();
        String lecturePath = PathUtils.getLecturesVideoPath(
                currentDownload.courseId,
                Integer.parseInt(currentDownload.lectureId)
        );
        File target = new File(lecturePath);
        IOUtils.ensureDir(target);
        target = new File(target, fileName);
        if (target.exists()) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
        }
        try {
            return IOUtils.copyFile(source, target, true);
        } catch (IOException e) {
            Timber.e(e);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            source.delete();
        }
        return false;
    }

    /**
     * Sends a completion event for one downloaded section. The constructor builds the URL from the
     * stored lecture and section rows. Any failure, such as a non-numeric lectureId or a lookup
     * error, leaves requestUrl null, and call() then returns null without a request.
     */
    private static class NotifyDownloadComplete extends NetTextTask {
        NotifyDownloadComplete(String userId, String courseId, String lectureId) {
            super();
            try {
                int lectureIndex = Integer.parseInt(lectureId);
                Database db = App.db();
                LectureListItem    lItem = db.lectureList().selectByCourse           (userId, courseId);
                SectionListItem sectItem = db.sectionList().selectByCourseSection(userId, courseId, lectureIndex);
                requestUrl = UrlHelper.getCrsDownloadEventUrl(lItem, sectItem);
            } catch (Exception e) {
                Timber.e(e);
                requestUrl = null;
            }
        }

        @Override
        public StringBuilder call() {
            // Sends the request only when the constructor produced a URL.
            if (requestUrl != null) {
                return super.call();
            }
            return null;
        }
    }

    void notifyDownloadCompleteAsync(String userId, String courseId, String lectureId) {
        // Both the task's construction, with its database lookups, and execute() run on the
        // handler thread.
        handler.post(() -> new NotifyDownloadComplete(userId, courseId, lectureId).execute());
    }

    //----------------------------------------------------------------------------------------------
    // Download Callback
    //----------------------------------------------------------------------------------------------
    private IDownloadServiceCallback downloadServiceCallback = new IDownloadServiceCallback.Stub() {
        // Runs on a binder thread. The downloading flag is cleared at once, and the rest is
        // posted. Status 3 goes to success, 1 to failure and 2 to stopped; any other value is
        // ignored.
        @Override
        public void valueChanged(int errorCode, int status) {
            queue().setDownloading(false);
            handler.post(() -> {
                debugToastIfFail("valueChanged()", status, null);
                switch (status) {
                    default:
                        break;
                    case 3:
                        handleDownloadSuccess();
                        break;
                    case 1:
                        handleDownloadFailed();
                        break;
                    case 2:
                        handleDownloadStopped();
                        break;
                }
            });
        }
    };

    private void handleDownloadSuccess() {
        // Without both the current item and the download object, there is nothing to record.
        if (currentDownload == null || activeDownload == null) return;

        // The fileId is taken from the request data held by the active download, then the item is
        // saved as COMPLETE and the stored queue position moves on.
        currentDownload.fileId          = activeDownload.DOWNLOAD_REQ_DATA.fileId;
        currentDownload.downloadStatus  = DownloadQueueStatus.COMPLETE;
        queue().save(currentDownload);
        P.downloads().queuePositionNext();

        // lectureId holds the section index as text; a non-numeric value would throw here.
        int lectureIndex = Integer.parseInt(currentDownload.lectureId);
        P.sectionList(currentDownload.userId, currentDownload.courseId)
                .setVideoDownloadDate(lectureIndex, System.currentTimeMillis());

        notifyDownloadCompleteAsync(currentDownload.userId, currentDownload.courseId, currentDownload.lectureId);
        broadCastDownloadChange(
                currentDownload.courseId, currentDownload.lectureId,
                currentDownload.fileId, DownloadQueueStatus.SUCCESS
        );
        // Moves straight on to the next queued item.
        actionContinue();
    }

    private void deleteCurrentFile() {
        if (currentDownload == null) return;
        final String path = currentDownload.filePath;
        // A blank path means no file was created, so nothing is deleted.
        if (!StringUtils.isBlank(path)) {
            new File(path).delete();
        }
    }

    private void handleDownloadFailed() {
        if (currentDownload == null) return;

        // A failure caused by losing the connection is turned into a pause. The item goes back as
        // PAUSED and isActive is unchanged, so the network receiver resumes the queue on
        // reconnect.
        if (!hasNetwork(this)) {
            // 인터넷이 끊긴 경우이다. 이 상황에서의 handleDownloadFailed 는
            // pause 를 해줘야 한다
            actionPause(true, DownloadQueueStatus.PAUSED, false);
            return;
        }
        // After a quit or a stop, isActive is false, and the failure is neither retried nor
        // marked.
        if (!isActive) return;

        // retrying() is true when currentUrl equals the item's fileName. That holds right after a
        // fresh item is dequeued, so a failure then marks the item FAILED. After retryReset() sets
        // currentUrl to "" on reconnect, the next failure takes the else branch: it deletes the
        // partial file and offers the item back for one more try.
        if (retrying()) {
            currentDownload.downloadStatus = DownloadQueueStatus.FAILED;
            queue().save(currentDownload);
            broadCastDownloadChange(currentDownload.courseId, currentDownload.lectureId,
                    currentDownload.fileId, currentDownload.downloadStatus);
        } else {
            // 첫 시도인 경우, 파일 삭제 후 재시도 큐로 들어감
            deleteCurrentFile();
            // If this item is dequeued next, currentUrl becomes its fileName, so a second failure
            // marks it FAILED.
            queue().offer(currentDownload);
        }
        actionContinue();
    }

    private void handleDownloadStopped() {
        if (currentDownload == null) return;

        // PAUSED is reported when the stored queue status is PAUSED, for example after
        // ACTION_PAUSE recorded pausedByUser. Every other case is reported as STOPPED.
        int downloadStatus = (P.downloads().queueStatus() == DownloadQueueStatus.PAUSED) ? DownloadQueueStatus.PAUSED : DownloadQueueStatus.STOPPED;

        broadCastDownloadChange(currentDownload.courseId, currentDownload.lectureId, currentDownload.fileId, downloadStatus);
        // A stop reported as 3 deletes the file and clears currentDownload; a pause keeps the item
        // current. actionStop() may already have reset the queue status when the queue ran empty.
        if (downloadStatus == DownloadQueueStatus.STOPPED) {
            ContentFileManager.getInstance(this).deleteFile(currentDownload.filePath);
            stopForeground();
            stopSelfSafe();
            currentDownload = null;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Notifications
    //----------------------------------------------------------------------------------------------
    private void notifyProgress(String title, String message, int total, int progress) {
        // Includes the Pause action. The bar is indeterminate while progress is 0 or less, and
        // tapping the notification opens DownloadQueueActivity.
        PendingIntent pendingIntent = NotifyChannels.getPendingActivity(this, DownloadQueueActivity.class, 0);
        Notification notification = initNotificationBuilder(true)
                .setContentTitle(title)
                .setContentText(message)
                .setProgress(total, progress, progress <= 0)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(message))
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Builds, but does not post, the notification passed to startForeground. showPause decides
     * whether the Pause action is added.
     */
    private Notification notifyStart(CharSequence title, CharSequence message, boolean showPause) {
        PendingIntent pendingIntent = NotifyChannels.getPendingActivity(this, DownloadQueueActivity.class, 0);
        return initNotificationBuilder(showPause)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .build();
    }

    private void notifyPause(CharSequence title, CharSequence message, boolean showContinueAction) {
        // Uses its own builder instead of initNotificationBuilder, so it offers Continue and Stop
        // but never Pause.
        PendingIntent pendingIntent = NotifyChannels.getPendingActivity(this, DownloadQueueActivity.class, 0);

        // continuePendingIntent stays null when showContinueAction is false.
        PendingIntent continuePendingIntent, quitPendingIntent;
        if (showContinueAction) {
            Intent continueIntent = new Intent(this, DownloadQueueService.class);
            continueIntent.setAction(ACTION_CONTINUE);
            continuePendingIntent = NotifyChannels.getPendingService(this, continueIntent, 0);
        } else {
            continuePendingIntent = null;
        }

        Intent quitIntent = new Intent(this, DownloadQueueService.class);
        quitIntent.setAction(ACTION_QUIT);
        // The Stop button sends ACTION_QUIT, which pauses the current item and may end the
        // service. It does not remove items from the queue.
        quitPendingIntent = NotifyChannels.getPendingService(this, quitIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, NotifyChannels.CHANNEL_DEFAULT)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.ic_media_pause)
                .addAction(android.R.drawable.ic_media_play, getText(R.string.action_continue), continuePendingIntent)
                .addAction(android.R.drawable.ic_delete, getText(R.string.action_stop), quitPendingIntent)
                .setContentIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE).
                build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * The returned builder always carries the Stop action, and the Pause action only when
     * requested. Callers add the title, text and intent.
     */
    private NotificationCompat.Builder initNotificationBuilder(boolean includePauseAction) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotifyChannels.CHANNEL_DEFAULT)
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS);

        if (includePauseAction) {
            Intent pauseIntent = new Intent(this, DownloadQueueService.class);
            pauseIntent.setAction(ACTION_PAUSE);
            PendingIntent pausePendingIntent = NotifyChannels.getPendingService(this, pauseIntent, 0);
            builder.addAction(android.R.drawable.ic_media_pause, getText(R.string.action_pause), pausePendingIntent);
        }
        // As in notifyPause, Stop is wired to ACTION_QUIT.
        Intent stopIntent = new Intent(this, DownloadQueueService.class);
        stopIntent.setAction(ACTION_QUIT);
        PendingIntent stopPendingIntent = NotifyChannels.getPendingService(this, stopIntent, 0);
        builder.addAction(android.R.drawable.ic_delete, getText(R.string.action_stop), stopPendingIntent);
        return builder;
    }

    // 아무 것도 할 것이 없는 대기상태의 DownloadQueueService
    private void startForegroundDummy(String message) {
        // Shows the app name with a status text and no Pause action, used while no item is being
        // downloaded.
        startForeground(getString(R.string.app_name), message, false);
    }

    // 현재 다운로드가 수행되고 있는 상태의 DownloadQueueService
    private void startForegroundCurrent(ZoneDownloadReqData currentDownload) {
        // Shows the item's lecture name and message, with a Pause action.
        startForeground(currentDownload.lectureName, currentDownload.downloadMsg, true);
    }

    // 실제 foreground service를 담당하는 함수
    private void startForeground(CharSequence title, CharSequence message, boolean showPause) {
        // Both start paths go through here, so every foreground notification uses NOTIFICATION_ID.
        startForeground(NOTIFICATION_ID, notifyStart(title, message, showPause));
        isForeground = true;
    }

    private void stopForeground() {
        // Removing the foreground also removes the notification and asks the download service to
        // stop its current download. Any error from that request is logged.
        stopForeground(true);
        try {
            if (downloadService != null) {
                downloadService.stopDownload();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        isForeground = false;
    }

    private void stopSelfSafe() {
        // 바인드된 클라이언트가 없을 때만 종료를 허용한다. Synchronized like the broadcasts, so only
        // one beginBroadcast/finishBroadcast pair is open at a time.
        boolean canStop;
        synchronized (this) {
            // beginBroadcast returns the number of registered callbacks, so 0 means no client is
            // listening.
            canStop = callbacks.beginBroadcast() <= 0;
            callbacks.finishBroadcast();
        }
        selfStopper(canStop);
    }

    //----------------------------------------------------------------------------------------------
    // download service binding
    //----------------------------------------------------------------------------------------------
    private void selfStopper(boolean canStopByBinder) {
        // When no client is bound, stopping is allowed only if nothing is downloading and the
        // queue is not flagged as queued. When a client is bound, isStopping keeps whatever value
        // it had before.
        if (canStopByBinder) {
            isStopping = !queue().isDownloading() && !P.downloads().isQueued();
        }
        // A service that is no longer active gives up the foreground even if it keeps running.
        if (!isActive) {
            stopForeground();
        }
        // Drops the foreground and stops the service with stopSelf.
        if (isStopping) {
            isStopping = true;
            stopForeground();
            stopSelf(); // 종료
        }
    }

    private void bindDownloadService() {
        // Once the service is connected, further start commands do not bind it again.
        if (downloadService == null) {
            // 다운로드 서비스가 실질적으로 다운로드를 진행하는 곳이므로 강제 실행하고, 연결되도록 한다.
            ContextCompat.startForegroundService(this, new Intent(this, DownloadService3.class));
            bindService(
                    new Intent(this, DownloadService3.class),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
    }

    private void unbindDownloadService() {
        if (downloadService != null) {
            // Unbinds and stops the download service first. The binder reference is still held
            // afterwards and is used to stop and cancel its downloads before it is cleared.
            unbindService(serviceConnection);
            stopService(new Intent(this, DownloadService3.class));
            try {
                downloadService.stopDownload();
                downloadService.cancelAllDownload();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            downloadService = null;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A null binder leaves downloadService null.
            if (service == null) return;
            downloadService = IDownloadService.Stub.asInterface(service);
            boolean registerResult = false;
            if (downloadService != null) {
                try {
                    // Download Service 에 콜백을 등록한다
                    registerResult = downloadService.registerCallback(downloadServiceCallback);
                } catch (RemoteException e) { Timber.e(e); }
            }
            // Only a successful callback registration continues. The follow-up is posted so it
            // runs in order with the other queue work.
            if (registerResult) {
                handler.post(() -> {
                    try {
                        // Adopts any download the service already holds instead of creating a new
                        // one.
                        if (activeDownload == null) {
                            activeDownload = downloadService.getActiveDownload();
                        }
                    } catch (RemoteException e) { Timber.e(e); }

                    // If the service already has an active download but no item is current here,
                    // the next queue item becomes current and the listener is attached to that
                    // download. Without an active download, actionContinue starts the queue
                    // normally.
                    if (activeDownload != null) {
                        if (currentDownload == null) {
                            ZoneDownloadReqData newItem = queue().dequeue();
                            if (newItem != null) {
                                currentDownload = newItem;
                                currentUrl = currentUrl.equals(currentDownload.fileName) ? "" : currentDownload.fileName;
                                startForegroundCurrent(currentDownload);
                                activeDownload.DOWNLOAD_LISTENER = downloadItemListener;
                            }
                        }
                    }
                    // Runs in every case once the service is connected. It starts the queue if the
                    // network and the queued flag allow it.
                    actionContinue();
                });
            } else {
                // The message is shown only in debug builds.
                showDebugToastAsync("Failed to connect Download Service");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // 콜백 등록 해제
            if (downloadService != null) {
                try {
                    downloadService.unregisterCallback(downloadServiceCallback);
                } catch (RemoteException e) { Timber.e(e); }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // Download notification binder callback (service binder)
    //----------------------------------------------------------------------------------------------
    private final IBinder binder = new IDownloadQueueService.Stub() {
        // Clients register here to receive start, change and progress events. The binder is handed
        // out by onBind.
        @Override
        public boolean registerCallback(IDownloadQueueServiceCallback callback) {
            return callbacks.register(callback);
        }

        @Override
        public boolean unregisterCallback(IDownloadQueueServiceCallback callback) {
            return callbacks.unregister(callback);
        }
    };

    /**
     * Each broadcast converts the section text to an int. Failing remote calls are logged, and the
     * loop goes on with the next client.
     */
    private synchronized void broadCastDownloadStarted(String crsCode, String secNo) {
        int size = callbacks.beginBroadcast();
        for (int i = 0; i < size; i++) {
            try {
                callbacks.getBroadcastItem(i).onStarted(crsCode, Integer.parseInt(secNo));
            } catch (RemoteException e) { Timber.e(e); }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Sends a status change for one section. A fileId of -1 is used for items that have no file
     * yet.
     */
    private synchronized void broadCastDownloadChange(String crsCode, String secNo, int fileId, int status) {
        int size = callbacks.beginBroadcast();
        for (int i = 0; i < size; i++) {
            try {
                callbacks.getBroadcastItem(i).onChange(crsCode, Integer.parseInt(secNo), fileId, status);
            } catch (RemoteException e) { Timber.e(e); }
        }
        callbacks.finishBroadcast();
    }

    /**
     * progressMax is always PROGRESS_MAX_SMOOTH when called from ProgressRunnable.
     */
    private synchronized void broadCastDownloadProgress(String crsCode, int secNo, int progressMax, int progress) {
        int size = callbacks.beginBroadcast();
        for (int i = 0; i < size; i++) {
            try {
                callbacks.getBroadcastItem(i).onProgress(crsCode, secNo, progressMax, progress);
            } catch (RemoteException e) { Timber.e(e); }
        }
        callbacks.finishBroadcast();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the callback-registration binder.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After a client unbinds, a stop check is posted with canStopByBinder true, without
        // counting callbacks that are still registered.
        boolean b = super.onUnbind(intent);
        handler.post(() -> selfStopper(true));
        return b;
    }

    //----------------------------------------------------------------------------------------------
    // NETWORK
    //----------------------------------------------------------------------------------------------
    public boolean hasNetwork(Context context) {
        // CONNECTIVITY SERVICE
        ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service, no network is assumed.
        if (connectivityManager == null) return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Level 0 means no usable network, 1 means mobile, and 2 means Ethernet, VPN, Wi-Fi or
        // WiMAX.
        int level = 0;

        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
            int type = activeNetworkInfo.getType();
            switch (type) {
                case ConnectivityManager.TYPE_ETHERNET:
                case ConnectivityManager.TYPE_VPN:
                    level = 2;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    level = 2;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    level = 1;
                    break;
            }
        }
        // Mobile needs the data setting. For example, on mobile (level 1) with data disabled, the
        // check is 1 > 1, which is false, so downloads do not run.
        return (dataAllowed() ? level > 0 : level > 1);
    }

    private BroadcastReceiver onNetworkChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Only a change from no network to network restarts the queue, and only while
                    // the service is active. Losing the network only shows a debug toast; the
                    // resulting download failure then pauses the item.
                    boolean beforeHasNetwork = hasNetwork;
                    hasNetwork = hasNetwork(context);
                    if (isActive) {
                        if (hasNetwork && !beforeHasNetwork) {
                            // Clearing the retry marker lets the current item have one fresh retry
                            // after the reconnect.
                            retryReset();
                            startDownloadQueueDelayed();
                        } else if (!hasNetwork) {
                            showDebugToastAsync("네트워크 오류");
                        }
                    }
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // Download Listener
    //----------------------------------------------------------------------------------------------
    private final IDownloadItemListener downloadItemListener = new IDownloadItemListener.Stub() {
        // A placeholder, so removeCallbacks has a target before the first update. Its total of 1
        // avoids dividing by zero if it ever runs.
        private ProgressRunnable progressRunnable = new ProgressRunnable("", "", "", 0, 1, 0);

        @Override
        public void onUpdateProgress(int downloadId, final long total, final long progress) {
            // Read once: the handler thread may clear or replace the current item meanwhile.
            final ZoneDownloadReqData currentDownload = DownloadQueueService.this.currentDownload;
            if (currentDownload == null) return;
            // Drops any pending progress task so only the newest values are applied.
            handler.removeCallbacks(progressRunnable);
            queue().setDownloading(true);

            // On the first progress report for an item, it is marked PROCESSING, saved on the
            // handler thread and announced to clients as started.
            if (currentDownload.downloadStatus != DownloadQueueStatus.PROCESSING) {
                currentDownload.downloadStatus = DownloadQueueStatus.PROCESSING;
                handler.post(() -> queue().save(currentDownload));
                broadCastDownloadStarted(currentDownload.courseId, currentDownload.lectureId);
            }
            // A new runnable is created each time so removeCallbacks can cancel exactly the last
            // one posted.
            progressRunnable = new ProgressRunnable(
                    currentDownload.lectureName, "다운로드 진행 중",
                    currentDownload.courseId, Integer.parseInt(currentDownload.lectureId),
                    total, progress
            );
            handler.post(progressRunnable);
        }

        @Override
        public void onNotifyStatus(int downloadId, int downloadStatus, int downloadResult, String resultMessage) {
            // A debug toast is shown when downloadResult is 1.
            debugToastIfFail("onNotifyStatus()", downloadResult, resultMessage);

            final ZoneDownloadReqData currentDownload = DownloadQueueService.this.currentDownload;
            if (currentDownload == null) return;

            currentDownload.downloadResult = downloadResult;
            // Results 0 and 4 set the downloading flag, which keeps selfStopper from ending the
            // service.
            if (downloadResult == 0 || downloadResult == 4)
                queue().setDownloading(true);
            // Only reports for the current item's download id change what is shown.
            if (currentDownload.downloadId == downloadId) {
                handler.removeCallbacks(progressRunnable);
                progressRunnable = new ProgressRunnable(
                        currentDownload.lectureName, resultMessage,
                        currentDownload.courseId, Integer.parseInt(currentDownload.lectureId),
                        1, 0); // 보여지는 부분만 업데이트를 하기 때문에 여긴 더미 데이터를 준다.
                handler.post(progressRunnable);
            }
        }

        @Override
        public void onGetFileInformation(int downloadId, int downloadStatus, int downloadResult, long totalSize, long createTime, long startTime, long endTime) {
            final ZoneDownloadReqData currentDownload = DownloadQueueService.this.currentDownload;
            if (currentDownload == null) return;
            // Records the download id that onNotifyStatus compares against later.
            currentDownload.downloadId     = downloadId;
            currentDownload.downloadResult = downloadResult;
            debugToastIfFail("onGetFileInformation()", downloadResult, null);

            // For any result other than 1, the file details are copied and clients are told the
            // item is PROCESSING.
            if (downloadResult != 1) {
                currentDownload.fileId     = activeDownload.DOWNLOAD_REQ_DATA.fileId;
                currentDownload.totalSize  = totalSize;
                currentDownload.createTime = createTime;
                currentDownload.startTime  = startTime;
                currentDownload.endTime    = endTime;
                broadCastDownloadChange(
                        currentDownload.courseId, currentDownload.lectureId,
                        currentDownload.fileId, DownloadQueueStatus.PROCESSING);
            }
        }

        // Holds one progress snapshot and runs on the handler thread, so lastPercentSmooth and
        // lastUpdate are updated from a single thread.
        class ProgressRunnable implements Runnable {
            private final String title;
            private final String message;
            private final String crsCode;
            private final int secNo;
            private final long total;
            private final long progress;

            ProgressRunnable(String title, String message, String crsCode, final int secNo, final long total, final long progress) {
                this.title = title;
                this.message = message;
                this.crsCode = crsCode;
                this.secNo = secNo;
                this.total = total;
                this.progress = progress;
            }

            @Override
            public void run() {
                // progress is a long, so the product does not overflow int. For example, 512 bytes
                // of 2048 gives 512 * 1000 / 2048 = 250.
                int smoothProgress = (int)(progress * PROGRESS_MAX_SMOOTH / total);
                // Only increases are forwarded. A snapshot from onNotifyStatus (total 1, progress
                // 0) gives 0, so it is dropped once any progress has been sent for the item.
                if (smoothProgress > lastPercentSmooth) {
                    broadCastDownloadProgress(crsCode, secNo, PROGRESS_MAX_SMOOTH, smoothProgress);
                    lastPercentSmooth = smoothProgress;
                    long now = System.currentTimeMillis();
                    // Clients get every increase, but the notification is rebuilt at most once a
                    // second.
                    if (now > lastUpdate + 1000) { // 1초에 한번만 업데이트한다
                        notifyProgress(title, message, PROGRESS_MAX_SMOOTH, smoothProgress);
                        lastUpdate = now;
                    }
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------
    // 재시도 상태를 초기화한다
    private void retryReset() {
        // With currentUrl empty, retrying() is false for the current item, so its next failure is
        // retried once.
        currentUrl = "";
    }

    private boolean retrying() {
        // With no current item, this counts as retrying.
        return (currentDownload != null) ? currentUrl.equals(currentDownload.fileName) : true;
    }

    private void debugToastIfFail(String methodName, int errorCode, String resultMessage) {
        // Only error code 1 produces a toast.
        if (errorCode == 1) {
            showDebugToastAsync(String.format("%s(%s)", methodName, (resultMessage != null) ? resultMessage : "FAIL"));
        }
    }

    private void showDebugToastAsync(CharSequence message) {
        // Toasts appear only in debug builds. They are posted so they are created on the handler
        // thread, which has a looper.
        if (App.debuggable)
            handler.post(new AsyncToast(message));
    }

    /**
     * Shows one message when run. showDebugToastAsync posts it on the handler thread.
     */
    private class AsyncToast implements Runnable {
        private CharSequence message;

        AsyncToast(CharSequence message) {
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(DownloadQueueService.this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
