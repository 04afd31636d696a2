/*
 * Builds one tappable tool tile for the enhancement panel. The tile is a vertical, centered stack:
 * a 24 dp icon above a single-line white label of text size 9, with the label text and content
 * description both taken from the panel's title resource for the key. Clicks go to a
 * ClickActionListener built with action 16, the filter handler and the key. The tile intercepts
 * touches while it is clickable and enabled, so the icon and label never handle a gesture on their
 * own.
 */
package app.editor;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.camera.ClickActionListener;
import app.camera.filter.ImageFilterHandler;

public final class EnhancementItemView extends LinearLayout {
    public final ImageView icon;
    public final EnhancementPanel host;
    public final String key;
    public final TextView label;
    /** True for tools that need a vision model; the workspace dims them. */
    public final boolean unavailable;

    public EnhancementItemView(EnhancementPanel host, Activity context,
                        String key, ImageFilterHandler owner) {
        super(context);
        this.host = host;
        this.key = key;

        // The flag is decided once, at construction, from membership in
        // EnhancementActions.modelActions.
        unavailable = EnhancementActions.modelActions.contains(key);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        // The tag is the key with the imageStudio.enhancement. prefix, so a key of sharpen gives
        // imageStudio.enhancement.sharpen.
        setTag("imageStudio.enhancement." + key);
        setContentDescription(context.getString(EnhancementPanel.getTitleResId(key)));

        setOnClickListener(new ClickActionListener(16, owner, key));

        // icon
        icon = new ImageView(context);
        // No drawable is set on the icon in this constructor.
        icon.setScaleType(ImageView.ScaleType.CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                host.dp(24), host.dp(24));
        addView(icon, iconParams);

        label = host.createLabel(9, 0xFFFFFFFF, context.getString(EnhancementPanel.getTitleResId(key)), false);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(1);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, host.dp(18));
        labelParams.topMargin = host.dp(3);
        addView(label, labelParams);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes every touch away from the icon and label, so the whole tile handles
        // it. A disabled or non-clickable tile lets its children see touches again.
        return isClickable() && isEnabled();
    }
}
