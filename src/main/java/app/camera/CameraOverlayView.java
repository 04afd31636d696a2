/*
 * Runs the camera screen's overlay as a ViewGroup. The preview TextureView, a blur target, a crop
 * overlay and a privacy shield are stacked under many transparent control buttons, and this view
 * paints their icons itself in onDraw and dispatchDraw. onMeasure and onLayout both derive sizes
 * from computeTextSize (a unit from the display density, shrunk below a 375 dp content width) and
 * computePanelLayout. They then fill the shared RectF fields that hitTestButton, the drawing code
 * and layoutInRect all read. A clean tap in onTouchEvent becomes a button position for
 * performButtonAction, and setters such as animateAdjustment, setQuickPanelOpen and
 * setCreatorHudExpanded drive ValueAnimators whose progress fields feed layout and drawing.
 */
package app.camera;

import core.PreviewOverlayAction;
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
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.input.TouchDispatcher;
import com.mm.camera.MainActivity;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import messages.ShapeFactory;
import app.strings.StringResources;
import ui.ViewUtils;
import android.os.SystemClock;
import android.view.animation.LinearInterpolator;
import app.camera.async.TaskRunnable;
import app.camera.mapping.ButtonIdMapper;
import java.util.ArrayList;
import android.graphics.Shader;
import java.util.LinkedHashSet;
import effects.RenderEffects;
import android.content.Intent;
import android.graphics.Region;
import android.view.MotionEvent;
import app.camera.state.CaptureProfile;
import app.compat.ui.ApiHelper;
import com.mm.camera.GalleryActivity;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

public final class CameraOverlayView extends ViewGroup {

    /**
     * Cubic-bezier ease-out with control points (0, 0) and (0.58, 1): a fast start and a gentle
     * stop. It drives the context-action fades, the adjustment, quick-panel and creator-HUD
     * animators, and the level highlight.
     */
    public static final PathInterpolator DECELERATE_INTERPOLATOR = new PathInterpolator(0.0f, 0.0f, 0.58f, 1.0f);
    /**
     * Symmetric ease-in-out curve. Only animateControlRotation uses it, so rotating controls speed
     * up and slow down evenly.
     */
    public static final PathInterpolator EASE_IN_OUT = new PathInterpolator(0.42f, 0.0f, 0.58f, 1.0f);
    /**
     * The privacy shield's fill on API 31 and up is this light scrim (alpha 82 of 255), because
     * applyBlur also blurs the preview there. Below 31 applyBlur does nothing, so the near-opaque
     * PRIVACY_SHIELD_COLOR hides the preview instead.
     */
    public static final int SCRIM_COLOR = Color.argb(82, 0, 0, 0);
    public static final int PRIVACY_SHIELD_COLOR = Color.rgb(9, 9, 9);
    /**
     * applyLevelState feeds it the current level hint and onDetachedFromWindow feeds it null. When
     * its updateGesture returns true, the view plays haptic feedback. The constructor starts it
     * with pending set and lastTriggerMs at -1000.
     */
    public final TapGestureTracker frameTracker;
    public ControlKind mode;
    public ControlKind previousMode;
    public CaptureProfile captureProfile;
    public CameraInfo cameraStateListener;
    public final UiContract cameraController;
    /**
     * Loads UI asset bitmaps by path for the icon buttons, the accessory image, the gallery icon,
     * the stabilization options and the camera picker. A null result makes those drawing steps
     * skip the bitmap.
     */
    public final ResourceBitmapLoader bitmapLoader;
    /**
     * The four preview layers (texture, blur target, crop overlay and privacy shield) are measured
     * to the same panel size and laid out on the same preview rect.
     */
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
    /**
     * Screen rect of the laid-out preview, set in onLayout. Most drawn elements and the shield
     * clip are placed relative to it. While it is empty, the caption, the HUD text and most
     * overlay graphics are not drawn.
     */
    public final RectF previewBounds = new RectF();
    /**
     * This rect and the rects after it are layout outputs. onLayout fills them, hitTestButton
     * tests touches against them, and onDraw and dispatchDraw paint icons into them.
     */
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
    /**
     * Four stabilization-level option buttons. Each one's hit rect is buttonRects at the same
     * index, and cameraState.secondaryItems lists which of them appear.
     */
    public final View[] extraButtons = new View[4];
    /**
     * Five creator-HUD overlay toggles, one per CameraAssistSettings.overlayOptions entry;
     * primaryViews holds the same five views.
     */
    public final View[] controlViews = new View[5];
    /**
     * Three pinned pro-control buttons. updatePinnedVisibility shows as many of them as there are
     * selected pro controls.
     */
    public final View[] bottomRowButtons = new View[3];
    /**
     * The four double-exposure mode chips inside bottomRow, in the order off, screen, lighten,
     * overlay.
     */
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
    /**
     * Asset path of the camera picker icon. onDraw loads it on every frame and draws it
     * CAMERA_ICON_SIZE units square inside bottomBounds; a failed load skips the icon.
     */
    public String cameraIconPath = "UIAssets/Cameras/camera_mclassic.png";

    /**
     * Main-looper handler; onDetachedFromWindow removes redrawAction from it.
     */
    public final Handler handler;

    public final PreviewOverlayAction redrawAction;
    public final PreviewOverlayAction tickAction;
    /**
     * Text at the left of the photo output pill, which dispatchDraw draws over captionRect while
     * the toolbar is collapsed.
     */
    public String captureFormat = "JPEG";
    /**
     * Set by onLayout. It is 1 while pro-control pills are shown, otherwise between 0.82 and 1 so
     * the readout row and the bottom-left buttons fit the preview width. Drawing multiplies icon
     * sizes by it.
     */
    public float controlScale = 1f;

    /**
     * Holds the unit from the last onMeasure. While it is NaN, before the first measure, toPixels
     * uses the display density instead.
     */
    public float animatedAlpha = Float.NaN;

    public int previewLeft;
    public int previewTop;
    public boolean contextMenuShown;
    public int previewWidth;
    public long lastCaptureTime;
    public int previewHeight;
    public boolean recording;
    /**
     * Always trimmed and never null, because setCaption turns null into an empty string.
     * drawCaption draws nothing while it is empty.
     */
    public String captionText = "";
    public boolean recordingPaused;
    public int hudPage;
    public boolean hudPinned;
    public boolean timerRunning;
    /**
     * When false, the flash glyph at apertureRect is drawn in the disabled color.
     */
    public boolean flashOn = true;
    /**
     * bind sets it from a nonzero grid mode. When it is false, the collapsed icon at flashRect is
     * drawn in a faint fixed white instead of the foreground color.
     */
    public boolean gridVisible = true;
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
    public boolean invalidatePending;
    public float captionProgress;
    public int isoValue;
    public boolean landscape;
    public int shutterIndex;
    public int whiteBalanceKelvin;
    public int focusStep;
    public int exposureStep;
    public String aspectRatioLabel = "4:3";
    /**
     * Short side over long side of the preview. computePanelLayout divides the width by it, so
     * 0.75 gives a height of 4/3 the width: 1014 px wide becomes 1352 px tall.
     */
    public double aspectRatio = 0.75;

    /** Takes the chosen aspect label ("3:4", "9:16", ...) and its short-over-long ratio (library). */
    public final void selectAspect(String label) {
        double ratio;
        try {
            // parseAspectRatio can throw IOException. Returning then leaves both aspectRatioLabel
            // and aspectRatio unchanged, so the two never disagree.
            ratio = CameraMediaUtils.parseAspectRatio(label);
        } catch (java.io.IOException unreadable) {
            return;
        }
        aspectRatioLabel = label;
        // Ratios above 1 are folded to their reciprocal: a parsed 1.7778 is stored as 0.5625,
        // while 0.75 stays 0.75. Zero or negative results are stored as they are, and
        // computePanelLayout replaces them with 0.75.
        aspectRatio = ratio > 1.0 ? 1.0 / ratio : ratio;
    }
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
    public int targetFps;
    public int captureCount;
    public List hudItems;

    /** Shutter press tracking (TouchDispatcher kind 10): down position and time. */
    public float shutterProgress;
    public float zoomLevel;
    public long lastStepTime;
    /** The press moved past the slop, so it is neither a tap nor a long press. */
    public boolean focusLocked;
    /** The long press fired, so the release makes no tap. */
    public boolean exposureLocked;
    /** A long press is armed for the current press. */
    public boolean mirrored;
    /** The shutter takes presses. */
    public boolean ringDimmed = true;

    /** The tapped focus area the overlay highlights; null draws none. */
    public RectF focusHighlight;

    // Tap-to-focus hint, drawn at exposureValue/accessoryValue (overlay coordinates). focusToken is
    // bumped per tap, so a timeout posted for an older tap leaves a newer hint alone.
    public int focusToken;
    public float focusProgress;
    public boolean focusDone;
    /** The exposure value last set for each camera id. */
    public final java.util.HashMap<String, Float> exposureValues = new java.util.HashMap<>();

    /**
     * Remembers the value per camera id (a repeated id overwrites) and makes it the current
     * exposureBias. updateLabels gets a null lens label, so only the EV label changes and fpsLabel
     * is left alone.
     */
    public final void setExposureValue(String cameraId, float ev) {
        exposureValues.put(cameraId, ev);
        exposureBias = ev;
        updateLabels(null, ev);
    }

    /** Counts countdownSeconds down once a second; the last step clears it and timerRunning. */
    public final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            // Example: startCountdown(3) shows 3. The first tick makes it 2 and reposts, the next
            // makes it 1 and reposts, and the last reaches 0, ends the chain and clears
            // timerRunning. dispatchDraw shows digits only while the count is above 0.
            countdownSeconds--;
            if (countdownSeconds > 0) {
                // Posted on the view itself, so removeCallbacks(countdownTick) in startCountdown
                // can cancel a chain that is still running.
                postDelayed(this, 1000L);
            } else {
                countdownSeconds = 0;
                timerRunning = false;
            }
            invalidate();
        }
    };

    /** Shows the self-timer digits from seconds down to 1, one step per second. */
    public final void startCountdown(int seconds) {
        // Any running countdown is cancelled first; otherwise a restart would leave two chains,
        // each decrementing once a second.
        removeCallbacks(countdownTick);
        // Negative input counts as 0: nothing is posted and timerRunning stays false.
        countdownSeconds = Math.max(0, seconds);
        timerRunning = countdownSeconds > 0;
        if (timerRunning) {
            postDelayed(countdownTick, 1000L);
        }
        invalidate();
    }

    /** Why the current mode can't capture yet (M3D depth checks); null hides it. */
    public final void setSupportMessage(CharSequence message) {
        // A null message empties the label and makes it GONE. Any other text, even an empty one,
        // makes the label VISIBLE.
        hintLabel.setText(message == null ? "" : message);
        hintLabel.setVisibility(message == null ? GONE : VISIBLE);
    }

    /** Ends the running control animations, as when the screen pauses. */
    public final void stopAnimations() {
        // The array is rebuilt from the current fields on each call, so the animators held now are
        // the ones cancelled. Fields that were never assigned are null and are skipped.
        for (ValueAnimator animator : new ValueAnimator[] {controlsAnimator, captionAnimator, blurAnimator, shieldAnimator,
                contextMenuAnimator, zoomAnimator, shutterAnimator, adjustmentAnimator, blinkAnimator, bounceAnimator}) {
            if (animator != null) {
                animator.cancel();
            }
        }
    }

    /**
     * Creates every child in a fixed addView order, which is also the normal drawing order:
     * preview layers, hint label, control buttons, labels, the double exposure bar, the badge, the
     * scrims, the context menu, the caption and the context actions. The alias fields are then
     * pointed at these views, and the toolbar starts collapsed.
     */
    public CameraOverlayView(MainActivity activity) {
        super(activity);
        frameTracker = new TapGestureTracker();
        frameTracker.pending = true;
        frameTracker.lastTriggerMs = -1000L;
        previewScaleX = 1.0f;
        previewScaleY = 1.0f;
        assistSettings = new CameraAssistSettings();
        levelIndicator = new LevelIndicator(0, 0.0f, 0.0f, 0.0f, false);
        targetFps = 30;
        // dispatchDraw posts tickAction (kind 0) to redraw the recording timer at each whole
        // second. onDetachedFromWindow removes redrawAction (kind 8) from handler.
        tickAction = new PreviewOverlayAction(this, 0);
        captureCount = 1;
        hudItems = Collections.EMPTY_LIST;
        handler = new Handler(Looper.getMainLooper());
        redrawAction = new PreviewOverlayAction(this, 8);
        cameraController = UiContract.getInstance(activity);
        bitmapLoader = new ResourceBitmapLoader(activity);
        // Flag 3 is ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG, because this paint also draws scaled
        // bitmaps. textPaint only needs anti-aliasing (flag 1).
        strokePaint = new Paint(3);
        textPaint = new Paint(1);
        // ViewGroups skip onDraw by default. Clearing willNotDraw lets onDraw paint the toolbar
        // glyphs, the thumbnail and the shutter.
        setWillNotDraw(false);
        // -16777216 is 0xFF000000, opaque black, which shows behind everything, including around
        // the preview.
        setBackgroundColor(-16777216);
        setFocusable(true);
        setClickable(true);
        setContentDescription(activity.getString(2131689505));
        previewTexture = new TextureView(activity);
        // A non-opaque texture lets the black view background show wherever the preview frames are
        // transparent.
        previewTexture.setOpaque(false);
        previewTexture.setContentDescription(activity.getString(2131689499));
        // Each preview layer gets a ClipOutlineProvider of the same kind with clipToOutline on, so
        // all four are clipped to the same shape.
        previewTexture.setOutlineProvider(new ClipOutlineProvider(this, 3));
        previewTexture.setClipToOutline(true);
        addView(previewTexture);
        blurTargetView = new PreviewOverlayView(this, activity);
        blurTargetView.setOutlineProvider(new ClipOutlineProvider(this, 3));
        blurTargetView.setClipToOutline(true);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO. The blur target and the crop overlay are hidden
        // from accessibility, while the texture and the shield carry descriptions.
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
        // On API 31 and up the shield uses the light scrim over the blurred preview; below that it
        // uses the near-opaque color.
        captureIndicator.setBackgroundColor(Build.VERSION.SDK_INT >= 31 ? SCRIM_COLOR : PRIVACY_SHIELD_COLOR);
        captureIndicator.setOutlineProvider(new ClipOutlineProvider(this, 3));
        captureIndicator.setClipToOutline(true);
        captureIndicator.setImportantForAccessibility(1);
        captureIndicator.setContentDescription("Camera preview hidden");
        // Clickable and focusable, so touches on the shield that no later-added child takes stop
        // here instead of reaching onTouchEvent.
        captureIndicator.setClickable(true);
        captureIndicator.setFocusable(true);
        captureIndicator.setVisibility(View.VISIBLE);
        addView(captureIndicator);
        // Starts fully blurred. On API 31 and up the preview and the blur target stay blurred
        // until applyBlur is called with a smaller value.
        applyBlur(1.0f);
        hintLabel = new TextView(activity);
        hintLabel.setTextColor(-1);
        hintLabel.setTextSize(12f);
        hintLabel.setGravity(Gravity.CENTER);
        ViewUtils.applyTextStyle(hintLabel, 9);
        // A black shadow of 4 px radius, offset 1 px down, keeps the white text readable over
        // bright preview frames.
        hintLabel.setShadowLayer(4.0f, 0.0f, 1.0f, -16777216);
        addView(hintLabel);
        // The shutter target, tagged camera.shutterControl and also reachable as shutterButton.
        // Besides its click action it gets a TouchDispatcher of kind 10. onLayout places it in
        // aeLockRect, 82 units square.
        aeLockButton = createControlButton("camera.shutterControl", activity.getString(2131689501), new PreviewOverlayAction(this, 18));
        aeLockButton.setOnTouchListener(new TouchDispatcher(10, this));
        afLockButton = createControlButton("camera.recentPhotoButton", activity.getString(2131690417), new PreviewOverlayAction(this, 19));
        cameraPickerButton = createControlButton("camera.cameraPickerButton", activity.getString(2131690416), new PreviewOverlayAction(this, 20));
        flashButton = createControlButton("camera.modeButton", activity.getString(2131690491), new PreviewOverlayAction(this, 21));
        doubleExposureButton = createControlButton("camera.doubleExposureButton", StringResources.getString(activity, "camera.double_exposure.title"), new PreviewOverlayAction(this, 22));
        audioButton2 = createControlButton("camera.audioButton", activity.getString(2131690887), new PreviewOverlayAction(this, 23));
        apertureButton = createControlButton("camera.aspectButton", activity.getString(2131689512), new PreviewOverlayAction(this, 24));
        countLabel = new TextView(activity);
        countLabel.setTextColor(-1);
        countLabel.setTextSize(12f);
        countLabel.setGravity(Gravity.CENTER);
        countLabel.setTypeface(Typeface.create("sans-serif", 1));
        countLabel.setShadowLayer(4.0f, 0.0f, 1.0f, -16777216);
        countLabel.setVisibility(View.GONE);
        countLabel.setImportantForAccessibility(1);
        addView(countLabel);
        bottomRow = new LinearLayout(activity);
        // Orientation 0 is HORIZONTAL, so the four mode chips sit side by side.
        bottomRow.setOrientation(0);
        bottomRow.setGravity(Gravity.CENTER);
        bottomRow.setPadding(toPixels(4.0f), toPixels(4.0f), toPixels(4.0f), toPixels(4.0f));
        GradientDrawable background = new GradientDrawable();
        // Near-opaque dark fill (alpha 232) with 8-unit corners. toPixels uses the display density
        // here because no measure has run yet.
        background.setColor(Color.argb(232, 28, 28, 30));
        background.setCornerRadius(toPixels(8.0f));
        bottomRow.setBackground(background);
        String[] doubleExposureModeValues = {"off", "screen", "lighten", "overlay"};
        String[] doubleExposureModeLabelKeys2 = {"camera.double_exposure.off", "camera.double_exposure.mode.screen", "camera.double_exposure.mode.lighten", "camera.double_exposure.mode.overlay"};
        // Each chip gets width 0 and weight 1, so the four share the row equally. Its click
        // listener (kind 9) carries the mode value, such as "lighten", not the translated label.
        for (int i = 0; i < 4; i++) {
            String mode = doubleExposureModeValues[i];
            TextView item = new TextView(activity);
            item.setText(StringResources.getString(activity, doubleExposureModeLabelKeys2[i]));
            item.setTextSize(12f);
            item.setGravity(Gravity.CENTER);
            item.setTypeface(Typeface.create("sans-serif", 1));
            item.setClickable(true);
            item.setFocusable(true);
            item.setOnClickListener(new ClickActionListener(9, this, mode));
            bottomRow.addView(item, new LinearLayout.LayoutParams(0, toPixels(34.0f), 1.0f));
            doubleExposureViews[i] = item;
        }
        bottomRow.setVisibility(View.GONE);
        addView(bottomRow);
        colorButton = createControlButton("camera.videoLogButton", activity.getString(2131690905), new PreviewOverlayAction(this, 1));
        antishakeButton = createControlButton("camera.videoStabilizationButton", activity.getString(2131690919), new PreviewOverlayAction(this, 2));
        driveModeButton = createControlButton("camera.videoLongPressModeButton", activity.getString(2131690910), new PreviewOverlayAction(this, 3));
        // One hidden button per stabilization option, keyed by ShapeFactory.indexedKey with the
        // index and described by modeLabel(i). updateVisibility reveals those whose index is in
        // cameraState.secondaryItems while the level choice is open.
        for (int i = 0; i < extraButtons.length; i++) {
            String controlId = ShapeFactory.indexedKey(i, "camera.videoStabilizationOption.");
            String label = modeLabel(i);
            View control = createControlButton(controlId, label, new UiAction(this, i, 0));
            control.setVisibility(View.GONE);
            extraButtons[i] = control;
        }
        formatButton = createControlButton("camera.imageStudioButton", activity.getString(2131689756), new PreviewOverlayAction(this, 4));
        flipButton = createControlButton("camera.flipButton", activity.getString(2131690886), new PreviewOverlayAction(this, 5));
        leftIconControl = createControlButton("camera.quickControlsButton", activity.getString(2131690418), new PreviewOverlayAction(this, 6));
        creatorHUDButton = createControlButton("camera.creatorHUDButton", activity.getString(2131690768), new PreviewOverlayAction(this, 7));
        creatorHUDButton.setVisibility(View.GONE);
        int[] overlayText = {2131690785, 2131690881, 2131690878, 2131690779, 2131690781};
        List overlays = CameraAssistSettings.overlayOptions;
        // The loop runs controlViews.length (five) times and reads overlays and overlayText at the
        // same index, so overlayOptions needs at least five entries. Each toggle's action
        // (TaskDispatcher kind 5) carries its overlay key.
        for (int index = 0; index < controlViews.length; index++) {
            String overlayValue = (String) overlays.get(index);
            View overlayButton = createControlButton(ConstantLookups.concatStrings("camera.creatorHUD.overlay.", overlayValue), activity.getString(overlayText[index]), new TaskDispatcher(5, this, overlayValue));
            overlayButton.setVisibility(View.GONE);
            controlViews[index] = overlayButton;
        }
        creatorControlsButton = createControlButton("camera.creatorHUD.controls", activity.getString(2131689571), new PreviewOverlayAction(this, 9));
        creatorControlsButton.setVisibility(View.GONE);
        // All three pinned buttons start with the same description. updatePinnedVisibility later
        // sets each active one's tag and description from its pinned control key.
        for (int i = 0; i < bottomRowButtons.length; i++) {
            String id = ShapeFactory.indexedKey(i, "camera.creatorHUD.pinned.");
            String content = activity.getString(2131689571);
            View button = createControlButton(id, content, new UiAction(this, i, 1));
            button.setVisibility(View.GONE);
            bottomRowButtons[i] = button;
        }
        audioButton = createControlButton("camera.photoOutputButton", activity.getString(2131690463), new PreviewOverlayAction(this, 10));
        hintControl = createControlButton("camera.livePhotoButton", activity.getString(2131690225), new PreviewOverlayAction(this, 11));
        hintControl.setVisibility(View.GONE);
        temperatureButton = createControlButton("camera.preview.temperature", activity.getString(2131689565), new PreviewOverlayAction(this, 12));
        bottomSecondControl = createControlButton("camera.preview.focalLength", activity.getString(2131689751), new PreviewOverlayAction(this, 13));
        exposureButton = createControlButton("camera.preview.exposure", activity.getString(2131689676), new PreviewOverlayAction(this, 14));
        accessoryButton = createControlButton("camera.preview.accessory", activity.getString(2131690538), new PreviewOverlayAction(this, 15));
        accessoryButton.setVisibility(View.GONE);
        flipButton2 = createControlButton("camera.mirrorButton", activity.getString(2131690803), new PreviewOverlayAction(this, 16));
        flipButton2.setVisibility(View.GONE);
        negativeButton = createControlButton("camera.negativeButton", activity.getString(2131689545), new PreviewOverlayAction(this, 17));
        negativeButton.setVisibility(View.GONE);
        // The film-roll badge is a plain, unclickable view. dispatchDraw paints its content into
        // bottomRightRect, which onLayout copies from this view's bounds.
        dividerView = new View(activity);
        dividerView.setTag("camera.filmRollRemainingBadge");
        dividerView.setClickable(false);
        dividerView.setFocusable(false);
        dividerView.setImportantForAccessibility(1);
        dividerView.setVisibility(View.GONE);
        addView(dividerView);

        // Full-screen transparent click catcher, shown while a panel is open; dismissPanel hides
        // it again.
        backgroundView = new View(activity);
        backgroundView.setBackgroundColor(0);
        backgroundView.setClickable(true);
        backgroundView.setFocusable(false);
        backgroundView.setVisibility(View.GONE);
        backgroundView.setContentDescription(activity.getString(2131689564));
        backgroundView.setOnClickListener(new ViewClickHandler(this, 0));
        addView(backgroundView);

        // drawChild skips the context menu unless dispatchDraw has set drawingFirstChild, so the
        // menu always paints after the overlay graphics.
        contextMenuView = new QuickControlsView(activity);
        addView(contextMenuView);

        captionView = new TextView(activity);
        captionView.setTextColor(-1);
        captionView.setTextSize(14f);
        captionView.setTypeface(Typeface.create("sans-serif", 1));
        captionView.setGravity(Gravity.CENTER);
        captionView.setPadding(toPixels(18.0f), 0, toPixels(18.0f), 0);
        GradientDrawable captionBackground = new GradientDrawable();
        captionBackground.setColor(Color.argb(226, 44, 44, 46));
        captionBackground.setCornerRadius(toPixels(19.0f));
        captionView.setBackground(captionBackground);
        // Starts invisible, at alpha 0 and 95% scale. Like the context menu, it draws only during
        // dispatchDraw's ordered pass.
        captionView.setAlpha(0f);
        captionView.setScaleX(0.95f);
        captionView.setScaleY(0.95f);
        captionView.setVisibility(View.INVISIBLE);
        captionView.setImportantForAccessibility(1);
        addView(captionView);

        // Translucent full-screen dim (alpha 54) drawn in the ordered pass. While it is VISIBLE,
        // shouldShowHint returns false and hideCaptureIndicator has something to fade.
        contextDismissAction = new View(activity);
        contextDismissAction.setTag("camera.cameraContextDismissAction");
        contextDismissAction.setBackgroundColor(Color.argb(54, 0, 0, 0));
        contextDismissAction.setClickable(true);
        contextDismissAction.setFocusable(false);
        contextDismissAction.setVisibility(View.GONE);
        contextDismissAction.setOnClickListener(new ViewClickHandler(this, 1));
        addView(contextDismissAction);

        // The settings pill. Its padding and corner radius are set here with the display density
        // and recomputed in onMeasure once the layout unit is known.
        contextSettingsAction = new TextView(activity);
        contextSettingsAction.setTag("camera.cameraSettingsContextAction");
        contextSettingsAction.setText(2131689540);
        contextSettingsAction.setTextColor(-1);
        contextSettingsAction.setTextSize(18f);
        contextSettingsAction.setTypeface(Typeface.create("sans-serif", 0));
        contextSettingsAction.setGravity(Gravity.CENTER_VERTICAL);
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
        // The camera picker also reacts to long presses (RevealOnLongClick kind 1), besides its
        // tap action.
        cameraPickerButton.setOnLongClickListener(new RevealOnLongClick(this, 1));
        textPaint.setTypeface(Typeface.create("sans-serif-medium", 0));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The layout and measure passes also name these views by the slots they fill.
        overlayLayer = captureIndicator;
        primaryLabel = countLabel;
        labelView = captionView;
        primaryButton = contextSettingsAction;
        shutterButton = aeLockButton;
        // negativeButton fills three slot names and creatorControlsButton fills two. Anything
        // measured or laid out through one of those names applies to that same view.
        bottomLastButton = negativeButton;
        bottomFifthControl = negativeButton;
        lastButton = negativeButton;
        overflowButton = creatorControlsButton;
        scopeSettingsButton = creatorControlsButton;
        auxButton = exposureButton;
        extraButton = accessoryButton;
        selectionDivider = dividerView;
        scrimView = backgroundView;
        // primaryViews receives the same five view references as controlViews.
        // updatePinnedVisibility and onMeasure use primaryViews, while onLayout uses controlViews.
        // This copy must come after the loop that fills controlViews.
        System.arraycopy(controlViews, 0, primaryViews, 0, primaryViews.length);
        overlayState = null;
        // No camera is known yet: the toolbar holds the default shortcuts until refreshPanelItems.
        cameraState = Fingerprints.buildEffectSet(null, null, 0, false, 0);
        // The toolbar starts collapsed: its buttons show (and are drawn) by that state.
        updateVisibility();
    }

    /**
     * Square of the given side centred on a point. For example, (100, 50, 44) gives left 78, top
     * 28, right 122, bottom 72.
     */
    public static RectF squareAround(float centerX, float centerY, float side) {
        float half = side / 2.0f;
        return new RectF(centerX - half, centerY - half, centerX + half, centerY + half);
    }

    public static RectF rectAround(float centerX, float centerY, float width, float height) {
        float halfWidth = width / 2.0f;
        float halfHeight = height / 2.0f;
        return new RectF(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
    }

    // Grows source around its center so that each side is at least minimumSide, writing the result to out.
    public static void ensureMinimumSide(RectF out, RectF source, float minimumSide) {
        float left = source.left;
        float top = source.top;
        float width = source.width();
        float height = source.height();
        // The minimum is checked before anything is written, so a bad minimum throws and leaves
        // out untouched.
        if (!Float.isFinite(minimumSide) || minimumSide <= 0.0f) {
            throw new IllegalArgumentException("minimumSide must be finite and positive");
        }
        // Example: a 30 x 20 source at left 10, top 10 with minimum 44 becomes 44 x 44 centred on
        // (25, 20), that is left 3, top -2. A side already larger than the minimum is kept. A
        // negative width counts as 0 for the size but still shifts the centre.
        float targetWidth = Math.max(minimumSide, Math.max(0.0f, width));
        float targetHeight = Math.max(minimumSide, Math.max(0.0f, height));
        float targetLeft = left + width / 2.0f - targetWidth / 2.0f;
        float targetTop = top + height / 2.0f - targetHeight / 2.0f;
        out.set(targetLeft, targetTop, targetLeft + targetWidth, targetTop + targetHeight);
    }

    public static void layoutInRect(View view, RectF bounds) {
        // Each edge is rounded on its own, so the pixel width can differ from the float width by
        // one. For example, left 10.5 and right 55.0 lay out as 11 to 55, which is 44 px wide.
        int left = Math.round(bounds.left);
        int top = Math.round(bounds.top);
        int right = Math.round(bounds.right);
        int bottom = Math.round(bounds.bottom);
        view.layout(left, top, right, bottom);
    }

    public static void measureRect(View view, RectSpec bounds) {
        // Sizes below 1 px are raised to 1, so an empty RectSpec still measures the view at 1 x 1.
        int width = Math.max(1, Math.round(bounds.right - bounds.left));
        int height = Math.max(1, Math.round(bounds.bottom - bounds.top));
        view.measure(exactMeasureSpec(width), exactMeasureSpec(height));
    }

    public static void measureScaled(View view, float baseWidth, float baseHeight, float scale) {
        // Base size in design points times the unit, and at least 1 px: 44 points at unit 2.75
        // gives 121 px.
        int width = Math.max(1, Math.round(baseWidth * scale));
        int height = Math.max(1, Math.round(baseHeight * scale));
        view.measure(exactMeasureSpec(width), exactMeasureSpec(height));
    }

    public static int exactMeasureSpec(int size) {
        // Sizes of zero or less become 1 instead of an exact 0 spec.
        int guarded = Math.max(1, size);
        return View.MeasureSpec.makeMeasureSpec(guarded, MeasureSpec.EXACTLY);
    }

    public static int pressedColor(View view, int color) {
        int alpha;
        // A null view counts as not pressed. Fingerprints.pressedAlpha picks the alpha for the
        // press state, and withAlpha multiplies it into the color's own alpha.
        boolean pressed = view != null && view.isPressed();
        alpha = Fingerprints.pressedAlpha(255, pressed);

        return withAlpha(color, alpha);
    }

    // Scales the color's own alpha by alpha / 255.
    public static int withAlpha(int color, int alpha) {
        // Example: a color with alpha 200 and an alpha argument of 128 gives round(200 x 0.502) =
        // 100. An argument of 255 keeps the color's alpha and 0 makes it transparent. The argument
        // is not clamped here.
        float scale = alpha / 255.0f;
        int multipliedAlpha = Math.round((float) Color.alpha(color) * scale);
        return Color.argb(multipliedAlpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static float lerpClamped(float start, float end, float progress) {
        // Progress is clamped first: (10, 20, 0.5) gives 15, while a progress of 1.5 gives 20
        // rather than 25.
        float clamped = Math.max(0.0f, Math.min(1.0f, progress));
        return start + clamped * (end - start);
    }

    public static RectF toRectF(RectSpec bounds) {
        return new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Null and already recycled bitmaps are left alone, so calling it again with the same
        // bitmap does nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static boolean hitTest(View control, RectF hitArea, float x, float y) {
        // Only VISIBLE and enabled controls take touches, so updateVisibility's INVISIBLE state
        // and the disabled states also remove the touch target. An empty hit rect never contains a
        // point.
        return control.getVisibility() == View.VISIBLE && control.isEnabled() && hitArea.contains(x, y);
    }

    public static boolean isQuickOrOutput(ControlKind mode) {
        boolean quick = mode == ControlKind.QUICK;
        return quick || mode == ControlKind.OUTPUT;
    }

    /**
     * True for the four kinds whose panel belongs to the readout row (temperature, focal length,
     * exposure, accessory); null gives false. onLayout places these kinds' context menu at full
     * width, and getPanelProgress ties them to adjustmentProgress.
     */
    public static boolean isReadoutMode(ControlKind mode) {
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
        // Null, empty or whitespace-only values give the fallback. Anything else is returned
        // trimmed, so "  Lens " gives "Lens".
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
        // Unknown keys are uppercased with Locale.US, so the result does not change with the
        // device locale: "tint" gives "TINT". A null key throws NullPointerException at this
        // point.
        return "audio_meter".equals(prefixSuffix) ? "AUDIO" : prefixSuffix.toUpperCase(Locale.US);
    }

    // Draws a small filled circle near the top-right corner of bounds with text centered in it.
    public final void drawBadge(Canvas canvas, RectF bounds, String text, float alpha, int colorValue) {
        int saveCount = saveRotatedCanvas(canvas, bounds);
        Paint fillPaint = strokePaint;
        fillPaint.setColor(Color.argb(colorValue, 255, 255, 255));
        float right = bounds.right;
        // The alpha parameter is used as a size multiplier, and callers pass the layout unit. So
        // the circle sits 4 units in from the right and 5 down from the top with a radius of 8.5
        // units, and the label is 9 units tall. colorValue is the alpha shared by the white circle
        // and the black text.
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
        // Centres the glyphs vertically on centerY: with ascent -7 and descent 2 the baseline is
        // centerY + 2.5. The drawing code uses this same formula throughout.
        float baseline = centerY - (labelPaint.descent() + ascent) / 2.0f;
        canvas.drawText(text, bounds.right - inset, baseline, labelPaint);
        canvas.restoreToCount(saveCount);
    }

    public int topInset;

    public int bottomInset;

    public String lastLabel;

    public int afMode;

    public boolean faceDetectEnabled;

    public ControlKind activeTouchTarget;

    public int animationSequence;

    /** Bumped for each capture indicator show or hide; listeners of an older one do nothing. */
    public int transitionGeneration;

    public ValueAnimator adjustmentAnimator;

    public ValueAnimator blinkAnimator;

    public ValueAnimator bounceAnimator;

    public String accessoryImagePath;

    public float adjustmentProgress;

    public int indicatorStyle;

    public boolean accessoryVisible;

    public float exposureValue2;

    public boolean gridEnabled;

    public boolean highlighted;

    public boolean active;

    public boolean angleValid;

    public boolean exposureLocked2;

    public float angleRadians;

    public float levelPitch;

    public float levelYaw;

    public boolean highlightOn;

    public float fraction;

    public float rotationDegrees;

    public int announcedCount;

    public int leftInset;

    public final RectF[] buttonRects = {new RectF(), new RectF(), new RectF(), new RectF()};

    public boolean enabled = true;

    public int activeIndex = -1;

    public float downX2 = Float.NaN;

    public int aeAfLockState = 1;

    public CameraAssistSettings buttons;

    public int meteringMode;

    public EffectSet cameraState;

    public List availableModes;

    public final PreviewOverlayView bottomLastButton;


    /**
     * Draws a bitmap icon for a control; onDraw uses it for the expanded toolbar. It skips
     * controls that are not VISIBLE, empty rects and assets that fail to load. The color argument
     * acts as an alpha: a disabled control draws at 28% of it (255 gives 71), then the press state
     * adjusts it, and the icon is rotated with the controls and drawn 44 x scale square at the
     * rect centre.
     */
    public final void drawIconButton(Canvas canvas, PreviewOverlayView control, RectF rect, String asset, int color, float scale) {
        if (control.getVisibility() != 0 || rect.isEmpty()) return;
        Bitmap icon = bitmapLoader.load(asset);
        if (icon == null) return;
        int c = !control.isEnabled() ? (int) Math.round(color * 0.28f) : color;
        c = Fingerprints.applyPressedState(c, control.isPressed());
        int saveCount = this.saveRotatedCanvas(canvas, rect);
        float centerX = rect.centerX();
        float centerY = rect.centerY();
        this.drawFadedBitmap(canvas, icon, this.rectAround(centerX, centerY, 44.0f * scale, 44.0f * scale), c);
        canvas.restoreToCount(saveCount);
    }


    // Returns the id of the control under the touch point, or 1 when none is hit.
    public final int hitTestButton(float x, float y) {
        int hitButton;
        // Controls are checked in this order and the first match wins, which matters where the
        // enlarged hit rects overlap. Ids run from 2 to 27; setPressedButton and
        // performButtonAction map them through ButtonIdMapper.ordinal.
        if (this.hitTest(this.aeLockButton, this.aeLockRect, x, y)) {
            return 2;
        }
        if (this.hitTest(this.afLockButton, this.afLockRect, x, y)) {
            return 3;
        }
        if (this.hitTest(this.cameraPickerButton, this.bottomBounds, x, y)) {
            return 4;
        }
        if (this.hitTest(this.flashButton, this.flashRect, x, y)) {
            return 5;
        }
        if (this.hitTest(this.doubleExposureButton, this.blurBounds, x, y)) {
            return 6;
        }
        if (this.hitTest(this.audioButton2, this.audioBounds, x, y)) {
            return 7;
        }
        if (this.hitTest(this.apertureButton, this.apertureRect, x, y)) {
            return 8;
        }
        if (this.hitTest(this.colorButton, this.colorRect, x, y)) {
            return 9;
        }
        if (this.hitTest(this.antishakeButton, this.antishakeRect, x, y)) {
            return 10;
        }
        if (this.hitTest(this.driveModeButton, this.driveModeRect, x, y)) {
            return 11;
        }
        for (hitButton = 0; hitButton < this.extraButtons.length; ++hitButton) {
            if (!this.hitTest(this.extraButtons[hitButton], this.buttonRects[hitButton], x, y)) continue;
            // Option indexes 0 to 3 give ids 12 to 15.
            return hitButton == 0 ? 12 : (hitButton == 1 ? 13 : (hitButton == 2 ? 14 : (hitButton == 3 ? 15 : 1)));
        }
        if (this.hitTest(this.formatButton, this.formatRect, x, y)) {
            return 16;
        }
        if (this.hitTest(this.flipButton, this.bottomBounds2, x, y)) {
            return 17;
        }
        if (this.hitTest(this.leftIconControl, this.leftIconRect, x, y)) {
            return 18;
        }
        if (this.hitTest(this.creatorHUDButton, this.creatorHudBounds, x, y)) {
            return 19;
        }
        // The photo output button's hit area is captionRect, the pill that dispatchDraw paints.
        // The readout, accessory, mirror and negatives buttons use the enlarged rects from
        // ensureMinimumSide.
        if (this.hitTest(this.audioButton, this.captionRect, x, y)) {
            return 20;
        }
        if (this.hitTest(this.hintControl, this.hintRect, x, y)) {
            return 21;
        }
        if (this.hitTest(this.temperatureButton, this.bottomExtraRect, x, y)) {
            return 22;
        }
        if (this.hitTest(this.bottomSecondControl, this.bottomSecondRect, x, y)) {
            return 23;
        }
        if (this.hitTest(this.exposureButton, this.badgeBounds, x, y)) {
            return 24;
        }
        if (this.hitTest(this.accessoryButton, this.contextBounds, x, y)) {
            return 25;
        }
        if (this.hitTest(this.flipButton2, this.bottomFourthRect, x, y)) {
            return 26;
        }
        if (this.hitTest(this.bottomLastButton, this.bottomFifthRect, x, y)) {
            return 27;
        }
        return 1;
    }


    public final String getRemainingShotsText() {
        // The format argument is activeIndex floored at 0, so -1 formats as 0. onMeasure and
        // updateHintVisibility treat a negative activeIndex as having no badge.
        return this.getContext().getString(2131689741, Integer.valueOf(Math.max(0, this.activeIndex)));
    }


    public final String getExposureDescription() {
        String string = this.getLockStateText();
        // Locale.US and an explicit sign keep the EV part stable: 0.66 gives ", EV +0.7" and -1
        // gives ", EV -1.0".
        return string + ", EV " + String.format(Locale.US, "%+.1f", Float.valueOf(this.exposureValue2));
    }


    public final String getLockStateText() {
        // ButtonIdMapper.mapCode turns the stored state into one of four cases, each with its own
        // label; any other code gets the default label. Every label goes through
        // StringResources.resolve with this view's context.
        switch (ButtonIdMapper.mapCode(this.aeAfLockState)) {
            case 1: {
                return StringResources.resolve(this.getContext(), "AE/AF 锁定");
            }
            case 2: {
                return StringResources.resolve(this.getContext(), "仅 AE 锁定");
            }
            case 3: {
                return StringResources.resolve(this.getContext(), "仅 AF 锁定");
            }
            case 4: {
                return StringResources.resolve(this.getContext(), "锁定不可用");
            }
        }
        return StringResources.resolve(this.getContext(), "已对焦");
    }


    public final boolean hasVisiblePanelItems() {
        // buttons is assigned by prepareOverlayRotation in this class. This returns true only when
        // the HUD settings are enabled and at least one pro control is selected.
        return this.buttons.enabled && !this.buttons.getSelectedProControls().isEmpty();
    }


    public final void hideCaptureIndicator(PreviewOverlayAction done) {
        // Fades the context dismiss scrim and the settings action. If the scrim is not VISIBLE,
        // done runs at once. Otherwise both views fade to 0 over 200 ms while the settings action
        // also shrinks to 94%, and done goes to the TaskDispatcher (kind 6) that runs when the
        // settings fade ends.
        final View contextDismissAction = this.contextDismissAction;
        if (contextDismissAction.getVisibility() != 0) {
            if (done != null) {
                done.run();
            }
            return;
        }
        // Fades already running are cancelled first, so the new fade starts from the current alpha
        // instead of competing with the old one.
        contextDismissAction.animate().cancel();
        View contextSettingsAction = this.contextSettingsAction;
        contextSettingsAction.animate().cancel();
        contextDismissAction.animate().alpha(0.0f).setDuration(200L).setInterpolator(DECELERATE_INTERPOLATOR).start();
        contextSettingsAction.animate().alpha(0.0f).scaleX(0.94f).scaleY(0.94f).setDuration(200L).setInterpolator(DECELERATE_INTERPOLATOR).withEndAction(new TaskDispatcher(6, this, done)).start();
    }


    public final void dismissPanel() {
        // There is nothing to close when neither a touch target nor a mode is set.
        if (this.activeTouchTarget == null && this.mode == null) {
            return;
        }
        this.activeTouchTarget = null;
        // The scrim goes at once and updateVisibility runs with the touch target cleared. This
        // method never clears mode itself.
        this.backgroundView.setVisibility(View.GONE);
        this.updateVisibility();
        // The incremented sequence is captured in the TaskRunnable, and a later dismissPanel
        // increments it again. One ToggleState is shared by two FlagSettingRunnables: flag 0 runs
        // when the adjustment animation back to 0 ends, and flag 1 when the context menu has
        // finished hiding.
        int sequence = ++this.animationSequence;
        ToggleState finished = new ToggleState();
        TaskRunnable runnable = new TaskRunnable(this, sequence, finished, 15);
        this.animateAdjustment(0.0f, new FlagSettingRunnable(finished, runnable, 0));
        FlagSettingRunnable onMenuHidden = new FlagSettingRunnable(finished, runnable, 1);
        this.contextMenuView.requestHide(onMenuHidden);
    }


    public final float getPanelProgress(ControlKind target) {
        // Kinds outside the readout row are simply on or off: 1 only while they are the active
        // touch target.
        if (!CameraOverlayView.isReadoutMode(target)) {
            return this.activeTouchTarget == target ? 1.0f : 0.0f;
        }
        // A readout kind follows adjustmentProgress when it is the touch target, or when there is
        // no touch target and it is the mode. Example: mode EXPOSURE, no touch target and progress
        // 0.4 give 0.4 for EXPOSURE and 0 for TEMPERATURE.
        boolean activeMode = this.activeTouchTarget == target || this.activeTouchTarget == null && this.mode == target;
        float progress = this.adjustmentProgress;
        if (!Float.isFinite(progress)) {
            throw new IllegalArgumentException("layoutProgress must be finite");
        }
        float value = activeMode ? progress : 0.0f;
        return Math.max(0.0f, Math.min(1.0f, value));
    }


    public final PanelLayout computePanelLayout(int width, float scale, int height) {
        // How tall the context controls become when fully expanded, in points: 116 or 78 for the
        // accessory panel depending on its mode, and 62 otherwise. onMeasure sizes the context
        // menu with the same figures.
        float expandedControlsHeight = this.mode == ControlKind.ACCESSORY
                ? (this.contextMenuView.isAccessoryMode() ? 116.0f : 78.0f)
                : 62.0f;
        int left = this.leftInset;
        int top = this.topInset;
        int contentWidth = this.availableWidth(width);
        int availableHeight = Math.max(1, height - this.topInset - this.bottomInset);
        double ratio = this.aspectRatio;
        float progress = this.adjustmentProgress;
        if (!Float.isFinite(scale) || scale <= 0.0f) {
            throw new IllegalArgumentException("unit must be finite and positive");
        }
        if (!Float.isFinite(progress)) {
            throw new IllegalArgumentException("adjustmentProgress must be finite");
        }
        if (!Float.isFinite(expandedControlsHeight) || expandedControlsHeight < 54.0f) {
            throw new IllegalArgumentException("expandedControlsHeightPoints must be finite and at least the toolbar height");
        }
        float clampedProgress = Math.max(0.0f, Math.min(1.0f, progress));
        int sidePadding = Math.round(12.0f * scale);
        float fourUnits = 4.0f * scale;
        int topGap = Math.round(fourUnits);
        int bottomGap = Math.round(fourUnits);
        // Controls grow from the toolbar height to the expanded height with the progress.
        int controlsHeight = Math.round(((expandedControlsHeight - 54.0f) * clampedProgress + 54.0f) * scale);
        // At full progress the gap is 10 points and a 62-point mode's controls are 62 points tall;
        // at unit 2.75 that gives 28 px and 171 px.
        int controlsGap = Math.round(clampedProgress * 10.0f * scale);
        int toolbarHeight = Math.round(84.0f * scale);
        // Worked example at unit 2.75, size 1080 x 2400, topInset 100, bottomInset 50 and progress
        // 0: the available height is 2250, the gaps are 11 each, the controls 149 and the toolbar
        // 231. The preview area is therefore max(495, 2250 - 402) = 1848 px.
        int previewAreaHeight = Math.max(Math.round(180.0f * scale),
                Math.max(1, availableHeight) - (bottomGap + topGap + controlsGap + controlsHeight + toolbarHeight));
        // Width left after 12 points of padding per side: 1080 - 2 x 33 = 1014 px in the example.
        int maxPreviewWidth = Math.max(1, Math.max(1, Math.max(1, contentWidth) - sidePadding * 2));
        int maxPreviewHeight = Math.max(1, previewAreaHeight);
        // A non-finite, zero or negative ratio falls back to 0.75.
        if (!Double.isFinite(ratio) || !(ratio > 0.0)) {
            ratio = 0.75;
        }
        // Fit the preview into the available area while keeping the aspect ratio.
        int previewHeight = Math.max(1, (int) Math.round(maxPreviewWidth / ratio));
        int previewWidth;
        // When the preview is too tall for the area, the height takes the area height and the
        // width shrinks to keep the ratio. In the example 1014 / 0.75 = 1352 fits under 1848, so
        // the width stays 1014.
        if (previewHeight > maxPreviewHeight) {
            previewWidth = Math.max(1, (int) Math.round(maxPreviewHeight * ratio));
            previewHeight = maxPreviewHeight;
        } else {
            previewWidth = maxPreviewWidth;
        }
        int finalWidth = Math.min(maxPreviewWidth, previewWidth);
        int finalHeight = Math.min(maxPreviewHeight, previewHeight);
        int areaTop = top + topGap;
        // Centred horizontally in the content width and vertically in the preview area: left 33
        // and top 111 + (1848 - 1352) / 2 = 359 in the example.
        int previewLeft = (Math.max(1, contentWidth) - finalWidth) / 2 + left;
        int previewTop = Math.max(0, (previewAreaHeight - finalHeight) / 2) + areaTop;
        // The controls start right below the preview area, and the toolbar follows the controls.
        // In the example that is 1959, then 2108, ending at 2339, which leaves the 11 px bottom
        // gap above the inset.
        int controlsTop = areaTop + previewAreaHeight + controlsGap;
        return new PanelLayout(previewLeft, previewTop, finalWidth, finalHeight, controlsTop, controlsHeight,
                controlsTop + controlsHeight, toolbarHeight);
    }


    public final float getWidthProgress() {
        // Returns the layout unit for the current width. onTouchEvent passes it to the touch-slop
        // check, so the slop scales with the layout.
        int width = Math.max(1, this.getWidth());
        Math.max(1, this.getHeight());
        return this.computeTextSize(width);
    }


    public final boolean shouldShowHint() {
        // True when the view is enabled or exposureLocked2 is set, no QUICK or OUTPUT panel is the
        // mode or the touch target, and the context scrim is not VISIBLE.
        boolean isEnabled = this.enabled;
        boolean isExposureLocked = this.exposureLocked2;
        boolean touchTargetBusy = CameraOverlayView.isQuickOrOutput(this.activeTouchTarget);
        boolean modeBusy = CameraOverlayView.isQuickOrOutput(this.mode);
        boolean dismissVisible = this.contextDismissAction.getVisibility() == 0;
        return (isEnabled || isExposureLocked) && !touchTargetBusy && !modeBusy && !dismissVisible;
    }


    public final boolean isCaptureIndicatorVisible() {
        // An indicator that is VISIBLE but faded to alpha 0.001 or less counts as hidden, so a
        // finished fade-out no longer clips children or suppresses drawOverlay.
        View indicator = this.captureIndicator;
        return indicator.getVisibility() == 0 && indicator.getAlpha() > 0.001f;
    }


    public final boolean refreshPanelItems() {
        // Uses the step keys of the preset whose label equals lastLabel. With no lastLabel or no
        // match, null is passed, as in the constructor. The loop reads the first 13 entries of
        // cameraPresets, so that array needs at least 13 entries.
        String[] modes = null;
        if (this.lastLabel != null) {
            ExtendedRecipe[] presets = CameraMediaUtils.cameraPresets;
            for (int i = 0; i < 13; ++i) {
                ExtendedRecipe preset = presets[i];
                if (!this.lastLabel.equals(preset.label)) continue;
                modes = preset.stepKeys;
                break;
            }
        }
        EffectSet fp = Fingerprints.buildEffectSet(modes, this.cameraStateListener, this.afMode, this.faceDetectEnabled, this.meteringMode);
        ArrayList<ToolbarShortcut> ids = new ArrayList<ToolbarShortcut>(fp.items.size());
        for (TargetBinding item : fp.items) {
            ids.add(item.target);
        }
        List<ToolbarShortcut> newModes = Collections.unmodifiableList(ids);
        // Counts as changed when the shortcut list differs or the number of secondary items
        // changed, compared with the cameraState about to be replaced. Nothing here requests
        // layout; that is left to the caller.
        boolean changed = !newModes.equals(this.availableModes) || fp.secondaryItems.size() != this.cameraState.secondaryItems.size();
        this.cameraState = fp;
        this.availableModes = newModes;
        // The same unmodifiable list becomes availableModes, which updateVisibility reads, and
        // customButtons, which onLayout reads when useCustomButtons is set.
        this.customButtons = newModes;
        String colorLabel = this.getContext().getString(2131690905);
        this.colorButton.setContentDescription(colorLabel);
        // The stabilization button is described by modeLabel of the current level (fp.height). The
        // long-press button gets one of two strings depending on whether layerIndex is 2.
        String heightLabel = this.modeLabel(fp.height);
        this.antishakeButton.setContentDescription(heightLabel);
        String drivingModeLabel = this.getContext().getString(fp.layerIndex == 2 ? 2131690908 : 2131690911);
        this.driveModeButton.setContentDescription(drivingModeLabel);
        return changed;
    }


    public final PreviewOverlayView createControlButton(String name, String contentDescription, Runnable action) {
        // Every control button is a transparent, focusable PreviewOverlayView tagged with its name
        // and added to this group at once. Creation order is therefore drawing order, and touch
        // dispatch tries later children first. Taps run the action through a ClickAction of kind
        // 8.
        PreviewOverlayView view = new PreviewOverlayView(this, this.getContext());
        view.setTag(name);
        view.setContentDescription(contentDescription);
        view.setImportantForAccessibility(1);
        view.setClickable(true);
        view.setFocusable(true);
        view.setBackgroundColor(0);
        view.setOnClickListener(new ClickAction(action, 8));
        this.addView(view);
        return view;
    }


    public final void setAccessoryText(String text, String iconPath, boolean visible) {
        // An accessory needs visible set to true and a non-empty icon path. Anything else clears
        // the path and hides the button.
        boolean hasAccessory = visible && iconPath != null && !iconPath.isEmpty();
        boolean changed = this.accessoryVisible != hasAccessory;
        this.accessoryVisible = hasAccessory;
        this.accessoryImagePath = !hasAccessory ? null : iconPath;
        this.accessoryButton.setVisibility(hasAccessory ? View.VISIBLE : View.GONE);
        this.accessoryButton.setContentDescription(CameraOverlayView.trimOrDefault(text, this.getContext().getString(2131690538)));
        this.accessoryButton.setEnabled(this.enabled && hasAccessory);
        // Only a change in whether an accessory is present alters onLayout, because the readout
        // row and controlScale reserve room for it. A change to the text alone just redraws.
        if (!changed) {
            this.invalidate();
            return;
        }
        this.requestLayout();
        this.invalidate();
    }


    public final void setCaption(CharSequence charSequence) {
        // Null becomes empty and the text is trimmed, so after " Hi " a call with "Hi" finds the
        // same caption and returns early.
        String caption = charSequence == null ? "" : charSequence.toString().trim();
        if (this.captionText.equals(caption)) {
            return;
        }
        this.captionText = caption;
        this.invalidate();
    }


    public final void animateAdjustment(final float progress, FlagSettingRunnable onEnd) {
        float target = Math.max(0.0f, Math.min(1.0f, progress));
        ValueAnimator running = this.adjustmentAnimator;
        if (running != null) {
            running.cancel();
        }
        // Jumps instead of animating before the first layout, or when the progress is already
        // within 0.001. requestLayout is needed because computePanelLayout reads
        // adjustmentProgress. On this path onEnd runs synchronously.
        if (!this.isLaidOut() || Math.abs(this.adjustmentProgress - target) < 0.001f) {
            this.adjustmentProgress = target;
            this.requestLayout();
            this.invalidate();
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(this.adjustmentProgress, target);
        this.adjustmentAnimator = animator;
        // The 160 ms base duration is passed to cameraController.animationDuration with the key
        // "quick_panel", which returns the duration actually used.
        animator.setDuration(this.cameraController.animationDuration(160L, "quick_panel"));
        animator.setInterpolator(DECELERATE_INTERPOLATOR);
        animator.addUpdateListener(new ValueUpdateListener(this, 2));
        animator.addListener(new CancelAwareAnimatorListener(this, onEnd, 1));
        animator.start();
    }


    public final void setAnnouncedCount(int count) {
        // Negative counts are treated as 0. A change announces the new number only when it is
        // above 0, so going from 3 to 0 redraws silently.
        count = Math.max(0, count);
        if (this.announcedCount == count) {
            return;
        }
        this.announcedCount = count;
        if (count > 0) {
            this.announceForAccessibility(Integer.toString(count));
        }
        this.invalidate();
    }


    public final int saveRotatedCanvas(Canvas canvas, RectF bounds) {
        // Always saves, even when nothing is rotated, so callers can call restoreToCount
        // unconditionally. Rotating by rotationDegrees about the rect's centre is skipped for null
        // or empty bounds and for angles within 0.001 of zero.
        int saveCount = canvas.save();
        if (bounds != null && !bounds.isEmpty() && Math.abs(this.rotationDegrees) > 0.001f) {
            canvas.rotate(this.rotationDegrees, bounds.centerX(), bounds.centerY());
        }
        return saveCount;
    }


    public final void applyLevelState(boolean gridEnabled, boolean active, boolean angleValid, LevelIndicator hint) {
        // Read before the fields below are overwritten; it says whether the indicator was already
        // being tracked with a visible style.
        boolean wasTracking = this.active && this.angleValid && this.indicatorStyle != 0;
        this.gridEnabled = gridEnabled;
        this.active = active;
        this.angleValid = angleValid;
        // The tracker gets the hint only while the level is active with a valid angle and the view
        // is attached and has window focus; otherwise it gets null. A true result plays haptic
        // feedback constant 4.
        LevelIndicator target = active && angleValid && this.isAttachedToWindow() && this.hasWindowFocus() ? hint : null;
        long now = SystemClock.uptimeMillis();
        if (this.frameTracker.updateGesture(target, now)) {
            this.performHapticFeedback(4);
        }
        // Any missing input resets the state and cancels both animators, so drawOverlay stops
        // drawing the level (style 0).
        if (!active || !angleValid || hint == null) {
            ValueAnimator bAnimator = this.blinkAnimator;
            if (bAnimator != null) {
                bAnimator.cancel();
            }
            if ((bAnimator = this.bounceAnimator) != null) {
                bAnimator.cancel();
            }
            this.blinkAnimator = null;
            this.bounceAnimator = null;
            this.indicatorStyle = 0;
            this.angleRadians = 0.0f;
            this.levelPitch = 0.0f;
            this.levelYaw = 0.0f;
            this.highlightOn = false;
            this.fraction = 0.0f;
            this.invalidate();
            return;
        }
        boolean highlight = hint.aligned;
        // A highlight change animates over 120 ms only when tracking was already running and the
        // value differs by 0.0001 or more. The first hint after a reset jumps straight to the
        // value.
        if (this.highlightOn != highlight || !wasTracking) {
            this.highlightOn = highlight;
            float target2 = highlight ? 1.0f : 0.0f;
            ValueAnimator bAnimator = this.bounceAnimator;
            if (bAnimator != null) {
                bAnimator.cancel();
            }
            this.bounceAnimator = null;
            if (!wasTracking || Math.abs(target2 - this.fraction) < 0.0001f) {
                this.fraction = target2;
                this.invalidate();
            } else {
                ValueAnimator animator = ValueAnimator.ofFloat(this.fraction, target2);
                this.bounceAnimator = animator;
                animator.setDuration(this.cameraController.animationDuration(120L, "level_highlight"));
                animator.setInterpolator(DECELERATE_INTERPOLATOR);
                animator.addUpdateListener(new ValueUpdateListener(this, 1));
                animator.addListener(new EndAnimationListener(this, target2, 1));
                animator.start();
            }
        }
        int targetStyle = hint.kind;
        boolean sameStyle = this.indicatorStyle == targetStyle;
        float targetAngle = hint.rollDeviation;
        if (sameStyle) {
            // Take the shortest way round from the current angle.
            float previousAngle = this.angleRadians;
            // Example: previous 3.0 rad and target -3.0 differ by -6.0, which is below -pi, so the
            // target becomes 3.283 and the roll animates 0.283 rad forward instead of 6 rad back.
            // A style change skips this step and snaps below.
            while (targetAngle - previousAngle > Math.PI) {
                targetAngle -= (float) Math.PI * 2;
            }
            while (targetAngle - previousAngle < -Math.PI) {
                targetAngle += (float) Math.PI * 2;
            }
        }
        float targetPitch = hint.bubbleX;
        float targetYaw = hint.bubbleY;
        // Same style while tracking: if angle, pitch and yaw each moved by less than 0.0001, the
        // view just redraws. Otherwise all three animate together from their current values,
        // linearly, over an 80 ms base duration.
        if (wasTracking && sameStyle) {
            if (Math.abs(targetAngle - this.angleRadians) < 0.0001f
                    && Math.abs(targetPitch - this.levelPitch) < 0.0001f
                    && Math.abs(targetYaw - this.levelYaw) < 0.0001f) {
                this.invalidate();
                return;
            }
            ValueAnimator bAnimator = this.blinkAnimator;
            if (bAnimator != null) {
                bAnimator.cancel();
            }
            float startAngle = this.angleRadians;
            float startPitch = this.levelPitch;
            float startYaw = this.levelYaw;
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            this.blinkAnimator = animator;
            animator.setDuration(this.cameraController.animationDuration(80L, "level_roll"));
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new LevelRollUpdater(this, startAngle, targetAngle, startPitch, targetPitch, startYaw, targetYaw));
            animator.addListener(new ViewAnimationListener2(this, targetAngle, targetPitch, targetYaw));
            animator.start();
            return;
        }
        // New style or first hint: any roll animation is cancelled and the values snap to the
        // target.
        ValueAnimator animator = this.blinkAnimator;
        if (animator != null) {
            animator.cancel();
        }
        this.blinkAnimator = null;
        this.indicatorStyle = targetStyle;
        this.angleRadians = targetAngle;
        this.levelPitch = targetPitch;
        this.levelYaw = targetYaw;
        this.invalidate();
    }

    public final PreviewOverlayView lastButton;


    public final Paint bitmapPaint = new Paint(3);

    public final Paint paint = new Paint(1);

    public final RectF hudBounds = new RectF();

    public final RectF panelBounds = new RectF();

    public final RectF dialBounds = new RectF();

    public final RectF thumbnailBounds = new RectF();

    public final RectF labelBounds = new RectF();

    public final RectF meterBounds = new RectF();

    public final RectF controlBounds = new RectF();

    public final RectF scratchBounds = new RectF();

    public final RectF[] cornerBounds = {new RectF(), new RectF(), new RectF(), new RectF()};

    public final RectF tempBounds = new RectF();

    public String currentBitmapKey;

    public Bitmap currentBitmap;

    public CameraLibraryMigrator exposureModel;

    public CameraCapabilities focusMode;


    public String fpsLabel = "24";

    public float exposureValue = Float.NaN;

    public boolean animated;

    public boolean allowCustomization;

    public int resetCount;

    public boolean drawingFirstChild;

    public boolean bottomDialEnabled;

    public boolean drawingThirdChild;

    public boolean drawingFourthChild;

    public boolean doubleExposureAllowed;

    public boolean videoMode;

    public float accessoryValue = Float.NaN;

    public boolean expanded;

    public float hudProgress;

    public float scaleX;

    public float scaleY;

    public int frameRate;

    public int rightInset;

    public boolean overlayVisible;

    public boolean quickPanelOpen;

    public float menuProgress;

    public boolean drawing;

    public int loadingTicks = 1;

    public LibraryMigration controlState;

    public ValueAnimator quickPanelAnimator;

    public ValueAnimator controlRotationAnimator;

    public ValueAnimator pulseAnimator;


    @Override
    public final boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Runs drawOverlay once per frame, below the controls. captureIndicator comes right after
        // the preview layers, and hintLabel is a second trigger because ViewGroup.dispatchDraw
        // calls drawChild only for visible or animating children. dispatchDraw keeps a final
        // fallback for when neither child is drawn.
        if (!drawing && (child == captureIndicator || child == hintLabel)) {
            drawOverlay(canvas);
        }
        // The capture indicator and hidden panel parts are drawn by the overlay itself.
        if (child == captureIndicator
                || child == contextMenuView && !drawingFirstChild
                || child == contextDismissAction && !bottomDialEnabled
                || child == contextSettingsAction && !drawingThirdChild
                || child == captionView && !drawingFourthChild) {
            return true;
        }
        // All other children, and the context children during their own ordered pass, go through
        // drawChildClipped, which keeps them out of the preview while the shield shows.
        return drawChildClipped(canvas, child, drawingTime);
    }


    public final int saveScaledCanvas(Canvas canvas, RectF bounds) {
        int count = saveRotatedCanvas(canvas, bounds);
        // 0.6875 (11/16) shrinks glyphs drawn at their design size, so a 32-unit shape ends up 22
        // units. The rotation is applied first, around the same centre.
        float scale = 0.6875f;
        canvas.scale(scale, scale, bounds.centerX(), bounds.centerY());
        return count;
    }


    /**
     * Rotates the controls to the given angle along the shortest way round.
     */
    public final void animateControlRotation(float degrees) {
        if (!Float.isFinite(degrees)) {
            return;
        }
        // The target is normalised into -180..180, then the shortest delta from the current
        // rotation is taken. Example: rotationDegrees 170 and degrees 270 give target -90 and
        // delta 100, so the animator runs from 170 to 270 while its listener is given -90.
        float target = degrees % 360.0f;
        if (target > 180.0f) {
            target -= 360.0f;
        }
        if (target < -180.0f) {
            target += 360.0f;
        }
        float start = rotationDegrees;
        float delta = (target - start) % 360.0f;
        if (delta > 180.0f) {
            delta -= 360.0f;
        }
        if (delta < -180.0f) {
            delta += 360.0f;
        }
        // With less than 0.01 degrees of change, the value is set directly, contextMenuView is
        // told, and no animator runs.
        if (Math.abs(delta) < 0.01f) {
            rotationDegrees = target;
            contextMenuView.setControlRotationDegrees(target);
            invalidate();
            return;
        }
        if (controlRotationAnimator != null) {
            controlRotationAnimator.cancel();
        }
        float end = delta + start;
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        controlRotationAnimator = animator;
        animator.setDuration(cameraController.animationDuration(200L, "control_rotation"));
        animator.setInterpolator(EASE_IN_OUT);
        animator.addUpdateListener(new OverlayUpdateListener(this, 4));
        animator.addListener(new ControlRotationListener(this, target, 0));
        animator.start();
    }


    /**
     * Opens or closes the creator HUD, animated when requested and the view is laid out.
     */
    public final void setCreatorHudExpanded(boolean expand, boolean animate) {
        // Opening needs both this view and the HUD settings enabled; a request that is not allowed
        // acts as a close.
        boolean show = expand && enabled && buttons.enabled;
        if (show) {
            // Opening first closes the quick panel and any open panel, and fades the context
            // actions.
            if (quickPanelOpen) {
                setQuickPanelOpen(false);
            }
            if (mode != null || activeTouchTarget != null) {
                dismissPanel();
            }
            hideCaptureIndicator(null);
        }
        // With no change and no animation running there is nothing to do. A running animator lets
        // a repeated call restart the animation toward the same target.
        if (flipped == show && pulseAnimator == null) {
            return;
        }
        flipped = show;
        creatorHUDButton.setSelected(show);
        // The pinned views are updated before animating, so when opening they are already VISIBLE
        // during the animation.
        updatePinnedVisibility();
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        pulseAnimator = null;
        float target = show ? 1.0f : 0.0f;
        // Animates, over a fixed 160 ms that does not go through animationDuration, only when
        // asked to, after the first layout, and when hudProgress is at least 0.001 from the
        // target. Otherwise the progress jumps and layout runs now.
        if (animate && isLaidOut() && !(Math.abs(hudProgress - target) < 0.001f)) {
            ValueAnimator animator = ValueAnimator.ofFloat(hudProgress, target);
            pulseAnimator = animator;
            animator.setDuration(160L);
            animator.setInterpolator(DECELERATE_INTERPOLATOR);
            animator.addUpdateListener(new OverlayUpdateListener(this, 3));
            animator.addListener(new ProgressAnimatorListener(this, target, 1));
            animator.start();
            return;
        }
        hudProgress = target;
        updatePinnedVisibility();
        requestLayout();
        invalidate();
    }


    public final void prepareOverlayRotation(CameraAssistSettings settings,
                                             CameraLibraryMigrator state,
                                             int fps,
                                             CameraCapabilities capabilities,
                                             boolean customization) {
        // Null settings, state or capabilities are replaced with new default objects or
        // CameraCapabilities.EMPTY.
        buttons = settings == null ? new CameraAssistSettings() : new CameraAssistSettings(settings);
        exposureModel = state == null ? new CameraLibraryMigrator() : state;
        // The frame rate is clamped to 1..240, so 0 becomes 1 and 300 becomes 240. formatValue
        // uses it for the shutter angle and the timecode.
        frameRate = Math.max(1, Math.min(240, fps));
        focusMode = capabilities == null ? CameraCapabilities.EMPTY : capabilities;
        allowCustomization = customization;
        // 0 and 8 are VISIBLE and GONE, so the HUD button exists only while the settings are
        // enabled. Disabling the settings also collapses the HUD without animation.
        int visibility = buttons.enabled ? 0 : 8;
        creatorHUDButton.setVisibility(visibility);
        creatorHUDButton.setEnabled(enabled && buttons.enabled);
        if (!buttons.enabled) {
            setCreatorHudExpanded(false, false);
        }
        // With no enabled overlays, controlState is cleared; the LinkedHashSet drops duplicates
        // before the emptiness test. dispatchDraw draws scopes only while controlState is
        // non-null.
        if (!buttons.enabled || Collections.unmodifiableSet(new LinkedHashSet<>(buttons.enabledOverlays)).isEmpty()) {
            controlState = null;
            invalidate();
        }
        updatePinnedVisibility();
        updateContentDescriptions();
        requestLayout();
        invalidate();
    }


    /**
     * Takes the frame geometry a scope analysis result was computed under (the activity's assist
     * overlays, the preview size, its grid mode, the sensor rotation and the front mirroring), so
     * the scope tiles and the drawn result follow the activity's current state.
     */
    public final void bind(CameraAssistSettings settings, android.util.Size previewSize, int gridMode,
                           int sensorRotation, boolean mirror) {
        assistSettings = settings == null ? new CameraAssistSettings() : new CameraAssistSettings(settings);
        // A null size keeps the previous preview dimensions.
        if (previewSize != null) {
            previewWidth = previewSize.getWidth();
            previewHeight = previewSize.getHeight();
        }
        gridVisible = gridMode != 0;
        orientationDegrees = sensorRotation;
        mirrorEnabled = mirror;
        invalidate();
    }


    /**
     * Resets the preview state and the preview's content description.
     */
    public final void hibernateWorkers() {
        // Increments resetCount and sets the reticle position to NaN. drawOverlay then draws no
        // focus reticle, and setLevel ignores calls until both coordinates are finite again.
        resetCount++;
        exposureValue = Float.NaN;
        accessoryValue = Float.NaN;
        animated = false;
        loadingTicks = 1;
        previewTexture.setContentDescription(this.getContext().getString(2131689499));
        invalidate();
    }


    /**
     * Updates the lens label, unless it follows the zoom, and the exposure bias label.
     */
    public final void updateLabels(String lensLabel, float exposureBias) {
        // The lens label is ignored while overlayVisible is set, because setZoomAwarePreview
        // writes fpsLabel from the zoom then. Null or blank labels are ignored too.
        if (!overlayVisible && lensLabel != null && !lensLabel.trim().isEmpty()) {
            fpsLabel = lensLabel;
        }
        // Biases within 0.05 of zero show as "0" instead of "+0.0". Others are formatted with a
        // sign in the default locale: 1.25 gives "+1.3", or "+1,3" where a comma is the decimal
        // mark.
        if (Math.abs(exposureBias) < 0.05f) {
            exposureLabel = "0";
        } else {
            exposureLabel = String.format(Locale.getDefault(), "%+.1f", Float.valueOf(exposureBias));
        }
        invalidate();
    }


    /**
     * Updates the small drawn preview bitmap, recycling a superseded one, and drops the overlay
     * bitmap once the preview carries its key.
     */
    public final void setPreviewBitmap(Bitmap previewBitmap, String key) {
        // A different bitmap replaces and recycles the previous one, so the caller must not keep
        // using the old bitmap; passing the same instance again keeps it. Once the preview carries
        // the overlay bitmap's key, the overlay is recycled and onDraw falls back to
        // currentBitmap.
        if (currentBitmap != previewBitmap) {
            recycleBitmap(this.currentBitmap);
            this.currentBitmap = previewBitmap;
            this.invalidate();
        }
        currentBitmapKey = key;
        if (key != null && key.equals(this.overlayBitmapPath)) {
            recycleBitmap(this.overlayBitmap);
            this.overlayBitmap = null;
            this.overlayBitmapPath = null;
            this.invalidate();
        }
    }


    public final void setDoubleExposureBarVisible(boolean visible) {
        // The bar shows only while double exposure is allowed, video mode is off and the view is
        // enabled; any other call hides it.
        boolean show = visible && doubleExposureAllowed && !videoMode && enabled;
        bottomRow.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // bringToFront moves the bar to the end of the child list, so in the normal pass it
            // draws above the other children and gets touches first.
            bottomRow.bringToFront();
            bottomRow.announceForAccessibility(StringResources.getString(getContext(), "camera.double_exposure.title"));
        }
        requestLayout();
    }


    public final int availableWidth(int requestedWidth) {
        // Width between the side insets, never below 1: a width of 10 with insets of 8 and 8 gives
        // 1.
        return Math.max(1, requestedWidth - this.leftInset - this.rightInset);
    }


    public final void setPressedButton(int buttonId, boolean pressed) {
        View target = null;
        // Id 0 selects nothing. Other ids map through ButtonIdMapper.ordinal to the same views
        // hitTestButton tests, and ordinals outside 1..26 select nothing.
        if (buttonId != 0) {
            int index = ButtonIdMapper.ordinal(buttonId);
            switch (index) {
                case 1:
                    target = aeLockButton;
                    break;
                case 2:
                    target = afLockButton;
                    break;
                case 3:
                    target = cameraPickerButton;
                    break;
                case 4:
                    target = flashButton;
                    break;
                case 5:
                    target = doubleExposureButton;
                    break;
                case 6:
                    target = audioButton2;
                    break;
                case 7:
                    target = apertureButton;
                    break;
                case 8:
                    target = colorButton;
                    break;
                case 9:
                    target = antishakeButton;
                    break;
                case 10:
                    target = driveModeButton;
                    break;
                case 11:
                    target = extraButtons[0];
                    break;
                case 12:
                    target = extraButtons[1];
                    break;
                case 13:
                    target = extraButtons[2];
                    break;
                case 14:
                    target = extraButtons[3];
                    break;
                case 15:
                    target = formatButton;
                    break;
                case 16:
                    target = flipButton;
                    break;
                case 17:
                    target = leftIconControl;
                    break;
                case 18:
                    target = creatorHUDButton;
                    break;
                case 19:
                    target = audioButton;
                    break;
                case 20:
                    target = hintControl;
                    break;
                case 21:
                    target = temperatureButton;
                    break;
                case 22:
                    target = bottomSecondControl;
                    break;
                case 23:
                    target = exposureButton;
                    break;
                case 24:
                    target = accessoryButton;
                    break;
                case 25:
                    target = flipButton2;
                    break;
                case 26:
                    target = lastButton;
                    break;
                default:
                    target = null;
                    break;
            }
        }
        if (target != null && target.isPressed() != pressed) {
            target.setPressed(pressed);
        }
        // Redraws even when nothing changed, because onDraw and dispatchDraw paint the pressed
        // tint themselves.
        invalidate();
    }


    /**
     * Returns the selected pro control for a row, null when the panel has no visible items, or an
     * empty string past the end of the selection.
     */
    public final String getLabel(int index) {
        if (!hasVisiblePanelItems()) return null;
        List<String> controls = buttons.getSelectedProControls();
        // Example: with ["iso", "shutter"] selected, index 1 gives "shutter" and index 2 gives "".
        return index < controls.size() ? controls.get(index) : "";
    }


    /**
     * Blurs or clears the preview texture and the separate overlay blur target (API 31 and up).
     */
    public final void applyBlur(float blurRadius) {
        // The radius is clamped to 0..1 and scaled to at most 20 units, with a floor of 0.1 px. At
        // unit 2.75, a radius of 0.5 gives 55 x 0.5 = 27.5 px. Below API 31 nothing changes.
        float radius = Math.max(0.0f, Math.min(1.0f, blurRadius));
        boolean blurActive = Build.VERSION.SDK_INT >= 31 && radius > 0.0001f;
        if (Build.VERSION.SDK_INT >= 31) {
            if (blurActive) {
                float previewRadius = Math.max(0.1f, toPixels(20.0f) * radius);
                Shader.TileMode tileMode = Shader.TileMode.CLAMP;
                previewTexture.setRenderEffect(RenderEffects.blur(previewRadius, previewRadius));
                float overlayRadius = Math.max(0.1f, toPixels(20.0f) * radius);
                blurTargetView.setRenderEffect(RenderEffects.blur(overlayRadius, overlayRadius));
            } else {
                // At radius 0 the render effects are removed rather than set to a zero blur.
                RenderEffects.clear(previewTexture);
                RenderEffects.clear(blurTargetView);
            }
        }
    }


    /**
     * Formats a settings key for the HUD; unset values return "AUTO" and unknown keys "--".
     */
    public final String formatValue(String setting) {
        if ("iso".equals(setting)) {
            // Each branch reads one field of exposureModel, which prepareOverlayRotation assigns.
            // A null field falls through to "AUTO" at the end.
            Integer iso = (Integer) exposureModel.libraryDir;
            if (iso != null) {
                return Integer.toString(iso.intValue());
            }
        } else if ("shutter".equals(setting)) {
            Double shutter = (Double) exposureModel.ledgerFile;
            if (shutter != null && Double.isFinite(shutter) && !(shutter <= 0.0D)) {
                // Times under 0.75 s show a fraction with the denominator rounded: 0.004 gives
                // "1/250" and 0.01 gives "1/100". Longer times show seconds with one decimal, so
                // 2.0 gives "2.0s". Zero, negative or non-finite values show "AUTO".
                if (shutter < 0.75D) {
                    return "1/" + Math.max(1L, Math.round(1.0D / shutter.doubleValue()));
                }
                return String.format(Locale.US, "%.1fs", shutter);
            }
        } else if ("white_balance".equals(setting)) {
            Integer whiteBalance = (Integer) exposureModel.transactionDir;
            // 1 shows "AUTO". 5, 6, 8 and 2 have names, 3 and 4 both show "FLUOR", and any other
            // value shows its number.
            if (whiteBalance != null && whiteBalance.intValue() != 1) {
                if (whiteBalance.intValue() == 5) {
                    return "DAY";
                }
                if (whiteBalance.intValue() == 6) {
                    return "CLOUD";
                }
                if (whiteBalance.intValue() == 8) {
                    return "SHADE";
                }
                if (whiteBalance.intValue() == 2) {
                    return "TUNG";
                }
                if (whiteBalance.intValue() != 3 && whiteBalance.intValue() != 4) {
                    return Integer.toString(whiteBalance.intValue());
                }
                return "FLUOR";
            }
        } else if ("manual_focus".equals(setting)) {
            Float focus = (Float) exposureModel.ledgerBackupFile;
            if (focus != null) {
                // The value is inverted into metres, so 0.5 gives "2.0m", and 0.0001 or less gives
                // "INF".
                if (focus <= 0.0001F) {
                    return "INF";
                }
                return String.format(Locale.US, "%.1fm", Float.valueOf(1.0F / focus.floatValue()));
            }
        } else if ("shutter_angle".equals(setting)) {
            Double shutter = (Double) exposureModel.ledgerFile;
            if (shutter != null) {
                // Shutter angle is exposure time x frame rate x 360, capped at 360: 1/48 s at 24
                // fps gives "180d".
                return Math.round(
                        Math.min(
                                360.0D,
                                shutter.doubleValue() * this.frameRate * 360.0D))
                        + "d";
            }
        } else if ("timecode".equals(setting)) {
            // The timecode comes from the current elapsedRealtime and frameRate, so each redraw
            // can show a new value.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            return BitmapCodec.formatTimecode(frameRate, elapsedRealtime);
        } else if ("audio_meter".equals(setting)) {
            return this.getContext().getString(2131689581);
        } else {
            return "--";
        }
        return "AUTO";
    }


    /**
     * Opens or closes the quick panel, animated once the view is laid out.
     */
    public final void setQuickPanelOpen(boolean open) {
        // Opening is allowed only in video mode, while enabled and with a stabilization shortcut.
        // A call that matches the current state while no animation is running does nothing.
        if (open && (!videoMode || !enabled || !cameraState.byKind.containsKey(ToolbarShortcut.STABILIZATION))
                || quickPanelOpen == open && quickPanelAnimator == null) {
            return;
        }
        if (open) {
            // Opening collapses the creator HUD with animation and closes any open panel first.
            setCreatorHudExpanded(false, true);
        }
        if (open && (mode != null || activeTouchTarget != null)) {
            dismissPanel();
        }
        quickPanelOpen = open;
        if (quickPanelAnimator != null) {
            quickPanelAnimator.cancel();
        }
        // updateVisibility runs with the new flag before the progress moves. Opening therefore
        // shows the option buttons at once, while closing keeps them until menuProgress drops to
        // 0.001.
        updateVisibility();
        float target = open ? 1.0f : 0.0f;
        // Before the first layout the progress jumps, and the second updateVisibility hides the
        // options at once when closing.
        if (!isLaidOut()) {
            menuProgress = target;
            if (!open) {
                updateVisibility();
            }
            requestLayout();
            invalidate();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(menuProgress, target);
        quickPanelAnimator = animator;
        animator.setDuration(cameraController.animationDuration(160L, "quick_panel"));
        animator.setInterpolator(DECELERATE_INTERPOLATOR);
        animator.addUpdateListener(new OverlayUpdateListener(this, 0));
        animator.addListener(new ProgressAnimatorListener(this, target, 0));
        animator.start();
    }


    /**
     * Opens the panel item of a row, or the default control of that row when the panel is empty.
     */
    public final void openPanelItem(ToolbarActions target, int index) {
        // getLabel returns null when no pro controls are visible. Then row 0 opens the temperature
        // panel, row 1 the focal length panel, and any other row the exposure panel. An empty
        // label, for a row past the selection, does nothing.
        String label = getLabel(index);
        if (label == null) {
            if (index == 0) {
                target.activity.showPanel(ControlKind.TEMPERATURE);
                return;
            }
            if (index == 1) {
                target.activity.showPanel(ControlKind.FOCAL_LENGTH);
                return;
            }
            target.activity.showPanel(ControlKind.EXPOSURE);
            return;
        }
        if (!label.isEmpty()) {
            target.onSettingSelected(label);
        }
    }


    public final void setZoomAwarePreview(float x, float y, boolean blur) {
        overlayVisible = blur;
        // Scales are floored at 0.5. While blur is set, fpsLabel is replaced by
        // CameraMediaUtils.getFocalCode(scaleX), and isZoomed compares scaleX / scaleY: values 2
        // and 1 give a zoom mask half the inner preview size.
        scaleX = Math.max(0.5F, x);
        scaleY = Math.max(0.5F, y);
        if (blur) {
            fpsLabel = Integer.toString(CameraMediaUtils.getFocalCode(scaleX));
        }
        invalidate();
    }


    public final int toPixels(float density) {
        // Uses the cached layout unit once onMeasure has run, otherwise the display density (at
        // least 0.1). For example, 20 at unit 2.75 gives 55.
        float scale = Float.isFinite(this.animatedAlpha) ? this.animatedAlpha : Math.max(0.1F, this.getResources().getDisplayMetrics().density);
        return Math.round(density * scale);
    }


    public final float computeTextSize(int availableWidth) {
        // The unit is density x min(1, content width in dp / 375). 720 px at density 2 is 360 dp,
        // which gives unit 1.92. 1080 px at 2.75 is 392.7 dp, so the factor is capped at 1 and the
        // unit is 2.75.
        float density = Math.max(0.1F, this.getResources().getDisplayMetrics().density);
        int contentWidth = this.availableWidth(availableWidth);
        if (contentWidth <= 0) {
            throw new IllegalArgumentException("contentWidthPixels must be positive");
        } else if (!Float.isFinite(density) || density <= 0.0F) {
            throw new IllegalArgumentException("density must be finite and positive");
        } else {
            float dpWidth = (float) contentWidth / density;
            float scale = Math.min(1.0F, dpWidth / 375.0F);
            return density * scale;
        }
    }


    @Override
    public final void onDetachedFromWindow() {
        long eventTime = SystemClock.uptimeMillis();
        // A null hint ends any level tracking in frameTracker.
        frameTracker.updateGesture(null, eventTime);
        this.handler.removeCallbacks(this.redrawAction);
        if (controlRotationAnimator != null) {
            controlRotationAnimator.cancel();
        }
        if (blinkAnimator != null) {
            blinkAnimator.cancel();
        }
        if (bounceAnimator != null) {
            bounceAnimator.cancel();
        }
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        // Both bitmaps are recycled and forgotten, so after the view is attached again the
        // thumbnail shows the placeholder until setPreviewBitmap is called.
        recycleBitmap(currentBitmap);
        currentBitmap = null;
        currentBitmapKey = null;
        recycleBitmap(overlayBitmap);
        overlayBitmap = null;
        overlayBitmapPath = null;
        super.onDetachedFromWindow();
    }

    public boolean showFocusButton;

    public boolean hasThirdControl;
    /** The negatives gallery button is live (not dimmed) while either is set. */
    public boolean galleryPending;
    public boolean galleryAvailable;

    public boolean useCustomButtons;

    public boolean hasSecondModeButton;

    public boolean overlayFlag;

    public CaptureProfile callback;



    public List customButtons;

    public final PreviewOverlayView bottomFifthControl;


    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Width and height are relative to this view, and children are placed in its own
        // coordinates.
        int width = right - left;
        int height = bottom - top;
        float unit = computeTextSize(width);
        // Uses the same unit and panel layout as onMeasure, so the preview layers' measured size
        // matches the panel's preview size.
        PanelLayout panel = computePanelLayout(width, unit, height);

        int previewWidth = previewTexture.getMeasuredWidth();
        int previewHeight = previewTexture.getMeasuredHeight();
        int previewTop = panel.previewTop;
        int previewBottom = previewHeight + previewTop;
        int previewLeft = panel.previewLeft;
        int previewRight = previewLeft + previewWidth;

        previewTexture.layout(previewLeft, previewTop, previewRight, previewBottom);
        blurTargetView.layout(previewLeft, previewTop, previewRight, previewBottom);
        iconProvider.layout(previewLeft, previewTop, previewRight, previewBottom);
        captureIndicator.layout(previewLeft, previewTop, previewRight, previewBottom);
        // The crop overlay's visible area is given in its own coordinates, starting at 0, 0.
        iconProvider.visibleRect.set(0f, 0f, previewWidth, (float) previewTexture.getMeasuredHeight());
        iconProvider.invalidate();

        previewBounds.set(previewLeft, previewTop, previewRight, previewBottom);
        // Recomputed from the laid-out preview edges, replacing the layout onMeasure stored; the
        // HUD views are placed from it below.
        callback = CameraPhotoUtils.computeLayout(
                buttons.getSelectedProControls().size(),
                previewBounds.left,
                previewBounds.top,
                previewBounds.right,
                unit
        );

        float sideMargin = unit * 14f;
        // Hint band 30 units tall, from 82 to 52 units above the preview bottom, inset 14 units on
        // each side. That matches the 28-unit width reduction onMeasure used.
        hintLabel.layout(
                Math.round(sideMargin) + previewLeft,
                previewBottom - Math.round(unit * 82f),
                previewRight - Math.round(sideMargin),
                previewBottom - Math.round(52f * unit)
        );

        float scale = computeTextSize(width);
        float buttonSizePixels = scale * 44f;
        int controlBarTop = panel.controlBarTop;
        float controlBarCenterY = panel.controlBarHeight / 2f + controlBarTop;
        if (!Float.isFinite(controlBarCenterY)) {
            throw new IllegalArgumentException("centerYPixels must be finite");
        }
        // The toolbar icons sit a fixed 20 px above the controls bar centre; this offset does not
        // scale with the unit.
        float controlRowY = controlBarCenterY - 20f;
        int contentWidthPixels = availableWidth(width);
        float contentUnit = computeTextSize(width);
        if (contentWidthPixels <= 0) {
            throw new IllegalArgumentException("contentWidthPixels must be positive");
        }
        if (!Float.isFinite(contentUnit) || contentUnit <= 0f) {
            throw new IllegalArgumentException("unit must be finite and positive");
        }
        // Content width in design points, for example 1080 / 2.75 = 392.7.
        float contentWidthPoints = contentWidthPixels / contentUnit;

        // Every toolbar rect is cleared first. Rects that the branch below does not fill stay
        // empty, which hides their icons and makes hitTest miss them.
        flashRect.setEmpty();
        blurBounds.setEmpty();
        audioBounds.setEmpty();
        apertureRect.setEmpty();
        colorRect.setEmpty();
        antishakeRect.setEmpty();
        driveModeRect.setEmpty();
        for (RectF rect : buttonRects) {
            rect.setEmpty();
        }
        formatRect.setEmpty();
        bottomBounds2.setEmpty();

        int secondaryButtonCount;
        if (useCustomButtons) {
            int buttonCount = customButtons.size();
            if (!Float.isFinite(contentWidthPoints) || contentWidthPoints <= 0f) {
                throw new IllegalArgumentException("contentWidthPoints must be finite and positive");
            }
            if (buttonCount < 0) {
                throw new IllegalArgumentException("buttonCount must not be negative");
            }
            float[] centers;
            if (buttonCount == 0) {
                centers = new float[0];
            } else {
                // Custom layout: 34-point margins, with the rest split into equal cells and a
                // button at each cell's centre. Example: 392.7 points and four buttons give
                // spacing 81.2 and centres at 74.6, 155.8, 236.9 and 318.1 points, which are then
                // multiplied by the unit and offset by leftInset.
                float spacing = Math.max(0f, contentWidthPoints - 68f) / buttonCount;
                centers = new float[buttonCount];
                for (int index = 0; index < buttonCount; index++) {
                    centers[index] = (index + 0.5f) * spacing + 34f;
                }
            }
            for (int index = 0; index < customButtons.size(); index++) {
                ToolbarShortcut button = (ToolbarShortcut) customButtons.get(index);
                // Each custom button kind owns one fixed slot rect.
                RectF target;
                if (button == null) {
                    target = null;
                } else {
                    // This switch follows the ToolbarShortcut declaration order, so reordering that
                    // enum changes which rect each kind fills. Null or unmatched entries still use
                    // up their center. If two entries share a kind, the later one overwrites the
                    // rect.
                    switch (button.ordinal()) {
                        case 0:
                            target = colorRect;
                            break;
                        case 1:
                            target = antishakeRect;
                            break;
                        case 2:
                            target = driveModeRect;
                            break;
                        case 3:
                            target = apertureRect;
                            break;
                        case 4:
                            target = formatRect;
                            break;
                        case 5:
                            target = bottomBounds2;
                            break;
                        default:
                            target = null;
                            break;
                    }
                }
                if (target != null) {
                    target.set(squareAround(centers[index] * scale + leftInset, controlRowY, buttonSizePixels));
                }
            }
            // The stabilization option slots form a centred group of 44-unit buttons with 10-unit
            // gaps. Example at unit 2.75 with three slots: group width 3 x 121 + 2 x 27.5 = 418,
            // left 540 - 209 = 331, centres at 391.5, 540 and 688.5 px. Entries outside 0..3 are
            // skipped.
            List slots = cameraState.secondaryItems;
            float slotsWidth = slots.size() * buttonSizePixels;
            int slotCount = slots.size();
            float slotGap = 10f * scale;
            float groupWidth = Math.max(0, slotCount - 1) * slotGap + slotsWidth;
            float groupLeft = contentWidthPoints * scale / 2f + leftInset - groupWidth / 2f;
            for (int index = 0; index < slots.size(); index++) {
                int slot = (Integer) slots.get(index);
                if (slot >= 0 && slot < buttonRects.length) {
                    buttonRects[slot].set(squareAround((buttonSizePixels + slotGap) * index + (buttonSizePixels / 2f + groupLeft), controlRowY, buttonSizePixels));
                }
            }
            secondaryButtonCount = 4;
        } else {
            // Fixed layout: five slots, or six with the double exposure button, with the first and
            // last centres 56 points from the edges. Example: 392.7 points and five slots give
            // spacing 70.2 and centres at 56, 126.2, 196.4, 266.5 and 336.7.
            int buttonCount = hasSecondModeButton ? 6 : 5;
            if (!Float.isFinite(contentWidthPoints) || contentWidthPoints <= 0f) {
                throw new IllegalArgumentException("contentWidthPoints must be finite and positive");
            }
            if (buttonCount < 0) {
                throw new IllegalArgumentException("buttonCount must not be negative");
            }
            float[] centers;
            if (buttonCount == 0) {
                centers = new float[0];
            } else if (buttonCount == 1) {
                centers = new float[]{contentWidthPoints / 2f};
            } else {
                float spacing = (contentWidthPoints - 56f - 56f) / (buttonCount - 1);
                centers = new float[buttonCount];
                for (int index = 0; index < buttonCount; index++) {
                    centers[index] = index * spacing + 56f;
                }
            }
            flashRect.set(squareAround(centers[0] * scale + leftInset, controlRowY, buttonSizePixels));
            // When the second mode button is present, every later slot moves one position right.
            int offset = hasSecondModeButton ? 1 : 0;
            if (offset != 0) {
                blurBounds.set(squareAround(centers[1] * scale + leftInset, controlRowY, buttonSizePixels));
            }
            audioBounds.set(squareAround(centers[offset + 1] * scale + leftInset, controlRowY, buttonSizePixels));
            apertureRect.set(squareAround(centers[offset + 2] * scale + leftInset, controlRowY, buttonSizePixels));
            formatRect.set(squareAround(centers[offset + 3] * scale + leftInset, controlRowY, buttonSizePixels));
            secondaryButtonCount = 4;
            bottomBounds2.set(squareAround(centers[offset + 4] * scale + leftInset, controlRowY, buttonSizePixels));
        }

        // The shutter row is centred in its bar, with the same fixed 20 px lift. The shutter is 82
        // units square at the content centre, the thumbnail 54 units square 55 points from the
        // left, and the camera picker 60 x 54 units placed by LayoutMath.endOffset with 58 points.
        float shutterBarCenterY = panel.shutterBarHeight / 2f + panel.shutterBarTop;
        if (!Float.isFinite(shutterBarCenterY)) {
            throw new IllegalArgumentException("centerYPixels must be finite");
        }
        float shutterRowY = shutterBarCenterY - 20f;
        aeLockRect.set(squareAround(availableWidth(width) / 2f + leftInset, shutterRowY, scale * 82f));
        float sideButtonHeightPixels = 54f * scale;
        afLockRect.set(squareAround(55f * scale + leftInset, shutterRowY, sideButtonHeightPixels));
        bottomBounds.set(rectAround(LayoutMath.endOffset(contentWidthPoints, 58f, scale, leftInset), shutterRowY, 60f * scale, sideButtonHeightPixels));

        float topLeft = previewBounds.left;
        float topEdge = previewBounds.top;
        float topRight = previewBounds.right;
        if (!Float.isFinite(scale) || scale <= 0f) {
            throw new IllegalArgumentException("unit must be finite and positive");
        }
        // At the preview's top right, the quick controls rect is 56 x 48 units, starting 70 units
        // in from the right edge and 18 down, and the HUD button takes the 44 units to its left.
        // The photo output pill is 86 x 38 units at 14, 23 units from the top left. hintRect stays
        // empty, so hintControl gets no size and is never hit.
        float leftIconLeftPixels = topRight - 70f * scale;
        float leftIconTopPixels = scale * 18f + topEdge;
        float edgeMargin = scale * 14f;
        float captionLeftPixels = edgeMargin + topLeft;
        float captionTopPixels = 23f * scale + topEdge;
        leftIconRect.set(leftIconLeftPixels, leftIconTopPixels, leftIconLeftPixels + 56f * scale, leftIconTopPixels + 48f * scale);
        creatorHudBounds.set(leftIconRect.left - 46f * scale, leftIconRect.top, leftIconRect.left - scale * 2f, leftIconRect.bottom);
        captionRect.set(captionLeftPixels, captionTopPixels, captionLeftPixels + 86f * scale, captionTopPixels + 38f * scale);
        hintRect.setEmpty();

        float newScale;
        // With pro-control pills the scale stays 1. Otherwise the readout row is fitted into the
        // preview width less 28 points. The base is 196 points with 3 items, or 240 with the focus
        // button (the count stays 4). A third control adds 44 points and an item, an accessory 42
        // and an item, and each item adds 7 points of gap. The result is clamped to 0.82..1.
        if (hasVisiblePanelItems()) {
            newScale = 1f;
        } else {
            float previewWidthPoints = previewBounds.width() / scale;
            if (!Float.isFinite(previewWidthPoints) || previewWidthPoints <= 0f) {
                throw new IllegalArgumentException("previewWidthPoints must be finite and positive");
            }
            float preferredWidth;
            if (showFocusButton) {
                preferredWidth = 240f;
            } else {
                preferredWidth = 196f;
                secondaryButtonCount = 3;
            }
            if (hasThirdControl) {
                preferredWidth += 44f;
                secondaryButtonCount++;
            }
            if (accessoryVisible) {
                preferredWidth += 42f;
                secondaryButtonCount++;
            }
            // Example: a 250-point preview with the focus button and a third control, but no
            // accessory, gives 222 / (5 x 7 + 284) = 0.70, clamped up to 0.82. At 369 points the
            // ratio exceeds 1 and is capped at 1.
            newScale = Math.max(0.82f, Math.min(1f, Math.max(1f, previewWidthPoints - 28f) / (secondaryButtonCount * 7f + preferredWidth)));
        }
        controlScale = newScale;

        float firstLeftEdge = previewBounds.left;
        float firstBottomEdge = previewBounds.bottom;
        if (!Float.isFinite(scale) || scale <= 0f) {
            throw new IllegalArgumentException("unit must be finite and positive");
        }
        if (!Float.isFinite(newScale) || newScale <= 0f) {
            throw new IllegalArgumentException("controlScale must be finite and positive");
        }
        // Mirror button: 44 x controlScale points square, 14 units from the preview's left and
        // bottom edges. Its hit rect bottomFourthRect is grown to at least 44 units around the
        // same centre, so 36 points at scale 0.82 become 44.
        float firstSizePoints = newScale * 44f;
        float firstLeft = edgeMargin + firstLeftEdge;
        float firstTop = firstBottomEdge - (firstSizePoints + 14f) * scale;
        float firstSize = firstSizePoints * scale;
        accessoryBounds2.set(firstLeft, firstTop, firstLeft + firstSize, firstSize + firstTop);
        ensureMinimumSide(bottomFourthRect, accessoryBounds2, buttonSizePixels);

        float secondLeftEdge = previewBounds.left;
        float secondBottomEdge = previewBounds.bottom;
        boolean focusShown = showFocusButton;
        float currentScale = controlScale;
        if (!Float.isFinite(scale) || scale <= 0f) {
            throw new IllegalArgumentException("unit must be finite and positive");
        }
        if (!Float.isFinite(currentScale) || currentScale <= 0f) {
            throw new IllegalArgumentException("controlScale must be finite and positive");
        }
        float secondSizePoints = currentScale * 44f;
        float secondLeft = edgeMargin + secondLeftEdge;
        // When the focus (mirror) button shows, the negatives button moves right by
        // LayoutMath.scaledAdd with 51 points, so the two sit side by side.
        if (focusShown) {
            secondLeft = LayoutMath.scaledAdd(currentScale, 51f, scale, secondLeft);
        }
        float secondTop = secondBottomEdge - (secondSizePoints + 14f) * scale;
        float secondSize = secondSizePoints * scale;
        bottomCenterRect.set(secondLeft, secondTop, secondLeft + secondSize, secondTop + secondSize);
        ensureMinimumSide(bottomFifthRect, bottomCenterRect, buttonSizePixels);

        // Centre of a row 42 x controlScale units tall whose bottom is 14 units above the preview
        // bottom.
        float rowCenterY = previewBounds.bottom - (controlScale * 21f + 14f) * scale;
        if (hasVisiblePanelItems()) {
            accessoryBounds.setEmpty();
            // Three equal pills, each 94 units wide or a third of the preview width less 36 units,
            // whichever is smaller, and 42 units tall. The left and right pills sit 12 units in
            // from the edges and the middle one is centred.
            float columnWidth = Math.min(scale * 94f, (previewBounds.width() - 36f * scale) / 3f);
            float leftEdge = previewBounds.left;
            float columnGap = scale * 12f;
            float halfColumn = columnWidth / 2f;
            float rowHeight = scale * 42f;
            centerControlRect.set(rectAround(leftEdge + columnGap + halfColumn, rowCenterY, columnWidth, rowHeight));
            centerLeftRect.set(rectAround(previewBounds.centerX(), rowCenterY, columnWidth, rowHeight));
            exposureBounds.set(rectAround(previewBounds.right - columnGap - halfColumn, rowCenterY, columnWidth, rowHeight));
        } else {
            // Readout row, built right to left from 14 units inside the preview's right edge: an
            // optional accessory circle, a 112-unit exposure pill, then the focal length and
            // temperature buttons 42 units wide. Each step leaves a 7-unit gap, and all sizes are
            // scaled by controlScale.
            float rowRight = previewBounds.right - edgeMargin;
            float rowScale = controlScale;
            float rowButtonWidth = rowScale * 42f * scale;
            float halfButton = rowButtonWidth / 2f;
            float rowGap = rowScale * 7f * scale;
            if (accessoryVisible) {
                accessoryBounds.set(rowRight - rowButtonWidth, rowCenterY - halfButton, rowRight, rowCenterY + halfButton);
                rowRight = accessoryBounds.left - rowGap;
            } else {
                accessoryBounds.setEmpty();
            }
            float wideLeft = rowRight - controlScale * 112f * scale;
            float rowTop = rowCenterY - halfButton;
            float rowBottom = rowCenterY + halfButton;
            exposureBounds.set(wideLeft, rowTop, rowRight, rowBottom);
            float middleRight = exposureBounds.left - rowGap;
            centerLeftRect.set(middleRight - rowButtonWidth, rowTop, middleRight, rowBottom);
            float firstRight = centerLeftRect.left - rowGap;
            centerControlRect.set(firstRight - rowButtonWidth, rowTop, firstRight, rowBottom);
        }
        // Hit rects are the drawn rects grown to at least 44 units, so small controls keep a
        // full-size touch target.
        ensureMinimumSide(bottomExtraRect, centerControlRect, buttonSizePixels);
        ensureMinimumSide(bottomSecondRect, centerLeftRect, buttonSizePixels);
        ensureMinimumSide(badgeBounds, exposureBounds, buttonSizePixels);
        // Growing an empty accessory rect would produce a 44-unit hit square, so with no accessory
        // the hit rect is cleared instead.
        if (accessoryBounds.isEmpty()) {
            contextBounds.setEmpty();
        } else {
            ensureMinimumSide(contextBounds, accessoryBounds, buttonSizePixels);
        }

        layoutInRect(aeLockButton, aeLockRect);
        layoutInRect(afLockButton, afLockRect);
        layoutInRect(cameraPickerButton, bottomBounds);
        layoutInRect(flashButton, flashRect);
        layoutInRect(doubleExposureButton, blurBounds);
        layoutInRect(audioButton2, audioBounds);
        layoutInRect(apertureButton, apertureRect);
        layoutInRect(colorButton, colorRect);
        layoutInRect(antishakeButton, antishakeRect);
        layoutInRect(driveModeButton, driveModeRect);
        for (int buttonRectIndex = 0; buttonRectIndex < extraButtons.length; buttonRectIndex++) {
            layoutInRect(extraButtons[buttonRectIndex], buttonRects[buttonRectIndex]);
        }
        layoutInRect(formatButton, formatRect);
        layoutInRect(flipButton, bottomBounds2);
        layoutInRect(leftIconControl, leftIconRect);
        layoutInRect(creatorHUDButton, creatorHudBounds);
        CaptureProfile layout = callback;
        if (layout != null) {
            // The HUD layout must supply controlViews.length + 1 primary rects, the extra one for
            // creatorControlsButton. Pinned buttons without a secondary rect are collapsed to zero
            // size.
            RectSpec[] primaryRects = (RectSpec[]) layout.tertiaryValue;
            for (int i = 0; i < controlViews.length; i++) {
                layoutInRect(controlViews[i], toRectF(primaryRects[i]));
            }
            // The slot after the control views belongs to the creator controls button.
            layoutInRect(creatorControlsButton, toRectF(primaryRects[controlViews.length]));
            for (int j = 0; j < bottomRowButtons.length; j++) {
                RectSpec[] secondaryRects = (RectSpec[]) layout.tokenBytes;
                if (j < secondaryRects.length) {
                    layoutInRect(bottomRowButtons[j], toRectF(secondaryRects[j]));
                } else {
                    bottomRowButtons[j].layout(0, 0, 0, 0);
                }
            }
        }
        layoutInRect(audioButton, captionRect);
        layoutInRect(hintControl, hintRect);
        layoutInRect(temperatureButton, bottomExtraRect);
        layoutInRect(bottomSecondControl, bottomSecondRect);
        layoutInRect(exposureButton, badgeBounds);
        layoutInRect(accessoryButton, contextBounds);
        layoutInRect(flipButton2, bottomFourthRect);
        layoutInRect(bottomFifthControl, bottomFifthRect);

        int countLeft = Math.round(sideMargin) + previewLeft;
        float labelGap = unit * 8f;
        // The count label ends 8 units above the first readout control and spans the preview width
        // less 14 units on each side.
        int countBottom = Math.round(centerControlRect.top - labelGap);
        countLabel.layout(
                countLeft,
                countBottom - countLabel.getMeasuredHeight(),
                previewRight - Math.round(sideMargin),
                countBottom
        );

        // bottomRow is centred in the content width and ends 8 units above the double exposure
        // button's rect, blurBounds.
        int bottomRowLeft = leftInset + (availableWidth(width) - bottomRow.getMeasuredWidth()) / 2;
        int bottomRowBottom = Math.round(blurBounds.top - labelGap);
        bottomRow.layout(
                bottomRowLeft,
                bottomRowBottom - bottomRow.getMeasuredHeight(),
                bottomRowLeft + bottomRow.getMeasuredWidth(),
                bottomRowBottom
        );

        if (dividerView.getVisibility() == View.VISIBLE) {
            // The film-roll badge sits 14 units in from the left and 72 units above the preview
            // bottom. Its laid-out bounds are copied into bottomRightRect for dispatchDraw; a
            // hidden badge gets a zero layout and an empty rect.
            int dividerLeft = Math.round(previewBounds.left + sideMargin);
            int dividerBottom = Math.round(previewBounds.bottom - unit * 72f);
            dividerView.layout(
                    dividerLeft,
                    dividerBottom - dividerView.getMeasuredHeight(),
                    dividerLeft + dividerView.getMeasuredWidth(),
                    dividerBottom
            );
            bottomRightRect.set(
                    (float) dividerView.getLeft(),
                    (float) dividerView.getTop(),
                    (float) dividerView.getRight(),
                    (float) dividerView.getBottom()
            );
        } else {
            dividerView.layout(0, 0, 0, 0);
            bottomRightRect.setEmpty();
        }

        // The full-screen scrims cover the whole view and ignore the insets.
        backgroundView.layout(0, 0, width, height);

        int menuWidth = contextMenuView.getMeasuredWidth();
        int menuHeight = contextMenuView.getMeasuredHeight();
        // Horizontal placement of the context menu: QUICK is centred in the content width, readout
        // kinds start at leftInset at full width, and OUTPUT and the rest are centred on the
        // preview.
        boolean quickMode = mode == ControlKind.QUICK;
        boolean sideSheetMode = isReadoutMode(mode);
        int menuLeft;
        if (quickMode) {
            menuLeft = leftInset + (availableWidth(width) - menuWidth) / 2;
        } else if (sideSheetMode) {
            menuLeft = leftInset;
        } else {
            menuLeft = previewLeft + (previewWidth - menuWidth) / 2;
        }
        int menuTop;
        // Vertical placement: QUICK is centred on the preview and OUTPUT sits 66 units below the
        // preview top. The rest sit at the controls bar top, raised a fixed 20 px for temperature,
        // focal length and exposure, but not for accessory.
        if (quickMode) {
            menuTop = (previewTexture.getMeasuredHeight() - menuHeight) / 2 + previewTop;
        } else if (mode == ControlKind.OUTPUT) {
            menuTop = previewTop + Math.round(unit * 66f);
        } else {
            int adjust = 0;
            if (mode == ControlKind.TEMPERATURE
                    || mode == ControlKind.FOCAL_LENGTH
                    || mode == ControlKind.EXPOSURE) {
                adjust = 20;
            }
            menuTop = controlBarTop - adjust;
        }
        contextMenuView.layout(menuLeft, menuTop, menuLeft + menuWidth, menuTop + menuHeight);

        // The caption is at most 320 units wide and is centred in the area inside all insets.
        int captionWidth = Math.min(captionView.getMeasuredWidth(), Math.round(unit * 320f));
        int captionHeight = captionView.getMeasuredHeight();
        int availableHeight = Math.max(1, height - topInset - bottomInset);
        int captionLeft = leftInset + (availableWidth(width) - captionWidth) / 2;
        int captionTop = topInset + (availableHeight - captionHeight) / 2;
        captionView.layout(captionLeft, captionTop, captionLeft + captionWidth, captionTop + captionHeight);

        contextDismissAction.layout(0, 0, width, height);

        int settingsWidth = contextSettingsAction.getMeasuredWidth();
        int settingsHeight = contextSettingsAction.getMeasuredHeight();
        // The settings action's right edge is 24 units inside the right inset or the preview's
        // right edge, whichever is smaller. It ends 18 units above the camera picker, but its top
        // never comes within 12 units of the top inset.
        int settingsRight = Math.round(Math.min(width - rightInset - unit * 24f, previewBounds.right));
        int settingsBottomLimit = Math.round(bottomBounds.top - unit * 18f);
        int settingsTop = Math.max(Math.round(unit * 12f) + topInset, settingsBottomLimit - settingsHeight);
        contextSettingsAction.layout(settingsRight - settingsWidth, settingsTop, settingsRight, settingsHeight + settingsTop);
    }

    public ToolbarActions controller;

    public boolean animating;

    public boolean dragStarted;

    public boolean boosting;

    public boolean flipped;

    public float hintAlpha;

    public final View[] primaryViews = new View[5];

    public float downX = Float.NaN;

    public int cameraIndex = 1;

    public final PreviewView overlayLayer;

    public final PreviewOverlayView shutterButton;

    public final TextView primaryLabel;

    public final PreviewOverlayView overflowButton;

    public final PreviewOverlayView auxButton;

    public final PreviewOverlayView extraButton;

    public final View selectionDivider;

    public final TextView labelView;

    public final View scrimView;

    public final TextView primaryButton;


    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the full size offered, whatever the spec mode. Children are then measured exactly
        // from the same panel layout that onLayout uses.
        setMeasuredDimension(width, height);
        float scale = computeTextSize(width);
        // When the unit changes by 0.0001 or more, it is cached in animatedAlpha and the caption
        // and settings paddings and corner radii are recomputed, because toPixels now uses the new
        // unit instead of the display density.
        if (Float.isFinite(scale) && !(scale <= 0.0f) && !(Math.abs(animatedAlpha - scale) < 0.0001f)) {
            animatedAlpha = scale;
            labelView.setPadding(toPixels(18.0f), 0, toPixels(18.0f), 0);
            if (labelView.getBackground() instanceof GradientDrawable) {
                ((GradientDrawable) labelView.getBackground()).setCornerRadius(toPixels(19.0f));
            }
            primaryButton.setPadding(toPixels(28.0f), 0, toPixels(28.0f), 0);
            if (primaryButton.getBackground() instanceof GradientDrawable) {
                ((GradientDrawable) primaryButton.getBackground()).setCornerRadius(toPixels(26.0f));
            }
        }
        // The context menu gets the same design unit, so its contents scale with the overlay.
        contextMenuView.setDesignPointUnit(scale);
        PanelLayout layoutRect = computePanelLayout(width, scale, height);
        int panelWidth = layoutRect.width;
        int panelHeight = layoutRect.height;
        // All four preview layers are measured to the panel's preview size; onLayout reads the
        // texture's measured size to place them.
        previewTexture.measure(exactMeasureSpec(panelWidth), exactMeasureSpec(panelHeight));
        blurTargetView.measure(exactMeasureSpec(panelWidth), exactMeasureSpec(panelHeight));
        overlayLayer.measure(exactMeasureSpec(panelWidth), exactMeasureSpec(panelHeight));
        iconProvider.measure(exactMeasureSpec(panelWidth), exactMeasureSpec(panelHeight));
        float sideMargin = scale * 28.0f;
        float labelHeight = 30.0f * scale;
        // hintLabel and countLabel (as primaryLabel) are the preview width less 28 units, and 30
        // units tall.
        hintLabel.measure(exactMeasureSpec(Math.max(1, panelWidth - Math.round(sideMargin))), exactMeasureSpec(Math.max(1, Math.round(labelHeight))));
        primaryLabel.measure(exactMeasureSpec(Math.max(1, panelWidth - Math.round(sideMargin))), exactMeasureSpec(Math.max(1, Math.round(labelHeight))));
        // The double exposure bar is the content width less 24 units, at most 300 units, and 42
        // units tall.
        bottomRow.measure(exactMeasureSpec(Math.max(1, Math.min(availableWidth(width) - Math.round(24.0f * scale), Math.round(300.0f * scale)))), exactMeasureSpec(Math.max(1, Math.round(42.0f * scale))));
        measureScaled(shutterButton, 82.0f, 82.0f, scale);
        measureScaled(aeLockButton, 54.0f, 54.0f, scale);
        measureScaled(afLockButton, 60.0f, 54.0f, scale);
        View[] topIcons = {flashButton, doubleExposureButton, audioButton2, apertureButton, colorButton, antishakeButton, driveModeButton, formatButton, flipButton};
        for (View child : topIcons) {
            measureScaled(child, 44.0f, 44.0f, scale);
        }
        for (View button : extraButtons) {
            measureScaled(button, 44.0f, 44.0f, scale);
        }

        measureScaled(cameraPickerButton, 56.0f, 48.0f, scale);
        measureScaled(accessoryButton, 44.0f, 48.0f, scale);
        int panelLeft = layoutRect.left;
        // The HUD layout is computed from the panel rect and stored in callback; onLayout
        // recomputes it from the laid-out preview.
        CaptureProfile layout = CameraPhotoUtils.computeLayout(buttons.getSelectedProControls().size(), panelLeft, layoutRect.top, panelLeft + panelWidth, scale);
        callback = layout;

        RectSpec[] primaryRects = (RectSpec[]) layout.tertiaryValue;
        for (int i = 0; i < primaryViews.length; i++) {
            // Each primary view is sized exactly to its HUD rect. The slot after them belongs to
            // overflowButton, which is creatorControlsButton.
            measureRect(primaryViews[i], primaryRects[i]);
        }

        measureRect(overflowButton, primaryRects[primaryViews.length]);

        for (int i = 0; i < bottomRowButtons.length; i++) {
            RectSpec[] pinnedRects = (RectSpec[]) layout.tokenBytes;
            if (i < pinnedRects.length) {
                measureRect(bottomRowButtons[i], pinnedRects[i]);
            } else {
                bottomRowButtons[i].measure(exactMeasureSpec(1), exactMeasureSpec(1));
            }
        }

        measureScaled(audioButton, 86.0f, 38.0f, scale);
        measureScaled(hintControl, 40.0f, 38.0f, scale);
        View[] proControls = {temperatureButton, bottomSecondControl, auxButton, flipButton2, extraButton};
        for (View button : proControls) {
            measureScaled(button, 44.0f, 44.0f, scale);
        }

        measureScaled(exposureButton, 112.0f, 44.0f, scale);
        float dividerWidth;
        // With no film-roll count the badge is 1 px wide. Otherwise it is 36 units plus the count
        // text measured at 12 units with tabular figures (tnum), so each digit takes the same
        // width. The feature setting is cleared again because textPaint is shared.
        if (activeIndex < 0) {
            dividerWidth = 1.0f;
        } else {
            textPaint.setTypeface(Typeface.create("sans-serif", 1));
            textPaint.setTextSize(12.0f * scale);
            textPaint.setFontFeatureSettings("tnum");
            float textWidth = textPaint.measureText(getRemainingShotsText());
            textPaint.setFontFeatureSettings(null);
            dividerWidth = 36.0f * scale + textWidth;
        }
        selectionDivider.measure(exactMeasureSpec(Math.max(1, Math.round(dividerWidth))), exactMeasureSpec(Math.max(1, Math.round(27.0f * scale))));
        // The caption can be narrower than the content width (AT_MOST), so it wraps its text; its
        // height is fixed at 38 units.
        labelView.measure(MeasureSpec.makeMeasureSpec(Math.max(1, availableWidth(width)), MeasureSpec.AT_MOST), exactMeasureSpec(Math.max(1, Math.round(scale * 38.0f))));
        scrimView.measure(exactMeasureSpec(Math.max(1, width)), exactMeasureSpec(Math.max(1, height)));
        primaryButton.measure(exactMeasureSpec(Math.max(1, Math.round(250.0f * scale))), exactMeasureSpec(Math.max(1, Math.round(52.0f * scale))));
        backgroundView.measure(exactMeasureSpec(Math.max(1, width)), exactMeasureSpec(Math.max(1, height)));
        float desiredHeight = 78.0f;
        // The context menu is sized by its own mode. QUICK is 280 x 260 units. Temperature, focal
        // length and exposure are full width x 62, and accessory is full width x 78, or 116 in
        // accessory mode. OUTPUT is the preview width less 28 units x 141, and anything else is
        // that width x 78.
        if (contextMenuView.getMode() == ControlKind.QUICK) {
            contextMenuView.measure(exactMeasureSpec(Math.max(1, Math.round(280.0f * scale))), exactMeasureSpec(Math.max(1, Math.round(scale * 260.0f))));
        } else if (isReadoutMode(contextMenuView.getMode())) {
            if (contextMenuView.getMode() == ControlKind.ACCESSORY) {
                if (contextMenuView.isAccessoryMode()) {
                    desiredHeight = 116.0f;
                }
            } else {
                desiredHeight = 62.0f;
            }

            contextMenuView.measure(exactMeasureSpec(Math.max(1, availableWidth(width))), exactMeasureSpec(Math.max(1, Math.round(desiredHeight * scale))));
        } else if (contextMenuView.getMode() == ControlKind.OUTPUT) {
            contextMenuView.measure(exactMeasureSpec(Math.max(1, panelWidth - Math.round(sideMargin))), exactMeasureSpec(Math.max(1, Math.round(scale * 141.0f))));
        } else {
            contextMenuView.measure(exactMeasureSpec(Math.max(1, panelWidth - Math.round(sideMargin))), exactMeasureSpec(Math.max(1, Math.round(scale * 78.0f))));
        }

    }


    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        ToolbarActions callbacks;
        // Down: remember the point (downX2 holds y), find the control under it and show it
        // pressed. Returning true claims the rest of the gesture.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downX2 = event.getY();
            dragStarted = false;
            cameraIndex = hitTestButton(downX, downX2);
            setPressedButton(cameraIndex, true);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // The first move past the touch slop, which scales with the layout unit, ends the
            // press; later moves change nothing.
            if (!dragStarted && Fingerprints.exceedsTouchSlop(downX, downX2, event.getX(), event.getY(), getWidthProgress())) {
                dragStarted = true;
                setPressedButton(cameraIndex, false);
            }
            return true;
        }
        // A cancel or a second finger abandons the gesture without an action.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            setPressedButton(cameraIndex, false);
            cameraIndex = 1;
            downX = Float.NaN;
            downX2 = Float.NaN;
            dragStarted = false;
            return true;
        }
        if (action != MotionEvent.ACTION_UP) {
            return true;
        }
        // Up: a tap needs no drag, a control under the down point (ids 0 and 1 mean none), the
        // same control under the up point, and a controller. Example: pressing the shutter and
        // sliding onto the thumbnail before lifting does nothing.
        boolean drag = dragStarted || Fingerprints.exceedsTouchSlop(downX, downX2, event.getX(), event.getY(), getWidthProgress());
        int source = cameraIndex;
        int target = hitTestButton(event.getX(), event.getY());
        setPressedButton(cameraIndex, false);
        cameraIndex = 1;
        downX = Float.NaN;
        downX2 = Float.NaN;
        dragStarted = false;
        if (drag || source == 0 || source == 1 || source != target || (callbacks = controller) == null || source == 0) {
            return true;
        }
        // Turns the id into the 0-based position that performButtonAction expects.
        int openPanel = ButtonIdMapper.ordinal(source);

        performButtonAction(openPanel, callbacks);

        return true;
    }


    /**
     * Runs the action of one overlay button, by its 0-based position (see hitTestButton: the ids
     * there are these positions plus 1). Taps and the buttons' click actions both come here.
     */
    public final void performButtonAction(int openPanel, ToolbarActions callbacks) {
        final MainActivity activity = callbacks.activity;
        if (openPanel == 1) {
            // Ordinal 1 is the shutter (aeLockButton).
            callbacks.onShutterPressed();
        } else if (openPanel == 16) {
            // Ordinal 16 (flipButton) switches cameras with a VIRTUAL_KEY haptic, but only while
            // the activity is not busy and has a camera controller.
            if (!activity.busy && activity.cameraController != null) {
                performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                activity.switchCamera();
            }
        } else if (openPanel == 2) {
            // Ordinal 2 (afLockButton, the thumbnail) opens the gallery activity. prepareToLeave
            // runs first, a "gallery" event is recorded when a controller exists, and a custom
            // transition pair is applied.
            activity.prepareToLeave();
            if (activity.cameraController != null) {
                activity.cameraController.recordEvent("gallery");
            }
            activity.startActivity(new Intent(activity, GalleryActivity.class));
            activity.overridePendingTransition(2130772017, 2130772012);
        } else if (openPanel == 19) {
            // Ordinal 19 is the photo output pill, 18 the creator HUD toggle, 20 the live photo
            // button, and 21 to 23 the readout rows 0 to 2.
            activity.showPanel(ControlKind.OUTPUT);
        } else if (openPanel == 18) {
            setCreatorHudExpanded(!flipped, true);
        } else if (openPanel == 20) {
            callbacks.showSelectionHint();
        } else if (openPanel == 21) {
            openPanelItem(callbacks, 0);
        } else if (openPanel == 22) {
            openPanelItem(callbacks, 1);
        } else if (openPanel == 23) {
            openPanelItem(callbacks, 2);
        } else if (openPanel == 17) {
            // Ordinal 17 (quick controls) opens the QUICK panel, 7 (apertureButton) cycles the
            // grid, 6 (audioButton2) toggles the timer delay, and 9 (antishakeButton) toggles the
            // stabilization level choice.
            activity.showPanel(ControlKind.QUICK);
        } else if (openPanel == 7) {
            callbacks.cycleGridMode();
        } else if (openPanel == 6) {
            callbacks.toggleTimerDelay();
        } else if (openPanel == 9) {
            setQuickPanelOpen(!quickPanelOpen);
        } else if (openPanel == 15) {
            // Ordinal 15 is formatButton, 5 the double exposure bar, 24 the accessory, 3
            // cameraPickerButton (mode selector), 4 flashButton (document import), 26 negatives
            // and 25 mirror.
            callbacks.openImageStudio();
        } else if (openPanel == 5) {
            setDoubleExposureBarVisible(bottomRow.getVisibility() != VISIBLE);
        } else if (openPanel == 24) {
            callbacks.openAccessoryMenu();
        } else if (openPanel == 3) {
            activity.openModeSelector();
        } else if (openPanel == 4) {
            callbacks.startDocumentImport();
        } else if (openPanel == 26) {
            callbacks.onNegativeModeTapped();
        } else if (openPanel == 25) {
            callbacks.toggleMirrorFrontCamera();
        } else if (openPanel == 8) {
            // Ordinals 8 (colorButton) and 10 (driveModeButton) only show hint text.
            activity.showHint(activity.getText(2131690906));
        } else if (openPanel == 10) {
            activity.showHint(activity.getText(2131690909));
        } else if (openPanel == 12) {
            // Each level pick also passes false to setQuickPanelOpen, the same call that ordinal 9
            // toggles.
            callbacks.setStabilizationLevel(1);
            setQuickPanelOpen(false);
        } else if (openPanel == 13) {
            callbacks.setStabilizationLevel(2);
            setQuickPanelOpen(false);
        } else if (openPanel == 14) {
            callbacks.setStabilizationLevel(3);
            setQuickPanelOpen(false);
        } else if (openPanel == 11) {
            // Ordinals 11 to 14 are extraButtons[0] to extraButtons[3], so option index i sets
            // stabilization level i.
            callbacks.setStabilizationLevel(0);
            setQuickPanelOpen(false);
        }
    }


    public final void drawFadedBitmap(Canvas canvas, Bitmap bitmap, RectF rect, int alpha) {
        // strokePaint is shared by all the drawing code, so its alpha goes back to 255 after the
        // bitmap. Alpha outside 0..255 is clamped.
        strokePaint.setAlpha(Math.max(0, Math.min(255, alpha)));
        canvas.drawBitmap(bitmap, null, rect, strokePaint);
        strokePaint.setAlpha(255);
    }


    public final void updateContentDescriptions() {
        // The three readout buttons in row order, with their default descriptions in names.
        View[] bangs = new View[]{temperatureButton, bottomSecondControl, exposureButton};
        int[] names = new int[]{2131689565, 2131689751, 2131689676};
        List pro = hasVisiblePanelItems() ? buttons.getSelectedProControls() : Collections.emptyList();

        for (int i = 0; i < bangs.length; i++) {
            // With no selected pro controls, each button follows the enabled state and uses its
            // default description. With a selection, row i takes the i-th control, is enabled only
            // if the capabilities support it, and is described by labelFor plus a suffix when
            // unsupported. Rows past the selection are disabled and get no description.
            if (pro.isEmpty()) {
                bangs[i].setEnabled(enabled);
                bangs[i].setContentDescription(getContext().getString(names[i]));
            } else if (i < pro.size()) {
                boolean supported = focusMode.supportsControl((String) pro.get(i), allowCustomization);
                bangs[i].setEnabled(enabled && supported);
                bangs[i].setContentDescription(labelFor((String) pro.get(i)) + (supported ? "" : ", " + getContext().getString(2131689580)));
            } else {
                bangs[i].setEnabled(false);
                bangs[i].setContentDescription(null);
            }
        }
    }


    public final void drawCaption(Canvas canvas) {
        // Nothing is drawn without caption text or a laid-out preview.
        if (captionText.isEmpty() || previewBounds.isEmpty()) {
            return;
        }

        int width = getWidth();
        getHeight();
        float scale = computeTextSize(width);
        PanelLayout panel = computePanelLayout(getWidth(), scale, getHeight());
        float maxWidth = Math.max(1.0f, availableWidth(getWidth()) - 64.0f * scale);
        Paint paint = textPaint;
        paint.setTypeface(Typeface.create("sans-serif-medium", 0));
        paint.setTextSize(12.0f * scale);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setLetterSpacing(0.0f);

        // At most two lines: break at the last space that fits, then ellipsize the rest.
        String[] manualLines;
        if (paint.measureText(captionText) <= maxWidth) {
            manualLines = new String[]{captionText};
        } else {
            // breakText's index is clamped to 1..length-1, so both parts are non-empty. It then
            // moves back to the last space at or before it, unless that space is at 0. Example:
            // "Hold still for night mode" breaking at 13 moves to the space at 10, giving "Hold
            // still" and "for night mode".
            int breakIndex = Math.max(1, Math.min(captionText.length() - 1, paint.breakText(captionText, true, maxWidth, null)));
            int lastSpace = captionText.lastIndexOf(' ', breakIndex);
            if (lastSpace > 0) {
                breakIndex = lastSpace;
            }
            String firstLine = captionText.substring(0, breakIndex).trim();
            String secondLine = captionText.substring(breakIndex).trim();
            if (!(paint.measureText(secondLine) <= maxWidth)) {
                // A second line that is too long is cut to fit with room for "..." and gets "..."
                // appended; the first line fits by construction.
                secondLine = secondLine.substring(0, Math.max(1, paint.breakText(secondLine, true, Math.max(1.0f, maxWidth - paint.measureText("...")), null))).trim() + "...";
            }
            manualLines = new String[]{firstLine, secondLine};
        }
        float lineHeight = 16.0f * scale;
        float boxHeight = 16.0f * scale + manualLines.length * lineHeight;
        // The box top sits 10 units below the preview but must end 8 units above the controls. It
        // never comes within 8 units of the top inset, and that bound wins when the two conflict.
        // Two lines make the box 16 + 32 = 48 units tall.
        float top = Math.max(topInset + 8.0f * scale, Math.min(previewBounds.bottom + 10.0f * scale, panel.controlsTop - 8.0f * scale - boxHeight));
        float textWidth = 0.0f;
        for (String line : manualLines) {
            textWidth = Math.max(textWidth, paint.measureText(line));
        }

        // The box is the widest line plus 28 units, capped at the content width less 32 units, and
        // centred in the content.
        float boxWidth = Math.min(availableWidth(getWidth()) - 32.0f * scale, textWidth + 28.0f * scale);
        float centerX = leftInset + availableWidth(getWidth()) / 2.0f;
        RectF background = new RectF(centerX - boxWidth / 2.0f, top, centerX + boxWidth / 2.0f, top + boxHeight);
        Paint stroke = strokePaint;
        stroke.setStyle(Paint.Style.FILL);
        stroke.setColor(Color.argb(224, 28, 28, 30));
        canvas.drawRoundRect(background, 9.0f * scale, 9.0f * scale, stroke);

        paint.setColor(-1);
        paint.setShadowLayer(2.0f * scale, 0.0f, scale, Color.argb(180, 0, 0, 0));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The first baseline is 8 units below the box top, plus the ascent; each further line is
        // 16 units lower.
        float textY = background.top + 8.0f * scale - metrics.ascent;
        for (String line : manualLines) {
            canvas.drawText(line, background.centerX(), textY, paint);
            textY += lineHeight;
        }

        // textPaint is shared, so the shadow is removed again.
        paint.clearShadowLayer();
    }


    public final void updatePinnedVisibility() {
        // The utility controls stay visible while the HUD is open or hintAlpha still exceeds
        // 0.001, but take taps only while the HUD is open and the view is enabled.
        boolean showUtilityControls = flipped || hintAlpha > 0.001f;
        boolean clickable = flipped && enabled;
        for (View view : primaryViews) {
            view.setVisibility(showUtilityControls ? VISIBLE : GONE);
            view.setEnabled(clickable);
        }
        overflowButton.setVisibility(showUtilityControls ? VISIBLE : GONE);
        overflowButton.setEnabled(clickable);

        List<String> pinned = buttons.getSelectedProControls();
        for (int i = 0; i < bottomRowButtons.length; i++) {
            View button = bottomRowButtons[i];
            // Pinned button i is active when i is within the selection; short-circuiting means
            // pinned.get(i) is only read for active buttons. Active buttons get the tag
            // camera.creatorHUD.pinned. plus the key (for example camera.creatorHUD.pinned.iso)
            // and labelFor as their description. Inactive buttons keep their old tag.
            boolean active = showUtilityControls && i < pinned.size();
            button.setVisibility(active ? VISIBLE : GONE);
            button.setEnabled(active && clickable && focusMode.supportsControl(pinned.get(i), allowCustomization));
            if (active) {
                button.setTag("camera.creatorHUD.pinned." + pinned.get(i));
                button.setContentDescription(labelFor(pinned.get(i)));
            }
        }
    }


    // While the capture indicator shows, children other than the preview layers are clipped out of the preview area.
    public final boolean drawChildClipped(Canvas canvas, View child, long drawingTime) {
        if (!isCaptureIndicatorVisible() || child == previewTexture || child == blurTargetView || child == iconProvider) {
            return super.drawChild(canvas, child, drawingTime);
        }

        int checkpoint = canvas.save();
        // clipOutRect is available from API 26. Older releases use clipRect with
        // Region.Op.DIFFERENCE for the same exclusion.
        if (Build.VERSION.SDK_INT >= 26) {
            ApiHelper.clipOutRect(canvas, previewBounds);
        } else {
            canvas.clipRect(previewBounds, Region.Op.DIFFERENCE);
        }

        boolean drawn = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(checkpoint);
        return drawn;
    }


    public final void updateHintVisibility() {
        // The film-roll badge is hidden while the level indicator is active or no count is set
        // (negative activeIndex). Layout runs again only on a change, because onLayout places the
        // badge.
        int visibility = active || activeIndex < 0 ? GONE : VISIBLE;
        if (selectionDivider.getVisibility() == visibility) {
            return;
        }

        selectionDivider.setVisibility(visibility);
        requestLayout();
        invalidate();
    }

    private static final int MODE_OFF = 0;

    public boolean animated2;

    public boolean autoPlaying;

    public boolean aeLocked;

    public float scopePanelProgress;

    public CaptureProfile loadState;

    public int autoMode;

    public final View[] scopeToolButtons = new View[5];

    public final View[] presetButtons = new View[3];

    public final RectF toolBounds = new RectF();

    public final RectF presetBounds = new RectF();

    public final OverlayState overlayState;


    public final PreviewOverlayView scopeSettingsButton;


    // Draws the scope tool panel: one tile per assist tool, a settings tile and the preset chips,
    // faded and slightly scaled by the panel progress.
    public final void drawScopePanel(Canvas canvas) {
        CaptureProfile layout = this.loadState;
        float progress = Math.max(0f, Math.min(1f, scopePanelProgress));
        // Nothing is drawn without a layout in loadState, or while the progress is 0.001 or less.
        if (layout == null || progress <= 0.001f) {
            return;
        }
        int viewWidth = getWidth();
        getHeight();
        float scale = computeTextSize(viewWidth);
        // The alpha follows the progress, so 0.5 gives 128.
        int alpha = Math.max(0, Math.min(255, Math.round(255f * progress)));
        RectF panel = toRectF((RectSpec) layout.primaryValue);
        int saveCount = canvas.save();
        // Scale the panel around its top-right corner.
        float zoom = progress * 0.03f + 0.97f;
        // Translate, scale, translate back makes the top-right corner the pivot. At progress 0.5
        // the zoom is 0.985, so the panel grows toward the bottom left as it appears.
        canvas.translate(panel.right, panel.top);
        canvas.scale(zoom, zoom);
        canvas.translate(-panel.right, -panel.top);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(withAlpha(Color.argb(209, 0, 0, 0), alpha));
        float panelRadius = 7f * scale;
        canvas.drawRoundRect(panel, panelRadius, panelRadius, strokePaint);

        List toolKeys = CameraAssistSettings.overlayOptions;
        RectSpec[] toolRects = (RectSpec[]) layout.secondaryValue;
        // The loop count comes from scopeToolButtons (five). overlayOptions, toolRects and
        // scopeToolButtons are matched by index, so overlayOptions needs at least five keys and
        // toolRects at least six; the sixth is the settings tile.
        for (int index = 0; index < scopeToolButtons.length; index++) {
            String key = (String) toolKeys.get(index);
            // Active tools get a yellow tile with a black icon, inactive ones a faint white tile
            // with a white icon. Both are faded by the panel alpha and tinted by the press state.
            boolean active = assistSettings.isOverlayEnabled(key);
            RectF toolRect = toRectF(toolRects[index]);
            int background = active ? Color.rgb(255, 214, 10) : Color.argb(31, 255, 255, 255);
            strokePaint.setColor(withAlpha(background, alpha));
            float toolRadius = scale * 5f;
            canvas.drawRoundRect(toolRect, toolRadius, toolRadius, strokePaint);
            int iconColor = withAlpha(pressedColor(scopeToolButtons[index], active ? Color.BLACK : Color.WHITE), alpha);
            float centerX = toolRect.centerX();
            float centerY = toolRect.centerY();
            strokePaint.setColor(iconColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(scale * 1.6f);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            // Histogram icon: four filled bars 3 units wide and 5 units apart, with bottoms 8
            // units below the centre and heights of 6, 11, 15 and 9 units.
            if ("histogram".equals(key)) {
                strokePaint.setStyle(Paint.Style.FILL);
                float[] barHeights = {6f, 11f, 15f, 9f};
                for (int bar = 0; bar < 4; bar++) {
                    float left = (bar - 2f) * 5f * scale + centerX;
                    float bottom = scale * 8f + centerY;
                    canvas.drawRoundRect(left, bottom - barHeights[bar] * scale, scale * 3f + left, bottom,
                        scale, scale, strokePaint);
                }
            } else if ("zebra".equals(key)) {
                // Zebra icon: a circle with three diagonal stripes 5 units apart. toolRadius (5
                // units) doubles as each stripe's vertical half-extent.
                canvas.drawCircle(centerX, centerY, 8.5f * scale, strokePaint);
                for (int stripe = -1; stripe <= 1; stripe++) {
                    float offset = stripe * 5f * scale;
                    canvas.drawLine(centerX - scale * 6f + offset, centerY + toolRadius,
                        offset + (scale * 2f + centerX), centerY - toolRadius, strokePaint);
                }
            } else if ("waveform".equals(key)) {
                // Waveform icon: a zig-zag 20 units wide that reuses panelRadius (7 units) and
                // toolRadius (5 units) as offsets.
                Path wave = new Path();
                wave.moveTo(centerX - scale * 10f, centerY);
                wave.lineTo(centerX - scale * 6f, centerY);
                wave.lineTo(centerX - scale * 3f, centerY - scale * 6f);
                wave.lineTo(scale * 1f + centerX, panelRadius + centerY);
                wave.lineTo(toolRadius + centerX, centerY - scale * 3f);
                wave.lineTo(scale * 8f + centerX, centerY);
                wave.lineTo(centerX + scale * 10f, centerY);
                canvas.drawPath(wave, strokePaint);
            } else if ("false_color".equals(key)) {
                // False color icon: three filled dots 3 units in radius inside a 9-unit ring.
                strokePaint.setStyle(Paint.Style.FILL);
                float dotOffset = scale * 4f;
                float dotRadius = scale * 3f;
                float dotTop = centerY - dotRadius;
                canvas.drawCircle(centerX - dotOffset, dotTop, dotRadius, strokePaint);
                canvas.drawCircle(centerX + dotOffset, dotTop, dotRadius, strokePaint);
                canvas.drawCircle(centerX, dotOffset + centerY, dotRadius, strokePaint);
                strokePaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(centerX, centerY, scale * 9f, strokePaint);
            } else {
                // Circle with four corner brackets.
                canvas.drawCircle(centerX, centerY, scale * 6f, strokePaint);
                float outer = scale * 10f;
                float inner = scale * 6.5f;
                float left = centerX - outer;
                float top = centerY - outer;
                float leftInner = centerX - inner;
                canvas.drawLine(left, top, leftInner, top, strokePaint);
                float topInner = centerY - inner;
                canvas.drawLine(left, top, left, topInner, strokePaint);
                float right = centerX + outer;
                float rightInner = centerX + inner;
                canvas.drawLine(right, top, rightInner, top, strokePaint);
                canvas.drawLine(right, top, right, topInner, strokePaint);
                float bottom = centerY + outer;
                canvas.drawLine(left, bottom, leftInner, bottom, strokePaint);
                float bottomInner = centerY + inner;
                canvas.drawLine(left, bottom, left, bottomInner, strokePaint);
                canvas.drawLine(right, bottom, rightInner, bottom, strokePaint);
                canvas.drawLine(right, bottom, right, bottomInner, strokePaint);
            }
            // strokePaint is shared, so cap, join and style go back to their defaults after each
            // tool.
            strokePaint.setStrokeCap(Paint.Cap.BUTT);
            strokePaint.setStrokeJoin(Paint.Join.MITER);
            strokePaint.setStyle(Paint.Style.FILL);
        }

        // Settings tile with three slider lines.
        RectF settingsRect = toRectF(toolRects[scopeToolButtons.length]);
        strokePaint.setColor(withAlpha(Color.argb(31, 255, 255, 255), alpha));
        float tileRadius = scale * 5f;
        canvas.drawRoundRect(settingsRect, tileRadius, tileRadius, strokePaint);
        int sliderColor = withAlpha(pressedColor(scopeSettingsButton, Color.WHITE), alpha);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(scale * 1.6f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(sliderColor);
        float halfWidth = scale * 10f;
        float lineStart = settingsRect.centerX() - halfWidth;
        float lineEnd = halfWidth + settingsRect.centerX();
        float[] lineOffsets = {-6f, 0f, 6f};
        // The slider knobs sit at -3, +5 and -6 units from the tile centre, on lines at -6, 0 and
        // +6 units.
        float[] knobX = {settingsRect.centerX() - scale * 3f, settingsRect.centerX() + tileRadius,
            settingsRect.centerX() - scale * 6f};
        for (int line = 0; line < 3; line++) {
            float lineY = lineOffsets[line] * scale + settingsRect.centerY();
            canvas.drawLine(lineStart, lineY, lineEnd, lineY, strokePaint);
            strokePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(knobX[line], lineY, scale * 2.2f, strokePaint);
            strokePaint.setStyle(Paint.Style.STROKE);
        }
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStyle(Paint.Style.FILL);

        List presets = assistSettings.getSelectedProControls();
        RectSpec[] presetRects = (RectSpec[]) layout.tertiaryValue;
        // One chip per selected pro control, bounded by both the rect count and the selection
        // size. Chip i reads presetButtons[i], which has three entries, for its enabled and
        // pressed state. The text is the label and the value, for example "ISO  400".
        for (int index = 0; index < presetRects.length && index < presets.size(); index++) {
            String key = (String) presets.get(index);
            RectF presetRect = toRectF(presetRects[index]);
            View view = presetButtons[index];
            boolean viewEnabled = view.isEnabled();
            strokePaint.setColor(withAlpha(Color.argb(26, 255, 255, 255), alpha));
            float chipRadius = scale * 4f;
            canvas.drawRoundRect(presetRect, chipRadius, chipRadius, strokePaint);
            textPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(scale * 11f);
            textPaint.setColor(withAlpha(pressedColor(view,
                viewEnabled ? Color.WHITE : Color.argb(92, 255, 255, 255)), alpha));
            float ascent = textPaint.ascent();
            float baseline = presetRect.centerY() - (textPaint.descent() + ascent) / 2f;
            canvas.drawText(labelFor(key) + "  " + formatValue(key), presetRect.centerX(), baseline, textPaint);
        }
        strokePaint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(saveCount);
    }


    // Stores the new level and refreshes the description, once both exposure values are known.
    public final void setLevel(float level, boolean animate) {
        if (!Float.isFinite(exposureValue) || !Float.isFinite(accessoryValue)) {
            return;
        }
        // Stores the EV that the reticle's slider handle and the preview description show;
        // animated2 records whether the change was animated.
        exposureValue2 = level;
        animated2 = animate;
        previewTexture.setContentDescription(getExposureDescription());
        invalidate();
    }


    // Draws the flash bolt; when the mode is off, a slash is drawn across it.
    public final void drawFlashIcon(float scale, int color, Canvas canvas, RectF bounds) {
        int saveCount = saveScaledCanvas(canvas, bounds);
        // Stretches the bolt slightly narrower and taller (0.915 x 1.105), on top of
        // saveScaledCanvas's 0.6875.
        canvas.scale(0.915f, 1.105f, bounds.centerX(), bounds.centerY());

        Path path = new Path();
        path.moveTo(bounds.centerX() + 2f * scale, bounds.centerY() - 16f * scale);
        path.lineTo(bounds.centerX() - 8f * scale, bounds.centerY() + 1f * scale);
        path.lineTo(bounds.centerX() - 1.5f * scale, bounds.centerY() + 1f * scale);
        path.lineTo(bounds.centerX() - 4f * scale, bounds.centerY() + 16f * scale);
        path.lineTo(bounds.centerX() + 9f * scale, bounds.centerY() - 4f * scale);
        path.lineTo(bounds.centerX() + 2f * scale, bounds.centerY() - 4f * scale);
        path.close();

        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, strokePaint);
        if (autoMode == MODE_OFF) {
            // In the off state the slash is drawn twice, a 3.2-unit black line under a 2-unit
            // colored one, so a dark edge separates it from the bolt.
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeWidth(3.2f * scale);
            strokePaint.setColor(Color.BLACK);
            canvas.drawLine(bounds.centerX() - 13f * scale, bounds.centerY() - 14f * scale,
                bounds.centerX() + 13f * scale, bounds.centerY() + 14f * scale, strokePaint);
            strokePaint.setStrokeWidth(2f * scale);
            strokePaint.setColor(color);
            canvas.drawLine(bounds.centerX() - 13f * scale, bounds.centerY() - 14f * scale,
                bounds.centerX() + 13f * scale, bounds.centerY() + 14f * scale, strokePaint);
        }
        // The paint goes back to BUTT and FILL for the next user of the shared paint.
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(saveCount);
    }


    // Updates visibility and enabled state of the toolbar buttons and the extra menu buttons.
    public final void updateVisibility() {
        boolean controlsMode = isReadoutMode(activeTouchTarget);
        boolean manual = isReadoutMode(mode);
        // A readout kind as touch target or mode takes the toolbar away: the main buttons become
        // INVISIBLE, which keeps the layout but makes hitTest miss them.
        boolean normalPlacement = (controlsMode || manual) == false;
        // "Settled" means the menu is expanded, its level choice closed (quickPanelOpen) and its
        // progress at 0.001 or less. It also needs normal placement, so in readout mode it is
        // always false.
        boolean menuSettled = normalPlacement && expanded == true && quickPanelOpen == false
            && menuProgress <= 0.001f
            ? true : false;
        // In the collapsed normal state the three main buttons show, the double exposure button
        // only when it is allowed.
        boolean shouldShowMainButtons = normalPlacement && !expanded;

        flashButton.setVisibility((normalPlacement && !expanded) ? View.VISIBLE : View.INVISIBLE);
        doubleExposureButton.setVisibility(((normalPlacement && !expanded) &&
            doubleExposureAllowed == true) ? View.VISIBLE : View.INVISIBLE);
        audioButton2.setVisibility(shouldShowMainButtons ? View.VISIBLE : View.INVISIBLE);

        // Expanded and settled: the color, stabilization and long-press buttons show when
        // cameraState has a shortcut of their kind.
        colorButton.setVisibility(menuSettled == true
            && cameraState.byKind.containsKey(ToolbarShortcut.LOG) ? View.VISIBLE : View.INVISIBLE);
        antishakeButton.setVisibility(menuSettled == true
            && cameraState.byKind.containsKey(ToolbarShortcut.STABILIZATION) ? View.VISIBLE : View.INVISIBLE);
        driveModeButton.setVisibility(menuSettled == true
            && cameraState.byKind.containsKey(ToolbarShortcut.LONG_PRESS_CAPTURE) ? View.VISIBLE : View.INVISIBLE);
        // apertureButton, formatButton and flipButton show when collapsed, or when expanded and
        // settled if their shortcut is in availableModes. availableModes is read only on the
        // expanded path.
        boolean flashButtonEnabled = normalPlacement && (!expanded
            || menuSettled == true
            && availableModes.contains(ToolbarShortcut.FLASH));
        boolean imageStudioEnabled = normalPlacement && (!expanded
            || menuSettled == true
            && availableModes.contains(ToolbarShortcut.IMAGE_STUDIO));
        boolean flipCameraEnabled = (!normalPlacement || expanded)
            ? (menuSettled == true
                && availableModes.contains(ToolbarShortcut.FLIP_CAMERA))
            : true;

        apertureButton.setVisibility(flashButtonEnabled == true ? View.VISIBLE : View.INVISIBLE);
        formatButton.setVisibility(imageStudioEnabled == true ? View.VISIBLE : View.INVISIBLE);
        flipButton.setVisibility(flipCameraEnabled == true ? View.VISIBLE : View.INVISIBLE);
        // Being enabled also needs exposureLocked2 to be clear, and the three shortcut buttons
        // also need cameraState.isEnabled for their kind.
        colorButton.setEnabled(enabled == true && exposureLocked2 != true
            && cameraState.isEnabled(ToolbarShortcut.LOG));
        driveModeButton.setEnabled(enabled == true && exposureLocked2 != true
            && cameraState.isEnabled(ToolbarShortcut.LONG_PRESS_CAPTURE));
        antishakeButton.setEnabled(enabled == true && exposureLocked2 != true
            && cameraState.isEnabled(ToolbarShortcut.STABILIZATION));
        apertureButton.setEnabled(enabled == true
            && exposureLocked2 != true);
        // While expanded, this is the complement of the settled state: the extra buttons show
        // while the level choice is open or still has progress.
        boolean extraMenuReady = expanded == true
            && (quickPanelOpen == true
                || menuProgress > 0.001f);

        // Option i shows only while the level choice is open or still animating and i is in
        // cameraState.secondaryItems; the others are GONE.
        for (int index = 0; index < extraButtons.length; index++) {
            View extraButton = extraButtons[index];
            boolean extraButtonEnabled = extraMenuReady
                && cameraState.secondaryItems.contains(index);
            extraButton.setVisibility(extraButtonEnabled
                ? View.VISIBLE : View.GONE);
            extraButton.setEnabled(extraButtonEnabled
                && enabled == true && exposureLocked2 != true);
        }
    }


    // Draws a crosshair: a circle with a horizontal and a vertical line through its center.
    public final void drawCrosshair(float centerX, float centerY,
                                    float radius, int color, Canvas canvas) {
        // radius acts as a unit: the stroke is 1, the circle radius 8, and the arms reach 11 from
        // the centre, so each arm extends 3 units past the circle.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(1f * radius);
        strokePaint.setColor(color);
        canvas.drawCircle(centerX, centerY, 8f * radius, strokePaint);
        canvas.drawLine(centerX - 11f * radius, centerY, centerX + 11f * radius,
            centerY, strokePaint);
        canvas.drawLine(centerX, centerY - 11f * radius, centerX,
            centerY + 11f * radius, strokePaint);
    }


    // Draws a dark pill-shaped background whose opacity grows with the animation progress.
    public final void drawBackground(Canvas canvas, RectF bounds, float animationProgress, boolean highlighted) {
        float transition = Math.max(0f, Math.min(1f, animationProgress));
        // The alpha is 194 at progress 0 and rises to 235 at 1 (0.5 gives 215), then
        // Fingerprints.shadeAlpha adjusts it for the highlight. A corner radius of half the height
        // makes a pill.
        int baseAlpha = Math.round(transition * 41f + 194f);
        strokePaint.setColor(Color.argb(Fingerprints.shadeAlpha(baseAlpha,
            highlighted), 0, 0, 0));
        float halfLength = bounds.height() / 2f;
        canvas.drawRoundRect(bounds, halfLength, halfLength, strokePaint);
    }


    public final String modeLabel(int mode) {
        // Levels 1, 2 and 3 have their own strings; 0 and any other value share the fourth.
        if (mode == 1) {
            return getContext().getString(2131690923);
        }
        if (mode == 2) {
            return getContext().getString(2131690920);
        }
        if (mode == 3) {
            return getContext().getString(2131690921);
        }
        return getContext().getString(2131690922);
    }

    /**
     * Roll-style level: horizon segments run from 26 to 68 units on either side of the centre, and
     * the tilt line has a 22-unit radius.
     */
    private static final int ROLL_HORIZONTAL_HALF_DP = 68;

    private static final int ROLL_HORIZONTAL_GAP_DP = 26;

    private static final int ROLL_RING_RADIUS_DP = 22;

    /**
     * Units per unit of levelPitch or levelYaw by which the moving crosshair is offset.
     */
    private static final int CROSSHAIR_ARM_DP = 18;

    /**
     * The zoom mask area is the preview less 48 units each way, divided by the zoom; 18 units caps
     * its corner radius.
     */
    private static final int GRID_MARGIN_DP = 48;

    private static final int GRID_RADIUS_DP = 18;

    private static final int FPS_BADGE_GAP_DP = 15;

    /**
     * Focus reticle: half the side of its 54-unit square. The lock label sits 49 units above the
     * centre.
     */
    private static final int AF_BOX_RADIUS_DP = 27;

    private static final int AF_RETICLE_TICK_INNER_DP = 5;

    private static final int AF_RETICLE_TICK_OUTER_DP = 7;

    private static final float EV_HANDLE_RADIUS_DP = 3.5f;

    /**
     * The EV handle moves 33 units for the full 3 EV, so +1.5 EV puts it 16.5 units above the
     * reticle centre.
     */
    private static final float EV_STEP_PX = 33f;

    private static final int AF_LABEL_OFFSET_DP = 49;

    /**
     * Half-transparent black that dims the preview outside the zoom mask.
     */
    private static final int ZOOM_MASK_COLOR = Color.argb(128, 0, 0, 0);

    private static final int GRID_ALPHA = 112;

    private static final float AF_RETICLE_STROKE_DP = 1.5f;

    private static final int AF_RETICLE_TICK_COUNT = 8;

    private static final int AF_RETICLE_LOCKING_COLOR = Color.argb(230, 210, 210, 210);

    private static final int AF_SLIDER_ALPHA = 179;

    private static final int LEVEL_STYLE_ROLL = 1;

    /**
     * Side of the camera picker icon, in units.
     */
    private static final float CAMERA_ICON_SIZE = 64.8f;
    /**
     * Format icon: a 2 x 2 grid of 11.5-unit cells with 3.5-unit gaps (26.5 units overall), stroke
     * 2.1 and corner radius 1.6.
     */
    private static final float FORMAT_ICON_CELL = 11.5f;
    private static final float FORMAT_ICON_GAP = 3.5f;
    private static final float FORMAT_ICON_STROKE = 2.1f;
    private static final float FORMAT_ICON_CORNER = 1.6f;

    /** The recording started at this uptime (ms); the timer counts from it. */
    public long lastTouchTime;

    /** Shown beside the capture format in the photo output pill; 0 or less shows "--". */
    public int meterIndex;

    /** Captures still being saved: one or more puts a spinner on the thumbnail, two or more on the shutter. */
    public int animationFrames;

    /** The shutter shows its busy spinner. */
    public boolean animating2;

    /** The timer glyph's badge (seconds); 0 shows none. */
    public int focusIndex;

    /** 1 puts the "1/2" badge on the double exposure glyph. */
    public int orientation;

    /**
     * Draws in a fixed order: normal children, then the preview overlay (drawOverlay) if no child drew it,
     * then the overlay graphics, then the context-menu children, and last the capture indicator, so
     * each later layer paints over the earlier ones.
     */
    @Override
    public final void dispatchDraw(Canvas canvas) {
        View settingsAction = this.captionView;
        View dismissAction = this.contextDismissAction;
        View menuView = this.contextMenuView;
        ResourceBitmapLoader loader = bitmapLoader;
        View hudButton = creatorHUDButton;
        PreviewOverlayAction refresh = tickAction;
        // One-second fallback delay for the timer refresh when the elapsed time is an exact
        // multiple of 1000 ms.
        long defaultDelay = 1000L;
        // Cleared on every frame so that, unless it is set to true while the children draw,
        // drawOverlay runs exactly once after them.
        drawing = false;
        super.dispatchDraw(canvas);
        if (!drawing) {
            drawOverlay(canvas);
        }
        // While the shield shows, everything drawn until the restore below is clipped out of the
        // preview, so the overlay graphics stay around the preview but never over it.
        boolean clipPreview = isCaptureIndicatorVisible();
        RectF bounds = this.previewBounds;
        int save;
        if (clipPreview) {
            save = canvas.save();
            if (Build.VERSION.SDK_INT >= 26) {
                ApiHelper.clipOutRect(canvas, bounds);
            } else {
                canvas.clipRect(bounds, Region.Op.DIFFERENCE);
            }
        } else {
            save = 0;
        }
        int width = getWidth();
        getHeight();
        float scale = computeTextSize(width);
        Paint paint = this.strokePaint;
        float corner = scale * 20.0F;
        CameraAssistSettings settings = this.buttons;
        LibraryMigration scopes = this.controlState;
        // Analysis scopes drawn inside the rounded preview area
        if (canvas != null && paint != null && bounds != null && !bounds.isEmpty() && settings != null
                && settings.enabled && scopes != null) {
            int scopeSave = canvas.save();
            Path roundClip = new Path();
            roundClip.addRoundRect(bounds, corner, corner, Path.Direction.CW);
            canvas.clipPath(roundClip);
            if (settings.isOverlayEnabled("false_color")) {
                Fingerprints.drawScopeOverlay(canvas, paint, bounds, scale, scopes, "false_color");
            }
            if (settings.isOverlayEnabled("zebra")) {
                Fingerprints.drawScopeOverlay(canvas, paint, bounds, scale, scopes, "zebra");
            }
            if (settings.isOverlayEnabled("focus_peaking")) {
                Fingerprints.drawScopeOverlay(canvas, paint, bounds, scale, scopes, "focus_peaking");
            }
            if (settings.isOverlayEnabled("waveform")) {
                // Waveform: store holds 18 rows of 24 columns, read as row x 24 + col, so it needs
                // 432 values. Each sample from 0 to 1 becomes a dot running from the bottom to the
                // top of a box 68 to 158 units above the preview bottom. Column 0 sits half a
                // column width from the left.
                double[] samples = (double[]) scopes.store;
                float pad = scale * 14.0F;
                float bottom = bounds.bottom;
                RectF wave = new RectF(bounds.left + pad, bottom - 158.0F * scale, bounds.right - pad,
                        bottom - 68.0F * scale);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(132, 0, 0, 0));
                float radius = scale * 6.0F;
                canvas.drawRoundRect(wave, radius, radius, paint);
                float dotRadius = Math.max(0.8F, scale);
                paint.setColor(Color.argb(128, 50, 215, 75));
                for (int row = 0; row < 18; row++) {
                    for (int col = 0; col < 24; col++) {
                        double sample = samples[row * 24 + col];
                        float x = wave.width() * (col + 0.5F) / 24.0F + wave.left;
                        float top = scale * 4.0F + wave.top;
                        canvas.drawCircle(x, (wave.height() - scale * 8.0F) * (float) (1.0 - sample) + top, dotRadius,
                                paint);
                    }
                }
            }
            if (settings.isOverlayEnabled("histogram")) {
                // Histogram: 64 bins in a 120 x 70 unit box at 14, 70 units from the preview's top
                // left, drawn as one polyline. Values are clamped to 0..1, and the first bin
                // starts the path.
                double[] bins = (double[]) scopes.context;
                float left = bounds.left;
                float top = bounds.top;
                RectF plot = new RectF(scale * 14.0F + left, 70.0F * scale + top, 134.0F * scale + left,
                        140.0F * scale + top);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(154, 0, 0, 0));
                float radius = scale * 6.0F;
                canvas.drawRoundRect(plot, radius, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1.0F, scale));
                paint.setColor(Color.argb(230, 255, 255, 255));
                Path histogramPath = new Path();
                for (int i = 0; i < 64; i++) {
                    float inset = scale * 5.0F;
                    float doubleInset = scale * 10.0F;
                    float x = (plot.width() - doubleInset) * i / (64 - 1.0F) + (plot.left + inset);
                    float base = plot.bottom - inset;
                    float value = (float) Math.min(1.0, Math.max(0.0, bins[i]));
                    float y = base - (plot.height() - doubleInset) * value;
                    if (i == 0) {
                        histogramPath.moveTo(x, y);
                    } else {
                        histogramPath.lineTo(x, y);
                    }
                }
                canvas.drawPath(histogramPath, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(scopeSave);
        }
        boolean empty = bounds.isEmpty();
        Paint text = this.textPaint;
        if (!empty) {
            int viewWidth = getWidth();
            getHeight();
            float unit = computeTextSize(viewWidth);
            UiContract theme = this.cameraController;
            int tint = theme.colorFor("foreground_primary", "#FFFFFFFF");
            text.setLetterSpacing(0.0F);
            text.setTypeface(Typeface.create("sans-serif", 1));
            text.setTextAlign(Paint.Align.LEFT);
            View formatButton = audioButton;
            text.setColor(pressedColor(formatButton, tint));
            text.setTextSize(unit * 14.0F);
            RectF caption = this.captionRect;
            float captionCenterY = caption.centerY();
            float captionAscent = text.ascent();
            float captionBaseline = captionCenterY - (text.descent() + captionAscent) / 2.0F;
            // Photo output pill, only while collapsed: captureFormat on the left and meterIndex on
            // the right, with "--" for 0 or less.
            if (!expanded) {
                paint.setColor(Color.argb(Fingerprints.pressedAlpha(184, formatButton.isPressed()), 0, 0, 0));
                canvas.drawRoundRect(caption, caption.height() / 2.0F, caption.height() / 2.0F, paint);
                canvas.drawText(captureFormat, unit * 13.0F + caption.left, captionBaseline, text);
                text.setTypeface(Typeface.create("sans-serif-medium", 0));
                text.setTextSize(unit * 10.0F);
                text.setColor(pressedColor(formatButton, Color.argb(158, 255, 255, 255)));
                int meter = this.meterIndex;
                canvas.drawText(meter > 0 ? Integer.toString(meter) : "--", caption.right - 24.0F * unit,
                        captionBaseline, text);
            }
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(Typeface.create("sans-serif", 1));
            float valueTextSize = unit * 17.0F;
            text.setTextSize(valueTextSize);
            text.setColor(tint);
            float shadowRadius = unit * 2.0F;
            float defaultLabelSize = 17.0F;
            text.setShadowLayer(shadowRadius, 0.0F, unit, Color.argb(217, 0, 0, 0));
            boolean recording = this.exposureLocked2;
            boolean locked = this.aeLocked;
            int mode;
            // Status mode 2 while exposureLocked2 is set (a running timer), 3 while aeLocked is
            // set (a fixed label), and 1, which draws nothing, otherwise.
            if (recording) {
                mode = 2;
            } else if (locked) {
                mode = 3;
            } else {
                mode = 1;
            }
            RectF leftIcon = this.leftIconRect;
            if (mode != 1) {
                boolean timer = mode == 2;
                long elapsed;
                // Elapsed time counts from lastTouchTime, and 0 or unset shows 00:00. Example: 125
                // 300 ms gives "02:05".
                if (timer && lastTouchTime > 0L) {
                    elapsed = Math.max(0L, SystemClock.uptimeMillis() - lastTouchTime);
                } else {
                    elapsed = 0L;
                }
                String label;
                if (timer) {
                    long seconds = Math.max(0L, elapsed) / 1000L;
                    label = String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L);
                } else {
                    label = getContext().getString(2131690230);
                }
                // Shrink the status label so it fits between the caption pill and the left icon
                if (!timer && !expanded) {
                    float centerX = bounds.centerX();
                    float right = caption.right;
                    float left = leftIcon.left;
                    float gap = unit * 6.0F;
                    // The room is twice the smaller distance from the preview centre to the pill's
                    // right edge or the quick controls' left edge, less a 6-unit gap. The 17-unit
                    // size is scaled by room / width and floored at 10, so a label 125 units wide
                    // with 100 units of room drops to 13.6 units.
                    float available = Float.isFinite(centerX) && Float.isFinite(right) && Float.isFinite(left)
                            && Float.isFinite(gap)
                            ? Math.max(0.0F, (Math.min(centerX - right, left - centerX) - Math.max(0.0F, gap)) * 2.0F)
                            : 0.0F;
                    float labelWidth = text.measureText(label) / unit;
                    float allowed = available / unit;
                    text.setTextSize((Float.isFinite(labelWidth) && !(labelWidth <= 0.0F) && Float.isFinite(allowed)
                            ? Math.max(10.0F, Math.min(1.0F, Math.max(0.0F, allowed) / labelWidth) * 17.0F)
                            : defaultLabelSize) * unit);
                }
                float labelCenterY = caption.centerY();
                float labelAscent = text.ascent();
                float labelBaseline = labelCenterY - (text.descent() + labelAscent) / 2.0F;
                float pivotX = bounds.centerX();
                float pivotY = caption.centerY();
                int rotateSave = canvas.save();
                if (Math.abs(rotationDegrees) > 0.001F) {
                    canvas.rotate(rotationDegrees, pivotX, pivotY);
                }
                // The timer gets a red pill (-65536 is opaque red) padded 10 units sideways and 5
                // vertically, with the same shadow as the text.
                if (timer) {
                    float padX = unit * 10.0F;
                    float measured = text.measureText(label);
                    float padY = unit * 5.0F;
                    float halfWidth = measured / 2.0F;
                    RectF badge = new RectF(bounds.centerX() - halfWidth - padX, text.ascent() + labelBaseline - padY,
                            bounds.centerX() + halfWidth + padX, text.descent() + labelBaseline + padY);
                    paint.setColor(-65536);
                    paint.setShadowLayer(shadowRadius, 0.0F, unit, Color.argb(217, 0, 0, 0));
                    float badgeRadius = unit * 6.0F;
                    canvas.drawRoundRect(badge, badgeRadius, badgeRadius, paint);
                    paint.clearShadowLayer();
                }
                canvas.drawText(label, bounds.centerX(), labelBaseline, text);
                canvas.restoreToCount(rotateSave);
                if (timer) {
                    // Refresh at the next full second of the timer
                    removeCallbacks(refresh);
                    invalidatePending = true;
                    // Delay to the next whole second: 125 300 ms elapsed leaves a remainder of 300
                    // and gives a delay of 700 ms. The pending refresh is removed first, so only
                    // one stays queued.
                    long remainder = Math.max(0L, elapsed) % 1000L;
                    postDelayed(refresh, remainder != 0L ? 1000L - remainder : defaultDelay);
                }
            }
            text.clearShadowLayer();
            // Quick controls glyph: three dots 2.3 units in radius, spaced with
            // ConstantLookups.scaleOffsetFloat at step 7, in the press-adjusted foreground color.
            int leftSave = saveRotatedCanvas(canvas, leftIcon);
            paint.setColor(pressedColor(leftIconControl, tint));
            paint.setShadowLayer(shadowRadius, 0.0F, unit, -16777216);
            for (int dot = -1; dot <= 1; dot++) {
                canvas.drawCircle(ConstantLookups.scaleOffsetFloat(dot, 7.0F, unit, leftIcon.centerX()),
                        leftIcon.centerY(), 2.3F * unit, paint);
            }
            paint.clearShadowLayer();
            canvas.restoreToCount(leftSave);
            // Creator HUD glyph: a pulse line, drawn in yellow while the HUD is open.
            if (hudButton.getVisibility() == 0) {
                RectF hud = this.creatorHudBounds;
                int hudSave = saveRotatedCanvas(canvas, hud);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(unit * 1.8F);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(pressedColor(hudButton, flipped ? Color.rgb(255, 214, 10) : tint));
                paint.setShadowLayer(shadowRadius, 0.0F, unit, -16777216);
                Path pulse = new Path();
                float outer = unit * 12.0F;
                pulse.moveTo(hud.centerX() - outer, hud.centerY());
                float inner = unit * 7.0F;
                pulse.lineTo(hud.centerX() - inner, hud.centerY());
                pulse.lineTo(hud.centerX() - unit * 4.0F, hud.centerY() - unit * 6.0F);
                pulse.lineTo(unit * 1.0F + hud.centerX(), hud.centerY() + inner);
                pulse.lineTo(unit * 5.0F + hud.centerX(), hud.centerY() - unit * 3.0F);
                pulse.lineTo(unit * 8.0F + hud.centerX(), hud.centerY());
                pulse.lineTo(hud.centerX() + outer, hud.centerY());
                canvas.drawPath(pulse, paint);
                paint.clearShadowLayer();
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setStrokeJoin(Paint.Join.MITER);
                paint.setStyle(Paint.Style.FILL);
                canvas.restoreToCount(hudSave);
            }
            boolean panelVisible = hasVisiblePanelItems();
            RectF fpsRect = centerLeftRect;
            RectF temperatureRect = this.centerControlRect;
            RectF exposureRect = exposureBounds;
            View exposureView = exposureButton;
            View fpsView = bottomSecondControl;
            View temperatureView = temperatureButton;
            // With pro controls selected, up to three pills show the label (8 units, dimmed when
            // unsupported) and formatValue (12 units) in the readout rects.
            if (panelVisible) {
                RectF[] rects = {temperatureRect, fpsRect, exposureRect};
                View[] views = {temperatureView, fpsView, exposureView};
                List list = this.buttons.getSelectedProControls();
                for (int k = 0; k < list.size() && k < 3; k++) {
                    RectF rect = rects[k];
                    View itemView = views[k];
                    String item = (String) list.get(k);
                    drawBackground(canvas, rect, 0.0F, itemView.isPressed());
                    boolean available = focusMode.supportsControl(item, allowCustomization);
                    int itemSave = saveRotatedCanvas(canvas, rect);
                    text.setTextAlign(Paint.Align.CENTER);
                    text.setTypeface(Typeface.create("sans-serif-medium", 0));
                    float labelSize = unit * 8.0F;
                    text.setTextSize(labelSize);
                    int labelColor;
                    if (available) {
                        labelColor = Color.argb(170, 255, 255, 255);
                    } else {
                        labelColor = Color.argb(72, 255, 255, 255);
                    }
                    text.setColor(pressedColor(itemView, labelColor));
                    canvas.drawText(labelFor(item), rect.centerX(), unit * 13.0F + rect.top, text);
                    text.setTypeface(Typeface.create("sans-serif", 1));
                    text.setTextSize(unit * 12.0F);
                    text.setColor(pressedColor(itemView, available ? tint : Color.argb(92, 255, 255, 255)));
                    canvas.drawText(formatValue(item), rect.centerX(), rect.bottom - labelSize, text);
                    canvas.restoreToCount(itemSave);
                }
            } else {
                // Otherwise each readout background darkens with its panel progress.
                float temperatureLevel = getPanelProgress(ControlKind.TEMPERATURE);
                float focalLevel = getPanelProgress(ControlKind.FOCAL_LENGTH);
                float exposureLevel = getPanelProgress(ControlKind.EXPOSURE);
                drawBackground(canvas, temperatureRect, temperatureLevel, temperatureView.isPressed());
                drawBackground(canvas, fpsRect, focalLevel, fpsView.isPressed());
                drawBackground(canvas, exposureRect, exposureLevel, exposureView.isPressed());
                // Accessory: a dark circle, the accessory image inset by 4 units, and a white ring
                // whose width and alpha grow with the progress (alpha 36 to 255).
                if (accessoryVisible) {
                    float accessoryLevel = getPanelProgress(ControlKind.ACCESSORY);
                    boolean pressed = accessoryButton.isPressed();
                    paint.setColor(Color.argb(
                            Fingerprints.pressedAlpha(Math.round(46.0F * accessoryLevel + 194.0F), pressed), 0, 0, 0));
                    RectF accessoryRect = accessoryBounds;
                    canvas.drawOval(accessoryRect, paint);
                    Bitmap bitmap = loader.load(accessoryImagePath);
                    if (bitmap != null) {
                        RectF imageRect = new RectF(accessoryRect);
                        float inset = controlScale * (unit * 4.0F);
                        imageRect.inset(inset, inset);
                        int accessorySave = saveRotatedCanvas(canvas, accessoryRect);
                        drawFadedBitmap(canvas, bitmap, imageRect, Fingerprints.pressedAlpha(255, pressed));
                        canvas.restoreToCount(accessorySave);
                    }
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth((accessoryLevel + 1.0F) * unit * controlScale);
                    paint.setColor(Color.argb(
                            Fingerprints.pressedAlpha(Math.round(219.0F * accessoryLevel + 36.0F), pressed), 255, 255,
                            255));
                    canvas.drawOval(accessoryRect, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                int temperatureSave = saveRotatedCanvas(canvas, temperatureRect);
                int temperatureColor = pressedColor(temperatureView, tint);
                // The chevron fades in with the temperature panel's progress while the thermometer
                // fades out: progress 0.25 gives chevron alpha 64 and thermometer alpha 191.
                int chevronColor = withAlpha(temperatureColor, Math.round(temperatureLevel * 255.0F));
                float chevronScale = controlScale * unit;
                float chevronX = temperatureRect.centerX();
                float chevronY = temperatureRect.centerY();
                Paint.Style stroke = Paint.Style.STROKE;
                paint.setStyle(stroke);
                Paint.Cap roundCap = Paint.Cap.ROUND;
                paint.setStrokeCap(roundCap);
                Paint.Join roundJoin = Paint.Join.ROUND;
                paint.setStrokeJoin(roundJoin);
                paint.setStrokeWidth(chevronScale * 2.4F);
                paint.setColor(chevronColor);
                Path chevron = new Path();
                float chevronHalfWidth = chevronScale * 6.0F;
                float chevronHalfHeight = chevronScale * 3.0F;
                float chevronTop = chevronY - chevronHalfHeight;
                chevron.moveTo(chevronX - chevronHalfWidth, chevronTop);
                chevron.lineTo(chevronX, chevronY + chevronHalfHeight);
                chevron.lineTo(chevronX + chevronHalfWidth, chevronTop);
                canvas.drawPath(chevron, paint);
                Paint.Cap buttCap = Paint.Cap.BUTT;
                paint.setStrokeCap(buttCap);
                Paint.Join miterJoin = Paint.Join.MITER;
                paint.setStrokeJoin(miterJoin);
                Paint.Style fill = Paint.Style.FILL;
                paint.setStyle(fill);
                // Thermometer glyph fades in as the chevron fades out
                int thermometerColor = withAlpha(temperatureColor, Math.round((1.0F - temperatureLevel) * 255.0F));
                float t = controlScale * unit * 0.9F;
                float bulbX = temperatureRect.centerX();
                float bulbY = temperatureRect.centerY();
                paint.setStyle(stroke);
                paint.setStrokeCap(roundCap);
                paint.setStrokeJoin(roundJoin);
                paint.setStrokeWidth(t * 1.8F);
                paint.setColor(thermometerColor);
                float tubeTop = bulbY - t * 13.0F;
                float tubeBottom = 3.0F * t + bulbY;
                float bulbHalfWidth = 6.5F * t;
                float tubeHalfWidth = 3.7F * t;
                float bulbBottom = 14.5F * t + bulbY;
                Path thermometer = new Path();
                thermometer.moveTo(bulbX, bulbBottom);
                float curve = 4.2F * t;
                float bulbRight = bulbX + bulbHalfWidth;
                float bulbMiddle = 8.5F * t + bulbY;
                float bulbLower = 11.5F * t + bulbY;
                thermometer.cubicTo(bulbX + curve, bulbBottom, bulbRight, bulbLower, bulbRight, bulbMiddle);
                float bulbUpper = 6.0F * t + bulbY;
                float neck = t * 5.2F;
                float neckY = bulbY + curve;
                float tubeRight = bulbX + tubeHalfWidth;
                thermometer.cubicTo(bulbRight, bulbUpper, bulbX + neck, neckY, tubeRight, tubeBottom);
                float capStart = tubeTop + tubeHalfWidth;
                thermometer.lineTo(tubeRight, capStart);
                thermometer.quadTo(tubeRight, tubeTop, bulbX, tubeTop);
                float tubeLeft = bulbX - tubeHalfWidth;
                thermometer.quadTo(tubeLeft, tubeTop, tubeLeft, capStart);
                thermometer.lineTo(tubeLeft, tubeBottom);
                float bulbLeft = bulbX - bulbHalfWidth;
                thermometer.cubicTo(bulbX - neck, neckY, bulbLeft, bulbUpper, bulbLeft, bulbMiddle);
                thermometer.cubicTo(bulbLeft, bulbLower, bulbX - curve, bulbBottom, bulbX, bulbBottom);
                thermometer.close();
                canvas.drawPath(thermometer, paint);
                paint.setStyle(fill);
                float bulbCenterY = t * 9.0F + bulbY;
                canvas.drawCircle(bulbX, bulbCenterY, t * 2.4F, paint);
                float columnHalfWidth = t * 1.0F;
                canvas.drawRoundRect(bulbX - columnHalfWidth, bulbY - t * 4.0F, bulbX + columnHalfWidth, bulbCenterY,
                        columnHalfWidth, columnHalfWidth, paint);
                paint.setStrokeCap(buttCap);
                paint.setStrokeJoin(miterJoin);
                canvas.restoreToCount(temperatureSave);
                int fpsSave = saveRotatedCanvas(canvas, fpsRect);
                text.setTypeface(Typeface.create("sans-serif", 1));
                // Focal length text is 18 units tall, or 15 for labels longer than three
                // characters.
                text.setTextSize((fpsLabel.length() > 3 ? 15.0F : 18.0F) * unit * controlScale);
                text.setColor(pressedColor(fpsView, tint));
                text.setTextAlign(Paint.Align.CENTER);
                float fpsCenterY = fpsRect.centerY();
                float fpsAscent = text.ascent();
                float fpsBaseline = fpsCenterY - (text.descent() + fpsAscent) / 2.0F;
                canvas.drawText(fpsLabel, fpsRect.centerX(), fpsBaseline, text);
                canvas.restoreToCount(fpsSave);
                int exposureColor = pressedColor(exposureView, tint);
                // Exposure pill: a sun 22 units from the left with eight rays every 45 degrees
                // from 7 to 10 units, an "A" at 44 units, and exposureLabel 5 units after the A.
                // All are scaled by controlScale and rotated with the controls.
                float sunX = 22.0F * unit * controlScale + exposureRect.left;
                float sunY = exposureRect.centerY();
                float sunScale = controlScale * unit * 0.9F;
                paint.setColor(exposureColor);
                paint.setStyle(fill);
                canvas.drawCircle(sunX, sunY, sunScale * 4.0F, paint);
                paint.setStyle(stroke);
                paint.setStrokeCap(roundCap);
                paint.setStrokeWidth(sunScale * 1.8F);
                for (int ray = 0; ray < 8; ray++) {
                    double angle = ray * 3.141592653589793 / 4.0;
                    canvas.drawLine(ConstantLookups.scaleOffsetFloat((float) Math.cos(angle), 7.0F, sunScale, sunX),
                            ConstantLookups.scaleOffsetFloat((float) Math.sin(angle), 7.0F, sunScale, sunY),
                            ConstantLookups.scaleOffsetFloat((float) Math.cos(angle), 10.0F, sunScale, sunX),
                            ConstantLookups.scaleOffsetFloat((float) Math.sin(angle), 10.0F, sunScale, sunY), paint);
                }
                paint.setStrokeCap(Paint.Cap.BUTT);
                paint.setStyle(Paint.Style.FILL);
                float autoX = 44.0F * unit * controlScale + exposureRect.left;
                text.setTypeface(Typeface.create("sans-serif", 1));
                text.setTextSize(unit * 13.0F * controlScale);
                text.setTextAlign(Paint.Align.CENTER);
                text.setColor(exposureColor);
                float autoWidth = text.measureText("A");
                float autoCenterY = exposureRect.centerY();
                float autoAscent = text.ascent();
                float autoBaseline = autoCenterY - (text.descent() + autoAscent) / 2.0F;
                drawRotatedText(canvas, "A", autoWidth / 2.0F + autoX, exposureRect.centerY(), autoBaseline);
                text.setTypeface(Typeface.create("sans-serif-medium", 0));
                text.setTextSize(valueTextSize * controlScale);
                float valueX = text.measureText(exposureLabel) / 2.0F
                        + (unit * 5.0F * controlScale + (autoX + autoWidth));
                float valueCenterY = exposureRect.centerY();
                float valueAscent = text.ascent();
                float valueBaseline = valueCenterY - (text.descent() + valueAscent) / 2.0F;
                drawRotatedText(canvas, exposureLabel, valueX, exposureRect.centerY(), valueBaseline);
            }
            // Mirror button: a dark circle and a double-headed arrow 24 units long, in the accent
            // color while mirrorEnabled is set.
            if (showFocusButton) {
                RectF focusRect = accessoryBounds2;
                if (!focusRect.isEmpty()) {
                    int baseColor = mirrorEnabled ? theme.colorFor("accent_selected", "#FFF2C94C") : -1;
                    int arrowColor = pressedColor(flipButton2, baseColor);
                    Paint.Style fill = Paint.Style.FILL;
                    paint.setStyle(fill);
                    paint.setColor(Color.argb(184, 0, 0, 0));
                    canvas.drawCircle(focusRect.centerX(), focusRect.centerY(), focusRect.width() / 2.0F, paint);
                    int focusSave = saveRotatedCanvas(canvas, focusRect);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeWidth(2.2F * unit * controlScale);
                    paint.setColor(arrowColor);
                    float halfLength = unit * 12.0F;
                    float left = focusRect.centerX() - controlScale * halfLength;
                    float right = halfLength * controlScale + focusRect.centerX();
                    float centerY = focusRect.centerY();
                    canvas.drawLine(left, centerY, right, centerY, paint);
                    // Arrow heads on both ends of the line
                    Path heads = new Path();
                    float head = unit * 5.0F;
                    float arm = controlScale * head;
                    heads.moveTo(left, centerY);
                    heads.lineTo(arm + left, centerY - arm);
                    heads.moveTo(left, centerY);
                    heads.lineTo(left + arm, arm + centerY);
                    heads.moveTo(right, centerY);
                    heads.lineTo(right - arm, centerY - arm);
                    heads.moveTo(right, centerY);
                    heads.lineTo(right - arm, arm + centerY);
                    canvas.drawPath(heads, paint);
                    paint.setStrokeCap(Paint.Cap.BUTT);
                    paint.setStrokeJoin(Paint.Join.MITER);
                    paint.setStyle(fill);
                    canvas.restoreToCount(focusSave);
                }
            }
            if (hasThirdControl) {
                RectF galleryRect = bottomCenterRect;
                if (!galleryRect.isEmpty()) {
                    // Negatives gallery: alpha 122 when neither galleryPending nor
                    // galleryAvailable is set, otherwise 255. The circle background uses 184/255
                    // of that, so 122 gives 88, and the icon is tinted white at the same alpha.
                    int alpha = Fingerprints.pressedAlpha(!galleryPending && !galleryAvailable ? 122 : 255,
                            negativeButton.isPressed());
                    paint.setColor(Color.argb(Math.round(alpha * 184.0F / 255.0F), 0, 0, 0));
                    canvas.drawCircle(galleryRect.centerX(), galleryRect.centerY(), galleryRect.width() / 2.0F, paint);
                    Bitmap bitmap = loader.load("UIAssets/Gallery/icon_negatives_gallery.png");
                    int gallerySave = saveRotatedCanvas(canvas, galleryRect);
                    if (bitmap != null) {
                        drawTintedBitmap(canvas, bitmap,
                                squareAround(galleryRect.centerX(), galleryRect.centerY(), 31.2F * unit * controlScale),
                                Color.argb(alpha, 255, 255, 255));
                    }
                    // Strike through the icon while the gallery is unavailable
                    if (!galleryAvailable) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        paint.setStrokeWidth(2.5F * unit * controlScale);
                        paint.setColor(Color.argb(alpha, 255, 255, 255));
                        // The strike runs at 42 degrees through the centre, 15.5 units each way.
                        double angle = Math.toRadians(42.0);
                        float halfLength = 15.5F * unit * controlScale;
                        float dx = (float) Math.cos(angle) * halfLength;
                        float dy = (float) Math.sin(angle) * halfLength;
                        canvas.drawLine(galleryRect.centerX() - dx, galleryRect.centerY() - dy,
                                galleryRect.centerX() + dx, galleryRect.centerY() + dy, paint);
                        paint.setStrokeCap(Paint.Cap.BUTT);
                        paint.setStyle(Paint.Style.FILL);
                    }
                    canvas.restoreToCount(gallerySave);
                }
            }
            if (dividerView.getVisibility() == 0) {
                RectF shotsRect = bottomRightRect;
                if (!shotsRect.isEmpty()) {
                    // Film-roll badge: a pill with a shadow and a hairline border, an aperture
                    // glyph of six blades 15 units from the left, and the remaining-shots text at
                    // 27 units with tabular figures.
                    float radius = shotsRect.height() / 2.0F;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(158, 0, 0, 0));
                    float onePixel = unit * 1.0F;
                    paint.setShadowLayer(shadowRadius, 0.0F, onePixel, Color.argb(166, 0, 0, 0));
                    canvas.drawRoundRect(shotsRect, radius, radius, paint);
                    paint.clearShadowLayer();
                    Paint.Style stroke = Paint.Style.STROKE;
                    paint.setStyle(stroke);
                    paint.setStrokeWidth(onePixel);
                    paint.setColor(Color.argb(41, 255, 255, 255));
                    RectF border = new RectF(shotsRect);
                    float halfPixel = unit * 0.5F;
                    border.inset(halfPixel, halfPixel);
                    canvas.drawRoundRect(border, radius, radius, paint);
                    float apertureX = unit * 15.0F + shotsRect.left;
                    float apertureY = shotsRect.centerY();
                    float apertureRadius = unit * 5.2F;
                    paint.setStyle(stroke);
                    paint.setStrokeWidth(1.15F * unit);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setColor(-1);
                    canvas.drawCircle(apertureX, apertureY, apertureRadius, paint);
                    for (int blade = 0; blade < 6; blade++) {
                        double start = ConstantLookups.interpolateDouble(blade, 3.141592653589793, 3.0,
                                -1.5707963267948966);
                        double end = start + 1.0471975511965976;
                        canvas.drawLine(
                                ConstantLookups.scaleOffsetFloat((float) Math.cos(start), apertureRadius, 0.9F, apertureX),
                                ConstantLookups.scaleOffsetFloat((float) Math.sin(start), apertureRadius, 0.9F, apertureY),
                                ConstantLookups.scaleOffsetFloat((float) Math.cos(end), apertureRadius, 0.32F, apertureX),
                                ConstantLookups.scaleOffsetFloat((float) Math.sin(end), apertureRadius, 0.32F, apertureY),
                                paint);
                    }
                    paint.setStrokeCap(Paint.Cap.BUTT);
                    Paint.Style fill = Paint.Style.FILL;
                    paint.setStyle(fill);
                    text.setTypeface(Typeface.create("sans-serif", 1));
                    text.setTextSize(unit * 12.0F);
                    text.setTextAlign(Paint.Align.LEFT);
                    text.setColor(-1);
                    text.setFontFeatureSettings("tnum");
                    text.setShadowLayer(shadowRadius, 0.0F, onePixel, Color.argb(166, 0, 0, 0));
                    float shotsAscent = text.ascent();
                    float shotsBaseline = apertureY - (text.descent() + shotsAscent) / 2.0F;
                    canvas.drawText(getRemainingShotsText(), 27.0F * unit + shotsRect.left, shotsBaseline, text);
                    text.clearShadowLayer();
                    text.setFontFeatureSettings(null);
                    text.setTextAlign(Paint.Align.CENTER);
                    paint.setStyle(fill);
                }
            }
            // Resets the shared paint state that this section may have changed.
            text.setTextAlign(Paint.Align.CENTER);
            paint.setColorFilter(null);
            paint.setAlpha(255);
            paint.setPathEffect(null);
        }
        // Self-timer: countdown digits 52 units tall in a 39-unit dark disc at the preview centre,
        // rotated with the controls.
        if (countdownSeconds > 0 && !bounds.isEmpty()) {
            int viewWidth = getWidth();
            getHeight();
            float unit = computeTextSize(viewWidth);
            float centerX = bounds.centerX();
            float centerY = bounds.centerY();
            int countdownSave = canvas.save();
            if (Math.abs(rotationDegrees) > 0.001F) {
                canvas.rotate(rotationDegrees, centerX, centerY);
            }
            Paint.Style fill = Paint.Style.FILL;
            paint.setStyle(fill);
            paint.setColor(Color.argb(148, 0, 0, 0));
            canvas.drawCircle(centerX, centerY, 39.0F * unit, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5F * unit);
            paint.setColor(Color.argb(128, 255, 255, 255));
            canvas.drawCircle(centerX, centerY, 38.0F * unit, paint);
            paint.setStyle(fill);
            text.setTypeface(Typeface.create("sans-serif", 0));
            text.setTextSize(52.0F * unit);
            text.setTextAlign(Paint.Align.CENTER);
            text.setLetterSpacing(0.0F);
            text.setColor(-1);
            text.setShadowLayer(unit * 2.0F, 0.0F, unit, Color.argb(192, 0, 0, 0));
            float ascent = text.ascent();
            float baseline = centerY - (text.descent() + ascent) / 2.0F;
            canvas.drawText(Integer.toString(countdownSeconds), centerX, baseline, text);
            text.clearShadowLayer();
            canvas.restoreToCount(countdownSave);
        }
        // The scope panel and the caption are drawn inside the preview clip, if one is active.
        drawScopePanel(canvas);
        drawCaption(canvas);
        if (clipPreview) {
            canvas.restoreToCount(save);
        }
        boolean isAnimating = this.animating;
        int frames = this.animationFrames;
        // Keeps redrawing on every frame while animating or while captures are saving, so onDraw's
        // spinners keep turning.
        if (isAnimating || frames > 0) {
            postInvalidateOnAnimation();
        }
        int menuVisible;
        if (menuView.getVisibility() == 0) {
            menuVisible = 1;
        } else {
            menuVisible = 0;
        }
        int dismissVisible;
        if (dismissAction.getVisibility() == 0) {
            dismissVisible = 1;
        } else {
            dismissVisible = 0;
        }
        int settingsVisible;
        if (settingsAction.getVisibility() == 0) {
            settingsVisible = 1;
        } else {
            settingsVisible = 0;
        }
        // Visible context children in drawing order; the dismiss action brings the settings action
        // with it, and the caption (settingsAction here) comes last
        int count = (dismissVisible != 0 ? 2 : 0) + menuVisible + settingsVisible;
        // Example: all three visible gives order [1, 2, 3, 4]; the menu hidden with the scrim and
        // caption visible gives [2, 3, 4].
        int[] order = new int[count];
        int next;
        if (menuVisible != 0) {
            order[0] = 1;
            next = 1;
        } else {
            next = 0;
        }
        if (dismissVisible != 0) {
            int second = next + 1;
            order[next] = 2;
            next += 2;
            order[second] = 3;
        }
        if (settingsVisible != 0) {
            order[next] = 4;
        }
        for (int k = 0; k < count; k++) {
            // Slot 0 is the menu, 1 the dismiss action, 2 the settings action and 3 the caption;
            // any other slot draws nothing. Each drawing flag is true only for the duration of its
            // own drawChild call (see drawChild, which skips these children otherwise).
            int slot = ButtonIdMapper.ordinal(order[k]);
            if (slot != 0) {
                if (slot != 1) {
                    if (slot != 2) {
                        if (slot == 3) {
                            drawingFourthChild = true;
                            drawChild(canvas, settingsAction, getDrawingTime());
                            drawingFourthChild = false;
                        }
                    } else {
                        drawingThirdChild = true;
                        drawChild(canvas, contextSettingsAction, getDrawingTime());
                        drawingThirdChild = false;
                    }
                } else {
                    bottomDialEnabled = true;
                    drawChild(canvas, dismissAction, getDrawingTime());
                    bottomDialEnabled = false;
                }
            } else {
                drawingFirstChild = true;
                drawChild(canvas, menuView, getDrawingTime());
                drawingFirstChild = false;
            }
        }
        View indicator = this.captureIndicator;
        // The shield is drawn last, through super.drawChild because this class's drawChild skips
        // it, and after the clip was restored, so it covers the preview.
        if (indicator.getVisibility() == 0 && indicator.getAlpha() > 0.001F) {
            super.drawChild(canvas, indicator, getDrawingTime());
        }
    }

    public final void drawOverlay(Canvas canvas) {
        // drawing is set before the shield check, so while the shield shows the overlay also stays
        // skipped for the rest of the frame.
        if (drawing) return;
        drawing = true;
        if (isCaptureIndicatorVisible()) return;
        // Zoom ratio of at least 1, with scaleY floored at 0.5.
        float previewAspect = Math.max(1f, scaleX / Math.max(0.5f, scaleY));

        if (isZoomed()) {
            float textScale = computeTextSize(getWidth());
            float innerWidth = Math.max(1, previewBounds.width() - GRID_MARGIN_DP * textScale);
            float innerHeight = Math.max(1, previewBounds.height() - GRID_MARGIN_DP * textScale);

            // Mask: the preview less 48 units each way, divided by the zoom and centred. Example:
            // 1014 x 1352 px at unit 2.75 gives 882 x 1220, and zoom 2 gives a 441 x 610 mask.
            float maskHalfW = innerWidth / previewAspect / 2;
            float maskHalfH = innerHeight / previewAspect / 2;
            RectF maskRect = new RectF(
                previewBounds.centerX() - maskHalfW, previewBounds.centerY() - maskHalfH,
                previewBounds.centerX() + maskHalfW, previewBounds.centerY() + maskHalfH
            );

            int save = canvas.save();
            canvas.clipRect(previewBounds);

            // An even-odd fill of the preview rect plus the mask rect darkens only the area
            // outside the mask.
            Path overlayPath = new Path();
            overlayPath.setFillType(Path.FillType.EVEN_ODD);
            overlayPath.addRect(previewBounds, Path.Direction.CW);

            // The corner radius is 18 units or a quarter of the shorter mask side, whichever is
            // smaller.
            float cornerRadius = Math.min(GRID_RADIUS_DP * textScale,
                Math.min(maskRect.width(), maskRect.height()) / 4);
            overlayPath.addRoundRect(maskRect, cornerRadius, cornerRadius, Path.Direction.CW);

            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(ZOOM_MASK_COLOR);
            canvas.drawPath(overlayPath, strokePaint);

            // Mask border
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1.6f * textScale);
            strokePaint.setColor(Color.WHITE);
            canvas.drawRoundRect(maskRect, cornerRadius, cornerRadius, strokePaint);

            // Grid lines inside mask
            strokePaint.setStrokeWidth(Math.max(1, textScale));
            strokePaint.setColor(Color.argb(GRID_ALPHA, 255, 255, 255));
            if (gridEnabled) {
                int clipSave = canvas.save();
                Path gridClipPath = new Path();
                gridClipPath.addRoundRect(maskRect, cornerRadius, cornerRadius, Path.Direction.CW);
                canvas.clipPath(gridClipPath);
                for (int r = 1; r <= 2; r++) {
                    float gx = maskRect.left + maskRect.width() * r / 3;
                    float gy = maskRect.top + maskRect.height() * r / 3;
                    canvas.drawLine(gx, maskRect.top, gx, maskRect.bottom, strokePaint);
                    canvas.drawLine(maskRect.left, gy, maskRect.right, gy, strokePaint);
                }
                canvas.restoreToCount(clipSave);
            }

            // Label badge above mask
            String fpsText = fpsLabel + "mm";
            textPaint.setTypeface(Typeface.create("sans-serif-rounded", Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(14 * textScale);
            float textWidth = textPaint.measureText(fpsText);
            // The badge shows fpsLabel followed by "mm", 15 units above the mask but never higher
            // than 12 units below the preview top.
            float badgeY = Math.max(previewBounds.top + 12 * textScale, maskRect.top - FPS_BADGE_GAP_DP * textScale);

            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(Color.argb(138, 0, 0, 0));
            float pad = 7 * textScale;
            canvas.drawRoundRect(
                maskRect.centerX() - textWidth / 2 - pad, badgeY - 11 * textScale,
                maskRect.centerX() + textWidth / 2 + pad, badgeY + pad,
                3 * textScale, 3 * textScale, strokePaint
            );
            textPaint.setColor(Color.WHITE);
            canvas.drawText(fpsText, maskRect.centerX(), badgeY + 4 * textScale, textPaint);
            strokePaint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(save);
        }

        // Rule-of-thirds grid and level indicator
        if (!previewBounds.isEmpty() && (gridEnabled || active)) {
            int save = canvas.save();
            canvas.clipRect(previewBounds);

            // Full-preview grid when not zoomed
            if (gridEnabled && !isZoomed()) {
                strokePaint.setStyle(Paint.Style.STROKE);
                float gridTextScale = computeTextSize(getWidth());
                strokePaint.setStrokeWidth(Math.max(1, gridTextScale));
                strokePaint.setColor(Color.argb(GRID_ALPHA, 255, 255, 255));
                // Lines at one and two thirds of the preview width and height.
                float cellW = previewBounds.width() / 3;
                float cellH = previewBounds.height() / 3;
                for (int i = 1; i <= 2; i++) {
                    float gx = previewBounds.left + cellW * i;
                    float gy = previewBounds.top + cellH * i;
                    canvas.drawLine(gx, previewBounds.top, gx, previewBounds.bottom, strokePaint);
                    canvas.drawLine(previewBounds.left, gy, previewBounds.right, gy, strokePaint);
                }
            }

            if (active && angleValid && indicatorStyle != 0) {
                float reticleScale = computeTextSize(getWidth());
                float cx = previewBounds.centerX();
                float cy = previewBounds.centerY();
                int rollSave = saveRotatedCanvas(canvas, previewBounds);

                // Blend from white towards yellow as the level fraction grows
                int targetColor = Color.rgb(255, 204, 0);
                float t = Math.max(0f, Math.min(1f, fraction));
                // Per-channel mix: fraction 0.5 gives (255, 230, 128), and 1 gives full yellow.
                int color = Color.argb(
                    Math.round((Color.alpha(targetColor) - Color.alpha(Color.WHITE)) * t + (float) Color.alpha(Color.WHITE)),
                    Math.round((Color.red(targetColor) - Color.red(Color.WHITE)) * t + (float) Color.red(Color.WHITE)),
                    Math.round((Color.green(targetColor) - Color.green(Color.WHITE)) * t + (float) Color.green(Color.WHITE)),
                    Math.round((Color.blue(targetColor) - Color.blue(Color.WHITE)) * t + (float) Color.blue(Color.WHITE)));
                // Roll style: two horizon segments with a gap in the middle, plus a 44-unit line
                // tilted by -angleRadians.
                if (indicatorStyle == LEVEL_STYLE_ROLL) {
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeCap(Paint.Cap.ROUND);
                    strokePaint.setStrokeWidth(1 * reticleScale);
                    strokePaint.setColor(color);
                    float hLeft = ROLL_HORIZONTAL_HALF_DP * reticleScale;
                    float hRight = ROLL_HORIZONTAL_GAP_DP * reticleScale;
                    canvas.drawLine(cx - hLeft, cy, cx - hRight, cy, strokePaint);
                    canvas.drawLine(cx + hRight, cy, cx + hLeft, cy, strokePaint);
                    double rollRad = -angleRadians;
                    float rx = (float) Math.cos(rollRad) * (ROLL_RING_RADIUS_DP * reticleScale);
                    float ry = (float) Math.sin(rollRad) * (ROLL_RING_RADIUS_DP * reticleScale);
                    canvas.drawLine(cx - rx, cy - ry, cx + rx, cy + ry, strokePaint);
                } else {
                    float glowAlpha = Color.alpha(color);
                    int glowAlphaFinal = Math.max(0, Math.min(255, Math.round((fraction * 0.28f + 0.72f) * glowAlpha)));
                    int glowColor = Color.argb(glowAlphaFinal, Color.red(color), Color.green(color), Color.blue(color));
                    drawCrosshair(cx, cy, reticleScale, glowColor, canvas);
                    drawCrosshair(ConstantLookups.scaleOffsetFloat(levelPitch, CROSSHAIR_ARM_DP, reticleScale, cx), ConstantLookups.scaleOffsetFloat(levelYaw, CROSSHAIR_ARM_DP, reticleScale, cy), reticleScale, color, canvas);
                }
                canvas.restoreToCount(rollSave);
                strokePaint.setStrokeCap(Paint.Cap.BUTT);
            }

            strokePaint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(save);
        }

        // AF/AE focus reticle
        if (!Float.isFinite(exposureValue) || !Float.isFinite(accessoryValue)
            || !previewBounds.contains(exposureValue, accessoryValue)) {
            return;
        }
        float s = computeTextSize(getWidth());
        boolean isLocked = aeAfLockState == 5;
        int reticleColor = isLocked
            ? AF_RETICLE_LOCKING_COLOR
            : cameraController.colorFor("accent_selected", "#FFF2C94C");
        float halfBox = AF_BOX_RADIUS_DP * s;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1, AF_RETICLE_STROKE_DP * s));
        strokePaint.setColor(reticleColor);
        canvas.drawRoundRect(
            exposureValue - halfBox, accessoryValue - halfBox,
            exposureValue + halfBox, accessoryValue + halfBox,
            3 * s, 3 * s, strokePaint
        );
        strokePaint.setStyle(Paint.Style.FILL);

        // Lock label and reticle
        if (aeAfLockState != 1) {
            String label = getLockStateText();
            textPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            textPaint.setTextSize(10 * s);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(reticleColor);
            canvas.drawText(label, exposureValue, accessoryValue - AF_LABEL_OFFSET_DP * s, textPaint);

            float reticleCx = exposureValue;
            float reticleCy = accessoryValue - 37.5f * s;
            strokePaint.setColor(reticleColor);
            strokePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(reticleCx, reticleCy, 3.25f * s, strokePaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(Math.max(1, 1.15f * s));
            for (int tick = 0; tick < AF_RETICLE_TICK_COUNT; tick++) {
                double angle = tick * Math.PI / 4.0;
                float innerR = AF_RETICLE_TICK_INNER_DP * s;
                float outerR = AF_RETICLE_TICK_OUTER_DP * s;
                canvas.drawLine(
                    reticleCx + (float) Math.cos(angle) * innerR, reticleCy + (float) Math.sin(angle) * innerR,
                    reticleCx + (float) Math.cos(angle) * outerR, reticleCy + (float) Math.sin(angle) * outerR,
                    strokePaint
                );
            }
            strokePaint.setStyle(Paint.Style.FILL);

            // EV slider when not locked
            if (!isLocked && (aeAfLockState == 2 || aeAfLockState == 3 || animated)) {
                float sliderX = exposureValue + 43 * s;
                strokePaint.setColor(Color.argb(AF_SLIDER_ALPHA,
                    Color.red(reticleColor), Color.green(reticleColor), Color.blue(reticleColor)));
                strokePaint.setStrokeWidth(Math.max(1, s));
                float trackHalf = 37 * s;
                canvas.drawRoundRect(
                    sliderX - s * 0.5f, accessoryValue - trackHalf,
                    sliderX + s * 0.5f, accessoryValue + trackHalf,
                    s * 0.5f, s * 0.5f, strokePaint
                );
                float clippedEv = Math.max(-3f, Math.min(3f, exposureValue2));
                float handleY = accessoryValue - clippedEv / 3f * EV_STEP_PX * s;
                strokePaint.setColor(reticleColor);
                canvas.drawCircle(sliderX, handleY, EV_HANDLE_RADIUS_DP * s, strokePaint);
            }
        }
    }


    public final boolean isZoomed() {
        return overlayVisible && !previewBounds.isEmpty()
                && scaleX / Math.max(0.5f, scaleY) > 1.001f;
    }


    public final void drawRotatedText(Canvas canvas, String text, float cx, float cy, float y) {
        int save = canvas.save();
        if (Math.abs(rotationDegrees) > 0.001f) canvas.rotate(rotationDegrees, cx, cy);
        canvas.drawText(text, cx, y, textPaint);
        canvas.restoreToCount(save);
    }


    public final void drawSpinner(Canvas canvas, float cx, float cy, float radius, int color, float strokeWidth) {
        long ms = SystemClock.uptimeMillis();
        float startAngle = (ms % 900) / 900f * 360f;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(color);
        canvas.drawArc(squareAround(cx, cy, radius * 2), startAngle - 90f, 258f, false, strokePaint);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStyle(Paint.Style.FILL);
    }


    public final void drawTintedBitmap(Canvas canvas, Bitmap bitmap, RectF destRect, int tintColor) {
        Paint tintPaint = strokePaint;
        tintPaint.setAlpha(Color.alpha(tintColor));
        tintPaint.setColorFilter(new PorterDuffColorFilter(
            Color.rgb(Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor)),
            PorterDuff.Mode.SRC_IN
        ));
        canvas.drawBitmap(bitmap, null, destRect, tintPaint);
        tintPaint.setColorFilter(null);
        tintPaint.setAlpha(255);
    }


    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = getWidth();
        getHeight();
        float scale = computeTextSize(viewWidth);
        UiContract theme = this.cameraController;
        int foreground = theme.colorFor("foreground_primary", "#FFFFFFFF");
        int muted = theme.colorFor("foreground_secondary", "#A6FFFFFF");
        int disabled = theme.colorFor("foreground_disabled", "#4DFFFFFF");
        int a = Math.max(0, Math.min(255, Math.round((1.0f - this.adjustmentProgress) * 255.0f)));
        int argb = withAlpha(foreground, a);
        withAlpha(muted, a);
        int argb3 = withAlpha(disabled, a);
        Paint paint = this.strokePaint;
        if (!this.expanded && a > 0) {
            int disabled2 = gridVisible ? argb : withAlpha(Color.argb(56, 255, 255, 255), a);
            RectF flashRect = this.flashRect;
            int color = !enabled ? argb3 : disabled2;
            int pressedColor = pressedColor(flashButton, color);
            int checkpoint = saveScaledCanvas(canvas, flashRect);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(2.2f * scale);
            paint.setColor(pressedColor);
            RectF rectAround = rectAround(flashRect.centerX() - (4.0f * scale), flashRect.centerY() - (3.5f * scale), 28.0f * scale,
                    21.5f * scale);
            RectF rectAround2 = rectAround(flashRect.centerX() + (4.0f * scale), flashRect.centerY() + (3.5f * scale), 28.0f * scale,
                    21.5f * scale);
            // The back card is clipped around the front card so the two outlines don't overlap.
            Path path = new Path();
            RectF rectF = new RectF(rectAround2);
            rectF.inset(-1.6f * scale, -1.6f * scale);
            path.addRoundRect(rectF, 4.0f * scale, 4.0f * scale, Path.Direction.CW);
            int saveCount = canvas.save();
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.rotate(-8.0f, rectAround.centerX(), rectAround.centerY());
            canvas.drawRoundRect(rectAround, 3.0f * scale, 3.0f * scale, paint);
            canvas.restoreToCount(saveCount);
            canvas.drawRoundRect(rectAround2, 3.0f * scale, 3.0f * scale, paint);
            canvas.drawCircle(rectAround2.left + (6.5f * scale), rectAround2.top + (5.5f * scale), 1.6f * scale, paint);
            Path path2 = new Path();
            path2.moveTo(rectAround2.left + (3.0f * scale), rectAround2.bottom - (4.0f * scale));
            path2.lineTo(rectAround2.left + (9.0f * scale), rectAround2.top + (10.0f * scale));
            path2.lineTo(rectAround2.left + (13.0f * scale), rectAround2.top + (14.0f * scale));
            path2.lineTo(rectAround2.left + (18.0f * scale), rectAround2.top + (9.0f * scale));
            path2.lineTo(rectAround2.right - (3.0f * scale), rectAround2.bottom - (4.0f * scale));
            canvas.drawPath(path2, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.MITER);
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(checkpoint);
        }
        if (!this.expanded && a > 0 && doubleExposureButton.getVisibility() == View.VISIBLE) {
            int color3 = pressedColor(doubleExposureButton, this.highlighted ? Color.rgb(255, 205, 74) : this.animated ? argb : argb3);
            int checkpoint2 = saveScaledCanvas(canvas, this.blurBounds);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.4f * scale);
            paint.setColor(color3);
            canvas.drawCircle((this.blurBounds.centerX() - (6.0f * scale)), this.blurBounds.centerY(), (11.5f * scale), paint);
            canvas.drawCircle((this.blurBounds.centerX() + (6.0f * scale)), this.blurBounds.centerY(), (11.5f * scale), paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(checkpoint2);
        }
        if (this.expanded && a > 0) {
            drawIconButton(canvas, colorButton, colorRect, "UIAssets/Filters/Controls/icon_vcolor_normal.png", a, scale);
            drawIconButton(canvas, antishakeButton, antishakeRect,
                    "UIAssets/Settings/Capture/icon_o_antishake" + cameraState.height + ".png", a, scale);
            drawIconButton(canvas, driveModeButton, driveModeRect,
                    cameraState.layerIndex == 2 ? "UIAssets/Gallery/icon_lpa_livephoto.png" : "UIAssets/Gallery/icon_lpa_photo.png", a, scale);
            if (apertureButton.getVisibility() == View.VISIBLE) {
                drawFlashIcon(scale, pressedColor(apertureButton, (flashOn && cameraState.isEnabled(ToolbarShortcut.FLASH)) ? argb : argb3), canvas,
                        apertureRect);
            }
        } else if (!this.expanded && a > 0) {
            int color2 = pressedColor(audioButton2, enabled ? argb : argb3);
            int checkpoint3 = saveScaledCanvas(canvas, audioBounds);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(2.2f * scale);
            paint.setColor(color2);
            canvas.drawArc(squareAround(audioBounds.centerX(), audioBounds.centerY(), 29.0f * scale), -54.0f, 324.0f, false, paint);
            Path path3 = new Path();
            path3.moveTo(audioBounds.centerX() + (3.0f * scale), audioBounds.centerY() - (14.5f * scale));
            path3.lineTo(audioBounds.centerX() - (2.0f * scale), audioBounds.centerY() - (18.0f * scale));
            path3.lineTo(audioBounds.centerX() - (2.0f * scale), audioBounds.centerY() - (11.0f * scale));
            path3.close();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path3, paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(audioBounds.centerX(), audioBounds.centerY(), audioBounds.centerX(), audioBounds.centerY() - (7.5f * scale), paint);
            canvas.drawLine(audioBounds.centerX(), audioBounds.centerY(), audioBounds.centerX() - (6.0f * scale),
                    audioBounds.centerY() + (2.0f * scale), paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(checkpoint3);
            drawFlashIcon(scale, pressedColor(apertureButton, (enabled && flashOn) ? argb : argb3), canvas, apertureRect);
        }
        if (a > 0 && formatButton.getVisibility() == View.VISIBLE) {
            RectF rectF2 = this.formatRect;
            int color4 = pressedColor(formatButton, enabled ? argb : argb3);
            int checkpoint4 = saveScaledCanvas(canvas, rectF2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(FORMAT_ICON_STROKE * scale);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color4);
            float f2 = FORMAT_ICON_CELL * scale;
            float f3 = FORMAT_ICON_GAP * scale;
            float f4 = rectF2.centerX() - f2;
            float f5 = f3 / 2.0f;
            float f6 = f4 - f5;
            float centerY = (rectF2.centerY() - f2) - f5;
            // 2x2 grid of rounded cells
            for (int i = 0; i < 2; i++) {
                for (int i2 = 0; i2 < 2; i2++) {
                    float f7 = (f2 + f3) * i2 + f6;
                    float f8 = (f2 + f3) * i + centerY;
                    canvas.drawRoundRect(new RectF(f7, f8, f7 + f2, f2 + f8), FORMAT_ICON_CORNER * scale, FORMAT_ICON_CORNER * scale, paint);
                }
            }
            paint.setStrokeJoin(Paint.Join.MITER);
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(checkpoint4);
        }
        if (a > 0 && this.flipButton.getVisibility() == 0) {
            RectF rectF3 = this.bottomBounds2;
            int color5 = pressedColor(this.flipButton, this.enabled ? argb : argb3);
            int checkpoint5 = saveScaledCanvas(canvas, rectF3);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(2.2f * scale);
            paint.setColor(color5);
            canvas.translate(rectF3.centerX(), rectF3.centerY());
            canvas.scale(scale, scale);
            paint.setStrokeWidth(2.2f);
            Path path4 = new Path();
            path4.moveTo(-14.0f, -8.5f);
            path4.lineTo(-8.0f, -8.5f);
            path4.lineTo(-6.5f, -12.0f);
            path4.lineTo(6.5f, -12.0f);
            path4.lineTo(8.0f, -8.5f);
            path4.lineTo(14.0f, -8.5f);
            path4.quadTo(18.0f, -8.5f, 18.0f, -4.5f);
            path4.lineTo(18.0f, 8.0f);
            path4.quadTo(18.0f, 12.0f, 14.0f, 12.0f);
            path4.lineTo(-14.0f, 12.0f);
            path4.quadTo(-18.0f, 12.0f, -18.0f, 8.0f);
            path4.lineTo(-18.0f, -4.5f);
            path4.quadTo(-18.0f, -8.5f, -14.0f, -8.5f);
            path4.close();
            canvas.drawPath(path4, paint);
            RectF rectF4 = new RectF(-7.0f, -6.0f, 7.0f, 8.0f);
            // Two arrowed arcs, the second one rotated by half a turn.
            for (int i3 = 0; i3 < 2; i3++) {
                int saveCount2 = canvas.save();
                canvas.rotate(i3 * 180.0f, 0.0f, 1.0f);
                canvas.drawArc(rectF4, 205.0f, 130.0f, false, paint);
                Path path5 = new Path();
                path5.moveTo(6.34f, -1.96f);
                path5.lineTo(6.88f, -5.53f);
                path5.lineTo(3.25f, -3.84f);
                path5.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path5, paint);
                paint.setStyle(Paint.Style.STROKE);
                canvas.restoreToCount(saveCount2);
            }
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.MITER);
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(checkpoint5);
        }
        ResourceBitmapLoader bitmapLoader = this.bitmapLoader;
        if (this.expanded && !(menuProgress <= 0.001f)) {
            int round = Math.round(menuProgress * 255.0f);
            float f9 = menuProgress * 0.04f + 0.96f;
            canvas.save();
            RectF[] rectFArr = buttonRects;
            RectF firstRect = rectFArr[0];
            float inset = leftInset;
            canvas.scale(f9, f9, availableWidth(getWidth()) / 2.0f + inset,
                    firstRect.isEmpty() ? (27.0f * scale + computePanelLayout(getWidth(), scale, getHeight()).top) : firstRect.centerY());
            // Entries are indices into buttonRects. Values outside 0..3 and options whose
            // rect is empty are skipped, and a duplicate index is drawn twice.
            for (Integer num : cameraState.secondaryItems) {
                int intValue = num;
                if (intValue >= 0 && intValue < rectFArr.length) {
                    RectF rectF5 = rectFArr[intValue];
                    if (!rectF5.isEmpty()) {
                        boolean isActive = intValue == cameraState.height;
                        paint.setColor(isActive ? Color.argb(round, 255, 255, 255) : Color.argb(Math.round(round * 0.92f), 31, 31, 31));
                        canvas.drawCircle(rectF5.centerX(), rectF5.centerY(), 20.0f * scale, paint);
                        Bitmap load = bitmapLoader
                                .load(intValue == 0 ? "UIAssets/Common/Selection/icon_noneswitch.png" : Messages.ShapeFactory.indexedKey(intValue, "UIAssets/Settings/Capture/icon_antishake", ".png"));
                        if (load != null) {
                            RectF rectAround3 = rectAround(rectF5.centerX(), rectF5.centerY(), 24.0f * scale, 24.0f * scale);
                            int checkpoint6 = saveRotatedCanvas(canvas, rectF5);
                            drawTintedBitmap(canvas, load, rectAround3, isActive ? Color.argb(round, 0, 0, 0) : Color.argb(round, 255, 255, 255));
                            canvas.restoreToCount(checkpoint6);
                        }
                    }
                }
            }
            canvas.restore();
        }
        if (a > 0 && !this.expanded && focusIndex > 0) {
            drawBadge(canvas, audioBounds, Integer.toString(focusIndex), scale, Fingerprints.pressedAlpha(a, audioButton2.isPressed()));
        }
        if (a > 0 && !this.expanded && orientation == 1) {
            drawBadge(canvas, this.blurBounds, "1/2", scale, Fingerprints.pressedAlpha(a, doubleExposureButton.isPressed()));
        }
        if (a > 0 && this.autoMode == 1 && apertureButton.getVisibility() == 0) {
            drawBadge(canvas, apertureRect, "A", scale, Fingerprints.pressedAlpha(a, apertureButton.isPressed()));
        }
        RectF rectF6 = this.afLockRect;
        int checkpoint7 = saveRotatedCanvas(canvas, rectF6);
        paint.setColor(pressedColor(afLockButton, Color.rgb(23, 23, 23)));
        canvas.drawRoundRect(rectF6, 14.0f * scale, 14.0f * scale, paint);
        Bitmap bitmap = (overlayBitmap == null || overlayBitmap.isRecycled()) ? currentBitmap : overlayBitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            // Placeholder picture glyph when no thumbnail is available.
            int color6 = pressedColor(afLockButton, enabled ? Color.rgb(101, 101, 106) : disabled);
            RectF rectAround4 = rectAround(rectF6.centerX(), rectF6.centerY() - scale, 25.5f * scale, 19.5f * scale);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(2.0f * scale);
            paint.setColor(color6);
            canvas.drawRoundRect(rectAround4, 2.5f * scale, 2.5f * scale, paint);
            canvas.drawCircle(rectAround4.left + (7.0f * scale), rectAround4.top + (7.0f * scale), 2.25f * scale, paint);
            Path path6 = new Path();
            path6.moveTo(rectAround4.left + (3.0f * scale), rectAround4.bottom - (4.0f * scale));
            path6.lineTo(rectAround4.left + (9.0f * scale), rectAround4.top + (13.0f * scale));
            path6.lineTo(rectAround4.left + (13.0f * scale), rectAround4.top + (17.0f * scale));
            path6.lineTo(rectAround4.left + (17.0f * scale), rectAround4.top + (11.0f * scale));
            path6.lineTo(rectAround4.right - (3.0f * scale), rectAround4.bottom - (4.0f * scale));
            canvas.drawPath(path6, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.MITER);
            paint.setStyle(Paint.Style.FILL);
        } else {
            // Center-crop the thumbnail into the rounded rect.
            float max = Math.max(rectF6.width() / Math.max(1, bitmap.getWidth()), rectF6.height() / Math.max(1, bitmap.getHeight()));
            float width = rectF6.width() / max;
            float height = rectF6.height() / max;
            Rect rect = new Rect(Math.round((bitmap.getWidth() - width) / 2.0f), Math.round((bitmap.getHeight() - height) / 2.0f),
                    Math.round((bitmap.getWidth() + width) / 2.0f), Math.round((bitmap.getHeight() + height) / 2.0f));
            int saveCount4 = canvas.save();
            Path path7 = new Path();
            path7.addRoundRect(rectF6, 14.0f * scale, 14.0f * scale, Path.Direction.CW);
            canvas.clipPath(path7);
            paint.setAlpha(afLockButton.isEnabled() ? 255 : 76);
            canvas.drawBitmap(bitmap, rect, rectF6, paint);
            paint.setAlpha(255);
            canvas.restoreToCount(saveCount4);
        }
        if (animationFrames > 0) {
            float width2 = rectF6.right - (6.5f * scale);
            float height2 = rectF6.top + (6.5f * scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(209, 0, 0, 0));
            canvas.drawCircle(width2, height2, (21.0f * scale) / 2.0f, paint);
            drawSpinner(canvas, width2, height2, 5.5f * scale, -1, 1.5f * scale);
        }
        canvas.restoreToCount(checkpoint7);
        Bitmap load2 = bitmapLoader.load(cameraIconPath);
        if (load2 != null) {
            RectF rectF7 = this.bottomBounds;
            int checkpoint8 = saveRotatedCanvas(canvas, rectF7);
            drawFadedBitmap(canvas, load2,
                    rectAround(rectF7.centerX(), rectF7.centerY() - scale * 1.0f, CAMERA_ICON_SIZE * scale, CAMERA_ICON_SIZE * scale),
                    Fingerprints.pressedAlpha(enabled ? 255 : 76, cameraPickerButton.isPressed()));
            canvas.restoreToCount(checkpoint8);
        }
        boolean z = this.animating2 || this.animationFrames >= 2;
        int argb4 = z ? Color.argb(184, 255, 255, 255) : this.ringDimmed ? foreground : disabled;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.5f * scale);
        paint.setColor(argb4);
        RectF rectF8 = this.aeLockRect;
        canvas.drawCircle(rectF8.centerX(), rectF8.centerY(), 38.0f * scale, paint);
        paint.setStyle(Paint.Style.FILL);
        int s = this.exposureLocked2 ? 3 : this.expanded ? 2 : 1;
        if (s == 3) {
            paint.setColor(theme.colorFor("recording", "#FFFF453A"));
            float half = (36.0f * scale) / 2.0f;
            canvas.drawRoundRect(rectF8.centerX() - half, rectF8.centerY() - half, rectF8.centerX() + half,
                    half + rectF8.centerY(), 7.0f * scale, 7.0f * scale, paint);
        } else {
            if (s == 2) {
                argb4 = theme.colorFor("recording", "#FFFF453A");
            }
            if (!this.ringDimmed && s == 2) {
                argb4 = Color.argb(76, Color.red(argb4), Color.green(argb4), Color.blue(argb4));
            }
            paint.setColor(argb4);
            canvas.drawCircle(rectF8.centerX(), rectF8.centerY(), 32.5f * scale, paint);
        }
        if (z) {
            drawSpinner(canvas, rectF8.centerX(), rectF8.centerY(), 15.0f * scale, -16777216, 3.0f * scale);
        }
    }
}
