package Messages;

import android.graphics.drawable.GradientDrawable;

import java.util.List;

/**
 * Shared helpers: string joins, solid colour shapes, and the errors thrown for list entries that
 * must not be there.
 */
public final class ShapeFactory {
    private ShapeFactory() {
    }

    /** The parts joined, each as String.valueOf. */
    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    public static String withSuffix(String value, String suffix) {
        return value + suffix;
    }

    public static String colorKey(String first, String second, String third) {
        return first + second + third;
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }

    public static String format(String first, String second, String third) {
        return first + second + third;
    }

    public static String replaceChars(String value, String suffix) {
        return value + suffix;
    }

    /** value without its last count characters. */
    public static String trimEnd(int count, int unused, String value) {
        return value.substring(0, value.length() - count);
    }

    /** A key for the index-th item: prefix, index, suffix; e.g. 2, "row.", ".remove" give "row.2.remove". */
    public static String indexedKey(int index, String prefix, String suffix) {
        return prefix + index + suffix;
    }

    /** prefix followed by the index. */
    public static String formatIndexed(int index, String prefix) {
        return prefix + index;
    }

    /** A builder already holding the three parts. */
    public static StringBuilder newBuilder(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    /** The n-th item from the end (1 is the last). */
    public static Object itemFromEnd(int n, List list) {
        return list.get(list.size() - n);
    }

    /** A shape filled with one colour; callers set corners and strokes. */
    public static GradientDrawable create(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        return drawable;
    }

    public static GradientDrawable createFilled(int color) {
        return create(color);
    }

    public static GradientDrawable createFilledDrawable(int color) {
        return create(color);
    }

    public static GradientDrawable createSolidShape(int color) {
        return create(color);
    }

    public static GradientDrawable createSolid(int color) {
        return solid(color);
    }

    public static GradientDrawable solid(int color) {
        return create(color);
    }

    public static GradientDrawable filled(int color) {
        return create(color);
    }

    public static GradientDrawable fromColor(int color) {
        return create(color);
    }

    /** The error for an entry of a list that must be empty at that point. */
    public static IllegalStateException errorAt(int index, List list) {
        return new IllegalStateException("Unexpected entry " + list.get(index) + " at index " + index);
    }

    public static IllegalStateException failureAt(int index, List list) {
        return errorAt(index, list);
    }

    public static IllegalStateException unexpectedEntry(int index, List list) {
        return errorAt(index, list);
    }
}
