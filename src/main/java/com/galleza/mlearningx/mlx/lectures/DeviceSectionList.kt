/*
 * Builds the JSON section list for one course and user from a request JSON string. It merges three
 * sources: database section rows, per-section dates and positions kept in preferences, and
 * document files found offline. get parses the request and checks user and cCode. It then has
 * getMetaSections build one Sec per section number from 1 to sCount, and walks the database rows,
 * pairing each row with its Sec by section number. Secs left unpaired are added only when they
 * carry a user and either a play time or files, and the result is wrapped with the video queue's
 * current index and size.
 */
package com.galleza.mlearningx.mlx.lectures

import com.galleza.mlearningx.App
import com.galleza.mlearningx.data.DocReqData
import com.galleza.mlearningx.mlx.browser.ResponseJsonArray
import com.galleza.mlearningx.mlx.data.JSDownloadStatus
import com.galleza.mlearningx.services.DownloadQueueStatus
import com.galleza.mlearningx.storage.pref.P
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

class DeviceSectionList {

    /**
     * Puts the four values under the short keys cCode, sNo, lsTime and vidPos; nothing in this
     * class calls it.
     */
    fun getUpdateJson(crsCode: String, secNo: Int, lsTime: Long, vidPos: Long): JSONObject {
        val obj = JSONObject()
        obj.put("cCode", crsCode)
        obj.put("sNo", secNo)
        obj.put("lsTime", lsTime)
        obj.put("vidPos", vidPos)
        return obj
    }

    /**
     * Any exception, including a missing cCode or sCount key, on which getString and getInt throw,
     * is logged and returned as an error response instead of being thrown.
     */
    operator fun get(paramJson: String): ResponseJsonArray {
        try {
            val jsonObj = JSONObject(paramJson)
            val user = jsonObj.optString("user")
            val users = ArrayList<String>()
            when {
                // An absent or empty user gives an error response; users holds one entry here, but
                // getMetaSections still loops over it and falls back to its first element.
                user.isEmpty() -> return ResponseJsonArray(IllegalArgumentException("user info required"))
                else -> users.add(user)
            }
            val crsCode = getMetaCrsCode(jsonObj)
            when {
                crsCode.isEmpty() -> return ResponseJsonArray(IllegalArgumentException("cCode required"))
            }
            val metaSections = getMetaSections(jsonObj, users, crsCode)
            when {
                // With sCount zero or negative there are no Secs, so an empty sections array is
                // returned before any database query and without the queue fields.
                metaSections.isEmpty() -> return ResponseJsonArray("sections", JSONArray())
            }
            val entities = App.db().sectionList().selectByCourse(users, crsCode, null)
            val jsSections = ArrayList<JSONObject>()
            for (i in entities.indices) {
                val secNo = entities[i].SecNo
                // remove, not get, so that after this loop metaSections holds only sections with
                // no database row; a row whose number is outside 1..sCount gets a null meta and so
                // sends only its code, number and status.
                val meta = metaSections.remove(Sec.key(secNo))
                // A row still marked PROCESSING while the video queue is not downloading is
                // reported as PAUSED.
                val status = when {
                    (App.videoQueue().isDownloading() == false && entities[i].downloadStatus == DownloadQueueStatus.PROCESSING) -> DownloadQueueStatus.PAUSED
                    else -> entities[i].downloadStatus
                }
                jsSections.add(
                    jsonObj(
                        userId = entities[i].userId,
                        cCode = entities[i].CrsCode,
                        sNo = secNo,
                        dsCode = JSDownloadStatus.toJS(status),
                        sec = meta
                    )
                )
            }
            val list = jsSections.toMutableList()
            for (metaSection in metaSections.values) {
                // A leftover Sec is listed only if some user had a play date or offline files
                // exist; a section with only a download date is dropped, because dlTime alone does
                // not pass this test.
                when {
                    (metaSection.user != null && (metaSection.lpTime != null || metaSection.files.isNotEmpty())) -> {
                        list.add(jsonObj(
                            userId = metaSection.user!!,
                            cCode = metaSection.cCode,
                            sNo = metaSection.sNo,
                            dsCode = null,
                            sec = metaSection
                        ))
                    }
                }
            }
            val qSize = App.videoQueue().size()
            val qNow = App.videoQueue().current()
            return ResponseJsonArray("sections", JSONArray(list)).addMore("qNow", qNow).addMore("qSize", qSize)
        } catch (ex: Exception) {
            Timber.e(ex)
            return ResponseJsonArray(ex)
        }
    }

    private fun getMetaCrsCode(jsonObj: JSONObject): String {
        return jsonObj.getString("cCode")
    }

    /**
     * For each section, takes the first user in list order whose preferences show a download or
     * play date above zero, and copies those values; vidPos is copied only together with a play
     * date. Example: sCount 3 gives keys 1, 2, 3 in that order, since the LinkedHashMap keeps
     * insertion order.
     */
    private fun getMetaSections(jsonObj: JSONObject, users: List<String>, crsCode: String): MutableMap<Int, Sec> {
        val docQueue = App.documentQueue()
        val archives = docQueue.select(crsCode)
        val list = ArrayList<Sec>()
        for (i in 0 until jsonObj.getInt("sCount")) {
            val secNo = i + 1
            val sec = Sec(crsCode, secNo)
            for (user in users) {
                val downloadTime = P.sectionList(user, crsCode).getVideoDownloadDate(sec.sNo)
                val lastPlayed   = P.sectionList(user, crsCode).getVideoPlayedDate(sec.sNo)
                val videoTime    = P.sectionList(user, crsCode).getVideoPosition(sec.sNo)
                when {
                    (downloadTime > 0 || lastPlayed > 0) -> {
                        sec.user = user
                        when {
                            downloadTime > 0 -> sec.dlTime = downloadTime
                        }
                        when {
                            lastPlayed > 0 -> {
                                sec.lpTime = lastPlayed
                                sec.vidPos = videoTime
                            }
                        }
                        // Stops at the first matching user, so later users in the list never
                        // override the values.
                        break
                    }
                }
            }
            // Documents whose offlineFile is null or does not exist on disk are left out.
            val files = ArrayList(archives.filter { it.secNo == secNo && it.offlineFile()?.exists() == true })
            when {
                files.isNotEmpty() -> {
                    when {
                        // Files with no recorded user are credited to the first requested user,
                        // which lets the section pass the user check in get.
                        sec.user.isNullOrBlank() -> sec.user = users[0]
                    }
                    sec.files.addAll(files)
                }
            }
            list.add(sec)
        }
        return list.map { it.key() to it }.toMap(LinkedHashMap(list.count()))
    }

    /**
     * Optional keys are written only when present: dsCode is omitted for sections without a
     * database row, and files only when the list is non-empty.
     */
    private fun jsonObj(userId: String, cCode: String, sNo: Int, dsCode: Int?, sec: Sec?): JSONObject {
        val jsonObj = JSONObject()
        jsonObj.put("cCode", cCode)
        jsonObj.put("sNo", sNo)
        when {
            (dsCode != null) -> jsonObj.put("dsCode", dsCode)
        }
        when {
            (sec?.dlTime != null) -> jsonObj.put("dlTime", sec.dlTime ?: 0L)
        }
        when {
            (sec?.lpTime != null) -> {
                jsonObj.put("lpTime", sec.lpTime ?: 0L)
                jsonObj.put("vidPos", sec.vidPos ?: 0L)
            }
        }
        when {
            (sec?.files != null && sec.files.size > 0) -> {
                val files = JSONArray()
                for (f in sec.files) {
                    val file = JSONObject()
                    file.put("fName", f.docTitle)
                    file.put("fUrl", f.downloadUrl)
                    files.put(file)
                }
                jsonObj.put("files", files)
            }
        }
        return jsonObj
    }

    /**
     * Holds one section's merged data; key returns the section number, which getMetaSections and
     * get both use as the map key.
     */
    private class Sec {
        constructor(crsCode: String, secNo: Int) {
            this.cCode  = crsCode
            this.sNo    = secNo
        }

        val cCode: String
        val sNo: Int
        var user: String? = null
        var vidPos: Long? = null
        var lpTime: Long? = null
        var dlTime: Long? = null
        val files: ArrayList<DocReqData> = ArrayList()

        fun key(): Int { return key(sNo) }
        companion object {
            fun key(sNo: Int): Int {
                return sNo
            }
        }
    }
}
