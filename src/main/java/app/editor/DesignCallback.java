package app.editor;

import com.mm.camera.editor.ImageStudioDesignActivity;

import app.camera.TaskDispatcher;

/**
 * The design screen's answers to its workspace view (EditorView): undo and redo step the
 * document history, a changed design is stored and saved, Save exports the design to the library.
 */
public final class DesignCallback implements StudioCallback {
    public final ImageStudioDesignActivity activity;

    public DesignCallback(ImageStudioDesignActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onApply() {
        ImageStudioDesignActivity.autoSave(activity, false);
    }

    @Override
    public void onRevert() {
        ImageStudioDesignActivity.autoSave(activity, true);
    }

    /**
     * Saves the project and exports the design as a JPEG on the executor (StudioTaskRunner kind 6);
     * the result comes back as StudioTaskRunner kind 8, a failure as TaskDispatcher kind 16.
     */
    @Override
    public void onSave() {
        ImageStudioProject project = activity.project;
        if (project == null || activity.workspace.busy) return;
        activity.cancelled.set(false);
        activity.workspace.setBusy(null, true);
        activity.executor.execute(new StudioTaskRunner(activity, project.document.toJson(), project.readLayerState(), 6));
    }

    /** Cancels a running export; the export checks the flag between its steps. */
    @Override
    public void onLock() {
        activity.cancelled.set(true);
    }

    @Override
    public void onClose() {
        activity.finish();
    }

    /** The design screen has no reset control. */
    @Override
    public void onReset() {
    }

    /**
     * A design changed in the view: it goes into the project, the view gets the stored state and
     * the history buttons, and the document is saved on the executor (TaskDispatcher kind 15).
     */
    @Override
    public void onResult(DesignLayers layers) {
        ImageStudioProject project = activity.project;
        if (project == null || activity.workspace.busy) return;
        try {
            if (project.updateLayers(layers, System.currentTimeMillis())) {
                activity.workspace.updateDesign(project.readLayerState(), project.document.canUndo(),
                        project.document.canRedo());
                activity.executor.execute(new TaskDispatcher(15, activity, project.document.toJson()));
            }
        } catch (RuntimeException e) {
            activity.workspace.showMessage(activity.getString(com.mm.camera.R.string.studio_design_failed));
        }
    }
}
