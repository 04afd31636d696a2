/*
 * Runs a deferred editor refresh, with mode choosing one of two checks. Mode 0 acts only while the
 * saved token still equals the editor's animation token: it hides the bottom panel if that panel
 * should be hidden, then updates the controls. Any other mode acts only while the token equals the
 * active layer index: it cancels pending work, updates the controls and redraws. If the token no
 * longer matches, the task does nothing.
 */
package app.editor;

import android.view.View;

import com.mm.camera.editor.CollageEditorView;

public final class EditorRefreshTask implements Runnable {
    public final int mode;
    public final CollageEditorView editor;
    public final int token;

    public EditorRefreshTask(CollageEditorView editor, int token, int mode) {
        this.mode = mode;
        this.editor = editor;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                CollageEditorView editor = this.editor;
                final int token = this.token;
                if (token == editor.animationToken) {
                    if (!editor.bottomPanelVisible) {
                        editor.bottomPanel.setVisibility(View.GONE);
                        // The translation offset is reset so the hidden panel sits at its rest
                        // position.
                        editor.bottomPanel.setTranslationY(0.0f);
                    }
                    editor.updateControlVisibility();
                }
                break;
            default:
                CollageEditorView editor2 = this.editor;
                final int token2 = this.token;
                if (token2 == editor2.activeLayerIndex) {
                    editor2.cancelPendingWork();
                    editor2.updateControlVisibility();
                    editor2.invalidate();
                }
                break;
        }
    }
}
