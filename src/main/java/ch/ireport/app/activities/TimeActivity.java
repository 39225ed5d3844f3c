/*
 * Drives the form for creating, editing or viewing one time entry, with cascading customer,
 * project and work type pickers that feed the date, time, duration and overtime fields. onCreate
 * inflates the layout and reads the permission flags, which may reject the screen or downgrade it
 * to read-only. It then binds every input to the shared entry and starts three lookups that can
 * answer in any order. Each lookup locks a picker that has a single active choice, and the shared
 * recordType and isOvertimeAllowed fields decide which date and time inputs open. Changes write
 * straight into entry, and save or delete send it to the server and wait for a reply of "1".
 */
package ch.ireport.app.activities;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import ch.ireport.app.R;
import ch.ireport.app.enums.RecordType;
import ch.ireport.app.enums.ViewMode;
import ch.ireport.app.factories.TimeModelFactory;
import ch.ireport.app.inputs.BaseInput;
import ch.ireport.app.inputs.LocationInput;
import ch.ireport.app.models.CustomerModel;
import ch.ireport.app.models.ProjectModel;
import ch.ireport.app.models.TimeModel;
import ch.ireport.app.models.WorkTypeModel;
import ch.ireport.app.requests.DeleteTimeRequest;
import ch.ireport.app.requests.GetCustomersRequest;
import ch.ireport.app.requests.GetProjectsRequest;
import ch.ireport.app.requests.GetWorkTypesRequest;
import ch.ireport.app.requests.InsertOrUpdateTimeRequest;
import ch.ireport.app.utility.SharedPreferencesUtility;
import ch.ireport.app.views.CustomerInput;
import ch.ireport.app.views.DateInput;
import ch.ireport.app.views.ProjectInput;
import ch.ireport.app.views.TimeInput;
import ch.ireport.app.views.WorkTypeInput;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.GregorianCalendar;
import java.util.Map;

public class TimeActivity
    extends CalendarEntryActivity<TimeModel>
    implements BaseInput.OnInputCreatedListener, LocationInput.OnLocationChangedListener {

    /**
     * Assigned by initInputs, except locationInput, which is a fragment and is only set once
     * onInputCreated reports it under the tag "Latitude".
     */
    protected CustomerInput customerInput;
    protected ProjectInput projectInput;
    protected WorkTypeInput workTypeInput;
    protected DateInput startDateInput;
    protected TimeInput startTimeInput;
    protected DateInput endDateInput;
    protected TimeInput endTimeInput;
    protected TimeInput durationInput;
    protected TimeInput overtimeInput;
    protected LocationInput locationInput;

    /**
     * Read from shared preferences in initSharedPreferences; each one is false when no preferences
     * are available.
     */
    protected boolean isCreateTimeEnabled;
    protected boolean isEditTimeEnabled;
    protected boolean isDeleteTimeEnabled;
    protected boolean isLocationEnabled;
    /**
     * Copied from the selected project; it gates the overtime input in setDateTimeInputsEnabled.
     */
    protected boolean isOvertimeAllowed;

    /**
     * Size of the last lookup response. Reset to 0 when a lookup starts, so setEnabled keeps the
     * dependent pickers closed until data has arrived.
     */
    protected int customerCount;
    protected int projectCount;
    protected int workTypeCount;

    public TimeActivity() {
        super(new TimeModelFactory());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewStub content = findViewById(R.id.content);

        if (content == null) {
            reject(getString(R.string.errorLayout));
            return;
        }

        // The inputs live in the stub's layout, so this inflation must come before initInputs
        // looks them up by id.
        content.setLayoutResource(R.layout.activity_time);
        content.inflate();

        setTitle(getString(R.string.time));

        // Runs before initInputs so that a downgrade to ReadOnly is already in place when the
        // inputs and lookups check viewMode.
        initSharedPreferences();

        initInputs();
        // The three lookups run at once with the entry's stored ids, so their callbacks can arrive
        // in any order. If a customer is auto-selected, initProjects is called again with the new
        // id.
        initCustomers();
        initProjects(entry.customerId);
        initWorkTypes(entry.projectId);
    }

    @Override
    protected void initSharedPreferences() {
        super.initSharedPreferences();

        isCreateTimeEnabled = sharedPref != null && sharedPref.getBoolean(SharedPreferencesUtility.IS_CREATE_TIME_ENABLED, false);
        isEditTimeEnabled = sharedPref != null && sharedPref.getBoolean(SharedPreferencesUtility.IS_EDIT_TIME_ENABLED, false);
        isDeleteTimeEnabled = sharedPref != null && sharedPref.getBoolean(SharedPreferencesUtility.IS_DELETE_TIME_ENABLED, false);
        isLocationEnabled = sharedPref != null && sharedPref.getBoolean(SharedPreferencesUtility.IS_LOCATION_ENABLED, false);

        // A new entry without create permission is rejected outright. An edit without edit
        // permission is shown read-only instead, with the fab hidden.
        if (viewMode.equals(ViewMode.New) && !isCreateTimeEnabled) {
            reject("");
        } else {
            if (viewMode.equals(ViewMode.Edit) && !isEditTimeEnabled) {
                viewMode = ViewMode.ReadOnly;
                fab.setVisibility(View.GONE);
            }

            disableDelete = !isDeleteTimeEnabled;

            // Rebuilds the options menu so it reflects the disableDelete value just set.
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    protected void setSubmitted(boolean submitted) {
        // Relies on every input field having been assigned, including locationInput, which only
        // exists after onInputCreated has run.
        super.setSubmitted(submitted);

        customerInput.setSubmitted(submitted);
        projectInput.setSubmitted(submitted);
        workTypeInput.setSubmitted(submitted);
        startDateInput.setSubmitted(submitted);
        endDateInput.setSubmitted(submitted);
        startTimeInput.setSubmitted(submitted);
        endTimeInput.setSubmitted(submitted);
        durationInput.setSubmitted(submitted);
        overtimeInput.setSubmitted(submitted);
        locationInput.setSubmitted(submitted);
    }

    @Override
    protected boolean isValid() {
        boolean isValid = true;

        // Marks every input as submitted first, so each one can show its error state once it is
        // checked.
        setSubmitted(true);

        // Each picker is checked without stopping early, so every invalid picker is evaluated, not
        // just the first.
        if (!customerInput.isValid()) {
            isValid = false;
        }

        if (!projectInput.isValid()) {
            isValid = false;
        }

        if (!workTypeInput.isValid()) {
            isValid = false;
        }

        // The date, time, duration, overtime and location checks run only when all three pickers
        // passed.
        if (isValid) {
            if (!startDateInput.isValid()) {
                isValid = false;
            }

            if (!endDateInput.isValid()) {
                isValid = false;
            }

            if (!startTimeInput.isValid()) {
                isValid = false;
            }

            if (!endTimeInput.isValid()) {
                isValid = false;
            }

            if (!durationInput.isValid()) {
                isValid = false;
            }

            if (!overtimeInput.isValid()) {
                isValid = false;
            }

            if (!locationInput.isValid()) {
                isValid = false;
            }
        }

        return isValid;
    }

    @Override
    public void onInputCreated(String identifier) {
        // The tag matches the one given to the fragment in initLocationInput.
        if (identifier.equals("Latitude")) {
            locationInput = (LocationInput) getSupportFragmentManager().findFragmentByTag("Latitude");

            // Seeds the fragment with the entry's stored coordinates before any tracking starts.
            Location location = new Location("PROVIDER");
            location.setLatitude(entry.latitude);
            location.setLongitude(entry.longitude);

            locationInput.setValue(location);

            // Only new entries with location enabled start tracking. save stops it under the same
            // condition once the save succeeds.
            if (isLocationEnabled && viewMode.equals(ViewMode.New)) {
                locationInput.start();
            }
        }
    }

    @Override
    public void onInputError(String identifier, String error) {

    }

    @Override
    public void onLocationChanged(String identifier, Location value) {
        // Each update overwrites the entry's coordinates, so the last fix before saving is the one
        // that gets sent.
        entry.latitude = value.getLatitude();
        entry.longitude = value.getLongitude();
    }

    @Override
    protected void save() {
        // Read-only screens and a missing network connection make this a no-op. Otherwise the form
        // is disabled until the request answers.
        if (viewMode != ViewMode.ReadOnly && hasNetworkConnection()) {
            setEnabled(false);

            InsertOrUpdateTimeRequest.execute(
                entry,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String id) {
                        // Only the exact reply "1" counts as success. Null or any other text
                        // re-enables the form and shows the save error.
                        if (id != null && id.equals("1")) {
                            if (isLocationEnabled && viewMode.equals(ViewMode.New)) {
                                locationInput.stop();
                            }

                            resolve(getString(R.string.successSaveTime));
                        } else {
                            setEnabled(true);
                            showError(getString(R.string.errorSaveTime));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setEnabled(true);
                        showError(getString(R.string.errorSaveTime));
                    }
                },
                this);
        }
    }

    @Override
    protected void delete() {
        // Skipped when delete permission is off or there is no connection. The reply is judged the
        // same way as in save.
        if (!disableDelete && hasNetworkConnection()) {
            setEnabled(false);

            DeleteTimeRequest.execute(
                entry.id,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String id) {
                        if (id != null && id.equals("1")) {
                            resolve(getString(R.string.successDeleteTime));
                        } else {
                            setEnabled(true);
                            showError(getString(R.string.errorDeleteTime));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setEnabled(true);
                        showError(getString(R.string.errorDeleteTime));
                    }
                },
                this);
        }
    }

    /**
     * Does nothing in ReadOnly mode. Otherwise it loads the customers and decides whether the
     * customer picker needs to open at all.
     */
    protected void initCustomers() {
        if (!viewMode.equals(ViewMode.ReadOnly)) {
            customerCount = 0;

            GetCustomersRequest.execute(
                new Response.Listener<Map<Integer, CustomerModel>>() {
                    @Override
                    public void onResponse(Map<Integer, CustomerModel> response) {
                        customerCount = response.size();

                        // Exactly one customer that is active gets auto-selected and locked. The
                        // project is cleared and the project lookup reruns for it. An inactive
                        // single customer falls through and leaves the picker open.
                        if (customerCount == 1) {
                            CustomerModel customer = response.entrySet().iterator().next().getValue();

                            if (customer.isActive) {
                                entry.customerId = customer.id;
                                entry.customer = customer.getName();

                                customerInput.setValue(customer);
                                customerInput.setEnabled(false);

                                clearProject();

                                initProjects(entry.customerId);

                                return;
                            }
                        }

                        customerInput.setEnabled(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure customerCount stays 0, so setEnabled keeps all three pickers
                        // closed.
                        showError(getString(R.string.errorLoadCustomers));
                    }
                },
                this);
        }
    }

    protected void initProjects(int customerId) {
        if (!viewMode.equals(ViewMode.ReadOnly)) {
            // Clearing recordType and isOvertimeAllowed keeps the date and time inputs closed
            // until the selected project's values are known again.
            projectCount = 0;
            recordType = null;
            isOvertimeAllowed = false;

            GetProjectsRequest.execute(
                customerId,
                new Response.Listener<Map<Integer, ProjectModel>>() {
                    @Override
                    public void onResponse(Map<Integer, ProjectModel> response) {
                        projectCount = response.size();

                        // For an entry that already has a project, its record type and overtime
                        // flag are taken from the response, since nothing else supplies them.
                        if (entry.projectId > 0) {
                            for (Map.Entry<Integer, ProjectModel> infoEntry : response.entrySet()) {
                                ProjectModel project = infoEntry.getValue();

                                if (entry.projectId == project.id) {
                                    recordType = project.recordType;
                                    isOvertimeAllowed = project.isOvertimeAllowed;

                                    // The work types may have answered first, while the record
                                    // type was still unknown.
                                    setDateTimeInputsEnabled(true);

                                    break;
                                }
                            }
                        }

                        // A single active project is selected and locked, its work types are
                        // reloaded, and the date and time inputs wait for that lookup.
                        if (projectCount == 1) {
                            ProjectModel project = response.entrySet().iterator().next().getValue();

                            if (project.isActive) {
                                entry.projectId = project.id;
                                entry.project = project.name;

                                projectInput.setValue(project);
                                projectInput.setEnabled(false);

                                recordType = project.recordType;
                                isOvertimeAllowed = project.isOvertimeAllowed;

                                clearWorkType();
                                initWorkTypes(entry.projectId);

                                return;
                            }
                        }

                        // With several projects, or a single inactive one, the picker opens only
                        // once a customer is chosen.
                        projectInput.setEnabled(entry.customerId > 0);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(getString(R.string.errorLoadProjects));
                    }
                },
                this);
        }
    }

    protected void initWorkTypes(int projectId) {
        if (!viewMode.equals(ViewMode.ReadOnly)) {
            // Does nothing in ReadOnly mode. Otherwise it loads the work types of the given
            // project and decides which inputs to open.
            workTypeCount = 0;

            GetWorkTypesRequest.execute(
                projectId,
                new Response.Listener<Map<Integer, WorkTypeModel>>() {
                    @Override
                    public void onResponse(Map<Integer, WorkTypeModel> response) {
                        workTypeCount = response.size();

                        // A single active work type completes the selection, so the date and time
                        // inputs open straight away. setDateTimeInputsEnabled still needs
                        // recordType from the project lookup.
                        if (workTypeCount == 1) {
                            WorkTypeModel workType = response.entrySet().iterator().next().getValue();

                            if (workType.isActive) {
                                entry.workTypeId = workType.id;
                                entry.workType = workType.name;

                                workTypeInput.setValue(workType);
                                workTypeInput.setEnabled(false);

                                setDateTimeInputsEnabled(true);

                                return;
                            }
                        }

                        // Otherwise the picker opens once customer and project are set, and the
                        // date and time inputs need all three ids.
                        workTypeInput.setEnabled(entry.customerId > 0 && entry.projectId > 0);

                        setDateTimeInputsEnabled(entry.customerId > 0 && entry.projectId > 0 && entry.workTypeId > 0);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(getString(R.string.errorLoadWorkTypes));
                    }
                },
                this);
        }
    }

    @Override
    protected void initInputs() {
        // The order below matters. initDurationInput can fill entry.duration, which
        // initOvertimeInput then uses as its maximum. initEndDateInput reads entry.startDate for
        // its bounds.
        super.initInputs();

        initCustomerInput();
        initProjectInput();
        initWorkTypeInput();
        initStartDateInput();
        initStartTimeInput();
        initEndDateInput();
        initEndTimeInput();
        initDurationInput();
        initOvertimeInput();
        initLocationInput();

        // Only edits carry both times from the start, so the start and end time minimums are set
        // up front.
        if (viewMode.equals(ViewMode.Edit)) {
            updateStartEndTimeValidation();
        }
    }

    protected void initCustomerInput() {
        customerInput = findViewById(R.id.customer_input);

        // A missing view rejects the screen and skips binding. Every init method below follows the
        // same pattern.
        if (customerInput == null) {
            reject(getString(R.string.errorLayout));
            return;
        }

        customerInput.setValue(entry.customerId, entry.customer);
        customerInput.setOnCustomerChangedListener(new CustomerInput.OnCustomerChangedListener() {
            @Override
            public void onCustomerChanged(CustomerModel value) {
                // Picking the same customer again changes nothing. A new customer clears the
                // project and work type, closes the date and time inputs, and reloads projects.
                if (entry.customerId != value.id) {
                    entry.customerId = value.id;
                    entry.customer = value.getName();

                    clearProject();

                    setDateTimeInputsEnabled(false);

                    initProjects(entry.customerId);
                }
            }
        });
    }

    protected void initProjectInput() {
        projectInput = findViewById(R.id.project_input);

        if (projectInput == null) {
            reject(getString(R.string.errorLayout));
            return;
        }

        projectInput.setValue(entry.projectId, entry.project, entry.customerId);
        projectInput.setOnProjectChangedListener(new ProjectInput.OnProjectChangedListener() {
            @Override
            public void onProjectChanged(ProjectModel value) {
                // A new project sets the record type and overtime flag right away. The work type
                // is cleared and reloaded, so the date and time inputs stay as they are until a
                // work type is chosen.
                if (entry.projectId != value.id) {
                    entry.projectId = value.id;
                    entry.project = value.name;

                    recordType = value.recordType;
                    isOvertimeAllowed = value.isOvertimeAllowed;

                    clearWorkType();

                    initWorkTypes(entry.projectId);
                }
            }
        });
    }

    protected void initWorkTypeInput() {
        workTypeInput = findViewById(R.id.work_type_input);

        if (workTypeInput == null) {
            reject(getString(R.string.errorLayout));
            return;
        }

        workTypeInput.setValue(entry.workTypeId, entry.workType, entry.projectId);
        workTypeInput.setOnWorkTypeChangedListener(new WorkTypeInput.OnWorkTypeChangedListener() {
            @Override
            public void onWorkTypeChanged(WorkTypeModel value) {
                // Choosing a different work type is the last step of the cascade and opens the
                // date and time inputs.
                if (entry.workTypeId != value.id) {
                    entry.workTypeId = value.id;
                    entry.workType = value.name;

                    setDateTimeInputsEnabled(true);
                }
            }
        });
    }

    protected void initStartDateInput() {
        startDateInput = findViewById(R.id.start_date_input);

        if (startDateInput == null) {
            reject(getString(R.string.errorLayout));
            return;
        }

        startDateInput.setValue(entry.startDate);
        startDateInput.setOnDateChangedListener(new DateInput.OnDateChangedListener() {
            @Override
            public void onDateChanged(GregorianCalendar value) {
                // A new start date moves the allowed end date window, then recomputes the duration
                // and time limits for the new day span.
                entry.startDate = value;

                updateEndDateValidation();
                updateDurationInput();
                updateStartEndTimeValidation();
            }
        });
    }

    protected void initStartTimeInput() {
        startTimeInput = findViewById(R.id.start_time_input);

        if (startTimeInput == null) {
            reject(getString(R.string.errorLayout));
            return;
        }

        startTimeInput.setValue(entry.startTime);
        startTimeInput.setOnTimeChangedListener(new TimeInput.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(long value) {
                entry.startTime = value;

                updateDurationInput();
                updateStartEndTimeValidation();
            }
        });
    }

    protected void initEndDateInput() {
        endDateInput = findViewById(R.id.end_date_input);

        if (endDateInput == null) {
            reject(getString(R.string.errorLayout));
            return;
        }

        endDateInput.setValue(entry.endDate);

        // Bounds are applied before the listener is attached, so the start date must already be
        // set on the entry.
        updateEndDateValidation();

        endDateInput.setOnDateChangedListener(new DateInput.OnDateChangedListener() {
            @Override
            public void onDateChanged(GregorianCalendar value) {
                entry.endDate = value;

                updateDurationInput();
                updateStartEndTimeValidation();
            }
        });
    }

    protected void initEndTimeInput() {
        endTimeInput = findViewById(R.id.end_time_input);

        if (endTimeInput == null) {
            reject(getString(R.string.errorLayout));
            return;
        }

        endTimeInput.setValue(entry.endTime);
        endTimeInput.setOnTimeChangedListener(new TimeInput.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(long value) {
                entry.endTime = value;

                // Each change to either time recomputes the duration and the start and end time
                // limits.
                updateDurationInput();
                updateStartEndTimeValidation();
            }
        });
    }

    protected void initDurationInput() {
        durationInput = findViewById(R.id.duration_input);

        if (durationInput == null) {
            reject(getString(R.string.errorLayout));
            return;
        }

        // A stored duration of 0 is derived from the times instead. For example, start 28800 and
        // end 61200 give 32400.
        if (entry.duration == 0) {
            entry.duration = entry.endTime - entry.startTime;
        }

        durationInput.setValue(entry.duration);
        // The allowed duration is at least 1 and at most one day, 24 * 3600.
        durationInput.setMin(1);
        durationInput.setMax(24 * 3600);
        durationInput.setOnTimeChangedListener(new TimeInput.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(long value) {
                entry.duration = value;

                // Overtime can never be set above the current duration.
                overtimeInput.setMax(entry.duration);
            }
        });
    }

    protected void initOvertimeInput() {
        overtimeInput = findViewById(R.id.overtime_input);

        if (overtimeInput == null) {
            reject(getString(R.string.errorLayout));
            return;
        }

        overtimeInput.setValue(entry.overtime);
        overtimeInput.setMax(entry.duration);
        overtimeInput.setOnTimeChangedListener(new TimeInput.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(long value) {
                entry.overtime = value;
            }
        });
    }

    protected void initLocationInput() {
        // The fragment is attached asynchronously. Its arrival is reported through onInputCreated,
        // which is where locationInput gets assigned.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.location_layout, LocationInput.newInstance("Latitude", getString(R.string.location), this, this), "Latitude")
            .commit();
    }

    @Override
    protected void setEnabled(boolean enabled) {
        // The base form opens only when the screen is editable, a work type is chosen and the
        // project's record type is known.
        boolean isEnabled = !viewMode.equals(ViewMode.ReadOnly);
        boolean hasWorkType = entry.workTypeId > 0;
        boolean hasRecordType = recordType != null;

        super.setEnabled(enabled && isEnabled && hasWorkType && hasRecordType);

        // A picker is enabled only when there is a real choice. A count of one means the single
        // active item was already chosen and locked; the pickers below it stay open once the
        // counts above them are loaded.
        customerInput.setEnabled(enabled && isEnabled && customerCount > 1);
        projectInput.setEnabled(enabled && isEnabled && customerCount > 0 && projectCount > 1);
        workTypeInput.setEnabled(enabled && isEnabled && customerCount > 0 && projectCount > 0 && workTypeCount > 1);

        // The date and time inputs follow the same flag, with their own rules for record type and
        // overtime.
        setDateTimeInputsEnabled(enabled);
    }

    /**
     * Exact record types use the start and end times, Duration types use the duration input, and
     * dates open for either type. Overtime follows the project flag and description only needs a
     * work type.
     */
    protected void setDateTimeInputsEnabled(boolean enabled) {
        boolean isEnabled = !viewMode.equals(ViewMode.ReadOnly);
        boolean hasWorkType = entry.workTypeId > 0;
        boolean hasRecordType = recordType != null;
        boolean isExact = hasRecordType && recordType.equals(RecordType.Exact);
        boolean isDuration = hasRecordType && recordType.equals(RecordType.Duration);

        startDateInput.setEnabled(enabled && isEnabled && hasWorkType && hasRecordType);
        startTimeInput.setEnabled(enabled && isEnabled && hasWorkType && isExact);
        endDateInput.setEnabled(enabled && isEnabled && hasWorkType && hasRecordType);
        endTimeInput.setEnabled(enabled && isEnabled && hasWorkType && isExact);
        durationInput.setEnabled(enabled && isEnabled && hasWorkType && isDuration);
        overtimeInput.setEnabled(enabled && isEnabled && hasWorkType && isOvertimeAllowed);
        descriptionInput.setEnabled(enabled && isEnabled && hasWorkType);
    }

    /**
     * Start and end dates are compared by their exact millisecond value, so equal values count as
     * a single day.
     */
    protected void updateStartEndTimeValidation() {
        boolean isExact = recordType != null && recordType.equals(RecordType.Exact);
        boolean isSingleDay = entry.startDate.getTimeInMillis() == entry.endDate.getTimeInMillis();

        // An exact entry that crosses midnight must start after its end time, which keeps it under
        // one day. On a single day, the end time must come after the start. Otherwise no minimum
        // applies.
        startTimeInput.setMin(isExact && !isSingleDay ? entry.endTime + 1 : Long.MIN_VALUE);
        endTimeInput.setMin(isExact && isSingleDay ? entry.startTime + 1 : Long.MIN_VALUE);
    }

    protected void updateDurationInput() {
        if (entry.startDate.getTimeInMillis() == entry.endDate.getTimeInMillis()) {
            entry.duration = entry.endTime - entry.startTime;
        } else {
            // Entry runs past midnight into the next day
            entry.duration = (86400 - entry.startTime) + entry.endTime;
        }

        durationInput.setValue(entry.duration);
        // The new duration becomes the upper limit for overtime.
        overtimeInput.setMax(entry.duration);
    }

    protected void updateEndDateValidation() {
        endDateInput.setMin(entry.startDate);

        // Works on a clone so entry.startDate is not changed. The end date is allowed on the start
        // day or the day after.
        GregorianCalendar max = (GregorianCalendar) entry.startDate.clone();
        max.set(GregorianCalendar.DAY_OF_YEAR, max.get(GregorianCalendar.DAY_OF_YEAR) + 1);

        endDateInput.setMax(max);
    }

    /**
     * Clearing a project also clears the work type, since work types belong to a project. Both
     * pickers stay disabled until the next lookup reopens them.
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

        // The cleared work type is bound to the current project, so the picker reflects the new
        // parent.
        workTypeInput.setValue(entry.workTypeId, entry.workType, entry.projectId);
        workTypeInput.setEnabled(false);
    }
}
