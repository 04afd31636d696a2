package ExportUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Names, jitter bounds and list copies.
 */
public final class CoordinateMapper {
    private CoordinateMapper() {
    }

    /** Name of a double exposure blend mode: 1 screen, 2 lighten, 3 overlay. */
    public static String nameOf(int blendMode) {
        switch (blendMode) {
            case 1:
                return "screen";
            case 2:
                return "lighten";
            case 3:
                return "overlay";
            default:
                throw new IllegalArgumentException("Unknown blend mode " + blendMode);
        }
    }

    /** The largest jitter: base times ratio, rounded, and at least min. */
    public static int jitterValue(int base, float ratio, int min) {
        return Math.max(min, Math.round(base * ratio));
    }

    /** An unmodifiable copy. */
    public static List toList(List source) {
        return Collections.unmodifiableList(new ArrayList(source));
    }
}
