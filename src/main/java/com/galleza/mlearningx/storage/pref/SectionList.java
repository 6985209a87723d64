/*
 * Keeps progress for one user's course in a preferences file named from the user id and course
 * code, so each pair of user and course has its own file. The last viewed section is stored under
 * fixed keys. Per-section values (a bookmarks string, document and video download dates, the last
 * played date and the playback position) are stored under keys built from a prefix and the section
 * number. Each setter takes a fresh Editor and saves with apply, which writes asynchronously,
 * while reads use a SharedPreferences instance cached on first use.
 */
package com.galleza.mlearningx.storage.pref;

import android.content.SharedPreferences;

import com.galleza.mlearningx.data.LectureListItem;
import com.galleza.mlearningx.data.SectionListItem;

import java.util.Locale;

public final class SectionList {

    private static final String LAST_TIME = "sec_";

    private static final String SEC_NO = "sec_no";
    private static final String SEC_NAME = "sec_name";
    private static final String SEC_LENGTH = "sec_length";
    private static final String SEC_POSITION = "sec_position";
    private static final String SEC_URL_SD = "sec_url_sd";
    private static final String SEC_URL_HD = "sec_url_hd";

    private final String userId;
    private final String crsCode;

    private SharedPreferences pref = null;

    public SectionList(String userId, String crsCode) {
        this.userId = userId;
        this.crsCode = crsCode;
    }

    /**
     * The keys are fixed, so each file holds only one last viewed section, and every call
     * overwrites the previous one.
     */
    public void setLastViewedSection(SectionListItem sectionListItem) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(SEC_NO, sectionListItem.SecNo);
        editor.putString(SEC_NAME, sectionListItem.SecName);
        editor.putLong(SEC_LENGTH, sectionListItem.SecLength);
        editor.putLong(SEC_POSITION, sectionListItem.SecPosition);
        editor.putString(SEC_URL_SD, sectionListItem.SecUrlSD);
        editor.putString(SEC_URL_HD, sectionListItem.SecUrlHD);
        editor.apply();
    }

    /**
     * A missing or non-positive section number means nothing was saved, and null is returned.
     */
    public SectionListItem getLastViewedSection(LectureListItem lectureListItem) {
        int secNo = getPref().getInt(SEC_NO, 0);
        if (secNo > 0) {
            SectionListItem sectionListItem = new SectionListItem();
            sectionListItem.SecNo = secNo;
            sectionListItem.SecName = getPref().getString(SEC_NAME, "");
            sectionListItem.SecLength = getPref().getLong(SEC_LENGTH, 0);
            sectionListItem.SecPosition = getPref().getLong(SEC_POSITION, 0);
            sectionListItem.SecUrlSD = getPref().getString(SEC_URL_SD, "");
            sectionListItem.SecUrlHD = getPref().getString(SEC_URL_HD, "");
            sectionListItem.userId = lectureListItem.userId;
            sectionListItem.LectureType = lectureListItem.LectureType;
            sectionListItem.CrsCode = lectureListItem.CrsCode;
            // The position saved with the last viewed section is replaced by the per-section value
            // under "pos_" plus the number. That value is 0 if setVideoPosition was never called
            // for the section.
            sectionListItem.SecPosition = getVideoPosition(sectionListItem.SecNo);
            return sectionListItem;
        }
        return null;
    }

    public void setBookmarks(int secNo, String s) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(getKeyForSection("bmk", secNo), s);
        editor.apply();
    }

    public String getBookmarks(int secNo) {
        return getPref().getString(getKeyForSection("bmk", secNo), "");
    }

    public void setDocumentDownloadDate(int secNo, long value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(getKeyForSection("ddd", secNo), value);
        editor.apply();
    }

    public long getDocumentDownloadDate(int secNo) {
        return getPref().getLong(getKeyForSection("ddd", secNo), 0);
    }

    public void setVideoDownloadDate(int secNo, long value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(getKeyForSection("vdd", secNo), value);
        editor.apply();
    }

    public long getVideoDownloadDate(int secNo) {
        return getPref().getLong(getKeyForSection("vdd", secNo), 0);
    }

    public void setVideoPlayedDate(int secNo, long value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(getKeyForSection("vpd", secNo), value);
        editor.apply();
    }

    public long getVideoPlayedDate(int secNo) {
        return getPref().getLong(getKeyForSection("vpd", secNo), 0);
    }

    public void setVideoPosition(int secNo, long value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(getKeyForSection("pos", secNo), value);
        editor.apply();
    }

    public long getVideoPosition(int secNo) {
        return getPref().getLong(getKeyForSection("pos", secNo), 0);
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII; prefix "pos" with section 3 gives "pos_3".
     */
    private String getKeyForSection(String prefix, int secNo) {
        return String.format(Locale.ENGLISH, "%s_%d", prefix, secNo);
    }

    /**
     * Unlike getPref, the Editor is not cached, so each setter stages and applies only its own
     * changes.
     */
    private SharedPreferences.Editor getEditor() {
        return P.getPref(prefFileName()).edit();
    }

    private SharedPreferences getPref() {
        if (pref == null) {
            pref = P.getPref(prefFileName());
        }
        return pref;
    }

    private String prefFileName() {
        // User "u1" with course "C100" gives the file "u1.C100.sec.pref".
        return String.format(Locale.ENGLISH, "%s.%s.sec.pref", userId, crsCode);
    }

}
