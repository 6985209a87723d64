/*
 * Decides how a lecture section is played and then launches it. prepare picks OfflinePlayer or
 * StreamPlayer and returns a ResponseString. handleAlerts turns a failed ResponseString's code or
 * message into an alert dialog. play opens a player URL as an intent and tracks the playing
 * lecture in preferences and in StudyTimeReceiver.isPlaying. The JSON helpers build a
 * LectureListItem and SectionListItems from a parameter string, copying user, lecture type and
 * course code from the lecture into each section, and getDownloadData is the shared test of
 * whether a section has a local download.
 */
package com.galleza.mlearningx.mlx.player

import android.content.Context
import android.content.Intent
import android.provider.Browser

import androidx.fragment.app.FragmentActivity

import com.galleza.mlearningx.App
import com.galleza.mlearningx.R
import com.galleza.mlearningx.data.LectureListItem
import com.galleza.mlearningx.data.SectionListItem
import com.galleza.mlearningx.mlx.browser.ResponseString
import com.galleza.mlearningx.mlx.data.JSDownloadStatus
import com.galleza.mlearningx.mlx.net.VideoDownloader
import com.galleza.mlearningx.services.StudyTimeReceiver
import com.galleza.mlearningx.storage.pref.P
import com.galleza.mlearningx.utils.DialogUtils
import com.galleza.mlearningx.utils.IntentUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kr.imgtech.lib.zoneplayer.gui.download.ContentsDatabase2
import kr.imgtech.lib.zoneplayer.interfaces.ZoneDownloadData

import org.json.JSONObject

import timber.log.Timber

class DevicePlayer {
	companion object {
		const val SCHEME = "mlxplayer"
		const val RESP_CODE = "respCode"
		const val URL = "url"

		/**
		 * Only failed responses are inspected. A known respCode or a "message" response shows one
		 * alert and returns a new ResponseString(false) instead of data. Success, unknown codes
		 * such as "503" and null responses return data itself from apply.
		 */
		fun handleAlerts(activity: FragmentActivity, data: ResponseString, lecture: LectureListItem, section: SectionListItem): ResponseString = data.apply {
			if (!success) {
				val response = response
				if (responseName == RESP_CODE && response != null) {
					when (response) {
						"3" -> {
							DialogUtils.showAlertDialog(activity, R.string.lecture_time_over)
							return ResponseString(false)
						}
						"4" -> {
							DialogUtils.showAlertDialog(activity, R.string.lecture_being_viewed_already)
							return ResponseString(false)
						}
						"13" -> {
							DialogUtils.showAlertDialog(activity, R.string.lecture_not_available)
							return ResponseString(false)
						}
						"14" -> {
							DialogUtils.showAlertDialog(activity, R.string.lecture_illegal_access)
							return ResponseString(false)
						}
						"-98" -> {
							// For code -98 the dialog reports CrsLimitTime, and the offline
							// wording is chosen when the section is available offline.
							val message = if (section.offlineAvailable()) {
								activity.getString(R.string.lecture_offline_time_limit_over, lecture.CrsLimitTime)
							} else {
								activity.getString(R.string.lecture_time_limit_over, lecture.CrsLimitTime)
							}
							DialogUtils.showAlertDialog(activity, message)
							return ResponseString(false)
						}
						"-99" -> {
							DialogUtils.showAlertDialog(activity, R.string.lecture_offline_not_supported)
							return ResponseString(false)
						}
					}
				} else if (responseName == "message" && response != null) {
					DialogUtils.showAlertDialog(activity, response)
					return ResponseString(false)
				}
			}
		}

		/**
		 * Runs on Dispatchers.Default because OfflinePlayer makes a blocking HTTP call and a
		 * database lookup. With forceOffline true, a section that is not downloaded fails with
		 * ResponseString(false) and does not fall back to streaming; with false, streaming is used
		 * even when a download exists.
		 */
		suspend fun prepare(lectureListItem: LectureListItem, sectionListItem: SectionListItem, forceOffline: Boolean?): ResponseString {
			return withContext(Dispatchers.Default) {
				if (forceOffline == true) {
					// A fileId above zero is the test for a local download; getDownloadData yields
					// an empty ZoneDownloadData when there is no download row.
					if (getDownloadData(sectionListItem).fileId > 0) {
						OfflinePlayer().prepare(lectureListItem, sectionListItem)
					} else {
						ResponseString(false)
					}
				} else if (forceOffline == false) {
					StreamPlayer().prepare(lectureListItem, sectionListItem)
				} else { // forceOffline == null -> play offline if downloaded, otherwise stream
					if (getDownloadData(sectionListItem).fileId > 0) {
						OfflinePlayer().prepare(lectureListItem, sectionListItem)
					} else {
						StreamPlayer().prepare(lectureListItem, sectionListItem)
					}
				}
			}
		}

		fun play(context: Context, lectureListItem: LectureListItem, sectionListItem: SectionListItem, url: String): ResponseString {
			// The lecture is recorded as playing before the launch and is cleared below if the
			// launch fails, so the record stays only when an activity was started.
			P.player().setPlayingLecture(lectureListItem, sectionListItem)
			var e: Exception? = null
			try {
				// A malformed intent URI makes parseUri throw, which the catch below turns into
				// isPlaying = false.
				val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
					// The intent gets the BROWSABLE category and this package's name as
					// Browser.EXTRA_APPLICATION_ID before it is launched.
					addCategory(Intent.CATEGORY_BROWSABLE)
					putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
				}
				StudyTimeReceiver.isPlaying = IntentUtils.safeLaunchActivity(context, intent)
			} catch (ex: Exception) {
				e = ex
				Timber.e(e)
				StudyTimeReceiver.isPlaying = false
			}
			if (!StudyTimeReceiver.isPlaying) {
				P.player().clearPlayingLecture()
			}
			// The exception is returned with the result so callers can report it; it is null when
			// safeLaunchActivity simply returned false.
			return ResponseString(StudyTimeReceiver.isPlaying, e)
		}

		/**
		 * Finds the section's download row through VideoDownloader, then reads the player
		 * library's file details for that row's fileId.
		 */
		fun getDownloadData(sectionListItem: SectionListItem): ZoneDownloadData {
			val dbSectionItem = VideoDownloader.getDBSectionItem(sectionListItem)
			return if (dbSectionItem != null) {
				ContentsDatabase2.getInstance(App.i()).getFileInfoDetail(dbSectionItem.fileId)
			} else {
				ZoneDownloadData()
			}
		}

		/**
		 * Expects an object that holds "lecture" and "section" objects; a missing key or a wrong
		 * type throws JSONException from org.json's get methods.
		 */
		fun getParams(paramJson: String): Pair<LectureListItem, SectionListItem> {
			val obj = JSONObject(paramJson)
			val joLec = obj.getJSONObject("lecture")
			val lectureListItem = getLectureListItem(joLec)
			val joSec = obj.getJSONObject("section")
			val sectionListItem = getSectionListItem(joSec)
			// The section JSON has no user, lecture type or course code, so these are copied from
			// the lecture; getSectionListItems does the same for each element of the array.
			sectionListItem.apply {
				userId = lectureListItem.userId
				LectureType = lectureListItem.LectureType
				CrsCode = lectureListItem.CrsCode
			}
			return Pair(lectureListItem, sectionListItem)
		}

		fun getSectionListItems(lecture: LectureListItem, paramJson: String): List<SectionListItem> {
			val obj = JSONObject(paramJson)
			val jaSec = obj.getJSONArray("sections")
			val sectionListItems = mutableListOf<SectionListItem>()
			// An empty "sections" array gives an empty list.
			for (i in 0 until jaSec.length()) {
				val jo = jaSec.getJSONObject(i)
				val sectionListItem = getSectionListItem(jo)
				sectionListItem.apply {
					userId = lecture.userId
					LectureType = lecture.LectureType
					CrsCode = lecture.CrsCode
				}
				sectionListItems.add(sectionListItem)
			}
			return sectionListItems
		}

		fun getLectureListItem(paramJson: String): LectureListItem {
			val obj = JSONObject(paramJson)
			val joLec = obj.getJSONObject("lecture")
			return getLectureListItem(joLec)
		}

		/**
		 * Every field is read with getString or getInt, so all ten keys are required.
		 */
		private fun getLectureListItem(jo: JSONObject) = LectureListItem().apply {
			userId = jo.getString("uId")
			LectureType = jo.getInt("lType")
			CrsCode = jo.getString("cCode")
			OpenCrsCode = jo.getString("ocCode")
			ApplySeq = jo.getInt("aSeq")
			CrsTerm = jo.getString("cTerm")
			CrsLimitTime = jo.getInt("cLimTime")
			CrsName = jo.getString("cName")
			ProfName = jo.getString("profName")
			profId = jo.getString("profId")
		}

		/**
		 * sNo, sName and urlHD are required; the other keys use opt methods, which give "" or 0
		 * when absent, and dsCode defaults to 0 before JSDownloadStatus.toJAVA maps it.
		 */
		private fun getSectionListItem(jo: JSONObject) = SectionListItem().apply {
			SecNo = jo.getInt("sNo")
			SecName = jo.getString("sName")
			SecUrlSD = jo.optString("urlSD")
			SecUrlHD = jo.getString("urlHD")
			SecPosition = jo.optLong("vidPos")
			SecTime = jo.optInt("vidLen")
			val dsCode = jo.optInt("dsCode", 0)
			downloadStatus = JSDownloadStatus.toJAVA(dsCode)
			prerollUrl = jo.optString("prerollUrl")
			prerollTime = jo.optString("prerollTime")
		}
	}
}
