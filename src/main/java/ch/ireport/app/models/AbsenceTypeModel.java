/*
 * Serializable lookup entry for a kind of absence. fromJson lays the fields of a JSON object over
 * the defaults set in the constructor, and toString returns the name, so anything that renders the
 * object as text shows the name.
 */
package ch.ireport.app.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AbsenceTypeModel implements Serializable
{
    static public final String ABSENCE_TYPE_ID = "AbwesenheitsartId";
    static public final String NAME = "Name";
    static public final String IS_ACTIVE = "IstAktiv";
    static public final String IS_WORKLOAD_RELEVANT = "IstPensumrelevant";
    static public final String IS_BALANCE_RELEVANT = "IstSaldorelevant";

    static public final String NULL_STRING = "null";


    public int id;
    public String name;
    public boolean isActive;
    public boolean isWorklaodRelevant;
    public boolean isBalanceRelevant;

    public AbsenceTypeModel()
    {
        id = 0;
        name = "";
        // All three flags default to true, so a JSON object that omits them yields an active type
        // that counts for workload and balance.
        isActive = true;
        isWorklaodRelevant = true;
        isBalanceRelevant = true;
    }

    public String toString() {
        return name;
    }

    public AbsenceTypeModel fromJson(JSONObject json)
    {
        try
        {
            if (json.has(ABSENCE_TYPE_ID)) {
                id = json.getInt(ABSENCE_TYPE_ID);
            }

            // A JSON null comes back from getString as the text "null"; comparing against
            // NULL_STRING keeps the default instead of storing that text.
            if (json.has(NAME) && !json.getString(NAME).equals(NULL_STRING)) {
                name = json.getString(NAME);
            }

            if (json.has(IS_ACTIVE) && !json.getString(IS_ACTIVE).equals(NULL_STRING)) {
                isActive = json.getBoolean(IS_ACTIVE);
            }

            if (json.has(IS_WORKLOAD_RELEVANT) && !json.getString(IS_WORKLOAD_RELEVANT).equals(NULL_STRING)) {
                isWorklaodRelevant = json.getBoolean(IS_WORKLOAD_RELEVANT);
            }

            if (json.has(IS_BALANCE_RELEVANT) && !json.getString(IS_BALANCE_RELEVANT).equals(NULL_STRING)) {
                isBalanceRelevant = json.getBoolean(IS_BALANCE_RELEVANT);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Any malformed field makes the whole result null, even though earlier fields are
            // already set on this object.
            return null;
        }

        return this;
    }
}
