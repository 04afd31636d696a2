package app.editor;

/**
 * Bundles the sheet view, its scene and the listener into one sheet callback.
 */
public final class SheetBinding {
    public final ToolboxSheetView sheet;
    public final Toolbox scene;
    public final ImportFinishedNotifier listener;

    public SheetBinding(ToolboxSheetView sheet, Toolbox scene, ImportFinishedNotifier listener) {
        this.sheet = sheet;
        this.scene = scene;
        this.listener = listener;
    }
}
