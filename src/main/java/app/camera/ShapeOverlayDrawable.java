/*
 * Draws in one of two modes, fixed by the constructor, and the two Object fields hold different
 * types in each. Mode 0 stacks a background drawable and a LabelDrawable, passing state, bounds,
 * alpha and colour filter to both. Mode 1 fills the path that GraphicShapes builds for a shape id,
 * inside slightly inset bounds, with one white paint. Both modes report translucent opacity.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.editor.GraphicShapes;

/**
 * Mode 0 draws a label over a background drawable; mode 1 fills a named shape in white.
 */
public final class ShapeOverlayDrawable extends Drawable {
    public final Object backgroundOrShape;
    public final Object contentOrPaint;
    public final int mode;

    public ShapeOverlayDrawable(Drawable background, LabelDrawable content) {
        // A null content throws IllegalArgumentException.
        if (content == null) throw new IllegalArgumentException("background and content are required");
        mode = 0;
        backgroundOrShape = background;
        contentOrPaint = content;
    }

    public ShapeOverlayDrawable(String stableShapeId) {
        mode = 1;
        // setAlpha and setColorFilter later change this one paint in mode 1.
        contentOrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        backgroundOrShape = stableShapeId;
        ((Paint) contentOrPaint).setColor(Color.WHITE);
        ((Paint) contentOrPaint).setStyle(Paint.Style.FILL);
    }
    @Override public void draw(Canvas canvas) {
        switch (mode) {
            case 0:
                ((Drawable) backgroundOrShape).draw(canvas); ((LabelDrawable) contentOrPaint).draw(canvas); return;
            default:
                Rect bounds = getBounds();
                // The inset is 7% of the shorter side, at least 1 px; bounds of 100×60 give 4.2,
                // leaving a 91.6×51.6 target.
                float inset = Math.max(1f, Math.min(bounds.width(), bounds.height()) * 0.07f);
                RectF target = new RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
                String shape = (String) backgroundOrShape;
                // Capsules are flattened by 16% of the target width at top and bottom; in the
                // example, 14.656 off each edge leaves 22.288 of height.
                if ("shape.capsule".equals(shape)) target.inset(0f, target.width() * 0.16f);
                canvas.drawPath(GraphicShapes.buildPath(shape, target), (Paint) contentOrPaint); return;
        }
    }
    @Override public boolean onStateChange(int[] state) {
        switch (mode) {
            case 0:
                // The non-short-circuit | makes sure both children get the new state, and a change
                // in either counts as a change.
                return ((Drawable) backgroundOrShape).setState(state) | ((LabelDrawable) contentOrPaint).setState(state);
            default:
                return super.onStateChange(state);
        }
    }
    @Override public boolean isStateful() {
        switch (mode) {
            case 0:
                return ((Drawable) backgroundOrShape).isStateful() || ((LabelDrawable) contentOrPaint).isStateful();
            default:
                return super.isStateful();
        }
    }
    @Override public void onBoundsChange(Rect bounds) {
        switch (mode) {
            case 0:
                ((Drawable) backgroundOrShape).setBounds(bounds); ((LabelDrawable) contentOrPaint).setBounds(bounds); return;
            default:
                super.onBoundsChange(bounds); return;
        }
    }
    @Override public void setAlpha(int alpha) {
        switch (mode) {
            case 0:
                ((Drawable) backgroundOrShape).setAlpha(alpha); ((LabelDrawable) contentOrPaint).setAlpha(alpha); invalidateSelf(); return;
            default:
                ((Paint) contentOrPaint).setAlpha(alpha); return;
        }
    }
    @Override public void setColorFilter(ColorFilter filter) {
        switch (mode) {
            case 0:
                ((Drawable) backgroundOrShape).setColorFilter(filter); ((LabelDrawable) contentOrPaint).setColorFilter(filter); invalidateSelf(); return;
            default:
                ((Paint) contentOrPaint).setColorFilter(filter); return;
        }
    }
    @Override public int getOpacity() {
        switch (mode) {
            case 0:
                return PixelFormat.TRANSLUCENT;
            default:
                return PixelFormat.TRANSLUCENT;
        }
    }
}
