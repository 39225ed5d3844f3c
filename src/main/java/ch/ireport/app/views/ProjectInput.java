/*
 * Builds a labelled, read-only input for picking a project that belongs to the customer held in
 * the current value. A tap does something only when that customer id is positive. It then adds a
 * headless AuxiliaryFragment, stores a new request code and launches SelectProjectActivity for a
 * result through that fragment. The fragment's result callback checks the code, takes the selected
 * ProjectModel from the intent, updates the text, validates and tells the listener. setValue sets
 * the project directly and does not call the listener. The missing-project error appears only
 * after setSubmitted(true).
 */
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
import ch.ireport.app.activities.SelectProjectActivity;
import ch.ireport.app.models.ProjectModel;
import ch.ireport.app.utility.RequestCodeUtility;

public class ProjectInput extends TextInputLayout {
    TextInputEditText input;
    /**
     * Request code of the latest launch, compared in the result callback.
     */
    int requestCode;
    /**
     * Set to an empty ProjectModel by init; a pick replaces it with the model read from the result
     * intent.
     */
    ProjectModel value;
    OnProjectChangedListener listener;
    boolean submitted;

    public ProjectInput(Context context) {
        super(context);
        init(context, null);
    }

    public ProjectInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ProjectInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Builds a model from the three fields. The customer id given here is what lets a later tap
     * open the selection screen.
     */
    public void setValue(int projectId, String projectName, int customerId) {
        ProjectModel project = new ProjectModel();
        project.id = projectId;
        project.name = projectName;
        project.customerId = customerId;
        this.setValue(project);
    }

    public void setValue(ProjectModel value) {
        // Only a change of id or customer replaces the value, so the same ids with a new name
        // leave the text unchanged. For example, with id 4 and customer 2, setValue(4, "x", 2) is
        // ignored but setValue(5, "x", 2) applies.
        if (this.value.id != value.id || this.value.customerId != value.customerId) {
            this.value = value;
            this.input.setText(this.value.name);
            this.isValid();
        }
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
        // A project counts only with an id above zero, so the model from init fails once submitted
        // unless a real project was set.
        boolean isValid = this.value != null && this.value.id > 0;
        if (this.submitted && !isValid)
            this.setError(this.getContext().getString(R.string.errorInvalidProject));
        else
            this.hideErrors();
        return isValid;
    }

    public void setOnProjectChangedListener(OnProjectChangedListener listener) {
        this.listener = listener;
    }

    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater
                .from(context)
                .inflate(R.layout.input_select, this, true);
        this.value = new ProjectModel();
        this.input = this.findViewById(R.id.input);
        this.setAttributes(context, attrs);
        this.input.setEnabled(false);
        this.input.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Without a positive customer id the tap does nothing, because that id is what the
                // selection screen is given.
                if (ProjectInput.this.value.customerId > 0) {
                    FragmentActivity activity = (FragmentActivity)ProjectInput.this.getContext();
                    final FragmentManager fm = activity.getSupportFragmentManager();
                    // Headless fragment that receives the selection result and removes itself
                    final AuxiliaryFragment auxiliary = new AuxiliaryFragment();
                    auxiliary.setOnResultListener(new AuxiliaryFragment.OnResultListener() {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            // The request code must be the one issued for this click, so
                            // results from earlier picks are dropped.
                            if (ProjectInput.this.requestCode == requestCode && resultCode == Activity.RESULT_OK && data.hasExtra(SelectActivity.EXTRA_SELECTED_ITEM)) {
                                // The received model is stored as is, and the listener below gets
                                // this same instance.
                                ProjectInput.this.value = (ProjectModel)data.getSerializableExtra(SelectActivity.EXTRA_SELECTED_ITEM);
                                ProjectInput.this.input.setText(ProjectInput.this.value.name);
                                ProjectInput.this.isValid();
                                if (ProjectInput.this.listener != null)
                                    ProjectInput.this.listener.onProjectChanged(ProjectInput.this.value);
                            }
                            // After any result for it, chosen or cancelled, the fragment removes
                            // itself, so that each click adds a fresh one.
                            fm.beginTransaction().remove(auxiliary).commit();
                        }
                    });
                    fm.beginTransaction().add(auxiliary, "AUXILIARY_FRAGMENT_PROJECT").commit();
                    // Runs the add at once so the fragment is attached before
                    // startActivityForResult is called on it, since a detached fragment cannot
                    // start an activity.
                    fm.executePendingTransactions();
                    // Stored before the launch so the callback can match the code it receives.
                    ProjectInput.this.requestCode = RequestCodeUtility.next();
                    Intent intent = new Intent(ProjectInput.this.getContext(), SelectProjectActivity.class);
                    // The selection screen receives the current customer id as an extra.
                    intent.putExtra(SelectProjectActivity.EXTRA_CUSTOMER_ID, ProjectInput.this.value.customerId);
                    auxiliary.startActivityForResult(intent, ProjectInput.this.requestCode);
                }
            }
        });
    }

    protected void setAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray values = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.TextInput
            );
            try {
                // The hint comes from the TextInput styleable attributes.
                String hint = values.getString(R.styleable.TextInput_hint);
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

    public interface OnProjectChangedListener {
        void onProjectChanged(ProjectModel value);
    }
}
