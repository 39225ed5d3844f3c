/*
 * Saves an absence by posting its fields as a form to the server. execute picks the target: an
 * absence with a non-empty hash goes to the edit URL, one without a hash goes to the add URL.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.models.AbsenceModel;
import ch.ireport.app.utility.HttpsUtility;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class InsertOrUpdateAbsenceRequest extends StringRequest {

    protected static final String INSERT_URL = "https://app.timetracker.example/Abwesenheit/Hinzufuegen";

    protected static final String UPDATE_URL = "https://app.timetracker.example/Abwesenheit/Bearbeiten";

    protected Map<String, String> params;

    protected InsertOrUpdateAbsenceRequest(String url, AbsenceModel absence, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        // The field map is built once, when the request is created; getParams returns it
        // unchanged, and Volley sends it as the form-encoded POST body.
        params = absence.toMap();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    public static void execute(AbsenceModel absence, Response.Listener<String> listener, Response.ErrorListener errorListener, Context ctx) {
        // Example: hash null or "" selects INSERT_URL; any other hash selects UPDATE_URL.
        String url = (absence.hash != null && !absence.hash.equals("")) ? UPDATE_URL : INSERT_URL;
        InsertOrUpdateAbsenceRequest request = new InsertOrUpdateAbsenceRequest(url, absence, listener, errorListener);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
