package app.camera.device;

import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera device's capture session (host runs only; registered in
 * robolectric.properties): Robolectric's own session accepts requests but delivers no image.
 * This one posts a frame into each ImageReader that a request targets, for a single capture once
 * and for a repeating request every 100 ms of the looper clock until it is stopped, replaced or
 * the session closes. The frame's pixels come from the input image (InputFrameSource, through
 * InputSurfaceImageShadow); preview surfaces get nothing.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class InputCaptureSessionShadow extends ShadowCameraCaptureSessionImpl {
    public static final long FRAME_INTERVAL_MS = 100L;

    private int generation;

    @Override
    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Integer orientation = request.get(CaptureRequest.JPEG_ORIENTATION);
        InputFrameSource.jpegOrientation = orientation == null ? 0 : orientation;
        target(handler).post(() -> deliver(request));
        return 1;
    }

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        final Handler target = target(handler);
        final int current;
        synchronized (this) {
            current = ++generation;
        }
        target.post(new Runnable() {
            @Override
            public void run() {
                synchronized (InputCaptureSessionShadow.this) {
                    if (current != generation) {
                        return;
                    }
                }
                deliver(request);
                target.postDelayed(this, FRAME_INTERVAL_MS);
            }
        });
        return 1;
    }

    @Implementation
    protected synchronized void stopRepeating() {
        generation++;
    }

    @Implementation
    protected synchronized void abortCaptures() {
        generation++;
    }

    @Override
    @Implementation
    protected void close() {
        synchronized (this) {
            generation++;
        }
        super.close();
    }

    private static Handler target(Handler handler) {
        return handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    /** One frame into each still or YUV ImageReader among the request's targets. */
    private static void deliver(CaptureRequest request) {
        for (Surface surface : request.getTargets()) {
            ImageReader reader = readerOf(surface);
            if (reader == null) {
                continue;
            }
            int format = reader.getImageFormat();
            if (format != ImageFormat.JPEG && format != ImageFormat.YUV_420_888) {
                continue;
            }
            try {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            } catch (RuntimeException ignored) {
                // The reader is full or closed: the frame is dropped, as a camera would.
            }
        }
    }

    /** The ImageReader whose surface this is (Robolectric's reader surface), or null. */
    static ImageReader readerOf(Surface surface) {
        if (surface == null || !surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
            return null;
        }
        Object shadowReader = ReflectionHelpers.getField(surface, "this$0");
        return ReflectionHelpers.getField(shadowReader, "imageReader");
    }
}
