/*
 * Forwards video download commands from the page to DownloadQueueService and the video queue, and
 * reports section status back in JS form. delete works directly on stored section rows. start,
 * resume, pause and stop check a few conditions, send an action to the service and answer true
 * once it has been sent. These five catch any exception and return it as the response instead of
 * throwing.
 */
package com.galleza.mlearningx.mlx.net

import android.content.Context

import com.galleza.mlearningx.App
import com.galleza.mlearningx.data.LectureListItem
import com.galleza.mlearningx.data.SectionListItem
import com.galleza.mlearningx.data.SectionListItems
import com.galleza.mlearningx.data.parsers.CrsListUpdater
import com.galleza.mlearningx.mlx.browser.AndroidBridge
import com.galleza.mlearningx.mlx.browser.ResponseJson
import com.galleza.mlearningx.mlx.browser.ResponseJsonArray
import com.galleza.mlearningx.mlx.browser.ResponseString
import com.galleza.mlearningx.mlx.data.JSDownloadStatus
import com.galleza.mlearningx.services.DownloadQueueService
import com.galleza.mlearningx.services.DownloadQueueStatus
import com.galleza.mlearningx.storage.pref.P

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class VideoDownloader {
    companion object {
        /**
         * Calls setDownloadDelegate on the Default dispatcher and answers with an empty
         * ResponseJson.
         */
        suspend fun setDelegate(
            bridge: AndroidBridge,
            enable: Boolean
        ): ResponseJson {
            return withContext(Dispatchers.Default) {
                bridge.setDownloadDelegate(enable)
                ResponseJson()
            }
        }

        /**
         * For each requested section, the stored row with the same SecNo is deleted locally. The
         * reported status is DEFAULT on success, the row's own status on failure, and the item's
         * status when no row matches. The response also carries the video queue's current item and
         * size.
         */
        fun delete(
            lectureListItem: LectureListItem,
            sectionListItems: List<SectionListItem>,
        ): ResponseJsonArray {
            try {
                val jsSections = JSONArray()
                val dbSectionItems = getDBSectionItems(lectureListItem)
                sectionListItems.forEach { item ->
                    var code = item.downloadStatus
                    dbSectionItems.find { it.SecNo == item.SecNo }?.also {
                        // The lecture's course code is copied onto the row before it is passed to
                        // deleteLocalLecture.
                        it.CrsCode = lectureListItem.CrsCode
                        code = if (CrsListUpdater.deleteLocalLecture(it)) {
                            DownloadQueueStatus.DEFAULT
                        } else it.downloadStatus
                    } ?: run {
                        code = item.downloadStatus
                    }
                    jsSections.put(JSONObject().apply {
                        put("cCode", item.CrsCode)
                        put("sNo", item.SecNo)
                        put("dsCode", JSDownloadStatus.toJS(code))
                    })
                }
                //내부큐상태값을 반환
                val qSize = App.videoQueue().size()
                val qNow = App.videoQueue().current()
                return ResponseJsonArray("sections", jsSections).addMore("qNow", qNow).addMore("qSize", qSize)
            } catch (e: Exception) {
                return ResponseJsonArray(e)
            }
        }

        /**
         * Copies the items into a SectionListItems and hands them to the service; true means only
         * that the enqueue request was made, not that downloading started.
         */
        fun start(
            context: Context,
            lectureListItem: LectureListItem,
            sectionListItems: List<SectionListItem>,
            callbackName: String,
            metaJson: String,
            callback: (dataJson: String, callback: String, metaJson: String) -> Unit,
        ): ResponseString {
            try {
                val list = SectionListItems().apply {
                    sectionListItems.forEach {
                        addSectionListItem(it)
                    }
                }
                DownloadQueueService.actionEnqueue(context, lectureListItem, list)
                return ResponseString(true)
            } catch (e: Exception) {
                return ResponseString(e)
            }
        }

        fun resume(context: Context, sectionListItem: SectionListItem): ResponseString {
            try {
            // Refused only when the item is not PAUSED while the queue is downloading, so a paused
            // item or an idle queue lets the request through. The resume is marked as
            // user-initiated before the service is asked to continue.
            if (sectionListItem.downloadStatus !=
                DownloadQueueStatus.PAUSED && App.videoQueue().isDownloading()) {
                return ResponseString(false)
            }
                P.downloads().queuedByUser()

                DownloadQueueService.actionContinue(context)
                return ResponseString(true)
            } catch (e: Exception) {
                return ResponseString(e)
            }
        }

        fun pause(context: Context, sectionListItem: SectionListItem): ResponseString {
            try {
                // Goes ahead when the item is PROCESSING or the queue is downloading, and answers
                // false only when neither holds.
                if (sectionListItem.downloadStatus != DownloadQueueStatus.PROCESSING && !App.videoQueue().isDownloading()) {
                    return ResponseString(false)
                }
                DownloadQueueService.actionPause(context)
                return ResponseString(true)
            } catch (e: Exception) {
                return ResponseString(e)
            }
        }

        /**
         * Only items that still have a stored row are sent, as those rows, to actionStop. If no
         * row is found, false is returned and the service is not contacted.
         */
        fun stop(
            context: Context,
            lectureListItem: LectureListItem,
            sectionListItems: List<SectionListItem>,
        ): ResponseString {
            try {
                val sectionListItemsShadow = SectionListItems()
                sectionListItems.forEach { item ->
                   getDBSectionItem(item)?.also { sectionListItemsShadow.addSectionListItem(it) }
                }

                return if (sectionListItemsShadow.size() > 0) {
                    DownloadQueueService.actionStop(context, lectureListItem, sectionListItemsShadow)
                    ResponseString(true)
                } else {
                    ResponseString(false)
                }
            } catch (e: Exception) {
                return ResponseString(e)
            }
        }

        /**
         * Stored rows for the lecture's user and course, with the section number passed as null,
         * unlike in getDBSectionItem.
         */
        private fun getDBSectionItems(lectureListItem: LectureListItem): List<SectionListItem> =
            App.db().sectionList().selectByCourse(listOf(lectureListItem.userId), lectureListItem.CrsCode, null)
        /**
         * First stored row for that user, course and section number, or null when there is none.
         */
        fun getDBSectionItem(sectionListItem: SectionListItem) =
            App.db().sectionList().selectByCourse(
                listOf(sectionListItem.userId),
                sectionListItem.CrsCode, sectionListItem.SecNo)
                .takeIf { it.isNotEmpty() }?.first()
    }
}
