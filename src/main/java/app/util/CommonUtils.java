package app.util;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Collection and coordinate helpers of the photo editor view. */
public final class CommonUtils {
    private CommonUtils() {
    }

    public static List immutableCopy(List items) {
        return Collections.unmodifiableList(new ArrayList(items));
    }

    /** x of a fraction (0..1) of bounds' width, from left. */
    public static float mapX(float fraction, float left, RectF bounds) {
        return left + fraction * bounds.width();
    }

    /** y of a fraction (0..1) of bounds' height, from top. */
    public static float mapY(float fraction, float top, RectF bounds) {
        return top + fraction * bounds.height();
    }
}
