package ch.ireport.app.activities;

import ch.ireport.app.R;
import ch.ireport.app.models.WorkTypeModel;
import ch.ireport.app.requests.GetWorkTypesRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

/**
 * Shows the user a list of work types that they can choose from
 * derives from ch.ireport.app.activities.SelectActivity
 */
public class SelectWorkTypeActivity extends SelectActivity<WorkTypeModel> {

    /**
     * Starting activity must use this key when putting extras in the startActivity intent
     */
    public static final String EXTRA_PROJECT_ID = "projectId";


    /**
     * Fetches a list of work types from the server
     *
     * @param disableCache Whether we should suppress loading data from cache or not
     */
    @Override
    protected void getData(boolean disableCache) {
        // Defaults to 0 when the starting intent has no int under this key. The id is read again
        // on every load, including pull-to-refresh reloads.
        int projectId = getIntent().getIntExtra(EXTRA_PROJECT_ID, 0);
        GetWorkTypesRequest.execute(projectId, new Response.Listener<Map<Integer, WorkTypeModel>>() {
            @Override
            public void onResponse(Map<Integer, WorkTypeModel> workTypes) {
                // An empty result ends the activity through reject, since there is nothing to
                // choose.
                if (workTypes.size() < 1) {
                    reject(getString(R.string.errorNoWorkTypes));
                } else {
                    data = workTypes;
                    adapter.addAll(data);
                    // Only the success path stops the refresh spinner; the failure paths finish
                    // the activity instead.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                reject(getString(R.string.errorLoadWorkTypes));
            }
        }, this, disableCache);
    }
}
