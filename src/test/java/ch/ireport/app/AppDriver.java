package ch.ireport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ch.ireport.app.activities.LoginActivity;
import ch.ireport.app.activities.MainActivity;
import ch.ireport.app.activities.NaviActivity;
import ch.ireport.app.utility.DateUtility;
import ch.ireport.app.utility.HttpsUtility;
import ch.ireport.stub.CompanyServer;

import com.android.volley.RequestQueue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app against the company server stand-in on this machine, as a user would: from the
 * launcher activity, through the screens the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    protected CompanyServer server;
    /** The controllers of the activities opened, to pause and resume them as Android does. */
    static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        controllers.clear();
        server = new CompanyServer(0, Paths.get("stubs/server/seed.txt"));
        server.start();
        System.setProperty(HttpsUtility.SERVER_PROPERTY, server.url());
    }

    @After
    public void stopServer() throws Exception {
        // The app's one request queue outlives the test: answers still on their way are dropped,
        // so that none reaches the next test's screens.
        Field queue = HttpsUtility.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(HttpsUtility.getInstance(RuntimeEnvironment.getApplication()))).cancelAll(request -> true);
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
        try {
            Class<? extends T> started = Class.forName(intent.getComponent().getClassName()).asSubclass(type);
            if (controllers.containsKey(from)) {
                controllers.get(from).pause().stop();
            }
            return open(Robolectric.buildActivity(started, intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T open(ActivityController<T> controller) {
        controllers.put(controller.setup().get(), controller);
        return controller.get();
    }

    /** Hands the result that child finished with back to parent, which started it, and resumes parent. */
    public static void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        controllers.get(parent).restart();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        controllers.get(parent).resume();
    }

    /** The texts that each row of a list shows, " | " between the views of a row. */
    public static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return String.join(" | ", texts);
    }

    /** Taps the row of a list that shows the text. */
    public static void tapRow(RecyclerView list, String text) {
        List<String> rows = rows(list);
        assertTrue(rows + " has " + text, rows.contains(text));
        list.getChildAt(rows.indexOf(text)).performClick();
    }

    /** The text field of one of the app's inputs. */
    public static TextView input(Activity activity, int input) {
        return activity.findViewById(input).findViewById(R.id.input);
    }

    public static String value(Activity activity, int input) {
        return input(activity, input).getText().toString();
    }

    public static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    /** Types into a field; the app's text fields report their text after half a second. */
    public static void type(TextView field, String text) {
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The list of a pick list, once loaded (or the pick list finished). */
    public static RecyclerView list(Activity select) {
        RecyclerView list = select.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0 || select.isFinishing());
        return list;
    }

    /** Picks an item through a select input's pick list, once the input may be used. */
    public static void pick(Activity activity, int input, String item) {
        waitFor(() -> input(activity, input).isEnabled());
        input(activity, input).performClick();
        Activity select = next(activity, Activity.class);
        tapRow(list(select), item);
        returnResult(activity, select);
    }

    /** Picks customer, project and work type, each once the one before is chosen. */
    public static void pickWork(Activity form, String customer, String project, String workType) {
        pick(form, R.id.customer_input, customer);
        pick(form, R.id.project_input, project);
        pick(form, R.id.work_type_input, workType);
    }

    /** Opens a new entry's form from the day view's button menu. */
    public static <T extends Activity> T newEntry(NaviActivity navi, int button, Class<T> type) {
        calendar(navi);
        navi.findViewById(button).performClick();
        return next(navi, type);
    }

    /** Posts a form to the stand-in as the logged-in user (another client of the same account). */
    public String post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.replace(" ", "+").getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Adds a provisional time entry of Muster AG, Webseite, Entwicklung on day (dd.MM.yyyy). */
    public void addTimeEntry(String day, String from, String to, int state) throws Exception {
        assertEquals("1", post("/Zeiterfassung/Hinzufuegen", "LeistungId=0&Hash=&DatumVon=" + day + "&DatumBis=" + day
                + "&ZeitVon=" + from + "&ZeitBis=" + to + "&Dauer=00:00&KundeId=1&Kunde=Muster AG&ProjektId=10&Projekt=Webseite"
                + "&ProjektmitarbeiterLeistungsartId=100&Leistungsart=Entwicklung&AngeordneteUeberzeit=00:00&Bemerkung="
                + "&Validierungsstatus=" + state + "&Latitude=0&Longitude=0"));
    }

    /** The calendar's list, once it shows the day's cards. */
    public static RecyclerView calendar(Activity navi) {
        waitFor(() -> {
            SwipeRefreshLayout refresh = navi.findViewById(R.id.swipe_refresh_layout);
            return refresh != null && !refresh.isRefreshing() && navi.findViewById(R.id.recycler_view) != null;
        });
        return navi.findViewById(R.id.recycler_view);
    }

    /** Pulls the activity's list down, as a user does to force a reload. */
    public static void pull(Activity activity) throws Exception {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /** Today moved by days. */
    public static GregorianCalendar day(int days) {
        GregorianCalendar day = DateUtility.today();
        day.add(Calendar.DATE, days);
        return day;
    }

    /** Chooses a date in the picker that the view opens. */
    public static void pickDate(View view, GregorianCalendar day) {
        view.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a time in the picker that the view opens. */
    public static void pickTime(View view, int hour, int minute) {
        view.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher activity and goes through the splash. */
    public static Activity launch() {
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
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
