package ExportUtils;

import android.graphics.RectF;

/**
 * Maps fractions of a drawn rectangle to canvas coordinates, and compares JSON fields.
 */
public final class CoordMapper {
    private CoordMapper() {
    }

    /** x for a fraction of the rectangle's width, from left. */
    public static float mapX(float fraction, float left, RectF rect) {
        return left + fraction * rect.width();
    }

    /** y for a fraction of the rectangle's height, from top. */
    public static float mapY(float fraction, float top, RectF rect) {
        return top + fraction * rect.height();
    }

    /** Whether the object's member key is the string expected. */
    public static boolean matchesField(I1.t_2 object, String key, String expected) {
        I1.q_2 value = object.q(key);
        return value instanceof I1.v_2 && expected.equals(((I1.v_2) value).a);
    }

    /** Whether the object's member key is the string expected. */
    public static boolean hasStringField(I1.t_2 object, String key, String expected) {
        return matchesField(object, key, expected);
    }
}
