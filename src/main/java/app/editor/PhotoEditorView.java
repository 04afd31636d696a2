/*
 * Hosts the whole photo-editing screen as one hand-laid-out ViewGroup: the constructor builds
 * every button, tray, rail, slider and touch surface and registers most of them for manual
 * placement, and onLayout positions them from fixed dp offsets measured up from chromeBottom. The
 * module, section, parameter and panelMode fields form the shared selection state. Methods such as
 * applyRoute, selectSection, selectParameter, openPanel and setEditState change that state and
 * then call syncPresetControls, updateSliderTag, updateControls, requestLayout and invalidate, in
 * that order. updateControls derives every control's visibility and enabled flag from the current
 * EditSession and selection, rebuilds both bottom trays and finishes with applyChromeState. onDraw
 * paints what the children do not: the preview bitmap, crop overlay, sticker frames and handles,
 * HSL sample marker, curve graph and status overlays.
 */
package app.editor;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.input.AnimatorUpdateDispatcher;
import app.camera.AnimationUpdater;
import app.camera.DeferredStaticTask;
import app.camera.DoubleRect;
import app.camera.EditorMath;
import app.camera.ProtectedResources;
import app.camera.TouchSurface;
import app.parser.JsonParsing;
import app.state.SelectionMemory;
import app.strings.StringResources;
import app.sheet.PageSwitchRunnable;
import app.text.TextFormat;
import app.util.CommonUtils;

/**
 * The photo editing workspace: top bar, preview canvas, and the bottom
 * module/section trays with their parameter controls.
 */
public final class PhotoEditorView extends ViewGroup {

    /**
     * Semi-transparent white used for secondary text, such as the info overlay detail line and the
     * parameter title drawn under the content area.
     */
    public static final int OVERLAY_COLOR = Color.argb(160, 255, 255, 255);
    /**
     * These four constants are assigned in the static initializer below, not at their
     * declarations.
     */
    public static final int BACKGROUND_COLOR;
    public static final int PANEL_COLOR;
    public static final String[] MODULE_IDS;
    public static final String[] ALL_PARAMETERS;

    /**
     * Sticker gesture snapshot: position, scale and rotation taken when a sticker drag or pinch
     * begins, so later moves can be applied as deltas from this fixed start.
     */
    public float stickerStartX;
    public float stickerStartY;
    public float gestureStartOffsetX;
    public float stickerStartScale;
    public float gestureStartOffsetY;
    public boolean stickerGestureActive;
    public double stickerStartRotation;
    /**
     * Set by scheduleFrame so that repeated requests within one frame post only one invalidate and
     * one frame action while it stays true.
     */
    public boolean frameScheduled;
    public double stickerStartPositionX;
    /**
     * Non-zero means a preview zoom reset is pending. setImages calls resetZoom once an image
     * arrives whose revision is at least this value, and resetZoom sets it back to 0.
     */
    public int zoomResetRevision;
    public double stickerStartPositionY;
    /**
     * In-progress crop rectangle in view coordinates. While non-null, onDraw draws it instead of
     * the crop derived from the session, and it is dropped once an image of revision cropRevision
     * or later arrives.
     */
    public DoubleRect pendingCropRect;
    public StickerState stickerAtGestureStart;
    public DoubleRect cropGestureStart;
    /**
     * Rendered result shown in the preview. originalImage is shown while comparing, geometryImage
     * is used in the geometry module, and stickerBaseImage is used in the sticker module while
     * showingStickerBase is set.
     */
    public Bitmap image;
    public float curveTouchX;
    public Bitmap stickerBaseImage;
    public float curveTouchY;
    public boolean showingStickerBase;
    public float curveStartValue;
    public Bitmap originalImage;
    public boolean curveDragging;
    public Bitmap geometryImage;
    /**
     * Revision at which pendingCropRect can be dropped. 0 means no pending crop is waiting for a
     * render.
     */
    public int cropRevision;
    /**
     * Running chrome and detail-panel animators. While either is non-null, updateControls treats
     * the editor as busy and disables interaction.
     */
    public ValueAnimator chromeAnimator;
    public ValueAnimator detailAnimator;
    /**
     * Open detail panel: null when none, otherwise one of "hsl", "curves", "stickerLibrary" or
     * "makeupFineAdjustments". Only one panel can be open at a time, because openPanel ignores
     * calls while this is set.
     */
    public String panelMode;
    public String panelRevision;
    /**
     * A persistent status is drawn as a banner in dispatchDraw. A transient one is drawn only
     * until the uptime clock reaches statusHideElapsedMs.
     */
    public boolean statusShouldPersist;
    public String transientMessage;
    public long statusHideElapsedMs;
    /**
     * When infoTitle is non-null, onDraw covers the preview with a dark overlay showing both
     * texts, and updateControls treats the editor as not ready.
     */
    public String infoTitle;
    public String infoText;
    public boolean comparing;
    /**
     * Set together with a persistent status. It blocks selectSection, makes updateControls treat
     * the editor as not ready, and darkens the status overlay.
     */
    public boolean statusUntilDone;
    /**
     * Beauty categories other than body appear in the primary tray only while this is true;
     * rebuildPanels reads it.
     */
    public boolean beautyEnabled;
    /** Shown when a beauty module is picked while beauty is unavailable; null uses the default text. */
    public String beautyStatusMessage;
    public String pendingRoute;
    public EditorCallback listener;
    /**
     * Derived in setBodyAvailability: true only when body editing was enabled and at least one
     * body parameter is available.
     */
    public boolean bodyEnabled;
    public EditSession session;
    public StickerCatalog stickerCatalog;
    /** The face and body analysis of the loaded photo, the same object the activity renders with. */
    public ImageStudioWorkspace sizeCache = ImageStudioWorkspace.empty();
    public String bodyStatusMessage;
    public boolean handlingTouch;
    public boolean hslPicking;
    /**
     * Gesture bookkeeping written and read by the touch listeners attached in the constructor; the
     * drawing and layout code does not read most of these.
     */
    public int touchMode;
    public double dragStartValue;
    public double dragStartX;
    public String pendingStickerFrom;
    public double dragStartY;
    public String pendingStickerTo;
    public float touchDownX;
    public float hslTouchStartX;
    public float touchDownY;
    public float hslTouchStartY;
    public float lastTouchX;
    public float previewOffsetX;
    public float lastTouchY;
    public float previewOffsetY;
    public float pinchStartDistance;
    // Gesture state kept by StudioTouchListener between touch events.
    public double startScale;
    public double startWidthScale;
    public double startHeightScale;
    public float startBoxWidth;
    public float startBoxHeight;
    public float startAngle;
    public float startDistance;
    public boolean transformChanged;
    /** Crop handle under the finger: 1 outside the crop, 2 inside, 3 to 10 corners and edges clockwise from top-left. */
    public int cropHandle;
    public boolean pinchActive;
    public float pinchStartSpan;
    public float zoomStartSpan;
    /** HSL channel picked by the current touch, and the one selected when it began. */
    public String selectedColorKey;
    public String lastColorKey;
    /** Curve point being dragged, -1 when none. */
    public int dragLayer = -1;

    /**
     * Shared paint for every shape and bitmap drawn by this view. Each drawing step sets its own
     * style, colour and stroke, because earlier steps leave the paint changed.
     */
    public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Paint used only by drawText, which resets size, colour, alignment and typeface on each call.
     */
    public final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Placement records for every child added through addTrackedView. setChildRect updates a
     * record, and onLayout measures and lays out each child exactly to its record. Children added
     * with plain addView are not listed here and are laid out directly.
     */
    public final ArrayList<ViewBounds> childBounds = new ArrayList<>();
    /**
     * Five curve channel buttons. Only the first getCurveChannels().size() of them are shown, and
     * updateCurveChannelTiles retags those with the channel names.
     */
    public final TextView[] curveChannelTiles = new TextView[5];
    /**
     * Remembers the last parameter chosen per module and section, plus scroll offsets under string
     * keys such as "secondary/<module>", "parameters/<section key>" and "geometry/aspects".
     */
    public final SelectionMemory selectionMemory = new SelectionMemory(20, (byte) 0);
    public StickerLayoutSpec stickerSpec = StickerLayoutSpec.defaults();
    /**
     * Sticker layer bitmaps keyed by layer path, filled by setEditState and read by onDraw and
     * stickerFrame. A path whose load failed has no entry, so its sticker is neither drawn nor
     * framed.
     */
    public final LinkedHashMap stickerBitmaps = new LinkedHashMap<>();
    public int selectedStickerIndex = -1;
    public int draggedStickerIndex = -1;
    /**
     * Sticker handle icons keyed by icon name, loaded lazily by drawStickerHandle.
     */
    public final LinkedHashMap iconCache = new LinkedHashMap<>();
    public Map filterPreviews;
    /**
     * Both preview maps start as the same empty map; setFilterPreviews and setOptionPreviews
     * replace each with its own copy.
     */
    public Map optionPreviews = filterPreviews = Collections.EMPTY_MAP;
    /**
     * parameter is the slider or action target inside the current section. exportedParameter
     * mirrors it whenever a selection method changes it, and module and section start at the
     * filter presets.
     */
    public String parameter = "filter";
    public String exportedParameter = "filter";
    public String module = "filter";
    public String section = "presets";
    /**
     * HSL slider parameter kept apart from parameter, so that choosing colour channels does not
     * lose which of hue, saturation, brightness or similarity the slider edits.
     */
    public String hslParameter = "hslHue";
    /**
     * Correction axis selected in geometrySettingsBar. updateControls takes the ruler range and
     * value from it.
     */
    public String correctionParameter = "horizontalCorrection";
    /**
     * Curve channel shown in the graph. updateCurveChannelTiles replaces it with the session's
     * first channel if the session does not list it.
     */
    public String curveChannel = "rgb";
    public final String beautyAudience;
    public String stickerCategory;
    /**
     * Body parameters that can be selected. Any "body." parameter outside this list is rejected by
     * applyRoute, skipped by selectParameter and filtered out by availableParameters.
     */
    public List availableBodyParameters;
    /**
     * NaN coordinates mean no HSL sample marker is drawn; onDraw checks Float.isFinite on both.
     */
    public float hslSampleX;
    public float hslSampleY;
    public int hslSampleColor;
    public float gestureStartScale;
    /**
     * User zoom and pan of the preview, applied by drawImage everywhere except the geometry
     * preview.
     */
    public float previewScale;
    public int gestureStage;
    /**
     * Detail panel slide-in progress from 0 to 1. At 1 the panel controls are fully opaque and
     * unshifted.
     */
    public float detailProgress;
    public int activePointerId;
    /**
     * Chooses between two editor layouts. The full editor gets icon buttons, a reset-all button, a
     * combined straighten ruler and correction bar, and an always-visible crop grid.
     */
    public final boolean fullEditor;
    /**
     * applyChromeState forces these back to visible and 1.
     */
    public boolean chromeVisible;
    public float chromeProgress;
    public String statusMessage;

    public final ToolButton backButton;
    public final ToolButton undoButton;
    public final ToolButton redoButton;
    public final ToolButton compareButton;
    public final ToolButton resetAllButton;
    public final ToolButton completeButton;
    public final ToolButton cancelEditButton;
    public final ToolButton doneEditButton;
    public final TextView detailTitleView;
    public final TextView decreaseButton;
    public final TextView increaseButton;
    public final TextView valueLabel;
    /**
     * Bottom trays: the primary tray lists modules and the secondary tray lists the current
     * module's sections, options or parameters. rebuildPanels refreshes both.
     */
    public final BottomMenu primaryTray;
    public final BottomMenu secondaryTray;
    public final TransformActionBar geometryTransformBar;
    public final TransformActionBar geometrySettingsBar;
    /**
     * Ruler sliders for the full editor: straightenSlider sits above the transform bar, and
     * rotationSlider edits whichever correction axis is selected.
     */
    public final StraightenSlider straightenSlider;
    public final StraightenSlider rotationSlider;
    public final ParameterRail parameterRail;
    public final HorizontalScrollView parameterScroll;
    public final AspectRatioBar geometryAspectBar;
    public final HorizontalScrollView geometryAspectScroll;
    public final PhotoFilterRail filterStrip;
    public final HorizontalScrollView filterScroll;
    public final StickerPanel stickerPanel;
    public final PortraitPresetStrip presetStrip;
    public final HorizontalScrollView presetScroll;
    public final TextView femaleButton;
    public final TextView maleButton;
    public final HslChannelsView hslChannelStrip;
    public final HorizontalScrollView hslOptionScroll;
    public final TouchSurface hslPickerSurface;
    public final PhotoEditorSlider valueSlider;
    /**
     * Compact-editor correction sliders. The first edits straighten and the second edits zoom,
     * shown stacked in the geometry correction section.
     */
    public final PhotoEditorSlider straightenOptionSlider;
    public final PhotoEditorSlider rotationOptionSlider;
    /**
     * Touch surfaces that cover the preview (pan and HSL picker) or the curve graph area. Each
     * forwards raw touches to StudioTouchListener with its own mode.
     */
    public final TouchSurface panDragView;
    public final TouchSurface curveEditorView;
    public final TextView curveRgbButton;
    public final TextView curveCymkButton;
    public final LinearLayout curveResetButton;
    public final ToolButton curveChannelResetButton;
    public final LoadingSpinnerView loadingView;

    static {
        // The result of this call is not stored.
        Color.argb(60, 255, 255, 255);
        BACKGROUND_COLOR = Color.rgb(19, 18, 21);
        PANEL_COLOR = Color.rgb(15, 15, 17);
        Color.rgb(245, 245, 245);
        // Order here is the primary tray order; rebuildPanels filters it by video, beauty and body
        // availability.
        MODULE_IDS = new String[]{"geometry", "oneKey", "skin", "shape", "filter", "makeup", "skinTone", "sticker",
                "body", "skinDetail", "adjust", "curves", "hsl"};
        // Every parameter id the editor accepts, in the order geometry, beauty, sticker, then
        // colour adjustments. isKnownParameter checks against it, so a parameter not listed here
        // cannot be routed or selected.
        ArrayList list = new ArrayList<>();
        Collections.addAll(list,
                new String[]{"crop", "rotateCounterclockwise", "rotate", "flipHorizontal", "flipVertical",
                "geometryReset", "straighten", "horizontalCorrection", "verticalCorrection", "stretchCorrection",
                "zoom"});
        List skinParameters = BeautyPresets.skinParams;
        ArrayList beautyParameters = new ArrayList<>();
        beautyParameters.add("portraitBeautyPreset");
        beautyParameters.addAll(BeautyPresets.skinParams);
        beautyParameters.addAll(BeautyPresets.shapeParams);
        beautyParameters.add("portraitMakeupPreset");
        beautyParameters.addAll(BeautyPresets.makeupParams);
        beautyParameters.add("portraitSkinTonePreset");
        beautyParameters.addAll(BeautyPresets.skinToneParams);
        beautyParameters.addAll(BeautyPresets.skinDetailParams);
        beautyParameters.addAll(BeautyPresets.bodyParams);
        list.addAll(Collections.unmodifiableList(beautyParameters));
        Collections.addAll(list,
                new String[]{"stickerIntensity", "stickerScale", "stickerX", "stickerY", "stickerRotation"});
        Collections.addAll(list,
                new String[]{"filter", "brightness", "exposure", "contrast", "highlights", "shadows", "saturation",
                "temperature", "hue", "curves", "hslTarget", "hslHue", "hslSaturation", "hslBrightness",
                "hslSimilarity"});
        // Copies the list into a plain array once, so later lookups do not depend on the
        // BeautyPresets lists.
        ALL_PARAMETERS = (String[]) list.toArray(new String[0]);
    }

    public PhotoEditorView(Activity activity, boolean fullEditor) {
        super(activity);
        // Any Throwable from construction, checked or not, passes through rethrow unchanged, so
        // the constructor needs no throws clause.
        try {
            beautyAudience = "female";
            stickerCategory = "headwear";
            availableBodyParameters = Collections.EMPTY_LIST;
            hslSampleX = Float.NaN;
            hslSampleY = Float.NaN;
            hslSampleColor = 0;
            gestureStartScale = 1.0F;
            previewScale = 1.0F;
            gestureStage = 1;
            detailProgress = 1.0F;
            activePointerId = -1;
            this.fullEditor = fullEditor;
            // The UI contract is only validated; a missing or unsupported contract is ignored.
            try (InputStream stream = activity.getAssets().open("CrossPlatform/Contracts/MMUIContractV1.json");
                 InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                I1.t_2 contract = JsonParsing.parse(reader).asObject();
                // Only contract version 1 is accepted. The exception thrown for any other version
                // is caught by the empty handler below, like every other parse failure.
                if (contract.get("contractVersion").asInt() != 1) {
                    throw new IllegalArgumentException("Unsupported UIContract version");
                }
                // The value read here is discarded, so this call only confirms the nested path can
                // be read; any failure falls into the empty catch.
                contract.getObject("baselines").getObject("iphone15Pro").getObject("size").get("width").asFloat();
            } catch (Exception ignored) {
            }
            chromeVisible = true;
            chromeProgress = 1.0F;
            setWillNotDraw(false);
            // -16777216 is opaque black (0xFF000000).
            setBackgroundColor(-16777216);
            setTag("photo.editor.scene");
            text.setTypeface(Typeface.create("sans-serif", 0));
            text.setLetterSpacing(0.0F);
            statusMessage = getResources().getString(2131689646);

            // Top bar buttons. In the full editor undo, redo and compare are icon ToolButtons;
            // otherwise they are text buttons wired to different ModeAction codes.
            backButton = BoundsMath.textButton(activity, "photo.editor.back", getResources().getString(2131689619), 1,
                    new ModeAction(this, 4));
            addTrackedView(backButton);
            undoButton = fullEditor
                    ? new ToolButton(activity, "photo.undoButton", getResources().getString(2131689666), 2, "undo",
                            new ModeAction(this, 0))
                    : BoundsMath.textButton(activity, "photo.undoButton", getResources().getString(2131689666), 2,
                            new ModeAction(this, 5));
            addTrackedView(undoButton);
            redoButton = fullEditor
                    ? new ToolButton(activity, "photo.redoButton", getResources().getString(2131689654), 3, "redo",
                            new ModeAction(this, 10))
                    : BoundsMath.textButton(activity, "photo.redoButton", getResources().getString(2131689654), 3,
                            new ModeAction(this, 13));
            addTrackedView(redoButton);
            compareButton = fullEditor
                    ? new ToolButton(activity, "photo.editor.compare", getResources().getString(2131689621), 4,
                            "original", new ModeAction(this, 14))
                    : BoundsMath.textButton(activity, "photo.editor.compare", getResources().getString(2131689621), 4,
                            new ModeAction(this, 15));
            addTrackedView(compareButton);
            // Compare keeps its click action and also receives raw touches through
            // StudioTouchListener mode 3.
            this.compareButton.setOnTouchListener(new StudioTouchListener(this, 3));
            resetAllButton = new ToolButton(activity, "photo.resetAll", localize("common.reset_all"), 5, "reset",
                    new ModeAction(this, 16));
            addTrackedView(resetAllButton);
            // onLayout checks this visibility to choose between the two top bar layouts, so it
            // must stay tied to fullEditor.
            resetAllButton.setVisibility(fullEditor ? View.VISIBLE : View.GONE);
            completeButton = BoundsMath.textButton(activity, "photo.editor.save", getResources().getString(2131689655),
                    6, new ModeAction(this, 17));
            addTrackedView(completeButton);
            cancelEditButton = BoundsMath.textButton(activity, "editor.detail.cancel", localize("common.cancel"), 7,
                    new ModeAction(this, 9));
            addTrackedView(cancelEditButton);
            doneEditButton = BoundsMath.textButton(activity, "editor.detail.done", localize("common.done"), 8,
                    new ModeAction(this, 18));
            addTrackedView(doneEditButton);

            detailTitleView = BoundsMath.titleLabel(activity, "editor.detail.title");
            addTrackedView(detailTitleView);
            detailTitleView.setTextSize(15f);
            decreaseButton = BoundsMath.stepButton(activity, "photo.editor.adjust.decrease",
                    getResources().getString(2131689622), "\u2212",
                    new ModeAction(this, 23));
            addTrackedView(decreaseButton);
            increaseButton = BoundsMath.stepButton(activity, "photo.editor.adjust.increase",
                    getResources().getString(2131689645), "+",
                    new ModeAction(this, 24));
            addTrackedView(increaseButton);
            valueLabel = BoundsMath.titleLabel(activity, "photo.editor.adjust.value");
            addTrackedView(valueLabel);

            // The primary tray gets the half-width selection indicator only in the full editor.
            // Both trays start without back or more buttons, and each reports selections through
            // its own EditorSelectionListener code.
            primaryTray = new BottomMenu(activity);
            primaryTray.setTag("photo.editor.modules");
            primaryTray.setAccessibilityPrefix("photo.editor.module");
            primaryTray.setMode(ColorSlot.PRIMARY);
            if (fullEditor) {
                primaryTray.setPrimarySelectionIndicatorWidthFraction(0.5F);
            }
            primaryTray.setBackVisible(false);
            primaryTray.setMoreVisible(false);
            primaryTray.setListener(new EditorSelectionListener(this, 0));
            addView(primaryTray);

            secondaryTray = new BottomMenu(activity);
            secondaryTray.setTag("photo.editor.secondary");
            secondaryTray.setAccessibilityPrefix("photo.secondary");
            secondaryTray.setBackAccessibilityTag("photo.editor.detail.back");
            secondaryTray.setMode(ColorSlot.SECONDARY);
            secondaryTray.setBackVisible(false);
            secondaryTray.setMoreVisible(false);
            secondaryTray.setListener(new EditorSelectionListener(this, 1));
            addView(secondaryTray);

            // The geometry transform bar, settings bar and parameter rail all share
            // ViewportListener code 8 for their first callback.
            geometryTransformBar = new TransformActionBar(activity,
                    new ViewportListener(this, 8),
                    new ViewportListener(this, 9));
            // The full editor lists its four transform actions explicitly; the compact editor
            // takes the geometry transform section's list.
            geometryTransformBar.setItems(fullEditor
                    ? Arrays.asList(new String[]{"rotateCounterclockwise", "rotate", "flipHorizontal", "flipVertical"})
                    : BoundsMath.parametersFor("geometry", "geometryTransform"));
            addView(geometryTransformBar);
            geometrySettingsBar = new TransformActionBar(activity,
                    new ViewportListener(this, 8),
                    new ViewportListener(this, 10));
            geometrySettingsBar.setItems(Arrays.asList(
                    new String[]{"horizontalCorrection", "verticalCorrection", "stretchCorrection"}));
            addView(geometrySettingsBar);
            straightenSlider = new StraightenSlider(activity, "photo.geometry.straighten");
            straightenSlider.listener = new ViewportListener(this, 11);
            addView(straightenSlider);
            rotationSlider = new StraightenSlider(activity, "photo.geometry.correction.ruler");
            rotationSlider.listener = new ViewportListener(this, 0);
            addView(rotationSlider);

            parameterRail = new ParameterRail(activity,
                    new ViewportListener(this, 8),
                    new ViewportListener(this, 1));
            // createScroll already adds the scroll view to this group untracked; the rail becomes
            // its only child and sizes itself to its content.
            parameterScroll = createScroll("photo.editor.parameter.selector");
            parameterScroll.setPadding(0, 0, 0, 0);
            parameterScroll.addView(parameterRail, new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

            geometryAspectBar = new AspectRatioBar(activity, new ViewportListener(this, 2));
            geometryAspectScroll = createScroll("photo.editor.geometry.aspects");
            geometryAspectScroll.setPadding(Math.round(dp(14f)), 0, Math.round(dp(14f)), 0);
            geometryAspectScroll.addView(geometryAspectBar, new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

            filterStrip = new PhotoFilterRail(activity, new ViewportListener(this, 3));
            filterScroll = new HorizontalScrollView(activity);
            filterScroll.setTag("photo.editor.filter.options");
            filterScroll.setHorizontalScrollBarEnabled(false);
            filterScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            filterScroll.setFillViewport(false);
            filterScroll.setClipToPadding(false);
            filterScroll.setPadding(Math.round(dp(10f)), 0, Math.round(dp(10f)), 0);
            // The strip is 76 dp per filter preset; for example, 20 presets make a 1520 dp strip
            // inside the scroll view.
            filterScroll.addView(filterStrip, new FrameLayout.LayoutParams(
                    Math.round(dp(LutPresets.PRESETS.size() * 76)),
                    LayoutParams.MATCH_PARENT));
            addView(filterScroll);

            stickerPanel = new StickerPanel(activity);
            stickerPanel.setListener(new EditorSelectionListener(this, 2));
            stickerPanel.setThumbnailLoadListener(new ModeAction(this, 1));
            addView(stickerPanel);
            presetStrip = new PortraitPresetStrip(activity, new ViewportListener(this, 4));
            presetScroll = createScroll("photo.editor.portrait.preset.options");
            presetScroll.setPadding(Math.round(dp(10f)), 0, Math.round(dp(10f)), 0);
            presetScroll.addView(presetStrip, new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

            femaleButton = BoundsMath.pillButton(activity, "photo.editor.beauty.audience.female",
                    localize("image_studio.women"), new ModeAction(this, 2));
            addTrackedView(femaleButton);
            maleButton = BoundsMath.pillButton(activity, "photo.editor.beauty.audience.male",
                    localize("image_studio.men"), new ModeAction(this, 3));
            addTrackedView(maleButton);
            hslChannelStrip = new HslChannelsView(activity, new EditorSelectionListener(this, 3));
            hslOptionScroll = createScroll("photo.editor.hsl.channel.options");
            hslOptionScroll.setPadding(Math.round(dp(8f)), 0, Math.round(dp(8f)), 0);
            hslOptionScroll.addView(hslChannelStrip, new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            // The picker surface covers the preview bounds in onLayout, and updateControls shows
            // it only while picking is on.
            hslPickerSurface = createSurface("photo.editor.hsl.picker.surface",
                    localize("app.pick_an_hsl_color_from_the_photo"), new DeferredStaticTask(1));
            hslPickerSurface.setOnTouchListener(new StudioTouchListener(this, 0));

            // The one general-purpose value slider. Its tag and description are rewritten by
            // updateSliderTag whenever the edited parameter changes.
            valueSlider = new PhotoEditorSlider(activity, "photo.editor.slider.filter");
            valueSlider.setContentDescription(getResources().getString(2131689992));
            valueSlider.listener = new ViewportListener(this, 5);
            valueSlider.showReset(localize("image_studio.reset_current_parameter"), new ModeAction(this, 6));
            addTrackedView(valueSlider);
            straightenOptionSlider = new PhotoEditorSlider(activity, "photo.geometry.straighten");
            straightenOptionSlider.showMessage(localize("image_studio.straighten"));
            straightenOptionSlider.listener = new ViewportListener(this, 6);
            addTrackedView(straightenOptionSlider);
            rotationOptionSlider = new PhotoEditorSlider(activity, "photo.geometry.zoom");
            rotationOptionSlider.showMessage(localize("image_studio.zoom"));
            rotationOptionSlider.listener = new ViewportListener(this, 7);
            addTrackedView(rotationOptionSlider);

            panDragView = createSurface("photo.geometry.panSurface", localize("app.pan_and_zoom_photo"),
                    new DeferredStaticTask(1));
            panDragView.setOnTouchListener(new StudioTouchListener(this, 1));
            curveEditorView = createSurface("photo.editor.curve.surface", localize("app.curve_graph"),
                    new DeferredStaticTask(1));
            curveEditorView.setOnTouchListener(new StudioTouchListener(this, 2));
            curveRgbButton = BoundsMath.chipButton(activity, "photo.editor.curve.mode.rgb", "RGB", "RGB",
                    new ModeAction(this, 7));
            addTrackedView(curveRgbButton);
            curveCymkButton = BoundsMath.chipButton(activity, "photo.editor.curve.mode.cmyk", "CMYK", "CMYK",
                    new ModeAction(this, 8));
            addTrackedView(curveCymkButton);
            curveRgbButton.setTextSize(15f);
            curveCymkButton.setTextSize(15f);

            // Reset pill for the selected curve: optional icon plus a short label.
            String resetDescription = localize("app.reset_selected_curve");
            String resetText = localize("image_studio.reset_current");
            // A null icon leaves the pill with text only and no left margin on the label.
            Bitmap resetIcon = ToolIconLoader.loadIconFromAssets(activity, "reset");
            ModeAction resetAction = new ModeAction(this, 11);
            LinearLayout resetLayout = new LinearLayout(activity);
            BoundsMath.configureButton(resetLayout, "photo.editor.curve.reset", resetDescription, resetAction);
            resetLayout.setOrientation(LinearLayout.HORIZONTAL);
            resetLayout.setGravity(Gravity.CENTER);
            resetLayout.setBackground(BoundsMath.roundedBackground(activity, Color.rgb(40, 40, 40), 6f));
            if (resetIcon != null) {
                ImageView resetGlyph = new ImageView(activity);
                resetGlyph.setImageBitmap(resetIcon);
                resetGlyph.setScaleType(ImageView.ScaleType.FIT_CENTER);
                resetLayout.addView(resetGlyph,
                        new LinearLayout.LayoutParams(BoundsMath.dpToPx(activity, 18f),
                                BoundsMath.dpToPx(activity, 18f)));
            }
            TextView btnText = new TextView(activity);
            btnText.setText(resetText);
            btnText.setTextSize(10f);
            btnText.setTypeface(Typeface.DEFAULT_BOLD);
            btnText.setTextColor(Color.WHITE);
            btnText.setGravity(Gravity.CENTER);
            btnText.setIncludeFontPadding(false);
            LinearLayout.LayoutParams btnTextLp =
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (resetIcon != null) {
                btnTextLp.leftMargin = BoundsMath.dpToPx(activity, 6f);
            }
            resetLayout.addView(btnText, btnTextLp);
            addTrackedView(resetLayout);
            curveResetButton = resetLayout;

            curveChannelResetButton = new ToolButton(activity, "photo.editor.curve.channel.reset",
                    localize("image_studio.reset_current_curve"), 5, "reset", new ModeAction(this, 12));
            addTrackedView(curveChannelResetButton);
            // Builds the five curve channel tiles. Their accessibility text is numbered from 1, so
            // tile 0 is described with 1, and "%@" placeholders in the localized string are turned
            // into "%s" so String.format accepts them.
            for (int i = 0; i < curveChannelTiles.length; i++) {
                String id = TextFormat.withIndex(i, "photo.editor.curve.channel.");
                String format = localize("app.curve_channel_value").replace("%@", "%s");
                String description = String.format(getResources().getConfiguration().getLocales().get(0),
                        format, i + 1);
                // PageSwitchRunnable code 16 with the tile index is the tile's click action.
                Runnable action = new PageSwitchRunnable(this, i, 16);
                TextView btn = new TextView(activity);
                BoundsMath.configureButton(btn, id, description, action);
                btn.setText("");
                BoundsMath.styleChannelTile(btn, Color.WHITE, false, true);
                addTrackedView(btn);
                curveChannelTiles[i] = btn;
            }

            loadingView = new LoadingSpinnerView(activity);
            addView(loadingView);

            // Runs once with no session, so most controls start disabled or hidden until
            // setEditState supplies one.
            updateControls();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Largest rectangle with the geometry's aspect ratio that fits and is centered in region. For
     * example, a 400×300 region and 200×200 geometry give scale min(2, 1.5) = 1.5, so the result
     * is a 300×300 rect centered in the region.
     */
    public static RectF fitAspectRect(RectF region, GeometryTransform geometry) {
        float scale = Math.min(region.width() / (float) geometry.width, region.height() / (float) geometry.height);
        float width = (float) geometry.width * scale, height = (float) geometry.height * scale;
        return new RectF(region.centerX() - width / 2.0F, region.centerY() - height / 2.0F,
                region.centerX() + width / 2.0F, region.centerY() + height / 2.0F);
    }

    /**
     * True for parameters edited with the value slider. Crop, curves, hslTarget and the geometry
     * transform actions are not slider parameters, so onDraw shows a title for them instead.
     */
    public static boolean isParameter(String parameter) {
        return "filter".equals(parameter) || "brightness".equals(parameter)
                || "exposure".equals(parameter) || "contrast".equals(parameter)
                || "highlights".equals(parameter) || "shadows".equals(parameter)
                || "saturation".equals(parameter) || "temperature".equals(parameter)
                || "hue".equals(parameter) || "straighten".equals(parameter) || "zoom".equals(parameter)
                || "hslHue".equals(parameter) || "hslSaturation".equals(parameter)
                || "hslBrightness".equals(parameter) || "hslSimilarity".equals(parameter)
                || EditSession.isStickerTool(parameter)
                || BeautyPresets.toKnownKey(parameter) != null;
    }

    /**
     * The one-shot geometry actions, as opposed to slider-driven geometry values such as
     * straighten and zoom.
     */
    public static boolean isGeometryTransform(String parameter) {
        return "rotateCounterclockwise".equals(parameter) || "rotate".equals(parameter)
                || "flipHorizontal".equals(parameter) || "flipVertical".equals(parameter)
                || "geometryReset".equals(parameter);
    }

    /**
     * The beauty category lookup runs first, so any parameter BeautyPresets claims belongs to that
     * category even if the name matches a later test. Anything unrecognised, including unknown
     * strings, ends in "adjust". For example, "zoom" gives "geometry" and "hslSimilarity" gives
     * "hsl".
     */
    public static String moduleForParameter(String parameter) {
        String category = BeautyPresets.categoryOf(parameter);
        if (category != null) return category;
        if (EditSession.isStickerTool(parameter)) return "sticker";
        if ("filter".equals(parameter)) return "filter";
        if ("curves".equals(parameter)) return "curves";
        if (!"hslTarget".equals(parameter) && !"hslHue".equals(parameter)
                && !"hslSaturation".equals(parameter) && !"hslBrightness".equals(parameter)
                && !"hslSimilarity".equals(parameter)) {
            if (!"crop".equals(parameter) && !"rotateCounterclockwise".equals(parameter)
                    && !"rotate".equals(parameter) && !"flipHorizontal".equals(parameter)
                    && !"flipVertical".equals(parameter) && !"geometryReset".equals(parameter)
                    && !"straighten".equals(parameter) && !"zoom".equals(parameter)) {
                return "adjust";
            }
            return "geometry";
        }
        return "hsl";
    }

    /** Average x of all pointers except the one at {@code excludedIndex}. */
    public static float averageX(MotionEvent event, int excludedIndex) {
        // Pass -1 to include every pointer. For example, pointers at x = 10, 20 and 60 with index
        // 2 excluded average to 15.
        float sum = 0.0F;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != excludedIndex) {
                sum = event.getX(i) + sum;
                count++;
            }
        }
        // When the only pointer is excluded nothing is summed, so the primary pointer's position
        // is returned instead of dividing by zero.
        if (count == 0) {
            return event.getX();
        }
        return sum / count;
    }

    /** Average y of all pointers except the one at {@code excludedIndex}. */
    public static float averageY(MotionEvent event, int excludedIndex) {
        float sum = 0.0F;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != excludedIndex) {
                sum = event.getY(i) + sum;
                count++;
            }
        }
        if (count == 0) {
            return event.getY();
        }
        return sum / count;
    }

    /**
     * Reads pointer indexes 0 and 1, so callers must only use it while at least two pointers are
     * down.
     */
    public static float pointerDistance(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(dy * dy + dx * dx);
    }

    /**
     * Components are fractions in 0..1. For example, 0.57 becomes round(145.35) = 145.
     */
    public static int rgbColor(double red, double green, double blue) {
        return Color.rgb(
                (int) Math.round(red * 255.0),
                (int) Math.round(green * 255.0),
                (int) Math.round(blue * 255.0));
    }

    /**
     * Home section of a parameter; the order of tests matters. "skinTone.intensity" is in the
     * presets section while every other "skinTone." parameter is under fine adjustments. Every
     * "makeup." parameter goes to fine adjustments, and null or anything unmatched ends in
     * "parameters".
     */
    public static String sectionFor(String parameter) {
        if ("crop".equals(parameter)) return "geometryAspect";
        if ("straighten".equals(parameter) || "zoom".equals(parameter)) return "geometryCorrection";
        if ("rotateCounterclockwise".equals(parameter) || "rotate".equals(parameter)
                || "flipHorizontal".equals(parameter) || "flipVertical".equals(parameter)
                || "geometryReset".equals(parameter)) return "geometryTransform";
        if ("portraitBeautyPreset".equals(parameter) || "filter".equals(parameter)
                || "portraitMakeupPreset".equals(parameter) || "portraitSkinTonePreset".equals(parameter)) {
            return "presets";
        }
        if (parameter != null && parameter.startsWith("makeup.")) return "fineAdjustments";
        if (parameter != null && parameter.startsWith("skinTone.")) {
            return "skinTone.intensity".equals(parameter) ? "presets" : "fineAdjustments";
        }
        if ("curves".equals(parameter)) return "curveChannels";
        if ("hslTarget".equals(parameter)) return "hslChannels";
        if ("stickerIntensity".equals(parameter)) return "stickerMaterial";
        if (EditSession.isStickerTool(parameter)) return "stickerPosition";
        return "parameters";
    }

    /**
     * Sections offered for each module; any module not named here has only "parameters". Callers
     * validate routed and selected sections against this list.
     */
    public static List sectionsFor(String module) {
        if ("geometry".equals(module)) return BoundsMath.listOf("geometryAspect", "geometryTransform", "geometryCorrection");
        if ("skinTone".equals(module)) return BoundsMath.listOf("presets", "fineAdjustments");
        if ("filter".equals(module)) return BoundsMath.listOf("presets");
        if ("makeup".equals(module)) return BoundsMath.listOf("presets", "fineAdjustments");
        if ("curves".equals(module)) return BoundsMath.listOf("curveChannels", "curveActions");
        if ("hsl".equals(module)) return BoundsMath.listOf("hslChannels", "parameters");
        if ("oneKey".equals(module)) return BoundsMath.listOf("presets");
        if ("sticker".equals(module)) return BoundsMath.listOf("stickerMaterial", "stickerLibrary");
        if ("body".equals(module)) return BoundsMath.listOf("parameters");
        return BoundsMath.listOf("parameters");
    }

    public static void applyPanelState(View panelView, float alpha, float dy) {
        panelView.setAlpha(alpha);
        panelView.setTranslationY(dy);
    }

    /**
     * Graph and tile colour per curve channel. Red and magenta share a colour, as do blue and
     * cyan, and "rgb" or any unknown channel draws white.
     */
    public static int channelColor(String channel) {
        if ("red".equals(channel) || "magenta".equals(channel)) return Color.rgb(239, 70, 86);
        if ("green".equals(channel)) return Color.rgb(64, 205, 113);
        if ("blue".equals(channel) || "cyan".equals(channel)) return Color.rgb(70, 135, 255);
        if ("yellow".equals(channel)) return Color.rgb(245, 205, 55);
        if ("black".equals(channel)) return Color.rgb(130, 130, 130);
        return Color.WHITE;
    }

    /** Maps a point into the frame of a rect rotated by {@code degrees} around its center. */
    public static float[] rotatePoint(RectF rect, float degrees, float x, float y) {
        // The result is relative to the rect center, and the offset is turned by -degrees, undoing
        // a canvas.rotate of +degrees. For example, at 90 degrees a point 1 unit right of center
        // maps to (0, -1).
        double radians = Math.toRadians(degrees);
        float localX = x - rect.centerX(), localY = y - rect.centerY();
        return new float[]{
                (float) (localX * Math.cos(radians) + localY * Math.sin(radians)),
                (float) (-localX * Math.sin(radians) + localY * Math.cos(radians))
        };
    }

    public static boolean isKnownParameter(String parameter) {
        if (parameter == null) return false;
        for (String known : ALL_PARAMETERS) {
            if (known.equals(parameter)) return true;
        }
        return false;
    }

    /**
     * Same aspect fit as fitAspectRect, using the bitmap's pixel size.
     */
    public static RectF fitBitmapRect(Bitmap bitmap, RectF region) {
        float scale = Math.min(region.width() / bitmap.getWidth(), region.height() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
        return new RectF(region.centerX() - width * 0.5f, region.centerY() - height * 0.5f,
                region.centerX() + width * 0.5f, region.centerY() + height * 0.5f);
    }

    /**
     * Geometry is the only module in which the preview ignores user zoom and pan and shows the
     * crop overlay.
     */
    public final boolean isParameterOnly() {
        return "geometry".equals(module);
    }

    /**
     * Uses the bitmap's own size, whereas sessionGeometry uses the document source size. The
     * session must be non-null.
     */
    public final GeometryTransform geometryFor(Bitmap bitmap) {
        return BoundsMath.geometryTransform(bitmap.getWidth(), bitmap.getHeight(), session.getQuarterTurns(),
                session.isHorizontallyFlipped(), session.isVerticallyFlipped(), session.getStraightenDegrees(),
                session.getCorrection("horizontalCorrection"), session.getCorrection("verticalCorrection"),
                session.getCorrection("stretchCorrection"));
    }

    public final boolean isPanelOpen() {
        return panelMode != null;
    }

    /**
     * A module whose preset is "off" or "origin" gets a disabled slider, because there is no
     * preset strength to adjust.
     */
    public final boolean isPresetOff() {
        if (session == null) return false;
        if ("filter".equals(module)) return "origin".equals(session.getFilter());
        if ("makeup".equals(module)) return "off".equals(session.getSelection("makeup", "off"));
        if ("skinTone".equals(module)) return "off".equals(session.getSelection("skinTone", "off"));
        if ("sticker".equals(module)) return "off".equals(session.getStickerAsset());
        return false;
    }

    public final String localize(String key) {
        return StringResources.get(getContext(), key);
    }

    public final void updateCurveChannelTiles() {
        EditSession session = this.session;
        if (session != null) {
            // Expects the session to report at least one channel, since the fallback reads element
            // 0. Tiles beyond the channel count keep their previous tag and description.
            List channels = session.getCurveChannels();
            if (!channels.contains(curveChannel)) {
                curveChannel = (String) channels.get(0);
            }
            for (int i = 0; i < curveChannelTiles.length; i++) {
                if (i < channels.size()) {
                    String channel = (String) channels.get(i);
                    curveChannelTiles[i].setTag("photo.editor.curve.channel." + channel);
                    String format = localize("app.curve_value").replace("%@", "%s");
                    curveChannelTiles[i].setContentDescription(
                            String.format(getResources().getConfiguration().getLocales().get(0), format, channel));
                }
            }
        }
    }

    /**
     * Bottom edge of the content area. With a panel open it stops at the 56 dp Cancel/Done header;
     * otherwise it stops at the top of the secondary tray, 48 + 72 dp above chromeBottom. For
     * example, at density 2 with chromeBottom 1980 px, a closed panel gives 1980 - 96 - 144 = 1740
     * px.
     */
    public final float contentBottom() {
        float base;
        float offset;
        if (isPanelOpen()) {
            base = chromeBottom();
            offset = dp(56.0F);
        } else {
            base = chromeBottom() - dp(48.0F);
            offset = dp(72.0F);
        }
        return base - offset;
    }

    public final DoubleRect cropRectInView(RectF bounds) {
        EditSession session = this.session;
        if (session == null) {
            return new DoubleRect(bounds.left, bounds.top, bounds.right, bounds.bottom, false);
        }
        // Fixed-aspect crops are derived from zoom and offset. Free crops store their four
        // normalized edges and are mapped straight into bounds, so with bounds 100..500 wide a
        // cropLeft of 0.25 lands at x = 200.
        if (!session.isFreeCrop()) {
            return cropRectForViewport(bounds, this.session.getZoom(), this.session.getOffsetX(),
                    this.session.getOffsetY());
        }
        double cropLeft = this.session.getCropLeft();
        double cropTop = this.session.getCropTop();
        double cropRight = this.session.getGeometry().get("cropRight").asDouble();
        double cropBottom = this.session.getGeometry().get("cropBottom").asDouble();
        double left = bounds.left;
        double top = bounds.top;
        double width = (double) bounds.right - left;
        double height = (double) bounds.bottom - top;
        return new DoubleRect(cropLeft * width + left, cropTop * height + top, width * cropRight + left,
                height * cropBottom + top, false);
    }

    /**
     * Only updates views registered with addTrackedView; any other view is ignored without error.
     * The new rect takes effect in the next onLayout.
     */
    public final void setChildRect(View view, RectF rect) {
        for (ViewBounds holder : childBounds) {
            if (holder.view == view) {
                holder.bounds.set(rect);
                return;
            }
        }
    }

    public final RectF previewBounds() {
        // Preview area: 12 dp side margins, starting 76 dp down (below the 66 dp top bar) and
        // ending 18 dp above the content area.
        return new RectF(dp(12.0F), dp(76.0F), getWidth() - dp(12.0F), contentTop() - dp(8.0F) - dp(10.0F));
    }

    public final void releaseAnimations() {
        loadingView.hideSpinner();
        // Each animator field is cleared before cancel, so anything run from the cancel callbacks
        // already sees no active animator.
        ValueAnimator chrome = chromeAnimator;
        if (chrome != null) {
            chromeAnimator = null;
            chrome.cancel();
        }
        ValueAnimator detail = detailAnimator;
        if (detail != null) {
            detailAnimator = null;
            detail.cancel();
        }
        PhotoFilterRail filterRail = filterStrip;
        // Tiles are unbound from their thumbnails before the old bitmaps go to recycleUnused, so
        // no tile is left drawing a bitmap that was just handed over.
        for (ToolboxTile tile : filterRail.filterViews) {
            tile.bind(null, tile.isSelected(), false);
        }
        Map previous = filterRail.thumbnails;
        Map empty = Collections.EMPTY_MAP;
        PhotoFilterRail.recycleUnused(previous, empty);
        filterRail.thumbnails = empty;
        PortraitPresetStrip presets = presetStrip;
        PortraitPresetStrip.recycleUnused(presets.previewBitmaps, empty);
        presets.previewBitmaps = empty;
        presets.refreshItems();
    }

    /**
     * Must run before module or section changes, because the scroll keys are built from the
     * current module and section.
     */
    public final void saveSelectionState() {
        SelectionMemory memory = this.selectionMemory;
        memory.remember(module, section, parameter);
        memory.saveScroll(secondaryTray.scrollView.getScrollX(), "secondary/" + module);
        memory.saveScroll(parameterScroll.getScrollX(), "parameters/" + SelectionMemory.sectionKey(module, section));
        if ("geometry".equals(module) && "geometryAspect".equals(section)) {
            memory.saveScroll(geometryAspectScroll.getScrollX(), "geometry/aspects");
        }
    }

    /**
     * Missing entries restore to 0 and negative ones are clamped to 0. Scrolling is posted to each
     * view rather than applied directly, so it takes effect after the pending layout.
     */
    public final void restoreScrollPositions() {
        SelectionMemory memory = this.selectionMemory;
        Integer secondaryScroll = (Integer) ((HashMap) memory.scrollPositions).get("secondary/" + module);
        int secondaryX = secondaryScroll == null ? 0 : Math.max(0, secondaryScroll.intValue());
        View tray = secondaryTray;
        tray.post(new PageSwitchRunnable(tray, secondaryX, 18));
        View parameters = this.parameterScroll;
        Integer parameterScrollX = (Integer) ((HashMap) memory.scrollPositions)
                .get("parameters/" + SelectionMemory.sectionKey(module, section));
        int parametersX = parameterScrollX == null ? 0 : Math.max(0, parameterScrollX.intValue());
        parameters.post(new PageSwitchRunnable(parameters, parametersX, 17));
        if ("geometry".equals(module) && "geometryAspect".equals(section)) {
            View aspects = this.geometryAspectScroll;
            Integer aspectScroll = (Integer) ((HashMap) memory.scrollPositions).get("geometry/aspects");
            int aspectX = aspectScroll != null ? Math.max(0, aspectScroll.intValue()) : 0;
            aspects.post(new PageSwitchRunnable(aspects, aspectX, 17));
        }
    }

    /**
     * Coalesces redraw requests: the first call posts one invalidate and one frame action
     * (ModeAction code 21), and further calls return at once while frameScheduled remains set.
     */
    public final void scheduleFrame() {
        if (frameScheduled) {
            return;
        }
        frameScheduled = true;
        postInvalidateOnAnimation();
        postOnAnimation(new ModeAction(this, 21));
    }

    /**
     * Validates a full route before applying it. The routed and selected parameters must be known,
     * both must belong to the route's module, the section must belong to that module and list the
     * selected parameter, and the panel height must match the module and section exactly. Any
     * mismatch throws, leaving every field untouched.
     */
    public final void applyRoute(androidx.fragment.app.RoutedSelection route) {
        if (route == null) {
            throw new NullPointerException("selection");
        }
        String routedParameter = (String) route.routedParameter;
        if (isKnownParameter(routedParameter)) {
            String selectedParameter = (String) route.selectedParameter;
            if (isKnownParameter(selectedParameter)) {
                String routedModule = moduleForParameter(routedParameter);
                String moduleId = (String) route.module;
                if (moduleId.equals(routedModule) && moduleId.equals(moduleForParameter(selectedParameter))) {
                    List sections = sectionsFor(moduleId);
                    String sectionId = (String) route.section;
                    if (sections.contains(sectionId)
                            && BoundsMath.parametersFor(moduleId, sectionId).contains(selectedParameter)
                            && route.panelHeight == BoundsMath.panelHeight(moduleId, sectionId)) {
                        // A body parameter that the current photo does not offer is rejected with
                        // its own message rather than silently remapped.
                        if (selectedParameter.startsWith("body.") && !availableBodyParameters.contains(selectedParameter)) {
                            throw new IllegalArgumentException("Photo editor body route is unavailable");
                        }
                        // Saves the outgoing module's scroll state under the old keys before
                        // module and section are overwritten.
                        saveSelectionState();
                        module = moduleId;
                        section = sectionId;
                        parameter = selectedParameter;
                        exportedParameter = selectedParameter;
                        SelectionMemory memory = this.selectionMemory;
                        memory.remember(moduleId, sectionId, selectedParameter);
                        // The parameter is also remembered under its home section, so switching to
                        // that section later restores it, but only if that section belongs to the
                        // module and offers the parameter.
                        String homeSection = sectionFor(exportedParameter);
                        if (sectionsFor(module).contains(homeSection)
                                && availableParameters(module, homeSection).contains(exportedParameter)) {
                            memory.remember(module, homeSection, exportedParameter);
                        }
                        syncPresetControls();
                        updateSliderTag();
                        updateControls();
                        requestLayout();
                        invalidate();
                        showChrome(false);
                        restoreScrollPositions();
                        primaryTray.centerSelected();
                        // Opens the fine adjustment panel only for makeup or skinTone on the
                        // fineAdjustments section. In every other case the sticker library panel
                        // may open instead, and the method returns.
                        if (!"makeup".equals(module) && !"skinTone".equals(module) || !"fineAdjustments".equals(section)) {
                            if ("sticker".equals(module) && "stickerLibrary".equals(section)) {
                                openPanel("stickerLibrary");
                            }
                            return;
                        }
                        openPanel("makeupFineAdjustments");
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("Photo editor initial route is inconsistent");
    }

    public final void selectSection(String sectionId) {
        // Ignored while a blocking status is shown, when no session exists, or when the section
        // does not belong to the current module.
        if (!statusUntilDone && session != null && sectionsFor(module).contains(sectionId)) {
            // Two sections are panels rather than tray pages: picking them opens the curves or HSL
            // panel and leaves section unchanged.
            if ("curves".equals(module) && "curveActions".equals(sectionId)) {
                openPanel("curves");
                return;
            }
            if ("hsl".equals(module) && "parameters".equals(sectionId)) {
                openPanel("hsl");
                return;
            }
            saveSelectionState();
            section = sectionId;
            List parameters = BoundsMath.parametersFor(module, sectionId);
            String first = parameters.isEmpty() ? null : (String) parameters.get(0);
            List available = availableParameters(module, section);
            // In the body module, when the section's first listed parameter is not available for
            // this photo, the first available one becomes the fallback instead.
            String fallback = "body".equals(module) && !available.isEmpty() && !available.contains(first)
                    ? (String) available.get(0) : first;
            SelectionMemory memory = this.selectionMemory;
            // The remembered parameter is restored if it is among the available ones; otherwise
            // the fallback is used. Only the sticker module substitutes stickerIntensity when the
            // result is null.
            if ((parameter = memory.restoreParameter(module, section, fallback, available)) == null
                    && "sticker".equals(module)) {
                parameter = "stickerIntensity";
            }
            exportedParameter = parameter;
            memory.remember(module, section, exportedParameter);
            syncPresetControls();
            updateSliderTag();
            String selected = parameter;
            // The listener hears about the new parameter only when it is available; the geometry
            // transform section is skipped.
            if (selected != null && available.contains(selected) && listener != null) {
                if (!"geometry".equals(module) || !"geometryTransform".equals(section)) {
                    listener.onParameterSelected(parameter);
                }
            }
            updateControls();
            requestLayout();
            invalidate();
            restoreScrollPositions();
            if (("makeup".equals(module) || "skinTone".equals(module)) && "fineAdjustments".equals(sectionId)) {
                openPanel("makeupFineAdjustments");
                return;
            }
            if ("sticker".equals(module) && "stickerLibrary".equals(sectionId)) {
                openPanel("stickerLibrary");
            }
        }
    }

    /**
     * Surfaces are tracked children, so onLayout sizes them from their setChildRect bounds.
     * Importance 1 marks them as important for accessibility.
     */
    public final TouchSurface createSurface(String tag, String description, Runnable action) {
        TouchSurface surface = new TouchSurface(getContext(), action);
        surface.setTag(tag);
        surface.setContentDescription(description);
        surface.setImportantForAccessibility(1);
        surface.setClickable(true);
        surface.setFocusable(true);
        addTrackedView(surface);
        return surface;
    }

    public final void selectParameter(String selected, boolean animated) {
        // Unknown parameters and unavailable body parameters are ignored without any state change.
        if (isKnownParameter(selected)
                && (selected == null || !selected.startsWith("body.") || availableBodyParameters.contains(selected))) {
            if ("hsl".equals(moduleForParameter(selected))
                    && BoundsMath.parametersFor("hsl", "parameters").contains(selected)) {
                hslParameter = selected;
            }
            saveSelectionState();
            String previousModule = module;
            parameter = selected;
            exportedParameter = selected;
            // The section changes only when the module changes or the current section does not
            // list the new parameter. A parameter in the same section keeps the user on that
            // section.
            if (!(module = moduleForParameter(selected)).equals(previousModule)
                    || !availableParameters(module, section).contains(selected)) {
                section = sectionFor(selected);
            }
            selectionMemory.remember(module, section, parameter);
            syncPresetControls();
            updateSliderTag();
            updateControls();
            requestLayout();
            invalidate();
            showChrome(animated);
            restoreScrollPositions();
        }
    }

    /**
     * On the HSL channel strip without the panel open, the slider edits the remembered
     * hslParameter, while parameter may hold hslTarget.
     */
    public final String currentParameter() {
        if ("hsl".equals(module) && "hslChannels".equals(section) && !"hsl".equals(panelMode)) {
            return hslParameter;
        }
        return parameter;
    }

    /**
     * Identifier highlighted in the secondary tray. Preset modules highlight the session's chosen
     * preset, section-based modules highlight the section, and the rest highlight the parameter.
     * Without a session it falls back to parameter, or to section when parameter is null.
     */
    public final String currentSelection() {
        if (session == null) return parameter == null ? section : parameter;
        if ("oneKey".equals(module)) return session.getSelection("oneKey", "off");
        if ("filter".equals(module)) return session.getFilter();
        if ("makeup".equals(module)) {
            return "fineAdjustments".equals(section) ? "fineAdjustments" : session.getSelection("makeup", "off");
        }
        if ("skinTone".equals(module)) {
            return "fineAdjustments".equals(section) ? "fineAdjustments" : session.getSelection("skinTone", "off");
        }
        if ("sticker".equals(module)) {
            return !"stickerPosition".equals(section) && !"stickerLibrary".equals(section)
                    ? session.getStickerAsset() : section;
        }
        if (!"geometry".equals(module) && !"curves".equals(module) && !"hsl".equals(module)) {
            return parameter == null ? section : parameter;
        }
        return section;
    }

    public final void animateDetail(float target, ActionRunnable completion) {
        ValueAnimator previous = detailAnimator;
        if (previous != null) {
            detailAnimator = null;
            previous.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(detailProgress, target);
        detailAnimator = animator;
        // Duration scales with the remaining distance: a full 0 to 1 run takes 200 ms, and 0.75 to
        // 1 takes 50 ms. It never drops below 1 ms. The (0.42, 0, 0.58, 1) curve eases in and out.
        animator.setDuration(Math.max(1L, Math.round(Math.abs(detailProgress - target) * 200.0F)));
        animator.setInterpolator(new PathInterpolator(0.42F, 0.0F, 0.58F, 1.0F));
        animator.addUpdateListener(new AnimationUpdater(this, animator, 3));
        animator.addListener(new AnimationFinishListener(this, animator, target, completion));
        animator.start();
    }

    public final String currentValueText() {
        // The three preset parameters show the chosen preset's display name rather than a number.
        if ("portraitBeautyPreset".equals(parameter)) {
            return BeautyPresets.getDisplayName(getContext(), parameter, this.session.getSelection("oneKey", "off"));
        }
        if ("portraitMakeupPreset".equals(parameter)) {
            return BeautyPresets.getDisplayName(getContext(), parameter, this.session.getSelection("makeup", "off"));
        }
        if ("portraitSkinTonePreset".equals(parameter)) {
            return BeautyPresets.getDisplayName(getContext(), parameter, this.session.getSelection("skinTone", "off"));
        }
        EditSession session = this.session;
        String current = parameter;
        int titleRes;
        // Crop with the original aspect, and filters, get a string resource title. A filter not
        // found among the presets falls back to the mono, warm and cool titles, and then to a
        // final default. Every other parameter uses the session's formatted value.
        if ("crop".equals(current) && "original".equals(session.getCropAspect())) {
            titleRes = 2131689667;
        } else if (!"filter".equals(current)) {
            titleRes = 0;
        } else {
            FilterEntry entry = LutPresets.findPreset(session.getFilter());
            if (entry != null) {
                titleRes = entry.titleRes;
            } else if ("mono".equals(session.getFilter())) {
                titleRes = 2131689640;
            } else if ("warm".equals(session.getFilter())) {
                titleRes = 2131689643;
            } else if ("cool".equals(session.getFilter())) {
                titleRes = 2131689629;
            } else {
                titleRes = 2131689641;
            }
        }
        if (titleRes == 0) {
            return this.session.getDisplayValue(parameter);
        }
        return getResources().getString(titleRes);
    }

    public final void setOptionPreviews(Map previews) {
        // Two separate copies are made: one kept for rebuildPanels' one-tap thumbnails and one
        // handed to the preset strip. Old strip bitmaps go through recycleUnused against the new
        // map before the swap.
        optionPreviews = previews == null ? Collections.EMPTY_MAP : new LinkedHashMap<>(previews);
        PortraitPresetStrip panel = presetStrip;
        Map incoming = previews == null ? Collections.EMPTY_MAP : new LinkedHashMap<>(previews);
        PortraitPresetStrip.recycleUnused(panel.previewBitmaps, incoming);
        panel.previewBitmaps = incoming;
        panel.refreshItems();
        rebuildPanels();
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // The status banner is drawn after the children, so it sits above every child view.
        super.dispatchDraw(canvas);
        String banner;
        // A persistent status always shows. Otherwise the transient message shows only until the
        // uptime clock reaches statusHideElapsedMs, which setStatus resets to 0.
        if (statusShouldPersist) {
            banner = this.statusMessage;
        } else if (SystemClock.uptimeMillis() < statusHideElapsedMs) {
            banner = transientMessage;
        } else {
            banner = null;
        }
        if (banner != null) {
            StatusBanner.draw(canvas, banner, getWidth(), dp(1.0F), fill, text);
        }
    }

    /**
     * For the body module the list is filtered to the photo's available body parameters while
     * keeping the section order. For example, [body.0, body.1, body.2] with [body.2, body.0]
     * available gives [body.0, body.2].
     */
    public final List availableParameters(String moduleId, String sectionId) {
        List parameters = BoundsMath.parametersFor(moduleId, sectionId);
        if (!"body".equals(moduleId)) {
            return parameters;
        }
        ArrayList available = new ArrayList<>();
        for (String id : (List<String>) parameters) {
            if (availableBodyParameters.contains(id)) {
                available.add(id);
            }
        }
        return Collections.unmodifiableList(available);
    }

    public final void setBodyAvailability(boolean enabled, List parameters, String message) {
        // Disabled body editing or a null list always leaves the available list empty.
        List available = enabled && parameters != null ? CommonUtils.immutableCopy(parameters) : Collections.EMPTY_LIST;
        availableBodyParameters = available;
        boolean bodyAvailable = enabled && !available.isEmpty();
        bodyEnabled = bodyAvailable;
        this.bodyStatusMessage = message;
        // If body editing disappears while the body module is shown, the editor falls back to
        // adjust/brightness with the chrome fully shown.
        if (!bodyAvailable && "body".equals(module)) {
            module = "adjust";
            parameter = "brightness";
            exportedParameter = "brightness";
            section = "parameters";
            chromeVisible = true;
            chromeProgress = 1.0F;
            updateSliderTag();
        } else if ("body".equals(module) && !availableBodyParameters.contains(parameter)) {
            parameter = (String) availableBodyParameters.get(0);
        }
        updateControls();
        requestLayout();
        invalidate();
    }

    public final void openPanel(String mode) {
        // Opens only when no panel is open and a session exists; any other call is ignored.
        if (panelMode == null) {
            EditSession session = this.session;
            if (session != null) {
                // Records the document as it stood when the panel opened, so cancelling restores it.
                panelRevision = session.document.toJson();
                panelMode = mode;
                // Below API 26 animation is always used. From API 26 it follows the system
                // animator setting, and when animation is off detailProgress jumps straight to 1.
                boolean animate = Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
                detailProgress = animate ? 0.0F : 1.0F;
                // The HSL panel always edits the remembered HSL slider parameter.
                if ("hsl".equals(mode)) {
                    exportedParameter = parameter = hslParameter;
                }
                updateSliderTag();
                updateControls();
                requestLayout();
                invalidate();
                if (detailProgress < 1.0F) {
                    animateDetail(1.0F, null);
                }
            }
        }
    }

    public final void setFilterPreviews(Map previews) {
        filterPreviews = previews == null ? Collections.EMPTY_MAP : new LinkedHashMap<>(previews);
        PhotoFilterRail next = filterStrip;
        Map previous = next.thumbnails;
        Map incoming = previews == null ? Collections.EMPTY_MAP : new LinkedHashMap<>(previews);
        next.thumbnails = incoming;
        // Every tile is rebound to the new thumbnails before the old map is recycled, so no tile
        // keeps an old bitmap. filterViews and filters are matched by index.
        for (int i = 0; i < next.filterViews.length; i++) {
            FilterEntry entry = (FilterEntry) next.filters.get(i);
            next.filterViews[i].bind((Bitmap) next.thumbnails.get(entry.id), entry.id.equals(next.selectedKey),
                    next.filterViews[i].isEnabled());
        }
        PhotoFilterRail.recycleUnused(previous, incoming);
        rebuildPanels();
    }

    public final void updateLoadingState(boolean isLoading) {
        // Without an image, a status message is shown and the spinner is not touched. With an
        // image, the status is cleared and the spinner is scheduled or hidden.
        statusMessage = image == null ? getResources().getString(2131689644) : null;
        if (image != null) {
            LoadingSpinnerView spinner = this.loadingView;
            if (isLoading) {
                spinner.scheduleShow();
            } else {
                spinner.hideSpinner();
            }
        }
        invalidate();
    }

    public final void setImages(Bitmap image, Bitmap original, int revision) {
        loadingView.hideSpinner();
        this.image = image;
        // The sticker base stays on screen while a sticker is being dragged, so a new render
        // mid-drag does not switch the preview.
        if (draggedStickerIndex < 0) {
            showingStickerBase = false;
        }
        originalImage = original;
        int zoomRevision = zoomResetRevision;
        // Pending resets are honoured only by a render at or after their revision. For example,
        // with cropRevision 5 a revision 4 image keeps the pending crop and a revision 5 image
        // clears it.
        if (zoomRevision != 0 && revision >= zoomRevision) {
            resetZoom();
        }
        int pendingCropRevision = cropRevision;
        if (pendingCropRevision != 0 && revision >= pendingCropRevision) {
            pendingCropRect = null;
            cropRevision = 0;
        }
        statusMessage = null;
        updateControls();
        invalidate();
    }

    /**
     * All bottom chrome is measured upward from this line, 10 dp above the view's bottom.
     */
    public final float chromeBottom() {
        return getHeight() - dp(10.0F);
    }

    public final void setStatus(String message, boolean persistent) {
        this.statusShouldPersist = persistent;
        transientMessage = null;
        statusHideElapsedMs = 0L;
        // A persistent status hides the spinner and sets statusUntilDone, which makes
        // updateControls disable the editing controls. Any transient message is cleared.
        if (persistent) {
            loadingView.hideSpinner();
        }
        statusUntilDone = persistent;
        this.statusMessage = message;
        updateControls();
        invalidate();
    }

    public final void resetGestureState() {
        resetZoom();
        pendingCropRect = null;
        cropGestureStart = null;
        cropRevision = 0;
        invalidate();
    }

    public final void setEditState(EditSession newSession) {
        this.session = newSession;
        if (newSession != null) {
            // Drops the sticker selection when the new session has fewer layers than the selected
            // index.
            if (selectedStickerIndex >= newSession.getStickerLayers().size()) {
                selectedStickerIndex = -1;
            }
            for (StickerState watermark : (List<StickerState>) newSession.getStickerLayers()) {
                String path = watermark.path;
                Map bitmaps = this.stickerBitmaps;
                if (!bitmaps.containsKey(path)) {
                    // Missing sticker files are skipped, leaving no bitmap entry, so that layer is
                    // not drawn or framed.
                    try {
                        bitmaps.put(path, StickerCatalog.getScaledBitmap(96, getContext(), path));
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        boolean motion = newSession != null && newSession.isVideo();
        PhotoFilterRail filterRail = filterStrip;
        // The filter rail is rebuilt only when the session's video flag changes.
        if (filterRail.changed != motion) {
            filterRail.changed = motion;
            filterRail.rebuildViews();
        }
        // A filter id that the rail does not list is shown as "origin".
        String selectedFilter = newSession == null ? "origin" : newSession.getFilter();
        String retainedFilter = "origin";
        for (FilterEntry item : (List<FilterEntry>) filterRail.filters) {
            if (item.id.equals(selectedFilter)) {
                retainedFilter = selectedFilter;
                break;
            }
        }
        filterRail.selectedKey = retainedFilter;
        for (int i = 0; i < filterRail.filterViews.length; i++) {
            filterRail.filterViews[i].bind((Bitmap) filterRail.thumbnails.get(((FilterEntry) filterRail.filters.get(i)).id),
                    ((FilterEntry) filterRail.filters.get(i)).id.equals(filterRail.selectedKey),
                    filterRail.filterViews[i].isEnabled());
        }
        String exportedAspectRatio = newSession == null ? "original" : newSession.getCropAspect();
        String retainedAspectRatio = "original";
        String[] aspectIds = AspectRatioBar.ASPECT_KEYS;
        AspectRatioBar aspects = this.geometryAspectBar;
        // Checks only the first seven aspect keys; any other aspect id is shown as "original".
        for (int i = 0; i < 7; i++) {
            if (aspectIds[i].equals(exportedAspectRatio)) {
                retainedAspectRatio = exportedAspectRatio;
                break;
            }
        }
        aspects.selectedKey = retainedAspectRatio;
        aspects.refreshButtons();

        String stickerId = newSession == null ? "off" : newSession.getStickerAsset();
        StickerPanel panel = stickerPanel;
        panel.setSelectedSticker(stickerId);
        // When the session uses a sticker from another category, the panel switches to that
        // category, but only if the catalog has it.
        if (newSession != null && this.stickerCatalog != null && !"off".equals(newSession.getStickerAsset())) {
            FilterItem item = this.stickerCatalog.getSticker(newSession.getStickerAsset());
            if (item != null) {
                String previousCategory = stickerCategory;
                String category = item.category;
                if (!category.equals(previousCategory) && !category.equals(stickerCategory)) {
                    StickerCatalog catalog = this.stickerCatalog;
                    if (catalog != null && catalog.stickersByCategory.containsKey(category)) {
                        stickerCategory = category;
                        panel.selectCategory(category, true);
                    }
                }
            }
        }

        syncPresetControls();
        updateCurveChannelTiles();
        // A new session clears the info overlay, which otherwise would keep the editor not ready.
        infoTitle = null;
        infoText = null;
        updateControls();
        invalidate();
    }

    /**
     * Adds the view and registers it for manual layout; onLayout places it at whatever rect
     * setChildRect last stored.
     */
    public final void addTrackedView(View view) {
        addView(view);
        childBounds.add(new ViewBounds(view));
    }

    public final void setStickerCatalog(StickerCatalog catalog) {
        this.stickerCatalog = catalog;
        if (catalog != null) {
            String current = stickerCategory;
            Map categories = catalog.stickersByCategory;
            // Keeps the current category if the catalog has it; otherwise it takes the first key
            // in the map's iteration order. An empty catalog leaves the category unchanged.
            if (!categories.containsKey(current) && !categories.isEmpty()) {
                stickerCategory = (String) categories.keySet().iterator().next();
            }
        }
        StickerPanel panel = stickerPanel;
        panel.setCatalog(catalog);
        panel.selectCategory(stickerCategory, false);
        updateControls();
    }

    public final void resetZoom() {
        zoomResetRevision = 0;
        previewScale = 1.0F;
        gestureStartScale = 1.0F;
        previewOffsetX = 0.0F;
        previewOffsetY = 0.0F;
        gestureStartOffsetX = 0.0F;
        gestureStartOffsetY = 0.0F;
    }

    public final void showChrome(boolean animated) {
        chromeVisible = true;
        ValueAnimator previous = chromeAnimator;
        if (previous != null) {
            chromeAnimator = null;
            previous.cancel();
        }
        // Animates only when asked, when animators are enabled, and when progress is not already
        // within 0.001 of fully shown.
        if (animated && (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled())
                && !(Math.abs(chromeProgress - 1.0F) < 0.001F)) {
            updateControls();
            applyChromeState();
            ValueAnimator animator = ValueAnimator.ofFloat(chromeProgress, 1.0F);
            chromeAnimator = animator;
            // Same duration rule as animateDetail: 200 ms for the full range, at least 1 ms.
            animator.setDuration(Math.max(1L, Math.round(Math.abs(chromeProgress - 1.0F) * 200.0F)));
            animator.setInterpolator(new PathInterpolator(0.42F, 0.0F, 0.58F, 1.0F));
            animator.addUpdateListener(new AnimatorUpdateDispatcher(12, this));
            animator.addListener(new SettleAnimationListener(this, animator, 1.0F));
            animator.start();
            return;
        }
        chromeProgress = 1.0F;
        updateControls();
        applyChromeState();
        requestLayout();
        invalidate();
    }

    public final void syncPresetControls() {
        String current = module;
        String presetKey;
        if ("oneKey".equals(current)) {
            presetKey = "portraitBeautyPreset";
        } else if ("makeup".equals(current)) {
            presetKey = "portraitMakeupPreset";
        } else if ("skinTone".equals(current)) {
            presetKey = "portraitSkinTonePreset";
        } else {
            presetKey = null;
        }
        if (presetKey != null) {
            PortraitPresetStrip strip = presetStrip;
            if (!"portraitBeautyPreset".equals(presetKey) && !"portraitMakeupPreset".equals(presetKey)
                    && !"portraitSkinTonePreset".equals(presetKey)) {
                presetKey = "portraitBeautyPreset";
            }
            // The strip is rebuilt only when its preset group changes, and a gender change
            // rebuilds only the one-tap beauty group.
            if (!presetKey.equals(strip.presetGroup)) {
                strip.presetGroup = presetKey;
                strip.rebuildPresets();
            }
            String audience = "male".equals(beautyAudience) ? "male" : "female";
            if (!audience.equals(strip.gender)) {
                strip.gender = audience;
                if ("portraitBeautyPreset".equals(strip.presetGroup)) {
                    strip.rebuildPresets();
                }
            }
            String moduleId = module;
            String selected;
            if (this.session != null) {
                if ("oneKey".equals(moduleId)) {
                    selected = this.session.getSelection("oneKey", "off");
                } else if ("makeup".equals(moduleId)) {
                    selected = this.session.getSelection("makeup", "off");
                } else if ("skinTone".equals(moduleId)) {
                    selected = this.session.getSelection("skinTone", "off");
                } else {
                    selected = "off";
                }
            } else {
                selected = "off";
            }
            // A null session selection is shown as "off".
            strip.selectedPreset = selected != null ? selected : "off";
            strip.refreshItems();
        }
        EditSession session = this.session;
        HslChannelsView channels = hslChannelStrip;
        if (session != null) {
            // An HSL channel that HslChannelsView does not list is shown as red.
            String channel = session.getSelection("globalHLS", "red");
            channels.selectedChannel = HslChannelsView.CHANNEL_NAMES.contains(channel) ? channel : "red";
            channels.updateViews();
        }
        channels.selected = hslPicking;
        channels.updateViews();
        stickerPanel.selectCategory(stickerCategory, false);
    }

    /**
     * True where the parameter rail is shown inside a section: sticker position, the open makeup
     * or skin tone fine adjustment panel, and the HSL parameters section.
     */
    public final boolean usesParameterRail() {
        if ("sticker".equals(module)) return "stickerPosition".equals(section);
        if ("makeup".equals(module)) return "fineAdjustments".equals(section) && "makeupFineAdjustments".equals(panelMode);
        if ("skinTone".equals(module)) return "fineAdjustments".equals(section) && "makeupFineAdjustments".equals(panelMode);
        return "hsl".equals(module) && "parameters".equals(section);
    }

    /**
     * Scroll views made here are added untracked, so onLayout places them directly rather than
     * through childBounds.
     */
    public final HorizontalScrollView createScroll(String tag) {
        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        scroll.setTag(tag);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        addView(scroll);
        return scroll;
    }

    /**
     * 0 and null mean the sticker has no frame on screen, as computed by stickerFrame.
     */
    public final float stickerRotation(int index) {
        StickerFrame frame = stickerFrame(index);
        return frame == null ? 0f : frame.rotation;
    }

    /**
     * The compact editor always shows the crop grid; the full editor shows it only in the aspect
     * ratio section.
     */
    public final boolean showsCropGrid() {
        return !fullEditor || "geometryAspect".equals(section);
    }

    public final RectF stickerBounds(int index) {
        StickerFrame frame = stickerFrame(index);
        return frame == null ? null : frame.bounds;
    }

    /**
     * Crop in 0..1 document fractions. Without a session this is the whole frame; free crops
     * return the stored edges; fixed aspects compute the crop from source size, rotation,
     * straighten, aspect, zoom and offset.
     */
    public final DoubleRect normalizedCropRect() {
        DoubleRect full = new DoubleRect(0.0, 0.0, 1.0, 1.0, false);
        EditSession session = this.session;
        if (session == null) {
            return full;
        }
        if (session.isFreeCrop()) {
            return new DoubleRect(this.session.getCropLeft(), this.session.getCropTop(),
                    this.session.getGeometry().get("cropRight").asDouble(),
                    this.session.getGeometry().get("cropBottom").asDouble(), false);
        }
        return BoundsMath.cropRect(this.session.document.getSourceWidth(), this.session.document.getSourceHeight(),
                this.session.getQuarterTurns(), this.session.getStraightenDegrees(), this.session.getCropAspect(),
                this.session.getZoom(), this.session.getOffsetX(), this.session.getOffsetY());
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float topBarHeight = dp(66.0F);
        Paint fill = this.fill;
        int background = BACKGROUND_COLOR;
        fill.setColor(background);
        canvas.drawRect(0.0F, 0.0F, getWidth(), topBarHeight, fill);
        // The bottom shade grows as the chrome hides. For example, chromeProgress 0.5 gives alpha
        // round(127.5) = 128.
        int shadeAlpha = Math.max(0, Math.min(255, Math.round((1.0F - chromeProgress) * 255.0F)));
        if (shadeAlpha > 0) {
            fill.setColor(Color.argb(shadeAlpha, 15, 15, 17));
            canvas.drawRect(0.0F, chromeBottom() - dp(48.0F) - dp(8.0F), getWidth(), getHeight(), fill);
        }
        // Bitmap priority: the original while comparing; in geometry the geometry render, falling
        // back to the plain render; the sticker base overrides both in the sticker module unless
        // comparing.
        boolean geometryPreview = isParameterOnly() && !comparing;
        boolean transformedPreview = geometryPreview && geometryImage != null;
        Bitmap bitmap;
        if (comparing) {
            bitmap = originalImage;
        } else if (geometryPreview) {
            bitmap = geometryImage;
            if (bitmap == null) {
                bitmap = image;
            }
        } else {
            bitmap = image;
        }
        boolean stickerBase = showingStickerBase && stickerBaseImage != null && "sticker".equals(module) && !comparing;
        if (stickerBase) {
            bitmap = stickerBaseImage;
        }
        RectF preview = previewBounds();
        if (bitmap != null && !bitmap.isRecycled()) {
            if (transformedPreview) {
                if (this.session == null) {
                    drawImage(canvas, bitmap, preview, 1.0F, 0.0F, 0.0F);
                } else {
                    GeometryTransform geometry = geometryFor(bitmap);
                    RectF target = fitAspectRect(preview, geometry);
                    float scale = Math.min(target.width() / (float) geometry.width,
                            target.height() / (float) geometry.height);
                    // Full matrix from bitmap pixels to view: geometry transform first, then a
                    // uniform scale to the fitted target, then a move to the target's top-left.
                    // The drawing is clipped to the target over a black fill.
                    float[] values = BoundsMath.multiply(BoundsMath.translation(target.left, target.top),
                            BoundsMath.multiply(new float[]{scale, 0.0F, 0.0F, 0.0F, scale, 0.0F, 0.0F, 0.0F, 1.0F},
                                    geometry.matrix));
                    Matrix matrix = new Matrix();
                    matrix.setValues(values);
                    canvas.save();
                    canvas.clipRect(target);
                    fill.setStyle(Paint.Style.FILL);
                    fill.setColor(-16777216);
                    canvas.drawRect(target, fill);
                    canvas.drawBitmap(bitmap, matrix, fill);
                    canvas.restore();
                }
            } else {
                // The geometry preview ignores the user's zoom and pan.
                float scale = geometryPreview ? 1.0F : previewScale;
                float offsetX = geometryPreview ? 0.0F : previewOffsetX;
                float offsetY = geometryPreview ? 0.0F : previewOffsetY;
                drawImage(canvas, bitmap, preview, scale, offsetX, offsetY);
            }
        }
        if ("sticker".equals(module) && !comparing) {
            // Stickers are drawn here only over the sticker base image, so they stay visible while
            // the base is shown instead of the composited render.
            if (stickerBase && this.session != null) {
                canvas.save();
                canvas.clipRect(imageRect());
                List stickers = this.session.getStickerLayers();
                for (int i = 0; i < stickers.size(); i++) {
                    StickerState item = (StickerState) stickers.get(i);
                    Bitmap stickerBitmap = (Bitmap) stickerBitmaps.get(item.path);
                    RectF bounds = stickerBounds(i);
                    if (stickerBitmap != null && !stickerBitmap.isRecycled() && bounds != null) {
                        canvas.save();
                        canvas.rotate(stickerRotation(i), bounds.centerX(), bounds.centerY());
                        // Flags 3 are anti-aliasing plus bitmap filtering. Opacity 0.5 gives alpha
                        // round(127.5) = 128, clamped to 0..255.
                        Paint paint = new Paint(3);
                        paint.setAlpha(Math.max(0, Math.min(255, (int) Math.round(item.opacity * 255.0))));
                        canvas.drawBitmap(stickerBitmap, null, bounds, paint);
                        canvas.restore();
                    }
                }
                canvas.restore();
            }
            int selected = this.selectedStickerIndex;
            RectF bounds = stickerBounds(selected);
            if (bounds != null) {
                float rotation = stickerRotation(selected);
                // The selection frame is at least 72 dp on each side, so tiny stickers still get
                // grips and handles that can be reached.
                float halfWidth = Math.max(bounds.width(), dp(72.0F)) / 2.0F;
                float halfHeight = Math.max(bounds.height(), dp(72.0F)) / 2.0F;
                RectF frame = new RectF(bounds.centerX() - halfWidth, bounds.centerY() - halfHeight,
                        bounds.centerX() + halfWidth, bounds.centerY() + halfHeight);
                canvas.save();
                canvas.rotate(rotation, frame.centerX(), frame.centerY());
                fill.setStyle(Paint.Style.STROKE);
                fill.setStrokeWidth(dp(1.2F));
                fill.setColor(-1);
                canvas.drawRect(frame, fill);
                fill.setStyle(Paint.Style.FILL);
                fill.setColor(-1);
                // Edge grips: top, bottom, left, right.
                for (int i = 0; i < 4; i++) {
                    float dx = i == 2 ? -halfWidth : i == 3 ? halfWidth : 0.0F;
                    float dy = i == 0 ? -halfHeight : i == 1 ? halfHeight : 0.0F;
                    float left = frame.centerX() + dx - dp(i < 2 ? 10.0F : 3.0F);
                    float top = frame.centerY() + dy - dp(i < 2 ? 3.0F : 10.0F);
                    float right = frame.centerX() + dx + dp(i < 2 ? 10.0F : 3.0F);
                    float bottom = frame.centerY() + dy + dp(i < 2 ? 3.0F : 10.0F);
                    canvas.drawRoundRect(new RectF(left, top, right, bottom), dp(3.0F), dp(3.0F), fill);
                }
                canvas.restore();
                // Bring-to-front appears only with two or more layers, and is greyed out for the
                // top layer (the last index). Add-one is greyed out once 64 layers exist.
                if (this.session.getStickerLayers().size() > 1) {
                    drawStickerHandle(canvas, frame, rotation, -halfWidth, -halfHeight, "bring_to_front",
                            selected < this.session.getStickerLayers().size() - 1);
                }
                drawStickerHandle(canvas, frame, rotation, halfWidth, -halfHeight, "toolbox_close", true);
                drawStickerHandle(canvas, frame, rotation, -halfWidth, halfHeight, "add_one",
                        this.session.getStickerLayers().size() < 64);
                drawStickerHandle(canvas, frame, rotation, halfWidth, halfHeight, "rotate", true);
            }
        }
        if (hslPicking && Float.isFinite(hslSampleX) && Float.isFinite(hslSampleY)) {
            Paint.Style style = Paint.Style.FILL;
            fill.setStyle(style);
            fill.setColor(hslSampleColor);
            canvas.drawCircle(hslSampleX, hslSampleY, dp(15.0F), fill);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(dp(3.0F));
            fill.setColor(-1);
            canvas.drawCircle(hslSampleX, hslSampleY, dp(17.0F), fill);
            fill.setStyle(style);
        }
        boolean fullEditor = this.fullEditor;
        // The crop overlay is drawn in the geometry module: always in the full editor, and only
        // for crop in the compact editor. The whole overlay fades with chromeProgress through an
        // offscreen layer.
        if (bitmap != null && "geometry".equals(module) && (fullEditor || "crop".equals(parameter))) {
            float progress = chromeProgress;
            if (progress > 0.001F) {
                int layer = canvas.saveLayerAlpha(preview.left, preview.top, preview.right, preview.bottom,
                        Math.round(progress * 255.0F));
                boolean grid = showsCropGrid();
                RectF imageBounds = bitmap == geometryImage && this.session != null
                        ? fitAspectRect(preview, geometryFor(bitmap)) : fitBitmapRect(bitmap, preview);
                // A crop gesture in progress takes precedence over the session's crop.
                DoubleRect crop = pendingCropRect;
                if (crop == null) {
                    crop = cropRectInView(imageBounds);
                }
                RectF cropBounds = new RectF((float) crop.left, (float) crop.top, (float) crop.right,
                        (float) crop.bottom);
                Paint.Style fillStyle = Paint.Style.FILL;
                fill.setStyle(fillStyle);
                fill.setColor(Color.argb(140, 0, 0, 0));
                // Four dimming bands around the crop rect: above, below, left and right.
                canvas.drawRect(imageBounds.left, imageBounds.top, imageBounds.right, cropBounds.top, fill);
                canvas.drawRect(imageBounds.left, cropBounds.bottom, imageBounds.right, imageBounds.bottom, fill);
                canvas.drawRect(imageBounds.left, cropBounds.top, cropBounds.left, cropBounds.bottom, fill);
                canvas.drawRect(cropBounds.right, cropBounds.top, imageBounds.right, cropBounds.bottom, fill);
                Paint.Style strokeStyle = Paint.Style.STROKE;
                fill.setStyle(strokeStyle);
                fill.setStrokeWidth(dp(1.5F));
                fill.setColor(-1);
                canvas.drawRect(cropBounds, fill);
                if (!grid) {
                    fill.setStyle(fillStyle);
                } else {
                    // Rule-of-thirds grid.
                    fill.setStrokeWidth(dp(0.75F));
                    fill.setColor(Color.argb(95, 255, 255, 255));
                    float thirdX = cropBounds.left + cropBounds.width() / 3.0F;
                    canvas.drawLine(thirdX, cropBounds.top, thirdX, cropBounds.bottom, fill);
                    float twoThirdsX = cropBounds.left + cropBounds.width() * 2.0F / 3.0F;
                    canvas.drawLine(twoThirdsX, cropBounds.top, twoThirdsX, cropBounds.bottom, fill);
                    float thirdY = cropBounds.top + cropBounds.height() / 3.0F;
                    canvas.drawLine(cropBounds.left, thirdY, cropBounds.right, thirdY, fill);
                    float twoThirdsY = cropBounds.top + cropBounds.height() * 2.0F / 3.0F;
                    canvas.drawLine(cropBounds.left, twoThirdsY, cropBounds.right, twoThirdsY, fill);
                    fill.setStyle(strokeStyle);
                    fill.setStrokeCap(Paint.Cap.ROUND);
                    fill.setStrokeWidth(dp(4.0F));
                    fill.setColor(-1);
                    float inset = dp(2.0F);
                    // Corner length is the smaller of 24 dp and a third of the crop's short side,
                    // minus 4 dp, and never below 0. For example, at density 1 a 90 dp short side
                    // gives min(24, 30) - 4 = 20 dp.
                    float corner = Math.max(0.0F, Math.min(dp(24.0F),
                            Math.min(cropBounds.width(), cropBounds.height()) / 3.0F) - dp(4.0F));
                    drawCorner(cropBounds.left + inset, cropBounds.top + inset, corner, 1, 1, canvas);
                    drawCorner(cropBounds.right - inset, cropBounds.top + inset, corner, -1, 1, canvas);
                    drawCorner(cropBounds.left + inset, cropBounds.bottom - inset, corner, 1, -1, canvas);
                    drawCorner(cropBounds.right - inset, cropBounds.bottom - inset, corner, -1, -1, canvas);
                    EditSession session = this.session;
                    // Free crops also get mid-edge grips half a corner length to each side of each
                    // edge center.
                    if (session != null && session.isFreeCrop()) {
                        float halfEdge = corner / 2.0F;
                        canvas.drawLine(cropBounds.centerX() - halfEdge, cropBounds.top + inset,
                                cropBounds.centerX() + halfEdge, cropBounds.top + inset, fill);
                        canvas.drawLine(cropBounds.centerX() - halfEdge, cropBounds.bottom - inset,
                                cropBounds.centerX() + halfEdge, cropBounds.bottom - inset, fill);
                        canvas.drawLine(cropBounds.left + inset, cropBounds.centerY() - halfEdge,
                                cropBounds.left + inset, cropBounds.centerY() + halfEdge, fill);
                        canvas.drawLine(cropBounds.right - inset, cropBounds.centerY() - halfEdge,
                                cropBounds.right - inset, cropBounds.centerY() + halfEdge, fill);
                    }
                    fill.setStrokeCap(Paint.Cap.BUTT);
                    fill.setStyle(fillStyle);
                }
                canvas.restoreToCount(layer);
            }
        }
        // The info overlay takes priority over the status. A persistent status is not drawn here,
        // because dispatchDraw shows it as a banner.
        if (this.infoTitle != null) {
            fill.setColor(Color.argb(205, 0, 0, 0));
            canvas.drawRect(preview, fill);
            Paint.Align align = Paint.Align.CENTER;
            drawText(preview.centerX(), preview.centerY() - dp(4.0F), 18.0F, -1, canvas, align, this.infoTitle, true);
            drawText(preview.centerX(), preview.centerY() + dp(28.0F), 12.0F, OVERLAY_COLOR, canvas, align,
                    this.infoText, false);
        } else if (this.statusMessage != null && !statusShouldPersist) {
            fill.setColor(Color.argb(statusUntilDone ? 150 : 80, 0, 0, 0));
            canvas.drawRect(preview, fill);
            drawText(preview.centerX(), preview.centerY() + dp(5.0F), 14.0F, -1, canvas, Paint.Align.CENTER,
                    this.statusMessage, true);
        }
        if (comparing && originalImage != null) {
            String label = getResources().getString(2131689650);
            drawText(preview.left + dp(10.0F), preview.top + dp(22.0F), 11.0F, -1, canvas, Paint.Align.LEFT, label, true);
        }
        // Nothing below is drawn once the chrome is fully hidden.
        if (chromeProgress <= 0.001F) {
            return;
        }
        float secondaryTop = chromeBottom() - dp(48.0F) - dp(72.0F);
        float contentTop = contentTop();
        float detailAlpha = isPanelOpen() ? detailProgress : 1.0F;
        // The bottom chrome fades by chrome progress times detail progress. For example, 1.0 × 0.5
        // gives alpha 128.
        int alpha = Math.max(0, Math.min(255, Math.round(chromeProgress * 255.0F * detailAlpha)));
        int layer = canvas.saveLayerAlpha(0.0F, 0.0F, getWidth(), getHeight(), alpha);
        float shift;
        // An open panel slides up from 24 dp below as detailProgress rises; closed chrome slides
        // down by the content height as it hides.
        if (isPanelOpen()) {
            float distance = dp(24.0F);
            shift = (1.0F - detailProgress) * distance;
        } else {
            shift = Math.max(0.0F, chromeBottom() - dp(48.0F) - contentTop()) * (1.0F - chromeProgress);
        }
        canvas.translate(0.0F, shift);
        fill.setColor(isPanelOpen() ? Color.rgb(14, 13, 16) : background);
        canvas.drawRect(0.0F, contentTop() - dp(8.0F), getWidth(), getHeight(), fill);
        if (isPanelOpen()) {
            fill.setColor(Color.argb(31, 255, 255, 255));
            canvas.drawRect(0.0F, contentBottom(), getWidth(), Math.max(1.0F, dp(0.5F)) + contentBottom(), fill);
        } else {
            fill.setColor(PANEL_COLOR);
            canvas.drawRect(0.0F, secondaryTop, getWidth(), getHeight(), fill);
        }
        // The graph and title are skipped where a child view fills the content area: sticker
        // library, HSL channels, aspect ratios, and the full editor's transform section.
        if ((this.session == null || !"sticker".equals(module) || !"stickerLibrary".equals(section))
                && (this.session == null || !"hsl".equals(module) || !"hslChannels".equals(section))
                && (this.session == null || !"geometry".equals(module) || !"geometryAspect".equals(section))
                && (this.session == null || !fullEditor || !"geometry".equals(module)
                        || !"geometryTransform".equals(section))) {
            if (this.session != null && "curves".equals(module)) {
                View surface = curveEditorView;
                RectF surfaceBounds = new RectF(surface.getLeft(), surface.getTop(), surface.getRight(),
                        surface.getBottom());
                RectF graph = new RectF(surfaceBounds.left + dp(8.0F), surfaceBounds.top + dp(5.0F),
                        surfaceBounds.right - dp(8.0F), surfaceBounds.bottom - dp(6.0F));
                fill.setStyle(Paint.Style.STROKE);
                fill.setStrokeWidth(dp(1.0F));
                fill.setColor(Color.rgb(54, 54, 54));
                canvas.drawRect(graph, fill);
                for (int i = 1; i < 4; i++) {
                    float fraction = i;
                    float x = graph.left + graph.width() * fraction / 4.0F;
                    float y = graph.height() * fraction / 4.0F + graph.top;
                    canvas.drawLine(x, graph.top, x, graph.bottom, fill);
                    canvas.drawLine(graph.left, y, graph.right, y, fill);
                }
                // Curve points are 0..1 fractions with y pointing up, so y is flipped against the
                // graph bottom. Points are joined in list order.
                I1.p_2 points = this.session.getCurvePoints(curveChannel);
                Path path = new Path();
                ArrayList elements = points.elements;
                for (int i = 0; i < elements.size(); i++) {
                    I1.t_2 point = points.get(i).asObject();
                    float x = point.get("x").asFloat() * graph.width() + graph.left;
                    float y = graph.bottom - point.get("y").asFloat() * graph.height();
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                int color = channelColor(curveChannel);
                fill.setStrokeWidth(dp(2.0F));
                fill.setColor(color);
                canvas.drawPath(path, fill);
                fill.setStyle(Paint.Style.FILL);
                for (int i = 0; i < elements.size(); i++) {
                    I1.t_2 point = points.get(i).asObject();
                    float x = point.get("x").asFloat() * graph.width() + graph.left;
                    float y = graph.bottom - point.get("y").asFloat() * graph.height();
                    fill.setColor(-16777216);
                    canvas.drawCircle(x, y, dp(5.0F), fill);
                    fill.setColor(color);
                    canvas.drawCircle(x, y, dp(3.0F), fill);
                }
            } else if ((this.session == null || !isParameter(parameter) && !"crop".equals(parameter))
                    && this.session != null && !usesParameterRail()) {
                String title = parameterTitle(parameter);
                drawText(getWidth() / 2.0F, dp(48.0F) + contentTop, 13.0F, OVERLAY_COLOR, canvas, Paint.Align.CENTER,
                        title, true);
            }
        }
        canvas.restoreToCount(layer);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The reset-all button is visible only in the full editor. There, six 48 dp buttons sit in
        // groups of three on each side; the compact layout uses five 52 dp buttons at fixed
        // offsets.
        if (resetAllButton.getVisibility() == View.VISIBLE) {
            float y = dp(10.0F);
            float h = dp(48.0F);
            float inset = dp(8.0F);
            setChildRect(backButton, new RectF(inset, y, inset + h, y + h));
            setChildRect(undoButton, new RectF(inset + h, y, inset + h * 2.0F, y + h));
            setChildRect(redoButton, new RectF(inset + h * 2.0F, y, inset + 3.0F * h, y + h));
            setChildRect(compareButton, new RectF(getWidth() - inset - 3.0F * h, y, getWidth() - inset - h * 2.0F, y + h));
            setChildRect(resetAllButton, new RectF(getWidth() - inset - h * 2.0F, y, getWidth() - inset - h, y + h));
            setChildRect(completeButton, new RectF(getWidth() - inset - h, y, getWidth() - inset, y + h));
        } else {
            float y = dp(6.0F);
            float h = dp(52.0F);
            float buttonBottom = y + h;
            setChildRect(backButton, new RectF(dp(4.0F), y, dp(4.0F) + h, buttonBottom));
            setChildRect(undoButton, new RectF(dp(64.0F), y, dp(64.0F) + h, buttonBottom));
            setChildRect(redoButton, new RectF(dp(116.0F), y, dp(116.0F) + h, buttonBottom));
            setChildRect(compareButton, new RectF(getWidth() - dp(116.0F), y, getWidth() - dp(64.0F), buttonBottom));
            setChildRect(completeButton, new RectF(getWidth() - dp(58.0F), y, getWidth() - dp(6.0F), buttonBottom));
        }
        float bh = chromeBottom();
        float primaryTop = chromeBottom() - dp(48.0F);
        // Trays are stacked upward from chromeBottom: primary 48 dp, secondary 72 dp above it.
        // Both are laid out even when a panel hides them.
        primaryTray.layout(0, Math.round(primaryTop), getWidth(), Math.round(bh));
        secondaryTray.layout(0, Math.round(chromeBottom() - dp(48.0F) - dp(72.0F)), getWidth(),
                Math.round(primaryTop));

        // While a detail panel is open, Cancel/Done and the title replace the bottom trays.
        if (isPanelOpen()) {
            float headerBottom = chromeBottom();
            float headerTop = headerBottom - dp(56.0F);
            setChildRect(cancelEditButton, new RectF(dp(8.0F), headerTop, dp(60.0F), headerBottom));
            setChildRect(doneEditButton, new RectF(getWidth() - dp(60.0F), headerTop, getWidth() - dp(8.0F), headerBottom));
            setChildRect(detailTitleView, new RectF(dp(68.0F), headerTop, getWidth() - dp(68.0F), headerBottom));
        } else {
            setChildRect(cancelEditButton, new RectF());
            setChildRect(doneEditButton, new RectF());
            setChildRect(detailTitleView, new RectF());
        }
        float ch = contentTop();
        float contentBottom = contentBottom();
        boolean fullEditor = this.fullEditor;
        // In the full editor the transform bar sits 42 dp below contentTop under the straighten
        // ruler; in the compact editor it sits 8 dp below.
        if ("geometry".equals(module) && "geometryTransform".equals(section)) {
            float barTop = fullEditor ? dp(42.0F) + ch : dp(8.0F) + ch;
            geometryTransformBar.layout(0, Math.round(barTop), getWidth(), Math.round(dp(48.0F) + barTop));
            if (fullEditor) {
                straightenSlider.layout(Math.round(dp(14.0F)), Math.round(ch),
                        getWidth() - Math.round(dp(14.0F)), Math.round(dp(38.0F) + ch));
            }
        }
        if (fullEditor && "geometry".equals(module) && "geometryCorrection".equals(section)) {
            rotationSlider.layout(Math.round(dp(14.0F)), Math.round(ch), getWidth() - Math.round(dp(14.0F)),
                    Math.round(dp(38.0F) + ch));
            geometrySettingsBar.layout(0, Math.round(dp(42.0F) + ch), getWidth(), Math.round(dp(90.0F) + ch));
        }
        boolean railVisible = usesParameterRail();
        View parameters = this.parameterScroll;
        if (railVisible) {
            parameters.layout(0, Math.round(ch), getWidth(), Math.round(dp(48.0F) + ch));
        }
        // contentHeight is in dp units, so 64 here means 64 dp. Short content puts the stepper row
        // 8 dp down, otherwise 20 dp.
        float stepTop = contentHeight() <= 64.0F ? 8.0F : 20.0F;
        float stepBottom = stepTop + 48.0F;
        setChildRect(decreaseButton, new RectF(dp(16.0F), dp(stepTop) + ch, dp(64.0F), dp(stepBottom) + ch));
        setChildRect(increaseButton, new RectF(getWidth() - dp(64.0F), dp(stepTop) + ch,
                getWidth() - dp(16.0F), dp(stepBottom) + ch));
        setChildRect(valueLabel, new RectF(dp(72.0F), dp(stepTop) + ch,
                getWidth() - dp(72.0F), dp(stepBottom) + ch));

        // The slider starts below the rail when the rail is shown and reaches down to
        // contentBottom.
        float sliderTop = railVisible ? dp(48.0F) + ch : ch;
        PhotoEditorSlider slider = valueSlider;
        setChildRect(slider, new RectF(dp(14.0F), sliderTop, getWidth() - dp(14.0F), contentBottom));

        if ("geometry".equals(module) && "geometryCorrection".equals(section) && !fullEditor) {
            setChildRect(straightenOptionSlider, new RectF(dp(14.0F), ch, getWidth() - dp(14.0F), dp(52.0F) + ch));
            setChildRect(rotationOptionSlider, new RectF(dp(14.0F), dp(52.0F) + ch, getWidth() - dp(14.0F),
                    contentBottom));
        } else {
            setChildRect(straightenOptionSlider, new RectF());
            setChildRect(rotationOptionSlider, new RectF());
        }

        if ("stickerLibrary".equals(panelMode)) {
            stickerPanel.layout(0, Math.round(ch), getWidth(), Math.round(contentBottom));
        }

        // The audience pills always get an empty rect, so they never take up space.
        setChildRect(femaleButton, new RectF());
        setChildRect(maleButton, new RectF());
        boolean hslPanel = "hsl".equals(panelMode);
        // On the HSL channel strip the channels sit on top. In the panel the rail and slider come
        // below them; otherwise the slider starts 56 dp down.
        if (hslPanel || "hsl".equals(module) && "hslChannels".equals(section)) {
            float channelsTop = dp(6.0F) + ch;
            hslOptionScroll.layout(0, Math.round(channelsTop), getWidth(), Math.round(dp(44.0F) + channelsTop));
            if (hslPanel) {
                parameters.layout(0, Math.round(dp(58.0F) + ch), getWidth(), Math.round(dp(106.0F) + ch));
                setChildRect(slider, new RectF(dp(14.0F), dp(106.0F) + ch, getWidth() - dp(14.0F), contentBottom));
            } else {
                setChildRect(slider, new RectF(dp(14.0F), dp(56.0F) + ch, getWidth() - dp(14.0F), contentBottom));
            }
        }
        if ("geometry".equals(module) && "geometryAspect".equals(section)) {
            geometryAspectScroll.layout(0, Math.round(dp(10.0F) + ch), getWidth(), Math.round(dp(54.0F) + ch));
        }
        boolean curvesPanel = "curves".equals(panelMode);
        boolean curvesShown = (chromeVisible || chromeProgress > 0.001F) && "curves".equals(module);
        EditSession session = this.session;
        int curveCount = session == null ? 4 : session.getCurveChannels().size();
        float channelWidth = dp(44.0F);
        float gap = dp(5.0F);
        // Channel tiles are 44 dp with 5 dp gaps and centered only in the curves panel. For
        // example, four tiles span 191 dp, so on a 400 dp wide view the row starts at 104.5 dp.
        float totalWidth = Math.max(0, curveCount - 1) * gap + curveCount * channelWidth;
        float rowLeft = curvesPanel ? Math.max(dp(14.0F), (getWidth() - totalWidth) * 0.5F) : dp(14.0F);
        for (int i = 0; i < curveChannelTiles.length; i++) {
            boolean visible = curvesShown && (curvesPanel || "curveChannels".equals(section)) && i < curveCount;
            curveChannelTiles[i].setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                float x = (channelWidth + gap) * i + rowLeft;
                setChildRect(curveChannelTiles[i], new RectF(x, dp(curvesPanel ? 10.0F : 6.0F) + ch,
                        x + channelWidth, dp(curvesPanel ? 54.0F : 50.0F) + ch));
            }
        }
        setChildRect(curveChannelResetButton, new RectF(getWidth() - dp(58.0F), dp(6.0F) + ch,
                getWidth() - dp(14.0F), dp(50.0F) + ch));
        float bw = dp(68.0F), bh2 = dp(112.0F), bg = dp(8.0F);
        // RGB, CMYK and reset are laid out as one centered row 68 + 68 + 112 dp wide with two 8 dp
        // gaps (264 dp in all).
        float bx = (getWidth() - bw * 2.0F - bh2 - bg * 2.0F) * 0.5F;
        float bby = dp(curvesPanel ? 70.0F : 10.0F) + ch;
        float rgbRight = bw + bx;
        setChildRect(curveRgbButton, new RectF(bx, bby, rgbRight, dp(48.0F) + bby));
        float pairRight = bx + bw * 2.0F;
        setChildRect(curveCymkButton, new RectF(rgbRight + bg, bby, bg + pairRight, dp(48.0F) + bby));
        float resetLeft = pairRight + bg * 2.0F;
        setChildRect(curveResetButton, new RectF(resetLeft, bby, bh2 + resetLeft, dp(48.0F) + bby));

        RectF field = previewBounds();
        // The curve graph is as wide as the preview minus 44 dp (at least 120 dp) and is pinned to
        // the preview bottom. Its height is capped by width/1.08, by the larger of 150 dp and 62%
        // of the preview height, and by the preview height minus 20 dp.
        float graphWidth = Math.max(dp(120.0F), field.width() - dp(44.0F));
        float side = Math.min(Math.min(graphWidth / 1.08F, Math.max(dp(150.0F), field.height() * 0.62F)),
                Math.max(0.0F, field.height() - dp(20.0F)));
        float halfWidth = graphWidth * 0.5F;
        RectF curveRect = new RectF(field.centerX() - halfWidth, field.bottom - side, field.centerX() + halfWidth,
                field.bottom);
        setChildRect(curveEditorView, curveRect);
        setChildRect(panDragView, field);
        setChildRect(hslPickerSurface, field);

        // Runs after every setChildRect above, so each tracked view is measured exactly to its
        // stored rect before layout. Empty rects produce zero-sized views.
        for (ViewBounds holder : childBounds) {
            RectF r = holder.bounds;
            int l = Math.round(r.left), t = Math.round(r.top), ri = Math.round(r.right), b = Math.round(r.bottom);
            int ww = View.MeasureSpec.makeMeasureSpec(Math.max(0, ri - l), View.MeasureSpec.EXACTLY);
            int wh = View.MeasureSpec.makeMeasureSpec(Math.max(0, b - t), View.MeasureSpec.EXACTLY);
            holder.view.measure(ww, wh);
            holder.view.layout(l, t, ri, b);
        }

        float spinnerLeft = field.centerX() - dp(22.0F);
        float spinnerTop = field.centerY() - dp(22.0F);
        loadingView.layout(Math.round(spinnerLeft), Math.round(spinnerTop), Math.round(dp(44.0F) + spinnerLeft),
                Math.round(dp(44.0F) + spinnerTop));
        // Runs after layout so alpha and offsets match the freshly placed controls.
        applyChromeState();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
        int maxW = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.AT_MOST);
        int maxH = View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.AT_MOST);
        // Every child first gets an at-most pass. The fixed-size bars, scrolls, trays and spinner
        // are then measured exactly, while tracked views are measured again in onLayout.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(maxW, maxH);
        }
        filterScroll.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(dp(72)), View.MeasureSpec.EXACTLY));
        stickerPanel.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(dp(280)), View.MeasureSpec.EXACTLY));
        presetScroll.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(dp(76)), View.MeasureSpec.EXACTLY));
        hslOptionScroll.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(dp(44)), View.MeasureSpec.EXACTLY));
        geometryAspectScroll.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(dp(44)), View.MeasureSpec.EXACTLY));
        secondaryTray.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(dp(72)), View.MeasureSpec.EXACTLY));
        geometryTransformBar.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(dp(48)), View.MeasureSpec.EXACTLY));
        geometrySettingsBar.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(dp(48)), View.MeasureSpec.EXACTLY));
        int sliderWidth = Math.max(1, measuredWidth - Math.round(dp(28)));
        straightenSlider.measure(View.MeasureSpec.makeMeasureSpec(sliderWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(dp(38)), View.MeasureSpec.EXACTLY));
        rotationSlider.measure(View.MeasureSpec.makeMeasureSpec(sliderWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(dp(38)), View.MeasureSpec.EXACTLY));
        parameterScroll.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(dp(48)), View.MeasureSpec.EXACTLY));
        primaryTray.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(dp(48)), View.MeasureSpec.EXACTLY));
        loadingView.measure(View.MeasureSpec.makeMeasureSpec(Math.round(dp(44)), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(dp(44)), View.MeasureSpec.EXACTLY));
    }

    /**
     * Top of the content area, contentHeight dp above either the panel header's bottom or the
     * secondary tray's top. For example, at density 2 with chromeBottom 1980 px and 104 dp
     * content, a closed panel gives 1740 - 208 = 1532 px.
     */
    public final float contentTop() {
        float base;
        float height;
        if (isPanelOpen()) {
            base = chromeBottom();
            height = dp(contentHeight());
        } else {
            base = chromeBottom() - dp(48.0F) - dp(72.0F);
            height = dp(contentHeight());
        }
        return base - height;
    }

    public final StickerFrame stickerFrame(int index) {
        // Returns null unless a session, a catalog, a live render, a valid index, a catalog entry
        // and a loaded bitmap all exist.
        if (session != null && stickerCatalog != null) {
            Bitmap drawn = this.image;
            if (drawn != null && !drawn.isRecycled()) {
                List stickers = session.getStickerLayers();
                if (index >= 0 && index < stickers.size()) {
                    StickerState item = (StickerState) stickers.get(index);
                    FilterItem asset = stickerCatalog.getSticker(item.stickerId);
                    Bitmap stickerBitmap = (Bitmap) stickerBitmaps.get(item.path);
                    if (asset != null && stickerBitmap != null && !stickerBitmap.isRecycled()) {
                        StickerLayoutSpec spec = this.stickerSpec;
                        int documentWidth = session.document.getSourceWidth();
                        int documentHeight = session.document.getSourceHeight();
                        int width = stickerBitmap.getWidth();
                        int height = stickerBitmap.getHeight();
                        boolean motion = session.isVideo();
                        String placementMode = item.placementMode;
                        boolean manual = !motion && "manual".equals(placementMode);
                        double scale = item.scale;
                        double opacity = item.opacity;
                        // Placements are computed in document pixels; only the first one is used.
                        List placements = BoundsMath.stickerPlacements(asset, spec, documentWidth, documentHeight,
                                width, height, item.positionX, item.positionY, item.rotation, scale, opacity, manual);
                        if (!placements.isEmpty()) {
                            StickerPlacement placement = (StickerPlacement) placements.get(0);
                            RectF bounds = imageRect();
                            boolean motionNow = session.isVideo();
                            double scaleY = item.scaleY;
                            double scaleX = item.scaleX;
                            // Manual stickers on photos are positioned against the displayed
                            // render's size and scaled by the layer's scaleX and scaleY as
                            // fractions of the image rect.
                            if (!motionNow && "manual".equals(placementMode)) {
                                // Manual stickers are placed relative to the displayed image.
                                StickerPlacement manualPlacement = (StickerPlacement) BoundsMath.stickerPlacements(
                                        asset, this.stickerSpec, this.image.getWidth(), this.image.getHeight(),
                                        stickerBitmap.getWidth(), stickerBitmap.getHeight(), item.positionX,
                                        item.positionY, item.rotation, item.scale, item.opacity, true).get(0);
                                float relativeWidth = manualPlacement.width * (float) scaleX;
                                float frameWidth = bounds.width() * relativeWidth;
                                float relativeHeight = manualPlacement.height * (float) scaleY;
                                float frameHeight = bounds.height() * relativeHeight;
                                float centerX = CommonUtils.mapX(manualPlacement.centerX, bounds.left, bounds);
                                float centerY = CommonUtils.mapY(manualPlacement.centerY, bounds.top, bounds);
                                float halfW = frameWidth / 2.0F;
                                float halfH = frameHeight / 2.0F;
                                return new StickerFrame(new RectF(centerX - halfW, centerY - halfH, centerX + halfW,
                                        centerY + halfH), manualPlacement.rotation);
                            }
                            // Otherwise project the sticker through the geometry transform and current crop.
                            GeometryTransform geometry = sessionGeometry();
                            DoubleRect crop = normalizedCropRect();
                            float docWidth = session.document.getSourceWidth();
                            float docHeight = session.document.getSourceHeight();
                            float centerX = placement.centerX * docWidth;
                            float centerY = placement.centerY * docHeight;
                            float halfWidth = placement.width * (float) scaleX * docWidth / 2.0F;
                            float halfHeight = placement.height * (float) scaleY * docHeight / 2.0F;
                            double radians = Math.toRadians(placement.rotation);
                            float cos = (float) Math.cos(radians);
                            float sin = (float) Math.sin(radians);
                            float[] matrix = geometry.matrix;
                            // The center and the ends of the two half-axes are pushed through the
                            // geometry matrix, so rotation, flips and straighten all carry into
                            // the on-screen frame.
                            float[] center = BoundsMath.transformPoint(matrix, centerX, centerY);
                            float[] edgeX = BoundsMath.transformPoint(matrix, halfWidth * cos + centerX,
                                    halfWidth * sin + centerY);
                            float[] edgeY = BoundsMath.transformPoint(matrix, centerX - sin * halfHeight,
                                    halfHeight * cos + centerY);
                            double cropWidth = crop.width();
                            double geometryWidth = geometry.width;
                            double cropHeight = crop.height();
                            double geometryHeight = geometry.height;
                            // Document-to-view scale of the cropped area, guarded against zero.
                            // For example, a 1000 px wide geometry with full-width crop shown 500
                            // px wide gives 0.5, so a 100 px half-width becomes a 100 px wide
                            // frame.
                            float viewScaleX = bounds.width() / Math.max(1.0F, (float) (cropWidth * geometryWidth));
                            float viewScaleY = bounds.height() / Math.max(1.0F, (float) (cropHeight * geometryHeight));
                            float viewX = EditorMath.project(center[0], (float) (crop.left * geometryWidth), viewScaleX,
                                    bounds.left);
                            float viewY = EditorMath.project(center[1], (float) (crop.top * geometryHeight), viewScaleY,
                                    bounds.top);
                            double axisX = (edgeX[0] - center[0]) * viewScaleX;
                            double axisY = (edgeX[1] - center[1]) * viewScaleY;
                            float frameWidth = (float) Math.hypot(axisX, axisY) * 2.0F;
                            float frameHeight = (float) Math.hypot((edgeY[0] - center[0]) * viewScaleX,
                                    (edgeY[1] - center[1]) * viewScaleY) * 2.0F;
                            float halfW = frameWidth / 2.0F;
                            float halfH = frameHeight / 2.0F;
                            // Rotation comes from the angle of the projected x-axis, so a
                            // horizontal flip or quarter turn shows in the frame angle.
                            return new StickerFrame(new RectF(viewX - halfW, viewY - halfH, viewX + halfW,
                                    viewY + halfH), (float) Math.toDegrees(Math.atan2(axisY, axisX)));
                        }
                    }
                }
            }
        }
        return null;
    }

    public final float contentHeight() {
        // Heights are unscaled dp units; callers apply dp() themselves.
        if (isPanelOpen()) {
            if ("stickerLibrary".equals(panelMode)) {
                return 336.0F;
            }
            return 280.0F;
        }
        if (fullEditor && "geometry".equals(module) && "geometryTransform".equals(section)) {
            return 104.0F;
        }
        return BoundsMath.panelHeight(module, section);
    }

    /**
     * Same fit as fitBitmapRect for the current render. Without a live render it returns an empty
     * rect at the origin.
     */
    public final RectF imageRect() {
        Bitmap drawn = image;
        RectF region = previewBounds();
        if (drawn != null && !drawn.isRecycled()) {
            float scale = Math.min(region.width() / drawn.getWidth(), region.height() / drawn.getHeight());
            float width = drawn.getWidth() * scale;
            float height = drawn.getHeight() * scale;
            return new RectF(
                    region.centerX() - width * 0.5f, region.centerY() - height * 0.5f,
                    region.centerX() + width * 0.5f, region.centerY() + height * 0.5f);
        }
        return new RectF();
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Draws an L-shaped corner; horizontal and vertical are +1 or -1 and choose which way each arm
     * points from the corner.
     */
    public final void drawCorner(float x, float y, float size, int horizontal, int vertical, Canvas canvas) {
        Paint paint = this.fill;
        canvas.drawLine(x, y, x + horizontal * size, y, paint);
        canvas.drawLine(x, y, x, y + vertical * size, paint);
    }

    /** Converts a drag delta on screen into a delta in normalized document coordinates. */
    public final float[] screenToImageDelta(float dx, float dy, RectF target, RectF rect) {
        int dragged = this.draggedStickerIndex;
        // Manual stickers move in fractions of the displayed image. For example, a 50 px drag
        // across a 500 px wide image moves 0.1.
        if (dragged >= 0 && dragged < session.getStickerLayers().size()
                && "manual".equals(((StickerState) session.getStickerLayers().get(this.draggedStickerIndex)).placementMode)) {
            return new float[]{dx / Math.max(1.0F, target.width()), dy / Math.max(1.0F, target.height())};
        }
        GeometryTransform geometry = sessionGeometry();
        DoubleRect crop = normalizedCropRect();
        float[] m = geometry.matrix;
        float m00 = m[0];
        float m01 = m[1];
        float m02 = m[2];
        float m10 = m[3];
        float m11 = m[4];
        float m12 = m[5];
        float m20 = m[6];
        float m21 = m[7];
        float m22 = m[8];
        // Inverts the 3×3 geometry matrix through cofactors divided by the determinant. A
        // near-zero determinant cannot be inverted and throws.
        float cofactor00 = m11 * m22 - m12 * m21;
        float product1022 = m10 * m22;
        float product1220 = m12 * m20;
        float cofactor02 = m10 * m21 - m11 * m20;
        float determinant = m02 * cofactor02 + (m00 * cofactor00 - (product1022 - product1220) * m01);
        if (Math.abs(determinant) < 1e-06F) {
            throw new IllegalArgumentException("Editor transform cannot be inverted");
        }
        float[] inverse = {cofactor00 / determinant, (m02 * m21 - m01 * m22) / determinant,
                (m01 * m12 - m02 * m11) / determinant, (product1220 - product1022) / determinant,
                (m22 * m00 - m02 * m20) / determinant, (m02 * m10 - m12 * m00) / determinant,
                cofactor02 / determinant, (m20 * m01 - m21 * m00) / determinant,
                (m00 * m11 - m01 * m10) / determinant};
        double cropLeft = crop.left;
        double geometryWidth = geometry.width;
        // The sticker center is turned from a view position into geometry-space pixels through the
        // crop. Both it and the center moved by the drag are mapped back through the inverse, and
        // their difference is divided by the source size.
        double fractionX = (rect.centerX() - target.left) / Math.max(1.0F, target.width());
        float startX = (float) (crop.width() * fractionX * geometryWidth + cropLeft * geometryWidth);
        double cropTop = crop.top;
        double geometryHeight = geometry.height;
        double fractionY = (rect.centerY() - target.top) / Math.max(1.0F, target.height());
        float startY = (float) (crop.height() * fractionY * geometryHeight + cropTop * geometryHeight);
        float[] start = BoundsMath.transformPoint(inverse, startX, startY);
        float[] end = BoundsMath.transformPoint(inverse,
                dx / Math.max(1.0F, target.width()) * (float) (crop.width() * geometryWidth) + startX,
                dy / Math.max(1.0F, target.height()) * (float) (crop.height() * geometryHeight) + startY);
        return new float[]{
                (end[0] - start[0]) / Math.max(1, session.document.getSourceWidth()),
                (end[1] - start[1]) / Math.max(1, session.document.getSourceHeight())
        };
    }

    public final void drawImage(Canvas canvas, Bitmap bitmap, RectF region, float scale, float offsetX, float offsetY) {
        // Fits the bitmap into the region, then applies user scale and offset around the region's
        // center; anything outside is clipped.
        float fit = Math.min(region.width() / bitmap.getWidth(), region.height() / bitmap.getHeight());
        float width = bitmap.getWidth() * fit * scale;
        float height = bitmap.getHeight() * fit * scale;
        float halfWidth = width / 2.0F;
        float halfHeight = height / 2.0F;
        RectF destination = new RectF(region.centerX() - halfWidth + offsetX, region.centerY() - halfHeight + offsetY,
                region.centerX() + halfWidth + offsetX, region.centerY() + halfHeight + offsetY);
        canvas.save();
        canvas.clipRect(region);
        canvas.drawBitmap(bitmap, null, destination, fill);
        canvas.restore();
    }

    /**
     * Uses the document source size, so stickerFrame and screenToImageDelta work in source pixels
     * whatever size the render has.
     */
    public final GeometryTransform sessionGeometry() {
        return BoundsMath.geometryTransform(session.document.getSourceWidth(), session.document.getSourceHeight(), session.getQuarterTurns(),
                session.isHorizontallyFlipped(), session.isVerticallyFlipped(), session.getStraightenDegrees(),
                session.getCorrection("horizontalCorrection"), session.getCorrection("verticalCorrection"),
                session.getCorrection("stretchCorrection"));
    }

    public final void drawStickerHandle(Canvas canvas, RectF rect, float rotation, float x, float y, String icon,
            boolean enabled) {
        double radians = Math.toRadians(rotation);
        // Rotates the handle offset around the frame center in the same direction as
        // canvas.rotate. For example, at 90 degrees the top-right offset (w/2, -h/2) lands at
        // (h/2, w/2) from the center.
        float px = rect.centerX() + (float) (x * Math.cos(radians) - y * Math.sin(radians));
        float py = rect.centerY() + (float) (y * Math.cos(radians) + x * Math.sin(radians));
        Paint paint = this.fill;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(enabled ? Color.WHITE : Color.LTGRAY);
        canvas.drawCircle(px, py, dp(14), paint);
        LinkedHashMap cache = this.iconCache;
        Bitmap bitmap = (Bitmap) cache.get(icon);
        if (bitmap == null) {
            String path = TextFormat.join("CCDCamera/Resources/UIAssets/ImageStudioToolbox/Common/", icon, ".png");
            // A failed load caches nothing, so the load is tried again on the next draw and only
            // the plain circle is shown meanwhile.
            try (InputStream input = ProtectedResources.openResource(getContext(), path)) {
                bitmap = BitmapFactory.decodeStream(input);
                if (bitmap != null) {
                    cache.put(icon, bitmap);
                }
            } catch (IOException | RuntimeException ignored) {
                bitmap = null;
            }
        }
        if (bitmap != null) {
            paint.setColor(Color.WHITE);
            // SRC_IN tints every opaque pixel of the icon black. The filter is removed afterward
            // because the paint is shared.
            paint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, null, new RectF(px - dp(8), py - dp(8), px + dp(8), py + dp(8)), paint);
            paint.setColorFilter(null);
        }
    }

    public final void drawText(float x, float y, float textSize, int color, Canvas canvas, Paint.Align align,
            String value, boolean bold) {
        Paint paint = this.text;
        paint.setTextSize(dp(textSize));
        paint.setColor(color);
        paint.setTextAlign(align);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        // A null value draws an empty string.
        canvas.drawText(value == null ? "" : value, x, y, paint);
    }

    /**
     * Beauty parameters: the three preset keys get fixed titles, and parameters with a default
     * value use the table below. The rest go through BeautyPresets.getLocalizedLabel; as a last resort
     * the camelCase id is split and returned unlocalised.
     */
    public final String parameterTitle(String parameter) {
        // Parameters outside this branch are handled by the fixed list after it.
        if (BeautyPresets.isPresetKey(parameter)) {
            if ("portraitBeautyPreset".equals(parameter)) {
                return localize("image_studio.one_tap_beauty");
            }
            if ("portraitMakeupPreset".equals(parameter)) {
                return localize("app.makeup_presets");
            }
            if ("portraitSkinTonePreset".equals(parameter)) {
                return localize("app.skin_tone_presets");
            }
            Context context = getContext();
            if (parameter == null) {
                return "";
            }
            String titleKey;
            // Only parameters with a default value use the table; the rest go straight to the
            // BeautyPresets label lookup below.
            if (!BeautyPresets.defaultValues.containsKey(parameter)) {
                titleKey = null;
            } else {
                // Cases use the literal keys exactly as written. Some are escaped literals and
                // others are dotted resource keys. A parameter with a default but no case gets its
                // own id with camelCase split as the key, which is then looked up like the others.
                switch (parameter) {
                    case "shape.browLift": titleKey = "\u7709\u63d0\u5347"; break;
                    case "shape.browTilt": titleKey = "\u7709\u503e\u659c"; break;
                    case "shape.eyeRotate": titleKey = "\u773c\u503e\u659c"; break;
                    case "shape.forehead": titleKey = "\u989d\u5934"; break;
                    case "shape.browThickness": titleKey = "\u7709\u7c97\u7ec6"; break;
                    case "shape.narrow": titleKey = "\u7626\u98a7\u9aa8"; break;
                    case "skin.fleckFlaw": titleKey = "\u53bb\u7455\u75b5"; break;
                    case "body.0": titleKey = "image_studio.slim_body"; break;
                    case "body.1": titleKey = "image_studio.slim_abdomen"; break;
                    case "body.2": titleKey = "image_studio.slim_waist"; break;
                    case "body.3": titleKey = "image_studio.hourglass_waist"; break;
                    case "body.4": titleKey = "image_studio.curves"; break;
                    case "body.5": titleKey = "image_studio.full_body_slim"; break;
                    case "body.6": titleKey = "image_studio.hip_lift"; break;
                    case "body.7": titleKey = "image_studio.hip_fullness"; break;
                    case "body.8": titleKey = "image_studio.bust_fullness"; break;
                    case "body.9": titleKey = "image_studio.longer_legs"; break;
                    case "shape.thinning": titleKey = "\u7626\u8138"; break;
                    case "skin.smooth": titleKey = "\u78e8\u76ae"; break;
                    case "skinTone.intensity": titleKey = "\u80a4\u8272\u7a0b\u5ea6"; break;
                    case "skin.sharpen": titleKey = "\u9510\u5316"; break;
                    case "skinDetail.clarity": titleKey = "\u6e05\u6670"; break;
                    case "skin.whiten": titleKey = "\u7f8e\u767d"; break;
                    case "shape.noseSize": titleKey = "\u9f3b\u5b50\u5927\u5c0f"; break;
                    case "shape.noseWing": titleKey = "\u9f3b\u7ffc"; break;
                    case "shape.noseBridge": titleKey = "\u9f3b\u6881"; break;
                    case "makeup.eyeliner": titleKey = "\u773c\u7ebf"; break;
                    case "shape.noseHeight": titleKey = "\u9f3b\u5b50\u9ad8\u4f4e"; break;
                    case "shape.canthus": titleKey = "\u5f00\u773c\u89d2"; break;
                    case "skinTone.temperature": titleKey = "\u80a4\u8272\u8272\u6e29"; break;
                    case "makeup.contour": titleKey = "\u4fee\u5bb9"; break;
                    case "skinDetail.matte": titleKey = "\u54d1\u5149"; break;
                    case "shape.longNose": titleKey = "\u9f3b\u5b50\u957f\u77ed"; break;
                    case "shape.mouth": titleKey = "\u5634\u5df4\u5927\u5c0f"; break;
                    case "shape.noseY": titleKey = "\u9f3b\u5b50\u4e0a\u4e0b"; break;
                    case "shape.smile": titleKey = "\u5fae\u7b11"; break;
                    case "shape.vFace": titleKey = "\u7626\u4e0b\u988c"; break;
                    case "makeup.highlight":
                    case "skinDetail.highlight":
                        titleKey = "\u9ad8\u5149";
                        break;
                    case "shape.browDistance": titleKey = "\u7709\u8ddd\u79bb"; break;
                    case "body.10": titleKey = "image_studio.longer_neck"; break;
                    case "body.11": titleKey = "image_studio.slim_shoulders"; break;
                    case "body.12": titleKey = "image_studio.square_shoulders"; break;
                    case "body.13": titleKey = "image_studio.left_upper_arm"; break;
                    case "body.14": titleKey = "image_studio.left_forearm"; break;
                    case "body.15": titleKey = "image_studio.right_upper_arm"; break;
                    case "body.16": titleKey = "image_studio.right_forearm"; break;
                    case "body.17": titleKey = "image_studio.left_thigh"; break;
                    case "body.18": titleKey = "image_studio.left_calf"; break;
                    case "body.19": titleKey = "image_studio.right_thigh"; break;
                    case "body.20": titleKey = "image_studio.right_calf"; break;
                    case "shape.mouthWidth": titleKey = "\u5634\u5507\u5bbd\u5ea6"; break;
                    case "skin.newWhiten": titleKey = "\u900f\u4eae\u7f8e\u767d"; break;
                    case "shape.philtrum": titleKey = "\u5634\u5507\u4e0a\u4e0b"; break;
                    case "skin.darkCircle": titleKey = "\u795b\u9ed1\u773c\u5708"; break;
                    case "shape.eyeSpace": titleKey = "\u773c\u8ddd"; break;
                    case "shape.smallHead": titleKey = "\u5c0f\u5934"; break;
                    case "skin.nasolabial": titleKey = "\u795b\u6cd5\u4ee4\u7eb9"; break;
                    case "shape.chin": titleKey = "\u4e0b\u5df4\u957f\u77ed"; break;
                    case "shape.eyeY": titleKey = "\u773c\u775b\u4e0a\u4e0b"; break;
                    case "skin.eyeBrighten": titleKey = "\u4eae\u773c"; break;
                    case "skinDetail.waterGlow": titleKey = "\u6c34\u5149"; break;
                    case "shape.noseTip": titleKey = "\u9f3b\u5c16"; break;
                    case "skinDetail.texture": titleKey = "\u7eb9\u7406"; break;
                    case "makeup.blush": titleKey = "\u816e\u7ea2"; break;
                    case "shape.browLength": titleKey = "\u7709\u957f\u77ed"; break;
                    case "makeup.intensity": titleKey = "\u5986\u5bb9\u7a0b\u5ea6"; break;
                    case "makeup.texture": titleKey = "\u6750\u8d28"; break;
                    case "shape.eyeStrength": titleKey = "\u5927\u773c"; break;
                    case "skin.ruddy": titleKey = "\u7ea2\u6da6"; break;
                    case "skin.teeth": titleKey = "\u767d\u7259"; break;
                    case "makeup.eyebrow": titleKey = "\u7709\u5986"; break;
                    case "makeup.eyelash": titleKey = "\u776b\u6bdb"; break;
                    case "makeup.eyeshadow": titleKey = "\u773c\u5f71"; break;
                    case "skin.quality": titleKey = "\u80a4\u8d28\u4f18\u5316"; break;
                    case "shape.lipFullness": titleKey = "\u4e30\u5507"; break;
                    case "makeup.lipstick": titleKey = "\u53e3\u7ea2"; break;
                    case "shape.eyeHeight": titleKey = "\u773c\u9ad8\u4f4e"; break;
                    default:
                        titleKey = parameter.replaceAll("([a-z])([A-Z])", "$1 $2");
                        break;
                }
            }
            if (titleKey == null) {
                titleKey = BeautyPresets.getLocalizedLabel(parameter);
            }
            if (titleKey == null) {
                return parameter.replaceAll("([a-z])([A-Z])", "$1 $2");
            }
            return StringResources.get(context, titleKey);
        }
        // Fixed titles for geometry, sticker and colour parameters. Any id not matched here is
        // returned unchanged as its own title.
        if ("crop".equals(parameter)) return localize("image_studio.aspect_ratio");
        if ("rotateCounterclockwise".equals(parameter)) return localize("app.rotate_left");
        if ("rotate".equals(parameter)) return localize("app.rotate_right");
        if ("flipHorizontal".equals(parameter)) return localize("image_studio.flip_horizontal");
        if ("flipVertical".equals(parameter)) return localize("image_studio.flip_vertical");
        if ("geometryReset".equals(parameter)) return localize("image_studio.reset_crop");
        if ("straighten".equals(parameter)) return localize("camera.straighten");
        if ("horizontalCorrection".equals(parameter)) return localize("image_studio.horizontal");
        if ("verticalCorrection".equals(parameter)) return localize("image_studio.vertical");
        if ("stretchCorrection".equals(parameter)) return localize("image_studio.stretch");
        if ("zoom".equals(parameter)) return localize("image_studio.zoom");
        if ("stickerIntensity".equals(parameter)) return localize("image_studio.intensity.2173a021");
        if ("stickerScale".equals(parameter)) return localize("image_studio.zoom");
        if ("stickerX".equals(parameter)) return localize("image_studio.horizontal");
        if ("stickerY".equals(parameter)) return localize("image_studio.vertical");
        if ("stickerRotation".equals(parameter)) return localize("image_studio.rotation");
        if ("filter".equals(parameter)) return getResources().getString(2131689662);
        if ("brightness".equals(parameter)) return localize("image_studio.brightness");
        if ("exposure".equals(parameter)) return getResources().getString(2131689661);
        if ("contrast".equals(parameter)) return getResources().getString(2131689659);
        if ("highlights".equals(parameter)) return localize("image_studio.highlights");
        if ("shadows".equals(parameter)) return localize("image_studio.shadow");
        if ("saturation".equals(parameter)) return getResources().getString(2131689664);
        if ("temperature".equals(parameter)) return getResources().getString(2131689665);
        if ("hue".equals(parameter)) return localize("image_studio.hue");
        if ("curves".equals(parameter)) return localize("image_studio.curves");
        if ("hslTarget".equals(parameter)) return localize("image_studio.color.070a8016");
        if ("hslHue".equals(parameter)) return localize("image_studio.hue");
        if ("hslSaturation".equals(parameter)) return localize("image_studio.saturation");
        if ("hslBrightness".equals(parameter)) return localize("image_studio.lightness");
        return "hslSimilarity".equals(parameter) ? localize("image_studio.similarity") : parameter;
    }

    /** The crop can be dragged while the geometry module shows its crop grid. */
    public final boolean isCropEditable() {
        // Both the session and the geometry module are required, so the crop cannot be dragged in
        // other modules.
        return session != null && isParameterOnly() && showsCropGrid();
    }

    /** Commits the HSL channel the last touch picked. */
    public final void flushPendingSelection() {
        // Nothing is sent without a listener, a session and a picked key. The picked key is
        // reported with true.
        if (listener != null && session != null && selectedColorKey != null) {
            listener.onToggled(selectedColorKey, true);
        }
    }

    /** A plain message dialog over the editor. */
    public final void showDialog(String title, String message) {
        new android.app.AlertDialog.Builder(getContext()).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Removes the info overlay (title and text over the preview). */
    public final void clearOverlay() {
        infoTitle = null;
        infoText = null;
        invalidate();
    }

    /**
     * An info title disables editing through updateControls until clearOverlay or a new session
     * removes it. Status, spinner and the blocking flag are cleared so they cannot cover the
     * failure text.
     */
    public final void setFailureState(String title, String detail) {
        loadingView.hideSpinner();
        infoTitle = title;
        infoText = detail;
        statusMessage = null;
        statusUntilDone = false;
        updateControls();
        invalidate();
    }

    public final void rebuildPanels() {
        ArrayList modules = new ArrayList<>();
        for (String id : MODULE_IDS) {
            EditSession session = this.session;
            // Video sessions never list geometry, sticker or body.
            if (session == null || !session.isVideo()
                    || !"geometry".equals(id) && !"sticker".equals(id) && !"body".equals(id)) {
                // Body depends on bodyEnabled, other beauty categories on beautyEnabled, and every
                // non-beauty module is always listed.
                boolean include = this.beautyEnabled;
                boolean body = this.bodyEnabled;
                if ("body".equals(id)) {
                    include = body;
                } else if (!BeautyPresets.categories.contains(id) || "body".equals(id)) {
                    include = true;
                }
                if (include) {
                    modules.add(id);
                }
            }
        }
        ArrayList<EditorMenuItem> menuItems = new ArrayList<>();
        for (Object entry : modules) {
            String id = (String) entry;
            String title;
            if ("geometry".equals(id)) {
                title = localize("image_studio.crop.18450630");
            } else if ("sticker".equals(id)) {
                title = localize("image_studio.stickers");
            } else if ("body".equals(id)) {
                // The body entry is titled differently when body editing is disabled.
                title = !this.bodyEnabled ? localize("image_studio.body_reshape_disabled")
                        : localize("image_studio.body_reshape");
            } else if (BeautyPresets.categories.contains(id)) {
                Context context = getContext();
                String titleKey;
                if ("oneKey".equals(id)) {
                    titleKey = "\u4e00\u952e\u7f8e\u989c";
                } else if ("skin".equals(id)) {
                    titleKey = "\u7f8e\u80a4";
                } else if ("shape".equals(id)) {
                    titleKey = "\u7f8e\u578b";
                } else if ("makeup".equals(id)) {
                    titleKey = "\u7f8e\u5986";
                } else if ("skinTone".equals(id)) {
                    titleKey = "\u80a4\u8272";
                } else if ("body".equals(id)) {
                    titleKey = "\u7f8e\u4f53";
                } else if ("skinDetail".equals(id)) {
                    titleKey = "\u76ae\u80a4\u7ec6\u8282";
                } else {
                    titleKey = null;
                }
                title = titleKey == null ? id == null ? "" : id.replaceAll("([a-z])([A-Z])", "$1 $2")
                        : StringResources.get(context, titleKey);
            } else {
                title = "filter".equals(id) ? localize("image_studio.filters")
                        : "adjust".equals(id) ? localize("image_studio.final_color")
                        : "curves".equals(id) ? localize("image_studio.final_curves")
                        : localize("image_studio.selective_color");
            }
            menuItems.add(new EditorMenuItem(id, title, SymbolNames.iconFor(id)));
        }
        BottomMenu primary = primaryTray;
        // Items are replaced only when the list actually differs, so an unchanged tray is not
        // rebuilt on each updateControls call.
        if (!Collections.unmodifiableList(new ArrayList<>(primary.items)).equals(menuItems)) {
            primary.setItems(menuItems);
        }

        ArrayList items = new ArrayList<>();
        List stableItems;
        if ("oneKey".equals(module)) {
            for (String value : (List<String>) BeautyPresets.beautyPresetIds) {
                String title = BeautyPresets.getDisplayName(getContext(), "portraitBeautyPreset", value);
                String icon = "off".equals(value) ? "slash.circle" : "wand.and.stars";
                Bitmap preview = (Bitmap) optionPreviews.get(value);
                String tag = EditorMath.concat("photo.oneKey.option.", value);
                items.add(new EditorMenuItem(value, title, icon, preview, null, tag, null));
            }
            stableItems = Collections.unmodifiableList(items);
        } else if ("filter".equals(module)) {
            EditSession session = this.session;
            if (session != null) {
                session.isVideo();
            }
            for (FilterEntry effect : (List<FilterEntry>) LutPresets.PRESETS) {
                String id = effect.id;
                String title = getResources().getString(effect.titleRes);
                String icon = "origin".equals(id) ? "slash.circle" : "camera.filters";
                Bitmap preview = (Bitmap) filterPreviews.get(id);
                String tag = "photo.filter.option.".concat(id);
                items.add(new EditorMenuItem(id, title, icon, preview, null, tag, null));
            }
            stableItems = Collections.unmodifiableList(items);
        } else if ("makeup".equals(module) || "skinTone".equals(module)) {
            items.add(new EditorMenuItem("fineAdjustments", localize("app.fine_tune"), "slider.horizontal.3"));
            String presetKey = "makeup".equals(module) ? "portraitMakeupPreset" : "portraitSkinTonePreset";
            for (String value : (List<String>) ("makeup".equals(module)
                    ? BeautyPresets.makeupPresetIds : BeautyPresets.skinTonePresetIds)) {
                String title = BeautyPresets.getDisplayName(getContext(), presetKey, value);
                String icon = "off".equals(value) ? "slash.circle" : SymbolNames.iconFor(module);
                int swatch;
                // Fixed swatch per preset id, with components as 0..1 fractions. Unknown presets
                // use a dark grey of about 33/255 per channel.
                switch (value) {
                    case "softTaupe": swatch = rgbColor(0.57, 0.35, 0.32); break;
                    case "cocoaGlow": swatch = rgbColor(0.52, 0.29, 0.23); break;
                    case "teaRose": swatch = rgbColor(0.69, 0.31, 0.38); break;
                    case "bronze": swatch = rgbColor(0.43, 0.25, 0.16); break;
                    case "copper": swatch = rgbColor(0.66, 0.3, 0.2); break;
                    case "sunset": swatch = rgbColor(0.78, 0.25, 0.21); break;
                    case "apricot": swatch = rgbColor(0.83, 0.42, 0.3); break;
                    case "moonlight": swatch = rgbColor(0.6, 0.34, 0.45); break;
                    case "neutralBeige": swatch = rgbColor(0.78, 0.64, 0.53); break;
                    case "classicRed": swatch = rgbColor(0.76, 0.055, 0.08); break;
                    case "pinkWhite": swatch = rgbColor(0.94, 0.71, 0.72); break;
                    case "cherryGloss": swatch = rgbColor(0.82, 0.055, 0.12); break;
                    case "fair": swatch = rgbColor(0.94, 0.81, 0.76); break;
                    case "nude": swatch = rgbColor(0.62, 0.34, 0.29); break;
                    case "plum": swatch = rgbColor(0.44, 0.12, 0.29); break;
                    case "rose": swatch = rgbColor(0.71, 0.25, 0.38); break;
                    case "wine": swatch = rgbColor(0.39, 0.075, 0.18); break;
                    case "berry": swatch = rgbColor(0.5, 0.15, 0.29); break;
                    case "cocoa": swatch = rgbColor(0.32, 0.19, 0.13); break;
                    case "coral": swatch = rgbColor(0.8, 0.34, 0.28); break;
                    case "honey": swatch = rgbColor(0.67, 0.43, 0.24); break;
                    case "ivory": swatch = rgbColor(0.91, 0.84, 0.78); break;
                    case "mocha": swatch = rgbColor(0.48, 0.25, 0.2); break;
                    case "olive": swatch = rgbColor(0.56, 0.43, 0.3); break;
                    case "peach": swatch = rgbColor(0.86, 0.43, 0.35); break;
                    case "wheat": swatch = rgbColor(0.7, 0.47, 0.29); break;
                    case "coolSmoke": swatch = rgbColor(0.3, 0.27, 0.39); break;
                    case "champagne": swatch = rgbColor(0.76, 0.58, 0.35); break;
                    case "natural": swatch = rgbColor(0.74, 0.52, 0.45); break;
                    default:
                        swatch = rgbColor(0.13, 0.13, 0.13);
                        break;
                }
                Integer swatchColor = swatch;
                String tag = "photo." + module + ".option." + value;
                items.add(new EditorMenuItem(value, title, icon, null, swatchColor, tag, null));
            }
            stableItems = Collections.unmodifiableList(items);
        } else if ("sticker".equals(module)) {
            items.add(new EditorMenuItem("stickerLibrary", localize("image_studio.asset_library"), "photo.stack"));
            items.add(new EditorMenuItem("off", getResources().getString(2131690490), "slash.circle", null, null,
                    "photo.sticker.option.off", null));
            StickerCatalog catalog = this.stickerCatalog;
            if (catalog != null) {
                List assets = (List) catalog.stickersByCategory.get(stickerCategory);
                if (assets != null) {
                    // Thumbnails come only from the small texture cache at 52 dp; an uncached one
                    // shows the item without an image.
                    int thumbnailSize = Math.round(dp(52.0F));
                    for (FilterItem item : (List<FilterItem>) assets) {
                        String id = item.id;
                        String thumbnailPath = item.thumbnailPath;
                        StickerCatalog.validatePath(thumbnailPath);
                        Bitmap cached = (Bitmap) TextureLimits.smallLimit.get(
                                StickerCatalog.cacheKey(thumbnailSize, thumbnailPath));
                        Bitmap thumbnail = StickerCatalog.isValidBitmap(cached) ? cached : null;
                        String tag = "photo.sticker.option." + item.id;
                        items.add(new EditorMenuItem(id, item.title, "face.smiling.inverse", thumbnail, null, tag, null));
                    }
                }
            }
            stableItems = Collections.unmodifiableList(items);
        } else if ("geometry".equals(module) || "curves".equals(module) || "hsl".equals(module)) {
            // These modules list their sections instead of parameters.
            for (String value : (List<String>) sectionsFor(module)) {
                String icon = "hsl".equals(module) && "parameters".equals(value)
                        ? "hslParameters"
                        : SymbolNames.iconFor(value);
                String title = "geometryAspect".equals(value) ? localize("image_studio.aspect_ratio")
                        : "geometryTransform".equals(value) ? localize("image_studio.transform")
                        : "geometryCorrection".equals(value) ? localize("image_studio.correction")
                        : "presets".equals(value) ? localize("image_studio.presets")
                        : "parameters".equals(value) ? localize("image_studio.parameters")
                        : "curveChannels".equals(value) ? localize("image_studio.channels")
                        : "curveActions".equals(value) ? localize("image_studio.curves")
                        : "hslChannels".equals(value) ? localize("image_studio.color.070a8016")
                        : "stickerMaterial".equals(value) ? localize("image_studio.assets")
                        : "stickerPosition".equals(value) ? localize("image_studio.position")
                        : value;
                items.add(new EditorMenuItem(value, title, icon));
            }
            stableItems = Collections.unmodifiableList(items);
        } else {
            for (String parameter : (List<String>) availableParameters(module, "parameters")) {
                boolean portrait = "skin".equals(module) || "shape".equals(module);
                String title = parameterTitle(parameter);
                // Skin and shape parameters use "portrait.<id>" icons. Others use the first
                // substring rule that matches, so "highlights" gets "sun.max" before any later
                // rule is checked.
                String icon = portrait ? EditorMath.concat("portrait.", parameter)
                        : parameter.contains("brightness") || parameter.contains("highlight") ? "sun.max"
                        : parameter.contains("temperature") || parameter.contains("whiten") ? "thermometer.medium"
                        : parameter.contains("saturation") || parameter.contains("ruddy") ? "drop.fill"
                        : parameter.contains("eye") ? "eye"
                        : parameter.contains("mouth") || parameter.contains("lip") ? "mouth"
                        : parameter.contains("smooth") || parameter.contains("texture") ? "sparkles"
                        : SymbolNames.iconFor(module);
                String tag = EditorMath.concat("photo.secondary.parameter.", parameter);
                Boolean modified;
                if (portrait) {
                    EditSession session = this.session;
                    // A skin or shape parameter is marked modified when its value differs from its
                    // default by more than 1e-6. Other modules pass null, meaning no modified
                    // state.
                    modified = session != null
                            && (BeautyPresets.skinParams.contains(parameter)
                                    || BeautyPresets.shapeParams.contains(parameter))
                            && Math.abs(session.getValueOr(BeautyPresets.getDefaultValue(parameter), parameter)
                                    - BeautyPresets.getDefaultValue(parameter)) > 1e-06;
                } else {
                    modified = null;
                }
                items.add(new EditorMenuItem(parameter, title, icon, null, null, tag, modified));
            }
            stableItems = Collections.unmodifiableList(items);
        }
        BottomMenu secondary = secondaryTray;
        if (!Collections.unmodifiableList(new ArrayList<>(secondary.items)).equals(stableItems)) {
            secondary.setItems(stableItems);
        }
    }

    public final void commitStickerChange() {
        String from = this.pendingStickerFrom;
        // Notifies only when both ends are set and differ, and always clears both afterward. The
        // listener must be set whenever a change is pending.
        if (from != null) {
            String to = this.pendingStickerTo;
            if (to != null && !from.equals(to)) {
                listener.onStickerChanged(this.pendingStickerTo, true);
            }
        }
        this.pendingStickerFrom = null;
        this.pendingStickerTo = null;
    }

    public final void updateControls() {
        String audience = beautyAudience;
        // ready needs a session, no info overlay and no blocking status. interactive also needs no
        // running animation, and tray actions further need no open panel.
        boolean ready = this.session != null && infoTitle == null && !this.statusUntilDone;
        boolean canCompare = ready && image != null;
        boolean interactive = ready && chromeAnimator == null && detailAnimator == null;
        boolean trayActions = interactive && !isPanelOpen();
        backButton.setEnabled(true);
        boolean canUndo = ready && this.session.document.canUndo();
        undoButton.setEnabled(canUndo);
        boolean canRedo = ready && this.session.document.canRedo();
        redoButton.setEnabled(canRedo);
        compareButton.setEnabled(canCompare);
        resetAllButton.setEnabled(ready);
        completeButton.setEnabled(ready);
        rebuildPanels();
        String currentModule = module;
        BottomMenu primary = primaryTray;
        // The trays are updated only when their selected identifier actually changes.
        if (!currentModule.equals(primary.selectedIdentifier)) {
            primary.setSelectedIdentifier(module);
        }
        primary.setActionsEnabled(trayActions);
        String selection = currentSelection();
        BottomMenu secondary = secondaryTray;
        if (!selection.equals(secondary.selectedIdentifier)) {
            secondary.setSelectedIdentifier(selection);
        }
        secondary.setActionsEnabled(interactive && !isPanelOpen());
        this.cancelEditButton.setEnabled(interactive && isPanelOpen());
        doneEditButton.setEnabled(interactive && isPanelOpen());

        boolean transform = "geometry".equals(module) && "geometryTransform".equals(section);
        TransformActionBar transformBar = geometryTransformBar;
        transformBar.setVisibility(transform ? View.VISIBLE : View.GONE);
        transformBar.enabled = interactive && transform;
        transformBar.refreshItemStates();
        HashSet flipped = new HashSet<>();
        EditSession flipSession = this.session;
        // The transform bar marks each active flip as selected, so its flip buttons act as
        // toggles.
        if (flipSession != null && flipSession.isHorizontallyFlipped()) {
            flipped.add("flipHorizontal");
        }
        if (flipSession != null && flipSession.isVerticallyFlipped()) {
            flipped.add("flipVertical");
        }
        transformBar.selectedIds = new HashSet<>(flipped);
        transformBar.refreshItemStates();
        boolean fullEditor = this.fullEditor;
        boolean correction = fullEditor && "geometry".equals(module) && "geometryCorrection".equals(section);
        TransformActionBar correctionBar = geometrySettingsBar;
        correctionBar.setVisibility(correction ? View.VISIBLE : View.GONE);
        correctionBar.enabled = interactive && correction;
        correctionBar.refreshItemStates();
        Set selectedCorrection = Collections.singleton(correctionParameter);
        correctionBar.selectedIds = selectedCorrection == null ? Collections.EMPTY_SET : new HashSet<>(selectedCorrection);
        correctionBar.refreshItemStates();
        StraightenSlider straighten = this.straightenSlider;
        straighten.setVisibility(fullEditor && transform ? View.VISIBLE : View.GONE);
        StraightenSlider ruler = this.rotationSlider;
        ruler.setVisibility(correction ? View.VISIBLE : View.GONE);
        if (this.session != null) {
            double angle = this.session.getStraightenDegrees();
            boolean straightenEnabled = interactive && transform;
            straighten.minAngle = -45.0;
            straighten.maxAngle = 45.0;
            // The straighten ruler is held to ±45 degrees; for example, a stored 50 shows as 45.
            // The correction ruler takes its bounds from the selected correction parameter's
            // range.
            straighten.angle = Math.max(-45.0, Math.min(45.0, angle));
            straighten.setEnabled(straightenEnabled);
            straighten.invalidate();
            double[] range = EditSession.rangeOf(correctionParameter);
            double minimum = range[0];
            double maximum = range[1];
            double value = this.session.getValue(correctionParameter);
            boolean rulerEnabled = interactive && correction;
            ruler.minAngle = minimum;
            ruler.maxAngle = maximum;
            ruler.angle = Math.max(minimum, Math.min(maximum, value));
            ruler.setEnabled(rulerEnabled);
            ruler.invalidate();
        }

        boolean hslPanel = "hsl".equals(panelMode);
        boolean fineAdjustPanel = "makeupFineAdjustments".equals(panelMode);
        boolean railVisible = usesParameterRail() || hslPanel;
        List railItems = railVisible ? availableParameters(module, hslPanel ? "parameters" : section)
                : Collections.EMPTY_LIST;
        ParameterRail rail = this.parameterRail;
        List nextItems = railItems == null ? Collections.EMPTY_LIST : new ArrayList<>(railItems);
        // Rail chips are rebuilt only when the option list changes; otherwise only their selected,
        // dark and enabled states are refreshed.
        if (!rail.options.equals(nextItems)) {
            rail.options = Collections.unmodifiableList(nextItems);
            rail.removeAllViews();
            ArrayList chips = rail.chips;
            chips.clear();
            for (String id : (List<String>) rail.options) {
                ParameterItemView chip = new ParameterItemView(rail, rail.getContext(), id,
                        rail.leftButton.iconFor(id), new ActionRunnable(24, rail, id));
                chips.add(chip);
                rail.addView(chip);
            }
            rail.updateChipStates();
            rail.requestLayout();
        }
        rail.dark = "hsl".equals(panelMode);
        rail.updateChipStates();
        rail.selectedKey = parameter;
        rail.updateChipStates();
        rail.enabled = interactive && railVisible;
        rail.updateChipStates();
        View parameters = this.parameterScroll;
        parameters.setEnabled(interactive && railVisible);
        parameters.setVisibility(railVisible ? View.VISIBLE : View.GONE);

        boolean aspect = "geometry".equals(module) && "geometryAspect".equals(section);
        View aspects = this.geometryAspectScroll;
        aspects.setVisibility(aspect ? View.VISIBLE : View.GONE);
        aspects.setEnabled(interactive && aspect);
        AspectRatioBar aspectBar = this.geometryAspectBar;
        aspectBar.enabled = interactive && aspect;
        aspectBar.refreshButtons();
        View filters = filterScroll;
        // The filter strip is always hidden and its tiles bound disabled; filters are offered
        // through the secondary tray instead.
        filters.setEnabled(false);
        filters.setVisibility(View.GONE);
        PhotoFilterRail filterRail = filterStrip;
        for (int i = 0; i < filterRail.filterViews.length; i++) {
            filterRail.filterViews[i].bind((Bitmap) filterRail.thumbnails.get(((FilterEntry) filterRail.filters.get(i)).id),
                    ((FilterEntry) filterRail.filters.get(i)).id.equals(filterRail.selectedKey), false);
        }

        boolean library = "sticker".equals(module) && "stickerLibrary".equals(panelMode);
        EditSession librarySession;
        // The sticker library opens in video sessions but its actions are disabled there.
        boolean libraryActions = interactive && library && (librarySession = this.session) != null
                && !librarySession.isVideo();
        StickerPanel panel = stickerPanel;
        panel.setVisibility(library ? View.VISIBLE : View.GONE);
        panel.setActionsEnabled(libraryActions);
        View presets = presetScroll;
        // The preset strip and the audience pills are always hidden here; their state is still
        // refreshed.
        presets.setVisibility(View.GONE);
        presets.setEnabled(false);
        presetStrip.refreshItems();
        TextView female = femaleButton;
        female.setVisibility(View.GONE);
        TextView male = maleButton;
        male.setVisibility(View.GONE);
        BoundsMath.setPillSelected(female, "female".equals(audience), false);
        BoundsMath.setPillSelected(male, "male".equals(audience), false);

        boolean hslChannels = "hsl".equals(module) && (hslPanel || "hslChannels".equals(section));
        View channelScroll = hslOptionScroll;
        channelScroll.setVisibility(hslChannels ? View.VISIBLE : View.GONE);
        channelScroll.setEnabled(interactive && hslChannels);
        HslChannelsView channels = hslChannelStrip;
        channels.enabled = interactive && hslChannels;
        channels.updateViews();
        boolean picker = interactive && hslChannels && hslPicking;
        View pickerSurface = hslPickerSurface;
        pickerSurface.setVisibility(picker ? View.VISIBLE : View.GONE);
        pickerSurface.setEnabled(picker);

        // The crop stepper shows only for crop outside the aspect ratio section.
        boolean stepper = interactive && "crop".equals(parameter) && !aspect;
        View decrease = this.decreaseButton;
        decrease.setEnabled(stepper);
        View increase = this.increaseButton;
        increase.setEnabled(stepper);
        decrease.setVisibility(stepper ? View.VISIBLE : View.GONE);
        increase.setVisibility(stepper ? View.VISIBLE : View.GONE);
        TextView value = this.valueLabel;
        value.setVisibility(stepper ? View.VISIBLE : View.GONE);
        String valueText = stepper && this.session != null ? currentValueText() : "";
        if (!TextUtils.equals(value.getText(), valueText)) {
            value.setText(valueText);
        }

        boolean correctionSection = "geometry".equals(module) && "geometryCorrection".equals(section);
        String sliderParameter = currentParameter();
        // The value slider shows for slider parameters except in curves, in geometry correction,
        // in the makeup or skin tone fine adjustment section without its panel, and in the open
        // sticker library.
        boolean sliderVisible = ready && isParameter(sliderParameter) && !"curves".equals(module) && !correctionSection
                && (!"makeup".equals(module) && !"skinTone".equals(module) || !"fineAdjustments".equals(section)
                        || fineAdjustPanel)
                && (!"sticker".equals(module) || !"stickerLibrary".equals(panelMode));
        boolean sliderEnabled = sliderVisible && !isPresetOff() && interactive;
        double[] range;
        if (this.session == null) {
            range = null;
        } else if ("exposure".equals(sliderParameter)) {
            range = new double[]{-5.0, 5.0};
        } else {
            range = EditSession.rangeOf(sliderParameter);
        }
        PhotoEditorSlider slider = valueSlider;
        if (range != null) {
            double minimum = range[0];
            double maximum = range[1];
            double current = this.session.getValue(sliderParameter);
            // The label uses the richer currentValueText only when the slider shows parameter
            // itself; for example, the HSL slider showing hslParameter uses the plain display
            // value.
            String label = sliderParameter.equals(parameter) ? currentValueText()
                    : this.session.getDisplayValue(sliderParameter);
            valueSlider.setRangeAndValue(minimum, maximum, current, label, sliderEnabled);
        } else {
            slider.setEnabled(false);
        }
        slider.setVisibility(sliderVisible ? View.VISIBLE : View.GONE);

        boolean correctionSliders = ready && correctionSection && !fullEditor;
        boolean correctionSlidersEnabled = correctionSliders && interactive;
        if (this.session != null) {
            double[] straightenRange = EditSession.rangeOf("straighten");
            straightenOptionSlider.setRangeAndValue(straightenRange[0], straightenRange[1], this.session.getValue("straighten"),
                    this.session.getDisplayValue("straighten"), correctionSlidersEnabled);
            double[] zoomRange = EditSession.rangeOf("zoom");
            rotationOptionSlider.setRangeAndValue(zoomRange[0], zoomRange[1], this.session.getValue("zoom"),
                    this.session.getDisplayValue("zoom"), correctionSlidersEnabled);
        }
        straightenOptionSlider.setVisibility(correctionSliders ? View.VISIBLE : View.GONE);
        rotationOptionSlider.setVisibility(correctionSliders ? View.VISIBLE : View.GONE);

        boolean panEnabled;
        // Pan is enabled in geometry, and in the sticker module for photos with at least one
        // layer; never while the editor is not interactive.
        if (interactive) {
            if (!isParameterOnly()) {
                if (!"sticker".equals(module)) {
                    panEnabled = false;
                } else {
                    EditSession stickerSession = this.session;
                    panEnabled = stickerSession != null && !stickerSession.getStickerLayers().isEmpty()
                            && !this.session.isVideo();
                }
            } else {
                panEnabled = true;
            }
        } else {
            panEnabled = false;
        }
        View pan = panDragView;
        pan.setEnabled(panEnabled);
        pan.setVisibility(panEnabled ? View.VISIBLE : View.GONE);

        boolean curves = ready && "curves".equals(module);
        View curveSurface = curveEditorView;
        curveSurface.setEnabled(interactive && curves);
        curveSurface.setVisibility(curves ? View.VISIBLE : View.GONE);
        boolean curvesPanel = "curves".equals(panelMode);
        boolean curveActions = curves && (curvesPanel || "curveActions".equals(section));
        TextView rgb = curveRgbButton;
        rgb.setEnabled(interactive && curveActions);
        rgb.setVisibility(curveActions ? View.VISIBLE : View.GONE);
        TextView cmyk = curveCymkButton;
        cmyk.setEnabled(interactive && curveActions);
        cmyk.setVisibility(curveActions ? View.VISIBLE : View.GONE);
        View reset = curveResetButton;
        reset.setEnabled(interactive && curveActions);
        reset.setVisibility(curveActions ? View.VISIBLE : View.GONE);
        boolean channelReset = curves && !curvesPanel && "curveChannels".equals(section);
        ToolButton channelResetButton = curveChannelResetButton;
        channelResetButton.setEnabled(interactive && channelReset);
        channelResetButton.setVisibility(channelReset ? View.VISIBLE : View.GONE);
        boolean channelTiles = curves && (curvesPanel || "curveChannels".equals(section));
        for (TextView tile : curveChannelTiles) {
            tile.setEnabled(interactive && channelTiles);
        }
        EditSession curveSession = this.session;
        String curveMode = curveSession == null ? "RGB" : curveSession.getCurveMode();
        BoundsMath.setSelectedStyle(rgb, "RGB".equals(curveMode));
        BoundsMath.setSelectedStyle(cmyk, "CMYK".equals(curveMode));
        // Disabled curve buttons are drawn at 45% opacity.
        rgb.setAlpha(rgb.isEnabled() ? 1.0F : 0.45F);
        cmyk.setAlpha(cmyk.isEnabled() ? 1.0F : 0.45F);
        reset.setAlpha(reset.isEnabled() ? 1.0F : 0.45F);
        if (this.session != null) {
            List channelIds = this.session.getCurveChannels();
            for (int i = 0; i < curveChannelTiles.length; i++) {
                if (i < channelIds.size()) {
                    String channel = (String) channelIds.get(i);
                    BoundsMath.styleChannelTile(curveChannelTiles[i], channelColor(channel),
                            curveChannel.equals(channel), interactive && channelTiles);
                }
            }
        }
        applyChromeState();
    }

    /**
     * Tag and description follow currentParameter, so on the HSL channel strip they name the HSL
     * slider parameter.
     */
    public final void updateSliderTag() {
        String parameter = currentParameter();
        View slider = valueSlider;
        slider.setTag("photo.editor.slider." + parameter);
        slider.setContentDescription(parameterTitle(parameter));
    }

    /**
     * Maps the normalized crop into bounds. For example, bounds 0..400 wide and crop.left 0.1 give
     * x = 40.
     */
    public final DoubleRect cropRectForViewport(RectF bounds, double zoom, double offsetX, double offsetY) {
        DoubleRect crop = BoundsMath.cropRect(session.document.getSourceWidth(), session.document.getSourceHeight(), session.getQuarterTurns(),
                session.getStraightenDegrees(), session.getCropAspect(), zoom, offsetX, offsetY);
        double left = bounds.left;
        double top = bounds.top;
        double right = bounds.right;
        double bottom = bounds.bottom;
        return new DoubleRect((right - left) * crop.left + left, (bottom - top) * crop.top + top,
                (right - left) * crop.right + left, (bottom - top) * crop.bottom + top, false);
    }

    public final void applyChromeState() {
        // Chrome is forced fully visible, and any open panel replaces the trays with Cancel, Done
        // and the title.
        chromeVisible = true;
        chromeProgress = 1.0F;
        View primary = primaryTray;
        primary.setVisibility(View.VISIBLE);
        primary.setAlpha(1.0F);
        float shift = 0.0F;
        primary.setTranslationY(0.0F);
        primary.setImportantForAccessibility(0);
        BottomMenu secondary = secondaryTray;
        secondary.setVisibility(View.VISIBLE);
        secondary.setAlpha(1.0F);
        secondary.setTranslationY(0.0F);
        secondary.setBackVisible(false);
        secondary.setImportantForAccessibility(0);
        boolean open = isPanelOpen();
        primary.setVisibility(open ? View.GONE : View.VISIBLE);
        secondary.setVisibility(open ? View.GONE : View.VISIBLE);
        View cancel = this.cancelEditButton;
        cancel.setVisibility(open ? View.VISIBLE : View.GONE);
        View done = this.doneEditButton;
        done.setVisibility(open ? View.VISIBLE : View.GONE);
        TextView title = this.detailTitleView;
        title.setVisibility(open ? View.VISIBLE : View.GONE);
        String titleText;
        if ("makeupFineAdjustments".equals(panelMode)) {
            titleText = localize("image_studio.fine_adjustments");
        } else if ("stickerLibrary".equals(panelMode)) {
            titleText = localize("image_studio.sticker_library");
        } else if ("curves".equals(panelMode)) {
            titleText = localize("image_studio.curves");
        } else if ("hsl".equals(panelMode)) {
            titleText = "HSL";
        } else {
            titleText = "";
        }
        if (!TextUtils.equals(title.getText(), titleText)) {
            title.setText(titleText);
        }
        // Panel controls fade in and slide up together. For example, detailProgress 0.25 gives
        // alpha 0.25 and an 18 dp downward shift; with no panel open they sit at alpha 1 and no
        // shift.
        float alpha = open ? detailProgress : 1.0F;
        if (open) {
            shift = dp(24.0F) * (1.0F - detailProgress);
        }
        cancel.setAlpha(alpha);
        cancel.setTranslationY(shift);
        done.setAlpha(alpha);
        done.setTranslationY(shift);
        title.setAlpha(alpha);
        title.setTranslationY(shift);
        applyPanelState(geometryTransformBar, alpha, shift);
        applyPanelState(parameterScroll, alpha, shift);
        applyPanelState(geometryAspectScroll, alpha, shift);
        applyPanelState(filterScroll, alpha, shift);
        applyPanelState(presetScroll, alpha, shift);
        applyPanelState(femaleButton, alpha, shift);
        applyPanelState(maleButton, alpha, shift);
        applyPanelState(stickerPanel, alpha, shift);
        applyPanelState(hslOptionScroll, alpha, shift);
        applyPanelState(hslPickerSurface, alpha, shift);
        applyPanelState(decreaseButton, alpha, shift);
        applyPanelState(increaseButton, alpha, shift);
        applyPanelState(this.valueLabel, alpha, shift);
        applyPanelState(valueSlider, alpha, shift);
        applyPanelState(straightenOptionSlider, alpha, shift);
        applyPanelState(rotationOptionSlider, alpha, shift);
        applyPanelState(curveEditorView, alpha, shift);
        applyPanelState(curveRgbButton, alpha, shift);
        applyPanelState(curveCymkButton, alpha, shift);
        applyPanelState(curveResetButton, alpha, shift);
        applyPanelState(curveChannelResetButton, alpha, shift);
        for (TextView tile : curveChannelTiles) {
            applyPanelState(tile, alpha, shift);
        }
    }

    /**
     * The cast to T, which the call site infers as RuntimeException, lets any Throwable, checked
     * or not, be thrown without a throws clause. It never returns, and the caller's throw keyword
     * only satisfies flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
