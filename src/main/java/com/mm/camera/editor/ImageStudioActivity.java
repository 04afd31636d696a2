/*
 * Hosts the image studio: a toolbox sheet for picking photos and a tool, and, once a project is
 * open, a CollageEditorView canvas whose panels edit per-backend compact states. openProject
 * either hands the project to a tool activity through a deep-link intent or rebuilds the canvas in
 * place. Edits flow from openPanel and applyChange through commitEdit and scheduleRender into
 * startWorkspaceRender, while committed changes go through enqueueChange and dispatchExport to
 * HistoryApplyTask. Work runs on three single-thread executors, and counters such as renderEpoch,
 * panelRequestId, historyRequest and editRevision are bumped on reset so that results issued under
 * older values no longer match. closeProject and onDestroy clear this shared state.
 */
package com.mm.camera.editor;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;

import app.device.IdentifierHelper;
import app.camera.ProtectedResources;
import app.camera.BitmapDeliveryTask;
import app.camera.CameraPhotoUtils;
import app.camera.DispatchRunnable;
import app.camera.EditTask;
import app.camera.ImageLoadCallback;
import app.camera.LocalizedActivity;
import app.camera.LongKeyExtractor;
import app.camera.MultiCallback;
import core.PanelOpenTask;
import app.camera.ConstantLookups;
import app.camera.StudioTask;
import app.camera.TaskDispatcher;
import app.camera.UiTaskRunnable;
import app.input.CallbackDispatcher;
import json.JsonText;
import launch.LaunchRequest;
import launch.WorkspaceRoute;
import layout.LayoutChangeListener;
import app.strings.StringResources;
import app.compat.ui.DisplayCutoutPatch;
import commit.CompactStateCommitResult;
import app.camera.state.CaptureProfile;
import studio.ActiveDialog;
import app.editor.BackgroundImportTask;
import app.editor.CollageTemplates;
import app.editor.PanelDefinitions;
import app.editor.CompactValue;
import app.editor.CutoutEditorController;
import app.editor.CutoutTask;
import app.editor.DesignRenderer;
import app.editor.StudioState;
import app.editor.EditProject;
import app.editor.EditorEventAdapter;
import app.editor.EditorRoute;
import app.editor.EditorSource;
import app.editor.EnhancementActions;
import app.editor.ExportJob;
import app.editor.ExportPresets;
import studio.GridCatalog;
import studio.HistoryApplyTask;
import app.editor.ImageOps;
import app.editor.ImageStudioProject;
import app.editor.ImageStudioWorkspace;
import app.editor.ImportFinishedNotifier;
import studio.ImportSheet;
import app.editor.Layer;
import app.editor.DesignLayers;
import studio.MaskFeatures;
import app.editor.MaskTools;
import app.editor.OutputBatchProject;
import studio.OutputFormat;
import studio.OverlayPanel;
import studio.PanelHost;
import app.editor.PanelLoadTask;
import studio.PrivacySelectionTask;
import app.editor.StudioProject;
import app.editor.ProjectImportTask;
import app.editor.ProjectInfo;
import app.editor.PanelCatalog;
import app.editor.ProjectStore;
import app.editor.RouteRegistry;
import app.editor.SourceImage;
import app.editor.StickerConfig;
import app.editor.StudioCallbacks;
import app.editor.StudioHistoryEntry;
import app.editor.StudioTaskRunner;
import studio.TextLayout;
import studio.ToolKinds;
import app.editor.Toolbox;
import app.editor.ToolboxCatalog;
import app.editor.ToolboxSheetView;
import app.editor.UnifiedProject;
import app.editor.WorkspacePreviewTask;
import app.editor.WorkspaceSession;
import text.StringUtil;
import util.FrameSize;
import widget.SliderRow;

public final class ImageStudioActivity extends LocalizedActivity {
    public static final int INITIAL_INDEX = 0;
    /**
     * History entry of the open project; null while only the toolbox sheet is shown, and most
     * editing methods return early when it is null.
     */
    public StudioHistoryEntry activeEntry;
    public String layerImportOperation;
    /**
     * Workspace session holding undo and redo state; stepHistory, flushPendingSave and
     * dispatchExport hand background tasks a copy, and onSessionSaved replaces it with the saved
     * result.
     */
    public WorkspaceSession session;
    public String layerImportSelection;
    public ImageStudioWorkspace workspaceFiles;
    public StickerConfig layerImportLayer;
    public ImportSheet cutoutSheet;
    /** The workspace editor a tool opens in the sheet (ActionTask 4 creates it through EditorSession2.create). */
    public app.editor.EditorSession2 workspaceSession;
    /**
     * Each layer import takes the incremented value as its PanelLoadTask token; closeProject and
     * onDestroy also bump it without starting a task, so no later token equals one issued before.
     */
    public int layerImportRequests;
    public String pendingHistoryApplyTarget;
    /**
     * Set when an image picker for a background was launched (request code 7204) and cleared when
     * its result arrives; kept across recreation through the saved instance state.
     */
    public boolean backgroundImportPending;
    public String pendingPanelKey;
    public boolean backgroundImportBlurred;
    public boolean cutoutFlag;
    public StickerConfig backgroundImportLayer;
    /**
     * True while openTool's PanelOpenTask is loading a panel; it blocks history steps, saves and
     * further tool switches until failPanelOpen or a success clears it.
     */
    public boolean loadingPanel;
    public int backgroundImportRequests;
    /**
     * Incremented per panel open and on close; failPanelOpen ignores any request number that is
     * not the current one.
     */
    public int panelRequestId;
    /**
     * onSessionSaved drops results whose generation differs; openProject and onDestroy bump it.
     */
    public int renderGeneration;
    /**
     * The three bitmaps are released together by releaseBitmaps, which checks for aliasing between
     * them, and are kept across a reopen so the new canvas can show them at once.
     */
    public volatile Bitmap previewBitmap;
    /**
     * Count of outstanding session tasks; onSessionSaved decrements it, clamped at zero, and runs
     * pendingCallbacks or a new render when it reaches zero. flushPendingSave runs only when it is
     * zero or less.
     */
    public int pendingTasks;
    public volatile Bitmap overlayBitmap;
    public boolean resumeAfterTasks;
    public volatile Bitmap renderedBitmap;
    /**
     * Set by requestRender while a BitmapDeliveryTask runs; a second requestRender and
     * flushPendingSave both wait while it is set.
     */
    public boolean exportInFlight;
    public ProjectInfo pendingTool;
    public boolean exportFailed;
    public String pendingPhotoEditorProject;
    /**
     * Identity-compared in onSessionSaved: a result carrying another flag object is ignored.
     */
    public AtomicBoolean renderToken;
    public String activeProject;
    /**
     * Bumped by every edit, reload, privacy dispatch, close and destroy.
     */
    public volatile int renderEpoch;
    /**
     * True while a history step runs; closeProject and exportProject defer through pendingClose
     * and pendingExport instead of acting.
     */
    public boolean historyBusy;
    public int historyRequest;
    public boolean panelBusy;
    public boolean pendingClose;
    public boolean destroyed;
    public boolean pendingExport;
    public boolean stickerTabActive;
    /**
     * The compact edit the open panel shows; openPanel reuses it when the panel and secondary
     * match instead of starting an EditTask.
     */
    public StickerConfig currentLayer;
    public String activeTextKey;
    /**
     * While non-null, enqueueChange, selectOutputPhoto and the cutout apply action do nothing;
     * closeProject resets it.
     */
    public StickerConfig directionalSet;
    public String collageSelection;
    public String pendingTextStyle;
    public CutoutEditorController cutoutController;
    /**
     * State captured when a continuous drag on activeControl began, so every step of the drag
     * edits from the same base.
     */
    public StickerConfig dragBase;
    /**
     * Counter each cutout run takes its request number from; a restoreOriginal action also bumps
     * it.
     */
    public long cutoutRequest;
    public StickerConfig pendingPreviewEdit;
    public String activeControl;
    public String pendingKey;
    /**
     * Bumped whenever the panel edit is replaced; openPanel hands the new value to EditTask as its
     * token.
     */
    public int editRevision;
    /**
     * Token source for dispatchExport; closeProject and onDestroy bump it so that no in-flight
     * dispatch holds the current value.
     */
    public int dispatchCount;
    public boolean dispatchInFlight;
    /**
     * Set when an export is asked for during a dispatch, in place of starting it.
     */
    public boolean exportAfterDispatch;
    public String perspectiveMode;
    public ExportJob activeExport;
    /**
     * Non-null while a render runnable is posted or running; scheduleRender posts no second one
     * until it is cleared.
     */
    public ImportFinishedNotifier scheduledRender;
    /**
     * The edit the next scheduled render uses, with pendingRenderCrop as its draft flag and
     * pendingRenderStart as its sync flag; cancelPendingWork clears it.
     */
    public StickerConfig pendingRenderLayer;
    public boolean pendingRenderCrop;
    public StudioHistoryEntry loadedProject;
    public boolean needsRender;
    public boolean reopening;
    public boolean pendingRenderStart;
    public BackgroundImportTask delayedTask;
    /**
     * Merged compact state as JSON, keyed by backend name ("DESIGN", "COLLAGE", "OUTPUT" and so
     * on), each entry holding its document under "state"; commitEdit folds panelValues into it
     * when a sync is required.
     */
    public String stateJson;
    public boolean maskTouched;
    /**
     * Request number of the render in progress, or zero when none runs; scheduleRender waits while
     * it is nonzero and clearRenderToken resets it.
     */
    public volatile int renderTokenId;
    public String selectedTemplate;
    /**
     * projectStore keeps project history in the studio directory, while sessionStore keeps
     * workspace sessions in its "Sessions" subdirectory.
     */
    public ProjectStore projectStore;
    public String renderedControl;
    public ProjectStore sessionStore;
    public int layoutRevision;
    public Toolbox toolbox;
    public String deferredPanel;
    /** A tool (openTool action) asked for while a dispatch was in flight; CaptureTask opens it afterwards. */
    public String queuedBackend;
    public ToolboxSheetView sheetView;
    public String deferredSecondary;
    public CollageEditorView editorView;
    public String deferredControl;
    /**
     * Three single-thread executors, each running its tasks one at a time in submission order:
     * singleThreadExecutor for imports, cutouts and panel opens, saveExecutor for preview renders
     * and the close task, renderExecutor for history, edits, exports and saves.
     */
    public final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();
    /**
     * Backend key to the latest edited document not yet folded into stateJson; renders and
     * dispatches receive a copy.
     */
    public final HashMap panelValues = new HashMap<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runnables waiting for pendingTasks to reach zero; onSessionSaved runs them unless a render
     * resume was asked for.
     */
    public final ArrayList pendingCallbacks = new ArrayList<>();
    /**
     * Export jobs queued in order while a dispatch was in flight.
     */
    public final ArrayDeque queuedExports = new ArrayDeque<>();
    /**
     * Replaced with a fresh flag by each render start and by privacy dispatches; setting it true
     * cancels whatever task holds the current flag.
     */
    public volatile AtomicBoolean renderCancel = new AtomicBoolean();
    public final BitmapCache bitmapCache = new BitmapCache();
    /**
     * Collage template mode seen by the last commit; a different mode resets renderLimit to 4096.
     */
    public String cachedTemplateId = "";
    public final BitmapRecycler bitmapRecycler = new BitmapRecycler();
    public int renderLimit = 4096;
    public final FrameSize frameSize;
    /**
     * Layers gathered for the next change; enqueueChange moves them into the ExportJob and empties
     * the list.
     */
    public final ArrayList queuedLayers;
    /**
     * Cancellation flag for long panel work such as export; the back button sets it while
     * panelBusy is true.
     */
    public final AtomicBoolean cancelSignal;

    /**
     * The frame size starts at 8 with a limit of 960; openProject resets used to zero and the
     * limit back to 960 for each project.
     */
    public ImageStudioActivity() {
        FrameSize size = new FrameSize(8);
        size.limit = 960;
        frameSize = size;
        queuedLayers = new ArrayList<>();
        cancelSignal = new AtomicBoolean();
    }

    /**
     * Null edit gives false. For example an edit with panel "text" and secondary "textStyle"
     * matches only the call with those two values.
     */
    public static boolean matchesEdit(StickerConfig edit, String panel, String secondary) {
        return edit != null && edit.panel.equals(panel) && edit.secondary.equals(secondary);
    }

    /**
     * Carries the user's overlay layers from base into override. When base has no DESIGN stage,
     * override is returned as it stands.
     */
    public static String mergeDesignState(String base, String override) {
        I1.t_2 design = JsonText.parse(base).asObject();
        I1.t_2 loadedOverride = JsonText.parse(override).asObject();
        if (!design.members.containsKey("DESIGN")) {
            return override;
        }
        // The DESIGN stage is deep-copied from base, not override; only its layer list is then
        // filtered.
        I1.t_2 overrideDesign = design.getObject("DESIGN").deepCopy();
        I1.t_2 overrideState = overrideDesign.getObject("state").getObject("recipe");
        I1.p_2 nextLayers = new I1.p_2();
        for (Object item : overrideState.getArray("layers").elements) {
            I1.q_2 element = (I1.q_2) item;
            I1.t_2 layer = element.asObject();
            String kind = layer.get("kind").asString();
            String identifier = layer.get("id").asString();
            // Only user-added text, sticker and shape layers are carried over; poster template layers stay behind.
            if (!kind.equals("text") && !kind.equals("sticker") && !kind.equals("shape")
                    || identifier.startsWith("mm.template.poster.") || identifier.equals("poster.title")
                    || identifier.equals("poster.subtitle")) {
                continue;
            }
            nextLayers.add(element);
        }
        // When no layer survives, override keeps its own DESIGN stage. For example base layers
        // [text "t1", sticker "mm.template.poster.a", image] leave only "t1", and the copied stage
        // replaces override's DESIGN.
        if (nextLayers.elements.size() > 0) {
            overrideState.put(nextLayers, "layers");
            loadedOverride.put(overrideDesign, "DESIGN");
        }
        return loadedOverride.toString();
    }

    /**
     * ClipData takes precedence over getData, which is read only when there is no clip. Repeated
     * URIs in a clip are added once, and an intent with neither gives an empty list.
     */
    public static ArrayList extractUris(Intent intent) {
        ArrayList uris = new ArrayList<>();
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); ++i) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) uris.add(uri);
            }
        } else if (intent.getData() != null) {
            uris.add(intent.getData());
        }
        return uris;
    }

    /**
     * Keeps every recipe layer except stickers, shapes and text. commitEdit compares designs
     * through it, so overlay-only changes count as equal; null passes through.
     */
    public static String stripOverlayLayers(String state) {
        if (state == null) {
            return null;
        }
        I1.t_2 root = JsonText.parse(state).asObject();
        I1.t_2 recipe = root.getObject("recipe");
        if (recipe != null && recipe.members.containsKey("layers")) {
            I1.p_2 kept = new I1.p_2();
            for (Object item : recipe.getArray("layers").elements) {
                I1.q_2 layer = (I1.q_2) item;
                String kind = layer.asObject().get("kind").asString();
                if (!"sticker".equals(kind) && !"shape".equals(kind) && !"text".equals(kind)) {
                    kept.add(layer);
                }
            }
            recipe.put(kept, "layers");
        }
        return root.toString();
    }

    /**
     * Starts an undo (redo false) or redo step in the background, and only when no cutout is busy,
     * no panel, history step, cutout sheet or panel load is active, and the session can step in
     * that direction.
     */
    public static void stepHistory(ImageStudioActivity activity, boolean redo) {
        CutoutEditorController controller = activity.cutoutController;
        if (controller == null || !controller.isBusy()) {
            WorkspaceSession current = activity.session;
            if (current != null && activity.workspaceFiles != null && activity.editorView != null && !activity.historyBusy
                    && !activity.panelBusy && activity.cutoutSheet == null && !activity.loadingPanel
                    && (redo ? current.canRedo() : current.canUndo())) {
                CutoutEditorController running = activity.cutoutController;
                // A running cutout editor is suspended both in the controller and on its view, and
                // told through a script event, before history changes the state under it.
                if (running != null && running.active) {
                    running.suspended = true;
                    CollageEditorView suspendedView = running.editorView;
                    if (suspendedView != null) {
                        suspendedView.cutoutSuspended = true;
                    }
                    running.postJsEvent("cutoutCommand", "suspend");
                }
                int request = ++activity.historyRequest;
                StudioHistoryEntry entry = activity.activeEntry;
                CollageEditorView view = activity.editorView;
                ImageStudioWorkspace files = activity.workspaceFiles;
                // The task works on a copy, so the live session is only replaced by the task's own
                // result.
                WorkspaceSession snapshot = activity.session.copy();
                activity.historyBusy = true;
                // Undo and redo are disabled and the view shows busy until the step finishes.
                view.setHistoryState(false, false);
                view.setBusy(true);
                BackgroundImportTask task = new BackgroundImportTask(activity, entry, files, snapshot, redo, request, view);
                activity.renderExecutor.execute(task);
            }
        }
    }

    /**
     * Maps a panel name to the compact backend key; for example "stickers" gives "DESIGN" and
     * "background" gives "CUTOUT". Unknown panels throw IllegalArgumentException, which openPanel
     * catches and buildCompactDraft does not.
     */
    public static String panelToBackend(String panel) {
        if ("output".equals(panel)) return "OUTPUT";
        if ("layout".equals(panel)) return "COLLAGE";
        if ("mask".equals(panel)) return "PRIVACY";
        if ("cutout".equals(panel) || "background".equals(panel)) return "CUTOUT";
        if ("layers".equals(panel) || "text".equals(panel) || "stickers".equals(panel) || "transform".equals(panel)) {
            return "DESIGN";
        }
        if ("adjust".equals(panel)) return "PHOTO_EDITOR";
        if (!"enhance".equals(panel)) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Panel has no compact backend: ", panel));
        }
        return "ENHANCEMENT";
    }

    /**
     * Maps the lower-case backend of a StickerConfig to its compact key, for example "photoEditor"
     * to "PHOTO_EDITOR"; unknown names throw IllegalArgumentException.
     */
    public static String backendToCompact(String backend) {
        if ("collage".equals(backend)) return "COLLAGE";
        if ("privacy".equals(backend)) return "PRIVACY";
        if ("cutout".equals(backend)) return "CUTOUT";
        if ("design".equals(backend)) return "DESIGN";
        if ("enhancement".equals(backend)) return "ENHANCEMENT";
        if ("output".equals(backend)) return "OUTPUT";
        if (!"photoEditor".equals(backend)) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown compact backend: ", backend));
        }
        return "PHOTO_EDITOR";
    }

    /**
     * Null list does nothing; null entries and entries that are not regular files are skipped. The
     * list is cleared afterwards whatever the delete calls return.
     */
    public static void deleteFiles(List files) {
        if (files == null) {
            return;
        }
        for (File file : (List<File>) files) {
            if (file != null && file.isFile()) {
                file.delete();
            }
        }
        files.clear();
    }

    /**
     * Null or unknown MIME types give "jpg"; both HEIF and HEIC types give "heic".
     */
    public static String extensionForMime(String mime) {
        if ("image/png".equals(mime)) return "png";
        if ("image/webp".equals(mime)) return "webp";
        if (!"image/heif".equals(mime) && !"image/heic".equals(mime)) return "jpg";
        return "heic";
    }

    /**
     * True only when both edits are collage layout edits and their "layout.mode" strings differ,
     * nulls compared by Objects.equals; applyChange uses it as commitEdit's requiresSync.
     */
    public static boolean layoutModeChanged(StickerConfig before, StickerConfig after) {
        return before != null && after != null && "collage".equals(before.backend) && "collage".equals(after.backend)
                && "layout".equals(before.panel) && "layout".equals(after.panel)
                && !Objects.equals(before.strings.get("layout.mode"), after.strings.get("layout.mode"));
    }

    /**
     * Saves a copy of the session on renderExecutor, and only when no cutout sheet, panel load,
     * session task, dispatch, render delivery or history step is active; otherwise nothing is
     * saved this time.
     */
    public final void flushPendingSave() {
        WorkspaceSession activeSession = session;
        ProjectStore home = sessionStore;
        if (activeSession != null && home != null && cutoutSheet == null && !loadingPanel && pendingTasks <= 0
                && !dispatchInFlight && !exportInFlight && !historyBusy) {
            WorkspaceSession captured = activeSession.copy();
            UiTaskRunnable runnable = new UiTaskRunnable(this, home, captured, activeSession, 15);
            renderExecutor.execute(runnable);
        }
    }

    /**
     * A failed flushPendingSave is reported on the editor while that session is still the open one.
     */
    /**
     * A photo import into the workspace failed (StudioTask 2, through j_2 kind 28): reported on
     * the view that started it, as any rejected workspace operation.
     */
    public final void onImportFailed(Object view, Exception error) {
        new studio.WorkspaceError((CollageEditorView) view, error, 0).run();
    }

    public final void onSessionSaveFailed(WorkspaceSession saved) {
        // Identity check: a failure for a session that has since been replaced, or after destroy,
        // shows nothing.
        if (destroyed || saved != session) return;
        CollageEditorView view = editorView;
        if (view != null) view.showMessage(getString(2131689653));
    }

    /**
     * When pendingTextStyle names a text layer other than the one the text-style edit selects, the
     * edit is rebuilt around that layer, cached and shown; in every other case source comes back
     * unchanged.
     */
    public final StickerConfig applyTextStyle(StickerConfig source, String panel, String secondary) {
        if (pendingTextStyle != null && matchesEdit(source, panel, secondary)
                && "text".equals(panel)
                && "textStyle".equals(secondary)
                && "design".equals(source.backend)
                && !pendingTextStyle.equals(source.selectedLayerID)) {
            String state = source.document;
            // The named layer is looked up in the edit's own document and used only if it exists
            // there and is a text layer.
            Layer selected = ImageStudioProject.openRecipeProject(state).readLayerState().findLayer(pendingTextStyle);
            if (selected != null && "text".equals(selected.kind)) {
                source = CompactStateBridge.buildCompactState(panel, secondary, state, pendingTextStyle);
                currentLayer = source;
                updateRecipeCache(source);
                CollageEditorView view = editorView;
                if (view != null) view.showEdit(source);
            }
        }
        return source;
    }

    /**
     * Puts the toolbox sheet back as the content; closeProject calls it to leave the canvas. The
     * sheet height and insets are refreshed after the edge-to-edge setup installs its callback.
     */
    public final void installContentView() {
        setContentView(sheetView);
        ToolboxSheetView view = sheetView;
        CameraPhotoUtils.setupEdgeToEdge(getWindow(), new CallbackDispatcher(29, view), true);
        sheetView.updateSheetHeight();
        sheetView.requestApplyInsets();
    }

    public final void openProject(StudioHistoryEntry entry) {
        StudioHistoryEntry requested = entry;
        // The reopen flag is read once and cleared at once, so only the call that set it reuses a
        // copy of the current session; the recursive call below sets it again.
        boolean reopen = this.reopening;
        WorkspaceSession workspace;
        if (reopen && session != null) {
            workspace = session.copy();
        } else {
            workspace = null;
        }
        this.reopening = false;
        try {
            // Projects stored as output batches get a summary entry built from the batch's first
            // source and item count, kept across calls for the same project.
            if (ImageOps.getOutputBatch(studioDirectory()).hasProject(entry.projectId)) {
                StudioHistoryEntry loaded = this.loadedProject;
                if (loaded == null || !loaded.projectId.equals(entry.projectId)) {
                    OutputBatchProject batch = ImageOps.getOutputBatch(studioDirectory()).loadBatchProject(entry.projectId);
                    SourceImage primary = batch.firstSource();
                    this.loadedProject = new StudioHistoryEntry(
                        entry.projectId,
                        entry.launchSource,
                        entry.quickAction,
                        primary.sourcePath,
                        primary.sha256,
                        batch.items.size(),
                        entry.createdAt,
                        entry.updatedAt
                    );
                }
                EditorEventAdapter projected = new UnifiedProject(studioDirectory(), entry.projectId, entry.sourceSha256).loadBackendState();
                I1.t_2 projectState;
                if (projected == null) {
                    projectState = new I1.t_2();
                } else {
                    projectState = JsonText.parse(((I1.t_2) projected.target).toString()).asObject();
                }
                // A project without output-photo state is migrated: the legacy WORKSPACE project
                // is turned into collage state and saved under WORKSPACE before use.
                if (ImageOps.getOutputPhotosState(projectState) == null) {
                    EditorSource source = EditorSource.createPhoto(this, entry.sourcePath, null, entry.projectId);
                    ImageStudioWorkspace files = new ImageStudioWorkspace(
                        getFilesDir(),
                        studioDirectory(),
                        entry.projectId,
                        entry.sourceSha256,
                        source.getScaledWidth(),
                        source.getScaledHeight()
                    );
                    I1.t_2 legacy = JsonText.parse(files.loadProject("WORKSPACE", entry.quickAction)).asObject();
                    projectState = ImageOps.buildCollageState(studioDirectory(), entry, legacy);
                    files.saveProject("WORKSPACE", entry.quickAction, projectState.toString());
                }
                StudioHistoryEntry selected = ImageOps.applyActiveOutputPhoto(this.loadedProject, projectState);
                // When the batch's active photo is not the requested source, the project is
                // reopened with the active photo's entry and this call stops.
                if (!selected.sourceSha256.equals(entry.sourceSha256) || !selected.sourcePath.equals(entry.sourcePath)) {
                    this.reopening = true;
                    openProject(selected);
                    return;
                }
            }
        } catch (Exception exception) {
            toolbox.showToast(getString(2131689887), exception.getMessage());
            return;
        }

        ProjectInfo item = ToolboxCatalog.findItem(entry.quickAction);
        WorkspaceRoute route = null;
        try {
            route = ImageOps.resolveEditorLaunch(entry.quickAction);
        } catch (IllegalArgumentException ignored) {
        }
        // The quick action must have both a toolbox item and an editor route.
        if (item == null || route == null) {
            toolbox.showToast(getString(2131690024), getString(2131690023));
            return;
        }
        // Every route (kinds 1 to 7) hands the project to the screen of its backend: kind 1 to
        // PhotoEditorActivity, the others to their tool screen. No editor view is built here.
        if (route.kind >= 1 && route.kind <= 7) {
            Intent deepLink = new Intent(this, PhotoEditorActivity.class);
            deepLink.putExtra("com.mm.camera.editor.extra.SOURCE_PATH", entry.sourcePath);
            String projectId = entry.projectId;
            deepLink.putExtra("com.mm.camera.editor.extra.PROJECT_ID", projectId);
            deepLink.putExtra("com.mm.camera.editor.extra.MEDIA_KIND", "photo");
            EditorRoute contract = route.payload;
            // An invalid contract throws out of openProject; no toast is shown for it.
            if (!RouteRegistry.isValidRoute(contract)) {
                throw new IllegalArgumentException("Invalid editor route");
            }
            Bundle initialState = new Bundle();
            // Route initial-state strings are copied into a Bundle so they travel as one extra.
            for (Map.Entry<String, String> value : contract.initialState.entrySet()) {
                initialState.putString(value.getKey(), value.getValue());
            }
            deepLink.putExtra("com.mm.camera.editor.route.CONTRACT_VERSION", 2);
            deepLink.putExtra("com.mm.camera.editor.route.QUICK_ACTION", contract.quickAction);
            String workspaceName;
            if (contract.workspace == 1) {
                workspaceName = "PHOTO_EDITOR";
            } else if (contract.workspace == 2) {
                workspaceName = "IMAGE_STUDIO";
            } else {
                throw null;
            }
            deepLink.putExtra("com.mm.camera.editor.route.WORKSPACE", workspaceName);
            deepLink.putExtra("com.mm.camera.editor.route.PRIMARY", contract.primary);
            String secondary = contract.secondary;
            if (secondary != null) {
                deepLink.putExtra("com.mm.camera.editor.route.SECONDARY", secondary);
            }
            deepLink.putExtra("com.mm.camera.editor.route.INITIAL_STATE", initialState);
            deepLink.putStringArrayListExtra(
                "com.mm.camera.editor.route.FOCUSED_PARAMETERS",
                new ArrayList<>(contract.focusedParameters)
            );
            deepLink.putStringArrayListExtra(
                "com.mm.camera.editor.route.REQUIRED_CAPABILITIES",
                new ArrayList<>(contract.requiredCapabilities)
            );
            deepLink.putExtra(
                "com.mm.camera.editor.route.PARAMETER_PANEL_HEIGHT_DP",
                contract.panelHeightDp
            );
            deepLink.putExtra("com.mm.camera.editor.route.OPENS_SHEET", contract.opensSheet);
            String parity;
            if (contract.parity == 1) {
                parity = "COMPLETE";
            } else if (contract.parity == 2) {
                parity = "PARTIAL";
            } else if (contract.parity == 3) {
                parity = "BLOCKED";
            } else {
                throw null;
            }
            deepLink.putExtra("com.mm.camera.editor.route.PARITY_STATUS", parity);
            String backend;
            // A tool screen reads the project from extras under its own name.
            String tool = null;
            // Backends 1 and 8 keep PhotoEditorActivity and set no tool name, so no tool-prefixed
            // extras are added for them.
            switch (contract.backend) {
                case 1:
                    backend = "PHOTO_EDITOR_FILTER_CORE";
                    break;
                case 2:
                    backend = "COLLAGE_CANVAS";
                    deepLink.setClass(this, ImageStudioCollageActivity.class);
                    tool = "collage";
                    break;
                case 3:
                    backend = "CUTOUT_MNN_CANVAS";
                    deepLink.setClass(this, ImageStudioCutoutActivity.class);
                    tool = "cutout";
                    break;
                case 4:
                    backend = "PRIVACY_CANVAS";
                    deepLink.setClass(this, ImageStudioPrivacyActivity.class);
                    tool = "privacy";
                    break;
                case 5:
                    backend = "DESIGN_CANVAS";
                    deepLink.setClass(this, ImageStudioDesignActivity.class);
                    tool = "design";
                    break;
                case 6:
                    backend = "ENHANCEMENT_GLES";
                    deepLink.setClass(this, ImageStudioEnhancementActivity.class);
                    tool = "enhancement";
                    break;
                case 7:
                    backend = "OUTPUT_CODEC";
                    // Perspective is an output route that the enhancement screen runs, as it runs
                    // every basic enhancement action.
                    boolean enhancement = EnhancementActions.basicActions.contains(contract.quickAction);
                    deepLink.setClass(this, enhancement ? ImageStudioEnhancementActivity.class : ImageStudioOutputActivity.class);
                    tool = enhancement ? "enhancement" : "output";
                    break;
                case 8:
                    backend = "MODEL_BLOCKED";
                    break;
                default:
                    throw null;
            }
            deepLink.putExtra("com.mm.camera.editor.route.EXECUTION_BACKEND", backend);
            if (tool != null) {
                // For example tool "cutout" gives the key "imageStudio.cutout.sourcePath".
                String prefix = "imageStudio." + tool + ".";
                deepLink.putExtra(prefix + "sourcePath", entry.sourcePath);
                deepLink.putExtra(prefix + "sourceSha256", entry.sourceSha256);
                deepLink.putExtra(prefix + "projectId", projectId);
                deepLink.putExtra(prefix + "quickAction", entry.quickAction);
                deepLink.putExtra(prefix + "launchSource", entry.launchSource);
            }
            // The screen owns the project now: a later pick starts a new one.
            loadedProject = null;
            // Remembered so the result for request code 7205 can touch this project's history;
            // cleared again when the launch fails.
            pendingPhotoEditorProject = projectId;
            try {
                startActivityForResult(deepLink, 7205);
            } catch (RuntimeException launchFailure) {
                pendingPhotoEditorProject = null;
                toolbox.showToast(getString(2131690024), getString(2131690023));
            }
            return;
        }
        ImageStudioWorkspace files;
        try {
            ProjectStore sessions = this.sessionStore;
            StudioHistoryEntry loaded = this.loadedProject;
            // History records the batch summary when one exists, otherwise the requested entry.
            sessions.recordHistory(loaded == null ? requested : loaded);
            EditorSource source = EditorSource.createPhoto(this, entry.sourcePath, null, entry.projectId);
            // A source whose hash differs from the entry is rejected rather than opened against
            // stale workspace files.
            if (!entry.sourceSha256.equals(source.hash)) {
                throw new IOException("Image Studio workspace source changed");
            }
            files = new ImageStudioWorkspace(
                getFilesDir(),
                studioDirectory(),
                entry.projectId,
                entry.sourceSha256,
                source.getScaledWidth(),
                source.getScaledHeight()
            );
            WorkspaceSession opened = ImageOps.resolveLayerLinks(buildPreviewParams(entry, files));
            // A reopen keeps its session copy; otherwise the freshly resolved session is used.
            if (workspace == null) {
                workspace = opened;
            }
            String collage = files.loadProject("COLLAGE", entry.quickAction);
            if (collage != null) {
                ImageStudioCollageProject project = ImageStudioCollageProject.read(collage);
                // When loading the collage removes grid gaps, the fix is committed as a COLLAGE
                // stage and its resulting session replaces the workspace, even on a reopen.
                if (project.removeGridGaps(System.currentTimeMillis())) {
                    workspace = (WorkspaceSession) ImageOps.commitCompactStage(
                        buildPreviewParams(entry, files),
                        "COLLAGE",
                        "smartGrid",
                        collage,
                        project.toJson()
                    ).payload;
                }
            }
        } catch (IOException exception) {
            toolbox.showToast(getString(2131690024), getString(2131690023));
            return;
        }

        // Every counter and flag of the previous project is reset or bumped so tasks started for
        // it no longer match the current values.
        renderEpoch++;
        cancelSignal.set(false);
        panelBusy = false;
        loadingPanel = false;
        panelRequestId++;
        renderGeneration++;
        historyRequest++;
        cancelPendingWork();
        // A reopen also drops cached compact state and the open panel edit, since the active photo
        // changed.
        if (reopen) {
            stateJson = null;
            panelValues.clear();
            maskTouched = false;
            selectedTemplate = null;
            currentLayer = null;
            dragBase = null;
            activeControl = null;
            editRevision++;
        }
        renderTokenId = 0;
        FrameSize size = this.frameSize;
        size.used = 0;
        size.limit = 960;
        layoutRevision = 0;
        historyBusy = false;
        pendingClose = false;
        pendingExport = false;
        pendingTasks = 0;
        pendingKey = null;
        pendingPreviewEdit = null;
        resumeAfterTasks = false;
        exportInFlight = false;
        exportFailed = false;
        renderToken = null;
        pendingCallbacks.clear();
        perspectiveMode = null;
        int generation = renderEpoch;
        CollageEditorView previous;
        PanelHost oldPanel;
        // On reopen the panel host is detached from the old view and handed to the new one, and
        // keepPanel is set on the old view before it is released.
        if (reopen && (previous = editorView) != null) {
            previous.keepPanel = true;
            oldPanel = previous.panelHost;
            previous.removeView(oldPanel);
        } else {
            oldPanel = null;
        }
        CollageEditorView current = editorView;
        if (current != null) {
            current.release();
        }
        // Bitmaps survive a reopen so the new view can show the last preview straight away.
        if (!reopen) {
            releaseBitmaps();
        }
        activeEntry = entry;
        activeTextKey = null;
        session = workspace;
        workspaceFiles = files;
        activeProject = entry.projectId;
        CollageEditorView view = new CollageEditorView(this, entry.quickAction, workspace, oldPanel);
        editorView = view;
        File directory = studioDirectory();
        MultiCallback callback = new MultiCallback(6, files, entry);
        // Source lookups for the view go through a SliderRow over the studio directory, entry and
        // a callback holding the workspace files.
        view.sourceResolver = new SliderRow(directory, entry, callback, 19);
        if (reopen && overlayBitmap != null) {
            Bitmap preview = previewBitmap;
            Bitmap overlay = overlayBitmap;
            Bitmap rendered = renderedBitmap;
            view.resetPreview();
            view.setImages(preview, overlay, rendered, null);
            view.previewRestored = true;
        }
        view.editListener = new StudioCallbacks(this);
        syncItemCount();
        CameraPhotoUtils.setContentViewFullscreen(this, view, true);
        view.requestApplyInsets();
        view.setHistoryState(workspace.canUndo(), workspace.canRedo());
        if (route.kind == 7) {
            startWorkspaceRender(entry, view, generation, null, null, false, false);
            view.post(new DispatchRunnable(this, entry, view, reopen, 4));
        }
    }

    /**
     * Fields are cleared before recycling; the identity checks recycle a bitmap shared by several
     * fields only once, for example overlay equal to preview is recycled only as preview.
     */
    public final void releaseBitmaps() {
        Bitmap preview = previewBitmap;
        Bitmap overlay = overlayBitmap;
        Bitmap rendered = renderedBitmap;
        previewBitmap = null;
        overlayBitmap = null;
        renderedBitmap = null;
        if (overlay != null && overlay != preview && !overlay.isRecycled()) overlay.recycle();
        if (rendered != null && rendered != preview && rendered != overlay && !rendered.isRecycled()) rendered.recycle();
        if (preview != null && !preview.isRecycled()) preview.recycle();
    }

    /**
     * Drops all cached compact state and cancels pending and running renders, then marks a render
     * as needed and schedules it at once.
     */
    public final void reloadProject() {
        if (activeEntry != null && editorView != null) {
            stateJson = null;
            panelValues.clear();
            maskTouched = false;
            selectedTemplate = null;
            cancelPendingWork();
            renderCancel.set(true);
            renderEpoch++;
            needsRender = true;
            scheduleRender(0L);
        }
    }

    /**
     * DESIGN edits refresh the cached design and the canvas, except during an output perspective
     * edit while a control is active.
     */
    public final void updateRecipeCache(StickerConfig edit) {
        if (edit == null) return;
        String backend = edit.backend;
        boolean design = "design".equals(backend);
        String selection = edit.selectedLayerID;
        String secondary = edit.secondary;
        String state = edit.document;
        if (design) {
            panelValues.put("DESIGN", state);
            if (editorView != null && (!"outputPerspective".equals(secondary) || activeControl == null)) {
                CollageEditorView view = editorView;
                view.showDesign(state, selection, view.revision);
            }
        }
        String panel = edit.panel;
        // Design and adjust edits with a selection make it pendingKey, and a selected text layer
        // also becomes activeTextKey.
        if (("design".equals(backend) || "adjust".equals(panel)) && selection != null) {
            pendingKey = selection;
            if ("design".equals(backend) && !"outputPerspective".equals(secondary)) {
                Layer selected = ImageStudioProject.openRecipeProject(state).readLayerState().findLayer(selection);
                if (selected != null && "text".equals(selected.kind)) {
                    activeTextKey = selected.layerId;
                }
            }
        }
        if ("adjust".equals(panel)) {
            "adjustFilter".equals(secondary);
        }
    }

    /**
     * Shows panel and secondary: reuses or converts the current edit when possible, otherwise
     * builds it with an EditTask on renderExecutor.
     */
    public final void openPanel(String panel, String secondary, String focus) {
        CutoutEditorController controller = cutoutController;
        // A cutout controller is released unless this call reopens the feature it runs ("subject"
        // runs "petProductCutout", anything else "personCutout"); a busy controller aborts the
        // whole open.
        if (controller != null
                && (!"cutout".equals(panel)
                    || !("subject".equals(controller.initialSourceId) ? "petProductCutout" : "personCutout").equals(secondary))) {
            if (cutoutController.isBusy()) return;
            cutoutController.release();
        }
        boolean nextStickers = "stickers".equals(panel);
        if (stickerTabActive != nextStickers) stickerTabActive = nextStickers;
        if (activeEntry == null) return;
        CollageEditorView canvasView = editorView;
        if (canvasView == null || workspaceFiles == null || panel == null || secondary == null) return;
        RectF canvas = canvasView.canvasBounds;
        // Canvas width, height and display density go to EditTask for sizing drafts.
        double[] metrics = {
            canvas.width(),
            canvas.height(),
            canvasView.getResources().getDisplayMetrics().density
        };
        if ("textDesign".equals(activeEntry.quickAction) && "text".equals(panel) && (metrics[0] <= 0.0 || metrics[1] <= 0.0)) {
            CollageEditorView waiting = editorView;
            UiTaskRunnable retry = new UiTaskRunnable(this, panel, secondary, focus, 12);
            // If the bounds are already non-empty the retry runs at once; otherwise a layout
            // listener runs it after the next layout pass.
            if (!waiting.canvasBounds.isEmpty()) {
                retry.run();
                return;
            }
            // The text draft is sized from the canvas, so retry once the view has been laid out.
            waiting.addOnLayoutChangeListener(new LayoutChangeListener(waiting, retry, 1));
            waiting.requestLayout();
            return;
        }
        StickerConfig resolved = currentLayer;
        // Tries to derive the edit without background work; a null result sends the open to
        // EditTask.
        resolve: {
            if (resolved == null) break resolve;
            String state = resolved.document;
            if (matchesEdit(resolved, panel, secondary)) {
                // The same panel and secondary reuse the current edit, except backgroundCutout,
                // which is rebuilt around pendingKey.
                if ("backgroundCutout".equals(secondary)) {
                    resolved = CompactStateBridge.buildCompactState(panel, secondary, state, pendingKey);
                }
                break resolve;
            }
            String backend = resolved.backend;
            // Output perspective projects the collage or design state, whichever the quick action
            // uses, selecting collageSelection or pendingKey; any other backend gives null.
            if ("outputPerspective".equals(secondary)) {
                String projectionPanel = ToolKinds.isCollage(activeEntry.quickAction) ? "collage" : "design";
                if (projectionPanel.equals(backend)) {
                    resolved = CompactStateBridge.buildCompactState(
                        panel,
                        secondary,
                        state,
                        "collage".equals(projectionPanel) ? collageSelection : pendingKey
                    );
                } else {
                    resolved = null;
                }
                break resolve;
            }
            if ("adjust".equals(panel)) {
                StudioHistoryEntry current = activeEntry;
                // Adjust reuses a photo-editor state only outside collage quick actions; a failed
                // build falls through to null.
                if ((current == null || !ToolKinds.isCollage(current.quickAction)) && "photoEditor".equals(backend)) {
                    try {
                        resolved = CompactStateBridge.buildCompactState(panel, secondary, state, null);
                        break resolve;
                    } catch (RuntimeException ignored) {
                    }
                }
            } else {
                String panelBackend;
                try {
                    // Background keys and backgroundCutout always map to DESIGN, whatever the
                    // panel.
                    if (!CompactStateBridge.isCollageBackgroundKey(secondary)
                            && !MaskTools.BACKGROUND_TYPES.contains(secondary)
                            && !"backgroundCutout".equals(secondary)) {
                        panelBackend = panelToBackend(panel);
                    } else {
                        panelBackend = "DESIGN";
                    }
                } catch (IllegalArgumentException ignored) {
                    panelBackend = null;
                }
                if (panelBackend != null) {
                    // With a different backend only DESIGN can still be built, from the cached
                    // design; the same backend rebuilds from the current document.
                    if (!panelBackend.equals(backendToCompact(backend))) {
                        if ("DESIGN".equals(panelBackend)) {
                            resolved = createDesignEdit(panel, secondary);
                            break resolve;
                        }
                    } else {
                        try {
                            resolved = CompactStateBridge.buildCompactState(
                                panel,
                                secondary,
                                state,
                                "DESIGN".equals(panelBackend) ? pendingKey : null
                            );
                            break resolve;
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
            }
            resolved = null;
        }
        // A derived edit is adopted by the view, shown and cached; brush masks and blurMask are
        // committed at once.
        if (resolved != null) {
            StickerConfig displayed = editorView.adopt(resolved);
            editRevision++;
            currentLayer = displayed;
            updateRecipeCache(displayed);
            editorView.showEdit(displayed);
            if (MaskFeatures.isBrushFeature(secondary) || "blurMask".equals(secondary)) {
                commitEdit(displayed, false, false);
            }
            return;
        }
        // During a dispatch the request is kept in the deferred fields instead of starting an
        // EditTask.
        if (dispatchInFlight) {
            deferredPanel = panel;
            deferredSecondary = secondary;
            deferredControl = focus;
            return;
        }
        int token = ++editRevision;
        StudioHistoryEntry entry = activeEntry;
        CollageEditorView view = editorView;
        String selection = "outputPerspective".equals(secondary) && ToolKinds.isCollage(entry.quickAction)
            ? collageSelection
            : pendingKey;
        // The old edit and drag state are dropped before EditTask starts, so stale controls cannot
        // commit against them.
        currentLayer = null;
        dragBase = null;
        pendingPreviewEdit = null;
        activeControl = null;
        EditTask runnable = new EditTask(this, secondary, entry, panel, selection, focus, metrics, token, view);
        renderExecutor.execute(runnable);
    }

    /**
     * Starts an export after releasing an idle cutout controller; a busy controller, a missing
     * view, entry or session, or panelBusy does nothing.
     */
    public final void exportProject() {
        CutoutEditorController controller = cutoutController;
        if (controller != null) {
            if (controller.isBusy()) return;
            cutoutController.release();
        }
        CollageEditorView view = editorView;
        if (view == null) return;
        StudioHistoryEntry entry = activeEntry;
        if (entry == null) return;
        WorkspaceSession current = session;
        if (current != null && !panelBusy) {
            // During a dispatch or history step the export is only flagged, through
            // exportAfterDispatch or pendingExport.
            if (dispatchInFlight) {
                exportAfterDispatch = true;
                return;
            }
            if (historyBusy) {
                pendingExport = true;
                return;
            }
            String tool = current.currentQuickAction;
            panelBusy = true;
            cancelSignal.set(false);
            view.setBusy(true);
            view.busyText = getString(2131689974);
            // The busy text stays until something clears it, since the deadline never passes.
            view.busyUntil = Long.MAX_VALUE;
            view.invalidate();
            UiTaskRunnable runnable = new UiTaskRunnable(this, entry, tool, view, 13);
            renderExecutor.execute(runnable);
        }
    }

    /**
     * Records an edit and schedules a render for it, unless the visible result would not change.
     */
    public final void commitEdit(StickerConfig edit, boolean draftMode, boolean requiresSync) {
        if (edit == null || activeEntry == null || editorView == null) return;
        if (MaskTools.BACKGROUND_TYPES.contains(edit.secondary)) maskTouched = true;
        // A sync folds every cached panel document into stateJson through buildQuickAction for the
        // active quick action, then empties the cache.
        if (requiresSync) {
            String current = this.stateJson;
            I1.t_2 state = current == null
                ? new I1.t_2()
                : JsonText.parse(current).asObject();
            for (Map.Entry entry : (Set<Map.Entry>) panelValues.entrySet()) {
                String key = (String) entry.getKey();
                String tool = activeEntry.quickAction;
                state.put(ImageOps.buildQuickAction(JsonText.parse((String) entry.getValue()).asObject(), tool), key);
            }
            this.stateJson = state.toString();
            panelValues.clear();
            selectedTemplate = null;
        }
        String compactKey = backendToCompact(edit.backend);
        // The edit is cached even when the render is skipped below.
        panelValues.put(compactKey, edit.document);
        if (!requiresSync && editorView.preview != null && this.stateJson != null
            && ("DESIGN".equals(compactKey) || "OUTPUT".equals(compactKey))) {
            String control = activeControl;
            // Output controls under "output." never skip.
            if (control == null || !control.startsWith("output.")) {
                I1.t_2 currentState = JsonText.parse(this.stateJson).asObject();
                String currentEffective;
                if (currentState.members.containsKey(compactKey)) {
                    currentEffective = currentState.getObject(compactKey).get("state").toString();
                } else {
                    currentEffective = null;
                }
                // Skip the render when the visible result would not change.
                boolean sameDesign = "DESIGN".equals(compactKey)
                    && currentEffective != null
                    && FrameSize.digest(stripOverlayLayers(currentEffective))
                        .equals(FrameSize.digest(stripOverlayLayers(edit.document)));
                boolean sameOutput = false;
                if ("OUTPUT".equals(compactKey)) {
                    String nextOutput = edit.document;
                    if (currentEffective != null && nextOutput != null) {
                        OutputFormat currentFormat = ImageStudioWorkspace.parseOutput(currentEffective);
                        OutputFormat nextFormat = ImageStudioWorkspace.parseOutput(nextOutput);
                        // Only Boolean.FALSE counts as options off, so null and TRUE compare
                        // equal; for example jpeg quality 90 with options null against jpeg 90
                        // with TRUE skips the render.
                        sameOutput = currentFormat.format == nextFormat.format
                            && currentFormat.quality == nextFormat.quality
                            && !Boolean.FALSE.equals(currentFormat.options)
                                == !Boolean.FALSE.equals(nextFormat.options);
                    }
                }
                if (sameDesign || sameOutput) {
                    editorView.renderIndicator.reset();
                    return;
                }
            }
        }

        // With an overlay present, an unchanged document also skips the render, unless a mask edit
        // lacks a live mask bitmap or selection, in which case it renders anyway.
        if (!requiresSync && overlayBitmap != null && this.stateJson != null) {
            boolean maskReady = true;
            if ("mask".equals(edit.panel)) {
                CollageEditorView view = editorView;
                Bitmap mask = view.maskBitmap;
                if (mask == null || mask.isRecycled() || view.gestureDetector.selection == null) {
                    maskReady = false;
                }
            }
            if (maskReady) {
                I1.t_2 state = JsonText.parse(this.stateJson).asObject();
                if (state.members.containsKey(compactKey)
                    && state.getObject(compactKey).members.containsKey("state")
                    && FrameSize.digest(state.getObject(compactKey).get("state").toString())
                        .equals(FrameSize.digest(edit.document))) {
                    editorView.renderIndicator.reset();
                    return;
                }
            }
        }

        if ("DESIGN".equals(compactKey)) selectedTemplate = null;
        BackgroundImportTask delayed = this.delayedTask;
        if (delayed != null) mainHandler.removeCallbacks(delayed);
        this.delayedTask = null;
        // The running render is cancelled unless the same control is still dragging while its
        // render runs.
        if (activeControl == null || renderTokenId == 0 || !activeControl.equals(renderedControl)) {
            renderCancel.set(true);
        }
        // Overlay previews and the cutout, mask, background and sticker tools always render in
        // draft mode.
        if (overlayBitmap != null
            || "cutout".equals(editorView.activeTool)
            || "mask".equals(editorView.activeTool)
            || "background".equals(editorView.activeTool)) {
            draftMode = true;
        }
        if ("collage".equals(edit.backend)) {
            String templateId = CollageTemplates.findTemplateById(
                ImageStudioCollageProject.read(edit.document).state().templateIdentifier
            ).mode;
            // Changing collage template mode resets the render limit to 4096.
            if (!templateId.equals(cachedTemplateId)) {
                renderLimit = 4096;
                cachedTemplateId = templateId;
            }
            draftMode = true;
        }
        if ("stickers".equals(editorView.activeTool)) {
            draftMode = true;
        }
        editorView.renderIndicator.reset();
        this.pendingRenderLayer = edit;
        needsRender = false;
        this.pendingRenderCrop = draftMode;
        this.pendingRenderStart = requiresSync;
        renderEpoch++;
        // Delay 0 ms while a control is active, 16 ms for drafts, 90 ms otherwise; for example a
        // tap on a non-draft design control waits 90 ms, so quick taps merge into one render.
        scheduleRender(activeControl != null ? 0L : draftMode ? 16L : 90L);
    }

    /**
     * Posts at most one render task, and only when something needs rendering, a project and view
     * exist and no render runs; a zero delay runs it at once on the calling thread.
     */
    public final void scheduleRender(long delay) {
        if ((pendingRenderLayer != null || needsRender) && activeEntry != null && editorView != null
            && renderTokenId == 0 && scheduledRender == null) {
            ImportFinishedNotifier task = new ImportFinishedNotifier(this, 4);
            scheduledRender = task;
            if (delay <= 0L) {
                task.run();
                return;
            }
            mainHandler.postDelayed(task, delay);
        }
    }

    /**
     * Validates the quick action, remembers the tool and opens the image picker with request code
     * 7201; nothing happens while the toolbox is busy.
     */
    public final void launchPendingTool(ProjectInfo item) {
        if (item == null) return;
        String action = item.id;
        if (toolbox.active) return;
        try {
            ImageOps.resolveEditorLaunch(action);
        } catch (IllegalArgumentException ignored) {
            toolbox.showToast(getString(2131690024), getString(2131690023));
            return;
        }
        pendingTool = item;
        String category = item.category;
        LaunchRequest request;
        // Collages ask for at least their layout's minimum and at most 12 images, format-size
        // tools for 1 to 12, and every other tool for exactly one.
        if ("collage".equals(category)) {
            String layout = CollageTemplates.modeFromQuickAction(action);
            int minimum = CollageTemplates.minimumSources(layout);
            CollageTemplates.maximumSources(layout);
            request = new LaunchRequest(minimum, 12);
        } else {
            request = "formatSize".equals(category) ? new LaunchRequest(1, 12) : new LaunchRequest(1, 1);
        }
        startActivityForResult(ImageOps.createPickImagesIntent(this, request), 7201);
    }

    /**
     * Switches the output batch to another photo and reopens it; ignored without a batch or while
     * a panel, dispatch or directional set is active.
     */
    public final void selectOutputPhoto(String photoId) {
        if (loadedProject != null && !panelBusy && !dispatchInFlight && directionalSet == null) {
            try {
                I1.t_2 workspace = loadWorkspaceJson();
                I1.t_2 photos = ImageOps.getOutputPhotosState(workspace);
                // Nothing is written when the photo is already the active one.
                if (photos == null || !photoId.equals(photos.get("activeID").asString())) {
                    I1.t_2 updated = ImageOps.activateOutputPhoto(workspace, photoId);
                    // The activation is saved under the WORKSPACE "resize" project and flushed
                    // before reopening.
                    workspaceFiles.saveProject("WORKSPACE", "resize", updated.toString());
                    flushPendingSave();
                    StudioHistoryEntry selected = ImageOps.applyActiveOutputPhoto(loadedProject, updated);
                    reopening = true;
                    openProject(selected);
                }
            } catch (Exception exception) {
                editorView.showMessage(exception.getMessage());
            }
        }
    }

    /**
     * For example project "p1" and MIME "image/png" give "Sources/p1.png" in the studio directory.
     */
    public final File createSourceFile(Uri uri, String projectId) {
        return new File(
            new File(studioDirectory(), "Sources"),
            StringUtil.builder(projectId, ".").append(extensionForMime(getContentResolver().getType(uri))).toString()
        );
    }

    /**
     * Applies one queued change in the background with its own token and a session snapshot,
     * marking a dispatch in flight until the task completes.
     */
    public final void dispatchExport(ExportJob job) {
        StudioHistoryEntry entry = activeEntry;
        if (entry == null) return;
        CollageEditorView view = editorView;
        if (view == null || workspaceFiles == null || job == null) return;
        int token = ++dispatchCount;
        String backend = backendToCompact(job.target.backend);
        String tool = job.target.quickAction;
        String activeTool = tool == null ? view.activeTool : tool;
        WorkspaceSession snapshot = session.copy();
        dispatchInFlight = true;
        activeExport = job;
        view.setApplying(true, MaskFeatures.isBrushFeature(job.target.secondary));
        // Privacy masks cancel any render and pending work first, then make the job's fresh cancel
        // flag the render flag, so one cancel reaches both.
        boolean privacy = "mask".equals(PanelCatalog.parentPanel(job.target.secondary));
        String state = this.stateJson;
        HashMap values = new HashMap<>(panelValues);
        if (privacy) {
            renderCancel.set(true);
            renderEpoch++;
            pendingRenderLayer = null;
            needsRender = false;
            BackgroundImportTask delayed = this.delayedTask;
            if (delayed != null) mainHandler.removeCallbacks(delayed);
            this.delayedTask = null;
            renderCancel = job.cancelled = new AtomicBoolean();
        }
        renderExecutor.execute(new HistoryApplyTask(
            this, privacy, state, activeTool, values, backend, job, entry, snapshot, token, view
        ));
    }

    /**
     * Checks that a stored background file still shows the same image as source, matching hash and
     * scaled size; an unreadable or different file is deleted under the store's lock and false
     * returned.
     */
    public final boolean hasMatchingSession(ProjectStore store, String key, String projectId, EditorSource source)
            throws IOException {
        File file;
        try {
            file = store.backgroundFile(projectId, key);
        } catch (IOException ignored) {
            // When the file path itself cannot be resolved, nothing is deleted.
            return false;
        }
        try {
            EditorSource stored = EditorSource.createPhoto(this, file.getAbsolutePath(), null, projectId);
            if (source.hash.equals(stored.hash) && source.getScaledWidth() == stored.getScaledWidth() && source.getScaledHeight() == stored.getScaledHeight()) {
                return true;
            }
        } catch (Exception ignored) {
            // createPhoto throws its IOException undeclared; both it and runtime failures land here.
        }
        synchronized (store) {
            ProjectStore.deleteSessionFile(store.backgroundFile(projectId, key));
        }
        return false;
    }

    /**
     * Gives the collage layout edit: the current collage edit, viewed as layoutSpacing unless
     * already a layout edit, else the cached COLLAGE document, else the COLLAGE state in
     * stateJson, else null.
     */
    public final StickerConfig currentCollageEdit() {
        StickerConfig current = currentLayer;
        if (current != null && "collage".equals(current.backend)) {
            if ("layout".equals(currentLayer.panel)) {
                return currentLayer;
            }
            return CompactStateBridge.buildCompactState("layout", "layoutSpacing", currentLayer.document, collageSelection);
        }
        String collage = (String) panelValues.get("COLLAGE");
        if (collage == null) {
            String state = this.stateJson;
            if (state != null) {
                I1.t_2 root = JsonText.parse(state).asObject();
                if (root.members.containsKey("COLLAGE")) {
                    collage = root.getObject("COLLAGE").get("state").toString();
                }
            }
        }
        if (collage == null) {
            return null;
        }
        return CompactStateBridge.buildCompactState("layout", "layoutSpacing", collage, collageSelection);
    }

    /**
     * Applies one control value to an edit with the tap-to-edit placeholder text and the shared
     * path cache.
     */
    public final CompactStateCommitResult resolveTapEdit(StickerConfig edit, String control, CompactValue value) {
        CompactStateCommitResult outcome = CompactStateBridge.applyCompactParameter(
            edit,
            control,
            value,
            System.currentTimeMillis(),
            StringResources.get(this, "image_studio.tap_to_edit_text"),
            DesignRenderer.pathCache
        );
        if (outcome.changed) {
            StickerConfig updated = outcome.value;
            // Changed privacy states are reopened as privacy workspaces and rebuilt, and the
            // result pairs the original edit with the rebuilt state.
            if ("privacy".equals(updated.backend)) {
                ImageStudioProject privacy = ImageStudioProject.openPrivacyWorkspace(updated.document);
                return new CompactStateCommitResult(
                    edit,
                    CompactStateBridge.buildCompactState(updated.panel, updated.secondary, privacy.toJsonString(), updated.selectedLayerID)
                );
            }
        }
        return outcome;
    }

    /**
     * When a text style is pending and the current edit is not the text-style edit, a fresh one is
     * built from the cached design before the style is applied.
     */
    public final StickerConfig resolveTextEdit(String panel, String secondary) {
        StickerConfig source = currentLayer;
        return applyTextStyle(
            !matchesEdit(source, panel, secondary) && pendingTextStyle != null
                && "text".equals(panel) && "textStyle".equals(secondary)
                ? createDesignEdit(panel, secondary)
                : source,
            panel,
            secondary
        );
    }

    /**
     * Builds an edit from the cached DESIGN document, falling back to the DESIGN state in
     * stateJson; null when neither exists. pendingKey stays selected.
     */
    public final StickerConfig createDesignEdit(String panel, String secondary) {
        String designJson = (String) panelValues.get("DESIGN");
        if (designJson == null) {
            String state = this.stateJson;
            if (state != null) {
                I1.t_2 root = JsonText.parse(state).asObject();
                if (root.members.containsKey("DESIGN")) {
                    designJson = root.getObject("DESIGN").get("state").toString();
                }
            }
        }
        if (designJson == null) {
            return null;
        }
        return CompactStateBridge.buildCompactState(panel, secondary, designJson, pendingKey);
    }

    /**
     * Needs an open project; a project without backend state gives an empty object.
     */
    public final I1.t_2 loadWorkspaceJson() {
        StudioHistoryEntry entry = activeEntry;
        EditorEventAdapter projected = new UnifiedProject(studioDirectory(), entry.projectId, entry.sourceSha256).loadBackendState();
        if (projected == null) {
            return new I1.t_2();
        }
        return JsonText.parse(((I1.t_2) projected.target).toString()).asObject();
    }

    /**
     * The settings of the workspace's OUTPUT stage, which the export encodes with. Null without
     * that stage: the export then uses the saved or default output settings.
     */
    public final app.editor.ExportOptions exportOptions() {
        I1.t_2 workspace = loadWorkspaceJson();
        if (!workspace.values.containsKey("OUTPUT")) return null;
        return ImageStudioWorkspace.parseExportSettings(workspace.getObject("OUTPUT").getObject("state").toString());
    }

    public final CaptureProfile buildPreviewParams(StudioHistoryEntry entry, ImageStudioWorkspace files) {
        CollageEditorView view = editorView;
        // Viewport metrics are null when no view exists, as on a first open.
        double[] overlaySize = view == null ? null : view.viewportMetrics();
        return new CaptureProfile(this, overlaySize, files, null, entry);
    }

    /**
     * Caches the collage document and refreshes the layout panel, or only records the edit when no
     * view exists.
     */
    public final void applyCollageSelection(StickerConfig source) {
        panelValues.put("COLLAGE", source.document);
        CollageEditorView view = editorView;
        if (view == null) {
            currentLayer = source;
            return;
        }
        String state = source.document;
        // With the layout tool open on a collage layout edit, the edit is rebuilt with the new
        // selection and shown, keeping the open secondary.
        if ("layout".equals(view.activeTool)) {
            StickerConfig current = currentLayer;
            if (current != null && "layout".equals(current.panel) && "collage".equals(currentLayer.backend)) {
                StickerConfig restoredSelection = currentLayer = CompactStateBridge.buildCompactState(
                    "layout",
                    currentLayer.secondary,
                    state,
                    source.selectedLayerID
                );
                editorView.showEdit(restoredSelection);
                return;
            }
        }
        CollageEditorView target = editorView;
        // Otherwise an open layout panel is refreshed, but not during a layout drag.
        if (target.layoutPanelOpen && state != null && !target.layoutDragging) {
            target.refreshLayout(CompactStateBridge.buildCompactState("layout", "layoutSpacing", state, null));
        }
    }

    /**
     * Returns true when the control was the adjust scope, handled or not; non-committing changes
     * are swallowed, and any scope other than "global" throws.
     */
    public final boolean handleAdjustScope(
        String panel,
        String secondary,
        String focus,
        String control,
        CompactValue value,
        boolean commit
    ) {
        if ("adjust".equals(panel) && "adjustFilter".equals(secondary) && "adjust.scope".equals(control)) {
            if (!commit) return true;
            value.requireType(1);
            if (!"global".equals(value.text)) {
                throw new IllegalArgumentException("Image Studio color adjustments are global");
            }
            dragBase = null;
            pendingPreviewEdit = null;
            activeControl = null;
            openPanel(panel, secondary, focus);
            return true;
        }
        return false;
    }

    /**
     * Selects grid cell index, or clears the selection when index is negative, and commits and
     * queues the change when commit is true.
     */
    public final void applyCollageGrid(ImageStudioCollageProject project, int index, boolean commit) {
        StickerConfig collageConfig = currentCollageEdit();
        if (collageConfig == null) return;
        String targetId = index < 0 ? null : String.valueOf(index);
        String secondary = collageConfig.secondary;
        // An unknown compact secondary throws before any state is built.
        if (PanelDefinitions.getCompactPanel(secondary) == null) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown compact secondary: ", secondary));
        }
        StudioState builder = new StudioState("layout", secondary, "collage");
        CompactStateBridge.addDefaultOptions(builder);
        CompactStateBridge.fillCollageState(builder, project, targetId, commit);
        StickerConfig nextConfig = new StickerConfig(builder);
        applyCollageSelection(nextConfig);
        collageSelection = index < 0 ? null : String.valueOf(index);
        // Selecting a cell clears the design layer selection.
        if (index >= 0) pendingKey = null;
        if (commit) {
            commitEdit(nextConfig, false, false);
            enqueueChange(collageConfig, nextConfig, false);
        }
    }

    public final void handlePrivacyMask(
        String panel,
        String secondary,
        String focus,
        String control,
        CompactValue value,
        boolean commit
    ) {
        // A committed privacy selection runs as a PrivacySelectionTask; every other control goes
        // to applyChange without a prepared result.
        if (commit && "privacyMask.selection".equals(control) && "mask".equals(PanelCatalog.parentPanel(secondary))) {
            StickerConfig source = resolveTextEdit(panel, secondary);
            CollageEditorView view = editorView;
            StudioHistoryEntry entry = activeEntry;
            if (matchesEdit(source, panel, secondary) && view != null && !dispatchInFlight) {
                view.setBusy(true);
                PrivacySelectionTask runnable = new PrivacySelectionTask(
                    this, source, control, value, entry, view, panel, secondary, focus
                );
                renderExecutor.execute(runnable);
            }
            return;
        }
        applyChange(panel, secondary, focus, control, value, commit, null);
    }

    /**
     * Applies one control value to the panel's edit, or launches the picker or background task the
     * control stands for.
     */
    public final void applyChange(
        String panel,
        String secondary,
        String focus,
        String control,
        CompactValue value,
        boolean commit,
        CompactStateCommitResult preparedPatch
    ) {
        // A tool reset during a privacy dispatch marks the job, and cancels it unless already
        // committed, under the job's lock since the dispatch task shares it.
        if (commit && "privacyMask.toolReset".equals(control)
            && "mask".equals(PanelCatalog.parentPanel(secondary)) && dispatchInFlight) {
            ExportJob job = activeExport;
            if (job != null) {
                synchronized (job) {
                    ExportJob current = activeExport;
                    current.resetRequested = true;
                    if (!current.committed) {
                        AtomicBoolean cancel = current.cancelled;
                        if (cancel != null) {
                            cancel.set(true);
                        }
                    }
                }
                return;
            }
        }
        StickerConfig source = resolveTextEdit(panel, secondary);
        // The current edit must belong to this panel and secondary, and a value is required.
        if (!matchesEdit(source, panel, secondary) || value == null) return;
        if ("output.format".equals(control)) {
            value.requireType(1);
            // Choosing JPEG is refused when the workspace, with cached panel documents merged in,
            // has a transparent background.
            if ("jpeg".equals(value.text)) {
                try {
                    I1.t_2 proposedWorkspace = loadWorkspaceJson();
                    for (Map.Entry panelEntry : (Set<Map.Entry>) panelValues.entrySet()) {
                        String key = (String) panelEntry.getKey();
                        proposedWorkspace.put(
                            ImageOps.buildQuickAction(JsonText.parse((String) panelEntry.getValue()).asObject(), "formatConversion"),
                            key
                        );
                    }
                    if (ImageOps.isTransparentBackground(proposedWorkspace)) {
                        CollageEditorView view = editorView;
                        if (view != null) {
                            view.showMessage(
                                "\u004a\u0050\u0047 \u4e0d\u652f\u6301\u900f\u660e\u80cc\u666f\uff0c\u8bf7\u4f7f\u7528 PNG \u6216\u5148\u8bbe\u7f6e\u80cc\u666f\u989c\u8272"
                            );
                        }
                        return;
                    }
                } catch (Exception exception) {
                    // The workspace and panel values fail as IOException (thrown undeclared) or
                    // as a JSON syntax error; either shows the message.
                    CollageEditorView view = editorView;
                    if (view != null) {
                        view.showMessage(getString(2131689653));
                    }
                    return;
                }
            }
        }
        if ("design".equals(source.backend) && "layer.content".equals(control) && value.type == 6) {
            value.requireType(6);
            String choice = value.text;
            String operation;
            if ("addPhotos".equals(choice)) {
                operation = "add";
            } else if ("replaceSelected".equals(choice)) {
                operation = "replace";
            } else {
                operation = null;
            }
            if (operation != null) {
                // Only one layer import may be pending; replacing needs a selected layer, and only
                // adding allows several images.
                if (layerImportOperation != null) return;
                String selection = source.selectedLayerID;
                if ("replace".equals(operation) && selection == null) {
                    CollageEditorView view = editorView;
                    if (view != null) {
                        view.showMessage(getString(2131690154));
                    }
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, "add".equals(operation));
                intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                );
                // The import is recorded before launch so the result handler and a recreated
                // activity can find it; a failed launch clears it.
                layerImportOperation = operation;
                layerImportSelection = selection;
                layerImportLayer = source;
                try {
                    startActivityForResult(intent, 7203);
                } catch (RuntimeException exception) {
                    layerImportOperation = null;
                    layerImportSelection = null;
                    layerImportLayer = null;
                    if (editorView != null) {
                        editorView.showMessage(getString(2131690154));
                    }
                }
                return;
            }
        }
        boolean backgroundSurface = CompactStateBridge.isCollageBackgroundKey(source.secondary);
        String selection = source.selectedLayerID;
        String sourceSecondary = source.secondary;
        if ((backgroundSurface || "backgroundTexture".equals(sourceSecondary))
                && "collage.backgroundImage".equals(control)
                && value.type == 6) {
            value.requireType(6);
            if ("upload".equals(value.text)) {
                // A texture upload needs a selected layer; other collage background keys do not.
                if ("backgroundTexture".equals(sourceSecondary) && selection == null) {
                    CollageEditorView view = editorView;
                    if (view != null) {
                        view.showMessage(getString(2131690086));
                    }
                    return;
                }
                backgroundImportPending = true;
                backgroundImportLayer = source;
                backgroundImportBlurred = false;
                Intent intent = ImageOps.createPickImagesIntent(this, new LaunchRequest(1, 1));
                try {
                    startActivityForResult(intent, 7204);
                } catch (RuntimeException exception) {
                    backgroundImportPending = false;
                    backgroundImportLayer = null;
                    if (editorView != null) {
                        editorView.showMessage(getString(2131690154));
                    }
                }
                return;
            }
        }
        List features = MaskTools.BACKGROUND_TYPES;
        if (features.contains(sourceSecondary)
                && "background.actions".equals(control)
                && value.type == 6) {
            value.requireType(6);
            if ("upload".equals(value.text)) {
                // Background uploads need the selection to resolve to an image layer.
                if (ImageOps.findImageLayerId(source.document, selection) == null) {
                    CollageEditorView view = editorView;
                    if (view != null) {
                        view.showMessage(getString(2131690086));
                    }
                    return;
                }
                backgroundImportPending = true;
                backgroundImportLayer = source;
                backgroundImportBlurred = false;
                try {
                    startActivityForResult(ImageOps.createPickImagesIntent(this, new LaunchRequest(1, 1)), 7204);
                } catch (RuntimeException exception) {
                    backgroundImportPending = false;
                    backgroundImportLayer = null;
                }
                return;
            }
        }
        if ("cutout".equals(source.backend) && "background.photoPicker".equals(control) && value.type == 6) {
            value.requireType(6);
            if ("chooseBackgroundPhoto".equals(value.text)) {
                if (backgroundImportPending) {
                    return;
                }
                // The photo picker only opens for photo and blurred-photo background kinds, and
                // the blurred choice travels with the import.
                String background = (String) source.strings.get("background.kind");
                if (!"photo".equals(background) && !"blurredPhoto".equals(background)) {
                    CollageEditorView view = editorView;
                    if (view != null) {
                        view.showMessage(getString(2131690154));
                    }
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                );
                backgroundImportPending = true;
                backgroundImportBlurred = "blurredPhoto".equals(background);
                backgroundImportLayer = source;
                try {
                    startActivityForResult(intent, 7204);
                } catch (RuntimeException exception) {
                    backgroundImportPending = false;
                    backgroundImportBlurred = false;
                    backgroundImportLayer = null;
                    if (editorView != null) {
                        editorView.showMessage(getString(2131690154));
                    }
                }
                return;
            }
        }
        if (commit && "background.actions".equals(control)) {
            value.requireType(6);
            if ("restoreOriginal".equals(value.text)) {
                // Restoring the original bumps the cutout request counter, and the change then
                // continues as a normal edit.
                cutoutRequest += 1L;
            }
        }
        if (commit
                && "background.actions".equals(control)
                && ("personCutout".equals(secondary) || "petProductCutout".equals(secondary))) {
            value.requireType(6);
            if ("apply".equals(value.text)) {
                // "petProductCutout" runs in subject mode, "personCutout" in portrait mode; a
                // second apply while a controller exists does nothing.
                String mode = "petProductCutout".equals(secondary) ? "subject" : "portrait";
                if (cutoutController == null) {
                    StudioHistoryEntry entry = activeEntry;
                    if (entry != null && !dispatchInFlight && directionalSet == null) {
                        long request = cutoutRequest += 1L;
                        try {
                            CutoutEditorController controller = new CutoutEditorController(
                                this,
                                studioDirectory(),
                                source.document,
                                source.selectedLayerID,
                                mode,
                                new ImageLoadCallback(this, request, entry),
                                editorView
                            );
                            cutoutController = controller;
                            // The release callback gets the controller so it can tell which
                            // controller it belongs to.
                            controller.onRelease = new TaskDispatcher(8, this, controller);
                            controller.openWebEditor();
                        } catch (Exception exception) {
                            cutoutController = null;
                            CollageEditorView view = editorView;
                            if (view != null) {
                                view.showMessage(exception.getMessage() == null
                                    ? "\u8bf7\u5148\u9009\u62e9\u7167\u7247"
                                    : exception.getMessage());
                            }
                        }
                        return;
                    }
                }
                return;
            }
        }
        if (commit && "transparentBackground".equals(secondary) && "background.actions".equals(control)) {
            value.requireType(6);
            if ("apply".equals(value.text)) {
                if (activeEntry != null && editorView != null && !dispatchInFlight) {
                    // The transparent background runs as a CutoutTask on singleThreadExecutor and
                    // needs the selection to resolve to an image layer.
                    String background = ImageOps.findImageLayerId(source.document, source.selectedLayerID);
                    if (background == null) {
                        editorView.showMessage("\u8bf7\u5148\u9009\u62e9\u7167\u7247");
                        return;
                    }
                    long request = cutoutRequest += 1L;
                    StudioHistoryEntry entry = activeEntry;
                    CollageEditorView view = editorView;
                    view.setBusy(true);
                    CutoutTask runnable = new CutoutTask(this, source, background, view, request, entry);
                    singleThreadExecutor.execute(runnable);
                }
                return;
            }
        }
        // A continuing drag on the same control edits from the state captured when the drag began.
        boolean continuing = control != null && control.equals(activeControl) && matchesEdit(dragBase, panel, secondary);
        StickerConfig previousSelected = continuing ? dragBase : source;
        try {
            if (!handleAdjustScope(panel, secondary, focus, control, value, commit)) {
                // A result passed in by the caller is used as given; otherwise the value is
                // applied to the drag base or current edit.
                CompactStateCommitResult edited = preparedPatch != null
                    ? preparedPatch
                    : resolveTapEdit(previousSelected, control, value);
                // Collage layout results are converted to workspace JSON before use.
                if (edited.changed
                        && "layout".equals(edited.value.panel)
                        && "collage".equals(edited.value.backend)) {
                    ImageStudioCollageProject project = ImageStudioCollageProject.read(edited.value.document);
                    StickerConfig routed = edited.value;
                    StickerConfig converted = CompactStateBridge.buildCompactState(
                        routed.panel,
                        routed.secondary,
                        project.toWorkspaceJson(),
                        edited.value.selectedLayerID
                    );
                    edited = new CompactStateCommitResult(previousSelected, converted);
                }
                StickerConfig updated = edited.value;
                currentLayer = updated;
                updateRecipeCache(updated);
                boolean continuousSpacing = continuing
                    && "layout.spacing".equals(control)
                    && "collage".equals(edited.value.backend);
                // A commit or render happens when the value changed, the document differs from the
                // edit shown, or a continuous spacing drag ends.
                if (edited.changed
                        || !source.document.equals(edited.value.document)
                        || commit && continuousSpacing) {
                    if ("layout.templateIdentifier".equals(control) && edited.changed) {
                        value.requireType(1);
                        // Templates outside the "mm.grid.v3." family are remembered as the
                        // selected template.
                        if (!value.text.startsWith("mm.grid.v3.")) {
                            selectedTemplate = ImageStudioCollageProject
                                .read(edited.value.document)
                                .state()
                                .templateIdentifier;
                        }
                    }
                    // Live spacing drags render as drafts, and mask edits are not committed here.
                    boolean draftMode = !commit
                        && "layout.spacing".equals(control)
                        && "collage".equals(edited.value.backend);
                    if (!"mask".equals(PanelCatalog.parentPanel(secondary))) {
                        StickerConfig result = edited.value;
                        commitEdit(result, draftMode, layoutModeChanged(previousSelected, result));
                    }
                }
                // On commit the final edit is shown and drag state cleared; a changed result,
                // chosen template or restore is queued through enqueueChange.
                if (commit) {
                    CollageEditorView view = editorView;
                    if (view != null) {
                        view.showEdit(edited.value);
                    }
                    dragBase = null;
                    pendingPreviewEdit = null;
                    activeControl = null;
                    boolean manual;
                    if ("perspective.manual".equals(control)) {
                        value.requireType(1);
                        manual = "manual".equals(value.text);
                    } else {
                        manual = false;
                    }
                    if ("perspective.manual".equals(control)) {
                        // Manual perspective is remembered only when the choice changed the edit.
                        perspectiveMode = manual && edited.changed ? "perspective" : null;
                    }
                    boolean templateChosen;
                    if (edited.changed && "layout.templateIdentifier".equals(control)) {
                        value.requireType(1);
                        templateChosen = !value.text.startsWith("mm.grid.v3.");
                    } else {
                        templateChosen = false;
                    }
                    boolean restore;
                    if (features.contains(secondary) && "background.actions".equals(control)) {
                        value.requireType(6);
                        restore = "restoreOriginal".equals(value.text);
                    } else {
                        restore = false;
                    }
                    boolean changed = edited.changed;
                    if (changed || templateChosen || restore) {
                        if (restore && !changed) {
                            commitEdit(edited.value, false, false);
                        }
                        enqueueChange(previousSelected, edited.value, templateChosen);
                        return;
                    }
                    // Reached only when nothing was queued, so choosing manual perspective without
                    // a change opens the perspective tool.
                    if (manual) {
                        openTool("perspective");
                    }
                }
            }
        } catch (RuntimeException failure) {
            Log.e(
                "MMImageStudio",
                "Compact change failed: " + panel + "/" + secondary + "/" + control,
                failure
            );
            dragBase = null;
            activeControl = null;
            if ("perspective.manual".equals(control)) {
                perspectiveMode = null;
            }
            CollageEditorView view = editorView;
            if (view != null) {
                view.showEdit(source);
                editorView.showMessage("mask".equals(PanelCatalog.parentPanel(secondary)) && failure.getMessage() != null
                    ? failure.getMessage()
                    : getString(2131690154));
            }
        }
    }

    @Override
    public final void finish() {
        // Below API level 34 the two resources are passed as the close transition's enter and exit
        // animations.
        super.finish();
        if (Build.VERSION.SDK_INT < 34) {
            overridePendingTransition(2130772012, 2130772018);
        }
    }

    /**
     * Refreshes the output-photo strip and, when the batch's item count changed, records the batch
     * summary with a new count and update time.
     */
    public final void syncItemCount() {
        if (editorView == null || activeEntry == null) return;
        try {
            I1.t_2 state = ImageOps.getOutputPhotosState(loadWorkspaceJson());
            editorView.setOutputPhotos(state);
            if (state != null) {
                StudioHistoryEntry loaded = this.loadedProject;
                if (loaded != null && loaded.sourceCount != state.getArray("items").elements.size()) {
                    StudioHistoryEntry previous = this.loadedProject;
                    StudioHistoryEntry updated = this.loadedProject = new StudioHistoryEntry(
                        previous.projectId,
                        previous.launchSource,
                        previous.quickAction,
                        previous.sourcePath,
                        previous.sourceSha256,
                        state.getArray("items").elements.size(),
                        previous.createdAt,
                        System.currentTimeMillis()
                    );
                    projectStore.recordHistory(updated);
                }
            }
        } catch (Exception exception) {
            editorView.showMessage(exception.getMessage());
        }
    }

    /**
     * Cancels the running render and removes both posted runnables, clearing their fields so
     * scheduleRender and commitEdit can post new ones.
     */
    public final void cancelPendingWork() {
        renderCancel.set(true);
        ImportFinishedNotifier scheduled = this.scheduledRender;
        if (scheduled != null) mainHandler.removeCallbacks(scheduled);
        this.scheduledRender = null;
        pendingRenderLayer = null;
        needsRender = false;
        BackgroundImportTask delayed = this.delayedTask;
        if (delayed != null) mainHandler.removeCallbacks(delayed);
        this.delayedTask = null;
    }

    /**
     * Marks that a render should follow the session tasks, disables the cutout sheet's confirm
     * button and renders at once when no task is outstanding.
     */
    public final void startPicking() {
        if (!destroyed && cutoutSheet != null && activeEntry != null) {
            resumeAfterTasks = true;
            pendingCallbacks.clear();
            cutoutSheet.confirmButton().setEnabled(false);
            if (pendingTasks == 0) requestRender();
        }
    }

    /**
     * Wraps the change with the queued layers and viewport metrics, then dispatches it or, during
     * a dispatch, appends it to queuedExports.
     */
    public final void enqueueChange(StickerConfig before, StickerConfig after, boolean snapshot) {
        if (activeEntry != null && editorView != null && workspaceFiles != null && directionalSet == null) {
            ArrayList layers = queuedLayers;
            ExportJob job = new ExportJob(before, after, new ArrayList<>(layers), snapshot, editorView.viewportMetrics());
            layers.clear();
            if (dispatchInFlight) {
                queuedExports.addLast(job);
                return;
            }
            dispatchExport(job);
        }
    }

    /**
     * Only the matching render clears the token, but a render is rescheduled either way.
     */
    public final void clearRenderToken(int token) {
        if (renderTokenId == token) renderTokenId = 0;
        scheduleRender(0L);
    }

    /**
     * Copies the picked image into the studio's Sources directory under the project id and returns
     * it.
     */
    public final File copySourceToCache(Uri uri, String projectId) throws IOException {
        File directory = new File(studioDirectory(), "Sources");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create Image Studio source directory");
        }
        File target = createSourceFile(uri, projectId);
        String extension = extensionForMime(getContentResolver().getType(uri));
        // An existing non-empty copy of at most 512 MiB (536870912 bytes) is reused without
        // reading the provider.
        if (target.isFile() && target.length() > 0L && target.length() <= 536870912L) {
            return target;
        }
        File staged = new File(directory, projectId + "." + extension + ".tmp");
        if (staged.exists() && !staged.delete()) {
            throw new IOException("Unable to clear staged Image Studio source");
        }
        // Data goes to a .tmp file in 256 KiB reads, is synced to disk and then renamed, so the
        // target only ever holds a complete copy.
        try (InputStream input = getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(staged)) {
            if (input == null) throw new IOException("Image provider returned no data");
            byte[] buffer = new byte[256 * 1024];
            long total = 0L;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) continue;
                total += read;
                // For example a 600 MiB source fails once the running total passes 536870912
                // bytes, and the partial file is deleted.
                if (total > 536870912L) {
                    throw new IOException("Image Studio source exceeds its byte limit");
                }
                output.write(buffer, 0, read);
            }
            if (total <= 0L) throw new IOException("Image Studio source is empty");
            output.flush();
            output.getFD().sync();
        } catch (IOException exception) {
            staged.delete();
            throw exception;
        }
        if (!staged.renameTo(target)) {
            staged.delete();
            throw new IOException("Unable to commit Image Studio source");
        }
        return target;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Photos added to an output batch import in a StudioTask; ignored without a batch, while a
        // panel is busy or when nothing was picked.
        if (requestCode == 4612) {
            if (resultCode == RESULT_OK && intent != null) {
                ArrayList uris = extractUris(intent);
                int flags = intent.getFlags();
                if (loadedProject != null && activeEntry != null && !panelBusy && !uris.isEmpty()) {
                    StudioHistoryEntry entry = activeEntry;
                    CollageEditorView view = editorView;
                    view.setBusy(true);
                    StudioTask task = new StudioTask(this, uris, flags, entry, view);
                    renderExecutor.execute(task);
                }
            }
        } else if (requestCode == 7205) {
            // Returning from a tool screen touches its history entry whatever the result; a failed
            // touch is ignored.
            String projectId = pendingPhotoEditorProject;
            pendingPhotoEditorProject = null;
            if (projectId != null) {
                try {
                    projectStore.touchHistory(System.currentTimeMillis(), projectId);
                } catch (IOException ignored) {
                }
            }
        } else if (requestCode == 7203) {
            // Layer import state is read and cleared before any check, so a cancelled picker frees
            // the next import.
            String operation = layerImportOperation;
            String selectedLayer = layerImportSelection;
            StickerConfig importLayer = layerImportLayer;
            if (importLayer == null) {
                // After recreation the layer itself is not restored, only its operation and
                // selection, so the current edit stands in.
                importLayer = currentLayer;
            }
            layerImportOperation = null;
            layerImportSelection = null;
            layerImportLayer = null;
            if (resultCode == RESULT_OK && intent != null && operation != null
                && importLayer != null && activeEntry != null && editorView != null) {
                ArrayList sources = extractUris(intent);
                if (!sources.isEmpty()) {
                    int flags = intent.getFlags();
                    if (("add".equals(operation) || "replace".equals(operation))
                        && !sources.isEmpty()
                        && activeEntry != null
                        && editorView != null) {
                        // Replacing a layer needs exactly one image.
                        if ("replace".equals(operation) && sources.size() != 1) {
                            editorView.showMessage(getString(2131690154));
                            return;
                        }
                        // Only the read and write grant bits of the result are persisted; a
                        // provider that refuses leaves the URI without a lasting grant.
                        int permissions = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        for (Object value : sources) {
                            Uri source = (Uri) value;
                            try {
                                getContentResolver().takePersistableUriPermission(source, permissions);
                            } catch (SecurityException ignored) {
                            }
                        }
                        int token = ++layerImportRequests;
                        StudioHistoryEntry entry = activeEntry;
                        CollageEditorView view = editorView;
                        view.setBusy(true);
                        PanelLoadTask runnable = new PanelLoadTask(
                            this,
                            importLayer,
                            sources,
                            selectedLayer,
                            operation,
                            token,
                            entry,
                            view
                        );
                        singleThreadExecutor.execute(runnable);
                    }
                }
            }
        } else if (requestCode == 7204) {
            boolean scoped = backgroundImportPending;
            boolean blurredBackground = backgroundImportBlurred;
            StickerConfig importLayer = backgroundImportLayer;
            if (importLayer == null) {
                importLayer = currentLayer;
            }
            backgroundImportPending = false;
            backgroundImportBlurred = false;
            backgroundImportLayer = null;
            if (resultCode == RESULT_OK && intent != null
                && intent.getData() != null && scoped
                && importLayer != null
                && activeEntry != null
                && editorView != null) {
                Uri source = intent.getData();
                int flags = intent.getFlags();
                if (source != null && activeEntry != null && editorView != null) {
                    // Non-cutout imports must still target a collage background key or a
                    // background type.
                    if (!"cutout".equals(importLayer.backend)) {
                        String secondary = importLayer.secondary;
                        if (!CompactStateBridge.isCollageBackgroundKey(secondary)
                            && !MaskTools.BACKGROUND_TYPES.contains(secondary)) {
                            return;
                        }
                    }
                    int permissions = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        getContentResolver().takePersistableUriPermission(source, permissions);
                    } catch (SecurityException ignored) {
                    }
                    int token = ++backgroundImportRequests;
                    StudioHistoryEntry entry = activeEntry;
                    CollageEditorView view = editorView;
                    view.setBusy(true);
                    BackgroundImportTask runnable = new BackgroundImportTask(
                        this,
                        importLayer,
                        source,
                        entry,
                        blurredBackground,
                        token,
                        view
                    );
                    singleThreadExecutor.execute(runnable);
                }
            }
        } else if (requestCode == 7202) {
            ImportSheet sheet = cutoutSheet;
            if (resultCode == RESULT_OK && intent != null && intent.getData() != null
                && sheet != null && sheet.isAwaitingImage()) {
                // The cutout sheet imports only while it is still waiting for an image.
                sheet.importImage(intent.getData(), cutoutFlag);
            }
        } else if (requestCode == 7201) {
            ProjectInfo item = pendingTool;
            pendingTool = null;
            if (resultCode == RESULT_OK && intent != null && item != null) {
                String action = item.id;
                ArrayList sources = extractUris(intent);
                boolean collage;
                try {
                    // Route kind 2 is a collage and needs between its layout's minimum and 12
                    // images, otherwise a toast shows both bounds.
                    collage = ImageOps.resolveEditorLaunch(action).kind == 2;
                } catch (IllegalArgumentException ignored) {
                    collage = false;
                }
                if (collage) {
                    if (!sources.isEmpty()) {
                        int flags = intent.getFlags();
                        String layout;
                        try {
                            layout = CollageTemplates.modeFromQuickAction(action);
                        } catch (IllegalArgumentException ignored) {
                            return;
                        }
                        int minimum = CollageTemplates.minimumSources(layout);
                        CollageTemplates.maximumSources(layout);
                        if (sources.size() >= minimum && sources.size() <= 12) {
                            int permissions = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            for (Object permissionUri : sources) {
                                Uri source = (Uri) permissionUri;
                                try {
                                    getContentResolver().takePersistableUriPermission(source, permissions);
                                } catch (SecurityException ignored) {
                                }
                            }
                            Toolbox box = toolbox;
                            box.pageCount = Math.max(1, sources.size());
                            box.setActive(true);
                            box.updateCounter(0, box.pageCount);
                            singleThreadExecutor.execute(new ProjectImportTask(this, sources, item, 1));
                            return;
                        }
                        toolbox.showToast(
                            getString(2131689781),
                            getString(2131689780, Integer.valueOf(minimum), Integer.valueOf(12))
                        );
                    }
                    return;
                }
                // Every tool except resize and format conversion imports only the first picked
                // image.
                if (!"resize".equals(action) && !"formatConversion".equals(action)) {
                    if (!sources.isEmpty()) {
                        Uri source = (Uri) sources.get(0);
                        int permissions = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            getContentResolver().takePersistableUriPermission(source, permissions);
                        } catch (SecurityException ignored) {
                        }
                        Toolbox box = toolbox;
                        box.pageCount = Math.max(1, 1);
                        box.setActive(true);
                        box.updateCounter(0, box.pageCount);
                        singleThreadExecutor.execute(new StudioTaskRunner(this, source, item, 0));
                    }
                } else if (!sources.isEmpty()) {
                    int flags = intent.getFlags();
                    // Resize and format conversion accept 1 to 12 images as one batch import.
                    if (!sources.isEmpty() && sources.size() <= 12) {
                        int permissions = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        for (Object permissionUri : sources) {
                            Uri source = (Uri) permissionUri;
                            try {
                                getContentResolver().takePersistableUriPermission(source, permissions);
                            } catch (SecurityException ignored) {
                            }
                        }
                        Toolbox box = toolbox;
                        box.pageCount = Math.max(1, sources.size());
                        box.setActive(true);
                        box.updateCounter(0, box.pageCount);
                        singleThreadExecutor.execute(new ProjectImportTask(this, sources, item, 0));
                    } else {
                        toolbox.showToast(getString(2131689961), getString(2131689960, Integer.valueOf(12)));
                    }
                }
            }
        }
    }

    /**
     * Back closes the innermost open thing first: cutout editor, panel work (cancelled), cutout
     * sheet, dialog, context menu, visible overlay, color picker, detail panel, and then the
     * project itself.
     */
    @Override
    public final void onBackPressed() {
        CutoutEditorController controller = cutoutController;
        if (controller != null) {
            controller.release();
            return;
        }
        if (panelBusy) {
            cancelSignal.set(true);
            return;
        }
        ImportSheet sheet = cutoutSheet;
        if (sheet != null) {
            sheet.handleBack();
            return;
        }
        CollageEditorView view = editorView;
        if (view != null) {
            ActiveDialog dialog = view.activeDialog;
            if (dialog != null) {
                view.closeDialog(dialog, null);
                return;
            }
            if (view.contextMenu != null) {
                view.closeContextMenu();
                return;
            }
            OverlayPanel overlay = view.overlayPanel;
            if (overlay != null && overlay.getVisibility() == 0) {
                overlay.dismiss();
                return;
            }
            if (view.colorPicker != null) {
                view.closeColorPicker();
                return;
            }
            ViewGroup group = view.detailPanel;
            if (group != null && view.currentPanel == group) {
                view.closeDetailPanel();
                return;
            }
            closeProject();
            return;
        }
        ToolboxSheetView sheetHost = sheetView;
        if (sheetHost != null) {
            BottomSheetBehavior behavior = sheetHost.behavior;
            int state = behavior.getState();
            // An expanded sheet drops to half-expanded, any other shown state dismisses it, and
            // only a hidden sheet lets the activity handle back.
            if (state == 3) {
                behavior.setState(6);
                return;
            }
            if (state != 5) {
                sheetHost.dismiss();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = GridCatalog.NAMES;
        // The grid catalog is loaded once per process under the class lock; a read failure throws
        // IllegalStateException and the activity does not start.
        synchronized (GridCatalog.class) {
            if (GridCatalog.STRUCTURES.isEmpty()) {
                try (InputStream stream = ProtectedResources.openResource(this, "CCDCamera/Resources/Collage/grid_structures.json")) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] bytes = new byte[8192];
                    int read;
                    while ((read = stream.read(bytes)) != -1) {
                        buffer.write(bytes, 0, read);
                    }
                    GridCatalog.load(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                } catch (IOException exception) {
                    throw new IllegalStateException("Grid catalog unavailable", exception);
                }
            }
        }
        projectStore = new ProjectStore(studioDirectory(), 0);
        sessionStore = new ProjectStore(new File(studioDirectory(), "Sessions"), 3);
        Toolbox box = new Toolbox(this);
        toolbox = box;
        box.listener = new StudioCallbacks(this);
        sheetView = new ToolboxSheetView(this, toolbox, new ImportFinishedNotifier(this, 5));
        installContentView();
        // Restores the fields onSaveInstanceState wrote, so picker results still find their
        // pending import after recreation.
        if (savedInstanceState != null) {
            pendingTool = ToolboxCatalog.findItem(savedInstanceState.getString("imageStudio.pendingTool"));
            activeProject = savedInstanceState.getString("imageStudio.activeProject");
            layerImportOperation = savedInstanceState.getString("imageStudio.layerImportOperation");
            layerImportSelection = savedInstanceState.getString("imageStudio.layerImportSelection");
            backgroundImportPending = savedInstanceState.getBoolean("imageStudio.backgroundImportPending", false);
            backgroundImportBlurred = savedInstanceState.getBoolean("imageStudio.backgroundImportBlurred", false);
            pendingPhotoEditorProject = savedInstanceState.getString("imageStudio.pendingPhotoEditorProject");
        }
        if (savedInstanceState != null) {
            String projectId = savedInstanceState.getString("imageStudio.workspaceProject");
            if (projectId != null && !projectId.trim().isEmpty()) {
                try {
                    ProjectStore store = this.projectStore;
                    List entries;
                    synchronized (ProjectStore.LOCK) {
                        ArrayList all = store.loadHistory();
                        // History is sorted by the extracted key, largest first, and copied under
                        // the store lock; the first entry with the saved id is reopened only if
                        // its source file still exists and is not empty.
                        all.sort(Comparator.comparingLong(new LongKeyExtractor(7)).reversed());
                        entries = Collections.unmodifiableList(new ArrayList<>(all));
                    }
                    for (StudioHistoryEntry entry : (List<StudioHistoryEntry>) entries) {
                        if (!projectId.equals(entry.projectId)) {
                            continue;
                        }
                        File source = new File(entry.sourcePath);
                        if (source.isFile() && source.length() > 0L) {
                            openProject(entry);
                        }
                        return;
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        // The session is saved before destroyed is set and the executors shut down, so the save
        // task is still queued.
        flushPendingSave();
        destroyed = true;
        CutoutEditorController controller = cutoutController;
        if (controller != null) {
            controller.release();
            cutoutController = null;
        }
        renderCancel.set(true);
        cancelSignal.set(true);
        renderEpoch++;
        panelRequestId++;
        renderGeneration++;
        historyRequest++;
        editRevision++;
        dispatchCount++;
        cancelPendingWork();
        layerImportRequests++;
        backgroundImportRequests++;
        pendingClose = false;
        pendingExport = false;
        currentLayer = null;
        dragBase = null;
        pendingPreviewEdit = null;
        activeControl = null;
        dispatchInFlight = false;
        exportAfterDispatch = false;
        perspectiveMode = null;
        activeExport = null;
        queuedExports.clear();
        deferredPanel = null;
        queuedBackend = null;
        deferredSecondary = null;
        deferredControl = null;
        layerImportLayer = null;
        backgroundImportLayer = null;
        queuedLayers.clear();
        resumeAfterTasks = true;
        pendingCallbacks.clear();
        ImportSheet sheet = cutoutSheet;
        if (sheet != null) {
            sheet.dismiss();
        }
        CollageEditorView view = editorView;
        if (view != null) view.release();
        cancelPendingWork();
        releaseBitmaps();
        // renderExecutor and saveExecutor finish queued work, including that save;
        // singleThreadExecutor drops queued imports and interrupts the running one.
        renderExecutor.shutdown();
        singleThreadExecutor.shutdownNow();
        saveExecutor.shutdown();
        ForkJoinPool.commonPool().execute(new ImportFinishedNotifier(this, 0));
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        flushPendingSave();
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        flushPendingSave();
        super.onSaveInstanceState(outState);
        ProjectInfo item = pendingTool;
        if (item != null) outState.putString("imageStudio.pendingTool", item.id);
        String project = activeProject;
        if (project != null) outState.putString("imageStudio.activeProject", project);
        StudioHistoryEntry entry = activeEntry;
        if (entry != null) outState.putString("imageStudio.workspaceProject", entry.projectId);
        String operation = layerImportOperation;
        if (operation != null) {
            outState.putString("imageStudio.layerImportOperation", operation);
        }
        String selection = layerImportSelection;
        if (selection != null) {
            outState.putString("imageStudio.layerImportSelection", selection);
        }
        if (backgroundImportPending) {
            outState.putBoolean("imageStudio.backgroundImportPending", true);
            outState.putBoolean("imageStudio.backgroundImportBlurred", backgroundImportBlurred);
        }
        String photoEditorProject = pendingPhotoEditorProject;
        if (photoEditorProject != null) {
            outState.putString("imageStudio.pendingPhotoEditorProject", photoEditorProject);
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Levels of 10 and above, running low and every background level, empty the cutout memory
        // budget.
        if (level >= 10) CutoutEditorController.MEMORY_BUDGET.evictAll();
    }

    public final void closeProject() {
        CutoutEditorController controller = cutoutController;
        if (controller != null) {
            if (controller.isBusy()) return;
            cutoutController.release();
        }
        // During a history step the close waits through pendingClose, and a pending export is
        // dropped.
        if (historyBusy) {
            pendingClose = true;
            pendingExport = false;
            return;
        }
        cancelSignal.set(true);
        panelBusy = false;
        loadingPanel = false;
        panelRequestId++;
        ImportSheet sheet = cutoutSheet;
        if (sheet != null) {
            sheet.dismiss();
            cutoutSheet = null;
        }
        // The session is saved before the view and project state are released.
        flushPendingSave();
        renderEpoch++;
        cancelPendingWork();
        renderCancel.set(true);
        renderTokenId = 0;
        CollageEditorView view = editorView;
        if (view != null) view.release();
        // The close task runs only while saveExecutor still accepts work.
        if (!saveExecutor.isShutdown()) saveExecutor.execute(new ImportFinishedNotifier(this, 6));
        stateJson = null;
        panelValues.clear();
        selectedTemplate = null;
        editorView = null;
        maskTouched = false;
        activeEntry = null;
        loadedProject = null;
        session = null;
        workspaceFiles = null;
        currentLayer = null;
        directionalSet = null;
        pendingTextStyle = null;
        dragBase = null;
        pendingPreviewEdit = null;
        activeControl = null;
        pendingKey = null;
        editRevision++;
        dispatchCount++;
        layerImportRequests++;
        backgroundImportRequests++;
        dispatchInFlight = false;
        exportAfterDispatch = false;
        perspectiveMode = null;
        activeExport = null;
        queuedExports.clear();
        deferredPanel = null;
        queuedBackend = null;
        deferredSecondary = null;
        deferredControl = null;
        layerImportOperation = null;
        layerImportSelection = null;
        layerImportLayer = null;
        backgroundImportPending = false;
        backgroundImportBlurred = false;
        backgroundImportLayer = null;
        queuedLayers.clear();
        activeProject = null;
        releaseBitmaps();
        // The toolbox sheet becomes the content again.
        installContentView();
    }

    /**
     * Starts delivering the current render once, passing whether a session save failed; ignored
     * after destroy or while a delivery runs.
     */
    public final void requestRender() {
        if (destroyed || exportInFlight) return;
        StudioHistoryEntry entry = activeEntry;
        if (entry == null) return;
        ImageStudioWorkspace files = workspaceFiles;
        if (files == null) return;
        exportInFlight = true;
        int generation = renderGeneration;
        boolean failed = exportFailed;
        BitmapDeliveryTask runnable = new BitmapDeliveryTask(this, entry, files, generation, failed);
        renderExecutor.execute(runnable);
    }

    /**
     * Switches the open project to another tool's backend, loading its panel in a PanelOpenTask.
     */
    public final void openTool(String action) {
        if (activeEntry == null || editorView == null || toolbox.active || historyBusy) return;
        // Like deferred panels, a backend switch waits until the in-flight dispatch completes.
        if (dispatchInFlight) {
            queuedBackend = action;
            return;
        }
        ProjectInfo item = ToolboxCatalog.findItem(action);
        WorkspaceRoute route = null;
        try {
            route = ImageOps.resolveEditorLaunch(action);
        } catch (IllegalArgumentException ignored) {
        }
        if (item == null || route == null) {
            editorView.showMessage(getString(2131690154));
            return;
        }
        int kind = route.kind;
        // A collage needs a stored collage project for this id; without one a message shows and
        // the image picker opens instead.
        if (kind == 2) {
            String projectId = activeEntry.projectId;
            boolean recoverable = false;
            try {
                recoverable = new ProjectStore(new File(studioDirectory(), "Projects/Collage"), 2).hasProject(projectId);
            } catch (IOException ignored) {
            }
            if (!recoverable) {
                editorView.showMessage(getString(2131690159));
                launchPendingTool(item);
                return;
            }
        }
        if (activeEntry == null || session == null || workspaceFiles == null
            || cutoutSheet != null || loadingPanel) return;
        String targetPanel;
        // Route kinds 1 to 7 map to the backend keys of panelToBackend's results.
        switch (kind) {
            case 1:
                targetPanel = "PHOTO_EDITOR";
                break;
            case 2:
                targetPanel = "COLLAGE";
                break;
            case 3:
                targetPanel = "CUTOUT";
                break;
            case 4:
                targetPanel = "PRIVACY";
                break;
            case 5:
                targetPanel = "DESIGN";
                break;
            case 6:
                targetPanel = "ENHANCEMENT";
                break;
            case 7:
                targetPanel = "OUTPUT";
                break;
            default:
                throw null;
        }
        try {
            String sourceJson = workspaceFiles.loadProject(targetPanel, action);
            // The edit begins in the session and the session is saved before the background load
            // starts.
            session.beginEdit(targetPanel, action, sourceJson);
            pendingHistoryApplyTarget = targetPanel;
            pendingPanelKey = action;
            loadingPanel = true;
            int request = ++panelRequestId;
            StudioHistoryEntry entry = activeEntry;
            File directory = studioDirectory();
            sessionStore.saveWorkspaceSession(session);
            CollageEditorView view = editorView;
            if (view != null) {
                view.showMessage(getString(2131689888));
            }
            singleThreadExecutor.execute(new PanelOpenTask(this, entry, action, route, targetPanel, directory, request));
        } catch (Exception exception) {
            loadingPanel = false;
            WorkspaceSession current = session;
            current.pendingEdit = null;
            current.touch();
            pendingHistoryApplyTarget = null;
            pendingPanelKey = null;
            CollageEditorView view = editorView;
            if (view != null) {
                view.showMessage(getString(2131690023));
            }
        }
    }

    /**
     * Rolls back a panel open that failed, saving the session without its pending edit; stale
     * requests do nothing.
     */
    public final void failPanelOpen(int request) {
        if (request != panelRequestId) return;
        loadingPanel = false;
        WorkspaceSession current = session;
        if (current != null) {
            current.pendingEdit = null;
            current.touch();
            try {
                sessionStore.saveWorkspaceSession(session);
            } catch (IOException ignored) {
            }
        }
        pendingHistoryApplyTarget = null;
        pendingPanelKey = null;
        CollageEditorView view = editorView;
        if (view != null) {
            view.showMessage(getString(2131690023));
        }
    }

    /**
     * Completes one session task; results from another generation, another flag or after destroy
     * are ignored.
     */
    public final void onSessionSaved(int generation, AtomicBoolean token, DisplayCutoutPatch result, IOException error) {
        if (destroyed || generation != renderGeneration || token != renderToken) return;
        pendingTasks = Math.max(0, pendingTasks - 1);
        if (result != null) {
            WorkspaceSession saved = session = (WorkspaceSession) result.payload;
            CollageEditorView view = editorView;
            if (view != null) view.setSession(saved);
        }
        ArrayList callbacks = pendingCallbacks;
        // The first error stops confirmation and switches the finish to a render resume, dropping
        // queued callbacks.
        if (error != null && !exportFailed) {
            exportFailed = true;
            resumeAfterTasks = true;
            callbacks.clear();
            ImportSheet sheet = cutoutSheet;
            if (sheet != null) sheet.confirmButton().setEnabled(false);
        }
        if (pendingTasks <= 0) {
            if (resumeAfterTasks) {
                requestRender();
                return;
            }
            // Callbacks run from a copy after the list is cleared, so callbacks queued while they
            // run wait for the next completion.
            ArrayList queued = new ArrayList<>(callbacks);
            callbacks.clear();
            for (Object callback : queued) ((Runnable) callback).run();
        }
    }

    public final File studioDirectory() {
        return new File(getFilesDir(), "MMCameraLibrary/Local/image-studio");
    }

    /**
     * Any other SOURCE extra value, or none, counts as the camera toolbar.
     */
    public final String launchSource() {
        if ("mmLibrary".equals(getIntent().getStringExtra("com.mm.camera.imageStudio.extra.SOURCE"))) {
            return "mmLibrary";
        }
        return "cameraToolbar";
    }

    /**
     * Returns the panel's saved compact draft or creates one from the source, the privacy one as a
     * privacy workspace.
     */
    public final String buildCompactDraft(
        StudioHistoryEntry entry,
        String editorPanel,
        String selectedFeature,
        double[] overlaySize
    ) throws IOException {
        String requested = selectedFeature;
        String backend = panelToBackend(editorPanel);
        boolean design = "DESIGN".equals(backend);
        String targetEditor = "stickersFrames";
        // Picks the editor: collage designs use stickersFrames, masks keep a known mask feature or
        // use mosaicMask, enhance falls back to "dehaze", adjust uses "photoColor", cutout panels
        // fall back to "transparentBackground", and other panels keep the feature.
        if (!design || !ToolKinds.isCollage(entry.quickAction)) {
            if ("mask".equals(editorPanel)) {
                targetEditor = "mosaicMask";
                if ("mosaicMask".equals(selectedFeature) || "blurMask".equals(selectedFeature)
                    || "brushMask".equals(selectedFeature) || "objectRemoval".equals(selectedFeature)) {
                    targetEditor = requested;
                }
            } else if (!"cutout".equals(editorPanel) && !"background".equals(editorPanel)) {
                if (!"layers".equals(editorPanel) && !"text".equals(editorPanel) && !"transform".equals(editorPanel)) {
                    if ("enhance".equals(editorPanel)) {
                        targetEditor = EnhancementActions.supported.contains(selectedFeature) ? requested : "dehaze";
                    } else if ("adjust".equals(editorPanel)) {
                        targetEditor = "photoColor";
                    } else {
                        targetEditor = requested;
                    }
                } else {
                    targetEditor = "textDesign".equals(selectedFeature) ? requested : "stickersFrames";
                }
            } else {
                targetEditor = ImageStudioProject.isCutoutQuickAction(selectedFeature) ? requested : "transparentBackground";
            }
        }
        String draft = workspaceFiles.loadProject(backend, targetEditor);
        if (draft == null) {
            String collageFeature = "freeformCollage";
            String sourcePath = entry.sourcePath;
            String projectId = entry.projectId;
            EditorSource source = EditorSource.createPhoto(this, sourcePath, null, projectId);
            String sourceHash = entry.sourceSha256;
            // New drafts need the source hash to match the entry.
            if (!sourceHash.equals(source.hash)) {
                throw new IOException("Image Studio compact source changed");
            }
            long timestamp = System.currentTimeMillis();
            switch (backend) {
                case "OUTPUT":
                    draft = PhotoCorrections.buildExportRecipe(
                        ExportPresets.defaultExport(source.getScaledWidth(), source.getScaledHeight()),
                        targetEditor,
                        source.getScaledWidth(),
                        source.getScaledHeight()
                    );
                    break;
                case "PRIVACY": {
                    int width = source.getScaledWidth();
                    int height = source.getScaledHeight();
                    I1.t_2 privacyProjection = ImageStudioProject.createPrivacyProject(
                        entry.projectId,
                        entry.launchSource,
                        targetEditor,
                        entry.sourcePath,
                        entry.sourceSha256,
                        width,
                        height,
                        timestamp
                    ).document.root.deepCopy();
                    // Privacy drafts drop every privacyMask layer and make the remaining recipe
                    // the initial history recipe.
                    I1.t_2 privacyRecipe = privacyProjection.getObject("recipe");
                    I1.p_2 retainedLayers = new I1.p_2();
                    for (Object item : privacyRecipe.getArray("layers").elements) {
                        I1.q_2 layer = (I1.q_2) item;
                        if (!"privacyMask".equals(layer.asObject().get("kind").asString())) {
                            retainedLayers.add(layer.deepCopy());
                        }
                    }
                    privacyRecipe.put(retainedLayers, "layers");
                    privacyProjection.getObject("history").put(privacyRecipe.deepCopy(), "initialRecipe");
                    draft = ImageStudioProject.openPrivacyWorkspace(privacyProjection.toString()).document.toJson();
                    break;
                }
                case "ENHANCEMENT": {
                    int width = source.getScaledWidth();
                    int height = source.getScaledHeight();
                    I1.t_2 enhancementProjection = JsonText.parse(ImageStudioProject.createEnhancementProject(
                        entry.projectId,
                        entry.launchSource,
                        targetEditor,
                        entry.sourcePath,
                        entry.sourceSha256,
                        width,
                        height,
                        timestamp
                    ).document.toJson()).asObject();
                    // Enhancement drafts start with an empty enhancement list, recorded as the
                    // initial history recipe.
                    I1.t_2 enhancementRecipe = enhancementProjection.getObject("recipe");
                    enhancementRecipe.put(new I1.p_2(), "enhancements");
                    enhancementProjection.getObject("history").put(enhancementRecipe.deepCopy(), "initialRecipe");
                    draft = ImageStudioProject.openEnhancementWorkspace(enhancementProjection.toString()).document.toJson();
                    break;
                }
                case "COLLAGE": {
                    try {
                        // The collage feature is the requested one only when its layout needs at
                        // most one source, since one source is all the draft gets; otherwise
                        // "freeformCollage".
                        if (CollageTemplates.minimumSources(CollageTemplates.modeFromQuickAction(targetEditor)) <= 1) {
                            collageFeature = targetEditor;
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                    int width = source.getScaledWidth();
                    int height = source.getScaledHeight();
                    List initialSources = Collections.singletonList(
                        new ImageStudioCollageProject.Source(entry.sourcePath, sourceHash, width, height)
                    );
                    draft = ImageStudioCollageProject.create(
                        entry.projectId,
                        entry.launchSource,
                        collageFeature,
                        initialSources,
                        timestamp
                    ).toJson();
                    break;
                }
                case "CUTOUT": {
                    int width = source.getScaledWidth();
                    int height = source.getScaledHeight();
                    draft = ImageStudioProject.createCutoutProject(
                        entry.projectId,
                        entry.launchSource,
                        targetEditor,
                        entry.sourcePath,
                        entry.sourceSha256,
                        width,
                        height,
                        timestamp
                    ).document.toJson();
                    break;
                }
                case "DESIGN": {
                    int width = source.getScaledWidth();
                    int height = source.getScaledHeight();
                    String placeholder = StringResources.get(this, "image_studio.tap_to_edit_text");
                    IdentifierHelper cache = DesignRenderer.pathCache;
                    draft = ImageStudioProject.createTextPosterProject(
                        entry.projectId,
                        entry.launchSource,
                        targetEditor,
                        entry.sourcePath,
                        entry.sourceSha256,
                        width,
                        height,
                        timestamp,
                        placeholder,
                        cache
                    ).document.toJson();
                    break;
                }
                case "PHOTO_EDITOR":
                    draft = EditProject.fromLegacyMetadata(projectId, "photo", source.toDescriptor()).toJson();
                    break;
                default:
                    throw new IOException("Unknown compact backend");
            }
            // A new text design is sized to the preview and saved; other new drafts are returned
            // without saving.
            if ("textDesign".equals(entry.quickAction) && "textDesign".equals(targetEditor)
                && "DESIGN".equals(backend) && overlaySize != null) {
                ImageStudioProject seeded = ImageStudioProject.openRecipeProject(draft);
                double viewWidth = overlaySize[0];
                double viewHeight = overlaySize[1];
                double density = overlaySize[2];
                IdentifierHelper cache = DesignRenderer.pathCache;
                if (viewWidth <= 0.0 || viewHeight <= 0.0) {
                    throw new IllegalArgumentException("Text preview is not ready");
                }
                StudioProject document = seeded.document;
                I1.t_2 root = JsonText.parse(document.toJson()).asObject();
                I1.t_2 canvas = root.getObject("recipe").getObject("canvas");
                double pixelWidth = canvas.get("pixelWidth").asDouble();
                double pixelHeight = canvas.get("pixelHeight").asDouble();
                double scale = Math.min(viewWidth / pixelWidth, viewHeight / pixelHeight);
                // Font size that renders at a fixed on-screen size for the current preview scale.
                double fontSize = Math.max(8.0, Math.min(65536.0, 28000.0 * density / (Math.min(pixelWidth, pixelHeight) * scale)));
                DesignLayers layers = seeded.readLayerState();
                Layer text = TextLayout.primaryText(layers, null, null);
                if (text != null) {
                    Layer fitted = TextLayout.fit(seeded, text.withSize(fontSize), null, cache);
                    double width = fitted.width;
                    double height = fitted.height;
                    // The fitted text is centred on 0.5, 0.5 in the units of its own width and
                    // height.
                    seeded.updateLayers(layers.replaceLayer(fitted.withBounds(0.5 - width / 2.0, 0.5 - height / 2.0, width, height)), 0L);
                    root.put(JsonText.parse(document.toJson()).asObject().get("recipe"), "recipe");
                    // History restarts from the fitted recipe with no recipes and cursor -1.
                    I1.t_2 history = root.getObject("history");
                    history.put(root.get("recipe").deepCopy(), "initialRecipe");
                    history.put(new I1.p_2(), "recipes");
                    history.putNumber("cursor", -1);
                    seeded = ImageStudioProject.openRecipeProject(root.toString());
                }
                draft = seeded.document.toJson();
                workspaceFiles.saveProject(backend, targetEditor, draft);
            }
            if (draft == null) throw new IOException("Compact backend draft is unavailable");
        }
        return "PRIVACY".equals(backend)
            ? ImageStudioProject.openPrivacyWorkspace(draft).toJsonString()
            : draft;
    }

    public final void startWorkspaceRender(
        StudioHistoryEntry entry,
        CollageEditorView view,
        int request,
        String selectedFeature,
        String changedKey,
        boolean fullResolution,
        boolean applyHistory
    ) {
        // Records the request as the running render and the control it renders for, which
        // commitEdit uses to avoid cancelling a continuing drag.
        view.renderIndicator.reset();
        this.renderTokenId = request;
        String control = renderedControl = activeControl;
        boolean updateOverlay = fullResolution || view.preview == null;
        // A full or first preview is limited to the smaller of the frame limit and renderLimit,
        // for example 960 against 4096 gives 960; otherwise renderLimit applies.
        int overlayLimit = updateOverlay
            ? Math.min(frameSize.limit, renderLimit)
            : renderLimit;
        long revision = view.revision;
        // Each render gets its own cancel flag, which becomes renderCancel, so cancelling later
        // renders stops only this one.
        AtomicBoolean cancel = renderCancel = new AtomicBoolean();
        String compactProjection = stateJson;
        // State and panel documents are captured now, so later edits do not change this render's
        // inputs.
        HashMap panelProjections = new HashMap<>(panelValues);
        boolean masksChanged = maskTouched;
        String template = selectedTemplate;
        ImageStudioWorkspace files = workspaceFiles;
        boolean privacy = "mask".equals(view.activeTool);
        double[] overlaySize = view.viewportMetrics();
        WorkspaceSession currentSession = session;
        String tool = currentSession == null ? entry.quickAction : currentSession.currentQuickAction;
        saveExecutor.execute(new WorkspacePreviewTask(
            this,
            request,
            compactProjection,
            files,
            tool,
            masksChanged,
            panelProjections,
            template,
            applyHistory,
            changedKey,
            overlaySize,
            privacy,
            selectedFeature,
            cancel,
            entry,
            overlayLimit,
            fullResolution,
            control,
            view,
            updateOverlay,
            revision
        ));
    }
}
