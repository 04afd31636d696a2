/*
 * Rounded tile button that shows either a shape icon above a small bold label for a GraphicItem,
 * or a centered "x" when the item is null. A click runs the given action through a
 * ClickActionListener. The background is rebuilt from the selected and enabled state in
 * updateStyle. The constructor calls updateStyle once and drawableStateChanged calls it on each
 * state change, so selecting or disabling the tile restyles it without extra calls.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.camera.ClickActionListener;
import app.camera.ShapeOverlayDrawable;

public final class IconButton extends FrameLayout {
    public static final int NORMAL_COLOR = Color.rgb(39, 37, 42);
    public static final int SELECTED_COLOR = Color.rgb(73, 48, 46);
    public static final int STROKE_COLOR = Color.rgb(235, 87, 69);
    public final GraphicItem item;

    public IconButton(Context context, GraphicItem item, Runnable action) {
        super(context);
        this.item = item;
        setClickable(true);
        setFocusable(true);
        // The value 1 is IMPORTANT_FOR_ACCESSIBILITY_YES. The tile never measures smaller than
        // 44dp on either side.
        setImportantForAccessibility(1);
        setMinimumWidth(dpToPx(44));
        setMinimumHeight(dpToPx(44));
        GradientDrawable mask = new GradientDrawable();
        // The mask is opaque white with the same 6dp corners as the background, so the white
        // ripple, at alpha 42, is clipped to the rounded tile.
        mask.setColor(-1);
        mask.setCornerRadius(dpToPx(6));
        setForeground(new RippleDrawable(ColorStateList.valueOf(Color.argb(42, 255, 255, 255)), null, mask));
        setOnClickListener(new ClickActionListener(17, this, action));
        if (item == null) {
            addView(createLabel(25, Color.WHITE, "x", false), new FrameLayout.LayoutParams(-1, -1, 17));
        } else {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(new ShapeOverlayDrawable(item.id));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams iconP = new FrameLayout.LayoutParams(-1, -1);
            iconP.leftMargin = dpToPx(13);
            iconP.rightMargin = dpToPx(13);
            iconP.topMargin = dpToPx(9);
            // The 28dp bottom margin leaves room for the 24dp label pinned to the bottom edge
            // (gravity 80 is BOTTOM).
            iconP.bottomMargin = dpToPx(28);
            addView(icon, iconP);
            TextView label = createLabel(9, -2961451, context.getString(item.labelRes), true);
            FrameLayout.LayoutParams labelP = new FrameLayout.LayoutParams(-1, dpToPx(24), 80);
            labelP.leftMargin = dpToPx(3);
            labelP.rightMargin = dpToPx(3);
            addView(label, labelP);
        }
        updateStyle();
    }

    /**
     * Rounds to the nearest pixel, so at density 2.75, 44dp gives 121px.
     */
    public final int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final TextView createLabel(float size, int color, String text, boolean bold) {
        TextView labelText = new TextView(getContext());
        labelText.setText(text);
        labelText.setTextSize((float) size);
        labelText.setTextColor((int) color);
        labelText.setGravity(Gravity.CENTER);
        labelText.setIncludeFontPadding(false);
        labelText.setLetterSpacing((float) 0);
        labelText.setTypeface(Typeface.create("sans-serif", bold ? 1 : 0));
        return labelText;
    }

    public final void updateStyle() {
        boolean isSelected = isSelected();
        GradientDrawable background = new GradientDrawable();
        background.setColor(isSelected ? SELECTED_COLOR : NORMAL_COLOR);
        background.setCornerRadius(dpToPx(6));
        if (isSelected) {
            background.setStroke(dpToPx(2), STROKE_COLOR);
        }
        setBackground(background);
        // Disabled tiles are drawn at 42% opacity rather than hidden.
        setAlpha(isEnabled() ? 1.0f : 0.42f);
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        updateStyle();
    }
}
