/*
 * Calendar entry of type Holiday that adds a name to what CalendarEntryModel reads and displays.
 */
package ch.ireport.app.models;

import ch.ireport.app.enums.CalendarEntryType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HolidayModel extends CalendarEntryModel {

    public static final String NAME = "Name";

    public String name = "";

    public HolidayModel() {
        super(CalendarEntryType.Holiday);
    }

    /**
     * Two display lines: the holiday name first, then the description inherited from the parent.
     */
    @Override
    public List<String> getDescriptionList() {
        List<String> descriptionList = new ArrayList<>();
        descriptionList.add(this.name);
        descriptionList.add(this.description);
        return descriptionList;
    }

    @Override
    public HolidayModel fromJson(JSONObject obj) {
        HolidayModel model = this;
        // The parent fills its fields first and its result is ignored, so only a failure reading
        // the name makes this method return null.
        super.fromJson(obj);
        try {
            if (obj.has(NAME) && !obj.getString(NAME).equals(NULL_STRING)) {
                this.name = obj.getString(NAME);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            model = null;
        }
        return model;

    }
}
