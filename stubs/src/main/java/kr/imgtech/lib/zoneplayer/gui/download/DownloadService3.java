// Stand-in for the kr.imgtech zoneplayer library (not served by any registry): gui.download.DownloadService3, the service that downloads lecture videos over HTTP.
package kr.imgtech.lib.zoneplayer.gui.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kr.imgtech.lib.zoneplayer.interfaces.ActiveDownload;
import kr.imgtech.lib.zoneplayer.interfaces.IDownloadService;
import kr.imgtech.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.imgtech.lib.zoneplayer.interfaces.ZoneDownloadReqData;

import timber.log.Timber;

/**
 * Downloads the active request's fileName (a URL) into ContentFileManager's file
 * <siteId>/<courseId>/<lectureId>_<name>, one at a time. A partial file is resumed with a Range
 * request. Events go to the request's IDownloadItemListener; the end goes to every registered
 * IDownloadServiceCallback as valueChanged(errorCode, 1 failed | 2 stopped | 3 success).
 */
public class DownloadService3 extends Service {
    private static final String CHANNEL_ID = "zoneplayer-download";
    private static final int NOTIFICATION_ID = 3003;
    private static final long PROGRESS_INTERVAL_MS = 200;

    private final CopyOnWriteArrayList<IDownloadServiceCallback> callbacks = new CopyOnWriteArrayList<>();
    private final AtomicInteger downloadIds = new AtomicInteger();
    private volatile ActiveDownload activeDownload;
    private Worker worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go foreground.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "다운로드", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("다운로드 서비스")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopWorker();
        super.onDestroy();
    }

    private final IDownloadService.Stub binder = new IDownloadService.Stub() {
        @Override
        public boolean registerCallback(IDownloadServiceCallback callback) {
            return callbacks.addIfAbsent(callback);
        }

        @Override
        public boolean unregisterCallback(IDownloadServiceCallback callback) {
            return callbacks.remove(callback);
        }

        @Override
        public ActiveDownload getActiveDownload() {
            return activeDownload;
        }

        @Override
        public void setActiveDownload(ActiveDownload download) {
            activeDownload = download;
        }

        @Override
        public void startDownload() {
            synchronized (DownloadService3.this) {
                if (activeDownload == null || (worker != null && worker.isAlive())) return;
                worker = new Worker(activeDownload);
                worker.start();
            }
        }

        @Override
        public void stopDownload() {
            stopWorker();
        }

        @Override
        public void cancelAllDownload() {
            stopWorker();
            activeDownload = null;
        }
    };

    private void stopWorker() {
        Worker w;
        synchronized (this) {
            w = worker;
        }
        if (w == null) return;
        w.cancel();
        try {
            w.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private class Worker extends Thread {
        private final ActiveDownload download;
        private volatile boolean cancelled = false;
        private volatile HttpURLConnection connection;

        Worker(ActiveDownload download) {
            super("DownloadService3-worker");
            this.download = download;
        }

        void cancel() {
            cancelled = true;
            // Unblocks a read in progress.
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        @Override
        public void run() {
            ZoneDownloadReqData req = download.DOWNLOAD_REQ_DATA;
            int id = downloadIds.incrementAndGet();
            req.downloadId = id;
            ContentFileManager files = ContentFileManager.getInstance(DownloadService3.this);
            File file = files.makeFile(files.makeSubDirectory(req.siteId, req.courseId),
                    req.lectureId, files.parseFileName(req.fileName, true), true);
            int status;
            int errorCode = 0;
            try {
                if (file == null) throw new IOException("파일을 만들 수 없습니다");
                req.filePath = file.getPath();
                notifyStatus(id, 0, "다운로드 연결 중");
                status = transfer(req, id, file) ? 3 : 2;
            } catch (IOException e) {
                Timber.e(e);
                if (cancelled) {
                    status = 2;
                } else {
                    status = 1;
                    errorCode = 1;
                    notifyStatus(id, 1, e.getMessage());
                }
            } finally {
                HttpURLConnection c = connection;
                if (c != null) c.disconnect();
            }
            if (activeDownload == download) activeDownload = null;
            for (IDownloadServiceCallback callback : callbacks) {
                try {
                    callback.valueChanged(errorCode, status);
                } catch (RemoteException e) {
                    Timber.e(e);
                }
            }
        }

        /**
         * Returns true when the whole file is in, false when cancelled.
         */
        private boolean transfer(ZoneDownloadReqData req, int id, File file) throws IOException {
            long done = file.length();
            HttpURLConnection c = (HttpURLConnection) new URL(req.fileName).openConnection();
            connection = c;
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (done > 0) c.setRequestProperty("Range", "bytes=" + done + "-");
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // A 200 answer sends the whole file again.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) done = 0;
            String length = c.getHeaderField("Content-Length");
            long total = (length != null) ? done + Long.parseLong(length) : -1;

            long now = System.currentTimeMillis();
            if (req.createTime == 0) req.createTime = now;
            req.startTime = now;
            req.endTime = 0;
            req.totalSize = total;
            req.fileId = ContentsDatabase2.getInstance(DownloadService3.this).putFileInfo(req);
            try {
                download.DOWNLOAD_LISTENER.onGetFileInformation(id, 4, 0, total, req.createTime, req.startTime, 0);
            } catch (RemoteException e) {
                Timber.e(e);
            }

            long lastProgress = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        updateProgress(id, total, done);
                        lastProgress = now;
                    }
                }
            }
            if (cancelled) return false;
            updateProgress(id, total, done);
            req.totalSize = done;
            req.endTime = System.currentTimeMillis();
            return true;
        }

        /**
         * An unknown length reports the bytes so far as the total.
         */
        private void updateProgress(int id, long total, long done) {
            if (done <= 0) return;
            try {
                download.DOWNLOAD_LISTENER.onUpdateProgress(id, total > 0 ? total : done, done);
            } catch (RemoteException e) {
                Timber.e(e);
            }
        }

        private void notifyStatus(int id, int result, String message) {
            try {
                download.DOWNLOAD_LISTENER.onNotifyStatus(id, 4, result, message);
            } catch (RemoteException e) {
                Timber.e(e);
            }
        }
    }
}
