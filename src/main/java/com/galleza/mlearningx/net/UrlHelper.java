/*
 * Builds the request URLs the app sends to its learning server, each starting from a base URL read
 * from settings at call time, so a changed server setting affects every later URL. Most ML V2
 * endpoints take fixed query pairs plus a trailing message from getDefaultMsg. That message joins
 * user, device, IP and time fields with "!$!", and the lecture-type overload chooses whose user ID
 * goes into it. The MLX helpers return page addresses without that message. getAnchor pulls the
 * fragment back out of a URL.
 */
package com.galleza.mlearningx.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.galleza.crypto.MsgScrambler;
import com.galleza.mlearningx.App;
import com.galleza.mlearningx.BuildConfig;
import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;
import com.galleza.mlearningx.data.StudyTime;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.utils.DateUtils;
import com.galleza.mlearningx.utils.DeviceUtils;
import com.galleza.mlearningx.utils.StringUtils;
import com.galleza.mlearningx.utils.WindowUtils;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

import timber.log.Timber;

public final class UrlHelper {

    /**
     * The URL is formatted with Locale.ENGLISH, and userID is inserted as given, without URL
     * encoding.
     */
    public static String downloadKey(String userID) {
        final String url = String.format(Locale.ENGLISH, "%s/itauth/ZoneAuthGate.asp?CMode=S&PLAYER=ZPlayer&SITECODE=galleza&UID=%s", getML2BaseURL(), userID);
        Timber.v("Request URL : %s", url);
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getEventsUrl() {
        String url = String.format("%s/events.asp", getML2BaseURL());

        if(App.debuggable) {
            url = url.replace("https://www", "http://work");
        }

        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * Values from item are appended without URL encoding, and every pair ends in "&" so the
     * message from getDefaultMsg(int) can follow directly.
     */
    public static String getSectionListUrl(LectureListItem item) {
        String url = getML2BaseURL() + "/SectionListV2.asp?device=ML&";
        url += "OpenCrsCode=" + item.OpenCrsCode + "&";
        url += "ApplySeq=" + item.ApplySeq + "&";
        url += "CrsCode=" + item.CrsCode + "&";
        url += "PageListCnt=1000&";
        url += getDefaultMsg(item.LectureType);

        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * Uses the same pairs as getSectionListUrl, without PageListCnt.
     */
    public static String getLastStudiedCrsUrl(LectureListItem item) {
        String url = getML2BaseURL() + "/getLastStudiedCrsUrlV2.asp?device=ML&";
        url += "OpenCrsCode=" + item.OpenCrsCode + "&";
        url += "ApplySeq=" + item.ApplySeq + "&";
        url += "CrsCode=" + item.CrsCode + "&";
        url += getDefaultMsg(item.LectureType);

        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * Course codes come from the lecture, but the lecture type comes from the section item, so the
     * message choice follows the section's type.
     */
    public static String getCrsDownloadEventUrl(LectureListItem lecture, SectionListItem item) {
        String url = getML2BaseURL() + "/CrsDownloadEvent.asp?device=ML&";
        url += "OpenCrsCode=" + lecture.OpenCrsCode + "&";
        url += "ApplySeq=" + lecture.ApplySeq + "&";
        url += "CrsCode=" + lecture.CrsCode + "&";
        url += "CrsSecNo=" + item.SecNo + "&";
        url += getDefaultMsg(item.LectureType);

        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * Play and speed times are 0, the auto bookmark is 5, and start, end and now share one
     * timestamp. Unlike the lecture-level URLs, the message always carries lecture.userId,
     * whatever the lecture type.
     */
    public static String getCrsPlayRecordCheckUrl(LectureListItem lecture, SectionListItem item) {
        final long now = System.currentTimeMillis();
        return getCrsPlayRecordUrl(lecture.userId, lecture.ApplySeq, lecture.OpenCrsCode, lecture.CrsCode, item.SecNo, 0, 0, 5, now, now, now, "check");
    }

    /**
     * Unpacks a StudyTime record: baseTime is sent as PlayTime, rateTime as SpeedTime and
     * playCurTime as AutoBookmarkTime.
     */
    public static String getCrsPlayRecordUrl(StudyTime studyTime, long now, String uType) {
        return getCrsPlayRecordUrl(studyTime.userId, studyTime.applySeq, studyTime.openCrsCode, studyTime.crsCode, studyTime.secNo, studyTime.baseTime, studyTime.rateTime, studyTime.playCurTime, studyTime.startTime, studyTime.endTime, now, uType);
    }

    /**
     * All three times and the build time pass through DateUtils.getTimeForServer, and the message
     * uses userID directly rather than a lecture-type choice.
     */
    public static String getCrsPlayRecordUrl(String userID, int applySeq, String openCrsCode, String crsCode, int secNo, float playTime, float speedTime, long autoBookmarkTime, long startTime, long endTime, long nowTime, String uType) {
        String url = getML2BaseURL() + "/CrsPlayRecord.asp?device=ML&";
        url += "uType=" + uType + "&";
        url += "OpenCrsCode=" + openCrsCode + "&";
        url += "ApplySeq=" + applySeq + "&";
        url += "CrsCode=" + crsCode + "&";
        url += "CrsSecNo=" + secNo + "&";
        url += "URLOrder=1&";
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, and one
        // decimal rounds the value, e.g. 12.36f becomes "12.4" and 0f becomes "0.0".
        url += "PlayTime=" + String.format(Locale.ENGLISH, "%.1f", playTime) + "&";
        url += "SpeedTime=" + String.format(Locale.ENGLISH, "%.1f", speedTime) + "&";
        url += "AutoBookmarkTime=" + autoBookmarkTime + "&";
        url += "StartTime=" + DateUtils.getTimeForServer(startTime) + "&";
        url += "EndTime=" + DateUtils.getTimeForServer(endTime) + "&";
        url += "NowTime=" + DateUtils.getTimeForServer(nowTime) + "&";
        // BuildTime is the compile timestamp from BuildConfig, formatted like the other times.
        url += "BuildTime=" + DateUtils.getTimeForServer(BuildConfig.BUILD_TIME.getTime()) + "&";

        url += getDefaultMsg(userID);

        Timber.v("Request URL : %s", url);

        return url;
    }


    /**
     * timeUtc is sent as the token parameter; LoginExecutor passes the current millis here and
     * reuses the same value when provisioning.
     */
    public static String getDeviceSupportExtUrl(String timeUtc) {
        final String url = String.format("%s/DeviceSupportExt.asp?device=ML&token=%s&%s", getML2BaseURL(), timeUtc, getAuthMsg());
        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * The current millis string and the password go to MsgScrambler.scramble, whose IV, key and
     * scrambled text are sent as i, k and t. A null result gives an empty string, which
     * LoginExecutor treats as failure.
     */
    public static String getLoginUrl(String userPW) {
        MsgScrambler.MessageHolder message = MsgScrambler.scramble(String.valueOf(System.currentTimeMillis()), userPW);
        if (message == null)
            return "";
        final String encpw = String.format("i=%s&k=%s&t=%s", message.IV, message.Key, message.Scrambled);
        final String url = String.format("%s/LoginChkV2.asp?device=ML&%s&%s", getML2BaseURL(), encpw, getAuthMsg());
        Timber.v("Request URL : %s", url);
        return url;
    }

    public static String getMLXErrorUrl() {
        return getMLXBaseURL() + "/error.html";
    }

    public static String getMLXPlayerGuideUrl() {
        return getMLXBaseURL() + "/playguide.html";
    }

    public static String getMLXMyCrsPaidUrl() {
        return getMLXBaseURL() + "/LectureList.asp?tabmode=basic";
    }

    public static String getMLXCustomerCenterUrl() {
        return getMLXBaseURL() + "/customerCenter.asp";
    }

    public static String getMLXUrl(String url) {
        // For example, getMLXUrl("abc") yields a URI with scheme eduspalink and authority mlx,
        // with "abc" as its path.
        return new Uri.Builder().scheme("eduspalink").authority("mlx").path(url).toString();
    }

    /**
     * Adds "?" only when params lack one: "a=1" gives ".../playguide.asp?a=1", "?a=1" is appended
     * unchanged, and blank params give the bare page URL.
     */
    public static String getMLXPlayGuideUrl(String params) {
        final String guideUrl = getMLXBaseURL() + "/" + getMLXPlayGuidePage();
        return (StringUtils.isNotBlank(params)
                ? guideUrl + (params.startsWith("?") ? params : "?" + params)
                : guideUrl);
    }

    /**
     * fromSNS=Yes is added only for OAuth logins, ahead of the auth message.
     */
    public static String getPhoneAuthUrl(boolean isOAuth) {
        String auth = getML2BaseURL() + "/PhoneAuth.asp?device=ML";

        if (isOAuth)
            auth += "&fromSNS=Yes";

        auth += "&" + getAuthMsg();
        Timber.v("Request URL : %s", auth);

        return auth;
    }

    public static String getVersionUrl() {
        //  /M/NApp/ML/V2/version.asp?type=android
        final String url = getML2BaseURL() + "/version.asp?type=android";
        Timber.v("Request URL : %s", url);
        return url;
    }

    /**
     * Returns the installed versionCode, or -1 when the package lookup throws;
     * getPreviousVersionUrl then sends version=-1.
     */
    private static int getAppVersion(Context cntx) {
        try {
            PackageInfo pInfo = cntx.getPackageManager().getPackageInfo(cntx.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (Exception e) {
            Timber.e(e);
        }

        return -1;
    }

    public static String getPreviousVersionUrl() {
        final String deviceType = WindowUtils.isLargeScreen() ? "tablet" : "phone";
        final int version = getAppVersion(App.i());
        final String url = String.format(Locale.ENGLISH, "%s/getPreviousVersion.asp?deviceType=%s&version=%d", getML2BaseURL(), deviceType, version);
        Timber.v("Request URL : %s", url);
        return url;
    }

    ///////////////////////////////////////////  default message /////////////////////////////////////////////////////////
    private static String getDefaultMsg(int lectureType) {
        // lectures that are neither paid nor bonus are requested as the "mltests" user
        return LectureListItem.isPaid(lectureType) || LectureListItem.isBonus(lectureType) ?
                getDefaultMsg() : getDefaultMsg("mltests");
    }

    public static String getDefaultMsg() {
        return getDefaultMsg(App.auth().getUserID());
    }

    public static String getAuthMsg() {
        return getDefaultMsg();
    }

    /**
     * Builds seven fields joined by "!$!": the user ID ("~" when empty), a "~" placeholder, the
     * device model, the device ID, another "~" (an empty string always has length 0), the IP, and
     * the current time with no trailing separator. userID must not be null because its length is
     * read.
     */
    private static String getDefaultMsg(String userID) {
        String msg = "";
        msg += "" + (userID.length() <= 0 ? "~" : userID) + "!$!"; // [0]
        msg += "~" + "!$!"; // [1]
        msg += "" + (Build.MODEL.length() <= 0 ? "~" : Build.MODEL) + "!$!"; // [2]
        msg += "" + DeviceUtils.getDeviceID() + "!$!"; // [3]
        msg += "" + ("".length() <= 0 ? "~" : "") + "!$!"; // [4]

        String curIP;
        // Prefers an IPv4 address, falls back to IPv6, and sends "~" when neither is found.
        curIP = DeviceUtils.getIPAddress(true); // IPv4
        if (StringUtils.isBlank(curIP))
            curIP = DeviceUtils.getIPAddress(false); // IPv6
        if (StringUtils.isBlank(curIP))
            curIP = "~";

        // The IP is URL-encoded because IPv6 text holds colons, e.g. "fe80::1" is sent as
        // "fe80%3A%3A1"; if encoding throws, the raw address is used instead.
        try {
            msg += URLEncoder.encode(curIP, "UTF-8") + "!$!"; // [5]
        } catch (Exception e) {
            msg += curIP + "!$!"; // [5]
        }

        msg += DateUtils.getNowTimeUrlSafe();

        return msg.trim();
    }

    /**
     * Returns the part after "#", e.g. "page.html#top" gives "top"; returns null when there is no
     * fragment or the text can't be parsed as a URI, in which case the error is logged.
     */
    public static String getAnchor(String url) {
        try {
            URI uri = new URI(url);
            return uri.getFragment();
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Base URL
    ///////////////////////////////////////////////////////////////////////////
    public static String getServerBaseURL() {
        return P.settings().getServerURL();
    }

    private static String getMLXBaseURL() {
        return getServerBaseURL() + "/M/NApp/MLX";
    }

    private static String getML2BaseURL() {
        return getServerBaseURL() + "/M/Napp/ML/V2";
    }


    ///////////////////////////////////////////  REMOTE PAGE /////////////////////////////////////////////////////////

    public static String getMLXPlayGuidePage() {
        return "playguide.asp";
    }

}
