package app.geometry;

import android.graphics.RectF;

/** Maps a fraction of a rectangle's size to a coordinate measured from a given origin. */
public final class CoordinateMapper {
    private CoordinateMapper() {}

    /** origin + fraction of the rectangle's width; 0.5 from rect.left gives the centre x. */
    public static float alongWidth(float fraction, float origin, RectF rect) {
        return origin + fraction * rect.width();
    }

    /** origin + fraction of the rectangle's height. */
    public static float alongHeight(float fraction, float origin, RectF rect) {
        return origin + fraction * rect.height();
    }
}
