/*
 * Runs one deferred task chosen by taskId, reading its untyped fields back as the types that the
 * matching constructor stored. The typed constructors build tasks 0, 3, 4 and the default task,
 * and the general constructor takes the id as an argument. Before acting, the branches for tasks
 * 0, 1, 4, 5 and the default task check that their target still wants the result: a flagged
 * capture request, an active billing controller, a studio whose generation and entry still match,
 * or an editor that has not been released. When that check fails, the branch releases the bitmaps
 * or files it was handed instead of applying them. Every branch changes fields on the target
 * object directly.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;
import android.widget.TextView;

import launch.WorkspaceRoute;
import app.compat.ui.DisplayCutoutPatch;
import app.editor.CutoutEditorController;
import app.editor.EditorSession2;
import app.editor.WorkspaceSession;
import app.editor.ModelPackManifest;
import app.editor.StudioCallbacks;
import app.editor.StudioHistoryEntry;
import app.editor.EditorSession;
import app.editor.EditSession;
import app.editor.EditorSource;
import app.editor.EditorUtils;
import app.editor.ImageStudioWorkspace;
import app.editor.PhotoEditorView;
import app.editor.PoseAdapter;
import app.editor.BeautyPresets;
import app.editor.ThumbnailTask;

import com.mm.camera.MMOnboardingActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.CollageEditorView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnable that performs one of several deferred tasks, selected by {@code taskId}.
 */
public final class ActionTask implements Runnable {
    /**
     * Selects the branch in run(). 0 saves a Live Photo, 1 starts WeChat authorization, 2 selects
     * an onboarding tab, 3 updates a library selection, 4 opens a workspace session and 5 applies
     * an undo/redo step. Any other value, including the 6 set by the EditorSession
     * constructor, takes the default branch.
     */
    public final int taskId;

    /**
     * The slots are untyped and each branch casts them back to its own types. A slot's meaning
     * therefore depends on taskId; for example, bitmap holds a String in tasks 1 and 3 and a
     * CollageEditorView in task 5.
     */
    public final Object target;
    /**
     * argInt is the single int argument. It is the orientation in task 0, the request id in task
     * 1, the tab position in tasks 2 and 3, the generation compared against the studio in tasks 4
     * and 5, and the rotation in the default task.
     */
    public final int argInt;
    /**
     * payload is the File in task 0, the app id in task 1, the preview view in task 2, the
     * LibraryMigration in task 3, the StudioHistoryEntry compared by identity in tasks 4 and 5,
     * and the preview Bitmap in the default task.
     */
    public final Object payload;
    public final Object bitmap;
    public final Object extra;
    public final Object callback;

    /**
     * Builds task 4. The value passed as destroyed is stored in argInt and compared with
     * panelRequestId. sourceSize is the preview bitmap.
     */
    public ActionTask(ImageStudioActivity activity, StudioHistoryEntry loadGeneration, String entry, WorkspaceRoute tabType, Bitmap sourceSize, int destroyed) {
        super();
        this.taskId = 4;
        this.target = activity;
        this.payload = loadGeneration;
        this.extra = entry;
        this.callback = tabType;
        this.bitmap = sourceSize;
        this.argInt = destroyed;
    }

    /**
     * Each branch returns from run; no branch falls through into the next case.
     */
    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                // Hand the frozen Live Photo frame to the background saver, or discard it.
                CameraBaseActivity activity = (CameraBaseActivity) target;
                LocationRequest request = activity.currentRequest;
                File file = (File) payload;
                Bitmap frame = (Bitmap) bitmap;
                // The file and frame pass to CaptureTask only when the request is flagged and the
                // file, frame and metadata are all non-null; any missing piece leads to the
                // discard path below.
                if (request != null && request.flagged && file != null && frame != null) {
                    CaptureMetadata metadata = (CaptureMetadata) callback;
                    if (metadata != null) {
                        // currentRequest is cleared before the save is queued, so a later task 0
                        // for the same capture sees a null request and discards its own frame and
                        // file.
                        activity.currentRequest = null;
                        activity.livePhotoBusy = false;
                        // The pending save count is raised before updateShutterState and
                        // refreshCaptureControls run, so both see the save that is about to be
                        // queued.
                        activity.pendingSaveCount++;
                        activity.updateShutterState();
                        activity.refreshCaptureControls();
                        Executor executor = activity.backgroundExecutor;
                        ExportStats sessionId = (ExportStats) extra;
                        int orientation = argInt;
                        executor.execute(new CaptureTask(activity, request, file, frame, orientation, sessionId, metadata));
                        return;
                    }
                }
                // On the discard path the frame is recycled unless it is already recycled, and the
                // file is deleted. If delete returns false, the file is marked with deleteOnExit
                // instead.
                if (frame != null && !frame.isRecycled()) {
                    frame.recycle();
                }
                if (file != null && file.exists() && !file.delete()) {
                    file.deleteOnExit();
                }
                // livePhotoBusy is cleared on both paths, so the busy flag never outlives this
                // task.
                activity.livePhotoBusy = false;
                ((MainActivity) activity).showStatusMessage("The frozen Live Photo request is unavailable", null, false);
                return;
            }
            case 1: {
                // Start a WeChat authorization request for billing.
                BillingController controller = (BillingController) target;
                int requestId = argInt;
                String appId = (String) payload;
                String state = (String) bitmap;
                String attemptId = (String) extra;
                String scope = (String) callback;
                // Every failure calls failWithReason with the same request id and stops the chain.
                // The reason codes tell apart a closed activity, a missing WeChat app, a failed
                // persist and a send that was rejected.
                if (!controller.isActive()) {
                    controller.failWithReason(requestId, "billing_activity_closed");
                } else {
                    IWXAPI api = WXAPIFactory.createWXAPI(controller.activity, appId, true);
                    api.registerApp(appId);
                    if (!api.isWXAppInstalled()) {
                        controller.failWithReason(requestId, "wechat_not_installed");
                    } else {
                        Context context = controller.activity;
                        // saved is true only when domestic billing is enabled, trimToNull returns
                        // non-null for both the app id and the state, and the synchronous commit()
                        // of the trimmed values succeeds. Because of the short-circuit,
                        // preferences are written only after the earlier checks pass.
                        boolean saved = CameraMediaUtils.isDomesticBillingEnabled(context)
                                && BillingPrefs.trimToNull(appId) != null
                                && BillingPrefs.trimToNull(state) != null
                                && context.getSharedPreferences("mm-domestic-billing-v1", 0).edit()
                                        .putString("pendingWechatAuthAppId", appId.trim())
                                        .putString("pendingWechatAuthState", state.trim()).commit();
                        if (!saved) {
                            controller.failWithReason(requestId, "wechat_authorization_failed");
                        } else {
                            PurchaseVerifier authCallback;
                            // The attempt id, channel (state), poll count (the request id) and a
                            // new PurchaseVerifier are set together under the controller's lock.
                            // Polling is switched on and the awaiting-confirm flag is reset, so
                            // code that locks on the controller sees all of these values together.
                            synchronized (controller) {
                                controller.pendingAttemptId = attemptId;
                                controller.pendingChannelId = state;
                                controller.pollCount = requestId;
                                authCallback = controller.bindingPoller2 = new PurchaseVerifier(controller);
                                controller.bindingPolling = true;
                                controller.bindingAwaitingConfirm = false;
                            }
                            // The same verifier is then published as the global billing listener
                            // under the class lock, before the request is sent.
                            synchronized (BillingPrefs.class) {
                                BillingPrefs.activeBillingListener = authCallback;
                            }
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = scope;
                            req.state = state;
                            // A random UUID after a fixed prefix gives each authorization request
                            // a distinct transaction id.
                            req.transaction = "mm-wechat-auth-" + UUID.randomUUID();
                            if (!api.sendReq(req)) {
                                controller.failWithReason(requestId, "wechat_authorization_failed");
                            } else {
                                // The WechatAuthCheckTask is scheduled 3000 ms later only when sendReq
                                // accepted the request.
                                WechatAuthCheckTask timeout = new WechatAuthCheckTask(controller, 0);
                                controller.scheduler.schedule(timeout, 3000L, TimeUnit.MILLISECONDS);
                            }
                        }
                    }
                }
                return;
            }
            case 2: {
                // Select an onboarding tab and restyle every tab.
                MMOnboardingActivity activity = (MMOnboardingActivity) target;
                // selection is assigned first so the loop compares each index against the new
                // selection. bitmap and callback are arrays indexed by tab, so they must be at
                // least as long as the tab list.
                int position = activity.selection = argInt;
                // bitmap holds the tab labels. The label at the new position goes to updatePreview
                // together with the preview view in payload before any tab is restyled.
                String label = ((String[]) bitmap)[position];
                activity.updatePreview((AnimatedPreviewView) payload, label);
                int index = 0;
                while (true) {
                    // The loop returns from run once index reaches the child count, so an empty
                    // tab container only updates the preview.
                    ViewGroup tabs = (LinearLayout) extra;
                    if (index >= tabs.getChildCount()) {
                        return;
                    }
                    View child = tabs.getChildAt(index);
                    // A child that is itself a TextView is styled directly. Otherwise its TextView
                    // is found by the tag "onboarding.tab." plus callback[index]. The tab is
                    // styled as selected only when its index equals the new selection.
                    activity.styleTab((TextView) (child instanceof TextView ? child
                            : child.findViewWithTag("onboarding.tab." + ((String[]) callback)[index])), index == activity.selection);
                    // Only on step 3 do the tabs get rounded backgrounds and animated lens icons.
                    // The selected tab uses the first colour of each pair and the other tabs use
                    // the second.
                    if (activity.step == 3) {
                        int current = activity.selection;
                        child.setBackground(UiHelpers.createRoundedBackground(activity, index == current ? -14080742 : -15132391, 8,
                                index == current ? -5795502 : -13882324));
                    }
                    if (activity.step == 3) {
                        View icon = child.findViewWithTag("onboarding.lensIcon." + index);
                        if (icon != null) {
                            ViewPropertyAnimator animator = icon.animate();
                            int current = activity.selection;
                            float scaleY = 1.0F;
                            // The selected icon scales to 1.08 on both axes and rises by 2 dp,
                            // while the other icons return to scale 1 and offset 0. The duration
                            // is 0 when system animations are off, which makes the change
                            // immediate, and 350 ms otherwise.
                            ViewPropertyAnimator scaled = animator.scaleX(index == current ? 1.08F : 1.0F);
                            if (index == activity.selection) {
                                scaleY = 1.08F;
                            }
                            scaled.scaleY(scaleY).translationY(index == activity.selection ? -UiHelpers.dpToPx(activity, 2.0F) : 0.0F)
                                    .setDuration(UiHelpers.areAnimationsDisabled(activity) ? 0L : 350L).start();
                        }
                    }
                    index++;
                }
            }
            case 3: {
                SelectionListView listView = (SelectionListView) target;
                // The name is names[position]; for example, position 2 with names {"a","b","c"}
                // gives "c". The selection is stored first, then the callback runs, and the list
                // refreshes last.
                String name = ((String[]) extra)[argInt];
                ((LibraryMigration) payload).setSelection((String) bitmap, name);
                ((Runnable) callback).run();
                listView.refresh();
                return;
            }
            case 4: {
                // Open the workspace session once the studio is still waiting for this load.
                String entry = (String) extra;
                WorkspaceRoute tabType = (WorkspaceRoute) callback;
                ImageStudioActivity a = (ImageStudioActivity) target;
                // Four conditions must hold: the studio is not destroyed, it is still loading a
                // panel, argInt equals panelRequestId, and activeEntry is the same object as
                // payload. If another load has raised panelRequestId from 3 to 4, a task built
                // with 3 only recycles its preview.
                boolean destroyed = a.destroyed;
                Bitmap preview = (Bitmap) bitmap;
                if (!destroyed && a.loadingPanel) {
                    int generation = argInt;
                    if (generation == a.panelRequestId) {
                        StudioHistoryEntry current = a.activeEntry;
                        StudioHistoryEntry loadGeneration = (StudioHistoryEntry) payload;
                        if (current == loadGeneration) {
                            try {
                                // Per-render state is reset before the new session is created: the
                                // generation is bumped, a fresh render token replaces the old one,
                                // pending tasks and callbacks are cleared, and the export flags
                                // are cleared.
                                a.renderGeneration = a.renderGeneration + 1;
                                a.pendingTasks = 0;
                                a.resumeAfterTasks = false;
                                a.exportInFlight = false;
                                a.exportFailed = false;
                                a.renderToken = new AtomicBoolean();
                                a.pendingCallbacks.clear();
                                // On this path the preview goes to EditorSession2.create instead
                                // of being recycled here.
                                EditorSession2 ws = a.workspaceSession = EditorSession2.create(a, loadGeneration, entry, preview, new StudioCallbacks(a));
                                // Once loadingPanel is false, a later task for the same load
                                // fails the entry check and only recycles its preview.
                                a.loadingPanel = false;
                                CollageEditorView shell = a.editorView;
                                // loadingPanel is already false when this check runs. A missing
                                // shell is caught below, like any other failure, and leads to
                                // recycling and failPanelOpen.
                                if (shell == null) {
                                    throw new IllegalStateException("Workspace shell was dismissed");
                                }
                                // The second argument is true only for routes whose kind is 7.
                                shell.showPanel(ws.getView(), tabType.kind == 7, false);
                                return;
                            } catch (Exception e) {
                                // A failure from create, getView or showPanel recycles the preview
                                // if it is still live and reports the generation through
                                // failPanelOpen.
                                if (preview != null && !preview.isRecycled()) {
                                    preview.recycle();
                                }
                                a.failPanelOpen(generation);
                                return;
                            }
                        }
                    }
                }
                if (preview != null && !preview.isRecycled()) {
                    preview.recycle();
                }
                return;
            }
            case 5: {
                // Apply an undo/redo step (BackgroundImportTask 1) to the workspace view.
                ImageStudioActivity activity = (ImageStudioActivity) target;
                if (!activity.destroyed) {
                    // The step applies only when the studio is alive, argInt equals
                    // historyRequest, activeEntry is payload, and editorView is still the shell
                    // held in bitmap. Otherwise nothing changes, not even the busy flags.
                    int generation = activity.historyRequest;
                    if (argInt == generation && activity.activeEntry == (StudioHistoryEntry) payload) {
                        CollageEditorView current = activity.editorView;
                        CollageEditorView shell = (CollageEditorView) bitmap;
                        if (current == shell) {
                            // The busy state is cleared before the outcome is applied, so the
                            // shell accepts input again even when the step failed.
                            activity.historyBusy = false;
                            shell.setBusy(false);
                            DisplayCutoutPatch outcome = (DisplayCutoutPatch) extra;
                            // extra carries the step result. When it is null, the session and the
                            // shell's session are left as they were.
                            if (outcome != null) {
                                WorkspaceSession state = activity.session = (WorkspaceSession) outcome.payload;
                                shell.setSession(state);
                                // A step that moved the history changed a stage's stored state, so
                                // the workspace is rendered again from it.
                                if (outcome.disabled) {
                                    activity.reloadProject();
                                }
                            }
                            CutoutEditorController cutout = activity.cutoutController;
                            // A cutout suspended for the step resumes only when the step failed or
                            // changed nothing; the failure is reported to the web editor.
                            if (cutout != null && cutout.suspended && (outcome == null || !outcome.disabled)) {
                                cutout.suspended = false;
                                CollageEditorView cutoutShell = cutout.editorView;
                                if (cutoutShell != null) {
                                    cutoutShell.cutoutSuspended = false;
                                }
                                cutout.postJsEvent("cutoutCommitted", Boolean.FALSE,
                                        "\u6062\u590d\u7f16\u8f91\u72b6\u6001\u5931\u8d25");
                            }
                            // After a failed step, session is still the previous state.
                            WorkspaceSession session = activity.session;
                            // Undo and redo are both disabled when there is no session.
                            shell.setHistoryState(session != null && session.canUndo(), session != null && session.canRedo());
                            // callback carries an IOException, and a non-null one shows an error
                            // even after a successful step.
                            if ((IOException) callback != null) {
                                shell.showMessage(activity.getString(2131690023));
                            }
                            // A pending export or close that was requested while the step ran is
                            // read and then cleared before it is acted on, so each fires at most
                            // once. Export wins when both are set, and the close request is
                            // dropped in that case.
                            boolean exportPending = activity.pendingExport;
                            boolean closePending = activity.pendingClose;
                            activity.pendingExport = false;
                            activity.pendingClose = false;
                            if (exportPending) {
                                activity.exportProject();
                            } else if (closePending) {
                                activity.closeProject();
                            }
                        }
                    }
                }
                return;
            }
            default: {
                // Bind a decoded image and its face/body analysis to the editor.
                EditorSession controller = (EditorSession) target;
                // A released editor takes neither bitmap; both are recycled and nothing else
                // changes.
                boolean released = controller.released;
                Bitmap source = (Bitmap) bitmap;
                Bitmap preview = (Bitmap) payload;
                if (released) {
                    EditorSession.recycleBitmap(source);
                    EditorSession.recycleBitmap(preview);
                } else {
                    EditSession frame = (EditSession) extra;
                    // The source and analysis are stored on the controller before the view is
                    // touched, because the queued tasks below read controller.state.
                    controller.originalBitmap = source;
                    controller.orientation = argInt;
                    ImageStudioWorkspace analysis = (ImageStudioWorkspace) callback;
                    controller.state = analysis;
                    PhotoEditorView view = controller.view;
                    // The preview shows until the first render replaces (and recycles) it.
                    view.setImages(preview, null, 0);
                    view.sizeCache = analysis;
                    view.setEditState(frame);
                    boolean hasFace = analysis.hasStats();
                    ModelPackManifest models = controller.assetCache;
                    boolean faceModels = models.isAdmitted("faceLandmarks");
                    int unavailableText = 2131690032;
                    // Beauty is enabled only when hasStats() is true. Its hint text depends on
                    // whether the faceLandmarks model is admitted and falls back to the
                    // unavailable string.
                    int faceHintText = faceModels ? 2131689806 : 2131690032;
                    Context context = controller.activity;
                    String faceHint = context.getString(faceHintText);
                    view.beautyEnabled = hasFace;
                    view.beautyStatusMessage = faceHint;
                    // When no face was found, a view left on a beauty category other than body
                    // moves to the adjust brightness parameter with its chrome fully shown.
                    if (!hasFace) {
                        String category = view.module;
                        if (BeautyPresets.categories.contains(category) && !"body".equals(category)) {
                            view.module = "adjust";
                            view.parameter = "brightness";
                            view.exportedParameter = "brightness";
                            view.section = "parameters";
                            view.chromeVisible = true;
                            view.chromeProgress = 1.0F;
                            view.updateSliderTag();
                        }
                    }
                    // The panels are rebuilt and the view laid out and redrawn once, after all
                    // view state above has been set.
                    view.rebuildPanels();
                    view.requestLayout();
                    view.invalidate();
                    boolean hasBody = analysis.hasMask();
                    boolean showBody = analysis.hasMask();
                    // keypoints are read only when hasMask() is true.
                    List keypoints = showBody ? ((PoseAdapter) analysis.projectOrPoses).matchedEntries : Collections.EMPTY_LIST;
                    // The body hint uses the available text only when both the humanLandmarks and
                    // personMask models are admitted.
                    view.setBodyAvailability(hasBody, keypoints,
                            context.getString(models.isAdmitted("humanLandmarks") && models.isAdmitted("personMask") ? 2131689806 : unavailableText));
                    // The studio entry's quick action is the tool to restore; a malformed or
                    // unsupported one restores nothing.
                    androidx.fragment.app.RoutedSelection state = null;
                    String quickAction = controller.config.quickAction;
                    if (quickAction != null && !quickAction.isEmpty()) {
                        try {
                            state = EditorUtils.parseQuickAction(quickAction);
                        } catch (IllegalArgumentException e) {
                            state = null;
                        }
                    }
                    // toolId is null when there is no quick action, when parsing failed, or when
                    // the route has no parameter.
                    String toolId = state == null ? null : (String) state.routedParameter;
                    if (PhotoEditorView.isKnownParameter(toolId)) {
                        boolean available = analysis.hasStats();
                        boolean bodyAvailable = analysis.hasMask();
                        String toolCategory = BeautyPresets.categoryOf(toolId);
                        // A tool without a category is always available, a body tool needs
                        // hasMask(), and any other category needs hasStats(). An id starting with
                        // "body." must also appear in keypoints, so "body.x" with a mask but no
                        // matching keypoint is not applied.
                        if (toolCategory == null) {
                            available = true;
                        } else if ("body".equals(toolCategory)) {
                            available = bodyAvailable;
                        }
                        if (available && (!toolId.startsWith("body.") || (analysis.hasMask() && keypoints.contains(toolId)))) {
                            view.applyRoute(state);
                        }
                    }
                    // setBusy(true) precedes the queued work. The first render follows the tool
                    // selection; the one-key previews are queued after the thumbnail task and
                    // only when the analysis found faces.
                    view.updateLoadingState(true);
                    controller.requestRender(frame, true);
                    ThumbnailTask thumbnailTask = new ThumbnailTask(controller, source, 1);
                    Executor executor = controller.renderExecutor;
                    executor.execute(thumbnailTask);
                    if (frame != null && analysis.hasFaces()) {
                        // The queued preview task receives frame.deriveEditable() and
                        // controller.state as they are at this point.
                        EditSession copy = frame.deriveEditable();
                        ImageStudioWorkspace currentAnalysis = controller.state;
                        executor.execute(new UiTaskRunnable(controller, source, copy, currentAnalysis, 21));
                    }
                }
                return;
            }
        }
    }

    /**
     * The general constructor builds tasks 1, 2 and 5, or any other id. In those tasks callback
     * holds the scope String, the tab key array or the IOException.
     */
    public ActionTask(Object target, int argInt, Object payload, Object bitmap, Object extra, Serializable callback, int taskId) {
        super();
        this.taskId = taskId;
        this.target = target;
        this.argInt = argInt;
        this.payload = payload;
        this.bitmap = bitmap;
        this.extra = extra;
        this.callback = callback;
    }

    /**
     * Builds task 0; ownership of the file and bitmap stays with this task until run either hands
     * them to CaptureTask or discards them.
     */
    public ActionTask(CameraBaseActivity activity, File file, Bitmap rawBitmap, int orientation, ExportStats sessionId, CaptureMetadata metadata) {
        super();
        this.taskId = 0;
        this.target = activity;
        this.payload = file;
        this.bitmap = rawBitmap;
        this.argInt = orientation;
        this.extra = sessionId;
        this.callback = metadata;
    }

    /**
     * Builds task 3; position must be a valid index into names.
     */
    public ActionTask(SelectionListView listView, LibraryMigration libraries, String selection, String[] names, int position, Runnable afterRefresh) {
        super();
        this.taskId = 3;
        this.target = listView;
        this.payload = libraries;
        this.bitmap = selection;
        this.extra = names;
        this.argInt = position;
        this.callback = afterRefresh;
    }

    /**
     * Builds the default-branch task with id 6; the bitmaps stay owned by this task until run
     * binds or recycles them.
     */
    public ActionTask(EditorSession controller, Bitmap source, Bitmap preview, EditorSource params, EditSession frame, int rotation, ImageStudioWorkspace analysis) {
        super();
        this.taskId = 6;
        this.target = controller;
        this.bitmap = source;
        this.payload = preview;
        this.extra = frame;
        this.argInt = rotation;
        this.callback = analysis;
    }
}
