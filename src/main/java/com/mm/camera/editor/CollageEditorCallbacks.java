/*
 * Routes collage editor events to ImageStudioCollageActivity, reading and changing its project,
 * editor view, executor and cancelled flag. Template and state changes are applied to the project
 * with the current time. The view is then rebound with the new state and undo/redo availability,
 * and a ProjectLoadTask is queued with the project's JSON. Each handler that touches the project
 * returns early while there is no project or while the view is loading.
 */
package com.mm.camera.editor;

import com.mm.camera.R;
import com.mm.camera.editor.ImageStudioCollageProject.State;

import app.editor.ProjectLoadTask;

public final class CollageEditorCallbacks implements CollageChangeListener {
    public final ImageStudioCollageActivity activity;

    public CollageEditorCallbacks(ImageStudioCollageActivity activity) {
        this.activity = activity;
    }

    @Override public final void onEditStart() {
        // Edit start and end both call performUndoRedo and differ only in the flag, false here and
        // true on end.
        ImageStudioCollageActivity.performUndoRedo(activity, false);
    }

    @Override public final void onEditEnd() {
        ImageStudioCollageActivity.performUndoRedo(activity, true);
    }

    @Override public final void onSelectionCleared() {
        ImageStudioCollageActivity collageActivity = activity;
        if (collageActivity.project == null || collageActivity.editorView.loading) return;
        String state = collageActivity.project.toJson();
        // Clears the cancelled flag that onLayerChangeStart sets and shows the busy message before
        // queuing the task with argument 1, unlike the 0 used after template or state changes.
        collageActivity.cancelled.set(false);
        collageActivity.editorView.setLoading(collageActivity.getString(R.string.preview_busy), true);
        collageActivity.executor.execute(new ProjectLoadTask(collageActivity, state, 1));
    }

    @Override public final void onLayerChangeStart() {
        activity.cancelled.set(true);
    }

    @Override public final void onLayerChangeEnd() {
        activity.finish();
    }

    @Override public final void onTextSelected(String templateId) {
        ImageStudioCollageActivity collageActivity = activity;
        if (collageActivity.project == null || collageActivity.editorView.loading) return;
        try {
            // Nothing is rebound or queued when applyTemplate returns false. A RuntimeException
            // shows a temporary invalid-project message instead of propagating.
            if (collageActivity.project.applyTemplate(templateId, System.currentTimeMillis())) {
                collageActivity.editorView.bindState(collageActivity.project.state(),
                        collageActivity.project.canUndo(), collageActivity.project.canRedo());
                collageActivity.executor.execute(new ProjectLoadTask(collageActivity,
                        collageActivity.project.toJson(), 0));
            }
        } catch (RuntimeException error) {
            collageActivity.editorView.showTemporaryMessage(collageActivity.getString(R.string.preview_invalid_project));
        }
    }

    @Override public final void onStateCommitted(State state) {
        ImageStudioCollageActivity collageActivity = activity;
        if (collageActivity.project == null || collageActivity.editorView.loading) return;
        try {
            // Follows the same steps as onTextSelected: the view is rebound before the load task
            // is queued, and only when commit reports a change.
            if (collageActivity.project.commit(state, System.currentTimeMillis())) {
                collageActivity.editorView.bindState(collageActivity.project.state(),
                        collageActivity.project.canUndo(), collageActivity.project.canRedo());
                collageActivity.executor.execute(new ProjectLoadTask(collageActivity,
                        collageActivity.project.toJson(), 0));
            }
        } catch (RuntimeException error) {
            collageActivity.editorView.showTemporaryMessage(collageActivity.getString(R.string.preview_invalid_project));
        }
    }
}
