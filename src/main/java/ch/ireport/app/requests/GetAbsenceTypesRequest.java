/*
 * execute tries the stored map first and, if it finds a non-empty one, answers on the calling
 * thread without any network call; otherwise it queues a GET. On Volley's worker thread
 * parseNetworkResponse turns the JSON array into models, saves the map and returns it, and
 * deliverResponse then hands it to the listener on the main thread.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.models.AbsenceTypeModel;
import ch.ireport.app.utility.HttpsUtility;
import ch.ireport.app.utility.InternalStorageUtility;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads the user's absence types keyed by id. They are served from internal storage under ABSENCE_TYPES_KEY
 * unless a reload is forced, and each successful network load overwrites that stored copy.
 */
public class GetAbsenceTypesRequest  extends Request<Map<Integer, AbsenceTypeModel>> {

    protected static final String URL = "https://app.worklog.example/Abwesenheit/MeineAbwesenheitsarten/";
    protected Response.Listener<Map<Integer, AbsenceTypeModel>> responseListener;
    protected Context ctx;

    protected GetAbsenceTypesRequest(Response.Listener<Map<Integer, AbsenceTypeModel>> responseListener,
                                     Response.ErrorListener errorListener, Context ctx) {
        super(Method.GET, URL, errorListener);
        this.responseListener = responseListener;
        // The application context is kept because the request outlives its caller in the queue and
        // the storage write needs a context.
        this.ctx = ctx.getApplicationContext();
    }

    @Override
    protected Response<Map<Integer, AbsenceTypeModel>> parseNetworkResponse(NetworkResponse response) {
        Response<Map<Integer, AbsenceTypeModel>> responseObj;
        try {
            // Decoded with the charset named in the response headers, which Volley's parser
            // defaults to ISO-8859-1 when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONArray jsonObj = new JSONArray(jsonString);

            Map<Integer, AbsenceTypeModel> absenceTypes = new HashMap<Integer, AbsenceTypeModel>(jsonObj.length());

            for(int i = 0; i < jsonObj.length(); i++){
                AbsenceTypeModel absenceType = (new AbsenceTypeModel()).fromJson(jsonObj.getJSONObject(i));
                // Keyed by id, so when two entries share an id the later one in the array wins.
                absenceTypes.put(absenceType.id, absenceType);
            }

            // Saving happens before the success response is built; if it throws IOException, the
            // catch below turns the load into an error even though parsing worked.
            InternalStorageUtility.set(absenceTypes, InternalStorageUtility.ABSENCE_TYPES_KEY, ctx);

            responseObj = Response.success(absenceTypes, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            responseObj = Response.error(new ParseError(e));
        } catch (JSONException e) {
            responseObj = Response.error(new ParseError(e));
        } catch (IOException e){
            responseObj = Response.error(new VolleyError(e));
        }
        return responseObj;
    }

    @Override
    protected void deliverResponse(Map<Integer, AbsenceTypeModel> response) {
        responseListener.onResponse(response);
    }

    public static void execute(Response.Listener<Map<Integer, AbsenceTypeModel>> responseListener,
                               Response.ErrorListener errorListener, Context ctx){
        execute(responseListener, errorListener, ctx, false);
    }

    public static void execute(Response.Listener<Map<Integer, AbsenceTypeModel>> responseListener,
                               Response.ErrorListener errorListener, Context ctx, boolean forceReload){
        //try to get from storage
        if(!forceReload && InternalStorageUtility.has(ctx, InternalStorageUtility.ABSENCE_TYPES_KEY)){
            try {
                String absenceTypesString = InternalStorageUtility.get(ctx, InternalStorageUtility.ABSENCE_TYPES_KEY);

                // Gson needs the TypeToken to rebuild the map with its generic key and value
                // types.
                Type type = new TypeToken<HashMap<Integer, AbsenceTypeModel>>(){}.getType();
                Map<Integer, AbsenceTypeModel> absenceTypes = (new Gson()).fromJson(absenceTypesString, type);

                // A null or empty stored map counts as a miss, so the code falls through to the
                // network rather than answer with nothing.
                if(absenceTypes != null && absenceTypes.size() > 0){
                    responseListener.onResponse(absenceTypes);
                    return;
                }
            }
            catch (IOException e){
                // The failed read is reported, but execution still reaches the network request
                // below, so a result may follow the error.
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }

        // Reached on forceReload, on a miss, or after a failed read.
        GetAbsenceTypesRequest request = new GetAbsenceTypesRequest(responseListener, errorListener, ctx);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
