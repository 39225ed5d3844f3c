package ch.ireport.app.utility;

import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;

/**
 * This Utility helps to keep track of error messages returned by form validation
 */
public class FormValidationResult {

    /**
     * Starts true, and no method shown sets it back to true, so one instance serves one validation
     * pass.
     */
    protected boolean isValid = true;
    protected boolean isFocusSet = false;

    /**
     * Sets the error for a form element and remembers it. Also sets the focus.
     *
     * @param layout The TextInputLayout.
     * @param input  The input
     * @param msg    The error message
     */
    public void setError(TextInputLayout layout, TextInputEditText input, String msg) {
        setInvalid();
        layout.setError(msg);
        if (!isFocusSet) {
            // Focus goes to the first errored input that accepts it. If requestFocus fails, the
            // next error tries again.
            isFocusSet = input.requestFocus();
        }
    }

    /**
     * Hide all errors.
     *
     * @param  layout The TextInputLayout.
     */
    public void hideError(TextInputLayout layout) {
        // Remove error msgs.
        layout.setError(null);
        // Clears the message and disables the error state.
        layout.setErrorEnabled(false);
    }

    /**
     * Set the form to invalid.
     */
    public void setInvalid() {
        this.isValid = false;
    }

    /**
     * Returns true if no error was set, false otherwise.
     *
     * @return Valid
     */
    public boolean isValid() {
        return this.isValid;
    }
}
