/*
 * Holds a user's e-mail, names, a location flag, permissions to create, edit and delete time
 * records, and the record types for absences and vacations. fromJson overwrites this instance key
 * by key and skips absent keys and values that read as "null". It returns this, or null after a
 * JSONException.
 */
package ch.ireport.app.models;

import ch.ireport.app.enums.RecordType;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoModel {

    public static final String EMAIL = "Email";
    public static final String FIRSTNAME = "Vorname";
    public static final String LASTNAME = "Nachname";
    public static final String IS_LOCATION_ENABLED = "GpsStandortSpeichern";
    public static final String IS_CREATE_TIME_ENABLED = "DarfLeistungenManuellErfassen";
    public static final String IS_EDIT_TIME_ENABLED = "DarfLeistungBearbeiten";
    public static final String IS_DELETE_TIME_ENABLED = "DarfLeistungenLoeschen";
    public static final String ABSENCE_RECORD_TYPE = "Abwesenheitserfassungsart";
    public static final String VACATION_RECORD_TYPE = "Ferienerfassungsart";
    public static final String NULL_STRING = "null";

    public String email = "";
    public String firstname = "";
    public String lastname = "";
    /**
     * Defaults for keys the JSON leaves out: location is off, and the three time permissions are
     * on.
     */
    public boolean isLocationEnabled = false;
    public boolean isCreateTimeEnabled = true;
    public boolean isEditTimeEnabled = true;
    public boolean isDeleteTimeEnabled = true;
    /**
     * Absences default to Exact and vacations to Duration until the JSON supplies a code.
     */
    public RecordType absenceRecordType = RecordType.Exact;
    public RecordType vacationRecordType = RecordType.Duration;

    /**
     * Fields are read in order. A JSONException stops at the failing key, keeps what was already
     * read and returns null.
     */
    public UserInfoModel fromJson(JSONObject obj) {
        UserInfoModel model = this;
        try {
            if (obj.has(EMAIL) && !obj.getString(EMAIL).equals(NULL_STRING)) {
                this.email = obj.getString(EMAIL);
            }
            if (obj.has(FIRSTNAME) && !obj.getString(FIRSTNAME).equals(NULL_STRING)) {
                this.firstname = obj.getString(FIRSTNAME);
            }
            if (obj.has(LASTNAME) && !obj.getString(LASTNAME).equals(NULL_STRING)) {
                this.lastname = obj.getString(LASTNAME);
            }
            // getBoolean reads JSON booleans and also the strings "true" and "false".
            if (obj.has(IS_LOCATION_ENABLED) && !obj.getString(IS_LOCATION_ENABLED).equals(NULL_STRING)) {
                this.isLocationEnabled = obj.getBoolean(IS_LOCATION_ENABLED);
            }
            if (obj.has(IS_CREATE_TIME_ENABLED) && !obj.getString(IS_CREATE_TIME_ENABLED).equals(NULL_STRING)) {
                this.isCreateTimeEnabled = obj.getBoolean(IS_CREATE_TIME_ENABLED);
            }
            if (obj.has(IS_EDIT_TIME_ENABLED) && !obj.getString(IS_EDIT_TIME_ENABLED).equals(NULL_STRING)) {
                this.isEditTimeEnabled = obj.getBoolean(IS_EDIT_TIME_ENABLED);
            }
            if (obj.has(IS_DELETE_TIME_ENABLED) && !obj.getString(IS_DELETE_TIME_ENABLED).equals(NULL_STRING)) {
                this.isDeleteTimeEnabled = obj.getBoolean(IS_DELETE_TIME_ENABLED);
            }
            // Unlike the other keys, the two record types have no "null" check, so a JSON null
            // code ends the parse with null.
            if (obj.has(ABSENCE_RECORD_TYPE)) {
                this.absenceRecordType = RecordType.get(obj.getInt(ABSENCE_RECORD_TYPE));
            }
            if (obj.has(VACATION_RECORD_TYPE)) {
                this.vacationRecordType = RecordType.get(obj.getInt(VACATION_RECORD_TYPE));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            model = null;
        }
        return model;
    }
}
