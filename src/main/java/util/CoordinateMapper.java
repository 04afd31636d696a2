package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Small sizing, copying and lookup helpers.
 */
public final class CoordinateMapper {
    private CoordinateMapper() {
    }

    /** fraction of total, rounded, but never below floor; e.g. 100000 x 0.003 with floor 64 gives 300. */
    public static int scaledMinimum(int total, float fraction, int floor) {
        return Math.max(floor, Math.round(total * fraction));
    }

    /** size times scale, rounded, but never below min. */
    public static int scaledSize(int size, float scale, int min) {
        return Math.max(min, Math.round(size * scale));
    }

    /** An unmodifiable copy of a list. */
    public static List copyList(List source) {
        return Collections.unmodifiableList(new ArrayList(source));
    }

    /** An unmodifiable copy of a list. */
    public static List copyOf(List source) {
        return copyList(source);
    }

    /** Whether the object's member key is the string expected. */
    public static boolean hasValue(I1.t_2 object, String key, String expected) {
        I1.q_2 value = object.q(key);
        return value instanceof I1.v_2 && ((I1.v_2) value).a instanceof String && expected.equals(((I1.v_2) value).a);
    }
}
