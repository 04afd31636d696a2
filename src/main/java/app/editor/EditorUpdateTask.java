/*
 * Applies a deferred update to a CollageEditorView: it sets the dim background amount, applies the
 * canvas height when not animating, and turns off dragging, but only while the editor is expanded.
 */
package app.editor;

import com.mm.camera.editor.CollageEditorView;

public final class EditorUpdateTask implements Runnable {
    public final CollageEditorView editor;
    public final int requestId;
    public final float amount;
    public final boolean animate;

    public EditorUpdateTask(CollageEditorView editor, int requestId, float amount, boolean animate) {
        this.editor = editor;
        this.requestId = requestId;
        this.amount = amount;
        this.animate = animate;
    }

    @Override
    public final void run() {
        CollageEditorView ed = this.editor;
        // The task does nothing unless the editor's animationToken2 still equals the requestId
        // captured at construction.
        if (ed.expanded && ed.animationToken2 == this.requestId) {
            ed.updateDimBackground(this.amount);
            if (!this.animate) {
                ed.applyCanvasHeight(false);
            }
            ed.canvasContainer.setDragEnabled(false);
        }
    }
}
