/*
 * Applies a finished preview render to the studio activity and its collage editor, or throws it
 * away when the render is stale. run first checks the activity, the cancellation flag, the history
 * entry, the render generation and the editor identity. A stale result releases the PreviewBitmaps
 * and recycles the extra bitmap. A current one hands its bitmaps to the activity, pushes them and
 * the document state into the editor, and wires the editor to the activity's executor, cache and
 * project directory. It then clears the render token and, when no control is active, queues a
 * StudioExportTask or, on the fast path, posts a BackgroundImportTask.
 */
package app.editor;

import android.graphics.Bitmap;
import android.os.SystemClock;

import app.camera.StudioExportTask;
import widget.SliderRow;

import com.mm.camera.editor.BitmapCache;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.CompactStateBridge;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioCollageProject;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ApplyBitmapRunnable implements Runnable {
    public final ImageStudioActivity activity;

    /**
     * Passed unchanged to BackgroundImportTask on the fast path.
     */
    public final boolean flag;
    /**
     * Chooses between the fast path, which tracks frame time and posts a delayed import, and the
     * full path, which queues an export task.
     */
    public final boolean fastPath;
    /**
     * When set and key matches the active control, the result may apply even after the render
     * token has moved on, and the activity's existing previewBitmap is kept instead of replaced.
     */
    public final boolean forceUpdate;

    public final Bitmap bitmap;

    public final CollageEditorView editor;

    public final String key;

    /**
     * Shared with the StudioExportTask queued below, so cancelling it also stops the follow-up
     * work.
     */
    public final AtomicBoolean cancelled;

    public final String path;

    /**
     * Compared by identity with activity.activeEntry, so a result for an older history entry is
     * dropped.
     */
    public final StudioHistoryEntry token;

    /**
     * Owned by this runnable until applied: released on discard, and otherwise its preview and
     * overlay become the activity's overlayBitmap and renderedBitmap.
     */
    public final PreviewBitmaps result;

    public final I1.t_2 transform;

    public final String projectType;
    /**
     * Render generation; it must match renderTokenId and must not be below activity.layoutRevision
     * for the result to apply.
     */
    public final int generation;
    public final String projectPath;
    public final long timestamp;
    public final String layoutString;
    public final String assetId;
    public final String stateString;
    /**
     * Uptime in milliseconds when the render began; the fast path compares it with the current
     * uptime to time the frame.
     */
    public final long startTime;

    public ApplyBitmapRunnable(ImageStudioActivity activity, boolean renderKey, String pendingState, AtomicBoolean cancelled, StudioHistoryEntry fetchTask, int taskIndex, CollageEditorView num, PreviewBitmaps selectedIndex, Bitmap layoutString2, String token2, long timestamp2, boolean option, int bitmap2, String outputSize, String sourcePath, String exportScale, String stateSchema, long loadError, String recipe, long startTime2, I1.t_2 isMainThread, boolean label) {

        this.activity = activity;
        this.forceUpdate = renderKey;
        this.key = pendingState;
        this.cancelled = cancelled;
        this.token = fetchTask;
        this.generation = taskIndex;
        this.editor = num;
        this.result = selectedIndex;
        this.bitmap = layoutString2;
        this.path = token2;
        this.fastPath = option;

        this.projectType = outputSize;
        this.projectPath = sourcePath;
        this.layoutString = exportScale;
        this.assetId = stateSchema;
        this.timestamp = loadError;
        this.stateString = recipe;
        this.startTime = startTime2;
        this.transform = isMainThread;

        this.flag = label;
    }

    @Override
    public final void run() {
        ImageStudioActivity activity = this.activity;

        // A forced update for the control currently being adjusted still counts as current, but
        // only while a preview bitmap already exists to keep.
        boolean reuse = forceUpdate && key != null
                && key.equals(activity.activeControl) && activity.previewBitmap != null;
        // True when this render still holds the activity's render token, or when reuse overrides
        // that.
        boolean isMainThread = activity.renderTokenId == generation || reuse;
        // Dropped if the activity is destroyed, the render was cancelled, the history entry or
        // editor view changed, the token is lost, a newer generation was already applied, or a
        // mask gesture is running. For example, generation 5 arriving after generation 6 set
        // layoutRevision to 6 is discarded.
        if (activity.destroyed || cancelled.get() || (token != activity.activeEntry)
                || !isMainThread || generation < activity.layoutRevision
                || activity.editorView != editor
                || ("mask".equals(editor.activeTool) && editor.gestureDetector.isActive())) {

            activity.clearRenderToken(generation);
            result.release();
            if (bitmap != null) {
                bitmap.recycle();
            }
        } else {
            CollageEditorView display;

            // Recording the generation in layoutRevision makes any older result that arrives later
            // fail the check above.
            activity.stateJson = path;
            activity.layoutRevision = generation;

            // On a forced update the current previewBitmap stays and the new original is recycled.
            // The old overlay and rendered bitmaps are recycled only when they are not the preview
            // itself and not already recycled, so the shared bitmap stays valid.
            if (forceUpdate && activity.previewBitmap != null && !editor.isReadOnly) {
                if (activity.overlayBitmap != null && activity.overlayBitmap != activity.previewBitmap && !activity.overlayBitmap.isRecycled()) {
                    activity.overlayBitmap.recycle();
                }

                if (activity.renderedBitmap != null && activity.renderedBitmap != activity.previewBitmap && !activity.renderedBitmap.isRecycled()) {
                    activity.renderedBitmap.recycle();
                }

                result.original.recycle();
            } else {
                // Otherwise every activity bitmap is released and the new original becomes the
                // preview.
                activity.releaseBitmaps();
                activity.previewBitmap = result.original;
            }

            activity.overlayBitmap = result.preview;
            activity.renderedBitmap = result.overlay;

            display = editor;

            String collagePath = null;
            // For COLLAGE projects the before-state is read from the project file at projectPath;
            // for any other type it comes from the editor's current collage project, or is null
            // when there is none.
            if (projectType != null && "COLLAGE".equals(projectType)) {
                collagePath = projectPath;
            }
            if (collagePath != null) {
                display.beforeState = ImageStudioCollageProject.read(collagePath).state();
            } else {
                ImageStudioCollageProject interp = display.collageProject;
                display.beforeState = interp == null ? null : interp.state();
            }

            Bitmap bg; Bitmap coverBitmap; Bitmap fg; PrivacyScene maskBitmap;
            bg = activity.previewBitmap;
            coverBitmap = this.result.preview;
            fg = this.result.overlay;
            maskBitmap = this.result.pendingTask;
            // Cleared after being read so the result no longer references the scene once the
            // editor holds it.
            result.pendingTask = null;

            display.setImages(bg, coverBitmap, fg, maskBitmap);

            // Compact editors reload their layout spacing from layoutString, but not while
            // touchState is locked.
            if (display.isCompact && layoutString != null
                    && !display.touchState.locked) {

                display.loadProject(CompactStateBridge.buildCompactState("layout", "layoutSpacing", layoutString, null));
            }

            display.applyDocumentState(assetId, activity.pendingKey, timestamp);
            display.setRecipeSource(stateString);

            display.hasChanges = true;
            display.backgroundDirty = false;

            // Swaps the editor's preview field to previewBitmap3 and schedules a redraw.
            this.editor.previewBitmap = this.editor.previewBitmap3;
            this.editor.invalidate();

            File file = activity.studioDirectory();
            ExecutorService executor = activity.saveExecutor;
            BitmapCache bitmapCache = activity.bitmapCache;
            // The render context is reset before the executor, cache, host, directory, history
            // entry and path are attached. The source resolver reads path through a lambda rather
            // than taking a copied value.
            display.resetRenderContext();
            display.executor = executor;
            display.bitmapCache = bitmapCache;
            display.renderJob = null;
            display.host = activity;
            display.projectDir = file;
            display.fetchTask = token;
            display.path = path;
            Labeled pathReference = () -> path;
            display.sourceResolver = new SliderRow(file, token, pathReference, 19);

            Bitmap previous = display.previewBitmap2;
            // The old previewBitmap2 is recycled only if it differs from the incoming bitmap and
            // is still live, so the bitmap being installed is never recycled.
            if (previous != null && previous != this.bitmap && !previous.isRecycled()) {
                display.previewBitmap2.recycle();
            }

            display.previewBitmap2 = this.bitmap;
            if (this.fastPath) {
                // Shrink the preview after three slow frames in a row
                if (SystemClock.uptimeMillis() - startTime > 66L) {
                    if (++activity.frameSize.used >= 3) {
                        activity.frameSize.limit = 640;
                    }
                } else {
                    activity.frameSize.used = 0;
                }
            }

            activity.clearRenderToken(generation);

            // The follow-up work below runs only if renderTokenId still equals this generation and
            // no control is active. The full path queues an export at the current frameSize.limit.
            if (!this.fastPath && activity.renderTokenId == generation && activity.activeControl == null) {
                int targetSize = activity.frameSize.limit;
                StudioExportTask exportTask = new StudioExportTask(activity, cancelled, generation, transform, token, targetSize);
                activity.saveExecutor.execute(exportTask);
            }

            // The fast path keeps the import task in delayedTask and posts it to run 150 ms later.
            if (this.fastPath && activity.renderTokenId == generation && activity.activeControl == null) {
                BackgroundImportTask importTask = new BackgroundImportTask(activity, generation, this.editor, token, this.projectType, this.projectPath, this.flag);

                activity.delayedTask = importTask;
                activity.mainHandler.postDelayed(importTask, 150L);
            }
        }
    }
}
