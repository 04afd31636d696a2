/*
 * Lets the user pick a camera preset and its recipe value, stores the choice, and hands it back to
 * the caller as an Intent result. onCreate builds one FilterPresetSelector from the built-in photo
 * and video cameras, the saved profile map and the loaded catalog, prunes stale saved recipes,
 * then applies any camera and recipe ids passed in the Intent. The CameraPickerScene view and the
 * dialogs opened by the show methods all work on that selector. Each open dialog is kept in a
 * field so onDestroy can dismiss it. Entitlement state is re-read in onResume, and
 * saveAndReturnResult writes the selection to storage, shared preferences and the result Intent.
 */
package com.mm.camera;

import Messages.ShapeFactory;

import app.input.CallbackDispatcher;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;

import util.ListUtil;

import app.camera.SettingsStore;
import app.camera.CameraPickerTask;
import app.camera.MediaExporter;
import app.camera.PickerListener;
import app.camera.ItemProgressDialog;
import app.camera.DismissClearListener;
import app.camera.ViewInsetsListener;
import app.camera.CameraPickerScene;
import app.camera.LensAccessory;
import app.camera.BitmapCropper;
import app.camera.RecipeOptions;
import app.camera.AnchorMenuView;
import app.camera.PriorityTaskRunner;
import app.camera.BillingPeriod;
import app.camera.TripleList;
import app.camera.PromptState;
import app.camera.CameraCapabilities2;
import app.camera.VideoDecodeFallback;
import app.camera.CameraPickerDialog;
import app.camera.CameraMediaUtils;
import app.camera.CameraStateUtils;
import app.camera.CameraSampleDialog;
import app.camera.FilterPresetSelector;
import app.camera.PickerDialog;
import app.camera.CameraModel;
import app.camera.CameraOption;
import app.camera.ExtendedRecipe;
import app.camera.RawPickerDialog;
import app.camera.PreferenceAssetSource;
import app.camera.LocalizedActivity;
import app.camera.UiContract;
import app.camera.CameraPhotoUtils;
import app.camera.CameraFeatures;

import app.camera.core.WorkflowHolder;

import app.catalog.CameraCatalog;

public final class CameraPickerActivity extends LocalizedActivity {

    public static final int REQUEST_CODE;

    static {
        REQUEST_CODE = 0;
    }

    /**
     * Boolean input extra; when true the activity opens straight into the settings flow, and back
     * press saves and finishes instead of closing the scene.
     */
    public static final String EXTRA_PRESENT_CAMERA_SETTINGS = "com.mm.camera.extra.PRESENT_CAMERA_SETTINGS";
    /**
     * The camera and recipe id extras are read in onCreate and written back under the same keys in
     * the result Intent; the three accessory extras are only ever written to the result.
     */
    public static final String EXTRA_PICKER_CAMERA_ID = "com.mm.camera.extra.PICKER_CAMERA_ID";
    public static final String EXTRA_PICKER_RECIPE_ID = "com.mm.camera.extra.PICKER_RECIPE_ID";
    public static final String EXTRA_PICKER_ACCESSORY_ID = "com.mm.camera.extra.PICKER_ACCESSORY_ID";
    public static final String EXTRA_PICKER_ACCESSORY_VARIANT_ID = "com.mm.camera.extra.PICKER_ACCESSORY_VARIANT_ID";
    public static final String EXTRA_PICKER_ACCESSORY_FALLBACK_REASON = "com.mm.camera.extra.PICKER_ACCESSORY_FALLBACK_REASON";
    /**
     * Posted in onCreate only in settings mode and removed from the view's queue in onDestroy, so
     * it cannot run after the activity is torn down.
     */
    public final CameraPickerTask showPickerRunnable = new CameraPickerTask(this, 0);
    public CameraPickerScene pickerView;
    public FilterPresetSelector selectionState;
    public CameraCapabilities2 catalogRegistry;
    public CameraFeatures accessoryRegistry;
    public MediaExporter settingsStore;
    public PreferenceAssetSource accountSession;
    public SettingsStore entitlements;
    public BitmapCropper selectionRepo;
    public RecipeOptions recipeCache;
    public UiContract refreshHelper;
    public RawPickerDialog infoDialog;
    public CameraPickerDialog cameraDialog;
    public CameraSampleDialog settingsDialog;
    public ItemProgressDialog progressDialog;
    public PickerDialog loaderTask;
    /**
     * Set once by the first back press in settings mode; it stops a second press from saving and
     * finishing again and makes canShowDialog refuse new dialogs.
     */
    public boolean finishRequested;
    public boolean presentCameraSettings;
    /**
     * Gate used by the preview and accessory dialogs: false once back press has asked to finish,
     * or once the platform reports finishing or destroyed.
     */
    public boolean canShowDialog() {
        return !finishRequested && !isFinishing() && !isDestroyed();
    }

    @Override public void onCreate(Bundle unused) {
        // Taken before super.onCreate so the logged creation time also covers the base class
        // setup.
        final long createStart = SystemClock.elapsedRealtime();
        super.onCreate(unused);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        CameraPhotoUtils.applyImmersiveWindow(getWindow(), false);
        overridePendingTransition(R.anim.mmcamera_picker_reveal, R.anim.mmcamera_picker_hold);

        // Read early because the settings-mode branch at the end of onCreate and the back-press
        // path both depend on it.
        presentCameraSettings = getIntent().getBooleanExtra(EXTRA_PRESENT_CAMERA_SETTINGS, false);

        final CameraCatalog catalog;
        accountSession = new PreferenceAssetSource(this);

        // The loaded catalog becomes the selector's smoothed value, and its hiddenIds set decides
        // below whether a requested camera may be selected.
        catalog = accountSession.loadCatalog();
        catalogRegistry = CameraCapabilities2.getInstance(this);
        accessoryRegistry = new CameraFeatures(this);
        settingsStore = new MediaExporter(this);
        recipeCache = new RecipeOptions(this);
        refreshHelper = new UiContract(this, 2);
        entitlements = new SettingsStore((Context) this);
        selectionRepo = new BitmapCropper(2);
        final String cameraKey = getIntent().getStringExtra(EXTRA_PICKER_CAMERA_ID);
        final String lens = getIntent().getStringExtra(EXTRA_PICKER_RECIPE_ID);
        // Saved settings may be null; in that case the profile map starts empty and every camera
        // falls back to its resolved default.
        final Map savedSettings = settingsStore.getAllSettings();
        final FilterPresetSelector selector = new FilterPresetSelector();
        selector.presets = new LinkedHashMap<>();
        final LinkedHashMap profiles = new LinkedHashMap<>();
        selector.profiles = profiles;
        selector.lastChoice = "";
        selector.smoothed = catalog;
        if (savedSettings != null) {
            profiles.putAll(savedSettings);
        }
        // Built-in photo and video cameras, keyed by identifier.
        final CameraModel[] photoCameras = CameraStateUtils.PHOTO_CAMERAS;
        // Fixed counts: the photo array needs at least 38 entries and the video array at least 13,
        // or these loops throw. Cameras are keyed by id, so a later camera with the same id
        // replaces an earlier one, and insertion order is photo first, then video.
        for (int i = 0; i < 38; i++) {
            final CameraModel camera = photoCameras[i];
            ((LinkedHashMap) selector.presets).put(camera.id, camera);
        }
        final ExtendedRecipe[] videoCameras = CameraStateUtils.VIDEO_CAMERAS;
        // Video cameras are ExtendedRecipe instances stored in the same presets map as photo
        // cameras; saveAndReturnResult later tells them apart with instanceof.
        for (int i = 0; i < 13; i++) {
            final CameraModel camera = videoCameras[i];
            ((LinkedHashMap) selector.presets).put(camera.id, camera);
        }
        // Drop saved recipes whose camera is unknown or whose recipe is no longer valid.
        final LinkedHashMap savedProfiles = (LinkedHashMap) selector.profiles;
        // Iterates over a snapshot of the keys so entries can be removed from the live map without
        // a ConcurrentModificationException.
        final ArrayList keys = new ArrayList<>(savedProfiles.keySet());
        final int size = keys.size();
        int index = 0;
        while (index < size) {
            final Object entry = keys.get(index);
            index++;
            final String profileKey = (String) entry;
            // Only keys ending in ".profile" hold a recipe choice; any other key is kept
            // untouched.
            if (!profileKey.endsWith(".profile")) {
                continue;
            }
            // The 8 here equals the length of ".profile", the suffix checked just above; the
            // result is looked up as a preset id.
            final String profileCameraId = ShapeFactory.trimEnd(8, 0, profileKey);
            final CameraModel profileCamera =
                    (CameraModel) ((LinkedHashMap) selector.presets).get(profileCameraId);
            // A saved recipe survives only if its camera still exists in presets and hasOption
            // accepts the stored value for that camera. Otherwise the entry is dropped, so a
            // camera that was removed or a recipe that is no longer offered cannot be restored
            // later.
            if (profileCamera != null
                    && FilterPresetSelector.hasOption(profileCamera, (String) savedProfiles.get(profileKey))) {
                continue;
            }
            savedProfiles.remove(profileKey);
        }
        // A missing or unknown camera id finds no preset and falls through to refreshSelection, as
        // does a known camera listed in the catalog's hidden ids.
        final CameraModel requested = (CameraModel) ((LinkedHashMap) selector.presets).get(cameraKey);
        if (requested != null
                && !((LinkedHashSet) ((CameraCatalog) selector.smoothed).hiddenIds).contains(cameraKey)) {
            selector.selectedKey = cameraKey;
            // A valid requested recipe is selected and also stored as that camera's ".profile"
            // entry, so it becomes the remembered recipe. An invalid or absent one is ignored in
            // favour of resolveProfile's choice for the camera.
            if (FilterPresetSelector.hasOption(requested, lens)) {
                selector.selectedValue = lens;
                final String profileKey = requested.id.concat(".profile");
                ((LinkedHashMap) selector.profiles).put(profileKey, lens);
            } else {
                selector.selectedValue = selector.resolveProfile(requested);
            }
        } else {
            selector.refreshSelection();
        }
        selectionState = selector;
        // The scene starts with the entitlement flag and plan as read now; onResume keeps them
        // current afterwards.
        pickerView = new CameraPickerScene(this, selectionState, catalogRegistry,
                entitlements.isEntitlementActive(), entitlements.loadPlan(),
                recipeCache);
        pickerView.hostRef = new MediaExporter((Object) this);
        setContentView(pickerView);
        final ViewInsetsListener insetsListener =
                new ViewInsetsListener(pickerView);
        CameraPhotoUtils.setupEdgeToEdge(getWindow(), insetsListener, false);

        // In settings mode the scene stays invisible and the picker task is queued on the view, so
        // it runs after the view has been attached by setContentView.
        if (presentCameraSettings) {
            pickerView.setVisibility(View.INVISIBLE);
            pickerView.post(showPickerRunnable);
        }

        Log.i("MMPickerPerf", "activity_create_ms="
                + (SystemClock.elapsedRealtime() - createStart));
    }

    @Override public void onResume() {
        super.onResume();
        // Both checks cover a resume that arrives without onCreate having finished setting up
        // these fields.
        if (pickerView != null && entitlements != null) {
            final boolean proEnabled = entitlements.isEntitlementActive();
            BillingPeriod profileSettings = entitlements.loadPlan();
            final String entitlementStorePrimary =
                    entitlements.prefs.getString("entitlementStore", null);
            // Without an active entitlement, the plan and store id are cleared so the scene never
            // shows a plan that is not in force.
            if (!proEnabled) {
                profileSettings = null;
            }
            final String entitlementStore = proEnabled ? entitlementStorePrimary : null;
            // The plan is compared by reference and the store id by Objects.equals;
            // rebuildTopItems runs only when one of the three values changed, so a plain resume
            // does not rebuild.
            if (pickerView.proEnabled != proEnabled
                    || pickerView.profileSettings != profileSettings
                    || !Objects.equals(pickerView.planId, entitlementStore)) {
                pickerView.proEnabled = proEnabled;
                pickerView.profileSettings = profileSettings;
                pickerView.planId = entitlementStore;
                pickerView.rebuildTopItems();
            }
        }
        // Runs on every resume, even when the scene was not rebuilt, so the trial overlay follows
        // the current entitlement.
        syncSelectionState();
    }

    @Override public void onDestroy() {
        if (pickerView != null) {
            pickerView.removeCallbacks(showPickerRunnable);
        }
        // Each dialog field is cleared before its dialog is dismissed, so code reached during
        // dismissal reads null instead of the closing dialog.
        final CameraSampleDialog sampleDialog = settingsDialog;
        settingsDialog = null;
        if (sampleDialog != null) {
            sampleDialog.forceDismiss();
        }
        final ItemProgressDialog loadingDialog = progressDialog;
        progressDialog = null;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        final RawPickerDialog dialog = infoDialog;
        infoDialog = null;
        if (dialog != null) {
            dialog.cancelAndDismiss();
        }
        final CameraPickerDialog pickerDialog = cameraDialog;
        cameraDialog = null;
        if (pickerDialog != null) {
            pickerDialog.dismissImmediately();
        }
        final PickerDialog asyncTask = loaderTask;
        loaderTask = null;
        if (asyncTask != null) {
            asyncTask.forceDismiss();
        }
        // Stops all scene work before super.onDestroy: the view is marked suppressed, queued
        // runnables and animators are cancelled, pending loads and thumbnails are released, and
        // the anchor menu is reset. This block expects anchorMenu and imageCache to be set on any
        // scene that exists.
        final CameraPickerScene scene = pickerView;
        if (scene != null) {
            scene.suppressed = true;
            scene.removeCallbacks(scene.settleRunnable);
            scene.removeCallbacks(scene.tapRunnable);
            scene.removeCallbacks(scene.hideRunnable);
            scene.removeCallbacks(scene.invalidateRunnable);
            scene.started.set(false);
            scene.pendingLoads.clear();
            scene.cancelPendingLoads();
            scene.releaseThumbnails();
            final ValueAnimator scrollAnimator = scene.settleAnimator;
            if (scrollAnimator != null) {
                scrollAnimator.cancel();
            }
            final AnchorMenuView anchorMenu = scene.anchorMenu;
            final ValueAnimator menuAnimator = anchorMenu.animator;
            if (menuAnimator != null) {
                menuAnimator.cancel();
            }
            anchorMenu.animator = null;
            anchorMenu.reset();
            scene.anchorState.backLensId = null;
            // shutdownNow stops the executor from starting queued work and interrupts running
            // tasks; paused is set and the task maps are cleared so nothing is requeued
            // afterwards.
            final PriorityTaskRunner taskRunner = scene.imageCache;
            taskRunner.paused = true;
            taskRunner.executor.shutdownNow();
            taskRunner.pendingTasks.clear();
            taskRunner.tasksByKey.clear();
            taskRunner.activeTasks.clear();
        }
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back press resolves in order: an open anchor menu is dismissed, then settings mode saves
        // and finishes, then the scene is closed. Only with no scene does the default handling
        // run.
        final CameraPickerScene scene = pickerView;
        if (scene != null && scene.anchorState.backLensId != null) {
            final AnchorMenuView anchorMenu = scene.anchorMenu;
            if (anchorMenu.showing) {
                // While the open animation is still pending, the menu is snapped to its fully open
                // state, with scale and progress at 1, before dismiss, so dismissal starts from a
                // settled menu.
                if (anchorMenu.pendingOpenAnimation) {
                    final ValueAnimator animator = anchorMenu.animator;
                    if (animator != null) {
                        animator.cancel();
                    }
                    anchorMenu.animator = null;
                    anchorMenu.closing = false;
                    anchorMenu.pendingOpenAnimation = false;
                    anchorMenu.scale = 1.0F;
                    anchorMenu.progress = 1.0F;
                }
                anchorMenu.dismiss();
                return;
            }
        }
        if (presentCameraSettings) {
            // Guards against repeated presses while finishing, so the result is saved and finish
            // called only once.
            if (finishRequested) {
                return;
            }
            finishRequested = true;
            saveAndReturnResult();
            finish();
            // Pairs with the enter transition set in onCreate: the picker holds and then plays its
            // exit animation.
            overridePendingTransition(R.anim.mmcamera_picker_hold, R.anim.mmcamera_picker_exit);
            return;
        }
        if (pickerView != null) {
            pickerView.close();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Persists the current selection and sets RESULT_OK; finishing is left to the caller. Returns
     * without doing anything if onCreate has not set up the selector, session or settings store.
     */
    public void saveAndReturnResult() {
        if (selectionState == null || accountSession == null || settingsStore == null) {
            return;
        }
        // Synced first so the trial overlay matches the selection that is about to be committed.
        syncSelectionState();
        accountSession.saveCatalog((CameraCatalog) selectionState.smoothed);
        // The profiles are copied into a new map and wrapped as unmodifiable, so later edits to
        // the live selector do not reach what was saved.
        settingsStore.saveSettings(Collections.unmodifiableMap(
                new LinkedHashMap<>((LinkedHashMap) selectionState.profiles)));
        final CameraModel committedRaw =
                selectionState.getSelectedPreset();
        if (committedRaw != null) {
            final SharedPreferences preferences = getSharedPreferences(
                    "mm-camera-selection-v1",
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            // Video and photo selections use separate preference keys, so saving one leaves the
            // other's last choice in place. A null or empty recipe removes the stored recipe key
            // rather than writing an empty string.
            if (committedRaw instanceof ExtendedRecipe) {
                editor.putString("videoCameraIdentifier",
                        committedRaw.id);
                final String committedRecipeKey = (String) selectionState.selectedValue;
                if (committedRecipeKey != null && !committedRecipeKey.isEmpty()) {
                    editor.putString("videoRecipeIdentifier",
                            committedRecipeKey);
                } else {
                    editor.remove("videoRecipeIdentifier");
                }
            } else {
                editor.putString("photoCameraIdentifier",
                        committedRaw.id);
                final String committedRecipeKey = (String) selectionState.selectedValue;
                if (committedRecipeKey != null && !committedRecipeKey.isEmpty()) {
                    editor.putString("photoRecipeIdentifier",
                            committedRecipeKey);
                } else {
                    editor.remove("photoRecipeIdentifier");
                }
            }
            // apply writes the preferences in the background and does not report failure.
            editor.apply();
        }
        // The accessory data comes from the selector's display for the selected camera's profile;
        // editor is cast to LensAccessory and context to a String fallback reason.
        final TripleList savedProfile =
                catalogRegistry.getProfile((String) selectionState.selectedKey);
        final WorkflowHolder savedDisplay =
                selectionState.buildDisplay(savedProfile);
        final Intent result = new Intent()
                .putExtra(EXTRA_PICKER_CAMERA_ID, (String) selectionState.selectedKey)
                .putExtra(EXTRA_PICKER_RECIPE_ID, (String) selectionState.selectedValue);
        final LensAccessory accessory = (LensAccessory) savedDisplay.editor;
        // The accessory kind is always written; the variant and fallback reason are added only
        // when they are non-null, so readers must expect them to be absent.
        result.putExtra(EXTRA_PICKER_ACCESSORY_ID,
                accessory.kind);
        final String variantId = accessory.variant;
        if (variantId != null) {
            result.putExtra(EXTRA_PICKER_ACCESSORY_VARIANT_ID,
                    variantId);
        }
        final String fallbackReason = (String) savedDisplay.context;
        if (fallbackReason != null) {
            result.putExtra(EXTRA_PICKER_ACCESSORY_FALLBACK_REASON,
                    fallbackReason);
        }
        setResult(Activity.RESULT_OK, result);
    }

    /**
     * Returns false without changing anything when the crop check rejects the camera and recipe
     * pair or the helpers are not set up. On success it publishes the pair in
     * BitmapCropper.LOCK.host under that object's lock and sets the trial overlay.
     */
    public boolean selectCamera(
            String cameraKey, String lens) {
        if (selectionRepo == null || recipeCache == null
                || !BitmapCropper.isCropEnabled(
                cameraKey, lens)) {
            return false;
        }
        final VideoDecodeFallback selection =
                new VideoDecodeFallback(cameraKey, lens);
        synchronized (BitmapCropper.LOCK) {
            BitmapCropper.LOCK.host = selection;
        }
        recipeCache.setTrialOverlay(cameraKey, lens);
        return true;
    }

    /**
     * Called from onResume and saveAndReturnResult. It records the camera, recipe and entitlement
     * flag in selectionRepo, then either sets the trial overlay for that pair or clears the shared
     * overlay under its lock when the pair is not cached.
     */
    public void syncSelectionState() {
        if (selectionState == null || selectionRepo == null
                || recipeCache == null || entitlements == null) {
            return;
        }
        final String cameraKey = (String) selectionState.selectedKey;
        final String lens = (String) selectionState.selectedValue;
        final boolean proEnabled = entitlements.isEntitlementActive();
        selectionRepo.cacheResult(cameraKey, lens, proEnabled);
        if (selectionRepo.isCachedResult(cameraKey, lens, proEnabled)) {
            recipeCache.setTrialOverlay(cameraKey, lens);
        } else {
            synchronized (RecipeOptions.TRIAL_LOCK) {
                RecipeOptions.trialOverlay = null;
            }
        }
    }

    public void showRecipeDialog(final CameraModel preset) {
        // At most one recipe dialog is open at a time; a second call while it shows does nothing.
        if (pickerView == null || (cameraDialog != null && cameraDialog.isShowing())) {
            return;
        }
        final java.util.List<String> settings =
                CameraPhotoUtils.getCameraOptionKeys(preset.id);
        // A camera with no option keys gets no dialog at all.
        if (settings.isEmpty()) {
            return;
        }
        // The dismiss listener gets the dialog instance, so the cameraDialog field can be matched
        // to the dialog that closed.
        cameraDialog = new CameraPickerDialog(
                this,
                preset,
                pickerView.profileLabel(),
                recipeCache,
                new CallbackDispatcher(9, this));
        cameraDialog.setOnDismissListener(
                new DismissClearListener(this, cameraDialog, 0));
        cameraDialog.show();
    }

    public void showCameraPreviewDialog(final CameraModel recipe) {
        // Needs a non-null recipe, a scene and canShowDialog; an already showing preview dialog
        // blocks another.
        if (recipe == null || pickerView == null || !canShowDialog()) {
            return;
        }
        if (settingsDialog != null && settingsDialog.isShowing()) {
            return;
        }
        // Reads the dialog's shared cache before the dialog is built.
        final Object warmUpCandidate =
                CameraSampleDialog.diskCache;
        // The saved profile's tertiary value is passed to the dialog along with the current
        // entitlement flag, read at call time.
        final TripleList savedRecipe =
                catalogRegistry.getProfile(recipe.id);
        final boolean proEnabled =
                entitlements.isEntitlementActive();
        settingsDialog = new CameraSampleDialog(
                this,
                recipe,
                savedRecipe.tertiary,
                proEnabled,
                new PickerListener(
                        this, recipe, 4));
        settingsDialog.setOnDismissListener(
                new DismissClearListener(this, settingsDialog, 2));
        settingsDialog.show();
    }

    public void showAccessoryDialog() {
        if (!canShowDialog()) {
            return;
        }
        if (infoDialog != null && infoDialog.isShowing()) {
            return;
        }
        // Works on the scene's own selector state; with no scene or no selected preset, nothing is
        // shown.
        final CameraModel preset = pickerView != null
                ? pickerView.state.getSelectedPreset()
                : null;
        if (preset == null) {
            return;
        }
        final TripleList profile =
                catalogRegistry.getProfile(preset.id);
        // The settings-mode task is passed only when the activity was opened in settings mode;
        // otherwise the dialog gets null.
        infoDialog = new RawPickerDialog(
                this,
                preset,
                pickerView.profileLabel(),
                profile,
                entitlements.isEntitlementActive(),
                accessoryRegistry,
                recipeCache,
                new PromptState(this, preset),
                presentCameraSettings
                        ? new CameraPickerTask(this, 1)
                        : null);
        infoDialog.setOnDismissListener(
                new DismissClearListener(this, infoDialog, 1));
        infoDialog.show();
    }

    /**
     * Maps setting keys to localized titles. Some keys share a title: frame_type, frame_mode and
     * frame_style show the same frame label, and hole_type and perforation share one. Any unlisted
     * key is returned as is, so "exposure" shows as "exposure". The key must not be null, since a
     * switch on a null String throws NullPointerException.
     */
    public String localizeSettingLabel(String key) {
        switch (key) {
            case "background_type":
                return getString(R.string.mmcamera_dialog_title_background_type);
            case "border":
                return getString(R.string.mmcamera_editor_background_border);
            case "borderless":
                return getString(R.string.mmcamera_dialog_title_borderless);
            case "d3d_zoom_effect":
                return getString(R.string.mmcamera_dialog_title_d3d_zoom_effect);
            case "frame_type":
            case "frame_mode":
            case "frame_style":
                return getString(R.string.mmcamera_editor_background_frame);
            case "frame_spacing":
                return getString(R.string.mmcamera_editor_background_frame_spacing);
            case "grain":
                return getString(R.string.mmcamera_editor_background_grain);
            case "halation":
                return getString(R.string.mmcamera_dialog_title_halation);
            case "hole_type":
                return getString(R.string.mmcamera_editor_background_hole);
            case "light_leak_percentage":
                return getString(R.string.mmcamera_dialog_title_light_leak_percentage);
            case "lock_exposure":
                return getString(R.string.mmcamera_editor_background_lock_exposure);
            case "lock_white_balance":
                return getString(R.string.mmcamera_editor_background_lock_white_balance);
            case "logo":
                return getString(R.string.mmcamera_editor_background_logo);
            case "mask_type":
                return getString(R.string.mmcamera_editor_background_mask);
            case "mode":
                return getString(R.string.mmcamera_dialog_title_mode);
            case "pattern":
                return getString(R.string.mmcamera_editor_background_pattern);
            case "perforation":
                return getString(R.string.mmcamera_editor_background_hole);
            case "random_angle":
                return getString(R.string.mmcamera_dialog_title_random_angle);
            case "scan_line":
                return getString(R.string.mmcamera_dialog_title_scan_line);
            case "speed":
                return getString(R.string.mmcamera_dialog_title_speed);
            case "speed_jitter":
                return getString(R.string.mmcamera_editor_background_speed_jitter);
            case "recipe132_black_mist_grade":
                return getString(R.string.mmcamera_dialog_title_lens_grade);
            case "recipe132_ccd_noise_enabled":
                return getString(R.string.mmcamera_dialog_title_ccd_noise);
            default:
                return key;
        }
    }

    /**
     * Linear scan that returns the first option whose key matches, or null when the preset or key
     * is null or nothing matches.
     */
    public static CameraOption findOptionByKey(final CameraModel preset, final String key) {
        if (preset == null || key == null) {
            return null;
        }
        for (final CameraOption option : preset.options) {
            if (key.equals(option.key)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Returns an asset path for an option value, or null when the key has no icon or the value
     * does not fit. The value must parse as an int; a null or non-numeric value throws
     * NumberFormatException, which is caught and gives null.
     */
    public static String resolveOptionIcon(
            final String cameraKey, final String key, final String value) {
        if ("background_type".equals(key)) {
            final int number;
            try {
                number = Integer.parseInt(value);
            } catch (final RuntimeException error) {
                return null;
            }
            // background_type accepts only 0, 1 and 2; for example "3" or "-1" gives null.
            return number < 0 || number > 2
                    ? null
                    : ShapeFactory.formatIndexed(number, "generated://camera-background/");
        }
        final int number;
        try {
            number = Integer.parseInt(value);
        } catch (final RuntimeException error) {
            return null;
        }
        // frame_type icons depend on the camera. Instant cameras and mm_camera_mslide get one only
        // for values above 0, m67 for any value, and 135n uses value plus one, so 0 maps to
        // "..._1.png". Other cameras get null. cameraKey must be non-null here because startsWith
        // is called on it.
        if ("frame_type".equals(key)) {
            if (cameraKey.startsWith("mm_camera_instant_") && number > 0) {
                return ShapeFactory.indexedKey(number,
                        "UIAssets/Settings/CameraSpecific/InstantShared/icon_instant_shared_frame_", ".png");
            }
            if ("mm_camera_mslide".equals(cameraKey) && number > 0) {
                return CameraPhotoUtils.getFrameIconPath(cameraKey, key, value);
            }
            if ("mm_camera_m67".equals(cameraKey)) {
                return ShapeFactory.indexedKey(number,
                        "UIAssets/Settings/CameraSpecific/M67/icon_m67_frame_", ".png");
            }
            if ("mm_camera_135n".equals(cameraKey)) {
                return "UIAssets/Settings/CameraSpecific/N135/icon_n135_frame_"
                        + (number + 1) + ".png";
            }
            return null;
        }
        if ("frame_style".equals(key)) {
            return ShapeFactory.indexedKey(number,
                    "UIAssets/Settings/CameraSpecific/MonoClassic/icon_mono_classic_frame_", ".png");
        }
        if ("pattern".equals(key)) {
            return ShapeFactory.indexedKey(number,
                    "UIAssets/Settings/CameraSpecific/Wide135/icon_w135_pattern_", ".png");
        }
        // The file name is "0" followed by value plus one, so value 0 gives
        // "icon_dvretro_scanline_01.png".
        if ("scan_line".equals(key)) {
            return "UIAssets/Settings/CameraSpecific/DVRetro/icon_dvretro_scanline_0"
                    + (number + 1) + ".png";
        }
        // 1 maps to slow, 2 to fast and every other number to normal. For mm_video_slide_story
        // this branch is skipped, and the key falls through the later checks to null.
        if ("speed".equals(key) && !"mm_video_slide_story".equals(cameraKey)) {
            final String slot = number == 1 ? "slow" : number == 2 ? "fast" : "normal";
            return ShapeFactory.concat(
                    "UIAssets/Settings/Capture/icon_speed_", slot, ".png");
        }
        if ("mode".equals(key)) {
            // mm_camera_mhalf uses "big" for 0 and "small" for any other value.
            if ("mm_camera_mhalf".equals(cameraKey)) {
                return ListUtil.appendName(
                        new StringBuilder("UIAssets/Settings/CameraSpecific/MHalf/icon_dhalf_"),
                        number == 0 ? "big" : "small", ".png");
            }
            final String[] modes = {"b100", "b75", "b50", "b25"};
            // Clamped into 0..3 so any number picks a valid entry: 7 gives index 3, "b25", and -2
            // gives index 0, "b100".
            final int index = Math.max(0, Math.min(3, number));
            return ListUtil.appendName(
                    new StringBuilder("UIAssets/Settings/CameraSpecific/MMovie/icon_vclassic_"),
                    modes[index], ".png");
        }
        if ("d3d_zoom_effect".equals(key)) {
            // 0 shows the shared "none" icon; any other value shows the zoom icon.
            return number == 0
                    ? "UIAssets/Common/Selection/icon_none.png"
                    : "UIAssets/Settings/EffectControls/icon_m3d_zoom.png";
        }
        return null;
    }
}
