package app.camera;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import animations.OptionTouchListener;
import com.mm.camera.MainActivity;
import hardware.CameraInfo;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import messages.ShapeFactory;
import strings.StringResources;
import ui.ViewUtils;

public final class CameraOverlayView extends ViewGroup {

    public static final PathInterpolator DECELERATE_INTERPOLATOR = new PathInterpolator(0.0f, 0.0f, 0.58f, 1.0f);
    public static final PathInterpolator EASE_IN_OUT = new PathInterpolator(0.42f, 0.0f, 0.58f, 1.0f);
    public static final int SCRIM_COLOR = Color.argb(82, 0, 0, 0);
    public static final int PRIVACY_SHIELD_COLOR = Color.rgb(9, 9, 9);
    public final TapGestureTracker frameTracker;
    public ControlKind mode;
    public ControlKind previousMode;
    public CaptureProfile captureProfile;
    public CameraInfo cameraStateListener;
    public final UiContract cameraController;
    public final ResourceBitmapLoader bitmapLoader;
    public final TextureView previewTexture;
    public final PreviewOverlayView blurTargetView;
    public final QuickControlsView contextMenuView;
    public final CropOverlayView iconProvider;
    public final PreviewView captureIndicator;
    public final PreviewOverlayView aeLockButton;
    public final PreviewOverlayView afLockButton;
    public final PreviewOverlayView flashButton;
    public final PreviewOverlayView apertureButton;
    public final PreviewOverlayView audioButton2;
    public final TextView countLabel;
    public final TextView hintLabel;
    public final View backgroundView;
    public final View contextDismissAction;
    public final TextView contextSettingsAction;
    public final TextView captionView;
    public final Paint strokePaint;
    public final Paint textPaint;
    public final RectF previewBounds = new RectF();
    public final RectF aeLockRect = new RectF();
    public final RectF afLockRect = new RectF();
    public final RectF bottomBounds = new RectF();
    public final RectF flashRect = new RectF();
    public final RectF blurBounds = new RectF();
    public final RectF audioBounds = new RectF();
    public final RectF apertureRect = new RectF();
    public final RectF colorRect = new RectF();
    public final RectF antishakeRect = new RectF();
    public final RectF driveModeRect = new RectF();
    public final RectF[] optionRects = {new RectF(), new RectF(), new RectF(), new RectF()};
    public final RectF formatRect = new RectF();
    public final RectF bottomBounds2 = new RectF();
    public final RectF leftIconRect = new RectF();
    public final RectF creatorHudBounds = new RectF();
    public final RectF centerLeftRect = new RectF();
    public final RectF exposureBounds = new RectF();
    public final RectF accessoryBounds = new RectF();
    public final RectF accessoryBounds2 = new RectF();
    public final RectF bottomCenterRect = new RectF();
    public final RectF bottomRightRect = new RectF();
    public final RectF bottomExtraRect = new RectF();
    public final RectF bottomSecondRect = new RectF();
    public final RectF badgeBounds = new RectF();
    public final RectF contextBounds = new RectF();
    public final RectF bottomFourthRect = new RectF();
    public final RectF bottomFifthRect = new RectF();
    public final RectF captionRect = new RectF();
    public final RectF hintRect = new RectF();
    public final RectF centerControlRect = new RectF();
    public final PreviewOverlayView creatorHUDButton;
    public final PreviewOverlayView creatorControlsButton;
    public final LinearLayout bottomRow;
    public final PreviewOverlayView cameraPickerButton;
    public final PreviewOverlayView doubleExposureButton;
    public final PreviewOverlayView colorButton;
    public final PreviewOverlayView antishakeButton;
    public final PreviewOverlayView driveModeButton;
    public final View[] extraButtons = new View[4];
    public final View[] controlViews = new View[5];
    public final View[] bottomRowButtons = new View[3];
    public final TextView[] doubleExposureViews = new TextView[4];
    public final PreviewOverlayView formatButton;
    public final PreviewOverlayView temperatureButton;
    public final PreviewOverlayView leftIconControl;
    public final View dividerView;
    public final PreviewOverlayView bottomSecondControl;
    public final PreviewOverlayView exposureButton;
    public final PreviewOverlayView accessoryButton;
    public final PreviewOverlayView negativeButton;
    public final PreviewOverlayView flipButton2;
    public final PreviewOverlayView hintControl;
    public final PreviewOverlayView flipButton;
    public final PreviewOverlayView audioButton;
    public String cameraIconPath = "UIAssets/Cameras/camera_mclassic.png";

    public final Handler handler;

    public final ActionRunnable2 redrawAction;
    public final ActionRunnable2 tickAction;
    public String captureFormat = "JPEG";
    public float controlScale = 1f;

    public float animatedAlpha = Float.NaN;

    public int previewLeft;
    public int previewTop;
    public boolean contextMenuShown;
    public int previewWidth;
    public long lastCaptureTime;
    public int previewHeight;
    public boolean recording;
    public String captionText;
    public boolean recordingPaused;
    public RecordingSession recordingSession;
    public int hudPage;
    public boolean hudPinned;
    public boolean timerRunning;
    public boolean flashOn;
    public boolean gridVisible;
    public float dragStartX;
    public int orientationDegrees;
    public float dragStartY;
    public Bitmap iconBitmap;
    public ValueAnimator controlsAnimator;
    public long lastInteractionTime;
    public String iconBitmapPath;
    public ValueAnimator captionAnimator;
    public boolean blurEnabled;
    public Bitmap overlayBitmap;
    public ValueAnimator blurAnimator;
    public boolean privacyShieldVisible;
    public String overlayBitmapPath;
    public ValueAnimator shieldAnimator;
    public boolean mirrorEnabled;
    public ValueAnimator contextMenuAnimator;
    public ValueAnimator zoomAnimator;
    public ValueAnimator shutterAnimator;
    public int remainingShots;
    public String cameraName;
    public float zoomRatio;
    public int lensIndex;
    public boolean livePhotoEnabled;
    public float exposureBias;
    public boolean negativeEnabled;
    public boolean videoLogEnabled;
    public boolean stabilizationEnabled;
    public boolean longPressVideoEnabled;
    public boolean audioEnabled;
    public boolean doubleExposureEnabled;
    public boolean captionVisible;
    public boolean controlsLocked;
    public boolean previewReady;
    public float temperatureOffset;
    public boolean zoomDragging;
    public int countdownSeconds;
    public boolean filmRollMode;
    public boolean exposureDragging;
    public boolean focusDragging;
    public int selectedOptionIndex;
    public boolean temperatureDragging;
    public boolean accessoryAttached;
    public float focalLengthMm;
    public boolean quickControlsVisible;
    public float minFocalLength;
    public boolean outputMenuVisible;
    public float maxFocalLength;
    public boolean creatorHudEnabled;
    public boolean shutterPressed;
    public float blurAmount;
    public boolean shutterLongPressed;
    public float shieldAlpha;
    public int zoomIndex;
    public boolean layoutDirty;
    public float captionProgress;
    public int isoValue;
    public boolean landscape;
    public int shutterIndex;
    public int whiteBalanceKelvin;
    public int focusStep;
    public int exposureStep;
    public HudRenderer hudRenderer;
    public String aspectRatioLabel = "4:3";
    /**
     * Kept in step with aspectRatioLabel as short side over long side: 3 / 4 = 0.75.
     */
    public double aspectRatio = 0.75;
    public boolean controlsEnabled = true;
    public boolean soundEnabled = true;
    public String doubleExposureMode = "screen";
    public String statusText = "";
    public boolean hapticsEnabled = true;
    public int pressedControlIndex = -1;
    public String frameRateLabel = "24";
    public String exposureLabel = "0";
    public float lastTouchX = Float.NaN;
    public float lastTouchY = Float.NaN;
    public int zoomStepCount = 1;
    public float dragAnchorX = Float.NaN;
    public float dragAnchorY = Float.NaN;
    public int exposureStepCount = 1;
    public float previewScaleX;
    public float previewScaleY;
    public CameraAssistSettings assistSettings;
    public LevelIndicator levelIndicator;
    public ZoomPreset zoomPreset;
    public int targetFps;
    public int captureCount;
    public HudState hudState;
    public List hudItems;

    public CameraOverlayView(MainActivity activity) {
        super(activity);
        frameTracker = new TapGestureTracker();
        frameTracker.enabled = true;
        frameTracker.lastEventTime = -1000L;
        previewScaleX = 1.0f;
        previewScaleY = 1.0f;
        assistSettings = new CameraAssistSettings();
        levelIndicator = new LevelIndicator();
        zoomPreset = ZoomPreset.DEFAULT;
        targetFps = 30;
        tickAction = new ActionRunnable2(this, 0);
        captureCount = 1;
        hudState = PixelUtils.createHudState(null, null, 0, false, 1);
        // The immutable empty list throws on add or remove, so hudItems must be replaced, not
        // mutated.
        hudItems = Collections.EMPTY_LIST;
        // Runnables posted here run on the UI thread, where view state may be touched.
        handler = new Handler(Looper.getMainLooper());
        redrawAction = new ActionRunnable2(this, 8);
        cameraController = UiContract.getInstance(activity);
        bitmapLoader = new ResourceBitmapLoader(activity);
        // Flag 3 is ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG. The text paint below uses anti-aliasing
        // only.
        strokePaint = new Paint(3);
        textPaint = new Paint(1);
        setWillNotDraw(false);
        // -16777216 is 0xFF000000, opaque black.
        setBackgroundColor(-16777216);
        setFocusable(true);
        setClickable(true);
        setContentDescription(activity.getString(2131689505));
        previewTexture = new TextureView(activity);
        // Non-opaque, so whatever is behind the texture shows through until frames arrive.
        previewTexture.setOpaque(false);
        previewTexture.setContentDescription(activity.getString(2131689499));
        previewTexture.setOutlineProvider(new ClipOutlineProvider(this, 3));
        // Clipping makes the preview follow the outline from the provider rather than its
        // rectangular bounds.
        previewTexture.setClipToOutline(true);
        // Children are added in drawing order: in the default order, later views draw over earlier
        // ones. The shield therefore covers the preview, blur and crop layers, and the context
        // actions added last sit above everything.
        addView(previewTexture);
        blurTargetView = new PreviewOverlayView(this, activity);
        blurTargetView.setOutlineProvider(new ClipOutlineProvider(this, 3));
        blurTargetView.setClipToOutline(true);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so this layer is skipped by screen readers. Value 1
        // elsewhere marks a view as important.
        blurTargetView.setImportantForAccessibility(2);
        blurTargetView.setVisibility(View.INVISIBLE);
        addView(blurTargetView);
        iconProvider = new CropOverlayView(activity);
        iconProvider.setImportantForAccessibility(2);
        iconProvider.setOutlineProvider(new ClipOutlineProvider(this, 3));
        iconProvider.setClipToOutline(true);
        iconProvider.setVisibility(View.VISIBLE);
        addView(iconProvider);
        captureIndicator = new PreviewView(this, activity);
        captureIndicator.setTag("camera.previewPrivacyShield");
        // API 31 and later gets the translucent scrim (alpha 82). Earlier versions get the opaque
        // near-black shield, so the preview is fully covered there.
        captureIndicator.setBackgroundColor(Build.VERSION.SDK_INT >= 31 ? SCRIM_COLOR : PRIVACY_SHIELD_COLOR);
        captureIndicator.setOutlineProvider(new ClipOutlineProvider(this, 3));
        captureIndicator.setClipToOutline(true);
        captureIndicator.setImportantForAccessibility(1);
        captureIndicator.setContentDescription("Camera preview hidden");
        // Clickable and focusable, so touches on the shield are consumed by it rather than
        // reaching the preview below. Accessibility announces it through its content description.
        captureIndicator.setClickable(true);
        captureIndicator.setFocusable(true);
        captureIndicator.setVisibility(View.VISIBLE);
        addView(captureIndicator);
        applyBlur(1.0f);
        hintLabel = new TextView(activity);
        hintLabel.setTextColor(-1);
        hintLabel.setTextSize(12f);
        // Gravity 17 is CENTER. The settings action uses 16, CENTER_VERTICAL, so its text sits at
        // the start.
        hintLabel.setGravity(17);
        ViewUtils.applyTextStyle(hintLabel, 9);
        hintLabel.setShadowLayer(4.0f, 0.0f, 1.0f, -16777216);
        addView(hintLabel);
        aeLockButton = createControlButton("camera.shutterControl", activity.getString(2131689501), new ActionRunnable2(this, 18));
        aeLockButton.setOnTouchListener(new OptionTouchListener(10, this));
        afLockButton = createControlButton("camera.recentPhotoButton", activity.getString(2131690417), new ActionRunnable2(this, 19));
        cameraPickerButton = createControlButton("camera.cameraPickerButton", activity.getString(2131690416), new ActionRunnable2(this, 20));
        flashButton = createControlButton("camera.modeButton", activity.getString(2131690491), new ActionRunnable2(this, 21));
        doubleExposureButton = createControlButton("camera.doubleExposureButton", StringResources.getString(activity, "camera.double_exposure.title"), new ActionRunnable2(this, 22));
        audioButton2 = createControlButton("camera.audioButton", activity.getString(2131690887), new ActionRunnable2(this, 23));
        apertureButton = createControlButton("camera.aspectButton", activity.getString(2131689512), new ActionRunnable2(this, 24));
        countLabel = new TextView(activity);
        countLabel.setTextColor(-1);
        countLabel.setTextSize(12f);
        countLabel.setGravity(17);
        countLabel.setTypeface(Typeface.create("sans-serif", 1));
        countLabel.setShadowLayer(4.0f, 0.0f, 1.0f, -16777216);
        countLabel.setVisibility(View.GONE);
        countLabel.setImportantForAccessibility(1);
        addView(countLabel);
        bottomRow = new LinearLayout(activity);
        // 0 is HORIZONTAL.
        bottomRow.setOrientation(0);
        bottomRow.setGravity(17);
        bottomRow.setPadding(toPixels(4.0f), toPixels(4.0f), toPixels(4.0f), toPixels(4.0f));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(232, 28, 28, 30));
        background.setCornerRadius(toPixels(8.0f));
        bottomRow.setBackground(background);
        // The two arrays are paired by index and both must hold exactly four entries, since the
        // loop bound and doubleExposureViews are fixed at 4.
        String[] doubleExposureModeValues = {"off", "screen", "lighten", "overlay"};
        String[] doubleExposureModeLabelKeys2 = {"camera.double_exposure.off", "camera.double_exposure.mode.screen", "camera.double_exposure.mode.lighten", "camera.double_exposure.mode.overlay"};
        for (int i = 0; i < 4; i++) {
            String mode = doubleExposureModeValues[i];
            TextView item = new TextView(activity);
            item.setText(StringResources.getString(activity, doubleExposureModeLabelKeys2[i]));
            item.setTextSize(12f);
            item.setGravity(17);
            item.setTypeface(Typeface.create("sans-serif", 1));
            item.setClickable(true);
            item.setFocusable(true);
            item.setOnClickListener(new ClickActionListener(9, this, mode));
            // Zero width with weight 1 splits the row's width equally among the four mode labels.
            bottomRow.addView(item, new LinearLayout.LayoutParams(0, toPixels(34.0f), 1.0f));
            doubleExposureViews[i] = item;
        }
        bottomRow.setVisibility(View.GONE);
        addView(bottomRow);
        colorButton = createControlButton("camera.videoLogButton", activity.getString(2131690905), new ActionRunnable2(this, 1));
        antishakeButton = createControlButton("camera.videoStabilizationButton", activity.getString(2131690919), new ActionRunnable2(this, 2));
        driveModeButton = createControlButton("camera.videoLongPressModeButton", activity.getString(2131690910), new ActionRunnable2(this, 3));
        // Each option gets its index both in its tag and in its UiAction, so the tag and the
        // action stay paired by position.
        for (int i = 0; i < extraButtons.length; i++) {
            String controlId = ShapeFactory.indexedKey(i, "camera.videoStabilizationOption.");
            String label = stabilizationLabel(i);
            View control = createControlButton(controlId, label, new UiAction(this, i, 0));
            control.setVisibility(View.GONE);
            extraButtons[i] = control;
        }
        formatButton = createControlButton("camera.imageStudioButton", activity.getString(2131689756), new ActionRunnable2(this, 4));
        flipButton = createControlButton("camera.flipButton", activity.getString(2131690886), new ActionRunnable2(this, 5));
        leftIconControl = createControlButton("camera.quickControlsButton", activity.getString(2131690418), new ActionRunnable2(this, 6));
        creatorHUDButton = createControlButton("camera.creatorHUDButton", activity.getString(2131690768), new ActionRunnable2(this, 7));
        creatorHUDButton.setVisibility(View.GONE);
        // Index-aligned with CameraAssistSettings.overlayOptions and sized to controlViews. If
        // either holds fewer than five entries, the loop below throws. overlayOptions must hold
        // Strings because of the cast.
        int[] overlayText = {2131690785, 2131690881, 2131690878, 2131690779, 2131690781};
        List overlays = CameraAssistSettings.overlayOptions;
        // Every overlay button starts GONE and is identified by the overlay value appended to the
        // tag prefix.
        for (int index = 0; index < controlViews.length; index++) {
            String overlayValue = (String) overlays.get(index);
            View overlayButton = createControlButton(ConstantLookups.concatStrings("camera.creatorHUD.overlay.", overlayValue), activity.getString(overlayText[index]), new TaskDispatcher(5, this, overlayValue));
            overlayButton.setVisibility(View.GONE);
            controlViews[index] = overlayButton;
        }
        creatorControlsButton = createControlButton("camera.creatorHUD.controls", activity.getString(2131689571), new ActionRunnable2(this, 9));
        creatorControlsButton.setVisibility(View.GONE);
        for (int i = 0; i < bottomRowButtons.length; i++) {
            String id = ShapeFactory.indexedKey(i, "camera.creatorHUD.pinned.");
            String content = activity.getString(2131689571);
            View button = createControlButton(id, content, new UiAction(this, i, 1));
            button.setVisibility(View.GONE);
            bottomRowButtons[i] = button;
        }
        audioButton = createControlButton("camera.photoOutputButton", activity.getString(2131690463), new ActionRunnable2(this, 10));
        hintControl = createControlButton("camera.livePhotoButton", activity.getString(2131690225), new ActionRunnable2(this, 11));
        hintControl.setVisibility(View.GONE);
        temperatureButton = createControlButton("camera.preview.temperature", activity.getString(2131689565), new ActionRunnable2(this, 12));
        bottomSecondControl = createControlButton("camera.preview.focalLength", activity.getString(2131689751), new ActionRunnable2(this, 13));
        exposureButton = createControlButton("camera.preview.exposure", activity.getString(2131689676), new ActionRunnable2(this, 14));
        accessoryButton = createControlButton("camera.preview.accessory", activity.getString(2131690538), new ActionRunnable2(this, 15));
        accessoryButton.setVisibility(View.GONE);
        flipButton2 = createControlButton("camera.mirrorButton", activity.getString(2131690803), new ActionRunnable2(this, 16));
        flipButton2.setVisibility(View.GONE);
        negativeButton = createControlButton("camera.negativeButton", activity.getString(2131689545), new ActionRunnable2(this, 17));
        negativeButton.setVisibility(View.GONE);
        dividerView = new View(activity);
        dividerView.setTag("camera.filmRollRemainingBadge");
        dividerView.setClickable(false);
        dividerView.setFocusable(false);
        dividerView.setImportantForAccessibility(1);
        dividerView.setVisibility(View.GONE);
        addView(dividerView);

        backgroundView = new View(activity);
        // Transparent but clickable, so it catches taps over the area it is laid out on and routes
        // them to its click handler.
        backgroundView.setBackgroundColor(0);
        backgroundView.setClickable(true);
        backgroundView.setFocusable(false);
        backgroundView.setVisibility(View.GONE);
        backgroundView.setContentDescription(activity.getString(2131689564));
        backgroundView.setOnClickListener(new ViewClickHandler(this, 0));
        addView(backgroundView);

        contextMenuView = new QuickControlsView(activity);
        addView(contextMenuView);

        captionView = new TextView(activity);
        captionView.setTextColor(-1);
        captionView.setTextSize(14f);
        captionView.setTypeface(Typeface.create("sans-serif", 1));
        captionView.setGravity(17);
        captionView.setPadding(toPixels(18.0f), 0, toPixels(18.0f), 0);
        GradientDrawable captionBackground = new GradientDrawable();
        captionBackground.setColor(Color.argb(226, 44, 44, 46));
        captionBackground.setCornerRadius(toPixels(19.0f));
        captionView.setBackground(captionBackground);
        // The caption's resting hidden state is transparent, at 95% scale and invisible.
        captionView.setAlpha(0f);
        captionView.setScaleX(0.95f);
        captionView.setScaleY(0.95f);
        captionView.setVisibility(View.INVISIBLE);
        captionView.setImportantForAccessibility(1);
        addView(captionView);

        contextDismissAction = new View(activity);
        contextDismissAction.setTag("camera.cameraContextDismissAction");
        contextDismissAction.setBackgroundColor(Color.argb(54, 0, 0, 0));
        contextDismissAction.setClickable(true);
        contextDismissAction.setFocusable(false);
        contextDismissAction.setVisibility(View.GONE);
        contextDismissAction.setOnClickListener(new ViewClickHandler(this, 1));
        addView(contextDismissAction);

        contextSettingsAction = new TextView(activity);
        contextSettingsAction.setTag("camera.cameraSettingsContextAction");
        contextSettingsAction.setText(2131689540);
        contextSettingsAction.setTextColor(-1);
        contextSettingsAction.setTextSize(18f);
        contextSettingsAction.setTypeface(Typeface.create("sans-serif", 0));
        contextSettingsAction.setGravity(16);
        contextSettingsAction.setPadding(toPixels(28.0f), 0, toPixels(28.0f), 0);
        ViewUtils.applyTextStyle(contextSettingsAction, 10);
        contextSettingsAction.setContentDescription(activity.getString(2131689540));
        contextSettingsAction.setImportantForAccessibility(1);
        contextSettingsAction.setClickable(true);
        contextSettingsAction.setFocusable(true);
        GradientDrawable contextBackground = new GradientDrawable();
        contextBackground.setColor(Color.argb(246, 31, 31, 34));
        contextBackground.setCornerRadius(toPixels(26.0f));
        contextSettingsAction.setBackground(contextBackground);
        contextSettingsAction.setVisibility(View.GONE);
        contextSettingsAction.setOnClickListener(new ViewClickHandler(this, 2));
        addView(contextSettingsAction);
        cameraPickerButton.setOnLongClickListener(new RevealOnLongClick(this, 1));
        textPaint.setTypeface(Typeface.create("sans-serif-medium", 0));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static RectF squareAround(float centerX, float centerY, float side) {
        // Example: center (10, 20) with side 6 gives (7, 17, 13, 23).
        float half = side / 2.0f;
        return new RectF(centerX - half, centerY - half, centerX + half, centerY + half);
    }

    public static RectF rectAround(float centerX, float centerY, float width, float height) {
        float halfWidth = width / 2.0f;
        // Example: center (0, 0) at 8 × 4 gives (-4, -2, 4, 2).
        float halfHeight = height / 2.0f;
        return new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
    }

    // Grows source around its center so that each side is at least minimumSide, writing the result to out.
    public static void ensureMinimumSide(RectF out, RectF source, float minimumSide) {
        float left = source.left;
        float top = source.top;
        float width = source.width();
        float height = source.height();
        // NaN, infinite, zero and negative minimum sides are rejected before out is touched, so
        // out is left unchanged on failure.
        if (!Float.isFinite(minimumSide) || minimumSide <= 0.0f) {
            throw new IllegalArgumentException("minimumSide must be finite and positive");
        }
        float targetWidth = Math.max(minimumSide, Math.max(0.0f, width));
        float targetHeight = Math.max(minimumSide, Math.max(0.0f, height));
        float targetLeft = left + width / 2.0f - targetWidth / 2.0f;
        float targetTop = top + height / 2.0f - targetHeight / 2.0f;
        out.set(targetLeft, targetTop, targetLeft + targetWidth, targetTop + targetHeight);
    }

    public static void layoutInRect(View view, RectF bounds) {
        // Each edge is rounded on its own, so the laid-out size can differ by one pixel from the
        // rounded width. Example: 0.5 to 10.4 lays out as 1 to 10, which is 9 pixels wide, while
        // the rounded width would be 10.
        int left = Math.round(bounds.left);
        int top = Math.round(bounds.top);
        int right = Math.round(bounds.right);
        int bottom = Math.round(bounds.bottom);
        view.layout(left, top, right, bottom);
    }

    public static void measureRect(View view, RectSpec bounds) {
        // Degenerate or inverted bounds still measure as at least 1 by 1 pixels.
        int width = Math.max(1, Math.round(bounds.right - bounds.left));
        int height = Math.max(1, Math.round(bounds.bottom - bounds.top));
        view.measure(exactMeasureSpec(width), exactMeasureSpec(height));
    }

    public static void measureScaled(View view, float baseWidth, float baseHeight, float scale) {
        // Example: a base of 40 × 24 at scale 1.5 measures as exactly 60 × 36.
        int width = Math.max(1, Math.round(baseWidth * scale));
        int height = Math.max(1, Math.round(baseHeight * scale));
        view.measure(exactMeasureSpec(width), exactMeasureSpec(height));
    }

    public static int exactMeasureSpec(int size) {
        // Sizes of zero or less become 1, so an EXACTLY spec never carries a zero or negative
        // size.
        int guarded = Math.max(1, size);
        return View.MeasureSpec.makeMeasureSpec(guarded, MeasureSpec.EXACTLY);
    }

    public static int pressedColor(View view, int color) {
        int alpha;
        // A null view is treated as not pressed.
        boolean pressed = view != null && view.isPressed();
        alpha = PixelUtils.pressedAlpha(255, pressed);

        return withAlpha(color, alpha);
    }

    // Scales the color's own alpha by alpha / 255.
    public static int withAlpha(int color, int alpha) {
        // The alpha must stay within 0..255. In that range the result never has more alpha than
        // the color. Example: a color alpha of 200 with alpha 128 gives round(200 × 0.502) = 100.
        float scale = alpha / 255.0f;
        int multipliedAlpha = Math.round((float) Color.alpha(color) * scale);
        return Color.argb(multipliedAlpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static float lerpClamped(float start, float end, float progress) {
        // Progress outside 0..1 is pinned to the ends, but NaN passes through and yields NaN.
        // Example: (10, 20, 0.25) gives 12.5 and (10, 20, 1.5) gives 20.
        float clamped = Math.max(0.0f, Math.min(1.0f, progress));
        return start + clamped * (end - start);
    }

    public static RectF toRectF(RectSpec bounds) {
        return new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Null is ignored, and recycling twice is a no-op.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static boolean hitTest(View control, RectF hitArea, float x, float y) {
        // INVISIBLE and GONE controls and disabled ones never hit. RectF.contains is inclusive at
        // left and top, exclusive at right and bottom, and false for an empty rect.
        return control.getVisibility() == View.VISIBLE && control.isEnabled() && hitArea.contains(x, y);
    }

    public static boolean isQuickOrOutput(ControlKind mode) {
        boolean quick = mode == ControlKind.QUICK;
        return quick || mode == ControlKind.OUTPUT;
    }

    public static boolean isReadoutMode(ControlKind mode) {
        // Null or any other mode returns false.
        boolean temperature = mode == ControlKind.TEMPERATURE;
        if (!temperature) {
            temperature = mode == ControlKind.FOCAL_LENGTH;
        }
        if (!temperature) {
            temperature = mode == ControlKind.EXPOSURE;
        }
        if (!temperature) {
            temperature = mode == ControlKind.ACCESSORY;
        }
        return temperature;
    }

    public static String trimOrDefault(String value, String fallback) {
        // Null, empty or whitespace-only input gives the fallback, and other input comes back
        // trimmed. Example: "  24 " gives "24".
        return value != null && value.trim().length() != 0 ? value.trim() : fallback;
    }

    public static String labelFor(String prefixSuffix) {
        if ("iso".equals(prefixSuffix)) {
            return "ISO";
        }
        if ("shutter".equals(prefixSuffix)) {
            return "SHUTTER";
        }
        if ("white_balance".equals(prefixSuffix)) {
            return "WB";
        }
        if ("manual_focus".equals(prefixSuffix)) {
            return "FOCUS";
        }
        if ("shutter_angle".equals(prefixSuffix)) {
            return "ANGLE";
        }
        if ("timecode".equals(prefixSuffix)) {
            return "TC";
        }
        // Locale.US keeps the fallback uppercasing independent of the device locale. The
        // comparisons above are null-safe, but a null argument throws here.
        return "audio_meter".equals(prefixSuffix) ? "AUDIO" : prefixSuffix.toUpperCase(Locale.US);
    }

    // Draws a small filled circle near the top-right corner of bounds with text centered in it.
    public final void drawBadge(Canvas canvas, RectF bounds, String text, float alpha, int colorValue) {
        int saveCount = saveRotatedCanvas(canvas, bounds);
        Paint fillPaint = strokePaint;
        fillPaint.setColor(Color.argb(colorValue, 255, 255, 255));
        float right = bounds.right;
        float inset = 4.0f * alpha;
        float top = bounds.top;
        float offset = 5.0f * alpha;
        canvas.drawCircle(right - inset, top + offset, 8.5f * alpha, fillPaint);
        Paint labelPaint = textPaint;
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        labelPaint.setTextSize(alpha * 9.0f);
        labelPaint.setColor(Color.argb(colorValue, 0, 0, 0));
        float centerY = bounds.top + offset;
        float ascent = labelPaint.ascent();
        // The ascent is negative, so this puts the text's vertical middle on centerY. Example:
        // ascent -8 and descent 2 give a baseline of centerY + 3.
        float baseline = centerY - (labelPaint.descent() + ascent) / 2.0f;
        canvas.drawText(text, bounds.right - inset, baseline, labelPaint);
        // Restores to the count saved before the rotation, which undoes everything drawn
        // state-wise inside this method.
        canvas.restoreToCount(saveCount);
    }
}
