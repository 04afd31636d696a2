/*
 * Mirrors one seek bar into a shared colour array: each progress change stores the value in its
 * slot, shows it in a label and repaints the swatch with the colour the array now holds.
 */
package app.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public final class ColorChannelListener implements SeekBar.OnSeekBarChangeListener {
    public final int[] channels;
    public final int channelIndex;
    public final TextView valueLabel;
    public final View swatch;
    public final Context context;

    public ColorChannelListener(int[] channels, int channelIndex, TextView valueLabel, View swatch, Context context) {
        this.channels = channels;
        this.channelIndex = channelIndex;
        this.valueLabel = valueLabel;
        this.swatch = swatch;
        this.context = context;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int[] rgb = channels;
        // The array is written in place, so listeners sharing it see each other's changes; slots 0
        // to 2 are red, green and blue and slot 3 is alpha, so it needs four entries.
        rgb[channelIndex] = progress;
        valueLabel.setText(String.format(Locale.getDefault(), "%d", progress));
        GradientDrawable background = ColorPanels.swatchBackground(context, Color.argb(rgb[3], rgb[0], rgb[1], rgb[2]));
        swatch.setBackground(background);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
