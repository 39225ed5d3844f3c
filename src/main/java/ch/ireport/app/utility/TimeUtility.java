package ch.ireport.app.utility;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class to simplify the process to convert Times.
 */
public final class TimeUtility {

    /*
     * This class only contains static methods, private constructor ensures
     * that it can never be instantiated.
     */
    private TimeUtility() {
    }

    /**
     * Converts a time string to a number of seconds.
     *
     * @param time Has to be either mm:ss or hh:mm:ss.
     * @return The time converted into seconds.
     */
    public static long toSeconds(final String time) {
        // Two parts are read as mm:ss and three as hh:mm:ss. Any other count returns 0.
        // Non-numeric parts throw NumberFormatException. Example: "01:30:15" gives 5415.
        String[] matchedGroups = time.split(":");
        long seconds = 0;
        if (matchedGroups.length >= 2 && matchedGroups.length <= 3) {
            int hours = 0, minutes = 0, secs = 0;

            // Has to be a mm:ss format.
            if (matchedGroups.length == 2) {
                // Two parts mean minutes and seconds, not hours and minutes: "90:00" gives 5400.
                minutes = Integer.parseInt(matchedGroups[0]);
                secs = Integer.parseInt(matchedGroups[1]);
            }

            // Has to be a hh:mm:ss format.
            if (matchedGroups.length == 3) {
                hours = Integer.parseInt(matchedGroups[0]);
                minutes = Integer.parseInt(matchedGroups[1]);
                secs = Integer.parseInt(matchedGroups[2]);
            }

            seconds = TimeUtility.toSeconds(hours, minutes, secs);
        }
        return seconds;
    }

    /**
     * Converts a time hash to a number of seconds.
     *
     * @param hash A hash that can represent time.
     * @return The time converted into seconds.
     */
    public static long toSeconds(final JSONObject hash) {
        long seconds = 0;
        try {
            int hours, minutes, secs;
            // If any of the three keys is missing, the result is 0, even when the others are
            // present.
            hours = hash.getInt("Hours");
            minutes = hash.getInt("Minutes");
            secs = hash.getInt("Seconds");
            seconds = TimeUtility.toSeconds(hours, minutes, secs);
        } catch (JSONException ignored) {
        }
        return seconds;
    }

    /**
     * Converts a time to a number of seconds.
     *
     * @param hours   The number of hours.
     * @param minutes The number of minutes.
     * @param secs    The number of seconds.
     * @return The time converted into seconds.
     */
    public static long toSeconds(final int hours, final int minutes, final int secs) {
        // Computed in int before widening to long, so hours above 596,523 wrap around.
        return hours * 3600 + minutes * 60 + secs;
    }

    /**
     * Converts a number of seconds to a readable time.
     *
     * @param secs The time in seconds.
     * @return A string in the format hh:mm.
     */
    public static String toTime(long secs) {
        StringBuilder result = new StringBuilder();
        // Negative input is formatted by magnitude with a leading "-". Example: -5400 gives
        // "-01:30".
        if (secs < 0) {
            secs *= -1;
            result.append("-");
        }

        // Seconds are dropped and hours are not capped at 24. Example: 5415 gives "01:30", and
        // 360000 gives "100:00".
        int hours = (int) Math.floor(secs / 3600L);
        if (hours < 10) {
            result.append(0);
        }
        result.append(hours + ":");

        int minutes = (int) Math.floor(secs % 3600L / 60L);
        if (minutes < 10) {
            result.append("0");
        }
        result.append(minutes);

        return result.toString();
    }

    /**
     * Converts a number of seconds to a readable and displayable time.
     *
     * @param secs The time in seconds.
     * @return A string in the format hh:mm:ss.
     */
    public static String toUrlEncodedString(long secs) {
        StringBuilder result = new StringBuilder();
        result.append(TimeUtility.toTime(secs) + ":");

        // Example: 5415 gives "01:30:15".
        int seconds = (int) Math.floor(secs % 3600L % 60L);
        if (seconds < 10) {
            result.append("0");
        }
        result.append(seconds);

        return result.toString();
    }

    /**
     * Converts a number of seconds to a duration string.
     *
     * @param secs The time in seconds.
     * @return A string in the format "Xh Ym".
     */
    public static String toDuration(long secs) {
        // Zero parts are omitted, so input under 60 returns "". Examples: 5400 gives "1h 30m", and
        // 3600 gives "1h " with a trailing space.
        StringBuilder result = new StringBuilder();
        int hours = (int) Math.floor(secs / 3600L);
        if (hours > 0) {
            result.append(hours + "h ");
        }

        int minutes = (int) Math.floor(secs % 3600L / 60L);
        if (minutes > 0) {
            result.append(minutes + "m");
        }
        return result.toString();
    }

    /**
     * Converts a number of seconds to a duration string.
     *
     * @param secs The time in seconds.
     * @return A string in the format "Xh Ym Zs".
     */
    public static String toDurationWithSeconds(long secs) {
        // Examples: 3661 gives "1h 1m 1s", and 0 gives "".
        StringBuilder result = new StringBuilder();
        int hours = (int) Math.floor(secs / 3600L);
        if (hours > 0) {
            result.append(hours);
            result.append("h ");
        }

        int minutes = (int) Math.floor(secs % 3600L / 60L);
        if (minutes > 0) {
            result.append(minutes);
            result.append("m ");
        }

        int seconds = (int) Math.floor(secs % 3600L % 60L);
        if (seconds > 0) {
            result.append(seconds);
            result.append("s");
        }

        return result.toString();
    }

    /**
     * Returns now in seconds.
     *
     * @return Now in seconds.
     */
    public static long now() {
        Calendar cal = Calendar.getInstance();
        // Seconds since local midnight, not since the epoch, in the range 0 to 86399.
        return cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
    }

    /**
     * Returns the elapsed time from a a number of seconds ago till now.
     *
     * @param secsAgo The number of seconds ago.
     * @return A string in the format hh:mm:ss.
     */
    public static String fromNowTime(long secsAgo) {
        // The parameter is subtracted from the current epoch seconds, so it must be an
        // epoch-second timestamp. The difference wraps every 24 hours, so 90000 seconds of elapsed
        // time shows as "01:00:00".
        long diffTime = ((System.currentTimeMillis() / 1000) - secsAgo) % (24 * 3600);
        return TimeUtility.toUrlEncodedString(diffTime);
    }

    /**
     * Returns the elapsed time from a a number of seconds ago till now.
     *
     * @param secsAgo The number of seconds ago.
     * @return A string in the format "Xh Ym Zs".
     */
    public static String fromNowDuration(long secsAgo) {
        long nowSeconds = System.currentTimeMillis() / 1000;
        // Same wrap: any elapsed time of a full day or more loses the whole days.
        long diffTime = (nowSeconds - secsAgo) % (24 * 3600);
        return TimeUtility.toDurationWithSeconds(diffTime);
    }
}
