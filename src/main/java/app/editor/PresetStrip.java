/*
 * Builds a horizontally scrolling row of tappable chips, one per ExportPresets.presets entry, and
 * highlights the chip whose key equals selectedPreset. refreshSelection pairs chip i with preset
 * i, so the row must hold the chips in list order. isDark picks one of two looks: larger text, no
 * side padding and rippled rounded chips from styleChip, or smaller text, side padding and flat
 * translucent backgrounds. Clicks go to a ClickActionListener carrying the preset, and changes to
 * selectedPreset appear only after refreshSelection runs.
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.camera.ClickActionListener;

public final class PresetStrip extends HorizontalScrollView {
    public MultiSourceDelegate listener;
    public final LinearLayout row;
    /**
     * Must equal a preset key for any chip to be highlighted; the start value highlights the
     * "original" chip.
     */
    public String selectedPreset = "original";
    public final boolean isDark;

    public PresetStrip(Context context, boolean isDark) {
        super(context);
        this.isDark = isDark;
        setHorizontalScrollBarEnabled(false);
        // 2 is OVER_SCROLL_NEVER, so no edge glow shows when the row ends.
        setOverScrollMode(2);
        setFillViewport(false);
        row = new LinearLayout(context);
        row.setOrientation(0);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dpToPx(isDark ? 0.0f : 16.0f), 0, dpToPx(isDark ? 0.0f : 16.0f), 0);
        for (ExportPreset exportPreset : (List<ExportPreset>) ExportPresets.presets) {
            TextView textView = new TextView(context);
            // The tag is the prefix plus the preset key, so each chip can be found by its preset.
            textView.setTag("imageStudio.outputPreset.".concat(exportPreset.key));
            String label = presetLabel(exportPreset.key);
            textView.setText(label);
            textView.setTextSize(isDark ? 12.0f : 10.0f);
            if (isDark) {
                textView.setIncludeFontPadding(false);
            }
            textView.setGravity(Gravity.CENTER);
            textView.setMaxLines(1);
            textView.setLetterSpacing(0.0f);
            textView.setClickable(true);
            textView.setFocusable(true);
            textView.setContentDescription(label);
            textView.setOnClickListener(new ClickActionListener(26, this, exportPreset));
            // Dark chips are 56dp, with "original" at 64dp; light chips are 64dp, with "wallpaper"
            // at 78dp. At density 2.0 a dark "original" chip is 128px wide.
            float f = isDark ? ("original".equals(exportPreset.key) ? 64.0f : 56.0f) : ("wallpaper".equals(exportPreset.key) ? 78.0f : 64.0f);
            int width = dpToPx(f);
            int height = dpToPx(isDark ? 44.0f : 48.0f);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.rightMargin = dpToPx(isDark ? 8.0f : 7.0f);
            row.addView(textView, layoutParams);
        }
        // In the dark style the last chip's right margin is dropped so the row ends flush.
        if (isDark && row.getChildCount() > 0) {
            ((LinearLayout.LayoutParams) row.getChildAt(row.getChildCount() - 1).getLayoutParams()).rightMargin = 0;
        }
        // -2 is WRAP_CONTENT and -1 MATCH_PARENT, so the row can grow wider than the scroll view
        // and be scrolled.
        addView(row, new FrameLayout.LayoutParams(-2, -1));
        refreshSelection();
    }

    /**
     * Selected chips get black text on white; others get white text on gray (33,33,33). Corners
     * are 6dp scaled by density, and the white mask keeps the faint white ripple inside the
     * rounded shape.
     */
    public static void styleChip(TextView textView, boolean selected) {
        textView.setTextSize(12.0f);
        textView.setIncludeFontPadding(false);
        textView.setLetterSpacing(0.0f);
        textView.setTypeface(Typeface.create("sans-serif", 1));
        textView.setTextColor(selected ? -16777216 : -1);
        textView.setSelected(selected);
        float f = textView.getResources().getDisplayMetrics().density * 6.0f;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(selected ? -1 : Color.rgb(33, 33, 33));
        gradientDrawable.setCornerRadius(f);
        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setColor(-1);
        gradientDrawable2.setCornerRadius(f);
        textView.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(38, 255, 255, 255)), gradientDrawable, gradientDrawable2));
    }

    public final int dpToPx(float f) {
        // Rounds to the nearest pixel: 7dp at density 2.75 is 19.25, giving 19.
        return Math.round(f * this.getResources().getDisplayMetrics().density);
    }

    public final void refreshSelection() {
        List presets = ExportPresets.presets;
        int index = 0;
        // Stops at the shorter of the child count and the preset list, so surplus views or presets
        // are left untouched.
        do {
            LinearLayout linearLayout = row;
            if (index >= linearLayout.getChildCount() || index >= presets.size()) {
                return;
            }
            TextView textView = (TextView) linearLayout.getChildAt(index);
            boolean selected = ((ExportPreset) presets.get(index)).key.equals(selectedPreset);
            textView.setSelected(selected);
            // Unselected text is plain white in the dark style and white at alpha 170 in the light
            // one.
            int textColor = selected ? -16777216 : (this.isDark ? -1 : Color.argb(170, 255, 255, 255));
            textView.setTextColor(textColor);
            // Dark chips are always bold; light chips only when selected.
            textView.setTypeface(Typeface.create("sans-serif", (this.isDark || selected) ? 1 : 0));
            if (this.isDark) {
                PresetStrip.styleChip(textView, selected);
            } else {
                int backgroundColor = selected ? -1 : Color.argb(18, 255, 255, 255);
                // Light style: a white background when selected, otherwise white at alpha 18, with
                // 7dp corners.
                GradientDrawable gradientDrawable = Messages.ShapeFactory.solid(backgroundColor);
                gradientDrawable.setCornerRadius(this.dpToPx(7.0f));
                textView.setBackground(gradientDrawable);
            }
            ++index;
        } while (true);
    }

    public final String presetLabel(String key) {
        Context context = this.getContext();
        // Ratio keys map to fixed text; "original", "wallpaper" and any unknown key take string
        // resources.
        switch (key) {
            case "threeFour":
                return "3:4";
            case "nineSixteen":
                return "9:16";
            case "square":
                return "1:1";
            case "a4":
                return "A4";
            case "fourFive":
                return "4:5";
            case "sixteenNine":
                return "16:9";
            case "original":
                return context.getString(2131689982);
            case "wallpaper":
                return context.getString(2131689983);
            case "twoThree":
                return "2:3";
            default:
                return context.getString(2131689981);
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // Disabled child views stop delivering clicks, so passing the state to every chip blocks
        // preset changes.
        super.setEnabled(enabled);
        LinearLayout linearLayout = row;
        linearLayout.setEnabled(enabled);
        for (int i = 0; i < linearLayout.getChildCount(); ++i) {
            linearLayout.getChildAt(i).setEnabled(enabled);
        }
    }
}
