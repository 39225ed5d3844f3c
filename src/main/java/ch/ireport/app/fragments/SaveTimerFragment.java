/*
 * Shows a finished timer for saving: setInformation fills read-only start, end, customer, project
 * and work type rows, while two editable fields collect overtime and a description. Tapping the
 * overtime field opens a TimePickerFragment with this fragment as its callback. onTimeSet stores
 * the picked value, shows it, reports it through OnFragmentChangedListener and revalidates the
 * field. Description edits are reported to the same listener after a 500 ms pause in typing. The
 * host is told through OnFragmentCreatedListener once the activity exists, before the picker and
 * text watcher are wired, and validateForm lets it check the overtime field before saving.
 */
package ch.ireport.app.fragments;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.ireport.app.R;
import ch.ireport.app.activities.BaseAppCompatActivity;
import ch.ireport.app.models.TimerModel;
import ch.ireport.app.utility.DateUtility;
import ch.ireport.app.utility.FormValidationResult;
import ch.ireport.app.utility.TimeUtility;

public class SaveTimerFragment extends Fragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Tag of the picker dialog that is open, set when the overtime field is tapped; onTimeSet acts
     * only when it equals OVERTIME_TP.
     */
    protected String currentTimePicker;
    /**
     * Used both as the tag passed to show for the dialog and as the value compared in onTimeSet.
     */
    protected static final String OVERTIME_TP = "Overtime";

    protected BaseAppCompatActivity activity;
    protected OnFragmentCreatedListener onFragmentCreatedListener;
    /**
     * Holds this instance once the activity is created; it is passed to TimePickerFragment as the
     * OnTimeSetListener.
     */
    protected SaveTimerFragment fragment;
    protected OnFragmentChangedListener onFragmentChangedListener;

    protected View layoutView;

    /**
     * Gates validateOvertime: while it is false the overtime check is skipped and the result
     * passes through unchanged.
     */
    protected boolean isOvertimeEnabled;
    /**
     * Last value from TimeUtility.toSeconds for the picked time; it starts at 0 and is the value
     * the picker opens with.
     */
    protected long overtime;
    protected TextInputEditText overtimeTextInputEditText;
    protected TextInputEditText descriptionTextInputEditText;

    protected TextView startDateTextView;
    protected TextView endDateTextView;

    protected LinearLayout customerLayout;
    protected TextView customerTextView;

    protected LinearLayout projectLayout;
    protected TextView projectTextView;

    protected LinearLayout workTypeLayout;
    protected TextView workTypeTextView;

    public interface OnFragmentChangedListener {
        void onOvertimeSet(long overtime);
        void onDescriptionSet(String text);
    }

    public interface OnFragmentCreatedListener {
        void onSaveTimerFragmentCreated();
    }

    /**
     * The listener is kept in a field, not in the arguments bundle, so it exists only on the
     * instance built here; the bundle itself stays empty.
     */
    public static SaveTimerFragment newInstance(OnFragmentCreatedListener onFragmentCreatedListener) {
        SaveTimerFragment fragment = new SaveTimerFragment();
        fragment.onFragmentCreatedListener = onFragmentCreatedListener;

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only looks up views; listeners are attached later in onActivityCreated, once getActivity
        // can be cast to BaseAppCompatActivity.
        layoutView = inflater.inflate(R.layout.fragment_save_timer, container, false);

        overtimeTextInputEditText = layoutView.findViewById(R.id.overtime_edit_text);
        descriptionTextInputEditText = layoutView.findViewById(R.id.description_edit_text);

        startDateTextView = layoutView.findViewById(R.id.start_date_text_view);
        endDateTextView = layoutView.findViewById(R.id.end_date_text_view);

        customerTextView = layoutView.findViewById(R.id.customer_text_view);
        customerLayout = layoutView.findViewById(R.id.customer_layout);

        projectTextView = layoutView.findViewById(R.id.project_text_view);
        projectLayout = layoutView.findViewById(R.id.project_layout);

        workTypeTextView = layoutView.findViewById(R.id.work_type_text_view);
        workTypeLayout = layoutView.findViewById(R.id.work_type_layout);

        return layoutView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a BaseAppCompatActivity or the cast throws ClassCastException; activity
        // is needed later for the fragment manager and for showError.
        activity = (BaseAppCompatActivity) getActivity();
        fragment = this;

        // Runs before the init methods, so the host may already call setInformation or setEnabled
        // from here, because the views exist from onCreateView.
        if(onFragmentCreatedListener != null) {
            onFragmentCreatedListener.onSaveTimerFragmentCreated();
        }

        initTimepicker();
        initTextInputEditText();
    }

    /**
     * Expects non-null strings for customer, project and work type, since the setters call equals
     * on them. They are called in this order so each setter's reset of the row below is overridden
     * by the next call: customer "A", project "B" and work type "" leave customer and project
     * shown and work type hidden.
     */
    public void setInformation(TimerModel timer) {
        String startDate = DateUtility.toDisplayString(timer.startDate);
        startDate += " " + TimeUtility.toTime(timer.startTime);
        startDateTextView.setText(startDate);

        String endDate = DateUtility.toDisplayString(timer.endDate);
        endDate += " " + TimeUtility.toTime(timer.endTime);
        endDateTextView.setText(endDate);

        setCustomer(timer.customer);
        setProject(timer.project);
        setWorkType(timer.workType);
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // currentTimePicker is set in the click handler right after the dialog is shown, so when
        // the user picks a time it holds OVERTIME_TP.
        if(currentTimePicker.equals(OVERTIME_TP)) {
            overtime = TimeUtility.toSeconds(hourOfDay, minute,0);
            overtimeTextInputEditText.setText(TimeUtility.toTime(overtime));

            if(onFragmentChangedListener != null) {
                onFragmentChangedListener.onOvertimeSet(overtime);
            }

            // Cleared so a later time callback is only handled after a new tap on the overtime
            // field.
            currentTimePicker = null;
            // A fresh result is used only to show or hide the field error; the returned result is
            // dropped.
            validateOvertime(new FormValidationResult());
        }
    }

    public String getDescription() {
        return descriptionTextInputEditText.getText().toString();
    }

    public void setOnFragmentChangedListener(OnFragmentChangedListener onFragmentChangedListener) {
        this.onFragmentChangedListener = onFragmentChangedListener;
    }

    /**
     * Only the two editable fields change; the read-only rows keep their state.
     */
    public void setEnabled(boolean isEnabled) {
        overtimeTextInputEditText.setEnabled(isEnabled);
        descriptionTextInputEditText.setEnabled(isEnabled);
    }

    /**
     * The passed result is updated and returned, so the caller can run other checks on the same
     * object.
     */
    public FormValidationResult validateForm(FormValidationResult result) {
        result = validateOvertime(result);
        return result;
    }

    // Init methods
    protected void initTimepicker() {
        overtimeTextInputEditText = layoutView.findViewById(R.id.overtime_edit_text);
        overtimeTextInputEditText.setText(TimeUtility.toTime(overtime));

        if (overtimeTextInputEditText != null) {
            overtimeTextInputEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View editText) {
                    // SaveTimerFragment.this.fragment is the instance set in onActivityCreated, so
                    // the picker reports back to onTimeSet here; it opens at the current overtime.
                    TimePickerFragment fragment = TimePickerFragment.newInstance(overtime, SaveTimerFragment.this.fragment);
                    fragment.show(activity.getSupportFragmentManager(), OVERTIME_TP);
                    currentTimePicker = OVERTIME_TP;

                }});
        }

    }

    protected void initTextInputEditText() {
        // Posting to the main looper lets the delayed runnable touch the text field and the
        // listener on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous watcher replace the pending runnable, since a
        // captured local must be final.
        final Runnable[] workRunnable = new Runnable[1];
        workRunnable[0] = null;

        descriptionTextInputEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Cancels any send still waiting, so only the last edit within 500 ms reaches the
                // listener: typing a, b and c 200 ms apart gives one onDescriptionSet("abc") 500
                // ms after the c.
                handler.removeCallbacks(workRunnable[0]);

                workRunnable[0] = new Runnable() {

                    @Override
                    public void run() {
                        if(onFragmentChangedListener != null) {
                            // Reads the text when the runnable fires, not when it was posted, so
                            // the latest content is sent.
                            onFragmentChangedListener.onDescriptionSet(descriptionTextInputEditText.getText().toString());
                        }
                    }
                };

                handler.postDelayed(workRunnable[0], 500 /*delay*/);
            }
        });

    }

    /**
     * An empty string hides the row; any other value shows it and calls setProject(""), which
     * hides the project row until setProject is called again.
     */
    protected void setCustomer(String customer) {

        if(customer.equals("")) {
            customerLayout.setVisibility(View.GONE);
        }
        else {
            customerLayout.setVisibility(View.VISIBLE);
            customerTextView.setText(customer);
            setProject("");
        }
    }

    /**
     * Same pattern one level down: a non-empty project hides the work type row until setWorkType
     * runs.
     */
    protected void setProject(String project) {
        if(project.equals("")) {
            projectLayout.setVisibility(View.GONE);
        }
        else {
            projectLayout.setVisibility(View.VISIBLE);
            projectTextView.setText(project);
            setWorkType("");
        }
    }

    protected void setWorkType(String workType) {
        if(workType.equals("")) {
            workTypeLayout.setVisibility(View.GONE);
        }
        else {
            workTypeLayout.setVisibility(View.VISIBLE);
            workTypeTextView.setText(workType);
        }
    }

    /**
     * A missing layout or field is reported through activity.showError and marks the result
     * invalid; otherwise a negative overtime puts an error on the field and any other value clears
     * it.
     */
    protected FormValidationResult validateOvertime(FormValidationResult result) {
        if(isOvertimeEnabled) {
            TextInputLayout overtimeTextInputLayout = layoutView.findViewById(R.id.overtime_layout);

            if (overtimeTextInputLayout == null || overtimeTextInputEditText == null) {
                activity.showError(getString(R.string.errorLayout));
                result.setInvalid();
            }
            else {
                if(overtime < 0) {
                    result.setError(overtimeTextInputLayout, overtimeTextInputEditText, getString(R.string.errorInvalidTime));
                }
                else {
                    result.hideError(overtimeTextInputLayout);
                }
            }
        }

        return result;
    }
}
