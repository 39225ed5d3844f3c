/*
 * Checks the pick lists that the entry forms open for customer, project, work type and absence
 * type. It covers their rows, the value a tapped row hands back and the error a list returns
 * instead of a value. openList waits for the form's input to unlock before clicking it. error
 * waits for the list to finish with RESULT_CANCELED and reads SelectActivity.EXTRA_ERROR from its
 * result intent.
 */
package ch.ireport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import ch.ireport.app.activities.AbsenceActivity;
import ch.ireport.app.activities.SelectActivity;
import ch.ireport.app.activities.SelectCustomerActivity;
import ch.ireport.app.activities.SelectProjectActivity;
import ch.ireport.app.activities.TimeActivity;

import java.util.Arrays;

import org.junit.Test;

public class SelectTest extends AppDriver {
    static TimeActivity newTimeEntry() {
        return newEntry(logIn("anna@example.com"), R.id.fab_time, TimeActivity.class);
    }

    /** Opens the pick list of an input. */
    static <T extends Activity> T openList(Activity form, int input, Class<T> type) {
        // Clicking only once the input is enabled keeps the click from landing on a locked field.
        waitFor(() -> input(form, input).isEnabled());
        input(form, input).performClick();
        return next(form, type);
    }

    static String error(Activity select) {
        waitFor(select::isFinishing);
        // A list that offers no value cancels, and its message travels in the result extras.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
        return shadowOf(select).getResultIntent().getStringExtra(SelectActivity.EXTRA_ERROR);
    }

    @Test
    public void customerListReturnsTheTappedCustomer() {
        TimeActivity time = newTimeEntry();
        SelectCustomerActivity select = openList(time, R.id.customer_input, SelectCustomerActivity.class);
        RecyclerView list = list(select);
        // The customers appear in this order: Muster AG, Hans Meier, Neukunde AG.
        assertEquals(Arrays.asList("Muster AG", "Hans Meier", "Neukunde AG"), rows(list));

        tapRow(list, "Hans Meier");
        // returnResult hands the tapped row back to the form, which fills the customer field with
        // it.
        returnResult(time, select);
        assertEquals("Hans Meier", value(time, R.id.customer_input));
        // the customer's one active project is chosen and locked
        waitFor(() -> value(time, R.id.project_input).equals("Umbau Küche"));
        assertFalse(input(time, R.id.project_input).isEnabled());
    }

    @Test
    public void projectAndWorkTypeListsHoldTheChosenParentsItems() {
        TimeActivity time = newTimeEntry();
        pick(time, R.id.customer_input, "Muster AG");
        Activity projects = openList(time, R.id.project_input, SelectProjectActivity.class);
        // Only Muster AG's projects are listed. The work types below then come from the chosen
        // Support project.
        assertEquals(Arrays.asList("Webseite", "Support", "Altprojekt"), rows(list(projects)));
        tapRow(list(projects), "Support");
        returnResult(time, projects);

        assertEquals(Arrays.asList("Telefonsupport", "Fernwartung"), rows(list(openList(time, R.id.work_type_input, Activity.class))));
    }

    @Test
    public void absenceTypeListHoldsTheCompanysTypes() {
        AbsenceActivity absence = newEntry(logIn("anna@example.com"), R.id.fab_absence, AbsenceActivity.class);
        Activity types = openList(absence, R.id.absence_type_input, Activity.class);
        // The absence types are the company's, and the tapped one fills the form's field.
        assertEquals(Arrays.asList("Krankheit", "Unfall", "Militärdienst"), rows(list(types)));
        tapRow(list(types), "Unfall");
        returnResult(absence, types);
        assertEquals("Unfall", value(absence, R.id.absence_type_input));
    }

    @Test
    public void emptyListReturnsItsError() {
        TimeActivity time = newTimeEntry();
        // Neukunde AG has no projects, so its project list closes with errorNoProjects.
        pick(time, R.id.customer_input, "Neukunde AG");
        SelectProjectActivity projects = openList(time, R.id.project_input, SelectProjectActivity.class);
        assertEquals(projects.getString(R.string.errorNoProjects), error(projects));
    }

    @Test
    public void pullToRefreshReloadsFromTheServer() throws Exception {
        TimeActivity time = newTimeEntry();
        waitFor(() -> input(time, R.id.customer_input).isEnabled());
        server.stop();
        // the list loaded by the form is kept, so the pick list opens without the server
        SelectCustomerActivity select = openList(time, R.id.customer_input, SelectCustomerActivity.class);
        assertEquals(3, rows(list(select)).size());

        // Pulling to refresh asks the stopped server again, and the list closes with
        // errorLoadCustomers.
        pull(select);
        assertEquals(select.getString(R.string.errorLoadCustomers), error(select));
    }
}
