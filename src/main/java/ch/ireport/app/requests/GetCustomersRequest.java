/*
 * execute chooses between two sources. If the caller does not force a reload and a non-empty map
 * is stored, it answers at once on the calling thread; otherwise it queues a GET. The queued
 * request parses the JSON array into models on Volley's worker thread and saves the map, and
 * deliverResponse then passes the same map to the listener on the main thread.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.models.CustomerModel;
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
 * Loads the user's customers keyed by id. They are served from internal storage under CUSTOMERS_KEY unless
 * a reload is forced, and each successful network load overwrites that stored copy.
 */
public class GetCustomersRequest extends Request<Map<Integer, CustomerModel>> {

    private static final String URL = "https://app.worklog.example/Kunde/MeineKunden/";
    protected Response.Listener<Map<Integer, CustomerModel>> responseListener;
    protected Context ctx;

    /**
     * Private, so instances come only from execute, which applies the storage check first.
     */
    private GetCustomersRequest(Response.Listener<Map<Integer, CustomerModel>> responseListener,
                               Response.ErrorListener errorListener, Context ctx) {
        super(Method.GET, URL, errorListener);
        this.responseListener = responseListener;
        // Stores the application context, which outlives any activity that started the request and
        // is what the storage write needs.
        this.ctx = ctx.getApplicationContext();
    }

    @Override
    protected Response<Map<Integer, CustomerModel>> parseNetworkResponse(NetworkResponse response) {
        Response<Map<Integer, CustomerModel>> responseObj;
        try {
            // Decoding uses the response's declared charset, with Volley's ISO-8859-1 default when
            // the header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONArray jsonObj = new JSONArray(jsonString);

            Map<Integer, CustomerModel> customers = new HashMap<Integer, CustomerModel>(jsonObj.length());

            for(int i = 0; i < jsonObj.length(); i++){
                CustomerModel customer = (new CustomerModel()).fromJson(jsonObj.getJSONObject(i));
                // A repeated id overwrites the earlier customer, so the map can hold fewer entries
                // than the array.
                customers.put(customer.id, customer);
            }

            // Written before the success response is built, so an IOException from this write
            // fails the load.
            InternalStorageUtility.set(customers, InternalStorageUtility.CUSTOMERS_KEY, ctx);

            responseObj = Response.success(customers, HttpHeaderParser.parseCacheHeaders(response));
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
    protected void deliverResponse(Map<Integer, CustomerModel> response) {
        responseListener.onResponse(response);
    }

    public static void execute(Response.Listener<Map<Integer, CustomerModel>> responseListener,
                               Response.ErrorListener errorListener, Context ctx){
        execute(responseListener, errorListener, ctx, false);
    }

    public static void execute(Response.Listener<Map<Integer, CustomerModel>> responseListener,
                               Response.ErrorListener errorListener, Context ctx, boolean forceReload){
        //try to get from storage
        if(!forceReload && InternalStorageUtility.has(ctx, InternalStorageUtility.CUSTOMERS_KEY)){
            try {
                String customersString = InternalStorageUtility.get(ctx, InternalStorageUtility.CUSTOMERS_KEY);

                // The TypeToken carries the generic HashMap<Integer, CustomerModel> type that Gson
                // needs to rebuild keys and values.
                Type type = new TypeToken<HashMap<Integer, CustomerModel>>(){}.getType();
                Map<Integer, CustomerModel> customers = (new Gson()).fromJson(customersString, type);

                // A null or empty stored map is not returned; the method goes on to fetch from the
                // network.
                if(customers != null && customers.size() > 0){
                    responseListener.onResponse(customers);
                    return;
                }
            }
            catch (IOException e){
                // After a failed read the error is reported, and the network request below is
                // still queued.
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }

        GetCustomersRequest request = new GetCustomersRequest(responseListener, errorListener, ctx);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
