/*
 * Read-only form field showing the device position as "latitude, longitude", fed by fused location
 * updates from Google Play services. A host creates it with newInstance and lets onCreateView
 * build the view, then calls start, which connects a GoogleApiClient and restores a cached fix
 * younger than five minutes. onConnected checks the location permission and requests updates; each
 * update refreshes the text, revalidates and notifies the change listener. onResume and onPause
 * resume and pause updates, stop disconnects and caches the last fix, and
 * isResolvingConnectionError allows only one connection-error resolution or dialog at a time.
 */
package ch.ireport.app.inputs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.ireport.app.R;
import ch.ireport.app.utility.RequestCodeUtility;
import ch.ireport.app.utility.SharedPreferencesUtility;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.util.GregorianCalendar;

public class LocationInput extends BaseInput<Location> implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    protected static final String EXTRA_CONNECTION_ERROR = "connectionError";
    protected static final int LOCATION_EXPIRES = 300000; // five minutes

    protected View view;
    protected TextInputLayout layout;
    protected TextInputEditText input;

    /**
     * Set only by start and stop; onResume and onPause test this before touching googleApiClient,
     * which exists only once start has run.
     */
    protected boolean locationEnabled;
    protected GoogleApiClient googleApiClient;
    /**
     * Time of the last real fix; it stays null until an update arrives or a cached fix is
     * restored, and isValid treats null as outdated.
     */
    protected GregorianCalendar lastUpdated;

    protected OnLocationChangedListener changedListener;

    /**
     * Static so the static ErrorDialogFragment can reach a live instance; init overwrites it, so
     * it refers to the most recently initialised input.
     */
    protected static LocationInput self;

    protected static int resolveConnectionErrorRequestCode;
    protected int locationPermissionRequestCode;

    /**
     * True while a resolution activity or error dialog is pending, so onConnectionFailed does not
     * open another; stop saves it and start reloads it.
     */
    protected boolean isResolvingConnectionError;

    public static LocationInput newInstance(String identifier, String hint, OnInputCreatedListener createdListener, OnLocationChangedListener changedListener)
    {
        LocationInput instance = new LocationInput();

        instance.setCreatedListener(createdListener);
        instance.setChangedListener(changedListener);

        Bundle args = new Bundle();
        args.putString(EXTRA_IDENTIFIER, identifier);
        args.putString(EXTRA_HINT, hint);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.input_location, container, false);

        init();

        // The listener is notified only after init, so it can already call start, setValue and the
        // other view methods, which use the fields init sets.
        onInputCreated();

        return view;
    }

    @Override
    public void setValue(Location value)
    {
        this.value = value;
        input.setText(locationToString(value));

        // Called for its side effect: it shows or clears the error on the layout to match the new
        // value.
        isValid();
    }

    @Override
    public void setVisibility(int visibility) { layout.setVisibility(visibility); }
    @Override
    public void setEnabled(boolean enabled) { input.setEnabled(enabled); }

    @Override
    public void hideErrors()
    {
        layout.setError(null);
        layout.setErrorEnabled(false);
    }

    @Override
    public void setSubmitted(boolean submitted)
    {
        super.setSubmitted(submitted);

        // Unsubmitting clears errors at once; submitting shows nothing by itself until the next
        // isValid call.
        if (!submitted)
        {
            hideErrors();
        }
    }

    @Override
    public boolean isValid()
    {
        boolean isValid = true;

        // With location off the field always validates; otherwise a missing value or exactly 0,0
        // counts as no fix, and a fix older than five minutes counts as outdated, with errors
        // shown only after submission.
        if (locationEnabled)
        {
            if (value == null || (value.getLatitude() == 0 && value.getLongitude() == 0))
            {
                isValid = false;

                if (submitted) {
                    layout.setError(getString(R.string.errorNoLocation));
                }
            }
            else
            {
                if (lastUpdated == null || isLocationOutdated(lastUpdated))
                {
                    isValid = false;
                    if (submitted) {
                        layout.setError(getString(R.string.errorOutdatedLocation));
                    }
                }
            }
        }

        if (isValid) {
            hideErrors();
        }

        return isValid;
    }


    protected void init()
    {
        // A new Location has latitude and longitude 0, so the field starts invalid until a real
        // fix replaces it.
        value = new Location("PROVIDER");

        self = this;

        // Fresh codes on each init; onRequestPermissionsResult and onActivityResult match incoming
        // results against them.
        locationPermissionRequestCode = RequestCodeUtility.next();
        resolveConnectionErrorRequestCode = RequestCodeUtility.next();

        // input
        layout = view.findViewById(R.id.input_layout);
        layout.setHint(hint);

        input = view.findViewById(R.id.input);
        input.setText(locationToString(value));
        input.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the initialization event has succeeded, try and start location updates
        if (locationEnabled && googleApiClient.isConnected()) {
            // On the first resume the connection may still be pending, in which case onConnected
            // starts the updates instead.
            startLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop location updates, but don't disconnect the GoogleApiClient object.
        if (locationEnabled && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }




    public void start()
    {
        locationEnabled = true;

        // Needs an attached activity; connection callbacks come back to this fragment.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        googleApiClient.connect();

        SharedPreferences preferences = getActivity().getSharedPreferences(SharedPreferencesUtility.KEY, Context.MODE_PRIVATE);
        // Restores a pending-resolution flag saved by stop, so a resolution left open earlier is
        // not started again.
        isResolvingConnectionError = preferences != null && preferences.getBoolean(SharedPreferencesUtility.IS_RESOLVING_CONNECTION_ERROR, false);

        // Gson returns null for a null string, so missing cache keys leave calendar and location
        // null and nothing is restored.
        GregorianCalendar calendar = (preferences != null) ? new Gson().fromJson(preferences.getString(SharedPreferencesUtility.LAST_LOCATION_UPDATE, null), GregorianCalendar.class) : null;
        Location location = (preferences != null) ? new Gson().fromJson(preferences.getString(SharedPreferencesUtility.LAST_LOCATION, null), Location.class) : null;

        // Example: a fix cached four minutes ago is shown at once, while one cached six minutes
        // ago is ignored and the field waits for an update; setValue needs the view, so start must
        // follow onCreateView.
        if(location != null && calendar != null && !isLocationOutdated(calendar))
        {
            lastUpdated = calendar;
            setValue(location);
        }
    }

    public void stop()
    {
        locationEnabled = false;

        // The null check covers stop being called before start, and updates are removed before the
        // client disconnects.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }

        SharedPreferences preferences = getActivity().getSharedPreferences(SharedPreferencesUtility.KEY, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(SharedPreferencesUtility.IS_RESOLVING_CONNECTION_ERROR, isResolvingConnectionError);

            // A location is cached only together with its timestamp, so start can judge its age.
            if(value != null & lastUpdated != null)
            {
                editor.putString(SharedPreferencesUtility.LAST_LOCATION, new Gson().toJson(value));
                editor.putString(SharedPreferencesUtility.LAST_LOCATION_UPDATE, new Gson().toJson(lastUpdated));
            }

            editor.apply();
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        // Once connected with google api, get the location
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection has been interrupted; reconnect if not connected anymore
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result)
    {
        // Further failures are ignored until onActivityResult or the dialog's dismissal clears the
        // flag.
        if (!isResolvingConnectionError)
        {
            // Shows a dialog to resolve google api issues
            if (result.hasResolution())
            {
                try {
                    isResolvingConnectionError = true;
                    result.startResolutionForResult(getActivity(), resolveConnectionErrorRequestCode);
                }
                catch (IntentSender.SendIntentException e) {
                    // Reconnect on errors
                    googleApiClient.connect();
                }
            }
            else {
                // If no resolution is available, display an error dialog
                showConnectionErrorDialog(result.getErrorCode());
                isResolvingConnectionError = true;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        value = location;
        // Stamped with the current time so isValid and the cache written in stop can measure the
        // fix's age.
        lastUpdated = new GregorianCalendar();

        input.setText(locationToString(value));

        onInputChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == resolveConnectionErrorRequestCode)
        {
            isResolvingConnectionError = false;
            // Reconnects only on success and only when the client is neither connecting nor
            // connected, avoiding a second connect call.
            if (resultCode == Activity.RESULT_OK && !googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                googleApiClient.connect();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        // Called once the location permission request has been answered.
        if (requestCode == locationPermissionRequestCode && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // grantResults has one entry because one permission was requested, and the permission
            // is checked again before updates are requested; if it was denied, no updates start
            // and the field stays invalid.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), this);
            }
        }
    }


    public void onDialogDismissed() {
        isResolvingConnectionError = false;
    }


    protected void startLocationUpdates()
    {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Updates then start from onRequestPermissionsResult once the permission is granted;
            // asked through the fragment, so that the answer comes back to it.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    locationPermissionRequestCode);
        }
        else {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), this);
        }
    }


    protected LocationRequest createLocationRequest()
    {
        LocationRequest request = LocationRequest.create();

        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for a fix about every 5000 ms, and delivers one only after the device has moved at
        // least 1 metre.
        request.setInterval(5000);
        request.setSmallestDisplacement(1);

        return request;
    }


    protected boolean isLocationOutdated(GregorianCalendar lastLocationUpdate)
    {
        // Example: with LOCATION_EXPIRES 300000, a fix 301000 ms old is outdated and one 299000 ms
        // old is not; a null time is always outdated.
        return lastLocationUpdate == null || lastLocationUpdate.getTimeInMillis() < System.currentTimeMillis() - LOCATION_EXPIRES;
    }

    protected void showConnectionErrorDialog(int errorCode)
    {
        DialogFragment fragment = new ErrorDialogFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_CONNECTION_ERROR, errorCode);
        fragment.setArguments(args);
        // The error code travels in the arguments, so a recreated dialog can rebuild itself.
        fragment.show(getActivity().getSupportFragmentManager(), "errordialog");
    }

    public static class ErrorDialogFragment extends DialogFragment
    {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Bundle args = getArguments();
            int errorCode = args.getInt(EXTRA_CONNECTION_ERROR);

            // Passing resolveConnectionErrorRequestCode gives any resolution started from this
            // dialog the code that onActivityResult checks.
            return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), errorCode, resolveConnectionErrorRequestCode);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Goes through the static self, the most recently initialised input, because this
            // static class holds no reference to the input that opened it.
            self.onDialogDismissed();
        }
    }

    protected String locationToString(Location location) {
        // Example: latitude 46.5 and longitude 7.25 give "46.5, 7.25".
        return String.valueOf(location.getLatitude()) + ", " + String.valueOf(location.getLongitude());
    }

    protected void onInputChanged()
    {
        // Validation runs before the listener is notified, so the error state already matches the
        // new value.
        isValid();

        if(changedListener != null) {
            changedListener.onLocationChanged(identifier, value);
        }
    }

    public interface OnLocationChangedListener {
        void onLocationChanged(String identifier, Location value);
    }

    protected void setChangedListener(OnLocationChangedListener listener) { this.changedListener = listener; }
}
