package ch.ireport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ch.ireport.app.activities.AbsenceActivity;
import ch.ireport.app.activities.NaviActivity;
import ch.ireport.app.activities.SelectActivity;
import ch.ireport.app.activities.SelectCustomerActivity;
import ch.ireport.app.activities.SelectProjectActivity;
import ch.ireport.app.activities.TimeActivity;

import java.util.Arrays;

import org.junit.Test;

public class SelectTest extends AppDriver {
    static TimeActivity newTimeEntry(String email) {
        NaviActivity navi = logIn(email);
        calendar(navi);
        navi.findViewById(R.id.fab_time).performClick();
        TimeActivity time = next(navi, TimeActivity.class);
        waitFor(() -> enabled(time, R.id.customer_input));
        return time;
    }

    static boolean enabled(Activity activity, int input) {
        return activity.findViewById(input).findViewById(R.id.input).isEnabled();
    }

    public static String value(Activity activity, int input) {
        return ((TextView) activity.findViewById(input).findViewById(R.id.input)).getText().toString();
    }

    static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    /** Types into a text input; it reports its text after half a second. */
    static void type(Activity activity, int input, String text) {
        ((TextView) activity.findViewById(input).findViewById(R.id.input)).setText(text);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    static <T extends Activity> T openList(Activity activity, int input, Class<T> type) {
        activity.findViewById(input).findViewById(R.id.input).performClick();
        return next(activity, type);
    }

    static RecyclerView list(Activity select) {
        RecyclerView list = select.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0 || select.isFinishing());
        return list;
    }

    @Test
    public void customerListReturnsTheTappedCustomer() {
        TimeActivity time = newTimeEntry("anna@example.com");
        SelectCustomerActivity select = openList(time, R.id.customer_input, SelectCustomerActivity.class);
        RecyclerView list = list(select);
        assertEquals(Arrays.asList("Muster AG", "Hans Meier", "Neukunde AG"), rows(list));

        tapRow(list, "Hans Meier");
        returnResult(time, select);
        assertEquals("Hans Meier", value(time, R.id.customer_input));
        // the customer's one active project is chosen and locked
        waitFor(() -> value(time, R.id.project_input).equals("Umbau Küche"));
        assertFalse(enabled(time, R.id.project_input));
    }

    @Test
    public void projectAndWorkTypeListsHoldTheChosenParentsItems() {
        TimeActivity time = newTimeEntry("anna@example.com");
        pick(time, R.id.customer_input, "Muster AG");
        waitFor(() -> enabled(time, R.id.project_input));
        Activity projects = openList(time, R.id.project_input, Activity.class);
        assertEquals(Arrays.asList("Webseite", "Support", "Altprojekt"), rows(list(projects)));
        tapRow(list(projects), "Support");
        returnResult(time, projects);

        waitFor(() -> enabled(time, R.id.work_type_input));
        Activity workTypes = openList(time, R.id.work_type_input, Activity.class);
        assertEquals(Arrays.asList("Telefonsupport", "Fernwartung"), rows(list(workTypes)));
    }

    @Test
    public void absenceTypeListHoldsTheCompanysTypes() {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        navi.findViewById(R.id.fab_absence).performClick();
        AbsenceActivity absence = next(navi, AbsenceActivity.class);
        waitFor(() -> enabled(absence, R.id.absence_type_input));
        Activity types = openList(absence, R.id.absence_type_input, Activity.class);
        assertEquals(Arrays.asList("Krankheit", "Unfall", "Militärdienst"), rows(list(types)));
        tapRow(list(types), "Unfall");
        returnResult(absence, types);
        assertEquals("Unfall", value(absence, R.id.absence_type_input));
    }

    @Test
    public void emptyListReturnsItsError() {
        TimeActivity time = newTimeEntry("anna@example.com");
        pick(time, R.id.customer_input, "Neukunde AG");
        waitFor(() -> enabled(time, R.id.project_input));
        SelectProjectActivity projects = openList(time, R.id.project_input, SelectProjectActivity.class);
        waitFor(projects::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(projects).getResultCode());
        assertEquals(projects.getString(R.string.errorNoProjects), shadowOf(projects).getResultIntent().getStringExtra(SelectActivity.EXTRA_ERROR));
    }

    @Test
    public void pullToRefreshReloadsFromTheServer() throws Exception {
        TimeActivity time = newTimeEntry("anna@example.com");
        server.stop();
        // the list loaded by the form is kept, so the pick list opens without the server
        SelectCustomerActivity select = openList(time, R.id.customer_input, SelectCustomerActivity.class);
        assertEquals(3, rows(list(select)).size());

        pull((SwipeRefreshLayout) select.findViewById(R.id.swipe_refresh_layout));
        waitFor(select::isFinishing);
        assertEquals(select.getString(R.string.errorLoadCustomers), shadowOf(select).getResultIntent().getStringExtra(SelectActivity.EXTRA_ERROR));
    }
}
