package app.graphics;

import android.graphics.drawable.GradientDrawable;

/** Small drawable builders for views drawn in code. */
public final class Drawables {
    private Drawables() {}

    /** A rectangle filled with one colour; callers set the corner radius. */
    public static GradientDrawable filled(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        return drawable;
    }
}
