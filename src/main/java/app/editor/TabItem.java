package app.editor;

/**
 * One category tab in a picker row, as ImageOps.categoryTab makes it: the category, its position,
 * the row kind (2 for tabs), the title shown, whether it is locked, and whether it is selected.
 */
public final class TabItem {
    public final String category;
    public final int index;
    public final int kind;
    public final String title;
    public final boolean locked;
    public final boolean selected;

    public TabItem(String category, int index, int kind, String title, boolean locked, boolean selected) {
        this.category = category;
        this.index = index;
        this.kind = kind;
        this.title = title;
        this.locked = locked;
        this.selected = selected;
    }
}
