/*
 * Holds status codes and message key strings for reporting download state to JavaScript. It also
 * converts between the app's download status codes and these codes in both directions, and unknown
 * input falls back to DEFAULT either way.
 */
package com.galleza.mlearningx.mlx.data

import com.galleza.mlearningx.services.DownloadQueueStatus

class JSDownloadStatus {
    companion object {
        const val DEFAULT = 0
        const val QUEUED = 1
        private const val PAUSED = 2
        const val PROCESSING = 3
        const val FAILED = 4
        const val COMPLETE = 5

        /**
         * These are key strings, not status codes: they share the companion, but neither
         * conversion ever returns them.
         */
        const val QUEUE_SIZE = "qSize"
        const val QUEUE_NOW = "qNow"
        const val IS_LAST = "isLast"

        // Maps the app's download status codes to the codes used on the JS side
        fun toJS(javaStatus: Int): Int {
            return when (javaStatus) {
                DownloadQueueStatus.QUEUED -> QUEUED
                DownloadQueueStatus.PAUSED -> PAUSED
                DownloadQueueStatus.PROCESSING -> PROCESSING
                DownloadQueueStatus.FAILED -> FAILED
                // SUCCESS and COMPLETE both become COMPLETE, so a round trip through toJS and then
                // toJAVA turns SUCCESS into COMPLETE.
                DownloadQueueStatus.SUCCESS, DownloadQueueStatus.COMPLETE -> COMPLETE
                else -> DEFAULT
            }
        }

        // Maps JS-side status codes back to the app's download status codes
        fun toJAVA(jsStatus: Int): Int {
            return when (jsStatus) {
                QUEUED -> DownloadQueueStatus.QUEUED
                PAUSED -> DownloadQueueStatus.PAUSED
                PROCESSING -> DownloadQueueStatus.PROCESSING
                FAILED -> DownloadQueueStatus.FAILED
                COMPLETE -> DownloadQueueStatus.COMPLETE
                else -> DownloadQueueStatus.DEFAULT
            }
        }
    }
}
