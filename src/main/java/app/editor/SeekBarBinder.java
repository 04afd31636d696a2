/*
 * Keeps one slider and its value label in step with a new UiState, unless that slider is the
 * panel's active slider. The value is read from the state's doubleValues under the parameter's
 * identifier, falling back to the parameter's own value, and mapped into the slider's progress.
 */
package app.editor;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.LinkedHashMap;

import app.state.UiState;

public final class SeekBarBinder implements ResultCallback2 {
    public final CompactPanelView owner;
    public final CompactParameter range;
    public final SeekBar slider;
    public final TextView valueLabel;

    public SeekBarBinder(CompactPanelView owner, CompactParameter range, SeekBar slider, TextView valueLabel) {
        this.owner = owner;
        this.range = range;
        this.slider = slider;
        this.valueLabel = valueLabel;
    }

    @Override
    public final void onResult(UiState result) {
        CompactPanelView livePanel = this.owner;
        CompactParameter parameter = this.range;
        SeekBar slider = this.slider;
        TextView valueLabel = this.valueLabel;
        if (parameter.identifier.equals(livePanel.activeSliderKey)) {
            return;
        }
        LinkedHashMap parameterValues = (LinkedHashMap) result.doubleValues;
        double value = parameterValues.containsKey(parameter.identifier) ? (Double) parameterValues.get(parameter.identifier) : parameter.value;
        // The value is scaled into 0..1 over the parameter's range, clamped, then multiplied by
        // 1000: min 0, max 2 and value 0.5 give 250, and value 3 clamps to 1000.
        int progress = (int) Math.round(Math.max(0.0d, Math.min(1.0d, (value - parameter.minimum) / (parameter.maximum - parameter.minimum))) * 1000.0d);
        // Progress is set only when it differs, so an unchanged state leaves the slider alone.
        if (slider.getProgress() != progress) {
            slider.setProgress(progress);
        }
        String label = CompactPanelView.formatValue(parameter, value);
        valueLabel.setText(label);
    }
}
