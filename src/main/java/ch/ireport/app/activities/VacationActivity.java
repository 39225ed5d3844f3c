package ch.ireport.app.activities;

import android.os.Bundle;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.Switch;

import ch.ireport.app.R;
import ch.ireport.app.enums.RecordType;
import ch.ireport.app.enums.ViewMode;
import ch.ireport.app.factories.VacationModelFactory;
import ch.ireport.app.models.VacationModel;
import ch.ireport.app.requests.DeleteVacationRequest;
import ch.ireport.app.requests.InsertOrUpdateVacationRequest;
import ch.ireport.app.utility.SharedPreferencesUtility;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * This activity lets the user create, edit or delete a vacation entry, including
 * whether the vacation is unpaid.
 *
 * The activity is aware of the user's current view mode: Create, Edit, or ReadOnly.
 * Saving is not possible in ReadOnly mode, deleting only in Edit mode.
 *
 * Derives from AbsenceVacationActivity.
 */
public class VacationActivity extends AbsenceVacationActivity<VacationModel> {

    /**
     * Indicates whether the vacation is unpaid
     */
    protected Switch isUnpaidInput;


    public VacationActivity() {
        // Hands a VacationModelFactory to AbsenceVacationActivity.
        super(new VacationModelFactory());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared layout leaves a stub for type-specific content. The vacation inputs exist
        // only after it is inflated, so initInputs must run afterwards.
        ViewStub content = findViewById(R.id.content_absence_vacation);
        if (content == null) {
            // A missing stub ends the activity through reject, and initInputs is skipped.
            reject(getString(R.string.errorLayout));
        } else {
            content.setLayoutResource(R.layout.activity_vacation);
            content.inflate();
            setTitle(getString(R.string.vacation));
            initInputs();
        }
    }


    /**
     * Reads the record type from shared preferences, defaulting to Duration.
     */
    @Override
    protected void initSharedPreferences() {
        super.initSharedPreferences();
        // Falls back to Duration when there are no shared preferences or the key holds no value.
        recordType = sharedPref != null ? RecordType.get(sharedPref.getInt(SharedPreferencesUtility.VACATION_RECORD_TYPE, RecordType.Duration.getValue())) : RecordType.Duration;
    }


    /**
     * Saves the edited vacation request or the newly created one.
     *
     * Entry should have valid data by this point
     *
     * Displays an error to the user if saving failed.
     *
     * If the request was successful, returns a success message to the calling activity
     */
    @Override
    protected void save() {
        // In ReadOnly mode, or without a network connection, the request is skipped.
        if (viewMode != ViewMode.ReadOnly && hasNetworkConnection()) {
            // Inputs stay disabled while the request runs. Every failure path re-enables them so
            // the user can retry; success finishes the activity instead.
            setEnabled(false);
            InsertOrUpdateVacationRequest.execute(entry, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Only the exact body "1" counts as success; any other body, including null,
                    // is handled as a failure.
                    if (response != null && response.equals("1")) {
                        resolve(getString(R.string.successSaveVacation));
                    } else {
                        setEnabled(true);
                        showError(getString(R.string.errorSaveVacation));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setEnabled(true);
                    showError(getString(R.string.errorSaveVacation));
                }
            }, this);
        }
    }


    /**
     * Deletes a vacation request
     *
     * Only allows the user to delete vacation, if the entry exists on the server
     * i.e.: ViewMode is Edit
     *
     * Displays an error to the user if deleting failed.
     *
     * If the request was successful, returns a success message to the calling activity
     */
    @Override
    protected void delete() {
        // Only Edit mode has an entry on the server; its hash identifies the entry to delete.
        if (viewMode == ViewMode.Edit && hasNetworkConnection()) {
            setEnabled(false);
            DeleteVacationRequest.execute(entry.hash, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null && response.equals("1")) {
                        resolve(getString(R.string.successDeleteVacation));
                    } else {
                        setEnabled(true);
                        showError(getString(R.string.errorDeleteVacation));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setEnabled(true);
                    showError(getString(R.string.errorDeleteVacation));
                }
            }, this);
        }
    }


    /**
     * Initializes the unpaid vacation toggle.
     *
     * Called in the VacationActivity's onCreate method
     * (must be called after the vacation layout has been inflated)
     */
    @Override
    protected void initInputs() {
        // setEnabled at the end of this method touches isUnpaidInput, so it must run only after
        // the switch has been found.
        super.initInputs();
        isUnpaidInput = findViewById(R.id.is_unpaid_input);
        if (isUnpaidInput == null) {
            reject(getString(R.string.errorLayout));
        } else {
            isUnpaidInput.setChecked(entry.isUnpaid);
            isUnpaidInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean value) {
                    // The switch writes straight into entry; nothing is sent until save.
                    entry.isUnpaid = value;
                }
            });
            setEnabled(true);
        }
    }


    /**
     * Enables or disables the inputs; the unpaid toggle stays disabled in ReadOnly mode.
     *
     * @param enabled Whether the inputs should be currently enabled or disabled
     */
    @Override
    protected void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Even when enabled is true, the toggle stays disabled in ReadOnly mode.
        boolean editable = !viewMode.equals(ViewMode.ReadOnly);
        isUnpaidInput.setEnabled(enabled && editable);
    }
}
