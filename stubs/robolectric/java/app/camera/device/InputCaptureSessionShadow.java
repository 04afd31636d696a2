package app.camera.device;

import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the camera device's capture session (host runs only; registered in
 * robolectric.properties): Robolectric's own session accepts requests but delivers no image.
 * This one posts a frame into each ImageReader that a request targets, for a single capture once
 * and for a repeating request every 100 ms of the looper clock until it is stopped, replaced or
 * the session closes. The frame's pixels come from the input image (InputFrameSource, through
 * InputSurfaceImageShadow); a surface made on a SurfaceTexture (the GPU preview and recording
 * textures) is told of the frame and its timestamp (Texture), without pixels. Each frame is then
 * reported to the request's callback (onCaptureStarted, onCaptureCompleted) with a result that
 * echoes the request's controls and the stand-in sensor's exposure (1/60 s, ISO 100, f/1.8), focus and
 * exposure converged (an AF trigger locks focus) and the flash fired when the request fires it.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class InputCaptureSessionShadow extends ShadowCameraCaptureSessionImpl {
    public static final long FRAME_INTERVAL_MS = 100L;

    private int generation;
    private long frameNumber;

    @RealObject
    CameraCaptureSessionImpl session;

    @Override
    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Integer orientation = request.get(CaptureRequest.JPEG_ORIENTATION);
        InputFrameSource.jpegOrientation = orientation == null ? 0 : orientation;
        // The still shows the request's zoom, exposure compensation (in steps of the camera's EV step) and white balance.
        CameraCharacteristics camera = characteristics(session.getDevice().getId());
        Integer steps = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        android.util.Rational step = camera.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        InputFrameSource.stillControls(request.get(CaptureRequest.SCALER_CROP_REGION),
                camera.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE),
                steps == null || step == null ? 0f : steps * step.floatValue(), request.get(CaptureRequest.CONTROL_AWB_MODE));
        target(handler).post(() -> frame(request, callback));
        return 1;
    }

    /** One frame of request now: its outputs get it and callback its result. */
    private void frame(CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
        long timestamp = System.nanoTime();
        deliver(request, timestamp);
        report(request, callback, timestamp);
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
                frame(request, callback);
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

    private static CameraCharacteristics characteristics(String cameraId) {
        try {
            return RuntimeEnvironment.getApplication().getSystemService(CameraManager.class).getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Handler target(Handler handler) {
        return handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    /**
     * One frame into each still or YUV ImageReader among the request's targets; a target made on
     * a SurfaceTexture (a GPU preview or recording texture) is told that a frame with this
     * timestamp arrived, as the camera's buffer queue does.
     */
    private static void deliver(CaptureRequest request, long timestamp) {
        for (Surface surface : request.getTargets()) {
            ImageReader reader = readerOf(surface);
            if (reader == null) {
                SurfaceTexture texture = textureOf(surface);
                if (texture != null) {
                    Texture.TIMESTAMPS.put(texture, timestamp);
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
                }
                continue;
            }
            int format = reader.getImageFormat();
            if (format != ImageFormat.JPEG && format != ImageFormat.YUV_420_888 && format != ImageFormat.RAW_SENSOR) {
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

    /** Tells the request's callback that its frame was exposed and what the camera applied. */
    private void report(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, long timestamp) {
        if (callback == null) {
            return;
        }
        long number;
        synchronized (this) {
            number = ++frameNumber;
        }
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                .set(CaptureResult.SENSOR_EXPOSURE_TIME, 16_666_667L)
                .set(CaptureResult.SENSOR_SENSITIVITY, 100)
                .set(CaptureResult.LENS_APERTURE, 1.8f)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        result.set(CaptureResult.CONTROL_AF_STATE, trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START
                ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
        Integer compensation = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        result.set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, compensation == null ? 0 : compensation);
        copy(request, result, CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE);
        copy(request, result, CaptureRequest.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE);
        copy(request, result, CaptureRequest.CONTROL_AWB_MODE, CaptureResult.CONTROL_AWB_MODE);
        copy(request, result, CaptureRequest.FLASH_MODE, CaptureResult.FLASH_MODE);
        copy(request, result, CaptureRequest.SCALER_CROP_REGION, CaptureResult.SCALER_CROP_REGION);
        copy(request, result, CaptureRequest.JPEG_ORIENTATION, CaptureResult.JPEG_ORIENTATION);
        Integer flash = request.get(CaptureRequest.FLASH_MODE);
        Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
        boolean fired = (flash != null && flash != CaptureRequest.FLASH_MODE_OFF)
                || (aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        result.set(CaptureResult.FLASH_STATE, fired ? CaptureResult.FLASH_STATE_FIRED : CaptureResult.FLASH_STATE_READY);
        // What a RAW frame is developed with: unit white-balance gains, a neutral white point and
        // an identity colour correction.
        result.set(CaptureResult.COLOR_CORRECTION_GAINS, new android.hardware.camera2.params.RggbChannelVector(1f, 1f, 1f, 1f));
        result.set(CaptureResult.COLOR_CORRECTION_TRANSFORM, InputCamera.IDENTITY);
        result.set(CaptureResult.SENSOR_NEUTRAL_COLOR_POINT, new android.util.Rational[]{
                new android.util.Rational(1, 1), new android.util.Rational(1, 1), new android.util.Rational(1, 1)});
        callback.onCaptureStarted(session, request, timestamp, number);
        callback.onCaptureCompleted(session, request, result.build());
    }

    private static <T> void copy(CaptureRequest request, TotalCaptureResultBuilder result,
                                 CaptureRequest.Key<T> from, CaptureResult.Key<T> to) {
        T value = request.get(from);
        if (value != null) {
            result.set(to, value);
        }
    }

    /** The SurfaceTexture a Surface was made on, or null. */
    static SurfaceTexture textureOf(Surface surface) {
        if (surface == null || surface.getClass() != Surface.class) {
            return null;
        }
        Object shadow = Shadow.extract(surface);
        if (shadow instanceof ShadowSurface) {
            return ((ShadowSurface) shadow).getSurfaceTexture();
        }
        // Native graphics keep no SurfaceTexture in the Surface, only its name, which is the texture's.
        String name = ReflectionHelpers.getField(surface, "mName");
        synchronized (Texture.MADE) {
            for (SurfaceTexture texture : Texture.MADE) {
                if (texture.toString().equals(name)) {
                    return texture;
                }
            }
        }
        return null;
    }

    /**
     * The camera's frame times on its SurfaceTextures (registered in robolectric.properties):
     * getTimestamp answers the time of the frame last delivered, which Robolectric leaves at 0.
     */
    @Implements(SurfaceTexture.class)
    public static class Texture extends ShadowSurfaceTexture {
        static final Map<SurfaceTexture, Long> TIMESTAMPS = Collections.synchronizedMap(new WeakHashMap<>());
        /** The SurfaceTextures made and not yet collected, for textureOf. */
        static final Set<SurfaceTexture> MADE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

        @RealObject
        SurfaceTexture texture;

        @Implementation
        protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode, WeakReference<SurfaceTexture> weakSelf) {
            MADE.add(texture);
        }

        @Implementation
        protected long nativeGetTimestamp() {
            Long timestamp = TIMESTAMPS.get(texture);
            return timestamp == null ? 0L : timestamp;
        }
    }

    /**
     * The camera's readers (registered in robolectric.properties): Robolectric's ImageReader in
     * both graphics modes, whose surface takes the frames; native graphics would give ImageReader a
     * native reader that the frames bypass.
     */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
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
