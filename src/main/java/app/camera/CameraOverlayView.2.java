package app.camera;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import app.camera.async.TaskRunnable;
import app.camera.mapping.ButtonIdMapper;
import app.camera.strings.StringResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class CameraOverlayView extends ViewGroup {
    /**
     * Cubic curve (0, 0, 0.58, 1), the common ease-out shape; all panel and level animations share
     * it.
     */
    public static final PathInterpolator DECELERATE_INTERPOLATOR = new PathInterpolator(0.0f, 0.0f, 0.58f, 1.0f);
    public int topInset;
    public int bottomInset;
    public String lastLabel;
    public CameraInfo cameraStateListener;
    public int afMode;
    public boolean faceDetectEnabled;
    public ControlKind activeTouchTarget;
    public ControlKind mode;
    public int animationSequence;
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
    public final View[] extraButtons = new View[4];
    public final View[] controlViews = new View[5];
    public final View[] bottomRowButtons = new View[3];
    public final TextView[] doubleExposureViews = new TextView[4];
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
    public final RectF[] buttonRects = {new RectF(), new RectF(), new RectF(), new RectF()};
    public final RectF formatRect = new RectF();
    public final RectF bottomBounds2 = new RectF();
    public final RectF leftIconRect = new RectF();
    public final RectF creatorHudBounds = new RectF();
    public final RectF captionRect = new RectF();
    public final RectF hintRect = new RectF();
    public final RectF bottomExtraRect = new RectF();
    public final RectF bottomSecondRect = new RectF();
    public final RectF badgeBounds = new RectF();
    public final RectF contextBounds = new RectF();
    public final RectF bottomFourthRect = new RectF();
    public final RectF bottomFifthRect = new RectF();
    public double aspectRatio = 0.75d;
    public boolean enabled = true;
    public String captionText = "";
    public int activeIndex = -1;
    public float downX2 = Float.NaN;
    public int aeAfLockState = 1;
    public final TapGestureTracker frameTracker;
    public CameraAssistSettings buttons;
    public int meteringMode;
    public EffectSet cameraState;
    public List availableModes;
    public final UiContract cameraController;
    public final ResourceBitmapLoader bitmapLoader;
    public final CropOverlayView iconProvider;
    public final CaptureIndicatorView captureIndicator;
    public final PreviewOverlayView aeLockButton;
    public final PreviewOverlayView afLockButton;
    public final PreviewOverlayView cameraPickerButton;
    public final PreviewOverlayView flashButton;
    public final PreviewOverlayView doubleExposureButton;
    public final PreviewOverlayView audioButton2;
    public final PreviewOverlayView apertureButton;
    public final TextView captionView;
    public final PreviewOverlayView colorButton;
    public final PreviewOverlayView antishakeButton;
    public final PreviewOverlayView driveModeButton;
    public final PreviewOverlayView formatButton;
    public final PreviewOverlayView flipButton;
    public final PreviewOverlayView leftIconControl;
    public final PreviewOverlayView creatorHUDButton;
    public final PreviewOverlayView audioButton;
    public final PreviewOverlayView hintControl;
    public final PreviewOverlayView temperatureButton;
    public final PreviewOverlayView bottomSecondControl;
    public final PreviewOverlayView exposureButton;
    public final PreviewOverlayView accessoryButton;
    public final PreviewOverlayView flipButton2;
    public final PreviewOverlayView bottomLastButton;
    public final View dividerView;
    public final View backgroundView;
    public final QuickControlsView contextMenuView;
    public final TextView countLabel;
    public final View contextDismissAction;
    public final TextView contextSettingsAction;

    public final void drawIconButton(Canvas canvas, PreviewOverlayView control, RectF rect, String asset, int color, float scale) {
        if (control.getVisibility() != 0 || rect.isEmpty()) return;
        Bitmap icon = bitmapLoader.load(asset);
        if (icon == null) return;
        int c = !control.isEnabled() ? (int) Math.round(color * 0.28f) : color;
        c = Fingerprints.applyPressedState(c, control.isPressed());
        // restoreToCount undoes the rotation applied for this icon before the next control is
        // drawn.
        int saveCount = this.saveRotatedCanvas(canvas, rect);
        float centerX = rect.centerX();
        float centerY = rect.centerY();
        // Icons are 44 units square, centered in the control's rectangle.
        this.drawFadedBitmap(canvas, icon, this.rectAround(centerX, centerY, 44.0f * scale, 44.0f * scale), c);
        canvas.restoreToCount(saveCount);
    }

    // Returns the id of the control under the touch point, or 1 when none is hit.
    public final int hitTestButton(float x, float y) {
        int hitButton;
        // Checks run in a fixed order and the first hit wins, so where rectangles overlap the
        // earlier control takes the touch; reordering changes which control responds.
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
        // extraButtons and buttonRects are indexed together, so both must keep the same length;
        // indexes 0 to 3 map to ids 12 to 15.
        for (hitButton = 0; hitButton < this.extraButtons.length; ++hitButton) {
            if (!this.hitTest(this.extraButtons[hitButton], this.buttonRects[hitButton], x, y)) continue;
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
        // The default index of -1 is clamped so the count shown is never negative.
        return this.getContext().getString(2131689741, Integer.valueOf(Math.max(0, this.activeIndex)));
    }

    public final String getExposureDescription() {
        String string = this.getLockStateText();
        // Locale.US keeps the decimal point a dot on every device; for example 0.33 gives "+0.3"
        // and 0 gives "+0.0".
        return string + ", EV " + String.format(Locale.US, "%+.1f", Float.valueOf(this.exposureValue2));
    }

    public final String getLockStateText() {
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
        // Any code other than 1 to 4 falls back to this label.
        return StringResources.resolve(this.getContext(), "已对焦");
    }

    public final boolean hasVisiblePanelItems() {
        return this.buttons.enabled && !this.buttons.getSelectedProControls().isEmpty();
    }

    public final void hideCaptureIndicator(ActionRunnable2 done) {
        final View contextDismissAction = this.contextDismissAction;
        // When the dismiss action is already not visible there is nothing to fade, so the callback
        // runs at once.
        if (contextDismissAction.getVisibility() != 0) {
            if (done != null) {
                done.run();
            }
            return;
        }
        // Running fades are cancelled before new ones start; ViewPropertyAnimator does not run the
        // end action of a cancelled animation.
        contextDismissAction.animate().cancel();
        View contextSettingsAction = this.contextSettingsAction;
        contextSettingsAction.animate().cancel();
        contextDismissAction.animate().alpha(0.0f).setDuration(200L).setInterpolator(DECELERATE_INTERPOLATOR).start();
        // Both fades last 200 ms, and the completion hangs only on this one.
        contextSettingsAction.animate().alpha(0.0f).scaleX(0.94f).scaleY(0.94f).setDuration(200L).setInterpolator(DECELERATE_INTERPOLATOR).withEndAction(new TaskDispatcher(6, this, done)).start();
    }

    public final void dismissPanel() {
        // Nothing is open when both the target and the mode are null, so the call is a no-op.
        if (this.activeTouchTarget == null && this.mode == null) {
            return;
        }
        // Only the touch target is cleared, not mode, so a readout panel in that mode keeps
        // following adjustmentProgress as it animates down to 0.
        this.activeTouchTarget = null;
        this.backgroundView.setVisibility(8);
        this.updateVisibility();
        // Each dismissal takes a new sequence number, and the collapse and the menu hide share one
        // completion flag and one completion task, each with its own tag.
        int sequence = ++this.animationSequence;
        CompletionFlag finished = new CompletionFlag();
        TaskRunnable runnable = new TaskRunnable(this, sequence, finished, 15);
        this.animateAdjustment(0.0f, new FlagSettingRunnable(finished, runnable, 0));
        FlagSettingRunnable onMenuHidden = new FlagSettingRunnable(finished, runnable, 1);
        this.contextMenuView.animateHide(onMenuHidden);
    }

    public final float getPanelProgress(ControlKind target) {
        // Non-readout panels are either fully open or closed; only readout panels follow
        // adjustmentProgress, clamped to 0..1, and a non-finite progress throws.
        if (!CameraOverlayView.isReadoutMode(target)) {
            return this.activeTouchTarget == target ? 1.0f : 0.0f;
        }
        // A readout panel follows the touch target when one is set and otherwise falls back to the
        // current mode.
        boolean activeMode = this.activeTouchTarget == target || this.activeTouchTarget == null && this.mode == target;
        float progress = this.adjustmentProgress;
        if (!Float.isFinite(progress)) {
            throw new IllegalArgumentException("layoutProgress must be finite");
        }
        float value = activeMode ? progress : 0.0f;
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    public final PanelLayout computePanelLayout(int width, float scale, int height) {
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
        int controlsGap = Math.round(clampedProgress * 10.0f * scale);
        int toolbarHeight = Math.round(84.0f * scale);
        // The preview area never drops below 180 units, so on short views the stacked layout can
        // run past the bottom inset.
        int previewAreaHeight = Math.max(Math.round(180.0f * scale),
                Math.max(1, availableHeight) - (bottomGap + topGap + controlsGap + controlsHeight + toolbarHeight));
        int maxPreviewWidth = Math.max(1, Math.max(1, Math.max(1, contentWidth) - sidePadding * 2));
        int maxPreviewHeight = Math.max(1, previewAreaHeight);
        if (!Double.isFinite(ratio) || !(ratio > 0.0)) {
            ratio = 0.75;
        }
        // Fit the preview into the available area while keeping the aspect ratio.
        int previewHeight = Math.max(1, (int) Math.round(maxPreviewWidth / ratio));
        int previewWidth;
        if (previewHeight > maxPreviewHeight) {
            previewWidth = Math.max(1, (int) Math.round(maxPreviewHeight * ratio));
            previewHeight = maxPreviewHeight;
        } else {
            previewWidth = maxPreviewWidth;
        }
        int finalWidth = Math.min(maxPreviewWidth, previewWidth);
        int finalHeight = Math.min(maxPreviewHeight, previewHeight);
        int areaTop = top + topGap;
        int previewLeft = (Math.max(1, contentWidth) - finalWidth) / 2 + left;
        int previewTop = Math.max(0, (previewAreaHeight - finalHeight) / 2) + areaTop;
        int controlsTop = areaTop + previewAreaHeight + controlsGap;
        return new PanelLayout(previewLeft, previewTop, finalWidth, finalHeight, controlsTop, controlsHeight,
                controlsTop + controlsHeight, toolbarHeight);
    }

    public final float getWidthProgress() {
        int width = Math.max(1, this.getWidth());
        Math.max(1, this.getHeight());
        return this.computeTextSize(width);
    }

    public final boolean shouldShowHint() {
        boolean isEnabled = this.enabled;
        boolean isExposureLocked = this.exposureLocked2;
        boolean touchTargetBusy = CameraOverlayView.isQuickOrOutput(this.activeTouchTarget);
        boolean modeBusy = CameraOverlayView.isQuickOrOutput(this.mode);
        boolean dismissVisible = this.contextDismissAction.getVisibility() == 0;
        // The hint needs the overlay enabled or the exposure locked, and is hidden while a quick
        // or output control is the target or mode, or while the dismiss action shows.
        return (isEnabled || isExposureLocked) && !touchTargetBusy && !modeBusy && !dismissVisible;
    }

    public final boolean isCaptureIndicatorVisible() {
        View indicator = this.captureIndicator;
        // An indicator faded below 0.001 alpha counts as hidden even though it is still VISIBLE.
        return indicator.getVisibility() == 0 && indicator.getAlpha() > 0.001f;
    }

    public final boolean refreshPanelItems() {
        String[] modes = null;
        if (this.lastLabel != null) {
            ExtendedRecipe[] presets = CameraMediaUtils.cameraPresets;
            // Only the first 13 presets are searched; a null label or no match leaves modes null.
            for (int i = 0; i < 13; ++i) {
                Recipe preset = presets[i];
                if (!this.lastLabel.equals(preset.label)) continue;
                modes = preset.stepKeys;
                break;
            }
        }
        EffectSet fp = Fingerprints.buildEffectSet(modes, this.cameraStateListener, this.afMode, this.faceDetectEnabled, this.meteringMode);
        ArrayList<ControlKind> ids = new ArrayList<ControlKind>(fp.items.size());
        for (TargetBinding item : fp.items) {
            ids.add(item.target);
        }
        List<ControlKind> newModes = Collections.unmodifiableList(ids);
        // List equality is order-sensitive, so reordering the same controls also counts as a
        // change; cameraState must already be set before the first call.
        boolean changed = !newModes.equals(this.availableModes) || fp.secondaryItems.size() != this.cameraState.secondaryItems.size();
        this.cameraState = fp;
        this.availableModes = newModes;
        String colorLabel = this.getContext().getString(2131690905);
        this.colorButton.setContentDescription(colorLabel);
        // Content descriptions are refreshed on every call, whether or not anything changed.
        String heightLabel = this.labelFor(fp.height);
        this.antishakeButton.setContentDescription(heightLabel);
        String drivingModeLabel = this.getContext().getString(fp.layerIndex == 2 ? 2131690908 : 2131690911);
        this.driveModeButton.setContentDescription(drivingModeLabel);
        return changed;
    }

    public final PreviewOverlayView createControlButton(String name, String contentDescription, Runnable action) {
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
        // The accessory shows only when requested and given a non-empty icon path; the path is
        // dropped whenever it is hidden.
        boolean hasAccessory = visible && iconPath != null && !iconPath.isEmpty();
        boolean changed = this.accessoryVisible != hasAccessory;
        this.accessoryVisible = hasAccessory;
        this.accessoryImagePath = !hasAccessory ? null : iconPath;
        this.accessoryButton.setVisibility(hasAccessory ? 0 : 8);
        this.accessoryButton.setContentDescription(CameraOverlayView.trimOrDefault(text, this.getContext().getString(2131690538)));
        // The button also stays disabled while the whole overlay is disabled.
        this.accessoryButton.setEnabled(this.enabled && hasAccessory);
        // Relayout is needed only when visibility flips, since a GONE child changes the layout;
        // otherwise a redraw is enough.
        if (!changed) {
            this.invalidate();
            return;
        }
        this.requestLayout();
        this.invalidate();
    }

    public final void setCaption(CharSequence charSequence) {
        // A null caption becomes empty and whitespace is trimmed, so an equal caption skips the
        // redraw.
        String caption = charSequence == null ? "" : charSequence.toString().trim();
        if (this.captionText.equals(caption)) {
            return;
        }
        this.captionText = caption;
        this.invalidate();
    }

    public final void animateAdjustment(final float progress, FlagSettingRunnable onEnd) {
        float target = Math.max(0.0f, Math.min(1.0f, progress));
        // Any running animation is cancelled before a new one starts, so only one drives
        // adjustmentProgress at a time.
        ValueAnimator running = this.adjustmentAnimator;
        if (running != null) {
            running.cancel();
        }
        // Before the first layout, or when already within 0.001 of the target, the value jumps,
        // and onEnd runs synchronously on this path.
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
        animator.setDuration(this.cameraController.animationDuration(160L, "quick_panel"));
        animator.setInterpolator(DECELERATE_INTERPOLATOR);
        animator.addUpdateListener(new ValueUpdateListener(this, 2));
        animator.addListener(new CancelAwareAnimatorListener(this, onEnd, 1));
        animator.start();
    }

    public final void setAnnouncedCount(int count) {
        // Negative counts clamp to 0; only a change is announced, and a count of 0 is never
        // spoken.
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
        // The canvas is always saved, even when no rotation is applied, so callers must always
        // pair this with restoreToCount.
        int saveCount = canvas.save();
        if (bounds != null && !bounds.isEmpty() && Math.abs(this.rotationDegrees) > 0.001f) {
            canvas.rotate(this.rotationDegrees, bounds.centerX(), bounds.centerY());
        }
        return saveCount;
    }

    public final void applyLevelState(boolean gridEnabled, boolean active, boolean angleValid, LevelHint hint) {
        // This must be read before the fields below are overwritten, because it describes the
        // state left by the previous call and decides between animating and snapping.
        boolean wasTracking = this.active && this.angleValid && this.indicatorStyle != 0;
        this.gridEnabled = gridEnabled;
        this.active = active;
        this.angleValid = angleValid;
        // The tracker receives null unless the view is attached and has window focus, so haptic
        // feedback only fires in that state.
        LevelHint target = active && angleValid && this.isAttachedToWindow() && this.hasWindowFocus() ? hint : null;
        long now = SystemClock.uptimeMillis();
        if (this.frameTracker.updateGesture(target, now)) {
            this.performHapticFeedback(4);
        }
        // Losing the angle or the hint cancels both animators and resets every level value to 0.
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
        boolean highlight = hint.highlighted;
        // The highlight is reapplied on a change or when tracking just started; it animates only
        // while tracking was already active and snaps otherwise.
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
        int targetStyle = hint.style;
        boolean sameStyle = this.indicatorStyle == targetStyle;
        float targetAngle = hint.angle;
        if (sameStyle) {
            // Take the shortest way round from the current angle.
            float previousAngle = this.angleRadians;
            // Same-style updates unwrap the target angle to the nearest turn so the roll never
            // spins the long way; for example, current 3.0 rad and target -3.0 rad differ by -6.0,
            // so the target becomes about 3.283 and the roll moves only 0.283 rad. The stored
            // angle can therefore leave the -π to π range.
            while (targetAngle - previousAngle > Math.PI) {
                targetAngle -= (float) Math.PI * 2;
            }
            while (targetAngle - previousAngle < -Math.PI) {
                targetAngle += (float) Math.PI * 2;
            }
        }
        float targetPitch = hint.pitch;
        float targetYaw = hint.yaw;
        // Only a continuing track with the same style animates; a new style or a fresh start snaps
        // straight to the hint.
        if (wasTracking && sameStyle) {
            // Changes under 0.0001 in every axis just redraw, which leaves any running roll alone.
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
            // The animator runs 0 to 1 over a fixed start and end, so the updater interpolates
            // between the values captured here.
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            this.blinkAnimator = animator;
            animator.setDuration(this.cameraController.animationDuration(80L, "level_roll"));
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new LevelRollUpdater(this, startAngle, targetAngle, startPitch, targetPitch, startYaw, targetYaw));
            animator.addListener(new ViewAnimationListener2(this, targetAngle, targetPitch, targetYaw));
            animator.start();
            return;
        }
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
}
