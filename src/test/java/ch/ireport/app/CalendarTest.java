/*
 * Checks the calendar screen of NaviActivity end to end: each test logs a seeded user in, seeds
 * entries by posting forms to the test server as another client of the account, then drives the
 * app and reads the list's rows as text. Since the day shown is kept, a test waits with calendar()
 * for the first load before posting and then reloads with pull() or a new date, or the new entries
 * would not appear. Colors, dates and editor intents are read back through small helpers.
 */
package ch.ireport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ch.ireport.app.activities.AbsenceActivity;
import ch.ireport.app.activities.CalendarEntryActivity;
import ch.ireport.app.activities.NaviActivity;
import ch.ireport.app.activities.TimeActivity;
import ch.ireport.app.activities.VacationActivity;
import ch.ireport.app.fragments.CalendarFragment;
import ch.ireport.app.fragments.TimerFragment;
import ch.ireport.app.models.AbsenceModel;
import ch.ireport.app.models.CalendarEntryModel;
import ch.ireport.app.utility.DateUtility;

import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CalendarTest extends AppDriver {
    /**
     * Hint card texts exactly as the app shows them, compared whole against row texts.
     */
    static final String MANUAL_CARD = "Keine Einträge vorhanden. Klicken Sie auf das Plus Symbol, um einen Eintrag hinzuzufügen.";
    static final String TIMER_CARD = "Klicken Sie hier, um direkt auf die Stoppuhr zu gelangen.";
    /**
     * Formatted by the app's own DateUtility, so one string serves both as a posted day and as
     * what the app shows.
     */
    static final String TODAY = DateUtility.toDisplayString(DateUtility.today());
    static final GregorianCalendar CHRISTMAS = new GregorianCalendar(2026, Calendar.DECEMBER, 25);
    /** A holiday of the seed data. */
    static final GregorianCalendar NATIONAL_DAY = new GregorianCalendar(2026, Calendar.AUGUST, 1);

    static Object shown(NaviActivity navi) {
        // Idling first lets pending fragment transactions run before the lookup; the result may be
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return navi.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Chooses an item of the drawer. */
    public static void open(NaviActivity navi, int item) {
        // Calls the activity's menu handler directly, as a tap on the drawer item would.
        navi.onNavigationItemSelected(((NavigationView) navi.findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    static CalendarEntryModel entry(CalendarEntryActivity<?> editor) {
        return (CalendarEntryModel) editor.getIntent().getSerializableExtra(CalendarEntryActivity.EXTRA_ENTRY);
    }

    static int state(RecyclerView list, int row) {
        // row counts child views, so it matches rows() only after rows() has laid the list out; a
        // background that is not a ColorDrawable throws.
        return ((ColorDrawable) list.getChildAt(row).findViewById(R.id.state_text_view).getBackground()).getColor();
    }

    /** Adds a full-day absence and an unpaid full-day vacation on day. */
    void addAbsenceAndVacation(String day) throws Exception {
        // Fields shared by both full-day posts; each accepted post is answered with "1".
        String fullDay = "Hash=&DatumVon=" + day + "&DatumBis=" + day + "&ZeitVon=00:00&ZeitBis=00:00&Dauer=00:00&Ganztaegig=true&Bemerkung=&Validierungsstatus=20";
        assertEquals("1", post("/Abwesenheit/Hinzufuegen", fullDay + "&AbwesenheitId=0&AbwesenheitsartId=1&Abwesenheitsart=Krankheit"));
        assertEquals("1", post("/Ferien/Hinzufuegen", fullDay + "&FerienId=0&IstUnbezahlt=true"));
    }

    @Test
    public void emptyTodayShowsTheHintsAndTheTimerCardOpensTheTimer() {
        NaviActivity navi = logIn("anna@example.com");
        RecyclerView list = calendar(navi);
        assertEquals(Arrays.asList(MANUAL_CARD, TIMER_CARD), rows(list));

        tapRow(list, TIMER_CARD);
        assertTrue(shown(navi) instanceof TimerFragment);
    }

    @Test
    public void chosenDayShowsItsEntriesAsCards() throws Exception {
        NaviActivity navi = logIn("anna@example.com");
        // Waiting for the first load before posting means the new entries appear only through the
        // date change below.
        calendar(navi);
        addTimeEntry("01.08.2026", "08:00", "12:00", 20);
        addTimeEntry("01.08.2026", "13:00", "14:30", 50);
        addAbsenceAndVacation("01.08.2026");

        pickDate(navi.findViewById(R.id.toolbar_layout), NATIONAL_DAY);
        RecyclerView list = calendar(navi);
        assertEquals("01.08.2026", text(navi, R.id.subtitle));
        // Timed entries come first, later start on top, then the absence, the vacation and the
        // seed's holiday; a whole-hour duration shows as "4h " with a trailing space.
        assertEquals(Arrays.asList(
                "13:00 - 14:30 | 1h 30m | Muster AG | Webseite | Entwicklung",
                "08:00 - 12:00 | 4h  | Muster AG | Webseite | Entwicklung",
                "00:00 - 00:00 | Krankheit",
                "00:00 - 00:00 | Unbezahlte Ferien",
                "00:00 - 00:00 | Bundesfeier | Nationalfeiertag"), rows(list));
        // State 50 colors row 0 approved and state 20 colors row 1 temporary.
        assertEquals(navi.getColor(R.color.approved), state(list, 0));
        assertEquals(navi.getColor(R.color.temporary), state(list, 1));
    }

    @Test
    public void cardsRunFromTheTimerByLaterStartAndLongerDuration() throws Exception {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        addTimeEntry(TODAY, "08:00", "09:00", 20);
        addTimeEntry(TODAY, "13:00", "14:00", 20);
        // Entries with 00:00 times and only a duration, posted below with one and three hours;
        // their answers are not checked.
        String duration = "LeistungId=0&Hash=&DatumVon=" + TODAY + "&DatumBis=" + TODAY + "&ZeitVon=00:00&ZeitBis=00:00&KundeId=1"
                + "&Kunde=Muster AG&ProjektId=11&Projekt=Support&ProjektmitarbeiterLeistungsartId=110&Leistungsart=Telefonsupport"
                + "&AngeordneteUeberzeit=00:00&Bemerkung=&Validierungsstatus=20&Latitude=0&Longitude=0&Dauer=";
        post("/Zeiterfassung/Hinzufuegen", duration + "01:00");
        post("/Zeiterfassung/Hinzufuegen", duration + "03:00");
        // Starts a running clock today at 00:01, which has no end yet.
        post("/Zeiterfassung/StartClock", "PmLaId=200&Startdatum=" + TODAY + " 00:01:00&IstFavorit=false&Latitude=0&Longitude=0");
        pull(navi);

        String[] cards = rows(calendar(navi)).toArray(new String[0]);
        // Expected order: the running clock, then timed entries by later start, then duration-only
        // entries by longer duration, e.g. 3h before 1h.
        assertTrue(cards[0], cards[0].startsWith("00:01 - ... | "));
        assertTrue(cards[1].startsWith("13:00"));
        assertTrue(cards[2].startsWith("08:00"));
        assertTrue(cards[3].startsWith("Keine Angaben | 3h"));
        assertTrue(cards[4].startsWith("Keine Angaben | 1h"));
    }

    @Test
    public void aDayIsKeptForAnHourUnlessPulledDown() throws Exception {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        addTimeEntry(TODAY, "08:00", "09:00", 20);
        pull(navi);
        // With an entry on the day, no hint card is shown.
        assertEquals(1, rows(calendar(navi)).size());

        addTimeEntry(TODAY, "10:00", "11:00", 20);
        open(navi, R.id.nav_calendar);
        // Reopening the calendar from the drawer shows the kept day, so the second entry is still
        // missing.
        assertEquals(1, rows(calendar(navi)).size());

        pull(navi);
        assertEquals(2, rows(calendar(navi)).size());

        addTimeEntry(TODAY, "12:00", "13:00", 20);
        // Backdates the kept files by 3601 seconds, one past an hour, so the next opening loads
        // the day again and shows the third entry.
        for (File stored : navi.getCacheDir().listFiles((dir, name) -> name.startsWith("isu004"))) {
            stored.setLastModified(System.currentTimeMillis() - 3601 * 1000);
        }
        open(navi, R.id.nav_calendar);
        assertEquals(3, rows(calendar(navi)).size());
    }

    @Test
    public void buttonMenuOpensNewEntriesOnTheDayShown() {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        pickDate(navi.findViewById(R.id.toolbar_layout), CHRISTMAS);

        // Each new form starts on the date shown rather than today: the start date for vacation
        // and time, the end date for absence.
        assertEquals(CHRISTMAS, entry(newEntry(navi, R.id.fab_vacation, VacationActivity.class)).startDate);
        assertEquals(CHRISTMAS, entry(newEntry(navi, R.id.fab_absence, AbsenceActivity.class)).endDate);
        assertEquals(CHRISTMAS, entry(newEntry(navi, R.id.fab_time, TimeActivity.class)).startDate);
    }

    @Test
    public void buttonMenuHasNoTimeEntryWithoutTheRight() {
        // This seeded user lacks the time-entry right, so the menu hides the time button but keeps
        // the vacation one.
        NaviActivity navi = logIn("beat@example.com");
        calendar(navi);
        ((FloatingActionMenu) navi.findViewById(R.id.fam)).open(false);
        // Lets the menu's opening run on the looper before visibilities are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, navi.findViewById(R.id.fab_time).getVisibility());
        assertEquals(View.VISIBLE, navi.findViewById(R.id.fab_vacation).getVisibility());
    }

    @Test
    public void cardOpensItsEditor() throws Exception {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        addTimeEntry(TODAY, "08:00", "12:00", 20);
        addAbsenceAndVacation(TODAY);
        pull(navi);
        RecyclerView list = calendar(navi);

        // Each tap opens the matching editor; next() pauses navi, yet the same list is tapped
        // again.
        tapRow(list, "08:00 - 12:00 | 4h  | Muster AG | Webseite | Entwicklung");
        assertEquals(navi.getString(R.string.editEntry), text(next(navi, TimeActivity.class), R.id.subtitle));
        tapRow(list, "00:00 - 00:00 | Krankheit");
        assertEquals("Krankheit", ((AbsenceModel) entry(next(navi, AbsenceActivity.class))).absenceType);
        tapRow(list, "00:00 - 00:00 | Unbezahlte Ferien");
        next(navi, VacationActivity.class);
    }

    @Test
    public void resultShowsItsMessageAndReloadsTheDay() {
        NaviActivity navi = logIn("anna@example.com");
        VacationActivity vacation = newEntry(navi, R.id.fab_vacation, VacationActivity.class);
        // Backing out ends the form without saving, and the day is unchanged.
        vacation.onBackPressed();
        returnResult(navi, vacation);
        assertEquals(Arrays.asList(MANUAL_CARD, TIMER_CARD), rows(calendar(navi)));

        VacationActivity saved = newEntry(navi, R.id.fab_vacation, VacationActivity.class);
        saved.findViewById(R.id.fab).performClick();
        // The form finishes asynchronously, so the test waits for it before handing its result
        // back.
        waitFor(saved::isFinishing);
        returnResult(navi, saved);

        assertEquals(Collections.singletonList("00:00 - 00:00 | Ferien"), rows(calendar(navi)));
        // The success text is searched among all views of the window.
        assertTrue(texts(navi.getWindow().getDecorView()).contains(navi.getString(R.string.successSaveVacation)));
    }

    @Test
    public void drawerShowsCalendarAndTimerAndBackReturnsToTheCalendar() {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        open(navi, R.id.nav_timer);
        assertTrue(shown(navi) instanceof TimerFragment);
        waitFor(() -> navi.findViewById(R.id.customer_input) != null);
        // Back from the timer returns to the calendar and keeps the activity open.
        navi.onBackPressed();
        assertTrue(shown(navi) instanceof CalendarFragment);
        assertFalse(navi.isFinishing());

        open(navi, R.id.nav_timer);
        waitFor(() -> navi.findViewById(R.id.customer_input) != null);
        open(navi, R.id.nav_calendar);
        assertTrue(shown(navi) instanceof CalendarFragment);
        calendar(navi);
        // Back on the calendar, even when reached through the drawer, finishes the activity.
        navi.onBackPressed();
        assertTrue(navi.isFinishing());
    }

    @Test
    public void hintCardsOfAnotherDayOfferNoTimer() {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        // A day other than today shows only the manual hint, no timer card.
        pickDate(navi.findViewById(R.id.toolbar_layout), new GregorianCalendar(2026, Calendar.NOVEMBER, 30));
        assertEquals(Collections.singletonList(MANUAL_CARD), rows(calendar(navi)));
    }
}
