/*
 * Applies a picked color to the collage editor: mode 0 recolors the document layer named by key,
 * and any other mode sets a custom background color; only values[0] is read in either mode. Mode 0
 * closes the open panel first, then commits a new document through replaceBaseLayer and notifies
 * the edit listener. The other mode refreshes the bottom panel, applies the color when no preview
 * or task is running, and always discards pending edits.
 */
package app.editor;

import com.mm.camera.editor.CollageEditorView;

public final class EditorUpdateTask2
implements Runnable {
    public final CollageEditorView editor;
    public final String key;
    public final int[] values;
    public final int mode;

    public EditorUpdateTask2(CollageEditorView view, String name, int[] rgb, int mode) {
        this.mode = mode;
        this.editor = view;
        this.key = name;
        this.values = rgb;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            CollageEditorView collageEditorView = this.editor;
            Layer layer = collageEditorView.activeDocument == null ? null : collageEditorView.activeDocument.findLayer(this.key);
            collageEditorView.closePanel();
            // Nothing changes for a missing, locked or already matching layer, though the panel
            // has been closed either way.
            if (layer == null || layer.isLocked || layer.borderColor == this.values[0]) return;
            DesignLayers designLayers = collageEditorView.activeDocument = collageEditorView.activeDocument.replaceBaseLayer(layer.withColor(this.values[0]));
            // The background is marked dirty only when a preview bitmap exists to be redrawn.
            if (collageEditorView.previewBitmap != null) {
                collageEditorView.backgroundDirty = true;
            }
            if (collageEditorView.editListener != null) {
                collageEditorView.editListener.applyEdit(designLayers, this.key, true, true);
            }
            collageEditorView.updateDoneIndicator();
            collageEditorView.invalidate();
            return;
        }
        default: {
            CollageEditorView collageEditorView = this.editor;
            String key = this.key;
            CompactPanelView compactPanelView = collageEditorView.bottomBar2;
            if (key.equals("background.primaryColor") || key.equals("background.secondaryColor")) {
                collageEditorView.lockedKeys.add(key);
                compactPanelView.setValues(compactPanelView.root, collageEditorView.buildEditSettings(collageEditorView.backgroundParams));
            }
            // The background color is left unchanged while a preview is shown or a task is active,
            // yet discardEdits below still runs.
            if (!(collageEditorView.isPreviewing || collageEditorView.activeTask != null)) {
                int color = this.values[0];
                collageEditorView.customBackgroundSelected = true;
                collageEditorView.customBackgroundColor = color;
                collageEditorView.applyBackgroundStyle();
                int scrollColor = this.values[0];
                // The swatch bar's scroll is stopped with fling(0) and the target color is stored
                // in pendingScrollColor before requestLayout.
                ColorSwatchBar colorSwatchBar = (ColorSwatchBar)compactPanelView.findViewWithTag("imageStudio.collage.palette");
                if (colorSwatchBar != null) {
                    colorSwatchBar.fling(0);
                    colorSwatchBar.pendingScrollColor = scrollColor;
                    colorSwatchBar.requestLayout();
                }
            }
            collageEditorView.discardEdits();
            return;
        }
        }
    }
}
