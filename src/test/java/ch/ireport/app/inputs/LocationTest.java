/*
 * Tests the location field of the time entry form and of the timer. The test grants the
 * fine-location permission by hand and simulates GPS fixes through Robolectric's LocationManager
 * shadow on the GPS provider. The tests check that a fix is shown and sent with the entry and with
 * a started clock, and that saving is refused without a fix or with a stale one. They also check
 * that after stop and start the field brings back its last fix only while that fix is fresh,
 * whether the fix comes from the field's lastUpdated or from the time kept in shared preferences.
 */
package ch.ireport.app.inputs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;

import ch.ireport.app.AppDriver;
import ch.ireport.app.CalendarTest;
import ch.ireport.app.R;
import ch.ireport.app.activities.NaviActivity;
import ch.ireport.app.activities.TimeActivity;

import com.google.gson.Gson;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class LocationTest extends AppDriver {
    /** The permission request that the location field made when it started. */
    ShadowActivity.PermissionsRequest request;

    /** Grants that permission, as the user does in Android's dialog. */
    void grant(Activity activity) {
        // The permission is granted to the application shadow, then the result is delivered with
        // the request's own code, as Android's dialog would.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** A GPS fix, as Android's location manager hands it on. */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The current time marks the fix as fresh for the save check.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the listener callbacks that were posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextInputLayout field(Activity activity) {
        return activity.findViewById(R.id.input_layout);
    }

    static LocationInput input(Activity activity) {
        // The field is found by its fragment tag, so this works only on a TimeActivity.
        return (LocationInput) ((TimeActivity) activity).getSupportFragmentManager().findFragmentByTag("Latitude");
    }

    /** A new time entry of the one customer, project and work type of Gina's company. */
    TimeActivity newTimeEntry(NaviActivity navi) {
        calendar(navi);
        navi.findViewById(R.id.fab_time).performClick();
        // the field starts with the form and asks for the permission; Android cancels at once the
        // second request of the form's resume while its dialog is up
        ActivityController<TimeActivity> form = Robolectric.buildActivity(TimeActivity.class, shadowOf(navi).getNextStartedActivity()).create().start();
        // The first request is taken before resume; resume's second request is the one Android
        // cancels.
        request = shadowOf(form.get()).getLastRequestedPermission();
        TimeActivity time = form.resume().visible().get();
        // An enabled start time means the form has loaded its data; an end of 00:30 then makes the
        // entry complete except for the location.
        waitFor(() -> input(time, R.id.start_time_input).isEnabled());
        pickTime(input(time, R.id.end_time_input), 0, 30);
        return time;
    }

    @Test
    public void fixGoesWithTheTimeEntryAndTheTimer() {
        NaviActivity navi = logIn("gina@example.com");
        TimeActivity time = newTimeEntry(navi);
        grant(time);
        fix(47.3769, 8.5417);
        // The field shows the fix with dots, while the server receives decimal commas at 462.
        assertEquals("47.3769, 8.5417", field(time).getEditText().getText().toString());

        time.findViewById(R.id.fab).performClick();
        waitFor(time::isFinishing);
        assertEquals("47,3769", server.entries.get(0).get("Latitude"));
        assertEquals("8,5417", server.entries.get(0).get("Longitude"));

        CalendarTest.open(navi, R.id.nav_timer);
        // The timer form is ready once its work type is filled; a new fix there must go with the
        // started clock.
        waitFor(() -> navi.findViewById(R.id.input_layout) != null && value(navi, R.id.work_type_input).equals("Maurerarbeiten"));
        fix(46.948, 7.4474);
        navi.findViewById(R.id.fab).performClick();
        waitFor(() -> server.entries.size() == 2);
        assertEquals("46,948", server.entries.get(1).get("Latitude"));
    }

    @Test
    public void savingNeedsAFreshFix() {
        TimeActivity time = newTimeEntry(logIn("gina@example.com"));
        grant(time);
        time.findViewById(R.id.fab).performClick();
        // With no fix yet, saving is refused with the no-location error.
        assertEquals(time.getString(R.string.errorNoLocation), field(time).getError().toString());

        fix(47.3769, 8.5417);
        // Moving the fix's time 301 seconds back makes it too old, so saving is refused and
        // nothing reaches the server.
        input(time).lastUpdated.add(GregorianCalendar.SECOND, -301);
        time.findViewById(R.id.fab).performClick();
        assertEquals(time.getString(R.string.errorOutdatedLocation), field(time).getError().toString());
        assertFalse(time.isFinishing());
        assertTrue(server.entries.isEmpty());
    }

    @Test
    public void lastFixOutlivesStopWhileFresh() {
        TimeActivity time = newTimeEntry(logIn("gina@example.com"));
        grant(time);
        fix(47.3769, 8.5417);
        LocationInput input = input(time);
        input.stop();

        // A blank Location replaces the value, so only the field's restore on start can bring back
        // the earlier fix.
        input.setValue(new Location("PROVIDER"));
        input.start();
        assertEquals("47.3769, 8.5417", field(time).getEditText().getText().toString());
        assertTrue(input.isValid());

        input.stop();
        // With lastUpdated cleared, the restore can only use the time kept in shared preferences,
        // which is then pushed 301 seconds back.
        input.lastUpdated = null;
        input.setValue(new Location("PROVIDER"));
        SharedPreferences prefs = time.getSharedPreferences("000", Context.MODE_PRIVATE);
        GregorianCalendar stored = new Gson().fromJson(prefs.getString("013", null), GregorianCalendar.class);
        stored.add(GregorianCalendar.SECOND, -301);
        prefs.edit().putString("013", new Gson().toJson(stored)).commit();
        input.start();
        // The stale fix is not restored, so the blank location stays and the field is not valid.
        assertEquals("0.0, 0.0", field(time).getEditText().getText().toString());
        assertFalse(input.isValid());
    }
}
