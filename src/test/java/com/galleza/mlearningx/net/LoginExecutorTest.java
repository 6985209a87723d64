/*
 * Runs the app's LoginExecutor against a StubServer and checks the login state and device
 * provisioning it leaves behind. The login helper stores the credentials in App.auth(), starts a
 * Login and waits up to 10 s for onPostCall; the tests then read the result and error message it
 * kept. One test expects a paid user logged in and provisioned, with the stub recording the
 * provisioning request. The other expects a message for each of three refusals, and no login or
 * provisioning afterwards.
 */
package com.galleza.mlearningx.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.net.downloaders.LoginExecutor;
import com.galleza.mlearningx.start.Host;
import com.galleza.mlearningx.storage.pref.P;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginExecutorTest {
    private StubServer server;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and the server URL setting follows whatever port was chosen.
        server = StubServer.start(0, new File("stubs/server/data"));
        P.settings().putServerURL(server.baseUrl());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void paidUserLogsInAndProvisionsTheDevice() throws Exception {
        Login login = login("student", "study1234", false);
        assertTrue(login.result);
        assertTrue(App.auth().isLoggedIn());
        assertTrue(App.auth().isPaidUser());
        assertFalse(App.provisioner().isNotProvisionedForUser("student"));
        // The stub keeps each provisioning request, and the first one must name this user.
        assertEquals("student", server.provisions().get(0).get("user"));
    }

    @Test
    public void refusedLoginsAndProvisioningLeaveTheUserOut() throws Exception {
        assertEquals(App.i().getString(R.string.msg_user_auth_failed), login("student", "wrong", false).message);
        // an OAuth user skips the password check; the server's PhoneAuth does not know the user
        assertEquals(App.i().getString(R.string.msg_auth_999), login("nobody", "", true).message);
        // the server can't read this device's id from the request and hands out an empty DeviceId
        P.settings().putDeviceID("!$!");
        assertEquals(App.i().getString(R.string.msg_network_disconnect_format, "KPE"), login("student", "study1234", false).message);
        // These are checked after all three refusals, so none of the three may log the user in or
        // provision the device.
        assertFalse(App.auth().isLoggedIn());
        assertTrue(App.provisioner().isNotProvisionedForUser("student"));
    }

    private Login login(String user, String password, boolean oAuth) {
        App.auth().setUserID(user);
        App.auth().setUserPW(password);
        Login login = new Login(activity, oAuth);
        login.execute();
        // The wait's result is ignored. If no result arrives within 10 s, the Login comes back
        // with a null result and the caller's assertions fail.
        Host.waitFor(() -> login.result != null, 10000);
        return login;
    }

    /** Keeps what the app's own subclass (SplashActivity.AutoProvisionAsync) reads after the call. */
    private static final class Login extends LoginExecutor {
        /**
         * Boxed so that null means onPostCall has not run yet; login() polls this field.
         */
        Boolean result;
        String message;

        Login(FragmentActivity activity, boolean oAuth) {
            super(activity, oAuth, true, 9);
        }

        @Override
        public void onPostCall(Boolean result) {
            // The parent's handling runs first, then errorMessage is copied. result is set last
            // because login() waits for it to become non-null, so message is already filled when
            // that wait ends.
            super.onPostCall(result);
            this.message = errorMessage;
            this.result = result;
        }
    }
}
