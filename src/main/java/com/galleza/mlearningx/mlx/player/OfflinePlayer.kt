package com.galleza.mlearningx.mlx.player

import android.net.Uri

import com.galleza.mlearningx.App
import com.galleza.mlearningx.R
import com.galleza.mlearningx.data.LectureListItem
import com.galleza.mlearningx.data.SectionListItem
import com.galleza.mlearningx.mlx.browser.ResponseString
import com.galleza.mlearningx.mlx.net.Http
import com.galleza.mlearningx.net.UrlHelper
import com.galleza.mlearningx.services.StudyTimeService
import com.galleza.mlearningx.storage.pref.P
import com.galleza.mlearningx.utils.ResUtils

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale

import kr.imgtech.lib.zoneplayer.IMGApplication
import kr.imgtech.lib.zoneplayer.interfaces.ZoneDownloadData

import timber.log.Timber

class OfflinePlayer {

	/**
	 * Any exception from the checks or from building the URI is returned as ResponseString(e)
	 * instead of being thrown.
	 */
	fun prepare(lectureListItem: LectureListItem, sectionListItem: SectionListItem): ResponseString {
		try {
			return if (App.hasNetwork()) {
				// check play record with the server
				val http = Http()
				val content = StringBuilder()
				// http.get fills content with the body; its Pair holds the success flag and the
				// failure cause, which is passed on with respCode "503".
				val result = http.get(UrlHelper.getCrsPlayRecordCheckUrl(lectureListItem, sectionListItem), content)
				if (!result.first) {
					return ResponseString(false, result.second, DevicePlayer.RESP_CODE, "503")
				}
				// A non-null code means failure; only a null code lets playback continue to URI
				// building.
				val responseCode = StudyTimeService.getResponseCode(content)
				if (responseCode != null) {
					val responseCodeStr = responseCode.toString()
					// A parse failure becomes a "message" response, so handleAlerts shows the
					// network-disconnect text formatted with "XPE", and the parser's detail is
					// kept in the exception.
					if (responseCodeStr.startsWith("XML_PARSE_ERROR: ")) {
						val errMsg = responseCodeStr.replace("XML_PARSE_ERROR: ", "")
						return ResponseString(false, Exception(errMsg),"message", ResUtils.getString(R.string.msg_network_disconnect_format, "XPE"))
					}
					// Any other code is passed as respCode for handleAlerts to map; for example,
					// "4" shows the already-being-viewed alert.
					return ResponseString(false, DevicePlayer.RESP_CODE, responseCodeStr)
				}
				val offlineUrl = getOfflineUrl(lectureListItem, sectionListItem)
				if (offlineUrl != null) ResponseString(true, DevicePlayer.URL, offlineUrl) else ResponseString(false)
			} else {
				// check remain time
				if (lectureListItem.CrsLimitTime < 1) {
					ResponseString(false, DevicePlayer.RESP_CODE, "-99") // respCode -99 denotes no-offline
				} else if (StudyTimeService.limitTimeCheck(lectureListItem)) {
					val offlineUrl = getOfflineUrl(lectureListItem, sectionListItem)
					if (offlineUrl != null) ResponseString(true, DevicePlayer.URL, offlineUrl) else ResponseString(false)
				} else {
					ResponseString(false, DevicePlayer.RESP_CODE, "-98") // respCode -98 denotes time-limit-over
				}
			}
		} catch (e: Exception) {
			return ResponseString(e)
		}
	}

	/**
	 * Returns null when the section has no download (fileId of 0 or less), and prepare turns that
	 * into ResponseString(false).
	 */
	private fun getOfflineUrl(lectureListItem: LectureListItem, sectionListItem: SectionListItem): String? {
		val data = DevicePlayer.getDownloadData(sectionListItem)
		return if (data.fileId > 0) {
			val playUrl = "http://localhost:${IMGApplication.mZoneHttpDPort}${data.filePath}"
			convertZonePlayerData(lectureListItem, sectionListItem, data, playUrl)
		} else {
			null
		}
	}

	private fun convertZonePlayerData(
		lectureListItem: LectureListItem,
		sectionListItem: SectionListItem,
		data: ZoneDownloadData,
		playUrl: String
	): String {
		// extInfo is URL-encoded here, and appendQueryParameter encodes it once more; a null or
		// unencodable value becomes "".
		val extInfo = if (data.extInfo != null) {
			try {
				URLEncoder.encode(data.extInfo, "UTF-8")
			} catch (e: UnsupportedEncodingException) {
				Timber.e(e)
				""
			}
		} else ""
		// Integer.parseInt throws NumberFormatException on null as well as on non-numeric text, so
		// both start playback at 0.
		val playCurTime = try {
			Integer.parseInt(data.playCurTime)
		} catch (e: NumberFormatException) { 0 }
		val sectionListProvider = P.sectionList(lectureListItem.userId, lectureListItem.CrsCode)
		// Bookmarks come from the section list stored for this user and course, and are keyed by
		// section number.
		val bookmarks = sectionListProvider.getBookmarks(sectionListItem.SecNo)
		// For example, lectureId "3" and fileTitle "Intro" give "3강. Intro"; the locale is fixed,
		// so the format does not follow the device setting.
		val playTitle = String.format(Locale.KOREAN, "%s강. %s", data.lectureId, data.fileTitle)
		return Uri.Builder()
			.scheme(DevicePlayer.SCHEME)
			.authority("player")
			.appendQueryParameter("siteid", data.siteId)
			.appendQueryParameter("userid", data.userId)
			.appendQueryParameter("playid", data.playId)
			.appendQueryParameter("lmsurl", data.lmsUrl)
			.appendQueryParameter("lmsreqtime", data.lmsReqTime)
			.appendQueryParameter("authurl", data.authUrl)
			.appendQueryParameter("authreqtime", data.authReqTime)
			.appendQueryParameter("mrl", playUrl)
			.appendQueryParameter("playtitle", playTitle)
			.appendQueryParameter("durationtime", data.totalLength)
			.appendQueryParameter("playcurtime", playCurTime.toString())
			.appendQueryParameter("bookmarklist", bookmarks) // 북마크
			.appendQueryParameter("extinfo", extInfo)
			.appendQueryParameter("islocalplay", "1")
			.appendQueryParameter("fileid", data.fileId.toString())
			.appendQueryParameter("lmsid", data.lmsId.toString())
			.appendQueryParameter("drmauthurl", data.drmAuthUrl)
			.appendQueryParameter("drmauthtime", data.drmAuthTime)
			.appendQueryParameter("drmauthid", data.drmAuthId)
			.appendQueryParameter("deviceinfo", "")
			.appendQueryParameter("subtitlespath", data.subtitlesPath)
			.appendQueryParameter("subtitlescharset", data.subtitlesCharset)
			.appendQueryParameter("courseid", data.courseId)
			.appendQueryParameter("coursename", data.courseName)
			.appendQueryParameter("courseseq", data.courseIndex.toString())
			.appendQueryParameter("teachername", data.teacherName)
			.appendQueryParameter("lectureid", data.lectureId)
			.appendQueryParameter("lecturename", data.lectureName)
			.appendQueryParameter("lectureseq", data.lectureIndex.toString())
			.appendQueryParameter("etcinfo", extInfo)
			.appendQueryParameter("prerollurl", data.prerollUrl)
			.appendQueryParameter("prerolltime", data.prerollTime)
			.toString()
	}
}
