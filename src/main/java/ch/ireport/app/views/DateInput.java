/*
 * Combines a read-only text field with a date picker dialog to make a labelled date input, holding
 * a GregorianCalendar value checked against inclusive min and max bounds. Tapping the field shows
 * a DatePickerFragment under a fresh random tag. The picker reports back through onDateSet, which
 * acts only on a picker whose tag matches that identifier: it stores the date, refreshes the text,
 * validates and passes a copy to the listener. Validation runs after every change, but the error
 * text appears only once setSubmitted(true) has been called.
 */
package ch.ireport.app.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import ch.ireport.app.R;
import ch.ireport.app.fragments.DatePickerFragment;
import ch.ireport.app.utility.DateUtility;

import java.util.GregorianCalendar;
import java.util.UUID;

public class DateInput extends TextInputLayout implements DatePickerDialog.OnDateSetListener {
    TextInputEditText input;
    String identifier;
    /**
     * init sets value to the current time and min and max to DateUtility's bounds, so isValid can
     * compare all three right after construction.
     */
    GregorianCalendar value, min, max;
    OnDateChangedListener listener;
    boolean submitted;

    public DateInput(Context context) {
        super(context);
        init(context, null);
    }

    public DateInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DateInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setValue(GregorianCalendar value) {
        // Stores a copy, so later changes to the caller's calendar do not alter this input; a null
        // argument throws here.
        this.value = (GregorianCalendar)value.clone();
        this.input.setText(DateUtility.toDisplayString(this.value));
        this.isValid();
    }

    public void setMin(GregorianCalendar min) {
        this.min = (GregorianCalendar)min.clone();
        this.isValid();
    }

    public void setMax(GregorianCalendar max) {
        this.max = (GregorianCalendar)max.clone();
        this.isValid();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner field changes. init disables it, so the picker cannot be opened until
        // this is called with true.
        this.input.setEnabled(enabled);
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
        if (!submitted)
            this.hideErrors();
    }

    public boolean isValid() {
        // Bounds are inclusive and compared in milliseconds, so time of day counts: with max at
        // noon of a day, midnight of that day passes but 13:00 fails.
        boolean isValid = this.value.getTimeInMillis() >= this.min.getTimeInMillis() && this.value.getTimeInMillis() <= this.max.getTimeInMillis();
        if (this.submitted && !isValid)
            this.setError(this.getContext().getString(R.string.errorInvalidDate));
        else
            this.hideErrors();
        return isValid;
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The tag must equal the identifier issued by the latest click; a picker carrying any
        // other tag is ignored.
        if (datePicker.getTag().equals(this.identifier)) {
            // DatePicker months are zero-based like Calendar's, so 14 February arrives as month 1;
            // the new value sits at midnight of that day.
            this.value = new GregorianCalendar(year, month, day);
            this.input.setText(DateUtility.toDisplayString(this.value));
            this.isValid();
            if (this.listener != null)
                this.listener.onDateChanged((GregorianCalendar)this.value.clone());
        }
    }

    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater
                .from(context)
                .inflate(R.layout.input_date, this, true);
        this.value = new GregorianCalendar();
        this.min = DateUtility.min();
        this.max = DateUtility.max();
        // Works only after the inflate above has attached the layout's children to this view.
        this.input = this.findViewById(R.id.input);
        this.setAttributes(context, attrs);
        this.input.setText(DateUtility.toDisplayString(this.value));
        this.input.setEnabled(false);
        final DateInput input = this;
        this.input.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                DatePickerFragment dialog = DatePickerFragment.newInstance(DateInput.this.value, input, DateInput.this.min, DateInput.this.max);
                // The view must live in a FragmentActivity, or this cast throws.
                FragmentActivity activity = (FragmentActivity)DateInput.this.getContext();
                // A new identifier per click becomes the dialog fragment's tag and is the value
                // onDateSet compares against.
                DateInput.this.identifier = UUID.randomUUID().toString();
                dialog.show(activity.getSupportFragmentManager(), DateInput.this.identifier);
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
                String hint = values.getString(R.styleable.DateInput_hint);
                this.setHint(hint);
            }

            finally {
                // Recycling in finally returns the TypedArray even if reading the hint throws.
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

    public interface OnDateChangedListener {
        void onDateChanged(GregorianCalendar value);
    }
}
