package ch.ireport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import ch.ireport.app.activities.LoginActivity;
import ch.ireport.app.activities.MainActivity;
import ch.ireport.app.activities.NaviActivity;
import ch.ireport.app.utility.HttpsUtility;
import ch.ireport.stub.CompanyServer;

import java.net.CookieHandler;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app against the company server stand-in on this machine, as a user would: from the
 * launcher activity, through the screens the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    protected CompanyServer server;

    @Before
    public void startServer() throws Exception {
        server = new CompanyServer(0, Paths.get("stubs/server/seed.txt"));
        server.start();
        System.setProperty(HttpsUtility.SERVER_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // The app's cookie handler is JVM-wide.
        CookieHandler.setDefault(null);
    }

    /** Runs the main looper until the condition holds; Volley answers arrive there. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity that from has started, created and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app from its launcher activity and goes through the splash. */
    public static Activity launch() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return main;
    }

    public static LoginActivity loginForm() {
        return next(launch(), LoginActivity.class);
    }

    public static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Logs in from a fresh start; the seeded users' passwords are their first names. */
    public static NaviActivity logIn(String email) {
        LoginActivity login = loginForm();
        logIn(login, email, email.substring(0, email.indexOf('@')));
        return next(login, NaviActivity.class);
    }
}
