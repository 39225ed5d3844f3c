/*
 * Base calendar entry holding dates, times as seconds since midnight, a duration, a remark and a
 * validation state; it is read from JSON and written out as a flat string map. fromJson lays
 * fields over the constructor defaults and returns null if any read fails. toMap writes either a
 * real start/end pair or a real duration, filling the other side with a zero time, and subclasses
 * extend both methods with their own keys. getTimeString and getDurationString follow the same
 * rule and treat a zero duration as a timed entry.
 */
package ch.ireport.app.models;

import ch.ireport.app.enums.CalendarEntryState;
import ch.ireport.app.enums.CalendarEntryType;
import ch.ireport.app.utility.DateUtility;
import ch.ireport.app.utility.TimeUtility;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CalendarEntryModel implements Serializable
{
    static public final String NULL_STRING = "null";

    static public final String HASH = "Hash";
    static public final String DATE = "Datum";
    static public final String START_DATE = "DatumVon";
    static public final String END_DATE = "DatumBis";
    static public final String START_TIME = "ZeitVon";
    static public final String END_TIME = "ZeitBis";
    static public final String DURATION = "Dauer";
    static public final String DESCRIPTION = "Bemerkung";
    static public final String STATE = "Validierungsstatus";

    public int id;
    public CalendarEntryType type;
    public String hash;
    public GregorianCalendar startDate; // start date
    public GregorianCalendar endDate; // end date
    public long startTime; // seconds since midnight
    public long endTime; // seconds since midnight
    public long duration; // duration in seconds
    public String description;
    public CalendarEntryState state;

    public CalendarEntryModel(CalendarEntryType type)
    {
        id = 0;
        hash = "";
        // Both dates start as today, so an entry without date fields covers the current day.
        startDate = DateUtility.today();
        endDate = DateUtility.today();
        startTime = 0;
        endTime = 0;
        duration = 0;
        description = "";
        state = CalendarEntryState.Provisorisch;
        this.type = type;
    }

    public CalendarEntryModel fromJson(JSONObject json)
    {
        try
        {
            if (json.has(HASH) && !json.getString(HASH).equals(NULL_STRING)) {
                hash = json.getString(HASH);
            }

            if (json.has(DATE) && !json.getString(DATE).equals(NULL_STRING))
            {
                startDate = DateUtility.toDate(json.getString(DATE));
                // endDate gets a copy rather than the same object, so a later change to one date
                // does not move the other; START_DATE or END_DATE, if present, then override the
                // DATE value.
                endDate = (GregorianCalendar) startDate.clone();
            }

            if (json.has(START_DATE) && !json.getString(START_DATE).equals(NULL_STRING)) {
                startDate = DateUtility.toDate(json.getString(START_DATE));
            }

            if (json.has(END_DATE) && !json.getString(END_DATE).equals(NULL_STRING)) {
                endDate = DateUtility.toDate(json.getString(END_DATE));
            }

            if (json.has(START_TIME)) {
                startTime = TimeUtility.toSeconds(json.getJSONObject(START_TIME));
            }

            if (json.has(END_TIME)) {
                endTime = TimeUtility.toSeconds(json.getJSONObject(END_TIME));
            }

            // A start with no end means the entry runs to the end of the day, taken as 24:00:00.
            if (startTime > 0 && endTime == 0) {
                endTime = TimeUtility.toSeconds(24, 0, 0);
            }

            if (json.has(DURATION)) {
                duration = TimeUtility.toSeconds(json.getJSONObject(DURATION));
            }

            if (json.has(DESCRIPTION) && !json.getString(DESCRIPTION).equals(NULL_STRING)) {
                description = json.getString(DESCRIPTION);
            }

            if (json.has(STATE)) {
                // The state arrives as text and is parsed to an int before the enum lookup.
                state = CalendarEntryState.get(Integer.parseInt(json.getString(STATE)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return this;
    }

    public Map<String, String> toMap()
    {
        Map<String, String> params = new HashMap<>();

        params.put(HASH, hash);
        params.put(START_DATE, DateUtility.toUrlEncodedString(startDate));
        params.put(END_DATE, DateUtility.toUrlEncodedString(endDate));

        String emptyTime = TimeUtility.toTime(0);

        // Example: startTime 28800 (08:00) and endTime 43200 (12:00) send those times with a zero
        // duration; with both times 0 and duration 14400, the duration is sent and both times are
        // zero.
        if (startTime > 0 || endTime > 0)
        {
            params.put(DURATION, emptyTime);
            params.put(START_TIME, TimeUtility.toTime(startTime));
            params.put(END_TIME, TimeUtility.toTime(endTime));
        }
        else
        {
            params.put(DURATION, TimeUtility.toTime(duration));
            params.put(START_TIME, emptyTime);
            params.put(END_TIME, emptyTime);
        }

        params.put(DESCRIPTION, description);
        params.put(STATE, String.valueOf(state.getValue()));

        return params;
    }

    public String getTimeString()
    {
        // A nonzero duration means no times were recorded, so a fixed placeholder text is returned
        // instead of a time range.
        return (duration == 0) ? TimeUtility.toTime(startTime) + " - " + TimeUtility.toTime(endTime) : "Keine Angaben";
    }

    public String getDurationString()
    {
        // Example: for 28800 to 43200 this formats 14400 seconds; a nonzero duration is used as
        // stored.
        return (duration == 0) ? TimeUtility.toDuration(endTime - startTime) : TimeUtility.toDuration(duration);
    }

    abstract public List<String> getDescriptionList();

}
