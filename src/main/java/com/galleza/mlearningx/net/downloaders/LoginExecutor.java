/*
 * Runs the login sequence as a network task. Non-OAuth users first get a password check against
 * LoginChk; everyone then sends a phone authentication request, followed by device provisioning
 * and marking the user as logged in. All requests write into one shared response buffer, and each
 * failing step fills errorMessage and returns false. criticalError is set when AuthChk is 3 or
 * more or is not numeric. onPostCall supplies a generic message when a failure left none.
 */
package com.galleza.mlearningx.net.downloaders;

import androidx.fragment.app.FragmentActivity;

import com.galleza.crypto.DeviceProvisioner;
import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.net.UrlHelper;
import com.galleza.mlearningx.storage.pref.P;
import com.galleza.mlearningx.tasks.NetworkTask;
import com.galleza.mlearningx.utils.ResUtils;
import com.galleza.mlearningx.utils.StringUtils;
import com.galleza.mlearningx.utils.XmlUtils;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class LoginExecutor extends NetworkTask {

    protected final StringBuilder response = new StringBuilder();

    /**
     * Held weakly so the task doesn't keep a finished activity alive; its presence only gates
     * saving login data and clearing the first-login flag.
     */
    protected final WeakReference<FragmentActivity> refActivity;

    private final boolean isOAuthUser;
    private final boolean isPaidUser;
    private final int passwordLength;

    protected boolean criticalError = false;
    protected String errorMessage = "";

    public LoginExecutor(FragmentActivity activity, boolean isOAuthUser, boolean isPaidUser, int passwordLength) {

        this.refActivity = new WeakReference<>(activity);
        this.isOAuthUser = isOAuthUser;
        this.isPaidUser = isPaidUser;
        this.passwordLength = passwordLength;
    }

    @Override
    public void onPostCall(Boolean result) {
        // Debug builds show the exception text; release builds show a fixed device-auth message.
        if (!result) {
            if (errorMessage == null || errorMessage.length() <= 0) {
                if (App.debuggable)
                    errorMessage = super.getExceptionMessage();
                else
                    errorMessage = ResUtils.getString(R.string.msg_device_auth_failed);
            }
        }
    }

    @Override
    public Boolean call() {
        if (isCancelled()) {
            return false;
        }

        Boolean result = false;
        String receivedResponse = "";

        boolean success = false;
        if (!isOAuthUser) {
            String userPW = App.auth().getUserPW();
            // An empty URL means the password could not be scrambled, so login stops before any
            // request.
            String loginUrl = UrlHelper.getLoginUrl(userPW);
            if (StringUtils.isBlank(loginUrl)) {
                return false;
            }
            success = super.httpRequestGet(response, loginUrl);
            Timber.v("Response Login XML Data : %s", response);

            if (isCancelled()) {
                return false;
            }

            // Debug builds show the raw body or the exception text; release builds show a
            // formatted network message.
            if (!success) {
                if (App.debuggable)
                    if (response.length() == 0)
                        errorMessage = super.getExceptionMessage();
                    else
                        errorMessage = response.toString();
                else
                    errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "C100");

                return false;
            }

            receivedResponse = response.toString().trim();
            // Only the LoginChk value "0" counts as success; any other value falls through to the
            // failed-auth branch below, which also clears the login state.
            String item = XmlUtils.OneItemXMLParser(receivedResponse, "LoginChk");
            if (item.startsWith(XmlUtils.XML_PARSE_ERROR)) {
                errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, item);
                return false;
            }

            success = item.equals("0");
        }

        // OAuth users skip the password step, so success is still false for them and this check
        // must exclude them.
        if (!success && !isOAuthUser) {
            App.auth().setLogin(false, false);
            errorMessage = ResUtils.getString(R.string.msg_user_auth_failed);
            return false;
        }

        String phoneAuth = UrlHelper.getPhoneAuthUrl(isOAuthUser);

        success = super.httpRequestGet(response, phoneAuth);
        Timber.v("Response PhoneAuth XML Data : %s", response);
        if (isCancelled()) {
            return false;
        }

        // Fails when the request failed or when the body contains "Error" after its first
        // character.
        if (!success || response.indexOf("Error", 0) > 0) {
            if (App.debuggable)
                if (response.length() <= 0)
                    errorMessage = super.getExceptionMessage();
                else
                    errorMessage = response.toString();
            else
                errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "C100");

            return false;
        }

        int iChk;
        String item = XmlUtils.OneItemXMLParser(response.toString().trim(), "AuthChk");
        try {
            if (item.startsWith(XmlUtils.XML_PARSE_ERROR)) {
                if (App.debuggable)
                    if (response.length() <= 0)
                        errorMessage = super.getExceptionMessage();
                    else
                        errorMessage = response.toString();
                else
                    errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, item);

                return false;
            }

            // For example, values "0" to "2" continue, "999" and "998" each get their own message,
            // "5" gives the formatted message with 5, and a non-numeric value throws and is
            // reported as an unknown error.
            iChk = Integer.parseInt(item);

            if (iChk < 3) {
                String userID = App.auth().getUserID();
                if (isPaidUser && refActivity.get() != null) {
                    if (!isOAuthUser) {
                        P.auth().putUserPWLength(passwordLength);
                        // receivedResponse was captured from the login reply, which is why
                        // LoginSite is read from it rather than from response.
                        String siteCode = XmlUtils.OneItemXMLParser(receivedResponse, "LoginSite");
                        P.auth().putSiteCode(siteCode);
                    }

                    loginDataSave();
                }

                // When the task is cancelled, provisioning is skipped and the return below still
                // yields false.
                result = !isCancelled() ? provisionDevice(userID) : success;

                if (result && !isCancelled()) {
                    App.auth().setLogin(true, isPaidUser);
                }
                return result && !isCancelled();
            } else {
                criticalError = true;
                if (iChk == 999)
                    errorMessage = ResUtils.getString(R.string.msg_auth_999);
                else if (iChk == 998)
                    errorMessage = ResUtils.getString(R.string.msg_auth_998);
                else
                    errorMessage = ResUtils.getString(R.string.msg_auth_9xx_format, iChk);
            }
        } catch (NumberFormatException e) {
            criticalError = true;
            errorMessage = ResUtils.getString(R.string.msg_error_unknown);
        }
        return false;
    }


    /**
     * Calls the server only when the device isn't provisioned for this user. The current millis
     * goes out as the token and is passed to provision together with the returned DeviceId and
     * DeviceExtId. init runs in every case that gets past that step, and each failing step sets
     * its own code or message in errorMessage.
     */
    protected boolean provisionDevice(String userID) {
        final DeviceProvisioner pro = App.provisioner();

        if (pro.isNotProvisionedForUser(userID)) {
            String token = String.valueOf(System.currentTimeMillis());
            String deviceSupportExtUrl = UrlHelper.getDeviceSupportExtUrl(token);
            Timber.d("DeviceSupportExtUrl URL : %s", deviceSupportExtUrl);

            boolean result = super.httpRequestGet(response, deviceSupportExtUrl);
            if (!result) {
                if (App.debuggable)
                    if (response.length() == 0)
                        errorMessage = super.getExceptionMessage();
                    else
                        errorMessage = response.toString();
                else
                    errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "KSE");

                return false;
            }

            final String receivedResponse = response.toString().trim();

            String item = XmlUtils.OneItemXMLParser(receivedResponse, "Error");
            // A non-blank Error element ends provisioning, with the server's own text as the
            // message.
            if (StringUtils.isNotBlank(item)) {
                errorMessage = item;
                return false;
            }

            item = XmlUtils.OneItemXMLParser(receivedResponse, "DeviceId");
            if (item.startsWith(XmlUtils.XML_PARSE_ERROR)) {
                errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "XE1");
                return false;
            }
            final String deviceId = item;

            item = XmlUtils.OneItemXMLParser(response.toString().trim(), "DeviceExtId");
            if (item.startsWith(XmlUtils.XML_PARSE_ERROR)) {
                errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "XE2");
                return false;
            }
            final String deviceExtId = item;

            if (!pro.provision(userID, token, deviceId, deviceExtId)) {
                errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "KPE");
                return false;
            }
        }

        if (!pro.init(userID)) {
            errorMessage = ResUtils.getString(R.string.msg_network_disconnect_format, "KIE");
            return false;
        }

        // The first-login flag is cleared only after init succeeds, and only for paid users whose
        // activity is still alive.
        if (isPaidUser && refActivity.get() != null) {
            P.auth().putFirstLogin(false);
        }

        return true;
    }

    /**
     * Returns early for the mltests account, so its details are not stored. Otherwise it writes
     * the ID, password, OAuth and SNS state, save options and login time, and calls save after all
     * the puts.
     */
    private static void loginDataSave() {
        if ("mltests".equals(App.auth().getUserIDWithoutDomain()))
            return;

        P.auth().LoggedIn();
        P.auth().putIsOAuth(App.auth().isOAuth());
        P.auth().putSNSType(App.auth().getSnsType());
        P.auth().putUserID(App.auth().getUserIDWithoutDomain());
        P.auth().putUserPW(App.auth().getUserPW());
        P.auth().putIDSaveOption(App.auth().getIDSaveOption());
        P.auth().putPWSaveOption(App.auth().getPWSaveOption());
        P.auth().putLastOnLineLoginTime(System.currentTimeMillis());

        P.auth().save();
    }
}
