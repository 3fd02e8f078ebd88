/*
 * Names two alignment choices, START and END, and nothing else.
 */
package widget;

public enum Alignment {
    START,
    END
}
