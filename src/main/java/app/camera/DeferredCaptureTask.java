/*
 * Waits until the main activity is idle and then queues a PhotoPrewarmTask on the activity's I/O
 * executor. It acts only while it is still the activity's pending task in focusRing and the photo
 * count and recipe id it was built with still match; otherwise it ends without reposting. While
 * the camera is busy or the screen is not ready, it reposts itself on the viewfinder every 750 ms.
 */
package app.camera;

import com.mm.camera.MainActivity;

import java.util.concurrent.ExecutorService;

public final class DeferredCaptureTask implements Runnable {
  public final MainActivity activity;
  public final int photoCount;
  public final String recipeId;
  public final String detail;
  public final int option;
  public final double factor;

  @Override
  public final void run() {
    if (this == this.activity.focusRing && this.photoCount == this.activity.photoCount && this.recipeId.equals(this.activity.recipeId)) {
      if (this.activity.isCameraOpen && this.activity.hasWindowFocus() && !this.activity.isLandscape && !this.activity.isGridVisible && this.activity.currentRequest == null && this.activity.stateCallback == null && !this.activity.timerEnabled && this.activity.maxZoom == 0) {
        // Clearing the slot first means a later run of this same task stops at the identity check.
        this.activity.focusRing = null;
        String detail = this.detail;
        int option = this.option;
        double factor = this.factor;
        String recipeId = this.recipeId;
        int photoCount = this.photoCount;
        MainActivity activity = this.activity;
        ExecutorService executor = activity.ioExecutor;
        if (executor != null && !executor.isShutdown()) {
          executor.execute(new PhotoPrewarmTask(activity, photoCount, recipeId, detail, option, factor));
        } else if (photoCount == activity.photoCount && recipeId.equals(activity.recipeId)) {
          activity.recipeId = null;
        }
      } else {
        // Not ready yet, try again later
        this.activity.viewfinder.postDelayed(this, 750L);
      }

    }
  }

  public DeferredCaptureTask(MainActivity activity, int photoCount, String recipeId, String detail, int option, double factor) {
    this.activity = activity;
    this.photoCount = photoCount;
    this.recipeId = recipeId;
    this.detail = detail;
    this.option = option;
    this.factor = factor;
  }
}
