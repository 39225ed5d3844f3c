/*
 * Collects the customer, project, work type and location for a new timer and starts it on the
 * server. onCreateView restores the TimerModel from the arguments, or uses a new one, adds the
 * LocationInput child fragment and fires the three list requests. Each response may auto-select a
 * sole active option, lock its input and load the level below, and a changed selection clears and
 * reloads the levels beneath it. The host hears of readiness, errors and success only through
 * OnStartTimerListener. start validates all inputs, disables them, stamps the current date and
 * time on the entry and sends StartTimerRequest, whose numeric reply decides the outcome.
 */
package ch.ireport.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.ireport.app.R;
import ch.ireport.app.enums.RecordType;
import ch.ireport.app.enums.TimerState;
import ch.ireport.app.inputs.BaseInput;
import ch.ireport.app.inputs.LocationInput;
import ch.ireport.app.models.CustomerModel;
import ch.ireport.app.models.ProjectModel;
import ch.ireport.app.models.TimerModel;
import ch.ireport.app.models.WorkTypeModel;
import ch.ireport.app.requests.GetCustomersRequest;
import ch.ireport.app.requests.GetProjectsRequest;
import ch.ireport.app.requests.GetWorkTypesRequest;
import ch.ireport.app.requests.StartTimerRequest;
import ch.ireport.app.utility.DateUtility;
import ch.ireport.app.utility.SharedPreferencesUtility;
import ch.ireport.app.utility.TimeUtility;
import ch.ireport.app.views.CustomerInput;
import ch.ireport.app.views.ProjectInput;
import ch.ireport.app.views.WorkTypeInput;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

public class StartTimerFragment extends Fragment implements
        BaseInput.OnInputCreatedListener, LocationInput.OnLocationChangedListener {

    /**
     * Arguments key for the serialized TimerModel; when it is absent onCreateView starts from an
     * empty TimerModel.
     */
    protected static final String EXTRA_ENTRY = "entry";

    protected View layout;
    /**
     * Read from shared preferences in onCreateView; onInputCreated uses it to decide whether
     * location tracking is started.
     */
    protected boolean isLocationEnabled;
    protected boolean isOvertimeAllowed;

    /**
     * The timer being built: every listener writes its selection here, and start sends it as it
     * stands.
     */
    protected TimerModel entry;
    protected CustomerInput customerInput;
    protected ProjectInput projectInput;
    protected WorkTypeInput workTypeInput;
    protected LocationInput locationInput;
    protected OnStartTimerListener listener;

    /**
     * Sizes of the last loaded lists, reset to 0 before each request; setEnabled uses them so an
     * input with one option or none stays locked.
     */
    protected int customerCount;
    protected int projectCount;
    protected int workTypeCount;
    /**
     * Taken from the chosen project; initProjects resets it and isOvertimeAllowed to their
     * defaults until the matching project is found in the response.
     */
    protected RecordType recordType;

    public interface OnStartTimerListener {
        void onStartTimerError(String error);
        void onStartTimerCreated();
        void onStartTimerSuccess(TimerModel entry);
    }

    /**
     * The listener is set on the instance and not stored in the bundle, so only this instance
     * carries it.
     */
    public static StartTimerFragment newInstance(TimerModel entry, OnStartTimerListener listener) {
        StartTimerFragment fragment = new StartTimerFragment();

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_ENTRY, entry);
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_start_timer, container, false);

        Bundle args = getArguments();
        entry = (args != null && args.containsKey(EXTRA_ENTRY))
                ? (TimerModel)args.getSerializable(EXTRA_ENTRY)
                : new TimerModel();

        // Order matters: the preference must be read before the location input reports creation,
        // and initInputs must bind the views before any request response calls into them.
        initSharedPreferences();
        initInputs();
        initCustomers();
        // The loads use the ids already in the entry, so a passed-in entry gets the project and
        // work type lists for its saved customer and project.
        initProjects(entry.customerId);
        initWorkTypes(entry.projectId);

        return layout;
    }

    // OnInputCreatedListener implementation
    @Override
    public void onInputCreated(String id) {
        // "Latitude" is both the id given to LocationInput.newInstance and the fragment tag used
        // in initInputs, so the lookup below finds the child added there.
        if(id.equals("Latitude")) {
            locationInput = (LocationInput)getActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag("Latitude");

            // Called before the value is set; onCreated notifies the host only when all four
            // inputs and the listener exist.
            onCreated();

            // A Location needs a provider string; only the coordinates copied from the entry
            // matter here.
            Location value = new Location("PROVIDER");
            value.setLatitude(entry.latitude);
            value.setLongitude(entry.longitude);
            locationInput.setValue(value);

            // Tracking starts only when the preference allows it; otherwise the input keeps the
            // coordinates stored in the entry.
            if(isLocationEnabled) {
                locationInput.start();
            }
        }
    }

    @Override
    public void onInputError(String id, String error) {
        onError(error);
    }

    // OnLocationChangedListener implementation
    @Override
    public void onLocationChanged(String id, Location location) {
        // New coordinates go straight into the entry, so start sends the latest fix.
        entry.latitude = location.getLatitude();
        entry.longitude = location.getLongitude();
    }

    protected void setListener(OnStartTimerListener listener) {
        this.listener = listener;
    }

    protected void initSharedPreferences() {
        SharedPreferences sharedPref = this.getActivity().getSharedPreferences(SharedPreferencesUtility.KEY, Context.MODE_PRIVATE);

        // A missing preference counts as disabled.
        isLocationEnabled = sharedPref != null && sharedPref.getBoolean(SharedPreferencesUtility.IS_LOCATION_ENABLED, false);
    }

    protected boolean isValid() {
        // Each input's check runs even after an earlier one fails, so every input gets its isValid
        // call.
        boolean result = true;

        // Every input is marked submitted before any check runs.
        setSubmitted(true);

        if(!customerInput.isValid()) {
            result = false;
        }

        if(!projectInput.isValid()) {
            result = false;
        }

        if(!workTypeInput.isValid()) {
            result = false;
        }

        if(!locationInput.isValid()) {
            result = false;
        }

        return result;
    }

    protected void initCustomers() {

        customerCount = 0;
        GetCustomersRequest.execute(new Response.Listener<Map<Integer, CustomerModel>>() {
                    @Override
                    public void onResponse(Map<Integer, CustomerModel> customers) {
                        // Auto-selection happens only when the list holds exactly one customer and
                        // that customer is active; the loop then returns after its single entry.
                        customerCount = customers.size();

                        if(customerCount == 1) {
                            for (Map.Entry<Integer, CustomerModel> entry : customers.entrySet())
                            {
                                CustomerModel customer = entry.getValue();

                                if(customer.isActive) {
                                    // The outer field is reached through StartTimerFragment.this
                                    // because the loop variable entry hides it.
                                    StartTimerFragment.this.entry.customerId = customer.id;
                                    StartTimerFragment.this.entry.customer = customer.getName();
                                    customerInput.setValue(customer);
                                    customerInput.setEnabled(false);

                                    // Clearing before the reload drops any project and work type
                                    // that belonged to another customer.
                                    clearProject();
                                    initProjects(StartTimerFragment.this.entry.customerId);
                                    return;
                                }
                            }
                        }

                        // Reached with zero customers, several, or one inactive one; the input
                        // stays open for a manual choice.
                        customerInput.setEnabled(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(getString(R.string.errorLoadCustomers));
                    }
                },
                getActivity());
    }

    protected void initProjects(int customerId) {

        projectCount = 0;
        // Reset before the request so a record type or overtime flag from the previous customer
        // does not outlive the reload.
        recordType = null;
        isOvertimeAllowed = false;

        GetProjectsRequest.execute(customerId,
                new Response.Listener<Map<Integer, ProjectModel>>() {
                    @Override
                    public void onResponse(Map<Integer, ProjectModel> projects) {
                        projectCount = projects.size();

                        // Restores the record type and overtime flag for a project already in the
                        // entry, such as one passed in through the arguments, without changing the
                        // selection.
                        if(StartTimerFragment.this.entry.projectId > 0) {
                            for (Map.Entry<Integer, ProjectModel> projectEntry : projects.entrySet()) {
                                ProjectModel project = projectEntry.getValue();

                                if (StartTimerFragment.this.entry.projectId == project.id) {
                                    recordType = project.recordType;
                                    isOvertimeAllowed = project.isOvertimeAllowed;
                                    break;
                                }
                            }
                        }

                        // As for customers, a sole active project is picked, locked and has its
                        // work types loaded; its values override any found above.
                        if(projectCount == 1) {
                            for (Map.Entry<Integer, ProjectModel> projectEntry : projects.entrySet())
                            {
                                ProjectModel project = projectEntry.getValue();

                                if(project.isActive) {
                                    StartTimerFragment.this.entry.projectId = project.id;
                                    StartTimerFragment.this.entry.project = project.name;
                                    projectInput.setValue(project);
                                    projectInput.setEnabled(false);
                                    recordType = project.recordType;
                                    isOvertimeAllowed = project.isOvertimeAllowed;

                                    clearWorkType();
                                    initWorkTypes(StartTimerFragment.this.entry.projectId);
                                    return;
                                }
                            }
                        }

                        // The project input opens only once a customer is chosen; with customer id
                        // 0 it stays disabled.
                        projectInput.setEnabled(StartTimerFragment.this.entry.customerId > 0);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(getString(R.string.errorLoadProjects));
                    }
                },
                getActivity());
    }

    protected void initWorkTypes(int projectId) {

        workTypeCount = 0;
        GetWorkTypesRequest.execute(projectId,
                new Response.Listener<Map<Integer, WorkTypeModel>>() {
                    @Override
                    public void onResponse(Map<Integer, WorkTypeModel> workTypes) {
                        workTypeCount = workTypes.size();

                        if(workTypeCount == 1) {
                            for (Map.Entry<Integer, WorkTypeModel> entry : workTypes.entrySet())
                            {
                                WorkTypeModel workType = entry.getValue();

                                if(workType.isActive) {
                                    StartTimerFragment.this.entry.workTypeId = workType.id;
                                    StartTimerFragment.this.entry.workType = workType.name;
                                    workTypeInput.setValue(workType);
                                    workTypeInput.setEnabled(false);
                                    return;
                                }
                            }
                        }
                        
                        // Work type stays locked until both a customer and a project are chosen.
                        workTypeInput.setEnabled(StartTimerFragment.this.entry.customerId > 0 && StartTimerFragment.this.entry.projectId > 0);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(getString(R.string.errorLoadWorkTypes));
                    }
                },
                getActivity());
    }

    protected void initInputs() {
        initCustomerInput();
        initProjectInput();
        initWorkTypeInput();

        // Added as a child through the activity's fragment manager under the tag "Latitude"; the
        // commit is asynchronous, so locationInput stays null until onInputCreated runs.
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.location_layout,
                        LocationInput.newInstance("Latitude", getString(R.string.location), this, this), "Latitude")
                .commit();
    }

    protected void initCustomerInput() {
        customerInput = layout.findViewById(R.id.customer_input);

        // A missing view is reported to the host and leaves the field null, which also keeps
        // onCreated from notifying the host.
        if(customerInput == null) {
            onError(getString(R.string.errorLayout));
        }
        else {
            customerInput.setOnCustomerChangedListener(new CustomerInput.OnCustomerChangedListener() {
                @Override
                public void onCustomerChanged(CustomerModel value) {

                    // Picking the same customer again changes nothing, so its project and work
                    // type are kept.
                    if(entry.customerId != value.id) {
                        entry.customerId = value.id;
                        entry.customer = value.getName();
                        clearProject();
                        initProjects(entry.customerId);
                    }
                }
            });
        }
    }

    protected void initProjectInput() {
        projectInput = layout.findViewById(R.id.project_input);

        if(projectInput == null) {
            onError(getString(R.string.errorLayout));
        }
        else {
            projectInput.setOnProjectChangedListener(new ProjectInput.OnProjectChangedListener() {
                @Override
                public void onProjectChanged(ProjectModel value) {
                    if(entry.projectId != value.id) {
                        entry.projectId = value.id;
                        entry.project = value.name;
                        // Record type and overtime flag follow a project picked by hand just as
                        // they follow one auto-selected in initProjects.
                        recordType = value.recordType;
                        isOvertimeAllowed = value.isOvertimeAllowed;
                        clearWorkType();
                        initWorkTypes(entry.projectId);
                    }
                }
            });
        }
    }

    protected void initWorkTypeInput() {
        workTypeInput = layout.findViewById(R.id.work_type_input);

        if(workTypeInput == null) {
            onError(getString(R.string.errorLayout));
        }
        else {
            workTypeInput.setOnWorkTypeChangedListener(new WorkTypeInput.OnWorkTypeChangedListener() {
                @Override
                public void onWorkTypeChanged(WorkTypeModel value) {
                    if(entry.workTypeId != value.id) {
                        entry.workTypeId = value.id;
                        entry.workType = value.name;
                    }
                }
            });
        }
    }
    
    protected void setSubmitted(boolean isSubmitted) {
        customerInput.setSubmitted(isSubmitted);
        projectInput.setSubmitted(isSubmitted);
        workTypeInput.setSubmitted(isSubmitted);
        locationInput.setSubmitted(isSubmitted);
    }

    public void start() {
        if(!isValid()) {
            onError(getString(R.string.errorValidation));
            return;
        }

        // Inputs stay disabled while the request runs. A refusal or an error enables them again.
        setEnabled(false);

        // Date and time are taken on the device when start is called, after validation passes.
        entry.startDate = DateUtility.today();
        entry.startTime = TimeUtility.now();

        StartTimerRequest.execute(entry,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply must be a plain integer, or parseInt throws
                        // NumberFormatException. A negative id is a refusal, a positive id is the
                        // new record and is added to entry.ids, and 0 leaves the inputs disabled
                        // and notifies no one.
                        int id = Integer.parseInt(response);

                        if(id != 0) {
                            if(id < 0) {
                                setEnabled(true);
                                onError(getString(R.string.errorStartTimer));
                            }
                            else {
                                entry.ids.add(id);
                                entry.timerState = TimerState.Started;

                                if (listener != null) {
                                    listener.onStartTimerSuccess(entry);
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setEnabled(true);
                        onError(getString(R.string.errorStartTimer));
                    }
                },
                getActivity());
    }

    /**
     * An input is enabled only when it has more than one option and the inputs above it are
     * loaded. For example, with 1 customer and 3 projects the customer is locked and the project
     * input stays open.
     */
    protected void setEnabled(boolean isEnabled) {
        customerInput.setEnabled(isEnabled && customerCount > 1);
        projectInput.setEnabled(isEnabled && customerCount > 0 && projectCount > 1);
        // A level with count 0 disables every level below it: with customerCount 0 all three
        // inputs stay off even when isEnabled is true.
        workTypeInput.setEnabled(isEnabled && customerCount > 0 && projectCount > 0 && workTypeCount > 1);
    }

    /**
     * Called from onInputCreated once the location input exists; the customer, project and work
     * type inputs are bound earlier in onCreateView.
     */
    protected void onCreated() {
        if(customerInput != null
                && projectInput != null
                && workTypeInput != null
                && locationInput != null
                && listener != null) {
            listener.onStartTimerCreated();
        }
    }

    /**
     * Errors are dropped when no listener is set.
     */
    protected void onError(String error) {
        if(listener != null) {
            listener.onStartTimerError(error);
        }
    }

    /**
     * Resets the project to id 0 and an empty name in both the entry and the input, then clears
     * the work type, which depends on the project.
     */
    protected void clearProject() {
        entry.projectId = 0;
        entry.project = "";
        projectInput.setValue(entry.projectId, entry.project, entry.customerId);
        projectInput.setEnabled(false);

        clearWorkType();
    }

    protected void clearWorkType() {
        entry.workTypeId = 0;
        entry.workType = "";
        // The project id passed here is the current one, which is 0 when called from clearProject.
        workTypeInput.setValue(entry.workTypeId, entry.workType, entry.projectId);
        workTypeInput.setEnabled(false);
    }
}
