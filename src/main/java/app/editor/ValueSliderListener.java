/*
 * Connects a seek bar with positions 0 to 1000 to one numeric property of the text panel, named by
 * key, within minValue to maxValue. While the user drags, it updates the label and sends non-final
 * changes. Releasing sends the final value with true. Starting a drag first stages the selection
 * for that key through the editor's callbacks.
 */
package app.editor;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import app.camera.ConstantLookups;
import com.mm.camera.editor.CollageEditorView;

public final class ValueSliderListener implements SeekBar.OnSeekBarChangeListener {
    public final TextAssetsPanel panel;
    public final double minValue;
    public final double maxValue;
    public final TextView valueLabel;
    public final String key;

    public ValueSliderListener(TextAssetsPanel panel, double minValue, double maxValue,
                        TextView valueLabel, String key) {
        this.panel = panel;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.valueLabel = valueLabel;
        this.key = key;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        // Clamps the position to 0 to 1000, the scale that interpolateDouble is given below.
        final int position = progress < 0 ? 0
                : progress > 1000 ? 1000 : progress;
        final double value = ConstantLookups.interpolateDouble(maxValue - minValue,
                position, 1000.0, minValue);
        // Locale.ROOT keeps a dot as the decimal mark. Values under 10 in magnitude keep two
        // decimals, for example 3.14159 shows "3.14", and larger ones keep one, so 12.345 shows
        // "12.3".
        valueLabel.setText(String.format(Locale.ROOT,
                Math.abs(value) < 10 ? "%.2f" :
                        "%.1f", value));
        panel.dispatchChange(key,
                CompactValue.numberOf(value), false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (panel.listener != null) {
            // panel.listener must be an EditorActionHandler, or this cast throws.
            final CollageEditorView editor = ((EditorActionHandler) panel.listener).editor;
            final StudioCallbacks callbacks = editor.editListener;
            if (callbacks != null) {
                // The staging happens before any change from this drag is dispatched.
                callbacks.stageSelection(editor.activeTool, editor.currentTool, key);
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Dispatches the value the bar ends on, whether or not the user dragged it, and leaves the
        // label unchanged.
        final int progress = seekBar.getProgress();
        final int position = progress < 0 ? 0
                : progress > 1000 ? 1000 : progress;
        final double value = ConstantLookups.interpolateDouble(maxValue - minValue,
                position, 1000.0, minValue);
        panel.dispatchChange(key,
                CompactValue.numberOf(value), true);
    }
}
