/*
 * Describes one selectable option for a More control and validates its id and title. available is
 * always true, and actionKind is checked but not stored: a system picker option needs actionKind
 * 3.
 */
package app.editor;

import app.ui.PanelConfig;

public final class MoreOption {
    public final String value;
    public final int title;
    public final boolean available;
    public final boolean checked;
    public final boolean systemPicker;
    public final boolean dismissOnSelect;

    public MoreOption(String value, int title, int actionKind, boolean checked, boolean systemPicker, boolean dismissOnSelect) {
        PanelConfig.requireValidId(value, "option");
        this.value = value;

        PanelConfig.requireTitle(title, "option title");
        this.title = title;

        this.available = true;
        this.checked = checked;
        this.systemPicker = systemPicker;
        this.dismissOnSelect = dismissOnSelect;

        if (systemPicker && actionKind != 3) {
            throw new IllegalArgumentException("System picker option must be a host action");
        }
    }
}
