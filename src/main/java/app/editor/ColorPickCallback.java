/*
 * Applies a picked color to the collage editor panel, keeping the alpha byte of a given color, and
 * reports it as an edit under the given key.
 */
package app.editor;

import com.mm.camera.editor.CollageEditorView;

public final class ColorPickCallback implements IntegerCallback {
    public final CollageEditorView panel;
    public final Integer alpha;
    public final boolean commit;
    public final String key;

    public ColorPickCallback(CollageEditorView panel, Integer alpha, boolean commit, String key) {
        this.panel = panel;
        this.alpha = alpha;
        this.commit = commit;
        this.key = key;
    }

    @Override // app.editor.IntegerCallback
    public final void onValueChanged(Integer num) {
        CollageEditorView panel = this.panel;
        if (num != null) {
            // RGB from the picked value, the alpha byte from the given color.
            int intValue = (num.intValue() & 16777215) | ((this.alpha == null ? -1 : this.alpha.intValue()) & -16777216);
            // A non-commit pick also records the color as the panel's custom background, restyles
            // it and scrolls the palette, if present, to that color.
            if (!this.commit) {
                panel.customBackgroundSelected = true;
                panel.customBackgroundColor = intValue;
            }
            panel.notifyEdit(this.key, CompactValue.colorOf(intValue), true);
            if (!this.commit) {
                panel.applyBackgroundStyle();
                ColorSwatchBar palette = (ColorSwatchBar) panel.bottomBar2.findViewWithTag("imageStudio.collage.palette");
                if (palette != null) {
                    palette.fling(0);
                    palette.pendingScrollColor = intValue;
                    palette.requestLayout();
                }
            }
        }
    }
}
