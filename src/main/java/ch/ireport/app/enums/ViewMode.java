/*
 * Declares three plain view modes with no codes or behavior.
 */
package ch.ireport.app.enums;

public enum ViewMode {
    New,
    Edit,
    ReadOnly
}
