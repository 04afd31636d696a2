/*
 * Stand-in: the theme colour helpers that the code names i.x0, handing on to AppCompat's
 * ThemeUtils; the int[] fields are the view state sets of the colour state lists built from them.
 */
package i;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.widget.ThemeUtils;

public final class x0 {
    public static final int[] b = {-android.R.attr.state_enabled};
    public static final int[] c = {android.R.attr.state_focused};
    public static final int[] d = {android.R.attr.state_pressed};
    public static final int[] e_3 = {android.R.attr.state_checked};
    public static final int[] f = new int[0];

    private x0() {
    }

    /** The theme's colour for the attribute. */
    public static int c(Context context, int attribute) {
        return ThemeUtils.getThemeAttrColor(context, attribute);
    }

    /** The theme's colour for the attribute as it shows when disabled. */
    public static int b(Context context, int attribute) {
        return ThemeUtils.getDisabledThemeAttrColor(context, attribute);
    }

    /** The theme's colour state list for the attribute, or null. */
    public static ColorStateList d(Context context, int attribute) {
        return ThemeUtils.getThemeAttrColorStateList(context, attribute);
    }
}
