/*
 * Sends one form-encoded POST that deletes several time entries at once, given a list of their
 * ids. execute builds the request and queues it through HttpsUtility, and the unparsed string
 * reply goes to the listener.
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

public class DeleteTimerRequest extends StringRequest {

    protected static final String URL = "https://app.worklog.example/Zeiterfassung/ListeLoeschen";
    protected Map<String, String> params = new HashMap<String, String>();

    protected DeleteTimerRequest(List<Integer> timerIds,
                                  Response.Listener<String> responseListener,
                                  Response.ErrorListener errorListener) {
        super(Method.POST, URL, responseListener, errorListener);
        // The ids travel as one comma-separated field: [4, 9, 15] becomes "4,9,15", and an empty
        // list yields an empty string.
        params.put("LeistungIds", TextUtils.join(",", timerIds));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    public static void execute(List<Integer> timerIds, Response.Listener<String> responseListener,
                               Response.ErrorListener errorListener, Context ctx){
        DeleteTimerRequest request = new DeleteTimerRequest(timerIds, responseListener, errorListener);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
