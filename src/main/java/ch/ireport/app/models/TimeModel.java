/*
 * Calendar entry for recorded work time. It adds customer, project, work type, overtime and a
 * location to the fields of CalendarEntryModel. fromJson lets the parent read first, then reads
 * its own keys into this instance. toMap extends the parent's map with the same keys, all as text.
 * The second constructor lets subclasses choose another entry type.
 */
package ch.ireport.app.models;

import ch.ireport.app.enums.CalendarEntryType;
import ch.ireport.app.utility.TimeUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeModel extends CalendarEntryModel {

    /**
     * This key's value is stored in the inherited id field.
     */
    public static final String TIME_ID = "LeistungId";
    public static final String CUSTOMER_ID = "KundeId";
    public static final String CUSTOMER = "Kunde";
    public static final String PROJECT_ID = "ProjektId";
    public static final String PROJECT = "Projekt";
    public static final String WORK_TYPE_ID = "ProjektmitarbeiterLeistungsartId";
    public static final String WORK_TYPE = "Leistungsart";
    public static final String OVERTIME = "AngeordneteUeberzeit";
    public static final String LATITUDE = "Latitude";
    public static final String LONGITUDE = "Longitude";

    public int customerId = 0;
    public String customer = "";
    public int projectId = 0;
    public String project = "";
    public int workTypeId = 0;
    public String workType = "";
    /**
     * Overtime in seconds, converted in by TimeUtility.toSeconds and back out by
     * TimeUtility.toTime.
     */
    public long overtime = 0L;
    public double latitude = 0.0;
    public double longitude = 0.0;

    public TimeModel() {
        this(CalendarEntryType.Time);
    }

    public TimeModel(CalendarEntryType type) {
        super(type);
    }

    /**
     * Three display lines: customer, project, work type.
     */
    @Override
    public List<String> getDescriptionList() {
        List<String> descriptionList = new ArrayList<>();
        descriptionList.add(this.customer);
        descriptionList.add(this.project);
        descriptionList.add(this.workType);
        return descriptionList;
    }

    /**
     * Unlike CustomerModel and ProjectModel, this method returns this on every path. A
     * JSONException is only printed: fields read before it keep their new values, and later fields
     * keep their old ones.
     */
    @Override
    public TimeModel fromJson(JSONObject obj) {
        super.fromJson(obj);
        try {
            // Read after super.fromJson, so a LeistungId replaces any id the parent assigned.
            if (obj.has(TIME_ID)) {
                this.id = obj.getInt(TIME_ID);
            }
            if (obj.has(CUSTOMER_ID)) {
                this.customerId = obj.getInt(CUSTOMER_ID);
            }
            if (obj.has(CUSTOMER) && !obj.getString(CUSTOMER).equals(NULL_STRING)) {
                this.customer = obj.getString(CUSTOMER);
            }
            if (obj.has(PROJECT_ID)) {
                this.projectId = obj.getInt(PROJECT_ID);
            }
            if (obj.has(PROJECT) && !obj.getString(PROJECT).equals(NULL_STRING)) {
                this.project = obj.getString(PROJECT);
            }
            if (obj.has(WORK_TYPE_ID)) {
                this.workTypeId = obj.getInt(WORK_TYPE_ID);
            }
            if (obj.has(WORK_TYPE) && !obj.getString(WORK_TYPE).equals(NULL_STRING)) {
                this.workType = obj.getString(WORK_TYPE);
            }
            if (obj.has(OVERTIME) && !obj.getString(OVERTIME).equals(NULL_STRING)) {
                // Overtime arrives as a nested object. A non-object value throws here, and then
                // latitude and longitude are not read.
                this.overtime = TimeUtility.toSeconds(obj.getJSONObject(OVERTIME));
            }
            if (obj.has(LATITUDE) && !obj.getString(LATITUDE).equals(NULL_STRING)) {
                this.latitude = obj.getDouble(LATITUDE);
            }
            if (obj.has(LONGITUDE) && !obj.getString(LONGITUDE).equals(NULL_STRING)) {
                this.longitude = obj.getDouble(LONGITUDE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;

    }

    @Override
    public Map<String, String> toMap() {
        // Starts from the parent's map, then adds or replaces this class's keys.
        Map<String, String> map = super.toMap();
        map.put(TIME_ID, String.valueOf(this.id));
        map.put(CUSTOMER_ID, String.valueOf(this.customerId));
        map.put(CUSTOMER, this.customer);
        map.put(PROJECT_ID, String.valueOf(this.projectId));
        map.put(PROJECT, this.project);
        map.put(WORK_TYPE_ID, String.valueOf(this.workTypeId));
        map.put(WORK_TYPE, this.workType);
        // Overtime goes back out in the text form that TimeUtility.toTime produces.
        map.put(OVERTIME, TimeUtility.toTime(this.overtime));
        // Decimal points become commas, so 47.3769 is written as "47,3769".
        map.put(LATITUDE, String.valueOf(this.latitude).replace(".", ","));
        map.put(LONGITUDE, String.valueOf(this.longitude).replace(".", ","));
        return map;
    }
}
