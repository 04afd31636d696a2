/*
 * Builds the camera screen's clickable buttons as FrameLayouts that swallow touches meant for
 * their children. The two-argument Activity constructor makes a back or "more" navigation button.
 * The Runnable constructor makes a plain button that runs the action on click. All three set a
 * mode value that onInterceptTouchEvent reads to decide whether to intercept touches.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.camera.R;

import app.editor.BottomMenu;
import Messages.ShapeFactory;

public final class CaptureButton extends FrameLayout {
    /**
     * 0 for the plain Context constructor, 1 for the navigation constructor and 2 for the action
     * constructor; any nonzero value makes the button intercept touches.
     */
    public final int mode;

    public CaptureButton(Context context) {
        super(context);
        this.mode = 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // In modes 1 and 2 a clickable, enabled button takes every touch, so the inner icon and
        // label never receive it and the whole area acts as one button.
        if (mode != 0) return isClickable() && isEnabled();
        return super.onInterceptTouchEvent(event);
    }

    // Navigation button: a back icon for mode 1, otherwise a "more" icon with a label.
    public CaptureButton(Activity activity, int mode) {
        super(activity);
        // The stored mode is always 1 here; the mode parameter only chooses between the back
        // layout and the "more" layout.
        this.mode = 1;

        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        if (mode == 1) {
            ImageButton icon = new ImageButton(activity);
            icon.setImageResource(android.R.drawable.ic_media_previous);
            icon.setColorFilter(Color.argb(0xE0, 0xFF, 0xFF, 0xFF));
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setBackgroundColor(Color.TRANSPARENT);
            // The icon mirrors the parent's pressed and focused states; it is also made
            // non-clickable so touches reach the parent.
            icon.setDuplicateParentStateEnabled(true);
            icon.setClickable(false);
            icon.setFocusable(false);
            addView(icon, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            ));
        } else {
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);

            ImageView icon = new ImageView(activity);
            icon.setImageResource(android.R.drawable.ic_menu_more);
            icon.setColorFilter(Color.argb(0xE0, 0xFF, 0xFF, 0xFF));
            content.addView(icon, new LinearLayout.LayoutParams(
                    BottomMenu.dpToPixels(activity, 16.0f),
                    BottomMenu.dpToPixels(activity, 16.0f)
            ));

            TextView label = new TextView(activity);
            label.setText(R.string.cs_nav_more);
            label.setTextColor(Color.argb(0xE0, 0xFF, 0xFF, 0xFF));
            // Text size 9 is in scaled pixels, the default unit of setTextSize(float).
            label.setTextSize(9.0f);
            label.setIncludeFontPadding(false);
            label.setLetterSpacing(0.0f);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            labelParams.topMargin = BottomMenu.dpToPixels(activity, 2.0f);
            content.addView(label, labelParams);

            addView(content, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            ));
        }

        // The third RippleDrawable argument is the mask, so only its shape matters: the ripple is
        // clipped to a rectangle with rounded corners. The ripple colour is white at alpha 0x22.
        GradientDrawable rippleBackground = ShapeFactory.create(Color.WHITE);
        rippleBackground.setCornerRadius(BottomMenu.dpToPixels(activity, 6.0f));
        setForeground(new RippleDrawable(
                ColorStateList.valueOf(Color.argb(0x22, 0xFF, 0xFF, 0xFF)),
                null,
                rippleBackground
        ));
    }

    // Clickable button with a ripple foreground that runs the given action.
    public CaptureButton(Context context, Runnable cameraFacingAction) {
        super(context);
        this.mode = 2;

        setClickable(true);
        setFocusable(true);
        GradientDrawable cameraFacingBackground = new GradientDrawable();
        cameraFacingBackground.setColor(Color.WHITE);
        // Converts 6 dp to pixels by hand; for example, a display density of 3.0 gives an 18 px
        // radius.
        cameraFacingBackground.setCornerRadius(6.0f * getResources().getDisplayMetrics().density);
        setForeground(new RippleDrawable(
                ColorStateList.valueOf(Color.argb(0x22, 0xFF, 0xFF, 0xFF)),
                null,
                cameraFacingBackground
        ));
        // The listener gets this button and the action; it does not run the action when the button
        // is built.
        setOnClickListener(new ClickActionListener(25, this, cameraFacingAction));
    }
}
