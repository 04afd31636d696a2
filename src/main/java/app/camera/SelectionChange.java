package app.camera;

/** One step of a drag selection in the gallery: the item id and whether it ends up selected. */
public final class SelectionChange {
    public final String id;
    public final boolean selected;

    public SelectionChange(String id, boolean selected) {
        this.id = id;
        this.selected = selected;
    }
}
