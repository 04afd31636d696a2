/*
 * Flips bold (kind 0) or italic (any other kind) for one layer. It does this by dispatching the
 * inverse of the layer's current flag to the panel as a toggle value.
 */
package app.editor;

public final class StyleToggleTask implements Runnable {
    public final int kind;
    public final TextStylePanel editor;
    public final Layer layer;

    public StyleToggleTask(TextStylePanel panel, Layer layer, int revision) {
        this.kind = revision;
        this.editor = panel;
        this.layer = layer;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
            {
                // The flag is read when run executes, not when the task is built, so the toggle
                // reflects the layer's state at that moment.
                this.editor.dispatchStyleValue("bold", CompactValue.toggleOf(!this.layer.isBold()));
                break;
            }
            default:
            {
                this.editor.dispatchStyleValue("italic", CompactValue.toggleOf(!this.layer.isItalic()));
                break;
            }
        }
    }
}
