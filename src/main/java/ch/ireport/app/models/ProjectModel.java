/*
 * Holds one project and fills it from a JSONObject keyed by the constants below. fromJson
 * overwrites this instance field by field and skips absent keys and values that read as "null". It
 * converts the date strings through DateUtility. It returns this, or null after a JSONException,
 * keeping the fields read before the failure. toString returns the name.
 */
package ch.ireport.app.models;

import ch.ireport.app.enums.RecordType;
import ch.ireport.app.enums.ValidationType;
import ch.ireport.app.utility.DateUtility;

import java.io.Serializable;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectModel implements Serializable {

    public static final String PROJECT_ID = "ProjektId";
    public static final String CUSTOMER_ID = "KundeId";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Beschreibung";
    public static final String VALIDATION_TYPE = "Validierungsart";
    public static final String RECORD_TYPE = "Zeiterfassungsart";
    public static final String START_DATE = "Projektbeginn";
    public static final String END_DATE = "Projektende";
    public static final String LIMIT = "Kostendach";
    public static final String IS_ACTIVE = "IstAktiv";
    public static final String IS_DEFAULT = "IstDefault";
    public static final String IS_OVERTIME_ALLOWED = "DarfUeberzeitErfassen";
    public static final String NULL_STRING = "null";

    public int id = 0;
    /**
     * Read from the same KundeId key that CustomerModel uses for its own id.
     */
    public int customerId = 0;
    public String name = "";
    public String description = "";
    public ValidationType validationType = ValidationType.Supervisor;
    public RecordType recordType = RecordType.Exact;
    /**
     * Both dates default to the moment the object is created, not null, so a project with no dates
     * looks as if it starts and ends then.
     */
    public GregorianCalendar startDate = new GregorianCalendar();
    public GregorianCalendar endDate = new GregorianCalendar();
    public int limit = 0;
    public boolean isActive = true;
    public boolean isDefault = false;
    public boolean isOvertimeAllowed = true;

    @Override
    public String toString() {
        return name;
    }

    /**
     * Changes this and returns it. The order of reads matters, because a JSONException stops at
     * the failing key and returns null with earlier fields already changed.
     */
    public ProjectModel fromJson(JSONObject obj) {
        ProjectModel model = this;
        try {
            // Ids and the limit skip the "null" check and must be numbers; a JSON null there makes
            // the call return null.
            if (obj.has(PROJECT_ID)) {
                this.id = obj.getInt(PROJECT_ID);
            }
            if (obj.has(CUSTOMER_ID)) {
                this.customerId = obj.getInt(CUSTOMER_ID);
            }
            if (obj.has(NAME) && !obj.getString(NAME).equals(NULL_STRING)) {
                this.name = obj.getString(NAME);
            }
            if (obj.has(DESCRIPTION) && !obj.getString(DESCRIPTION).equals(NULL_STRING)) {
                this.description = obj.getString(DESCRIPTION);
            }
            if (obj.has(VALIDATION_TYPE) && !obj.getString(VALIDATION_TYPE).equals(NULL_STRING)) {
                this.validationType = ValidationType.get(obj.getInt(VALIDATION_TYPE));
            }
            if (obj.has(RECORD_TYPE) && !obj.getString(RECORD_TYPE).equals(NULL_STRING)) {
                this.recordType = RecordType.get(obj.getInt(RECORD_TYPE));
            }
            // The date text goes to DateUtility.toDate, and the calendar it returns replaces the
            // default.
            if (obj.has(START_DATE) && !obj.getString(START_DATE).equals(NULL_STRING)) {
                this.startDate = DateUtility.toDate(obj.getString(START_DATE));
            }
            if (obj.has(END_DATE) && !obj.getString(END_DATE).equals(NULL_STRING)) {
                this.endDate = DateUtility.toDate(obj.getString(END_DATE));
            }
            // limit is an int, so getInt truncates a fractional value: 1500.75 becomes 1500.
            if (obj.has(LIMIT)) {
                this.limit = obj.getInt(LIMIT);
            }
            if (obj.has(IS_ACTIVE) && !obj.getString(IS_ACTIVE).equals(NULL_STRING)) {
                this.isActive = obj.getBoolean(IS_ACTIVE);
            }
            if (obj.has(IS_DEFAULT) && !obj.getString(IS_DEFAULT).equals(NULL_STRING)) {
                this.isDefault = obj.getBoolean(IS_DEFAULT);
            }
            if (obj.has(IS_OVERTIME_ALLOWED) && !obj.getString(IS_OVERTIME_ALLOWED).equals(NULL_STRING)) {
                this.isOvertimeAllowed = obj.getBoolean(IS_OVERTIME_ALLOWED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            model = null;
        }
        return model;

    }

}
