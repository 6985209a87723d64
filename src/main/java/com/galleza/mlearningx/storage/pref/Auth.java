/*
 * Stages login fields through one lazily created editor on "auth.pref" and writes nothing until
 * save() commits them together, so a group of puts made before save lands at once.
 */
package com.galleza.mlearningx.storage.pref;

import android.content.SharedPreferences;

import timber.log.Timber;

/**
 * The login data kept across restarts, in "auth.pref". The put methods only stage a value; save()
 * commits everything staged so far.
 */
public final class Auth {

    /**
     * All put methods share this editor. It is kept after save, so later puts stage onto the same
     * editor.
     */
    private SharedPreferences.Editor editor = null;

    /**
     * Marks the user as logged in.
     */
    public void LoggedIn() {
        // Only ever writes true; nothing in this class clears the flag.
        getEditor().putBoolean("loggedIn", true);
    }

    public void putFirstLogin(boolean firstLogin) {
        getEditor().putBoolean("firstLogin", firstLogin);
    }

    public void putIsOAuth(boolean isOAuth) {
        getEditor().putBoolean("isOAuth", isOAuth);
    }

    public void putSNSType(String snsType) {
        getEditor().putString("snsType", snsType);
    }

    public void putUserID(String userID) {
        getEditor().putString("userID", userID);
    }

    public void putUserPW(String userPW) {
        getEditor().putString("userPW", userPW);
    }

    public void putUserPWLength(int length) {
        getEditor().putInt("userPWLength", length);
    }

    public void putSiteCode(String siteCode) {
        getEditor().putString("siteCode", siteCode);
    }

    public void putIDSaveOption(boolean save) {
        getEditor().putBoolean("idSaveOption", save);
    }

    public void putPWSaveOption(boolean save) {
        getEditor().putBoolean("pwSaveOption", save);
    }

    public void putLastOnLineLoginTime(long time) {
        getEditor().putLong("lastOnLineLoginTime", time);
    }

    public void save() {
        // commit writes synchronously on the calling thread, so values are on disk once save
        // returns.
        getEditor().commit();
        Timber.v("Auth saved");
    }

    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            // Created by the first put or save and reused from then on.
            editor = P.getPref(prefFileName()).edit();
        }
        return editor;
    }

    private String prefFileName() {
        return "auth.pref";
    }
}
