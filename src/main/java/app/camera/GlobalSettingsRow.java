/*
 * Groups a settings row's name, style and options; a blank name such as "  " is rejected, and a
 * null name throws NullPointerException.
 */
package app.camera;

public final class GlobalSettingsRow {
    public final String name;
    public final ToolbarStyle value;
    public final ActionType options;

    public GlobalSettingsRow(String name, ToolbarStyle value, ActionType options) {
        if (name.trim().isEmpty()) throw new IllegalArgumentException("Incomplete global settings row");
        this.name = name;
        this.value = value;
        this.options = options;
    }
}
