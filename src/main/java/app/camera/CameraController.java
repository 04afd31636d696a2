package app.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import app.camera.core.WorkflowHolder;
import app.camera.session.CameraOpenRequest;
import com.mm.camera.MainActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera screen's camera2 session: opens the chosen device camera on its own thread, runs
 * the repeating preview into the viewfinder's texture, and takes still JPEGs through an
 * ImageReader. Zoom, exposure compensation and the torch go into every request; a finished
 * still goes back to the activity with onStillCaptured.
 */
public class CameraController extends Camera2Preview {
    public static final String TAG = "MMCameraController";

    public final MainActivity activity;
    public final MainActivity host;
    public HandlerThread cameraThread;
    public Handler cameraHandler;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Restarts the preview when no frame arrived within the watchdog delay.
    public final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            synchronized (CameraController.this) {
                watchdogScheduled = false;
                if (released || !previewActive) {
                    return;
                }
            }
            if (lastFrameNanos == 0L) {
                Log.w(TAG, "No preview frame yet; restarting the preview");
                startPreview();
            }
        }
    };
    public boolean watchdogScheduled;
    public boolean released;
    public volatile long rawCaptureId;
    public ImageReader rawImageReader;
    public volatile boolean awaitingRawImage;
    public volatile boolean rawCaptureAborted;
    public volatile Image pendingRawImage;
    public volatile GpuPreviewRenderer renderer;
    public int openRetries;
    public boolean previewActive;
    public boolean closed = true;
    public boolean started;
    public boolean opening;
    public long sessionGeneration;
    public long frameGeneration;
    public ImageReader jpegReader;
    public ImageReader depthReader;
    public Surface primaryOutput;
    /** The viewfinder output made on the TextureView's texture when no GPU renderer is set up. */
    public Surface textureOutput;
    public Surface secondaryOutput;
    public CameraInfo cameraInfo;
    public volatile OverlayState overlayState;
    public boolean supportsRaw;
    public boolean supportsZsl;
    public int lensFacing = CameraCharacteristics.LENS_FACING_BACK;
    public boolean frontFacing;
    public int displayOrientation;
    public int deviceRotation;
    public float zoom = 1f;
    public float targetZoom = 1f;
    public float exposureEv;
    public long activeCaptureId;
    public LocationRequest pendingStill;
    public Rect activeArray;
    public Range<Integer> exposureRange;
    public float exposureStep = 1f;
    public volatile NegativeResult lastNegative;
    /** M3D: the stages of the synchronized capture, taken and cleared with its result (UiContract). */
    public volatile WorkflowHolder pendingStages;
    /** The touch lock (ExposureUpdater): the point in sensor fractions, set and whether it is held. */
    public boolean touchActive;
    public boolean touchLocked;
    public float touchX;
    public float touchY;
    /** The viewfinder's output: requested buffer size and the state of its first frames (CameraRunnable 11). */
    public int requestedWidth;
    public int requestedHeight;
    public String replacementReason;
    public boolean outputPending;
    public boolean previewReady;
    public Object outputIdentity;
    public long outputTimestamp;
    public boolean outputValid;
    public boolean resumeScheduled;
    /** Double-exposure preview preparation (PreviewTask 0): the newest one and its results. */
    public long prepareGeneration;
    public int preparePending;
    public int prepareProgress;
    public PromptState preparedPreview;
    public int preparedScale;
    public int preparedPeerFd;
    public long previewToken;
    // The quick controls: AE lock requested, the recorder's input while recording, the still size
    public volatile boolean exposureOptionEnabled;
    public volatile Surface recorderSurface;
    public int photoResolutionMegapixels;
    public Size[] jpegSizes;
    // Back lenses the device offers ("ultra_wide", "wide", "telephoto") and the camera id of each
    public final java.util.Set<String> availableLenses = new java.util.LinkedHashSet<>();
    public final java.util.Map<String, String> lensCameraIds = new java.util.HashMap<>();
    // Each lens's focal length over the wide lens's (the focal-length panel's zoom for it)
    public final java.util.Map<String, Float> lensZoomFactors = new java.util.HashMap<>();
    /** Counts the repeating preview's frames; the first one marks the output ready. */
    public final CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession s, android.hardware.camera2.CaptureRequest request, TotalCaptureResult result) {
            lastResult = result;
            lastFrameNanos = System.nanoTime();
            frameCount++;
            synchronized (CameraController.this) {
                if (!previewReady) {
                    previewReady = true;
                    outputIdentity = textureView.getSurfaceTexture();
                    Long sensorTime = result.get(android.hardware.camera2.CaptureResult.SENSOR_TIMESTAMP);
                    outputTimestamp = sensorTime == null ? 0L : sensorTime;
                    outputValid = true;
                    // The first frame fades out the overlay's privacy shield (ShowHideRunnable 0).
                    activity.runOnUiThread(new ShowHideRunnable(activity, activity.indicatorState.count, 0));
                }
            }
        }
    };

    public CameraController(CameraBaseActivity context, TextureView textureView, CameraBaseActivity callbacks) {
        super(context, textureView, callbacks);
        this.activity = (MainActivity) callbacks;
        this.host = activity;
    }

    /** Surfaces are released with errors ignored, so teardown always finishes. */
    public static void releaseQuietly(Surface surface) {
        if (surface != null) {
            try {
                surface.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public final synchronized boolean isReady() {
        return !closed && started && cameraDevice != null && previewSession != null;
    }

    public final synchronized boolean isPreviewReady() {
        return previewActive && previewSession != null;
    }

    /** The size of the preview and still outputs of the open session. */
    public final synchronized Size getPreviewSize() {
        return previewSize;
    }

    /** True while no preview runs: the camera is closed or its repeating request was stopped. */
    public final synchronized boolean isPreviewStopped() {
        return closed || !previewActive;
    }

    public final void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    public final void setDeviceRotation(int degrees) {
        deviceRotation = degrees;
    }

    public final void onSizeChanged(int width, int height) {
        synchronized (this) {
            requestedWidth = width;
            requestedHeight = height;
        }
        if (width > 0 && height > 0 && isReady()) {
            startPreview();
        }
    }

    public final void recordEvent(String name) {
        Log.i(TAG, "event=" + name + " camera=" + cameraId);
    }

    /** Chooses the device camera ("0" back, "1" front) for the next openCamera. */
    public final void open(String id) {
        if (id != null && !id.equals(cameraId)) {
            closeCamera(false);
            cameraId = id;
        }
        openCamera();
    }

    private synchronized Handler ensureThread() {
        if (cameraThread == null) {
            cameraThread = new HandlerThread("MMCamera");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
            handler = cameraHandler;
            backgroundThread = cameraThread;
        }
        return cameraHandler;
    }

    /** Opens the selected device camera; the session and preview follow in onOpened. */
    public final void openCamera() {
        synchronized (this) {
            if (released || opening || !closed) {
                return;
            }
            opening = true;
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "No camera on this device");
            }
            if (cameraId == null || !Arrays.asList(ids).contains(cameraId)) {
                cameraId = ids[0];
            }
            findLenses(manager, ids);
            characteristics = manager.getCameraCharacteristics(cameraId);
            readCharacteristics(characteristics);
            final long generation;
            synchronized (this) {
                generation = ++sessionGeneration;
            }
            synchronized (this) {
                // CameraStateCallback keeps the device only for the current attempt (focusStartTime)
                // while a device is wanted (denoise).
                focusStartTime = generation;
                denoise = true;
            }
            // The GPU preview renderer sets up EGL on its own thread first; it then opens the
            // camera for this attempt (PreviewFrameTask 4, then 0 on the camera thread).
            Handler cameraThreadHandler = ensureThread();
            Size size = previewSize == null ? new Size(1920, 1440) : previewSize;
            GpuPreviewRenderer[] renderers = new GpuPreviewRenderer[1];
            GpuPreviewRenderer preview = new GpuPreviewRenderer(textureView.getSurfaceTexture(),
                    Math.max(1, textureView.getWidth()), Math.max(1, textureView.getHeight()),
                    size.getWidth(), size.getHeight(),
                    new CameraOpenRequest(this, generation, renderers, manager, assetSource), cameraThreadHandler);
            renderers[0] = preview;
            // The photo viewfinder's request (PreviewFrameTask applies it once the camera opens):
            // the recipe's real-time effects (purpose 3) while Labs has them on, else the plain picture.
            String effects = viewfinderEffects() && !activity.videoMode ? activity.currentCaptureSettings().recipeId : null;
            GpuPreviewRenderer previous;
            synchronized (this) {
                previous = renderer;
                renderer = preview;
                exposureSettings = PreviewRequest.create(effects, 0.0, null, 0, 0, 1.0f, effects == null ? 1 : 3);
            }
            if (previous != null) {
                previous.close();
            }
            preview.start();
        } catch (CameraAccessException | RuntimeException exception) {
            synchronized (this) {
                opening = false;
            }
            handleError("Unable to open the camera", exception);
        }
    }

    private void readCharacteristics(CameraCharacteristics chars) {
        cameraInfo = CameraInfo.fromCharacteristics(cameraId, chars);
        capabilities = CameraCapabilities3.fromCharacteristics(chars);
        // The screen's controls (zoom and exposure bars, pinch, white balance) read them as shotSettings.
        activity.shotSettings = capabilities;
        exposureConfig = CameraCapabilities.fromCharacteristics(chars);
        // The manual panel's values reach the requests when the lens takes manual sensor or focus.
        exposureAdjustable = exposureConfig.supported || exposureConfig.hasFocus;
        Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
        lensFacing = facing == null ? CameraCharacteristics.LENS_FACING_BACK : facing;
        frontFacing = lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
        Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = orientation == null ? 0 : orientation;
        Boolean flash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        flashSupported = flash != null && flash;
        hasFlashUnit = flashSupported;
        int[] aeModes = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        autoFlashSupported = hasFlashUnit && aeModes != null && contains(aeModes, CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH);
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            zoomRatioRange = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
            eventListener = zoomRatioRange == null ? null : new model.ValueHolder(1f);
        }
        Float zoomMax = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        maxZoom = zoomMax == null ? 1f : Math.max(1f, zoomMax);
        minZoom = 1f;
        activeArray = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        exposureRange = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        android.util.Rational step = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        exposureStep = step == null || step.floatValue() <= 0f ? 1f : step.floatValue();
        // The exposure panel's slider (SeekBarDispatcher) moves the compensation once the camera
        // has reported a range to move in.
        ExposureController exposure = new ExposureController();
        exposure.ready = exposureRange != null && exposureRange.getLower() < exposureRange.getUpper();
        activity.exposureController = exposure;
        int[] capabilityList = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        supportsRaw = contains(capabilityList, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW);
        supportsZsl = supportsRaw && contains(capabilityList, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING);
        StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        jpegSizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
        previewSize = selectStillSize(jpegSizes, photoResolutionMegapixels);
        videoModes = OutputSurfaceSet.fromCharacteristics(chars);
        // The camera's video modes are what the screen can record (the shutter in video mode).
        final List<?> modes = videoModes.surfaces;
        activity.runOnUiThread(() -> {
            activity.videoTargets.clear();
            activity.videoTargets.addAll(modes);
            activity.updateCaptureButton();
            // The overlay's modes that hang on the open camera (its facing, what it can do).
            activity.refreshCameraModes();
        });
        Boolean aeLock = chars.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
        aeLockSupported = aeLock != null && aeLock;
        Boolean awbLock = chars.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
        awbLockSupported = awbLock != null && awbLock;
    }

    /**
     * The still size: the largest JPEG size, or with a chosen resolution the largest one that
     * stays within that many megapixels (the smallest size when none does).
     */
    public static Size selectStillSize(Size[] sizes, int megapixels) {
        Size largest = new Size(1920, 1440);
        if (sizes == null || sizes.length == 0) {
            return largest;
        }
        long limit = megapixels > 0 ? megapixels : Long.MAX_VALUE;
        Size best = null;
        Size smallest = sizes[0];
        for (Size size : sizes) {
            long area = (long) size.getWidth() * size.getHeight();
            if (area < (long) smallest.getWidth() * smallest.getHeight()) {
                smallest = size;
            }
            // Whole megapixels count, as the panel's buttons (FrameSize) name them: 12.2 MP is "12 MP".
            if (area / 1_000_000L <= limit && (best == null || area > (long) best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best == null ? smallest : best;
    }

    /**
     * Sorts the back cameras into lenses by focal length: the first back camera is "wide", a
     * shorter one "ultra_wide" and a longer one "telephoto".
     */
    private void findLenses(CameraManager manager, String[] ids) throws CameraAccessException {
        java.util.Map<String, Float> focal = new java.util.LinkedHashMap<>();
        for (String id : ids) {
            CameraCharacteristics chars = manager.getCameraCharacteristics(id);
            Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
            if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                continue;
            }
            float[] lengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            focal.put(id, lengths == null || lengths.length == 0 ? Float.NaN : lengths[0]);
        }
        synchronized (this) {
            availableLenses.clear();
            lensCameraIds.clear();
            lensZoomFactors.clear();
            String wideId = null;
            for (String id : focal.keySet()) {
                wideId = id;
                break;
            }
            if (wideId == null) {
                return;
            }
            float wide = focal.get(wideId);
            lensCameraIds.put("wide", wideId);
            lensZoomFactors.put("wide", 1f);
            for (java.util.Map.Entry<String, Float> entry : focal.entrySet()) {
                float length = entry.getValue();
                if (Float.isNaN(wide) || Float.isNaN(length) || length == wide) {
                    continue;
                }
                String lens = length < wide ? "ultra_wide" : "telephoto";
                if (!lensCameraIds.containsKey(lens)) {
                    lensCameraIds.put(lens, entry.getKey());
                    lensZoomFactors.put(lens, length / wide);
                }
            }
            for (String lens : new String[] {"ultra_wide", "wide", "telephoto"}) {
                if (lensCameraIds.containsKey(lens)) {
                    availableLenses.add(lens);
                }
            }
        }
    }

    /** The next stills use the largest size within this many megapixels; the session restarts on it. */
    public final void setPhotoResolution(int megapixels) {
        Size size;
        synchronized (this) {
            photoResolutionMegapixels = megapixels;
            size = selectStillSize(jpegSizes, megapixels);
            if (size.equals(previewSize) || jpegSizes == null) {
                return;
            }
            previewSize = size;
        }
        if (isReady() && !recording) {
            restartSession();
        }
    }

    /** Reopens the camera on the back lens lensId (one of availableLenses). */
    public final void switchLens(String lensId) {
        String id;
        synchronized (this) {
            id = lensCameraIds.get(lensId);
        }
        if (id == null) {
            return;
        }
        sceneMode.setBackLensId(lensId);
        open(id);
    }

    /** Builds the session again for new outputs: the still reader is replaced. */
    public final void restartSession() {
        Handler handler = ensureThread();
        handler.post(() -> {
            CameraCaptureSession session;
            synchronized (CameraController.this) {
                session = previewSession;
                previewSession = null;
                previewActive = false;
            }
            if (session != null) {
                session.close();
            }
            ImageReader reader = jpegReader;
            jpegReader = null;
            if (reader != null) {
                reader.close();
            }
            createSession();
        });
    }

    @Override
    public void onOpened() {
        started = true;
        createSession();
    }

    /** True while requestId is the open in force and preview is still its GPU renderer. */
    public final synchronized boolean isCurrentRequest(long requestId, GpuPreviewRenderer preview) {
        return isStillCurrent(requestId) && renderer == preview;
    }

    public final synchronized boolean isStillCurrent(long requestId) {
        return !released && requestId == focusStartTime;
    }

    /** A superseded open gives up its renderer without touching the camera. */
    public final synchronized void abandonRequest(long requestId) {
        if (requestId == focusStartTime) {
            opening = false;
            renderer = null;
        }
    }

    /** The open of requestId is no longer in flight (refused or superseded). */
    public final synchronized void finishOpen(long requestId) {
        if (requestId == focusStartTime) {
            opening = false;
        }
    }

    /** Whether the viewfinder shows the recipe (Labs, "viewfinderRealtimeEffects"); off, the plain picture. */
    public final boolean viewfinderEffects() {
        LibraryMigration prefs = activity.prefs;
        return prefs != null && prefs.getBoolean("viewfinderRealtimeEffects");
    }

    /** Installs the viewfinder recipe of request (exposureSettings, the preview request) on the GPU renderer. */
    public final void applyPreviewRequest(PreviewRequest request, long token) {
        GpuPreviewRenderer target = renderer;
        if (target == null || request == null) {
            return;
        }
        try {
            target.replacePipeline(request.recipeId == null ? app.render.RenderPlan.passthrough()
                    : new app.render.RenderPlan("mm.preview." + request.recipeId, request.recipeId), request.options);
        } catch (java.io.IOException exception) {
            Log.w(TAG, "Unable to install the preview recipe " + request.recipeId + " (request " + token + ")", exception);
        }
    }

    /**
     * The preview recipe built for request (ProcessTask, posted back by PhotoListLoader) or its
     * build error arrives for token: for the current token the recipe is installed on the GPU
     * renderer's thread (PreviewUpdateTask2); a null recipe installs the passthrough plan.
     */
    public final void onRenderResult(PreviewRequest request, app.recipe.FilmRecipe recipe, long token, Throwable error) {
        GpuPreviewRenderer target;
        synchronized (this) {
            if (released || token != timestamp) {
                return;
            }
            target = renderer;
        }
        if (target == null || target.released) {
            return;
        }
        if (error != null) {
            Log.w(TAG, "Unable to build the preview recipe " + (request == null ? null : request.recipeId) + " (request " + token + ")", error);
            target.onRecipeInstallFailed(request, error);
            return;
        }
        app.render.RenderPlan plan = recipe == null ? app.render.RenderPlan.passthrough()
                : new app.render.RenderPlan((String) recipe.camera, request == null ? null : request.recipeId);
        Handler glHandler = target.renderHandler;
        if (glHandler != null) {
            glHandler.post(new PreviewUpdateTask2(target, false, token, plan, request == null ? null : request.options));
        }
    }

    /** A refused open of the current request is tried once more, as tryRecover does for a lost device. */
    public final boolean shouldRetryOpen(long requestId, app.camera.async.AssetSource request, String reason, Exception cause) {
        synchronized (this) {
            return isStillCurrent(requestId) && openRetries == 0;
        }
    }

    public final void retryOpen(long requestId) {
        synchronized (this) {
            if (!isStillCurrent(requestId)) {
                return;
            }
            openRetries++;
            closed = true;
        }
        ensureThread().postDelayed(this::openCamera, 250L);
    }

    /** Errors that another attempt cannot mend: the camera is disabled or the permission is missing. */
    public static boolean isFatalOpenError(Exception error) {
        return error instanceof SecurityException || (error instanceof CameraAccessException
                && ((CameraAccessException) error).getReason() == CameraAccessException.CAMERA_DISABLED);
    }

    public final void closeCamera() {
        closeCamera(false);
    }

    /** The camera is held by another app: the user is told so, and true means it was handled. */
    public final boolean reportOpenRejected(String reason, Exception cause) {
        if (cause instanceof CameraAccessException && ((CameraAccessException) cause).getReason() == CameraAccessException.CAMERA_IN_USE) {
            errorMessage = reason;
            reportError("The camera is in use by another app", cause);
            return true;
        }
        return false;
    }

    public final void failOpen(String message, Exception cause) {
        synchronized (this) {
            opening = false;
            closed = true;
        }
        handleError(message, cause);
    }

    public final void logRawCaptureEvent(long captureId, long nanos, String event) {
        Log.i(TAG, "raw capture=" + captureId + " event=" + event + " t=" + nanos);
    }

    /** The RAW frame of captureId cannot be had: the capture ends and the shutter is freed. */
    public final void failRawCapture(long captureId, String reason, String message, Throwable cause) {
        Image image;
        synchronized (this) {
            if (captureId != rawCaptureId) {
                return;
            }
            awaitingRawImage = false;
            rawCaptureAborted = true;
            image = pendingRawImage;
            pendingRawImage = null;
        }
        closeImage(image);
        logRawCaptureEvent(captureId, System.nanoTime(), reason);
        failStill(message, cause);
    }

    /** The RAW frame of captureId is held in pendingRawImage; the capture waits for no other image. */
    public final void onRawImageReady(long captureId) {
        synchronized (this) {
            if (captureId == rawCaptureId) {
                awaitingRawImage = false;
            }
        }
        if (isCaptureReady(captureId)) {
            completeCapture(captureId);
        }
    }

    /** CameraStateCallback kept the device of the current attempt: the session follows. */
    public final void onDeviceOpened() {
        synchronized (this) {
            opening = false;
            closed = false;
            // A device that opened spends no retry; the next loss may be recovered once again.
            openRetries = 0;
        }
        // The screen's sensors take samples while its camera is open (GravityListener).
        activity.isCameraOpen = true;
        onOpened();
    }

    /** True while sessionId is the open attempt in force and the controller is not torn down. */
    public final synchronized boolean isCurrentSession(long sessionId) {
        return !released && denoise && sessionId == focusStartTime;
    }

    /**
     * A current attempt lost its device before the preview ran: it is opened once more, and
     * false tells the caller to report the failure when that retry was already spent.
     */
    public final boolean tryRecover(long sessionId, app.camera.async.AssetSource request, String reason, Throwable cause) {
        synchronized (this) {
            if (!isCurrentSession(sessionId) || openRetries > 0) {
                return false;
            }
            openRetries++;
            opening = false;
            closed = true;
        }
        Log.w(TAG, "Reopening the camera after " + reason, cause);
        ensureThread().post(this::openCamera);
        return true;
    }

    /** Closes a device that the callback gives up, and forgets it if it was the open one. */
    public final void releaseDevice(CameraDevice device) {
        synchronized (this) {
            opening = false;
            if (cameraDevice == device) {
                cameraDevice = null;
                previewSession = null;
                captureSession = null;
                closed = true;
            }
        }
        try {
            device.close();
        } catch (RuntimeException ignored) {
        }
    }

    public final synchronized void setCameraReady(boolean ready) {
        sessionReady = ready;
        started = ready && cameraDevice != null;
        if (!ready) {
            previewActive = false;
            previewRunning = false;
        }
    }

    /** The device policy disabled the camera: no retry and no error dialog, only the state. */
    public final void onCameraDisabled() {
        errorMessage = "camera_disabled";
        Log.w(TAG, "The camera is disabled on this device");
    }

    public final void reportError(String message, Throwable cause) {
        Log.e(TAG, message, cause);
        activity.reportError(message, cause, false);
    }

    /** Every device of this controller has closed and none is wanted open any more. */
    public final void onAllDevicesClosed() {
        synchronized (this) {
            closed = true;
        }
        markClosed();
    }

    /** One session with the viewfinder texture and the still JPEG reader as outputs. */
    private void createSession() {
        final CameraDevice device;
        final long generation;
        synchronized (this) {
            device = cameraDevice;
            generation = sessionGeneration;
        }
        if (device == null) {
            return;
        }
        Size size = previewSize == null ? new Size(1920, 1440) : previewSize;
        if (jpegReader != null && (jpegReader.getWidth() != size.getWidth() || jpegReader.getHeight() != size.getHeight())) {
            jpegReader.close();
            jpegReader = null;
        }
        if (jpegReader == null) {
            jpegReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
            jpegReader.setOnImageAvailableListener(this::onJpegAvailable, ensureThread());
        }
        List<Surface> outputs = new ArrayList<>();
        SurfaceTexture texture = textureView.getSurfaceTexture();
        GpuPreviewRenderer gpu = renderer;
        // A camera opened before the viewfinder had its surface (onResume) has a GPU renderer that
        // draws nowhere: unless it records, it opens again here on the camera thread, where no
        // other step of an open attempt runs meanwhile, and its new renderer draws on the surface.
        if (gpu != null && texture != null && gpu.outputTexture != texture && !recording) {
            closeCamera();
            openCamera();
            return;
        }
        Surface gpuInput = gpu == null ? null : gpu.previewSurface;
        if (gpuInput != null) {
            // The camera draws into the GPU renderer's texture, which draws the viewfinder.
            if (primaryOutput != null && primaryOutput == textureOutput) {
                releaseQuietly(textureOutput);
                textureOutput = null;
            }
            primaryOutput = gpuInput;
            previewSurface = gpuInput;
            outputs.add(primaryOutput);
        } else if (texture != null) {
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            releaseQuietly(textureOutput);
            textureOutput = new Surface(texture);
            primaryOutput = textureOutput;
            previewSurface = primaryOutput;
            outputs.add(primaryOutput);
        }
        secondaryOutput = jpegReader.getSurface();
        outputs.add(secondaryOutput);
        // A back camera with RAW also takes its stills as RAW_SENSOR frames (FrameCaptureListener).
        if (supportsRaw && !frontFacing) {
            Size[] rawSizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(ImageFormat.RAW_SENSOR);
            if (rawImageReader == null && rawSizes != null && rawSizes.length > 0) {
                rawImageReader = ImageReader.newInstance(rawSizes[0].getWidth(), rawSizes[0].getHeight(), ImageFormat.RAW_SENSOR, 2);
                rawImageReader.setOnImageAvailableListener(new FrameCaptureListener(0, this), ensureThread());
            }
            if (rawImageReader != null) {
                outputs.add(rawImageReader.getSurface());
            }
        }
        try {
            device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    synchronized (CameraController.this) {
                        if (released || generation != sessionGeneration) {
                            session.close();
                            return;
                        }
                        previewSession = session;
                        captureSession = session;
                        sessionReady = true;
                    }
                    startPreview();
                    updateControls();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    handleError("Unable to configure the camera session", null);
                }
            }, ensureThread());
        } catch (CameraAccessException | RuntimeException exception) {
            handleError("Unable to configure the camera session", exception);
        }
    }

    /** Fills zoom crop, exposure compensation, white balance and torch into a request. */
    private void applyControls(android.hardware.camera2.CaptureRequest.Builder builder) {
        builder.set(android.hardware.camera2.CaptureRequest.CONTROL_MODE, android.hardware.camera2.CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE, android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE, whiteBalanceMode());
        if (activeArray != null && zoom > 1f) {
            int cropWidth = Math.round(activeArray.width() / zoom);
            int cropHeight = Math.round(activeArray.height() / zoom);
            int left = activeArray.left + (activeArray.width() - cropWidth) / 2;
            int top = activeArray.top + (activeArray.height() - cropHeight) / 2;
            builder.set(android.hardware.camera2.CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + cropWidth, top + cropHeight));
        }
        if (exposureRange != null) {
            int steps = Math.round(exposureEv / exposureStep);
            steps = Math.max(exposureRange.getLower(), Math.min(exposureRange.getUpper(), steps));
            aeCompensation = steps;
            builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, steps);
        }
        builder.set(android.hardware.camera2.CaptureRequest.FLASH_MODE, torchEnabled
                ? android.hardware.camera2.CaptureRequest.FLASH_MODE_TORCH
                : android.hardware.camera2.CaptureRequest.FLASH_MODE_OFF);
        // The AE lock of the quick controls or of a held touch (ExposureUpdater's long press, released
        // on lift); while unlocking is not allowed AE stays locked.
        builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AE_LOCK, exposureOptionEnabled || touchLocked || !aeUnlockAllowed);
        applyManualControls(builder);
    }

    /**
     * The settings' white balance as an AWB mode of this camera (CameraCapabilities3.resolveRequest):
     * "automatic" is auto; a preset or a custom temperature takes the preset nearest its kelvin.
     */
    private int whiteBalanceMode() {
        LibraryMigration settings = activity.settings;
        int level = android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE_AUTO;
        if (settings != null && !"automatic".equals(settings.getString("whiteBalanceMode"))) {
            double kelvin = settings.getNumber("whiteBalanceTemperature");
            level = android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT;
            for (int mode = level + 1; mode <= android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE_SHADE; mode++) {
                if (Math.abs(CameraMediaUtils.presetKelvin(mode) - kelvin) < Math.abs(CameraMediaUtils.presetKelvin(level) - kelvin)) {
                    level = mode;
                }
            }
        }
        CameraCapabilities3 caps = capabilities;
        return caps == null ? level : caps.resolveRequest(new OverlayState(0, 1f, level, null, null)).level;
    }

    /**
     * The manual panel's ISO and shutter (both needed) and focus position, clamped to the lens'
     * ranges: auto exposure or auto focus goes off for them.
     */
    private void applyManualControls(android.hardware.camera2.CaptureRequest.Builder builder) {
        CameraCapabilities cap = exposureConfig;
        if (!exposureAdjustable || cap == null) {
            return;
        }
        Integer iso = sensitivity;
        Long timeNs = exposureTime;
        if (cap.supported && iso != null && timeNs != null) {
            long minNs = Math.max(1L, Math.min(cap.minExposureNs, cap.maxExposureNs));
            long maxNs = Math.max(minNs, Math.max(cap.minExposureNs, cap.maxExposureNs));
            builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE, android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AE_LOCK, false);
            builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            builder.set(android.hardware.camera2.CaptureRequest.SENSOR_SENSITIVITY,
                    Math.max(Math.min(cap.minIso, cap.maxIso), Math.min(Math.max(cap.minIso, cap.maxIso), iso)));
            builder.set(android.hardware.camera2.CaptureRequest.SENSOR_EXPOSURE_TIME, Math.max(minNs, Math.min(maxNs, timeNs)));
        }
        Float position = focusDistance;
        if (cap.hasFocus && position != null) {
            // Position 0 is the closest focus (the minimum focus distance in diopters), 1 infinity.
            float value = Float.isFinite(position) ? Math.max(0f, Math.min(1f, position)) : 0.5f;
            builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AF_TRIGGER, android.hardware.camera2.CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE, android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE_OFF);
            builder.set(android.hardware.camera2.CaptureRequest.LENS_FOCUS_DISTANCE,
                    cap.minFocusDistance > 0f && Float.isFinite(cap.minFocusDistance) ? (1f - value) * cap.minFocusDistance : 0f);
        }
    }

    /** The manual panel's values and the last result, as the panel shows them. */
    public final synchronized ExposureState currentState() {
        return new ExposureState(this);
    }

    /** Manual ISO and shutter (seconds); shutterAngle is the angle they came from, or null. */
    public final void applyExposure(int iso, double shutterSeconds, Double shutterAngle) {
        synchronized (this) {
            sensitivity = iso;
            exposureTime = Math.round(shutterSeconds * 1e9);
            this.shutterAngle = shutterAngle;
        }
        updatePreview();
    }

    /** Manual focus position (0 closest, 1 infinity). */
    public final void applyFocus(float position) {
        synchronized (this) {
            focusDistance = position;
        }
        updatePreview();
    }

    /** Writes the current controls (manual values included) into the preview request and re-issues it. */
    public final void updatePreview() {
        android.hardware.camera2.CaptureRequest.Builder builder;
        synchronized (this) {
            builder = requestBuilder;
            if (builder != null) {
                applyControls(builder);
            }
        }
        if (builder != null) {
            applyRepeatingRequest();
        }
    }

    /** True while recorder is the session's recorder, not stopped, and (if given) surface its input. */
    public final synchronized boolean canRecord(FilteredRecorder recorder, Surface surface) {
        return !released && recorder != null && recorder == this.recorder && !recorder.stopped.get()
                && (surface == null || surface == recorderSurface);
    }

    @Override
    public void startPreview() {
        CameraCaptureSession session;
        CameraDevice device;
        synchronized (this) {
            session = previewSession;
            device = cameraDevice;
        }
        if (session == null || device == null || primaryOutput == null) {
            return;
        }
        try {
            android.hardware.camera2.CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(primaryOutput);
            applyControls(builder);
            requestBuilder = builder;
            session.setRepeatingRequest(builder.build(), previewCallback, ensureThread());
            synchronized (this) {
                previewActive = true;
                previewRunning = true;
                frameGeneration++;
                if (!watchdogScheduled && cameraHandler != null) {
                    watchdogScheduled = true;
                    lastFrameNanos = 0L;
                    cameraHandler.postDelayed(watchdog, 2000L);
                }
            }
            overlayState = new OverlayState(aeCompensation, zoom, whiteBalanceMode(), null, null);
        } catch (CameraAccessException | RuntimeException exception) {
            handleError("Unable to start the preview", exception);
        }
    }

    public final void startPreview(SurfaceTexture texture) {
        if (isReady()) {
            startPreview();
        } else {
            openCamera();
        }
    }

    @Override
    public void stopPreview() {
        CameraCaptureSession session;
        synchronized (this) {
            session = previewSession;
            previewActive = false;
            previewRunning = false;
        }
        if (session != null) {
            try {
                session.stopRepeating();
            } catch (CameraAccessException | RuntimeException ignored) {
            }
        }
    }

    /** Takes one still, as RAW where the session has a RAW output; the request waits in pendingStill until its image arrives. */
    public final void capture(LocationRequest request) {
        capture(request, rawImageReader != null && supportsRaw && !frontFacing);
    }

    /** Takes one still JPEG, or with raw one RAW_SENSOR frame that is developed into it. */
    private void capture(LocationRequest request, boolean raw) {
        CameraCaptureSession session;
        CameraDevice device;
        synchronized (this) {
            session = previewSession;
            device = cameraDevice;
            pendingStill = request;
            activeCaptureId = request == null ? 0L : request.timeoutMs;
            capturing = true;
            // The JPEG and result of this still are not in yet (isCaptureReady waits for both).
            jpegBytes = null;
            captureResult = null;
            awaitingRawImage = raw;
            rawCaptureAborted = false;
            rawCaptureId = activeCaptureId;
        }
        if (session == null || device == null) {
            failStill("The camera is not ready", null);
            return;
        }
        try {
            android.hardware.camera2.CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(jpegReader.getSurface());
            applyControls(builder);
            // The screen's flash mode: 1 lets the camera fire the flash when the scene needs it, 2 fires it.
            if (flashMode != 0 && flashSupported) {
                builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE, flashMode == 1
                        ? android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                        : android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
            }
            builder.set(android.hardware.camera2.CaptureRequest.JPEG_ORIENTATION, (sensorOrientation + deviceRotation + 360) % 360);
            builder.set(android.hardware.camera2.CaptureRequest.JPEG_QUALITY, (byte) 95);
            if (raw) {
                builder.removeTarget(jpegReader.getSurface());
                builder.addTarget(rawImageReader.getSurface());
                session.capture(builder.build(), new RawCaptureCallback(this, activeCaptureId, true, overlayState, 0, 0, null), ensureThread());
                return;
            }
            session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession s, android.hardware.camera2.CaptureRequest r, TotalCaptureResult result) {
                    captureResult = result;
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession s, android.hardware.camera2.CaptureRequest r, CaptureFailure failure) {
                    failStill("Capture failed with reason " + failure.getReason(), null);
                }
            }, ensureThread());
        } catch (CameraAccessException | RuntimeException exception) {
            failStill("Unable to take the photo", exception);
        }
    }

    /**
     * The shutter's long press: takes the still of the activity's pending request, which carries
     * this sequence id, the settings and the output options; a request no longer pending fails.
     */
    public final void capture(CameraSettings settings, int cameraMode, long sequenceId, LibraryMigration outputOptions,
            boolean trial, Object listener) {
        LocationRequest request = activity.pendingRequest;
        if (request == null || request.timeoutMs != sequenceId) {
            Log.w(TAG, "No pending capture for sequence " + sequenceId);
            activity.runOnUiThread(() -> activity.onCaptureFailed(request));
            return;
        }
        capture(request);
    }

    private void onJpegAvailable(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] jpeg = new byte[buffer.remaining()];
            buffer.get(jpeg);
            deliverStill(jpeg, image.getTimestamp());
        } catch (RuntimeException exception) {
            failStill("Unable to read the photo", exception);
        } finally {
            closeImage(image);
        }
    }

    /** Hands a finished still JPEG to the activity on its UI thread. */
    public final void deliverStill(byte[] jpeg, long timestampNanos) {
        final LocationRequest request;
        synchronized (this) {
            request = pendingStill;
            pendingStill = null;
            capturing = false;
        }
        jpegBytes = jpeg;
        activity.runOnUiThread(() -> activity.onStillCaptured(request, jpeg, request != null && request.verbose));
    }

    private void failStill(String message, Throwable cause) {
        final LocationRequest request;
        synchronized (this) {
            request = pendingStill;
            pendingStill = null;
            capturing = false;
        }
        Log.e(TAG, message, cause);
        activity.runOnUiThread(() -> activity.onCaptureFailed(request));
    }

    public final void setZoom(float value) {
        float upper = maxZoom == null ? 1f : maxZoom;
        zoom = Math.max(1f, Math.min(upper, value));
        targetZoom = zoom;
        if (isReady()) {
            startPreview();
        }
    }

    public final void setTarget(float value) {
        setZoom(value);
    }

    public final OverlayState current() {
        return overlayState;
    }

    public final void setExposure(float ev) {
        exposureEv = ev;
        if (isReady()) {
            startPreview();
        }
    }

    public final void setTorch(boolean enabled) {
        torchEnabled = enabled;
        if (isReady()) {
            startPreview();
        }
    }

    /** Re-applies the capture settings to the repeating request. */
    public final void applySettings(CameraAssistSettings settings) {
        if (isReady()) {
            startPreview();
        }
    }

    /** Stops the repeating request and releases the device while the controller stays usable. */
    public final synchronized void releaseLocked() {
        previewActive = false;
        started = false;
        denoise = false;
        if (previewSession != null) {
            previewSession.close();
            previewSession = null;
        }
        captureSession = null;
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        closed = true;
    }

    /** Closes the device and session; on the camera thread unless called from teardown. */
    public final void closeCamera(boolean teardown) {
        synchronized (this) {
            sessionGeneration++;
            frameGeneration++;
        }
        releaseLocked();
        sessionReady = false;
        // The GPU preview renderer belongs to the open camera; the next open sets up its own.
        GpuPreviewRenderer gpu;
        synchronized (this) {
            gpu = renderer;
            renderer = null;
        }
        if (gpu != null) {
            gpu.close();
        }
        if (!teardown) {
            markClosed();
        }
    }

    public final void close() {
        closeCamera(false);
    }

    // The filtered recording (FilteredRecorder): the start request in force (GpuVideoPrepareTask,
    // RecordingStartTask), the device's video modes and 3A locks, and why the controller last
    // ended a recording session.
    public long recordingRequestToken;
    public volatile OutputSurfaceSet videoModes;
    public boolean aeLockSupported;
    public boolean awbLockSupported;
    public volatile String closeReason;

    /**
     * The recorder's frame orientation (the sensor's, as a quarter turn) and whether its frames
     * are mirrored (pending): a front camera with the mirrored preview.
     */
    public static keyexchange.RotationState resolveOutputRotation(int sensorOrientation, int lensFacing,
            boolean frontFacing, boolean mirrorPreview) {
        boolean front = frontFacing || lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
        return new keyexchange.RotationState((byte) 0, CameraMediaUtils.normalizeDegrees(sensorOrientation) / 90 * 90,
                front && mirrorPreview);
    }

    /** Whether a filtered recording's session runs; the photo controls follow it. */
    public final void setRecordingActive(boolean active) {
        synchronized (this) {
            recording = active;
            videoRecording = active;
        }
    }

    /** A filtered recording could not start: the user is told and the controls return. */
    public final void failVideoStart(String message, Throwable cause) {
        setRecordingActive(false);
        handleError(message, cause);
        leaveRecordingState();
        updateControls();
    }

    /** The screen leaves its recording state: the recording could not start or was dropped. */
    private void leaveRecordingState() {
        activity.runOnUiThread(() -> activity.onRecordingDiscarded(activity.pendingVideoConfig));
    }

    /**
     * The GPU video preparation of requestId failed or timed out (TimeoutTask 0): while it is
     * still the start in force it ends (a late RecordingStartTask of it is stale) and fails.
     */
    public final void reportFailure(long requestId, Throwable error) {
        synchronized (this) {
            if (requestId != recordingRequestToken) {
                return;
            }
            recordingRequestToken++;
        }
        failVideoStart("Unable to prepare the GPU video recipe", error);
    }

    /**
     * Starts the filtered recording's camera session: the viewfinder and target (the GPU
     * renderer's encoder texture, or the recorder's frame reader) get the record request of mode
     * with the recording's controls and locks. VideoSessionCallback installs the session; the
     * photo session gives way to it.
     */
    public final void startRecording(VideoMode mode, FilteredRecorder recorder, OverlayState controls, Surface target,
            WorkflowHolder accessory, int sourceId, ParamsSnapshot locks, RenderSlot slot) {
        CameraDevice device;
        CameraCaptureSession photoSession;
        synchronized (this) {
            device = cameraDevice;
            if (device == null || target == null || !canRecord(recorder, null)) {
                photoSession = null;
                device = null;
            } else {
                photoSession = previewSession;
                previewSession = null;
                captureSession = null;
                previewActive = false;
            }
        }
        if (device == null) {
            abortRecording(recorder, slot);
            return;
        }
        if (photoSession != null) {
            photoSession.close();
        }
        try {
            android.hardware.camera2.CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> outputs = new ArrayList<>();
            Surface viewfinder = previewSurface;
            if (viewfinder != null && viewfinder != target) {
                builder.addTarget(viewfinder);
                outputs.add(viewfinder);
            }
            builder.addTarget(target);
            outputs.add(target);
            applyRequestSettings(builder, controls, false, locks);
            if (mode != null && mode.fpsRange != null) {
                builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, (Range<Integer>) mode.fpsRange);
            }
            // The stabilization level picked on the toolbar (ToolbarActions.setStabilizationLevel,
            // ModeMetrics): standard records with video stabilization ON (1), enhanced with
            // PREVIEW_STABILIZATION (2), auto with the fullest mode the camera lists; off, or a
            // level this camera lacks, with OFF.
            int level = new ModeMetrics(cameraInfo).supportedLevels.contains(activity.sensitivity) ? activity.sensitivity : 0;
            int[] listed = cameraInfo == null ? new int[0] : cameraInfo.videoStabilizationModes;
            builder.set(android.hardware.camera2.CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    level != 3 ? level : listed.length == 0 ? 0 : listed[listed.length - 1]);
            recorderSurface = target;
            setRecordingActive(true);
            Log.i(TAG, "filtered video session mode=" + mode + " source=" + sourceId);
            device.createCaptureSession(outputs, new VideoSessionCallback(this, recorder, slot, builder, controls, accessory, locks),
                    ensureThread());
        } catch (CameraAccessException | RuntimeException exception) {
            activity.reportError("Unable to configure filtered video capture", exception, false);
            abortRecording(recorder, slot);
        }
    }

    /** A frame of the filtered recording's session completed (RecordingStartCallback). */
    public final void onCaptureResult(TotalCaptureResult result) {
        lastResult = result;
        lastFrameNanos = System.nanoTime();
        frameCount++;
    }

    /** Releases what the filtered recording's session used: its frame reader and the recorder input. */
    public final void closeRecordingSession() {
        ImageReader reader;
        synchronized (this) {
            reader = rawReader;
            rawReader = null;
            recorderSurface = null;
        }
        if (reader != null) {
            reader.close();
        }
    }

    /**
     * The session of the active recording ends (reason tells why): the GPU renderer stops drawing
     * into the recorder, the photo session comes back and then the recording's outputs go.
     */
    private void endRecordingSession(String reason) {
        closeReason = reason;
        setRecordingActive(false);
        GpuPreviewRenderer gpu = renderer;
        Handler renderHandler = gpu == null ? null : gpu.renderHandler;
        if (renderHandler != null) {
            renderHandler.post(gpu::stopRecording);
        }
        restartSession();
        ensureThread().post(this::closeRecordingSession);
        updateControls();
    }

    /**
     * Ends the active filtered recording normally: its file is finished on the recorder's
     * executor, and the recorder stays the controller's until the file is handed on. False when
     * recorder is not the active one or already stopping.
     */
    public final boolean finishRecording(FilteredRecorder recorder, RenderSlot slot) {
        synchronized (this) {
            if (!canRecord(recorder, null) || recorder.stopping) {
                return false;
            }
        }
        endRecordingSession("recording_finished");
        recorder.stopRecording();
        return true;
    }

    /** Drops a filtered recording after a failure: its partial file is removed, and the active one ends. */
    public final void abortRecording(FilteredRecorder recorder, RenderSlot slot) {
        if (recorder == null) {
            return;
        }
        boolean active;
        synchronized (this) {
            active = recorder == this.recorder;
            if (active) {
                this.recorder = null;
            }
        }
        if (active && !recorder.stopping) {
            endRecordingSession("recording_aborted");
            leaveRecordingState();
        }
        recorder.release();
    }

    /** The filtered recording's session closed under a live recording: the recording fails. */
    public final void onVideoSessionClosed(FilteredRecorder recorder, String reason) {
        if (!canRecord(recorder, null)) {
            return;
        }
        recorder.fail("The camera video session closed" + (reason == null ? "" : " (" + reason + ")"), null);
        abortRecording(recorder, null);
    }

    // A capture's background work (TimeoutTask 1, PendingCallback): the DNG save and the RAW
    // develop wait (pending*) until started and then run (active*) on the executor; a
    // PendingCallback may start a waiting one later. previewPending, sessionToken and pendingToken
    // describe a capture that waits for the preview's frame (TimeoutTask's default kind).
    public volatile ImageSaveTask pendingSave;
    public volatile ImageSaveTask activeSave;
    public volatile RawDevelopCallback pendingDevelop;
    public volatile RawDevelopCallback activeDevelop;
    public PendingCallback pendingImageSave;
    public PendingCallback pendingRawDevelop;
    public boolean previewPending;
    public long sessionToken;
    public long pendingToken;

    /** Whether the capture's processing (save, develop) runs; the controls follow it. */
    public final void setProcessing(boolean processing) {
        synchronized (this) {
            saving = processing;
        }
        updateControls();
    }

    /** A stage of the capture of token (pendingStages) did not arrive in time: the capture fails. */
    public final void handleStageTimeout(long token) {
        synchronized (this) {
            if (token != activeCaptureId || pendingStages == null) {
                return;
            }
            pendingStages = null;
        }
        failCapture(token, "Timed out waiting for the capture stage", null);
    }

    /** Starts the waiting DNG save of token on the executor, unless it was taken or another one runs. */
    public final void retrySave(long token, ImageSaveTask task) {
        synchronized (this) {
            if (task == null || task != pendingSave || task.timestamp != token || activeSave != null) {
                return;
            }
            pendingSave = null;
            activeSave = task;
        }
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                synchronized (CameraController.this) {
                    if (activeSave == task) {
                        activeSave = null;
                    }
                }
            }
        });
    }

    /** Starts the waiting RAW develop of token on the executor, unless it was taken or another one runs. */
    public final void retryDevelop(long token, RawDevelopCallback task) {
        synchronized (this) {
            if (task == null || task != pendingDevelop || task.requestId != token || activeDevelop != null) {
                return;
            }
            pendingDevelop = null;
            activeDevelop = task;
        }
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                synchronized (CameraController.this) {
                    if (activeDevelop == task) {
                        activeDevelop = null;
                    }
                }
            }
        });
    }

    /**
     * The RAW negative of a capture was staged as DNG (ImageSaveTask, on this handler). The
     * newest one is kept for the save; one it replaces is deleted.
     */
    public final void onImageSaved(ImageSaveTask task, NegativeResult result, Throwable error) {
        if (error != null || result == null) {
            Log.w(TAG, "RAW negative was not saved", error);
            return;
        }
        NegativeResult previous = lastNegative;
        lastNegative = result;
        if (previous != null && previous != result) {
            previous.deleteStagedDng();
        }
    }

    /** A RAW frame was developed: it becomes the still of the pending capture, as a JPEG. */
    public final void onRawDeveloped(RawDevelopCallback callback, DevelopedRawFrame frame, Throwable error) {
        if (error != null || frame == null) {
            if (frame != null) {
                frame.close();
            }
            failStill("Unable to develop the RAW frame", error);
            return;
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            frame.bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, out);
            deliverStill(out.toByteArray(), System.nanoTime());
        } catch (RuntimeException exception) {
            failStill("Unable to encode the developed RAW frame", exception);
        } finally {
            frame.close();
        }
    }

    @Override
    public void onTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void onFailure(long requestId, String reason, Throwable cause) {
        handleError(reason, cause);
    }

    @Override
    public OverlayState getStateHolder() {
        return overlayState;
    }

    @Override
    public boolean handleResult(FilteredRecorder recorder, RenderSlot slot) {
        // Results of recorder (for slot, when one is given) are taken while it is the active recording.
        return canRecord(recorder, null) && (slot == null || slot.config == recorder);
    }

    @Override
    public boolean handleError(String message, Throwable cause) {
        errorMessage = message;
        Log.e(TAG, message, cause);
        activity.reportError(message, cause, false);
        return true;
    }

    @Override
    public void applyAutoExposure() {
        exposureEv = 0f;
        if (isReady()) {
            startPreview();
        }
    }

    /** The device and session are gone; the preview no longer runs. */
    public final void markClosed() {
        activity.isCameraOpen = false;
        previewActive = false;
        previewRunning = false;
        started = false;
    }

    /**
     * The focus sequence (a touch lock, or the AF trigger of a capture) has finished: the
     * repeating request goes on with the settings the sequence applied.
     */
    @Override
    public void onClosed() {
        focusing = false;
        applyRepeatingRequest();
    }

    /** Whether the repeating preview request should run (applyRepeatingRequest follows it). */
    public final void setRepeating(boolean enabled) {
        previewEnabled = enabled;
    }

    /** Sends the current preview builder as the repeating request, or stops repeating. */
    public final void applyRepeatingRequest() {
        CameraCaptureSession session;
        android.hardware.camera2.CaptureRequest.Builder builder;
        synchronized (this) {
            session = captureSession;
            builder = requestBuilder;
        }
        if (session == null) {
            return;
        }
        if (builder == null) {
            if (previewEnabled) {
                startPreview();
            }
            return;
        }
        boolean manualExposure = exposureAdjustable && exposureConfig.supported && sensitivity != null && exposureTime != null;
        if (!manualExposure) {
            // The quick controls' AE lock and a held touch's (as applyControls sets it) reach every repeating request.
            builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AE_LOCK, exposureOptionEnabled || touchLocked || !aeUnlockAllowed);
        }
        try {
            if (previewEnabled) {
                session.setRepeatingRequest(builder.build(), previewCallback, ensureThread());
                synchronized (this) {
                    previewActive = true;
                    previewRunning = true;
                }
            } else {
                session.stopRepeating();
            }
        } catch (CameraAccessException | RuntimeException exception) {
            handleError("Unable to update the preview", exception);
        }
    }

    /** Starts the preview again from a fresh request: continuous focus, the current controls. */
    public final void resumePreview() {
        setRepeating(true);
        // The viewfinder's surface came after the session was made without it, or after the GPU
        // renderer was set up without it: the session is made again with it (createSession opens
        // the camera again for such a renderer), and its onConfigured starts the preview.
        SurfaceTexture texture = textureView.getSurfaceTexture();
        GpuPreviewRenderer gpu = renderer;
        if (texture != null && (primaryOutput == null && isReady()
                || gpu != null && gpu.outputTexture != texture && cameraDevice != null && !recording)) {
            createSession();
            return;
        }
        startPreview();
    }

    /**
     * Cancels a running AF trigger. Unless keepPoint, the touch point goes too and the preview
     * returns to continuous focus.
     */
    public final void cancelFocus(boolean keepPoint) {
        synchronized (this) {
            focusing = false;
            if (!keepPoint) {
                touchActive = false;
                touchLocked = false;
                OverlayState state = overlayState;
                if (state != null) {
                    overlayState = state.withValues(state.index, state.scale, state.level, null, null);
                }
            }
        }
        CameraCaptureSession session = captureSession;
        android.hardware.camera2.CaptureRequest.Builder builder = requestBuilder;
        if (session != null && builder != null) {
            try {
                builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AF_TRIGGER, android.hardware.camera2.CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                session.capture(builder.build(), null, ensureThread());
            } catch (CameraAccessException | RuntimeException exception) {
                Log.w(TAG, "Unable to cancel focus", exception);
            } finally {
                builder.set(android.hardware.camera2.CaptureRequest.CONTROL_AF_TRIGGER, android.hardware.camera2.CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            }
        }
        if (!keepPoint) {
            resumePreview();
        }
    }

    /** Drops the captures in flight; a still that was waiting for its image fails. */
    public final void abortCaptures() {
        CameraCaptureSession session = captureSession;
        if (session != null) {
            try {
                session.abortCaptures();
            } catch (CameraAccessException | RuntimeException exception) {
                Log.w(TAG, "Unable to abort captures", exception);
            }
        }
        if (pendingStill != null) {
            failStill("The capture was aborted", null);
        }
    }

    /** What a touch lock can do now: AE compensation, AE and AF metering regions, the held point. */
    public final synchronized CropView getLockInfo() {
        CameraCapabilities3 caps = capabilities;
        boolean aeAdjustable = exposureRange != null && exposureRange.getLower() < exposureRange.getUpper();
        return new CropView(aeAdjustable, caps != null && caps.aeRegionsSupported,
                caps != null && caps.afRegionsSupported, touchActive, touchLocked);
    }

    /** A viewfinder point as fractions of the sensor's frame (sensor orientation, front mirror). */
    public final float[] mapToPreview(float x, float y) {
        float u = Math.max(0f, Math.min(1f, x / Math.max(1, textureView.getWidth())));
        float v = Math.max(0f, Math.min(1f, y / Math.max(1, textureView.getHeight())));
        if (frontFacing) {
            u = 1f - u;
        }
        switch ((sensorOrientation % 360 + 360) % 360) {
            case 90:
                return new float[] {v, 1f - u};
            case 180:
                return new float[] {1f - u, 1f - v};
            case 270:
                return new float[] {1f - v, u};
            default:
                return new float[] {u, v};
        }
    }

    /** The synchronized (M3D) capture is over: its request and result are dropped. */
    public final void finishCapture() {
        synchronized (this) {
            pendingCapture = null;
            captureResult = null;
            capturing = false;
        }
        updateControls();
    }

    /** The session attempt whose capture session was last configured (CameraSessionCallback2). */
    public long configuredSessionId;
    /** Stills of the pending capture still to be requested after the current one (CaptureListener kind 0). */
    public int pendingCount;

    /** True while sessionId is current and device, surface and still reader are still the session's own. */
    public final synchronized boolean isCurrentSession(long sessionId, CameraDevice device, Surface surface, ImageReader reader) {
        return isCurrentSession(sessionId) && device == cameraDevice
                && (surface == null || surface == primaryOutput) && reader == jpegReader;
    }

    /** True while sessionId is current and reader is the session's still reader. */
    public final synchronized boolean isCurrentReader(long sessionId, ImageReader reader) {
        return isCurrentSession(sessionId) && reader != null && reader == jpegReader;
    }

    /** The still captureId has its JPEG or RAW frame and its result and waits for no RAW frame: it may be delivered. */
    public final synchronized boolean isCaptureReady(long captureId) {
        return captureId == activeCaptureId && pendingStill != null && (jpegBytes != null || pendingRawImage != null)
                && captureResult != null && !awaitingRawImage;
    }

    /** The still captureId cannot be taken: it fails with message, unless another capture replaced it. */
    public final void failCapture(long captureId, String message, Throwable cause) {
        synchronized (this) {
            if (captureId != activeCaptureId) {
                return;
            }
        }
        failStill(message, cause);
    }

    /**
     * The still of captureId failed and is taken again: the pending request is captured anew with
     * the current controls, as RAW only when raw asks for it.
     */
    public final void retryCapture(long captureId, OverlayState settings, int sequence, int attempt, boolean raw,
            boolean zsl, app.geometry.Orientation orientation) {
        LocationRequest request;
        synchronized (this) {
            if (captureId != activeCaptureId || pendingStill == null) {
                return;
            }
            request = pendingStill;
        }
        Log.i(TAG, "Retrying capture " + captureId + " sequence=" + sequence + " attempt=" + attempt);
        capture(request, raw && rawImageReader != null);
    }

    /**
     * Delivers the JPEG read for captureId (jpegBytes, its sensor time in lastPhotoTime) to the
     * activity, or develops its RAW frame (pendingRawImage) into the still (onRawDeveloped).
     */
    public final void completeCapture(long captureId) {
        byte[] jpeg;
        long time;
        Image raw;
        LocationRequest request;
        synchronized (this) {
            if (captureId != activeCaptureId || pendingStill == null) {
                return;
            }
            jpeg = jpegBytes;
            time = lastPhotoTime;
            raw = pendingRawImage;
            pendingRawImage = null;
            request = pendingStill;
        }
        if (raw == null) {
            deliverStill(jpeg, time);
            return;
        }
        // The RAW frame is developed with the recipe's rawDevelop stage (RawDevelopCallback); with
        // RAW on (Settings, keepOriginalPhoto) or the camera's negative mode on (the negative
        // button) it is also staged as the photo's DNG negative
        // (ImageSaveTask, which closes it; onImageSaved keeps it for the save).
        RawDevelopCallback task;
        ImageSaveTask save = null;
        try {
            SourceConfig source = SourceConfig.fromCapture(raw, characteristics, captureResult,
                    (sensorOrientation + deviceRotation + 360) % 360, false);
            RawImageData image = source.source;
            LibraryMigration settings = new LibraryMigration(
                    new ExposureSettings(image.iso, image.exposureDuration, image.aperture, image.flagEnabled),
                    image.toSummary(), new LibraryMigration(15));
            String recipe = activity.selectedRecipeId != null ? activity.selectedRecipeId : activity.photoRecipeId;
            task = new RawDevelopCallback(this, captureId,
                    new WorkflowHolder(request.options.id, recipe, settings, null), source, executor);
            if (activity.settings != null && activity.settings.getBoolean("keepOriginalPhoto")
                    || activity.cameraParams != null && activity.cameraParams.isSaveNegative(request.options.id)) {
                save = new ImageSaveTask(this, captureId, characteristics, captureResult, raw, executor);
            }
        } catch (IOException | RuntimeException exception) {
            failStill("Unable to read the RAW frame", exception);
            return;
        } finally {
            if (save == null) {
                closeImage(raw);
            }
        }
        synchronized (this) {
            pendingDevelop = task;
            pendingSave = save;
        }
        // The executor runs one task at a time, so the negative is staged before the still is delivered.
        if (save != null) {
            retrySave(captureId, save);
        }
        retryDevelop(captureId, task);
    }

    /** The controller was released or paused: a configured session keeps its outputs but runs no preview. */
    public final boolean isStopped() {
        return released || paused;
    }

    /** Lets the device allocate the still output's buffers ahead of the first shutter press. */
    @Override
    public final void prepareCapture() {
        CameraCaptureSession session;
        ImageReader reader;
        synchronized (this) {
            session = previewSession;
            reader = jpegReader;
        }
        if (session == null || reader == null) {
            return;
        }
        try {
            session.prepare(reader.getSurface());
        } catch (CameraAccessException | RuntimeException exception) {
            Log.w(TAG, "Unable to prepare the still output", exception);
        }
    }

    /** The frame of requestId belongs to the still in progress. */
    public final synchronized boolean isFrameReady(long requestId) {
        return requestId == activeCaptureId && pendingStill != null;
    }

    /** Requests the next still of the pending capture. */
    public final void submitNextFrame() {
        LocationRequest request;
        synchronized (this) {
            if (pendingCount <= 0 || pendingStill == null) {
                return;
            }
            pendingCount--;
            request = pendingStill;
        }
        capture(request);
    }

    /** Refreshes the activity's controls; safe from the camera thread. */
    public final void updateControls() {
        activity.runOnUiThread(activity::updateControls);
    }
}
