package app.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.camera.input.ButtonIdMapper;
import app.camera.state.CaptureProfile;
import app.compat.ui.ApiHelper;
import com.mm.camera.GalleryActivity;
import com.mm.camera.MainActivity;
import java.util.Collections;
import java.util.List;

public final class CameraOverlayView extends ViewGroup {
    public int topInset;
    public boolean allowCustomization;
    public ToolbarActions controller;
    public boolean animating;
    public boolean dragStarted;
    public boolean active;
    public boolean expanded;
    public boolean animated;
    public boolean highlighted;
    public boolean boosting;
    public boolean flipped;
    public float hintAlpha;
    public CaptureProfile callback;
    public int leftInset;
    public final View[] extraButtons = new View[4];
    public final View[] primaryViews = new View[5];
    public final View[] bottomRowButtons = new View[3];
    public final TextView[] doubleExposureViews = new TextView[4];
    /**
     * Flags 3 combine anti-aliasing with bitmap filtering, so bitmaps scaled into a rect are
     * smoothed.
     */
    public final Paint strokePaint = new Paint(3);
    public final Paint textPaint = new Paint(1);
    public final RectF previewBounds = new RectF();
    public final RectF afLockRect = new RectF();
    public final RectF bottomBounds = new RectF();
    public final RectF audioBounds = new RectF();
    public final RectF colorRect = new RectF();
    public final RectF antishakeRect = new RectF();
    public final RectF driveModeRect = new RectF();
    public final RectF[] buttonRects = {new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * NaN means no scale has been applied yet.
     */
    public float animatedAlpha = Float.NaN;
    public boolean enabled = true;
    public String captionText = "";
    public String captureFormat = "JPEG";
    public int activeIndex = -1;
    /**
     * Both are NaN between gestures.
     */
    public float downX = Float.NaN;
    public float downX2 = Float.NaN;
    /**
     * 1 is also the value restored after every gesture ends.
     */
    public int cameraIndex = 1;
    public CameraAssistSettings buttons;
    public CameraCapabilities focusMode;
    public final HudState hudState;
    public final TextureView previewTexture;
    public final PreviewOverlayView blurTargetView;
    public final OverlayLayer overlayLayer;
    public final CropOverlayView iconProvider;
    public final TextView hintLabel;
    public final PreviewOverlayView shutterButton;
    public final PreviewOverlayView aeLockButton;
    public final PreviewOverlayView afLockButton;
    public final PreviewOverlayView flashButton;
    public final PreviewOverlayView doubleExposureButton;
    public final PreviewOverlayView audioButton2;
    public final PreviewOverlayView apertureButton;
    public final TextView primaryLabel;
    public final LinearLayout bottomRow;
    public final PreviewOverlayView colorButton;
    public final PreviewOverlayView antishakeButton;
    public final PreviewOverlayView driveModeButton;
    public final PreviewOverlayView formatButton;
    public final PreviewOverlayView flipButton;
    public final PreviewOverlayView cameraPickerButton;
    public final PreviewOverlayView accessoryButton;
    public final PreviewOverlayView overflowButton;
    public final PreviewOverlayView audioButton;
    public final PreviewOverlayView hintControl;
    public final PreviewOverlayView temperatureButton;
    public final PreviewOverlayView bottomSecondControl;
    public final PreviewOverlayView exposureButton;
    public final PreviewOverlayView auxButton;
    public final PreviewOverlayView flipButton2;
    public final PreviewOverlayView extraButton;
    public final View selectionDivider;
    public final View backgroundView;
    public final QuickControlsView contextMenuView;
    public final TextView labelView;
    public final View scrimView;
    public final TextView primaryButton;

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        float scale = computeTextSize(width);
        // Padding and corner radii are reapplied only when scale is finite, positive, and has
        // moved by at least 0.0001 from the value last stored in animatedAlpha. Since
        // animatedAlpha starts as NaN, the difference test fails on the first valid pass, so that
        // pass always applies them.
        if (Float.isFinite(scale) && !(scale <= 0.0f) && !(Math.abs(animatedAlpha - scale) < 0.0001f)) {
            animatedAlpha = scale;
            labelView.setPadding(px(18.0f), 0, px(18.0f), 0);
            if (labelView.getBackground() instanceof GradientDrawable) {
                ((GradientDrawable) labelView.getBackground()).setCornerRadius(px(19.0f));
            }
            primaryButton.setPadding(px(28.0f), 0, px(28.0f), 0);
            if (primaryButton.getBackground() instanceof GradientDrawable) {
                ((GradientDrawable) primaryButton.getBackground()).setCornerRadius(px(26.0f));
            }
        }
        contextMenuView.setDesignPointUnit(scale);
        PanelLayout layoutRect = computePanelLayout(width, scale, height);
        int panelWidth = layoutRect.width;
        int panelHeight = layoutRect.height;
        previewTexture.measure(exactMeasureSpec(panelWidth), exactMeasureSpec(panelHeight));
        blurTargetView.measure(exactMeasureSpec(panelWidth), exactMeasureSpec(panelHeight));
        overlayLayer.measure(exactMeasureSpec(panelWidth), exactMeasureSpec(panelHeight));
        iconProvider.measure(exactMeasureSpec(panelWidth), exactMeasureSpec(panelHeight));
        float sideMargin = scale * 28.0f;
        float labelHeight = 30.0f * scale;
        // Every exact size is kept at 1 px or more, so a tiny scale or a narrow panel never
        // measures a child at zero or below.
        hintLabel.measure(exactMeasureSpec(Math.max(1, panelWidth - Math.round(sideMargin))), exactMeasureSpec(Math.max(1, Math.round(labelHeight))));
        primaryLabel.measure(exactMeasureSpec(Math.max(1, panelWidth - Math.round(sideMargin))), exactMeasureSpec(Math.max(1, Math.round(labelHeight))));
        // The row width is the available width less 24 units, capped at 300 units. At scale 2 with
        // 1080 px available: min(1032, 600) = 600 px.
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
        // Button rects depend on how many pro controls are selected, so changing that selection
        // needs a new measure pass. The result is kept in callback.
        CaptureProfile layout = CameraPhotoUtils.computeLayout(buttons.getSelectedProControls().size(), panelLeft, layoutRect.top, panelLeft + panelWidth, scale);
        callback = layout;

        // The layout must supply at least primaryViews.length + 1 rects. The one after the primary
        // views belongs to the overflow button.
        RectSpec[] primaryRects = (RectSpec[]) layout.tertiaryValue;
        for (int i = 0; i < primaryViews.length; i++) {
            measureRect(primaryViews[i], primaryRects[i]);
        }

        measureRect(overflowButton, primaryRects[primaryViews.length]);

        for (int i = 0; i < bottomRowButtons.length; i++) {
            // There may be fewer pinned rects than bottom-row buttons. Surplus buttons are
            // measured at 1x1 so they still hold a measurement.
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
        if (activeIndex < 0) {
            dividerWidth = 1.0f;
        } else {
            // Style 1 is Typeface.BOLD.
            textPaint.setTypeface(Typeface.create("sans-serif", 1));
            textPaint.setTextSize(12.0f * scale);
            // Tabular digits keep the measured width steady as the remaining-shots count changes.
            // The feature is cleared right after because textPaint is shared with caption drawing.
            // For scale 2 and a 40 px text the divider is 36 * 2 + 40 = 112 px wide.
            textPaint.setFontFeatureSettings("tnum");
            float textWidth = textPaint.measureText(getRemainingShotsText());
            textPaint.setFontFeatureSettings(null);
            dividerWidth = 36.0f * scale + textWidth;
        }
        selectionDivider.measure(exactMeasureSpec(Math.max(1, Math.round(dividerWidth))), exactMeasureSpec(Math.max(1, Math.round(27.0f * scale))));
        // AT_MOST lets the label wrap its text up to the available width while its height stays
        // fixed.
        labelView.measure(MeasureSpec.makeMeasureSpec(Math.max(1, availableWidth(width)), MeasureSpec.AT_MOST), exactMeasureSpec(Math.max(1, Math.round(scale * 38.0f))));
        scrimView.measure(exactMeasureSpec(Math.max(1, width)), exactMeasureSpec(Math.max(1, height)));
        primaryButton.measure(exactMeasureSpec(Math.max(1, Math.round(250.0f * scale))), exactMeasureSpec(Math.max(1, Math.round(52.0f * scale))));
        backgroundView.measure(exactMeasureSpec(Math.max(1, width)), exactMeasureSpec(Math.max(1, height)));
        // The heights below are design units times scale. The default is 78, accessory readout
        // with accessory mode on is 116, and other readouts are 62. At scale 2 a plain readout is
        // 124 px tall.
        float desiredHeight = 78.0f;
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

    /**
     * Tracks one press at a time. Down records the position and the hit-tested button, movement
     * past touch slop clears the pressed look, and up dispatches by the button's ordinal. Every
     * event is consumed.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        ToolbarActions callbacks;
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downX2 = event.getY();
            dragStarted = false;
            cameraIndex = hitTestButton(downX, downX2);
            setButtonPressed(cameraIndex, true);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (!dragStarted && Fingerprints.exceedsTouchSlop(downX, downX2, event.getX(), event.getY(), getWidthProgress())) {
                dragStarted = true;
                setButtonPressed(cameraIndex, false);
            }
            return true;
        }
        // A second finger ends the press the same way a cancel does. The pressed state is cleared
        // and nothing is dispatched.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            setButtonPressed(cameraIndex, false);
            cameraIndex = 1;
            downX = Float.NaN;
            downX2 = Float.NaN;
            dragStarted = false;
            return true;
        }
        if (action != MotionEvent.ACTION_UP) {
            return true;
        }
        // Slop is checked again on release, so movement that arrives only with the up event still
        // counts as a drag and suppresses the tap.
        boolean drag = dragStarted || Fingerprints.exceedsTouchSlop(downX, downX2, event.getX(), event.getY(), getWidthProgress());
        int source = cameraIndex;
        int target = hitTestButton(event.getX(), event.getY());
        setButtonPressed(cameraIndex, false);
        cameraIndex = 1;
        downX = Float.NaN;
        downX2 = Float.NaN;
        dragStarted = false;
        // A tap fires only when there was no drag, the press began and ended on the same button,
        // that button id is neither 0 nor 1, and a controller is set. Releasing over a different
        // button drops the tap.
        if (drag || source == 0 || source == 1 || source != target || (callbacks = controller) == null || source == 0) {
            return true;
        }
        int openPanel = ButtonIdMapper.ordinal(source);

        final MainActivity activity = callbacks.activity;
        if (openPanel == 1) {
            callbacks.onShutterPressed();
        } else if (openPanel == 16) {
            // Switching is skipped while the activity is busy or has no session.
            if (!activity.busy && activity.session != null) {
                activity.feedback.perform();
                activity.switchCamera();
            }
        } else if (openPanel == 2) {
            activity.prepareToLeave();
            activity.session.onLeave("gallery");
            activity.startActivity(new Intent(activity, GalleryActivity.class));
            // The transition override follows startActivity so it applies to this launch.
            activity.overridePendingTransition(2130772017, 2130772012);
        } else if (openPanel == 19) {
            activity.showPanel(ControlKind.OUTPUT);
        } else if (openPanel == 18) {
            setSelected(!flipped, true);
        } else if (openPanel == 20) {
            callbacks.showSelectionHint();
        } else if (openPanel == 21) {
            applyItem(callbacks, 0);
        } else if (openPanel == 22) {
            applyItem(callbacks, 1);
        } else if (openPanel == 23) {
            applyItem(callbacks, 2);
        } else if (openPanel == 17) {
            activity.showPanel(ControlKind.QUICK);
        } else if (openPanel == 7) {
            callbacks.cycleGridMode();
        } else if (openPanel == 6) {
            callbacks.toggleTimerDelay();
        } else if (openPanel == 9) {
            setStabilization(!animating);
        } else if (openPanel == 15) {
            callbacks.openImageStudio();
        } else if (openPanel == 5) {
            setDoubleExposureVisible(bottomRow.getVisibility() != VISIBLE);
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
            activity.showHint(activity.getText(2131690906));
        } else if (openPanel == 10) {
            activity.showHint(activity.getText(2131690909));
        } else if (openPanel == 12) {
            // Each level pick also passes false to setStabilization, the same call that ordinal 9
            // toggles.
            callbacks.setStabilizationLevel(1);
            setStabilization(false);
        } else if (openPanel == 13) {
            callbacks.setStabilizationLevel(2);
            setStabilization(false);
        } else if (openPanel == 14) {
            callbacks.setStabilizationLevel(3);
            setStabilization(false);
        } else if (openPanel == 11) {
            callbacks.setStabilizationLevel(0);
            setStabilization(false);
        }

        return true;
    }

    public final void drawFadedBitmap(Canvas canvas, Bitmap bitmap, RectF rect, int alpha) {
        // Alpha is clamped to 0..255 before use.
        strokePaint.setAlpha(Math.max(0, Math.min(255, alpha)));
        canvas.drawBitmap(bitmap, null, rect, strokePaint);
        // strokePaint is also used for the caption background. Restoring full alpha keeps this
        // fade from leaking into later draws.
        strokePaint.setAlpha(255);
    }

    public final void updateContentDescriptions() {
        View[] bangs = new View[]{temperatureButton, bottomSecondControl, exposureButton};
        int[] names = new int[]{2131689565, 2131689751, 2131689676};
        List pro = hasVisiblePanelItems() ? buttons.getSelectedProControls() : Collections.emptyList();

        for (int i = 0; i < bangs.length; i++) {
            // With no selected pro controls, or none visible, every slot keeps its default name
            // and the shared enabled flag.
            if (pro.isEmpty()) {
                bangs[i].setEnabled(enabled);
                bangs[i].setContentDescription(getContext().getString(names[i]));
            } else if (i < pro.size()) {
                // A slot whose control is unsupported is disabled and its description gets an
                // extra suffix. Slots past the end of the list are disabled and have no
                // description.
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
            // The split index is clamped to 1..length-1 so it never falls at either end, even when
            // not a single character fits.
            int breakIndex = Math.max(1, Math.min(captionText.length() - 1, paint.breakText(captionText, true, maxWidth, null)));
            // lastIndexOf searches backwards from breakIndex, including it. A space at index 0 is
            // not used as a break.
            int lastSpace = captionText.lastIndexOf(' ', breakIndex);
            if (lastSpace > 0) {
                breakIndex = lastSpace;
            }
            String firstLine = captionText.substring(0, breakIndex).trim();
            String secondLine = captionText.substring(breakIndex).trim();
            if (!(paint.measureText(secondLine) <= maxWidth)) {
                // The overflow of the second line is cut to leave room for "...", keeping at least
                // one character.
                secondLine = secondLine.substring(0, Math.max(1, paint.breakText(secondLine, true, Math.max(1.0f, maxWidth - paint.measureText("...")), null))).trim() + "...";
            }
            manualLines = new String[]{firstLine, secondLine};
        }
        float lineHeight = 16.0f * scale;
        // Eight scale units of padding above and below, plus 16 units per line. At scale 2 with
        // two lines the box is 32 + 64 = 96 px.
        float boxHeight = 16.0f * scale + manualLines.length * lineHeight;
        // The box prefers a spot 10 units under the preview, pulled up so it ends 8 units above
        // the controls. It never goes above topInset + 8 units, and when those limits conflict the
        // inset bound wins.
        float top = Math.max(topInset + 8.0f * scale, Math.min(previewBounds.bottom + 10.0f * scale, panel.controlsTop - 8.0f * scale - boxHeight));
        float textWidth = 0.0f;
        for (String line : manualLines) {
            textWidth = Math.max(textWidth, paint.measureText(line));
        }

        // The box is the text width plus 14 units each side, capped at the available width minus
        // 16 units each side.
        float boxWidth = Math.min(availableWidth(getWidth()) - 32.0f * scale, textWidth + 28.0f * scale);
        // The box is centred in the area to the right of leftInset.
        float centerX = leftInset + availableWidth(getWidth()) / 2.0f;
        RectF background = new RectF(centerX - boxWidth / 2.0f, top, centerX + boxWidth / 2.0f, top + boxHeight);
        Paint stroke = strokePaint;
        stroke.setStyle(Paint.Style.FILL);
        stroke.setColor(Color.argb(224, 28, 28, 30));
        canvas.drawRoundRect(background, 9.0f * scale, 9.0f * scale, stroke);

        paint.setColor(-1);
        paint.setShadowLayer(2.0f * scale, 0.0f, scale, Color.argb(180, 0, 0, 0));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so subtracting it places the first line's glyph tops 8 units below
        // the box top.
        float textY = background.top + 8.0f * scale - metrics.ascent;
        for (String line : manualLines) {
            canvas.drawText(line, background.centerX(), textY, paint);
            textY += lineHeight;
        }

        // textPaint is shared with the measuring code, so the shadow must not outlive this call.
        paint.clearShadowLayer();
    }

    public final void updatePinnedVisibility() {
        // Controls stay visible while hintAlpha is above 0.001 but are clickable only when flipped
        // and enabled. A fading set therefore still shows but ignores touches.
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
            boolean active = showUtilityControls && i < pinned.size();
            button.setVisibility(active ? VISIBLE : GONE);
            // The active test must stay first. It short-circuits pinned.get(i), which would throw
            // for slots past the end of the list.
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

        // Saving and restoring keeps the clip from reaching the next child.
        int checkpoint = canvas.save();
        // clipOutRect exists from API 26. Earlier versions get the same exclusion with
        // Region.Op.DIFFERENCE.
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
        int visibility = active || activeIndex < 0 ? GONE : VISIBLE;
        // Returning early when nothing changed avoids a layout pass. Otherwise a remeasure
        // follows, because onMeasure sizes the divider from the same activeIndex.
        if (selectionDivider.getVisibility() == visibility) {
            return;
        }

        selectionDivider.setVisibility(visibility);
        requestLayout();
        invalidate();
    }
}
