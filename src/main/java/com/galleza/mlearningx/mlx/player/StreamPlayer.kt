/*
 * Builds a playback link for a lecture section from two HTTP requests and turns the results into a
 * custom-scheme URI. prepare first calls the play-record check URL. It stops with an error
 * response if that request fails or its body carries a response code. Only then does it request
 * the download key and pass that body to getStreamUrl, which joins it to the section URL and adds
 * course, user, title, resume, bookmark and preroll parameters. Any Exception thrown on the way is
 * caught and returned as a ResponseString.
 */
package com.galleza.mlearningx.mlx.player

import android.net.Uri
import com.galleza.mlearningx.R
import com.galleza.mlearningx.data.LectureListItem
import com.galleza.mlearningx.data.SectionListItem
import com.galleza.mlearningx.mlx.browser.ResponseString
import com.galleza.mlearningx.mlx.net.Http
import com.galleza.mlearningx.net.UrlHelper
import com.galleza.mlearningx.services.StudyTimeService
import com.galleza.mlearningx.storage.pref.P
import com.galleza.mlearningx.utils.ResUtils
import java.util.Locale

internal class StreamPlayer {
    fun prepare(lectureListItem: LectureListItem, sectionListItem: SectionListItem): ResponseString {
        return try {
            val http = Http()
            val sb = StringBuilder()

            //check access
            val url1 = UrlHelper.getCrsPlayRecordCheckUrl(lectureListItem, sectionListItem)
            // Fills sb with the check response that getResponseCode inspects next; a failed
            // request returns its error at once.
            var result = http.get(url1, sb)
            if (!result.first) return ResponseString(result.second)

            val code = StudyTimeService.getResponseCode(sb)
            // A non-null code blocks playback. A code starting with the XML parse prefix is
            // stripped into an exception paired with the generic network message, and any other
            // code is passed on under DevicePlayer.RESP_CODE.
            if (code != null) {
                var msg = code.toString()
                if (msg.startsWith("XML_PARSE_ERROR: ")) {
                    msg = msg.replace("XML_PARSE_ERROR: ", "")
                    val e = Exception(msg)
                    val networkErrorMsg = ResUtils.getString(R.string.msg_network_disconnect_format, "XPE")
                    return ResponseString(false, e, "message", networkErrorMsg)
                } else {
                    return ResponseString(false, DevicePlayer.RESP_CODE, msg)
                }
            }

            //get key
            val url2 = UrlHelper.downloadKey(lectureListItem.userId)
            result = http.get(url2, sb)
            if (result.first) {
                //success
                val url = getStreamUrl(lectureListItem, sectionListItem, sb)
                return ResponseString(true, DevicePlayer.URL, url)
            }

            ResponseString(result.second)
        } catch (e: Exception) {
            ResponseString(e)
        }
    }

    private fun getStreamUrl(
        lecture: LectureListItem,
        section: SectionListItem,
        key: StringBuilder
    ): String {
        // mlxplayer://player?siteid=45&courseid=COURSE_ID&lectureid=LECTURE_ID&userid=USER_ID&vodurl=VOD_URL&vodtitle=VOD_TITLE&...
        val vodUrl = String.format(Locale.ENGLISH, "%s?%s", section.secUrl, key)
        val bookmarkList = P.sectionList(lecture.userId, lecture.CrsCode).getBookmarks(section.SecNo)
        // For SecNo 3 and SecName "Intro" this gives "3강. Intro".
        val vodTitle = String.format(Locale.KOREAN, "%d강. %s", section.SecNo, section.SecName)

        //resume position
        val resumeTime = if (section.SecPosition > 0) section.SecPosition else 0L

        return Uri.Builder()
            .scheme(DevicePlayer.SCHEME)
            .authority("player")
            .appendQueryParameter("siteid", "45")
            .appendQueryParameter("courseid", lecture.CrsCode)
            .appendQueryParameter("lectureid", section.SecNo.toString())
            .appendQueryParameter("userid", section.userId)
            .appendQueryParameter("vodurl", vodUrl)
            .appendQueryParameter("vodtitle", vodTitle)
            .appendQueryParameter("playcurtime", resumeTime.toString())
            .appendQueryParameter("bookmarklist", bookmarkList)
            .appendQueryParameter("prerollurl", section.prerollUrl)
            .appendQueryParameter("prerolltime", section.prerollTime)
            .toString()
    }
}
