/*
 * Forwards side-panel actions into the ImageStudioActivity it holds, reading and writing that
 * activity's fields directly. scheduleTask submits a panel load to the render executor only when
 * all of the activity's required render state is present. stageSelection and commitStaged form a
 * pair: staging stores a resolved edit under a request id, and only a commit with the same id
 * applies it. applyEdit either stages a preview edit or applies a canvas transform, committing it
 * and rolling back to the staged edit if the transform throws.
 */
package app.editor;

import com.mm.camera.editor.CompactStateBridge;
import com.mm.camera.editor.ImageStudioActivity;
import commit.CompactStateCommitResult;

/**
 * Bridge from the editor side panel to the Studio edit pipeline.
 */
public final class StudioCallbacks {

    /**
     * Every method reads and mutates this activity's state, so calls are expected on the thread
     * that owns that state.
     */
    public final ImageStudioActivity activity;

    public StudioCallbacks(ImageStudioActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing once the activity is destroyed or closing, or when any input the load task
     * needs is null.
     */
    public void scheduleTask(String key) {
        if (activity.destroyed || activity.session == null || activity.activeEntry == null
                || activity.workspaceFiles == null || activity.pendingHistoryApplyTarget == null
                || activity.pendingPanelKey == null || activity.renderToken == null
                || activity.pendingClose) {
            return;
        }

        // Captures the current render generation and counts the task as pending before handing it
        // to the executor.
        final int generation = activity.renderGeneration;
        activity.pendingTasks++;
        activity.renderExecutor.execute(new PanelLoadTask(activity, activity.renderToken,
                generation, activity.activeEntry, activity.workspaceFiles,
                activity.pendingHistoryApplyTarget, activity.pendingPanelKey, key));
    }

    /**
     * Keeps the resolved edit only if it matches the requested panel and key, and remembers which
     * request staged it.
     */
    public void stageSelection(String panel, String key, String requestId) {
        StickerConfig requested = activity.resolveTextEdit(panel, key);
        if (!ImageStudioActivity.matchesEdit(requested, panel, key)) {
            return;
        }
        activity.dragBase = requested;
        activity.activeControl = requestId;
    }

    /**
     * Ignores commits from any request other than the one that staged, and commits made when
     * nothing is staged.
     */
    public void commitStaged(String requestId) {
        if (!requestId.equals(activity.activeControl) || activity.dragBase == null) {
            return;
        }
        StickerConfig requested = activity.dragBase;
        // The staged fields are cleared before committing, so a repeated commit with the same id
        // is ignored.
        activity.dragBase = null;
        activity.activeControl = null;
        activity.currentLayer = requested;
        activity.updateRecipeCache(requested);
        if (activity.editorView != null) {
            activity.editorView.applyEditResult(requested);
        }
        activity.commitEdit(requested, false, false);
    }

    /**
     * A null state is ignored. A missing or non-design current layer is replaced by a new text
     * design edit, and the call stops if that cannot be created.
     */
    public void applyEdit(DesignLayers state, String requestId, boolean immediate, boolean deferred) {
        StickerConfig previous = activity.currentLayer;
        if (state == null) {
            return;
        }
        if (previous == null || !"design".equals(previous.backend)) {
            previous = activity.createDesignEdit("text", "textContent");
            if (previous == null) {
                return;
            }
        }

        // A non-immediate call stages the current edit only once. That first call also cancels any
        // scheduled render and bumps the render epoch; later calls only update pendingKey.
        if (!immediate) {
            if (activity.pendingPreviewEdit == null) {
                activity.pendingPreviewEdit = previous;
                if (activity.scheduledRender != null) {
                    activity.mainHandler.removeCallbacks(activity.scheduledRender);
                }
                activity.scheduledRender = null;
                activity.renderCancel.set(true);
                activity.renderEpoch++;
            }
            activity.pendingKey = requestId;
            return;
        }

        // The transform is applied to the staged preview base when one exists, otherwise to the
        // current edit, which is then recorded as staged.
        StickerConfig staged = activity.pendingPreviewEdit;
        if (staged == null) {
            activity.pendingPreviewEdit = previous;
            staged = previous;
        }

        try {
            CompactStateCommitResult result = CompactStateBridge.applyCanvasTransform(
                    staged, state, requestId, System.currentTimeMillis());
            activity.currentLayer = result.value;
            activity.pendingKey = requestId;
            activity.updateRecipeCache(result.value);
            if (immediate) {
                boolean finalClick = previous.selectedLayerID.equals(result.value.selectedLayerID);
                // Commits when the selected layer changed or when the stickers tool is active; a
                // final click on the same layer in another tool is not committed.
                if (!finalClick || (activity.editorView != null
                        && "stickers".equals(activity.editorView.activeTool))) {
                    activity.commitEdit(result.value, false, false);
                }
            }
            if (!immediate) {
                return;
            }
            activity.pendingPreviewEdit = null;
            if (activity.editorView != null) {
                activity.editorView.applyEditResult(result.value);
            }
            // A change is queued only for deferred calls whose result targets a different layer
            // than the staged edit.
            boolean sameTarget = staged.selectedLayerID.equals(result.value.selectedLayerID);
            if (!deferred || sameTarget) {
                return;
            }
            activity.enqueueChange(staged, result.value, false);
        } catch (RuntimeException exception) {
            // On failure the staged edit is restored, shown with a toast, and committed again so
            // the view and the history agree.
            activity.pendingPreviewEdit = null;
            activity.currentLayer = staged;
            activity.pendingKey = staged.selectedLayerID;
            if (activity.editorView != null) {
                activity.editorView.applyEditResult(staged);
                activity.editorView.showToast(activity.getString(2131690154));
            }
            activity.commitEdit(staged, false, false);
        }
    }

    /**
     * Delegates to the activity's startPicking.
     */
    public void refresh() {
        activity.startPicking();
    }
}
