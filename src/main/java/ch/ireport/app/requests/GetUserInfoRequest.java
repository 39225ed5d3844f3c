/*
 * Sends a GET with no request body to the UserInfo endpoint and hands the reply, parsed by
 * JsonObjectRequest into a JSONObject, to the response listener; the constructor is protected, so
 * execute is the way in, and it queues the request through HttpsUtility.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.utility.HttpsUtility;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class GetUserInfoRequest extends JsonObjectRequest {

    protected static final String URL = "https://app.timetracker.example/Benutzer/UserInfo";

    protected GetUserInfoRequest(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(Method.GET, URL, null, responseListener, errorListener);
    }

    public static void execute(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener, Context ctx) {
        GetUserInfoRequest request = new GetUserInfoRequest(responseListener, errorListener);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
