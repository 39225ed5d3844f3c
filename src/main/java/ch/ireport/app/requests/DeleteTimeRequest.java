/*
 * Sends a form-encoded POST that asks the server to delete one time entry by its numeric id.
 * execute creates the request and queues it through HttpsUtility. Nothing is parsed or cached
 * here, and the reply reaches the listener as a raw string once Volley has it.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.utility.HttpsUtility;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class DeleteTimeRequest extends StringRequest {

    protected static final String URL = "https://app.worklog.example/Zeiterfassung/Loeschen";
    protected Map<String, String> params = new HashMap<String, String>();

    protected DeleteTimeRequest(int timeId,
                                   Response.Listener<String> responseListener,
                                   Response.ErrorListener errorListener) {
        super(Method.POST, URL, responseListener, errorListener);
        // The integer id is sent as its decimal text, so 42 becomes "42".
        params.put("LeistungId", String.valueOf(timeId));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    public static void execute(int timeId, Response.Listener<String> responseListener,
                               Response.ErrorListener errorListener, Context ctx){
        DeleteTimeRequest request = new DeleteTimeRequest(timeId, responseListener, errorListener);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
