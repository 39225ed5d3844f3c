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
import ch.ireport.app.models.TimerModel;
import ch.ireport.app.utility.DateUtility;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TimerTest extends AppDriver {

    static String subtitle(NaviActivity navi) {
        return SelectTest.text(navi, R.id.subtitle);
    }

    static Menu menu(NaviActivity navi) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) navi.findViewById(R.id.toolbar)).getMenu();
    }

    static void select(NaviActivity navi, int item) {
        navi.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(navi).findItem(item));
    }

    /** Opens the timer from the drawer and waits for the server's clock. */
    static NaviActivity timer(String email) {
        NaviActivity navi = logIn(email);
        calendar(navi);
        CalendarTest.open(navi, R.id.nav_timer);
        waitFor(() -> !subtitle(navi).equals("Wird geladen ..."));
        return navi;
    }

    static void waitForSubtitle(NaviActivity navi, int subtitle) {
        waitFor(() -> navi.getString(subtitle).equals(subtitle(navi)));
    }

    /** Starts a clock on Hans Meier's one project and its one work type, which are chosen and locked. */
    static void start(NaviActivity navi) {
        pick(navi, R.id.customer_input, "Hans Meier");
        waitFor(() -> SelectTest.value(navi, R.id.work_type_input).equals("Montage"));
        assertFalse(SelectTest.enabled(navi, R.id.project_input));
        navi.findViewById(R.id.fab).performClick();
        waitForSubtitle(navi, R.string.stopTimerSubtitle);
        waitFor(() -> navi.findViewById(R.id.timer_text_view) != null);
    }

    /** Starts and stops a clock; the save form then shows. */
    NaviActivity stoppedClock() {
        NaviActivity navi = timer("anna@example.com");
        start(navi);
        navi.findViewById(R.id.fab).performClick();
        // the save form shows at once, as on a phone, before the server's answer is handled
        navi.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> "20".equals(server.entries.get(0).get("Erfassungsstatus")) && navi.findViewById(R.id.end_date_text_view) != null);
        return navi;
    }

    @Test
    public void startShowsTheTickingClockAndTheDayShowsItFirst() throws Exception {
        NaviActivity navi = timer("anna@example.com");
        assertEquals(navi.getString(R.string.newEntry), subtitle(navi));
        addTimeEntry(DateUtility.toDisplayString(DateUtility.today()), "23:58", "23:59", 20);
        start(navi);

        assertEquals("10", server.entries.get(1).get("Erfassungsstatus"));
        assertEquals("Hans Meier", SelectTest.text(navi, R.id.customer_text_view));
        assertEquals("Umbau Küche", SelectTest.text(navi, R.id.project_text_view));
        assertEquals("Montage", SelectTest.text(navi, R.id.work_type_text_view));
        String shown = SelectTest.text(navi, R.id.timer_text_view);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(shown, SelectTest.text(navi, R.id.timer_text_view));

        CalendarTest.open(navi, R.id.nav_calendar);
        String first = rows(calendar(navi)).get(0);
        assertTrue(first, first.matches("\\d\\d:\\d\\d - \\.\\.\\. \\| .+ \\| Hans Meier \\| Umbau Küche \\| Montage"));
    }

    @Test
    public void pauseStopsTheClockAndOffersTheSaveForm() {
        NaviActivity navi = stoppedClock();
        assertEquals(navi.getString(R.string.saveTimerSubtitle), subtitle(navi));
        String start = DateUtility.toDisplayString(DateUtility.today()) + " " + server.entries.get(0).get("ZeitVon").substring(0, 5);
        assertEquals(start, SelectTest.text(navi, R.id.start_date_text_view));
        assertTrue(SelectTest.text(navi, R.id.end_date_text_view).startsWith(DateUtility.toDisplayString(DateUtility.today())));
        assertNotNull(navi.findViewById(R.id.overtime_edit_text));
        assertNotNull(menu(navi).findItem(R.id.menu_resume));
        assertNotNull(menu(navi).findItem(R.id.menu_delete));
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
        select(navi, R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForSubtitle(navi, R.string.newEntry);
        assertTrue(server.entries.isEmpty());
        assertNotNull(navi.findViewById(R.id.customer_input));
    }

    @Test
    public void saveMakesATimeEntryOfTheDay() {
        NaviActivity navi = stoppedClock();
        pickTime(navi.findViewById(R.id.overtime_edit_text), 0, 15);
        ((TextView) navi.findViewById(R.id.description_edit_text)).setText("Schrank montiert");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        navi.findViewById(R.id.fab).performClick();

        String card = rows(calendar(navi)).get(0);
        assertTrue(card, card.endsWith(" | Hans Meier | Umbau Küche | Montage"));
        assertEquals("00:15", server.entries.get(0).get("AngeordneteUeberzeit"));
        assertEquals("Schrank montiert", server.entries.get(0).get("Bemerkung"));
    }

    @Test
    public void refreshShowsAClockOverMidnightAsOneTimer() throws Exception {
        NaviActivity navi = timer("anna@example.com");
        start(navi);
        String id = server.entries.get(0).get("LeistungId");
        GregorianCalendar tomorrow = DateUtility.today();
        tomorrow.add(Calendar.DATE, 1);
        // stopped on another device the next morning
        post("/Zeiterfassung/StopClock", "LeistungId=" + id + "&Enddatum=" + DateUtility.toDisplayString(tomorrow) + " 01:00:00");

        select(navi, R.id.menu_refresh);
        waitForSubtitle(navi, R.string.saveTimerSubtitle);
        waitFor(() -> navi.findViewById(R.id.end_date_text_view) != null);
        assertTrue(SelectTest.text(navi, R.id.start_date_text_view).startsWith(DateUtility.toDisplayString(DateUtility.today())));
        assertTrue(SelectTest.text(navi, R.id.end_date_text_view).startsWith(DateUtility.toDisplayString(tomorrow)));
    }

    @Test
    public void moreThanTwoRecordsAreAnError() throws Exception {
        NaviActivity navi = timer("anna@example.com");
        start(navi);
        GregorianCalendar later = DateUtility.today();
        later.add(Calendar.DATE, 2);
        post("/Zeiterfassung/StopClock", "LeistungId=" + server.entries.get(0).get("LeistungId") + "&Enddatum=" + DateUtility.toDisplayString(later) + " 01:00:00");

        select(navi, R.id.menu_refresh);
        waitFor(() -> navi.getString(R.string.errorMultipleTimer).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void twoRecordsMergeIntoOneTimer() throws Exception {
        TimerModel timer = new TimerModel().fromJson(new JSONArray("["
                + "{\"LeistungId\":7,\"Datum\":\"/Date(1797508800000)/\",\"ZeitVon\":{\"Hours\":22,\"Minutes\":0,\"Seconds\":0},"
                + "\"ZeitBis\":{\"Hours\":24,\"Minutes\":0,\"Seconds\":0},\"Dauer\":{\"Hours\":2,\"Minutes\":0,\"Seconds\":0},"
                + "\"AngeordneteUeberzeit\":{\"Hours\":0,\"Minutes\":10,\"Seconds\":0},\"Erfassungsstatus\":20,\"Kunde\":\"Muster AG\"},"
                + "{\"LeistungId\":8,\"Datum\":\"/Date(1797595200000)/\",\"ZeitBis\":{\"Hours\":1,\"Minutes\":30,\"Seconds\":0},"
                + "\"Dauer\":{\"Hours\":1,\"Minutes\":30,\"Seconds\":0},\"AngeordneteUeberzeit\":{\"Hours\":0,\"Minutes\":5,\"Seconds\":0},\"Erfassungsstatus\":20}]"));

        assertEquals(Arrays.asList(7, 8), timer.ids);
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 17), timer.startDate);
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 18), timer.endDate);
        assertEquals(22 * 3600, timer.startTime);
        assertEquals(3 * 3600 + 1800, timer.duration);
        assertEquals(15 * 60, timer.overtime);
        assertEquals(TimerState.Stopped, timer.timerState);
        assertEquals("Muster AG", timer.customer);
    }
}
