/*
 * Plays a downloaded lecture in the external player after checking that playing it is allowed.
 * call runs the check: online it fetches the server's play-record check, offline it tests the
 * lecture's play limit locally. When play is allowed, call loads the downloaded file's details
 * into data and returns null. onPostCall treats non-null text as a refusal or error code and shows
 * a dialog for it. Null instead stores the playing lecture in preferences, builds a player URI
 * from data and launches it, with StudyTimeReceiver.isPlaying recording whether that worked.
 */
package com.galleza.mlearningx.net.downloaders;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.mlx.player.DevicePlayer;
import com.galleza.mlearningx.net.UrlHelper;
import com.galleza.mlearningx.services.StudyTimeReceiver;
import com.galleza.mlearningx.services.StudyTimeService;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.tasks.NetTextTask;
import com.galleza.mlearningx.utils.DialogUtils;
import com.galleza.mlearningx.utils.IntentUtils;
import com.galleza.mlearningx.utils.ToastUtils;
import com.galleza.mlearningx.utils.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Locale;

import kr.imgtech.lib.zoneplayer.IMGApplication;
import kr.imgtech.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.imgtech.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.imgtech.lib.zoneplayer.util.StringUtil;

import timber.log.Timber;

public class PlayOfflineTask extends NetTextTask {

	private final LectureListItem lectureListItem;
	private final SectionListItem sectionListItem;
	private final WeakReference<FragmentActivity> refActivity;

	public PlayOfflineTask(final FragmentActivity activity, final LectureListItem lectureListItem, final SectionListItem sectionListItem) {
		this.lectureListItem = lectureListItem;
		this.sectionListItem = sectionListItem;
		this.refActivity = new WeakReference<>(activity);
	}

	/**
	 * Set by call from the downloaded-file database and read in onPostCall; it stays null whenever
	 * call returns before that lookup.
	 */
	private ZoneDownloadData data;

	@Override
	public StringBuilder call() {

		if( App.hasNetwork() ) {
		//XXX: 온라인 때는 실시간 재생권한을 확인한다.
			requestUrl = UrlHelper.getCrsPlayRecordCheckUrl(lectureListItem, sectionListItem);
			// super.call fetches the URL held in requestUrl, so that field must be set on the line
			// above first.
			final StringBuilder text = super.call();

			// An empty or missing response returns null before data is loaded, so onPostCall tries
			// to play, finds data null and clears the playing lecture without launching anything.
			if ( text != null && text.length() > 0 ) {
				//-- 지금 재생 되고 있는 강좌가 아니면 데이터가 온다
				//-- 에러 코드에 대한 처리를 한다.
				final StringBuilder code = StudyTimeService.getResponseCode(text);

				//XXX: 재생권한을 얻었거나 알수없는 에러 발생시 확인창 처리
				if( code != null ) return code;

			} else {
				//-- network responded error
				return null;
			}
		} else {
		//XXX: 오프라인 일 때는 자체 체크로 한다.
			final int playableTimes = lectureListItem.CrsLimitTime;

			//-- 다운로드 받은 후로 재생할수 없도록 설정된 강좌
			if( playableTimes < 1 ){
				// -99 and -98 are produced locally, and onPostCall maps them to the
				// offline-not-supported and offline-time-limit dialogs.
				return new StringBuilder("-99");
			}

			if( !StudyTimeService.limitTimeCheck(lectureListItem) ) {
				return new StringBuilder("-98");
			}
		}

		// Reached only when the online check gave no code or both offline checks passed.
		final FragmentActivity activity = refActivity.get();
		if( activity == null ) return null;

		data = ContentsDatabase2.getInstance(activity).getFileInfoDetail(sectionListItem.fileId);
		// Returning null tells onPostCall that playback may start.
		return null;
	}

	@Override
	public void onPostCall(StringBuilder text) {
		super.onPostCall(text);

		final FragmentActivity activity = refActivity.get();
		if( activity == null ) return;

		// The do-while(false) block lets break jump past the playback steps once a code has been
		// handled.
		do {
			if ( text != null ) {

				try {
					final String html = new String(text);

					if( html.startsWith(XmlUtils.XML_PARSE_ERROR) ){
						ToastUtils.debugToast(activity, html);
						break;
					}

					// Codes not listed show nothing, yet they still skip playback because of the
					// break after the try.
					switch (html) {
					case "3":
						DialogUtils.showAlertDialog(activity, R.string.lecture_time_over);
						break;
					case "4":
						DialogUtils.showAlertDialog(activity, R.string.lecture_being_viewed_already);
						break;
					case "13":
						DialogUtils.showAlertDialog(activity, R.string.lecture_not_available);
						break;
					case "14":
						DialogUtils.showAlertDialog(activity, R.string.lecture_illegal_access);
						break;
					case "-99":
						DialogUtils.showAlertDialog(activity, R.string.lecture_offline_not_supported);
						break;
					case "-98":
						DialogUtils.showAlertDialog(activity,
								activity.getString(R.string.lecture_offline_time_limit_over, lectureListItem.CrsLimitTime));
						break;
					}
				} catch (final Exception e) {
					Timber.e(e);
				}
				// Any non-null text ends here without playing, whether or not it matched a case.
				break;
			}

			// The lecture is stored before launch and cleared again if the launch fails, so
			// preferences keep only a lecture the player was asked to open.
			P.player().setPlayingLecture(lectureListItem, sectionListItem);

			StudyTimeReceiver.isPlaying = startLocalPlay(activity);

			if (!StudyTimeReceiver.isPlaying) {
				P.player().clearPlayingLecture();
			}

		} while (false);
	}

	private boolean startLocalPlay(final Context c) {
		// Without loaded data and a positive fileId nothing is launched and false is returned.
		if (data != null && data.fileId > 0) {
			String mrl = data.filePath;

			String localFilePath = "http://localhost:" + IMGApplication.mZoneHttpDPort + mrl;
			String playInfo = convertZonePlayerData(data, localFilePath);
			if (!StringUtil.isNotBlank(playInfo)) {
				return false;
			}
			try {
				// A string that is not an intent: URI is turned by parseUri into a view intent
				// with the URI as its data.
				Intent intentLectureViewer = Intent.parseUri(playInfo, Intent.URI_INTENT_SCHEME);
				intentLectureViewer.addCategory(Intent.CATEGORY_BROWSABLE);

				// The extra tags the intent with this app's package under the browser
				// application-id key.
				intentLectureViewer.putExtra("com.android.browser.application_id", c.getPackageName());
				IntentUtils.safeLaunchActivity(c, intentLectureViewer);
			} catch (final URISyntaxException e) {
				Timber.e(e);
				return false;
			}
			// true means a launch was attempted, because the result of safeLaunchActivity is not
			// read.
			return true;
		}
		return false;
	}

	private String convertZonePlayerData(ZoneDownloadData downloadData, String localFilePath) {
		// encodingStr is never changed, so deviceinfo is always sent empty.
		String encodingStr = "";
		String etcInfo = "";
		String extInfo = "";

		if (downloadData.extInfo != null) {
			try {
				// extInfo is URL-encoded once here and used for both etcinfo and extinfo, and
				// appendQueryParameter encodes it again when the URI is built; if encoding fails,
				// both stay empty.
				etcInfo = URLEncoder.encode(downloadData.extInfo, "UTF-8");
				extInfo = etcInfo;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		int playCurTime = 0;
		try {
			// A null or non-numeric playCurTime throws NumberFormatException, so the position
			// falls back to 0.
			playCurTime = Integer.parseInt(downloadData.playCurTime);
		} catch (NumberFormatException e) {
		}

		final String bookmarkList = P.sectionList(lectureListItem.userId, lectureListItem.CrsCode).getBookmarks(sectionListItem.SecNo);
		// For example, lectureId "3" and fileTitle "Intro" give "3강. Intro".
		final String playTitle = String.format(Locale.KOREAN, "%s강. %s", downloadData.lectureId, downloadData.fileTitle);

		// @formatter:off
		Uri uri = new Uri.Builder()
				.scheme(DevicePlayer.SCHEME)
				.authority("player")
				.appendQueryParameter("siteid", downloadData.siteId)
				.appendQueryParameter("userid", downloadData.userId)
				.appendQueryParameter("playid", downloadData.playId)
				.appendQueryParameter("lmsurl", downloadData.lmsUrl)
				.appendQueryParameter("lmsreqtime", downloadData.lmsReqTime)
				.appendQueryParameter("authurl", downloadData.authUrl)
				.appendQueryParameter("authreqtime", downloadData.authReqTime)
				.appendQueryParameter("mrl", localFilePath)
				.appendQueryParameter("playtitle", playTitle)
				.appendQueryParameter("durationtime", downloadData.totalLength)
				.appendQueryParameter("playcurtime", Integer.toString(playCurTime))
				.appendQueryParameter("bookmarklist", bookmarkList)
				.appendQueryParameter("extinfo", extInfo)
				.appendQueryParameter("islocalplay", "1")
				.appendQueryParameter("fileid", Integer.toString(downloadData.fileId))
				.appendQueryParameter("lmsid", Integer.toString(downloadData.lmsId))
				.appendQueryParameter("drmauthurl", downloadData.drmAuthUrl)
				.appendQueryParameter("drmauthtime", downloadData.drmAuthTime)
				.appendQueryParameter("drmauthid", downloadData.drmAuthId)
				.appendQueryParameter("deviceinfo", encodingStr)
				.appendQueryParameter("subtitlespath", downloadData.subtitlesPath)
				.appendQueryParameter("subtitlescharset", downloadData.subtitlesCharset)
				.appendQueryParameter("courseid", downloadData.courseId)
				.appendQueryParameter("coursename", downloadData.courseName)
				.appendQueryParameter("courseseq", Integer.toString(downloadData.courseIndex))
				.appendQueryParameter("teachername", downloadData.teacherName)
				.appendQueryParameter("lectureid", downloadData.lectureId)
				.appendQueryParameter("lecturename", downloadData.lectureName)
				.appendQueryParameter("lectureseq", Integer.toString(downloadData.lectureIndex))
				.appendQueryParameter("etcinfo", etcInfo)
				.appendQueryParameter("prerollurl", downloadData.prerollUrl)
				.appendQueryParameter("prerolltime", downloadData.prerollTime)
				.build();
		//@formatter:on

		return uri.toString();
	}

	public final void download() {
		// Nothing runs when either item is missing, since call and onPostCall use both of them.
		if( lectureListItem == null || sectionListItem == null ) return;

		execute();
	}
}
