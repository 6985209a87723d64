/*
 * Builds one user's lecture list for JavaScript by merging lectures stored in the app database
 * with lecture metadata passed in the request JSON. get parses the request and builds a map of the
 * requested lectures keyed by type, course code and open-course code, filling each entry with its
 * played date from preferences. Each database row then takes and removes its matching entry and is
 * emitted with the complete download status. Requested entries left over are emitted without a
 * status, but only if a played date was found. Any exception becomes an error response.
 */
package com.galleza.mlearningx.mlx.lectures

import com.galleza.mlearningx.App
import com.galleza.mlearningx.mlx.browser.ResponseJsonArray
import com.galleza.mlearningx.mlx.data.JSDownloadStatus
import com.galleza.mlearningx.mlx.data.JSLecture
import com.galleza.mlearningx.services.DownloadQueueStatus
import com.galleza.mlearningx.storage.pref.P
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

class DeviceLectureList {
    fun get(paramJson: String): ResponseJsonArray {
        try {
            val jsonObj = JSONObject(paramJson)
            val userUid = jsonObj.optString("user")
            // A missing or empty user returns an error response before any database or preference
            // lookup.
            if (userUid.isEmpty()) return ResponseJsonArray(IllegalArgumentException("user info required"))
            val metaLectMap = getMetaLectures(jsonObj, arrayListOf(userUid))
            if (metaLectMap.isEmpty()) {
                // If no lectures are requested, the result is an empty list, even if the database
                // holds rows for the user.
                return ResponseJsonArray(JSLecture.LECTURES, JSONArray())
            }
            val dbLectures = App.db().lectureList().select(arrayListOf(userUid))
            val jsLectures = ArrayList<JSONObject>()
            for (i in dbLectures.indices) {
                val lType = dbLectures[i].LectureType
                val cCode = dbLectures[i].CrsCode
                val ocCode = dbLectures[i].OpenCrsCode
                // remove lets each map entry match at most one row and leaves only unmatched
                // requests for the second pass; lec is null when a row was not requested, so
                // lsTime is then omitted.
                val lec = metaLectMap.remove(Lec.key(lType, cCode, ocCode))
                val jsDsCode = JSDownloadStatus.toJS(DownloadQueueStatus.COMPLETE)
                val dUserUid = dbLectures[i].userId
                jsLectures.add(jsonObj(dUserUid, lType, cCode, ocCode, jsDsCode, lec?.lsTime))
            }
            val remainsArray = jsLectures.toMutableList()
            metaLectMap.values.forEach { lec ->
                if (lec.user != null) {
                    // Only entries whose played date was found carry a user, and the others are
                    // dropped here.
                    remainsArray.add(jsonObj(lec.user!!, lec.lType, lec.cCode, lec.ocCode, null, lec.lsTime))
                }
            }
            return ResponseJsonArray(JSLecture.LECTURES, JSONArray(remainsArray))

        } catch (e: Exception) {
            Timber.e(e)
            return ResponseJsonArray(e)
        }
    }

    private fun getMetaUsers(jsonObj: JSONObject): List<String> {
        val usersArray = jsonObj.getJSONArray("users")
        val jsUsers = ArrayList<String>()
        for (i in 0 until usersArray.length()) {
            val jsonUserObj = usersArray.getString(i)
            jsUsers.add(jsonUserObj)
        }
        return jsUsers
    }

    private fun getMetaLectures(jsonObj: JSONObject, users: List<String>): MutableMap<String, Lec> {
        val lectsArray = jsonObj.getJSONArray("lectures")
        val jsLectures = ArrayList<Lec>()
        for (i in 0 until lectsArray.length()) {
            val jsonLectObj = lectsArray.getJSONObject(i)
            val lType = jsonLectObj.getInt("lType")
            val cCode = jsonLectObj.getString("cCode")
            val ocCode = jsonLectObj.getString("ocCode")
            val lec = Lec(lType, cCode, ocCode)
            // the first user who has played this lecture owns it
            for (user in users) {
                val playedDate = P.lectureList(user).getVideoPlayedDate(lec.cCode, lec.ocCode)
                // A zero or negative date counts as never played, so the lecture keeps a null user
                // and a null lsTime.
                if (playedDate > 0) {
                    lec.user = user
                    lec.lsTime = playedDate
                    break
                }
            }
            jsLectures.add(lec)
        }
        val lecMap = mutableMapOf<String, Lec>()
        // For duplicate keys, the entry that comes last in array order is kept.
        jsLectures.forEach { lecMap[it.key()] = it }
        return lecMap
    }

    /**
     * dsCode and lsTime are put only when they are non-null, so leftover requests carry no dsCode.
     */
    private fun jsonObj(uid: String, lType: Int, cCode: String, ocCode: String, dsCode: Int?, lsTime: Long?): JSONObject {
        return JSONObject().apply {
            put(JSLecture.lType, lType)
            put(JSLecture.cCode, cCode)
            put(JSLecture.ocCode, ocCode)
            if (dsCode != null) put(JSLecture.dsCode, dsCode)
            if (lsTime != null) put(JSLecture.lsTime, lsTime)
        }
    }

    private class Lec(val lType: Int, val cCode: String, val ocCode: String) {
        var user: String? = null
        var lsTime: Long? = null
        fun key(): String {
            return key(lType, cCode, ocCode)
        }

        companion object {
            fun key(lType: Int, cCode: String, ocCode: String): String {
                // For example, type 1 with codes "A" and "B" gives "1:A:B".
                return "$lType:$cCode:$ocCode"
            }
        }
    }
}
