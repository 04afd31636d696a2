/*
 * Horizontal strip of round color swatches built from ColorPickerView's palette, led by a slot
 * that shows one custom color when set. Child 0 of swatchRow is always the custom slot, and child
 * i (i ≥ 1) is the swatch for colors.get(i - 1); applyTags, setColors and onLayout all depend on
 * that offset. setColors updates selection state and records a color to scroll to, which onLayout
 * consumes after the next layout pass to center that swatch. Touch dispatch keeps ancestors from
 * intercepting a gesture while it runs.
 */
package app.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import app.camera.ClickAction2;
import app.input.ClickActionListener;
import Messages.ShapeFactory;
import util.MessageBuilder;

public final class ColorSwatchBar extends HorizontalScrollView {
    /**
     * Palette colors as ints, parsed once in the constructor, in the same order as the swatch
     * children.
     */
    public final ArrayList colors = new ArrayList();
    public BiConsumer listener;
    /**
     * Set by setColors and consumed once by the next onLayout, then reset to null.
     */
    public Integer pendingScrollColor;
    public String tagPrefix = "imageStudio.text.style";
    public boolean highlighted;
    /**
     * Custom color with its alpha byte forced to 0xFF; null hides the custom slot.
     */
    public Integer selectedColor;
    public final LinearLayout swatchRow;
    public final FrameLayout customSlot;
    public static final int NO_SELECTION = 0;
    public Integer currentColor;

    /**
     * Tags the custom slot and each palette swatch, building each swatch tag from the prefix,
     * ".swatch." and the swatch's hex color. The loop starts at child 1 to skip the custom slot.
     */
    public final void applyTags(String prefix) {
        this.tagPrefix = prefix;
        this.customSlot.setTag(ShapeFactory.withSuffix(prefix, ".customBackgroundColor"));
        for(int i = 1; i < this.swatchRow.getChildCount(); ++i) {
            View view = this.swatchRow.getChildAt(i);
            String colorHex = formatHex((Integer)this.colors.get(i - 1));
            view.setTag(MessageBuilder.start(prefix, ".swatch.")
                .append(colorHex)
                .toString());
        }
    }

    public final void setColors(Integer currentColor, Integer selectedColor, boolean highlighted, BiConsumer listener) {
        this.currentColor = currentColor;
        this.listener = listener;
        this.highlighted = highlighted;
        // ORing in 0xFF000000 makes colors that differ only in alpha compare equal. The custom
        // swatch view is rebuilt only when this normalized color changes.
        Integer selectedColor2 = selectedColor == null ? null : selectedColor | -16777216;
        if (!Objects.equals(this.selectedColor, selectedColor2)) {
            this.selectedColor = selectedColor2;
            this.customSlot.removeAllViews();
            if (this.selectedColor != null) {
                View view2 = new ColorSwatchView2(getContext(), this.selectedColor.intValue());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(this.dp(28), this.dp(28), Gravity.CENTER);
                this.customSlot.addView(view2, lp);
            }
        }

        this.customSlot.setVisibility(this.selectedColor == null ? View.GONE : View.VISIBLE);
        // The custom slot is highlighted only when highlighting is requested and the custom color
        // equals the current color, both with alpha forced opaque.
        boolean highlight = this.highlighted
            && this.selectedColor != null
            && this.currentColor != null
            && this.selectedColor == (this.currentColor | -16777216);

        this.customSlot.setSelected(highlight);
        if (this.customSlot.getChildCount() > 0) {
            this.customSlot.getChildAt(0).setSelected(highlight);
        }

        for(int i = 1; i < this.swatchRow.getChildCount(); ++i) {
            View view = this.swatchRow.getChildAt(i);
            int value = (Integer)this.colors.get(i - 1);
            // Palette swatches are never selected while the custom slot is highlighted, so the
            // slot and a matching palette swatch do not show selection together.
            boolean selected = !highlight && this.currentColor != null && value == (this.currentColor | -16777216);

            view.setSelected(selected);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
            // With the custom slot hidden, the first palette swatch gets no left margin so the row
            // starts flush; otherwise every swatch keeps a 12 dp gap.
            lp.leftMargin = i == 1 && this.selectedColor == null ? 0 : this.dp(12);
        }

        if (highlight) {
            // fling(0) replaces any running fling before the scroll target is recorded for
            // onLayout.
            this.fling(0);
            this.pendingScrollColor = this.currentColor;
        }

        this.requestLayout();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Scrolls to the start, where the custom slot sits, when highlighted or when the color is
        // not in the palette. Otherwise it centers the swatch, clamped to the scroll range.
        // Example: row 1000 px, view 400 px gives maxScroll 600; a child at left 700 and width 80
        // gives 700 + 40 - 200 = 540; a child at left 100 gives -60, clamped to 0.
        Integer target = this.pendingScrollColor;
        if (target != null) {
            int targetValue = target | -16777216;
            this.pendingScrollColor = null;
            final int index = this.colors.indexOf(targetValue);
            if (this.highlighted || index < 0) {
                this.scrollTo(0, 0);
                return;
            }

            View child = this.swatchRow.getChildAt(index + 1);
            int maxScroll = Math.max(0, this.swatchRow.getWidth() - this.getWidth());
            int childCenter = child.getLeft() + child.getWidth() / 2 - this.getWidth() / 2;
            int x = Math.max(0, Math.min(maxScroll, childCenter));
            this.scrollTo(x, 0);
        }
    }

    /**
     * Drops the alpha byte and prints six uppercase hex digits, e.g. 0xFF00FF00 becomes "#00FF00".
     */
    public static String formatHex(int n) {
        return String.format(Locale.US, "#%06X", n & 0xFFFFFF);
    }

    /**
     * Converts dp to pixels with rounding, e.g. 28 dp at density 2.75 gives 77 px.
     */
    public final int dp(int n) {
        return Math.round((float)n * this.getResources().getDisplayMetrics().density);
    }

    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // On touch down ancestors are told not to intercept, so the strip keeps the whole
        // horizontal gesture; interception is allowed again on up or cancel.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }

        boolean handled = super.dispatchTouchEvent(ev);

        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            this.getParent().requestDisallowInterceptTouchEvent(false);
        }

        return handled;
    }

    public ColorSwatchBar(Context context) {
        super(context);

        this.setHorizontalScrollBarEnabled(false);
        this.setOverScrollMode(OVER_SCROLL_NEVER);

        this.swatchRow = new LinearLayout(context);
        this.swatchRow.setGravity(Gravity.CENTER_VERTICAL);
        this.addView(this.swatchRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));

        List hexList = ColorPickerView.loadPalette(context);
        Iterator hexIterator = hexList.iterator();
        while(hexIterator.hasNext()) {
            this.colors.add(Color.parseColor((String)hexIterator.next()));
        }

        // The custom slot is added before any swatch so that it occupies child index 0.
        this.customSlot = new FrameLayout(context);
        this.customSlot.setVisibility(View.GONE);
        this.swatchRow.addView(this.customSlot, new LinearLayout.LayoutParams(this.dp(28), this.dp(48)));
        this.customSlot.setOnClickListener(new ClickActionListener(16, this));

        Iterator iterator = this.colors.iterator();
        while (iterator.hasNext()) {
            int color = ((Integer)iterator.next()).intValue();
            ColorSwatchView2 swatch = new ColorSwatchView2(context, color);
            swatch.setContentDescription(ColorSwatchBar.formatHex(color));
            swatch.setOnClickListener(new ClickAction2(this, color, 3));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(this.dp(28), this.dp(28));
            lp.leftMargin = this.dp(12);
            this.swatchRow.addView(swatch, lp);
        }

        // Tags are applied only after all children exist, because applyTags walks every swatch.
        applyTags(this.tagPrefix);
    }
}
