/*
 * Runs one of three jobs chosen by the constructor used, kept in mode. Mode 0 rotates a captured
 * Live Photo frame, publishes the rendered JPEG with location and export options, and posts a
 * preview or an error task through runOnUiThread. Mode 1 renders a stage preview and posts it to
 * the studio's main handler. Any other mode applies a finished studio commit: it drops stale
 * results, rolls back on failure, or installs the new session and bitmaps and then starts the next
 * queued export, deferred panel, tool or project export.
 */
package app.camera;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import launch.WorkspaceRoute;
import app.compat.ui.DisplayCutoutPatch;
import app.editor.BitmapPair;
import app.editor.CompactValue;
import app.editor.ExportJob;
import app.editor.FailureResult;
import app.editor.ImageOps;
import app.editor.ImageStudioTask;
import app.editor.StickerConfig;
import app.editor.StudioHistoryEntry;
import app.editor.WorkspaceSession;
import widget.SliderRow;
import com.mm.camera.editor.BitmapCache;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.CompositeRenderer;
import com.mm.camera.editor.ImageStudioActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * All three modes share the same untyped fields, and run casts each field to the type its mode
 * stored there.
 */
public final class CaptureTask implements Runnable {

    /**
     * Slots whose meaning depends on mode. In mode 0 they hold the request, temp file, captured
     * bitmap, stats and metadata. In mode 1 they hold the history entry, cache directory, target
     * string, callback and stage. In mode 2 they hold the entry, editor view, export job, wrapped
     * result and exception.
     */
    public final Object request, file, bitmap, result, error;
    /**
     * In mode 0 sequence is passed to rotateBitmap. In the studio modes it is the dispatch count
     * taken when the work was started.
     */
    public final int mode, sequence;
    public final LocalizedActivity activity;
    /**
     * Builds the mode 2 commit-result task, whose result and error arrive together: a null result
     * or a non-null error takes the failure path in run.
     */
    public CaptureTask(ImageStudioActivity activity, int sequence, StudioHistoryEntry request, CollageEditorView file, ExportJob bitmap, DisplayCutoutPatch result, Exception error) {
        mode = 2;
        this.activity = activity;
        this.sequence = sequence;
        this.request = request;
        this.file = file;
        this.bitmap = bitmap;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        // Modes 0 and 1 return from inside the switch, so only other modes reach the commit
        // handling below it.
        switch (mode) {
        case 0: {
            final LocationRequest request = (LocationRequest) this.request;
            final File file     = (File) this.file;
            final Bitmap bitmap = (Bitmap) this.bitmap;
            final int sequence  = this.sequence;
            final ExportStats result  = (ExportStats) this.result;
            final CaptureMetadata error   = (CaptureMetadata) this.error;
            final CameraBaseActivity activity = (CameraBaseActivity) this.activity;
                // Declared outside the try so that finally can recycle it on both success and
                // failure.
                Bitmap oriented = null;
                // Bitmap handed to the UI thread; it is not recycled here.
                Bitmap cover = null;
            try {
                // rotateBitmap may return the input bitmap itself. Finally compares identities, so
                // a shared instance is recycled once and the bitmap given to the UI is not
                // recycled.
                oriented = CameraPhotoUtils.rotateBitmap(sequence, bitmap);
                byte[] coverJpeg = CameraPhotoUtils.encodeLivePhotoCover(oriented);
                final boolean retry = request.finished;
                CameraModel model = request.options;
                // When the request is already finished, the rotated frame goes straight to the UI
                // as kind 0 and publishing is skipped. Setting cover keeps finally from recycling
                // that frame.
                if (retry) {
                    cover = oriented;
                    activity.runOnUiThread(new ImageResultTask(activity, request, cover, 0));
                } else {
                    // Called before the location policy is read, so the snapshot used for
                    // rendering comes after this step.
                    request.awaitLocation();
                    LocationSnapshot snapshot = request.getLocationPolicy();
                    byte[] finalJpeg = activity.renderJpeg(coverJpeg, false, snapshot, request.minDistance);
                    String livePhotoName = model.name;
                    String directory = model.label;
                    String mimeType = request.callbacks.id;
                    boolean exportToPhotos = request.policy.isEnabled("exportToPhotos");
                    // A missing location policy publishes with no location. A present one is
                    // fetched again and converted.
                    Location location = request.getLocationPolicy() == null ? null : request.getLocationPolicy().toLocation();
                    PromptState published = MediaPublisher.publishLivePhoto(activity, finalJpeg, file, livePhotoName, directory, mimeType, exportToPhotos, location);
                    activity.recordLastCapture(directory, request.finished);
                    activity.logCaptureCompleted(request);
                    // The preview is decoded from the final JPEG rather than taken from the
                    // oriented frame, so finally can still recycle the oriented frame. The preview
                    // itself is owned by the UI task.
                    Bitmap preview = MediaPublisher.decodeThumbnail(finalJpeg, null);
                    // system_published is true only when both primary and secondary of the publish
                    // result are non-null.
                    Log.i("MMLivePhoto", "capture_complete id=" + request.requestId + " frames=" + result.frames + " duration_us=" + result.durationMicros + " system_published=" + ((published.primary != null && published.secondary != null)) + " snapshot=" + error.toJson());
                    activity.runOnUiThread(new ImageResultTask(activity, request, preview, 1));
                }
            } catch (Exception exception) {
                Log.e("MMLivePhoto", "Unable to publish captured Live Photo", exception);
                // Any failure while rotating, encoding, rendering or publishing reaches this
                // point. The UI gets an ActivityRunnable of kind 1 and no bitmap.
                activity.runOnUiThread(new ActivityRunnable(activity, request, 1));
            } finally {
                // Runs on success and failure alike. It finishes the request, recycles every bitmap
                // not handed to the UI, and removes the temp file, falling back to deleteOnExit.
                activity.finishCapture(request);
                if (oriented != null && oriented != cover && !oriented.isRecycled()) oriented.recycle();
                if (bitmap != null && bitmap != cover && bitmap != oriented && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (file.exists() && !file.delete()) file.deleteOnExit();
            }
            return;
        }
        // Preview-render mode. Any bitmap it produces is either handed to the main thread or
        // recycled here.
        case 1: {
            final StudioHistoryEntry entry  = (StudioHistoryEntry) this.request;
            final String target            = (String) this.bitmap;
            final WorkspaceRoute callback = (WorkspaceRoute) this.result;
            final String stage                = (String) this.error;
            final File cacheDir            = (File) this.file;
            final int sequence                 = this.sequence;
            ImageStudioActivity activity = (ImageStudioActivity) this.activity;
            Handler handler = activity.mainHandler;
            BitmapPair bitmaps = null;
            try {
                // Returns a pair. Only second is kept for display, and first is recycled unless it
                // is the same object.
                bitmaps = CompositeRenderer.renderStagePreview(activity, entry, cacheDir, stage);
                Bitmap bitmap = bitmaps.second;
                if (bitmaps.first != bitmap && !bitmaps.first.isRecycled()) bitmaps.first.recycle();
                handler.post(new ActionTask(activity, entry, target, callback, bitmap, sequence));
            } catch (Exception e) {
                // On failure both bitmaps are recycled if the pair was produced, and
                // ImageStudioTask kind 0 is posted instead of a preview.
                if (bitmaps != null) bitmaps.recycle();
                handler.post(new ImageStudioTask(activity, sequence, 0));
            }
            return;
        }
        default: break;
        }
        // Commit-result mode applies the result of an export job to the activity and editor.
        final ImageStudioActivity activity = (ImageStudioActivity) this.activity;
        final int sequence0    = this.sequence;
        final StudioHistoryEntry entry = (StudioHistoryEntry) this.request;
        final CollageEditorView editor        = (CollageEditorView) this.file;
        final ExportJob job         = (ExportJob) this.bitmap;
        final DisplayCutoutPatch wrapped = (DisplayCutoutPatch) this.result;
        final Exception ex               = (Exception) this.error;

        // Drops the result if the activity is gone, a newer dispatch ran, or the entry, editor or
        // active export changed. For example, a job dispatched at count 3 is ignored once
        // dispatchCount is 4. Only its exporter is released.
        if (activity.destroyed || sequence0 != activity.dispatchCount || activity.activeEntry != entry
                || activity.editorView != editor || activity.activeExport != job) {
            if (job.exporter != null) job.exporter.release();
            return;
        }
        // Both the failure and success paths start with no active export and no stored editor
        // matrix.
        activity.activeExport = null;
        editor.matrixValues = null;

        // Failure path. It releases the exporter, deletes overlay files of this job and of every
        // queued job, empties the queue, and restores the source state.
        if (wrapped == null || ex != null) {
            if (ex != null) Log.e("MMImageStudio", "Compact processing/commit failed: " + job.target.secondary, ex);
            if (job.exporter != null) {
                job.exporter.release();
                job.exporter = null;
            }
            activity.exportAfterDispatch = false;
            ImageStudioActivity.deleteFiles(job.overlays);
            while (!activity.queuedExports.isEmpty()) ImageStudioActivity.deleteFiles(((ExportJob) activity.queuedExports.removeFirst()).overlays);
            ImageStudioActivity.deleteFiles(activity.queuedLayers);
            activity.dispatchInFlight = false;
            activity.exportAfterDispatch = false;
            editor.setApplying(false, false);
            activity.collageSelection = null;
            activity.cachedTemplateId = null;
            activity.selectedTemplate = null;
            // A collage source is re-applied as a collage selection. Any other backend becomes the
            // current layer and is shown in the editor.
            if ("collage".equals(job.source.backend)) {
                activity.applyCollageSelection(job.source);
            } else {
                activity.currentLayer = job.source;
                editor.showEdit(job.source);
            }
            if (!job.resetRequested) {
                // The exception message is shown only for erase actions that failed with a
                // message. Otherwise a string resource is used, and no toast appears when a reset
                // was requested.
                final String fallback = ImageOps.isEraseAction(job.target.secondary)
                        && ex != null && ex.getMessage() != null
                        ? ex.getMessage() : activity.getString(2131689653);
                editor.showToast(fallback);
            }
            activity.commitEdit(job.source, false, false);
            // A requested reset re-runs the privacy mask reset on the source panel. Otherwise the
            // deferred panel is opened once, with its fields cleared first so it is consumed.
            if (job.resetRequested) {
                StickerConfig source = job.source;
                activity.handlePrivacyMask(source.panel, source.secondary, source.quickAction,
                        "privacyMask.toolReset", CompactValue.ofOption(6, "reset"), true);
            } else {
                String section = activity.deferredPanel;
                String key = activity.deferredSecondary;
                String value = activity.deferredControl;
                activity.deferredPanel = null;
                activity.deferredSecondary = null;
                activity.deferredControl = null;
                if (section != null && key != null) activity.openPanel(section, key, value);
            }
            return;
        }

        // Success path. The new session comes from the wrapped payload.
        activity.session = (WorkspaceSession) wrapped.payload;
        // An exporter means new bitmaps. The activity's old bitmaps are released, the exporter's
        // three bitmaps and output path are adopted, and the target document is stored under the
        // compact key of its backend.
        if (job.exporter != null) {
            activity.releaseBitmaps();
            activity.renderedBitmap = job.exporter.original;
            activity.previewBitmap  = job.exporter.preview;
            activity.overlayBitmap  = job.exporter.overlay;
            activity.stateJson     = job.outputPath;
            activity.panelValues.put(ImageStudioActivity.backendToCompact(job.target.backend), job.target.document);

            editor.setImages(activity.renderedBitmap, activity.previewBitmap, activity.overlayBitmap, job.exporter.pendingTask);
            // The pending task is given to the editor once and then cleared from the exporter.
            job.exporter.pendingTask = null;
            // The PRIVACY and DESIGN state strings from the recipe at outputPath go to the editor,
            // or null when a section is missing.
            I1.t_2 recipe = w0.a_2.q(job.outputPath).h();
            editor.setRecipeSource(recipe.a.containsKey("PRIVACY") ? recipe.s("PRIVACY").q("state").toString() : null);
            editor.applyDocumentState(recipe.a.containsKey("DESIGN") ? recipe.s("DESIGN").q("state").toString() : null, activity.pendingKey, editor.documentStamp);
            editor.hasChanges = true;
            editor.backgroundDirty = false;
            editor.previewBitmap = editor.previewBitmap3;
            editor.invalidate();

            final File storagePath        = activity.studioDirectory();
            final String assetName               = activity.stateJson;
            final ExecutorService executorService         = activity.saveExecutor;
            final BitmapCache bitmapPool     = activity.bitmapCache;

            // Pending editor work is cancelled before the editor is rewired to the activity's
            // executor, cache, studio directory, entry and new path.
            editor.cancelPendingWork();
            editor.executor = executorService;
            editor.bitmapCache = bitmapPool;
            editor.renderJob = null;
            editor.host  = activity;
            editor.projectDir = storagePath;
            editor.fetchTask = entry;
            editor.path     = assetName;
            FailureResult failureResult = new FailureResult(assetName);
            editor.sourceResolver = new SliderRow(storagePath, entry, failureResult, 19);
            // The job no longer references the exporter whose bitmaps the activity now holds.
            job.exporter = null;
        }

        // The layout counts as changed when the layout mode differs, useRelative is set, or a
        // collage target has a different document. Only the design backend then records the
        // target's selected layer as pendingKey.
        boolean composedEditorLayoutChanged = ImageStudioActivity.layoutModeChanged(job.source, job.target)
                || job.useRelative
                || ("collage".equals(job.target.backend) && !job.source.document.equals(job.target.document));
        if (composedEditorLayoutChanged && "design".equals(job.target.backend)) {
            activity.pendingKey = job.target.selectedLayerID;
        }
        editor.setSession((WorkspaceSession) wrapped.payload);
        editor.setHistoryState(((WorkspaceSession) wrapped.payload).canUndo(), ((WorkspaceSession) wrapped.payload).canRedo());

        // A queued export is dispatched right away. The return skips clearing dispatchInFlight and
        // the applying state, so the editor stays busy across the chain.
        if (!activity.queuedExports.isEmpty()) {
            activity.dispatchExport((ExportJob) activity.queuedExports.removeFirst());
            return;
        }

        activity.dispatchInFlight = false;
        editor.setApplying(false, false);
        // Once the queue is empty, a requested reset re-runs on the target panel and skips the
        // deferred panel, tool and export steps.
        if (job.resetRequested) {
            activity.handlePrivacyMask(job.target.panel, job.target.secondary, job.target.quickAction, "privacyMask.toolReset", CompactValue.ofOption(6, "reset"), true);
            return;
        }

        // The current layer is shown again only when no collage selection is active.
        if (activity.collageSelection == null && activity.currentLayer != null) {
            editor.showEdit(activity.currentLayer);
        }
        // Deferred panel fields are read and cleared before openPanel runs, so each request opens
        // once.
        final String section = activity.deferredPanel;
        final String key     = activity.deferredSecondary;
        final String value   = activity.deferredControl;
        activity.deferredPanel = null;
        activity.deferredSecondary = null;
        activity.deferredControl = null;
        if (section != null && key != null) {
            activity.openPanel(section, key, value);
        }
        // A queued tool opens after any deferred panel, and a pending project export runs last;
        // each flag is cleared before it is acted on.
        final String backend = activity.queuedBackend;
        activity.queuedBackend = null;
        if (backend != null) activity.openTool(backend);
        if (activity.exportAfterDispatch) {
            activity.exportAfterDispatch = false;
            activity.exportProject();
        }
    }

    public CaptureTask(ImageStudioActivity activity, StudioHistoryEntry entry, String target, WorkspaceRoute callback, String stage, File cacheDir, int sequence) {
        mode = 1;
        this.activity = activity;
        this.request = entry;
        this.bitmap = target;
        this.result = callback;
        this.error = stage;
        this.file = cacheDir;
        this.sequence = sequence;
    }

    public CaptureTask(CameraBaseActivity activity, LocationRequest request, File file, Bitmap bitmap, int sequence, ExportStats stats, CaptureMetadata metadata) {
        mode = 0;
        this.activity = activity;
        this.request = request;
        this.file = file;
        this.bitmap = bitmap;
        this.sequence = sequence;
        this.result = stats;
        this.error = metadata;
    }
}
