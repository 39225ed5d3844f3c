/*
 * Provides the absence form on top of the shared absence/vacation form. It inflates its own layout
 * into the stub that the parent layout supplies, adds an absence-type input and loads the list of
 * absence types from the server. A change listener copies the type input's value into entry. save
 * and delete send entry to the server through request helpers, and only a response body of exactly
 * "1" counts as success. setEnabled enables the absence-type input only after a load has returned
 * more than one type.
 */
package ch.ireport.app.activities;

import android.os.Bundle;
import android.view.ViewStub;

import ch.ireport.app.R;
import ch.ireport.app.enums.RecordType;
import ch.ireport.app.enums.ViewMode;
import ch.ireport.app.factories.AbsenceModelFactory;
import ch.ireport.app.models.AbsenceModel;
import ch.ireport.app.models.AbsenceTypeModel;
import ch.ireport.app.requests.DeleteAbsenceRequest;
import ch.ireport.app.requests.GetAbsenceTypesRequest;
import ch.ireport.app.requests.InsertOrUpdateAbsenceRequest;
import ch.ireport.app.utility.SharedPreferencesUtility;
import ch.ireport.app.views.AbsenceTypeInput;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

public class AbsenceActivity extends AbsenceVacationActivity<AbsenceModel> {
    /**
     * Number of absence types from the last successful load; it is 0 until then, which keeps
     * setEnabled from enabling the type input.
     */
    protected int absenceTypeCount;
    protected AbsenceTypeInput absenceTypeInput;

    public AbsenceActivity() {
        super(new AbsenceModelFactory());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent onCreate inflates the shared layout that holds the content_absence_vacation
        // stub and reads the record type, so it must run before this lookup.
        super.onCreate(savedInstanceState);

        // Add the view for the current activity.
        ViewStub viewStub = findViewById(R.id.content_absence_vacation);
        if (viewStub == null) {
            reject(getString(R.string.errorLayout));
        } else {
            viewStub.setLayoutResource(R.layout.activity_absence);
            viewStub.inflate();

            setTitle(getString(R.string.absence));

            // Inputs must exist before initAbsenceTypes runs, because its callback writes into
            // absenceTypeInput and calls setEnabled.
            initInputs();
            initAbsenceTypes();
        }
    }

    @Override
    protected void initSharedPreferences() {
        // The parent's preference values are read first, and recordType is then taken from the
        // absence-specific key.
        super.initSharedPreferences();

        // Falls back to Exact when no preferences are available or the key is unset.
        recordType = sharedPref != null ?
                RecordType.get(sharedPref.getInt(SharedPreferencesUtility.ABSENCE_RECORD_TYPE, RecordType.Exact.getValue())) :
                RecordType.Exact;
    }

    @Override
    protected void setSubmitted(boolean submitted) {
        super.setSubmitted(submitted);

        // Keeps the absence-type input's submitted flag in step with the inherited inputs; the
        // parent isValid reaches this override when it calls setSubmitted(true).
        absenceTypeInput.setSubmitted(submitted);
    }

    @Override
    protected boolean isValid() {
        boolean isValid = super.isValid();
        // The parent result is only ever turned false here, so an invalid type fails the form even
        // when the dates and times pass.
        if (!absenceTypeInput.isValid()) {
            isValid = false;
        }

        return isValid;
    }

    @Override
    protected void save() {
        // Read-only entries are never sent; inputs are disabled while the request runs and
        // re-enabled on any failure so the user can try again.
        if (viewMode != ViewMode.ReadOnly && hasNetworkConnection()) {
            setEnabled(false);

            InsertOrUpdateAbsenceRequest.execute(entry, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Only a response body of exactly "1" counts as success; null, "0" or any
                    // other text takes the error path.
                    if (response != null && response.equals("1")) {
                        resolve(getString(R.string.successSaveAbsence));
                    } else {
                        setEnabled(true);
                        showError(getString(R.string.errorSaveAbsence));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setEnabled(true);
                    showError(getString(R.string.errorSaveAbsence));
                }
            }, this);
        }
    }

    @Override
    protected void delete() {
        // Only Edit mode allows deletion, so New and ReadOnly entries are skipped; the server
        // entry is identified by its hash.
        if (viewMode == ViewMode.Edit && hasNetworkConnection()) {
            setEnabled(false);

            DeleteAbsenceRequest.execute(entry.hash, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null && response.equals("1")) {
                        resolve(getString(R.string.successDeleteAbsence));
                    } else {
                        setEnabled(true);
                        showError(getString(R.string.errorDeleteAbsence));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setEnabled(true);
                    showError(getString(R.string.errorDeleteAbsence));
                }
            }, this);
        }
    }

    protected void initAbsenceTypes() {
        GetAbsenceTypesRequest.execute(new Response.Listener<Map<Integer, AbsenceTypeModel>>() {
            @Override
            public void onResponse(Map<Integer, AbsenceTypeModel> absenceTypes) {
                absenceTypeCount = absenceTypes.size();
                // For a new entry with exactly one type, that type is preselected if it is active;
                // e.g. a map holding only id 3 sets entry.absenceTypeId to 3 and fills the input.
                if (viewMode.equals(ViewMode.New) && absenceTypeCount == 1) {
                    AbsenceTypeModel absenceType = absenceTypes.entrySet().iterator().next().getValue();
                    if (absenceType.isActive) {
                        entry.absenceTypeId = absenceType.id;
                        entry.absenceType = absenceType.name;
                        absenceTypeInput.setValue(absenceType);
                    }
                }

                // Re-enables the form after loading; with absenceTypeCount of 0 or 1 the type
                // input still stays disabled.
                setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only an error is shown; absenceTypeCount keeps its previous value.
                showError(getString(R.string.errorLoadAbsenceTypes));
            }
        }, this);
    }

    @Override
    protected void initInputs() {
        super.initInputs();

        absenceTypeInput = findViewById(R.id.absence_type_input);
        if (absenceTypeInput == null) {
            reject(getString(R.string.errorLayout));
        } else {
            // Seeds the input from the id and name already stored in entry, so an existing entry
            // shows its type before the list has loaded.
            AbsenceTypeModel absenceType = new AbsenceTypeModel();
            absenceType.id = entry.absenceTypeId;
            absenceType.name = entry.absenceType;
            absenceTypeInput.setValue(absenceType);
            absenceTypeInput.setOnAbsenceTypeChangedListener(new AbsenceTypeInput.OnAbsenceTypeChangedListener() {
                @Override
                public void onAbsenceTypeChanged(AbsenceTypeModel value) {
                    entry.absenceTypeId = value.id;
                    entry.absenceType = value.name;
                }
            });
        }
    }

    @Override
    protected void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        boolean editable = !viewMode.equals(ViewMode.ReadOnly);
        // The type input is editable only when the form is enabled, not read-only, and more than
        // one type is available to choose from.
        absenceTypeInput.setEnabled(enabled && editable && absenceTypeCount > 1);
    }
}
