/*
 * Holds one work type of a project with its hourly rate and mwst rate, filled from a JSONObject.
 * fromJson overwrites this instance key by key and returns this, or null after a JSONException,
 * keeping earlier fields. toString returns the name.
 */
package ch.ireport.app.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkTypeModel implements Serializable {

    /**
     * The same PmLaId key that TimerModel reads into workTypeId.
     */
    public static final String WORK_TYPE_ID = "PmLaId";
    public static final String PROJECT_ID = "ProjektId";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Beschreibung";
    public static final String HOURLY_RATE = "Stundenlohn";
    public static final String MWST_RATE = "MwstSatz";
    public static final String IS_ACTIVE = "IstAktiv";
    public static final String IS_FAVOURITE = "IstFavorit";
    public static final String NULL_STRING = "null";

    public int id = 0;
    public int projectId = 0;
    public String name = "";
    public String description = "";
    public double hourlyRate = 0.0;
    public double mwstRate = 0.0;
    public boolean isActive = true;
    public boolean isFavourite = false;

    @Override
    public String toString() {
        return name;
    }

    public WorkTypeModel fromJson(JSONObject obj) {
        WorkTypeModel model = this;
        try {
            // Ids and both rates skip the "null" check, so a JSON null there throws and the call
            // returns null.
            if (obj.has(WORK_TYPE_ID)) {
                this.id = obj.getInt(WORK_TYPE_ID);
            }
            if (obj.has(PROJECT_ID)) {
                this.projectId = obj.getInt(PROJECT_ID);
            }
            if (obj.has(NAME) && !obj.getString(NAME).equals(NULL_STRING)) {
                this.name = obj.getString(NAME);
            }
            if (obj.has(DESCRIPTION) && !obj.getString(DESCRIPTION).equals(NULL_STRING)) {
                this.description = obj.getString(DESCRIPTION);
            }
            // Rates are read as doubles, so an integer value such as 120 becomes 120.0.
            if (obj.has(HOURLY_RATE)) {
                this.hourlyRate = obj.getDouble(HOURLY_RATE);
            }
            if (obj.has(MWST_RATE)) {
                this.mwstRate = obj.getDouble(MWST_RATE);
            }
            if (obj.has(IS_ACTIVE) && !obj.getString(IS_ACTIVE).equals(NULL_STRING)) {
                this.isActive = obj.getBoolean(IS_ACTIVE);
            }
            // Defaults to false and stays false when the key is missing or its value reads as
            // "null".
            if (obj.has(IS_FAVOURITE) && !obj.getString(IS_FAVOURITE).equals(NULL_STRING)) {
                this.isFavourite = obj.getBoolean(IS_FAVOURITE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            model = null;
        }
        return model;

    }

}
