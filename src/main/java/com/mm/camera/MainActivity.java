package com.mm.camera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraDevice;
import android.location.LocationManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.camera.BaseCameraSession;
import app.camera.CameraBaseActivity;
import app.camera.CameraCapabilities3;
import app.camera.CameraConfig;
import app.camera.CameraController;
import app.camera.CameraInfo;
import app.camera.CameraAssistSettings;
import app.camera.CameraFeatures;
import app.camera.CameraModel;
import app.camera.CollageShutter;
import app.camera.LibraryMigration;
import app.camera.MonitorRegistry;
import app.camera.CameraMediaUtils;
import app.camera.CameraOption;
import app.camera.CaptureOptions;
import app.camera.PrefsStore;
import app.camera.QuickControlsView;
import app.camera.CameraOverlayView;
import app.camera.CameraPermissionView;
import app.camera.CameraPreset;
import app.camera.CameraPresets;
import app.camera.CameraSettings;
import app.camera.CaptureFormat;
import app.camera.CaptureMetadata;
import app.camera.FilmFilterSettings;
import app.camera.CaptureSession;
import app.camera.CaptureSettings;
import app.camera.ControlKind;
import app.camera.DevelopedRawFrame;
import app.camera.ExifData;
import app.camera.FlagState;
import app.camera.FocusPoint;
import app.camera.FrameChoice;
import app.camera.FrameGate;
import app.camera.FilmRollLibrary;
import app.camera.FilmRollProject;
import app.camera.HalfCollageComposer;
import app.camera.AccessorySelection;
import app.camera.LensAccessory;
import app.camera.core.WorkflowHolder;
import app.camera.MediaExporter;
import app.camera.MediaItem4;
import app.camera.PhotoPipeline;
import app.camera.LibraryView;
import app.camera.LocationCapture;
import app.camera.LocationRequest;
import app.camera.LocationSnapshot;
import app.camera.SaveReadyCheck;
import app.camera.NegativeResult;
import app.camera.OverlayState;
import app.camera.PhotoMode;
import app.camera.PresetPreferences;
import app.camera.PresetSettingsStore;
import app.camera.PreviewStats;
import app.camera.PromptState;
import app.camera.RecipeChoice;
import app.camera.SaveTarget;
import app.camera.SettingsSheet;
import app.camera.SettingsStore;
import app.camera.ShotSettings;
import app.camera.ValueOption;

import com.mm.camera.filtercore.MMFilterCore;

import preset.PresetHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The camera screen and the app's launcher. CameraBaseActivity gates startup and builds the UI;
 * this class holds the screen's state and fills CameraSessionBase's hooks: the camera
 * controller, exposure, zoom, presets, capture and its save.
 */
public final class MainActivity extends CameraBaseActivity {
    // Read by other classes to make sure this class is loaded; the values carry no meaning
    // beyond the request code the preset import returns under.
    public static final int REQUEST_CODE = 2003;
    public static final int initMarker = 1;
    public static final int captureMode = 1;

    // Camera models registered by kind ("photo" or "video"), keyed by model id.
    public static final Map<String, CameraModel> MODELS = new LinkedHashMap<>();
    public static final Map<String, String> MODEL_KINDS = new LinkedHashMap<>();
    public static final Map<String, CameraPreset> PRESETS = new LinkedHashMap<>();

    static {
        for (CameraPreset preset : CameraPresets.presets) {
            PRESETS.put(preset.id, preset);
        }
    }

    // Controller and views.
    public CameraController cameraController;
    public CameraOverlayView overlay;
    public LibraryView galleryView;
    public View contentView;
    public View captureButton;
    public TextView hintView;
    public TextView statusView;
    public TextView recordIndicator;
    public TextView exposureValueText;
    public TextView exposureLabel;
    public TextView zoomLabel;
    public View exposureIndicator;
    public View controlsView;
    public Object focusRing;
    public EditText secretInput;
    public Button passwordButton;
    public Button secretOptionsButton;
    public Button copyDayButton;
    public Button pasteButton;
    public Button focusPointButton;
    public Button openUrlButton;
    public Button copyInfoButton;
    public Button autoWhiteBalanceButton;
    public LinearLayout dayActionsRow;
    public LinearLayout controlsPanel;
    public Spinner presetSpinner;
    public Spinner cameraSpinner;
    public Spinner resolutionSpinner;
    public Spinner lensSpinner;
    public Spinner whiteBalanceSpinner;
    public Spinner aspectSpinner;
    public Spinner primarySpinner;
    public Spinner modeSpinner;
    public Spinner formatSpinner;
    public Spinner exposureSpinner;
    public SettingsSheet settingsSheet;
    public Object proPromptDialog;
    public Object openDialog;
    public Object statusPanel;

    // Lifecycle and request state.
    public boolean active;
    public boolean uiActive;
    public boolean finishing;
    public boolean transitioning;
    public boolean permissionPending;
    public boolean touchHeld;
    public boolean awaitingCapture;
    public boolean captureFinished;
    public boolean recordingActive;
    public boolean audioRequested;
    public boolean cameraSelectionPending;
    public boolean promptAccepted;
    public boolean updatingAspect;
    public boolean accessoryClearOptionShown;
    public boolean indicatorEnabled;
    public boolean locationResolved;
    public boolean thumbnailPending;
    public final FrameGate frameGate = new FrameGate();
    public boolean firstFrameHandled;
    public boolean scopeAnalysisPending;
    public boolean mirrorPreview;
    public boolean showGrid;
    public boolean isDualShot;
    public boolean isFrontCamera;
    public boolean frontFacing;
    public boolean operationRunning;
    public boolean operationQueued;
    public boolean frameQueued;
    public boolean captureArmed;
    public boolean isGridVisible;
    public int pendingCount;
    public int pendingCaptureCount;
    public int exposureRequestId;
    public int exposureUpdateToken;
    public int whiteBalanceUpdateToken;
    public int monitorGeneration;
    public int scopeRequestId;
    public int sensitivity;
    public int jpegQuality;
    public int cameraMode;
    public long captureRequestId;
    public long lastSaveTime;
    public long lastThumbnailTime;
    public float maxZoom = 1f;
    public float zoomRatio = 1f;
    public Object zoomRange;
    public Object activeOperation;
    public Object pendingSession;
    public Object queuedFrame;
    public Object lastDeliveryPacket;
    public Object lastLocationRequest;
    public PromptState pendingPrompt;
    public LocationCapture locationCapture;
    public CaptureSession captureSession;
    /** The G-HALF dual-shot store: the first shot waits here for the second (GHalfShutterTask). */
    public final app.camera.GhalfCapture photoStore = new app.camera.GhalfCapture();
    /** What the filtered recording in progress was started with; its file is published with it (UiTaskRunnable 5). */
    public app.camera.CaptureConfig pendingVideoConfig;
    /** The DNG negative of the still being saved (RAW on), handed to the library with it. */
    public byte[] capturedNegative;
    public final AtomicInteger previewRequestCounter = new AtomicInteger();
    public final AtomicInteger refreshGeneration = new AtomicInteger();
    public final Object rendererPoolLock = new Object();
    public final ArrayList rendererPool = new ArrayList();
    public ExecutorService monitorExecutor;

    // Camera, recipe and preset selection.
    public String photoRecipeId;
    public String videoRecipeId;
    public String selectedCameraId;
    public String recipeId;
    public String lastCaptureName;
    public String selection;
    public String activeSelection;
    public String selectedPreset;
    public String defaultCameraId = "mm_camera_mclassic";
    public String defaultRecipeId;
    public String dualCameraId = "mm_camera_g_half";
    public String dualRecipeId;
    public String frontCameraId = "1";
    public String backCameraId = "0";
    public String targetLens = "0";
    public String defaultRecipe;
    public String currentSystemLocale;
    public ValueOption selectedFocalLength;
    public final List focalLengthOptions = new ArrayList();
    public final List accessoryOptions = new ArrayList();
    public final Map<String, Float> zoomByCamera = new LinkedHashMap<>();
    public final PresetPreferences presetPreferences = new PresetPreferences();
    public PresetSettingsStore presetSettings;
    // The lens accessory values ("<model>.lens", "<model>.lens_variant_<kind>", ...) that the camera picker saves
    public MediaExporter lensSettings;

    // Settings. The camera settings document (LibraryMigration) is read through several names,
    // all pointing at defaultSettings, and written back through prefsStore.
    public LibraryMigration settings;
    public LibraryMigration mSwitch_style;
    public LibraryMigration prefs;
    public PrefsStore settingsWriter;
    public PrefsStore mutex_double;
    public CameraAssistSettings assistSettings;
    public CameraAssistSettings overlaySettings;
    public CameraFeatures cameraParams;
    public CameraFeatures negativeSettings;
    public SettingsStore frontCamera;
    public CollageShutter mediaStore;
    public CameraController preview;
    public app.editor.WorkspaceSession session;
    public MonitorRegistry monitorRegistry;
    public OverlayState currentSettings;
    public FlagState indicatorState = new FlagState();

    /** Registers a camera model under a kind ("photo" or "video") so findModel can resolve it. */
    public final void registerCameraMode(CameraModel model, String kind) {
        if (model == null) {
            return;
        }
        synchronized (MODELS) {
            MODELS.put(model.id, model);
            MODEL_KINDS.put(model.id, kind);
        }
    }

    /** The registered model with this id, or null. */
    public static CameraModel findModel(String id) {
        if (id == null) {
            return null;
        }
        synchronized (MODELS) {
            return MODELS.get(id);
        }
    }

    /** The known preset with this id, or null for a null or unknown id. */
    public static CameraPreset resolvePreset(String id) {
        if (id == null) {
            return null;
        }
        synchronized (PRESETS) {
            return PRESETS.get(id);
        }
    }

    /**
     * M Half: the filter core composes the two half frames, first then second, into one frame
     * (long edge at most 4096), which is encoded as JPEG.
     */
    public static byte[] composeHalfSource(byte[] first, byte[] second) throws IOException {
        Bitmap left = BitmapFactory.decodeByteArray(first, 0, first.length);
        Bitmap right = BitmapFactory.decodeByteArray(second, 0, second.length);
        if (left == null || right == null) {
            throw new IOException("M Half source frame cannot be decoded");
        }
        Bitmap composed = null;
        try {
            composed = MMFilterCore.composeMHalf(left, right, 4096);
            return HalfCollageComposer.encodeJpeg(composed);
        } finally {
            left.recycle();
            right.recycle();
            if (composed != null) {
                composed.recycle();
            }
        }
    }

    // ---- UI helpers used while building the screen ----

    public final int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    public final Button createButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.argb(205, 38, 38, 38));
        return button;
    }

    public final TextView createLabel(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER_VERTICAL);
        return label;
    }

    /**
     * Fills the camera spinner from the registered photo models, and for the overlay's actions
     * (PreviewOverlayAction 8, the shutter's long press) the mode spinner with the running mode's
     * models, each on the current choice.
     */
    public final void populateSelectors() {
        List<CameraModel> photoModels = new ArrayList<>();
        List<CameraModel> modeModels = new ArrayList<>();
        String kind = videoMode ? "video" : "photo";
        synchronized (MODELS) {
            for (Map.Entry<String, CameraModel> entry : MODELS.entrySet()) {
                if ("photo".equals(MODEL_KINDS.get(entry.getKey()))) {
                    photoModels.add(entry.getValue());
                }
                if (kind.equals(MODEL_KINDS.get(entry.getKey()))) {
                    modeModels.add(entry.getValue());
                }
            }
        }
        android.widget.ArrayAdapter<CameraModel> adapter = new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_item, photoModels);
        cameraSpinner.setAdapter(adapter);
        for (int i = 0; i < photoModels.size(); i++) {
            if (photoModels.get(i).id.equals(photoCameraId)) {
                cameraSpinner.setSelection(i, false);
                break;
            }
        }
        if (modeSpinner == null) {
            modeSpinner = new Spinner(this);
        }
        modeSpinner.setAdapter(new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modeModels));
        String currentId = videoMode ? videoCameraId : photoCameraId;
        for (int i = 0; i < modeModels.size(); i++) {
            if (modeModels.get(i).id.equals(currentId)) {
                modeSpinner.setSelection(i, false);
                break;
            }
        }
    }

    /**
     * The overlay's modes follow the current model and the open camera: a video model's toolbar
     * (refreshPanelItems finds its modes by the model's label) and its still from a long press on
     * the shutter (a dual shot, PreviewOverlayAction 8); double exposure on the two-source camera
     * (ClickActionListener 9); the negative button on a camera that keeps a negative
     * (CameraFeatures); the mirror button on the front camera (ToolbarActions.toggleMirrorFrontCamera).
     */
    public final void refreshCameraModes() {
        CameraModel model = currentCameraModel();
        isDualShot = videoMode;
        if (overlay == null || model == null) {
            return;
        }
        overlay.videoMode = videoMode;
        // The toolbar's video state: the model's own buttons laid out and drawn, the level choice
        // of its stabilization button, the long press's still and the video shutter.
        overlay.expanded = overlay.useCustomButtons = videoMode;
        overlay.lastLabel = videoMode ? model.label : null;
        overlay.cameraStateListener = cameraController == null ? null : cameraController.cameraInfo;
        overlay.doubleExposureAllowed = CameraMediaUtils.isTwoSourceProfile(model.id);
        // The toolbar gives the double exposure button its slot (blurBounds) on that camera.
        overlay.hasSecondModeButton = overlay.doubleExposureAllowed;
        overlay.hasThirdControl = CameraFeatures.isSupportedFormat(model.id);
        // The negative button takes a press while the camera's negative settings are loaded
        // (struck through while off), and is lit while the camera keeps a negative.
        overlay.galleryPending = overlay.hasThirdControl && cameraParams != null;
        overlay.galleryAvailable = overlay.galleryPending && cameraParams.isSaveNegative(model.id);
        overlay.showFocusButton = frontFacing;
        overlay.flipButton2.setVisibility(overlay.showFocusButton ? View.VISIBLE : View.GONE);
        overlay.negativeButton.setVisibility(overlay.hasThirdControl ? View.VISIBLE : View.GONE);
        overlay.refreshPanelItems();
        overlay.updateVisibility();
        overlay.requestLayout();
        overlay.invalidate();
    }

    public final void updateUi() {
        refreshUi();
    }

    public final void refreshUi() {
        updateControls();
        updateCaptureButton();
    }

    public final void refreshControls() {
        updateControls();
    }

    /** A preview frame arrived while the camera's preview is stopped: the shutter shows it. */
    public final void onPreviewStopped() {
        updateControls();
    }

    /** A preview frame was drawn; code is the armed gate's pending code once its change shows. */
    public final void onPreviewFrame(Integer code) {
        if (code != null) {
            frameGate.armed = false;
            frameGate.pendingCode = null;
            updateControls();
        }
    }

    /** The first preview frame is on screen: a capture armed before it can go now. */
    public final void onFirstFrame() {
        updateControls();
    }

    /** The creator settings HUD was closed; the controls show the settings it left. */
    public final void onSettingsDismissed(Object source) {
        refreshControls();
    }

    /**
     * Refreshes the controls, and takes the photo the shutter armed (see initCamera): the
     * toolbar's shutter arms a capture and then calls this at once, or after the self-timer.
     */
    public final void updateControls() {
        showAccessoryButton();
        // The creator overlays that are on are the monitors that want the preview's frames
        // (PreviewSurfaceListener samples them while there are any): as the settings reach the
        // screen (refreshSettings) and as the creator HUD's own toggles change them (TaskDispatcher 5).
        if (monitorRegistry != null && shutterQueue != null) {
            monitorRegistry.targets.clear();
            if (shutterQueue.enabled) {
                monitorRegistry.targets.addAll(shutterQueue.enabledOverlays);
            }
        }
        int megapixels = settings == null ? 0 : (int) Math.round(settings.getNumber("photoResolutionMegapixels"));
        if (overlay != null && (overlay.autoMode != flashMode || overlay.flashOn != (flashMode != 0)
                || overlay.focusIndex != frameCount || overlay.meterIndex != megapixels)) {
            // The flash button draws the mode the toolbar stepped to (ToolbarActions.cycleGridMode),
            // the timer glyph's badge the self-timer's seconds (ToolbarActions.toggleTimerDelay),
            // the photo output pill the chosen resolution (SettingsClickListener).
            overlay.autoMode = flashMode;
            overlay.flashOn = flashMode != 0;
            overlay.focusIndex = frameCount;
            overlay.meterIndex = megapixels;
            overlay.invalidate();
        }
        if (overlay != null && overlay.afMode != sensitivity) {
            // The stabilization button's icon and label show the level picked
            // (ToolbarActions.setStabilizationLevel keeps it in sensitivity).
            overlay.afMode = sensitivity;
            overlay.refreshPanelItems();
            overlay.invalidate();
        }
        // The front camera's mirror setting (the mirror button, Settings' row): the button's accent
        // (mirrorEnabled) and the front camera's mirrored recording (mirrorPreview).
        boolean mirror = defaultSettings != null && defaultSettings.getFlag("mirrorFrontCamera");
        if (overlay != null && (mirrorPreview != mirror || overlay.mirrorEnabled != mirror)) {
            mirrorPreview = overlay.mirrorEnabled = mirror;
            overlay.invalidate();
        }
        // The badge shows the active film roll's remaining frames (activeIndex; -1 hides it).
        FilmRollProject roll = filmRoll == null ? null : filmRoll.findProject((String) filmRoll.state);
        int remaining = roll == null ? -1 : roll.getRemainingFrames();
        if (overlay != null && overlay.activeIndex != remaining) {
            overlay.activeIndex = remaining;
            overlay.updateHintVisibility();
            overlay.requestLayout();
            overlay.invalidate();
        }
        // The double exposure glyph's "1/2" badge shows while the first exposure is held.
        int held = 0;
        if (hideController != null) {
            synchronized (hideController) {
                held = hideController.owner != null ? 1 : 0;
            }
        }
        if (overlay != null && overlay.orientation != held) {
            overlay.orientation = held;
            overlay.invalidate();
        }
        if (captureArmed && isCaptureAllowed()) {
            captureArmed = false;
            takePicture();
        }
        if (shutterButton != null) {
            shutterButton.setEnabled(isCaptureAllowed());
        }
        if (exposureLabel != null) {
            exposureLabel.setText(String.format(Locale.US, "%+.1f", currentExposure()));
        }
        if (zoomLabel != null) {
            zoomLabel.setText(String.format(Locale.US, "%.1fx", currentZoom()));
        }
    }

    public final void updateButtons() {
        updateControls();
    }

    public final void updateCaptureControls() {
        updateCaptureButton();
    }

    public final void refreshCaptureState() {
        updateCaptureButton();
    }

    public final void refreshStatus() {
        updateControls();
    }

    public final void refreshZoomUi() {
        updateZoomUi();
    }

    public final void updateCameraUi() {
        updateControls();
    }

    public final void updateSummary() {
        updateControls();
    }

    public final void setControlsEnabled(boolean enabled) {
        if (shutterButton != null) {
            shutterButton.setEnabled(enabled && isCaptureAllowed());
        }
        if (switchButton != null) {
            switchButton.setEnabled(enabled);
        }
        if (galleryButton != null) {
            galleryButton.setEnabled(enabled);
        }
    }

    public final void setStatusText(String text) {
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    @Override
    public final void showMessage(CharSequence text) {
        if (text != null && text.length() > 0) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    public final void showStatusMessage(String message, Throwable cause, boolean persistent) {
        if (cause != null) {
            Log.w("MMCamera", message, cause);
        }
        setStatusText(message);
        if (!persistent) {
            showMessage(message);
        }
    }

    public final void showCameraError(String message, Exception exception) {
        reportError(message, exception, false);
    }

    public final void reportCameraError(String message, RuntimeException exception, boolean fatal) {
        reportError(message, exception, fatal);
    }

    public final void reportFailure(String message, Throwable throwable, boolean fatal) {
        reportError(message, throwable, fatal);
    }

    /** Logs the failure, shows it, and closes the camera when it is fatal. */
    public final void reportError(String message, Throwable throwable, boolean fatal) {
        Log.e("MMCamera", message, throwable);
        lastError = message;
        runOnUiThread(() -> {
            showError(message);
            if (fatal) {
                closeCamera();
            }
        });
    }

    public final void dismissDialog() {
        dismissDialogs();
    }

    // ---- Camera ----

    /**
     * The shutter was pressed: makes sure the camera is open and arms one capture, or in video
     * mode starts or stops the recording.
     */
    public final void initCamera() {
        if (videoMode) {
            // In video mode the shutter starts a recording, or stops the one in progress; without
            // the microphone permission it is asked for first (continueRecording follows).
            if (recording) {
                stopRecording();
            } else if (recordAudio && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {android.Manifest.permission.RECORD_AUDIO}, 2004);
            } else {
                startRecording();
            }
            return;
        }
        if (cameraController == null || !cameraController.isReady()) {
            openCamera();
        }
        captureArmed = true;
    }

    /**
     * The shutter of a dedicated-workflow camera opens its screen with the camera's frozen request:
     * the camera collage, or the ordered stills of a story camera; false for every other camera.
     */
    public final boolean openWorkflow() {
        CameraModel model = currentCameraModel();
        CameraOption option = model == null || selectedRecipeId == null ? null : model.findOption(selectedRecipeId);
        app.camera.StoryMode story = null;
        for (app.camera.StoryMode mode : app.camera.StoryMode.values()) {
            story = model != null && mode.assetName.equals(model.id) ? mode : story;
        }
        if (option == null || cameraController == null || story == null && !"dedicated_workflow".equals(model.workflow)) {
            return false;
        }
        long seed = System.nanoTime() & 0xffffffffL;
        String frozen = app.camera.CameraPhotoUtils.buildFrozenRequestJson(model.id, option.recipeId, story == null ? "photo" : "video",
                getAspectRatioKey(), cameraController.getStateHolder(), seed, System.currentTimeMillis(),
                recipeOptions.buildRecipe(model.id, option.id)).toString();
        startActivityForResult(story == null
                ? new Intent(this, CameraCollageActivity.class).putExtra("camera.collage.frozenRequest", frozen).putExtra("camera.collage.randomSeed", seed)
                : new Intent(this, OrderedStillsWorkflowActivity.class).putExtra("mm.workflow.kind", story.videoName).putExtra("mm.workflow.frozen-request", frozen), 2009);
        return true;
    }

    /** Submits a still capture with the current camera model, recipe, flash and options. */
    public final void takePicture() {
        if (openWorkflow()) {
            return;
        }
        CameraModel model = currentCameraModel();
        CameraOption option = model == null || selectedRecipeId == null ? null : model.findOption(selectedRecipeId);
        long sequence = System.nanoTime() & 0xffffffffL;
        String captureId = "capture-" + requestCounter.incrementAndGet() + "-" + sequence;
        if (cameraController != null) {
            // The phone's rotation is the gravity listener's (frameSink.setDeviceRotation).
            cameraController.flashMode = flashMode;
        }
        if (model == null || prefs == null || assistSettings == null) {
            onCaptureFailed(null);
            return;
        }
        // The same request slots as the shutter's long press (PreviewOverlayAction): label = capture
        // id, timeoutMs = sequence id, minDistance = timestamp (s), policy = prefs, sessionTag =
        // project, callbackSink = the model's lens accessory, pipeline = the recipe's options, finished = trial (CaptureTask skips publishing it).
        OverlayState state = cameraController == null ? null : cameraController.getStateHolder();
        FilmFilterSettings preset = recipeOptions.buildRecipe(model.id, option == null ? null : option.id);
        LocationSnapshot location = getOptions();
        LocationRequest request = new LocationRequest(model, option, state, captureId, sequence, System.currentTimeMillis() / 1000D,
                prefs, assistSettings, app.camera.CameraPhotoUtils.getCaptureStyleMode(assistSettings, shotSettings != null && shotSettings.supportsRawCapture),
                location, formatSettings(location), false, frontFacing && mirrorPreview, false, projectName, loadProfile(model.id), preset, trialMode,
                false, null, null);
        awaitFix(request);
        submitCapture(request);
    }

    public final void closeCameraSilently() {
        try {
            closeCamera();
        } catch (RuntimeException exception) {
            Log.w("MMCamera", "Camera close failed", exception);
        }
    }

    public final void onCameraError() {
        refreshPreview();
    }

    public final void refreshPreview() {
        if (cameraController != null && cameraController.isReady()) {
            startPreview();
        }
    }

    public final void refreshPreviewLayout() {
        if (overlay != null) {
            overlay.requestLayout();
        }
    }

    public final void refreshPreviewState() {
        if (previewController != null) {
            updateCaptureButton();
        }
    }

    public final void resetPreview(Object unused) {
        stopPreview();
        startPreview();
    }

    public final void resetCapture() {
        capturing = false;
        pendingRequest = null;
        updateControls();
    }

    /**
     * The shutter's long press handed its request on (PreviewOverlayAction 8, which then takes the
     * still of the request still pending): the controls show it.
     */
    public final void resetCaptureState() {
        updateControls();
    }

    public final void finishStaleCapture() {
        resetCapture();
    }

    public final void onPendingCaptureCleared() {
        updateCaptureButton();
    }

    public final void clearOperationProgress() {
        if (hintView != null) {
            hintView.setText("");
        }
    }

    public final boolean isRecordingNow() {
        return recording;
    }

    public final boolean isCaptureCurrent(DevelopedRawFrame frame) {
        return frame != null && !isFinishing() && !isDestroyed();
    }

    public final void releaseCapture(DevelopedRawFrame frame) {
        pendingCaptures = Math.max(0, pendingCaptures - 1);
        updateCaptureButton();
    }

    public final void stopBurstCapture() {
        if (timerController != null) {
            cancelTimer();
        }
    }

    public final void cancelTimer() {
        // A countdown that is cancelled takes no photo, and the shutter it disabled works again.
        if (timerEnabled) {
            captureArmed = false;
            if (cancelButton != null) {
                cancelButton.setEnabled(true);
            }
        }
        timerEnabled = false;
        if (viewfinder != null) {
            viewfinder.removeCallbacks(timeoutTask);
        }
    }

    /** Runs the countdown's capture unless a newer countdown replaced this one. */
    public final void scheduleTimedCapture(int token) {
        long delay = Math.max(0L, lastSaveTime - android.os.SystemClock.uptimeMillis());
        View anchor = viewfinder != null ? viewfinder : getWindow().getDecorView();
        anchor.postDelayed(() -> {
            if (token == jpegQuality && timerEnabled && !isFinishing()) {
                timerEnabled = false;
                if (cancelButton != null) {
                    cancelButton.setEnabled(true);
                }
                updateControls();
            }
        }, delay);
    }

    // ---- Zoom and exposure ----

    public final float getZoomLevel() {
        return currentZoom();
    }

    public final float getCurrentZoom() {
        return currentZoom();
    }

    public final float getMinZoom() {
        return 1f;
    }

    public final float getMaxZoom() {
        return maxZoom();
    }

    public final float toZoomLevel(float zoom) {
        return clampZoom(zoom);
    }

    public final void applyZoom(float zoom) {
        setZoom(zoom);
    }

    public final void setZoomFactor(float zoom) {
        setZoom(zoom);
    }

    public final void resetZoom() {
        setZoom(1f);
    }

    public final boolean hasCustomZoom() {
        return Math.abs(currentZoom() - 1f) > 0.001f;
    }

    @Override
    public final void setBrightness(float value) {
        if (viewfinder != null) {
            viewfinder.invalidate();
        }
    }

    public final List getPhotos() {
        return focalLengthOptions;
    }

    public final String resolveLens(ValueOption option, boolean customZoom) {
        // A front camera keeps its own lens; otherwise the back lens serves every focal option.
        return frontFacing ? frontCameraId : backCameraId;
    }

    public final void setExposure(float value, boolean fromUser) {
        applyExposure(value, fromUser);
    }

    public final void setExposureDrag(float value, boolean fromUser) {
        applyExposure(value, fromUser);
    }

    public final void setExposureValue(float value, boolean fromUser) {
        applyExposure(value, fromUser);
    }

    public final void applyExposureCompensation(float value, boolean fromUser) {
        applyExposure(value, fromUser);
    }

    public final String exposureKey() {
        return currentCameraId();
    }

    public final String getCameraId() {
        return currentCameraId();
    }

    // ---- Models, presets and selection ----

    public final CameraModel getActiveRecipe() {
        return currentCameraModel();
    }

    public final CameraModel getCurrentModel() {
        return currentCameraModel();
    }

    /** The profile an imported photo is framed in (ToolbarActions.startDocumentImport): the camera's aspect ratio. */
    public final String getProfileName() {
        return getAspectRatioKey();
    }

    public final String getAspectRatioKey() {
        CameraModel model = currentCameraModel();
        String key = model == null ? null : getSharedPreferences("mm-camera-aspects-v1", MODE_PRIVATE).getString(model.id, null);
        return key == null ? "3:4" : key;
    }

    public final CameraPreset currentPreset() {
        return resolvePreset(selectedPreset);
    }

    /** Presets that are neither hidden nor unknown, in registration order. */
    public final List<CameraPreset> visiblePresets() {
        List<CameraPreset> visible = new ArrayList<>();
        synchronized (PRESETS) {
            for (CameraPreset preset : PRESETS.values()) {
                if (!presetPreferences.hidden.contains(preset.id)) {
                    visible.add(preset);
                }
            }
        }
        return visible;
    }

    public final int visiblePresetCount() {
        return visiblePresets().size();
    }

    public final void selectNextPreset() {
        stepPreset(1);
    }

    public final void selectPreviousPreset() {
        stepPreset(-1);
    }

    private void stepPreset(int step) {
        List<CameraPreset> visible = visiblePresets();
        if (visible.isEmpty()) {
            return;
        }
        int index = 0;
        for (int i = 0; i < visible.size(); i++) {
            if (visible.get(i).id.equals(selectedPreset)) {
                index = i;
                break;
            }
        }
        selectedPreset = visible.get(Math.floorMod(index + step, visible.size())).id;
        refreshPresetList();
        savePresetPreferences();
    }

    public final void refreshPresetList() {
        if (presetSpinner == null) {
            return;
        }
        // The spinner holds the current camera's recipe options (the film roll button reads the selected one).
        CameraModel model = currentCameraModel();
        List<CameraOption> options = model == null ? Collections.emptyList() : java.util.Arrays.asList(model.options);
        presetSpinner.setAdapter(new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options));
        CameraOption selected = model == null || selectedRecipeId == null ? null : model.findOption(selectedRecipeId);
        presetSpinner.setSelection(Math.max(0, options.indexOf(selected)), false);
        presetSpinner.setVisibility(options.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final void savePresetPreferences() {
        presetPreferences.save(getSharedPreferences("mm-camera-presets-v1", MODE_PRIVATE), selectedPreset);
    }

    public final void openPresetSheet() {
        refreshPresetList();
        if (presetSpinner != null) {
            presetSpinner.performClick();
        }
    }

    public final void openQuickSettings() {
        showSettings();
    }

    public final void updateAudioState() {
        if (recordIndicator != null) {
            recordIndicator.setAlpha(audioRequested ? 1f : 0.5f);
        }
    }

    public final void prepareToLeave() {
        dismissDialogs();
        stopBurstCapture();
    }

    /** Reads the stored camera for this selection key and applies it. */
    public final void loadSelection(String cameraId) {
        if (cameraId == null) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("mm-camera-selection-v1", MODE_PRIVATE);
        photoCameraId = cameraId;
        photoRecipeId = preferences.getString("recipe." + cameraId, photoRecipeId);
        selection = cameraId;
    }

    public final void persistSelection() {
        getSharedPreferences("mm-camera-selection-v1", MODE_PRIVATE).edit()
                .putString("photoCameraIdentifier", photoCameraId)
                .putString("photoRecipeIdentifier", photoRecipeId)
                .putString("videoCameraIdentifier", videoCameraId)
                .putString("videoRecipeIdentifier", videoRecipeId)
                .apply();
    }

    public final void applyRecipeDefaults() {
        selectedRecipeId = photoRecipeId;
    }

    public final void refreshRecipeList() {
        updateRecipeUi();
    }

    public final void updateRecipeLabel() {
        updateRecipeUi();
    }

    public final void updateCameraLabel() {
        CameraModel model = currentCameraModel();
        if (model != null && statusText != null) {
            statusText.setText(displayNameFor(model));
        }
    }

    public final void updateResolutionLabel() {
        updateControls();
    }

    public final void updateLevelOverlay() {
        updateLevelIndicator();
    }

    public final void onInputTextChanged() {
        if (secretInput != null && passwordButton != null) {
            passwordButton.setEnabled(secretInput.getText().length() > 0);
        }
    }

    public final void handleLongPress() {
        if (dayActionsRow != null) {
            dayActionsRow.setVisibility(dayActionsRow.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    // ---- Location ----

    public final boolean hasLocationPermission() {
        return checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0
                || checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0;
    }

    public final boolean isLocationEnabled() {
        return locationEnabled && hasLocationPermission();
    }

    public final void handleLocationDenied() {
        locationEnabled = false;
        showMessage(getText(R.string.camera_permission));
    }

    public final void handleLocationRequest(Object requestId) {
        if (hasLocationPermission()) {
            startLocationUpdates();
        }
    }

    public final void finishLocationRequest(Object requestId) {
        locationResolved = true;
        updateLocationState();
    }

    public final void updateLocationState() {
        updateCaptureButton();
    }

    // ---- Capture ----

    /** Saves the processed photo and counts it in. */
    public final void onPhotoCaptured(byte[] jpeg, CaptureMetadata metadata, NegativeResult negative, DevelopedRawFrame frame, app.catalog.CameraCatalog evidence, long timestamp) {
        processPhoto(jpeg, metadata, negative, frame, evidence, timestamp);
    }

    @Override
    public final void processPhoto(byte[] jpeg, CaptureMetadata metadata, NegativeResult negative, DevelopedRawFrame frame, app.catalog.CameraCatalog evidence, long timestamp) {
        awaitingCapture = false;
        currentRequest = null;
        handleCapturedImage(jpeg, CaptureFormat.JPEG, SaveTarget.LIBRARY, null, metadata, timestamp);
    }

    /**
     * A still JPEG came back from the camera: it is mirrored when its request asks (the front
     * camera with the mirror on, takePicture), rendered through the photo pipeline with the
     * chosen recipe and aspect, and saved, all off the UI thread.
     */
    public final void onStillCaptured(LocationRequest request, byte[] jpeg, boolean mirror) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        final CaptureSettings settings = currentCaptureSettings();
        final String recipe = selectedRecipeId != null ? selectedRecipeId : photoRecipeId;
        final String aspect = getAspectRatioKey();
        final long now = System.currentTimeMillis();
        final android.hardware.camera2.TotalCaptureResult result = cameraController == null ? null : cameraController.captureResult;
        // The DNG negative staged for this still (RAW on, CameraController.onImageSaved) goes with it.
        final NegativeResult negative = cameraController == null ? null : cameraController.lastNegative;
        if (negative != null) {
            cameraController.lastNegative = null;
        }
        saving = true;
        pendingCaptures++;
        ExecutorService executor = renderExecutor != null ? renderExecutor : captureExecutor;
        Runnable work = () -> {
            try {
                byte[] source = processJpeg(jpeg, mirror, settings, currentExposure());
                // While double exposure is on, the session takes each still: it holds the first,
                // and the second comes back with it as the pair that becomes this one photo.
                if (request != null && hideController.isPending()) {
                    // The still's EXIF orientation; one without it is upright, as EditorSource reads it.
                    int orientation = new android.media.ExifInterface(new java.io.ByteArrayInputStream(source)).getAttributeInt(
                            android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
                    if (orientation < android.media.ExifInterface.ORIENTATION_NORMAL || orientation > android.media.ExifInterface.ORIENTATION_ROTATE_270) {
                        orientation = android.media.ExifInterface.ORIENTATION_NORMAL;
                    }
                    androidx.emoji2.text.DoubleExposurePair pair = hideController.blend(source, orientation,
                            new app.recipe.FilmRecipe(request.options.id, recipe, aspect, request.callbackSink, request.pipeline));
                    if (pair == null) {
                        runOnUiThread(() -> {
                            stillProcessed(request);
                            onCaptureFinished();
                        });
                        return;
                    }
                    source = blendExposures(pair);
                    hideController.releaseIfMatching(pair);
                }
                byte[] developed = recipe == null ? source : renderStill(request, source, recipe, aspect, now, result);
                // As CaptureTask does: the location is read only after the request's wait.
                if (request != null) {
                    request.awaitLocation();
                }
                byte[] rendered = renderJpeg(developed, false, request == null ? null : request.getLocationPolicy(), now / 1000.0);
                byte[] dng = negative == null ? null : java.nio.file.Files.readAllBytes(negative.stagedDng.toPath());
                runOnUiThread(() -> {
                    stillProcessed(request);
                    capturedNegative = dng;
                    handleCapturedImage(rendered, dng == null ? CaptureFormat.JPEG : CaptureFormat.RAW, SaveTarget.LIBRARY, null, null, now);
                });
            } catch (IOException | RuntimeException exception) {
                runOnUiThread(() -> {
                    pendingCaptures = Math.max(0, pendingCaptures - 1);
                    saving = false;
                    reportError("Unable to process the photo", exception, false);
                    onCaptureFailed(request);
                });
            } finally {
                if (negative != null) {
                    negative.deleteStagedDng();
                }
            }
        };
        if (executor == null || executor.isShutdown()) {
            new Thread(work, "MMPhotoPipeline").start();
        } else {
            executor.execute(work);
        }
    }

    /** A still of onStillCaptured has left the pipeline (saved, or held as a first exposure): no longer pending. */
    private void stillProcessed(LocationRequest request) {
        pendingCaptures = Math.max(0, pendingCaptures - 1);
        saving = false;
        if (request == pendingRequest) {
            pendingRequest = null;
        }
    }

    /**
     * A double exposure's pair as one upright still: the GPU renderer draws FilmRecipe's
     * double-exposure plan over the second exposure, which lays the held first one on it in the
     * chosen blend mode.
     */
    private static byte[] blendExposures(androidx.emoji2.text.DoubleExposurePair pair) throws IOException {
        Bitmap first = upright(pair.firstJpeg, pair.firstOrientation);
        Bitmap second = upright(pair.secondJpeg, pair.secondOrientation);
        // GpuTexture's bytes are RGBA; copyPixelsToBuffer gives the bitmap's own memory order (BGRA on the host).
        int[] colours = new int[first.getWidth() * first.getHeight()];
        first.getPixels(colours, 0, first.getWidth(), 0, 0, first.getWidth(), first.getHeight());
        java.nio.ByteBuffer pixels = java.nio.ByteBuffer.allocateDirect(colours.length * 4);
        for (int colour : colours) {
            pixels.putInt(Integer.rotateLeft(colour, 8));
        }
        pixels.position(0);
        app.camera.GpuTexture held = new app.camera.GpuTexture("double_exposure.first", first.getWidth(), first.getHeight(),
                first.getWidth(), first.getHeight(), pixels);
        app.recipe.FilmRecipe plan = app.recipe.FilmRecipe.passthrough().withDoubleExposure(held, null, pair.blendMode);
        try (app.camera.GpuPipeline pipeline = new app.camera.GpuPipeline(plan, true, 1)) {
            return PhotoPipeline.encodeJpeg(95, pipeline.renderOutput(second, null, 0L, 0, 0, 0, false, null).icon);
        }
    }

    /** A JPEG decoded and turned by its EXIF orientation. */
    private static Bitmap upright(byte[] jpeg, int orientation) throws IOException {
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (decoded == null) {
            throw new IOException("The double exposure cannot be decoded");
        }
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(),
                app.camera.CameraPhotoUtils.exifOrientationMatrix(orientation), true);
    }

    /**
     * Renders a still with its recipe. A reference recipe ("mm_") renders from the still through
     * the raster fallback: this session has no RAW output, so ColorTools.selectRawCaptureMode
     * gives its raster evidence, and the request's film settings carry the exposure that the
     * camera reported for the shot. Its plan crops to the camera's own frame, so the chosen aspect
     * is cut from the rendered photo, centred, as the viewfinder framed it.
     */
    private byte[] renderStill(LocationRequest request, byte[] source, String recipe, String aspect, long now,
            android.hardware.camera2.TotalCaptureResult result) throws IOException {
        PhotoPipeline pipeline = new PhotoPipeline(this, false);
        if (request == null || !recipe.startsWith("mm_")) {
            return pipeline.renderPhoto(source, recipe, aspect, System.nanoTime(), now / 1000.0, 0, 0, 0.0,
                    request == null ? LensAccessory.none() : (LensAccessory) request.callbackSink.editor, null);
        }
        CameraController controller = cameraController;
        app.catalog.CameraCatalog evidence = app.camera.ColorTools.selectRawCaptureMode(
                new WorkflowHolder(request.options.id, recipe, request.policy, null),
                controller.frontFacing, controller.supportsRaw, controller.jpegSizes != null, false);
        FilmFilterSettings film = request.pipeline.withCaptureRuntime(app.camera.CaptureExposure.fromResult(result, Double.NaN));
        byte[] rendered = pipeline.renderRasterFallback(source, evidence, recipe, request.timeoutMs, request.minDistance,
                request.policy.timestampFormatIndex(), request.attempts,
                app.camera.CameraPhotoUtils.getHighlightDiffusion(request.clientInfo), (LensAccessory) request.callbackSink.editor, film, 95);
        Bitmap photo = BitmapFactory.decodeByteArray(rendered, 0, rendered.length);
        if (photo == null) {
            throw new IOException("The rendered photo cannot be decoded");
        }
        app.camera.RawRect frame = app.camera.CameraMediaUtils.computeCropRect(photo.getWidth(), photo.getHeight(), aspect, false);
        if (frame.right - frame.left == photo.getWidth() && frame.bottom - frame.top == photo.getHeight()) {
            return rendered;
        }
        return PhotoPipeline.encodeJpeg(95, Bitmap.createBitmap(photo, frame.left, frame.top,
                frame.right - frame.left, frame.bottom - frame.top));
    }

    // ---- CameraSessionBase hooks ----

    @Override
    public final void releaseCamera() {
        closeCamera();
    }

    @Override
    public final PhotoMode currentPhotoMode() {
        return recording ? PhotoMode.VIDEO : PhotoMode.PHOTO;
    }

    @Override
    public final CaptureSettings currentCaptureSettings() {
        // The timer button (ToolbarActions.toggleTimerDelay) keeps the delay in frameCount; the
        // flash fires on every still in flash mode 2 (on).
        return new CaptureSettings(flashMode == 2, frameCount, currentExposure(), currentZoom(), selectedRecipeId);
    }

    @Override
    public final void applyExposure(double value, boolean fromUser) {
        setExposureCompensation((float) value);
        // The user's exposure is the settings' exposureCompensationEV, which the camera opens
        // with while Settings → Preserve settings keeps it (restorePreservedSettings).
        if (fromUser && settings != null && settingsWriter != null) {
            settings.setNumber(value, "exposureCompensationEV");
            settingsWriter.save(settings);
        }
        if (exposureValueText != null) {
            exposureValueText.setText(String.format(Locale.US, "%+.1f", value));
        }
    }

    @Override
    public final CameraConfig currentCameraConfig() {
        return cameraConfig;
    }

    @Override
    public final void setTorch(boolean enabled) {
        torchEnabled = enabled;
        if (cameraController != null) {
            cameraController.setTorch(enabled);
        }
        updateFlashUi();
    }

    @Override
    public final FocusPoint focusPointAt(float x, float y) {
        View view = viewfinder;
        float width = view == null ? 1f : Math.max(1, view.getWidth());
        float height = view == null ? 1f : Math.max(1, view.getHeight());
        return new FocusPoint(Math.max(0f, Math.min(1f, x / width)), Math.max(0f, Math.min(1f, y / height)));
    }

    @Override
    public final void showToast(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final CaptureSession openSession(CameraConfig config) {
        cameraConfig = config;
        openCamera();
        return activeSession;
    }

    @Override
    public final void showError(String message) {
        if (statusText != null) {
            statusText.setText(message);
        }
        showToast(message);
    }

    @Override
    public final void onRecipeChosen(RecipeChoice choice) {
        if (choice != null) {
            selectRecipe(choice.recipeId);
        }
    }

    @Override
    public final void startPreview() {
        if (cameraController != null && previewView != null && previewView.isAvailable()) {
            cameraController.startPreview(previewView.getSurfaceTexture());
            previewStarted = true;
        }
    }

    @Override
    public final void stopPreview() {
        if (cameraController != null) {
            cameraController.stopPreview();
        }
        previewStarted = false;
    }

    @Override
    public final void onFrameChosen(FrameChoice choice) {
        if (choice != null) {
            selectBorder(choice.border, true);
        }
    }

    @Override
    public final void updateShutterButton() {
        updateCaptureButton();
    }

    /** The launcher, the film roll and the picker hand a camera and recipe in by extras. */
    @Override
    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String cameraId = intent.getStringExtra("com.mm.camera.extra.PICKER_CAMERA_ID");
        if (cameraId == null) {
            cameraId = intent.getStringExtra("com.mm.camera.film_roll.camera_id");
        }
        String recipe = intent.getStringExtra("com.mm.camera.extra.PICKER_RECIPE_ID");
        if (recipe == null) {
            recipe = intent.getStringExtra("com.mm.camera.film_roll.preset_id");
        }
        if (cameraId != null && findModel(cameraId) != null) {
            photoCameraId = cameraId;
            cameraModelId = cameraId;
        }
        if (recipe != null) {
            photoRecipeId = recipe;
            selectedRecipeId = recipe;
        }
        String project = intent.getStringExtra("com.mm.camera.film_roll.project");
        if (project != null) {
            setProjectName(project);
        }
    }

    @Override
    public final void updateZoomUi() {
        if (zoomLabel != null) {
            zoomLabel.setText(String.format(Locale.US, "%.1fx", currentZoom()));
        }
        if (zoomSeekBar != null) {
            float max = maxZoom();
            zoomSeekBar.setProgress(max <= 1f ? 0 : Math.round((currentZoom() - 1f) / (max - 1f) * zoomSeekBar.getMax()));
        }
    }

    @Override
    public final boolean hasCameraPermission() {
        return checkSelfPermission("android.permission.CAMERA") == 0;
    }

    @Override
    public final void updateFlashUi() {
        if (flashButton != null) {
            flashButton.setText(flashMode == 0 ? "○" : "⚡");
        }
    }

    @Override
    public final void updateRecipeUi() {
        if (recipeButton != null) {
            recipeButton.setText(selectedRecipeId == null ? "" : selectedRecipeId);
        }
        refreshPresetList();
    }

    @Override
    public final void configureDevice(CameraDevice device, CameraConfig config) {
        cameraDevice = device;
        cameraConfig = resolveConfig(device, config);
    }

    @Override
    public final boolean isRecipeAvailable(String cameraId, String recipeId) {
        CameraModel model = findModel(cameraId);
        return model != null && recipeId != null && model.findOption(recipeId) != null;
    }

    @Override
    public final void updateModeUi() {
        if (modeButton != null) {
            modeButton.setText(recording ? "VIDEO" : "PHOTO");
        }
        if (overlay != null && overlay.exposureLocked2 != recording) {
            // The overlay's status shows the recording's running time, counted from its start.
            overlay.exposureLocked2 = recording;
            overlay.lastTouchTime = recording ? android.os.SystemClock.uptimeMillis() : 0L;
            overlay.invalidate();
        }
    }

    @Override
    public final void updateLevelIndicator() {
        levelIndicator = levelVisible ? frameProcessor : null;
        if (viewfinder != null) {
            viewfinder.invalidate();
        }
    }

    @Override
    public final boolean isPreviewActive() {
        return previewStarted && cameraOpen;
    }

    @Override
    public final CaptureMetadata buildCaptureMetadata() {
        OverlayState state = cameraController == null ? null : cameraController.current();
        CameraInfo info = cameraController == null ? null : cameraController.cameraInfo;
        return new CaptureMetadata(state, currentExposure(), (double) currentExposure(), null, null, null, null, null, null, null,
                (double) currentZoom(), null, null, System.currentTimeMillis(), info, null, null);
    }

    @Override
    public final float clampZoom(float zoom) {
        return Math.max(1f, Math.min(maxZoom(), zoom));
    }

    @Override
    public final float currentZoom() {
        return zoomRatio;
    }

    @Override
    public final float maxZoom() {
        return Math.max(1f, shotSettings != null ? shotSettings.maxZoom : maxZoom);
    }

    @Override
    public final void openCamera() {
        if (!hasCameraPermission()) {
            return;
        }
        if (previewController == null) {
            return;
        }
        cameraController.open(currentCameraId());
        cameraOpen = true;
        isCameraOpen = true;
        activeCameraId = currentCameraId();
    }

    @Override
    public final void setZoom(float zoom) {
        zoomRatio = clampZoom(zoom);
        if (cameraController != null) {
            cameraController.setZoom(zoomRatio);
        }
        updateZoomUi();
    }

    @Override
    public final PresetHandle loadPreset(String presetId) {
        return presetId == null ? null : new PresetHandle(presetId);
    }

    @Override
    public final CameraModel findCameraModel(String modelId) {
        return findModel(modelId);
    }

    @Override
    public final void closeCamera() {
        if (cameraController != null) {
            cameraController.close();
        }
        cameraOpen = false;
        isCameraOpen = false;
        previewStarted = false;
    }

    /** Mirrors a front-camera frame when asked; the settings' recipe is applied by the pipeline. */
    @Override
    public final byte[] processJpeg(byte[] jpeg, boolean mirror, CaptureSettings settings, double sceneEv) throws IOException {
        if (!mirror) {
            return jpeg;
        }
        Bitmap source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (source == null) {
            throw new IOException("Captured JPEG cannot be decoded");
        }
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.preScale(-1f, 1f);
        Bitmap mirrored = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mirrored.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    @Override
    public final void pauseSession() {
        stopPreview();
        closeCamera();
        unregisterSensors();
    }

    @Override
    public final void logEvent(String name, String detail) {
        Log.i("MMCamera", "event=" + name + " detail=" + detail);
    }

    @Override
    public final void updateCameraThumbnail(CameraModel model, Bitmap thumbnail) {
        if (galleryButton != null && thumbnail != null) {
            galleryButton.setBackground(new android.graphics.drawable.BitmapDrawable(getResources(), thumbnail));
        }
    }

    @Override
    public final void showSettings() {
        if (settingsPanel != null) {
            settingsPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final CameraConfig resolveConfig(CameraDevice device, CameraConfig config) {
        return config != null ? config : fallbackConfig(device, null);
    }

    @Override
    public final boolean isCaptureAllowed() {
        // While the self-timer counts down (timerEnabled) the armed photo waits for its end.
        return cameraController != null && cameraController.isReady() && !capturing && !saving && pendingRequest == null
                && !timerEnabled;
    }

    @Override
    public final CameraConfig fallbackConfig(CameraDevice device, CameraConfig config) {
        return config != null ? config : cameraConfig;
    }

    @Override
    public final void hideSettings() {
        if (settingsPanel != null) {
            settingsPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onCaptureStarted() {
        capturing = true;
        captureStartTime = System.currentTimeMillis();
        updateControls();
    }

    /** The shutter's long press made request pending; the camera takes it next (PreviewOverlayAction). */
    public final void startCapture(LocationRequest request) {
        pendingRequest = request;
        onCaptureStarted();
    }

    /** The shutter shows that the pending capture started. */
    public final void showCaptureStarted(LocationRequest request) {
        if (request == pendingRequest) {
            updateCaptureButton();
        }
    }

    @Override
    public final void onCaptureFinished() {
        capturing = false;
        // The shutter that a long press's still disabled (PreviewOverlayAction 8) works again once
        // nothing holds a capture back (none pending or saving, no countdown).
        if (captureButton != null && isCaptureAllowed()) {
            captureButton.setEnabled(true);
        }
        updateControls();
    }

    @Override
    public final void refreshGallery() {
        if (galleryAdapter != null) {
            galleryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void setExposureCompensation(float value) {
        exposureIndex = Math.round(value * 10f);
        if (cameraController != null) {
            cameraController.setExposure(value);
        }
    }

    @Override
    public final void selectRecipe(String recipeId) {
        selectedRecipeId = recipeId;
        // The recipe belongs to the running mode's camera: a video camera's leaves the photo one.
        if (videoMode) {
            videoRecipeId = recipeId;
        } else {
            photoRecipeId = recipeId;
        }
        persistSelection();
        updateRecipeUi();
    }

    @Override
    public final void selectBorder(String border, boolean persist) {
        selectedBorder = border;
        if (persist) {
            getSharedPreferences("mm-camera-selection-v1", MODE_PRIVATE).edit().putString("border", border).apply();
        }
    }

    @Override
    public final void submitCapture(LocationRequest request) {
        pendingRequest = request;
        onCaptureStarted();
        if (cameraController != null) {
            cameraController.capture(request);
        } else {
            onCaptureFailed(request);
        }
    }

    @Override
    public final boolean saveCapture(String name, String destination, long timestamp) {
        return name != null && destination != null;
    }

    /** Hands the finished JPEG to the library and refreshes the thumbnail. */
    @Override
    public final void handleCapturedImage(byte[] data, CaptureFormat format, SaveTarget target, ExifData exif, CaptureMetadata metadata, long timestamp) {
        String name = "MM_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new java.util.Date(timestamp)) + ".jpg";
        boolean export = captureOptions != null && captureOptions.isEnabled("exportToPhotos");
        saveImage(name, data, export);
        photoCount++;
        lastCaptureName = name;
        onCaptureFinished();
        refreshGallery();
    }

    /** Turns the gravity samples into the level, the controls' rotation and the capture's rotation. */
    public final app.camera.GravityListener gravityListener = new app.camera.GravityListener(this);

    /**
     * Registers the gravity listener for the orientation sensor (gravity, else the accelerometer)
     * and, beside a gravity sensor, the accelerometer; the listener takes samples while
     * focusLocked (the sensors are registered) is set.
     */
    @Override
    public final void registerSensors() {
        if (sensorManager != null && !sensorsRegistered && orientationSensor != null) {
            sensorsRegistered = true;
            focusLocked = true;
            sensorManager.registerListener(gravityListener, orientationSensor, SensorManager.SENSOR_DELAY_UI);
            if (accelerometer != null) {
                sensorManager.registerListener(gravityListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    public final Button buttonFor(String key) {
        switch (key) {
            case "flash":
                return flashButton;
            case "timer":
                return timerButton;
            case "ratio":
                return ratioButton;
            case "mode":
                return modeButton;
            case "settings":
                return settingsButton;
            default:
                return shutterButton;
        }
    }

    @Override
    public final void unregisterSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(gravityListener);
        }
        sensorsRegistered = false;
        focusLocked = false;
    }

    @Override
    public final void startLocationUpdates() {
        locationEnabled = locationManager != null && hasLocationPermission();
        locationResolved = locationEnabled;
        if (locationEnabled && locationCapture == null) {
            locationCapture = new LocationCapture(this, locationManager, new SaveReadyCheck(this));
        }
    }

    @Override
    public final void stopLocationUpdates() {
        locationEnabled = false;
    }

    /** How long the GPU video recipe may take to prepare before the start fails (TimeoutTask 0). */
    public static final long VIDEO_PREPARE_TIMEOUT_MS = 10_000L;

    /**
     * Starts a filtered video recording (the shutter in video mode, or continueRecording once the
     * microphone was asked for): the recording's config is kept for its publication (UiTaskRunnable
     * 5), and the GPU recipe is prepared off the UI thread (GpuVideoPrepareTask), which then starts
     * the recorder on the camera thread (RecordingStartTask) for the camera's first video mode.
     */
    @Override
    public final void startRecording() {
        if (openWorkflow()) {
            return;
        }
        CameraController controller = cameraController;
        if (controller == null || recording || !videoMode || videoTargets.isEmpty()) {
            return;
        }
        CameraModel model = currentCameraModel();
        CameraOption option = model == null || selectedRecipeId == null ? null : model.findOption(selectedRecipeId);
        if (model == null || option == null || prefs == null || assistSettings == null) {
            return;
        }
        app.camera.VideoMode mode = (app.camera.VideoMode) videoTargets.get(0);
        LensAccessory accessory = findAccessory(model.id).accessory;
        FilmFilterSettings preset = recipeOptions.buildRecipe(model.id, option.id);
        long sequence = System.nanoTime() & 0xffffffffL;
        String captureId = "video-" + requestCounter.incrementAndGet() + "-" + sequence;
        LocationSnapshot location = getOptions();
        pendingVideoConfig = new app.camera.CaptureConfig(captureId, model, option, displayNameFor(model), prefs,
                assistSettings, preset, null, location, formatSettings(location), controller.frontFacing,
                controller.frontFacing && mirrorPreview, 1.0f, resolveBorder(currentZoom(), 1.0f));
        long token;
        synchronized (controller) {
            token = ++controller.recordingRequestToken;
        }
        recording = true;
        recordingActive = true;
        updateModeUi();
        // Full quality, automatic white balance and no output crop: the screen has no video
        // settings for them.
        controller.executor.execute(new app.camera.GpuVideoPrepareTask(controller,
                LensAccessory.receiptFor(accessory), option.recipeId, preset,
                app.camera.CameraPhotoUtils.getHighlightDiffusion(assistSettings), token, mode, true,
                controller.getStateHolder(), captureId, 100, null, null, mode.fps, sequence,
                System.currentTimeMillis() / 1000.0, 0, 1.0f));
        // A preparation that has not started the recorder by then fails (a started one claimed
        // the token, so the timeout is stale).
        android.os.Handler cameraThread = controller.cameraHandler;
        if (cameraThread != null) {
            cameraThread.postDelayed(new app.camera.TimeoutTask(controller, token, 0), VIDEO_PREPARE_TIMEOUT_MS);
        }
    }

    @Override
    public final void onCaptureFailed(LocationRequest request) {
        if (request == pendingRequest) {
            pendingRequest = null;
        }
        onCaptureFinished();
        showError(getString(R.string.camera_permission));
    }

    @Override
    public final String describeSettings(CaptureSettings settings) {
        return settings == null ? "" : settings.toString();
    }

    /**
     * Stops the filtered recording on the camera thread, after a start queued there: its file is
     * finished on the recorder's executor and then imported into the library (UiTaskRunnable 5,
     * then 2). A start still being prepared is made stale instead (its token no longer matches),
     * so it records nothing.
     */
    @Override
    public final void stopRecording() {
        CameraController controller = cameraController;
        android.os.Handler cameraThread = controller == null ? null : controller.cameraHandler;
        if (cameraThread != null) {
            cameraThread.post(() -> {
                app.camera.FilteredRecorder recorder = controller.recorder;
                if (recorder == null || !controller.finishRecording(recorder, null)) {
                    synchronized (controller) {
                        controller.recordingRequestToken++;
                    }
                }
            });
        }
        recording = false;
        recordingActive = false;
        updateModeUi();
    }

    @Override
    public final void toggleTorch() {
        setTorch(!torchEnabled);
    }

    @Override
    public final String displayNameFor(CameraModel model) {
        return model == null ? "" : model.name;
    }

    @Override
    public final void selectDateFormat(String dateFormat) {
        selectedDateFormat = dateFormat;
    }

    @Override
    public final void selectProfile(String profileId) {
        profileName = profileId;
    }

    @Override
    public final void applyExif(ExifData exif) {
        if (exif != null) {
            exifData.count++;
        }
    }

    @Override
    public final String describeFilmRoll(LibraryMigration roll, boolean detailed) {
        return roll == null ? "" : roll.toString();
    }

    @Override
    public final String currentRecipeId() {
        return selectedRecipeId;
    }

    @Override
    public final float currentExposure() {
        return exposureIndex / 10f;
    }

    @Override
    public final PreviewStats previewStats() {
        return new PreviewStats(frameCount, lastFrameNanos);
    }

    /** Adds the photo to the private library under the current camera and recipe. */
    @Override
    public final void saveImage(String name, byte[] data, boolean exportToPhotos) {
        // The still's DNG negative (onStillCaptured), which the library keeps beside it.
        byte[] negative = capturedNegative;
        capturedNegative = null;
        try {
            // With a film roll in progress for this camera and recipe, the shot is the roll's next
            // frame, under the roll's frozen render request.
            FilmRollProject roll = filmRoll == null ? null : filmRoll.findMatchingProject(cameraModelId, selectedRecipeId);
            if (roll != null) {
                long now = System.currentTimeMillis();
                filmRoll.addRenderedFrame(roll.getId(), now, now, roll.project.getObject("frozenRenderRequest"), data, null);
                lastCaptureUri = name;
                return;
            }
            MediaItem4 item = new FilmRollLibrary(this).addPhoto(data, null, negative, "photo", cameraModelId,
                    selectedRecipeId, System.currentTimeMillis());
            lastCaptureUri = item == null ? name : String.valueOf(item.id);
        } catch (IOException | RuntimeException exception) {
            reportError("Unable to save the photo", exception, false);
        }
    }

    @Override
    public final List availableRecipes() {
        return recipes == null ? Collections.emptyList() : recipes;
    }

    @Override
    public final void setTimer(Integer seconds) {
        timerSeconds = seconds == null ? 0 : seconds;
        frameCount = timerSeconds;
    }

    @Override
    public final ShotSettings currentShotSettings() {
        return new ShotSettings(currentExposure(), currentZoom(), flashMode == 2, frameCount);
    }

    @Override
    public final void setProjectName(String name) {
        projectName = name;
    }

    @Override
    public final void dismissDialogs() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        openDialog = null;
        proPromptDialog = null;
    }

    @Override
    public final String currentCameraId() {
        return frontFacing ? frontCameraId : backCameraId;
    }

    @Override
    public final int rotationFor(int degrees) {
        return ((degrees % 360) + 360 + orientationDegrees) % 360;
    }

    @Override
    public final CameraModel currentCameraModel() {
        CameraModel model = selectedCamera();
        return model != null ? model : findModel(cameraModelId);
    }

    @Override
    public final boolean isFrontCamera() {
        return frontFacing;
    }

    /** Re-applies the stored settings to the open camera. */
    @Override
    public final void applySettings() {
        if (cameraController != null && shutterQueue != null) {
            cameraController.applySettings(shutterQueue);
        }
        updateControls();
    }

    /**
     * A zoom gesture moved the camera (ZoomGestureListener): the live request state is the
     * camera's now, and the controls show it.
     */
    public final void applySettings(CameraCapabilities3 capabilities, OverlayState live) {
        if (cameraController != null && live != null) {
            cameraController.overlayState = live;
            zoomRatio = live.scale;
        }
        updateControls();
    }

    @Override
    public final void cancelCapture() {
        cancelTimer();
        resetCapture();
    }

    // ---- CameraBaseActivity hooks ----

    @Override
    public final void refreshSettings() {
        boolean opening = prefsStore == null;
        if (prefsStore == null) {
            prefsStore = new PrefsStore(this);
            trimState = prefsStore;
        }
        defaultSettings = prefsStore.load();
        if (settingsStore == null) {
            settingsStore = new SettingsStore((android.app.Activity) this);
        }
        shutterQueue = settingsStore.loadSettings();
        // The fixes a capture may take (Save location, which SaveReadyCheck reads at the shot).
        startLocationUpdates();
        bindSettings();
        if (opening) {
            restorePreservedSettings();
        }
        if (overlayView != null) {
            // The overlay's creator HUD and pinned controls follow the stored assist settings, its
            // grid the stored grid setting.
            overlayView.gridEnabled = defaultSettings.getBoolean("gridEnabled");
            overlayView.prepareOverlayRotation(shutterQueue, null, overlayView.targetFps,
                    previewController == null ? null : previewController.exposureConfig, videoMode);
        }
        updateControls();
    }

    @Override
    public final void restorePreviewState() {
        SharedPreferences preferences = getSharedPreferences("mm-camera-selection-v1", MODE_PRIVATE);
        photoCameraId = preferences.getString("photoCameraIdentifier", photoCameraId);
        photoRecipeId = preferences.getString("photoRecipeIdentifier", photoRecipeId);
    }

    @Override
    public final void restoreSelection() {
        selectCamera(videoMode ? videoCameraId : photoCameraId);
    }

    @Override
    public final void updateRecipeList() {
        updateRecipeUi();
    }

    @Override
    public final void updateCameraList() {
        if (cameraSpinner != null) {
            populateSelectors();
        }
    }

    /** Makes the model with this id the current one for the running mode and reopens the camera. */
    @Override
    public final void selectCamera(String cameraId) {
        CameraModel model = findModel(cameraId);
        if (model == null) {
            return;
        }
        // A camera of the picker's video row (registered as "video") puts the screen in video
        // mode, a photo camera back in photo mode; isLandscape (ToolbarActions' name) follows.
        synchronized (MODELS) {
            isLandscape = videoMode = "video".equals(MODEL_KINDS.get(model.id));
        }
        if (videoMode) {
            videoCameraId = model.id;
        } else {
            photoCameraId = model.id;
        }
        cameraModelId = model.id;
        // A recipe the model does not offer gives way to the model's first one.
        if (selectedRecipeId == null || model.findOption(selectedRecipeId) == null) {
            selectedRecipeId = model.options.length > 0 ? model.options[0].recipeId : null;
        }
        persistSelection();
        updateCameraLabel();
        if (cameraSpinner != null) {
            populateSelectors();
        }
        refreshCameraModes();
    }

    @Override
    public final void selectCameraAndRecipe(String cameraId, String recipeId) {
        selectCamera(cameraId);
        // The picker's settings sheet may have stored another aspect for the camera: the
        // viewfinder frames it, as the aspect selector does (SpinnerSelectionListener 4).
        if (overlay != null) {
            overlay.selectAspect(getAspectRatioKey());
            refreshPreviewLayout();
        }
        if (recipeId != null) {
            selectRecipe(recipeId);
        }
        updateCaptureButton();
    }

    @Override
    public final CameraModel selectedCamera() {
        return findModel(videoMode ? videoCameraId : photoCameraId);
    }

    @Override
    public final Object snapshotPicker() {
        return (videoMode ? videoCameraId : photoCameraId) + "/" + (videoMode ? videoRecipeId : photoRecipeId);
    }

    @Override
    public final void finishCapture(LocationRequest request) {
        if (request != null && request == pendingCapture) {
            pendingCapture = null;
        }
        onCaptureFinished();
    }

    @Override
    public final void pauseCapture() {
        cancelTimer();
        if (recording) {
            stopRecording();
        }
    }

    @Override
    public final void pauseSensors() {
        unregisterSensors();
    }

    @Override
    public final void resumeSensors() {
        registerSensors();
    }

    @Override
    public final void cancelCountdown() {
        timerRunning = false;
        cancelTimer();
    }

    @Override
    public final void cancelFocus() {
        overlay.focusLocked = false;
    }

    @Override
    public final void releaseEncoders() {
        if (previewRecorder != null) {
            previewRecorder.release();
            previewRecorder = null;
        }
    }

    @Override
    public final void stopLevel() {
        levelVisible = false;
    }

    @Override
    public final void updateAudioToggle() {
        audioRequested = recordAudio;
        updateAudioState();
    }

    @Override
    public final void continueRecording() {
        startRecording();
    }

    @Override
    public final boolean hasStoragePermission() {
        return android.os.Build.VERSION.SDK_INT >= 29
                || checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0;
    }

    @Override
    public final void showStorageDenied() {
        showError(getString(R.string.camera_permission));
    }

    @Override
    public final void applyPendingAction(Integer action) {
        if (action != null) {
            updateControls();
        }
    }

    // ---- Settings documents and panels ----

    /**
     * The camera screen opens: Settings → Preserve settings decides what it keeps of the last
     * session. Exposure and colour temperature kept come back; those not kept return to auto, and
     * negative mode not kept goes off for every camera. Focus is never stored, so it always opens
     * at auto focus.
     */
    private void restorePreservedSettings() {
        if (!defaultSettings.getFlag("preserveExposure")) {
            defaultSettings.setNumber(0.0, "exposureCompensationEV");
        }
        if (!defaultSettings.getFlag("preserveColorTemperature")) {
            defaultSettings.setSelection("whiteBalanceMode", "automatic");
            defaultSettings.setNumber(5500.0, "whiteBalanceTemperature");
            defaultSettings.setNumber(0.0, "whiteBalanceTint");
        }
        if (!defaultSettings.getFlag("preserveNegative") && cameraFeatures != null) {
            for (String key : cameraFeatures.prefs.getAll().keySet()) {
                if (key.startsWith("saveNegative.")) {
                    cameraFeatures.setSaveNegative(key.substring("saveNegative.".length()), false);
                }
            }
        }
        prefsStore.save(defaultSettings);
        setExposureCompensation((float) defaultSettings.getNumber("exposureCompensationEV"));
        // The exposure readout shows what the camera opens with.
        if (viewfinder != null) {
            viewfinder.setExposureValue(getCameraId(), currentExposure());
        }
    }

    /** Points the settings names the controls use at the loaded documents. */
    public final void bindSettings() {
        settings = defaultSettings;
        mSwitch_style = defaultSettings;
        prefs = defaultSettings;
        settingsWriter = prefsStore;
        mutex_double = prefsStore;
        assistSettings = shutterQueue;
        overlaySettings = shutterQueue;
        cameraParams = cameraFeatures;
        negativeSettings = cameraFeatures;
        // The Pro entitlement (ToolbarActions' negative button, isTrialOnly).
        frontCamera = proStatus;
        mediaStore = shutterSound;
        // The preview controller set up by CameraBaseActivity is the one camera session; every
        // name the controls and the viewfinder's listeners use points at it.
        preview = previewController;
        cameraController = previewController;
        frameSink = previewController;
        backCamera = previewController;
        // Its stills open at the saved photo resolution (the output panel's choice).
        previewController.photoResolutionMegapixels = (int) Math.round(defaultSettings.getNumber("photoResolutionMegapixels"));
        // The camera spinner's selection listener (SpinnerSelectionListener 0) reads it by this name.
        primarySpinner = cameraSpinner;
        // The toolbar's import and the overlay's actions read the model and recipe selection by these
        // names (the overlay's model by modeSpinner, which populateSelectors fills).
        formatSpinner = cameraSpinner;
        exposureSpinner = presetSpinner;
        // The white balance slider (WhiteBalanceSlider) posts its save (ExposureUpdateTask 1) on it.
        controlsView = overlayView;
        if (monitorRegistry == null) {
            monitorRegistry = new MonitorRegistry();
        }
        if (lensSettings == null) {
            lensSettings = new MediaExporter(new SettingsStore(getSharedPreferences("mm-camera-runtime-preferences-v2", MODE_PRIVATE)));
        }
        if (presetSettings == null) {
            SharedPreferences presets = getSharedPreferences("mm-camera-presets-v1", MODE_PRIVATE);
            presetSettings = new PresetSettingsStore(presets);
            presetPreferences.load(presets);
            selectedPreset = presets.getString("selected", defaultProfile);
        }
    }

    /** Opens the overlay's panel (the quick controls view) in that mode; dismissPanel closes it. */
    public final void showPanel(ControlKind kind) {
        if (overlayView != null) {
            overlayView.previousMode = overlayView.mode;
            overlayView.mode = kind;
            overlayView.activeTouchTarget = kind;
            overlayView.backgroundView.setVisibility(View.VISIBLE);
            QuickControlsView panel = overlayView.contextMenuView;
            panel.setQuickControlsState(getCameraSettings());
            // The output panel offers the open camera's photo sizes, one a megapixel value.
            android.util.Size[] sizes = cameraController == null || cameraController.jpegSizes == null
                    ? new android.util.Size[0] : cameraController.jpegSizes;
            int[] widths = new int[sizes.length];
            int[] heights = new int[sizes.length];
            for (int i = 0; i < sizes.length; i++) {
                widths[i] = sizes[i].getWidth();
                heights[i] = sizes[i].getHeight();
            }
            panel.resolutions.clear();
            for (app.camera.FrameSize size : app.camera.ColorTools.selectCropCandidates(0, 0, widths, heights)) {
                panel.resolutions.add(size.megapixels);
            }
            // Its RAW format is offered when the open camera has RAW (REQUEST_AVAILABLE_CAPABILITIES_RAW).
            panel.rawEnabled = cameraController != null && cameraController.supportsRaw;
            panel.rebuildResolutionButtons();
            refreshQuickControls(panel);
            panel.setMode(kind);
            if (kind == ControlKind.ACCESSORY) {
                showAccessoryOptions(panel);
            } else if (kind == ControlKind.FOCAL_LENGTH) {
                showFocalLengthOptions(panel);
            } else if (kind == ControlKind.EXPOSURE) {
                showExposureOptions(panel);
            } else if (kind == ControlKind.TEMPERATURE) {
                showWhiteBalanceOptions(panel);
            }
            panel.show();
            overlayView.requestLayout();
            overlayView.invalidate();
        }
    }

    public final void onFrameReady(ControlKind kind) {
        showPanel(kind);
    }

    public final void showHint(CharSequence text) {
        if (overlayView != null) {
            overlayView.setCaption(text);
        } else {
            showMessage(text);
        }
    }

    /**
     * The camera button's tap: the camera picker opens on the current camera and recipe; the pick
     * comes back under request code 2006, as from the camera settings (PreviewOverlayAction).
     */
    public final void openModeSelector() {
        if (finishing || pendingRequest != null || pendingDialog != null) {
            return;
        }
        stopBurstCapture();
        CameraModel model = currentCameraModel();
        startActivityForResult(new Intent(this, CameraPickerActivity.class)
                .putExtra(CameraPickerActivity.EXTRA_PICKER_CAMERA_ID, model == null ? null : model.id)
                .putExtra(CameraPickerActivity.EXTRA_PICKER_RECIPE_ID, selectedRecipeId), 2006);
    }

    /** Flips between the back and the front camera and reopens it. */
    public final void switchCamera() {
        frontFacing = !frontFacing;
        isFrontCamera = frontFacing;
        closeCamera();
        openCamera();
    }

    public final void resetFocus() {
        if (captureSession != null) {
            captureSession.cancelFocusArea();
        }
        // The touch lock was released (CameraTouchListener, on lift): the reticle no longer says locked.
        if (viewfinder != null && viewfinder.aeAfLockState != 1) {
            viewfinder.aeAfLockState = 0;
            viewfinder.invalidate();
        }
    }

    public final void updateZoom(float ratio, Object range) {
        setZoom(ratio);
    }

    public final CameraSettings getCameraSettings() {
        // The quick controls toggle these flags of the settings (ClickActionListener 8), and the
        // zoom mode between full screen (1) and wireframe (2).
        return new CameraSettings(settings.getBoolean("saveLocation"), settings.getBoolean("levelEnabled"),
                settings.getBoolean("gridEnabled"), "wireframe".equals(settings.getString("zoomInteractionMode")) ? 2 : 1,
                projectName == null ? "" : projectName);
    }

    /**
     * The fix a capture starts with: while SaveReadyCheck holds (permission, saveLocation, location
     * on), the providers' latest fresh fix; else null.
     */
    public final LocationSnapshot getOptions() {
        LocationCapture capture = locationCapture;
        if (capture == null || !capture.condition.getAsBoolean()) {
            return null;
        }
        android.location.Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            android.location.Location fix = locationManager.getLastKnownLocation(provider);
            if (app.camera.CameraPhotoUtils.isFreshLocation(fix, System.currentTimeMillis())
                    && (best == null || fix.getTime() > best.getTime())) {
                best = fix;
            }
        }
        return best == null ? null : new LocationSnapshot(best);
    }

    /** How long a capture without a fix waits for one (LocationRequest.awaitLocation). */
    public static final long LOCATION_WAIT_MS = 2_000L;

    /**
     * A request that starts without a fix while SaveReadyCheck holds waits for LocationCapture's
     * next one: its holder joins the capture's list until it completes (ListCleanupTask), and the
     * first waiting request asks every enabled provider for one fix (OneShotLocationListener),
     * bounded by the capture's timeout.
     */
    public final void awaitFix(LocationRequest request) {
        LocationCapture capture = locationCapture;
        app.camera.FixHolder holder = request.locationTracker;
        if (capture == null || holder.future.isDone() || !capture.condition.getAsBoolean()) {
            return;
        }
        synchronized (holder) {
            holder.fixed = true;
            holder.timestamp = System.nanoTime() + LOCATION_WAIT_MS * 1_000_000L;
        }
        capture.pendingCallbacks.add(holder);
        holder.future.whenComplete(new app.camera.PairConsumer(0, new app.camera.ListCleanupTask(capture, holder, 0)));
        if (capture.active) {
            return;
        }
        capture.active = true;
        capture.retriesLeft = 3;
        capture.handler.postDelayed(capture.timeoutTask, LOCATION_WAIT_MS);
        for (String provider : locationManager.getProviders(true)) {
            app.camera.OneShotLocationListener listener = new app.camera.OneShotLocationListener(capture, capture.generation);
            capture.locationListeners.add(listener);
            locationManager.requestLocationUpdates(provider, 0L, 0f, listener, capture.handler.getLooper());
        }
    }

    /**
     * The location source a capture request starts with: "applied" with a fix, else "no_recent_fix",
     * which keeps the request's FixHolder waiting for one.
     */
    public final String formatSettings(LocationSnapshot location) {
        return location != null ? "applied" : "no_recent_fix";
    }

    public final int getGridMode() {
        return gridVisible ? 1 : 0;
    }

    public final boolean isMonitoringEnabled() {
        return overlaySettings != null && !overlaySettings.enabledOverlays.isEmpty();
    }

    public final boolean isScopeEnabled() {
        return overlaySettings != null && (overlaySettings.isOverlayEnabled("histogram") || overlaySettings.isOverlayEnabled("waveform"));
    }

    /**
     * The lens accessory a capture or import request freezes for a camera model: the holder's key
     * is the model id, its editor the model's LensAccessory (read back by CaptureRecord and
     * GHalfShutterTask) and its context the accessory's state.
     */
    public final WorkflowHolder loadProfile(String modelId) {
        AccessorySelection selection = findAccessory(modelId);
        return new WorkflowHolder(modelId, null, selection.accessory, selection.state);
    }

    /**
     * A Pro camera used without an active entitlement only renders a trial preview, which is
     * never published or exported (the request's trial flag).
     */
    public final boolean isTrialOnly(String modelId) {
        CameraModel model = findModel(modelId);
        boolean entitled = frontCamera != null && frontCamera.isEntitlementActive();
        return model != null && model.requiresPro && !entitled;
    }

    /**
     * The display zoom a capture is framed with, as the capture record reads it
     * (ClickActionListener): in wireframe zoom mode the stored target zoom over the camera's live
     * zoom, else the live zoom. The camera settings carry no zoom target of their own.
     */
    public final app.camera.SettingsSnapshot buildSnapshot(CameraSettings cameraSettings) {
        float cameraZoom = currentSettings == null ? 1.0f : currentSettings.scale;
        boolean wireframe = settings != null && "wireframe".equals(settings.getString("zoomInteractionMode"));
        float target = settings == null ? cameraZoom : (float) settings.getNumber("wireframeTargetZoomFactor");
        return app.camera.CameraPhotoUtils.computeDisplayZoom(target, cameraZoom, wireframe);
    }

    /**
     * The focal identity of a capture (CaptureProfile.buildAppliedSettings): the main lens's 26 mm
     * equivalent at the camera's zoom, that hardware zoom, the output crop on top of it and the
     * canonical focal length of the two together.
     */
    public final app.camera.FocalMetadata resolveBorder(float cameraZoomFactor, float outputCropFactor) {
        float hardwareZoom = Float.isFinite(cameraZoomFactor) && cameraZoomFactor > 0.0f ? cameraZoomFactor : 1.0f;
        float crop = Float.isFinite(outputCropFactor) ? Math.max(1.0f, outputCropFactor) : 1.0f;
        return new app.camera.FocalMetadata(26.0f * hardwareZoom, hardwareZoom, crop,
                app.camera.CameraMediaUtils.getFocalCode(hardwareZoom * crop));
    }

    /** The stabilization levels the open camera supports (the toolbar's level buttons). */
    public final app.camera.ModeMetrics getMetrics() {
        return new app.camera.ModeMetrics(cameraController == null ? null : cameraController.cameraInfo);
    }

    public final String getSessionId() {
        return activeCameraId == null ? currentCameraId() : activeCameraId;
    }

    public final void applyPhotoResolution() {
        refreshPreview();
    }

    /** Redraws the quick controls after a pick: the chosen photo resolution is marked. */
    public final void refreshQuickControls(QuickControlsView view) {
        if (view == null) {
            return;
        }
        if (settings != null) {
            view.selectedResolution = (int) Math.round(settings.getNumber("photoResolutionMegapixels"));
        }
        view.refreshSecondaryButtons();
        view.refreshOptionStates();
        view.invalidate();
    }

    /** A filtered (GPU) recording was finished by the camera; the screen leaves its recording state. */
    public final void onRecordingFinished(int token) {
        recording = false;
        recordingActive = false;
        updateModeUi();
        refreshGallery();
    }

    /**
     * A filtered recording was discarded (j_2 2 already deleted its file), could not start, or was
     * dropped after a failure (CameraController); nothing is added to the library.
     */
    public final void onRecordingDiscarded(app.camera.CaptureConfig config) {
        recording = false;
        recordingActive = false;
        updateModeUi();
    }

    public final void applyWhiteBalance() {
        applySettings();
    }

    public final void applySettingChanges() {
        if (settingsWriter != null && settings != null) {
            settingsWriter.save(settings);
        }
        applySettings();
    }

    public final void applyLensSettings() {
        applySettings();
    }

    public final void applyFallback() {
        refreshPreview();
    }

    public final void reloadFilter() {
        applySettings();
    }

    public final void refreshDoubleExposure() {
        updateControls();
    }

    /** A countdown or pending step reports its label and value; stale tokens are ignored. */
    public final void applyPending(String label, int index, double value, String token, int mode) {
        if (label != null && statusText != null) {
            statusText.setText(label);
        }
        updateControls();
    }

    public final void openNegativeMode(String cameraId) {
        if (cameraParams != null) {
            cameraParams.setSaveNegative(cameraId, true);
            cameraParams.prefs.edit().putBoolean("negativeModeGuide.completed.v1", true).apply();
        }
        refreshCameraModes();
        resetCapture();
    }

    /** A photo picked for import is shown decoded in the status line once it is ready. */
    public final void showDecodedImage(String name, Bitmap bitmap) {
        if (bitmap != null) {
            updateCameraThumbnail(currentCameraModel(), bitmap);
        }
        if (name != null) {
            setStatusText(name);
        }
    }

    /** The current camera model's lens accessory, or null without a model or lens settings. */
    public final AccessorySelection getSelectedAccessory() {
        CameraModel model = currentMode();
        return model == null || lensSettings == null ? null : findAccessory(model.id);
    }

    /**
     * The lens-variant button shows the chosen variant, by its name and icon, when the current
     * model's lens has more than one variant; its tap (ToolbarActions.openAccessoryMenu) opens
     * the ACCESSORY panel.
     */
    public final void showAccessoryButton() {
        AccessorySelection selection = overlay == null ? null : getSelectedAccessory();
        List<app.camera.FilterItem> variants = selection == null
                ? java.util.Collections.<app.camera.FilterItem>emptyList() : LensAccessory.variantsOf(selection.accessory.kind);
        app.camera.FilterItem chosen = variants.size() > 1 ? variants.get(selection.accessory.variantId()) : null;
        if (overlay != null && (chosen != null || overlay.accessoryVisible)) {
            overlay.setAccessoryText(chosen == null ? null : getString(chosen.labelRes),
                    chosen == null ? null : chosen.iconPath, chosen != null);
        }
    }

    /**
     * The ACCESSORY panel offers the current lens's variants (accessoryOptions, which the panel's
     * tap, SettingsClickListener, stores), each by its name and icon, the chosen one selected.
     */
    public final void showAccessoryOptions(QuickControlsView panel) {
        AccessorySelection selection = getSelectedAccessory();
        accessoryOptions.clear();
        if (selection != null) {
            accessoryOptions.addAll(LensAccessory.variantsOf(selection.accessory.kind));
        }
        List<String> labels = new ArrayList<>();
        List<String> icons = new ArrayList<>();
        for (Object option : accessoryOptions) {
            labels.add(getString(((app.camera.FilterItem) option).labelRes));
            icons.add(((app.camera.FilterItem) option).iconPath);
        }
        panel.updateOptions(selection == null ? -1 : selection.accessory.variantId(), labels, icons);
    }

    /**
     * The FOCAL_LENGTH panel offers the open camera's focal lengths (focalLengthOptions, which the
     * panel's tap, SettingsClickListener, zooms to): its back lenses and the main lens's 2x, each by
     * its 35 mm equivalent, the one at the current zoom selected.
     */
    public final void showFocalLengthOptions(QuickControlsView panel) {
        java.util.TreeSet<Float> scales = new java.util.TreeSet<>();
        scales.add(1f);
        if (cameraController != null && !frontFacing) {
            synchronized (cameraController) {
                scales.addAll(cameraController.lensZoomFactors.values());
            }
        }
        if (maxZoom() >= 2f) {
            scales.add(2f);
        }
        focalLengthOptions.clear();
        List<String> labels = new ArrayList<>();
        int selected = -1;
        for (float scale : scales) {
            int focal = CameraMediaUtils.getFocalCode(scale);
            if (Math.abs(scale - currentZoom()) < 0.01f) {
                selected = labels.size();
            }
            focalLengthOptions.add(new ValueOption(focal, scale, 1f, Integer.toString(focal)));
            labels.add(Integer.toString(focal));
        }
        panel.setOptionsList(labels, selected);
    }

    /**
     * The EXPOSURE panel: option 0 returns to 0 EV, option 1 the AE lock (SettingsClickListener),
     * and the slider over the camera's compensation range at the current exposure, in the camera's
     * steps when Settings → Manual slider is "stepped" and without steps when "continuous".
     */
    public final void showExposureOptions(QuickControlsView panel) {
        boolean locked = cameraController != null && cameraController.exposureOptionEnabled;
        panel.setOptionsList(java.util.Arrays.asList("0", "A"), locked ? 1 : -1);
        if (shotSettings != null && shotSettings.supportsExposureCompensation()) {
            boolean continuous = "continuous".equals(settings.getSelection("manualSliderStyle"));
            panel.setRange(shotSettings.exposureStepsToEv((Integer) shotSettings.exposureRange.getLower()),
                    shotSettings.exposureStepsToEv((Integer) shotSettings.exposureRange.getUpper()),
                    continuous ? 0f : shotSettings.exposureStep);
            panel.setProgress(currentExposure());
        }
    }

    /**
     * The TEMPERATURE panel: the presets that SettingsClickListener stores (0 automatic, 1 sunlight,
     * 2 incandescent), the stored one selected, and the slider at the stored temperature and tint.
     */
    public final void showWhiteBalanceOptions(QuickControlsView panel) {
        List<String> presets = java.util.Arrays.asList("automatic", "sunlight", "incandescent");
        panel.setOptionsList(java.util.Arrays.asList("A", "5.5K", "3.2K"),
                presets.indexOf(settings.getSelection("whiteBalanceMode")));
        panel.setWhiteBalance((float) settings.getNumber("whiteBalanceTemperature"),
                (float) settings.getNumber("whiteBalanceTint"));
    }

    /**
     * The lens accessory stored for a camera model in the lens settings: the kind under
     * "<model>.lens", its variant and its intensity (100 when none is stored).
     */
    public final AccessorySelection findAccessory(String modelId) {
        Map<String, String> values = lensSettings == null ? java.util.Collections.<String, String>emptyMap() : lensSettings.getAllSettings();
        String kind = values.get(MediaExporter.lensKey(modelId));
        String variant = kind == null ? null : values.get(MediaExporter.lensVariantKey(modelId, kind));
        int intensity = 100;
        String stored = kind == null ? null : values.get(modelId + ".lens_intensity_" + kind);
        if (stored != null) {
            try {
                intensity = Integer.parseInt(stored);
            } catch (NumberFormatException ignored) {
            }
        }
        return new AccessorySelection(modelId, new LensAccessory(kind, variant, intensity));
    }

    /** The current camera model as the settings sheet reads it. */
    public final CameraModel currentMode() {
        return currentCameraModel();
    }

    /** The synchronized (depth) capture's metadata arrived on the UI thread; the capture ends. */
    public final void onSynchronizedCapture(Object handlers, CaptureMetadata metadata) {
        captureMetadata = metadata;
        onCaptureFinished();
        updateCaptureButton();
    }

    /** The synchronized (depth) capture failed on the camera thread; the capture ends on the UI thread. */
    public final void onDepthCaptureFailed(String code, String message) {
        runOnUiThread(() -> {
            onCaptureFinished();
            updateCaptureButton();
            reportError("M3D capture failed (" + code + ") " + message, null, false);
        });
    }

    /**
     * On the import executor: the photo picked for import is rendered with the import request that
     * the toolbar froze (its camera and recipe, CameraPhotoUtils.renderImportedPhoto) and saved to
     * the library; then, on the UI thread, the save counter comes down.
     */
    public final void importPickedPhoto(Uri uri, Object pendingImport) {
        app.camera.CaptureRecord request = (app.camera.CaptureRecord) pendingImport;
        long now = System.currentTimeMillis();
        try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("The picked photo cannot be opened");
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            for (int read; (read = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, read);
            }
            byte[] source = buffer.toByteArray();
            byte[] rendered = app.camera.CameraPhotoUtils.renderImportedPhoto(this,
                    new LibraryMigration(source, null, null), request).jpegBytes;
            new FilmRollLibrary(this).addPhoto(rendered, null, null, "photo", request.cameraIdentifier,
                    request.recipeIdentifier, now);
        } catch (IOException | RuntimeException exception) {
            reportError("Unable to import the photo", exception, false);
        } finally {
            runOnUiThread(() -> {
                pendingSaves = Math.max(0, pendingSaves - 1);
                updateCaptureButton();
                updateUi();
                refreshGallery();
            });
        }
    }

    @Override
    public final boolean isBusy() {
        return capturing || saving || pendingCaptures > 0 || recording;
    }

    @Override
    public final void refreshCaptureControls() {
        updateControls();
    }

    @Override
    public final void updateShutterState() {
        updateCaptureButton();
    }

    @Override
    public final void updateCaptureState() {
        updateCaptureButton();
    }

    /** The still as the pipeline takes it: mirrored when asked, with the location as EXIF GPS tags when given. */
    @Override
    public final byte[] renderJpeg(byte[] jpeg, boolean mirror, LocationSnapshot location, double timestampSeconds) throws IOException {
        byte[] processed = processJpeg(jpeg, mirror, currentCaptureSettings(), currentExposure());
        if (location == null) {
            return processed;
        }
        java.io.File file = java.io.File.createTempFile("located", ".jpg", getCacheDir());
        try {
            java.nio.file.Files.write(file.toPath(), processed);
            android.media.ExifInterface exif = new android.media.ExifInterface(file.getPath());
            app.camera.CameraPhotoUtils.writeGpsExif(exif, location);
            exif.saveAttributes();
            return java.nio.file.Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    /** Saves a rendered bitmap (a live photo cover, a collage) to the library under the model. */
    @Override
    public final void saveBitmap(CameraModel model, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        try {
            new FilmRollLibrary(this).addPhoto(out.toByteArray(), null, null, "photo",
                    model == null ? cameraModelId : model.id, selectedRecipeId, System.currentTimeMillis());
            refreshGallery();
        } catch (IOException exception) {
            reportError("Unable to save the photo", exception, false);
        }
    }
}
