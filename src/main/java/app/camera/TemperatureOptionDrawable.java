/*
 * Draws a white stroked stem and circle scaled to the drawable's bounds; alpha and colour filter
 * are applied to its single paint.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** The built-in icon of the white-balance option: a thermometer, a stem and a bulb. */
public final class TemperatureOptionDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TemperatureOptionDrawable() {
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The unit is a tenth of the shorter side: 40×40 bounds give 4, so the stem runs from
        // top+4 to bottom-16 and the bulb has radius 7.2 around bottom-10.
        float unit = Math.min(b.width(), b.height()) / 10f;
        // The stroke is kept at least 1 px wide for very small bounds.
        paint.setStrokeWidth(Math.max(1f, unit));
        float cx = b.exactCenterX();
        canvas.drawLine(cx, b.top + unit, cx, b.bottom - 4 * unit, paint);
        canvas.drawCircle(cx, b.bottom - 2.5f * unit, 1.8f * unit, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        // Anti-aliased strokes leave transparent pixels, so the drawable cannot report itself
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
