package app.editor;

import com.mm.camera.editor.CompactStateBridge;
import com.mm.camera.editor.ImageStudioActivity;
import app.compat.ui.DisplayCutoutPatch;

/**
 * Bridge from the editor side panel to the Studio edit pipeline.
 */
public final class StudioCallbacks {

    public final ImageStudioActivity activity;

    public StudioCallbacks(ImageStudioActivity activity) {
        this.activity = activity;
    }

    /**
     * The task is dropped silently unless the activity is open and every load input is present.
     * The task receives the render id as it was at scheduling time.
     */
    public void scheduleTask(String key) {
        if (activity.destroyed || activity.session == null || activity.fetchTask == null
                || activity.workspaceFiles == null || activity.pendingBackend == null
                || activity.pendingPanel == null || activity.cancelFlag == null
                || activity.closed) {
            return;
        }

        final int generation = activity.renderId;
        activity.renderCount++;
        activity.renderExecutor.execute(new PanelLoadTask(activity, activity.cancelFlag,
                generation, activity.fetchTask, activity.workspaceFiles,
                activity.pendingBackend, activity.pendingPanel, key));
    }

    public void stageSelection(String panel, String key, String requestId) {
        ImportInput requested = activity.resolveTextEdit(panel, key);
        // An edit is staged only when the resolved edit matches both the panel and the key.
        if (!ImageStudioActivity.matchesEdit(requested, panel, key)) {
            return;
        }
        activity.pendingChange = requested;
        activity.pendingChangeTag = requestId;
    }

    public void commitStaged(String requestId) {
        // Only the change staged under the same request id is committed. Staging is cleared first,
        // so a repeated commit with that id does nothing. A null requestId throws.
        if (!requestId.equals(activity.pendingChangeTag) || activity.pendingChange == null) {
            return;
        }
        ImportInput requested = activity.pendingChange;
        activity.pendingChange = null;
        activity.pendingChangeTag = null;
        activity.currentEdit = requested;
        activity.updateRecipeCache(requested);
        if (activity.editorView != null) {
            activity.editorView.applyEditResult(requested);
        }
        activity.commitEdit(requested, false, false);
    }

    public void applyEdit(DesignLayers state, String requestId, boolean immediate, boolean deferred) {
        ImportInput previous = activity.currentEdit;
        if (state == null) {
            return;
        }
        if (previous == null || !"design".equals(previous.type)) {
            previous = activity.createDesignEdit("text", "textContent");
            if (previous == null) {
                return;
            }
        }

        // Non-immediate calls keep the first baseline and cancel a pending save only once. Later
        // calls just update the tag.
        if (!immediate) {
            if (activity.pendingEdit == null) {
                activity.pendingEdit = previous;
                if (activity.saveRunnable != null) {
                    activity.mainHandler.removeCallbacks(activity.saveRunnable);
                }
                activity.saveRunnable = null;
                activity.saveFlag.set(true);
                activity.changeCount++;
            }
            activity.lastEditTag = requestId;
            return;
        }

        ImportInput staged = activity.pendingEdit;
        if (staged == null) {
            activity.pendingEdit = previous;
            staged = previous;
        }

        try {
            DisplayCutoutPatch result = CompactStateBridge.applyCanvasState(
                    staged, state, requestId, System.currentTimeMillis());
            activity.currentEdit = (ImportInput) result.payload;
            activity.lastEditTag = requestId;
            activity.updateRecipeCache((ImportInput) result.payload);
            if (immediate) {
                // The result is committed when it targets a different layer than the previous
                // edit, or whenever the stickers tool is active.
                boolean finalClick = previous.layerId.equals(((ImportInput) result.payload).layerId);
                if (!finalClick || (activity.editorView != null
                        && "stickers".equals(activity.editorView.activeTool))) {
                    activity.commitEdit((ImportInput) result.payload, false, false);
                }
            }
            if (!immediate) {
                return;
            }
            activity.pendingEdit = null;
            if (activity.editorView != null) {
                activity.editorView.applyEditResult((ImportInput) result.payload);
            }
            boolean sameTarget = staged.layerId.equals(((ImportInput) result.payload).layerId);
            // A change is queued only for deferred calls whose result moved to a different layer
            // than the staged edit.
            if (!deferred || sameTarget) {
                return;
            }
            activity.enqueueChange(staged, (ImportInput) result.payload, false);
        } catch (RuntimeException exception) {
            // On failure the staged edit is restored, committed and shown again, and the panel
            // shows a message.
            activity.pendingEdit = null;
            activity.currentEdit = staged;
            activity.lastEditTag = staged.documentId;
            if (activity.editorView != null) {
                activity.editorView.applyEditResult(staged);
                activity.editorView.showToast(activity.getString(2131690154));
            }
            activity.commitEdit(staged, false, false);
        }
    }

    public void refresh() {
        activity.startPicking();
    }
}
