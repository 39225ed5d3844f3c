/*
 * Posts the email and password as a form to the sign-in endpoint and passes the server's reply to
 * the listener as a string. The form always carries two more fixed fields beside the credentials.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.utility.HttpsUtility;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends StringRequest {

    protected static final String URL = "https://app.timetracker.example/Benutzer/Anmelden";

    protected Map<String, String> params;

    protected LoginRequest(String email, String password, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, URL, listener, errorListener);
        // Four fields are stored, so the map is sized for four.
        params = new HashMap<>(4);
        params.put("Email", email);
        params.put("Passwort", password);
        // This value is fixed to "true" and is not a parameter of execute.
        params.put("AngemeldetBleiben", "true");
        params.put("ReturnUrl", "");
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    public static void execute(String email, String password, Response.Listener<String> listener, Response.ErrorListener errorListener, Context ctx) {
        LoginRequest request = new LoginRequest(email, password, listener, errorListener);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
