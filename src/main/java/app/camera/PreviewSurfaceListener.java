/*
 * Texture listener for two preview screens, selected by kind: 0 drives the main camera activity
 * through its camera controller, and any other value starts and releases the QR scanner camera.
 * For the main camera, availability is forwarded to the controller's camera thread and size
 * changes go straight to the controller. Each frame update feeds the frame gate, the optional
 * monitoring thumbnail sampler and the one-time first-frame hook. Destroy returns true for both
 * kinds, so TextureView releases the texture itself.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;

import com.mm.camera.MainActivity;
import com.mm.camera.QrScannerActivity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;

public final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {
  public final int kind;
  public final LocalizedActivity host;

  public PreviewSurfaceListener(LocalizedActivity host, int kind) {
    this.kind = kind;
    this.host = host;
  }

  private final void ignoreSizeChange(SurfaceTexture texture, int width, int height) {}

  private final void ignoreUpdate(SurfaceTexture texture) {}

  @Override
  public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
    switch (this.kind) {
    case 0: {
      CameraController controller = ((MainActivity) this.host).cameraController;
      Handler handler;
      // The handler is read under the controller's lock, and if the camera thread has no handler
      // nothing is posted.
      synchronized (controller) {
        handler = controller.cameraHandler;
      }
      if (handler != null) {
        handler.post(new CameraRunnable(controller, 7));
      }
      return;
    }
    default:
      ((QrScannerActivity) this.host).startCamera();
      return;
    }
  }

  @Override
  public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
    switch (this.kind) {
    case 0:
      break;
    default:
      ((QrScannerActivity) this.host).releaseCamera();
      break;
    }
    return true;
  }

  @Override
  public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    switch (this.kind) {
    case 0:
      ((MainActivity) this.host).cameraController.onSizeChanged(width, height);
      return;
    default:
      return;
    }
  }

  @Override
  public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
    switch (this.kind) {
    case 0: {
      MainActivity preview = (MainActivity) this.host;
      // Once the controller reports the preview stopped, frames only trigger the stopped callback
      // and skip the gate, monitoring and first-frame work.
      if (preview.cameraController.isPreviewStopped()) {
        preview.onPreviewStopped();
      } else {
        FrameGate gate = preview.frameGate;
        Integer pending = null;
        // The gate hands out its pending code at most once, only when armed and ready; the
        // delivered flag stops repeats, and every other frame passes null.
        if (gate.armed) {
          gate.frameSeen = true;
          if (gate.ready && !gate.delivered) {
            gate.delivered = true;
            pending = gate.pendingCode;
          }
        }
        preview.onPreviewFrame(pending);
        if (preview.isMonitoringEnabled()) {
          MonitorRegistry registry = preview.monitorRegistry;
          // Sampling runs only with at least one monitor target and no analysis already in flight.
          if (!Collections.unmodifiableSet(new LinkedHashSet<>(registry.targets)).isEmpty() && !preview.scopeAnalysisPending) {
            ExecutorService executor = preview.monitorExecutor;
            if (executor != null && !executor.isShutdown()) {
              long now = SystemClock.uptimeMillis();
              // Sample a thumbnail at most every 67 ms
              if (now - preview.lastThumbnailTime >= 67L) {
                preview.lastThumbnailTime = now;
                Bitmap bitmap = null;
                try {
                  // The preview is read as a 48 by 36 bitmap; on failure it is logged and this
                  // frame is skipped, with the sample time already advanced.
                  bitmap = preview.previewView.getBitmap(48, 36);
                } catch (RuntimeException e) {
                  Log.w("MMCreatorMonitoring", "Unable to read the preview thumbnail", e);
                }
                if (bitmap != null) {
                  // Set before queuing, so the next frames do not queue a second thumbnail. The
                  // current scopeRequestId travels with the bitmap.
                  preview.scopeAnalysisPending = true;
                  int generation = preview.scopeRequestId;
                  preview.monitorExecutor.execute(new app.camera.async.TaskRunnable(preview, bitmap, generation, 2));
                }
              }
            }
          }
        }
        // The first-frame hook waits while the gate is armed and then fires once.
        if (!preview.firstFrameHandled && !gate.armed) {
          preview.firstFrameHandled = true;
          preview.onFirstFrame();
        }
      }
      return;
    }
    default:
      return;
    }
  }
}
