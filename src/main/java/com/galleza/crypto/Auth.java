package com.galleza.crypto;

/**
 * Login state of the running process. Nothing here is persisted; LoginExecutor copies what must
 * survive a restart into the preference-backed storage.pref.Auth.
 */
public class Auth {

    private static final String ANONYMOUS_USER = "mltests";

    private String userID = "";
    private String userPW = "";
    private boolean loggedIn = false;
    private boolean paidUser = false;
    private boolean oAuth = false;
    private String snsType = "";
    private boolean idSaveOption = false;
    private boolean pwSaveOption = false;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLogin(boolean loggedIn, boolean paidUser) {
        this.loggedIn = loggedIn;
        this.paidUser = paidUser;
    }

    public boolean isPaidUser() {
        return paidUser;
    }

    public String getUserID() {
        return userID;
    }

    /**
     * Lectures that are neither paid (1) nor bonus (2) are requested as the anonymous user.
     */
    public String getUserID(int lectureType) {
        return (lectureType == 1 || lectureType == 2) ? userID : ANONYMOUS_USER;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserPW() {
        return userPW;
    }

    public void setUserPW(String userPW) {
        this.userPW = userPW;
    }

    /**
     * The id without its "@domain" part, e.g. "kim@site.example" gives "kim".
     */
    public String getUserIDWithoutDomain() {
        int at = userID.indexOf('@');
        return at >= 0 ? userID.substring(0, at) : userID;
    }

    public boolean isOAuth() {
        return oAuth;
    }

    public String getSnsType() {
        return snsType;
    }

    public boolean getIDSaveOption() {
        return idSaveOption;
    }

    public boolean getPWSaveOption() {
        return pwSaveOption;
    }
}
