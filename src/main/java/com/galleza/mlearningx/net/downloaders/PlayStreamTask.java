/*
 * Streams a lecture in the external player once the server confirms it may be played and supplies
 * a streaming key. onPreCall starts the study-time timer. call makes the play-record check and,
 * when no refusal code comes back, fetches the key with a second request into the same buffer.
 * onPostCall hides the fragment's refresh indicator and shows a dialog for a failed request or a
 * refusal code. Otherwise it appends the key to the section URL, builds a player URI and launches
 * it, recording the outcome in StudyTimeReceiver.isPlaying.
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
import com.galleza.mlearningx.ui.fragments.UiRefreshProgress;
import com.galleza.mlearningx.utils.DialogUtils;
import com.galleza.mlearningx.utils.IntentUtils;
import com.galleza.mlearningx.utils.ToastUtils;
import com.galleza.mlearningx.utils.XmlUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

import timber.log.Timber;

public class PlayStreamTask extends NetTextTask {

	private final LectureListItem lectureListItem;
	private final SectionListItem sectionListItem;
	private final String keyAuthUrl;
	private final WeakReference<FragmentActivity> refActivity;
	private final WeakReference<UiRefreshProgress> refProgress;

	public PlayStreamTask(final FragmentActivity activity, final UiRefreshProgress fragment, final LectureListItem lectureListItem, final SectionListItem sectionListItem) {
		this.lectureListItem = lectureListItem;
		this.sectionListItem = sectionListItem;
		// The key URL is fixed when the task is built, from the user ID for this lecture's type.
		this.keyAuthUrl = UrlHelper.downloadKey(App.auth().getUserID(lectureListItem.LectureType));

		this.refActivity = new WeakReference<>(activity);
		this.refProgress = new WeakReference<>(fragment);
	}

	@Override
	public void onPreCall() {
		super.onPreCall();

		final Context context = refActivity.get();

		if( context != null ) {
			//-- 학습시간 타이머 시작
			StudyTimeService.start(context);
		}
	}

	@Override
	public StringBuilder call() {

		// With no network call returns null, and onPostCall reports that as a network failure.
		if ( !App.hasNetwork() ) {
			return null;
		}

				//-- 실시간 재생권한 체크은 서버와 통신을 하여 체크한다.
		final StringBuilder checkResult = new StringBuilder();
		final boolean checked = httpRequestGet(checkResult, UrlHelper.getCrsPlayRecordCheckUrl(lectureListItem, sectionListItem));

		if ( !checked ) {
			//-- network responded error
			return null;
		}

				//-- 지금 재생 되고 있는 강좌가 아니면 데이터가 온다
				//-- 에러 코드에 대한 처리를 한다.
		final StringBuilder code = StudyTimeService.getResponseCode(checkResult);

		//-- 재생권한을 얻었거나 알수없는 에러 발생시
		if( code != null ) return code;

				//-- 스트리밍 키 값 요청으로 성공시에만 스트리밍 플레이어를 호출한다.
		checkResult.setLength(0);
		// The return value of this request is not read; if the buffer stays empty, onPostCall
		// shows a network failure.
		httpRequestGet(checkResult, keyAuthUrl);
		return checkResult;
	}

	@Override
	public void onPostCall(StringBuilder text) {
		super.onPostCall(text);

		final UiRefreshProgress fragment = refProgress.get();
		// Without the fragment nothing happens at all, not even the dialogs.
		if( fragment == null ) return;

		// The indicator is hidden before any dialog, so it never stays on after the task ends.
		dismissProgress(fragment);

		final FragmentActivity activity = refActivity.get();

		// If the activity is gone the checks are skipped, and playback continues with the
		// fragment's context.
		if (activity != null) {
			if (text == null || text.length() <= 0) {
				DialogUtils.showAlertDialog(activity, R.string.dialog_message_network_fail);
				return;
			}

			// Texts of two characters or fewer are read as result codes, and longer texts are
			// taken as the key; for example "13" shows the not-available dialog.
			if ( text.length() <= 2 ) {
				final String html = new String(text);

				if( html.startsWith(XmlUtils.XML_PARSE_ERROR) ){
					ToastUtils.debugToast(activity, html);
				} else {
					// Short texts other than these four codes, including those that only show the
					// debug toast, fall through and are used as the key.
					switch(html) {
					case "3":
						DialogUtils.showAlertDialog(activity, R.string.lecture_time_over);
						return;
					case "4":
						DialogUtils.showAlertDialog(activity, R.string.lecture_being_viewed_already);
						return;
					case "13":
						DialogUtils.showAlertDialog(activity, R.string.lecture_not_available);
						return;
					case "14":
						DialogUtils.showAlertDialog(activity, R.string.lecture_illegal_access);
						return;
					}
				}
			}
		}

		final Context context = fragment.getContext();
		if (context == null) {
			return;
		}

		// For example, SecUrl base/v.mp4 with key text k=1 gives base/v.mp4?k=1.
		final String sectionUrl = String.format(Locale.ENGLISH , "%s?%s", sectionListItem.getSecUrl(), text);
		final String bookmarkList = P.sectionList(lectureListItem.userId, lectureListItem.CrsCode).getBookmarks(sectionListItem.SecNo);
		// For example, SecNo 5 and SecName Intro give "5강. Intro".
		final String playTitle = String.format(Locale.KOREAN, "%d강. %s", sectionListItem.SecNo, sectionListItem.SecName);

		// @formatter:off
		Uri uri = new Uri.Builder()
				.scheme(DevicePlayer.SCHEME)
				.authority("player")
				.appendQueryParameter("siteid", "45")
				.appendQueryParameter("courseid", lectureListItem.CrsCode)
				.appendQueryParameter("lectureid", Integer.toString(sectionListItem.SecNo))
				.appendQueryParameter("userid", sectionListItem.userId)
				.appendQueryParameter("vodurl", sectionUrl)
				.appendQueryParameter("vodtitle", playTitle)
				.appendQueryParameter("playcurtime", Long.toString(sectionListItem.getSafePosition()))
				.appendQueryParameter("bookmarklist", bookmarkList)
				.appendQueryParameter("prerollurl", sectionListItem.getPrerollUrl())
				.appendQueryParameter("prerolltime", sectionListItem.getPrerollTime())
				.build();
		//@formatter:on

		P.player().setPlayingLecture(lectureListItem, sectionListItem);

		// Becomes false when building or launching the intent threw, and then the stored playing
		// lecture is cleared.
		StudyTimeReceiver.isPlaying = startStreaming(context, uri.toString());

		if (!StudyTimeReceiver.isPlaying) {
			P.player().clearPlayingLecture();
		}
	}

	private void showProgress(UiRefreshProgress fragment) {
		fragment.setRefreshing(true);
	}

	private void dismissProgress(UiRefreshProgress fragment) {
		fragment.setRefreshing(false);
	}

	/**
	 * Any exception while parsing or launching is logged and counts as a failure.
	 */
	private boolean startStreaming(final Context c, final String uriMrl) {
		try {
			Intent intentLectureViewer = Intent.parseUri(uriMrl, Intent.URI_INTENT_SCHEME);
			intentLectureViewer.addCategory(Intent.CATEGORY_BROWSABLE);

			intentLectureViewer.putExtra("com.android.browser.application_id", c.getPackageName());
			IntentUtils.safeLaunchActivity(c, intentLectureViewer);
		} catch (Exception e) {
			Timber.e(e);
			return false;
		}
		return true;
	}

	public final void stream() {
		final UiRefreshProgress fragment = refProgress.get();
		if( fragment == null || lectureListItem == null || sectionListItem == null ) return;

		// The indicator is switched on after execute and switched off again in onPostCall.
		execute();
		showProgress(fragment);
	}
}
