/*
 * A tappable tool tile: a rounded 44dp preview inside a 48dp frame at the top and a small centred
 * label at the bottom, under a rounded ripple foreground and a click listener built from the
 * action. bind restyles it for each state, changing border, placeholder, label colour, weight and
 * opacity.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.camera.ClickActionListener;
import app.camera.ClipOutlineProvider;
import ui.ViewUtils;

public final class ToolboxTile extends FrameLayout {
    public final PhotoFilterRail style;
    public final FrameLayout iconFrame;
    public final ImageView iconView;
    public final TextView labelView;

    public ToolboxTile(PhotoFilterRail style, Context context, FilterEntry entry, ActionRunnable action) {
        super(context);
        this.style = style;
        setClickable(true);
        setFocusable(true);
        GradientDrawable mask = style.createRoundedBackground(Color.WHITE, 5.0f, 0, 0);
        setForeground(new RippleDrawable(ColorStateList.valueOf(Color.argb(38, 255, 255, 255)), null, mask));
        setOnClickListener(new ClickActionListener(28, this, action));
        iconFrame = new FrameLayout(context);
        // The 48dp frame around the 44dp icon leaves a 2dp margin on each side, where bind draws
        // the selection border.
        addView(iconFrame, new LayoutParams(Math.round(style.dpToPx(48.0f)), Math.round(style.dpToPx(48.0f)), Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clips the preview to the outline given by the provider so the image takes rounded
        // corners.
        iconView.setOutlineProvider(new ClipOutlineProvider(this, 6));
        iconView.setClipToOutline(true);
        iconFrame.addView(iconView, new LayoutParams(Math.round(style.dpToPx(44.0f)), Math.round(style.dpToPx(44.0f)), Gravity.CENTER));
        labelView = new TextView(context);
        labelView.setText(entry.label);
        labelView.setTextSize(10.0f);
        labelView.setGravity(Gravity.CENTER);
        ViewUtils.applyTextStyle(labelView, 10);
        labelView.setIncludeFontPadding(false);
        labelView.setLetterSpacing(0.0f);
        addView(labelView, new LayoutParams(-1, Math.round(style.dpToPx(20.0f)), Gravity.BOTTOM));
    }

    public final void bind(Bitmap preview, boolean selected, boolean enabled) {
        setSelected(selected);
        setEnabled(enabled);
        // Selected tiles get a white stroke of width 2, others a faint stroke of width 1.
        iconFrame.setBackground(style.createRoundedBackground(Color.TRANSPARENT, 5.0f, selected ? Color.WHITE : Color.argb(32, 255, 255, 255), selected ? 2 : 1));
        // A null or recycled bitmap gets a dark rounded placeholder instead, since Android cannot
        // draw a recycled bitmap.
        if (preview == null || preview.isRecycled()) {
            iconView.setImageDrawable(null);
            iconView.setBackground(style.createRoundedBackground(Color.rgb(35, 35, 35), 4.0f, 0, 0));
        } else {
            iconView.setImageBitmap(preview);
            iconView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Disabled overrides selection: faint white when disabled, full white when selected,
        // otherwise the rail's translucent white.
        labelView.setTextColor(!enabled ? Color.argb(75, 255, 255, 255) : (selected ? Color.WHITE : PhotoFilterRail.translucentWhite));
        labelView.setTypeface(Typeface.create("sans-serif", selected ? Typeface.BOLD : Typeface.NORMAL));
        // Disabled tiles also fade the whole view to 55% alpha.
        setAlpha(enabled ? 1.0f : 0.55f);
    }
}
