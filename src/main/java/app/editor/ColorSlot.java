/*
 * Names two color slots, primary and secondary.
 */
package app.editor;

public enum ColorSlot {
    PRIMARY,
    SECONDARY
}
