/*
 * Forwards collage change events to a CollageEditor: previews are queued as snapshots, while
 * commits and template picks change the project and then publish its state. Commits and template
 * picks are skipped when no project is loaded or the view is still loading. A runtime failure
 * there shows a short message unless the editor is closed. Edit start and end call the editor's
 * undo-or-redo helper with false and true; a layer change first cancels pending saves, and its end
 * or a cleared selection signals done.
 */
package com.mm.camera.editor;

public final class EditorCallbackAdapter implements CollageChangeListener {

    public final CollageEditor editor;

    public EditorCallbackAdapter(CollageEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void onStatePreview(ImageStudioCollageProject.State state) {
        editor.queueSnapshot(state);
    }

    @Override
    public final void onStateCommitted(ImageStudioCollageProject.State state) {
        CollageEditor editor = this.editor;
        if (editor.project != null && !editor.view.loading) {
            try {
                // Publishes only when commit reports a change; the change is stamped with the
                // current wall-clock time.
                if (editor.project.commit(state, System.currentTimeMillis())) {
                    editor.publishState();
                }
            } catch (RuntimeException e) {
                if (!editor.closed) {
                    editor.view.showTemporaryMessage(editor.activity.getString(2131689778));
                }
            }
        }
    }

    @Override
    public final void onTextSelected(String json) {
        CollageEditor editor = this.editor;
        if (editor.project != null && !editor.view.loading) {
            try {
                if (editor.project.applyTemplate(json, System.currentTimeMillis())) {
                    editor.publishState();
                }
            } catch (RuntimeException e) {
                if (!editor.closed) {
                    editor.view.showTemporaryMessage(editor.activity.getString(2131689778));
                }
            }
        }
    }

    @Override
    public final void onEditStart() {
        CollageEditor.undoOrRedo(editor, false);
    }

    @Override
    public final void onEditEnd() {
        CollageEditor.undoOrRedo(editor, true);
    }

    @Override
    public final void onLayerChangeStart() {
        editor.cancelPendingSaves();
    }

    @Override
    public final void onLayerChangeEnd() {
        editor.notifyDone();
    }

    @Override
    public final void onSelectionCleared() {
        editor.notifyDone();
    }
}
