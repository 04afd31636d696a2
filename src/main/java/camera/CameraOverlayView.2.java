package camera;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import image.ImageSource;

/**
 * Overlay drawn over the camera preview: a zoom mask with grid and label, a rule-of-thirds grid, a
 * level indicator and a focus/exposure reticle. Sizes in dp are scaled by computeTextSize.
 */
public final class CameraOverlayView extends ViewGroup {
    private static final int ROLL_HORIZONTAL_HALF_DP = 68;
    private static final int ROLL_HORIZONTAL_GAP_DP = 26;
    private static final int ROLL_RING_RADIUS_DP = 22;
    private static final int CROSSHAIR_ARM_DP = 18;
    private static final int GRID_MARGIN_DP = 48;
    private static final int GRID_RADIUS_DP = 18;
    private static final int FPS_BADGE_GAP_DP = 15;
    private static final int AF_BOX_RADIUS_DP = 27;
    private static final int AF_RETICLE_TICK_INNER_DP = 5;
    private static final int AF_RETICLE_TICK_OUTER_DP = 7;
    private static final float EV_HANDLE_RADIUS_DP = 3.5f;
    private static final float EV_STEP_PX = 33f;
    private static final int AF_LABEL_OFFSET_DP = 49;

    public final UiContract cameraController;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF previewBounds = new RectF();
    public final RectF colorRect = new RectF();
    public final PreviewOverlayView cameraPickerButton;
    public final PreviewOverlayView colorButton;
    public final PreviewOverlayView aeLockButton;
    public final PreviewOverlayView doubleExposureButton;
    public final PreviewOverlayView audioButton;
    public final PreviewOverlayView apertureButton;
    public final View backgroundView;
    public ImageSource callback;
    public float animatedAlpha = Float.NaN;
    private static final int ZOOM_MASK_COLOR = Color.argb(128, 0, 0, 0);
    private static final int GRID_ALPHA = 112;
    private static final float AF_RETICLE_STROKE_DP = 1.5f;
    private static final int AF_RETICLE_TICK_COUNT = 8;
    private static final int AF_RETICLE_LOCKING_COLOR = Color.argb(230, 210, 210, 210);
    private static final int AF_SLIDER_ALPHA = 179;
    private static final int LEVEL_STYLE_ROLL = 1;

    public int indicatorStyle;
    public boolean active;
    public float rotationDegrees;
    public float angleRadians;
    public float fraction;
    public boolean angleValid;
    public float levelYaw;
    public float levelPitch;
    public boolean overlayVisible;
    public boolean enabled = true;
    public boolean highlighted;
    public float scaleX;
    public float scaleY;
    public String fpsLabel = "24";
    public boolean gridEnabled;
    public float exposureValue = Float.NaN;
    public float accessoryValue = Float.NaN;
    public int aeAfLockState = 1;
    public float exposureValue2;
    public boolean animated;
    public boolean drawing;

    public final void drawOverlay(Canvas canvas) {
        if (drawing) return;
        drawing = true;
        if (isCaptureIndicatorVisible()) return;
        // Ratio of scaleX to scaleY, never below 1; scaleY is floored at 0.5 so a zero value
        // cannot divide by zero. For example, scaleX 2 and scaleY 1 give 2, which halves the
        // mask's width and height.
        float previewAspect = Math.max(1f, scaleX / Math.max(0.5f, scaleY));

        if (isZoomed()) {
            float textScale = computeTextSize(getWidth());
            float innerWidth = Math.max(1, previewBounds.width() - GRID_MARGIN_DP * textScale);
            float innerHeight = Math.max(1, previewBounds.height() - GRID_MARGIN_DP * textScale);

            // Example: a preview 1080 wide with textScale 3 gives innerWidth 1080 - 144 = 936, and
            // at aspect 2 the half-width is 234, so the mask is 468 wide.
            float maskHalfW = innerWidth / previewAspect / 2;
            float maskHalfH = innerHeight / previewAspect / 2;
            RectF maskRect = new RectF(
                previewBounds.centerX() - maskHalfW, previewBounds.centerY() - maskHalfH,
                previewBounds.centerX() + maskHalfW, previewBounds.centerY() + maskHalfH
            );

            int save = canvas.save();
            canvas.clipRect(previewBounds);

            Path overlayPath = new Path();
            // EVEN_ODD makes the rounded mask rectangle a hole in the preview rectangle, so only
            // the area outside the mask is darkened.
            overlayPath.setFillType(Path.FillType.EVEN_ODD);
            overlayPath.addRect(previewBounds, Path.Direction.CW);

            // Capping the radius at a quarter of the mask's shorter side keeps the corners from
            // overlapping when the mask is small.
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
                // The grid is clipped to the rounded mask so its lines stop at the rounded corners
                // instead of crossing them.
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
            // The badge sits 15 dp above the mask but never closer than 12 dp to the preview top,
            // where the clip would cut it off.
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
            // Each section leaves the shared strokePaint in FILL style, and the next section
            // relies on that.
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
                // Example: fraction 0.5 gives rgb(255, 230, 128). Both ends are opaque, so alpha
                // stays 255.
                float t = Math.max(0f, Math.min(1f, fraction));
                int color = Color.argb(
                    Math.round((Color.alpha(targetColor) - Color.alpha(Color.WHITE)) * t + (float) Color.alpha(Color.WHITE)),
                    Math.round((Color.red(targetColor) - Color.red(Color.WHITE)) * t + (float) Color.red(Color.WHITE)),
                    Math.round((Color.green(targetColor) - Color.green(Color.WHITE)) * t + (float) Color.green(Color.WHITE)),
                    Math.round((Color.blue(targetColor) - Color.blue(Color.WHITE)) * t + (float) Color.blue(Color.WHITE)));
                if (indicatorStyle == LEVEL_STYLE_ROLL) {
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeCap(Paint.Cap.ROUND);
                    strokePaint.setStrokeWidth(1 * reticleScale);
                    strokePaint.setColor(color);
                    float hLeft = ROLL_HORIZONTAL_HALF_DP * reticleScale;
                    float hRight = ROLL_HORIZONTAL_GAP_DP * reticleScale;
                    // Two horizontal segments reach from 26 dp to 68 dp on each side of the
                    // centre, leaving a gap around it.
                    canvas.drawLine(cx - hLeft, cy, cx - hRight, cy, strokePaint);
                    canvas.drawLine(cx + hRight, cy, cx + hLeft, cy, strokePaint);
                    // The angle is negated so the ring line turns opposite to the measured angle.
                    // The line passes through the centre with a half-length of the ring radius.
                    double rollRad = -angleRadians;
                    float rx = (float) Math.cos(rollRad) * (ROLL_RING_RADIUS_DP * reticleScale);
                    float ry = (float) Math.sin(rollRad) * (ROLL_RING_RADIUS_DP * reticleScale);
                    canvas.drawLine(cx - rx, cy - ry, cx + rx, cy + ry, strokePaint);
                } else {
                    float glowAlpha = Color.alpha(color);
                    // Glow alpha runs from 72% of the colour's alpha at fraction 0 to 100% at
                    // fraction 1, for example 255 * 0.72 rounds to 184. Fraction is not clamped
                    // here, so the result is clamped to 0..255.
                    int glowAlphaFinal = Math.max(0, Math.min(255, Math.round((fraction * 0.28f + 0.72f) * glowAlpha)));
                    int glowColor = Color.argb(glowAlphaFinal, Color.red(color), Color.green(color), Color.blue(color));
                    drawCrosshair(cx, cy, reticleScale, glowColor, canvas);
                    drawCrosshair(ConstantLookups.scaleOffsetFloat(levelPitch, CROSSHAIR_ARM_DP, reticleScale, cx), ConstantLookups.scaleOffsetFloat(levelYaw, CROSSHAIR_ARM_DP, reticleScale, cy), reticleScale, color, canvas);
                }
                // Restores the save taken by saveRotatedCanvas.
                canvas.restoreToCount(rollSave);
                // strokePaint is shared, so the round cap set above is reset here.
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
        // Lock state 5 draws in a fixed grey; every other state uses the controller's accent
        // colour, with the given hex as fallback.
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
                // Eight ticks at 45 degree steps.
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
                // EV is clamped to plus or minus 3, which moves the handle at most 33 * s from
                // centre, inside the 37 * s track half-length. Example: EV 1.5 with s 3 puts the
                // handle 49.5 px above centre.
                float clippedEv = Math.max(-3f, Math.min(3f, exposureValue2));
                float handleY = accessoryValue - clippedEv / 3f * EV_STEP_PX * s;
                strokePaint.setColor(reticleColor);
                canvas.drawCircle(sliderX, handleY, EV_HANDLE_RADIUS_DP * s, strokePaint);
            }
        }
    }

    /**
     * Zoom needs a ratio above 1.001, so float noise around 1 does not count as zoomed.
     */
    public final boolean isZoomed() {
        return overlayVisible && !previewBounds.isEmpty()
                && scaleX / Math.max(0.5f, scaleY) > 1.001f;
    }

    public final void drawRotatedText(Canvas canvas, String text, float cx, float cy, float y) {
        int save = canvas.save();
        // Rotation is skipped for angles that are effectively zero.
        if (Math.abs(rotationDegrees) > 0.001f) canvas.rotate(rotationDegrees, cx, cy);
        canvas.drawText(text, cx, y, textPaint);
        canvas.restoreToCount(save);
    }

    public final void drawSpinner(Canvas canvas, float cx, float cy, float radius, int color, float strokeWidth) {
        long ms = SystemClock.uptimeMillis();
        // The spinner makes one full turn every 900 ms; at 450 ms it starts 180 degrees round. It
        // draws a 258 degree arc measured from the top.
        float startAngle = (ms % 900) / 900f * 360f;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(color);
        canvas.drawArc(squareAround(cx, cy, radius * 2), startAngle - 90f, 258f, false, strokePaint);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * SRC_IN paints the tint's RGB over the bitmap's shape and keeps the bitmap's own alpha. The
     * tint's alpha comes from the paint alpha instead.
     */
    public final void drawTintedBitmap(Canvas canvas, Bitmap bitmap, RectF destRect, int tintColor) {
        Paint tintPaint = strokePaint;
        tintPaint.setAlpha(Color.alpha(tintColor));
        tintPaint.setColorFilter(new PorterDuffColorFilter(
            Color.rgb(Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor)),
            PorterDuff.Mode.SRC_IN
        ));
        canvas.drawBitmap(bitmap, null, destRect, tintPaint);
        // strokePaint is shared, so its filter and alpha are restored for later draws.
        tintPaint.setColorFilter(null);
        tintPaint.setAlpha(255);
    }

}
