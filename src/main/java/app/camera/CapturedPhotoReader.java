/*
 * Receives the still-capture JPEG from an ImageReader and hands it to the camera controller, but
 * only while the reader still belongs to the session this listener was built for. The bytes are
 * copied out of the first plane before the image is closed. They are then stored on the
 * controller, and once the capture reports ready it is completed and the controls refreshed.
 */
package app.camera;

import android.media.Image;
import android.media.ImageReader;


import java.nio.ByteBuffer;

public final class CapturedPhotoReader implements ImageReader.OnImageAvailableListener {
  public final CameraController controller;
  public final long sessionId;

  @Override
  public final void onImageAvailable(ImageReader reader) {
    long sessionId = this.sessionId;
    CameraController controller = this.controller;
    long callbackTime = System.nanoTime();

    try {
      Image image = reader.acquireLatestImage();
      // acquireLatestImage returns null when no new image is queued, and there is nothing to do
      // then.
      if (image == null) {
        return;
      }

      try {
        if (controller.isCurrentReader(sessionId, reader)) {
          long captureId = controller.activeCaptureId;
          controller.logRawCaptureEvent(captureId, callbackTime, "jpeg_callback");
          long timestamp = image.getTimestamp();
          ByteBuffer buffer = image.getPlanes()[0].getBuffer();
          byte[] jpeg = new byte[buffer.remaining()];
          buffer.get(jpeg);
          // The session is checked a second time after the copy, and the bytes are stored only
          // while a still is pending.
          if (controller.isCurrentReader(sessionId, reader) && controller.pendingStill != null) {
            controller.jpegBytes = jpeg;
            controller.lastPhotoTime = timestamp;
            controller.logRawCaptureEvent(captureId, System.nanoTime(), "jpeg_payload_ready");
            if (controller.isCaptureReady(captureId)) {
              controller.completeCapture(captureId);
              controller.updateControls();
            }
          }
        }
      } catch (Throwable e) {
        // On any failure the image is still closed, and a close error is kept as suppressed so the
        // original exception is the one rethrown.
        try {
          image.close();
        } catch (Throwable closeError) {
          e.addSuppressed(closeError);
        }
        throw e;
      }

      image.close();
    } catch (RuntimeException e) {
      // Read errors are reported only for the current session; errors from a stale session are
      // dropped.
      if (controller.isCurrentReader(sessionId, reader)) {
        controller.activity.reportError("Unable to read the captured photo", e, false);
      }
    }
  }

  public CapturedPhotoReader(CameraController controller, long sessionId) {
    this.controller = controller;
    this.sessionId = sessionId;
  }
}
