package app.editor;

/**
 * One model in a picker row, as ImageOps.buildModelOption makes it: the model id, its position,
 * the row kind (1 for models), whether the device can run it, whether it is locked, and whether it
 * is the selected one.
 */
public final class ModelOption {
    public final String id;
    public final int index;
    public final int kind;
    public final boolean available;
    public final boolean locked;
    public final boolean selected;

    public ModelOption(String id, int index, int kind, boolean available, boolean locked, boolean selected) {
        this.id = id;
        this.index = index;
        this.kind = kind;
        this.available = available;
        this.locked = locked;
        this.selected = selected;
    }
}
