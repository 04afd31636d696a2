/*
 * Feeds camera frames into a recording sink while that sink is active and the reader is the
 * owner's current rawReader, and discards frames otherwise.
 */
package app.camera;

import android.media.Image;
import android.media.ImageReader;

import com.mm.camera.MainActivity;

public final class VideoFrameListener implements ImageReader.OnImageAvailableListener {
  public final CameraController owner;
  public final FilteredRecorder frameSink;

  public VideoFrameListener(CameraController owner, FilteredRecorder frameSink, Object settings) {
    this.owner = owner;
    this.frameSink = frameSink;
  }

  @Override
  public void onImageAvailable(ImageReader reader) {
    Image frame = null;
    try {
      if (owner.handleResult(frameSink, null) && owner.rawReader == reader) {
        frame = reader.acquireNextImage();
        if (frame != null) frameSink.onFrame(frame);
      } else {
        // Drain frames nobody is consuming.
        frame = reader.acquireLatestImage();
        // Closing the acquired image frees its buffer, so the reader does not run out of images.
        if (frame != null) frame.close();
      }
    } catch (RuntimeException error) {
      // Only a recording that is still current reports the error and is finished; stale failures
      // just release the frame.
      if (frame != null) frame.close();
      if (owner.handleResult(frameSink, null)
          && owner.rawReader == reader) {
        ((MainActivity) owner.callbacks).reportCameraError(
            "Unable to read a camera video frame", error, false);
        owner.finishRecording(frameSink, null);
      }
    }
  }
}
