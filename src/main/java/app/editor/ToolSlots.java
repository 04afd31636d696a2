package app.editor;

/**
 * Holds up to nine PreviewKey slots together with a count and labels that are set from outside.
 */
public final class ToolSlots {
    public int count;
    public String[] labels;
    public final PreviewKey[] slots;

    public ToolSlots() {
        this.slots = new PreviewKey[9];
    }
}
