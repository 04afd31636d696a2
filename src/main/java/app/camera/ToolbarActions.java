/*
 * Handles camera toolbar and prompt callbacks for MainActivity by reading and changing the
 * activity's fields directly. Most actions refuse to run while the activity is busy, meaning
 * isGridVisible is set or currentRequest or stateCallback is non-null; some add further checks
 * such as imageReader or video mode. After changing capture state such as flash, timer,
 * stabilization or mirroring, they call resetCapture. The import path stores a request in
 * imageReader before launching the document picker, and that field then blocks further imports and
 * the image studio.
 */
package app.camera;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;

import com.mm.camera.MainActivity;
import com.mm.camera.ProActivity;
import com.mm.camera.R;
import com.mm.camera.editor.ImageStudioActivity;

import app.camera.mapping.ButtonIdMapper;

public final class ToolbarActions implements PickerCallback {
  public final MainActivity activity;

  public ToolbarActions(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onPrimaryAction() {
    // Dismissing the prompt only drops the activity's reference to it.
    activity.proPromptDialog = null;
  }

  @Override
  public void onSecondaryAction() {
    activity.proPromptDialog = null;
    activity.startActivity(new Intent(activity, ProActivity.class));
  }


  public void openAccessoryMenu() {
    CameraModel recipe = activity.getActiveRecipe();
    if (recipe == null) return;
    LensAccessory menu = (LensAccessory) activity.findAccessory(recipe.id).accessory;
    // Accessories with a single variant offer nothing to choose, so the zoom is reset instead.
    boolean selectable = LensAccessory.variantsOf(menu.kind).size() > 1;
    if (selectable) activity.onFrameReady(ControlKind.ACCESSORY);
    else activity.resetZoom();
  }

  public void onSettingSelected(String title) {
    // Only the white_balance title opens a control; any other title, null included, is shown as
    // status text.
    if ("white_balance".equals(title)) activity.onFrameReady(ControlKind.TEMPERATURE);
    else activity.setStatusText(title);
  }

  public void cycleGridMode() {
    // Does nothing while busy, and with a stopped preview only shows the paused message.
    if (activity.isGridVisible || activity.currentRequest != null || activity.stateCallback != null) return;
    if (activity.frameSink != null && activity.frameSink.previewRunning) {
      // Cycles the flash mode 0 (off), 1 (auto), 2 (on), then back to 0.
      activity.flashMode = (activity.flashMode + 1) % 3;
      activity.resetCapture();
    } else {
      activity.showMessage(activity.getText(R.string.message_camera_paused));
    }
  }

  public void toggleTimerDelay() {
    if (!activity.isGridVisible && activity.currentRequest == null && activity.stateCallback == null) {
      // Steps the timer through 0, 3 and 10 seconds, then back to 0; any other value, say 5,
      // resets to 0.
      activity.frameCount = activity.frameCount == 0 ? 3 : activity.frameCount == 3 ? 10 : 0;
      activity.resetCapture();
    }
  }

  public void openImageStudio() {
    if (!activity.isGridVisible && activity.currentRequest == null
        && activity.imageReader == null && activity.stateCallback == null) {
      Intent intent = new Intent(activity, ImageStudioActivity.class); intent.putExtra("com.mm.camera.imageStudio.extra.SOURCE", "cameraToolbar"); activity.startActivity(intent); activity.overridePendingTransition(R.anim.studio_enter_up, R.anim.camera_exit_fade);
    }
  }

  public void startDocumentImport() {
    // Refused while busy, in video mode, or while imageReader is set, which this method itself sets
    // below.
    if (activity.isGridVisible || activity.isLandscape || activity.currentRequest != null || activity.imageReader != null || activity.stateCallback != null) return;
    Object selectedCamera = activity.formatSpinner == null ? null : activity.formatSpinner.getSelectedItem();
    Object selectedControl = activity.exposureSpinner == null ? null : activity.exposureSpinner.getSelectedItem();
    // Both spinners must hold the expected item types, so an empty or missing spinner ends the
    // import here.
    if (!(selectedCamera instanceof CameraModel) || !(selectedControl instanceof CameraOption)) return;
    CameraModel camera =
        (CameraModel) selectedCamera; CameraModel resolved = CameraMediaUtils.findCameraProfile(camera.id);
    if (resolved == null || "unsupported".equals(resolved.workflow)) return;
    // Dedicated-workflow cameras never import; only the mosaic camera reacts, by updating the
    // controls.
    if ("dedicated_workflow".equals(camera.workflow)) {
      if ("mm_camera_mosaic".equals(camera.id)) activity.updateControls();
      return;
    }
    String cameraId = camera.id; String cameraName = camera.name;
    String control = ((CameraOption) selectedControl).id;
    // The request ID keeps the low 32 bits of System.nanoTime, and requestedAt is wall-clock time
    // in seconds, so 1500 ms becomes 1.5.
    String activeProfile = activity.getProfileName(); long requestId = System.nanoTime() & 0xFFFFFFFFL; double requestedAt = System.currentTimeMillis()/1000.0;
    LibraryMigration snapshot = activity.defaultSettings;
    CameraAssistSettings context = activity.shutterQueue;
    activity.imageReader = CameraPhotoUtils.createImportedPhotoRequest(cameraId, cameraName, control, activeProfile, requestId, requestedAt, snapshot, context,
        CameraPhotoUtils.getCaptureStyleMode(context, false), activity.loadProfile(camera.id),
        activity.recipeOptions.buildRecipe(camera.id, control), activity.isTrialOnly(camera.id));
    activity.refreshPreview(); activity.resetCapture();
    // Request code 2005 tags the picker result, and the read and persistable grants ask for
    // lasting access to the chosen image.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("image/*"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); activity.startActivityForResult(intent, 2005);
  }

  public void showSelectionHint() {
    activity.getActiveRecipe();
    activity.showMessage(activity.getText(R.string.message_camera_menu_hint));
  }

  public void setStabilizationLevel(int level) {
    if (!activity.videoMode || activity.isGridVisible || activity.currentRequest != null
        || activity.stateCallback != null) return;
    ModeMetrics modeSpec = activity.getMetrics();
    // A level the current mode does not list is refused with a restart message and leaves
    // sensitivity unchanged.
    if (!modeSpec.supportedLevels.contains(level)) {
      activity.showMessage(activity.getText(R.string.message_stabilization_restart_required));
      return;
    }
    activity.sensitivity = level;
    CameraModel recipe = MainActivity.findModel(activity.defaultProfile);
    // The recorded value is clamped to 0 to 3, so a supported level above 3 is saved as 3.
    if (recipe != null && activity.recordingTracker != null) activity.recordingTracker
        .recordValue(recipe.id, "requestedStabilizationLevel",
            Integer.toString(Math.max(0, Math.min(3, level))));
    activity.showMessage(activity.getString(R.string.message_stabilization_set,
        activity.getText(level == 0 ? R.string.value_stabilization_off : R.string.value_stabilization_optical)));
    activity.resetCapture();
  }

  public void onShutterPressed() {
    if (activity.defaultSettings.getFlag("shutterHaptics")) activity.viewfinder
        .performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
    if (activity.mediaStore != null) {
      int ringerMode = 0;
      // If reading the ringer mode fails, it is treated as 0, which is silent mode rather than
      // normal.
      AudioManager audio = (AudioManager) activity.mediaStore.audioManagerOrBorder;
      if (audio != null) {
        try {
          ringerMode = audio.getRingerMode();
        } catch (RuntimeException ignored) {
          ringerMode = 0;
        }
      }
      // Shutter sounds play only in normal ringer mode.
      int role = ringerMode != AudioManager.RINGER_MODE_NORMAL ? 1
          : !activity.isLandscape ? 2
              : !activity.isGridVisible ? 3 : 1;
      // ButtonIdMapper.ordinal maps the role to a case number: 1 plays the click sound, 2 the
      // record sound, and any other number plays nothing.
      switch (ButtonIdMapper.ordinal(role)) {
        case 1:
          activity.mediaStore.playSound(activity.mediaStore.clickSoundIdOrOutputWidth);
          break;
        case 2:
          activity.mediaStore.playSound(activity.mediaStore.recordSoundIdOrOutputHeight);
          break;
        default:
      }
    }
    activity.initCamera();
    // Video mode or a zero timer acts at once; otherwise a countdown starts.
    if (activity.isLandscape || activity.frameCount == 0) activity.updateControls();
    else {
      // The cancel button is disabled during a running countdown, so a second press while counting
      // down returns here.
      if (activity.isGridVisible || activity.currentRequest != null
          || activity.stateCallback != null || activity.cancelButton == null
              || !activity.cancelButton.isEnabled()) return;
      // Each countdown takes a fresh incremented jpegQuality value and passes it to
      // scheduleTimedCapture.
      final int watchCrown = ++activity.jpegQuality;
      final int delay = activity.frameCount; activity.timerEnabled = true;
      // The deadline is measured on the uptime clock, so a 3 s timer ends 3000 ms after now.
      activity.lastSaveTime = SystemClock.uptimeMillis() + delay * 1000L;
      activity.cancelButton.setEnabled(false); activity.hintText.setText("");
      activity.viewfinder.removeCallbacks(activity.timeoutTask); activity.viewfinder.startCountdown(delay);
      activity.resetCapture(); activity.scheduleTimedCapture(watchCrown);
    }
  }

  public void toggleMirrorFrontCamera() {
    if (activity.isGridVisible || activity.defaultSettings == null) return;
    // The flipped flag is saved only when trimState exists, but the camera is reset either way.
    activity.defaultSettings.toggleFlag("mirrorFrontCamera");
    if (activity.trimState != null) activity
        .trimState.save(activity.defaultSettings);
    activity.onCameraError();
    activity.resetCapture();
  }

  public void onNegativeModeTapped() {
    CameraModel recipe = activity.getActiveRecipe();
    if (recipe == null) return;
    if (activity.cameraParams == null) return;
    String cameraId = recipe.id;
    if (!CameraFeatures.isSupportedFormat(cameraId)) return;
    boolean active = activity.cameraParams.isSaveNegative(cameraId);
    // Tapping while negative mode is on just turns it off for this camera.
    if (active) {
      activity.cameraParams.setSaveNegative(cameraId, false);
      activity.refreshCameraModes();
      activity.resetCapture();
      return;
    }
    boolean paid = activity.frontCamera != null
        && activity.frontCamera.isEntitlementActive();
    boolean seen = activity.cameraParams.prefs.getBoolean(
        "negativeModeGuide.completed.v1", false);
    // Only an active entitlement together with a completed guide skips the guide dialog; otherwise
    // the dialog opens with the paid state.
    if (paid && seen) {
      activity.openNegativeMode(cameraId);
      return;
    }
    new NegativeGuideDialog(activity, recipe, paid, new ExportTask(activity,
        paid, recipe, 1)).show();
  }
}
