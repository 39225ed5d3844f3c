/*
 * Posts a time entry's fields as a form to the server. The same URL is used whatever the entry
 * holds; the fields come from the model's toMap when the request is created, and execute queues
 * the request through HttpsUtility.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.models.TimeModel;
import ch.ireport.app.utility.HttpsUtility;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class InsertOrUpdateTimeRequest extends StringRequest {

    protected static final String URL = "https://app.timetracker.example/Zeiterfassung/Hinzufuegen";

    protected Map<String, String> params;

    protected InsertOrUpdateTimeRequest(TimeModel time, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, listener, errorListener);
        // Built once here; getParams hands this same map to Volley as the form-encoded POST body.
        params = time.toMap();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    public static void execute(TimeModel time, Response.Listener<String> listener, Response.ErrorListener errorListener, Context ctx) {
        InsertOrUpdateTimeRequest request = new InsertOrUpdateTimeRequest(time, listener, errorListener);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
