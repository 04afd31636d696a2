/*
 * Builds a row with a label, a slider and a numeric readout for a brightness value between -1 and
 * 1. The row starts hidden. The slider holds the value as an integer from 0 to 2000; getBrightness
 * converts progress back to a brightness, and setBrightness clamps a value, moves the slider and
 * updates the readout. Touch and change events on the slider go to the given callbacks through two
 * handler objects bound to this row.
 */
package app.editor;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mm.camera.editor.ImageStudioActivity;

import java.util.Locale;

import app.camera.TouchHandler;
import app.strings.StringResources;

public final class BrightnessSliderRow extends LinearLayout {
    public final SeekBar slider;
    public final TextView valueLabel;
    public boolean dragging;
    public boolean updatingFromCode;
    public double value;

    public BrightnessSliderRow(ImageStudioActivity context, EditorActionHandler callbacks) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(14), dp(8), dp(14), dp(8));
        setBackgroundColor(0x80000000);
        setClickable(true);
        setVisibility(GONE);
        String label = StringResources.getString(context, "image_studio.background_brightness");
        TextView name = new TextView(context);
        name.setText(label);
        name.setTextSize(12);
        name.setTextColor(0xFFFFFFFF);
        addView(name, new LinearLayout.LayoutParams(dp(54), ViewGroup.LayoutParams.WRAP_CONTENT));

        slider = new SeekBar(context);
        // A maximum of 2000 gives steps of 0.001 across -1 to 1, with progress 1000 standing for
        // zero.
        slider.setMax(2000);
        slider.setTag("imageStudio.parameter.background.brightness");
        slider.setContentDescription(label);
        slider.setProgressTintList(ColorStateList.valueOf(0xFFFFFFFF));
        slider.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        slider.setProgressBackgroundTintList(ColorStateList.valueOf(0x33FFFFFF));
        LinearLayout.LayoutParams sliderParams =
                new LinearLayout.LayoutParams(0, dp(40), 1f);
        sliderParams.setMargins(dp(18), 0, dp(18), 0);
        addView(slider, sliderParams);

        valueLabel = new TextView(context);
        valueLabel.setTextSize(12);
        valueLabel.setTextColor(0xFFFFFFFF);
        valueLabel.setGravity(Gravity.END);
        valueLabel.setTag("imageStudio.parameter.background.brightness.value");
        addView(valueLabel, new LinearLayout.LayoutParams(dp(42), ViewGroup.LayoutParams.WRAP_CONTENT));
        slider.setOnTouchListener(new TouchHandler(this, callbacks, 4));
        slider.setOnSeekBarChangeListener(new SliderChangeListener2(this, callbacks, 0));
    }

    public static final double getBrightness(BrightnessSliderRow row) {
        // Maps progress 0..2000 linearly onto -1..1. For example, progress 1500 gives 1.5 - 1.0 =
        // 0.5.
        return row.slider.getProgress() / 1000.0 - 1.0;
    }

    public final void setBrightness(double value) {
        // Clamping keeps the progress within 0..2000; for 0.25 the progress is round(1.25 * 1000)
        // = 1250. The readout formats the unclamped argument, so 1.5 shows "1.50" while the slider
        // sits at 2000. Locale.ROOT keeps the decimal point a dot.
        double normalized = Math.max(-1.0, Math.min(1.0, value));
        slider.setProgress((int) Math.round((normalized + 1.0) * 1000.0));
        valueLabel.setText(String.format(Locale.ROOT, "%.2f", value));
    }

    public final int dp(float value) {
        // Converts dp to whole pixels; 14 dp at density 2.0 gives 28.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
