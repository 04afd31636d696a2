/*
 * Lays out a horizontal row of fixed-width text buttons, one per aspect-ratio key, with a ripple
 * on press and a highlighted look for the selected key. The constructor builds the buttons, and
 * each click forwards its key to the viewport listener. Callers then set selectedKey or enabled
 * and call refreshButtons to restyle the row. onMeasure sizes every button exactly and sums the
 * widths, and onLayout places the buttons left to right with the same 8dp gap, so the two must
 * keep the same widths and spacing.
 */
package app.editor;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.camera.ClickActionListener;

public final class AspectRatioBar
        extends ViewGroup {
    /**
     * The order here sets both the left-to-right button order and the index shared with buttons;
     * labelFor and onMeasure key off these strings.
     */
    public static final String[] ASPECT_KEYS = new String[]{"original", "free", "square", "fourThree", "threeFour", "sixteenNine", "nineSixteen"};
    public final TextView[] buttons;
    /**
     * Starts false, so the buttons built by the constructor are disabled and drawn in faded text
     * until a caller sets this and calls refreshButtons.
     */
    public boolean enabled;
    /**
     * Not validated: a key absent from ASPECT_KEYS leaves every button unselected.
     */
    public String selectedKey = "original";

    public AspectRatioBar(Activity activity, ViewportListener viewportListener) {
        super(activity);
        this.buttons = new TextView[ASPECT_KEYS.length];
        this.setWillNotDraw(true);
        for (int i = 0; i < ASPECT_KEYS.length; ++i) {
            String key = ASPECT_KEYS[i];
            TextView textView = new TextView(activity);
            textView.setText(this.labelFor(key));
            textView.setTextSize(12.0f);
            textView.setGravity(Gravity.CENTER);
            textView.setIncludeFontPadding(false);
            textView.setLetterSpacing(0.0f);
            textView.setTypeface(Typeface.create("sans-serif", 1));
            textView.setOnClickListener(new ClickActionListener(27, viewportListener, key));
            // The tag gives each button a lookup name built from its key, e.g.
            // photo.geometry.aspect.square.
            textView.setTag("photo.geometry.aspect." + key);
            textView.setContentDescription(this.labelFor(key));
            textView.setImportantForAccessibility(1);
            textView.setClickable(true);
            textView.setFocusable(true);
            this.buttons[i] = textView;
            this.addView(textView);
        }
        this.refreshButtons();
    }

    public final float dpToPx(float dp) {
        return dp * this.getResources().getDisplayMetrics().density;
    }

    /**
     * Ratio keys map to literal labels, and original uses its own string resource; free or any
     * unknown key falls through to the last resource string.
     */
    public final String labelFor(String key) {
        if ("original".equals(key)) {
            return this.getResources().getString(2131689667);
        }
        if ("square".equals(key)) {
            return "1:1";
        }
        if ("fourThree".equals(key)) {
            return "4:3";
        }
        if ("threeFour".equals(key)) {
            return "3:4";
        }
        if ("sixteenNine".equals(key)) {
            return "16:9";
        }
        if ("nineSixteen".equals(key)) {
            return "9:16";
        }
        return this.getResources().getString(2131689773);
    }

    /**
     * Builds fresh backgrounds on every call rather than changing the old ones, so the fill and
     * text colour match the current selectedKey and enabled.
     */
    public final void refreshButtons() {
        for (int i = 0; i < this.buttons.length; ++i) {
            boolean selected = ASPECT_KEYS[i].equals(this.selectedKey);
            this.buttons[i].setSelected(selected);
            this.buttons[i].setEnabled(this.enabled);
            int maskColor = -1;
            // Selected shows black text on white; unselected shows white text on dark grey, faded
            // to alpha 75 of 255 when disabled.
            this.buttons[i].setTextColor(selected ? -16777216 : (this.enabled ? -1 : Color.argb(75, 255, 255, 255)));
            GradientDrawable gradientDrawable = new GradientDrawable();
            int backgroundColor = selected ? -1 : Color.rgb(33, 33, 33);
            gradientDrawable.setColor(backgroundColor);
            gradientDrawable.setCornerRadius(this.dpToPx(6.0f));
            GradientDrawable maskDrawable = new GradientDrawable();
            maskDrawable.setColor(maskColor);
            maskDrawable.setCornerRadius(this.dpToPx(6.0f));
            // The mask keeps the ripple inside the same 6dp rounded corners as the fill.
            RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(Color.argb(38, 255, 255, 255)), gradientDrawable, maskDrawable);
            this.buttons[i].setBackground(rippleDrawable);
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int index = 0;
        int x = 0;
        while (index < this.buttons.length) {
            TextView textView = this.buttons[index];
            // Each button spans the full height given to this view; x then advances by its
            // measured width plus 8dp.
            textView.layout(x, 0, textView.getMeasuredWidth() + x, bottom - top);
            x += textView.getMeasuredWidth();
            x += Math.round(this.dpToPx(8.0f));
            ++index;
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int index = 0;
        int totalWidth = 0;
        while (index < this.buttons.length) {
            // The original button is 64dp and the rest are 56dp; at density 2 that is 128 and 112
            // px, so seven buttons with six 16 px gaps measure 128 + 6*112 + 96 = 896 px.
            int buttonWidth = Math.round(this.dpToPx("original".equals(ASPECT_KEYS[index]) ? 64.0f : 56.0f));
            // Exact specs force this width and the given height, whatever the length of the text.
            this.buttons[index].measure(View.MeasureSpec.makeMeasureSpec(buttonWidth, 1073741824), View.MeasureSpec.makeMeasureSpec(height, 1073741824));
            totalWidth += buttonWidth;
            // There is no gap after the last button, which matches onLayout, where the final added
            // gap is never used.
            if (index < this.buttons.length - 1) {
                totalWidth += Math.round(this.dpToPx(8.0f));
            }
            ++index;
        }
        this.setMeasuredDimension(totalWidth, height);
    }
}
