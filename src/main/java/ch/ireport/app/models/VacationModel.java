/*
 * Vacation entry built on AbsenceVacationModel. It adds an id under its own key and an unpaid
 * flag, reads both after the parent's fields and writes both into the parent's map.
 */
package ch.ireport.app.models;

import ch.ireport.app.enums.CalendarEntryType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VacationModel extends AbsenceVacationModel {

    public static final String IS_UNPAID = "IstUnbezahlt";
    public static final String VACATION_ID = "FerienId";

    /**
     * A boxed Boolean that getDescriptionList unboxes, so it must never be null.
     */
    public Boolean isUnpaid = false;

    public VacationModel() {
        super(CalendarEntryType.Vacation);
    }

    @Override
    public VacationModel fromJson(JSONObject obj) {
        // A JSONException here is only printed. The method still returns this, and fields read
        // before the failure keep their new values.
        super.fromJson(obj);
        try {
            if (obj.has(VACATION_ID)) {
                this.id = obj.getInt(VACATION_ID);
            }
            if (obj.has(IS_UNPAID) && !obj.getString(IS_UNPAID).equals(NULL_STRING)) {
                this.isUnpaid = obj.getBoolean(IS_UNPAID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public Map<String, String> toMap() {
        Map<String, String> map = super.toMap();
        map.put(VACATION_ID, String.valueOf(this.id));
        // The flag goes out as "true" or "false".
        map.put(IS_UNPAID, String.valueOf(this.isUnpaid));
        return map;
    }

    @Override
    public List<String> getDescriptionList() {
        List<String> descriptionList = new ArrayList<>();
        if (this.isUnpaid) {
            descriptionList.add("Unbezahlte Ferien");
        } else {
            descriptionList.add("Ferien");
        }
        return descriptionList;
    }
}
