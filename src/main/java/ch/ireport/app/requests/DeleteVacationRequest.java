/*
 * Sends a form-encoded POST that asks the server to delete one vacation entry identified by a hash
 * string. execute builds the request and adds it to the shared HttpsUtility queue, and the reply
 * arrives unparsed as a string.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.utility.HttpsUtility;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class DeleteVacationRequest extends StringRequest {

    protected static final String URL = "https://app.worklog.example/Ferien/Loeschen";
    protected Map<String, String> params = new HashMap<String, String>();

    protected DeleteVacationRequest(String hash,
                                Response.Listener<String> responseListener,
                                Response.ErrorListener errorListener) {
        super(Method.POST, URL, responseListener, errorListener);
        params.put("Hash", hash);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Returned to Volley as the POST form fields, so the body carries only the Hash entry put
        // there by the constructor.
        return params;
    }

    public static void execute(String hash, Response.Listener<String> responseListener,
                               Response.ErrorListener errorListener, Context ctx){
        DeleteVacationRequest request = new DeleteVacationRequest(hash, responseListener, errorListener);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
