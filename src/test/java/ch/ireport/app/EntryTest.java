/*
 * Drives the time, absence and vacation forms end to end against the server field inherited from
 * AppDriver. A test logs a user in, opens a form from a day view button or from a card, fills it
 * through pickers and pick lists, then saves or deletes. It checks the day view's card text and
 * the entries the server holds. The helpers save, delete and openCard pair finishing a form with
 * handing its result back to the NaviActivity, so every later check reads a refreshed day. Several
 * checks wait for an input to unlock before touching it, because which fields are editable depends
 * on the user and the customer chosen.
 */
package ch.ireport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import ch.ireport.app.activities.AbsenceActivity;
import ch.ireport.app.activities.NaviActivity;
import ch.ireport.app.activities.TimeActivity;
import ch.ireport.app.activities.VacationActivity;
import ch.ireport.app.models.TimeModel;
import ch.ireport.app.utility.DateUtility;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EntryTest extends AppDriver {

    /** Saves the form's entry and brings its result back to the day view. */
    static void save(NaviActivity navi, Activity form) {
        // A tap on the floating button starts the save. Waiting for isFinishing holds returnResult
        // back until the form has closed, so the day view only gets the result once the entry is
        // accepted.
        form.findViewById(R.id.fab).performClick();
        waitFor(form::isFinishing);
        returnResult(navi, form);
    }

    static MenuItem deleteItem(Activity form) {
        // Runs 100 ms of the main looper so the toolbar menu holds its items before the lookup.
        // For a read-only entry the delete item is absent and this returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_delete);
    }

    /** Deletes the form's entry through the menu and its dialog, and goes back to the day view. */
    static void delete(NaviActivity navi, Activity form) {
        // Selecting the delete item opens a confirmation dialog, and the deletion is confirmed
        // with that dialog's negative button. Afterwards the form finishes and its result
        // refreshes the day view.
        form.onOptionsItemSelected(deleteItem(form));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(form::isFinishing);
        returnResult(navi, form);
    }

    /** Opens the entry of the day's card with the text. */
    static <T extends Activity> T openCard(NaviActivity navi, String card, Class<T> type) {
        // The card is found by its full row text, so callers must pass the exact string, including
        // the double space that a whole-hour duration leaves.
        tapRow(calendar(navi), card);
        return next(navi, type);
    }

    /**
     * Reads the error shown on the TextInputLayout with that id. If the layout shows no error,
     * getError is null and toString throws a NullPointerException, so only call this where an
     * error is expected.
     */
    static String error(Activity form, int input) {
        return ((TextInputLayout) form.findViewById(input)).getError().toString();
    }

    @Test
    public void timeEntryIsCreatedChangedAndDeleted() {
        NaviActivity navi = logIn("anna@example.com");
        TimeActivity time = newEntry(navi, R.id.fab_time, TimeActivity.class);
        pickWork(time, "Muster AG", "Webseite", "Entwicklung");
        pickTime(input(time, R.id.start_time_input), 8, 15);
        pickTime(input(time, R.id.end_time_input), 12, 0);
        pickTime(input(time, R.id.overtime_input), 0, 30);
        // The duration is end minus start: 12:00 − 08:15 = 03:45. The ordered overtime of 00:30 is
        // kept apart and does not change it.
        assertEquals("03:45", value(time, R.id.duration_input));
        type(input(time, R.id.description_input), "Startseite");
        save(navi, time);

        // The card reads start - end | duration | customer | project | work type, with the
        // duration written as 3h 45m.
        String card = "08:15 - 12:00 | 3h 45m | Muster AG | Webseite | Entwicklung";
        assertEquals(Collections.singletonList(card), rows(calendar(navi)));
        // The overtime and the description reach the server as AngeordneteUeberzeit and Bemerkung
        // of the first stored entry.
        assertEquals("00:30", server.entries.get(0).get("AngeordneteUeberzeit"));
        assertEquals("Startseite", server.entries.get(0).get("Bemerkung"));

        // a look at another customer's projects first: the entry's work types then answer
        // before its projects
        TimeActivity other = newEntry(navi, R.id.fab_time, TimeActivity.class);
        pick(other, R.id.customer_input, "Neukunde AG");
        waitFor(() -> input(other, R.id.project_input).isEnabled());
        // Leaving with back saves nothing. Its result is still handed to the day view so the list
        // is current before the card is opened.
        other.onBackPressed();
        returnResult(navi, other);

        TimeActivity edit = openCard(navi, card, TimeActivity.class);
        // Waiting for the end time to unlock makes sure the form has finished loading the stored
        // entry before it is changed.
        waitFor(() -> input(edit, R.id.end_time_input).isEnabled());
        pickTime(input(edit, R.id.end_time_input), 13, 0);
        save(navi, edit);
        // Moving the end to 13:00 adds one hour: 4h 45m.
        card = "08:15 - 13:00 | 4h 45m | Muster AG | Webseite | Entwicklung";
        assertEquals(Collections.singletonList(card), rows(calendar(navi)));

        delete(navi, openCard(navi, card, TimeActivity.class));
        // With the only entry deleted, the day list holds two rows and the server holds no entry.
        assertEquals(2, rows(calendar(navi)).size());
        assertTrue(server.entries.isEmpty());
    }

    @Test
    public void durationProjectTakesADuration() {
        NaviActivity navi = logIn("anna@example.com");
        TimeActivity time = newEntry(navi, R.id.fab_time, TimeActivity.class);
        pick(time, R.id.customer_input, "Hans Meier");
        // the customer's one project and its one work type are chosen and locked
        waitFor(() -> value(time, R.id.work_type_input).equals("Montage"));
        assertFalse(input(time, R.id.work_type_input).isEnabled());
        // Since the start time is locked for this project, only a duration can be given. The card
        // then shows Keine Angaben where the times would be.
        assertFalse(input(time, R.id.start_time_input).isEnabled());
        pickTime(input(time, R.id.duration_input), 2, 30);
        save(navi, time);
        // A duration of 2:30 is written as 2h 30m on the card.
        assertEquals(Collections.singletonList("Keine Angaben | 2h 30m | Hans Meier | Umbau Küche | Montage"), rows(calendar(navi)));
    }

    @Test
    public void endBeforeStartIsRefused() {
        NaviActivity navi = logIn("anna@example.com");
        TimeActivity time = newEntry(navi, R.id.fab_time, TimeActivity.class);
        pickWork(time, "Muster AG", "Webseite", "Beratung");
        pickTime(input(time, R.id.start_time_input), 14, 0);
        pickTime(input(time, R.id.end_time_input), 9, 0);
        // Clicks directly instead of calling save, because a refused entry keeps the form open and
        // save would wait for it to finish.
        time.findViewById(R.id.fab).performClick();

        // An end at 09:00 before a start at 14:00 on the same day is marked on the end field. A
        // toast reports the failed check, the form stays open and nothing reaches the server.
        assertEquals(time.getString(R.string.errorInvalidTime), error(time, R.id.end_time_input));
        assertEquals(time.getString(R.string.errorValidation), ShadowToast.getTextOfLatestToast());
        assertFalse(time.isFinishing());
        assertTrue(server.entries.isEmpty());
    }

    @Test
    public void failedSaveLeavesTheProjectsOfTheOneCustomerOpen() {
        NaviActivity navi = logIn("lena@example.com");
        TimeActivity time = newEntry(navi, R.id.fab_time, TimeActivity.class);
        // Lena's single customer is filled in by the form itself, so the test waits for it rather
        // than picking.
        waitFor(() -> value(time, R.id.customer_input).equals("Garage Süd AG"));
        pick(time, R.id.project_input, "Dach");
        waitFor(() -> input(time, R.id.start_time_input).isEnabled());
        pickTime(input(time, R.id.end_time_input), 0, 30);
        // Stopping the server after the lists have loaded makes only the save fail.
        server.stop();
        time.findViewById(R.id.fab).performClick();

        waitFor(() -> time.getString(R.string.errorSaveTime).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed save the single customer stays locked, while its projects can still be
        // changed.
        assertFalse(input(time, R.id.customer_input).isEnabled());
        assertTrue(input(time, R.id.project_input).isEnabled());
    }

    @Test
    public void rebuiltFormLeavesNoTimePickerThatDropsTheTime() {
        NaviActivity navi = logIn("anna@example.com");
        TimeActivity time = newEntry(navi, R.id.fab_time, TimeActivity.class);
        pickWork(time, "Muster AG", "Webseite", "Entwicklung");
        // Opens the start time picker, then rebuilds the activity while the picker is showing.
        input(time, R.id.start_time_input).performClick();
        controllers.get(time).recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After the rebuild and an idle looper, no TimePickerDialog may still be showing.
        assertFalse(dialog instanceof TimePickerDialog && dialog.isShowing());
    }

    @Test
    public void timeEntryWithoutOvertimeKeepsItsLocation() throws Exception {
        // Parses a stored entry straight from JSON, without the form. A null AngeordneteUeberzeit
        // must not keep latitude and longitude from being read.
        TimeModel entry = new TimeModel().fromJson(new JSONObject("{\"LeistungId\":5,\"AngeordneteUeberzeit\":null,\"Latitude\":47.3769,\"Longitude\":8.5417}"));
        // A delta of 0 demands exactly the parsed doubles.
        assertEquals(47.3769, entry.latitude, 0);
        assertEquals(8.5417, entry.longitude, 0);
    }

    @Test
    public void entryMayRunIntoTheNextDayButNoFurther() {
        NaviActivity navi = logIn("anna@example.com");
        TimeActivity time = newEntry(navi, R.id.fab_time, TimeActivity.class);
        pickWork(time, "Muster AG", "Webseite", "Beratung");
        // An end date of day(2) lies two days after the start and is refused on save.
        pickDate(input(time, R.id.end_date_input), day(2));
        pickTime(input(time, R.id.start_time_input), 22, 0);
        pickTime(input(time, R.id.end_time_input), 2, 0);
        time.findViewById(R.id.fab).performClick();
        assertEquals(time.getString(R.string.errorInvalidDate), error(time, R.id.end_date_input));

        // day(1) is accepted: 22:00 to 02:00 on the next day spans 2h + 2h = 04:00.
        pickDate(input(time, R.id.end_date_input), day(1));
        assertEquals("04:00", value(time, R.id.duration_input));
        save(navi, time);
        // The server gets the end date as DatumBis and the two times unchanged as ZeitVon and
        // ZeitBis.
        assertEquals(DateUtility.toDisplayString(day(1)), server.entries.get(0).get("DatumBis"));
        assertEquals("22:00", server.entries.get(0).get("ZeitVon"));
        assertEquals("02:00", server.entries.get(0).get("ZeitBis"));
    }

    @Test
    public void withoutTheRightsAnEntryIsReadOnly() throws Exception {
        NaviActivity navi = logIn("beat@example.com");
        calendar(navi);
        // his entry comes from the timer, which needs no right
        String today = DateUtility.toDisplayString(DateUtility.today());
        // Posts the timer's three calls straight to the server. The id that StartClock returns
        // ties StopClock and SaveClock to the same entry, and a pull then shows it in the day
        // view.
        String id = post("/Zeiterfassung/StartClock", "PmLaId=100&Startdatum=" + today + " 08:00:00&IstFavorit=false&Latitude=0&Longitude=0");
        post("/Zeiterfassung/StopClock", "LeistungId=" + id + "&Enddatum=" + today + " 09:00:00");
        post("/Zeiterfassung/SaveClock", "LeistungIds=" + id + "&AngeordneteUeberzeit=00:00&Bemerkung=");
        pull(navi);

        TimeActivity time = openCard(navi, "08:00 - 09:00 | 1h  | Muster AG | Webseite | Entwicklung", TimeActivity.class);
        // Read-only shows as three things: no save button, no delete item in the menu and a locked
        // end time.
        assertEquals(View.GONE, time.findViewById(R.id.fab).getVisibility());
        assertNull(deleteItem(time));
        assertFalse(input(time, R.id.end_time_input).isEnabled());
    }

    @Test
    public void approvedEntryIsReadOnlyForEverybody() throws Exception {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        addTimeEntry(DateUtility.toDisplayString(DateUtility.today()), "08:00", "09:00", 50);
        pull(navi);

        // Anna can change her own entries in the other tests, yet this approved one is locked for
        // her, and the subtitle says it is approved.
        TimeActivity time = openCard(navi, "08:00 - 09:00 | 1h  | Muster AG | Webseite | Entwicklung", TimeActivity.class);
        assertEquals(time.getString(R.string.approvedEntry), text(time, R.id.subtitle));
        assertEquals(View.GONE, time.findViewById(R.id.fab).getVisibility());
        assertFalse(input(time, R.id.customer_input).isEnabled());
        assertFalse(input(time, R.id.start_time_input).isEnabled());
    }

    @Test
    public void fullDayAbsenceOverTwoDays() {
        NaviActivity navi = logIn("anna@example.com");
        AbsenceActivity absence = newEntry(navi, R.id.fab_absence, AbsenceActivity.class);
        pick(absence, R.id.absence_type_input, "Unfall");
        pickDate(input(absence, R.id.end_date_input), day(1));
        save(navi, absence);

        // A full-day absence from today to day(1) shows as 00:00 - 00:00 on both days. Picking
        // day(1) in the toolbar moves the day view to the second day.
        assertEquals(Collections.singletonList("00:00 - 00:00 | Unfall"), rows(calendar(navi)));
        pickDate(navi.findViewById(R.id.toolbar_layout), day(1));
        assertEquals(Collections.singletonList("00:00 - 00:00 | Unfall"), rows(calendar(navi)));
    }

    @Test
    public void singleAbsenceTypeIsPreselected() {
        AbsenceActivity absence = newEntry(logIn("gina@example.com"), R.id.fab_absence, AbsenceActivity.class);
        // Gina has only one absence type, so it is filled in and locked without a pick.
        waitFor(() -> value(absence, R.id.absence_type_input).equals("Arzttermin"));
        assertFalse(input(absence, R.id.absence_type_input).isEnabled());
    }

    @Test
    public void partDayAbsenceIsCreatedChangedAndDeleted() {
        NaviActivity navi = logIn("anna@example.com");
        AbsenceActivity absence = newEntry(navi, R.id.fab_absence, AbsenceActivity.class);
        pick(absence, R.id.absence_type_input, "Krankheit");
        ((Switch) absence.findViewById(R.id.is_full_day_input)).setChecked(false);
        // Anna records absences exactly: start and end time, no duration
        assertFalse(input(absence, R.id.end_date_input).isEnabled());
        assertFalse(input(absence, R.id.duration_input).isEnabled());
        pickTime(input(absence, R.id.start_time_input), 13, 0);
        pickTime(input(absence, R.id.end_time_input), 17, 0);
        save(navi, absence);
        // 13:00 to 17:00 gives 4h, printed with an empty minutes part.
        assertEquals(Collections.singletonList("13:00 - 17:00 | 4h  | Krankheit"), rows(calendar(navi)));

        AbsenceActivity edit = openCard(navi, "13:00 - 17:00 | 4h  | Krankheit", AbsenceActivity.class);
        waitFor(() -> input(edit, R.id.absence_type_input).isEnabled());
        // Ending at 16:00 instead shortens the absence to 3h.
        pickTime(input(edit, R.id.end_time_input), 16, 0);
        save(navi, edit);
        assertEquals(Collections.singletonList("13:00 - 16:00 | 3h  | Krankheit"), rows(calendar(navi)));

        delete(navi, openCard(navi, "13:00 - 16:00 | 3h  | Krankheit", AbsenceActivity.class));
        // After the deletion the day falls back to two rows.
        assertEquals(2, rows(calendar(navi)).size());
    }

    @Test
    public void unpaidFullDayVacation() {
        NaviActivity navi = logIn("anna@example.com");
        VacationActivity vacation = newEntry(navi, R.id.fab_vacation, VacationActivity.class);
        ((Switch) vacation.findViewById(R.id.is_unpaid_input)).setChecked(true);
        save(navi, vacation);
        // A full-day vacation with the unpaid switch on shows 00:00 - 00:00 and the type
        // Unbezahlte Ferien.
        assertEquals(Collections.singletonList("00:00 - 00:00 | Unbezahlte Ferien"), rows(calendar(navi)));
    }

    @Test
    public void paidPartDayVacationIsCreatedChangedAndDeleted() {
        NaviActivity navi = logIn("anna@example.com");
        VacationActivity vacation = newEntry(navi, R.id.fab_vacation, VacationActivity.class);
        ((Switch) vacation.findViewById(R.id.is_full_day_input)).setChecked(false);
        // Anna records vacations as durations
        assertFalse(input(vacation, R.id.start_time_input).isEnabled());
        // Only a duration is entered, so the card starts with Keine Angaben and shows 4h under the
        // type Ferien.
        pickTime(input(vacation, R.id.duration_input), 4, 0);
        save(navi, vacation);
        assertEquals(Collections.singletonList("Keine Angaben | 4h  | Ferien"), rows(calendar(navi)));

        VacationActivity edit = openCard(navi, "Keine Angaben | 4h  | Ferien", VacationActivity.class);
        // Changing the duration to 2:00 rewrites the same card as 2h.
        pickTime(input(edit, R.id.duration_input), 2, 0);
        save(navi, edit);
        assertEquals(Collections.singletonList("Keine Angaben | 2h  | Ferien"), rows(calendar(navi)));

        delete(navi, openCard(navi, "Keine Angaben | 2h  | Ferien", VacationActivity.class));
        assertEquals(2, rows(calendar(navi)).size());
    }
}
