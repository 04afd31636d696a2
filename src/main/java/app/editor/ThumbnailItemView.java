package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class ThumbnailItemView extends FrameLayout
{
    public final PortraitPresetStrip host;
    public Bitmap bitmap;
    public final TextView titleView;
    public final FrameLayout imageContainer;
    public final ImageView imageView;

    public ThumbnailItemView(final PortraitPresetStrip panel, final Context context, ActionRunnable action) {
        super(context);
        this.host = panel;
        this.setClickable(true);
        this.setFocusable(true);
        // A white oval with no stroke bounds the ripple, so the faint white press highlight stays
        // inside a circle.
        final GradientDrawable mask = this.createBackground(-1, 0, 0);
        final ColorStateList valueOf = ColorStateList.valueOf(Color.argb(34, 255, 255, 255));
        this.setForeground(new RippleDrawable(valueOf, null, mask));
        this.setOnClickListener(new ClickDispatcher2(this, action, 0));
        this.imageContainer = new FrameLayout(context);
        // Gravity 49 is top and horizontally centered, so the image box sits at the top middle.
        this.addView(this.imageContainer, new FrameLayout.LayoutParams(this.toPixels(60.0f), this.toPixels(60.0f), 49));
        this.imageView = new ImageView(context);
        this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.imageView.setOutlineProvider(new com.google.android.material.timepicker.ThumbnailOutlineProvider(1));
        this.imageView.setClipToOutline(true);
        // Gravity 17 centers the 42dp image inside the 60dp box, leaving a 9dp margin on each
        // side.
        this.imageContainer.addView(this.imageView, new FrameLayout.LayoutParams(this.toPixels(42.0f), this.toPixels(42.0f), 17));
        (this.titleView = new TextView(context)).setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        this.titleView.setTextSize(9.0f);
        this.titleView.setMaxLines(1);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setIncludeFontPadding(false);
        this.titleView.setLetterSpacing(0.0f);
        // Full width, 20dp tall and pinned to the bottom by gravity 80, with 2dp side margins so
        // ellipsized titles don't touch the edges.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, this.toPixels(20.0f), 80);
        layoutParams.leftMargin = this.toPixels(2.0f);
        layoutParams.rightMargin = this.toPixels(2.0f);
        this.addView(this.titleView, layoutParams);
    }
    
    public final GradientDrawable createBackground(final int color, final int color2, final int n) {
        final GradientDrawable shape = new GradientDrawable();
        // Shape 1 is an oval; the stroke is added only for a positive width, given in dp.
        shape.setShape(1);
        shape.setColor(color);
        if (n > 0) {
            shape.setStroke(this.toPixels(n), color2);
        }
        return shape;
    }
    
    /**
     * Rounds the host's dp value to whole pixels, since layout sizes and stroke widths take ints.
     */
    public final int toPixels(final float n) {
        return Math.round(this.host.dp(n));
    }
    
    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
        // Intercepting every touch keeps children from handling events, so the whole cell acts as
        // one click target.
        return true;
    }
    
    /**
     * Recycles the bitmap on detach and drops the reference, so a reattached view does not draw a
     * recycled bitmap.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        final Bitmap bitmap = this.bitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        this.bitmap = null;
    }
}
