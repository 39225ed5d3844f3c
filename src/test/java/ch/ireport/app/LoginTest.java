/*
 * Checks the login form and the session it leaves behind. Empty fields are caught before anything
 * is sent, and the server's answers for a wrong password or an inactive user or company are shown.
 * A login stores the user in the shared preferences and the drawer header. Logout clears the
 * preferences and the cached files, and the server refuses the old session cookie.
 * StartTest.restart followed by launch checks which screen a new start opens.
 */
package ch.ireport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import ch.ireport.app.activities.LoginActivity;
import ch.ireport.app.activities.NaviActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppDriver {
    /**
     * Returns null when the layout shows no error, so tests can assert that a field is unmarked.
     */
    static String error(LoginActivity login, int layout) {
        CharSequence error = ((TextInputLayout) login.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * The app's preferences are read from the file named 000 in private mode.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("000", Context.MODE_PRIVATE);
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndSendNothing() {
        LoginActivity login = loginForm();
        logIn(login, "anna@example.com", "");
        // Waits a full second of wall-clock time, long enough for a server reply to arrive had a
        // request been sent.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);

        // a sent login would come back as -1, which marks the e-mail too
        assertNull(error(login, R.id.email_layout));
        assertEquals(login.getString(R.string.errorInvalidPassword), error(login, R.id.password_layout));

        // An empty e-mail is caught on the form as well, with its own message.
        logIn(login, "", "anna");
        assertEquals(login.getString(R.string.errorInvalidEmail), error(login, R.id.email_layout));
    }

    @Test
    public void wrongPasswordMarksBothFields() {
        LoginActivity login = loginForm();
        logIn(login, "anna@example.com", "falsch");
        // The reply is awaited through the password error, and then both fields must carry their
        // messages.
        waitFor(() -> error(login, R.id.password_layout) != null);
        assertEquals(login.getString(R.string.errorInvalidEmail), error(login, R.id.email_layout));
        assertEquals(login.getString(R.string.errorInvalidPassword), error(login, R.id.password_layout));
    }

    @Test
    public void inactiveUserOrCompanyIsTold() {
        LoginActivity login = loginForm();
        logIn(login, "ida@example.com", "ida");
        // Each case is reported by a toast with its own text, and the second login is made on the
        // same form.
        waitFor(() -> login.getString(R.string.errorInactiveUser).equals(ShadowToast.getTextOfLatestToast()));
        logIn(login, "otto@example.com", "otto");
        waitFor(() -> login.getString(R.string.errorInactiveCompany).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginStoresTheUserAndShowsHimInTheDrawer() {
        NaviActivity navi = logIn("beat@example.com");

        SharedPreferences prefs = prefs();
        // The e-mail, first name and last name are expected under 100, 101 and 102. Keys 103 to
        // 108 are read with defaults opposite to the expected values, so a missing key fails.
        assertEquals("beat@example.com", prefs.getString("100", null));
        assertEquals("Beat", prefs.getString("101", null));
        assertEquals("Keller", prefs.getString("102", null));
        assertFalse(prefs.getBoolean("103", true));
        assertFalse(prefs.getBoolean("104", true));
        assertFalse(prefs.getBoolean("105", true));
        assertFalse(prefs.getBoolean("106", true));
        assertEquals(2, prefs.getInt("107", 0));
        assertEquals(1, prefs.getInt("108", 0));

        View header = ((NavigationView) navi.findViewById(R.id.nav_view)).getHeaderView(0);
        // The drawer header joins first and last name with a space.
        assertEquals("Beat Keller", ((TextView) header.findViewById(R.id.name_text_view)).getText().toString());
        assertEquals("beat@example.com", ((TextView) header.findViewById(R.id.email_text_view)).getText().toString());
    }

    @Test
    public void sessionSurvivesARestart() {
        logIn("anna@example.com");
        StartTest.restart();
        // After a restart the app opens NaviActivity without asking for a new login.
        next(launch(), NaviActivity.class);
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        // The token is read before logout so the server can be asked about it afterwards.
        String token = StartTest.sessionToken();

        ((NavigationView) navi.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        next(navi, LoginActivity.class);

        assertTrue(prefs().getAll().isEmpty());
        // No file whose name starts with isu may remain in the cache directory.
        assertEquals(0, navi.getCacheDir().listFiles((File dir, String name) -> name.startsWith("isu")).length);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/Benutzer/UserInfo").openConnection();
        connection.setRequestProperty("Cookie", "IREPORTAUTH=" + token);
        // The old token sent as the IREPORTAUTH cookie is answered with 401, so the session also
        // ended on the server.
        assertEquals(401, connection.getResponseCode());

        StartTest.restart();
        // With the session gone, a new start opens the login form.
        next(launch(), LoginActivity.class);
    }
}
