/*
 * Reapplies the system-bar setup through CameraPhotoUtils.setSystemBarsVisible each time the
 * window regains focus, using the window, view and immersive flag captured at construction. Losing
 * focus does nothing.
 */
package app.camera;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

public final class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
  public final Window window;
  public final View view;
  public final boolean immersive;

  public WindowFocusListener(Window window, View view, boolean immersive) {
    this.window = window;
    this.view = view;
    this.immersive = immersive;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (hasFocus) {
      CameraPhotoUtils.setSystemBarsVisible(window, view, immersive);
    }
  }
}
