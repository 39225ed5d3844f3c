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
    static ShadowActivity.PermissionsRequest request;

    /** Grants that permission, as the user does in Android's dialog. */
    static void grant(Activity activity) {
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** A GPS fix, as Android's location manager hands it on. */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String location(Activity activity) {
        return ((TextInputLayout) activity.findViewById(R.id.input_layout)).getEditText().getText().toString();
    }

    static String error(Activity activity) {
        CharSequence error = ((TextInputLayout) activity.findViewById(R.id.input_layout)).getError();
        return error == null ? null : error.toString();
    }

    static TimeActivity newTimeEntry(NaviActivity navi) {
        calendar(navi);
        navi.findViewById(R.id.fab_time).performClick();
        // the field starts with the form; the request of its resume while the dialog is up is
        // cancelled by Android at once
        ActivityController<TimeActivity> form = Robolectric.buildActivity(TimeActivity.class, shadowOf(navi).getNextStartedActivity()).create().start();
        request = shadowOf(form.get()).getLastRequestedPermission();
        TimeActivity time = form.resume().visible().get();
        // one customer, one project and one work type: all chosen
        waitFor(() -> time.findViewById(R.id.start_time_input).findViewById(R.id.input).isEnabled());
        pickTime(time.findViewById(R.id.end_time_input).findViewById(R.id.input), 0, 30);
        return time;
    }

    @Test
    public void fixGoesWithTheTimeEntryAndTheTimer() {
        NaviActivity navi = logIn("gina@example.com");
        TimeActivity time = newTimeEntry(navi);
        grant(time);
        fix(47.3769, 8.5417);
        assertEquals("47.3769, 8.5417", location(time));

        time.findViewById(R.id.fab).performClick();
        waitFor(time::isFinishing);
        returnResult(navi, time);
        assertEquals("47,3769", server.entries.get(0).get("Latitude"));
        assertEquals("8,5417", server.entries.get(0).get("Longitude"));

        ch.ireport.app.CalendarTest.open(navi, R.id.nav_timer);
        waitFor(() -> navi.findViewById(R.id.input_layout) != null && ch.ireport.app.SelectTest.value(navi, R.id.work_type_input).equals("Maurerarbeiten"));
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
        assertEquals(time.getString(R.string.errorNoLocation), error(time));

        fix(47.3769, 8.5417);
        LocationInput input = (LocationInput) time.getSupportFragmentManager().findFragmentByTag("Latitude");
        input.lastUpdated.add(GregorianCalendar.SECOND, -301);
        time.findViewById(R.id.fab).performClick();
        assertEquals(time.getString(R.string.errorOutdatedLocation), error(time));
        assertFalse(time.isFinishing());
        assertTrue(server.entries.isEmpty());
    }

    @Test
    public void lastFixOutlivesStopWhileFresh() {
        TimeActivity time = newTimeEntry(logIn("gina@example.com"));
        grant(time);
        fix(47.3769, 8.5417);
        LocationInput input = (LocationInput) time.getSupportFragmentManager().findFragmentByTag("Latitude");
        input.stop();

        input.setValue(new Location("PROVIDER"));
        input.start();
        assertEquals("47.3769, 8.5417", location(time));
        assertTrue(input.isValid());

        input.stop();
        input.lastUpdated = null;
        input.setValue(new Location("PROVIDER"));
        SharedPreferences prefs = time.getSharedPreferences("000", Context.MODE_PRIVATE);
        GregorianCalendar stored = new Gson().fromJson(prefs.getString("013", null), GregorianCalendar.class);
        stored.add(GregorianCalendar.SECOND, -301);
        prefs.edit().putString("013", new Gson().toJson(stored)).commit();
        input.start();
        assertEquals("0.0, 0.0", location(time));
        assertFalse(input.isValid());
    }
}
