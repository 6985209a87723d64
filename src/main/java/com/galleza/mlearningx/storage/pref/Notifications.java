/*
 * Keeps notification state in the "notify.pref" preferences file: per-category badge records, a
 * site code, a user token, the last message id and three string sets for static channels, user
 * channels and subjects. A badge lives under "badge_" plus its key, such as one of the BADGE_
 * constants. setBadge writes it as "date;count", hideBadge adds a third ";shown" field, and
 * showBadge reports only a two-field record dated today with a positive count. Setters stage
 * values on one cached Editor and commit synchronously, and reads go through a cached
 * SharedPreferences for the same file.
 */
package com.galleza.mlearningx.storage.pref;

import android.content.SharedPreferences;

import com.galleza.mlearningx.utils.NumberUtils;
import com.galleza.mlearningx.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class Notifications {
    public static final String BADGE_FCRS = "fcrs";
    public static final String BADGE_GUIDE = "guide";
    public static final String BADGE_NEWS = "news";
    public static final String BADGE_NOTICE = "notice";
    public static final String BADGE_EVENT = "event";
    public static final String BADGE_QNA = "qna";
    public static final String BADGE_PQNA = "pqna";
    public static final String BADGE_DTEST = "dtest";

    private SharedPreferences pref = null;

    private SharedPreferences.Editor editor = null;

    /**
     * Returns false for a missing or empty record and for any record that does not split into
     * exactly two fields. A record marked by hideBadge therefore stays hidden until setBadge
     * stores a different date or count.
     */
    public boolean showBadge(String key) {
        String badge = getPref().getString("badge_" + key, "");
        boolean result = false;
        if (StringUtils.isNotEmpty(badge)) {
            String[] items = badge.split(";");
            if (items.length == 2) {
                int date = NumberUtils.getIntOrZero(items[0]);
                int count = NumberUtils.getIntOrZero(items[1]);
                // The first field must be today's date as yyyyMMdd, and the count must also be
                // positive.
                result = (date == NumberUtils.getIntOrZero(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date())) && count > 0);
            }
        }
        return result;
    }

    /**
     * Only a two-field record is marked, so a missing record or one that already carries ";shown"
     * is left as it is. A record holding count 3 keeps its date and 3, and gains "shown" as a
     * third field.
     */
    public void hideBadge(String key) {
        String badge = getPref().getString("badge_" + key, "");
        if (StringUtils.isNotEmpty(badge)) {
            String[] items = badge.split(";");
            if (items.length == 2) {
                badge = items[0] + ";" + items[1] + ";shown";
                getEditor().putString("badge_" + key, badge);
                getEditor().commit();
            }
        }
    }

    public void setBadge(String key, String dateString, String countString) {
        // A blank key, date or count leaves the stored record unchanged.
        if (StringUtils.isBlank(key) || StringUtils.isBlank(dateString) || StringUtils.isBlank(countString)) {
            return;
        }
        String badge = getPref().getString("badge_" + key, "");
        if (StringUtils.isNotEmpty(badge)) {
            String[] items = badge.split(";");
            // Skips the write when the stored date and count already match, with or without the
            // shown mark, so sending the same values again does not bring back a hidden badge. Any
            // other value replaces the record with a new two-field one, which drops the mark.
            if ((items.length == 2 || items.length == 3)
                    && (StringUtils.isNotEmpty(items[0]) || StringUtils.isNotEmpty(items[1]))
                    && dateString.equals(items[0])
                    && countString.equals(items[1])
            ) {
                return;
            }
        }
        badge = dateString + ';' + countString;
        getEditor().putString("badge_" + key, badge);
        getEditor().commit();
    }

    public void putSiteCode(String siteCode) {
        // Null or whitespace-only codes are ignored; otherwise the trimmed value is stored, so "
        // abc " is saved as "abc".
        if (siteCode != null && siteCode.trim().length() > 0) {
            getEditor().putString("SiteCode", siteCode.trim());
            getEditor().commit();
        }
    }

    public String getSiteCode() {
        // Returns "galleza" when no site code has been stored.
        return getPref().getString("SiteCode", "galleza");
    }

    public void putUserToken(String token) {
        getEditor().putString("userToken", token);
        getEditor().commit();
    }

    public String getUserToken() {
        return getPref().getString("userToken", "");
    }

    public void putLastMessageId(String messageId) {
        getEditor().putString("lastMessageId", messageId);
        getEditor().commit();
    }

    public String getLastMessageId() {
        return getPref().getString("lastMessageId", "");
    }

    /**
     * putStringSet only stages the set on the shared Editor; the commit here is what writes it.
     */
    public void putStaticChannels(Set<String> channels) {
        putStringSet("staticChannels", channels);
        getEditor().commit();
    }

    public Set<String> getStaticChannels() {
        return getStringSet("staticChannels");
    }

    public void putUserChannels(Set<String> channels) {
        putStringSet("userChannels", channels);
        getEditor().commit();
    }

    public Set<String> getUserChannels() {
        return getStringSet("userChannels");
    }

    public void putSubjects(Set<String> subjects) {
        putStringSet("subjects", subjects);
        getEditor().commit();
    }

    public Set<String> getSubjects() {
        return getStringSet("subjects");
    }

    private void putStringSet(String key, Set<String> values) {
        getEditor().putStringSet(key, values);
    }

    /**
     * A missing key yields a new empty HashSet rather than null.
     */
    private Set<String> getStringSet(String key) {
        return getPref().getStringSet(key, new HashSet<>());
    }

    /**
     * Every setter reuses this one Editor, so anything staged on it is written by whichever commit
     * runs next.
     */
    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = P.getPref(prefFileName()).edit();
        }
        return editor;
    }

    private SharedPreferences getPref() {
        if (pref == null) {
            pref = P.getPref(prefFileName());
        }
        return pref;
    }

    private String prefFileName() {
        return "notify.pref";
    }
}
