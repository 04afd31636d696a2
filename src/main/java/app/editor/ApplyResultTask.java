/*
 * Applies the outcome of an asynchronous edit render to an image studio activity when the task
 * runs. Both constructors capture the same values, and only the order of the error and oldResult
 * arguments picks the mode: 0 for the background import path, 1 for the layer import path. run
 * first checks that the activity is alive and that its request counter, active entry and editor
 * view still match the captured ones. Only then does it install a result, record it through
 * commitEdit and enqueueChange, or show the failure toast; otherwise the render's files are
 * deleted.
 */
package app.editor;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Applies a finished render result. Results for a destroyed activity, a superseded request, or a
 * changed source or editor are dropped and their files deleted.
 */
public final class ApplyResultTask implements Runnable {
    public final int mode;
    public final ImageStudioActivity activity;
    public final int requestId;
    public final StudioHistoryEntry source;
    public final CollageEditorView editor;
    /**
     * Files produced by the render. They are deleted on every rejected, failed or unchanged path,
     * and handed to activity.queuedLayers only when a changed result is kept.
     */
    public final ArrayList files;
    public final StickerConfig oldResult;
    public final Exception error;
    public final StickerConfig newResult;

    /**
     * Mode 0 constructor; oldResult comes before error, which is all that tells it apart from the
     * mode 1 constructor.
     */
    public ApplyResultTask(ImageStudioActivity activity, int requestId, StudioHistoryEntry source, CollageEditorView editor, ArrayList files, StickerConfig oldResult, Exception error, StickerConfig newResult) {
        this.mode = 0;
        this.activity = activity;
        this.requestId = requestId;
        this.source = source;
        this.editor = editor;
        this.files = files;
        this.oldResult = oldResult;
        this.error = error;
        this.newResult = newResult;
    }

    /**
     * Mode 1 constructor; error comes before oldResult.
     */
    public ApplyResultTask(ImageStudioActivity activity, int requestId, StudioHistoryEntry source, CollageEditorView editor, ArrayList files, Exception error, StickerConfig oldResult, StickerConfig newResult) {
        this.mode = 1;
        this.activity = activity;
        this.requestId = requestId;
        this.source = source;
        this.editor = editor;
        this.files = files;
        this.error = error;
        this.oldResult = oldResult;
        this.newResult = newResult;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // A result is current only if no newer background import has changed the counter
                // and the activity still shows the same entry and editor view.
                if (!this.activity.destroyed && this.requestId == this.activity.backgroundImportRequests && this.activity.activeEntry == this.source && this.activity.editorView == this.editor) {
                    // The layer the render started from must still be current: same document and
                    // same selected layer id. Objects.equals lets two null ids match.
                    if (this.activity.currentLayer != null && this.oldResult.document.equals(this.activity.currentLayer.document) && Objects.equals(this.oldResult.selectedLayerID, this.activity.currentLayer.selectedLayerID)) {
                        // With the same swatch, the result is applied and the project reloaded. No
                        // undo entry is queued, and the files are deleted.
                        if (this.error == null && this.newResult != null && this.oldResult.document.equals(this.newResult.document)) {
                            ImageStudioActivity.deleteFiles(this.files);
                            this.activity.currentLayer = this.newResult;
                            this.editor.applyEditResult(this.newResult);
                            this.editor.setLocked(false);
                            this.activity.reloadProject();
                            return;
                        }

                        // Changed document: the files replace the activity's pending queue, and
                        // the edit is committed and recorded as a change from oldResult to
                        // newResult.
                        if (this.error == null && this.newResult != null) {
                            ArrayList pending = this.activity.queuedLayers;
                            pending.clear();
                            pending.addAll(this.files);
                            this.activity.currentLayer = this.newResult;
                            this.editor.applyEditResult(this.newResult);
                            this.editor.setLocked(false);
                            this.activity.commitEdit(this.newResult, false, false);
                            this.activity.enqueueChange(this.oldResult, this.newResult, false);
                            return;
                        }

                        // Error or null result: the original layer is restored, the editor is
                        // unlocked and the failure toast is shown.
                        ImageStudioActivity.deleteFiles(this.files);
                        this.activity.currentLayer = this.oldResult;
                        this.editor.applyEditResult(this.oldResult);
                        this.editor.setLocked(false);
                        this.editor.showToast(this.activity.getString(2131689886));
                        return;
                    }

                    // The activity has moved to another layer, so nothing is applied, but the
                    // editor lock is released.
                    ImageStudioActivity.deleteFiles(this.files);
                    this.editor.setLocked(false);
                    return;
                }

                // Stale request: only the files are deleted, and the editor lock is left as it is.
                ImageStudioActivity.deleteFiles(this.files);
                break;
            case 1:
                // Mode 1 compares against layerImportRequests instead of backgroundImportRequests.
                if (!this.activity.destroyed && this.requestId == this.activity.layerImportRequests && this.activity.activeEntry == this.source && this.activity.editorView == this.editor) {
                    // Unchanged document: the files are deleted and newResult is reinstalled,
                    // through applyCollageSelection for the collage backend or directly otherwise.
                    // No change is recorded.
                    if (this.error == null && this.oldResult != null && this.newResult.document.equals(this.oldResult.document)) {
                        ImageStudioActivity.deleteFiles(this.files);
                        if ("collage".equals(this.newResult.backend)) {
                            this.activity.applyCollageSelection(this.newResult);
                        } else {
                            this.activity.currentLayer = this.newResult;
                            this.activity.updateRecipeCache(this.newResult);
                            this.editor.applyEditResult(this.newResult);
                        }

                        this.editor.setLocked(false);
                        return;
                    }

                    ArrayList pending;
                    // In this mode oldResult is the kept result, and its files become the pending
                    // queue.
                    if (this.error == null && this.oldResult != null) {
                        pending = this.activity.queuedLayers;
                        pending.clear();
                        pending.addAll(this.files);
                        // For the collage backend, the view's zoom is reset to scale 1 with no
                        // offset and its bounds are recomputed before the selection is applied.
                        if ("collage".equals(this.oldResult.backend)) {
                            this.editor.touchState.scale = 1.0F;
                            this.editor.touchState.offsetX = 0.0F;
                            this.editor.touchState.offsetY = 0.0F;
                            this.editor.updateImageBounds();
                            this.activity.applyCollageSelection(this.oldResult);
                        } else {
                            this.activity.currentLayer = this.oldResult;
                            this.activity.updateRecipeCache(this.oldResult);
                            this.editor.applyEditResult(this.oldResult);
                        }

                        this.editor.setLocked(false);
                        this.activity.commitEdit(this.oldResult, false, false);
                        // newResult is passed as the earlier state and oldResult as the later one,
                        // the reverse of mode 0.
                        this.activity.enqueueChange(this.newResult, this.oldResult, false);
                        return;
                    }

                    // Error or null oldResult: the files are deleted, the editor is unlocked and
                    // the toast is shown, and the current layer is left as it was.
                    ImageStudioActivity.deleteFiles(this.files);
                    this.editor.setLocked(false);
                    this.editor.showToast(this.activity.getString(2131689886));
                    return;
                }

                // Stale layer-import request: only the files are deleted.
                ImageStudioActivity.deleteFiles(this.files);
        }

    }
}
