/*
 * Keeps app settings and version markers in one SharedPreferences file as typed get/put pairs,
 * each tied to a fixed key. Each put goes through one lazily created Editor and commits at once.
 * Each get reads the lazily cached preferences and falls back to a per-key default when the key is
 * absent. Most accessors also log the value through Timber. The data-enabled, orientation-lock and
 * files-location setters read their value back after the commit and push a derived result to
 * PlayerUtils, so the commit must come first. Static helpers build service base URLs by appending
 * a fixed path to getServerURL() called on P.settings().
 */
package com.galleza.mlearningx.storage.pref;

import android.content.SharedPreferences;

import com.galleza.mlearningx.PlayerUtils;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.utils.ResUtils;

import timber.log.Timber;

public final class Settings {

	/**
	 * Both are null until the first read or write; from then on every call reuses the same cached
	 * object.
	 */
	private SharedPreferences pref = null;
	private SharedPreferences.Editor editor = null;

	public static final String URL_SERVER_TEST = "http://test.server.example";
	/**
	 * Returned by getServerURL until a non-blank URL has been stored with putServerURL.
	 */
	public static final String URL_SERVER_REAL = "https://www.server.example";
	public static final String URL_PAGES_REAL = "http://203.0.113.10";

	/**
	 * The two paths are appended to the server URL as they are, with no separator inserted.
	 */
	public static final String URL_MLX_PATH = "/M/NApp/MLX";
	public static final String URL_ML2_PATH = "/M/Napp/ML/V2";

	public void putAppVersion(int appVersion) {
		getEditor().putInt("appVersion", appVersion);
		// commit writes synchronously, so a getter called right after this returns sees the new
		// value; until the first put, getAppVersion yields 0.
		getEditor().commit();
		Timber.v("App Version: %d", appVersion);
	}

	public int getAppVersion() {
		int appVersion = getPref().getInt("appVersion", 0);
		Timber.v("App Version: %d", appVersion);
		return appVersion;
	}

	/**
	 * 코치마크 버전을 저장한다.<br>
	 * 코치마크를 다시 보여줘야 할 경우에는 코치마크 버전을 변경하면 된다.<br>
	 * */
	public void putCoachMarkVersion(int coachMarkVersion) {
		getEditor().putInt("coachMarkVersion", coachMarkVersion);
		getEditor().commit();
		Timber.v("CoachMark Version: %d", coachMarkVersion);
	}

	public int getCoachMarkVersion() {
		int coachMarkVersion = getPref().getInt("coachMarkVersion", 0);
		Timber.v("CoachMark Version: %d", coachMarkVersion);
		return coachMarkVersion;
	}

	/** 현재 코치마크의 버전을 반환한다. */
	public int getCoachMarkCurrent() {
		// Comes from an integer resource, not from preferences, so it changes only with the app's
		// resources; the stored counterpart from getCoachMarkVersion defaults to 0.
		return ResUtils.getInteger(R.integer.version_coach_mark);
	}
	
	/**
	 * 해당 버전의 값이 변경되면 인트로가 다시 나오게 된다 .<br>
	 * 로그인 인트로를 더 이상 보여주고 싶지 않은 경우에는 version_intro 의 값을<br>
	 * introVersion 과 같도록 변경해야 한다.<br>
	 * introVersion 을 저장한다.
	 * */
	public void putIntroVersion(int introVersion) {
		getEditor().putInt("introVersion", introVersion);
		getEditor().commit();
		Timber.v("Intro Version: %d", introVersion);
	}

	/** Intro 사용 여부를 체크하기 위한 변수. */
	public int getIntroVersion() {
		int version = getPref().getInt("introVersion", 0);
		Timber.v("Intro Version: %d", version);
		return version;
	}

	public int getIntroCurrent() {
		return ResUtils.getInteger(R.integer.version_intro);
	}

	public void putEULAVersion(int eulaVersion) {
		getEditor().putInt("eulaVersion", eulaVersion);
		getEditor().commit();
		Timber.v("EULA Version: %d", eulaVersion);
	}

	public int getEULAVersion() {
		int version = getPref().getInt("eulaVersion", 0);
		Timber.v("EULA Version: %d", version);
		return version;
	}

	public int getEULACurrent() {
		return ResUtils.getInteger(R.integer.version_eula);
	}

	public void putEventLocalVersion(long eventLocalVersion) {
		// Local and remote event versions are separate long keys, each defaulting to 0 when never
		// written.
		getEditor().putLong("eventLVersion", eventLocalVersion);
		getEditor().commit();
		Timber.v("Event Local Version: %d", eventLocalVersion);
	}

	public long getEventLocalVersion() {
		long localVersion = getPref().getLong("eventLVersion", 0);
		Timber.v("Event Local Version: %d", localVersion);
		return localVersion;
	}

	public void putEventRemoteVersion(long eventRemoteVersion) {
		getEditor().putLong("eventRVersion", eventRemoteVersion);
		getEditor().commit();
		Timber.v("Event Remote Version: %d", eventRemoteVersion);
	}

	public long getEventRemoteVersion() {
		long remoteVersion = getPref().getLong("eventRVersion", 0);
		Timber.v("Event Remote Version: %d", remoteVersion);
		return remoteVersion;
	}

	public boolean getDataEnabled() {
		// Defaults to true when never set, unlike the integer settings here, which mostly default
		// to 0.
		boolean dataEnabled = getPref().getBoolean("dataEnabled", true);
		Timber.v("Data Enabled: %b", dataEnabled);
		return dataEnabled;
	}

	public void putDataEnabled(boolean enabled) {
		getEditor().putBoolean("dataEnabled", enabled);
		getEditor().commit();
		Timber.v("Data Enabled: %b", enabled);
		// Reads the just-committed value back and passes its negation, so storing false switches
		// Wi-Fi-only on; this must follow the commit.
		PlayerUtils.setWiFiOnly(!getDataEnabled());
	}

	public int getWVLayer() {
		int layer = getPref().getInt("wvLayer", 0);
		Timber.v("wvLayer: %d", layer);
		return layer;
	}

	public void putWVLayer(int layer) {
		getEditor().putInt("wvLayer", layer);
		getEditor().commit();
		Timber.v("wvLayer: %d", layer);
	}

	/** WebView의 OverScroll 설정 값을 반환한다. */
	public int getWVOverScroll() {
		int wvOverScroll = getPref().getInt("wvOverScroll", 0);
		Timber.v("wvOverScroll: %d", wvOverScroll);
		return wvOverScroll;
	}

	public void putWVOverScroll(int overScroll) {
		getEditor().putInt("wvOverScroll", overScroll);
		getEditor().commit();
		Timber.v("wvOverScroll: %d", overScroll);
	}

	/** Orientation Lock 옵션. */
	public int getRotation() {
		// Index 0 gives 0, 1 gives 2 and 2 gives 1; any other stored index, including negatives,
		// falls to the default and gives 0.
		switch (getOrientationLockIndex()) {
		case 0:
		default:
			return 0;
		case 1:
			return 2;
		case 2:
			return 1;
		}
	}

	/** Orientation Lock 옵션. */
	public void putOrientationLock(int index) {
		getEditor().putInt("orientationLockIndex", index);
		getEditor().commit();
		Timber.v("Orientation Lock Index: %d", index);
		// getRotation re-reads the stored index, so this relies on the commit above.
		PlayerUtils.setRotation(getRotation());
	}

	public int getOrientationLockIndex() {
		int pos = getPref().getInt("orientationLockIndex", 0);
		Timber.v("Orientation Lock Index: %d", pos);
		return pos;
	}

	/** MLX의 동작 방식을 결정한다. */
	public void putMLXMode(int mode) {
		getEditor().putInt("mlxMode", mode);
		getEditor().commit();
		Timber.v("MLX Mode: %d", mode);
	}

	public int getMLXMode() {
		// Defaults to 1, not 0, when no mode has been stored.
		int mode = getPref().getInt("mlxMode", 1);
		Timber.v("MLX Mode: %d", mode);
		return mode;
	}

	public void putTheme(int theme) {
		getEditor().putInt("theme", theme);
		getEditor().commit();
		Timber.v("Theme: %d", theme);
	}

	public int getTheme() {
		int theme = getPref().getInt("theme", 0);
		Timber.v("Theme: %d", theme);
		return theme;
	}

	public void putFilesLocationIndex(int index) {
		getEditor().putInt("filesLocationIndex", index);
		getEditor().commit();
		Timber.v("Files Location Index: %d", index);
		// useExtSDCard re-reads the committed index: any index above 0 (for example 1) selects
		// external storage, while 0 or a negative selects internal.
		PlayerUtils.setUseExtSDCard(useExtSDCard());
	}

	/** 0 : 내부공간, 1 : 외부공간 */
	public int getFilesLocationIndex() {
		return getPref().getInt("filesLocationIndex", 0);
	}

	/** 저장공간 위치 체크 값이 0보다 크면 외부공간에 설정되어있음 */
	public boolean useExtSDCard() {
		return (getFilesLocationIndex() > 0);
	}

	public void putServerURL(String serverURL) {
		// Null or whitespace-only input is ignored and the previous value is kept; otherwise the
		// value is trimmed before it is stored.
		if (serverURL != null && serverURL.trim().length() > 0) {
			getEditor().putString("serverURL", serverURL.trim());
			getEditor().commit();
		}
	}

	public String getServerURL() {
		return getPref().getString("serverURL", URL_SERVER_REAL);
	}

	public void putPagesURL(String pagesURL) {
		// There is no blank check or trim here; per SharedPreferences.Editor, a null value removes
		// the key, so getPagesURL returns its default again.
		getEditor().putString("pagesURL", pagesURL);
		getEditor().commit();
	}

	/** Base of the MLX demo pages (PAGES); falls back to URL_PAGES_REAL until a URL has been stored. */
	public String getPagesURL() {
		return getPref().getString("pagesURL", URL_PAGES_REAL);
	}
	/**
	 * deviceID를 저장할 때 사용한다.
	 */
	public void putDeviceID(String deviceID) {
		// Same guard as putServerURL: a blank ID never overwrites one already stored.
		if (deviceID != null && deviceID.trim().length() > 0) {
			getEditor().putString("deviceID", deviceID.trim());
			getEditor().commit();
		}
	}

	/**
	 * 저장된 deviceID를 불러올 때 사용한다.
	 */
	public String getDeviceID() {
		return getPref().getString("deviceID", "");
	}

	private SharedPreferences.Editor getEditor() {
		// Each put calls this twice; both calls return the same Editor, so commit applies the
		// value just put.
		if (editor == null) editor = P.getPref(prefFileName()).edit();
		return editor;
	}

	private SharedPreferences getPref() {
		if (pref == null) pref = P.getPref(prefFileName());
		return pref;
	}

	/**
	 * getPref and getEditor both use this fixed name, so reads and writes go to the same
	 * preferences file.
	 */
	private String prefFileName() {
		return "com.galleza.mlearningx";
	}

	public static String getMLXBaseURL() {
		// The URL is built on every call, so a changed server URL takes effect at once; with
		// nothing stored, the base is URL_SERVER_REAL followed by URL_MLX_PATH.
		return P.settings().getServerURL() + URL_MLX_PATH;
	}

	public static String getML2BaseURL() {
		return P.settings().getServerURL() + URL_ML2_PATH;
	}
}
