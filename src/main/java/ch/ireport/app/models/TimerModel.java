/*
 * Timer entry built on TimeModel that can merge several JSON time records into one.
 * fromJson(JSONObject) reads the inherited fields, then collects the record id, the favourite flag
 * and the timer state. Its WORK_TYPE keys hide TimeModel's, so both the inherited and the shorter
 * key names are read, and the shorter ones are read last. getDurationString counts from the start
 * up to now.
 */
package ch.ireport.app.models;

import ch.ireport.app.enums.CalendarEntryType;
import ch.ireport.app.enums.TimerState;
import ch.ireport.app.utility.DateUtility;
import ch.ireport.app.utility.TimeUtility;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimerModel extends TimeModel {

    public static final String TIMER_IDS = "LeistungIds";
    public static final String WORK_TYPE_ID = "PmLaId";
    public static final String WORK_TYPE = "PmLa";
    public static final String START_DATE = "Startdatum";
    public static final String END_DATE = "Enddatum";
    public static final String IS_FAVOURITE = "IstFavorit";
    public static final String TIMER_STATE = "Erfassungsstatus";

    /**
     * Ids of every record merged into this timer, in reading order. The list is never cleared, so
     * a repeated fromJson call appends to it.
     */
    public List<Integer> ids = new ArrayList<>();
    public boolean isFavourite = false;
    public TimerState timerState = TimerState.New;

    public TimerModel() {
        super(CalendarEntryType.Timer);
    }

    /**
     * The first element fills the model through fromJson(JSONObject). Each later element only
     * widens or adds: dates and start time become the earliest start, end date and time those of
     * the latest record, and Dauer and overtime are summed. An empty array returns this
     * unchanged. When the first element can't be read, or on JSONException, it returns null, with
     * earlier merges kept.
     */
    public TimerModel fromJson(JSONArray objArray) {
        TimerModel model = this;
        try {
            for (int idx = 0; idx < objArray.length(); idx++) {
                // getJSONObject throws for an element that isn't an object, which ends the merge
                // with null.
                JSONObject obj = objArray.getJSONObject(idx);
                if (idx == 0) {
                    model = fromJson(obj);
                } else {
                    if (obj.has(TIME_ID)) {
                        this.ids.add(obj.getInt(TIME_ID));
                    }
                    // A record of a later day holds the end time; within one day the later time
                    // does.
                    boolean isLaterDay = false;
                    if (obj.has(DATE) && !obj.getString(DATE).equals(NULL_STRING)) {
                        GregorianCalendar currentDate = DateUtility.toDate(obj.getString(DATE));
                        // Example: a first record dated the 3rd and a later one dated the 1st move
                        // startDate back to the 1st, while endDate stays the 3rd.
                        if (this.startDate == null || this.startDate.getTimeInMillis() > currentDate.getTimeInMillis()) {
                            this.startDate = currentDate;
                        }
                        // Only a strictly later date sets isLaterDay; on the same date, the time
                        // comparison below decides.
                        if (this.endDate == null || this.endDate.getTimeInMillis() < currentDate.getTimeInMillis()) {
                            this.endDate = currentDate;
                            isLaterDay = true;
                        }
                    }
                    if (obj.has(START_TIME)) {
                        long currentStartTime = TimeUtility.toSeconds(obj.getJSONObject(START_TIME));
                        // Compares only the time of day, whatever date the record has.
                        if (this.startTime > currentStartTime) {
                            this.startTime = currentStartTime;
                        }
                    }
                    if (obj.has(END_TIME)) {
                        long currentEndTime = TimeUtility.toSeconds(obj.getJSONObject(END_TIME));
                        // Example: a first record ending 17:00 on the 3rd and a second ending
                        // 09:00 on the 4th give 09:00, because the 4th is the later day; if both
                        // fall on the 3rd, 17:00 stays.
                        if (isLaterDay || this.endTime == 0 || this.endTime < currentEndTime) {
                            this.endTime = currentEndTime;
                        }
                    }
                    if (obj.has(DURATION)) {
                        // Durations add up: records of 1800 and 3600 seconds give 5400.
                        this.duration += TimeUtility.toSeconds(obj.getJSONObject(DURATION));
                    }
                    if (obj.has(OVERTIME)) {
                        this.overtime += TimeUtility.toSeconds(obj.getJSONObject(OVERTIME));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            model = null;
        }
        return model;
    }

    @Override
    public TimerModel fromJson(JSONObject obj) {
        TimerModel model = this;
        super.fromJson(obj);
        try {
            if (obj.has(TIME_ID)) {
                this.ids.add(obj.getInt(TIME_ID));
            }
            if (obj.has(WORK_TYPE_ID)) {
                this.workTypeId = obj.getInt(WORK_TYPE_ID);
            }
            if (obj.has(WORK_TYPE) && !obj.getString(WORK_TYPE).equals(NULL_STRING)) {
                this.workType = obj.getString(WORK_TYPE);
            }
            if (obj.has(IS_FAVOURITE) && !obj.getString(IS_FAVOURITE).equals(NULL_STRING)) {
                this.isFavourite = obj.getBoolean(IS_FAVOURITE);
            }
            if (obj.has(TIMER_STATE)) {
                // getInt accepts both 2 and "2"; null or text is a JSONException.
                this.timerState = TimerState.get(obj.getInt(TIMER_STATE));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            model = null;
        }
        return model;

    }

    /**
     * Shows only the start time; the end is left open as " - ...".
     */
    @Override
    public String getTimeString() {
        return TimeUtility.toTime(startTime) + " - ...";
    }

    @Override
    public String getDurationString() {
        // The start is in epoch seconds: startDate's milliseconds divided by 1000, plus startTime
        // in seconds. A date at 1,000,000,000,000 ms with startTime 3600 gives 1,000,003,600.
        long start = startDate.getTimeInMillis() / 1000 + startTime;
        return TimeUtility.fromNowDuration(start);
    }
}
