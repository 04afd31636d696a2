package app.editor;

/** A tab selection: category is the position of the selected tab. */
public final class StyleChangeEvent {
    public final int category;

    public StyleChangeEvent(int category) {
        this.category = category;
    }
}
