/*
 * Runs offline downloads of section documents one at a time through the platform DownloadManager.
 * enqueue adds items to the app's DocumentQueue. downloadNext, called directly or posted by
 * downloadNextAsync, starts the next queued item only when the manager has no unfinished download,
 * and records the manager's id on that item. When the DOWNLOAD_COMPLETE broadcast arrives,
 * onReceive reads the outcome, handleCompletedDownload copies the temporary file into the document
 * folder and saves the item as COMPLETE or FAILED, and downloadNext then starts the following
 * item. The two halves share the queue and the manager's download ids.
 */
package com.galleza.mlearningx.services;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.data.CachedDocumentFile;
import com.galleza.mlearningx.data.DocReqData;
import com.galleza.mlearningx.data.SectionFile;
import com.galleza.mlearningx.storage.DocumentQueue;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.utils.DocumentFileUtils;
import com.galleza.mlearningx.utils.IOUtils;
import com.galleza.mlearningx.utils.NetworkUtils;
import com.galleza.mlearningx.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import timber.log.Timber;

public final class DocumentDownloadService extends BroadcastReceiver {
    /**
     * Offers each file in list order. The boolean from the single-file enqueue is dropped, so a
     * file whose old offline copy cannot be deleted is skipped without notice.
     */
    public static void enqueue(@NonNull List<SectionFile> visibleFiles) {
        for (SectionFile file : visibleFiles) {
            enqueue(file);
        }
    }

    /**
     * Returns false and queues nothing when an existing offline copy cannot be deleted. Otherwise
     * any old copy is removed first so the new download replaces it, and true is returned.
     */
    public static boolean enqueue(@NonNull SectionFile file) {
        DocumentQueue documentQueue = App.documentQueue();
        if (file.offlineFileExists()) {
            CachedDocumentFile offlineFile = file.offlineFile(false);
            if (offlineFile != null && !offlineFile.delete()) {
                return false;
            }
        }
        // Only adds the item to the queue; no download starts until downloadNext runs.
        documentQueue.offer(false, DocReqData.createItem(file));
        return true;
    }

    /**
     * Runs downloadNext on the queue's background handler instead of the caller's thread.
     */
    public static void downloadNextAsync() {
        App.documentQueue().bgHandler.post(DocumentDownloadService::downloadNext);
    }

    /**
     * Starts at most one download per call. It returns early while the manager reports any
     * unfinished download, and only logs when the queue is empty.
     */
    private static void downloadNext() {
        Timber.v("downloadNext()");
        if (isDownloading()) return;

        DownloadManager downloadManager = NetworkUtils.downloadManager();
        DocumentQueue documentQueue = App.documentQueue();
        DocReqData reqData = documentQueue.dequeue();
        if (reqData != null) {
            Timber.v("downloadNext: %s", reqData);
            DownloadManager.Request request = new DownloadManager.Request(reqData.getUri());
            // The manager writes into the item's temporary file, so that file's parent folder is
            // created first.
            File file = reqData.tmpFile();
            IOUtils.ensureDir(file.getParent());
            request.setAllowedOverRoaming(false)
                    .setTitle(reqData.docTitle)
                    .setDescription(reqData.secName)
                    .setDestinationUri(Uri.fromFile(file));
            // Roaming is refused, but both Wi-Fi and mobile data are allowed.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            if (App.debuggable) {
                // Only debuggable builds let the media scanner index the downloaded file.
                request.allowScanningByMediaScanner();
            }
            // The completion broadcast carries only this id, and handleCompletedDownload finds the
            // item by it through peek, so the id must be saved with the item.
            reqData.downloadId = downloadManager.enqueue(request);
            documentQueue.save(reqData);
        } else Timber.d("downloadNext(reqData is NULL)");
    }

    /**
     * Finishes one download: it stamps the section's download date, copies the temporary file to
     * its document location on success, deletes the temporary file, saves the item's final status
     * and removes the manager's entry.
     */
    private void handleCompletedDownload(long downloadId, boolean statusResult) {
        // A missing id extra arrives as 0 and is ignored here, so nothing is removed from the
        // manager.
        if (downloadId <= 0) return;
        DocumentQueue documentQueue = App.documentQueue();
        DocReqData downloadData = documentQueue.peek(downloadId);
        if (downloadData != null) {
            // The date is stamped for failed downloads too, because this step runs before the
            // outcome is checked.
            P.sectionList("mltests", downloadData.crsCode)
                    .setDocumentDownloadDate(downloadData.secNo, System.currentTimeMillis());
            File tmpFile = downloadData.tmpFile();
            // Created only for a successful download, so a failed one leaves no empty document.
            CachedDocumentFile dstFile = statusResult ? downloadData.offlineFile(true) : null;
            //noinspection ConstantConditions
            if (statusResult && dstFile != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0+: copy through DocumentFile
                        DocumentFile srcDocFile = DocumentFile.fromFile(tmpFile);
                        InputStream is = App.i().getContentResolver().openInputStream(srcDocFile.getUri());
                        // The destination is resolved by DocumentFileUtils.getDownloadFile from
                        // the document root plus three names taken from dstFile: its grandparent
                        // folder's name, its parent folder's name and its own name.
                        CachedDocumentFile secFolderFile = dstFile.getParentFile();
                        CachedDocumentFile crsFolderFile = secFolderFile.getParentFile();
                        CachedDocumentFile dstDocFile = DocumentFileUtils.getDownloadFile(P.docDownloads()
                                .getDocRoot(), crsFolderFile.getName(), secFolderFile.getName(), dstFile.getName(), true);
                        OutputStream os = App.i().getContentResolver().openOutputStream(dstDocFile.getUri());
                        IOUtils.copyStream(is, os, null);
                        is.close(); os.close();
                    } else { // below Android 8.0: use 'java.io.File'
                        // Older versions map dstFile to a plain File path and create its folder
                        // when needed.
                        File downloadFile = PathUtils.getDownloadFile(dstFile);
                        File dstFolder = downloadFile.getParentFile();
                        boolean exists = dstFolder.exists(), created = false;
                        if (!exists) created = dstFolder.mkdirs();
                        // The copy runs only when the folder already existed or mkdirs succeeded.
                        if (exists || created) {
                            IOUtils.copyFile(tmpFile, downloadFile, true);
                        }
                    }
                } catch (IOException e) {
                    Timber.e(e);
                    // The copy failed, e.g. storage full, so the item is saved as FAILED.
                    statusResult = false;
                }
            }
            // The temporary file is deleted whatever the outcome, so no partial download is left
            // behind.
            tmpFile.delete();
            Timber.v("App:Saving..." + (statusResult ? "COMPLETE" : "FAILED"));
            // At this point statusResult reflects both the manager's report and the copy step.
            downloadData.downloadStatus = statusResult ? DownloadQueueStatus.COMPLETE : DownloadQueueStatus.FAILED;
            documentQueue.save(downloadData);
        }
        // Drops the manager's record for this id, whether or not a queue item matched it.
        NetworkUtils.downloadManager().remove(downloadId);
    }

    @Override //BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null &&
                action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // Falls back to 0 when the extra is absent.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            // The status must be read before handleCompletedDownload, because that method removes
            // the download from the manager; a later query would find no row and report failure.
            // downloadNext runs last so the following item starts only once this one is settled.
            boolean statusResult = checkDownloadStatus(context, downloadId);
            handleCompletedDownload(downloadId, statusResult);
            downloadNext();
        }
    }

    /**
     * Returns true only when the manager reports STATUS_SUCCESSFUL for this id. Pending, running,
     * paused and failed states, and an id with no row, all return false after logging the state,
     * plus the reason for paused or failed ones.
     */
    public static boolean checkDownloadStatus(@NonNull Context context, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager downloadManager = NetworkUtils.downloadManager();
        Cursor cursor = downloadManager.query(query);
        try {
            // The query is already filtered by id, and each row's id is still compared before its
            // status is read.
            while (cursor.moveToNext()) {
                long dwId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                if (downloadId == dwId) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int status = cursor.getInt(columnIndex);
                    int reason = cursor.getInt(reasonIndex);
                    if (status == DownloadManager.STATUS_PENDING) {
                        Timber.v("DocumentDownloadStatus PENDING");
                    } else if (status == DownloadManager.STATUS_RUNNING) {
                        Timber.v("DocumentDownloadStatus RUNNING");
                    } else if (status == DownloadManager.STATUS_PAUSED) {
                        // Reason codes not matched here, or in the failed branch below, are logged
                        // as UNKNOWN.
                        String statusText = "UNKNOWN";
                        switch (reason) {
                            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                statusText = "PAUSED_QUEUED_FOR_WIFI";
                                break;
                            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                statusText = "PAUSED_WAITING_FOR_NETWORK";
                                break;
                            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                statusText = "PAUSED_WAITING_TO_RETRY";
                                break;
                            case DownloadManager.PAUSED_UNKNOWN:
                                statusText = "PAUSED_UNKNOWN";
                                break;
                        }
                        Timber.v("DocumentDownloadStatus PAUSED: %s", statusText);
                    } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        Timber.v("DocumentDownloadStatus SUCCESSFUL");
                        return true;
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        String statusText = "UNKNOWN";
                        switch (reason) {
                            case DownloadManager.ERROR_CANNOT_RESUME:
                                statusText = "ERROR_CANNOT_RESUME";
                                break;
                            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                statusText = "ERROR_DEVICE_NOT_FOUND";
                                break;
                            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                statusText = "ERROR_FILE_ALREADY_EXISTS";
                                break;
                            case DownloadManager.ERROR_FILE_ERROR:
                                statusText = "ERROR_FILE_ERROR";
                                break;
                            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                statusText = "ERROR_HTTP_DATA_ERROR";
                                break;
                            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                statusText = "ERROR_INSUFFICIENT_SPACE";
                                break;
                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                statusText = "ERROR_TOO_MANY_REDIRECTS";
                                break;
                            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                statusText = "ERROR_UNHANDLED_HTTP_CODE";
                                break;
                            case DownloadManager.ERROR_UNKNOWN:
                                statusText = "ERROR_UNKNOWN";
                                break;
                        }
                        Timber.e("DocumentDownloadStatus FAILED: %s", statusText);
                    }
                }
            }
        } finally {
            // The cursor is closed in finally, including when the success return leaves the loop
            // early.
            cursor.close();
        }
        return false;
    }

    /**
     * Scans every row the manager's unfiltered query returns and reports true if any row is
     * neither successful nor failed. For example, rows with SUCCESSFUL, FAILED and PAUSED give
     * true, because the paused row counts as unfinished. No rows, or a null cursor, gives false.
     */
    private static boolean isDownloading() {
        DownloadManager.Query query = new DownloadManager.Query();
        DownloadManager downloadManager = NetworkUtils.downloadManager();
        Cursor cursor = downloadManager.query(query);
        boolean result = false;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);
                result |= (status != DownloadManager.STATUS_SUCCESSFUL &&
                        status != DownloadManager.STATUS_FAILED);
            }
            cursor.close();
        }
        return result;
    }
}
