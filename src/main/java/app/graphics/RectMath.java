package app.graphics;

import android.graphics.RectF;

/** Maps normalized (0..1) coordinates into a rectangle, from a given origin. */
public final class RectMath {
    private RectMath() {}

    public static float mapX(float fraction, float origin, RectF rect) {
        return origin + fraction * rect.width();
    }

    public static float mapY(float fraction, float origin, RectF rect) {
        return origin + fraction * rect.height();
    }
}
