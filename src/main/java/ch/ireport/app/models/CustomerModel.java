/*
 * Holds one customer record and fills it from a JSONObject keyed by the constants below. fromJson
 * writes into this same instance key by key, in a fixed order. A field keeps its default when its
 * key is missing or its value reads as the text "null". The method returns this, or null after a
 * JSONException. getName builds the display text, and toString returns the same text.
 */
package ch.ireport.app.models;

import ch.ireport.app.enums.RecordType;
import ch.ireport.app.enums.Salutation;
import ch.ireport.app.enums.ValidationType;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerModel implements Serializable {

    public static final String CUSTOMER_ID = "KundeId";
    public static final String SALUTATION = "Anrede";
    public static final String FIRSTNAME = "Vorname";
    public static final String NAME = "Name";
    public static final String CUSTOMER_NUMBER = "Kundennummer";
    public static final String DESCRIPTION = "Beschreibung";
    public static final String VALIDATION_TYPE = "Validierungsart";
    public static final String RECORD_TYPE = "Zeiterfassungsart";
    public static final String IS_ACTIVE = "IstAktiv";
    public static final String IS_DEFAULT = "IstDefault";
    public static final String IS_A_PERSON = "IstJuristischePerson";
    public static final String IS_OVERTIME_ALLOWED = "DarfUeberzeitErfassen";
    /**
     * Each field's getString result is compared with this text; a match counts as no value, and
     * the field keeps its default.
     */
    public static final String NULL_STRING = "null";
    public int id = 0;
    /**
     * Stays null unless the JSON carries a salutation, so readers must handle null.
     */
    public Salutation salutation = null;
    public String firstname = "";
    public String name = "";
    public String number = "";
    public String description = "";
    public ValidationType validationType = ValidationType.Supervisor;
    public RecordType recordType = RecordType.Exact;
    public boolean isActive = true;
    public boolean isDefault = false;
    public boolean isAPerson = false;
    public boolean isOvertimeAllowed = true;

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Changes and returns this instead of a new object. A JSONException stops reading at the
     * failing key, so fields already set keep their new values while the method returns null.
     */
    public CustomerModel fromJson(JSONObject obj) {
        CustomerModel model = this;
        try {
            // The id is read without the "null" check, so it must be a number; a JSON null here
            // ends the parse with null.
            if (obj.has(CUSTOMER_ID)) {
                this.id = obj.getInt(CUSTOMER_ID);
            }
            if (obj.has(SALUTATION) && !obj.getString(SALUTATION).equals(NULL_STRING)) {
                this.salutation = Salutation.get(obj.getInt(SALUTATION));
            }
            if (obj.has(FIRSTNAME) && !obj.getString(FIRSTNAME).equals(NULL_STRING)) {
                this.firstname = obj.getString(FIRSTNAME);
            }
            if (obj.has(NAME) && !obj.getString(NAME).equals(NULL_STRING)) {
                this.name = obj.getString(NAME);
            }
            if (obj.has(CUSTOMER_NUMBER) && !obj.getString(CUSTOMER_NUMBER).equals(NULL_STRING)) {
                this.number = obj.getString(CUSTOMER_NUMBER);
            }
            if (obj.has(DESCRIPTION) && !obj.getString(DESCRIPTION).equals(NULL_STRING)) {
                this.description = obj.getString(DESCRIPTION);
            }
            // Enumerations arrive as integer codes, and each enum's get method maps the code to a
            // constant.
            if (obj.has(VALIDATION_TYPE) && !obj.getString(VALIDATION_TYPE).equals(NULL_STRING)) {
                this.validationType = ValidationType.get(obj.getInt(VALIDATION_TYPE));
            }
            if (obj.has(RECORD_TYPE) && !obj.getString(RECORD_TYPE).equals(NULL_STRING)) {
                this.recordType = RecordType.get(obj.getInt(RECORD_TYPE));
            }
            // A value that getBoolean can't read throws, which skips every later flag and returns
            // null.
            if (obj.has(IS_ACTIVE) && !obj.getString(IS_ACTIVE).equals(NULL_STRING)) {
                this.isActive = obj.getBoolean(IS_ACTIVE);
            }
            if (obj.has(IS_DEFAULT) && !obj.getString(IS_DEFAULT).equals(NULL_STRING)) {
                this.isDefault = obj.getBoolean(IS_DEFAULT);
            }
            if (obj.has(IS_A_PERSON) && !obj.getString(IS_A_PERSON).equals(NULL_STRING)) {
                this.isAPerson = obj.getBoolean(IS_A_PERSON);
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

    /**
     * Example: with isAPerson true, firstname "F" and name "N" give "F N"; with isAPerson false
     * the result is just "N". An empty firstname still adds the space, giving " N".
     */
    public String getName() {
        StringBuilder sb = new StringBuilder();
        if (isAPerson) {
            sb.append(firstname).append(" ");
        }
        sb.append(name);
        return sb.toString();
    }

}
