/*
 * A clickable FrameLayout holding one centered icon, styled by the sticker panel's sticking flag.
 * The constructor sizes the icon: in sticking mode it fills the button inside 14dp margins,
 * otherwise it is a centered 52dp square. Clicks go to a ClickDispatcher2 built from this button,
 * the panel and kind 1. applyState sets selection and enablement and rebuilds both background
 * drawables on every call.
 */
package app.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class IconToggleButton extends FrameLayout {
    public final StickerPanel config;
    public final ImageView iconView;
    public String label;

    public IconToggleButton(StickerPanel stickerPanel, Context context) {
        super(context);
        config = stickerPanel;
        iconView = new ImageView(context);
        label = "";
        // Clipping to the outline keeps the icon inside the rounded background that applyState
        // installs.
        setClipToOutline(true);
        iconView.setScaleType(stickerPanel.sticking ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_INSIDE);
        // -1 is LayoutParams.MATCH_PARENT, so in sticking mode the icon fills the button in both
        // directions.
        int iDpToPx = stickerPanel.sticking ? -1 : stickerPanel.dpToPx(52.0f);
        int iDpToPx2 = stickerPanel.sticking ? -1 : stickerPanel.dpToPx(52.0f);
        // Gravity 17 is Gravity.CENTER, which centers the fixed 52dp icon in the button.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iDpToPx, iDpToPx2, 17);
        if (stickerPanel.sticking) {
            layoutParams.setMargins(stickerPanel.dpToPx(14.0f), stickerPanel.dpToPx(14.0f), stickerPanel.dpToPx(14.0f), stickerPanel.dpToPx(14.0f));
        }
        addView(iconView, layoutParams);
        setClickable(true);
        setFocusable(true);
        setOnClickListener(new ClickDispatcher2(this, stickerPanel, 1));
    }

    public final void applyState(boolean z, boolean z2) {
        setSelected(z);
        setEnabled(z2);
        // Disabled buttons stay visible but are dimmed to 35% opacity.
        setAlpha(z2 ? 1.0f : 0.35f);
        // In sticking mode the background is dark grey whether or not the button is selected;
        // otherwise it is a faint white tint when selected and transparent (0) when not.
        GradientDrawable gradientDrawableCreateSolid = DrawableFactory.shapes.createSolid(this.config.sticking ? Color.rgb(30, 30, 30) : z ? Color.argb(24, 255, 255, 255) : 0);
        gradientDrawableCreateSolid.setCornerRadius(this.config.dpToPx(6.0f));
        if (z) {
            // -1 is opaque white, so only a selected button gets a 2dp white border.
            gradientDrawableCreateSolid.setStroke(this.config.dpToPx(2.0f), -1);
        }
        setBackground(gradientDrawableCreateSolid);
        ImageView imageView = this.iconView;
        // In sticking mode the icon's own background is transparent; otherwise a selected icon
        // sits on a slightly lighter grey than an unselected one.
        int iRgb = this.config.sticking ? 0 : z ? Color.rgb(52, 52, 52) : Color.rgb(33, 33, 33);
        GradientDrawable gradientDrawableCreateSolid2 = DrawableFactory.shapes.createSolid(iRgb);
        gradientDrawableCreateSolid2.setCornerRadius(this.config.dpToPx(4.0f));
        imageView.setBackground(gradientDrawableCreateSolid2);
    }
}
