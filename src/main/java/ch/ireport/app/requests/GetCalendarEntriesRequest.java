/*
 * Fetches one day's view from the server, addressed by the date formatted with DateUtility, and
 * flattens its four JSON arrays into a single list in a fixed order: times, then absences,
 * vacations and holidays. Unless a reload is forced, execute serves a stored list for the same
 * date and rebuilds each entry's concrete model class from a type tag. Otherwise it queues the
 * request, whose parse step also refreshes the stored list before the listener receives it on the
 * main thread.
 */
package ch.ireport.app.requests;

import android.content.Context;

import ch.ireport.app.enums.CalendarEntryType;
import ch.ireport.app.models.AbsenceModel;
import ch.ireport.app.models.CalendarEntryModel;
import ch.ireport.app.models.HolidayModel;
import ch.ireport.app.models.TimeModel;
import ch.ireport.app.models.VacationModel;
import ch.ireport.app.utility.DateUtility;
import ch.ireport.app.utility.HttpsUtility;
import ch.ireport.app.utility.InternalStorageUtility;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads every calendar entry of one day (times, absences, vacations and holidays) as one list.
 * Each day is cached under CALENDAR_ENTRIES_KEY followed by the date's millisecond value.
 */
public class GetCalendarEntriesRequest extends Request<List<CalendarEntryModel>> {

    protected static final String URL = "https://app.worklog.example/Home/TagesansichtAktuellerBenutzer?datumString=";
    protected Response.Listener<List<CalendarEntryModel>> responseListener;
    protected Context ctx;
    /**
     * Kept so the parse step can build the same storage key that execute looks up. Both use the
     * date's millisecond value, so two calendars for the same day but with different times of day
     * map to different keys.
     */
    protected GregorianCalendar date;

    protected GetCalendarEntriesRequest(GregorianCalendar date,
                                        Response.Listener<List<CalendarEntryModel>> responseListener,
                                        Response.ErrorListener errorListener, Context ctx) {
        // The URL gets DateUtility's display string, while storage uses milliseconds, so the URL
        // and the cache key are derived differently from the same date.
        super(Method.GET, URL + DateUtility.toDisplayString(date), errorListener);
        this.responseListener = responseListener;
        this.ctx = ctx.getApplicationContext();
        this.date = date;
    }

    @Override
    protected Response<List<CalendarEntryModel>> parseNetworkResponse(NetworkResponse response) {
        Response<List<CalendarEntryModel>> responseObj;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObj = new JSONObject(jsonString);

            JSONArray timeData = jsonObj.getJSONArray("LeistungList");
            JSONArray absenceData = jsonObj.getJSONArray("AbwesenheitList");
            JSONArray vacationData = jsonObj.getJSONArray("FerienList");
            // getJSONArray throws if any of the four keys is absent or not an array, which turns
            // the whole response into a ParseError rather than a partial list.
            JSONArray holidayData = jsonObj.getJSONArray("FeiertagList");

            // Sized up front from the four counts: for example, 3 times, 1 absence, 0 vacations
            // and 1 holiday give a capacity of 5.
            int count = timeData.length() + absenceData.length() + vacationData.length() + holidayData.length();

            List<CalendarEntryModel> entries = new ArrayList<CalendarEntryModel>(count);

            for(int i = 0; i < timeData.length(); i++){
                entries.add((new TimeModel()).fromJson(timeData.getJSONObject(i)));
            }

            for(int i = 0; i < absenceData.length(); i++){
                entries.add((new AbsenceModel()).fromJson(absenceData.getJSONObject(i)));
            }

            for(int i = 0; i < vacationData.length(); i++){
                entries.add((new VacationModel()).fromJson(vacationData.getJSONObject(i)));
            }

            for(int i = 0; i < holidayData.length(); i++){
                entries.add((new HolidayModel()).fromJson(holidayData.getJSONObject(i)));
            }

            // The list is stored before success is returned, so an IOException from this write
            // becomes a VolleyError even though parsing succeeded.
            InternalStorageUtility.set(entries, InternalStorageUtility.CALENDAR_ENTRIES_KEY + date.getTimeInMillis(), ctx);

            responseObj = Response.success(entries, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            responseObj = Response.error(new ParseError(e));
        } catch (JSONException e) {
            responseObj = Response.error(new ParseError(e));
        } catch (IOException e){
            responseObj = Response.error(new VolleyError(e));
        }
        return responseObj;
    }

    @Override
    protected void deliverResponse(List<CalendarEntryModel> response) {
        responseListener.onResponse(response);
    }

    public static void execute(GregorianCalendar date,
                               Response.Listener<List<CalendarEntryModel>> responseListener,
                               Response.ErrorListener errorListener, Context ctx){
        execute(date, responseListener, errorListener, ctx, false);
    }

    public static void execute(GregorianCalendar date,
                               Response.Listener<List<CalendarEntryModel>> responseListener,
                               Response.ErrorListener errorListener, Context ctx, boolean forceReload){
        //try to get from storage
        if(!forceReload && InternalStorageUtility.has(ctx, InternalStorageUtility.CALENDAR_ENTRIES_KEY + date.getTimeInMillis())){
            try {
                String entriesString = InternalStorageUtility.get(ctx, InternalStorageUtility.CALENDAR_ENTRIES_KEY + date.getTimeInMillis());

                // The stored text is read as a raw array first because the list holds mixed
                // subclasses, which Gson cannot pick from the declared element type alone.
                JSONArray entriesJsonArray = new JSONArray(entriesString);

                if(entriesJsonArray != null){
                    List<CalendarEntryModel> entries = new ArrayList<CalendarEntryModel>();
                    for(int i = 0; i < entriesJsonArray.length(); i++) {
                        JSONObject entryObj = entriesJsonArray.getJSONObject(i);
                        // Each stored object must carry a "type" string naming a CalendarEntryType
                        // constant, and that tag decides which model class Gson rebuilds.
                        CalendarEntryType type = CalendarEntryType.valueOf(entryObj.getString("type"));
                        CalendarEntryModel entry = null;
                        switch (type){
                            case Time:
                                entry = (new Gson()).fromJson(entryObj.toString(), TimeModel.class);
                                break;
                            case Absence:
                                entry = (new Gson()).fromJson(entryObj.toString(), AbsenceModel.class);
                                break;
                            case Vacation:
                                entry = (new Gson()).fromJson(entryObj.toString(), VacationModel.class);
                                break;
                            case Holiday:
                                entry = (new Gson()).fromJson(entryObj.toString(), HolidayModel.class);
                                break;
                        }
                        // entry stays null when the type matched no case, and such objects are
                        // dropped.
                        if(entry != null){
                            entries.add(entry);
                        }
                    }

                    // An empty result counts as a miss and falls through to the network, so a day
                    // with no entries at all is fetched again on every call.
                    if(entries.size() > 0){
                        responseListener.onResponse(entries);
                        return;
                    }
                }
            }
            catch (IOException e){
                // Read and JSON failures are reported to the error listener, yet the method goes
                // on to queue the network request, so a result can still follow the error.
                errorListener.onErrorResponse(new VolleyError(e));
            }
            catch (JSONException e){
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }

        // Reached on forceReload, when nothing is stored, when the stored list is empty, or after
        // a failed read.
        GetCalendarEntriesRequest request = new GetCalendarEntriesRequest(date, responseListener, errorListener, ctx);
        HttpsUtility.getInstance(ctx).addToRequestQueue(request);
    }
}
