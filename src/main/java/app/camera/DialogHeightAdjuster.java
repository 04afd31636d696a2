/*
 * Keeps a dialog's content and window in step with reported insets; kind 0 is the camera picker
 * sheet, and any other value is the option sheet. Each callback copies the four values into the
 * content view and relayouts it. It then sizes the window to the base height plus the top and
 * bottom values, capped at maxHeight.
 */
package app.camera;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

public final class DialogHeightAdjuster implements BoundsListener {

  @Override
  public final void onBoundsChanged(int left, int top, int right, int bottom) {
    switch (this.kind) {
    case 0: {
      FocusedEffectsView view = ((CameraPickerDialog) this.display).sheet;
      // The picker sheet clamps negative insets to zero, while the option sheet stores the values
      // unchanged.
      view.insetLeft = Math.max(0, left);
      view.insetTop = Math.max(0, top);
      view.insetRight = Math.max(0, right);
      view.insetBottom = Math.max(0, bottom);
      view.requestLayout();
      view.invalidate();
      applyHeight(top, bottom);
      return;
    }
    default: {
      OptionSheetView view = ((OptionSheetDialog) this.display).content;
      // Relayout happens only when a value changed, so repeated identical callbacks cost nothing.
      if (view.leftOffset != left || view.topOffset != top || view.rightOffset != right || view.bottomOffset != bottom) {
        view.leftOffset = left;
        view.topOffset = top;
        view.rightOffset = right;
        view.bottomOffset = bottom;
        view.requestLayout();
        view.invalidate();
      }
      applyHeight(top, bottom);
      return;
    }
    }
  }

  private void applyHeight(int top, int bottom) {
    Window window = this.window;
    WindowManager.LayoutParams attributes = window.getAttributes();
    // Example: top 40, base 600 and bottom 80 give 720; with maxHeight 700 the window gets 700.
    int height = top + this.baseHeight + bottom;
    int limited = height;
    if (height > this.maxHeight) {
      limited = this.maxHeight;
    }

    // setAttributes is skipped when the height already matches.
    if (attributes.height != limited) {
      attributes.height = limited;
      window.setAttributes(attributes);
    }
  }

  public final int kind;
  public final Dialog display;
  public final Window window;
  public final int maxHeight;
  public final int baseHeight;

  public DialogHeightAdjuster(Dialog display, Window window, int maxHeight, int baseHeight, int kind) {
    this.kind = kind;
    this.display = display;
    this.window = window;
    this.maxHeight = maxHeight;
    this.baseHeight = baseHeight;
  }
}
