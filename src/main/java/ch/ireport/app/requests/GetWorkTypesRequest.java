/*
 * Loads the work types of one project, answering from a stored copy when it can and from the
 * server otherwise. execute makes the choice: a non-positive project id gets an empty map at once,
 * a usable stored entry is delivered directly, and anything else queues a request. When the server
 * replies, parseNetworkResponse groups every returned work type by its project, stores that whole
 * grouping under WORK_TYPES_KEY, and passes on only the requested project's entries, so the stored
 * copy covers every project in the reply.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.models.WorkTypeModel;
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

public class GetWorkTypesRequest extends Request<Map<Integer, WorkTypeModel>> {

    protected static final String URL = "https://app.timetracker.example/Leistungsart/MeineLeistungsarten?projektId=";

    protected Response.Listener<Map<Integer, WorkTypeModel>> responseListener;

    /**
     * Kept so parseNetworkResponse can pick this project's entries out of the grouped reply.
     */
    protected int projectId;

    /**
     * The application context is stored rather than the caller's, so a request waiting on the
     * queue does not hold on to a shorter-lived context.
     */
    protected Context ctx;

    protected GetWorkTypesRequest(int projectId, Response.Listener<Map<Integer, WorkTypeModel>> responseListener, Response.ErrorListener errorListener, Context ctx) {
        // The id is appended to the query string, e.g. projectId 12 gives a URL ending in
        // "?projektId=12".
        super(Method.GET, URL + projectId, errorListener);
        this.responseListener = responseListener;
        this.ctx = ctx.getApplicationContext();
        this.projectId = projectId;
    }

    @Override
    protected Response<Map<Integer, WorkTypeModel>> parseNetworkResponse(NetworkResponse response) {
        Response<Map<Integer, WorkTypeModel>> result;
        try {
            // Decodes the body with the charset named in the response headers.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONArray jsonArray = new JSONArray(jsonString);
            // Outer key is the project id, inner key the work type id; if one project lists the
            // same work type id twice, the later entry replaces the earlier one.
            Map<Integer, Map<Integer, WorkTypeModel>> workTypes = new HashMap<>();
            for(int idx = 0; idx < jsonArray.length(); idx++) {
                WorkTypeModel workType = new WorkTypeModel().fromJson(jsonArray.getJSONObject(idx));
                if(!workTypes.containsKey(workType.projectId)) {
                    workTypes.put(workType.projectId, new HashMap<Integer, WorkTypeModel>());
                }
                Map<Integer, WorkTypeModel> projectWorkTypes = workTypes.get(workType.projectId);
                projectWorkTypes.put(workType.id, workType);
            }
            // The full grouping is written, not just this project's part, before the result is
            // built.
            InternalStorageUtility.set(workTypes, InternalStorageUtility.WORK_TYPES_KEY, ctx);
            // Example: a reply with work types for projects 3 and 5, asked for project 5, delivers
            // 5's map; asked for project 7 it still succeeds, with an empty map.
            result = Response.success(workTypes.containsKey(projectId) ? workTypes.get(projectId) : new HashMap<Integer, WorkTypeModel>(), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException e) {
            result = Response.error(new ParseError(e));
        } catch (IOException e) {
            result = Response.error(new VolleyError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(Map<Integer, WorkTypeModel> response) {
        responseListener.onResponse(response);
    }

    public static void execute(int projectId, Response.Listener<Map<Integer, WorkTypeModel>> responseListener, Response.ErrorListener errorListener, Context ctx) {
        // Without forceReload, a stored copy is used when it holds this project.
        execute(projectId, responseListener, errorListener, ctx, false);
    }

    public static void execute(int projectId, Response.Listener<Map<Integer, WorkTypeModel>> responseListener, Response.ErrorListener errorListener, Context ctx, boolean forceReload) {
        // Ids of zero or below never reach the server; the listener gets an empty map before
        // execute returns.
        if (projectId <= 0) {
            responseListener.onResponse(new HashMap<Integer, WorkTypeModel>());
        } else {
            // forceReload skips the stored copy and always queues a network request.
            if (!forceReload && InternalStorageUtility.has(ctx, InternalStorageUtility.WORK_TYPES_KEY)) {
                try {
                    String workTypesString = InternalStorageUtility.get(ctx, InternalStorageUtility.WORK_TYPES_KEY);
                    // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
                    // Integer keys and WorkTypeModel values instead of plain maps.
                    Type type = new TypeToken<HashMap<Integer, HashMap<Integer, WorkTypeModel>>>() {
                    }.getType();
                    Map<Integer, Map<Integer, WorkTypeModel>> workTypes = new Gson().fromJson(workTypesString, type);
                    if (workTypes != null && workTypes.containsKey(projectId)) {
                        Map<Integer, WorkTypeModel> projectWorkTypes = workTypes.get(projectId);
                        // A missing or empty entry for the project falls through to a network
                        // fetch.
                        if (projectWorkTypes != null && projectWorkTypes.size() > 0) {
                            responseListener.onResponse(projectWorkTypes);
                            return;
                        }
                    }
                } catch (IOException e) {
                    // After the error is reported, execution still continues to the network
                    // request below, so the caller may also get a response later.
                    errorListener.onErrorResponse(new VolleyError(e));
                }
            }

            GetWorkTypesRequest request = new GetWorkTypesRequest(projectId, responseListener, errorListener, ctx);
            HttpsUtility.getInstance(ctx).addToRequestQueue(request);
        }
    }
}
