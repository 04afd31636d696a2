package agent;

import android.graphics.drawable.GradientDrawable;

/** Joins strings (JSON paths, view tags) and makes plain filled shapes for the editor's panels. */
public final class ShapeFactory {
    private ShapeFactory() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    /** A rectangle filled with color; callers set corners and size. */
    public static GradientDrawable solidDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        return drawable;
    }

    public static GradientDrawable solidColor(int color) {
        return solidDrawable(color);
    }
}
