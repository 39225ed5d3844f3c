/*
 * Calendar entry of the absence kind. It adds an absence id, an absence type id and a type name to
 * the full-day flag and calendar fields of its parents, and reads and writes them under the keys
 * declared here.
 */
package ch.ireport.app.models;

import ch.ireport.app.enums.CalendarEntryType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AbsenceModel extends AbsenceVacationModel
{
    public static final String ABSENCE_ID = "AbwesenheitId";
    public static final String ABSENCE_TYPE_ID = "AbwesenheitsartId";
    public static final String ABSENCE_TYPE = "Abwesenheitsart";

    public int absenceTypeId;
    public String absenceType;

    public AbsenceModel()
    {
        super(CalendarEntryType.Absence);

        absenceTypeId = 0;
        absenceType = "";
    }

    public AbsenceModel fromJson(JSONObject json)
    {
        // The parent's return value is not checked, so this method returns this even when the base
        // parse stopped early.
        super.fromJson(json);

        try
        {
            if (json.has(ABSENCE_ID)) {
                id = json.getInt(ABSENCE_ID);
            }

            if (json.has(ABSENCE_TYPE_ID)) {
                absenceTypeId = json.getInt(ABSENCE_TYPE_ID);
            }

            if (json.has(ABSENCE_TYPE) && !json.getString(ABSENCE_TYPE).equals(NULL_STRING)) {
                absenceType = json.getString(ABSENCE_TYPE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public Map<String, String> toMap()
    {
        Map<String, String> params = super.toMap();

        // id is inherited, but the base toMap does not write it; only ABSENCE_ID here sends it,
        // and fromJson reads it back from that key.
        params.put(ABSENCE_ID, String.valueOf(id));
        params.put(ABSENCE_TYPE_ID, String.valueOf(absenceTypeId));
        params.put(ABSENCE_TYPE, absenceType);

        return params;
    }

    public List<String> getDescriptionList()
    {
        List<String> list = new ArrayList<>();

        list.add(absenceType);

        return list;
    }
}
