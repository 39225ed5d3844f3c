package ch.ireport.app.activities;

import ch.ireport.app.R;
import ch.ireport.app.models.ProjectModel;
import ch.ireport.app.requests.GetProjectsRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

/**
 * Shows the user a list of projects that they can choose from
 * derives from ch.ireport.app.activities.SelectActivity
 */
public class SelectProjectActivity extends SelectActivity<ProjectModel> {

    /**
     * Starting activity must use this key when putting extras in the startActivity intent
     */
    public static final String EXTRA_CUSTOMER_ID = "projectId";


    /**
     * Fetches a list of projects from the server
     *
     * @param disableCache Whether we should suppress loading data from cache or not
     */
    @Override
    protected void getData(boolean disableCache) {
        // Defaults to 0 when the starting intent has no int under this key. The id is read again
        // on every load, including pull-to-refresh reloads.
        int customerId = getIntent().getIntExtra(EXTRA_CUSTOMER_ID, 0);
        GetProjectsRequest.execute(customerId, new Response.Listener<Map<Integer, ProjectModel>>() {
            @Override
            public void onResponse(Map<Integer, ProjectModel> projects) {
                // An empty result ends the activity through reject, since there is nothing to
                // choose.
                if (projects.size() < 1) {
                    reject(getString(R.string.errorNoProjects));
                } else {
                    data = projects;
                    adapter.addAll(data);
                    // Only the success path stops the refresh spinner; the failure paths finish
                    // the activity instead.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                reject(getString(R.string.errorLoadProjects));
            }
        }, this, disableCache);
    }
}
