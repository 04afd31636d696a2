/*
 * Runs one of many small jobs, chosen by mode, treating owner as the object to act on, extra as
 * the payload and arg as a number that is usually a request token or generation. Some jobs span
 * two threads: a background branch does the slow work, then posts a new TaskRunnable with a
 * follow-up mode to the UI thread or a main handler (2 to 3, 11 to 12, 18 to 19). The follow-up
 * branch, and most others, compares arg with a counter the owner keeps, so results from requests
 * that a newer one has replaced are dropped without effect.
 */
package app.camera.async;

import I1.t_2;

import app.result.MigrationResult;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mm.camera.FeedbackActivity;
import com.mm.camera.ImageDetailActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.MigrationActivity;
import com.mm.camera.SettingsActivity;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.CompositeRenderer;
import com.mm.camera.editor.ImageStudioActivity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import app.camera.CameraController;
import app.camera.CameraMediaUtils;
import app.camera.CameraOverlayView;
import app.text.TextRef;
import app.camera.CameraPhotoUtils;
import app.camera.CameraTask;
import app.camera.BillingController;
import app.camera.ActionRunnable;
import app.camera.EncryptedFrameCache;
import app.camera.FlagSettingRunnable;
import app.camera.FilteredRecorder;
import app.camera.Fingerprints;
import app.camera.ItemProgressDialog;
import app.camera.LibraryMigration;
import app.camera.LibraryView;
import app.camera.MediaItem4;
import app.camera.MigrationScene;
import app.camera.MigrationSession;
import app.camera.MigrationTarget;
import app.camera.MultiCallback;
import app.camera.NavigationStackView;
import app.camera.PermissionRequester;
import app.camera.PromptState;
import app.camera.PurchaseVerifier;
import app.camera.QuickControlsView;
import app.camera.RenderSlot;
import app.camera.SessionMetadata;
import app.camera.StorageSettingsView;
import app.camera.ToggleState;
import app.camera.UiContract;

import app.editor.BackgroundConfig;
import app.editor.CutoutDecodeTask;
import app.editor.CutoutEditorController;
import app.editor.CutoutPresenter;
import app.editor.CutoutStepRunnable;
import app.editor.DelayedStatusRunnable;
import app.editor.ImageStudioProject;
import app.editor.Layer;
import app.editor.ReceiveResultTask;
import app.editor.StudioTaskRunner;
import app.editor.WebPatchBridge;

import app.sheet.PageSwitchRunnable;
import app.transfer.TransferCodec;
import migration.AuthToken;

public final class TaskRunnable implements Runnable {
    /**
     * Picks the branch in run; each branch casts owner and extra to the types it expects, so a
     * mismatched mode fails with a ClassCastException.
     */
    public final int mode;
    public final Object owner;
    public final Object extra;
    /**
     * Serves as a generation or request token in most branches, but as a flow selector in modes 5,
     * 6, 8 and 10, a page index in mode 1 and a request code in mode 13.
     */
    public final int arg;

    /**
     * This constructor and the next one differ only in parameter order, so callers can give the
     * int before or after the payload; both just store the values.
     */
    public TaskRunnable(Object owner, int arg, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.arg = arg;
        this.extra = extra;
    }

    public TaskRunnable(Object owner, Object extra, int arg, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.extra = extra;
        this.arg = arg;
    }

    /**
     * Always builds a mode-4 task; the RenderSlot argument is not kept.
     */
    public TaskRunnable(PromptState owner, FilteredRecorder extra, RenderSlot slot, int arg) {
        this.mode = (4);
        this.owner = owner;
        this.extra = extra;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // Posted by AssetSource.dispatch on its executor; forwards the result to the DiagnosticsCallback
            // held in that source's owner field.
            case 0:
                ((DiagnosticsCallback) (((AssetSource) this.owner).owner))
                        .onResultReceived(this.arg, (Serializable) this.extra);
                return;
            // Delivers one page bitmap to a progress dialog, with arg as the page index.
            case 1:
                ItemProgressDialog dialog = (ItemProgressDialog) this.owner;
                int index = this.arg;
                Bitmap bitmap = (Bitmap) this.extra;
                // A load that finishes after the dialog is dismissed, or before its list view
                // exists, is ignored.
                if (dialog.dismissed || dialog.listView == null) {
                    return;
                }
                // The flag is OR-ed, so a page marked true stays true even if a later load returns
                // null; for example true followed by null is still true.
                dialog.checked[index] |= bitmap != null;
                if (bitmap != null) {
                    dialog.listView.setPageBitmap(index, bitmap);
                }
                dialog.updateViews();
                return;
            case 2:
                // Runs off the UI thread and owns the preview frame, which is recycled in the
                // finally block whether or not analysis succeeds.
                Bitmap previewFrame = (Bitmap) this.extra;
                MainActivity activity = (MainActivity) this.owner;
                activity.getClass();
                LibraryMigration scopeResult = null;
                try {
                    scopeResult = CameraPhotoUtils.analyzeFrame(previewFrame);
                } catch (RuntimeException error) {
                    Log.w("MMCreatorMonitoring", "Preview scope analysis failed", error);
                } finally {
                    previewFrame.recycle();
                }
                // Carries the same request id into mode 3 so the UI thread can tell whether a
                // newer analysis has started since.
                activity.runOnUiThread(new TaskRunnable(activity, this.arg, scopeResult, (3)));
                return;
            case 3:
                MainActivity activity2 = (MainActivity) this.owner;
                int requestId = this.arg;
                LibraryMigration scopeResult2 = (LibraryMigration) this.extra;
                // Cleared before the checks below, so a discarded result still lets the next
                // analysis be scheduled.
                activity2.scopeAnalysisPending = false;
                // Drops the result when a newer request replaced it, the activity is finishing,
                // scope display is off, or no overlay is enabled.
                if (requestId != activity2.scopeRequestId
                        || activity2.isFinishing()
                        || !activity2.isScopeEnabled()
                        || Collections.unmodifiableSet(
                                new LinkedHashSet<>(activity2.overlaySettings.enabledOverlays)).isEmpty()) {
                    return;
                }
                activity2.overlayView.controlState = scopeResult2;
                activity2.overlayView.invalidate();
                activity2.overlayView.bind(activity2.overlaySettings, activity2.preview.getPreviewSize(),
                                activity2.getGridMode(), activity2.preview.sensorRotation, activity2.mirrorPreview);
                return;
            case 4:
                // The recorder passed as extra is finished on the camera controller held in the
                // PromptState's secondary field.
                CameraController camera =
                        (CameraController) ((PromptState) this.owner).secondary;
                // Only a true result from finishRecording switches the page, and the switch is
                // posted to the UI thread with arg as the target.
                if (camera.finishRecording((FilteredRecorder) this.extra, null)) {
                    Activity maskStudioActivity = camera.activity;
                    maskStudioActivity.getClass();
                    maskStudioActivity.runOnUiThread(
                            new PageSwitchRunnable(
                                    maskStudioActivity,
                                    this.arg,
                                    (2)));
                }
                return;
            case 5:
                // Restores a binding from a confirmation token; arg names the flow, which is
                // passed back in both the success and failure callbacks.
                String confirmationToken = (String) this.extra;
                int flow = this.arg;
                BillingController session = (BillingController) this.owner;
                session.getClass();
                try {
                    JSONObject payload = session.buildClientInfo();
                    // A null token throws at trim and ends in the catch below, like any network or
                    // JSON error.
                    payload.put("confirmation_token", confirmationToken.trim());
                    JSONObject response =
                            BillingController.unwrapData(CameraMediaUtils.postBillingRequest(session.activity,
                                    BillingController.buildApiUrl(
                                            "/api/v1/client/wechat-binding/restore"),
                                    payload, "wechat-binding-restore-" + UUID.randomUUID()));
                    session.handleBindingResponse(flow, response);
                } catch (Exception error) {
                    // Every exception is turned into a billing error code, so the flow always ends
                    // in either handleBindingResponse or failWithReason.
                    session.failWithReason(flow, BillingController.toBillingErrorCode(error));
                }
                return;
            case 6:
                BillingController redemption = (BillingController) this.owner;
                redemption.getClass();
                // arg 1 starts a restore through a PurchaseVerifier; any other value fetches the
                // install referrer and passes the JSON payload on through a mode-2 MultiCallback.
                if (this.arg == (1)) {
                    redemption.startRestoreFlow(new PurchaseVerifier(redemption));
                } else {
                    MultiCallback productCallback =
                            new MultiCallback(
                                    (2), redemption, (JSONObject) this.extra);
                    redemption.identity.fetchInstallReferrer(productCallback);
                }
                return;
            case 7:
                FeedbackActivity feedbackActivity = (FeedbackActivity) this.owner;
                // Progress text changes only while the compose page is showing and an upload is
                // running.
                if (feedbackActivity.page.equals("compose") && feedbackActivity.uploading) {
                    // The total shown is the array length plus one; for example arg 2 with a
                    // three-element array reads "sending 2/4".
                    feedbackActivity.statusText.setText(feedbackActivity.localize("feedback.sending")
                            + " " + this.arg + "/"
                            + (((JSONArray) this.extra).length() + 1));
                }
                return;
            case 8:
                ImageDetailActivity action = (ImageDetailActivity) this.owner;
                MediaItem4 targetItem = (MediaItem4) this.extra;
                int flow2 = this.arg;
                // Results that arrive after the activity is destroyed are ignored.
                if (action.destroyed) {
                    return;
                }
                // The list entry is replaced only when currentIndex is a valid position; otherwise
                // the list is left as it is, but the overlay is still hidden and the toast still
                // shown.
                if (action.currentIndex >= 0 && action.currentIndex < action.items.size()) {
                    action.currentItem = targetItem;
                    action.items.set(action.currentIndex, targetItem);
                }
                action.controlsView.setOverlayShown(false);
                // flow2 1 also triggers the saved notification; the toast text depends only on
                // whether flow2 is 2.
                if (flow2 == (1)) {
                    Fingerprints.notifySaved(action);
                }
                Toast.makeText(action,
                        flow2 == (2) ? 2131689607 : 2131689610,
                        Toast.LENGTH_SHORT).show();
                return;
            case 9:
                LibraryView libraryController = (LibraryView) this.owner;
                SessionMetadata switchWorkspace = (SessionMetadata) this.extra;
                int packageId = this.arg;
                // The pending load is cleared first for every result, even a stale one, so its
                // entry does not stay pending.
                libraryController.clearPendingLoad(packageId, switchWorkspace.displayName);
                // Thumbnails are requested again only if the view is alive, the result belongs to
                // the current generation and its name is still in the visible set.
                if (!libraryController.destroyed && packageId == libraryController.generation
                        && libraryController.visibleKeys.contains(
                        switchWorkspace.displayName)) {
                    libraryController.requestThumbnails();
                }
                return;
            case 10:
                StorageSettingsView storageSettingsView = (StorageSettingsView) this.owner;
                // Taps are ignored while the view is busy or before its stats are loaded.
                if (!storageSettingsView.busy && storageSettingsView.stats != null) {
                    UiContract settingsActivity = (UiContract) this.extra;
                    int type = this.arg;
                    NavigationStackView passportFlow =
                            (NavigationStackView) settingsActivity.delegate;
                    // Type 0 opens a permission-gated dialog; it does nothing while another dialog
                    // is pending, and otherwise marks this view as the pending one and busy.
                    if (type == (0)) {
                        if (passportFlow.pendingDialog != null) {
                            return;
                        }
                        passportFlow.pendingDialog = storageSettingsView;
                        storageSettingsView.setBusy(true);
                        SettingsActivity settingsHost =
                                (SettingsActivity) passportFlow.settingsCallbacks.context;
                        if (settingsHost.navigationView != null) {
                            // Write access to shared storage is only requested up to Android 9.
                            if (Build.VERSION.SDK_INT <= 28
                                    && settingsHost.checkSelfPermission(
                                    "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                                try {
                                    PermissionRequester.requestPermissions(settingsHost,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            4203);
                                } catch (RuntimeException error) {
                                    settingsHost.navigationView.onDialogResult(false);
                                }
                            } else {
                                settingsHost.navigationView.onDialogResult(true);
                            }
                        }
                        return;
                    }
                    // Maps type 1 to 1, 2 to 2 and any other non-zero type to 3; for example type
                    // 5 gives 3.
                    int packageId2 = (type == 1 ? (1)
                            : (type == 2 ? (2) : (3)));
                    // Only the page on top of the navigation stack may start the action; it is
                    // marked busy and the CameraTask is run only if the new token is still valid.
                    if (passportFlow.isTopPage(storageSettingsView)) {
                        storageSettingsView.setBusy(true);
                        EncryptedFrameCache token =
                                passportFlow.newToken(storageSettingsView);
                        passportFlow.runIfValid(
                                token, new CameraTask(
                                        passportFlow, packageId2, token, storageSettingsView,
                                        (4)));
                    }
                }
                return;
            case 11:
                // Runs off the UI thread; arg is the attempt number, checked against
                // attemptCounter before and after the slow work.
                MigrationActivity sessionPage = (MigrationActivity) this.owner;
                String sessionCode = (String) this.extra;
                int workspaceRevision = this.arg;
                MigrationSession importer = null;
                try {
                    AuthToken payload2 = TransferCodec.parseSessionQr(sessionCode);
                    // If a newer attempt started while the QR code was parsed, the secret bytes
                    // are zero-filled and this attempt stops; the finally block still runs.
                    if (workspaceRevision != sessionPage.attemptCounter.get()) {
                        Arrays.fill(payload2.secret, (byte) 0);
                        return;
                    }
                    MigrationSession session2 = new MigrationSession(sessionPage, payload2);
                    importer = session2;
                    // Publishes the running session on the activity so other code can reach it
                    // until the finally block clears it.
                    sessionPage.importer = importer;
                    MigrationResult result = session2.migrate(
                            new MigrationTarget(sessionPage, workspaceRevision));
                    sessionPage.runOnUiThread(
                            new TaskRunnable(sessionPage, workspaceRevision, result,
                                    (12)));
                } catch (Exception error) {
                    // Errors are shown only for the current attempt; a superseded attempt fails
                    // silently.
                    if (workspaceRevision == sessionPage.attemptCounter.get()) {
                        sessionPage.runOnUiThread(
                                new ActionRunnable(
                                        (29),
                                        sessionPage,
                                        error));
                    }
                } finally {
                    // Clears the field only if it still holds this attempt's session, so a newer
                    // attempt's importer is never overwritten; when parsing failed importer is
                    // null and a null field stays null.
                    if (sessionPage.importer == importer) {
                        sessionPage.importer = null;
                    }
                }
                return;
            case 12:
                MigrationActivity id = (MigrationActivity) this.owner;
                int targetIndex = this.arg;
                // Only the result of the current attempt updates the progress view and clears
                // keep-screen-on.
                if (targetIndex == id.attemptCounter.get()) {
                    id.setKeepScreenOn(false);
                    MigrationScene anonymousProfile = id.progressView;
                    MigrationResult meowProfile = (MigrationResult) this.extra;
                    // Totals every migrated item; for example 10 photos, 2 videos, 1 project and 0
                    // presets give 13, which goes into the summary text together with the skipped
                    // count.
                    int contentRevision = meowProfile.photoCount + meowProfile.videoCount
                            + meowProfile.projectCount + meowProfile.presetCount;
                    anonymousProfile.recycleBitmap();
                    anonymousProfile.state.kind =
                            (6);
                    anonymousProfile.state.rangeStart =
                            TextRef
                                    .of(2131690313);
                    anonymousProfile.state.rangeEnd =
                            new TextRef(2131690282,
                                            new Object[]{contentRevision, meowProfile.skippedCount});
                    // Shows the progress as full and disables the scene's action once migration
                    // has finished.
                    anonymousProfile.state.ratio = 1.0f;
                    anonymousProfile.state.enabled = false;
                    anonymousProfile.refresh();
                }
                return;
            case 13:
                Activity permissionActivity = (Activity) this.owner;
                // Forwards a permission result only to an activity that is neither finishing nor
                // destroyed; the empty grant array means no results are passed.
                if (!permissionActivity.isFinishing() && !permissionActivity.isDestroyed()) {
                    permissionActivity.onRequestPermissionsResult(
                            this.arg, (String[]) this.extra, new int[0]);
                }
                return;
            case 14:
                QuickControlsView panel = (QuickControlsView) this.owner;
                // A newer animation increments animationCount, so an older end callback fails this
                // check and leaves the panel alone.
                if (this.arg == panel.animationCount) {
                    panel.setVisibility(View.GONE);
                    // Resets translation and scale after hiding, so the next show starts from the
                    // untransformed position.
                    panel.setTranslationY(0.0f);
                    panel.setScaleX(1.0f);
                    panel.setScaleY(1.0f);
                    ((FlagSettingRunnable) this.extra).run();
                }
                return;
            case 15:
                CameraOverlayView cameraView = (CameraOverlayView) this.owner;
                // Acts only if no later animation has started and no touch target is active.
                if (this.arg == cameraView.animationSequence
                        && cameraView.activeTouchTarget == null) {
                    ToggleState host = (ToggleState) this.extra;
                    // The mode is cleared only while the toggle is both enabled and visible;
                    // layout and redraw follow so the change shows at once.
                    if (host.enabled && host.visible) {
                        cameraView.mode = null;
                        cameraView.updateVisibility();
                        cameraView.requestLayout();
                        cameraView.invalidate();
                    }
                }
                return;
            case 16:
                ImageStudioActivity recipeActivity = (ImageStudioActivity) this.owner;
                // Reports a saved session with arg and the shared flag, passing null for the last
                // two values.
                recipeActivity.onSessionSaved(
                        this.arg, (AtomicBoolean) this.extra,
                        null, null);
                return;
            case 17:
                // Decodes a cutout background off the main thread and sends the outcome to the
                // presenter's main handler with arg as the reload counter.
                BackgroundConfig target = (BackgroundConfig) this.extra;
                int reloadCounter = this.arg;
                CutoutPresenter manager = (CutoutPresenter) this.owner;
                Handler handler = manager.mainHandler;
                try {
                    Bitmap resultBitmap = manager.decodeCutout(target.backgroundAssetId);
                    handler.post(new CameraTask(
                            manager, reloadCounter, resultBitmap,
                            target,
                            (12)));
                } catch (Exception error) {
                    // A failed decode posts a status runnable with the same counter, so the main
                    // thread still receives an answer for this reload.
                    handler.post(
                            new DelayedStatusRunnable(manager, reloadCounter, 0));
                }
                return;
            case 18:
                // Builds the cutout sync payload for the layer named by backendName and posts it
                // to the main handler as a mode-19 task with the same request token.
                String requestJson = (String) this.extra;
                int requestToken = this.arg;
                CutoutEditorController controller = (CutoutEditorController) this.owner;
                Handler requestHandler = controller.mainHandler;
                String activeLayerId = controller.backendName;
                Bitmap requestMask = null;
                try {
                    ImageStudioProject project =
                            ImageStudioProject.openRecipeProject(requestJson);
                    // A missing layer or a malformed project throws here and ends in the catch,
                    // which logs the layer id and posts a mode-1 ReceiveResultTask.
                    Layer activeLayer = project.readLayerState().findLayer(activeLayerId);
                    t_2 result =
                            new t_2();
                    result.m("hasMask",
                            "cutout".equals(activeLayer.kind));
                    // A mask is loaded and encoded as a PNG data URI only if the layer has a mask
                    // asset; hasMask is still set from the layer kind either way.
                    if (activeLayer.cutoutMaskAssetId != null) {
                        requestMask = CompositeRenderer.loadDesignAsset(
                                controller.activity, controller.cacheFile,
                                project.getSourceAssets(), activeLayer.cutoutMaskAssetId, 2048);
                        result.o("mask", CutoutEditorController
                                .toPngDataUri(CutoutEditorController.encodePng(requestMask)));
                    }
                    t_2 layerPayload = controller.editorView
                            .exportLayerState(requestJson, activeLayerId, controller.webView);
                    result.l(layerPayload.q("layer"), "layer");
                    result.l(layerPayload.q("photoMatrix"), "photoMatrix");
                    requestHandler.post(
                            new TaskRunnable(
                                    controller,
                                    requestToken,
                                    result,
                                    (19)));
                } catch (Exception error) {
                    Log.e("CutoutEditor",
                            "Unable to sync cutout layer " + activeLayerId, error);
                    requestHandler.post(
                            new ReceiveResultTask(controller, requestToken, 1));
                } finally {
                    // The mask bitmap is needed only for encoding, so it is recycled here on
                    // success and on failure.
                    if (requestMask != null) {
                        requestMask.recycle();
                    }
                }
                return;
            case 19:
                CutoutEditorController cutoutController = (CutoutEditorController) this.owner;
                int requestToken2 = this.arg;
                t_2 payload3 = (t_2) this.extra;
                // Posts to the page only if the controller is still active and no newer request
                // has replaced this one.
                if (cutoutController.active && requestToken2 == cutoutController.requestCounter) {
                    cutoutController.postJsEvent(
                            "syncCutout", payload3);
                }
                return;
            case 20:
                // Handles one message from the web editor; arg is the request counter that was
                // current when the message arrived.
                WebPatchBridge bridge = (WebPatchBridge) this.owner;
                String payload4 = (String) this.extra;
                int messageToken = this.arg;
                CutoutEditorController webController = bridge.host;
                // Messages that arrive after the controller is deactivated are dropped.
                if (!webController.active) {
                    return;
                }
                try {
                    // Any RuntimeException while reading the message, including a missing key or
                    // bad Base64, is logged below and the message is dropped.
                    t_2 event = w0.a_2.q(payload4).h();
                    String layerName = event
                            .q("action").k();
                    if ("ready".equals(layerName)) {
                        // Only the first ready message is handled: it pushes the viewport and
                        // starts the first step on the decode executor.
                        if (webController.workspaceReady) {
                            return;
                        }
                        webController.workspaceReady = true;
                        webController.pushViewport();
                        webController.decodeExecutor.execute(
                                new CutoutStepRunnable(webController, 0));
                        return;
                    }
                    if ("metric".equals(layerName)) {
                        return;
                    }
                    if ("tool".equals(layerName)) {
                        if (webController.editorView != null) {
                            String toolId = event
                                    .q("tool").k();
                            boolean enabled = event
                                    .q("enabled").c();
                            webController.editorView.bottomBar2.setToolEnabled(
                                    toolId, enabled);
                        }
                        return;
                    }
                    if ("settings".equals(layerName)) {
                        // Bounds are cleared first, so a hidden settings panel leaves them empty.
                        webController.bounds.setEmpty();
                        if (event
                                .q("visible").c()) {
                            float density = webController.activity.getResources()
                                    .getDisplayMetrics().density;
                            // Page coordinates are multiplied by density; for example x 10, y 20,
                            // width 100, height 50 at density 2 give the rectangle (20, 40, 220,
                            // 140).
                            float left = event
                                    .q("x").e() * density;
                            float top = event
                                    .q("y").e() * density;
                            webController.bounds.set(left, top,
                                    left + event
                                            .q("width").e() * density,
                                    top + event
                                            .q("height").e() * density);
                        }
                        if (webController.overlay != null) {
                            webController.overlay.updateFrom(event);
                        }
                        return;
                    }
                    // The synced message ends suspension and turns crop off.
                    if ("synced".equals(layerName)) {
                        webController.suspended = false;
                        if (webController.editorView != null) {
                            webController.editorView.cropEnabled = false;
                        }
                        return;
                    }
                    if ("cancel".equals(layerName)) {
                        webController.release();
                        return;
                    }
                    if ("viewport".equals(layerName)) {
                        if (webController.editorView != null) {
                            // Zoom is used as it is, while pan is converted from dp to pixels
                            // before the transform is set.
                            float loadedZoom = (float) event
                                    .q("zoom").e();
                            float panXDp = (float) event
                                    .q("panX").e();
                            float panYDp = (float) event
                                    .q("panY").e();
                            float panXPixels = webController.editorView.dpToPx(panXDp);
                            float panYPixels = webController.editorView.dpToPx(panYDp);
                            webController.editorView.layerStack.setTransform(loadedZoom, panXPixels, panYPixels);
                            webController.editorView.updateImageBounds();
                            webController.editorView.invalidate();
                        }
                        return;
                    }
                    if ("display".equals(layerName)) {
                        String bitmapPng = event
                                .q("png").k();
                        int sequence = event
                                .q("sequence").f();
                        // resetBuffer counts as false when the message lacks that key.
                        boolean resetBuffer = event.a
                                .containsKey("resetBuffer")
                                && event
                                .q("resetBuffer").c();
                        // A stale or suspended display still answers cutoutDisplayReady with its
                        // sequence, but no decoding takes place.
                        if (messageToken != webController.requestCounter
                                || webController.suspended) {
                            webController.postJsEvent(
                                    "cutoutDisplayReady",
                                    sequence);
                            return;
                        }
                        // The source id and counter are captured now, so the decode task can tell
                        // whether either changes before it finishes.
                        String masterId = webController.currentSourceId;
                        int generation = webController.requestCounter;
                        webController.decodeExecutor.execute(
                                new CutoutDecodeTask(
                                        webController, bitmapPng, resetBuffer, generation,
                                        masterId, sequence));
                        return;
                    }
                    if ("smart".equals(layerName)) {
                        int position = event.q("token").f();
                        webController.decodeExecutor
                                .execute(new ReceiveResultTask(
                                        webController, position, 0));
                        return;
                    }
                    // Message types other than those handled above, commit and confirm are
                    // ignored.
                    if (!"commit".equals(layerName) && !"confirm".equals(layerName)) {
                        return;
                    }
                    // ready is set further down when a commit is dispatched, so a second commit or
                    // confirm is ignored until it is cleared; suspension blocks both too.
                    if (webController.ready) {
                        return;
                    }
                    if (webController.suspended) {
                        return;
                    }
                    // An unchanged confirm releases the editor, while an unchanged commit does
                    // nothing.
                    if (!event
                            .q("changed").c()) {
                        if (!"commit".equals(layerName)) {
                            webController.release();
                        }
                        return;
                    }
                    // A reset sends null mask bytes; otherwise the PNG is Base64-decoded, and bad
                    // input throws into the catch.
                    byte[] maskPng = event.q("reset").c() ? null
                            : Base64.decode(
                                    event
                                            .q("png").k(),
                                    Base64.DEFAULT);
                    String sourceId = webController.currentSourceId;
                    // Set before the task is queued, so a message arriving in the meantime meets
                    // the ready check above.
                    webController.ready = true;
                    if (webController.editorView != null) {
                        webController.editorView.cropEnabled = true;
                    }
                    webController.decodeExecutor.execute(
                            new StudioTaskRunner(webController, sourceId, maskPng, (21)));
                } catch (RuntimeException error) {
                    Log.e("CutoutEditor", "Invalid mask editor message", error);
                }
                return;
            case 21:
                WebPatchBridge bridge2 = (WebPatchBridge) this.owner;
                Bitmap discardedBitmap = (Bitmap) this.extra;
                // A null bitmap means nothing to install, so nothing happens.
                if (discardedBitmap != null) {
                    // The bitmap goes into the editor only if the controller is active, the token
                    // is current and an editor view exists; otherwise it is recycled so an unused
                    // bitmap is not kept.
                    if (bridge2.host.active
                                && this.arg == bridge2.host.requestCounter
                                && bridge2.host.editorView != null) {
                        bridge2.host.editorView.replaceBackgroundBitmap(discardedBitmap);
                    } else {
                        discardedBitmap.recycle();
                    }
                }
                return;
            default:
                CollageEditorView collage = (CollageEditorView) this.owner;
                // Compares by reference, so drag is turned off only if the same overlay view is
                // still attached and no newer animation token has been issued.
                if (collage.overlayView == (View) this.extra
                        && collage.animationToken2 == this.arg) {
                    collage.canvasContainer.setDragEnabled(false);
                }
                return;
        }
    }
}
