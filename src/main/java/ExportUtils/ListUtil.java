package ExportUtils;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List copies and small layout sums.
 */
public final class ListUtil {
    private ListUtil() {
    }

    /** An unmodifiable copy. */
    public static List copyList(List source) {
        return Collections.unmodifiableList(new ArrayList(source));
    }

    /** An unmodifiable copy. */
    public static List copyOf(List source) {
        return copyList(source);
    }

    /** An unmodifiable copy. */
    public static List copyArrayList(List source) {
        return copyList(source);
    }

    /** size times scale, rounded, but never below min. */
    public static int scaledDimension(int size, float scale, int min) {
        return Math.max(min, Math.round(size * scale));
    }

    /** The x at fraction of rect's width, counted from start. */
    public static float positionAlong(float fraction, float start, RectF rect) {
        return start + rect.width() * fraction;
    }
}
