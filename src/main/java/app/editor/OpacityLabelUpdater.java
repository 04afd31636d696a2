/*
 * Keeps one panel slider in step with a new UiState. When that slider's key is not the panel's
 * active slider key, it reads the key's value from the state's doubles, using the default when the
 * key is absent. It then sets the slider's range to 0 to maxValue, sets the value and applies a
 * label formatted as a whole number.
 */
package app.editor;

import app.state.UiState;

import java.util.LinkedHashMap;
import java.util.Locale;

public final class OpacityLabelUpdater implements ResultCallback2 {

   public final CompactPanelView panel;
   public final PhotoEditorSlider slider;
   public final double maxValue;
   public final String key;
   public final double defaultValue;

   public OpacityLabelUpdater(CompactPanelView panel, String key, PhotoEditorSlider slider, double maxValue, double defaultValue) {
      this.panel = panel;
      this.key = key;
      this.slider = slider;
      this.maxValue = maxValue;
      this.defaultValue = defaultValue;
   }

   @Override
   public final void onResult(UiState state) {
      // The slider being edited is left untouched.
      if (!this.key.equals(this.panel.activeSliderKey)) {
         LinkedHashMap<String, Double> values = (LinkedHashMap) state.doubleValues;
         double fallback = this.defaultValue;
         double currentValue = values.getOrDefault(this.key, fallback);
         Double displayValue = values.getOrDefault(this.key, fallback);
         String unit;
         if ("background.gradientAngleDegrees".equals(key)) {
            unit = "°";
         } else {
            unit = "";
         }
         // The label rounds to no decimals and adds a degree sign only for the gradient angle. For
         // example, 44.6 for that key gives "45°", and 0.7 for any other key gives "1".
         // Locale.ROOT keeps the digits and format fixed across device locales.
         String label = String.format(Locale.ROOT, "%.0f%s", displayValue, unit);
         this.slider.setRangeAndValue(0.0D, this.maxValue, currentValue, label, true);
      }
   }
}
