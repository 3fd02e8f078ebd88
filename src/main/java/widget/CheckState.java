/*
 * Names three check states: unchecked, checked and indeterminate, in ordinal order.
 */
package widget;

public enum CheckState {
    UNCHECKED,
    CHECKED,
    INDETERMINATE
}
