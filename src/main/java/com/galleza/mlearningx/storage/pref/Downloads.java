package com.galleza.mlearningx.storage.pref;

import android.content.SharedPreferences;

import com.galleza.mlearningx.services.DownloadQueueStatus;

import timber.log.Timber;

/**
 * State of the video download queue in "downloads.pref": what the user last asked of it
 * (queueStatus 1 queued, 2 paused, 3 stopped; 0 after a reset) and how many items of the current
 * run have finished (the queue position). Each setter commits before returning.
 */
public final class Downloads {
    private static final String QUEUE_STATUS = "queueStatus";
    private static final String QUEUE_POSITION = "queuePosition";

    private SharedPreferences pref = null;

    private SharedPreferences.Editor editor = null;

    public void queuedByUser() {
        putQueueStatus(DownloadQueueStatus.QUEUED);
    }

    public void pausedByUser() {
        putQueueStatus(DownloadQueueStatus.PAUSED);
    }

    public void stoppedByUser() {
        putQueueStatus(DownloadQueueStatus.STOPPED);
    }

    public boolean isQueued() {
        return queueStatus() == DownloadQueueStatus.QUEUED;
    }

    public int queueStatus() {
        return getPref().getInt(QUEUE_STATUS, DownloadQueueStatus.DEFAULT);
    }

    /**
     * Called when the queue has run empty: the next run starts at position 0 and waits for the
     * user to queue again.
     */
    public void queueReset() {
        getEditor().putInt(QUEUE_STATUS, DownloadQueueStatus.DEFAULT);
        getEditor().putInt(QUEUE_POSITION, 0);
        getEditor().commit();
        Timber.v("Queue reset");
    }

    /**
     * Counts one more finished item in the current run.
     */
    public void queuePositionNext() {
        int position = queuePosition() + 1;
        getEditor().putInt(QUEUE_POSITION, position);
        getEditor().commit();
        Timber.v("Queue position: %d", position);
    }

    public int queuePosition() {
        return getPref().getInt(QUEUE_POSITION, 0);
    }

    private void putQueueStatus(int status) {
        getEditor().putInt(QUEUE_STATUS, status);
        getEditor().commit();
        Timber.v("Queue status: %d", status);
    }

    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = P.getPref(prefFileName()).edit();
        }
        return editor;
    }

    private SharedPreferences getPref() {
        if (pref == null) {
            pref = P.getPref(prefFileName());
        }
        return pref;
    }

    private String prefFileName() {
        return "downloads.pref";
    }
}
