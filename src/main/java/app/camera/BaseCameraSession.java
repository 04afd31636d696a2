/*
 * Abstract base holding the mutable state of a camera2 session: the opened device, capture
 * sessions, request builder, image readers, background thread and handler, and the current
 * exposure, focus, zoom, flash and recording values. Subclasses supply the lifecycle and result
 * hooks declared at the bottom, and this class never calls them itself. Volatile fields make a
 * write visible to other threads without locking. The session also owns three single-thread
 * executors. Construction wires in fixed helpers, including two ResetRunnable updaters that hold a
 * reference back to this session. Two static helpers handle image cleanup and int-array lookups.
 */
package app.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.camera.async.AssetSource;
import app.camera.core.WorkflowHolder;
import cache.CacheEntry;
import app.catalog.CameraCatalog;
import keyexchange.RotationState;
import app.depth.DepthPlan;

public abstract class BaseCameraSession {
    public PromptState pendingPrompt;
    public boolean focusing;
    public boolean tapToFocus;
    public long focusStartTime;
    public int sensorOrientation;
    public boolean captureStill;
    public long sessionStart;
    public int sensorRotation;
    public volatile boolean sessionReady;
    public Image capturedImage;
    public long frameCount;
    public long frameDuration;
    public String cameraId;
    public volatile boolean torchEnabled;
    public SessionTracker sessionTracker;
    public volatile boolean previewRunning;
    public WorkflowHolder whiteBalanceRegion;
    public String focusMode;
    public volatile Float minZoom;
    public CameraCatalog cameraCatalog;
    public String cameraName;
    public volatile Float maxZoom;
    public PreviewMonitor previewMonitor;
    public volatile int aeMode;
    public CaptureScheduler captureScheduler;
    public volatile boolean paused;
    public int afMode;
    public AssetSource assetSource;
    public volatile FilteredRecorder requestId;
    public Size previewSize;
    public volatile LocationRequest pendingCapture;
    public CameraCaptureSession captureSession;
    public int jpegQuality;
    public volatile PendingRecording pendingRecording;
    public FilteredRecorder recorder;
    public int flashMode;
    public GpuPreviewRenderer settings;
    public boolean hdrEnabled;
    public GpuPreviewRenderer previewSettings;
    public String imagePath;
    public boolean stabilization;
    public String outputPath;
    public long timestamp;
    public Range fpsRange;
    public ZoomState zoomState;
    public volatile boolean exposureRunning;
    public volatile FocusRequest focusRequest;
    public int wbMode;
    public boolean zooming;
    public volatile CameraSettings focusState;
    public int aeState;
    public boolean autoFocusEnabled;
    public volatile MeteringRequest meteringRequest;
    public boolean videoRecording;
    public volatile WbRequestState lastWbRequest;
    public String sceneModeName;
    public volatile String errorMessage;
    public volatile boolean active;
    public volatile RotationState rotationState;
    public volatile int afState;
    public volatile int afTrigger;
    public volatile int awbMode;
    public HandlerThread backgroundThread;
    public volatile int awbState;
    public CameraCharacteristics characteristics;
    public volatile Handler handler;
    public volatile int aeCompensation;
    public CameraDevice cameraDevice;
    public volatile int flashState;
    /** Video focus "Continuous" for a tap while recording (CameraTouchListener): continuous video focus at the point, no AF trigger. */
    public boolean focusLocked;
    public CameraCaptureSession previewSession;
    public boolean flashSupported;
    public boolean cancelled;
    public CaptureRequest.Builder requestBuilder;
    public boolean zslEnabled;
    public String sessionHash;
    public ImageReader previewReader;
    public boolean lensShading;
    public volatile TotalCaptureResult lastResult;
    public ImageReader photoReader;
    public boolean recording;
    public volatile CaptureResultHolder resultHolder;
    public ImageReader rawReader;
    public boolean zslProcessing;
    public long lastFrameTime;
    /** The preview generation whose recipe (imagePath) was last published for the GPU prewarm (PreviewPrewarmTask). */
    public long lastCaptureId = -1L;
    public PreviewFrameListener frameListener;
    public boolean hasFlash;
    public volatile boolean capturePending;
    public int captureCount;
    public Integer lastIso;
    public volatile DepthPlan requestSender;
    /** The depth (M3D) configurator installed in the session while one is configured, else null. */
    public volatile Depth16Capture configurator;
    public volatile CameraSettings stateHolder;
    public boolean saving;
    public boolean afLocked;
    public volatile WorkflowHolder meteringRegion;
    public boolean denoise;
    public long lastFrameNanos;
    public boolean videoMode;
    public volatile boolean exposureAdjustable;
    public CaptureConfig captureConfig;
    public boolean capturing;
    public volatile Integer sensitivity;
    public Surface previewSurface;
    public long shutterTime;
    public volatile Long exposureTime;
    public volatile Float focusDistance;
    public long lastSaveTime;
    public volatile Double shutterAngle;
    public byte[] jpegBytes;
    public CaptureConfig previewConfig;
    public long saveStartTime;
    public boolean opticalStabilization;
    public String modeName;
    public TotalCaptureResult captureResult;
    public boolean closing;
    public volatile boolean hdrMode;
    public CameraSettings lastSettings;
    public boolean flashFired;
    public WorkflowHolder meteringState;
    /**
     * Each executor runs its tasks one at a time, in submission order, on its own thread, and that
     * thread is created when the session is constructed. The image and frame executors are
     * volatile so that a replacement executor becomes visible to other threads.
     */
    public final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    public volatile ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
    public volatile ExecutorService frameExecutor = Executors.newSingleThreadExecutor();
    public PreviewRequest exposureSettings = PreviewRequest.create(null, 0.0, null, 0, 0, 1.0F, 1);
    /**
     * Starts at -1 rather than 0, as do lastPhotoTime, startTime and focusIndex, so an untouched
     * value stays distinct from a real zero.
     */
    public long lastTimestamp = -1L;
    public long lastPhotoTime = -1L;
    public volatile boolean ready = true;
    public volatile int maxImages = 12;
    /**
     * Field initializers run before the constructor body. So this updater, like secondaryUpdater,
     * receives this session while context, textureView and callbacks are still null, and
     * ResetRunnable must not read them while it is being built.
     */
    public final ResetRunnable primaryUpdater = new ResetRunnable(this, 0);
    public long startTime = -1L;
    /**
     * Identity-based set: membership uses ==. Two distinct listeners that are equals() are both
     * kept, and adding the same object twice keeps one entry.
     */
    public final Set listenerSet = Collections.newSetFromMap(new IdentityHashMap<>());
    public volatile boolean previewEnabled = true;
    public int focusIndex = -1;
    public final BackLensSelection sceneMode;
    public final PromptState frameBuffer;
    public volatile Set focusAreas;
    public volatile List meteringAreas;
    public long lastResetTime;
    public volatile double evStep;
    public long exposureStartTime;
    public final FilterPresetSelector statsHolder;
    public volatile CameraCapabilities exposureConfig;
    public final CacheHolder cacheHolder;
    public final CacheEntry sensorCallback;
    public final ResetRunnable secondaryUpdater;
    public final CameraBaseActivity context;
    public final TextureView textureView;
    public final CameraBaseActivity callbacks;
    public final RecipePreviewBuilder sessionStore;

    public BaseCameraSession(CameraBaseActivity context, TextureView textureView, CameraBaseActivity callbacks) {
        BackLensSelection lensSelection = new BackLensSelection();
        lensSelection.backLensId = "wide";
        sceneMode = lensSelection;
        frameBuffer = new PromptState(8);
        // Both start as the shared immutable empty collections, so they must be replaced by a new
        // reference rather than added to; add on them throws UnsupportedOperationException.
        this.focusAreas = Collections.EMPTY_SET;
        this.meteringAreas = Collections.EMPTY_LIST;
        lastResetTime = -1L;
        // NaN compares unequal to every number, including itself, so any equality check against
        // evStep fails until a real step is stored.
        evStep = Double.NaN;
        exposureStartTime = -1L;
        statsHolder = new FilterPresetSelector();
        // A non-null placeholder, so readers can test flags such as supported and hasFocus without
        // a null check.
        exposureConfig = CameraCapabilities.EMPTY;
        CacheHolder holder = new CacheHolder();
        // Code reading a cacheHolder casts host to ParamsSnapshot under the holder's lock, as
        // ControllerTask does with its controller's holder. That is why the holder is seeded with
        // a snapshot here.
        holder.host = ParamsSnapshot.snapshot();
        cacheHolder = holder;
        sensorCallback = new CacheEntry();
        secondaryUpdater = new ResetRunnable(this, 1);

        this.context = context;
        this.textureView = textureView;
        this.callbacks = callbacks;
        this.sessionStore = new RecipePreviewBuilder(context);
    }

    /**
     * Null-safe close of a camera Image. A RuntimeException thrown by close is swallowed so that
     * cleanup code can go on releasing other resources.
     */
    public static void closeImage(Image image) {
        if (image != null) {
            try {
                image.close();
            } catch (RuntimeException e) {
            }
        }
    }

    /**
     * Linear scan that returns false for a null array instead of throwing. For example,
     * contains({1, 3}, 3) is true and contains(null, 3) is false.
     */
    public static boolean contains(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    public abstract void onOpened();

    public abstract void onTimestamp(long timestamp);

    public abstract void startPreview();

    public abstract void onFailure(long a, String b, Throwable c);

    public abstract OverlayState getStateHolder();

    public abstract boolean handleResult(FilteredRecorder a, RenderSlot b);

    public abstract void stopPreview();

    public abstract boolean handleError(String a, Throwable c);

    public abstract void applyAutoExposure();

    public abstract void onClosed();

    public abstract void releaseResources();

    /** Readies the still output of a freshly configured session for the first capture. */
    public abstract void prepareCapture();
}
