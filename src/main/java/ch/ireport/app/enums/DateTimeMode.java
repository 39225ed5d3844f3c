/*
 * Declares three plain constants with no codes or behavior of their own.
 */
package ch.ireport.app.enums;

public enum DateTimeMode {
    Full,
    Partial,
    Time
}
