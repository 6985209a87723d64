package com.galleza.mlearningx.services;

/**
 * Integer codes kept in DocReqData.downloadStatus. This service sets COMPLETE or FAILED.
 */
public interface DownloadQueueStatus {
    int DEFAULT = 0;
    int QUEUED = 1;
    int PAUSED = 2;
    int STOPPED = 3;
    int PROCESSING = 4;
    int FAILED = 5;
    int SUCCESS = 6;
    int COMPLETE = 7;
}
