/*
 * Shows a 24-hour time picker dialog preset from a number of seconds passed to newInstance. The
 * time the user picks goes to the first listener found: the one given to newInstance, then the
 * hosting activity if it implements OnTimeSetListener, then this fragment. The listener is held
 * only in a field, so onCreate closes a rebuilt picker that has neither of the first two.
 */
package ch.ireport.app.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    /**
     * Bundle key for the preset time in seconds; it survives recreation, unlike the listener.
     */
    private static final String INITIAL_TIME = "InitialTime";
    private TimePickerDialog.OnTimeSetListener onTimeSetListener = null;

    public static TimePickerFragment newInstance() {
        // Presets the dialog to 0 seconds, that is 00:00.
        return newInstance(0L);
    }

    public static TimePickerFragment newInstance(long time) {
        return newInstance(time, null);
    }

    public static TimePickerFragment newInstance(long time, TimePickerDialog.OnTimeSetListener onTimeSetListener) {
        TimePickerFragment timePicker = new TimePickerFragment();
        timePicker.setOnTimeSetListener(onTimeSetListener);
        Bundle bundle = new Bundle();
        bundle.putLong(INITIAL_TIME, time);
        timePicker.setArguments(bundle);
        return timePicker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker that the system rebuilt has lost the listener of newInstance. It closes rather
        // than take a time that would reach no field; the field opens a new one.
        if (savedInstanceState != null && onTimeSetListener == null && !(getActivity() instanceof OnTimeSetListener)) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // The preset is split into hours and minutes of seconds; for example 45300 gives hour 12
        // and minute 35, since 45300 / 3600 is 12 remainder 2100 and 2100 / 60 is 35. Long
        // division already drops the remainder, so Math.floor does not change the values.
        long time = this.getArguments().getLong(INITIAL_TIME);
        int hour = (int) Math.floor(time / 3600);
        int minute = (int) Math.floor((time % 3600) / 60);
        if (onTimeSetListener == null) {
            if (getActivity() instanceof OnTimeSetListener) {
                return new TimePickerDialog(getActivity(), (OnTimeSetListener) getActivity(), hour, minute, true);
            } else {
                // The dialog reports to onTimeSet below, which does nothing with the time.
                return new TimePickerDialog(getActivity(), this, hour, minute, true);
            }
        } else {
            return new TimePickerDialog(getActivity(), onTimeSetListener, hour, minute, true);
        }
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

    }

    private void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener onTimeSetListener) {
        this.onTimeSetListener = onTimeSetListener;
    }
}
