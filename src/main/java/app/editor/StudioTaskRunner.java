/*
 * Runs one of many small Image Studio jobs, chosen by an integer kind, against an untyped target
 * and two untyped arguments that each branch casts to the types it expects. Some branches do
 * blocking work and then post a follow-up task through the owner's Handler: verifying an imported
 * source, exporting and publishing a design or privacy image, applying a cutout mask, or detecting
 * bounds. Cases 6 and 25 post a new StudioTaskRunner of kind 8 or 26 to show the export message.
 * The other branches apply finished results to views. Each first checks whether its owner was
 * destroyed, closed or released, or whether a request counter has moved on, and recycles the
 * delivered bitmap instead of showing it.
 */
package app.editor;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.mm.camera.editor.CollageOverlayView;
import com.mm.camera.editor.CollageEditor;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.CollageRenderer;
import com.mm.camera.editor.EditSnapshot;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioCollageActivity;
import com.mm.camera.editor.ImageStudioCollageProject;
import com.mm.camera.editor.ImageStudioCollageView;
import com.mm.camera.editor.ImageStudioCutoutActivity;
import com.mm.camera.editor.ImageStudioDesignActivity;
import com.mm.camera.editor.ImageStudioEnhancementActivity;
import com.mm.camera.editor.ImageStudioOutputActivity;
import com.mm.camera.editor.ImageStudioPrivacyActivity;
import com.mm.camera.editor.PhotoEditorActivity;
import com.mm.camera.editor.PreviewHandle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.camera.MediaPublisher;
import app.camera.PublishResult;
import app.camera.TaskDispatcher;

/**
 * Carries one unit of deferred work as plain fields, so a single Runnable type can be posted to a
 * Handler for every kind; nothing is checked at construction, and a wrong pairing of kind and
 * argument types only fails as a ClassCastException inside run.
 */
public final class StudioTaskRunner implements Runnable {

    /**
     * Selects the branch in run; any value without its own case falls through to the default
     * bounds-detection branch.
     */
    public final int kind;
    /**
     * Owner of the work, cast per kind to an activity, editor, presenter, renderer, controller,
     * session or view; most UI branches read its destroyed, closed or released flag before
     * touching anything.
     */
    public final Object target;
    /**
     * Payloads whose types depend on kind; in the bitmap branches one of them is a Bitmap that the
     * branch either installs into a view or recycles.
     */
    public final Object arg1;
    public final Object arg2;

    /**
     * The argument order puts kind last, after the payloads, unlike the TaskDispatcher and
     * ActionRunnable calls below, whose first argument is an int.
     */
    public StudioTaskRunner(Object target, Object arg1, Object arg2, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * Dispatches on kind and returns after one branch; caught exceptions are turned into posted
     * tasks, but failed casts and the explicit null checks still throw out of run.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Import path: checks that the picked image survives copying into the cache before
                // recording it as a project.
                Uri uri = (Uri) arg1;
                ProjectInfo projectInfo = (ProjectInfo) arg2;
                ImageStudioActivity activity = (ImageStudioActivity) target;
                Handler handler = activity.mainHandler;
                try {
                    // Hash and scaled size are read from the content URI first, then again from
                    // the cached file path, so the comparison covers the copy itself.
                    EditorSource source = EditorSource.createPhoto(activity, null, uri, null);
                    String originalHash = source.hash;
                    File copied = activity.copySourceToCache(uri, originalHash);
                    EditorSource indexed = EditorSource.createPhoto(activity, copied.getAbsolutePath(), null, null);
                    String indexedHash = indexed.hash;
                    // Any mismatch in hash, width or height rejects the import; the IOException
                    // lands in the catch below like any other failure, so a failed copy and a
                    // corrupted copy end the same way.
                    if (!originalHash.equals(indexedHash)
                            || source.getScaledWidth() != indexed.getScaledWidth()
                            || source.getScaledHeight() != indexed.getScaledHeight()) {
                        throw new IOException("Imported Image Studio source failed verification");
                    }
                    handler.post(new ExportResultTask(activity, 1, 1, 0));
                    long time = System.currentTimeMillis();
                    // The id is random per import, so importing the same image twice yields two
                    // separate projects and history entries.
                    String projectId = "android-studio-" + UUID.randomUUID();
                    // Created and updated times share one timestamp, and the cached path and
                    // indexed hash are stored, so later steps read the verified copy rather than
                    // the URI.
                    StudioHistoryEntry entry = new StudioHistoryEntry(
                            projectId,
                            activity.launchSource(),
                            projectInfo.id,
                            copied.getAbsolutePath(),
                            indexed.hash,
                            1,
                            time,
                            time);
                    String mode = projectInfo.id;
                    // Only these two quick actions get output settings saved up front, sized from
                    // the verified image's scaled width and height; other modes start without
                    // them.
                    if ("resize".equals(mode) || "formatConversion".equals(mode)) {
                        // A separate ProjectStore under the studio directory's Projects folder is
                        // opened just for this write, while activity.projectStore records the
                        // history below.
                        ProjectStore store = new ProjectStore(new File(activity.studioDirectory(), "Projects"), 8);
                        store.saveOutputSettings(projectId, indexedHash, mode, ExportPresets.defaultExport(
                                        indexed.getScaledWidth(),
                                        indexed.getScaledHeight()));
                    }
                    activity.projectStore.recordHistory(entry);
                    handler.post(new DeferredPanelTask(activity, entry, 1));
                } catch (Exception exception) {
                    // Any failure from source creation, copying, verification or saving ends here,
                    // and the DeferredPanelTask for the entry is then never posted, although the
                    // earlier ExportResultTask may already be queued if the failure came after
                    // verification.
                    handler.post(new ImportFinishedNotifier(activity, 2));
                }
                return;
            }
            case 1: {
                // Collage load result: arg1 is the decoded source bitmaps and arg2 the loaded
                // project.
                ImageStudioCollageActivity activity = (ImageStudioCollageActivity) target;
                if (activity.destroyed) {
                    // With the activity gone there is no view to take the decoded bitmaps, so the
                    // whole list is recycled.
                    CollageRenderer.recycleBitmaps((ArrayList<Bitmap>) arg1);
                } else {
                    ArrayList<Bitmap> bitmaps = (ArrayList<Bitmap>) arg1;
                    ImageStudioCollageProject project = (ImageStudioCollageProject) arg2;
                    activity.project = project;
                    ImageStudioCollageView view = activity.editorView;
                    List<ImageStudioCollageProject.Source> sources = project.sources();
                    ImageStudioCollageProject.State state = project.state();
                    boolean canUndo = project.canUndo();
                    boolean canRedo = project.canRedo();
                    // Old cached bitmaps are recycled only when the view marks the cache as its
                    // own; otherwise they are just dropped from the view.
                    if (view.ownsCache) {
                        CollageRenderer.recycleBitmaps(view.cachedItems);
                    }
                    view.cachedItems = bitmaps;
                    // Bitmaps and the project's sources are stored side by side, and bindState
                    // then receives the project state with its undo and redo flags.
                    view.pendingItems = sources;
                    view.bindState(state, canUndo, canRedo);
                    activity.editorView.setLoading(null, false);
                }
                return;
            }
            case 2: {
                // Collage export finished: arg1 is the publish summary and arg2 the export result.
                ImageStudioCollageActivity activity = (ImageStudioCollageActivity) target;
                if (!activity.destroyed) {
                    activity.editorView.setLoading(null, false);
                    ImageStudioCollageView view = activity.editorView;
                    PublishResult summary = (PublishResult) arg1;
                    // string resources for the plain and the warning message
                    int messageId = summary.warning == null ? 2131689767 : 2131689768;
                    ExportResult result = (ExportResult) arg2;
                    // A non-null warning in the summary selects the second message; either one is
                    // formatted with the exported file name and folder name.
                    view.showTemporaryMessage(activity.getString(messageId, result.fileName, result.folderName));
                    // The follow-up CollageTask runs 650 ms later, leaving the message on screen
                    // first; neither the message nor the follow-up happens once the activity is
                    // destroyed.
                    activity.mainHandler.postDelayed(new CollageTask(activity, 3), 650L);
                }
                return;
            }
            case 3: {
                // Cutout export finished, with the same message choice as the collage case.
                ImageStudioCutoutActivity activity = (ImageStudioCutoutActivity) target;
                if (!activity.destroyed) {
                    activity.editorView.showMessage(null, false);
                    CutoutView view = activity.editorView;
                    PublishResult summary = (PublishResult) arg1;
                    int messageId = summary.warning == null ? 2131689801 : 2131689802;
                    ExportResult result = (ExportResult) arg2;
                    view.flashMessage(activity.getString(messageId, result.fileName, result.folderName));
                    // -1 is Activity.RESULT_OK, so the caller sees success even when the summary
                    // carries a warning.
                    activity.setResult(-1);
                    activity.mainHandler.postDelayed(new CutoutTask2(activity, 2), 650L);
                }
                return;
            }
            case 4: {
                ImageStudioCutoutActivity activity = (ImageStudioCutoutActivity) target;
                // Cutout preview: result.index is compared with activity.resultSequence so that
                // only the newest request's bitmap is shown; with resultSequence at 5, a late
                // result tagged 4 is recycled.
                LayerPreview result = (LayerPreview) arg1;
                Bitmap bitmap = (Bitmap) arg2;
                if (activity.destroyed || result.index != activity.resultSequence) {
                    bitmap.recycle();
                } else {
                    CutoutView view = activity.editorView;
                    Bitmap old = view.image;
                    view.image = bitmap;
                    // The replaced bitmap is freed unless it is the very object just installed or
                    // already recycled, so the view never loses the bitmap it now draws.
                    if (old != null && old != bitmap && !old.isRecycled()) {
                        old.recycle();
                    }
                    // requestLayout precedes invalidate because the new image can differ in size
                    // from the old one.
                    view.requestLayout();
                    view.invalidate();
                }
                return;
            }
            case 5: {
                EditorPage panel = (EditorPage) target;
                // Texture picks that arrive after the panel stops being active are ignored;
                // otherwise the panel state with the chosen texture id is handed to the callback.
                if (panel.active) {
                    String id = (String) arg2;
                    EditorEventAdapter callback = (EditorEventAdapter) arg1;
                    BackgroundConfig background = panel.state.withTexture(id);
                    callback.applyState(background, true);
                }
                return;
            }
            case 6: {
                // Design export job: arg1 is the newest recipe text and arg2 the layers to render.
                String latestRecipe = (String) arg1;
                DesignLayers layers = (DesignLayers) arg2;
                ImageStudioDesignActivity activity = (ImageStudioDesignActivity) target;
                Handler handler = activity.handler;
                try {
                    // The project is rebuilt from the recipe and saved before rendering, so the
                    // stored design is kept even if export or publishing then fails.
                    ImageStudioProject project = ImageStudioProject.openRecipeProject(latestRecipe);
                    activity.store.saveDesignProject(project);
                    // Rendering reads the activity's source file and its SHA-256, and is given the
                    // activity's cancelled value.
                    ExportResult export = DesignRenderer.exportJpeg(
                            activity,
                            activity.sourceFile,
                            activity.sourceSha256,
                            layers,
                            activity.cancelled);
                    PublishResult summary = MediaPublisher.publishImageStudioRecipe(
                            activity,
                            export,
                            activity.projectId);
                    // Success goes to case 8 on the handler; any exception goes to TaskDispatcher
                    // kind 16 with the exception as payload.
                    handler.post(new StudioTaskRunner(activity, summary, export, 8));
                } catch (Exception exception) {
                    handler.post(new TaskDispatcher(16, activity, exception));
                }
                return;
            }
            case 7: {
                ImageStudioDesignActivity activity = (ImageStudioDesignActivity) target;
                // Design load result: arg1 is the preview bitmap and arg2 the opened project.
                Bitmap bitmap = (Bitmap) arg1;
                if (activity.destroyed) {
                    bitmap.recycle();
                } else {
                    ImageStudioProject project = (ImageStudioProject) arg2;
                    activity.project = project;
                    // The workspace gets the bitmap, the layer state and undo and redo flags read
                    // from the project just assigned, and only then is its busy overlay cleared.
                    activity.workspace.setDesign(bitmap, project.readLayerState(), activity.project.document.canUndo(), activity.project.document.canRedo());
                    activity.workspace.setBusy(null, false);
                }
                return;
            }
            case 8: {
                // Design export message step posted by case 6; message choice and the 650 ms
                // follow-up match the collage case.
                ImageStudioDesignActivity activity = (ImageStudioDesignActivity) target;
                if (!activity.destroyed) {
                    activity.workspace.setBusy(null, false);
                    EditorView view = activity.workspace;
                    PublishResult summary = (PublishResult) arg1;
                    int messageId = summary.warning == null ? 2131689832 : 2131689833;
                    ExportResult result = (ExportResult) arg2;
                    view.showMessage(activity.getString(messageId, result.fileName, result.folderName));
                    activity.handler.postDelayed(new DesignExportTask(activity, 3), 650L);
                }
                return;
            }
            case 9: {
                // Enhancement export finished; this branch gates on the activity's closed flag
                // rather than a destroyed flag.
                ImageStudioEnhancementActivity activity = (ImageStudioEnhancementActivity) target;
                if (!activity.closed) {
                    activity.workspace.setOverlayMessage(null, false);
                    EnhancementWorkspaceView view = activity.workspace;
                    PublishResult summary = (PublishResult) arg1;
                    int messageId = summary.warning == null ? 2131689855 : 2131689856;
                    ExportResult result = (ExportResult) arg2;
                    view.showHint(activity.getString(messageId, result.fileName, result.folderName));
                    activity.handler.postDelayed(new EnhancementTask(activity, 1), 650L);
                }
                return;
            }
            case 10: {
                ImageStudioEnhancementActivity activity = (ImageStudioEnhancementActivity) target;
                // Enhancement preview: shown only when result.index equals the activity's
                // stateCounter, so a result for an older adjustment is recycled.
                IndexedRef result = (IndexedRef) arg1;
                Bitmap bitmap = (Bitmap) arg2;
                if (activity.closed || result.index != activity.stateCounter) {
                    bitmap.recycle();
                } else {
                    activity.workspace.setPreviewBitmap(bitmap);
                }
                return;
            }
            case 11: {
                // Collage editor load, like case 1 but gated on editor.closed, with the project in
                // arg1 and the bitmaps in arg2, the reverse of case 1.
                CollageEditor editor = (CollageEditor) target;
                if (!editor.closed) {
                    ImageStudioCollageProject project = (ImageStudioCollageProject) arg1;
                    editor.project = project;
                    List<ImageStudioCollageProject.Source> sources = project.sources();
                    ImageStudioCollageProject.State state = project.state();
                    boolean canUndo = project.canUndo();
                    boolean canRedo = project.canRedo();
                    ArrayList<Bitmap> bitmaps = (ArrayList<Bitmap>) arg2;
                    ImageStudioCollageView view = editor.view;
                    if (view.ownsCache) {
                        CollageRenderer.recycleBitmaps(view.cachedItems);
                    }
                    view.cachedItems = bitmaps;
                    view.pendingItems = sources;
                    view.bindState(state, canUndo, canRedo);
                    view.setLoading(null, false);
                    // Once the view is bound, the project's state is queued as a snapshot for the
                    // editor.
                    editor.queueSnapshot(project.state());
                }
                return;
            }
            case 12: {
                CollageEditor editor = (CollageEditor) target;
                EditSnapshot snapshot = (EditSnapshot) arg1;
                Bitmap bitmap = (Bitmap) arg2;
                // A snapshot is dropped if the editor is closed, if it was already applied, or if
                // its index no longer equals editor.version; a null bitmap here is simply skipped.
                if (editor.closed || snapshot.applied.get() || snapshot.index != editor.version) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                } else {
                    CollageOverlayView canvasView = editor.view.canvasView;
                    // On the accepted path a null bitmap surfaces as a NullPointerException out of
                    // run.
                    if (bitmap == null) {
                        throw new NullPointerException("rendered preview");
                    }
                    Bitmap old = canvasView.background;
                    canvasView.background = bitmap;
                    if (old != null && old != bitmap && !old.isRecycled()) {
                        old.recycle();
                    }
                    canvasView.invalidate();
                }
                return;
            }
            case 13: {
                CutoutPresenter presenter = (CutoutPresenter) target;
                IndexedBitmap result = (IndexedBitmap) arg1;
                Bitmap bitmap = (Bitmap) arg2;
                // Cutout presenter preview: same staleness rule as case 4 but against
                // presenter.requestId, and the control panel is refreshed after the swap.
                if (presenter.released || result.index != presenter.requestId) {
                    bitmap.recycle();
                } else {
                    CutoutView view = presenter.view;
                    Bitmap old = view.image;
                    view.image = bitmap;
                    if (old != null && old != bitmap && !old.isRecycled()) {
                        old.recycle();
                    }
                    view.requestLayout();
                    view.invalidate();
                    view.controlPanel.refresh();
                }
                return;
            }
            case 14: {
                DesignRenderer2 renderer = (DesignRenderer2) target;
                RequestToken result = (RequestToken) arg1;
                Bitmap bitmap = (Bitmap) arg2;
                // Design preview: rejected only when the renderer is released or the token was
                // cancelled, so an older uncancelled generation is still drawn.
                if (renderer.released || result.cancelled.get()) {
                    DesignRenderer2.recycleBitmap(bitmap);
                } else {
                    EditorView view = renderer.workspaceView;
                    if (bitmap == null) {
                        throw new NullPointerException("rendered preview");
                    }
                    Bitmap old = view.cachedBitmap;
                    view.cachedBitmap = bitmap;
                    // pendingEdit is cleared as soon as any accepted bitmap lands.
                    view.pendingEdit = false;
                    if (old != null && old != bitmap && !old.isRecycled()) {
                        old.recycle();
                    }
                    view.requestLayout();
                    view.invalidate();
                    // Controls are resynced only when the token's generation equals
                    // currentRequest, so an intermediate frame updates the picture without
                    // touching the controls.
                    if (result.generation == renderer.currentRequest) {
                        view.syncControls();
                    }
                }
                return;
            }
            case 15: {
                DesignRenderer2 renderer = (DesignRenderer2) target;
                if (!renderer.released) {
                    // Design renderer load: binds the project, layers and undo and redo flags,
                    // clears busy, then requests a render from the project's layer state so the
                    // preview is redrawn from the loaded layers.
                    ImageStudioProject project = (ImageStudioProject) arg1;
                    renderer.project = project;
                    DesignLayers layers = project.readLayerState();
                    StudioProject meta = project.document;
                    EditorView view = renderer.workspaceView;
                    Bitmap preview = (Bitmap) arg2;
                    boolean canUndo = meta.canUndo();
                    boolean canRedo = meta.canRedo();
                    view.setDesign(preview, layers, canUndo, canRedo);
                    view.setBusy(null, false);
                    renderer.requestRender(project.readLayerState());
                }
                return;
            }
            case 16: {
                EnhancementController controller = (EnhancementController) target;
                EnhanceRequest result = (EnhanceRequest) arg1;
                Bitmap bitmap = (Bitmap) arg2;
                // Enhancement controller preview: accepted only when the request generation equals
                // controller.requestId.
                if (controller.released || result.generation != controller.requestId) {
                    bitmap.recycle();
                } else {
                    EnhancementWorkspaceView view = controller.view;
                    view.setPreviewBitmap(bitmap);
                    view.refreshControls();
                }
                return;
            }
            case 17: {
                EnhancementController controller = (EnhancementController) target;
                Bitmap bitmap = (Bitmap) arg1;
                if (controller.released) {
                    bitmap.recycle();
                } else {
                    ImageStudioProject project = (ImageStudioProject) arg2;
                    controller.project = project;
                    // The same bitmap becomes both controller.sourceBitmap and
                    // view.originalBitmap.
                    controller.sourceBitmap = bitmap;
                    EnhancementChain chain = project.readEnhancements();
                    StudioProject meta = project.document;
                    boolean canUndo = meta.canUndo();
                    boolean canRedo = meta.canRedo();
                    EnhancementWorkspaceView view = controller.view;
                    view.originalBitmap = bitmap;
                    view.state = chain;
                    view.canUndo = canUndo;
                    view.canRedo = canRedo;
                    view.refreshControls();
                    view.requestLayout();
                    view.invalidate();
                    view.setOverlayMessage(null, false);
                    // The enhancement chain is read again from the project and passed to
                    // postResult after the view is fully bound.
                    controller.postResult(project.readEnhancements());
                }
                return;
            }
            case 18: {
                Bitmap bitmap = (Bitmap) arg2;
                StudioSession session = (StudioSession) target;
                // The quick action recorded in the session's history entry decides below whether
                // the brush shape is forced.
                String mode = session.historyEntry.quickAction;
                PrivacyWorkspace view = session.workspace;
                if (!session.released) {
                    ImageStudioProject project = (ImageStudioProject) arg1;
                    session.project = project;
                    try {
                        List<Region2> regions = project.getPrivacyRegions();
                        StudioProject meta = project.document;
                        // The last region in the project's list becomes the selection.
                        Region2 selected = regions.get(regions.size() - 1);
                        session.selectedRegionId = selected.regionId;
                        List<Region2> masks = project.getPrivacyRegions();
                        String selectedId = session.selectedRegionId;
                        boolean undo = meta.canUndo();
                        boolean redo = meta.canRedo();
                        // The workspace drops its previous bitmaps before taking the new source,
                        // then rebuilds its crops from the regions with the selection marked.
                        view.releaseBitmaps();
                        view.sourceBitmap = bitmap;
                        view.setRegions(selectedId, masks);
                        view.rebuildCrops();
                        view.canUndo = undo;
                        view.canRedo = redo;
                        view.refreshToolbar();
                        view.requestLayout();
                        view.invalidate();
                        view.setBusy(null, false);
                        // For brushMask and objectRemoval, a current region that is not already a
                        // brush is switched to the brush shape; the break then leaves the switch,
                        // so submitRender below is not called on that path.
                        if ("brushMask".equals(mode) || "objectRemoval".equals(mode)) {
                            PrivacyMask current = view.currentRegion;
                            if (current != null && !"brush".equals(current.shape)) {
                                view.setCurrentRegion(view.currentRegion.withShape("brush"), true);
                                view.refreshToolbar();
                                break;
                            }
                        }
                        // On every other path a render of the project's privacy regions is
                        // submitted.
                        session.submitRender(project.getPrivacyRegions());
                    } catch (IOException exception) {
                        // An IOException from any region read or the render submit is reported
                        // through showProgressMessage.
                        session.showProgressMessage();
                    }
                }
                return;
            }
            case 19: {
                LoadRequest request = (LoadRequest) arg1;
                Bitmap bitmap = (Bitmap) arg2;
                StudioSession session = (StudioSession) target;
                // Privacy preview: accepted only for the session's active request, compared by
                // identity, and only if that request was not cancelled.
                if (session.released || request.cancelled.get() || request != session.activeRequest) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                } else {
                    PrivacyWorkspace view = session.workspace;
                    if (bitmap == null) {
                        throw new NullPointerException("rendered preview");
                    }
                    Bitmap old = view.previewBitmap;
                    view.previewBitmap = bitmap;
                    if (old != null && old != bitmap && !old.isRecycled()) {
                        old.recycle();
                    }
                    view.requestLayout();
                    view.invalidate();
                    view.refreshToolbar();
                }
                return;
            }
            case 20: {
                CutoutEditorController controller = (CutoutEditorController) target;
                String functionName = (String) arg1;
                // The string form of arg2 is spliced in as the second argument to
                // Function.prototype.apply, so it must read as a JavaScript array literal; nothing
                // runs until controller.ready is set, and the null callback discards the script's
                // result.
                I1.p_2 argsJson = (I1.p_2) arg2;
                if (controller.ready) {
                    controller.webView.evaluateJavascript(
                            "window." + functionName + ".apply(null," + argsJson + ");",
                            null);
                }
                return;
            }
            case 21: {
                // Cutout commit: the overrides JSON and mask PNG bytes are applied to the cached
                // recipe together with the controller's backend name and initial source id.
                String overridesJson = (String) arg1;
                byte[] maskPng = (byte[]) arg2;
                CutoutEditorController controller = (CutoutEditorController) target;
                Handler handler = controller.mainHandler;
                try {
                    String nextRecipe = CutoutHelper.applyCutoutToRecipe(
                            controller.cacheFile,
                            overridesJson,
                            controller.backendName,
                            controller.initialSourceId,
                            maskPng);
                    // The new recipe goes to ActionRunnable kind 0; any failure goes to
                    // CutoutStepRunnable kind 2 without the exception.
                    handler.post(new ActionRunnable(0, controller, nextRecipe));
                } catch (Exception exception) {
                    handler.post(new CutoutStepRunnable(controller, 2));
                }
                return;
            }
            case 22: {
                ImageStudioOutputActivity activity = (ImageStudioOutputActivity) target;
                // Output preview: arg1 is the preview bitmap and arg2 the source whose scaled size
                // is bound below.
                Bitmap bitmap = (Bitmap) arg1;
                if (activity.destroyed) {
                    bitmap.recycle();
                } else {
                    OutputPreviewView view = activity.outputPreview;
                    // The old preview is recycled before the new one is assigned, skipping it when
                    // it is the same object or already recycled.
                    if (view.preview != null && view.preview != bitmap && !view.preview.isRecycled()) {
                        view.preview.recycle();
                    }
                    view.preview = bitmap;
                    view.invalidate();
                    OutputPreviewView view2 = activity.outputPreview;
                    ExportOptions exportOptions = activity.settings;
                    EditorSource source = (EditorSource) arg2;
                    int width = source.getScaledWidth();
                    int height = source.getScaledHeight();
                    // Encoder support is detected at this point and bound together with the export
                    // options and the source's scaled size.
                    EncoderSupport support = ImageOps.detectEncoderSupport();
                    view2.sourceInfo = exportOptions;
                    view2.workspace.bind(exportOptions, width, height, support);
                    view2.invalidate();
                    // Without an open batch the count stays at one image.
                    int imageCount = 1;
                    OutputPreviewView view3 = activity.outputPreview;
                    OutputBatchProject batch = activity.batch;
                    if (batch != null) {
                        imageCount = batch.items.size();
                    }
                    OutputSettingsView expandedView = view3.workspace;
                    // The count is clamped to 1 through 30: a batch of 45 shows 30, and an empty
                    // batch shows 1.
                    expandedView.imageCount = Math.max(1, Math.min(30, imageCount));
                    expandedView.updateSummary();
                    activity.outputPreview.showHint(null, false);
                    activity.outputPreview.workspace.showPanel(false);
                }
                return;
            }
            case 23: {
                ThumbnailStrip strip = (ThumbnailStrip) target;
                String id = (String) arg1;
                OutputPhotoThumbnail thumb = (OutputPhotoThumbnail) arg2;
                // The strip scrolls only while the hosting activity lives and the id still equals
                // strip.currentPath, so a scroll queued for an earlier selection is dropped.
                if (!((ImageStudioActivity) strip.getContext()).destroyed && id.equals(strip.currentPath)) {
                    // The thumbnail's left edge is moved back by half the scroller width and
                    // forward by strip.dp(22), then clamped at zero: left 300 and width 400 give
                    // 100 plus that term, while left 50 gives minus 150 plus that term, clamped if
                    // still negative.
                    int target = thumb.getLeft() - strip.scrollView.getWidth() / 2 + strip.dp(22);
                    strip.scrollView.smoothScrollTo(Math.max(0, target), 0);
                }
                return;
            }
            case 24: {
                ImageStudioPrivacyActivity activity = (ImageStudioPrivacyActivity) target;
                Bitmap bitmap = (Bitmap) arg1;
                // Privacy activity load, matching case 18 but without the quick-action brush
                // switch or a render submit.
                if (activity.destroyed) {
                    bitmap.recycle();
                } else {
                    ImageStudioProject project = (ImageStudioProject) arg2;
                    activity.projectSession = project;
                    try {
                        List<Region2> regions = project.getPrivacyRegions();
                        activity.selectedItemId = regions.get(regions.size() - 1).regionId;
                        PrivacyWorkspace view = activity.privacyPanel;
                        List<Region2> masks = activity.projectSession.getPrivacyRegions();
                        String selectedId = activity.selectedItemId;
                        StudioProject meta = activity.projectSession.document;
                        boolean undo = meta.canUndo();
                        boolean redo = meta.canRedo();
                        view.releaseBitmaps();
                        view.sourceBitmap = bitmap;
                        view.setRegions(selectedId, masks);
                        view.rebuildCrops();
                        view.canUndo = undo;
                        view.canRedo = redo;
                        view.refreshToolbar();
                        view.requestLayout();
                        view.invalidate();
                        activity.privacyPanel.setBusy(null, false);
                    } catch (IOException exception) {
                        // On an IOException the incoming bitmap is recycled, and if the panel
                        // exists its busy state is cleared and a toast from string resource
                        // 2131690018 is shown.
                        bitmap.recycle();
                        if (!activity.destroyed) {
                            PrivacyWorkspace view = activity.privacyPanel;
                            if (view != null) {
                                view.setBusy(null, false);
                                activity.privacyPanel.showToast(activity.getString(2131690018));
                            }
                        }
                    }
                }
                return;
            }
            case 25: {
                // Privacy export job: rebuilds and saves the project from the recipe, exports with
                // the given masks, publishes, then posts case 26; failures go to ActionRunnable
                // kind 6 with the exception.
                String recipe = (String) arg1;
                List<Region2> masks = (List<Region2>) arg2;
                ImageStudioPrivacyActivity activity = (ImageStudioPrivacyActivity) target;
                Handler handler = activity.mainHandler;
                try {
                    ImageStudioProject project = ImageStudioProject.openPrivacyWorkspace(recipe);
                    activity.projectStore.savePrivacyProject(project);
                    // Export reads the activity's source file and SHA-256 and is given
                    // cancelRequested.
                    ExportResult export = PrivacyRenderer.exportPrivacyImage(activity, activity.sourceFile, activity.sourceSha256, masks, activity.cancelRequested);
                    PublishResult summary = MediaPublisher.publishImageStudioRecipe(activity, export, activity.projectId);
                    handler.post(new StudioTaskRunner(activity, summary, export, 26));
                } catch (Exception exception) {
                    handler.post(new ActionRunnable(6, activity, exception));
                }
                return;
            }
            case 26: {
                ImageStudioPrivacyActivity activity = (ImageStudioPrivacyActivity) target;
                if (!activity.destroyed) {
                    activity.privacyPanel.setBusy(null, false);
                    PrivacyWorkspace view = activity.privacyPanel;
                    PublishResult summary = (PublishResult) arg1;
                    // Same message choice and 650 ms follow-up as the other export branches, here
                    // shown as a toast and followed by PrivacyTask kind 3.
                    int messageId = summary.warning == null ? 2131690014 : 2131690015;
                    ExportResult result = (ExportResult) arg2;
                    view.showToast(activity.getString(messageId, result.fileName, result.folderName));
                    activity.mainHandler.postDelayed(new PrivacyTask(activity, 3), 650L);
                }
                return;
            }
            case 27: {
                // Dialog dismissal: a model still bound to the selection has its style panel
                // animated out with ActionRunnable kind 14 as callback; a model that is only the
                // active dialog just clears the sampler, and any other model is ignored.
                studio.ActiveDialog model = (studio.ActiveDialog) arg1;
                CollageEditorView activity = (CollageEditorView) target;
                if (activity.isSelectionBound(model)) {
                    TextStylePanel view = (TextStylePanel) arg2;
                    ActionRunnable callback = new ActionRunnable(14, activity, model);
                    activity.hideViewAnimated(view, callback);
                } else if (activity.activeDialog == model) {
                    activity.clearSampler();
                }
                return;
            }
            case 28: {
                CollageEditorView editorView = (CollageEditorView) target;
                EditSession session = editorView.currentSession;
                PreviewHandle handle = (PreviewHandle) arg2;
                // a handle from an outdated session is released instead of kept
                if (session != (EditSession) arg1) {
                    handle.release();
                } else {
                    // The previous handle is released before being replaced, so the view holds at
                    // most one handle.
                    PreviewHandle previous = editorView.previewHandle;
                    if (previous != null) {
                        previous.release();
                    }
                    editorView.previewHandle = handle;
                }
                return;
            }
            default: {
                // Taken for every kind not listed above: bounds are detected on the result bitmap
                // using the source's rotation.
                Bitmap result = (Bitmap) arg1;
                EditorSource source = (EditorSource) arg2;
                PhotoEditorActivity activity = (PhotoEditorActivity) target;
                Map<String, Object> bounds;
                try {
                    bounds = BoundsMath.detectBounds(activity, result, source.rotation);
                } catch (Exception exception) {
                    // A detection failure becomes an empty map instead of an error, so
                    // RecycleOrApplyTask kind 0 is posted either way.
                    bounds = Collections.emptyMap();
                }
                Map<String, Object> onApply = bounds;
                activity.mainHandler.post(new RecycleOrApplyTask(activity, onApply, 0));
                return;
            }
        }
    }
}
