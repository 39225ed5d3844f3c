/*
 * Base fragment for one form input holding a value of type T. Subclasses are built with arguments
 * that carry an identifier and a hint, and onCreate reads them through setExtras. They call
 * onInputCreated once their view exists and onInputError to report a problem, and both pass the
 * identifier to the optional listener. The submitted flag lets a subclass decide whether
 * validation should show errors.
 */
package ch.ireport.app.inputs;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseInput<T> extends Fragment
{
    protected final static String EXTRA_IDENTIFIER = "identifier";
    protected final static String EXTRA_HINT = "hint";

    protected T value;
    protected String identifier;
    protected String hint;
    protected boolean submitted;

    protected OnInputCreatedListener createdListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Each creation starts unsubmitted, so errors stay hidden until the host calls
        // setSubmitted(true).
        submitted = false;

        setExtras();
    }

    protected void setExtras()
    {
        Bundle args = getArguments();
        // A missing bundle or missing key falls back to an empty string rather than null.
        this.identifier = (args != null && args.containsKey(EXTRA_IDENTIFIER)) ? args.getString(EXTRA_IDENTIFIER) : "";
        this.hint = (args != null && args.containsKey(EXTRA_HINT)) ? args.getString(EXTRA_HINT) : "";
    }

    public abstract void setValue(T value);
    public abstract void setVisibility(int visibility);
    public abstract void setEnabled(boolean enabled);
    public abstract void hideErrors();

    public void setSubmitted(boolean submitted)
    {
        this.submitted = submitted;
    }

    public boolean isValid()
    {
        return true;
    }



    protected void onInputCreated()
    {
        if (createdListener != null) {
            createdListener.onInputCreated(identifier);
        }
    }

    protected void onInputError(String errorMessage)
    {
        if (createdListener != null) {
            createdListener.onInputError(identifier, errorMessage);
        }
    }



    public interface OnInputCreatedListener
    {
        void onInputCreated(String identifier);
        void onInputError(String identifier, String errorMessage);
    }

    protected void setCreatedListener(OnInputCreatedListener listener) { this.createdListener = listener; }

}
