/*
 * Shared parent for calendar entries that can span a full day: it adds the isFullDay flag, parsed
 * from and written under IS_FULL_DAY, to CalendarEntryModel's fields.
 */
package ch.ireport.app.models;

import ch.ireport.app.enums.CalendarEntryType;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsenceVacationModel extends CalendarEntryModel
{
    static public final String IS_FULL_DAY = "Ganztaegig";

    public Boolean isFullDay;

    public AbsenceVacationModel(CalendarEntryType type)
    {
        super(type);
        isFullDay = true;
    }

    public AbsenceVacationModel fromJson(JSONObject json)
    {
        super.fromJson(json);

        try
        {
            if (json.has(IS_FULL_DAY)) {
                isFullDay = json.getBoolean(IS_FULL_DAY);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public Map<String, String> toMap()
    {
        Map<String, String> params = super.toMap();

        // The Boolean is written via String.valueOf, giving "true", "false", or "null" if the
        // field was set to null.
        params.put(IS_FULL_DAY, String.valueOf(isFullDay));

        return params;
    }
}
