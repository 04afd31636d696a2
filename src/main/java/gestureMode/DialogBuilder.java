package gestureMode;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Helpers for a text field's start and end icons: clickability, tooltip, tint and scale type.
 */
public final class DialogBuilder {
    private DialogBuilder() {
    }

    /**
     * The icon is clickable when it has a click listener, long-clickable when given one, and
     * focusable (and important for accessibility) when either holds.
     */
    public static void configureClickable(CheckableImageButton icon, View.OnLongClickListener longClickListener) {
        boolean clickable = icon.hasOnClickListeners();
        boolean longClickable = longClickListener != null;
        boolean focusable = clickable || longClickable;
        icon.setFocusable(focusable);
        icon.setClickable(clickable);
        icon.setPressable(clickable);
        icon.setLongClickable(longClickable);
        icon.setImportantForAccessibility(focusable ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** The same step after a long-click listener was replaced. */
    public static void setAccessibilityDelegate(CheckableImageButton icon, View.OnLongClickListener longClickListener) {
        configureClickable(icon, longClickListener);
    }

    /** The description shows as the icon's tooltip unless a long-click listener takes the long press. */
    public static void updateTooltip(CheckableImageButton icon, View.OnLongClickListener longClickListener, CharSequence description) {
        TooltipCompat.setTooltipText(icon, longClickListener == null ? description : null);
    }

    /** Tints the icon's drawable; a stateful tint takes the colour of the layout's current state. */
    public static void applyIconTint(TextInputLayout layout, CheckableImageButton icon, ColorStateList tint, PorterDuff.Mode mode) {
        Drawable drawable = icon.getDrawable();
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable).mutate();
            if (tint != null && tint.isStateful()) {
                int color = tint.getColorForState(layout.getDrawableState(), tint.getDefaultColor());
                DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
            } else {
                DrawableCompat.setTintList(drawable, tint);
            }
            if (mode != null) {
                DrawableCompat.setTintMode(drawable, mode);
            }
        }
        if (icon.getDrawable() != drawable) {
            icon.setImageDrawable(drawable);
        }
    }

    /** Re-applies a stateful tint for the layout's current state. */
    public static void refreshIconState(TextInputLayout layout, CheckableImageButton icon, ColorStateList tint) {
        Drawable drawable = icon.getDrawable();
        if (drawable == null || tint == null || !tint.isStateful()) {
            return;
        }
        int color = tint.getColorForState(layout.getDrawableState(), tint.getDefaultColor());
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
        icon.setImageDrawable(drawable);
    }

    /** The scale type of a scaleType attribute value; unknown values centre. */
    public static ImageView.ScaleType toScaleType(int value) {
        switch (value) {
            case 0:
                return ImageView.ScaleType.FIT_XY;
            case 1:
                return ImageView.ScaleType.FIT_START;
            case 2:
                return ImageView.ScaleType.FIT_CENTER;
            case 3:
                return ImageView.ScaleType.FIT_END;
            case 5:
                return ImageView.ScaleType.CENTER_CROP;
            case 6:
                return ImageView.ScaleType.CENTER_INSIDE;
            default:
                return ImageView.ScaleType.CENTER;
        }
    }
}
