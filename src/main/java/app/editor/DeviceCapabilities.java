package app.editor;

/**
 * What the device reports for the editor's models: whether they are supported at all, its
 * capability level (models run up to level 12) and the id of the model currently selected.
 */
public final class DeviceCapabilities {
    public final boolean supported;
    public final int level;
    public final String selectedId;

    public DeviceCapabilities(boolean supported, int level, String selectedId) {
        this.supported = supported;
        this.level = level;
        this.selectedId = selectedId;
    }
}
