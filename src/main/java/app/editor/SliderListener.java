/*
 * Routes SeekBar events for two kinds of slider, picked by the constructor used. Colour sliders
 * map progress 0..1000 into the per-index range from ColorSheetView and send it through a
 * ResultCallback: during the drag it is sent with false, and on release with true. Brush sliders
 * add the index to the progress and post a "setCutoutParameter" event to the panel's
 * CutoutEditorController. Touch start and stop bracket each drag: they set and clear
 * ColorSheetView.activeKey, or block and then restore parent touch interception.
 */
package app.editor;

import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import app.camera.BitmapLruCache;

public final class SliderListener implements SeekBar.OnSeekBarChangeListener {
  // 0: color adjustment slider, 1: cutout brush parameter slider
  public final int mode;
  public final LinearLayout container;
  public final int index;
  public final Object target;
  public final TextView valueLabel;

  public SliderListener(ColorSheetView colorSheetView, int index, ResultCallback resultCallback,
      TextView textView) {
    this.mode = 0;
    this.container = colorSheetView;
    this.index = index;
    this.target = resultCallback;
    this.valueLabel = textView;
  }

  public SliderListener(MaskBrushPanel maskBrushPanel, int index, TextView textView, String target) {
    this.mode = 1;
    this.container = maskBrushPanel;
    this.index = index;
    this.valueLabel = textView;
    this.target = target;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
    LinearLayout obj = this.container;
    TextView textView = this.valueLabel;
    Object obj2 = this.target;
    int i2 = this.index;
    switch (this.mode) {
      case 0:
        // Only user-driven changes are handled, so calling setProgress in code updates neither the
        // label nor the callback; for example, with a range of -1 to 1, progress 500 maps to 0.0.
        if (z) {
          // Map the 0..1000 progress onto the adjustment's range
          double doubleValue = ((i / 1000.0d) * (ColorSheetView.ADJUST_MAX[i2] - ColorSheetView.ADJUST_MIN[i2])) + ColorSheetView.ADJUST_MIN[i2];
          // Index 4 is shown with no decimals and every other index with two.
          textView.setText(String.format(Locale.ROOT, i2 == 4 ? "%.0f" : "%.2f", Double.valueOf(doubleValue)));
          ((ResultCallback) obj2).deliver(ColorSheetView.ADJUST_KEYS[i2], CompactValue.numberOf(doubleValue), false);
          break;
        }
        break;
      default:
        if (z) {
          // The index works as an offset on the progress: with index 1, progress 49 gives 50.
          int i3 = i2 + i;
          // The "size" parameter is labelled as a bare number and the others with a percent sign.
          textView.setText(new StringBuilder().append(i3).append("size".equals((String) obj2) ? "" : "%").toString());
          CutoutEditorController cutoutEditorController = (CutoutEditorController) ((MaskBrushPanel) obj).source;
          Object[] objArr = {(String) obj2, Integer.valueOf(i3)};
          BitmapLruCache bitmapLruCache = CutoutEditorController.MEMORY_BUDGET;
          cutoutEditorController.postJsEvent("setCutoutParameter", objArr);
          break;
        }
        break;
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
    switch (this.mode) {
      case 0:
        ((ColorSheetView) this.container).activeKey = ColorSheetView.ADJUST_KEYS[this.index];
        ((ResultCallback) this.target).report(ColorSheetView.ADJUST_KEYS[this.index]);
        break;
      // Stops parent views from intercepting the drag, so a scrolling parent does not take the
      // gesture mid-slide until onStopTrackingTouch allows it again.
      default:
        ((MaskBrushPanel) this.container).getParent().requestDisallowInterceptTouchEvent(true);
        break;
    }
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
    switch (this.mode) {
      case 0:
        // The value is recomputed from the final progress with the same mapping as
        // onProgressChanged, and sent with true after activeKey is cleared.
        double dProgress = ((seekBar.getProgress() / 1000.0d) * (ColorSheetView.ADJUST_MAX[this.index] - ColorSheetView.ADJUST_MIN[this.index])) + ColorSheetView.ADJUST_MIN[this.index];
        ((ColorSheetView) this.container).activeKey = null;
        ((ResultCallback) this.target).deliver(ColorSheetView.ADJUST_KEYS[this.index], CompactValue.numberOf(dProgress), true);
        break;
      default:
        ((MaskBrushPanel) this.container).getParent().requestDisallowInterceptTouchEvent(false);
        break;
    }
  }
}
