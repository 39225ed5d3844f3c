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
import ch.ireport.app.activities.SelectActivity;
import ch.ireport.app.activities.SelectCustomerActivity;
import ch.ireport.app.models.CustomerModel;
import ch.ireport.app.utility.RequestCodeUtility;

/**
 * A CustomerInput is basically a input field with additional functionality. In this case, the functionality
 * implemented enables to launch a fragment that opens a customer selection activity.
 */
public class CustomerInput extends TextInputLayout {

    public interface OnCustomerChangedListener {
        void onCustomerChanged(CustomerModel value);
    }

    OnCustomerChangedListener listener;
    TextInputEditText input;
    CustomerModel value;
    int requestCode;
    boolean submitted;

    public CustomerInput(Context context) {
        super(context);
        init(context, null);
    }

    public CustomerInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomerInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Builds a model from the raw id and name. The id must be positive for isValid to pass.
     */
    public void setValue(int customerId, String customerName) {
        CustomerModel customer = new CustomerModel();
        customer.id = customerId;
        customer.name = customerName;
        this.setValue(customer);
    }

    /**
     * value must be non-null, because getName() is called on it. Revalidating shows an error only
     * after submission.
     */
    public void setValue(CustomerModel value) {
        this.value = value;
        this.input.setText(this.value.getName());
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
            this.hideErrors();
        }
    }

    public boolean isValid() {
        // A selection counts only with a positive id. The error shows only once the form has been
        // submitted.
        boolean isValid = this.value != null && this.value.id > 0;
        if (this.submitted && !isValid) {
            this.setError(getContext().getString(R.string.errorInvalidCustomer));
        } else {
            this.hideErrors();
        }
        return isValid;
    }

    public void setOnCustomerChangedListener(OnCustomerChangedListener listener) {
        this.listener = listener;
    }

    protected void init(final Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.input_select, this, true);
        // A placeholder model, so value is non-null before the first selection.
        this.value = new CustomerModel();
        this.input = this.findViewById(R.id.input);

        // Loads the custom attributes.
        this.setAttributes(context, attrs);

        /*
         * Since this is a select input, this input element will later open
         * another activity where various Customers can be selected.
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
                            value = (CustomerModel) data.getSerializableExtra(SelectActivity.EXTRA_SELECTED_ITEM);
                            input.setText(value.getName());
                            isValid();

                            // Callback if configured
                            if (listener != null) {
                                listener.onCustomerChanged(value);
                            }
                        }
                        // After any result for it, chosen or cancelled, the helper fragment removes
                        // itself, so that each click adds a fresh one.
                        fm.beginTransaction().remove(auxiliary).commit();
                    }
                });

                // Start a temporary auxiliary.
                fm.beginTransaction().add(auxiliary, "AUXILIARY_FRAGMENT_CUSTOMER").commit();
                // Attaches the fragment synchronously, because startActivityForResult needs an
                // attached fragment.
                fm.executePendingTransactions();

                // Start an auxiliary activity that lets the user select a customer.
                requestCode = RequestCodeUtility.next();
                Intent intent = new Intent(getContext(), SelectCustomerActivity.class);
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
