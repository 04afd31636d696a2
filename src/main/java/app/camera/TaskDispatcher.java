/*
 * Runs one of many small deferred steps chosen by kind, casting target and payload to the types
 * that step expects. Any kind outside 0 to 28 falls to the default privacy workspace step. Case 0
 * stages a photo selection through MultiCallback.buildThumbnails inside a single staging
 * transaction and reports progress after each photo. Most other cases update a screen. They first
 * check a destroyed, closed or released flag, and many compare an index, generation or request
 * object from the payload against the target's current one, so a result that arrives after a newer
 * request is dropped.
 */
package app.camera;

import core.PreviewOverlayAction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import app.editor.EditorEventAdapter;
import app.editor.DocumentQuad;
import ui.overlay.IconView;

import com.mm.camera.ImageDetailActivity;
import com.mm.camera.OrderedStillsWorkflowActivity;
import com.mm.camera.QrScannerActivity;
import com.mm.camera.VideoPlaybackActivity;
import com.mm.camera.editor.EditSnapshot;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioCollageActivity;
import com.mm.camera.editor.ImageStudioCutoutActivity;
import com.mm.camera.editor.ImageStudioDesignActivity;
import com.mm.camera.editor.ImageStudioEnhancementActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskDispatcher implements Runnable {
    /**
     * Selects the switch case in run. Values without a case, negatives included, take the default
     * branch.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    public TaskDispatcher(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                OrderedStillsWorkflowActivity orderedWorkflow = (OrderedStillsWorkflowActivity) this.target;
                ArrayList<Uri> selectedItems = (ArrayList) this.payload;
                OrderedStillsExporter2 workflow = orderedWorkflow.workflow;
                int count = selectedItems.size();
                // The MultiCallback wraps the same URI list, so buildThumbnails reads each photo
                // by the loop index.
                MultiCallback thumbnails = new MultiCallback(4, orderedWorkflow, selectedItems);
                // An empty selection cancels the workflow instead of staging anything.
                if (count >= 1) {
                    // The contract check counts photos already staged plus the new ones: 3 staged
                    // and 2 selected gives a selectionCount of 5.
                    int selectionCount = workflow.stagingStore.snapshot().size() + count;
                    I1.t_2 selection = new I1.t_2();
                    selection.putNumber("selectionCount", selectionCount);
                    // This check and the 0.0 progress report run before the staging try block, so
                    // anything they throw leaves run instead of becoming staging_failed.
                    OrderedStillsExporter2.checkResult(workflow.dispatchEvent(selection, "selection_confirmed"),
                            "Selection is outside contract bounds");
                    workflow.reportProgress(workflow.storyType.subtitleResId, 0.0);
                    // All selected photos are staged in one transaction; any failure reports staging_failed.
                    try {
                        StagingStore staging = workflow.stagingStore;
                        StagingTransaction transaction;
                        // The check and the set of dirty happen under one lock so that
                        // two runs cannot both open a transaction. The second run gets an
                        // IOException and ends in staging_failed.
                        synchronized (staging) {
                            staging.ensureActive();
                            if (staging.dirty) {
                                throw new IOException("A staging transaction is already active");
                            }
                            staging.dirty = true;
                            transaction = new StagingTransaction(staging);
                        }
                        try {
                            for (int index = 0; index < count; index++) {
                                // Cancellation is polled before each photo, so a cancel takes
                                // effect between photos, not while one is being decoded.
                                if (workflow.cancelled) {
                                    throw new IOException("Staging cancelled");
                                }
                                byte[][] encoded = thumbnails.buildThumbnails(index);
                                transaction.stage(encoded[0], encoded[1]);
                                // Progress after each photo is (index + 1) / count; for four
                                // photos this gives 0.25, 0.5, 0.75 and 1.0.
                                workflow.reportProgress(workflow.storyType.subtitleResId, (index + 1.0) / count);
                            }
                            // Commit happens only after every photo is staged. The
                            // staging_finished event and the state notification stay inside the
                            // same guard, so a failure there still closes the transaction.
                            transaction.commit();
                            OrderedStillsExporter2.checkResult(workflow.dispatchEvent(new I1.t_2(), "staging_finished"),
                                    "Unable to review photos");
                            workflow.notifyStateChanged();
                        } catch (Throwable failure) {
                            try {
                                transaction.close();
                            } catch (Throwable closeError) {
                                failure.addSuppressed(closeError);
                            }
                            throw failure;
                        }
                        // The success path closes the transaction here, after commit and
                        // notification.
                        transaction.close();
                    } catch (Exception stagingError) {
                        workflow.reportFailure("staging_failed");
                    }
                } else {
                    workflow.cancel();
                }
                return;
            case 1:
                OrderedStillsWorkflowActivity orderedWorkflow2 = (OrderedStillsWorkflowActivity) this.target;
                CaptureInfo livePhoto = (CaptureInfo) this.payload;
                // The detail screen needs the id plus both files present as regular files. Any
                // null or missing file leaves ready false.
                boolean ready = (livePhoto.id == null
                        || livePhoto.thumbnailFile == null
                        || !livePhoto.thumbnailFile.isFile()
                        || livePhoto.privateFile == null
                        || !livePhoto.privateFile.isFile()) ? false : true;
                app.cache.CacheEntry cacheEntry = orderedWorkflow2.stateHolder;
                // Finishing and destroyed states are read before the lock is taken; the lock
                // guards only the launched flag.
                boolean finishing = orderedWorkflow2.isFinishing();
                boolean destroyed = orderedWorkflow2.isDestroyed();
                boolean start = false;
                // Testing and setting launched under the entry's monitor means at most one run
                // launches the detail screen per state holder, even if several runs are posted.
                synchronized (cacheEntry) {
                    if (!cacheEntry.launched && ready && !finishing && !destroyed) {
                        cacheEntry.launched = true;
                        start = true;
                    }
                }
                if (start) {
                    // The detail screen receives the library id and the absolute paths of both
                    // files, with the media type set to video.
                    orderedWorkflow2.startActivity(new Intent(orderedWorkflow2, ImageDetailActivity.class)
                            .putExtra("com.mm.camera.extra.LIBRARY_ID", livePhoto.id)
                            .putExtra("com.mm.camera.extra.PRIVATE_PREVIEW", livePhoto.thumbnailFile.getAbsolutePath())
                            .putExtra("com.mm.camera.extra.PRIVATE_MEDIA", livePhoto.privateFile.getAbsolutePath())
                            .putExtra("com.mm.camera.extra.MEDIA_TYPE", "video"));
                    orderedWorkflow2.overridePendingTransition(2130772017, 2130772012);
                    // The workflow activity finishes right after the launch.
                    orderedWorkflow2.finish();
                    return;
                }
                return;
            case 2:
                QrScannerActivity qrScanner = (QrScannerActivity) this.target;
                String payloadText = (String) this.payload;
                Intent result = new Intent();
                result.putExtra("com.mm.camera.extra.MIGRATION_QR_PAYLOAD", payloadText);
                // -1 is Activity.RESULT_OK; the scanned text travels back as the
                // MIGRATION_QR_PAYLOAD extra.
                qrScanner.setResult(-1, result);
                qrScanner.finish();
                return;
            case 3:
                VideoPlaybackActivity videoPlayback = (VideoPlaybackActivity) this.target;
                Bitmap bitmap = (Bitmap) this.payload;
                // Once the activity is destroyed, the frame is recycled instead of shown. A null
                // bitmap leaves the current image in place.
                if (videoPlayback.destroyed || bitmap == null) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                } else {
                    videoPlayback.videoSurface.image.setImageBitmap(bitmap);
                }
                return;
            case 4:
                FilteredRecorder filteredRecorder = (FilteredRecorder) this.target;
                YuvFrameSnapshot frame = (YuvFrameSnapshot) this.payload;
                AtomicBoolean frameBusy = filteredRecorder.frameBusy;
                ConstraintPool framePool = filteredRecorder.framePool;
                try {
                    // The frame is released and frameBusy cleared on every path: after success,
                    // after fail has handled an error, and before a rethrow if fail itself throws.
                    filteredRecorder.encodeFrame(frame);
                } catch (Throwable throwable) {
                    try {
                        filteredRecorder.fail("Filtered video frame processing failed", throwable);
                    } catch (Throwable secondary) {
                        // If reporting the failure throws, the frame still goes back to the pool
                        // and the flag is cleared before that secondary error propagates.
                        framePool.release(frame);
                        frameBusy.set(false);
                        throw secondary;
                    }
                }
                framePool.release(frame);
                frameBusy.set(false);
                return;
            case 5:
                CameraOverlayView ov = (CameraOverlayView) this.target;
                // The toggle acts only while the overlay is flipped and enabled and the
                // controller, settings object and back camera all exist.
                if (ov.flipped && ov.enabled) {
                    ToolbarActions c = ov.controller;
                    if (c != null) {
                        CameraSessionBase p = c.activity;
                        CameraAssistSettings s = p.shutterQueue;
                        if (s != null && p.backCamera != null) {
                            String k = (String) this.payload;
                            // Inverts the overlay setting keyed by the payload, pushes the whole
                            // settings object to the back camera, then resets the capture.
                            s.updateOverlay(k, !s.isOverlayEnabled(k));
                            p.backCamera.applySettings(p.shutterQueue);
                            p.resetCapture();
                        }
                    }
                }
                return;
            case 6:
                CameraOverlayView o4 = (CameraOverlayView) this.target;
                View s4 = o4.contextDismissAction;
                // Both context actions are hidden and their alpha and scale are reset to 1, so the
                // next show starts from full size and opacity. The optional action runs only after
                // that.
                s4.setVisibility(View.GONE);
                View a4 = o4.contextSettingsAction;
                a4.setVisibility(View.GONE);
                s4.setAlpha(1f);
                a4.setAlpha(1f);
                a4.setScaleX(1f);
                a4.setScaleY(1f);
                PreviewOverlayAction r = (PreviewOverlayAction) this.payload;
                if (r != null) {
                    r.run();
                }
                return;
            case 7:
                ImageStudioActivity imageStudioActivity = (ImageStudioActivity) this.target;
                // Identity comparison: the toast appears only while the same history entry is
                // still active, an editor view exists and the activity is alive.
                if (imageStudioActivity.activeEntry == (app.editor.StudioHistoryEntry) this.payload
                        && imageStudioActivity.editorView != null
                        && !imageStudioActivity.destroyed) {
                    imageStudioActivity.editorView.showToast(imageStudioActivity.getString(2131690023));
                }
                return;
            case 8:
                ImageStudioActivity imageStudioActivity2 = (ImageStudioActivity) this.target;
                // Cleared only while the field still holds the same controller, so a controller
                // assigned in the meantime is kept.
                if (imageStudioActivity2.cutoutController == (app.editor.CutoutEditorController) this.payload) {
                    imageStudioActivity2.cutoutController = null;
                }
                return;
            case 9:
                ImageStudioActivity imageStudioActivity3 = (ImageStudioActivity) this.target;
                if (!imageStudioActivity3.destroyed) {
                    com.mm.camera.editor.CollageEditorView collageView = (com.mm.camera.editor.CollageEditorView) this.payload;
                    if (imageStudioActivity3.editorView == collageView) {
                        // Unlocks both the activity's panel and the collage view before the
                        // message is picked by whether cancelSignal is set.
                        imageStudioActivity3.panelBusy = false;
                        collageView.setLocked(false);
                        collageView.showToast(imageStudioActivity3.getString(imageStudioActivity3.cancelSignal.get()
                                ? 2131689965
                                : 2131689972));
                    }
                }
                return;
            case 10:
                ImageStudioCollageActivity imageStudioCollageActivity = (ImageStudioCollageActivity) this.target;
                if (!imageStudioCollageActivity.destroyed) {
                    Exception error = (Exception) this.payload;
                    imageStudioCollageActivity.editorView.setLoading(null, false);
                    // Only the exact message EXPORT_CANCELLED selects the first string; a null or
                    // any other message selects the second. Cases 16 and 17 use the same rule.
                    int messageResId = "EXPORT_CANCELLED".equals(error.getMessage())
                            ? 2131689764
                            : 2131689766;
                    imageStudioCollageActivity.editorView.showTemporaryMessage(imageStudioCollageActivity.getString(messageResId));
                }
                return;
            case 11:
                com.mm.camera.editor.CollageEditorView2 collageEditorView2 = (com.mm.camera.editor.CollageEditorView2) this.target;
                if (!collageEditorView2.locked) {
                    if (collageEditorView2.state != null) {
                        String selectedKey = (String) this.payload;
                        String currentKey = collageEditorView2.selectedCategory;
                        // Null-safe equality: reselecting the current category, including null
                        // after null, changes nothing and skips the refresh.
                        boolean sameSelection = selectedKey == null ? currentKey == null : selectedKey.equals(currentKey);
                        if (!sameSelection) {
                            collageEditorView2.selectedCategory = selectedKey;
                            collageEditorView2.updateTemplates();
                            collageEditorView2.refreshState();
                            return;
                        }
                    }
                }
                return;
            case 12:
                EditorEventAdapter adapter = (EditorEventAdapter) this.target;
                com.mm.camera.editor.ImageStudioCollageView collageView2 = (com.mm.camera.editor.ImageStudioCollageView) adapter.target;
                String templateId = (String) this.payload;
                if (!collageView2.loading && collageView2.state != null && collageView2.callbacks != null) {
                    // The template is resolved from the pending item count and the chosen id, and
                    // the resolved template's id, not the payload, is passed to onTextSelected.
                    app.editor.TemplateInfo template = app.editor.CollageTemplates.resolveTemplate(collageView2.pendingItems.size(), templateId);
                    collageView2.callbacks.onTextSelected(template.id);
                    return;
                }
                return;
            case 13:
                ImageStudioCutoutActivity imageStudioCutoutActivity = (ImageStudioCutoutActivity) this.target;
                // The message flashes only when the payload index equals the current
                // resultSequence, so an outdated result is ignored.
                if (!imageStudioCutoutActivity.destroyed && ((app.editor.LayerPreview) this.payload).index == imageStudioCutoutActivity.resultSequence) {
                    imageStudioCutoutActivity.editorView.flashMessage(imageStudioCutoutActivity.getString(2131689807));
                }
                return;
            case 14:
                app.editor.EditorPage cutoutPanel = (app.editor.EditorPage) this.target;
                if (cutoutPanel.canEdit()) {
                    String backgroundKey = (String) this.payload;
                    // The state returned by withBackgroundKind for the payload key is handed to
                    // the listener together with true.
                    app.editor.BackgroundConfig config = cutoutPanel.state.withBackgroundKind(backgroundKey);
                    cutoutPanel.listener.applyState(config, true);
                }
                return;
            case 15:
                String localPath = (String) this.payload;
                ImageStudioDesignActivity designActivity = (ImageStudioDesignActivity) this.target;
                try {
                    // Any Exception from opening or saving the recipe project is not propagated.
                    // Instead, a DesignExportTask with argument 1 is posted to the activity's
                    // handler.
                    designActivity.store.saveDesignProject(app.editor.ImageStudioProject.openRecipeProject(localPath));
                    return;
                } catch (Exception error) {
                    designActivity.handler.post(new app.editor.DesignExportTask(designActivity, 1));
                    return;
                }
            case 16:
                ImageStudioDesignActivity designActivity2 = (ImageStudioDesignActivity) this.target;
                if (!designActivity2.destroyed) {
                    Exception error = (Exception) this.payload;
                    designActivity2.workspace.setBusy(null, false);
                    int messageResId = "EXPORT_CANCELLED".equals(error.getMessage())
                            ? 2131689823
                            : 2131689831;
                    designActivity2.workspace.showMessage(designActivity2.getString(messageResId));
                    return;
                }
                return;
            case 17:
                ImageStudioEnhancementActivity enhancementActivity = (ImageStudioEnhancementActivity) this.target;
                if (!enhancementActivity.closed) {
                    Exception error = (Exception) this.payload;
                    enhancementActivity.workspace.setOverlayMessage(null, false);
                    int messageResId = "EXPORT_CANCELLED".equals(error.getMessage())
                            ? 2131689853
                            : 2131689854;
                    enhancementActivity.workspace.showHint(enhancementActivity.getString(messageResId));
                    // After the failed export, the stored enhancement chain is queued for
                    // rendering again.
                    enhancementActivity.queueRender(enhancementActivity.project.readEnhancements());
                    return;
                }
                return;
            case 18:
                ImageStudioEnhancementActivity enhancementActivity2 = (ImageStudioEnhancementActivity) this.target;
                if (enhancementActivity2.closed) {
                    return;
                }
                if (enhancementActivity2.workspace == null) {
                    return;
                }
                enhancementActivity2.workspace.setOverlayMessage(null, false);
                EditorEventAdapter adapter2 = (EditorEventAdapter) this.payload;
                // A null adapter means no quad, so a hint is shown and the stored chain is
                // rendered again. Otherwise the quad held by the adapter replaces the chain's
                // perspective step and the new chain is committed.
                if (adapter2 == null) {
                    enhancementActivity2.workspace.showHint(enhancementActivity2.getString(2131690004));
                    enhancementActivity2.queueRender(enhancementActivity2.project.readEnhancements());
                    return;
                }
                app.editor.EnhancementChain chain = enhancementActivity2.project.readEnhancements();
                DocumentQuad rect = (DocumentQuad) adapter2.target;
                enhancementActivity2.commitEnhancements(chain.replacePerspective(new app.editor.MultiSourceDelegate(0, rect)));
                return;
            case 19:
                String localPath2 = (String) this.payload;
                ImageStudioEnhancementActivity enhancementActivity3 = (ImageStudioEnhancementActivity) this.target;
                try {
                    enhancementActivity3.store.saveEnhancementProject(app.editor.ImageStudioProject.openEnhancementWorkspace(localPath2));
                    return;
                } catch (Exception error) {
                    // As in case 15, a failed open or save posts an EnhancementTask with argument
                    // 5 instead of throwing.
                    enhancementActivity3.handler.post(new app.editor.EnhancementTask(enhancementActivity3, 5));
                    return;
                }
            case 20:
                ImageStudioEnhancementActivity enhancementActivity4 = (ImageStudioEnhancementActivity) this.target;
                // The hint is shown only if the payload index still equals stateCounter.
                if (!enhancementActivity4.closed && ((app.editor.IndexedRef) this.payload).index == enhancementActivity4.stateCounter) {
                    enhancementActivity4.workspace.showHint(enhancementActivity4.getString(2131689862));
                    return;
                }
                return;
            case 21:
                com.mm.camera.editor.FilterSheetLayout filterSheetLayout = (com.mm.camera.editor.FilterSheetLayout) this.target;
                View selectedView = (View) this.payload;
                // Centers the selected view: its left edge minus half the free width, clamped at
                // 0. With a 1000-wide sheet and a 200-wide view at left 900, the scroll goes to
                // 500; at left 100 it would be -300, so it becomes 0.
                int targetX = Math.max(0, selectedView.getLeft()
                        - ((filterSheetLayout.getWidth() - selectedView.getWidth()) / 2));
                filterSheetLayout.tabScroll.smoothScrollTo(targetX, 0);
                return;
            case 22:
                com.mm.camera.editor.FilterSheetLayout filterSheetLayout2 = (com.mm.camera.editor.FilterSheetLayout) this.target;
                IconView selectedView2 = (IconView) this.payload;
                // Same centering rule as case 21, applied to an IconView.
                int targetX2 = Math.max(0, selectedView2.getLeft()
                        - ((filterSheetLayout2.getWidth() - selectedView2.getWidth()) / 2));
                filterSheetLayout2.tabScroll.smoothScrollTo(targetX2, 0);
                return;
            case 23:
                com.mm.camera.editor.CollageEditor collageEditor = (com.mm.camera.editor.CollageEditor) this.target;
                // The message is shown only while the editor is open and the snapshot index still
                // equals its version.
                if (!collageEditor.closed && ((EditSnapshot) this.payload).index == collageEditor.version) {
                    String msg = collageEditor.activity.getString(2131689770);
                    collageEditor.view.showTemporaryMessage(msg);
                    return;
                }
                return;
            case 24:
                app.editor.CutoutPresenter cutoutPresenter = (app.editor.CutoutPresenter) this.target;
                // Acts only while the presenter is unreleased and the bitmap's index still equals
                // requestId; the spinner is hidden before the message.
                if (!cutoutPresenter.released && ((app.editor.IndexedBitmap) this.payload).index == cutoutPresenter.requestId) {
                    app.editor.CutoutView previewLayout = cutoutPresenter.view;
                    previewLayout.spinner.hideSpinner();
                    previewLayout.flashMessage(cutoutPresenter.activity.getString(2131689807));
                    return;
                }
                return;
            case 25:
                app.editor.DesignRenderer2 renderer2 = (app.editor.DesignRenderer2) this.target;
                // Acts only while the renderer is unreleased and the token's generation still
                // equals its own.
                if (!renderer2.released && ((app.editor.RequestToken) this.payload).generation == renderer2.generation) {
                    app.editor.EditorView workspaceView = renderer2.workspaceView;
                    workspaceView.setBusy(null, false);
                    workspaceView.showMessage(renderer2.context.getString(2131689843));
                    return;
                }
                return;
            case 26:
                app.editor.EnhancementController enhancementController = (app.editor.EnhancementController) this.target;
                // Same guard as case 26's siblings: not released and the request generation equals
                // requestId.
                if (!enhancementController.released && ((app.editor.EnhanceRequest) this.payload).generation == enhancementController.requestId) {
                    app.editor.EnhancementWorkspaceView workspaceView2 = enhancementController.view;
                    workspaceView2.loadingIndicator.hideSpinner();
                    workspaceView2.showHint(enhancementController.activity.getString(2131689862));
                    return;
                }
                return;
            case 27:
                app.editor.EnhancementController enhancementController2 = (app.editor.EnhancementController) this.target;
                if (enhancementController2.released) {
                    return;
                }
                app.editor.EnhancementWorkspaceView workspaceView3 = enhancementController2.view;
                workspaceView3.setOverlayMessage(null, false);
                app.editor.EditorEventAdapter adapter3 = (app.editor.EditorEventAdapter) this.payload;
                // Mirrors case 18 on the controller: a null adapter posts the stored chain back,
                // and otherwise applyStep receives the chain with its perspective replaced by the
                // adapter's quad.
                if (adapter3 == null) {
                    workspaceView3.showHint(enhancementController2.activity.getString(2131690004));
                    enhancementController2.postResult(enhancementController2.project.readEnhancements());
                    return;
                }
                app.editor.EnhancementChain chain3 = enhancementController2.project.readEnhancements();
                DocumentQuad rect2 = (DocumentQuad) adapter3.target;
                enhancementController2.applyStep(chain3.replacePerspective(new app.editor.MultiSourceDelegate(0, rect2)));
                return;
            case 28:
                app.editor.EditorSession editorSession = (app.editor.EditorSession) this.target;
                // The failure state, with its title and message strings, is shown only for the
                // frame type that is still current.
                if (!editorSession.released && ((keyexchange.FrameSelection) this.payload).frameType == editorSession.frameType) {
                    app.editor.PhotoEditorView photoEditorView = editorSession.view;
                    photoEditorView.clearOverlay();
                    Context ctx = editorSession.activity;
                    photoEditorView.setFailureState(ctx.getString(2131689652),
                            ctx.getString(2131689651));
                    return;
                }
                return;
            default:
                app.editor.StudioSession studioSession = (app.editor.StudioSession) this.target;
                // The payload is compared with activeRequest by identity, so only the request that
                // is still active hides the spinner and shows the toast.
                if (!studioSession.released && (app.editor.LoadRequest) this.payload == studioSession.activeRequest) {
                    app.editor.PrivacyWorkspace privacyWorkspace = studioSession.workspace;
                    privacyWorkspace.progressSpinner.hideSpinner();
                    privacyWorkspace.showToast(studioSession.activity.getString(2131690018));
                    return;
                }
                return;
        }
    }
}
