/*
 * Provides shared drawing and measuring helpers for control views built on ActionSceneView.
 * Subclasses supply measureHeight, and onMeasure turns the pixel width into dp, asks that method
 * for a height and sizes each child within it. Text goes through buildTextLayout, which both
 * measureLineCount and drawText reuse. The toggle, checkmark, arrow, divider and press overlay all
 * draw with the inherited fillPaint, and the stroke helpers switch it back to fill style when
 * done. Toggle state lives in two maps keyed by the same object: animators holds the running
 * animator and progressValues holds the 0–1 progress read by getProgress.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.PathInterpolator;

import java.util.HashMap;

public abstract class CameraControlView extends ActionSceneView {
    /**
     * Animated progress per toggle key, 0 for off and 1 for on. It is written directly when
     * animations are disabled and read by getProgress, which falls back to a default for keys
     * never toggled.
     */
    public final HashMap progressValues;
    /**
     * Running animator per key, so animateToggle can cancel an in-flight transition before
     * starting the next one.
     */
    public final HashMap animators;
    /**
     * Reused by drawCheckmark and drawArrow, which each reset it before adding segments, so no
     * path is allocated per stroke.
     */
    public final Path path;

    /**
     * Returns the view's height in dp for a width in dp; onMeasure converts between px and dp on
     * both sides of this call.
     */
    public abstract float measureHeight(float width);

    public CameraControlView(Context context) {
        super(context);
        this.progressValues = new HashMap();
        this.animators = new HashMap();
        this.path = new Path();
        // A text scale below 1 narrows the glyphs of the inherited text paint slightly for all
        // text drawn through it.
        this.textPaint.setTextScaleX(0.986f);
    }

    public final PressableView createButton(int labelResId, Runnable callback, String actionId) {
        // The button comes from the inherited addActionButton and is labelled with the resolved
        // string; click sounds are turned off on it.
        PressableView button = addActionButton(actionId, getStringById(labelResId), callback);
        button.setSoundEffectsEnabled(false);
        return button;
    }

    public final String getStringById(int resId) {
        return getResources().getString(resId);
    }

    public static void setCheckedAccessibility(View view, boolean checked) {
        view.setAccessibilityDelegate(new CheckableAccessibilityDelegate(checked, 0));
    }

    public static RectF getViewBounds(View view) {
        return new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    public final boolean isRtl() {
        // 1 is View.LAYOUT_DIRECTION_RTL. This check mirrors text alignment, insets, the toggle
        // and the arrow.
        return getLayoutDirection() == 1;
    }

    public final Paint.Align getTextAlign() {
        return isRtl() ? Paint.Align.RIGHT : Paint.Align.LEFT;
    }

    /**
     * Returns an x position inset inside the right edge in left-to-right layouts and inside the
     * left edge in right-to-left ones. For example, bounds 0–300 with dpToPx(inset) equal to 32
     * give 268 LTR and 32 RTL.
     */
    public final float insetFromStart(RectF bounds, float inset) {
        if (isRtl()) {
            return bounds.left + dpToPx(inset);
        }
        return bounds.right - dpToPx(inset);
    }

    /**
     * Mirror of insetFromStart: inset from the left edge in left-to-right layouts and from the
     * right edge in right-to-left ones.
     */
    public final float insetFromEnd(RectF bounds, float inset) {
        if (isRtl()) {
            return bounds.right - dpToPx(inset);
        }
        return bounds.left + dpToPx(inset);
    }

    public final StaticLayout buildTextLayout(String text, float width, float textSizeDp, int color, float lineHeightDp) {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG. A new paint per call keeps these size and color changes
        // off the shared textPaint.
        TextPaint paint = new TextPaint(1);
        paint.setTextSize(dpToPx(textSizeDp));
        paint.setColor(color);
        paint.setTypeface(Typeface.create("sans-serif", 0));
        // Extra spacing pads each line from the font's natural spacing up to lineHeightDp and is
        // never negative, so a line height below the font's own leaves the default spacing. For
        // example, a 20 px target over 17.6 px natural spacing adds 2.4 px.
        float lineSpacingExtra = Math.max(0.0f, dpToPx(lineHeightDp) - paint.getFontSpacing());
        CharSequence charSequence = text != null ? text : "";
        // Width is rounded and kept at least 1 px so StaticLayout always gets a positive width.
        // Break strategy 1 is high-quality breaking, and hyphenation frequency 0 turns hyphenation
        // off.
        return StaticLayout.Builder.obtain(charSequence, 0, charSequence.length(), paint, Math.max(1, Math.round(width))).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setBreakStrategy(1).setHyphenationFrequency(0).setLineSpacing(lineSpacingExtra, 1.0f).build();
    }

    public final float centerTextY(RectF bounds, float textSizeDp) {
        Paint paint = this.textPaint;
        paint.setTextSize(dpToPx(textSizeDp));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Returns a baseline y. Ascent is negative, so subtracting the mean of ascent and descent
        // puts the baseline below the center, and 1.33 dp more is added. For example, center 100,
        // ascent -14 and descent 4 give 105 plus that offset. It also leaves the new text size on
        // the shared textPaint.
        return bounds.centerY() - ((metrics.ascent + metrics.descent) / 2.0f) + dpToPx(1.3333334f);
    }

    public final int measureLineCount(String text, float width, float textSizeDp) {
        // Null or empty text counts as one line, so callers always reserve at least one row. The
        // color passed is irrelevant here, and the line height equals the text size.
        if (text != null && !text.isEmpty()) {
            return buildTextLayout(text, width, textSizeDp, -1, textSizeDp).getLineCount();
        }
        return 1;
    }

    public final void animateToggle(Object key, boolean from, boolean to) {
        HashMap hashMap = this.animators;
        // Any animator still running for this key is removed and cancelled first, so two toggles
        // on the same key never fight over its progress.
        ValueAnimator animator = (ValueAnimator) hashMap.remove(key);
        if (animator != null) {
            animator.cancel();
        }
        // With animations off, the final progress is stored and a redraw is requested at once, and
        // no animator is tracked.
        if (!CameraMediaUtils.areAnimationsEnabled()) {
            this.progressValues.put(key, Float.valueOf(to ? 1.0f : 0.0f));
            invalidate();
            return;
        }
        // Animates between the 0/1 progress of the old and new states over 220 ms on an easing
        // curve. The animator is stored under the key before it starts, so a later call can cancel
        // it.
        ValueAnimator anim = ValueAnimator.ofFloat(from ? 1.0f : 0.0f, to ? 1.0f : 0.0f);
        anim.setDuration(220L);
        anim.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f));
        anim.addUpdateListener(new AnimationUpdater(this, key, 2));
        anim.addListener(new imageStudioButton.AnimatorEndListener(7, this, key));
        hashMap.put(key, anim);
        anim.start();
    }

    public final float getProgress(String key, boolean defaultChecked) {
        Float progress = (Float) this.progressValues.get(key);
        // Keys never animated report the static state: 1 when defaultChecked, else 0.
        return progress != null ? progress.floatValue() : defaultChecked ? 1.0f : 0.0f;
    }

    /**
     * Draws a 63×28 dp track centered vertically on the fourth argument. The third argument is a
     * horizontal anchor: the track ends 18 dp before it in left-to-right layouts and starts 18 dp
     * past it in right-to-left ones.
     */
    public final void drawToggleSwitch(Canvas canvas, float centerY, float centerX, float progress, boolean checked) {
        int offColor;
        int onColor;
        // Progress is clamped so an overshooting value never extrapolates the colors or the knob
        // position.
        float normalized = Math.max(0.0f, Math.min(1.0f, progress));
        if (checked) {
            offColor = -10921636;
        } else {
            offColor = Color.rgb(62, 62, 64);
        }
        if (checked) {
            onColor = -2404544;
        } else {
            onColor = Color.rgb(93, 48, 44);
        }
        boolean rtl = isRtl();
        float left = rtl ? centerY + dpToPx(18.0f) : (centerY - dpToPx(18.0f)) - dpToPx(63.0f);
        RectF bounds = new RectF(left, centerX - (dpToPx(28.0f) / 2.0f), dpToPx(63.0f) + left, centerX + (dpToPx(28.0f) / 2.0f));
        // The track color blends each ARGB channel from offColor at progress 0 to onColor at 1.
        // For example, a red channel going 62 to 93 is 78 at progress 0.5 (62 + 31×0.5 = 77.5,
        // rounded).
        drawRoundedPanel(14.0f, Color.argb(Math.round(Color.alpha(offColor) + ((Color.alpha(onColor) - Color.alpha(offColor)) * normalized)), Math.round(Color.red(offColor) + ((Color.red(onColor) - Color.red(offColor)) * normalized)), Math.round(Color.green(offColor) + ((Color.green(onColor) - Color.green(offColor)) * normalized)), Math.round(Color.blue(offColor) + ((Color.blue(onColor) - Color.blue(offColor)) * normalized))), canvas, bounds);
        float knobSize = dpToPx(37.0f);
        float knobHalf = dpToPx(24.0f) / 2.0f;
        // The knob is 37×24 dp with fully rounded ends and sits 2 dp inside the track. leftX is
        // its start-side position and rightX its end-side position, and both are mirrored in
        // right-to-left layouts.
        float leftX = rtl ? (bounds.right - dpToPx(2.0f)) - knobSize : bounds.left + dpToPx(2.0f);
        float rightX = rtl ? bounds.left + dpToPx(2.0f) : (bounds.right - dpToPx(2.0f)) - knobSize;
        // Linear blend from leftX at progress 0 to rightX at 1. For example, in LTR with dpToPx as
        // identity and anchor 300, the track spans 219–282, so the knob's left edge is 221 at 0,
        // 232 at 0.5 and 243 at 1.
        float knobLeft = ConstantLookups.interpolateFloat(rightX, leftX, normalized, leftX);
        RectF knob = new RectF(knobLeft, centerX - knobHalf, knobLeft + knobSize, centerX + knobHalf);
        Paint fillPaint = this.fillPaint;
        fillPaint.setColor(checked ? -1 : Color.rgb(151, 151, 151));
        canvas.drawRoundRect(knob, knobHalf, knobHalf, fillPaint);
    }

    public final void drawText(Canvas canvas, String text, float x, float y, float width, float textSizeDp, int color, float lineHeightDp) {
        // Null or empty text draws nothing. (x, y) is the layout's top-left corner, and
        // save/restore keeps the translation from leaking into later drawing.
        if (text != null && !text.isEmpty()) {
            Layout layout = buildTextLayout(text, width, textSizeDp, color, lineHeightDp);
            canvas.save();
            canvas.translate(x, y);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    public final void drawCheckmark(Canvas canvas, float centerX, float centerY, int color) {
        Path p = this.path;
        p.reset();
        // Strokes a check of two segments through (−7, 0), (−2, 5) and (8, −6) dp from the center,
        // with a rounded 2.5 dp stroke.
        p.moveTo(centerX - dpToPx(7.0f), centerY);
        p.lineTo(centerX - dpToPx(2.0f), centerY + dpToPx(5.0f));
        p.lineTo(centerX + dpToPx(8.0f), centerY - dpToPx(6.0f));
        Paint paint = this.fillPaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
        canvas.drawPath(p, paint);
        // The shared paint goes back to fill style because the other helpers fill with it. Its
        // stroke width, caps and color stay as set here.
        paint.setStyle(Paint.Style.FILL);
    }

    public final void drawArrow(Canvas canvas, float cx, float cy, int color) {
        boolean rtl = isRtl();
        // The chevron is shifted 5.17 dp toward the start side and 0.33 dp down from (cx, cy). Its
        // tip x2 lies on the end side, so it points right in left-to-right layouts and left in
        // right-to-left ones.
        float centerX = cx + (dpToPx(-5.1666665f) * (rtl ? -1 : 1));
        float centerY = cy + dpToPx(0.33333334f);
        float stem = dpToPx(3.1666667f);
        float half = dpToPx(6.0f);
        float x1 = centerX + (rtl ? stem : -stem);
        float x2 = centerX + (rtl ? -stem : stem);
        Path p = this.path;
        p.reset();
        p.moveTo(x1, centerY - half);
        p.lineTo(x2, centerY);
        p.lineTo(x1, centerY + half);
        Paint paint = this.fillPaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(2.0f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Uses the given color with its alpha lowered by one, floored at 0.
        paint.setColor(Color.argb(Math.max(0, Color.alpha(color) - 1), Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawPath(p, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    public final void drawDivider(Canvas canvas, float left, float right, float centerY) {
        Paint paint = this.fillPaint;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(23, 255, 255, 255));
        // A 1 dp band whose bottom edge is centerY, in white at alpha 23 of 255.
        canvas.drawRect(left, centerY - dpToPx(1.0f), right, centerY, paint);
    }

    public final void drawPressOverlay(Canvas canvas, RectF bounds, RectF pressRect) {
        Path path = new Path();
        path.addRoundRect(pressRect, dpToPx(28.0f), dpToPx(28.0f), Path.Direction.CW);
        // The canvas is clipped to pressRect with 28 dp corners and the whole bounds are filled
        // with faint white inside it. restoreToCount then drops the clip, so later drawing is
        // unclipped.
        int saveCount = canvas.save();
        canvas.clipPath(path);
        Paint paint = this.fillPaint;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(18, 255, 255, 255));
        canvas.drawRect(bounds, paint);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthPx = MeasureSpec.getSize(widthMeasureSpec);
        float density = getResources().getDisplayMetrics().density;
        // Density is raised to at least 0.01 so the division never divides by zero. For example,
        // 1080 px at density 3 is 360 dp, and a 200 dp result becomes a 600 px height.
        float widthDp = widthPx / Math.max(0.01f, density);
        float heightDp = measureHeight(widthDp);
        setMeasuredDimension(widthPx, Math.round(heightDp * density));
        // Each child may take at most the full width and 64 dp of height.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(widthPx, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.round(dpToPx(64.0f)), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }
}
