/*
 * Holds only string constants, with no state or methods: a main key, short numeric keys grouped as
 * user data and internal data, and two cookie names.
 */
package ch.ireport.app.utility;

/**
 * Constants used to store various information.
 */
public final class SharedPreferencesUtility {

    public final static String NULL_STRING = "";

    /* Main key. */
    public final static String KEY = "000";

    /* Data */
    public final static String EMAIL = "100";
    /**
     * Data keys run in sequence from "100" to "108"; a new one should take the next free number so
     * it cannot collide with an existing key.
     */
    public final static String FIRSTNAME = "101";
    public final static String LASTNAME = "102";
    public final static String IS_LOCATION_ENABLED = "103";
    public final static String IS_CREATE_TIME_ENABLED = "104";
    public final static String IS_EDIT_TIME_ENABLED = "105";
    public final static String IS_DELETE_TIME_ENABLED = "106";
    public final static String ABSENCE_RECORD_TYPE = "107";
    public final static String VACATION_RECORD_TYPE = "108";

    /* Internal data */
    public final static String IS_RESOLVING_CONNECTION_ERROR = "010";
    /**
     * Internal keys use the separate "01x" range, kept apart from the "1xx" data keys.
     */
    public final static String IS_UPDATING_LOCATION = "011";
    public final static String LAST_LOCATION = "012";
    public final static String LAST_LOCATION_UPDATE = "013";

    /* Cookies */
    public final static String INFO_COOKIE = "IREPORTINFO";
    /**
     * Cookie constants are literal names rather than numeric codes.
     */
    public final static String AUTH_COOKIE = "IREPORTAUTH";

}
