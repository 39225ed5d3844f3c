package ch.ireport.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import ch.ireport.app.R;
import ch.ireport.app.activities.SelectAbsenceTypeActivity;
import ch.ireport.app.activities.SelectActivity;
import ch.ireport.app.models.AbsenceTypeModel;
import ch.ireport.app.utility.RequestCodeUtility;

/**
 * An Absence Type Input is basically a input field with additional functionality. In this case, the functionality
 * implemented enables to launch a fragment that opens an absence selection activity.
 */
public class AbsenceTypeInput extends TextInputLayout {

    /**
     * Notified when a new absence type has been selected.
     */
    public interface OnAbsenceTypeChangedListener {
        void onAbsenceTypeChanged(AbsenceTypeModel value);
    }

    OnAbsenceTypeChangedListener listener;
    TextInputEditText input;
    AbsenceTypeModel value;
    int requestCode;
    boolean submitted;

    public AbsenceTypeInput(Context context) {
        super(context);
        init(context, null);
    }

    public AbsenceTypeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AbsenceTypeInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * value must be non-null, because its name is read directly. Revalidating shows an error only
     * after submission.
     */
    public void setValue(AbsenceTypeModel value) {
        this.value = value;
        this.input.setText(this.value.name);
        this.isValid();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner field is toggled, and that field's enabled state is what lets a click
        // open the selection.
        this.input.setEnabled(enabled);
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
        // Leaving the submitted state clears any visible error.
        if (!submitted) {
            hideErrors();
        }
    }

    public boolean isValid() {
        // A selection counts only with a positive id. The error shows only once the form has been
        // submitted.
        boolean isValid = this.value != null && this.value.id > 0;
        if (this.submitted && !isValid) {
            this.setError(getContext().getString(R.string.errorInvalidAbsenceType));
        } else {
            this.hideErrors();
        }
        return isValid;
    }

    public void setOnAbsenceTypeChangedListener(OnAbsenceTypeChangedListener listener) {
        this.listener = listener;
    }

    protected void init(final Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.input_select, this, true);
        // A placeholder model, so value is non-null before the first selection.
        this.value = new AbsenceTypeModel();
        this.input = this.findViewById(R.id.input);
        this.setAttributes(context, attrs);

        /*
         * Since this is a select input, this input element will later open
         * another activity where various Absence Types can be selected.
         */
        this.input.setEnabled(false);
        this.input.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires the hosting context to be a FragmentActivity, otherwise a
                // ClassCastException is thrown.
                final FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
                // A view cannot receive onActivityResult, so a headless fragment receives the
                // result on its behalf.
                final AuxiliaryFragment auxiliary = new AuxiliaryFragment();
                auxiliary.setOnResultListener(new AuxiliaryFragment.OnResultListener() {
                    @Override
                    public void onActivityResult(int fRequestCode, int resultCode, Intent data) {
                        // Only a result for the current request code, with RESULT_OK and a
                        // EXTRA_SELECTED_ITEM extra, is applied.
                        if (requestCode == fRequestCode && resultCode == Activity.RESULT_OK && data.hasExtra(SelectActivity.EXTRA_SELECTED_ITEM)) {
                            value = (AbsenceTypeModel) data.getSerializableExtra(SelectActivity.EXTRA_SELECTED_ITEM);
                            input.setText(value.name);
                            isValid();

                            // Callback if configured
                            if (listener != null) {
                                listener.onAbsenceTypeChanged(value);
                            }
                        }
                        // After any result for it, chosen or cancelled, the helper fragment removes
                        // itself, so that each click adds a fresh one.
                        fm.beginTransaction().remove(auxiliary).commit();
                    }
                });

                // Start a temporary auxiliary.
                fm.beginTransaction().add(auxiliary, "FRAGMENT_TAG").commit();
                // Attaches the fragment synchronously, because startActivityForResult needs an
                // attached fragment.
                fm.executePendingTransactions();

                // Start an auxiliary activity that lets the user select an Absence Type.
                requestCode = RequestCodeUtility.next();
                Intent intent = new Intent(getContext(), SelectAbsenceTypeActivity.class);
                // requestCode was stored in the field just above, so the helper's onActivityResult
                // can match it.
                auxiliary.startActivityForResult(intent, requestCode);
            }
        });
    }

    protected void setAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextInput);
            try {
                // Set hint.
                String hint = ta.getString(R.styleable.TextInput_hint);
                this.setHint(hint);
            } finally {
                // Don't forget to recycle TypedArray after usage.
                ta.recycle();
            }
        }
    }

    protected void hideErrors() {
        // Clears the message and disables the error state.
        this.setError(null);
        this.setErrorEnabled(false);
    }
}
