package app.editor;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Pushes the stored value of one compact parameter into its slider when the panel state changes.
 *
 * <p>
 * The parameter currently selected in the panel is skipped. The filter intensity slider is disabled
 * and shows zero while the original filter is chosen.
 * </p>
 */
public final class ParameterChangeListener implements ResultCallback2 {

    public final CompactPanelView host;

    public final String parameterId;

    public final double defaultValue;

    public final PhotoEditorSlider sink;

    public final double minValue;

    public final double maxValue;

    public ParameterChangeListener(CompactPanelView host, String parameterId, double defaultValue, PhotoEditorSlider sink, double minValue, double maxValue) {
        this.host = host;
        this.parameterId = parameterId;
        this.defaultValue = defaultValue;
        this.sink = sink;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public final void onResult(app.state.UiState uiState) {
        if (parameterId.equals(host.activeSliderKey)) {
            return;
        } else {
            boolean sliderEnabled;
            double value;
            String valueText;
            // A missing filter identifier counts as "origin", which disables intensity. A missing
            // value falls back to defaultValue, and the stored value must be a Double.
            if (!"adjust.filterIntensity".equals(parameterId) || !"origin".equals(
                    ((LinkedHashMap) uiState.stringValues).getOrDefault("adjust.filterIdentifier", "origin"))) {
                sliderEnabled = true;
            } else {
                sliderEnabled = false;
            }

            if (sliderEnabled) {
                value = ((Double) ((LinkedHashMap) uiState.doubleValues).getOrDefault(parameterId, Double.valueOf(defaultValue))).doubleValue();
            } else {
                value = 0.0D;
            }
            // Locale.ROOT always uses a dot as the decimal separator, so 0.5 shows as "0.50"
            // whatever the device locale.
            valueText = String.format(Locale.ROOT, "%.2f", Double.valueOf(value));
            sink.setRangeAndValue(minValue, maxValue, value, valueText, sliderEnabled);
        }
    }
}
