/*
 * Enumerates three toolbar styles: TOGGLE, NAVIGATION and PLAIN.
 */
package app.camera;

public enum ToolbarStyle {
    TOGGLE,
    NAVIGATION,
    PLAIN
}
