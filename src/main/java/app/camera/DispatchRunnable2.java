/*
 * Runs one of three pager actions chosen by kind: 0 resets zoom unless the pager is zoomed in, 1
 * resets its transform, and any other value finishes the hosting detail activity when a callback
 * is set.
 */
package app.camera;

import com.mm.camera.ImageDetailActivity;

public final class DispatchRunnable2 implements Runnable {
  public final int kind;
  public final ImagePagerView panel;

  public DispatchRunnable2(ImagePagerView panel, int kind) {
    this.kind = kind;
    this.panel = panel;
  }

  @Override
  public final void run() {
    ImagePagerView panel = this.panel;
    switch (this.kind) {
      case 0:
        // The 1.001 cutoff absorbs float drift around 1, so a scale of 1.0005 still counts as
        // unzoomed and is reset.
        if (!(panel.scale > 1.001F)) {
          panel.resetZoom();
        }
        return;
      case 1:
        panel.resetTransform();
        return;
      default:
        {
          MediaExporter exporter = panel.callback;
          if (exporter != null) {
            // Close the detail screen without a transition animation.
            ImageDetailActivity activity = (ImageDetailActivity) exporter.host;
            activity.finish();
            activity.overridePendingTransition(0, 0);
          }
          return;
        }
    }
  }
}
