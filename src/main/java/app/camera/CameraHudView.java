/*
 * Draws a full-screen loading card for the camera: a black background with a faint radial tint, a
 * fixed grain pattern, corner brackets, a REC marker, a three-segment battery icon, a glowing
 * dot-matrix logo, title text, a 16-segment progress bar and the current time. Each element is
 * sized and placed as a fraction of the view's width or height, usually with a density-scaled
 * minimum, so the card scales with the screen. onDraw does the drawing and shares two mutable
 * Paint objects with the helpers, which change typeface, colour, alpha and mask filter in place,
 * so each step sets the paint state it needs first. dismiss tears the view down and detaches it.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CameraHudView extends View {
    public static final int DEFAULT_VARIANT;
    public final float density;
    public final boolean hasFeature;
    /**
     * Shared by onDraw and drawDotGlyphs; whichever step changes its shader, style, alpha or mask
     * filter resets it, because later steps assume a plain opaque fill.
     */
    public final Paint fillPaint = new Paint(1);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * 24-hour time with dots as separators; the fixed US locale keeps the digits ASCII whatever
     * the device language.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm.ss", Locale.US);
    public final ViewTaskRunnable dismissRunnable = new ViewTaskRunnable(0, this);
    public ValueAnimator animator;
    public boolean dismissed;
    /**
     * Read in onDraw and clamped to 0–1; the default 0.08 lights ceil(16 × 0.08) = ceil(1.28) = 2
     * of the 16 bar segments.
     */
    public float progress = 0.08f;

    public int batteryLevel = 100;

    static {
        DEFAULT_VARIANT = 0;
    }

    public CameraHudView(Context context) {
        super(context);
        hasFeature = CameraMediaUtils.areAnimationsEnabled();
        density = context.getResources().getDisplayMetrics().density;
        // BlurMaskFilter, used for the logo glow, is not applied on hardware-accelerated canvases,
        // so the view renders through a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setBackgroundColor(0xff000000);
        // A clickable view consumes touches, so taps do not reach views behind the loading card.
        setClickable(true);
        setFocusable(true);
        setContentDescription("MM Cam is loading");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The level is read once here; the icon only changes if batteryLevel is later set and the
        // view redrawn.
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
            int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // Any value outside 0–100 is ignored, leaving the default 100.
            if (level >= 0 && level <= 100) {
                batteryLevel = level;
            }
        }
    }

    /**
     * Returns the HUD's fixed light tint at the given opacity: alpha is clamped to 0–1 and scaled
     * to 0–255, so 0.60 gives 153 and 1.4 gives 255.
     */
    public static int alphaColor(float alpha) {
        int value = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return Color.argb(value, Color.red(0xffe8e6d9), Color.green(0xffe8e6d9), Color.blue(0xffe8e6d9));
    }

    /**
     * The baseline argument acts as the text's vertical centre: ascent is negative, so subtracting
     * half of ascent + descent moves the real baseline down, e.g. ascent −10 and descent 3 give y
     * = baseline + 3.5.
     */
    public final void drawCenteredText(Canvas canvas, String value, float baseline, float size, float alpha) {
        Paint paint = textPaint;
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setColor(alphaColor(alpha));
        float y = baseline - ((paint.ascent() + paint.descent()) * 0.5f);
        canvas.drawText(value, getWidth() * 0.5f, y, paint);
    }

    /**
     * Draws one character at a time so spacing can be added between letters, then centres the run:
     * its width is the measured text plus one spacing per gap, so "MEMORY MOMENT" (13 characters)
     * adds 12. An empty string draws nothing.
     */
    public final void drawSpacedText(Canvas canvas, String value, float baseline, float size, float spacing, float alpha) {
        Paint paint = textPaint;
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(alphaColor(alpha));
        float centeredBaseline = baseline - ((paint.ascent() + paint.descent()) * 0.5f);
        float totalWidth = paint.measureText(value) + (Math.max(0, value.length() - 1) * spacing);
        float x = (getWidth() * 0.5f) - (totalWidth * 0.5f);
        for (int i = 0; i < value.length(); i++) {
            String character = value.substring(i, i + 1);
            canvas.drawText(character, x, centeredBaseline, paint);
            x += paint.measureText(character) + spacing;
        }
    }

    /**
     * Draws two identical glyphs on a 31 × 12 dot grid, starting at columns 0 and 17, each 14
     * columns wide: two-column strokes fill all 12 rows at both outer edges, and two-column steps
     * at rows 2–3, 4–5 and 6–7 move inward to meet at columns 6–7. Colour, alpha and blur come
     * from fillPaint as the caller set them; mask filter and alpha are reset afterwards, so the
     * caller must set them again before each pass.
     */
    public final void drawDotGlyphs(Canvas canvas, float originX, float originY, float pitch, float dot) {
        int[] starts = new int[] { 0, 17 };
        for (int index = 0; index < starts.length; index++) {
            int start = starts[index];
            for (int row = 0; row < 12; row++) {
                drawDot(originX, originY, pitch, dot, start, row, canvas);
                drawDot(originX, originY, pitch, dot, start + 1, row, canvas);
                drawDot(originX, originY, pitch, dot, start + 12, row, canvas);
                drawDot(originX, originY, pitch, dot, start + 13, row, canvas);
            }
            for (int row = 2; row <= 3; row++) {
                drawDot(originX, originY, pitch, dot, start + 2, row, canvas);
                drawDot(originX, originY, pitch, dot, start + 3, row, canvas);
                drawDot(originX, originY, pitch, dot, start + 10, row, canvas);
                drawDot(originX, originY, pitch, dot, start + 11, row, canvas);
            }
            for (int row = 4; row <= 5; row++) {
                drawDot(originX, originY, pitch, dot, start + 4, row, canvas);
                drawDot(originX, originY, pitch, dot, start + 5, row, canvas);
                drawDot(originX, originY, pitch, dot, start + 8, row, canvas);
                drawDot(originX, originY, pitch, dot, start + 9, row, canvas);
            }
            for (int row = 6; row <= 7; row++) {
                drawDot(originX, originY, pitch, dot, start + 6, row, canvas);
                drawDot(originX, originY, pitch, dot, start + 7, row, canvas);
            }
        }
        fillPaint.setMaskFilter(null);
        fillPaint.setAlpha(255);
    }

    /**
     * With pitch 10 and dot 8.2, column 2, row 3 covers (20, 30) to (28.2, 38.2) from the origin.
     */
    public final void drawDot(float originX, float originY, float pitch, float dot, int col, int row, Canvas canvas) {
        float left = originX + (col * pitch);
        float top = originY + (row * pitch);
        canvas.drawRect(left, top, left + dot, top + dot, fillPaint);
    }

    /**
     * Repeated calls return at once, and the flag is set before teardown so a call made during
     * teardown also returns. Pending dismissRunnable posts, the animator and any property
     * animation are cancelled before the view removes itself from a ViewGroup parent.
     */
    public final void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        removeCallbacks(dismissRunnable);
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        animate().cancel();
        ViewGroup parent = getParent() instanceof ViewGroup ? (ViewGroup) getParent() : null;
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float pixel = density;
        if (width <= 0f || height <= 0f) {
            return;
        }

        Paint p = fillPaint;
        p.setAlpha(255);
        // A faint tint centred slightly above the middle fades to transparent at 0.7 × width; the
        // shader is cleared right after so later fills are solid colour.
        p.setShader(new RadialGradient(width * 0.5f, height * 0.43f, width * 0.7f,
                new int[] { Color.argb(23, 196, 186, 158), Color.TRANSPARENT }, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, p);
        p.setShader(null);

        // Grain count scales with area in dp²: 393 × 852 dp gives 334,836 / 650 ≈ 515 specks, and
        // smaller screens still get 500.
        int starCount = Math.max(500, Math.round(height / pixel * (width / pixel) / 650f));
        // Fixed-seed LCG so the grain pattern is identical on every frame.
        long seed = 5570182261875495489L;
        for (int index = 0; index < starCount; index++) {
            seed = (seed * 6364136223846793005L) + 1;
            // The top 53 bits divided by 2^53 give a value in [0, 1); four successive draws set
            // each speck's x, y, diameter (0.25–0.95 dp) and opacity.
            float x = (float) ((seed >>> 11) / 9007199254740992d) * width;
            seed = (seed * 6364136223846793005L) + 1;
            float y = (float) ((seed >>> 11) / 9007199254740992d) * height;
            seed = (seed * 6364136223846793005L) + 1;
            float size = pixel * (0.25f + (float) ((seed >>> 11) / 9007199254740992d) * 0.7f);
            seed = (seed * 6364136223846793005L) + 1;
            float opacity = 0.018f + (float) ((seed >>> 11) / 9007199254740992d) * 0.055f;
            // Opacity 0.018–0.073 is scaled again by 0.42, giving alpha of about 2 to 8 out of
            // 255.
            p.setColor(Color.argb(Math.round(opacity * 255f * 0.42f), 255, 255, 255));
            canvas.drawCircle(x, y, size * 0.5f, p);
        }

        // Brackets are inset by 4.7% of width and 3.1% of height, at least 18 dp and 25 dp; each
        // arm runs 8% of the framed width or 4.6% of its height from the corner.
        float x = Math.max(width * 0.047f, pixel * 18f);
        float y = Math.max(height * 0.031f, pixel * 25f);
        float right = width - x;
        float bottom = height - y;
        float horizontal = (right - x) * 0.08f;
        float vertical = (bottom - y) * 0.046f;
        p.setStyle(Paint.Style.STROKE);
        // On a 1080 px screen at density 2.75 both terms give about 2.75 px.
        p.setStrokeWidth(Math.max(pixel, width / 393f));
        p.setColor(alphaColor(0.60f));
        canvas.drawLine(x, y, x + horizontal, y, p);
        canvas.drawLine(x, y, x, y + vertical, p);
        canvas.drawLine(right - horizontal, y, right, y, p);
        canvas.drawLine(right, y, right, y + vertical, p);
        canvas.drawLine(x, bottom - vertical, x, bottom, p);
        canvas.drawLine(x, bottom, x + horizontal, bottom, p);
        canvas.drawLine(right - horizontal, bottom, right, bottom, p);
        canvas.drawLine(right, bottom - vertical, right, bottom, p);
        p.setStyle(Paint.Style.FILL);

        float recCenterY = height * 0.061f;
        float spacing = width * 0.014f;
        textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        textPaint.setTextSize(Math.max(pixel * 11f, width * 0.029f));
        textPaint.setColor(alphaColor(0.90f));
        textPaint.setTextAlign(Paint.Align.LEFT);
        float recTracking = width * 0.005f;
        float recDot = width * 0.018f;
        // Three letters have two gaps, hence two trackings; dot, gap and text together are centred
        // on 13.2% of the width.
        float recWidth = textPaint.measureText("REC") + (Math.max(0, 2) * recTracking);
        float totalWidth = recDot + spacing + recWidth;
        float rowStart = width * 0.132f - (totalWidth * 0.5f);
        p.setColor(0xffd92e24);
        canvas.drawCircle(rowStart + recDot * 0.5f, recCenterY, recDot * 0.5f, p);
        float recBaseline = recCenterY - ((textPaint.ascent() + textPaint.descent()) * 0.5f);
        float recX = rowStart + recDot + spacing;
        for (int index = 0; index < 3; index++) {
            String letter = "REC".substring(index, index + 1);
            canvas.drawText(letter, recX, recBaseline, textPaint);
            recX += textPaint.measureText(letter) + recTracking;
        }

        float batteryCenterX = width * 0.873f;
        float batteryY = height * 0.059f;
        float batteryWidth = width * 0.068f;
        float batteryHeight = width * 0.034f;
        float batteryLeft = batteryCenterX - (batteryWidth * 0.5f);
        float top = batteryY - (batteryHeight * 0.5f);
        // Stroke is 5.5% of the icon width but at least 1 px; the shell is inset by half a stroke
        // so the outline stays inside the icon box, and it ends at 84% of the width to leave room
        // for the nub.
        float stroke = Math.max(1f, batteryWidth * 0.055f);
        RectF shell = new RectF(
                batteryLeft + stroke * 0.5f,
                top + stroke * 0.5f,
                batteryLeft + batteryWidth * 0.84f - stroke * 0.5f,
                top + batteryHeight - stroke * 0.5f);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(stroke);
        p.setColor(alphaColor(0.82f));
        float cornerRadius = stroke * 0.35f;
        canvas.drawRoundRect(shell, cornerRadius, cornerRadius, p);
        p.setStyle(Paint.Style.FILL);
        float nubLeft = batteryLeft + batteryWidth * 0.84f;
        canvas.drawRect(nubLeft, top + batteryHeight * 0.32f, batteryLeft + batteryWidth, top + batteryHeight * 0.68f, p);

        // Rounds level up to thirds: 100 → 3, 67 → 3 (2.01), 66 → 2 (1.98), 34 → 2, 33 → 1, 1 → 1,
        // and only 0 lights none.
        int filled = batteryLevel <= 0 ? 0 : Math.min(3, Math.max(1, (int) Math.ceil((batteryLevel / 100.0) * 3)));
        RectF inner = new RectF(shell);
        // The outline reaches half a stroke inward, so this inset leaves a gap of about 0.7 stroke
        // between outline and segments.
        inner.inset(stroke * 1.20f, stroke * 1.15f);
        float gap = stroke * 0.75f;
        float segmentWidth = (inner.width() - (gap * 2f)) / 3f;
        for (int index = 0; index < 3; index++) {
            p.setColor(alphaColor(index < filled ? 0.90f : 0.12f));
            float left = inner.left + (index * (segmentWidth + gap));
            canvas.drawRect(left, inner.top, left + segmentWidth, inner.bottom, p);
        }

        float sizeW = width * 0.42f;
        float sizeH = width * 0.177f;
        // The grid is 31 columns by 12 rows, so pitch follows whichever box side is tighter;
        // scaledW and scaledH are the grid's real extent, its last cell starting 30 and 11 pitches
        // in and spanning one dot.
        float pitch = Math.min(sizeW / 31f, sizeH / 12f);
        float dot = pitch * 0.82f;
        float scaledW = dot + (30f * pitch);
        float scaledH = dot + (11f * pitch);
        float glyphX = ConstantLookups.interpolateFloat(sizeW, scaledW, 0.5f, (width * 0.5f) - (sizeW * 0.5f));
        float glyphY = ConstantLookups.interpolateFloat(sizeH, scaledH, 0.5f, (height * 0.424f) - (sizeH * 0.5f));
        // Three passes build the glow: a 17 dp blur at alpha 82, a 5 dp blur at alpha 173, then
        // sharp dots at full opacity. setAlpha after setColor replaces only the tint's alpha.
        p.setColor(0xffe8e6d9);
        p.setMaskFilter(new BlurMaskFilter(pixel * 17f, BlurMaskFilter.Blur.NORMAL));
        p.setAlpha(82);
        drawDotGlyphs(canvas, glyphX, glyphY, pitch, dot);
        p.setMaskFilter(new BlurMaskFilter(pixel * 5f, BlurMaskFilter.Blur.NORMAL));
        p.setAlpha(173);
        drawDotGlyphs(canvas, glyphX, glyphY, pitch, dot);
        p.setMaskFilter(null);
        p.setAlpha(255);
        drawDotGlyphs(canvas, glyphX, glyphY, pitch, dot);

        drawSpacedText(canvas, "MEMORY MOMENT", height * 0.516f, Math.max(pixel * 12f, width * 0.034f), width * 0.014f, 1.0f);
        drawSpacedText(canvas, "DIGITAL CAMERA", height * 0.561f, Math.max(pixel * 10f, width * 0.027f), width * 0.012f, 0.96f);
        // LOADING... is centred the same distance above 0.69 × height as the progress bar's top
        // sits below it.
        drawCenteredText(canvas, "LOADING...", height * 0.690f - Math.max(pixel * 8f, height * 0.011f), Math.max(pixel * 11f, width * 0.030f), 0.90f);

        float barWidth = width * 0.315f;
        float barHeight = width * 0.019f;
        float segmentGap = Math.max(pixel * 2f, barWidth * 0.008f);
        float segmentCount = 16f;
        float barSegmentWidth = (barWidth - (segmentGap * (segmentCount - 1f))) / segmentCount;
        // Rounding up lights a segment once progress enters it: 0.5 lights 8, 0.51 lights
        // ceil(8.16) = 9, and progress of 0 or less lights none.
        int filledSegments = Math.min(16, Math.max(0, (int) Math.ceil(16f * Math.max(0f, Math.min(1f, progress)))));
        float barLeft = width * 0.5f - (barWidth * 0.5f);
        float barTop = height * 0.690f + Math.max(pixel * 8f, height * 0.011f);
        for (int index = 0; index < 16; index++) {
            p.setColor(alphaColor(index < filledSegments ? 0.9f : 0.1f));
            float left = barLeft + index * (barSegmentWidth + segmentGap);
            canvas.drawRect(left, barTop, left + barSegmentWidth, barTop + barHeight, p);
        }
        // The clock shows the time of this draw, so it advances only when the view is redrawn.
        drawCenteredText(canvas, timeFormat.format(new Date()), height * 0.790f, Math.max(pixel * 17f, width * 0.047f), 0.72f);
    }
}
