package com.galleza.mlearningx.storage;

import android.os.Handler;
import android.os.HandlerThread;

import com.galleza.mlearningx.data.DocReqData;
import com.galleza.mlearningx.services.DownloadQueueStatus;
import com.galleza.mlearningx.storage.db.Database;
import com.galleza.mlearningx.storage.db.DocumentQueueDao;

import java.util.List;

/**
 * The document download queue, kept in the database (see DocumentQueueDao). A document is known
 * by its course code, section number and URL; its row stays after the download, with status
 * COMPLETE. Documents are downloaded in the order they were queued.
 */
public final class DocumentQueue {

    /**
     * Runs DocumentDownloadService's work off the caller's thread, one job at a time.
     */
    public final Handler bgHandler;

    public DocumentQueue() {
        HandlerThread thread = new HandlerThread("DocumentQueueHandler");
        thread.start();
        bgHandler = new Handler(thread.getLooper());
    }

    private static DocumentQueueDao dao() {
        return Database.i().documentQueue();
    }

    /**
     * Queues the document as QUEUED at the end of the queue and sets item.id. A document already
     * queued or downloading is left as it is (item.id is still set), unless force.
     *
     * @return whether the document was queued
     */
    public synchronized boolean offer(boolean force, DocReqData item) {
        DocReqData row = dao().select(item);
        if (row != null) {
            item.id = row.id;
            if (!force && (row.downloadStatus == DownloadQueueStatus.QUEUED
                    || row.downloadStatus == DownloadQueueStatus.PROCESSING)) {
                return false;
            }
        }
        item.downloadStatus = DownloadQueueStatus.QUEUED;
        item.downloadId = 0;
        item.downloadQueueId = dao().nextQueueId();
        if (row != null) {
            dao().update(item);
        } else {
            item.id = dao().insert(item);
        }
        return true;
    }

    /**
     * The first queued document, now marked PROCESSING, or null when none is queued.
     */
    public synchronized DocReqData dequeue() {
        DocReqData item = dao().selectFirst(DownloadQueueStatus.QUEUED);
        if (item != null) {
            item.downloadStatus = DownloadQueueStatus.PROCESSING;
            dao().update(item);
        }
        return item;
    }

    /**
     * Stores the item's fields in its row (item.id).
     */
    public synchronized void save(DocReqData item) {
        dao().update(item);
    }

    /**
     * The document whose DownloadManager download has this id, or null.
     */
    public synchronized DocReqData peek(long downloadId) {
        return dao().selectByDownloadId(downloadId);
    }

    /**
     * The row id of the same document, or 0 when it has none.
     */
    public synchronized long getId(DocReqData item) {
        DocReqData row = dao().select(item);
        return (row == null) ? 0 : row.id;
    }

    /**
     * Every document of the course, by section number.
     */
    public synchronized List<DocReqData> select(String crsCode) {
        return dao().selectByCourse(crsCode);
    }

    /**
     * Forgets the document.
     */
    public synchronized boolean remove(DocReqData item) {
        return dao().delete(item);
    }
}
