/*
 * execute first answers non-positive customer ids with an empty map. It then looks for the
 * customer's group in the stored map of all customers, and it queues a GET for that customer only
 * if the group is absent or empty. The parse step regroups the returned projects by their own
 * customerId, replaces the stored map with the result and returns the requested customer's group,
 * which deliverResponse passes to the listener.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.models.ProjectModel;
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
 * Loads the projects of one customer. The response is grouped by each project's customerId and
 * cached as a whole under PROJECTS_KEY, and only the requested customer's map is delivered.
 */
public class GetProjectsRequest  extends Request<Map<Integer, ProjectModel>> {

    protected static final String URL = "https://app.worklog.example/Projekt/MeineProjekte?kundeId=";
    protected Response.Listener<Map<Integer, ProjectModel>> responseListener;
    protected Context ctx;
    protected int customerId;

    protected GetProjectsRequest(int customerId,
                                 Response.Listener<Map<Integer, ProjectModel>> responseListener,
                                 Response.ErrorListener errorListener, Context ctx) {
        // The id goes into the query string as plain decimal text, so 12 gives kundeId=12.
        super(Method.GET, URL + customerId, errorListener);
        this.responseListener = responseListener;
        this.ctx = ctx.getApplicationContext();
        this.customerId = customerId;
    }

    @Override
    protected Response<Map<Integer, ProjectModel>> parseNetworkResponse(NetworkResponse response) {
        Response<Map<Integer, ProjectModel>> responseObj;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONArray jsonObj = new JSONArray(jsonString);

            // The outer key is customerId and the inner key is the project id. The outer map is
            // built from what the response says, not from the requested id.
            Map<Integer, Map<Integer, ProjectModel>> projects = new HashMap<Integer, Map<Integer, ProjectModel>>();

            for (int i = 0; i < jsonObj.length(); i++) {
                ProjectModel project = (new ProjectModel()).fromJson(jsonObj.getJSONObject(i));
                // Creates the inner map the first time a customer appears. For example, projects
                // 10 and 11 of customer 3 and project 12 of customer 5 give {3: {10, 11}, 5:
                // {12}}.
                if (!projects.containsKey(project.customerId)) {
                    projects.put(project.customerId, new HashMap<Integer, ProjectModel>());
                }
                Map<Integer, ProjectModel> customerProjects = projects.get(project.customerId);
                customerProjects.put(project.id, project);
            }

            // The whole stored map is replaced by this response's grouping, so groups for
            // customers missing from the response are no longer stored.
            InternalStorageUtility.set(projects, InternalStorageUtility.PROJECTS_KEY, ctx);

            // Delivers the requested customer's group, or a new empty map if the response held
            // none for it. With the example above, customer 3 gets {10, 11} and customer 7 gets an
            // empty map.
            responseObj = Response.success((projects.containsKey(customerId) ? projects.get(customerId) : new HashMap<Integer, ProjectModel>()),
                    HttpHeaderParser.parseCacheHeaders(response));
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
    protected void deliverResponse(Map<Integer, ProjectModel> response) {
        responseListener.onResponse(response);
    }

    public static void execute(int customerId, Response.Listener<Map<Integer, ProjectModel>> responseListener,
                               Response.ErrorListener errorListener, Context ctx){
        execute(customerId, responseListener, errorListener, ctx, false);
    }

    public static void execute(int customerId, Response.Listener<Map<Integer, ProjectModel>> responseListener,
                               Response.ErrorListener errorListener, Context ctx, boolean forceReload){
        // Ids of zero or below are answered at once with an empty map, touching neither storage
        // nor the network.
        if(customerId <= 0){
            responseListener.onResponse(new HashMap<Integer, ProjectModel>());
            return;
        }
        //try to get from storage
        if(!forceReload && InternalStorageUtility.has(ctx, InternalStorageUtility.PROJECTS_KEY)){
            try {
                String projectString = InternalStorageUtility.get(ctx, InternalStorageUtility.PROJECTS_KEY);
                // The nested TypeToken lets Gson rebuild both levels of the map with their generic
                // types.
                Type type = new TypeToken<HashMap<Integer, HashMap<Integer,ProjectModel>>>(){}.getType();

                Map<Integer, Map<Integer,ProjectModel>> projects = (new Gson()).fromJson(projectString, type);
                if(projects != null && projects.containsKey(customerId)){
                    Map<Integer, ProjectModel> customerProjects = projects.get(customerId);
                    // A missing, null or empty group is a miss and leads to a network fetch for
                    // this customer.
                    if(customerProjects != null && customerProjects.size() > 0){
                        responseListener.onResponse(customerProjects);
                        return;
                    }
                }
            }
            catch (IOException e){
                // A read failure is reported, and the network request below is still queued
                // afterwards.
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }

        GetProjectsRequest request = new GetProjectsRequest(customerId, responseListener, errorListener, ctx);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
