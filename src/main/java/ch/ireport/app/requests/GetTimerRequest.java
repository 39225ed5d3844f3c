/*
 * Fetches the current clock state as a JSON array with a plain GET and passes it straight to the
 * listener, without caching it or converting it into models.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.utility.HttpsUtility;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

public class GetTimerRequest extends JsonArrayRequest {

    protected static final String URL = "https://app.worklog.example/Zeiterfassung/GetClock";

    protected GetTimerRequest(Response.Listener<JSONArray> responseListener,
                              Response.ErrorListener errorListener) {
        // The null argument means the GET carries no request body.
        super(Method.GET, URL, null, responseListener, errorListener);
    }

    public static void execute(Response.Listener<JSONArray> responseListener,
                               Response.ErrorListener errorListener, Context ctx){
        GetTimerRequest request = new GetTimerRequest(responseListener, errorListener);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
