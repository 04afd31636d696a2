package app.editor;

import android.graphics.drawable.GradientDrawable;

import java.util.List;

/** Small helpers of the studio views: plain drawables, path strings and list picks. */
public final class DrawableFactory {
    private DrawableFactory() {}

    /** A rectangle filled with one colour. */
    public static GradientDrawable solid(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        return drawable;
    }

    public static String join(String first, String separator, String second) {
        return first + separator + second;
    }

    /** Drawable builders. */
    public static final class shapes {
        private shapes() {}

        public static GradientDrawable solid(int color) {
            return DrawableFactory.solid(color);
        }

        public static GradientDrawable createSolid(int color) {
            return DrawableFactory.solid(color);
        }
    }

    /** Path strings of JSON members, and picks from lists. */
    public static final class ShapeFactory {
        private ShapeFactory() {}

        /** path followed by suffix, such as "studio.layers[2]" + ".opacity". */
        public static String child(String path, String suffix) {
            return path + suffix;
        }

        public static String join(String path, String separator, String name) {
            return path + separator + name;
        }

        /** prefix, index, suffix: indexedPath(3, "items[", "]") gives "items[3]". */
        public static String indexedPath(int index, String prefix, String suffix) {
            return prefix + index + suffix;
        }

        /** The item count places from the end: 1 is the last item. */
        public static Object fromEnd(int count, List items) {
            return ListUtils.fromEnd(count, items);
        }

        public static Object pick(int count, List items) {
            return ListUtils.fromEnd(count, items);
        }
    }

    public static final class ListUtils {
        private ListUtils() {}

        /** The item count places from the end: 1 is the last item. */
        public static Object fromEnd(int count, List items) {
            if (items.size() < count || count < 1) throw new IndexOutOfBoundsException("fromEnd " + count + " of " + items.size());
            return items.get(items.size() - count);
        }
    }
}
