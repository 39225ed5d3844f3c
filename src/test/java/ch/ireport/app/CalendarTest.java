package ch.ireport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ch.ireport.app.activities.AbsenceActivity;
import ch.ireport.app.activities.CalendarEntryActivity;
import ch.ireport.app.activities.NaviActivity;
import ch.ireport.app.activities.TimeActivity;
import ch.ireport.app.activities.VacationActivity;
import ch.ireport.app.fragments.CalendarFragment;
import ch.ireport.app.fragments.TimerFragment;
import ch.ireport.app.models.CalendarEntryModel;
import ch.ireport.app.utility.DateUtility;

import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CalendarTest extends AppDriver {
    static final String MANUAL_CARD = "Keine Einträge vorhanden. Klicken Sie auf das Plus Symbol, um einen Eintrag hinzuzufügen.";
    static final String TIMER_CARD = "Klicken Sie hier, um direkt auf die Stoppuhr zu gelangen.";
    static final String TODAY = DateUtility.toDisplayString(DateUtility.today());

    static Object shown(NaviActivity navi) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return navi.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static void open(NaviActivity navi, int item) {
        navi.onNavigationItemSelected(((android.support.design.widget.NavigationView) navi.findViewById(R.id.nav_view)).getMenu().findItem(item));
    }

    /** Adds a full-day absence and an unpaid full-day vacation on day. */
    void addAbsenceAndVacation(String day) throws Exception {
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
        calendar(navi);
        addTimeEntry("25.12.2026", "08:00", "12:00", 20);
        addTimeEntry("25.12.2026", "13:00", "14:30", 50);
        addAbsenceAndVacation("25.12.2026");

        pickDate(navi.findViewById(R.id.toolbar_layout), 2026, 12, 25);
        RecyclerView list = calendar(navi);
        assertEquals("25.12.2026", ((TextView) navi.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(Arrays.asList(
                "13:00 - 14:30 | 1h 30m | Muster AG | Webseite | Entwicklung",
                "08:00 - 12:00 | 4h  | Muster AG | Webseite | Entwicklung",
                "00:00 - 00:00 | Krankheit",
                "00:00 - 00:00 | Unbezahlte Ferien",
                "00:00 - 00:00 | Weihnachten | Gesetzlicher Feiertag"), rows(list));
        assertEquals(navi.getColor(R.color.approved), state(list, 0));
        assertEquals(navi.getColor(R.color.temporary), state(list, 1));
    }

    static int state(RecyclerView list, int row) {
        return ((ColorDrawable) list.getChildAt(row).findViewById(R.id.state_text_view).getBackground()).getColor();
    }

    @Test
    public void pullToRefreshReloadsTheCachedDay() throws Exception {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        addTimeEntry(TODAY, "08:00", "09:00", 20);
        pull((SwipeRefreshLayout) navi.findViewById(R.id.swipe_refresh_layout));
        assertEquals(1, rows(calendar(navi)).size());

        // a day is kept for an hour: showing it again takes the stored one
        addTimeEntry(TODAY, "10:00", "11:00", 20);
        open(navi, R.id.nav_calendar);
        assertEquals(1, rows(calendar(navi)).size());

        pull((SwipeRefreshLayout) navi.findViewById(R.id.swipe_refresh_layout));
        assertEquals(2, rows(calendar(navi)).size());

        addTimeEntry(TODAY, "12:00", "13:00", 20);
        for (File stored : navi.getCacheDir().listFiles((dir, name) -> name.startsWith("isu004"))) {
            stored.setLastModified(System.currentTimeMillis() - 3601 * 1000);
        }
        open(navi, R.id.nav_calendar);
        assertEquals(3, rows(calendar(navi)).size());
    }

    @Test
    public void fabMenuOpensNewEntriesOnTheDayShown() {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        pickDate(navi.findViewById(R.id.toolbar_layout), 2026, 12, 24);
        calendar(navi);
        GregorianCalendar day = new GregorianCalendar(2026, 11, 24);

        navi.findViewById(R.id.fab_vacation).performClick();
        assertEquals(day, entry(next(navi, VacationActivity.class)).startDate);
        navi.findViewById(R.id.fab_absence).performClick();
        assertEquals(day, entry(next(navi, AbsenceActivity.class)).endDate);
        navi.findViewById(R.id.fab_time).performClick();
        assertEquals(day, entry(next(navi, TimeActivity.class)).startDate);
    }

    @Test
    public void fabMenuHasNoTimeEntryWithoutTheRight() {
        NaviActivity navi = logIn("beat@example.com");
        calendar(navi);
        ((FloatingActionMenu) navi.findViewById(R.id.fam)).open(false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, navi.findViewById(R.id.fab_time).getVisibility());
        assertEquals(View.VISIBLE, navi.findViewById(R.id.fab_vacation).getVisibility());
    }

    static CalendarEntryModel entry(Activity editor) {
        return (CalendarEntryModel) editor.getIntent().getSerializableExtra(CalendarEntryActivity.EXTRA_ENTRY);
    }

    @Test
    public void cardOpensItsEditor() throws Exception {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        addTimeEntry(TODAY, "08:00", "12:00", 20);
        addAbsenceAndVacation(TODAY);
        pull((SwipeRefreshLayout) navi.findViewById(R.id.swipe_refresh_layout));
        RecyclerView list = calendar(navi);

        tapRow(list, "08:00 - 12:00 | 4h  | Muster AG | Webseite | Entwicklung");
        assertEquals("Eintrag bearbeiten", ((TextView) next(navi, TimeActivity.class).findViewById(R.id.subtitle)).getText().toString());
        tapRow(list, "00:00 - 00:00 | Krankheit");
        assertEquals("Krankheit", ((ch.ireport.app.models.AbsenceModel) entry(next(navi, AbsenceActivity.class))).absenceType);
        tapRow(list, "00:00 - 00:00 | Unbezahlte Ferien");
        next(navi, VacationActivity.class);
    }

    @Test
    public void resultShowsItsMessageAndReloadsTheDay() throws Exception {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        navi.findViewById(R.id.fab_vacation).performClick();
        VacationActivity vacation = next(navi, VacationActivity.class);
        vacation.onBackPressed();
        returnResult(navi, vacation);
        assertEquals(Arrays.asList(MANUAL_CARD, TIMER_CARD), rows(calendar(navi)));

        navi.findViewById(R.id.fab_vacation).performClick();
        vacation = next(navi, VacationActivity.class);
        vacation.findViewById(R.id.fab).performClick();
        VacationActivity saving = vacation;
        waitFor(saving::isFinishing);
        returnResult(navi, vacation);

        assertEquals(Arrays.asList("00:00 - 00:00 | Ferien"), rows(calendar(navi)));
        assertTrue(texts(navi.getWindow().getDecorView()).contains(navi.getString(R.string.successSaveVacation)));
    }

    @Test
    public void drawerShowsCalendarAndTimerAndBackReturnsToTheCalendar() {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        open(navi, R.id.nav_timer);
        assertTrue(shown(navi) instanceof TimerFragment);
        waitFor(() -> navi.findViewById(R.id.customer_input) != null);
        navi.onBackPressed();
        assertTrue(shown(navi) instanceof CalendarFragment);
        assertFalse(navi.isFinishing());

        open(navi, R.id.nav_timer);
        waitFor(() -> navi.findViewById(R.id.customer_input) != null);
        open(navi, R.id.nav_calendar);
        assertTrue(shown(navi) instanceof CalendarFragment);
        calendar(navi);
    }

    @Test
    public void hintCardsOfAnotherDayOfferNoTimer() {
        NaviActivity navi = logIn("anna@example.com");
        calendar(navi);
        pickDate(navi.findViewById(R.id.toolbar_layout), 2026, 12, 24);
        assertEquals(Arrays.asList(MANUAL_CARD), rows(calendar(navi)));
    }
}
