/*
 * Builds the small styled views used by the editor's colour controls and an RGBA picker dialog.
 * showColorDialog splits the start colour into a four-slot channel array. It lays out a preview
 * swatch above one labelled slider row per channel. It then gives that same array to every row's
 * change listener and to the commit button's listener, so the array is the picker's shared working
 * state. The helpers convert density-independent sizes to pixels and style labels and swatches the
 * same way everywhere.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mm.camera.R;

import java.util.Locale;

import app.camera.ActionClickListener2;
import dialogs.DialogBuilder;
import Messages.ShapeFactory;

public abstract class ColorPanels {

    public static final int TEXT_DIM = Color.rgb(196, 194, 200);
    public static final int ACCENT_RED = Color.rgb(233, 56, 64);

    /**
     * Rounds to the nearest whole pixel; for example 6 dp at a density of 2.625 is 15.75, which
     * becomes 16.
     */
    public static int dpToPx(Context ctx, float dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    public static TextView makeLabel(Context ctx, String t, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(t);
        tv.setTextSize(11);
        // Bold labels are white and plain labels use TEXT_DIM, so channel names stand out from
        // their numeric values.
        tv.setTextColor(bold ? Color.WHITE : TEXT_DIM);
        tv.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        tv.setLetterSpacing(0f);
        // One line only, so a value label stays inside its fixed-width slot in the row.
        tv.setMaxLines(1);
        return tv;
    }

    public static GradientDrawable swatchBackground(Context ctx, int color) {
        GradientDrawable gd = ShapeFactory.create(color);
        // Corner radius and stroke width are given in dp and converted here, so the swatch looks
        // the same at any screen density.
        gd.setCornerRadius(dpToPx(ctx, 6));
        gd.setStroke(dpToPx(ctx, 1), Color.rgb(164, 162, 170));
        return gd;
    }

    public static void showColorDialog(Context ctx, int titleRes, int initialColor, IntCallback listener) {
        // Fails at once on a null context instead of later, part way through building views.
        if (ctx == null)
            throw new NullPointerException("context");
        // Slots are ordered R, G, B, A to match the labels array below, so index i names the same
        // channel in both.
        final int[] channels = new int[] {
                Color.red(initialColor), Color.green(initialColor),
                Color.blue(initialColor), Color.alpha(initialColor) };
        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dpToPx(ctx, 20), dpToPx(ctx, 8), dpToPx(ctx, 20), dpToPx(ctx, 4));
        panel.setBackgroundColor(Color.rgb(27, 27, 27));

        View preview = new View(ctx);
        preview.setBackground(swatchBackground(ctx, initialColor));
        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(-1, dpToPx(ctx, 44));
        panel.addView(preview, previewLp);

        String[] labels = new String[] { "R", "G", "B", "A" };
        for (int i = 0; i < 4; i++) {
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);

            TextView name = makeLabel(ctx, labels[i], true);
            // Shows the channel's starting value, for example 128 for the red channel of a mid
            // grey.
            TextView value = makeLabel(ctx, String.format(Locale.getDefault(), "%d", channels[i]), false);
            value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            SeekBar seek = new SeekBar(ctx);
            // Gives each slider a stable tag ending in its lowercase channel letter, such as
            // "imageStudio.rgba.r", using the root locale so the letter does not change with the
            // user's language.
            seek.setTag("imageStudio.rgba." + labels[i].toLowerCase(java.util.Locale.ROOT));
            // A range of 0 to 255 matches one 8-bit colour channel, so slider progress maps
            // straight onto a channel value.
            seek.setMax(255);
            seek.setProgress(channels[i]);
            seek.setContentDescription(labels[i]);
            seek.setProgressTintList(ColorStateList.valueOf(ACCENT_RED));
            seek.setThumbTintList(ColorStateList.valueOf(ACCENT_RED));
            seek.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(83, 82, 88)));

            // Each listener gets the shared channel array, its own index, and the value label and
            // preview it works with.
            seek.setOnSeekBarChangeListener(
                    new ColorChannelListener(channels, i, value, preview, ctx));

            LinearLayout.LayoutParams lp;
            // The name and value columns have fixed widths while the slider has weight 1, so the
            // slider fills whatever width remains.
            lp = new LinearLayout.LayoutParams(dpToPx(ctx, 26), dpToPx(ctx, 48));
            row.addView(name, lp);
            lp = new LinearLayout.LayoutParams(0, dpToPx(ctx, 48), 1f);
            row.addView(seek, lp);
            lp = new LinearLayout.LayoutParams(dpToPx(ctx, 42), dpToPx(ctx, 48));
            row.addView(value, lp);

            LinearLayout.LayoutParams rowLp;
            rowLp = new LinearLayout.LayoutParams(-1, dpToPx(ctx, 48));
            panel.addView(row, rowLp);
        }

        // Cancel has no listener. Commit hands the callback the same channel array that every
        // slider listener was given.
        DialogBuilder.newBuilder(ctx).setTitle(titleRes)
                .setView(panel)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.commit, new ActionClickListener2(listener, channels, 1))
                .show();
    }

}
