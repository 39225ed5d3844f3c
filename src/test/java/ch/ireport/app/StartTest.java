/*
 * Tests app start-up under Robolectric: the splash screen's delay before the login screen, and how
 * a stored session cookie decides between login and navigation. The helpers put an auth cookie
 * into the store of the process-wide default CookieManager, and restart() makes the application
 * rebuild that store from what was persisted. The last test checks PersistentCookieStore directly.
 * A second instance over the same application sees only the cookies that have not expired and were
 * not replaced by a cookie with max-age 0.
 */
package ch.ireport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.ireport.app.activities.LoginActivity;
import ch.ireport.app.activities.MainActivity;
import ch.ireport.app.activities.NaviActivity;
import ch.ireport.app.utility.PersistentCookieStore;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppDriver {
    static final URI SERVER = URI.create("http://127.0.0.1/Benutzer/Anmelden");

    static HttpCookie cookie(String name, long maxAge) {
        HttpCookie cookie = new HttpCookie(name, "token");
        cookie.setMaxAge(maxAge);
        return cookie;
    }

    /** A new start of the app: Startup builds its cookie store anew from storage. */
    static void restart() {
        ((Startup) RuntimeEnvironment.getApplication()).onCreate();
    }

    /**
     * The default handler must be a CookieManager; any other handler makes the cast throw
     * ClassCastException, and a null handler gives a NullPointerException.
     */
    static void storeSession(long maxAge) {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().add(SERVER, cookie("IREPORTAUTH", maxAge));
    }

    static String sessionToken() {
        for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies()) {
            if (cookie.getName().equals("IREPORTAUTH")) {
                return cookie.getValue();
            }
        }
        return null;
    }

    @Test
    public void freshInstallOpensLoginAfterTheSplash() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // After 1900 ms nothing has started yet, and 100 ms more starts the login screen, so the
        // splash delay lies between these two points. peek leaves the intent queued; get at 59
        // takes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(main).peekNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedSessionOpensNavigation() {
        storeSession(3600);
        restart();
        next(launch(), NaviActivity.class);
    }

    @Test
    public void expiredSessionOpensLogin() throws Exception {
        // A max-age of one second and a real sleep of 1100 ms make the cookie expired before the
        // restart reads it back.
        storeSession(1);
        Thread.sleep(1100);
        restart();
        next(launch(), LoginActivity.class);
    }

    @Test
    public void cookiesOutliveTheStoreUnlessExpired() throws Exception {
        PersistentCookieStore store = new PersistentCookieStore(RuntimeEnvironment.getApplication());
        store.add(SERVER, cookie("kept", 3600));
        store.add(SERVER, cookie("expiring", 1));
        store.add(SERVER, cookie("dropped", 3600));
        // Adding the same name with max-age 0 replaces and expires "dropped", so only "kept"
        // survives. The list prints as name="value" because a new HttpCookie defaults to version
        // 1.
        store.add(SERVER, cookie("dropped", 0));
        Thread.sleep(1100);

        assertEquals("[kept=\"token\"]", new PersistentCookieStore(RuntimeEnvironment.getApplication()).getCookies().toString());
    }
}
