/*
 * Runnable that applies one boolean to a camera activity, choosing the action by mode. Mode 0 sets
 * the viewfinder overlay's highlight. Any other mode switches wireframe state and then refreshes
 * the capture button and resets capture.
 */
package app.camera;

public final class CameraUpdateTask implements Runnable {
  public final int mode;
  public final CameraBaseActivity owner;
  public final boolean enabled;

  public CameraUpdateTask(CameraBaseActivity cameraBaseActivity, boolean enabled, int mode) {
    super();
    this.mode = mode;
    this.owner = cameraBaseActivity;
    this.enabled = enabled;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        CameraOverlayView cameraOverlayView = this.owner.viewfinder;
        if (cameraOverlayView != null) {
          boolean active = this.enabled;
          // Redraws only when the flag really changes. A null viewfinder makes the task do
          // nothing.
          if (cameraOverlayView.highlighted != active) {
            cameraOverlayView.highlighted = active;
            cameraOverlayView.invalidate();
            return;
          }
          return;
        }
        return;
      default:
        CameraBaseActivity cameraBaseActivity = this.owner;
        boolean wireframe = this.enabled;
        if (wireframe) {
          cameraBaseActivity.dismissDialog();
        }
        cameraBaseActivity.wireframeActive = wireframe;
        // When wireframe turns off while the activity is busy, the stored
        // wireframeTargetZoomFactor number is passed to setBrightness as a float.
        if (!wireframe && cameraBaseActivity.isBusy()) {
          cameraBaseActivity.setBrightness((float) cameraBaseActivity.defaultSettings.getNumber("wireframeTargetZoomFactor"));
        }
        cameraBaseActivity.updateCaptureButton();
        cameraBaseActivity.resetCapture();
    }
  }
}
