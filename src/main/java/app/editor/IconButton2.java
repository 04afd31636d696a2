/*
 * Builds an icon button: a 28 dp image centred in a frame, a translucent white ripple clipped to
 * an 18 dp rounded mask, and a click listener that receives the callback. While the button is
 * clickable and enabled, the frame claims every touch from its child.
 */
package app.editor;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class IconButton2 extends FrameLayout {
    public final HslChannelsView theme;
    public int activeState = Integer.MIN_VALUE;
    public final ImageView icon;

    public IconButton2(HslChannelsView theme, Activity activity, Runnable callback) {
        super(activity);
        this.theme = theme;
        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        GradientDrawable mask = new GradientDrawable();
        mask.setColor(Color.WHITE);
        mask.setCornerRadius(theme.dp(18));
        // The null content layer leaves the frame's own background visible; the mask only limits
        // where the ripple draws.
        setForeground(new RippleDrawable(
                ColorStateList.valueOf(Color.argb(34, 255, 255, 255)),
                null,
                mask
        ));
        setOnClickListener(new app.camera.ClickActionListener(29, this, callback));

        icon = new ImageView(activity);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(icon, new LayoutParams(dpToPx(28), dpToPx(28), Gravity.CENTER));
    }

    public int dpToPx(float value) {
        return Math.round(theme.dp(value));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting sends the whole gesture to the frame's own touch handling, so a tap on the
        // image still clicks the frame; when the button is disabled, touches go to the image.
        return isClickable() && isEnabled();
    }
}
