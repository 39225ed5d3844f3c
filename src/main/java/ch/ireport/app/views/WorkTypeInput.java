/*
 * Builds a labelled, read-only input for picking a work type that belongs to the project held in
 * the current value. A tap does something only when that project id is positive. It then adds a
 * headless AuxiliaryFragment, stores a new request code and launches SelectWorkTypeActivity for a
 * result through that fragment. The fragment's result callback checks the code, takes the selected
 * WorkTypeModel from the intent, updates the text, validates and tells the listener. setValue sets
 * the work type directly and does not call the listener. The missing-work-type error appears only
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
import ch.ireport.app.activities.SelectWorkTypeActivity;
import ch.ireport.app.models.WorkTypeModel;
import ch.ireport.app.utility.RequestCodeUtility;

public class WorkTypeInput extends TextInputLayout {
    TextInputEditText input;
    /**
     * Request code of the latest launch, compared in the result callback.
     */
    int requestCode;
    /**
     * Set to an empty WorkTypeModel by init; a pick replaces it with the model read from the
     * result intent.
     */
    WorkTypeModel value;
    OnWorkTypeChangedListener listener;
    boolean submitted;

    public WorkTypeInput(Context context) {
        super(context);
        init(context, null);
    }

    public WorkTypeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WorkTypeInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Builds a model from the three fields. The project id given here is what lets a later tap
     * open the selection screen.
     */
    public void setValue(int workTypeId, String workTypeName, int projectId) {
        WorkTypeModel workType = new WorkTypeModel();
        workType.id = workTypeId;
        workType.name = workTypeName;
        workType.projectId = projectId;
        this.setValue(workType);
    }

    public void setValue(WorkTypeModel value) {
        // Only a change of id or project replaces the value, so the same ids with a new name leave
        // the text unchanged. For example, with id 4 and project 2, setValue(4, "x", 2) is ignored
        // but setValue(5, "x", 2) applies.
        if (this.value.id != value.id || this.value.projectId != value.projectId) {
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
        // A work type counts only with an id above zero, so the model from init fails once
        // submitted unless a real one was set.
        boolean isValid = this.value != null && this.value.id > 0;
        if (this.submitted && !isValid)
            this.setError(this.getContext().getString(R.string.errorInvalidWorkType));
        else
            this.hideErrors();
        return isValid;
    }

    public void setOnWorkTypeChangedListener(OnWorkTypeChangedListener listener) {
        this.listener = listener;
    }

    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater
                .from(context)
                .inflate(R.layout.input_select, this, true);
        this.value = new WorkTypeModel();
        this.input = this.findViewById(R.id.input);
        this.setAttributes(context, attrs);
        this.input.setEnabled(false);
        this.input.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Without a positive project id the tap does nothing, because that id is what the
                // selection screen is given.
                if (WorkTypeInput.this.value.projectId > 0) {
                    FragmentActivity activity = (FragmentActivity)WorkTypeInput.this.getContext();
                    final FragmentManager fm = activity.getSupportFragmentManager();
                    // Headless fragment that receives the selection result and removes itself
                    final AuxiliaryFragment auxiliary = new AuxiliaryFragment();
                    auxiliary.setOnResultListener(new AuxiliaryFragment.OnResultListener() {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            // The request code must be the one issued for this click, so
                            // results from earlier picks are dropped.
                            if (WorkTypeInput.this.requestCode == requestCode && resultCode == Activity.RESULT_OK && data.hasExtra(SelectActivity.EXTRA_SELECTED_ITEM)) {
                                // The received model is stored as is, and the listener below gets
                                // this same instance.
                                WorkTypeInput.this.value = (WorkTypeModel)data.getSerializableExtra(SelectActivity.EXTRA_SELECTED_ITEM);
                                WorkTypeInput.this.input.setText(WorkTypeInput.this.value.name);
                                WorkTypeInput.this.isValid();
                                if (WorkTypeInput.this.listener != null)
                                    WorkTypeInput.this.listener.onWorkTypeChanged(WorkTypeInput.this.value);
                            }
                            // After any result for it, chosen or cancelled, the fragment removes
                            // itself, so that each click adds a fresh one.
                            fm.beginTransaction().remove(auxiliary).commit();
                        }
                    });
                    fm.beginTransaction().add(auxiliary, "AUXILIARY_FRAGMENT_WORK_TYPE").commit();
                    // Runs the add at once so the fragment is attached before
                    // startActivityForResult is called on it, since a detached fragment cannot
                    // start an activity.
                    fm.executePendingTransactions();
                    // Stored before the launch so the callback can match the code it receives.
                    WorkTypeInput.this.requestCode = RequestCodeUtility.next();
                    Intent intent = new Intent(WorkTypeInput.this.getContext(), SelectWorkTypeActivity.class);
                    // The selection screen receives the current project id as an extra.
                    intent.putExtra(SelectWorkTypeActivity.EXTRA_PROJECT_ID, WorkTypeInput.this.value.projectId);
                    auxiliary.startActivityForResult(intent, WorkTypeInput.this.requestCode);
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

    public interface OnWorkTypeChangedListener {
        void onWorkTypeChanged(WorkTypeModel value);
    }
}
