/*
 * Click handler for MoreSheetView buttons, where the integer mode chosen at construction picks the
 * action. Both actions go through the panel's current host editor, and the click does nothing
 * while the host is null.
 */
package app.editor;

import android.view.View;

import com.mm.camera.editor.CollageEditorView;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final MoreSheetView panel;

    public ActionClickListener(MoreSheetView panel, int mode) {
        this.mode = mode;
        this.panel = panel;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            // Mode 0 applies the editor's pending state. Every other mode value falls to the
            // default branch, which reloads the saved state instead.
            case 0:
                EditorActionHandler editorActionHandler2 = this.panel.host;
                if (editorActionHandler2 != null) {
                    editorActionHandler2.editor.applyPendingState();
                }
                break;
            default:
                EditorActionHandler editorActionHandler3 = this.panel.host;
                if (editorActionHandler3 != null) {
                    CollageEditorView collageEditorView = editorActionHandler3.editor;
                    collageEditorView.loadState();
                }
                break;
        }
    }
}
