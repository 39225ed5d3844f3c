/*
 * Lists the kinds of calendar entry that the calendar list dispatches on.
 */
package ch.ireport.app.enums;

public enum CalendarEntryType {
    Time,
    Vacation,
    Absence,
    Timer,
    Holiday
}
