package ch.ireport.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import ch.ireport.app.R;
import ch.ireport.app.adapters.MapRecyclerViewAdapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This activity shows a list of options that the user can choose from.
 *
 * The list is populated with a generic MapRecyclerViewAdapter which is
 * initialized in the initRecyclerView method.
 *
 * The adapter is passed a listener which passes the selected item to
 * the resolve method.  If the data can't be loaded, the activity calls
 * the reject method.  Pressing back cancels without a selected item.
 *
 * @param <T> Type of the items which the list contains.  Must be serializable.
 */
public abstract class SelectActivity<T extends Serializable> extends BaseAppCompatActivity {

    /**
     * Called activity will put the error message under this key in the result intent
     */
    public static final String EXTRA_ERROR = "error";

    /**
     * Called activity will put the item which was selected under this key in the result intent
     */
    public static final String EXTRA_SELECTED_ITEM = "selectedItem";

    /**
     * The map of items in the list
     */
    protected Map<Integer, T> data;

    /**
     * The adapter which populates the list
     */
    protected MapRecyclerViewAdapter<T> adapter;

    /**
     * Listens to the user dragging down the swipeRefreshLayout
     */
    protected SwipeRefreshLayout swipeRefreshLayout;


    /**
     * The child activities can choose whether to load data from cache or not
     *
     * @param forceReload Whether we should suppress loading data from cache or not
     */
    protected abstract void getData(boolean forceReload);


    /**
     * Order matters: the layout must be set before views are looked up, and the adapter and
     * refresh layout must exist before getData, because its responses write into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        initRecyclerView();
        initSwipeRefresh();
        // The first load passes false so cached data may be used; only a pull to refresh forces a
        // reload.
        getData(false);
    }


    @Override
    public void onBackPressed() {
        // Returns the starting intent without EXTRA_ERROR. Callers can tell this apart from
        // reject, which uses the same result code.
        setResult(Activity.RESULT_CANCELED, getIntent());
        finish();
    }


    /**
     * Returns the selected item to the calling activity
     * @param selectedItem The selected item
     */
    protected void resolve(T selectedItem) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_SELECTED_ITEM, selectedItem);
        // The result reuses the intent that started this activity, so the caller gets back its own
        // extras together with the selected item.
        Intent mIntent = getIntent();
        mIntent.putExtras(bundle);
        setResult(Activity.RESULT_OK, mIntent);
        finish();
    }


    /**
     * Notifies the calling activity that no option was selected
     * @param error An explanation of what went wrong
     */
    protected void reject(String error) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_ERROR, error);
        Intent mIntent = getIntent();
        mIntent.putExtras(bundle);
        // Same result code as pressing back; only the presence of EXTRA_ERROR marks a load
        // failure.
        setResult(Activity.RESULT_CANCELED, mIntent);
        finish();
    }


    /**
     * Initializes the map and sets the RecyclerView's adapter.
     * Called in onCreate after setContentView.
     */
    protected void initRecyclerView() {
        // The map starts empty and is handed to the adapter below.
        data = new HashMap<>();
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        if (recyclerView == null) {
            // Without the list view no adapter is created; the activity shows an error instead of
            // finishing.
            showError(getString(R.string.errorLayout));
        } else {
            adapter = new MapRecyclerViewAdapter<>(data);
            adapter.setOnItemClickListener(new MapRecyclerViewAdapter.OnItemClickListener<T>() {
                @Override
                public void onItemClick(T item) {
                    resolve(item);
                }
            });
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        }
    }


    /**
     * Initializes the swipe refresh layout which can be pulled to force a refresh from the server.
     * Called in onCreate after setContentView.
     */
    protected void initSwipeRefresh() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the list before the forced reload, so the new response is not appended to
                // the old items.
                adapter.clear();
                getData(true);
            }
        });
    }
}
