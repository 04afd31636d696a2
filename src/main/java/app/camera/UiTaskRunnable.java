/*
 * Runs one of many small camera, editor, billing and sharing jobs, chosen by taskId, on whatever
 * thread or handler the caller gives it. Each job reads the four untyped slots (owner, payload,
 * argument, extra) by casting them to the types that job expects, so a caller must pair an id with
 * matching slot contents or the cast throws ClassCastException. Many jobs are halves of a chain: a
 * background step does the slow work and posts a follow-up to a main handler, a view or
 * runOnUiThread. Examples are 5 handing a finished recording to 2, 2 posting 3, 13 posting 17, 14
 * posting 16 and 24 posting 25. Any id outside 0 to 25 runs the default branch, which opens a
 * photo or video in the editor.
 */
package app.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.mm.camera.MainActivity;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioOutputActivity;
import com.mm.camera.editor.ImageStudioShareProvider;
import com.mm.camera.editor.PhotoEditorActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All fields are final and set only in the constructors, so an instance carries a fixed set of
 * inputs from the thread that builds it to the thread that runs it.
 */
public final class UiTaskRunnable implements Runnable {
    /**
     * Picks the branch in run; ids 0 to 25 have their own case and every other value falls to the
     * default editor-loading branch.
     */
    public final int taskId;
    /**
     * Usually the activity, view or controller the job acts on; UI-side jobs check its destroyed,
     * attached or released state before touching views.
     */
    public final Object owner;
    /**
     * The meaning of payload, argument and extra changes with taskId; each job casts them afresh,
     * so the same slot can hold a bitmap in one job and a string in another.
     */
    public final Object payload;
    public final Object argument;
    public final Object extra;

    /**
     * taskId comes last here but is stored first. For example new UiTaskRunnable(activity,
     * workspace, edit, mediaType, 17) stores workspace as payload, edit as argument and mediaType
     * as extra, which is the layout showExportResult reads.
     */
    public UiTaskRunnable(Object owner, Object payload, Object argument, Object extra, int taskId) {
        this.taskId = taskId;
        this.owner = owner;
        this.payload = payload;
        this.argument = argument;
        this.extra = extra;
    }

    // The recording state is accepted but not kept.
    public UiTaskRunnable(Object owner, FilteredRecorder token, RenderSlot state, Object argument, Object extra,
            int taskId) {
        this.taskId = taskId;
        this.owner = owner;
        // The recorder token is stored as payload, which is where jobs 4, 5 and 6 read it back as
        // a FilteredRecorder.
        this.payload = token;
        this.argument = argument;
        this.extra = extra;
    }

    /**
     * Background body of id 1. It turns the raw capture into a filtered still, encodes that still
     * into a video, builds one metadata JSON tree, stages and commits the video with a JPEG
     * snapshot, optionally publishes it to the gallery and then posts the delivered action to the
     * UI thread. Any exception removes the encoded file and posts ShowErrorAction instead. The
     * finally block clears the cancel hook, calls finishCapture and recycles the bitmap on both
     * paths.
     */
    private final void renderAndExportM3d() {
        CameraBaseActivity activity = (CameraBaseActivity) owner;
        app.camera.core.WorkflowHolder workflow = (app.camera.core.WorkflowHolder) payload;
        LocationRequest request = (LocationRequest) argument;
        CaptureMetadata capturedMetadata = (CaptureMetadata) extra;
        MediaExporter session = new MediaExporter();
        // The exporter starts with its host flag false; the same object is handed to the activity
        // just below.
        session.host = new AtomicBoolean(false);
        FilmRollLibrary library = new FilmRollLibrary(activity);
        Bitmap rendered = null;
        // One-element arrays let the DeliveryPublisher and UriSlot callbacks hand back
        // values that this method reads after they return.
        CaptureInfo ok[] = {null};
        Uri insertedUri[] = {null};
        app.camera.core.WorkflowHolder encoded = null;
        // Publishing the exporter as pendingCancel lets other code reach it while the long render
        // and encode run; the finally block sets it back to null so a later capture never finds
        // this one.
        activity.pendingCancel = session;
        try {
            PhotoPipeline engine = new PhotoPipeline(activity, false);
            String aspectRatio = ((MainActivity) activity).getAspectRatioKey();
            // workflow.key holds the raw capture bytes, workflow.prefs the EncoderSession and
            // workflow.editor the depth-capture JSON read later for the metadata.
            byte[] rawCaptured = (byte[]) workflow.key;
            // renderJpeg produces the sRGB JPEG that the cropping render consumes next; the same
            // minDistance value is passed to both renders.
            byte[] srgb = activity.renderJpeg(rawCaptured, request.verbose, null, request.minDistance);
            // renderPhotoWithCrop returns the JPEG bytes and leaves its report in
            // engine.lastResult, so lastResult must be read after this call and before the engine
            // is used again.
            byte[] jpeg = engine.renderPhotoWithCrop(srgb, request.callbacks.id, aspectRatio, request.timeoutMs,
                    request.minDistance, request.policy.timestampFormatIndex(), request.attempts,
                    CameraPhotoUtils.getHighlightDiffusion(request.clientInfo), (LensAccessory) request.callbackSink.editor,
                    request.pipeline, request.storage.outputCropFactor);

            RenderReport result = engine.lastResult;

            // A missing report aborts before any decode or encode; the IOException reaches the
            // outer catch, which shows the error on the UI thread.
            if (result == null) {
                throw new IOException("M3D still renderer did not publish its report");
            }

            // The downsampled decode can return null, which is turned into an IOException so the
            // encoder is never given a null bitmap.
            rendered = CameraPhotoUtils.decodeDownsampled(jpeg);
            if (rendered == null) {
                throw new IOException("Unable to decode the filtered M3D still");
            }

            // Width and height are each read from a FrameSize built from the bitmap's dimensions,
            // and that pair is what the encoder probe checks.
            int paddedWidth = new imaging.FrameSize(rendered.getWidth(), rendered.getHeight()).width;
            KeyValueFlag plan = MediaExporter.probeSurfaceEncoder(paddedWidth,
                    new imaging.FrameSize(rendered.getWidth(), rendered.getHeight()).height);
            // Encoder availability is checked against the bitmap's dimensions before any encode
            // work or cache files are created. An unavailable encoder carries its reason in key.
            if (!plan.enabled) {
                throw new IOException("M3D encoder unavailable: " + plan.key);
            }

            EncoderSession capture = (EncoderSession) workflow.prefs;
            // The quality handed to the exporter is the pipeline's optionMode value.
            int quality = request.pipeline.optionMode;
            // Encoder work files go under a "d3d-render" folder in the app cache directory.
            File modelCache = new File(activity.getCacheDir(), "d3d-render");
            // ExportProgress ties the main activity to this exporter session and is passed into
            // exportM3d with the frames.
            ExportProgress checks = new ExportProgress((MainActivity) activity, session);

            // The returned holder carries the codec name in key, the ZoomTimeline in context, the
            // encoded FrameSize in editor and the encoded video File in prefs. Assigning it here,
            // before any later step can throw, is what lets the catch block find and delete that
            // file.
            encoded = session.exportM3d(rendered, capture, quality, modelCache, checks);

            // The request is marked rendered only after encoding succeeded; a failure above skips
            // this call.
            activity.markRendered(request);

            // The snapshot is a quality-95 JPEG of the same bitmap; it is staged beside the video
            // and decoded again for the thumbnail posted to the UI.
            byte[] snapshot = PhotoPipeline.encodeJpeg(95, rendered);
            // The metadata tree starts from the encoder's own description of the timeline and
            // encoded size, and the capture identity fields are added to it.
            I1.t_2 metadata = MediaExporter.describeM3dEncoding((ZoomTimeline) encoded.context,
                    (imaging.FrameSize) encoded.editor);
            metadata.putString("captureId", request.requestId);
            metadata.putString("codecName", (String) encoded.key);
            metadata.putString("cameraIdentifier", request.options.id);
            metadata.putString("recipeIdentifier", request.callbacks.id);
            metadata.putString("aspectRatio", aspectRatio);
            // The seed and timestamp come from request.timeoutMs and request.minDistance, the same
            // values given to the renderers above, so the metadata records what the render used.
            metadata.putNumber("randomSeed", request.timeoutMs);
            metadata.putNumber("captureTimestampUnixSeconds", request.minDistance);
            // A copy of the depth-capture JSON from workflow.editor is nested under
            // "camera2DepthCapture".
            metadata.putValue(((I1.t_2) workflow.editor).copy(), "camera2DepthCapture");
            metadata.putValue(result.toJsonObject(), "photoRenderReport");
            metadata.putValue(request.pipeline.toBundle(), "recipeOptions");
            // The frozen request takes the timestamp in milliseconds, rounded: a minDistance of
            // 1.0004 seconds gives Math.round(1000.4), which is 1000.
            metadata.putValue(CameraPhotoUtils.buildFrozenRequestJson(request.options.id, request.callbacks.id,
                    "photo", aspectRatio, request.listener, request.timeoutMs,
                    Math.round(request.minDistance * 1000.0), request.pipeline), "frozenRequest");

            // capturedMetadata.toJson supplies the base of a separate "captureMetadata" object.
            // That object gets the global settings, the style settings for the renderer's backend
            // and the recipe options before it is nested.
            I1.t_2 photo = capturedMetadata.toJson();
            CameraPhotoUtils.writeGlobalSettings(photo, request.policy, request.getLocationPolicy(),
                    request.getProvider(), activity.isFrontCamera(), request.verbose, null);
            CameraPhotoUtils.writeCaptureStyleSettings(photo, request.clientInfo, result.backend,
                    capturedMetadata.appliedZeroShutterLag, null);
            photo.putValue(request.pipeline.toBundle(), "recipeOptions");
            metadata.putValue(photo, "captureMetadata");

            // The video metadata is a copy taken at this point. It holds everything added so far,
            // including captureMetadata, but not "captureAppliedSettings", which is added to the
            // outer tree only after the copy.
            I1.t_2 videoMetadata = metadata.copy();
            imaging.FrameSize encodedSize = (imaging.FrameSize) encoded.editor;
            ZoomTimeline timeline = (ZoomTimeline) encoded.context;
            // Duration is converted from microseconds to seconds: a timeline of 2_500_000 µs gives
            // 2.5.
            CaptureMedia trackSettings = new
                    CaptureMedia(encodedSize.width, encodedSize.height, timeline.durationMicros / 1_000_000.0,
                    "upright", request.verbose, "video/mp4",
                    "sRGB", "h264", videoMetadata);

            // The applied-settings summary is required; without it the whole delivery fails and
            // the encoded file is removed by the catch block.
            if (capturedMetadata.captureSettingsSummary == null) {
                throw new IllegalStateException("Applied Camera2 settings are unavailable");
            }

            metadata.putValue(capturedMetadata.captureSettingsSummary.buildAppliedSettings(request.requestId, "video",
                    request.options.id, request.callbacks.id, trackSettings,
                    request.scheduler), "captureAppliedSettings");

            File cacheDir = activity.getCacheDir();
            // Deliveries are staged in a "d3d-delivery" folder in the cache directory.
            File pending = new File(cacheDir, "d3d-delivery");
            try {
                // Failure to clear old staging folders is only logged; delivery goes on with
                // whatever is left in the folder.
                M3dExportSession.cleanStaleDirectories(pending,
                        System.currentTimeMillis());
            } catch (IOException staleFailure) {
                Log.w("MMM3D",
                        "Unable to clean stale M3D delivery staging", staleFailure);
            }
            // try-with-resources closes the staging session after the commit and also when staging
            // or commit throws; the exception still reaches the outer catch.
            try (M3dExportSession delivery = new M3dExportSession(pending)) {
                delivery.stageDelivery((File) encoded.prefs, snapshot, metadata);
                // The publisher writes the stored CaptureInfo into ok[0], which the gallery step
                // below reads for the private file and for attaching the published uri.
                DeliveryPublisher callback = new DeliveryPublisher(ok, library, request, 0);
                delivery.commitDelivery(callback);
            }

            // Gallery publication happens only when the request's "exportToPhotos" flag is set;
            // otherwise the delivery ends with the private library copy.
            boolean galleryRequested = request.policy.getFlag("exportToPhotos");
            // Passed to PhotoDeliveredAction, so the UI can tell that the video was kept privately
            // after a failed gallery publish.
            boolean privateVideoOnly = false;

            if (galleryRequested) {
                // A gallery failure does not fail the delivery: the library copy is kept, any row
                // already inserted is removed, and the capture is still reported as delivered.
                try {
                    File privateVideo = (File) ok[0].privateFile;
                    CameraMediaUtils.SavedMedia movieInsert = CameraMediaUtils.publishVideo(activity, privateVideo,
                            request.options.name, request.options.id, request.callbacks.id, "video/mp4",
                            ".MP4", new UriSlot(insertedUri, 4),
                            false, request.getLocationPolicy() == null ? null : request.getLocationPolicy().toLocation());

                    library.attachPublishedUri(ok[0], (Uri) movieInsert.uri, null);
                } catch (Exception error) {
                    // insertedUri[0] is filled through the UriSlot as soon as a row is inserted,
                    // so a publish that throws after inserting still leaves a uri to delete here.
                    if (insertedUri[0] != null) {
                        try {
                            // A RuntimeException from the deletion is attached to the original
                            // error as suppressed, so the log line below carries both.
                            activity.getContentResolver().delete(insertedUri[0], null, null);
                        } catch (RuntimeException cleanupFailure) {
                            error.addSuppressed(cleanupFailure);
                        }
                    }
                    Log.e("MMM3D",
                            "System gallery publication failed; private M3D video retained", error);
                    privateVideoOnly = true;
                }
            }

            // The last capture is recorded only after the delivery commit, whether or not the
            // gallery step worked.
            activity.recordLastCapture(request.options.id, request.finished);

            // The thumbnail is decoded from the snapshot bytes on this background thread before
            // the UI action is posted.
            Bitmap done = ColorTools.decodeThumbnail(snapshot, null);
            activity.runOnUiThread(new PhotoDeliveredAction(activity, request, done, privateVideoOnly, 0));

            // Listeners are notified after the delivered action has been posted to the UI thread.
            CameraEventBus.notifyListeners();
        } catch (Exception error) {
            // Removes the encoded file left behind by a failed delivery.
            if (encoded != null && ((File) encoded.prefs).exists() && !((File) encoded.prefs).delete()) {
                ((File) encoded.prefs).deleteOnExit();
            }
            // The catch covers every step from rendering to gallery handling; the finally block
            // below still runs afterwards.
            Log.e("MMM3D", "M3D product delivery failed", error);
            activity.runOnUiThread(new ShowErrorAction(activity, request, 0));
        } finally {
            // These three steps run on success and on failure, so finishCapture is reached once
            // per run of this method.
            activity.pendingCancel = null;
            activity.finishCapture(request);
            // rendered is still null when the failure came before the decode, and the isRecycled
            // check keeps a bitmap from being recycled twice.
            if (rendered != null && !rendered.isRecycled()) {
                rendered.recycle();
            }
        }
    }

    /**
     * UI step for id 8: stores the computed LayoutSnapshot on the StorageSettingsView, clears its
     * busy state and shows a message under a fixed title. The body depends on extra.status: zero
     * picks one plain string and any other count picks a format string that receives the count.
     */
    private final void showProgressStatus() {
        NavigationStackView controller = (NavigationStackView) this.owner;
        LayoutSnapshot photoStatistics = (LayoutSnapshot) this.argument;
        StorageSettingsView localPhotoGroup = (StorageSettingsView) this.payload;
        localPhotoGroup.stats = photoStatistics;
        localPhotoGroup.setBusy(false);
        Context context = controller.activity;
        String localPhotoTitle = context.getString(2131690835);
        app.launch.LaunchRequest photoProgress = (app.launch.LaunchRequest) this.extra;
        int exportableCount = photoProgress.status;
        // For example, a status of 3 produces getString(2131690837, 3), while 0 uses the string
        // without arguments.
        controller.showMessage(localPhotoTitle, exportableCount == 0 ? context.getString(2131690852) : context.getString(2131690837, exportableCount));
    }

    /**
     * Worker step for id 9: asks secondaryPrefs to confirm the deletion of the FeatureContour in
     * payload and hands the outcome back through postToUiThread, keyed by the EncryptedFrameCache
     * in argument.
     */
    private final void resolveAndDeliver() {
        FeatureContour sharePayload = (FeatureContour) this.payload;
        EncryptedFrameCache stickerConfiguration = (EncryptedFrameCache) this.argument;
        StorageSettingsView debugSettingsView = (StorageSettingsView) this.extra;
        NavigationStackView settingsReporter = (NavigationStackView) this.owner;
        // Both outcomes are dispatched against the same token: the deletion result through
        // ActionRunnable kind 6, any exception through ActionRunnable action 3. The caller
        // therefore always gets one answer.
        try {
            MediaExporter stickerLoader = settingsReporter.secondaryPrefs.confirmDeletion(sharePayload);
            ActionRunnable stickerRenderer = new ActionRunnable(6, debugSettingsView, stickerLoader);
            settingsReporter.postToUiThread(stickerConfiguration, stickerRenderer);
        } catch (Exception error) {
            ActionRunnable renderFailure = new ActionRunnable(settingsReporter, debugSettingsView, 3);
            settingsReporter.postToUiThread(stickerConfiguration, renderFailure);
        }
    }

    /**
     * UI step for id 11. Nothing happens if the activity was destroyed or its editorView is no
     * longer the exact view in payload, so a result for a replaced editor is dropped. Otherwise it
     * clears the busy state, installs the session from the operation, reloads the project and
     * selects the first photo in extra.
     */
    private final void applySelectedRecipe() {
        ImageStudioActivity activity = (ImageStudioActivity) this.owner;
        if (activity.destroyed || activity.editorView != (com.mm.camera.editor.CollageEditorView) this.payload) {
            return;
        }
        com.mm.camera.editor.CollageEditorView owner = (com.mm.camera.editor.CollageEditorView) this.payload;
        owner.setBusy(false);
        app.compat.ui.DisplayCutoutPatch operation = (app.compat.ui.DisplayCutoutPatch) this.argument;
        // The session is stored on the activity first, so setSession and reloadProject below both
        // see the new one.
        activity.session = (app.editor.WorkspaceSession) operation.payload;
        owner.setSession(activity.session);
        activity.reloadProject();
        ArrayList versions = (ArrayList) this.extra;
        // Reads the first entry, so extra must hold at least one added photo; an empty list throws
        // IndexOutOfBoundsException.
        activity.selectOutputPhoto(((app.editor.SourceImage) versions.get(0)).sourceId);
    }

    /**
     * UI step for id 12: passes the three strings in payload, argument and extra to openPanel in
     * that order.
     */
    private final void dispatchShareResult() {
        ImageStudioActivity localImageOutput = (ImageStudioActivity) this.owner;
        int shareResultCode = ImageStudioActivity.INITIAL_INDEX;
        localImageOutput.openPanel((String) this.payload, (String) this.argument, (String) this.extra);
    }

    /**
     * Background step for id 15: saves the session in argument to the ProjectStore in payload.
     */
    private final void persistProject() {
        app.editor.ProjectStore stickerRepository = (app.editor.ProjectStore) this.payload;
        app.editor.WorkspaceSession stickerEditSession = (app.editor.WorkspaceSession) this.argument;
        int shareResultCode = ImageStudioActivity.INITIAL_INDEX;
        ImageStudioActivity activity = (ImageStudioActivity) this.owner;
        // Only an IOException from save is reported (onSessionSaveFailed with the live session from extra).
        // Other exceptions propagate out of run, and success posts nothing.
        app.editor.WorkspaceSession live = (app.editor.WorkspaceSession) this.extra;
        try {
            stickerRepository.saveWorkspaceSession(stickerEditSession);
        } catch (IOException error) {
            // The lambda captures live, so the failure handler gets the session from extra rather
            // than the one that was being saved.
            activity.mainHandler.post(() -> activity.onSessionSaveFailed(live));
        }
    }

    /**
     * Runs the export and always posts exactly one follow-up to the main handler: id 17 with the
     * summary on success, or TaskDispatcher 9 on failure.
     */
    private final void exportImage() {
        app.editor.StudioHistoryEntry entry = (app.editor.StudioHistoryEntry) this.payload;
        String mediaType = (String) this.argument;
        com.mm.camera.editor.CollageEditorView workspace = (com.mm.camera.editor.CollageEditorView) this.extra;
        ImageStudioActivity activity = (ImageStudioActivity) this.owner;
        Handler registry = activity.mainHandler;
        // The activity's cancel flag is passed into the export and read again on failure, so a
        // failure raised while it is set is not sent to crash reporting.
        AtomicBoolean metadata = activity.cancelSignal;

        try {
            // The export uses the activity's current export options and the editor view in extra.
            studio.ExportSummary edit = studio.StudioExporter.export(activity, entry, activity.exportOptions(), metadata,
                    workspace);

            // A failure to update the history timestamp is ignored, since the export itself
            // already succeeded and its result is still posted.
            try {
                app.editor.ProjectStore pool = activity.projectStore;
                String filtered = entry.projectId;
                pool.touchHistory(System.currentTimeMillis(), filtered);
            } catch (IOException ignored) {
            }

            // The follow-up is id 17 with workspace as payload, the summary as argument and
            // mediaType as extra, which are the slots showExportResult checks and reads.
            UiTaskRunnable coordinator = new UiTaskRunnable(activity, workspace, edit, mediaType, 17);
            registry.post(coordinator);

        } catch (Exception error) {
            if (!metadata.get()) {
                app.activation.CrashDiagnostics.reportError(activity, "android_editor_export_failed", "editor",
                        "image_studio_export", error, null, null, null);
            }
            // The failure follow-up carries the activity and the editor view so the UI side can
            // leave its busy state.
            TaskDispatcher renderBridge = new TaskDispatcher(9, activity, workspace);
            registry.post(renderBridge);
        }
    }

    /**
     * Background step for id 14. It loads the workspace JSON, copies it, stores a quick action
     * built from the parsed title under the key named by selectedLayout, normalizes the copy and
     * commits it as a "resize" stage. The result goes to id 16, and any failure posts
     * WorkspaceError with code 0.
     */
    private final void applyResizeOperation() {
        String selectedLayout = (String) this.payload;
        String title = (String) this.argument;
        com.mm.camera.editor.CollageEditorView overlay = (com.mm.camera.editor.CollageEditorView) this.extra;
        ImageStudioActivity activity = (ImageStudioActivity) this.owner;
        Handler exporter = activity.mainHandler;
        try {
            I1.t_2 stickerPayload = activity.loadWorkspaceJson();
            I1.t_2 resourceSnapshot = stickerPayload.copy();
            // "COLLAGE" maps to the "collage" record; any other layout string, including null,
            // maps to "stickersFrames".
            String resourceRecord = "COLLAGE".equals(selectedLayout) ? "collage" : "stickersFrames";

            // title must parse as a JSON object; malformed text or a non-object throws and ends in
            // the WorkspaceError branch.
            resourceSnapshot.putValue(app.editor.ImageOps.buildQuickAction(json.JsonText.parse(title).asObject(),
                    resourceRecord), selectedLayout);
            app.editor.ImageOps.normalizeWorkspace(resourceSnapshot);

            // The stage is given the untouched workspace first and the modified copy second, both
            // as JSON text.
            app.compat.ui.DisplayCutoutPatch stickerRenewal = app.editor.ImageOps.commitCompactStage(
                    activity.buildPreviewParams(activity.activeEntry, activity.workspaceFiles),
                    "WORKSPACE", "resize",
                    stickerPayload.toString(), resourceSnapshot.toString());

            // Id 16 receives the editor view as payload, the committed operation as argument and
            // the modified snapshot as extra.
            UiTaskRunnable resizeRenderer = new UiTaskRunnable(activity,
                    overlay, stickerRenewal, resourceSnapshot, 16);
            exporter.post(resizeRenderer);
        } catch (Exception failure) {
            studio.WorkspaceError finish = new studio.WorkspaceError(overlay, failure, 0);
            exporter.post(finish);
        }
    }

    /**
     * UI step for id 16. It uses the same destroyed and editorView guard as id 11, installs the
     * committed session on both the activity and the view, refits the view and reloads the
     * project.
     */
    private final void applyLoadedPhoto() {
        ImageStudioActivity activity = (ImageStudioActivity) this.owner;
        if (activity.destroyed || activity.editorView != (com.mm.camera.editor.CollageEditorView) this.payload) {
            return;
        }

        com.mm.camera.editor.CollageEditorView owner = (com.mm.camera.editor.CollageEditorView) this.payload;
        app.compat.ui.DisplayCutoutPatch operation = (app.compat.ui.DisplayCutoutPatch) this.argument;
        activity.session = (app.editor.WorkspaceSession) operation.payload;
        owner.setSession(activity.session);
        // The canvas follows the rendered preview of the resized workspace.
        owner.updateImageBounds();
        I1.t_2 preference = (I1.t_2) this.extra;
        // The committed snapshot is the session's new baseline (setSession shows its history); the
        // redo entries were dropped by the commit because they predate this operation. The
        // reload below renders the workspace again from it.
        owner.setBusy(false);
        activity.reloadProject();

        // The edit open in a panel takes precedence over restoring the workspace's previous selection.
        app.editor.StickerConfig pendingLayer = activity.currentLayer;
        // When the activity holds a current layer, it is committed with both flags false; only
        // without one does the view open its section.
        if (pendingLayer != null) {
            activity.commitEdit(pendingLayer, false, false);
        } else {
            owner.openSection();
        }
    }

    /**
     * UI step for id 17. After the same destroyed and editorView guard it clears both busy flags
     * and shows a message from the ExportSummary. It then reopens the text tool when the task came
     * from it.
     */
    private final void showExportResult() {
        ImageStudioActivity activity = (ImageStudioActivity) this.owner;
        if (activity.destroyed || activity.editorView != (com.mm.camera.editor.CollageEditorView) this.payload) {
            return;
        }

        activity.panelBusy = false;
        com.mm.camera.editor.CollageEditorView owner = (com.mm.camera.editor.CollageEditorView) this.payload;
        owner.setBusy(false);

        studio.ExportSummary activeMode = (studio.ExportSummary) this.argument;
        boolean exports = activeMode.succeeded;

        if (!exports) {
            // On failure the string depends only on failureKind: 0 picks one message and any other
            // value picks the second.
            String failure = activity.getString(activeMode.failureKind == 0 ? 2131689656 : 2131690162);
            owner.showMessage(failure);
        } else if (activeMode.tiled) {
            String tiles = activity.getString(2131690156, activeMode.totalCount, activeMode.exportedCount,
                    activeMode.skippedCount, activeMode.tileCount);
            owner.showMessage(tiles);
        } else {
            // On a plain success failureKind still chooses between two format strings, each given
            // the total, exported and skipped counts.
            int format = activeMode.failureKind;
            int framingResource = format == 0 ? 2131690157 : 2131690158;
            String layout = activity.getString(framingResource, activeMode.totalCount, activeMode.exportedCount,
                    activeMode.skippedCount);
            owner.showMessage(layout);
        }

        String textTab = "textDesign";
        // equals is called on the literal, so a null extra just skips reopening the tool.
        if (textTab.equals((String) this.extra)) {
            activity.openTool(textTab);
        }
    }

    /**
     * Background step for id 18: saves the resized workspace JSON as a "resize" project, resolves
     * the active output photo's history entry against the loaded project and posts it to the UI
     * with the editor view.
     */
    private final void applyResizeSnapshot() {
        I1.t_2 pendingResize = (I1.t_2) this.payload;
        String activeReference = (String) this.argument;
        com.mm.camera.editor.CollageEditorView toggleOwner = (com.mm.camera.editor.CollageEditorView) this.extra;
        ImageStudioActivity activity = (ImageStudioActivity) this.owner;
        Handler progressSignal = activity.mainHandler;
        try {
            // The workspace without the removed photo (activeReference) is stored first and is not
            // undone if the later parse throws; such failures post WorkspaceError with code 1. As
            // selectOutputPhoto does on the UI thread, the entry of the now active photo is then
            // shown with the session kept.
            activity.workspaceFiles.saveProject("WORKSPACE", "resize", pendingResize.toString());
            app.editor.StudioHistoryEntry entry = app.editor.ImageOps.applyActiveOutputPhoto(activity.loadedProject, pendingResize);

            androidx.emoji2.text.j_2 renderer = new androidx.emoji2.text.j_2(activity, toggleOwner, entry, 29);
            progressSignal.post(renderer);
        } catch (Exception failure) {
            studio.WorkspaceError error = new studio.WorkspaceError(toggleOwner, failure, 1);
            progressSignal.post(error);
        }
    }

    /**
     * UI step for id 19. If the host was cancelled, the decoded bitmap is recycled at once, since
     * nothing else will take it. Otherwise it becomes the canvas preview, and the crop overlay is
     * bound to the export options, the source's scaled size and the detected encoder support.
     */
    private final void applyDecodedBitmap() {
        app.device.QuickActionConfig host = (app.device.QuickActionConfig) this.owner;
        boolean taskRequest = host.cancelled;
        Bitmap value = (Bitmap) this.payload;
        if (taskRequest) {
            value.recycle();
            return;
        }
        app.editor.ExportOptions transform = (app.editor.ExportOptions) this.argument;
        app.editor.OutputPreviewView canvas = (app.editor.OutputPreviewView) host.outputView;
        Bitmap bitmap = canvas.preview;
        // The old preview is recycled only when it is a different object, so posting the same
        // bitmap twice does not recycle the bitmap being installed.
        if (bitmap != null && bitmap != value) {
            if (!bitmap.isRecycled()) {
                canvas.preview.recycle();
            }
        }
        canvas.preview = value;
        canvas.invalidate();
        app.editor.EditorSource source = (app.editor.EditorSource) this.extra;
        int iwidth = source.getScaledWidth();
        int iheight = source.getScaledHeight();
        app.editor.EncoderSupport guides = app.editor.ImageOps.detectEncoderSupport();
        // sourceInfo is set before the overlay is bound and before the second invalidate, so the
        // next draw uses the new options.
        canvas.sourceInfo = transform;
        app.editor.OutputSettingsView cropOverlay = canvas.workspace;
        cropOverlay.bind(transform, iwidth, iheight, guides);
        canvas.invalidate();
        canvas.showHint(null, false);
        cropOverlay.showPanel(false);
    }

    /**
     * UI step for id 20. The frameType in payload marks the generation the bitmaps were rendered
     * for. They are installed only if the controller is not released and still at that generation;
     * otherwise both are stale and recycled. For example, a task built at frameType 3 that runs
     * after the controller moved to 4 recycles its pair.
     */
    private final void swapRenderedBitmaps() {
        app.editor.EditorSession controller = (app.editor.EditorSession) this.owner;
        int generation = ((keyexchange.FrameSelection) this.payload).frameType;
        boolean released = controller.released;
        Bitmap bitmap = (Bitmap) this.argument;
        Bitmap bitmap2 = (Bitmap) this.extra;
        if (!released && generation == controller.frameType) {
            app.editor.PhotoEditorView canvasView = controller.view;
            Bitmap bitmap3 = canvasView.image;
            Bitmap bitmap4 = canvasView.originalImage;
            // The new images are set before the old ones are recycled, so the view never holds a
            // recycled bitmap between the two steps.
            canvasView.setImages(bitmap, bitmap2, generation);
            app.editor.EditorSession.recycleBitmap(bitmap3);
            app.editor.EditorSession.recycleBitmap(bitmap4);
        } else {
            app.editor.EditorSession.recycleBitmap(bitmap);
            app.editor.EditorSession.recycleBitmap(bitmap2);
        }
    }

    /**
     * Background step for id 21: computes the bounds map for the bitmap. Any failure yields an
     * empty map, so the BitmapReleaseTask follow-up is posted in both cases.
     */
    private final void loadMetadataMap() {
        Map initialLandmarks;
        Bitmap workingBitmap = (Bitmap) this.payload;
        app.editor.EditSession editableProject = (app.editor.EditSession) this.argument;
        app.editor.ImageStudioWorkspace cachedValue = (app.editor.ImageStudioWorkspace) this.extra;
        app.editor.EditorSession renderSession = (app.editor.EditorSession) this.owner;
        try {
            initialLandmarks = app.editor.BoundsMath.computeBounds(renderSession.activity, workingBitmap,
                    renderSession.orientation, editableProject, cachedValue, renderSession.assetCache);
        } catch (Exception ignored) {
            initialLandmarks = Collections.EMPTY_MAP;
        }
        app.editor.BitmapReleaseTask readyCallback = new app.editor.BitmapReleaseTask(renderSession, initialLandmarks, 1);
        renderSession.mainHandler.post(readyCallback);
    }

    /**
     * UI step for id 22. If the output activity was destroyed, the staged file is deleted and
     * nothing is shared. Otherwise the file joins pendingFiles, the hint is hidden and a SEND
     * chooser is started for the uri in extra, with the MIME type from the ExportResult in
     * payload.
     */
    private final void shareOutputFile() {
        ImageStudioOutputActivity outputOwner = (ImageStudioOutputActivity) this.owner;
        boolean activityClosed = outputOwner.destroyed;
        File stagedOutput = (File) this.argument;
        if (activityClosed) {
            stagedOutput.delete();
            return;
        }
        outputOwner.pendingFiles.add(stagedOutput);
        outputOwner.outputPreview.showHint(null, false);
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType(((app.editor.ExportResult) this.payload).mimeType);
        shareIntent.putExtra("android.intent.extra.STREAM", (Uri) this.extra);
        // Flag value 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the chosen app read
        // the stream uri.
        shareIntent.addFlags(1);
        // Both share paths start the chooser with request code 7311.
        outputOwner.startActivityForResult(Intent.createChooser(shareIntent, outputOwner.getString(2131689990)), 7311);
    }

    /**
     * UI step for id 23, the batch form of id 22. Staged files are deleted if the activity is
     * gone; otherwise they join pendingFiles, a notice is shown when the batch in extra has failed
     * entries, and one share intent is built for all files.
     */
    private final void shareOutputFiles() {
        int failureCount = ImageStudioOutputActivity.RESERVED;
        ImageStudioOutputActivity outputActivity = (ImageStudioOutputActivity) this.owner;
        // The failed count comes from the batch project's entries in the "failed" state, counted
        // before the destroyed check.
        int failCount = ((app.editor.OutputBatchProject) extra).countWithState("failed");
        boolean activityClosed = outputActivity.destroyed;
        ArrayList<File> stagedOutputs = (ArrayList<File>) this.argument;
        if (activityClosed) {
            int i = 0;
            int size = stagedOutputs.size();
            while (i < size) {
                ((File) stagedOutputs.get(i)).delete();
                i++;
            }
            return;
        }

        outputActivity.pendingFiles.addAll(stagedOutputs);
        outputActivity.outputPreview.showHint(null, false);

        // The notice gets the staged count and the failed count: 4 staged files with 1 failure
        // give the arguments (4, 1).
        if (failCount > 0) {
            String message = outputActivity.getString(2131689962, new Object[] { stagedOutputs.size(), failCount });
            outputActivity.outputPreview.showMessage(message);
        }

        // Every file is turned into a share uri before the intent is built; an IOException from
        // any one stops the share, and the files stay in pendingFiles from the step above.
        ArrayList<Uri> sharedUris = new ArrayList<>(stagedOutputs.size());
        try {
            for (File output : stagedOutputs) {
                Uri shareUri = ImageStudioShareProvider.getShareUri(outputActivity, output);
                sharedUris.add(shareUri);
            }

            boolean single = stagedOutputs.size() == 1;
            String action = single ? "android.intent.action.SEND" : "android.intent.action.SEND_MULTIPLE";
            Intent shareIntent = new Intent(action);
            // A single share takes its mime type from the first ExportResult in payload, which must
            // line up with the staged file list.
            String mime = single ? ((app.editor.ExportResult) ((ArrayList) payload).get(0)).mimeType : "image/*";
            shareIntent.setType(mime);

            if (single) {
                shareIntent.putExtra("android.intent.extra.STREAM", sharedUris.get(0));
            } else {
                shareIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", sharedUris);
            }

            shareIntent.addFlags(1);
            String title = outputActivity.getString(2131689963);
            outputActivity.startActivityForResult(Intent.createChooser(shareIntent, title), 7311);
        } catch (IOException error) {
            outputActivity.outputPreview.showHint(null, false);
            outputActivity.reportFailure(error);
        }
    }

    /**
     * Background step for id 24: decodes one rail thumbnail unless the rail has left the window or
     * the worker thread was interrupted. A decode failure is logged and nothing is posted; a
     * decoded bitmap goes to id 25 on the rail's own message queue.
     */
    private final void decodeThumbnail() {
        app.editor.ThumbnailStrip railView = (app.editor.ThumbnailStrip) this.owner;
        String dataSourceKey = (String) this.payload;
        String mediaIdentifier = (String) this.argument;
        app.editor.OutputPhotoThumbnail track = (app.editor.OutputPhotoThumbnail) this.extra;
        if (!railView.isAttachedToWindow() || Thread.currentThread().isInterrupted()) {
            return;
        }
        Bitmap preview;
        try {
            railView.getContext();
            preview = app.editor.ThumbnailStrip.loadThumbnail(dataSourceKey);
        } catch (Exception failure) {
            Log.w("OutputPhotoRail", "Unable to decode thumbnail", failure);
            return;
        }
        // The slots are reordered for id 25: identifier as payload, row as argument and bitmap as
        // extra.
        UiTaskRunnable binder = new UiTaskRunnable(railView, mediaIdentifier, track, preview, 25);
        railView.post(binder);
    }

    /**
     * UI step for id 25: sets the bitmap only when the rail is still attached, the row still shows
     * the same photoId and the row is still one of the rail's thumbnails. A row reused for another
     * photo while decoding therefore keeps its current image.
     */
    private final void bindThumbnail() {
        app.editor.ThumbnailStrip railView = (app.editor.ThumbnailStrip) this.owner;
        String mediaIdentifier = (String) this.payload;
        app.editor.OutputPhotoThumbnail track = (app.editor.OutputPhotoThumbnail) this.argument;
        Bitmap preview = (Bitmap) this.extra;
        if (!railView.isAttachedToWindow() || !mediaIdentifier.equals(track.photoId) || !railView.thumbnails.containsValue(track)) {
            return;
        }
        track.thumbnail.setImageBitmap(preview);
    }

    /**
     * Dispatches on taskId; cases 0 to 7 and 10 run inline and the rest delegate to the private
     * methods above.
     */
    @Override
    public final void run() {
        switch (this.taskId) {
            // UI step for id 0. It stores whether raw sensor output is supported, shows the
            // capture thumbnail and applies the wireframe zoom factor in photo mode. The
            // preference is written only when the camera info and settings store are both present,
            // and it is true only when rawFormats is non-null and lists "raw_sensor".
            case 0: {
                CameraBaseActivity owner = (CameraBaseActivity) this.owner;
                CameraInfo recommendations = (CameraInfo) this.payload;
                if (recommendations != null) {
                    SettingsStore settingsStore = owner.settingsStore;
                    if (settingsStore != null) {
                        List outputFormats = recommendations.rawFormats;
                        boolean rawSensorSupported = outputFormats != null && outputFormats
                                .contains("raw_sensor");
                        settingsStore.prefs.edit()
                                .putBoolean("naturalNegativeRawSensorSupported", rawSensorSupported)
                                .apply();
                    }
                }

                CaptureSettings result = (CaptureSettings) this.extra;
                android.hardware.camera2.CaptureResult thumbnailInfo = (android.hardware.camera2.CaptureResult) this.argument;

                // Settings are merged with the capture result first; that merge feeds the
                // thumbnail build, and the result is shown together with the same capture result.
                owner.showThumbnail(thumbnailInfo,
                        owner.buildThumbnail(thumbnailInfo, owner.mergeSettings(thumbnailInfo, result)));

                boolean isVideoMode = owner.videoMode;
                if (!isVideoMode) {
                    boolean wireframeEnabled = owner.wireframeActive;
                    if (wireframeEnabled) {
                        // The stored factor is a double and is narrowed to float for
                        // setBrightness.
                        double factorRaw = owner.defaultSettings.getNumber("wireframeTargetZoomFactor");
                        float factor = (float) factorRaw;
                        owner.setBrightness(factor);
                    }
                }
                return;
            }
            case 1:
                renderAndExportM3d();
                return;
            // Background step for id 2, queued by id 5. A discarded recording goes straight to the
            // UI thread. Otherwise the video is imported into the library with a metadata tree,
            // optionally published to the gallery, the raw file is deleted and id 3 is posted with
            // the thumbnail. Any failure builds a publication error with rollback callbacks,
            // deletes the raw file and reports.
            case 2: {
                CameraBaseActivity activity = (CameraBaseActivity) this.owner;
                CaptureConfig config = (CaptureConfig) this.payload;
                File videoFile = (File) this.argument;
                FilteredRecorder recorder = (FilteredRecorder) this.extra;
                if (config.discarded) {
                    // Discarded recordings are handled on the UI thread.
                    activity.runOnUiThread(new androidx.emoji2.text.j_2(activity, config, videoFile, 2));
                } else {
                    FilmRollLibrary library = new FilmRollLibrary(activity);
                    Uri[] videoUriHolder = {null};
                    Uri videoUri = null;
                    CaptureInfo info = null;
                    Exception fallbackResult;

                    // Set only after publishVideo returns and before the uri is attached, so the
                    // error builder can tell a completed gallery publish from a partial one.
                    boolean publishedVideoVisibleToMediaMonitor = false;
                    try {
                        // Checked before any metadata is built, so a recording without captured
                        // settings fails without touching the library.
                        if (config.cameraMetadata == null) {
                            throw new IllegalStateException(
                                    "Video Camera2 settings were not captured");
                        }
                        // This tree is the one stored with the library import; recordingTelemetry
                        // below shares many keys but only ends up inside the track metadata of the
                        // applied settings.
                        I1.t_2 sourceTimelineMetadata = config.cameraMetadata.toJson();
                        CameraPhotoUtils.writeGlobalSettings(
                                sourceTimelineMetadata, config.settings, config.locationSource, config.locationStatus,
                                config.frontCamera, config.mirrored, null);
                        sourceTimelineMetadata.putString("encodingPath", recorder.encodingPath);
                        sourceTimelineMetadata.putString("renderBackendRequested", recorder.requestedBackend);
                        sourceTimelineMetadata.putString("renderBackendApplied", recorder.encodingPath);
                        if (recorder.backendFallbackReason != null) {
                            sourceTimelineMetadata.putString(
                                    "renderBackendFallbackReason", recorder.backendFallbackReason);
                        } else {
                            // Without a fallback reason the key is still written, with I1.s_2.a as
                            // its value, so the key is present either way.
                            sourceTimelineMetadata.putValue(
                                    I1.s_2.a, "renderBackendFallbackReason");
                        }
                        sourceTimelineMetadata.putNumber("randomSeed", recorder.randomSeed);
                        sourceTimelineMetadata.putNumber(
                                "captureTimestampUnixSeconds", recorder.captureTimestampSeconds);
                        sourceTimelineMetadata.putNumber(
                                "wireframeOutputCropFactor", config.cropFactor);
                        // The crop counts as applied only above 1.0001, so a factor of 1.00005 is
                        // false and 1.2 is true.
                        sourceTimelineMetadata.putBoolean(
                                "wireframeOutputCropApplied", config.cropFactor > 1.0001f);
                        CameraPhotoUtils.writeCaptureStyleSettings(
                                sourceTimelineMetadata, config.effect, recorder.encodingPath,
                                null, null);

                        CameraPhotoUtils.writeVideoToolbar(sourceTimelineMetadata, config.overlay);

                        sourceTimelineMetadata.putValue(config.recipeOptions.toBundle(), "recipeOptions");
                        sourceTimelineMetadata.putBoolean(
                                "containerLocationApplied", recorder.locationApplied);
                        if (recorder.locationFallbackReason != null) {
                            sourceTimelineMetadata.putString(
                                    "containerLocationFallbackReason",
                                    recorder.locationFallbackReason);
                        }
                        sourceTimelineMetadata.putNumber(
                                "encodedFrames", recorder.encodedFrames);
                        sourceTimelineMetadata.putNumber(
                                "backpressureFrames", recorder.backpressureFrames);
                        // Dropped source-timeline frames are written as a fixed 0.
                        sourceTimelineMetadata.putNumber(
                                "sourceTimelineDroppedFrames", 0);
                        sourceTimelineMetadata.putString("containerMime", "video/mp4");
                        sourceTimelineMetadata.putString("containerExtension", ".MP4");
                        sourceTimelineMetadata.putString("videoCodec", "avc1");
                        sourceTimelineMetadata.putString(
                                "containerBackend",
                                "android_media_muxer_mpeg4_iso_bmff");
                        sourceTimelineMetadata.putBoolean(
                                "nativeQuickTimeMov", false);
                        // The audio format figures are fixed and written even without audio; only
                        // the audio duration and the drift depend on hasAudio.
                        sourceTimelineMetadata.putNumber(
                                "audioSampleRate", 48_000);
                        sourceTimelineMetadata.putNumber(
                                "audioChannelCount", 1);
                        sourceTimelineMetadata.putNumber(
                                "audioBitRate", 128_000);
                        sourceTimelineMetadata.putNumber(
                                "encodedWidth", recorder.encodedWidth);
                        sourceTimelineMetadata.putNumber(
                                "encodedHeight", recorder.encodedHeight);
                        sourceTimelineMetadata.putNumber(
                                "requestedFramesPerSecond", recorder.requestedFramesPerSecond);
                        sourceTimelineMetadata.putNumber(
                                "encodedFramesPerSecond", recorder.encodedFramesPerSecond);
                        sourceTimelineMetadata.putNumber(
                                "encodedVideoDurationSeconds",
                                recorder.videoDurationUs / 1_000_000.0);
                        if (recorder.hasAudio) {
                            sourceTimelineMetadata.putNumber(
                                    "encodedAudioDurationSeconds",
                                    recorder.audioDurationUs / 1_000_000.0);
                            // Drift is audio minus video, in milliseconds: 10_020_000 µs of audio
                            // against 10_000_000 µs of video gives 20.0, and shorter audio gives a
                            // negative value.
                            sourceTimelineMetadata.putNumber(
                                    "audioVideoDriftMilliseconds",
                                    (recorder.audioDurationUs - recorder.videoDurationUs) / 1_000.0);
                        }

                        // The telemetry omits the audio fields, durations and encoded size, but
                        // adds the "exportToPhotos" setting and the location status.
                        I1.t_2 recordingTelemetry =
                                new I1.t_2();
                        recordingTelemetry.putString("encodingPath", recorder.encodingPath);
                        recordingTelemetry.putString(
                                "renderBackendRequested", recorder.requestedBackend);
                        recordingTelemetry.putString(
                                "renderBackendApplied", recorder.encodingPath);
                        if (recorder.backendFallbackReason != null) {
                            recordingTelemetry.putString(
                                    "renderBackendFallbackReason",
                                    recorder.backendFallbackReason);
                        } else {
                            recordingTelemetry.putValue(
                                    I1.s_2.a,
                                    "renderBackendFallbackReason");
                        }
                        recordingTelemetry.putNumber("randomSeed", recorder.randomSeed);
                        recordingTelemetry.putNumber(
                                "captureTimestampUnixSeconds", recorder.captureTimestampSeconds);
                        recordingTelemetry.putNumber(
                                "wireframeOutputCropFactor", config.cropFactor);
                        recordingTelemetry.putBoolean(
                                "wireframeOutputCropApplied", config.cropFactor > 1.0001f);
                        CameraPhotoUtils.writeCaptureStyleSettings(
                                recordingTelemetry, config.effect, recorder.encodingPath,
                                null, null);

                        CameraPhotoUtils.writeVideoToolbar(recordingTelemetry, config.overlay);

                        recordingTelemetry.putValue(config.recipeOptions.toBundle(), "recipeOptions");
                        recordingTelemetry.putNumber(
                                "encodedFrames", recorder.encodedFrames);
                        recordingTelemetry.putNumber(
                                "backpressureFrames", recorder.backpressureFrames);
                        recordingTelemetry.putNumber(
                                "sourceTimelineDroppedFrames", 0);
                        recordingTelemetry.putString("containerMime", "video/mp4");
                        recordingTelemetry.putString("containerExtension", ".MP4");
                        recordingTelemetry.putString("videoCodec", "avc1");
                        recordingTelemetry.putString(
                                "containerBackend",
                                "android_media_muxer_mpeg4_iso_bmff");
                        recordingTelemetry.putBoolean(
                                "nativeQuickTimeMov", false);
                        recordingTelemetry.putNumber(
                                "requestedFramesPerSecond", recorder.requestedFramesPerSecond);
                        recordingTelemetry.putNumber(
                                "encodedFramesPerSecond", recorder.encodedFramesPerSecond);
                        recordingTelemetry.putBoolean("exportToPhotos",
                                config.settings.getBoolean("exportToPhotos"));
                        recordingTelemetry.putString("locationStatus", config.locationStatus);
                        recordingTelemetry.putBoolean(
                                "containerLocationApplied", recorder.locationApplied);
                        if (recorder.locationFallbackReason != null) {
                            recordingTelemetry.putString(
                                    "containerLocationFallbackReason",
                                    recorder.locationFallbackReason);
                        }

                        // Track metadata uses the encoded size, the duration in seconds, a fixed
                        // "portrait" orientation and the mirrored flag.
                        CaptureMedia trackMetadata =
                                new CaptureMedia(
                                        recorder.encodedWidth,
                                        recorder.encodedHeight,
                                        recorder.videoDurationUs / 1_000_000.0,
                                        "portrait",
                                        config.mirrored,
                                        "video/mp4",
                                        "sRGB",
                                        "avc1",
                                        recordingTelemetry);

                        FocalMetadata requestedVideoSettings =
                                (FocalMetadata) config.requestedSettings;
                        app.camera.state.CaptureProfile camera2Settings =
                                config.cameraMetadata.captureSettingsSummary;
                        // This is a second check: cameraMetadata was checked at the top, and here
                        // its settings summary must also be present.
                        if (camera2Settings == null) {
                            throw new IllegalStateException(
                                    "Applied Camera2 settings are unavailable");
                        }

                        I1.t_2 captureAppliedSettings =
                                camera2Settings.buildAppliedSettings(config.captureId, "video", config.camera.id,
                                        config.recipe.id, trackMetadata, requestedVideoSettings);

                        // The applied settings are added before the import, so the library stores
                        // them with the rest of the metadata.
                        sourceTimelineMetadata.putValue(captureAppliedSettings, "captureAppliedSettings");

                        // The imported CaptureInfo supplies the private file for publishing, the
                        // thumbnail file for the preview and the id used in rollback.
                        info = library.importVideo(videoFile, config.camera.id, config.recipe.id,
                                ".MP4", sourceTimelineMetadata, config.displayName);

                        // videoUriHolder is filled through the UriSlot, so an insert made
                        // before publishVideo throws still leaves a uri to roll back.
                        if (config.settings.getBoolean("exportToPhotos")) {
                            File privateVideo = info.privateFile;
                            CameraMediaUtils.SavedMedia publicVideo = CameraMediaUtils.publishVideo(
                                    activity,
                                    privateVideo,
                                    config.camera.name,
                                    config.camera.id,
                                    config.recipe.id,
                                    "video/mp4",
                                    ".MP4",
                                    new UriSlot(videoUriHolder, 5),
                                    false,
                                    config.locationSource == null ? null : config.locationSource.toLocation()
                            );
                            videoUri = (Uri) publicVideo.uri;
                            CameraPhotoUtils.logLocationFallback("video", publicVideo);
                            publishedVideoVisibleToMediaMonitor = true;
                            library.attachPublishedUri(info, videoUri, null);
                        }
                        // Recorded with config.discarded, which is false on this branch.
                        activity.recordLastCapture(config.camera.id, config.discarded);

                        // The raw recording is deleted only after the import and any gallery
                        // publish succeed; if deletion fails it is scheduled for exit.
                        if (!videoFile.delete()) {
                            videoFile.deleteOnExit();
                        }

                        // The thumbnail is read from the library's thumbnail file, not from the
                        // recording.
                        Bitmap thumbnail = ColorTools.decodeThumbnail(
                                app.editor.ImageOps.readFileBytes(info.thumbnailFile), null);
                        // Id 3 receives the thumbnail as payload, the config as argument and the
                        // recorder as extra.
                        UiTaskRunnable thumbnailReady = new UiTaskRunnable(
                                activity,
                                thumbnail,
                                config,
                                recorder,
                                3
                        );
                        activity.runOnUiThread(thumbnailReady);
                        CameraEventBus.notifyListeners();
                        // Returning here skips the failure handling below.
                        return;
                    } catch (Exception error) {
                        fallbackResult = error;
                    }

                    // Prefers the uri returned by publishVideo. It falls back to the one the
                    // listener captured when publishing threw partway through.
                    Uri rollbackUri = videoUri != null ? videoUri : videoUriHolder[0];

                    // The error builder is told whether a gallery uri exists and whether
                    // publishing finished, along with three callbacks. The FileWriteTask is null
                    // when the import never produced a CaptureInfo.
                    IOException publishFailure = ColorTools.buildMediaPublicationError(
                            fallbackResult,
                            rollbackUri != null,
                            publishedVideoVisibleToMediaMonitor,
                            new MultiCallback(1, activity, rollbackUri),
                            info == null ? null : new FileWriteTask(library,
                                    new FilterPresetSelector(info.thumbnailFile, info.privateFile, info.id), rollbackUri, 2),
                            new PredicateTask(library, info, 3)
                    );

                    // The raw recording is removed on failure as well, unless it is already gone.
                    if (videoFile != null && videoFile.exists() && !videoFile.delete()) {
                        videoFile.deleteOnExit();
                    }

                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.reportFailure("Unable to publish the filtered video", publishFailure, false);
                    // MainActivityAction 0 is posted on this failure path and also by id 3 on
                    // success.
                    mainActivity.runOnUiThread(new MainActivityAction(mainActivity, 0));
                }
                return;
            }
            // UI step for id 3. The thumbnail is shown on the overlay with the capture id only
            // while the activity is alive and has an overlay; in every other case a live bitmap is
            // recycled. The status text is cleared, MainActivityAction 0 is posted and a toast is
            // shown when the recorder saw backpressure frames.
            case 3: {
                CameraBaseActivity activity = (CameraBaseActivity) this.owner;
                Bitmap bitmap = (Bitmap) this.payload;
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        bitmap.recycle();
                    } else if (activity.overlayView != null) {
                        activity.overlayView.setPreviewBitmap(bitmap, ((CaptureConfig) this.argument).captureId);
                    } else {
                        bitmap.recycle();
                    }
                }
                activity.statusText.setText("");
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.runOnUiThread(new MainActivityAction(mainActivity, 0));
                FilteredRecorder result = (FilteredRecorder) this.extra;
                if (result.backpressureFrames > 0) {
                    activity.showToast(activity.getText(2131690752));
                }
                return;
            }
            // Recording error for the controller reached through PromptState. Nothing happens
            // unless the token is still accepted by canRecord, so errors from an older recording
            // are ignored. Otherwise the message in argument and the throwable in extra are
            // reported and the recording is aborted.
            case 4: {
                CameraController session = (CameraController) ((PromptState) this.owner).secondary;
                FilteredRecorder token = (FilteredRecorder) this.payload;
                boolean isValidSession = session.canRecord(token, null);
                if (isValidSession) {
                    Throwable throwable = (Throwable) this.extra;
                    MainActivity mainActivity = (MainActivity) session.host;
                    mainActivity.reportFailure((String) this.argument, throwable, false);
                    session.abortRecording(token, null);
                }
                return;
            }
            // Recording finished. If the token is no longer accepted, the file is discarded.
            // Otherwise the controller is marked inactive and its recorder cleared, and the file
            // goes to id 2 on the background executor, or is deleted when no video config is
            // pending.
            case 5: {
                PromptState audioCapture = (PromptState) this.owner;
                FilteredRecorder token = (FilteredRecorder) this.payload;
                File file = (File) this.argument;
                // The recorder holds the finished recording's figures (its file's frames,
                // durations and backends), which the publication (id 2) and id 3 read.
                FilteredRecorder result = token;
                if (!((CameraController) audioCapture.secondary).canRecord(token, null)) {
                    CaptureSession.discardFile(file, null);
                } else {
                    ((CameraController) audioCapture.secondary).setRecordingActive(false);
                    ((CameraController) audioCapture.secondary).recorder = null;

                    MainActivity activity = ((CameraController) audioCapture.secondary).host;
                    CaptureConfig request = activity.pendingVideoConfig;
                    if (request == null) {
                        if (file != null && file.exists() && !file.delete()) {
                            file.deleteOnExit();
                        }
                    } else {
                        activity.backgroundExecutor.execute(
                                new UiTaskRunnable(
                                        activity, request, file, result, 2
                                )
                        );
                    }
                }
                return;
            }
            // Same handling as id 4, with the controller taken from a VideoSessionCallback instead
            // of a PromptState.
            case 6: {
                CameraController session = ((VideoSessionCallback) this.owner).controller;
                FilteredRecorder token = (FilteredRecorder) this.payload;
                boolean isValidSession = session.canRecord(token, null);
                if (isValidSession) {
                    Throwable throwable = (Throwable) this.extra;
                    MainActivity mainActivity = (MainActivity) session.host;
                    mainActivity.reportFailure((String) this.argument, throwable, false);
                    session.abortRecording(token, null);
                }
                return;
            }
            // Billing result. Under the controller's lock the result is dropped if the controller
            // is closed, has no pending callback, or its activeOrderId differs from the order key
            // in payload. A match clears the active order and both progress flags before the
            // result code in argument is classified.
            case 7: {
                BillingController migrator = (BillingController) this.owner;
                app.camera.core.WorkflowHolder processedRecipes = (app.camera.core.WorkflowHolder) this.payload;
                String tempFilePath = (String) this.argument;
                String originalFilePath = (String) this.extra;
                String key = (String) processedRecipes.key;
                synchronized (migrator) {
                    if (migrator.closed || migrator.pendingPurchaseCallback == null) {
                        return;
                    }

                    String targetFingerprint = migrator.activeOrderId;
                    if (targetFingerprint == null || !targetFingerprint.equals(key)) {
                        return;
                    }

                    migrator.activeOrderId = null;
                    migrator.purchaseInProgress = false;
                    migrator.verifyInProgress = false;
                }

                // Classifies the returned result code.
                String classifiedAction = BillingController.trimToNull(tempFilePath);
                // "9000" gives 1; "8000", "6002" or "6004" give 2; "6001" gives 3; any other code,
                // including null from trimToNull, stays 4.
                int actionType = 4;
                if ("9000".equals(classifiedAction)) {
                    actionType = 1;
                } else if (!"8000".equals(classifiedAction) && !"6002".equals(classifiedAction)
                        && !"6004".equals(classifiedAction)) {
                    if ("6001".equals(classifiedAction)) {
                        actionType = 3;
                    }
                } else {
                    actionType = 2;
                }

                // Only code 3 with a null extra skips polling and verifies at once; every other
                // combination reloads the pending order and schedules polling.
                if (originalFilePath != null || actionType != 3) {
                    app.camera.core.WorkflowHolder replacementRecipe = migrator.loadPendingOrder();
                    migrator.schedulePolling(replacementRecipe);
                } else {
                    app.camera.core.WorkflowHolder localRecipe = migrator.loadPendingOrder();
                    int actionId;
                    synchronized (migrator) {
                        if (migrator.closed || migrator.pendingPurchaseCallback == null) {
                            return;
                        }

                        // The request number is raised under the lock, and each outcome below is
                        // delivered only if isCurrentRequest still accepts this number.
                        actionId = migrator.requestSequence + 1;
                        migrator.requestSequence = actionId;
                        // pendingOrderId becomes null when no pending order was loaded.
                        migrator.pendingOrderId = localRecipe == null ? null : (String) localRecipe.key;
                    }

                    try {
                        PurchaseResult2 validationResult = migrator.bindingPoller.verifyPurchase(localRecipe);
                        if (migrator.isCurrentRequest(actionId)) {
                            // A granted purchase passes a PurchaseResult with its period, expiry,
                            // order key and product id to failPurchase.
                            if (validationResult.granted) {
                                migrator.clearPendingOrder();
                                migrator.failPurchase(
                                        new PurchaseResult(true, null, true, validationResult.period,
                                                null,
                                                validationResult.expiresAt,
                                                (String) localRecipe.key,
                                                validationResult.productId));
                            } else if (validationResult.completed) {
                                migrator.clearPendingOrder();
                                // A completed but not granted verification sends
                                // "billing_verification_failed" only when rejected, and a null
                                // message otherwise.
                                String rejectedMessage = validationResult.rejected
                                        ? "billing_verification_failed"
                                        : null;
                                migrator.failPurchase(new PurchaseResult(rejectedMessage));
                            } else {
                                migrator.clearPendingOrder();
                                migrator.failPurchase(new PurchaseResult("purchase_cancelled"));
                            }
                        }
                    } catch (Exception error) {
                        // A verification exception is reported and answered with
                        // "purchase_pending", again only for the current request.
                        if (migrator.isCurrentRequest(actionId)) {
                            migrator.reportVerifyError(error);
                            migrator.failPurchase(new PurchaseResult("purchase_pending"));
                        }
                    }
                }
                return;
            }
            case 8:
                showProgressStatus();
                return;
            case 9:
                resolveAndDeliver();
                return;
            // Raises highlight diffusion by 0.05, capped at 1.0, then saves, reapplies language
            // and refreshes; 0.5 becomes 0.55 and 0.97 becomes 1.0. Nothing happens when the
            // setting is disabled.
            case 10: {
                CreatorSettingsView store = (CreatorSettingsView) this.owner;
                CameraAssistSettings current = (CameraAssistSettings) this.payload;
                if (current.enabled) {
                    current.setHighlightDiffusion(Math.min(1.0, current.highlightDiffusion + 0.05));
                    ((SettingsStore) this.argument).saveSettings(current);
                    ((app.camera.core.WorkflowHolder) this.extra).applyLanguage();
                    store.refresh();
                }
                return;
            }
            case 11:
                applySelectedRecipe();
                return;
            case 12:
                dispatchShareResult();
                return;
            case 13:
                exportImage();
                return;
            case 14:
                applyResizeOperation();
                return;
            case 15:
                persistProject();
                return;
            case 16:
                applyLoadedPhoto();
                return;
            case 17:
                showExportResult();
                return;
            case 18:
                applyResizeSnapshot();
                return;
            case 19:
                applyDecodedBitmap();
                return;
            case 20:
                swapRenderedBitmaps();
                return;
            case 21:
                loadMetadataMap();
                return;
            case 22:
                shareOutputFile();
                return;
            case 23:
                shareOutputFiles();
                return;
            case 24:
                decodeThumbnail();
                return;
            case 25:
                bindThumbnail();
                return;
            // Editor load for any id outside 0 to 25, run off the main thread. It builds the media
            // source, finds or creates the saved project, decodes and scales a preview, analyzes
            // photos and posts EditRestoreTask. Any exception posts EditorTaskRunner kind 1
            // instead.
            default: {
                PhotoEditorActivity editor = (PhotoEditorActivity) this.owner;
                Handler handler = editor.mainHandler;
                try {
                    boolean videoMode = editor.isVideo;
                    String mediaName = (String) this.payload;
                    Uri mediaUri = (Uri) this.argument;
                    String projectId = (String) this.extra;
                    // The source is created with projectId as given, before the blank-id default
                    // below is applied.
                    app.editor.EditorSource source = videoMode
                            ? app.editor.EditorSource.createVideo(editor, mediaName, mediaUri, projectId)
                            : app.editor.EditorSource.createPhoto(editor, mediaName, mediaUri, projectId);
                    // A null or blank id is derived from the source hash: a photo whose hash is
                    // "ab12" gets "android-photo-ab12".
                    if (projectId == null || projectId.trim().isEmpty()) {
                        projectId = (editor.isVideo ? "android-video-" : "android-photo-") + source.hash;
                    }
                    app.editor.EditSession project;
                    if (editor.projectStore.editorProjectFile(projectId).isFile()) {
                        app.editor.EditProject saved = editor.projectStore.loadEditorProject(projectId);
                        // A saved project whose source does not match throws, which posts the
                        // failure task and leaves the saved project untouched.
                        if (!PhotoEditorActivity.sourceMatches(saved, source)) {
                            throw new IOException("Saved editor project belongs to different media");
                        }
                        project = new app.editor.EditSession(saved, false);
                    } else {
                        if (editor.isVideo) {
                            app.editor.ImageStudioWorkspace videoAnalysis = source.toDescriptor();
                            List formats = app.editor.EditSession.FORMATS;
                            app.editor.EditProject state = app.editor.EditProject.fromLegacyMetadata(projectId, "video", videoAnalysis);
                            // New video projects start with mp4 export at 0.92 quality in sRGB.
                            state.setExportSettings(new app.editor.ExportOptions("mp4", 0.92, null, null, "sRGB", false));
                            project = new app.editor.EditSession(state, false);
                        } else {
                            project = app.editor.EditSession.forPhoto(projectId, source.toDescriptor());
                        }
                        // A new project is saved before the preview is decoded, so a later failure
                        // still leaves it on disk.
                        editor.projectStore.saveEditorProject(projectId, project.document);
                    }
                    Bitmap decoded = source.createPreview(editor, 1440);
                    Bitmap scaled = PhotoEditorActivity.scaleDown(1440, decoded);
                    // The decoded bitmap is recycled only when scaleDown returned a new bitmap;
                    // when it returned the same one, it is still in use.
                    if (scaled != decoded) {
                        PhotoEditorActivity.recycle(decoded);
                    }
                    app.editor.ImageStudioWorkspace analysis;
                    if (source.video) {
                        // Videos skip person analysis and use an empty workspace.
                        analysis = app.editor.ImageStudioWorkspace.empty();
                    } else {
                        app.editor.ModelPackManifest gate = editor.mediaSource;
                        // A missing model gate or a null scaled bitmap throws, which routes to the
                        // failure task.
                        if (gate == null || scaled == null) {
                            throw new NullPointerException("context/modelGate/source/decoded");
                        }
                        analysis = app.editor.ImageOps.analyzePerson(editor, gate, source, scaled);
                    }
                    // The 800-pixel preview and the 1440-pixel working bitmap are both handed to
                    // EditRestoreTask.
                    Bitmap preview = PhotoEditorActivity.scaleDown(800, scaled);
                    handler.post(new app.editor.EditRestoreTask(editor, preview, scaled, source, projectId, project, analysis));
                    return;
                } catch (Exception e) {
                    handler.post(new app.editor.EditorTaskRunner(editor, 1));
                    return;
                }
            }
        }
    }
}
