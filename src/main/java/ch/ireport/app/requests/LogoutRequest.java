/*
 * Sends a GET with no body to the sign-out endpoint and passes the reply to the listener as a
 * string; execute is the way in and queues the request through HttpsUtility.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.utility.HttpsUtility;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class LogoutRequest extends StringRequest {

    protected static final String URL = "https://app.timetracker.example/Benutzer/Abmelden";

    protected LogoutRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, URL, listener, errorListener);
    }

    public static void execute(Response.Listener<String> listener, Response.ErrorListener errorListener, Context ctx) {
        LogoutRequest request = new LogoutRequest(listener, errorListener);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
