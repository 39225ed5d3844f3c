package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.models.TimerModel;
import ch.ireport.app.utility.DateUtility;
import ch.ireport.app.utility.HttpsUtility;
import ch.ireport.app.utility.TimeUtility;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts a timer by posting its work type, start moment and position as a form, passing the reply
 * to the listener as a string. The fields are read from the timer once, when the request is
 * created.
 */
public class StartTimerRequest extends StringRequest {

    protected static final String URL = "https://app.timetracker.example/Zeiterfassung/StartClock";

    protected Map<String, String> params;

    protected StartTimerRequest(TimerModel timer, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, listener, errorListener);
        params = new HashMap<>(3);
        params.put("PmLaId", String.valueOf(timer.workTypeId));
        // Date and time are encoded separately by their utilities and joined with a single space
        // into one field.
        params.put("Startdatum", DateUtility.toUrlEncodedString(timer.startDate) + " " + TimeUtility.toUrlEncodedString(timer.startTime));
        // Always sent as "false"; execute offers no way to change it.
        params.put("IstFavorit", String.valueOf(false));
        // The decimal point is swapped for a comma, e.g. 47.3769 is sent as "47,3769"; longitude
        // below is handled the same way.
        params.put("Latitude", String.valueOf(timer.latitude).replace(".", ","));
        params.put("Longitude", String.valueOf(timer.longitude).replace(".", ","));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    public static void execute(TimerModel timer, Response.Listener<String> listener, Response.ErrorListener errorListener, Context ctx) {
        StartTimerRequest request = new StartTimerRequest(timer, listener, errorListener);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
