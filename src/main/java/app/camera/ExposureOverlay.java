/*
 * Draws and lays out a camera settings panel with three stacked sections: a manual-exposure block
 * with ISO, shutter and optional shutter-angle rows, a manual-focus block with a slider, and a
 * read-only list of defaults ending in a live timecode. Values are read from the controller's
 * current ExposureState, or from an empty state when there is no controller. refreshValues copies
 * them into isoValue, shutterSeconds and focusValue, clamped to the device's capabilities.
 * layoutRows computes every rectangle in dp and is run by both measureHeight and onLayout, so
 * onDraw and the touch buttons place themselves from the same fields. The constructor creates one
 * pressable button per row, and onLayout moves each button onto its row and enables or disables
 * it.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;

import com.mm.camera.MainActivity;
import com.mm.camera.R;

import java.util.ArrayList;

public final class ExposureOverlay extends CameraControlView {
    public static final double[] SHUTTER_SPEEDS = {1d / 8000d, 1d / 4000d, 1d / 2000d, 1d / 1000d, 1d / 500d,
            1d / 250d, 1d / 125d, 1d / 60d, 1d / 30d, 1d / 15d, 1d / 8d, 1d / 4d, 1d / 2d, 1d};
    public static final double[] SHUTTER_ANGLES = {11.25d, 22.5d, 45d, 90d, 180d, 360d};
    public final CameraController controller;
    public final CameraCapabilities exposureConfig;
    public final boolean showsAdvanced;
    /**
     * Holds the SHUTTER_SPEEDS entries whose nanosecond duration fits the device's exposure range,
     * kept in the same order; the shutter slider's position is an index into this list.
     */
    public final ArrayList<Double> shutterStops = new ArrayList<>();
    /**
     * Posted once by the constructor and removed again in onDetachedFromWindow.
     */
    public final DelayedUiTask refreshTask = new DelayedUiTask(this, 2);
    public final PressableView manualExposureButton;
    public final PressableView isoButton;
    public final PressableView shutterButton;
    public final PressableView angleButton;
    public final PressableView focusButton;
    public final PressableView focusManualButton;
    public final RectF exposureBounds = new RectF();
    public final RectF focusSectionBounds = new RectF();
    public final RectF valuesBounds = new RectF();
    public final RectF exposureRow = new RectF();
    public final RectF isoRow = new RectF();
    public final RectF shutterRow = new RectF();
    public final RectF angleRow = new RectF();
    public final RectF focusRow = new RectF();
    public final RectF focusManualRow = new RectF();
    /**
     * Forced to at least 1 by the constructor; used as the frame rate for the shutter angle and
     * the timecode.
     */
    public final int stepCount;
    /**
     * The fields below are dp positions written by layoutRows and read by onDraw, so they are only
     * meaningful after a layout or measure pass.
     */
    public float titleY;
    public float angleRowTop;
    public float valueRowTop;

    public float isoRowY;

    public float valuesBottom;
    public float focusRowTop;

    public float hintY;

    public float totalHeight;
    public int isoValue;

    public float focusValue;

    public double shutterSeconds;

    public ExposureOverlay(MainActivity activity, CameraController controller, int stepCount, boolean showsAdvanced) {
        super(activity);
        this.controller = controller;
        this.stepCount = Math.max(1, stepCount);
        this.showsAdvanced = showsAdvanced;
        // Without a controller, the empty capabilities are used, so the exposure and focus
        // sections draw as unsupported.
        exposureConfig = controller == null ? CameraCapabilities.EMPTY : controller.exposureConfig;
        for (double speed : SHUTTER_SPEEDS) {
            // Converts seconds to nanoseconds for the range check, e.g. 1/8000 s becomes 125000
            // ns; if exposure is unsupported, no stop is kept.
            long duration = Math.round(speed * 1_000_000_000d);
            if (exposureConfig.supported && duration >= exposureConfig.minExposureNs
                    && duration <= exposureConfig.maxExposureNs) shutterStops.add(speed);
        }
        // Runs before any button field is assigned, which is why refreshValues treats a null
        // button as not pressed.
        refreshValues(true);
        manualExposureButton = createButton(R.string.controlsManualExposure, new ControllerTask(this, 0),
                "creator.controls.manualExposure");
        isoButton = createControl("creator.controls.iso", R.string.inspectorISO, new IndexedRef(this, 0));
        shutterButton = createControl("creator.controls.shutter", R.string.inspectorShutter, new IndexedRef(this, 1));
        angleButton = createButton(R.string.inspectorShutterAngle, new ControllerTask(this, 1),
                "creator.controls.shutterAngle");
        focusButton = createButton(R.string.controlsManualFocus, new ControllerTask(this, 2),
                "creator.controls.manualFocus");
        focusManualButton = createControl("creator.controls.focus", R.string.inspectorFocus, new IndexedRef(this, 2));
        post(refreshTask);
    }

    /**
     * Returns "--" for null, NaN, infinite or non-positive input, one decimal for a second or
     * longer (2.0 → "2.0 s"), and otherwise the rounded reciprocal (1/60 → "1/60 s").
     */
    public static String formatShutterSpeed(Double seconds) {
        if (seconds == null || !Double.isFinite(seconds) || seconds <= 0d) return "--";
        if (seconds >= 1d) return String.format(java.util.Locale.US, "%.1f s", seconds);
        return "1/" + Math.round(1d / seconds) + " s";
    }

    // Computes all row positions in dp for the given width in dp.
    public final void layoutRows(float width) {
        // Worked example with exposure unsupported and focus off: exposureRow spans 50–112,
        // angleRowTop is 120, valueRowTop is 140, focusRow spans 152–214, focusRowTop is 252, the
        // values panel spans 264–438 (3 × 58), hintY is 446, and a two-line hint gives a
        // totalHeight of 520.
        titleY = 38f;
        exposureRow.set(20f, 50f, width - 20f, 112f);
        float y = exposureRow.bottom;
        // The ISO and shutter rows exist only while both overrides are set; otherwise they are
        // emptied, which also collapses their buttons in onLayout.
        if (exposureConfig.supported && isIsoEnabled()) {
            isoRow.set(20f, y, width - 20f, y + 88f);
            y = isoRow.bottom;
            shutterRow.set(20f, y, width - 20f, y + 88f);
            y = shutterRow.bottom;
            if (showsAdvanced) {
                angleRow.set(20f, y, width - 20f, y + 62f);
                y = angleRow.bottom;
            } else angleRow.setEmpty();
        } else {
            isoRow.setEmpty();
            shutterRow.setEmpty();
            angleRow.setEmpty();
        }
        exposureBounds.set(20f, exposureRow.top, width - 20f, y);
        // angleRowTop is where onDraw places the ISO range hint; the 27 dp added next makes room
        // for that hint only when exposure is supported, the same condition under which it is
        // drawn.
        angleRowTop = y + 8f;
        y += exposureConfig.supported ? 27f : 0f;
        valueRowTop = y + 28f;
        y += 40f;
        focusRow.set(20f, y, width - 20f, y + 62f);
        y = focusRow.bottom;
        if (exposureConfig.hasFocus && isFocusEnabled()) {
            focusManualRow.set(20f, y, width - 20f, y + 88f);
            y = focusManualRow.bottom;
        } else focusManualRow.setEmpty();
        focusSectionBounds.set(20f, focusRow.top, width - 20f, y);
        focusRowTop = y + 38f;
        y += 50f;
        isoRowY = y;
        // The row count must match onDraw, which draws five value rows with showsAdvanced and
        // three without.
        valuesBottom = y + (showsAdvanced ? 5 : 3) * 58;
        valuesBounds.set(20f, y, width - 20f, valuesBottom);
        hintY = valuesBottom + 8f;
        // The hint is wrapped to the width minus 80 dp, the same width onDraw passes when drawing
        // it, at 19 dp per line.
        int hintLines = measureLineCount(getStringById(R.string.controlsExposureMutedHint), dpToPx(Math.max(1f, width - 80f)), 14f);
        totalHeight = hintY + hintLines * 19 + 36f;
    }

    /**
     * Draws one 58 dp key/value row inside valuesBounds; the divider is left off the last row,
     * with half a dp of slack for float error.
     */
    public final void drawValueRow(float y, Canvas canvas, String key, String value) {
        RectF row = new RectF(valuesBounds.left, y, valuesBounds.right, y + 58f);
        drawText(dpToPx(row.left + 20f), centerTextY(toPixelRect(row), 17f), 17f, Color.WHITE, canvas,
                Paint.Align.LEFT, key, false);
        drawText(dpToPx(row.right - 20f), centerTextY(toPixelRect(row), 16f), 16f,
                Color.argb(158, 255, 255, 255), canvas, Paint.Align.RIGHT, value, false);
        if (row.bottom < valuesBottom - 0.5f) drawRowDivider(canvas, row);
    }

    public final void drawLabeledRow(Canvas canvas, RectF row, int id, String subtitle, int titleColor) {
        String label = getStringById(id);
        drawText(dpToPx(row.left + 20f), centerTextY(toPixelRect(row), 18f), 18f, titleColor, canvas,
                Paint.Align.LEFT, label, false);
        if (subtitle != null) drawText(dpToPx(row.right - 20f), centerTextY(toPixelRect(row), 16f), 16f,
                Color.argb(122, 255, 255, 255), canvas, Paint.Align.RIGHT, subtitle, false);
    }

    /**
     * Title and value sit 29 dp below the row top, and the track sits 23 dp above its bottom;
     * progress is clamped to 0..1 before it is turned into the handle's x.
     */
    public final void drawSliderRow(Canvas canvas, RectF row, String title, String value, float progress) {
        drawText(dpToPx(row.left + 20f), dpToPx(row.top + 29f), 18f, Color.WHITE, canvas, Paint.Align.LEFT, title,
                false);
        drawText(dpToPx(row.right - 20f), dpToPx(row.top + 29f), 16f, Color.argb(158, 255, 255, 255), canvas,
                Paint.Align.RIGHT, value, false);
        float left = dpToPx(row.left + 20f);
        float right = dpToPx(row.right - 20f);
        float y = dpToPx(row.bottom - 23f);
        RectF track = new RectF(left, y - dpToPx(2f), right, y + dpToPx(2f));
        drawRoundedPanel(2f, Color.rgb(74, 74, 76), canvas, track);
        float handle = ConstantLookups.interpolateFloat(right, left, Math.max(0f, Math.min(1f, progress)), left);
        // The filled part of the track is drawn only when the handle has moved past the left end,
        // so a progress of 0 shows just the grey track.
        if (handle > left) drawRoundedPanel(2f, ActionSceneView.ALERT_COLOR, canvas,
                new RectF(left, y - dpToPx(2f), handle, y + dpToPx(2f)));
        Paint paint = fillPaint;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(handle, y, dpToPx(10f), paint);
    }

    /**
     * Manual exposure counts as on only when both the ISO and shutter overrides are set; one
     * override alone reads as off everywhere this is used.
     */
    public final boolean isIsoEnabled() {
        ExposureState state = getState();
        return state.isoOverride != null && state.shutterOverride != null;
    }

    public final boolean isFocusEnabled() {
        return getState().focusOverride != null;
    }

    public final ExposureState getState() {
        // Without a controller, a new empty state is returned on every call, so nothing written to
        // it persists.
        return controller == null ? new ExposureState() : controller.currentState();
    }

    public final RectF toPixelRect(RectF rect) {
        return new RectF(dpToPx(rect.left), dpToPx(rect.top), dpToPx(rect.right), dpToPx(rect.bottom));
    }

    public final void drawSectionTitle(Canvas canvas, int id, float y) {
        String text = getStringById(id);
        drawText(dpToPx(40f), dpToPx(y), 14f, Color.argb(122, 255, 255, 255), canvas, Paint.Align.LEFT, text, true);
    }

    public final void drawRowDivider(Canvas canvas, RectF row) {
        drawDivider(canvas, dpToPx(row.left + 20f), dpToPx(row.right - 20f), dpToPx(row.bottom));
    }

    /**
     * Each slider row gets a touch handler that reports movement through the IndexedRef it is
     * given, plus a seek-bar accessibility delegate.
     */
    public final PressableView createControl(String tag, int titleId, IndexedRef onMove) {
        PressableView button = addActionButton(tag, getStringById(titleId), new DeferredStaticTask(0));
        button.setOnTouchListener(new TouchHandler(this, onMove, 2));
        button.setAccessibilityDelegate(new SeekBarAccessibilityDelegate2());
        return button;
    }

    // Reloads the values from the controller, skipping controls that are being dragged unless forced.
    public final void refreshValues(boolean force) {
        // Each value prefers the override, falls back to the default, and then to a fixed value
        // when both are null.
        ExposureState state = getState();
        if (force || isoButton == null || !isoButton.isPressed()) {
            Integer iso = (Integer) (state.isoOverride == null ? state.isoDefault : state.isoOverride);
            // With no ISO at all, 100 is clamped into the device range; otherwise the value is
            // clamped between the smaller and larger of min and max, so the clamp still works if
            // the two are reversed; e.g. 6400 with 50–3200 gives 3200.
            isoValue = iso == null ? Math.max(exposureConfig.minIso, Math.min(exposureConfig.maxIso, 100))
                    : Math.max(Math.min(exposureConfig.minIso, exposureConfig.maxIso),
                    Math.min(Math.max(exposureConfig.minIso, exposureConfig.maxIso), iso));
        }
        if (force || shutterButton == null || !shutterButton.isPressed()) {
            Double duration = (Double) (state.shutterOverride == null ? state.shutterDefault : state.shutterOverride);
            shutterSeconds = duration == null ? 1d / 60d : duration;
            // clampDuration takes nanosecond bounds and its result is divided by 1e9 back into
            // seconds; a negative result is floored at 0.
            if (exposureConfig.supported) shutterSeconds = Math.max(0L, CameraPhotoUtils.clampDuration(shutterSeconds,
                    exposureConfig.minExposureNs, exposureConfig.maxExposureNs)) / 1_000_000_000d;
        }
        // Focus is handled last, so this early return skips only the focus value while its slider
        // is being dragged.
        if (!force && focusManualButton != null && focusManualButton.isPressed()) return;
        Float focus = (Float) (state.focusOverride == null ? state.focusDefault : state.focusOverride);
        focusValue = focus == null ? 0.5f : Math.max(0f, Math.min(1f, focus));
    }

    @Override public final void refresh() {
        boolean isoEnabled = isIsoEnabled();
        boolean focusEnabled = isFocusEnabled();
        CameraControlView.setCheckedAccessibility(manualExposureButton, isoEnabled);
        CameraControlView.setCheckedAccessibility(focusButton, focusEnabled);
        manualExposureButton.setContentDescription(
                getStringById(R.string.controlsManualExposure) + ", "
                        + (exposureConfig.supported ? getStringById(isoEnabled ? R.string.on : R.string.off)
                        : getStringById(R.string.controlsDeviceNotSupported)));
        focusButton.setContentDescription(
                getStringById(R.string.controlsManualFocus) + ", "
                        + (exposureConfig.hasFocus ? getStringById(focusEnabled ? R.string.on : R.string.off)
                        : getStringById(R.string.controlsDeviceNotSupported)));
        // The layout is requested as well as a redraw, because switching an override on or off
        // adds or removes rows and changes the measured height.
        requestLayout();
        invalidate();
    }

    @Override public final float measureHeight(float width) {
        // Measuring also runs the full layout, so all row fields are up to date for the given
        // width.
        layoutRows(width);
        return totalHeight;
    }

    @Override public final void onDetachedFromWindow() {
        // Keeps the posted refresh task from running after the view has left the window.
        removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int secondaryColor = Color.argb(158, 255, 255, 255);
        int disabledColor = Color.argb(82, 255, 255, 255);
        drawSectionTitle(canvas, R.string.exposureSection, titleY);
        drawRoundedPanel(10f, ActionSceneView.PANEL_COLOR, canvas, toPixelRect(exposureBounds));
        drawLabeledRow(canvas, exposureRow, R.string.controlsManualExposure,
                exposureConfig.supported ? null : getStringById(R.string.controlsDeviceNotSupported),
                exposureConfig.supported ? Color.WHITE : disabledColor);
        if (exposureConfig.supported) drawToggleSwitch(canvas, dpToPx(exposureRow.right), dpToPx(exposureRow.centerY()),
                isIsoEnabled() ? 1f : 0f, true);
        if (isIsoEnabled() && exposureConfig.supported) {
            drawRowDivider(canvas, exposureRow);
            // A zero or negative ISO range draws the slider at the start instead of dividing by
            // zero.
            int isoRange = exposureConfig.maxIso - exposureConfig.minIso;
            drawSliderRow(canvas, isoRow, "ISO", Integer.toString(isoValue),
                    isoRange <= 0 ? 0f : (float) (isoValue - exposureConfig.minIso) / isoRange);
            drawRowDivider(canvas, isoRow);
            float shutterProgress;
            // With one stop or none there is no span to place the handle on, so it stays at the
            // start.
            if (shutterStops.size() <= 1) shutterProgress = 0f;
            else {
                // Position of the supported stop nearest to the current shutter time.
                double nearestDistance = Double.MAX_VALUE;
                int nearestIndex = 0;
                for (int index = 0; index < shutterStops.size(); index++) {
                    double distance = Math.abs(shutterStops.get(index) - shutterSeconds);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearestIndex = index;
                    }
                }
                // With all 14 stops supported and shutterSeconds at 1/60, the nearest stop is
                // index 7, so progress is 7/13 ≈ 0.54.
                shutterProgress = (float) nearestIndex / (shutterStops.size() - 1);
            }
            drawSliderRow(canvas, shutterRow, getStringById(R.string.inspectorShutter), formatShutterSpeed(shutterSeconds),
                    shutterProgress);
            if (showsAdvanced) {
                drawRowDivider(canvas, shutterRow);
                Double angle = (Double) getState().angleOverride;
                // Without an angle override, the angle is derived as exposure time × frame rate ×
                // 360, capped at 360; e.g. 1/60 s at 24 gives 144°.
                double angleValue = angle == null ? Math.min(360d, shutterSeconds * stepCount * 360d) : angle;
                drawLabeledRow(canvas, angleRow, R.string.inspectorShutterAngle,
                        Math.abs(angleValue - Math.rint(angleValue)) < 0.001d
                                ? String.format(java.util.Locale.US, "%.0f°", angleValue)
                                : String.format(java.util.Locale.US, "%.2f°", angleValue), Color.WHITE);
                drawArrow(canvas, dpToPx(angleRow.right - 15f), dpToPx(angleRow.centerY()), secondaryColor);
            }
        }
        // Drawn only when exposure is supported, matching the extra 27 dp that layoutRows reserves
        // under the same condition.
        if (exposureConfig.supported) drawText(canvas, getResources().getString(R.string.controlsExposureRangeHint,
                        exposureConfig.minIso, exposureConfig.maxIso), dpToPx(40f), dpToPx(angleRowTop),
                getWidth() - dpToPx(80f), 14f, Color.argb(122, 255, 255, 255), 19f);
        drawSectionTitle(canvas, R.string.controlsFocusSection, valueRowTop);
        drawRoundedPanel(10f, ActionSceneView.PANEL_COLOR, canvas, toPixelRect(focusSectionBounds));
        drawLabeledRow(canvas, focusRow, R.string.controlsManualFocus,
                exposureConfig.hasFocus ? null : getStringById(R.string.controlsDeviceNotSupported),
                exposureConfig.hasFocus ? Color.WHITE : disabledColor);
        if (exposureConfig.hasFocus) drawToggleSwitch(canvas, dpToPx(focusRow.right), dpToPx(focusRow.centerY()),
                isFocusEnabled() ? 1f : 0f, true);
        if (isFocusEnabled() && exposureConfig.hasFocus) {
            drawRowDivider(canvas, focusRow);
            drawSliderRow(canvas, focusManualRow, "MF", String.format(java.util.Locale.US, "%.2f", focusValue), focusValue);
        }
        drawSectionTitle(canvas, R.string.controlsDefaultsSection, focusRowTop);
        drawRoundedPanel(10f, ActionSceneView.PANEL_COLOR, canvas, toPixelRect(valuesBounds));
        ExposureState state = getState();
        float rowY = isoRowY;
        drawValueRow(rowY, canvas, getStringById(R.string.controlsDefaultISO),
                state.isoDefault == null ? "--" : Integer.toString(state.isoDefault));
        rowY += 58f;
        drawValueRow(rowY, canvas, getStringById(R.string.controlsDefaultShutter),
                formatShutterSpeed(state.shutterDefault));
        rowY += 58f;
        if (showsAdvanced) {
            drawValueRow(rowY, canvas, getStringById(R.string.controlsTimecodeFrameRate),
                    Integer.toString(stepCount));
            rowY += 58f;
            drawValueRow(rowY, canvas, getStringById(R.string.controlsTimecodeMode),
                    getStringById(R.string.controlsDeviceNotSupported));
            rowY += 58f;
        }
        // Computed from elapsedRealtime on each draw, so the timecode updates only when the view
        // is redrawn.
        drawValueRow(rowY, canvas, getStringById(R.string.controlsTimecodeCurrent),
                BitmapCodec.formatTimecode(stepCount, SystemClock.elapsedRealtime()));
        drawText(canvas, getStringById(R.string.controlsExposureMutedHint), dpToPx(40f), dpToPx(hintY),
                getWidth() - dpToPx(80f), 14f, Color.argb(122, 255, 255, 255), 19f);
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Converts the pixel width to dp for layoutRows; the 0.01 floor keeps a zero density from
        // dividing by zero.
        layoutRows(getWidth() / Math.max(0.01f, getResources().getDisplayMetrics().density));
        setActionBounds(manualExposureButton, toPixelRect(exposureRow));
        // Hidden rows were set empty in layoutRows, so their buttons get empty bounds here.
        setActionBounds(isoButton, toPixelRect(isoRow));
        setActionBounds(shutterButton, toPixelRect(shutterRow));
        setActionBounds(angleButton, toPixelRect(angleRow));
        setActionBounds(focusButton, toPixelRect(focusRow));
        setActionBounds(focusManualButton, toPixelRect(focusManualRow));
        manualExposureButton.setEnabled(exposureConfig.supported);
        // Enabled states follow the same conditions onDraw uses to show each row.
        isoButton.setEnabled(exposureConfig.supported && isIsoEnabled());
        shutterButton.setEnabled(exposureConfig.supported && isIsoEnabled());
        angleButton.setEnabled(showsAdvanced && exposureConfig.supported && isIsoEnabled());
        focusButton.setEnabled(exposureConfig.hasFocus);
        focusManualButton.setEnabled(exposureConfig.hasFocus && isFocusEnabled());
        super.onLayout(changed, left, top, right, bottom);
    }
}
