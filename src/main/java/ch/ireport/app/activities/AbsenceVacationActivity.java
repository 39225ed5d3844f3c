/*
 * Holds the form shared by absence and vacation entries: a full-day switch, start and end dates,
 * start and end times and a duration, each filled from the generic entry and writing changes back
 * to it. onCreate inflates the shared layout and reads preferences, but initInputs is not called
 * here; the subclass calls it once its own layout is in place. The full-day flag and recordType
 * together decide which inputs are editable. Full-day entries edit a date range with zeroed times.
 * Other entries cover one day and edit either start and end times (Exact) or a duration. The time
 * listeners recompute duration as end minus start and move the end time's minimum.
 */
package ch.ireport.app.activities;

import android.os.Bundle;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.Switch;

import ch.ireport.app.R;
import ch.ireport.app.enums.RecordType;
import ch.ireport.app.enums.ViewMode;
import ch.ireport.app.factories.ModelFactory;
import ch.ireport.app.models.AbsenceVacationModel;
import ch.ireport.app.views.DateInput;
import ch.ireport.app.views.TimeInput;

import java.util.GregorianCalendar;

public abstract class AbsenceVacationActivity<T extends AbsenceVacationModel> extends CalendarEntryActivity<T> {
    protected Switch isFullDayInput;
    protected DateInput startDateInput;
    protected TimeInput startTimeInput;
    protected DateInput endDateInput;
    protected TimeInput endTimeInput;
    /**
     * Duration is typed in directly only for non-Exact record types; otherwise the time listeners
     * derive it as end time minus start time.
     */
    protected TimeInput durationInput;

    public AbsenceVacationActivity(ModelFactory<T> modelFactory) {
        super(modelFactory);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add the view for the current activity.
        ViewStub viewStub = findViewById(R.id.content);
        if (viewStub == null) {
            reject(getString(R.string.errorLayout));
        } else {
            viewStub.setLayoutResource(R.layout.activity_absence_vacation);
            viewStub.inflate();

            // recordType must be set before initInputs, because the time and duration minimums and
            // setEnabled depend on it.
            initSharedPreferences();
        }
    }

    @Override
    protected void setSubmitted(boolean submitted) {
        super.setSubmitted(submitted);

        startDateInput.setSubmitted(submitted);
        endDateInput.setSubmitted(submitted);
        startTimeInput.setSubmitted(submitted);
        endTimeInput.setSubmitted(submitted);
        durationInput.setSubmitted(submitted);
    }

    @Override
    protected boolean isValid() {
        // Marks every input as submitted before checking, through the overridable setSubmitted so
        // that subclass inputs are marked too.
        setSubmitted(true);

        // Each input's isValid is called even after an earlier one fails, instead of stopping at
        // the first invalid input.
        boolean isValid = true;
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

        return isValid;
    }

    @Override
    protected void initInputs() {
        super.initInputs();

        initIsFullDayInput();
        initStartDateInput();
        initStartTimeInput();
        initEndDateInput();
        initEndTimeInput();
        initDurationInput();
    }

    protected void initIsFullDayInput() {
        isFullDayInput = findViewById(R.id.is_full_day_input);
        if (isFullDayInput == null) {
            reject(getString(R.string.errorLayout));
        } else {
            // The stored value is applied before the listener is attached, so it does not run the
            // toggle logic.
            isFullDayInput.setChecked(entry.isFullDay);
            isFullDayInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ignores events that leave the flag unchanged, so fields are reset only on a
                    // real toggle; the submitted state is cleared before the fields are reset.
                    if (entry.isFullDay != isChecked) {
                        setSubmitted(false);
                        entry.isFullDay = isChecked;

                        if (entry.isFullDay) {
                            // Enable the end date input.
                            endDateInput.setEnabled(true);

                            // Set the start time to 00:00.
                            entry.startTime = 0L;
                            startTimeInput.setValue(entry.startTime);
                            startTimeInput.setEnabled(false);

                            // Set the end time to 00:00.
                            entry.endTime = 0L;
                            endTimeInput.setValue(entry.endTime);
                            // The minimum drops to 0 so that the zeroed end time stays within
                            // range.
                            endTimeInput.setMin(0L);
                            endTimeInput.setEnabled(false);

                            // Set the duration to 0.
                            entry.duration = 0L;
                            durationInput.setValue(entry.duration);
                            durationInput.setMin(0L);
                            durationInput.setEnabled(false);
                        } else {
                            // Set the end date to the start date.
                            entry.endDate = (GregorianCalendar)entry.startDate.clone();
                            endDateInput.setValue(entry.endDate);
                            endDateInput.setEnabled(false);

                            // Enable the fields depending on the record type.
                            boolean isExact = recordType.equals(RecordType.Exact);
                            startTimeInput.setEnabled(isExact);
                            // For any type but Duration the end time must exceed the start time,
                            // so a start time of 0 gives a minimum of 1; Duration allows 0.
                            endTimeInput.setMin(recordType.equals(RecordType.Duration) ? 0L : entry.startTime + 1L);
                            endTimeInput.setEnabled(isExact);
                            // Duration restarts at 0, while non-Exact types get a minimum of 1, so
                            // a positive duration has to be entered.
                            entry.duration = 0L;
                            durationInput.setValue(entry.duration);
                            durationInput.setMin(recordType.equals(RecordType.Exact) ? 0L : 1L);
                            durationInput.setEnabled(!isExact);
                        }
                    }
                }
            });
        }
    }

    protected void initStartDateInput() {
        startDateInput = findViewById(R.id.start_date_input);
        if (startDateInput == null) {
            reject(getString(R.string.errorLayout));
        } else {
            startDateInput.setValue(entry.startDate);
            startDateInput.setOnDateChangedListener(new DateInput.OnDateChangedListener() {
                @Override
                public void onDateChanged(GregorianCalendar value) {
                    entry.startDate = value;
                    // The end date's minimum follows the start date whenever the start date
                    // changes.
                    endDateInput.setMin(entry.startDate);

                    // Outside full-day mode the entry covers one day, so the end date is pinned to
                    // a clone of the start date; the clone stops the two fields from sharing one
                    // mutable calendar.
                    if (!entry.isFullDay) {
                        // Set the end date to the start date.
                        entry.endDate = (GregorianCalendar)entry.startDate.clone();
                        endDateInput.setValue(entry.endDate);
                    }
                }
            });
        }
    }

    protected void initStartTimeInput() {
        startTimeInput = findViewById(R.id.start_time_input);
        if (startTimeInput == null) {
            reject(getString(R.string.errorLayout));
        } else {
            startTimeInput.setValue(entry.startTime);
            startTimeInput.setOnTimeChangedListener(new TimeInput.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(long value) {
                    entry.startTime = value;
                    // The end time must stay after the new start time, and duration is re-derived;
                    // e.g. start 480 with end 540 gives 60.
                    endTimeInput.setMin(entry.startTime + 1L);
                    entry.duration = entry.endTime - entry.startTime;
                    durationInput.setValue(entry.duration);
                }
            });
        }
    }

    protected void initEndDateInput() {
        endDateInput = findViewById(R.id.end_date_input);
        if (endDateInput == null) {
            reject(getString(R.string.errorLayout));
        } else {
            endDateInput.setValue(entry.endDate);
            // The start-date listener later moves this initial minimum.
            endDateInput.setMin(entry.startDate);
            endDateInput.setOnDateChangedListener(new DateInput.OnDateChangedListener() {
                @Override
                public void onDateChanged(GregorianCalendar value) {
                    entry.endDate = value;
                }
            });
        }
    }

    protected void initEndTimeInput() {
        endTimeInput = findViewById(R.id.end_time_input);
        if (endTimeInput == null) {
            reject(getString(R.string.errorLayout));
        } else {
            endTimeInput.setValue(entry.endTime);
            // Full-day and Duration entries allow an end time of 0; otherwise the end time must
            // exceed the start time by at least 1, e.g. a start of 480 gives a minimum of 481.
            endTimeInput.setMin(entry.isFullDay || recordType.equals(RecordType.Duration) ? 0L : entry.startTime + 1L);
            endTimeInput.setOnTimeChangedListener(new TimeInput.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(long value) {
                    entry.endTime = value;
                    // Uses the same derivation as the start-time listener, so duration stays end
                    // minus start whichever time changes.
                    entry.duration = entry.endTime - entry.startTime;
                    durationInput.setValue(entry.duration);
                }
            });
        }
    }

    protected void initDurationInput() {
        durationInput = findViewById(R.id.duration_input);
        if (durationInput == null) {
            reject(getString(R.string.errorLayout));
        } else {
            durationInput.setValue(entry.duration);
            // A zero duration is allowed for full-day entries, where duration is zeroed, and for
            // Exact entries, where it is derived; other types require at least 1.
            durationInput.setMin(entry.isFullDay || recordType.equals(RecordType.Exact) ? 0L : 1L);
            durationInput.setOnTimeChangedListener(new TimeInput.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(long value) {
                    // Only the duration is stored; the start and end times are left unchanged.
                    entry.duration = value;
                }
            });
        }
    }

    @Override
    protected void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Each input needs the form enabled and not read-only, and the mode narrows this further;
        // e.g. an Exact, non-full-day entry enables the switch, the start date and both times,
        // while the end date and duration stay disabled.
        boolean editable = !viewMode.equals(ViewMode.ReadOnly);
        boolean isFullDay = entry.isFullDay;
        boolean isExact = recordType.equals(RecordType.Exact);

        isFullDayInput.setEnabled(enabled && editable);
        startDateInput.setEnabled(enabled && editable);
        startTimeInput.setEnabled(enabled && editable && !isFullDay && isExact);
        // The end date is editable only for full-day entries, matching the toggle listener;
        // single-day entries keep it pinned to the start date.
        endDateInput.setEnabled(enabled && editable && isFullDay);
        endTimeInput.setEnabled(enabled && editable && !isFullDay && isExact);
        durationInput.setEnabled(enabled && editable && !isFullDay && !isExact);
    }
}
