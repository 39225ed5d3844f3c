/*
 * Shows a date picker dialog whose starting day and optional bounds come from its arguments. The
 * chosen date goes to the listener given in newInstance, else to the host activity when it
 * implements the listener, else to this fragment's own empty onDateSet. onCreateDialog resolves
 * each of the three dates with fallbacks to today or DateUtility's limits, moves the starting day
 * into the bounds, and tags the picker with the fragment's tag so that one listener can tell
 * pickers apart.
 */
package ch.ireport.app.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import ch.ireport.app.utility.DateUtility;

import java.util.GregorianCalendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    protected static final String EXTRA_DATE = "date";
    protected static final String EXTRA_MIN = "min";
    protected static final String EXTRA_MAX = "max";

    protected DatePickerDialog.OnDateSetListener onDateSetListener;

    /**
     * Null dates are left out of the bundle and later replaced by today or DateUtility's bounds.
     * The listener lives only in a field, so a re-created fragment falls back to the activity, or
     * closes.
     */
    public static DatePickerFragment newInstance(GregorianCalendar currentDate, DatePickerDialog.OnDateSetListener listener, GregorianCalendar min, GregorianCalendar max) {
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.setOnDateSetListener(listener);
        Bundle bundle = new Bundle();
        if(currentDate != null) {
            bundle.putSerializable(EXTRA_DATE, currentDate);
        }
        if(min != null) {
            bundle.putSerializable(EXTRA_MIN, min);
        }
        if(max != null) {
            bundle.putSerializable(EXTRA_MAX, max);
        }
        datePicker.setArguments(bundle);
        return datePicker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker that the system rebuilt without a listener closes rather than take a date that
        // would reach nothing.
        if (savedInstanceState != null && onDateSetListener == null && !(getActivity() instanceof DatePickerDialog.OnDateSetListener)) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog the base class builds is discarded; the one created below is returned
        // instead.
        super.onCreateDialog(savedInstanceState);

        // Use the given date, or today, as the default date in the picker
        GregorianCalendar currentDate;
        if (getArguments() != null && getArguments().containsKey(EXTRA_DATE)) {
            currentDate = (GregorianCalendar) getArguments().getSerializable(EXTRA_DATE);
        } else {
            currentDate = DateUtility.today();
        }
        // Second guard, for a key that is present but holds null.
        if(currentDate == null) {
            currentDate = DateUtility.today();
        }

        // Use the default min and max dates as boundaries
        GregorianCalendar min;
        if (getArguments() != null && getArguments().containsKey(EXTRA_MIN)) {
            min = (GregorianCalendar) getArguments().getSerializable(EXTRA_MIN);
        } else {
            min = DateUtility.min();
        }
        if(min == null) {
            min = DateUtility.min();
        }
        GregorianCalendar max;
        if (getArguments() != null && getArguments().containsKey(EXTRA_MAX)) {
            max = (GregorianCalendar) getArguments().getSerializable(EXTRA_MAX);
        } else {
            max = DateUtility.max();
        }
        if(max == null) {
            max = DateUtility.max();
        }

        // A bound counts only when it is stricter than DateUtility's own limit. Example: with min
        // on the 10th and a given day of the 5th, the dialog opens on the 10th.
        boolean hasMin = false;
        if (min.getTimeInMillis() > DateUtility.min().getTimeInMillis()) {
            hasMin = true;
            if (min.getTimeInMillis() > currentDate.getTimeInMillis()) {
                currentDate = (GregorianCalendar) min.clone();
            }
        }
        boolean hasMax = false;
        // Checked after min, so when min lies after max the starting day ends up at max.
        if (max.getTimeInMillis() < DateUtility.max().getTimeInMillis()) {
            hasMax = true;
            if (max.getTimeInMillis() < currentDate.getTimeInMillis()) {
                currentDate = (GregorianCalendar) max.clone();
            }
        }

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog;
        // Listener priority: the one from newInstance, then the host activity, then this
        // fragment's empty onDateSet.
        if (onDateSetListener == null) {
            if (getActivity() instanceof DatePickerDialog.OnDateSetListener) {
                // GregorianCalendar.MONTH counts from 0, the same as DatePickerDialog's month
                // argument.
                dialog = new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), currentDate.get(GregorianCalendar.YEAR), currentDate.get(GregorianCalendar.MONTH), currentDate.get(GregorianCalendar.DATE));
            } else {
                dialog = new DatePickerDialog(getActivity(), this, currentDate.get(GregorianCalendar.YEAR), currentDate.get(GregorianCalendar.MONTH), currentDate.get(GregorianCalendar.DATE));
            }
        } else {
            dialog = new DatePickerDialog(getActivity(), onDateSetListener, currentDate.get(GregorianCalendar.YEAR), currentDate.get(GregorianCalendar.MONTH), currentDate.get(GregorianCalendar.DATE));
        }

        DatePicker picker = dialog.getDatePicker();
        // The fragment tag passed to show() travels on the picker; CalendarFragment.onDateSet is
        // one listener that checks it.
        picker.setTag(getTag());
        if (hasMin) {
            picker.setMinDate(DateUtility.crop(min).getTimeInMillis());
        }
        if (hasMax) {
            picker.setMaxDate(DateUtility.crop(max).getTimeInMillis());
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // fallback when neither a listener nor the activity handles the selected date
    }

    /**
     * Must be called before the dialog is created, since onCreateDialog reads the field at that
     * point.
     */
    protected void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.onDateSetListener = listener;
    }
}
