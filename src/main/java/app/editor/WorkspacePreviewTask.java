/*
 * Builds a workspace tree for one render generation, renders a preview from it on the calling
 * thread, and hands the results to the activity's main handler. The tree starts from
 * activeProjectToken or the saved WORKSPACE project. It then takes overlay snapshots, a design
 * template, an optional merge of extractionMask state and a rescale. A copy with overlay layers
 * stripped drives the render. On success ApplyBitmapRunnable receives the bitmaps and committed
 * states. On failure partial bitmaps are released, and either an ImageStudioTask2 with a fallback
 * preview is posted or, for a stale render, the render token is cleared.
 */
package app.editor;

import com.mm.camera.R;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;


import com.mm.camera.editor.BitmapCache;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.CollageProjectUtil;
import com.mm.camera.editor.CompositeRenderer;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioCollageProject;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Renders the workspace preview off the UI thread.
 */
public final class WorkspacePreviewTask implements Runnable {
    public final ImageStudioActivity activity;
    public final int generation;
    public final String activeProjectToken;
    public final ImageStudioWorkspace settings;
    public final String state;
    public final boolean savedJsonAlreadyResized;
    public final HashMap overlaysByKey;
    public final String designState;
    public final boolean apply;
    public final String extractionMask;
    public final double[] pendingBounds;
    public final boolean resolveDrawingOverlay;
    public final String defaultOverlayKey;
    public final AtomicBoolean cancelled;
    public final StudioHistoryEntry entry;
    public final int suspectedSubjectMask;
    public final boolean existingCutoutReusable;
    public final String cutoutJson;
    public final CollageEditorView callback;
    public final boolean deleteStaleCutoutOnFailure;
    public final long existingCutoutMtimeMs;

    public WorkspacePreviewTask(ImageStudioActivity activity,
            int generation,
            String activeProjectToken,
            ImageStudioWorkspace settings,
            String state,
            boolean savedJsonResized,
            HashMap overlays,
            String designState,
            boolean apply,
            String aiBrushPath,
            double[] aiBrushBounds,
            boolean resolveDrawing,
            String defaultOverlayKey,
            AtomicBoolean cancelled,
            StudioHistoryEntry entry,
            int suspectedSubjectMask,
            boolean existingCutoutReusable,
            String cutoutJson,
            CollageEditorView callback,
            boolean deleteStaleCutoutOnFailure,
            long existingCutoutMtimeMs) {
        this.activity = activity;
        this.generation = generation;
        this.activeProjectToken = activeProjectToken;
        this.settings = settings;
        this.state = state;
        this.savedJsonAlreadyResized = savedJsonResized;
        this.overlaysByKey = overlays;
        this.designState = designState;
        this.apply = apply;
        this.extractionMask = aiBrushPath;
        this.pendingBounds = aiBrushBounds;
        this.resolveDrawingOverlay = resolveDrawing;
        this.defaultOverlayKey = defaultOverlayKey;
        this.cancelled = cancelled;
        this.entry = entry;
        this.suspectedSubjectMask = suspectedSubjectMask;
        this.existingCutoutReusable = existingCutoutReusable;
        this.cutoutJson = cutoutJson;
        this.callback = callback;
        this.deleteStaleCutoutOnFailure = deleteStaleCutoutOnFailure;
        this.existingCutoutMtimeMs = existingCutoutMtimeMs;
    }

    @Override
    public final void run() {
        long started = SystemClock.uptimeMillis();
        PreviewBitmaps decoded = null;
        Bitmap previewBitmap = null;
        Exception failure = null;
        try {
            // Stops before any work when the activity is gone or renderEpoch has moved past this
            // generation. The exception takes the normal failure path, which in this case only
            // clears the token.
            if (activity.destroyed || activity.renderEpoch != generation) {
                throw new InterruptedIOException("Obsolete preview");
            }
            // A non-null activeProjectToken is used as the workspace text itself; otherwise the
            // saved WORKSPACE project for this state is loaded. A null result starts an empty
            // tree.
            String currentWorkspace = activeProjectToken != null ? activeProjectToken : settings.loadProject("WORKSPACE", state);
            I1.t_2 workspace = currentWorkspace == null
                    ? new I1.t_2() : w0.a_2.q(currentWorkspace).asObject();
            workspace.ensureObject("OUTPUT_PHOTOS");
            // CUTOUT is ensured only when the saved JSON was already resized.
            if (savedJsonAlreadyResized) workspace.ensureObject("CUTOUT");
            // Each overlay snapshot is written under its key, holding quickAction set to state and
            // the snapshot's value under state.
            for (Iterator iterator = overlaysByKey.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry snapshot = (Map.Entry) iterator.next();
                I1.t_2 entryJson = new I1.t_2();
                entryJson.addProperty("quickAction", state);
                entryJson.put(w0.a_2.q((String) snapshot.getValue()), "state");
                workspace.put(entryJson, (String) snapshot.getKey());
            }
            // designState is a template id. Its template is applied to the existing DESIGN state;
            // nothing is created when DESIGN is absent.
            if (designState != null && workspace.members.containsKey("DESIGN")) {
                I1.t_2 design = workspace.getObject("DESIGN");
                design.put(w0.a_2.q(CollageBackground.applyTemplate(
                        design.get("state").toString(), CollageTemplates.findTemplateById(designState))), "state");
            }
            // Merges the state built from extractionMask and state into the whole tree and
            // replaces the working tree with the result.
            if (apply) {
                workspace = w0.a_2.q(ImageStudioActivity.mergeDesignState(
                        workspace.toString(), ImageStudioWorkspace.buildStateJson(extractionMask, state))).asObject();
            }
            // Rescaling takes the original workspace text alongside the edited text and
            // pendingBounds, so it runs only when a prior workspace existed.
            if (currentWorkspace != null) {
                String resized = CollageProjectUtil.rescaleLayers(
                        currentWorkspace, workspace.toString(), pendingBounds);
                workspace = w0.a_2.q(resized).asObject();
            }
            String workspaceText = workspace.toString();
            // Committed states are read before the preview-only copy is stripped, so they keep
            // their overlay layers.
            String committedDesignState = workspace.members.containsKey("DESIGN")
                    ? workspace.getObject("DESIGN").get("state").toString() : null;
            String committedPrivacyState = workspace.members.containsKey("PRIVACY")
                    ? workspace.getObject("PRIVACY").get("state").toString() : null;
            // Stripping happens on a copy, so workspaceText and the committed states stay
            // complete.
            I1.t_2 previewOnlyWorkspace = workspace.copy();
            if (previewOnlyWorkspace.members.containsKey("DESIGN")) {
                I1.t_2 design = previewOnlyWorkspace.getObject("DESIGN");
                design.put(w0.a_2.q(ImageStudioActivity.stripOverlayLayers(
                        design.get("state").toString())), "state");
            }

            String overlayQuickAction;
            // Example: resolveDrawingOverlay true with a PRIVACY member selects PRIVACY and reuses
            // its state. Otherwise defaultOverlayKey is used, and when that key is DESIGN the
            // overlay layers are stripped from extractionMask first.
            if (resolveDrawingOverlay && workspace.members.containsKey("PRIVACY")) {
                overlayQuickAction = "PRIVACY";
            } else {
                overlayQuickAction = defaultOverlayKey;
            }
            String replacementOverlayState;
            if ("PRIVACY".equals(overlayQuickAction)) {
                replacementOverlayState = workspace.getObject("PRIVACY").get("state").toString();
            } else {
                replacementOverlayState = "DESIGN".equals(defaultOverlayKey)
                        ? ImageStudioActivity.stripOverlayLayers(extractionMask)
                        : extractionMask;
            }
            // The recipe override is set only around the render and removed in finally, so a
            // throwing render cannot leave it bound to this thread.
            CompositeRenderer.recipeOverride.set(com.google.gson.JsonParser.parseString(previewOnlyWorkspace.toString()).getAsJsonObject());
            try {
                // The render gets the shared cancel flag and the activity's bitmap cache along
                // with a LoadTask for the chosen overlay.
                decoded = (PreviewBitmaps) CompositeRenderer.runWithCancellation(cancelled, activity.bitmapCache,
                        new LoadTask(activity, overlayQuickAction, entry, state,
                                replacementOverlayState, suspectedSubjectMask));
            } finally {
                CompositeRenderer.recipeOverride.remove();
            }
            // Checks for cancellation with the cancel flag and cache bound to this thread.
            BitmapCache cache = activity.bitmapCache;
            CompositeRenderer.cancelToken.set(cancelled);
            CompositeRenderer.sessionCache.set(cache);
            try {
                CompositeRenderer.checkCancelled();
                CompositeRenderer.checkCancelled();
            } finally {
                // The recycle bin drain and the binding removal run even if a cancellation check throws.
                cache.drainRecycleBin();
                CompositeRenderer.cancelToken.remove();
                CompositeRenderer.sessionCache.remove();
            }
            // A privacy scene is prepared only when drawing overlays are resolved and the render
            // produced an overlay. It is sized to the decoded preview.
            if (resolveDrawingOverlay && decoded.overlay != null)
                decoded.pendingTask = PrivacyScene.prepare(activity, activity.studioDirectory(), previewOnlyWorkspace, decoded.overlay, decoded.preview.getWidth(), decoded.preview.getHeight());
            String polygonState = workspace.members.containsKey("COLLAGE")
                    ? workspace.getObject("COLLAGE").get("state").toString() : null;
            // Only freeform and poster collage templates get an extra preview, rendered from the
            // DESIGN state at the decoded preview's size with files from the Sources folder.
            if (polygonState != null) {
                String draftDesign = CollageTemplates.findTemplateById(
                        ImageStudioCollageProject.read(polygonState).state().templateIdentifier).mode;
                if ("freeform".equals(draftDesign) || "poster".equals(draftDesign)) {
                    String stickerState = workspace.members.containsKey("DESIGN")
                            ? workspace.getObject("DESIGN").get("state").toString() : null;
                    previewBitmap = activity.bitmapCache.getPreview(activity, stickerState,
                            new File(activity.studioDirectory(), "Sources"),
                            decoded.preview.getWidth(), decoded.preview.getHeight());
                }
            }

            long elapsedMs = SystemClock.uptimeMillis() - started;
            // The return below skips cleanup, so decoded and previewBitmap now belong to
            // ApplyBitmapRunnable.
            activity.mainHandler.post(new ApplyBitmapRunnable(activity, existingCutoutReusable,
                    cutoutJson, cancelled, entry, generation, callback, decoded,
                    previewBitmap, workspaceText, elapsedMs, deleteStaleCutoutOnFailure,
                    suspectedSubjectMask, defaultOverlayKey, extractionMask, polygonState,
                    committedDesignState, existingCutoutMtimeMs, committedPrivacyState, started,
                    previewOnlyWorkspace, apply));
            return;
        } catch (Exception e) {
            failure = e;
        }
        // Reached only on failure; frees whatever was produced before the exception.
        if (decoded != null) decoded.release();
        if (previewBitmap != null && !previewBitmap.isRecycled()) previewBitmap.recycle();
        // An error is logged and shown only while this render is still current. A cancelled,
        // destroyed or superseded render just clears its token.
        if (!cancelled.get() && !activity.destroyed && activity.renderEpoch == generation) {
            Log.e("MMImageStudio", "Workspace preview failed project=" + entry.projectId
                    + " generation=" + generation, failure);
            int messageRes = R.string.preview_failed;
            // Walks the cause chain, so a wrapped failure whose cause message is
            // PERSON_NOT_DETECTED still shows the subject-missing message.
            for (Throwable error = failure; error != null; error = error.getCause()) {
                if ("PERSON_NOT_DETECTED".equals(error.getMessage())) {
                    messageRes = R.string.detection_subject_missing;
                    break;
                }
            }
            PreviewBitmaps sourcePreview = null;
            // If the fallback load fails it is logged and sourcePreview stays null;
            // ImageStudioTask2 is posted either way.
            try {
                sourcePreview = BoundsMath.loadFallbackPreview(activity, entry);
            } catch (Exception error) {
                Log.e("MMImageStudio", "Workspace source fallback failed project=" + entry.projectId, error);
            }
            activity.mainHandler.post(new ImageStudioTask2(activity, generation,
                    callback, sourcePreview, messageRes));
            return;
        }
        activity.mainHandler.post(() -> activity.clearRenderToken(generation));
    }
}
