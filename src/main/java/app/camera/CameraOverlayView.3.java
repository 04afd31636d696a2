package app.camera;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import common.MessageBuilder;
import effects.RenderEffects;
import i18n.StringResources;

/**
 * Camera overlay and control view group.
 */
public final class CameraOverlayView extends ViewGroup {
    public static final PathInterpolator EASE_IN_OUT = new PathInterpolator(0.42f, 0f, 0.58f, 1f);
    public static final PathInterpolator DECELERATE_INTERPOLATOR = new PathInterpolator(0f, 0f, 0.58f, 1f);

    public final UiContract cameraController;
    public final GalleryDeleter bitmapLoader;
    public final TextureView previewTexture;
    public final PreviewOverlayView blurTargetView;
    public final TextView hintLabel;
    public final CaptureIndicatorView captureIndicator;
    public final TextView captionView;
    public final QuickControlsView contextMenuView;
    public final View contextDismissAction;
    public final TextView contextSettingsAction;
    public final PreviewOverlayView creatorHUDButton;
    public final PreviewOverlayView audioButton;
    public final PreviewOverlayView flipButton;
    public final PreviewOverlayView flashButton;
    public final PreviewOverlayView formatButton;
    public final PreviewOverlayView cameraPickerButton;
    public final PreviewOverlayView lastButton;
    public final PreviewOverlayView aeLockButton;
    public final PreviewOverlayView afLockButton;
    public final PreviewOverlayView doubleExposureButton;
    public final PreviewOverlayView audioButton2;
    public final PreviewOverlayView apertureButton;
    public final PreviewOverlayView colorButton;
    public final PreviewOverlayView antishakeButton;
    public final PreviewOverlayView driveModeButton;
    public final PreviewOverlayView flipButton2;
    public final PreviewOverlayView accessoryButton;
    public final PreviewOverlayView temperatureButton;
    public final PreviewOverlayView exposureButton;
    public final PreviewOverlayView hintControl;
    public final PreviewOverlayView bottomSecondControl;
    public final PreviewOverlayView leftIconControl;
    public final LinearLayout bottomRow;
    public final Handler handler;
    public final ActionRunnable2 redrawAction;
    public final GestureTracker gestureTracker;
    public final View[] extraButtons = new View[4];
    public final View[] controlViews = new View[5];
    public final View[] bottomRowButtons = new View[3];
    /**
     * 3 is ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG; the paint below uses anti-aliasing only.
     */
    public final Paint bitmapPaint = new Paint(3);
    public final Paint paint = new Paint(1);
    public final RectF previewBounds = new RectF();
    public final RectF hudBounds = new RectF();
    public final RectF panelBounds = new RectF();
    public final RectF dialBounds = new RectF();
    public final RectF thumbnailBounds = new RectF();
    public final RectF labelBounds = new RectF();
    public final RectF badgeBounds = new RectF();
    public final RectF meterBounds = new RectF();
    public final RectF controlBounds = new RectF();
    public final RectF scratchBounds = new RectF();
    public final RectF[] cornerBounds = {new RectF(), new RectF(), new RectF(), new RectF()};
    public final RectF tempBounds = new RectF();
    public SettingsStore buttons;
    public String currentBitmapKey;
    public Bitmap currentBitmap;
    public CameraLibraryMigrator exposureModel;
    public String overlayBitmapPath;
    public Bitmap overlayBitmap;
    public SensorCapabilities focusMode;
    public FeatureSet features;
    public String fpsLabel = "24";
    public String exposureLabel = "0";
    /**
     * NaN marks "no value" here and in accessoryValue; hibernateWorkers resets both to NaN.
     */
    public float exposureValue = Float.NaN;
    public boolean animated;
    public boolean enabled = true;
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
    public float rotationDegrees;
    public float scaleX;
    public float scaleY;
    public int frameRate;
    public int rightInset;
    public int leftInset;
    public boolean overlayVisible;
    public float animatedAlpha = Float.NaN;
    public boolean quickPanelOpen;
    public float menuProgress;
    public boolean drawing;
    public int loadingTicks = 1;
    public LibraryMigration controlState;
    public ControlKind mode;
    public ControlKind activeTouchTarget;
    public ValueAnimator quickPanelAnimator;
    public ValueAnimator controlRotationAnimator;
    public ValueAnimator pulseAnimator;
    public ValueAnimator blinkAnimator;
    public ValueAnimator bounceAnimator;

    @Override
    public final boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The overlay is painted just before the capture indicator or hint label, so children
        // drawn later appear over it. It is skipped while drawing is set.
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
        return drawChildClipped(canvas, child, drawingTime);
    }

    public final int saveScaledCanvas(Canvas canvas, RectF bounds) {
        int count = saveRotatedCanvas(canvas, bounds);
        // Scales content to 0.6875 about the centre on top of the rotation, so 64 px bounds draw
        // as 44 px. The caller restores to the returned count.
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
        // Brings the target into [-180, 180]. Example: 540 becomes 180 and -190 becomes 170.
        float target = degrees % 360.0f;
        if (target > 180.0f) {
            target -= 360.0f;
        }
        if (target < -180.0f) {
            target += 360.0f;
        }
        float start = rotationDegrees;
        // Java's % keeps the dividend's sign, so both wraps are needed to get the shortest signed
        // turn. Example: start 170, target -170 gives -340, wrapped to 20, so the controls turn 20
        // degrees rather than 340.
        float delta = (target - start) % 360.0f;
        if (delta > 180.0f) {
            delta -= 360.0f;
        }
        if (delta < -180.0f) {
            delta += 360.0f;
        }
        // Turns under 0.01 degrees are applied at once instead of starting an animator.
        if (Math.abs(delta) < 0.01f) {
            rotationDegrees = target;
            contextMenuView.setControlRotationDegrees(target);
            invalidate();
            return;
        }
        if (controlRotationAnimator != null) {
            controlRotationAnimator.cancel();
        }
        // The animated end value can leave [-180, 180] (170 + 20 = 190); the normalized target
        // goes to the end listener separately.
        float end = delta + start;
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        controlRotationAnimator = animator;
        animator.setDuration(cameraController.scaledDuration(200L, "control_rotation"));
        animator.setInterpolator(EASE_IN_OUT);
        animator.addUpdateListener(new OverlayUpdateListener(this, 4));
        animator.addListener(new ControlRotationListener(this, target, 0));
        animator.start();
    }

    /**
     * Opens or closes the creator HUD, animated when requested and the view is laid out.
     */
    public final void setCreatorHudExpanded(boolean expand, boolean animate) {
        // The HUD only opens while this view and the settings are both enabled; otherwise a
        // request to expand closes it.
        boolean show = expand && enabled && buttons.enabled;
        // The HUD, the quick panel and an active control are exclusive, so opening the HUD closes
        // the other two. The close paths don't call back into each other, so this doesn't recurse.
        if (show) {
            if (quickPanelOpen) {
                setQuickPanelOpen(false);
            }
            if (mode != null || activeTouchTarget != null) {
                dismissActiveControl();
            }
            postOverlayAction(null);
        }
        // A running animator means hudProgress has not reached its target yet, so the call still
        // goes through to cancel or restart it.
        if (expanded == show && pulseAnimator == null) {
            return;
        }
        expanded = show;
        creatorHUDButton.setSelected(show);
        updatePinnedVisibility();
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        pulseAnimator = null;
        float target = show ? 1.0f : 0.0f;
        // Jumps straight to the target when not laid out, or when already within 0.001 of it.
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

    public final void prepareOverlayRotation(SettingsStore settings,
                                             CameraLibraryMigrator state,
                                             int fps,
                                             SensorCapabilities capabilities,
                                             boolean customization) {
        buttons = settings == null ? new SettingsStore() : new SettingsStore(settings);
        exposureModel = state == null ? new CameraLibraryMigrator() : state;
        // Clamps the rate to 1..240, so the shutter angle and timecode never see 0. Example: 0
        // becomes 1 and 300 becomes 240.
        frameRate = Math.max(1, Math.min(240, fps));
        focusMode = capabilities == null ? SensorCapabilities.EMPTY : capabilities;
        allowCustomization = customization;
        // 0 is View.VISIBLE and 8 is View.GONE.
        int visibility = buttons.enabled ? 0 : 8;
        creatorHUDButton.setVisibility(visibility);
        creatorHUDButton.setEnabled(enabled && buttons.enabled);
        if (!buttons.enabled) {
            setCreatorHudExpanded(false, false);
        }
        // With the settings disabled or no overlays enabled, the control state is dropped.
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
     * Resets the preview state and the preview's content description.
     */
    public final void hibernateWorkers() {
        // Counts resets and returns loading ticks to their starting value of 1.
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
        // While the zoom-aware preview is on, fpsLabel follows the focal code, so a lens label
        // passed here is ignored. Blank labels are ignored too.
        if (!overlayVisible && lensLabel != null && !lensLabel.trim().isEmpty()) {
            fpsLabel = lensLabel;
        }
        // Biases within ±0.05 show as "0" rather than a signed zero. Otherwise the value is signed
        // and uses the default locale, for example -0.7 gives "-0.7".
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
        // Only a different instance recycles the old one, so passing the same bitmap again leaves
        // it in use.
        if (currentBitmap != previewBitmap) {
            recycleBitmap(this.currentBitmap);
            this.currentBitmap = previewBitmap;
            this.invalidate();
        }
        currentBitmapKey = key;
        // Once the preview carries the overlay's key, the separate overlay bitmap is no longer
        // drawn and is released.
        if (key != null && key.equals(this.overlayBitmapPath)) {
            recycleBitmap(this.overlayBitmap);
            this.overlayBitmap = null;
            this.overlayBitmapPath = null;
            this.invalidate();
        }
    }

    public final void setDoubleExposureBarVisible(boolean visible) {
        // The bar needs double exposure allowed, photo mode and an enabled view; any failing
        // condition hides it.
        boolean show = visible && doubleExposureAllowed && !videoMode && enabled;
        bottomRow.setVisibility(show ? 0 : 8);
        if (show) {
            // Brings the bar above its siblings before announcing it for accessibility.
            bottomRow.bringToFront();
            bottomRow.announceForAccessibility(StringResources.getString(getContext(), "camera.double_exposure.title"));
        }
        requestLayout();
    }

    public final int availableWidth(int requestedWidth) {
        // Never below 1, even when the insets exceed the requested width.
        return Math.max(1, requestedWidth - this.leftInset - this.rightInset);
    }

    public final void setPressedButton(int buttonId, boolean pressed) {
        View target = null;
        if (buttonId != 0) {
            // 0 means no button. Unmapped slots leave target null, but the view still invalidates.
            int index = MessageBuilder.toSlot(buttonId);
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
        // setPressed is only called when the state actually changes.
        if (target != null && target.isPressed() != pressed) {
            target.setPressed(pressed);
        }
        invalidate();
    }

    /**
     * Returns the selected pro control for a row, null when the panel has no visible items, or an
     * empty string past the end of the selection.
     */
    public final String getLabel(int index) {
        if (!hasVisiblePanelItems()) return null;
        List<String> controls = buttons.getSelectedProControls();
        return index < controls.size() ? controls.get(index) : "";
    }

    /**
     * Blurs or clears the preview texture and the separate overlay blur target (API 31 and up).
     */
    public final void applyBlur(float blurRadius) {
        // The radius is clamped to 0..1 and scaled to at most 20 dp. Example: 0.5 at density 2
        // gives 20 px, never below 0.1 px. Below API 31 this method has no effect.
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
            Integer iso = (Integer) exposureModel.libraryDir;
            if (iso != null) {
                return Integer.toString(iso.intValue());
            }
        } else if ("shutter".equals(setting)) {
            Double shutter = (Double) exposureModel.ledgerFile;
            if (shutter != null && Double.isFinite(shutter) && !(shutter <= 0.0D)) {
                // Shutter times below 0.75 s show as a fraction, for example 0.004 gives "1/250".
                // Longer times show in seconds, for example 1.5 gives "1.5s". Locale.US keeps the
                // decimal point a dot.
                if (shutter < 0.75D) {
                    return "1/" + Math.max(1L, Math.round(1.0D / shutter.doubleValue()));
                }
                return String.format(Locale.US, "%.1fs", shutter);
            }
        } else if ("white_balance".equals(setting)) {
            Integer whiteBalance = (Integer) exposureModel.transactionDir;
            // Code 1 falls through to "AUTO". Codes 3 and 4 both show "FLUOR", and unlisted codes
            // show as their number.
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
                // The stored value is inverted into metres, for example 0.5 gives "2.0m". Values
                // at or near zero show "INF".
                if (focus <= 0.0001F) {
                    return "INF";
                }
                return String.format(Locale.US, "%.1fm", Float.valueOf(1.0F / focus.floatValue()));
            }
        } else if ("shutter_angle".equals(setting)) {
            Double shutter = (Double) exposureModel.ledgerFile;
            if (shutter != null) {
                // Angle = exposure time × frame rate × 360, capped at 360. Example: 1/48 s at 24
                // fps gives "180d".
                return Math.round(
                        Math.min(
                                360.0D,
                                shutter.doubleValue() * this.frameRate * 360.0D))
                        + "d";
            }
        } else if ("timecode".equals(setting)) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            return BitmapCodec.formatTimecode(frameRate, elapsedRealtime);
        } else if ("audio_meter".equals(setting)) {
            return this.getContext().getString(2131689581);
        } else {
            return "--";
        }
        // A known key with no stored value ends here, which keeps "AUTO" apart from the "--"
        // returned for unknown keys.
        return "AUTO";
    }

    /**
     * Opens or closes the quick panel, animated once the view is laid out.
     */
    public final void setQuickPanelOpen(boolean open) {
        // Opening needs video mode, an enabled view and stabilization support. A call that matches
        // the current state with no animation running does nothing.
        if (open && (!videoMode || !enabled || !features.supports(Feature.STABILIZATION))
                || quickPanelOpen == open && quickPanelAnimator == null) {
            return;
        }
        if (open) {
            // Closes the HUD first so the two panels never show together.
            setCreatorHudExpanded(false, true);
        }
        if (open && (mode != null || activeTouchTarget != null)) {
            dismissActiveControl();
        }
        quickPanelOpen = open;
        if (quickPanelAnimator != null) {
            quickPanelAnimator.cancel();
        }
        updateQuickPanelState();
        float target = open ? 1.0f : 0.0f;
        // Before layout there is nothing to animate, so progress jumps to the target. On close the
        // state is refreshed again once menuProgress has reached 0.
        if (!isLaidOut()) {
            menuProgress = target;
            if (!open) {
                updateQuickPanelState();
            }
            requestLayout();
            invalidate();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(menuProgress, target);
        quickPanelAnimator = animator;
        animator.setDuration(cameraController.scaledDuration(160L, "quick_panel"));
        animator.setInterpolator(DECELERATE_INTERPOLATOR);
        animator.addUpdateListener(new OverlayUpdateListener(this, 0));
        animator.addListener(new ProgressAnimatorListener(this, target, 0));
        animator.start();
    }

    /**
     * Opens the panel item of a row, or the default control of that row when the panel is empty.
     */
    public final void openPanelItem(PanelItemTarget target, int index) {
        // A null label means the panel has no visible items. Row 0 then opens temperature, row 1
        // focal length and any other row exposure. An empty label, past the end of the selection,
        // does nothing.
        String label = getLabel(index);
        if (label == null) {
            if (index == 0) {
                target.owner.selectControl(ControlKind.TEMPERATURE);
                return;
            }
            if (index == 1) {
                target.owner.selectControl(ControlKind.FOCAL_LENGTH);
                return;
            }
            target.owner.selectControl(ControlKind.EXPOSURE);
            return;
        }
        if (!label.isEmpty()) {
            target.openSetting(label);
        }
    }

    public final void setZoomAwarePreview(float x, float y, boolean blur) {
        overlayVisible = blur;
        // Scales are floored at 0.5. With blur on, the label follows the focal code for scaleX.
        scaleX = Math.max(0.5F, x);
        scaleY = Math.max(0.5F, y);
        if (blur) {
            fpsLabel = Integer.toString(CameraMediaUtils.getFocalCode(scaleX));
        }
        invalidate();
    }

    public final int toPixels(float density) {
        // A finite animatedAlpha overrides the display density. It is NaN by default, so normally
        // 20 at density 2.75 gives 55 px.
        float scale = Float.isFinite(this.animatedAlpha) ? this.animatedAlpha : Math.max(0.1F, this.getResources().getDisplayMetrics().density);
        return Math.round(density * scale);
    }

    public final float computeTextSize(int availableWidth) {
        float density = Math.max(0.1F, this.getResources().getDisplayMetrics().density);
        int contentWidth = this.availableWidth(availableWidth);
        if (contentWidth <= 0) {
            throw new IllegalArgumentException("contentWidthPixels must be positive");
        } else if (!Float.isFinite(density) || density <= 0.0F) {
            throw new IllegalArgumentException("density must be finite and positive");
        } else {
            // Text is scaled down only when the content is narrower than 375 dp and never above
            // density. Example: 720 px at density 2.5 is 288 dp, a scale of 0.768, giving 1.92.
            float dpWidth = (float) contentWidth / density;
            float scale = Math.min(1.0F, dpWidth / 375.0F);
            return density * scale;
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        long eventTime = SystemClock.uptimeMillis();
        gestureTracker.process(null, eventTime);
        // Removes the pending redraw so it cannot run after detach.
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
        // Bitmaps are recycled and their keys cleared, so a later setPreviewBitmap doesn't match a
        // stale key.
        recycleBitmap(currentBitmap);
        currentBitmap = null;
        currentBitmapKey = null;
        recycleBitmap(overlayBitmap);
        overlayBitmap = null;
        overlayBitmapPath = null;
        super.onDetachedFromWindow();
    }
}
