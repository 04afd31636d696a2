package camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.compat.ui.ApiHelper;
import java.util.List;
import java.util.Locale;
import app.camera.mapping.ButtonIdMapper;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import image.ImageSource;

public final class CameraOverlayView extends ViewGroup {
    public boolean availabilityFlag;
    public long lastTouchTime;
    public boolean drawingFirstChild;
    public boolean drawingSecondChild;
    public boolean drawingThirdChild;
    public boolean drawingFourthChild;
    public boolean backdropDrawn;
    public String accessoryImagePath;
    public boolean accessoryVisible;
    public boolean showFocusButton;
    public boolean accentSelected;
    public boolean hasThirdControl;
    public boolean galleryPending;
    public boolean galleryAvailable;
    public boolean expanded;
    public boolean hasFourthControl;
    public boolean drawing;
    public boolean active;
    public boolean exposureLocked2;
    public float animatedAlpha;
    public boolean aeLocked;
    public boolean animating;
    public float rotationDegrees;
    public int animationFrames;
    public boolean flipped;
    public int meterIndex;
    public int countdownSeconds;
    public int leftInset;
    public LibraryMigration controlState;
    public final View[] slotViews = new View[5];
    public final Paint strokePaint = new Paint(3);
    public final Paint textPaint = new Paint(1);
    public final RectF previewBounds = new RectF();
    public final RectF leftIconRect = new RectF();
    public final RectF creatorHudBounds = new RectF();
    public final RectF captionRect = new RectF();
    public final RectF centerControlRect = new RectF();
    public final RectF centerLeftRect = new RectF();
    public final RectF exposureBounds = new RectF();
    public final RectF accessoryBounds = new RectF();
    public final RectF accessoryBounds2 = new RectF();
    public final RectF bottomCenterRect = new RectF();
    public final RectF bottomRightRect = new RectF();
    public float controlScale = 1.0F;
    public float accessoryValue = Float.NaN;
    public String captureFormat = "JPEG";
    public String fpsLabel = "24";
    public String exposureLabel = "0";
    public float angleRadians = Float.NaN;
    public float progress = Float.NaN;
    public OverlaySettings buttons;
    public CameraCapabilities capabilities;
    public final ActionRunnable2 refreshRunnable;
    public final UiContract cameraController;
    public final ResourceBitmapLoader bitmapLoader;
    public final IconProvider iconProvider;
    public final CaptureIndicatorView captureIndicator;
    public final TextView subtitleView;
    public final PreviewOverlayView flashButton;
    public final PreviewOverlayView flipButton;
    public final PreviewOverlayView doubleExposureButton;
    public final PreviewOverlayView aeLockButton;
    public final LinearLayout controlRow;
    public final PreviewOverlayView audioButton2;
    public final PreviewOverlayView leftIconControl;
    public final PreviewOverlayView creatorHUDButton;
    public final PreviewOverlayView audioButton;
    public final PreviewOverlayView temperatureButton;
    public final PreviewOverlayView bottomSecondControl;
    public final PreviewOverlayView exposureButton;
    public final PreviewOverlayView accessoryButton;
    public final PreviewOverlayView flipButton2;
    public final PreviewOverlayView galleryButton;
    public final View dividerButton;
    public final View backgroundView;
    public final ContextMenuView contextMenuView;
    public final TextView contextSettingsAction;
    public final View contextDismissAction;
    public final TextView hintLabel;

    /**
     * Draws in a fixed order: normal children, then the backdrop if no child drew it, then the
     * overlay graphics, then the context-menu children, and last the capture indicator, so each
     * later layer paints over the earlier ones.
     */
    @Override
    public final void dispatchDraw(Canvas canvas) {
        View settingsAction = this.contextSettingsAction;
        View dismissAction = this.contextDismissAction;
        View menuView = this.contextMenuView;
        ResourceBitmapLoader loader = bitmapLoader;
        View hudButton = creatorHUDButton;
        ActionRunnable2 refresh = refreshRunnable;
        long defaultDelay = 1000L;
        // Cleared on every frame so that, unless it is set to true while the children draw,
        // drawBackdrop runs exactly once after them.
        backdropDrawn = false;
        super.dispatchDraw(canvas);
        if (!backdropDrawn) {
            drawBackdrop(canvas);
        }
        // While the capture indicator is visible, everything drawn up to the matching restore is
        // clipped out of previewBounds, so overlay graphics never paint over the preview area.
        boolean clipPreview = isCaptureIndicatorVisible();
        RectF bounds = this.previewBounds;
        int save;
        if (clipPreview) {
            save = canvas.save();
            // Both branches remove previewBounds from the clip; the helper is used from API 26 on
            // and the DIFFERENCE op below that.
            if (Build.VERSION.SDK_INT >= 26) {
                ApiHelper.clipOutRect(canvas, bounds);
            } else {
                canvas.clipRect(bounds, Region.Op.DIFFERENCE);
            }
        } else {
            // Not used for restoring; the restore further down is guarded by the same clipPreview
            // flag.
            save = 0;
        }
        int width = getWidth();
        getHeight();
        // Every size below is a multiple of this unit; with a unit of 3, the 20-unit corner radius
        // is 60 px.
        float scale = computeTextSize(width);
        Paint paint = this.strokePaint;
        float corner = scale * 20.0F;
        OverlaySettings settings = this.buttons;
        LibraryMigration scopes = this.controlState;
        // Analysis scopes drawn inside the rounded preview area
        if (canvas != null && paint != null && bounds != null && !bounds.isEmpty() && settings != null
                && settings.enabled && scopes != null) {
            // The scope clip is popped again by restoreToCount, so later drawing is not limited to
            // the rounded preview.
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
                // Needs at least 18 × 24 = 432 samples, read row by row; a sample of 1 sits at the
                // top of the band and 0 at the bottom, and values outside 0..1 are not clamped, so
                // they land outside the band.
                double[] samples = (double[]) scopes.waveform;
                float pad = scale * 14.0F;
                float bottom = bounds.bottom;
                // The band runs from 158 to 68 units above the preview bottom, so it is 90 units
                // tall; with a unit of 2 that is 180 px.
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
                        // Dots sit at column centres; with a 240 px band, column 0 is 5 px from
                        // the left edge and column 23 is 5 px from the right.
                        float x = wave.width() * (col + 0.5F) / 24.0F + wave.left;
                        float top = scale * 4.0F + wave.top;
                        // The dot range is inset 4 units at the top and the bottom, hence the
                        // height minus 8 units.
                        canvas.drawCircle(x, (wave.height() - scale * 8.0F) * (float) (1.0 - sample) + top, dotRadius,
                                paint);
                    }
                }
            }
            if (settings.isOverlayEnabled("histogram")) {
                // Needs at least 64 bins; each is clamped to 0..1 before plotting. The plot is 120
                // × 70 units, placed 14 units in from the left and 70 units down from the top of
                // the preview.
                double[] bins = (double[]) scopes.histogram;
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
                    // Spreads 64 points across the width minus a 5-unit inset on each side, so i =
                    // 0 lands on the left inset and i = 63 on the right inset.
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
            // Style goes back to FILL before the restore because the code below assumes a FILL
            // paint.
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(scopeSave);
        }
        // None of the controls, labels or buttons below are drawn while previewBounds is empty.
        boolean empty = bounds.isEmpty();
        Paint text = this.textPaint;
        if (!empty) {
            int viewWidth = getWidth();
            getHeight();
            float unit = computeTextSize(viewWidth);
            UiContract theme = this.cameraController;
            int tint = theme.colorFor("foreground_primary", "#FFFFFFFF");
            // strokePaint and textPaint are shared by every element, so each element sets the
            // typeface, size, colour and alignment it needs before drawing.
            text.setLetterSpacing(0.0F);
            text.setTypeface(Typeface.create("sans-serif", 1));
            text.setTextAlign(Paint.Align.LEFT);
            View formatButton = audioButton;
            text.setColor(pressedColor(formatButton, tint));
            text.setTextSize(unit * 14.0F);
            RectF caption = this.captionRect;
            float captionCenterY = caption.centerY();
            float captionAscent = text.ascent();
            // Vertically centres the text on the caption; the ascent is negative, so with an
            // ascent of -14 and a descent of 4 the baseline is 5 px below centerY.
            float captionBaseline = captionCenterY - (text.descent() + captionAscent) / 2.0F;
            if (!expanded) {
                paint.setColor(Color.argb(Fingerprints.pressedAlpha(184, formatButton.isPressed()), 0, 0, 0));
                canvas.drawRoundRect(caption, caption.height() / 2.0F, caption.height() / 2.0F, paint);
                canvas.drawText(captureFormat, unit * 13.0F + caption.left, captionBaseline, text);
                text.setTypeface(Typeface.create("sans-serif-medium", 0));
                text.setTextSize(unit * 10.0F);
                text.setColor(pressedColor(formatButton, Color.argb(158, 255, 255, 255)));
                // A value of zero or less is shown as "--".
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
            // exposureLocked2 takes precedence over aeLocked: mode 2 shows a running timer, mode 3
            // shows a string resource, and mode 1 draws no status label.
            boolean recording = this.exposureLocked2;
            boolean locked = this.aeLocked;
            int mode;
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
                // With no positive lastTouchTime the timer reads 00:00, and a clock value earlier
                // than lastTouchTime is clamped to zero.
                if (timer && lastTouchTime > 0L) {
                    elapsed = Math.max(0L, SystemClock.uptimeMillis() - lastTouchTime);
                } else {
                    elapsed = 0L;
                }
                String label;
                if (timer) {
                    long seconds = Math.max(0L, elapsed) / 1000L;
                    // Locale.US keeps ASCII digits. Minutes do not wrap at 60, so 3725 s shows
                    // "62:05".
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
                    // Twice the smaller distance from the preview centre to the caption's right
                    // edge or to the icon's left edge, minus the gap, which keeps the centred
                    // label clear of both. Example: centre 540, caption right 400, icon left 700,
                    // gap 18 gives (140 − 18) × 2 = 244 px.
                    float available = Float.isFinite(centerX) && Float.isFinite(right) && Float.isFinite(left)
                            && Float.isFinite(gap)
                            ? Math.max(0.0F, (Math.min(centerX - right, left - centerX) - Math.max(0.0F, gap)) * 2.0F)
                            : 0.0F;
                    float labelWidth = text.measureText(label) / unit;
                    float allowed = available / unit;
                    // Both widths are in units and the label was measured at 17 units, so the size
                    // becomes 17 × min(1, allowed / width), but never below 10 units. Example: a
                    // 200 px label with 150 px allowed is drawn at 12.75 units. Non-finite or zero
                    // widths fall back to 17.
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
                // Rotations under 0.001° are skipped; the save and restore still pair up either
                // way.
                if (Math.abs(rotationDegrees) > 0.001F) {
                    canvas.rotate(rotationDegrees, pivotX, pivotY);
                }
                if (timer) {
                    float padX = unit * 10.0F;
                    float measured = text.measureText(label);
                    float padY = unit * 5.0F;
                    float halfWidth = measured / 2.0F;
                    RectF badge = new RectF(bounds.centerX() - halfWidth - padX, text.ascent() + labelBaseline - padY,
                            bounds.centerX() + halfWidth + padX, text.descent() + labelBaseline + padY);
                    // Opaque red badge behind the timer.
                    paint.setColor(-65536);
                    // The shadow applies only to the badge and is cleared right after, so later
                    // fills have no shadow.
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
                    long remainder = Math.max(0L, elapsed) % 1000L;
                    postDelayed(refresh, remainder != 0L ? 1000L - remainder : defaultDelay);
                }
            }
            // Drops the shadow set for the status label before the icons and panels are drawn.
            text.clearShadowLayer();
            int leftSave = saveRotatedCanvas(canvas, leftIcon);
            paint.setColor(pressedColor(leftIconControl, tint));
            paint.setShadowLayer(shadowRadius, 0.0F, unit, -16777216);
            for (int dot = -1; dot <= 1; dot++) {
                canvas.drawCircle(ConstantLookups.scaleOffsetFloat(dot, 7.0F, unit, leftIcon.centerX()),
                        leftIcon.centerY(), 2.3F * unit, paint);
            }
            paint.clearShadowLayer();
            canvas.restoreToCount(leftSave);
            // Only a VISIBLE button is drawn; INVISIBLE and GONE are both skipped.
            if (hudButton.getVisibility() == 0) {
                RectF hud = this.creatorHudBounds;
                int hudSave = saveRotatedCanvas(canvas, hud);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(unit * 1.8F);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                // Yellow while flipped, otherwise the theme tint.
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
            // When panel items are visible they replace the temperature, fps and exposure
            // controls. At most three items are drawn, into those three rects in that order, and
            // any further items are ignored.
            boolean panelVisible = hasVisiblePanelItems();
            RectF fpsRect = centerLeftRect;
            RectF temperatureRect = this.centerControlRect;
            RectF exposureRect = exposureBounds;
            View exposureView = exposureButton;
            View fpsView = bottomSecondControl;
            View temperatureView = temperatureButton;
            if (panelVisible) {
                RectF[] rects = {temperatureRect, fpsRect, exposureRect};
                View[] views = {temperatureView, fpsView, exposureView};
                List list = this.buttons.panelItems();
                for (int k = 0; k < list.size() && k < 3; k++) {
                    RectF rect = rects[k];
                    View itemView = views[k];
                    String item = (String) list.get(k);
                    drawBackground(canvas, rect, 0.0F, itemView.isPressed());
                    // Unavailable items keep their slot but are dimmed: label alpha 72 instead of
                    // 170 and value alpha 92 instead of the full tint.
                    boolean available = capabilities.isAvailable(item, availabilityFlag);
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
                    canvas.drawText(panelLabel(item), rect.centerX(), unit * 13.0F + rect.top, text);
                    text.setTypeface(Typeface.create("sans-serif", 1));
                    text.setTextSize(unit * 12.0F);
                    text.setColor(pressedColor(itemView, available ? tint : Color.argb(92, 255, 255, 255)));
                    canvas.drawText(panelValue(item), rect.centerX(), rect.bottom - labelSize, text);
                    canvas.restoreToCount(itemSave);
                }
            } else {
                // Levels are used as fractions 0..1: they set the background level and crossfade
                // the two temperature glyphs below.
                float temperatureLevel = controlLevel(ControlKind.TEMPERATURE);
                float focalLevel = controlLevel(ControlKind.FOCAL_LENGTH);
                float exposureLevel = controlLevel(ControlKind.EXPOSURE);
                drawBackground(canvas, temperatureRect, temperatureLevel, temperatureView.isPressed());
                drawBackground(canvas, fpsRect, focalLevel, fpsView.isPressed());
                drawBackground(canvas, exposureRect, exposureLevel, exposureView.isPressed());
                if (accessoryVisible) {
                    float accessoryLevel = controlLevel(ControlKind.ACCESSORY);
                    boolean pressed = accessoryButton.isPressed();
                    // Fill alpha goes from 194 at level 0 to 240 at level 1. The ring drawn later
                    // goes from alpha 36 to 255, with a stroke of 1 to 2 units times controlScale.
                    paint.setColor(Color.argb(
                            Fingerprints.pressedAlpha(Math.round(46.0F * accessoryLevel + 194.0F), pressed), 0, 0, 0));
                    RectF accessoryRect = accessoryBounds;
                    canvas.drawOval(accessoryRect, paint);
                    // A missing bitmap skips only the image; the disc and ring are still drawn.
                    Bitmap bitmap = loader.load(accessoryImagePath);
                    if (bitmap != null) {
                        RectF imageRect = new RectF(accessoryRect);
                        // The image sits 4 units, scaled by controlScale, inside the disc.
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
                // Example: a level of 0.25 gives the chevron alpha 64 and the thermometer alpha
                // 191, so together they always add up to about 255.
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
                // All thermometer coordinates are multiples of t, which is 0.9 of the scaled unit,
                // so the glyph grows with controlScale.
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
                // The bulb dot and the column are filled, on top of the stroked outline.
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
                // Labels longer than three characters drop from 18 to 15 units, so "120" keeps the
                // larger size and "23.98" uses the smaller one.
                text.setTextSize((fpsLabel.length() > 3 ? 15.0F : 18.0F) * unit * controlScale);
                text.setColor(pressedColor(fpsView, tint));
                text.setTextAlign(Paint.Align.CENTER);
                float fpsCenterY = fpsRect.centerY();
                float fpsAscent = text.ascent();
                float fpsBaseline = fpsCenterY - (text.descent() + fpsAscent) / 2.0F;
                canvas.drawText(fpsLabel, fpsRect.centerX(), fpsBaseline, text);
                canvas.restoreToCount(fpsSave);
                int exposureColor = pressedColor(exposureView, tint);
                // Sun, "A" and value are laid out left to right from the rect's left edge, not
                // centred in it.
                float sunX = 22.0F * unit * controlScale + exposureRect.left;
                float sunY = exposureRect.centerY();
                float sunScale = controlScale * unit * 0.9F;
                paint.setColor(exposureColor);
                paint.setStyle(fill);
                canvas.drawCircle(sunX, sunY, sunScale * 4.0F, paint);
                paint.setStyle(stroke);
                paint.setStrokeCap(roundCap);
                paint.setStrokeWidth(sunScale * 1.8F);
                // Eight rays, one every 45°, each running from radius 7 to radius 10 in sunScale
                // units.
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
                // Centre-aligned, so the value's centre is half its width past a point 5 scaled
                // units to the right of the "A".
                float valueX = text.measureText(exposureLabel) / 2.0F
                        + (unit * 5.0F * controlScale + (autoX + autoWidth));
                float valueCenterY = exposureRect.centerY();
                float valueAscent = text.ascent();
                float valueBaseline = valueCenterY - (text.descent() + valueAscent) / 2.0F;
                drawRotatedText(canvas, exposureLabel, valueX, exposureRect.centerY(), valueBaseline);
            }
            if (showFocusButton) {
                RectF focusRect = accessoryBounds2;
                if (!focusRect.isEmpty()) {
                    // -1 is opaque white, used when the accent is not selected.
                    int baseColor = accentSelected ? theme.colorFor("accent_selected", "#FFF2C94C") : -1;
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
                    // The arrow spans 12 scaled units each side of the centre, and the heads are 5
                    // scaled units long.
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
                    // Dimmed to alpha 122 only when the gallery is neither pending nor available.
                    // The disc alpha scales 184 by alpha/255: 184 at full alpha, 88 when dimmed.
                    int alpha = Fingerprints.pressedAlpha(!galleryPending && !galleryAvailable ? 122 : 255,
                            galleryButton.isPressed());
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
                        // The strike is drawn at 42°, 15.5 scaled units each side of the centre.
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
            if (dividerButton.getVisibility() == 0) {
                RectF shotsRect = bottomRightRect;
                if (!shotsRect.isEmpty()) {
                    // A radius of half the height makes the ends of the rect fully round.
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
                    // Insetting by half the 1-unit stroke keeps the border inside the pill's
                    // filled edge.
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
                        // Each blade line ends 60° (π/3) further round than it starts.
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
                    // Tabular figures keep every digit the same width, so the count does not shift
                    // sideways as it changes; the setting is cleared again after drawing.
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
            // Leaves the shared paints in a neutral state for the next frame.
            text.setTextAlign(Paint.Align.CENTER);
            paint.setColorFilter(null);
            paint.setAlpha(255);
            paint.setPathEffect(null);
        }
        // The countdown depends only on countdownSeconds and non-empty bounds. It is drawn centred
        // on the preview and rotated with the view, with a dark disc of radius 39 units and a ring
        // at 38 units.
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
        // Guides and caption are drawn inside the preview clip, if one is active.
        drawGuides(canvas);
        drawCaption(canvas);
        if (clipPreview) {
            canvas.restoreToCount(save);
        }
        boolean isAnimating = this.animating;
        int frames = this.animationFrames;
        // Asks for another frame while animating or while animationFrames is positive; this method
        // never changes either value.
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
        // Visible context children in drawing order; the dismiss action brings the hint label with it
        int count = (dismissVisible != 0 ? 2 : 0) + menuVisible + settingsVisible;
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
            // Advances past both dismiss entries, so the settings id, when present, goes in the
            // last position.
            next += 2;
            order[second] = 3;
        }
        if (settingsVisible != 0) {
            order[next] = 4;
        }
        for (int k = 0; k < count; k++) {
            // Slot 0 is the menu, 1 the dismiss action, 2 the hint label and 3 the settings
            // action; any other slot draws nothing. Each drawing flag is true only for the
            // duration of its own drawChildOnTop call.
            int slot = ButtonIdMapper.ordinal(order[k]);
            if (slot != 0) {
                if (slot != 1) {
                    if (slot != 2) {
                        if (slot == 3) {
                            drawingFourthChild = true;
                            drawChildOnTop(canvas, settingsAction, getDrawingTime());
                            drawingFourthChild = false;
                        }
                    } else {
                        drawingThirdChild = true;
                        drawChildOnTop(canvas, hintLabel, getDrawingTime());
                        drawingThirdChild = false;
                    }
                } else {
                    drawingSecondChild = true;
                    drawChildOnTop(canvas, dismissAction, getDrawingTime());
                    drawingSecondChild = false;
                }
            } else {
                drawingFirstChild = true;
                drawChildOnTop(canvas, menuView, getDrawingTime());
                drawingFirstChild = false;
            }
        }
        View indicator = this.captureIndicator;
        // The indicator goes through super.drawChild and is drawn last, over everything else; it
        // is skipped when its alpha is 0.001 or less.
        if (indicator.getVisibility() == 0 && indicator.getAlpha() > 0.001F) {
            super.drawChild(canvas, indicator, getDrawingTime());
        }
    }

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

    public final RectF colorRect = new RectF();

    public final PreviewOverlayView cameraPickerButton;

    public final PreviewOverlayView colorButton;

    public final PreviewOverlayView apertureButton;

    public ImageSource callback;

    private static final int ZOOM_MASK_COLOR = Color.argb(128, 0, 0, 0);

    private static final int GRID_ALPHA = 112;

    private static final float AF_RETICLE_STROKE_DP = 1.5f;

    private static final int AF_RETICLE_TICK_COUNT = 8;

    private static final int AF_RETICLE_LOCKING_COLOR = Color.argb(230, 210, 210, 210);

    private static final int AF_SLIDER_ALPHA = 179;

    private static final int LEVEL_STYLE_ROLL = 1;


    public int indicatorStyle;

    public float fraction;

    public boolean angleValid;

    public float levelYaw;

    public float levelPitch;

    public boolean overlayVisible;

    public boolean enabled = true;

    public boolean highlighted;

    public float scaleX;

    public float scaleY;

    public boolean gridEnabled;

    public float exposureValue = Float.NaN;

    public int aeAfLockState = 1;

    public float exposureValue2;

    public boolean animated;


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
