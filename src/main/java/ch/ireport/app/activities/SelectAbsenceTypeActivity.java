/*
 * Fills the selection list with absence types loaded from the server, passing forceReload through
 * to the request. An empty result or a failed load closes the screen as cancelled, with a matching
 * message. Otherwise the loaded map becomes the data, is added to the adapter, and the refresh
 * indicator stops.
 */
package ch.ireport.app.activities;

import ch.ireport.app.R;
import ch.ireport.app.models.AbsenceTypeModel;
import ch.ireport.app.requests.GetAbsenceTypesRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

/**
 * activity to select absence type
 */
public class SelectAbsenceTypeActivity extends SelectActivity<AbsenceTypeModel> {
  @Override
  protected void getData(boolean forceReload) {
    GetAbsenceTypesRequest.execute(
            new Response.Listener<Map<Integer, AbsenceTypeModel>>() {
              @Override
              public void onResponse(Map<Integer, AbsenceTypeModel> absenceTypes) {
                // An empty map leaves nothing to choose, so the screen closes instead of showing
                // an empty list.
                if (absenceTypes.size() < 1) {
                  reject(getString(R.string.errorNoAbsenceTypes));
                } else {
                  data = absenceTypes;
                  adapter.addAll(data);
                  swipeRefreshLayout.setRefreshing(false);
                }
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                reject(getString(R.string.errorLoadAbsenceTypes));
              }
            },
            this,
            forceReload
    );
  }
}
