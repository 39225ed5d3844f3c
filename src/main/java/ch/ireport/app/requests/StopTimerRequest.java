/*
 * Stops a timer by posting its first id and end moment as a form. parseResponse is a separate step
 * for the caller: it turns the reply string into a list of TimerModel, or null when the reply
 * cannot be read.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.models.TimerModel;
import ch.ireport.app.utility.DateUtility;
import ch.ireport.app.utility.HttpsUtility;
import ch.ireport.app.utility.TimeUtility;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class StopTimerRequest extends StringRequest {

    protected static final String URL = "https://app.timetracker.example/Zeiterfassung/StopClock";

    protected Map<String, String> params;

    protected StopTimerRequest(TimerModel timer, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, listener, errorListener);
        params = new HashMap<>(2);
        // Only the first id is sent; the list must hold at least one id, since get(0) on an empty
        // list throws while the request is being built.
        params.put("LeistungId", String.valueOf(timer.ids.get(0)));
        // End date and time are encoded separately and joined with a single space, as in
        // StartTimerRequest.
        params.put("Enddatum", DateUtility.toUrlEncodedString(timer.endDate) + " " + TimeUtility.toUrlEncodedString(timer.endTime));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    public static void execute(TimerModel timer, Response.Listener<String> listener, Response.ErrorListener errorListener, Context ctx) {
        StopTimerRequest request = new StopTimerRequest(timer, listener, errorListener);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }

    /**
     * Returns null rather than throwing, so callers must check for null; an empty JSON array gives
     * an empty list, not null.
     */
    public static List<TimerModel> parseResponse(String response) {
        List<TimerModel> result;
        try {
            JSONArray jsonArray = new JSONArray(response);
            // Sized to the array so no resizing happens while it is filled.
            result = new ArrayList<>(jsonArray.length());
            for (int idx = 0; idx < jsonArray.length(); idx++) {
                result.add(new TimerModel().fromJson(jsonArray.getJSONObject(idx)));
            }
            // A record that can't be read makes the reply malformed.
            if (result.contains(null)) {
                result = null;
            }
        } catch (JSONException e) {
            // Text that is not a JSON array, or an element that is not an object, ends up here.
            result = null;
        }
        return result;
    }
}
