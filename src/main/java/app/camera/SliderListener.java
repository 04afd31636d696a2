/*
 * Connects one slider of a CompactPanelView to the panel's listener. A clear marks the slider's
 * key as active and stops the parent from intercepting touches. A value change re-ranges and
 * relabels the slider and forwards the value. A finished change or a reset releases the key and
 * the touch hold again.
 */
package app.camera;

import app.editor.CompactPanelView;
import app.editor.PhotoEditorSlider;
import app.editor.StyleListener;

import java.util.Locale;

public final class SliderListener implements StyleListener {
  public final double initialValue;
  public final Object callback;
  public final String key;
  public final Object host;

  // Data-holder form; the listener callbacks need the panel constructor.
  public SliderListener(double start, byte[] data, String key, String text) {
    this.initialValue = start;
    this.callback = data;
    this.key = key;
    this.host = text;
  }

  public SliderListener(CompactPanelView panel, String key, PhotoEditorSlider slider, double start) {
    this.host = panel;
    this.key = key;
    this.callback = slider;
    this.initialValue = start;
  }

  @Override
  public void onValueChanged(double value, boolean done) {
    CompactPanelView panel = (CompactPanelView) this.host;
    String fieldKey = this.key;
    // initialValue is the slider's upper bound: every change resets the range to run from 0 up to
    // it.
    double maxVal = this.initialValue;
    // The value is rounded to a whole number with Locale.ROOT, so 44.6 shows as 45, or as 45° for
    // the gradient angle key.
    String label =
        String.format(
            Locale.ROOT,
            "%.0f%s",
            Double.valueOf(value),
            "background.gradientAngleDegrees".equals(fieldKey) ? "°" : "");
    PhotoEditorSlider slider = (PhotoEditorSlider) this.callback;
    slider.setRangeAndValue(0.0, maxVal, value, label, true);
    // The finally block releases the active key and touch interception even when the listener
    // throws.
    try {
      if (panel.listener != null) {
        panel.listener.onValueChanged(fieldKey, value, done);
      }
    } finally {
      if (done) {
        panel.activeSliderKey = null;
        panel.requestDisallowInterceptTouchEvent(false);
      }
    }
  }

  @Override
  public void onReset() {
    CompactPanelView panel = (CompactPanelView) this.host;
    try {
      if (panel.listener != null) {
        panel.listener.onSelect(this.key);
      }
    } finally {
      panel.activeSliderKey = null;
      panel.requestDisallowInterceptTouchEvent(false);
    }
  }

  @Override
  public void onClear() {
    CompactPanelView panel = (CompactPanelView) this.host;
    // The key is stored before the listener call, so the listener receives it through
    // activeSliderKey.
    panel.activeSliderKey = this.key;
    panel.requestDisallowInterceptTouchEvent(true);
    if (panel.listener != null) {
      panel.listener.onRemove(panel.activeSliderKey);
    }
  }

  @Override
  public boolean isIgnored() {
    return true;
  }
}
