package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import app.camera.state.CaptureProfile;
import java.util.List;

public final class CameraOverlayView extends ViewGroup {
    private static final int MODE_OFF = 0;

    public ChannelMode activeTouchTarget;
    public ChannelMode mode;
    public float menuProgress;
    public boolean animating;
    public boolean expanded;
    public float exposureValue2;
    public boolean animated2;
    public boolean doubleExposureAllowed;
    public boolean autoPlaying;
    public boolean highlighted;
    public boolean exposureLocked2;
    public boolean aeLocked;
    public float scopePanelProgress;
    public CaptureProfile loadState;
    public int autoMode;
    public final View[] extraButtons = new View[4];
    public final View[] scopeToolButtons = new View[5];
    public final View[] presetButtons = new View[3];
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF previewBounds = new RectF();
    public final RectF panelBounds = new RectF();
    public final RectF toolBounds = new RectF();
    public final RectF presetBounds = new RectF();
    public boolean enabled = true;
    public float downX2 = Float.NaN;
    public float exposureValue = Float.NaN;
    public float accessoryValue = Float.NaN;
    public CameraAssistSettings assistSettings;
    public EffectSet cameraState;
    public List availableModes;
    public final OverlayState overlayState;
    public final OverlayHelper overlayHelper;
    public final TextureView previewTexture;
    public final PreviewOverlayView cameraPickerButton;
    public final PreviewOverlayView creatorControlsButton;
    public final PreviewOverlayView accessoryButton;
    public final PreviewOverlayView extraButton;
    public final PreviewOverlayView flashButton;
    public final PreviewOverlayView doubleExposureButton;
    public final PreviewOverlayView audioButton2;
    public final PreviewOverlayView apertureButton;
    public final LinearLayout bottomRow;
    public final PreviewOverlayView colorButton;
    public final PreviewOverlayView antishakeButton;
    public final PreviewOverlayView driveModeButton;
    public final PreviewOverlayView formatButton;
    public final PreviewOverlayView flipButton;
    public final PreviewOverlayView aeLockButton;
    public final PreviewOverlayView scopeSettingsButton;
    public final PreviewOverlayView afLockButton;
    public final PreviewOverlayView blurTargetView;

    // Draws the scope tool panel: one tile per assist tool, a settings tile and the preset chips,
    // faded and slightly scaled by the panel progress.
    public final void drawScopePanel(Canvas canvas) {
        CaptureProfile layout = this.loadState;
        // Clamping keeps the alpha and zoom below within range even if scopePanelProgress
        // overshoots. At 0.001 or less, or with no layout, nothing is drawn at all.
        float progress = Math.max(0f, Math.min(1f, scopePanelProgress));
        if (layout == null || progress <= 0.001f) {
            return;
        }
        int viewWidth = getWidth();
        getHeight();
        float scale = computeTextSize(viewWidth);
        // The alpha follows the progress, e.g. 0.5 gives round(127.5) = 128. Every colour in the
        // panel goes through withAlpha with it, so the whole panel fades together.
        int alpha = Math.max(0, Math.min(255, Math.round(255f * progress)));
        RectF panel = toRectF((RectSpec) layout.primaryValue);
        // The matching restoreToCount at the end undoes the zoom transform, so later drawing on
        // this canvas is not scaled.
        int saveCount = canvas.save();
        // Scale the panel around its top-right corner.
        float zoom = progress * 0.03f + 0.97f;
        // Translate, scale, translate back: this scales around (right, top), so the top-right
        // corner stays fixed. Changing the order would scale around the canvas origin instead.
        canvas.translate(panel.right, panel.top);
        canvas.scale(zoom, zoom);
        canvas.translate(-panel.right, -panel.top);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(withAlpha(Color.argb(209, 0, 0, 0), alpha));
        float panelRadius = 7f * scale;
        canvas.drawRoundRect(panel, panelRadius, panelRadius, strokePaint);

        List toolKeys = CameraAssistSettings.TOOL_KEYS;
        RectSpec[] toolRects = (RectSpec[]) layout.secondaryValue;
        // The loop count comes from scopeToolButtons (five). TOOL_KEYS, toolRects and
        // scopeToolButtons are matched by index, so TOOL_KEYS needs at least five keys and
        // toolRects at least six; the sixth is the settings tile.
        for (int index = 0; index < scopeToolButtons.length; index++) {
            String key = (String) toolKeys.get(index);
            boolean active = assistSettings.isToolEnabled(key);
            RectF toolRect = toRectF(toolRects[index]);
            int background = active ? Color.rgb(255, 214, 10) : Color.argb(31, 255, 255, 255);
            strokePaint.setColor(withAlpha(background, alpha));
            float toolRadius = scale * 5f;
            canvas.drawRoundRect(toolRect, toolRadius, toolRadius, strokePaint);
            // The icon tint comes from the button view at the same index, so each button must line
            // up with its key.
            int iconColor = withAlpha(pressedColor(scopeToolButtons[index], active ? Color.BLACK : Color.WHITE), alpha);
            float centerX = toolRect.centerX();
            float centerY = toolRect.centerY();
            strokePaint.setColor(iconColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(scale * 1.6f);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            if ("histogram".equals(key)) {
                strokePaint.setStyle(Paint.Style.FILL);
                float[] barHeights = {6f, 11f, 15f, 9f};
                for (int bar = 0; bar < 4; bar++) {
                    // There are four bars at offsets -2 to 1 times 5*scale, each 3*scale wide, all
                    // sharing a bottom edge at centerY + 8*scale. The leftmost bar starts at
                    // centerX - 10*scale.
                    float left = (bar - 2f) * 5f * scale + centerX;
                    float bottom = scale * 8f + centerY;
                    canvas.drawRoundRect(left, bottom - barHeights[bar] * scale, scale * 3f + left, bottom,
                        scale, scale, strokePaint);
                }
            } else if ("zebra".equals(key)) {
                canvas.drawCircle(centerX, centerY, 8.5f * scale, strokePaint);
                for (int stripe = -1; stripe <= 1; stripe++) {
                    // The stripe ends use toolRadius (5*scale) as their vertical offset, so
                    // changing the tile corner radius also changes this icon.
                    float offset = stripe * 5f * scale;
                    canvas.drawLine(centerX - scale * 6f + offset, centerY + toolRadius,
                        offset + (scale * 2f + centerX), centerY - toolRadius, strokePaint);
                }
            } else if ("waveform".equals(key)) {
                Path wave = new Path();
                wave.moveTo(centerX - scale * 10f, centerY);
                wave.lineTo(centerX - scale * 6f, centerY);
                wave.lineTo(centerX - scale * 3f, centerY - scale * 6f);
                // The dip uses panelRadius (7*scale) and the next point uses toolRadius (5*scale).
                // Changing either corner radius reshapes the wave.
                wave.lineTo(scale * 1f + centerX, panelRadius + centerY);
                wave.lineTo(toolRadius + centerX, centerY - scale * 3f);
                wave.lineTo(scale * 8f + centerX, centerY);
                wave.lineTo(centerX + scale * 10f, centerY);
                canvas.drawPath(wave, strokePaint);
            } else if ("false_color".equals(key)) {
                strokePaint.setStyle(Paint.Style.FILL);
                float dotOffset = scale * 4f;
                float dotRadius = scale * 3f;
                // Two dots sit above the centre and one below, inside an outlined ring.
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
            // strokePaint is shared by every drawing here. Cap, join and style are reset so the
            // next tile's background is filled, not stroked.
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
        // The second knob sits at centerX + tileRadius (5*scale), so it moves if the tile radius
        // changes.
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

        List presets = assistSettings.presetKeys();
        RectSpec[] presetRects = (RectSpec[]) layout.tertiaryValue;
        // Stops at the shorter of the rects and the keys. Any extra rects are left blank.
        for (int index = 0; index < presetRects.length && index < presets.size(); index++) {
            String key = (String) presets.get(index);
            RectF presetRect = toRectF(presetRects[index]);
            // Each drawn preset needs a matching view in presetButtons, which holds three.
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
            // This centres the text vertically; ascent is negative. For example, ascent -10 and
            // descent 3 put the baseline at centerY + 3.5.
            float baseline = presetRect.centerY() - (textPaint.descent() + ascent) / 2f;
            canvas.drawText(labelFor(key) + "  " + formatValue(key), presetRect.centerX(), baseline, textPaint);
        }
        strokePaint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(saveCount);
    }

    // Stores the new level and refreshes the description, once both exposure values are known.
    public final void setLevel(float level, boolean animate) {
        // exposureValue and accessoryValue start as NaN. Until both are finite, levels are dropped
        // rather than kept for later.
        if (!Float.isFinite(exposureValue) || !Float.isFinite(accessoryValue)) {
            return;
        }
        exposureValue2 = level;
        animated2 = animate;
        previewTexture.setContentDescription(getExposureDescription());
        invalidate();
    }

    // Draws the flash bolt; when the mode is off, a slash is drawn across it.
    public final void drawFlashIcon(float scale, int color, Canvas canvas, RectF bounds) {
        int saveCount = drawScaled(canvas, bounds);
        // A non-uniform scale around the centre makes the bolt about 8.5% narrower and 10.5%
        // taller.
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
        // The slash is drawn twice: first in wider black (3.2*scale), then in the icon colour
        // (2*scale) on top. This leaves a dark edge that separates it from the bolt.
        if (autoMode == MODE_OFF) {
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
        // The shared paint is reset to BUTT cap and FILL for the next caller. The stroke width is
        // not reset.
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(saveCount);
    }

    // Updates visibility and enabled state of the toolbar buttons and the extra menu buttons.
    public final void updateVisibility() {
        boolean controlsMode = isReadoutMode(activeTouchTarget);
        boolean manual = isReadoutMode(mode);
        // Normal placement holds only while neither the active touch target nor the mode is a
        // readout mode.
        boolean normalPlacement = (controlsMode || manual) == false;
        // "Settled" means the menu is expanded, not animating and has its progress at 0.001 or
        // less. It also needs normal placement, so in readout mode it is always false.
        boolean menuSettled = normalPlacement && expanded == true && animating == false
            && menuProgress <= 0.001f
            ? true : false;
        boolean shouldShowMainButtons = normalPlacement && !expanded;

        flashButton.setVisibility((normalPlacement && !expanded) ? View.VISIBLE : View.INVISIBLE);
        doubleExposureButton.setVisibility(((normalPlacement && !expanded) &&
            doubleExposureAllowed == true) ? View.VISIBLE : View.INVISIBLE);
        audioButton2.setVisibility(shouldShowMainButtons ? View.VISIBLE : View.INVISIBLE);

        colorButton.setVisibility(menuSettled == true
            && cameraState.byKind.containsKey(ToolbarShortcut.LOG) ? View.VISIBLE : View.INVISIBLE);
        antishakeButton.setVisibility(menuSettled == true
            && cameraState.byKind.containsKey(ToolbarShortcut.STABILIZATION) ? View.VISIBLE : View.INVISIBLE);
        driveModeButton.setVisibility(menuSettled == true
            && cameraState.byKind.containsKey(ToolbarShortcut.LONG_PRESS_CAPTURE) ? View.VISIBLE : View.INVISIBLE);
        // apertureButton is shown when the toolbar is collapsed in normal placement. When
        // expanded, it shows only once the menu is settled and FLASH is in availableModes.
        boolean flashButtonEnabled = normalPlacement && (!expanded
            || menuSettled == true
            && availableModes.contains(ToolbarShortcut.FLASH));
        boolean imageStudioEnabled = normalPlacement && (!expanded
            || menuSettled == true
            && availableModes.contains(ToolbarShortcut.IMAGE_STUDIO));
        // Collapsed in normal placement, the flip button is always shown. Otherwise it needs a
        // settled menu with FLIP_CAMERA available, which makes it hidden in readout mode.
        boolean flipCameraEnabled = (!normalPlacement || expanded)
            ? (menuSettled == true
                && availableModes.contains(ToolbarShortcut.FLIP_CAMERA))
            : true;

        apertureButton.setVisibility(flashButtonEnabled == true ? View.VISIBLE : View.INVISIBLE);
        formatButton.setVisibility(imageStudioEnabled == true ? View.VISIBLE : View.INVISIBLE);
        flipButton.setVisibility(flipCameraEnabled == true ? View.VISIBLE : View.INVISIBLE);
        colorButton.setEnabled(enabled == true && exposureLocked2 != true
            && cameraState.isEnabled(ToolbarShortcut.LOG));
        driveModeButton.setEnabled(enabled == true && exposureLocked2 != true
            && cameraState.isEnabled(ToolbarShortcut.LONG_PRESS_CAPTURE));
        antishakeButton.setEnabled(enabled == true && exposureLocked2 != true
            && cameraState.isEnabled(ToolbarShortcut.STABILIZATION));
        apertureButton.setEnabled(enabled == true
            && exposureLocked2 != true);
        // While expanded, this is the complement of the settled state: the extra buttons show
        // while the menu is animating or still has progress.
        boolean extraMenuReady = expanded == true
            && (animating == true
                || menuProgress > 0.001f);

        for (int index = 0; index < extraButtons.length; index++) {
            View extraButton = extraButtons[index];
            // The index is autoboxed, so secondaryItems must hold the slot numbers 0 to 3.
            boolean extraButtonEnabled = extraMenuReady
                && cameraState.secondaryItems.contains(index);
            // Unlike the toolbar buttons, the extra buttons use GONE, so hidden ones take no space
            // in layout.
            extraButton.setVisibility(extraButtonEnabled
                ? View.VISIBLE : View.GONE);
            extraButton.setEnabled(extraButtonEnabled
                && enabled == true && exposureLocked2 != true);
        }
    }

    // Draws a crosshair: a circle with a horizontal and a vertical line through its center.
    public final void drawCrosshair(float centerX, float centerY,
                                    float radius, int color, Canvas canvas) {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // The radius argument is the unit for everything: the stroke is 1 unit wide, the circle is
        // 8 units and the lines reach 11. The lines therefore extend 3 units past the circle on
        // each side.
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
        // The base alpha runs from 194 at progress 0 to 235 at progress 1, e.g. 0.5 gives
        // round(214.5) = 215.
        int baseAlpha = Math.round(transition * 41f + 194f);
        strokePaint.setColor(Color.argb(Fingerprints.shadeAlpha(baseAlpha,
            highlighted), 0, 0, 0));
        // A corner radius of half the height rounds the short ends fully into a pill, as long as
        // the bounds are wider than they are tall.
        float halfLength = bounds.height() / 2f;
        canvas.drawRoundRect(bounds, halfLength, halfLength, strokePaint);
    }

    /**
     * Modes 1 to 3 each have their own label. Any other value, including 0, falls through to the
     * last string.
     */
    public final String modeLabel(int mode) {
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
}
