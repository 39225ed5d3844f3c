package ch.ireport.app.activities;

import ch.ireport.app.R;
import ch.ireport.app.models.CustomerModel;
import ch.ireport.app.requests.GetCustomersRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

/**
 * Shows the user a list of customers that they can choose from
 * derives from ch.ireport.app.activities.SelectActivity
 */
public class SelectCustomerActivity extends SelectActivity<CustomerModel> {

    /**
     * Fetches a list of customers from the server
     *
     * @param disableCache Whether we should suppress loading data from cache or not
     */
    @Override
    protected void getData(boolean disableCache) {
        GetCustomersRequest.execute(new Response.Listener<Map<Integer, CustomerModel>>() {
            @Override
            public void onResponse(Map<Integer, CustomerModel> customers) {
                // An empty result ends the activity through reject, since there is nothing to
                // choose.
                if (customers.size() < 1) {
                    reject(getString(R.string.errorNoCustomers));
                } else {
                    data = customers;
                    adapter.addAll(data);
                    // Only the success path stops the refresh spinner; the failure paths finish
                    // the activity instead.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
                public void onErrorResponse(VolleyError error) {
                reject(getString(R.string.errorLoadCustomers));
            }
        }, this, disableCache);
    }
}
