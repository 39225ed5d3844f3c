/*
 * Robolectric tests of the timer screen inside NaviActivity against the test server: starting,
 * stopping, resuming, deleting and saving a clock, the save form after the activity is rebuilt,
 * leaving the screen before answers arrive, and clocks over midnight. timer() logs in and opens
 * the timer, start() picks the customer and presses the fab, and stoppedClock() presses it again.
 * Later checks read both the views and the server's posted records, where status 10 marks a
 * running record and 20 a stopped one. The last three tests feed JSON straight to
 * TimerModel.fromJson to check how records become one timer.
 */
package ch.ireport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import ch.ireport.app.activities.NaviActivity;
import ch.ireport.app.enums.TimerState;
import ch.ireport.app.fragments.CalendarFragment;
import ch.ireport.app.models.TimerModel;
import ch.ireport.app.utility.DateUtility;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TimerTest extends AppDriver {
    /**
     * Computed once when the class loads; the form's dates and the calendar rows are compared
     * against it.
     */
    static final String TODAY = DateUtility.toDisplayString(DateUtility.today());

    static Menu menu(NaviActivity navi) {
        // Runs the main-looper work posted in the next 100 ms first, so the toolbar's menu
        // reflects the latest answer, such as the resume item after a stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) navi.findViewById(R.id.toolbar)).getMenu();
    }

    static void select(NaviActivity navi, int item) {
        // Routes the item as a tap on the options menu would. findItem gives null for an item that
        // is not in the current menu, so callers select only items that are shown.
        navi.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(navi).findItem(item));
    }

    static void waitForSubtitle(NaviActivity navi, int subtitle) {
        // Polls until the subtitle view shows the given string resource.
        waitFor(() -> navi.getString(subtitle).equals(text(navi, R.id.subtitle)));
    }

    /** Opens the timer from the drawer and waits for the server's clock. */
    static NaviActivity timer(String email) {
        NaviActivity navi = logIn(email);
        calendar(navi);
        CalendarTest.open(navi, R.id.nav_timer);
        // The subtitle leaves its loading text only once the server's clock answer is handled, so
        // the form's state is settled when this returns.
        waitFor(() -> !text(navi, R.id.subtitle).equals("Wird geladen ..."));
        return navi;
    }

    /** Starts a clock on Hans Meier's one project and its one work type, which are chosen and locked. */
    static void start(NaviActivity navi) {
        pick(navi, R.id.customer_input, "Hans Meier");
        // Picking the customer alone must fill the only project and work type; the disabled
        // project input shows the project was locked.
        waitFor(() -> value(navi, R.id.work_type_input).equals("Montage"));
        assertFalse(input(navi, R.id.project_input).isEnabled());
        navi.findViewById(R.id.fab).performClick();
        // Waits for the subtitle, then for the ticking clock view that later checks read.
        waitForSubtitle(navi, R.string.stopTimerSubtitle);
        waitFor(() -> navi.findViewById(R.id.timer_text_view) != null);
    }

    /** Starts and stops a clock; the save form then shows. */
    NaviActivity stoppedClock() {
        NaviActivity navi = timer("anna@example.com");
        start(navi);
        // The second fab click stops the running clock.
        navi.findViewById(R.id.fab).performClick();
        // the save form shows at once, as on a phone, before the server's answer is handled
        navi.getSupportFragmentManager().executePendingTransactions();
        // and the server's answer reaches the app: the menu offers resume
        waitFor(() -> navi.findViewById(R.id.end_date_text_view) != null && menu(navi).findItem(R.id.menu_resume) != null);
        // The server's record now has the stopped status 20.
        assertEquals("20", server.entries.get(0).get("Erfassungsstatus"));
        return navi;
    }

    /** Stops the clock on another device at 01:00 some days later. */
    void stopLater(int days) throws Exception {
        // The server splits a clock over midnight into one record per day, so stopLater(1) leaves
        // two records and stopLater(2) leaves three.
        post("/Zeiterfassung/StopClock", "LeistungId=" + server.entries.get(0).get("LeistungId")
                + "&Enddatum=" + DateUtility.toDisplayString(day(days)) + " 01:00:00");
    }

    @Test
    public void startShowsTheTickingClockAndTheDayShowsItFirst() throws Exception {
        NaviActivity navi = timer("anna@example.com");
        assertEquals(navi.getString(R.string.newEntry), text(navi, R.id.subtitle));
        // An entry at 23:58 to 23:59 is the latest one possible today, so the running clock shown
        // first in the calendar must sort ahead of all finished entries.
        addTimeEntry(TODAY, "23:58", "23:59", 20);
        start(navi);

        // Index 1, because index 0 is the time entry added above.
        assertEquals("10", server.entries.get(1).get("Erfassungsstatus"));
        assertEquals("Hans Meier", text(navi, R.id.customer_text_view));
        assertEquals("Umbau Küche", text(navi, R.id.project_text_view));
        assertEquals("Montage", text(navi, R.id.work_type_text_view));
        String shown = text(navi, R.id.timer_text_view);
        // The real sleep lets a wall-clock second pass, and idling the looper for a second runs
        // the posted tick, so the shown time must change.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(shown, text(navi, R.id.timer_text_view));

        CalendarTest.open(navi, R.id.nav_calendar);
        String first = rows(calendar(navi)).get(0);
        // The open end shows as "..." until the clock stops.
        assertTrue(first, first.matches("\\d\\d:\\d\\d - \\.\\.\\. \\| .+ \\| Hans Meier \\| Umbau Küche \\| Montage"));
    }

    @Test
    public void refusedStartOpensTheInputsAgain() throws Exception {
        NaviActivity navi = timer("lena@example.com");
        waitFor(() -> value(navi, R.id.customer_input).equals("Garage Süd AG"));
        pick(navi, R.id.project_input, "Dach");
        waitFor(() -> value(navi, R.id.work_type_input).equals("Spenglerarbeiten"));
        // meanwhile a clock was started on another device
        post("/Zeiterfassung/StartClock", "PmLaId=410&Startdatum=" + TODAY + " 08:00:00&IstFavorit=false");
        navi.findViewById(R.id.fab).performClick();

        waitFor(() -> navi.getString(R.string.errorStartTimer).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the customer stays locked while the project input opens again.
        assertFalse(input(navi, R.id.customer_input).isEnabled());
        assertTrue(input(navi, R.id.project_input).isEnabled());
    }

    @Test
    public void pauseStopsTheClockAndOffersTheSaveForm() {
        NaviActivity navi = stoppedClock();
        assertEquals(navi.getString(R.string.saveTimerSubtitle), text(navi, R.id.subtitle));
        // The start shows today's date and the first five characters (HH:mm) of the record's start
        // time.
        assertEquals(TODAY + " " + server.entries.get(0).get("ZeitVon").substring(0, 5), text(navi, R.id.start_date_text_view));
        assertTrue(text(navi, R.id.end_date_text_view).startsWith(TODAY));
        assertNotNull(navi.findViewById(R.id.overtime_edit_text));
        assertNotNull(menu(navi).findItem(R.id.menu_resume));
        assertNotNull(menu(navi).findItem(R.id.menu_delete));
    }

    @Test
    public void saveFormRebuiltBySystemTakesTypingAndSaves() {
        NaviActivity navi = stoppedClock();
        // recreate() rebuilds the activity as a configuration change would; get() gives the new
        // instance, and the old one must not be used after this.
        NaviActivity rebuilt = (NaviActivity) controllers.get(navi).recreate().get();
        // typed into the form that the system restored, before the server's clock arrives
        type((TextView) rebuilt.findViewById(R.id.description_edit_text), "Schrank");

        // Typing again after the server's clock has filled the form checks that the later text is
        // the one saved.
        waitFor(() -> rebuilt.findViewById(R.id.end_date_text_view) != null && text(rebuilt, R.id.end_date_text_view).startsWith(TODAY));
        type((TextView) rebuilt.findViewById(R.id.description_edit_text), "Schrank montiert");
        rebuilt.findViewById(R.id.fab).performClick();
        waitFor(() -> "Schrank montiert".equals(server.entries.get(0).get("Bemerkung")));
    }

    @Test
    public void resumeRunsTheClockAgain() {
        NaviActivity navi = stoppedClock();
        select(navi, R.id.menu_resume);
        waitForSubtitle(navi, R.string.stopTimerSubtitle);
        assertEquals("10", server.entries.get(0).get("Erfassungsstatus"));
        assertEquals(navi.getString(R.string.successResumeTimer), ShadowToast.getTextOfLatestToast());
        assertNull(menu(navi).findItem(R.id.menu_resume));
    }

    @Test
    public void deleteRemovesTheClock() {
        NaviActivity navi = stoppedClock();
        // The test confirms the delete with the dialog's negative button.
        select(navi, R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForSubtitle(navi, R.string.newEntry);
        // Deleting the only record leaves the server with no entries.
        assertTrue(server.entries.isEmpty());
        assertNotNull(navi.findViewById(R.id.customer_input));
    }

    @Test
    public void saveMakesATimeEntryOfTheDay() {
        NaviActivity navi = stoppedClock();
        // A picked overtime of 0 h 15 min reaches the server as "00:15".
        pickTime(navi.findViewById(R.id.overtime_edit_text), 0, 15);
        type((TextView) navi.findViewById(R.id.description_edit_text), "Schrank montiert");
        navi.findViewById(R.id.fab).performClick();

        String card = rows(calendar(navi)).get(0);
        assertTrue(card, card.endsWith(" | Hans Meier | Umbau Küche | Montage"));
        assertEquals("00:15", server.entries.get(0).get("AngeordneteUeberzeit"));
        assertEquals("Schrank montiert", server.entries.get(0).get("Bemerkung"));
    }

    /** Runs the main looper for a second, while the server's answers arrive. */
    static void answers() throws Exception {
        // Fifty rounds of 20 ms give about a second in which background answers can post their
        // work, and each idle runs that work on the main looper.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void timerLeftBeforeTheServerAnswers() throws Exception {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        CalendarTest.open(navi, R.id.nav_timer);
        // The timer fragment must be attached before back is pressed; late answers must then leave
        // the calendar in place.
        navi.getSupportFragmentManager().executePendingTransactions();
        navi.onBackPressed();
        answers();
        assertTrue(CalendarTest.shown(navi) instanceof CalendarFragment);

        CalendarTest.open(navi, R.id.nav_timer);
        waitFor(() -> navi.findViewById(R.id.customer_input) != null);
        start(navi);
        // Stops the clock and leaves for the calendar before the answer arrives; the server still
        // records the stop.
        navi.findViewById(R.id.fab).performClick();
        navi.getSupportFragmentManager().executePendingTransactions();
        CalendarTest.open(navi, R.id.nav_calendar);
        answers();
        assertTrue(CalendarTest.shown(navi) instanceof CalendarFragment);
        assertEquals("20", server.entries.get(0).get("Erfassungsstatus"));
    }

    @Test
    public void refreshShowsAClockOverMidnightAsOneTimer() throws Exception {
        NaviActivity navi = timer("anna@example.com");
        start(navi);
        stopLater(1);

        // After the stop elsewhere, refresh reads both day records and shows them as one stopped
        // timer from today to tomorrow.
        select(navi, R.id.menu_refresh);
        waitForSubtitle(navi, R.string.saveTimerSubtitle);
        waitFor(() -> navi.findViewById(R.id.end_date_text_view) != null);
        assertTrue(text(navi, R.id.start_date_text_view).startsWith(TODAY));
        assertTrue(text(navi, R.id.end_date_text_view).startsWith(DateUtility.toDisplayString(day(1))));
    }

    @Test
    public void moreThanTwoRecordsAreAnError() throws Exception {
        NaviActivity navi = timer("anna@example.com");
        start(navi);
        // Three day records are more than the timer accepts, so refresh shows the error toast.
        stopLater(2);

        select(navi, R.id.menu_refresh);
        waitFor(() -> navi.getString(R.string.errorMultipleTimer).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void twoRecordsMergeIntoOneTimer() throws Exception {
        // The first record runs 22:00 to 24:00; the second has no start and ends at 01:30 the next
        // day.
        TimerModel timer = new TimerModel().fromJson(new JSONArray("["
                + "{\"LeistungId\":7,\"Datum\":\"/Date(1797508800000)/\",\"ZeitVon\":{\"Hours\":22,\"Minutes\":0,\"Seconds\":0},"
                + "\"ZeitBis\":{\"Hours\":24,\"Minutes\":0,\"Seconds\":0},\"Dauer\":{\"Hours\":2,\"Minutes\":0,\"Seconds\":0},"
                + "\"AngeordneteUeberzeit\":{\"Hours\":0,\"Minutes\":10,\"Seconds\":0},\"Erfassungsstatus\":20,\"Kunde\":\"Muster AG\"},"
                + "{\"LeistungId\":8,\"Datum\":\"/Date(1797595200000)/\",\"ZeitBis\":{\"Hours\":1,\"Minutes\":30,\"Seconds\":0},"
                + "\"Dauer\":{\"Hours\":1,\"Minutes\":30,\"Seconds\":0},\"AngeordneteUeberzeit\":{\"Hours\":0,\"Minutes\":5,\"Seconds\":0},\"Erfassungsstatus\":20}]"));

        assertEquals(Arrays.asList(7, 8), timer.ids);
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 17), timer.startDate);
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 18), timer.endDate);
        // The start comes from the first record: 22 × 3600 = 79200 s.
        assertEquals(22 * 3600, timer.startTime);
        // The end comes from the second record: 1 h 30 min = 5400 s.
        assertEquals(3600 + 1800, timer.endTime);
        // Durations add up: 2 h + 1 h 30 min = 12600 s.
        assertEquals(3 * 3600 + 1800, timer.duration);
        // Overtime adds up as well: 10 + 5 = 15 min.
        assertEquals(15 * 60, timer.overtime);
        assertEquals(TimerState.Stopped, timer.timerState);
        // The customer comes from the first record, because the second has none.
        assertEquals("Muster AG", timer.customer);
    }

    @Test
    public void recordWithoutAStateGivesNoTimer() throws Exception {
        // A record whose status is null makes fromJson return null rather than a timer.
        assertNull(new TimerModel().fromJson(new JSONObject("{\"LeistungId\":7,\"Erfassungsstatus\":null}")));
    }
}
