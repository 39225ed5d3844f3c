package ch.ireport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import ch.ireport.app.activities.AbsenceActivity;
import ch.ireport.app.activities.NaviActivity;
import ch.ireport.app.activities.TimeActivity;
import ch.ireport.app.activities.VacationActivity;
import ch.ireport.app.utility.DateUtility;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EntryTest extends AppDriver {
    static final String TODAY = DateUtility.toDisplayString(DateUtility.today());

    static View input(Activity activity, int input) {
        return activity.findViewById(input).findViewById(R.id.input);
    }

    /** Saves the editor's entry and brings its result back to the day view. */
    static void save(NaviActivity navi, Activity editor) {
        editor.findViewById(R.id.fab).performClick();
        waitFor(editor::isFinishing);
        returnResult(navi, editor);
    }

    static MenuItem deleteItem(Activity editor) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_delete);
    }

    static void delete(NaviActivity navi, Activity editor) {
        editor.onOptionsItemSelected(deleteItem(editor));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(editor::isFinishing);
        returnResult(navi, editor);
    }

    static TimeActivity newTimeEntry(NaviActivity navi) {
        calendar(navi);
        navi.findViewById(R.id.fab_time).performClick();
        TimeActivity time = next(navi, TimeActivity.class);
        waitFor(() -> input(time, R.id.customer_input).isEnabled());
        return time;
    }

    @Test
    public void timeEntryIsCreatedChangedAndDeleted() {
        NaviActivity navi = logIn("anna@example.com");
        TimeActivity time = newTimeEntry(navi);
        pick(time, R.id.customer_input, "Muster AG");
        waitFor(() -> input(time, R.id.project_input).isEnabled());
        pick(time, R.id.project_input, "Webseite");
        waitFor(() -> input(time, R.id.work_type_input).isEnabled());
        pick(time, R.id.work_type_input, "Entwicklung");
        pickTime(input(time, R.id.start_time_input), 8, 15);
        pickTime(input(time, R.id.end_time_input), 12, 0);
        pickTime(input(time, R.id.overtime_input), 0, 30);
        assertEquals("03:45", SelectTest.value(time, R.id.duration_input));
        SelectTest.type(time, R.id.description_input, "Startseite");
        save(navi, time);

        RecyclerView list = calendar(navi);
        assertEquals(Collections.singletonList("08:15 - 12:00 | 3h 45m | Muster AG | Webseite | Entwicklung"), rows(list));
        assertEquals("00:30", server.entries.get(0).get("AngeordneteUeberzeit"));
        assertEquals("Startseite", server.entries.get(0).get("Bemerkung"));

        // a look at another customer's projects first: the entry's work types then answer
        // before its projects
        TimeActivity other = newTimeEntry(navi);
        pick(other, R.id.customer_input, "Neukunde AG");
        waitFor(() -> input(other, R.id.project_input).isEnabled());
        other.onBackPressed();
        returnResult(navi, other);

        tapRow(calendar(navi), "08:15 - 12:00 | 3h 45m | Muster AG | Webseite | Entwicklung");
        TimeActivity edit = next(navi, TimeActivity.class);
        waitFor(() -> input(edit, R.id.end_time_input).isEnabled());
        pickTime(input(edit, R.id.end_time_input), 13, 0);
        save(navi, edit);
        assertEquals(Collections.singletonList("08:15 - 13:00 | 4h 45m | Muster AG | Webseite | Entwicklung"), rows(calendar(navi)));

        tapRow(calendar(navi), "08:15 - 13:00 | 4h 45m | Muster AG | Webseite | Entwicklung");
        delete(navi, next(navi, TimeActivity.class));
        assertEquals(Arrays.asList(CalendarTest.MANUAL_CARD, CalendarTest.TIMER_CARD), rows(calendar(navi)));
    }

    @Test
    public void durationProjectTakesADuration() {
        NaviActivity navi = logIn("anna@example.com");
        TimeActivity time = newTimeEntry(navi);
        pick(time, R.id.customer_input, "Hans Meier");
        // the customer's one project and its one work type are chosen and locked
        waitFor(() -> SelectTest.value(time, R.id.work_type_input).equals("Montage"));
        assertFalse(input(time, R.id.project_input).isEnabled());
        assertFalse(input(time, R.id.start_time_input).isEnabled());
        assertTrue(input(time, R.id.duration_input).isEnabled());
        pickTime(input(time, R.id.duration_input), 2, 30);
        save(navi, time);
        assertEquals(Collections.singletonList("Keine Angaben | 2h 30m | Hans Meier | Umbau Küche | Montage"), rows(calendar(navi)));
    }

    @Test
    public void endBeforeStartIsRefused() {
        NaviActivity navi = logIn("anna@example.com");
        TimeActivity time = newTimeEntry(navi);
        pick(time, R.id.customer_input, "Muster AG");
        waitFor(() -> input(time, R.id.project_input).isEnabled());
        pick(time, R.id.project_input, "Webseite");
        waitFor(() -> input(time, R.id.work_type_input).isEnabled());
        pick(time, R.id.work_type_input, "Beratung");
        pickTime(input(time, R.id.start_time_input), 14, 0);
        pickTime(input(time, R.id.end_time_input), 9, 0);
        time.findViewById(R.id.fab).performClick();

        assertEquals(time.getString(R.string.errorInvalidTime), ((TextInputLayout) time.findViewById(R.id.end_time_input)).getError().toString());
        assertEquals(time.getString(R.string.errorValidation), ShadowToast.getTextOfLatestToast());
        assertFalse(time.isFinishing());
        assertTrue(server.entries.isEmpty());
    }

    @Test
    public void entryMayRunIntoTheNextDayButNoFurther() {
        NaviActivity navi = logIn("anna@example.com");
        TimeActivity time = newTimeEntry(navi);
        pick(time, R.id.customer_input, "Muster AG");
        waitFor(() -> input(time, R.id.project_input).isEnabled());
        pick(time, R.id.project_input, "Webseite");
        waitFor(() -> input(time, R.id.work_type_input).isEnabled());
        pick(time, R.id.work_type_input, "Beratung");
        GregorianCalendar day = DateUtility.today();
        day.add(Calendar.DATE, 2);
        pickDate(input(time, R.id.end_date_input), day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE));
        pickTime(input(time, R.id.start_time_input), 22, 0);
        pickTime(input(time, R.id.end_time_input), 2, 0);
        time.findViewById(R.id.fab).performClick();
        assertEquals(time.getString(R.string.errorInvalidDate), ((TextInputLayout) time.findViewById(R.id.end_date_input)).getError().toString());

        day.add(Calendar.DATE, -1);
        pickDate(input(time, R.id.end_date_input), day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE));
        assertEquals("04:00", SelectTest.value(time, R.id.duration_input));
        save(navi, time);
        assertEquals(DateUtility.toDisplayString(day), server.entries.get(0).get("DatumBis"));
        assertEquals("22:00", server.entries.get(0).get("ZeitVon"));
        assertEquals("02:00", server.entries.get(0).get("ZeitBis"));
    }

    @Test
    public void withoutTheRightsAnEntryIsReadOnly() throws Exception {
        NaviActivity navi = logIn("beat@example.com");
        calendar(navi);
        // his entry comes from the timer, which needs no right
        String id = post("/Zeiterfassung/StartClock", "PmLaId=100&Startdatum=" + TODAY + " 08:00:00&IstFavorit=false&Latitude=0&Longitude=0");
        post("/Zeiterfassung/StopClock", "LeistungId=" + id + "&Enddatum=" + TODAY + " 09:00:00");
        post("/Zeiterfassung/SaveClock", "LeistungIds=" + id + "&AngeordneteUeberzeit=00:00&Bemerkung=");
        pull((android.support.v4.widget.SwipeRefreshLayout) navi.findViewById(R.id.swipe_refresh_layout));

        tapRow(calendar(navi), "08:00 - 09:00 | 1h  | Muster AG | Webseite | Entwicklung");
        TimeActivity time = next(navi, TimeActivity.class);
        assertEquals(View.GONE, time.findViewById(R.id.fab).getVisibility());
        assertNull(deleteItem(time));
        assertFalse(input(time, R.id.end_time_input).isEnabled());
    }

    @Test
    public void approvedEntryIsReadOnlyForEverybody() throws Exception {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        addTimeEntry(TODAY, "08:00", "09:00", 50);
        pull((android.support.v4.widget.SwipeRefreshLayout) navi.findViewById(R.id.swipe_refresh_layout));

        tapRow(calendar(navi), "08:00 - 09:00 | 1h  | Muster AG | Webseite | Entwicklung");
        TimeActivity time = next(navi, TimeActivity.class);
        assertEquals(time.getString(R.string.approvedEntry), SelectTest.text(time, R.id.subtitle));
        assertEquals(View.GONE, time.findViewById(R.id.fab).getVisibility());
        waitFor(() -> true);
        assertFalse(input(time, R.id.customer_input).isEnabled());
        assertFalse(input(time, R.id.start_time_input).isEnabled());
    }

    @Test
    public void fullDayAbsenceOverTwoDays() {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        navi.findViewById(R.id.fab_absence).performClick();
        AbsenceActivity absence = next(navi, AbsenceActivity.class);
        waitFor(() -> input(absence, R.id.absence_type_input).isEnabled());
        pick(absence, R.id.absence_type_input, "Unfall");
        GregorianCalendar tomorrow = DateUtility.today();
        tomorrow.add(Calendar.DATE, 1);
        pickDate(input(absence, R.id.end_date_input), tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DATE));
        save(navi, absence);

        assertEquals(Collections.singletonList("00:00 - 00:00 | Unfall"), rows(calendar(navi)));
        pickDate(navi.findViewById(R.id.toolbar_layout), tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DATE));
        assertEquals(Collections.singletonList("00:00 - 00:00 | Unfall"), rows(calendar(navi)));
    }

    @Test
    public void singleAbsenceTypeIsPreselected() {
        NaviActivity navi = logIn("gina@example.com");
        calendar(navi);
        navi.findViewById(R.id.fab_absence).performClick();
        AbsenceActivity absence = next(navi, AbsenceActivity.class);
        waitFor(() -> SelectTest.value(absence, R.id.absence_type_input).equals("Arzttermin"));
        assertFalse(input(absence, R.id.absence_type_input).isEnabled());
    }

    @Test
    public void partDayAbsenceTakesTimesOrADurationByTheRecordType() {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        navi.findViewById(R.id.fab_absence).performClick();
        AbsenceActivity absence = next(navi, AbsenceActivity.class);
        waitFor(() -> input(absence, R.id.absence_type_input).isEnabled());
        pick(absence, R.id.absence_type_input, "Krankheit");
        ((Switch) absence.findViewById(R.id.is_full_day_input)).setChecked(false);
        assertFalse(input(absence, R.id.end_date_input).isEnabled());
        assertFalse(input(absence, R.id.duration_input).isEnabled());
        pickTime(input(absence, R.id.start_time_input), 13, 0);
        pickTime(input(absence, R.id.end_time_input), 17, 0);
        save(navi, absence);
        assertEquals(Collections.singletonList("13:00 - 17:00 | 4h  | Krankheit"), rows(calendar(navi)));

        tapRow(calendar(navi), "13:00 - 17:00 | 4h  | Krankheit");
        AbsenceActivity edit = next(navi, AbsenceActivity.class);
        waitFor(() -> input(edit, R.id.absence_type_input).isEnabled());
        pickTime(input(edit, R.id.end_time_input), 16, 0);
        save(navi, edit);
        assertEquals(Collections.singletonList("13:00 - 16:00 | 3h  | Krankheit"), rows(calendar(navi)));

        tapRow(calendar(navi), "13:00 - 16:00 | 3h  | Krankheit");
        delete(navi, next(navi, AbsenceActivity.class));
        assertEquals(2, rows(calendar(navi)).size());
    }

    @Test
    public void unpaidFullDayVacation() {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        navi.findViewById(R.id.fab_vacation).performClick();
        VacationActivity vacation = next(navi, VacationActivity.class);
        ((Switch) vacation.findViewById(R.id.is_unpaid_input)).setChecked(true);
        save(navi, vacation);
        assertEquals(Collections.singletonList("00:00 - 00:00 | Unbezahlte Ferien"), rows(calendar(navi)));
    }

    @Test
    public void paidPartDayVacationByTheRecordType() {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        navi.findViewById(R.id.fab_vacation).performClick();
        VacationActivity vacation = next(navi, VacationActivity.class);
        ((Switch) vacation.findViewById(R.id.is_full_day_input)).setChecked(false);
        // Anna records vacations as durations
        assertFalse(input(vacation, R.id.start_time_input).isEnabled());
        pickTime(input(vacation, R.id.duration_input), 4, 0);
        save(navi, vacation);
        assertEquals(Collections.singletonList("Keine Angaben | 4h  | Ferien"), rows(calendar(navi)));

        tapRow(calendar(navi), "Keine Angaben | 4h  | Ferien");
        VacationActivity edit = next(navi, VacationActivity.class);
        pickTime(input(edit, R.id.duration_input), 2, 0);
        save(navi, edit);
        assertEquals(Collections.singletonList("Keine Angaben | 2h  | Ferien"), rows(calendar(navi)));

        tapRow(calendar(navi), "Keine Angaben | 2h  | Ferien");
        delete(navi, next(navi, VacationActivity.class));
        assertEquals(2, rows(calendar(navi)).size());
    }
}
