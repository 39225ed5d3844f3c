/*
 * Provides a labelled, read-only time input whose value is the long that TimeUtility.toSeconds
 * builds from hours and minutes, checked against inclusive min and max bounds. Tapping opens a
 * TimePickerFragment under a fresh random tag, with this view as its listener. onTimeSet stores
 * the picked time, refreshes the text, validates and notifies the listener. The error text appears
 * only after setSubmitted(true).
 */
package ch.ireport.app.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import ch.ireport.app.R;
import ch.ireport.app.fragments.TimePickerFragment;
import ch.ireport.app.utility.TimeUtility;

import java.util.UUID;

public class TimeInput extends TextInputLayout implements TimePickerDialog.OnTimeSetListener {
    TextInputEditText input;
    String identifier;
    /**
     * min and max start at the extremes of long, so every value passes until bounds are set.
     */
    long value, min, max;
    OnTimeChangedListener listener;
    boolean submitted;

    public TimeInput(Context context) {
        super(context);
        init(context, null);
    }

    public TimeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TimeInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Does not call the listener; only a pick through the dialog does.
     */
    public void setValue(long value) {
        this.value = value;
        this.input.setText(TimeUtility.toTime(this.value));
        this.isValid();
    }

    public void setMin(long min) {
        this.min = min;
        this.isValid();
    }

    public void setMax(long max) {
        this.max = max;
        this.isValid();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.input.setEnabled(enabled);
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
        if (!submitted)
            this.hideErrors();
    }

    public boolean isValid() {
        // Inclusive on both ends: with min 100 and max 200, the value 200 passes and 201 fails.
        boolean isValid = this.value >= this.min && this.value <= this.max;
        if (this.submitted && !isValid)
            this.setError(this.getContext().getString(R.string.errorInvalidTime));
        else
            this.hideErrors();
        return isValid;
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
        // Seconds are fixed at 0, because the picker supplies only hours and minutes.
        this.value = TimeUtility.toSeconds(hours, minutes, 0);
        this.input.setText(TimeUtility.toTime(this.value));
        this.isValid();
        if (this.listener != null)
            this.listener.onTimeChanged(this.value);
    }

    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater
                .from(context)
                .inflate(R.layout.input_time, this, true);
        // Starts at 0 and is shown through TimeUtility.toTime before any pick.
        this.value = 0L;
        this.min = Long.MIN_VALUE;
        this.max = Long.MAX_VALUE;
        this.input = this.findViewById(R.id.input);
        this.setAttributes(context, attrs);
        this.input.setText(TimeUtility.toTime(this.value));
        // Starts disabled, so the dialog cannot open until setEnabled(true).
        this.input.setEnabled(false);
        final TimeInput input = this;
        this.input.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The dialog opens at the current value, and this view receives the result through
                // onTimeSet.
                TimePickerFragment dialog = TimePickerFragment.newInstance(TimeInput.this.value, input);
                FragmentActivity activity = (FragmentActivity)TimeInput.this.getContext();
                // A new random tag for each click's dialog fragment.
                TimeInput.this.identifier = UUID.randomUUID().toString();
                dialog.show(activity.getSupportFragmentManager(), TimeInput.this.identifier);
            }
        });
    }

    protected void setAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray values = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.DateInput
            );
            try {
                // The hint is read from the DateInput styleable attributes.
                String hint = values.getString(R.styleable.DateInput_hint);
                this.setHint(hint);
            }

            finally {
                values.recycle();
            }
        }
    }

    /**
     * Clears the message and also turns off the space the layout keeps for errors.
     */
    protected void hideErrors() {
        this.setError(null);
        this.setErrorEnabled(false);
    }

    public interface OnTimeChangedListener {
        void onTimeChanged(long value);
    }
}
