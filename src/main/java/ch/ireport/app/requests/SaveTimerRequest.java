package ch.ireport.app.requests;

import android.content.Context;
import android.text.TextUtils;

import ch.ireport.app.models.TimerModel;
import ch.ireport.app.utility.HttpsUtility;
import ch.ireport.app.utility.TimeUtility;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a timer's ids, overtime and description as a form to the SaveClock endpoint, passing the
 * reply to the listener as a string. All three fields are read from the timer when the request is
 * created, so later changes to the timer do not reach a queued request.
 */
public class SaveTimerRequest extends StringRequest {

    protected static final String URL = "https://app.timetracker.example/Zeiterfassung/SaveClock";

    protected Map<String, String> params;

    protected SaveTimerRequest(TimerModel timer, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, listener, errorListener);
        params = new HashMap<>(3);
        // Every id of the timer is sent, joined with commas, e.g. [7, 8] becomes "7,8".
        params.put("LeistungIds", TextUtils.join(",", timer.ids));
        // Overtime is formatted by TimeUtility.toTime before sending.
        params.put("AngeordneteUeberzeit", TimeUtility.toTime(timer.overtime));
        params.put("Bemerkung", timer.description);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    public static void execute(TimerModel timer, Response.Listener<String> listener, Response.ErrorListener errorListener, Context ctx) {
        SaveTimerRequest request = new SaveTimerRequest(timer, listener, errorListener);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
