/*
 * Runs the camera screen's activity lifecycle. onCreate either shows a privacy consent dialog or
 * moves on to continueStartup. That method may first route through onboarding and a permission
 * screen, whose results come back through onActivityResult and rerun it, and then initializeCamera
 * builds the stores, preview, controls and executors once. The resume, pause, destroy, focus and
 * memory callbacks then pause, reload or release that state, with most of their work gated on
 * cameraReady. Capture outcomes arrive through deliverCaptureResult, reportCaptureFailure,
 * logCaptureCompleted and setRenderStatus, and updateCaptureButton uses shared counters and
 * pending requests to decide whether the shutter may fire. A process-wide PromptThrottle on
 * ProBenefitsDialog, seeded from the mm-pro-benefits preferences, decides when the benefits dialog
 * is posted; touches, pauses and kept captures update it.
 */
package app.camera;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureResult;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.activation.CrashDiagnostics;
import app.activation.RefreshTask;
import app.activation.Telemetry;
import app.activation.TrackedEvent;
import app.camera.task.CameraTask;

import app.input.AnimatorUpdateDispatcher;
import app.input.CallbackDispatcher;
import app.input.ClickActionListener;
import app.input.TouchDispatcher;
import app.sheet.HideController;
import app.sheet.IndexedTask;
import ui.ViewUtils;

import com.mm.camera.MMOnboardingActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.PermissionManagementActivity;
import com.mm.camera.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CameraBaseActivity extends CameraSessionBase {
    /**
     * Set when onboarding is launched, so a second continueStartup call while it is open starts
     * nothing. onActivityResult clears it when request 6150 returns.
     */
    public boolean onboardingShown;
    public ProBenefitsDialog pendingDialog;
    /**
     * Set when dialogRunnable is posted and cleared in onPause, so repeated updateFocusOverlay
     * calls do not post it again while it is set.
     */
    public boolean dialogScheduled;
    public boolean promptHandled;
    /**
     * Posted on the decor view by updateFocusOverlay and removed again in onPause and onDestroy.
     */
    public final ActionTask3 dialogRunnable = new ActionTask3(this, 5);
    /**
     * Runs 550 ms after the latest scheduleDeferredUi call; earlier posts are removed first.
     */
    public final ActionTask3 deferredUiTask = new ActionTask3(this, 9);

    // Startup, lifecycle and capture state that the setup above and its tasks share.
    public boolean cameraReady;
    /**
     * True between onResume and onPause. continueStartup reads it to decide whether to resume the
     * session itself.
     */
    public boolean isForeground;
    public boolean isResumed;
    /**
     * continueStartup sets this just before launching the permission screen (request 2010), and
     * onActivityResult clears it when that screen returns, so a repeat call in between launches
     * nothing.
     */
    public boolean isRecordingVideo;
    /**
     * Set when the permission screen returns. continueStartup then skips the permission branch and
     * initializes the camera even if CAMERA is still not granted.
     */
    public boolean isTorchEnabled;
    public boolean viewfinderActive;
    public boolean timerRunning;
    public boolean timerEnabled;
    /**
     * Set by a picker result (request 2006) that arrives while the activity is not in the
     * foreground. The next resumeSession consumes it and skips its reload block.
     */
    public boolean fastResumePending;
    /**
     * Set by onTrimMemory at RUNNING_LOW or higher while the viewfinder is active, and cleared by
     * every resumeSession.
     */
    public boolean memoryTrimmed;
    public boolean videoMode;
    public boolean switchingCamera;
    public boolean burstActive;
    public boolean checkingDepthSource;
    public boolean livePhotoPending;
    public boolean livePhotoBusy;
    /**
     * Turned off when the microphone request (2004) is denied or returns empty.
     */
    public boolean recordAudio = true;
    public boolean processing;
    public boolean wireframeActive;
    /**
     * Unfinished saves and imports. The shutter allows at most one in flight for photo and video,
     * and none for M3D.
     */
    public int pendingSaves;
    public int pendingSaveCount;
    /**
     * Counts onPause calls made after initialization.
     */
    public int pauseCount;
    public int activeCount;
    public long lastLocationToastMillis;
    /**
     * Defaults kept until initializeCamera reads the saved selection from mm-camera-selection-v1;
     * a missing saved value leaves them in place.
     */
    public String photoCameraId = "mm_camera_mclassic";
    public String videoCameraId = "mm_video_basic";
    public Bundle savedBundle;
    public CameraController previewController;
    public TextureView textureView;
    public CameraPermissionView permissionView;
    /**
     * While non-null, updateCaptureButton keeps the shutter disabled. onPause drops it only when
     * it is flagged.
     */
    public LocationRequest pendingCapture;
    public UiTaskRunnable pendingImport;
    /**
     * Any non-null value blocks M3D capture in updateCaptureButton. onDestroy sets the
     * AtomicBoolean held in its host field.
     */
    public MediaExporter pendingCancel;
    /**
     * A CameraSession whose value is a SettingsStore over the mm-camera-focal-v1 preferences,
     * built in initializeCamera.
     */
    public CameraSession focalSettings;
    public CameraSession cameraSession;
    public CameraHudView splashOverlay;
    public AlertDialog privacyDialog;
    public AlertDialog currentDialog;
    public CaptureSession activeRecording;
    public PreferenceStore preferenceStore;
    public Object storedPreferences;
    public UiContract recordingTracker;
    public SettingsStore activityHelper;
    public Object activityState;
    public SettingsStore proStatus;
    public Sensor orientationSensor;
    public Sensor accelerometer;
    public ExecutorService importExecutor;
    public ExecutorService refreshExecutor;
    public ExecutorService auxExecutor;
    public CollageShutter shutterSound;
    /**
     * Null counts the same as a running depth check in updateCaptureButton.
     */
    public DepthSupport depthSupport;
    public FilteredRecorder previewRecorder;
    public android.media.AudioRecord audioMonitor;
    public CameraFeatures cameraFeatures;
    public RecipeOptions recipeOptions;
    public CameraCapabilities2 capabilities;
    public CalibrationTable settingsCatalog;
    public CameraCapabilities2 photoProfiles;
    public CameraCapabilities2 videoProfiles;
    public DeviceProfile deviceProfile;
    /**
     * Retaken at startup and after every picker result (request 2006).
     */
    public Object pickerSnapshot;
    public ModeTracker modeTracker;
    public RotationState rotationState;
    /**
     * In video mode the shutter stays disabled while this list is empty.
     */
    public final java.util.ArrayList videoTargets = new java.util.ArrayList();
    /**
     * Holds the action that onWindowFocusChanged delivers at most once after focus returns.
     */
    public final FocusActionState focusActionState = new FocusActionState();
    public SettingsStore settingsStore;
    public CameraAssistSettings featureFlags;
    // Capture threads lock on this while they read the pending request.
    public final CameraSessionBase frameStore = this;
    public Object flagsSet;
    public Object optOut;
    public Object preparingRecipe;
    public Object stateCallback;
    /** The frozen imported-photo request while the document picker is open (ToolbarActions.startDocumentImport). */
    public CaptureRecord imageReader;
    public Object pendingPreview;
    public CameraOverlayView previewPanel;
    public GpuPreviewRenderer renderer;
    public app.editor.BitmapCache sampleCache;
    public CaptureSession activeSession;

    /**
     * Shorthand for setRenderStatus with "rendered". It changes state only when captureRequest is
     * the request that state currently describes.
     */
    public final void markRendered(LocationRequest captureRequest) {
        setRenderStatus(captureRequest, "rendered");
    }

    /**
     * Called once a capture from cameraId has been delivered. A kept (not discarded) capture is the
     * successful photo experience the pro benefits prompt waits for: it is stored for later
     * launches and opens the process-wide gate.
     */
    public final void recordLastCapture(String cameraId, boolean discarded) {
        if (discarded) {
            return;
        }
        // Stored so that later launches seed the gate's eligible flag from it in continueStartup.
        // apply writes asynchronously, and the in-memory gate is opened right after.
        getSharedPreferences("mm-pro-benefits", MODE_PRIVATE).edit()
                .putBoolean("hasSuccessfulPhotoExperience", true)
                .apply();
        PromptThrottle gate = ProBenefitsDialog.store;
        // One gate serves every activity instance in the process. Each write to its fields in this
        // class happens under its own lock.
        synchronized (gate) {
            gate.eligible = true;
        }
    }

    /** A captured photo (JPEG, with its RAW frame and RAW-capture evidence when there are any) to save. */
    public abstract void processPhoto(byte[] jpeg, CaptureMetadata metadata, NegativeResult negative, DevelopedRawFrame frame,
            app.catalog.CameraCatalog evidence, long timestamp);

    /**
     * Marks the diagnostic state with a status only for the request it belongs to. It is
     * synchronized so that the read, compare and replace of state happen as one step.
     */
    public final synchronized void setRenderStatus(LocationRequest captureRequest, String string) {
        DiagnosticEvent stateLog = state;
        // The match is by requestId, so a late outcome for an older request cannot relabel the
        // current state. A null request or a state without an id changes nothing.
        if (captureRequest != null && stateLog.requestId != null && stateLog.requestId.equals(captureRequest.requestId)) {
            state = stateLog.withStatus(string);
        }
    }

    /**
     * Decides what follows consent: onboarding, the permission screen or the camera itself. Before
     * that it counts this launch for the pro benefits gate. Reruns come from onActivityResult with
     * savedState.
     */
    public final void continueStartup(Bundle bundle) {
        ActionTask3 runnable = new ActionTask3(this, 2);
        PromptThrottle proBenefitsGate = ProBenefitsDialog.store;
        SharedPreferences preferences = getSharedPreferences("mm-pro-benefits", MODE_PRIVATE);
        int launchCount = preferences.getInt("launchCount", 0);
        boolean hasPhotoExperience = preferences.getBoolean("hasSuccessfulPhotoExperience", false);
        PromptThrottle gate = ProBenefitsDialog.store;
        long lastShownAt = preferences.getLong("lastShownAtMillis", 0L);
        int launchCountValue;
        // Only the first call in the process seeds the gate from preferences. Later calls from a
        // recreated activity or a rerun find it enabled and read back the count it holds. Example:
        // a stored launchCount of 4 gives shownCount 5, a negative stored value gives 1, and the
        // count stops at 1,000,000.
        synchronized (gate) {
            if (!gate.enabled) {
                gate.enabled = true;
                gate.shownCount = Math.min(1_000_000, Math.max(0, launchCount) + 1);
                gate.eligible = hasPhotoExperience;
                gate.lastShownMillis = lastShownAt;
            }
            launchCountValue = gate.shownCount;
        }
        // Written back only when this call raised the count, so a rerun in the same process writes
        // nothing.
        if (launchCountValue != launchCount) {
            preferences.edit().putInt("launchCount", launchCountValue).apply();
        }
        // The history thread starts only on a launch this call counted, and only while no kept
        // capture is recorded. It receives the application context, the current time and the
        // ActionTask3 built above.
        if (!hasPhotoExperience && launchCountValue != launchCount) {
            long now = System.currentTimeMillis();
            Context appContext = getApplicationContext();
            new Thread(new ActionTask2(appContext, now, this, runnable, 6), "MMProBenefitsHistory").start();
        }
        String key = MMOnboardingActivity.SESSION_TOKEN;
        SharedPreferences onboardingPreferences = getSharedPreferences("mm-onboarding", MODE_PRIVATE);
        // A missing completedVersion reads as 0, which still requires onboarding.
        boolean needsOnboarding = onboardingPreferences.getInt("completedVersion", 0) < 1;
        if (needsOnboarding) {
            // When onboarding is already open this call does nothing, and the onboarding result
            // reruns continueStartup.
            if (!onboardingShown) {
                onboardingShown = true;
                View onboardingView = new FrameLayout(this);
                onboardingView.setBackgroundColor(Color.BLACK);
                setContentView(onboardingView);
                // A black host view is set first so no camera UI shows behind onboarding. Code
                // 6150 is handled in onActivityResult.
                startActivityForResult(new Intent(this, MMOnboardingActivity.class), 6150);
                return;
            }
        } else if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && !isTorchEnabled) {
            // When either the manufacturer or the brand string contains the checked name, the
            // permission screen is skipped and the camera starts anyway. resumeSession then shows
            // the permission text instead of opening the camera.
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer != null && manufacturer.toLowerCase(Locale.ROOT).contains("huawei")) {
                initializeCamera(bundle);
                // isForeground is false when this runs from onCreate or from an activity result,
                // so onResume starts the session in those cases. It is true only if startup
                // finishes while the activity is already resumed.
                if (isForeground) {
                    resumeSession();
                }
            } else if (Build.BRAND != null && Build.BRAND.toLowerCase(Locale.ROOT).contains("huawei")) {
                initializeCamera(bundle);
                if (isForeground) {
                    resumeSession();
                }
            } else if (!isRecordingVideo && !isFinishing()) {
                isRecordingVideo = true;
                View gateView = new FrameLayout(this);
                gateView.setBackgroundColor(Color.BLACK);
                gateView.setTag("permission.management.launchHost");
                setContentView(gateView);
                Intent permissionIntent = new Intent(this, PermissionManagementActivity.class)
                        .putExtra("com.mm.camera.extra.PERMISSION_LAUNCH_GATE", true);
                // Its result (code 2010) sets isTorchEnabled and reruns this method, which then
                // takes the last branch.
                startActivityForResult(permissionIntent, 2010);
            }
        } else {
            initializeCamera(bundle);
            if (isForeground) {
                resumeSession();
            }
        }
    }

    /**
     * Maps a depth capture failure code to the text shown as the support message. null and any
     * unlisted code get the generic text. Example: "d3d_session_configuration_failed" gives
     * m3d_support_depth_stream.
     */
    public final CharSequence getUnavailableMessage(String string) {
        if ("d3d_depth_stream_is_exclusive".equals(string)) {
            return getText(R.string.m3d_support_depth_exclusive);
        } else if ("d3d_depth16_stream_unavailable".equals(string)
                || "d3d_synchronized_jpeg_stream_unavailable".equals(string)
                || "d3d_session_configuration_failed".equals(string)) {
            return getText(R.string.m3d_support_depth_stream);
        } else if ("d3d_camera2_depth_output_unavailable".equals(string)
                || "d3d_capture_backend_unavailable".equals(string)) {
            return getText(R.string.m3d_support_runtime);
        }
        return getText(R.string.m3d_support_unknown);
    }

    /**
     * Reports a finished photo to telemetry, but only for a request that is non-null and not yet
     * finished. When the request's policy wants location and it has none, it also posts an
     * ActionTask3 (kind 8) to the UI thread.
     */
    public final void logCaptureCompleted(LocationRequest captureRequest) {
        if (captureRequest == null || captureRequest.finished) {
            return;
        }
        CameraEventBus.notifyListeners();
        boolean needsLocation = captureRequest.policy.isEnabled("saveLocation");
        if (needsLocation && captureRequest.getLocationPolicy() == null) {
            runOnUiThread(new ActionTask3(this, 8));
        }
        String captureMode;
        // Checked in order, and the first match wins: a flagged request counts as live_photo even
        // if it is also a dual shot. double_exposure is reported only when no earlier case matched
        // and hideController is pending.
        if (captureRequest.flagged) {
            captureMode = "live_photo";
        } else if (CameraSessionBase.isGHalfDualShot(captureRequest)) {
            captureMode = "g_half_dual_shot";
        } else if (captureRequest.options != null && "mm_camera_mhalf".equals(captureRequest.options.id)) {
            captureMode = "m_half_dual_shot";
        } else if (hideController != null && hideController.isPending()) {
            captureMode = "double_exposure";
        } else {
            captureMode = "photo";
        }
        // camera_id and recipe_id are put in as null when missing. LinkedHashMap keeps the three
        // properties in insertion order.
        String cameraId = captureRequest.options == null ? null : captureRequest.options.id;
        String recipeId = captureRequest.callbacks.id;
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("camera_id", cameraId);
        properties.put("capture_mode", captureMode);
        properties.put("recipe_id", recipeId);
        // A RuntimeException from telemetry is swallowed so that reporting cannot break the
        // capture path.
        try {
            Telemetry.getInstance(this).trackBatch(Collections.singletonList(new TrackedEvent("photo_capture_completed", properties, null, 0L)));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Walks the cause chain, the exception itself included, to the first CameraException. It then
     * marks the request failed in state whether or not one was found.
     */
    public final void onCaptureFailed(LocationRequest captureRequest, Exception exception) {
        CameraException cameraException = null;
        for (Throwable current = exception; current != null; current = current.getCause()) {
            if (current instanceof CameraException) {
                cameraException = (CameraException) current;
                break;
            }
        }
        if (cameraException == null) {
            exception.getMessage();
        }
        setRenderStatus(captureRequest, "failed");
    }

    /**
     * Builds the camera screen once. It sets up stores and parsers, sensors, camera mode
     * registration, the saved selection, the executors, the overlay and touch handling, the hidden
     * panels, the splash and the preview controller. It then selects the saved camera and handles
     * the launch intent.
     */
    public final void initializeCamera(Bundle bundle) {
        // cameraReady makes the rest run once per activity, and a finishing activity builds
        // nothing.
        if (cameraReady || isFinishing()) {
            return;
        }
        cameraReady = true;
        // savedState is cleared once startup reaches this point; the bundle parameter still
        // decides below whether the splash is shown.
        savedState = null;
        Telemetry telemetry = Telemetry.getInstance(this);
        // Both telemetry steps run only with privacy consent. The second queues a RefreshTask
        // (kind 2) on the telemetry executor instead of running it here.
        if (CameraStateUtils.hasPrivacyConsent(telemetry.context)) {
            Telemetry.oaidProvider = new IdentifierLoader();
        }
        if (CameraStateUtils.hasPrivacyConsent(telemetry.context)) {
            RefreshTask refreshTask = new RefreshTask(telemetry, 2);
            telemetry.executor.execute(refreshTask);
        }
        CrashDiagnostics.captureLaunchDiagnostics(this, telemetry);
        preferenceStore = new PreferenceStore((Context) this);
        storedPreferences = preferenceStore.load();
        recordingTracker = new UiContract(this, 2);
        permissionHelper = new SettingsStore(this);
        cameraFeatures = new CameraFeatures(this);
        hideController = new HideController(this);
        cameraSession = new CameraSession(this);
        recipeOptions = new RecipeOptions(this);
        capabilities = CameraCapabilities2.getInstance(this);

        // Each catalog falls back to an empty one when the bundled settings cannot be read.
        CalibrationTable catalog;
        // The same bundled JSON is opened four times, once per parser. try-with-resources closes
        // the stream and reader even when parsing throws.
        try (InputStream stream = ProtectedResources.openResource(this, "CCDCamera/Resources/Recipes/camera_settings.json");
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            catalog = CalibrationTable.parse(reader);
        } catch (IOException | RuntimeException ignored) {
            catalog = new CalibrationTable(Collections.EMPTY_MAP);
        }
        settingsCatalog = catalog;
        CameraCapabilities2 photoSettings;
        try (InputStream stream = ProtectedResources.openResource(this, "CCDCamera/Resources/Recipes/camera_settings.json");
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            photoSettings = CameraCapabilities2.parseExposureValues(reader);
        } catch (IOException | RuntimeException ignored) {
            photoSettings = new CameraCapabilities2(Collections.EMPTY_MAP, 1);
        }
        photoProfiles = photoSettings;
        CameraCapabilities2 videoSettings;
        try (InputStream stream = ProtectedResources.openResource(this, "CCDCamera/Resources/Recipes/camera_settings.json");
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            videoSettings = CameraCapabilities2.parseZoomFactors(reader);
        } catch (IOException | RuntimeException ignored) {
            videoSettings = new CameraCapabilities2(Collections.EMPTY_MAP, 2);
        }
        videoProfiles = videoSettings;
        // Focal settings get their own preferences file, opened on the application context when
        // there is one and on the activity otherwise.
        CameraSession focalHolder = new CameraSession();
        Context appContext = getApplicationContext();
        SharedPreferences focalPreferences = (appContext == null ? this : appContext)
                .getSharedPreferences("mm-camera-focal-v1", MODE_PRIVATE);
        focalHolder.value = new SettingsStore(focalPreferences);
        focalSettings = focalHolder;
        RecipeDefaults defaults = RecipeCatalog.DEFAULTS;
        RecipeCatalog recipes;
        try (InputStream stream = ProtectedResources.openResource(this, "CCDCamera/Resources/Recipes/camera_settings.json");
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            recipes = RecipeCatalog.parse(reader);
        } catch (IOException | RuntimeException ignored) {
            recipes = new RecipeCatalog(Collections.EMPTY_MAP);
        }
        recipeCatalog = recipes;

        activityHelper = new SettingsStore((Activity) this);
        activityState = activityHelper.loadSettings();
        // Either service may come back null; only the sensor manager is checked before use here.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // Gravity is preferred for orientation. When it exists, the accelerometer is kept as a
            // second sensor. When it does not, the accelerometer becomes orientationSensor and
            // accelerometer is left unset.
            orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (orientationSensor == null) orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            else accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        deviceProfile = DeviceProfile.load(this);
        // Precondition: this activity must be a MainActivity, or the cast throws
        // ClassCastException.
        MainActivity activity = (MainActivity) this;
        CameraModel[] photoCameras = CameraStateUtils.PHOTO_CAMERAS;
        // Registers the first 38 photo and first 13 video entries, so the two arrays must hold at
        // least that many.
        for (int i = 0; i < 38; i++) {
            activity.registerCameraMode(photoCameras[i], "photo");
        }
        ExtendedRecipe[] videoCameras = CameraStateUtils.VIDEO_CAMERAS;
        for (int i = 0; i < 13; i++) {
            activity.registerCameraMode(videoCameras[i], "video");
        }
        pickerSnapshot = snapshotPicker();
        SharedPreferences selectionPrefs = activity.getSharedPreferences("mm-camera-selection-v1", MODE_PRIVATE);
        // Each saved camera id falls back to the current field, so a first launch keeps the
        // defaults. Recipe ids fall back to null.
        activity.photoCameraId = selectionPrefs.getString("photoCameraIdentifier", activity.photoCameraId);
        activity.photoRecipeId = selectionPrefs.getString("photoRecipeIdentifier", null);
        activity.videoCameraId = selectionPrefs.getString("videoCameraIdentifier", activity.videoCameraId);
        activity.videoRecipeId = selectionPrefs.getString("videoRecipeIdentifier", null);
        modeTracker = new ModeTracker(2);
        proStatus = new SettingsStore((Context) this);
        long sessionStartTime = System.currentTimeMillis();
        // The session start time is taken here and handed to SessionStartTask on the telemetry
        // executor.
        telemetry.executor.execute(new SessionStartTask(this, sessionStartTime, 0));
        // Each executor created here, and the monitor executor below, is shut down with
        // shutdownNow in onDestroy. A single thread runs each one's tasks in submission order.
        importExecutor = Executors.newSingleThreadExecutor();
        renderExecutor = Executors.newSingleThreadExecutor();
        // The shutter sound is loaded up front, and onDestroy releases its SoundPool.
        shutterSound = new CollageShutter(this);
        shutterSound.ensureSoundLoaded();
        refreshExecutor = Executors.newSingleThreadExecutor();
        auxExecutor = Executors.newSingleThreadExecutor();
        // The screen's saves and publications (backgroundExecutor) run on the fourth one.
        backgroundExecutor = auxExecutor;
        // The creator monitors' preview thumbnails are analysed on a thread of their own, also shut
        // down in onDestroy.
        activity.monitorExecutor = Executors.newSingleThreadExecutor();
        // A failed film roll restore is only logged, and filmRoll keeps whatever it held before.
        try {
            filmRoll = new LibraryMigration(this);
        } catch (IOException exception) {
            Log.e("MMFilmRoll", "Unable to restore Film Roll projects", exception);
        }
        // The frame stacks its children bottom to top: overlay, permission view, top panel, bottom
        // controls and, on a fresh start, the splash. In the layout params below, -1 is
        // MATCH_PARENT and -2 is WRAP_CONTENT.
        FrameLayout contentFrame = new FrameLayout(activity);
        contentFrame.setBackgroundColor(Color.BLACK);

        CameraOverlayView overlay = new CameraOverlayView(activity);
        activity.overlayView = overlay;
        // The same overlay is read as viewfinder (the session's readers) and overlay (MainActivity's).
        activity.viewfinder = overlay;
        activity.overlay = overlay;
        // Its privacy shield shows from the start, until the preview's first frame (CameraController).
        activity.indicatorEnabled = activity.indicatorState.flagOne = activity.indicatorState.flagTwo = true;
        // The preview's TextureView is also the session's previewView, which the creator monitors
        // sample (PreviewSurfaceListener) and the quick controls' sliders post their settle step on.
        activity.textureView = activity.previewView = overlay.previewTexture;
        // The exposure control draws the exposure readout ("A" and the value).
        activity.exposureIndicator = overlay.exposureButton;
        activity.focusRing = overlay.focusHighlight;
        activity.statusText = activity.statusView = overlay.countLabel;
        // The shutter's view is disabled while the self-timer counts down or a dual shot (its long
        // press) is taken, and the hint label tells why a capture cannot start
        // (ToolbarActions.onShutterPressed, CameraTask, PreviewOverlayAction 8).
        activity.cancelButton = activity.captureButton = overlay.shutterButton;
        activity.hintText = overlay.hintLabel;
        overlay.controller = new ToolbarActions(activity);
        UiContract toolbarHandler = new UiContract(11, activity);
        overlay.contextMenuView.setListener(toolbarHandler);
        contentFrame.addView(activity.overlayView, new FrameLayout.LayoutParams(-1, -1));

        activity.permissionView = new CameraPermissionView(activity, new MainActivityAction(activity, 10), new MainActivityAction(activity, 5), new MainActivityAction(activity, 6));
        contentFrame.addView(activity.permissionView, new FrameLayout.LayoutParams(-1, -1));

        activity.overlayView.addOnLayoutChangeListener(new LayoutChangeListener(1, activity));
        // Posted so it runs on a later pass of the UI loop instead of during this construction.
        activity.overlayView.post(new MainActivityAction(activity, 7));

        // Touch state shared between the scale detector, the exposure updater and the touch listener.
        final float[] touchDown = new float[2];
        final float[] touchLast = new float[2];
        final float[] zoomStart = new float[1];
        final float[] exposureStart = new float[1];
        final long[] swipeStartTime = new long[1];
        final boolean[] verticalSwipe = new boolean[1];
        final boolean[] longPressActive = new boolean[1];
        final boolean[] twoFingerGesture = new boolean[1];
        final boolean[] tapPending = new boolean[1];
        final boolean[] horizontalSwipe = new boolean[1];
        final boolean[] exposureGesture = new boolean[1];
        final boolean[] focusLocked = new boolean[1];
        final boolean[] doubleTapPending = new boolean[1];
        final boolean[] zoomActive = new boolean[1];

        // The scale listener is built before the updater exists, so it receives this holder and
        // the updater is stored into it afterwards. Each touch value above is a one-element array
        // so that the detector, updater and touch listener all read and write the same state.
        final Runnable[] exposureUpdater = new Runnable[1];
        // textureView here is the field just set from overlay.previewTexture, so this code must
        // stay after that assignment.
        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(activity, new ZoomGestureListener(activity, zoomActive, twoFingerGesture, exposureUpdater, textureView, horizontalSwipe));
        exposureUpdater[0] = new ExposureUpdater(activity, verticalSwipe, longPressActive, twoFingerGesture, zoomActive, swipeStartTime, zoomStart, touchDown, horizontalSwipe, exposureGesture,
                focusLocked, touchLast, exposureStart, textureView);
        textureView.setOnTouchListener(new CameraTouchListener(activity, touchDown, touchLast, swipeStartTime, verticalSwipe, longPressActive, twoFingerGesture, tapPending, horizontalSwipe, exposureGesture,
                focusLocked, exposureStart, doubleTapPending, zoomActive, exposureUpdater, zoomStart, scaleDetector));

        // The top panel is built in full now but added GONE; the rows inside it change only their
        // visibility.
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(10));
        panel.setBackgroundColor(Color.argb(185, 8, 8, 8));

        TextView panelTitle = new TextView(activity);
        panelTitle.setText(R.string.app_name);
        panelTitle.setTextColor(Color.WHITE);
        panelTitle.setTextSize(20f);
        panelTitle.setGravity(Gravity.CENTER);
        panel.addView(panelTitle, new LinearLayout.LayoutParams(-1, activity.dp(34)));

        activity.passwordButton = activity.createButton(activity.getString(R.string.password));
        activity.passwordButton.setOnClickListener(new MainActivityClickListener(activity, 4));
        panel.addView(activity.passwordButton, new LinearLayout.LayoutParams(-1, activity.dp(42)));

        LinearLayout secretRow = new LinearLayout(activity);
        secretRow.setGravity(Gravity.CENTER_VERTICAL);
        activity.secretInput = new EditText(activity);
        ViewUtils.applyInputType(activity.secretInput, 11);
        activity.secretInput.setHint(R.string.secret_uppercase);
        activity.secretInput.setTextColor(Color.WHITE);
        activity.secretInput.setHintTextColor(Color.LTGRAY);
        activity.secretInput.setBackgroundColor(Color.argb(205, 38, 38, 38));
        secretRow.addView(activity.secretInput, new LinearLayout.LayoutParams(0, activity.dp(42), 1f));

        activity.secretOptionsButton = activity.createButton("⋯");
        activity.secretOptionsButton.setTextSize(22f);
        activity.secretOptionsButton.setOnClickListener(new MainActivityClickListener(activity, 5));
        LinearLayout.LayoutParams secretOptionsParams = new LinearLayout.LayoutParams(activity.dp(48), activity.dp(42));
        secretOptionsParams.setMargins(activity.dp(8), 0, 0, 0);
        secretRow.addView(activity.secretOptionsButton, secretOptionsParams);
        panel.addView(secretRow, new LinearLayout.LayoutParams(-1, activity.dp(42)));

        activity.presetSpinner = new Spinner(activity);
        activity.presetSpinner.setVisibility(View.GONE);
        activity.presetSpinner.setOnTouchListener(new TouchDispatcher(9, activity));
        activity.presetSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(activity, 2));
        panel.addView(activity.presetSpinner, new LinearLayout.LayoutParams(-1, activity.dp(40)));

        activity.cameraSpinner = new Spinner(activity);
        activity.cameraSpinner.setOnLongClickListener(new RevealOnLongClick(activity, 0));
        panel.addView(activity.cameraSpinner, new LinearLayout.LayoutParams(-1, activity.dp(44)));

        activity.recipeSpinner = new Spinner(activity);
        activity.recipeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(activity, 3));
        panel.addView(activity.recipeSpinner, new LinearLayout.LayoutParams(-1, activity.dp(42)));

        activity.resolutionSpinner = new Spinner(activity);
        activity.resolutionSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(activity, 4));
        panel.addView(activity.resolutionSpinner, new LinearLayout.LayoutParams(-1, activity.dp(40)));

        activity.dayActionsRow = new LinearLayout(activity);
        activity.dayActionsRow.setVisibility(View.GONE);
        activity.copyDayButton = activity.createButton(activity.getString(R.string.copy_a_day));
        activity.copyDayButton.setOnClickListener(new MainActivityClickListener(activity, 6));
        activity.dayActionsRow.addView(activity.copyDayButton, new LinearLayout.LayoutParams(0, activity.dp(40), 1f));

        activity.pasteButton = activity.createButton(activity.getString(R.string.paste));
        activity.pasteButton.setOnClickListener(new MainActivityClickListener(activity, 7));
        LinearLayout.LayoutParams pasteDayParams = new LinearLayout.LayoutParams(0, activity.dp(40), 1f);
        pasteDayParams.setMargins(activity.dp(6), 0, activity.dp(6), 0);
        activity.dayActionsRow.addView(activity.pasteButton, pasteDayParams);

        activity.focusPointButton = activity.createButton(activity.getString(R.string.focus_point));
        activity.focusPointButton.setOnClickListener(new MainActivityClickListener(activity, 8));
        activity.dayActionsRow.addView(activity.focusPointButton, new LinearLayout.LayoutParams(0, activity.dp(40), 1f));
        panel.addView(activity.dayActionsRow, new LinearLayout.LayoutParams(-1, activity.dp(40)));

        activity.cameraSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(activity, 0));
        activity.populateSelectors();

        activity.secretInput.addTextChangedListener(new ActivityTextWatcher(activity, 1));
        activity.lensSpinner = new Spinner(activity);
        activity.lensSpinner.setVisibility(View.GONE);
        panel.addView(activity.lensSpinner, new LinearLayout.LayoutParams(-1, activity.dp(42)));

        activity.openUrlButton = activity.createButton(activity.getString(R.string.open_url));
        activity.openUrlButton.setVisibility(View.GONE);
        activity.openUrlButton.setOnClickListener(new MainActivityClickListener(activity, 9));
        panel.addView(activity.openUrlButton, new LinearLayout.LayoutParams(-1, activity.dp(42)));

        activity.copyInfoButton = activity.createButton(activity.getString(R.string.copy_information));
        activity.copyInfoButton.setOnClickListener(new MainActivityClickListener(activity, 10));
        panel.addView(activity.copyInfoButton, new LinearLayout.LayoutParams(-1, activity.dp(40)));

        LinearLayout controlsPanel = new LinearLayout(activity);
        controlsPanel.setOrientation(LinearLayout.VERTICAL);
        controlsPanel.setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(8));
        controlsPanel.setBackgroundColor(Color.argb(220, 24, 24, 24));

        LinearLayout exposureRow = new LinearLayout(activity);
        exposureRow.setGravity(Gravity.CENTER_VERTICAL);
        exposureRow.addView(activity.createLabel("EV"), new LinearLayout.LayoutParams(activity.dp(46), activity.dp(38)));
        activity.exposureSeekBar = new SeekBar(activity);
        // The EV bar starts with a maximum of 0, so it has a single position until a maximum is
        // set.
        activity.exposureSeekBar.setMax(0);
        activity.exposureSeekBar.setOnSeekBarChangeListener(new ZoomSeekListener(activity, 0));
        exposureRow.addView(activity.exposureSeekBar, new LinearLayout.LayoutParams(0, activity.dp(38), 1f));
        activity.exposureLabel = activity.createLabel("0.0");
        activity.exposureLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        exposureRow.addView(activity.exposureLabel, new LinearLayout.LayoutParams(activity.dp(52), activity.dp(38)));
        controlsPanel.addView(exposureRow);

        LinearLayout zoomRow = new LinearLayout(activity);
        zoomRow.setGravity(Gravity.CENTER_VERTICAL);
        zoomRow.addView(activity.createLabel(activity.getString(R.string.zoom_uppercase)), new LinearLayout.LayoutParams(activity.dp(46), activity.dp(38)));
        activity.zoomSeekBar = new SeekBar(activity);
        // Zoom bar positions run from 0 to 1000, and the label starts at 1.0x.
        activity.zoomSeekBar.setMax(1000);
        activity.zoomSeekBar.setOnSeekBarChangeListener(new ZoomSeekListener(activity, 1));
        zoomRow.addView(activity.zoomSeekBar, new LinearLayout.LayoutParams(0, activity.dp(38), 1f));
        activity.zoomLabel = activity.createLabel("1.0x");
        activity.zoomLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        zoomRow.addView(activity.zoomLabel, new LinearLayout.LayoutParams(activity.dp(52), activity.dp(38)));
        controlsPanel.addView(zoomRow);

        LinearLayout whiteBalanceRow = new LinearLayout(activity);
        whiteBalanceRow.setGravity(Gravity.CENTER_VERTICAL);
        whiteBalanceRow.addView(activity.createLabel("WB"), new LinearLayout.LayoutParams(activity.dp(46), activity.dp(38)));
        activity.whiteBalanceSpinner = new Spinner(activity);
        activity.whiteBalanceSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(activity, 5));
        whiteBalanceRow.addView(activity.whiteBalanceSpinner, new LinearLayout.LayoutParams(0, activity.dp(38), 1f));
        activity.autoWhiteBalanceButton = activity.createButton(activity.getString(R.string.auto_uppercase));
        activity.autoWhiteBalanceButton.setOnClickListener(new ClickActionListener(3, activity));
        whiteBalanceRow.addView(activity.autoWhiteBalanceButton, new LinearLayout.LayoutParams(activity.dp(76), activity.dp(38)));
        controlsPanel.addView(whiteBalanceRow);

        activity.controlsPanel = controlsPanel;
        // The manual controls start hidden inside the already hidden panel.
        controlsPanel.setVisibility(View.GONE);
        panel.addView(activity.controlsPanel, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout actionRow = new LinearLayout(activity);
        View closeButton = activity.createButton(activity.getString(R.string.close_uppercase));
        closeButton.setOnClickListener(new MainActivityClickListener(activity, 11));
        actionRow.addView(closeButton, new LinearLayout.LayoutParams(0, activity.dp(44), 1f));
        View advancedButton = activity.createButton(activity.getString(R.string.cancel_uppercase));
        advancedButton.setOnClickListener(new MainActivityClickListener(activity, 0));
        LinearLayout.LayoutParams advancedParams = new LinearLayout.LayoutParams(0, activity.dp(44), 1f);
        advancedParams.setMargins(activity.dp(8), 0, 0, 0);
        actionRow.addView(advancedButton, advancedParams);
        panel.addView(actionRow, new LinearLayout.LayoutParams(-1, activity.dp(44)));

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        panel.setVisibility(View.GONE);
        contentFrame.addView(panel, panelParams);

        LinearLayout codePanel = new LinearLayout(activity);
        codePanel.setGravity(Gravity.CENTER);
        codePanel.setOrientation(LinearLayout.VERTICAL);
        codePanel.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(16));
        codePanel.setBackgroundColor(Color.argb(210, 8, 8, 8));

        LinearLayout controlsRow = new LinearLayout(activity);
        controlsRow.setGravity(Gravity.CENTER);
        activity.galleryButton = activity.createButton("Gallery");
        activity.galleryButton.setOnClickListener(new MainActivityClickListener(activity, 1));
        controlsRow.addView(activity.galleryButton, new LinearLayout.LayoutParams(0, activity.dp(56), 1f));

        // This bottom shutter starts disabled.
        activity.shutterButton = activity.createButton("●");
        activity.shutterButton.setTextSize(34f);
        activity.shutterButton.setEnabled(false);
        activity.shutterButton.setOnClickListener(new MainActivityClickListener(activity, 2));
        LinearLayout.LayoutParams shutterParams = new LinearLayout.LayoutParams(activity.dp(84), activity.dp(70));
        shutterParams.setMargins(activity.dp(16), 0, activity.dp(16), 0);
        controlsRow.addView(activity.shutterButton, shutterParams);

        activity.switchButton = activity.createButton("⇄");
        activity.switchButton.setTextSize(28f);
        activity.switchButton.setOnClickListener(new MainActivityClickListener(activity, 3));
        controlsRow.addView(activity.switchButton, new LinearLayout.LayoutParams(0, activity.dp(56), 1f));
        codePanel.addView(controlsRow, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout.LayoutParams codeParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        // The bottom control row is also added GONE.
        codePanel.setVisibility(View.GONE);
        contentFrame.addView(codePanel, codeParams);

        // updateUi runs before setContentView, so the frame is shown in its first updated state.
        activity.updateUi();
        setContentView(contentFrame);

        int splashStyle = CameraHudView.DEFAULT_VARIANT;
        // The splash is shown only on a fresh start. A recreated activity, which has a non-null
        // bundle, goes straight to the preview.
        CameraHudView splashView = bundle == null ? new CameraHudView(contentFrame.getContext()) : null;
        if (splashView != null) {
            contentFrame.addView(splashView, new ViewGroup.LayoutParams(-1, -1));
            Runnable removeSplash = splashView.dismissRunnable;
            // Without the feature, the splash is drawn complete and removed after 120 ms. With it,
            // progress animates from 0.08 to 1 over 340 ms, and removal at 420 ms leaves it fully
            // drawn for 80 ms.
            if (!splashView.hasFeature) {
                splashView.progress = 1f;
                splashView.invalidate();
                splashView.postDelayed(removeSplash, 120L);
            } else {
                splashView.animator = ValueAnimator.ofFloat(0.08f, 1f);
                splashView.animator.setDuration(340L);
                splashView.animator.setInterpolator(new LinearInterpolator());
                splashView.animator.addUpdateListener(new AnimatorUpdateDispatcher(8, splashView));
                splashView.animator.start();
                splashView.postDelayed(removeSplash, 420L);
            }
        }
        // Null on recreation; onDestroy dismisses it when it is set.
        splashOverlay = splashView;

        CallbackDispatcher systemBarListener = new CallbackDispatcher(7, this);
        CameraPhotoUtils.setupEdgeToEdge(getWindow(), systemBarListener, false);

        previewController = new CameraController(this, textureView, this);
        rotationState = new RotationState(getWindowManager().getDefaultDisplay().getRotation(), false);
        // The display rotation in degrees is negated and wrapped into 0..359. Example: if
        // toDegrees gives 90, then -90 % 360 is -90, plus 360 is 270, and 270 % 360 stays 270. A
        // value of 0 stays 0.
        previewController.setDisplayOrientation((-OrientationMath.toDegrees(rotationState.rotation) % 360 + 360) % 360);
        textureView.addOnLayoutChangeListener(new LayoutChangeListener(0, this));
        // The saved camera for the current mode is selected before the surface listener is
        // attached. The launch intent is handled only after settings are refreshed.
        selectCamera(videoMode ? videoCameraId : photoCameraId);
        textureView.setSurfaceTextureListener(new PreviewSurfaceListener(this, 0));

        refreshSettings();
        handleIntent(getIntent());
        refreshPreviewState();
    }

    /**
     * True only in photo mode with the camera whose id is mm_camera_m3d.
     */
    public final boolean isM3dMode() {
        CameraModel selectedCamera = selectedCamera();
        return !videoMode && selectedCamera != null && "mm_camera_m3d".equals(selectedCamera.id);
    }

    /**
     * The settings a capture ran with: the requested ones, with the flash state and zoom ratio the
     * camera reports in their place when the result carries them.
     */
    public final CaptureSettings mergeSettings(CaptureResult result, CaptureSettings requested) {
        if (result == null || requested == null) {
            return requested;
        }
        boolean flash = requested.flash;
        Integer flashState = result.get(CaptureResult.FLASH_STATE);
        if (flashState != null) {
            // A reported flash state overrides the request, so a requested flash that did not fire
            // is recorded as off.
            flash = flashState == CaptureResult.FLASH_STATE_FIRED;
        }
        float zoom = requested.zoom;
        // CONTROL_ZOOM_RATIO exists from API 30. Below that, or when the result lacks it, the
        // requested zoom stays. Example: a requested 2.0 with a reported 1.8 records 1.8.
        if (Build.VERSION.SDK_INT >= 30) {
            Float ratio = result.get(CaptureResult.CONTROL_ZOOM_RATIO);
            if (ratio != null) {
                zoom = ratio;
            }
        }
        // Timer, exposure and recipe are carried over unchanged into a new CaptureSettings, and
        // requested itself is left as it was.
        return new CaptureSettings(flash, requested.timerSeconds, requested.exposure, zoom, requested.recipeId);
    }

    /** The overlay caption of a capture result: its settings as describeSettings words them. */
    public final String buildThumbnail(CaptureResult result, CaptureSettings settings) {
        return describeSettings(settings);
    }

    /** Keeps result as the latest one and shows its caption on the overlay. */
    public final void showThumbnail(CaptureResult result, String caption) {
        // lastResult is kept even when the overlay is not built yet.
        lastResult = result;
        if (overlayView != null) {
            overlayView.setCaption(caption);
        }
    }

    /**
     * cameraInfo is read from the controller on the calling thread, or is null without a
     * controller. The result, settings and that info then reach the UI thread in a UiTaskRunnable
     * (kind 0).
     */
    public final void deliverCaptureResult(CaptureResult captureResult, CaptureSettings captureSettings) {
        CameraController preview = previewController;
        final CameraInfo cameraInfo = preview == null ? null : preview.cameraInfo;
        runOnUiThread(new UiTaskRunnable(this, cameraInfo, captureResult, captureSettings, 0));
    }

    /**
     * The pending capture is finished first, then the failure is logged and a CameraTask (kind 3)
     * carries the reason to the UI thread.
     */
    public final void reportCaptureFailure(String reason, String detail) {
        finishCapture(pendingCapture);
        Log.e("MMM3D", "capture_failure reason=" + reason + " detail=" + detail);
        runOnUiThread(new CameraTask(3, this, reason));
    }

    /**
     * Hands a texture event to the UI thread in a CameraTask (kind 6).
     */
    public final void postTextureEvent(TextureEvent event) {
        runOnUiThread(new CameraTask(6, this, event));
    }

    /**
     * Enables the shutter from shared state, and in M3D mode also sets the support message that
     * says why capture is off. It does nothing before the shutter button exists.
     */
    public final void updateCaptureButton() {
        if (shutterButton == null) {
            return;
        }
        // ready requires that no countdown, capture, import, recording, camera switch or burst is
        // in progress, and that fewer than two saves are unfinished, so one save may still run.
        // waiting also requires the controller to report the preview ready.
        final boolean ready = !timerRunning && pendingCapture == null && pendingImport == null && activeRecording == null
                && pendingSaves < 2 && !switchingCamera && !burstActive;
        final boolean waiting = previewController != null && previewController.isPreviewReady();
        // Video additionally requires at least one entry in videoTargets, and its support message
        // is cleared.
        if (videoMode) {
            overlayView.setSupportMessage(null);
            shutterButton.setEnabled(ready && waiting && !videoTargets.isEmpty());
            return;
        }
        if (!isM3dMode()) {
            overlayView.setSupportMessage(null);
            shutterButton.setEnabled(ready && waiting);
            return;
        }
        // M3D is stricter: no unfinished save at all and no pendingCancel. Example: pendingSaves 1
        // enables the shutter for a normal photo but not for M3D.
        final boolean canCapture = ready && waiting && pendingSaves == 0 && pendingCancel == null;
        FlagState support;
        // During the depth check, or before depthSupport exists, capture is off with the checking
        // code. When depth is supported, availability equals canCapture. Otherwise the recorded
        // reason is used, or d3d_capture_backend_unavailable when there is none.
        if (checkingDepthSource || depthSupport == null) {
            support = new FlagState("d3d_checking_depth_source", false);
        } else if (depthSupport.supported) {
            support = new FlagState(null, canCapture);
        } else {
            String reason = (String) depthSupport.reason;
            support = new FlagState(reason == null ? "d3d_capture_backend_unavailable" : reason, false);
        }
        shutterButton.setEnabled(support.available);
        CharSequence message = null;
        // The message appears only when everything else would allow capture, so a busy shutter
        // shows no depth explanation. The status text is emptied while the message shows.
        if (canCapture && !support.available) {
            message = "d3d_checking_depth_source".equals(support.reason)
                    ? getText(R.string.m3d_checking_depth_source)
                    : getUnavailableMessage(support.reason);
            statusText.setText("");
        }
        overlayView.setSupportMessage(message);
    }

    /**
     * Brings the viewfinder back after onResume, or when startup finishes while the activity is
     * resumed. A full resume reloads stores and lists; a fast resume skips that.
     */
    public final void resumeSession() {
        long resumeStarted = SystemClock.elapsedRealtime();
        // fastResumePending is consumed here. When it was set, the reload block below is skipped
        // and the resume time is logged at the end.
        boolean fastResume = fastResumePending;
        fastResumePending = false;
        viewfinderActive = true;
        memoryTrimmed = false;
        if (!FloatingSession.isActive(this)) {
            pauseCapture();
        }
        if (!fastResume) {
            ActiveDaysStore activeDays = new ActiveDaysStore(this);
            // The day set is copied because the set that getStringSet returns must not be
            // modified. It is written back only when today's yyyy-MM-dd date, in the default time
            // zone, is new. Example: a second resume on the same day writes nothing.
            synchronized (ActiveDaysStore.LOCK) {
                HashSet<String> days = new HashSet<>(((SharedPreferences) activeDays.preferences).getStringSet("activeDays", new HashSet<>()));
                long now = System.currentTimeMillis();
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                format.setTimeZone(TimeZone.getDefault());
                if (days.add(format.format(new Date(now)))) {
                    ((SharedPreferences) activeDays.preferences).edit().putStringSet("activeDays", days).apply();
                }
            }
            // app_open is tracked on every full resume. The refresh (kind 0) is queued only with
            // consent, and a RuntimeException from telemetry is ignored.
            try {
                Telemetry telemetry = Telemetry.getInstance(this);
                telemetry.trackBatch(Collections.singletonList(new TrackedEvent("app_open", Collections.emptyMap(), null, 0L)));
                if (CameraStateUtils.hasPrivacyConsent(telemetry.context)) {
                    RefreshTask refreshTask = new RefreshTask(telemetry, 0);
                    telemetry.executor.execute(refreshTask);
                }
            } catch (RuntimeException ignored) {
            }
            // Film roll projects, stored preferences and settings are rebuilt from storage on each
            // full resume. A failed film roll refresh is only logged.
            try {
                filmRoll = new LibraryMigration(this);
            } catch (IOException exception) {
                Log.e("MMFilmRoll", "Unable to refresh Film Roll projects", exception);
            }
            storedPreferences = preferenceStore.load();
            activityState = activityHelper.loadSettings();
            restorePreviewState();
            updateRecipeList();
            updateCameraList();
            refreshSettings();
            updateUi();
            MainActivity activity = (MainActivity) this;
            ExecutorService service = activity.refreshExecutor;
            if (service != null && !service.isShutdown()) {
                // Each queued refresh takes a new number from refreshGeneration. The executor may
                // shut down between the isShutdown check and execute, and catching
                // RejectedExecutionException covers that.
                int generation = activity.refreshGeneration.incrementAndGet();
                try {
                    service.execute(new IndexedTask(activity, generation, 12));
                } catch (RejectedExecutionException ignored) {
                }
            }
            refreshPreviewState();
        }
        // Sensors resume on both the fast and the full path.
        resumeSensors();
        // With CAMERA granted, the permission view's settings and suppression flags are reset
        // before the camera opens. Without it, only the permission text is set and no camera is
        // opened.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            CameraPermissionView view = permissionView;
            if (view != null) {
                view.needsSettings = false;
                view.suppressed = false;
                view.updateState(view.showRationale, view.microphoneBanner);
            }
            previewController.openCamera();
        } else {
            statusText.setText(R.string.camera_permission);
        }
        // The deferred UI task and the benefits dialog check run on every resume, after the camera
        // step.
        scheduleDeferredUi();
        updateFocusOverlay();
        if (fastResume) {
            Log.i("MMPickerPerf", "viewfinder_fast_resume_ms=" + (SystemClock.elapsedRealtime() - resumeStarted));
        }
    }

    /**
     * Removing before posting collapses repeated calls into one run 550 ms after the last call.
     * Without a window or decor view, nothing is scheduled.
     */
    public final void scheduleDeferredUi() {
        View decor = getWindow() == null ? null : getWindow().getDecorView();
        if (decor == null) {
            return;
        }
        decor.removeCallbacks(deferredUiTask);
        decor.postDelayed(deferredUiTask, 550L);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Any finger-down while no benefits dialog exists marks the gate dismissed. The touch is
        // still dispatched normally.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN && pendingDialog == null) {
            final PromptThrottle gate = ProBenefitsDialog.store;
            synchronized (gate) {
                gate.dismissed = true;
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Handles the pro benefits dialog. An existing dialog is dismissed once the entitlement is
     * active, and otherwise un-paused. When there is none, dialogRunnable is posted once if the
     * gate allows showing it now.
     */
    public final void updateFocusOverlay() {
        if (pendingDialog != null) {
            if (proStatus.isEntitlementActive()) {
                pendingDialog.dismiss();
                pendingDialog = null;
                return;
            }
            pendingDialog.setPaused(false);
            return;
        }
        if (!dialogScheduled && ProBenefitsDialog.store.canShow(System.currentTimeMillis())) {
            dialogScheduled = true;
            getWindow().getDecorView().postDelayed(dialogRunnable, 0L);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6150) {
            onboardingShown = false;
            if (resultCode == RESULT_OK) {
                String key = MMOnboardingActivity.SESSION_TOKEN;
                SharedPreferences preferences = getSharedPreferences("mm-onboarding", MODE_PRIVATE);
                // Onboarding counts as done only when it returned OK and its completion was
                // stored. Any other outcome finishes the activity.
                if (preferences.getInt("completedVersion", 0) >= 1) {
                    continueStartup(savedState);
                    return;
                }
            }
            finish();
            return;
        }
        // Maps request codes to kinds: 2003 is 1 (a picked uri handled on importExecutor), 2005 is
        // 2 (document import), 2006 is 3 (picker), 2008 is 4 (film roll), 2009 is 5, 2010 is 6
        // (permission screen), and any other code is 7. Kinds 5 and 7, like kind 1 without an OK
        // result, lead to no action here.
        int requestKind = requestCode == 2003 ? 1
                : requestCode == 2005 ? 2
                : requestCode == 2006 ? 3
                : requestCode == 2008 ? 4
                : requestCode == 2009 ? 5
                : requestCode == 2010 ? 6 : 7;
        // The permission screen's result code is not checked. isTorchEnabled is set either way, so
        // the rerun goes straight to initializeCamera.
        if (requestKind == 6) {
            isRecordingVideo = false;
            isTorchEnabled = true;
            continueStartup(savedState);
            return;
        }
        // The processing text is set on the UI thread before the uri is handed to importExecutor
        // in a CameraTask (kind 25).
        if (requestKind == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            final MainActivity activity = (MainActivity) this;
            activity.statusText.setText(R.string.processing);
            activity.importExecutor.execute(new CameraTask(25, activity, uri));
            return;
        }
        if (requestKind == 2) {
            CaptureRecord pending = imageReader;
            // The pending import (ToolbarActions.startDocumentImport's request) is consumed even
            // when the picker was cancelled, so a stale request is never reused.
            imageReader = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null && pending != null) {
                Uri uri = data.getData();
                final MainActivity activity = (MainActivity) this;
                if (uri != null) {
                    // A persistable read grant is requested so the uri stays readable for the
                    // background import. A SecurityException, thrown when the provider offers no
                    // such grant, is ignored.
                    try { activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {}
                    // pendingSaves rises before the work is queued, so the shutter check and UI
                    // count the import as an unfinished save right away.
                    activity.pendingSaves++;
                    activity.updateCaptureButton();
                    activity.updateUi();
                    activity.refreshPreviewState();
                    activity.importExecutor.execute(new androidx.emoji2.text.j_2(activity, uri, pending, 21));
                }
            } else {
                updateUi();
            }
        } else if (requestKind == 3) {
            long applyStarted = SystemClock.elapsedRealtime();
            // A result that arrives while the activity is not resumed marks the next resume as
            // fast. The picker snapshot is retaken either way, and a cancel restores the previous
            // selection.
            fastResumePending = !isForeground;
            pickerSnapshot = snapshotPicker();
            if (resultCode == RESULT_OK && data != null) {
                selectCameraAndRecipe(data.getStringExtra("com.mm.camera.extra.PICKER_CAMERA_ID"),
                        data.getStringExtra("com.mm.camera.extra.PICKER_RECIPE_ID"));
            } else {
                restoreSelection();
            }
            Log.i("MMPickerPerf", "viewfinder_result_apply_ms=" + (SystemClock.elapsedRealtime() - applyStarted));
        } else if (requestKind == 4 && resultCode == RESULT_OK && data != null) {
            selectCameraAndRecipe(data.getStringExtra("com.mm.camera.film_roll.camera_id"),
                    data.getStringExtra("com.mm.camera.film_roll.preset_id"));
        }
    }

    /**
     * Back is ignored while the benefits dialog shows or before the camera is initialized. An open
     * overlay panel is closed before the activity may go back.
     */
    @Override
    public final void onBackPressed() {
        if (pendingDialog != null && pendingDialog.isShowing()) {
            return;
        }
        if (!cameraReady) {
            return;
        }
        if (overlayView != null && overlayView.backgroundView.getVisibility() == View.VISIBLE) {
            overlayView.dismissPanel();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        CameraPhotoUtils.applyImmersiveWindow(getWindow(), false);
        // Kept for the continueStartup reruns that onActivityResult makes after onboarding or the
        // permission screen.
        savedState = bundle;
        // With consent, startup continues at once. Otherwise only the consent dialog built below
        // is shown, and continueStartup is not called here.
        if (CameraStateUtils.hasPrivacyConsent(this)) {
            continueStartup(bundle);
            return;
        }
        // Without consent only a blank host and the privacy consent dialog are shown.
        FrameLayout consentPage = new FrameLayout(this);
        consentPage.setBackgroundColor(Color.BLACK);
        consentPage.setTag("privacy.consent.gate");
        setContentView(consentPage);

        // The same UiContract goes to both the accept and the reject listener.
        UiContract styleGuard = new UiContract(1, this);
        int surfaceColor = ViewFactory.SURFACE_COLOR;
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPaddingRelative(ViewFactory.dpToPx(this, 24), ViewFactory.dpToPx(this, 24), ViewFactory.dpToPx(this, 24), ViewFactory.dpToPx(this, 18));
        int dividerColor = ViewFactory.DIVIDER_COLOR;
        card.setBackground(ViewFactory.createRoundedDrawable(this, surfaceColor, 8, dividerColor));

        ImageView appIcon = new ImageView(this);
        appIcon.setImageResource(2131558400);
        appIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        appIcon.setBackground(ViewFactory.createRoundedDrawable(this, 0, 8, 0));
        appIcon.setClipToOutline(true);
        appIcon.setContentDescription(null);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewFactory.dpToPx(this, 62), ViewFactory.dpToPx(this, 62));
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(appIcon, iconParams);

        TextView title = ViewFactory.createTextView(this, 2131690603, 24, Color.WHITE, 1);
        title.setGravity(Gravity.CENTER);
        title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        LinearLayout.LayoutParams titleParams = ViewFactory.createMatchWrapParams();
        titleParams.topMargin = ViewFactory.dpToPx(this, 18);
        card.addView(title, titleParams);

        View accentBar = new View(this);
        int accentColor = ViewFactory.ACCENT_COLOR;
        accentBar.setBackground(ViewFactory.createRoundedDrawable(this, accentColor, 2, 0));
        LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(ViewFactory.dpToPx(this, 34), ViewFactory.dpToPx(this, 3));
        accentParams.gravity = Gravity.CENTER_HORIZONTAL;
        accentParams.topMargin = ViewFactory.dpToPx(this, 14);
        accentParams.bottomMargin = ViewFactory.dpToPx(this, 18);
        card.addView(accentBar, accentParams);

        // The scroll area's height is the display height minus 455 dp, kept between 84 and 220 dp.
        // Example: a display 700 dp tall leaves 245 dp, which is cut to 220. One 500 dp tall
        // leaves 45 dp, which rises to 84.
        int availableHeight = getResources().getDisplayMetrics().heightPixels - ViewFactory.dpToPx(this, 455);
        int maxHeight = Math.max(ViewFactory.dpToPx(this, 84), Math.min(ViewFactory.dpToPx(this, 220), availableHeight));
        MaxHeightScrollView scrollView = new MaxHeightScrollView(this, maxHeight);
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int secondaryTextColor = ViewFactory.TEXT_SECONDARY;
        TextView summary = ViewFactory.createTextView(this, 2131690596, 15, secondaryTextColor, 0);
        summary.setGravity(Gravity.START);
        summary.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        summary.setLineSpacing(ViewFactory.dpToPx(this, 3), 1.08F);
        body.addView(summary, ViewFactory.createMatchWrapParams());
        TextView identifiersTitle = ViewFactory.createTextView(this, 2131690599, 14, Color.WHITE, 1);
        LinearLayout.LayoutParams identifiersTitleParams = ViewFactory.createMatchWrapParams();
        identifiersTitleParams.topMargin = ViewFactory.dpToPx(this, 14);
        body.addView(identifiersTitle, identifiersTitleParams);
        TextView identifiers = ViewFactory.createTextView(this, 2131690597, 13, secondaryTextColor, 0);
        identifiers.setTag("privacy.consent.deviceIdentifiers");
        identifiers.setLineSpacing(ViewFactory.dpToPx(this, 2), 1.06F);
        LinearLayout.LayoutParams identifiersParams = ViewFactory.createMatchWrapParams();
        identifiersParams.topMargin = ViewFactory.dpToPx(this, 6);
        body.addView(identifiers, identifiersParams);

        LinearLayout links = new LinearLayout(this);
        links.setOrientation(LinearLayout.VERTICAL);
        links.setBackground(ViewFactory.createRoundedDrawable(this, ViewFactory.BACKGROUND_COLOR, 8, 0));
        // The privacy and terms items run ActionTask3 kinds 0 and 1 when chosen.
        TextView privacyLink = ViewFactory.createMenuItem(this, 2131690823, "privacy.consent.privacyLink", new ActionTask3(this, 0));
        links.addView(privacyLink, ViewFactory.createMatchWrapParams());
        View linkDivider = new View(this);
        linkDivider.setBackgroundColor(dividerColor);
        links.addView(linkDivider, new LinearLayout.LayoutParams(-1, ViewFactory.dpToPx(this, 1)));
        TextView termsLink = ViewFactory.createMenuItem(this, 2131690871, "privacy.consent.termsLink", new ActionTask3(this, 1));
        links.addView(termsLink, ViewFactory.createMatchWrapParams());

        scrollView.addView(body, ViewFactory.createMatchWrapParams());
        card.addView(scrollView, ViewFactory.createMatchWrapParams());
        LinearLayout.LayoutParams linksParams = ViewFactory.createMatchWrapParams();
        linksParams.topMargin = ViewFactory.dpToPx(this, 20);
        card.addView(links, linksParams);

        // This local label hides the statusText field inside this method. It starts GONE and is
        // handed to the accept listener.
        TextView statusText = ViewFactory.createTextView(this, 2131690602, 13, ViewFactory.ACCENT_LIGHT_COLOR, 0);
        statusText.setGravity(Gravity.CENTER);
        statusText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        statusText.setVisibility(View.GONE);
        LinearLayout.LayoutParams statusParams = ViewFactory.createMatchWrapParams();
        statusParams.topMargin = ViewFactory.dpToPx(this, 14);
        card.addView(statusText, statusParams);

        View divider = new View(this);
        divider.setBackgroundColor(dividerColor);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, ViewFactory.dpToPx(this, 1));
        dividerParams.topMargin = ViewFactory.dpToPx(this, 20);
        dividerParams.bottomMargin = ViewFactory.dpToPx(this, 16);
        card.addView(divider, dividerParams);

        TextView acceptButton = ViewFactory.createButton(this, 2131690595, Color.WHITE, accentColor, "privacy.consent.accept");
        acceptButton.setMinHeight(ViewFactory.dpToPx(this, 54));
        card.addView(acceptButton, ViewFactory.createMatchWrapParams());
        TextView rejectButton = ViewFactory.createButton(this, 2131690601, ViewFactory.TEXT_SECONDARY, 0, "privacy.consent.reject");
        rejectButton.setMinHeight(ViewFactory.dpToPx(this, 48));
        LinearLayout.LayoutParams rejectParams = ViewFactory.createMatchWrapParams();
        rejectParams.topMargin = ViewFactory.dpToPx(this, 4);
        card.addView(rejectButton, rejectParams);

        FrameLayout dialogFrame = new FrameLayout(this);
        dialogFrame.setPadding(ViewFactory.dpToPx(this, 1), ViewFactory.dpToPx(this, 1), ViewFactory.dpToPx(this, 1), ViewFactory.dpToPx(this, 1));
        dialogFrame.addView(card, new FrameLayout.LayoutParams(-1, -2));

        // Neither back nor an outside touch cancels the dialog, and key events go to
        // BackKeyListener.
        AlertDialog consentDialog = new AlertDialog.Builder(this).setView(dialogFrame).create();
        consentDialog.setCancelable(false);
        consentDialog.setCanceledOnTouchOutside(false);
        consentDialog.setOnKeyListener(new BackKeyListener());

        acceptButton.setOnClickListener(new PrivacyConsentClickListener(acceptButton, rejectButton, privacyLink, termsLink, statusText, this, consentDialog, styleGuard));
        rejectButton.setOnClickListener(new app.camera.ClickActionListener(0, consentDialog, styleGuard));
        consentDialog.show();

        // The width is the screen width minus 40 dp, capped at 420 dp. Example: a screen 360 dp
        // wide gives 320 dp. The height wraps its content.
        Window window = consentDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.82f;
            window.setAttributes(params);
            window.setGravity(Gravity.CENTER);
            int width = getResources().getDisplayMetrics().widthPixels - ViewFactory.dpToPx(this, 40);
            window.setLayout(Math.min(ViewFactory.dpToPx(this, 420), width), -2);
        }
        // Kept so onDestroy can dismiss it.
        privacyDialog = consentDialog;
    }

    @Override
    public final void onDestroy() {
        // These steps run even when the camera was never initialized: a pending location request
        // is answered with location_cancelled, the dialog task is removed, both dialogs are
        // dismissed and the floating session is released.
        LocationCapture locationCapture = ((MainActivity) this).locationCapture;
        if (locationCapture != null) {
            locationCapture.deliver(null, "location_cancelled");
        }
        getWindow().getDecorView().removeCallbacks(dialogRunnable);
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
        if (hideController != null) {
            hideController.reset();
        }
        FloatingSession.release(this);
        if (privacyDialog != null) {
            privacyDialog.dismiss();
            privacyDialog = null;
        }
        // Everything after this exists only once initializeCamera has run.
        if (!cameraReady) {
            super.onDestroy();
            return;
        }
        cancelCountdown();
        if (splashOverlay != null) {
            splashOverlay.dismiss();
            splashOverlay = null;
        }
        releaseEncoders();
        MainActivity activity = (MainActivity) this;
        activity.queuedFrame = null;
        activity.frameQueued = false;
        stopLevel();
        MediaExporter cancel = pendingCancel;
        if (cancel != null) {
            ((AtomicBoolean) cancel.host).set(true);
        }
        if (previewRecorder != null) {
            previewRecorder.release();
            previewRecorder = null;
        }
        if (audioMonitor != null) {
            audioMonitor.stop();
            audioMonitor.release();
            audioMonitor = null;
        }
        CameraController preview = previewController;
        // The labeled block lets an already released controller skip the whole release. Under the
        // controller's lock it is marked released and inactive, both generation counters advance
        // and the watchdog is cancelled, all before the camera thread is touched.
        releasePreview:
        if (preview != null) {
            Handler handler;
            HandlerThread thread;
            synchronized (preview) {
                if (preview.released) {
                    break releasePreview;
                }
                preview.released = true;
                preview.previewActive = false;
                preview.sessionGeneration += 1L;
                preview.frameGeneration += 1L;
                handler = preview.cameraHandler;
                if (handler != null) {
                    handler.removeCallbacks(preview.watchdog);
                }
                preview.watchdogScheduled = false;
                thread = preview.cameraThread;
            }
            // The camera is closed on its own thread; fall back to closing it here when that thread is gone.
            CountDownLatch latch = new CountDownLatch(1);
            if (handler == null || !handler.post(new CameraTask(13, preview, latch))) {
                preview.closeCamera(true);
                latch.countDown();
            }
            // onDestroy waits at most two seconds for the close. On timeout it logs and continues,
            // and an interrupt is re-asserted rather than swallowed.
            try {
                if (!latch.await(2L, TimeUnit.SECONDS)) {
                    Log.e("MMPreviewGeometry", "Timed out releasing camera preview resources");
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            // Readers, the executor and both outputs are released only after the close attempt.
            // The thread fields are cleared under the lock before the thread is asked to quit.
            if (preview.depthReader != null) {
                preview.depthReader.close();
            }
            if (preview.jpegReader != null) {
                preview.jpegReader.close();
            }
            preview.executor.shutdownNow();
            CameraController.releaseQuietly(preview.primaryOutput);
            CameraController.releaseQuietly(preview.secondaryOutput);
            synchronized (preview) {
                preview.cameraThread = null;
                preview.cameraHandler = null;
            }
            if (thread != null) {
                thread.quitSafely();
            }
        }
        if (importExecutor != null) {
            importExecutor.shutdownNow();
        }
        if (renderExecutor != null) {
            renderExecutor.shutdownNow();
        }
        // The SoundPool reference and the ready ids are cleared before release, and a
        // RuntimeException from release is ignored.
        CollageShutter shutter = shutterSound;
        if (shutter != null) {
            SoundPool soundPool = (SoundPool) shutter.soundPoolOrShots;
            shutter.soundPoolOrShots = null;
            ((HashSet) shutter.readySoundIdsOrSelection).clear();
            if (soundPool != null) {
                try {
                    soundPool.release();
                } catch (RuntimeException ignored) {
                }
            }
        }
        // The pool is copied and cleared under its lock, and each renderer is closed outside the
        // lock. A failing close does not stop the others.
        GlMasterRenderer[] pooledGlMasters;
        synchronized (activity.rendererPoolLock) {
            pooledGlMasters = (GlMasterRenderer[]) activity.rendererPool.toArray(new GlMasterRenderer[0]);
            activity.rendererPool.clear();
        }
        for (GlMasterRenderer renderer : pooledGlMasters) {
            try {
                renderer.close();
            } catch (RuntimeException ignored) {
            }
        }
        if (refreshExecutor != null) {
            refreshExecutor.shutdownNow();
        }
        if (auxExecutor != null) {
            auxExecutor.shutdownNow();
        }
        if (activity.monitorExecutor != null) {
            activity.monitorExecutor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces getIntent in every case but is handled only after
        // initialization. Before that, initializeCamera handles getIntent at its end, which is
        // then this intent.
        setIntent(intent);
        if (cameraReady) {
            handleIntent(intent);
        }
    }

    @Override
    public final void onPause() {
        // Removing the posted task and clearing dialogScheduled lets a later updateFocusOverlay
        // schedule it again. A dialog already up is paused. Leaving with none marks the gate
        // dismissed, but only after initialization.
        getWindow().getDecorView().removeCallbacks(dialogRunnable);
        dialogScheduled = false;
        if (pendingDialog != null) {
            pendingDialog.setPaused(true);
        } else if (cameraReady) {
            final PromptThrottle gate = ProBenefitsDialog.store;
            synchronized (gate) {
                gate.dismissed = true;
            }
        }
        // Cleared even before initialization, so a startup that finishes while paused does not
        // resume the session.
        isForeground = false;
        if (!cameraReady) {
            super.onPause();
            return;
        }
        viewfinderActive = false;
        cancelCountdown();
        if (!FloatingSession.isActive(this)) {
            pauseCapture();
        }
        releaseEncoders();
        MainActivity activity = (MainActivity) this;
        activity.queuedFrame = null;
        activity.frameQueued = false;
        stopLevel();
        cancelFocus();
        LocationCapture locationCapture = activity.locationCapture;
        if (locationCapture != null) {
            locationCapture.deliver(null, "location_cancelled");
        }
        pauseSensors();
        // Counted only after the cameraReady check, so pauses before initialization are not
        // counted.
        pauseCount++;
        previewStarted = false;
        if (overlayView != null) {
            overlayView.focusHighlight = null;
            overlayView.invalidate();
            overlayView.stopAnimations();
        }
        // A pending flagged request is dropped together with livePhotoPending. Other pending
        // requests are kept.
        if (pendingCapture != null && pendingCapture.flagged) {
            pendingCapture = null;
            livePhotoPending = false;
        }
        // With cameraReady set, the controller was created in initializeCamera. Under its lock the
        // preview is marked inactive, both generations advance and the watchdog is cancelled.
        // PreviewPostTask (kind 10) is then posted to the camera thread when a handler exists.
        CameraController preview = previewController;
        Handler handler;
        synchronized (preview) {
            preview.previewActive = false;
            preview.sessionGeneration += 1L;
            preview.frameGeneration += 1L;
            handler = preview.cameraHandler;
            if (handler != null) {
                handler.removeCallbacks(preview.watchdog);
            }
            preview.watchdogScheduled = false;
        }
        if (handler != null) {
            handler.post(new PreviewPostTask(preview, 10));
        }
        // A recording not waiting on the timer is handed to MainActivityAction (kind 0) on the UI
        // thread. A running timer is stopped instead, leaving the shutter disabled with the busy
        // text. The two branches never both run.
        if (activeRecording != null && !timerRunning) {
            activity.runOnUiThread(new MainActivityAction(activity, 0));
        }
        if (timerRunning) {
            timerRunning = false;
            shutterButton.setEnabled(false);
            statusText.setText(R.string.busy);
            updateUi();
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FloatingSession.onPermissionResult(this, requestCode);
        // 2001 opens the camera and 2002 starts location updates, each only when granted. A denied
        // 2001 skips the first check and reaches the last branch, and a denied 2002 does nothing.
        if (requestCode == 2001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            previewController.openCamera();
            updateUi();
        } else if (requestCode == 2002 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else if (requestCode == 2004) {
            // An empty result, as from a cancelled request, counts as denied. Audio is turned off
            // and an active recording records appliedAudio false with the denial reason. Recording
            // continues in either case.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                recordAudio = false;
                updateAudioToggle();
                if (activeRecording != null && recordingTracker != null) {
                    recordingTracker.recordValue(activeRecording.id, "appliedAudio", "false");
                    recordingTracker.recordValue(activeRecording.id, "audioDegradationReason", "record_audio_permission_denied");
                }
            }
            updateUi();
            continueRecording();
        } else if (requestCode == 2007) {
            // Storage access is checked again through hasStoragePermission instead of being read
            // from grantResults.
            if (!hasStoragePermission()) {
                showStorageDenied();
            }
        } else if (requestCode == 2001) {
            statusText.setText(R.string.camera_permission);
            updateUi();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Set before the cameraReady check so that a startup finishing while resumed knows to call
        // resumeSession itself.
        isForeground = true;
        if (!cameraReady) {
            return;
        }
        resumeSession();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only RUNNING_LOW and higher levels count, and only while the viewfinder is active.
        // memoryTrimmed stays set until the next resumeSession.
        if (!cameraReady || !viewfinderActive || level < TRIM_MEMORY_RUNNING_LOW) {
            return;
        }
        memoryTrimmed = true;
        refreshPreviewState();
    }

    @Override
    public final void onUserLeaveHint() {
        if (!cameraReady) {
            super.onUserLeaveHint();
            return;
        }
        // Leaving the app pauses capture without the floating session check that onPause and
        // resumeSession make.
        pauseCapture();
        super.onUserLeaveHint();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus pauses capture unless the benefits dialog is showing or a floating session
        // is active.
        if (!hasFocus && viewfinderActive && (pendingDialog == null || !pendingDialog.isShowing()) && !FloatingSession.isActive(this)) {
            pauseCapture();
        }
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && viewfinderActive) {
            FocusActionState actionState = this.focusActionState;
            Integer action = null;
            // A tracked action is delivered at most once: the first focus gain after it is ready
            // marks it delivered and passes it on. Every other time applyPendingAction gets null.
            if (actionState.tracking) {
                actionState.hadFocus = true;
                if (actionState.actionReady && !actionState.actionDelivered) {
                    actionState.actionDelivered = true;
                    action = actionState.pendingAction;
                }
            }
            applyPendingAction(action);
            updateFocusOverlay();
        }
    }

    /**
     * updateUi, refreshPreviewState and refreshSettings are the resync hooks this class calls
     * after startup, resume, activity results and permission results.
     */
    public abstract void updateUi();

    public abstract void refreshPreviewState();

    public abstract void refreshSettings();

    public abstract void restorePreviewState();

    public abstract void restoreSelection();

    public abstract void updateRecipeList();

    public abstract void updateCameraList();

    public abstract void selectCamera(String cameraId);

    /**
     * Called with the picker's or the film roll's extras, and getStringExtra returns null for an
     * absent extra.
     */
    public abstract void selectCameraAndRecipe(String cameraId, String recipeId);

    public abstract CameraModel selectedCamera();

    /**
     * Its result is stored in pickerSnapshot at startup and after each picker result.
     */
    public abstract Object snapshotPicker();

    /**
     * reportCaptureFailure passes pendingCapture here, which may be null.
     */
    public abstract void finishCapture(LocationRequest request);

    /**
     * Called by resumeSession and onPause unless a floating session is active, and by
     * onUserLeaveHint and focus loss under the conditions there.
     */
    public abstract void pauseCapture();

    public abstract void pauseSensors();

    public abstract void resumeSensors();

    public abstract void cancelCountdown();

    public abstract void cancelFocus();

    public abstract void releaseEncoders();

    public abstract void stopLevel();

    public abstract void updateAudioToggle();

    public abstract void continueRecording();

    public abstract boolean hasStoragePermission();

    public abstract void showStorageDenied();

    /**
     * Receives null when no focus action is due.
     */
    public abstract void applyPendingAction(Integer action);

    public abstract void dismissDialog();

    public abstract void showMessage(CharSequence text);

    public abstract boolean isBusy();

    public abstract void setBrightness(float value);

    public abstract void refreshCaptureControls();

    public abstract void updateShutterState();

    public abstract void updateCaptureState();

    public abstract byte[] renderJpeg(byte[] jpeg, boolean mirror, LocationSnapshot location, double timestampSeconds) throws IOException;

    public abstract void saveBitmap(CameraModel model, Bitmap bitmap);
}
