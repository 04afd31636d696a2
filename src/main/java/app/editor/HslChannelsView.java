/*
 * A horizontal row of nine round buttons for picking an HSL color channel: an eyedropper button
 * first, then one colored swatch for each entry of CHANNEL_NAMES. The constructor creates and tags
 * the buttons, then calls updateViews once. After that, callers change the public selected,
 * enabled and selectedChannel fields and must call updateViews again, because nothing else
 * repaints the buttons. Clicks go to the runnable given to each IconButton2, and all of them share
 * the one callback. onMeasure asks for nine 44dp cells, and onLayout places them left to right in
 * child order.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.camera.ViewTaskRunnable;
import app.strings.StringResources;

public final class HslChannelsView extends ViewGroup {
    /**
     * The order here sets each channel's array slot, its child position after the eyedropper, and
     * its horizontal cell. The list is unmodifiable, so that order stays fixed at run time.
     */
    public static final List<String> CHANNEL_NAMES = Collections.unmodifiableList(Arrays.asList(
            "red", "orange", "yellow", "green", "cyan", "blue", "purple", "magenta"
    ));

    /**
     * Applies only to the eyedropper, which turns black on a white disc when this is true. It is
     * read by updateViews and has no effect until that method runs.
     */
    public boolean selected;
    /**
     * Applies to the eyedropper and every channel swatch. When false, the eyedropper fades to 0.55
     * alpha and swatch colors drop to alpha 80.
     */
    public boolean enabled;
    /**
     * Indexed the same way as CHANNEL_NAMES and filled in the constructor before updateViews first
     * runs.
     */
    public final IconButton2[] channelViews = new IconButton2[CHANNEL_NAMES.size()];
    /**
     * Each channel name is compared with this using equals, so a value matching no name, including
     * null, leaves every swatch unselected.
     */
    public String selectedChannel = "red";
    public final IconButton2 eyedropper;

    /**
     * Adds the eyedropper as the first child and the channel buttons after it in list order, so
     * child order matches the cells used by onLayout.
     */
    public HslChannelsView(Activity activity, EditorSelectionListener callback) {
        super(activity);
        setClipChildren(false);
        setTag("photo.editor.hsl.channels");
        eyedropper = new IconButton2(
                this,
                activity,
                new ViewTaskRunnable(20, callback)
        );
        eyedropper.setTag("photo.editor.hsl.eyedropper");
        eyedropper.setContentDescription(
                StringResources.get(activity, "image_studio.hsl_eyedropper")
        );
        addView(eyedropper);
        for (int index = 0; index < CHANNEL_NAMES.size(); index++) {
            String channel = CHANNEL_NAMES.get(index);
            IconButton2 view = new IconButton2(
                    this,
                    activity,
                    new ActionRunnable(22, callback, channel)
            );
            view.setTag("photo.editor.hsl.channel." + channel);
            view.setContentDescription(
                    "red".equals(channel) ? localize("image_studio.red.789f61db")
                            : "orange".equals(channel) ? localize("app.orange")
                            : "yellow".equals(channel) ? localize("camera.yellow")
                            : "green".equals(channel) ? localize("camera.green")
                            : "cyan".equals(channel) ? localize("camera.cyan")
                            : "blue".equals(channel) ? localize("image_studio.blue.67035e6b")
                            : "purple".equals(channel) ? localize("camera.purple")
                            : localize("image_studio.magenta")
            );
            channelViews[index] = view;
            addView(view);
        }
        // Gives the buttons their first colors and backgrounds from the default field values:
        // nothing selected on the eyedropper, disabled, and red chosen.
        updateViews();
    }

    /**
     * Converts without rounding, so callers round themselves. For example, 44dp at density 2.5
     * gives 110.0.
     */
    public float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public String localize(String key) {
        return StringResources.get(getContext(), key);
    }

    /**
     * Recomputes every button's look from selected, enabled and selectedChannel. The eyedropper
     * icon is reloaded or redrawn only when its color changes, but backgrounds are rebuilt on
     * every call.
     */
    public void updateViews() {
        boolean current = selected;
        boolean active = enabled;
        eyedropper.setSelected(current);
        eyedropper.setEnabled(active);
        int foregroundColor;
        // Selected wins over enabled, so a selected but disabled eyedropper is still black and is
        // then faded by the 0.55 alpha set below.
        if (current) {
            foregroundColor = Color.BLACK;
        } else if (active) {
            foregroundColor = Color.WHITE;
        } else {
            foregroundColor = Color.argb(70, 255, 255, 255);
        }
        // activeState holds the color the icon was last drawn with, so the bitmap is loaded or
        // drawn only when that color actually changes.
        if (eyedropper.activeState != foregroundColor) {
            eyedropper.activeState = foregroundColor;
            Bitmap iconBitmap = StudioIconPaths.loadIcon(
                    eyedropper.getContext(),
                    "hslEyedropper"
            );
            Bitmap displayed;
            if (iconBitmap != null) {
                displayed = iconBitmap;
            } else {
                // Fallback when no icon loads: a 24dp square bitmap with three round-capped 2dp
                // strokes drawn directly in the foreground color, each placed as an offset from
                // the center.
                int iconSize = eyedropper.dpToPx(24f);
                displayed = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(displayed);
                Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                strokePaint.setStrokeWidth(eyedropper.theme.dp(2f));
                strokePaint.setColor(foregroundColor);
                float center = (float) iconSize / 2f;
                canvas.drawLine(
                        center - eyedropper.theme.dp(7f),
                        center + eyedropper.theme.dp(7f),
                        center + eyedropper.theme.dp(5f),
                        center - eyedropper.theme.dp(5f),
                        strokePaint
                );
                canvas.drawLine(
                        center + eyedropper.theme.dp(1f),
                        center - eyedropper.theme.dp(7f),
                        center + eyedropper.theme.dp(7f),
                        center - eyedropper.theme.dp(1f),
                        strokePaint
                );
                canvas.drawLine(
                        center - eyedropper.theme.dp(8f),
                        center + eyedropper.theme.dp(8f),
                        center - eyedropper.theme.dp(3f),
                        center + eyedropper.theme.dp(8f),
                        strokePaint
                );
            }
            eyedropper.icon.setImageBitmap(displayed);
            // A loaded icon is tinted with SRC_IN, which keeps its shape and replaces its color.
            // The drawn fallback already has the color, so any filter left from an earlier call is
            // cleared.
            if (iconBitmap != null) {
                eyedropper.icon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
            } else {
                eyedropper.icon.clearColorFilter();
            }
        }
        // White disc behind the black icon when selected, dark gray otherwise, padded 6dp on each
        // side.
        int backgroundColor = current ? Color.WHITE : Color.rgb(35, 35, 35);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(backgroundColor);
        eyedropper.icon.setBackground(background);
        eyedropper.icon.setPadding(
                eyedropper.dpToPx(6f),
                eyedropper.dpToPx(6f),
                eyedropper.dpToPx(6f),
                eyedropper.dpToPx(6f)
        );
        eyedropper.icon.setAlpha(active ? 1f : .55f);

        for (int index = 0; index < channelViews.length; index++) {
            String channel = CHANNEL_NAMES.get(index);
            IconButton2 view = channelViews[index];
            int color;
            // Fixed swatch color per channel. The final else covers magenta and any unmatched
            // name.
            if ("red".equals(channel)) {
                color = Color.rgb(239, 68, 68);
            } else if ("orange".equals(channel)) {
                color = Color.rgb(249, 115, 22);
            } else if ("yellow".equals(channel)) {
                color = Color.rgb(250, 204, 21);
            } else if ("green".equals(channel)) {
                color = Color.rgb(34, 197, 94);
            } else if ("cyan".equals(channel)) {
                color = Color.rgb(34, 211, 238);
            } else if ("blue".equals(channel)) {
                color = Color.rgb(59, 130, 246);
            } else if ("purple".equals(channel)) {
                color = Color.rgb(168, 85, 247);
            } else {
                color = Color.rgb(236, 72, 153);
            }
            boolean channelSelected = channel.equals(selectedChannel);
            boolean channelEnabled = enabled;
            view.setSelected(channelSelected);
            view.setEnabled(channelEnabled);
            // Channel buttons show no icon: clearing the image and resetting activeState leaves
            // only the oval background as the swatch.
            view.activeState = Integer.MIN_VALUE;
            view.icon.setImageBitmap(null);
            GradientDrawable channelBackground = new GradientDrawable();
            channelBackground.setShape(GradientDrawable.OVAL);
            // Disabled swatches keep their hue but drop to alpha 80. For example, red (239, 68,
            // 68) becomes argb(80, 239, 68, 68).
            if (!channelEnabled) {
                color = Color.argb(80, Color.red(color), Color.green(color), Color.blue(color));
            }
            channelBackground.setColor(color);
            // The 3dp white ring marks the selected channel, and it is drawn even when the row is
            // disabled.
            if (channelSelected) {
                channelBackground.setStroke(view.dpToPx(3f), Color.WHITE);
            }
            view.icon.setBackground(channelBackground);
            view.icon.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every cell is 44dp wide and as tall as the group's measured height. For example, at
        // density 2 each cell is 88px, and channel index 2 (yellow) starts at 3 × 88 = 264px
        // because cell 0 holds the eyedropper.
        int buttonWidth = Math.round(dp(44f));
        int buttonHeight = getMeasuredHeight();
        eyedropper.layout(0, 0, buttonWidth, buttonHeight);

        for (int index = 0; index < channelViews.length; index++) {
            int childLeft = (index + 1) * buttonWidth;
            channelViews[index].layout(
                    childLeft,
                    0,
                    childLeft + buttonWidth,
                    getMeasuredHeight()
            );
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Requests 44dp × 9 = 396dp by 44dp, and resolveSize lets the parent's spec shrink or grow
        // that. Children are always measured at exactly 44dp square, so a narrower result leaves
        // the later cells laid out past the group's right edge.
        int buttonWidth = Math.round(dp(44f));
        int buttonHeight = Math.round(dp(44f));
        int width = View.resolveSize(
                buttonWidth * (1 + channelViews.length),
                widthMeasureSpec
        );
        int height = View.resolveSize(buttonHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(buttonWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(buttonHeight, View.MeasureSpec.EXACTLY);
        eyedropper.measure(widthSpec, heightSpec);
        for (IconButton2 childView : channelViews) {
            childView.measure(widthSpec, heightSpec);
        }
    }
}
