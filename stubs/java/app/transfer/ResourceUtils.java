// Material's MaterialResources (com.google.android.material.resources, served) under the name that
// app.input.StartIconView reads its icon resources through: a thin class handing on to it.
package app.transfer;

import android.content.Context;
import android.content.res.ColorStateList;

import com.google.android.material.resources.MaterialResources;

import attrs.SliderRow;

public final class ResourceUtils {

    private ResourceUtils() {}

    /** A large font scale (1.3 and above) leaves no room for the margin beside an icon. */
    public static boolean shouldRemoveIconMargin(Context context) {
        return MaterialResources.isFontScaleAtLeast1_3(context);
    }

    public static ColorStateList getColorStateList(Context context, SliderRow attributes, int index) {
        return MaterialResources.getColorStateList(context, attributes.tintTypedArray, index);
    }
}
