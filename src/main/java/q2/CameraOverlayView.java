package q2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;

/**
 * Custom-drawn camera toolbar. All glyphs, the thumbnail and the shutter are painted in onDraw
 * with one shared Paint, using rects filled in elsewhere.
 */
public final class CameraOverlayView extends ViewGroup {
    private static final String CLASH_ICON_PATH = "UIAssets/Cameras/camera_mclassic.png";
    private static final float CAMERA_ICON_SIZE = 64.8f;
    private static final float FORMAT_ICON_CELL = 11.5f;
    private static final float FORMAT_ICON_GAP = 3.5f;
    private static final float FORMAT_ICON_STROKE = 2.1f;
    private static final float FORMAT_ICON_CORNER = 1.6f;

    public Bitmap currentBitmap;
    public Bitmap overlayBitmap;
    public float adjustmentProgress;
    public float menuProgress;
    public boolean expanded;
    public boolean ringDimmed;
    public boolean extraFlag;
    public boolean animated;
    public boolean highlighted;
    public int orientation;
    public boolean exposureLocked2;
    public boolean animating2;
    public int animationFrames;
    public int focusIndex;
    public int autoMode;
    public int leftInset;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF aeLockRect = new RectF();
    public final RectF afLockRect = new RectF();
    public final RectF bottomBounds = new RectF();
    public final RectF flashRect = new RectF();
    public final RectF blurBounds = new RectF();
    public final RectF exposureRect = new RectF();
    public final RectF apertureRect = new RectF();
    public final RectF colorRect = new RectF();
    public final RectF antishakeRect = new RectF();
    public final RectF driveModeRect = new RectF();
    public final RectF[] exposureOptionRects = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};
    public final RectF formatRect = new RectF();
    public final RectF bottomBounds2 = new RectF();
    public String cameraIconPath = CLASH_ICON_PATH;
    public float animatedAlpha = Float.NaN;
    public boolean enabled = true;
    public boolean gridVisible = true;
    public String imageFormat = "JPEG";
    public boolean exposureLocked = true;
    public EffectSet cameraState;
    public final UiContract theme;
    public final ResourceBitmapLoader bitmapLoader;
    public final CropOverlayView iconProvider;
    public final PreviewOverlayView cameraSwitchButton;
    public final PreviewOverlayView afLockButton;
    public final PreviewOverlayView cameraPickerButton;
    public final PreviewOverlayView flashButton;
    public final PreviewOverlayView doubleExposureButton;
    public final PreviewOverlayView exposureButton;
    public final PreviewOverlayView exposureTimerButton;
    public final TextView countLabel;
    public final LinearLayout bottomRow;
    public final PreviewOverlayView colorButton;
    public final PreviewOverlayView antishakeButton;
    public final PreviewOverlayView driveModeButton;
    public final PreviewOverlayView formatButton;
    public final PreviewOverlayView flipButton;
    public final PreviewOverlayView settingsButton;

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = getWidth();
        getHeight();
        float scale = computeTextSize(viewWidth);
        UiContract theme = this.theme;
        int foreground = theme.colorFor("foreground_primary", "#FFFFFFFF");
        int muted = theme.colorFor("foreground_secondary", "#A6FFFFFF");
        int disabled = theme.colorFor("foreground_disabled", "#4DFFFFFF");
        // Toolbar alpha fades out as adjustmentProgress rises and is clamped to 0..255. For
        // example, 0.25 gives round(191.25) = 191, and any progress of 1 or more gives 0, which
        // skips every toolbar glyph below.
        int a = Math.max(0, Math.min(255, Math.round((1.0f - this.adjustmentProgress) * 255.0f)));
        int argb = withAlpha(foreground, a);
        withAlpha(muted, a);
        int argb3 = withAlpha(disabled, a);
        Paint paint = this.strokePaint;
        if (!this.expanded && a > 0) {
            // With the grid hidden, the glyph uses a fixed low-alpha white that is still faded by
            // a.
            int disabled2 = gridVisible ? argb : withAlpha(Color.argb(56, 255, 255, 255), a);
            RectF flashRect = this.flashRect;
            // Disabled colour wins over the dimmed grid-hidden colour.
            int color = !enabled ? argb3 : disabled2;
            int pressedColor = pressedColor(flashButton, color);
            int checkpoint = drawIconScaled(canvas, flashRect);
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
            // A negative inset grows the cut-out by 1.6 * scale on each side, which leaves a
            // visible gap between the two outlines rather than a touching edge.
            rectF.inset(-1.6f * scale, -1.6f * scale);
            path.addRoundRect(rectF, 4.0f * scale, 4.0f * scale, Path.Direction.CW);
            int saveCount = canvas.save();
            // The clip is set before the rotation, so the cut-out stays axis-aligned around the
            // front card while only the back card tilts by 8 degrees. The back card is offset by
            // (-4, -3.5) and the front by (+4, +3.5), both scaled.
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
            // strokePaint is shared by every section. Each one returns it to FILL, BUTT and MITER,
            // which later fills such as the menu discs rely on.
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.MITER);
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(checkpoint);
        }
        if (!this.expanded && a > 0 && doubleExposureButton.getVisibility() == View.VISIBLE) {
            // Highlighted takes precedence over animated. The highlight colour is opaque and not
            // scaled by a.
            int color3 = pressedColor(doubleExposureButton, this.highlighted ? Color.rgb(255, 205, 74) : this.animated ? argb : argb3);
            int checkpoint2 = drawIconScaled(canvas, this.blurBounds);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.4f * scale);
            paint.setColor(color3);
            // Circle centers are 12 * scale apart with a radius of 11.5 * scale, so the two rings
            // overlap.
            canvas.drawCircle((this.blurBounds.centerX() - (6.0f * scale)), this.blurBounds.centerY(), (11.5f * scale), paint);
            canvas.drawCircle((this.blurBounds.centerX() + (6.0f * scale)), this.blurBounds.centerY(), (11.5f * scale), paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(checkpoint2);
        }
        // Expanded shows the capture options; collapsed shows the exposure dial and timer instead.
        // The timer glyph appears in both states under different enable rules.
        if (this.expanded && a > 0) {
            drawIconButton(canvas, colorButton, colorRect, "UIAssets/Filters/Controls/icon_vcolor_normal.png", a, scale);
            drawIconButton(canvas, antishakeButton, antishakeRect,
                    "UIAssets/Settings/Capture/icon_o_antishake" + cameraState.antishakeLevel + ".png", a, scale);
            drawIconButton(canvas, driveModeButton, driveModeRect,
                    cameraState.captureMode == 2 ? "UIAssets/Gallery/icon_lpa_livephoto.png" : "UIAssets/Gallery/icon_lpa_photo.png", a, scale);
            if (exposureTimerButton.getVisibility() == View.VISIBLE) {
                drawFlashIcon(scale, pressedColor(exposureTimerButton, (exposureLocked && cameraState.isEnabled(ToolbarShortcut.FLASH)) ? argb : argb3), canvas,
                        apertureRect);
            }
        } else if (!this.expanded && a > 0) {
            int color2 = pressedColor(exposureButton, enabled ? argb : argb3);
            int checkpoint3 = drawIconScaled(canvas, exposureRect);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(2.2f * scale);
            paint.setColor(color2);
            // The arc runs from -54 to 270 degrees, leaving a 36-degree gap at the top right where
            // the arrowhead triangle sits.
            canvas.drawArc(squareAround(exposureRect.centerX(), exposureRect.centerY(), 29.0f * scale), -54.0f, 324.0f, false, paint);
            Path path3 = new Path();
            path3.moveTo(exposureRect.centerX() + (3.0f * scale), exposureRect.centerY() - (14.5f * scale));
            path3.lineTo(exposureRect.centerX() - (2.0f * scale), exposureRect.centerY() - (18.0f * scale));
            path3.lineTo(exposureRect.centerX() - (2.0f * scale), exposureRect.centerY() - (11.0f * scale));
            path3.close();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path3, paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(exposureRect.centerX(), exposureRect.centerY(), exposureRect.centerX(), exposureRect.centerY() - (7.5f * scale), paint);
            canvas.drawLine(exposureRect.centerX(), exposureRect.centerY(), exposureRect.centerX() - (6.0f * scale),
                    exposureRect.centerY() + (2.0f * scale), paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
            canvas.restoreToCount(checkpoint3);
            drawFlashIcon(scale, pressedColor(exposureTimerButton, (enabled && exposureLocked) ? argb : argb3), canvas, apertureRect);
        }
        if (a > 0 && formatButton.getVisibility() == View.VISIBLE) {
            RectF rectF2 = this.formatRect;
            int color4 = pressedColor(formatButton, enabled ? argb : argb3);
            int checkpoint4 = drawIconScaled(canvas, rectF2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(FORMAT_ICON_STROKE * scale);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color4);
            // Cells start at center - cell - gap/2, so the 2x2 block is centered. At scale 1, the
            // columns span cx-13.25..cx-1.75 and cx+1.75..cx+13.25.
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
        // Visibility 0 is View.VISIBLE.
        if (a > 0 && this.flipButton.getVisibility() == 0) {
            RectF rectF3 = this.bottomBounds2;
            int color5 = pressedColor(this.flipButton, this.enabled ? argb : argb3);
            int checkpoint5 = drawIconScaled(canvas, rectF3);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(2.2f * scale);
            paint.setColor(color5);
            canvas.translate(rectF3.centerX(), rectF3.centerY());
            canvas.scale(scale, scale);
            // The canvas is already translated to the center and scaled, so the path below uses
            // unscaled units. The stroke width must also be unscaled, which replaces the 2.2 *
            // scale set above.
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
                // Rotates about (0, 1), the center of rectF4 (-7..7, -6..8), so the second arc and
                // arrowhead mirror the first within the same oval.
                canvas.rotate(i3 * 180.0f, 0.0f, 1.0f);
                canvas.drawArc(rectF4, 205.0f, 130.0f, false, paint);
                Path path5 = new Path();
                path5.moveTo(6.34f, -1.96f);
                path5.lineTo(6.88f, -5.53f);
                path5.lineTo(3.25f, -3.84f);
                path5.close();
                // The arrowhead is filled, then the style goes back to stroke for the next arc.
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
            // The menu grows from 96% to 100% size as it fades in. For example, progress 0.5 gives
            // alpha 128 and a scale of 0.98.
            float f9 = menuProgress * 0.04f + 0.96f;
            canvas.save();
            RectF[] rectFArr = exposureOptionRects;
            RectF firstRect = rectFArr[0];
            float inset = leftInset;
            canvas.scale(f9, f9, availableWidth(getWidth()) / 2.0f + inset,
                    firstRect.isEmpty() ? (27.0f * scale + computePanelLayout(getWidth(), scale, getHeight()).top) : firstRect.centerY());
            // Entries are indices into exposureOptionRects. Values outside 0..3 and options whose
            // rect is empty are skipped, and a duplicate index is drawn twice.
            for (Integer num : (List<Integer>) cameraState.parliamentChamber) {
                int intValue = num;
                if (intValue >= 0 && intValue < rectFArr.length) {
                    RectF rectF5 = rectFArr[intValue];
                    if (!rectF5.isEmpty()) {
                        boolean isActive = intValue == cameraState.antishakeLevel;
                        // The active option is a white disc with a black icon. Inactive ones are a
                        // dark disc at 92% of the menu alpha with a white icon.
                        paint.setColor(isActive ? Color.argb(round, 255, 255, 255) : Color.argb(Math.round(round * 0.92f), 31, 31, 31));
                        canvas.drawCircle(rectF5.centerX(), rectF5.centerY(), 20.0f * scale, paint);
                        Bitmap load = bitmapLoader
                                .load(intValue == 0 ? "UIAssets/Common/Selection/icon_noneswitch.png" : Messages.ShapeFactory.indexedKey(intValue, "UIAssets/Settings/Capture/icon_antishake", ".png"));
                        if (load != null) {
                            RectF rectAround3 = rectAround(rectF5.centerX(), rectF5.centerY(), 24.0f * scale, 24.0f * scale);
                            int checkpoint6 = drawScaled(canvas, rectF5);
                            drawTintedBitmap(canvas, load, rectAround3, isActive ? Color.argb(round, 0, 0, 0) : Color.argb(round, 255, 255, 255));
                            canvas.restoreToCount(checkpoint6);
                        }
                    }
                }
            }
            canvas.restore();
        }
        // Badges are drawn after the glyphs so they sit on top. The count badge shows only for
        // positive focusIndex.
        if (a > 0 && !this.expanded && focusIndex > 0) {
            drawBadge(canvas, exposureRect, Integer.toString(focusIndex), scale, Fingerprints.pressedAlpha(a, exposureButton.isPressed()));
        }
        if (a > 0 && !this.expanded && orientation == 1) {
            drawBadge(canvas, this.blurBounds, "1/2", scale, Fingerprints.pressedAlpha(a, doubleExposureButton.isPressed()));
        }
        // Unlike the other badges, this one does not check expanded, only the timer button's
        // visibility.
        if (a > 0 && this.autoMode == 1 && exposureTimerButton.getVisibility() == 0) {
            drawBadge(canvas, apertureRect, "A", scale, Fingerprints.pressedAlpha(a, exposureTimerButton.isPressed()));
        }
        // From here on, nothing is scaled by the toolbar alpha a. The thumbnail, camera icon and
        // shutter stay visible during adjustment.
        RectF rectF6 = this.afLockRect;
        int checkpoint7 = drawScaled(canvas, rectF6);
        paint.setColor(pressedColor(afLockButton, Color.rgb(23, 23, 23)));
        canvas.drawRoundRect(rectF6, 14.0f * scale, 14.0f * scale, paint);
        // overlayBitmap wins unless it is null or recycled. Recycled bitmaps are never drawn,
        // since Android throws when drawing one.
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
            // The thumbnail is drawn at alpha 76 while its button is disabled. The paint is
            // shared, so the alpha is reset to 255 right after.
            paint.setAlpha(afLockButton.isEnabled() ? 255 : 76);
            canvas.drawBitmap(bitmap, rect, rectF6, paint);
            paint.setAlpha(255);
            canvas.restoreToCount(saveCount4);
        }
        // The pending badge sits 6.5 * scale in from the thumbnail's top-right corner. Its
        // diameter is 21 * scale.
        if (animationFrames > 0) {
            float width2 = rectF6.right - (6.5f * scale);
            float height2 = rectF6.top + (6.5f * scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(209, 0, 0, 0));
            canvas.drawCircle(width2, height2, (21.0f * scale) / 2.0f, paint);
            // -1 is 0xFFFFFFFF, which is opaque white.
            drawSpinner(canvas, width2, height2, 5.5f * scale, -1, 1.5f * scale);
        }
        canvas.restoreToCount(checkpoint7);
        Bitmap load2 = bitmapLoader.load(cameraIconPath);
        if (load2 != null) {
            RectF rectF7 = this.bottomBounds;
            int checkpoint8 = drawScaled(canvas, rectF7);
            drawFadedBitmap(canvas, load2,
                    rectAround(rectF7.centerX(), rectF7.centerY() - scale * 1.0f, CAMERA_ICON_SIZE * scale, CAMERA_ICON_SIZE * scale),
                    Fingerprints.pressedAlpha(enabled ? 255 : 76, cameraPickerButton.isPressed()));
            canvas.restoreToCount(checkpoint8);
        }
        // Busy state: the ring switches to translucent white and a spinner is drawn over the
        // shutter. The spinner ignores the inner-disc state.
        boolean z = this.animating2 || this.animationFrames >= 2;
        int argb4 = z ? Color.argb(184, 255, 255, 255) : this.ringDimmed ? foreground : disabled;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.5f * scale);
        paint.setColor(argb4);
        RectF rectF8 = this.aeLockRect;
        canvas.drawCircle(rectF8.centerX(), rectF8.centerY(), 38.0f * scale, paint);
        paint.setStyle(Paint.Style.FILL);
        // exposureLocked2 takes precedence over expanded. 3 draws a rounded square, 2 draws a disc
        // in the recording colour, and 1 draws a disc in the ring colour.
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
                // Keeps the recording colour's RGB but forces the alpha to 76. This applies only
                // in state 2 when the ring is not dimmed.
                argb4 = Color.argb(76, Color.red(argb4), Color.green(argb4), Color.blue(argb4));
            }
            paint.setColor(argb4);
            canvas.drawCircle(rectF8.centerX(), rectF8.centerY(), 32.5f * scale, paint);
        }
        if (z) {
            // -16777216 is 0xFF000000, which is opaque black.
            drawSpinner(canvas, rectF8.centerX(), rectF8.centerY(), 15.0f * scale, -16777216, 3.0f * scale);
        }
    }
}
