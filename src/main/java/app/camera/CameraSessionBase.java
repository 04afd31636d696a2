/*
 * Abstract base activity that keeps a camera session's shared state in public fields and leaves
 * camera, preview, UI, sensor and storage work to abstract hooks that a subclass implements. Its
 * constructor seeds defaults and builds the collections, locks and helper objects the session
 * keeps for its whole life. Static helpers build report objects for capture evidence. They decide
 * whether a request is a G-HALF dual shot and turn it into a DualShotRequest through borderFor and
 * destinationFor. They also log per-capture pipeline timings under one tag and check a
 * post-profile JPEG against its render report. The dual-shot builder needs isDualShotRequest to
 * pass first, and the JPEG check and the border mapping signal bad input by throwing.
 */
package app.camera;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureResult;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.TextureView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.sheet.DispatchRunnable;
import app.sheet.HideController;

import geotag.GeoTagger;
import app.camera.CaptureMetadata;
import preset.PresetHandle;
import recorder.RecorderSession;
import report.ReportArray;
import report.ReportObject;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CameraSessionBase extends LocalizedActivity {
    public Button shutterButton;
    public boolean capturing;
    public long captureStartTime;
    public Spinner recipeSpinner;
    public boolean recording;
    public int orientationDegrees;
    public Spinner borderSpinner;
    public boolean torchEnabled;
    public LocationManager locationManager;
    public Spinner dateFormatSpinner;
    public CameraConfig cameraConfig;
    public LocationTracker locationTracker;
    public Spinner ratioSpinner;
    public long lastSensorUpdateTime;
    public Spinner timerSpinner;
    public LibraryMigration filmRoll;
    public SensorManager sensorManager;
    public EditText projectNameEdit;
    public String projectName;
    public Sensor accelerometerSensor;
    public LinearLayout controlPanel;
    public Sensor gravitySensor;
    public Button flashButton;
    public boolean flashEnabled;
    public boolean sensorsRegistered;
    public Button switchButton;
    /** The flash mode the toolbar's flash button steps through: 0 off, 1 auto, 2 on. */
    public int flashMode;
    public boolean levelVisible;
    public Button galleryButton;
    public int exposureIndex;
    public long lastLevelUpdateTime;
    public Button settingsButton;
    public int isoIndex;
    public boolean gravityValid;
    public Button modeButton;
    public boolean gridVisible;
    public float gravityX;
    public LinearLayout settingsPanel;
    public int timerSeconds;
    public float gravityY;
    public TextView statusText;
    public boolean manualMode;
    public float gravityZ;
    public SeekBar zoomSeekBar;
    public long lastShutterTime;
    public FlashController flashController;
    public TextView exposureText;
    public SeekBar exposureSeekBar;
    public CameraDevice cameraDevice;
    public Spinner lutSpinner;
    public CaptureMetadata captureMetadata;
    public String selectedRecipeId;
    public Button retakeButton;
    public CaptureController captureController;
    public String selectedBorder;
    public PreviewRenderer previewRenderer;
    public String selectedDateFormat;
    public FocusController focusController;
    public String lastError;
    public ExecutorService captureExecutor;
    public String cameraId;
    public boolean previewStarted;
    public ExecutorService ioExecutor;
    public String profileName;
    public RecorderSession recorderSession;
    public ExecutorService renderExecutor;
    public GalleryAdapter galleryAdapter;
    public boolean foreground;
    public SessionRecorder sessionRecorder;
    public UiState uiState;
    public boolean resumed;
    public volatile PendingTask activeTask;
    public CaptureOptions captureOptions;
    public ViewAnimator shutterAnimator;
    public boolean busy;
    public LocationRequest pendingRequest;
    public int previewWidth;
    public int previewHeight;
    public StorageManager storageManager;
    public ExposureController exposureController;
    public boolean dualShot;
    public PendingTask pendingTask;
    public RecipeCatalog recipeCatalog;
    public GeoTagger geoTagger;
    public OverlayPanel recipePanel;
    public ZoomController zoomController;
    /**
     * lastFrameNanos, cameraOpen, frameCount and activeCameraId are volatile, so a read on one
     * thread sees the latest single write from another. Volatile does not make a read-modify-write
     * atomic; requestCounter below is the atomic counter.
     */
    public volatile long lastFrameNanos;
    public volatile boolean cameraOpen;
    public boolean previewReady;
    public boolean initialized;
    public volatile int frameCount;
    public HistogramView histogramView;
    public boolean permissionsGranted;
    public volatile String activeCameraId;
    public OverlayPanel borderPanel;
    public Bundle savedState;
    public TimerController timerController;
    public OverlayPanel timerPanel;
    public AlertDialog errorDialog;
    public HideController hideController;
    public PendingTask retryTask;
    public boolean saving;
    public int photoCount;
    public DeviceOrientation deviceOrientation;
    public boolean locationEnabled;
    public volatile int pendingCaptures;
    public TextureView previewView;
    public volatile String lastCaptureUri;
    public ViewAnimator flashAnimator;
    public SettingsStore permissionHelper;
    public String cropName;
    public AudioController audioController;
    public DialogHelper dialogHelper;
    public ProfileStore profileStore;
    public HapticsHelper hapticsHelper;
    public volatile CaptureResult lastResult;
    public ViewAnimator levelAnimator;
    public TextView hintText;
    public LevelIndicator levelIndicator;
    public Button ratioButton;
    public boolean hdrEnabled;
    public OutputWriter outputWriter;
    public Button timerButton;
    /** The sensors are registered (MainActivity.registerSensors): the gravity listener takes samples only meanwhile. */
    public boolean focusLocked;
    public boolean stabilized;
    public Button borderButton;
    public boolean autoFocus;
    public ExecutorService backgroundExecutor;
    public Button recipeButton;
    public boolean trialMode;
    /**
     * Starts at 0. An AtomicInteger allows increments from several threads without taking a lock.
     */
    public final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * The initial snapshot is a null first argument and five false flags. Because the field is
     * volatile, other threads see each newly assigned instance.
     */
    public volatile CameraState state = new CameraState(null, false, false, false, false, false);
    public final FlagState exifData = new FlagState();
    /**
     * stateLock and sessionLock are plain monitor objects for synchronized blocks. They are final,
     * so every thread that locks one uses the same instance.
     */
    public final Object stateLock = new Object();
    public List recentPhotos;
    public boolean soundEnabled;
    public List recipes;
    public List history;
    public int captureMode;
    /**
     * Built once in the constructor around this activity. Being final, the same instance serves
     * the whole session.
     */
    public final DispatchRunnable timeoutTask;
    public String cameraModelId;
    public String defaultProfile;
    public CaptureOptions defaultOptions;
    public final ToggleState controlState;
    /**
     * Insertion-ordered, so iteration follows the order in which keys were first put.
     */
    public final LinkedHashMap pendingMetadata;
    public CameraAssistSettings shutterQueue;
    public final AngleRanges metadataBuilder;
    public final FrameTuning memoryMonitor;
    /**
     * listeners, pendingUris and frameListeners are insertion-ordered sets. Each element is held
     * at most once, iteration follows first insertion, and none of them is synchronized.
     */
    public final LinkedHashSet listeners;
    public final Object sessionLock;
    public final LinkedHashSet pendingUris;
    public final LinkedHashSet frameListeners;
    public final SessionHandler sessionHandler;
    // The camera controller, the viewfinder overlay and the state the capture and sensor paths
    // share through this base type.
    public CameraController frameSink;
    public CameraController backCamera;
    public CameraOverlayView viewfinder;
    public CameraOverlayView overlayView;
    public CameraCapabilities3 shotSettings;
    public LibraryMigration defaultSettings;
    public PrefsStore prefsStore;
    public PrefsStore trimState;
    public volatile LocationRequest currentRequest;
    /** The shutter's view, disabled while the self-timer counts down (ToolbarActions.onShutterPressed). */
    public android.view.View cancelButton;
    public Button detailsToggle;
    public LinearLayout detailsPanel;
    public TextView infoText;
    public LevelIndicator frameProcessor;
    public boolean isCameraOpen;
    public boolean isLandscape;
    public boolean isSaving;
    // Low-pass filtered gravity (pitch, roll, z) for the level; torchOn marks the filter seeded.
    public float pitch;
    public float roll;
    public float lastGravity;
    public boolean torchOn;
    public long startTime;

    public CameraSessionBase() {
        // One shared Collections.EMPTY_LIST backs recentPhotos, recipes and history until they are
        // reassigned. That list is immutable, so calling add on any of them before then throws
        // UnsupportedOperationException.
        List list = Collections.EMPTY_LIST;
        recentPhotos = list;
        soundEnabled = true;
        recipes = list;
        history = list;
        captureMode = 1;
        timeoutTask = new DispatchRunnable(11, this);
        cameraModelId = "mm_camera_mclassic";
        // Takes the id of the first entry in CameraPresets.presets, so that array must be
        // non-empty when this constructor runs.
        defaultProfile = CameraPresets.presets[0].id;
        defaultOptions = new CaptureOptions(1);
        ToggleState toggleState = new ToggleState();
        toggleState.enabled = true;
        controlState = toggleState;
        pendingMetadata = new LinkedHashMap<>();
        shutterQueue = new CameraAssistSettings();
        metadataBuilder = new AngleRanges();
        memoryMonitor = new FrameTuning();
        listeners = new LinkedHashSet<>();
        sessionLock = new Object();
        pendingUris = new LinkedHashSet<>();
        frameListeners = new LinkedHashSet<>();
        sessionHandler = new SessionHandler(this);
    }

    /**
     * attempted is always reported as true. The other four entries copy the matching fields of
     * result, which must be non-null.
     */
    public static ReportObject buildMemoryTrimReport(MemoryTrimResult result) {
        ReportObject report = new ReportObject();
        report.putBoolean("attempted", Boolean.TRUE);
        report.putBoolean("gpuRendererReleased", result.gpuRendererReleased);
        report.putBoolean("sharedReadbackReleased", result.sharedReadbackReleased);
        report.putBoolean("recipeCachesTrimmed", result.recipeCachesTrimmed);
        report.putNumber("recipeCacheBytesTrimmed", result.recipeCacheBytesTrimmed);
        return report;
    }

    public static DualShotRequest buildDualShotRequest(CaptureRequest request) {
        // Callers must pass a request that isDualShotRequest accepts; otherwise this throws
        // IllegalArgumentException before any field is read.
        if (!isDualShotRequest(request)) {
            throw new IllegalArgumentException("G-HALF dual-shot request is missing");
        }
        // cameraModel is known to be non-null once the check above has passed. request.recipe must
        // also be non-null.
        String cameraModelId = request.cameraModel.id;
        String recipeId = request.recipe.id;
        // borderFor can itself throw IllegalArgumentException for a border value it does not
        // recognise.
        String border = borderFor(request.profile);
        CaptureOptions options = request.options;
        boolean trial = request.trial;
        // In trial mode the && short-circuits, so options.isEnabled is never called and all three
        // flags are false. For example, trial=true gives false, false, false.
        boolean exportToPhotos = !trial && options.isEnabled("exportToPhotos");
        boolean keepOriginalPhoto = !trial && options.isEnabled("keepOriginalPhoto");
        boolean saveLocation = !trial && options.isEnabled("saveLocation");
        // destinationFor gets the raw trial flag, so a trial request goes to trial_preview_only
        // even when a project is named.
        String destination = destinationFor(trial, request.projectName, options);
        DualShotExportOptions exportOptions = new DualShotExportOptions(exportToPhotos, keepOriginalPhoto, saveLocation, destination);
        return new DualShotRequest(cameraModelId, recipeId, border, exportOptions);
    }

    public static ReportArray buildPhotoEvidence(ShotEvidence... shots) {
        ReportArray array = new ReportArray();
        // Null shots are skipped, so the array can hold fewer entries than shots passed, and it is
        // empty when none are given. shot.metadata must be non-null, because toJsonObject is
        // called on it.
        for (ShotEvidence shot : shots) {
            if (shot != null) {
                ReportObject entry = new ReportObject();
                entry.putNumber("shutterNumber", shot.shotIndex);
                ReportObject jpeg = new ReportObject();
                jpeg.putString("sha256", shot.sha256Hex);
                jpeg.putNumber("byteCount", shot.byteLength);
                jpeg.putNumber("width", shot.frameWidth);
                jpeg.putNumber("height", shot.frameHeight);
                entry.putElement(jpeg, "postProfileJPEG");
                entry.putElement(shot.metadata.toJsonObject(), "photoRenderReport");
                array.add(entry);
            }
        }
        return array;
    }

    /**
     * Like buildPhotoEvidence, but the shutter number comes from shot.settings, which must be
     * non-null.
     */
    public static ReportArray buildExposureEvidence(ShotEvidence... shots) {
        ReportArray array = new ReportArray();
        for (ShotEvidence shot : shots) {
            if (shot != null) {
                ReportObject entry = new ReportObject();
                // Field mapping: shotType goes out as shutterNumber, startValue as sceneEV100,
                // endValue as whiteBalanceKelvin and frozen as flashFired.
                FrozenShotConfig exposure = shot.settings;
                entry.putNumber("shutterNumber", exposure.shotType);
                entry.putNumber("sceneEV100", exposure.startValue);
                entry.putNumber("whiteBalanceKelvin", exposure.endValue);
                entry.putBoolean("flashFired", exposure.frozen);
                array.add(entry);
            }
        }
        return array;
    }

    public static String destinationFor(boolean trial, String project, CaptureOptions options) {
        // The checks run in a fixed order and the first match wins: trial, then a non-empty
        // project, then the exportToPhotos option, and otherwise the private library alone.
        // Example: trial false, project "" and exportToPhotos on give
        // private_library+system_photos, because an empty project falls through.
        if (trial) {
            return "trial_preview_only";
        }
        if (project != null && !project.isEmpty()) {
            return "film_roll_project:".concat(project);
        }
        // A null options counts as exportToPhotos being off.
        if (options != null && options.isEnabled("exportToPhotos")) {
            return "private_library+system_photos";
        }
        return "private_library_only";
    }

    public static boolean isGHalf(CameraModel model) {
        return model != null && "mm_camera_g_half".equals(model.id);
    }

    /**
     * A tracked G-HALF capture counts as a dual shot by its camera alone, as the M Half check
     * beside it does. Null-safe.
     */
    public static boolean isGHalfDualShot(LocationRequest request) {
        return request != null && isGHalf(request.options);
    }

    public static boolean isDualShotRequest(CaptureRequest request) {
        // Both conditions must hold: a G-HALF model and a profile whose recipe132_capture_workflow
        // parameter equals ghalf_dual_shot_collage. A null profile or a missing key returns false,
        // and a non-null profile must have non-null parameters.
        if (request != null && isGHalf(request.cameraModel)) {
            RecipeProfile profile = request.profile;
            if (profile != null && "ghalf_dual_shot_collage".equals(profile.parameters.get("recipe132_capture_workflow"))) {
                return true;
            }
        }
        return false;
    }

    // Accepts a gravity vector whose magnitude lies between 0.5 g and 1.5 g.
    public static boolean isGravityPlausible(float x, float y, float z) {
        // NaN or infinite components fail at once. The bounds 4.9033 and 14.71 are 0.5 and 1.5
        // times 9.80665 m/s². A phone at rest reading (0, 0, 9.81) passes, and a vector of
        // magnitude 3.0 fails.
        if (Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)) {
            double magnitude = Math.sqrt(z * z + (y * y + x * x));
            if (magnitude >= 4.903325080871582 && magnitude <= 14.709975242614746) {
                return true;
            }
        }
        return false;
    }

    public static void logQueueWait(LocationRequest request, long startNs, long endNs) {
        // The null report makes logPhase print backend=pending and fallbackReason=none for phase
        // queue_wait.
        logPhase(request, null, "queue_wait", startNs, endNs);
    }

    /**
     * Writes one key=value line under tag MMPhotoPipeline. requestedBackend is always
     * "gpu-offscreen". A null report or null fallbackReason logs "none". request and
     * request.callbacks must be non-null.
     */
    public static void logPhase(LocationRequest request, RenderReport report, String phase, long startNs, long endNs) {
        Locale locale = Locale.US;
        String captureId = request.label;
        String recipeId = request.callbacks.id;
        String backend = report == null ? "pending" : report.backend;
        String fallbackReason;
        if (report == null || (fallbackReason = report.fallbackReason) == null) {
            fallbackReason = "none";
        }
        // The argument order must match the format's placeholders: captureId, recipe, requested
        // backend, backend, fallback reason, phase, duration.
        Object[] args = new Object[7];
        args[0] = captureId;
        // Negative spans clamp to 0 before the conversion to milliseconds. For example, 2,500,000
        // ns logs as durationMs=2.500, and Locale.US keeps the decimal separator a dot.
        Double durationMs = Math.max(0L, endNs - startNs) / 1E06;
        args[1] = recipeId;
        args[2] = "gpu-offscreen";
        args[3] = backend;
        args[4] = fallbackReason;
        args[5] = phase;
        args[6] = durationMs;
        Log.i("MMPhotoPipeline",
                String.format(locale,
                "event=phase captureId=%s recipe=%s requestedBackend=%s backend=%s fallbackReason=%s phase=%s durationMs=%.3f",
                args));
    }

    public static void logTotal(LocationRequest request, RenderReport report, long startNs, long endNs, boolean success) {
        Locale locale = Locale.US;
        String captureId = request.label;
        String recipeId = request.callbacks.id;
        String backend = report == null ? "unavailable" : report.backend;
        String fallbackReason;
        if (report == null || (fallbackReason = report.fallbackReason) == null) {
            fallbackReason = "none";
        }
        // Unlike logPhase, a null report logs backend=unavailable rather than pending, and the
        // sixth value is result=success or failure instead of a phase.
        String result = success ? "success" : "failure";
        Object[] args = new Object[7];
        args[0] = captureId;
        Double durationMs = Math.max(0L, endNs - startNs) / 1E06;
        args[1] = recipeId;
        args[2] = "gpu-offscreen";
        args[3] = backend;
        args[4] = fallbackReason;
        args[5] = result;
        args[6] = durationMs;
        Log.i("MMPhotoPipeline",
                String.format(locale,
                "event=total captureId=%s recipe=%s requestedBackend=%s backend=%s fallbackReason=%s result=%s durationMs=%.3f",
                args));
    }

    public static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        // A null or empty value removes the key instead of storing an empty string, so later reads
        // fall back to the reader's default. The caller still has to apply or commit the editor.
        if (value == null || value.isEmpty()) {
            editor.remove(key);
            return;
        }
        editor.putString(key, value);
    }

    public static void verifyPostProfileJpeg(byte[] jpeg, RenderReport report) throws IOException {
        // report is tested before any of its fields are read, so a null report fails with the
        // incomplete-evidence message.
        if (!JpegChecks.isJpeg(jpeg) || report == null) {
            throw new IOException("G-HALF post-Profile JPEG evidence is incomplete");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded and no bitmap is allocated. outWidth and outHeight are filled
        // in, or set to -1 when the bytes cannot be decoded, which leads to the mismatch throw.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        int outWidth = options.outWidth;
        // This passes only when both dimensions are positive and equal the report's exactly. For
        // example, a 4000x3000 JPEG against a 3000x4000 report throws.
        if (outWidth > 0) {
            int outHeight = options.outHeight;
            if (outHeight > 0 && outWidth == report.outputWidth && outHeight == report.outputHeight) {
                return;
            }
        }
        throw new IOException("G-HALF post-Profile JPEG dimensions do not match report");
    }

    public static String borderFor(RecipeProfile profile) {
        String border;
        // recipe132_border takes precedence, and reference_border is read only when the first is
        // missing or null. Values are cast to String, so a non-String value throws
        // ClassCastException.
        if (profile != null) {
            Map parameters = profile.parameters;
            border = (String) parameters.get("recipe132_border");
            if (border == null) {
                border = (String) parameters.get("reference_border");
            }
        } else {
            border = null;
        }
        // A null profile, or a profile with neither key, gives none.
        if (border == null) {
            return "none";
        }
        // The value is trimmed and lower-cased with Locale.US before matching, so " W " maps to
        // ghalf_w and "B" to ghalf_b. Anything else throws, and the message carries the untrimmed
        // original.
        String normalized = border.trim().toLowerCase(Locale.US);
        switch (normalized) {
            case "ghalf_b":
            case "b":
                return "ghalf_b";
            case "ghalf_w":
            case "w":
                return "ghalf_w";
            case "none":
                return "none";
            default:
                throw new IllegalArgumentException("Unsupported G-HALF border: ".concat(border));
        }
    }

    /**
     * Every member from here to the end is abstract. A concrete subclass must supply all of them,
     * and none of the code above calls them.
     */
    public abstract void releaseCamera();

    public abstract PhotoMode currentPhotoMode();

    public abstract CaptureSettings currentCaptureSettings();

    public abstract void applyExposure(double value, boolean fromUser);

    public abstract CameraConfig currentCameraConfig();

    public abstract void setTorch(boolean enabled);

    public abstract FocusPoint focusPointAt(float x, float y);

    public abstract void showToast(CharSequence text);

    public abstract CaptureSession openSession(CameraConfig config);

    public abstract void showError(String message);

    public abstract void onRecipeChosen(RecipeChoice choice);

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract void onFrameChosen(FrameChoice choice);

    public abstract void updateShutterButton();

    public abstract void handleIntent(Intent intent);

    public abstract void updateZoomUi();

    public abstract boolean hasCameraPermission();

    public abstract void updateFlashUi();

    public abstract void updateRecipeUi();

    public abstract void configureDevice(CameraDevice device, CameraConfig config);

    public abstract boolean isRecipeAvailable(String cameraId, String recipeId);

    public abstract void updateModeUi();

    public abstract void updateLevelIndicator();

    public abstract boolean isPreviewActive();

    public abstract CaptureMetadata buildCaptureMetadata();

    public abstract float clampZoom(float zoom);

    public abstract float currentZoom();

    public abstract float maxZoom();

    public abstract void openCamera();

    public abstract void setZoom(float zoom);

    public abstract PresetHandle loadPreset(String presetId);

    public abstract CameraModel findCameraModel(String modelId);

    public abstract void closeCamera();

    /**
     * This is the only hook here declared to throw a checked exception, IOException.
     */
    public abstract byte[] processJpeg(byte[] jpeg, boolean mirror, CaptureSettings settings, double sceneEv) throws IOException;

    public abstract void resumeSession();

    public abstract void pauseSession();

    public abstract void logEvent(String name, String detail);

    public abstract void updateCameraThumbnail(CameraModel model, Bitmap thumbnail);

    public abstract void showSettings();

    public abstract CameraConfig resolveConfig(CameraDevice device, CameraConfig config);

    public abstract boolean isCaptureAllowed();

    public abstract CameraConfig fallbackConfig(CameraDevice device, CameraConfig config);

    public abstract void hideSettings();

    public abstract void onCaptureStarted();

    public abstract void onCaptureFinished();

    public abstract void refreshGallery();

    public abstract void setExposureCompensation(float value);

    public abstract void selectRecipe(String recipeId);

    public abstract void selectBorder(String border, boolean persist);

    public abstract void submitCapture(LocationRequest request);

    public abstract boolean saveCapture(String name, String destination, long timestamp);

    public abstract void handleCapturedImage(byte[] data, CaptureFormat format, SaveTarget target, ExifData exif, CaptureMetadata metadata, long timestamp);

    public abstract void registerSensors();

    public abstract Button buttonFor(String key);

    public abstract void unregisterSensors();

    public abstract void startLocationUpdates();

    public abstract void stopLocationUpdates();

    public abstract void startRecording();

    public abstract void onCaptureFailed(LocationRequest request);

    public abstract String describeSettings(CaptureSettings settings);

    public abstract void stopRecording();

    public abstract void toggleTorch();

    public abstract String displayNameFor(CameraModel model);

    public abstract void selectDateFormat(String dateFormat);

    public abstract void selectProfile(String profileId);

    public abstract void applyExif(ExifData exif);

    public abstract String describeFilmRoll(LibraryMigration roll, boolean detailed);

    public abstract String currentRecipeId();

    public abstract float currentExposure();

    public abstract PreviewStats previewStats();

    public abstract void saveImage(String name, byte[] data, boolean exportToPhotos);

    public abstract List availableRecipes();

    public abstract void setTimer(Integer seconds);

    public abstract ShotSettings currentShotSettings();

    public abstract void setProjectName(String name);

    public abstract void dismissDialogs();

    public abstract String currentCameraId();

    public abstract int rotationFor(int degrees);

    public abstract CameraModel currentCameraModel();

    public abstract boolean isFrontCamera();

    public abstract void applySettings();

    public abstract void cancelCapture();

    public abstract void resetCapture();
}
