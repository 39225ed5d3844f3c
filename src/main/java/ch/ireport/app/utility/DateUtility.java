package ch.ireport.app.utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A utility class to simplify the process to convert Dates.
 */
public final class DateUtility {

    private DateUtility() {
    }

    /**
     * Converts a Date to a string.
     *
     * @param date The input Date.
     * @return A string representing a date.
     */
    public static String toDisplayString(GregorianCalendar date) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe. It uses the
        // default time zone and zero-pads day and month to two digits.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        return formatter.format(date.getTime());
    }

    /**
     * Converts a Date to a url encoded string.
     *
     * @param date The input Date.
     * @return A url encoded string representing the date.
     */
    public static String toUrlEncodedString(GregorianCalendar date) {
        // The date formats are the same.
        return toDisplayString(date);
    }

    /**
     * Returns today's date.
     *
     * @return todays date
     */
    public static GregorianCalendar today() {
        // Local midnight of the current day, because crop clears the time fields in the default
        // time zone.
        return crop(new GregorianCalendar());
    }

    /**
     * Converts a .net date string to a Date.
     *
     * @param dateString The date string to convert.
     * @return A Date corresponding to the input.
     */
    public static GregorianCalendar toDate(final String dateString) {
        // Remove the first 6 and last two characters to get the millis out of the string.
        long ms = Long.parseLong(dateString.substring(6, dateString.length() - 2));
        // The millis are epoch-based, but crop clears time in the local zone, so the local day is
        // what is kept.
        GregorianCalendar date = new GregorianCalendar();
        date.setTimeInMillis(ms);
        return crop(date);
    }

    /**
     * @return min as date
     */
    public static GregorianCalendar min() {
        GregorianCalendar date = new GregorianCalendar();
        // Long.MIN_VALUE millis is a sentinel that lies before any real date, so range checks with
        // it always pass.
        date.setTimeInMillis(Long.MIN_VALUE);
        return date;
    }

    /**
     * @return max as date
     */
    public static GregorianCalendar max() {
        GregorianCalendar date = new GregorianCalendar();
        date.setTimeInMillis(Long.MAX_VALUE);
        return date;
    }

    /**
     * Crops the given Date.
     *
     * @param date A Date object.
     * @return The given date without time information.
     */
    public static GregorianCalendar crop(GregorianCalendar date) {
        // Mutates and returns the same instance. HOUR_OF_DAY, not HOUR, so afternoon times also
        // become midnight.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

}
