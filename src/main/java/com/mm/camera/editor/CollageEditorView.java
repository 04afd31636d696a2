/*
 * Builds the studio workspace as a FrameLayout that draws the photo itself in onDraw, scaled into
 * canvasBounds and then zoomed and panned by touchState. canvasBounds is recomputed by
 * updateImageBounds from the shown bitmap and the height left above panelHost. Sheets opened with
 * showPanel go into canvasContainer, which also carries the dim behind them, while panelHost holds
 * bottomBar2, the hidden cell-action row and the three hidden cutout buttons. An edit arrives as a
 * StickerConfig through showEdit, which sets activeTool and currentTool; changes go back to the
 * activity through notifyEdit and setActiveTool, and they go only while that tool pair is set and
 * the view is not released. The busy and lock flags feed updateControlVisibility, renderGeneration
 * is bumped each time the preview or render context is dropped, and release tears everything down
 * once.
 */
package com.mm.camera.editor;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.VelocityTracker;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import app.camera.state.CaptureProfile;
import app.editor.ActionRunnable;
import app.editor.BottomMenu;
import app.editor.BottomMenuCallback;
import app.editor.ColorPickerView;
import app.editor.ColorSamplerView;
import app.editor.CommandConsumer;
import app.editor.CompactPanelView;
import app.editor.CompactValue;
import app.editor.CutoutStepRunnable;
import app.editor.DesignLayers;
import app.editor.EditSession;
import app.editor.EditorUpdateTask2;
import app.editor.Layer;
import app.editor.MaskBrushPanel;
import app.editor.MoreSheetView;
import app.editor.PanelCatalog;
import app.editor.PrivacyScene;
import app.editor.SheetDragLayout;
import app.editor.StickerConfig;
import app.editor.StudioCallbacks;
import app.editor.TextStylePanel;
import app.editor.ToolOption;
import app.editor.TouchInterceptWebView;
import app.editor.ViewTransform;
import app.editor.WorkspaceSession;
import studio.ActiveDialog;
import studio.OverlayPanel;
import studio.PanelHost;

/**
 * The Image Studio's workspace view: the canvas with the rendered photo, the sheets and panels
 * shown over it, and the tool panels below. It forwards edits to the activity through
 * editListener and notifyEdit; the activity hands it bitmaps, documents and sessions.
 */
public class CollageEditorView extends FrameLayout {
    /** Colour of the canvas area around the photo. */
    public static final int CANVAS_COLOR = Color.rgb(18, 17, 20);

    /**
     * The owning activity; notifyEdit, setActiveTool, openSection, showEntry and processSource
     * call into it.
     */
    public ImageStudioActivity host;
    /** The quick action the workspace was opened for (the toolbox item). */
    public final String quickAction;
    /**
     * Fills the whole view. Sheets from showPanel are added here, and its background colour is the
     * dim drawn behind them.
     */
    public final SheetDragLayout canvasContainer;
    /**
     * Either the host passed to the constructor or a new one. The constructor moves it here from
     * any earlier parent, and release removes it only when keepPanel is set.
     */
    public final PanelHost panelHost;
    /**
     * The same bar is also stored as colorPanel2, actionRow and cutoutPanel.
     * updateControlVisibility sets its enabled state, and saveScrollPosition reads its scroll.
     */
    public final CompactPanelView bottomBar2;
    /**
     * onDraw applies its offset and scale. Its activeIndex drives resolvePhotoKey and
     * toggleBottomPanel, and clearSelection resets it to -1.
     */
    public final CanvasTouchState touchState = new CanvasTouchState();
    /**
     * Its scale, offsetX and offsetY are what exportLayerState reports as the photo matrix.
     */
    public final ViewTransform layerStack = new ViewTransform();
    /**
     * Its bounds are a copy of canvasBounds, refreshed at the end of each updateImageBounds.
     */
    public final MaskGesture gestureDetector = new MaskGesture();
    public final LayoutSelection layoutSelection = new LayoutSelection();
    public final RenderIndicator renderIndicator = new RenderIndicator();
    /** The area the photo is fitted into, inside the insets and above the panels. */
    public final RectF canvasBounds = new RectF();
    /** Rendered overlays by layer cache key, oldest first; CameraTask 13 caps them at 32 MiB. */
    public final LinkedHashMap<String, Bitmap> overlayBitmapCache = new LinkedHashMap<>();
    /** Laid-out text by "text:" layer key. */
    public final Map<String, Object> cachedStateKey = new LinkedHashMap<>();
    /**
     * Holds the value given to setOutputPhotos under the key "outputPhotos".
     */
    public final LinkedHashMap<String, Object> editorState = new LinkedHashMap<>();
    /** Background keys whose colours the user picked, so a panel refresh keeps them. */
    public final Set<String> lockedKeys = new HashSet<>();
    /**
     * Anti-aliasing plus bitmap filtering, so the photo and mask stay smooth when drawContent
     * scales them into canvasBounds.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * setSession also copies this into activeLayerTool, which closeDetailPanel marks as no longer
     * showing its detail.
     */
    public WorkspaceSession session;
    public WorkspaceSession activeLayerTool;
    public EditSession currentSession;
    public PreviewHandle previewHandle;
    public StudioCallbacks editListener;
    /**
     * Stores bottomBar2's scroll offset per activeTool and currentTool pair (saveScrollPosition).
     */
    public CaptureProfile cacheStore;
    public widget.SliderRow sourceResolver;
    public ExecutorService executor;
    public BitmapCache bitmapCache;
    /**
     * cancelPendingWork cancels it when it is a Future; resetRenderContext only drops it.
     */
    public Object renderJob;
    public Object fetchTask;
    public Object activeTask;
    public File projectDir;
    /** Path of the project's current render state file. */
    public String path;

    /**
     * The open top panel; currentTool is its secondary. notifyEdit sends nothing while either of
     * them is null.
     */
    public String activeTool;
    public String currentTool;
    /** The focused control handed to openPanel with the current panel. */
    public String defaultName;
    /**
     * Set to the same value as currentTool in every setActiveTool call.
     */
    public String pendingTool;
    /**
     * setCurrentPanel("layout") opens this as the secondary in place of the catalogue default when
     * it is set.
     */
    public String pendingLayout;
    /**
     * Always stored through PanelCatalog.normalizeLayoutKey, by showEdit for collage edits and by
     * setActiveTool while the layout panel is open.
     */
    public String layoutMode;
    /**
     * When set, showColorPicker edits this key in place of the collage colour keys.
     */
    public String gradientColorKey;
    public String activeCategory;
    public String activeSubcategory;
    public String selectedLayerId;
    public String busyText;
    /**
     * setBusy(false) clears this together with busyText.
     */
    public long busyUntil;
    /**
     * notifyEdit stamps this 120 ms ahead of the current uptime clock.
     */
    public long lastUpdateTime;
    /**
     * showDesign stores one more than the revision it is given.
     */
    public long revision;
    public long documentStamp;

    public DesignLayers activeDocument;
    /** The document before the current drag began; onReset returns to it. */
    public DesignLayers currentRegion;
    public StickerConfig backgroundParams;
    public StickerConfig shownEdit;
    /**
     * Parsed from the document of a collage edit by showEdit. beforeState is its state at that
     * moment, and activeIndex is set to that state's layer count.
     */
    public ImageStudioCollageProject collageProject;
    public ImageStudioCollageProject.State beforeState;
    public String recipeSource;
    public String documentState;

    /**
     * setImages sets this together with preview and maskBitmap. release and resetPreview only drop
     * these references and never recycle them.
     */
    public Bitmap originalBitmap;
    public Bitmap preview;
    public Bitmap maskBitmap;
    /** The bitmap drawn on the canvas. */
    public Bitmap previewBitmap;
    /** The fast-path preview frame of ApplyBitmapRunnable. */
    public Bitmap previewBitmap2;
    /** The latest full preview; colour samplers read it. */
    public Bitmap previewBitmap3;
    public PrivacyScene privacyScene;

    public View bottomPanel;
    public View overlayView;
    public View activePanel;
    public View currentLayer;
    public View colorPanel;
    public View textAssetsPanel;
    public View editSession;
    public View cropView;
    public View colorPicker;
    public View contextMenu;
    public View currentPanel;
    public View galleryPicker;
    public View applyButton;
    public View overlayMask;
    public View extraButtonB;
    public ViewGroup detailPanel;
    public MoreSheetView effectPanel;
    public OverlayPanel overlayPanel;
    public FrameLayout frameOverlay;
    public TextView hintView;
    public TextView messageView;
    public ColorSamplerView eyedropperView;
    public MaskBrushPanel footerView;
    public TouchInterceptWebView collageSource;
    public RenderedTile adapter;
    public RenderedTile controller;
    public CompactPanelView colorPanel2;
    public CompactPanelView actionRow;
    public CompactPanelView cutoutPanel;
    public BottomMenu adjustPanel;
    public BottomMenu stickerPanel;
    public ActiveDialog activeDialog;

    public CommandConsumer changeListener;
    public CommandConsumer layerPanel;
    public CommandConsumer selectionListener;
    public CutoutStepRunnable gestureHelper;
    public CutoutStepRunnable boundsListener;

    public int activeIndex;
    public int activeLayerIndex;
    /**
     * Bumped by setImages, resetPreview, resetRenderContext and cancelPendingWork;
     * cancelPendingWork also bumps detachGeneration.
     */
    public int renderGeneration;
    public int detachGeneration;
    /**
     * Bumped on every toggleBottomPanel call; animationToken2 is bumped on every showPanel call.
     */
    public int animationToken;
    public int animationToken2;
    /**
     * The colour showColorPicker starts from when the background parameters hold no Integer for
     * the key; applyBackgroundStyle paints it while customBackgroundSelected is set.
     */
    public int customBackgroundColor;
    public float cornerRadius;
    public float touchStartX;
    public float touchStartY;
    public float sheetStartY;
    public double[] matrixValues;
    public VelocityTracker velocityTracker;
    public ValueAnimator fadeAnimator;

    /**
     * Only when set does release take panelHost out of this view before the view detaches itself.
     */
    public boolean keepPanel;
    /**
     * Set once by release. notifyEdit, setActiveTool and isSelectionBound check it afterwards.
     */
    public boolean released;
    public boolean cutoutSuspended;
    public boolean previewRestored;
    public boolean isBusy;
    public boolean isLocked;
    public boolean isReadOnly;
    public boolean isCompact;
    /**
     * Chooses between the texture colour key and the background colour key in showColorPicker, and
     * is cleared by discardEdits.
     */
    public boolean isPreviewing;
    public boolean isClosing;
    /**
     * Only ever set to true here: updateDoneIndicator ORs new changes into it and nothing shown
     * resets it.
     */
    public boolean hasChanges;
    public boolean backgroundDirty;
    public boolean cropEnabled;
    public boolean customBackgroundSelected;
    /**
     * Derived in toggleBottomPanel. While it is false, updateControlVisibility keeps the
     * cell-action row hidden.
     */
    public boolean bottomPanelVisible;
    public boolean expanded;
    public boolean fullHeightSheet;
    public boolean startedFullHeight;
    public boolean dimmed;
    public boolean multiTouch;
    public boolean touchHandled;
    public boolean textPanelActive;
    public boolean layoutEditing;
    public boolean layoutDragging;
    public boolean layoutPanelOpen;
    /**
     * A veto for toggleBottomPanel: while false, touching a cell never shows its action row.
     */
    public boolean canShowPanel = true;
    public boolean canUndo;
    public boolean canRedo;
    /** Whether taps on the canvas select layers (off while the view is closing). */
    public boolean selectionActive = true;

    /** The mask tool's touch state: the drag in progress and the selected region. */
    public static final class MaskGesture {
        /**
         * A copy of canvasBounds, not a reference. Later changes to canvasBounds reach it only
         * through the next updateBounds call.
         */
        public final RectF bounds = new RectF();
        public RectF selection;
        public boolean active;

        public boolean isActive() {
            return active;
        }

        /**
         * RectF.set copies the four edges, so the caller's rectangle can change afterwards without
         * affecting this one.
         */
        public void updateBounds(RectF canvas) {
            bounds.set(canvas);
        }
    }

    /** The selected cell of the layout editor; -1 is none. */
    public static final class LayoutSelection {
        /**
         * Kept only while layoutEditing is set; refreshLayoutControls resets it to -1 otherwise.
         */
        public int index = -1;
    }

    /** The "rendering" state of the canvas: shown from a render request until reset. */
    public final class RenderIndicator {
        /**
         * Zero means not showing; start stores the uptime clock, which is never zero, so isShowing
         * reports true until reset.
         */
        public long startedAt;

        public void start() {
            // An inner class rather than a static one, so it can redraw the enclosing view when
            // the state changes.
            startedAt = SystemClock.uptimeMillis();
            invalidate();
        }

        public void reset() {
            startedAt = 0L;
            invalidate();
        }

        public boolean isShowing() {
            return startedAt != 0L;
        }
    }

    public CollageEditorView(ImageStudioActivity activity, String quickAction, WorkspaceSession session, PanelHost panel) {
        super(activity);
        this.host = activity;
        this.quickAction = quickAction;
        this.session = session;
        // Without a session both history flags stay false until setSession, setHistoryState or
        // showEdit sets them.
        if (session != null) {
            canUndo = session.canUndo();
            canRedo = session.canRedo();
        }
        // ViewGroups skip onDraw by default; this flag makes onDraw run so the photo is drawn on
        // the view itself.
        setWillNotDraw(false);
        setBackgroundColor(CANVAS_COLOR);
        canvasContainer = new SheetDragLayout(this, activity);
        // -1 is MATCH_PARENT, so the sheet container covers the whole view.
        addView(canvasContainer, new LayoutParams(-1, -1));
        // A view can have only one parent and addView throws if it already has one, so a reused
        // host is first taken out of its old parent.
        panelHost = panel != null ? panel : new PanelHost(activity);
        if (panelHost.getParent() instanceof ViewGroup) {
            ((ViewGroup) panelHost.getParent()).removeView(panelHost);
        }
        // -1 by -2 is full width and wrap-content height, pinned to the bottom edge.
        addView(panelHost, new LayoutParams(-1, -2, Gravity.BOTTOM));
        bottomBar2 = new CompactPanelView(activity);
        panelHost.addView(bottomBar2, new LayoutParams(-1, -2, Gravity.BOTTOM));
        // The touched collage cell's actions (replace, colour, enhance); shown by toggleBottomPanel.
        LinearLayout cellActions = new LinearLayout(activity);
        cellActions.setVisibility(GONE);
        bottomPanel = cellActions;
        panelHost.addView(cellActions, new LayoutParams(-1, -2, Gravity.TOP));
        // The three fields are the same bar as bottomBar2, so a change made through any of them
        // shows on one view.
        colorPanel2 = bottomBar2;
        actionRow = bottomBar2;
        cutoutPanel = bottomBar2;
        // adjustPanel and stickerPanel are one menu object, and the constructor adds neither of
        // them to the view tree.
        adjustPanel = new BottomMenu(activity);
        stickerPanel = adjustPanel;
        overlayPanel = new OverlayPanel(activity);
        // Added after panelHost, so it is drawn above both the canvas container and the panels and
        // fills the view.
        addView(overlayPanel, new LayoutParams(-1, -1));
        // The cutout actions: cut out the subject, cut out onto the mask, and render the result.
        // The cutout tool shows them; EditorActionTask 0, 1 and 3 run them.
        applyButton = actionButton(activity, 0);
        overlayMask = actionButton(activity, 1);
        extraButtonB = actionButton(activity, 3);
    }

    /**
     * Each button starts hidden and, when clicked, runs a new EditorActionTask on this view with
     * its action code. It is added to panelHost at the top-right corner with wrap-content size.
     */
    private View actionButton(ImageStudioActivity activity, int action) {
        TextView button = new TextView(activity);
        button.setVisibility(GONE);
        button.setOnClickListener(v -> new app.editor.EditorActionTask(this, action).run());
        panelHost.addView(button, new LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        return button;
    }

    /**
     * Turning selection off also drops the selected layer and the touched cell, so nothing stays
     * highlighted while taps are ignored.
     */
    public final void setSelectionActive(boolean active) {
        selectionActive = active;
        if (!active) clearSelection();
        invalidate();
    }

    /**
     * False when the system animator duration scale is zero. showPanel, slideSheet and
     * hideViewAnimated then jump straight to their end state.
     */
    public static boolean areAnimationsEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /** A text layer can take a sampled colour only while it is unlocked. */
    public static boolean isEditableText(Layer layer) {
        return layer != null && "text".equals(layer.kind) && !layer.isLocked;
    }

    /** Overlays are cached per source file and cell geometry, so a moved or refiltered cell renders again. */
    public static String layerCacheKey(ImageStudioCollageProject.Source source, ImageStudioCollageProject.Layer layer) {
        // Each segment is joined with '|'. The two flip values are written back to back with no
        // separator, and a null recipe or enhancements gives an empty final segment, so two cells
        // differing only in, say, rotation or filter intensity get different keys.
        return source.path + '|' + source.sha256 + '|' + layer.width + 'x' + layer.height
                + '|' + layer.cropScale + ',' + layer.cropOffsetX + ',' + layer.cropOffsetY
                + '|' + layer.rotationDegrees + '|' + layer.filterIdentifier + '@' + layer.filterIntensity
                + '|' + layer.horizontallyFlipped + layer.verticallyFlipped
                + '|' + (layer.photoRecipe == null ? "" : layer.photoRecipe.toString())
                + '|' + (layer.enhancements == null ? "" : layer.enhancements.toString());
    }

    /**
     * Photo controls of the collage act on the touched cell: "photo.X" becomes "collage.photo.N.X".
     * Other keys, or no touched cell, pass unchanged.
     */
    public static String resolvePhotoKey(CollageEditorView view, String key) {
        // Example: with cell 2 touched, "photo.brightness" becomes "collage.photo.2.brightness".
        // substring(5) keeps the dot, so the index and the control name stay separated.
        int index = view.touchState.activeIndex;
        if (key != null && key.startsWith("photo.") && index >= 0) {
            return "collage.photo." + index + key.substring(5);
        }
        return key;
    }

    /** Opens the colour sheet for the background gradient colour, or the collage colour otherwise. */
    public static void showColorPicker(CollageEditorView editor) {
        // Any open sheet is removed first, since a single overlayView is tracked.
        editor.removeOverlayLayout();
        final String key = editor.gradientColorKey != null ? editor.gradientColorKey
                : editor.isPreviewing ? "collage.textureColor" : "collage.backgroundColor";
        int color = editor.customBackgroundColor;
        StickerConfig params = editor.backgroundParams;
        // A stored Integer for the key wins over customBackgroundColor; any other value type, or
        // no value, keeps the custom colour.
        if (params != null && params.colors.get(key) instanceof Integer) {
            color = (Integer) params.colors.get(key);
        }
        final CollageEditorView view = editor;
        // A one-element array lets the anonymous callback update the picked colour while the
        // variable itself stays final.
        final int[] picked = {color};
        MoreSheetView sheet = ColorPickerView.createSheet(editor.getContext(), color, new BottomMenuCallback() {
            @Override
            public void onBack() {
                view.closePanel();
            }

            @Override
            public void onItemSelected(int value) {
                picked[0] = value;
                // Keys starting with "background." pass mode 1 to the update task and all other
                // keys pass 0.
                new EditorUpdateTask2(view, key, picked, key.startsWith("background.") ? 1 : 0).run();
                // Non-background colours are also sent to the activity as a committed change;
                // background colours go only through the update task.
                if (!key.startsWith("background.")) {
                    view.notifyEdit(key, CompactValue.colorOf(value), true);
                }
            }
        });
        // The sheet is stored in three fields so closeColorPicker and dropPanel can find it.
        // removeOverlayLayout later clears currentLayer and activePanel, and closePanel clears
        // colorPicker.
        editor.colorPicker = sheet;
        editor.currentLayer = sheet;
        editor.activePanel = sheet;
        editor.showPanel(sheet, true, false);
    }

    /**
     * Example: 12 dp at density 2.75 gives 33 px.
     */
    public final float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    public final float dpToPx(int dp) {
        return dpToPx((float) dp);
    }

    // ---- session, history and busy state ----

    public final void setSession(WorkspaceSession session) {
        // A null session is stored as null but leaves activeLayerTool and both history flags as
        // they were.
        this.session = session;
        if (session != null) {
            activeLayerTool = session;
            setHistoryState(session.canUndo(), session.canRedo());
        }
    }

    public final void setHistoryState(boolean canUndo, boolean canRedo) {
        this.canUndo = canUndo;
        this.canRedo = canRedo;
        updateControlVisibility();
    }

    /**
     * Busy starts the rendering indicator. Not busy clears the message text, its deadline and the
     * indicator, then refreshes the enabled state either way.
     */
    public final void setBusy(boolean busy) {
        isBusy = busy;
        if (busy) {
            renderIndicator.start();
        } else {
            busyText = null;
            busyUntil = 0L;
            renderIndicator.reset();
        }
        updateControlVisibility();
    }

    /** While an edit is applied the canvas takes no touches; a brush edit keeps the brush panel usable. */
    public final void setApplying(boolean applying, boolean brush) {
        // Example: (true, false) locks and sets busy, (true, true) sets busy but leaves the canvas
        // unlocked, and (false, any) clears both. bottomBar2 is still disabled whenever the view
        // is busy.
        isLocked = applying && !brush;
        setBusy(applying);
    }

    /**
     * Unlocking also clears the busy state; locking leaves the busy state as it was.
     */
    public final void setLocked(boolean locked) {
        isLocked = locked;
        if (!locked) setBusy(false);
        updateControlVisibility();
    }

    public final void cancelPendingWork() {
        renderGeneration++;
        detachGeneration++;
        // The field is cleared before cancelling so it never points at a cancelled job.
        // cancel(true) interrupts a running task, and any other kind of job is only dropped.
        Object job = renderJob;
        renderJob = null;
        if (job instanceof java.util.concurrent.Future) {
            ((java.util.concurrent.Future<?>) job).cancel(true);
        }
        activeTask = null;
    }

    public final void release() {
        // The released flag makes repeated calls return at once, so resources are freed a single
        // time.
        if (released) return;
        released = true;
        cancelPendingWork();
        clearSampler();
        removeOverlayLayout();
        ValueAnimator animator = fadeAnimator;
        fadeAnimator = null;
        if (animator != null) animator.cancel();
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        PreviewHandle handle = previewHandle;
        previewHandle = null;
        if (handle != null) handle.release();
        // Locked on the map itself, as resetRenderContext does, so it is not walked while another
        // holder of the lock changes it.
        synchronized (overlayBitmapCache) {
            for (Bitmap bitmap : overlayBitmapCache.values()) {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            }
            overlayBitmapCache.clear();
        }
        if (adapter != null) {
            adapter.recycleBitmaps();
            adapter = null;
        }
        if (controller != null) {
            controller.recycleBitmaps();
            controller = null;
        }
        Bitmap fast = previewBitmap2;
        previewBitmap2 = null;
        // The fast frame is recycled only when it is not the same bitmap as previewBitmap3, which
        // belongs to the activity.
        if (fast != null && fast != previewBitmap3 && !fast.isRecycled()) fast.recycle();
        // The other bitmaps belong to the activity, which recycles them.
        previewBitmap = null;
        previewBitmap3 = null;
        preview = null;
        originalBitmap = null;
        maskBitmap = null;
        // With no listener, commitEditChanges stops handing documents on.
        editListener = null;
        if (keepPanel) {
            removeView(panelHost);
        }
        // The view takes itself out of its parent last, after its own resources are gone.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public final void resetPreview() {
        // Drops the references without recycling them, then redraws, so the canvas shows only its
        // background until new bitmaps arrive.
        renderGeneration++;
        previewBitmap = null;
        previewBitmap2 = null;
        previewBitmap3 = null;
        preview = null;
        invalidate();
    }

    public final void resetRenderContext() {
        renderGeneration++;
        // The cached overlays are recycled, not just forgotten. The executor is dropped but not
        // shut down here.
        synchronized (overlayBitmapCache) {
            for (Bitmap bitmap : overlayBitmapCache.values()) {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            }
            overlayBitmapCache.clear();
        }
        executor = null;
        bitmapCache = null;
        renderJob = null;
        fetchTask = null;
        sourceResolver = null;
    }

    // ---- bitmaps and documents ----

    /** original is the source photo, preview the rendered result, overlay the mask or cut-out layer. */
    public final void setImages(Bitmap original, Bitmap preview, Bitmap overlay, PrivacyScene scene) {
        this.originalBitmap = original;
        this.preview = preview;
        this.maskBitmap = overlay;
        this.privacyScene = scene;
        // With no rendered preview, the original photo is shown. updateImageBounds follows because
        // the new bitmap may have a different aspect ratio.
        this.previewBitmap3 = preview != null ? preview : original;
        this.previewBitmap = previewBitmap3;
        renderGeneration++;
        updateImageBounds();
        renderIndicator.reset();
        invalidate();
    }

    public final void replaceBackgroundBitmap(Bitmap bitmap) {
        Bitmap old = previewBitmap3;
        previewBitmap3 = bitmap;
        previewBitmap = bitmap;
        // preview is swapped too only when it was the bitmap being replaced, so a separately held
        // preview is kept.
        if (preview == old) preview = bitmap;
        backgroundDirty = false;
        invalidate();
    }

    /** The privacy state of the current recipe (null when the recipe has none). */
    public final void setRecipeSource(String state) {
        recipeSource = state;
    }

    /** The design state of the current recipe; a newer stamp replaces the document shown. */
    public final void applyDocumentState(String state, String assetName, long stamp) {
        // The state and stamp are stored before the null check, so a null state records the stamp
        // but leaves the current document shown.
        documentState = state;
        documentStamp = stamp;
        if (state == null) return;
        try {
            activeDocument = app.editor.ImageStudioProject.openRecipeProject(state).readLayerState();
        } catch (RuntimeException ignored) {
            // A recipe without a readable design keeps the document already shown.
        }
        invalidate();
    }

    public final void showDesign(String state, String selection, long revision) {
        // Example: revision 4 is stored as 5. The current documentStamp is passed on, so the stamp
        // stays unchanged.
        this.revision = revision + 1;
        applyDocumentState(state, null, documentStamp);
        if (selection != null) selectedLayerId = selection;
        updateDoneIndicator();
    }

    public final void setOutputPhotos(I1.t_2 state) {
        editorState.put("outputPhotos", state);
        invalidate();
    }

    // ---- edits ----

    /** Shows an edit: its panel and secondary become the open tool, and its values fill the panel. */
    public final void showEdit(StickerConfig edit) {
        // A null edit changes nothing, not even the open tool.
        if (edit == null) return;
        shownEdit = edit;
        activeTool = edit.panel;
        currentTool = edit.secondary;
        if ("collage".equals(edit.backend)) {
            collageProject = ImageStudioCollageProject.read(edit.document);
            beforeState = collageProject.state();
            // Example: a collage with 4 layers sets activeIndex to 4, one past the last layer
            // index.
            activeIndex = beforeState.layers.size();
            layoutMode = PanelCatalog.normalizeLayoutKey(edit.secondary);
            layoutPanelOpen = "layout".equals(edit.panel);
        } else {
            layoutPanelOpen = false;
        }
        // backgroundParams changes only for background secondaries, so showColorPicker and
        // buildEditSettings keep reading the last background edit while other tools are open.
        if (app.editor.MaskTools.BACKGROUND_TYPES.contains(edit.secondary)) {
            backgroundParams = edit;
        }
        // A null selectedLayerID keeps the previous selection rather than clearing it.
        if (edit.selectedLayerID != null) selectedLayerId = edit.selectedLayerID;
        canUndo = edit.canUndo;
        canRedo = edit.canRedo;
        updateControlVisibility();
        invalidate();
    }

    public final void applyEditResult(StickerConfig edit) {
        showEdit(edit);
    }

    public final void refreshLayout(StickerConfig edit) {
        showEdit(edit);
        requestLayout();
    }

    /** The edit the view shows from now on; it is handed back to the caller. */
    public final StickerConfig adopt(StickerConfig edit) {
        showEdit(edit);
        return edit;
    }

    /** An edit of another backend is not shown here; null keeps the current one. */
    public final StickerConfig resolveLayer(StickerConfig edit) {
        // With no edit or no open tool the edit passes through unchanged; otherwise it is kept
        // only when its panel is the open one.
        if (edit == null || activeTool == null) return edit;
        return activeTool.equals(edit.panel) ? edit : null;
    }

    public final void loadState() {
        StickerConfig edit = shownEdit;
        if (edit != null) showEdit(edit);
    }

    public final void loadProject(StickerConfig edit) {
        showEdit(edit);
    }

    /**
     * Rebuilds the More sheet from the panel it shows, with the runtime option lists of params
     * keyed by control name. A sheet that was never bound is left as it is.
     */
    public final void buildPanel(MoreSheetView sheet, StickerConfig params) {
        // Each option key is cast to String and each value to a list of ToolOption; the element
        // cast is not checked until an element is read.
        if (sheet.panel == null) return;
        LinkedHashMap<String, List<ToolOption>> optionLists = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) params.options).entrySet()) {
            optionLists.put((String) entry.getKey(), (List<ToolOption>) entry.getValue());
        }
        sheet.bind(sheet.panel, optionLists);
    }

    /** Sends one control change of the open panel to the activity. */
    public final void notifyEdit(String key, CompactValue value, boolean commit) {
        // Changes are dropped after release or while no tool pair is open, so the activity never
        // gets a change without a panel and secondary.
        if (released || activeTool == null || currentTool == null) return;
        lastUpdateTime = SystemClock.uptimeMillis() + 120L;
        host.handlePrivacyMask(activeTool, currentTool, defaultName, key, value, commit);
    }

    public final void applyPendingState() {
        // The document saved by snapshotState replaces the current one, and the snapshot is then
        // cleared so it is restored at most once.
        if (currentRegion != null) {
            activeDocument = currentRegion;
            currentRegion = null;
        }
        backgroundDirty = false;
        closePanel();
        invalidate();
    }

    public final void commitEditChanges() {
        StudioCallbacks listener = editListener;
        // The document goes to the listener only when both exist. The snapshot is cleared either
        // way, so updateDoneIndicator then finds no change.
        if (listener != null && activeDocument != null) {
            listener.applyEdit(activeDocument, selectedLayerId, true, true);
        }
        currentRegion = null;
        updateDoneIndicator();
    }

    public final void discardEdits() {
        currentRegion = null;
        backgroundDirty = false;
        isPreviewing = false;
        closePanel();
        updateDoneIndicator();
        invalidate();
    }

    /**
     * The values the background panel shows, by control key. Locked keys are left out, so the
     * panel keeps the colour the user is picking in the sheet.
     */
    public final Map<String, Object> buildEditSettings(StickerConfig params) {
        // Maps put later replace earlier values for the same key, so the order is strings, values,
        // toggles, colours, texts, options. A key present in both values and colors ends up with
        // its colour.
        LinkedHashMap<String, Object> settings = new LinkedHashMap<>();
        if (params != null) {
            settings.putAll(params.strings);
            settings.putAll(params.values);
            settings.putAll(params.toggles);
            settings.putAll(params.colors);
            settings.putAll(params.texts);
            settings.putAll(params.options);
        }
        settings.keySet().removeAll(lockedKeys);
        return settings;
    }

    public final void snapshotState() {
        // Stores a reference to the current document, not a copy.
        currentRegion = activeDocument;
    }

    /**
     * Returns null when there is no document or no selected id; otherwise it returns whatever
     * findLayer gives.
     */
    public final Layer getSelectedElement() {
        DesignLayers document = activeDocument;
        if (document == null || selectedLayerId == null) return null;
        return document.findLayer(selectedLayerId);
    }

    public final void clearSelection() {
        selectedLayerId = null;
        touchState.activeIndex = -1;
        invalidate();
    }

    // ---- panels ----

    /** Opens a top panel; its secondary is the pending layout or the panel's default. */
    public final void setCurrentPanel(String panel) {
        activeTool = panel;
        // Example: opening "layout" while pendingLayout is set opens that layout; any other panel,
        // or no pending layout, uses PanelCatalog's default secondary.
        String secondary = "layout".equals(panel) && pendingLayout != null ? pendingLayout : PanelCatalog.defaultSubPanel(panel);
        setActiveTool(secondary);
    }

    /** Opens a secondary of the current panel. */
    public final void setActiveTool(String secondary) {
        currentTool = secondary;
        pendingTool = secondary;
        if ("layout".equals(activeTool)) layoutMode = PanelCatalog.normalizeLayoutKey(secondary);
        // The activity is asked to open the panel only with both keys set and before release. The
        // enabled state is refreshed in every case.
        if (activeTool != null && secondary != null && !released) {
            host.openPanel(activeTool, secondary, defaultName);
        }
        updateControlVisibility();
    }

    /**
     * Shows the project entry a stored workspace change produced (UiTaskRunnable 18, through j_2
     * kind 29): the activity reopens the project on it, keeping the session, while this view is
     * still the open one.
     */
    public final void showEntry(app.editor.StudioHistoryEntry entry) {
        ImageStudioActivity activity = host;
        // Returns when the activity is gone, destroyed, or now shows another editor view.
        // Otherwise busy is cleared, the pending save is flushed and reopening is set, all before
        // openProject runs.
        if (activity == null || activity.destroyed || activity.editorView != this) return;
        setBusy(false);
        activity.flushPendingSave();
        activity.reopening = true;
        activity.openProject(entry);
    }

    public final void openSection() {
        // Asks the activity to open the current tool pair again, and does nothing until both keys
        // are set.
        if (activeTool != null && currentTool != null) {
            host.openPanel(activeTool, currentTool, defaultName);
        }
    }

    public final void openTextStickers(boolean shapes) {
        setCurrentPanel(shapes ? "studioShapes" : "stickers");
    }

    public final void refreshLayoutControls() {
        // Outside layout editing the selected cell is reset to none.
        layoutSelection.index = layoutEditing ? layoutSelection.index : -1;
        updateControlVisibility();
        invalidate();
    }

    /** Shows a sheet over the canvas, sliding up; a full-height sheet covers the canvas. */
    public final void showPanel(View panel, boolean animate, boolean fullHeight) {
        // Any previous sheet is removed first, so only one sheet is open at a time.
        removeOverlayLayout();
        overlayView = panel;
        expanded = true;
        fullHeightSheet = fullHeight;
        animationToken2++;
        // A full-height sheet matches the parent's height; otherwise it wraps its content, and it
        // is pinned to the bottom either way.
        canvasContainer.addView(panel, new LayoutParams(-1, fullHeight ? -1 : -2, Gravity.BOTTOM));
        canvasContainer.setDragEnabled(true);
        updateBrightnessView();
        // The animated path starts the sheet below the bottom edge and slides it to its top limit
        // in 220 ms; otherwise it is placed at the limit at once.
        if (animate && areAnimationsEnabled()) {
            panel.setTranslationY(getHeight());
            panel.animate().translationY(getPanelTopLimit(fullHeight)).setDuration(220L).start();
        } else {
            panel.setTranslationY(getPanelTopLimit(fullHeight));
        }
        // When animating, the translation read here is still the start value getHeight(), which
        // gives no dimming; without animation the dim matches the top limit.
        updateDimBackground(panel.getTranslationY());
    }

    public final float getPanelTopLimit() {
        return getPanelTopLimit(fullHeightSheet);
    }

    private float getPanelTopLimit(boolean fullHeight) {
        // Example: on a 2000 px tall view, a normal sheet stops at y 700 and a full-height sheet
        // at 0.
        return fullHeight ? 0f : Math.max(0f, getHeight() * 0.35f);
    }

    /** Moves the open sheet to y; a sheet dragged to the top becomes full height. */
    public final void slideSheet(float y, boolean fullHeight) {
        View sheet = overlayView;
        if (sheet == null) return;
        fullHeightSheet = fullHeight;
        // The layout height is switched before the sheet moves, so a sheet dragged to the top
        // already fills the height when it arrives.
        applyCanvasHeight(fullHeight);
        if (areAnimationsEnabled()) {
            sheet.animate().translationY(y).setDuration(180L).start();
        } else {
            sheet.setTranslationY(y);
        }
        updateDimBackground(y);
    }

    public final void applyCanvasHeight(boolean fullHeight) {
        View sheet = overlayView;
        if (sheet == null) return;
        ViewGroup.LayoutParams params = sheet.getLayoutParams();
        // -1 is MATCH_PARENT and -2 WRAP_CONTENT. The params are set again only when the height
        // actually changes, which avoids an extra layout pass.
        int height = fullHeight ? -1 : -2;
        if (params != null && params.height != height) {
            params.height = height;
            sheet.setLayoutParams(params);
        }
    }

    /** Darkens the canvas behind a sheet, more as the sheet rises. */
    public final void updateDimBackground(float sheetTop) {
        // max(1, …) avoids dividing by zero before the first layout. Example: height 2000 and
        // sheet top 700 give visible 0.65 and alpha round(66.3) = 66; a sheet at the top reaches
        // the maximum of 102.
        int height = Math.max(1, getHeight());
        float visible = Math.max(0f, Math.min(1f, 1f - sheetTop / height));
        dimmed = visible > 0f;
        canvasContainer.setBackgroundColor(Color.argb(Math.round(visible * 102f), 0, 0, 0));
    }

    public final void updateBrightnessView() {
        // Clears the dim to transparent; showPanel then sets the dim again through
        // updateDimBackground.
        canvasContainer.setBackgroundColor(0);
        invalidate();
    }

    public final void resetTouchState() {
        touchHandled = false;
        multiTouch = false;
        // The tracker is recycled back to its pool and the field cleared, so the next gesture must
        // obtain a new one.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** Takes the open sheet away (the overlay of ClickHandler2's colour sheet too). */
    public final void removeOverlayLayout() {
        // The frame overlay and the sheet are each detached and their fields cleared. dropPanel
        // forgets every other field that referred to the sheet, and dragging and dimming are then
        // switched off.
        FrameLayout frame = frameOverlay;
        frameOverlay = null;
        if (frame != null) canvasContainer.removeView(frame);
        View sheet = overlayView;
        if (sheet != null) {
            overlayView = null;
            canvasContainer.removeView(sheet);
            dropPanel(sheet);
        }
        expanded = false;
        fullHeightSheet = false;
        canvasContainer.setDragEnabled(false);
        updateBrightnessView();
    }

    public final void closePanel() {
        // Also forgets the colour picker and the crop view, which removeOverlayLayout leaves in
        // place.
        removeOverlayLayout();
        colorPicker = null;
        cropView = null;
    }

    /** Hides a view with a short fade, then runs the callback. */
    public final void hideViewAnimated(View view, Runnable callback) {
        // With no view, or with animations off, the view is hidden at once and the callback runs
        // right away, so the callback must not be null.
        if (view == null || !areAnimationsEnabled()) {
            if (view != null) view.setVisibility(GONE);
            callback.run();
            return;
        }
        view.animate().alpha(0f).setDuration(150L).withEndAction(() -> {
            view.setVisibility(GONE);
            // Alpha is restored after hiding, so the view is fully opaque the next time it is made
            // visible.
            view.setAlpha(1f);
            callback.run();
        }).start();
    }

    public final void closeContextMenu() {
        View menu = contextMenu;
        contextMenu = null;
        if (menu != null) removeView(menu);
    }

    public final void closeColorPicker() {
        View picker = colorPicker;
        colorPicker = null;
        // A picker that is the open sheet gets the full sheet teardown; any other picker is just
        // detached from whatever parent it has.
        if (picker != null && picker == overlayView) removeOverlayLayout();
        else if (picker != null && picker.getParent() instanceof ViewGroup) ((ViewGroup) picker.getParent()).removeView(picker);
    }

    public final void closeDetailPanel() {
        ViewGroup panel = detailPanel;
        detailPanel = null;
        if (panel != null) {
            // currentPanel is cleared only when it is the panel being closed.
            if (currentPanel == panel) currentPanel = null;
            panelHost.removeView(panel);
        }
        WorkspaceSession active = activeLayerTool;
        if (active != null) {
            active.detailPresented = false;
            active.touch();
        }
        updateControlVisibility();
    }

    public final void toggleBottomPanel() {
        // Sets the state rather than flipping it. Example: with no touched cell (-1) or with
        // canShowPanel off, the row is hidden and its translation reset to 0.
        bottomPanelVisible = canShowPanel && touchState.activeIndex >= 0;
        animationToken++;
        if (bottomPanelVisible) {
            bottomPanel.setVisibility(VISIBLE);
        } else {
            bottomPanel.setVisibility(GONE);
            bottomPanel.setTranslationY(0f);
        }
    }

    public final void saveScrollPosition() {
        if (cacheStore != null && activeTool != null && currentTool != null) {
            // Nothing is saved without a store or an open tool pair.
            cacheStore.putIntValue(bottomBar2.getScrollX(), activeTool, currentTool);
        }
    }

    public final void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public final void showInlineTextEditor() {
        // setCurrentPanel already opens the text panel's default secondary, so the activity is
        // asked to open a panel twice, ending on "textContent".
        setCurrentPanel("text");
        setActiveTool("textContent");
    }

    public final void populateStickers() {
        invalidate();
    }

    /** The done mark shows while the document differs from the snapshot of the drag. */
    public final void updateDoneIndicator() {
        // The done mark counts as changed only when a snapshot exists and is not equal to the
        // current document. Once hasChanges is set it stays set, and the apply button follows only
        // the busy flag.
        boolean changed = currentRegion != null && !currentRegion.equals(activeDocument);
        hasChanges = hasChanges || changed;
        if (applyButton != null) applyButton.setEnabled(!isBusy);
        invalidate();
    }

    public final void updateControlVisibility() {
        // The bar is enabled only when the view is neither busy nor locked.
        boolean enabled = !isBusy && !isLocked;
        bottomBar2.setEnabled(enabled);
        if (bottomPanel != null && !bottomPanelVisible) bottomPanel.setVisibility(GONE);
        invalidate();
    }

    public final void applyBackgroundStyle() {
        // The custom colour is painted onto the sheet container only while selected; otherwise the
        // container keeps its current colour.
        if (customBackgroundSelected) {
            canvasContainer.setBackgroundColor(customBackgroundColor);
        }
        invalidate();
    }

    // ---- samplers ----

    /** A sampler session applies only while its text layer is still the selected one. */
    public final boolean isSelectionBound(ActiveDialog dialog) {
        // All conditions must hold: the dialog is the current one, its layer is still selected,
        // the view is not released, and its panel is still the active panel.
        return dialog != null && dialog == activeDialog && dialog.layerId.equals(selectedLayerId)
                && !released && dialog.panel == activePanel;
    }

    /** A sampled colour (null cancels) goes to the text style key; the style panel then comes back. */
    public final void onSamplerResult(ActiveDialog dialog, Integer color) {
        // A result for a dialog that is no longer current is ignored.
        if (dialog != activeDialog) return;
        if (color != null) {
            // The colour is applied before closeDialog, because clearSampler there clears
            // activeDialog and recycles the dialog's snapshot.
            dialog.panel.applyChange(dialog.key, CompactValue.colorOf(color), true);
        }
        closeDialog(dialog, color);
    }

    public final void closeDialog(ActiveDialog dialog, Integer color) {
        clearSampler();
        // The style panel is shown again, its sampler mark cleared, and the sheet height the
        // dialog began with is restored.
        if (dialog != null && dialog.panel != null) {
            dialog.panel.setVisibility(VISIBLE);
            dialog.panel.setSamplerActive(null);
            fullHeightSheet = dialog.fullHeight;
        }
    }

    public final void clearSampler() {
        ColorSamplerView sampler = eyedropperView;
        eyedropperView = null;
        if (sampler != null) removeView(sampler);
        TextView hint = hintView;
        hintView = null;
        if (hint != null) removeView(hint);
        ActiveDialog dialog = activeDialog;
        activeDialog = null;
        // The snapshot bitmap belongs to the dialog and is recycled here, once, and set to null.
        if (dialog != null && dialog.snapshot != null && !dialog.snapshot.isRecycled()) {
            dialog.snapshot.recycle();
            dialog.snapshot = null;
        }
        bottomBar2.eyedropperEnabled = false;
        invalidate();
    }

    /** Places the sampler over the canvas and its cancel hint under the canvas. */
    public final void layoutOverlays() {
        RectF canvas = canvasBounds;
        if (eyedropperView != null) {
            // The sampler is sized to the fitted photo and placed by margins at its top-left
            // corner, at least 1 px each way so an empty canvas still gives a valid size.
            LayoutParams params = new LayoutParams(Math.max(1, Math.round(canvas.width())), Math.max(1, Math.round(canvas.height())));
            params.leftMargin = Math.round(canvas.left);
            params.topMargin = Math.round(canvas.top);
            eyedropperView.setLayoutParams(params);
        }
        if (hintView != null) {
            // Example: at density 2 the hint is 88 px tall, has 40 px side padding and sits 24 px
            // below the photo's bottom edge, centred horizontally.
            LayoutParams params = new LayoutParams(-2, Math.round(dpToPx(44)), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            params.topMargin = Math.round(canvas.bottom + dpToPx(12));
            hintView.setPadding(Math.round(dpToPx(20)), 0, Math.round(dpToPx(20)), 0);
            hintView.setLayoutParams(params);
        }
    }

    private void dropPanel(View view) {
        if (currentLayer == view) currentLayer = null;
        if (activePanel == view) activePanel = null;
        if (colorPanel == view) colorPanel = null;
        if (textAssetsPanel == view) textAssetsPanel = null;
        if (effectPanel == view) effectPanel = null;
        if (editSession == view) editSession = null;
    }

    // ---- cutout hand-offs ----

    public final RectF getCanvasRect() {
        // Returns a copy, so callers cannot move the live bounds.
        return new RectF(canvasBounds);
    }

    public final void updateImageBounds() {
        Bitmap shown = previewBitmap != null ? previewBitmap : previewBitmap3;
        int width = getWidth();
        // The height taken by panelHost is subtracted, so the photo fits in the space above the
        // panels. Before layout the bounds stay empty, and onDraw and viewportMetrics try again
        // later.
        int height = getHeight() - (panelHost.getHeight() > 0 ? panelHost.getHeight() : 0);
        if (width <= 0 || height <= 0) {
            canvasBounds.setEmpty();
            return;
        }
        float inset = dpToPx(12);
        // Math.max keeps the area at least 1 px tall even when the space left is no more than the
        // insets.
        RectF area = new RectF(inset, inset, width - inset, Math.max(inset + 1, height - inset));
        if (shown == null || shown.isRecycled() || shown.getWidth() <= 0 || shown.getHeight() <= 0) {
            canvasBounds.set(area);
        } else {
            // Example: view 1080 by 2000, panels 500 px tall, density 2 gives area 24..1056 by
            // 24..1476. A 4000 by 3000 photo scales by min(0.258, 0.484) = 0.258 to 1032 by 774,
            // centred at (540, 750), so its top is at 363.
            float scale = Math.min(area.width() / shown.getWidth(), area.height() / shown.getHeight());
            float w = shown.getWidth() * scale;
            float h = shown.getHeight() * scale;
            canvasBounds.set(area.centerX() - w / 2f, area.centerY() - h / 2f, area.centerX() + w / 2f, area.centerY() + h / 2f);
        }
        gestureDetector.updateBounds(canvasBounds);
    }

    /** The cutout page asks for the layer state; the layer and its photo matrix come from the document. */
    public final I1.t_2 exportLayerState(String request, String layerId, TouchInterceptWebView webView) {
        // The result holds a "layer" entry with the id and kind, left empty when there is no
        // document, id or matching layer, and a "photoMatrix" of layerStack's scale, offsetX and
        // offsetY in that order.
        I1.t_2 result = new I1.t_2();
        Layer layer = activeDocument == null || layerId == null ? null : activeDocument.findLayer(layerId);
        I1.t_2 layerJson = new I1.t_2();
        if (layer != null) {
            layerJson.o("id", layer.layerId);
            layerJson.o("kind", layer.kind);
        }
        result.l(layerJson, "layer");
        I1.p_2 matrix = new I1.p_2();
        matrix.addNumber((double) layerStack.scale);
        matrix.addNumber((double) layerStack.offsetX);
        matrix.addNumber((double) layerStack.offsetY);
        result.l(matrix, "photoMatrix");
        return result;
    }

    /** The file of a source the cutout page names, resolved in the project directory. */
    public final String processSource(String sourceId, String backend, TouchInterceptWebView webView) {
        if (sourceId == null) return null;
        // The source id is resolved in projectDir, or in the activity's studio directory when none
        // is set. The path is returned only when it names an existing regular file, otherwise
        // null.
        File dir = projectDir != null ? projectDir : host.studioDirectory();
        File file = new File(dir, sourceId);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    public final double[] viewportMetrics() {
        // Returns the fitted photo's width and height in pixels plus the screen density, computing
        // the bounds first if they are still empty.
        if (canvasBounds.isEmpty()) updateImageBounds();
        return new double[] {canvasBounds.width(), canvasBounds.height(), getResources().getDisplayMetrics().density};
    }

    public final void updateCropFromDrag() {
        invalidate();
    }

    // ---- messages ----

    /** A short message over the canvas; it stays until busyUntil when that is later. */
    public final void showMessage(String message) {
        if (message == null) return;
        TextView view = messageView;
        // A single message view is created on first use and then reused for every later message.
        if (view == null) {
            view = new TextView(getContext());
            view.setTextColor(Color.WHITE);
            view.setTextSize(14f);
            view.setGravity(Gravity.CENTER);
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(0xCC000000);
            bg.setCornerRadius(dpToPx(18));
            view.setBackground(bg);
            int pad = Math.round(dpToPx(14));
            view.setPadding(pad, pad / 2, pad, pad / 2);
            messageView = view;
            addView(view, new LayoutParams(-2, -2, Gravity.CENTER));
        }
        view.setText(message);
        view.setVisibility(VISIBLE);
        view.bringToFront();
        final TextView shown = view;
        final CharSequence text = view.getText();
        // The text is compared by reference to what was read right after setText, so a timer hides
        // the view only while no newer message has replaced that text.
        postDelayed(() -> {
            if (shown.getText() == text) shown.setVisibility(GONE);
        }, 2000L);
    }

    public final void showToast(String message) {
        showMessage(message);
    }

    // ---- drawing ----

    /** Draws the canvas content (the shown photo and its mask) into canvas; samplers use this. */
    public final void drawContent(Canvas canvas, boolean withOverlays) {
        // previewBitmap is preferred, then previewBitmap3; a recycled bitmap is skipped, and with
        // neither usable nothing is drawn.
        Bitmap shown = previewBitmap != null && !previewBitmap.isRecycled() ? previewBitmap
                : previewBitmap3 != null && !previewBitmap3.isRecycled() ? previewBitmap3 : null;
        if (shown != null) {
            canvas.drawBitmap(shown, null, canvasBounds, paint);
        }
        // The mask is drawn over the photo into the same bounds, but only when asked for overlays
        // and while the "mask" tool is open.
        if (withOverlays && maskBitmap != null && !maskBitmap.isRecycled() && "mask".equals(activeTool)) {
            canvas.drawBitmap(maskBitmap, null, canvasBounds, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bounds are refreshed before layoutOverlays, which places the sampler and hint from
        // them.
        updateImageBounds();
        layoutOverlays();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (canvasBounds.isEmpty()) updateImageBounds();
        // The save/restore pair keeps the zoom and pan out of the child views, which are drawn
        // after onDraw.
        canvas.save();
        canvas.translate(touchState.offsetX, touchState.offsetY);
        // Scales around the centre of the fitted photo after the pan. Example: at scale 2 the
        // photo's centre stays at its place plus the offset while the edges move outwards.
        canvas.scale(touchState.scale, touchState.scale, canvasBounds.centerX(), canvasBounds.centerY());
        drawContent(canvas, true);
        canvas.restore();
    }
}
