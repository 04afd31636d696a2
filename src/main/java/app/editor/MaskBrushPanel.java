/*
 * Builds a dark, semi-transparent slider panel in one of two layouts, chosen by the constructor.
 * Built for a cutout controller (mode 0), it stacks three labelled rows for hardness, opacity and
 * size, each with a seek bar and a value label kept in two maps under the same key, and updateFrom
 * later pushes state into those maps. Built for the studio activity (mode 1), it is a single row
 * whose one seek bar and one value label sit directly in the same two fields.
 */
package app.editor;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.strings.StringResources;

import com.mm.camera.editor.ImageStudioActivity;

import java.util.HashMap;

public final class MaskBrushPanel extends LinearLayout {
    public final int mode;

    /**
     * A HashMap from key to value TextView in mode 0, a single TextView in mode 1; code must cast
     * it according to mode.
     */
    public final Object labels;
    /**
     * A HashMap from key to SeekBar in mode 0, a single SeekBar in mode 1.
     */
    public final Object controls;
    /**
     * Set to the controller in mode 0; the activity constructor leaves it null.
     */
    public Object source;

    public MaskBrushPanel(CutoutEditorController controller) {
        super(controller.activity);
        this.mode = 0;
        this.source = controller;
        this.controls = new HashMap();
        this.labels = new HashMap();
        setOrientation(LinearLayout.VERTICAL);
        setPadding(dp(14.0f), dp(8.0f), dp(14.0f), dp(8.0f));
        // Integer.MIN_VALUE is 0x80000000 as ARGB, which is black at half alpha.
        setBackgroundColor(Integer.MIN_VALUE);
        // Starts INVISIBLE, which keeps its layout space; updateFrom switches between VISIBLE and
        // INVISIBLE.
        setVisibility(INVISIBLE);
        setClickable(true);
        String[] keys = {"hardness", "opacity", "size"};
        String[] labels = {"image_studio.hardness", "image_studio.control_opacity", "image_studio.control_size"};
        for (int i = 0; i < 3; i++) {
            String key = keys[i];
            // Size progress is offset by 4 so the 0–116 bar covers values 4–120; updateFrom
            // subtracts this minimum, so size 20 becomes progress 16.
            int min = "size".equals(key) ? 4 : 0;
            String name = StringResources.get(controller.activity, labels[i]);
            LinearLayout row = new LinearLayout(controller.activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(controller.activity);
            label.setText(name);
            label.setTextColor(Color.WHITE);
            label.setTextSize(12.0f);
            row.addView(label, new LinearLayout.LayoutParams(dp(54.0f), -2));
            SeekBar slider = new SeekBar(controller.activity);
            slider.setMax("size".equals(key) ? 116 : 100);
            slider.setTag("imageStudio.cutout." + key);
            slider.setContentDescription(name);
            slider.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
            slider.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
            slider.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(51, 255, 255, 255)));
            // Zero width with weight 1 lets the bar take whatever width the 54dp label and the
            // 42dp value column leave.
            LinearLayout.LayoutParams sliderLayout = new LinearLayout.LayoutParams(0, dp(40.0f), 1.0f);
            sliderLayout.setMargins(dp(18.0f), 0, dp(18.0f), 0);
            row.addView(slider, sliderLayout);
            TextView valueLabel = new TextView(controller.activity);
            valueLabel.setTextColor(Color.WHITE);
            valueLabel.setTextSize(12.0f);
            valueLabel.setGravity(Gravity.END);
            row.addView(valueLabel, new LinearLayout.LayoutParams(dp(42.0f), -2));
            addView(row, new LinearLayout.LayoutParams(-1, dp(40.0f)));
            ((HashMap<String, SeekBar>) controls).put(key, slider);
            ((HashMap<String, TextView>) this.labels).put(key, valueLabel);
            slider.setOnSeekBarChangeListener(new SliderListener(this, min, valueLabel, key));
        }
    }

    public MaskBrushPanel(ImageStudioActivity activity) {
        super(activity);
        this.mode = 1;
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(14.0f), dp(8.0f), dp(14.0f), dp(8.0f));
        setBackgroundColor(Integer.MIN_VALUE);
        setClickable(true);
        // Unlike mode 0, this layout starts GONE and takes no space until shown.
        setVisibility(GONE);
        TextView label = new TextView(activity);
        label.setText(StringResources.get(activity, "image_studio.mask_brush_size"));
        label.setTextColor(Color.WHITE);
        label.setTextSize(12.0f);
        addView(label, new LinearLayout.LayoutParams(dp(54.0f), -2));
        this.controls = new SeekBar(activity);
        ((SeekBar) this.controls).setMax(88);
        ((SeekBar) this.controls).setTag("imageStudio.selectionMask.size");
        ((SeekBar) this.controls).setContentDescription(StringResources.get(getContext(), "image_studio.mask_brush_size"));
        ((SeekBar) this.controls).setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        ((SeekBar) this.controls).setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        ((SeekBar) this.controls).setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(51, 255, 255, 255)));
        LinearLayout.LayoutParams sliderLayout = new LinearLayout.LayoutParams(0, dp(40.0f), 1.0f);
        sliderLayout.setMargins(dp(18.0f), 0, dp(18.0f), 0);
        addView((SeekBar) this.controls, sliderLayout);
        this.labels = new TextView(activity);
        ((TextView) this.labels).setTextColor(Color.WHITE);
        ((TextView) this.labels).setTextSize(12.0f);
        ((TextView) this.labels).setGravity(Gravity.END);
        addView((TextView) this.labels, new LinearLayout.LayoutParams(dp(42.0f), -2));
        ((SeekBar) this.controls).setOnSeekBarChangeListener(new SeekBarListener(0, this));
    }

    public final int dp(float value) {
        switch (this.mode) {
            case 0:
                // Rounds dp × density to the nearest pixel, e.g. 14dp at density 2.625 is 36.75,
                // giving 37; both branches compute the same.
                return Math.round(value * getResources().getDisplayMetrics().density);
            default:
                return Math.round(value * getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Works only on the controller-built panel, since it casts both fields to maps. The same
     * visible and enabled flags apply to every slider, and each slider's value is read from op
     * under its own key.
     */
    public void updateFrom(I1.t_2 op) {
        setVisibility(op.get("visible").asBoolean() ? VISIBLE : INVISIBLE);
        for (String key : ((HashMap<String, SeekBar>) this.controls).keySet()) {
            SeekBar slider = ((HashMap<String, SeekBar>) this.controls).get(key);
            slider.setEnabled(op.get("enabled").asBoolean());
            // A slider being dragged is left alone so incoming state does not fight the user's
            // finger; its label is not updated either.
            if (!slider.isPressed()) {
                int value = op.get(key).asInt();
                int min = "size".equals(key) ? 4 : 0;
                // Progress strips the minimum while the label shows the raw value, with a percent
                // sign for all but size: opacity 75 gives progress 75 and "75%", size 20 gives
                // progress 16 and "20".
                slider.setProgress(value - min);
                ((HashMap<String, TextView>) this.labels).get(key).setText(value + ("size".equals(key) ? "" : "%"));
            }
        }
    }
}
