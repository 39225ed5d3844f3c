/*
 * Posts a list of timer ids to the server so that those timers resume, passing the reply to the
 * listener as a string. The ids travel as one comma-separated form field built when the request is
 * created.
 */
package ch.ireport.app.requests;

import android.content.Context;
import android.text.TextUtils;

import ch.ireport.app.utility.HttpsUtility;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResumeTimerRequest extends StringRequest {

    protected static final String URL = "https://app.timetracker.example/Zeiterfassung/ResumeClock";

    protected Map<String, String> params;

    protected ResumeTimerRequest(List<Integer> timerIds, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, listener, errorListener);
        params = new HashMap<>(1);
        // Example: ids [4, 9, 15] are sent as "4,9,15"; the order of the list is kept.
        params.put("LeistungIds", TextUtils.join(",", timerIds));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    public static void execute(List<Integer> timerIds, Response.Listener<String> listener, Response.ErrorListener errorListener, Context ctx) {
        ResumeTimerRequest request = new ResumeTimerRequest(timerIds, listener, errorListener);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
